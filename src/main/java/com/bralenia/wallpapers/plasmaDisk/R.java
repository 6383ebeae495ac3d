package com.bralenia.wallpapers.plasmaDisk;

public final class R {
    public static final class array {
        public static final int bolt_options=0x7f070000;
        public static final int bolt_options_values=0x7f070001;
    }
    public static final class attr {
        public static final int icon=0x7f010000;
    }
    public static final class drawable {
        public static final int dialog_bg=0x7f020000;
        public static final int email=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int lv_icon=0x7f020003;
        public static final int star=0x7f020004;
    }
    public static final class id {
        public static final int button1=0x7f080001;
        public static final int icon=0x7f080002;
        public static final int list=0x7f080003;
        public static final int text=0x7f080000;
    }
    public static final class layout {
        public static final int about_dialog=0x7f030000;
        public static final int attrs=0x7f030001;
        public static final int icon_preference=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class string {
        public static final int about=0x7f05001a;
        public static final int about_label=0x7f05001e;
        public static final int about_text2=0x7f05001f;
        public static final int app_name=0x7f05001b;
        public static final int appearance=0x7f050008;
        public static final int background_color=0x7f05000d;
        public static final int background_color_summary=0x7f05000e;
        public static final int bolt_color=0x7f05000b;
        public static final int bolt_color_summary=0x7f05000c;
        public static final int bolt_density=0x7f050010;
        public static final int bolt_density_summary=0x7f050011;
        public static final int bolt_options1=0x7f050000;
        public static final int bolt_options2=0x7f050001;
        public static final int bolt_options3=0x7f050002;
        public static final int bolt_options4=0x7f050003;
        public static final int bolt_options5=0x7f050004;
        public static final int bolt_options6=0x7f050005;
        public static final int bolt_options7=0x7f050006;
        public static final int bolt_style=0x7f050009;
        public static final int bolt_style_summary=0x7f05000a;
        public static final int cancel=0x7f050022;
        public static final int credits=0x7f050019;
        public static final int dance_mode=0x7f050015;
        public static final int dance_mode_summary=0x7f050016;
        public static final int description=0x7f05001d;
        public static final int generation=0x7f05000f;
        public static final int ok=0x7f050021;
        public static final int plasma_settings=0x7f050020;
        public static final int sensitivity=0x7f050017;
        public static final int sensitivity_summary=0x7f050018;
        public static final int service_label=0x7f05001c;
        public static final int settings=0x7f050007;
        public static final int sound_response=0x7f050014;
        public static final int speed=0x7f050012;
        public static final int speed_summary=0x7f050013;
    }
    public static final class style {
        public static final int FullHeightDialog=0x7f060000;
    }
    public static final class styleable {
        public static final int[] IconPreference={0x7f010000};
        public static final int IconPreference_icon=0;
        public static final int[] TogglePrefAttrs={0x01010094};
        public static final int TogglePrefAttrs_android_preferenceLayoutChild=0;
    }
    public static final class xml {
        public static final int attrs=0x7f040000;
        public static final int plasma=0x7f040001;
        public static final int plasma_settings=0x7f040002;
    }
}
