/*
 * Receives stream-info load callbacks for one AudioItem and hands a result to the activity's
 * showTrackInfo. On an error code of -3 or -1 it stores the failing stream URL in the activity's
 * lastInfoUrl and otherwise ignores the error.
 */
package com.cydevia.laguharrisj;

//******************************************************
final class Audio498071LoadListener implements StreamInfoLoader.LoadListener
{
	final Audio498071 activity;
	final AudioItem item;
			
	// ******************************************************
	Audio498071LoadListener( Audio498071 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	// ******************************************************
    @Override
	public final void onResult( PlaylistResult result )
	{
		activity.showTrackInfo( item, result );
	}

	// ******************************************************
	@Override
	public final void onError( String streamUrl, int errorCode )
	{
		// Any other error code leaves lastInfoUrl unchanged.
		if( errorCode == -3 || errorCode == -1 )
			activity.lastInfoUrl = streamUrl;
	}
	
}
