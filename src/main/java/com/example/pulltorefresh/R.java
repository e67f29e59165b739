package com.example.pulltorefresh;

public final class R {
    public static final class attr {
        public static final int view_error = 0x7f01008f;
        public static final int view_empty = 0x7f010090;
        public static final int view_loading = 0x7f010091;
    }

    public static final class color {
        public static final int grey = 0x7f0d0045;
    }

    public static final class drawable {
        public static final int ic_arrow_down = 0x7f0200e1;
        public static final int ic_launcher = 0x7f0200e2;
        public static final int ic_nowifi = 0x7f0200e3;
        public static final int ic_warn = 0x7f0200e6;
    }

    public static final class id {
        public static final int header_arrow = 0x7f0e01b9;
        public static final int header_tv = 0x7f0e01ba;
        public static final int header_progress = 0x7f0e01bb;
        public static final int error_refresh = 0x7f0e01b8;
    }

    public static final class layout {
        public static final int layout_error = 0x7f03008f;
        public static final int layout_empty = 0x7f03008e;
        public static final int layout_header = 0x7f030091;
        public static final int layout_footer = 0x7f030090;
        public static final int layout_loading = 0x7f030093;
    }

    public static final class string {
        public static final int error = 0x7f0700b5;
        public static final int empty = 0x7f0700b4;
        public static final int loading = 0x7f0700ed;
        public static final int net_error = 0x7f070114;
        public static final int loosen_the_load_more = 0x7f0700f5;
        public static final int loading_more = 0x7f0700ee;
        public static final int app_name = 0x7f07004c;
    }

    public static final class style {
        public static final int AppTheme = 0x7f0c0042;
        public static final int AppBaseTheme = 0x7f0c0002;
    }

    public static final class styleable {
        public static final int[] PullToRefreshLayout = { 0x7f01008f, 0x7f010090, 0x7f010091 };
        public static final int PullToRefreshLayout_view_loading = 2;
        public static final int PullToRefreshLayout_view_empty = 1;
        public static final int PullToRefreshLayout_view_error = 0;
    }
}
