package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info message. A duration of 1 is
 * Toast.LENGTH_LONG.
 */
final class Audioplayer_1614567848_7d33820950$19 implements Runnable {
  final Audioplayer_1614567848_7d33820950 outer;
  
  Audioplayer_1614567848_7d33820950$19(Audioplayer_1614567848_7d33820950 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
