/*
 * Turns touch events into key presses and releases on the game engine, screen by screen. The three
 * onTouch methods only buffer the latest event (position plus press, move or release state), and
 * update, run once per frame, consumes it. Each update first fires any delayed button action and
 * sends the key releases queued on the previous call. It then compares the engine's game state and
 * the sub-state from getSubState with the last ones, and on a change wipes the shared button
 * table, region list and entry list so the per-state branch can register new rectangles from
 * sprite layout data. Hit-testing then runs through handleButtonTouch (14 static rows bound to
 * fixed key codes) and handleRegionTouch (up to 33 rectangles that also write selection fields on
 * GameEngine), and in game state 18 a pad entry holds direction keys computed from the touch
 * angle.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * Touch input routing for menus and in-game screens.
 *
 * Each screen registers touch regions and buttons for its current sub-state.
 * Every frame the current touch is hit-tested against them and turned into
 * key presses and releases on the game.
 */
public final class MenuInputHandler {
    /**
     * Receives every keyPressed and keyReleased call this class makes, whether it comes from
     * buttons, regions, the delay system or the joystick pad.
     */
    private static GameEngine game;

    /**
     * Created lazily by getInstance and not replaced afterwards, so update and the onTouch methods
     * always act on the same buffers.
     */
    private static MenuInputHandler instance;

    // Indices of the entries that are not yet used, in display order
    private static int[] selectedIndices = new int[5];

    // Set when a store category or item is selected
    static boolean dirty = false;
    private static boolean active = false;
    // Set when a store option is selected, cleared on category or item selection
    static boolean pressed = false;
    // Whether the store options of the current product can be selected
    static boolean enabled = true;

    /*
     * Button table — 8 ints per entry:
     *   [0..3] = x, y, width, height
     *   [4] = key code
     *   [5] = state: 0=off, 1=idle, 2=held
     *   [6] = touch type: 0=hold (press on touch, release on lift),
     *                     1=tap (fires on lift), 2=slide (fires while moving)
     *   [7] = delay frames before firing (0 = instant)
     */
    private static int[][] buttons = new int[][]{
        {-1, -1, -1, -1, 48, 0, 0, 0},  // '0'
        {-1, -1, -1, -1, 49, 0, 0, 0},  // '1'
        {-1, -1, -1, -1, 50, 0, 0, 0},  // '2'
        {-1, -1, -1, -1, 51, 0, 0, 0},  // '3'
        {-1, -1, -1, -1, 52, 0, 0, 0},  // '4'
        {-1, -1, -1, -1, 53, 0, 0, 0},  // '5'
        {-1, -1, -1, -1, 54, 0, 0, 0},  // '6'
        {-1, -1, -1, -1, 55, 0, 0, 0},  // '7'
        {-1, -1, -1, -1, 56, 0, 0, 0},  // '8'
        {-1, -1, -1, -1, 57, 0, 0, 0},  // '9'
        {-1, -1, -1, -1, 35, 0, 0, 0},  // '#'
        {-1, -1, -1, -1, 42, 0, 0, 0},  // '*'
        {-1, -1, -1, -1, -6, 0, 0, 0},  // Left softkey
        {-1, -1, -1, -1, -7, 0, 0, 0},  // Right softkey
    };

    // Set when a press lands on a different region than the previous press
    public static boolean selectionChanged = false;
    /**
     * Region index of the previous press (touch state 0), compared in handleRegionTouch to raise
     * selectionChanged. It starts at 0, so a first press on region 0 does not raise the flag, and
     * moves never update it.
     */
    private static int lastSelected = 0;

    // Key codes for the 12 joystick directions, three per quadrant
    private static int[] directionTable = {
        54, 57, 56, 56, 55, 52,
        52, 49, 50, 50, 51, 54
    };

    // Set while the joystick list entry is registered
    public static boolean listReady = false;

    // Joystick direction key under the finger and the one currently held (-1 = none)
    private static int hoverTarget = -1;
    /**
     * Both hold -1 when idle and can also hold -9999 from the dead zone. The pad block in update
     * only presses or releases values of 0 or more, so the dead-zone value is never sent to the
     * game.
     */
    private static int lastHoverTarget = -1;

    /**
     * Gates the pad block at the end of update, which runs only while this is 0. It starts at -1,
     * so the pad stays inactive until the sub-state 0 setup of game state 18 sets it to 0, and
     * nothing in this class changes it after that.
     */
    private static int gateFrames = -1;

    // Direction key currently held by the pad area (-1 = none)
    private static int lastTouchedKey = -1;

    private int screenCounter;
    /**
     * Number of filled 5-int slots in regions. Every add method stops at 33, and clearRegions sets
     * the count back to 0.
     */
    private int regionCount;
    /**
     * Region under the latest press or move, written by handleRegionTouch. A release only fires a
     * key when it lands on this same region; the value is -1 after clearRegions.
     */
    private int hitIndex;

    // Last seen game state and sub-state, used to detect screen changes
    private int lastMode = -1;
    /**
     * Sub-state from getSubState at the last update. A difference counts as a screen change even
     * when the game state stays the same, which is how dialogs and confirm prompts get their own
     * layouts.
     */
    private int lastSubMode = -1;
    private int lastExtra = -1;
    /**
     * True only for the update call that detected a change. The per-state branches use it to
     * register their buttons and regions once instead of on every frame.
     */
    private boolean stateChanged = true;

    // -- Delayed action system --
    private boolean[] pendingActions = new boolean[14];
    /**
     * While true, update counts delayFrames down and returns at once, so no touch, key release or
     * screen change is processed until the delayed action has fired.
     */
    private boolean delayActive = false;
    private int delayFrames = -1;
    /**
     * Selects what fires when the delay ends: 1 presses the key of delayButton and applies
     * delayFlags, and 2 presses pendingKey and queues its release.
     */
    private int delayKind = 0;
    /**
     * Gate for hit-testing. resetTouch sets it to -1 and every update without a screen change
     * decrements it, so once resetTouch has run, the `tickCounter < 0` checks in update pass on
     * every frame.
     */
    private int tickCounter = 0;
    private boolean wasRendering = false;

    // Delayed button fire parameters
    private int delayButton = -1;
    /**
     * Value written to the button's state column when the delay ends. In delayFlags, bit 1 resets
     * the touch, bit 2 writes this value and bit 4 queues the key release.
     */
    private int delayState = -1;
    private int delayFlags = 0;

    // Region table: [x, y, w, h, action] x 33 entries (165 ints)
    private int[] regions = new int[165];
    private int regionOffset = 0;
    /**
     * Key that is pressed and queued for release when a delay of kind 2 expires.
     */
    private int pendingKey = 0;
    /**
     * Raised when game state 7 is entered. The first gated frame that takes a branch checking it
     * clears buttons or regions once, then lowers it.
     */
    private boolean needsReset = false;

    // List entries: [id, x, y, w, h, flags] x 33 entries
    private int[] items = new int[198];
    /**
     * Number of 6-int entries in items. It is zeroed on every screen change, and the state 18
     * setup then adds the pad entry.
     */
    private int itemCount = 0;

    /**
     * touchState seen by the last entry pass in state 18. It starts at -9999, so the first idle
     * frame clears every touched mark; later idle frames skip the clearing until a new press, move
     * or release.
     */
    private int lastPressMode = -9999;

    /**
     * Point from which the pad block at the end of update computes the direction. Both the state
     * 18 entry pass and getAngleSector write it.
     */
    private int pressX = -9999;
    private int pressY = -9999;

    /**
     * Id of the entry that a release landed on in the state 18 entry pass, or -1. It is reset to
     * -1 at the start of each pass.
     */
    private int hitItemId = -1;

    private Marker[] widgets = new Marker[33];
    private boolean showLeftSoftkey = false;
    private boolean showRightSoftkey = false;
    private boolean rebuildNeeded = false;

    // Touch event buffer: -1 = none, 0 = press, 1 = release, 2 = move
    private int touchState = -1;
    /**
     * Position of the buffered touch event, or -9999 when there is none, which lies far outside
     * the rectangles this class places.
     */
    private int touchX;
    private int touchY;

    /**
     * Only getInstance calls this. The coordinates start at the -9999 sentinel and touchState at
     * -1, so no hit test reacts before the first touch event.
     */
    private MenuInputHandler(GameEngine game2) {
        game = game2;
        touchX = -9999;
        touchY = -9999;
    }

    /*
     * Marks the button bound to the given key so that its key release
     * is sent on the next update.
     */
    private void queueAction(int key) {
        // Matches by key code, so a region firing 53 queues the release of row 5 and a region
        // firing -7 queues row 13. The first matching row wins, and a key with no row queues
        // nothing. update sends the release on its next call, so the game sees the press and the
        // release on consecutive frames.
        for (int i = 0; i < 14; i++) {
            if (buttons[i][4] == key) {
                pendingActions[i] = true;
                return;
            }
        }
    }

    // Switches a button off.
    private static void resetButton(int index) {
        // State 0 makes handleButtonTouch skip the row; the rest of the row is left as it is.
        buttons[index][5] = 0;
    }

    /**
     * Singleton factory.
     */
    public static MenuInputHandler getInstance(GameEngine game2) {
        // The GameEngine passed on the first call is kept and later arguments are ignored. game is
        // static, so all input goes to that one instance.
        if (instance == null) {
            instance = new MenuInputHandler(game2);
        }
        return instance;
    }

    /**
     * Register a rectangular touch zone. The region always fires key 53.
     */
    private void addRegion(int x, int y, int w, int h, int key) {
        // When the table is full the call is dropped without notice, so regions registered past
        // the 33rd never exist and handleRegionTouch never returns their indices.
        if (this.regionCount < 33) {
            // Each region takes five ints: x, y, width, height and key. The third region
            // (regionCount 2) fills slots 10 to 14.
            int slot = this.regionCount * 5;
            this.regions[slot] = x;
            this.regions[slot + 1] = y;
            this.regions[slot + 2] = w;
            this.regions[slot + 3] = h;
            this.regions[slot + 4] = 53;  // action key
            this.regionCount++;
        }
    }

    // Places and enables a button with the given touch type.
    private static void setButton(int idx, int x, int y, int w, int h, int touchType) {
        buttons[idx][0] = x;
        buttons[idx][1] = y;
        buttons[idx][2] = w;
        buttons[idx][3] = h;
        // State 1 means enabled but not held. Column 7 (delay) is not written here, so it keeps
        // the 0 that clearButtons writes on each screen change.
        buttons[idx][5] = 1;
        buttons[idx][6] = touchType;
    }

    /*
     * Register a touch region sized from a sprite frame.
     * Adds padding to the frame size, centers the region on the layout
     * element's position and shifts it by the given offset.
     */
    private void addImageRegion(int imageId, int spriteIdx, int actionKey, int ox, int oy, int px, int py) {
        // Look up the layout element
        short[] record = GameEngine.layouts[imageId][spriteIdx];
        // Layout records give the element centre in [2] and [3], the sprite group in [5] and the
        // frame in [7]. The frame's first module, from getGlyphType(frame, 0), supplies the width
        // and height.
        short spriteGroup = record[5];
        short frame = record[7];
        short centerX = record[2];
        short centerY = record[3];

        // Query frame dimensions and add padding
        BitmapFont sheet = GameEngine.sprites[spriteGroup];
        int module = sheet.getGlyphType(frame, 0);
        // Padding is added to the full width and height and the region stays centred, so each side
        // grows by half the padding. Example: a 40x30 frame centred at (200, 100) with padding 40,
        // 40 and offset (-10, 0) gives width 80, height 70 and top-left (200 - 40 - 10, 100 - 35)
        // = (150, 65).
        int width = sheet.getFrameWidth(module) + px;
        int height = sheet.getFrameHeight(module) + py;

        if (this.regionCount < 33) {
            int slot = this.regionCount * 5;
            this.regions[slot] = centerX - width / 2 + ox;
            this.regions[slot + 1] = centerY - height / 2 + oy;
            this.regions[slot + 2] = width;
            this.regions[slot + 3] = height;
            this.regions[slot + 4] = actionKey;
            this.regionCount++;
        }
    }

    /**
     * Toggle softkey button visibility for the current screen.
     */
    private void setSoftkeys(boolean leftShown, boolean rightShown) {
        // Only records the flags. The softkey rows are placed or switched off when updateSoftkeys
        // runs, so a change takes effect only after that call.
        this.showLeftSoftkey = leftShown;
        this.showRightSoftkey = rightShown;
    }

