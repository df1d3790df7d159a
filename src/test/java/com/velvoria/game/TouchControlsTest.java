/*
 * Drives the TouchControls overlay by tapping default button places, through a shadow
 * accelerometer and gamepad, through the settings panel, the layout editor and the panel header.
 * The tests check the effects on engine state (nativeUiActive, nativeFps), the controls prefs,
 * fo2re.ini and the activities started. The panel's rectangles are read with field only after
 * openPanel has drawn a frame, which lays them out.
 */
package com.velvoria.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class TouchControlsTest extends GameTest
{
    // M_OK, at its default place in the menu
    void tapOk()
    {
        // 100 dp from the right and 110 dp from the bottom; the idle lets the posted key reach the
        // engine.
        tap(controls.getWidth() - dp(100), controls.getHeight() - dp(110));
        idle(100);
    }

    @Test
    public void buttonsFollowTheGameBetweenMenuAndRace()
    {
        start(null);
        tapOk();
        assertFalse(TouchControls.nativeUiActive());

        // OK is a menu button: in a race its place sends nothing
        tapOk();
        // PAUSE, at its default place in a race
        tap(dp(29), controls.getHeight() * .10f);
        // The pause button's tap is at 29 dp from the left and 10 percent of the height.
        idle(100);
        assertTrue(TouchControls.nativeUiActive());
    }

    @Test
    public void tiltSteersInRaces() throws Exception
    {
        // Tilt is enabled before start, and the sensor is registered before the activity can
        // listen to it.
        prefs.edit().putInt("ui_tilt", 1).commit();
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        start(null);

        tilt(sm, accel, 3f);
        // In the menu, tilt does not steer.
        assertFalse(field("tiltRight"));

        tapOk();
        tilt(sm, accel, 3f);
        // In a race, y = 3 starts right steering; it holds at 1.5 and is released at 1, so
        // starting needs more tilt than holding.
        assertTrue(field("tiltRight"));
        // a lower threshold while steering
        tilt(sm, accel, 1.5f);
        assertTrue(field("tiltRight"));
        tilt(sm, accel, 1f);
        assertFalse(field("tiltRight"));
        tilt(sm, accel, -2f);
        // y = -2 steers left.
        assertTrue(field("tiltLeft"));
        // Returns to the menu so that the steering state does not carry over.
        activity.onBackPressed();
    }

    void tilt(SensorManager sm, Sensor accel, float y)
    {
        // The tilt is carried on the y axis; x is 0 and z holds gravity at 9.8.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accel).setValues(new float[] { 0f, y, 9.8f }).build());
    }

    @Test
    public void aGamepadHidesTheButtons()
    {
        InputManager im = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        // An external device with gamepad and joystick sources and X and Y axes from -1 to 1,
        // added before start.
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(5).setExternal(true)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build());
        start(null);
        idle(100);

        // The toast shows only once the looper has run after start.
        assertEquals("Gamepad connected. Analog steering and rumble after a restart of the game", ShadowToast.getTextOfLatestToast());
        tapOk();
        // The on-screen buttons are hidden, so the tap at OK's place sends nothing and the game
        // stays in its menu.
        assertTrue(TouchControls.nativeUiActive());
    }

    @Test
    public void panelSettingsReachTheEngineAndFo2reIni() throws Exception
    {
        start(null);
        File ini = new File(activity.getExternalFilesDir(null), "fo2re.ini");
        // A preset file with a blank line and a key the panel does not own.
        Files.write(ini.toPath(), "render_height = 540\n\nmusic = 0\n".getBytes());
        openPanel();

        List<RectF> left = field("leftArrows"), right = field("rightArrows");
        // Row 2 is the fps limit: one step right gives 30 fps, which is stored as index 1.
        tapIn(right.get(2));
        assertEquals(30f, TouchControls.nativeFps(), 0f);
        assertEquals(1, prefs.getInt("fps_limit", 0));
        // The rewrite keeps music first, drops the blank line and writes every panel key from the
        // panel's values, so render_height = 540 in the file becomes the panel's 720.
        assertEquals("music = 0\nrender_height = 720\ntexture_skip_mips = 2\nfps_limit = 30\nbattery_saver = 0\nrender_max_aspect = 0\ndxvk_version = 0\n",
            new String(Files.readAllBytes(ini.toPath())));

        // wraps around
        tapIn(left.get(0));
        // One step left from 720 gives 540, and the next step gives index 3 in the prefs.
        assertTrue(new String(Files.readAllBytes(ini.toPath())).contains("render_height = 540"));
        tapIn(left.get(0));
        assertEquals(3, prefs.getInt("render_height", 0));
        // Tab 1, row 6 is the tilt switch.
        tapIn(((RectF[]) field("tabRects"))[1]);
        tapIn(right.get(6));
        assertEquals(1, prefs.getInt("ui_tilt", 0));

        // A tap at the corner, outside the panel, closes it.
        tap(1, 1);
        assertFalse(field("panelOpen"));
    }

    @Test
    public void theEditorMovesAndSavesButtons() throws Exception
    {
        start(null);
        openPanel();
        // layoutRect enters the editor, where a drag moves the button under it.
        tapIn(field("layoutRect"));
        assertTrue(field("editing"));

        // OK's default place; it is dragged by 200 px left and 50 px up.
        float x = controls.getWidth() - dp(100), y = controls.getHeight() - dp(110);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x - 200, y - 50);
        touch(MotionEvent.ACTION_UP, x - 200, y - 50);
        tapIn(field("doneRect"));

        assertFalse(field("editing"));
        // Places are saved as fractions of the overlay's width and height, under keys made of
        // ui5pos, the button name and x or y.
        assertEquals((x - 200) / controls.getWidth(), prefs.getFloat("ui5posM_OKx", -1f), 1e-4f);
        assertEquals((y - 50) / controls.getHeight(), prefs.getFloat("ui5posM_OKy", -1f), 1e-4f);
        // OK now answers at its new place
        tap(x - 200, y - 50);
        idle(100);
        assertFalse(TouchControls.nativeUiActive());
        activity.onBackPressed();
    }

    @Test
    public void theHeaderOpensTheChannelAndSendsLogs() throws Exception
    {
        start(null);
        openPanel();
        // The support area starts a view intent; the test checks its action and its data.
        tapIn(field("supportRect"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/exampledev_channel", view.getDataString());

        Files.write(new File(activity.getExternalFilesDir(null), "fo2re.ini").toPath(), "music = 0\n".getBytes());
        // The logs are collected off the main thread; the loop below waits up to 100 times 50 ms
        // for the chooser, running the looper each time.
        tapIn(field("logsRect"));
        assertEquals("Collecting logs...", ShadowToast.getTextOfLatestToast());
        Intent chooser = null;

        for (int i = 0; i < 100 && chooser == null; i++)
        {
            Thread.sleep(50);
            idle(0);
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }

        // The chooser wraps the send intent, whose stream is a zip on the app's logs content
        // provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.velvoria.game.logs/flatout2-logs.zip", zip.toString());

        StringBuilder names = new StringBuilder();

        // Reads the shared zip back through the content resolver and lists its entry names.
        try (ZipInputStream in = new ZipInputStream(activity.getContentResolver().openInputStream(zip)))
        {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                names.append(e.getName()).append(' ');
        }

        assertTrue(names.toString(), names.toString().contains("fo2re.ini") && names.toString().contains("device.txt"));

        try
        {
            // The provider serves only that one file name; any other name gives
            // FileNotFoundException.
            activity.getContentResolver().openInputStream(Uri.parse("content://com.velvoria.game.logs/other.zip"));
            fail();
        }
        catch (java.io.FileNotFoundException expected)
        {
        }
    }
}
