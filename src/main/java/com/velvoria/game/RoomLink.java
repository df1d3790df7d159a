/*
 * Turns shared text into a normalized room code for native code, and keeps the UI language choice
 * that tr uses across the app. join runs extractCode and passes any result to nativeJoin. initLang
 * has to run before tr for the saved choice to apply; otherwise the system locale decides.
 */
package com.velvoria.game;

import android.content.Context;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Room codes arrive either inside a flatout2re://join/ link or as a bare code in plain text.
final class RoomLink
{
    private static final Pattern LINK = Pattern.compile("flatout2re://join/([A-Za-z0-9\\-]+)", Pattern.CASE_INSENSITIVE);
    // two groups of four characters, optionally split by '-' or ' '; 0, 1, I, L and O are
    // excluded in either case
    private static final Pattern CODE = Pattern.compile("(?<![A-Za-z0-9])([2-9A-HJKMNP-Za-hjkmnp-z]{4})[- ]?([2-9A-HJKMNP-Za-hjkmnp-z]{4})(?![A-Za-z0-9])");

    private RoomLink() {}

    static void join(String text)
    {
        String code = extractCode(text);

        if (code != null)
            try
            {
                nativeJoin(code);
            }
            catch (UnsatisfiedLinkError e)
            {
                // native library not loaded - nothing to join
            }
    }

    // UI language from the "controls" prefs: -1 follows the system locale, 0 is Russian
    private static int lang = -1;

    static void initLang(Context ctx)
    {
        lang = ctx.getSharedPreferences("controls", Context.MODE_PRIVATE).getInt("ui_lang", -1);
    }

    static boolean ru()
    {
        // Negative follows the locale, 0 means Russian, and any positive value means English.
        return lang < 0 ? Locale.getDefault().getLanguage().equals("ru") : lang == 0;
    }

    static String tr(String en, String ru)
    {
        return ru() ? ru : en;
    }

    // normalized upper-case CODE-CODE from plain text, or null
    static String extractCode(String text)
    {
        if (text == null)
            return null;

        Matcher l = LINK.matcher(text);
        String tail = l.find() ? l.group(1) : text;
        Matcher c = CODE.matcher(tail);

        return c.find() ? (c.group(1) + "-" + c.group(2)).toUpperCase(Locale.ROOT) : null;
    }

    private static native boolean nativeJoin(String code);
}
