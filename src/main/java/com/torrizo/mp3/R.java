package com.torrizo.mp3;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2130837506;
        public static int offwhite = 2130837512;
        public static int yellow = 2130837517;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int danke_bro_background = 2130968576;
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class id {
        private id() {
        }

        public static int widget_meta = 2131034205;
        public static int widget_next = 2131034206;
        public static int widget_play = 2131034207;
        public static int widget_prev = 2131034208;
        public static int widget_root = 2131034209;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_player = 2131165210;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_TorriZoMP3 = 2131361807;
    }

    public static final class xml {
        private xml() {
        }

        public static int player_widget_info = 2131492864;
    }
}
