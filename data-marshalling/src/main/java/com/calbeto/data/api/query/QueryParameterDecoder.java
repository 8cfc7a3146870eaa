/*
 * Reverses QueryParameterEncoder: a backslash followed by a comma, pipe, tilde or brace becomes
 * that character alone, and any other backslash is kept.
 */
package com.calbeto.data.api.query;

public abstract class QueryParameterDecoder {

    public static String decode(String parameter) {
        StringBuilder sb = new StringBuilder(parameter.length());
        char[] chars = new char[parameter.length()];
        parameter.getChars(0, parameter.length(), chars, 0);

        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            // look for escaped sequences
            if (ch == '\\' && (i + 1) < chars.length) {
                // found a possible escaped sequence
                char  nextChar = chars[i + 1];
                switch (nextChar) {
                    case ',':
                    case '|':
                    case '~':
                    case '{' :
                    case '}':
                        // Skips the backslash and emits only the escaped character, e.g. a\,b
                        // becomes a,b.
                        i++;
                        sb.append(chars[i]);
                        continue;
                    default :
                        // chars[i] is still the backslash here, so a\n stays two characters
                        // because the next pass appends n; a trailing backslash is kept too.
                        sb.append(chars[i]);
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

}
