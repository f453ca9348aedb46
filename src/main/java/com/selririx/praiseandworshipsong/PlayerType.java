/*
 * Single-constant enum; STREAM is the only player type defined.
 */
package com.selririx.praiseandworshipsong;

/**
 * How the audio service plays a track; the screens ask for STREAM.
 */
enum PlayerType {
	STREAM
}
