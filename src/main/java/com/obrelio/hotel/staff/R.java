package com.obrelio.hotel.staff;

public final class R {
  private R() {}

  public static final class bool {
    public static int dq_launch_light_bars = 0x7f050002;

    private bool() {}
  }

  public static final class color {
    public static int dq_brand = 0x7f06003b;

    public static int dq_cream = 0x7f06003c;

    public static int dq_launch_background = 0x7f06003d;

    private color() {}
  }

  public static final class drawable {
    public static int dq_brand_icon = 0x7f08006d;

    public static int dq_launch = 0x7f08006e;

    public static int dq_splash_icon = 0x7f08006f;

    public static int ic_notification = 0x7f08007a;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int service_request = 0x7f0e0001;

    private raw() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 0x7f0f0047;

    public static int google_api_key = 0x7f0f004b;

    public static int google_app_id = 0x7f0f004c;

    public static int google_crash_reporting_api_key = 0x7f0f004d;

    public static int google_storage_bucket = 0x7f0f004e;

    public static int project_id = 0x7f0f008c;

    private string() {}
  }

  public static final class style {
    public static int ObreLioBaseTheme = 0x7f1000a2;

    public static int ObreLioTheme = 0x7f1000a3;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f120000;

    public static int summary_paths = 0x7f120001;

    private xml() {}
  }
}
