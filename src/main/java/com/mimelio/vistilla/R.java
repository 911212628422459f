package com.mimelio.vistilla;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_android_gms_fonts_certs = 0x7f030000;
    public static int com_google_android_gms_fonts_certs_dev = 0x7f030001;
    public static int com_google_android_gms_fonts_certs_prod = 0x7f030002;
  }

  public static final class color {
    private color() {}

    public static int brand = 0x7f060021;
    public static int brand_deep = 0x7f060022;
    public static int ground = 0x7f06003c;
    public static int icon_bg = 0x7f06003f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800b3;
    public static int ic_launcher_foreground = 0x7f0800b4;
    public static int ic_launcher_monochrome = 0x7f0800b5;
    public static int ic_splash = 0x7f0800b6;
    public static int ic_stat_record = 0x7f0800b7;
    public static int ic_stat_upload = 0x7f0800b8;
    public static int logo = 0x7f0800ba;
  }

  public static final class layout {
    private layout() {}

    public static int player_view = 0x7f0d002f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Vistilla = 0x7f110139;
    public static int Theme_Vistilla_Splash = 0x7f11013a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;
  }
}
