package com.peltatra;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bg_badge = 0x7f07004f;
        public static int bg_badge_dark = 0x7f070050;
        public static int bg_btn_circle_accent = 0x7f070051;
        public static int bg_btn_circle_surface = 0x7f070052;
        public static int bg_btn_ghost = 0x7f070053;
        public static int bg_btn_primary = 0x7f070054;
        public static int bg_card = 0x7f070055;
        public static int bg_cover_gradient = 0x7f070056;
        public static int bg_cover_rounded = 0x7f070057;
        public static int bg_cover_small = 0x7f070058;
        public static int bg_mini_player = 0x7f070059;
        public static int bg_nav = 0x7f07005a;
        public static int bg_pill = 0x7f07005b;
        public static int bg_pill_accent = 0x7f07005c;
        public static int bg_progress_fill = 0x7f07005d;
        public static int bg_progress_track = 0x7f07005e;
        public static int bg_row_ripple = 0x7f07005f;
        public static int bg_search = 0x7f070060;
        public static int empty_history = 0x7f070069;
        public static int empty_library = 0x7f07006a;
        public static int empty_offline = 0x7f07006b;
        public static int ic_back = 0x7f07006c;
        public static int ic_chevron_down = 0x7f070073;
        public static int ic_chevron_up = 0x7f070074;
        public static int ic_close = 0x7f070075;
        public static int ic_delete = 0x7f070076;
        public static int ic_discover = 0x7f070077;
        public static int ic_download = 0x7f070078;
        public static int ic_fire = 0x7f070079;
        public static int ic_headphones = 0x7f07007a;
        public static int ic_history = 0x7f07007b;
        public static int ic_launcher = 0x7f07007c;
        public static int ic_launcher_background = 0x7f07007d;
        public static int ic_launcher_foreground = 0x7f07007e;
        public static int ic_library = 0x7f07007f;
        public static int ic_link = 0x7f070080;
        public static int ic_moon = 0x7f070081;
        public static int ic_more = 0x7f070082;
        public static int ic_open = 0x7f070083;
        public static int ic_pause = 0x7f070084;
        public static int ic_play = 0x7f070085;
        public static int ic_refresh = 0x7f070086;
        public static int ic_search = 0x7f070087;
        public static int ic_stop = 0x7f070088;
        public static int ic_sun = 0x7f070089;
        public static int ic_timer = 0x7f07008a;
        public static int progress_horizontal = 0x7f070098;
    }

    public static final class string {
        private string() {}
        public static int action_pause = 0x7f0d001b;
        public static int action_play = 0x7f0d001c;
        public static int action_stop = 0x7f0d001d;
        public static int app_name = 0x7f0d001f;
        public static int btn_download = 0x7f0d0020;
        public static int btn_parse = 0x7f0d0021;
        public static int empty_list = 0x7f0d0029;
        public static int hint_link = 0x7f0d002a;
        public static int sleep_timer = 0x7f0d002c;
        public static int state_paused = 0x7f0d002d;
        public static int state_playing = 0x7f0d002e;
    }

    public static final class style {
        private style() {}
        public static int Theme_PeltaTra = 0x7f0e010a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_feed_detail = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_player = 0x7f0b001e;
        public static int item_audio = 0x7f0b0022;
        public static int item_feed = 0x7f0b0023;
        public static int item_history = 0x7f0b0024;
        public static int page_feed = 0x7f0b002b;
        public static int page_history = 0x7f0b002c;
        public static int page_home = 0x7f0b002d;
        public static int page_library = 0x7f0b002e;
    }

    public static final class id {
        private id() {}
        public static int bottomNav = 0x7f080058;
        public static int btnBack = 0x7f08005d;
        public static int btnCache = 0x7f08005e;
        public static int btnClearHistory = 0x7f08005f;
        public static int btnCollapse = 0x7f080060;
        public static int btnDelete = 0x7f080061;
        public static int btnDownload = 0x7f080062;
        public static int btnMiniPlay = 0x7f080063;
        public static int btnMore = 0x7f080064;
        public static int btnOpen = 0x7f080065;
        public static int btnParse = 0x7f080066;
        public static int btnPlayPause = 0x7f080067;
        public static int btnRefreshFeed = 0x7f080068;
        public static int btnStop = 0x7f080069;
        public static int btnTheme = 0x7f08006a;
        public static int btnTimer = 0x7f08006b;
        public static int cardResult = 0x7f08006f;
        public static int chipRow = 0x7f080078;
        public static int emptyHistory = 0x7f0800a0;
        public static int emptyLibrary = 0x7f0800a1;
        public static int etLink = 0x7f0800a3;
        public static int feedProgress = 0x7f0800a6;
        public static int feedState = 0x7f0800a7;
        public static int icNavFeed = 0x7f0800b7;
        public static int icNavHistory = 0x7f0800b8;
        public static int icNavLibrary = 0x7f0800b9;
        public static int icNavParse = 0x7f0800ba;
        public static int ivCover = 0x7f0800c8;
        public static int miniPlayer = 0x7f0800d7;
        public static int navFeed = 0x7f0800da;
        public static int navHistory = 0x7f0800db;
        public static int navLibrary = 0x7f0800dc;
        public static int navParse = 0x7f0800dd;
        public static int pageContainer = 0x7f0800ed;
        public static int pageFeed = 0x7f0800ee;
        public static int pageHistory = 0x7f0800ef;
        public static int pageHome = 0x7f0800f0;
        public static int pageLibrary = 0x7f0800f1;
        public static int rvFeed = 0x7f080105;
        public static int rvHistory = 0x7f080106;
        public static int rvLibrary = 0x7f080107;
        public static int seekBar = 0x7f080117;
        public static int swipeFeed = 0x7f080137;
        public static int tvCover = 0x7f080154;
        public static int tvDesc = 0x7f080155;
        public static int tvDuration = 0x7f080156;
        public static int tvExtra = 0x7f080157;
        public static int tvFeedState = 0x7f080158;
        public static int tvHMeta = 0x7f080159;
        public static int tvHStatus = 0x7f08015a;
        public static int tvHTitle = 0x7f08015b;
        public static int tvLibraryCount = 0x7f08015c;
        public static int tvMeta = 0x7f08015d;
        public static int tvMiniCover = 0x7f08015e;
        public static int tvMiniMeta = 0x7f08015f;
        public static int tvMiniTitle = 0x7f080160;
        public static int tvNavFeed = 0x7f080161;
        public static int tvNavHistory = 0x7f080162;
        public static int tvNavLibrary = 0x7f080163;
        public static int tvNavParse = 0x7f080164;
        public static int tvPlatform = 0x7f080165;
        public static int tvPlayerCover = 0x7f080166;
        public static int tvPlayerMeta = 0x7f080167;
        public static int tvPlayerTitle = 0x7f080168;
        public static int tvPosition = 0x7f080169;
        public static int tvResCover = 0x7f08016a;
        public static int tvResMeta = 0x7f08016b;
        public static int tvResTitle = 0x7f08016c;
        public static int tvStatus = 0x7f08016d;
        public static int tvTitle = 0x7f08016e;
    }

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int accent_glow = 0x7f05001a;
        public static int accent_press = 0x7f05001d;
        public static int accent_soft = 0x7f05001e;
        public static int bg = 0x7f050025;
        public static int nav_bg = 0x7f050046;
        public static int stroke = 0x7f050057;
        public static int stroke_soft = 0x7f050058;
        public static int surface = 0x7f050059;
        public static int surface_alt = 0x7f05005a;
        public static int surface_press = 0x7f05005b;
        public static int text_primary = 0x7f050062;
        public static int text_secondary = 0x7f050063;
        public static int text_tertiary = 0x7f050064;
        public static int transparent = 0x7f050067;
        public static int white = 0x7f050068;
    }
}
