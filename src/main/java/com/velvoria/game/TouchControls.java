/*
 * Draws an on-screen touch overlay for a game running through SDL and turns touches, swipes,
 * device tilt and a settings panel into key presses sent with SDLActivity.onNativeKeyDown and
 * onNativeKeyUp. A repeating 100 ms timer polls native code to learn whether a menu or a race is
 * on screen, which picks one of two button sets, and whether a gamepad is in use, which hides all
 * buttons. Touches go first to an open settings panel, then to the layout editor, and only then to
 * play, where each pointer id holds at most one pressed button. Settings are kept as indices in
 * SharedPreferences, and engine settings are also rewritten into fo2re.ini. Edited button
 * positions and sizes are saved as fractions of the view size.
 */
package com.velvoria.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * The view is its own accelerometer listener for tilt steering and its own input device listener
 * for gamepad hot-plug, and both registrations are undone in onDetachedFromWindow.
 */
public class TouchControls extends View implements SensorEventListener, InputManager.InputDeviceListener {

    /**
     * Static description of one on-screen button plus its live layout and press state; cx, cy and
     * r are pixel values recomputed by layoutButtons, while customX, customY and size come from
     * the saved layout.
     */
    private static final class Button {
        final String id;
        final String label;
        final int keycode;
        final int arrow;
        final boolean menu;
        final boolean slide;
        final boolean repeat;
        final boolean fromRight;
        final float dx;
        final boolean fromBottom;
        final float dy;
        final float sizeDp;
        final float fx;
        final float fy;
        float cx;
        float cy;
        float r;
        /**
         * Id of the pointer holding this button, or -1 when released; press and release keep it in
         * step with the pointerButton map.
         */
        int pointer = -1;
        Runnable repeater;
        /**
         * Position as a fraction of view width and height, in the range 0 to 1 once dragged; -1
         * means the default placement from dx, dy and fy is used.
         */
        float customX = -1f, customY = -1f;
        /**
         * Size multiplier set in the editor, clamped to 0.6 to 2.0 there, applied on top of sizeDp
         * and the global scale.
         */
        float size = 1f;

        Button(String id, String label, int keycode, int arrow, boolean menu, boolean slide,
               boolean repeat, boolean fromRight, float dx, boolean fromBottom, float dy,
               float sizeDp, float fx, float fy) {
            this.id = id;
            this.label = label;
            this.keycode = keycode;
            this.arrow = arrow;
            this.menu = menu;
            this.slide = slide;
            this.repeat = repeat;
            this.fromRight = fromRight;
            this.dx = dx;
            this.fromBottom = fromBottom;
            this.dy = dy;
            this.sizeDp = sizeDp;
            this.fx = fx;
            this.fy = fy;
        }

        /**
         * Squared distance, so hit tests and nearest-button comparisons avoid a square root.
         */
        float dist2(float x, float y) {
            float ex = x - cx, ey = y - cy;
            return ex * ex + ey * ey;
        }

        // Touch area is slightly larger than the drawn radius.
        boolean hit(float x, float y) {
            // Scaling the squared radius by 1.25 widens the touch radius by about 11.8 percent;
            // with r = 100 px a touch counts up to about 111.8 px from the center.
            return dist2(x, y) <= r * r * 1.25f;
        }
    }

    /**
     * One cyclic choice in the settings panel; names and values run in parallel and index picks
     * the entry, so both arrays must have the same length.
     */
    private static final class Setting {
        final String label;
        final String key;
        final String[] names;
        final int[] values;
        final boolean engine;
        /**
         * The stored preference is this index, not the value; the constructor clamps it into
         * 0..values.length-1.
         */
        int index;

        Setting(String label, String key, String[] names, int[] values, boolean engine) {
            this.label = label;
            this.key = key;
            this.names = names;
            this.values = values;
            this.engine = engine;
        }

        int value() {
            return values[index];
        }
    }

    private static final int NO_ARROW = 0;
    private static final int A_UP = 1;
    private static final int A_DOWN = 2;
    private static final int A_LEFT = 3;
    private static final int A_RIGHT = 4;

    /**
     * Android key codes handed to SDL; gas and brake reuse the up and down codes, so the game sees
     * the same key whether it comes from a race button or a menu arrow.
     */
    static final int K_UP = KeyEvent.KEYCODE_DPAD_UP;
    static final int K_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static final int K_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    static final int K_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int K_OK = KeyEvent.KEYCODE_ENTER;
    static final int K_BRAKE = K_DOWN;
    static final int K_GAS = K_UP;
    static final int K_NITRO = KeyEvent.KEYCODE_CTRL_LEFT;
    static final int K_HANDBRAKE = KeyEvent.KEYCODE_SPACE;
    static final int K_RESET = KeyEvent.KEYCODE_R;
    static final int K_CAM = KeyEvent.KEYCODE_C;
    static final int K_LOOK = KeyEvent.KEYCODE_PAGE_DOWN;
    static final int K_PAUSE = KeyEvent.KEYCODE_ESCAPE;

    /**
     * A swipe counts only if the finger lifts within 600 ms and travels more than 48 dp;
     * SWIPE_MIN_DP is multiplied by density in onTouchEvent.
     */
    private static final long SWIPE_MAX_MS = 600L;

    private static final float SWIPE_MIN_DP = 48f;

