/*
 * Checks which D3D9 wrapper GameActivity.getLibraries returns in its second slot, given a
 * fo2re.ini line, an optional marker file in the external files dir and the set of wrapper
 * libraries present. Each case goes through pick, which builds a fresh library dir and activity,
 * so cases share nothing but the external files dir, which pick empties first.
 */
package com.velvoria.game;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The D3D9 wrapper getLibraries picks; this machine reports no Vulkan level and no kgsl device.
@RunWith(RobolectricTestRunner.class)
public class DxvkTest
{
    /**
     * Creates an empty lib<name>.so for each name in libs, points nativeLibraryDir at that dir and
     * only constructs the activity, so nothing is loaded.
     */
    String pick(String ini, String marker, String... libs) throws Exception
    {
        File dir = Files.createTempDirectory("lib").toFile();

        for (String lib : libs)
            new File(dir, "lib" + lib + ".so").createNewFile();

        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).get();
        File ext = activity.getExternalFilesDir(null);

        // Without this, a marker or ini left by an earlier pick in the same test would change the
        // result.
        for (File f : ext.listFiles())
            f.delete();

        Files.write(new File(ext, "fo2re.ini").toPath(), ini.getBytes());

        if (marker != null)
            new File(ext, marker).createNewFile();

        // Slot 1 is the wrapper, between SDL2 and main.
        return activity.getLibraries()[1];
    }

    @Test
    public void forcedVersionsAndMarkersChooseTheWrapper() throws Exception
    {
        // Forcing 1.9 with no variant library present falls back to plain dxvk_d3d9.
        assertEquals("dxvk_d3d9", pick("dxvk_version = 1.9", null));
        assertEquals("dxvk_d3d9", pick("dxvk_version = 2", "dxvk19_auto", "dxvk_d3d9_110", "dxvk_d3d9_19"));
        // The value is read up to the trailing comment, and earlier keys are ignored: 1.10 picks
        // the _110 library.
        assertEquals("dxvk_d3d9_110", pick("x = 1\ndxvk_version = 1.10 ; tried", null, "dxvk_d3d9_110", "dxvk_d3d9_19"));
        // 19 with no dot or spaces counts as forcing 1.9.
        assertEquals("dxvk_d3d9_19", pick("dxvk_version=19", null, "dxvk_d3d9_110", "dxvk_d3d9_19"));
        // without Vulkan 1.1 nothing unforced leaves DXVK 2
        assertEquals("dxvk_d3d9", pick("", null, "dxvk_d3d9_110", "dxvk_d3d9_19"));
        // keys match case and all
        assertEquals("dxvk_d3d9", pick("DXVK_VERSION = 19\n# dxvk_version = 19", null, "dxvk_d3d9_110", "dxvk_d3d9_19"));
    }

    @Test
    public void theDxvk19MarkerAvoids110WithoutVulkan12() throws Exception
    {
        // With the marker and both variants present, 1.9 is chosen.
        assertEquals("dxvk_d3d9_19", pick("", "dxvk19_auto", "dxvk_d3d9_110", "dxvk_d3d9_19"));
        // 1.10 alone is used even when avoided, but not when 1.9 is forced
        assertEquals("dxvk_d3d9_110", pick("", "dxvk19_auto", "dxvk_d3d9_110"));
        // Forcing 1.9 with only the 1.10 library present gives plain dxvk_d3d9, not 1.10.
        assertEquals("dxvk_d3d9", pick("dxvk_version = 19", null, "dxvk_d3d9_110"));
    }
}
