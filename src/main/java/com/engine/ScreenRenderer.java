/*
 * Draws sprites, text and shapes into an off-screen RGB_565 bitmap, then copies that bitmap,
 * stretched, onto an Android SurfaceHolder canvas. setupScreen must run first: it builds the two
 * paints, the shared scratch rects, and the front and back bitmaps with their canvases. When
 * fitToScreen is set, the buffer is fixed at 480x320 whatever the real screen size is. Sprite,
 * text and shape calls add the static offsetX/offsetY shift and write to bufferCanvas, with
 * colours cut to their RGB bits and merged with the alpha held in alphaBits. Each frame,
 * lockCanvas gets the surface canvas, and unlockCanvas scales the front bitmap onto it and posts
 * it; much of the state is static and shared across instances.
 */
package com.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

public final class ScreenRenderer {

    /**
     * Bitmap behind bufferCanvas; unlockCanvas copies its top-left clipWidth x clipHeight region
     * to the screen.
     */
    public static Bitmap bitmapFront;
    /**
     * Same-size second buffer; drawFrontToBack copies the front into it and drawBackToFront copies
     * it back.
     */
    public static Bitmap bitmapBack;
    /**
     * Together with fitToScreen, caps the output at 800x480 on larger screens and centres it using
     * letterboxX/letterboxY.
     */
    public static boolean centerFixed = false;
    /**
     * Canvas over bitmapFront that the drawing methods write to; null until setupScreen, and
     * lockCanvas/unlockCanvas do nothing while it is null.
     */
    public static Canvas bufferCanvas = null;
    public static Canvas bufferCanvasBack = null;
    /**
     * Width of the buffer region sent to the screen, set to 480 by resetViewport;
     * drawSpriteTransformed also uses it for mirroring.
     */
    public static int clipWidth;
    public static int offsetY;
    public static int clipHeight;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int panelLeft;
    public int panelHeight;
    public int panelRight;
    public int panelTop;
    /**
     * Physical surface size as passed to setupScreen; unlockCanvas stretches the buffer over it.
     */
    public static int realWidth;
    public static int realHeight;
    /**
     * Buffer-to-screen ratio, computed in resetViewport when fitToScreen is set; for example 480 /
     * 960 gives 0.5.
     */
    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;
    /**
     * Buffer size; sprite draws skip anything whose position lands at or past the right or bottom
     * edge.
     */
    public static int logicalWidth;
    public static int logicalHeight;
    public static boolean fitToScreen = true;
    public static int designWidth = 100;
    public static int designHeight = 103;
    /**
     * Global shift added to every draw position; setupScreen and resetViewport reset it to 0.
     */
    public static int offsetX;
    /**
     * Top-left corner of the centred 800x480 output area, computed in setupScreen and used by
     * unlockCanvas.
     */
    public static int letterboxX;
    public static int letterboxY;
    public static boolean dirty = false;
    public static int outlineColor;
    /**
     * Outline mode used by drawWrappedText: 3 draws two shadow copies below, 6 draws five
     * surrounding copies, and any other value draws plain text.
     */
    public static int outlineStyle = 0;
    public static Paint textPaint;
    static final String[] menuLabels = {"\u9078\u55ae", "\u78ba\u5b9a", "\u53d6\u6d88"};    // [選單, 確定, 取消]
    public static int textSizeBase = 20;
    public static int textSize = 20;
    public static int textOffsetX = 0;
    /**
     * Starts at textSizeBase, but setupScreen sets it back to 0.
     */
    public static int textOffsetY = textSizeBase;
    public static SpriteImage[] fixedSprites = new SpriteImage[2];
    public static int bufferLimit = 6;
    public static SpriteImage[] spriteBank = new SpriteImage[10];
    /**
     * Parallel tables filled by setSpriteData, holding up to 10 entries each.
     */
    public static int[] spriteX = new int[10];
    public static int[] spriteY = new int[10];
    public static int[] spriteW = new int[10];
    public static int[] spriteH = new int[10];
    public static boolean frameLocked = false;
    /**
     * Alpha byte kept in the top 8 bits and ORed into every colour set on the paints;
     * setGlobalAlpha changes it.
     */
    public static int alphaBits = 0xff000000;
    public static Paint shapePaint;
    /**
     * Surface canvas of the frame that is currently locked; set by lockCanvas and drawn into by
     * unlockCanvas.
     */
    public static Canvas screenCanvas = null;
    public static Canvas spareCanvas = null;
    private SurfaceHolder surfaceHolder;
    private Canvas lockedCanvas;
    int[] rgbBuffer = new int[3];
    int[] whiteColors = {0xffffff, 0xffffff, 0xffffff};
    /**
     * Scratch rectangles reused by every draw call so no objects are allocated per frame; they
     * stay null until setupScreen.
     */
    private Rect srcRect = null;
    private Rect dstRect = null;
    private RectF rectF = null;

