/*
 * An exception whose message joins an optional text with the position description from pp, and
 * whose stack trace printing is overridden to output nothing.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.io.InputStream;
import com.solsatra.android.platform.ResourceLoader;

public final class ParseException extends Exception {
  public ParseException(String s, ParsePosition pp) {
    // A null s or pp drops its part, so s "bad" with description "3:4" yields "bad (position:3:4)
    // " with a trailing space.
    super( new StringBuffer().append(s == null ? "" : new StringBuffer().append(s).append(" ").toString()).append(pp == null ? "" : new StringBuffer().append("(position:").append(pp.getPositionDescription()).append(") ").toString()).append("").toString());
  }

  public static final InputStream getResourceAsStream(Class clazz, String name) {
    return ResourceLoader.getResourceAsStream(name);
  }

  // Prints nothing
  @Override
  public final void printStackTrace() {
	  }
}
