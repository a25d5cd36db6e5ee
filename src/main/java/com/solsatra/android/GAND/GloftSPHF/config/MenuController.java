/*
 * Turns pointer input into key events and selection changes on a host Game for each menu screen.
 * onPress, onDrag and onRelease store the latest position and a touch mode. Once per frame,
 * update() checks whether host.currentList or the sub-state from getScreenState() changed. If so,
 * it rebuilds that screen's hit rectangles and virtual buttons. It then lets handleButtons and
 * processTouch turn the stored touch into host.keyPressed/keyReleased calls or direct writes to
 * host selection fields. A directional pad built from item 1000 converts the touch angle into key
 * codes, and all static helpers read the static host, so getInstance must run before any of them.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

/**
 * Only one instance exists: the constructor is private and getInstance caches the object. Most
 * tables and hover state are static, so they live for the whole process.
 */
public final class MenuController
{

    /**
     * Written only by the constructor and read by every method, the static ones included.
     * getScreenState, setButton callers and isSpriteHit all dereference it, so they must not run
     * before getInstance has built the instance.
     */
    private static Game host;

    /**
     * Holds the host.currentList value seen by the previous update. A mismatch marks the frame as
     * changed and rebuilds every hit area for the new screen.
     */
    private int                lastScreen = -1;

    /**
     * Holds the previous getScreenState() result. Many screens always report -1, so for them only
     * a screen change, not a state change, triggers a rebuild.
     */
    private int                lastState  = -1;

    /**
     * Compared only against -1 by update; a value other than -1 forces one extra rebuild and is
     * then set back to -1.
     */
    private int                lastFlag   = -1;

    /**
     * Recomputed at the start of every non-delayed update from the screen, state and flag
     * comparisons. The per-screen cases build their rectangles only while it is true.
     */
    private boolean            m_menuChanged = true;

    // Per button: 0-3 bounding rect (x, y, w, h), 4 key code, 5 state
    // (0 = off, 1 = normal, 2 = down), 6 button type, 7 release delay
    private static int[][]     menuButtons = { { -1, -1, -1, -1, 48, 0, 0, 0 },       // 0
            { -1, -1, -1, -1, 49, 0, 0, 0 },                                          // 1
            { -1, -1, -1, -1, 50, 0, 0, 0 },                                          // 2
            { -1, -1, -1, -1, 51, 0, 0, 0 },                                          // 3
            { -1, -1, -1, -1, 52, 0, 0, 0 },                                          // 4
            { -1, -1, -1, -1, 53, 0, 0, 0 },                                          // 5
            { -1, -1, -1, -1, 54, 0, 0, 0 },                                          // 6
            { -1, -1, -1, -1, 55, 0, 0, 0 },                                          // 7
            { -1, -1, -1, -1, 56, 0, 0, 0 },                                          // 8
            { -1, -1, -1, -1, 57, 0, 0, 0 },                                          // 9
            { -1, -1, -1, -1, 35, 0, 0, 0 },                                          // "#"
            { -1, -1, -1, -1, 42, 0, 0, 0 },                                          // "*"
            { -1, -1, -1, -1, -6, 0, 0, 0 },                                          // 12
            { -1, -1, -1, -1, -7, 0, 0, 0 }                                           // 13
    };

    /**
     * Set by processTouch on list 31 when a tab or a new item is touched. While it is true,
     * getScreenState reports 10 at menu levels 0 and 1, and the state-10 rebuild clears it again.
     */
    static boolean             selectionChanged = false;
    /**
     * Set true when an affordable card is touched on list 31, and false again when a tab or item
     * is touched.
     */
    static boolean             holdingSelection = false;

    /**
     * Recomputed on each rebuild of list 31 state 0 from the current tab and host.itemPrice. While
     * false, card rectangles are not added and a card touch sets host.selectedCard to -1.
     */
    static boolean             canAfford = true;

    /**
     * Zeroes every column of every button except KEY_CODE. Rects, state, type and release delay
     * therefore all become 0, while the fixed key codes survive. A state of 0 makes handleButtons
     * skip the button until setButton enables it again.
     */
    private static void clear()
    {

        for (int i = 0; i < menuButtons.length; i++)
        {
            for (int j = 0; j < menuButtons[i].length; j++)
            {
                // The key code column is the only part of a row that is never rebuilt, so it must
                // be skipped here.
                if (j == KEY_CODE)
                {
                    continue;
                }
                menuButtons[i][j] = 0;
            }
        }
    }

    /**
     * The host argument only matters on the first call, which runs the constructor and thus sets
     * the static host. Later calls return the cached instance and ignore the argument.
     */
    public static MenuController getInstance(Game host)
    {
        // use this method when you are not sure if the instance was already
        // created
        if (_instance == null)
        {
            _instance = new MenuController(host);
        }
        return _instance;
    }

    private static MenuController _instance;

    /**
     * Doubles as the "no hit" index returned by processTouch and the "no touch pending" value of
     * touchMode, which resetTouch writes as -1.
     */
    private static final int         BUTTON_NONE          = -1;

    /**
     * One of the TOUCH_MODE_* values written by the pointer callbacks, or -1 once the touch has
     * been consumed. At -1 both handleButtons and processTouch return without acting.
     */
    private int                      touchMode            = -1;

    /**
     * The left and right soft-key flags are written through setTouchFlags and read only by
     * addSoftKeyRects. A rebuild must therefore call setTouchFlags before addSoftKeyRects for the
     * flags to shape that frame's buttons.
     */
    private boolean                  leftEnabled          = false;

    private boolean                  rightEnabled         = false;

    /**
     * resetTouch sets this to -1 and each non-rebuild update decrements it. With only these writes
     * it stays negative after the first update, so the per-screen input blocks guarded by
     * frameTimer < 0 run every frame.
     */
    private int                      frameTimer           = 0;

    /**
     * A flat table of up to 33 entries of 5 ints each: x, y, w, h, then the key code sent to
     * host.keyPressed on release. An entry's position is the touch index handed to the host
     * selection fields, which is why off-screen placeholder entries are added to keep later
     * indices aligned.
     */
    private int[]                    hitRects             = new int[33 * 5];

    /**
     * Number of filled hitRects entries. Every adder silently drops rectangles once it reaches 33.
     */
    private int                      hitCount;

    /**
     * Index hit by the latest press or drag; -1 after resetHitRects. A release fires only when it
     * lands on this same index.
     */
    private int                      hitIndex;

    /**
     * Column offsets inside each hitRects entry; they also match the first four columns of
     * menuButtons.
     */
    private static final int         RECT_X               = 0;

    private static final int         RECT_Y               = 1;

    private static final int         RECT_W               = 2;

    private static final int         RECT_H               = 3;

    /**
     * Last pointer position. The value -9999, used by the constructor and resetTouch, lies far
     * outside every rectangle, so a stale position hits nothing.
     */
    private int                      touchX;

    private int                      touchY;

    /**
     * Column 4 of menuButtons. clear() preserves it, and queueAction searches it to find the row
     * that matches a key code.
     */
    private static final int         KEY_CODE             = 4;

    /**
     * handleButtons only looks at buttons whose value in this column is above 0.
     */
    private static final int         BUTTON_STATE         = 5;

    private static final int         STATE_NORMAL         = 1;

    private static final int         STATE_DOWN           = 2;

    /**
     * Chooses one of the three branches of handleButtons: 0 holds the key while touched, 1 fires
     * on release, 2 fires on press.
     */
    private static final int         BUTTON_TYPE          = 6;

    /**
     * When above 0, a type 1 or type 2 hit does not fire at once. It arms the countdown in update
     * with this many frames instead.
     */
    private static final int         BUTTON_RELEASE_DELAY = 7;

    /**
     * Set by each rebuild of list 7. The first input frame afterwards consumes it once, either
     * clearing the buttons or emptying the hit rectangles, depending on the branch taken.
     */
    private boolean                  needsReset           = false;

    /**
     * Up to 33 entries of RECT_SIZE ints each: id, x, y, w, h, then ITEM_* flag bits. Rebuilds
     * reset itemCount to 0 but leave the array contents in place.
     */
    private int[]                    itemRects            = new int[33 * 6];

    private int                      itemCount            = 0;

    /**
     * These flag bits combine in column 5 of itemRects. An item is hit-tested only when both
     * ENABLED and VISIBLE are set, and HOVER marks the single item under the current press or
     * drag.
     */
    private static final int         ITEM_ENABLED         = 1;

    private static final int         ITEM_VISIBLE         = 2;

    private static final int         ITEM_HOVER           = 4;

    /**
     * One flag per menuButtons row. The next update consumes each set flag and sends
     * host.keyReleased for that row's key code, so a press fired from a release gets its matching
     * release one frame later.
     */
    private boolean[]                queuedActions        = new boolean[14];

    /**
     * Once armed, update decrements delayTicks each frame and returns early while it is still 0 or
     * more. With delayTicks 3 it returns on the next three updates (2, 1, 0) and fires on the
     * fourth, when the value reaches -1.
     */
    private boolean                  delayPending         = false;

    private int                      delayTicks           = -1;

    /**
     * Selects what the countdown fires: DELAY_MENU replays the delayed button's key code, while
     * DELAY_HIT_RECT sends key code 0.
     */
    private static final int         DELAY_MENU           = 1;

    private static final int         DELAY_HIT_RECT       = 2;

    private int                      delayKind            = 0;

    /**
     * The delayed row, the state to restore, and a bit mask of follow-up steps: bit 1 calls
     * resetTouch, bit 2 stores delayedValue as the button state, bit 4 queues the release. Both
     * places that arm the delay set all three bits.
     */
    private int                      delayedButton        = -1;

    private int                      delayedValue         = -1;

    private int                      delayedMask          = 0;

    /**
     * processTouch treats CONT like PRESS, except that a CONT touch also updates indexChanged and
     * lastIndex.
     */
    private static final int         TOUCH_MODE_CONT      = 0;                       // continuous

    private static final int         TOUCH_MODE_RELEASE   = 1;                       // pointer
                                                                                     // released

    private static final int         TOUCH_MODE_PRESS     = 2;                       // pointer
                                                                                     // pressed

    // Touch State
    public static boolean            listVisible          = false;

    /**
     * The directional pad in update measures touch offsets from this point. It is also the centre
     * of item 1000's rectangle (-16 + 166/2 = 67, 102 + 166/2 = 185).
     */
    private static final int         CENTER_X             = 67;

    private static final int         CENTER_Y             = 185;

    /**
     * The key derived from the current touch angle, or -1 or -9999 when there is none. Only values
     * of 0 or more are ever sent to host.keyPressed.
     */
    private static int               hoverId              = -1;

    /**
     * The key the pad currently holds down through host.keyPressed. It is released whenever the
     * derived key changes or the hovered item is lost.
     */
    private static int               lastHoverId          = -1;

    /**
     * Starts at -1, which keeps the pad inactive. Rebuilding list 18 state 0 sets it to 0, and the
     * pad logic runs only while it is 0 and listVisible is true.
     */
    private static int               hoverDelay           = -1;

    /**
     * The last touch mode seen by the list 18 item logic. Setting it back to -1 when the touch
     * ends makes the hover-clearing loop run only once per touch.
     */
    private int                      lastTouchMode        = -9999;

    /**
     * Copied from touchX and touchY every frame on list 18 state 0 while items exist. The pad
     * reads these copies rather than the live fields, because item handling may call resetTouch
     * first.
     */
    private int                      lastTouchX           = -9999;

    private int                      lastTouchY           = -9999;

    /**
     * Id of the item that a release landed on, or -1. It is reset before the touch mode is
     * examined on each frame.
     */
    private int                      pressedItem          = -1;

    /**
     * Stride of itemRects: entry i starts at i * 6.
     */
    private static final int         RECT_SIZE            = 6;

    /**
     * Set true when a drag moves onto a different hit index from the previous drag; lastIndex
     * keeps that previous index.
     */
    public static boolean            indexChanged         = false;

    static private int               lastIndex            = 0;