    /**
     * Has to be called before any drawing. When fitToScreen is set, the arguments are replaced by
     * 480x320. If centerFixed is also set, the output is centred: a 1280x720 screen gives
     * letterboxX = (1280-800)/2 = 240 and letterboxY = (720-480)/2 = 120.
     */
    public final void setupScreen(int screenWidth, int screenHeight) {
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        textOffsetX = 0;
        // Overrides the initial textOffsetY, so text positions are used as given plus
        // offsetX/offsetY.
        textOffsetY = 0;
        srcRect = new Rect();
        dstRect = new Rect();
        rectF = new RectF();
        shapePaint = new Paint();
        shapePaint.setARGB(255, 255, 255, 255);
        shapePaint.setAntiAlias(true);
        shapePaint.setFilterBitmap(true);
        alphaBits = 0xff000000;
        // Measures the bounds of two sample glyphs and logs them; srcRect is only scratch space
        // here, so its contents do not matter afterwards.
        String text = "A";
        textPaint.getTextBounds(text, 0, text.length(), srcRect);
        System.out.println("word t:" + srcRect.top + ",w:" + srcRect.width() + ",h:" + srcRect.height());
        text = "\u6E2C";
        textPaint.getTextBounds(text, 0, text.length(), srcRect);
        System.out.println("word t:" + srcRect.top + ",w:" + srcRect.width() + ",h:" + srcRect.height());
        offsetX = 0;
        offsetY = 0;
        letterboxX = 0;
        letterboxY = 0;
        frameLocked = false;
        realWidth = screenWidth;
        realHeight = screenHeight;
        System.out.println("real:" + realWidth + "," + realHeight);
        if (fitToScreen) {
            screenHeight = 320;
            screenWidth = 480;
            if (centerFixed) {
                if (realWidth >= 800) {
                    letterboxX = (realWidth - 800) / 2;
                }
                if (realHeight >= 480) {
                    letterboxY = (realHeight - 480) / 2;
                }
            }
        }
        // The logical size always equals the buffer size; the view and panel fields stay zero
        // until resetViewport fills them in.
        logicalWidth = screenWidth;
        logicalHeight = screenHeight;
        viewX = 0;
        viewY = 0;
        viewWidth = 0;
        viewHeight = 0;
        panelLeft = 0;
        panelHeight = 0;
        panelRight = 0;
        panelTop = 0;
        // RGB_565 stores no alpha, so alphaBits only affects how draws blend into the buffer, not
        // the stored pixels.
        bitmapFront = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        bitmapBack = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        bufferCanvas = new Canvas(bitmapFront);
        bufferCanvasBack = new Canvas(bitmapBack);
    }

    /**
     * Draws the whole image, unrotated; offsetting and clipping happen in drawSpriteTransformed.
     */
    public final void drawSprite(SpriteImage image, int x, int y) {
        if (image == null) {
            return;
        }
        drawSpriteTransformed(image, 0, 0, image.getWidth(), image.getHeight(), x, y, 0);
    }

