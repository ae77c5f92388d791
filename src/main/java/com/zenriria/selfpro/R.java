package com.zenriria.selfpro;

public final class R {
    public static final class drawable {
        public static final int button_shape=0x7f02004f;
        public static final int button_shape_disabled=0x7f020051;
        public static final int button_shape_locked=0x7f020055;
        public static final int button_shape_pressed=0x7f020057;
        public static final int ic_launcher=0x7f02008f;
        public static final int selfpro_choose_level_shape=0x7f0200a6;
        public static final int selfpro_selector_button=0x7f0200a7;
        public static final int subtle_orange=0x7f0200ad;
        public static final int subtle_orange_emboss=0x7f0200ae;
    }
    public static final class layout {
        public static final int activity_apps_chooser=0x7f04001a;
        public static final int app_detail=0x7f040023;
    }
    public static final class string {
        public static final int app_name=0x7f080041;
        public static final int market_base_url=0x7f080042;
        public static final int selfpro_app_claim=0x7f080043;
        public static final int selfpro_app_install=0x7f080044;
        public static final int selfpro_no_apps=0x7f080045;
        public static final int selfpro_title_activity_apps_install=0x7f080046;
        public static final int selfpro_title_choose_apps=0x7f080047;
        public static final int selfpro_txt_btn_cancel=0x7f080048;
        public static final int selfpro_txt_coins=0x7f080049;
        public static final int selfpro_txt_inapp_apps=0x7f08004a;
        public static final int title_activity_apps_install=0x7f08004b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b000b;
        public static final int AppTheme=0x7f0b008f;
        public static final int selfpro_button_style=0x7f0b0178;
        public static final int selfpro_button_style_app=0x7f0b0179;
        public static final int selfpro_button_style_app_large=0x7f0b017a;
        public static final int selfpro_button_style_app_small=0x7f0b017b;
        public static final int selfpro_button_style_app_xlarge=0x7f0b017c;
        public static final int selfpro_button_style_large=0x7f0b017d;
        public static final int selfpro_button_style_small=0x7f0b017e;
        public static final int selfpro_button_style_xlarge=0x7f0b017f;
        public static final int selfpro_text_style=0x7f0b0180;
        public static final int selfpro_title_style=0x7f0b0181;
        public static final int selfpro_title_style_large=0x7f0b0182;
        public static final int selfpro_title_style_small=0x7f0b0183;
        public static final int selfpro_title_style_xlarge=0x7f0b0184;
    }
    public static final class id {
        public static final int app_icon=0x7f0e00c2;
        public static final int btn_app_claim=0x7f0e00c6;
        public static final int btn_app_install=0x7f0e00c5;
        public static final int btn_apps_cancel=0x7f0e0079;
        public static final int layout_buttons=0x7f0e0076;
        public static final int layout_inscroll=0x7f0e0077;
        public static final int layout_title=0x7f0e0073;
        public static final int scrolllevels=0x7f0e0075;
        public static final int selfpro_no_apps=0x7f0e0078;
        public static final int title_choose_app=0x7f0e0074;
        public static final int title_choose_level=0x7f0e007a;
        public static final int txt_app_description=0x7f0e00c4;
        public static final int txt_app_name=0x7f0e00c3;
    }
    public static final class color {
        public static final int selfpro_background_button=0x7f0d007f;
        public static final int selfpro_background_button_available=0x7f0d0080;
        public static final int selfpro_background_button_available_pressed=0x7f0d0081;
        public static final int selfpro_background_button_disabled=0x7f0d0082;
        public static final int selfpro_background_button_lock=0x7f0d0083;
        public static final int selfpro_background_button_lock_pressed=0x7f0d0084;
        public static final int selfpro_background_button_pressed=0x7f0d0085;
        public static final int selfpro_background_choose_level=0x7f0d0086;
        public static final int selfpro_background_color=0x7f0d0087;
        public static final int selfpro_txt_color_black=0x7f0d0088;
        public static final int selfpro_txt_color_shadow=0x7f0d0089;
        public static final int selfpro_txt_color_title=0x7f0d008a;
        public static final int selfpro_txt_color_white=0x7f0d008b;
    }
}
