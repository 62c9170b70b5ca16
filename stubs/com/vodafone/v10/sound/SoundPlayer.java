/*
 * Stand-in for the Vodafone handset's sound device, which no package registry serves. It has the
 * one track the game uses.
 */
package com.vodafone.v10.sound;

public class SoundPlayer {

	private static SoundPlayer player;
	private SoundTrack track = new SoundTrack();

	public static SoundPlayer getPlayer() {
		if (player == null) {
			player = new SoundPlayer();
		}
		return player;
	}

	public SoundTrack getTrack() {
		return track;
	}
}