    /**
     * Takes frame frameIndex from a horizontal strip; for example, frame 3 of 16-pixel frames
     * starts at srcX 48.
     */
    public final void drawSpriteFrame(SpriteImage image, int frameIndex, int frameWidth, int frameHeight, int x, int y) {
        if (image == null) {
            return;
        }
        drawSpriteTransformed(image, frameIndex * frameWidth, 0, frameWidth, frameHeight, x, y, 0);
    }

    /**
     * Draws a source region at twice its size, grown equally around the same centre. The
     * visibility test and the source clamping use a fixed 9x18 extent rather than width and
     * height.
     */
    public final void drawSpriteClipped(SpriteImage image, int srcX, int srcY, int width, int height, int x, int y) {
        if (image != null) {
            x += offsetX;
            y += offsetY;
            if (x + 9 > 0 && y + 18 > 0 && !(x >= logicalWidth | y >= logicalHeight)) {
                if (srcX + 9 >= image.getWidth()) {
                    srcX = image.getWidth() - 9;
                }
                if (srcY + 18 >= image.getHeight()) {
                    srcY = image.getHeight() - 18;
                }
                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                if (9 > image.getWidth()) {
                    width = image.getWidth();
                }
                if (18 > image.getHeight()) {
                    height = image.getHeight();
                }
                // Subtraction binds tighter than the shift, so this is (2w - w) >> 1; with width 9
                // it gives 4, and the destination spans x-4 to x+13, which is 17 pixels.
                int extraWidth = (int) ((float) width * 2.0F) - width >> 1;
                int extraHeight = (int) ((float) height * 2.0F) - height >> 1;
                srcRect.set(srcX, srcY, srcX + width, srcY + height);
                dstRect.set(x - extraWidth, y - extraHeight, x + width + extraWidth, y + height + extraHeight);
                bufferCanvas.drawBitmap(image.bitmap, srcRect, dstRect, shapePaint);
            }
        }
    }

    /**
     * Central sprite blit that most sprite helpers call. It clamps the source rectangle into the
     * image, then draws it according to rotation. 0 draws plainly, 1 mirrors horizontally, and
     * 0x20000, 0x40000 and 0x80000 rotate by 90, 180 and 270 degrees about the destination centre.
     * Any other value is used as degrees, with negative values treated as 0.
     */
    public final void drawSpriteTransformed(SpriteImage image, int srcX, int srcY, int width, int height, int x, int y, int rotation) {
        if (image != null) {
            x += offsetX;
            y += offsetY;
            // Skips the draw when the destination lies wholly left of or above the buffer, or
            // starts at or beyond its right or bottom edge.
            if (x + width > 0 && y + height > 0 && !(x >= logicalWidth | y >= logicalHeight)) {
                int imgWidth = image.getWidth();
                int imgHeight = image.getHeight();
                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                // Trims the region to the image edge; for a 64-pixel-wide image with srcX 60 and
                // width 16, overW is 12 and width becomes 4.
                int overW = srcX + width - imgWidth;
                if (overW > 0) {
                    width -= overW;
                    if (width <= 0) {
                        width = 0;
                    }
                }
                int overH = srcY + height - imgHeight;
                if (overH > 0) {
                    height -= overH;
                    if (height <= 0) {
                        height = 0;
                    }
                }
                // Moves the origin back so the region ends at the image edge; in the example, 60 +
                // 4 >= 64 keeps srcX at 60.
                if (srcX + width >= imgWidth) {
                    srcX = imgWidth - width;
                }
                if (srcY + height >= imgHeight) {
                    srcY = imgHeight - height;
                }
                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                if (width > imgWidth) {
                    width = imgWidth;
                }
                if (height > imgHeight) {
                    height = imgHeight;
                }
                srcRect.set(srcX, srcY, srcX + width, srcY + height);
                int adjX;
                if (rotation == 1) {
                    // horizontal mirror: place the target in negative space, then flip the canvas
                    adjX = -clipWidth + (clipWidth - width) - x;
                    dstRect.set(adjX, y, adjX + width, y + height);
                    bufferCanvas.save();
                    bufferCanvas.scale(-1F, 1.0F);
                } else {
                    dstRect.set(x, y, x + width, y + height);
                    // The plain case draws and returns at once, with no save/restore.
                    if (rotation == 0) {
                        bufferCanvas.drawBitmap(image.bitmap, srcRect, dstRect, shapePaint);
                        return;
                    }
                    // Saves the canvas state so the restore after drawing undoes the rotation; the
                    // mirror branch saves its own state for the same reason.
                    bufferCanvas.save();
                    if (rotation == 0x20000) {
                        bufferCanvas.rotate(90F, x + width / 2, y + height / 2);
                    } else if (rotation == 0x40000) {
                        bufferCanvas.rotate(180F, x + width / 2, y + height / 2);
                    } else if (rotation == 0x80000) {
                        bufferCanvas.rotate(270F, x + width / 2, y + height / 2);
                    } else {
                        if (rotation < 0) {
                            rotation = 0;
                        }
                        bufferCanvas.rotate(rotation, x + width / 2, y + height / 2);
                    }
                }
                bufferCanvas.drawBitmap(image.bitmap, srcRect, dstRect, shapePaint);
                bufferCanvas.restore();
            }
        }
    }

