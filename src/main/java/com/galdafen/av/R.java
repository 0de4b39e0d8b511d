package com.galdafen.av;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int card_background = 0x7f05002b;
        public static int colorAccent = 0x7f050030;
        public static int colorPrimary = 0x7f050031;
        public static int colorPrimaryDark = 0x7f050032;
        public static int icon_tint = 0x7f050063;
        public static int text_primary = 0x7f0503b3;
        public static int text_secondary = 0x7f0503b4;
        public static int window_background = 0x7f0503b7;

    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_badge_dark = 0x7f070079;
        public static int bg_card_rounded = 0x7f07007a;
        public static int bg_card_surface = 0x7f07007b;
        public static int bg_glass_dialog = 0x7f07007c;
        public static int bg_gradient_indigo = 0x7f07007d;
        public static int bg_search_input = 0x7f07007e;
        public static int card_background = 0x7f070089;
        public static int circular_progress = 0x7f07008b;
        public static int ic_alert = 0x7f07008f;
        public static int ic_arrow_back = 0x7f070090;
        public static int ic_launcher_background = 0x7f07009d;
        public static int ic_launcher_foreground = 0x7f07009e;
        public static int ic_menu = 0x7f0700a2;
        public static int ic_search = 0x7f0700ac;
        public static int logo = 0x7f0700ae;
        public static int refined_header = 0x7f070104;
        public static int refined_logo = 0x7f070105;
        public static int status_indicator = 0x7f070109;

    }

    public static final class id {
        private id() {
        }

        public static int btnAbout = 0x7f080069;
        public static int btnBack = 0x7f08006a;
        public static int btnBuyLicense = 0x7f08006b;
        public static int btnCheckBreach = 0x7f08006c;
        public static int btnClose = 0x7f08006d;
        public static int btnCloseAbout = 0x7f08006e;
        public static int btnConfirmPin = 0x7f08006f;
        public static int btnContactSupport = 0x7f080070;
        public static int btnDialogAction = 0x7f080071;
        public static int btnDialogCancel = 0x7f080072;
        public static int btnFullScan = 0x7f080073;
        public static int btnLaunchSafe = 0x7f080074;
        public static int btnMenu = 0x7f080075;
        public static int btnRecenterMap = 0x7f080076;
        public static int btnSetPin = 0x7f080077;
        public static int btnSmartScan = 0x7f080078;
        public static int btnTestMode = 0x7f080079;
        public static int btnToggleVpn = 0x7f08007a;
        public static int btnUpdateLicense = 0x7f08007b;
        public static int btnWebsite = 0x7f08007c;
        public static int btnWebsite2 = 0x7f08007d;
        public static int cardAppInsights = 0x7f080087;
        public static int cardEmailGuard = 0x7f080088;
        public static int cardScamGuardian = 0x7f080089;
        public static int cardSmartParenting = 0x7f08008a;
        public static int cardVpn = 0x7f08008b;
        public static int cardWebGuard = 0x7f08008c;
        public static int etEmail = 0x7f0800dc;
        public static int etLicenseKey = 0x7f0800dd;
        public static int etPin = 0x7f0800de;
        public static int ivAppIcon = 0x7f080112;
        public static int ivDialogIcon = 0x7f080113;
        public static int ivLockStatus = 0x7f080114;
        public static int ivSync = 0x7f080115;
        public static int layoutResult = 0x7f08011a;
        public static int listViewApps = 0x7f080122;
        public static int mapContainer = 0x7f080125;
        public static int mapElement = 0x7f080126;
        public static int pbSecurityScore = 0x7f080196;
        public static int pbUsageChart = 0x7f080197;
        public static int pbUsageLine = 0x7f080198;
        public static int progressBar = 0x7f08019f;
        public static int rvAppUsage = 0x7f0801ae;
        public static int rvScanApps = 0x7f0801af;
        public static int statusContainer = 0x7f0801e9;
        public static int switchContentFilter = 0x7f0801ef;
        public static int switchLocation = 0x7f0801f0;
        public static int switchTimeLimit = 0x7f0801f1;
        public static int tvAppName = 0x7f080224;
        public static int tvAppsCount = 0x7f080225;
        public static int tvBankingAppsList = 0x7f080226;
        public static int tvContentFilterStatus = 0x7f080227;
        public static int tvDialogMessage = 0x7f080228;
        public static int tvDialogTitle = 0x7f080229;
        public static int tvFileLog = 0x7f08022a;
        public static int tvFilesCount = 0x7f08022b;
        public static int tvFooter = 0x7f08022c;
        public static int tvLicenseStatus = 0x7f08022d;
        public static int tvLicenseValidity = 0x7f08022e;
        public static int tvLocationStatus = 0x7f08022f;
        public static int tvMostUsedApp = 0x7f080230;
        public static int tvPackageName = 0x7f080231;
        public static int tvPinSubtitle = 0x7f080232;
        public static int tvPinTitle = 0x7f080233;
        public static int tvResultDesc = 0x7f080234;
        public static int tvResultTitle = 0x7f080235;
        public static int tvRisksFound = 0x7f080236;
        public static int tvScanProgress = 0x7f080237;
        public static int tvScannedCount = 0x7f080238;
        public static int tvScore = 0x7f080239;
        public static int tvStatusDesc = 0x7f08023a;
        public static int tvStatusTitle = 0x7f08023b;
        public static int tvTimeLimitStatus = 0x7f08023c;
        public static int tvTotalTime = 0x7f08023d;
        public static int tvUsageDuration = 0x7f08023e;
        public static int tvVpnStatus = 0x7f08023f;

    }

    public static final class layout {
        private layout() {
        }

        public static int activity_about = 0x7f0b001c;
        public static int activity_app_insights = 0x7f0b001d;
        public static int activity_app_lock = 0x7f0b001e;
        public static int activity_email_guard = 0x7f0b001f;
        public static int activity_main = 0x7f0b0020;
        public static int activity_pin = 0x7f0b0021;
        public static int activity_scam_guardian = 0x7f0b0022;
        public static int activity_settings = 0x7f0b0023;
        public static int activity_smart_parenting = 0x7f0b0024;
        public static int activity_web_shield = 0x7f0b0025;
        public static int dialog_activate_license = 0x7f0b0037;
        public static int dialog_scan_result = 0x7f0b0038;
        public static int dialog_upgrade_required = 0x7f0b0039;
        public static int item_app_icon = 0x7f0b003c;
        public static int item_app_lock = 0x7f0b003d;
        public static int item_app_usage = 0x7f0b003e;

    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

    }

    public static final class string {
        private string() {
        }

        public static int admin_description = 0x7f0f001d;
        public static int app_name = 0x7f0f001f;
        public static int title_activity_main = 0x7f0f028d;

    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f10000b;
        public static int CustomPopupMenu = 0x7f100126;

    }

    public static final class xml {
        private xml() {
        }

        public static int device_admin_policies = 0x7f120000;

    }
}
