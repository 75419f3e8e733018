package local.jumpassist;

public final class R {
  public static final class drawable {
    public static final int appreciation_code = 0x7f010000;
    public static final int launcher_art = 0x7f010001;
  }
  public static final class string {
    public static final int app_name = 0x7f020000;
    public static final int service_description = 0x7f020001;
  }
  public static final class xml {
    public static final int jump_service = 0x7f040000;
  }
  public static final class style {
    public static final int AppTheme = 0x7f030000;
  }
}
