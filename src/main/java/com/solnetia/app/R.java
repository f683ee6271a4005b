package com.solnetia.app;

public final class R {
  private R() {}

  public static final class layout {
    public static int daily_widget = 0x7f030000;
    private layout() {}
  }

  public static final class id {
    public static int widget_root = 0x7f020005;
    public static int widget_bli_flipper = 0x7f020000;
    public static int widget_chat = 0x7f020001;
    public static int widget_date = 0x7f020002;
    public static int widget_title = 0x7f020006;
    public static int widget_reflection = 0x7f020004;
    public static int widget_read = 0x7f020003;
    private id() {}
  }

  public static final class drawable {
    public static int widget_background = 0x7f010003;
    public static int widget_button = 0x7f010004;
    public static int vlumen_icon = 0x7f010002;
    public static int vli_widget_open = 0x7f010001;
    public static int vli_widget_blink = 0x7f010000;
    private drawable() {}
  }

  public static final class xml {
    public static int daily_widget_info = 0x7f040000;
    private xml() {}
  }
}
