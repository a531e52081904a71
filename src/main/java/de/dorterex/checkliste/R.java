package de.dorterex.checkliste;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 2131034143;
  }

  public static final class string {
    private string() {}
    public static int gcm_defaultSenderId = 2131361823;
    public static int google_api_key = 2131361824;
    public static int google_app_id = 2131361825;
    public static int google_crash_reporting_api_key = 2131361826;
    public static int google_storage_bucket = 2131361827;
    public static int project_id = 2131361842;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131427328;
  }
}
