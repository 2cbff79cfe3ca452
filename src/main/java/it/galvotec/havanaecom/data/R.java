package it.galvotec.havanaecom.data;

public final class R {
    private R() { }
    public static final class string {
        private string() { }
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
        public static int agenda = 2131165264;
        public static int contatti_ricevuti = 2131165296;
        public static int espositori = 2131165297;
        public static int eventi = 2131165298;
        public static int home = 2131165301;
        public static int login = 2131165313;
        public static int mappa = 2131165336;
        public static int my_stand = 2131165366;
        public static int myfair = 2131165367;
        public static int networking = 2131165368;
        public static int qrcode = 2131165385;
        public static int vuoto = 2131165394;
    }
}
