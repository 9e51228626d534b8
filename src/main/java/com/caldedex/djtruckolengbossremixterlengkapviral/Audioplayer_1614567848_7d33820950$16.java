package com.caldedex.djtruckolengbossremixterlengkapviral;

/**
 * Listener for resolving the item's track. The resolved track is handed to the outer instance
 * together with its item.
 */
final class Audioplayer_1614567848_7d33820950$16 implements StreamResolver.Callback {
  final Audioplayer_1614567848_7d33820950 outer;
  
  final AudioItem item;
  
  Audioplayer_1614567848_7d33820950$16(Audioplayer_1614567848_7d33820950 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResolved(StreamInfo track) {
    outer.onStreamResolved(item, track);
  }
  
  @Override
  public final void onMessage(String message, int reason) {
    // Only reasons -3 and -1 update the outer statusMessage; messages with any other reason are
    // ignored.
    if (reason == -3 || reason == -1)
      outer.statusMessage = message; 
  }
}
