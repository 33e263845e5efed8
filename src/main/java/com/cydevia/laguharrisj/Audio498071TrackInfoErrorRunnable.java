/*
 * A Runnable that removes the activity's wait dialog (id 3) and shows a long toast saying that
 * track info could not be fetched.
 */
package com.cydevia.laguharrisj;

import android.widget.Toast;

//******************************************************
final class Audio498071TrackInfoErrorRunnable implements Runnable
{
	final Audio498071 activity;
			
	// ******************************************************
	Audio498071TrackInfoErrorRunnable( Audio498071 activity )
	{
		this.activity = activity;
	}
	
	// ******************************************************
	@Override
	public final void run()
	{
		activity.removeDialog( 3 ); // wait dialog
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
