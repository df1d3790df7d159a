/*
 * Starts the game as the Android host would, inside Robolectric: the native library dir points at
 * the built stand-ins, a "join" extra comes from -Djoin when given, and the main looper runs for a
 * few seconds so the engine's output shows. Run with: mvn -q test -Dtest=Start [-Djoin=CODE]
 */
package com.velvoria.game;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("nativeLibraryDir");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        String join = System.getProperty("join", "");

        if (!join.isEmpty())
            intent.putExtra("join", join);

        Robolectric.buildActivity(GameActivity.class, intent).setup();

        for (int i = 0; i < 30; i++)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
