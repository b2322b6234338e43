/*
 * Holds a UI string table of 280 entries indexed by id, filled from a per-language file in which
 * line n becomes id n, plus a language table read from tab-separated key/value lines. get and
 * getLanguages load lazily on first use.
 */
package bridano;

final class Localizer {
	private static String[] strings = null;
	private static String language = "en";
	private static KeyValueStore languages = new KeyValueStore();


	public static void load(String lang) {
		if (strings == null) {
			// Ids without a line keep the placeholder. The array is not reset on later loads, so
			// such ids keep the text from an earlier load.
			strings = new String[280];
			for (int i = 0; i <= 279; i++) strings[i] = "UNDEFINED_STRING";
		}
		
		language = lang;
		LineReader2 reader = new LineReader2();

		String line[] = new String[1];

		reader.open(Platform.getSeparator() + lang + ".txt");

		int c = 0;
		while (reader.readLine(line) && c <= 279) {
			String str = line[0];
			// A literal backslash-n pair in the file becomes a real newline.
			strings[c++] = (str.indexOf("\\n") != -1) ? StringUtil.replaceAll(str, "\\n", "\n") : str;
		}

		reader.close();

		reader.open(Platform.getSeparator() + "lang.txt");

		// tab-separated key/value lines
		while (reader.readLine(line)) {
			int index = -1;
			String str = line[0];
			if ((index = str.indexOf("\t")) != -1) {
				String key = str.substring(0, index).trim();
				String value = str.substring(index + 1).trim();
				if (key.length() > 0 && value.length() > 0) {
					languages.putValue(key, value);
				}
			}
		}

		reader.close();
	}


	public static String get(int id) {
		if (strings == null) load(language);
		if (id < 0 || id > 279) return "UNDEFINED_STRING";
		return strings[id];
	}


	public static KeyValueStore getLanguages() {
		// An empty language table causes a reload each call, which also reloads the string table.
		if (languages.count() == 0) load(language);
		return languages;
	}
}
