package vn.talnora.efsdk;

public final class R {
  private R() { }

  public static final class anim {
    private anim() { }

    public static int fade_in = 0x7F01001C;
    public static int fade_out = 0x7F01001D;
    public static int popup = 0x7F01002E;
    public static int slide_in_from_bottom = 0x7F01002F;
    public static int slide_in_left = 0x7F010030;
    public static int slide_in_right = 0x7F010031;
    public static int slide_out_left = 0x7F010032;
    public static int slide_out_right = 0x7F010033;
    public static int slide_out_to_bottom = 0x7F010034;
  }

  public static final class attr {
    private attr() { }

    public static int efCornerRadiusOverride = 0x7F0301AD;
    public static int efIconName = 0x7F0301AE;
    public static int efImeNext = 0x7F0301AF;
    public static int efIsSecure = 0x7F0301B0;
    public static int efPlaceholder = 0x7F0301B1;
    public static int efShowsEye = 0x7F0301B2;
    public static int efStyle = 0x7F0301B3;
  }

  public static final class color {
    private color() { }

    public static int colorBgDialog = 0x7F050033;
    public static int color_black = 0x7F050034;
    public static int color_button_gray = 0x7F050035;
    public static int color_end_gradient = 0x7F050036;
    public static int color_inactive_button = 0x7F050037;
    public static int color_start_gradient = 0x7F050038;
    public static int color_white = 0x7F050039;
  }

  public static final class dimen {
    private dimen() { }

    public static int base_dimen = 0x7F060052;
    public static int base_text_size = 0x7F060053;
    public static int dimen_size_icon_floating = 0x7F0600A2;
    public static int left_margin_login = 0x7F0600B2;
    public static int portrait_bottom_margin_login = 0x7F06032A;
    public static int portrait_left_margin_login = 0x7F06032B;
    public static int portrait_right_margin_login = 0x7F06032C;
    public static int portrait_top_margin_login = 0x7F06032D;
    public static int right_margin_login = 0x7F06032E;
    public static int size_icon = 0x7F06032F;
    public static int small_text_size = 0x7F060330;
    public static int str_header_big_size = 0x7F060331;
    public static int str_header_text_size = 0x7F060332;
  }

  public static final class drawable {
    private drawable() { }

    public static int bg_button_inactive = 0x7F07007A;
    public static int bg_button_login = 0x7F07007B;
    public static int bg_edit_text = 0x7F07007C;
    public static int bg_float_icon = 0x7F07007D;
    public static int bg_image = 0x7F07007E;
    public static int bg_radius = 0x7F07007F;
    public static int bg_sign_in_social = 0x7F070080;
    public static int ic_acc = 0x7F0700BF;
    public static int ic_baseline_account_circle_24 = 0x7F0700C1;
    public static int ic_baseline_admin_panel_settings_24 = 0x7F0700C2;
    public static int ic_baseline_arrow_back_24 = 0x7F0700C3;
    public static int ic_baseline_close_24 = 0x7F0700C4;
    public static int ic_baseline_edit_24 = 0x7F0700C5;
    public static int ic_baseline_lock_24 = 0x7F0700C6;
    public static int ic_baseline_navigate_next_24 = 0x7F0700C7;
    public static int ic_calendar_duotone = 0x7F0700C8;
    public static int ic_check_duotone = 0x7F0700CF;
    public static int ic_checkbox_active = 0x7F0700D0;
    public static int ic_checkbox_inactive = 0x7F0700D1;
    public static int ic_close_circle = 0x7F0700D4;
    public static int ic_envelope_duotone = 0x7F0700D5;
    public static int ic_exit = 0x7F0700D6;
    public static int ic_eye_duotone = 0x7F0700D7;
    public static int ic_eye_off = 0x7F0700D8;
    public static int ic_eye_show = 0x7F0700D9;
    public static int ic_eye_slash_duotone = 0x7F0700DA;
    public static int ic_facebook = 0x7F0700DB;
    public static int ic_game = 0x7F0700DC;
    public static int ic_gold_medal = 0x7F0700DD;
    public static int ic_google = 0x7F0700DE;
    public static int ic_identification_card_duotone = 0x7F0700DF;
    public static int ic_identify = 0x7F0700E0;
    public static int ic_lock_duotone = 0x7F0700E2;
    public static int ic_phone_duotone = 0x7F0700EA;
    public static int ic_user_duotone = 0x7F0700EC;
    public static int level_toggle_checkbox = 0x7F0700ED;
    public static int level_toggle_password = 0x7F0700EE;
    public static int logo_adnx = 0x7F0700EF;
    public static int logo_efun = 0x7F0700F0;
  }

