package bridano;

/**
 * Static helpers for strings, JIDs, URL and XML escaping, hashing and number parsing.
 */
final class StringUtil {
    /** Adds a delta to each color channel, clamping each to 0..255. */
    public static int adjustBrightness(int color, int delta) {
        int blue = (color & 255) + delta;
        int green = ((color & '\uff00') >> 8) + delta;
        int red = ((color & 16711680) >> 16) + delta;
        // Each channel is clamped separately and alpha bits are dropped. For example, 0x10FF00
        // with delta 32 becomes 0x30FF20.
        blue = blue < 0 ? 0 : (blue > 255 ? 255 : blue);
        green = green < 0 ? 0 : (green > 255 ? 255 : green);
        red = red < 0 ? 0 : (red > 255 ? 255 : red);
        return blue | green << 8 | red << 16;
    }

    /**
     * Replaces all substrings matching given pattern with a replacement string.
     *
     * @param source Source string.
     * @param pattern Pattern that is searched.
     * @param replacement Replacement text.
     * @return Modified text.
     */
    public static String replaceAll(String source, String pattern, String replacement) {
        StringBuffer buffer = new StringBuffer();
        int start = 0;

        // Matches are replaced left to right without overlap: "aaa" with pattern "aa" gets one
        // replacement. pattern must be non-empty, because an empty one is found at the same index
        // every time and the loop never ends.
        for (int found; (found = source.indexOf(pattern, start)) != -1; start = found + pattern.length()) {
            buffer.append(source.substring(start, found));
            buffer.append(replacement);
        }

        if (start < source.length()) {
            buffer.append(source.substring(start));
        }

        return buffer.toString();
    }

    /**
     * Returns resource name extracted from a JID.
     *
     * @param jid Entire JID like "user@gmail.com/home_phone".
     * @return Portion behind slash or empty string if resource isn't specified.
     */
    public static String getResource(String jid) {
        String resource = "";
        int index;
        // Splits at the first slash, so "a@b/c/d" gives "c/d".
        if ((index = jid.indexOf(47)) != -1) {
            resource = jid.substring(index + 1);
        }
        return resource;
    }

    /**
     * Returns username extracted from a JID.
     *
     * @param jid Entire JID like "user@gmail.com".
     * @return Portion before the at sign (@) or
     * entire string if @ isn't found in it.
     */
    public static String getUsername(String jid) {
        String username = jid;
        int index;
        if ((index = jid.indexOf(64)) != -1) {
            username = jid.substring(0, index);
        }
        return username;
    }

    /**
     * Returns domain extracted from a JID.
     *
     * @param jid Entire JID like "user@gmail.com/home_phone".
     * @return Portion behind at sign (@) or empty string.
     */
    public static String getDomain(String jid) {
        int index;
        // Any resource part is kept: "user@host/res" gives "host/res".
        return (index = jid.indexOf(64)) != -1 ? jid.substring(index + 1) : "";
    }

