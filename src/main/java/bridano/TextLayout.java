/*
 * Holds a string split into styled runs (font, foreground and background colour, optional icon,
 * line-break flag) and wraps them into lines of runs for a given width. wrapLines fills lines,
 * which getLine, getLineCount, getHeight and getWidth read; before it runs they see no lines.
 * Results are cached per width and space-breaking flag unless maxLines limits the count. setColors
 * rewrites the source runs, the current lines and the cached lines alike, while setFontStyle
 * resizes the runs and drops the cache. The static helpers split one labelled item into several,
 * separating smiley icons, '*' and '_' emphasis and link words, and produce lists of the kind the
 * ItemList constructor accepts.
 */
package bridano;

final class TextLayout {
    private String text = "";
    /**
     * Source runs; each covers text from start for length characters.
     */
    private ItemList runs = new ItemList();
    /**
     * Output of wrapLines: a list of rows, each a list of TextRun segments.
     */
    private ItemList lines = new ItemList();
    /**
     * 0 means unlimited; a positive value truncates wrapping and stops the result from being
     * cached.
     */
    int maxLines;
    /**
     * Maps a width key to an already wrapped list of lines.
     */
    KeyValueStore cache = new KeyValueStore();

    public TextLayout() {
    }

    public TextLayout(String text, TextFont font, int color) {
        this.text = text;
        this.runs.addElement((Object)new TextRun(0, text.length(), font, color, color, null, false));
    }

    public TextLayout(String text, TextFont font, int fgColor, int bgColor) {
        this.text = text;
        this.runs.addElement((Object)new TextRun(0, text.length(), font, fgColor, bgColor, null, false));
    }

    /**
     * Concatenates all labels into text and gives each item a run starting where the previous
     * label ended; for example labels of length 3 and 5 give runs at 0 and 3.
     */
    public TextLayout(ItemList items) {
        int startIndex = 0;
        int i = 0;
        while (i < items.size()) {
            ListItem2 item = (ListItem2)items.elementAt(i);
            this.runs.addElement((Object)new TextRun(startIndex, item.label.length(), item.textStyle, item.fgColor, item.bgColor, item.icon, item.lineBreak));
            this.text = this.text + item.label;
            startIndex += item.label.length();
            ++i;
        }
    }

