package ir.lansavan.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 0x7f020004;
    public static int colorPrimary = 0x7f020005;
    public static int colorPrimaryDark = 0x7f020006;
    public static int ic_launcher_background = 0x7f020007;
    public static int nav_bar = 0x7f020008;
    public static int splash_bg = 0x7f02000b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040007;
    public static int ic_splash = 0x7f040008;
    public static int ic_stat_notify = 0x7f040009;
    public static int splash = 0x7f040017;
  }

  public static final class font {
    private font() {}

    public static int sans = 0x7f050000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
    public static int custom_url_scheme = 0x7f09000b;
    public static int package_name = 0x7f09004c;
    public static int title_activity_main = 0x7f090057;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
    public static int AppTheme_NoActionBarLaunch = 0x7f0a0001;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f0c0000;
    public static int file_paths = 0x7f0c0001;
    public static int network_security_config = 0x7f0c0002;
  }
}
