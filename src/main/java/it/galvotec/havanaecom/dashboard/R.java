package it.galvotec.havanaecom.dashboard;

public final class R {
    private R() {
    }

    public static final class string {
        public static int take_photo_title = 2131624192;

        public static int take_photo_title_choose = 2131624193;

        public static int take_photo_error_title = 2131624191;

        public static int take_photo_error_message = 2131624190;

        public static int error_title_general = 2131624022;

        public static int download_file_error_alert_title = 2131624012;

        public static int take_photo_title_new = 2131624194;

        private string() {
        }
    }

    public static final class drawable {
        public static int splash_381x677px_logo = 2131165387;

        public static int splash_381x677px_nologo = 2131165388;

        public static int splash_624x768px_logo = 2131165389;

        public static int splash_624x768px_no_logo = 2131165390;

        public static int placeholder = 2131165382;

        private drawable() {
        }
    }
}
