package fr.norroto.library;

public final class R {
    public static final class anim {
        public static final int fade_in = 2130968576;
        public static final int fade_out = 2130968577;
    }
    public static final class array {
        public static final int manufacturers = 2131034112;
    }
    public static final class bool {
        public static final int context_menu_delete = 2131230724;
        public static final int menu_add_camera = 2131230723;
        public static final int menu_add_server = 2131230722;
        public static final int section_camera = 2131230721;
        public static final int start_server_at_launch = 2131230720;
    }
    public static final class color {
        public static final int thumbnail_empty = 2131099648;
        public static final int thumbnail_invisible = 2131099649;
        public static final int thumbnail_title_background = 2131099650;
    }
    public static final class drawable {
        public static final int button_green = 2130837504;
        public static final int button_green_normal = 2130837505;
        public static final int button_green_pressed = 2130837506;
        public static final int button_red = 2130837507;
        public static final int button_red_normal = 2130837508;
        public static final int button_red_pressed = 2130837509;
        public static final int calendar_tab_normal = 2130837510;
        public static final int calendar_tab_selected = 2130837511;
        public static final int camera_disconnected = 2130837512;
        public static final int camera_fix = 2130837513;
        public static final int camera_ptz = 2130837514;
        public static final int forbidden = 2130837515;
        public static final int ic_menu_list = 2130837516;
        public static final int ic_menu_multiview = 2130837517;
        public static final int lightbulb = 2130837519;
        public static final int lightbulb_on = 2130837520;
        public static final int lightbulb_undef = 2130837521;
        public static final int no_image = 2130837522;
        public static final int pub = 2130837523;
        public static final int real_time_tab_normal = 2130837524;
        public static final int real_time_tab_selected = 2130837525;
        public static final int separator = 2130837526;
        public static final int server = 2130837527;
        public static final int snapshot = 2130837528;
        public static final int splash = 2130837529;
        public static final int splash_landscape = 2130837530;
        public static final int tab_bar_background_shape = 2130837531;
        public static final int tab_bar_selected_shape = 2130837532;
        public static final int vcr_tab_normal = 2130837533;
        public static final int vcr_tab_selected = 2130837534;
    }
    public static final class id {
        public static final int advertImage = 2131492865;
        public static final int advertLayout = 2131492864;
        public static final int closeButton = 2131492866;
        public static final int dateTimePickerButtonCancel = 2131492872;
        public static final int dateTimePickerButtonOk = 2131492871;
        public static final int dateTimePickerDate = 2131492869;
        public static final int dateTimePickerLabel = 2131492868;
        public static final int dateTimePickerRootLayout = 2131492867;
        public static final int dateTimePickerTime = 2131492870;
        public static final int display_calendar_tab = 2131492879;
        public static final int display_image_zoom_view = 2131492873;
        public static final int display_progress_bar = 2131492874;
        public static final int display_real_time_tab = 2131492878;
        public static final int display_tab_bar = 2131492877;
        public static final int display_title = 2131492876;
        public static final int display_touch_view = 2131492875;
        public static final int display_vcr_tab = 2131492880;
        public static final int editingButtonCancel = 2131492923;
        public static final int editingButtonSave = 2131492922;
        public static final int editingCheckBoxPTZ = 2131492892;
        public static final int editingFieldIPAddress = 2131492900;
        public static final int editingFieldIPLoopback = 2131492908;
        public static final int editingFieldLogin = 2131492916;
        public static final int editingFieldName = 2131492896;
        public static final int editingFieldPassword = 2131492920;
        public static final int editingFieldPort = 2131492904;
        public static final int editingFieldPortLoopback = 2131492912;
        public static final int editingIPAddress = 2131492898;
        public static final int editingIPLoopback = 2131492906;
        public static final int editingLabelIPAddress = 2131492899;
        public static final int editingLabelIPLoopback = 2131492907;
        public static final int editingLabelLogin = 2131492915;
        public static final int editingLabelManufacturer = 2131492887;
        public static final int editingLabelName = 2131492895;
        public static final int editingLabelPTZ = 2131492891;
        public static final int editingLabelPassword = 2131492919;
        public static final int editingLabelPort = 2131492903;
        public static final int editingLabelPortLoopback = 2131492911;
        public static final int editingLinearLayoutButtons = 2131492921;
        public static final int editingLinearLayoutParent = 2131492881;
        public static final int editingLinearLayoutScrollview = 2131492883;
        public static final int editingLogin = 2131492914;
        public static final int editingManufacturer = 2131492886;
        public static final int editingName = 2131492894;
        public static final int editingPTZ = 2131492890;
        public static final int editingPassword = 2131492918;
        public static final int editingPort = 2131492902;
        public static final int editingPortLoopback = 2131492910;
        public static final int editingRowIPAddress = 2131492897;
        public static final int editingRowIPLoopback = 2131492905;
        public static final int editingRowLogin = 2131492913;
        public static final int editingRowManufacturer = 2131492885;
        public static final int editingRowName = 2131492893;
        public static final int editingRowPTZ = 2131492889;
        public static final int editingRowPassword = 2131492917;
        public static final int editingRowPort = 2131492901;
        public static final int editingRowPortLoopback = 2131492909;
        public static final int editingScrollview = 2131492882;
        public static final int editingSpinnerManufacturer = 2131492888;
        public static final int editingTableLayout = 2131492884;
        public static final int list_button_button = 2131492926;
        public static final int list_button_label = 2131492925;
        public static final int list_button_layout = 2131492924;
        public static final int list_checkbox_caption = 2131492928;
        public static final int list_checkbox_check = 2131492929;
        public static final int list_checkbox_title = 2131492927;
        public static final int list_complex_caption = 2131492931;
        public static final int list_complex_title = 2131492930;
        public static final int list_header_title = 2131492932;
        public static final int list_image_image = 2131492935;
        public static final int list_image_label = 2131492934;
        public static final int list_image_layout = 2131492933;
        public static final int list_item_image = 2131492937;
        public static final int list_item_layout = 2131492936;
        public static final int list_item_title = 2131492938;
        public static final int list_label_labelLeft = 2131492940;
        public static final int list_label_labelRight = 2131492941;
        public static final int list_label_layout = 2131492939;
        public static final int list_slider_label_left = 2131492942;
        public static final int list_slider_label_right = 2131492944;
        public static final int list_slider_seekbar = 2131492943;
        public static final int list_switch_label = 2131492946;
        public static final int list_switch_layout = 2131492945;
        public static final int list_switch_switch = 2131492947;
        public static final int menu_settings = 2131492969;
        public static final int multiview_content_scroll = 2131492950;
        public static final int multiview_horizontal_scroll = 2131492949;
        public static final int multiview_page_control = 2131492951;
        public static final int multiview_page_layout = 2131492948;
        public static final int multiview_title = 2131492952;
        public static final int settingsButtonCancel = 2131492957;
        public static final int settingsButtonSave = 2131492956;
        public static final int settingsLabelQuality = 2131492954;
        public static final int settingsQualityName = 2131492953;
        public static final int settingsSliderQuality = 2131492955;
        public static final int splashImage = 2131492958;
        public static final int thumbnail_0 = 2131492963;
        public static final int thumbnail_1 = 2131492964;
        public static final int thumbnail_2 = 2131492965;
        public static final int thumbnail_3 = 2131492966;
        public static final int thumbnail_4 = 2131492967;
        public static final int thumbnail_5 = 2131492968;
        public static final int thumbnail_image = 2131492960;
        public static final int thumbnail_layout = 2131492959;
        public static final int thumbnail_progress_bar = 2131492961;
        public static final int thumbnail_title = 2131492962;
    }
    public static final class integer {
        public static final int app_id = 2131165186;
        public static final int brand_id = 2131165187;
        public static final int eboo_light = 2131165185;
        public static final int eboo_mobile = 2131165184;
    }
    public static final class layout {
        public static final int advert = 2130903040;
        public static final int date_time_picker = 2130903041;
        public static final int display = 2130903042;
        public static final int editing = 2130903043;
        public static final int list_button = 2130903044;
        public static final int list_checkbox = 2130903045;
        public static final int list_complex = 2130903046;
        public static final int list_header = 2130903047;
        public static final int list_image = 2130903048;
        public static final int list_item = 2130903049;
        public static final int list_label = 2130903050;
        public static final int list_slider = 2130903051;
        public static final int list_switch = 2130903052;
        public static final int multiview = 2130903053;
        public static final int settings = 2130903054;
        public static final int splash_screen = 2130903055;
        public static final int thumbnail = 2130903056;
        public static final int thumbnail_page = 2130903057;
    }
    public static final class menu {
        public static final int activity_pinch_zoom_listener = 2131427328;
    }
    public static final class string {
        public static final int access_denied = 2131296298;
        public static final int app_name = 2131296256;
        public static final int camera = 2131296258;
        public static final int camera_list_title = 2131296293;
        public static final int camera_unreachable = 2131296305;
        public static final int check_camera_settings_connectivity = 2131296306;
        public static final int check_login_password = 2131296299;
        public static final int check_server_compatibility = 2131296300;
        public static final int check_server_settings = 2131296302;
        public static final int check_server_settings_connectivity = 2131296304;
        public static final int connect_via_wifi_cellular = 2131296308;
        public static final int connection = 2131296297;
        public static final int connection_lost = 2131296309;
        public static final int context_menu_delete = 2131296266;
        public static final int context_menu_edit = 2131296265;
        public static final int date_picker_label = 2131296296;
        public static final int eboo_server = 2131296257;
        public static final int editing_IP_address = 2131296272;
        public static final int editing_IP_loopback = 2131296273;
        public static final int editing_device_type = 2131296268;
        public static final int editing_login = 2131296276;
        public static final int editing_manufacturer = 2131296269;
        public static final int editing_name = 2131296271;
        public static final int editing_password = 2131296277;
        public static final int editing_port_number = 2131296274;
        public static final int editing_port_number_loopback = 2131296275;
        public static final int editing_ptz = 2131296270;
        public static final int editing_title = 2131296267;
        public static final int general_cancel = 2131296312;
        public static final int general_ok = 2131296313;
        public static final int general_save = 2131296311;
        public static final int hello_world = 2131296314;
        public static final int io_list = 2131296294;
        public static final int menu_add_camera = 2131296260;
        public static final int menu_add_server = 2131296259;
        public static final int menu_camera_list = 2131296264;
        public static final int menu_multiview = 2131296263;
        public static final int menu_photo = 2131296262;
        public static final int menu_settings = 2131296261;
        public static final int multiview_title = 2131296295;
        public static final int network_not_found = 2131296307;
        public static final int no_camera = 2131296301;
        public static final int photo_not_shot = 2131296310;
        public static final int server_unreachable = 2131296303;
        public static final int settings_advanced = 2131296284;
        public static final int settings_advanced_disconnection_caption = 2131296286;
        public static final int settings_advanced_disconnection_title = 2131296285;
        public static final int settings_advanced_privacy_policies_caption = 2131296292;
        public static final int settings_advanced_privacy_policies_title = 2131296291;
        public static final int settings_advanced_version_title = 2131296287;
        public static final int settings_advanced_web_caption = 2131296290;
        public static final int settings_advanced_web_title = 2131296289;
        public static final int settings_high = 2131296283;
        public static final int settings_image_quality = 2131296279;
        public static final int settings_image_quality_caption = 2131296280;
        public static final int settings_low = 2131296282;
        public static final int settings_optical_zoom_sensitivity = 2131296281;
        public static final int settings_rights = 2131296288;
        public static final int settings_title = 2131296278;
        public static final int title_activity_pinch_zoom_listener = 2131296315;
    }
    public static final class style {
        public static final int Theme_NoBackground = 2131361792;
    }
}