    /**
     * Validates JID string to find bad characters in username and domain
     * parts.
     *
     * @param jid JID to check.
     * @return True if both parts are non-empty and contain only allowed
     * characters.
     */
    public static boolean isValidJid(String jid) {
        // Splits at the first at sign. A second at sign lands in the domain and fails its
        // character check.
        int index = jid.indexOf(64);
        String username;
        String domain = username = "";
        if (index != -1) {
            username = jid.substring(0, index);
            domain = jid.substring(index + 1);
        }

        if (username.length() == 0) {
            return false;
        } else if (domain.length() == 0) {
            return false;
        } else {
            char character;
            for (index = 0; index < username.length(); ++index) {
                // Username allows ASCII letters, digits, and the characters . - % _.
                if ((character = username.charAt(index)) < 48 || character > 57) {
                    if (character < 97 || character > 122) {
                        if (character < 65 || character > 90) {
                            if (character != 46 && character != 45 && character != 37 && character != 95) {
                                return false;
                            }
                        }
                    }
                }
            }

            for (index = 0; index < domain.length(); ++index) {
                if ((character = domain.charAt(index)) < 48 || character > 57) {
                    if (character < 97 || character > 122) {
                        if (character < 65 || character > 90) {
                            // Domain allows ASCII letters, digits, dot and hyphen, so a JID with a
                            // resource slash fails.
                            if (character != 46 && character != 45) {
                                return false;
                            }
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Checks if specified string contains digits and plus signs only.
     *
     * @param text Target string.
     * @return True if string has no characters other than digits and plus signs.
     */
    public static boolean isNumeric(String text) {
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < text.length(); ++index) {
            char character;
            // Digits and plus signs are kept and the result is compared with the input. Because of
            // this, an empty string counts as numeric.
            if ((character = text.charAt(index)) >= 48 && character <= 57 || character == 43) {
                buffer.append(character);
            }
        }

        return buffer.toString().equals(text);
    }

    /**
     * Checks if specified string contains printable characters only.
     *
     * @param text Target string.
     * @return True if string doesn't contain special ASCII characters.
     */
    public static boolean isPrintableAscii(String text) {
        for (int index = 0; index < text.length(); ++index) {
            char character;
            // Accepts codes 32 to 126 only. Tab, newline and any non-ASCII character fail.
            if ((character = text.charAt(index)) < 32 || character >= 127) {
                return false;
            }
        }

        return true;
    }

    /** Eliminates all non-digit characters from a string. */
    public static String getDigits(String text) {
        return digitsOnly(text);
    }

    /**
     * Eliminates all non-digit characters from a string.
     *
     * @param text Source string
     * @return String that contains digits only.
     */
    private static String digitsOnly(String text) {
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < text.length(); ++index) {
            char character;
            if ((character = text.charAt(index)) >= 48 && character <= 57) {
                buffer.append(character);
            }
        }

        return buffer.toString();
    }

    /**
     * Finds substring located after another substring inside some main string.
     *
     * @param source Entire source string
     * @param prefix Substring before desired portion
     * @return String after substring or empty string if it's not found.
     */
    public static String substringAfter(String source, String prefix) {
        int index;
        return (index = source.indexOf(prefix)) != -1 ? source.substring(index + prefix.length()) : "";
    }

    /**
     * Finds substring between two other substrings inside source string.
     *
     * @param source Entire source string.
     * @param prefix Substring before desired portion
     * @param suffix Substring after desired portion
     * @return String between the substrings or empty string that is returned
     * when any substring can't be found.
     */
    public static String substringBetween(String source, String prefix, String suffix) {
        int start;
        if ((start = source.indexOf(prefix)) != -1) {
            int end;
            if ((end = source.indexOf(suffix, start + prefix.length())) != -1) {
                return source.substring(start + prefix.length(), end);
            }
        }

        return "";
    }

    /** Generates random ASCII string that contains digits. */
    public static String randomDigits(int length) {
        return randomChars(length, "0123456789");
    }

    /** Generates random ASCII string that contains digits and letters. */
    public static String randomAlphanumeric(int length) {
        return randomChars(length, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
    }

    /**
     * Generates random string that contains only the specified set of chars.
     *
     * @param length Number of characters in generated string.
     * @param alphabet Character set to use.
     * @return String that contains only the specified set of chars.
     */
    private static String randomChars(int length, String alphabet) {
        StringBuffer buffer = new StringBuffer();
        int alphabetLength = alphabet.length();

        for (int index = 0; index < length; ++index) {
            buffer.append(alphabet.charAt(Platform.nextRandom() % alphabetLength));
        }

        return buffer.toString();
    }

    /**
     * Finds part of string that starts from the first slash.
     *
     * @param text Source string.
     * @return For "user@gmail.com/home_phone", returns "home_phone" or ""
     * if not found.
     */
    public static String afterFirstSlash(String text) {
        String result = "";
        int index;
        if ((index = text.indexOf(47)) != -1) {
            result = text.substring(index + 1);
        }
        return result;
    }

    /**
     * Finds part of string that precedes the first slash.
     *
     * @param text Source string.
     * @return For "user@gmail.com/home_phone", returns "user@gmail.com" or
     * entire string if none found.
     */
    public static String beforeFirstSlash(String text) {
        String result = text;
        int index;
        if ((index = text.indexOf(47)) != -1) {
            result = text.substring(0, index);
        }
        return result;
    }

    /** Simple implementation of XML escaping. */
    public static String escapeXml(String text) {
        StringBuffer buffer = new StringBuffer();
        int length = text.length();

        for (int index = 0; index < length; ++index) {
            char character;
            if ((character = text.charAt(index)) == 38) {
                buffer.append("&amp;");
            } else if (character == 39) {
                buffer.append("&apos;");
            } else if (character == 62) {
                buffer.append("&gt;");
            } else if (character == 60) {
                buffer.append("&lt;");
            } else if (character == 34) {
                buffer.append("&quot;");
            } else {
                buffer.append(character);
            }
        }

        return buffer.toString();
    }

    /**
     * Formats integer as kilobytes.
     *
     * @param bytes Value in bytes.
     * @return String that contains value in larger units.
     */
    public static String formatKilobytes(int bytes) {
        int kilobytes = bytes / 1024;
        // Gives one fractional digit: the remainder divided by 103, roughly a tenth of 1024. For
        // example, 1536 bytes gives "1.4", and the digit never exceeds 9.
        return new StringBuffer().append(kilobytes).append(".").append((bytes - kilobytes * 1024) / 103).toString();
    }

    /** Escapes URL strings, encoding other characters as UTF-8 bytes. */
    public static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer();
        int length = text.length();

        for (int index = 0; index < length; ++index) {
            char original;
            char current;
            // Letters, digits and - _ . ! ~ * ' ( ) pass unchanged, and a space becomes +.
            if ('A' <= (current = text.charAt(index)) && current <= 'Z') {
                buffer.append(current);
            } else if ('a' <= current && current <= 'z') {
                buffer.append(current);
            } else if ('0' <= current && current <= '9') {
                buffer.append(current);
            } else if (' ' == current) {
                buffer.append('+');
            } else if (current != '-' && current != '_' && current != '.' && current != '!' && current != '~' && current != '*' && current != '\'' && current != '(' && current != ')') {
                if (current <= 127) {
                    buffer.append(percentEncodeByte(current));
                } else if (current > 2047) {
                    original = current;
                    current = (char) (224 | current >> 12 & 15);
                    // OR-ing 224 again leaves the already formed lead byte unchanged.
                    buffer.append(percentEncodeByte(224 | current));
                    buffer.append(percentEncodeByte(128 | original >> 6 & 63));
                    buffer.append(percentEncodeByte(128 | original & 63));
                } else {
                    original = current;
                    current = (char) (192 | current >> 6 & 31);
                    buffer.append(percentEncodeByte(192 | current));
                    buffer.append(percentEncodeByte(128 | original & 63));
                }
            } else {
                buffer.append(current);
            }
        }

        return buffer.toString();
    }

    /** Escapes one byte in URL as %hh. */
    private static String percentEncodeByte(int value) {
        String prefix = "%";
        // Uses lowercase hex digits from the low 8 bits only: 172 gives "%ac".
        int high = (value & 240) >> 4;
        String withHigh = high < 10 ? prefix + (char) (48 + high) : prefix + (char) (97 + high - 10);
        int low = value & 15;
        return low < 10 ? withHigh + (char) (48 + low) : withHigh + (char) (97 + low - 10);
    }

    /**
     * Converts binary array to hex string.
     *
     * @param bytes Source array.
     * @param count Number of bytes to convert.
     * @return Lowercase hex string.
     */
    private static String toHex(byte[] bytes, int count) {
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < count; ++index) {
            // Masking handles negative bytes: the byte -84 yields nibbles 10 and 12, giving "ac".
            int high = (bytes[index] & 240) >> 4;
            int low = bytes[index] & 15;
            if (high < 10) {
                buffer.append((char) (48 + high));
            } else {
                buffer.append((char) (97 + high - 10));
            }

            if (low < 10) {
                buffer.append((char) (48 + low));
            } else {
                buffer.append((char) (97 + low - 10));
            }
        }

        return buffer.toString();
    }

    /**
     * Generate hexadecimal message hash.
     *
     * @param text Text for SHA-1
     * @return A 40-character 160-bit SHA-1 hash in the form of a hex string
     */
    public static String hashHex(String text) {
        StringBuffer buffer = new StringBuffer();
        int[] digest = new int[5];
        Sha1.sha1Digest(text, digest);
        byte[] bytes = new byte[4];

        for (int index = 0; index < 5; ++index) {
            byte byteCount = 4;
            int word = digest[index];
            // Each 32-bit word is written high byte first. Five words of four bytes at two
            // characters each give 40 hex characters.
            bytes[0] = (byte) ((word & -16777216) >> 24);
            bytes[1] = (byte) ((word & 16711680) >> 16);
            bytes[2] = (byte) ((word & '\uff00') >> 8);
            bytes[3] = (byte) (word & 255);
            buffer.append(toHex(bytes, byteCount));
        }

        return buffer.toString();
    }

    /** Passes the string through Base64 decoding. */
    public static String decodeBase64(String text) {
        return Base64.decodeToString(text);
    }

    /** Passes the string through Base64 encoding. */
    public static String encodeBase64(String text) {
        return Base64.encodeString(text);
    }

    /**
     * Computes the SASL digest response.
     *
     * @param username Username string
     * @param realm Realm value
     * @param password Password string
     * @param nonce Nonce string
     * @param clientNonce Client nonce string
     * @param qop Quality of protection set
     * @param digestUri URI string
     * @param nonceCount Nonce count string
     * @return Response string.
     */
    public static String digestMd5Response(String username, String realm, String password, String nonce, String clientNonce, String qop, String digestUri, String nonceCount) {
        return DigestMd5.computeResponse(username, realm, password, nonce, clientNonce, qop, digestUri, nonceCount);
    }

    /**
     * Truncates text to specified length considering font's metrics. The text
     * is truncated while adding ellipsis at the end of string to indicate
     * partial text is presented.
     *
     * @param text String to truncate.
     * @param font Metrics required for text measurement.
     * @param maxWidth Limiting width.
     * @return Truncated string.
     */
    public static String truncateToWidth(String text, TextFont font, int maxWidth) {
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        } else {
            // Drops one character at a time from the end until the text plus "..." fits. If even
            // "..." alone is too wide, an empty string is returned.
            for (int length = text.length() - 1; length >= 0; --length) {
                if (font.stringWidth(new StringBuffer().append(text.substring(0, length)).append("...").toString()) <= maxWidth) {
                    return new StringBuffer().append(text.substring(0, length)).append("...").toString();
                }
            }

            return "";
        }
    }

    /** Font metrics simplified creation. */
    public static TextFont newFontMetrics(int size) {
        return new TextFont(0, 0, size);
    }

    /**
     * Returns parent path.
     *
     * @param path path as "parent/child"
     * @return "parent/" or empty string.
     */
    public static String getParentPath(String path) {
        String parent = "";
        int index;
        // The search covers the whole string, so a trailing slash is found first and "a/b/"
        // returns "a/b/". A path with no slash gives an empty string.
        if (path.length() > 0 && (index = path.lastIndexOf(47, path.length() - 1)) != -1) {
            parent = path.substring(0, index + 1);
        }

        return parent;
    }

    /**
     * Returns grand parent's path.
     *
     * @param path Base path like "gp/p/child".
     * @return "gp/" or empty string.
     */
    public static String getGrandparentPath(String path) {
        String parent;
        // The parent's trailing slash is stripped so the second lookup finds the slash before it:
        // "gp/p/child" becomes "gp/p/", then "gp/p", then "gp/".
        if (((parent = getParentPath(path)).length() > 0) && parent.endsWith("/")) {
            parent = parent.substring(0, parent.length() - 1);
        }

        return getParentPath(parent);
    }

    /**
     * Checks if provided username is valid for specified server.
     *
     * @param jid JID to check.
     * @param server Server name
     * @return True if the resulting JID is valid.
     */
    public static boolean isValidAccount(String jid, String server) {
        String username = getUsername(jid);
        String domain;
        // On the server checked here, a typed domain other than its own is rejected outright.
        if ((domain = getDomain(jid)).length() > 0 && !domain.equals("syriamoon.org") && server.equals("SyriaMoon")) {
            return false;
        } else {
            if (domain.length() == 0 && server.equals("Google Talk")) {
                domain = "gmail.com";
            } else if (domain.length() == 0 && server.equals("SyriaMoon")) {
                domain = "syriamoon.org";
            }

            return isValidJid(new StringBuffer().append(username).append("@").append(domain).toString());
        }
    }

    /**
     * Parses supplied string for a number. Understands hexadecimal prefix "0x".
     *
     * @param text Number in decimal or hex ("0x" prefix) base.
     * @return Parsed number; parsing stops at the first invalid character.
     */
    public static int parseInt(String text) {
        // The cast keeps the low 32 bits, so "0xffffffff" yields -1.
        return (int) parseNumber(text);
    }

    /**
     * Parses supplied string for a number. Understands hexadecimal prefix "0x".
     *
     * @param text Number in decimal or hex ("0x" prefix) base.
     * @return Parsed number; digits are summed from the right until an
     * invalid character is met.
     */
    private static long parseNumber(String text) {
        long result = 0L;
        // Input is trimmed and lowercased first, so "0XFF" parses as 255 and " 12 " parses as 12.
        // An empty string gives 0.
        String digits = text.trim().toLowerCase();
        int base = 0;
        long multiplier = 1L;
        if (digits.startsWith("0x")) {
            base = 16;
            digits = digits.substring(2);
        } else {
            base = 10;
        }

        // Parsing walks right to left and stops at the rightmost invalid character, so "12x34"
        // gives 34. A minus sign is not understood, so "-5" gives 5.
        for (int index = digits.length() - 1; index >= 0; --index) {
            char character = digits.charAt(index);
            int digit = 0;
            if (character >= '0' && character <= '9') {
                digit = character - 48;
            } else {
                if (base != 16) {
                    return result;
                }

                if (character < 'a' || character > 'f') {
                    return result;
                }

                digit = 10 + (character - 97);
            }

            result += digit * multiplier;
            multiplier *= base;
        }

        return result;
    }

    /**
     * Binary search in sorted list.
     *
     * @param list List to search.
     * @param text String to insert.
     * @return Position where item can be inserted to maintain sorted order of
     * elements.
     */
    public static int findSortedPosition(ItemList list, String text) {
        int low = 0;
        int high;
        if ((high = list.size()) == 0) {
            return 0;
        }
        // Assumes the list is sorted ascending by case-sensitive compareTo, so uppercase letters
        // sort before lowercase.
        while (Math.abs(low - high) > 1) {
            int middle = (high + low) / 2;
            if (text.compareTo((String) list.elementAt(middle)) <= 0) {
                high = middle;
            } else {
                low = middle;
            }
        }

        // Only low is checked at the end. For ["a", "c"] with "b", the loop ends at low 0, and
        // since "b" is greater than "a", the result is 1.
        return text.compareTo((String) list.elementAt(low)) <= 0 ? low : low + 1;
    }

    /** Produces new sorted copy of a supplied vector. */
    public static ItemList sortedCopy(ItemList source) {
        ItemList sorted = new ItemList();

        for (int index = 0; index < source.size(); ++index) {
            String text = (String) source.elementAt(index);
            // Performs an insertion sort using binary search. Elements must be Strings, and the
            // source is not changed.
            sorted.insertElementAt(text, findSortedPosition(sorted, text));
        }

        return sorted;
    }
}
