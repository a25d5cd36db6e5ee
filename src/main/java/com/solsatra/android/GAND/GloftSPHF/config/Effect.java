/*
 * Shows a boxed, paged text message for a range of entries from GameWorld.textAt, then slides the
 * box out and frees itself. Pages advance on a timer or on a key press. start must run first: it
 * builds the layers and the layout and sets active, and update and draw both return early until
 * then. update moves through the states (slide-in, paging, slide-out), and draw paints the current
 * page from firstLine. The two layers are static, so all instances share them and starting one
 * replaces the layers of another.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

final class Effect {
    private TileMapRenderer renderer = null;
    /**
     * Ticks each page stays up before it turns on its own. At zero or less, pages turn only on key
     * 16416, and only in that mode do the onStarted and onFinished callbacks fire.
     */
    public int delayTicks = 0;
    private int tickCounter = 0;
    /**
     * Index of the first laid-out line on screen; each page turn raises it by charsPerLine.
     */
    private int firstLine = 0;
    /**
     * True while paging; it turns false after the last page of endIndex, which starts the
     * slide-out in update.
     */
    private boolean running = false;
    /**
     * Moves from -50 up to 0 in steps of 8 on entry, and back down to -50 on exit.
     */
    private int slideOffset = 0;
    private short[] lineWidths = null;
    private boolean active = false;
    public boolean visible = true;
    private int startIndex, endIndex, currentIndex;

    /**
     * Rows per page, set in start from the font-3 line height; it is static and shared by all
     * instances.
     */
    private static int charsPerLine = 4;
    private int fontHandle;
    private static Sprite bgLayer = null;
    private static Sprite textLayer = null;

    // Vertical offset of the box
    private int yOffset;

    // Selects the text color from the digit that follows a '#' prefix
    private static void applyColorCode(int code) {
        switch (code) {
        case '0':
            textLayer.setSequenceDefault(4);
            break;
        case '1':
            textLayer.setSequenceDefault(21);
            break;
        case '2':
            textLayer.setSequenceDefault(28);
            break;
        case '3':
            textLayer.setSequenceDefault(30);
            break;
        }
    }

    static void clearLayers() {
        bgLayer = null;
        textLayer = null;
    }

    /**
     * Returns the current entry with a leading '#' and its color digit stripped, but does not
     * apply the color; the entry must be non-empty because charAt(0) is read.
     */
    private String getDisplayText() {
        String bid = GameWorld.textAt(currentIndex);
        if (bid.charAt(0) == '#') {
            bid = bid.substring(2, bid.length());
        }
        return bid;
    }

    /**
     * Frees any earlier state first; from and to are inclusive entry indices that update walks
     * through in order.
     */
    final void start(TileMapRenderer renderer, int from, int to, int ticks) {
        free();
        this.renderer = renderer;
        startIndex = from;
        currentIndex = from;
        endIndex = to;
        // ticks picks the mode and the box position: 0 or less gives key-driven paging, 1 to 1000
        // a timed delay, and above 1000 a delay of ticks - 1000 with the box drawn 100 lower, e.g.
        // 1040 gives 40 ticks at yOffset 100.
        if (ticks <= 0) {
            delayTicks = 0;
        } else if (ticks > 1000) {
            delayTicks = ticks - 1000;
        } else {
            delayTicks = ticks;
        }
        tickCounter = 0;
        firstLine = 0;
        running = true;
        visible = true;
        fontHandle = GameWorld.lookupFont(16, 5, 5);
        slideOffset = -50;
        int yPos;
        if (ticks <= 1000) {
            yPos = 0;
        } else {
            yPos = 100;
        }
        yOffset = yPos;
        textLayer = null;
        textLayer = GameWorld.createLayer();
        String text = GameWorld.textAt(currentIndex);
        if (text.charAt(0) == '#') {
            char colorCode = text.charAt(1);
            applyColorCode(colorCode);
            text = text.substring(2, text.length());
        }
        lineWidths = this.renderer.layoutTextArray(text, fontHandle);
        bgLayer = null;
        bgLayer = GameWorld.createSprite(16, 0, false);
        bgLayer.setPosition(bgLayer.posX, bgLayer.posY + yOffset);
        visible = true;
        if (delayTicks == 0 && GameWorld.callback != null) {
            GameWorld.callback.onStarted();
        }
        int fontId = 3;
        int lineHeight = GameWorld.fonts[fontId].getLineSpacing()
                + GameWorld.fonts[fontId].getLineHeight() + 2;
        int viewWidth = GameWorld.lookupFont(16, 5, 6);
        // Number of text rows of lineHeight that fit in the value returned by lookupFont(16, 5,
        // 6).
        charsPerLine = viewWidth / lineHeight;
        if (delayTicks > 0) {
            short tw = lineWidths[0];
            if (tw <= 0) {
                tw = 1;
            }
            // Pages needed, which is the ceiling of lineWidths[0] / charsPerLine with at least one
            // line: 7 lines at 3 per page give (7 - 1) / 3 + 1 = 3 pages, so a 90-tick delay
            // becomes 30 ticks per page.
            int totalLines = (tw - 1) / charsPerLine + 1;
            delayTicks = delayTicks / totalLines;
        }
        active = true;
    }

    final boolean isReady() {
        return active;
    }

    final boolean isDelayDone() {
        return delayTicks <= 0;
    }

    final void draw() {
        if (!active)
            return;
        if (GLLib.isSuspended()
                && GameWorld.gameState == 13)
            return;

        textLayer.setPosition(textLayer.posX, yOffset + GameWorld.lookupFont(16, 3, 3));

        // The background animates until it finishes, and after that a fixed frame of layer 16 is
        // drawn in its place.
        if (!bgLayer.isFinished()) {
            bgLayer.paint();
        } else {
            GameWorld.drawLayerAt(16, 1, 0, yOffset);
        }

        if (!visible) {
            textLayer.setFrame(0);
        }
        textLayer.paint();

        String text = GameWorld.textAt(currentIndex);
        if (text.charAt(0) == '#') {
            applyColorCode(text.charAt(1));
            text = text.substring(2, text.length());
        }
        int textFont = 5;
        GameWorld.renderText("\\0" + text, 16, textFont, 0, yOffset,
                firstLine, charsPerLine);

        // Drawn only in key-driven mode, and only while visible.
        if (delayTicks <= 0 && visible) {
            GameWorld.drawLayerAt(16, 2, 0, yOffset);
        }
        if (!visible) {
            GameWorld.drawOverlay(16, 4, 0, yOffset, -1, -1);
        }
    }

    final void free() {
        renderer = null;
        lineWidths = null;
        active = false;
    }

    /**
     * Reports visible, not active; isReady is the one that reports whether start has run.
     */
    final boolean isActive() {
        return visible;
    }

    /**
     * Runs once per frame. The three branches below do not overlap: slide-in until slideOffset
     * reaches 0, slide-out once running is false, and paging otherwise.
     */
    final void update() {
        if (!active)
            return;
        if (visible || !running) {
            GameWorld.updateLayer(16);
            if (!bgLayer.isFinished()) {
                bgLayer.advanceFrame(GLLib.frameDelta);
            }
            textLayer.advanceFrame(GLLib.frameDelta);
            if (running && slideOffset < 0) {
                // Starting from -50 this takes 7 steps: -42, -34, ... , -2, then 6, which is
                // clamped to 0.
                slideOffset += 8;
                if (slideOffset >= 0) {
                    slideOffset = 0;
                }
            } else if (!running) {
                if (slideOffset > -50) {
                    slideOffset -= 8;
                } else if (this != null) {
                    // free clears active, so update and draw do nothing until start runs again.
                    free();
                    if (delayTicks == 0 && GameWorld.callback != null) {
                        GameWorld.callback.onFinished();
                    }
                }
            } else {
                tickCounter++;
                if (tickCounter > delayTicks) {
                    tickCounter = delayTicks;
                }
                // A page turns when the timed delay has fully elapsed, or, in key-driven mode,
                // when key 16416 is pressed, which also raises event 26.
                if ((delayTicks > 0 && tickCounter == delayTicks)
                        || (delayTicks <= 0 && GameWorld.isPressed(16416))) {
                    if (delayTicks <= 0 && GameWorld.isPressed(16416)) {
                        GameWorld.triggerEvent(26);
                    }
                    lineWidths = renderer.layoutTextArray(getDisplayText(), fontHandle);
                    // If lines remain beyond this page, scroll down one page; otherwise move to
                    // the next entry, starting at its first line.
                    if (firstLine + charsPerLine < lineWidths[0]) {
                        firstLine += charsPerLine;
                        tickCounter = 0;
                    } else if (currentIndex < endIndex && startIndex < endIndex) {
                        if (startIndex < currentIndex) {
                            startIndex = currentIndex;
                        }
                        startIndex++;
                        currentIndex++;
                        firstLine = 0;
                        tickCounter = 0;
                        lineWidths = renderer.layoutTextArray(getDisplayText(), fontHandle);
                    } else if (this == null) {
                        running = false;
                        GameWorld.pendingEffect.running = false;
                    } else {
                        // The last page of endIndex is done, so the next update takes the
                        // slide-out branch.
                        running = false;
                    }
                }
            }
        }
    }
}
