/*
 * Puts a backslash before each comma, pipe, tilde and brace so that QueryParameterDecoder can read
 * them back as literal characters.
 */
package com.calbeto.data.api.query;

public abstract class QueryParameterEncoder {

    public static String encode(String parameter) {
      StringBuilder sb = new StringBuilder(parameter.length());
      char[] chars = new char[parameter.length()];
      parameter.getChars(0, parameter.length(), chars, 0);
      for (int i = 0; i < chars.length; i++) {
          char ch = chars[i];
          switch (ch) {
              case ',':
              case '|':
              case '~':
              case '{' :
              case '}':
                    // For example, a|b becomes a\|b; backslashes already in the input are not
                    // escaped.
                    sb.append("\\").append(ch);
                    break;
              default:
                  sb.append(ch);
          }
      }
      return  sb.toString();
    }

   
}
