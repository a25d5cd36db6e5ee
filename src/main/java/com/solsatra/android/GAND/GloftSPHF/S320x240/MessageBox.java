/*
 * Shows a run of strings from Game's string table in a paged text box, linesPerPage lines at a
 * time. start lays out the first string and picks either a per-page frame budget (remaining above
 * zero) or manual mode (remaining zero). update runs each frame: it slides the box in, counts
 * frames or waits for a key, steps through pages and strings, and slides out before free. The two
 * animators and linesPerPage are static, so all instances share them and each start replaces them.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

final class MessageBox {

    private SpriteSheetRenderer textSource = null;
    public int remaining = 0;
    private int currentIndex;
    private int charCounter = 0;
    private int offsetInLine = 0;
    private boolean scrolling = false;
    private int slideOffset = 0;
    private int yOffset;
    private short[] charWidths = null;
    private boolean visible = false;
    public boolean active = true;
    private int startIndex;
    private int endIndex;
    private int textWidth;
    private static int linesPerPage = 4;
    private static SpriteAnimator shadowPanel = null;
    private static SpriteAnimator textPanel = null;

    /**
     * Maps the character after a leading '#' to a panel animation sequence; any character other
     * than '0' to '3' leaves the panel unchanged.
     */
    private static void applyColorCode(int colorCode) {
        switch (colorCode) {
            case '0':
                textPanel.playSequence(4);
                break;
            case '1':
                textPanel.playSequence(21);
                break;
            case '2':
                textPanel.playSequence(28);
                break;
            case '3':
                textPanel.playSequence(30);
                break;
        }
    }

    static void resetPanels() {
        shadowPanel = null;
        textPanel = null;
    }

    /**
     * Strings must be non-empty because charAt(0) is read; a '#' prefix is two characters, the
     * marker and the color code.
     */
    private String getCurrentText() {
        String text = Game.getString(currentIndex);
        // Strip the leading color code.
        if (text.charAt(0) == '#') {
            text = text.substring(2, text.length());
        }
        return text;
    }

    final void start(SpriteSheetRenderer font, int index, int fieldCount, int duration) {
        free();
        textSource = font;
        startIndex = index;
        currentIndex = index;
        // endIndex is the index of the last string shown, not a count: start(font, 10, 12, 0)
        // shows strings 10, 11 and 12.
        endIndex = fieldCount;
        // Zero or less selects manual mode. Above 1000, the excess becomes the budget and the box
        // moves down 100, so 1300 gives remaining 300 with yOffset 100, while 700 gives 700 with
        // yOffset 0.
        if (duration <= 0) {
            remaining = 0;
        } else {
            if (duration > 1000) {
                remaining = duration - 1000;
            } else {
                remaining = duration;
            }
        }
        charCounter = 0;
        offsetInLine = 0;
        scrolling = true;
        active = true;
        textWidth = Game.getLayoutValue(16, 5, 5);
        slideOffset = -50;
        // Durations above 1000 move the box down.
        if (duration <= 1000) {
            yOffset = 0;
        } else {
            yOffset = 100;
        }
        textPanel = null;
        textPanel = Game.createTextPanel();
        String text = Game.getString(currentIndex);
        if (text.charAt(0) == '#') {
            applyColorCode(text.charAt(1));
            text = text.substring(2, text.length());
        }
        charWidths = textSource.layoutLines(text, textWidth);
        shadowPanel = null;
        SpriteAnimator shadowPanel = Game.createAnimator(16, 0, false);
        MessageBox.shadowPanel = shadowPanel;
        shadowPanel.setPosition(shadowPanel.posX, shadowPanel.posY + yOffset);
        active = true;
        // Only manual-mode boxes notify the listener, both when shown and when hidden.
        if (remaining == 0 && Game.messageListener != null) {
            Game.messageListener.onMessageShown();
        }
        int lineHeight = Game.fonts[3].getLineHeight() + Game.fonts[3].getLineSpacing() + 2;
        linesPerPage = Game.getLayoutValue(16, 5, 6) / lineHeight;
        if (remaining > 0) {
            // Spread the display time over all pages.
            int lineCount = charWidths[0] > 0 ? charWidths[0] : 1;
            // The budget is split among the pages of the first string, with charWidths[0] taken as
            // its line count. For example, 9 lines at 4 per page gives (9-1)/4+1 = 3 pages, so 300
            // frames become 100 per page.
            remaining /= (lineCount - 1) / linesPerPage + 1;
        }
        visible = true;
    }

    final boolean isVisible() {
        return visible;
    }

    final boolean isDone() {
        return remaining <= 0;
    }

    final void render() {
        // Drawing is skipped only while GLLib reports an interruption and gameState is 13.
        if (visible && (!GLLib.isInterrupted() || Game.gameState != 13)) {
            textPanel.setPosition(textPanel.posX, yOffset + Game.getLayoutValue(16, 3, 3));
            if (!shadowPanel.isFinished()) {
                shadowPanel.draw();
            } else {
                Game.drawLayoutSprite(16, 1, 0, yOffset);
            }
            if (!active) {
                textPanel.seekFrame(0);
            }
            textPanel.draw();
            String text = Game.getString(currentIndex);
            if (text.charAt(0) == '#') {
                applyColorCode(text.charAt(1));
                text = text.substring(2, text.length());
            }
            text = new StringBuffer().append("\\0").append(text).toString();
            Game.drawLayoutText(text, 16, 5, 0, yOffset, offsetInLine, linesPerPage);
            if (remaining <= 0 && active) {
                Game.drawLayoutSprite(16, 2, 0, yOffset);
            }
            if (!active) {
                Game.drawLayoutFrame(16, 4, 0, yOffset, -1, -1);
            }
        }
    }

    final void free() {
        textSource = null;
        charWidths = null;
        visible = false;
    }

    final boolean isActive() {
        return active;
    }

    final void update() {
        if (visible && (active || !scrolling)) {
            Game.updateLayout(16);
            if (!shadowPanel.isFinished()) {
                shadowPanel.advanceFrame(GLLib.frameTime);
            }
            textPanel.advanceFrame(GLLib.frameTime);
            // Slide-in: starting from -50 in steps of 8, the offset reaches -2 after six frames
            // and is clamped to 0 on the seventh; no page counting happens until then.
            if (scrolling && slideOffset < 0) {
                slideOffset += 8;
                if (slideOffset >= 0) {
                    slideOffset = 0;
                }
            } else if (!scrolling) {
                // Slide-out steps back by 8 until the offset is -50 or below, then the box frees
                // itself.
                if (slideOffset > -50) {
                    slideOffset -= 8;
                } else if (this != null) {
                    free();
                    if (remaining == 0 && Game.messageListener != null) {
                        Game.messageListener.onMessageHidden();
                    }
                }
            } else {
                charCounter++;
                if (charCounter > remaining) {
                    charCounter = remaining;
                }
                // In timed mode the page turns on the frame where charCounter reaches remaining.
                // In manual mode only the key mask 16416 turns it, playing sound 26.
                if (remaining > 0 && charCounter == remaining || remaining <= 0 && Game.isKeyPressed(16416)) {
                    if (remaining <= 0 && Game.isKeyPressed(16416)) {
                        Game.playSound(26);
                    }
                    // The current string is laid out again so that charWidths[0] holds its own
                    // line count before choosing between next page, next string or finishing.
                    charWidths = textSource.layoutLines(getCurrentText(), textWidth);
                    if (offsetInLine + linesPerPage < charWidths[0]) {
                        offsetInLine += linesPerPage;
                        charCounter = 0;
                    } else if (currentIndex < endIndex && startIndex < endIndex) {
                        if (startIndex < currentIndex) {
                            startIndex = currentIndex;
                        }
                        startIndex++;
                        currentIndex++;
                        offsetInLine = 0;
                        charCounter = 0;
                        charWidths = textSource.layoutLines(getCurrentText(), textWidth);
                    } else if (this == null) {
                        scrolling = false;
                        Game.messageBox.scrolling = false;
                    } else {
                        scrolling = false;
                    }
                }
            }
        }
    }
}
