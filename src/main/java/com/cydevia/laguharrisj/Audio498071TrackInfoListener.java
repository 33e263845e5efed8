/*
 * Callback that closes the wait dialog and fills the activity's track-info fields from the item
 * and an optional TrackInfo. It refreshes the views and then opens the track-info dialog (id 2).
 */
package com.cydevia.laguharrisj;

//******************************************************
final class Audio498071TrackInfoListener implements TrackInfoListener
{
	final Audio498071 activity;
	final AudioItem item;
	
	Audio498071TrackInfoListener( Audio498071 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	// ******************************************************	
	@Override
	public final void onTrackInfo( TrackInfo ti )
	{
		activity.removeDialog( 3 ); // wait dialog
		activity.stopWaitingForTrackInfo();
		
		activity.trackInfoTitle = item.title;
		
		// A null TrackInfo blanks artist, album and year so no values remain from an earlier
		// track.
		if( ti != null )
		{
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		}	
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;

		// Runs after the fields and showingTrackInfo are set and before the dialog is opened.
		activity.refreshTrackInfo();
		activity.showDialog( 2 ); // track info dialog
					
	}
	
}
