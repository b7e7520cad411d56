package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its column count to the width of the
 * attached RecyclerView on tablets. The span count is recomputed when the
 * manager is attached to its view.
 */
public class ColumnGridLayoutManager
  extends GridLayoutManager
{
  /**
   * Span count passed to {@link GridLayoutManager#setSpanCount(int) setSpanCount}.
   * Used to cache it.
   */
  protected int spanCount;
  /**
   * Span count passed to the constructor, from which every recomputation starts.
   */
  protected final int originalSpanCount;
  /**
   * Attached view, held weakly to avoid memory leaks.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  /**
   * Creates a new ColumnGridLayoutManager
   *
   * @param context Current context, will be used to access resources.
   * @param spanCount span size (column count).
   */
  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
    originalSpanCount = spanCount;
  }

  /**
   * Computes the number of spans (hence columns) for the current view width.
   * On tablets, up to nine column counts starting at the default one are
   * tested: each resulting item width is compared with the item width the
   * default span count gives on the full screen, and the closest match wins.
   * Testing stops as soon as the difference grows again.
   *
   * @param defaultSpanCount original span count
   * @return expected span count for the current configuration
   */
  protected final int computeSpanCount(int defaultSpanCount)
  {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return defaultSpanCount;
    }
    // A width of 0 means the view has not been laid out yet. The default is returned for now, and
    // the listener recomputes once the width is known.
    if (recyclerView.getWidth() == 0)
    {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
        new GlobalLayoutListener(recyclerView));
      return defaultSpanCount;
    }
    Context context = recyclerView.getContext();
    if (ScreenUtils.isTablet(context))
    {
      int recyclerViewWidth = recyclerView.getWidth();
      // defaultSpanCount must be positive, or this division fails. Example: a 1200 px screen with
      // 3 spans gives 400. A view 800 px wide gives a difference of 134 at 3 spans and 200 at 4,
      // so 3 is kept.
      int defaultItemWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
      int step = 0;
      int bestDifference = Integer.MAX_VALUE;
      int bestSpanCount = defaultSpanCount;
      int previousDifference = Integer.MAX_VALUE;
      while (step < 9)
      {
        int testSpanCount = defaultSpanCount + step;
        int difference = Math.abs(recyclerViewWidth / testSpanCount - defaultItemWidth);
        if (difference < bestDifference)
        {
          bestSpanCount = testSpanCount;
          bestDifference = difference;
        }
        else if (difference > previousDifference)
        {
          return bestSpanCount;
        }
        step++;
        previousDifference = difference;
      }
      return bestSpanCount;
    }
    return defaultSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    setSpanCount(computeSpanCount(originalSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    // Cached: the count currently in use.
    this.spanCount = spanCount;
  }

  /**
   * Recomputes {@link #spanCount} once the view has been laid out and its
   * width is known.
   */
  protected final class GlobalLayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;


    public GlobalLayoutListener(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;

    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout()
    {
      // The listener removes itself first, so it runs only once per registration.
      final View view = this.recyclerView;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(originalSpanCount));
    }
  }
}
