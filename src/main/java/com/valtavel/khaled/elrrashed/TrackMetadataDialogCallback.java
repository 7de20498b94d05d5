/*
 * Bound to one AudioItem, this callback waits for its tags, then copies the item's title and
 * description and the tags into the outer screen's track-info fields. It then refreshes the
 * dialog, sets its buttons and shows it.
 */
package com.valtavel.khaled.elrrashed;

final class TrackMetadataDialogCallback implements TrackMetadataCallback {
	TrackMetadataDialogCallback(Audio627005 audio627005, final AudioItem item) {
		this.outer = audio627005;
		this.item = item;
	}

	/**
	 * Called when track metadata is obtained
	 */
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {

		// Dialog 3 is removed before dialog 2 is set up and shown.
		outer.removeDialog(3);
		outer.setupTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// Null metadata empties the fields, the same as the no-metadata runnable.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, so no stream text from an earlier dialog
		// stays on screen.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields must be set before the refresh so that the dialog shows them.
		outer.refreshTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.setTrackInfoDialogButtons();
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio627005 outer;

}
