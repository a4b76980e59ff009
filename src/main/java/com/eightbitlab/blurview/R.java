package com.eightbitlab.blurview;

public final class R {
    private R() {}

    public static final class attr {
        public static int blurOverlayColor = 2130968715;

        private attr() {}
    }

    public static final class drawable {
        public static int blue_noise = 2131231025;

        private drawable() {}
    }

    public static final class styleable {
        /** 属性索引（供 TypedArray 使用） */
        public static int BlurView_blurOverlayColor;

        /** 属性定义表：blurOverlayColor */
        public static int[] BlurView = {2130968715};

        private styleable() {}
    }
}
