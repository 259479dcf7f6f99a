package com.valdedor.bara;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links of the Market screens. Which store the app is built for is one of its plain
 * settings.
 */
public class StoreUtils {
    /** The app is published on Amazon's store. */
    static boolean amazon;
    /** Links go to a store app of its own rather than to a plain market:// URL. */
    static boolean marketApp;

    public static boolean isAmazon() {
        return amazon;
    }

    public static boolean hasMarketApp() {
        return marketApp;
    }

    /**
     * The package name of a link like "details?id=com.example.app&hl=en", or "" when it has none
     * (a developer or other link names no app).
     */
    public static String extractId(String link) {
        String id = link.startsWith("details?") ? Uri.parse("market://" + link).getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    /**
     * The market app's own URL for the link, e.g. "market://details?id=com.example.app", or null
     * when no installed app opens it.
     */
    public static String findMarketId(Context context, String link) {
        String url = "market://" + link;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A null from resolveActivity means no activity handles the URL, so callers get null and
        // can pick a web URL instead.
        return intent.resolveActivity(context.getPackageManager()) != null ? url : null;
    }

    /**
     * Opens url, or fallbackUrl when no activity takes the first; a toast says so when neither opens.
     */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only an Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                // Only ActivityNotFoundException is caught; any other failure from startActivity
                // propagates to the caller.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