    /**
     * Holds key codes sent to host.keyPressed, three per quadrant at base offsets 0, 3, 6 and 9.
     * Within a quadrant, offset 0 is used for shallow slopes, 1 for the middle band and 2 for
     * steep ones. For example, quadrant 9 with a steep slope reads entry 11.
     */
    private static int[]             LUT_HOVER            = { // 
            54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54           //
                                                                     };

    /**
     * Writes the static host as well, so building the instance wires up every static helper. The
     * -9999 positions ensure that no touch test matches before the first pointer event.
     */
    private MenuController(Game thehost)
    {
        host = thehost;
        touchX = -9999;
        touchY = -9999;
    }

    /**
     * Marks a right soft-key touch for x 351–399, y 206–239, and a left one for x 1–49, y 206–239.
     * It then stores the point as a press for the next update and forwards it to TouchDispatcher.
     */
    final void onPress(int x, int y)
    {
        if ((y > 205 && y < 240) && (x < 400 && x > 350))
        {
            host.rightSoftKeyTouched = true;
        } else
        {
            host.rightSoftKeyTouched = false;
        }

        if ((x > 0 && x < 50) && (y < 240 && y > 205))
        {
            host.leftSoftKeyTouched = true;
        } else
        {
            host.leftSoftKeyTouched = false;
        }

        // The two-element array only carries x and y into the fields; the values are unchanged.
        int[] coords = new int[] { x, y };

        touchX = coords[0];
        touchY = coords[1];
        // No key fires here. handleButtons and processTouch act on this mode during the next
        // update.
        touchMode = TOUCH_MODE_PRESS;
        TouchDispatcher.pointerPressed(touchX, touchY);
    }

    /**
     * Uses the same soft-key zones as onPress, but records CONT mode so processTouch can track
     * index changes while the finger moves.
     */
    final void onDrag(int x, int y)
    {
        if ((y > 205 && y < 240) && (x < 400 && x > 350))
        {
            host.rightSoftKeyTouched = true;
        } else
        {
            host.rightSoftKeyTouched = false;
        }

        if ((x > 0 && x < 50) && (y < 240 && y > 205))
        {
            host.leftSoftKeyTouched = true;
        } else
        {
            host.leftSoftKeyTouched = false;
        }

        int[] coords = new int[] { x, y };

        touchX = coords[0];
        touchY = coords[1];
        touchMode = TOUCH_MODE_CONT;
        TouchDispatcher.pointerDragged(touchX, touchY);
    }

    /**
     * The release zones differ from the press zones: right needs y > 205 and x > 400, left needs x
     * < 50 and y > 240. Both flags are cleared again right after pointerReleased, so they stay
     * true only during that call.
     */
    final void onRelease(int x, int y)
    {
        if (y > 205 && x > 400)
        {
            host.rightSoftKeyTouched = true;
        } else
        {
            host.rightSoftKeyTouched = false;
        }

        if (x < 50 && y > 240)
        {
            host.leftSoftKeyTouched = true;
        } else
        {
            host.leftSoftKeyTouched = false;
        }

        int[] coords = new int[] { x, y };
        touchX = coords[0];
        touchY = coords[1];
        // RELEASE mode makes type 1 buttons and hit rectangles fire during the next update.
        touchMode = TOUCH_MODE_RELEASE;
        TouchDispatcher.pointerReleased(touchX, touchY);
        host.rightSoftKeyTouched = false;
        host.leftSoftKeyTouched = false;
    }

    /**
     * Marks the first row whose key code matches. For example, queueAction(53) marks row 5, and
     * the next update sends keyReleased(53). A code not in the table, such as 0, marks nothing, so
     * no release follows it.
     */
    private void queueAction(int menuId)
    {
        for (int i = 0; i < 14; ++i)
        {
            if (menuButtons[i][KEY_CODE] == menuId)
            {
                queuedActions[i] = true;
                return;
            }
        }
    }

    /**
     * Only the state column changes; rect and type stay. The button stays inert until setButton
     * sets the state back to normal.
     */
    static private void resetButtonState(int id)
    {
        // 0 = no button
        menuButtons[id][BUTTON_STATE] = 0;
    }

    /**
     * A placeholder at (-10, -10, 5, 5) cannot contain any on-screen point. It still takes an
     * index, so the entries after it keep the positions processTouch maps to host fields.
     */
    private void addHitRect(int x, int y, int w, int h, int menuID)
    {
        if (hitCount < 33)
        {
            hitRects[hitCount * 5 + RECT_X] = x;
            hitRects[hitCount * 5 + RECT_Y] = y;
            hitRects[hitCount * 5 + RECT_W] = w;
            hitRects[hitCount * 5 + RECT_H] = h;
            hitRects[hitCount * 5 + 4] = menuID;
            hitCount++;
        }
    }

    /**
     * Centres a box on the layout point stored in columns 2 and 3 and installs it as menu button
     * buttonID with the given type. The box size comes from the frame that cellIndexOf finds for
     * column 7. For example, centre (200, 120) with a 60x30 box gives (170, 105, 60, 30).
     */
    private void addSpriteRectAt(int buttonID, int spriteID, int imgID, int buttonType)
    {
        int xPos, yPos, SX, SY;

        xPos = host.layouts[spriteID][imgID][2];
        yPos = host.layouts[spriteID][imgID][3];

        int[] returnedVal = new int[4];
        int modelID;

        // Sprites mapped to sheet 20 are measured on sheet 20 itself
        SpriteSheet ss = null;
        if (host.sheetIds[host.layouts[spriteID][imgID][5]] == 20)
        {
            ss = host.spriteSheets[20];
        } else
        {
            ss = host.spriteSheets[host.layouts[spriteID][imgID][5]];
        }

        // Column 7 is resolved through cellIndexOf with 0 before the box size is read.
        // addFrameRect uses column 6 directly instead.
        modelID = ss.cellIndexOf(host.layouts[spriteID][imgID][7], 0);
        SX = ss.boxWidth(modelID);
        SY = ss.boxHeight(modelID);

        returnedVal[0] = xPos - SX / 2;
        returnedVal[1] = yPos - SY / 2;
        returnedVal[2] = SX;
        returnedVal[3] = SY;

        setButton(buttonID, returnedVal[0], returnedVal[1], returnedVal[2], returnedVal[3], buttonType);
    }

    /**
     * Centres a box the same way as addSpriteRect, but takes the box index straight from column 6
     * of the layout row without cellIndexOf. The result is appended to hitRects, not to
     * menuButtons.
     */
    private void addFrameRect(int spriteID, int frameID, int menuID)
    {
        short[] spriteFrame = host.layouts[spriteID][frameID];

        int spriteModelId = spriteFrame[5];
        int xPos = spriteFrame[2];
        int yPos = spriteFrame[3];
        int frameModelId = spriteFrame[6];
        SpriteSheet ss = host.spriteSheets[spriteModelId];

        int w = ss.boxWidth(frameModelId);
        int h = ss.boxHeight(frameModelId);
        int x = xPos - w / 2;
        int y = yPos - h / 2;

        if (hitCount < 33)
        {
            hitRects[hitCount * 5 + RECT_X] = x;
            hitRects[hitCount * 5 + RECT_Y] = y;
            hitRects[hitCount * 5 + RECT_W] = w;
            hitRects[hitCount * 5 + RECT_H] = h;
            hitRects[hitCount * 5 + 4] = menuID;
            hitCount++;
        }
    }

    /**
     * Enables the button by writing its rect, type and STATE_NORMAL. The key code and release
     * delay columns are left as they are, so after clear() the delay stays 0.
     */
    private static void setButton(int buttonID, int x, int y, int w, int h, int buttonType)
    {
        menuButtons[buttonID][0] = x;
        menuButtons[buttonID][1] = y;
        menuButtons[buttonID][2] = w;
        menuButtons[buttonID][3] = h;
        menuButtons[buttonID][BUTTON_STATE] = STATE_NORMAL;
        menuButtons[buttonID][BUTTON_TYPE] = buttonType;
    }

    /**
     * Places a 60x30 type 1 button at y 210. Called with x 0 for row 12 and x 340 for row 13, so
     * the right one spans 340–400.
     */
    private static void addSoftKey(int keyID, int x)
    {
        setButton(keyID, x, 210, 60, 30, 1);
    }

    /**
     * Consumes the current touch: the position moves off-screen and the mode becomes -1, so the
     * same press or release cannot fire again on the next frame. It also sets frameTimer to -1,
     * which keeps the input blocks running.
     */
    public final void resetTouch()
    {
        touchX = -9999;
        touchY = -9999;
        touchMode = -1;
        frameTimer = -1;
    }

    /**
     * Empties the hit list. Setting hitIndex to -1 means a later release fires only after a fresh
     * press or drag on the new rectangles.
     */
    private void resetHitRects()
    {
        hitCount = 0;
        hitIndex = -1;
    }