    /**
     * Counts the lines drawWrappedText would produce at a fixed width of 240. Each pass takes the
     * run up to the next "%Q" marker, or to the end of the text. If fitCharCount reports that the
     * run is too wide, the line ends after the characters that fit. For example, a short "ab%Qcd"
     * counts as 2. Null text gives 0.
     */
    public final int countLines(String text) {
        if (text == null) {
            return 0;
        }
        int line = 0;
        int pos = 0;
        int splitPos;
        do {
            splitPos = text.indexOf("%Q", pos);
            int len = (splitPos != -1 ? splitPos : text.length()) - pos;
            int splitIdx = fitCharCount(text, pos, len, 240);
            if (splitIdx >= 0) {
                // Subtracting 2 cancels out the +2 that normally skips the marker, so the next
                // line starts right after the characters that fit.
                splitPos = (pos + splitIdx) - 2;
                len = splitIdx;
            }
            if (len >= 0) {
                pos = splitPos + 2;
                line++;
            }
        } while (splitPos != -1);
        return line;
    }

    /**
     * Lays out text with the same rules as countLines, but with maxWidth. The first skipLines
     * lines are consumed without drawing, then up to maxLines are drawn lineHeight apart. Lines
     * whose baseline falls outside -lineHeight to viewHeight+2*lineHeight are skipped; with
     * lineHeight 20 and viewHeight 100 that range is -20 to 139. Returns the number of lines
     * actually drawn.
     */
    public final int drawWrappedText(String text, int lineHeight, int maxWidth, int skipLines, int maxLines, int viewHeight, int x, int y, int color, int flags) {
        if (text == null) {
            return 0;
        }
        int pos = 0;
        int left = x + offsetX + textOffsetX;
        int line = y + offsetY + textOffsetY;
        int textX = left;
        int lineCount = 0;
        int lineIndex = 0;
        int splitPos;
        do {
            if (skipLines > lineIndex) {
                // skipped lines only advance the read position
                splitPos = text.indexOf("%Q", pos);
                int fit = fitCharCount(text, pos, (splitPos != -1 ? splitPos : text.length()) - pos, maxWidth);
                if (fit >= 0) {
                    splitPos = (pos + fit) - 2;
                }
                pos = splitPos + 2;
            } else if (lineIndex - skipLines < maxLines) {
                splitPos = text.indexOf("%Q", pos);
                int len = (splitPos != -1 ? splitPos : text.length()) - pos;
                int fit = fitCharCount(text, pos, len, maxWidth);
                if (fit >= 0) {
                    splitPos = (pos + fit) - 2;
                } else {
                    // A run that fits whole is drawn in full.
                    fit = len;
                }
                // Lines that are off screen or empty are not drawn, but the baseline still
                // advances.
                if (fit > 0 && line >= -lineHeight && line < (lineHeight << 1) + viewHeight) {
                    if ((flags & 1) != 0) {
                        // Bit 1 of flags centres the line in maxWidth; a 120-pixel line in 200
                        // gets textX = left + 40.
                        textX = (maxWidth - measureText(text.substring(pos, pos + fit)) >> 1) + left;
                    }
                    lineCount++;
                    if (outlineStyle == 3) {
                        textPaint.setColor(outlineColor & 0xffffff | alphaBits);
                        drawTextRun(text, pos, fit, textX, line + 1);
                        drawTextRun(text, pos, fit, textX + 1, line + 1);
                    } else if (outlineStyle == 6) {
                        textPaint.setColor(outlineColor & 0xffffff | alphaBits);
                        drawTextRun(text, pos, fit, textX, line - 1);
                        drawTextRun(text, pos, fit, textX - 1, line);
                        drawTextRun(text, pos, fit, textX - 1, line + 1);
                        drawTextRun(text, pos, fit, textX, line + 1);
                        drawTextRun(text, pos, fit, textX + 1, line + 1);
                    }
                    // The main colour is drawn last so it sits on top of the outline copies.
                    textPaint.setColor(color & 0xffffff | alphaBits);
                    drawTextRun(text, pos, fit, textX, line);
                }
                pos = splitPos + 2;
                line += lineHeight;
            } else {
                splitPos = -1;
            }
            lineIndex++;
        } while (splitPos != -1);
        return lineCount;
    }

