/*
 * A Runnable that replaces the activity's wait dialog with its track-info dialog for one item,
 * using only the item's title and description and blanking the artist, album, year and Shoutcast
 * fields.
 */
package com.cydevia.laguharrisj;

// ******************************************************
final class Audio498071ShowTrackInfoRunnable implements Runnable
{
	final Audio498071 activity;
	final AudioItem item;

	// ******************************************************
	Audio498071ShowTrackInfoRunnable( Audio498071 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	// ******************************************************
	@Override
	public final void run()
	{
		activity.removeDialog( 3 ); // wait dialog
		activity.stopWaitingForTrackInfo();
		activity.refreshTrackInfo();
		
		// Every field is assigned before updateTrackInfoViews, so the views never keep values from
		// a previous track.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		
		// The flag is set before showDialog so the dialog opens already marked as showing.
		activity.showingTrackInfo = true;
		activity.showDialog( 2 ); // track info dialog
	}
	
}
