/*
 * Listens, while registered, for broadcasts whose action is the app's package name, and ends the
 * current rich-media banner show for each one. register and unregister do nothing when repeated,
 * because registeredContext tracks whether the receiver is registered. onReceive clears the
 * showing flag. On a click it also records the banner, logs the click on a new thread and opens
 * the banner's tracked redirect address. It then reports completion to the listener.
 */
package com.pelvevan.sdk.richmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;

/**
 * Receives the close and click broadcasts of {@link AMRichMediaActivity} (action: the package
 * name) while a rich-media session runs, and ends the banner's show.
 */
class AMRichMediaReceiver extends BroadcastReceiver {
    private static final String TAG = "AM_RichMediaReceiver";
    private Context registeredContext;

    void register() {
        if (registeredContext == null) {
            // The application context is kept, so the registration is not tied to one activity's
            // context.
            registeredContext = PelveVanSdk.getContext().getApplicationContext();
            IntentFilter filter = new IntentFilter(registeredContext.getPackageName());
            // From Android 13 a receiver must declare whether it is exported; not exported keeps
            // broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registeredContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registeredContext.registerReceiver(this, filter);
            }
        }
    }

    void unregister() {
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(this);
            registeredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final AMRichMedia richMedia = AMRichMedia.getInstance();
        final int bannerId = intent.getIntExtra("bannerId", 0);
        // A missing closeButton extra defaults to true, so an intent without it counts as a close,
        // not a click.
        boolean clicked = !intent.getBooleanExtra("closeButton", true);
        AMLogger.d(TAG, "banner " + bannerId + (clicked ? " clicked" : " closed"));
        richMedia.setIsShowing(false);
        if (clicked) {
            richMedia.setIsBannerClicked(bannerId);
            final String language = richMedia.getCurrentLanguage();
            // Logging runs on its own thread, as for a show, so the main thread is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    richMedia.logger.logClick(bannerId, language);
                }
            }).start();
            AMRichmediaBanner banner = richMedia.getBannersMap().get(bannerId);
            if (banner != null) {
                // The redirect address goes through logger.trackUrl before it is opened. A banner
                // id not in the map opens nothing, but completion is still reported below.
                Intent view = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(richMedia.logger.trackUrl(banner.getRedirectUrl())));
                // Needed because the receiver's context may not be an activity.
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(view);
            }
        }
        // The listener always hears showed=true from here, with clicked telling a close from a
        // click.
        if (richMedia.amRichMediaCompletionListener != null) {
            richMedia.amRichMediaCompletionListener.completion(true, clicked);
        }
    }
}
