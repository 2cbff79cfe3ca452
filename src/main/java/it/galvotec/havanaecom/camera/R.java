package it.galvotec.havanaecom.camera;

public final class R {
    private R() {
    }

    public static final class string {
        public static int camera_permission_permission_btn = 2131623975;

        public static int camera_permission_show_rationale_message = 2131623976;

        public static int camera_permission_message = 2131623974;

        private string() {
        }
    }

    public static final class drawable {
        public static int qrcode_center = 2131165386;

        private drawable() {
        }
    }
}
