package com.ixlalor.opbackup.white.overlay;

public final class R {

    public static final class color {
        public static final int actionBarSearchViewIconNormal = 0x7f010000;
        public static final int action_bar_font_color = 0x7f010001;
        public static final int actionbar_status_bg = 0x7f010002;
        public static final int onePlusPrimaryColor_device_default = 0x7f010003;
    }

    public static final class drawable {
        public static final int ic_back = 0x7f030000;
    }

    public static final class dimen {

        public static final int btn_highlight_alpha_material = 0x7f020000;

    }

    public static final class style {
        public static final int Oneplus_DeviceDefault_Widget_Material_ActionBar_Solid = 0x7f040000;
        public static final int Oneplus_Theme_DeviceDefault = 0x7f040001;
    }
}
