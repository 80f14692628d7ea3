/*
 * Run when track info cannot be fetched: it removes dialog 3 from the given activity and shows a
 * long toast saying track info is unavailable.
 */
package com.zenbelio;

import android.widget.Toast;

/** Error running track info */
final class TrackInfoErrorRunnable implements Runnable
{
	final AndromoActivity activity;
	
	TrackInfoErrorRunnable(AndromoActivity audioActivity)
	{
		activity = audioActivity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