    /**
     * Each row holds the English tab name first and the other language second, in the order
     * RoomLink.tr takes them; its length must match TABS.
     */
    private static final String[][] TAB_NAMES = {
            {"Graphics", "\u0413\u0440\u0430\u0444\u0438\u043a\u0430"},
            {"Controls", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435"},
            {"Interface", "\u0418\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441"},
            {"System", "\u0421\u0438\u0441\u0442\u0435\u043c\u0430"}};
    // Setting indices shown on each tab.
    private static final int[][] TABS = {
            {0, 1, 4, 2, 3},
            {6, 9},
            {11, 10, 7, 8},
            {12, 5}};
    private static final int S_VIBRATE = 9;

    /**
     * Array order matters in findButton ties, in the editor, where the first hit in this order is
     * dragged, and in draw order.
     */
    private final Button[] buttons;
    /**
     * The position of each entry is relied on elsewhere: applyUiSettings reads entries 6 to 10 by
     * index, layoutButtons reads entry 4, TABS lists indices into this array, and DEFAULTS is
     * matched to it position by position.
     */
    private final Setting[] settings;

    /**
     * Index into TABS for the tab shown in the panel.
     */
    private int panelTab = 0;
    private final RectF[] tabRects = new RectF[TABS.length];
    /**
     * While true every touch is consumed by panelTap and no game keys are sent.
     */
    private boolean panelOpen = false;
    /**
     * Set once a setting needs a restart; it makes the RESTART pill appear and be tappable, and is
     * never cleared in this view.
     */
    private boolean restartNeeded = false;
    private final RectF logsRect = new RectF();
    private final RectF panel = new RectF();
    private final RectF restartRect = new RectF();
    private final RectF closeRect = new RectF();
    private final RectF layoutRect = new RectF();
    private final List<RectF> leftArrows = new ArrayList<>();
    private final List<RectF> rightArrows = new ArrayList<>();
    /**
     * Holds the setting indices and the saved button layout under the "ui5pos" and "ui5size" keys.
     */
    private final SharedPreferences prefs;
    private final float density;
    /**
     * Cached from the vibration setting by applyUiSettings so buzz need not look up the settings
     * array.
     */
    private boolean vibrate;

    /**
     * Layout editor mode; while true, pollUiMode leaves uiActive unchanged and tilt is suppressed.
     */
    private boolean editing = false;
    /**
     * True when native code reports a menu, false during a race; it selects menu or race buttons
     * in visible and the gear position in placeGear.
     */
    private boolean uiActive = true;
    private final RectF doneRect = new RectF();
    private final RectF resetRect = new RectF();
    private final RectF smallerRect = new RectF();
    private final RectF biggerRect = new RectF();
    private final RectF supportRect = new RectF();
    /**
     * Pointer id of the finger dragging a button in the editor, or -1; only one drag is tracked at
     * a time.
     */
    private int dragPointer = -1;
    private Button dragButton;
    private float dragDx, dragDy;
    /**
     * Button last touched in the editor; the minus and plus pills resize it and appear only while
     * it is set.
     */
    private Button selected;

    /**
     * Reused by drawArrow so no Path is allocated per frame.
     */
    private final Path arrow = new Path();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared scratch path written by octagon and hexagon and then drawn by the caller, so each
     * shape must be drawn before the next one is built.
     */
    private final Path path = new Path();

    /**
     * Delay before a held repeating button starts auto-repeating.
     */
    private static final int REPEAT_FIRST_MS = 350;

    /**
     * Interval between auto-repeat key pulses once repeating has started.
     */
    private static final int REPEAT_MS = 110;
    /**
     * Global overlay alpha in 0..1, from the opacity setting; it is applied once when sprites are
     * blitted and by alpha() for panel and editor chrome.
     */
    private float opacity;
    /**
     * Global button scale from the size setting, multiplied into density when laying out.
     */
    private float scale;
    private boolean showFps;
    private boolean tilt;
    private boolean tiltRight;
    private boolean tiltLeft;
    private final RectF gearRect = new RectF();
    /**
     * Pointer that went down on the gear; the panel opens only if that same pointer lifts inside
     * the gear.
     */
    private int gearPointer = -1;
    /**
     * Maps pointer id to the button it holds, so MOVE and UP events can find the pressed button
     * without scanning.
     */
    private final Map<Integer, Button> pointerButton = new HashMap<>();
    /**
     * Pointer tracked as a possible menu swipe; only one is tracked, and only when it went down
     * outside any button while a menu was shown.
     */
    private int swipePointer = -1;
    private float swipeX, swipeY;
    private long swipeTime;

    /**
     * Which button set the editor shows and edits: true for menu buttons, false for race buttons.
     */
    private boolean editMenu = false;
    private final RectF setRect = new RectF();
    /**
     * A physical gamepad was found by findGamepad; it only hides the buttons once native code also
     * reports the pad active.
     */
    private boolean padAttached;
    private boolean padConnected;
    /**
     * Makes the analog-steering toast show at most once per view.
     */
    private boolean padHintShown;
    /**
     * Pre-rendered button sprites keyed by id, pressed state and radius; cleared whenever UI
     * settings change.
     */
    private final Map<String, Bitmap> cache = new HashMap<>();
    private final Paint blit = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Period of the background poll that tracks UI mode, gamepad state and the FPS readout.
     */
    private static final int UI_POLL_MS = 100;

    /**
     * Builds settings and buttons, loads stored choices and layout, then starts gamepad watching
     * and the periodic poll; loadLayout must run before applyUiSettings because the layout it
     * triggers reads each button's custom position and size.
     */
    public TouchControls(Context context) {
        super(context);
        // Pixels per dp; every dp-based size in this view is multiplied by it.
        density = context.getResources().getDisplayMetrics().density;
        prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);

        // The Renderer value list is deliberately not in ascending order, so only its index, never
        // its value, should be assumed to follow the label order.
        settings = new Setting[]{
                new Setting(RoomLink.tr("Resolution", "\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435"), "render_height",
                        new String[]{"540p", "720p", "900p", "1080p"}, new int[]{540, 720, 900, 1080}, true),
                new Setting(RoomLink.tr("Textures", "\u0422\u0435\u043a\u0441\u0442\u0443\u0440\u044b"), "texture_skip_mips",
                        new String[]{RoomLink.tr("Full", "\u041f\u043e\u043b\u043d\u044b\u0435"), RoomLink.tr("Medium", "\u0421\u0440\u0435\u0434\u043d\u0438\u0435"), RoomLink.tr("Low", "\u041d\u0438\u0437\u043a\u0438\u0435")}, new int[]{0, 1, 2}, true),
                new Setting(RoomLink.tr("FPS limit", "\u041b\u0438\u043c\u0438\u0442 FPS"), "fps_limit",
                        new String[]{RoomLink.tr("None", "\u041d\u0435\u0442"), "30", "45", "60"}, new int[]{0, 30, 45, 60}, true),
                new Setting(RoomLink.tr("Battery saver", "\u042d\u043a\u043e\u043d\u043e\u043c\u0438\u044f \u0431\u0430\u0442\u0430\u0440\u0435\u0438"), "battery_saver",
                        new String[]{RoomLink.tr("Off", "\u0412\u044b\u043a\u043b"), RoomLink.tr("On", "\u0412\u043a\u043b")}, new int[]{0, 1}, true),
                new Setting(RoomLink.tr("Screen", "\u042d\u043a\u0440\u0430\u043d"), "render_max_aspect",
                        new String[]{RoomLink.tr("Full", "\u0412\u0435\u0441\u044c"), "16:9"}, new int[]{0, 1}, true),
                new Setting(RoomLink.tr("GPU driver", "GPU-\u0434\u0440\u0430\u0439\u0432\u0435\u0440"), "gpu_driver",
                        new String[]{RoomLink.tr("Built-in", "\u0412\u0441\u0442\u0440\u043e\u0435\u043d\u043d\u044b\u0439"), RoomLink.tr("Own", "\u0421\u0432\u043e\u0439")}, new int[]{0, 1}, false),
                new Setting(RoomLink.tr("Steering", "\u0420\u0443\u043b\u044c"), "ui_tilt",
                        new String[]{RoomLink.tr("Buttons", "\u041a\u043d\u043e\u043f\u043a\u0438"), RoomLink.tr("Tilt", "\u041d\u0430\u043a\u043b\u043e\u043d")}, new int[]{0, 1}, false),
                new Setting(RoomLink.tr("Opacity", "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c"), "ui_alpha",
                        new String[]{"30%", "45%", "60%", "80%", "100%"}, new int[]{30, 45, 60, 80, 100}, false),
                new Setting(RoomLink.tr("Button size", "\u0420\u0430\u0437\u043c\u0435\u0440 \u043a\u043d\u043e\u043f\u043e\u043a"), "ui_scale",
                        new String[]{"80%", "100%", "120%", "140%"}, new int[]{80, 100, 120, 140}, false),
                new Setting(RoomLink.tr("Vibration", "\u0412\u0438\u0431\u0440\u0430\u0446\u0438\u044f"), "ui_vibrate",
                        new String[]{RoomLink.tr("Off", "\u0412\u044b\u043a\u043b"), RoomLink.tr("On", "\u0412\u043a\u043b")}, new int[]{0, 1}, false),
                new Setting(RoomLink.tr("Show FPS", "\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c FPS"), "ui_fps",
                        new String[]{RoomLink.tr("Off", "\u0412\u044b\u043a\u043b"), RoomLink.tr("On", "\u0412\u043a\u043b")}, new int[]{0, 1}, false),
                new Setting(RoomLink.tr("Language", "\u042f\u0437\u044b\u043a"), "ui_lang",
                        new String[]{"\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "English"}, new int[]{0, 1}, false),
                new Setting(RoomLink.tr("Renderer", "\u0420\u0435\u043d\u0434\u0435\u0440"), "dxvk_version",
                        new String[]{RoomLink.tr("Auto", "\u0410\u0432\u0442\u043e"), RoomLink.tr("For older GPUs", "\u0414\u043b\u044f \u0441\u0442\u0430\u0440\u044b\u0445 GPU"), RoomLink.tr("Standard", "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u044b\u0439")}, new int[]{0, 19, 2}, true)
        };
        // Race buttons use the race helper and are placed by fy and a side inset; menu arrows and
        // the two menu buttons are anchored to the bottom-left or bottom-right corner in dp.
        buttons = new Button[]{
                race("S_LEFT", "", K_LEFT, A_LEFT, true, false, 0f, .78f, 48f),
                race("S_RIGHT", "", K_RIGHT, A_RIGHT, true, false, 114f, .78f, 48f),

                race("GAS", "GAS", K_GAS, NO_ARROW, true, true, 0f, .80f, 50f),
                race("BRAKE", "BRAKE", K_BRAKE, NO_ARROW, true, true, 120f, .84f, 40f),
                race("NITRO", "N2O", K_NITRO, NO_ARROW, true, true, 0f, .48f, 32f),
                race("HAND", "HAND", K_HANDBRAKE, NO_ARROW, true, true, 118f, .56f, 32f),
                race("CAM", "CAM", K_CAM, NO_ARROW, false, true, 0f, .10f, 21f),
                race("LOOK", "LOOK", K_LOOK, NO_ARROW, false, true, 0f, .30f, 21f),
                race("PAUSE", "II", K_PAUSE, NO_ARROW, false, false, 0f, .10f, 21f),
                race("RESET", "RESET", K_RESET, NO_ARROW, false, false, 0f, .36f, 21f),

                menuArrow("M_UP", K_UP, A_UP, 130f, 182f),
                menuArrow("M_DOWN", K_DOWN, A_DOWN, 130f, 38f),
                menuArrow("M_LEFT", K_LEFT, A_LEFT, 58f, 110f),
                menuArrow("M_RIGHT", K_RIGHT, A_RIGHT, 202f, 110f),
                new Button("M_OK", "OK", K_OK, NO_ARROW, true, false, false, true,
                        100f, true, 110f, 60f, -1f, -1f),
                new Button("M_BACK", "BACK", K_PAUSE, NO_ARROW, true, false, false, true,
                        230f, true, 80f, 44f, -1f, -1f)
        };

        // Loads each setting's stored index; DEFAULTS holds indices too, so a default of 1 for
        // Resolution selects 720.
        for (int i = 0; i < settings.length; i++) {
            Setting setting = settings[i];
            int last = setting.values.length - 1;
            // A negative default means "pick by system language".
            int def = DEFAULTS[i] >= 0 ? DEFAULTS[i] : (RoomLink.ru() ? 0 : 1);
            // Clamps stale or out-of-range stored indices; a stored 7 for the four-entry
            // Resolution list becomes 3.
            setting.index = Math.max(0, Math.min(last, prefs.getInt(setting.key, def)));
        }
        // Only menu arrows repeat; each gets its own runnable so removeCallbacks in release can
        // cancel exactly that button's repeat.
        for (Button b : buttons) {
            if (b.repeat) {
                b.repeater = new Runnable() {
                    @Override
                    public void run() {
                        // Stops once the button was released, even if a pending run was already
                        // queued.
                        if (b.pointer < 0) return;
                        // Sends an up and then a down so each repeat reaches the game as a fresh
                        // key press while the button stays held.
                        key(b.keycode, false);
                        key(b.keycode, true);
                        TouchControls.this.postDelayed(this, REPEAT_MS);
                    }
                };
            }
        }
        // At construction the view width and height are still 0, so this layout is provisional
        // until onSizeChanged runs it again with real sizes.
        loadLayout();
        applyUiSettings();
        text.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        text.setLetterSpacing(0.08f);
        glow.setStyle(Paint.Style.STROKE);
        glow.setMaskFilter(new BlurMaskFilter(6f * density, BlurMaskFilter.Blur.NORMAL));
        text.setTextAlign(Paint.Align.CENTER);
        edge.setStyle(Paint.Style.STROKE);
        setHapticFeedbackEnabled(true);

        // Registers for device add, remove and change events and takes an initial gamepad reading.
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) {
            inputManager.registerInputDeviceListener(this, null);
            padAttached = findGamepad(inputManager);
        }

        // Self-rescheduling poll that runs for as long as the view's message queue runs it.
        postDelayed(new Runnable() {
            int ticks;

            @Override
            public void run() {
                pollUiMode();
                // Refreshes the FPS text every fifth tick, about every 500 ms; other redraws come
                // from touches and state changes.
                if (showFps && (++ticks % 5) == 0) invalidate();
                TouchControls.this.postDelayed(this, UI_POLL_MS);
            }
        }, UI_POLL_MS);
    }

    /**
     * Called every 100 ms; refreshes pad state, then checks for a switch between menu and race.
     */
    private void pollUiMode() {
        updatePadMode();
        boolean ui;
        try {
            // If the native library lacks this method the overlay stays in menu mode.
            ui = nativeUiActive();
        } catch (UnsatisfiedLinkError e) {
            ui = true;
        }
        // On a switch, held keys are released first so none stay down across the mode change; it
        // is skipped while editing so the editor's button set is not swapped under the user.
        if (ui != uiActive && !editing) {
            releaseAll();
            uiActive = ui;
            placeGear(getWidth());
            invalidate();
        }
    }

    /**
     * Brings the accelerometer registration in line with the tilt setting and attachment state.
     */
    private void updateTiltListener() {
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        // Always unregisters first so repeated calls never leave a double registration.
        sm.unregisterListener(this);
        // When tilt is off or the view is detached, any steering key held by tilt is released.
        if (!tilt || !isAttachedToWindow()) {
            setTilt(false, false);
            return;
        }
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel != null) sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Sends key events only on a change of each direction, so the stream of sensor events does not
     * flood the game with repeats.
     */
    private void setTilt(boolean left, boolean right) {
        if (left != tiltLeft) {
            tiltLeft = left;
            key(K_LEFT, left);
        }
        if (right != tiltRight) {
            tiltRight = right;
            key(K_RIGHT, right);
        }
    }

    /**
     * Steers with the accelerometer's Y axis, which varies with side-to-side tilt in landscape.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Tilt only steers during a race with no panel, editor or gamepad; otherwise its keys are
        // released.
        if (uiActive || editing || panelOpen || padConnected) {
            setTilt(false, false);
            return;
        }
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // The sign is flipped for the 270 degree rotation so tilting the same physical way steers
        // the same way in both landscape orientations.
        float tiltValue = rotation == Surface.ROTATION_270 ? -event.values[1] : event.values[1];
        // A lower threshold while already steering keeps the direction from flickering.
        setTilt(tiltValue < (tiltLeft ? -1.2f : -1.8f),
                tiltValue > (tiltRight ? 1.2f : 1.8f));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Draws one sprite centered at the given point; used by cached to fill a new bitmap.
     */
    private interface Painter {
        void paint(Canvas canvas, float cx, float cy);
    }

    /**
     * Returns the cached sprite for key, rendering it once into a square bitmap of side ceil(2 *
     * radius) with the painter centered in it.
     */
    private Bitmap cached(String key, float radius, Painter painter) {
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            int size = (int) Math.ceil(radius * 2);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Paints at full opacity so the alpha is applied only once, by the blit paint in
            // drawButton; painting with the real opacity would apply it twice.
            float saved = opacity;
            opacity = 1f;
            Canvas scratch = new Canvas(bitmap);
            float center = size / 2f;
            painter.paint(scratch, center, center);
            opacity = saved;
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Re-reads the UI settings into fields and relayouts; the sprite cache is cleared first
     * because opacity, scale and colors are baked into sprites.
     */
    private void applyUiSettings() {
        cache.clear();
        // Setting 7 holds a percent, so a value of 80 gives an opacity of 0.8.
        opacity = settings[7].value() / 100f;
        scale = settings[8].value() / 100f;
        vibrate = settings[S_VIBRATE].value() != 0;
        showFps = settings[10].value() != 0;
        tilt = settings[6].value() != 0;
        // Settings change button radii and the 16:9 inset, so positions are recomputed with the
        // current size.
        layoutButtons(getWidth(), getHeight());
        if (isAttachedToWindow()) updateTiltListener();
    }

    /**
     * A missing key yields -1 for position, which means default placement, and 1 for size.
     */
    private void loadLayout() {
        for (Button b : buttons) {
            b.customX = prefs.getFloat("ui5pos" + b.id + "x", -1f);
            b.customY = prefs.getFloat("ui5pos" + b.id + "y", -1f);
            b.size = prefs.getFloat("ui5size" + b.id, 1f);
        }
    }

    /**
     * Stores each size, and stores positions only for buttons moved in the editor; others keep
     * following the default placement.
     */
    private void saveLayout() {
        // Clamped to 1 so a view not yet measured cannot divide by zero.
        int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        SharedPreferences.Editor edit = prefs.edit();
        for (Button b : buttons) {
            edit.putFloat("ui5size" + b.id, b.size);
            // Writes cx / w, which after a drag equals customX, so a restored position lands at
            // the same fraction of the screen.
            if (b.customX >= 0) {
                edit.putFloat("ui5pos" + b.id + "x", b.cx / w)
                        .putFloat("ui5pos" + b.id + "y", b.cy / h);
            }
        }
        edit.apply();
    }

    /**
     * Drops all custom positions and sizes both in memory and in preferences, then relayouts with
     * defaults.
     */
    private void resetLayout() {
        SharedPreferences.Editor edit = prefs.edit();
        for (Button b : buttons) {
            b.customX = b.customY = -1f;
            b.size = 1f;
            edit.remove("ui5pos" + b.id + "x").remove("ui5pos" + b.id + "y").remove("ui5size" + b.id);
        }
        selected = null;
        edit.apply();
        layoutButtons(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutButtons(w, h);
    }

    /**
     * Computes each button's radius and center in pixels for a w by h view, then places the gear
     * and the settings panel.
     */
    private void layoutButtons(int w, int h) {
        // With density 2 and scale 1.2, d is 2.4, so a 50 dp button of size 1 gets r = 120 px.
        float d = density * scale;
        float inset = 0f;
        // Setting 4 is the Screen option; a nonzero value limits the picture to 16:9.
        if (settings[4].value() != 0) {
            // Side margin when the picture is limited to 16:9.
            float gameWidth = Math.min(w, h * 16f / 9f);
            inset = Math.max(0f, (w - gameWidth) / 2f);
        }
        for (Button b : buttons) {
            // Radius is always recomputed, even for custom positions, so size and scale changes
            // apply to moved buttons too.
            b.r = b.sizeDp * d * b.size;
            // Custom positions are fractions, so a saved layout scales with any screen size.
            if (b.customX >= 0) {
                b.cx = b.customX * w;
                b.cy = b.customY * h;
                continue;
            }
            // Race buttons hug the left or right edge; the margin is half the 16:9 inset but never
            // less than the radius plus 8 dp, so the whole button stays on screen.
            if (!b.menu) {
                float nearInset = Math.max(inset / 2f, b.r + density * 8f);
                // With density 2, scale 1 and no inset, GAS has r = 100 and margin 116, so cx = w
                // - 116 and cy = 0.80 * h.
                b.cx = (b.fromRight ? w - (nearInset + b.dx * d) : nearInset + b.dx * d);
                b.cy = b.fy * h;
            } else {
                // Menu buttons are offset in dp from a corner; M_UP at density 2 sits at x = 260
                // px and y = h - 364 px.
                b.cx = b.fromRight ? w - b.dx * d : b.dx * d;
                b.cy = b.fromBottom ? h - b.dy * d : b.dy * d;
            }
        }
        placeGear(w);
        // The panel takes up to 92 percent of the width and 94 percent of the height but no more
        // than 760 by 400 dp; at density 2 and width 2400 that is 1520 px wide.
        float pw = Math.min(w * .92f, density * 760f), ph = Math.min(h * .94f, density * 400f);
        panel.set((w - pw) / 2f, (h - ph) / 2f, (w + pw) / 2f, (h + ph) / 2f);
    }

    /**
     * Places the 44 dp gear square near the top-right corner in menus and at the top center during
     * races.
     */
    private void placeGear(int w) {
        float gcx = uiActive ? (w - density * 36f) : w * 0.5f;
        gearRect.set(gcx - density * 22f, density * 12f, gcx + density * 22f, density * 56f);
    }

    /**
     * Forwards a key code to SDL as a press or a release.
     */
    private void key(int code, boolean down) {
        if (down) SDLActivity.onNativeKeyDown(code);
        else SDLActivity.onNativeKeyUp(code);
    }

    /**
     * Haptic tick for any accepted tap, only when vibration is enabled.
     */
    private void buzz() {
        if (vibrate) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Binds the pointer to the button, sends the key down, and for repeating buttons schedules the
     * first repeat after 350 ms.
     */
    private void press(Button b, int pointer) {
        b.pointer = pointer;
        pointerButton.put(pointer, b);
        buzz();
        key(b.keycode, true);
        if (b.repeat) postDelayed(b.repeater, REPEAT_FIRST_MS);
    }

    /**
     * Undoes press in reverse; the map entry is removed before pointer is reset because it is
     * keyed by that pointer id.
     */
    private void release(Button b) {
        pointerButton.remove(b.pointer);
        b.pointer = -1;
        if (b.repeat) removeCallbacks(b.repeater);
        key(b.keycode, false);
    }

    /**
     * Sends a short press of about 60 ms for gestures that have no held button, such as swipes.
     */
    private void tapKey(int code) {
        key(code, true);
        postDelayed(() -> key(code, false), 60);
    }

    /**
     * Releases every held button and tilt key and drops any pending swipe; called on any mode
     * switch so no key stays stuck down.
     */
    private void releaseAll() {
        for (Button b : buttons) if (b.pointer >= 0) release(b);
        setTilt(false, false);
        swipePointer = -1;
    }

    /**
     * A button shows only without an active gamepad and when its menu flag matches the current
     * mode; with tilt on, race buttons sending left or right are hidden, while menu arrows with
     * the same codes stay.
     */
    private boolean visible(Button b) {
        return !padConnected && b.menu == uiActive && (!tilt || (b.keycode != K_LEFT && b.keycode != K_RIGHT) || b.menu);
    }

    /**
     * Finds the nearest visible, not yet held button under the point; with allowSlide only slide
     * buttons qualify, which is how a finger moves between race pedals.
     */
    private Button findButton(float x, float y, boolean allowSlide) {
        Button best = null;
        for (Button b : buttons) {
            if (visible(b) && b.pointer < 0 && (!allowSlide || b.slide) && b.hit(x, y)) {
                // When hit areas overlap, the button whose center is closer wins.
                if (best == null || b.dist2(x, y) < best.dist2(x, y)) best = b;
            }
        }
        return best;
    }

    /**
     * Enters the layout editor after releasing keys and closing the panel.
     */
    private void startEditing() {
        releaseAll();
        panelOpen = false;
        // The editor starts on the button set matching the current game mode.
        editMenu = uiActive;
        editing = true;
    }

    /**
     * Editor visibility depends only on which set is being edited, not on tilt or gamepad state,
     * so hidden buttons can still be placed.
     */
    private boolean visibleInEditor(Button b) {
        return b.menu == editMenu;
    }

    /**
     * Handles editor touches: controls first, then picking and dragging one button; the control
     * rects are set in drawEditor, so they are empty and match nothing until it has run.
     */
    private void editTouch(MotionEvent event, int action, int pointerId, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is ignored while a drag is in progress.
                if (dragPointer >= 0) return;
                if (doneRect.contains(x, y)) {
                    saveLayout();
                    editing = false;
                    buzz();
                    return;
                }
                if (resetRect.contains(x, y)) {
                    resetLayout();
                    buzz();
                    return;
                }
                if (setRect.contains(x, y)) {
                    editMenu = !editMenu;
                    selected = null;
                    buzz();
                    return;
                }
                // Each tap changes the selected size by 0.1 within 0.6 to 2.0, so 1.0 becomes 1.1
                // and 2.0 stays 2.0.
                if (selected != null && (smallerRect.contains(x, y) || biggerRect.contains(x, y))) {
                    selected.size = Math.max(0.6f, Math.min(2f,
                            selected.size + (biggerRect.contains(x, y) ? 0.1f : -0.1f)));
                    layoutButtons(getWidth(), getHeight());
                    buzz();
                    return;
                }
                // Unlike findButton, the first button in array order that is hit is taken, not the
                // nearest.
                for (Button b : buttons) {
                    if (visibleInEditor(b) && b.hit(x, y)) {
                        dragButton = b;
                        dragDx = b.cx - x;
                        dragDy = b.cy - y;
                        break;
                    }
                }
                if (dragButton != null) {
                    dragPointer = pointerId;
                    selected = dragButton;
                    buzz();
                }
                return;
            case MotionEvent.ACTION_MOVE: {
                // Moves follow only the dragging pointer; other fingers in the same event are
                // ignored.
                int index = event.findPointerIndex(dragPointer);
                if (index < 0 || dragButton == null) return;
                float w = getWidth(), h = getHeight();
                // The grab offset keeps the button from jumping to the finger, and the center is
                // clamped to the view.
                dragButton.cx = Math.max(0f, Math.min(w, event.getX(index) + dragDx));
                dragButton.cy = Math.max(0f, Math.min(h, event.getY(index) + dragDy));
                // Storing fractions at once marks the button as custom, so later relayouts keep it
                // where it was dropped.
                dragButton.customX = dragButton.cx / w;
                dragButton.customY = dragButton.cy / h;
                return;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends any drag; otherwise only lifting the dragging finger does.
                if (action == MotionEvent.ACTION_CANCEL || pointerId == dragPointer) {
                    dragPointer = -1;
                    dragButton = null;
                }
        }
    }

    /**
     * Routes each event by mode: panel, then editor, then play; it always returns true so the view
     * keeps receiving the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int p = event.getActionIndex();
        int id = event.getPointerId(p);
        float x = event.getX(p), y = event.getY(p);

        // While the panel is open, only a final ACTION_UP counts as a tap; all other events are
        // swallowed.
        if (panelOpen) {
            if (action == MotionEvent.ACTION_UP) panelTap(x, y);
            invalidate();
            return true;
        }
        if (editing) {
            editTouch(event, action, id, x, y);
            invalidate();
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The gear takes priority over any button under the same finger.
                if (gearRect.contains(x, y)) {
                    gearPointer = id;
                } else {
                    Button b = findButton(x, y, false);
                    if (b != null) {
                        press(b, id);
                    } else if (uiActive && swipePointer < 0) {
                        // Records where and when a possible swipe began; it is judged when that
                        // pointer lifts.
                        swipePointer = id;
                        swipeX = x;
                        swipeY = y;
                        swipeTime = event.getEventTime();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Every pointer is checked because one MOVE event carries all fingers.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pid = event.getPointerId(i);
                    Button current = pointerButton.get(pid);
                    // Only slide buttons can hand a finger over to another slide button; the old
                    // one is released before the new one is pressed.
                    if (current != null && current.slide) {
                        Button other = findButton(event.getX(i), event.getY(i), true);
                        if (other != null && other != current) {
                            release(current);
                            press(other, pid);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The panel opens only if the finger that touched the gear also lifts inside it,
                // so dragging off cancels.
                if (id == gearPointer) {
                    gearPointer = -1;
                    if (gearRect.contains(x, y)) {
                        releaseAll();
                        panelOpen = true;
                        buzz();
                    }
                } else if (pointerButton.containsKey(id)) {
                    // The lifted pointer releases whatever button it holds, which may differ from
                    // the one first pressed after sliding.
                    release(pointerButton.get(id));
                } else if (id == swipePointer) {
                    swipePointer = -1;
                    float dx = x - swipeX, dy = y - swipeY;
                    float min = density * SWIPE_MIN_DP;
                    // At density 2 the minimum is 96 px; a lift 150 px left and 40 px down within
                    // 600 ms is horizontal, so it sends a left tap.
                    if (uiActive
                            && event.getEventTime() - swipeTime <= SWIPE_MAX_MS
                            && dx * dx + dy * dy > min * min) {
                        if (Math.abs(dx) > Math.abs(dy)) tapKey(dx < 0 ? K_LEFT : K_RIGHT);
                        else tapKey(dy < 0 ? K_UP : K_DOWN);
                        buzz();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                gearPointer = -1;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Applies one tap on the open panel; it relies on drawPanel having filled the arrow lists and
     * rects in an earlier frame.
     */
    private void panelTap(float x, float y) {
        // A tap outside the panel closes it like the close pill.
        if (closeRect.contains(x, y) || !panel.contains(x, y)) {
            panelOpen = false;
            return;
        }
        // The restart pill is only drawn while restartNeeded is set, so taps on its area are
        // ignored otherwise.
        if (restartNeeded && restartRect.contains(x, y)) {
            restartApp();
            return;
        }
        if (layoutRect.contains(x, y)) {
            startEditing();
            return;
        }
        for (int i = 0; i < tabRects.length; i++) {
            if (tabRects[i] != null && tabRects[i].contains(x, y)) {
                panelTab = i;
                buzz();
                return;
            }
        }
        if (logsRect.contains(x, y)) {
            LogSender.send(getContext());
            return;
        }
        if (supportRect.contains(x, y)) {
            SetupActivity.openSupport(getContext());
            return;
        }
        // Settings not on the current tab have empty rects, which match no point, so only visible
        // rows react.
        for (int i = 0; i < settings.length; i++) {
            int direction = 0;
            if (leftArrows.get(i).contains(x, y)) direction = -1;
            else if (rightArrows.get(i).contains(x, y)) direction = 1;
            if (direction == 0) continue;
            Setting setting = settings[i];
            // Cycles with wraparound; adding the length keeps the sum non-negative, so index 0
            // going left in a four-entry list gives 3.
            setting.index = (setting.index + direction + setting.values.length) % setting.values.length;
            prefs.edit().putInt(setting.key, setting.index).apply();
            buzz();
            // The FPS limit is applied live to native code; engine settings, language and GPU
            // driver take effect only after the RESTART pill.
            if (setting.key.equals("fps_limit")) nativeSetFpsLimit(setting.value());
            else if (setting.engine || setting.key.equals("ui_lang") || setting.key.equals("gpu_driver"))
                restartNeeded = true;
            // Engine settings, FPS limit included, are also rewritten into the ini file.
            if (setting.engine) writeEngineSettings();
            // Re-applies UI settings so opacity, size, tilt and similar changes show immediately.
            applyUiSettings();
            return;
        }
    }

    // Rewrites the engine keys in fo2re.ini and keeps all other lines.
    private void writeEngineSettings() {
        // Without external storage there is nowhere to write, so nothing is done.
        File dir = getContext().getExternalFilesDir(null);
        if (dir == null) return;
        File file = new File(dir, "fo2re.ini");
        StringBuilder out = new StringBuilder();
        try {
            if (file.exists()) {
                for (String line : new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8).split("\n")) {
                    // The key is the text before the first '=', trimmed; a line without '=' gives
                    // its whole trimmed text as the key.
                    String key = line.split("=", 2)[0].trim();
                    boolean ours = false;
                    // A line is replaced if its key belongs to any engine setting.
                    for (Setting s : settings) ours |= s.engine && s.key.equals(key);
                    // Unrelated lines are kept in order; blank lines are dropped.
                    if (!ours && !line.trim().isEmpty()) out.append(line).append('\n');
                }
            }
            // Engine keys are appended in settings order, as in "render_height = 720" for the 720p
            // choice.
            for (Setting s : settings) {
                if (!s.engine) continue;
                out.append(s.key).append(" = ").append(s.value()).append('\n');
            }
            // Overwrites the whole file; any read or write failure leaves the settings only in
            // preferences.
            try (FileWriter w = new FileWriter(file)) {
                w.write(out.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Schedules the game activity to start again 400 ms from now, closes all activities of the
     * task, and ends the process.
     */
    private void restartApp() {
        Context ctx = getContext();
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_CANCEL_CURRENT replaces an earlier pending restart.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, GameActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.set(AlarmManager.RTC, System.currentTimeMillis() + 400, pi);
        // finishAffinity runs before System.exit so the activity stack is closed rather than
        // restored.
        if (ctx instanceof Activity) ((Activity) ctx).finishAffinity();
        System.exit(0);
    }

    /**
     * Scales the color's own alpha by factor and by the global opacity; 0xE1 (225) with factor 1
     * at 60 percent opacity gives 135.
     */
    private int alpha(int argb, float factor) {
        return Color.argb(Math.round(Color.alpha(argb) * factor * opacity),
                Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    /**
     * Fills the shared path with a hexagon whose vertices start at 30 degrees, giving points at
     * top and bottom.
     */
    private void hexagon(float cx, float cy, float r) {
        path.reset();
        for (int i = 0; i < 6; i++) {
            double a = Math.PI / 3 * i + Math.PI / 6;
            float x = cx + r * (float) Math.cos(a), y = cy + r * (float) Math.sin(a);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
    }

    /**
     * Draws corner brackets: two strokes of length len along the edges at each of the four
     * corners.
     */
    private void brackets(Canvas canvas, RectF bounds, float len, Paint paint) {
        canvas.drawLine(bounds.left, bounds.top, bounds.left + len, bounds.top, paint);
        canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.top + len, paint);
        canvas.drawLine(bounds.right, bounds.top, bounds.right - len, bounds.top, paint);
        canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.top + len, paint);
        canvas.drawLine(bounds.left, bounds.bottom, bounds.left + len, bounds.bottom, paint);
        canvas.drawLine(bounds.left, bounds.bottom, bounds.left, bounds.bottom - len, paint);
        canvas.drawLine(bounds.right, bounds.bottom, bounds.right - len, bounds.bottom, paint);
        canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.bottom - len, paint);
    }

    /**
     * Draws a button from its cached sprite at the current opacity; pressed and released states
     * are separate sprites.
     */
    private void drawButton(Canvas canvas, Button b) {
        boolean pressed = b.pointer >= 0;
        // The radius is part of the key so size changes render new sprites; the sprite radius adds
        // 12 dp of room around the octagon.
        Bitmap sprite = cached(b.id + (pressed ? ":1:" : ":0:") + b.r, b.r + 12f * density, (c, cx, cy) -> paintButton(c, b, cx, cy, pressed));
        // The only place opacity reaches sprites, since cached paints them at full opacity.
        blit.setAlpha(Math.round(opacity * 255));
        canvas.drawBitmap(sprite, b.cx - sprite.getWidth() / 2f,
                b.cy - sprite.getHeight() / 2f, blit);
    }

    /**
     * Paints one button: outer octagon in the accent color (orange when pressed), a dark inner
     * octagon at 84 percent, edge ticks, then an arrow or label.
     */
    private void paintButton(Canvas canvas, Button b, float cx, float cy, boolean pressed) {
        int c = pressed ? ORANGE : ACCENT;
        fill.setStyle(Paint.Style.FILL);
        // The shared path is built and drawn before the inner octagon overwrites it.
        octagon(cx, cy, b.r);
        fill.setColor(alpha(c, .92f));
        canvas.drawPath(path, fill);
        octagon(cx, cy, b.r * .84f);
        fill.setColor(alpha(pressed ? 0xEB281400 : 0xE10E0E0E, 1f));
        canvas.drawPath(path, fill);
        edge.setStrokeWidth(density * 1.6f);
        edge.setColor(alpha(0xFF0E0E0E, 1f));
        // Eight ticks at multiples of 45 degrees run from 84 to 97 percent of the radius; the
        // octagon's vertices sit 22.5 degrees off these, so the ticks meet edge midpoints.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 4 * i;
            float k = (float) Math.cos(a), m = (float) Math.sin(a);
            canvas.drawLine(cx + k * b.r * .84f, cy + m * b.r * .84f,
                    cx + k * b.r * .97f, cy + m * b.r * .97f, edge);
        }
        if (b.arrow != NO_ARROW) {
            fill.setColor(alpha(c, 1f));
            drawArrow(canvas, cx, cy, b.r * .40f, b.arrow);
        } else {
            // Labels longer than three characters use a smaller size, 0.30 r instead of 0.38 r, so
            // words like BRAKE fit.
            text.setTextSize(b.r * (b.label.length() > 3 ? .30f : .38f));
            text.setColor(alpha(c, 1f));
            // The 0.36 text-size offset moves the baseline down so the label looks vertically
            // centered.
            canvas.drawText(b.label, cx, cy + text.getTextSize() * .36f, text);
        }
    }

    /**
     * Fills the shared path with an octagon whose vertices start 22.5 degrees off the axes, so its
     * flat sides face up, down, left and right.
     */
    private void octagon(float cx, float cy, float r) {
        path.reset();
        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 4 * i + Math.PI / 8;
            float x = cx + r * (float) Math.cos(a), y = cy + r * (float) Math.sin(a);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
    }

    /**
     * Draws a filled triangle pointing in the given direction with half-size s, using the color
     * already set on fill.
     */
    private void drawArrow(Canvas canvas, float cx, float cy, float s, int direction) {
        // Direction values other than up, down and left fall through to a right-pointing arrow.
        arrow.rewind();
        switch (direction) {
            case A_UP:
                arrow.moveTo(cx, cy - s);
                arrow.lineTo(cx - s, cy + s * .7f);
                arrow.lineTo(cx + s, cy + s * .7f);
                break;
            case A_DOWN:
                arrow.moveTo(cx, cy + s);
                arrow.lineTo(cx - s, cy - s * .7f);
                arrow.lineTo(cx + s, cy - s * .7f);
                break;
            case A_LEFT:
                arrow.moveTo(cx - s, cy);
                arrow.lineTo(cx + s * .7f, cy - s);
                arrow.lineTo(cx + s * .7f, cy + s);
                break;
            default:
                arrow.moveTo(cx + s, cy);
                arrow.lineTo(cx - s * .7f, cy - s);
                arrow.lineTo(cx - s * .7f, cy + s);
                break;
        }
        arrow.close();
        canvas.drawPath(arrow, fill);
    }

    /**
     * Draws a rectangular labeled control with corner brackets; accent selects the orange fill
     * used for confirm actions.
     */
    private void drawPill(Canvas canvas, RectF bounds, String labelText, boolean accent) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(accent ? 0xC0F7941D : 0xA00B0B0B, 1f));
        canvas.drawRect(bounds, fill);
        edge.setStrokeWidth(density * 1.5f);
        edge.setColor(alpha(ACCENT, 1f));
        brackets(canvas, bounds, density * 9f, edge);
        text.setTextSize(density * 14f);
        text.setColor(alpha(LABEL, 1f));
        canvas.drawText(labelText, bounds.centerX(), bounds.centerY() + density * 5f, text);
    }

    /**
     * Outlined gear icon: eight spokes from r to 1.35 r around two circles; the 44 dp gear rect
     * gives r of about 14 dp.
     */
    private void drawGear(Canvas canvas) {
        float cx = gearRect.centerX(), cy = gearRect.centerY(), r = gearRect.width() * .32f;
        edge.setStrokeWidth(density * 2.2f);
        edge.setColor(alpha(ACCENT, 1f));
        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 4 * i;
            canvas.drawLine(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                    cx + (float) Math.cos(a) * r * 1.35f, cy + (float) Math.sin(a) * r * 1.35f, edge);
        }
        canvas.drawCircle(cx, cy, r, edge);
        canvas.drawCircle(cx, cy, r * .4f, edge);
    }

    /**
     * Draws one line with FPS, frame time and memory; nothing is drawn if any of the native calls
     * is missing.
     */
    private void drawPerf(Canvas canvas) {
        float fps, ms;
        int mb;
        try {
            fps = nativeFps();
            ms = nativeFrameMs();
            mb = nativeMemoryMiB();
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        // Formats with the default locale, so the decimal separator may differ between devices.
        String line = String.format("%.0f FPS  %.1f MS  %d MB", fps, ms, mb);
        text.setTextSize(density * 13f);
        // Color by frame rate: at least 50 FPS is green, at least 28 is yellow, anything lower is
        // red; 40 FPS shows yellow.
        text.setColor(fps >= 50 ? 0xFF7DFF7A : (fps >= 28 ? 0xFFFFD060 : 0xFFFF5A4A));
        canvas.drawText(line, getWidth() / 2f, density * 78f, text);
    }

    /**
     * Draws the dimmed backdrop and panel, and sets every tap rect that panelTap reads, so those
     * rects match what was drawn in the last frame.
     */
    private void drawPanel(Canvas canvas) {
        canvas.drawColor(0x99000000);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xF00B0B0B);
        canvas.drawRect(panel, fill);
        edge.setStrokeWidth(density * 3f);
        edge.setColor(0x60FFC20E);
        canvas.drawRect(panel, edge);
        edge.setStrokeWidth(density * 2f);
        edge.setColor(ACCENT);
        brackets(canvas, panel, density * 22f, edge);
        float pad = density * 22f;
        text.setTextSize(density * 20f);
        text.setColor(ACCENT);
        canvas.drawText(RoomLink.tr("SETTINGS", "\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418"), panel.centerX(), panel.top + density * 36f, text);
        text.setTextSize(density * 11f);
        text.setColor(0xFFA09880);
        text.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("FlatOut 2 Android port by ExampleDev", panel.left + pad, panel.top + density * 34f, text);
        text.setTextAlign(Paint.Align.RIGHT);
        text.setColor(0xFFFFC04D);
        canvas.drawText("Telegram: @exampledev_channel", panel.right - pad, panel.top + density * 34f, text);
        // The header link's width sets its tap rect, and the logs link is placed 28 dp to its
        // left.
        float telegramWidth = text.measureText("Telegram: @exampledev_channel");
        supportRect.set(panel.right - pad - telegramWidth - density * 8f, panel.top + density * 14f,
                panel.right - pad + density * 8f, panel.top + density * 44f);
        String sendLogs = RoomLink.tr("Send logs", "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043b\u043e\u0433\u0438");
        float sendRight = panel.right - pad - telegramWidth - density * 28f;
        canvas.drawText(sendLogs, sendRight, panel.top + density * 34f, text);
        logsRect.set(sendRight - text.measureText(sendLogs) - density * 8f, panel.top + density * 14f,
                sendRight + density * 8f, panel.top + density * 44f);
        text.setTextAlign(Paint.Align.CENTER);

        text.setTextSize(density * 14f);
        float tabTop = panel.top + density * 50f, tabH = density * 32f;
        // Tabs split the panel width minus padding into equal parts.
        float tabW = (panel.width() - pad * 2) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            // New rects are built every frame, so a tab tap uses the geometry of the last draw.
            tabRects[i] = new RectF(panel.left + pad + i * tabW, tabTop,
                    panel.left + pad + (i + 1) * tabW, tabTop + tabH);
            boolean current = (i == panelTab);
            text.setColor(current ? ACCENT : 0xFF8A7A50);
            canvas.drawText(RoomLink.tr(TAB_NAMES[i][0], TAB_NAMES[i][1]), tabRects[i].centerX(), tabRects[i].centerY() + density * 5f, text);
            edge.setStrokeWidth(density * (current ? 2.5f : 0.6f));
            edge.setColor(current ? ACCENT : 0x40FFC20E);
            canvas.drawLine(tabRects[i].left + density * 4, tabRects[i].bottom,
                    tabRects[i].right - density * 4, tabRects[i].bottom, edge);
        }

        // Setting rows fill column by column.
        int[] idx = TABS[panelTab];
        // Rows are half the item count rounded up, but at least two; the 5-item Graphics tab has 3
        // rows, so items 0 to 2 go left and 3 to 4 go right, while a 2-item tab stacks both on the
        // left.
        int rows = Math.max(2, (idx.length + 1) / 2);
        float gridTop = tabTop + tabH + density * 8f;
        // Rows shrink to fit the space above the bottom pills but never grow past 52 dp.
        float rowH = Math.min(density * 52f, (panel.bottom - density * 70f - gridTop) / rows);
        float colW = (panel.width() - pad * 3) / 2;
        // Both lists are refilled with an empty rect for every setting, so panelTap can index them
        // by setting number and hidden settings never match.
        leftArrows.clear();
        rightArrows.clear();
        for (int i = 0; i < settings.length; i++) {
            leftArrows.add(new RectF());
            rightArrows.add(new RectF());
        }
        text.setTextSize(Math.min(density * 15f, rowH * .42f));
        for (int n = 0; n < idx.length; n++) {
            int i = idx[n];
            Setting setting = settings[i];
            // n / rows is the column and n % rows the row within it.
            float ox = panel.left + pad + (n / rows) * (colW + pad);
            float oy = gridTop + (n % rows) * rowH;
            float center = oy + rowH / 2f;
            text.setTextAlign(Paint.Align.LEFT);
            text.setColor(0xFFF0E4C8);
            // An asterisk marks settings that need a restart; the FPS limit is excluded because it
            // applies live.
            canvas.drawText(setting.label + (setting.engine && !setting.key.equals("fps_limit") ? " *" : ""), ox, center + density * 5f, text);
            // Value text is centered 62 dp from the column's right edge, with the arrow tap rects
            // 32 to 64 dp on either side spanning the full row height.
            float valueRight = ox + colW - density * 62f;
            RectF left = new RectF(valueRight - density * 64f, center - rowH / 2f, valueRight - density * 32f, center + rowH / 2f);
            RectF right = new RectF(valueRight + density * 32f, center - rowH / 2f, valueRight + density * 64f, center + rowH / 2f);
            leftArrows.set(i, left);
            rightArrows.set(i, right);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(ACCENT);
            canvas.drawText("\u2039", left.centerX(), center + density * 6f, text);
            canvas.drawText("\u203a", right.centerX(), center + density * 6f, text);
            text.setColor(0xFFFFFFFF);
            canvas.drawText(setting.names[setting.index], valueRight, center + density * 5f, text);
            edge.setStrokeWidth(density * .6f);
            edge.setColor(0x40FFC20E);
            canvas.drawLine(ox, center + rowH / 2f, ox + colW, center + rowH / 2f, edge);
        }

        text.setTextAlign(Paint.Align.CENTER);
        // Three pills in one row: layout left of center, restart or its note just right of center,
        // close further right.
        float bottom = panel.bottom - density * 36f, buttonW = density * 120f, gap = density * 10f, cx = panel.centerX();
        layoutRect.set(cx - buttonW - gap / 2f, bottom - density * 18f, cx - gap / 2f, bottom + density * 18f);
        drawPill(canvas, layoutRect, RoomLink.tr("LAYOUT", "\u0420\u0410\u0421\u041a\u041b\u0410\u0414\u041a\u0410"), false);
        closeRect.set(cx + buttonW + gap * 1.5f, bottom - density * 18f, cx + buttonW * 2 + gap * 1.5f, bottom + density * 18f);
        drawPill(canvas, closeRect, RoomLink.tr("CLOSE", "\u0417\u0410\u041a\u0420\u042b\u0422\u042c"), false);
        restartRect.set(cx + gap / 2f, bottom - density * 18f, cx + buttonW + gap / 2f, bottom + density * 18f);
        // Without a pending restart, the restart slot shows a note instead, and panelTap ignores
        // taps there.
        if (restartNeeded) drawPill(canvas, restartRect, RoomLink.tr("RESTART", "\u041f\u0415\u0420\u0415\u0417\u0410\u041f\u0423\u0421\u041a"), true);
        else {
            text.setTextSize(density * 11f);
            text.setColor(0xFFA09880);
            canvas.drawText(RoomLink.tr("* after restart", "* \u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a\u0430"), restartRect.centerX(), bottom + density * 4f, text);
        }
    }

    /**
     * Draws the editor over a dimmed screen with only the set being edited; control rects are
     * recomputed each frame from the view width.
     */
    private void drawEditor(Canvas canvas) {
        canvas.drawColor(0x66000000);
        for (Button b : buttons) if (visibleInEditor(b)) drawButton(canvas, b);
        // Controls are centered at 38 percent of the width, leaving the right side free for
        // buttons.
        float cx = getWidth() * .38f, top = 16f * density;

        text.setTextSize(density * 15f);
        text.setColor(LABEL);
        canvas.drawText(RoomLink.tr("Drag the buttons, tap one to resize it",
                "\u041f\u0435\u0440\u0435\u0442\u0430\u0449\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0438, \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u0434\u043b\u044f \u0440\u0430\u0437\u043c\u0435\u0440\u0430"),
                cx, top + 70f * density, text);

        resetRect.set(cx - density * 162f, top, cx - density * 12f, top + 38f * density);
        doneRect.set(cx + density * 12f, top, cx + density * 162f, top + 38f * density);
        setRect.set(cx - density * 332f, top, cx - density * 182f, top + 38f * density);
        drawPill(canvas, setRect, editMenu ? RoomLink.tr("MENU", "\u041c\u0415\u041d\u042e") : RoomLink.tr("RACE", "\u0413\u041e\u041d\u041a\u0410"), false);
        drawPill(canvas, resetRect, RoomLink.tr("RESET", "\u0421\u0411\u0420\u041e\u0421"), false);
        drawPill(canvas, doneRect, RoomLink.tr("DONE", "\u0413\u041e\u0422\u041e\u0412\u041e"), true);

        if (selected != null) {
            edge.setStrokeWidth(density * 2.5f);
            edge.setColor(0xFFFFFFFF);
            // The selection outline is a hexagon 6 dp outside the button's radius.
            hexagon(selected.cx, selected.cy, selected.r + density * 6f);
            canvas.drawPath(path, edge);
            float rowTop = top + 96f * density;
            smallerRect.set(cx - density * 150f, rowTop, cx - density * 60f, rowTop + 38f * density);
            biggerRect.set(cx + density * 60f, rowTop, cx + density * 150f, rowTop + 38f * density);
            drawPill(canvas, smallerRect, "\u2212", false);
            drawPill(canvas, biggerRect, "+", false);
            text.setTextSize(density * 15f);
            text.setColor(LABEL);
            canvas.drawText((selected.label.isEmpty() ? selected.id : selected.label)
                    + "  " + Math.round(selected.size * 100) + "%", cx, rowTop + 25f * density, text);
        } else {
            // Emptied rects match no point, so editTouch cannot resize when nothing is selected.
            smallerRect.setEmpty();
            biggerRect.setEmpty();
        }
    }

    /**
     * Tilt can only be registered once attached, so it is set up here as well as in
     * applyUiSettings.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTiltListener();
    }

    /**
     * Releases held keys and all listener registrations when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Runs before unregistering so a key held at detach time is not left pressed in the game.
        releaseAll();
        ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        InputManager inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        super.onDetachedFromWindow();
    }

    // A real external gamepad: gamepad and joystick sources with X/Y stick axes.
    private static boolean findGamepad(InputManager inputManager) {
        // Returns true on the first device that passes every check, false if none does.
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            // Virtual devices are skipped.
            if (device == null || device.isVirtual()) continue;
            int sources = device.getSources();
            // Both the gamepad and joystick source bits must be set; one alone does not count.
            if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) continue;
            if ((sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) continue;
            if (device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) == null
                    || device.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) == null)
                continue;

            // InputDevice.isExternal exists from Android 10, so on older versions built-in devices
            // that pass the other checks also count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !device.isExternal())
                continue;
            return true;
        }
        return false;
    }

    /**
     * Re-scans devices on any hot-plug event and recomputes whether buttons should hide.
     */
    private void updatePads() {
        InputManager inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        padAttached = inputManager != null && findGamepad(inputManager);
        updatePadMode();
    }

    /**
     * A pad counts as connected only when a physical one is attached and native code reports it
     * active; a change releases all keys and redraws, since buttons hide while connected.
     */
    private void updatePadMode() {
        boolean engine = false, analog = false;
        try {
            // If native code is unavailable the pad is treated as inactive, so the touch buttons
            // stay.
            engine = nativePadActive();
            analog = nativePadAnalog();
        } catch (UnsatisfiedLinkError ignored) {
            engine = false;
        }
        boolean connected = padAttached && engine;
        // The toast appears once per view, only for a connected pad not yet in analog mode.
        if (connected && !analog && !padHintShown) {
            padHintShown = true;
            Toast.makeText(getContext(), RoomLink.ru()
                            ? "Геймпад подключён. Аналоговый руль и вибрация — после перезапуска игры"
                            : "Gamepad connected. Analog steering and rumble after a restart of the game",
                    Toast.LENGTH_LONG).show();
        }
        // Returns early when nothing changed, so this 100 ms poll does not release keys held by
        // touch.
        if (connected == padConnected) return;
        releaseAll();
        padConnected = connected;
        invalidate();
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        updatePads();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        updatePads();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        updatePads();
    }

    /**
     * The editor replaces the normal overlay; otherwise the panel is drawn last so it covers the
     * buttons.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // In editor mode the gear, the FPS text and the panel are not drawn.
        if (editing) {
            drawEditor(canvas);
            return;
        }
        drawGear(canvas);
        if (showFps) drawPerf(canvas);
        for (Button b : buttons) if (visible(b)) drawButton(canvas, b);
        if (panelOpen) drawPanel(canvas);
    }

    /**
     * Native query for whether the game shows a menu; callers catch UnsatisfiedLinkError and fall
     * back to menu mode.
     */
    static native boolean nativeUiActive();

    /**
     * Accent color for outlines and released buttons; ORANGE marks pressed buttons and accent
     * pills.
     */
    private static final int ACCENT = 0xFFFFC20E;
    private static final int ACCENT_DIM = 0xFF7A5A08;
    private static final int ORANGE = 0xFFF7941D;
    private static final int INK = 0xFF0B0B0B;
    private static final int LABEL = 0xFFFFEAB0;

    /**
     * Builds a race button placed from a screen edge by dx and at fy of the height; reach becomes
     * the slide flag, and race buttons never repeat.
     */
    private static Button race(String id, String label, int keycode, int arrow, boolean reach,
                               boolean fromRight, float dx, float fy, float sizeDp) {
        return new Button(id, label, keycode, arrow, false, reach, false, fromRight,
                dx, false, 0f, sizeDp, .0f, fy);
    }

    /**
     * Builds a repeating 34 dp menu arrow placed from the bottom-left corner by dx and dy in dp.
     */
    private static Button menuArrow(String id, int keycode, int arrow, float dx, float dy) {
        return new Button(id, "", keycode, arrow, true, false, true, false,
                dx, true, dy, 34f, -1f, -1f);
    }

    /**
     * Native pad queries used by updatePadMode; it treats a missing method as no active pad.
     */
    static native boolean nativePadActive();

    static native boolean nativePadAnalog();

    /**
     * Native call that applies the FPS limit at once; 0 is the value for the None choice.
     */
    static native void nativeSetFpsLimit(int fps);

    static native float nativeFps();

    static native float nativeFrameMs();

    static native int nativeMemoryMiB();

    /**
     * Default index per setting, in the same order as the settings array; the entry -1 is for
     * Language.
     */
    private static final int[] DEFAULTS = {
            1, 2, 0, 0, 0, 1, 0,
            3, 1, 1, 0, -1, 0
    };
}
