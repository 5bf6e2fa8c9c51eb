package dev.fenlario.turbo;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int transparent = 0x7f050318;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_back = 0x7f07009f;
        public static int ic_close = 0x7f0700aa;
    }


    public static final class id {
        private id() {
        }

        public static int app_bar = 0x7f080053;
        public static int toolbar = 0x7f0801e9;
        public static int turbo_error_container = 0x7f0801f8;
        public static int turbo_error_message = 0x7f0801f9;
        public static int turbo_error_refresh = 0x7f0801fa;
        public static int turbo_progress_container = 0x7f0801fb;
        public static int turbo_screenshot = 0x7f0801fc;
        public static int turbo_view = 0x7f0801fd;
        public static int turbo_webView_container = 0x7f0801fe;
    }


    public static final class layout {
        private layout() {
        }

        public static int turbo_error = 0x7f0b006d;
        public static int turbo_fragment_web = 0x7f0b006e;
        public static int turbo_fragment_web_bottom_sheet = 0x7f0b006f;
        public static int turbo_progress = 0x7f0b0070;
        public static int turbo_progress_bottom_sheet = 0x7f0b0071;
        public static int turbo_view = 0x7f0b0072;
        public static int turbo_view_bottom_sheet = 0x7f0b0073;
    }

    public static final class string {
        private string() {
        }

        public static int turbo_error_message = 0x7f1100c4;
        public static int turbo_file_chooser_select = 0x7f1100c5;
        public static int turbo_file_chooser_select_multiple = 0x7f1100c6;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_provider_paths = 0x7f140002;
    }
}
