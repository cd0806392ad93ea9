/*
 * Runs the app's start against a bitmap-backed surface and saves what AkariView draws once the
 * startup downloads have finished.
 */
package com.talrolia.akari;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The app's start, doing the host's part and no more: launches AkariActivity, gives AkariView a
// surface, waits until the six downloads have ended and writes the screen to target/akari-screen.png.
// Not run by the test command; README.md says how to run it with the stand-in servers.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AkariStart {
    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(new Date().getTime());  // Robolectric's clock to the real time
        AkariActivity activity = Robolectric.buildActivity(AkariActivity.class).setup().get();
        AkariView view = (AkariView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap screen = Bitmap.createBitmap(720, 2000, Bitmap.Config.ARGB_8888);
        // BitmapHolder releases one permit for each posted frame.
        Semaphore frames = new Semaphore(0);
        SurfaceHolder holder = BitmapHolder.over(screen, frames::release);
        view.surfaceCreated(holder);

        CountDownLatch downloads = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after the
        // tasks queued before it. The result of the 5-minute await is not checked.
        AsyncTask.SERIAL_EXECUTOR.execute(downloads::countDown);  // runs after the six downloads
        downloads.await(5, TimeUnit.MINUTES);
        // Drops frames posted earlier. Of the next two frames, the second starts after the first
        // is posted, so it is drawn entirely with the downloaded data.
        frames.drainPermits();
        frames.acquire(2);
        // Joins the draw thread so no frame is being drawn while the bitmap is compressed.
        view.surfaceDestroyed(holder);
        try (OutputStream out = new FileOutputStream("target/akari-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
