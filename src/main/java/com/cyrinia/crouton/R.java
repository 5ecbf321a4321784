package com.cyrinia.crouton;

public final class R {
    public static final class style {
        public static final int crouton = 2131558535;
    }

    public static final class id {
        public static final int crouton = 2131296279;
    }

    public static final class color {
        public static final int crouton_alert = 2131230727;
        public static final int crouton_confirm = 2131230728;
        public static final int crouton_info = 2131230729;
    }

}
