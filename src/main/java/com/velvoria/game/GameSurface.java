/*
 * Subclasses SDL's surface to tell native code when the drawing surface becomes usable and when it
 * is lost.
 */
package com.velvoria.game;

import android.content.Context;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

public class GameSurface extends SDLSurface
{
    public GameSurface(Context context)
    {
        super(context);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Notified before SDL's own teardown, while the surface still exists.
        nativeSurfaceGone();
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        super.surfaceChanged(holder, format, width, height);
        // Signalled only after SDL has processed the new size.
        nativeSurfaceReady();
    }

    static native void nativeSurfaceReady();
    static native void nativeSurfaceGone();
}