    /**
     * Wraps runs into rows that fit maxWidth where possible. Segments end at a newline, at a space
     * when breakAtSpaces is set, or at a run's end, and icon and lineBreak runs always form one
     * whole segment.
     */
    public final void wrapLines(int maxWidth, boolean breakAtSpaces) {
        // Cache key combines the width with the space-breaking flag
        Integer hashKey = new Integer((breakAtSpaces ? 10000000 : 0) + maxWidth);
        if (this.cache.containsKey(hashKey)) {
            this.lines = (ItemList)this.cache.getValue(hashKey);
            // A cached result is always an untruncated wrap, so a limit is applied by keeping its
            // first maxLines rows.
            if (this.maxLines > 0) {
                this.lines = this.takeLines(this.maxLines);
            }
            return;
        }
        ItemList result = new ItemList();
        ItemList row = new ItemList();
        // rowCount counts the segments in the current row and currentWidth holds their total
        // width.
        int rowCount = 0;
        int currentWidth = 0;
        runLoop: for (int j = 0; j < this.runs.size(); ++j) {
            // Once maxLines rows are complete, the partial row is discarded and wrapping stops.
            if (this.maxLines > 0 && result.size() >= this.maxLines) {
                row = new ItemList();
                break;
            }
            TextRun run = (TextRun)this.runs.elementAt(j);
            TextFont font = run.font;
            int fgColor = run.fgColor;
            int bgColor = run.bgColor;
            int start = run.start;
            for (int offset = 0; offset < run.length; ++offset) {
                int wrapLength;
                int wrapWidth;
                if (this.maxLines > 0 && result.size() >= this.maxLines) {
                    row = new ItemList();
                    break runLoop;
                }
                char currentChar = this.text.charAt(run.start + offset);
                // Characters that are not break points are skipped, so the segment grows until the
                // next break point.
                if (!(currentChar == '\n' || currentChar == ' ' && breakAtSpaces || run.isIcon() || run.lineBreak || offset == run.length - 1)) continue;
                if (run.isIcon()) {
                    wrapLength = run.length;
                    wrapWidth = run.icon.getWidth();
                } else {
                    // The segment runs from start up to and including this character, minus a
                    // newline. For example, in a run at 0 reading 'ab cd', the space at offset 2
                    // gives length 3 ('ab '), and the last character then gives 4 + 1 - 3 = 2
                    // ('cd').
                    wrapLength = run.lineBreak ? run.length : offset + (currentChar == '\n' ? 0 : 1) - (start - run.start);
                    wrapWidth = font.substringWidth(this.text, start, wrapLength);
                }
                // The segment fits in the current row, so it is appended there.
                if (currentWidth + wrapWidth <= maxWidth) {
                    row.addElement((Object)new TextRun(start, wrapLength, font, fgColor, bgColor, run.icon, run.lineBreak));
                    currentWidth += wrapWidth;
                    ++rowCount;
                } else if ((wrapWidth >= maxWidth || rowCount <= 1 || !breakAtSpaces) && !run.isIcon() && !run.lineBreak) {
                    // Break the word character by character across rows
                    int availableWidth = maxWidth - currentWidth;
                    int wordStart = 0;
                    int charIndex = 0;
                    while (charIndex < wrapLength) {
                        // When the next prefix would overflow, the shorter prefix closes the row
                        // and splitting continues on a fresh full-width row; for example with
                        // 6-pixel characters and 20 pixels left, four characters measure 24, so
                        // three stay on this row.
                        if (font.substringWidth(this.text, start, charIndex - wordStart + 1) > availableWidth) {
                            row.addElement((Object)new TextRun(start, charIndex - wordStart, font, fgColor, bgColor, null, run.lineBreak));
                            result.addElement((Object)row);
                            row = new ItemList();
                            rowCount = 0;
                            currentWidth = 0;
                            start += charIndex - wordStart;
                            wordStart = charIndex;
                            availableWidth = maxWidth;
                            if (this.maxLines > 0 && result.size() >= this.maxLines) {
                                row = new ItemList();
                                break;
                            }
                        }
                        ++charIndex;
                    }
                    // The leftover characters open the new row, and the row width is set to
                    // theirs.
                    if (wordStart < wrapLength) {
                        row.addElement((Object)new TextRun(start, wrapLength - wordStart, font, fgColor, bgColor, null, run.lineBreak));
                        currentWidth = font.substringWidth(this.text, start, wrapLength - wordStart);
                        ++rowCount;
                    }
                } else {
                    // Otherwise the segment moves whole to a new row, closing the current row if
                    // it holds anything.
                    if (row.size() != 0) {
                        result.addElement((Object)row);
                        row = new ItemList();
                        rowCount = 0;
                    }
                    row.addElement((Object)new TextRun(start, wrapLength, font, fgColor, bgColor, run.icon, run.lineBreak));
                    currentWidth = wrapWidth;
                    ++rowCount;
                }
                // A newline ends the row right after its segment, which may have length zero, so a
                // blank line still keeps a run and that font's height.
                if (currentChar == '\n') {
                    result.addElement((Object)row);
                    row = new ItemList();
                    rowCount = 0;
                    currentWidth = 0;
                }
                // The next segment starts after this break character, so a newline is never part
                // of any segment.
                start = run.start + offset + 1;
                // Icon and lineBreak runs were taken as one segment, so the rest of such a run is
                // not scanned.
                if (run.isIcon() || run.lineBreak) break;
            }
        }
        if (row.size() != 0) {
            result.addElement((Object)row);
        }
        int l = 0;
        int rowsToShow = result.size();
        // Rows beyond maxLines are dropped.
        if (this.maxLines > 0) {
            rowsToShow = rowsToShow < this.maxLines ? rowsToShow : this.maxLines;
        }
        this.lines = new ItemList();
        while (l < rowsToShow) {
            ItemList currentRow = (ItemList)result.elementAt(l);
            for (int n = 0; n < currentRow.size(); ++n) {
                TextRun run = (TextRun)currentRow.elementAt(n);
                // Direction is set per segment before merging, because mergeRuns joins only runs
                // of the same direction.
                run.rightToLeft = this.isRightToLeft(run);
            }
            this.lines.addElement((Object)TextLayout.mergeRuns(currentRow));
            ++l;
        }
        // Only unlimited results are cached, so a later cache hit can be truncated to any limit.
        if (this.maxLines == 0) {
            this.cache.putValue(hashKey, (Object)this.lines);
        }
    }

