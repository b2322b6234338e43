package bridano;

/**
 * Settings that live only while the program runs; SettingsStore adds the saved ones.
 */
abstract class Config
{
  public static boolean rightToLeft = false;

  // set by AccountSetupForm when a new account is to be registered on customServerHost
  public static boolean useCustomServer = false;

  public static String customServerName = "";

  public static String customServerHost = "";

  public static String captchaId = "";

  public static String captchaText = "";

  public static boolean smileys = true;

  public static boolean timestamps = true;

  public static boolean hideTimestamps = false;

  public static boolean compactLayout = false;

  public static int collapseLimit = 0;

  public static int collapseThreshold = 0;
}