  public static final class id {
    private id() { }

    public static int adnx_version = 0x7F09004A;
    public static int btn_back = 0x7F09006D;
    public static int btn_back_to_login = 0x7F09006E;
    public static int btn_get_password = 0x7F09006F;
    public static int btn_login = 0x7F090070;
    public static int btn_otp_back = 0x7F090071;
    public static int btn_otp_skip = 0x7F090072;
    public static int btn_otp_verify = 0x7F090073;
    public static int btn_pc_confirm = 0x7F090074;
    public static int btn_pc_logout = 0x7F090075;
    public static int btn_pc_skip = 0x7F090076;
    public static int btn_play_now = 0x7F090077;
    public static int btn_register = 0x7F090078;
    public static int btn_register_submit = 0x7F090079;
    public static int btn_send_sms = 0x7F09007A;
    public static int cb_pc_terms = 0x7F090082;
    public static int cb_terms = 0x7F090083;
    public static int edt_address = 0x7F0900DC;
    public static int edt_email = 0x7F0900DD;
    public static int edt_first_name = 0x7F0900DE;
    public static int edt_full_name = 0x7F0900DF;
    public static int edt_identify = 0x7F0900E0;
    public static int edt_idnum = 0x7F0900E1;
    public static int edt_idnum_address = 0x7F0900E2;
    public static int edt_idnum_date = 0x7F0900E3;
    public static int edt_last_name = 0x7F0900E4;
    public static int edt_password = 0x7F0900E5;
    public static int edt_phone_number = 0x7F0900E6;
    public static int edt_repeat_password = 0x7F0900E7;
    public static int edt_user_name = 0x7F0900E8;
    public static int ef_bg = 0x7F0900E9;
    public static int ef_forgot_email = 0x7F0900EA;
    public static int ef_input_edit_text = 0x7F0900EB;
    public static int ef_input_eye_button = 0x7F0900EC;
    public static int ef_input_icon = 0x7F0900ED;
    public static int ef_input_icon_space = 0x7F0900EE;
    public static int ef_otp = 0x7F0900EF;
    public static int ef_password = 0x7F0900F0;
    public static int ef_pc_confirm_password = 0x7F0900F1;
    public static int ef_pc_dob = 0x7F0900F2;
    public static int ef_pc_password = 0x7F0900F3;
    public static int ef_pc_phone = 0x7F0900F4;
    public static int ef_pc_username = 0x7F0900F5;
    public static int ef_reg_confirm_password = 0x7F0900F6;
    public static int ef_reg_dob = 0x7F0900F7;
    public static int ef_reg_fullname = 0x7F0900F8;
    public static int ef_reg_password = 0x7F0900F9;
    public static int ef_reg_phone = 0x7F0900FA;
    public static int ef_reg_username = 0x7F0900FB;
    public static int ef_username = 0x7F0900FC;
    public static int fr_floating_view = 0x7F090115;
    public static int guideline3 = 0x7F090121;
    public static int guideline4 = 0x7F090122;
    public static int guideline5 = 0x7F090123;
    public static int guideline6 = 0x7F090124;
    public static int iv_account = 0x7F09013C;
    public static int iv_back = 0x7F09013D;
    public static int iv_clear_address = 0x7F09013E;
    public static int iv_clear_email = 0x7F09013F;
    public static int iv_clear_first_name = 0x7F090140;
    public static int iv_clear_full_name = 0x7F090141;
    public static int iv_clear_identify = 0x7F090142;
    public static int iv_clear_idnum = 0x7F090143;
    public static int iv_clear_idnum_address = 0x7F090144;
    public static int iv_clear_idnum_date = 0x7F090145;
    public static int iv_clear_last_name = 0x7F090146;
    public static int iv_clear_password = 0x7F090147;
    public static int iv_clear_phone_number = 0x7F090148;
    public static int iv_clear_repeat_password = 0x7F090149;
    public static int iv_clear_user_name = 0x7F09014A;
    public static int iv_close = 0x7F09014B;
    public static int iv_logo = 0x7F09014C;
    public static int iv_logout = 0x7F09014D;
    public static int iv_play_now = 0x7F09014E;
    public static int iv_root_floating = 0x7F09014F;
    public static int iv_toggle_checkbox = 0x7F090150;
    public static int iv_toggle_password = 0x7F090151;
    public static int iv_toggle_repeat_password = 0x7F090152;
    public static int msg_error_address = 0x7F090187;
    public static int msg_error_email = 0x7F090188;
    public static int msg_error_full_name = 0x7F090189;
    public static int msg_error_identify = 0x7F09018A;
    public static int msg_error_idnum = 0x7F09018B;
    public static int msg_error_idnum_address = 0x7F09018C;
    public static int msg_error_idnum_date = 0x7F09018D;
    public static int msg_error_last_name = 0x7F09018E;
    public static int msg_error_password = 0x7F09018F;
    public static int msg_error_phone_number = 0x7F090190;
    public static int msg_error_repeat_password = 0x7F090191;
    public static int msg_error_user_name = 0x7F090192;
    public static int msg_first_name = 0x7F090193;
    public static int root_view = 0x7F0901F0;
    public static int root_view_single = 0x7F0901F1;
    public static int row_pc_terms = 0x7F0901F4;
    public static int row_terms = 0x7F0901F5;
    public static int tr_authorize_account = 0x7F09025B;
    public static int tr_change_password = 0x7F09025C;
    public static int tr_child_icon = 0x7F09025D;
    public static int tr_purchase = 0x7F09025E;
    public static int tv_account = 0x7F090267;
    public static int tv_authorize = 0x7F090268;
    public static int tv_complete_register = 0x7F090269;
    public static int tv_display_username = 0x7F09026A;
    public static int tv_error_confirm_password = 0x7F09026B;
    public static int tv_error_dob = 0x7F09026C;
    public static int tv_error_fullname = 0x7F09026D;
    public static int tv_error_otp = 0x7F09026E;
    public static int tv_error_password = 0x7F09026F;
    public static int tv_error_pc_confirm_password = 0x7F090270;
    public static int tv_error_pc_dob = 0x7F090271;
    public static int tv_error_pc_password = 0x7F090272;
    public static int tv_error_pc_phone = 0x7F090273;
    public static int tv_error_pc_username = 0x7F090274;
    public static int tv_error_phone = 0x7F090275;
    public static int tv_error_username = 0x7F090276;
    public static int tv_forgot_password = 0x7F090277;
    public static int tv_forgot_title = 0x7F090278;
    public static int tv_full_account = 0x7F090279;
    public static int tv_login = 0x7F09027A;
    public static int tv_otp_subtitle = 0x7F09027B;
    public static int tv_otp_title = 0x7F09027C;
    public static int tv_pc_terms_link = 0x7F09027D;
    public static int tv_pc_title = 0x7F09027E;
    public static int tv_privacy = 0x7F09027F;
    public static int tv_register_now = 0x7F090280;
    public static int tv_sms_number = 0x7F090281;
    public static int tv_sms_syntax = 0x7F090282;
    public static int tv_terms = 0x7F090283;
    public static int tv_terms_link = 0x7F090284;
    public static int tv_update_password = 0x7F090285;
    public static int tv_version = 0x7F090286;
    public static int wv_privacy = 0x7F09029F;
  }

