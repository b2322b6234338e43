/*
 * Maps number prefixes to values read from dest.txt, loading the table on first use by any of the
 * three public methods. findPrefix returns the longest prefix of a number that appears in the
 * table, and lookup returns a prefix's value; both give an empty string when nothing matches.
 */
package bridano;

final class Translator {
  private static KeyValueStore countries = new KeyValueStore();
  private static boolean loaded = false;

  // reads tab-separated prefix/value pairs from dest.txt
  private static void loadTable() {
    String path = Platform.getSeparator() + "dest.txt";
    LineReader2 reader = new LineReader2();
    String[] line = new String[1];

    reader.open(path);

    while (reader.readLine(line)) {
      String value = line[0];
      int tab = 0;
      String prefix = "";

      if ((tab = value.indexOf(9)) != -1) {
        prefix = value.substring(0, tab).trim();
        value = value.substring(tab + 1).trim();
        // Lines without a tab, or with an empty half, are skipped.
        if (prefix.length() > 0 && value.length() > 0) {
          countries.putValue(prefix, value);
        }
      }
    }
    reader.close();
    loaded = true;
  }

  public static String findPrefix(String number) {
    if (!loaded) {
      loadTable();
    }
    int length = number.length();
    // Example: with "4" and "44" in the table, "447700" is cut down one character at a time until
    // "44" matches.
    while (length > 0) {
      String prefix = number.substring(0, length);
      if (countries.containsKey(prefix)) {
        return prefix;
      }
      --length;
    }
    return "";
  }

  public static String lookup(String prefix) {
    if (!loaded) {
      loadTable();
    }
    if (countries.containsKey(prefix)) {
      return (String)countries.getValue(prefix);
    }
    return "";
  }

  public static KeyValueStore getTable() {
    if (!loaded) {
      loadTable();
    }
    return countries;
  }
}
