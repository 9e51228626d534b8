package com.caldedex.djtruckolengbossremixterlengkapviral;

/**
 * Fills the info fields with only the item's title and description, leaving artist, album, year
 * and comment empty, then shows dialog 2. Here resetTrackInfoDialog runs before the fields are
 * filled, whereas the $17 listener runs it after.
 */
final class Audioplayer_1614567848_7d33820950$18 implements Runnable {
  final Audioplayer_1614567848_7d33820950 outer;
  
  final AudioItem item;
  
  Audioplayer_1614567848_7d33820950$18(Audioplayer_1614567848_7d33820950 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopTrackInfoTask();
    outer.resetTrackInfoDialog();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.refreshTrackInfo();
    outer.infoReady = true;
    outer.showDialog(2);
  }
}
