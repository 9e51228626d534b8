/*
 * Decides from static build settings which app store this build is for, and opens store links.
 * openLink tries the native store URI first, falls back to the web URL, and shows a toast only
 * when both fail. getAlternateStoreLink fills the alternate link template with the package named
 * in a store sublink, or with this app's own package when the sublink names none.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The store this build is for, and the opening of store links.
 */
public final class StoreUtils {
    public static final String GOOGLE_PLAY = "googleplay";
    public static final String AMAZON = "amazon";
    public static final String ALTERNATE = "alternate";

    /** Settings of the build: the store it is for (Google Play unless it says otherwise) and, for
     * an alternate store, this app's link there ("%s" stands for the package; "" when none). */
    static String store = GOOGLE_PLAY;
    static String alternateStoreLink = "";

    private StoreUtils() {
    }

    public static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    public static boolean isAlternateStore() {
        return ALTERNATE.equals(store);
    }

    /**
     * @return the package name in a link such as "details?id=com.example.app", "" when there is
     * none (as in "developer?id=Name").
     */
    public static String extractPackageName(String sublink) {
        // q is -1 for a null sublink, and the guard below short-circuits on it, so null returns ""
        // without being dereferenced.
        int q = sublink == null ? -1 : sublink.indexOf('?');
        // Only a path part ending in "details" carries a package, so "developer?id=Name" stops
        // here and gives "".
        if (q < 0 || !sublink.substring(0, q).endsWith("details")) return "";
        // Returns the first id parameter's value: "details?id=com.a&hl=en" splits into "id=com.a"
        // and "hl=en", giving "com.a"; with no id parameter the loop ends and "" follows.
        for (String param : sublink.substring(q + 1).split("&")) {
            if (param.startsWith("id=")) return param.substring(3);
        }
        return "";
    }

    /**
     * Opens nativeUrl, or webUrl when no app takes nativeUrl; shows unable_to_open_market_link
     * when neither opens.
     */
    public static void openLink(Context context, String nativeUrl, String webUrl) {
        if (!view(context, nativeUrl) && !view(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets the activity start even when context is not an Activity, for
        // example the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Reporting false instead of throwing is what lets openLink move on to the web URL.
            return false;
        }
    }

    /**
     * @return the alternate store's link for this app, from the build's settings; "" when it has
     * none.
     */
    public static String getAlternateStoreLink(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        // Every "%s" is replaced: template "store/%s" with sublink "details?id=com.a" gives
        // "store/com.a", and a sublink naming no package gives "store/" plus this app's package;
        // an empty template stays "".
        return alternateStoreLink.replace("%s", packageName.length() > 0 ? packageName : context.getPackageName());
    }
}
