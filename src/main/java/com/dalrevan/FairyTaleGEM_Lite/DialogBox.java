/*
 * Loads message strings from packed asset files and draws them inside a tiled frame, revealing the
 * text a character at a time and paging when the box fills. The renderer, loader, clock and
 * controller live in static fields set by init, while instance fields hold one message's layout,
 * reveal progress and flag bits. reset loads a message and sets the layout. On each frame,
 * updateFlags turns key input or a tick timeout into flag bits, and drawText reads those bits to
 * reveal, pause, turn the page or close. Bit 16777216 makes both per-frame methods return at once;
 * init sets it and the close path in drawText sets it again.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.view.KeyEvent;

import com.engine.ScreenRenderer;
import com.engine.SpriteController;
import com.engine.SpriteImage;
import com.engine.TickClock;
import java.io.InputStream;

final class DialogBox {
    static ScreenRenderer canvas;
    static SpriteLoader loader;
    static TickClock clock;
    static SpriteController controller;
    /**
     * Scratch buffer for the title text gathered after a %T code; it is static, so all instances
     * share it, and it is emptied before each use.
     */
    static StringBuffer textBuffer  = new StringBuffer();
    /**
     * Both tables are indexed by a digit character minus '0' taken from %T or %C codes, so only
     * digits 0 to 9 map to entries.
     */
    static int[]         fgColors= new int[] { 240, 15790080, 15728640, 15790320, 15790320, 0, 0, 0, 0, 0 };
    static int[]         bgColors    = new int[] { 16776960, 240, 0, 820480, 1776, 13369344, 0, 0, 0, 0 };

    /**
     * The id is split in two: id >> 7 picks the file, so ids 0-127 read msg1.bin and 128-255 read
     * msg2.bin, and the low 7 bits pick the entry. Each file starts with a 2-byte count N, then N
     * 2-byte offsets, then text bytes whose offsets are counted from the end of that table. Entry
     * k spans address[k] to address[k+1], so the last readable entry is N-2. Returns null on any
     * exception.
     */
    static String loadMessage(int id) {
        int ahasize = 2;
        byte[] data = new byte[ahasize];
        InputStream stream = null;

        try {
            stream = GameEngine.context.getAssets().open("msg" + ((id >> 7) + 1) + ".bin");
            SpriteController.readFully(stream, data);

            short i, maxnum = SpriteController.readShortLE(data, 0);
            short[] address = new short[maxnum];
            data = new byte[maxnum * ahasize];
            SpriteController.readFully(stream, data);

            for(i = 0; i < maxnum; ++i) {
                address[i] = SpriteController.readShortLE(data, i * ahasize);
            }

            stream.close();

            // The file is opened again so the skip below counts from the file start and not from
            // where the header read stopped.
            stream = GameEngine.context.getAssets().open("msg" + ((id >> 7) + 1) + ".bin");
            id &= 127;

            // Skips the 2-byte count, the N-entry offset table and the entry's own offset.
            // Example: N = 4 and address[id] = 10 give 2 + 8 + 10 = 20 bytes.
            int skip = (short)(ahasize + maxnum * ahasize) + address[id];
            SpriteController.skipFully(stream, skip);
            data = new byte[address[id + 1] - address[id]];
            SpriteController.readFully(stream, data);
            stream.close();
            return SpriteController.readUtf8(data);
        } catch (Exception e) {
            // Closes whichever stream was open when the read failed, such as on a missing file or
            // an index past the table.
            SpriteController.closeQuietly(stream);
            return null;
        }
    }

    final void useAltFont() {
        fontId = 6;
    }

    /**
     * Draws a box of width x height 12-pixel tiles: sprite frames 0, 2, 5 and 7 at the corners, 1
     * and 6 along the top and bottom, 3 and 4 down the sides, and frame 40 inside, then a flat
     * colour over the inside. Style bit 2 picks sprite 88, otherwise bit 16 picks 57, otherwise
     * 90. Bit 8 draws nothing, and bit 1 adds a bobbing arrow. Example: width 3, height 2 at (0,0)
     * puts corners at x 0 and 24, y 0 and 12, with one edge tile at x 12 and no side or inner
     * tiles.
     */
    final void drawFrame(int mx, int my, int width, int height, int style) {
        int spriteId = 90;
        int right;
        int bottom;
        if ((style & 2) != 0) {
            spriteId = 88;
        } else if ((style & 16) != 0) {
            spriteId = 57;
        }

        if((style & 8) != 0) {
            return;
        }

        if(width == 0 || height == 0) {
            return;
        }

        SpriteImage img = SpriteLoader.loadImage(spriteId);
        if(img == null) {
            return;
        }

        // right and bottom are the top-left positions of the last tile column and row, not the
        // outer edges of the box.
        right = mx + (width - 1) * 12;
        bottom = my + (height - 1) * 12;
        canvas.drawSpriteFrameAt(img, 0, 12, 12, mx, my, 0);
        canvas.drawSpriteFrameAt(img, 2, 12, 12, right, my, 0);
        canvas.drawSpriteFrameAt(img, 5, 12, 12, mx, bottom, 0);
        canvas.drawSpriteFrameAt(img, 7, 12, 12, right, bottom, 0);
        int pos = mx + 12;

        int step;
        for(step = 1; step < width - 1; ++step) {
            canvas.drawSpriteFrameAt(img, 1, 12, 12, pos, my, 0);
            canvas.drawSpriteFrameAt(img, 6, 12, 12, pos, bottom, 0);
            pos += 12;
        }

        pos = my + 12;

        for(step = 1; step < height - 1; ++step) {
            canvas.drawSpriteFrameAt(img, 3, 12, 12, mx, pos, 0);
            canvas.drawSpriteFrameAt(img, 4, 12, 12, right, pos, 0);
            pos += 12;
        }

        pos = my + 12;

        for(step = 1; step < height - 1; ++step) {
            int cellX = mx + 12;

            for(int i = 1; i < width - 1; ++i) {
                canvas.drawSpriteTransformed(img, 40, 0, 12, 12, cellX, pos, 0);
                cellX += 12;
            }

            pos += 12;
        }

        // The fill starts one tile in from the top-left; style bit 16 selects a different fill
        // colour.
        if((style & 16) != 0) {
            ScreenRenderer.fillRectColor(mx + 12, my + 12, right, bottom, ScreenRenderer.makeColor(254, 218, 226));
        } else {
            ScreenRenderer.fillRectColor(mx + 12, my + 12, right, bottom, ScreenRenderer.makeColor(250, 250, 250));
        }

        // (tickCount & 3) >> 1 gives 0, 0, 1, 1, so the arrow moves down one pixel every two
        // ticks. When any of bits 16, 32 or 64 (mask 112) are set, the arrow waits for bit 262144,
        // which drawText sets once the opening animation has finished.
        if((style & 1) != 0) {
            boolean showArrow = true;
            if((this.flags & 112) != 0) {
                showArrow = false;
                if((this.flags & 262144) != 0) {
                    showArrow = true;
                    SpriteImage arrow = SpriteLoader.loadImage(15);
                    canvas.drawSprite(arrow, right - 16, bottom - 16 + ((TickClock.tickCount & 3) >> 1));
                }
            }

            if(showArrow) {
                SpriteImage arrow = SpriteLoader.loadImage(15);
                canvas.drawSprite(arrow, right - 16, bottom - 16 + ((TickClock.tickCount & 3) >> 1));
            }
        }
    }

    /**
     * Leaves bit 16777216 set with no text, so drawText and updateFlags do nothing until reset is
     * called. Each character is revealed after three frames.
     */
    final void init(ScreenRenderer renderer, SpriteLoader loader, TickClock clock, SpriteController controller) {
        canvas = renderer;
        this.loader = loader;
        this.clock = clock;
        this.controller = controller;
        this.pauseLength = 3;
        this.pauseCounter = 3;
        this.flags = 16777216;
        this.text = null;
        this.currentLine = null;
    }

    final void reset() {
        this.currentLine = null;
        // Always loads message 1 with a fixed layout. Flags 2049 include bit 2048, which makes
        // drawText draw its frame with style 8, meaning no frame.
        this.text = loadMessage(1);
        this.style = 1;
        this.flags = 2049;
        this.fontId = 1;
        this.lineHeight = ScreenRenderer.textSizeBase + 1;
        this.width = 240;
        this.height = 216;
        this.visibleLines = 20;
        this.lines = 18;
        this.maxLines = this.visibleLines;
        this.lineCount = this.lines;
        if ((this.flags & 112) != 0) {
            this.visibleLines = 0;
        }

        this.delayTicks = 0L;
        this.elapsedTicks = 0L;
        this.scrollX = 0;
        this.posX = 115;
        this.posY = 20;
        this.boxWidth = 125;
        this.boxHeight = 20;
        this.mode = 0;
        // Colours are set to table entry 0 only when both are zero, so colours left by an earlier
        // %C code carry over across reset.
        if (this.fgColor == 0 && this.bgColor == 0) {
            this.fgColor = fgColors[0];
            this.bgColor = bgColors[0];
        }

        if (this.offsetX == 0 && this.offsetY == 0) {
            this.offsetX = 0;
            this.offsetY = 0;
        }

        // Both indices go back to the start of the text, so the reveal begins again at the first
        // character.
        this.savedIndex = 0;
        this.pageStart = 0;
    }

    /**
     * Called once per frame. It draws the frame, then walks the text from savedIndex, redrawing
     * the whole page so far and stopping where the reveal has reached, where the page is full or
     * where the text ends. Normal characters are drawn and wrapped. Percent codes change the
     * layout, colours or title, or turn the page.
     */
    final void drawText() {
        if((this.flags & 16777216) != 0) {
            return;
        }

        int pages = 0;
        int tmp;
        SpriteImage img = null;
        String text = this.text;
        int fgColor = this.fgColor;
        int bgColor = this.bgColor;
        int index = this.savedIndex;
        int new_posx = this.posX;
        int new_posy = this.posY;
        int offset = 2;

        // Bits 2 and 4 centre the box horizontally or vertically, using posX + width (or posY +
        // height) as the span being centred.
        if((this.flags & 2) != 0) {
            new_posx = (ScreenRenderer.clipWidth - (this.posX + this.width)) >> 1;
        }

        if((this.flags & 4) != 0) {
            new_posy = (ScreenRenderer.clipHeight - (this.posY + this.height)) >> 1;
        }

        // Bit 8 puts the icon on the left and indents the text by the icon width plus 8. Bit 256
        // loads the same icon for the right side without indenting.
        if((this.flags & 8) != 0) {
            img = SpriteLoader.loadImage(this.iconId);
            offset = 8 + img.getWidth();
        }

        if((this.flags & 256) != 0) {
            img = SpriteLoader.loadImage(this.iconId);
        }

        // These local width and height values are the right and bottom text limits in screen
        // coordinates, not sizes, and they hide the fields of the same name.
        int x = new_posx + this.offsetX + offset;
        int y = new_posy + this.offsetY + 40;
        int width = new_posx + this.width - (this.offsetX << 1);
        int height = new_posy + this.height - this.offsetY;
        this.now = TickClock.getNow();
        // Bit 131072 (reveal everything, set by updateFlags) also skips the opening animation.
        if((this.flags & 131072) != 0) {
            this.visibleLines = this.maxLines;
        }

        // Prepare box
        if ((this.flags & 32) != 0) {
            // Opening animation: the box grows 2 tiles per frame until maxLines, so from 0 with
            // maxLines 20 it takes 10 frames. Reaching the limit sets bit 262144 and pages = 1,
            // which adds arrow bit 1 to the frame style. Bit 32 also centres the growing box.
            this.visibleLines += 2;
            if (this.visibleLines >= this.maxLines) {
                this.visibleLines = this.maxLines;
                this.flags |= 262144;
                pages = 1;
            }

            new_posx = (ScreenRenderer.clipWidth - this.visibleLines * 12) >> 1;
        } else if ((this.flags & 80) != 0) {
            this.visibleLines += 2;
            if (this.visibleLines >= this.maxLines) {
                this.visibleLines = this.maxLines;
                this.flags |= 262144;
                pages = 1;
            }
        }
        // Bit 2048 replaces the style with 8, which makes drawFrame return without drawing.
        int style = this.flags & 1;
        tmp = new_posx - 24;
        if ((this.flags & 2048) != 0) {
            style = 8;
        }
        int frameStyle = style;
        // Bits 134217728 or 128 keep the frame without the arrow bit. Bit 64 places the box
        // relative to the right edge: iMax is the screen width minus the box width.
        if ((this.flags & 134217728) != 0 || (this.flags & 128) != 0) {
            frameStyle = style;
        } else if ((this.flags & 64) == 0) {
            frameStyle |= pages;
        } else {
            int iMax = ScreenRenderer.clipWidth - this.visibleLines * 12;
            if (iMax > ScreenRenderer.clipWidth) {
                iMax = ScreenRenderer.clipWidth;
            }

            if ((this.flags & 256) != 0) {
                frameStyle = style;
            } else {
                frameStyle |= pages;
            }
            tmp = iMax - new_posx - 24;
        }
        // The frame is four tiles wider than visibleLines and starts two tiles (24 px) left of
        // new_posx.
        this.drawFrame(tmp, new_posy, this.visibleLines + 4, this.lines, frameStyle);

        int col = 0;
        // Icons and text are drawn only once the box is fully open.
        if (this.visibleLines >= this.maxLines) {
            int iconX = 0;
            if ((this.flags & 8) != 0) {
                iconX = new_posx + 12;
                canvas.drawSprite(img, iconX, new_posy + (this.lines * 12 - img.getHeight() >> 1));
            }

            if ((this.flags & 256) != 0) {
                iconX = new_posx + this.visibleLines * 12 - img.getWidth() - 12;
                canvas.drawSprite(img, iconX, new_posy + (this.lines * 12 - img.getHeight() >> 1));
                // Mask 134217856 is bit 134217728 plus bit 128; the arrow beside the right icon
                // shows only while neither is set.
                if ((this.flags & 134217856) == 0) {
                    SpriteImage arrow = SpriteLoader.loadImage(15);
                    canvas.drawSprite(arrow, iconX - 20, new_posy + this.lines * 12 - 12 + ((TickClock.tickCount & 3) >> 1));
                }
            }

            // toCharArray returns a fresh copy, so the text is parsed again from savedIndex on
            // every frame.
            char[] chars = text.toCharArray();
            int len = text.length();

            while(true) {
                // Reveal pacing: once index passes pageStart, pauseCounter drops by one per frame
                // and the loop stops until it reaches 0. Then pageStart moves to index and one
                // more character is drawn. With pauseLength 3 the counter goes 3, 2, 1, 0, so a
                // new character appears every third frame. With bit 131072 set, the counter is
                // forced to 0 and the whole page appears at once.
                if(index > this.pageStart) {
                    if ((this.flags & 131072) != 0) {
                        this.pauseCounter = 0;
                    }

                    --this.pauseCounter;
                    if (this.pauseCounter > 0) {
                        break;
                    }

                    this.pauseCounter = this.pauseLength;
                    this.pageStart = index;
                }

                // Bit 67108864 marks a full page. It cancels reveal-all, and if updateFlags has
                // also set bit 134217728 for a key press, the next page starts at pageStart with x
                // and y reset. Both bits are then cleared (mask 201326592).
                if ((this.flags & 67108864) != 0) {
                    this.flags &= SpriteController.complement(131072);
                    if ((this.flags & 134217728) != 0) {
                        index = this.pageStart;
                        this.savedIndex = this.pageStart;
                        x = new_posx + this.offsetX + offset;
                        y = new_posy + this.offsetY + 40;
                        this.elapsedTicks = this.now;
                        this.flags &= SpriteController.complement(201326592);
                    }
                }

                // Bit 33554432 marks the end of the text. It is turned into the ended state by
                // setting bits 268435456 and 131072 (268566528), and the frame stops.
                if((flags & 33554432) != 0) {
                    if((flags & 512) == 0) {
                        this.pageStart = this.savedIndex;
                    }

                    this.flags &= SpriteController.complement(33554432);
                    this.flags |= 268566528;
                    break;
                }

                // In the ended state everything is shown. A press (bit 134217728) with bit 512
                // clear closes the box: it is hidden, the text is dropped, and the end, press,
                // end-of-text and reveal bits are cleared (mask 436338688).
                if((flags & 268435456) != 0) {
                    this.flags |= 131072;
                    if((flags & 134217728) != 0 && (flags & 512) == 0) {
                        this.flags |= 16777216;
                        this.text = null;
                        this.currentLine = null;
                        this.elapsedTicks = this.now;
                        this.flags &= SpriteController.complement(436338688);
                        System.gc();
                        break;
                    }
                }

                // Running past the end reads as character 0, so an embedded NUL ends the text in
                // the same way.
                char c = 0;
                if (index < len) {
                    c = chars[index];
                }

                if (c == 0) {
                    this.flags |= 33554432;
                    continue;
                }
                // Tab, backspace and byte-order-mark characters are not drawn; the ++index at the
                // loop bottom skips them.
                if (c != '\t' && c != '\b' && c != '\ufeff') {
                    // Codes are '%' plus a letter. %N and %Q start a new line and can fill the
                    // page, %T sets a title, %t skips to the next '.', %S skips itself, %C sets
                    // the colour, %P ends the page, and any other letter is skipped. Setting
                    // pauseCounter to 0 means a code costs no reveal frame.
                    if (c == '%') {
                        this.pauseCounter = 0;
                        c = 0;
                        if (index + 1 < len) {
                            c = chars[index + 1];
                            if (c == 'N' || c == 'Q') {
                                x = new_posx + this.offsetX + offset;
                                y += this.lineHeight;
                                index += 2;
                                if (y >= height - this.lineHeight) {
                                    this.pageStart = index;
                                    this.flags |= 67108864;
                                    break;
                                }
                                continue;
                            } else if (c == 'T') {
                                chars[index + 1] = 't';
                                index += 2;
                                if (chars[index] == '\ufeff') {
                                    ++index;
                                }

                                // After %T comes an optional byte-order mark, a colour digit, then
                                // the title up to '.'. The title frame width is the text width
                                // plus 24, rounded up to whole 12 px tiles: 50 px gives 74, which
                                // needs 7 tiles.
                                c = chars[index];
                                this.titleFgColor = fgColors[c - 48];
                                this.titleBgColor = bgColors[c - 48];
                                ++index;
                                textBuffer.delete(0, textBuffer.length());

                                while(chars[index] != '.') {
                                    textBuffer.append(chars[index]);
                                    ++index;
                                }

                                this.currentLine = textBuffer.toString();
                                this.lineIndex = 0;
                                col = 0;
                                tmp = ScreenRenderer.measureText(this.currentLine);
                                col += tmp;
                                col += 12;
                                col += 12;
                                this.lineCountTotal = col / 12;
                                if (col % 12 != 0) {
                                    ++this.lineCountTotal;
                                }

                                ++index;
                                continue;
                            } else if (c == 't') {
                                // index still points at the '%', so this skips the code and
                                // everything through the first '.'.
                                do {
                                    c = chars[index];
                                    ++index;
                                } while(c != '.');

                                continue;
                            } else if (c == 'S') {
                                index += 2;
                                continue;
                            } else {
                                if (c != 'C') {
                                    // %P ends the page at once. pageStart moves past the code only
                                    // if the page is not already full. Any other code is skipped.
                                    if(c == 'P') {
                                        if((this.flags & 67108864) == 0) {
                                            this.pageStart = index + 2;
                                            this.flags |= 67108864;
                                        }
                                        break;
                                    }
                                    index += 2;
                                    continue;
                                }

                                // The colour digit is stored in the fields as well, so it lasts
                                // beyond this frame. A %C with no digit after it stops the loop.
                                if (index + 2 < len) {
                                    c = chars[index + 2];
                                    fgColor = fgColors[c - 48];
                                    bgColor = bgColors[c - 48];
                                    this.fgColor = fgColor;
                                    this.bgColor = bgColor;
                                    index += 3;
                                    continue;
                                }
                                break;
                            }
                        }
                        // A '%' as the very last character stops the loop.
                        break;
                    } else {
                        // The character is drawn before the wrap test, so the one that reaches the
                        // limit stays on the old line. The limit is the right edge minus that
                        // character's width, or 20 px left of the right icon. On a page break,
                        // pageStart is set past that character.
                        ScreenRenderer.drawCharOutlined(c, x, y, fgColor, bgColor, this.fontId);
                        ++index;
                        col = ScreenRenderer.measureChar(c);
                        tmp = width - col;
                        if ((this.flags & 256) != 0) {
                            tmp = iconX - 20;
                        }

                        if (x < tmp) {
                            x += col;
                        } else {
                            x = new_posx + this.offsetX + offset;
                            y += this.lineHeight;
                            if (y >= height - this.lineHeight) {
                                this.pageStart = index;
                                this.flags |= 67108864;
                                break;
                            }
                        }
                        continue;
                    }
                }

                ++index;
            }

            // The title frame is two tiles tall. It sits 21 px above the box when neither icon bit
            // is set (mask 264 = 8 | 256); otherwise it is centred on the icon near the bottom of
            // the box.
            if (this.currentLine != null) {
                int left;
                if ((this.flags & 264) == 0) {
                    left = new_posx;
                    y = new_posy - 21;
                } else {
                    left = iconX + (img.getWidth() - this.lineCountTotal * 12 >> 1);
                    y = new_posy + this.lines * 12 - 24;
                }

                this.drawFrame(left, y, this.lineCountTotal, 2, style);
                x = left + 10;
                y += 4;
                String s = this.currentLine;
                ScreenRenderer.drawTextOutline(s, x, y, this.titleFgColor, this.titleBgColor);
            }
        }
    }

    /**
     * Reads input once per frame. Unless bit 1024 is set, any listed held key sets reveal-all.
     * Tapping 5 or the centre key plays sound 16 and counts as a press.
     */
    final void updateFlags() {
        // A hidden box ignores input.
        if((this.flags & 16777216) != 0) {
            return;
        }

        boolean bBrk = false;
        boolean bPressed = false;

        if ((this.flags & 1024) == 0) {
            bBrk = false;
            bPressed = false;
            if (controller.isHeld(KeyEvent.KEYCODE_DPAD_UP) || controller.isHeld(KeyEvent.KEYCODE_2)) {
                bBrk = true;
            }

            if (controller.isHeld(KeyEvent.KEYCODE_DPAD_DOWN) || controller.isHeld(KeyEvent.KEYCODE_8)) {
                bBrk = true;
            }

            if (controller.isHeld(KeyEvent.KEYCODE_DPAD_LEFT) || controller.isHeld(KeyEvent.KEYCODE_4)) {
                bBrk = true;
            }

            if (controller.isHeld(KeyEvent.KEYCODE_DPAD_RIGHT) || controller.isHeld(KeyEvent.KEYCODE_6)) {
                bBrk = true;
            }

            if(controller.isTapped(KeyEvent.KEYCODE_5) || controller.isTapped(KeyEvent.KEYCODE_DPAD_CENTER)) {
                GameEngine.soundPlayer.playEffect(16);
                bBrk = true;
                bPressed = true;
            }

        }

        // A positive delayTicks turns on auto-advance: elapsedTicks counts up once per call until
        // it reaches delayTicks, after which every call counts as a press. reset sets delayTicks
        // to 0, which turns it off.
        if (this.delayTicks > 0L) {
            if (this.elapsedTicks >= this.delayTicks) {
                bBrk = true;
                bPressed = true;
            } else {
                ++this.elapsedTicks;
            }
        }

        if (bBrk) {
            this.flags |= 131072;
        }

        // A press while the page is full or the text has ended sets bit 134217728, which drawText
        // uses to turn the page or close the box.
        if ((this.flags & 67108864) != 0 && bPressed) {
            this.flags |= 134217728;
        }

        if ((this.flags & 268435456) != 0 && bPressed) {
            this.flags |= 134217728;
        }

    }

    /**
     * Text inset from the box corner; offsetX is taken twice from the right limit.
     */
    short offsetX;
    short offsetY;
    int fgColor;
    int bgColor;
    int fontId;
    int lineHeight;
    /**
     * Frames per revealed character; pauseCounter counts down from it.
     */
    int pauseLength;
    int pauseCounter;
    /**
     * savedIndex is where the current page starts in the text; pageStart is how far the reveal has
     * reached.
     */
    int savedIndex;
    int pageStart;
    String currentLine;
    int titleFgColor;
    int titleBgColor;
    int lineIndex;
    /**
     * Title frame width in tiles, worked out from the %T text.
     */
    int lineCountTotal;
    short style;
    int flags;
    long delayTicks;
    long elapsedTicks;
    long now;
    short width;
    short height;
    /**
     * Current frame width in tiles, not counting the four added by drawText; it grows to maxLines.
     * lines is the frame height in tiles.
     */
    int visibleLines;
    int lines;
    int iconId;
    int maxLines;
    int lineCount;
    int scrollX;
    int posX;
    int posY;
    int boxWidth;
    int boxHeight;
    byte mode;
    String text;

}
