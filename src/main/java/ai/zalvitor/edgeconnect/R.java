package ai.zalvitor.edgeconnect;

/**
 * Global Android resource IDs used by the app.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131034137;
    public static int black = 2131034146;
    public static int blue = 2131034147;
    public static int card_bg = 2131034158;
    public static int dark_bg = 2131034163;
    public static int gray = 2131034210;
    public static int green = 2131034211;
    public static int orange = 2131034867;
    public static int red = 2131034876;
    public static int text_primary = 2131034889;
    public static int text_secondary = 2131034890;
    public static int white = 2131034893;
    public static int yellow = 2131034894;
  }

  public static final class drawable {
    private drawable() {}

    public static int card_bg = 2131165313;
    public static int fix_button_bg = 2131165319;
    public static int ic_launcher_background = 2131165330;
    public static int ic_launcher_foreground = 2131165331;
    public static int pair_button_bg = 2131165412;
    public static int status_dot = 2131165413;
  }

  public static final class id {
    private id() {}

    public static int appTitle = 2131230800;
    public static int bottomStatus = 2131230815;
    public static int dataDetail = 2131230859;
    public static int dataStatus = 2131230860;
    public static int fixItButton = 2131230916;
    public static int heartRate = 2131230933;
    public static int logScroll = 2131230967;
    public static int logStats = 2131230968;
    public static int logView = 2131230969;
    public static int pairHelpButton = 2131231069;
    public static int relayDetail = 2131231090;
    public static int relayStatus = 2131231091;
    public static int spo2 = 2131231142;
    public static int uploadCount = 2131231212;
    public static int uploadDetail = 2131231213;
    public static int watchDetail = 2131231224;
    public static int watchStatus = 2131231225;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Theme_EdgeConnectDebugger = 2131755559;
  }
}