    /**
     * Finds the hit rectangle under the touch and returns its index, or -1. On press or drag it
     * maps the index to host selection fields according to host.currentList. On release it fires
     * the rectangle's key code, but only when the release lands on the index that was pressed.
     */
    private int processTouch()
    {
        int touchIndex = BUTTON_NONE;

        int touchPosX = touchX;
        int touchPosY = touchY;

        // Without a pending touch there is nothing to match, and -1 is returned so callers clear
        // their selection.
        if (touchMode != BUTTON_NONE)
        {

            // The test includes the left and top edges and excludes the right and bottom. The
            // first match wins, so rectangles added earlier take precedence where they overlap.
            for (int i = 0; i < hitCount; ++i)
            {
                int x = hitRects[i * 5 + RECT_X];
                int y = hitRects[i * 5 + RECT_Y];
                int w = hitRects[i * 5 + RECT_W];
                int h = hitRects[i * 5 + RECT_H];

                if (touchPosX >= x && touchPosY >= y && touchPosX < x + w && touchPosY < y + h)
                {
                    touchIndex = i;
                    break;
                }
            }

            // Returning here skips the selection mapping. Callers react to the negative result by
            // resetting the host fields they own.
            if (touchIndex == BUTTON_NONE)
            {
                // no hit rectangles at this touch position
                return touchIndex;
            }

            switch (touchMode)
            {
                case TOUCH_MODE_CONT:
                case TOUCH_MODE_PRESS:
                    if (touchMode == TOUCH_MODE_CONT)
                    {
                        if (touchIndex != lastIndex)
                        {
                            indexChanged = true;
                        }
                        lastIndex = touchIndex;
                    }

                    hitIndex = touchIndex;

                    // Pause dialogs use index 0 for pauseSelection 1 and any other index for 0.
                    // The same mapping recurs for lists 7, 9, 22 and 35.
                    if (host.paused && host.currentList == 3)
                    { // MENU
                        if (touchIndex == 0)
                        {
                            host.pauseSelection = 1;
                        } else
                        {
                            host.pauseSelection = 0;
                        }

                    } else if (host.currentList == 7)
                    {
                        // List 7 uses offset indices: entries 3 and above are wheel items, so
                        // touchIndex 5 focuses item 2. Entries 0–2 set wheelSelection directly. A
                        // pending confirmation always forces focus 0.
                        if (host.confirmPending)
                        {
                            host.focusIndex = 0;

                        } else if (host.paused)
                        {
                            if (touchIndex == 0)
                            {
                                host.pauseSelection = 1;
                            } else
                            {
                                host.pauseSelection = 0;
                            }

                        } else if (touchIndex >= 3)
                        {
                            // changeFocus must receive the old focusIndex, so it runs before the
                            // field is overwritten.
                            host.changeFocus(host.focusIndex, touchIndex - 3);
                            if (host.focusIndex != touchIndex - 3)
                                host.focusIndex = touchIndex - 3;
                        } else
                        {
                            host.wheelSelection = touchIndex;
                            host.wheelSelected = true;
                        }
                    } else if (host.currentList == 18)
                    {
                        if (touchIndex == 0)
                        {
                            host.messageAccepted = true;
                        } else
                        {
                            host.messageAccepted = false;
                        }
                    } else if (host.currentList == 13)
                    {
                        // On list 13 the raw index goes to pauseSelection while paused and to
                        // focusIndex otherwise, with no remapping.
                        if (host.paused)
                        {
                            host.pauseSelection = touchIndex;
                        } else
                        {
                            host.focusIndex = touchIndex;
                        }

                    } else if (host.currentList == 9)
                    {
                        if (!host.paused)
                        {
                            host.focusIndex = touchIndex;
                        } else if (touchIndex == 0)
                        {
                            host.pauseSelection = 1;
                        } else
                        {
                            host.pauseSelection = 0;
                        }
                    } else if (host.currentList == 11)
                    {
                        host.focusIndex = touchIndex;
                    } else if (host.currentList == 36)
                    {
                        host.focusIndex = touchIndex;
                    } else if (host.currentList == 22)
                    {
                        // List 22 states 1 and 6 are two-button dialogs. States 2, 5 and 7 map the
                        // index to focus, and any other state ignores it.
                        if (getScreenState() != 1 && getScreenState() != 6)
                        {
                            if (getScreenState() == 7 || getScreenState() == 5)
                            {
                                host.focusIndex = touchIndex;
                            } else if (getScreenState() == 2)
                            {
                                host.focusIndex = touchIndex;
                            }
                        } else if (touchIndex == 0)
                        {
                            host.pauseSelection = 1;
                        } else
                        {
                            host.pauseSelection = 0;
                        }
                    } else if (host.currentList == 8)
                    {
                        // In state 1 only touches inside (35, 30, 329, 200) select an item, and
                        // only if the index is within chestItems. A touch outside that area closes
                        // the popup by setting chestPopup to -1.
                        if (getScreenState() == 1)
                        {
                            if (host.isTouchInRect(35, 30, 329, 200))
                            {
                                if (touchIndex < host.chestItems.length)
                                {
                                    host.focusIndex = touchIndex;
                                }
                            } else
                            {
                                // Popup clicked
                                host.chestPopup = -1;
                            }
                        } else
                        {
                            host.pauseSelection = touchIndex;
                        }
                    } else if (host.currentList == 15)
                    {
                        host.focusIndex = touchIndex;
                    } else if (host.currentList == 26)
                    {
                        host.focusIndex = touchIndex;
                    } else if (host.currentList == 31)
                    {
                        // State 0 lays indices out as six tabs, then elemAmount items, then the
                        // cards. For example, with elemAmount 3 and two cards: 0–5 are tabs, 6–8
                        // items, 9–10 cards. With storeMode on tab 4 or 5, index elemAmount + 6 is
                        // the extra action instead.
                        if (getScreenState() == 0)
                        {
                            int elemAmount = host.getTabItemCount(host.currentTab);
                            int amount = host.getCardCount(host.currentTab, host.selectedItem);
                            if (touchIndex < 6)
                            {
                                // tab buttons
                                if (host.currentTab != touchIndex)
                                {
                                    host.selectedItem = 0;
                                    host.menuLevel = 0;
                                    host.currentTab = touchIndex;
                                    // currentTab already equals touchIndex here, so tabs 4 and 5
                                    // start at scroll -187 and every other tab at 0. Under
                                    // getScreenState, -187 counts as settled for tabs 4 and 5
                                    // because (-187 - 7) % 97 == 0.
                                    if (touchIndex != 4 && host.currentTab != 5)
                                    {
                                        host.menuScroll = 0;
                                    } else
                                    {
                                        host.menuScroll = -187;
                                    }
                                    host.menuVelocity = 0;
                                    host.menuTarget = 0;
                                    selectionChanged = true;
                                    holdingSelection = false;
                                    host.playSound(25);
                                } else
                                {
                                    selectionChanged = true;
                                }
                            } else if (touchIndex < elemAmount + 6)
                            {
                                // items of the current tab
                                if (host.isTouchInRect(192, 57, 204, 160) || host.currentTab == 4 || host.currentTab == 5)
                                {
                                    host.menuLevel = 1;
                                    host.selectedItem = touchIndex - 6;
                                    if (host.lastSelectedItem != host.selectedItem)
                                    {
                                        host.playSound(25);
                                        host.lastSelectedItem = host.selectedItem;
                                        selectionChanged = true;
                                    }
                                }
                                holdingSelection = false;
                            } else if (host.currentTab != 4 && host.currentTab != 5)
                            {
                                // cards
                                if (touchIndex < amount + (elemAmount + 6))
                                {
                                    // While canAfford is false a card touch records no card;
                                    // selectedCard becomes -1 instead.
                                    if (canAfford)
                                    {
                                        host.selectedCard = touchIndex - (elemAmount + 6);
                                        holdingSelection = true;
                                    } else
                                    {
                                        host.selectedCard = -1;
                                    }
                                }
                            } else if (host.storeMode && touchIndex == elemAmount + 6)
                            {
                                host.extraActionRequested = true;
                            }
                        } else if (getScreenState() != 2 && getScreenState() != 9)
                        {
                            if (getScreenState() == 13)
                            {
                                host.chapterSelection = touchIndex;
                            } else
                            {
                                host.selectedCard = touchIndex;
                            }
                        } else if (touchIndex == 0)
                        {
                            host.pauseSelection = 1;
                        } else if (touchIndex == 1)
                        {
                            // Index 1 branches on the value host.bj() returns. A purchase is
                            // requested only when neither purchaseLocked nor purchaseBusy is set,
                            // and it clears pauseSelection to -1.
                            if (4 == host.bj())
                            {
                                host.pauseSelection = 0;
                            } else if (3 == host.bj())
                            {
                                host.pauseSelection = 0;
                                host.purchaseStep = 0;
                            } else if (!host.purchaseLocked && !host.purchaseBusy && (2 == host.bj() || 5 == host.bj()))
                            {
                                host.purchaseRequested = true;
                                host.pauseSelection = -1;
                                host.purchaseStep = 0;
                            } else if (2 == host.bj() || 5 == host.bj() || 1 == host.bj())
                            {
                                host.purchaseRequested = false;
                                host.pauseSelection = 0;
                                host.purchaseStep = 0;
                            }
                        } else
                        {
                            // Any index from 2 upward in the purchase dialog moves purchaseStep to
                            // 1.
                            host.purchaseStep = 1;
                            host.pauseSelection = 0;
                        }
                    } else if (host.currentList == 26)
                    {
                        host.focusIndex = touchIndex;
                    } else if (host.currentList == 34)
                    {
                        host.focusIndex = touchIndex;
                    } else if (host.currentList == 21)
                    {
                        host.focusIndex = touchIndex;
                    } else if (host.currentList == 16)
                    {
                        // On lists 16 and 17, index 0 sets the left arrow flag and any other index
                        // the right one. This code only sets these flags, so their consumer must
                        // clear them.
                        if (touchIndex == 0)
                        {
                            host.leftArrowPressed = true;
                        } else
                        {
                            host.rightArrowPressed = true;
                        }
                    } else if (host.currentList == 17)
                    {
                        if (touchIndex == 0)
                        {
                            host.leftArrowPressed = true;
                        } else
                        {
                            host.rightArrowPressed = true;
                        }
                    } else if (host.currentList == 35)
                    {

                        // On list 35, states 3 and 5 send the index to optionSelection, state 6 is
                        // a pause pair, and state 1 sends it to chapterSelection.
                        if (getScreenState() == 3)
                        {
                            host.optionSelection = touchIndex;
                        } else if (getScreenState() == 5)
                        {
                            host.optionSelection = touchIndex;
                        } else if (getScreenState() == 6)
                        {
                            if (touchIndex == 0)
                            {
                                host.pauseSelection = 1;
                            } else
                            {
                                host.pauseSelection = 0;
                            }
                        } else if (getScreenState() == 1)
                        {
                            host.chapterSelection = touchIndex;
                        }
                    }
                    break;
                case TOUCH_MODE_RELEASE:
                    // If hitIndex is -1 or points at another rectangle, the press started
                    // elsewhere and nothing fires.
                    if (hitIndex == touchIndex)// RELEASE FROM A PREVIOUS
                                               // PRESS
                    {
                        int x = hitRects[touchIndex * 5 + RECT_X];
                        int y = hitRects[touchIndex * 5 + RECT_Y];
                        int w = hitRects[touchIndex * 5 + RECT_W];
                        int h = hitRects[touchIndex * 5 + RECT_H];

                        // This test is strict on all four edges. A release exactly on a
                        // rectangle's left or top edge passes the earlier lookup but fires nothing
                        // here.
                        if (touchX > x && touchY > y && touchX < x + w && touchY < y + h)
                        {
                            // The press is sent now and queueAction schedules the release for the
                            // next update. A code with no menuButtons row, such as -9999, gets no
                            // release.
                            host.keyPressed(hitRects[touchIndex * 5 + 4]);
                            queueAction(hitRects[touchIndex * 5 + 4]);
                        }

                    } else
                    { // RELEASE WITHOUT PRESS

                        // Clears the touch so a release away from the pressed rectangle cannot
                        // fire on a later frame.
                        resetTouch();
                    }
                    break;
                default:
                    break;
            }
            return touchIndex;
        }
        return BUTTON_NONE;
    }

