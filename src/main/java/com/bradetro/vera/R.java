package com.bradetro.vera;

public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}
      public static int __libs_navigation_node_modules_reactnavigation_elements_src_assets_backicon=2131230765;
      public static int __libs_navigation_node_modules_reactnavigation_elements_src_assets_backiconmask=2131230766;
      public static int node_modules_ns_achievementsfeature_src_assets_images_checklist=2131231136;
      public static int node_modules_ns_achievementsfeature_src_assets_images_checkselected=2131231137;
      public static int node_modules_ns_achievementsfeature_src_assets_images_checkunselected=2131231138;
      public static int node_modules_ns_achievementsfeature_src_assets_images_chevrondown=2131231139;
      public static int node_modules_ns_achievementsfeature_src_assets_images_chevronleft=2131231140;
      public static int node_modules_ns_achievementsfeature_src_assets_images_chevronright=2131231141;
      public static int node_modules_ns_achievementsfeature_src_assets_images_chevronup=2131231142;
      public static int node_modules_ns_achievementsfeature_src_assets_images_close=2131231143;
      public static int node_modules_ns_achievementsfeature_src_assets_images_erroricon=2131231144;
      public static int node_modules_ns_achievementsfeature_src_assets_images_fullarrowdown=2131231145;
      public static int node_modules_ns_achievementsfeature_src_assets_images_fullarrowup=2131231146;
      public static int node_modules_ns_achievementsfeature_src_assets_images_help=2131231147;
      public static int node_modules_ns_achievementsfeature_src_assets_images_loader=2131231148;
      public static int node_modules_ns_achievementsfeature_src_assets_images_offline=2131231149;
      public static int node_modules_ns_achievementsfeature_src_assets_images_online=2131231150;
      public static int node_modules_ns_achievementsfeature_src_assets_images_rearrange=2131231151;
      public static int node_modules_ns_achievementsfeature_src_assets_images_warningicon=2131231152;
      public static int node_modules_ns_checkoutnative_src_assets_images_cart=2131231153;
      public static int node_modules_ns_checkoutnative_src_assets_images_cart_open=2131231154;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_1=2131231155;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_10=2131231156;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_11=2131231157;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_12=2131231158;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_13=2131231159;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_14=2131231160;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_15=2131231161;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_16=2131231162;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_17=2131231163;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_18=2131231164;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_19=2131231165;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_2=2131231166;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_20=2131231167;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_21=2131231168;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_22=2131231169;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_23=2131231170;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_24=2131231171;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_25=2131231172;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_26=2131231173;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_27=2131231174;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_28=2131231175;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_29=2131231176;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_3=2131231177;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_30=2131231178;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_4=2131231179;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_5=2131231180;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_6=2131231181;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_7=2131231182;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_8=2131231183;
      public static int node_modules_ns_checkoutnative_src_assets_images_map_marker_9=2131231184;
      public static int node_modules_ns_checkoutnative_src_assets_images_paypallogo=2131231185;
      public static int node_modules_ns_commonconsultation_node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon=2131231186;
      public static int node_modules_ns_commonconsultation_src_assets_images_hamburgermenu=2131231187;
      public static int node_modules_ns_commonconsultation_src_assets_images_tick=2131231188;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_add=2131231189;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_audiomuted=2131231190;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_audioplaying=2131231191;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_bannerbg=2131231192;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_bannerbglumi=2131231193;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_bannerbgrenu=2131231194;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_bluetoothicon=2131231195;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_btnpause=2131231196;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_btnplay=2131231197;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_calendar=2131231198;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_calendarblack=2131231199;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_check=2131231200;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_checklist=2131231201;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_chevrondown=2131231202;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_chevronleft=2131231203;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_chevronright=2131231204;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_chevronup=2131231205;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_clock=2131231206;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_close=2131231207;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_closesmall=2131231208;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_decrease=2131231209;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_delete=2131231210;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_draglist=2131231211;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_droplet=2131231212;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_edit=2131231213;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_erroricon=2131231214;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_gelmetercalculating=2131231215;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_gelmetermain=2131231216;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_gelmetermainrenu=2131231217;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_gelmeterunavailable=2131231218;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_goalicon=2131231219;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_grid=2131231220;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_hearticon=2131231221;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_heartoutlineicon=2131231222;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_helpicon=2131231223;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_increase=2131231224;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_infoicon=2131231225;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_infooutline=2131231226;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_lumispaicon2=2131231227;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_mpoweranim=2131231228;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_mpowermetricsicon=2131231229;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_mpowerpause=2131231230;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_mpowerpauseinvert=2131231231;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_products=2131231232;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_rearrange=2131231233;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_refresh=2131231234;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_remove=2131231235;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_routineicon=2131231236;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_settings=2131231237;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_skipbtn=2131231238;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_sound=2131231239;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_speakermax=2131231240;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_speakermid=2131231241;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_speakermin=2131231242;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_speakeroff=2131231243;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_stopwatchblack=2131231244;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_tutorial=2131231245;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_videoplay=2131231246;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_warningicon=2131231247;
      public static int node_modules_ns_devicemanagementfeature_src_assets_images_wellspaicon=2131231248;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_checkmark=2131231249;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_checkstroke=2131231250;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_concernindicator=2131231251;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_goalcircle=2131231252;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_goalicon=2131231253;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_lifestylesection=2131231254;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_progressimage=2131231255;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_recommendations=2131231256;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_skintyperesult=2131231257;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_warning=2131231258;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_xmark=2131231259;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_yourskinsection=2131231260;
      public static int node_modules_ns_empowermeprofilefeature_src_assets_yousection=2131231261;
      public static int node_modules_ns_mobileui_src_assets_images_arrowright=2131231262;
      public static int node_modules_ns_mobileui_src_assets_images_blueloader=2131231263;
      public static int node_modules_ns_mobileui_src_assets_images_cart=2131231264;
      public static int node_modules_ns_mobileui_src_assets_images_cart_open=2131231265;
      public static int node_modules_ns_mobileui_src_assets_images_chevdown_chev_down=2131231266;
      public static int node_modules_ns_mobileui_src_assets_images_chevleftbold_chev_left_bold=2131231267;
      public static int node_modules_ns_mobileui_src_assets_images_chevrightbold_chev_right_bold=2131231268;
      public static int node_modules_ns_mobileui_src_assets_images_chevup_chev_up=2131231269;
      public static int node_modules_ns_mobileui_src_assets_images_close=2131231270;
      public static int node_modules_ns_mobileui_src_assets_images_close_close=2131231271;
      public static int node_modules_ns_mobileui_src_assets_images_closeitem=2131231272;
      public static int node_modules_ns_mobileui_src_assets_images_cross=2131231273;
      public static int node_modules_ns_mobileui_src_assets_images_defaultimage=2131231274;
      public static int node_modules_ns_mobileui_src_assets_images_error_404=2131231275;
      public static int node_modules_ns_mobileui_src_assets_images_error_img=2131231276;
      public static int node_modules_ns_mobileui_src_assets_images_error_oops=2131231277;
      public static int node_modules_ns_mobileui_src_assets_images_loader_gif=2131231278;
      public static int node_modules_ns_mobileui_src_assets_images_searchicon=2131231279;
      public static int node_modules_ns_mobileui_src_assets_images_spinner=2131231280;
      public static int node_modules_ns_mobileui_src_assets_images_warningicon=2131231281;
      public static int node_modules_ns_muclerror_src_assets_error_error401_dark_error401_dark=2131231282;
      public static int node_modules_ns_muclerror_src_assets_error_error401_error401=2131231283;
      public static int node_modules_ns_muclerror_src_assets_error_error404_dark_error404_dark=2131231284;
      public static int node_modules_ns_muclerror_src_assets_error_error404_error404=2131231285;
      public static int node_modules_ns_muclerror_src_assets_error_error_dark_error_dark=2131231286;
      public static int node_modules_ns_muclerror_src_assets_error_error_error=2131231287;
      public static int node_modules_ns_muclerror_src_assets_error_error_ndf_dark_error_ndf_dark=2131231288;
      public static int node_modules_ns_muclerror_src_assets_error_error_ndf_error_ndf=2131231289;
      public static int node_modules_ns_muclerror_src_assets_error_error_ni_dark_error_ni_dark=2131231290;
      public static int node_modules_ns_muclerror_src_assets_error_error_ni_error_ni=2131231291;
      public static int node_modules_ns_muclerror_src_assets_error_error_sww_dark_error_sww_dark=2131231292;
      public static int node_modules_ns_muclerror_src_assets_error_error_sww_error_sww=2131231293;
      public static int node_modules_ns_muclerror_src_assets_error_logo_horizontal_dark_logo_horizontal_dark=2131231294;
      public static int node_modules_ns_muclerror_src_assets_error_logo_horizontal_dark_stela_dark=2131231295;
      public static int node_modules_ns_muclerror_src_assets_error_logo_horizontal_logo_horizontal=2131231296;
      public static int node_modules_ns_muclerror_src_assets_error_logo_horizontal_stela=2131231297;
      public static int node_modules_ns_muclerror_src_assets_error_stela_dark_stela_dark=2131231298;
      public static int node_modules_ns_muclerror_src_assets_error_stela_stela=2131231299;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_check_check=2131231300;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_circlechecked_circlecheckeddark=2131231301;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_circlechecked_circlecheckedlight=2131231302;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_circleempty_circleemptydark=2131231303;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_circleempty_circleemptylight=2131231304;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_cross_cross=2131231305;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_deletealert_deletealert=2131231306;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_disclaimer_disclaimericon=2131231307;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_download_download=2131231308;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_leftblack_leftblack=2131231309;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_minus_minus=2131231310;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_plus_plus=2131231311;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_refresh_refresh=2131231312;
      public static int node_modules_ns_muclpdp_src_mucl_src_assets_icons_uparrow_accordionuparrow=2131231313;
      public static int node_modules_ns_muclproductfeed_src_assets_icons_cross_cross=2131231314;
      public static int node_modules_ns_muclproductfeed_src_assets_icons_notselected_notselected=2131231315;
      public static int node_modules_ns_muclproductfeed_src_assets_icons_notselected_notselecteddark=2131231316;
      public static int node_modules_ns_muclproductfeed_src_assets_icons_selected_selected=2131231317;
      public static int node_modules_ns_wellnessconsultation_node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon=2131231318;
      public static int node_modules_reactnativeelementdropdown_src_assets_close=2131231319;
      public static int node_modules_reactnativeelementdropdown_src_assets_down=2131231320;
      public static int node_modules_reactnativeratings_dist_images_airbnbstar=2131231321;
      public static int node_modules_reactnativeratings_dist_images_airbnbstarselected=2131231322;
      public static int node_modules_reactnativeratings_dist_images_bell=2131231323;
      public static int node_modules_reactnativeratings_dist_images_heart=2131231324;
      public static int node_modules_reactnativeratings_dist_images_rocket=2131231325;
      public static int node_modules_reactnativeratings_dist_images_star=2131231326;
      public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon=2131231327;
      public static int node_modules_reactnavigation_elements_src_assets_backicon=2131231328;
      public static int node_modules_reactnavigation_elements_src_assets_backiconmask=2131231329;
      public static int src_assets_images_add=2131231374;
      public static int src_assets_images_bell=2131231375;
      public static int src_assets_images_checkmark=2131231376;
      public static int src_assets_images_connected=2131231377;
      public static int src_assets_images_device_active=2131231378;
      public static int src_assets_images_device_active_focused=2131231379;
      public static int src_assets_images_error_404=2131231380;
      public static int src_assets_images_error_img=2131231381;
      public static int src_assets_images_error_oops=2131231382;
      public static int src_assets_images_errorcircle=2131231383;
      public static int src_assets_images_faceid=2131231384;
      public static int src_assets_images_lumispa_active=2131231385;
      public static int src_assets_images_lumispa_active_focused=2131231386;
      public static int src_assets_images_touchid=2131231387;
      public static int src_assets_images_vera_app_store_16=2131231388;
  }

  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port=2131427404;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=2131755008;
    public static int ic_launcher_round=2131755009;
  }

  public static final class raw {
    private raw() {}
    public static int keep=2131886082;
  }

  public static final class string {
    private string() {}
    public static int app_name=2131951646;
    public static int com_crashlytics_android_build_id=2131951701;
    public static int default_web_client_id=2131951728;
    public static int gcm_defaultSenderId=2131951849;
    public static int google_api_key=2131951853;
    public static int google_app_id=2131951854;
    public static int google_crash_reporting_api_key=2131951855;
    public static int google_storage_bucket=2131951856;
    public static int project_id=2131952035;
    public static int react_native_dev_server_ip=2131952054;
    public static int use_branch_test_mode=2131952215;
  }

  public static final class style {
    private style() {}
    public static int AppTheme=2132017165;
  }
}
