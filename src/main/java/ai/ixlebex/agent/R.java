package ai.ixlebex.agent;

public final class R {

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_logo = 0x7f020000;
    public static int ic_stat = 0x7f020001;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f040002;
    public static int language = 0x7f04000b;
    public static int lang_system = 0x7f04000a;
    public static int home_on = 0x7f040006;
    public static int home_on_sub = 0x7f040007;
    public static int home_paused = 0x7f040008;
    public static int home_paused_sub = 0x7f040009;
    public static int home_offline = 0x7f040004;
    public static int home_offline_sub = 0x7f040005;
    public static int st_connecting = 0x7f040023;
    public static int st_online = 0x7f040024;
    public static int recent_title = 0x7f040011;
    public static int recent_empty = 0x7f040010;
    public static int s1_title = 0x7f04001b;
    public static int s1_body = 0x7f040016;
    public static int s1_btn = 0x7f040017;
    public static int s1_code = 0x7f040018;
    public static int s1_wait = 0x7f04001c;
    public static int s1_expired = 0x7f04001a;
    public static int s1_error = 0x7f040019;
    public static int s2_title = 0x7f04001f;
    public static int s2_body = 0x7f04001d;
    public static int s2_btn = 0x7f04001e;
    public static int s3_title = 0x7f040022;
    public static int s3_body = 0x7f040020;
    public static int s3_btn = 0x7f040021;
    public static int welcome_title = 0x7f04002a;
    public static int welcome_body = 0x7f040029;
    public static int stop_btn = 0x7f040025;
    public static int resume_btn = 0x7f040015;
    public static int unlink = 0x7f040027;
    public static int unlink_confirm = 0x7f040028;
    public static int old_help = 0x7f04000f;
    public static int a11y_label = 0x7f040001;
    public static int a11y_description = 0x7f040000;
    public static int tagline = 0x7f040026;
    public static int notif_off = 0x7f04000c;
    public static int notif_on = 0x7f04000d;
    public static int notif_stop = 0x7f04000e;
    public static int restricted_title = 0x7f040014;
    public static int restricted_body = 0x7f040012;
    public static int restricted_btn = 0x7f040013;
    public static int cancel = 0x7f040003;

    private string() {}
  }

  public static final class xml {
    public static int accessibility_config = 0x7f050000;

    private xml() {}
  }

  public static final class color {
    public static int oq_bg = 0x7f010000;

    private color() {}
  }

  private R() {}
}