    /**
     * Runs once per frame in a fixed order: the delay countdown, queued releases, change detection
     * and rebuild, per-screen input, and finally the directional pad. The early return in the
     * delay block skips all later steps while a delay counts down.
     */
    public final void update()
    {
        int touchIndex = BUTTON_NONE;

        // PROCESS BUTTON DELAY
        if (delayPending)
        {
            delayTicks--;
            if (delayTicks >= 0)
            {
                return;
            }
            delayPending = false;
            if (delayKind == DELAY_MENU)
            {
                // Replays the delayed button's key. Mask bit 4 then queues its release for the
                // next update, in the same way an immediate fire would.
                host.keyPressed(menuButtons[delayedButton][KEY_CODE]);
                if ((delayedMask & 1) != 0)
                    resetTouch();
                if ((delayedMask & 2) != 0)
                    menuButtons[delayedButton][BUTTON_STATE] = delayedValue;
                if ((delayedMask & 4) != 0)
                    queueAction(menuButtons[delayedButton][KEY_CODE]);
            } else if (delayKind == DELAY_HIT_RECT)
            {
                host.keyPressed(0);
                queueAction(0);
            }
        }

        // PROCESS BUTTONS
        for (int i = 0; i < 14; ++i)
        {
            if (queuedActions[i])
            {
                host.keyReleased(menuButtons[i][KEY_CODE]);
                touchMode = -1;
                queuedActions[i] = false;
            }
        }

        boolean changed = false;
        int screenId = host.currentList;
        int screenState = getScreenState();

        if (screenId != lastScreen)
        {
            lastScreen = screenId;
            changed = true;
        }

        if (screenState != lastState)
        {
            lastState = screenState;
            changed = true;
        }

        // Any value other than -1 counts as a change and is consumed here.
        if (-1 != lastFlag)
        {
            lastFlag = -1;
            changed = true;
        }

        m_menuChanged = changed;

        // A rebuild drops the touch in progress, empties hitRects and itemCount, and disables all
        // buttons. It also turns both soft keys off, so a screen that never calls setTouchFlags
        // gets no soft keys.
        if (m_menuChanged)
        {
            resetTouch();
            resetHitRects();
            clear();
            itemCount = 0;
            GLLib.aw();

            setTouchFlags(false, false);

            for (int i = 0; i < menuButtons.length; i++)
            {
                resetButtonState(i);
            }

        } else
        {
            frameTimer--;
        }

        // Each case adds its rectangles while m_menuChanged is true and handles input while
        // frameTimer is negative. Lists not named here get no touch handling.
        switch (lastScreen)
        {

            case 3:
                if (m_menuChanged)
                {

                    // The paused list 3 menu gets two rectangles from layout 2 (frames 6 and 7)
                    // that feed pauseSelection, unless the inventory or map is shown. Otherwise
                    // button 5 covers the whole 400x240 screen as a type 1 button, so any tap
                    // sends its key code on release.
                    if (getScreenState() == 0)
                    {
                        host.pauseSelection = -1;

                        if (!host.inventoryShown && !host.mapShown && host.paused)
                        {
                            for (int i = 0; i < 2; i++)
                            {
                                addSpriteRect(2, i + 6, 53);
                            }
                        }

                    } else
                    {
                        setButton(5, 0, 0, 400, 240, 1);
                    }
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {

                    handleButtons();

                    touchIndex = processTouch();

                    // A touch that misses every rectangle clears pauseSelection. The same miss
                    // pattern recurs on most screens below.
                    if (touchIndex < 0)
                    {
                        host.pauseSelection = -1;
                    }
                }
                break;
            case 4:

                if (m_menuChanged)
                {
                    // List 4 only has the full-screen type 1 button and the soft keys, so
                    // handleButtons alone drives it.
                    setButton(5, 0, 0, 400, 240, 1);

                    // SoftKeys
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                }
                break;
            case 7:

                if (m_menuChanged)
                {
                    setTouchFlags(false, false);
                    // needsReset makes the first input frame clear old buttons or hit rectangles
                    // once. wheelSelection starts unselected.
                    needsReset = true;
                    host.wheelSelection = -1;

                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {

                    // Java gives && higher precedence than ||, so the second branch is taken when
                    // (GLLib.aR() && gameState == 13) holds, when there is no dialog, when its
                    // delay is positive, or when it is not closable. The first branch places only
                    // button 12.
                    if (!host.wheelEnabled && host.previousList != 31 && (host.dialog == null || !host.dialog.isActive()))
                    {
                        if (needsReset)
                        {
                            clear();
                            needsReset = false;
                        }
                        addSpriteRectAt(12, 36, 95, 1);
                    } else if (GLLib.aR() && host.gameState == 13 || host.dialog == null || host.dialog.delay > 0
                            || !host.dialog.closable)
                    {

                        // During tutorial step 3 phase 0 only one wheel rectangle is offered. It
                        // is shifted by minus the wheel offset and padded by 40 on each axis, and
                        // clear() disables every button.
                        if (host.isTutorialActive() && host.tutorialStep == 3 && host.tutorialPhase == 0)
                        {
                            clear();
                            addSpriteHitRect(36, 45, 53, -host.wheelOffsetX, -host.wheelOffsetY, 40, 40);
                            touchIndex = processTouch();
                        } else
                        {

                            // In state 1 the indices are: 0 for frame 97, 1 for frame 16 or an
                            // off-screen placeholder, 2 for frame 12, and 3–14 for the twelve
                            // wheel items. This matches processTouch subtracting 3 for indices 3
                            // and above. These are added on every input frame, not only on
                            // rebuilds.
                            if (getScreenState() == 1)
                            {
                                addSpriteRect(36, 97, 53);

                                if (TouchDispatcher.isAvailable())
                                    addSpriteRect(36, 16, 53);
                                else
                                {
                                    // add bogus entity offscreen to
                                    // block touches
                                    addHitRect(-10, -10, 5, 5, 53);
                                }

                                addSpriteRect(36, 12, 53);

                                addSpriteRectAt(12, 36, 18, 1);

                                // ITEMS
                                for (int i = 0; i < 12; i++)
                                {
                                    addSpriteHitRect(36, 33 + i, 53, -host.wheelOffsetX, -host.wheelOffsetY, 30, 30);
                                }

                                // While the wheel animates, or while the pointer is down in the
                                // band y 40–200, the list is emptied so nothing can be selected
                                // and wheelSelected drops.
                                if (host.wheelAnimState == 1 || host.pointerDown && host.isTouchInRect(0, 40, 400, 160))
                                {
                                    resetHitRects();
                                    host.wheelSelected = false;
                                }

                                // On the first frame after a rebuild the list is emptied right
                                // after being filled, so no touch matches until the following
                                // frame.
                                if (needsReset)
                                {
                                    resetHitRects();
                                    needsReset = false;
                                }
                            } else
                            {

                                host.wheelSelected = false;

                                for (int i = 0; i < 2; ++i)
                                {
                                    addSpriteRect(11, i + 8, 53);
                                }
                            }

                            touchIndex = processTouch();
                            // A miss resets the selection the current state owns: pauseSelection
                            // when paused, wheelSelection otherwise.
                            if (touchIndex < 0)
                            {
                                if (getScreenState() == 0)
                                {
                                    host.pauseSelection = -1;
                                } else
                                {
                                    host.wheelSelection = -1;
                                }
                            }

                        }

                    } else
                    {
                        setButton(5, 0, 0, 400, 240, 1);
                    }

                    handleButtons();
                }
                break;
            case 8:
                if (m_menuChanged)
                {
                    // In state 1, seven item rectangles are shifted by host.slideOffset. Buttons 4
                    // and 6 are type 0, so their keys stay pressed while touched. focusIndex
                    // starts unset until a touch lands.
                    if (getScreenState() == 1)
                    {
                        setTouchFlags(true, true);
                        addSoftKeyRects();
                        for (int i = 0; i < 7; i++)
                        {
                            addSpriteHitRect(34, i + 37, 53, host.slideOffset, 0, 0, 0);
                        }
                        addSpriteRectAt(4, 34, 218, 0);
                        addSpriteRectAt(6, 34, 219, 0);
                        host.focusIndex = -1;
                    } else if (getScreenState() == 5)
                    {
                        host.focusIndex = -1;
                    } else if (getScreenState() != 6)
                    {
                        if (getScreenState() == 2)
                        {
                            addSpriteRect(39, 5, 53);
                        } else if (getScreenState() == 4)
                        {
                            setButton(5, 0, 0, 400, 240, 1);
                        } else
                        {
                            // For message ids 549, 552 and 575 the dialog offers two rectangles,
                            // and for any other id a single one.
                            if (host.messageId != 549 && host.messageId != 552 && host.messageId != 575)
                            {
                                addSpriteRect(39, 5, 53);
                            } else
                            {
                                addSpriteRect(40, 12, 53);
                                addSpriteRect(40, 6, 53);
                            }
                            host.pauseSelection = -1;
                        }
                    }
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                    touchIndex = processTouch();
                    // With an item focused, the chest data is refreshed every frame. The item id
                    // index takes two entries per chest: chestIndex 3 with focus 5 reads index (3
                    // << 1) + 5 % 2 = 7, while the reward uses listOffset + focusIndex.
                    if (host.focusIndex != -1)
                    {
                        host.currentItem = host.lookupItem(ChestData.itemIds[(host.chestIndex << 1) + host.focusIndex % 2]);
                        host.currentReward = host.getChestReward(host.chestIndex, host.listOffset + host.focusIndex);
                        host.rewardValue = host.computeRewardValue();
                    }
                    if (touchIndex < 0 && getScreenState() != 1)
                    {
                        host.pauseSelection = -1;
                    }
                }
                break;
            case 9:
                if (m_menuChanged)
                {
                    if (getScreenState() == 0)
                    {
                        host.focusIndex = -1;
                        // Only the visible rows get rectangles: with listSize 10 and visibleRows
                        // 4, rows 0–3.
                        for (int i = 0; i < (host.listSize < host.visibleRows ? host.listSize : host.visibleRows); i++)
                        {
                            // Rows whose flags have the sign bit set get an off-screen placeholder,
                            // so later rows keep their hit index.
                            if ((host.listFlags[i] & 0x80000000) != Integer.MIN_VALUE)
                            {
                                addSpriteRect(21, i + 17, 53);
                            } else
                            {
                                addHitRect(-10, -10, 5, 5, 53);
                            }
                        }
                        // Paused lists get no soft keys, and active ones get both.
                        if (host.paused)
                        {
                            setTouchFlags(false, false);
                        } else
                        {
                            setTouchFlags(true, true);
                        }
                    } else
                    {
                        if (getScreenState() == 1)
                        {
                            setButton(5, 0, 0, 400, 240, 1);
                        } else if (getScreenState() == 2)
                        {
                            host.pauseSelection = -1;
                            for (int i = 0; i < 2; i++)
                            {
                                addSpriteRect(24, i + 7, 53);
                            }
                        }
                        if (host.paused)
                        {
                            setTouchFlags(false, false);
                        } else
                        {
                            setTouchFlags(true, true);
                        }
                    }
                    addSoftKeyRects();
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                    touchIndex = processTouch();
                    if (touchIndex < 0 && getScreenState() == 0)
                    {
                        host.focusIndex = -1;
                    }
                    if (touchIndex < 0 && getScreenState() == 2)
                    {
                        host.pauseSelection = -1;
                    }
                }
                break;
            case 11:
                if (m_menuChanged)
                {
                    host.focusIndex = -1;
                    // Rows use layout 22 frames 15 onward, and index i maps straight to focusIndex
                    // through processTouch.
                    for (int i = 0; i < (host.listSize < host.visibleRows ? host.listSize : host.visibleRows); i++)
                    {
                        addSpriteRect(22, i + 15, 53);
                    }
                    setTouchFlags(false, true);
                    addSoftKeyRects();
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                    if (processTouch() < 0)
                    {
                        host.focusIndex = -1;
                    }
                }
                break;
            case 13:
                if (m_menuChanged)
                {
                    // The hint screen adds frames 5, 6 and 7, frame 8 only when expanded, then
                    // either frame 18 or a placeholder, then frames 10 and 11. Indices after frame
                    // 7 therefore shift by one when the hint is expanded. Frame 11 sends -7, the
                    // key code of button 13.
                    if (getScreenState() == 1)
                    {
                        host.focusIndex = -1;
                        addSpriteRect(9, 5, 53);
                        // When the hint is collapsed, frame 6's rectangle moves down by half of
                        // frame 5's height.
                        addSpriteHitRect(9, 6, 53, 0, !host.hintExpanded ? host.getFrameHeight(9, 5) / 2 : 0, 0, 0);
                        addSpriteRect(9, 7, 53);
                        if (host.hintExpanded)
                        {
                            addSpriteRect(9, 8, 53);
                        }
                        if (host.hasNextHint)
                        {
                            addFrameRect(9, 18, 53);
                        } else
                        {
                            // add bogus entity offscreen to block touches
                            addHitRect(-10, -10, 5, 5, 53);
                        }
                        addFrameRect(9, 10, 53);
                        addFrameRect(9, 11, -7);
                    } else
                    {
                        host.pauseSelection = -1;
                        addSpriteRect(12, 7, 53);
                        addSpriteRect(12, 5, 53);
                    }
                    addSoftKeyRects();
                }

                // Because && short-circuits, processTouch only runs while frameTimer is negative,
                // and a miss clears whichever selection belongs to the state.
                if (frameTimer < 0 && processTouch() < 0)
                {
                    if (getScreenState() == 1)
                    {
                        host.focusIndex = -1;
                    } else
                    {
                        host.pauseSelection = -1;
                    }
                }
                break;
            case 14:
                if (m_menuChanged)
                {
                    setTouchFlags(false, true);
                    addSoftKeyRects();
                    addSpriteRect(23, 10, 53);
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                    if (processTouch() < 0)
                    {
                        host.focusIndex = -1;
                    }
                }
                break;
            case 15:
                if (m_menuChanged)
                {
                    setTouchFlags(false, true);
                    addSoftKeyRects();
                    for (int i = 0; i < (host.listSize < host.visibleRows ? host.listSize : host.visibleRows); i++)
                    {
                        addSpriteRect(25, i + 12, 53);
                    }
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                    if (processTouch() < 0)
                    {
                        host.focusIndex = -1;
                    }
                }
                break;
            case 16:

                if (m_menuChanged)
                {
                    setTouchFlags(false, true);
                    addSoftKeyRects();
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    // These two arrow rectangles are padded by 40 and added on every input frame.
                    // They send key codes 52 and 54, and index 0 sets leftArrowPressed in
                    // processTouch.
                    addSpriteHitRect(26, 8, 52, 0, 0, 40, 40);
                    addSpriteHitRect(26, 6, 54, 0, 0, 40, 40);

                    handleButtons();

                    touchIndex = processTouch();
                }

                break;
            case 17:

                if (m_menuChanged)
                {
                    setTouchFlags(false, true);
                    addSoftKeyRects();
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {

                    addSpriteHitRect(28, 7, 52, 0, 0, 40, 40);
                    addSpriteHitRect(28, 5, 54, 0, 0, 40, 40);

                    handleButtons();

                    touchIndex = processTouch();
                }

                break;
            case 18:
                if (m_menuChanged)
                {
                    setTouchFlags(false, true);
                    if (getScreenState() == 0)
                    {
                        // Index 0 is a close rectangle padded by 20 that sends -6, the key code of
                        // button 12.
                        addSpriteHitRect(15, 8, -6, 0, 0, 20, 20);
                        listVisible = false;
                        hoverId = -1;
                        lastHoverId = -1;
                        hoverDelay = 0;

                        // reuse the slot of item 1000, else a disabled slot, else a new one
                        int slot = -1;
                        // A slot is picked in order: the existing item 1000, then the first
                        // disabled slot, then a new one if fewer than 33 are in use. If none is
                        // free, item 1000 is not placed.
                        for (int i = 0; i < itemCount; i++)
                        {
                            if (itemRects[i * RECT_SIZE] == 1000)
                            {
                                slot = i;
                                break;
                            }
                        }
                        if (slot == -1)
                        {
                            for (int i = 0; i < itemCount; i++)
                            {
                                if ((itemRects[i * RECT_SIZE + 5] & ITEM_ENABLED) == 0)
                                {
                                    slot = i;
                                    break;
                                }
                            }
                        }
                        if (slot == -1 && itemCount < 33)
                        {
                            slot = itemCount;
                            itemCount++;
                        }
                        if (slot >= 0)
                        {
                            int base = slot * RECT_SIZE;
                            // The rectangle (-16, 102, 166, 166) spans x -16 to 150 and y 102 to
                            // 268. Its centre is CENTER_X and CENTER_Y, which the directional pad
                            // measures from.
                            itemRects[base] = 1000;
                            itemRects[base + 1] = -16;
                            itemRects[base + 2] = 102;
                            itemRects[base + 3] = 166;
                            itemRects[base + 4] = 166;
                            itemRects[base + 5] = ITEM_ENABLED | ITEM_VISIBLE;
                        }

                        // keep the items sorted by id
                        int[] swap = new int[RECT_SIZE];
                        // Selection sort keeps ids ascending, because the binary search at the end
                        // of update assumes this order.
                        for (int i = 0; i < itemCount - 1; i++)
                        {
                            for (int k = i + 1; k < itemCount; k++)
                            {
                                if (itemRects[i * RECT_SIZE] > itemRects[k * RECT_SIZE])
                                {
                                    System.arraycopy(itemRects, i * RECT_SIZE, swap, 0, RECT_SIZE);
                                    System.arraycopy(itemRects, k * RECT_SIZE, itemRects, i * RECT_SIZE, RECT_SIZE);
                                    System.arraycopy(swap, 0, itemRects, k * RECT_SIZE, RECT_SIZE);
                                }
                            }
                        }

                        listVisible = true;
                        // Buttons 5, 0 and 10 are type 0 and hold their key while touched. Button
                        // 0 is added only when the scene can be skipped or waits, or when
                        // Platform.hasExtraKeys() is true.
                        addSpriteRectAt(5, 15, 42, 0);
                        if (host.scene.canSkip() || host.scene.isWaiting() || Platform.hasExtraKeys())
                        {
                            addSpriteRectAt(0, 15, 40, 0);
                        }
                        addSpriteRectAt(10, 15, 44, 0);
                    } else if (getScreenState() == 2)
                    {
                        listVisible = true;
                        addSpriteHitRect(15, 8, -6, 0, 0, 20, 20);
                        setTouchFlags(false, true);
                        // Unless the current item is category 14, a full-screen hit rectangle
                        // sends 53 on release. For category 14, button 5 covers everything below y
                        // 30 and fires on press.
                        if (host.getItemCategory(host.currentItem) != 14)
                        {
                            addHitRect(0, 0, 400, 240, 53);
                        } else
                        {
                            setButton(5, 0, 30, 400, 210, 2);
                        }
                    } else if (getScreenState() == 3)
                    {
                        host.prepareSubgame();
                        listVisible = true;
                        addSpriteHitRect(15, 8, -6, 0, 0, 20, 20);
                    }
                    // The host refreshes its soft keys before the buttons are placed from
                    // leftEnabled and rightEnabled.
                    host.refreshSoftKeys();
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    // Precedence again groups (GLLib.aR() && gameState == 13) against dialog ==
                    // null.
                    if (GLLib.aR() && host.gameState == 13 || host.dialog == null)
                    {
                        setTouchFlags(true, true);
                        if (getScreenState() == 0)
                        {
                            listVisible = true;
                            int x = touchX;
                            int y = touchY;
                            if (itemCount != 0)
                            {
                                lastTouchX = x;
                                lastTouchY = y;
                                pressedItem = -1;
                                switch (touchMode)
                                {
                                    // When the touch has ended, hover flags are cleared once.
                                    // lastTouchMode then becomes -1, so later idle frames skip the
                                    // loop.
                                    case BUTTON_NONE:
                                        if (lastTouchMode != -1)
                                        {
                                            lastTouchMode = -1;
                                            for (int i = 0; i < itemCount; i++)
                                            {
                                                itemRects[i * RECT_SIZE + 5] &= ~ITEM_HOVER;
                                            }
                                        }
                                        break;
                                    case TOUCH_MODE_CONT:
                                    case TOUCH_MODE_PRESS:
                                    {
                                        lastTouchMode = touchMode;
                                        boolean hovered = false;
                                        // Only the first enabled, visible item containing the
                                        // point gets ITEM_HOVER; every other eligible item loses
                                        // it.
                                        for (int i = 0; i < itemCount; i++)
                                        {
                                            int base = i * RECT_SIZE;
                                            if ((itemRects[base + 5] & ITEM_ENABLED) != 0 && (itemRects[base + 5] & ITEM_VISIBLE) != 0)
                                            {
                                                if (!hovered && isInsideRect(x, y, itemRects[base + 1], itemRects[base + 2],
                                                        itemRects[base + 3], itemRects[base + 4]))
                                                {
                                                    itemRects[base + 5] |= ITEM_HOVER;
                                                    hovered = true;
                                                } else
                                                {
                                                    itemRects[base + 5] &= ~ITEM_HOVER;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    case TOUCH_MODE_RELEASE:
                                    {
                                        lastTouchMode = touchMode;
                                        // The release records the first eligible item under the
                                        // point and clears hover on all items. A hit consumes the
                                        // touch through resetTouch, so the handleButtons and
                                        // processTouch calls below see no pending touch.
                                        for (int i = 0; i < itemCount; i++)
                                        {
                                            int base = i * RECT_SIZE;
                                            if (pressedItem < 0 && (itemRects[base + 5] & ITEM_ENABLED) != 0
                                                    && (itemRects[base + 5] & ITEM_VISIBLE) != 0
                                                    && isInsideRect(x, y, itemRects[base + 1], itemRects[base + 2],
                                                            itemRects[base + 3], itemRects[base + 4]))
                                            {
                                                pressedItem = itemRects[base];
                                            }
                                            itemRects[base + 5] &= ~ITEM_HOVER;
                                        }
                                        if (pressedItem >= 0)
                                        {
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
                    // These run even while a dialog blocks the item logic, so the buttons and hit
                    // rectangles built for the state stay live.
                    handleButtons();
                    touchIndex = processTouch();
                }
                break;
            case 19:

                if (m_menuChanged)
                {
                    setTouchFlags(true, true);
                    addSoftKeyRects();
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {

                    handleButtons();
                    touchIndex = processTouch();

                    // Dragging in the band y 80–400 scrolls the list. A negative direction raises
                    // the speed up to 8, and a positive one uses 0 while scrollPosition is above
                    // 0, otherwise -8. No direction uses 4. With speed 3 and a negative direction,
                    // the speed becomes 4 and position 100 becomes 96.
                    if (host.pointerDown && host.isTouchInRect(0, 80, 800, 320))
                    {
                        if (host.dragDirection < 0)
                        {
                            host.scrollSpeed++;
                            if (host.scrollSpeed > 8)
                                host.scrollSpeed = 8;

                        } else if (host.dragDirection > 0)
                        {
                            if (host.scrollPosition > 0)
                            {
                                host.scrollSpeed = 0;
                            } else
                            {
                                host.scrollSpeed = -8;
                            }

                        } else
                        {
                            host.scrollSpeed = 4;
                        }

                        host.scrollPosition -= host.scrollSpeed;
                    }

                    // footerTapped is recomputed on every input frame from layout 6 frame 7, so it
                    // is true only while that area is touched.
                    if (isFooterTapped(6, 7))
                    {
                        host.footerTapped = true;
                    } else
                    {
                        host.footerTapped = false;
                    }
                }
                break;
            case 21:

                if (m_menuChanged)
                {
                    setTouchFlags(false, false);
                    addSoftKeyRects();

                    // Index 0 and index 1 go through processTouch to focusIndex.
                    addSpriteRect(18, 4, 53); // LEFT

                    addSpriteRect(18, 6, 53); // RIGHT

                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                    touchIndex = processTouch();

                    if (touchIndex < 0)
                    {
                        host.focusIndex = -1;
                    }
                }

                break;
            case 22:
                if (m_menuChanged)
                {
                    addSoftKeyRects();
                }
                if (frameTimer < 0)
                {

                    // These rectangles are added on every input frame, not only on rebuilds. State
                    // 1 also sets the soft keys on each pass of its loop.
                    if (getScreenState() == 0)
                    {
                        setButton(5, 0, 0, 400, 240, 1);
                    } else if (getScreenState() == 1)
                    {
                        for (int i = 0; i < 2; i++)
                        {
                            addSpriteRect(40, i + 6, 53);
                            setTouchFlags(false, false);
                            addSoftKeyRects();
                        }
                    } else if (getScreenState() == 3)
                    {
                        // Outside relic mode the state offers either a full-screen tap, while a
                        // dialog is present, or just the right soft key.
                        if (!host.relicMode)
                        {
                            if (host.dialog != null)
                            {
                                setButton(5, 0, 0, 400, 240, 1);
                            } else
                            {
                                setTouchFlags(false, true);
                                addSoftKeyRects();

                            }

                        } else
                        {

                            addFrameRect(10, 51, 53);
                        }
                    } else if (getScreenState() == 8)
                    {

                        setButton(5, 0, 0, 400, 240, 1);

                    } else if (getScreenState() == 7)
                    {

                        addFrameRect(10, 51, 53);
                    } else if (getScreenState() == 4)
                    {

                        setTouchFlags(false, false);
                        addSpriteRectAt(12, 10, 66, 1);
                    } else if (getScreenState() == 6)
                    {

                        addSpriteRect(43, 5, 53); // LEFT

                        addSpriteRect(43, 7, 53); // RIGHT
                    } else if (getScreenState() == 5)
                    {

                        addFrameRect(10, 48, 53);

                        if (host.keyboardShown)
                        {
                            if (isFooterTapped(6, 7))
                            {
                                host.footerTapped = true;
                            } else
                            {
                                host.footerTapped = false;
                            }

                            setTouchFlags(true, false);
                            addSoftKeyRects();
                        } else
                        {
                            setTouchFlags(false, false);
                            addSpriteRectAt(12, 10, 66, 1);
                            // This places button 13 at the same (340, 210, 60, 30) type 1 rect
                            // that addSoftKey(13, 340) would, regardless of rightEnabled.
                            setButton(13, 340, 210, 60, 30, 1);
                        }
                    } else
                    {

                        addFrameRect(10, 48, 53);

                        if (host.relicActive)
                        {
                            addFrameRect(10, 51, 53);
                        } else
                        {
                            addFrameRect(10, 53, 53);
                        }

                        setTouchFlags(false, false);
                        addSpriteRectAt(12, 10, 66, 1);
                        setButton(13, 340, 210, 60, 30, 1);
                    }

                    handleButtons();
                    touchIndex = processTouch();
                    // Misses clear pauseSelection in the dialog states 1 and 6, and focusIndex in
                    // states 2, 5 and 7.
                    if ((getScreenState() == 1 || getScreenState() == 6) && touchIndex < 0)
                    {
                        host.pauseSelection = -1;
                    }

                    if ((getScreenState() == 2 || getScreenState() == 5 || getScreenState() == 7) && touchIndex < 0)
                    {
                        host.focusIndex = -1;
                    }
                }
                break;
            case 25:
                if (m_menuChanged)
                {
                    // These screens only have the left soft key and the footer test from layout 6
                    // frame 7.
                    setTouchFlags(true, false);
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    if (isFooterTapped(6, 7))
                    {
                        host.footerTapped = true;
                    } else
                    {
                        host.footerTapped = false;
                    }
                    handleButtons();
                }
                break;
            case 26:
                if (m_menuChanged)
                {
                    setTouchFlags(false, false);
                    addSoftKeyRects();

                    addSpriteRect(18, 5, 53); // LEFT

                    addSpriteRect(18, 7, 53); // RIGHT
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {

                    handleButtons();
                    touchIndex = processTouch();

                    if (touchIndex < 0)
                    {
                        host.focusIndex = -1;
                    }
                }
                break;
            case 28:
                if (m_menuChanged)
                {
                    setTouchFlags(true, false);
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    if (isFooterTapped(6, 7))
                    {
                        host.footerTapped = true;
                    } else
                    {
                        host.footerTapped = false;
                    }
                    handleButtons();
                }
                break;
            case 31:
                if (m_menuChanged)
                {
                    // State 0 adds six tabs (or six placeholders during tutorial step 3 phase 2),
                    // one entry per item, the card rectangles, the extra-action rectangle and the
                    // centre button. This order matches the index ranges processTouch expects.
                    if (getScreenState() == 0)
                    {
                        host.menuLevel = 1;
                        int elemAmount = host.getTabItemCount(host.currentTab);

                        for (int i = 0; i < 6; i++)
                        {

                            if (host.isTutorialActive() && host.tutorialStep == 3 && host.tutorialPhase == 2)
                            {
                                // add bogus entity offscreen to block touches
                                addHitRect(-10, -10, 5, 5, 53);
                            } else
                            {
                                addSpriteRect(35, 64 + i, 53); // tabs
                            }
                        }

                        for (int i = 0; i < elemAmount; i++)
                        {
                            // An item gets a real rectangle when menuScroll plus its frame x lies
                            // strictly between 192 and 396, unless the tutorial blocks it. By
                            // precedence, tabs 4 and 5 always qualify. For example, scroll -97
                            // with x 300 gives 203, which is inside.
                            int width = host.getFrameX(35, 150 + i);

                            if (host.menuScroll + width > 192 && width + host.menuScroll < 396
                                    && (!host.isTutorialActive() || host.tutorialStep != 3 || host.tutorialPhase != 2)
                                    || host.currentTab == 4 || host.currentTab == 5)
                            {
                                // slotValue is 0 for the first four items and 4 afterwards, and
                                // always 4 on tab 5. It selects which getSlotData value is read.
                                int slotValue = 0;

                                if (i > 3)
                                    slotValue = 4;

                                if (host.currentTab == 5)
                                {
                                    slotValue = 4;
                                }

                                int data = host.getSlotData(slotValue);
                                int offX = 0;
                                int offY = 0;

                                // Leave only the filled slots
                                if (host.currentTab == 4 && (i < 4) && i >= (data % 6))
                                {
                                    addHitRect(-10, -10, 5, 5, 53);
                                }
                                else
                                {
                                    // In store mode the offset depends on data % 6. A value of 1
                                    // gives (+55, +30). A value of 2 gives +30 down, with item 0
                                    // moved -50 and item 1 +50. A value of 4 gives -50 for items 0
                                    // and 2 and +50 for items 1 and 3. Values 0 and 5 add nothing.
                                    if (host.storeMode && (host.currentTab == 4 || host.currentTab == 5))
                                    {
                                        if (data % 6 == 1)
                                        {
                                            offX += 55;
                                            offY += 30;
                                        }
                                        else if (data % 6 == 2)
                                        {
                                            offY += 30;

                                            // First in the list - move left
                                            if (i == 0)
                                                offX -= 50;
                                            else
                                                // Second in the list - move
                                                // right
                                                if (i == 1)
                                                    offX += 50;
                                        }
                                        else if (data % 6 != 3)
                                        {
                                            if (data % 6 == 4)
                                            {
                                                if (i == 0 || i == 2)
                                                    offX -= 50;
                                                else if (i == 1 || i == 3)
                                                    offX += 50;
                                            }
                                        }
                                        else
                                        // if 3 items on menu
                                        {
                                            // With three items, slotValue is reused as the item's
                                            // position within its group of four. The third item
                                            // (position 2) moves +55, while items 0 and 1 move -50
                                            // and +50.
                                            if (i > 3)
                                                slotValue = (i - 4);
                                            else
                                                slotValue = i;

                                            if (slotValue == 2 && (host.currentTab == 4 || host.currentTab == 5))
                                            {
                                                offX += 55;
                                            }

                                            if (i == 0)
                                                offX -= 50;// First in the
                                                           // list - move left
                                            else if (i == 1)
                                                offX += 50;// Second in the
                                                           // list - move right
                                        }

                                        int count = 0;
                                        // Any exception is swallowed and count stays 0, so the +90
                                        // shift below applies.
                                        try
                                        {
                                            if (host.currentTab == 4)
                                            {
                                                count = host.getWeaponCount();
                                            }
                                            else if (host.currentTab == 5)
                                            {
                                                count = host.countItems("Coin");
                                            }
                                        } catch (Exception e)
                                        {
                                        }

                                        // Counts up to 4 shift the rectangle right by 90. With
                                        // three items on tab 4 and i = 2, the total x offset is 55
                                        // + 90 = 145.
                                        if (count <= 4)
                                        {
                                            offX += 90;
                                        }

                                        addSpriteHitRect(35, 174 + i, 53, host.menuScroll + offX, offY, 0, 0); // ITEM
                                    }
                                    else
                                    {
                                        // Normal menu values
                                        addSpriteHitRect(35, 150 + i, 53, host.menuScroll, 0, 0, 0); // ITEM
                                    }
                                }
                            }
                            else
                            {
                                // add bogus entity offscreen to block touches
                                addHitRect(-10, -10, 5, 5, 53);
                            }
                        }

                        int amount = host.getCardCount(host.currentTab, host.selectedItem);
                        // Tabs 0 and 1 check gold, tab 2 checks gems, and tutorial step 3 always
                        // counts as affordable. Other tabs stay true.
                        canAfford = true;

                        if (host.currentTab == 0 || host.currentTab == 1)
                            canAfford = host.canAffordGold(host.itemPrice);

                        if (host.currentTab == 2)
                            canAfford = host.canAffordGems(host.itemPrice);

                        if (host.tutorialStep == 3)
                            canAfford = true;

                        // Card rectangles follow the items, so card j lands at index elemAmount +
                        // 6 + j, but only when affordable and in relic mode, tutorial phase 2 or
                        // with cards shown.
                        if (canAfford && (host.relicMode || host.tutorialPhase == 2 || host.cardsShown))
                        {
                            for (int i = 0; i < amount; i++)
                            {
                                addFrameRect(35, i + 16, 53);
                            }
                        }

                        if ((host.currentTab == 4 || host.currentTab == 5) && host.storeMode && host.isStoreAvailable()
                                && !host.purchaseInProgress && !host.isDownloading() && !host.isSyncing())
                        {
                            // The extra-action rectangle sends 48 and appears only on tabs 4 and 5
                            // in store mode while no purchase, download or sync is running.
                            addFrameRect(35, 630, 48);
                        }

                        // SOFTKEY CENTER
                        addSpriteRectAt(0, 35, 8, 0);

                        setTouchFlags(true, true);
                        addSoftKeyRects();
                    } else if (getScreenState() == 12)
                    {
                        setTouchFlags(true, true);
                        addSoftKeyRects();
                    } else if (getScreenState() == 13)
                    {
                        host.chapterSelection = -1;
                        setTouchFlags(false, true);
                        addSpriteRect(44, 5, 53);
                        addSpriteRect(44, 6, 53);

                    } else if (getScreenState() == 11)
                    {
                        setTouchFlags(true, true);
                        addSoftKeyRects();
                    } else if (getScreenState() == 10)
                    { // Selection

                        // Clearing selectionChanged makes the next getScreenState return 0 again,
                        // which triggers another rebuild of state 0 with the new selection.
                        host.selectedCard = -1;
                        selectionChanged = false;
                    } else if (getScreenState() == 2)
                    {
                        host.pauseSelection = -1;

                        // The purchase dialog's rectangles depend on the value host.bj() returns.
                        // Index 0 and index 1 then drive pauseSelection and purchase handling in
                        // processTouch.
                        if (!host.purchaseLocked && !host.purchaseBusy)
                        {
                            if (3 == host.bj())
                            {
                                addSpriteRect(40, 5, 53);
                                addSpriteRect(40, 11, 53);
                            } else if (4 == host.bj())
                            {
                                addSpriteRect(40, 4, 53);
                                addSpriteRect(40, 9, 53);
                            } else if ((2 == host.bj()) || (5 == host.bj()))
                            {
                                addSpriteRect(40, 4, 53);
                                addSpriteRect(40, 8, 53);
                                addSpriteRect(40, 9, 53);
                            }

                        } else
                        {
                            addSpriteRect(40, 4, 53);
                            addSpriteRect(40, 8, 53);

                            if (!host.purchaseLocked && !host.purchaseBusy)
                            {
                                addSpriteRect(40, 9, 53);
                            }
                        }

                    } else if (getScreenState() != 3 && getScreenState() != 4)
                    {
                        if (getScreenState() == 7)
                        {
                            addSpriteHitRect(35, 94, 53, host.menuScroll, 0, 0, 0);
                        } else if (getScreenState() == 6)
                        {
                            addSpriteHitRect(35, 94, 53, host.menuScroll, 0, 0, 0);
                        } else if (getScreenState() == 8)
                        {
                            setTouchFlags(true, true);
                            addSoftKeyRects();
                        } else if (getScreenState() != 5)
                        {
                            if (getScreenState() == 9)
                            {
                                host.pauseSelection = -1;
                                host.purchaseRequested = false;

                                if (!host.purchaseLocked && !host.purchaseBusy)
                                {
                                    if (3 == GLLib.bj())
                                    {
                                        addSpriteRect(40, 5, 53);
                                        addSpriteRect(40, 11, 53);
                                    } else if (4 == GLLib.bj())
                                    {
                                        addSpriteRect(40, 4, 53);
                                        addSpriteRect(40, 9, 53);
                                    } else if ((2 == GLLib.bj()) || (5 == host.bj()))
                                    {
                                        addSpriteRect(40, 4, 53);
                                        addSpriteRect(40, 8, 53);
                                        addSpriteRect(40, 9, 53);
                                    }
                                } else
                                {
                                    addSpriteRect(40, 4, 53);
                                    addSpriteRect(40, 8, 53);
                                    addSpriteRect(40, 9, 53);
                                }

                            } else if (getScreenState() == 1)
                            {
                                // In card state 1 each card rectangle comes from layout 38, and
                                // its index maps straight to selectedCard.
                                int amount = host.getCardCount(host.currentTab, host.selectedItem);
                                for (int i = 0; i < amount; i++)
                                {
                                    addFrameRect(38, i + 18, 53);
                                }

                                setTouchFlags(false, true);
                                addSoftKeyRects();
                            }
                        }
                    } else
                    {
                        // States 3 and 4 only offer the full-screen type 1 button.
                        setButton(5, 0, 0, 400, 240, 1);
                    }

                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {

                    handleButtons();
                    touchIndex = processTouch();

                    if (touchIndex < 0 && getScreenState() != 6 && getScreenState() != 3 && getScreenState() != 8)
                    {
                        // When no rectangle is hit, except in states 3, 6 and 8, the arrows at
                        // layout 35 frames 54 and 56 are tested with 20 pixels of padding. Each
                        // one sets its own flag and clears the opposite.
                        if (isSpriteHit(35, 54, 0, 0, 20, 20))
                        {
                            host.leftArrowPressed = true;
                            host.rightArrowPressed = false;
                        }
                        if (isSpriteHit(35, 56, 0, 0, 20, 20))
                        {
                            host.rightArrowPressed = true;
                            host.leftArrowPressed = false;
                        }
                    }

                    if (touchIndex < 0 && (getScreenState() == 2 || getScreenState() == 9))
                    {
                        host.pauseSelection = -1;
                    }
                    if (touchIndex < 0 && getScreenState() == 1)
                    {
                        host.selectedCard = -1;
                    }

                    // A miss in the chapter list clears chapterSelection, mirroring the -1 set
                    // when state 13 is rebuilt.
                    if (touchIndex < 0 && getScreenState() == 13)
                    {
                        host.chapterSelection = -1;
                    }
                }

                break;
            case 34:

                if (m_menuChanged)
                {
                    setTouchFlags(false, true);
                    for (int i = 0; i < ((host.listSize < host.visibleRows) ? host.listSize : host.visibleRows); i++)
                    {
                        addSpriteRect(41, 9 + i, 53);
                    }
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {

                    handleButtons();
                    touchIndex = processTouch();

                    if (touchIndex < 0)
                    {
                        host.focusIndex = -1;
                    }
                }

                break;
            case 35:

                if (m_menuChanged)
                {

                    // State 3 builds twelve frame rectangles, each sending its own key code from
                    // the menuButtons set. queueAction therefore finds a row for each one, and its
                    // release follows on the next update. Indices 0–11 go to optionSelection.
                    if (getScreenState() == 3)
                    {

                        setTouchFlags(true, true);
                        addFrameRect(46, 8, 49);
                        addFrameRect(46, 9, 50);
                        addFrameRect(46, 10, 51);
                        addFrameRect(46, 11, 52);
                        addFrameRect(46, 12, 53);
                        addFrameRect(46, 13, 54);
                        addFrameRect(46, 14, 55);
                        addFrameRect(46, 15, 56);
                        addFrameRect(46, 16, 57);
                        addFrameRect(46, 17, 42);
                        addFrameRect(46, 18, 48);
                        addFrameRect(46, 19, 35);
                    } else if (getScreenState() == 5)
                    {
                        setTouchFlags(false, true);
                        addSpriteRect(47, 5, 53);
                    } else if (getScreenState() == 6)
                    {
                        setTouchFlags(false, true);
                        for (int i = 0; i < 2; i++)
                        {
                            addSpriteRect(11, i + 8, 53);
                        }
                    } else if (getScreenState() == 1)
                    {
                        setTouchFlags(false, true);
                        addSpriteRect(44, 5, 53);
                        addSpriteRect(44, 6, 53);
                    } else
                    {
                        setTouchFlags(true, true);
                    }

                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                    touchIndex = processTouch();
                    if (getScreenState() == 6 && touchIndex < 0)
                    {
                        host.pauseSelection = -1;
                    }

                    if (getScreenState() == 1 && touchIndex < 0)
                    {
                        host.chapterSelection = -1;
                    }

                    if ((getScreenState() == 3 || getScreenState() == 5) && touchIndex < 0)
                    {
                        host.optionSelection = -1;

                    }
                }

                break;
            case 36:
                if (m_menuChanged)
                {
                    setTouchFlags(false, true);
                    addSoftKeyRects();
                    // Twelve rectangles from layout 3 frames 1–12 all send 53, so the index alone
                    // tells processTouch which entry becomes focusIndex.
                    addFrameRect(3, 1, 53);
                    addFrameRect(3, 2, 53);
                    addFrameRect(3, 3, 53);
                    addFrameRect(3, 4, 53);
                    addFrameRect(3, 5, 53);
                    addFrameRect(3, 6, 53);
                    addFrameRect(3, 7, 53);
                    addFrameRect(3, 8, 53);
                    addFrameRect(3, 9, 53);
                    addFrameRect(3, 10, 53);
                    addFrameRect(3, 11, 53);
                    addFrameRect(3, 12, 53);

                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {

                    handleButtons();
                    touchIndex = processTouch();
                    if (touchIndex < 0)
                    {
                        host.focusIndex = -1;
                    }
                }
                break;
            case 37:
                if (m_menuChanged)
                {
                    // List 37 only gets soft keys, so processTouch normally finds no rectangle and
                    // focusIndex is cleared.
                    addSoftKeyRects();
                }

                if (frameTimer < 0)
                {
                    handleButtons();
                    touchIndex = processTouch();
                    if (touchIndex < 0)
                    {
                        host.focusIndex = -1;
                    }
                }
                break;
            default:
                break;
        }

        // Direction arrow: map the hovered item's touch position to a key
        if (listVisible && hoverDelay == 0)
        {
            // binary search for item 1000
            int low = 0;
            // The search looks for id 1000 in the sorted itemRects. With a single item, low 0 and
            // high 1 give found 0, and id 1000 ends the loop.
            int high = itemCount;
            int found;
            while (true)
            {
                if (high <= low)
                {
                    found = -1;
                    break;
                }
                // Midpoint of the current range, written as low plus half the span.
                found = ((high - low) >> 1) + low;
                int id = itemRects[found * RECT_SIZE];
                if (1000 > id)
                {
                    low = found;
                    continue;
                }
                if (1000 >= id)
                {
                    break;
                }
                high = found;
            }

            if (found >= 0 && (itemRects[found * RECT_SIZE + 5] & ITEM_HOVER) != 0)
            {
                // The quadrant base is 6 when the touch is left of and above the centre, 3 when
                // left and level or below, 9 when right or level and above, and 0 otherwise.
                // Opposite and adjacent are swapped per quadrant so that the slope is measured
                // from a consistent axis.
                int dy = lastTouchY - CENTER_Y;
                int adjacent = lastTouchX - CENTER_X;
                int opposite;
                int quadrant;
                if (adjacent < 0 && dy < 0)
                {
                    adjacent = -adjacent;
                    opposite = -dy;
                    quadrant = 6;
                } else if (adjacent < 0)
                {
                    opposite = -adjacent;
                    adjacent = dy;
                    quadrant = 3;
                } else if (dy < 0)
                {
                    opposite = adjacent;
                    adjacent = -dy;
                    quadrant = 9;
                } else
                {
                    opposite = dy;
                    quadrant = 0;
                }

                int key;
                // For example, a touch 20 right and 25 below the centre gives no key, because both
                // distances are under 30.
                if (adjacent < 30 && opposite < 30)
                {
                    // dead zone around the center
                    key = -9999;
                } else if (adjacent != 0)
                {
                    // 16.16 fixed point slope against tan(30) and tan(60)
                    int slope = (opposite << 16) / adjacent;
                    if (slope <= 37837)
                    {
                        key = LUT_HOVER[quadrant];
                    } else if (slope <= 113511)
                    {
                        key = LUT_HOVER[quadrant + 1];
                    } else
                    {
                        key = LUT_HOVER[quadrant + 2];
                    }
                } else
                {
                    // With adjacent 0 the slope would divide by zero, so the steep entry is taken
                    // directly. A touch 65 straight below the centre hits this branch.
                    key = LUT_HOVER[quadrant + 2];
                }

                // In the dead zone the key is -9999. The old key is then released and lastHoverId
                // takes -9999, so moving back to the same direction presses it again.
                hoverId = key;
                // Only a change of key causes events: the old key is released if one was held,
                // then the new one is pressed if it is 0 or more. A steady touch therefore holds
                // one key down without repeating.
                if (lastHoverId != hoverId)
                {
                    if (lastHoverId >= 0)
                    {
                        host.keyReleased(lastHoverId);
                    }
                    lastHoverId = hoverId;
                    if (hoverId >= 0)
                    {
                        host.keyPressed(hoverId);
                    }
                }
            } else
            {
                // Once item 1000 is no longer hovered, any held key is released and both ids
                // return to -1.
                if (hoverId >= 0)
                {
                    host.keyReleased(hoverId);
                }
                if (lastHoverId >= 0)
                {
                    host.keyReleased(lastHoverId);
                }
                hoverId = -1;
                lastHoverId = -1;
            }
        }
    }

    /**
     * Walks every enabled button and applies its type rule to the stored touch. A point on the
     * right or bottom edge still counts as inside. Once a button consumes the touch, touchMode
     * becomes -1 and the later buttons in the same pass cannot fire.
     */
    private void handleButtons()
    {
        int x = touchX;
        int y = touchY;

        if (touchMode != BUTTON_NONE)
        {

            for (int buttonID = 0; buttonID < menuButtons.length; buttonID++)
            {
                int type = menuButtons[buttonID][BUTTON_TYPE];

                if (menuButtons[buttonID][BUTTON_STATE] > 0)
                {
                    switch (type)
                    {
                        case 0:
                            // key down while touched, key up when left or released
                            if (x < menuButtons[buttonID][RECT_X]
                                    || x > menuButtons[buttonID][RECT_X] + menuButtons[buttonID][RECT_W]
                                    || y < menuButtons[buttonID][RECT_Y]
                                    || y > menuButtons[buttonID][RECT_Y] + menuButtons[buttonID][RECT_H])
                            {
                                if (menuButtons[buttonID][BUTTON_STATE] == STATE_DOWN)
                                {
                                    host.keyReleased(menuButtons[buttonID][KEY_CODE]);
                                }
                                menuButtons[buttonID][BUTTON_STATE] = STATE_NORMAL;
                            }
                            else
                            {
                                // Releasing inside a type 0 button sends the key release and
                                // consumes the touch.
                                if (touchMode == TOUCH_MODE_RELEASE)
                                {
                                    int memory = menuButtons[buttonID][KEY_CODE];
                                    host.keyReleased(memory);
                                    touchMode = -1;
                                    menuButtons[buttonID][BUTTON_STATE] = STATE_NORMAL;
                                    resetTouch();
                                } else
                                if (touchMode == TOUCH_MODE_PRESS || touchMode == TOUCH_MODE_CONT)
                                {
                                    // The press goes out only on the transition to STATE_DOWN, so
                                    // dragging within the button does not repeat it.
                                    if (menuButtons[buttonID][BUTTON_STATE] != STATE_DOWN)
                                    {
                                        int memory = menuButtons[buttonID][KEY_CODE];
                                        host.keyPressed(memory);
                                    }
                                    menuButtons[buttonID][BUTTON_STATE] = STATE_DOWN;
                                }
                            }
                            break;
                        case 1:
                            // fires on release
                            if (x < menuButtons[buttonID][RECT_X]
                                    || x > menuButtons[buttonID][RECT_X] + menuButtons[buttonID][RECT_W]
                                    || y < menuButtons[buttonID][RECT_Y]
                                    || y > menuButtons[buttonID][RECT_Y] + menuButtons[buttonID][RECT_H])
                            {
                                menuButtons[buttonID][BUTTON_STATE] = STATE_NORMAL;
                            }
                            else
                            {
                                if (touchMode == TOUCH_MODE_RELEASE)
                                {
                                    // With a release delay the key is not sent now. The button
                                    // keeps its state until the countdown restores STATE_NORMAL
                                    // through mask bit 2.
                                    if (menuButtons[buttonID][BUTTON_RELEASE_DELAY] > 0)
                                    {
                                        delayPending = true;
                                        delayKind = DELAY_MENU;
                                        delayTicks = menuButtons[buttonID][BUTTON_RELEASE_DELAY];
                                        delayedButton = buttonID;
                                        delayedValue = STATE_NORMAL;
                                        delayedMask = 1 | 2 | 4;
                                    } else
                                    {
                                        // An immediate fire sends the press now and queues the
                                        // matching release for the next update.
                                        int memory = menuButtons[buttonID][KEY_CODE];
                                        host.keyPressed(memory);
                                        resetTouch();
                                        menuButtons[buttonID][BUTTON_STATE] = STATE_NORMAL;
                                        queueAction(menuButtons[buttonID][KEY_CODE]);
                                    }

                                } else
                                if (touchMode == TOUCH_MODE_PRESS || touchMode == TOUCH_MODE_CONT)
                                {
                                    menuButtons[buttonID][BUTTON_STATE] = STATE_DOWN;
                                }
                            }
                            break;
                        case 2:
                            // fires on press
                            if (x < menuButtons[buttonID][RECT_X]
                                    || x > menuButtons[buttonID][RECT_X] + menuButtons[buttonID][RECT_W]
                                    || y < menuButtons[buttonID][RECT_Y]
                                    || y > menuButtons[buttonID][RECT_Y] + menuButtons[buttonID][RECT_H])
                            {
                                menuButtons[buttonID][BUTTON_STATE] = STATE_NORMAL;
                            }
                            else
                            {
                                if (touchMode == TOUCH_MODE_PRESS)
                                {
                                    // A type 2 button fires on the press itself, so a following
                                    // release inside it does nothing.
                                    if (menuButtons[buttonID][BUTTON_RELEASE_DELAY] > 0)
                                    {
                                        delayPending = true;
                                        delayKind = DELAY_MENU;
                                        delayTicks = menuButtons[buttonID][BUTTON_RELEASE_DELAY];
                                        delayedButton = buttonID;
                                        delayedValue = STATE_NORMAL;
                                        delayedMask = 1 | 2 | 4;
                                    } else
                                    {
                                        int memory = menuButtons[buttonID][KEY_CODE];
                                        host.keyPressed(memory);
                                        resetTouch();
                                        queueAction(menuButtons[buttonID][KEY_CODE]);
                                        menuButtons[buttonID][BUTTON_STATE] = STATE_NORMAL;
                                    }
                                }
                                // After an immediate fire, resetTouch has set touchMode to -1, so
                                // this check fails and the state stays normal. With a delay, the
                                // mode is still PRESS and the button shows as down.
                                if (touchMode == TOUCH_MODE_PRESS || touchMode == TOUCH_MODE_CONT)
                                {
                                    menuButtons[buttonID][BUTTON_STATE] = STATE_DOWN;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * All four edges are excluded. For item 1000's rect (-16, 102, 166, 166), x = -16 and x = 150
     * are outside, while x = 149 is inside.
     */
    private static boolean isInsideRect(int px, int py, int x, int y, int w, int h)
    {
        if (px > x && py > y && px < x + w && py < y + h)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Derives a sub-state for lists 18, 7, 3, 13, 8, 31, 9, 22 and 35, and returns -1 for any
     * other list. Within a list, the first matching test wins, so the order of the checks decides
     * the result.
     */
    private static int getScreenState()
    {
        int menuState;

        if (host.currentList == 18)
        {

            // A dialog gives 2 before the pending-message tests are reached, so the dialog test
            // inside the next condition is never the one that decides.
            if (host.dialog != null)
            {
                menuState = 2;
            } else if (host.pendingMessages > 0 || host.messageTimer != 0 || host.dialog != null || host.scene.state == 116)
            {
                menuState = 3;
            } else
            {
                if (!host.messageShown)
                {
                    menuState = 0;
                } else
                {
                    menuState = 1;
                }
            }
        } else if (host.currentList == 7 || host.currentList == 3 || host.currentList == 13)
        {
            if (host.paused)
            { // Pause Menu
                menuState = 0;
            } else
            {
                menuState = 1;
            }
        } else if (host.currentList == 8)
        {
            if (host.dialog != null && !host.wheelEnabled)
            {
                menuState = 4;
            } else if (host.slideOffset % 110 != 0)
            {
                menuState = 5;
            } else if (host.slideDelay != 0)
            {
                menuState = 6;
            } else if (host.isTutorialActive() && host.tutorialStep == 0)
            {
                menuState = 2;
            } else if (host.paused)
            {
                menuState = 0;
            } else
            {
                menuState = 1;
            }
        } else if (host.currentList == 31)
        {
            if (host.helpShown)
            {
                return 12;
            }
            if (host.menuLevel == 3)
            {
                return 13;
            }
            // State 5 applies while menuScroll is not a multiple of 97. On tabs 4 and 5 it
            // additionally requires menuScroll - 7 not to be a multiple. For example, scroll -187
            // on tab 4 gives -187 % 97 = -90 but -194 % 97 = 0, so the menu is treated as settled.
            if (host.menuScroll % 97 != 0
                    && ((host.menuScroll - 7) % 97 != 0 || host.currentTab != 4 && host.currentTab != 5))
            {
                // still scrolling
                return 5;
            }
            if (host.isTutorialActive() && host.tutorialStep == 4 && host.tutorialPhase == 2 && !host.paused)
            {
                return 11;
            }
            if (host.isTutorialActive() && host.tutorialStep == 2 && host.tutorialPhase == 0)
            {
                return 3;
            }
            if (host.isTutorialActive() && host.tutorialStep == 3 && host.tutorialPhase == 2 && host.dialog != null
                    && host.dialog.isActive())
            {
                return 4;
            }
            if (host.isTutorialActive() && host.tutorialStep == 1 && host.tutorialPhase == 0)
            {
                return 6;
            }
            if (host.isTutorialActive() && host.tutorialStep == 3 && host.tutorialPhase == 0)
            {
                return 8;
            }
            if (host.isTutorialActive() && host.tutorialStep == 2 && host.tutorialPhase == 2)
            {
                return 7;
            }
            if (host.menuLevel == 0 || host.menuLevel == 1)
            {
                // Levels 0 and 1 give 2 when paused, 10 right after a selection change, and 0
                // otherwise. Level 2 gives 9 or 1.
                return host.paused ? 2 : selectionChanged ? 10 : 0;
            }
            if (host.menuLevel == 2)
            {
                return host.paused ? 9 : 1;
            }
            return -1;
        } else if (host.currentList == 9)
        {
            if (!host.paused)
            {
                menuState = 0;
            } else if (host.messageId != 97)
            {
                menuState = 1;
            } else
            {
                menuState = 2;
            }
        } else if (host.currentList == 22)
        {
            // An open dialog or an unclosed popup always takes priority, then the tutorial states,
            // then editing versus browsing, then the message ids.
            if (host.dialog != null || host.popupShown && !host.popupClosed)
            {
                return 8;
            }
            if (host.isTutorialActive() && host.tutorialStep == 0 && host.dialog == null && host.previousList == 31)
            {
                return 7;
            }
            if (host.isTutorialActive() && host.tutorialStep == 0)
            {
                return 3;
            }
            if (host.isTutorialActive() && host.tutorialStep == 1)
            {
                return 4;
            }
            if (!host.paused)
            {
                return host.editingName ? 2 : 5;
            }
            if (host.messageId == 546 || host.messageId == 550 || host.messageId == 552)
            {
                return 1;
            }
            if (host.messageId == 575)
            {
                return 6;
            }
            return -1;
        } else if (host.currentList == 35)
        {
            // Campaign states 4, 5 and 6 share state 5, and state 1 splits into 6 when paused and
            // 1 otherwise.
            if (host.campaignState == 3)
            {
                return 3;
            }
            if (host.campaignState == 5 || host.campaignState == 4 || host.campaignState == 6)
            {
                return 5;
            }
            if (host.campaignState == 1)
            {
                return host.paused ? 6 : 1;
            }
            return -1;
        } else
        {
            return -1;
        }

        return menuState;
    }

    /**
     * Writes rows 12 and 13 through setButton, so repeated calls overwrite the same rows and never
     * create duplicates. A disabled side gets state 0, so handleButtons ignores it.
     */
    private void addSoftKeyRects()
    {
        // Soft buttons
        if (leftEnabled)
        {
            // On list 18 the left button takes its rect from layout 15 frame 8 instead of the
            // fixed corner position.
            if (host.currentList == 18)
            {
                addSpriteRectAt(12, 15, 8, 1);
            } else
            {
                addSoftKey(12, 0);
            }
        } else
        {
            resetButtonState(12);
        }

        if (rightEnabled)
        {
            addSoftKey(13, 340);
        } else
        {
            resetButtonState(13);
        }
    }

    /**
     * Measures frame imgID of layout 35 and tests the host touch against it. Padding extends the
     * box only right and down, since the centring uses the unpadded size. For a 40x20 box at (100,
     * 50) with padding 20, the rect is (80, 40, 60, 40).
     */
    static private final boolean isSpriteHit(int spriteModel, int imgID, int a, int b, int padding, int padding2)
    {
        int[] returnedVal = new int[4];
        int xPos, yPos, SX, SY;

        xPos = host.layouts[35][imgID][2];
        yPos = host.layouts[35][imgID][3];

        SpriteSheet ss = host.spriteSheets[host.layouts[35][imgID][5]];

        int modelID = ss.cellIndexOf(host.layouts[35][imgID][7], 0);
        SX = ss.boxWidth(modelID);
        SY = ss.boxHeight(modelID);

        returnedVal[0] = xPos - SX / 2;
        returnedVal[1] = yPos - SY / 2;
        returnedVal[2] = SX + padding;
        returnedVal[3] = SY + padding2;

        if (host.isTouchInRect(returnedVal[0], returnedVal[1], returnedVal[2], returnedVal[3]))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Appends a hit rectangle centred on the layout point, sized by the frame found through
     * cellIndexOf. Past 33 entries it is dropped.
     */
    private void addSpriteRect(int spriteID, int imgID, int menuID)
    {
        int xPos, yPos, SX, SY;

        xPos = host.layouts[spriteID][imgID][2];
        yPos = host.layouts[spriteID][imgID][3];

        SpriteSheet ss = host.spriteSheets[host.layouts[spriteID][imgID][5]];

        int modelID = ss.cellIndexOf(host.layouts[spriteID][imgID][7], 0);
        SX = ss.boxWidth(modelID);
        SY = ss.boxHeight(modelID);

        if (hitCount < 33)
        {
            hitRects[hitCount * 5 + 0] = xPos - SX / 2;
            hitRects[hitCount * 5 + 1] = yPos - SY / 2;
            hitRects[hitCount * 5 + 2] = SX;
            hitRects[hitCount * 5 + 3] = SY;
            hitRects[hitCount * 5 + 4] = menuID;
            hitCount++;
        }
    }

    /**
     * Same centring as addSpriteRect, but the result is tested against the host touch and never
     * stored.
     */
    private static boolean isFooterTapped(int spriteID, int imgID)
    {
        int[] returnedVal = new int[4];

        int xPos, yPos, SX, SY;

        xPos = host.layouts[spriteID][imgID][2];
        yPos = host.layouts[spriteID][imgID][3];

        SpriteSheet ss = host.spriteSheets[host.layouts[spriteID][imgID][5]];

        int modelID = ss.cellIndexOf(host.layouts[spriteID][imgID][7], 0);
        SX = ss.boxWidth(modelID);
        SY = ss.boxHeight(modelID);

        returnedVal[0] = xPos - SX / 2;
        returnedVal[1] = yPos - SY / 2;
        returnedVal[2] = SX;
        returnedVal[3] = SY;

        if (host.isTouchInRect(returnedVal[0], returnedVal[1], returnedVal[2], returnedVal[3]))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Takes effect only when addSoftKeyRects runs next, which the screens do during their rebuild.
     */
    final private void setTouchFlags(boolean isLeftSoftkeyEnabled, boolean isRightSoftkeyEnabled)
    {
        leftEnabled = isLeftSoftkeyEnabled;
        rightEnabled = isRightSoftkeyEnabled;
    }

    /**
     * Padding is added before centring, so the growth is split evenly on both sides. For a 20x20
     * box at (100, 100) with padding 40, the rect is (70, 70, 60, 60), then shifted by xOff and
     * yOff. With zero padding and offsets it matches addSpriteRect.
     */
    private void addSpriteHitRect(int sprite, int imgID, int menuID, int xOff, int yOff, int padding1, int padding2)
    {
        short[] spriteFrame = host.layouts[sprite][imgID];
        int xPos, yPos, SX, SY;

        short sheetId = spriteFrame[5];
        short frameId = spriteFrame[7];
        xPos = spriteFrame[2];
        yPos = spriteFrame[3];

        SpriteSheet ss = host.spriteSheets[sheetId];

        int modelID = ss.cellIndexOf(frameId, 0);
        SX = ss.boxWidth(modelID) + padding1;
        SY = ss.boxHeight(modelID) + padding2;

        if (hitCount < 33)
        {
            hitRects[hitCount * 5 + 0] = xPos - SX / 2 + xOff;
            hitRects[hitCount * 5 + 1] = yPos - SY / 2 + yOff;
            hitRects[hitCount * 5 + 2] = SX;
            hitRects[hitCount * 5 + 3] = SY;
            hitRects[hitCount * 5 + 4] = menuID;
            hitCount++;
        }
    }

}
