/*
 * Reads XML by scanning a region [start, end) of a char array, where each parser is a view on one
 * element. Child views share the same buffer rather than copying text out of it. getChild and
 * nextChild locate each child by finding its matching end tag with findEndTag, then return a new
 * view on that span. readName, readContent and getAttribute all restart from start and move the
 * shared position cursor, so their results do not depend on call order; only nextChild keeps
 * state, in mark, until resetMark or reset. Comments, processing instructions, character data
 * sections and declarations are skipped where a tag is expected, and only the five predefined
 * entities are decoded.
 */
package bridano;

public final class XmlParser {
    /**
     * The buffer is shared with other views. Every helper advances position; mark is where
     * nextChild resumes, with 0 meaning before the first child; depth is used only by findEndTag.
     */
    private char[] buffer = null; 
    private int position = 0;
    private int start = 0;
    private int end = 0;
    private int mark = 0;
    private int depth;
    
    public XmlParser() {
        this.clear();
    }
    
    public XmlParser(char[] sourceText, int begin, int length) {
        this.clear();
        this.reset(sourceText, begin, length);
    }
    
    public final void reset(char[] sourceText, int begin, int length) {
        buffer = sourceText;
        start = begin;
        // end is exclusive. reset clears mark so child iteration restarts, but it leaves position
        // as it was.
        end = begin + length;
        mark = 0;
    }
    
    public final String toString() {
        if (buffer != null) {
            // The result is the element's raw text, including its tags and any text before the
            // first tag.
            return new String(buffer, start, end - start);
        }
        return "";
    }
    
    public final String readName() {
        position = start;
        // skipMisc leaves position on the first character of the tag name, and readToken returns
        // the index just after the name.
        int nameStart = skipMisc();
        if (nameStart == -1) {
            return "";
        }
        int nameEnd = readToken();
        if (nameEnd == -1) {
            return "";
        }
        // For example, "<x:item a='1'>" yields "item", and any "xmlns:" name yields "xmlns".
        return stripPrefix(new String(buffer, nameStart, nameEnd - nameStart));  
    }
    
    public final String readContent() {
        return readText(true);
    }
    
    private String readText(boolean unescape) {
        position = start;
        int tagStart = skipMisc();
        if (tagStart == -1) {
            return "";
        }
        // contentStart is the index just past the opening tag's '>'.
        int contentStart = scanTo('>');
        if (contentStart == -1) {
            return "";
        }
        // The character before '>' being '/' marks a self-closing tag, which has no content.
        if (buffer[position - 2] == '/') {
            return "";
        }
        // The content runs only to the next '<'. If that '<' does not start a closing tag, as with
        // a child element or a comment, the result is "".
        int contentEnd = scanTo('<');
        if (contentEnd == -1) {
            return "";
        }
        if (readChar() == '/') {
            if (unescape) {
                // contentEnd - 1 is the index of the '<', so it is excluded. For example,
                // "<a>x&amp;y</a>" gives "x&y".
                return unescape(buffer, contentStart, contentEnd - 1 - contentStart);
            }
            return new String(buffer, contentStart, contentEnd - 1 - contentStart);
        }
        return "";
    }
    
