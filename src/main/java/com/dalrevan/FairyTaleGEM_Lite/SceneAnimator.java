/*
 * Runs full-screen transition effects that either cover the scene in black or uncover it. setState
 * picks an effect and builds its working data. update is called each tick and returns true once
 * the effect has finished. draw paints the current frame. The grid, strip and bar effects advance
 * or detect their end only inside draw, so update alone never finishes them. Grid, sprite and wipe
 * effects end in state 11, which paints solid black, when covering, or in state 10, which paints
 * nothing, when uncovering.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import com.engine.ScreenRenderer;
import com.engine.SpriteImage;
import java.util.Random;

final class SceneAnimator {
	static ScreenRenderer canvas;
	static SpriteLoader images;
	/**
	 * Shared by every instance; supplies the per-row jag widths of the wipe effects.
	 */
	static Random random = new Random();
	int screenWidth;
	int screenHeight;
	/**
	 * Per state: number of active grid rows (1, 2), sprite frame index (12, 13), or wipe edge x
	 * (14, 15).
	 */
	int progress;
	int columns;
	int rows;
	/**
	 * Count of growing cells per grid row in states 1 and 2; per-screen-row jag width in states 14
	 * and 15.
	 */
	int[] visibleCounts;
	/**
	 * Indexed [row][col]; the side length of each cell's black square, from 0 up to cellSize.
	 */
	int[][] cellValues;
	/**
	 * Pixel offset of each index, used for both x and y, so it is sized to the larger of columns
	 * and rows.
	 */
	int[] cellOffsets;
	int state;
	public int phase;
	public int tileSize;
	public int barWidth;
	public int barHeight;
	public int color;
	public int maxOffset;
	public int offset;
	public int originX;
	public int originY;
	public int slant;
	public int speed;
	int flags;
	int lineColor;
	int cellSize = 32;
	/**
	 * Added per update to grid cells and to the wipe edge; setState raises it to 24 for wipes.
	 */
	int fillStep = 8;
	public final int FLAG_DONE;
	public final int FLAG_LINE;
	public final int FLAG_HOLD;
	public final int FLAG_PAUSE;

	SceneAnimator() {
		FLAG_DONE = 2;
		FLAG_LINE = 1;
		FLAG_HOLD = 2;
		FLAG_PAUSE = 4;
	}

	/**
	 * Sets up the staggered strip effect: maxStep, capped at cell, becomes the slant between
	 * neighbouring strips, speed is fixed at 6, and flags and screen size end up 0.
	 */
	private void setupStrip(int totalWidth, int totalHeight, int cell,
			int phaseCount, int maxStep) {
		flags = 0;
		if (maxStep > cell) {
			maxStep = cell;
		}
		// Distance offset must travel until the last strip finishes; with width 240 and cell 32,
		// maxStep 10 gives (7 - 1) * (32 - 10) = 132.
		maxOffset = (totalWidth / cell - 1) * (cell - maxStep);
		tileSize = cell;
		setupFull(0, 0, totalWidth,
				totalHeight, phaseCount, 6, maxStep,
				maxOffset, 0, 0, 0, 0, 0);
	}

	/**
	 * Copies the arguments into the drawing fields; ignoredX, ignoredY and ignored are not read,
	 * and origin and color are reset to 0.
	 */
	private void setupFull(int ignoredX, int ignoredY,
			int barW, int barH, int phaseValue,
			int speedValue, int slantValue, int maxOff, int ignored,
			int flagValue, int lineColorValue, int screenW, int screenH) {
		color = 0;
		phase = phaseValue;
		maxOffset = maxOff;
		barWidth = barW;
		barHeight = barH;
		speed = speedValue;
		originX = 0;
		originY = 0;
		slant = slantValue;
		flags = flagValue;
		lineColor = lineColorValue;
		screenWidth = screenW;
		screenHeight = screenH;
	}

	private void releaseArrays() {
		visibleCounts = null;
		cellValues = null;
		cellOffsets = null;
	}

	private void markDone() {
		flags |= FLAG_DONE;
	}

	/**
	 * Resets shared fields, then builds per-state data; states 1 to 4, 12, 13 and unlisted states
	 * go on to the grid setup below, the others return early.
	 */
	final void setState(int newState) {
		state = newState;
		progress = 1;
		originX = 0;
		originY = 0;
		tileSize = 22;
		slant = 2;
		speed = 2;
		phase = 0;
		switch (state) {
		case 5:
			// State 5 starts at phase 3, where strips shrink away; state 6 starts at phase 1,
			// where strips grow in.
			setupStrip(ScreenRenderer.clipWidth, ScreenRenderer.clipHeight,
					cellSize, 3, cellSize / 3);
			return;
		case 6:
			setupStrip(ScreenRenderer.clipWidth, ScreenRenderer.clipHeight,
					cellSize, 1, cellSize / 3);
			return;
		case 7:
			// Bars start at half the screen height plus 3 and shrink to 0 in phase 8; flag 1 adds
			// a line at each bar's inner edge.
			setupFull(0, 0, ScreenRenderer.clipWidth,
					(ScreenRenderer.clipHeight >> 1) + 3, 7, 24, 0, 0, 0, 1,
					16777215, ScreenRenderer.clipWidth, ScreenRenderer.clipHeight);
			return;
		case 8:
			// Phase 6 grows top and bottom bars from 0 to half the height plus 3.
			setupFull(0, 0, ScreenRenderer.clipWidth,
					ScreenRenderer.clipHeight, 6, 24, 0,
					(ScreenRenderer.clipHeight >> 1) + 3, 0, 1, 16777215,
					ScreenRenderer.clipWidth, ScreenRenderer.clipHeight);
			return;
		case 12:
		case 13:
			if (state == 12) {
				// State 12 counts sprite frames down from 4, state 13 up from 0; both still need
				// the grid for cell positions.
				progress = 4;
				break;
			}
			progress = 0;
			break;
		case 14:
		case 15:
			progress = 0;
			visibleCounts = new int[ScreenRenderer.clipHeight];
			for (int cell = 0;
					cell < ScreenRenderer.clipHeight; cell++) {
				// Masking the sign bit keeps the value non-negative, so % 20 yields 0 to 19.
				visibleCounts[cell] = (random.nextInt() & Integer.MAX_VALUE)
						% 20;
			}
			fillStep = 24;
			return;
		default:
			break;
		}
		// Grid of cells covering the whole screen
		columns = ScreenRenderer.clipWidth / cellSize;
		// Rounds up so a partial cell covers the edge: 240 pixels gives 7 full columns plus 16
		// pixels, so 8.
		if (ScreenRenderer.clipWidth % cellSize > 0) {
			columns++;
		}
		rows = ScreenRenderer.clipHeight / cellSize;
		if (ScreenRenderer.clipHeight % cellSize > 0) {
			rows++;
		}
		int size;
		if (columns > rows) {
			size = columns;
		} else {
			size = rows;
		}
		visibleCounts = new int[size];
		cellValues = new int[size][size];
		cellOffsets = new int[size];
		for (int index = 0; index < size; index++) {
			// Each row starts with one growing cell; for states 3 and 4 this count is not read.
			visibleCounts[index] = 1;
			cellOffsets[index] = cellSize * index;
			for (int cell = 0; cell < size; cell++) {
				cellValues[index][cell] = 0;
			}
		}
	}

	/**
	 * Stores the renderer and loader in static fields shared by all instances, and goes idle in
	 * state 10.
	 */
	final void bind(ScreenRenderer renderer, SpriteLoader loader) {
		canvas = renderer;
		images = loader;
		state = 10;
	}

	/**
	 * Returns true when the current effect is finished; grid states 1 to 4 always return false
	 * here and finish via draw's switch to 10 or 11.
	 */
	final boolean update() {
		switch (state) {
		case 1:
		case 2:
			for (int index = 0; index < progress; index++) {
				for (int cell = 0; cell < visibleCounts[index];
						cell++) {
					cellValues[index][cell] += fillStep;
					if (cellValues[index][cell] > cellSize) {
						cellValues[index][cell] = cellSize;
					}
				}
				// Once a row's newest cell is half full, the next cell starts; a row's first
				// extension also starts the next row. With fillStep 8, row 0 gains cell 1 and row
				// 1 starts on tick 2, giving a diagonal wave.
				if (cellValues[index][visibleCounts[index] - 1] >= cellSize / 2
						&& visibleCounts[index] < columns) {
					if (visibleCounts[index] == 1) {
						progress++;
						if (progress >= rows) {
							progress = rows;
						}
					}
					visibleCounts[index]++;
				}
			}
			break;
		case 3:
		case 4:
			// Every cell grows together without a cap; draw detects the end.
			for (int index = 0; index < rows; index++) {
				for (int cell = 0; cell < columns; cell++) {
					cellValues[index][cell] += fillStep;
				}
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			// Set by markDone only when draw reaches the end phase.
			if ((flags & FLAG_DONE) != 0) {
				releaseArrays();
				return true;
			}
			return false;
		case 10:
		case 11:
			return true;
		case 12:
			progress--;
			if (progress < 0) {
				releaseArrays();
				state = 10;
				return true;
			}
			return false;
		case 13:
			progress++;
			if (progress > 4) {
				releaseArrays();
				state = 11;
				return true;
			}
			return false;
		case 14:
			progress += fillStep;
			// Running 30 pixels past the edge lets rows with jags of up to 19 pixels clear the
			// screen.
			if (progress > ScreenRenderer.clipWidth + 30) {
				releaseArrays();
				state = 10;
				return true;
			}
			break;
		case 15:
			progress += fillStep;
			if (progress > ScreenRenderer.clipWidth + 30) {
				releaseArrays();
				state = 11;
				return true;
			}
			break;
		}
		return false;
	}

	final void draw() {
		if (state == 14) {
			// draw adds 3 per frame on top of update's fillStep.
			progress += 3;
			// Black to the right of the edge, then each row is extended left by its fresh random
			// jag, so the uncovered area grows from the left.
			ScreenRenderer.fillRectColor(progress, 0,
					ScreenRenderer.clipWidth, ScreenRenderer.clipHeight, 0);
			for (int index = 0;
					index < ScreenRenderer.clipHeight;
					index++) {
				visibleCounts[index] = (random.nextInt() & Integer.MAX_VALUE)
						% 20;
				// A y range from index to index + 1 gives a one-pixel-tall strip per screen row.
				ScreenRenderer.fillRectColor(progress
						- visibleCounts[index], index,
						ScreenRenderer.clipWidth, index + 1, 0);
			}
			return;
		} else if (state == 15) {
			progress += 3;
			// Black from the left up to the edge, each row reaching a random jag further right.
			ScreenRenderer.fillRectColor(0, 0, progress,
					ScreenRenderer.clipHeight, 0);
			for (int index = 0;
					index < ScreenRenderer.clipHeight;
					index++) {
				visibleCounts[index] = (random.nextInt() & Integer.MAX_VALUE)
						% 20;
				ScreenRenderer.fillRectColor(progress, index,
						progress + visibleCounts[index], index + 1, 0);
			}
		} else if (state == 12
				|| state == 13) {
			SpriteImage image = SpriteLoader
					.loadImage(2);
			for (int index = columns - 1; index >= 0; index--) {
				for (int cell = rows - 1; cell >= 0; cell--) {
					// Frame index is progress, so the same frame is drawn in every 32-pixel cell.
					canvas
							.drawSpriteFrame(image, progress, 32, 32, cellOffsets[index],
									cellOffsets[cell]);
				}
			}
		} else if (state >= 5
				&& state <= 8) {
			int count;
			if (phase < 5) {
				// Phase 0 means finished or not started; the tileSize check also prevents division
				// by zero.
				if (phase == 0 || tileSize == 0) {
					return;
				}
				// One strip per tile plus one for a partial tile: 240 / 32 + 1 = 8.
				count = barWidth / tileSize + 1;
			} else {
				count = 0;
			}
			// Advance the bar animation phase
			switch (phase) {
			case 1:
			case 3:
				offset = 0;
				phase++;
				break;
			case 2:
				if ((flags & FLAG_PAUSE) == 0) {
					offset += speed;
					if (offset > maxOffset) {
						offset = maxOffset;
						phase = 15;
						markDone();
					}
				}
				break;
			case 4:
				if ((flags & FLAG_PAUSE) == 0) {
					offset += speed;
					if (offset > maxOffset) {
						offset = maxOffset;
						phase = 0;
						markDone();
					}
				}
				break;
			case 6:
				if ((flags & FLAG_PAUSE) == 0) {
					offset += speed;
					if (offset > maxOffset) {
						offset = maxOffset;
						phase = 9;
						markDone();
					}
				}
				break;
			case 7:
			case 10:
			case 12:
				offset = barHeight;
				phase++;
				break;
			case 8:
			case 13:
				if ((flags & FLAG_PAUSE) == 0) {
					offset -= speed;
					if (offset < 0) {
						offset = 0;
						phase = 0;
						markDone();
					}
				}
				break;
			case 11:
				if ((flags & FLAG_PAUSE) == 0) {
					offset += speed;
					if (offset > maxOffset) {
						offset = maxOffset;
						phase = 14;
						markDone();
					}
				}
				break;
			}
			// Render the bars for the current phase
			switch (phase) {
			case 2:
			case 15:
				for (int k = 0; k < count; k++) {
					int px = tileSize * k;
					// Strip k only starts growing once offset passes 10k - 10 (tileSize 32, slant
					// 10), and is full at 22 + 10k, so strips fill left to right.
					int len = tileSize / 3 - slant * k
							+ offset;
					if (len >= tileSize) {
						len = tileSize;
					}
					ScreenRenderer.fillRectIfVisible(px + originX,
							originY, len, barHeight, color);
				}
				break;
			case 4:
				for (int k = 0; k < count; k++) {
					// The right edge stays at tileSize * (k + 1) while the left edge moves right,
					// so each strip narrows to nothing.
					int px = tileSize * k - slant * k
							+ offset;
					int len = tileSize + slant * k
							- offset;
					if (len <= 0) {
						len = 0;
					}
					ScreenRenderer.fillRectIfVisible(px + originX,
							originY, len, barHeight, color);
				}
				break;
			case 6:
			case 8:
			case 9:
				// A top bar and a bottom bar, each offset tall, meeting at the middle.
				ScreenRenderer.fillRectIfVisible(originX, originY,
						barWidth, offset, color);
				if ((flags & FLAG_LINE) != 0) {
					ScreenRenderer.drawRectFrame(originX, originY
							+ offset - 3, originX + barWidth,
							originY + offset - 3, lineColor);
				}
				ScreenRenderer.fillRectIfVisible(originX, screenHeight
						- offset, barWidth, offset, color);
				if ((flags & FLAG_LINE) != 0) {
					ScreenRenderer.drawRectFrame(originX, screenHeight
							- offset + 3, barWidth, screenHeight
							- offset + 3, lineColor);
				}
				break;
			case 11:
			case 13:
			case 14:
				// Subtraction binds before the shift, so the band of height offset is centered
				// vertically.
				ScreenRenderer.fillRectIfVisible(
						originX, screenHeight - offset >> 1,
						barWidth, offset, color);
				break;
			}
		} else if (state == 11) {
			// State 11 is the fully covered screen.
			ScreenRenderer.fillRectColor(0, 0, ScreenRenderer.clipWidth,
					ScreenRenderer.clipHeight, 0);
		} else if (visibleCounts != null
				&& state != 10) {
			for (int row = 0; row < rows; row++) {
				int y0 = cellOffsets[row];
				for (int col = 0; col < columns; col++) {
					int x0 = cellOffsets[col];
					int size;
					if (state == 2 || state == 4) {
						size = cellValues[row][col];
					} else if (state == 1 || state == 3) {
						// States 1 and 3 shrink the squares to uncover; states 2 and 4 grow them
						// to cover.
						size = cellSize - cellValues[row][col];
					} else {
						size = 0;
					}
					// Center the square inside its cell
					int inset = cellSize - size >> 1;
					ScreenRenderer.fillRectColor(x0 + inset, y0
							+ inset, x0 + inset
							+ size, y0 + inset + size, 0);
				}
			}
			// The bottom-right cell is the last to fill, so its reaching cellSize means every cell
			// is done.
			if (cellValues[rows - 1][columns - 1] >= cellSize) {
				if (state == 2 || state == 4) {
					state = 11;
				} else {
					state = 10;
				}
				releaseArrays();
			}
		}
	}
}
