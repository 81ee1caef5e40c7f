package com.dralenia.demo.mekr;

public final class R {

    public static final class array {
        public static final int server_names = 2131034112;
        public static final int server_values = 2131034113;
    }

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130968576;
        public static final int activity_vertical_margin = 2130968577;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837504;
    }

    public static final class id {
        public static final int action_settings = 2131296260;
        public static final int btn_mekr = 2131296258;
        public static final int main_fragment = 2131296256;
        public static final int main_layout = 2131296257;
        public static final int web_view_main = 2131296259;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int fragment_main = 2130903041;
        public static final int fragment_settings = 2130903042;
    }

    public static final class menu {
        public static final int menu_main = 2131230720;
        public static final int menu_main2 = 2131230721;
    }

    public static final class string {
        public static final int ROB = 2131099648;
        public static final int ROB2 = 2131099649;
        public static final int action_settings = 2131099650;
        public static final int app_name = 2131099651;
        public static final int path_authenticate = 2131099652;
        public static final int path_authenticate_check = 2131099653;
        public static final int path_binder_authenticate = 2131099654;
        public static final int path_binder_authenticate_check = 2131099655;
        public static final int path_binder_is_authenticated = 2131099656;
        public static final int path_binder_is_verified_cf = 2131099657;
        public static final int path_binder_is_verified_pf = 2131099658;
        public static final int path_binder_open = 2131099659;
        public static final int path_binder_open_check = 2131099660;
        public static final int path_binder_verify_cf = 2131099661;
        public static final int path_binder_verify_cf_check = 2131099662;
        public static final int path_binder_verify_pf = 2131099663;
        public static final int path_binder_verify_pf_check = 2131099664;
        public static final int peig_not_installed = 2131099665;
        public static final int title_section1 = 2131099666;
        public static final int title_section2 = 2131099667;
    }

    public static final class style {
        public static final int Theme_Transparent = 2131165184;
    }
}