    /**
     * Components are not masked, so each should be 0-255; with full alpha, (255,128,0) gives
     * 0xffff8000.
     */
    public static int makeColor(int r, int g, int b) {
        return alphaBits | r << 16 | g << 8 | b;
    }

    public static int measureText(String text) {
        return (int) textPaint.measureText(text);
    }

    // returns how many chars of the run fit into maxWidth, or -1 if the whole run fits; "%Q" marks a line break
    private static int fitCharCount(String text, int start, int len, int maxWidth) {
        // Returns -1 at once for an empty run or one narrower than maxWidth. Otherwise it sums
        // per-character widths and stops before the character that reaches maxWidth. With 10-pixel
        // characters and maxWidth 25, it returns 2.
        if (len <= 0 || measureText(text.substring(start, start + len)) < maxWidth) {
            return -1;
        }
        int width = 0;
        int i = start;
        for (; i < start + len; i++) {
            char ch = text.charAt(i);
            if (ch == '%' && text.charAt(i + 1) == 'Q') {
                i += 2;
                break;
            }
            width += measureChar(ch);
            if (width >= maxWidth) {
                break;
            }
        }
        return i - start;
    }

    public static int measureChar(char ch) {
        return (int) textPaint.measureText("" + ch);
    }

    /**
     * Draws text[start, start+len) at baseline y with no offsets added, because callers have
     * already applied them.
     */
    private static void drawTextRun(String text, int start, int len, int x, int y) {
        bufferCanvas.drawText(text, start, start + len, x, y, textPaint);
    }

    private static void drawChar(char ch, int x, int y) {
        bufferCanvas.drawText("" + ch, x, y, textPaint);
    }

    /**
     * Uses the same outline styles as drawWrappedText, picked by layer, in the outline colour.
     * Layer 8 draws more outline copies and then the glyph twice, one pixel apart, before returning
     * ahead of the plain draw below.
     */
    public static void drawCharOutlined(char ch, int x, int y, int color, int outline, int layer) {
        x += offsetX;
        y += offsetY;
        int drawX = x + textOffsetX;
        int drawY = y + textOffsetY;
        if (layer == 3) {
            textPaint.setColor(outline & 0xffffff | alphaBits);
            drawChar(ch, drawX, drawY + 1);
            drawChar(ch, drawX + 1, drawY + 1);
        } else if (layer == 6) {
            textPaint.setColor(outline & 0xffffff | alphaBits);
            drawChar(ch, drawX, drawY - 1);
            drawChar(ch, drawX - 1, drawY);
            drawChar(ch, drawX - 1, drawY + 1);
            drawChar(ch, drawX, drawY + 1);
            drawChar(ch, drawX + 1, drawY + 1);
        } else if (layer == 8) {
            textPaint.setColor(outline & 0xffffff | alphaBits);
            drawChar(ch, drawX + 1, drawY);
            drawChar(ch, drawX - 1, drawY);
            drawChar(ch, drawX - 1, drawY - 1);
            drawChar(ch, drawX, drawY - 1);
            drawChar(ch, drawX + 2, drawY);
            drawChar(ch, drawX, drawY + 1);
            drawChar(ch, drawX + 1, drawY + 1);
            textPaint.setColor(color & 0xffffff | alphaBits);
            drawChar(ch, drawX, drawY);
            drawChar(ch, drawX + 1, drawY);
            return;
        }
        // Layers other than 3, 6 and 8 draw only this plain glyph.
        textPaint.setColor(color & 0xffffff | alphaBits);
        drawChar(ch, drawX, drawY);
    }