    public final String getAttribute(String name) {
        int nameStart;
        int nameEnd;
        int quote;
        int valueStart;
        int valueEnd;
        // unprefixed is true when the name has no prefix. Then attributes match on their local
        // part, so "id" also finds "x:id"; a prefixed name must match exactly.
        boolean unprefixed = (stripPrefix(name).length() == name.length());
        String simplifiedName = stripPrefix(name);
        position = start;
        if (skipMisc() == -1) {
            return "";
        }
        // The element name is skipped, then each attribute is read in turn.
        if (readToken() == -1) {
            return "";
        }
        boolean done = false;
        while (!done && skipWhitespace() != -1) {
            switch (readChar()) {
                case '/':  
                    {
                        done = true;
                        break;
                    }
                case '>':  
                    {
                        done = true;
                        break;
                    }
                case -1:  
                    {
                        done = true;
                        break;
                    }
                default:
                    {
                        // The character the switch consumed belongs to the attribute name, so the
                        // cursor steps back before reading it.
                        position = position - 1;
                        nameStart = position;
                        nameEnd = readToken();
                        if (nameEnd == -1) {
                            // This break leaves only the switch. Each break in this case happens
                            // at the end of input, so the next skipWhitespace returns -1 and the
                            // loop stops.
                            break;
                        }
                        if (scanTo('=') == -1) {
                            break;
                        }
                        if (skipWhitespace() == -1) {
                            break;
                        }
                        // The quote is whatever character follows '=' after any whitespace, and
                        // the value runs to the next copy of that character. valueEnd - 1 is the
                        // index of the closing quote.
                        quote = readChar();
                        if (quote == -1) {
                            break;
                        }
                        valueStart = position;
                        valueEnd = scanTo(quote);
                        if (valueEnd == -1) {
                            break;
                        }
                        String attribName = new String(buffer, nameStart, nameEnd - nameStart);
                        if (unprefixed) {
                            if (stripPrefix(attribName).equals(simplifiedName)) {
                                return unescape(buffer, valueStart, valueEnd - 1 - valueStart);
                            }
                        }
                        else {
                            if (attribName.equals(name)) {
                                return unescape(buffer, valueStart, valueEnd - 1 - valueStart);
                            }
                        }
                    }
            }
        }
        return "";
    }
    
    public final XmlParser getChild(String selector) {
        int childStart;
        int nameStart;
        int nameEnd;
        int childEnd;
        // The prefix rule is the same as for attributes: a plain selector matches on the local
        // part, and a prefixed selector must match exactly.
        boolean unprefixed = (stripPrefix(selector).length() == selector.length());
        String simplifiedSelector = stripPrefix(selector);
        position = start;
        if (skipMisc() == -1) {
            return new XmlParser();
        }
        // The cursor moves past this element's own start tag, since children begin after it; a
        // self-closing element has no children.
        if (scanTo('>') == -1) {
            return new XmlParser();
        }
        if (buffer[position - 2] == '/') {
            return new XmlParser();
        }
        while (position < end 
                && (childEnd = findEndTag(childStart = position)) >= 0) {
            // findEndTag has moved the cursor, so it is set back to reread the child's name. The
            // view starts at childStart and may begin with text before the tag, which the read
            // methods skip.
            position = childStart;
            nameStart = skipMisc();
            nameEnd = readToken();
            String name = new String(buffer, nameStart, nameEnd - nameStart);
            if (unprefixed) {
                if (stripPrefix(name).equals(simplifiedSelector)) {
                    return new XmlParser(buffer, childStart, childEnd - childStart);
                }
            }
            else {
                if (name.equals(selector)) {
                    return new XmlParser(buffer, childStart, childEnd - childStart);
                }
            }
            // The search continues after this child and returns the first match. With no match, it
            // returns an empty parser, whose reads give "" and which has no children.
            position = childEnd;
        }
        return new XmlParser();
    }
    
    public final boolean nextChild(XmlParser holder) {
        int childStart;
        int childEnd;
        // The holder is cleared first, so it is empty whenever this returns false.
        holder.copyFrom(new XmlParser());
        // The first call skips this element's start tag; later calls resume at mark.
        if (mark == 0) {
            position = start;
            if (skipMisc() == -1) {
                return false;
            }
            if (scanTo('>') == -1) {
                return false;
            }
            if (buffer[position - 2] == '/') {
                return false;
            }
        }
        else {
            position = mark;
        }
        if (!(position < end)
            || (childEnd = findEndTag(childStart = position)) < 0) {
            return false;
        }
        // mark is the end of the returned child, which is always past start, so it never collides
        // with the 0 that means the first call.
        mark = childEnd;
        // copyFrom fills the caller's holder in place, so one holder object can be reused for
        // every child.
        holder.copyFrom(new XmlParser(buffer, childStart, childEnd - childStart));
        return true;
    }
    
    public final void resetMark() {
        mark = 0;
    }
    
