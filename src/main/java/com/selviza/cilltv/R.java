package com.selviza.cilltv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f030002;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f050000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class raw {
    private raw() {}

    public static int intro = 0x7f0c0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_CillTV = 0x7f0e002a;
  }
}
