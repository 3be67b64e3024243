/*
 * Cursor and decoded operands for ScriptRunner.executeStep; a startOffset of 0 means the list has
 * not been located yet.
 */
package com.dalrevan.FairyTaleGEM_Lite;

final class ScriptState {
	int frameIndex;
	int trackIndex;
	int mode;
	byte flags;
	short effectId;
	byte effectParam;
	short posX;
	short posY;
	short width;
	short height;
	short cooldown;
	short timer;
	byte repeatCount;
	byte repeatRemaining;
	int savedFrame;
	int savedTrack;
	short startOffset;
	short offset;

}
