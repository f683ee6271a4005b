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
    private layout() {}
    // Layout del widget (res/layout/daily_widget.xml)
    public static int daily_widget = 0x7f030000;
  }

  public static final class xml {
    private xml() {}
    // Metadatos del AppWidgetProvider (res/xml/daily_widget_info.xml)
    public static int daily_widget_info = 0x7f040000;
  }

  public static final class drawable {
    private drawable() {}
    public static int widget_background = 0x7f010001;
    public static int widget_vli = 0x7f010002;
    public static int vlumen_icon = 0x7f010000;
    public static int widget_vli_boton = 0x7f010003;
    public static int widget_vli_fondo = 0x7f010004;
    public static int widget_vli_fondo_azul = 0x7f010005;
    public static int widget_vli_fondo_violeta = 0x7f010006;
  }

  public static final class id {
    private id() {}
    // Contenedor raíz del layout
    public static int widget_root = 0x7f020002;
    // Ilustración
    public static int widget_vli = 0x7f020005;
    // Nombre/marca
    public static int widget_title = 0x7f020004;
    // Fecha del día
    public static int widget_date = 0x7f020000;
    // Chispas
    public static int widget_sparkles = 0x7f020003;
    // Texto del pensamiento
    public static int widget_excerpt = 0x7f020001;
  }
}
