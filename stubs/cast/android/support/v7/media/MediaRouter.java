// Stand-in for mediarouter-v7's MediaRouter; only its RouteInfo (a found cast device) is used.
package android.support.v7.media;

public final class MediaRouter {
    private MediaRouter() {
    }

    public static final class RouteInfo {
        private final String mName;

        /**
         * The real RouteInfo has no public constructor.
         */
        public RouteInfo(String name) {
            mName = name;
        }
    }
}
