/*
 * Interprets a byte script that moves a ScriptState forward one step per call. executeStep finds
 * the command list for the state's frame and track in scriptData. It then either counts down a
 * pending wait or runs commands until one of them ends the step, writing their operands into the
 * state. The state carries the read position between calls. A change of frame or track wipes it,
 * so the next call starts the new list afresh. scriptData must be set before the first call.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import com.engine.SpriteController;

final class ScriptRunner {
	SpriteController player;
	int repeatFlag = 1;
	static byte[] scriptData;

	/**
	 * Returns false only when the frame and track resolve to a list offset of 0. In every other
	 * case it returns true, even when a read fails and the exception is printed.
	 */
	static boolean executeStep(ScriptState state) {
		try {
			int running = 1;
			byte[] data = scriptData;
			// A changed frame or track, from the caller or from opcode 112, resets every field
			// except the new indices. startOffset is then recomputed, and any flags set earlier
			// are cleared.
			if (state.frameIndex != state.savedFrame || state.trackIndex != state.savedTrack) {
				int frame = state.frameIndex;
				int track = state.trackIndex;
				state.frameIndex = 0;
				state.trackIndex = 0;
				state.mode = 0;
				state.flags = 0;
				state.effectId = 0;
				state.effectParam = 0;
				state.width = 0;
				state.height = 0;
				state.cooldown = 0;
				state.timer = 0;
				state.repeatCount = 0;
				state.repeatRemaining = 0;
				state.posX = 0;
				state.posY = 0;
				state.savedFrame = 0;
				state.savedTrack = 0;
				state.startOffset = 0;
				state.offset = 0;
				state.frameIndex = frame;
				state.trackIndex = track;
			}
			state.savedFrame = state.frameIndex;
			state.savedTrack = state.trackIndex;
			if (state.startOffset == 0) {
				// Locate the command list of the current frame and track
				short base = (short) ((SpriteController.readShortLE(data, 0) << 1) + 2 + SpriteController.readShortLE(data, (state.frameIndex << 1) + 2));
				// Example: if the short at 0 is 4 and the frame entry is 20, base is 4*2+2+20 =
				// 30. A track entry of 6 at base+trackIndex*2 then gives startOffset 36. The short
				// casts wrap above 32767.
				state.startOffset = (short) (base + SpriteController.readShortLE(data, (state.trackIndex << 1) + base));
				// An entry of 0 means this frame and track have no list.
				if (state.startOffset == 0) {
					state.offset = 0;
					return false;
				}
				state.offset = 0;
			}
			// A pending count turns the call into a wait. With repeatCount 3 set by opcode 127,
			// the next three calls only count 3, 2 and 1 down to 0, and the fourth runs commands
			// again.
			if (state.repeatRemaining > 0) {
				state.repeatRemaining = (byte) (state.repeatRemaining - 1);
			} else {
				while (running != 0) {
					int next = 0;
					int pos = state.startOffset + state.offset;
					// The byte after each opcode is skipped, so operands start at pos+2.
					int opcode = data[pos];
					// 119 rewinds to the list start and ends the step with a fresh wait of
					// repeatCount calls.
					if (opcode == 119) {
						state.repeatRemaining = state.repeatCount;
						state.offset = 0;
					} else if (opcode == 113) {
						state.repeatRemaining = (byte) (state.repeatRemaining - 1);
						if (state.repeatRemaining > 0) {
							next = 1;
						} else {
							state.repeatRemaining = state.repeatCount;
							state.flags = (byte) (state.flags | 0x1);
						}
					} else if (opcode == 112) {
						state.repeatRemaining = state.repeatCount;
						state.trackIndex = data[(pos + 2)];
						state.offset = 0;
						state.flags = (byte) (state.flags | 0x1);
					} else {
						next = 1;
						switch (opcode) {
						case 4:
							state.effectParam = data[(pos + 2)];
							state.offset = (short) (state.offset + 3);
							break;
						// An unknown opcode rewinds to the list start and ends the step.
						default:
							state.offset = 0;
							next = 0;
							break;
						case 20:
							state.mode = 0;
							state.offset = (short) (state.offset + 2);
							break;
						case 21:
							state.mode = 1;
							state.offset = (short) (state.offset + 2);
							break;
						case 30:
							// 30 clears bit 1 only, while 31 and 32 replace all flags with 2 and 8
							// respectively.
							state.flags = (byte) (state.flags & 0xFFFFFFFD);
							state.offset = (short) (state.offset + 2);
							break;
						case 31:
							state.flags = (byte) 2;
							state.offset = (short) (state.offset + 2);
							break;
						case 32:
							state.effectId = (short) SpriteController.unsignedByte(data[(pos + 2)]);
							state.posX = SpriteController.readShortLE(data, pos + 3);
							state.posY = SpriteController.readShortLE(data, pos + 5);
							state.width = SpriteController.readShortLE(data, pos + 7);
							state.height = SpriteController.readShortLE(data, pos + 9);
							state.offset = (short) (state.offset + 11);
							state.flags = (byte) 8;
							break;
						case 3:
							// 3 reads unsigned bytes and clears bit 3, the bit that 32 sets.
							state.effectId = (short) SpriteController.unsignedByte(data[(pos + 2)]);
							state.width = (short) SpriteController.unsignedByte(data[(pos + 3)]);
							state.height = (short) SpriteController.unsignedByte(data[(pos + 4)]);
							state.offset = (short) (state.offset + 5);
							state.flags = (byte) (state.flags & 0xFFFFFFF7);
							break;
						case 12:
							// 11 and 12 add 1000 or 2000 to a signed byte, so ids span 872-1127
							// for 11 and 1872-2127 for 12.
							state.effectId = (short) (2000 + data[(pos + 2)]);
							state.width = data[(pos + 3)];
							state.height = data[(pos + 4)];
							state.offset = (short) (state.offset + 5);

							break;
						case 11:
							state.effectId = (short) (1000 + data[(pos + 2)]);
							state.width = data[(pos + 3)];
							state.height = data[(pos + 4)];
							state.offset = (short) (state.offset + 5);

							break;
						case 6:
							state.cooldown = SpriteController.readShortLE(data, pos + 2);
							state.timer = SpriteController.readShortLE(data, pos + 4);
							state.offset = (short) (state.offset + 6);
							break;
						case 5:
							// 5 loads the repeat counter and keeps going, so a later 113 or 127 in
							// the list uses it.
							state.repeatCount = data[(pos + 2)];
							state.repeatRemaining = state.repeatCount;
							state.offset = (short) (state.offset + 3);

							break;
						case 127:
							// 127 ends the step and leaves repeatCount calls of waiting.
							state.repeatRemaining = state.repeatCount;
							state.offset = (short) (state.offset + 2);

							next = 0;
							break;
						}
					}
					running = next;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
