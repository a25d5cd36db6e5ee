/*
 * A checked exception that carries only a message: wrapping a Throwable copies its message, not
 * the cause. It also resolves resources through DeviceIdProvider.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import com.solsatra.android.startup.DeviceIdProvider;
import java.io.InputStream;

public final class GameException extends Exception {
   public GameException(String message) {
      super(message);
   }

   public GameException(Throwable cause) {
      super(cause.getMessage());
   }

   public static final InputStream openResource(Class clazz, String name) {
      return DeviceIdProvider.getResourceAsStream(name);
   }
}
