package com.kv1.mobi;

public final class R {
  private R() { }
  public static final class color {
    private color() { }

    public static int staticSplashScreenBackgroundColor = 0x7F050322;
    public static int windowSplashScreenAnimatedIconColor = 0x7F05032B;
    public static int windowSplashScreenIconBackgroundColor = 0x7F05032C;
  }
  public static final class id {
    private id() { }

    public static int unitySurfaceView = 0x7F090289;
  }
  public static final class mipmap {
    private mipmap() { }

    public static int app_icon = 0x7F0E0000;
    public static int app_icon_round = 0x7F0E0001;
  }
  public static final class string {
    private string() { }

    public static int FreeformWindowOrientation_landscape = 0x7F110005;
    public static int FreeformWindowOrientation_portrait = 0x7F110006;
    public static int FreeformWindowSize_maximize = 0x7F110007;
    public static int FreeformWindowSize_phone = 0x7F110008;
    public static int FreeformWindowSize_tablet = 0x7F110009;
    public static int app_name = 0x7F110029;
    public static int game_view_content_description = 0x7F110075;
  }
  public static final class style {
    private style() { }

    public static int BaseUnityTheme = 0x7F120120;
    public static int UnityThemeSelector = 0x7F1202FB;
    public static int UnityThemeSelector_Translucent = 0x7F1202FC;
  }
}
