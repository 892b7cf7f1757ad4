package com.daltavo.android46;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ledger_icon = 2130968582;

    private drawable() {}
  }

  public static final class string {
    public static int webview_secure_features_missing = 2131230729;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131296256;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131427328;
    public static int data_extraction_rules = 2131427329;
    public static int provider_paths = 2131427330;

    private xml() {}
  }
}
