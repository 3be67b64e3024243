/*
 * Loads sprite images and multi-part character sprites from packed asset files, caches them in
 * fixed-size static tables and draws them through the shared renderer. Image ids are grouped 128
 * to a block inside "image" and "pak/img" files. Each block file is read once and kept, and single
 * entries are copied out of it and wrapped as SpriteImage objects. Recolored variants are made by
 * rewriting a PNG's palette in place according to drawFlags and the tint fields, and they are kept
 * in a few per-id frame slots. setup must run before any drawing, since it stores the renderer,
 * empties every cache and builds the gray-weight table that recoloring reads.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import com.engine.ScreenRenderer;
import com.engine.Settings;
import com.engine.SpriteController;
import com.engine.SpriteImage;

public final class SpriteLoader {
    static SpriteController reader;

    /**
     * Renderer used by every draw method; it stays null until setup stores it.
     */
    static ScreenRenderer painter;

    static Settings config;

    /**
     * Reset to zero by setup; nothing else in this class changes it.
     */
    public static long elapsedTicks = 0L;

    public static long lastTick = 0L;

    /**
     * Tint values whose meaning depends on drawFlags: they are added to gray levels under flag 0x1
     * and used as percent scales under 0x4. They are also part of the frame-cache key, so changing
     * them makes the next tinted load decode a new variant.
     */
    static int tintR;

    static int tintG;

    static int tintB;

    /**
     * Rows are read as palette index, red, green, blue under flag 0x2, and as old color, new color
     * under flag 0x8.
     */
    static int[][] colorMap;

    /**
     * Three 256-entry weight rows built by setup and indexed by the blue, green and red byte of a
     * color.
     */
    static int[][] colorTable;

    /**
     * Selects the recoloring for the current load; decodeRecolored reads this field instead of
     * taking an argument, so it must be set before that call.
     */
    static int drawFlags;

    static int state;

    /**
     * Ids at or above this value are first looked up in the pak files at entry id minus this
     * value; character parts numbered 128 and up map to this value plus their number minus 128.
     */
    public static int pakOffset = 384;

    /**
     * Indexed directly by image id, so ids must be below 2048; loads with flags of zero or less
     * also store their result here.
     */
    static SpriteImage[] imageCache = new SpriteImage[2048];

    /**
     * Per-id recolored variants, each slot keyed by its flags and tint.
     */
    static CachedFrames[] frameCache = new CachedFrames[2048];

    /**
     * Raw image file contents indexed by block number, which is the id shifted right by 7 plus 1,
     * so entry 0 is never filled; blocks are kept until setup.
     */
    static byte[][] imageBlocks = new byte[6][];

    /**
     * Raw pak file contents indexed like imageBlocks, but by id minus pakOffset.
     */
    static byte[][] pakBlocks = new byte[8][];

    /**
     * Characters loaded without tint, indexed by character id, so ids must be below 128.
     */
    static GameData[] characterCache = new GameData[128];

    /**
     * Tinted copies of characters, one row per copy, with characterCounts giving how many rows
     * each id uses.
     */
    static GameData[][] characterGrid = new GameData[3][128];

    static byte[] characterCounts = new byte[128];

    /**
     * Reused to build each character file path, so no new builder is made per call.
     */
    static StringBuffer nameBuffer = new StringBuffer(16);

    /**
     * CRC-32 lookup table, built on the first decodeRecolored call.
     */
    static long[] crcTable = null;

    /**
     * Sleeps about one millisecond, ignores any interruption and always returns 0.
     */
    public static int pause() {
        try {
            Thread.sleep(1L);
        } catch (Exception exception) {
        }
        return 0;
    }

    /**
     * Returns the cached image for an id or loads it: the pak block comes first for ids at or
     * above pakOffset, then the numbered image block, then a standalone PNG. Any exception, such
     * as a missing file or a block index past its table, ends in null.
     */
    public static SpriteImage loadImage(int id) {
        if (id <= 0)
            return null;
        if (imageCache[id] != null)
            return imageCache[id];
        try {
            if (id >= pakOffset) {
                // For example, id 400 is entry 16 of pak block 1, since 400 - 384 = 16 and 16 >> 7
                // is 0.
                int block = (id - pakOffset >> 7) + 1;
                if (pakBlocks[block] == null)
                    pakBlocks[block] = SpriteController.readAsset("pak/img" + block + ".bin");
                byte[] pak = pakBlocks[block];
                int index = id - pakOffset & 0x7F;
                // Block layout: a little-endian int count at byte 0, then that many four-byte
                // offsets, then the data. Only the low byte of the count is checked against the
                // index, while the full int sets where the data starts.
                int entryCount = SpriteController.unsignedByte(pak[0]);
                int dataStart = SpriteController.readIntLE(pak, 0) * 4 + 4;
                int offset = SpriteController.readIntLE(pak, index * 4 + 4);
                // An entry's size is the next offset minus its own. With a count of 10, data
                // starts at byte 44, and entry 3 spans from the offset stored at byte 16 to the
                // one stored at byte 20.
                int size = SpriteController.readIntLE(pak, (index + 1) * 4 + 4) - offset;
                int start = dataStart + offset;
                // An empty or out-of-range pak entry falls through to the image block, which is
                // addressed by the full id rather than by id minus pakOffset.
                if (size > 0 && index < entryCount) {
                    byte[] data = new byte[size];
                    System.arraycopy(pakBlocks[block], start, data, 0, size);
                    imageCache[id] = new SpriteImage(data, 0, size);
                    return imageCache[id];
                }
            }
            // For example, id 400 is entry 16 of image block 4, since 400 >> 7 is 3.
            int block = (id >> 7) + 1;
            if (imageBlocks[block] == null)
                imageBlocks[block] = SpriteController.readAsset("image" + block + ".bin");
            byte[] images = imageBlocks[block];
            int index = id & 0x7F;
            int entryCount = SpriteController.unsignedByte(images[0]);
            int dataStart = SpriteController.readIntLE(images, 0) * 4 + 4;
            int offset = SpriteController.readIntLE(images, index * 4 + 4);
            int size = SpriteController.readIntLE(images, (index + 1) * 4 + 4) - offset;
            int start = dataStart + offset;
            if (size > 0 && index < entryCount) {
                byte[] data = new byte[size];
                System.arraycopy(images, start, data, 0, size);
                imageCache[id] = new SpriteImage(data, 0, size);
            } else {
                // If readAsset gives null, data.length throws, and the catch turns that into null.
                byte[] data = SpriteController.readAsset("image/" + id + ".png");
                imageCache[id] = new SpriteImage(data, 0, data.length);
            }
            return imageCache[id];
        } catch (Exception exception) {
            imageCache[id] = null;
            return null;
        }
    }

    /**
     * Returns an image for an id, recolored according to flags, and reuses a cached variant when
     * one matches. Flags of zero or less use the plain cache shared with loadImage; positive flags
     * store their result in a frameCache slot.
     */
    private static SpriteImage loadTintedImage(int id, int flags) {
        if (id <= 0)
            return null;
        drawFlags = flags;
        if (drawFlags > 0) {
            if (frameCache[id] != null) {
                // Slots are searched newest first. Flags containing 0x1 or 0x4 must also match all
                // three tint values, because those recolorings depend on them. Flags with 0x2, 0x8
                // or 0x10 but neither of those match on flags alone, and any other positive flags
                // never hit.
                for (int slot = frameCache[id].count - 1; slot >= 0; slot--) {
                    if (frameCache[id].images[slot] != null)
                        if ((drawFlags & (0x1 | 0x4)) != 0) {
                            if (frameCache[id].flags[slot] == drawFlags && frameCache[id].tintRs[slot] == tintR &&
                                    frameCache[id].tintGs[slot] == tintG &&
                                    frameCache[id].tintBs[slot] == tintB)
                                return frameCache[id].images[slot];
                        } else if ((drawFlags & (0x8 | 0x2 | 0x10)) != 0 &&
                                frameCache[id].flags[slot] == drawFlags) {
                            return frameCache[id].images[slot];
                        }
                }
            }
        } else if (imageCache[id] != null) {
            return imageCache[id];
        }
        drawFlags = flags;
        if (frameCache[id] == null) {
            frameCache[id] = new CachedFrames();
            frameCache[id].count = 0;
        }
        // The slot, its tint and flags are recorded before decoding, so a failed decode leaves a
        // slot with a null image; the lookup above skips those. The count is capped at 3, so once
        // it reaches 3 each new variant is written to slot 3.
        byte slot = frameCache[id].count;
        frameCache[id].tintRs[slot] = tintR;
        frameCache[id].tintGs[slot] = tintG;
        frameCache[id].tintBs[slot] = tintB;
        frameCache[id].flags[slot] = flags;
        frameCache[id].count++;
        if (frameCache[id].count >= 3)
            frameCache[id].count = 3;
        try {
            if (id >= pakOffset) {
                // Same block and entry addressing as in loadImage.
                int block = (id - pakOffset >> 7) + 1;
                if (pakBlocks[block] == null)
                    pakBlocks[block] = SpriteController.readAsset("pak/img" + block + ".bin");
                byte[] pak = pakBlocks[block];
                int index = id - pakOffset & 0x7F;
                int entryCount = SpriteController.unsignedByte(pak[0]);
                int dataStart = SpriteController.readIntLE(pak, 0) * 4 + 4;
                int offset = SpriteController.readIntLE(pak, index * 4 + 4);
                int size = SpriteController.readIntLE(pak, (index + 1) * 4 + 4) - offset;
                int start = dataStart + offset;
                if (size > 0 && index < entryCount) {
                    byte[] data = new byte[size];
                    System.arraycopy(pakBlocks[block], start, data, 0, size);
                    // Flag 0x10 stores the entry unchanged in the frame slot, while other positive
                    // flags rewrite its palette first. The rewrite edits the copied array, so the
                    // shared pak block keeps its original bytes.
                    return (drawFlags > 0) ? ((drawFlags & 0x10) != 0) ? (frameCache[id].images[slot] = new SpriteImage(data, 0, size)) : (frameCache[id].images[slot] = decodeRecolored(data, size)) : (imageCache[id] = new SpriteImage(data, 0, size));
                }
            }
            int block = (id >> 7) + 1;
            if (imageBlocks[block] == null) {
                int fileNumber = block;
                // When Settings.value is 0, block 2 comes from "image12.bin". The loaded block is
                // shared with loadImage, so whichever file was read first serves both methods
                // until setup clears the blocks.
                if (Settings.value == 0 && block == 2)
                    fileNumber = block + 10;
                imageBlocks[block] = SpriteController.readAsset("image" + fileNumber + ".bin");
            }
            byte[] images = imageBlocks[block];
            int index = id & 0x7F;
            int entryCount = SpriteController.unsignedByte(images[0]);
            int dataStart = SpriteController.readIntLE(images, 0) * 4 + 4;
            int offset = SpriteController.readIntLE(images, index * 4 + 4);
            int size = SpriteController.readIntLE(images, (index + 1) * 4 + 4) - offset;
            int start = dataStart + offset;
            if (size > 0 && index < entryCount) {
                byte[] data = new byte[size];
                System.arraycopy(images, start, data, 0, size);
                SpriteImage spriteImage = (drawFlags > 0) ? ((drawFlags & 0x10) != 0) ? (frameCache[id].images[slot] = new SpriteImage(data, 0, size)) : (frameCache[id].images[slot] = decodeRecolored(data, size)) : (imageCache[id] = new SpriteImage(data, 0, size));
                // Cleared once the result is stored, so a later decode does not pick up these
                // flags.
                drawFlags = 0;
                return spriteImage;
            }
            // Standalone PNG fallback, used when the block has no usable entry for this id.
            byte[] data = SpriteController.readAsset("/image/" + id + ".png");
            SpriteImage spriteImage = (drawFlags > 0) ? ((drawFlags & 0x10) != 0) ? (frameCache[id].images[slot] = new SpriteImage(data, 0, data.length)) : (frameCache[id].images[slot] = decodeRecolored(data, data.length)) : (imageCache[id] = new SpriteImage(data, 0, data.length));
            drawFlags = 0;
            return spriteImage;
        } catch (Exception exception) {
            imageCache[id] = null;
            return null;
        }
    }

    // Rewrites the PLTE chunk of a PNG according to drawFlags and recomputes its CRC.
    private static SpriteImage decodeRecolored(byte[] png, int length) {
        // The input array is rewritten in place and wrapped by the returned image. The method
        // returns null when no palette chunk is found or when any step throws.
        if (png == null || png.length <= 1)
            return null;
        // Reflected CRC-32 table with polynomial 0xEDB88320, the checksum PNG chunks use.
        if (crcTable == null) {
            crcTable = new long[256];
            for (int entry = 0; entry < 256; entry++) {
                long crc = entry;
                for (int bit = 0; bit < 8; bit++) {
                    if ((0x1L & crc) == 1L) {
                        crc = (crc >> 1L) ^ 0xEDB88320L;
                    } else {
                        crc = crc >> 1L;
                    }
                }
                crcTable[entry] = crc;
            }
        }
        try {
            // Hex strings of the bytes spelling PLTE; the hex string of a negative byte has eight
            // digits, so it never matches.
            String[] plteTag = {"50", "4c", "54", "45"};
            int pos;
            // The compare reads three bytes past pos, so reading beyond the array end throws, and
            // the catch returns null.
            for (pos = 0; pos < length; pos++) {
                if (Integer.toHexString(png[pos]).equals(plteTag[0]) &&
                        Integer.toHexString(png[pos + 1]).equals(plteTag[1]) &&
                        Integer.toHexString(png[pos + 2]).equals(plteTag[2]) &&
                        Integer.toHexString(png[pos + 3]).equals(plteTag[3]))
                    break;
            }
            // Both no match, where pos reaches length, and a match at byte 0 give null, since a
            // chunk type must be preceded by four length bytes.
            if (pos >= length)
                pos = 0;
            if (pos == 0)
                return null;
            // Steps back to the chunk's big-endian length field; the palette data begins 8 bytes
            // after it.
            pos -= 4;
            int chunkLength = ((png[pos] << 24) & 0xFF000000) | ((png[pos + 1] << 16) & 0xFF0000) | ((png[pos + 2] << 8) & 0xFF00) | png[pos + 3] & 0xFF;
            // Each entry is three bytes, so a length of 48 gives 16 colors.
            int[] palette = new int[chunkLength / 3];
            int readPos = pos + 8;
            for (int entry = 0; entry < palette.length; entry++) {
                palette[entry] = png[readPos + 0] & 0xFF;
                palette[entry] = palette[entry] << 8;
                palette[entry] |= png[readPos + 1] & 0xFF;
                palette[entry] = palette[entry] << 8;
                palette[entry] |= png[readPos + 2] & 0xFF;
                readPos += 3;
                // Flag 0x1 turns the color gray and then tints it. With the colorTable weights,
                // 0x808080 gives 14 + 75 + 38 = 127 in each channel; a tintR of 20 then makes red
                // 147, and every channel is clamped to 0..255.
                if ((drawFlags & 0x1) != 0) {
                    int color = palette[entry];
                    int gray = colorTable[0][color & 0xFF] + colorTable[1][(0xFF00 & color) >> 8];
                    gray += colorTable[2][(0xFF0000 & color) >> 16];
                    gray = gray << 16 | gray << 8 | gray;
                    int green = (0xFF00 & gray) >> 8;
                    int blue = 0xFF & gray;
                    int red = ((0xFF0000 & gray) >> 16) + tintR;
                    if (red >= 255)
                        red = 255;
                    if (red <= 0)
                        red = 0;
                    green += tintG;
                    if (green >= 255)
                        green = 255;
                    if (green <= 0)
                        green = 0;
                    blue += tintB;
                    if (blue >= 255)
                        blue = 255;
                    if (blue <= 0)
                        blue = 0;
                    palette[entry] = red << 16 | green << 8 | blue;
                }
            }
            // Flag 0x4 scales each channel by its tint as a percent and caps it at 250, with no
            // lower clamp; red 200 with tintR 150 gives 300, which becomes 250. This runs after
            // the 0x1 step and excludes 0x2 and 0x8.
            if ((drawFlags & 0x4) != 0) {
                for (int entry = 0; entry < palette.length; entry++) {
                    int value = palette[entry];
                    int red = ((value & 0xFF0000) >> 16) * tintR / 100;
                    value = (value & 0xFF00) >> 8;
                    int green = (value & 0xFF) * tintG / 100;
                    value = (palette[entry] & 0xFF) * tintB / 100;
                    if (red > 250)
                        red = 250;
                    if (green > 250)
                        green = 250;
                    if (value > 250)
                        value = 250;
                    palette[entry] = red << 16 | green << 8 | value;
                }
            } else if ((drawFlags & 0x2) != 0) {
                // Flag 0x2 sets palette entries by index from colorMap rows. A negative index in
                // the first row turns this step off, and an index past the palette throws, which
                // gives null.
                if (colorMap != null && colorMap[0][0] >= 0) {
                    int mapCount = colorMap.length;
                    for (int entry = 0; entry < mapCount; entry++)
                        palette[colorMap[entry][0]] = ScreenRenderer.makeColor(colorMap[entry][1], colorMap[entry][2], colorMap[entry][3]);
                }
            } else if ((drawFlags & 0x8) != 0) {
                // Flag 0x8 replaces each palette color equal to a row's first value with that
                // row's second value, and the first matching row wins. The scan stops once
                // replacements exceed the row count, for example after the third replacement when
                // there are two rows.
                int replaced = 0;
                if (colorMap != null) {
                    int mapCount = colorMap.length;
                    for (int entry = 0; entry < palette.length; entry++) {
                        for (int mapIndex = 0; mapIndex < mapCount; mapIndex++) {
                            if (palette[entry] == colorMap[mapIndex][0]) {
                                palette[entry] = colorMap[mapIndex][1];
                                replaced++;
                                break;
                            }
                        }
                        if (replaced > mapCount)
                            break;
                    }
                }
            }
            // Writes the edited colors back over the original palette bytes, leaving writePos just
            // past them, where the CRC is written below.
            int writePos = pos + 8;
            for (int entry = 0; entry < palette.length; entry++) {
                png[writePos] = (byte) (palette[entry] >> 16);
                png[writePos + 1] = (byte) (palette[entry] >> 8);
                png[writePos + 2] = (byte) palette[entry];
                writePos += 3;
            }
            // CRC covers the chunk type and the palette data
            int crcPos = pos + 4;
            int crcEnd = crcPos + 4 + palette.length * 3;
            // CRC-32 over the chunk type and palette: it starts at all ones, the result is
            // inverted, and it is stored big-endian.
            long crc = 4294967295L;
            for (; crcPos < crcEnd; crcPos++)
                crc = (crc >> 8L) ^ crcTable[(int) ((png[crcPos] ^ crc) & 0xFFL)];
            int crcValue = (int) (crc ^ 0xFFFFFFFFL);
            png[writePos + 0] = (byte) ((crcValue >> 24) & 0xFF);
            png[writePos + 1] = (byte) ((crcValue >> 16) & 0xFF);
            png[writePos + 2] = (byte) ((crcValue >> 8) & 0xFF);
            png[writePos + 3] = (byte) (crcValue & 0xFF);
            // The length argument, not png.length, bounds the image data.
            return new SpriteImage(png, 0, length);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Drops every decoded image, plain and recolored, but keeps the raw file blocks, so later
     * loads decode again from memory without reading files.
     */
    public static void clearImages() {
        for (int index = imageCache.length - 1; index >= 0; index--) {
            imageCache[index] = null;
            if (frameCache[index] != null) {
                for (int slot = 0; slot < frameCache[index].count; slot++)
                    frameCache[index].images[slot] = null;
                frameCache[index] = null;
            }
        }
    }

    /**
     * Empties each cached character and releases its arrays. For tinted copies, the GameData
     * objects stay in characterGrid with their fields cleared, and the per-id count returns to 0.
     */
    static void clearCharacters() {
        for (int index = 0; index < characterCache.length; index++) {
            if (index >= 0) {
                if (characterCache[index] != null) {
                    characterCache[index].tileCount = 0;
                    characterCache[index].tiles = null;
                    for (int layer = 0; layer < characterCache[index].layerCount; layer++) {
                        characterCache[index].partIds[layer] = null;
                        characterCache[index].partXs[layer] = null;
                        characterCache[index].partYs[layer] = null;
                    }
                    characterCache[index].layerCount = 0;
                    characterCache[index].partIds = null;
                    characterCache[index].partXs = null;
                    characterCache[index].partYs = null;
                    characterCache[index].image = null;
                    characterCache[index].width = 0;
                    characterCache[index].height = 0;
                    characterCache[index] = null;
                }
                for (int slot = 0; slot < characterCounts[index]; slot++) {
                    GameData data = characterGrid[slot][index];
                    if (data != null) {
                        data.tileCount = 0;
                        data.tiles = null;
                        for (int layer = 0; layer < data.layerCount; layer++) {
                            data.partIds[layer] = null;
                            data.partXs[layer] = null;
                            data.partYs[layer] = null;
                        }
                        data.layerCount = 0;
                        data.partIds = null;
                        data.partXs = null;
                        data.partYs = null;
                        data.image = null;
                        data.width = 0;
                        data.height = 0;
                    }
                }
                characterCounts[index] = 0;
            }
        }
    }

    /**
     * Draws one frame of a character from a .chr file, loading and caching the character on first
     * use; flip 1 mirrors each part around x. Needs painter from setup, an id below 128 and a
     * frameIndex below the character's layer count.
     */
    final void drawCharacter(int id, int frameIndex, int x, int y, int flip) {
        GameData data = null;
        if (id <= 0)
            return;
        drawFlags = 0;
        if (characterCache[id] != null) {
            data = characterCache[id];
        } else {
            // Builds a path such as pak/12.chr after clearing the shared buffer. A null read
            // leaves data null, so nothing is drawn and nothing is cached.
            byte[] chr = SpriteController.readAsset(nameBuffer.delete(0, 16).append("pak/").append(id).append(".chr").toString());
            if (chr != null) {
                if (drawFlags > 0) {
                    GameData[] row = characterGrid[characterCounts[id]];
                    data = row[id] = new GameData();
                    data.tintR = tintR;
                    data.tintG = tintG;
                    data.tintB = tintB;
                    data.offsetY = 0;
                    characterCounts[id] = (byte) (characterCounts[id] + 1);
                } else {
                    data = characterCache[id] = new GameData();
                }
                // File layout: the tile count is at byte 10, followed by 8 bytes per tile holding
                // four little-endian shorts (source x, source y, width, height), then the layer
                // count. With 2 tiles, the layer count sits at byte 27.
                data.tileCount = SpriteController.unsignedByte(chr[10]);
                data.tiles = new short[data.tileCount * 4];
                int tile;
                for (tile = 0; tile < data.tileCount; tile++) {
                    data.tiles[tile * 4] = SpriteController.readShortLE(chr, tile * 8 + 11);
                    data.tiles[tile * 4 + 1] = SpriteController.readShortLE(chr, tile * 8 + 11 + 2);
                    data.tiles[tile * 4 + 2] = SpriteController.readShortLE(chr, tile * 8 + 11 + 4);
                    data.tiles[tile * 4 + 3] = SpriteController.readShortLE(chr, tile * 8 + 11 + 6);
                }
                tile = data.tileCount * 8 + 11;
                data.layerCount = SpriteController.unsignedByte(chr[tile]);
                int pos = tile + 1;
                data.partIds = new short[data.layerCount][];
                data.partXs = new short[data.layerCount][];
                data.partYs = new short[data.layerCount][];
                data.xs = new short[data.layerCount];
                data.ys = new short[data.layerCount];
                // Each layer is a part-count byte followed by that many (id, x, y) short triples.
                // frameIndex selects a layer and must be below layerCount.
                for (int layer = 0; layer < data.layerCount; layer++) {
                    int partCount = SpriteController.unsignedByte(chr[pos++]);
                    short[] partsA = (data.partIds[layer] = new short[partCount]);
                    short[] partsB = (data.partXs[layer] = new short[partCount]);
                    short[] partsC = (data.partYs[layer] = new short[partCount]);
                    for (int part = 0; part < partCount; part++) {
                        partsA[part] = SpriteController.readShortLE(chr, pos);
                        pos += 2;
                        partsB[part] = SpriteController.readShortLE(chr, pos);
                        pos += 2;
                        partsC[part] = SpriteController.readShortLE(chr, pos);
                        pos += 2;
                    }
                }
                // The embedded image follows the layers and is preceded by its unsigned 16-bit
                // size.
                int imageSize = SpriteController.unsignedShort(SpriteController.readShortLE(chr, pos));
                pos += 2;
                byte[] imageData = new byte[imageSize];
                System.arraycopy(chr, pos, imageData, 0, imageSize);
                if (drawFlags > 0) {
                    data.image = decodeRecolored(imageData, imageSize);
                } else {
                    data.image = new SpriteImage(imageData, 0, imageSize);
                }
                // Width and height keep their previous values when the image cannot be decoded.
                if (data.image != null) {
                    data.width = data.image.getWidth();
                    data.height = data.image.getHeight();
                }
            }
        }
        if (data != null) {
            short[] tiles = data.tiles;
            short[] partIds = data.partIds[frameIndex];
            short[] partXs = data.partXs[frameIndex];
            short[] partYs = data.partYs[frameIndex];
            for (int part = 0; part < partIds.length; part++) {
                // Part id 0 draws nothing, ids 1 to 127 are tiles of the character's own image,
                // and ids from 128 up are separate images: part 130 loads image 386 with the
                // default pakOffset.
                int tile = SpriteController.unsignedShort(partIds[part]);
                if (tile > 0)
                    if (tile >= 128) {
                        SpriteImage spriteImage = loadTintedImage(SpriteController.unsignedShort(partIds[part]) - 128 + pakOffset, 0);
                        if (spriteImage != null) {
                            int partX = partXs[part];
                            int partY = partYs[part];
                            int width = spriteImage.getWidth();
                            // Mirroring moves the part to the other side of x: partX 5 and width
                            // 10 give drawX -15, and flip is also passed to the renderer.
                            int drawX = (flip == 1) ? -(partX + width) : partX;
                            painter.drawSpriteTransformed(spriteImage, 0, 0, width, spriteImage.getHeight(), drawX + x, partY + y, flip);
                        }
                    } else {
                        // Tile entries are four shorts each, so tile 2 reads tiles[8] to
                        // tiles[11]; entry 0 is never used, since part id 0 is skipped.
                        tile <<= 2;
                        if (tile > 0) {
                            int srcX = tiles[tile];
                            int srcY = tiles[tile + 1];
                            int width = SpriteController.unsignedShort(tiles[tile + 2]);
                            int height = SpriteController.unsignedShort(tiles[tile + 3]);
                            int partX = partXs[part];
                            int partY = partYs[part];
                            int drawX = (flip == 1) ? -(partX + width) : partX;
                            if (data.image != null)
                                painter.drawSpriteTransformed(data.image, srcX, srcY, width, height, drawX + x, partY + y, flip);
                        }
                    }
            }
        }
    }

    /**
     * Loads the id with the given recolor flags and passes the result, which may be null, to the
     * renderer's frame draw.
     */
    final void drawImage(int id, int x, int y, int width, int height, int anchor, int flags) {
        SpriteImage spriteImage = loadTintedImage(id, flags);
        painter.drawSpriteFrame(spriteImage, x, y, width, height, anchor);
    }

    /**
     * Same as drawImage, but also passes a transform to drawSpriteAt.
     */
    final void drawImageBlend(int id, int x, int y, int width, int height, int anchor, int transform, int flags) {
        SpriteImage spriteImage = loadTintedImage(id, flags);
        painter.drawSpriteAt(spriteImage, x, y, width, height, anchor, transform);
    }

    /**
     * Must run before any load or draw: it stores the engine objects in the static fields, resets
     * all caches and tick counters, and builds the gray weights.
     */
    public final void setup(SpriteController controller, ScreenRenderer renderer, Settings settings) {
        reader = controller;
        painter = renderer;
        config = settings;
        state = 2;
        for (int index = 0; index < imageCache.length; index++) {
            imageCache[index] = null;
            frameCache[index] = null;
        }
        clearCharacters();
        elapsedTicks = 0L;
        lastTick = 0L;
        int index;
        // Dropping the raw blocks makes the next loads read files again, so a changed
        // Settings.value can select a different file for block 2.
        for (index = 0; index < imageBlocks.length; index++)
            imageBlocks[index] = null;
        for (index = 0; index < pakBlocks.length; index++)
            pakBlocks[index] = null;
        colorTable = null;
        colorTable = new int[3][256];
        // Weights used to turn a palette color into gray
        for (index = 0; index < colorTable[0].length; index++) {
            // A byte value of 200 gives 22, 118 and 60 in the blue, green and red rows.
            colorTable[0][index] = index * 11 / 100;
            colorTable[1][index] = index * 59 / 100;
            colorTable[2][index] = index * 30 / 100;
        }
        try {
            // Requests a garbage collection and waits 50 milliseconds, ignoring interruption.
            System.gc();
            Thread.sleep(50L);
        } catch (Exception exception) {
        }
    }
}
