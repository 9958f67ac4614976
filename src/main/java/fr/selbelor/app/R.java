package fr.selbelor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int nav_item = 2131034861;
        public static int ny_bg = 2131034864;
        public static int ny_green = 2131034865;
        public static int ny_ink = 2131034866;
        public static int ny_line = 2131034867;
        public static int ny_muted = 2131034868;
        public static int ny_orange = 2131034869;
        public static int ny_red = 2131034870;
        public static int ny_surface = 2131034871;
        public static int ny_teal = 2131034872;
        public static int ny_teal_dark = 2131034873;
        public static int ny_teal_soft = 2131034874;

        private color() {}
    }

    public static final class drawable {
        public static int avatar_circle = 2131165303;
        public static int header_gradient = 2131165319;
        public static int ic_absence = 2131165320;
        public static int ic_account = 2131165321;
        public static int ic_add = 2131165322;
        public static int ic_back = 2131165324;
        public static int ic_calendar = 2131165325;
        public static int ic_check = 2131165332;
        public static int ic_check_white = 2131165333;
        public static int ic_chevron = 2131165334;
        public static int ic_dots_v = 2131165337;
        public static int ic_grade = 2131165338;
        public static int ic_home = 2131165339;
        public static int ic_lock = 2131165341;
        public static int ic_logo = 2131165342;
        public static int ic_more = 2131165346;
        public static int ic_open = 2131165351;
        public static int ic_refresh = 2131165352;
        public static int ic_wifi_off = 2131165354;
        public static int shortcut_emarger = 2131165428;
        public static int splash = 2131165429;

        private drawable() {}
    }

    public static final class id {
        public static int accounts = 2131230768;
        public static int action_browser = 2131230776;
        public static int action_refresh = 2131230786;
        public static int add = 2131230790;
        public static int avatar = 2131230804;
        public static int busy = 2131230812;
        public static int container = 2131230833;
        public static int delete = 2131230849;
        public static int empty = 2131230878;
        public static int emptyAdd = 2131230879;
        public static int form = 2131230902;
        public static int greeting = 2131230910;
        public static int header = 2131230913;
        public static int label = 2131230935;
        public static int linkPath = 2131230944;
        public static int linkTitle = 2131230945;
        public static int login = 2131230948;
        public static int loginLayout = 2131230949;
        public static int more = 2131230984;
        public static int name = 2131231010;
        public static int nav = 2131231011;
        public static int nav_absences = 2131231012;
        public static int nav_home = 2131231013;
        public static int nav_more = 2131231014;
        public static int nav_notes = 2131231015;
        public static int nav_planning = 2131231016;
        public static int passLayout = 2131231055;
        public static int password = 2131231056;
        public static int refresh = 2131231072;
        public static int root = 2131231079;
        public static int save = 2131231082;
        public static int sub = 2131231136;
        public static int subtitle = 2131231139;
        public static int subtitle2 = 2131231140;
        public static int title = 2131231172;
        public static int toolbar = 2131231176;
        public static int topBar = 2131231178;
        public static int url = 2131231196;
        public static int urlLayout = 2131231197;

        private id() {}
    }

    public static final class layout {
        public static int activity_account_edit = 2131427356;
        public static int activity_home = 2131427357;
        public static int activity_main = 2131427358;
        public static int item_account = 2131427377;
        public static int item_link = 2131427378;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;
        public static int web_toolbar = 2131558401;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int emarger = 2131755055;
        public static int shortcut_emarger_long = 2131755173;
        public static int tagline = 2131755177;

        private string() {}
    }

    public static final class style {
        public static int NavIndicator_SelbeLor = 2131820854;
        public static int Shape_SelbeLor_Large = 2131820886;
        public static int Shape_SelbeLor_Medium = 2131820887;
        public static int Theme_SelbeLor = 2131821175;
        public static int Theme_SelbeLor_Splash = 2131821176;
        public static int Toolbar_SelbeLor = 2131821291;

        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 2131951616;
        public static int update_paths = 2131951617;

        private xml() {}
    }
}
