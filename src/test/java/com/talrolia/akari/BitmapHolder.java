/*
 * Builds a SurfaceHolder as a dynamic proxy over a Bitmap so AkariView can draw in tests.
 * lockCanvas returns a new Canvas on the bitmap each time and getSurfaceFrame returns the bitmap's
 * bounds. unlockCanvasAndPost runs the given callback, which the tests use to count frames.
 * isCreating is false and every other method returns null, so added callbacks are dropped.
 */
package com.talrolia.akari;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

// The host's part for AkariView: a surface whose canvas draws into a Bitmap. Robolectric's own
// holder never creates a surface and its lockCanvas returns null.
final class BitmapHolder {
    private BitmapHolder() {
    }

    static SurfaceHolder over(Bitmap screen, Runnable posted) {
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lockCanvas":
                            return new Canvas(screen);
                        case "getSurfaceFrame":
                            return new Rect(0, 0, screen.getWidth(), screen.getHeight());
                        case "unlockCanvasAndPost":
                            posted.run();
                            return null;
                        case "isCreating":
                            return false;
                        default:
                            return null;
                    }
                });
    }
}
