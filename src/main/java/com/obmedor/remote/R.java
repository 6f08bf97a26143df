package com.obmedor.remote;

public final class R {
  private R() {}

  public static final class drawable {
    public static int brand_mark = 2131165263;
    public static int ic_launcher_background = 2131165299;
    public static int ic_launcher_foreground = 2131165300;

    private drawable() {}
  }

  public static final class font {
    public static int inter = 2131230720;
    public static int jetbrains_mono = 2131230721;
    public static int jetbrains_mono_bold = 2131230722;
    public static int jetbrains_mono_medium = 2131230723;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int about_copyright = 2131623963;
    public static int about_privacy = 2131623964;
    public static int about_site = 2131623965;
    public static int about_support = 2131623966;
    public static int about_terms = 2131623967;
    public static int about_text = 2131623968;
    public static int about_title = 2131623969;
    public static int about_version = 2131623970;
    public static int app_name = 2131623972;
    public static int band = 2131623974;
    public static int beta = 2131623975;
    public static int call_bad = 2131623976;
    public static int call_hint = 2131623977;
    public static int call_lead = 2131623978;
    public static int call_title = 2131623986;
    public static int cancel = 2131623987;
    public static int close = 2131623988;
    public static int col_band = 2131623991;
    public static int col_call = 2131623992;
    public static int col_mode = 2131623993;
    public static int col_when = 2131623994;
    public static int conn_connecting = 2131624013;
    public static int conn_host_offline = 2131624014;
    public static int conn_lan = 2131624015;
    public static int conn_none = 2131624016;
    public static int conn_own_rx = 2131624017;
    public static int conn_site = 2131624018;
    public static int conn_wrong_code = 2131624019;
    public static int decodes = 2131624020;
    public static int decodes_none = 2131624021;
    public static int freq_title = 2131624025;
    public static int listen = 2131624028;
    public static int log_needs_program = 2131624029;
    public static int log_none = 2131624030;
    public static int log_search = 2131624031;
    public static int map_heard = 2131624098;
    public static int mode = 2131624106;
    public static int ok = 2131624109;
    public static int on_air = 2131624110;
    public static int pair_camera_denied = 2131624111;
    public static int pair_code_hint = 2131624112;
    public static int pair_connect = 2131624113;
    public static int pair_lead = 2131624114;
    public static int pair_listen_only = 2131624115;
    public static int pair_listen_only_hint = 2131624116;
    public static int pair_or = 2131624117;
    public static int pair_scan = 2131624118;
    public static int pair_scan_hint = 2131624119;
    public static int pair_title = 2131624120;
    public static int plus_text = 2131624121;
    public static int plus_title = 2131624122;
    public static int ptt = 2131624123;
    public static int ptt_confirm_text = 2131624124;
    public static int ptt_confirm_title = 2131624125;
    public static int qso_answer = 2131624126;
    public static int qso_call_q = 2131624127;
    public static int qso_call_text = 2131624128;
    public static int qso_cq_on = 2131624129;
    public static int qso_cq_q = 2131624130;
    public static int qso_done = 2131624131;
    public static int qso_halt = 2131624132;
    public static int qso_idle = 2131624133;
    public static int qso_need_ft8 = 2131624134;
    public static int qso_next = 2131624135;
    public static int qso_with = 2131624136;
    public static int rig_receiver = 2131624139;
    public static int rx_none_for = 2131624140;
    public static int rx_trying_next = 2131624141;
    public static int set_about = 2131624144;
    public static int set_code = 2131624145;
    public static int set_lan = 2131624146;
    public static int set_link = 2131624147;
    public static int set_offline = 2131624148;
    public static int set_report = 2131624149;
    public static int set_report_hint = 2131624150;
    public static int set_report_sent = 2131624151;
    public static int set_sound_hint = 2131624152;
    public static int sound = 2131624154;
    public static int src_air = 2131624155;
    public static int src_all_rx = 2131624156;
    public static int src_label = 2131624157;
    public static int src_loading = 2131624158;
    public static int src_mine = 2131624159;
    public static int src_needs_program = 2131624160;
    public static int src_no_freq = 2131624161;
    public static int src_none = 2131624162;
    public static int src_online = 2131624163;
    public static int src_only_freq = 2131624164;
    public static int src_pick_title = 2131624165;
    public static int src_search = 2131624166;
    public static int src_show_all = 2131624167;
    public static int src_with_freq = 2131624168;
    public static int standalone_line = 2131624169;
    public static int standalone_pair = 2131624170;
    public static int standalone_text = 2131624171;
    public static int standalone_title = 2131624172;
    public static int status_connecting = 2131624177;
    public static int status_idle = 2131624178;
    public static int status_receiving = 2131624179;
    public static int status_waiting = 2131624180;
    public static int stop = 2131624181;
    public static int tab_log = 2131624184;
    public static int tab_map = 2131624185;
    public static int tab_rx = 2131624186;
    public static int tab_settings = 2131624187;
    public static int tab_wf = 2131624188;
    public static int unpair = 2131624192;

    private string() {}
  }

  public static final class style {
    public static int Theme_ObmeDor = 2131689742;

    private style() {}
  }
}
