package cc.promote.mobvista;

/**
 * A constant class that aggregates resources used in Mobvista SDK. This enumerates all
 * of the resource IDs associated with the SDK's assets, such as drawables, color, layouts, ids, styles.
 */
public final class R {

    /**
     * Drawable for the Mobvista SDK.
     */
    public static final class drawable {

        public static final int ani_lighthouse01                    = 0x7f020065;
        public static final int ani_lighthouse02                    = 0x7f020066;
        public static final int ani_lighthouse03                    = 0x7f020067;
        public static final int ani_lighthouse04                    = 0x7f020068;
        public static final int ani_lighthouse05                    = 0x7f020069;
        public static final int ani_lighthouse06                    = 0x7f02006a;
        public static final int ani_lighthouse07                    = 0x7f02006b;
        public static final int ani_lighthouse08                    = 0x7f02006c;
        public static final int ani_lighthouse09                    = 0x7f02006d;
        public static final int ani_lighthouse10                    = 0x7f02006e;
        public static final int ani_lighthouse11                    = 0x7f02006f;
        public static final int ani_lighthouse12                    = 0x7f020070;
        public static final int ani_lighthouse13                    = 0x7f020071;
        public static final int ani_lighthouse14                    = 0x7f020072;
        public static final int ani_lighthouse15                    = 0x7f020073;
        public static final int ani_lighthouse_no_ads_01            = 0x7f020074;
        public static final int ani_lighthouse_no_ads_02            = 0x7f020075;
        public static final int ani_lighthouse_no_ads_03            = 0x7f020076;
        public static final int ani_lighthouse_no_ads_04            = 0x7f020077;
        public static final int ani_lighthouse_no_ads_05            = 0x7f020078;
        public static final int ani_lighthouse_no_ads_06            = 0x7f020079;
        public static final int ani_lighthouse_no_ads_07            = 0x7f02007a;
        public static final int ani_lighthouse_no_ads_08            = 0x7f02007b;
        public static final int ani_lighthouse_no_ads_09            = 0x7f02007c;
        public static final int ani_lighthouse_no_ads_10            = 0x7f02007d;
        public static final int ani_lighthouse_no_ads_11            = 0x7f02007e;
        public static final int ani_lighthouse_no_ads_12            = 0x7f02007f;
        public static final int ani_lighthouse_no_ads_13            = 0x7f020080;
        public static final int ani_lighthouse_no_ads_14            = 0x7f020081;
        public static final int ani_lighthouse_no_ads_15            = 0x7f020082;
        public static final int light_house                         = 0x7f0201ab;
        public static final int light_house_no_ads                  = 0x7f0201ac;
        public static final int mobvista_cm_backward                = 0x7f0201bb;
        public static final int mobvista_cm_backward_disabled       = 0x7f0201bc;
        public static final int mobvista_cm_backward_nor            = 0x7f0201bd;
        public static final int mobvista_cm_backward_selected       = 0x7f0201be;
        public static final int mobvista_cm_end_animation           = 0x7f0201bf;
        public static final int mobvista_cm_exits                   = 0x7f0201c0;
        public static final int mobvista_cm_exits_nor               = 0x7f0201c1;
        public static final int mobvista_cm_exits_selected          = 0x7f0201c2;
        public static final int mobvista_cm_forward                 = 0x7f0201c3;
        public static final int mobvista_cm_forward_disabled        = 0x7f0201c4;
        public static final int mobvista_cm_forward_nor             = 0x7f0201c5;
        public static final int mobvista_cm_forward_selected        = 0x7f0201c6;
        public static final int mobvista_cm_head                    = 0x7f0201c7;
        public static final int mobvista_cm_highlight               = 0x7f0201c8;
        public static final int mobvista_cm_progress                = 0x7f0201c9;
        public static final int mobvista_cm_refresh                 = 0x7f0201ca;
        public static final int mobvista_cm_refresh_nor             = 0x7f0201cb;
        public static final int mobvista_cm_refresh_selected        = 0x7f0201cc;
        public static final int mobvista_cm_tail                    = 0x7f0201cd;
        public static final int mobvista_wall_back_bg               = 0x7f0201ce;
        public static final int mobvista_wall_bg_pager_title        = 0x7f0201cf;
        public static final int mobvista_wall_bg_pager_title_sel    = 0x7f0201d0;
        public static final int mobvista_wall_bg_ratingbar          = 0x7f0201d1;
        public static final int mobvista_wall_feed_bg               = 0x7f0201d2;
        public static final int mobvista_wall_img_back              = 0x7f0201d3;
        public static final int mobvista_wall_img_line_title        = 0x7f0201d4;
        public static final int mobvista_wall_img_logo              = 0x7f0201d5;
        public static final int mobvista_wall_install_download      = 0x7f0201d6;
        public static final int mobvista_wall_new_tip               = 0x7f0201d7;
        public static final int mobvista_wall_shape_bg              = 0x7f0201d8;
        public static final int mobvista_wall_shape_btn             = 0x7f0201d9;
        public static final int mobvista_wall_shuffle_center_bg     = 0x7f0201da;
        public static final int mobvista_wall_shuffle_close         = 0x7f0201db;
        public static final int mobvista_wall_shuffle_flush_btn     = 0x7f0201dc;
        public static final int mobvista_wall_shuffle_refurbish     = 0x7f0201dd;
        public static final int mobvista_wall_shuffle_round_shape   = 0x7f0201de;
        public static final int mobvista_wall_shuffle_shape_btn     = 0x7f0201df;
        public static final int mobvista_wall_star_nor              = 0x7f0201e0;
        public static final int mobvista_wall_star_sel              = 0x7f0201e1;
        public static final int mobvista_wall_tab_shape             = 0x7f0201e2;
        public static final int mobvista_wall_white_shadow          = 0x7f0201e3;
    }

