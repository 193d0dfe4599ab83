package com.evvazo.multiitem;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int layoutManager = 2130903404;
        public static final int reverseLayout = 2130903590;
        public static final int spanCount = 2130903654;
        public static final int stackFromEnd = 2130903661;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099802;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099803;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099804;

        private dimen() {
        }
    }

    public static final class id {
        public static final int dataBinding = 2131230880;
        public static final int item_touch_helper_previous_elevation = 2131230974;
        public static final int onAttachStateChangeListener = 2131231718;
        public static final int onDateChanged = 2131231719;
        public static final int textWatcher = 2131231862;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class styleable {
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
        public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903305, 2130903306, 2130903307, 2130903308, 2130903309, 2130903404, 2130903590, 2130903654, 2130903661};

        private styleable() {
        }
    }
}
