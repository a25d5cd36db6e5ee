package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * Stand-in for the outside touch-driven screen that the menu hands its touches to (the extra
 * entry, element 11, offered in the tutorial grid only when that screen is available). No such
 * screen ships with the game, so it is never available and the touches handed to it go nowhere.
 */
final class TouchInput {
   static boolean isAvailable() {
      return false;
   }

   static void onPress(int x, int y) {
   }

   static void onDrag(int x, int y) {
   }

   static void onRelease(int x, int y) {
   }
}
