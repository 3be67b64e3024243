package com.dalrevan.FairyTaleGEM_Lite;

import com.engine.SpriteImage;

/**
 * A plain holder of one image id's recolored variants and the tint and flags each was made with.
 * SpriteLoader fills it; slot 3 takes every variant once count is capped at 3.
 */
final class CachedFrames {
	byte count;
	SpriteImage[] images = new SpriteImage[4];
	int[] tintRs = new int[4];
	int[] tintGs = new int[4];
	int[] tintBs = new int[4];
	int[] flags = new int[4];
}
