/*
 * Base for the Robolectric tests: start builds and sets up GameActivity on the libraries in the
 * nativeLibraryDir system property, then keeps the controller, the activity and its TouchControls
 * overlay. The helpers send touches to that overlay, draw a frame after each tap so that tap areas
 * are laid out, and read the overlay's private fields by reflection. The qualifier fixes an 800 by
 * 400 dp landscape screen, so button places are given in dp.
 */
package com.velvoria.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// Starts GameActivity on the engine stand-in as Start does, and drives its touch overlay.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public abstract class GameTest
{
    ActivityController<GameActivity> controller;
    GameActivity activity;
    TouchControls controls;
    /**
     * The prefs are fetched when the test object is made, before start, so a test can preset
     * values that the activity then reads.
     */
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("controls", 0);

    /**
     * A null intent leaves Robolectric to supply a default one.
     */
    void start(Intent intent)
    {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("nativeLibraryDir");
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // The last TouchControls child found is kept; if there is none, controls stays null and
        // the helpers below fail.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof TouchControls)
                controls = (TouchControls) content.getChildAt(i);
    }

    static void idle(long ms)
    {
        // Runs the main-looper tasks that are due within ms, such as posted key events.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    float dp(float v)
    {
        // Converts dp to pixels by the screen density.
        return v * activity.getResources().getDisplayMetrics().density;
    }

    void touch(int action, float x, float y)
    {
        // A single-pointer event with down and event times of 0 and no meta state.
        controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y)
    {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Draws after each tap, since the panel's and editor's tap areas only change place when
        // drawn.
        draw();
    }

    // Draws a frame, which lays out the panel's and editor's tap areas.
    void draw()
    {
        controls.draw(new Canvas(Bitmap.createBitmap(controls.getWidth(), controls.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // The gear in the menu, top right.
    void openPanel()
    {
        // 36 dp in from the right edge and 34 dp down from the top.
        tap(controls.getWidth() - dp(36), dp(34));
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws ReflectiveOperationException
    {
        java.lang.reflect.Field f = TouchControls.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(controls);
    }

    void tapIn(android.graphics.RectF r)
    {
        tap(r.centerX(), r.centerY());
    }
}
