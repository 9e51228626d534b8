package com.caldedex.djtruckolengbossremixterlengkapviral;

/**
 * Bound to one item, so the resolved stream is handed back with the item it was requested for.
 */
final class Audioplayer_1614567848_e20f7854d6$16 implements StreamResolver.Callback {

	final AudioItem item;

	Audioplayer_1614567848_e20f7854d6$16(Audioplayer_1614567848_e20f7854d6 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

	@Override
	public final void onResolved(StreamInfo streamInfo)
    {
        owner.onStreamResolved(item, streamInfo);
    }

	@Override
    public final void onMessage(String message, int code)
    {
        // Only the messages for codes -3 and -1 are kept
        if(code == -3 || code == -1)
            owner.streamError = message;
    }

	final Audioplayer_1614567848_e20f7854d6 owner;
}