    /**
     * Clamps alpha to 0-255 and applies it to both paints and to alphaBits; for example, 128 gives
     * 0x80000000, which colour setters then reuse.
     */
    public static void setGlobalAlpha(int alpha) {
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        alphaBits = alpha << 24;
        textPaint.setAlpha(alpha);
        shapePaint.setAlpha(alpha);
    }

    private static void fillRect(int x, int y, int width, int height) {
        shapePaint.setStyle(Paint.Style.FILL);
        bufferCanvas.drawRect(x, y, x + width, y + height, shapePaint);
    }

    /**
     * The corners can be given in any order. After the swaps, left and top hold the larger values.
     * For example, x1=10 and x2=30 become left=30 and right=10, which gives a width of 20.
     */
    public static void fillRectColor(int x1, int y1, int x2, int y2, int color) {
        int left = x1 + offsetX;
        int right = x2 + offsetX;
        int top = y1 + offsetY;
        int bottom = y2 + offsetY;
        if (right >= left) {
            int tmp = left;
            left = right;
            right = tmp;
        }
        if (bottom >= top) {
            int tmp = top;
            top = bottom;
            bottom = tmp;
        }
        shapePaint.setColor(0xffffff & color | alphaBits);
        fillRect(right, bottom, left - right, top - bottom);
    }

    /**
     * Scales the whole image about its own centre, with no visibility check. The parameters shadow
     * the static scaleX/scaleY fields.
     */
    public static void drawSpriteScaled(SpriteImage image, int x, int y, float scaleX, float scaleY) {
        if (image == null) {
            return;
        }
        x += offsetX;
        y += offsetY;
        int width = image.getWidth();
        int height = image.getHeight();
        bufferCanvas.save();
        bufferCanvas.scale(scaleX, scaleY, x + width / 2, y + height / 2);
        bufferCanvas.drawBitmap(image.bitmap, x, y, shapePaint);
        bufferCanvas.restore();
    }

    public static void drawRedText(String text, int y) {
        y += offsetY;
        // The x position is always the offset origin, so the text starts at the left edge of the
        // shifted view.
        int x = offsetX + textOffsetX;
        y += textOffsetY;
        textPaint.setColor(0xff0000 | alphaBits);
        bufferCanvas.drawText(text, x, y, textPaint);
    }

    /**
     * Draws two shadow copies, one pixel below and one below-right, then the text on top.
     */
    public static void drawTextShadow(String text, int x, int y, int color, int shadow) {
        x += offsetX;
        y += offsetY;
        int drawX = x + textOffsetX;
        int drawY = y + textOffsetY;
        textPaint.setColor(shadow & 0xffffff | alphaBits);
        bufferCanvas.drawText(text, drawX, drawY + 1, textPaint);
        bufferCanvas.drawText(text, drawX + 1, drawY + 1, textPaint);
        textPaint.setColor(color & 0xffffff | alphaBits);
        bufferCanvas.drawText(text, drawX, drawY, textPaint);
    }

