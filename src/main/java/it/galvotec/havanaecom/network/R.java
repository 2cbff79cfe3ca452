package it.galvotec.havanaecom.network;

public final class R {
    private R() {
    }


    // Resource identifier constants
    public static final class string {
        private string() { // Private constructor to prevent instantiation
        }

        public static int default_web_client_id = 2131624006;
        public static int gcm_defaultSenderId = 2131624036;
        public static int google_api_key = 2131624038;
        public static int google_app_id = 2131624039;
        public static int google_crash_reporting_api_key = 2131624040;
        public static int google_storage_bucket = 2131624042;
        public static int network_general_error = 2131624135;
        public static int network_general_error_data = 2131624136;
        public static int project_id = 2131624159;


    }
}
