package com.galdetec.download;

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
        public static final int app_gprs_text = 0x7f0900df;
        /**
         * Pointer to the resource.
         */
        public static final int app_wifi_text = 0x7f0900de;
        /**
         * Pointer to the resource.
         */
        public static final int btn_add = 0x7f090091;
        /**
         * Pointer to the resource.
         */
        public static final int btn_clear = 0x7f0900e0;
        /**
         * Pointer to the resource.
         */
        public static final int btn_continue = 0x7f090096;
        /**
         * Pointer to the resource.
         */
        public static final int btn_delete = 0x7f090097;
        /**
         * Pointer to the resource.
         */
        public static final int btn_delete_all = 0x7f090090;
        /**
         * Pointer to the resource.
         */
        public static final int btn_pause = 0x7f090095;
        /**
         * Pointer to the resource.
         */
        public static final int btn_pause_all = 0x7f09008f;
        /**
         * Pointer to the resource.
         */
        public static final int btn_traffic = 0x7f090092;
        /**
         * Pointer to the resource.
         */
        public static final int download_list = 0x7f09008e;
        /**
         * Pointer to the resource.
         */
        public static final int net_text = 0x7f0900dd;
        /**
         * Pointer to the resource.
         */
        public static final int progress_bar = 0x7f090093;
        /**
         * Pointer to the resource.
         */
        public static final int speed = 0x7f090094;
        /**
         * Pointer to the resource.
         */
        public static final int test_text = 0x7f0900e1;
        /**
         * Pointer to the resource.
         */
        public static final int title = 0x7f090035;
    }

    public static final class layout {
        /**
         * Pointer to the resource.
         */
        public static final int download_list_activity = 0x7f030031;
        /**
         * Pointer to the resource.
         */
        public static final int download_list_item = 0x7f030032;
        /**
         * Pointer to the resource.
         */
        public static final int traffic_stat_activity = 0x7f03004d;
    }

    public static final class string {
        /**
         * Pointer to the resource.
         */
        public static final int app_name = 0x7f0c0013;
        /**
         * Pointer to the resource.
         */
        public static final int hello = 0x7f0c009c;
    }
}