    // returns -2 at a closing tag, -1 on malformed or truncated input
    public final int findEndTag(int matchPos) {
        // depth counts unclosed start tags that share this element's name. For
        // "<a><a/><a>x</a></a>", the self-closing tag adds then removes one, the third tag raises
        // depth to 1, the first "</a>" lowers it to 0, and the second "</a>" ends the element.
        depth = 0;
        position = matchPos;
        
        int nameStart = skipMisc();
        if (nameStart == -1) {  
            return -1;
        }
        
        int first = readChar();
        if (first == -1) {  
            return -1;
        }
        
        // A closing tag at matchPos means there is no further sibling, which the callers use to
        // stop.
        if (first == '/') {  
            return -2;
        }
        
        int nameEnd = readToken();
        if (nameEnd == -1) {  
            return -1;
        }
        
        int tagEnd = scanTo('>');
        if (tagEnd == -1) {  
            return -1;
        }
        if (buffer[position - 2] == '/') {  
            // A self-closing element ends just past its '>'.
            return position;
        }
        // A stream:stream start tag is treated as a complete element that ends at its '>', so no
        // end tag is searched for.
        if (matchesString("stream:stream", buffer, nameStart, nameEnd - nameStart)) {  
            return position;
        }
        
        while (position < end) {
            int next = skipMisc();
            if (next == -1) {
                return -1;
            }
            
            int ch = readChar();
            if (ch == -1) {
                return -1;
            }
            
            // Closing tags with other names are read and ignored.
            if (ch == '/') {  
                int closeStart = position;
                int closeEnd = readToken();
                if (closeEnd == -1) {
                    return -1;
                }
                
                if (regionMatches(buffer, nameStart, nameEnd - nameStart, buffer, closeStart, closeEnd - closeStart)) {  
                    if (depth == 0) {  
                        // closeEnd is the index just after the name, normally the '>', so adding 1
                        // steps past the tag.
                        return closeEnd + 1;
                    }
                    else {
                        depth--;
                    }
                }
            }
            else {  
                // readChar already consumed the first character of the name, so the name starts
                // one place back.
                int openStart = position - 1;
                int openEnd = readToken();
                if (openEnd == -1) {
                    return -1;
                }
                
                // Only start tags with the same name change depth; other tags are left for the
                // next skipMisc to pass over.
                if (regionMatches(buffer, nameStart, nameEnd - nameStart, buffer, openStart, openEnd - openStart)) {  
                    depth++;
                    
                    int openTagEnd = scanTo('>');
                    if (openTagEnd == -1) {
                        return -1;
                    }
                    if (buffer[position - 2] == '/') {
                        depth--;  
                    }
                }
            }
        }
        // Input ran out before the matching closing tag.
        return -1;
    }
    
    private int readChar() {
        if (position < end) {
            // This never reads at or past end; -1 there stops each scanning loop.
            return buffer[position++];
        }
        return -1;
    }
    
    private void clear() {
        buffer = null;
        position = 0;
        start = 0;
        end = 0;
        mark = 0;
    }
    
    private int skipMisc() {
        int result;
        result = -1;
        // The loop passes over "<?" and "<!" constructs and stops at the next other tag, returning
        // the index just after its '<'. It returns -1 only when a pass begins at or past end.
        while (position < end) {
            scanTo('<');
            switch (readChar()) {
                case '?':  
                    skipProcessingInstruction();
                    break;
                case '!':  
                    skipComment();
                    break;
                default:
                    return --position;
            }
        }
        
        return result;
    }
    
    private int scanTo(int target) {
        int ch;
        ch = 0;
        while ((ch = readChar()) != target && ch != -1);
        if (ch == -1) {
            return ch;
        }
        return position;
    }
    
    private int skipWhitespace() {
        int ch;
        ch = 0;
        while ((ch = readChar()) <= 32 && ch != -1);
        if (ch == -1) {
            return ch;
        }
        return --position;
    }
    
    /**
     * Called just past "<!": a comment ends at "-->", a character data section at "]]>" and a
     * declaration at the first '>'.
     */
    private int skipComment() {
        int close = position + 1 < end && buffer[position] == '-' && buffer[position + 1] == '-' ? '-'
                : position < end && buffer[position] == '[' ? ']' : 0;
        while (scanTo('>') != -1) {
            // The scan stops only at a '>' preceded by two copies of the close character. For
            // example, in "<!-- a > b -->" the first '>' is passed over.
            if (close == 0 || buffer[position - 2] == close && buffer[position - 3] == close) {
                return position;
            }
        }
        return -1;
    }
    
