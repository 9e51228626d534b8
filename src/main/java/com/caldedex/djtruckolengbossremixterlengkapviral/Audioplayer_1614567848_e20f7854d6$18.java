package com.caldedex.djtruckolengbossremixterlengkapviral;

final class Audioplayer_1614567848_e20f7854d6$18 implements Runnable {

	final AudioItem item;

	Audioplayer_1614567848_e20f7854d6$18(Audioplayer_1614567848_e20f7854d6 activity, AudioItem audioitem)
	    {
	        owner = activity;
	        item = audioitem;
	    }

	/**
	 * Fallback that shows only the item's own title and description with every looked-up field
	 * empty. Unlike the info callback, it resets the dialog before refreshing.
	 */
	@Override
	public final void run()
	    {
	        owner.removeDialog(3);
	        owner.stopTrackInfoTask();
	        owner.resetTrackInfoDialog();
	        owner.infoTitle = item.title;
	        owner.infoArtist = "";
	        owner.infoAlbum = "";
	        owner.infoGenre = "";
	        owner.infoYear = "";
	        owner.infoDescription = item.description;
	        owner.refreshTrackInfo();
	        owner.showingTrackInfo = true;
	        owner.showDialog(2);
	    }

	 
	final Audioplayer_1614567848_e20f7854d6 owner;
}
