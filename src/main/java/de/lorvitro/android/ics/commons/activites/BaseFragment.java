/*
 * Fragment base class that switches between an items container and a progress container,
 * optionally with fade animations. Subclasses must assign mProgressContainer and mItemsContainer
 * from their own views before calling setItemsShown. onDestroyView clears both references, so they
 * must be assigned again for each new view. mItemsShown starts true, so the views must begin in
 * the matching state or the first call may not change anything.
 */
package de.lorvitro.android.ics.commons.activites;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

public class BaseFragment extends Fragment {
    protected boolean mItemsShown = true;
    protected View mProgressContainer = null;
    protected View mItemsContainer = null;

    public BaseFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it. During
     * this time an indeterminant progress indicator will be shown instead.
     * 
     * @param shown
     *            If true, the list view is shown; if false, the progress
     *            indicator. The initial value is true.
     * @param animate
     *            If true, an animation will be used to transition to the new
     *            state.
     */
    public void setItemsShown(boolean shown, boolean animate) {
        // Returning early on an unchanged state also skips the visibility updates, so the views
        // must already match mItemsShown for this shortcut to be correct.
        if (mItemsShown == shown) {
            return;
        }
        mItemsShown = shown;
        if (shown) {
            if (animate) {
                // Both views fade at once, one out and one in, so the swap appears as a crossfade;
                // the animations start before the visibility changes below.
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), android.R.anim.fade_out));
                mItemsContainer.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mItemsContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), android.R.anim.fade_in));
                mItemsContainer.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            // The items container becomes INVISIBLE and keeps its layout space while the progress
            // shows, whereas the progress container uses GONE when it is hidden.
            mItemsContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mItemsContainer = null;
        mProgressContainer = null;
    }

    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it. During
     * this time an indeterminant progress indicator will be shown instead.
     * 
     * @param shown
     *            If true, the list view is shown; if false, the progress
     *            indicator. The initial value is true.
     */
    public void setItemsShown(boolean shown) {
        setItemsShown(shown, true);
    }

    /**
     * Like {@link #setItemsShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setItemsShown(shown, false);
    }
}
