package it.galvotec.havanaecom.auth;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165309;

    private drawable() {
    }
  }

  public static final class string {
    public static int delete_account_email_label = 2131624007;

    public static int delete_account_error_email = 2131624008;

    public static int delete_account_submit = 2131624009;

    public static int delete_account_subtitle = 2131624010;

    public static int delete_account_title = 2131624011;

    public static int edit_password_error_new_password = 2131624014;

    public static int edit_password_error_old_password = 2131624015;

    public static int edit_password_new_password = 2131624016;

    public static int edit_password_old_password = 2131624017;

    public static int edit_password_sub_title = 2131624018;

    public static int edit_password_submit_btn = 2131624019;

    public static int edit_password_text_alert = 2131624020;

    public static int edit_password_title = 2131624021;

    public static int forgotten_password_confirm_password = 2131624025;

    public static int forgotten_password_email_label = 2131624026;

    public static int forgotten_password_error_confirm_password = 2131624027;

    public static int forgotten_password_error_email = 2131624028;

    public static int forgotten_password_error_password = 2131624029;

    public static int forgotten_password_password = 2131624030;

    public static int forgotten_password_submit_email_step = 2131624031;

    public static int forgotten_password_submit_password_step = 2131624032;

    public static int forgotten_password_subtitle_email_step = 2131624033;

    public static int forgotten_password_subtitle_password_step = 2131624034;

    public static int forgotten_password_title = 2131624035;

    public static int general_error = 2131624037;

    public static int login_email_label = 2131624048;

    public static int login_error_email = 2131624049;

    public static int login_error_password = 2131624050;

    public static int login_forgotten_password = 2131624051;

    public static int login_password_label = 2131624052;

    public static int login_registration = 2131624053;

    public static int login_registration_label1 = 2131624054;

    public static int login_registration_label2 = 2131624055;

    public static int login_submit = 2131624056;

    public static int login_title = 2131624057;

    public static int otp_back_btn_no = 2131624141;

    public static int otp_back_btn_yes = 2131624142;

    public static int otp_back_title = 2131624143;

    public static int otp_cod_label = 2131624144;

    public static int otp_delete_account_done = 2131624145;

    public static int otp_done_btn_ok = 2131624146;

    public static int otp_done_error_code = 2131624147;

    public static int otp_forgot_password_done = 2131624148;

    public static int otp_general_error = 2131624149;

    public static int otp_re_send_1 = 2131624150;

    public static int otp_re_send_2 = 2131624151;

    public static int otp_re_send_alert_message = 2131624152;

    public static int otp_registration_done = 2131624153;

    public static int otp_resend_btn = 2131624154;

    public static int otp_submit = 2131624155;

    public static int otp_subtitle = 2131624156;

    public static int otp_title = 2131624157;

    public static int registration_confirm_password_label = 2131624162;

    public static int registration_email_label = 2131624163;

    public static int registration_error_confirm_password = 2131624164;

    public static int registration_error_email = 2131624165;

    public static int registration_error_name = 2131624166;

    public static int registration_error_password = 2131624167;

    public static int registration_error_privicy = 2131624168;

    public static int registration_error_surname = 2131624169;

    public static int registration_name_label = 2131624170;

    public static int registration_no = 2131624171;

    public static int registration_password_label = 2131624172;

    public static int registration_policy_1 = 2131624173;

    public static int registration_policy_2 = 2131624174;

    public static int registration_submit = 2131624175;

    public static int registration_submit_alert_positive_btn = 2131624176;

    public static int registration_submit_alert_text = 2131624177;

    public static int registration_submit_alert_title = 2131624178;

    public static int registration_subtitle = 2131624179;

    public static int registration_surname_label = 2131624180;

    public static int registration_title = 2131624181;

    public static int registration_yes = 2131624182;

    private string() {
    }
  }
}
