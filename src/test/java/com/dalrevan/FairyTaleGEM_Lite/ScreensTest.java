/*
 * Tests DialogBox, SceneAnimator, Shuffler and SpriteLoader directly, without the activity or
 * GameEngine. setUp builds its own renderer on a 960 by 640 screen, plus a controller, a loader
 * and a reset box. show() sets the reveal-all bit, so one drawText call works through a whole
 * text; confirm() sets the confirm bit the same way. The image tests put hand-built blocks into
 * SpriteLoader's static block table and read its static caches, so that state outlives each test.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.engine.ScreenRenderer;
import com.engine.Settings;
import com.engine.SpriteController;
import com.engine.TickClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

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
    /**
     * These are DialogBox.flags bits as the tests read them: 1<<26 page full, 1<<27 confirmed,
     * 1<<28 finished, 1<<24 closed.
     */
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
        // GameEngine's constructor normally sets this static context; here it must be set before
        // input.init reads it.
        GameEngine.context = RuntimeEnvironment.getApplication();
        input.init(GameEngine.context);
        renderer.setupScreen(960, 640);
        renderer.resetViewport();
        loader.setup(input, renderer, new Settings());
        box.init(renderer, loader, new TickClock(), input);
        // Each test starts from message 1, as resetOpensMessage1 checks.
        box.reset();
    }

    /** Draws with every character revealed at once, as a held key makes it. */
    private void show(String text) {
        box.text = text;
        box.flags |= 131072;
        box.drawText();
    }

    private void confirm() {
        // The reveal bit is set again, so this drawText both acts on the confirm and shows the
        // next page at once.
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
        // %C2 takes colour 2 from both tables. The reset below keeps it, so later messages stay in
        // that colour.
        assertEquals(DialogBox.fgColors[2], box.fgColor);
        assertEquals(DialogBox.bgColors[2], box.bgColor);
        box.reset();
        assertEquals(DialogBox.fgColors[2], box.fgColor);
    }

    @Test
    public void unknownCodesAreSkippedAndColour9HasBothColours() throws Exception {
        // Robolectric keeps no test timeout, so the text is drawn on a thread of its own.
        Thread draw = new Thread(() -> show("a%Xb%7c%C9d"));
        draw.setDaemon(true);
        draw.start();
        // A text that never finished would keep the thread alive; after 5 s the test then fails
        // instead of hanging.
        draw.join(5000);
        assertFalse(draw.isAlive());
        // An unknown code like %X is passed over, and the text still reaches its end.
        assertTrue((box.flags & FINISHED) != 0);
        assertEquals(DialogBox.fgColors[9], box.fgColor);
        assertEquals(DialogBox.bgColors[9], box.bgColor);
    }

    @Test
    public void percentTSetsTheTitle() {
        // %T1 takes the title up to the '.', and colour 1 for it.
        show("%T1Fairy.text");
        assertEquals("Fairy", box.currentLine);
        assertEquals(DialogBox.fgColors[1], box.titleFgColor);
        // The title of the next message replaces a longer one whole.
        show("%T2Fairy tale gem garden of the thirty-three.text");
        show("%T2Gems.text");
        // Without a whole replacement, the tail of the longer title would remain.
        assertEquals("Gems", box.currentLine);
    }

    @Test
    public void shufflesGiveEveryKindOfOrder() {
        // The fixed seed makes the 50 shuffles repeat exactly from run to run.
        Shuffler.random = new Random(7);
        int[] order = new int[6];
        boolean fixedPoint = false;
        for (int i = 0; i < 50; i++) {
            Shuffler.shuffle(order);
            int[] sorted = order.clone();
            Arrays.sort(sorted);
            // Sorted, each result is 0 to 5, so every shuffle is a permutation, whatever the array
            // held before.
            assertEquals("[0, 1, 2, 3, 4, 5]", Arrays.toString(sorted));
            for (int k = 0; k < 6; k++) {
                fixedPoint |= order[k] == k;
            }
        }
        // Orders that leave some value in its place are most of the 720.
        assertTrue(fixedPoint);
    }

    @Test
    public void percentPEndsThePageAndAConfirmTurnsIt() {
        String text = "one%Ptwo";
        show(text);
        assertTrue((box.flags & PAGE_FULL) != 0);
        // %P sits at index 3 and takes two characters, so the next page starts at 3 + 2 = 5.
        assertEquals(5, box.pageStart);
        confirm();
        assertEquals(5, box.savedIndex);
        // The confirm saves that start and clears both page full and confirmed.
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
        // A second drawText on the fully shown text is what sets finished.
        box.drawText();
        assertTrue((box.flags & FINISHED) != 0);
        box.flags |= 512;
        confirm();
        assertEquals(0, box.flags & HIDDEN);
        box.flags &= ~512;
        confirm();
        // Without bit 512, the confirm closes the box and drops its text.
        assertTrue((box.flags & HIDDEN) != 0);
        assertNull(box.text);
    }

    @Test
    public void transitionsEndInTheirIdleStates() {
        SceneAnimator transition = new SceneAnimator();
        transition.bind(renderer, loader);
        // A fresh animator is idle, so its first update already reports done.
        assertTrue(transition.update());
        int[][] ends = { { 12, 10 }, { 13, 11 }, { 14, 10 }, { 15, 11 } };
        for (int[] end : ends) {
            transition.setState(end[0]);
            int updates = 1;
            // The count includes the final update that returns true, and each frame is drawn as
            // GameEngine does.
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
            // Grid transitions report false on every update until they switch to their end state,
            // within 200 frames.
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
            // Bar states 5 to 8 must each take more than one frame and fewer than 100.
            assertTrue(state + ": " + frames, frames > 1 && frames < 100);
        }
    }

    @Test
    public void imagesComeFromTheirBlockAndMissingOnesAreNotCached() {
        // Image 129 is entry 1 of image2.bin, 120 wide, and a second load returns the cached
        // object.
        assertEquals(120, SpriteLoader.loadImage(129).getWidth());
        assertSame(SpriteLoader.loadImage(129), SpriteLoader.imageCache[129]);
        // Entry 0 of image2.bin is empty, and no image/128.png stands behind it.
        assertNull(SpriteLoader.loadImage(128));
        assertNull(SpriteLoader.imageCache[128]);
        assertNull(SpriteLoader.loadImage(0));
        // Ids from 384 come from pak files, and none is shipped.
        assertNull(SpriteLoader.loadImage(500));
    }

    /** An image block with an empty entry 0 and png in entry 1, as image2.bin holds image 129. */
    private static byte[] block(byte[] png) {
        // Only byte 0 and the little-endian length at offset 12 are written. The rest of the
        // 16-byte header stays zero, and the png follows at 16.
        byte[] block = new byte[16 + png.length];
        block[0] = 3;
        SpriteController.writeIntLE(png.length, block, 12);
        System.arraycopy(png, 0, block, 16, png.length);
        return block;
    }

    private static byte[] png(int type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4 by 4 image of the given type, as png bytes.
        ImageIO.write(new BufferedImage(4, 4, type), "png", out);
        return out.toByteArray();
    }

    @Test
    public void eachRecolouringFlagKeepsItsOwnVariant() throws Exception {
        // Slot 2 stands for image2.bin, so entry 1 of this block is image 129; the indexed image
        // gives the recolouring a palette.
        SpriteLoader.imageBlocks[2] = block(png(BufferedImage.TYPE_BYTE_INDEXED));
        // The last argument picks the recolouring. Flags 1 and 2 make two separate variants in
        // frameCache, and drawing with flag 2 again reuses its variant, so the count stays 2.
        loader.drawImage(129, 0, 0, 4, 4, 0, 1);
        loader.drawImage(129, 0, 0, 4, 4, 0, 2);
        CachedFrames variants = SpriteLoader.frameCache[129];
        assertEquals(2, variants.count);
        assertNotSame(variants.images[0], variants.images[1]);
        loader.drawImage(129, 0, 0, 4, 4, 0, 2);
        assertEquals(2, variants.count);
    }

    @Test
    public void aPngBehindAnEmptyEntryIsReadByItsIdAndCachedPlain() throws Exception {
        File apk = File.createTempFile("images", ".apk");
        apk.deleteOnExit();
        // A temporary zip laid out like an apk holds assets/image/128.png, and the AssetManager
        // opens it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/image/128.png"));
            out.write(png(BufferedImage.TYPE_INT_ARGB));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The controller is given a context whose assets come from that zip.
        input.init(new ContextWrapper(GameEngine.context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        SpriteLoader.imageBlocks[2] = block(png(BufferedImage.TYPE_BYTE_INDEXED));
        // Entry 0 of the block is empty, so image 128 is read from its png by id and cached with
        // the png's 4 pixel width.
        loader.drawImage(128, 0, 0, 4, 4, 0, 0);
        assertEquals(4, SpriteLoader.imageCache[128].getWidth());
    }
}
