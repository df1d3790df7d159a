/*
 * Stand-in for SDL2's Java layer (org.libsdl.app), which no registry serves: only the members that
 * GameActivity, GameSurface and TouchControls call. onCreate loads each library that getLibraries
 * names and that is present in the native library dir, skipping the rest, then shows the surface.
 * The key natives are implemented by the engine stand-in, stubs/engine.c.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.File;

public class SDLActivity extends Activity
{
    protected String[] getLibraries()
    {
        return new String[] { "SDL2", "main" };
    }

    protected SDLSurface createSDLSurface(Context context)
    {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        for (String name : getLibraries())
        {
            File lib = new File(getApplicationInfo().nativeLibraryDir, "lib" + name + ".so");

            if (lib.exists())
                System.load(lib.getAbsolutePath());
        }

        setContentView(createSDLSurface(getApplication()));
    }

    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);
}
