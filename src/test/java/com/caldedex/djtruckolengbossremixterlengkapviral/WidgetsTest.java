/*
 * Checks the app's list widgets under Robolectric device configurations. It covers
 * ColumnGridLayoutManager's span count on a tablet and a phone and before and after the first
 * layout, DetachingRecyclerView dropping its adapter when removed, and a preference row whose
 * title wraps. JUnit makes a new instance per test, so each test hosts its views in a fresh plain
 * Activity.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * Runs pending main-looper work, including the layout pass that follows setContentView.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lays out list, then gives it a grid of 3 columns, attached twice as when a fragment returns. */
  private int spanCountOnLaidOutList() {
    RecyclerView list = new RecyclerView(activity);
    // The list is laid out first, so it has a size when the grid is attached.
    activity.setContentView(list);
    idle();
    ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
    list.setLayoutManager(grid);
    // Detaching and reattaching the same manager must keep the computed span, not restore the
    // constructor's 3.
    list.setLayoutManager(null);
    list.setLayoutManager(grid);
    return grid.getSpanCount();
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
  public void tabletInLandscapeGetsComputedColumns() {
    // screen 800 / 3 = 266 wide columns; a 1280 wide list fits 5 of 256
    assertEquals(5, spanCountOnLaidOutList());
  }

  @Test
  @Config(qualifiers = "w800dp-h480dp-normal-land-mdpi")
  public void phoneKeepsItsColumns() {
    // A normal-size phone keeps the given 3 columns even in landscape.
    assertEquals(3, spanCountOnLaidOutList());
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
  public void listNotLaidOutIsRecomputedAfterFirstLayout() {
    RecyclerView list = new RecyclerView(activity);
    ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
    list.setLayoutManager(grid);
    activity.setContentView(list);
    // Before the first layout the list has no width, so the span is still the constructor's.
    assertEquals(3, grid.getSpanCount());
    idle();
    // The first layout pass recomputes the span to 5.
    assertEquals(5, grid.getSpanCount());
  }

  @Test
  public void detachingListDropsItsAdapter() {
    DetachingRecyclerView list = new DetachingRecyclerView(activity);
    // Without a layout manager no rows are laid out and the child count would stay 0.
    list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
    list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
      }
      @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
      @Override public int getItemCount() { return 4; }
    });
    activity.setContentView(list);
    idle();
    // All four items are bound and attached before the list is removed.
    assertEquals(4, list.getChildCount());
    ((ViewGroup) list.getParent()).removeView(list);
    // Removal from its parent detaches the list from the window, and the adapter is then gone.
    assertNull(list.getAdapter());
  }

  /**
   * Public and static, so the fragment manager can instantiate it by reflection when restoring.
   */
  public static class Prefs extends PreferenceFragmentCompat {
    @Override public void onCreatePreferences(Bundle state, String rootKey) {
      setPreferencesFromResource(R.xml.checkbox_preferences, rootKey);
    }
  }

  @Test
  public void customCheckboxTitleWraps() {
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    Prefs prefs = new Prefs();
    // commitNow adds the fragment synchronously, so its list exists before idle lays it out.
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, prefs).commitNow();
    idle();
    RecyclerView list = prefs.getListView();
    // The first row is taken as the custom checkbox and the second as the plain one.
    TextView custom = list.getChildAt(0).findViewById(android.R.id.title);
    TextView plain = list.getChildAt(1).findViewById(android.R.id.title);
    // Equal titles leave the single-line setting as the only difference under test.
    assertEquals(custom.getText(), plain.getText());
    // Robolectric lays text out on one line on every platform, so the single-line setting is checked
    assertFalse(custom.isSingleLine());
    assertTrue(plain.isSingleLine());
  }
}