    /**
     * Sums the line heights; gives 0 when there are no lines.
     */
    public final int getHeight() {
        int y = 0;
        int i = this.lines.size() - 1;
        while (i >= 0) {
            y += TextLayout.getLineHeight((ItemList)this.lines.elementAt(i));
            --i;
        }
        return y;
    }

    /**
     * Widest line, where each line is measured as the sum of its runs' widths.
     */
    public final int getWidth() {
        int width = 0;
        int i = this.lines.size() - 1;
        while (i >= 0) {
            width = width > this.getLineWidth((ItemList)this.lines.elementAt(i)) ? width : this.getLineWidth((ItemList)this.lines.elementAt(i));
            --i;
        }
        return width;
    }

    /**
     * Largest font baseline in the line, with an icon counting as half its height; an empty line
     * gives 0.
     */
    public static int getLineAscent(ItemList line) {
        int maxAscent = 0;
        int i = line.size() - 1;
        while (i >= 0) {
            TextRun run = (TextRun)line.elementAt(i);
            maxAscent = maxAscent > (run.isIcon() ? run.icon.getHeight() / 2 : run.font.getBaseline()) ? maxAscent : (run.isIcon() ? run.icon.getHeight() / 2 : run.font.getBaseline());
            --i;
        }
        return maxAscent;
    }

    /**
     * Tallest run in the line, with icons measured by image height; an empty list gives 0.
     */
    public static int getLineHeight(ItemList line) {
        int maxHeight = 0;
        int i = line.size() - 1;
        while (i >= 0) {
            TextRun run = (TextRun)line.elementAt(i);
            maxHeight = maxHeight > (run.isIcon() ? run.icon.getHeight() : run.font.getHeight()) ? maxHeight : (run.isIcon() ? run.icon.getHeight() : run.font.getHeight());
            --i;
        }
        return maxHeight;
    }

    public final int getRunWidth(TextRun run) {
        return run.isIcon() ? run.icon.getWidth() : run.font.substringWidth(this.text, run.start, run.length);
    }

    private int getLineWidth(ItemList line) {
        int width = 0;
        int i = line.size() - 1;
        while (i >= 0) {
            TextRun run = (TextRun)line.elementAt(i);
            width += (run.isIcon() ? run.icon.getWidth() : run.font.substringWidth(this.text, run.start, run.length));
            --i;
        }
        return width;
    }

