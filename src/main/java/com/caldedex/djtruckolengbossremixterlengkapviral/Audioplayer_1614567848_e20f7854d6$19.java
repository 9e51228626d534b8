package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.widget.Toast;

final class Audioplayer_1614567848_e20f7854d6$19 implements Runnable {

	Audioplayer_1614567848_e20f7854d6$19(Audioplayer_1614567848_e20f7854d6 activity)
	    {
	        owner = activity;
	    }

	@Override
	public final void run()
	    {
	        owner.removeDialog(3);
	        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
	        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	    }

	 
	final Audioplayer_1614567848_e20f7854d6 owner;
}
