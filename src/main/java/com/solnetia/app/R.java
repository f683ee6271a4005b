package com.solnetia.app;

/**
 * Identificadores de recursos del widget diario (layout, drawables, xml).
 * Los IDs aquí deben coincidir con los atributos android:id / @id/ usados en:
 *   - res/layout/daily_widget.xml
 *   - res/xml/daily_widget_info.xml
 */
public final class R {
  private R() {}

  public static final class layout {
    // Layout del widget (res/layout/daily_widget.xml)
    public static int daily_widget = 0x7f030000;
    private layout() {}
  }

  public static final class id {
    // Contenedor raíz del layout
    public static int widget_root = 0x7f020005;
    public static int widget_bli_flipper = 0x7f020000;
    public static int widget_chat = 0x7f020001;
    // Fecha del día
    public static int widget_date = 0x7f020002;
    // Nombre/marca
    public static int widget_title = 0x7f020006;
    public static int widget_reflection = 0x7f020004;
    public static int widget_read = 0x7f020003;
    // Ilustración
    public static int widget_vli = 0x7f020007;
    // Chispas
    public static int widget_sparkles = 0x7f020008;
    // Texto del pensamiento
    public static int widget_excerpt = 0x7f020009;
    private id() {}
  }

  public static final class drawable {
    public static int widget_background = 0x7f010003;
    public static int widget_button = 0x7f010004;
    public static int vlumen_icon = 0x7f010002;
    public static int vli_widget_open = 0x7f010001;
    public static int vli_widget_blink = 0x7f010000;
    // Sin archivo en res/drawable: ningún código los usa.
    public static int widget_vli = 0x7f010005;
    public static int widget_vli_boton = 0x7f010006;
    public static int widget_vli_fondo = 0x7f010007;
    public static int widget_vli_fondo_azul = 0x7f010008;
    public static int widget_vli_fondo_violeta = 0x7f010009;
    private drawable() {}
  }

  public static final class xml {
    // Metadatos del AppWidgetProvider (res/xml/daily_widget_info.xml)
    public static int daily_widget_info = 0x7f040000;
    private xml() {}
  }
}
