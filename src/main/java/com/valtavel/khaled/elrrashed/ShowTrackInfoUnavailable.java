/*
 * Posted as a runnable on the activity. It drops dialog 3 and shows a long toast saying the track
 * info could not be had.
 */
package com.valtavel.khaled.elrrashed;

import android.widget.Toast;

final class ShowTrackInfoUnavailable implements Runnable {
	ShowTrackInfoUnavailable(Audio627005 audio627005) {
		this.outer = audio627005;
	}

	/**
	 * Hides the progress dialog and tells the user that the track info is unavailable
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		// The outer activity serves as the Context for the long toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * The activity whose dialog is removed and which shows the toast.
	 */
	final Audio627005 outer;

}
