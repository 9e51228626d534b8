package com.caldedex.djtruckolengbossremixterlengkapviral;

/**
 * Fills the outer info fields for the item and then shows dialog 2. Title and description always
 * come from the item. Artist, album and year come from the response, or are empty strings when it
 * is null.
 */
final class Audioplayer_1614567848_7d33820950$17 implements TrackInfoListener {
  final Audioplayer_1614567848_7d33820950 outer;
  
  final AudioItem item;
  
  Audioplayer_1614567848_7d33820950$17(Audioplayer_1614567848_7d33820950 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfoResponse) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    outer.stopTrackInfoTask();
    outer.infoTitle = item.title;
    if (trackInfoResponse != null) {
      outer.infoArtist = trackInfoResponse.artist;
      outer.infoAlbum = trackInfoResponse.album;
      outer.infoYear = trackInfoResponse.year;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    } 
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.refreshTrackInfo();
    outer.infoReady = true;
    outer.resetTrackInfoDialog();
    outer.showDialog(2);
  }
}
