/*
 * Checks that HorizontalListView turns a still touch into a click on the item under it, counting
 * its scroll offset, and turns a drag into a scroll with no click. A 250 px row holding four 100
 * px views is measured and laid out, then fed touch sequences built by gesture.
 */
package de.lorvitro.android.ics.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	/** Down at fromX, moves to toX, then up there later (no fling). */
	private static void gesture(View v, float fromX, float toX) {
		// Events are 100 ms apart and the up comes 1 s after the down, slow enough for no fling.
		// When fromX equals toX, only a down and an up are sent.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		if (toX != fromX) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, toX, 50, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	@Test
	public void tapClicksTheItemUnderItAndADragScrollsWithoutClicking() {
		Context context = RuntimeEnvironment.getApplication();
		HorizontalListView row = new HorizontalListView(context, null);
		// four items, 100 px wide each, in a row 250 px wide
		row.setAdapter(new ArrayAdapter<String>(context, 0, Arrays.asList("a", "b", "c", "d")) {
			@Override
			public View getView(int position, View old, ViewGroup parent) {
				View item = new View(getContext());
				item.setMinimumWidth(100);
				return item;
			}
		});
		List<Integer> clicked = new ArrayList<Integer>();
		row.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
		row.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 250, 100);

		// x 150 in the unscrolled row lies in 100 to 199, which is position 1.
		gesture(row, 150, 150);
		assertEquals(Arrays.asList(1), clicked);

		gesture(row, 200, 20);
		// The drag asks for 180 px, but four items span 400 px against 250 visible, so the scroll
		// stops at 150.
		assertEquals(150, row.getScrollX()); // as far as the content goes
		assertEquals(Arrays.asList(1), clicked);

		gesture(row, 60, 60); // 60 + 150 scrolled: the third item
		assertEquals(Arrays.asList(1, 2), clicked);
	}
}
