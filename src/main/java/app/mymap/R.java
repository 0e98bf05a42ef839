package app.mymap;

public final class R {
    public static final class mipmap { public static int ic_launcher = 2131230720; private mipmap() {} }
    public static final class drawable { public static int ic_pin = 2130968583; public static int ic_fg = 2130968582; private drawable() {} }
    public static final class string { public static int app_name = 2131296258; public static int about_tagline = 2131296256; public static int contact_email = 2131296266; private string() {} }
    public static final class color { public static int icon_bg = 2130837508; private color() {} }
    private R() {}
}
