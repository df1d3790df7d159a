/*
 * Opens the support channel named in the settings panel's header.
 */
package com.velvoria.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class SetupActivity
{
    // FLAG_ACTIVITY_NEW_TASK is required because ctx need not be an activity.
    static void openSupport(Context ctx)
    {
        try
        {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/exampledev_channel"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (Exception e)
        {
            // no app can open the link - report it
            Toast.makeText(ctx, "Telegram: " + e, Toast.LENGTH_LONG).show();
        }
    }
}
