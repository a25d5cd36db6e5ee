/*
 * Turns touch input into simulated key presses and menu selections for the game's menu screens.
 * onPressed, onDragged and onReleased only record the latest point and a touch mode (1, 2 and 0)
 * in touchX, touchY and touchMode. update, called once per frame, rebuilds the hit geometry
 * whenever GameCore.menuId or the sub-state from getMenuState changes, then tests the stored point
 * against it. Two geometries are used: the fixed 14-row zones table, which processZoneTouches
 * turns into pressKey and releaseKey calls, and the per-screen itemRects list, which
 * findTouchedItem turns into selection fields in GameCore. A third list, touchItems, kept sorted
 * by id, feeds a joystick that maps directions around (100, 380) to key codes. Releases queued
 * during one update are sent at the start of the next one, so a tap's press and release land on
 * different frames.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

public final class MenuTouchController {
	/**
	 * Static, so every instance method and the static helpers send keys through the object handed
	 * to the first getInstance call.
	 */
	private static GameCore gameState = null;
	/**
	 * Lazily created singleton; getInstance is the only code that assigns it.
	 */
	private static MenuTouchController instance = null;
	/**
	 * Set when a shop tab or category is touched. While it is set, getMenuState reports 10 for
	 * shop focus 0 or 1 with no confirm open. That change of sub-state makes update rebuild the
	 * shop, and the state-10 branch clears the flag, so the sub-state changes again and the full
	 * layout is built once more.
	 */
	static boolean rebuildPending = false;
	private static boolean initDone = false;
	/**
	 * Set when a shop item row is touched and cleared when a tab or category is touched.
	 */
	static boolean scrollPending = false;
	/**
	 * Recomputed on each shop rebuild: from isSkinUsable for tabs 0 and 1, from isUpgradeUsable
	 * for tab 2, and forced true on tutorial step 3. When false, no item-row icons are added and a
	 * touch on an item index sets shopItem to -1.
	 */
	static boolean affordable = true;

	// Each row: x, y, w, h, key code, state (0 off, 1 idle, 2 touched), type, hold delay
	private static int[][] zones = {
			{ -1, -1, -1, -1, 48, 0, 0, 0 },
			{ -1, -1, -1, -1, 49, 0, 0, 0 },
			{ -1, -1, -1, -1, 50, 0, 0, 0 },
			{ -1, -1, -1, -1, 51, 0, 0, 0 },
			{ -1, -1, -1, -1, 52, 0, 0, 0 },
			{ -1, -1, -1, -1, 53, 0, 0, 0 },
			{ -1, -1, -1, -1, 54, 0, 0, 0 },
			{ -1, -1, -1, -1, 55, 0, 0, 0 },
			{ -1, -1, -1, -1, 56, 0, 0, 0 },
			{ -1, -1, -1, -1, 57, 0, 0, 0 },
			{ -1, -1, -1, -1, 35, 0, 0, 0 },
			{ -1, -1, -1, -1, 42, 0, 0, 0 },
			{ -1, -1, -1, -1, -6, 0, 0, 0 },
			{ -1, -1, -1, -1, -7, 0, 0, 0 } };

	/**
	 * Set by findTouchedItem when a release lands on a different item index than the previous
	 * release. Nothing in this class clears it.
	 */
	public static boolean selectionChanged = false;
	/**
	 * Item index under the most recent release, used only to detect a change for selectionChanged.
	 */
	private static int lastSelection = 0;
	// Key codes for the joystick sectors, three per quadrant
	private static int[] angleBands = { 54, 57, 56,
						   56, 55, 52,
						   52, 49, 50,
						   50, 51, 54 };

	/**
	 * Set when the menu-18 screens are built; together with ready == 0 it enables the joystick
	 * block at the end of update.
	 */
	public static boolean touchActive = false;
	/**
	 * Key code the joystick currently holds, or a negative value when none is held.
	 */
	private static int hoverZone = -1;
	/**
	 * Key code last pressed by the joystick, kept so it can be released when the direction
	 * changes.
	 */
	private static int prevHoverZone = -1;
	/**
	 * Stays -1 until menu 18 builds its state-0 screen, which sets it to 0 and so enables the
	 * joystick block.
	 */
	private static int ready = -1;
	/**
	 * Key code held by the pointer-driven stick in menu 18. It is released before a different
	 * sector's key is pressed.
	 */
	private static int selectedItem = -1;
	/**
	 * itemsAdded counts the rectangles stored in itemRects, capped at 33. hitIndex is the item
	 * under the last drag or release; a press only fires an item when it equals that index.
	 */
	private int menuState, itemsAdded, hitIndex;
	/**
	 * lastMode, lastSubMode and lastFlag hold what update saw last frame, so it can detect a
	 * change that needs a rebuild.
	 */
	private int lastMode = -1;
	private int lastSubMode = -1;
	private int lastFlag = -1;
	/**
	 * True for the update in which a change was found. Each case in update builds its geometry
	 * only then.
	 */
	private boolean modeChanged = true;
	/**
	 * One flag per zone row: a release of that row's key, sent and cleared at the start of the
	 * next update.
	 */
	private boolean[] pendingZoneActions = new boolean[14];
	/**
	 * Delayed press state: holdTicks counts down once per update and the press fires when it drops
	 * below zero. A zone with hold delay 3 sets holdTicks to 3, and update returns early at 2, 1
	 * and 0, so the press comes on the fourth update.
	 */
	private boolean holdActive = false;
	private int holdTicks = -1;
	private int holdAction = 0;
	/**
	 * Starts at 0. Only clearTouch sets it, to -1, and each update without a change lowers it.
	 * Once clearTouch has run it stays negative, so the frameTimer >= 0 guards in update stop
	 * skipping the touch tests.
	 */
	private int frameTimer = 0;
	private boolean initialized = false;
	/**
	 * Zone row whose key the delayed press fires, and the state written back to it when flag bit 2
	 * is set.
	 */
	private int holdZone = -1;
	private int holdState = -1;
	private int holdFlags = 0;
	// Each item: x, y, w, h, key code
	private int[] itemRects = new int[33 * 5];
	private int itemCursor = 0;
	/**
	 * Key code pressed, with a queued release, when a delayed press of kind 2 expires.
	 */
	private int holdItem = 0;
	/**
	 * Set on entering menu 7 and consumed the first time either of its layout branches runs.
	 */
	private boolean pendingReset = false;
	// Each item: id, x, y, w, h, flags (1 valid, 2 hit-testable, 4 active)
	private int[] touchItems = new int[33 * 6];
	private int touchItemCount = 0;
	/**
	 * -9999 means no touch seen yet. lastTouchX and lastTouchY hold the point the joystick block
	 * reads; they are written by the menu-18 item test and by angleSector.
	 */
	private int lastTouchMode = -9999;
	private int lastTouchX = -9999;
	private int lastTouchY = -9999;
	/**
	 * Id of the touchItems entry hit by the last press in menu 18, or -1 when none was hit.
	 */
	private int pressedId = -1;

	private ListSlot[] subMenus = new ListSlot[33];
	/**
	 * Read only by updateSoftKeys, which enables or disables soft-key zones 12 and 13 from these
	 * flags.
	 */
	private boolean showTopButton = false;
	private boolean showBottomButton = false;
	private boolean buttonsDirty = false;
	/**
	 * -1 means no pending touch, 1 pressed, 2 dragged and 0 released. clearTouch and the
	 * queued-release loop in update set it back to -1.
	 */
	private int touchMode = -1;
	/**
	 * -9999 when there is no touch, which lies outside every rectangle used here.
	 */
	private int touchX, touchY;

	/**
	 * Reached only through getInstance. The -9999 start values make every hit test fail until the
	 * first touch arrives.
	 */
	private MenuTouchController(GameCore game) {
		gameState = game;
		touchX = -9999;
		touchY = -9999;
	}

	/**
	 * Marks the first zone row whose key code equals key; a key that no row has is ignored. For
	 * key 53 this is row 5, whose release is then sent by the next update.
	 */
	private void queueZoneAction(int key) {
		for (int i = 0; i < 14; i++) {
			if (zones[i][4] == key) {
				pendingZoneActions[i] = true;
				return;
			}
		}
	}

	/**
	 * State 0 makes processZoneTouches skip the zone. Its rectangle, type and hold delay are left
	 * as they are.
	 */
	private static void resetZone(int idx) {
		zones[idx][5] = 0;
	}

	/**
	 * The argument is used only on the first call; later calls return the existing controller
	 * unchanged.
	 */
	public static MenuTouchController getInstance(GameCore gameState) {
		if (instance == null) {
			instance = new MenuTouchController(gameState);
		}
		return instance;
	}

	/**
	 * Stores the rectangle as given. Calls past 33 entries are dropped silently. Screens pass
	 * (-10, -10, 5, 5) as an off-screen placeholder so the indices of later items do not shift.
	 */
	private void addHitArea(int x, int y, int w, int h, int action) {
		if (itemsAdded < 33) {
			int idx = itemsAdded * 5;
			itemRects[idx] = x;
			itemRects[idx + 1] = y;
			itemRects[idx + 2] = w;
			itemRects[idx + 3] = h;
			itemRects[idx + 4] = action;
			itemsAdded++;
		}
	}

	/**
	 * Enables the zone with state 1 and the given type (0, 1 or 2 in processZoneTouches). Column
	 * 7, the hold delay, is not touched here; resetZones sets it to 0.
	 */
	private static void setZone(int idx, int x, int y, int w, int h, int mode) {
		zones[idx][0] = x;
		zones[idx][1] = y;
		zones[idx][2] = w;
		zones[idx][3] = h;
		zones[idx][5] = 1;
		zones[idx][6] = mode;
	}

	/**
	 * Builds a rectangle centred on the layout element's point (columns 2 and 3), sized by the
	 * frame of sprite column 5 found from column 7, grown by expandW and expandH, then shifted by
	 * offX and offY. For example, centre (400, 240), a 100 by 40 part and expand 20, 20 give w
	 * 120, h 60 and top-left (340, 210) plus the offsets. Calls past 33 entries are dropped.
	 */
	private void addItem(int menu, int element, int action, int offX, int offY,
			int expandW, int expandH) {
		short[] elem = GameCore.layouts[menu][element];
		int x = elem[2], y = elem[3];
		SpriteRenderer sprite = GameCore.sprites[elem[5]];
		int frame = sprite.getPartFrame(elem[7], 0);
		int w = sprite.getPartW(frame) + expandW;
		int h = sprite.getPartH(frame) + expandH;
		if (itemsAdded < 33) {
			int idx = itemsAdded * 5;
			itemRects[idx] = x - w / 2 + offX;
			itemRects[idx + 1] = y - h / 2 + offY;
			itemRects[idx + 2] = w;
			itemRects[idx + 3] = h;
			itemRects[idx + 4] = action;
			itemsAdded++;
		}
	}

	/**
	 * Only records the choice; the zones change when updateSoftKeys runs next.
	 */
	private void setFlags(boolean top, boolean bottom) {
		showTopButton = top;
		showBottomButton = bottom;
	}

	/**
	 * Collapses GameCore flags into a small per-menu sub-state. It returns -1 for menus not listed
	 * here and for combinations no branch matches. update compares the result every frame, so any
	 * change of value rebuilds the screen. Within a menu the first matching branch wins; in menu
	 * 18, for example, an open popup gives 2 even when rewards are pending.
	 */
	private static int getMenuState() {
		int state = -1;
		if (GameCore.menuId == 18) {
			if (GameCore.popup != null) {
				state = 2;
			} else if (GameCore.pendingRewards > 0 || GameCore.pendingNotices != 0
					|| GameCore.popup != null || GameCore.profile.status == 116) {
				state = 3;
			} else if (GameCore.resultsReady) {
				state = 1;
			} else {
				state = 0;
			}
		} else if (GameCore.menuId == 7) {
			if (GameCore.confirmOpen) {
				state = 0;
			} else {
				state = 1;
			}
		} else if (GameCore.menuId == 3) {
			if (GameCore.confirmOpen) {
				state = 0;
			} else {
				state = 1;
			}
		} else if (GameCore.menuId == 13) {
			if (GameCore.confirmOpen) {
				state = 0;
			} else {
				state = 1;
			}
		} else if (GameCore.menuId == 8) {
			if (GameCore.popup != null && !GameCore.helpShown) {
				state = 4;
			} else if (GameCore.listScrollX % 240 != 0) {
				state = 5;
			} else {
				if (GameCore.listScrollSpeed != 0) {
					state = 6;
				} else if (GameCore.isTutorialActive() && GameCore.tutorialStep == 0) {
					state = 2;
				} else {
					if (GameCore.confirmOpen) {
						state = 0;
					} else {
						state = 1;
					}
				}
			}
		} else if (GameCore.menuId == 31) {
			// The shop branch returns directly instead of falling through to the common return,
			// and its order of checks sets priority: busy first, then focus 3, then scrolling,
			// then the tutorial steps.
			if (GameCore.shopBusy) {
				return 12;
			} else {
				if (GameCore.shopFocus == 3) {
					return 13;
				} else {
					// Scrolling means the Y offset is not a multiple of 202 and also either (X -
					// 34) is not a multiple of 202 or the tab is not 4 or 5. For example, Y 404 is
					// settled whatever X is, while Y 410 on tab 4 with X 236 (236 - 34 = 202) is
					// also settled.
					if (((GameCore.shopScrollY % 202) != 0)
							&& (((GameCore.shopScrollX - 34) % 202) != 0 || (GameCore.shopTab != 4 && GameCore.shopTab != 5))) {
						return 5;
					} else {
						if (GameCore.isTutorialActive() && GameCore.tutorialStep == 4
								&& GameCore.tutorialPhase == 2 && !GameCore.confirmOpen) {
							return 11;
						} else if (GameCore.isTutorialActive() && GameCore.tutorialStep == 2
								&& GameCore.tutorialPhase == 0) {
							return 3;
						} else if (GameCore.isTutorialActive() && GameCore.tutorialStep == 3
								&& GameCore.tutorialPhase == 2 && GameCore.popup != null
								&& GameCore.popup.isActive()) {
							return 4;
						} else if (GameCore.isTutorialActive() && GameCore.tutorialStep == 1
								&& GameCore.tutorialPhase == 0) {
							return 6;
						} else if (GameCore.isTutorialActive() && GameCore.tutorialStep == 3
								&& GameCore.tutorialPhase == 0) {
							return 8;
						} else if (GameCore.isTutorialActive() && GameCore.tutorialStep == 2
								&& GameCore.tutorialPhase == 2) {
							return 7;
						} else {
							// A shopFocus other than 0, 1 or 2 leaves state at -1.
							if (GameCore.shopFocus == 0 || GameCore.shopFocus == 1) {
								if (GameCore.confirmOpen) {
									state = 2;
								} else {
									if (rebuildPending) {
										state = 10;
									} else {
										state = 0;
									}
								}
							} else if (GameCore.shopFocus == 2) {
								if (GameCore.confirmOpen) {
									state = 9;
								} else {
									state = 1;
								}
							}
						}
					}
				}
			}
		} else if (GameCore.menuId == 9) {
			if (!GameCore.confirmOpen) {
				state = 0;
			} else {
				if (GameCore.dialogId == 97) {
					state = 2;
				} else {
					state = 1;
				}
			}
		} else if (GameCore.menuId == 22) {
			// While the stage is still loading, or any popup exists, state 8 takes precedence over
			// the tutorial and dialog states.
			if (GameCore.popup != null || (GameCore.stageLoading && !GameCore.stageLoaded)) {
				state = 8;
			} else {
				if (GameCore.isTutorialActive() && GameCore.tutorialStep == 0 && GameCore.popup == null
						&& GameCore.previousMenuId == 31) {
					state = 7;
				} else if (GameCore.isTutorialActive() && GameCore.tutorialStep == 0) {
					state = 3;
				} else if (GameCore.isTutorialActive() && GameCore.tutorialStep == 1) {
					state = 4;
				} else if (!GameCore.confirmOpen) {
					if (!GameCore.isLastStage() && GameCore.continueAvailable) {
						state = 2;
					} else {
						state = 5;
					}
				} else {
					// An open confirm whose dialogId matches neither group leaves state at -1.
					if (GameCore.dialogId == 546 || GameCore.dialogId == 550
							|| GameCore.dialogId == 552) {
						state = 1;
					} else if (GameCore.dialogId == 575) {
						state = 6;
					}
				}
			}
		} else if (GameCore.menuId == 35) {
			// onlineState values other than 1 and 3 to 6 leave state at -1.
			if (GameCore.onlineState == 3) {
				state = 3;
			} else {
				if (GameCore.onlineState == 5 || GameCore.onlineState == 4 || GameCore.onlineState == 6) {
					state = 5;
				} else if (GameCore.onlineState == 1) {
					if (GameCore.confirmOpen) {
						state = 6;
					} else {
						state = 1;
					}
				}
			}
		}
		return state;
	}

	/**
	 * Tests the stored point against every enabled zone, using edges that count as inside. Type 0
	 * acts as a held key: it is pressed while a drag or release is inside, released when the point
	 * leaves, and on a press inside it is released and the touch cleared. Type 1 fires on a press
	 * inside, at once or after the row's hold delay, and queues the release. Type 2 fires in the
	 * same way on a drag inside. The point is copied before the loop, so after one zone clears the
	 * touch the later zones still see the old point but a mode of -1.
	 */
	private void processZoneTouches() {
		int x = touchX, y = touchY;
		// With no pending touch no zone changes state, so a type-0 zone stays pressed until a
		// later touch moves off it.
		if (touchMode == -1) {
			return;
		}
		for (int z = 0; z < zones.length; z++) {
			int type = zones[z][6];
			boolean active = zones[z][5] > 0;
			if (!active)
				continue;
			switch (type) {
			case 0:
				if (x >= zones[z][0] && x <= zones[z][0] + zones[z][2]
						&& y >= zones[z][1]
						&& y <= zones[z][1] + zones[z][3]) {
					if (touchMode == 1) {
						int keyCode = zones[z][4];
						// A press inside a held type-0 zone sends the release, and clearing the
						// touch stops later zones from reacting to the same event.
						gameState.releaseKey(keyCode);
						touchMode = -1;
						zones[z][5] = 1;
						clearTouch();
					} else if (touchMode == 2
							|| touchMode == 0) {
						// The press is sent only on the change from idle to touched, so repeated
						// drag events inside the zone do not press again.
						if (zones[z][5] != 2) {
							int keyCode = zones[z][4];
							gameState.pressKey(keyCode);
						}
						zones[z][5] = 2;
					}
				} else {
					if (zones[z][5] == 2) {
						int keyCode = zones[z][4];
						gameState.releaseKey(keyCode);
					}
					zones[z][5] = 1;
				}
				break;
			case 1:
				if (x >= zones[z][0] && x <= zones[z][0] + zones[z][2]
						&& y >= zones[z][1]
						&& y <= zones[z][1] + zones[z][3]) {
					if (touchMode == 1) {
						// A positive hold delay defers the press to update. Flags 0x07 make update
						// clear the touch, restore state 1 and queue the release when the delay
						// runs out.
						if (zones[z][7] > 0) {
							holdActive = true;
							holdAction = 1;
							holdTicks = zones[z][7];
							holdZone = z;
							holdState = 1;
							holdFlags = 0x07; // clear touch + restore state + queue release
						} else {
							int keyCode = zones[z][4];
							gameState.pressKey(keyCode);
							clearTouch();
							zones[z][5] = 1;
							// The release is queued rather than sent, so the game sees the key
							// down for at least one frame.
							queueZoneAction(zones[z][4]);
						}
					} else if (touchMode == 2
							|| touchMode == 0) {
						zones[z][5] = 2;
					}
				} else {
					zones[z][5] = 1;
				}

				break;
			case 2:
				if (x >= zones[z][0] && x <= zones[z][0] + zones[z][2]
						&& y >= zones[z][1]
						&& y <= zones[z][1] + zones[z][3]) {
					if (touchMode == 2) {
						if (zones[z][7] > 0) {
							holdActive = true;
							holdAction = 1;
							holdTicks = zones[z][7];
							holdZone = z;
							holdState = 1;
							holdFlags = 0x07;
						} else {
							int keyCode = zones[z][4];
							gameState.pressKey(keyCode);
							clearTouch();
							queueZoneAction(zones[z][4]);
							zones[z][5] = 1;
						}
					}
					// After an immediate fire the touch is cleared, so touchMode is -1 here and
					// the zone stays at the state 1 just written.
					if (touchMode == 2
							|| touchMode == 0) {
						zones[z][5] = 2;
					}
				} else {
					zones[z][5] = 1;
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Every column except the key code becomes 0: no geometry, state 0 (skipped), type 0 and no
	 * hold delay. The key codes stay, so queueZoneAction still finds its rows.
	 */
	private static void resetZones() {
		for (int i = 0; i < zones.length; i++) {
			int len = zones[i].length;
			for (int j = 0; j < len; j++) {
				if (j != 4) {
					zones[i][j] = 0;
				}
			}
		}
	}

	/**
	 * hitIndex -1 means the next press cannot fire any item until a drag or release has landed on
	 * it.
	 */
	private void resetItems() {
		itemsAdded = 0;
		hitIndex = -1;
		itemCursor = 0;
	}

	/**
	 * Returns the index of the first stored rectangle that holds the point (left and top edges
	 * inside, right and bottom outside), or -1. Items added earlier win where rectangles overlap.
	 * On a press the item's key fires only if the same item was hovered before. On a drag or
	 * release it writes the matching GameCore selection fields for the current menu and returns
	 * without sending keys.
	 */
	private int findTouchedItem() {
		int x = touchX, y = touchY;
		if (touchMode == -1) {
			return -1;
		}
		int result = -1, r = 0, idx = 0;
		while (r < itemsAdded) {
			int ix = itemRects[idx];
			int iy = itemRects[idx + 1];
			int iw = itemRects[idx + 2];
			int ih = itemRects[idx + 3];
			idx += 5;
			if (x >= ix && y >= iy && x < ix + iw && y < iy + ih) {
				result = r;
				break;
			}
			r++;
		}
		if (result < 0) {
			return result;
		}
		switch (touchMode) {
		// The second test uses open edges, so a point exactly on the item's left or top edge is
		// found by the scan but does not press the key.
		case 1:
			if (hitIndex == result) {
				int ix = itemRects[result * 5];
				int iy = itemRects[result * 5 + 1];
				int iw = itemRects[result * 5 + 2];
				int ih = itemRects[result * 5 + 3];
				if (touchX > ix && touchY > iy && touchX < ix + iw
						&& touchY < iy + ih) {
					int key = itemRects[result * 5 + 4];
					gameState.pressKey(key);
					queueZoneAction(itemRects[result * 5 + 4]);
				}
				return result;
			}
			// A press on an item other than the hovered one is dropped entirely, and clearing the
			// touch keeps zones and later code from using it either.
			clearTouch();
			return result;
		case 0:
		case 2:
			// Only releases count toward selectionChanged; drags update hitIndex but not
			// lastSelection.
			if (touchMode == 0) {
				if (result != lastSelection) {
					selectionChanged = true;
				}
				lastSelection = result;
			}

			hitIndex = result;
			// In confirm dialogs item 0 is the first button and maps to confirmChoice 1; every
			// other item maps to 0.
			if (GameCore.confirmOpen && GameCore.menuId == 3) {
				if (result == 0) {
					GameCore.confirmChoice = 1;
				} else {
					GameCore.confirmChoice = 0;
				}
				return result;
			} else if (GameCore.menuId == 7) {
				if (GameCore.listLocked) {
					GameCore.selectedIndex = 0;
				} else {
					if (GameCore.confirmOpen) {
						if (result == 0) {
							GameCore.confirmChoice = 1;
						} else {
							GameCore.confirmChoice = 0;
						}
						return result;
					}
					// Items 0 to 2 are tabs and list entries start at index 3, so item 5 selects
					// list entry 2.
					if (result >= 3) {
						GameCore.changeSelection(GameCore.selectedIndex, result - 3);
						if (GameCore.selectedIndex != result - 3) {
							GameCore.selectedIndex = (result - 3);
						}
						return result;
					} else {
						GameCore.tabIndex = result;
						GameCore.tabTouched = true;
						return result;
					}
				}
			} else if (GameCore.menuId == 18) {
				if (result == 0) {
					GameCore.firstOptionTouched = true;
				} else {
					GameCore.firstOptionTouched = false;
				}
				return result;
			} else if (GameCore.menuId == 13) {
				if (GameCore.confirmOpen) {
					GameCore.confirmChoice = result;
					return result;
				}
				GameCore.selectedIndex = result;
				return result;
			} else if (GameCore.menuId == 9) {
				if (!GameCore.confirmOpen) {
					GameCore.selectedIndex = result;
				} else {
					if (result == 0) {
						GameCore.confirmChoice = 1;
						return result;
					} else {
						GameCore.confirmChoice = 0;
						return result;
					}
				}

				return result;
			} else if (GameCore.menuId == 11) {
				GameCore.selectedIndex = result;
				return result;
			} else if (GameCore.menuId == 36) {
				GameCore.selectedIndex = result;
				return result;
			} else if (GameCore.menuId == 22) {
				// getMenuState is recomputed for each comparison; it reads only GameCore fields,
				// so every call in one branch gives the same value.
				if (getMenuState() == 1 || getMenuState() == 6) {
					if (result == 0) {
						GameCore.confirmChoice = 1;
					} else {
						GameCore.confirmChoice = 0;
					}
					return result;
				} else if (getMenuState() == 7 || getMenuState() == 5) {
					GameCore.selectedIndex = result;
					return result;
				} else if (getMenuState() == 2) {
					GameCore.selectedIndex = result;
				}
				return result;
			} else if (GameCore.menuId == 8) {
				if (getMenuState() == 1) {
					// The list entry is taken only when GameCore's own touch test puts the point
					// in the list area; otherwise the boss highlight is cleared.
					if (GameCore.isTouchInRect(66, 60, 730, 380)) {
						if (result < GameCore.bossEntries.length) {
							GameCore.selectedIndex = result;
						} else {
							return result;
						}
					} else {
						GameCore.bossHighlight = -1;
					}

					return result;
				} else {
					GameCore.confirmChoice = result;
				}
			} else if (GameCore.menuId == 15) {
				GameCore.selectedIndex = result;
				return result;
			} else if (GameCore.menuId == 26) {
				GameCore.selectedIndex = result;
				return result;
			} else if (GameCore.menuId == 31) {
				// Shop items are indexed in build order: 6 tabs, then cols category icons, then
				// rows item rows, or the store button for tabs 4 and 5. With cols 4 and rows 3,
				// indices 0 to 5 are tabs, 6 to 9 categories and 10 to 12 items.
				if (getMenuState() == 0) {
					int cols = GameCore.getCategoryCount(GameCore.shopTab);
					int rows = GameCore.getItemCount(GameCore.shopTab, GameCore.shopCategory);
					if (result < 6) {
						// Touching the current tab only asks for a rebuild. A new tab resets
						// category, focus, paging and list speed before rebuilding.
						if (GameCore.shopTab == result) {
							rebuildPending = true;
							return result;
						} else {
							GameCore.shopListScroll = 0;
							GameCore.shopCategory = 0;
							GameCore.shopFocus = 0;
							GameCore.shopTab = result;
							// shopTab already equals result here, so this tests for tab 4 or 5,
							// which start scrolled at -370 instead of 0.
							if (result == 4 || GameCore.shopTab == 5) {
								GameCore.shopScrollX = -370;
							} else {
								GameCore.shopScrollX = 0;
							}
							GameCore.shopPage = 0;
							GameCore.shopPageTarget = 0;
							GameCore.shopListSpeed = 0;
							rebuildPending = true;
							scrollPending = false;
							GameCore.playSound(25);
							return result;
						}
					}
					if (result < (6 + cols)) {
						// A category touch counts only inside the category strip, except on tabs 4
						// and 5 where the strip check is skipped. The rebuild and sound happen
						// only when the category actually changes.
						if (GameCore.isTouchInRect(392, 120, 407, 300)
								|| GameCore.shopTab == 4 || GameCore.shopTab == 5) {
							GameCore.shopFocus = 1;
							GameCore.shopCategory = result - 6;
							if (GameCore.lastShopCategory != GameCore.shopCategory) {
								GameCore.playSound(25);
								GameCore.lastShopCategory = GameCore.shopCategory;
								rebuildPending = true;
							}
						}
						scrollPending = false;
						return result;
					}
					if (GameCore.shopTab != 4 && GameCore.shopTab != 5) {
						if (result < (rows + (6 + cols))) {
							if (affordable) {
								GameCore.shopItem = (result - (6 + cols));
								scrollPending = true;
								return result;
							} else {
								GameCore.shopItem = -1;
							}
						}
						return result;
					}
					if (GameCore.storeEnabled) {
						if (result == (6 + cols)) {
							GameCore.storeRequested = true;
							return result;
						}
					}
					return result;
				} else {
					// In the purchase confirm, item 0 confirms. Item 1's effect depends on the
					// purchase state, and a retry is armed only when no purchase is running or
					// queued. Any higher item sets purchaseStep to 1.
					if (getMenuState() == 2 || getMenuState() == 9) {
						if (result == 0) {
							GameCore.confirmChoice = 1;
							return result;
						} else if (result == 1) {
							if (4 == GameCore.getPurchaseState()) {
								GameCore.confirmChoice = 0;
								return result;
							} else if (3 == GameCore.getPurchaseState()) {
								GameCore.confirmChoice = 0;
								GameCore.purchaseStep = 0;
								return result;
							} else if (!GameCore.purchaseRunning
									&& !GameCore.purchaseQueued
									&& (2 == GameCore.getPurchaseState() || 5 == GameCore
											.getPurchaseState())) {
								GameCore.purchaseRetry = true;
								GameCore.confirmChoice = -1;
								GameCore.purchaseStep = 0;
								return result;
							} else if (2 == GameCore.getPurchaseState()
									|| 5 == GameCore.getPurchaseState()
									|| 1 == GameCore.getPurchaseState()) {
								GameCore.purchaseRetry = false;
								GameCore.confirmChoice = 0;
								GameCore.purchaseStep = 0;
								return result;
							}
							return result;
						} else {
							GameCore.purchaseStep = 1;
							GameCore.confirmChoice = 0;
							return result;
						}
					}
					if (getMenuState() == 13) {
						GameCore.popupChoice = result;
						return result;
					}
					GameCore.shopItem = result;
				}
				return result;
			} else if (GameCore.menuId == 26) {
				GameCore.selectedIndex = result;
				return result;
			} else if (GameCore.menuId == 34) {
				GameCore.selectedIndex = result;
				return result;
			} else if (GameCore.menuId == 21) {
				GameCore.selectedIndex = result;
				return result;
			} else if (GameCore.menuId == 16) {
				if (result == 0) {
					GameCore.leftArrowPressed = true;
				} else {
					GameCore.rightArrowPressed = true;
				}
				return result;
			} else if (GameCore.menuId == 17) {
				if (result == 0) {
					GameCore.leftArrowPressed = true;
				} else {
					GameCore.rightArrowPressed = true;
				}
				return result;
			} else if (GameCore.menuId == 35) {
				if (getMenuState() == 3) {
					GameCore.keypadIndex = result;
					return result;
				} else if (getMenuState() == 5) {
					GameCore.keypadIndex = result;
					return result;
				} else if (getMenuState() == 6) {
					if (result == 0) {
						GameCore.confirmChoice = 1;
					} else {
						GameCore.confirmChoice = 0;
					}
				} else if (getMenuState() == 1) {
					GameCore.popupChoice = result;
					return result;
				}
				return result;
			} else {
				return result;
			}
		default:
			return result;
		}
	}

	/**
	 * Zone 12 covers the bottom-left corner (0, 420, 120 by 60) and zone 13 the bottom-right (734,
	 * 420, 120 by 60) of the 854 by 480 area that the full-screen zones use. On menu 18 zone 12
	 * instead takes its size from layout 15 element 9 and gets type 1. While buttonsDirty is
	 * false, a second call with unchanged flags writes the same values again.
	 */
	private void updateSoftKeys() {
		if (!buttonsDirty) {
			if (showTopButton) {
				if (GameCore.menuId == 18) {
					addIcon(12, 15, 9, 1);
				} else {
					addZone(12, 0, 420, 120, 60);
				}
			} else {
				resetZone(12);
			}
		} else {
			// With buttonsDirty set, zone 12 is enabled but has zero width and height, so only the
			// single point (0, 0) can hit it.
			if (showTopButton) {
				addZone(12, 0, 0, 0, 0);
			} else {
				resetZone(12);
				buttonsDirty = false;
			}
		}
		if (showBottomButton) {
			addZone(13, 734, 420, 120, 60);
		} else {
			resetZone(13);
		}
	}

	/**
	 * Only iconIdx affects the result: the element is always read from layout 34, and the 20-pixel
	 * growth is fixed and applied to the right and bottom only. GameCore's own touch state is
	 * tested, not touchX and touchY.
	 */
	private static boolean isButtonHit(int unused0, int iconIdx, int unused1,
			int unused2, int expandW, int expandH) {
		int[] rect = new int[4];
		short[] elem = GameCore.layouts[34][iconIdx];
		int typeId = elem[5], frameId = elem[7];
		int cx = elem[2], cy = elem[3];
		SpriteRenderer r = GameCore.sprites[typeId];
		int part = r.getPartFrame(frameId, 0);
		int w = r.getPartW(part);
		int h = r.getPartH(part);
		rect[0] = cx - w / 2;
		rect[1] = cy - h / 2;
		rect[2] = w + 20;
		rect[3] = h + 20;
		return GameCore.isTouchInRect(rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Like addItem without offset or expansion: a rectangle of the sprite part's size centred on
	 * the element's point, dropped past 33 entries.
	 */
	private void addIconAtCenter(int menuId, int slotId, int action) {
		short[] sprite = GameCore.layouts[menuId][slotId];
		int typeId = sprite[5], frameId = sprite[7];
		int cx = sprite[2], cy = sprite[3];
		SpriteRenderer r = GameCore.sprites[typeId];
		int part = r.getPartFrame(frameId, 0);
		int w = r.getPartW(part);
		int h = r.getPartH(part);
		if (itemsAdded < 33) {
			int idx = itemsAdded * 5;
			itemRects[idx] = cx - w / 2;
			itemRects[idx + 1] = cy - h / 2;
			itemRects[idx + 2] = w;
			itemRects[idx + 3] = h;
			itemRects[idx + 4] = action;
			itemsAdded++;
		}
	}

	/**
	 * Writes a zone rather than an item. expandMode becomes the zone type, so 0 makes a held-key
	 * zone and 1 a zone that fires on a press. A sprite type whose alias is 20 is measured with
	 * sprite 20.
	 */
	private void addIcon(int slot, int menuId, int slotId, int expandMode) {
		int[] rect = new int[4];
		short[] sprite = GameCore.layouts[menuId][slotId];
		int typeId = sprite[5], frameId = sprite[7];
		int cx = sprite[2], cy = sprite[3];
		SpriteRenderer r = null;
		if (GameCore.spriteAliases[typeId] == 20) {
			r = GameCore.sprites[20];
		} else {
			r = GameCore.sprites[typeId];
		}
		int part = r.getPartFrame(frameId, 0);
		int w = r.getPartW(part);
		int h = r.getPartH(part);
		rect[0] = cx - w / 2;
		rect[1] = cy - h / 2;
		rect[2] = w;
		rect[3] = h;
		setZone(slot, rect[0], rect[1], rect[2], rect[3], expandMode);
	}

	/**
	 * Edges count as outside, unlike processZoneTouches, which counts them as inside.
	 */
	private static boolean isInside(int px, int py, int ox, int oy, int ow,
			int oh) {
		return px > ox && py > oy && px < ox + ow && py < oy + oh;
	}

	/**
	 * Takes the part index straight from element column 6 instead of looking up column 7's frame,
	 * then centres the rectangle like addIconAtCenter.
	 */
	private void addIconUnscaled(int menuId, int slotId, int action) {
		short[] sprite = GameCore.layouts[menuId][slotId];
		int typeId = sprite[5];
		int cx = sprite[2], cy = sprite[3];
		int part = sprite[6];
		SpriteRenderer r = GameCore.sprites[typeId];
		int w = r.getPartW(part);
		int h = r.getPartH(part);
		if (itemsAdded < 33) {
			int idx = itemsAdded * 5;
			itemRects[idx] = cx - w / 2;
			itemRects[idx + 1] = cy - h / 2;
			itemRects[idx + 2] = w;
			itemRects[idx + 3] = h;
			itemRects[idx + 4] = action;
			itemsAdded++;
		}
	}

	/**
	 * Type 1: fires on a press inside the zone.
	 */
	private void addZone(int zoneId, int x, int y, int w, int h) {
		setZone(zoneId, x, y, w, h, 1);
	}

	private static int[] makePoint(int minX, int minY) {
		return new int[] { minX, minY };
	}

	/**
	 * Always measures layout 6 element 7, whatever the arguments are, and tests GameCore's touch
	 * state against it.
	 */
	private static boolean isSideButtonHit(int unused0, int iconIdx) {
		int[] rect = new int[4];
		short[] elem = GameCore.layouts[6][7];
		int typeId = elem[5], frameId = elem[7];
		int cx = elem[2], cy = elem[3];
		SpriteRenderer r = GameCore.sprites[typeId];
		int part = r.getPartFrame(frameId, 0);
		int w = r.getPartW(part);
		int h = r.getPartH(part);
		rect[0] = cx - w / 2;
		rect[1] = cy - h / 2;
		rect[2] = w;
		rect[3] = h;
		return GameCore.isTouchInRect(rect[0], rect[1], rect[2], rect[3]);
	}

	// Maps a point to the key of the joystick sector around (100, 380).
	// The slope limits are tan(30) and tan(60) in 16.16 fixed point.
	private int angleSector(int px, int py) {
		// Storing the point here is a side effect that the joystick block at the end of update
		// reads. Each quadrant is rotated so that rise over run climbs from 0 through the three
		// bands of that quadrant. Point (200, 400) gives dx 100 and dy 20, so band row 0, with
		// slope (20 << 16) / 100 = 13107, which is at most 37837, so the key is 54. Point (110,
		// 390) lies within 30 on both axes and gives -9999.
		this.lastTouchY = py;
		lastTouchX = px;
		int result;
		int dy = lastTouchY - 380;
		int dx = lastTouchX - 100;
		int run;
		int rise;
		int idx;
		if (dx < 0 && dy < 0) {
			run = -dx;
			rise = -dy;
			idx = 6;
		} else if (dx < 0) {
			rise = -dx;
			run = dy;
			idx = 3;
		} else if (dy < 0) {
			run = -dy;
			rise = dx;
			idx = 9;
		} else {
			run = dx;
			rise = dy;
			idx = 0;
		}
		// A dead zone under 30 pixels on both axes, which also keeps run from being 0 whenever
		// rise is small.
		if (run < 30 && rise < 30) {
			result = -9999;
		} else if (run != 0) {
			int slope = (rise << 16) / run;
			if (slope <= 37837) {
				result = angleBands[idx];
			} else if (slope <= 113511) {
				result = angleBands[idx + 1];
			} else {
				result = angleBands[idx + 2];
			}
		} else {
			// Run 0 with rise of 30 or more is a straight edge direction, which takes the steepest
			// band.
			result = angleBands[idx + 2];
		}
		return result;
	}

	/**
	 * Also sets frameTimer to -1, which the guards in update treat as ready for touch tests.
	 */
	public final void clearTouch() {
		touchX = -9999;
		touchY = -9999;
		touchMode = -1;
		frameTimer = -1;
	}

	/**
	 * Runs once per frame in a fixed order: the delayed-press countdown, queued releases, change
	 * detection and rebuild, the menu's own hit tests, then the joystick. While a delayed press is
	 * counting down the method returns at once, so nothing else, including queued releases, runs
	 * on those frames.
	 */
	public final void update() {
		if (holdActive) {
			holdTicks--;
			if (holdTicks >= 0) {
				return;
			}
			holdActive = false;
			// Kind 1 replays a zone's key with the flags set in processZoneTouches; kind 2 presses
			// holdItem and queues its release.
			if (holdAction == 1) {
				int z = holdZone;
				int key = zones[z][4];
				gameState.pressKey(key);
				if ((holdFlags & 0x01) != 0) {
					clearTouch();
				}
				if ((holdFlags & 0x02) != 0) {
					zones[z][5] = holdState;
				}
				if ((holdFlags & 0x04) != 0) {
					queueZoneAction(zones[z][4]);
				}
			} else if (holdAction == 2) {
				int key = holdItem;
				gameState.pressKey(key);
				queueZoneAction(holdItem);
			}
		}
		// Sending queued releases also drops any touch recorded since the last frame, because
		// touchMode becomes -1.
		for (int i = 0; i < 14; i++) {
			if (pendingZoneActions[i]) {
				int key = zones[i][4];
				gameState.releaseKey(key);
				touchMode = -1;
				pendingZoneActions[i] = false;
			}
		}
		boolean changed = false;
		int hl = GameCore.menuId;
		int subMode = getMenuState();
		// flag is always -1, so it differs from lastFlag only on the first update.
		int flag = -1;
		if (hl != lastMode) {
			lastMode = hl;
			changed = true;
		}
		if (subMode != lastSubMode) {
			lastSubMode = subMode;
			changed = true;
		}
		if (flag != lastFlag) {
			lastFlag = flag;
			changed = true;
		}
		modeChanged = changed;
		// A rebuild starts from nothing: no touch, no items, every zone disabled, no touchItems,
		// the soft keys off and GLLib's pointer state cleared. The case below adds back only what
		// the new screen needs.
		if (modeChanged) {
			clearTouch();
			resetItems();
			resetZones();
			touchItemCount = 0;
			menuState = 0;
			GLLib.resetTouches();
			setFlags(false, false);
			for (int k = 0; k < zones.length; k++) {
				resetZone(k);
			}
		} else {
			frameTimer--;
		}
		// lastMode equals GameCore.menuId here, since it was just synced.
		switch (lastMode) {
		case 13:
			if (modeChanged) {
				initialized = false;
				if (getMenuState() == 1) {
					GameCore.selectedIndex = -1;
					addIconAtCenter(9, 5, 53);
					// Without the extended layout the second button is moved down by half the
					// height of element 5.
					addItem(9, 6, 53, 0, GameCore.extendedLayout ? 0
							: GameCore.getElementHeight(9, 5) / 2, 0, 0);
					addIconAtCenter(9, 7, 53);
					if (GameCore.extendedLayout) {
						addIconAtCenter(9, 8, 53);
					}
					if (GameCore.extraButtonShown) {
						addIconUnscaled(9, 18, 53);
					} else {
						// A placeholder keeps the last two items at the same indices whether or
						// not the extra button is shown.
						addHitArea(-10, -10, 5, 5, 53);
					}
					addIconUnscaled(9, 10, 53);
					addIconUnscaled(9, 11, -7);
				} else {
					GameCore.confirmChoice = -1;
					addIconAtCenter(12, 7, 53);
					addIconAtCenter(12, 5, 53);
				}
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			// When nothing is under the point the choice is cleared, so no option stays
			// highlighted after the finger leaves it.
			if (findTouchedItem() < 0) {
				if (getMenuState() != 1) {
					GameCore.confirmChoice = -1;
				} else {
					GameCore.selectedIndex = -1;
				}
			}
			break;
		case 28:
			if (modeChanged) {
				initialized = false;
				setFlags(true, false);
				updateSoftKeys();
			}
			if (frameTimer < 0) {
				// Reported every frame, so sideButtonTouched follows the current touch state.
				if (isSideButtonHit(6, 7)) {
					GameCore.sideButtonTouched = true;
				} else {
					GameCore.sideButtonTouched = false;
				}
				processZoneTouches();
			}
			break;
		case 25:
			if (modeChanged) {
				initialized = false;
				setFlags(true, false);
				updateSoftKeys();
			}
			if (frameTimer < 0) {
				if (isSideButtonHit(6, 7)) {
					GameCore.sideButtonTouched = true;
				} else {
					GameCore.sideButtonTouched = false;
				}
				processZoneTouches();
			}
			break;
		case 34:
			if (modeChanged) {
				initialized = false;
				setFlags(false, true);
				// Only min(visibleCount, entryCount) entries get items, from element 9 onward, so
				// item i selects entry i.
				for (int i = 0; i < (GameCore.visibleCount < GameCore.entryCount ? GameCore.visibleCount : GameCore.entryCount); i++) {
					addIconAtCenter(40, i + 9, 53);
				}
				updateSoftKeys();
			}
			if (frameTimer < 0) {
				processZoneTouches();
				if (findTouchedItem() < 0) {
					GameCore.selectedIndex = -1;
				}
			}
			break;
		case 18:
			if (modeChanged) {
				initialized = false;
				setFlags(false, true);
				if (getMenuState() == 0) {
					// The item is widened by 20 on each axis and carries key -6.
					addItem(15, 9, -6, 0, 0, 20, 20);
					touchActive = false;
					hoverZone = -1;
					prevHoverZone = -1;
					ready = 0;

					// Actualizamos o creamos la zona 1000
					int targetIdx = -1;
					// Each entry is 6 ints wide, so touchIdx steps by 6 while i counts entries.
					int touchIdx = 0;

					// Buscar si ya existe la zona 1000
					for (int i = 0; i < touchItemCount; i++) {
						if (touchItems[touchIdx] == 1000) {
							targetIdx = i;
							break;
						}
						touchIdx += 6;
					}

					// Si no existe, buscar un hueco libre
					if (targetIdx == -1) {
						touchIdx = 0;
						for (int i = 0; i < touchItemCount; i++) {
							if ((touchItems[touchIdx + 5] & 1) == 0) {
								targetIdx = i;
								break;
							}
							touchIdx += 6;
						}
					}

					// Si no hay hueco y hay espacio, crear uno nuevo
					if (targetIdx == -1 && touchItemCount < 33) {
						targetIdx = touchItemCount;
						touchItemCount++;
					}

					// Escribir los datos en el slot elegido
					if (targetIdx >= 0) {
						int slot = targetIdx * 6;
						touchItems[slot] = 1000; // CustomItemID
						touchItems[slot + 1] = -48; // x
						touchItems[slot + 2] = 232; // y
						// The 296 by 296 square starting at (-48, 232) is centred on (100, 380),
						// the same centre the joystick sector math uses.
						touchItems[slot + 3] = 296; // w
						touchItems[slot + 4] = 296; // h
						touchItems[slot + 5] = 3; // valid, hit-testable
					}

					int[] temp = new int[6];
					// Sort by id
					int i1 = 0;
					// Pairwise swaps put the ids in ascending order, which getItemIndexById needs.
					// A new id 1000 added after lower ids stays last.
					for (int i = 0; i < touchItemCount - 1; i++) {
						int ind1 = i1;
						int ind2 = i1 + 6;
						for (int j = i + 1; j < touchItemCount; j++) {
							if (touchItems[ind1] > touchItems[ind2]) {
								System.arraycopy(touchItems, ind1, temp, 0, 6);
								System.arraycopy(touchItems, ind2, touchItems,
										ind1, 6);
								System.arraycopy(temp, 0, touchItems, ind2, 6);
							}
							ind2 += 6;
						}
						i1 += 6;
					}
					touchActive = true;

					// Type 0 zones, so these icons act as held keys while the finger stays on
					// them.
					addIcon(5, 15, 5 + 5 + 33, 0);
					if (GameCore.profile.hasNews() || GameCore.profile.hasGifts()
							|| ExtraFeature.isEnabled()) {
						addIcon(0, 15, 5 + 5 + 31, 0);
					}
					addIcon(10, 15, 5 + 5 + 35, 0);
				} else if (getMenuState() == 2) {
					touchActive = true;
					addItem(15, 9, -6, 0, 0, 20, 20);
					setFlags(false, true);
					if (GameCore.getSongMode(GameCore.currentSong) != 14) {
						// For most songs any tap anywhere fires key 53. Song mode 14 instead uses
						// zone 5 below y = 75, with type 2 so it fires on a drag.
						addHitArea(0, 0, 854, 480, 53);
					} else {
						setZone(5, 0, 75, 854, 405, 2);
					}
				} else if (getMenuState() == 3) {
					GameCore.prepareSummary();
					touchActive = true;
					addItem(15, 9, -6, 0, 0, 20, 20);
				}
				GameCore.refreshLayout();
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			// Checks up to 10 GLLib pointers. The left button holds key 53 while a pointer is
			// down, dragged or held on it. The break stops at the first pointer that acts, so one
			// pointer's event hides the others for that frame.
			for (int i = 0; i < 10; i++) {
				if (GLLib.isPointerDown(i)) {
					if (GameCore.rectContains(GameCore.leftButtonRect[0],
							GameCore.leftButtonRect[1], GameCore.leftButtonRect[2],
							GameCore.leftButtonRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
						gameState.pressKey(53);
						break;
					}
				}
				if (GLLib.isPointerDragged(i) || GLLib.isPointerHeld(i)) {
					if (GameCore.rectContains(GameCore.leftButtonRect[0],
							GameCore.leftButtonRect[1], GameCore.leftButtonRect[2],
							GameCore.leftButtonRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
						gameState.pressKey(53);
						break;
					}
					if (GameCore.rectContains(GameCore.rightButtonRect[0],
							GameCore.rightButtonRect[1], GameCore.rightButtonRect[2],
							GameCore.rightButtonRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
						break;
					}
				}
				if (GLLib.isPointerPressed(i)) {
					if (GameCore.rectContains(GameCore.leftButtonRect[0],
							GameCore.leftButtonRect[1], GameCore.leftButtonRect[2],
							GameCore.leftButtonRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
						gameState.releaseKey(53);
						break;
					}
					if (GameCore.rectContains(GameCore.rightButtonRect[0],
							GameCore.rightButtonRect[1], GameCore.rightButtonRect[2],
							GameCore.rightButtonRect[3], GLLib.pointerX[i], GLLib.pointerY[i])) {
						break;
					}
					// A finishing pointer outside both buttons still releases 53 when no popup is
					// open.
					if (GameCore.popup == null) {
						gameState.releaseKey(53);
					}
				}
			}
			// The stick area (2, 240) to (282, 520) contains the joystick centre. The held key
			// follows the pointer's sector and the old key is released before a different one is
			// pressed.
			for (int i = 0; i < 10; i++) {
				if (GameCore.rectContains(2, 240, 280, 280,
						GLLib.pointerX[i], GLLib.pointerY[i])) {
					if (GLLib.isPointerDown(i)) {
						int sel = angleSector(GLLib.pointerX[i],
								GLLib.pointerY[i]);
						if (sel != -1) {
							if (selectedItem != sel) {
								gameState.releaseKey(selectedItem);
							}
							selectedItem = sel;
							gameState.pressKey(selectedItem);
							break;
						}
					} else if (GLLib.isPointerDragged(i) || GLLib.isPointerHeld(i)) {
						int sel = angleSector(GLLib.pointerX[i],
								GLLib.pointerY[i]);
						if (sel != -1) {
							if (selectedItem != sel) {
								gameState.releaseKey(selectedItem);
								selectedItem = sel;
								gameState.pressKey(selectedItem);
							}
							break;
						}
					} else if (GLLib.isPointerPressed(i)) {
						// A finishing pointer in the stick area releases the held key together
						// with key -1.
						gameState.releaseKey(selectedItem);
						gameState.releaseKey(-1);
						break;
					}
				}
			}
			if ((GLLib.isOverlayShown() && GameCore.overlayId == 13) || GameCore.popup == null) {
				setFlags(true, true);
				if (getMenuState() == 0) {
					touchActive = true;
					int pointX = touchX;
					int pointY = touchY;
					if (touchItemCount != 0) {
						lastTouchX = pointX;
						lastTouchY = pointY;
						pressedId = -1;
						switch (touchMode) {
						// Without a touch the active bit is cleared once; lastTouchMode makes
						// later idle frames skip the loop.
						case -1:
							if (lastTouchMode != -1) {
								lastTouchMode = -1;
								int k = 0;
								for (int i2 = 0; i2 < touchItemCount; i2++) {
									touchItems[k + 5] &= ~4;
									k += 6;
								}
							}
							break;
						case 0:
						case 2: {
							lastTouchMode = touchMode;
							boolean done = false;
							int k = 0;
							// Only the first valid, hit-testable entry holding the point is marked
							// active (bit 4); every other one has the bit cleared.
							for (int ii = 0; ii < touchItemCount; ii++) {
								if ((touchItems[k + 5] & 1) != 0
										&& (touchItems[k + 5] & 2) != 0) {
									if (!done
											&& isInside(pointX, pointY,
													touchItems[k + 1],
													touchItems[k + 2],
													touchItems[k + 3],
													touchItems[k + 4])) {
										touchItems[k + 5] |= 4;
										done = true;
									} else {
										touchItems[k + 5] &= ~4;
									}
								}
								k += 6;
							}
							break;
						}
						case 1: {
							lastTouchMode = touchMode;
							int k = 0;
							// A press records the first hit entry's id and clears all active bits.
							// The touch is consumed only if something was hit.
							for (int ii = 0; ii < touchItemCount; ii++) {
								if (pressedId < 0
										&& (touchItems[k + 5] & 1) != 0
										&& (touchItems[k + 5] & 2) != 0
										&& isInside(pointX, pointY, touchItems[k + 1],
												touchItems[k + 2],
												touchItems[k + 3],
												touchItems[k + 4])) {
									pressedId = touchItems[k];
								}
								touchItems[k + 5] &= ~4;
								k += 6;
							}
							if (pressedId >= 0) {
								clearTouch();
							}
							break;
						}
						default:
							break;
						}
					}
				}
			}
			// These run on every frame the guard allows, outside the popup condition, so zones and
			// items still react while a popup is shown.
			processZoneTouches();
			findTouchedItem();
			break;
		case 31:
			if (modeChanged) {
				initialized = false;
				if (getMenuState() == 0) {
					// Build order fixes the item indices findTouchedItem uses: 6 tab items, then
					// one item per category, then item rows, then the store button.
					GameCore.shopFocus = 1;
					int cols = GameCore.getCategoryCount(GameCore.shopTab);
					for (int i = 0; i < 6; i++) {
						// During tutorial step 3 phase 2 the tabs become off-screen placeholders,
						// so they cannot be hit but later indices stay fixed.
						if (GameCore.isTutorialActive() && GameCore.tutorialStep == 3
								&& GameCore.tutorialPhase == 2) {
							addHitArea(-10, -10, 5, 5, 53);
						} else {
							addIconAtCenter(34, i + 63, 53);
						}
					}
					for (int i = 0; i < cols; i++) {
						int div = GameCore.getElementX(34, i + 149);
						// A category gets a real item only when its X plus shopScrollX lies
						// strictly between 392 and 799 (and not in that tutorial step), or on tabs
						// 4 and 5; otherwise it gets a placeholder.
						if (!((GameCore.shopScrollX + div > 392 && div + GameCore.shopScrollX < 799
								&& !(GameCore.isTutorialActive() && GameCore.tutorialStep == 3 && GameCore.tutorialPhase == 2))
								|| GameCore.shopTab == 4 || GameCore.shopTab == 5)) {
							addHitArea(-10, -10, 5, 5, 53);
						} else {
							int offset = i > 3 ? 4 : 0;
							if (GameCore.shopTab == 5) {
								offset = 4;
							}
							// Categories above index 3, and every category on tab 5, read the
							// owned count starting at 4.
							int ej = GameCore.getOwnedCount(offset);

							int imoveY = 0;
							int imoveX = 0;
							if (GameCore.shopTab == 4 && i < 4 && i >= (ej%6) ){
								addHitArea(-10, -10, 5, 5, 53);
							} else {
								if (GameCore.storeEnabled
										&& (GameCore.shopTab == 4 || GameCore.shopTab == 5)) {
									// With the store on, the owned count modulo 6 rearranges the
									// items. A count of 1 moves them 112 right and 75 down; counts
									// 2 to 4 spread the first items 50 pixels left and right. A
									// count of 0 or 5 leaves them in place.
									if ((ej % 6) == 1) {
										imoveY += 75;
										imoveX += 112;
									} else if ((ej % 6) == 2) {
										imoveY += 75;
										if (i == 0) {
											imoveX -= 50;
										} else if (i == 1) {
											imoveX += 50;
										}
									} else if ((ej % 6) == 3) {
										int skorigIn = i;
										if (skorigIn > 3) {
											skorigIn = skorigIn - 4;
										}

										if ((skorigIn == 2)
												&& (GameCore.shopTab == 4 || GameCore.shopTab == 5)) {
											imoveX += 112;
											imoveY += 0;
										}

										if (i == 0) {
											imoveX -= 50;
										} else if (i == 1) {
											imoveX += 50;
										}
									} else if ((ej % 6) == 4) {
										if (i == 0 || i == 2) {
											imoveX -= 50;
										} else if (i == 1 || i == 3) {
											imoveX += 50;
										}
									}

									int coins = 0;
									// An exception leaves coins at 0, which then takes the shift
									// below.
									try {
										if (GameCore.shopTab == 4) {
											coins = GameCore.getGemCount();
										}
										else if (GameCore.shopTab == 5) {
											coins = GameCore.getCounter("Coin");
										}
									} catch (Exception e) {
									}

									// With 4 or fewer, items move right by half the screen width
									// less 225; a width of 854 gives 202.
									if (coins <= 4) {
										imoveX += (Config.screenWidth / 2)
												- 225;
									}
								}
								if (GameCore.storeEnabled
										&& (GameCore.shopTab == 4 || GameCore.shopTab == 5)) {
									addItem(34, i + 173, 53,
											imoveX + GameCore.shopScrollX, imoveY,
											0, 0);
								} else {
									addItem(34, i + 149, 53,
											imoveX + GameCore.shopScrollX, imoveY,
											0, 0);
								}
							}
						}
					}
					int len = GameCore.getItemCount(GameCore.shopTab, GameCore.shopCategory);
					// Rows are added only when the item is usable and one of the three tutorial or
					// unlock flags is set, so without them the store button comes straight after
					// the categories.
					affordable = true;
					if (GameCore.shopTab == 0 || GameCore.shopTab == 1) {
						affordable = GameCore.isSkinUsable(GameCore.shopPreviewItem);
					}
					if (GameCore.shopTab == 2) {
						affordable = GameCore.isUpgradeUsable(GameCore.shopPreviewItem);
					}
					if (GameCore.tutorialStep == 3) {
						affordable = true;
					}
					if (affordable) {
						if (GameCore.tutorialHighlight || GameCore.tutorialPhase == 2 || GameCore.shopUnlocked) {
							for (int i = 0; i < len; i++) {
								addIconUnscaled(34, i + 15, 53);
							}
						}
					}

					if ((GameCore.shopTab == 4 || GameCore.shopTab == 5)
							&& GameCore.storeEnabled && GameCore.isStoreReady() && !GameCore.offerShown
							&& !GameCore.isBuying() && !GameCore.isRestoring()) {
						// The store button is the element's part widened by 240, centred on its
						// point, and carries key 48.
						short[] elem = GameCore.layouts[34][630];
						int typeId = elem[5], frameId = elem[6];
						int cx = elem[2], cy = elem[3];
						SpriteRenderer r = GameCore.sprites[typeId];
						int w = r.getPartW(frameId) + 240;
						int h = r.getPartH(frameId);
						if (itemsAdded < 33) {
							int idx = itemsAdded * 5;
							itemRects[idx] = cx - w / 2;
							itemRects[idx + 1] = cy - h / 2;
							itemRects[idx + 2] = w;
							itemRects[idx + 3] = h;
							itemRects[idx + 4] = 48;
							itemsAdded++;
						}
					}
					addIcon(0, 34, 7, 0);
					setFlags(true, true);
					updateSoftKeys();
				} else if (getMenuState() == 12) {
					setFlags(true, true);
					updateSoftKeys();
				} else if (getMenuState() == 13) {
					GameCore.popupChoice = -1;
					setFlags(false, true);
					if (GameCore.singleChoice) {
						addIconAtCenter(43, 5, 53);
					} else {
						addIconAtCenter(43, 5, 53);
						addIconAtCenter(43, 6, 53);
					}
				} else if (getMenuState() == 11) {
					setFlags(true, true);
					updateSoftKeys();
				} else if (getMenuState() == 10) {
					GameCore.shopItem = -1;
					rebuildPending = false;
				} else if (getMenuState() == 2) {
					GameCore.confirmChoice = -1;
					if (GameCore.purchaseRunning || GameCore.purchaseQueued) {
						addIconAtCenter(39, 6, 53);
						addIconAtCenter(39, 10, 53);
						// Inside this branch a purchase is running or queued, so this inner test
						// is never true.
						if (!GameCore.purchaseRunning && !GameCore.purchaseQueued) {
							addIconAtCenter(39, 11, 53);
						}
					} else {
						if (3 == GameCore.getPurchaseState()) {
							addIconAtCenter(39, 7, 53);
							addIconAtCenter(39, 13, 53);
						} else if (4 == GameCore.getPurchaseState()) {
							addIconAtCenter(39, 6, 53);
							addIconAtCenter(39, 11, 53);
						} else if (2 == GameCore.getPurchaseState()
								|| 5 == GameCore.getPurchaseState()) {
							addIconAtCenter(39, 6, 53);
							addIconAtCenter(39, 10, 53);
							addIconAtCenter(39, 11, 53);
						}
					}
				} else if (getMenuState() == 3 || getMenuState() == 4) {
					setZone(5, 0, 0, 854, 480, 1);
				} else if (getMenuState() == 7) {
					addItem(34, 93, 53, GameCore.shopScrollX, 0, 0,
							0);
				} else if (getMenuState() == 6) {
					addItem(34, 93, 53, GameCore.shopScrollX, 0, 0,
							0);
				} else if (getMenuState() == 8) {
					setFlags(true, true);
					updateSoftKeys();
				} else if (getMenuState() == 5) {

				} else if (getMenuState() == 9) {
					GameCore.confirmChoice = -1;
					GameCore.purchaseRetry = false;
					if (GameCore.purchaseRunning || GameCore.purchaseQueued) {
						addIconAtCenter(39, 6, 53);
						addIconAtCenter(39, 10, 53);
						addIconAtCenter(39, 11, 53);
					} else {
						// This sub-state reads the purchase state from GLLib where sub-state 2
						// reads it from GameCore.
						if (3 == GLLib.getPurchaseState()) {
							addIconAtCenter(39, 7, 53);
							addIconAtCenter(39, 13, 53);
						} else if (4 == GLLib.getPurchaseState()) {
							addIconAtCenter(39, 6, 53);
							addIconAtCenter(39, 11, 53);
						} else if (2 == GLLib.getPurchaseState()
								|| 5 == GameCore.getPurchaseState()) {
							addIconAtCenter(39, 6, 53);
							addIconAtCenter(39, 10, 53);
							addIconAtCenter(39, 11, 53);
						}
					}
				} else if (getMenuState() == 1) {
					int rows = GameCore.getItemCount(GameCore.shopTab, GameCore.shopCategory);
					for (int i = 0; i < rows; i++) {
						addIconUnscaled(37, i + 18, 53);
					}
					setFlags(false, true);
					updateSoftKeys();
				}
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			int itemIndT = findTouchedItem();
			// When no item is under the point, the arrow elements 53 and 55 are tested directly;
			// touching one sets its flag and clears the other.
			if (itemIndT < 0) {
				if (getMenuState() != 6 && getMenuState() != 3
						&& getMenuState() != 8) {
					if (isButtonHit(34, 53, 0, 0, 20, 20)) {
						GameCore.leftArrowPressed = true;
						GameCore.rightArrowPressed = false;
					}
					if (isButtonHit(34, 55, 0, 0, 20, 20)) {
						GameCore.rightArrowPressed = true;
						GameCore.leftArrowPressed = false;
					}
				}
			}
			if (itemIndT < 0 && (getMenuState() == 2 || getMenuState() == 9)) {
				GameCore.confirmChoice = -1;
			}
			if (itemIndT < 0 && getMenuState() == 1) {
				GameCore.shopItem = -1;
			}
			if (itemIndT < 0 && getMenuState() == 13) {
				GameCore.popupChoice = -1;
			}
			break;
		case 17:

			if (modeChanged) {
				initialized = false;
				setFlags(false, true);
				updateSoftKeys();

				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}

			// Appended on every frame, not only on rebuild. addItem stops at 33 entries and
			// findTouchedItem returns the first match, so the first pair added is the one that is
			// hit.
			addItem(28, 7, 52, 0, 0, 40, 40);
			addItem(28, 5, 54, 0, 0, 40, 40);

			processZoneTouches();
			findTouchedItem();
			break;
		case 16:
			if (modeChanged) {
				initialized = false;
				setFlags(false, true);
				updateSoftKeys();
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			addItem(26, 8, 52, 0, 0, 40, 40);
			addItem(26, 6, 54, 0, 0, 40, 40);
			processZoneTouches();
			findTouchedItem();
			break;
		case 3:
			if (modeChanged) {
				initialized = false;
				if (getMenuState() == 0) {
					GameCore.confirmChoice = -1;
					if (!GameCore.loadingData && !GameCore.savingData && GameCore.confirmOpen) {
						for (int i = 0; i < 2; i++) {
							addIconAtCenter(2, i + 6, 53);
						}
					}
				} else {
					setZone(5, 0, 0, 854, 480, 1);
				}
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			if (findTouchedItem() < 0) {
				GameCore.confirmChoice = -1;
			}
			break;
		case 22:
			if (modeChanged) {
				initialized = false;
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			// The sub-state's geometry is added on every frame after the guard, not only when the
			// screen is rebuilt.
			if (getMenuState() == 0) {
				setZone(5, 0, 0, 854, 480, 1);
			} else if (getMenuState() == 1) {
				for (int i = 0; i < 2; i++) {
					addIconAtCenter(39, i + 8, 53);
					setFlags(false, false);
					updateSoftKeys();
				}
			} else if (getMenuState() == 3) {
				if (!GameCore.tutorialHighlight) {
					if (GameCore.popup != null) {
						setZone(5, 0, 0, 854, 480, 1);
					} else {
						setFlags(false, true);
						updateSoftKeys();
					}
				} else {
					addIconUnscaled(10, 51, 53);
				}
			} else if (getMenuState() == 8) {
				setZone(5, 0, 0, 854, 480, 1);
			} else if (getMenuState() == 7) {
				addIconUnscaled(10, 51, 53);
			} else if (getMenuState() == 4) {
				setFlags(false, false);
				addIcon(12, 10, 66, 1);
			} else if (getMenuState() == 6) {
				addIconAtCenter(42, 5, 53);
				addIconAtCenter(42, 7, 53);
			} else if (getMenuState() == 5) {
				addIconUnscaled(10, 48, 53);
				if (GameCore.practiceMode) {
					if (isSideButtonHit(6, 7)) {
						GameCore.sideButtonTouched = true;
					} else {
						GameCore.sideButtonTouched = false;
					}
					setFlags(true, false);
					updateSoftKeys();
				} else {
					setFlags(false, false);
					addIcon(12, 10, 66, 1);
					setZone(13, 734, 420, 120, 60, 1);
				}
			} else {
				addIconUnscaled(10, 48, 53);
				if (!GameCore.isLastStage()) {
					if (GameCore.retryAvailable) {
						addIconUnscaled(10, 51, 53);
					} else {
						addIconUnscaled(10, 53, 53);
					}
				}
				setFlags(false, false);
				addIcon(12, 10, 66, 1);
				setZone(13, 734, 420, 120, 60, 1);
			}
			processZoneTouches();
			int itemInd = findTouchedItem();
			// Leaving the items clears whichever choice the current sub-state uses: the confirm
			// choice for 1 and 6, the selection for 2, 5 and 7.
			if ((getMenuState() == 1 || getMenuState() == 6) && itemInd < 0) {
				GameCore.confirmChoice = -1;
			}
			if ((getMenuState() == 2 || getMenuState() == 5 || getMenuState() == 7)
					&& itemInd < 0) {
				GameCore.selectedIndex = -1;
			}
			break;
		case 8:
			if (modeChanged) {
				initialized = false;
				if (getMenuState() == 1) {

					setFlags(true, true);
					updateSoftKeys();

					// Seven list entries follow the horizontal scroll. Item i selects entry i, and
					// zones 4 and 6 take the arrow elements.
					for (int i = 0; i < 7; i++) {
						addItem(33, i + 37, 53, GameCore.listScrollX, 0, 0,
								0);
					}
					addIcon(4, 33, 218, 0);
					addIcon(6, 33, 219, 0);
					GameCore.selectedIndex = -1;
				} else if (getMenuState() == 5) {
					GameCore.selectedIndex = -1;
				} else if (getMenuState() == 6) {

				} else {
					if (getMenuState() == 2) {
						addIconAtCenter(38, 5, 53);
					} else if (getMenuState() == 4) {
						setZone(5, 0, 0, 854, 480, 1);
					} else {
						if (GameCore.dialogId == 549 || GameCore.dialogId == 552
								|| GameCore.dialogId == 575) {
							addIconAtCenter(39, 14, 53);
							addIconAtCenter(39, 8, 53);
						} else {
							addIconAtCenter(38, 5, 53);
						}
						GameCore.confirmChoice = -1;
					}
				}
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			itemInd = findTouchedItem();
			// A selection picks the song from two entries per chapter: chapter 1 with
			// selectedIndex 3 reads songTable[2 + 1]. The stage id comes from listStart +
			// selectedIndex.
			if (GameCore.selectedIndex != -1) {
				GameCore.currentSong = GameCore.resolveSong(Stats.songTable[2 * GameCore.chapter
						+ GameCore.selectedIndex % 2]);
				GameCore.stageId = GameCore.getStageId(GameCore.chapter, GameCore.listStart
						+ GameCore.selectedIndex);
				GameCore.stageReward = GameCore.computeReward();
			}
			if (itemInd < 0) {
				if (getMenuState() != 1) {
					GameCore.confirmChoice = -1;
				}
			}
			break;
		case 11:
			if (modeChanged) {
				initialized = false;

				GameCore.selectedIndex = -1;
				// Entries are capped at min(visibleCount, entryCount) and start at element 15.
				for (int i = 0; i < (GameCore.visibleCount < GameCore.entryCount ? GameCore.visibleCount
						: GameCore.entryCount); i++) {
					addIconAtCenter(22, i + 15, 53);
				}
				setFlags(false, true);

				updateSoftKeys();
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			itemInd = findTouchedItem();
			if (itemInd < 0) {
				GameCore.selectedIndex = -1;
			}
			break;
		case 9:
			if (modeChanged) {
				initialized = false;
				if (getMenuState() == 0) {
					GameCore.selectedIndex = -1;
					for (int i = 0; i < (GameCore.visibleCount < GameCore.entryCount ? GameCore.visibleCount
							: GameCore.entryCount); i++) {
						// Entries whose top flag bit is set get an off-screen placeholder.
						if ((GameCore.entryFlags[i] & 0x80000000) != 0x80000000) {
							addIconAtCenter(21, i + 17, 53);
						} else {
							addHitArea(-10, -10, 5, 5, 53);
						}
					}
					// With a confirm open both soft keys are hidden; otherwise both are shown.
					if (GameCore.confirmOpen) {
						setFlags(false, false);
					} else {
						setFlags(true, true);
					}
				} else {
					if (getMenuState() == 1) {
						setZone(5, 0, 0, 854, 480, 1);
					} else if (getMenuState() == 2) {
						GameCore.confirmChoice = -1;
						for (int i = 0; i < 2; i++) {
							addIconAtCenter(24, i + 7, 53);
						}
					}
					if (GameCore.confirmOpen) {
						setFlags(false, false);
					} else {
						setFlags(true, true);
					}
				}
				updateSoftKeys();
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			itemInd = findTouchedItem();
			if (itemInd < 0) {
				if (getMenuState() == 0) {
					GameCore.selectedIndex = -1;
				}
			}
			if (itemInd < 0) {
				if (getMenuState() == 2) {
					GameCore.confirmChoice = -1;
				}
			}
			break;

		case 21:
			if (modeChanged) {
				initialized = false;
				setFlags(false, false);
				updateSoftKeys();
				addIconAtCenter(18, 4, 53);
				addIconAtCenter(18, 6, 53);
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			itemInd = findTouchedItem();
			if (itemInd < 0) {
				GameCore.selectedIndex = -1;
			}
			break;
		case 26:
			if (modeChanged) {
				initialized = false;
				setFlags(false, false);
				updateSoftKeys();
				addIconAtCenter(18, 5, 53);
				addIconAtCenter(18, 7, 53);
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			itemInd = findTouchedItem();
			if (itemInd < 0) {
				GameCore.selectedIndex = -1;
			}
			break;
		case 36:
			if (modeChanged) {
				initialized = false;
				setFlags(false, true);
				updateSoftKeys();
				addIconUnscaled(3, 1, 53);
				addIconUnscaled(3, 2, 53);
				addIconUnscaled(3, 3, 53);
				addIconUnscaled(3, 4, 53);
				addIconUnscaled(3, 5, 53);
				addIconUnscaled(3, 6, 53);
				addIconUnscaled(3, 7, 53);
				addIconUnscaled(3, 8, 53);
				addIconUnscaled(3, 9, 53);
				addIconUnscaled(3, 10, 53);
				addIconUnscaled(3, 11, 53);
				addIconUnscaled(3, 12, 53);
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			itemInd = findTouchedItem();
			if (itemInd < 0) {
				GameCore.selectedIndex = -1;
			}
			break;
		case 37:
			if (modeChanged) {
				initialized = false;
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			itemInd = findTouchedItem();
			if (itemInd < 0) {
				GameCore.selectedIndex = -1;
			}
			break;
		case 35:
			if (modeChanged) {
				initialized = false;
				if (getMenuState() == 3) {
					setFlags(true, true);
					// A keypad of 12 icons, each carrying its own key code, so touching one
					// presses that key.
					addIconUnscaled(45, 8, 49);
					addIconUnscaled(45, 9, 50);
					addIconUnscaled(45, 10, 51);
					addIconUnscaled(45, 11, 52);
					addIconUnscaled(45, 12, 53);
					addIconUnscaled(45, 13, 54);
					addIconUnscaled(45, 14, 55);
					addIconUnscaled(45, 15, 56);
					addIconUnscaled(45, 16, 57);
					addIconUnscaled(45, 17, 42);
					addIconUnscaled(45, 18, 48);
					addIconUnscaled(45, 19, 35);
				} else if (getMenuState() == 5) {
					setFlags(false, true);
					addIconAtCenter(46, 5, 53);
				} else if (getMenuState() == 6) {
					setFlags(false, true);
					for (int i = 0; i < 2; i++) {
						addIconAtCenter(11, i + 8, 53);
					}
				} else if (getMenuState() == 1) {
					setFlags(false, true);
					addIconAtCenter(43, 5, 53);
					addIconAtCenter(43, 6, 53);
				} else {
					setFlags(true, true);
				}
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			processZoneTouches();
			itemInd = findTouchedItem();
			if (getMenuState() == 6 && itemInd < 0) {
				GameCore.confirmChoice = -1;
			}
			if (getMenuState() == 1 && itemInd < 0) {
				GameCore.popupChoice = -1;
			}
			if ((getMenuState() == 3 || getMenuState() == 5) && itemInd < 0) {
				GameCore.keypadIndex = -1;
			}
			break;
		case 4:
			if (modeChanged) {
				initialized = false;
				// One full-screen type-1 zone: any press anywhere fires zone 5's key.
				setZone(5, 0, 0, 854, 480, 1);
				updateSoftKeys();
			}
			if (frameTimer < 0) {
				processZoneTouches();
			}
			break;
		case 7:
			if (modeChanged) {
				initialized = false;
				setFlags(false, false);
				pendingReset = true;
				GameCore.tabIndex = -1;
				updateSoftKeys();
			}
			if (frameTimer >= 0) {
				break;
			}
			// The map buttons appear only when no help, no popup is active and the previous menu
			// was not the shop. The first time this runs after entering, all zones are cleared
			// once.
			if (!GameCore.helpShown && GameCore.previousMenuId != 31
					&& (GameCore.popup == null || !GameCore.popup.isActive())) {
				if (pendingReset) {
					resetZones();
					pendingReset = false;
				}
				addIcon(12, 35, 149, 1);
			} else if ((GLLib.isOverlayShown() && GameCore.overlayId == 13) || GameCore.popup == null
					|| GameCore.popup.delay > 0 || !GameCore.popup.closable) {
				if (GameCore.isTutorialActive() && GameCore.tutorialStep == 3
						&& GameCore.tutorialPhase == 0) {
					resetZones();
					// During this tutorial step the map point is the only item, grown by 90 and
					// shifted against the map scroll.
					addItem(35, 99, 53, -GameCore.mapScrollX + 20,
							-GameCore.mapScrollY + 20, 90, 90);
					findTouchedItem();
				} else {
					if (getMenuState() == 1) {
						addIconAtCenter(35, 151, 53);
						if (TouchDispatch.isAvailable()) {
							addIconAtCenter(35, 11, 53);
						} else {
							addHitArea(-10, -10, 5, 5, 53);
						}
						addIconAtCenter(35, 7, 53);
						addIcon(12, 35, 13, 1);
						// Twelve map points move against the map scroll and are grown by 30 on
						// each axis.
						for (int i = 0; i < 12; i++) {
							addItem(35, i + 51, 53, -GameCore.mapScrollX,
									-GameCore.mapScrollY, 30, 30);
						}
						// A map mode of 1, or a drag inside the map area, drops every item so a
						// drag never selects anything.
						if (GameCore.mapMode == 1 || (GameCore.touchDragging
								&& GameCore.isTouchInRect(0, 80, 800, 320))) {
							resetItems();
							GameCore.tabTouched = false;
						}
						if (pendingReset) {
							resetItems();
							pendingReset = false;
						}
					} else {
						GameCore.tabTouched = false;
						for (int i = 0; i < 2; i++) {
							addIconAtCenter(11, i + 8, 53);
						}
					}
					if (findTouchedItem() < 0) {
						if (getMenuState() == 0) {
							GameCore.confirmChoice = -1;
						} else {
							GameCore.tabIndex = -1;
						}
					}
				}
			} else {
				// With an active popup in front, one full-screen type-1 zone takes the touch
				// instead.
				setZone(5, 0, 0, 854, 480, 1);
			}
			processZoneTouches();
			break;
		case 14:
			if (modeChanged) {
				initialized = false;
				setFlags(false, true);
				updateSoftKeys();
				addIconAtCenter(23, 10, 53);
				updateSoftKeys();
			}
			if (frameTimer < 0) {
				processZoneTouches();
				if (findTouchedItem() < 0) {
					GameCore.selectedIndex = -1;
				}
			}
			break;
		case 15:
			if (modeChanged) {
				initialized = false;
				setFlags(false, true);
				updateSoftKeys();
				// Entries are capped at min(visibleCount, entryCount) and start at element 16.
				for (int i = 0; i < (GameCore.visibleCount < GameCore.entryCount ? GameCore.visibleCount
						: GameCore.entryCount); i++) {
					addIconAtCenter(25, i + 16, 53);
				}
				updateSoftKeys();
			}
			if (frameTimer < 0) {
				processZoneTouches();
				if (findTouchedItem() < 0) {
					GameCore.selectedIndex = -1;
				}
			}
			break;
		case 19:
			if (modeChanged) {
				initialized = false;
				setFlags(true, true);
				updateSoftKeys();
				updateSoftKeys();
			}
			if (frameTimer < 0) {
				processZoneTouches();
				findTouchedItem();
				// Drag scrolling of the list
				if (GameCore.touchDragging && GameCore.isTouchInRect(0, 80, 800, 320)) {
					// Dragging up speeds the scroll by 1 per frame up to 8. Dragging down stops it
					// while creditsScroll is above 0 and reverses it at -8 otherwise. No vertical
					// movement sets speed 4. From speed 7 an upward drag gives 8 and lowers
					// creditsScroll by 8.
					if (GameCore.dragDeltaY < 0) {
						if (++GameCore.creditsSpeed > 8) {
							GameCore.creditsSpeed = 8;
						}
					} else if (GameCore.dragDeltaY > 0) {
						if (GameCore.creditsScroll > 0) {
							GameCore.creditsSpeed = 0;
						} else {
							GameCore.creditsSpeed = -8;
						}
					} else {
						GameCore.creditsSpeed = 4;
					}
					GameCore.creditsScroll -= GameCore.creditsSpeed;
				}
				if (isSideButtonHit(6, 7)) {
					GameCore.sideButtonTouched = true;
				} else {
					GameCore.sideButtonTouched = false;
				}
			}
			break;
		default:
			break;
		}
		// The joystick acts only while the touchItems entry with id 1000 has its active bit, which
		// the menu-18 item test sets from the drag or release point.
		if (touchActive && touchActive && ready == 0) {
			int zone = getItemIndexById(1000);
			boolean isPressing = zone >= 0
					&& (touchItems[zone * 6 + 5] & 4) != 0;
			if (isPressing) {

				// The same sector math as angleSector, without storing the point.
				int dy = lastTouchY - 380;
				int dx = lastTouchX - 100;
				int run;
				int rise;
				int idx;
				int result;
				if (dx < 0 && dy < 0) {
					run = -dx;
					rise = -dy;
					idx = 6;
				} else if (dx < 0) {
					rise = -dx;
					run = dy;
					idx = 3;
				} else if (dy < 0) {
					rise = dx;
					run = -dy;
					idx = 9;
				} else {
					rise = dy;
					run = dx;
					idx = 0;
				}
				if (run < 30 && rise < 30) {
					result = -9999;
				} else if (run != 0) {
					int slope = (rise << 16) / run;
					if (slope <= 37837) {
						result = angleBands[idx];
					} else if (slope <= 113511) {
						result = angleBands[idx + 1];
					} else {
						result = angleBands[idx + 2];
					}
				} else {
					result = angleBands[idx + 2];
				}
				// A dead-zone result is negative, so the old key is released and none is pressed
				// until the point leaves the centre.
				hoverZone = result;
				if (prevHoverZone != hoverZone) {
					if (prevHoverZone >= 0)
						gameState.releaseKey(prevHoverZone);
					prevHoverZone = hoverZone;
					if (hoverZone >= 0) {
						gameState.pressKey(prevHoverZone);
					}
				}
			} else {
				// When the joystick is not pressed both held keys are released and forgotten.
				if (hoverZone >= 0)
					gameState.releaseKey(hoverZone);
				if (prevHoverZone >= 0)
					gameState.releaseKey(prevHoverZone);
				hoverZone = -1;
				prevHoverZone = -1;
			}
		}
	}

	/**
	 * The bottom-right corner means y above 420 and x above 680; the bottom-left means x below 100
	 * and y above 420. Each drag sets both flags afresh, then stores the point with mode 2 for the
	 * next update.
	 */
	final void onDragged(int x, int y) {
		if (y > 420 && x > 680) {
			GameCore.rightCornerTouched = true;
		} else {
			GameCore.rightCornerTouched = false;
		}
		if (x < 100 && y > 420) {
			GameCore.leftCornerTouched = true;
		} else {
			GameCore.leftCornerTouched = false;
		}
		int[] pt = makePoint(x, y);
		touchX = pt[0];
		touchY = pt[1];
		touchMode = 2;
		TouchDispatch.touchDragged(touchX, touchY);
	}

	/**
	 * The corner flags are set before TouchDispatch.touchPressed is called and cleared after it,
	 * so once a press has been handled they are false.
	 */
	final void onPressed(int x, int y) {
		if (y > 420 && x > 680) {
			GameCore.rightCornerTouched = true;
		} else {
			GameCore.rightCornerTouched = false;
		}
		if (x < 100 && y > 420) {
			GameCore.leftCornerTouched = true;
		} else {
			GameCore.leftCornerTouched = false;
		}
		int[] pt = makePoint(x, y);
		touchX = pt[0];
		touchY = pt[1];
		touchMode = 1;
		TouchDispatch.touchPressed(touchX, touchY);
		GameCore.rightCornerTouched = false;
		GameCore.leftCornerTouched = false;

	}

	/**
	 * Mode 0 lets the next update select the item under the point and arm it for a later press.
	 */
	final void onReleased(int x, int y) {
		if (y > 420 && x > 680) {
			GameCore.rightCornerTouched = true;
		} else {
			GameCore.rightCornerTouched = false;
		}
		if (x < 100 && y > 420) {
			GameCore.leftCornerTouched = true;
		} else {
			GameCore.leftCornerTouched = false;
		}
		int[] pt = makePoint(x, y);
		touchX = pt[0];
		touchY = pt[1];
		touchMode = 0;
		TouchDispatch.touchReleased(touchX, touchY);
	}

	/**
	 * Searches the id-sorted touchItems for an entry with this id and returns its entry index, or
	 * -1. For a single entry with id 1000, mid is 0 and matches at once.
	 */
	private int getItemIndexById(int id) {
		int left = 0;
		int right = touchItemCount; // Usamos count, no length

		while (left < right) {
			int mid = ((right - left) >> 1) + left;
			int midId = touchItems[mid * 6]; // Cada zona tiene 6 elementos

			if (id > midId) {
				left = mid;
			} else if (id == midId) {
				return mid;
			} else {
				right = mid;
			}
		}
		return -1;
	}
}
