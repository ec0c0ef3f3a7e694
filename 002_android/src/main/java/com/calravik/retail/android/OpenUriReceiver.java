/*
 * When a broadcast arrives, opens the data string of the FilterableNotification it carries. An
 * empty string launches this app's own launch intent, and any other string is parsed as a URI and
 * opened with ACTION_VIEW. Null data does nothing. Errors thrown while building or starting the
 * intent are logged rather than rethrown.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.util.Logger;

public final class OpenUriReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FilterableNotification fn = intent.getParcelableExtra("notification");
        
        String url = fn.getData();
        if (url == null) {
            return;
        }
        
        try {
            Intent i = createOpenIntent(context, url);
            // The flags are set again here, so the launch-intent path also gets NEW_TASK, which a
            // receiver's context needs in order to start an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
        } catch (Throwable error) {
            Logger.error(context, "Plot/OpenUriReceiver", "Error opening URI: " + fn.getData(), error);
        }
    }

    private static Intent createOpenIntent(Context context, String url) {
        if ("".equals(url)) {
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        else {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return i;
        }
    }
}