    private int skipProcessingInstruction() {
        int ch;
        ch = 0;
        // A processing instruction ends at the first "?>".
        while (scanTo('?') != -1) {
            ch = readChar();
            if (ch == '>') {
                return position;
            }
            if (ch == -1) {
                break;
            }
        }
        return -1;
    }
    
    private int readToken() {
        int ch;
        ch = 0;
        // Name characters are letters, digits, '_', '-', ':' and '.'. The first other character is
        // left unread, and -1 means the input ended inside the name.
        while ((ch = readChar()) >= 'a' && ch <= 'z' ||
                ch >= 'A' && ch <= 'Z' ||
                ch >= '0' && ch <= '9' ||
                ch == '_' || ch == '-' ||
                ch == ':' || ch == '.');
        if (ch == -1) {
            return ch;
        }
        return --position;
    }
    
    private static boolean matchesString(String text, char[] chars, int offset, int length) {
        // Both the length and every character must match; the comparison is case-sensitive.
        if (text.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (chars[offset + i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean regionMatches(char[] first, int firstOffset, int firstLength,
                                         char[] second, int secondOffset, int secondLength) {
        // Both regions must have equal length, and each character must match in order.
        if (firstLength != secondLength) {
            return false;
        }
        for (int i = 0; i < firstLength; i++) {
            if (first[firstOffset + i] != second[secondOffset + i]) {
                return false;
            }
        }
        return true;
    }
    
    private static String unescape(char[] source, int start, int length) {
        String result;
        char[] out;
        boolean plain;
        int index;
        int pos;
        int count;
        plain = true;
        // Without any '&', the region is returned as a plain copy.
        for (index = start; index < start + length; index++) {
            if (source[index] == '&') {
                plain = false;
                break;
            }
        }
        if (plain) {
            return new String(source, start, length);
        }
        else {
            // The decoded text is never longer than the source, so length is enough space.
            out = new char[length];
            pos = start;
            count = 0;
            while (pos < start + length) {
                // An entity is decoded only if its ';' lies within the region. For example, "&lt;"
                // writes '<', then pos += 3 and the loop's pos++ together skip 4 characters. Other
                // sequences such as "&#38;" are copied unchanged.
                if (source[pos] == '&' && pos + 3 < start + length && source[pos + 1] == 'g' && source[pos + 2] == 't' && source[pos + 3] == ';') {
                    out[count++] = '>';
                    pos += 3;
                }
                else if (source[pos] == '&' && pos + 3 < start + length && source[pos + 1] == 'l' && source[pos + 2] == 't' && source[pos + 3] == ';') {
                    out[count++] = '<';
                    pos += 3;
                }
                else if (source[pos] == '&' && pos + 5 < start + length && source[pos + 1] == 'q' && source[pos + 2] == 'u' && source[pos + 3] == 'o' && source[pos + 4] == 't' && source[pos + 5] == ';') {
                    out[count++] = '"';
                    pos += 5;
                }
                else if (source[pos] == '&' && pos + 5 < start + length && source[pos + 1] == 'a' && source[pos + 2] == 'p' && source[pos + 3] == 'o' && source[pos + 4] == 's' && source[pos + 5] == ';') {
                    out[count++] = '\'';
                    pos += 5;
                }
                else if (source[pos] == '&' && pos + 4 < start + length && source[pos + 1] == 'a' && source[pos + 2] == 'm' && source[pos + 3] == 'p' && source[pos + 4] == ';') {
                    out[count++] = '&';
                    pos += 4;
                }
                else {
                    out[count++] = source[pos];
                }
                pos++;
            }
            result = new String(out, 0, count);
            return result;
        }
    }
    
    public final void copyFrom(XmlParser source) {
        // This copies the fields one by one, so both parsers share one buffer.
        buffer = source.buffer;
        position = source.position;
        start = source.start;
        end = source.end;
        mark = source.mark;
        depth = source.depth;
    }
    private static String stripPrefix(String name) {
        String newName;
        int pos;
        newName = name;
        // Everything up to and including the first ':' is dropped, and any "xmlns:" name collapses
        // to "xmlns". A name with no colon is returned unchanged.
        pos = name.indexOf(":");
        if (pos != -1) {
            if (name.substring(0, pos).equals("xmlns")) {
                newName = "xmlns";
            }
            else {
                newName = name.substring(pos + 1);
            }
        }
        return newName;
    }
}
