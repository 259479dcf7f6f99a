/*
 * Opens a store page for the link in the Market238966_sublink string, choosing the URL form by
 * store. On Amazon it builds an app URI and a web fallback from the extracted id, with a market
 * app it opens the looked-up link, and otherwise it builds market and Play web URLs.
 */
package com.valdedor.bara;

import android.content.Context;
import android.widget.Toast;

public class Market238966 {

    public void runIntent(Context context) {
        String appId = context.getApplicationContext().getResources().getString(R.string.Market238966_sublink);
        if (StoreUtils.isAmazon()) {
            // On Amazon stores, use the package name extracted from the "appId"
            appId = StoreUtils.extractId(appId);
            // An empty extracted id shows a toast instead of opening anything.
            if (appId.length() > 0) {
                String amzApp = "amzn://apps/" + appId;
                String amzWeb = "http://www.amazon.com/gp/mas/dl/" + appId;
                StoreUtils.openUrl(context, amzApp, amzWeb);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreUtils.hasMarketApp()) {
            // Otherwise, open the link looked up for the "appId"
            appId = StoreUtils.findMarketId(context, appId);
            // A null or empty lookup opens nothing and shows no message.
            if (appId != null && !appId.equals("")) {
                StoreUtils.openUrl(context, appId, appId);
            }
        } else {
            // No store present, use the "appId" as a URL
            String gPlay = "market://" + appId;
            String gWeb;
            if (appId.startsWith("details?") || appId.startsWith("developer?")) {
                gWeb = "http://play.google.com/store/apps/" + appId;
            } else if (appId.startsWith("dev?")) {
                gWeb = "https://play.google.com/store/apps/" + appId;
            } else {
                gWeb = "http://play.google.com/store/" + appId;
            }
            StoreUtils.openUrl(context, gPlay, gWeb);
        }
    }
}
