/*
 * Checked exception that carries only a message; the cause constructor keeps just the cause's
 * message. openResource ignores its class argument and hands the lookup to DeviceIdProvider.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import com.solsatra.android.startup.DeviceIdProvider;

import java.io.InputStream;

public final class ResourceException extends Exception {
   public ResourceException(String message) {
      super(message);
   }

   public ResourceException(Throwable cause) {
      super(cause.getMessage());
   }

   public static final InputStream openResource(Class clazz, String name) {
      return DeviceIdProvider.getResourceAsStream(name);
   }
}
