/*
 * Stand-in for a track of the Vodafone handset's sound device, which no package registry serves.
 * It keeps the track's state and makes no audio: play prints one line naming the sound and the
 * loop count, so a run shows what the game asked for.
 */
package com.vodafone.v10.sound;

public class SoundTrack {

	private Sound sound;
	private boolean playing;

	/**
	 * 0 no sound set, 1 set and stopped, 2 playing.
	 */
	public int getState() {
		if (sound == null) {
			return 0;
		}
		return playing ? 2 : 1;
	}

	public void setSound(Sound sound) {
		this.sound = sound;
		playing = false;
	}

	public void play(int loops) {
		System.out.println(new StringBuffer().append("sound: play ").append(sound.name).append(" loops ").append(loops).toString());
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public void removeSound() {
		sound = null;
		playing = false;
	}
}
