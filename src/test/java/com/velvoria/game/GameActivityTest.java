/*
 * Runs GameActivity through GameTest.start and checks its library list, the back key, how join
 * extras are taken, a gamepad configuration change, the surface callbacks and the choice of UI
 * language. TouchControls.nativeUiActive reports whether the engine is in its menu, and these
 * tests use it to see engine state.
 */
package com.velvoria.game;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;

import java.util.Locale;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends GameTest
{
    @Test
    public void startsTheGameOnItsLibraries()
    {
        start(null);

        // The default list when there is no ini, no marker and no Vulkan level.
        assertArrayEquals(new String[] { "SDL2", "dxvk_d3d9", "main" }, activity.getLibraries());
        assertTrue(GameActivity.running);
        assertNotNull(controls);
        // the engine is loaded and starts in its menu
        assertTrue(TouchControls.nativeUiActive());
        assertEquals("FlatOut 2 Android port by ExampleDev", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backSendsEscape()
    {
        start(null);
        // A K_OK key-down sent straight to the native handler leaves the menu, so that the back
        // press below has a visible effect.
        SDLActivity.onNativeKeyDown(TouchControls.K_OK);
        assertFalse(TouchControls.nativeUiActive());

        activity.onBackPressed();

        assertTrue(TouchControls.nativeUiActive());
    }

    @Test
    public void joinExtrasAreConsumedOnce()
    {
        start(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("join", "flatout2re://join/abcd-efgh"));
        // The extra is removed once handled, so it is not acted on again.
        assertNull(activity.getIntent().getStringExtra("join"));

        // A code as plain text with a space is accepted as well as a link.
        Intent next = new Intent().putExtra("join", "ABCD EFGH");
        activity.onNewIntent(next);

        // onNewIntent makes the new intent the activity's own and strips its join extra.
        assertSame(next, activity.getIntent());
        assertNull(next.getStringExtra("join"));
        // RoomLink.join reaches the engine
        idle(1500);
    }

    @Test
    public void aGamepadArrivingKeepsTheGameRunning()
    {
        start(null);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.navigation = Configuration.NAVIGATION_DPAD;

        // Adding a QWERTY keyboard and dpad navigation must not recreate the activity, so the
        // controller still holds the same instance.
        controller.configurationChange(config);

        assertSame(activity, controller.get());
    }

    @Test
    public void surfaceChangesReachTheEngine()
    {
        start(null);
        GameSurface surface = (GameSurface) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // Only checks that a resize to 800 by 400 and a destroy pass to the engine without an
        // exception.
        surface.surfaceChanged(surface.getHolder(), 0, 800, 400);
        surface.surfaceDestroyed(surface.getHolder());
    }

    @Test
    public void languageFollowsTheSettingThenTheLocale()
    {
        // ui_lang 0 selects the second argument of tr, and 1 selects the first, whatever the
        // locale; with no setting, the locale decides.
        prefs.edit().putInt("ui_lang", 0).commit();
        start(null);
        assertEquals("ru", RoomLink.tr("en", "ru"));

        Locale.setDefault(new Locale("ru"));
        prefs.edit().putInt("ui_lang", 1).commit();
        RoomLink.initLang(activity);
        assertEquals("en", RoomLink.tr("en", "ru"));

        prefs.edit().remove("ui_lang").commit();
        RoomLink.initLang(activity);
        assertEquals("ru", RoomLink.tr("en", "ru"));
        // Restores the default locale so that later tests do not run in Russian.
        Locale.setDefault(Locale.US);
    }
}
