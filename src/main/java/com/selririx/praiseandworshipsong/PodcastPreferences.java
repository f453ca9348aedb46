/*
 * Ignores the context and always answers PlayerType.STREAM; the private constructor keeps the
 * class static-only.
 */
package com.selririx.praiseandworshipsong;

import android.content.Context;

/**
 * The audio settings the screens read.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
