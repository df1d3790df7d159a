/*
 * Hosts the game on SDL, choosing which native libraries SDL loads and preparing the process for
 * them. getLibraries picks the game build from the CPU flags read by modernCpu, and the D3D9
 * wrapper from dxvkLibrary. dxvkLibrary weighs the bundled library files, fo2re.ini read through
 * iniValue, marker files in the external files dir and the reported Vulkan level. Choices and
 * paths reach native code as environment variables set in onCreate and dxvkLibrary. After startup
 * a touch-control overlay and a credit label are added, and join codes from the launching intent
 * or any later intent go to RoomLink.
 */
package com.velvoria.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class GameActivity extends SDLActivity
{
    // Set once the activity is created, cleared when it is destroyed.
    static volatile boolean running;

    // SDL2, the chosen D3D9 wrapper, then the game: main_v80 on CPUs without atomics+lrcpc
    // when that build is bundled, main otherwise.
    @Override
    protected String[] getLibraries()
    {
        // Looked up in the installed native library dir, so on a CPU lacking atomics or lrcpc the
        // main build is still used when main_v80 is not packaged.
        boolean hasMainV80 = new File(getApplicationInfo().nativeLibraryDir, "libmain_v80.so").exists();

        String dxvk = dxvkLibrary();

        if (!modernCpu() && hasMainV80)
            return new String[] {
                "SDL2",
                dxvk,
                "main_v80"
            };
        else
            return new String[] {
                "SDL2",
                dxvk,
                "main"
            };
    }

    // Which bundled D3D9 wrapper to preload:
    //   dxvk_d3d9_110   DXVK 1.10
    //   dxvk_d3d9_19    DXVK 1.9
    //   dxvk_d3d9       DXVK 2, the default
    // The "dxvk_version" key in fo2re.ini forces a choice.
    private String dxvkLibrary()
    {
        File libDir = new File(getApplicationInfo().nativeLibraryDir);
        boolean have110 = new File(libDir, "libdxvk_d3d9_110.so").exists();
        boolean have19 = new File(libDir, "libdxvk_d3d9_19.so").exists();

        // Without either DXVK 1 build there is nothing to choose, so neither the ini nor any
        // marker is read.
        if (!have110 && !have19)
            return "dxvk_d3d9";

        // An empty string when the dir, file or key is absent; it matches none of the values
        // tested below, so nothing counts as forced.
        String forced = iniValue("dxvk_version");

        if (forced.equals("2"))
            return "dxvk_d3d9";

        File ext = getExternalFilesDir(null);
        boolean force110 = forced.equals("110") || forced.equals("1.10");
        boolean force19 = forced.equals("19") || forced.equals("1.9");

        File dxvk19Marker = ext != null ? new File(ext, "dxvk19_auto") : null;

        boolean prefer19 = dxvk19Marker != null && dxvk19Marker.exists();

        // Device checks run only when nothing is forced and either the dxvk19_auto marker is
        // absent or FO2RE_CUSTOM_DRIVER is set; otherwise the code goes straight to choosing
        // between the DXVK 1 builds.
        if (!force110 && !force19 && (!prefer19 || Os.getenv("FO2RE_CUSTOM_DRIVER") != null))
        {
            File turnipFailedMarker = ext != null ? new File(ext, "turnip_failed") : null;

            boolean turnipFailed = turnipFailedMarker != null && turnipFailedMarker.exists();

            // The kgsl device node only counts while no turnip_failed marker exists; with the
            // marker such a device is judged by its Vulkan level like any other.
            boolean hasQualcommKmd = new File("/dev/kgsl-3d0").exists() && !turnipFailed;

            // Qualcomm kgsl devices and FO2RE_CUSTOM_DRIVER keep DXVK 2
            if (hasQualcommKmd || Os.getenv("FO2RE_CUSTOM_DRIVER") != null)
                return "dxvk_d3d9";

            PackageManager pm = getPackageManager();

            // only devices with Vulkan 1.1 but not 1.3 go on to DXVK 1
            if (!pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x401000)
                || pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x403000))
                return "dxvk_d3d9";
        }

        // Reached only when DXVK 1 is wanted: it was forced, the dxvk19_auto marker is present, or
        // the device has Vulkan 1.1 but not 1.3.
        boolean hasVulkan12 = getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x402000);

        boolean avoid110 = ext != null && new File(ext, "dxvk110_failed").exists();

        if (!hasVulkan12 && !force110)
            avoid110 = true; // without Vulkan 1.2, DXVK 1.10 only when forced

        // Example with both builds present, nothing forced and no failure marker: a device
        // reporting Vulkan 1.2 gets 1.10, and one without it gets 1.9. When 1.10 is the only DXVK
        // 1 build, it is used even if avoided.
        boolean use110 = have110 && !force19 && (force110 || !avoid110 || !have19);

        // Only happens when 1.9 is forced but just the 1.10 build is packaged; DXVK 2 is used
        // then.
        if (!use110 && !have19)
            return "dxvk_d3d9";

        // tell the native side which DXVK 1 wrapper was picked
        try
        {
            Os.setenv(use110 ? "FO2RE_DXVK110" : "FO2RE_DXVK19", "1", true);
        }
        catch (ErrnoException e)
        {
            // The environment then cannot name a DXVK 1 pick, so DXVK 2 is loaded rather than a
            // wrapper the variable does not announce.
            return "dxvk_d3d9";
        }

        return use110 ? "dxvk_d3d9_110" : "dxvk_d3d9_19";
    }

    /**
     * Returns the trimmed value of the first line whose trimmed key equals key exactly, case
     * included, or an empty string if no line matches or fo2re.ini cannot be read.
     */
    private String iniValue(String key)
    {
        File ext = getExternalFilesDir(null);

        if (ext == null)
            return "";

        try (BufferedReader in = new BufferedReader(new FileReader(new File(ext, "fo2re.ini"))))
        {
            String line;

            while ((line = in.readLine()) != null)
            {
                // Drops everything from the first '#' or ';', so 'dxvk_version = 1.9 ; test' gives
                // '1.9'.
                line = line.split("[#;]", 2)[0];

                int eq = line.indexOf('=');

                if (eq > 0 && line.substring(0, eq).trim().equals(key))
                    return line.substring(eq + 1).trim();
            }
        }
        catch (IOException e)
        {
        }

        return "";
    }

    // True when every "Features" line in /proc/cpuinfo lists both "atomics" and "lrcpc".
    private static boolean modernCpu()
    {
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo")))
        {
            int capableCores = 0;
            String line;

            while ((line = in.readLine()) != null)
            {
                if (!line.startsWith("Features"))
                    continue;

                int colon = line.indexOf(':');

                List<String> flags = Arrays.asList(line.substring(colon + 1).trim().split("\\s+"));

                // A single Features line missing either flag decides the answer, so the CPU counts
                // as modern only if every listed core has both.
                if (!flags.contains("atomics") || !flags.contains("lrcpc"))
                    return false;

                capableCores++;
            }

            // With no Features line at all, or if cpuinfo cannot be read, the result is false,
            // which selects main_v80 when that build exists.
            return capableCores > 0;
        }
        catch (IOException e)
        {
        }

        return false;
    }

    @Override
    protected SDLSurface createSDLSurface(Context context)
    {
        return new GameSurface(context);
    }

    // When the activity is really finishing (not on a configuration change), end the whole
    // process.
    @Override
    protected void onDestroy()
    {
        // Cleared first, because when finishing, killProcess ends this process at once and
        // super.onDestroy is not reached.
        running = false;

        if (isFinishing())
            android.os.Process.killProcess(android.os.Process.myPid());

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Before super, so tr() already knows the UI language.
        RoomLink.initLang(this);

        try
        {
            // Set before super.onCreate, which in SDLActivity loads the native libraries and
            // starts the game, so the values are in the environment by then. A failing setenv
            // skips the remaining ones, but startup goes on.
            Os.setenv("FO2RE_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
            Os.setenv("FO2RE_CREDIT", "FlatOut 2 Android port by ExampleDev", true);

            File ext = getExternalFilesDir(null);

            if (ext != null)
                Os.setenv("FO2RE_DATA_DIR", ext.getAbsolutePath(), true);

            // The GPU driver setting in the panel, index 1 (Own) by default there, read by
            // dxvkLibrary.
            if (getSharedPreferences("controls", Context.MODE_PRIVATE).getInt("gpu_driver", 1) == 1)
                Os.setenv("FO2RE_CUSTOM_DRIVER", "1", true);
        }
        catch (ErrnoException e)
        {
        }

        super.onCreate(savedInstanceState);
        running = true;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        addContentView(new TouchControls(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // a join link that started the activity
        handleJoin(getIntent());

        Toast.makeText(this, "FlatOut 2 Android port by ExampleDev", Toast.LENGTH_LONG).show();

        TextView credit = new TextView(this);
        credit.setText("FlatOut 2 Android port by ExampleDev");
        credit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 8f);
        credit.setTextColor(0x99FFFFFF);
        credit.setShadowLayer(3f, 1f, 1f, 0xCC000000);
        credit.setClickable(false);
        credit.setFocusable(false);

        // 6 dp in pixels, e.g. 18 px at density 3.
        int creditPad = (int) (getResources().getDisplayMetrics().density * 6f);

        credit.setPadding(creditPad, creditPad, creditPad, creditPad);
        addContentView(credit, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL));
    }

    // A "join" extra carries a room link or code; it is consumed once and handed to
    // RoomLink.join after a 1.5s delay.
    private void handleJoin(Intent intent)
    {
        if (intent == null)
            return;

        String code = intent.getStringExtra("join");

        if (code == null)
            return;

        // Removed so the same intent cannot start a second join if it is handled again.
        intent.removeExtra("join");

        new Handler(Looper.getMainLooper()).postDelayed(() -> RoomLink.join(code), 1500);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent, whose join extra handleJoin then
        // consumes.
        setIntent(intent);
        handleJoin(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Android Back is sent to the game as an Escape press and release.
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
    }
}
