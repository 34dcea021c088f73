package com.quadarix.atiende;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_fondo = 0x7f060036;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f080066;

    public static int ic_notif = 0x7f080067;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Atiende = 0x7f0f010e;
  }

  public static final class xml {
    private xml() {}

    public static int red = 0x7f110000;

    public static int rutas = 0x7f110001;
  }
}
