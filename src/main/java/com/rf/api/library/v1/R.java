package com.rf.api.library.v1;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_action_search=0x7f02014b;
        public static final int ic_launcher=0x7f020168;
    }
    public static final class string {
        public static final int app_name=0x7f07025f;
        /**  RFService config 
         ============================================================================== **/
        public static final int apikey_dev=0x7f07025c;
        public static final int apikey_prod=0x7f07025d;
        public static final int base_domain_dev=0x7f070260;
        public static final int base_domain_prod=0x7f070261;
        public static final int base_url_dev=0x7f070262;
        public static final int base_url_prod=0x7f070263;
        public static final int encrypt_password_dev=0x7f070267;
        public static final int encrypt_password_prod=0x7f070268;
        public static final int environment=0x7f070269;
        public static final int gai_tracking_id_dev=0x7f07026a;
        public static final int gai_tracking_id_prod=0x7f07026b;
        public static final int path_dev=0x7f07026e;
        public static final int path_prod=0x7f07026f;
        public static final int sessionkey_required=0x7f070270;
    }
    public static final class style {
        public static final int AppTheme=0x7f090001;
    }
}
