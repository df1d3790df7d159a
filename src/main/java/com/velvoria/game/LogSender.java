/*
 * send runs collect on a background thread, then posts a share chooser for this provider's content
 * URI back to the main thread. collect rewrites a single zip in the cache dir. It fills the zip
 * with chosen files from the external files dir, a logcat dump and a device.txt that includes
 * heat's readings. openFile and query both resolve to that same cache file, so a share serves
 * whatever the most recent collect wrote. The provider only reads: insert, update and delete
 * change nothing.
 */
package com.velvoria.game;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Diagnostics bundle for bug reports: logs + device identity + recent logcat + heat data,
// zipped in the cache dir and served through this provider so the share sheet streams it
// to whatever app the user picks.

public class LogSender extends ContentProvider
{
    /**
     * The share URI is built from this, so it has to equal the authority the provider is
     * registered under.
     */
    static final String AUTHORITY = "com.velvoria.game.logs";
    static final String ZIP = "flatout2-logs.zip";

    static void send(Context ctx)
    {
        Toast.makeText(ctx, RoomLink.tr("Collecting logs...", "Собираю логи..."), Toast.LENGTH_SHORT).show();

        // Collecting and logcat can take a while, so they run off the main thread; toasts and
        // startActivity are posted back to the main looper.
        new Thread(() -> {
            try
            {
                collect(ctx);
                Intent i = new Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + AUTHORITY + "/" + ZIP))
                    .putExtra(Intent.EXTRA_SUBJECT, "FlatOut 2 Android logs")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // ClipData carries the read grant for the stream to the chosen app
                i.setClipData(ClipData.newRawUri(ZIP, i.getParcelableExtra(Intent.EXTRA_STREAM)));
                // FLAG_ACTIVITY_NEW_TASK is required because ctx need not be an activity.
                Intent chooser = Intent.createChooser(i, RoomLink.tr("Send logs", "Отправить логи"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                new Handler(Looper.getMainLooper()).post(() -> {
                    try
                    {
                        ctx.startActivity(chooser);
                    }
                    catch (Exception e)
                    {
                        // the chooser could not be started - report it
                        Toast.makeText(ctx, RoomLink.tr("Logs: ", "Логи: ") + e, Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (Exception e)
            {
                new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(ctx, RoomLink.tr("Could not collect the logs: ", "Не удалось собрать логи: ") + e + (e.getCause() != null ? " / " + e.getCause() : ""), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Overwrites the zip on each call. Absent or unreadable files are skipped, and a failing file
     * or logcat is only logged, so a partial bundle is still produced. A failure opening the zip
     * or writing device.txt is thrown to the caller.
     */
    static File collect(Context ctx) throws Exception
    {
        File ext = ctx.getExternalFilesDir(null);
        File zip = new File(ctx.getCacheDir(), ZIP);

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)))
        {
            List<String> files = new ArrayList<>(Arrays.asList(
                "fo2-native.log", "fo2-native.prev.log", "fo2re.ini", "game/Savegame/options.cfg"));

            // If the dir is missing or cannot be listed, only the fixed names are tried.
            String[] names = ext != null ? ext.list() : null;

            if (names != null)
                for (String n : names)
                    if (n.endsWith("_d3d9.log"))
                        files.add(n);

            for (String n : files)
            {
                File f = new File(ext, n);

                if (!f.isFile() || !f.canRead())
                    continue;

                try (InputStream in = new FileInputStream(f))
                {
                    // Entries keep only the file name, so game/Savegame/options.cfg lands as
                    // options.cfg at the zip root.
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    copy(in, zos);
                    zos.closeEntry();
                }
                catch (Exception e)
                {
                    Log.w("velvoria", "logs: " + n + ": " + e);
                }
            }

            // recent logcat
            try
            {
                // -d dumps the buffer and exits instead of following it, -t 40000 keeps the last
                // 40000 lines, and threadtime adds time and thread ids.
                Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime", "-t", "40000" });
                zos.putNextEntry(new ZipEntry("logcat.txt"));
                try (InputStream in = p.getInputStream())
                {
                    copy(in, zos);
                }
                zos.closeEntry();
            }
            catch (Exception e)
            {
                Log.w("velvoria", "logs: logcat: " + e);
            }

            StringBuilder sb = new StringBuilder();
            // SOC_MODEL exists only from API 31, so older systems report Build.HARDWARE.
            sb.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")")
                .append(", ").append(Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
                .append(", ").append(Build.SUPPORTED_ABIS[0]).append('\n');
            sb.append("app ").append(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName).append('\n');
            sb.append(heat(ctx));

            zos.putNextEntry(new ZipEntry("device.txt"));
            zos.write(sb.toString().getBytes("UTF-8"));
            zos.closeEntry();
        }

        return zip;
    }

    /**
     * Each reading goes on its own line. An exception is written into the text rather than failing
     * the bundle, and any lines gathered before it are kept.
     */
    private static String heat(Context ctx)
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            if (Build.VERSION.SDK_INT >= 29)
                sb.append("thermal status ").append(((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).getCurrentThermalStatus()).append('\n');

            // With a null receiver this only returns the current sticky battery broadcast,
            // registering nothing.
            Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // EXTRA_TEMPERATURE is in tenths of a degree, so 315 is written as 31.5 C; the level
            // falls back to -1 when absent.
            if (b != null)
                sb.append("battery ").append(b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f).append(" C, ")
                    .append(b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)).append("%, plugged ")
                    .append(b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)).append('\n');
        }
        catch (Exception e)
        {
            sb.append("heat: ").append(e).append('\n');
        }

        return sb.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[65536];
        int n;

        // Ends when read returns -1 at end of stream.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    // ContentProvider
    @Override
    public boolean onCreate()
    {
        return true;
    }

    private File file()
    {
        return new File(getContext().getCacheDir(), ZIP);
    }

    @Override
    public String getType(Uri uri)
    {
        return "application/zip";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Only the zip's name is served; any other last path segment fails.
        if (!ZIP.equals(uri.getLastPathSegment()))
            throw new FileNotFoundException(uri.toString());

        // Opened read-only whatever mode is requested.
        return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort)
    {
        MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // Gives receiving apps a display name and size; the size is 0 while no zip has been
        // written.
        c.addRow(new Object[] { ZIP, file().length() });
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a)
    {
        // Writes are unsupported: update and delete report zero rows, and insert returns null.
        return 0;
    }

    @Override
    public int delete(Uri uri, String s, String[] a)
    {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v)
    {
        return null;
    }
}
