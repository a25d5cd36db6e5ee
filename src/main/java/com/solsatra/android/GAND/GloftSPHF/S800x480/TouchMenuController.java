/*
 * Turns touch input on an 800x480 screen into the key presses and releases that the game host
 * already handles, and writes some touch choices straight into GameWorld fields. Each update first
 * fires any delayed press and the releases queued in the previous frame. It then compares the
 * current screen and its sub-state from getSubState with the last ones, and on a change it wipes
 * the button table, hit boxes and list items and rebuilds them for the new layout. Input is
 * matched against two structures: the fixed fourteen-entry button table, polled by updateButtons,
 * and the per-screen hit boxes, polled by processHitBoxes. The onTouch methods record position and
 * phase for the next update, and on screen 18 a twelve-sector wheel turns pointer angle into digit
 * key codes.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

public final class TouchMenuController {
    /**
     * Shared game host that receives every synthesized key press and release. It is static and set
     * only by the constructor, which getInstance runs once.
     */
    private static GameWorld host;
    /**
     * Lazily created single instance; once it is set, getInstance no longer uses its argument.
     */
    private static TouchMenuController instance;
    /**
     * Set by shop tab and item touches in processHitBoxes so that getSubState reports 10 in shop
     * states 0 and 1. It is cleared when the screen-31 layout for sub-state 10 is built. A tab or
     * item change therefore rebuilds the layout twice, through sub-state 10 and back to 0, which
     * recreates the item and option boxes.
     */
    static boolean refreshPending = false;
    private static boolean unusedFlag = false;
    /**
     * True once a shop option row has been chosen by touch; cleared again when the tab or the item
     * changes.
     */
    static boolean rowSelected = false;
    /**
     * Recomputed from the player's coins or gems each time the shop's main layout is built. It
     * gates both the creation of option boxes and the option selection in processHitBoxes, which
     * sets shopOption to -1 while it is false.
     */
    static boolean canBuy = true;
    // per button: x, y, width, height, key code, state (0 off, 1 idle, 2 pressed), behaviour, delay frames
    private static int[][] buttons = { { -1, -1, -1, -1, 48, 0, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0, 0 },
            { -1, -1, -1, -1, 50, 0, 0, 0 }, { -1, -1, -1, -1, 51, 0, 0, 0 }, { -1, -1, -1, -1, 52, 0, 0, 0 },
            { -1, -1, -1, -1, 53, 0, 0, 0 }, { -1, -1, -1, -1, 54, 0, 0, 0 }, { -1, -1, -1, -1, 55, 0, 0, 0 },
            { -1, -1, -1, -1, 56, 0, 0, 0 }, { -1, -1, -1, -1, 57, 0, 0, 0 }, { -1, -1, -1, -1, 35, 0, 0, 0 },
            { -1, -1, -1, -1, 42, 0, 0, 0 }, { -1, -1, -1, -1, -6, 0, 0, 0 }, { -1, -1, -1, -1, -7, 0, 0, 0 } };
    /**
     * Set when a touch-down lands on a different hit box index than the previous touch-down. This
     * class only ever sets it to true.
     */
    public static boolean selectionChanged = false;
    /**
     * Index of the hit box hit by the last touch-down, compared with the next one to raise
     * selectionChanged.
     */
    private static int lastSelected = 0;
    // key codes of the twelve wheel sectors, three per quadrant
    private static int[] sectorByAngle = { 54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54 };
    /**
     * Together with listState == 0, gates the wheel hover logic at the end of update. Screen-18
     * layouts set it, and it is set to false only at the start of the screen-18 sub-state 0
     * layout.
     */
    public static boolean listReady = false;
    /**
     * Key code of the wheel sector currently pressed through list-item hover, next to the one
     * pressed in the previous frame. -1 means none, and a change releases the old key before
     * pressing the new one.
     */
    private static int hoverId = -1;
    private static int lastHoverId = -1;
    /**
     * Only the screen-18 sub-state 0 layout sets this to 0, which arms the hover handling at the
     * end of update.
     */
    private static int listState = -1;
    /**
     * Key code of the wheel sector held by the multi-pointer loop on screen 18. It is released
     * whenever another sector takes over or a pointer is reported pressed inside the wheel square.
     */
    private static int activeSlot = -1;
    private int auxCounter;
    /**
     * Number of filled hit boxes, capped at 33 to match hitBoxes' 165 ints of five fields each.
     * Adds beyond the cap are dropped without notice.
     */
    private int hitBoxCount;
    /**
     * Hit box index of the latest press or drag. It is compared on release, so a key fires only
     * when the finger lifts on the box it went down on; -1 after clearHitBoxes.
     */
    private int pressedHitBox;
    /**
     * Screen, sub-state and extra state seen at the previous update; any difference marks the
     * layout as changed. lastScreen starts at -1, so the first update rebuilds unless
     * currentScreen is also -1.
     */
    private int lastScreen = -1;
    private int lastSubState = -1;
    private int lastExtraState = -1;
    /**
     * Result of this frame's change check. The per-screen code builds hit boxes and buttons only
     * while it is true.
     */
    private boolean layoutChanged = true;
    /**
     * One flag per button index. A set flag makes the next update send the release for that
     * button's key, so a tap's press and release arrive in different updates.
     */
    private boolean[] releasePending = new boolean[14];
    /**
     * Pending delayed press. While delayActive is set, update counts delayFrames down and returns
     * early, then performs delayAction: 1 presses delayedButton's key, 2 presses delayedKeyCode.
     */
    private boolean delayActive = false;
    private int delayFrames = -1;
    private int delayAction = 0;
    /**
     * Input is handled only while this is negative. resetTouch sets it to -1, and each frame
     * without a layout change lowers it by one.
     */
    private int inputCooldown = 0;
    private boolean dragActive = false;
    /**
     * Button index, button state and flags for a type-1 delayed action. Flag 1 resets the touch,
     * flag 2 writes delayedState into the button, and flag 4 queues the release.
     */
    private int delayedButton = -1;
    private int delayedState = -1;
    private int delayedFlags = 0;
    // per hit box: x, y, width, height, key code
    private int[] hitBoxes = new int[165];
    private int hitBoxCursor = 0;
    /**
     * Key code that a type-2 delayed action presses and then queues for release.
     */
    private int delayedKeyCode = 0;
    /**
     * True for the first handled frame after the bidding layout is built. On that frame it drops
     * the buttons or the hit boxes that were just created.
     */
    private boolean firstBiddingFrame = false;
    // per list item: key, x, y, width, height, flags (1 used, 2 enabled, 4 hovered)
    private int[] listItems = new int[198];
    /**
     * Number of list item records in use, at most 33 because listItems holds 33 records of six
     * ints. It is zeroed on every layout change.
     */
    private int listItemCount = 0;
    /**
     * Touch phase the list hover logic saw last frame. The idle case clears the hover flags only
     * when this first turns to -1, and the start value of -9999 lets the first idle frame clear
     * them too.
     */
    private int listLastPhase = -9999;
    /**
     * Last position used to pick a wheel sector. Both sectorForTouch and the list hover logic
     * write it, and the sector computation at the end of update reads it.
     */
    private int wheelTouchX = -9999;
    private int wheelTouchY = -9999;
    /**
     * Key of the list item picked by the last release, or -1. It is reset every frame the list
     * logic runs.
     */
    private int pickedListItem = -1;
    private Marker[] markers = new Marker[33];
    /**
     * Whether the left soft key (button 12) and the right soft key (button 13) should exist.
     * updateSideButtons reads these flags, so it must run after setSoftKeys for a change to show.
     */
    private boolean leftSoftVisible = false;
    private boolean rightSoftVisible = false;
    /**
     * When true, updateSideButtons gives the left soft key a zero-size rectangle; if the left key
     * is off, it disables the key and clears this flag instead.
     */
    private boolean softKeyHidden = false;
    // -1 none, 0 pressed, 1 released, 2 dragged
    private int touchPhase = -1;
    /**
     * Last touch position; -9999 marks no touch, as set by the constructor and by resetTouch.
     */
    private int touchX;
    private int touchY;

    /**
     * Private, so getInstance is the only way to build the object. It stores the host in the
     * static field and starts with no touch.
     */
    private TouchMenuController(GameWorld gw) {
        host = gw;
        this.touchX = -9999;
        this.touchY = -9999;
    }

    /**
     * Marks the first button whose key code equals keyCode, so that key is released at the next
     * update. Hit box key codes reuse the button key codes for this, and a code with no matching
     * button is not released this way. Example: hit box key 53 matches button 5, so
     * releasePending[5] is set.
     */
    private void queueRelease(int keyCode) {
        for (int i = 0; i < 14; i++) {
            if (buttons[i][4] == keyCode) {
                this.releasePending[i] = true;
                break;
            }
        }
    }

    /**
     * State 0 makes updateButtons skip the button; its position and behaviour are kept.
     */
    private static void disableButton(int buttonIdx) {
        buttons[buttonIdx][5] = 0;
    }

    /**
     * Returns the single instance and creates it with gw only on the first call.
     */
    public static TouchMenuController getInstance(GameWorld gw) {
        if (instance == null) {
            instance = new TouchMenuController(gw);
        }
        return instance;
    }

    /**
     * Appends a box with the given rectangle and key code 53. Callers use an off-screen 5x5 box at
     * (-10, -10) as a placeholder that keeps the indices of later boxes aligned. Beyond 33 boxes
     * the add is dropped.
     */
    private void addHitBox(int x, int y, int w, int h, int keyCode) {
        if (this.hitBoxCount < 33) {
            int base = this.hitBoxCount * 5;
            this.hitBoxes[base] = x;
            this.hitBoxes[base + 1] = y;
            this.hitBoxes[base + 2] = w;
            this.hitBoxes[base + 3] = h;
            this.hitBoxes[base + 4] = 53;
            this.hitBoxCount++;
        }
    }

    /**
     * Places a button and makes it active and idle (state 1) with the given behaviour. Behaviour 0
     * holds the key while touched, 1 presses on release inside, and 2 presses while dragged
     * inside. The key code and the delay frames stay unchanged.
     */
    private static void setButton(int buttonIdx, int x, int y, int w, int h, int behaviour) {
        buttons[buttonIdx][0] = x;
        buttons[buttonIdx][1] = y;
        buttons[buttonIdx][2] = w;
        buttons[buttonIdx][3] = h;
        buttons[buttonIdx][5] = 1;
        buttons[buttonIdx][6] = behaviour;
    }

    /**
     * Appends a hit box sized from a layout node's sprite frame and centred on the node, enlarged
     * by dw and dh and shifted by dx and dy. Node fields 2 and 3 give the centre, field 5 the
     * sprite sheet and field 7 the frame.
     */
    private void addSpriteHitBox(int imageId, int spriteId, int keyCode, int dx, int dy, int dw, int dh) {
        short[] nodeData = GameWorld.layoutNodes[imageId][spriteId];
        short sheetId = nodeData[5];
        short frameId = nodeData[7];
        short cx = nodeData[2];
        short cy = nodeData[3];
        SpriteSheetRenderer image = GameWorld.sprites[sheetId];
        // The frame's first cell property is the bounds index used to look up the width and
        // height.
        int propIdx = image.getCellPropertyInt(frameId, 0);
        int w = image.getBoundsWidth(propIdx) + dw;
        int h = image.getBoundsHeight(propIdx) + dh;
        if (this.hitBoxCount < 33) {
            int base = this.hitBoxCount * 5;
            // Centring uses the enlarged size. Example: node centre (100, 200), frame 60x40, dw =
            // dh = 20 and dx = 5 give a box at (65, 170) sized 80x60.
            this.hitBoxes[base] = cx - w / 2 + dx;
            this.hitBoxes[base + 1] = cy - h / 2 + dy;
            this.hitBoxes[base + 2] = w;
            this.hitBoxes[base + 3] = h;
            this.hitBoxes[base + 4] = keyCode;
            this.hitBoxCount++;
        }
    }

    private void setSoftKeys(boolean left, boolean right) {
        this.leftSoftVisible = left;
        this.rightSoftVisible = right;
    }

    /**
     * Condenses the current screen's state into a small code that update watches, and any change
     * of code rebuilds the layout. Each screen has its own numbering, the checks run in priority
     * order, and -1 is returned for screens or states without a code.
     */
    private static int getSubState() {
        int subState;
        // Screen 18 gives 2 while a popup is shown. Otherwise it gives 0 or 1 (by altMode) when no
        // rewards or events are pending and the controller state is not 116, and 3 in all other
        // cases.
        if (GameWorld.currentScreen == 18) {
            subState = GameWorld.activePopup != null ? 2
                    : GameWorld.pendingRewards <= 0 && GameWorld.pendingEvents == 0 && GameWorld.activePopup == null
                            && GameWorld.controller.state != 116 ? (!GameWorld.altMode ? 0 : 1) : 3;
        } else if (GameWorld.currentScreen == 7) {
            subState = GameWorld.dialogOpen ? 0 : 1;
        } else if (GameWorld.currentScreen == 3) {
            subState = GameWorld.dialogOpen ? 0 : 1;
        } else if (GameWorld.currentScreen == 13) {
            subState = GameWorld.dialogOpen ? 0 : 1;
        } else if (GameWorld.currentScreen == 8) {
            // Screen 8, in priority order: 4 for a popup without an overlay, and 5 while
            // listScrollX sits between 240-pixel pages (480 passes, 500 gives 5). Then 6 while the
            // list still scrolls, 2 at tutorial step 0, and finally 0 with a dialog or 1 without.
            subState = GameWorld.activePopup != null && !GameWorld.overlayActive ? 4
                    : GameWorld.listScrollX % 240 != 0 ? 5
                            : GameWorld.listScrollSpeed != 0 ? 6
                                    : GameWorld.isTutorialActive() && GameWorld.tutorialStep == 0 ? 2
                                            : GameWorld.dialogOpen ? 0 : 1;
        } else {
            // Shop screen: closed gives 12, state 3 gives 13, animation gives 5, then the tutorial
            // codes, then the shop state. If nothing matches, control falls through to the later
            // screen checks, none of which match 31, so the result is -1.
            if (GameWorld.currentScreen == 31) {
                if (GameWorld.shopClosed) {
                    return 12;
                }
                if (GameWorld.shopState == 3) {
                    return 13;
                }
                // Gives 5 while the shop animates: shopAnimTimer is off a 202 step, and either the
                // category is neither 4 nor 5 or shopScrollX minus 71 is also off a 202 step.
                // Example: timer 100, category 4 and scroll 273 give (273 - 71) % 202 = 0, so no
                // 5.
                if (GameWorld.shopAnimTimer % 202 != 0 && ((GameWorld.shopScrollX - 71) % 202 != 0
                        || GameWorld.shopCategory != 4 && GameWorld.shopCategory != 5)) {
                    return 5;
                }
                // The tutorial checks run before the plain shop states, so an active tutorial step
                // overrides them. Step 3 phase 2 gives 4 only with an active popup and otherwise
                // falls on to the shop states.
                if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 4 && GameWorld.tutorialPhase == 2
                        && !GameWorld.dialogOpen) {
                    return 11;
                }
                if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 2 && GameWorld.tutorialPhase == 0) {
                    return 3;
                }
                if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 3 && GameWorld.tutorialPhase == 2
                        && GameWorld.activePopup != null && GameWorld.activePopup.isActive()) {
                    return 4;
                }
                if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 1 && GameWorld.tutorialPhase == 0) {
                    return 6;
                }
                if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 3 && GameWorld.tutorialPhase == 0) {
                    return 8;
                }
                if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 2 && GameWorld.tutorialPhase == 2) {
                    return 7;
                }
                // States 0 and 1 give 2 with a dialog, 10 while refreshPending is set, and 0
                // otherwise. State 2 gives 9 with a dialog and 1 without.
                if (GameWorld.shopState == 0 || GameWorld.shopState == 1) {
                    return GameWorld.dialogOpen ? 2 : refreshPending ? 10 : 0;
                }
                if (GameWorld.shopState == 2) {
                    return GameWorld.dialogOpen ? 9 : 1;
                }
            }
            // Screen 9 gives 0 without a dialog, 2 for dialog 97 and 1 for any other dialog.
            if (GameWorld.currentScreen == 9) {
                subState = !GameWorld.dialogOpen ? 0 : GameWorld.dialogId != 97 ? 1 : 2;
            } else {
                // Screen 22 in priority order: 8 for a popup or a video still loading, then 7 or 3
                // for tutorial step 0 (7 when arriving from the shop), and 4 for step 1. Without a
                // dialog it gives 2 if a video is available and not playing, else 5. Dialogs 546,
                // 550 and 552 give 1, dialog 575 gives 6, and other dialogs end at -1.
                if (GameWorld.currentScreen == 22) {
                    if (GameWorld.activePopup != null || GameWorld.videoLoading && !GameWorld.videoReady) {
                        return 8;
                    }
                    if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 0 && GameWorld.activePopup == null
                            && GameWorld.previousScreen == 31) {
                        return 7;
                    }
                    if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 0) {
                        return 3;
                    }
                    if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 1) {
                        return 4;
                    }
                    if (!GameWorld.dialogOpen) {
                        return !GameWorld.isVideoPlaying() && GameWorld.videoAvailable ? 2 : 5;
                    }
                    if (GameWorld.dialogId == 546 || GameWorld.dialogId == 550 || GameWorld.dialogId == 552) {
                        return 1;
                    }
                    if (GameWorld.dialogId == 575) {
                        return 6;
                    }
                }
                // Screen 35 by popupType: type 3 gives 3, types 4 to 6 give 5, and type 1 gives 6
                // with a dialog or 1 without. Other types give -1.
                if (GameWorld.currentScreen == 35) {
                    if (GameWorld.popupType == 3) {
                        return 3;
                    }
                    if (GameWorld.popupType == 5 || GameWorld.popupType == 4 || GameWorld.popupType == 6) {
                        return 5;
                    }
                    if (GameWorld.popupType == 1) {
                        return GameWorld.dialogOpen ? 6 : 1;
                    }
                }
                subState = -1;
            }
        }
        return subState;
    }

    /**
     * Polls every active button (state above 0) against the current touch and turns it into key
     * events according to its behaviour. Edges are inclusive here, so a button at x 680 with width
     * 120 accepts x 680 through 800. Once a button fires and calls resetTouch, touchPhase is -1,
     * so later buttons in the same pass cannot fire; buttons not under the saved point are still
     * returned to idle.
     */
    private void updateButtons() {
        int curX = this.touchX;
        int curY = this.touchY;
        if (this.touchPhase != -1) {
            for (int bi = 0; bi < buttons.length; bi++) {
                int behaviour = buttons[bi][6];
                if (buttons[bi][5] > 0) {
                    switch (behaviour) {
                        // Hold behaviour: a press or drag inside sends keyPressed once, on the
                        // frame the button first reaches state 2. Leaving the button sends the
                        // release. Lifting inside sends only the release and ends the touch.
                        case 0:
                            if (curX >= buttons[bi][0] && curX <= buttons[bi][0] + buttons[bi][2]
                                    && curY >= buttons[bi][1] && curY <= buttons[bi][1] + buttons[bi][3]) {
                                // On touch-up inside, only the release is sent, because the press
                                // went out when the finger first landed on or slid onto the
                                // button.
                                if (this.touchPhase == 1) {
                                    int kc = buttons[bi][4];
                                    host.keyReleased(kc);
                                    this.touchPhase = -1;
                                    buttons[bi][5] = 1;
                                    // Ending the touch here keeps processHitBoxes, which runs
                                    // after updateButtons, from handling the same release.
                                    resetTouch();
                                    break;
                                }
                                if (this.touchPhase != 2 && this.touchPhase != 0) {
                                    break;
                                }
                                // State 2 marks the key as already down, so repeated drag frames
                                // do not repeat the press.
                                if (buttons[bi][5] != 2) {
                                    int kc = buttons[bi][4];
                                    host.keyPressed(kc);
                                }
                                buttons[bi][5] = 2;
                                break;
                            }
                            // The finger is elsewhere or gone, so the key is released only if this
                            // button had pressed it.
                            if (buttons[bi][5] == 2) {
                                int kc = buttons[bi][4];
                                host.keyReleased(kc);
                            }
                            buttons[bi][5] = 1;
                            break;
                        // Tap behaviour: a press or drag inside only highlights the button (state
                        // 2). Lifting inside sends the press, ends the touch and queues the
                        // release for the next update. With delay frames set, the delay mechanism
                        // takes over instead.
                        case 1:
                            if (curX >= buttons[bi][0] && curX <= buttons[bi][0] + buttons[bi][2]
                                    && curY >= buttons[bi][1] && curY <= buttons[bi][1] + buttons[bi][3]) {
                                if (this.touchPhase == 1) {
                                    // Delay path: the press fires after buttons[bi][7] further
                                    // updates, and flags 7 then reset the touch, return the button
                                    // to state 1 and queue the release. The touch is not reset
                                    // now.
                                    if (buttons[bi][7] > 0) {
                                        this.delayActive = true;
                                        this.delayAction = 1;
                                        this.delayFrames = buttons[bi][7];
                                        this.delayedButton = bi;
                                        this.delayedState = 1;
                                        this.delayedFlags = 7;
                                        break;
                                    }
                                    int kc = buttons[bi][4];
                                    host.keyPressed(kc);
                                    resetTouch();
                                    buttons[bi][5] = 1;
                                    // The host sees the key held until the next update, which
                                    // sends the release.
                                    queueRelease(buttons[bi][4]);
                                    break;
                                }
                                if (this.touchPhase != 2 && this.touchPhase != 0) {
                                    break;
                                }
                                buttons[bi][5] = 2;
                                break;
                            }
                            buttons[bi][5] = 1;
                            break;
                        // Drag behaviour: fires like a tap, but on a drag frame inside the button
                        // rather than on release; a plain press only highlights it.
                        case 2:
                            if (curX >= buttons[bi][0] && curX <= buttons[bi][0] + buttons[bi][2]
                                    && curY >= buttons[bi][1] && curY <= buttons[bi][1] + buttons[bi][3]) {
                                if (this.touchPhase == 2) {
                                    if (buttons[bi][7] > 0) {
                                        this.delayActive = true;
                                        this.delayAction = 1;
                                        this.delayFrames = buttons[bi][7];
                                        this.delayedButton = bi;
                                        this.delayedState = 1;
                                        this.delayedFlags = 7;
                                    } else {
                                        int kc = buttons[bi][4];
                                        host.keyPressed(kc);
                                        resetTouch();
                                        queueRelease(buttons[bi][4]);
                                        buttons[bi][5] = 1;
                                    }
                                }
                                // After an immediate fire, resetTouch has set touchPhase to -1, so
                                // the button stays at state 1. On the delay path or on a press
                                // frame it is marked 2.
                                if (this.touchPhase != 2 && this.touchPhase != 0) {
                                    break;
                                }
                                buttons[bi][5] = 2;
                                break;
                            }
                            buttons[bi][5] = 1;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Zeroes every button field except the key code at index 4. All buttons end disabled (state 0)
     * at 0,0 with behaviour 0 and no delay.
     */
    private static void clearButtons() {
        for (int i = 0; i < buttons.length; i++) {
            for (int j = 0; j < buttons[i].length; j++) {
                if (j != 4) {
                    buttons[i][j] = 0;
                }
            }
        }
    }

    /**
     * Forgets all hit boxes and the pressed box. The box data stays in the array and is
     * overwritten by later adds.
     */
    private void clearHitBoxes() {
        this.hitBoxCount = 0;
        this.pressedHitBox = -1;
        this.hitBoxCursor = 0;
    }

    /**
     * Finds the first hit box under the touch and acts on the touch phase. On a press or drag it
     * records the box and writes the screen's selection into GameWorld fields. On a release over
     * the box it was pressed on, it sends that box's key and queues the release. It returns the
     * box index, or -1 with no touch or no box under it, and callers use -1 to clear their
     * selections.
     */
    private int processHitBoxes() {
        int curX = this.touchX;
        int curY = this.touchY;
        if (this.touchPhase == -1) {
            return -1;
        }
        // Linear search with j stepping five ints per box. Boxes added earlier win where boxes
        // overlap, which is why placeholders hold their position instead of being skipped.
        int hi = 0;
        int j = 0;
        while (true) {
            if (hi >= this.hitBoxCount) {
                hi = -1;
                break;
            }
            int hbX = this.hitBoxes[j];
            int hbY = this.hitBoxes[j + 1];
            int hbW = this.hitBoxes[j + 2];
            int hbH = this.hitBoxes[j + 3];
            j += 5;
            // Half-open test: a box at x 100 with width 50 accepts x 100 through 149.
            if (curX >= hbX && curY >= hbY && curX < hbX + hbW && curY < hbY + hbH) {
                break;
            }
            hi++;
        }
        if (hi < 0) {
            return hi;
        }
        switch (this.touchPhase) {
            case 0:
            case 2:
                // Only a fresh press updates selectionChanged. Drags over other boxes change
                // pressedHitBox but not lastSelected.
                if (this.touchPhase == 0) {
                    if (hi != lastSelected) {
                        selectionChanged = true;
                    }
                    lastSelected = hi;
                }
                this.pressedHitBox = hi;
                // The screens here write only selection fields; the key itself goes out on
                // release. Two-button dialogs map box 0 to dialogChoice 1 and any other box to 0.
                if (GameWorld.dialogOpen && GameWorld.currentScreen == 3) {
                    if (hi == 0) {
                        GameWorld.dialogChoice = 1;
                    } else {
                        GameWorld.dialogChoice = 0;
                    }
                } else if (GameWorld.currentScreen == 7) {
                    // Bidding screen: boxes 0 to 2 are the action buttons built in update, and
                    // boxes from 3 on are the twelve sprite boxes. Hit 5 therefore selects entry
                    // 2, after moveSelection has been told about the move from the current index.
                    if (GameWorld.biddingLocked) {
                        GameWorld.selectedIndex = 0;
                    } else if (GameWorld.dialogOpen) {
                        if (hi == 0) {
                            GameWorld.dialogChoice = 1;
                        } else {
                            GameWorld.dialogChoice = 0;
                        }
                    } else if (hi >= 3) {
                        GameWorld.moveSelection(GameWorld.selectedIndex, hi - 3);
                        if (GameWorld.selectedIndex != hi - 3) {
                            GameWorld.selectedIndex = hi - 3;
                        }
                    } else {
                        // Records which of the first three boxes is pressed; update resets
                        // bidButton to -1 when no box is under the touch.
                        GameWorld.bidButton = hi;
                        GameWorld.bidPressed = true;
                    }
                } else if (GameWorld.currentScreen == 18) {
                    // Spin screen: box 0 sets spinPressed while touched, and any other box clears
                    // it.
                    if (hi == 0) {
                        GameWorld.spinPressed = true;
                    } else {
                        GameWorld.spinPressed = false;
                    }
                } else if (GameWorld.currentScreen == 13) {
                    if (GameWorld.dialogOpen) {
                        GameWorld.dialogChoice = hi;
                    } else {
                        GameWorld.selectedIndex = hi;
                    }
                } else if (GameWorld.currentScreen == 9) {
                    if (!GameWorld.dialogOpen) {
                        GameWorld.selectedIndex = hi;
                    } else if (hi == 0) {
                        GameWorld.dialogChoice = 1;
                    } else {
                        GameWorld.dialogChoice = 0;
                    }
                } else if (GameWorld.currentScreen == 11) {
                    GameWorld.selectedIndex = hi;
                } else if (GameWorld.currentScreen == 36) {
                    GameWorld.selectedIndex = hi;
                } else if (GameWorld.currentScreen == 22) {
                    // Screen 22 sub-states 1 and 6 are two-button dialogs, 7, 5 and 2 use the box
                    // index as the selection, and any other sub-state ignores the press.
                    // getSubState is evaluated afresh for each test.
                    if (getSubState() != 1 && getSubState() != 6) {
                        if (getSubState() != 7 && getSubState() != 5) {
                            if (getSubState() == 2) {
                                GameWorld.selectedIndex = hi;
                            }
                        } else {
                            GameWorld.selectedIndex = hi;
                        }
                    } else if (hi == 0) {
                        GameWorld.dialogChoice = 1;
                    } else {
                        GameWorld.dialogChoice = 0;
                    }
                } else if (GameWorld.currentScreen == 8) {
                    // The list selects only inside the area at (39, 60) sized 730x380, and only
                    // for indices within listEntries. A touch outside that area clears dragItem
                    // instead.
                    if (getSubState() == 1) {
                        if (GameWorld.isTouchInRect(39, 60, 730, 380)) {
                            if (hi < GameWorld.listEntries.length) {
                                GameWorld.selectedIndex = hi;
                            }
                        } else {
                            GameWorld.dragItem = -1;
                        }
                    } else {
                        GameWorld.dialogChoice = hi;
                    }
                } else if (GameWorld.currentScreen == 15) {
                    GameWorld.selectedIndex = hi;
                } else if (GameWorld.currentScreen == 26) {
                    GameWorld.selectedIndex = hi;
                } else if (GameWorld.currentScreen == 31) {
                    // Shop boxes are laid out in update as six category tabs (0 to 5), then one
                    // box per item of the category starting at 6, then the option boxes or, in
                    // categories 4 and 5, the buy-all box. The branches below decode hi against
                    // that order.
                    if (getSubState() == 0) {
                        int elementCount = GameWorld.getCategoryItemCount(GameWorld.shopCategory);
                        int optionCount = GameWorld.getItemOptionCount(GameWorld.shopCategory, GameWorld.shopItem);
                        // Touching a new tab resets page, item, scroll and drag, and categories 4
                        // and 5 start at scroll -333. Touching the current tab only requests a
                        // refresh.
                        if (hi < 6) {
                            if (GameWorld.shopCategory != hi) {
                                GameWorld.shopPage = 0;
                                GameWorld.shopItem = 0;
                                GameWorld.shopState = 0;
                                GameWorld.shopCategory = hi;
                                if (hi != 4 && GameWorld.shopCategory != 5) {
                                    GameWorld.shopScrollX = 0;
                                } else {
                                    GameWorld.shopScrollX = -333;
                                }
                                GameWorld.shopDragX = 0;
                                GameWorld.shopDragY = 0;
                                GameWorld.shopPageOffset = 0;
                                refreshPending = true;
                                rowSelected = false;
                                GameWorld.playSound(25);
                            } else {
                                refreshPending = true;
                            }
                        } else if (hi < elementCount + 6) {
                            // Item boxes count only inside the strip at (333, 120) sized 407x300,
                            // except in categories 4 and 5. The sound and the refresh happen only
                            // when the item differs from lastShopItem.
                            if (GameWorld.isTouchInRect(333, 120, 407, 300) || GameWorld.shopCategory == 4
                                    || GameWorld.shopCategory == 5) {
                                GameWorld.shopState = 1;
                                GameWorld.shopItem = hi - 6;
                                if (GameWorld.lastShopItem != GameWorld.shopItem) {
                                    GameWorld.playSound(25);
                                    GameWorld.lastShopItem = GameWorld.shopItem;
                                    refreshPending = true;
                                }
                            }
                            rowSelected = false;
                        } else if (GameWorld.shopCategory != 4 && GameWorld.shopCategory != 5) {
                            // The option index is hi minus the tab and item boxes: with four
                            // items, hi 11 gives option 1. While canBuy is false, the option is
                            // cleared instead.
                            if (hi < optionCount + (elementCount + 6)) {
                                if (canBuy) {
                                    GameWorld.shopOption = hi - (elementCount + 6);
                                    rowSelected = true;
                                } else {
                                    GameWorld.shopOption = -1;
                                }
                            }
                        } else if (GameWorld.bundleMode) {
                            // In bundle mode, the box right after the items is the buy-all box.
                            if (hi == elementCount + 6) {
                                GameWorld.buyAllRequested = true;
                            }
                        }
                    } else if (getSubState() != 2 && getSubState() != 9) {
                        // Sub-state 13 is the shop popup and takes the box as popupChoice; the
                        // other non-dialog sub-states treat it as shopOption.
                        if (getSubState() == 13) {
                            GameWorld.popupChoice = hi;
                        } else {
                            GameWorld.shopOption = hi;
                        }
                    } else if (hi == 0) {
                        // Purchase dialog (sub-states 2 and 9): box 0 gives dialogChoice 1, box 1
                        // depends on getBillingType, and any later box sets purchaseMode 1.
                        GameWorld.dialogChoice = 1;
                    } else if (hi == 1) {
                        // Box 1 by billing type: type 4 cancels, and type 3 cancels with
                        // purchaseMode 0. Types 2 and 5 confirm only while neither purchaseLocked
                        // nor purchasePending is set, and otherwise types 1, 2 and 5 cancel
                        // without confirming. Any other type leaves the fields unchanged.
                        if (4 == GameWorld.getBillingType()) {
                            GameWorld.dialogChoice = 0;
                        } else if (3 == GameWorld.getBillingType()) {
                            GameWorld.dialogChoice = 0;
                            GameWorld.purchaseMode = 0;
                        } else if (!GameWorld.purchaseLocked && !GameWorld.purchasePending
                                && (2 == GameWorld.getBillingType() || 5 == GameWorld.getBillingType())) {
                            GameWorld.purchaseConfirmed = true;
                            GameWorld.dialogChoice = -1;
                            GameWorld.purchaseMode = 0;
                        } else if (2 == GameWorld.getBillingType() || 5 == GameWorld.getBillingType()
                                || 1 == GameWorld.getBillingType()) {
                            GameWorld.purchaseConfirmed = false;
                            GameWorld.dialogChoice = 0;
                            GameWorld.purchaseMode = 0;
                        }
                    } else {
                        GameWorld.purchaseMode = 1;
                        GameWorld.dialogChoice = 0;
                    }
                } else if (GameWorld.currentScreen == 26) {
                    GameWorld.selectedIndex = hi;
                } else if (GameWorld.currentScreen == 34) {
                    GameWorld.selectedIndex = hi;
                } else if (GameWorld.currentScreen == 21) {
                    GameWorld.selectedIndex = hi;
                } else if (GameWorld.currentScreen == 16) {
                    if (hi == 0) {
                        GameWorld.leftArrowPressed = true;
                    } else {
                        GameWorld.rightArrowPressed = true;
                    }
                } else if (GameWorld.currentScreen == 17) {
                    if (hi == 0) {
                        GameWorld.leftArrowPressed = true;
                    } else {
                        GameWorld.rightArrowPressed = true;
                    }
                } else if (GameWorld.currentScreen == 35) {
                    // The keypad popup (sub-states 3 and 5) stores the box index as keypadKey. For
                    // example, index 10 is the box whose code, 48, is sent on release.
                    if (getSubState() == 3) {
                        GameWorld.keypadKey = hi;
                    } else if (getSubState() == 5) {
                        GameWorld.keypadKey = hi;
                    } else if (getSubState() == 6) {
                        if (hi == 0) {
                            GameWorld.dialogChoice = 1;
                        } else {
                            GameWorld.dialogChoice = 0;
                        }
                    } else if (getSubState() == 1) {
                        GameWorld.popupChoice = hi;
                    }
                }
                return hi;
            // Release acts only when the touch lifts on the same box it went down on; a release
            // elsewhere resets the touch and sends nothing.
            case 1:
                if (this.pressedHitBox == hi) {
                    int bnx = this.hitBoxes[hi * 5];
                    int bny = this.hitBoxes[hi * 5 + 1];
                    int bnw = this.hitBoxes[hi * 5 + 2];
                    int bnh = this.hitBoxes[hi * 5 + 3];
                    // The touch is not reset here; the queued release clears touchPhase at the
                    // next update.
                    if (this.touchX > bnx && this.touchY > bny && this.touchX < bnx + bnw && this.touchY < bny + bnh) {
                        int kc = this.hitBoxes[hi * 5 + 4];
                        host.keyPressed(kc);
                        queueRelease(this.hitBoxes[hi * 5 + 4]);
                    }
                    return hi;
                }
                resetTouch();
                return hi;
            default:
                return hi;
        }
    }

    /**
     * Creates or disables the soft-key buttons 12 and 13 from leftSoftVisible and
     * rightSoftVisible, so it must run after setSoftKeys. In the normal path, a second call
     * rewrites the same values.
     */
    private void updateSideButtons() {
        if (!this.softKeyHidden) {
            if (this.leftSoftVisible) {
                if (GameWorld.currentScreen == 18) {
                    // On screen 18 the left soft key takes the size of the sprite at layout 15,
                    // node 9. Elsewhere it is a tap button over the bottom-left corner at (0, 420)
                    // sized 120x60.
                    setButtonFromSprite(12, 15, 9, 1);
                } else {
                    addButton(12, 0, 420, 120, 60);
                }
            } else {
                disableButton(12);
            }
        } else if (this.leftSoftVisible) {
            // Hidden mode keeps button 12 active but zero-sized at the origin.
            addButton(12, 0, 0, 0, 0);
        } else {
            disableButton(12);
            this.softKeyHidden = false;
        }
        if (this.rightSoftVisible) {
            // The right soft key covers the bottom-right corner, x 680 to 800 and y 420 to 480, on
            // every screen.
            addButton(13, 680, 420, 120, 60);
        } else {
            disableButton(13);
        }
    }

    /**
     * Reports whether GameWorld's current touch lies in a rectangle sized from layout 34, node
     * nodeIdx. The top-left comes from the frame's centre and plain size, and only then do width
     * and height grow by 20, so the extra area lies on the right and bottom. Example: centre (200,
     * 100) and a 40x30 frame give (180, 85) sized 60x50.
     */
    private static boolean isSpriteTouched(int imgEntry, int nodeIdx, int dx, int dy, int dw, int dh) {
        int[] rect = new int[4];
        short[] nodeData = GameWorld.layoutNodes[34][nodeIdx];
        short sheetId = nodeData[5];
        short frameId = nodeData[7];
        short cx = nodeData[2];
        short cy = nodeData[3];
        SpriteSheetRenderer image = GameWorld.sprites[sheetId];
        int propIdx = image.getCellPropertyInt(frameId, 0);
        int w = image.getBoundsWidth(propIdx);
        int h = image.getBoundsHeight(propIdx);
        rect[0] = cx - w / 2;
        rect[1] = cy - h / 2;
        rect[2] = w + 20;
        rect[3] = h + 20;
        return GameWorld.isTouchInRect(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Appends a hit box exactly the size of a layout node's sprite frame, centred on the node,
     * with key 53.
     */
    private void addFrameHitBox(int imgEntry, int nodeIdx, int keyCode) {
        short[] nodeData = GameWorld.layoutNodes[imgEntry][nodeIdx];
        short sheetId = nodeData[5];
        short frameId = nodeData[7];
        short cx = nodeData[2];
        short cy = nodeData[3];
        SpriteSheetRenderer image = GameWorld.sprites[sheetId];
        int propIdx = image.getCellPropertyInt(frameId, 0);
        int w = image.getBoundsWidth(propIdx);
        int h = image.getBoundsHeight(propIdx);
        if (this.hitBoxCount < 33) {
            int base = this.hitBoxCount * 5;
            this.hitBoxes[base] = cx - w / 2;
            this.hitBoxes[base + 1] = cy - h / 2;
            this.hitBoxes[base + 2] = w;
            this.hitBoxes[base + 3] = h;
            this.hitBoxes[base + 4] = 53;
            this.hitBoxCount++;
        }
    }

    /**
     * Places button buttonIdx over a layout node's sprite frame, centred on the node, using the
     * same node fields as the hit box helpers.
     */
    private void setButtonFromSprite(int buttonIdx, int imageId, int spriteId, int behaviour) {
        int[] rect = new int[4];
        short[] nodeData = GameWorld.layoutNodes[imageId][spriteId];
        short sheetId = nodeData[5];
        short frameId = nodeData[7];
        short cx = nodeData[2];
        short cy = nodeData[3];
        SpriteSheetRenderer image;
        // Sheets aliased to 20 are measured with sprite sheet 20 rather than their own.
        if (GameWorld.spriteAliases[sheetId] == 20) {
            image = GameWorld.sprites[20];
        } else {
            image = GameWorld.sprites[sheetId];
        }
        int propIdx = image.getCellPropertyInt(frameId, 0);
        int w = image.getBoundsWidth(propIdx);
        int h = image.getBoundsHeight(propIdx);
        rect[0] = cx - w / 2;
        rect[1] = cy - h / 2;
        rect[2] = w;
        rect[3] = h;
        setButton(buttonIdx, rect[0], rect[1], rect[2], rect[3], behaviour);
    }

    /**
     * Strict on all four edges, unlike the half-open search in processHitBoxes: a rectangle at x
     * 10 with width 5 accepts only x 11 to 14.
     */
    private static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x > rx && y > ry && x < rx + rw && y < ry + rh;
    }

    /**
     * Like addFrameHitBox, except that the node's field 6 serves directly as the bounds index,
     * with no cell property lookup, and the key code comes from the argument.
     */
    private void addModuleHitBox(int imageId, int spriteId, int keyCode) {
        short[] nodeData = GameWorld.layoutNodes[imageId][spriteId];
        short sheetId = nodeData[5];
        short cx = nodeData[2];
        short cy = nodeData[3];
        short frameId = nodeData[6];
        SpriteSheetRenderer image = GameWorld.sprites[sheetId];
        int w = image.getBoundsWidth(frameId);
        int h = image.getBoundsHeight(frameId);
        if (this.hitBoxCount < 33) {
            int base = this.hitBoxCount * 5;
            this.hitBoxes[base] = cx - w / 2;
            this.hitBoxes[base + 1] = cy - h / 2;
            this.hitBoxes[base + 2] = w;
            this.hitBoxes[base + 3] = h;
            this.hitBoxes[base + 4] = keyCode;
            this.hitBoxCount++;
        }
    }

    /**
     * Shorthand for a button with tap behaviour (1).
     */
    private void addButton(int buttonIdx, int x, int y, int w, int h) {
        setButton(buttonIdx, x, y, w, h, 1);
    }

    /**
     * Packs a coordinate pair into a new two-element array, which the touch handlers unpack at
     * once.
     */
    private static int[] toPoint(int x, int y) {
        return new int[] { x, y };
    }

    /**
     * Reports whether GameWorld's current touch lies within the sprite of layout 6, node 7,
     * centred on that node.
     */
    private static boolean isMenuTouched(int imgEntry, int spriteIdx) {
        int[] rect = new int[4];
        short[] nodeData = GameWorld.layoutNodes[6][7];
        short sheetId = nodeData[5];
        short frameId = nodeData[7];
        short cx = nodeData[2];
        short cy = nodeData[3];
        SpriteSheetRenderer image = GameWorld.sprites[sheetId];
        int propIdx = image.getCellPropertyInt(frameId, 0);
        int w = image.getBoundsWidth(propIdx);
        int h = image.getBoundsHeight(propIdx);
        rect[0] = cx - w / 2;
        rect[1] = cy - h / 2;
        rect[2] = w;
        rect[3] = h;
        return GameWorld.isTouchInRect(rect[0], rect[1], rect[2], rect[3]);
    }

    // Maps a touch around the wheel centre (89, 394) to one of twelve sector key codes.
    private int sectorForTouch(int tx, int ty) {
        // The touch is stored first because the hover logic at the end of update reads wheelTouchX
        // and wheelTouchY. Offsets are taken from the wheel centre (89, 394), with y growing
        // downward.
        this.wheelTouchY = ty;
        this.wheelTouchX = tx;
        int dy = this.wheelTouchY - 394;
        int dx = this.wheelTouchX - 89;
        int denominator;
        int numerator;
        int base;
        // Each quadrant is folded into a first-quadrant ratio, so one pair of thresholds serves
        // all four. base selects that quadrant's three sectorByAngle entries: 0 lower right, 3
        // lower left, 6 upper left and 9 upper right.
        if (dx < 0 && dy < 0) {
            denominator = -dx;
            numerator = -dy;
            base = 6;
        } else if (dx < 0) {
            numerator = -dx;
            denominator = dy;
            base = 3;
        } else if (dy < 0) {
            denominator = -dy;
            numerator = dx;
            base = 9;
        } else {
            denominator = dx;
            numerator = dy;
            base = 0;
        }
        int sector;
        // A touch whose folded components are both under 30 pixels falls in the dead centre and
        // gives -9999.
        if (denominator < 30 && numerator < 30) {
            sector = -9999;
        } else if (denominator != 0) {
            // The slope is numerator over denominator in 16.16 fixed point. 37837 and 113511 are
            // about 0.577 and 1.732 times 65536, the tangents of 30 and 60 degrees, which split
            // the quadrant into three 30-degree sectors. Example: (189, 444) gives dx 100, dy 50
            // and slope 32768, so sectorByAngle[0], key 54.
            int slope = (numerator << 16) / denominator;
            if (slope <= 37837) {
                sector = sectorByAngle[base];
            } else if (slope <= 113511) {
                sector = sectorByAngle[base + 1];
            } else {
                sector = sectorByAngle[base + 2];
            }
        } else {
            // A zero denominator with a numerator of 30 or more puts the touch on the axis of the
            // quadrant's last sector. Example: (39, 394) gives dx -50 and dy 0, so base 3 and key
            // 52.
            sector = sectorByAngle[base + 2];
        }
        return sector;
    }

    /**
     * Forgets the current touch. touchPhase -1 makes updateButtons and processHitBoxes ignore
     * input until the next touch event, and inputCooldown -1 lets the next update handle input.
     */
    public final void resetTouch() {
        this.touchX = -9999;
        this.touchY = -9999;
        this.touchPhase = -1;
        this.inputCooldown = -1;
    }

    /**
     * Runs once per frame, and the order of its steps matters. The delayed press comes first, then
     * the queued releases, then the change check and rebuild, then the per-screen input handling
     * and finally the wheel hover keys. Because releases are sent before new input is read, a
     * tap's release lands at the update after its press.
     */
    public final void update() {
        // While counting down, the whole update returns early, so no releases, rebuilds or input
        // happen. Example: delayFrames 3 returns on three calls (values 2, 1 and 0) and fires on
        // the fourth.
        if (this.delayActive) {
            this.delayFrames--;
            if (this.delayFrames >= 0) {
                return;
            }
            this.delayActive = false;
            if (this.delayAction == 1) {
                int bi = this.delayedButton;
                int kc = buttons[bi][4];
                host.keyPressed(kc);
                if ((this.delayedFlags & 1) != 0) {
                    resetTouch();
                }
                if ((this.delayedFlags & 2) != 0) {
                    buttons[bi][5] = this.delayedState;
                }
                if ((this.delayedFlags & 4) != 0) {
                    queueRelease(buttons[bi][4]);
                }
            } else if (this.delayAction == 2) {
                int kc = this.delayedKeyCode;
                host.keyPressed(kc);
                queueRelease(this.delayedKeyCode);
            }
        }
        // Sends the releases that taps queued in the previous frame and ends the touch phase, so
        // the host sees the press and the release in consecutive updates.
        for (int bi = 0; bi < 14; bi++) {
            if (this.releasePending[bi]) {
                int kc = buttons[bi][4];
                host.keyReleased(kc);
                this.touchPhase = -1;
                this.releasePending[bi] = false;
            }
        }
        boolean changed = false;
        int screen = GameWorld.currentScreen;
        int subState = getSubState();
        if (screen != this.lastScreen) {
            this.lastScreen = screen;
            changed = true;
        }
        if (subState != this.lastSubState) {
            this.lastSubState = subState;
            changed = true;
        }
        if (-1 != this.lastExtraState) {
            this.lastExtraState = -1;
            changed = true;
        }
        this.layoutChanged = changed;
        // A layout change discards the previous screen's input state: the touch, all hit boxes,
        // every button field except key codes, all list items and GLLib's input. It also hides
        // both soft keys, and the per-screen code below rebuilds only what the new layout needs.
        if (this.layoutChanged) {
            resetTouch();
            clearHitBoxes();
            clearButtons();
            this.listItemCount = 0;
            this.auxCounter = 0;
            GLLib.resetInput();
            setSoftKeys(false, false);
            for (int i = 0; i < buttons.length; i++) {
                disableButton(i);
            }
        } else {
            // Without a change the cooldown keeps falling, so it stays negative and input handling
            // continues.
            this.inputCooldown--;
        }
        // Each case follows the same pattern: on a layout change it builds hit boxes and buttons
        // for the sub-state, then while inputCooldown is negative it polls the buttons and hit
        // boxes. A -1 from processHitBoxes means no box is touched, and the screen then clears the
        // selection field it uses.
        switch (this.lastScreen) {
            case 3:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    // A dialog gets two boxes from layout 2, nodes 6 and 7, unless bidding is
                    // waiting or closed. Otherwise the whole 800x480 screen is button 5, so a tap
                    // anywhere sends key 53.
                    if (getSubState() == 0) {
                        GameWorld.dialogChoice = -1;
                        if (!GameWorld.bidWaiting && !GameWorld.bidClosed && GameWorld.dialogOpen) {
                            for (int i = 0; i < 2; i++) {
                                addFrameHitBox(2, i + 6, 53);
                            }
                        }
                    } else {
                        setButton(5, 0, 0, 800, 480, 1);
                    }
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.dialogChoice = -1;
                    }
                }
                break;
            case 4:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    // Screen 4 has only the full-screen tap button and the soft keys.
                    setButton(5, 0, 0, 800, 480, 1);
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                }
                break;
            case 7:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, false);
                    // On the first handled frame, firstBiddingFrame discards the buttons in the
                    // plain branch or the freshly added hit boxes in the sub-state 1 branch.
                    this.firstBiddingFrame = true;
                    GameWorld.bidButton = -1;
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    // Without an overlay, an active popup or an arrival from the shop, only the
                    // left soft key is active, sized from layout 35, node 149.
                    if (!GameWorld.overlayActive && GameWorld.previousScreen != 31
                            && (GameWorld.activePopup == null || !GameWorld.activePopup.isActive())) {
                        if (this.firstBiddingFrame) {
                            clearButtons();
                            this.firstBiddingFrame = false;
                        }
                        setButtonFromSprite(12, 35, 149, 1);
                    } else if (GLLib.needsRedraw() && GameWorld.nextScreen == 13 || GameWorld.activePopup == null
                            || GameWorld.activePopup.stateTicks > 0 || !GameWorld.activePopup.finished) {
                        // Tutorial step 3 phase 0 allows a single box on layout 35, node 99,
                        // enlarged by 90 and moved by the view offset; the button table is cleared
                        // each frame.
                        if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 3 && GameWorld.tutorialPhase == 0) {
                            clearButtons();
                            addSpriteHitBox(35, 99, 53, -GameWorld.viewOffsetX + 20, -GameWorld.viewOffsetY + 20, 90, 90);
                            processHitBoxes();
                        } else {
                            // Boxes are appended on every handled frame up to the 33 cap unless
                            // they are cleared below. The first set gives indices 0 to 2 for the
                            // action buttons and 3 to 14 for the twelve sprite boxes, with a
                            // placeholder at index 1 when TouchDispatch is unavailable.
                            if (getSubState() == 1) {
                                addFrameHitBox(35, 151, 53);
                                if (TouchDispatch.isAvailable()) {
                                    addFrameHitBox(35, 11, 53);
                                } else {
                                    addHitBox(-10, -10, 5, 5, 53);
                                }
                                addFrameHitBox(35, 7, 53);
                                setButtonFromSprite(12, 35, 13, 1);
                                for (int i = 0; i < 12; i++) {
                                    addSpriteHitBox(35, i + 51, 53, -GameWorld.viewOffsetX, -GameWorld.viewOffsetY, 30, 30);
                                }
                                // While bidMode is 1 or the band at (0, 80) sized 800x320 is being
                                // dragged, the boxes are dropped and bidPressed is cleared for
                                // this frame.
                                if (GameWorld.bidMode == 1
                                        || GameWorld.touchDragging && GameWorld.isTouchInRect(0, 80, 800, 320)) {
                                    clearHitBoxes();
                                    GameWorld.bidPressed = false;
                                }
                                if (this.firstBiddingFrame) {
                                    clearHitBoxes();
                                    this.firstBiddingFrame = false;
                                }
                            } else {
                                GameWorld.bidPressed = false;
                                for (int i = 0; i < 2; i++) {
                                    addFrameHitBox(11, i + 8, 53);
                                }
                            }
                            // With no box under the touch, the dialog choice or the bid button is
                            // cleared, depending on the sub-state.
                            if (processHitBoxes() < 0) {
                                if (getSubState() == 0) {
                                    GameWorld.dialogChoice = -1;
                                } else {
                                    GameWorld.bidButton = -1;
                                }
                            }
                        }
                    } else {
                        // Otherwise the screen is a single full-screen tap on button 5.
                        setButton(5, 0, 0, 800, 480, 1);
                    }
                    updateButtons();
                }
                break;
            case 8:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    // List page: seven boxes from layout 33, nodes 37 to 43, shifted by the list
                    // scroll. Hold buttons 4 and 6 (keys 52 and 54) come from nodes 218 and 219,
                    // and the selection starts empty.
                    if (getSubState() == 1) {
                        setSoftKeys(true, true);
                        updateSideButtons();
                        for (int i = 0; i < 7; i++) {
                            addSpriteHitBox(33, i + 37, 53, GameWorld.listScrollX, 0, 0, 0);
                        }
                        setButtonFromSprite(4, 33, 218, 0);
                        setButtonFromSprite(6, 33, 219, 0);
                        GameWorld.selectedIndex = -1;
                    } else if (getSubState() == 5) {
                        GameWorld.selectedIndex = -1;
                    } else if (getSubState() != 6) {
                        if (getSubState() == 2) {
                            addFrameHitBox(38, 5, 53);
                        } else if (getSubState() == 4) {
                            setButton(5, 0, 0, 800, 480, 1);
                        } else {
                            // Dialogs 549, 552 and 575 use a two-button frame from layout 39;
                            // other dialogs use a single box from layout 38.
                            if (GameWorld.dialogId != 549 && GameWorld.dialogId != 552 && GameWorld.dialogId != 575) {
                                addFrameHitBox(38, 5, 53);
                            } else {
                                addFrameHitBox(39, 14, 53);
                                addFrameHitBox(39, 8, 53);
                            }
                            GameWorld.dialogChoice = -1;
                        }
                    }
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    int hit = processHitBoxes();
                    // Any selection refreshes the prize fields. pairIndices is read at prizeRow *
                    // 2 plus the selection's parity, so row 2 with selection 3 reads entry 5.
                    if (GameWorld.selectedIndex != -1) {
                        GameWorld.selectedPrize = GameWorld
                                .getPrizeId(AnimationTables.pairIndices[(GameWorld.prizeRow << 1) + GameWorld.selectedIndex % 2]);
                        GameWorld.prizeValue = GameWorld.getPrizeValue(GameWorld.prizeRow, GameWorld.prizeOffset + GameWorld.selectedIndex);
                        GameWorld.prizeScore = GameWorld.computePrizeScore();
                    }
                    if (hit < 0 && getSubState() != 1) {
                        GameWorld.dialogChoice = -1;
                    }
                }
                break;
            case 9:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    if (getSubState() == 0) {
                        GameWorld.selectedIndex = -1;
                        // Hit boxes are only made for visible options, min(optionCount,
                        // visibleOptions). Options with the top bit of optionFlags set get an
                        // off-screen placeholder, which keeps the following indices.
                        for (int i = 0; i < (GameWorld.optionCount < GameWorld.visibleOptions ? GameWorld.optionCount
                                : GameWorld.visibleOptions); i++) {
                            if ((GameWorld.optionFlags[i] & 0x80000000) != Integer.MIN_VALUE) {
                                addFrameHitBox(21, i + 17, 53);
                            } else {
                                addHitBox(-10, -10, 5, 5, 53);
                            }
                        }
                        // The soft keys are hidden while a dialog is open.
                        if (GameWorld.dialogOpen) {
                            setSoftKeys(false, false);
                        } else {
                            setSoftKeys(true, true);
                        }
                    } else {
                        // Sub-state 1 is a full-screen tap, and sub-state 2 is a two-button dialog
                        // from layout 24, nodes 7 and 8.
                        if (getSubState() == 1) {
                            setButton(5, 0, 0, 800, 480, 1);
                        } else if (getSubState() == 2) {
                            GameWorld.dialogChoice = -1;
                            for (int i = 0; i < 2; i++) {
                                addFrameHitBox(24, i + 7, 53);
                            }
                        }
                        if (GameWorld.dialogOpen) {
                            setSoftKeys(false, false);
                        } else {
                            setSoftKeys(true, true);
                        }
                    }
                    updateSideButtons();
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    int hit = processHitBoxes();
                    if (hit < 0 && getSubState() == 0) {
                        GameWorld.selectedIndex = -1;
                    }
                    if (hit < 0 && getSubState() == 2) {
                        GameWorld.dialogChoice = -1;
                    }
                }
                break;
            case 11:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    GameWorld.selectedIndex = -1;
                    // One box per visible option, the smaller of optionCount and visibleOptions,
                    // from layout 22 starting at node 15, so box i selects option i.
                    for (int i = 0; i < (GameWorld.optionCount < GameWorld.visibleOptions ? GameWorld.optionCount
                            : GameWorld.visibleOptions); i++) {
                        addFrameHitBox(22, i + 15, 53);
                    }
                    setSoftKeys(false, true);
                    updateSideButtons();
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            case 13:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    if (getSubState() == 1) {
                        GameWorld.selectedIndex = -1;
                        addFrameHitBox(9, 5, 53);
                        // Boxes in order: nodes 5, 6 and 7, node 8 only in the compact layout, the
                        // extra option or a placeholder, then modules 10 and 11, and selectedIndex
                        // follows this order. Node 6 moves down by half of node 5's height unless
                        // compactLayout is set.
                        addSpriteHitBox(9, 6, 53, 0, !GameWorld.compactLayout ? GameWorld.getNodeHeight(9, 5) / 2 : 0, 0, 0);
                        addFrameHitBox(9, 7, 53);
                        if (GameWorld.compactLayout) {
                            addFrameHitBox(9, 8, 53);
                        }
                        if (GameWorld.extraOptionShown) {
                            addModuleHitBox(9, 18, 53);
                        } else {
                            addHitBox(-10, -10, 5, 5, 53);
                        }
                        addModuleHitBox(9, 10, 53);
                        // The last box sends key -7, which queueRelease matches to button 13.
                        addModuleHitBox(9, 11, -7);
                    } else {
                        GameWorld.dialogChoice = -1;
                        addFrameHitBox(12, 7, 53);
                        addFrameHitBox(12, 5, 53);
                    }
                    updateSideButtons();
                }
                // This screen polls only hit boxes, not the button table.
                if (this.inputCooldown < 0 && processHitBoxes() < 0) {
                    if (getSubState() == 1) {
                        GameWorld.selectedIndex = -1;
                        break;
                    }
                    GameWorld.dialogChoice = -1;
                }
                break;
            case 14:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, true);
                    updateSideButtons();
                    addFrameHitBox(23, 10, 53);
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            case 15:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, true);
                    updateSideButtons();
                    for (int i = 0; i < (GameWorld.optionCount < GameWorld.visibleOptions ? GameWorld.optionCount
                            : GameWorld.visibleOptions); i++) {
                        addFrameHitBox(25, i + 16, 53);
                    }
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            case 16:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, true);
                    updateSideButtons();
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    // The two arrow boxes, keys 52 and 54 and each 40 pixels larger than its
                    // sprite, are appended on every handled frame up to the 33 cap. Box 0 is the
                    // left arrow in processHitBoxes.
                    addSpriteHitBox(26, 8, 52, 0, 0, 40, 40);
                    addSpriteHitBox(26, 6, 54, 0, 0, 40, 40);
                    updateButtons();
                    processHitBoxes();
                }
                break;
            case 17:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, true);
                    updateSideButtons();
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    addSpriteHitBox(28, 7, 52, 0, 0, 40, 40);
                    addSpriteHitBox(28, 5, 54, 0, 0, 40, 40);
                    updateButtons();
                    processHitBoxes();
                }
                break;
            case 18:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, true);
                    if (getSubState() == 0) {
                        // Box 0 covers layout 15, node 9, enlarged by 20, and sends key -6, the
                        // key code of button 12 in the table.
                        addSpriteHitBox(15, 9, -6, 0, 0, 20, 20);
                        listReady = false;
                        hoverId = -1;
                        lastHoverId = -1;
                        listState = 0;
                        // The wheel is a list item with key 1000. Its slot is reused if present,
                        // else the first unused slot (flag 1 clear), else a new one is appended;
                        // listItemCount was zeroed by the layout change, so here it lands in slot
                        // 0.
                        int slot = -1;
                        int offset = 0;
                        for (int i = 0; i < this.listItemCount; i++) {
                            if (this.listItems[offset] == 1000) {
                                slot = i;
                                break;
                            }
                            offset += 6;
                        }
                        if (slot == -1) {
                            offset = 0;
                            for (int i = 0; i < this.listItemCount; i++) {
                                if ((this.listItems[offset + 5] & 1) == 0) {
                                    slot = i;
                                    break;
                                }
                                offset += 6;
                            }
                        }
                        if (slot == -1 && this.listItemCount < 33) {
                            slot = this.listItemCount;
                            this.listItemCount++;
                        }
                        if (slot >= 0) {
                            // The record covers (-59, 246) sized 296x296, whose centre (89, 394)
                            // is the wheel centre used by the sector maths. Flags 3 mark it used
                            // and enabled but not hovered.
                            int base = slot * 6;
                            this.listItems[base] = 1000;
                            this.listItems[base + 1] = -59;
                            this.listItems[base + 2] = 246;
                            this.listItems[base + 3] = 296;
                            this.listItems[base + 4] = 296;
                            this.listItems[base + 5] = 3;
                        }
                        // sort the list items by key
                        int[] temp = new int[6];
                        // Exchange sort by key in ascending order, which the binary search at the
                        // end of update relies on.
                        int first = 0;
                        for (int i = 0; i < this.listItemCount - 1; i++) {
                            int second = first + 6;
                            for (int k = i + 1; k < this.listItemCount; k++) {
                                if (this.listItems[first] > this.listItems[second]) {
                                    System.arraycopy(this.listItems, first, temp, 0, 6);
                                    System.arraycopy(this.listItems, second, this.listItems, first, 6);
                                    System.arraycopy(temp, 0, this.listItems, second, 6);
                                }
                                second += 6;
                            }
                            first += 6;
                        }
                        listReady = true;
                        // Button 5 (key 53) is a hold button. Button 0 (key 48) is added only
                        // while the controller is busy or charging or autoplay is on, and button
                        // 10 (key 35) comes last.
                        setButtonFromSprite(5, 15, 43, 0);
                        if (GameWorld.controller.isModeBusy() || GameWorld.controller.isModeCharging()
                                || PlayerCharacter.isAutoPlay()) {
                            setButtonFromSprite(0, 15, 41, 0);
                        }
                        setButtonFromSprite(10, 15, 45, 0);
                    } else if (getSubState() == 2) {
                        listReady = true;
                        addSpriteHitBox(15, 9, -6, 0, 0, 20, 20);
                        setSoftKeys(false, true);
                        // Prize type 14 gets a drag-behaviour button 5 below the top 75 rows; any
                        // other type gets a full-screen hit box with key 53.
                        if (GameWorld.getPrizeType(GameWorld.selectedPrize) != 14) {
                            addHitBox(0, 0, 800, 480, 53);
                        } else {
                            setButton(5, 0, 75, 800, 405, 2);
                        }
                    } else if (getSubState() == 3) {
                        GameWorld.prepareSlots();
                        listReady = true;
                        addSpriteHitBox(15, 9, -6, 0, 0, 20, 20);
                    }
                    GameWorld.refreshLayout();
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    // Scans all ten pointer slots; the first pointer that produces a key event
                    // ends the scan with break.
                    for (int i = 0; i < 10; i++) {
                        // A pointer reported released, dragged or held over spinButtonRect sends a
                        // press of 53. One reported pressed over it sends the release, and one
                        // pressed elsewhere also sends the release when no popup is open. Touching
                        // stopButtonRect ends the scan without a key.
                        if (GLLib.isPointerReleased(i) && GameWorld.containsPoint(GameWorld.spinButtonRect[0],
                                GameWorld.spinButtonRect[1], GameWorld.spinButtonRect[2], GameWorld.spinButtonRect[3],
                                GLLib.pointerXs[i], GLLib.pointerYs[i])) {
                            host.keyPressed(53);
                            break;
                        }
                        if (GLLib.isPointerDragged(i) || GLLib.isPointerHeld(i)) {
                            if (GameWorld.containsPoint(GameWorld.spinButtonRect[0], GameWorld.spinButtonRect[1],
                                    GameWorld.spinButtonRect[2], GameWorld.spinButtonRect[3], GLLib.pointerXs[i],
                                    GLLib.pointerYs[i])) {
                                host.keyPressed(53);
                                break;
                            }
                            if (GameWorld.containsPoint(GameWorld.stopButtonRect[0], GameWorld.stopButtonRect[1],
                                    GameWorld.stopButtonRect[2], GameWorld.stopButtonRect[3], GLLib.pointerXs[i],
                                    GLLib.pointerYs[i])) {
                                break;
                            }
                        }
                        if (GLLib.isPointerPressed(i)) {
                            if (GameWorld.containsPoint(GameWorld.spinButtonRect[0], GameWorld.spinButtonRect[1],
                                    GameWorld.spinButtonRect[2], GameWorld.spinButtonRect[3], GLLib.pointerXs[i],
                                    GLLib.pointerYs[i])) {
                                host.keyReleased(53);
                                break;
                            }
                            if (GameWorld.containsPoint(GameWorld.stopButtonRect[0], GameWorld.stopButtonRect[1],
                                    GameWorld.stopButtonRect[2], GameWorld.stopButtonRect[3], GLLib.pointerXs[i],
                                    GLLib.pointerYs[i])) {
                                break;
                            }
                            if (GameWorld.activePopup == null) {
                                host.keyReleased(53);
                            }
                        }
                    }
                    // Wheel by pointer, inside the square at (2, 254) sized 280x280. A released,
                    // dragged or held pointer selects the sector under it through sectorForTouch,
                    // releasing activeSlot first when the sector differs. A pressed pointer
                    // releases activeSlot and key -1.
                    for (int i = 0; i < 10; i++) {
                        if (GameWorld.containsPoint(2, 254, 280, 280, GLLib.pointerXs[i], GLLib.pointerYs[i])) {
                            if (GLLib.isPointerReleased(i)) {
                                int sector = sectorForTouch(GLLib.pointerXs[i], GLLib.pointerYs[i]);
                                if (sector != -1) {
                                    if (activeSlot != sector) {
                                        host.keyReleased(activeSlot);
                                    }
                                    activeSlot = sector;
                                    host.keyPressed(sector);
                                    break;
                                }
                            } else if (!GLLib.isPointerDragged(i) && !GLLib.isPointerHeld(i)) {
                                if (GLLib.isPointerPressed(i)) {
                                    host.keyReleased(activeSlot);
                                    host.keyReleased(-1);
                                    break;
                                }
                            } else {
                                int sector = sectorForTouch(GLLib.pointerXs[i], GLLib.pointerYs[i]);
                                if (sector != -1) {
                                    if (activeSlot != sector) {
                                        host.keyReleased(activeSlot);
                                        activeSlot = sector;
                                        host.keyPressed(sector);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // List hover runs when no popup is open or a redraw is due before screen 13.
                    // wheelTouchX and wheelTouchY are copied from the touch so the sector logic at
                    // the end of update uses this position.
                    if (GLLib.needsRedraw() && GameWorld.nextScreen == 13 || GameWorld.activePopup == null) {
                        setSoftKeys(true, true);
                        if (getSubState() == 0) {
                            listReady = true;
                            int x = this.touchX;
                            int y = this.touchY;
                            if (this.listItemCount != 0) {
                                this.wheelTouchX = x;
                                this.wheelTouchY = y;
                                this.pickedListItem = -1;
                                switch (this.touchPhase) {
                                    case -1:
                                        // Idle: every hover flag is cleared once, on the change to
                                        // no touch.
                                        if (this.listLastPhase != -1) {
                                            this.listLastPhase = -1;
                                            int offset = 0;
                                            for (int i = 0; i < this.listItemCount; i++) {
                                                this.listItems[offset + 5] &= ~4;
                                                offset += 6;
                                            }
                                        }
                                        break;
                                    case 0:
                                    // Press or drag: the first used and enabled item under the
                                    // touch is flagged as hovered (4), and the flag is cleared on
                                    // the others. pointInRect is strict, so an item's own edges do
                                    // not count.
                                    case 2: {
                                        this.listLastPhase = this.touchPhase;
                                        boolean hoverFound = false;
                                        int offset = 0;
                                        for (int i = 0; i < this.listItemCount; i++) {
                                            if ((this.listItems[offset + 5] & 1) != 0 && (this.listItems[offset + 5] & 2) != 0) {
                                                int ix = this.listItems[offset + 1];
                                                int iy = this.listItems[offset + 2];
                                                int iWidth = this.listItems[offset + 3];
                                                int iHeight = this.listItems[offset + 4];
                                                if (!hoverFound && pointInRect(x, y, ix, iy, iWidth, iHeight)) {
                                                    this.listItems[offset + 5] |= 4;
                                                    hoverFound = true;
                                                } else {
                                                    this.listItems[offset + 5] &= ~4;
                                                }
                                            }
                                            offset += 6;
                                        }
                                        break;
                                    }
                                    // Release: picks the first used, enabled item under the touch
                                    // and clears all hover flags. If something was picked, the
                                    // touch ends.
                                    case 1: {
                                        this.listLastPhase = this.touchPhase;
                                        int offset = 0;
                                        for (int i = 0; i < this.listItemCount; i++) {
                                            if (this.pickedListItem < 0 && (this.listItems[offset + 5] & 1) != 0
                                                    && (this.listItems[offset + 5] & 2) != 0
                                                    && pointInRect(x, y, this.listItems[offset + 1], this.listItems[offset + 2],
                                                            this.listItems[offset + 3], this.listItems[offset + 4])) {
                                                this.pickedListItem = this.listItems[offset];
                                            }
                                            this.listItems[offset + 5] &= ~4;
                                            offset += 6;
                                        }
                                        if (this.pickedListItem >= 0) {
                                            resetTouch();
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    updateButtons();
                    processHitBoxes();
                }
                break;
            case 19:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(true, true);
                    updateSideButtons();
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    processHitBoxes();
                    // Dragging in the band from y 80 to 400 scrolls. An upward drag (negative
                    // delta) speeds up by one, to at most 8; a downward drag sets -8, or stops at
                    // 0 when scrollY is positive; no movement sets 4. Example: speed 7 and delta
                    // -3 give 8, so scrollY falls by 8.
                    if (GameWorld.touchDragging && GameWorld.isTouchInRect(0, 80, 800, 320)) {
                        if (GameWorld.dragDeltaY < 0) {
                            if (++GameWorld.scrollSpeed > 8) {
                                GameWorld.scrollSpeed = 8;
                            }
                        } else if (GameWorld.dragDeltaY > 0) {
                            if (GameWorld.scrollY > 0) {
                                GameWorld.scrollSpeed = 0;
                            } else {
                                GameWorld.scrollSpeed = -8;
                            }
                        } else {
                            GameWorld.scrollSpeed = 4;
                        }
                        GameWorld.scrollY -= GameWorld.scrollSpeed;
                    }
                    // menuPressed mirrors whether the touch lies on the menu sprite; the break
                    // skips the reset.
                    if (isMenuTouched(6, 7)) {
                        GameWorld.menuPressed = true;
                        break;
                    }
                    GameWorld.menuPressed = false;
                }
                break;
            case 21:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, false);
                    updateSideButtons();
                    addFrameHitBox(18, 4, 53);
                    addFrameHitBox(18, 6, 53);
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            case 22:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    updateSideButtons();
                }
                // Unlike most screens, boxes and buttons here are created on every handled frame,
                // so hit boxes accumulate up to the 33 cap between layout changes.
                if (this.inputCooldown < 0) {
                    if (getSubState() == 0) {
                        setButton(5, 0, 0, 800, 480, 1);
                    } else if (getSubState() == 1) {
                        for (int i = 0; i < 2; i++) {
                            addFrameHitBox(39, i + 8, 53);
                            setSoftKeys(false, false);
                            updateSideButtons();
                        }
                    } else if (getSubState() == 3) {
                        if (!GameWorld.tutorialFinished) {
                            if (GameWorld.activePopup != null) {
                                setButton(5, 0, 0, 800, 480, 1);
                            } else {
                                setSoftKeys(false, true);
                                updateSideButtons();
                            }
                        } else {
                            addModuleHitBox(10, 51, 53);
                        }
                    } else if (getSubState() == 8) {
                        setButton(5, 0, 0, 800, 480, 1);
                    } else if (getSubState() == 7) {
                        addModuleHitBox(10, 51, 53);
                    } else if (getSubState() == 4) {
                        setSoftKeys(false, false);
                        setButtonFromSprite(12, 10, 66, 1);
                    } else if (getSubState() == 6) {
                        addFrameHitBox(42, 5, 53);
                        addFrameHitBox(42, 7, 53);
                    } else if (getSubState() == 5) {
                        addModuleHitBox(10, 48, 53);
                        // After the reward is claimed, only the left soft key and the menu sprite
                        // react. Before that, the left key is sized from layout 10, node 66, and
                        // the right key is placed at the bottom-right corner.
                        if (GameWorld.rewardClaimed) {
                            if (isMenuTouched(6, 7)) {
                                GameWorld.menuPressed = true;
                            } else {
                                GameWorld.menuPressed = false;
                            }
                            setSoftKeys(true, false);
                            updateSideButtons();
                        } else {
                            setSoftKeys(false, false);
                            setButtonFromSprite(12, 10, 66, 1);
                            setButton(13, 680, 420, 120, 60, 1);
                        }
                    } else {
                        addModuleHitBox(10, 48, 53);
                        if (!GameWorld.isVideoPlaying()) {
                            if (GameWorld.videoWatched) {
                                addModuleHitBox(10, 51, 53);
                            } else {
                                addModuleHitBox(10, 53, 53);
                            }
                        }
                        setSoftKeys(false, false);
                        setButtonFromSprite(12, 10, 66, 1);
                        setButton(13, 680, 420, 120, 60, 1);
                    }
                    updateButtons();
                    int hit = processHitBoxes();
                    // With nothing touched, dialog sub-states clear their choice and selection
                    // sub-states clear their index.
                    if ((getSubState() == 1 || getSubState() == 6) && hit < 0) {
                        GameWorld.dialogChoice = -1;
                    }
                    if ((getSubState() == 2 || getSubState() == 5 || getSubState() == 7) && hit < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            case 25:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(true, false);
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    if (isMenuTouched(6, 7)) {
                        GameWorld.menuPressed = true;
                    } else {
                        GameWorld.menuPressed = false;
                    }
                    updateButtons();
                }
                break;
            case 26:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, false);
                    updateSideButtons();
                    addFrameHitBox(18, 5, 53);
                    addFrameHitBox(18, 7, 53);
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            case 28:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(true, false);
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    if (isMenuTouched(6, 7)) {
                        GameWorld.menuPressed = true;
                    } else {
                        GameWorld.menuPressed = false;
                    }
                    updateButtons();
                }
                break;
            case 31:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    if (getSubState() == 0) {
                        // Sets shopState to 1, then builds boxes in the fixed order that
                        // processHitBoxes decodes: six tabs, one box per item, option boxes, then
                        // the buy-all box.
                        GameWorld.shopState = 1;
                        int elementCount = GameWorld.getCategoryItemCount(GameWorld.shopCategory);
                        for (int i = 0; i < 6; i++) {
                            // During tutorial step 3 phase 2 the tabs become placeholders, which
                            // keeps the item boxes at index 6 and up.
                            if (GameWorld.isTutorialActive() && GameWorld.tutorialStep == 3 && GameWorld.tutorialPhase == 2) {
                                addHitBox(-10, -10, 5, 5, 53);
                            } else {
                                addFrameHitBox(34, i + 63, 53);
                            }
                        }
                        for (int i = 0; i < elementCount; i++) {
                            int nodeX = GameWorld.getNodeX(34, i + 149);
                            // An item gets a real box only while its scrolled x lies strictly
                            // between 333 and 740 outside that tutorial step, and always in
                            // categories 4 and 5. Otherwise a placeholder keeps box 6 + i tied to
                            // item i. Example: node x 400 with scroll -100 gives 300, so a
                            // placeholder.
                            if (GameWorld.shopScrollX + nodeX > 333 && nodeX + GameWorld.shopScrollX < 740
                                    && (!GameWorld.isTutorialActive() || GameWorld.tutorialStep != 3
                                            || GameWorld.tutorialPhase != 2)
                                    || GameWorld.shopCategory == 4 || GameWorld.shopCategory == 5) {
                                // Items past index 3, and every item of category 5, use bundle
                                // group 4 instead of group 0.
                                int group = 0;
                                if (i > 3) {
                                    group = 4;
                                }
                                if (GameWorld.shopCategory == 5) {
                                    group = 4;
                                }
                                int bundles = GameWorld.getBundleCount(group);
                                int offsetY = 0;
                                int offsetX = 0;
                                // In category 4, the first four slots at or beyond the bundle
                                // count modulo 6 get placeholders.
                                if (GameWorld.shopCategory == 4 && i < 4 && i >= bundles % 6) {
                                    addHitBox(-10, -10, 5, 5, 53);
                                } else {
                                    // Bundle layouts shift boxes by the bundle count modulo 6. One
                                    // bundle moves right 130 and down 75; two move down 75 and
                                    // spread items 0 and 1 by 50 each way. Three add 130 to the
                                    // third item plus the same spread, and four spread both rows.
                                    if (GameWorld.bundleMode && (GameWorld.shopCategory == 4 || GameWorld.shopCategory == 5)) {
                                        if (bundles % 6 == 1) {
                                            offsetX += 65 * 2;
                                            offsetY += 75;
                                        } else if (bundles % 6 == 2) {
                                            offsetY += 75;
                                            if (i == 0) {
                                                offsetX -= 50;
                                            } else if (i == 1) {
                                                offsetX += 50;
                                            }
                                        } else if (bundles % 6 == 3) {
                                            int tempI = i;
                                            if (tempI > 3) {
                                                tempI = i - 4;
                                            }
                                            if (tempI == 2 && (GameWorld.shopCategory == 4 || GameWorld.shopCategory == 5)) {
                                                offsetX += 65 * 2;
                                            }
                                            if (i == 0) {
                                                offsetX -= 50;
                                            } else if (i == 1) {
                                                offsetX += 50;
                                            }
                                        } else if (bundles % 6 == 4) {
                                            if (i == 0 || i == 2) {
                                                offsetX -= 50;
                                            } else if (i == 1 || i == 3) {
                                                offsetX += 50;
                                            }
                                        }
                                        // A lookup that throws leaves bankMoney at 0. At 4 or
                                        // less, the boxes shift right by half the screen width
                                        // minus 260.
                                        int bankMoney = 0;
                                        try {
                                            if (GameWorld.shopCategory == 4) {
                                                bankMoney = GameWorld.getBankBalance();
                                            } else if (GameWorld.shopCategory == 5) {
                                                bankMoney = GameWorld.getCurrencyAmount("Coin");
                                            }
                                        } catch (Exception e) {
                                        }
                                        if (bankMoney <= 4) {
                                            offsetX += ScreenMetrics.width / 2 - 260;
                                        }
                                    }
                                    // Bundle mode measures from nodes starting at 173 instead of
                                    // 149.
                                    if (GameWorld.bundleMode && (GameWorld.shopCategory == 4 || GameWorld.shopCategory == 5)) {
                                        addSpriteHitBox(34, i + 173, 53, offsetX + GameWorld.shopScrollX, offsetY + 0, 0, 0);
                                    } else {
                                        addSpriteHitBox(34, i + 149, 53, offsetX + GameWorld.shopScrollX, offsetY + 0, 0, 0);
                                    }
                                }
                            } else {
                                addHitBox(-10, -10, 5, 5, 53);
                            }
                        }
                        int optionCount = GameWorld.getItemOptionCount(GameWorld.shopCategory, GameWorld.shopItem);
                        // canBuy starts true and is narrowed by coins for categories 0 and 1 or by
                        // gems for category 2. Tutorial step 3 forces it back to true.
                        canBuy = true;
                        if (GameWorld.shopCategory == 0 || GameWorld.shopCategory == 1) {
                            canBuy = GameWorld.canAffordCoins(GameWorld.shopSelection);
                        }
                        if (GameWorld.shopCategory == 2) {
                            canBuy = GameWorld.canAffordGems(GameWorld.shopSelection);
                        }
                        if (GameWorld.tutorialStep == 3) {
                            canBuy = true;
                        }
                        if (canBuy && (GameWorld.tutorialFinished || GameWorld.tutorialPhase == 2 || GameWorld.shopUnlocked)) {
                            for (int i = 0; i < optionCount; i++) {
                                addModuleHitBox(34, i + 15, 53);
                            }
                        }
                        // The buy-all box is added only when the store is ready and no purchase,
                        // load or save is running. It is 240 wider than its sprite and sends key
                        // 48, the key code of button 0.
                        if ((GameWorld.shopCategory == 4 || GameWorld.shopCategory == 5) && GameWorld.bundleMode
                                && GameWorld.isStoreReady() && !GameWorld.purchaseInProgress && !GameWorld.isLoading()
                                && !GameWorld.isSaving()) {
                            short[] nodeData = GameWorld.layoutNodes[34][630];
                            short sheetId = nodeData[5];
                            short cx = nodeData[2];
                            short cy = nodeData[3];
                            short frameId = nodeData[6];
                            SpriteSheetRenderer image = GameWorld.sprites[sheetId];
                            int w = image.getBoundsWidth(frameId) + 240;
                            int h = image.getBoundsHeight(frameId);
                            if (this.hitBoxCount < 33) {
                                int base = this.hitBoxCount * 5;
                                this.hitBoxes[base] = cx - w / 2;
                                this.hitBoxes[base + 1] = cy - h / 2;
                                this.hitBoxes[base + 2] = w;
                                this.hitBoxes[base + 3] = h;
                                this.hitBoxes[base + 4] = 48;
                                this.hitBoxCount++;
                            }
                        }
                        // Button 0 is a hold button over layout 34, node 7.
                        setButtonFromSprite(0, 34, 7, 0);
                        setSoftKeys(true, true);
                        updateSideButtons();
                    } else if (getSubState() == 12) {
                        setSoftKeys(true, true);
                        updateSideButtons();
                    } else if (getSubState() == 13) {
                        GameWorld.popupChoice = -1;
                        setSoftKeys(false, true);
                        if (GameWorld.singleButton) {
                            addFrameHitBox(43, 5, 53);
                        } else {
                            addFrameHitBox(43, 5, 53);
                            addFrameHitBox(43, 6, 53);
                        }
                    } else if (getSubState() == 11) {
                        setSoftKeys(true, true);
                        updateSideButtons();
                    } else if (getSubState() == 10) {
                        // Sub-state 10 only clears the option and refreshPending, so the next
                        // update sees sub-state 0 again and rebuilds the boxes.
                        GameWorld.shopOption = -1;
                        refreshPending = false;
                    } else if (getSubState() == 2) {
                        GameWorld.dialogChoice = -1;
                        // The dialog boxes follow getBillingType, and their order matches the
                        // mapping in processHitBoxes, where box 0 sets dialogChoice 1 and box 1
                        // depends on the billing type.
                        if (!GameWorld.purchaseLocked && !GameWorld.purchasePending) {
                            if (3 == GameWorld.getBillingType()) {
                                addFrameHitBox(39, 7, 53);
                                addFrameHitBox(39, 13, 53);
                            } else if (4 == GameWorld.getBillingType()) {
                                addFrameHitBox(39, 6, 53);
                                addFrameHitBox(39, 11, 53);
                            } else if (2 == GameWorld.getBillingType() || 5 == GameWorld.getBillingType()) {
                                addFrameHitBox(39, 6, 53);
                                addFrameHitBox(39, 10, 53);
                                addFrameHitBox(39, 11, 53);
                            }
                        } else {
                            addFrameHitBox(39, 6, 53);
                            addFrameHitBox(39, 10, 53);
                            if (!GameWorld.purchaseLocked && !GameWorld.purchasePending) {
                                addFrameHitBox(39, 11, 53);
                            }
                        }
                    } else if (getSubState() != 3 && getSubState() != 4) {
                        if (getSubState() == 7) {
                            addSpriteHitBox(34, 93, 53, GameWorld.shopScrollX, 0, 0, 0);
                        } else if (getSubState() == 6) {
                            addSpriteHitBox(34, 93, 53, GameWorld.shopScrollX, 0, 0, 0);
                        } else if (getSubState() == 8) {
                            setSoftKeys(true, true);
                            updateSideButtons();
                        } else if (getSubState() != 5) {
                            if (getSubState() == 9) {
                                GameWorld.dialogChoice = -1;
                                GameWorld.purchaseConfirmed = false;
                                if (!GameWorld.purchaseLocked && !GameWorld.purchasePending) {
                                    if (3 == GLLib.getBillingType()) {
                                        addFrameHitBox(39, 7, 53);
                                        addFrameHitBox(39, 13, 53);
                                    } else if (4 == GLLib.getBillingType()) {
                                        addFrameHitBox(39, 6, 53);
                                        addFrameHitBox(39, 11, 53);
                                    } else if (2 == GLLib.getBillingType() || 5 == GameWorld.getBillingType()) {
                                        addFrameHitBox(39, 6, 53);
                                        addFrameHitBox(39, 10, 53);
                                        addFrameHitBox(39, 11, 53);
                                    }
                                } else {
                                    addFrameHitBox(39, 6, 53);
                                    addFrameHitBox(39, 10, 53);
                                    addFrameHitBox(39, 11, 53);
                                }
                            } else if (getSubState() == 1) {
                                int optionCount = GameWorld.getItemOptionCount(GameWorld.shopCategory, GameWorld.shopItem);
                                for (int i = 0; i < optionCount; i++) {
                                    addModuleHitBox(37, i + 18, 53);
                                }
                                setSoftKeys(false, true);
                                updateSideButtons();
                            }
                        }
                    } else {
                        // Sub-states 3 and 4 are a full-screen tap.
                        setButton(5, 0, 0, 800, 480, 1);
                    }
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    int hit = processHitBoxes();
                    // With no box touched, the arrows at layout 34, nodes 53 and 55, set the
                    // matching arrow flag and clear the other. Sub-states 3, 6 and 8 skip this.
                    if (hit < 0 && getSubState() != 6 && getSubState() != 3 && getSubState() != 8) {
                        if (isSpriteTouched(34, 53, 0, 0, 20, 20)) {
                            GameWorld.leftArrowPressed = true;
                            GameWorld.rightArrowPressed = false;
                        }
                        if (isSpriteTouched(34, 55, 0, 0, 20, 20)) {
                            GameWorld.rightArrowPressed = true;
                            GameWorld.leftArrowPressed = false;
                        }
                    }
                    if (hit < 0 && (getSubState() == 2 || getSubState() == 9)) {
                        GameWorld.dialogChoice = -1;
                    }
                    if (hit < 0 && getSubState() == 1) {
                        GameWorld.shopOption = -1;
                    }
                    if (hit < 0 && getSubState() == 13) {
                        GameWorld.popupChoice = -1;
                    }
                }
                break;
            case 34:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, true);
                    for (int i = 0; i < (GameWorld.optionCount < GameWorld.visibleOptions ? GameWorld.optionCount
                            : GameWorld.visibleOptions); i++) {
                        addFrameHitBox(40, i + 9, 53);
                    }
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            case 35:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    if (getSubState() == 3) {
                        setSoftKeys(true, true);
                        // Keypad: twelve boxes in phone order with keys 49 to 57, then 42, 48 and
                        // 35. Box index k gives keypadKey k on press and its own key on release.
                        addModuleHitBox(45, 8, 49);
                        addModuleHitBox(45, 9, 50);
                        addModuleHitBox(45, 10, 51);
                        addModuleHitBox(45, 11, 52);
                        addModuleHitBox(45, 12, 53);
                        addModuleHitBox(45, 13, 54);
                        addModuleHitBox(45, 14, 55);
                        addModuleHitBox(45, 15, 56);
                        addModuleHitBox(45, 16, 57);
                        addModuleHitBox(45, 17, 42);
                        addModuleHitBox(45, 18, 48);
                        addModuleHitBox(45, 19, 35);
                    } else if (getSubState() == 5) {
                        setSoftKeys(false, true);
                        addFrameHitBox(46, 5, 53);
                    } else if (getSubState() == 6) {
                        setSoftKeys(false, true);
                        for (int i = 0; i < 2; i++) {
                            addFrameHitBox(11, i + 8, 53);
                        }
                    } else if (getSubState() == 1) {
                        setSoftKeys(false, true);
                        addFrameHitBox(43, 5, 53);
                        addFrameHitBox(43, 6, 53);
                    } else {
                        setSoftKeys(true, true);
                    }
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    int hit = processHitBoxes();
                    if (getSubState() == 6 && hit < 0) {
                        GameWorld.dialogChoice = -1;
                    }
                    if (getSubState() == 1 && hit < 0) {
                        GameWorld.popupChoice = -1;
                    }
                    if ((getSubState() == 3 || getSubState() == 5) && hit < 0) {
                        GameWorld.keypadKey = -1;
                    }
                }
                break;
            case 36:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    setSoftKeys(false, true);
                    updateSideButtons();
                    // Twelve boxes from layout 3, nodes 1 to 12, each selecting its own index.
                    addModuleHitBox(3, 1, 53);
                    addModuleHitBox(3, 2, 53);
                    addModuleHitBox(3, 3, 53);
                    addModuleHitBox(3, 4, 53);
                    addModuleHitBox(3, 5, 53);
                    addModuleHitBox(3, 6, 53);
                    addModuleHitBox(3, 7, 53);
                    addModuleHitBox(3, 8, 53);
                    addModuleHitBox(3, 9, 53);
                    addModuleHitBox(3, 10, 53);
                    addModuleHitBox(3, 11, 53);
                    addModuleHitBox(3, 12, 53);
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            case 37:
                if (this.layoutChanged) {
                    this.dragActive = false;
                    updateSideButtons();
                }
                if (this.inputCooldown < 0) {
                    updateButtons();
                    if (processHitBoxes() < 0) {
                        GameWorld.selectedIndex = -1;
                    }
                }
                break;
            default:
                break;
        }
        // Hover keys for the wheel, armed only by the screen-18 sub-state 0 layout. On other
        // screens listItemCount is 0 after the layout change, so the search fails and any hover
        // key still held is released.
        if (listReady && listReady && listState == 0) {
            // binary search for the list item with key 1000
            int low = 0;
            int high = this.listItemCount;
            int found;
            while (true) {
                if (high <= low) {
                    found = -1;
                    break;
                }
                // Midpoint of the range from low up to high; keys are in ascending order from the
                // exchange sort in the screen-18 layout.
                found = (high - low >> 1) + low;
                int key = this.listItems[found * 6];
                if (1000 > key) {
                    low = found;
                    continue;
                }
                if (1000 >= key) {
                    break;
                }
                high = found;
            }
            // Only a hovered wheel item (flag 4) drives the sector. The computation repeats
            // sectorForTouch on the stored wheel position without writing it back.
            if (found >= 0 && (this.listItems[found * 6 + 5] & 4) != 0) {
                int dy = this.wheelTouchY - 394;
                int dx = this.wheelTouchX - 89;
                int denominator;
                int numerator;
                int base;
                if (dx < 0 && dy < 0) {
                    denominator = -dx;
                    numerator = -dy;
                    base = 6;
                } else if (dx < 0) {
                    numerator = -dx;
                    denominator = dy;
                    base = 3;
                } else if (dy < 0) {
                    numerator = dx;
                    denominator = -dy;
                    base = 9;
                } else {
                    numerator = dy;
                    denominator = dx;
                    base = 0;
                }
                int sector;
                if (denominator < 30 && numerator < 30) {
                    sector = -9999;
                } else if (denominator != 0) {
                    int slope = (numerator << 16) / denominator;
                    if (slope <= 37837) {
                        sector = sectorByAngle[base];
                    } else if (slope <= 113511) {
                        sector = sectorByAngle[base + 1];
                    } else {
                        sector = sectorByAngle[base + 2];
                    }
                } else {
                    sector = sectorByAngle[base + 2];
                }
                // A new sector releases the previous key and presses the new one. Negative ids,
                // including the dead-zone value, send nothing.
                hoverId = sector;
                if (lastHoverId != hoverId) {
                    if (lastHoverId >= 0) {
                        int id = lastHoverId;
                        host.keyReleased(id);
                    }
                    lastHoverId = hoverId;
                    if (hoverId >= 0) {
                        int id = hoverId;
                        host.keyPressed(id);
                    }
                }
            } else {
                // No hovered wheel: both recorded keys are released and forgotten.
                if (hoverId >= 0) {
                    int id = hoverId;
                    host.keyReleased(id);
                }
                if (lastHoverId >= 0) {
                    int id = lastHoverId;
                    host.keyReleased(id);
                }
                hoverId = -1;
                lastHoverId = -1;
            }
        }
    }

    /**
     * Drag: flags the soft keys from the bottom-right corner (x above 680, y above 420) and the
     * bottom-left corner (x under 100, y above 420). It stores the point with phase 2 for the next
     * update and forwards it to TouchDispatch.
     */
    final void onTouchMove(int touchX, int touchY) {
        if (touchY > 360 + 60 && touchX > 320 + 360) {
            GameWorld.rightSoftPressed = true;
        } else {
            GameWorld.rightSoftPressed = false;
        }
        if (touchX < 100 && touchY > 360 + 60) {
            GameWorld.leftSoftPressed = true;
        } else {
            GameWorld.leftSoftPressed = false;
        }
        int[] p = toPoint(touchX, touchY);
        this.touchX = p[0];
        this.touchY = p[1];
        this.touchPhase = 2;
        TouchDispatch.touchMoved(this.touchX, this.touchY);
    }

    /**
     * Release: works like onTouchMove but with phase 1, and both soft-key flags are cleared after
     * TouchDispatch has been told, so they stay set only during that call.
     */
    final void onTouchUp(int touchX, int touchY) {
        if (touchY > 360 + 60 && touchX > 320 + 360) {
            GameWorld.rightSoftPressed = true;
        } else {
            GameWorld.rightSoftPressed = false;
        }
        if (touchX < 100 && touchY > 360 + 60) {
            GameWorld.leftSoftPressed = true;
        } else {
            GameWorld.leftSoftPressed = false;
        }
        int[] p = toPoint(touchX, touchY);
        this.touchX = p[0];
        this.touchY = p[1];
        this.touchPhase = 1;
        TouchDispatch.touchReleased(this.touchX, this.touchY);
        GameWorld.rightSoftPressed = false;
        GameWorld.leftSoftPressed = false;
    }

    /**
     * Press: stores the point with phase 0, which updateButtons and processHitBoxes treat as a new
     * press. A later event in the same frame replaces this phase before update reads it.
     */
    final void onTouchDown(int touchX, int touchY) {
        if (touchY > 360 + 60 && touchX > 320 + 360) {
            GameWorld.rightSoftPressed = true;
        } else {
            GameWorld.rightSoftPressed = false;
        }
        if (touchX < 100 && touchY > 360 + 60) {
            GameWorld.leftSoftPressed = true;
        } else {
            GameWorld.leftSoftPressed = false;
        }
        int[] p = toPoint(touchX, touchY);
        this.touchX = p[0];
        this.touchY = p[1];
        this.touchPhase = 0;
        TouchDispatch.touchPressed(this.touchX, this.touchY);
    }
}
