package com.selmevan.app;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        public static int ic_notification = 2131165337;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() { }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        private xml() { }
    }

    public static final class color {
        public static int selmevan_naranja = 2131034206;
        public static int selmevan_crema = 2131034205;
        public static int selmevan_teal = 2131034207;
        public static int white = 2131034888;
        private color() { }
    }

    public static final class style {
        public static int Theme_Selmevan = 2131755559;
        private style() { }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int update_dialog_title = 2131689662;
        public static int update_dialog_positive = 2131689661;
        public static int update_dialog_negative = 2131689660;
        public static int update_unknown_sources_title = 2131689666;
        public static int update_unknown_sources_message = 2131689664;
        public static int update_unknown_sources_positive = 2131689665;
        public static int dialog_negative = 2131689524;
        public static int update_downloading = 2131689663;
        public static int notif_modo_coche_channel_name = 2131689645;
        public static int notif_modo_coche_channel_desc = 2131689644;
        public static int notif_modo_coche_title = 2131689647;
        public static int notif_modo_coche_text = 2131689646;
        public static int mic_dialog_title = 2131689578;
        public static int mic_dialog_message = 2131689576;
        public static int mic_dialog_positive = 2131689577;
        public static int mic_denied_toast = 2131689575;
        public static int location_dialog_title = 2131689536;
        public static int location_dialog_message = 2131689534;
        public static int location_dialog_positive = 2131689535;
        public static int location_denied_toast = 2131689533;
        public static int musica_confirm_con_consulta = 2131689641;
        public static int musica_confirm_generica = 2131689642;
        public static int musica_sin_app = 2131689643;
        public static int avisos_dialog_title = 2131689504;
        public static int avisos_dialog_message = 2131689502;
        public static int avisos_dialog_positive = 2131689503;
        public static int avisos_settings_error = 2131689506;
        public static int avisos_service_label = 2131689505;
        private string() { }
    }
}
