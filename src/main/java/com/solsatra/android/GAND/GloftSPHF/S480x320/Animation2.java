/*
 * Shows a run of indexed strings in a framed box that slides in, pages through its wrapped lines,
 * and slides out again, either on a per-page timer or on key 16416. show loads the first string,
 * lays out its lines, fetches the widgets and splits the timeout across pages. update, called once
 * per frame, moves the slide and pages forward, and render draws the frame, text and indicators.
 * Neither does anything until show sets loaded. The two widgets and linesPerPage are static, so
 * every instance shares them and each show replaces them.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

final class Animation2 {
   /**
    * Lines per page, recomputed by each show from the text area height and one line block of font
    * 3.
    */
   private static int linesPerPage = 4;
   private static TileMapManager textWidget = null;
   private static TileMapManager frameWidget = null;
   private BitmapFont textSource = null;
   private int startIndex;
   private int currentIndex;
   private int lastIndex;
   private Animation2 next = null;
   public int duration = 0;
   /**
    * Counts update calls on the current page, not milliseconds, and is capped at duration.
    */
   private int elapsed = 0;
   /**
    * Index of the first wrapped line on the current page; it grows by linesPerPage.
    */
   private int lineOffset = 0;
   private boolean running = false;
   /**
    * Slide position, from -50 when hidden to 0 when in place, moved 8 per update.
    */
   private int slideOffset = 0;
   private int wrapWidth;
   /**
    * Result of layoutTextLines; its first entry is used as the number of wrapped lines.
    */
   private short[] lineLengths = null;
   private boolean loaded = false;
   public boolean visible = true;
   /**
    * 0 keeps the box at its base position and 220 moves it down; show picks one from the timeout.
    */
   private int yOffset;
   private boolean closing = false;

   /**
    * Style characters '0' to '3' start frame sequences 4, 21, 28 and 30; any other character
    * leaves the frame as it is.
    */
   private static void applyStyle(int style) {
      switch(style) {
      case 48:
         frameWidget.playSequence(4);
         break;
      case 49:
         frameWidget.playSequence(21);
         break;
      case 50:
         frameWidget.playSequence(28);
         break;
      case 51:
         frameWidget.playSequence(30);
      }

   }

   /**
    * Expects a non-empty string, since the first character is read before any length check.
    */
   private String currentText() {
      // a text starting with '#' carries a one-character style code after it
      String str = GameEngine.getStringByIndex(this.currentIndex);
      return str.charAt(0) == 35?str.substring(2, str.length()):str;
   }

   private boolean isAtEnd() {
      return this == null;
   }

   private void markFinished() {
      this.running = false;
      this.closing = false;
   }

   final void show(BitmapFont font, int startTxtId, int endTxtId, int timeout) {
      this.free();
      this.next = null;
      this.textSource = font;
      this.currentIndex = startTxtId;
      this.startIndex = startTxtId;
      this.lastIndex = endTxtId;
      // A timeout of 0 or less makes the box untimed. Above 1000, the excess becomes the duration
      // and the box moves down, so 1300 gives duration 300 with yOffset 220.
      if(timeout <= 0) {
         this.duration = 0;
      } else if(timeout > 1000) {
         this.duration = timeout - 1000;
      } else {
         this.duration = timeout;
      }

      this.elapsed = 0;
      this.lineOffset = 0;
      this.running = true;
      this.visible = true;
      this.wrapWidth = GameEngine.getMetric(16, 5, 5);
      // Starting at -50, update slides the box in over seven calls: -42, -34, … -2, then 6 clamped
      // to 0.
      this.slideOffset = -50;
      if(timeout <= 1000) {
         this.yOffset = 0;
      } else {
         this.yOffset = 220;
      }

      this.closing = false;
      frameWidget = null;
      frameWidget = GameEngine.getWidget(16, 3);
      String text = GameEngine.getStringByIndex(this.currentIndex);
      // The style prefix is applied here, and its two characters are cut before the text is laid
      // out.
      if(text.charAt(0) == 35) {
         applyStyle(text.charAt(1));
         text = text.substring(2, text.length());
      }

      this.lineLengths = this.textSource.layoutTextLines(text, this.wrapWidth, 0);
      textWidget = null;
      textWidget = GameEngine.createTileMap(16, 0, false);
      textWidget.setPosition(textWidget.x, textWidget.y + this.yOffset);
      this.visible = true;
      // Only untimed boxes report their start to the listener, matching the end report in update.
      if(this.duration == 0 && GameEngine.listener != null) {
         GameEngine.listener.onAnimationStart();
      }

      // Integer division: the text area height over spacing plus height plus 2 of font 3, rounded
      // down.
      int lineBlock = GameEngine.fonts[3].getLineSpacing() + GameEngine.fonts[3].getTextHeightOf() + 2;
      linesPerPage = GameEngine.getMetric(16, 5, 6) / lineBlock;
      // The timeout is spread over the pages. For example, 9 lines at 4 per page give (9-1)/4+1 =
      // 3 pages, so a duration of 300 becomes 100 per page.
      if(this.duration > 0) {
         short lineCount = this.lineLengths[0] > 0?this.lineLengths[0]:1;
         int pages = (lineCount - 1) / linesPerPage + 1;
         this.duration /= pages;
      }

      this.loaded = true;
   }

   /**
    * Leaves loaded untouched, so update and render must not run before the next show sets the
    * widgets again.
    */
   final void clearWidgets() {
      textWidget = null;
      frameWidget = null;
   }

   final boolean isLoaded() {
      return this.loaded;
   }

   /**
    * True for any box shown with a timeout of 0 or less, or when the per-page split rounds down to
    * zero.
    */
   final boolean isFinished() {
      return this.duration <= 0;
   }

   /**
    * Skipped while GLLib reports an active mode and the engine mode is 13.
    */
   final void render() {
      if(this.loaded && (!GLLib.isModeActive() || GameEngine.currentMode != 13)) {
         // For the lower box the offset is negated, so it rises into place instead of dropping in.
         int offset = this.yOffset == 0?this.slideOffset:-this.slideOffset;
         frameWidget.setPosition(frameWidget.x, this.yOffset + offset + GameEngine.getMetric(16, 3, 3));
         // The text widget is drawn until its animation finishes, and then indicator 1 takes its
         // place.
         if(!textWidget.isFinished()) {
            textWidget.draw();
         } else {
            GameEngine.showIndicator(16, 1, 0, this.yOffset);
         }

         if(!this.visible) {
            frameWidget.setFrame(0);
         }

         frameWidget.draw();
         // Text appears only once the slide-in has finished.
         if(this.slideOffset >= 0) {
            String text = GameEngine.getStringByIndex(this.currentIndex);
            if(text.charAt(0) == 35) {
               applyStyle(text.charAt(1));
               text = text.substring(2, text.length());
            }

            text = "\\" + "0" + text;
            GameEngine.showText(text, 16, 5, 0, this.yOffset, this.lineOffset, linesPerPage);
            // Indicator 2 marks an untimed box that is waiting for a key.
            if(this.duration <= 0 && this.visible) {
               GameEngine.showIndicator(16, 2, 0, this.yOffset);
            }

            if(!this.visible) {
               GameEngine.setIndicator(16, 4, 0, this.yOffset, -1, -1);
            }
         }

      }
   }

   /**
    * Clears per-instance data only; the static widgets stay until clearWidgets or the next show.
    */
   final void free() {
      this.textSource = null;
      this.lineLengths = null;
      this.loaded = false;
   }

   final boolean isActive() {
      return this.visible;
   }

   /**
    * Runs while the box is visible, or while it slides out after paging has ended.
    */
   final void update() {
      if(this.loaded && (this.visible || !this.running)) {
         GameEngine.updateLayer(16);
         if(!textWidget.isFinished()) {
            textWidget.advanceFrame(GLLib.frameDeltaMs);
         }

         frameWidget.advanceFrame(GLLib.frameDeltaMs);
         if(this.running && this.slideOffset < 0) {
            this.slideOffset += 8;
            if(this.slideOffset >= 0) {
               this.slideOffset = 0;
            }
         } else if(!this.running) {
            // After paging ends, the box slides back 8 per call until it passes -50: 0, -8, … -48,
            // -56.
            if(this.slideOffset > -50) {
               this.slideOffset -= 8;
            } else if(!isAtEnd()) {
               this.free();
               this.next = null;
               if(this.duration == 0 && GameEngine.listener != null) {
                  GameEngine.listener.onAnimationEnd();
               }
            }
         } else {
            ++this.elapsed;
            if(this.elapsed > this.duration) {
               this.elapsed = this.duration;
            }

            // Advances when a timed page has reached its duration, or when an untimed one sees key
            // 16416 go down.
            if(this.duration > 0 && this.elapsed == this.duration || this.duration <= 0 && GameEngine.isKeyPressed(16416)) {
               if(this.duration <= 0 && GameEngine.isKeyPressed(16416)) {
                  GameEngine.playSound(26);
               }

               this.lineLengths = this.textSource.layoutTextLines(this.currentText(), this.wrapWidth, 0);
               // Pages within one string come first: with 9 lines at 4 per page, lineOffset goes
               // 0, 4, 8, and at 8 the check 8+4<9 fails.
               if(this.lineOffset + linesPerPage < this.lineLengths[0]) {
                  this.lineOffset += linesPerPage;
                  this.elapsed = 0;
               } else if(this.currentIndex < this.lastIndex && this.startIndex < this.lastIndex) {
                  if(this.startIndex < this.currentIndex) {
                     this.startIndex = this.currentIndex;
                  }

                  ++this.startIndex;
                  ++this.currentIndex;
                  this.lineOffset = 0;
                  this.elapsed = 0;
                  this.lineLengths = this.textSource.layoutTextLines(this.currentText(), this.wrapWidth, 0);
               } else if(this.isAtEnd()) {
                  this.markFinished();
                  GameEngine.sequence.markFinished();
               } else {
                  // With nothing left, clearing running lets later updates slide the box out.
                  this.markFinished();
               }
            }
         }
      }

   }
}
