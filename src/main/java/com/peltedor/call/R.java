package com.peltedor.call;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int solid_background=2130837521, solid_button_background=2130837522, solid_button_text=2130837523, solid_danger=2130837524, solid_ink=2130837525, solid_line=2130837526, solid_muted=2130837527, solid_primary=2130837528, solid_surface=2130837529, solid_tint=2130837530;
    }
    public static final class drawable {
        private drawable() {}
        public static int avatar_audio=2130968576, avatar_contract=2130968577, avatar_expand=2130968578, avatar_issue=2130968579, avatar_saved=2130968580, avatar_saving=2130968581, avatar_video=2130968582, brand_symbol=2130968583, brand_wordmark=2130968584, call_background=2130968585, call_book=2130968586, call_camera_switch=2130968587, call_speaker=2130968588, ic_back=2130968610, ic_bell=2130968611, ic_call=2130968612, ic_chevron=2130968619, ic_copy=2130968620, ic_launcher_foreground=2130968621, ic_launcher_legacy=2130968622, ic_learnex=2130968623, ic_learnex_notification=2130968624, ic_lessons=2130968625, ic_mic=2130968626, ic_person=2130968627, ic_review=2130968628, ic_search=2130968629, ic_settings=2130968630, ic_today=2130968631, ic_video=2130968632, social_google_content=2130968646, social_kakao_content=2130968647, social_naver_content=2130968648, solid_native_button=2130968649;
    }
    public static final class font {
        private font() {}
        public static int learnex = 2131034112, pretendard_bold = 2131034113, pretendard_regular = 2131034114;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131296256, ic_launcher_round=2131296257;
    }
    public static final class raw {
        private raw() {}
        public static int learnex_incoming = 2131361793, pretendard_ofl = 2131361794;
    }
    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131427355, google_api_key = 2131427356, google_app_id = 2131427357, google_crash_reporting_api_key = 2131427358, google_storage_bucket = 2131427359, project_id = 2131427361;
    }
    public static final class style {
        private style() {}
        public static int Theme_Learnex = 2131492869, Theme_Learnex_Dialog = 2131492870, Widget_Learnex_Button = 2131492873, Widget_Learnex_CheckBox = 2131492874, Widget_Learnex_DialogButton = 2131492875, Widget_Learnex_EditText = 2131492876;
    }
}
