/*
 * Matches a backslash, a 'u' and exactly four hexadecimal digits in either case.
 */
package text.escape;

import java.util.regex.Pattern;

public abstract class UnicodeEscapes {

  public static final Pattern UNICODE_ESCAPE = Pattern.compile( "\\\\u[0-9a-fA-F]{4}" );

}
