package com.dalrevan.FairyTaleGEM_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.engine.ScreenRenderer;
import com.engine.Settings2;
import com.engine.SpriteController;
import com.engine.TickClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the message box, the transitions and the image blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final int PAGE_FULL = 67108864;
    private static final int CONFIRMED = 134217728;
    private static final int FINISHED = 268435456;
    private static final int HIDDEN = 16777216;

    private final ScreenRenderer renderer = new ScreenRenderer();
    private final SpriteController input = new SpriteController();
    private final SpriteLoader loader = new SpriteLoader();
    private final DialogBox box = new DialogBox();

    @Before
    public void setUp() {
        GameEngine.context = RuntimeEnvironment.getApplication();
        input.init(GameEngine.context);
        renderer.setupScreen(960, 640);
        renderer.resetViewport();
        loader.setup(input, renderer, new Settings2());
        box.init(renderer, loader, new TickClock(), input);
        box.reset();
    }

    /** Draws with every character revealed at once, as a held key makes it. */
    private void show(String text) {
        box.text = text;
        box.flags |= 131072;
        box.drawText();
    }

    private void confirm() {
        box.flags |= CONFIRMED;
        box.flags |= 131072;
        box.drawText();
    }

    @Test
    public void resetOpensMessage1() {
        assertTrue(box.text.startsWith("Welcome"));
        assertEquals(2049, box.flags);
    }

    @Test
    public void percentCColoursTheRestAndLaterMessages() {
        show("ab%C2cd");
        assertEquals(DialogBox.fgColors[2], box.fgColor);
        assertEquals(DialogBox.bgColors[2], box.bgColor);
        box.reset();
        assertEquals(DialogBox.fgColors[2], box.fgColor);
    }

    @Test
    public void percentTSetsTheTitle() {
        show("%T1Fairy.text");
        assertEquals("Fairy", box.currentLine);
        assertEquals(DialogBox.fgColors[1], box.titleFgColor);
    }

    @Test
    public void percentPEndsThePageAndAConfirmTurnsIt() {
        String text = "one%Ptwo";
        show(text);
        assertTrue((box.flags & PAGE_FULL) != 0);
        assertEquals(5, box.pageStart);
        confirm();
        assertEquals(5, box.savedIndex);
        assertEquals(0, box.flags & (PAGE_FULL | CONFIRMED));
    }

    @Test
    public void linesPastTheBoxBottomFillThePage() {
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < 10; line++) {
            text.append("x%N");
        }
        show(text.toString());
        assertTrue((box.flags & PAGE_FULL) != 0);
        // Baselines run from 60 by 21, and the eighth break passes 236 - 21.
        assertEquals(8 * 3, box.pageStart);
    }

    @Test
    public void aConfirmAtTheEndClosesTheBoxUnlessBit512HoldsIt() {
        show("end");
        box.drawText();
        assertTrue((box.flags & FINISHED) != 0);
        box.flags |= 512;
        confirm();
        assertEquals(0, box.flags & HIDDEN);
        box.flags &= ~512;
        confirm();
        assertTrue((box.flags & HIDDEN) != 0);
        assertNull(box.text);
    }

    @Test
    public void transitionsEndInTheirIdleStates() {
        SceneAnimator transition = new SceneAnimator();
        transition.bind(renderer, loader);
        assertTrue(transition.update());
        int[][] ends = { { 12, 10 }, { 13, 11 }, { 14, 10 }, { 15, 11 } };
        for (int[] end : ends) {
            transition.setState(end[0]);
            int updates = 1;
            while (!transition.update()) {
                transition.draw();
                updates++;
            }
            assertEquals(end[1], transition.state);
            // 12 and 13 count 4 steps; 14 and 15 sweep 24 + 3 a frame past 480 + 30.
            assertEquals(end[0] < 14 ? 5 : 20, updates);
        }
        // Covering ends black in 11 and revealing in 10, both once the last cell is full.
        int[][] grids = { { 2, 11 }, { 1, 10 }, { 4, 11 }, { 3, 10 } };
        for (int[] grid : grids) {
            transition.setState(grid[0]);
            for (int frame = 0; frame < 200 && transition.state == grid[0]; frame++) {
                assertFalse(transition.update());
                transition.draw();
            }
            assertEquals(grid[1], transition.state);
        }
    }

    @Test
    public void barTransitionsReportDoneOnceTheirBarsStop() {
        SceneAnimator transition = new SceneAnimator();
        transition.bind(renderer, loader);
        for (int state = 5; state <= 8; state++) {
            transition.setState(state);
            int frames = 0;
            while (!transition.update()) {
                transition.draw();
                frames++;
            }
            assertTrue(state + ": " + frames, frames > 1 && frames < 100);
        }
    }

    @Test
    public void imagesComeFromTheirBlockAndMissingOnesAreNotCached() {
        assertEquals(120, SpriteLoader.loadImage(129).getWidth());
        assertSame(SpriteLoader.loadImage(129), SpriteLoader.imageCache[129]);
        // Entry 0 of image2.bin is empty, and no image/128.png stands behind it.
        assertNull(SpriteLoader.loadImage(128));
        assertNull(SpriteLoader.imageCache[128]);
        assertNull(SpriteLoader.loadImage(0));
        // Ids from 384 come from pak files, and none is shipped.
        assertNull(SpriteLoader.loadImage(500));
    }
}
