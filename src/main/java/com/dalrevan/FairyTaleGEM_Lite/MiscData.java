/*
 * Parses misc.dat into static tables used by the game. The file begins with seven little-endian
 * shorts, each the offset of one section. loadData reads the sections in turn into sprite
 * definitions, sprite frames, twenty frame offsets, two scroll offsets, object definitions and two
 * five-entry palettes. The tagged sections hold a count byte at offset+2 and fixed-size records
 * from offset+3. Each record carries a two-byte tag that is checked before its payload is read.
 * The static block fills the ordinal labels and help strings.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import com.engine.SpriteController;

public final class MiscData {
	/**
	 * Whole file contents, kept after loadData returns.
	 */
	public static byte[] data = null;

	public static int dataOffsetA = 0;
	public static int dataOffsetB = 0;
	public static int dataOffsetC = 0;
	public static int dataOffsetD = 0;
	public static int dataOffsetE = 0;
	public static int dataOffsetF = 0;
	public static int dataOffsetG = 0;
	/**
	 * Reassigned by loadData, so afterwards it holds the second section's count; spriteDefs.length
	 * keeps the first.
	 */
	public static int spriteCount = 0;
	public static int objectCount = 0;
	public static int[][] spriteDefs;
	public static byte[][] spriteFrames;

	public static int[] frameOffsets;

	public static int[] scrollOffsets;

	public static int[][] objectDefs;

	public static int[] paletteA;

	public static int[] paletteB;

	public static final String[] s_ordinalLabels;

	public static final String[] s_helpTexts;

	public static final String[] s_helpPages;

	public static int pageIndex;

	static {
		pageIndex = 0;
		s_ordinalLabels = new String[5];
		s_ordinalLabels[0] = "1ST";
		s_ordinalLabels[1] = "2ND";
		s_ordinalLabels[2] = "3RD";
		s_ordinalLabels[3] = "4TH";
		s_ordinalLabels[4] = "5TH";
		s_helpTexts = new String[10];
		s_helpTexts[0] = "";
		s_helpTexts[1] = "\u5de6\u9375(4): \u6c7d\u6ce1\u5411\u5de6\u79fb\u52d5";
		s_helpTexts[2] = "\u53f3\u9375(6): \u6c7d\u6ce1\u5411\u53f3\u79fb\u52d5";
		s_helpTexts[3] = "\u4e2d\u9593\u9375(5): \u5411\u4e0b\u65cb\u8f49\u65b9\u584a";
		s_helpTexts[4] = "\u4e0b\u9375(8): \u6c7d\u6ce1\u5f80\u4e0b\u964d";
		s_helpTexts[5] = "*\u9375(*):\u7cfb\u7d71\u9078\u55ae";
		s_helpTexts[6] = "";
		s_helpTexts[7] = "";
		s_helpTexts[8] = "";
		s_helpTexts[9] = "";
		s_helpPages = new String[1];
		s_helpPages[0] = "\u64cd\u4f5c\u8aaa\u660e   <1/1>";
	}

	/**
	 * Must run before any table is read, since every array stays null until then.
	 */
	static void loadData() {
		data = SpriteController.readAsset("misc.dat");
		int offset = SpriteController.readShortLE(data, 0);
		dataOffsetA = offset;
		int pos = 2 + offset;
		// Read unsigned, so a section can hold up to 255 records.
		spriteCount = SpriteController.unsignedByte(data[pos]);
		spriteDefs = new int[spriteCount][];
		// Each record is a 2-byte tag plus a 14-byte payload, so with a count of 3 the records
		// start at offset+3, +19 and +35.
		int cursor = 3;
		int index = 0;
		while (index < spriteCount) {
			pos = dataOffsetA + cursor;
			int tag = SpriteController.readShortLE(data, pos);
			cursor += 2;
			// A wrong tag stops the loop and leaves the remaining entries null.
			if (tag != 1) {
				break;
			}
			spriteDefs[index] = new int[8];
			// Fields come from even payload positions as signed bytes, so stored values of 128 and
			// up read back negative; slot 7 is never written and stays 0.
			spriteDefs[index][0] = data[dataOffsetA + cursor + 0];
			spriteDefs[index][1] = data[dataOffsetA + cursor + 2];
			spriteDefs[index][2] = data[dataOffsetA + cursor + 4];
			spriteDefs[index][3] = data[dataOffsetA + cursor + 6];
			spriteDefs[index][4] = SpriteController.readShortLE(data, dataOffsetA + cursor + 8);
			spriteDefs[index][5] = data[dataOffsetA + cursor + 10];
			spriteDefs[index][6] = data[dataOffsetA + cursor + 12];
			cursor += 14;
			++index;
		}

		// The second section has the same layout, with tag 5 and a 4-byte payload, so each record
		// is six bytes.
		offset = SpriteController.readShortLE(data, 2);
		dataOffsetB = offset;
		pos = 2 + offset;
		spriteCount = SpriteController.unsignedByte(data[pos]);
		spriteFrames = new byte[spriteCount][];
		cursor = 3;
		index = 0;
		while (index < spriteCount) {
			pos = dataOffsetB + cursor;
			int tag = SpriteController.readShortLE(data, pos);
			cursor += 2;
			if (tag != 5) {
				break;
			}
			// Arrays hold 8 bytes, but only the first four are filled.
			spriteFrames[index] = new byte[8];
			spriteFrames[index][0] = data[dataOffsetB + cursor];
			spriteFrames[index][1] = data[dataOffsetB + cursor + 1];
			spriteFrames[index][2] = data[dataOffsetB + cursor + 2];
			spriteFrames[index][3] = data[dataOffsetB + cursor + 3];
			cursor += 4;
			++index;
		}

		offset = SpriteController.readShortLE(data, 4);
		dataOffsetC = offset;
		// Twenty little-endian ints, read from offset+5 onward at four-byte steps.
		frameOffsets = new int[20];
		index = 0;
		cursor = 5;
		while (index < 20) {
			frameOffsets[index] = SpriteController.readIntLE(data, dataOffsetC + cursor);
			cursor += 4;
			++index;
		}

		offset = SpriteController.readShortLE(data, 6);
		dataOffsetD = offset;
		scrollOffsets = new int[2];
		index = 0;
		cursor = 3;
		while (index < 2) {
			// The cursor steps before each read, so the two shorts come from offset+5 and
			// offset+7.
			cursor += 2;
			scrollOffsets[index] = SpriteController.readShortLE(data, dataOffsetD + cursor);
			++index;
		}

		offset = SpriteController.readShortLE(data, 8);
		dataOffsetE = offset;
		pos = 2 + offset;
		objectCount = SpriteController.unsignedByte(data[pos]);
		objectDefs = new int[objectCount][];
		cursor = 3;
		index = 0;
		// Records here are a tag of 30 plus a 20-byte payload, 22 bytes each.
		while (index < objectCount) {
			pos = dataOffsetE + cursor;
			int tag = SpriteController.readShortLE(data, pos);
			cursor += 2;
			if (tag != 30) {
				break;
			}
			objectDefs[index] = new int[10];
			// Single-byte fields are signed; the others are shorts at payload offsets 8, 10, 12,
			// 14 and 18.
			objectDefs[index][0] = data[dataOffsetE + cursor + 0];
			objectDefs[index][1] = data[dataOffsetE + cursor + 2];
			objectDefs[index][2] = data[dataOffsetE + cursor + 4];
			objectDefs[index][3] = data[dataOffsetE + cursor + 6];
			objectDefs[index][4] = SpriteController.readShortLE(data, dataOffsetE + cursor + 8);
			objectDefs[index][5] = SpriteController.readShortLE(data, dataOffsetE + cursor + 10);
			objectDefs[index][6] = SpriteController.readShortLE(data, dataOffsetE + cursor + 12);
			objectDefs[index][7] = SpriteController.readShortLE(data, dataOffsetE + cursor + 14);
			objectDefs[index][8] = data[dataOffsetE + cursor + 16];
			objectDefs[index][9] = SpriteController.readShortLE(data, dataOffsetE + cursor + 18);
			cursor += 20;
			++index;
		}

		offset = SpriteController.readShortLE(data, 10);
		dataOffsetF = offset;
		// Five ints from offset+5, laid out as in the third section.
		paletteA = new int[5];
		index = 0;
		cursor = 5;
		while (index < 5) {
			paletteA[index] = SpriteController.readIntLE(data, dataOffsetF + cursor);
			cursor += 4;
			++index;
		}

		offset = SpriteController.readShortLE(data, 12);
		dataOffsetG = offset;
		// Same layout as paletteA, located by the seventh header short.
		paletteB = new int[5];
		index = 0;
		cursor = 5;
		while (index < 5) {
			paletteB[index] = SpriteController.readIntLE(data, dataOffsetG + cursor);
			cursor += 4;
			++index;
		}
	}
}
