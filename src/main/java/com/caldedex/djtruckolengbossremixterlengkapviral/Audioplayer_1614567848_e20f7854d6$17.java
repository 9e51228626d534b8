package com.caldedex.djtruckolengbossremixterlengkapviral;

final class Audioplayer_1614567848_e20f7854d6$17 implements TrackInfoListener {

	final AudioItem item;

	Audioplayer_1614567848_e20f7854d6$17(Audioplayer_1614567848_e20f7854d6 activity, AudioItem audioitem)
	    {
	        owner = activity;
	        item = audioitem;
	    }

	/**
	 * A null info clears artist, album and genre so values from an earlier track are not shown.
	 * Year is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	    {
	        // Dialog 3 is removed before dialog 2 is shown.
	        owner.removeDialog(3);
	        owner.stopTrackInfoTask();
	        owner.infoTitle = item.title;
	        if(info != null)
	        {
	            owner.infoArtist = info.artist;
	            owner.infoAlbum = info.album;
	            owner.infoGenre = info.genre;
	        } else
	        {
	            owner.infoArtist = "";
	            owner.infoAlbum = "";
	            owner.infoGenre = "";
	        }
	        owner.infoYear = "";
	        owner.infoDescription = item.description;
	        owner.refreshTrackInfo();
	        owner.showingTrackInfo = true;
	        owner.resetTrackInfoDialog();
	        owner.showDialog(2);
	    }

	 
	final Audioplayer_1614567848_e20f7854d6 owner;
}