    /*
     * Infer the sub-state of the current screen from game flags.
     * Returns -1 for screens without sub-states.
     */
    private static int getSubState() {
        // Defaults to -1. Only game state 18 reaches the final return with another value; every
        // other handled state returns from its own branch, and unmatched conditions fall through
        // to -1.
        int subState = -1;
        if (GameEngine.gameState == 18) {
            // An open dialog takes priority over the loading checks, so sub-state 2 wins even
            // while entries are still pending.
            if (GameEngine.dialog != null) {
                return 2;
            }

            // Sub-state 0 or 1 (chosen by pickMode) requires nothing pending, loading at step 0,
            // no dialog and a player state other than 116; if any of these fails the result is 3.
            if (GameEngine.pendingCount <= 0 && GameEngine.loadingStep == 0 && GameEngine.dialog == null && GameEngine.player.state != 116) {
                subState = GameEngine.pickMode ? 1 : 0;
            } else {
                subState = 3;
            }
        } else {
            // States 7, 3 and 13 share one rule: 0 while a confirm prompt is shown, 1 otherwise.
            if (GameEngine.gameState == 7) {
                return GameEngine.confirmShown ? 0 : 1;
            }
            if (GameEngine.gameState == 3) {
                return GameEngine.confirmShown ? 0 : 1;
            }

            if (GameEngine.gameState == 13) {
                return GameEngine.confirmShown ? 0 : 1;
            }

            if (GameEngine.gameState == 8) {
                // Checked in order, and the first match wins: a dialog without a blocking tutorial
                // gives 4, a scrolling list 5, list speed 6, the first tutorial step 2, then 0
                // with a prompt or 1 without. Example with no dialog and no tutorial: listScroll
                // 268 is a multiple of 134 and listSpeed is 0, so the result is 1; listScroll 100
                // gives 5.
                subState = GameEngine.dialog != null && !GameEngine.tutorialBlocking ? 4 : (GameEngine.listScroll % 134 != 0 ? 5 : (GameEngine.listSpeed != 0 ? 6 : (GameEngine.isTutorial() && GameEngine.tutorialStep == 0 ? 2 : (GameEngine.confirmShown ? 0 : 1))));
                return subState;
            }

            // The store checks run in this order and the first match wins. If none matches, the
            // method falls through to -1.
            if (GameEngine.gameState == 31) {
                if (GameEngine.tutorialPopup) {
                    return 12;
                }
                if (GameEngine.storeFocus == 3) {
                    return 13;
                }

                // Still scrolling
                if (GameEngine.storeScroll % 121 != 0 && ((GameEngine.storeScroll - 34) % 121 != 0 || GameEngine.storeCategory != 4 && GameEngine.storeCategory != 5)) {
                    // The list counts as resting on multiples of 121, and in categories 4 and 5
                    // also on multiples of 121 plus 34. Example: category 4 starts at -208; -208 %
                    // 121 is -87, but (-208 - 34) % 121 is 0, so the list is resting and this
                    // branch is skipped.
                    return 5;
                }
                // Tutorial step and phase pairs map to fixed sub-states: 4/2 without a prompt
                // gives 11, 2/0 gives 3, 3/2 with an active dialog 4, 1/0 6, 3/0 8 and 2/2 7. They
                // are tested before storeFocus, so a tutorial match overrides the normal layout.
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 4 && GameEngine.tutorialPhase == 2 && !GameEngine.confirmShown) {
                    return 11;
                }
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 2 && GameEngine.tutorialPhase == 0) {
                    return 3;
                }
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 3 && GameEngine.tutorialPhase == 2 && GameEngine.dialog != null && GameEngine.dialog.isActive()) {
                    return 4;
                }
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 1 && GameEngine.tutorialPhase == 0) {
                    return 6;
                }
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 3 && GameEngine.tutorialPhase == 0) {
                    return 8;
                }
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 2 && GameEngine.tutorialPhase == 2) {
                    return 7;
                }
                if (GameEngine.storeFocus == 0 || GameEngine.storeFocus == 1) {
                    // dirty turns a selection into sub-state 10. The update branch for 10 clears
                    // dirty, so the following frame returns 0 and the change check rebuilds the
                    // store regions for the new category or item.
                    return GameEngine.confirmShown ? 2 : (dirty ? 10 : 0);
                }
                if (GameEngine.storeFocus == 2) {
                    return GameEngine.confirmShown ? 9 : 1;
                }
            }

            if (GameEngine.gameState == 9) {
                // 0 without a prompt; with a prompt, 2 for message 97 and 1 for any other message.
                return !GameEngine.confirmShown ? 0 : (GameEngine.messageId != 97 ? 1 : 2);
            }

            if (GameEngine.gameState == 22) {
                // An open dialog or an unfinished overlay gives 8 first. The tutorial checks come
                // next, so step 0 after leaving the store (prevState 31) gives 7 rather than 3.
                if (GameEngine.dialog != null || GameEngine.overlayShown && !GameEngine.overlayDone) {
                    return 8;
                }
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 0 && GameEngine.dialog == null && GameEngine.prevState == 31) {
                    return 7;
                }
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 0) {
                    return 3;
                }
                if (GameEngine.isTutorial() && GameEngine.tutorialStep == 1) {
                    return 4;
                }
                if (!GameEngine.confirmShown) {
                    // Without a prompt, the result is 2 while more pages follow, and 5 on the last
                    // page or when hasNextPage is false.
                    return !GameEngine.isLastPage() && GameEngine.hasNextPage ? 2 : 5;
                }
                // Prompts for messages 546, 550 and 552 give 1 and message 575 gives 6; other
                // prompts fall through to -1.
                if (GameEngine.messageId == 546 || GameEngine.messageId == 550 || GameEngine.messageId == 552) {
                    return 1;
                }
                if (GameEngine.messageId == 575) {
                    return 6;
                }
            }

            if (GameEngine.gameState == 35) {
                // Online state 3 gives 3 and states 4 to 6 give 5. State 1 gives 6 with a prompt
                // and 1 without; any other online state gives -1.
                if (GameEngine.onlineState == 3) {
                    return 3;
                }
                if (GameEngine.onlineState == 5 || GameEngine.onlineState == 4 || GameEngine.onlineState == 6) {
                    return 5;
                }
                if (GameEngine.onlineState == 1) {
                    return GameEngine.confirmShown ? 6 : 1;
                }
            }
        }

        return subState;
    }

    /*
     * Hit-tests the current touch against all enabled buttons and sends
     * the matching key presses and releases.
     */
    private void handleButtonTouch() {
        // The buffered point is read once, so every row in the loop is tested against the same
        // coordinates, even after one of them calls resetTouch.
        int x = this.touchX;
        int y = this.touchY;

        // With no buffered event nothing changes, and held buttons stay held until an event says
        // otherwise.
        if (this.touchState == -1) {
            return;
        }

        // Rows are tested in table order, and overlapping buttons can all react. Once a row fires
        // and calls resetTouch, later rows see touchState -1: bounds can still send them to idle
        // or release them, but they cannot press or fire from the same event.
        for (int i = 0; i < buttons.length; i++) {
            int type = buttons[i][6];
            boolean isOn = buttons[i][5] > 0;
            if (!isOn) {
                continue;
            }

            switch (type) {

                // Hold — key down while the finger is on the button
                case 0 -> {
                    // Bounds are inclusive on all four edges, unlike regions. Example: the right
                    // softkey at (400, 275, 80, 45) accepts x from 400 to 480 and y from 275 to
                    // 320.
                    if (x < buttons[i][0] || x > buttons[i][0] + buttons[i][2] || y < buttons[i][1] || y > buttons[i][1] + buttons[i][3]) {

                        // Release if finger moved out of bounds
                        if (buttons[i][5] == 2) {
                            // Only a held button is released, so sliding off a hold button
                            // releases its key before the finger lifts.
                            int key = buttons[i][4];
                            game.keyReleased(key);
                        }
                        buttons[i][5] = 1;
                        continue;
                    }

                    // Lifted inside bounds — release the key
                    if (this.touchState == 1) {
                        // A lift inside releases the key and consumes the event, so no later row
                        // reacts to this lift.
                        int key = buttons[i][4];
                        game.keyReleased(key);
                        this.touchState = -1;
                        buttons[i][5] = 1;
                        this.resetTouch();
                        continue;
                    }

                    // Finger down inside bounds — press the key once
                    if (this.touchState == 2 || this.touchState == 0) {
                        // The press is sent only on the change from idle to held; further move
                        // events inside keep the button held without sending the key again.
                        if (buttons[i][5] != 2) {
                            int key = buttons[i][4];
                            game.keyPressed(key);
                        }

                        buttons[i][5] = 2;
                    }
                }

                // Tap — fires when the finger is lifted inside the button
                case 1 -> {
                    // Leaving a tap button before lifting cancels it: the button returns to idle
                    // and nothing is sent.
                    if (x < buttons[i][0] || x > buttons[i][0] + buttons[i][2] || y < buttons[i][1] || y > buttons[i][1] + buttons[i][3]) {
                        buttons[i][5] = 1;
                        continue;
                    }

                    // A lift inside fires the tap. Without a delay the key is pressed now, the
                    // event consumed and the release queued, so update sends the release on its
                    // next call.
                    if (this.touchState == 1) {

                        // Arm the delay timer — button fires after delayFrames ticks
                        if (buttons[i][7] > 0) {
                            // With a delay the event stays in the buffer and the button keeps its
                            // state. When the delay ends, update presses the key, consumes the
                            // touch, sets state 1 and queues the release (flags 7).
                            this.delayActive = true;
                            this.delayKind = 1;
                            this.delayFrames = buttons[i][7];
                            this.delayButton = i;
                            this.delayState = 1;
                            this.delayFlags = 7;      // reset touch | set state | queue release
                            continue;
                        }
                        int key = buttons[i][4];
                        game.keyPressed(key);
                        this.resetTouch();
                        buttons[i][5] = 1;
                        this.queueAction(buttons[i][4]);
                        continue;
                    }

                    // A finger down or moving inside only marks the button as held; nothing is
                    // sent until the lift.
                    if (this.touchState == 2 || this.touchState == 0) {
                        buttons[i][5] = 2;
                    }
                }

                // Slide — fires when the finger moves over the button
                case 2 -> {
                    if (x < buttons[i][0] || x > buttons[i][0] + buttons[i][2] || y < buttons[i][1] || y > buttons[i][1] + buttons[i][3]) {
                        buttons[i][5] = 1;
                        continue;
                    }

                    // Slide buttons fire on move events only; a press inside just marks them held.
                    if (this.touchState == 2) {
                        if (buttons[i][7] > 0) {
                            this.delayActive = true;
                            this.delayKind = 1;
                            this.delayFrames = buttons[i][7];
                            this.delayButton = i;
                            this.delayState = 1;
                            this.delayFlags = 7;      // reset touch | set state | queue release
                        } else {
                            int key = buttons[i][4];
                            game.keyPressed(key);
                            this.resetTouch();
                            this.queueAction(buttons[i][4]);
                            buttons[i][5] = 1;
                        }
                    }

                    // After an immediate fire, resetTouch has set touchState to -1, so the button
                    // stays idle. After arming a delay, the move event is still buffered and the
                    // button is marked held.
                    if (this.touchState == 2 || this.touchState == 0) {
                        buttons[i][5] = 2;
                    }
                }
            }
        }
    }

    /**
     * Zeros out all button entries except the key code (col 4).
     */
    private static void clearButtons() {
        // Position and size become 0, state 0 (off), touch type 0 (hold) and delay 0. Only the key
        // code survives, so each row keeps its binding across screens.
        for (int i = 0; i < buttons.length; i++) {
            for (int col = 0; col < buttons[i].length; col++) {
                if (col != 4) {
                    buttons[i][col] = 0;
                }
            }
        }
    }

    /**
     * Clears all registered regions and resets the hit index.
     */
    private void clearRegions() {
        // The region data stays in the array; only the count matters, because hit tests read the
        // first regionCount slots.
        this.regionCount = 0;
        this.hitIndex = -1;
        this.regionOffset = 0;
    }

    /**
     * Walks the region table and checks if the current touch position falls inside any registered
     * region. Returns the index of the first hit, or -1 if nothing was touched, and updates the
     * game's selection for the current screen.
     */
    private int handleRegionTouch() {
        int x = this.touchX;
        int y = this.touchY;
        if (this.touchState == -1) {
            return -1;
        }

        // Walk region table checking for rect hit
        int offset = 0;
        // Linear scan in which the first containing region wins, so earlier registrations take
        // priority where rectangles overlap. Left and top edges are inclusive, right and bottom
        // exclusive: region (100, 50, 40, 20) covers x 100-139 and y 50-69.
        int index = 0;
        int hit;
        while (true) {
            if (index >= this.regionCount) {
                hit = -1;
                break;
            }
            int left = this.regions[offset++];
            int top = this.regions[offset++];
            int width = this.regions[offset++];
            int height = this.regions[offset++];
            // Skips the key slot, since only the rectangle decides the hit.
            offset++;
            if (x >= left && y >= top && x < left + width && y < top + height) {
                hit = index;
                break;
            }

            index++;
        }

        // A miss returns -1 without touching any selection field. The callers in update reset
        // menuIndex, confirmChoice or a similar field when they see a negative result.
        if (hit < 0) {
            return hit;
        }

        switch (this.touchState) {

            // Press or move — update the selection
            case 0, 2 -> {
                // Only a press, not a move, updates lastSelected, so selectionChanged reports taps
                // on new regions rather than drags across them.
                if (this.touchState == 0) {
                    if (hit != lastSelected) {
                        selectionChanged = true;
                    }
                    lastSelected = hit;
                }
                // A press or move records the region so that the matching release can fire. The
                // game state decides which selection field receives the index.
                this.hitIndex = hit;
                // Region 0 is the first of the two confirm icons that update registers for state 3
                // and selects choice 1; the second icon gives 0.
                if (GameEngine.confirmShown && GameEngine.gameState == 3) {
                    if (hit == 0) {
                        GameEngine.confirmChoice = 1;
                    } else {
                        GameEngine.confirmChoice = 0;
                    }
                } else if (GameEngine.gameState == 7) {
                    // With skipMenu set, the selection is forced to 0 and the method returns
                    // before the confirm, grid, shortcut and pickMode handling.
                    if (GameEngine.skipMenu) {
                        GameEngine.menuIndex = 0;
                        return hit;
                    }
                    if (GameEngine.confirmShown) {
                        if (hit == 0) {
                            GameEngine.confirmChoice = 1;
                        } else {
                            GameEngine.confirmChoice = 0;
                        }
                    } else if (hit >= 3) {
                        // Regions 0-2 are shortcut icons and regions 3 onward are the 12 grid
                        // cells registered in update, so hit 5 selects cell 2. moveSelection
                        // receives the old and the new index before menuIndex is overwritten.
                        GameEngine.moveSelection(GameEngine.menuIndex, hit - 3);
                        if (GameEngine.menuIndex != hit - 3) {
                            GameEngine.menuIndex = hit - 3;
                        }
                    } else {
                        GameEngine.shortcutIndex = hit;
                        GameEngine.shortcutPressed = true;
                    }
                    // Collects, in order, the indices of entries whose used flag is false and
                    // picks the hit-th one. Example: used = {true, false, false, true, false}
                    // gives {1, 2, 4}, so hit 1 sets pickedIndex to 2. selectedIndices holds five
                    // indices.
                    if (GameEngine.pickMode) {

                        // Map the touched position to the index of the matching unused entry
                        int count = 0;
                        for (int i = 0; i < GameEngine.used.length; i++) {
                            if (!GameEngine.used[i]) {
                                selectedIndices[count++] = i;
                            }
                        }

                        GameEngine.pickedIndex = selectedIndices[hit];
                    }
                } else if (GameEngine.gameState == 18) {
                    // Region 0 sets leftChosen; any other region clears it.
                    if (hit == 0) {
                        GameEngine.leftChosen = true;
                    } else {
                        GameEngine.leftChosen = false;
                    }
                } else if (GameEngine.gameState == 13) {
                    if (GameEngine.confirmShown) {
                        GameEngine.confirmChoice = hit;
                    } else {
                        GameEngine.menuIndex = hit;
                    }
                } else if (GameEngine.gameState == 9) {
                    if (!GameEngine.confirmShown) {
                        GameEngine.menuIndex = hit;
                    } else {
                        if (hit == 0) {
                            GameEngine.confirmChoice = 1;
                        } else {
                            GameEngine.confirmChoice = 0;
                        }
                    }
                } else if (GameEngine.gameState == 11) {
                    GameEngine.menuIndex = hit;
                } else if (GameEngine.gameState == 36) {
                    GameEngine.menuIndex = hit;
                } else if (GameEngine.gameState == 22) {
                    // Sub-states 1 and 6 are confirm prompts (region 0 gives 1, others 0).
                    // Sub-states 2, 5 and 7 write the region index to menuIndex, and other
                    // sub-states leave the selection alone.
                    if (this.getSubState() != 1 && this.getSubState() != 6) {
                        if (this.getSubState() != 7 && this.getSubState() != 5) {
                            if (this.getSubState() == 2) {
                                GameEngine.menuIndex = hit;
                            }
                        } else {
                            GameEngine.menuIndex = hit;
                        }
                    } else if (hit == 0) {
                        GameEngine.confirmChoice = 1;
                    } else {
                        GameEngine.confirmChoice = 0;
                    }
                } else if (GameEngine.gameState == 8) {
                    if (this.getSubState() == 1) {
                        // The level list only takes hits inside (33, 30, 420, 380) whose index is
                        // below the list length. A touch outside the box clears the highlight but
                        // keeps menuIndex.
                        if (GameEngine.isTouched(33, 30, 420, 380)) {
                            if (hit < GameEngine.levelList.length) {
                                GameEngine.menuIndex = hit;
                            }
                        } else {
                            GameEngine.levelHighlight = -1;
                        }
                    } else {
                        GameEngine.confirmChoice = hit;
                    }
                } else if (GameEngine.gameState == 15) {
                    GameEngine.menuIndex = hit;
                } else if (GameEngine.gameState == 26) {
                    GameEngine.menuIndex = hit;
                } else if (GameEngine.gameState == 31) {
                    if (this.getSubState() == 0) {

                        // Regions: 6 categories, then the category's items, then the item's options
                        int categoryItems = GameEngine.getItemCount(GameEngine.storeCategory);
                        // Hit indices follow the registration order in update: 6 category regions,
                        // then one per item of the category, then one per option. Example with 8
                        // items and 3 options: hits 0-5 pick a category, 6-13 set storeItem to hit
                        // - 6, and 14-16 set storeOption to hit - 14.
                        int optionCount = GameEngine.getOptionCount(GameEngine.storeCategory, GameEngine.storeItem);
                        if (hit < 6) {
                            // Switching category resets the item, focus, scroll and option
                            // animation and plays sound 25. Touching the current category only
                            // sets dirty, which still triggers the sub-state 10 round that
                            // rebuilds the regions.
                            if (GameEngine.storeCategory != hit) {
                                GameEngine.categoryAnim = 0;
                                GameEngine.storeItem = 0;
                                GameEngine.storeFocus = 0;
                                GameEngine.storeCategory = hit;
                                // Categories 4 and 5 start at -208, which getSubState treats as
                                // resting because it is 34 past a multiple of 121; the other
                                // categories start at 0.
                                if (hit != 4 && GameEngine.storeCategory != 5) {
                                    GameEngine.storeScroll = 0;
                                } else {
                                    GameEngine.storeScroll = -208;
                                }
                                GameEngine.optionScroll = 0;
                                GameEngine.optionTarget = 0;
                                GameEngine.optionAnim = 0;
                                dirty = true;
                                pressed = false;
                                GameEngine.playSound(25);
                            } else {
                                dirty = true;
                            }
                        } else if (hit < 6 + categoryItems) {
                            // Outside categories 4 and 5, an item only responds inside (205, 44,
                            // 260, 360), the same x span 205-465 that update uses to decide which
                            // items get real regions. pressed is cleared in either case.
                            if (GameEngine.isTouched(205, 44, 260, 360) || GameEngine.storeCategory == 4 || GameEngine.storeCategory == 5) {
                                GameEngine.storeFocus = 1;
                                GameEngine.storeItem = hit - 6;
                                // The sound and dirty only follow a change of item, so pressing
                                // the same item again does not rebuild the layout.
                                if (GameEngine.lastStoreItem != GameEngine.storeItem) {
                                    GameEngine.playSound(25);
                                    GameEngine.lastStoreItem = GameEngine.storeItem;
                                    dirty = true;
                                }
                            }
                            pressed = false;
                        } else if (GameEngine.storeCategory != 4 && GameEngine.storeCategory != 5) {
                            if (hit < 6 + categoryItems + optionCount) {
                                // A disabled option clears storeOption instead of selecting it.
                                if (enabled) {
                                    GameEngine.storeOption = hit - (categoryItems + 6);
                                    pressed = true;
                                } else {
                                    GameEngine.storeOption = -1;
                                }
                            }
                        } else if (GameEngine.eventMode) {
                            // In event mode for categories 4 and 5, the region at index 6 +
                            // categoryItems requests use of the selection.
                            if (hit == 6 + categoryItems) {
                                GameEngine.useRequested = true;
                            }
                        }
                    } else if (this.getSubState() == 2 || this.getSubState() == 9) {
                        // Purchase prompt regions: region 0 confirms (choice 1), regions 2 and
                        // above set purchaseMode 1 with choice 0, and region 1 depends on bj() and
                        // the busy flags.
                        if (hit == 0) {
                            GameEngine.confirmChoice = 1;
                        } else if (hit == 1) {
                            if (4 == GameEngine.bj()) {
                                GameEngine.confirmChoice = 0;
                            } else if (3 == GameEngine.bj()) {
                                GameEngine.confirmChoice = 0;
                                GameEngine.purchaseMode = 0;
                            } else if (GameEngine.purchaseBusy || GameEngine.restoreBusy || 2 != GameEngine.bj() && 5 != GameEngine.bj()) {
                                if (2 == GameEngine.bj() || 5 == GameEngine.bj() || 1 == GameEngine.bj()) {
                                    GameEngine.purchaseStarted = false;
                                    GameEngine.confirmChoice = 0;
                                    GameEngine.purchaseMode = 0;
                                }
                            } else {
                                GameEngine.purchaseStarted = true;
                                GameEngine.confirmChoice = -1;
                                GameEngine.purchaseMode = 0;
                            }

                        } else {
                            GameEngine.purchaseMode = 1;
                            GameEngine.confirmChoice = 0;
                        }
                    } else if (this.getSubState() == 13) {
                        GameEngine.dialogChoice = hit;
                    } else {
                        // Other store sub-states write the index straight into storeOption.
                        GameEngine.storeOption = hit;
                    }
                } else if (GameEngine.gameState == 26) {
                    GameEngine.menuIndex = hit;
                } else if (GameEngine.gameState == 34) {
                    GameEngine.menuIndex = hit;
                } else if (GameEngine.gameState == 21) {
                    GameEngine.menuIndex = hit;
                } else if (GameEngine.gameState == 16) {
                    // States 16 and 17 register their left arrow first, so region 0 raises
                    // leftPressed and any other region raises rightPressed; neither flag is
                    // cleared here.
                    if (hit == 0) {
                        GameEngine.leftPressed = true;
                    } else {
                        GameEngine.rightPressed = true;
                    }
                } else if (GameEngine.gameState == 17) {
                    if (hit == 0) {
                        GameEngine.leftPressed = true;
                    } else {
                        GameEngine.rightPressed = true;
                    }
                } else if (GameEngine.gameState == 35) {
                    // The keypad and single-icon sub-states write the index to keypadIndex. For
                    // the keypad, index 0 is the '1' key and index 11 the '#' key, following the
                    // registration order in update.
                    if (this.getSubState() == 3) {
                        GameEngine.keypadIndex = hit;
                    } else if (this.getSubState() == 5) {
                        GameEngine.keypadIndex = hit;
                    } else if (this.getSubState() == 6) {
                        if (hit == 0) {
                            GameEngine.confirmChoice = 1;
                        } else {
                            GameEngine.confirmChoice = 0;
                        }
                    } else if (this.getSubState() == 1) {
                        GameEngine.dialogChoice = hit;
                    }
                }

                return hit;
            }

            // Touch released — fire the region's key if it is the pressed region
            case 1 -> {
                // A lift fires only on the region that took the last press or move. Lifting over
                // another region drops the event through resetTouch, so dragging from one item to
                // another and releasing cancels.
                if (this.hitIndex == hit) {
                    int left = this.regions[hit * 5];
                    int top = this.regions[hit * 5 + 1];
                    int width = this.regions[hit * 5 + 2];
                    int height = this.regions[hit * 5 + 3];
                    // This recheck uses strict comparisons, so a lift exactly on the left or top
                    // edge finds the region but sends no key.
                    if (this.touchX > left && this.touchY > top && this.touchX < left + width && this.touchY < top + height) {
                        int key = this.regions[hit * 5 + 4];
                        // The press goes out now and queueAction schedules the release for the
                        // next update, giving a one-frame key tap.
                        game.keyPressed(key);
                        this.queueAction(this.regions[hit * 5 + 4]);
                    }

                    return hit;
                }

                // Released over another region — reset
                this.resetTouch();
                return hit;
            }
        }

        return hit;
    }

    /**
     * Places or disables the left and right softkey buttons according to the current visibility
     * flags.
     */
    private void updateSoftkeys() {
        // rebuildNeeded false is the normal path. The left softkey sits over layout element (15,
        // 9) in game state 18 and in the bottom-left 80x45 corner elsewhere; when hidden, row 12
        // is switched off. Rows 12 and 13 carry the softkey key codes -6 and -7.
        if (!this.rebuildNeeded) {
            if (this.showLeftSoftkey) {
                if (GameEngine.gameState == 18) {
                    this.addWidget(12, 15, 9, 1);
                } else {
                    this.addRegionAt(12, 0, 275, 80, 45);
                }
            } else {
                resetButton(12);
            }
        } else if (this.showLeftSoftkey) {
            this.addRegionAt(12, 0, 0, 0, 0);
        } else {
            resetButton(12);
            this.rebuildNeeded = false;
        }

        // The right softkey always takes the bottom-right 80x45 corner. Both placements are tap
        // buttons, and repeated calls write identical values, so calling this twice leaves the
        // same table as calling it once.
        if (this.showRightSoftkey) {
            this.addRegionAt(13, 400, 275, 80, 45);
        } else {
            resetButton(13);
        }
    }

    /*
     * Check if the current touch hits a layout element of group 35.
     * The hit area is the frame size enlarged by 20 pixels.
     */
    private static boolean isTouchOnIcon(int layout, int element, int offsetX, int offsetY, int padX, int padY) {
        // The 20 extra pixels are added to width and height without moving the corner, so the area
        // grows only right and down: a 40x30 frame centred at (100, 50) gives (80, 35, 60, 50).
        int[] rect = new int[4];
        short[] record = GameEngine.layouts[35][element];
        short spriteGroup = record[5];
        short frame = record[7];
        short centerX = record[2];
        short centerY = record[3];
        BitmapFont sheet = GameEngine.sprites[spriteGroup];
        int module = sheet.getGlyphType(frame, 0);
        int width = sheet.getFrameWidth(module);
        int height = sheet.getFrameHeight(module);
        rect[0] = centerX - width / 2;
        rect[1] = centerY - height / 2;
        rect[2] = width + 20;
        rect[3] = height + 20;
        return GameEngine.isTouched(rect[0], rect[1], rect[2], rect[3]);
    }

    /*
     * Register a touch region sized from a sprite frame (centered on position).
     * Same as addImageRegion() but without offset and padding; the region always fires key 53.
     */
    private void addIconRegion(int imageId, int spriteIdx, int actionKey) {
        // Example: a 60x40 frame centred at (240, 160) becomes region (210, 140, 60, 40).
        short[] record = GameEngine.layouts[imageId][spriteIdx];
        short spriteGroup = record[5];
        short frame = record[7];
        short centerX = record[2];
        short centerY = record[3];
        BitmapFont sheet = GameEngine.sprites[spriteGroup];
        int module = sheet.getGlyphType(frame, 0);
        int width = sheet.getFrameWidth(module);
        int height = sheet.getFrameHeight(module);

        if (this.regionCount < 33) {
            int slot = this.regionCount * 5;
            this.regions[slot] = centerX - width / 2;
            this.regions[slot + 1] = centerY - height / 2;
            this.regions[slot + 2] = width;
            this.regions[slot + 3] = height;
            this.regions[slot + 4] = 53;
            this.regionCount++;
        }
    }

    /*
     * Place a button over a layout element, sized from its sprite frame.
     */
    private void addWidget(int slot, int resourceId, int spriteIdx, int actionType) {
        int[] rect = new int[4];
        short[] record = GameEngine.layouts[resourceId][spriteIdx];
        short spriteGroup = record[5];
        short frame = record[7];
        short centerX = record[2];
        short centerY = record[3];

        // Elements of sprite group 20 are measured with sprite sheet 20
        BitmapFont sheet;
        if (GameEngine.spriteGroups[spriteGroup] == 20) {
            sheet = GameEngine.sprites[20];
        } else {
            sheet = GameEngine.sprites[spriteGroup];
        }

        int module = sheet.getGlyphType(frame, 0);
        int width = sheet.getFrameWidth(module);
        int height = sheet.getFrameHeight(module);

        // Convert from sprite center to top-left corner
        rect[0] = centerX - width / 2;
        rect[1] = centerY - height / 2;
        rect[2] = width;
        rect[3] = height;

        // The row's key binding is unchanged; only its rectangle, state 1 and touch type are set,
        // so the widget fires the key of that row.
        setButton(slot, rect[0], rect[1], rect[2], rect[3], actionType);
    }

    /**
     * Simple rectangle hit test — returns true if (x,y) falls inside the given bounding box
     * (exclusive edges).
     */
    private static boolean isInsideRect(int x, int y, int x1, int y1, int x2, int y2) {
        // Strict on all four edges: for box (10, 10, 20, 20), the point (10, 15) is outside and
        // (29, 29) is inside.
        return x > x1 && y > y1 && x < x1 + x2 && y < y1 + y2;
    }

    /*
     * Register a touch region sized from a sprite frame.
     * Uses the frame index stored in the layout element directly.
     */
    private void addFixedRegion(int imageId, int spriteIdx, int actionKey) {
        short[] record = GameEngine.layouts[imageId][spriteIdx];
        short spriteGroup = record[5];
        short centerX = record[2];
        short centerY = record[3];
        // Here record[6] serves as the frame index directly, without the getGlyphType module
        // lookup that the other helpers apply to record[7].
        short frame = record[6];
        BitmapFont sheet = GameEngine.sprites[spriteGroup];
        int width = sheet.getFrameWidth(frame);
        int height = sheet.getFrameHeight(frame);

        if (this.regionCount < 33) {
            int slot = this.regionCount * 5;
            this.regions[slot] = centerX - width / 2;
            this.regions[slot + 1] = centerY - height / 2;
            this.regions[slot + 2] = width;
            this.regions[slot + 3] = height;
            this.regions[slot + 4] = actionKey;
            this.regionCount++;
        }
    }

    // Places a tap button (touch type 1).
    private void addRegionAt(int idx, int x, int y, int w, int h) {
        // Used for the softkeys; the row keeps its own key code.
        setButton(idx, x, y, w, h, 1);
    }

    /**
     * Wraps the coordinates in a new two-element array, which the touch handlers unpack straight
     * away.
     */
    private static int[] makePoint(int x, int y) {
        return new int[]{x, y};
    }

    // Checks whether the current touch is on layout element 7 of group 6.
    private static boolean isTouchOnBar(int layout, int element) {
        // The rectangle is rebuilt from the layout data on every call, without padding.
        int[] rect = new int[4];
        short[] record = GameEngine.layouts[6][7];
        short spriteGroup = record[5];
        short frame = record[7];
        short centerX = record[2];
        short centerY = record[3];
        BitmapFont sheet = GameEngine.sprites[spriteGroup];
        int module = sheet.getGlyphType(frame, 0);
        int width = sheet.getFrameWidth(module);
        int height = sheet.getFrameHeight(module);
        rect[0] = centerX - width / 2;
        rect[1] = centerY - height / 2;
        rect[2] = width;
        rect[3] = height;
        return GameEngine.isTouched(rect[0], rect[1], rect[2], rect[3]);
    }

    /*
     * Maps a touch position to a joystick direction key around the pad
     * centre (82, 239). Each quadrant is split into three 30° sectors using
     * the slopes tan(30°) and tan(60°) in 16.16 fixed point.
     * Returns -9999 inside the 15-pixel dead zone.
     */
    private int getAngleSector(int touchX, int touchY) {
        // Stores the point in pressX/pressY as a side effect; the pad block at the end of update
        // also reads them.
        this.pressY = touchY;
        this.pressX = touchX;
        int dy = this.pressY - 239;
        int dx = this.pressX - 82;
        int run;
        int rise;
        int sector;
        // Each quadrant is folded into the first. run is the distance along the quadrant's first
        // axis, rise the distance across it, and sector picks the quadrant's three entries in
        // directionTable. Examples: (182, 239) gives run 100, rise 0, sector 0, so key 54; (82,
        // 139) gives sector 9, run 100, rise 0, so key 50; (32, 239) gives sector 3 with run 0, so
        // key 52.
        if (dx < 0 && dy < 0) {
            run = -dx;
            rise = -dy;
            sector = 6;
        } else if (dx < 0) {
            rise = -dx;
            run = dy;
            sector = 3;
        } else if (dy < 0) {
            run = -dy;
            rise = dx;
            sector = 9;
        } else {
            run = dx;
            rise = dy;
            sector = 0;
        }
        int key;
        // The dead zone is a square, since run and rise must both be under 15. (92, 249), with
        // offsets 10 and 10, returns -9999, while (92, 259), with rise 20, gives key 56.
        if (run < 15 && rise < 15) {
            key = -9999;
        } else if (run != 0) {
            // Example: run 100 and rise 100 give 65536, between the two limits, so the middle
            // entry (key 57 in sector 0); run 100 and rise 50 give 32768, so the first entry.
            int slope = (rise << 16) / run;
            if (slope <= 37837) {
                key = directionTable[sector];
            } else if (slope <= 113511) {
                key = directionTable[sector + 1];
            } else {
                key = directionTable[sector + 2];
            }
        } else {
            // A run of 0 with a rise of at least 15 lies straight along the second axis and takes
            // the steepest entry, which also avoids dividing by zero.
            key = directionTable[sector + 2];
        }
        return key;
    }

    /**
     * Also sets tickCounter to -1, which opens the hit-test gates in update. It is called after
     * each fired touch so that the same event cannot fire twice.
     */
    public final void resetTouch() {
        this.touchX = -9999;
        this.touchY = -9999;
        this.touchState = -1;
        this.tickCounter = -1;
    }

    /**
     * Per-frame update: runs delayed button actions, sends queued key releases, detects
     * screen changes, rebuilds the touch layout of the current screen and hit-tests the touch.
     */
    public final void update() {

        // ── Delayed action counter ──
        if (this.delayActive) {
            // Countdown example: armed with 3, the next three calls leave 2, 1 and 0 and return,
            // and the fourth reaches -1 and fires.
            this.delayFrames--;
            if (this.delayFrames >= 0) {
                return;  // Not expired yet
            }

            // Delay expired — execute the deferred action
            this.delayActive = false;
            // Kind 1 presses the stored button's key, then applies the flag bits.
            if (this.delayKind == 1) {
                int button = this.delayButton;

                int key = buttons[button][4];
                game.keyPressed(key);

                // Apply reset flags from delayFlags (set when delay was armed)
                if ((this.delayFlags & 1) != 0) {
                    this.resetTouch();
                }

                if ((this.delayFlags & 2) != 0) {
                    buttons[button][5] = this.delayState;
                }

                if ((this.delayFlags & 4) != 0) {
                    this.queueAction(buttons[button][4]);
                }
            } else if (this.delayKind == 2) {
                int key = this.pendingKey;
                game.keyPressed(key);
                this.queueAction(this.pendingKey);
            }
        }

        // ── Send the key releases queued by queueAction() ──
        for (int i = 0; i < 14; i++) {
            // Releases queued by queueAction during the previous update go out now. touchState is
            // cleared as well, so a touch event that arrived in between is discarded.
            if (this.pendingActions[i]) {
                int key = buttons[i][4];
                game.keyReleased(key);
                this.touchState = -1;
                this.pendingActions[i] = false;
            }
        }

        // ── Detect a change of screen or sub-state ──
        boolean changed = false;

        // A screen change is a different game state or a different sub-state. Both are read once
        // here, before any hit test of this frame can change the engine.
        int mode = GameEngine.gameState;
        int subState = getSubState();
        if (mode != this.lastMode) {
            this.lastMode = mode;
            changed = true;
        }

        if (subState != this.lastSubMode) {
            this.lastSubMode = subState;
            changed = true;
        }

        if (-1 != this.lastExtra) {
            this.lastExtra = -1;
            changed = true;
        }

        this.stateChanged = changed;

        // ── State transition — reset all input state for the new screen ──
        if (this.stateChanged) {
            // Everything registered for the old screen is dropped: the touch buffer, regions, all
            // button rows, list entries and GLLib's key states. Releases already queued in
            // pendingActions are kept.
            this.resetTouch();
            this.clearRegions();
            clearButtons();
            this.itemCount = 0;
            this.screenCounter = 0;

            GLLib.clearKeyStates();

            // Hide all softkeys — the per-state branch below will re-enable the needed ones
            this.setSoftkeys(false, false);

            // Switch off all 14 buttons
            for (int i = 0; i < buttons.length; i++) {
                resetButton(i);
            }
        } else {
            this.tickCounter--;
        }

        // ── Per-state layout setup and hit-testing ──
        switch (this.lastMode) {

            // Game state 3 registers the two confirm icons of layout 2 (elements 6 and 7) only
            // while the prompt is shown and neither locked nor hidden; otherwise it places one
            // full-screen tap button on row 5. A frame with no region hit resets confirmChoice to
            // -1.
            case 3 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    if (this.getSubState() == 0) {
                        GameEngine.confirmChoice = -1;
                        if (!GameEngine.pauseLocked && !GameEngine.pauseHidden && GameEngine.confirmShown) {
                            for (int i = 0; i < 2; i++) {
                                this.addIconRegion(2, i + 6, 53);
                            }
                        }
                    } else {
                        setButton(5, 0, 0, 480, 320, 1);
                    }
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.confirmChoice = -1;
                    }
                }
            }

            // Game state 4 only has the full-screen tap button, so any lift sends key 53.
            case 4 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    setButton(5, 0, 0, 480, 320, 1);
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                }
            }

            // Game state 7 rebuilds its touch layout on every gated frame rather than once, and
            // needsReset lets the first frame clear what the change left behind.
            case 7 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, false);
                    this.needsReset = true;
                    GameEngine.shortcutIndex = -1;
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    // With no blocking tutorial, no return from the store and no active dialog,
                    // only the left softkey widget (layout 36, element 149) is placed.
                    if (!GameEngine.tutorialBlocking && GameEngine.prevState != 31 && (GameEngine.dialog == null || !GameEngine.dialog.isActive())) {
                        if (this.needsReset) {
                            clearButtons();
                            this.needsReset = false;
                        }
                        this.addWidget(12, 36, 149, 1);
                    } else if (GLLib.isModeActive() && GameEngine.nextState == 13 || GameEngine.dialog == null || GameEngine.dialog.duration > 0 || !GameEngine.dialog.visible) {
                        if (GameEngine.isTutorial() && GameEngine.tutorialStep == 3 && GameEngine.tutorialPhase == 0) {
                            clearButtons();
                            // At tutorial step 3, phase 0, buttons are cleared each frame, and
                            // only grid element 99 is touchable, padded by 40 and shifted against
                            // the grid scroll.
                            this.addImageRegion(36, 99, 53, -GameEngine.gridScrollX, -GameEngine.gridScrollY, 40, 40);
                            this.handleRegionTouch();
                        } else {
                            if (this.getSubState() == 1) {
                                this.addIconRegion(36, 151, 53);
                                if (TouchInput.isAvailable()) {
                                    this.addIconRegion(36, 11, 53);
                                } else {
                                    // Placeholder off screen keeps the region indices stable
                                    this.addRegion(-10, -10, 5, 5, 53);
                                }
                                this.addIconRegion(36, 7, 53);
                                // Row 12 becomes the left softkey over element 13 of layout 36.
                                this.addWidget(12, 36, 13, 1);

                                // 12 grid cells
                                for (int i = 0; i < 12; i++) {
                                    // Grid cells become regions 3 to 14, after the three icons,
                                    // which is why handleRegionTouch subtracts 3 for the grid
                                    // index. They move with the grid through the negated scroll.
                                    this.addImageRegion(36, i + 51, 53, -GameEngine.gridScrollX, -GameEngine.gridScrollY, 30, 30);
                                }

                                // While the grid is in mode 1 or being dragged inside (0, 35, 476,
                                // 286), all regions are dropped, so the drag neither selects a
                                // cell nor fires a shortcut.
                                if (GameEngine.gridMode == 1 || GameEngine.dragging && GameEngine.isTouched(0, 35, 476, 286)) {
                                    this.clearRegions();
                                    GameEngine.shortcutPressed = false;
                                }

                                if (this.needsReset) {
                                    this.clearRegions();
                                    this.needsReset = false;
                                }

                                // Outside event mode, row 7 gets a 100x100 tap area at the
                                // top-left. In pickMode the regions are dropped and rows 2, 8 and
                                // 5 (keys 50, 56 and 53) become three tap buttons instead.
                                if (!GameEngine.eventMode) {
                                    if (!GameEngine.pickMode) {
                                        setButton(7, 0, 0, 100, 100, 1);
                                    } else {
                                        this.clearRegions();
                                        setButton(2, 250, 80, 100, 100, 1);
                                        setButton(8, 250, 180, 100, 100, 1);
                                        setButton(5, 350, 130, 100, 100, 1);
                                    }
                                    if (GameEngine.buttonsStale) {
                                        clearButtons();
                                        GameEngine.buttonsStale = false;
                                    }
                                }
                            } else {
                                // Sub-state 0, the confirm prompt, uses the two confirm icons of
                                // layout 11.
                                GameEngine.shortcutPressed = false;
                                for (int i = 0; i < 2; i++) {
                                    this.addIconRegion(11, i + 8, 53);
                                }
                            }
                            // A miss clears confirmChoice on the prompt and shortcutIndex
                            // otherwise.
                            if (this.handleRegionTouch() < 0) {
                                if (this.getSubState() == 0) {
                                    GameEngine.confirmChoice = -1;
                                } else {
                                    GameEngine.shortcutIndex = -1;
                                }
                            }
                        }
                    } else {
                        setButton(5, 0, 0, 480, 320, 1);
                    }
                    this.handleButtonTouch();
                }
            }

            case 8 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    // Sub-state 1 registers seven level regions from layout 34, shifted by
                    // listScroll, plus hold buttons on rows 4 and 6 (keys 52 and 54) that stay
                    // pressed while touched.
                    if (this.getSubState() == 1) {
                        this.setSoftkeys(true, true);
                        this.updateSoftkeys();

                        for (int i = 0; i < 7; i++) {
                            this.addImageRegion(34, i + 37, 53, GameEngine.listScroll, 0, 0, 0);
                        }

                        this.addWidget(4, 34, 218, 0);
                        this.addWidget(6, 34, 219, 0);

                        // menuIndex starts at -1 so that the level lookup below waits for the
                        // first hit.
                        GameEngine.menuIndex = -1;
                    } else if (this.getSubState() == 5) {
                        GameEngine.menuIndex = -1;
                    } else if (this.getSubState() != 6) {
                        if (this.getSubState() == 2) {
                            this.addIconRegion(39, 5, 53);
                        } else if (this.getSubState() == 4) {
                            setButton(5, 0, 0, 480, 320, 1);
                        } else {
                            // Messages 549, 552 and 575 show two icons from layout 40; other
                            // prompts show one icon from layout 39.
                            if (GameEngine.messageId == 549 || GameEngine.messageId == 552 || GameEngine.messageId == 575) {
                                this.addIconRegion(40, 12, 53);
                                this.addIconRegion(40, 6, 53);
                            } else {
                                this.addIconRegion(39, 5, 53);
                            }
                            GameEngine.confirmChoice = -1;
                        }
                    }
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();

                    int hit = this.handleRegionTouch();
                    if (GameEngine.menuIndex != -1) {
                        // The level lookup uses the chapter and the parity of the selection:
                        // chapter 2 with menuIndex 3 reads pairMap[2·2 + 1] = pairMap[5], and the
                        // info uses firstLevel + 3.
                        GameEngine.levelId = GameEngine.findLevel(LevelData.pairMap[(GameEngine.chapter << 1) + GameEngine.menuIndex % 2]);
                        GameEngine.levelInfo = GameEngine.getLevelInfo(GameEngine.chapter, GameEngine.firstLevel + GameEngine.menuIndex);
                        GameEngine.levelScore = GameEngine.getLevelScore();
                    }

                    if (hit < 0 && this.getSubState() != 1) {
                        GameEngine.confirmChoice = -1;
                    }
                }
            }

            case 9 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    if (this.getSubState() == 0) {
                        GameEngine.menuIndex = -1;

                        // Registers regions for min(listCount, listVisible) rows, e.g. 5 of 8
                        // entries. A row flagged in bit 31 keeps its index through an off-screen
                        // placeholder, so menuIndex still equals the row number.
                        for (int i = 0; i < (GameEngine.listCount < GameEngine.listVisible ? GameEngine.listCount : GameEngine.listVisible); i++) {

                            // Slots with the top bit set get an off-screen placeholder
                            if ((GameEngine.slotFlags[i] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                                this.addIconRegion(21, i + 17, 53);
                            } else {
                                this.addRegion(-10, -10, 5, 5, 53);
                            }
                        }

                        if (GameEngine.confirmShown) {
                            this.setSoftkeys(false, false);
                        } else {
                            this.setSoftkeys(true, true);
                        }
                    } else {
                        if (this.getSubState() == 1) {
                            setButton(5, 0, 0, 480, 320, 1);
                        } else if (this.getSubState() == 2) {
                            GameEngine.confirmChoice = -1;
                            for (int i = 0; i < 2; i++) {
                                this.addIconRegion(24, i + 7, 53);
                            }
                        }
                        if (GameEngine.confirmShown) {
                            this.setSoftkeys(false, false);
                        } else {
                            this.setSoftkeys(true, true);
                        }
                    }
                    this.updateSoftkeys();
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    int hit = this.handleRegionTouch();
                    if (hit < 0 && this.getSubState() == 0) {
                        GameEngine.menuIndex = -1;
                    }
                    if (hit < 0 && this.getSubState() == 2) {
                        GameEngine.confirmChoice = -1;
                    }
                }
            }

            case 11 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    GameEngine.menuIndex = -1;
                    // One icon region per visible row from layout 22, starting at element 15.
                    for (int i = 0; i < (GameEngine.listCount < GameEngine.listVisible ? GameEngine.listCount : GameEngine.listVisible); i++) {
                        this.addIconRegion(22, i + 15, 53);
                    }
                    this.setSoftkeys(false, true);
                    this.updateSoftkeys();
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            case 13 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    if (this.getSubState() == 1) {
                        GameEngine.menuIndex = -1;
                        this.addIconRegion(9, 5, 53);
                        // The second option drops by half the height of element 5 when there is no
                        // extra button, and the indices shift with it: with hasExtraButton the
                        // delete region is index 4, without it index 3.
                        this.addImageRegion(9, 6, 53, 0, GameEngine.hasExtraButton ? 0 : GameEngine.getLayoutHeight(9, 5) / 2, 0, 0);
                        this.addIconRegion(9, 7, 53);
                        if (GameEngine.hasExtraButton) {
                            this.addIconRegion(9, 8, 53);
                        }
                        if (GameEngine.canDelete) {
                            this.addFixedRegion(9, 18, 53);
                        } else {
                            this.addRegion(-10, -10, 5, 5, 53);
                        }
                        this.addFixedRegion(9, 10, 53);
                        // The last region fires -7, the right softkey code, instead of 53.
                        this.addFixedRegion(9, 11, -7);
                    } else {
                        GameEngine.confirmChoice = -1;
                        this.addIconRegion(12, 7, 53);
                        this.addIconRegion(12, 5, 53);
                    }
                    this.updateSoftkeys();
                }
                // State 13 only hit-tests regions; handleButtonTouch is not called here.
                if (this.tickCounter < 0 && this.handleRegionTouch() < 0) {
                    if (this.getSubState() == 1) {
                        GameEngine.menuIndex = -1;
                    } else {
                        GameEngine.confirmChoice = -1;
                    }
                }
            }

            case 14 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, true);
                    this.updateSoftkeys();
                    // One icon region from layout 23; a miss clears menuIndex.
                    this.addIconRegion(23, 10, 53);
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            case 15 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, true);
                    this.updateSoftkeys();
                    for (int i = 0; i < (GameEngine.listCount < GameEngine.listVisible ? GameEngine.listCount : GameEngine.listVisible); i++) {
                        this.addIconRegion(25, i + 12, 53);
                    }
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            case 16 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, true);
                    this.updateSoftkeys();
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    // These two padded regions are appended on every gated frame. Since the first
                    // matching region wins, the first pair decides the hit (0 for the left arrow,
                    // 1 for the right), and the table stops growing at 33.
                    this.addImageRegion(26, 8, 52, 0, 0, 40, 40);
                    this.addImageRegion(26, 6, 54, 0, 0, 40, 40);
                    this.handleButtonTouch();
                    this.handleRegionTouch();
                }
            }

            case 17 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, true);
                    this.updateSoftkeys();
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.addImageRegion(28, 7, 52, 0, 0, 40, 40);
                    this.addImageRegion(28, 5, 54, 0, 0, 40, 40);
                    this.handleButtonTouch();
                    this.handleRegionTouch();
                }
            }

            // In-game screen with the joystick pad
            case 18 -> {
                // Game state 18 is the only state that uses the entry list and the joystick pad.
                // Its setup differs per sub-state and ends with refreshLayout and the softkeys.
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, true);
                    if (this.getSubState() == 0) {
                        // A padded region over layout 15 element 9 that fires -6, the left softkey
                        // code.
                        this.addImageRegion(15, 9, -6, 0, 0, 20, 20);
                        if (!GameEngine.eventMode) {
                            // Outside event mode, row 11 ('*') gets a tap area in the top-left
                            // 100x100.
                            setButton(11, 0, 0, 100, 100, 1);
                        }
                        // The pad stays off (listReady false) while its entry is rebuilt;
                        // gateFrames 0 lets the pad block run once listReady is raised below.
                        listReady = false;
                        hoverTarget = -1;
                        lastHoverTarget = -1;
                        gateFrames = 0;

                        // Find the pad entry (id 1000), else a free entry, else append one
                        int slot = -1;
                        int offset = 0;
                        // Searches for an existing pad entry, then for an entry whose bit 1 is
                        // clear, then appends.
                        for (int i = 0; i < this.itemCount; i++) {
                            if (items[offset] == 1000) {
                                slot = i;
                                break;
                            }
                            offset += 6;
                        }
                        if (slot == -1) {
                            offset = 0;
                            for (int i = 0; i < this.itemCount; i++) {
                                if ((items[offset + 5] & 1) == 0) {
                                    slot = i;
                                    break;
                                }
                                offset += 6;
                            }
                        }
                        if (slot == -1 && this.itemCount < 33) {
                            slot = this.itemCount;
                            this.itemCount++;
                        }
                        if (slot >= 0) {
                            // The pad entry is the rectangle (-23, 134, 211, 211), whose centre
                            // (82.5, 239.5) matches the pad centre (82, 239) used for the angle.
                            // Flags 3 set bits 1 and 2, which the touch pass requires.
                            int base = slot * 6;
                            items[base + 0] = 1000;
                            items[base + 1] = -23;
                            items[base + 2] = 134;
                            items[base + 3] = 211;
                            items[base + 4] = 211;
                            items[base + 5] = 3;
                        }

                        // Sort the entries by id
                        int[] swap = new int[6];
                        // Exchange sort by id into ascending order, which the pad block's binary
                        // search depends on.
                        int first = 0;
                        for (int i = 0; i < this.itemCount - 1; i++) {
                            int second = first + 6;
                            for (int other = i + 1; other < this.itemCount; other++) {
                                if (items[first] > items[second]) {
                                    System.arraycopy(items, first, swap, 0, 6);
                                    System.arraycopy(items, second, items, first, 6);
                                    System.arraycopy(swap, 0, items, second, 6);
                                }
                                second += 6;
                            }
                            first += 6;
                        }
                        listReady = true;
                        // Hold buttons on rows 5, 0 and 10 (keys 53, 48 and '#') over layout 15
                        // elements 43, 41 and 45; row 0 is placed only in the listed player modes.
                        this.addWidget(5, 15, 43, 0);

                        if (GameEngine.player.isModeTwo() || GameEngine.player.isModeOne() || PlayerController.isAutoMode()) {
                            this.addWidget(0, 15, 41, 0);
                        }
                        this.addWidget(10, 15, 45, 0);
                    } else if (this.getSubState() == 2) {
                        listReady = true;
                        this.addImageRegion(15, 9, -6, 0, 0, 20, 20);
                        this.setSoftkeys(false, true);

                        // Level type 14 gets a slide button on row 5 below y 60, so moving the
                        // finger fires key 53. Other levels get a full-screen region that fires 53
                        // on lift.
                        if (GameEngine.getLevelType(GameEngine.levelId) != 14) {
                            this.addRegion(0, 0, 480, 320, 53);
                        } else {
                            setButton(5, 0, 60, 480, 260, 2);
                        }
                    } else if (this.getSubState() == 3) {
                        GameEngine.prepareView();
                        listReady = true;
                        this.addImageRegion(15, 9, -6, 0, 0, 20, 20);
                    } else {
                        // Other sub-states get tap buttons on rows 2, 8, 5 and 13 (keys 50, 56, 53
                        // and -7).
                        setButton(2, 200, 30, 100, 100, 1);
                        setButton(8, 200, 130, 100, 100, 1);
                        setButton(5, 300, 80, 100, 100, 1);
                        setButton(13, 700, 380, 100, 100, 1);
                    }
                    GameEngine.refreshLayout();
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {

                    // Action button under any of the pointers
                    for (int i = 0; i < 10; i++) {
                        // Scans up to 10 pointers and stops at the first one that matches a case.
                        // isSlotOne, isSlotThree or isSlotFour inside actionRect presses 53, and
                        // isSlotTwo inside actionRect releases it. Pointers inside padRect stop
                        // the scan without a key, and an isSlotTwo pointer outside both releases
                        // 53 when no dialog is open.
                        if (GLLib.isSlotOne(i) && GameEngine.contains(GameEngine.actionRect[0], GameEngine.actionRect[1], GameEngine.actionRect[2], GameEngine.actionRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
                            game.keyPressed(53);
                            break;
                        }
                        if (GLLib.isSlotThree(i) || GLLib.isSlotFour(i)) {
                            if (GameEngine.contains(GameEngine.actionRect[0], GameEngine.actionRect[1], GameEngine.actionRect[2], GameEngine.actionRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
                                game.keyPressed(53);
                                break;
                            }
                            if (GameEngine.contains(GameEngine.padRect[0], GameEngine.padRect[1], GameEngine.padRect[2], GameEngine.padRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
                                break;
                            }
                        }
                        if (GLLib.isSlotTwo(i)) {
                            if (GameEngine.contains(GameEngine.actionRect[0], GameEngine.actionRect[1], GameEngine.actionRect[2], GameEngine.actionRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
                                game.keyReleased(53);
                                break;
                            }
                            if (GameEngine.contains(GameEngine.padRect[0], GameEngine.padRect[1], GameEngine.padRect[2], GameEngine.padRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
                                break;
                            }
                            if (GameEngine.dialog == null) {
                                game.keyReleased(53);
                            }
                        }
                    }

                    // Direction keys from the pad area
                    for (int i = 0; i < 10; i++) {
                        // Direction keys from pointers inside (2, 142, 195, 195). An isSlotOne
                        // pointer presses its key again every frame and releases the previous key
                        // if it changed; isSlotThree and isSlotFour pointers only act on a change;
                        // an isSlotTwo pointer releases the held key. The scan stops at the first
                        // pointer that acts.
                        if (GameEngine.contains(2, 142, 195, 195, GLLib.pointerX[i], GLLib.pointerY[i])) {
                            if (GLLib.isSlotOne(i)) {
                                int key = this.getAngleSector(GLLib.pointerX[i], GLLib.pointerY[i]);
                                if (key != -1) {
                                    if (lastTouchedKey != key) {
                                        game.keyReleased(lastTouchedKey);
                                    }
                                    lastTouchedKey = key;
                                    game.keyPressed(key);
                                    break;
                                }
                            } else if (!GLLib.isSlotThree(i) && !GLLib.isSlotFour(i)) {
                                if (GLLib.isSlotTwo(i)) {
                                    game.keyReleased(lastTouchedKey);
                                    game.keyReleased(-1);
                                    break;
                                }
                            } else {
                                int key = this.getAngleSector(GLLib.pointerX[i], GLLib.pointerY[i]);
                                if (key != -1) {
                                    if (lastTouchedKey != key) {
                                        game.keyReleased(lastTouchedKey);
                                        lastTouchedKey = key;
                                        game.keyPressed(key);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // The entry touch pass runs when the mode check passes or no dialog is open.
                    // setSoftkeys here only changes the flags.
                    if (GLLib.isModeActive() && GameEngine.nextState == 13 || GameEngine.dialog == null) {
                        this.setSoftkeys(true, true);
                        if (this.getSubState() == 0) {
                            listReady = true;

                            int x = this.touchX;
                            int y = this.touchY;
                            // Needs at least one entry. pressX/pressY take the buffered point,
                            // which the pad block reads later in this update.
                            if (this.itemCount != 0) {
                                this.pressX = x;
                                this.pressY = y;
                                this.hitItemId = -1;
                                switch (this.touchState) {
                                    case -1:
                                        // When idle, clears the touched bit (4) of every entry
                                        // once, on the first idle frame after a press, move or
                                        // release.
                                        if (this.lastPressMode != -1) {
                                            this.lastPressMode = -1;
                                            int offset = 0;
                                            for (int i = 0; i < this.itemCount; i++) {
                                                items[offset + 5] &= -5;
                                                offset += 6;
                                            }
                                        }
                                        break;
                                    case 0:
                                    case 2: {
                                        // Mark the first visible, enabled entry under the finger as touched
                                        this.lastPressMode = this.touchState;
                                        // On press or move, only entries with bits 1 and 2 set
                                        // count. The first one containing the point (strict edges)
                                        // gets bit 4, and every other eligible entry loses it.
                                        int touched = 0;
                                        int offset = 0;
                                        for (int i = 0; i < this.itemCount; i++) {
                                            if ((items[offset + 5] & 1) != 0 && (items[offset + 5] & 2) != 0) {
                                                int left = items[offset + 1];
                                                int top = items[offset + 2];
                                                int width = items[offset + 3];
                                                int height = items[offset + 4];
                                                if (touched == 0 && touched == 0 && isInsideRect(x, y, left, top, width, height)) {
                                                    items[offset + 5] |= 4;
                                                    touched = 1;
                                                } else {
                                                    items[offset + 5] &= -5;
                                                }
                                            }
                                            offset += 6;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        this.lastPressMode = this.touchState;
                                        int offset = 0;
                                        for (int i = 0; i < this.itemCount; i++) {
                                            // On release, remembers the id of the first eligible
                                            // entry under the point and clears bit 4 everywhere.
                                            // It consumes the touch if an entry was hit, so the
                                            // buttons and regions below do not see this lift.
                                            if (this.hitItemId < 0
                                                    && (items[offset + 5] & 1) != 0 && (items[offset + 5] & 2) != 0 && isInsideRect(x, y, items[offset + 1], items[offset + 2], items[offset + 3], items[offset + 4])) {
                                                this.hitItemId = items[offset + 0];
                                            }
                                            items[offset + 5] &= -5;
                                            offset += 6;
                                        }
                                        if (this.hitItemId >= 0) {
                                            this.resetTouch();
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // Buttons and regions are tested after the entry pass and see the touch only
                    // if no entry consumed it.
                    this.handleButtonTouch();
                    this.handleRegionTouch();
                }
            }

            case 19 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(true, true);
                    this.updateSoftkeys();
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    this.handleRegionTouch();

                    // Drag scrolling
                    if (GameEngine.dragging && GameEngine.isTouched(0, 80, 800, 320)) {
                        // Drag scrolling inside (0, 80, 800, 320). A negative delta raises the
                        // speed by 1 up to 8; a positive one stops (if scrollPos is above 0) or
                        // sets -8; no movement sets 4. scrollPos then moves by -scrollSpeed.
                        // Example: speed 7, delta -3 and scrollPos 100 give speed 8 and scrollPos
                        // 92.
                        if (GameEngine.dragDelta < 0) {
                            GameEngine.scrollSpeed++;
                            if (GameEngine.scrollSpeed > 8) {
                                GameEngine.scrollSpeed = 8;
                            }
                        } else if (GameEngine.dragDelta > 0) {
                            if (GameEngine.scrollPos > 0) {
                                GameEngine.scrollSpeed = 0;
                            } else {
                                GameEngine.scrollSpeed = -8;
                            }
                        } else {
                            GameEngine.scrollSpeed = 4;
                        }
                        GameEngine.scrollPos = GameEngine.scrollPos - GameEngine.scrollSpeed;
                    }
                    // barTouched follows the bar test on every gated frame and is true only while
                    // the touch is on the bar.
                    if (isTouchOnBar(6, 7)) {
                        GameEngine.barTouched = true;
                    } else {
                        GameEngine.barTouched = false;
                    }
                }
            }

            case 21 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, false);
                    this.updateSoftkeys();
                    // Two icons from layout 18 (elements 4 and 6) whose indices go to menuIndex.
                    this.addIconRegion(18, 4, 53);
                    this.addIconRegion(18, 6, 53);
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            case 22 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.updateSoftkeys();
                }
                // Game state 22 rebuilds its layout on every gated frame, keyed on the current
                // sub-state, so regions build up from frame to frame within the 33-region limit.
                if (this.tickCounter < 0) {
                    if (this.getSubState() == 0) {
                        setButton(5, 0, 0, 480, 320, 1);
                    } else if (this.getSubState() == 1) {
                        // The softkey calls sit inside the loop, and repeating them writes the
                        // same values.
                        for (int i = 0; i < 2; i++) {
                            this.addIconRegion(40, i + 6, 53);
                            this.setSoftkeys(false, false);
                            this.updateSoftkeys();
                        }
                    } else if (this.getSubState() == 3) {
                        // At tutorial step 0, a waiting tutorial gets a region on layout 10
                        // element 51. Otherwise an open dialog gets the full-screen tap, and
                        // without one only the right softkey is shown.
                        if (!GameEngine.tutorialWaiting) {
                            if (GameEngine.dialog != null) {
                                setButton(5, 0, 0, 480, 320, 1);
                            } else {
                                this.setSoftkeys(false, true);
                                this.updateSoftkeys();
                            }
                        } else {
                            this.addFixedRegion(10, 51, 53);
                        }
                    } else if (this.getSubState() == 8) {
                        setButton(5, 0, 0, 480, 320, 1);
                    } else if (this.getSubState() == 7) {
                        this.addFixedRegion(10, 51, 53);
                    } else if (this.getSubState() == 4) {
                        this.setSoftkeys(false, false);
                        this.addWidget(12, 10, 66, 1);
                    } else if (this.getSubState() == 6) {
                        this.addIconRegion(43, 5, 53);
                        this.addIconRegion(43, 7, 53);
                    } else if (this.getSubState() == 5) {
                        // Sub-state 5 gets a region on element 48. With the bar visible, its touch
                        // state goes to barTouched and only the left softkey shows; otherwise it
                        // gets the left softkey widget (element 66) and a bottom-right tap on row
                        // 13.
                        this.addFixedRegion(10, 48, 53);
                        if (GameEngine.barVisible) {
                            if (isTouchOnBar(6, 7)) {
                                GameEngine.barTouched = true;
                            } else {
                                GameEngine.barTouched = false;
                            }
                            this.setSoftkeys(true, false);
                            this.updateSoftkeys();
                        } else {
                            this.setSoftkeys(false, false);
                            this.addWidget(12, 10, 66, 1);
                            setButton(13, 400, 275, 80, 45, 1);
                        }
                    } else {
                        // Other sub-states get element 48, plus element 51 or 53 (chosen by
                        // arrowVariant) unless this is the last page.
                        this.addFixedRegion(10, 48, 53);
                        if (!GameEngine.isLastPage()) {
                            if (GameEngine.arrowVariant) {
                                this.addFixedRegion(10, 51, 53);
                            } else {
                                this.addFixedRegion(10, 53, 53);
                            }
                        }

                        this.setSoftkeys(false, false);
                        this.addWidget(12, 10, 66, 1);
                        setButton(13, 400, 275, 80, 45, 1);
                    }
                    this.handleButtonTouch();

                    // A miss clears confirmChoice on the prompts (1 and 6) and menuIndex on the
                    // paged views (2, 5 and 7).
                    int hit = this.handleRegionTouch();
                    if ((this.getSubState() == 1 || this.getSubState() == 6) && hit < 0) {
                        GameEngine.confirmChoice = -1;
                    }
                    if ((this.getSubState() == 2 || this.getSubState() == 5 || this.getSubState() == 7) && hit < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            case 25 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(true, false);
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    // States 25 and 28 only track the bar and the left softkey; they register no
                    // regions.
                    if (isTouchOnBar(6, 7)) {
                        GameEngine.barTouched = true;
                    } else {
                        GameEngine.barTouched = false;
                    }
                    this.handleButtonTouch();
                }
            }

            case 26 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, false);
                    this.updateSoftkeys();
                    // Elements 5 and 7 of layout 18, where state 21 uses elements 4 and 6.
                    this.addIconRegion(18, 5, 53);
                    this.addIconRegion(18, 7, 53);
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            case 28 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(true, false);
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    if (isTouchOnBar(6, 7)) {
                        GameEngine.barTouched = true;
                    } else {
                        GameEngine.barTouched = false;
                    }
                    this.handleButtonTouch();
                }
            }

            // Store — category panel, item grid and item options
            case 31 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    if (this.getSubState() == 0) {
                        // Focus is set to 1 (the item list) on each rebuild; getSubState treats it
                        // the same as 0.
                        GameEngine.storeFocus = 1;
                        int categoryItems = GameEngine.getItemCount(GameEngine.storeCategory);

                        // Category regions (elements 63-68)
                        for (int i = 0; i < 6; i++) {
                            // Tutorial step 3, phase 2 replaces the six categories with off-screen
                            // placeholders, which keeps the item indices at 6 and above.
                            if (GameEngine.isTutorial() && GameEngine.tutorialStep == 3 && GameEngine.tutorialPhase == 2) {
                                this.addRegion(-10, -10, 5, 5, 53);
                            } else {
                                this.addIconRegion(35, i + 63, 53);
                            }
                        }

                        // Item regions; hidden items get an off-screen placeholder
                        for (int i = 0; i < categoryItems; i++) {
                            int itemX = GameEngine.getLayoutX(35, i + 149);
                            // An item gets a real region only if its x plus storeScroll lies
                            // strictly between 205 and 465 and this tutorial stage is not active,
                            // and always in categories 4 and 5. Example: x 300 with scroll -121
                            // gives 179, so a placeholder keeps its index.
                            if (GameEngine.storeScroll + itemX > 205 && itemX + GameEngine.storeScroll < 465 && (!GameEngine.isTutorial() || GameEngine.tutorialStep != 3 || GameEngine.tutorialPhase != 2) || GameEngine.storeCategory == 4 || GameEngine.storeCategory == 5) {
                                int firstSlot = 0;
                                // Items 0-3 count unlocks from slot 0; later items, and all items
                                // of category 5, count from slot 4.
                                if (i > 3) {
                                    firstSlot = 4;
                                }
                                if (GameEngine.storeCategory == 5) {
                                    firstSlot = 4;
                                }
                                int unlocked = GameEngine.getUnlockedCount(firstSlot);
                                int offsetX = 0;
                                int offsetY = 0;
                                // Category 4 hides the first-row items at or beyond the unlocked
                                // count taken modulo 6.
                                if (GameEngine.storeCategory == 4 && i < 4 && i >= unlocked % 6) {
                                    this.addRegion(-10, -10, 5, 5, 53);
                                } else {

                                    // Centre the row depending on how many items it shows
                                    if (GameEngine.eventMode && (GameEngine.storeCategory == 4 || GameEngine.storeCategory == 5)) {
                                        // Event-mode rows are centred according to how many items
                                        // they show (unlocked % 6). One item moves right 85 and
                                        // down 40; two items move down 40 and apart by 30 each
                                        // way; four move apart by 30; three move the first pair
                                        // apart and shift column 2 right by 85.
                                        if (unlocked % 6 == 1) {
                                            offsetX += 85;
                                            offsetY += 40;
                                        } else if (unlocked % 6 == 2) {
                                            offsetY += 40;
                                            if (i == 0) {
                                                offsetX -= 30;
                                            } else if (i == 1) {
                                                offsetX += 30;
                                            }
                                        } else if (unlocked % 6 != 3) {
                                            if (unlocked % 6 == 4) {
                                                if (i == 0 || i == 2) {
                                                    offsetX -= 30;
                                                } else if (i == 1 || i == 3) {
                                                    offsetX += 30;
                                                }
                                            }
                                        } else {
                                            int column = i;
                                            if (column > 3) {
                                                column -= 4;
                                            }
                                            if (column == 2 && (GameEngine.storeCategory == 4 || GameEngine.storeCategory == 5)) {
                                                offsetX += 85;
                                            }
                                            if (i == 0) {
                                                offsetX -= 30;
                                            } else if (i == 1) {
                                                offsetX += 30;
                                            }
                                        }
                                        // A balance of 4 or less shifts the row right by another
                                        // 70. Any exception while reading the balance leaves 0,
                                        // which also applies the shift.
                                        int balance = 0;
                                        try {
                                            if (GameEngine.storeCategory == 4) {
                                                balance = GameEngine.getGemCount();
                                            } else if (GameEngine.storeCategory == 5) {
                                                balance = GameEngine.getBalance("Coin");
                                            }
                                        } catch (Exception e) {
                                        }
                                        if (balance <= 4) {
                                            offsetX += 70;
                                        }
                                    }
                                    // Event mode uses elements from 173 on and the normal store
                                    // elements from 149 on; both follow the store scroll.
                                    if (GameEngine.eventMode && (GameEngine.storeCategory == 4 || GameEngine.storeCategory == 5)) {
                                        this.addImageRegion(35, i + 173, 53, offsetX + GameEngine.storeScroll, offsetY + 0, 0, 0);
                                    } else {
                                        this.addImageRegion(35, i + 149, 53, offsetX + GameEngine.storeScroll, offsetY + 0, 0, 0);
                                    }
                                }
                            } else {
                                this.addRegion(-10, -10, 5, 5, 53);
                            }
                        }

                        // Option regions of the selected item
                        int optionCount = GameEngine.getOptionCount(GameEngine.storeCategory, GameEngine.storeItem);
                        // enabled starts true. Categories 0 and 1 require ownership of the product
                        // and category 2 requires it to be unlocked, while tutorial step 3 forces
                        // it back on. handleRegionTouch reads the same flag.
                        enabled = true;
                        if (GameEngine.storeCategory == 0 || GameEngine.storeCategory == 1) {
                            enabled = GameEngine.isOwned(GameEngine.storeProduct);
                        }
                        if (GameEngine.storeCategory == 2) {
                            enabled = GameEngine.isUnlocked(GameEngine.storeProduct);
                        }
                        if (GameEngine.tutorialStep == 3) {
                            enabled = true;
                        }
                        // Option regions are registered only when enabled and one of the tutorial
                        // or unlock conditions holds, so a disabled product has no option indices.
                        if (enabled && (GameEngine.tutorialWaiting || GameEngine.tutorialPhase == 2 || GameEngine.storeUnlocked)) {
                            for (int i = 0; i < optionCount; i++) {
                                this.addFixedRegion(35, i + 15, 53);
                            }
                        }

                        // The event-mode buy region for categories 4 and 5 fires key 48 ('0') on
                        // lift. It is registered only while the store is open and no purchase or
                        // restore is in progress.
                        if ((GameEngine.storeCategory == 4 || GameEngine.storeCategory == 5) && GameEngine.eventMode && GameEngine.isStoreOpen() && !GameEngine.purchasing && !GameEngine.isPurchasing() && !GameEngine.isRestoring()) {
                            this.addFixedRegion(35, 630, 48);
                        }

                        // Row 0 becomes a hold button over layout 35 element 7.
                        this.addWidget(0, 35, 7, 0);

                        this.setSoftkeys(true, true);
                        this.updateSoftkeys();
                    } else if (this.getSubState() == 12) {
                        this.setSoftkeys(true, true);
                        this.updateSoftkeys();
                    } else if (this.getSubState() == 13) {
                        GameEngine.dialogChoice = -1;
                        this.setSoftkeys(false, true);
                        this.addIconRegion(44, 5, 53);
                        this.addIconRegion(44, 6, 53);
                    } else if (this.getSubState() == 11) {
                        this.setSoftkeys(true, true);
                        this.updateSoftkeys();
                    } else if (this.getSubState() == 10) {
                        // Sub-state 10 is the transit step after a selection: it clears the option
                        // and dirty, so the next frame's sub-state 0 rebuilds the regions.
                        GameEngine.storeOption = -1;
                        dirty = false;
                    } else if (this.getSubState() == 2) {
                        // The icon set and count of the purchase prompt depend on the busy flags
                        // and bj(); handleRegionTouch reads region indices 0, 1 and 2 in this
                        // order.
                        GameEngine.confirmChoice = -1;

                        if (GameEngine.purchaseBusy || GameEngine.restoreBusy) {
                            this.addIconRegion(40, 4, 53);
                            this.addIconRegion(40, 8, 53);
                            if (!GameEngine.purchaseBusy && !GameEngine.restoreBusy) {
                                this.addIconRegion(40, 9, 53);
                            }
                        } else if (3 == GameEngine.bj()) {
                            this.addIconRegion(40, 5, 53);
                            this.addIconRegion(40, 11, 53);
                        } else if (4 == GameEngine.bj()) {
                            this.addIconRegion(40, 4, 53);
                            this.addIconRegion(40, 9, 53);
                        } else if (2 == GameEngine.bj() || 5 == GameEngine.bj()) {
                            this.addIconRegion(40, 4, 53);
                            this.addIconRegion(40, 8, 53);
                            this.addIconRegion(40, 9, 53);
                        }
                    } else if (this.getSubState() != 3 && this.getSubState() != 4) {
                        if (this.getSubState() == 7) {
                            this.addImageRegion(35, 93, 53, GameEngine.storeScroll, 0, 0, 0);
                        } else if (this.getSubState() == 6) {
                            this.addImageRegion(35, 93, 53, GameEngine.storeScroll, 0, 0, 0);
                        } else if (this.getSubState() == 8) {
                            this.setSoftkeys(true, true);
                            this.updateSoftkeys();
                        } else if (this.getSubState() != 5) {
                            if (this.getSubState() == 9) {
                                // Sub-state 9 uses the same icons, chosen by GLLib.getIapState(),
                                // and also clears purchaseStarted.
                                GameEngine.confirmChoice = -1;
                                GameEngine.purchaseStarted = false;

                                if (GameEngine.purchaseBusy || GameEngine.restoreBusy) {
                                    this.addIconRegion(40, 4, 53);
                                    this.addIconRegion(40, 8, 53);
                                    this.addIconRegion(40, 9, 53);
                                } else if (3 == GLLib.getIapState()) {
                                    this.addIconRegion(40, 5, 53);
                                    this.addIconRegion(40, 11, 53);
                                } else if (4 == GLLib.getIapState()) {
                                    this.addIconRegion(40, 4, 53);
                                    this.addIconRegion(40, 9, 53);
                                } else if (2 == GLLib.getIapState() || 5 == GameEngine.bj()) {
                                    this.addIconRegion(40, 4, 53);
                                    this.addIconRegion(40, 8, 53);
                                    this.addIconRegion(40, 9, 53);
                                }
                            } else if (this.getSubState() == 1) {
                                // Sub-state 1 gets one fixed region per option of the current item
                                // from layout 38, starting at element 18.
                                int optionCount = GameEngine.getOptionCount(GameEngine.storeCategory, GameEngine.storeItem);
                                for (int i = 0; i < optionCount; i++) {
                                    this.addFixedRegion(38, i + 18, 53);
                                }
                                this.setSoftkeys(false, true);
                                this.updateSoftkeys();
                            }
                        }
                    } else {
                        // Sub-states 3 and 4 get the full-screen tap button.
                        setButton(5, 0, 0, 480, 320, 1);
                    }
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    int hit = this.handleRegionTouch();

                    // Scroll arrows
                    if (hit < 0 && this.getSubState() != 6 && this.getSubState() != 3 && this.getSubState() != 8) {
                        // A missed touch can still hit the scroll arrows (elements 53 and 55 of
                        // layout 35). Each sets its own flag and clears the other, and when both
                        // match, right wins.
                        if (isTouchOnIcon(35, 53, 0, 0, 20, 20)) {
                            GameEngine.leftPressed = true;
                            GameEngine.rightPressed = false;
                        }
                        if (isTouchOnIcon(35, 55, 0, 0, 20, 20)) {
                            GameEngine.rightPressed = true;
                            GameEngine.leftPressed = false;
                        }
                    }
                    if (hit < 0 && (this.getSubState() == 2 || this.getSubState() == 9)) {
                        GameEngine.confirmChoice = -1;
                    }
                    if (hit < 0 && this.getSubState() == 1) {
                        GameEngine.storeOption = -1;
                    }
                    if (hit < 0 && this.getSubState() == 13) {
                        GameEngine.dialogChoice = -1;
                    }
                }
            }

            case 34 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, true);
                    // One icon per visible row from layout 41, starting at element 9.
                    for (int i = 0; i < (GameEngine.listCount < GameEngine.listVisible ? GameEngine.listCount : GameEngine.listVisible); i++) {
                        this.addIconRegion(41, i + 9, 53);
                    }
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            case 35 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    if (this.getSubState() == 3) {

                        // Keypad: digits 1-9, '*', '0', '#'
                        this.setSoftkeys(true, true);
                        // Each keypad region fires its own key code, in the order 1-9, '*', '0',
                        // '#', so keypadIndex 10 is the '0' key.
                        this.addFixedRegion(46, 8, 49);
                        this.addFixedRegion(46, 9, 50);
                        this.addFixedRegion(46, 10, 51);
                        this.addFixedRegion(46, 11, 52);
                        this.addFixedRegion(46, 12, 53);
                        this.addFixedRegion(46, 13, 54);
                        this.addFixedRegion(46, 14, 55);
                        this.addFixedRegion(46, 15, 56);
                        this.addFixedRegion(46, 16, 57);
                        this.addFixedRegion(46, 17, 42);
                        this.addFixedRegion(46, 18, 48);
                        this.addFixedRegion(46, 19, 35);
                    } else if (this.getSubState() == 5) {
                        this.setSoftkeys(false, true);
                        this.addIconRegion(47, 5, 53);
                    } else if (this.getSubState() == 6) {
                        this.setSoftkeys(false, true);
                        for (int i = 0; i < 2; i++) {
                            this.addIconRegion(11, i + 8, 53);
                        }
                    } else if (this.getSubState() == 1) {
                        this.setSoftkeys(false, true);
                        this.addIconRegion(44, 5, 53);
                        this.addIconRegion(44, 6, 53);
                    } else {
                        this.setSoftkeys(true, true);
                    }
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    int hit = this.handleRegionTouch();

                    if (this.getSubState() == 6 && hit < 0) {
                        GameEngine.confirmChoice = -1;
                    }
                    if (this.getSubState() == 1 && hit < 0) {
                        GameEngine.dialogChoice = -1;
                    }
                    if ((this.getSubState() == 3 || this.getSubState() == 5) && hit < 0) {
                        GameEngine.keypadIndex = -1;
                    }
                }
            }

            case 36 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.setSoftkeys(false, true);
                    this.updateSoftkeys();
                    // Twelve fixed regions from layout 3 (elements 1-12) whose indices go straight
                    // to menuIndex.
                    this.addFixedRegion(3, 1, 53);
                    this.addFixedRegion(3, 2, 53);
                    this.addFixedRegion(3, 3, 53);
                    this.addFixedRegion(3, 4, 53);
                    this.addFixedRegion(3, 5, 53);
                    this.addFixedRegion(3, 6, 53);
                    this.addFixedRegion(3, 7, 53);
                    this.addFixedRegion(3, 8, 53);
                    this.addFixedRegion(3, 9, 53);
                    this.addFixedRegion(3, 10, 53);
                    this.addFixedRegion(3, 11, 53);
                    this.addFixedRegion(3, 12, 53);
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            // Nothing is registered here, and the change hid both softkeys, so hit tests find
            // nothing and menuIndex is cleared on each gated frame.
            case 37 -> {
                if (this.stateChanged) {
                    this.wasRendering = false;
                    this.updateSoftkeys();
                }
                if (this.tickCounter < 0) {
                    this.handleButtonTouch();
                    if (this.handleRegionTouch() < 0) {
                        GameEngine.menuIndex = -1;
                    }
                }
            }

            // Other game states register nothing and ignore touches here; the pad block below
            // still runs if listReady is set.
            default -> {
            }
        }

        // ── Joystick pad entry: hold the direction key under the finger ──
        if (listReady) {
            // The pad only works once the state 18 setup has built and sorted the entries and set
            // gateFrames to 0.
            if (listReady && gateFrames == 0) {

                // Binary search the entries for the pad (id 1000)
                int low = 0;
                // Binary search for id 1000 over the entries sorted by id.
                int high = this.itemCount;
                int found = -1;
                while (true) {
                    if (high <= low) {
                        break;
                    }
                    int mid = (high - low >> 1) + low;
                    int id = items[mid * 6 + 0];
                    if (1000 > id) {
                        low = mid;
                    } else if (1000 < id) {
                        high = mid;
                    } else {
                        found = mid;
                        break;
                    }
                }

                // Bit 4 is set by the touch pass while a finger is on the pad entry. The direction
                // is then recomputed from pressX/pressY with the same folding and thresholds as
                // getAngleSector, without writing pressX/pressY.
                if (found >= 0 && (items[found * 6 + 5] & 4) != 0) {
                    int dy = this.pressY - 239;
                    int dx = this.pressX - 82;
                    int run;
                    int rise;
                    int sector;
                    if (dx < 0 && dy < 0) {
                        run = -dx;
                        rise = -dy;
                        sector = 6;
                    } else if (dx < 0) {
                        rise = -dx;
                        run = dy;
                        sector = 3;
                    } else if (dy < 0) {
                        rise = dx;
                        run = -dy;
                        sector = 9;
                    } else {
                        rise = dy;
                        run = dx;
                        sector = 0;
                    }
                    int key;
                    if (run < 15 && rise < 15) {
                        key = -9999;
                    } else if (run != 0) {
                        int slope = (rise << 16) / run;
                        if (slope <= 37837) {
                            key = directionTable[sector];
                        } else if (slope <= 113511) {
                            key = directionTable[sector + 1];
                        } else {
                            key = directionTable[sector + 2];
                        }
                    } else {
                        key = directionTable[sector + 2];
                    }
                    hoverTarget = key;

                    // Swap the held key when the direction changes
                    if (lastHoverTarget != hoverTarget) {
                        // A change of direction releases the old key before pressing the new one,
                        // so the pad block holds at most one direction key.
                        if (lastHoverTarget >= 0) {
                            game.keyReleased(lastHoverTarget);
                        }
                        lastHoverTarget = hoverTarget;
                        if (hoverTarget >= 0) {
                            game.keyPressed(hoverTarget);
                        }
                    }
                } else {

                    // Pad not touched — release any held direction key
                    if (hoverTarget >= 0) {
                        // When the pad is not touched, both keys are released and then cleared, so
                        // the next touch presses afresh.
                        game.keyReleased(hoverTarget);
                    }
                    if (lastHoverTarget >= 0) {
                        game.keyReleased(lastHoverTarget);
                    }
                    hoverTarget = -1;
                    lastHoverTarget = -1;
                }
            }
        }
    }

    /**
     * Buffers a move as touchState 2 with its point. A later event before the next update
     * overwrites it, so update only sees the latest event of each frame.
     */
    final void onTouchMove(int x, int y) {

        // Flag touches in the bottom-right and bottom-left corners
        if (y > 300 && x > 400) {
            // Corner flags: right when x > 400 and y > 300, left when x < 60 and y > 300; they are
            // recomputed on every event.
            GameEngine.cornerRight = true;
        } else {
            GameEngine.cornerRight = false;
        }
        if (x < 60 && y > 300) {
            GameEngine.cornerLeft = true;
        } else {
            GameEngine.cornerLeft = false;
        }

        // Store the touch position in the buffer for update() to read
        int[] point = makePoint(x, y);
        int pointX = point[0];
        int pointY = point[1];
        this.touchX = pointX;
        this.touchY = pointY;
        this.touchState = 2;

        TouchInput.onDrag(this.touchX, this.touchY);
    }

    /**
     * Buffers a lift as touchState 1.
     */
    final void onTouchRelease(int x, int y) {

        // Flag touches in the bottom-right and bottom-left corners
        if (y > 300 && x > 400) {
            GameEngine.cornerRight = true;
        } else {
            GameEngine.cornerRight = false;
        }
        if (x < 60 && y > 300) {
            GameEngine.cornerLeft = true;
        } else {
            GameEngine.cornerLeft = false;
        }

        int[] point = makePoint(x, y);
        int pointX = point[0];
        int pointY = point[1];
        this.touchX = pointX;
        this.touchY = pointY;

        // TouchState 1 = released
        this.touchState = 1;

        TouchInput.onRelease(this.touchX,
                this.touchY);
        // The corner flags are cleared after TouchInput has been told about the lift, so
        // afterwards both read false.
        GameEngine.cornerRight = false;
        GameEngine.cornerLeft = false;
    }

    /**
     * Buffers a press as touchState 0. A press and a lift within the same frame leave only the
     * lift for update to see.
     */
    final void onTouchPress(int x, int y) {

        // Flag touches in the bottom-right and bottom-left corners
        if (y > 300 && x > 400) {
            GameEngine.cornerRight = true;
        } else {
            GameEngine.cornerRight = false;
        }

        if (x < 60 && y > 300) {
            GameEngine.cornerLeft = true;
        } else {
            GameEngine.cornerLeft = false;
        }
        int[] point = makePoint(x, y);
        int pointX = point[0];
        int pointY = point[1];
        this.touchX = pointX;
        this.touchY = pointY;

        // TouchState 0 = pressed
        this.touchState = 0;
        TouchInput.onPress(this.touchX,
                this.touchY);
    }
}