    /**
     * Splits a label around the smileys found by SmileyTable. Text before each match keeps the
     * item's style and lineBreak, each match becomes an item with its token as label and its image
     * as icon, and the tail after the last match is appended. The table index arrives in pos[0]
     * and the token in matchedToken[0].
     */
    public static ItemList parseFormatting(ListItem2 item) {
        ItemList result = new ItemList();
        String text = item.label;
        int emoticonCount = 0;
        int[] pos = new int[1];
        pos[0] = 0;
        String [] matchedToken = new String[]{""};
        int emoticonPos;
        // At most 20 smileys are replaced by images
        while ((emoticonPos = SmileyTable.findSmiley(text, pos, matchedToken)) != -1 && emoticonCount < 20) {
            int emoticonIndex = pos[0];
            String token = matchedToken[0];
            SafeImage emoticonIcon = SmileyTable.getImage(emoticonIndex);
            String beforeEmoticon = text.substring(0, emoticonPos);
            if (beforeEmoticon.length() > 0) {
                result.addElement((Object)new ListItem2(beforeEmoticon, item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
            }
            result.addElement((Object)new ListItem2(token, item.textStyle, item.fgColor, item.bgColor, emoticonIcon, false));
            // Searching continues in what follows the token; once the cap is reached, the rest
            // stays as plain text.
            text = text.substring(emoticonPos + token.length());
            ++emoticonCount;
        }
        if (text.length() > 0) {
            result.addElement((Object)new ListItem2(text, item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
        }
        return result;
    }

    /**
     * Returns an empty list for an empty label. Otherwise it splits on the marker that leads the
     * label ('*' by default), joins neighbours that ended up with the same style, and then splits
     * each piece on the other marker; for example '*a* b' becomes bold 'a' followed by plain ' b'
     * before the '_' pass.
     */
    public static ItemList applyEmphasis(ListItem2 item) {
        ItemList result = new ItemList();
        if (item.label.length() == 0) {
            return result;
        }
        // Tabs become four spaces, changing the caller's item label in place.
        if (item.label.indexOf("\t") != -1) {
            item.label = StringUtil.replaceAll(item.label, "\t", "    ");
        }
        // '*' marks bold and '_' marks italic; the leading character decides which is applied first
        int emphasisChar = 42;
        char first = item.label.charAt(0);
        if (first == '*') {
            emphasisChar = 42;
        } else if (first == '_') {
            emphasisChar = 95;
        }
        ItemList itemsWithBold = TextLayout.splitByMarker(item, (char)emphasisChar);
        ItemList itemsWithBoldMerged = new ItemList();
        if (itemsWithBold.size() == 0) {
            return result;
        }
        itemsWithBoldMerged.addElement(itemsWithBold.elementAt(0));
        int styleIndex = ((ListItem2)itemsWithBold.elementAt(0)).textStyle.getStyle();
        int i = 1;
        while (i < itemsWithBold.size()) {
            ListItem2 part = (ListItem2)itemsWithBold.elementAt(i);
            // Joining by style rejoins fragments such as a lone unmatched marker kept in plain
            // style, so that the second pass scans whole stretches of text; the earlier item's
            // label is extended in place.
            if (part.textStyle.getStyle() == styleIndex) {
                ListItem2 prev = (ListItem2)itemsWithBoldMerged.elementAt(itemsWithBoldMerged.size() - 1);
                prev.label = prev.label + part.label;
                itemsWithBoldMerged.setElementAt((Object)prev, itemsWithBoldMerged.size() - 1);
            } else {
                itemsWithBoldMerged.addElement((Object)part);
                styleIndex = part.textStyle.getStyle();
            }
            ++i;
        }
        if (emphasisChar == 42) {
            emphasisChar = 95;
        } else if (emphasisChar == 95) {
            emphasisChar = 42;
        }
        int j = 0;
        while (j < itemsWithBoldMerged.size()) {
            ItemList itemsWithItalic = TextLayout.splitByMarker((ListItem2)itemsWithBoldMerged.elementAt(j), (char)emphasisChar);
            int k = 0;
            while (k < itemsWithItalic.size()) {
                result.addElement((Object)((ListItem2)itemsWithItalic.elementAt(k)));
                ++k;
            }
            ++j;
        }
        return result;
    }

    /**
     * Splits a label into plain parts and parts in the marker's style, removing the markers around
     * styled text. If the font already has the marker's style bit, or the marker is neither '*'
     * nor '_', the item is returned on its own.
     */
    private static ItemList splitByMarker(ListItem2 item, char marker) {
        ItemList result = new ItemList();
        TextFont font = item.textStyle;
        if (marker == '*') {
            font = TextFont.create(item.textStyle.getFace(), item.textStyle.getStyle() | 1, item.textStyle.getSize());
        } else if (marker == '_') {
            font = TextFont.create(item.textStyle.getFace(), item.textStyle.getStyle() | 2, item.textStyle.getSize());
        }
        if (font.getStyle() == item.textStyle.getStyle()) {
            result.addElement((Object)item);
            return result;
        }
        int len = item.label.length();
        int i = 0;
        int startPos = 0;
        while (i != -1) {
            i = item.label.indexOf(marker, startPos);
            // No further marker, so the rest is plain.
            if (i == -1) {
                if (startPos < len) {
                    result.addElement((Object)new ListItem2(item.label.substring(startPos), item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
                }
                break;
            }
            if (i > startPos) {
                result.addElement((Object)new ListItem2(item.label.substring(startPos, i), item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
            }
            // An opening marker must start the text or follow a space or line break
            if (i == 0 || i > 0 && (item.label.charAt(i - 1) == ' ' || item.label.charAt(i - 1) == '\n')) {
                // Scans for a closing marker from the next character on.
                int k = i + 1;
                while (true) {
                    k = item.label.indexOf(marker, k);
                    // With no closing marker, the opening marker and everything after it stay
                    // plain.
                    if (k == -1) {
                        if (i < len) {
                            result.addElement((Object)new ListItem2(item.label.substring(i), item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
                        }
                        i = -1;
                        break;
                    }
                    // A marker after a space or newline cannot close. The text so far stays plain
                    // and this marker becomes the new opening one.
                    if (k > 0 && (item.label.charAt(k - 1) == ' ' || item.label.charAt(k - 1) == '\n')) {
                        result.addElement((Object)new ListItem2(item.label.substring(i, k), item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
                        i = k;
                        ++k;
                        continue;
                    }
                    // A closing marker must end the label or be followed by a space, a newline or
                    // one of ? ! . , ; :.
                    if (k == len - 1 || k < len - 1 && (item.label.charAt(k + 1) == ' ' || item.label.charAt(k + 1) == '?' || item.label.charAt(k + 1) == '!' || item.label.charAt(k + 1) == '.' || item.label.charAt(k + 1) == ',' || item.label.charAt(k + 1) == ';' || item.label.charAt(k + 1) == ':' || item.label.charAt(k + 1) == '\n')) {
                        // If the enclosed text is blank or holds only '*' or only '_' characters
                        // besides spaces, the markers stay in the text, in the styled font.
                        if (item.label.substring(i + 1, k).replace('*', ' ').trim().length() == 0 || item.label.substring(i + 1, k).replace('_', ' ').trim().length() == 0) {
                            result.addElement((Object)new ListItem2(item.label.substring(i, k + 1), font, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
                        } else {
                            // Otherwise only the enclosed text is styled and both markers are
                            // dropped.
                            result.addElement((Object)new ListItem2(item.label.substring(i + 1, k), font, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
                        }
                        i = k;
                        break;
                    }
                    ++k;
                }
            } else if (i < len) {
                // A marker that cannot open a span is kept as a one-character plain part.
                result.addElement((Object)new ListItem2(item.label.substring(i, i + 1), item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
            }
            // Scanning resumes after the marker just handled, or after the closing marker when a
            // span was emitted.
            startPos = i + 1;
        }
        return result;
    }

    /**
     * Splits a label into plain spans and link words and sets linkType on each link item. A word
     * ends at a space or newline, which stays part of it, or at the label's last character.
     * Matching ignores case, and the text between links is emitted as one plain item.
     */
    public static ItemList splitLinks(ListItem2 item) {
        ItemList result = new ItemList();
        String text = item.label;
        int len = text.length();
        int i = 0;
        int wordStart = 0;
        int segmentStart = 0;
        while (i < len) {
            boolean wordBreak = false;
            char c = text.charAt(i);
            switch (c) {
                case ' ': 
                case '\n': {
                    wordBreak = true;
                }
            }
            if (i == len - 1) {
                wordBreak = true;
            }
            if (wordBreak) {
                String word = text.substring(wordStart, i + 1);
                int type = 0;
                String lower = word.toLowerCase();
                // 1 marks a web link, 2 a conference address
                if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")) {
                    type = 1;
                } else if (lower.indexOf("@conference.") != -1) {
                    type = 2;
                }
                if (type != 0) {
                    if (segmentStart < wordStart) {
                        result.addElement((Object)new ListItem2(text.substring(segmentStart, wordStart), item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
                    }
                    ListItem2 linkItem = new ListItem2(word, item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak);
                    linkItem.linkType = type;
                    result.addElement((Object)linkItem);
                    segmentStart = i + 1;
                }
                wordBreak = false;
                wordStart = i + 1;
            }
            ++i;
        }
        if (segmentStart < len) {
            result.addElement((Object)new ListItem2(text.substring(segmentStart, len), item.textStyle, item.fgColor, item.bgColor, (SafeImage)null, item.lineBreak));
        }
        return result;
    }

    // True if the run contains Arabic or Hebrew characters
    private boolean isRightToLeft(TextRun run) {
        int i = 0;
        // One such character anywhere makes the whole run right-to-left.
        while (i < run.length) {
            char c = this.text.charAt(run.start + i);
            if (c >= '\u0600' && c <= '\u06ff' || c >= '\u0750' && c <= '\u077f' || c >= '\ufb50' && c <= '\ufdff' || c >= '\ufe70' && c <= '\ufeff' || c >= '\u0590' && c <= '\u05ff' || c >= '\ufb1d' && c <= '\ufb40') {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Copies the first numLines rows of lines into a new list, or all of them if there are fewer.
     */
    private ItemList takeLines(int numLines) {
        ItemList result = new ItemList();
        int i = 0;
        while (i < this.lines.size() && i < numLines) {
            result.addElement(this.lines.elementAt(i));
            ++i;
        }
        return result;
    }

    public final void setMaxLines(int newMaxLines) {
        this.maxLines = newMaxLines;
    }

    public final String getText() {
        return this.text;
    }

    public final ItemList getLine(int index) {
        return (ItemList)this.lines.elementAt(index);
    }

    public final int getLineCount() {
        return this.lines.size();
    }

    /**
     * Height of the tallest source run, which ListItem uses as the single-line height.
     */
    public final int getRunHeight() {
        return TextLayout.getLineHeight(this.runs);
    }

    /**
     * Sets one pair of colours on every run: the source runs, the current lines and every cached
     * layout, so later cache hits in wrapLines also carry the new colours.
     */
    public final void setColors(int fgColor, int bgColor) {
        int i = this.runs.size() - 1;
        while (i >= 0) {
            TextRun run = (TextRun)this.runs.elementAt(i);
            run.fgColor = fgColor;
            run.bgColor = bgColor;
            this.runs.setElementAt((Object)run, i);
            --i;
        }
        int line = this.lines.size() - 1;
        while (line >= 0) {
            ItemList runs = (ItemList)this.lines.elementAt(line);
            int j = runs.size() - 1;
            while (j >= 0) {
                TextRun run = (TextRun)runs.elementAt(j);
                run.fgColor = fgColor;
                run.bgColor = bgColor;
                runs.setElementAt((Object)run, j);
                --j;
            }
            this.lines.setElementAt((Object)runs, line);
            --line;
        }
        ItemList allKeys = this.cache.keysVector();
        int key = 0;
        while (key < allKeys.size()) {
            Integer hashKey = (Integer)allKeys.elementAt(key);
            ItemList cache = (ItemList)this.cache.getValue(hashKey);
            int rowIndex = cache.size() - 1;
            while (rowIndex >= 0) {
                ItemList row = (ItemList)cache.elementAt(rowIndex);
                int k = row.size() - 1;
                while (k >= 0) {
                    TextRun cachedRun = (TextRun)row.elementAt(k);
                    cachedRun.fgColor = fgColor;
                    cachedRun.bgColor = bgColor;
                    row.setElementAt((Object)cachedRun, k);
                    --k;
                }
                cache.setElementAt((Object)row, rowIndex);
                --rowIndex;
            }
            this.cache.putValue(hashKey, (Object)cache);
            ++key;
        }
    }

    /**
     * The face and style are kept and only the size changes. Cached layouts are dropped when the
     * size changes, since they were wrapped with the old fonts.
     */
    public final void setFontStyle(int fontSize) {
        if (this.runs.size() > 0 && ((TextRun)this.runs.elementAt(0)).font.getSize() != fontSize) this.cache = new KeyValueStore();
        int i = this.runs.size() - 1;
        while (i >= 0) {
            TextRun run = (TextRun)this.runs.elementAt(i);
            run.font = TextFont.create(run.font.getFace(), run.font.getStyle(), fontSize);
            --i;
        }
    }

    // Joins neighbouring text runs that share direction, font and colors
    private static ItemList mergeRuns(ItemList runs) {
        // lastRunAdded is pending while mergeNextRun is true, and it is written out when a run
        // cannot join it or at the end. Joining only adds the length, which relies on the runs
        // being contiguous in the text, as the segments of one wrapped row are. Icons are always
        // emitted alone, and a lineBreak run never joins the previous run but can start a new
        // pending one.
        ItemList result = new ItemList();
        int l = runs.size();
        boolean mergeNextRun = false;
        TextRun lastRunAdded = null;
        int i = 0;
        while (i < l) {
            TextRun run = (TextRun)runs.elementAt(i);
            if (mergeNextRun && run.rightToLeft == lastRunAdded.rightToLeft && run.font.equalsFont(lastRunAdded.font) && run.fgColor == lastRunAdded.fgColor && run.bgColor == lastRunAdded.bgColor && !run.isIcon() && !run.lineBreak) {
                lastRunAdded.length += run.length;
            } else {
                if (mergeNextRun) {
                    result.addElement((Object)lastRunAdded);
                }
                if (run.isIcon()) {
                    result.addElement((Object)run);
                    mergeNextRun = false;
                    lastRunAdded = null;
                } else {
                    mergeNextRun = true;
                    lastRunAdded = run;
                }
            }
            ++i;
        }
        if (mergeNextRun) {
            result.addElement((Object)lastRunAdded);
        }
        return result;
    }
}