    /**
     * Layout for the Mobvista SDK.
     */
    public static final class layout {

        public static final int mobvista_wall                       = 0x7f030063;

        public static final int mobvista_wall_click_loading         = 0x7f030064;

        public static final int mobvista_wall_fragment_tablist      = 0x7f030065;

        public static final int mobvista_wall_layout_handler_entry  = 0x7f030066;

        public static final int mobvista_wall_loading               = 0x7f030067;

        public static final int mobvista_wall_ratingbar_wall        = 0x7f030068;

        public static final int mobvista_wall_retry                 = 0x7f030069;

        public static final int mobvista_wall_shuffle_fm_main       = 0x7f03006a;
    }

    /**
     * Id for the Mobvista SDK.
     */
    public static final class id {

        public static final int iv_campaign_big                     = 0x7f0f0178;
        public static final int iv_campaign_icon                    = 0x7f0f017b;
        public static final int iv_close                            = 0x7f0f017a;
        public static final int ll_content                          = 0x7f0f0176;
        public static final int ll_level                            = 0x7f0f017d;

        public static final int mobvista_btn_wall_retry             = 0x7f0f0174;
        public static final int mobvista_appwall_tab_shape          = 0x7f0f016b;
        public static final int mobvista_handle_imageview           = 0x7f0f016f;
        public static final int mobvista_handle_layout              = 0x7f0f016e;

        public static final int mobvista_handle_newtip_area         = 0x7f0f0170;
        public static final int mobvista_handle_newtip_iv           = 0x7f0f0171;
        public static final int mobvista_indicator                  = 0x7f0f016a;

        public static final int mobvista_rl_indicater               = 0x7f0f0169;
        public static final int mobvista_rlayout_title              = 0x7f0f0168;

        public static final int mobvista_retry_desc                 = 0x7f0f0173;

        public static final int mobvista_underline_indicator        = 0x7f0f016c;

        public static final int mobvista_wall_pager                 = 0x7f0f016d;

        public static final int mobista_wall_ratingbar              = 0x7f0f0172;

        public static final int rl_MainRlayout                      = 0x7f0f0175;
        public static final int rl_mark                             = 0x7f0f0179;

        public static final int rl_refurbish                        = 0x7f0f0180;

        public static final int rl_top_big                          = 0x7f0f0177;

        public static final int tv_app_name                         = 0x7f0f017c;

        public static final int tv_dest                             = 0x7f0f017e;

        public static final int tv_install                          = 0x7f0f017f;
    }

    /**
     * Style for the Mobvista SDK.
     */
    public static final class style {
        public static final int mobvista_style_ratingbar = 0x7f0a01a6;
    }

    /**
     * Color for the Mobvista SDK.
     */
    public static final class color {

        public static final int mobvista_bg_main            = 0x7f0d008a;

        public static final int mobvista_black              = 0x7f0d008b;

        public static final int mobvista_black_grid         = 0x7f0d008c;

        public static final int mobvista_black_light        = 0x7f0d008d;

        public static final int mobvista_gray               = 0x7f0d008e;

        public static final int mobvista_green              = 0x7f0d008f;

        public static final int mobvista_indicator_underline = 0x7f0d0090;

        public static final int mobvista_layer_text         = 0x7f0d0091;

        public static final int mobvista_selected           = 0x7f0d0092;

        public static final int mobvista_tab_text           = 0x7f0d0093;

        public static final int mobvista_white              = 0x7f0d0094;
    }
}
