package space.quatania.calendar;

public final class R {
    private R() {}

    public static final class color {
        public static int paper = 2130968622;
        private color() {}
    }
    public static final class drawable {
        public static int ic_back = 2131099689;
        public static int ic_chevron_left = 2131099696;
        public static int ic_chevron_right = 2131099697;
        public static int ic_launcher_background = 2131099698;
        public static int ic_launcher_foreground = 2131099699;
        public static int ic_launcher_monochrome = 2131099700;
        public static int ic_list = 2131099701;
        public static int ic_notification = 2131099702;
        public static int ic_tab_month = 2131099703;
        public static int ic_tab_more = 2131099704;
        public static int ic_tab_upcoming = 2131099705;
        public static int lotus_mark = 2131099706;
        public static int widget_dot = 2131099720;
        public static int widget_lozenge = 2131099721;
        public static int widget_paper = 2131099722;
        public static int widget_preview_large = 2131099723;
        public static int widget_preview_medium = 2131099724;
        public static int widget_preview_small = 2131099725;
        public static int widget_ring = 2131099726;
        private drawable() {}
    }
    public static final class font {
        public static int noto_serif_tibetan = 2131165184;
        public static int source_sans_3 = 2131165185;
        public static int source_serif_4_italic = 2131165186;
        public static int source_serif_4_roman = 2131165187;
        private font() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
    public static final class style {
        public static int Theme_BuddhistCalendar = 2131689513;
        private style() {}
    }
    public static final class string {
        public static int app_name = 2131623939;
        public static int back = 2131623940;
        public static int channel_reminders = 2131623948;
        public static int notify_denied = 2131624027;
        public static int widget_description = 2131624041;
        public static int widget_missing = 2131624042;
        public static int widget_name = 2131624043;
        public static int widget_step1 = 2131624044;
        public static int widget_step2 = 2131624045;
        public static int widget_step3 = 2131624046;
        private string() {}
    }
    public static final class xml {
        public static int locales_config = 2131820544;
        public static int lunar_day_large_widget_info = 2131820545;
        public static int lunar_day_medium_widget_info = 2131820546;
        public static int lunar_day_small_widget_info = 2131820547;
        private xml() {}
    }
}
