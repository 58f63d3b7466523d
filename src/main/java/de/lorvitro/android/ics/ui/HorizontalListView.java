/*
 * Lays every adapter item out in one left-to-right strip and moves the strip with the view's own
 * scroll offset. That offset is clamped between 0 and the content width minus the view width.
 * Adapter changes set a flag that onLayout consumes to rebuild all children. Every touch passes
 * through a GestureDetector, whose callbacks scroll, start a Scroller fling or click an item.
 * mScrolling links the detector to onInterceptTouchEvent.
 */
package de.lorvitro.android.ics.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A row that shows the views of its adapter side by side, each as high as the row and as wide as
 * it wants, and scrolls them sideways by drag and fling. A tap on an item is reported to the
 * OnItemClickListener. It makes one view per item, which suits the short rows of the home screen.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Set by the observer and cleared in onLayout. Children are rebuilt only while it is true, so
	 * a plain relayout keeps them.
	 */
	private boolean mDataChanged = false;
	private boolean mScrolling = false;
	// right edge of the last item
	private int mContentWidth = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				mScrolling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The test uses the total movement since the down event: 30 px sideways against 10
				// px down claims the drag. A mostly vertical move is checked again on each later
				// scroll event.
				if (!mScrolling && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
					// a sideways drag is ours: the parents must not take it over
					mScrolling = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (mScrolling) {
					// distanceX is the movement since the previous scroll event and is positive
					// when the finger goes left. That raises the offset, so the content follows
					// the finger.
					scrollTo(getScrollX() + (int) distanceX, 0);
				}
				return mScrolling;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A leftward fling has a negative velocityX and must raise the offset, hence the
				// sign change. invalidate makes computeScroll start pulling positions from the
				// Scroller.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Children sit in content coordinates, so the tap is shifted by the offset: a tap
				// at 100 with offset 250 hits the child spanning 300 to 450. The child index
				// equals the adapter position, because onLayout adds one child per item in order.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
		// a long press still counts as a tap
		mGesture.setIsLongpressEnabled(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// The new data starts at the left edge. Calling onChanged directly forces a rebuild even
		// when the adapter sends no event.
		scrollTo(0, 0);
		mDataObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			mDataChanged = false;
			// the old item views are handed back to the adapter for reuse
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++) {
				old[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				// The view at the same index is offered to the adapter as its convertView; whether
				// it is reused is up to the adapter.
				View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
				// addViewInLayout with true skips the layout request that addView would make while
				// a layout is already running.
				addViewInLayout(child, -1, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT), true);
			}
		}
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children are measured here with unconstrained width and exactly the row's height.
			// Widths 120, 120 and 90 give lefts of 0, 120 and 240 and a content width of 330.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		mContentWidth = x;
		scrollTo(getScrollX(), 0);
	}

	private int getMaxScrollX() {
		// Content 330 wide in a row 200 wide gives 130. Content narrower than the row gives 0, so
		// the row cannot scroll.
		return Math.max(0, mContentWidth - getWidth());
	}

	@Override
	public void scrollTo(int x, int y) {
		// Every scroll, including View.scrollBy and the fling, goes through this clamp, and any
		// vertical scroll is dropped.
		super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			invalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, also those an item consumes (the covers darken on touch).
		mGesture.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		// Always claims the event, so the row keeps receiving the rest of the gesture even when no
		// child handles it.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once dragging, the touched item gets a cancel and the drag stays with the row.
		return mScrolling;
	}
}
