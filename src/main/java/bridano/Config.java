package bridano;

/**
 * Settings that live only while the program runs; SettingsStore adds the saved ones.
 */
abstract class Config
{
  /**
   * Every field here is static and starts from these values on each run.
   */
  public static boolean rightToLeft = false;

  // set by AccountSetupForm when a new account is to be registered on registrationHost
  public static boolean registerNew = false;

  public static String registrationData = "";

  public static String registrationHost = "";

  public static String captchaId = "";

  public static String captchaText = "";

  public static boolean smileys = true;

  public static boolean timestamps = true;

  public static boolean hideTimestamps = false;

  public static boolean compactLayout = false;

  // a message longer than collapseThreshold lines arrives folded to collapseLimit lines
  public static int collapseLimit = 3;

  /**
   * With the defaults, a 7-line message arrives showing 3 lines; a 6-line one arrives unfolded.
   */
  public static int collapseThreshold = 6;
}
