package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablet devices, adjusts its column count so that the width of each
 * column approximates a width derived from the device's screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Weak so a detached RecyclerView is not kept alive. It is empty until attached and cleared on
   * detach, which makes calculateSpanCount return its input.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  /**
   * Mirrors the superclass span count and is updated through the setSpanCount override.
   */
  protected int spanCount;
  /**
   * The span count given to the constructor, from which every adjustment starts.
   */
  protected final int requestedSpanCount;

  /**
   * Constructor for ColumnGridLayoutManager.
   *
   * @param context   of the app, typically an activity.
   * @param spanCount initial number of columns.
   */
  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    requestedSpanCount = spanCount;
  }

  /**
   * Adjusts span count so that the width of each column best approximates the screen width
   * divided by the given span count, searching upward from the given span count.
   *
   * @param spanCount estimated span count, before it is adjusted.
   * @return adjusted span count, which is one of the following:
   * <ul>
   * <li>on a tablet device, the span count whose column width best approximates the screen
   * width divided by the given span count.</li>
   * <li>the given span count, if the device is not a tablet, the RecyclerView is no longer
   * attached, or the RecyclerView's width is 0.</li>
   * </ul>
   */
  protected final int calculateSpanCount(int spanCount) {
    // spanCount must be at least 1, since it divides the screen width below.
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) return spanCount;
    final int viewWidth = recyclerView.getWidth();
    // if view width is 0, postpone operation until the view completes its first layout pass
    if (0 == viewWidth) {
      // The listener removes itself on its first call. If the width is still 0 then, another one
      // is registered.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return spanCount;
    }
    Context context = recyclerView.getContext();
    if (DeviceUtils.isTablet(context)) { // tablet device
      int screenWidth = DeviceUtils.getScreenWidth(context);
      // Example: screen 1200, spanCount 3, target 400. View 2000: 3→666 (diff 266), 4→500 (100),
      // 5→400 (0), 6→333 (67, above the previous), so the search stops and 5 wins.
      int defaultColumnWidth = screenWidth / spanCount;
      int minDiff = Integer.MAX_VALUE;
      int bestSpanCount = spanCount;
      // Candidates run from spanCount to spanCount + 8.
      int searchRange = 9;
      int diffAtPrevSpanCount = Integer.MAX_VALUE;
      // search for best span count within search range, upward from initial span count
      for (int ix = 0; ix < searchRange; ix++) {
        int candidate = spanCount + ix;
        // Column width only shrinks as the candidate grows, so a view no wider than the screen
        // keeps the given count.
        int candidateColumnWidth = viewWidth / candidate;
        int diff = Math.abs(candidateColumnWidth - defaultColumnWidth);
        if (diff < minDiff) {
          minDiff = diff;
          bestSpanCount = candidate;
        } else if (diff > diffAtPrevSpanCount) {
          break;  // break because column width is only diverging from the range being sought
        }
        diffAtPrevSpanCount = diff;
      }
      spanCount = bestSpanCount;
    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<RecyclerView>(view);
    // Recomputed on every attach, starting from the span count given to the constructor.
    setSpanCount(calculateSpanCount(requestedSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  /**
   * Global layout listener that updates the span count for the layout manager that manages
   * the RecyclerView to which this class is attached, once that RecyclerView
   * completes its first layout pass. This takes place in onGlobalLayout().
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView view) {
      recyclerView = view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // Runs once, then resets the span count of the view's layout manager, which must still be a
      // GridLayoutManager, from the span count given to this manager's constructor.
      // removeOnGlobalLayoutListener exists only from Jelly Bean on. Older versions need the
      // deprecated name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) recyclerView.getLayoutManager())
          .setSpanCount(calculateSpanCount(requestedSpanCount));
    }
  }
}
