package com.renvano.driver;

/** Minimal resource table. The real aapt version is generated at build time. */
public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_stat = 0x7f040006; }
    public static final class mipmap   { private mipmap() {}   public static int ic_launcher = 0x7f080000; }
    public static final class xml      { private xml() {}      public static int file_paths = 0x7f0c0000; }
    public static final class style    { private style() {}    public static int AppTheme = 0x7f0a0000; }
}
