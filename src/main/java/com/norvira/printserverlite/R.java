package com.norvira.printserverlite;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_blue = 0x7f050019;
        public static int background_dark = 0x7f05001e;
        public static int log_debug = 0x7f05004a;
        public static int log_error = 0x7f05004b;
        public static int log_info = 0x7f05004c;
        public static int log_warn = 0x7f05004d;
        public static int status_bar_dark = 0x7f05006a;
        public static int text_gray = 0x7f050071;
        public static int text_light = 0x7f050072;
        public static int text_white = 0x7f050073;

        private color() {}
    }

    public static final class drawable {
        public static int ic_close = 0x7f070076;
        public static int ic_launcher = 0x7f070077;
        public static int ic_retry_gear = 0x7f07007b;
        public static int ic_status_claimed = 0x7f07007c;
        public static int ic_status_done = 0x7f07007d;
        public static int ic_status_error = 0x7f07007e;
        public static int ic_status_failed = 0x7f07007f;
        public static int ic_status_printing = 0x7f070080;
        public static int ic_status_processing = 0x7f070081;
        public static int ic_status_retry = 0x7f070082;
        public static int ic_status_stopped = 0x7f070083;
        public static int ic_status_waiting = 0x7f070084;
        public static int icon_camera_qrcode_scanner_4867440 = 0x7f070085;
        public static int icon_camera_technology_10956554 = 0x7f070086;
        public static int icon_loginpassword_98726 = 0x7f070087;
        public static int printer_item_bg = 0x7f070095;

        private drawable() {}
    }

    public static final class id {
        public static int androidIdText = 0x7f080049;
        public static int appVersionText = 0x7f08004e;
        public static int barcodeView = 0x7f080055;
        public static int bottomPanel = 0x7f08005d;
        public static int btnExit = 0x7f080067;
        public static int btnNetworkTest = 0x7f080068;
        public static int btnNewJobs = 0x7f080069;
        public static int btnReprint = 0x7f08006a;
        public static int btnReselectOutlet = 0x7f08006b;
        public static int btnVolume = 0x7f08006c;
        public static int btn_close_mini = 0x7f08006d;
        public static int btn_dismiss = 0x7f08006e;
        public static int buttonBack = 0x7f08006f;
        public static int buttonCancel = 0x7f080070;
        public static int buttonContainer = 0x7f080071;
        public static int buttonLogin = 0x7f080072;
        public static int buttonRetest = 0x7f080074;
        public static int buttonReturnToMain = 0x7f080075;
        public static int buttonStartTest = 0x7f080076;
        public static int buttonSubmit = 0x7f080077;
        public static int buttonSwitchCamera = 0x7f080078;
        public static int cardCameraQrScan = 0x7f08007b;
        public static int cardExternalQrScan = 0x7f08007c;
        public static int cardIpInfo = 0x7f08007d;
        public static int cardPhonePasswordLogin = 0x7f08007e;
        public static int cardSummary = 0x7f08007f;
        public static int cardTestResults = 0x7f080080;
        public static int deviceIpText = 0x7f08009e;
        public static int editTextLoginId = 0x7f0800b2;
        public static int editTextPassword = 0x7f0800b3;
        public static int editTextQrCode = 0x7f0800b4;
        public static int error_list_container = 0x7f0800b8;
        public static int error_message = 0x7f0800b9;
        public static int failedCount = 0x7f0800bc;
        public static int imageStatus = 0x7f0800da;
        public static int jobDescription = 0x7f0800e2;
        public static int jobId = 0x7f0800e3;
        public static int jobPrinter = 0x7f0800e4;
        public static int jobRecyclerView = 0x7f0800e5;
        public static int jobStatusIcon = 0x7f0800e6;
        public static int jobTime = 0x7f0800e7;
        public static int jobTimeLabel = 0x7f0800e8;
        public static int jobUpdateTime = 0x7f0800e9;
        public static int job_info = 0x7f0800ea;
        public static int logRecyclerView = 0x7f0800f6;
        public static int outletNameText = 0x7f08010a;
        public static int overlay_title = 0x7f08010b;
        public static int printerIp = 0x7f080118;
        public static int printerName = 0x7f080119;
        public static int printerRecyclerView = 0x7f08011a;
        public static int printerStatus = 0x7f08011b;
        public static int printer_ip = 0x7f08011c;
        public static int printer_name = 0x7f08011d;
        public static int progressBar = 0x7f08011e;
        public static int publicIpText = 0x7f080121;
        public static int recyclerViewTests = 0x7f080125;
        public static int retry_message = 0x7f080127;
        public static int statsText = 0x7f080156;
        public static int statusText = 0x7f080157;
        public static int textAddress = 0x7f08016c;
        public static int textDeviceIp = 0x7f08016d;
        public static int textError = 0x7f08016e;
        public static int textFailedCount = 0x7f08016f;
        public static int textFailedInfo = 0x7f080170;
        public static int textMessage = 0x7f080171;
        public static int textPublicIp = 0x7f080172;
        public static int textResponseTime = 0x7f080173;
        public static int textResult = 0x7f080174;
        public static int textStatus = 0x7f080177;
        public static int textSuccessCount = 0x7f080178;
        public static int textSuccessInfo = 0x7f080179;
        public static int textTimestamp = 0x7f08017a;
        public static int textTitle = 0x7f08017b;

        private id() {}
    }

    public static final class layout {
        public static int activity_camera_qr_scan = 0x7f0b001c;
        public static int activity_external_qr_scan = 0x7f0b001d;
        public static int activity_login = 0x7f0b001e;
        public static int activity_login_method = 0x7f0b001f;
        public static int activity_main = 0x7f0b0020;
        public static int activity_network_test = 0x7f0b0021;
        public static int item_error_overlay = 0x7f0b0027;
        public static int item_job = 0x7f0b0028;
        public static int item_log = 0x7f0b0029;
        public static int item_network_test = 0x7f0b002a;
        public static int item_printer = 0x7f0b002b;
        public static int overlay_error = 0x7f0b0032;
        public static int overlay_mini_retry = 0x7f0b0033;

        private layout() {}
    }

    public static final class raw {
        public static int alert = 0x7f0c0000;

        private raw() {}
    }

    public static final class string {
        public static int allow_button = 0x7f0d001b;
        public static int app_name = 0x7f0d001f;
        public static int app_version_placeholder = 0x7f0d0021;
        public static int authenticating = 0x7f0d0022;
        public static int back_to_main_screen = 0x7f0d0023;
        public static int btn_network_test = 0x7f0d0024;
        public static int buzzer_off = 0x7f0d0025;
        public static int buzzer_volume = 0x7f0d0026;
        public static int camera_permission_required = 0x7f0d002e;
        public static int cancel = 0x7f0d002f;
        public static int change_button = 0x7f0d0030;
        public static int change_outlet_message = 0x7f0d0031;
        public static int change_outlet_title = 0x7f0d0032;
        public static int confirm_reprint_message = 0x7f0d0045;
        public static int confirm_reprint_title = 0x7f0d0046;
        public static int detecting = 0x7f0d0049;
        public static int device_info_android_id = 0x7f0d004a;
        public static int device_info_device_ip = 0x7f0d004b;
        public static int device_info_public_ip = 0x7f0d004c;
        public static int device_ip = 0x7f0d004d;
        public static int downloading_update_message = 0x7f0d004e;
        public static int downloading_update_title = 0x7f0d004f;
        public static int enter_login_id = 0x7f0d0050;
        public static int enter_password = 0x7f0d0051;
        public static int error_colon = 0x7f0d0052;
        public static int exit_server = 0x7f0d0053;
        public static int external_scanner_instruction = 0x7f0d0054;
        public static int external_scanner_title = 0x7f0d0055;
        public static int failed = 0x7f0d0056;
        public static int gateway_router = 0x7f0d005a;
        public static int gcm_defaultSenderId = 0x7f0d005b;
        public static int google_api_key = 0x7f0d005c;
        public static int google_app_id = 0x7f0d005d;
        public static int google_crash_reporting_api_key = 0x7f0d005e;
        public static int google_storage_bucket = 0x7f0d005f;
        public static int grant_permission_button = 0x7f0d0060;
        public static int health_check_failed_message = 0x7f0d0061;
        public static int health_check_failed_title = 0x7f0d0062;
        public static int health_check_message = 0x7f0d0063;
        public static int health_check_title = 0x7f0d0064;
        public static int identity_permission_required_message = 0x7f0d0065;
        public static int later_button = 0x7f0d0066;
        public static int latest_jobs_title = 0x7f0d0067;
        public static int login = 0x7f0d0071;
        public static int login_camera_qr_scan = 0x7f0d0072;
        public static int login_external_qr_scan = 0x7f0d0073;
        public static int login_failed = 0x7f0d0074;
        public static int login_id = 0x7f0d0075;
        public static int login_method_title = 0x7f0d0076;
        public static int login_phone_password = 0x7f0d0077;
        public static int login_required = 0x7f0d0078;
        public static int login_with_phone_password = 0x7f0d0079;
        public static int maximize_stability_message = 0x7f0d007a;
        public static int maximize_stability_title = 0x7f0d007b;
        public static int maybe_later_button = 0x7f0d007c;
        public static int network_testing = 0x7f0d007d;
        public static int new_jobs_indicator = 0x7f0d007e;
        public static int new_jobs_indicator_with_count = 0x7f0d007f;
        public static int no_outlets_available = 0x7f0d0080;
        public static int not_available = 0x7f0d0081;
        public static int not_now_button = 0x7f0d0082;
        public static int outlet_format = 0x7f0d0083;
        public static int outlet_placeholder = 0x7f0d0084;
        public static int outlet_selected = 0x7f0d0085;
        public static int password = 0x7f0d0086;
        public static int permission_required_message = 0x7f0d0087;
        public static int permission_required_title = 0x7f0d0088;
        public static int please_enter_login_id = 0x7f0d0089;
        public static int please_enter_password = 0x7f0d008a;
        public static int please_scan_or_enter_qrcode = 0x7f0d008b;
        public static int print_server_login = 0x7f0d008c;
        public static int printers_title = 0x7f0d008d;
        public static int project_id = 0x7f0d008e;
        public static int public_ip = 0x7f0d008f;
        public static int qrcode_input_hint = 0x7f0d0090;
        public static int reprint_button = 0x7f0d0091;
        public static int reprint_failed_message = 0x7f0d0092;
        public static int reprint_failed_title = 0x7f0d0093;
        public static int reprint_now_button = 0x7f0d0094;
        public static int retest = 0x7f0d0095;
        public static int return_to_main_screen = 0x7f0d0096;
        public static int scan_qrcode_instruction = 0x7f0d0097;
        public static int scan_staff_qrcode_camera = 0x7f0d0098;
        public static int scan_staff_qrcode_scanner = 0x7f0d0099;
        public static int select_login_method = 0x7f0d009b;
        public static int select_outlet = 0x7f0d009c;
        public static int shutdown_button = 0x7f0d009d;
        public static int shutdown_server_message = 0x7f0d009e;
        public static int shutdown_server_title = 0x7f0d009f;
        public static int splash_retry = 0x7f0d00a0;
        public static int staff_qrcode_login = 0x7f0d00a1;
        public static int start_test = 0x7f0d00a2;
        public static int starting_network_tests = 0x7f0d00a3;
        public static int startup_network_check_message = 0x7f0d00a4;
        public static int startup_network_check_title = 0x7f0d00a5;
        public static int startup_network_exit = 0x7f0d00a6;
        public static int startup_network_retry = 0x7f0d00a7;
        public static int stats_placeholder = 0x7f0d00a8;
        public static int status_connecting = 0x7f0d00aa;
        public static int status_listening = 0x7f0d00ab;
        public static int status_starting = 0x7f0d00ac;
        public static int submit = 0x7f0d00ad;
        public static int success = 0x7f0d00ae;
        public static int switch_camera = 0x7f0d00af;
        public static int system_logs_title = 0x7f0d00b0;
        public static int test_complete = 0x7f0d00b1;
        public static int test_error_message_network = 0x7f0d00b2;
        public static int test_status_failed = 0x7f0d00b3;
        public static int test_status_pending = 0x7f0d00b4;
        public static int test_status_success = 0x7f0d00b5;
        public static int test_status_testing = 0x7f0d00b6;
        public static int unknown_device_info = 0x7f0d00b7;
        public static int update_available_message = 0x7f0d00b8;
        public static int update_available_title = 0x7f0d00b9;
        public static int upgrade_button = 0x7f0d00ba;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
