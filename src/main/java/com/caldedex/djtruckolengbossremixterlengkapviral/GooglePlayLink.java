/*
 * Opens the store page named by a string resource in whichever store the build targets: Amazon
 * through a package name, an alternate store through its own link, and otherwise Google Play. In
 * each case StoreUtils receives a native link and a web link.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {

    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1614567848_553260f734_sublink);

        if (StoreUtils.isAmazonStore()) {

            String packageName = StoreUtils.extractPackageName(sublink);

            // Without a package name no link can be built, so a toast is shown instead.
            if (packageName.length() > 0) {
                StoreUtils.openLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (StoreUtils.isAlternateStore()) {
            String nativeLink = StoreUtils.getAlternateStoreLink(context, sublink);
            // A null or empty alternate link opens nothing and shows no message.
            if (nativeLink != null && !nativeLink.equals("")) {
                StoreUtils.openLink(context, nativeLink, nativeLink);
            }
        } else {
            StoreUtils.openLink(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);
        }
    }
}