  public static final class layout {
    private layout() { }

    public static int activity_auth = 0x7F0C001C;
    public static int activity_game_play = 0x7F0C001D;
    public static int activity_single = 0x7F0C001E;
    public static int dialog_loading = 0x7F0C0037;
    public static int dialog_otp_verification = 0x7F0C0038;
    public static int dialog_privacy = 0x7F0C0039;
    public static int dialog_profile_completion = 0x7F0C003A;
    public static int ef_input_field = 0x7F0C003B;
    public static int fragment_authorize_account = 0x7F0C003C;
    public static int fragment_forgot_password = 0x7F0C003D;
    public static int fragment_login = 0x7F0C003E;
    public static int fragment_login_ef = 0x7F0C003F;
    public static int fragment_login_only = 0x7F0C0040;
    public static int fragment_profile = 0x7F0C0041;
    public static int fragment_register = 0x7F0C0042;
    public static int fragment_register_ef = 0x7F0C0043;
    public static int fragment_register_ef_landscape = 0x7F0C0044;
    public static int fragment_udpate_password = 0x7F0C0045;
    public static int progress_dialog = 0x7F0C0090;
  }

  public static final class string {
    private string() { }

    public static int ADNX_PORTAL = 0x7F110000;
    public static int ADNX_VERSION = 0x7F110001;
    public static int API_PUBLIC = 0x7F110002;
    public static int API_SECRET = 0x7F110003;
    public static int BASE_URL = 0x7F110004;
    public static int IAP_VERIFY = 0x7F11000A;
    public static int age_badge_subtext = 0x7F110026;
    public static int age_badge_warning = 0x7F110027;
    public static int default_web_client_id = 0x7F11006C;
    public static int facebook_app_id = 0x7F110072;
    public static int facebook_client_token = 0x7F110073;
    public static int fb_login_protocol_scheme = 0x7F110074;
    public static int gcm_defaultSenderId = 0x7F110076;
    public static int google_api_key = 0x7F110077;
    public static int google_app_id = 0x7F110078;
    public static int google_crash_reporting_api_key = 0x7F110079;
    public static int google_storage_bucket = 0x7F11007A;
    public static int hello_world = 0x7F11007B;
    public static int project_id = 0x7F1100E9;
    public static int sdk_name = 0x7F1100EA;
    public static int str_authorize_account = 0x7F1100F2;
    public static int str_btn_get_password = 0x7F1100F3;
    public static int str_button_close = 0x7F1100F4;
    public static int str_change_password = 0x7F1100F5;
    public static int str_complete_register = 0x7F1100F6;
    public static int str_confirm = 0x7F1100F7;
    public static int str_confirm_exit_app = 0x7F1100F8;
    public static int str_confirm_loggout = 0x7F1100F9;
    public static int str_confirm_read = 0x7F1100FA;
    public static int str_forgot_password = 0x7F1100FB;
    public static int str_header_forgot_password = 0x7F1100FC;
    public static int str_hint_address = 0x7F1100FD;
    public static int str_hint_email = 0x7F1100FE;
    public static int str_hint_first_name = 0x7F1100FF;
    public static int str_hint_full_name = 0x7F110100;
    public static int str_hint_identify = 0x7F110101;
    public static int str_hint_last_name = 0x7F110102;
    public static int str_hint_otp = 0x7F110103;
    public static int str_hint_password = 0x7F110104;
    public static int str_hint_personalid = 0x7F110105;
    public static int str_hint_personalid_address = 0x7F110106;
    public static int str_hint_personalid_date = 0x7F110107;
    public static int str_hint_phone_number = 0x7F110108;
    public static int str_hint_register_password = 0x7F110109;
    public static int str_hint_register_user_name = 0x7F11010A;
    public static int str_hint_repeat_password = 0x7F11010B;
    public static int str_hint_user_name = 0x7F11010C;
    public static int str_info_profile = 0x7F11010D;
    public static int str_login = 0x7F11010E;
    public static int str_logout = 0x7F11010F;
    public static int str_message_register_success = 0x7F110110;
    public static int str_not_yet_loggined = 0x7F110111;
    public static int str_other = 0x7F110112;
    public static int str_phone_verification = 0x7F110113;
    public static int str_play_now = 0x7F110114;
    public static int str_privacy = 0x7F110115;
    public static int str_product_not_found = 0x7F110116;
    public static int str_protect_account = 0x7F110117;
    public static int str_register_account = 0x7F110118;
    public static int str_register_now = 0x7F110119;
    public static int str_request_update_email = 0x7F11011A;
    public static int str_update = 0x7F11011B;
    public static int str_update_password = 0x7F11011C;
    public static int title_activity_auth = 0x7F11011D;
    public static int toc_url = 0x7F11011E;
  }

  public static final class style {
    private style() { }

    public static int BackgroundDialog = 0x7F12000B;
    public static int FacebookLoginButton = 0x7F120124;
    public static int RelativeDialog = 0x7F120155;
    public static int dialog_theme = 0x7F12047F;
  }

  public static final class styleable {
    private styleable() { }

    public static int[] EfButton = { 0x7F0301B3 };
    public static int EfButton_efStyle = 0x00000000;
    public static int[] EfCardView = { 0x7F0301AD };
    public static int EfCardView_efCornerRadiusOverride = 0x00000000;
    public static int[] EfInputField = { 0x7F0301AE, 0x7F0301AF, 0x7F0301B0, 0x7F0301B1, 0x7F0301B2 };
    public static int EfInputField_efIconName = 0x00000000;
    public static int EfInputField_efImeNext = 0x00000001;
    public static int EfInputField_efIsSecure = 0x00000002;
    public static int EfInputField_efPlaceholder = 0x00000003;
    public static int EfInputField_efShowsEye = 0x00000004;
  }

  public static final class xml {
    private xml() { }

    public static int network_security_config = 0x7F140004;
    public static int provider_paths = 0x7F140005;
  }
}
