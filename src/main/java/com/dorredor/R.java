package com.dorredor;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_android_gms_fonts_certs = 0x7f010000;

    public static int com_google_android_gms_fonts_certs_dev = 0x7f010001;

    public static int com_google_android_gms_fonts_certs_prod = 0x7f010002;
  }

  public static final class drawable {
    private drawable() {}

    public static int branding_hiring = 0x7f050002;

    public static int branding_logo = 0x7f050003;

    public static int branding_menu = 0x7f050004;

    public static int ic_launcher_background = 0x7f050022;

    public static int ic_launcher_foreground = 0x7f050023;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0003;

    public static int brand_location = 0x7f0b0007;

    public static int brand_mark = 0x7f0b0008;

    public static int brand_name = 0x7f0b0009;

    public static int brand_tagline = 0x7f0b000a;

    public static int gcm_defaultSenderId = 0x7f0b0043;

    public static int google_api_key = 0x7f0b0044;

    public static int google_app_id = 0x7f0b0045;

    public static int google_crash_reporting_api_key = 0x7f0b0046;

    public static int google_storage_bucket = 0x7f0b0047;

    public static int notification_channel_delivery = 0x7f0b008c;

    public static int notification_channel_delivery_desc = 0x7f0b008d;

    public static int notification_channel_kitchen = 0x7f0b008e;

    public static int notification_channel_kitchen_desc = 0x7f0b008f;

    public static int notification_channel_orders = 0x7f0b0090;

    public static int notification_channel_orders_desc = 0x7f0b0091;

    public static int notification_channel_staff = 0x7f0b0092;

    public static int notification_channel_staff_desc = 0x7f0b0093;

    public static int project_id = 0x7f0b0095;
  }

  public static final class style {
    private style() {}

    public static int Theme_Pdd = 0x7f0c000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;
  }
}
