package dev.renvaro.android;

/**
 * Android resource IDs.
 */
public final class R {

  private R() {}

  public static final class drawable {
    public static int renvaro_logo = 0x7f040001;
    public static int ic_launcher_foreground = 0x7f040024;

    public static int game_art_c = 0x7f040006;
    public static int game_art_e = 0x7f040009;
    public static int game_art_gs_g = 0x7f04000c;
    public static int game_art_gs_s = 0x7f04000d;
    public static int game_art_rs_r = 0x7f040015;
    public static int game_art_rs_s = 0x7f040016;
    public static int game_art_dp_d = 0x7f040007;
    public static int game_art_dp_p = 0x7f040008;
    public static int game_art_pt = 0x7f040012;
    public static int game_art_hgss_hg = 0x7f04000e;
    public static int game_art_hgss_ss = 0x7f04000f;
    public static int game_art_bw_b = 0x7f040004;
    public static int game_art_bw_w = 0x7f040005;
    public static int game_art_b2w2_b2 = 0x7f040002;
    public static int game_art_b2w2_w2 = 0x7f040003;
    public static int game_art_xy_x = 0x7f04001b;
    public static int game_art_xy_y = 0x7f04001c;
    public static int game_art_oras_or = 0x7f040011;
    public static int game_art_oras_as = 0x7f040010;
    public static int game_art_sm_s = 0x7f040018;
    public static int game_art_sm_m = 0x7f040017;
    public static int game_art_usum_us = 0x7f04001a;
    public static int game_art_usum_um = 0x7f040019;
    public static int game_art_rb_r = 0x7f040014;
    public static int game_art_rb_b = 0x7f040013;
    public static int game_art_y = 0x7f04001d;
    public static int game_art_frlg_fr = 0x7f04000a;
    public static int game_art_frlg_lg = 0x7f04000b;

    private drawable() {}
  }

  public static final class color {
    public static int launcher_background = 0x7f020004;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_RenvaRo = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int update_file_paths = 0x7f0c0001;
    public static int data_extraction_rules = 0x7f0c0000;

    private xml() {}
  }
}
