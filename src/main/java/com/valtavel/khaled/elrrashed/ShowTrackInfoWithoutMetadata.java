/*
 * Fills the activity's track info fields from the item alone: the title and description come from
 * the item, and artist, album, year and shoutcast are blanked. It then shows dialog 2.
 */
package com.valtavel.khaled.elrrashed;

final class ShowTrackInfoWithoutMetadata implements Runnable {
	ShowTrackInfoWithoutMetadata(Audio627005 audio627005, final AudioItem item) {
		this.outer = audio627005;
		this.item = item;
	}

	/**
	 * Shows the track info dialog without metadata
	 */
	@Override
	public final void run() {

		// Same steps as the metadata callback with no metadata, except that the buttons are set
		// before the fields are filled.
		outer.removeDialog(3);
		outer.setupTrackInfoDialog();
		outer.setTrackInfoDialogButtons();
		outer.trackInfoTitle = item.title;
		// Empty strings rather than nulls, so the refresh finds text in every field.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are pushed into the dialog before showDialog, so it opens with this item's
		// values.
		outer.refreshTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio627005 outer;

}
