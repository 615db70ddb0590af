package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {
        public static int aspectRatioMode = 2130903096;
        public static int isFlipHorizontal = 2130903590;
        public static int isFlipVertical = 2130903591;
        private attr() {}
    }

    public static final class id {
        public static int none = 2131231376;
        public static int adjust = 2131230804;
        public static int fill = 2131231112;
        private id() {}
    }

    public static final class styleable {
        public static int OpenGlView_aspectRatioMode;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
        public static int[] OpenGlView = { 2130903096, 2130903590, 2130903591 };

        private styleable() {}
    }
}
