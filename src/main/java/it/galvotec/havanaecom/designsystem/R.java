package it.galvotec.havanaecom.designsystem;

public final class R {
    private R() { }
    public static final class string {
        private string() { }
        public static int alert_confirm_btn = 2131623963;
        public static int alert_dismiss_btn = 2131623964;
        public static int confirm_alert_confirm_btn = 2131623998;
        public static int connection_lost_btn = 2131623999;
        public static int connection_lost_subtitle = 2131624000;
        public static int connection_lost_title = 2131624001;
        public static int default_notification_channel_id = 2131624004;
        public static int default_web_client_id = 2131624006;
        public static int gcm_defaultSenderId = 2131624036;
        public static int google_api_key = 2131624038;
        public static int google_app_id = 2131624039;
        public static int google_crash_reporting_api_key = 2131624040;
        public static int google_storage_bucket = 2131624042;
        public static int project_id = 2131624159;
    }
    public static final class drawable {
        private drawable() { }
        public static int bottom_bar_placeholder = 2131165265;
        public static int connection_lost = 2131165295;
        public static int vuoto = 2131165394;
    }
}