    /**
     * Enlarges one strip frame to 1.3 times its size around its centre. With frameWidth 20,
     * (26-20)>>1 gives 3 on each side, for a width of 26. Only the source x is clamped.
     */
    public final void drawSpriteScaledY(SpriteImage image, int frameIndex, int frameWidth, int frameHeight, int x, int y) {
        if (image == null) {
            return;
        }
        int srcX = frameIndex * frameWidth;
        x += offsetX;
        y += offsetY;
        if (x + frameWidth > 0 && y + frameHeight > 0 && !(x >= logicalWidth | y >= logicalHeight)) {
            if (srcX + frameWidth >= image.getWidth()) {
                srcX = image.getWidth() - frameWidth;
            }
            if (srcX < 0) {
                srcX = 0;
            }
            if (frameWidth > image.getWidth()) {
                frameWidth = image.getWidth();
            }
            int extraWidth = ((int) ((float) frameWidth * 1.3F) - frameWidth) >> 1;
            int extraHeight = ((int) ((float) frameHeight * 1.3F) - frameHeight) >> 1;
            srcRect.set(srcX, 0, srcX + frameWidth, frameHeight);
            dstRect.set(x - extraWidth, y - extraHeight, x + frameWidth + extraWidth, y + frameHeight + extraHeight);
            bufferCanvas.drawBitmap(image.bitmap, srcRect, dstRect, shapePaint);
        }
    }

    /**
     * Uses the same five outline offsets as outline style 6, then draws the main colour on top.
     */
    public static void drawTextOutline(String text, int x, int y, int color, int outline) {
        x += offsetX;
        y += offsetY;
        int drawX = x + textOffsetX;
        int drawY = y + textOffsetY;
        textPaint.setColor(outline & 0xffffff | alphaBits);
        bufferCanvas.drawText(text, drawX, drawY - 1, textPaint);
        bufferCanvas.drawText(text, drawX - 1, drawY, textPaint);
        bufferCanvas.drawText(text, drawX - 1, drawY + 1, textPaint);
        bufferCanvas.drawText(text, drawX, drawY + 1, textPaint);
        bufferCanvas.drawText(text, drawX + 1, drawY + 1, textPaint);
        textPaint.setColor(color & 0xffffff | alphaBits);
        bufferCanvas.drawText(text, drawX, drawY, textPaint);
    }

    /**
     * Copies up to min(widths.length, 10) entries, so the other three arrays must be at least that
     * long; it then clears dirty.
     */
    public static void setSpriteData(int xPositions[], int yPositions[], int widths[], int heights[]) {
        for (int i = 0; i < widths.length && i < spriteW.length; i++) {
            spriteX[i] = xPositions[i];
            spriteY[i] = yPositions[i];
            spriteW[i] = widths[i];
            spriteH[i] = heights[i];
        }
        dirty = false;
    }

    /**
     * Copies the full buffer at the origin, unscaled and without offsets.
     */
    public static void drawFrontToBack() {
        bufferCanvasBack.drawBitmap(bitmapFront, 0.0F, 0.0F, null);
    }

    public static void drawBackToFront() {
        bufferCanvas.drawBitmap(bitmapBack, 0.0F, 0.0F, null);
    }

    public final void drawSpriteAt(SpriteImage image, int srcX, int srcY, int width, int height, int x, int y) {
        if (image == null) {
            return;
        }
        drawSpriteTransformed(image, srcX, srcY, width, height, x, y, 0);
    }

    /**
     * Sets the region sent to the screen to 480x320. Under fitToScreen, a 960x640 surface gives
     * scaleX = scaleY = 0.5. panelTop is logicalHeight - 320, which is 0 for a 480x320 buffer.
     */
    public final void resetViewport() {
        offsetX = 0;
        offsetY = 0;
        clipWidth = 480;
        clipHeight = 320;
        if (fitToScreen) {
            scaleX = (float) clipWidth / (float) realWidth;
            scaleY = (float) clipHeight / (float) realHeight;
        }
        viewX = 0;
        viewY = 0;
        viewWidth = logicalWidth;
        viewHeight = 0;
        panelLeft = 0;
        panelHeight = 320;
        panelRight = logicalWidth;
        panelTop = logicalHeight - 320;
    }

