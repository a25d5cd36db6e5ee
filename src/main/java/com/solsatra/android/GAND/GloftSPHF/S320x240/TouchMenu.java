/*
 * Turns touch input into the key presses and selection fields the game already reads. The three
 * pointer callbacks only store the latest point and a mode (0 press, 2 drag, 1 release). update,
 * run once per frame, does the work: it fires a delayed press if one is due and releases keys
 * pressed on the previous update. It rebuilds the touch layout when GameWorld.screenKind or the
 * sub-state from currentScreenKind changes, then matches the stored point against soft buttons
 * (handleButtons) and hit rectangles (dispatchTouch). Screen 18 also polls up to ten GLLib
 * pointers and maps a circular pad to direction keys.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

public final class TouchMenu {
    private static TouchMenu instance;
    /**
     * Receiver of every pressButton and releaseButton call made here; static and written by the
     * constructor, so it remains the world passed to the first getInstance call.
     */
    private static GameWorld game;
    /**
     * Last GameWorld.screenKind seen by update; starting at -1 makes the first update count as a
     * screen change unless the kind is also -1.
     */
    private int screenId;
    /**
     * Last result of currentScreenKind(); a change here alone also rebuilds the layout, which is
     * how sub-states inside one screen swap their touch areas.
     */
    private int subScreenId;
    /**
     * Any value other than -1 forces one rebuild in update, which then sets it back to -1.
     */
    private int pendingScreen;
    /**
     * This update's change result; the screen cases test it to run their one-time layout code
     * before handling input.
     */
    private boolean screenChanged;
    /**
     * Raised by a page-tab touch on screen 31; while it is true there, currentScreenKind reports
     * 10 instead of 0 and the kind-10 layout clears it again. The menu layout is therefore rebuilt
     * over two updates, first as kind 10 and then as kind 0.
     */
    static boolean redrawNeeded;
    /**
     * One flag per button row; a set flag makes the next update release that row's key and end the
     * touch, so a tap's press lasts until the next update.
     */
    private boolean[] pendingPresses;
    /**
     * Delayed press: while set, update counts repeatCounter down and returns early; once it falls
     * below zero, the press described by repeatKind, repeatRow, repeatState and repeatFlags fires.
     */
    private boolean repeatPending;
    private int repeatCounter;
    private int repeatKind;
    /**
     * Input is handled only while this is negative; resetTouch sets it to -1 and each update
     * without a screen change lowers it by one.
     */
    private int tickCounter;
    private int repeatRow;
    private int repeatState;
    private int repeatFlags;
    // Touch areas, five ints each: x, y, width, height, key code.
    private int[] hitRects;
    /**
     * Number of rectangles stored in hitRects; every add method stops at 33, the 165-int capacity
     * divided by five, and drops further calls silently.
     */
    private int itemCount;
    /**
     * Rectangle hit by the last press or drag, or -1; a release fires a rectangle only when its
     * index equals this.
     */
    private int hitIndex;
    /**
     * Set when screen 7 is entered; consumed once on that screen to throw away the rectangles or
     * buttons it built on its first input pass.
     */
    private boolean resetPending;
    /**
     * Cleared by a page or slot touch on screen 31 and raised when a row is picked there.
     */
    static boolean dragging;
    // Sorted entries, six ints each: id, x, y, width, height, flags.
    private int[] sortedItems;
    /**
     * Number of six-int entries in sortedItems, at most 33 (198 / 6); every screen change resets
     * it to 0.
     */
    private int itemTotal;
    /**
     * Whether the row rectangles of menu screen 31 may set menuPick; recomputed each time that
     * menu's kind-0 layout is built.
     */
    static boolean allowToggle;
    // Soft buttons, one row each: x, y, width, height, key code, state, type, delay.
    private static int[][] buttons;
    /**
     * touchMode seen by the previous screen-18 hover pass; the -9999 start value makes the first
     * idle pass clear every hover bit.
     */
    private int lastMode;
    /**
     * Latest pointer position fed to the pad logic; the hover block at the end of update derives
     * its direction from lastX and lastY.
     */
    private int lastX;
    private int lastY;
    /**
     * Id of the usable entry under a release on screen 18, or -1.
     */
    private int dragIndex;
    /**
     * Raised by dispatchTouch when a press lands on a different rectangle index than the previous
     * press.
     */
    public static boolean selectionChanged;
    private static int lastSelected;
    /**
     * Key codes for twelve 30-degree sectors, three per quadrant: a quadrant base of 0, 3, 6 or 9
     * plus 0 to 2 for the angle band picks the entry.
     */
    private static int[] angleBounds;
    /**
     * Enables the pad hover block at the end of update, together with hoverStage being 0.
     */
    public static boolean listReady;
    /**
     * hoverTarget is this update's sector key; hoverPrev is the key currently held down because of
     * the hover, -1 for none.
     */
    private static int hoverTarget;
    private static int hoverPrev;
    /**
     * Must be 0 for the hover block to run; it starts at -1 and only the screen-18 kind-0 layout
     * sets it to 0.
     */
    private static int hoverStage;
    /**
     * Direction key held by the multi-pointer pad on screen 18, -1 before any press.
     */
    private static int selectedSlot;
    /**
     * Read only by addNavButtons, which places or disables soft buttons 12 and 13 from them.
     */
    private boolean showLeft;
    private boolean showRight;
    /**
     * -1 idle, 0 press, 2 drag, 1 release; set by the pointer callbacks and put back to -1 by
     * resetTouch or by a queued release in update.
     */
    private int touchMode;
    /**
     * -9999 while idle, a point outside every rectangle and button the layouts create.
     */
    private int pointerX;
    private int pointerY;

    /**
     * The -9999 coordinates keep every rectangle and button test false until a pointer callback
     * stores a real point.
     */
    private TouchMenu(final GameWorld gameWorld) {
        this.screenId = -1;
        this.subScreenId = -1;
        this.pendingScreen = -1;
        this.screenChanged = true;
        this.pendingPresses = new boolean[14];
        this.repeatPending = false;
        this.repeatCounter = -1;
        this.repeatKind = 0;
        this.tickCounter = 0;
        this.repeatRow = -1;
        this.repeatState = -1;
        this.repeatFlags = 0;
        this.hitRects = new int[165];
        this.resetPending = false;
        this.sortedItems = new int[198];
        this.itemTotal = 0;
        this.lastMode = -9999;
        this.lastX = -9999;
        this.lastY = -9999;
        this.dragIndex = -1;
        this.showLeft = false;
        this.showRight = false;
        this.touchMode = -1;
        TouchMenu.game = gameWorld;
        this.pointerX = -9999;
        this.pointerY = -9999;
    }

    /**
     * Marks the first button row whose key code (column 4) equals key; when no row matches,
     * nothing is queued and the key is not released by update.
     */
    private void queuePress(final int key) {
        for (int i = 0; i < 14; ++i) {
            if (TouchMenu.buttons[i][4] == key) {
                this.pendingPresses[i] = true;
                break;
            }
        }
    }

    /**
     * State 0 makes handleButtons skip the row; 1 means armed and 2 means currently touched.
     */
    private static void clearButtonState(final int index) {
        TouchMenu.buttons[index][5] = 0;
    }

    /**
     * Creates the instance on first use; later calls return it and ignore their argument.
     */
    public static TouchMenu getInstance(final GameWorld gameWorld) {
        if (TouchMenu.instance == null) {
            TouchMenu.instance = new TouchMenu(gameWorld);
        }
        return TouchMenu.instance;
    }

    /**
     * Appends a rectangle carrying key code 53; it is used mostly for off-screen placeholders at
     * (-10, -10, 5, 5) that keep later indices where dispatchTouch expects them.
     */
    private void addRect(final int x, final int y, final int width, final int height, final int key) {
        if (this.itemCount < 33) {
            final int offset = this.itemCount * 5;
            this.hitRects[offset] = x;
            this.hitRects[offset + 1] = y;
            this.hitRects[offset + 2] = width;
            this.hitRects[offset + 3] = height;
            this.hitRects[offset + 4] = 53;
            ++this.itemCount;
        }
    }

    /**
     * Places soft button row index over the given box and arms it with state 1; the key code and
     * delay columns keep their values.
     */
    private static void setButton(final int index, final int x, final int y, final int width, final int height, final int type) {
        TouchMenu.buttons[index][0] = x;
        TouchMenu.buttons[index][1] = y;
        TouchMenu.buttons[index][2] = width;
        TouchMenu.buttons[index][3] = height;
        TouchMenu.buttons[index][5] = 1;
        TouchMenu.buttons[index][6] = type;
    }

    /**
     * Appends a hit rectangle centred on a frameTable entry's point (columns 2 and 3), sized from
     * the bounds of the sprite element that entry names, grown by padWidth and padHeight and moved
     * by offsetX and offsetY. Example: centre (100, 50), bounds 40x20 and padding 40 and 40 give
     * width 80 and height 60, so the box starts at (60, 20).
     */
    private void addSpriteRect(final int layout, final int entryIndex, final int key, final int offsetX, final int offsetY, final int padWidth, final int padHeight) {
        final short[] entry = GameWorld.frameTable[layout][entryIndex];
        final short sheetIndex = entry[5];
        final short frameIndex = entry[7];
        final short centerX = entry[2];
        final short centerY = entry[3];
        final SpriteSheetRenderer sheet = GameWorld.spriteSheets[sheetIndex];
        // Column 5 picks the sheet and column 7 the frame; element 0 of that frame supplies the
        // bounds.
        final int element = sheet.getElementTypeAt(frameIndex, 0);
        final int width = sheet.getBoundsWidth(element) + padWidth;
        final int height = sheet.getBoundsHeight(element) + padHeight;
        if (this.itemCount < 33) {
            final int offset = this.itemCount * 5;
            // Half the padded size is subtracted, so padding grows the box equally on both sides
            // of the centre.
            this.hitRects[offset] = centerX - width / 2 + offsetX;
            this.hitRects[offset + 1] = centerY - height / 2 + offsetY;
            this.hitRects[offset + 2] = width;
            this.hitRects[offset + 3] = height;
            this.hitRects[offset + 4] = key;
            ++this.itemCount;
        }
    }

    /**
     * Only affects what the next addNavButtons call builds; buttons already placed stay as they
     * are until then.
     */
    private void setFlags(final boolean showLeft, final boolean showRight) {
        this.showLeft = showLeft;
        this.showRight = showRight;
    }

    /**
     * Derives a sub-state number for the current screen from GameWorld fields, testing conditions
     * in a fixed priority order so the first match wins; -1 means no sub-state. update rebuilds
     * the layout whenever the result changes, and dispatchTouch and the screen cases branch on it,
     * each call recomputing it from the current fields.
     */
    private static int currentScreenKind() {
        int kind;
        // Screen 18: a non-null playerUnit wins, then minions, extras or hero state 116, and
        // otherwise isArmed picks 1 or 0.
        if (GameWorld.screenKind == 18) {
            if (GameWorld.playerUnit != null) {
                kind = 2;
            }
            else if (GameWorld.minionCount > 0 || GameWorld.extraCount != 0 || GameWorld.playerUnit != null || GameWorld.hero.state == 116) {
                kind = 3;
            }
            else {
                kind = (GameWorld.isArmed ? 1 : 0);
            }
        }
        else if (GameWorld.screenKind == 7) {
            kind = (GameWorld.isSimple ? 0 : 1);
        }
        else if (GameWorld.screenKind == 3) {
            kind = (GameWorld.isSimple ? 0 : 1);
        }
        else if (GameWorld.screenKind == 13) {
            kind = (GameWorld.isSimple ? 0 : 1);
        }
        else if (GameWorld.screenKind == 8) {
            // Screen 8: an unlocked playerUnit comes first, then cycleTick, chargeTimer and stance
            // 0, and only then the plain simple or non-simple choice.
            if (GameWorld.playerUnit != null && !GameWorld.isLocked) {
                kind = 4;
            }
            else if (GameWorld.cycleTick % 104 != 0) {
                kind = 5;
            }
            else if (GameWorld.chargeTimer != 0) {
                kind = 6;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 0) {
                kind = 2;
            }
            else {
                kind = (GameWorld.isSimple ? 0 : 1);
            }
        }
        else if (GameWorld.screenKind == 31) {
            // Screen 31: busy gives 12 and menu mode 3 gives 13 before any offset or stance test.
            if (GameWorld.isBusy) {
                kind = 12;
            }
            else if (GameWorld.menuMode == 3) {
                kind = 13;
            }
            else if (GameWorld.menuOffsetX % 80 != 0 && ((GameWorld.menuOffsetX - 12) % 80 != 0 || (GameWorld.menuPage != 4 && GameWorld.menuPage != 5))) {
                kind = 5;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 4 && GameWorld.stanceLevel == 2 && !GameWorld.isSimple) {
                kind = 11;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 2 && GameWorld.stanceLevel == 0) {
                kind = 3;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 3 && GameWorld.stanceLevel == 2 && GameWorld.playerUnit != null && GameWorld.playerUnit.isActive()) {
                kind = 4;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 1 && GameWorld.stanceLevel == 0) {
                kind = 6;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 3 && GameWorld.stanceLevel == 0) {
                kind = 8;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 2 && GameWorld.stanceLevel == 2) {
                kind = 7;
            }
            else if (GameWorld.menuMode == 0 || GameWorld.menuMode == 1) {
                // Non-simple modes 0 and 1 report 10 while redrawNeeded is set; the change from 0
                // to 10 and back is what triggers the two menu rebuilds.
                kind = (GameWorld.isSimple ? 2 : (TouchMenu.redrawNeeded ? 10 : 0));
            }
            else if (GameWorld.menuMode == 2) {
                kind = (GameWorld.isSimple ? 9 : 1);
            }
            else {
                kind = -1;
            }
        }
        else if (GameWorld.screenKind == 9) {
            // Screen 9: non-simple gives 0; simple gives 2 for item 97 and 1 otherwise.
            kind = (GameWorld.isSimple ? (GameWorld.itemId == 97) ? 2 : 1 : 0);
        }
        else if (GameWorld.screenKind == 22) {
            // Screen 22: a playerUnit, or a halt without auto fire, outranks every stance test.
            if (GameWorld.playerUnit != null || (GameWorld.isHalted && !GameWorld.isAutoFire)) {
                kind = 8;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 0 && GameWorld.playerUnit == null && GameWorld.focusIndex == 31) {
                kind = 7;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 0) {
                kind = 3;
            }
            else if (GameWorld.isStanceActive() && GameWorld.stance == 1) {
                kind = 4;
            }
            else if (!GameWorld.isSimple) {
                kind = (GameWorld.isAlt ? 2 : 5);
            }
            else if (GameWorld.itemId == 546 || GameWorld.itemId == 550 || GameWorld.itemId == 552) {
                kind = 1;
            }
            else if (GameWorld.itemId == 575) {
                kind = 6;
            }
            else {
                kind = -1;
            }
        }
        else if (GameWorld.screenKind == 35) {
            // Screen 35 maps subMode 3 to 3, subModes 4 to 6 to 5, and subMode 1 to 6 or 1 by
            // isSimple.
            if (GameWorld.subMode == 3) {
                kind = 3;
            }
            else if (GameWorld.subMode == 5 || GameWorld.subMode == 4 || GameWorld.subMode == 6) {
                kind = 5;
            }
            else if (GameWorld.subMode == 1) {
                kind = (GameWorld.isSimple ? 6 : 1);
            }
            else {
                kind = -1;
            }
        }
        else {
            kind = -1;
        }
        return kind;
    }

    /**
     * Tests the stored point against each armed row (state above 0) and acts by the row's type: 0
     * holds its key while touched, 1 fires on release inside, 2 fires on a drag inside. State 2
     * marks a touched row and leaving the box drops it to 1. Box edges count as inside here,
     * unlike dispatchTouch's half-open test.
     */
    private void handleButtons() {
        final int pointerX = this.pointerX;
        final int pointerY = this.pointerY;
        // With no touch every row keeps whatever state it had.
        if (this.touchMode == -1) {
            return;
        }
        for (int i = 0; i < TouchMenu.buttons.length; ++i) {
            final int type = TouchMenu.buttons[i][6];
            final boolean active = TouchMenu.buttons[i][5] > 0;
            if (active) {
                switch (type) {
                    // Hold button: the key is pressed once as the touch enters (state becomes 2),
                    // released when the touch ends inside, and released when a later touch is
                    // outside while the row was held.
                    case 0: {
                        if (pointerX >= TouchMenu.buttons[i][0] && pointerX <= TouchMenu.buttons[i][0] + TouchMenu.buttons[i][2] && pointerY >= TouchMenu.buttons[i][1] && pointerY <= TouchMenu.buttons[i][1] + TouchMenu.buttons[i][3]) {
                            if (this.touchMode == 1) {
                                TouchMenu.game.releaseButton(TouchMenu.buttons[i][4]);
                                this.touchMode = -1;
                                TouchMenu.buttons[i][5] = 1;
                                // resetTouch sets touchMode to -1, so the rows after this one in
                                // the same pass see no active touch.
                                this.resetTouch();
                            }
                            else if (this.touchMode == 2 || this.touchMode == 0) {
                                if (TouchMenu.buttons[i][5] != 2) {
                                    // The state check stops a held finger from pressing the key
                                    // again on every update.
                                    TouchMenu.game.pressButton(TouchMenu.buttons[i][4]);
                                }
                                TouchMenu.buttons[i][5] = 2;
                            }
                            continue;
                        }
                        if (TouchMenu.buttons[i][5] == 2) {
                            TouchMenu.game.releaseButton(TouchMenu.buttons[i][4]);
                        }
                        TouchMenu.buttons[i][5] = 1;
                        continue;
                    }
                    // Tap button: a press or drag inside only highlights it; a release inside
                    // presses the key and queues its release for the next update, or, with a
                    // positive delay in column 7, hands the press to update's delayed-press
                    // fields.
                    case 1: {
                        if (pointerX >= TouchMenu.buttons[i][0] && pointerX <= TouchMenu.buttons[i][0] + TouchMenu.buttons[i][2] && pointerY >= TouchMenu.buttons[i][1] && pointerY <= TouchMenu.buttons[i][1] + TouchMenu.buttons[i][3]) {
                            if (this.touchMode == 1) {
                                if (TouchMenu.buttons[i][7] > 0) {
                                    this.repeatPending = true;
                                    this.repeatKind = 1;
                                    this.repeatCounter = TouchMenu.buttons[i][7];
                                    this.repeatRow = i;
                                    this.repeatState = 1;
                                    // Flags 7 = 1 | 2 | 4: when the delay runs out, update resets
                                    // the touch, restores state 1 and queues the key's release.
                                    this.repeatFlags = 7;
                                }
                                else {
                                    TouchMenu.game.pressButton(TouchMenu.buttons[i][4]);
                                    this.resetTouch();
                                    TouchMenu.buttons[i][5] = 1;
                                    this.queuePress(TouchMenu.buttons[i][4]);
                                }
                            }
                            else if (this.touchMode == 2 || this.touchMode == 0) {
                                TouchMenu.buttons[i][5] = 2;
                            }
                            continue;
                        }
                        TouchMenu.buttons[i][5] = 1;
                        continue;
                    }
                    // Drag button: fires on a drag inside rather than on release. After an
                    // immediate press resetTouch has set touchMode to -1, so the check below
                    // leaves the state at 1; a delayed press keeps touchMode at 2 and the row
                    // shows state 2.
                    case 2: {
                        if (pointerX >= TouchMenu.buttons[i][0] && pointerX <= TouchMenu.buttons[i][0] + TouchMenu.buttons[i][2] && pointerY >= TouchMenu.buttons[i][1] && pointerY <= TouchMenu.buttons[i][1] + TouchMenu.buttons[i][3]) {
                            if (this.touchMode == 2) {
                                if (TouchMenu.buttons[i][7] > 0) {
                                    this.repeatPending = true;
                                    this.repeatKind = 1;
                                    this.repeatCounter = TouchMenu.buttons[i][7];
                                    this.repeatRow = i;
                                    this.repeatState = 1;
                                    this.repeatFlags = 7;
                                }
                                else {
                                    TouchMenu.game.pressButton(TouchMenu.buttons[i][4]);
                                    this.resetTouch();
                                    this.queuePress(TouchMenu.buttons[i][4]);
                                    TouchMenu.buttons[i][5] = 1;
                                }
                            }
                            if (this.touchMode == 2 || this.touchMode == 0) {
                                TouchMenu.buttons[i][5] = 2;
                            }
                            continue;
                        }
                        TouchMenu.buttons[i][5] = 1;
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Zeroes every column except the key code, which disarms all rows (state 0) and clears their
     * boxes, types and delays.
     */
    private static void resetButtons() {
        for (int i = 0; i < TouchMenu.buttons.length; ++i) {
            for (int j = 0; j < TouchMenu.buttons[i].length; ++j) {
                if (j != 4) {
                    TouchMenu.buttons[i][j] = 0;
                }
            }
        }
    }

    /**
     * Drops all rectangles by resetting the count; old contents are overwritten by later adds.
     */
    private void clearHitRects() {
        this.itemCount = 0;
        this.hitIndex = -1;
    }

    /**
     * Finds the first rectangle, in insertion order, containing the stored point and returns its
     * index, or -1 with no touch or no hit. Containment is half-open: left <= x < left + width. A
     * press or drag records the index and maps it onto GameWorld selection fields for the current
     * screen; a release on the same rectangle presses its key until the next update.
     */
    private int dispatchTouch() {
        final int pointerX = this.pointerX;
        final int pointerY = this.pointerY;
        if (this.touchMode == -1) {
            return -1;
        }
        int index = 0;
        int offset = 0;
        while (true) {
            if (index >= this.itemCount) {
                index = -1;
                break;
            }
            final int left = this.hitRects[offset];
            final int top = this.hitRects[offset + 1];
            final int width = this.hitRects[offset + 2];
            final int height = this.hitRects[offset + 3];
            offset += 5;
            if (pointerX >= left && pointerY >= top && pointerX < left + width && pointerY < top + height) {
                break;
            }
            ++index;
        }
        if (index < 0) {
            return index;
        }
        switch (this.touchMode) {
            // Example: press on rectangle 2, drag to 3, release on 3 fires rectangle 3; releasing
            // back on 2 after the drag to 3 cancels the touch instead.
            case 1: {
                if (this.hitIndex != index) {
                    this.resetTouch();
                    break;
                }
                final int rectOffset = index * 5;
                final int left = this.hitRects[rectOffset];
                final int top = this.hitRects[rectOffset + 1];
                final int width = this.hitRects[rectOffset + 2];
                final int height = this.hitRects[rectOffset + 3];
                // This test is strict on every edge, so a release exactly on the left or top edge
                // passes the search above but presses nothing.
                if (this.pointerX > left && this.pointerY > top && this.pointerX < left + width && this.pointerY < top + height) {
                    TouchMenu.game.pressButton(this.hitRects[index * 5 + 4]);
                    // queuePress finds the button row carrying the same key code, so update
                    // releases it on the next pass.
                    this.queuePress(this.hitRects[index * 5 + 4]);
                    break;
                }
                break;
            }
            case 0:
            case 2: {
                // Only a fresh press compares against lastSelected; drags update hitIndex without
                // raising selectionChanged.
                if (this.touchMode == 0) {
                    if (index != TouchMenu.lastSelected) {
                        TouchMenu.selectionChanged = true;
                    }
                    TouchMenu.lastSelected = index;
                }
                this.hitIndex = index;
                // Two-choice layouts map index 0 to pendingAction 1 and any other index to 0; the
                // same pattern recurs on screens 7, 9, 22, 31 and 35.
                if (GameWorld.isSimple && GameWorld.screenKind == 3) {
                    if (index == 0) {
                        GameWorld.pendingAction = 1;
                        break;
                    }
                    GameWorld.pendingAction = 0;
                    break;
                }
                else if (GameWorld.screenKind == 7) {
                    // A dismissed screen 7 just resets selectedIndex to 0 whatever was touched.
                    if (GameWorld.isDismissed) {
                        GameWorld.selectedIndex = 0;
                        break;
                    }
                    if (GameWorld.isSimple) {
                        if (index == 0) {
                            GameWorld.pendingAction = 1;
                            break;
                        }
                        GameWorld.pendingAction = 0;
                        break;
                    }
                    else {
                        // Screen 7 non-simple: the first three rectangles set a pending index;
                        // from the fourth on, index - 3 is a slot, setSlot gets the old
                        // selectedIndex and that slot, and selectedIndex moves to it. Example:
                        // index 5 gives slot 2.
                        if (index < 3) {
                            GameWorld.pendingIndex = index;
                            GameWorld.hasPending = true;
                            break;
                        }
                        GameWorld.setSlot(GameWorld.selectedIndex, index - 3);
                        if (GameWorld.selectedIndex != index - 3) {
                            GameWorld.selectedIndex = index - 3;
                            break;
                        }
                        break;
                    }
                }
                else if (GameWorld.screenKind == 18) {
                    if (index == 0) {
                        GameWorld.isFirstChoice = true;
                        break;
                    }
                    GameWorld.isFirstChoice = false;
                    break;
                }
                else if (GameWorld.screenKind == 13) {
                    // Screen 13 simple uses the raw index as the action; non-simple uses it as the
                    // selection.
                    if (GameWorld.isSimple) {
                        GameWorld.pendingAction = index;
                        break;
                    }
                    GameWorld.selectedIndex = index;
                    break;
                }
                else if (GameWorld.screenKind == 9) {
                    if (GameWorld.isSimple) {
                        if (index == 0) {
                            GameWorld.pendingAction = 1;
                            break;
                        }
                        GameWorld.pendingAction = 0;
                        break;
                    }
                    else {
                        GameWorld.selectedIndex = index;
                        break;
                    }
                }
                else if (GameWorld.screenKind == 11) {
                    GameWorld.selectedIndex = index;
                    break;
                }
                else if (GameWorld.screenKind == 36) {
                    GameWorld.selectedIndex = index;
                    break;
                }
                else if (GameWorld.screenKind == 22) {
                    // Screen 22 decides by its sub-state, recomputed on each call: kinds 1 and 6
                    // are two-choice, kinds 2, 5 and 7 select by index, and other kinds ignore the
                    // hit.
                    if (currentScreenKind() == 1 || currentScreenKind() == 6) {
                        if (index == 0) {
                            GameWorld.pendingAction = 1;
                            break;
                        }
                        GameWorld.pendingAction = 0;
                        break;
                    }
                    else {
                        if (currentScreenKind() == 7 || currentScreenKind() == 5) {
                            GameWorld.selectedIndex = index;
                            break;
                        }
                        if (currentScreenKind() == 2) {
                            GameWorld.selectedIndex = index;
                            break;
                        }
                        break;
                    }
                }
                else if (GameWorld.screenKind == 8) {
                    if (currentScreenKind() == 1) {
                        // Screen 8 kind 1 selects only while GameWorld.hitTest accepts its area
                        // and the index is inside optionList; other kinds take the index as the
                        // action.
                        if (GameWorld.hitTest(5, 30, 315, 200)) {
                            if (index < GameWorld.optionList.length) {
                                GameWorld.selectedIndex = index;
                            }
                        }
                        else {
                            GameWorld.selectionIndex = -1;
                        }
                        break;
                    }
                    GameWorld.pendingAction = index;
                    break;
                }
                else if (GameWorld.screenKind == 15) {
                    GameWorld.selectedIndex = index;
                    break;
                }
                else if (GameWorld.screenKind == 26) {
                    GameWorld.selectedIndex = index;
                    break;
                }
                else if (GameWorld.screenKind == 31) {
                    // Index order mirrors the kind-0 layout built in update: 0 to 5 are the six
                    // page tabs, the next slotCount are slots (placeholders included), then rows.
                    // Example: with 4 slots, index 7 is slot 1 and index 12 is row 2.
                    if (currentScreenKind() == 0) {
                        final int slotCount = GameWorld.getSlotCount(GameWorld.menuPage);
                        final int rowCount = GameWorld.getRowCount(GameWorld.menuPage, GameWorld.menuSub);
                        if (index < 6) {
                            // Switching page resets sub-selection, mode and scroll; pages 4 and 5
                            // start at offset -148 and the rest at 0, and redrawNeeded starts the
                            // two-step rebuild described in currentScreenKind.
                            if (GameWorld.menuPage != index) {
                                GameWorld.menuSub = 0;
                                GameWorld.menuMode = 0;
                                GameWorld.menuPage = index;
                                if (index != 4 && GameWorld.menuPage != 5) {
                                    GameWorld.menuOffsetX = 0;
                                }
                                else {
                                    GameWorld.menuOffsetX = -148;
                                }
                                GameWorld.menuScrollX = 0;
                                GameWorld.menuScrollY = 0;
                                TouchMenu.redrawNeeded = true;
                                TouchMenu.dragging = false;
                                GameWorld.playSfx(25);
                                break;
                            }
                            // Touching the current page only requests the rebuild.
                            TouchMenu.redrawNeeded = true;
                            break;
                        }
                        else if (index < slotCount + 6) {
                            // A slot is taken only while GameWorld.hitTest accepts the slot area,
                            // or always on pages 4 and 5; the sound plays only when the slot
                            // changes.
                            if (GameWorld.hitTest(148, 61, 160, 160) || GameWorld.menuPage == 4 || GameWorld.menuPage == 5) {
                                GameWorld.menuMode = 1;
                                GameWorld.menuSub = index - 6;
                                if (GameWorld.lastMenuSub != GameWorld.menuSub) {
                                    GameWorld.playSfx(25);
                                    GameWorld.lastMenuSub = GameWorld.menuSub;
                                    TouchMenu.redrawNeeded = true;
                                }
                            }
                            TouchMenu.dragging = false;
                            break;
                        }
                        else if (GameWorld.menuPage != 4 && GameWorld.menuPage != 5) {
                            // Rows set menuPick only while allowToggle; a row touched while it is
                            // false clears menuPick to -1.
                            if (index < rowCount + (slotCount + 6)) {
                                if (TouchMenu.allowToggle) {
                                    GameWorld.menuPick = index - (slotCount + 6);
                                    TouchMenu.dragging = true;
                                    break;
                                }
                                GameWorld.menuPick = -1;
                            }
                            break;
                        }
                        else {
                            // On pages 4 and 5 the rectangle right after the slots is the upgrade
                            // box the layout adds from entry 630.
                            if (GameWorld.isCompact && index == slotCount + 6) {
                                GameWorld.isConfirmed = true;
                            }
                            break;
                        }
                    }
                    else if (currentScreenKind() == 2 || currentScreenKind() == 9) {
                        if (index == 0) {
                            GameWorld.pendingAction = 1;
                            break;
                        }
                        if (index == 1) {
                            if (4 == GameWorld.getStanceKind()) {
                                GameWorld.pendingAction = 0;
                                break;
                            }
                            if (3 == GameWorld.getStanceKind()) {
                                GameWorld.pendingAction = 0;
                                GameWorld.pendingFlag = 0;
                                break;
                            }
                            // With neither lock set, stance kinds 2 and 5 turn the second choice
                            // into a cancel request with action -1.
                            if (!GameWorld.isLockedA && !GameWorld.isLockedB && (2 == GameWorld.getStanceKind() || 5 == GameWorld.getStanceKind())) {
                                GameWorld.pendingCancel = true;
                                GameWorld.pendingAction = -1;
                                GameWorld.pendingFlag = 0;
                                break;
                            }
                            if (2 == GameWorld.getStanceKind() || 5 == GameWorld.getStanceKind() || 1 == GameWorld.getStanceKind()) {
                                GameWorld.pendingCancel = false;
                                GameWorld.pendingAction = 0;
                                GameWorld.pendingFlag = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            GameWorld.pendingFlag = 1;
                            GameWorld.pendingAction = 0;
                            break;
                        }
                    }
                    else {
                        if (currentScreenKind() == 13) {
                            GameWorld.menuChoice = index;
                            break;
                        }
                        GameWorld.menuPick = index;
                        break;
                    }
                }
                else if (GameWorld.screenKind == 26) {
                    GameWorld.selectedIndex = index;
                    break;
                }
                else if (GameWorld.screenKind == 34) {
                    GameWorld.selectedIndex = index;
                    break;
                }
                else if (GameWorld.screenKind == 21) {
                    GameWorld.selectedIndex = index;
                    break;
                }
                else if (GameWorld.screenKind == 16) {
                    // Screens 16 and 17 only raise a flag: index 0 the first arrow, any other
                    // index the second; neither flag is cleared here.
                    if (index == 0) {
                        GameWorld.isFirstArrow = true;
                        break;
                    }
                    GameWorld.isSecondArrow = true;
                    break;
                }
                else if (GameWorld.screenKind == 17) {
                    if (index == 0) {
                        GameWorld.isFirstArrow = true;
                        break;
                    }
                    GameWorld.isSecondArrow = true;
                    break;
                }
                else if (GameWorld.screenKind == 35) {
                    // Screen 35 kinds 3 and 5 store the index as detailIndex, kind 6 is two-choice
                    // and kind 1 stores menuChoice.
                    if (currentScreenKind() == 3) {
                        GameWorld.detailIndex = index;
                        break;
                    }
                    else if (currentScreenKind() == 5) {
                        GameWorld.detailIndex = index;
                        break;
                    }
                    else if (currentScreenKind() == 6) {
                        if (index == 0) {
                            GameWorld.pendingAction = 1;
                            break;
                        }
                        GameWorld.pendingAction = 0;
                        break;
                    }
                    else {
                        if (currentScreenKind() == 1) {
                            GameWorld.menuChoice = index;
                            break;
                        }
                        break;
                    }
                }
                else {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Places or disables the two corner soft buttons from showLeft and showRight: row 12 on the
     * left (from sprite 8 of layout 15 on screen 18) and row 13 at x 260, otherwise 60x30 tap
     * buttons at y 210. It only writes these two rows, so calling it twice in a row, as several
     * screens do, equals one call.
     */
    private void addNavButtons() {
        if (this.showLeft) {
            if (GameWorld.screenKind == 18) {
                this.addSpriteRectScaled(12, 15, 8, 1);
            }
            else {
                addDefaultButton(12, 0);
            }
        }
        else {
            clearButtonState(12);
        }
        if (this.showRight) {
            addDefaultButton(13, 260);
        }
        else {
            clearButtonState(13);
        }
    }

    /**
     * Computes the sprite box of entry entryIndex in layout 35, whatever layout is passed, and
     * asks GameWorld.hitTest about it; width and height grow by 20 while the corner stays, so the
     * box extends only to the right and down.
     */
    private static boolean isSpriteHit(final int layout, final int entryIndex, final int unusedX, final int unusedY, final int unusedWidth, final int unusedHeight) {
        final int[] rect = new int[4];
        final short[] entry = GameWorld.frameTable[35][entryIndex];
        final short sheetIndex = entry[5];
        final short frameIndex = entry[7];
        final short centerX = entry[2];
        final short centerY = entry[3];
        final SpriteSheetRenderer sheet = GameWorld.spriteSheets[sheetIndex];
        final int element = sheet.getElementTypeAt(frameIndex, 0);
        final int width = sheet.getBoundsWidth(element);
        final int height = sheet.getBoundsHeight(element);
        rect[0] = centerX - width / 2;
        rect[1] = centerY - height / 2;
        rect[2] = width + 20;
        rect[3] = height + 20;
        return GameWorld.hitTest(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Same box as addSpriteRect without padding or offset, stored with key code 53.
     */
    private void addSpriteRectAt(final int layout, final int entryIndex, final int key) {
        final short[] entry = GameWorld.frameTable[layout][entryIndex];
        final short sheetIndex = entry[5];
        final short frameIndex = entry[7];
        final short centerX = entry[2];
        final short centerY = entry[3];
        final SpriteSheetRenderer sheet = GameWorld.spriteSheets[sheetIndex];
        final int element = sheet.getElementTypeAt(frameIndex, 0);
        final int width = sheet.getBoundsWidth(element);
        final int height = sheet.getBoundsHeight(element);
        if (this.itemCount < 33) {
            final int offset = this.itemCount * 5;
            this.hitRects[offset] = centerX - width / 2;
            this.hitRects[offset + 1] = centerY - height / 2;
            this.hitRects[offset + 2] = width;
            this.hitRects[offset + 3] = height;
            this.hitRects[offset + 4] = 53;
            ++this.itemCount;
        }
    }

    /**
     * Turns a frameTable entry's sprite box into soft button buttonIndex with the given type
     * rather than a hit rectangle. Entries whose sheet is marked 20 in sheetKinds take their
     * bounds from sheet 20 instead of their own.
     */
    private void addSpriteRectScaled(final int buttonIndex, final int layout, final int entryIndex, final int type) {
        final int[] rect = new int[4];
        final short[] entry = GameWorld.frameTable[layout][entryIndex];
        final short sheetIndex = entry[5];
        final short frameIndex = entry[7];
        final short centerX = entry[2];
        final short centerY = entry[3];
        SpriteSheetRenderer spriteSheetRenderer;
        if (GameWorld.sheetKinds[sheetIndex] == 20) {
            spriteSheetRenderer = GameWorld.spriteSheets[20];
        }
        else {
            spriteSheetRenderer = GameWorld.spriteSheets[sheetIndex];
        }
        final int element = spriteSheetRenderer.getElementTypeAt(frameIndex, 0);
        final int width = spriteSheetRenderer.getBoundsWidth(element);
        final int height = spriteSheetRenderer.getBoundsHeight(element);
        rect[0] = centerX - width / 2;
        rect[1] = centerY - height / 2;
        rect[2] = width;
        rect[3] = height;
        setButton(buttonIndex, rect[0], rect[1], rect[2], rect[3], type);
    }

    /**
     * Strict on all four edges, so a point on the border counts as outside.
     */
    private static boolean inRect(final int x, final int y, final int left, final int top, final int width, final int height) {
        return x > left && y > top && x < left + width && y < top + height;
    }

    /**
     * Like addSpriteRectAt, but column 6 of the entry is used directly as the element and the
     * given key code is stored.
     */
    private void addRectFromSprite(final int layout, final int entryIndex, final int key) {
        final short[] entry = GameWorld.frameTable[layout][entryIndex];
        final short sheetIndex = entry[5];
        final short centerX = entry[2];
        final short centerY = entry[3];
        final short element = entry[6];
        final SpriteSheetRenderer sheet = GameWorld.spriteSheets[sheetIndex];
        final int width = sheet.getBoundsWidth(element);
        final int height = sheet.getBoundsHeight(element);
        if (this.itemCount < 33) {
            final int offset = this.itemCount * 5;
            this.hitRects[offset] = centerX - width / 2;
            this.hitRects[offset + 1] = centerY - height / 2;
            this.hitRects[offset + 2] = width;
            this.hitRects[offset + 3] = height;
            this.hitRects[offset + 4] = key;
            ++this.itemCount;
        }
    }

    private static int[] pair(final int first, final int second) {
        return new int[] { first, second };
    }

    /**
     * A 60x30 tap button along the bottom edge, y 210 to 240 of the 320x240 area the full-screen
     * buttons cover.
     */
    private static void addDefaultButton(final int index, final int x) {
        setButton(index, x, 210, 60, 30, 1);
    }

    /**
     * Tests the sprite box of entry 7 in layout 6, the pair every caller passes, with
     * GameWorld.hitTest; the result drives GameWorld.showHint.
     */
    private static boolean isHintVisible(final int layout, final int entryIndex) {
        final int[] rect = new int[4];
        final short[] entry = GameWorld.frameTable[6][7];
        final short sheetIndex = entry[5];
        final short frameIndex = entry[7];
        final short centerX = entry[2];
        final short centerY = entry[3];
        final SpriteSheetRenderer sheet = GameWorld.spriteSheets[sheetIndex];
        final int element = sheet.getElementTypeAt(frameIndex, 0);
        final int width = sheet.getBoundsWidth(element);
        final int height = sheet.getBoundsHeight(element);
        rect[0] = centerX - width / 2;
        rect[1] = centerY - height / 2;
        rect[2] = width;
        rect[3] = height;
        return GameWorld.hitTest(rect[0], rect[1], rect[2], rect[3]);
    }

    // Maps a point around the pad centre (67, 175) to a direction key code.
    private int angleSector(final int x, final int y) {
        // The point is kept in lastX and lastY for the hover block; offsets are taken from (67,
        // 175), the centre of the 130x130 pad box that starts at (2, 110).
        this.lastY = y;
        this.lastX = x;
        final int dy = this.lastY - 175;
        final int dx = this.lastX - 67;
        int numerator;
        int denominator;
        int base;
        // Each quadrant picks which offset is the numerator so a ratio from 0 upward always turns
        // clockwise on screen, where y grows downward; angleBounds indices 0 to 11 therefore run
        // clockwise starting at the right.
        if (dx < 0 && dy < 0) {
            denominator = -dx;
            numerator = -dy;
            base = 6;
        }
        else if (dx < 0) {
            numerator = -dx;
            denominator = dy;
            base = 3;
        }
        else if (dy < 0) {
            denominator = -dy;
            numerator = dx;
            base = 9;
        }
        else {
            denominator = dx;
            numerator = dy;
            base = 0;
        }
        int sector;
        // Both offsets under 30 pixels is the square dead zone at the centre, reported as -9999.
        if (denominator < 30 && numerator < 30) {
            sector = -9999;
        }
        else if (denominator != 0) {
            // Ratio in 16.16 fixed point: 37837 and 113511 are about 0.577 and 1.732 times 65536,
            // the tangents of 30 and 60 degrees, cutting the quadrant into three bands. Example:
            // (127, 205) gives dx 60, dy 30, base 0 and slope 32768, so the key is angleBounds[0]
            // = 54.
            final int slope = (numerator << 16) / denominator;
            if (slope <= 37837) {
                sector = TouchMenu.angleBounds[base];
            }
            else if (slope <= 113511) {
                sector = TouchMenu.angleBounds[base + 1];
            }
            else {
                sector = TouchMenu.angleBounds[base + 2];
            }
        }
        else {
            // A zero denominator means the point lies on the quadrant's far axis, the steepest
            // band. Example: (67, 240) gives dx 0 and dy 65, base 0, so the key is angleBounds[2]
            // = 56.
            sector = TouchMenu.angleBounds[base + 2];
        }
        return sector;
    }

    /**
     * Ends the current touch: coordinates to -9999, mode to -1, and tickCounter to -1 so input
     * handling stays enabled.
     */
    public final void resetTouch() {
        this.pointerX = -9999;
        this.pointerY = -9999;
        this.touchMode = -1;
        this.tickCounter = -1;
    }

    /**
     * Per-frame driver whose order matters: the delayed press comes first and can skip the whole
     * update, queued releases next, then the layout rebuild on a screen change, then the screen's
     * input handling, and finally the pad hover block.
     */
    public final void update() {
        if (this.repeatPending) {
            // While the counter stays at 0 or above the rest of the update is skipped. Example: a
            // delay of 3 skips three updates (counter 2, 1, 0) and fires on the fourth.
            --this.repeatCounter;
            if (this.repeatCounter >= 0) {
                return;
            }
            this.repeatPending = false;
            if (this.repeatKind == 1) {
                final int repeatRow = this.repeatRow;
                TouchMenu.game.pressButton(TouchMenu.buttons[repeatRow][4]);
                // Bit 0x1 ends the touch, bit 0x2 restores the row's state from repeatState, bit
                // 0x4 queues the key's release.
                if ((this.repeatFlags & 0x1) != 0x0) {
                    this.resetTouch();
                }
                if ((this.repeatFlags & 0x2) != 0x0) {
                    TouchMenu.buttons[repeatRow][5] = this.repeatState;
                }
                if ((this.repeatFlags & 0x4) != 0x0) {
                    this.queuePress(TouchMenu.buttons[repeatRow][4]);
                }
            }
            else if (this.repeatKind == 2) {
                // Kind 2 presses key 0 and queues it; queuePress only marks a row whose key code
                // is 0.
                TouchMenu.game.pressButton(0);
                this.queuePress(0);
            }
        }
        // Releases the keys queued during the previous update and ends the touch, so a finger
        // still down does not fire the same rectangle again.
        for (int i = 0; i < 14; ++i) {
            if (this.pendingPresses[i]) {
                TouchMenu.game.releaseButton(TouchMenu.buttons[i][4]);
                this.touchMode = -1;
                this.pendingPresses[i] = false;
            }
        }
        // Three triggers for a rebuild: a new screenKind, a new sub-state, or a pendingScreen
        // request.
        boolean screenChanged = false;
        final int screenKind = GameWorld.screenKind;
        final int currentScreenKind = currentScreenKind();
        if (screenKind != this.screenId) {
            this.screenId = screenKind;
            screenChanged = true;
        }
        if (currentScreenKind != this.subScreenId) {
            this.subScreenId = currentScreenKind;
            screenChanged = true;
        }
        if (-1 != this.pendingScreen) {
            this.pendingScreen = -1;
            screenChanged = true;
        }
        this.screenChanged = screenChanged;
        // A change wipes every input structure: touch, rectangles, button rows, sortedItems, GLLib
        // pointers and corner flags; the case below then builds the new layout in the same update.
        if (this.screenChanged) {
            this.resetTouch();
            this.clearHitRects();
            resetButtons();
            this.itemTotal = 0;
            GLLib.resetPointers();
            this.setFlags(false, false);
            for (int j = 0; j < TouchMenu.buttons.length; ++j) {
                clearButtonState(j);
            }
        }
        else {
            // Only updates without a change lower tickCounter.
            --this.tickCounter;
        }
        // Each case builds its layout when screenChanged is set, then handles input while
        // tickCounter is negative; a miss (dispatchTouch below 0) usually resets that screen's
        // selection field to -1.
        switch (this.screenId) {
            case 3: {
                if (this.screenChanged) {
                    if (currentScreenKind() == 0) {
                        GameWorld.pendingAction = -1;
                        // Screen 3 kind 0 adds its two choice boxes only when simple and neither
                        // frozen flag is set; otherwise no rectangle can be hit.
                        if (!GameWorld.isFrozenA && !GameWorld.isFrozenB && GameWorld.isSimple) {
                            for (int k = 0; k < 2; ++k) {
                                this.addSpriteRectAt(2, k + 6, 53);
                            }
                        }
                    }
                    else {
                        // Row 5 covers the whole 320x240 area as a tap button, so releasing
                        // anywhere presses key 53 until the next update.
                        setButton(5, 0, 0, 320, 240, 1);
                    }
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.pendingAction = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.screenChanged) {
                    setButton(5, 0, 0, 320, 240, 1);
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    break;
                }
                break;
            }
            case 7: {
                if (this.screenChanged) {
                    this.setFlags(false, false);
                    // resetPending makes the first input pass on this screen discard what it
                    // built.
                    this.resetPending = true;
                    GameWorld.pendingIndex = -1;
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    // The rectangle layout for screen 7 is built during input handling, from the
                    // current state, rather than only on the change.
                    if (GameWorld.isLocked || GameWorld.focusIndex == 31 || (GameWorld.playerUnit != null && GameWorld.playerUnit.isActive())) {
                        // With a hidden playerUnit whose stateTimer has run out, the whole area
                        // becomes one tap button.
                        if ((!GLLib.isStateFlagSet() || GameWorld.touchCode != 13) && GameWorld.playerUnit != null && GameWorld.playerUnit.stateTimer <= 0 && GameWorld.playerUnit.isHidden) {
                            setButton(5, 0, 0, 320, 240, 1);
                        }
                        else if (GameWorld.isStanceActive() && GameWorld.stance == 3 && GameWorld.stanceLevel == 0) {
                            resetButtons();
                            // Stance 3 at level 0 replaces all buttons with one 40-pixel-padded
                            // box around entry 45, scrolled against the world offset.
                            this.addSpriteRect(36, 45, 53, -GameWorld.offsetX, -GameWorld.offsetY, 40, 40);
                            this.dispatchTouch();
                        }
                        else {
                            if (currentScreenKind() == 1) {
                                // Kind 1 order: entries 97, 16 (or a placeholder) and 12 become
                                // indices 0 to 2, the pending choices; the twelve padded entries
                                // after them are slots 0 to 11 for dispatchTouch's index - 3.
                                this.addSpriteRectAt(36, 97, 53);
                                if (TouchInput.isAvailable()) {
                                    this.addSpriteRectAt(36, 16, 53);
                                }
                                else {
                                    // Without TouchInput the placeholder still occupies index 1,
                                    // keeping the slot indices unchanged.
                                    this.addRect(-10, -10, 5, 5, 53);
                                }
                                this.addSpriteRectAt(36, 12, 53);
                                this.addSpriteRectScaled(12, 36, 18, 1);
                                for (int k = 0; k < 12; ++k) {
                                    this.addSpriteRect(36, k + 33, 53, -GameWorld.offsetX, -GameWorld.offsetY, 30, 30);
                                }
                                // Pick mode 1, or an active touch inside GameWorld.hitTest's area,
                                // drops every rectangle added above so this pass hits nothing and
                                // clears hasPending.
                                if (GameWorld.pickMode == 1 || (GameWorld.isTouchActive && GameWorld.hitTest(0, 40, 320, 160))) {
                                    this.clearHitRects();
                                    GameWorld.hasPending = false;
                                }
                                if (this.resetPending) {
                                    this.clearHitRects();
                                    this.resetPending = false;
                                }
                            }
                            else {
                                GameWorld.hasPending = false;
                                for (int k = 0; k < 2; ++k) {
                                    this.addSpriteRectAt(11, k + 8, 53);
                                }
                            }
                            if (this.dispatchTouch() < 0) {
                                if (currentScreenKind() == 0) {
                                    GameWorld.pendingAction = -1;
                                }
                                else {
                                    GameWorld.pendingIndex = -1;
                                }
                            }
                        }
                    }
                    else {
                        if (this.resetPending) {
                            resetButtons();
                            this.resetPending = false;
                        }
                        // Outside the locked or focused state only soft button 12, from entry 95,
                        // is offered.
                        this.addSpriteRectScaled(12, 36, 95, 1);
                    }
                    this.handleButtons();
                    break;
                }
                break;
            }
            case 8: {
                if (this.screenChanged) {
                    // Kind 1: seven option boxes shifted right by cycleTick, a multiple of 104
                    // whenever kind 1 is reported, plus hold buttons 4 and 6 from entries 218 and
                    // 219; the selection starts empty.
                    if (currentScreenKind() == 1) {
                        this.setFlags(true, true);
                        this.addNavButtons();
                        for (int k = 0; k < 7; ++k) {
                            this.addSpriteRect(34, k + 37, 53, GameWorld.cycleTick, 0, 0, 0);
                        }
                        this.addSpriteRectScaled(4, 34, 218, 0);
                        this.addSpriteRectScaled(6, 34, 219, 0);
                        GameWorld.selectedIndex = -1;
                    }
                    else if (currentScreenKind() == 5) {
                        GameWorld.selectedIndex = -1;
                    }
                    else if (currentScreenKind() == 6) {}
                    else if (currentScreenKind() == 2) {
                        this.addSpriteRectAt(39, 5, 53);
                    }
                    else if (currentScreenKind() == 4) {
                        setButton(5, 0, 0, 320, 240, 1);
                    }
                    else {
                        // Items 549, 552 and 575 use two boxes from layout 40; any other item uses
                        // one box from layout 39.
                        if (GameWorld.itemId == 549 || GameWorld.itemId == 552 || GameWorld.itemId == 575) {
                            this.addSpriteRectAt(40, 12, 53);
                            this.addSpriteRectAt(40, 6, 53);
                        }
                        else {
                            this.addSpriteRectAt(39, 5, 53);
                        }
                        GameWorld.pendingAction = -1;
                    }
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    final int hit = this.dispatchTouch();
                    if (GameWorld.selectedIndex != -1) {
                        // Each entryGroup owns two ids in entryIds and the selection's parity
                        // picks one. Example: entryGroup 3 and selectedIndex 5 read entryIds[7].
                        GameWorld.lookupId = GameWorld.getEntryId(GameTables.entryIds[(GameWorld.entryGroup << 1) + GameWorld.selectedIndex % 2]);
                        GameWorld.entryOffset = GameWorld.getRowIndex(GameWorld.entryGroup, GameWorld.entryBase + GameWorld.selectedIndex);
                        GameWorld.focusOffset = GameWorld.computeFocus();
                    }
                    // A miss clears the pending action on every kind except 1, which keeps its
                    // selection.
                    if (hit < 0 && currentScreenKind() != 1) {
                        GameWorld.pendingAction = -1;
                    }
                }
                break;
            }
            case 9: {
                if (this.screenChanged) {
                    if (currentScreenKind() == 0) {
                        GameWorld.selectedIndex = -1;
                        // Only as many item boxes as the smaller of the two counts; index k of
                        // dispatchTouch is item k because hidden items keep their place.
                        for (int k = 0; k < ((GameWorld.itemCountA < GameWorld.itemCountB) ? GameWorld.itemCountA : GameWorld.itemCountB); ++k) {
                            // Items whose flags have the sign bit set get an off-screen placeholder.
                            if ((GameWorld.itemFlags[k] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                                this.addSpriteRectAt(21, k + 17, 53);
                            } else {
                                this.addRect(-10, -10, 5, 5, 53);
                            }
                        }
                        if (GameWorld.isSimple) {
                            this.setFlags(false, false);
                        }
                        else {
                            this.setFlags(true, true);
                        }
                    }
                    else {
                        // Kind 1 is a tap-anywhere screen; kind 2 offers two choices and starts
                        // with no action.
                        if (currentScreenKind() == 1) {
                            setButton(5, 0, 0, 320, 240, 1);
                        }
                        else if (currentScreenKind() == 2) {
                            GameWorld.pendingAction = -1;
                            for (int k = 0; k < 2; ++k) {
                                this.addSpriteRectAt(24, k + 7, 53);
                            }
                        }
                        if (GameWorld.isSimple) {
                            this.setFlags(false, false);
                        }
                        else {
                            this.setFlags(true, true);
                        }
                    }
                    this.addNavButtons();
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    final int hit = this.dispatchTouch();
                    // A miss clears the selection on kind 0 and the pending action on kind 2.
                    if (hit < 0 && currentScreenKind() == 0) {
                        GameWorld.selectedIndex = -1;
                    }
                    if (hit < 0 && currentScreenKind() == 2) {
                        GameWorld.pendingAction = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 11: {
                if (this.screenChanged) {
                    GameWorld.selectedIndex = -1;
                    // One box per item from layout 22, entries 15 on, up to the smaller item
                    // count.
                    for (int k = 0; k < ((GameWorld.itemCountA < GameWorld.itemCountB) ? GameWorld.itemCountA : GameWorld.itemCountB); ++k) {
                        this.addSpriteRectAt(22, k + 15, 53);
                    }
                    this.setFlags(false, true);
                    this.addNavButtons();
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                if (this.screenChanged) {
                    if (currentScreenKind() == 1) {
                        GameWorld.selectedIndex = -1;
                        this.addSpriteRectAt(9, 5, 53);
                        // Entry 6 moves down by half the height of entry 5 unless centerMenu is
                        // set; entry 8 is added only with centerMenu, so without it the later
                        // rectangles sit one index lower.
                        this.addSpriteRect(9, 6, 53, 0, GameWorld.centerMenu ? 0 : (GameWorld.getEntryHeight(9, 5) / 2), 0, 0);
                        this.addSpriteRectAt(9, 7, 53);
                        if (GameWorld.centerMenu) {
                            this.addSpriteRectAt(9, 8, 53);
                        }
                        // The placeholder keeps the following rectangles at the same indices
                        // whether or not a secondary entry exists.
                        if (GameWorld.hasSecondary) {
                            this.addRectFromSprite(9, 18, 53);
                        }
                        else {
                            this.addRect(-10, -10, 5, 5, 53);
                        }
                        this.addRectFromSprite(9, 10, 53);
                        // This box carries key code -7, matching button row 13, so a release on it
                        // presses -7 instead of 53.
                        this.addRectFromSprite(9, 11, -7);
                    }
                    else {
                        GameWorld.pendingAction = -1;
                        this.addSpriteRectAt(12, 7, 53);
                        this.addSpriteRectAt(12, 5, 53);
                    }
                    this.addNavButtons();
                }
                // Only the rectangles are tested on screen 13; a miss clears the selection on kind
                // 1 and the action otherwise.
                if (this.tickCounter < 0 && this.dispatchTouch() < 0) {
                    if (currentScreenKind() == 1) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    GameWorld.pendingAction = -1;
                    break;
                }
                break;
            }
            case 14: {
                if (this.screenChanged) {
                    this.setFlags(false, true);
                    this.addNavButtons();
                    // A single box from entry 10 of layout 23 between the two corner buttons.
                    this.addSpriteRectAt(23, 10, 53);
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 15: {
                if (this.screenChanged) {
                    this.setFlags(false, true);
                    this.addNavButtons();
                    for (int k = 0; k < ((GameWorld.itemCountA < GameWorld.itemCountB) ? GameWorld.itemCountA : GameWorld.itemCountB); ++k) {
                        this.addSpriteRectAt(25, k + 12, 53);
                    }
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 16: {
                if (this.screenChanged) {
                    this.setFlags(false, true);
                    this.addNavButtons();
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    // The two arrow boxes are added during input handling with 40-pixel padding
                    // and key codes 52 and 54; a release on one presses its own key.
                    this.addSpriteRect(26, 8, 52, 0, 0, 40, 40);
                    this.addSpriteRect(26, 6, 54, 0, 0, 40, 40);
                    this.handleButtons();
                    this.dispatchTouch();
                    break;
                }
                break;
            }
            case 17: {
                if (this.screenChanged) {
                    this.setFlags(false, true);
                    this.addNavButtons();
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.addSpriteRect(28, 7, 52, 0, 0, 40, 40);
                    this.addSpriteRect(28, 5, 54, 0, 0, 40, 40);
                    this.handleButtons();
                    this.dispatchTouch();
                    break;
                }
                break;
            }
            case 18: {
                if (this.screenChanged) {
                    this.setFlags(false, true);
                    if (currentScreenKind() == 0) {
                        // A 20-pixel-padded box around entry 8 of layout 15 carries key -6, the
                        // code of button row 12.
                        this.addSpriteRect(15, 8, -6, 0, 0, 20, 20);
                        // Hover state restarts here; hoverStage 0 is what lets the hover block at
                        // the end of update run.
                        TouchMenu.listReady = false;
                        TouchMenu.hoverTarget = -1;
                        TouchMenu.hoverPrev = -1;
                        TouchMenu.hoverStage = 0;
                        int slot = -1;
                        int offset = 0;
                        // Reuses an existing pad entry (id 1000) if there is one, otherwise the
                        // first entry lacking bit 0x1, otherwise appends while fewer than 33
                        // exist; since a screen change has just reset itemTotal to 0, the entry
                        // normally lands in slot 0.
                        for (int k = 0; k < this.itemTotal; ++k, offset += 6) {
                            if (this.sortedItems[offset] == 1000) {
                                slot = k;
                                break;
                            }
                        }
                        if (slot == -1) {
                            int freeOffset = 0;
                            for (int k = 0; k < this.itemTotal; ++k, freeOffset += 6) {
                                if ((this.sortedItems[freeOffset + 5] & 0x1) == 0x0) {
                                    slot = k;
                                    break;
                                }
                            }
                        }
                        if (slot == -1 && this.itemTotal < 33) {
                            slot = this.itemTotal;
                            ++this.itemTotal;
                        }
                        // The pad entry: id 1000 at (-6, 102), 146x146, flags 3 (bits 0x1 and
                        // 0x2); its centre (-6 + 73, 102 + 73) = (67, 175) matches the centre the
                        // direction code uses.
                        if (slot >= 0) {
                            final int slotOffset = slot * 6;
                            this.sortedItems[slotOffset] = 1000;
                            this.sortedItems[slotOffset + 1] = -6;
                            this.sortedItems[slotOffset + 2] = 102;
                            this.sortedItems[slotOffset + 3] = 146;
                            this.sortedItems[slotOffset + 4] = 146;
                            this.sortedItems[slotOffset + 5] = 3;
                        }
                        // Sort the entries by id.
                        final int[] swap = new int[6];
                        int outerOffset = 0;
                        // Exchange sort on column 0, ascending, moving whole six-int records
                        // through swap; the search at the end of update relies on this order.
                        for (int k = 0; k < this.itemTotal - 1; ++k, outerOffset += 6) {
                            int innerOffset = outerOffset + 6;
                            for (int m = k + 1; m < this.itemTotal; ++m, innerOffset += 6) {
                                if (this.sortedItems[outerOffset] > this.sortedItems[innerOffset]) {
                                    System.arraycopy(this.sortedItems, outerOffset, swap, 0, 6);
                                    System.arraycopy(this.sortedItems, innerOffset, this.sortedItems, outerOffset, 6);
                                    System.arraycopy(swap, 0, this.sortedItems, innerOffset, 6);
                                }
                            }
                        }
                        TouchMenu.listReady = true;
                        this.addSpriteRectScaled(5, 15, 42, 0);
                        // Hold button 0 exists only while the hero is in mode 1 or 2 or rage mode.
                        if (GameWorld.hero.isMode2() || GameWorld.hero.isMode1() || PlayerUnit.isRageMode()) {
                            this.addSpriteRectScaled(0, 15, 40, 0);
                        }
                        this.addSpriteRectScaled(10, 15, 44, 0);
                    }
                    else if (currentScreenKind() == 2) {
                        TouchMenu.listReady = true;
                        this.addSpriteRect(15, 8, -6, 0, 0, 20, 20);
                        this.setFlags(false, true);
                        // Kind 2: a full-area rectangle, unless the looked-up screen kind is 14,
                        // which gets a drag button over y 40 to 240 instead.
                        if (GameWorld.screenKindOf(GameWorld.lookupId) != 14) {
                            this.addRect(0, 0, 320, 240, 53);
                        }
                        else {
                            setButton(5, 0, 40, 320, 200, 2);
                        }
                    }
                    else if (currentScreenKind() == 3) {
                        GameWorld.prepareScreen();
                        TouchMenu.listReady = true;
                        this.addSpriteRect(15, 8, -6, 0, 0, 20, 20);
                    }
                    // The world refreshes its layout before the corner buttons are placed.
                    GameWorld.refreshLayout();
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    // Up to ten GLLib pointers are polled directly. hitBoxA presses key 53 on
                    // press, move or hold and releases it on lift; hitBoxB only stops the scan. A
                    // lift elsewhere also releases 53 while there is no playerUnit, and with one
                    // the scan moves on to the next pointer.
                    for (int p = 0; p < 10; ++p) {
                        if (GLLib.isPointerPressed(p) && GameWorld.containsPoint(GameWorld.hitBoxA[0], GameWorld.hitBoxA[1], GameWorld.hitBoxA[2], GameWorld.hitBoxA[3], GLLib.pointerX[p], GLLib.pointerY[p])) {
                            TouchMenu.game.pressButton(53);
                            break;
                        }
                        if (GLLib.isPointerMoved(p) || GLLib.isPointerHeld(p)) {
                            if (GameWorld.containsPoint(GameWorld.hitBoxA[0], GameWorld.hitBoxA[1], GameWorld.hitBoxA[2], GameWorld.hitBoxA[3], GLLib.pointerX[p], GLLib.pointerY[p])) {
                                TouchMenu.game.pressButton(53);
                                break;
                            }
                            if (GameWorld.containsPoint(GameWorld.hitBoxB[0], GameWorld.hitBoxB[1], GameWorld.hitBoxB[2], GameWorld.hitBoxB[3], GLLib.pointerX[p], GLLib.pointerY[p])) {
                                break;
                            }
                        }
                        if (GLLib.isPointerReleased(p)) {
                            if (GameWorld.containsPoint(GameWorld.hitBoxA[0], GameWorld.hitBoxA[1], GameWorld.hitBoxA[2], GameWorld.hitBoxA[3], GLLib.pointerX[p], GLLib.pointerY[p])) {
                                TouchMenu.game.releaseButton(53);
                                break;
                            }
                            if (GameWorld.containsPoint(GameWorld.hitBoxB[0], GameWorld.hitBoxB[1], GameWorld.hitBoxB[2], GameWorld.hitBoxB[3], GLLib.pointerX[p], GLLib.pointerY[p])) {
                                break;
                            }
                            if (GameWorld.playerUnit != null) {
                                continue;
                            }
                            TouchMenu.game.releaseButton(53);
                        }
                    }
                    // The pad box (2, 110, 130, 130) around (67, 175): a press picks a sector key
                    // and presses it, releasing the previous key if it differs; a move or hold
                    // switches keys only when the sector changes; a lift releases the held key and
                    // also key -1.
                    for (int p = 0; p < 10; ++p) {
                        if (GameWorld.containsPoint(2, 110, 130, 130, GLLib.pointerX[p], GLLib.pointerY[p])) {
                            if (GLLib.isPointerPressed(p)) {
                                final int sector = this.angleSector(GLLib.pointerX[p], GLLib.pointerY[p]);
                                if (sector != -1) {
                                    if (TouchMenu.selectedSlot != sector) {
                                        TouchMenu.game.releaseButton(TouchMenu.selectedSlot);
                                    }
                                    TouchMenu.selectedSlot = sector;
                                    TouchMenu.game.pressButton(TouchMenu.selectedSlot);
                                    break;
                                }
                            }
                            else if (GLLib.isPointerMoved(p) || GLLib.isPointerHeld(p)) {
                                final int sector = this.angleSector(GLLib.pointerX[p], GLLib.pointerY[p]);
                                if (sector != -1) {
                                    if (TouchMenu.selectedSlot != sector) {
                                        TouchMenu.game.releaseButton(TouchMenu.selectedSlot);
                                        TouchMenu.game.pressButton(TouchMenu.selectedSlot = sector);
                                        break;
                                    }
                                    break;
                                }
                            }
                            else if (GLLib.isPointerReleased(p)) {
                                TouchMenu.game.releaseButton(TouchMenu.selectedSlot);
                                TouchMenu.game.releaseButton(-1);
                                break;
                            }
                        }
                    }
                    // Hover bit 0x4 on each usable entry (bits 0x1 and 0x2 set) follows the
                    // screen-level touch; the hover block at the end of update reads that bit on
                    // the pad entry.
                    if ((GLLib.isStateFlagSet() && GameWorld.touchCode == 13) || GameWorld.playerUnit == null) {
                        this.setFlags(true, true);
                        if (currentScreenKind() == 0) {
                            TouchMenu.listReady = true;
                            final int pointerX = this.pointerX;
                            final int pointerY = this.pointerY;
                            if (this.itemTotal != 0) {
                                this.lastX = pointerX;
                                this.lastY = pointerY;
                                this.dragIndex = -1;
                                switch (this.touchMode) {
                                    case -1: {
                                        // Idle: the bits are cleared once per idle spell, and
                                        // lastMode stops the clearing from repeating on every
                                        // update.
                                        if (this.lastMode != -1) {
                                            this.lastMode = -1;
                                            int offset = 0;
                                            for (int k = 0; k < this.itemTotal; ++k, offset += 6) {
                                                final int[] sortedItems = this.sortedItems;
                                                final int flagIndex = offset + 5;
                                                sortedItems[flagIndex] &= 0xFFFFFFFB;
                                            }
                                        }
                                        break;
                                    }
                                    // Release: the first usable entry under the point records its
                                    // id in dragIndex and all hover bits are cleared; a hit ends
                                    // the touch through resetTouch, so handleButtons and
                                    // dispatchTouch just below see no touch.
                                    case 1: {
                                        this.lastMode = this.touchMode;
                                        int k = 0;
                                        int offset = 0;
                                        while (k < this.itemTotal) {
                                            if (this.dragIndex < 0 && (this.sortedItems[offset + 5] & 0x1) != 0x0 && (this.sortedItems[offset + 5] & 0x2) != 0x0 && inRect(pointerX, pointerY, this.sortedItems[offset + 1], this.sortedItems[offset + 2], this.sortedItems[offset + 3], this.sortedItems[offset + 4])) {
                                                this.dragIndex = this.sortedItems[offset];
                                            }
                                            final int[] sortedItems = this.sortedItems;
                                            final int flagIndex = offset + 5;
                                            sortedItems[flagIndex] &= 0xFFFFFFFB;
                                            ++k;
                                            offset += 6;
                                        }
                                        if (this.dragIndex >= 0) {
                                            this.resetTouch();
                                            break;
                                        }
                                        break;
                                    }
                                    case 0:
                                    // Press or drag: only the first usable entry containing the
                                    // point gets bit 0x4 and every other usable entry loses it.
                                    case 2: {
                                        this.lastMode = this.touchMode;
                                        int k = 0;
                                        int found = 0;
                                        int offset = 0;
                                        while (k < this.itemTotal) {
                                            if ((this.sortedItems[offset + 5] & 0x1) != 0x0 && (this.sortedItems[offset + 5] & 0x2) != 0x0) {
                                                final int left = this.sortedItems[offset + 1];
                                                final int top = this.sortedItems[offset + 2];
                                                final int width = this.sortedItems[offset + 3];
                                                final int height = this.sortedItems[offset + 4];
                                                if (found == 0 && found == 0 && inRect(pointerX, pointerY, left, top, width, height)) {
                                                    final int[] sortedItems = this.sortedItems;
                                                    final int flagIndex = offset + 5;
                                                    sortedItems[flagIndex] |= 0x4;
                                                    found = 1;
                                                }
                                                else {
                                                    final int[] sortedItems = this.sortedItems;
                                                    final int flagIndex = offset + 5;
                                                    sortedItems[flagIndex] &= 0xFFFFFFFB;
                                                }
                                            }
                                            ++k;
                                            offset += 6;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    this.handleButtons();
                    this.dispatchTouch();
                    break;
                }
                break;
            }
            case 19: {
                if (this.screenChanged) {
                    this.setFlags(true, true);
                    this.addNavButtons();
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    this.dispatchTouch();
                    // While touched inside (0, 80, 800, 320): dragDelta below 0 ramps scrollSpeed
                    // up by one per update to at most 8, above 0 stops it when scrollPos is
                    // positive or sets -8, and 0 uses 4; scrollPos then moves by minus the speed.
                    // Example: speed 7 with dragDelta -3 gives 8, and scrollPos drops by 8.
                    if (GameWorld.isTouchActive && GameWorld.hitTest(0, 80, 800, 320)) {
                        if (GameWorld.dragDelta < 0) {
                            if (++GameWorld.scrollSpeed > 8) {
                                GameWorld.scrollSpeed = 8;
                            }
                        }
                        else if (GameWorld.dragDelta > 0) {
                            if (GameWorld.scrollPos > 0) {
                                GameWorld.scrollSpeed = 0;
                            }
                            else {
                                GameWorld.scrollSpeed = -8;
                            }
                        }
                        else {
                            GameWorld.scrollSpeed = 4;
                        }
                        GameWorld.scrollPos -= GameWorld.scrollSpeed;
                    }
                    if (isHintVisible(6, 7)) {
                        GameWorld.showHint = true;
                        break;
                    }
                    GameWorld.showHint = false;
                    break;
                }
                break;
            }
            case 21: {
                if (this.screenChanged) {
                    this.setFlags(false, false);
                    this.addNavButtons();
                    // Two selection boxes from layout 18, entries 4 and 6; screen 26 uses entries
                    // 5 and 7 of the same layout.
                    this.addSpriteRectAt(18, 4, 53);
                    this.addSpriteRectAt(18, 6, 53);
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 22: {
                if (this.screenChanged) {
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    // Screen 22's layout is built on every input pass from the current sub-state,
                    // not only on a change.
                    if (currentScreenKind() == 0) {
                        setButton(5, 0, 0, 320, 240, 1);
                    }
                    else if (currentScreenKind() == 1) {
                        for (int k = 0; k < 2; ++k) {
                            this.addSpriteRectAt(40, k + 6, 53);
                            this.setFlags(false, false);
                            this.addNavButtons();
                        }
                    }
                    else if (currentScreenKind() == 3) {
                        // Kind 3 with content: a playerUnit makes the whole area one tap button,
                        // otherwise only the right corner button is offered; an empty screen gets
                        // one box from entry 51.
                        if (!GameWorld.isEmpty) {
                            if (GameWorld.playerUnit != null) {
                                setButton(5, 0, 0, 320, 240, 1);
                            }
                            else {
                                this.setFlags(false, true);
                                this.addNavButtons();
                            }
                        }
                        else {
                            this.addRectFromSprite(10, 51, 53);
                        }
                    }
                    else if (currentScreenKind() == 8) {
                        setButton(5, 0, 0, 320, 240, 1);
                    }
                    else if (currentScreenKind() == 7) {
                        this.addRectFromSprite(10, 51, 53);
                    }
                    else if (currentScreenKind() == 4) {
                        this.setFlags(false, false);
                        this.addSpriteRectScaled(12, 10, 66, 1);
                    }
                    else if (currentScreenKind() == 6) {
                        this.addSpriteRectAt(43, 5, 53);
                        this.addSpriteRectAt(43, 7, 53);
                    }
                    else if (currentScreenKind() == 5) {
                        this.addRectFromSprite(10, 48, 53);
                        // With hasLimit the hint flag follows isHintVisible and only the left
                        // corner button is placed; otherwise button 12 comes from entry 66 and
                        // button 13 is placed directly.
                        if (GameWorld.hasLimit) {
                            if (isHintVisible(6, 7)) {
                                GameWorld.showHint = true;
                            }
                            else {
                                GameWorld.showHint = false;
                            }
                            this.setFlags(true, false);
                            this.addNavButtons();
                        }
                        else {
                            this.setFlags(false, false);
                            this.addSpriteRectScaled(12, 10, 66, 1);
                            // The same box addDefaultButton(13, 260) produces.
                            setButton(13, 260, 210, 60, 30, 1);
                        }
                    }
                    else {
                        this.addRectFromSprite(10, 48, 53);
                        if (GameWorld.hasOption) {
                            this.addRectFromSprite(10, 51, 53);
                        }
                        else {
                            this.addRectFromSprite(10, 53, 53);
                        }
                        this.setFlags(false, false);
                        this.addSpriteRectScaled(12, 10, 66, 1);
                        setButton(13, 260, 210, 60, 30, 1);
                    }
                    this.handleButtons();
                    final int hit = this.dispatchTouch();
                    // Kinds 1 and 6 clear the pending action on a miss; kinds 2, 5 and 7 clear the
                    // selection.
                    if (currentScreenKind() == 1 || currentScreenKind() == 6) {
                        if (hit < 0) {
                            GameWorld.pendingAction = -1;
                        }
                    }
                    else if ((currentScreenKind() == 2 || currentScreenKind() == 5 || currentScreenKind() == 7) && hit < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                    break;
                }
                break;
            }
            case 25: {
                if (this.screenChanged) {
                    // Screens 25 and 28 show only the left corner button and keep
                    // GameWorld.showHint in step with isHintVisible on every input pass.
                    this.setFlags(true, false);
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    if (isHintVisible(6, 7)) {
                        GameWorld.showHint = true;
                    }
                    else {
                        GameWorld.showHint = false;
                    }
                    this.handleButtons();
                    break;
                }
                break;
            }
            case 26: {
                if (this.screenChanged) {
                    this.setFlags(false, false);
                    this.addNavButtons();
                    this.addSpriteRectAt(18, 5, 53);
                    this.addSpriteRectAt(18, 7, 53);
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 28: {
                if (this.screenChanged) {
                    this.setFlags(true, false);
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    if (isHintVisible(6, 7)) {
                        GameWorld.showHint = true;
                    }
                    else {
                        GameWorld.showHint = false;
                    }
                    this.handleButtons();
                    break;
                }
                break;
            }
            case 31: {
                if (this.screenChanged) {
                    // Page tabs come first, six of them; while stance 3 at level 2 is active they
                    // are off-screen placeholders, so slot indices still start at 6.
                    if (currentScreenKind() == 0) {
                        GameWorld.menuMode = 1;
                        final int slotCount = GameWorld.getSlotCount(GameWorld.menuPage);
                        for (int k = 0; k < 6; ++k) {
                            if (GameWorld.isStanceActive() && GameWorld.stance == 3 && GameWorld.stanceLevel == 2) {
                                this.addRect(-10, -10, 5, 5, 53);
                            }
                            else {
                                this.addSpriteRectAt(35, k + 64, 53);
                            }
                        }
                        for (int k = 0; k < slotCount; ++k) {
                            final int entryX = GameWorld.getEntryX(35, k + 150);
                            // A slot gets a real box only when its x plus menuOffsetX lies
                            // strictly between 148 and 308 and stance 3 at level 2 is inactive, or
                            // always on pages 4 and 5; other slots get placeholders so index - 6
                            // still names the slot.
                            if ((GameWorld.menuOffsetX + entryX > 148 && entryX + GameWorld.menuOffsetX < 308 && (!GameWorld.isStanceActive() || GameWorld.stance != 3 || GameWorld.stanceLevel != 2)) || GameWorld.menuPage == 4 || GameWorld.menuPage == 5) {
                                int gearBase = 0;
                                // Slots after the fourth, and every slot on page 5, read their
                                // gear mode from base 4.
                                if (k > 3) {
                                    gearBase = 4;
                                }
                                if (GameWorld.menuPage == 5) {
                                    gearBase = 4;
                                }
                                final int gearMode = GameWorld.getGearMode(gearBase);
                                int shiftX = 0;
                                int shiftY = 0;
                                // On page 4 the first four slots at or past gearMode % 6 are
                                // hidden. Example: gearMode 8 gives 2, so slots 2 and 3 get
                                // placeholders.
                                if (GameWorld.menuPage == 4 && k < 4 && k >= gearMode % 6) {
                                    this.addRect(-10, -10, 5, 5, 53);
                                }
                                else {
                                    // Compact pages 4 and 5 nudge each slot box by a pattern
                                    // chosen by gearMode % 6. Example: gearMode 8 gives 2, so slot
                                    // 1 moves 20 right and 30 down.
                                    if (GameWorld.isCompact && (GameWorld.menuPage == 4 || GameWorld.menuPage == 5)) {
                                        if (gearMode % 6 == 1) {
                                            shiftX += 55;
                                            shiftY += 30;
                                        }
                                        else if (gearMode % 6 == 2) {
                                            shiftY += 30;
                                            if (k == 0) {
                                                shiftX -= 20;
                                            }
                                            else if (k == 1) {
                                                shiftX += 20;
                                            }
                                        }
                                        else if (gearMode % 6 == 3) {
                                            if (((k > 3) ? (k - 4) : k) == 2 && (GameWorld.menuPage == 4 || GameWorld.menuPage == 5)) {
                                                shiftX += 75;
                                            }
                                            if (k == 0 || k == 2) {
                                                shiftX -= 20;
                                            }
                                            else if (k == 1) {
                                                shiftX += 20;
                                            }
                                        }
                                        else if (gearMode % 6 == 4) {
                                            if (k == 0 || k == 2) {
                                                shiftX -= 20;
                                            }
                                            else if (k == 1 || k == 3) {
                                                shiftX += 20;
                                            }
                                        }
                                        // A failing count lookup leaves ammo at 0, which takes the
                                        // low-count branch below.
                                        int ammo = 0;
                                        try {
                                            if (GameWorld.menuPage == 4) {
                                                ammo = GameWorld.getAmmo();
                                            }
                                            else if (GameWorld.menuPage == 5) {
                                                ammo = GameWorld.getCount("Coin");
                                            }
                                        }
                                        catch (Exception ex) {}
                                        // Four or fewer adds 10 to the right shift (1, then 9).
                                        // Example continued: slot 1 with gearMode 8 and ammo 3
                                        // ends at shiftX 30 and shiftY 30.
                                        if (ammo <= 4) {
                                            ++shiftX;
                                            shiftX += 9;
                                        }
                                    }
                                    // Compact pages 4 and 5 take their slot boxes from entries 174
                                    // on, the rest from 150 on.
                                    if (GameWorld.isCompact && (GameWorld.menuPage == 4 || GameWorld.menuPage == 5)) {
                                        this.addSpriteRect(35, k + 174, 53, GameWorld.menuOffsetX + shiftX, shiftY, 0, 0);
                                    }
                                    else {
                                        this.addSpriteRect(35, k + 150, 53, GameWorld.menuOffsetX + shiftX, shiftY, 0, 0);
                                    }
                                }
                            }
                            else {
                                this.addRect(-10, -10, 5, 5, 53);
                            }
                        }
                        final int rowCount = GameWorld.getRowCount(GameWorld.menuPage, GameWorld.menuSub);
                        // Pages 0 and 1 need a ready cooldown and page 2 a charge; stance 3 allows
                        // rows in every case.
                        TouchMenu.allowToggle = true;
                        if (GameWorld.menuPage == 0 || GameWorld.menuPage == 1) {
                            TouchMenu.allowToggle = GameWorld.isCooldownReady(GameWorld.stanceArg);
                        }
                        if (GameWorld.menuPage == 2) {
                            TouchMenu.allowToggle = GameWorld.isCharged(GameWorld.stanceArg);
                        }
                        if (GameWorld.stance == 3) {
                            TouchMenu.allowToggle = true;
                        }
                        // Row boxes follow the slots only when rows are allowed and the menu is
                        // empty, at stance level 2, or stuck.
                        if (TouchMenu.allowToggle && (GameWorld.isEmpty || GameWorld.stanceLevel == 2 || GameWorld.isStuck)) {
                            for (int k = 0; k < rowCount; ++k) {
                                this.addRectFromSprite(35, k + 16, 53);
                            }
                        }
                        // This upgrade box, key code 48, is the rectangle dispatchTouch expects at
                        // index slotCount + 6 on compact pages 4 and 5.
                        if ((GameWorld.menuPage == 4 || GameWorld.menuPage == 5) && GameWorld.isCompact && GameWorld.isUpgradeEnabled() && !GameWorld.isDirty && !GameWorld.isInCombat() && !GameWorld.isStunned()) {
                            this.addRectFromSprite(35, 630, 48);
                        }
                        // Hold button 0 from entry 8 of layout 35.
                        this.addSpriteRectScaled(0, 35, 8, 0);
                        this.setFlags(true, true);
                        this.addNavButtons();
                    }
                    else if (currentScreenKind() == 12) {
                        this.setFlags(true, true);
                        this.addNavButtons();
                    }
                    else if (currentScreenKind() == 13) {
                        GameWorld.menuChoice = -1;
                        this.setFlags(false, true);
                        this.addSpriteRectAt(44, 5, 53);
                        this.addSpriteRectAt(44, 6, 53);
                    }
                    else if (currentScreenKind() == 11) {
                        this.setFlags(true, true);
                        this.addNavButtons();
                    }
                    else if (currentScreenKind() == 10) {
                        // Kind 10 only clears the pick and redrawNeeded; the following update then
                        // reports kind 0 and builds the real menu.
                        GameWorld.menuPick = -1;
                        TouchMenu.redrawNeeded = false;
                    }
                    else if (currentScreenKind() == 2) {
                        // Kind 2: which choice boxes appear depends on the stance kind when
                        // neither lock is set; with a lock set the boxes from entries 4 and 8 are
                        // always offered.
                        GameWorld.pendingAction = -1;
                        if (!GameWorld.isLockedA && !GameWorld.isLockedB) {
                            if (3 == GameWorld.getStanceKind()) {
                                this.addSpriteRectAt(40, 5, 53);
                                this.addSpriteRectAt(40, 11, 53);
                            }
                            else if (4 == GameWorld.getStanceKind()) {
                                this.addSpriteRectAt(40, 4, 53);
                                this.addSpriteRectAt(40, 9, 53);
                            }
                            else if (2 == GameWorld.getStanceKind() || 5 == GameWorld.getStanceKind()) {
                                this.addSpriteRectAt(40, 4, 53);
                                this.addSpriteRectAt(40, 8, 53);
                                this.addSpriteRectAt(40, 9, 53);
                            }
                        }
                        else {
                            this.addSpriteRectAt(40, 4, 53);
                            this.addSpriteRectAt(40, 8, 53);
                            if (!GameWorld.isLockedA && !GameWorld.isLockedB) {
                                this.addSpriteRectAt(40, 9, 53);
                            }
                        }
                    }
                    else if (currentScreenKind() == 3 || currentScreenKind() == 4) {
                        setButton(5, 0, 0, 320, 240, 1);
                    }
                    else if (currentScreenKind() == 7) {
                        // Kinds 6 and 7 offer one box from entry 94, moved with the menu's
                        // horizontal offset.
                        this.addSpriteRect(35, 94, 53, GameWorld.menuOffsetX, 0, 0, 0);
                    }
                    else if (currentScreenKind() == 6) {
                        this.addSpriteRect(35, 94, 53, GameWorld.menuOffsetX, 0, 0, 0);
                    }
                    else if (currentScreenKind() == 8) {
                        this.setFlags(true, true);
                        this.addNavButtons();
                    }
                    else if (currentScreenKind() != 5) {
                        if (currentScreenKind() == 9) {
                            GameWorld.pendingAction = -1;
                            GameWorld.pendingCancel = false;
                            if (!GameWorld.isLockedA && !GameWorld.isLockedB) {
                                if (3 == GLLib.getStanceKind()) {
                                    this.addSpriteRectAt(40, 5, 53);
                                    this.addSpriteRectAt(40, 11, 53);
                                }
                                else if (4 == GLLib.getStanceKind()) {
                                    this.addSpriteRectAt(40, 4, 53);
                                    this.addSpriteRectAt(40, 9, 53);
                                }
                                else if (2 == GLLib.getStanceKind() || 5 == GameWorld.getStanceKind()) {
                                    this.addSpriteRectAt(40, 4, 53);
                                    this.addSpriteRectAt(40, 8, 53);
                                    this.addSpriteRectAt(40, 9, 53);
                                }
                            }
                            else {
                                this.addSpriteRectAt(40, 4, 53);
                                this.addSpriteRectAt(40, 8, 53);
                                this.addSpriteRectAt(40, 9, 53);
                            }
                        }
                        else if (currentScreenKind() == 1) {
                            // Kind 1: one box per row from layout 38, then only the right corner
                            // button.
                            for (int rowCount = GameWorld.getRowCount(GameWorld.menuPage, GameWorld.menuSub), k = 0; k < rowCount; ++k) {
                                this.addRectFromSprite(38, k + 18, 53);
                            }
                            this.setFlags(false, true);
                            this.addNavButtons();
                        }
                    }
                    // The corner buttons are placed again whichever sub-state was built above.
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    final int hit = this.dispatchTouch();
                    // A miss outside kinds 3, 6 and 8 checks the two arrow sprites; the later test
                    // wins if both report a hit.
                    if (hit < 0 && currentScreenKind() != 6 && currentScreenKind() != 3 && currentScreenKind() != 8) {
                        if (isSpriteHit(35, 54, 0, 0, 20, 20)) {
                            GameWorld.isFirstArrow = true;
                            GameWorld.isSecondArrow = false;
                        }
                        if (isSpriteHit(35, 56, 0, 0, 20, 20)) {
                            GameWorld.isSecondArrow = true;
                            GameWorld.isFirstArrow = false;
                        }
                    }
                    // A miss clears whichever field the current kind uses: action, pick or choice.
                    if (hit < 0 && (currentScreenKind() == 2 || currentScreenKind() == 9)) {
                        GameWorld.pendingAction = -1;
                    }
                    if (hit < 0 && currentScreenKind() == 1) {
                        GameWorld.menuPick = -1;
                    }
                    if (hit < 0 && currentScreenKind() == 13) {
                        GameWorld.menuChoice = -1;
                    }
                }
                break;
            }
            case 34: {
                if (this.screenChanged) {
                    this.setFlags(false, true);
                    for (int k = 0; k < ((GameWorld.itemCountA < GameWorld.itemCountB) ? GameWorld.itemCountA : GameWorld.itemCountB); ++k) {
                        this.addSpriteRectAt(41, k + 9, 53);
                    }
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 35: {
                if (this.screenChanged) {
                    if (currentScreenKind() == 3) {
                        this.setFlags(true, true);
                        // Kind 3: twelve boxes from layout 46, each with its own key code, so a
                        // release presses that code while a press sets detailIndex to the box's
                        // index.
                        this.addRectFromSprite(46, 8, 49);
                        this.addRectFromSprite(46, 9, 50);
                        this.addRectFromSprite(46, 10, 51);
                        this.addRectFromSprite(46, 11, 52);
                        this.addRectFromSprite(46, 12, 53);
                        this.addRectFromSprite(46, 13, 54);
                        this.addRectFromSprite(46, 14, 55);
                        this.addRectFromSprite(46, 15, 56);
                        this.addRectFromSprite(46, 16, 57);
                        this.addRectFromSprite(46, 17, 42);
                        this.addRectFromSprite(46, 18, 48);
                        this.addRectFromSprite(46, 19, 35);
                    }
                    else if (currentScreenKind() == 5) {
                        this.setFlags(false, true);
                        this.addSpriteRectAt(47, 5, 53);
                    }
                    else if (currentScreenKind() == 6) {
                        this.setFlags(false, true);
                        for (int k = 0; k < 2; ++k) {
                            this.addSpriteRectAt(11, k + 8, 53);
                        }
                    }
                    else if (currentScreenKind() == 1) {
                        this.setFlags(false, true);
                        this.addSpriteRectAt(44, 5, 53);
                        this.addSpriteRectAt(44, 6, 53);
                    }
                    else {
                        this.setFlags(true, true);
                    }
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    final int hit = this.dispatchTouch();
                    // A miss clears the action on kind 6, the choice on kind 1 and the detail
                    // index on kinds 3 and 5.
                    if (currentScreenKind() == 6 && hit < 0) {
                        GameWorld.pendingAction = -1;
                    }
                    if (currentScreenKind() == 1 && hit < 0) {
                        GameWorld.menuChoice = -1;
                    }
                    if ((currentScreenKind() == 3 || currentScreenKind() == 5) && hit < 0) {
                        GameWorld.detailIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 36: {
                if (this.screenChanged) {
                    this.setFlags(false, true);
                    this.addNavButtons();
                    // Twelve boxes from entries 1 to 12 of layout 3, all with key code 53; a
                    // touched box's index becomes selectedIndex.
                    this.addRectFromSprite(3, 1, 53);
                    this.addRectFromSprite(3, 2, 53);
                    this.addRectFromSprite(3, 3, 53);
                    this.addRectFromSprite(3, 4, 53);
                    this.addRectFromSprite(3, 5, 53);
                    this.addRectFromSprite(3, 6, 53);
                    this.addRectFromSprite(3, 7, 53);
                    this.addRectFromSprite(3, 8, 53);
                    this.addRectFromSprite(3, 9, 53);
                    this.addRectFromSprite(3, 10, 53);
                    this.addRectFromSprite(3, 11, 53);
                    this.addRectFromSprite(3, 12, 53);
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 37: {
                if (this.screenChanged) {
                    // Screen 37 only places the corner buttons as the showLeft and showRight flags
                    // currently stand.
                    this.addNavButtons();
                }
                if (this.tickCounter < 0) {
                    this.handleButtons();
                    if (this.dispatchTouch() < 0) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // Runs after every screen case once the pad list is ready and hoverStage is 0.
        if (TouchMenu.listReady && TouchMenu.listReady && TouchMenu.hoverStage == 0) {
            // Binary search for the pad entry (id 1000).
            int found = -1;
            int low = 0;
            int high = this.itemTotal;
            while (high > low) {
                // Midpoint of the remaining range of entry indices; each entry's id sits at six
                // times its index.
                final int mid = low + (high - low >> 1);
                final int value = this.sortedItems[mid * 6];
                if (1000 > value) {
                    low = mid;
                }
                else {
                    if (1000 < value) {
                        high = mid;
                        continue;
                    }
                    found = mid;
                    break;
                }
            }
            // The pad counts as hovered when its entry exists and carries bit 0x4, set by the
            // screen-18 press or drag pass.
            final boolean hovered = found >= 0 && (this.sortedItems[found * 6 + 5] & 0x4) != 0x0;
            if (hovered) {
                // Same sector computation as angleSector, but from the stored lastX and lastY
                // without writing them.
                final int dy = this.lastY - 175;
                final int dx = this.lastX - 67;
                int numerator;
                int denominator;
                int base;
                if (dx < 0 && dy < 0) {
                    denominator = -dx;
                    numerator = -dy;
                    base = 6;
                }
                else if (dx < 0) {
                    numerator = -dx;
                    denominator = dy;
                    base = 3;
                }
                else if (dy < 0) {
                    numerator = dx;
                    denominator = -dy;
                    base = 9;
                }
                else {
                    numerator = dy;
                    denominator = dx;
                    base = 0;
                }
                int sector;
                if (denominator < 30 && numerator < 30) {
                    sector = -9999;
                }
                else if (denominator != 0) {
                    final int slope = (numerator << 16) / denominator;
                    if (slope <= 37837) {
                        sector = TouchMenu.angleBounds[base];
                    }
                    else if (slope <= 113511) {
                        sector = TouchMenu.angleBounds[base + 1];
                    }
                    else {
                        sector = TouchMenu.angleBounds[base + 2];
                    }
                }
                else {
                    sector = TouchMenu.angleBounds[base + 2];
                }
                // A changed sector releases the previously held key and presses the new one; a
                // dead-zone result of -9999 releases without pressing.
                TouchMenu.hoverTarget = sector;
                if (TouchMenu.hoverPrev != TouchMenu.hoverTarget) {
                    if (TouchMenu.hoverPrev >= 0) {
                        TouchMenu.game.releaseButton(TouchMenu.hoverPrev);
                    }
                    TouchMenu.hoverPrev = TouchMenu.hoverTarget;
                    if (TouchMenu.hoverTarget >= 0) {
                        TouchMenu.game.pressButton(TouchMenu.hoverPrev);
                    }
                }
            }
            else {
                // Not hovered: both keys are released if held and the hover returns to -1.
                if (TouchMenu.hoverTarget >= 0) {
                    TouchMenu.game.releaseButton(TouchMenu.hoverTarget);
                }
                if (TouchMenu.hoverPrev >= 0) {
                    TouchMenu.game.releaseButton(TouchMenu.hoverPrev);
                }
                TouchMenu.hoverPrev = (TouchMenu.hoverTarget = -1);
            }
        }
    }

    /**
     * Stores the drag point and mode 2 for update, sets the two corner flags on GameWorld and
     * forwards the point to TouchInput.
     */
    final void onPointerDragged(final int x, final int y) {
        // Strict bounds: A needs x 1 to 29 and y 279 to 318; B needs x 1 to 41 and y 211 to 239.
        GameWorld.isAltKeyA = (y > 278 && y < 319 && x < 30 && x > 0);
        GameWorld.isAltKeyB = (x > 0 && x < 42 && y < 240 && y > 210);
        final int[] pair = pair(x, y);
        final int first = pair[0];
        final int second = pair[1];
        this.pointerX = first;
        this.pointerY = second;
        this.touchMode = 2;
        TouchInput.drag(this.pointerX, this.pointerY);
    }

    final void onPointerReleased(final int x, final int y) {
        // On release the corner flags use looser tests, are set before TouchInput.release runs,
        // and are forced false after it.
        GameWorld.isAltKeyA = (y > 278 && x > 30);
        GameWorld.isAltKeyB = (x < 42 && y > 240);
        final int[] pair = pair(x, y);
        final int first = pair[0];
        final int second = pair[1];
        this.pointerX = first;
        this.pointerY = second;
        // Mode 1 lets handleButtons and dispatchTouch fire tap buttons and rectangles on the next
        // update.
        this.touchMode = 1;
        TouchInput.release(this.pointerX, this.pointerY);
        GameWorld.isAltKeyB = (GameWorld.isAltKeyA = false);
    }

    final void onPointerPressed(final int x, final int y) {
        GameWorld.isAltKeyA = (y > 278 && y < 319 && x < 30 && x > 0);
        GameWorld.isAltKeyB = (x > 0 && x < 42 && y < 240 && y > 210);
        final int[] pair = pair(x, y);
        final int first = pair[0];
        final int second = pair[1];
        this.pointerX = first;
        this.pointerY = second;
        // Mode 0 marks a fresh press, the only mode in which dispatchTouch raises
        // selectionChanged.
        this.touchMode = 0;
        TouchInput.press(this.pointerX, this.pointerY);
    }

    static {
        TouchMenu.redrawNeeded = false;
        TouchMenu.dragging = false;
        TouchMenu.allowToggle = true;
        // Fourteen rows with fixed key codes in column 4 and state 0, so no button is active until
        // a layout calls setButton; resetButtons keeps column 4, and no method here writes it, so
        // these codes hold for the whole run.
        TouchMenu.buttons = new int[][] { { -1, -1, -1, -1, 48, 0, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0, 0 }, { -1, -1, -1, -1, 50, 0, 0, 0 }, { -1, -1, -1, -1, 51, 0, 0, 0 }, { -1, -1, -1, -1, 52, 0, 0, 0 }, { -1, -1, -1, -1, 53, 0, 0, 0 }, { -1, -1, -1, -1, 54, 0, 0, 0 }, { -1, -1, -1, -1, 55, 0, 0, 0 }, { -1, -1, -1, -1, 56, 0, 0, 0 }, { -1, -1, -1, -1, 57, 0, 0, 0 }, { -1, -1, -1, -1, 35, 0, 0, 0 }, { -1, -1, -1, -1, 42, 0, 0, 0 }, { -1, -1, -1, -1, -6, 0, 0, 0 }, { -1, -1, -1, -1, -7, 0, 0, 0 } };
        TouchMenu.selectionChanged = false;
        TouchMenu.lastSelected = 0;
        // Indices 0 to 11 run clockwise from the right, three per quadrant, as angleSector reads
        // them.
        TouchMenu.angleBounds = new int[] { 54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54 };
        TouchMenu.listReady = false;
        TouchMenu.hoverTarget = -1;
        TouchMenu.hoverPrev = -1;
        // -1 keeps the hover block idle until screen 18 builds its kind-0 layout.
        TouchMenu.hoverStage = -1;
        TouchMenu.selectedSlot = -1;
    }
}
