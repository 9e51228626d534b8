/*
 * Tests GooglePlayLink.runIntent against each store setting held in StoreUtils. Robolectric's
 * package manager is told which VIEW intents resolve. Each test adds resolvers step by step and
 * reads back either the page opened or the toast shown. The StoreUtils fields are static and
 * shared by every test in the JVM, so the after-method puts back the GOOGLE_PLAY default and an
 * empty alternate link.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayLinkTest {
  private static final String PKG = "com.caldedex.djtruckolengbossremixterlengkapviral";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void onlyResolvingIntentsStart() {
    // With checks on, starting an intent that nothing resolves fails instead of being recorded, so
    // the fallback order between links can be seen.
    shadowOf(app).checkActivities(true);
  }

  @After
  public void googlePlayBuild() {
    StoreUtils.store = StoreUtils.GOOGLE_PLAY;
    StoreUtils.alternateStoreLink = "";
  }

  /**
   * Registers a fake activity that answers exactly a VIEW intent for this URL; its package and
   * class names are arbitrary.
   */
  private void installed(String url) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "store";
    info.activityInfo.name = "store.View";
    shadowOf(app.getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
  }

  /** Opens the store link as the app does, from context; returns the page opened, or null. */
  private String open(Context context) {
    new GooglePlayLink().runIntent(context);
    // Taking the next started activity consumes it, so each call sees only the start made by its
    // own runIntent.
    Intent started = shadowOf(app).getNextStartedActivity();
    return started == null ? null : started.getDataString();
  }

  @Test
  public void opensMarketThenWebPage() {
    // Nothing resolves yet, so no activity starts and the failure toast appears.
    assertNull(open(app));
    assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    installed("http://play.google.com/store/apps/details?id=" + PKG);
    assertEquals("http://play.google.com/store/apps/details?id=" + PKG, open(app));
    // Both links now resolve, and the market link wins over the web page.
    installed("market://details?id=" + PKG);
    assertEquals("market://details?id=" + PKG, open(app));
  }

  @Test
  public void amazonBuildOpensAmazonAppOrSaysItCannot() {
    StoreUtils.store = StoreUtils.AMAZON;
    installed("amzn://apps/" + PKG);
    assertEquals("amzn://apps/" + PKG, open(app));
    assertNull(ShadowToast.getLatestToast());
    // a build whose link is a developer page has no package
    Resources r = app.getResources();
    Resources devPage = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
      // Every string lookup, whatever the id, returns a developer-page link, which has no package
      // to open.
      @Override public String getString(int id) {
        return "developer?id=Caldedex";
      }
    };
    Context appWithDevPage = new ContextWrapper(app) {
      @Override public Resources getResources() {
        return devPage;
      }
    };
    assertNull(open(new ContextWrapper(app) {
      @Override public Context getApplicationContext() {
        return appWithDevPage;
      }
    }));
    assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void alternateStoreOpensItsLinkOrNothing() {
    StoreUtils.store = StoreUtils.ALTERNATE;
    assertNull(open(app));
    // The %s is filled with the package name, as the next two lines show.
    StoreUtils.alternateStoreLink = "appmarket://details?id=%s";
    installed("appmarket://details?id=" + PKG);
    assertEquals("appmarket://details?id=" + PKG, open(app));
    assertNull(ShadowToast.getLatestToast());
  }
}
