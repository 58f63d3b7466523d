package com.example.android.swipedismiss;

/**
 * Wrapper class for accessing package-specific resources.
 */
public final class R {
  
    public static final class drawable {
        /**
         * Pointer to the resource.
         */
        public static final int ic_launcher = 0x7f0200c5;
    }

    public static final class id {
        /**
         * Pointer to the resource.
         */
        public static final int dismissable_container = 0x7f090046;
    }

    public static final class layout {
        /**
         * Pointer to the resource.
         */
        public static final int activity_main = 0x7f030018;
    }

    public static final class string {
        /**
         * Pointer to the resource.
         */
        public static final int app_name = 0x7f0c0013;
        /**
         * Pointer to the resource.
         */
        public static final int heading_dismissable_list_view = 0x7f0c009a;
        /**
         * Pointer to the resource.
         */
        public static final int heading_dismissable_views = 0x7f0c009b;
    }
}
