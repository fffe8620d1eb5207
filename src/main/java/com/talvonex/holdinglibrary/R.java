package com.talvonex.holdinglibrary;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int hbl_animate_holding_view = 0x7f030149;
        public static final int hbl_cancel_color = 0x7f03014a;
        public static final int hbl_cancel_icon = 0x7f03014b;
        public static final int hbl_cancel_offset = 0x7f03014c;
        public static final int hbl_color = 0x7f03014d;
        public static final int hbl_direction = 0x7f03014e;
        public static final int hbl_enabled = 0x7f03014f;
        public static final int hbl_holding_view = 0x7f030150;
        public static final int hbl_icon = 0x7f030151;
        public static final int hbl_offset_x = 0x7f030152;
        public static final int hbl_offset_y = 0x7f030153;
        public static final int hbl_radius = 0x7f030154;
        public static final int hbl_second_alpha = 0x7f030155;
        public static final int hbl_second_radius = 0x7f030156;

        private attr() {
        }
    }

    public static final class styleable {

        public static final int[] HoldingButtonLayout = {
                0x7f030149,
                0x7f03014a,
                0x7f03014b,
                0x7f03014c,
                0x7f03014d,
                0x7f03014e,
                0x7f03014f,
                0x7f030150,
                0x7f030151,
                0x7f030152,
                0x7f030153,
                0x7f030154,
                0x7f030155,
                0x7f030156
        };

        public static final int HoldingButtonLayout_hbl_animate_holding_view = 0;
        public static final int HoldingButtonLayout_hbl_cancel_color = 1;
        public static final int HoldingButtonLayout_hbl_cancel_icon = 2;
        public static final int HoldingButtonLayout_hbl_cancel_offset = 3;
        public static final int HoldingButtonLayout_hbl_color = 4;
        public static final int HoldingButtonLayout_hbl_direction = 5;
        public static final int HoldingButtonLayout_hbl_enabled = 6;
        public static final int HoldingButtonLayout_hbl_holding_view = 7;
        public static final int HoldingButtonLayout_hbl_icon = 8;
        public static final int HoldingButtonLayout_hbl_offset_x = 9;
        public static final int HoldingButtonLayout_hbl_offset_y = 10;
        public static final int HoldingButtonLayout_hbl_radius = 11;
        public static final int HoldingButtonLayout_hbl_second_alpha = 12;
        public static final int HoldingButtonLayout_hbl_second_radius = 13;

        private styleable() {
        }
    }

    public static final class id {

        public static final int end = 0x7f080189;
        public static final int left = 0x7f080256;
        public static final int right = 0x7f080421;
        public static final int start = 0x7f0804a7;

        private id() {
        }
    }
}
