package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {

    public void runIntent(Context context) {

        String sl = context.getApplicationContext().getResources().getString(R.string.Googleplay_1614567848_553260f734_sublink);

        // Amazon links are built from the package name alone. If none can be extracted, a toast is
        // shown instead.
        if (StoreUtils.isAmazonStore()) {

            String pn = StoreUtils.extractPackageName(sl);

            if (pn.length() > 0) {
                StoreUtils.openLink(context, "amzn://apps/" + pn, "http://www.amazon.com/gp/mas/dl/" + pn);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (StoreUtils.isAlternateStore()) {
            String nativeLink = StoreUtils.getAlternateStoreLink(context, sl);
            // With no alternate-store link, nothing opens and no message is shown.
            if (nativeLink != null && !nativeLink.equals("")) {
                StoreUtils.openLink(context, nativeLink, nativeLink);
            }
        } else {
            StoreUtils.openLink(context, "market://" + sl, (sl.startsWith("details?") || sl.startsWith("developer?") ? "http://play.google.com/store/apps/" : (sl.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sl);
        }
    }
}
