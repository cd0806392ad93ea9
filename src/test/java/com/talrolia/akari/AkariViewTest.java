/*
 * Draws frames on a 480 x 1600 bitmap. One test checks, by scanning pixels, where a picture lands
 * in the grid and that it sits below the table. The other checks that setting restartSurfaceView
 * brings a frame well inside the one-second interval.
 */
package com.talrolia.akari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Job 8: AkariView draws PinList's data on the surface its host gives it.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AkariViewTest {
    private static final int W = 480, H = 1600;
    private final PinList PL = PinList.getInstance();
    private final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    private final Semaphore frames = new Semaphore(0);
    private final SurfaceHolder holder = BitmapHolder.over(screen, frames::release);
    private AkariView view;

    @Before
    public void setUp() throws Exception {
        PL.init();
        for (int col = 0; col < PinList.YAHOO_TABLE_WIDTH; col++) {
            // Row 2, today's temperatures, gets text in all eight columns, so the last column (x ≥
            // 420) holds dark text pixels.
            PL.setStrYahooTable(0, 2, col, "88");
        }
        Bitmap japan = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        japan.eraseColor(Color.BLUE);
        // Only the middle slot of the first picture row is filled, so pure blue may appear only in
        // the middle third of the width.
        PL.radarBmp = new Bitmap[] {null, japan, null};
        view = new AkariView(RuntimeEnvironment.getApplication());
        view.surfaceCreated(holder);
        // Waits for the first frame, so each test starts with the draw thread in its one-second
        // wait.
        assertTrue(frames.tryAcquire(10, TimeUnit.SECONDS));
    }

    @Test
    public void frameShowsTableTextAndPictureInItsGridPlace() {
        view.surfaceDestroyed(holder);  // the frame is complete
        int blueTop = -1, textBottom = -1;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The red graph has a high red channel, so the dark-pixel check below counts only
                // text.
                int p = screen.getPixel(x, y);
                if (p == Color.BLUE) {
                    assertTrue("second place of the row", x >= W / 3 && x < 2 * W / 3);
                    if (blueTop < 0) blueTop = y;
                } else if (x >= W * 7 / 8 && Color.red(p) < 100 && Color.green(p) < 100) {
                    textBottom = y;  // dark pixels in the table's last column
                }
            }
        }
        // The picture must be drawn, and it must start below all the table text.
        assertTrue(blueTop > 0);
        assertTrue(textBottom > 0 && textBottom < blueTop);
    }

    @Test
    public void restartDrawsAtOnceAndIsCleared() throws Exception {
        PL.restartSurfaceView = 1;
        // 700 ms is less than the one-second interval, so a frame arriving this soon comes from
        // the restart. The flag is cleared at the start of that pass, before the frame is posted.
        assertTrue(frames.tryAcquire(700, TimeUnit.MILLISECONDS));
        assertEquals(0, PL.restartSurfaceView);
        view.surfaceDestroyed(holder);
    }
}
