/*
 * Overrides a(y) to set color 0 on g and call J from the origin to the full screen width and
 * height, and resolves resources by name through ResourceLoader.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.io.InputStream;
import app.graphics.d;
import app.graphics.y;
import com.solsatra.android.platform.ResourceLoader;

final class BlankScreen extends d {
  public static final InputStream getResourceAsStream(Class clazz, String name) {
    return ResourceLoader.getResourceAsStream(name);
  }

  @Override
  public final void a(y g) {
    g.setColor(0);
    g.J(0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight());
  }
}
