/*
 * Callback for one AudioItem's stream-info request. A result goes, with the item, to the outer
 * screen's showTrackInfo. A failure only stores the response text in lastBadHtml, and only for the
 * codes -3 and -1; any other failure does nothing at all.
 */
package com.valtavel.khaled.elrrashed;

/**
 * Holds the item the stream info was requested for, and reports back to the outer activity.
 */
final class TrackStreamInfoCallback implements StreamInfoLoader.Callback {
	TrackStreamInfoCallback(Audio627005 audio627005, final AudioItem item) {
		this.outer = audio627005;
		this.item = item;
	}

	/**
	 * Called with the loaded stream info
	 */
	@Override
	public final void onStreamInfo(StreamMetadata shoutcastTrack) {
		outer.showTrackInfo(this.item, shoutcastTrack);
	}

	/**
	 * Called when the stream info could not be loaded
	 */
	@Override
	public final void onError(String html, int responseCode) {
		/*
		 * Keep the response text for the codes -3 and -1.
		 */
		if (responseCode == -3 || responseCode == -1) {
			// Each stored response replaces the previous one; other codes leave it unchanged.
			outer.lastBadHtml = html;
		}
	}

	final AudioItem item;
	final Audio627005 outer;

}
