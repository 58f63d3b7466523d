// Stands in for the SlidingMenu library's view: the menu view lies behind, the content view above it;
// showing the menu moves the content aside by the menu's width.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** A sideways drag from the content's left edge opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Drags on the content do nothing. */
    public static final int TOUCHMODE_NONE = 2;

    private View mMenu;
    private View mContent;
    private int mBehindWidth; // 0: the whole width
    private boolean mMenuShowing;
    private boolean mSlidingEnabled = true;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private final int mMargin;
    private final int mSlop;
    private float mDownX, mDownY;
    private boolean mGrabbed;

    public SlidingMenu(Context context) {
        super(context);
        mMargin = (int) (48 * getResources().getDisplayMetrics().density);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The menu view, added behind the content. */
    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        addView(menu, 0, new LayoutParams(mBehindWidth > 0 ? mBehindWidth : LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        update();
    }

    /** The content view, added above the menu. */
    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content);
        update();
    }

    public void setBehindWidthRes(int resId) {
        mBehindWidth = getResources().getDimensionPixelSize(resId);
        if (mMenu != null) {
            mMenu.getLayoutParams().width = mBehindWidth;
            mMenu.requestLayout();
        }
        update();
    }

    /** Disabled sliding keeps the menu closed. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
        show(mMenuShowing);
    }

    /**
     * Only TOUCHMODE_MARGIN lets a drag open the closed menu here; the library's
     * TOUCHMODE_FULLSCREEN (1), which opens it from a drag anywhere on the content, acts like
     * TOUCHMODE_NONE in this stub.
     */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setFadeDegree(float degree) {
        // The menu opens at once here, so there is no sliding to fade the menu along.
    }

    public void toggle() {
        show(!mMenuShowing);
    }

    public void showMenu() {
        show(true);
    }

    private void show(boolean menu) {
        mMenuShowing = menu && mSlidingEnabled && mMenu != null;
        update();
    }

    private void update() {
        if (mMenu != null) {
            mMenu.setVisibility(mMenuShowing ? VISIBLE : GONE);
        }
        if (mContent != null) {
            mContent.setTranslationX(mMenuShowing ? (mBehindWidth > 0 ? mBehindWidth : getWidth()) : 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        drag(ev);
        return mGrabbed;
    }

    /**
     * A sideways drag that starts at the content's left margin (menu closed) or on the moved content
     * (menu open) opens or closes the menu. Returns true when it did, so the children get no more of it.
     */
    private boolean drag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mGrabbed = mSlidingEnabled && mContent != null && mMenu != null
                    && (mMenuShowing ? mDownX >= mContent.getTranslationX()
                            : mTouchModeAbove == TOUCHMODE_MARGIN && mDownX < mMargin);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mGrabbed) {
            float dx = ev.getX() - mDownX;
            if (Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY) && (dx > 0) != mMenuShowing) {
                mGrabbed = false;
                show(!mMenuShowing);
                return true;
            }
        }
        return false;
    }
}
