package com.mivorio.dev616791.app601152;

/**
 * How the player plays a track.
 */
public enum PlayerType {
	STREAM
}
