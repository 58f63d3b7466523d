// Stand-in for mediarouter-v7's MediaRouteButton: a plain cast button (solid blue square, 48dp
// minimum) that keeps its route selector; the app shows or hides it.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteSelector mSelector;

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int min = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(min);
        setMinimumHeight(min);
        if (getBackground() == null) {
            // Unlike the real button, it has no cast icon and opens no route chooser on click.
            setBackgroundColor(0xFF1E88E5);
        }
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }
}
