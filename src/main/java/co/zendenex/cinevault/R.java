package co.zendenex.cinevault;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f030002;
  }

  public static final class drawable {
    private drawable() {}

    public static int tv_banner = 0x7f05005d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0000;
    public static int offline_retry = 0x7f0c0035;
    public static int offline_title = 0x7f0c0036;
    public static int player_next_episode = 0x7f0c0037;
    public static int player_next_hint_touch = 0x7f0c0038;
    public static int player_next_hint_tv = 0x7f0c0039;
    public static int player_switching_channel = 0x7f0c003a;
    public static int press_again_to_exit = 0x7f0c003b;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0d0000;
  }
}