    public static void setOutline(int style, int color) {
        outlineStyle = style;
        outlineColor = color;
    }

    public final void drawSpriteFrameAt(SpriteImage image, int frameIndex, int frameWidth, int frameHeight, int x, int y, int flags) {
        if (image == null) {
            return;
        }
        drawSpriteTransformed(image, frameIndex * frameWidth, 0, frameWidth, frameHeight, x, y, 0);
    }

    /**
     * Puts the corners in order and widens a zero-size side to 1 pixel, so x1 = x2 = 5 outlines
     * the span 5..6. The drawRect right edge works out to endX.
     */
    public static void drawRectFrame(int x1, int y1, int x2, int y2, int color) {
        int left = x1 + offsetX;
        int right = x2 + offsetX;
        int top = y1 + offsetY;
        int bottom = y2 + offsetY;
        int startX, endX, startY, endY;
        if (right < left) {
            startX = right;
            endX = left;
        } else {
            endX = right;
            startX = left;
        }
        if (bottom < top) {
            startY = bottom;
            endY = top;
        } else {
            startY = top;
            endY = bottom;
        }
        if (startX == endX) {
            endX = startX + 1;
        }
        if (startY == endY) {
            endY = startY + 1;
        }
        shapePaint.setColor(0xffffff & color | alphaBits);
        shapePaint.setStyle(Paint.Style.STROKE);
        bufferCanvas.drawRect(startX, startY, startX + endX - startX, startY + endY - startY, shapePaint);
    }

    /**
     * Draws nothing when width or height is not positive; there is no screen-bounds check.
     */
    public static void fillRectIfVisible(int x, int y, int width, int height, int color) {
        int dx = offsetX + x;
        int dy = offsetY + y;
        if (width > 0 && height > 0) {
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(0xffffff & color | alphaBits);
            fillRect(dx, dy, width, height);
        }
    }

    public static boolean isFrameLocked() {
        return frameLocked;
    }

    /**
     * Returns null if setupScreen has not run, or if the surface cannot be locked because
     * lockCanvas throws or returns null. On success it sets frameLocked and screenCanvas, and the
     * caller must then call unlockCanvas to post the frame.
     */
    public final Canvas lockCanvas(SurfaceHolder holder) {
        if (bufferCanvas == null) {
            return null;
        }
        surfaceHolder = holder;
        try {
            lockedCanvas = surfaceHolder.lockCanvas(null);
        } catch (Exception exception) {
            lockedCanvas = null;
        }
        if (lockedCanvas == null) {
            return null;
        }
        int width = lockedCanvas.getWidth();
        int height = lockedCanvas.getHeight();
        frameLocked = true;
        screenCanvas = lockedCanvas;
        lockedCanvas.clipRect(0, 0, width, height);
        return lockedCanvas;
    }

    /**
     * Copies the top-left clipWidth x clipHeight region of the buffer, which is set by
     * resetViewport. Under fitToScreen it is stretched over the real screen, or over the centred
     * 800x480 box when centerFixed applies. A 1280x720 screen gets the box (240,120)-(1040,600).
     * Otherwise it is copied 1:1. After that the frame is posted and frameLocked is cleared.
     */
    public final void unlockCanvas() {
        if (bufferCanvas == null || lockedCanvas == null) {
            return;
        }
        srcRect.set(0, 0, clipWidth, clipHeight);
        if (fitToScreen) {
            int dstWidth = realWidth;
            int dstHeight = realHeight;
            if (centerFixed) {
                if (realWidth >= 800) {
                    dstWidth = 800;
                }
                if (realHeight >= 480) {
                    dstHeight = 480;
                }
            }
            dstRect.set(letterboxX, letterboxY, dstWidth + letterboxX, dstHeight + letterboxY);
        } else {
            dstRect.set(0, 0, clipWidth, clipHeight);
        }
        screenCanvas.drawBitmap(bitmapFront, srcRect, dstRect, null);
        surfaceHolder.unlockCanvasAndPost(lockedCanvas);
        frameLocked = false;
    }
}
