package it.galvotec.havanaecom.maps;

public final class R {
    private R() { }
    public static final class string {
        private string() { }
        public static int google_maps = 2131624041;
        public static int location_permission_message = 2131624045;
        public static int location_permission_permission_btn = 2131624046;
        public static int location_permission_show_rationale_message = 2131624047;
    }
}
