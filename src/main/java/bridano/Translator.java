package bridano;

final class Translator {
  private static KeyValueStore a = new KeyValueStore();
  private static boolean b = false;

  // reads tab-separated prefix/value pairs from dest.txt
  private static void loadTable() {
    String var0 = Platform.getSeparator() + "dest.txt";
    LineReader2 var1 = new LineReader2();
    String[] var2 = new String[1];

    var1.open(var0);

    while (var1.readLine(var2)) {
      String var3 = var2[0];
      int var4 = 0;
      String var5 = "";

      if ((var4 = var3.indexOf(9)) != -1) {
        var5 = var3.substring(0, var4).trim();
        var3 = var3.substring(var4 + 1).trim();
        if (var5.length() > 0 && var3.length() > 0) {
          a.putValue(var5, var3);
        }
      }
    }
    var1.close();
    b = true;
  }

  /**
   * Returns the longest leading part of the input that is a key in the table, or "" if none
   * matches.
   */
  public static String findPrefix(String var0) {
    if (!b) {
      loadTable();
    }
    int var1 = var0.length();
    while (var1 > 0) {
      String var2 = var0.substring(0, var1);
      if (a.containsKey(var2)) {
        return var2;
      }
      --var1;
    }
    return "";
  }

  public static String lookup(String var0) {
    if (!b) {
      loadTable();
    }
    if (a.containsKey(var0)) {
      return (String)a.getValue(var0);
    }
    return "";
  }

  public static KeyValueStore getTable() {
    if (!b) {
      loadTable();
    }
    return a;
  }
}
