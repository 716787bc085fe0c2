package online.selvira.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_brand_badge = 0x7f060016;
    public static int ic_launcher_foreground = 0x7f06001d;
    public static int ic_launcher_monochrome = 0x7f06001e;
    private drawable() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f04000f;

    private color() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c0003;
    public static int gcm_defaultSenderId = 0x7f0c0023;
    public static int google_api_key = 0x7f0c0024;
    public static int google_app_id = 0x7f0c0025;
    public static int google_crash_reporting_api_key = 0x7f0c0026;
    public static int google_storage_bucket = 0x7f0c0027;
    public static int project_id = 0x7f0c0075;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0d0000;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0f0000;
    private xml() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;
    private mipmap() {}
  }
}
