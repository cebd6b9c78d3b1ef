package com.daldario.cloud.accessibility;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int textView = 0x7f04046f;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f12005c;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] SpeecherView = { 0x7f04046f };

        public static final int SpeecherView_textView = 0;
    }
}
