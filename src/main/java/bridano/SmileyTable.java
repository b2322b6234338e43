/*
 * Loads smiley images and their text codes on first use and finds codes in text. load reads the
 * non-empty lines of smiles.txt and cuts the smiles.png strip into square tiles in row order. It
 * maps every tab-separated code on line i to tile i and keeps the first code on each line as that
 * tile's own code. Each public method calls load while loaded is false. If smiles.png cannot be
 * loaded, loaded stays false and the next call tries again.
 */
package bridano;

final class SmileyTable {

    private static boolean loaded = false;
    private static ItemList smileyImages = new ItemList();
    private static KeyValueStore codeToIndex = new KeyValueStore();
    private static KeyValueStore indexToCode = new KeyValueStore();
    private static int tileSize = 0;

    private static void load() {
        String line;
        LineReader2 reader;
        SafeImage strip;
        ItemList codeLines = new ItemList();

        reader = new LineReader2();
        
        reader.open(Platform.getSeparator() + "smiles.txt");
        String[] lineHolder = new String[1];
        while (reader.readLine(lineHolder)) {
            line = lineHolder[0];
            if (line.length() > 0)
                codeLines.addElement(line);
        }

        reader.close();

        //empty code list
        if (codeLines.size() == 0) {
            // With no codes the table is marked loaded and stays empty.
            loaded = true;
            return;
        }

        //load the strip
        if ((strip = SafeImage.load(Platform.getSeparator() + "smiles.png")) == null)
            return;

        //find tile size
        tileSize = Platform.parseIntSafe(((String) codeLines.elementAt(0)));

        // A positive number on the first line is taken as the tile size and is not a code.
        if (tileSize > 0) {//retrieved tile size - first line
            codeLines.removeElementAt(0);
        }
        else {//find proper tile size
            // Otherwise sizes are tried from the smaller of 10 and the shortest side upward. Each
            // size that divides both sides and still gives enough tiles is kept, and the search
            // stops at the first size that gives too few. Example: a 40 by 20 strip with 3 codes
            // keeps 10 (8 tiles) and stops at 20 (2 tiles).
            int testSize;
            int codeCount;
            int width = strip.getWidth();
            int height = strip.getHeight();
            int shortestSide = width < height ? width : height;

            int startSize = 10 < shortestSide ? 10 : shortestSide;

            for (testSize = startSize; testSize <= shortestSide; testSize++) {
                if (width % testSize != 0)
                    continue;
                if (height % testSize != 0)
                    continue;

                codeCount = (width / testSize) * (height / testSize);

                if (codeCount < codeLines.size())
                    break;
                
                tileSize = testSize;
            }
        }

        // If no size fits, the table is marked loaded but stays empty.
        if (tileSize == 0) {
            loaded = true;
            return;
        }

        SafeImage imgCell;
        String code;

        int xCount = strip.getWidth() / tileSize;
        int i;

        int scanStart;
        int scanPos;
        int scanTo;
        String rawText;
        String scanStr;
        boolean isFirstCode = true;

        final String delimiter = "\t";
        final int delimiterLen = delimiter.length();

        for (int smileyIndex = 0; smileyIndex < codeLines.size(); smileyIndex++) {
            rawText = (String) codeLines.elementAt(smileyIndex);

            i = smileyImages.size();
            // Tile i is cut from column i mod xCount and row i / xCount; with 4 tiles per row,
            // tile 5 starts at (tileSize, tileSize). A failed crop stores null.
            imgCell = SafeImage.crop(strip, (i % xCount) * tileSize, (i / xCount) * tileSize, tileSize, tileSize, 0);

            smileyImages.addElement(imgCell);

            isFirstCode = true;
            scanStart = 0;
            while (scanStart < rawText.length()) {
                scanPos = rawText.indexOf(delimiter, scanStart);
                scanTo = (scanPos == -1 ? rawText.length() : scanPos);

                scanStr = rawText.substring(scanStart, scanTo);
                code = scanStr.trim();

                if (code.length() > 0) {
                    codeToIndex.putValue(code, new Integer(i));

                    if (isFirstCode) {
                        isFirstCode = false;
                        indexToCode.putValue(new Integer(i), code);
                    }
                }

                // Stepping past the tab means an empty field between two tabs is simply skipped.
                scanStart = scanTo + delimiterLen;
            }
        }

        loaded = true;
    }

    public static String getCode(int i) {
        if (!loaded) load();

        return indexToCode.containsKey(new Integer(i)) ? (String) indexToCode.getValue(new Integer(i)) : "";
    }

    public static SafeImage getImage(int i) {
        if (!loaded) load();

        return (i >= 0 && i < smileyImages.size() ? (SafeImage) smileyImages.elementAt(i) : null);
    }

    public static int getTileSize() {
        if (!loaded) load();

        return tileSize;
    }

    public static int getCount() {
        if (!loaded) load();

        return smileyImages.size();
    }

    public static int findSmiley(String text, int[] index, String[] code) {
        if (!loaded) load();

        String currentCode;
        int currentPos;
        int lowestPos = -1;

        // These stay -1 and empty, and -1 is returned, when no code occurs in the text.
        index[0] = -1;
        code[0] = "";

        ItemList codes = codeToIndex.keysVector();

        for (int k = 0; k < codes.size(); k++) {
            currentCode = (String) codes.elementAt(k);
            currentPos = text.indexOf(currentCode);

            if (currentPos == -1)
                continue;

            // The earliest match wins, and at the same position the longer code wins, so ":-))"
            // beats ":-)" when both start there.
            if (lowestPos == -1 ||
                    currentPos < lowestPos ||
                    (currentPos == lowestPos && currentCode.length() > code[0].length())) {
                lowestPos = currentPos;
                index[0] = ((Integer) codeToIndex.getValue(currentCode)).intValue();
                code[0] = currentCode;
            }
        }

        return lowestPos;
    }
}
