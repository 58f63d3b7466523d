// Stands in for the swipe-to-dismiss touch listener: the view follows a sideways drag and, let go past a third
// of its width (or flung), is handed to DismissCallbacks.onDismiss if canDismiss allows.
package com.example.android.swipedismiss;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private float mDownX, mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates, because the view itself moves under the finger.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mSwiping = false;
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return false; // the view's own touch handling (press, click) goes on
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float dx = event.getRawX() - mDownX;
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(event.getRawY() - mDownY)) {
                    mSwiping = true;
                    if (mView.getParent() != null) {
                        mView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // End the view's press, so no click follows the swipe.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mView.setTranslationX(dx);
                    mView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / Math.max(1, mView.getWidth())));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    return false;
                }
                boolean swiped = mSwiping;
                if (swiped) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float dx = event.getRawX() - mDownX;
                    float vx = mVelocityTracker.getXVelocity();
                    // Letting go past a third of the width dismisses here; the library listener
                    // needs half the width, or a fling whose sideways speed is also greater than
                    // its vertical speed and stays under the maximum.
                    boolean far = Math.abs(dx) > mView.getWidth() / 3f
                            || (Math.abs(vx) >= mMinFlingVelocity && vx * dx > 0);
                    if (far && mCallbacks.canDismiss(mToken)) {
                        // onDismiss is called at once here; the library listener first animates
                        // the view off screen and shrinks its height to zero, then calls
                        // onDismiss.
                        mCallbacks.onDismiss(mView, mToken);
                    }
                }
                reset();
                return swiped; // a tap or short drag lets the view's click through
            }
            case MotionEvent.ACTION_CANCEL:
                reset();
                return false;
            default:
                return false;
        }
    }

    /** Puts the view back in place (a dismissed view was hidden by onDismiss and may be shown again). */
    private void reset() {
        mView.setTranslationX(0);
        mView.setAlpha(1f);
        mSwiping = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
