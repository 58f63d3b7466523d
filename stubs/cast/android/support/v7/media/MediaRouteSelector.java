// Stand-in for mediarouter-v7's MediaRouteSelector: names the control category routes must offer.
package android.support.v7.media;

public final class MediaRouteSelector {
    private final String mControlCategory;

    /**
     * The real selector has no such constructor; its Builder adds categories.
     */
    public MediaRouteSelector(String controlCategory) {
        mControlCategory = controlCategory;
    }
}
