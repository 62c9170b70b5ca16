/*
 * Stand-in for the Vodafone handset's sound API, which no package registry serves. Only the
 * members the game calls are here. A Sound holds the name of its resource; it makes no audio.
 */
package com.vodafone.v10.sound;

import java.io.IOException;
import java.io.InputStream;

public class Sound {

	String name;

	/**
	 * Reads the resource through; a missing one throws, as the handset does.
	 */
	public Sound(String resource) throws IOException {
		InputStream in = Sound.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException(new StringBuffer().append("no sound resource ").append(resource).toString());
		}
		try {
			while (in.read() != -1) {
			}
		} finally {
			in.close();
		}
		name = resource;
	}
}
