package com.dalsanex.ev_charger;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int purple_200 = 2131034224;

    public static int purple_500 = 2131034225;

    public static int purple_700 = 2131034226;

    public static int teal_200 = 2131034582;

    public static int teal_700 = 2131034583;

    public static int white = 2131034588;
  }

  public static final class drawable {
    private drawable() {}

    public static int ccs_1 = 2131165271;

    public static int chademo = 2131165272;

    public static int gb_t_ac = 2131165292;

    public static int gb_t_dc = 2131165293;

    public static int ic_add = 2131165296;

    public static int ic_arrow_back = 2131165297;

    public static int ic_arrow_drop_down = 2131165298;

    public static int ic_bolt = 2131165299;

    public static int ic_calendar = 2131165300;

    public static int ic_car = 2131165307;

    public static int ic_charge_fast = 2131165308;

    public static int ic_charge_slow = 2131165309;

    public static int ic_chargehub_logo = 2131165310;

    public static int ic_charging_start = 2131165311;

    public static int ic_check_circle = 2131165312;

    public static int ic_chevron_down = 2131165313;

    public static int ic_clear = 2131165314;

    public static int ic_clear_circle = 2131165315;

    public static int ic_directions = 2131165316;

    public static int ic_directions_round = 2131165317;

    public static int ic_download = 2131165318;

    public static int ic_edit = 2131165319;

    public static int ic_error = 2131165320;

    public static int ic_ev_plug = 2131165321;

    public static int ic_flash_off = 2131165322;

    public static int ic_flash_on = 2131165323;

    public static int ic_google = 2131165324;

    public static int ic_language = 2131165325;

    public static int ic_launcher_background = 2131165326;

    public static int ic_launcher_foreground = 2131165327;

    public static int ic_layers = 2131165328;

    public static int ic_location_pin = 2131165329;

    public static int ic_lock = 2131165330;

    public static int ic_logout = 2131165331;

    public static int ic_mail_outline = 2131165332;

    public static int ic_map_pin = 2131165333;

    public static int ic_my_location = 2131165334;

    public static int ic_nav_history = 2131165335;

    public static int ic_nav_map = 2131165336;

    public static int ic_nav_profile = 2131165337;

    public static int ic_nav_wallet = 2131165338;

    public static int ic_notifications = 2131165339;

    public static int ic_power = 2131165340;

    public static int ic_qr_scan = 2131165341;

    public static int ic_schedule = 2131165342;

    public static int ic_search = 2131165343;

    public static int ic_smartphone = 2131165344;

    public static int ic_stat_charged = 2131165345;

    public static int ic_stat_speed = 2131165346;

    public static int ic_stat_time = 2131165347;

    public static int ic_station_info = 2131165348;

    public static int ic_stop = 2131165349;

    public static int ic_tune = 2131165350;

    public static int ic_visibility_off = 2131165351;

    public static int logo = 2131165352;

    public static int tesla = 2131165373;

    public static int type_1 = 2131165377;

    public static int type_2 = 2131165378;
  }

  public static final class font {
    private font() {}

    public static int firago_bold = 2131230720;

    public static int firago_medium = 2131230721;

    public static int firago_regular = 2131230722;

    public static int firago_semibold = 2131230723;

    public static int inter_variable = 2131230724;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int action_retry = 2131689499;

    public static int action_save = 2131689500;

    public static int app_name = 2131689504;

    public static int auth_back = 2131689505;

    public static int auth_change_number = 2131689506;

    public static int auth_code_label = 2131689507;

    public static int auth_code_sent_message = 2131689508;

    public static int auth_code_sent_title = 2131689509;

    public static int auth_continue_browsing = 2131689510;

    public static int auth_continue_email = 2131689511;

    public static int auth_continue_google = 2131689512;

    public static int auth_continue_phone = 2131689513;

    public static int auth_email_label = 2131689514;

    public static int auth_email_signin = 2131689515;

    public static int auth_landing_subtitle = 2131689516;

    public static int auth_landing_title = 2131689517;

    public static int auth_legal_footer = 2131689518;

    public static int auth_logout = 2131689519;

    public static int auth_or = 2131689520;

    public static int auth_otp_invalid = 2131689521;

    public static int auth_otp_sent_to = 2131689522;

    public static int auth_otp_title = 2131689523;

    public static int auth_password_label = 2131689524;

    public static int auth_phone_invalid = 2131689525;

    public static int auth_phone_label = 2131689526;

    public static int auth_phone_placeholder = 2131689527;

    public static int auth_phone_step_subtitle = 2131689528;

    public static int auth_phone_step_title = 2131689529;

    public static int auth_phone_too_long = 2131689530;

    public static int auth_resend = 2131689531;

    public static int auth_resend_in = 2131689532;

    public static int auth_send_code = 2131689533;

    public static int auth_subtitle = 2131689534;

    public static int auth_success_subtitle = 2131689535;

    public static int auth_success_title = 2131689536;

    public static int auth_title = 2131689537;

    public static int auth_verify = 2131689538;

    public static int back_to_map = 2131689539;

    public static int cards_add_card = 2131689547;

    public static int cards_add_dialog_body = 2131689942;

    public static int cards_add_dialog_confirm = 2131689943;

    public static int cards_add_dialog_dismiss = 2131689944;

    public static int cards_add_dialog_title = 2131689945;

    public static int cards_check_again = 2131689548;

    public static int cards_close = 2131689549;

    public static int cards_consent_action = 2131689550;

    public static int cards_consent_body = 2131689551;

    public static int cards_consent_title = 2131689552;

    public static int cards_done = 2131689553;

    public static int cards_explanation = 2131689554;

    public static int cards_generic = 2131689555;

    public static int cards_needs_approval = 2131689556;

    public static int cards_primary = 2131689557;

    public static int cards_ready = 2131689558;

    public static int cards_remove = 2131689559;

    public static int cards_remove_dialog_confirm = 2131689946;

    public static int cards_remove_dialog_dismiss = 2131689947;

    public static int cards_remove_dialog_title = 2131689948;

    public static int cards_remove_message = 2131689560;

    public static int cards_remove_title = 2131689561;

    public static int cards_retry = 2131689562;

    public static int cards_set_default = 2131689563;

    public static int cards_start_gate_cta = 2131689564;

    public static int cards_status_authorizing = 2131689565;

    public static int cards_status_authorizing_amount = 2131689566;

    public static int cards_status_confirming = 2131689567;

    public static int cards_status_succeeded = 2131689568;

    public static int cards_status_succeeded_amount = 2131689569;

    public static int cards_status_unresolved = 2131689570;

    public static int cards_title = 2131689571;

    public static int cd_back = 2131689572;

    public static int cd_chargehub_logo = 2131689573;

    public static int cd_clear = 2131689574;

    public static int cd_clear_filter = 2131689575;

    public static int cd_close = 2131689576;

    public static int cd_filter = 2131689577;

    public static int cd_layers = 2131689578;

    public static int cd_my_location = 2131689579;

    public static int cd_scan_qr = 2131689580;

    public static int cd_search = 2131689581;

    public static int cd_select_country = 2131689582;

    public static int cd_torch = 2131689583;

    public static int charge_done_early = 2131689584;

    public static int charge_done_subtitle = 2131689585;

    public static int charge_done_title = 2131689586;

    public static int charge_failed_add_card_cta = 2131689587;

    public static int charge_failed_generic = 2131689588;

    public static int charge_failed_title = 2131689589;

    public static int charge_retry = 2131689590;

    public static int charge_starting = 2131689591;

    public static int charging_capsule_active = 2131689592;

    public static int charging_capsule_completed = 2131689593;

    public static int charging_capsule_open_hint = 2131689594;

    public static int charging_close = 2131689595;

    public static int charging_ended_receipt_in_history = 2131689596;

    public static int charging_ended_title = 2131689597;

    public static int charging_energy = 2131689598;

    public static int charging_funded_line = 2131689599;

    public static int charging_idle_note = 2131689600;

    public static int charging_kw = 2131689601;

    public static int charging_minimize = 2131689602;

    public static int charging_open_failed = 2131689603;

    public static int charging_price = 2131689604;

    public static int charging_reason_admin = 2131689605;

    public static int charging_reason_charger = 2131689606;

    public static int charging_reason_funding_limit = 2131689607;

    public static int charging_reason_system = 2131689608;

    public static int charging_reason_topup_declined = 2131689609;

    public static int charging_session_title = 2131689610;

    public static int charging_station_no = 2131689611;

    public static int charging_stop = 2131689612;

    public static int charging_stopping = 2131689613;

    public static int charging_time = 2131689614;

    public static int common_cancel = 2131689617;

    public static int connector_available = 2131689636;

    public static int connector_occupied = 2131689637;

    public static int connector_offline = 2131689638;

    public static int connector_preparing = 2131689639;

    public static int connector_session = 2131689640;

    public static int connector_sticker_cd = 2131689641;

    public static int country_picker_title = 2131689643;

    public static int country_search_hint = 2131689644;

    public static int cta_retry = 2131689949;

    public static int cta_start_charging = 2131689645;

    public static int date_cancel = 2131689646;

    public static int date_picker_title = 2131689647;

    public static int date_range_picker_title = 2131689648;

    public static int date_select = 2131689649;

    public static int download_receipt = 2131689652;

    public static int err_auth_unauthorized = 2131689654;

    public static int err_billing_amount_over_test_cap = 2131689655;

    public static int err_billing_card_declined = 2131689656;

    public static int err_billing_card_enrollment_required = 2131689657;

    public static int err_billing_card_hold_unavailable = 2131689658;

    public static int err_billing_card_on_file_unavailable = 2131689659;

    public static int err_billing_card_path_disabled = 2131689660;

    public static int err_billing_funds_denied = 2131689661;

    public static int err_billing_gateway_unavailable = 2131689662;

    public static int err_billing_low_balance = 2131689663;

    public static int err_billing_no_payment_method = 2131689664;

    public static int err_billing_topup_limit_reached = 2131689665;

    public static int err_billing_topup_not_applicable = 2131689666;

    public static int err_billing_wallet_in_debt = 2131689667;

    public static int err_charger_remote_start_rejected = 2131689668;

    public static int err_charger_remote_start_timeout = 2131689669;

    public static int err_charger_start_transaction_timeout = 2131689670;

    public static int err_charging_connector_busy = 2131689671;

    public static int err_charging_connector_unresolvable = 2131689672;

    public static int err_charging_funds_timeout = 2131689673;

    public static int err_charging_start_timeout = 2131689674;

    public static int err_charging_stopped_before_start = 2131689675;

    public static int err_empty_fields = 2131689676;

    public static int err_gateway_idempotency_key_required = 2131689677;

    public static int err_gateway_invalid_request = 2131689678;

    public static int err_gateway_request_in_progress = 2131689679;

    public static int err_gateway_unauthenticated = 2131689680;

    public static int err_invalid_credentials = 2131689681;

    public static int err_network = 2131689682;

    public static int err_otp_unavailable = 2131689683;

    public static int err_rate_limited = 2131689684;

    public static int err_reservations_cancel_not_confirmed = 2131689685;

    public static int err_reservations_not_confirmed = 2131689686;

    public static int err_service_unavailable = 2131689687;

    public static int err_unexpected = 2131689688;

    public static int err_unknown = 2131689689;

    public static int filter_247 = 2131689694;

    public static int filter_active_availability = 2131689695;

    public static int filter_available = 2131689696;

    public static int filter_available_only = 2131689697;

    public static int filter_clear = 2131689698;

    public static int filter_connector_type = 2131689699;

    public static int filter_dc = 2131689700;

    public static int filter_favorites_only = 2131689701;

    public static int filter_power_label = 2131689702;

    public static int filter_pw_1 = 2131689703;

    public static int filter_pw_2 = 2131689704;

    public static int filter_pw_3 = 2131689705;

    public static int filter_pw_4 = 2131689706;

    public static int filter_pw_5 = 2131689707;

    public static int filter_pw_6 = 2131689708;

    public static int filter_show_results = 2131689709;

    public static int filters_title = 2131689710;

    public static int guest_continue_browsing = 2131689950;

    public static int guest_sign_in_action = 2131689711;

    public static int guest_sign_in_body = 2131689712;

    public static int guest_sign_in_title = 2131689713;

    public static int history_all = 2131689714;

    public static int history_badge_active = 2131689715;

    public static int history_badge_failed = 2131689716;

    public static int history_by_date = 2131689717;

    public static int history_by_station = 2131689718;

    public static int history_date_range = 2131689719;

    public static int history_empty = 2131689720;

    public static int history_error_load = 2131689721;

    public static int history_error_title = 2131689722;

    public static int history_failed_note = 2131689723;

    public static int history_month_spent = 2131689724;

    public static int history_no_stations = 2131689725;

    public static int history_pick_station = 2131689726;

    public static int history_row_date = 2131689727;

    public static int history_row_energy = 2131689728;

    public static int history_session_fallback = 2131689729;

    public static int history_title = 2131689730;

    public static int history_today = 2131689731;

    public static int history_total_paid = 2131689732;

    public static int legend_available = 2131689735;

    public static int legend_busy = 2131689736;

    public static int legend_offline = 2131689737;

    public static int map_error_load = 2131689804;

    public static int map_loading_stations = 2131689805;

    public static int map_no_charger_here = 2131689806;

    public static int map_no_charger_here_generic = 2131689807;

    public static int map_search_hint = 2131689808;

    public static int map_search_no_results = 2131689809;

    public static int nav_history = 2131689810;

    public static int nav_map = 2131689811;

    public static int nav_payment = 2131689812;

    public static int nav_profile = 2131689813;

    public static int personal_info_email = 2131689816;

    public static int personal_info_email_missing = 2131689817;

    public static int personal_info_full_name = 2131689818;

    public static int personal_info_name_unset = 2131689819;

    public static int personal_info_phone = 2131689820;

    public static int personal_info_phone_note = 2131689821;

    public static int personal_info_receipts_note = 2131689822;

    public static int personal_info_title = 2131689823;

    public static int profile_delete_account = 2131689832;

    public static int profile_delete_confirm_action = 2131689833;

    public static int profile_delete_confirm_message = 2131689834;

    public static int profile_delete_confirm_title = 2131689835;

    public static int profile_delete_error = 2131689836;

    public static int profile_edit = 2131689837;

    public static int profile_email_receipts_prompt = 2131689838;

    public static int profile_first_name = 2131689839;

    public static int profile_first_name_placeholder = 2131689840;

    public static int profile_first_name_required = 2131689841;

    public static int profile_first_name_too_long = 2131689842;

    public static int profile_language = 2131689843;

    public static int profile_language_value = 2131689844;

    public static int profile_last_name = 2131689845;

    public static int profile_last_name_placeholder = 2131689846;

    public static int profile_last_name_required = 2131689847;

    public static int profile_last_name_too_long = 2131689848;

    public static int profile_load_error = 2131689849;

    public static int profile_load_error_network = 2131689850;

    public static int profile_load_error_server = 2131689851;

    public static int profile_loading = 2131689852;

    public static int profile_logout = 2131689853;

    public static int profile_push_notifications = 2131689854;

    public static int profile_push_open_settings = 2131689855;

    public static int profile_push_settings_message = 2131689856;

    public static int profile_push_settings_title = 2131689857;

    public static int profile_save_pending = 2131689858;

    public static int profile_title = 2131689859;

    public static int push_channel_charging = 2131689860;

    public static int receipt_amount = 2131689863;

    public static int receipt_card = 2131689864;

    public static int receipt_card_block = 2131689865;

    public static int receipt_date_line = 2131689866;

    public static int receipt_discount_line = 2131689867;

    public static int receipt_energy_kwh_line = 2131689868;

    public static int receipt_energy_line = 2131689869;

    public static int receipt_idle_fee_line = 2131689870;

    public static int receipt_idle_line = 2131689871;

    public static int receipt_none = 2131689872;

    public static int receipt_payment_card = 2131689873;

    public static int receipt_payment_date = 2131689874;

    public static int receipt_payment_not_fiscal = 2131689875;

    public static int receipt_payment_order = 2131689876;

    public static int receipt_payment_paid = 2131689877;

    public static int receipt_payment_returned = 2131689878;

    public static int receipt_payment_transaction = 2131689879;

    public static int receipt_pending = 2131689880;

    public static int receipt_refund_pending_line = 2131689881;

    public static int receipt_refund_rejected_line = 2131689882;

    public static int receipt_returned_to_card = 2131689883;

    public static int receipt_rs_ge = 2131689884;

    public static int receipt_save_failed = 2131689885;

    public static int receipt_saved = 2131689886;

    public static int receipt_taken_from_card = 2131689887;

    public static int reserve_cancel = 2131689888;

    public static int reserve_cancelling = 2131689889;

    public static int reserve_cta = 2131689890;

    public static int reserve_fee_note = 2131689891;

    public static int reserve_held = 2131689892;

    public static int reserve_working = 2131689893;

    public static int scan_dismiss = 2131689894;

    public static int scan_hint = 2131689895;

    public static int scan_not_found_body = 2131689896;

    public static int scan_not_found_title = 2131689897;

    public static int scan_not_ours = 2131689898;

    public static int scan_open_settings = 2131689899;

    public static int scan_permission_body = 2131689900;

    public static int scan_permission_title = 2131689901;

    public static int scan_unavailable_body = 2131689902;

    public static int scan_unavailable_title = 2131689903;

    public static int sessions_card_payment_explanation = 2131689906;

    public static int speed_fast = 2131689908;

    public static int speed_slow = 2131689909;

    public static int stat_avg_power = 2131689910;

    public static int stat_charge_time = 2131689911;

    public static int stat_charged = 2131689912;

    public static int stat_energy = 2131689913;

    public static int station_approve_card_cta = 2131689951;

    public static int station_available_count = 2131689917;

    public static int station_directions = 2131689918;

    public static int station_distance_km = 2131689919;

    public static int station_error_generic = 2131689920;

    public static int station_loading_name = 2131689921;

    public static int station_no_connectors = 2131689922;

    public static int station_not_found = 2131689923;

    public static int station_open_current_session = 2131689924;

    public static int station_preparing_hint = 2131689925;

    public static int stop_dialog_body = 2131689927;

    public static int stop_dialog_confirm = 2131689928;

    public static int stop_dialog_keep = 2131689929;

    public static int stop_dialog_title = 2131689930;

    public static int stub_coming_soon = 2131689931;

    public static int tariff_per_kwh = 2131689934;

    public static int tariff_per_min = 2131689935;

    public static int update_required_action = 2131689939;

    public static int update_required_cta = 2131689952;

    public static int update_required_message = 2131689940;

    public static int update_required_title = 2131689941;
  }

  public static final class style {
    private style() {}

    public static int Theme_Evcharger = 2131755287;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;

    public static int locales_config = 2131886084;
  }
}
