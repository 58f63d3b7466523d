/*
 * Tints an ImageView's drawable while a finger is down on it, and removes the tint when the touch
 * ends or is cancelled.
 */
package de.lorvitro.android.ics.ui.adapters;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageViewTouchOverlay implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the press and any other unhandled action. Returning false on up
		// and cancel passes those events on to the view's own onTouchEvent.
		boolean onTouch = true;
		if (v != null) {
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					ImageView view = (ImageView) v;
					if(view.getDrawable() != null) {
						// SRC_ATOP tints only where the drawable has pixels. The cast above
						// requires the touched view to be an ImageView.
						view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
						view.invalidate();
					}
					break;
				}

				case MotionEvent.ACTION_UP: {
					ImageView view = (ImageView) v;
					if(view.getDrawable() != null) {
						view.getDrawable().clearColorFilter();
						view.invalidate();
					}
					onTouch = false;
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					// the touch was cancelled, remove the overlay again
					ImageView view = (ImageView) v;
					if(view.getDrawable() != null) {
						view.getDrawable().clearColorFilter();
						view.invalidate();
					}
					onTouch = false;
					break;
				}
			}
		}
		return onTouch;
	}
}
