/*
 * Plays scripted sequences stored as byte arrays in GameWorld.trackData, where a track index
 * selects several arrays, each tagged in byte 0 with a layer (1 drives the camera, 2 and 3 bind a
 * unit) and holding frames of events. start reads each array's start offset from its last two
 * bytes, resume sets step to 0, and update advances step once per 62 units of accumulated elapsed
 * time. Each step runs events whose frame matches (or, for some kinds, lies before or after) step,
 * and interpolates moves toward their targets. stop ends playback or restarts a looping track, and
 * the shared instance in GameWorld.activeTrack is replaced when branch, choice or track-change
 * events fire.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.graphics.Graphics;

public final class ScriptTrack {
	/**
	 * Index into GameWorld.trackData and trackIds; -1 until start, and update, isRunning and
	 * isFinished all treat a negative value as no track.
	 */
	private int trackIndex;
	/**
	 * Set by one-argument command 1; makes stop restart the same track from step 0 instead of
	 * releasing offsets and owner.
	 */
	private boolean looping;
	/**
	 * Set whenever a layer-1 array is read; stop then picks a camera mode and restores
	 * GameWorld.savedSlots.
	 */
	private boolean soundPending;
	/**
	 * Set by one-argument command 12; while set, update checks key mask 65536 to play sound 24,
	 * set blocked and call GameWorld.skipScene.
	 */
	private boolean skipRequested;
	private Unit owner;
	/**
	 * Track index queued by three-argument command 2 when the target unit's effect3 is this
	 * instance; update restarts with it only after the array loop, because start replaces offsets
	 * while the loop still indexes them.
	 */
	private int nextTrack;
	/**
	 * Mask tested by event 110, built by event 109 as 1 << pendingKey.
	 */
	private int keyMask;
	/**
	 * Key number awaited by event 110: -1 for none, and 10 once a different key was pressed, which
	 * stops further checks because event 110 only tests keys while pendingKey < 10.
	 */
	private int pendingKey;
	/**
	 * Elapsed time carried between calls; a step runs once it reaches 62, and the excess is kept
	 * for the next step.
	 */
	private int waitTicks;
	/**
	 * Per-array read position of the next unplayed frame header; an array is done once its offset
	 * reaches length - 2, the two trailing start-offset bytes.
	 */
	private int[] offsets;
	/**
	 * Becomes true when the awaited key is pressed before event 110's frame, which then selects
	 * the success track instead of the fail track.
	 */
	private boolean waitingKey;
	/**
	 * 0 selects choiceTargetA and 1 selects choiceTargetB; starts at 1 and flips each time key
	 * mask 12288 is pressed.
	 */
	private int choicePhase;
	/**
	 * Set by event 112; while true, update only handles the choice, and render draws the two
	 * choice strings.
	 */
	private boolean choiceOpen;
	private int choiceTargetA;
	private int choiceTargetB;

	/**
	 * Flipped by one-argument command 10.
	 */
	public boolean toggled;
	/**
	 * Set by command 17 or pause; update then returns early unless blocked is also set.
	 */
	public boolean paused;
	/**
	 * Set by the skip key; it overrides paused, makes update run a step on every call without
	 * waiting for 62 ticks, and suppresses spawns, banners, messages, sounds and time limits.
	 */
	public boolean blocked;

	/**
	 * Frame counter compared with each frame header: -1 after start until resume, 0 and upward
	 * while playing, -2 after stop.
	 */
	private short step;

	/**
	 * Leaves the instance idle with trackIndex -1, so update returns before touching data and
	 * isFinished reports true until a track is started.
	 */
	public ScriptTrack() {
		waitingKey = false;
		trackIndex = -1;
		choicePhase = 1;
		owner = null;
		choiceOpen = false;
		choiceTargetA = -1;
		choiceTargetB = -1;
		soundPending = false;
		skipRequested = false;
		nextTrack = -1;
		keyMask = 0;
		pendingKey = -1;
	}

	/**
	 * Binds the track and an optional owner unit that replaces id lookups for layers 2 and 3 and
	 * for events 34 to 36. waitTicks starts at 62 so the first update after resume runs a step at
	 * once, and step -1 keeps update idle until resume. Choice, key and paused state are left
	 * untouched.
	 */
	private void start(final int index, final Unit owner) {
		this.owner = owner;
		this.waitTicks = 62;
		this.step = -1;
		this.soundPending = false;
		this.looping = false;
		this.toggled = false;
		final byte[][] tracks = GameWorld.trackData[index];
		this.offsets = new int[tracks.length];
		// Offsets are little-endian: the second-to-last byte is the low byte, so trailing bytes
		// 0x2C, 0x01 give 300.
		for (int i = 0; i < tracks.length; ++i) {
			final byte[] data = tracks[i];
			// start offset is stored in the last two bytes of each track
			this.offsets[i] = (((array(data)[data.length - 1] & 0xFF) << 8) + (data[data.length - 2] & 0xFF));
		}
		this.trackIndex = index;
	}

	private static byte[] array(final byte[] data) {
		return data;
	}

	/**
	 * Rewrites the 16-bit unit id in bytes 2 and 3 of the first layer-2 array of the track whose
	 * id matches, refusing with false when the currently referenced actor isBusy. The change is
	 * made in the shared GameWorld.trackData, so it lasts for all later plays. It also returns
	 * false for an unknown track id or a track without a layer-2 array. Example: value 10005
	 * (0x2715) stores 0x15 then 0x27.
	 */
	public static boolean setEventValue(final int trackId, final int value) {
		final int indexOfTrack = indexOfTrack(trackId);
		if (indexOfTrack >= 0) {
			final byte[][] tracks = GameWorld.trackData[indexOfTrack];
			for (int i = 0; i < tracks.length; ++i) {
				final byte[] data = tracks[i];
				if (data[0] == 2) {
					final Unit actor = GameWorld.findActor((data[2] & 0xFF) + ((data[3] & 0xFF) << 8));
					if (actor != null && actor.isBusy()) {
						return false;
					}
					data[2] = (byte) value;
					data[3] = (byte) (value >> 8);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies one numbered operation to a unit; unknown op codes do nothing. Ops 3 and 4 toggle
	 * bits 0x200 and 0x400 directly on flags, while ops 6 and 7 clear and set the same 512 bit as
	 * op 3 through the unit's methods.
	 */
	private static void applyObjectOp(final Unit unit, final int op, final int value) {
		switch (op) {
		case 0:
			// Negative layer values are ignored.
			if (value >= 0) {
				unit.setLayer(value);
				break;
			}
			break;
		case 1:
			// Sub-cases 0, 1 and 3 toggle one flag bit each, while sub-case 2 only picks between
			// two calls by flag 32; refreshUnit runs afterwards for any value, including ones
			// matching no sub-case.
			switch (value) {
			case 0:
				if (unit.hasFlag(2048)) {
					unit.clearFlags(2048);
				} else {
					unit.addFlags(2048);
				}
				break;
			case 1:
				if (unit.hasFlag(16)) {
					unit.clearFlags(16);
				} else {
					unit.addFlags(16);
				}
				break;
			case 2:
				if (unit.hasFlag(32)) {
					unit.updateTimers();
				} else {
					unit.releaseFromTarget();
				}
				break;
			case 3:
				if (unit.hasFlag(64)) {
					unit.clearFlags(64);
				} else {
					unit.addFlags(64);
				}
				break;
			case 4:
				unit.updateTimers();
				unit.addFlags(12);
				break;
			case 5:
				unit.addFlags(131072);
				unit.alive = true;
				break;
			}
			GameWorld.refreshUnit(unit);
			break;
		case 2:
			unit.destroy();
			GameWorld.removeUnit(unit);
			break;
		case 3:
			if ((unit.flags & 0x200) == 0x0) {
				unit.flags |= 0x200;
				break;
			}
			unit.flags &= 0xFFFFFDFF;
			break;
		case 4:
			if ((unit.flags & 0x400) == 0x0) {
				unit.flags |= 0x400;
				break;
			}
			unit.flags &= 0xFFFFFBFF;
			break;
		case 5:
			unit.setVisible(value > 0);
			break;
		case 6:
			unit.clearFlags(512);
			break;
		case 7:
			unit.addFlags(512);
			break;
		case 8:
			// The column is read before the animation is reset to -1, then applied again with the
			// same second argument.
			final int column = unit.getColumn();
			unit.setAnimation(-1, 1);
			unit.setAnimation(column, 1);
			break;
		}
	}

	/**
	 * Linear search returning the first position whose id matches, or -1 when no entry matches.
	 */
	public static int indexOfTrack(final int trackId) {
		for (int i = 0; i < GameWorld.trackIds.length; ++i) {
			if (GameWorld.trackIds[i] == trackId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Starts without an owner; playback still waits for resume to set step to 0.
	 */
	public final void startTrack(final int index) {
		this.start(index, null);
	}

	/**
	 * Advances the script by at most one step per call. It first handles an open choice or an
	 * early exit, then waits for enough elapsed time, walks every array's current frame and runs
	 * its events, and finally stops or restarts the track.
	 */
	public final void update(final int elapsed) {
		// While a choice is open nothing else in the track advances.
		if (this.choiceOpen) {
			if (GameWorld.isKeyPressed(12288)) {
				this.choicePhase = ((this.choicePhase == 1) ? 0 : 1);
			}
			int target = -1;
			if (GameWorld.isKeyPressed(49184)) {
				GameWorld.playSound(25);
				if (this.choicePhase == 0) {
					target = this.choiceTargetA;
					this.choiceOpen = false;
				} else {
					target = this.choiceTargetB;
					this.choiceOpen = false;
				}
			}
			// Target ids of 0 or 60000 and above only close the choice, with no branch; otherwise
			// the active track, which may be this one, is stopped and replaced by a fresh instance
			// on the chosen track.
			if (target > 0 && target < 60000) {
				if (GameWorld.activeTrack != null) {
					GameWorld.activeTrack.stop();
					GameWorld.activeTrack = null;
				}
				(GameWorld.activeTrack = new ScriptTrack()).start(indexOfTrack(target), null);
				GameWorld.activeTrack.resume();
				Unit.cooldown = 0;
			}
			return;
		}
		if (this.paused && !this.blocked) {
			return;
		}
		// Cleared on every call, so only a command 2 seen during this step triggers the restart at
		// the end.
		this.nextTrack = -1;
		Unit scopedUnit = null;
		if (this.skipRequested && GameWorld.isKeyPressed(65536)) {
			GameWorld.playSound(24);
			this.blocked = true;
			GameWorld.skipScene();
		}
		// Tracks that were never started, are not yet resumed, or were stopped return here before
		// step or waitTicks change.
		if (this.trackIndex < 0 || this.step < 0) {
			return;
		}
		final byte[][] tracks = GameWorld.trackData[this.trackIndex];
		// Events compare against the value from before the increment, so the first step after
		// resume is handled as step 0.
		final short step = this.step;
		// Example with elapsed 40: waitTicks 62 runs a step and leaves 40, the next call adds 40
		// to reach 80 and waits, and the call after that runs a step and leaves 58.
		if (!this.blocked && this.waitTicks < 62) {
			this.waitTicks += elapsed;
			return;
		}
		this.waitTicks -= 62;
		this.waitTicks += elapsed;
		++this.step;
		// Stays true only if every array has reached its end after this step.
		boolean finished = true;
		// Written by move events and used by the interpolation after the array that set moveFrame.
		int targetX = 0;
		int targetY = 0;
		for (int i = 0; i < tracks.length; ++i) {
			Unit trackUnit = null;
			byte action = 0;
			final byte[] data = tracks[i];
			// Arrays already at their end are skipped and keep finished as it is.
			if (this.offsets[i] < data.length - 2) {
				final byte layer = data[0];
				int uid = 0;
				// The layer byte decides how trackUnit is found; layer 1 puts the camera in mode 2
				// and locks it for the whole step.
				switch (layer) {
				case 1:
					GameWorld.setCameraMode(2);
					this.soundPending = true;
					GameWorld.cameraLocked = true;
					break;
				case 2: {
					// Ids of 10000 and above are searched with Unit.findById, then
					// GameWorld.findExtraUnit; lower ids use GameWorld.findUnit, and an owner
					// given to start wins over both.
					uid = ((data[2] & 0xFF) + ((data[3] & 0xFF) << 8));
					if (this.owner != null) {
						trackUnit = this.owner;
					} else if (uid >= 10000) {
						trackUnit = Unit.findById(uid);
						if (trackUnit == null) {
							trackUnit = GameWorld.findExtraUnit(uid);
						}
					} else {
						trackUnit = GameWorld.findUnit(uid);
					}
					// On step 0 the bound unit's two lowest flag bits are cleared.
					if (step == 0 && trackUnit != null) {
						trackUnit.flags &= 0xFFFFFFFC;
					}
					if (trackUnit == null) {
						GLLib.log("unknow uid=" + uid + " in CTRACK OBJ LAYER");
						break;
					}
					break;
				}
				case 3: {
					// The lookup key packs the signed 16-bit id above bit 16, the track index at
					// bit 8 and the array index below. Example: id 5, track 2, array 1 gives
					// 327680 + 512 + 1 = 328193.
					uid = ((short) ((data[2] & 0xFF) + ((data[3] & 0xFF) << 8)) << 16) + (this.trackIndex << 8) + i;
					if (this.owner != null) {
						trackUnit = this.owner;
					} else {
						trackUnit = GameWorld.findUnit(uid);
					}
					if (trackUnit == null) {
						GLLib.log("unknow uid=" + uid + " in SI");
						break;
					}
					break;
				}
				}
				// A frame starts with a 16-bit little-endian frame number, then an event-count
				// byte, then the events, each an id byte followed by its arguments.
				final int frameOffset = this.offsets[i];
				final short frame = (short) ((data[frameOffset] & 0xFF) + ((data[frameOffset + 1] & 0xFF) << 8));
				int pos = frameOffset + 2;
				final byte eventCount = data[pos++];
				short moveFrame = -1;
				for (int j = 0; j < eventCount; ++j) {
					final byte event = data[pos++];
					if (event >= 100) {
						// parameters are read in place; the position then skips the whole event
						final int length = GameWorld.eventLength(event);
						// Because of operator precedence, event 110 also runs on every step while
						// pendingKey >= 0, and offsets only move past a frame once step reaches
						// it, so event 110 is reread on each step before its frame; every other
						// event of 100 and above runs only on the exact frame.
						if (this.pendingKey >= 0 && event == 110 || step == frame) {
							switch (event) {
							case 100: {
								// Arguments here are read as signed 16-bit values.
								final int unitId = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
								final int op = (short) ((data[pos + 2] & 0xFF) + ((data[pos + 3] & 0xFF) << 8));
								final int value = (short) ((data[pos + 4] & 0xFF) + ((data[pos + 5] & 0xFF) << 8));
								final Unit target = GameWorld.findUnit(unitId);
								if (target != null) {
									applyObjectOp(target, op, value);
								}
								break;
							}
							case 102: {
								final int unitId = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
								// Byte pos + 2 is not read by this event.
								final int bannerX = (short) ((data[pos + 3] & 0xFF) + ((data[pos + 4] & 0xFF) << 8));
								final int bannerY = (short) ((data[pos + 5] & 0xFF) + ((data[pos + 6] & 0xFF) << 8));
								final int textId = (short) ((data[pos + 7] & 0xFF) + ((data[pos + 8] & 0xFF) << 8));
								final Unit target = GameWorld.findUnit(unitId);
								GameWorld.clearKeys(16, true, true);
								// With no unit, the global banner is freed and replaced, though
								// not recreated while blocked; with a unit, only that unit's
								// effect2 banner is replaced.
								if (target == null) {
									if (GameWorld.banner != null) {
										GameWorld.banner.free();
										GameWorld.banner.release();
										GameWorld.banner = null;
									}
									if (!this.blocked) {
										(GameWorld.banner = new TextBanner()).init(GameWorld.fonts[3], bannerX, bannerY, textId);
									}
									break;
								}
								if (target.effect2 != null) {
									target.effect2.free();
									target.effect2 = null;
								}
								(target.effect2 = new TextBanner()).init(GameWorld.fonts[3], bannerX, bannerY, textId);
								break;
							}
							case 106: {
								final int mode = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
								final int objective = (short) ((data[pos + 2] & 0xFF) + ((data[pos + 3] & 0xFF) << 8));
								// Mode 1 sets the objective and clears its target; any other mode
								// clears the objective.
								if (mode == 1) {
									GameWorld.setObjective(objective);
									GameWorld.setObjectiveTarget(-1);
								} else {
									GameWorld.clearObjective();
								}
								break;
							}
							case 108: {
								final int unitId = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
								final int group = (short) ((data[pos + 2] & 0xFF) + ((data[pos + 3] & 0xFF) << 8));
								final Unit target = GameWorld.findUnit(unitId);
								if (target != null) {
									GameWorld.assignGroup(target, group);
								}
								break;
							}
							case 109: {
								// Example: key 11 gives mask 2048 and hint id 122; key 5 gives
								// mask 32, which is widened to 16416 below, while other values
								// keep 1 << key.
								final int key = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
								this.pendingKey = key;
								this.keyMask = 1 << key;
								if (GameWorld.player.createHint(this.pendingKey + 111, GameWorld.player.posX, GameWorld.player.posY)) {
									GameWorld.player.attachHint();
									GameWorld.player.attachment.screenX = 400;
									GameWorld.player.attachment.screenY = 240;
									GameWorld.player.attachment.applyScreenPosition();
								}
								this.waitingKey = false;
								if (this.keyMask == 1024) {
									this.keyMask = 1024;
									break;
								}
								if (this.keyMask == 2048) {
									this.keyMask = 2048;
									break;
								}
								if (this.keyMask == 4096) {
									this.keyMask = 4096;
									break;
								}
								if (this.keyMask == 8192) {
									this.keyMask = 8192;
									break;
								}
								if (this.keyMask == 32) {
									this.keyMask = 16416;
									break;
								}
								break;
							}
							// Awaits the key set by event 109 across the frames before this one,
							// then branches at this frame to successTrack when the key came in
							// time and to failTrack otherwise; ids 0 and 60000 and above mean no
							// branch.
							case 110: {
								final int successTrack = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
								final int failTrack = (data[pos + 2] & 0xFF) + ((data[pos + 3] & 0xFF) << 8);
								if (!this.waitingKey && pendingKey >= 0) {
									if (GameWorld.player.createHint(pendingKey + 111, GameWorld.player.posX, GameWorld.player.posY)) {
										GameWorld.player.attachHint();
									}
									GameWorld.player.attachment.screenX = 400;
									GameWorld.player.attachment.screenY = 240;
									GameWorld.player.attachment.applyScreenPosition();
								}
								// The awaited mask is tested before mask 32426, so pressing both
								// counts as success; a different key sets pendingKey to 10, which
								// ends the checks and leads to the fail track at the frame.
								if (step < frame && pendingKey < 10 && !this.waitingKey) {
									if (GameWorld.isKeyPressed(keyMask)) {
										waitingKey = true;
										pendingKey = -1;
										GameWorld.player.removeHint();
									} else if (GameWorld.isKeyPressed(32426)) {
										waitingKey = false;
										pendingKey = 10;
										GameWorld.player.removeHint();
									}
								}
								if (step == frame) {
									GameWorld.player.removeHint();
									if (this.waitingKey) {
										if (successTrack > 0 && successTrack < 60000) {
											if (GameWorld.activeTrack != null) {
												GameWorld.activeTrack.stop();
												GameWorld.activeTrack = null;
											}
											// Cleared on this instance before the replacement
											// starts, since this may be the track just stopped.
											this.pendingKey = -1;
											(GameWorld.activeTrack = new ScriptTrack()).start(indexOfTrack(successTrack), null);
											GameWorld.activeTrack.resume();
											Unit.cooldown = 0;
										}
										break;
									}
									if (failTrack > 0 && failTrack < 60000) {
										if (GameWorld.activeTrack != null) {
											GameWorld.activeTrack.stop();
											GameWorld.activeTrack = null;
										}
										this.pendingKey = -1;
										(GameWorld.activeTrack = new ScriptTrack()).start(indexOfTrack(failTrack), null);
										GameWorld.activeTrack.resume();
										Unit.cooldown = 0;
									}
								}
								break;
							}
							case 115: {
								final int first = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
								final int second = (data[pos + 2] & 0xFF) + ((data[pos + 3] & 0xFF) << 8);
								final int third = (data[pos + 4] & 0xFF) + ((data[pos + 5] & 0xFF) << 8);
								// The second and third arguments are passed in swapped order.
								GameWorld.spawnWave(first, third, second);
								break;
							}
							case 116: {
								final int music = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
								GameWorld.stopSound(0);
								GameWorld.playMusic(music, 1);
								GameWorld.setMusic(music);
								new StringBuffer().append("--------play music:---------").append(music).toString();
								break;
							}
							case 117: {
								GameWorld.stopSound(0);
								GameWorld.setMusic(-1);
								break;
							}
							case 114: {
								if (!this.blocked) {
									// Example: argument 3 plays sound 17; nothing plays while
									// blocked.
									GameWorld.playSound((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + 14);
									break;
								}
								break;
							}
							case 111: {
								if (GameWorld.findUnit((short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8))) != null) {
									break;
								}
								break;
							}
							case 112: {
								// The targets are read by the choice branch at the top of update
								// from the next call onward.
								final int targetA = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
								final int targetB = (data[pos + 2] & 0xFF) + ((data[pos + 3] & 0xFF) << 8);
								this.choiceTargetA = targetA;
								this.choiceTargetB = targetB;
								this.choiceOpen = true;
								break;
							}
							}
						}
						// The position skips the whole event even when it did not run, keeping the
						// next event id aligned.
						pos += length;
						// At its frame, event 110 ends this update at once, skipping later arrays,
						// the offset update for this array, and the finished and nextTrack checks.
						if (event == 110 && step == frame) {
							return;
						}
						continue;
					}
					// Event ids below 100 use fixed argument sizes per case; unknown ids consume
					// no argument bytes, so the following byte is read as the next event id.
					switch (event) {
					case 11:
					case 12:
					case 21:
					case 31:
					case 41: {
						// Coordinates are signed 16-bit; the target is taken on every step up to
						// the frame, so the move is spread over those steps.
						final int x = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
						pos += 2;
						final int y = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
						pos += 2;
						if (step <= frame) {
							// Event 12 subtracts 400 and 240 from the point, and events 11 and 12
							// clamp the result to GameWorld.limits 7 to 10.
							if (event == 12) {
								targetX = x - 400;
								targetY = y - 240;
							} else {
								targetX = x;
								targetY = y;
							}
							if (event == 11 || event == 12) {
								targetX = GameWorld.clamp(targetX, GameWorld.limits[7], GameWorld.limits[8]);
								targetY = GameWorld.clamp(targetY, GameWorld.limits[9], GameWorld.limits[10]);
							}
							moveFrame = frame;
							continue;
						}
						continue;
					}
					case 22:
					case 32:
					case 42: {
						// Runs on the frame and on any later step that reaches it, and sets the
						// sprite's frameTimer to 62.
						if (frame <= step) {
							final short animation = GLLib.readShort(data, pos);
							if (trackUnit != null) {
								trackUnit.setAnimation(animation, -1);
								if (trackUnit.kind == 40) {
									trackUnit.updateFacingFrame();
								}
								if (trackUnit.sprite != null) {
									trackUnit.sprite.frameTimer = 62;
								}
							}
						}
						pos += 2;
						continue;
					}
					case 23:
					case 43: {
						if (frame <= step) {
							// The mask is a 32-bit little-endian value; setting bits is followed
							// by syncVisibility, while clearing them in events 24 and 44 is not.
							final int mask = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
							if (trackUnit != null) {
								trackUnit.flags |= mask;
								trackUnit.syncVisibility();
							}
						}
						pos += 4;
						continue;
					}
					case 24:
					case 44: {
						if (frame <= step) {
							final int mask = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
							if (trackUnit != null) {
								trackUnit.flags &= ~mask;
							}
						}
						pos += 4;
						continue;
					}
					case 26: {
						// Operation and value are unsigned here, unlike event 100, and are skipped
						// unread off the frame.
						if (frame == step) {
							final int op = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
							pos += 2;
							final int value = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
							pos += 2;
							if (trackUnit != null) {
								applyObjectOp(trackUnit, op, value);
							}
						} else {
							pos += 4;
						}
						continue;
					}
					case 34:
					case 35:
					case 36: {
						// Events 34 to 36 read a unit id first and then break out to the shared
						// argument reader; events 37 to 39 go there directly.
						final int unitId = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
						pos += 2;
						if (this.owner != null) {
							scopedUnit = this.owner;
							break;
						}
						scopedUnit = GameWorld.findUnit(unitId);
						break;
					}
					case 37:
					case 38:
					case 39: {
						break;
					}
					default: {
						continue;
					}
					}
					// events 34..39 carry one to three 16-bit arguments
					final int argCount = (event - 34) % 3 + 1;
					final int command = (argCount >= 1) ? ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)) : -1;
					if (argCount >= 1) {
						pos += 2;
					}
					final int arg1 = (argCount >= 2) ? ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)) : -1;
					if (argCount >= 2) {
						pos += 2;
					}
					// Example: event 36 gives (36 - 34) % 3 + 1 = 3 arguments, and event 37 gives
					// 1.
					int arg2 = (argCount >= 3) ? ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)) : -1;
					if (argCount >= 3) {
						pos += 2;
					}
					// When events 34 to 36 found a unit or an owner is set, the arguments are
					// consumed and scopedUnit is cleared without running a command; otherwise the
					// command dispatch below runs.
					if (scopedUnit != null) {
						scopedUnit = null;
					} else if (step <= frame && argCount == 3 && command == 8) {
						trackUnit = GameWorld.findUnit(arg1);
						final int remaining = frame - step + 1;
						if (trackUnit != null && trackUnit.kind == 0) {
							final int[] params = trackUnit.params;
							params[33] += (arg2 - trackUnit.params[33]) / remaining;
						} else if (trackUnit != null && trackUnit.kind == 8) {
							final int[] params = trackUnit.params;
							params[1] += (arg2 - trackUnit.params[1]) / remaining;
						} else if (trackUnit != null && trackUnit.kind == 4) {
							final int[] params = trackUnit.params;
							params[4] += (arg2 - trackUnit.params[4]) / remaining;
						} else {
							GLLib.log("Wrong Event---SetTeamMateScale");
						}
					} else if (step <= frame && argCount == 3 && command == 27) {
						// Example: fadeLevel 0, arg1 255 and 5 frames left adds 51.
						GameWorld.fadeLevel += (arg1 - GameWorld.fadeLevel) / (frame - step + 1);
					} else if (frame == step) {
						if (argCount == 1) {
							switch (command) {
							case 1: {
								this.looping = true;
								continue;
							}
							case 2: {
								GameWorld.lockControls();
								// Player speed is zeroed only when this instance is the active
								// track.
								if (GameWorld.activeTrack != null && GameWorld.activeTrack == this) {
									GameWorld.player.speedX = 0;
									GameWorld.player.speedY = 0;
									continue;
								}
								continue;
							}
							case 3: {
								GameWorld.unlockControls();
								continue;
							}
							case 4: {
								// Player states 24 and 74 skip this command entirely.
								if (GameWorld.player.state == 24 || GameWorld.player.state == 74) {
									continue;
								}
								GameWorld.player.leader2 = null;
								GameWorld.player.clearOrders();
								GameWorld.setCameraMode(1);
								if (GameWorld.player.state == 126) {
									GameWorld.shiftCamera(-4, -2, false);
								}
								GameWorld.player.updateHud();
								continue;
							}
							case 5: {
								GameWorld.showBorders();
								continue;
							}
							case 6: {
								GameWorld.hideBorders();
								continue;
							}
							case 7: {
								GameWorld.player.altMode = !GameWorld.player.altMode;
								continue;
							}
							case 8: {
								GameWorld.startTutorial();
								GameWorld.tutorialActive = true;
								continue;
							}
							case 9: {
								GameWorld.endTutorial();
								continue;
							}
							case 10: {
								this.toggled = !this.toggled;
								continue;
							}
							case 12: {
								this.skipRequested = true;
								continue;
							}
							case 13: {
								GameWorld.player.startSequence();
								continue;
							}
							case 14: {
								if (GameWorld.player != null && GameWorld.player.leader2 != null) {
									GameWorld.player.leader2 = null;
									continue;
								}
								continue;
							}
							case 17: {
								this.paused = true;
								continue;
							}
							case 20: {
								GameWorld.player.params[33] = 100;
								continue;
							}
							case 21: {
								GameWorld.player.restoreStats();
								continue;
							}
							case 24: {
								GameWorld.saveCheckpoint();
								continue;
							}
							case 25: {
								GameWorld.cameraLocked = false;
								continue;
							}
							case 30: {
								GameWorld.player.setControllable(false);
								continue;
							}
							case 33: {
								GameWorld.player.setState(1);
								continue;
							}
							case 35: {
								GameWorld.player.setState(9);
								continue;
							}
							case 36: {
								GameWorld.stopSound(0);
								GameWorld.exitLevel();
								continue;
							}
							default: {
								continue;
							}
							}
						} else if (argCount == 2) {
							switch (command) {
							case 1: {
								// Camera arguments 0 to 5 map to modes 0, 1, 3, 5, 10 and 2; other
								// values do nothing.
								if (arg1 == 0) {
									GameWorld.setCameraMode(0);
									continue;
								}
								if (arg1 == 1) {
									GameWorld.setCameraMode(1);
									continue;
								}
								if (arg1 == 2) {
									GameWorld.setCameraMode(3);
									continue;
								}
								if (arg1 == 3) {
									GameWorld.setCameraMode(5);
									continue;
								}
								if (arg1 == 4) {
									GameWorld.setCameraMode(10);
									continue;
								}
								if (arg1 == 5) {
									GameWorld.setCameraMode(2);
									continue;
								}
								continue;
							}
							case 4: {
								GameWorld.player.giveItem(null, arg1, 0);
								continue;
							}
							case 5: {
								GameWorld.setStage(arg1);
								continue;
							}
							case 6: {
								// Clears slot arg1 in both the script target and savedSlots, and
								// clears bit arg1 of the target's params[1].
								if (GameWorld.scriptTarget != null) {
									GameWorld.scriptTarget.slots[arg1] = 0;
									GameWorld.savedSlots[arg1] = 0;
									final Unit target = GameWorld.scriptTarget;
									target.params[1] &= ~(1 << arg1);
									continue;
								}
								continue;
							}
							case 7: {
								Unit.baseSeed = arg1;
								continue;
							}
							case 8: {
								Unit.dirty = (arg1 == 1);
								continue;
							}
							case 9: {
								GameWorld.setScore(arg1);
								continue;
							}
							case 12: {
								final Unit target = GameWorld.findUnit(arg1);
								if (target != null && target.kind == 6) {
									target.changeState(2);
									continue;
								}
								continue;
							}
							case 14: {
								GameWorld.player.setFormation(arg1);
								continue;
							}
							case 15: {
								GameWorld.hudHidden = (arg1 == 1);
								continue;
							}
							case 16: {
								GameWorld.levelComplete = true;
								continue;
							}
							case 19: {
								if (arg1 == 1) {
									GameWorld.enableActions(0, 127);
									continue;
								}
								GameWorld.disableActions();
								continue;
							}
							case 21: {
								final Unit actor = GameWorld.findActor(arg1);
								if (actor != null && actor.kind == 1) {
									// Action 37 replaces 5 for a mounted actor; only actors of
									// kind 1 are affected.
									action = 5;
									if (actor.isMounted()) {
										action = 37;
									}
									actor.setAction(action);
									continue;
								}
								continue;
							}
							case 25: {
								GameWorld.addGold(arg1);
								continue;
							}
							case 26: {
								GameWorld.addFood(arg1);
								continue;
							}
							case 27: {
								GameWorld.addWood(arg1);
								continue;
							}
							case 28: {
								GameWorld.addStone(arg1);
								continue;
							}
							case 29: {
								if (GameWorld.enemyHero != null && GameWorld.enemyHero.params[0] > 0) {
									// Stance 2 when arg1 is 1, otherwise 5, and only while the
									// enemy hero's params[0] is above 0.
									byte stance = 5;
									if (arg1 == 1) {
										stance = 2;
									}
									GameWorld.enemyHero.setStance(stance);
									continue;
								}
								continue;
							}
							case 30: {
								GameWorld.player.setLocked(arg1 == 1);
								continue;
							}
							case 31: {
								GameWorld.setPopulationCap(arg1);
								continue;
							}
							case 33: {
								GameWorld.unlockUnit(arg1);
								continue;
							}
							case 34: {
								if (!GameWorld.replayMode) {
									final Unit target = GameWorld.findUnit(arg1);
									if (target != null) {
										target.updateTimers();
									}
								}
								continue;
							}
							case 35: {
								GameWorld.unlockBuilding(arg1);
								continue;
							}
							case 36: {
								if (arg1 == 0) {
									GameWorld.fogEnabled = false;
									continue;
								}
								GameWorld.fogEnabled = true;
								continue;
							}
							case 37: {
								GameWorld.autoSave = (arg1 != 0);
								continue;
							}
							default: {
								continue;
							}
							}
						} else if (argCount != 3) {
							continue;
						} else {
							switch (command) {
							case 0: {
								if (!this.blocked) {
									// Coordinates are shifted left by 8, matching the way update
									// reads unit positions with posX >> 8.
									Unit.spawn(35, arg1 << 8, arg2 << 8, 0, true, true, true, true, null);
									continue;
								}
								continue;
							}
							case 1: {
								if (!this.blocked) {
									Unit.spawn(35, arg1 << 8, arg2 << 8, -1, false, true, false, true, null);
									continue;
								}
								continue;
							}
							case 2: {
								// With arg1 <= 0 the global active track is replaced by track
								// arg2, inheriting this step's blocked flag, and update returns at
								// once; camera mode 2 is set only when gameMode was 2 before the
								// switch.
								if (arg1 <= 0) {
									final boolean blocked = this.blocked;
									int switchCamera = 0;
									if (GameWorld.gameMode == 2) {
										switchCamera = 1;
									}
									if (GameWorld.activeTrack != null) {
										GameWorld.activeTrack.stop();
										GameWorld.activeTrack = null;
									}
									if (arg2 > 0) {
										(GameWorld.activeTrack = new ScriptTrack()).start(indexOfTrack(
												arg2), null);
										GameWorld.activeTrack.resume();
										GameWorld.activeTrack.blocked = blocked;
										Unit.resetScriptState();
										if (switchCamera != 0) {
											GameWorld.setCameraMode(2);
										}
									}
									return;
								}
								// With a unit id, that unit's effect3 track is stopped or created;
								// a positive arg2 starts it, or queues nextTrack when effect3 is
								// this instance, while arg2 <= 0 drops effect3 after stopping it.
								final Unit target = GameWorld.findUnit(arg1);
								if (target != null) {
									if (target.effect3 != null) {
										if (target.effect3 != this) {
											target.effect3.stop();
										}
									} else {
										target.effect3 = new ScriptTrack();
									}
									if (arg2 > 0) {
										final int indexOfTrack = indexOfTrack(arg2);
										if (target.effect3 == this) {
											nextTrack = indexOfTrack;
											continue;
										}
										target.effect3.start(indexOfTrack, null);
										target.effect3.resume();
										continue;
									} else {
										target.effect3 = null;
									}
								}
								continue;
							}
							case 3: {
								GameWorld.openShop();
								continue;
							}
							case 4: {
								Unit.pendingBuildType = arg1;
								Unit.pendingBonus = arg2;
								continue;
							}
							case 5: {
								if (!this.blocked) {
									// Packs both arguments into one int: 3 and 7 give 196615.
									GameWorld.pendingMessage = (arg1 << 16 | arg2);
									GameWorld.showMessage();
									continue;
								}
								continue;
							}
							case 6: {
								if (GameWorld.hasPlayer()) {
									GameWorld.player.grantUnit(arg1, arg2);
									continue;
								}
								continue;
							}
							case 7: {
								if (GameWorld.hasPlayer()) {
									GameWorld.player.revokeUnit(arg1, arg2);
									continue;
								}
								continue;
							}
							case 9: {
								if (!this.blocked) {
									GameWorld.setTimeLimit(arg1);
									continue;
								}
								continue;
							}
							case 10: {
								// Example: arg1 5 stores 5000 in Unit.delayTimer and passes it to
								// startTimer.
								GameWorld.startTimer(Unit.delayTimer = arg1 * 1000);
								continue;
							}
							case 11: {
								GameWorld.showTip(4, 6, arg1);
								continue;
							}
							case 12: {
								final Unit target = GameWorld.findUnit(arg1);
								if (target != null) {
									if (target.effect2 != null) {
										target.effect2.free();
										target.effect2 = null;
									}
								} else {
									GLLib.log("Wrong Event---ClearActorDialog");
								}
								continue;
							}
							case 13: {
								if (GameWorld.hasPlayer()) {
									// 65535 stands for -1; when nothing ends up selected, the
									// current group's slot, or else the first slot, is assigned.
									GameWorld.player.selectSlot((arg1 == 65535) ? -1 : arg1);
									if (!GameWorld.player.hasSelection()) {
										int slot = GameWorld.player.findSlot(GameWorld.player.currentGroup());
										if (slot == -1) {
											slot = GameWorld.player.firstSlot();
										}
										GameWorld.player.assignSlot(GameWorld.player.currentGroup(), slot);
									}
									GameWorld.player.updateHud();
									continue;
								}
								continue;
							}
							case 14: {
								GameWorld.setInputEnabled(arg1 == 1);
								continue;
							}
							case 16: {
								GameWorld.setRallyPoint(arg1, arg2);
								continue;
							}
							case 17: {
								GameWorld.setAlliance(arg1 == 1, arg2);
								continue;
							}
							case 18: {
								final Unit target = GameWorld.findUnit(arg1);
								if (target != null && target.kind == 12) {
									final int bits = target.params[9];
									// Only units of kind 12 are changed, and a unit in state 2 is
									// moved with setState8(1) after its bits change.
									if (arg2 == 0) {
										target.params[9] = Unit.clearBits(bits, 2);
										target.params[9] = Unit.setBits(target.params[9], 1);
									} else if (arg2 == 1) {
										target.params[9] = Unit.clearBits(bits, 1);
										target.params[9] = Unit.setBits(target.params[9], 2);
									} else if (arg2 == 2) {
										target.params[9] = Unit.clearBits(bits, 4);
									} else if (arg2 == 3) {
										target.params[9] = Unit.setBits(bits, 4);
									}
									if (target.state == 2) {
										target.setState8(1);
									}
								}
								continue;
							}
							case 19: {
								final PathNode node = Unit.findNode(arg1);
								if (node != null) {
									node.gScore = arg2;
									continue;
								}
								continue;
							}
							case 20: {
								// The slot is looked up before the node check and is used only
								// when the node exists.
								final PathNode node = Unit.findNode(arg1);
								final int slot = Unit.nodeIndex(arg1);
								if (node != null) {
									node.gScore = -1;
									Unit.pathNodes[slot] = null;
									continue;
								}
								continue;
							}
							case 21: {
								if (GameWorld.hasPlayer()) {
									GameWorld.player.lockSlot((arg1 == 65535) ? -1 : arg1);
									continue;
								}
								continue;
							}
							case 22: {
								final Unit target = GameWorld.findUnit(arg1);
								if (target != null) {
									switch (target.kind) {
									case 0: {
										// For kind 0 the argument is capped at params[4] - 1
										// before the order is issued.
										if (arg2 >= target.params[4]) {
											arg2 = target.params[4] - 1;
										}
										target.issueOrder(target, arg2, 2, 0, 0, 8);
										continue;
									}
									default: {
										target.issueOrder(target, arg2, 0, 0, 0, -1);
										continue;
									}
									}
								} else {
									GLLib.log("Wrong Event---SetActorDamage");
									continue;
								}
							}
							case 26: {
								GameWorld.setTile(arg1, arg2);
								continue;
							}
							case 29: {
								GameWorld.moveCameraTo(arg1 << 8, arg2 << 8);
								continue;
							}
							case 30: {
								GameWorld.revealArea(arg1, arg2);
								continue;
							}
							case 31: {
								GameWorld.hideArea(arg1, arg2);
								continue;
							}
							case 32: {
								final Unit target = GameWorld.findUnit(arg1);
								if (target != null && target.kind == 24) {
									// Only units of kind 24 are changed; any nonzero arg2 stores
									// -1.
									if (arg2 == 0) {
										target.params[11] = 0;
									} else {
										target.params[11] = -1;
									}
									target.params[8] = 0;
									target.params[6] = 0;
									continue;
								}
								continue;
							}
							default: {
								continue;
							}
							}
						}
					}
				}
				// The offset advances only once step has reached the frame; for a later frame the
				// same header is reread on the next step, which lets moves, animations and event
				// 110 act during the steps before it.
				if (frame == step) {
					this.offsets[i] = pos;
				} else if (frame < step) {
					this.offsets[i] = pos;
				}
				finished = (this.offsets[i] >= data.length - 2 && finished);
				// Moves cover the remaining distance divided by the frames left, so they land on
				// the target at moveFrame. Example: unit at x 100, target 160, moveFrame 10, step
				// 7 moves 15 to x 115; the camera adds its offsets and clamps to its bounds.
				if (moveFrame >= 0) {
					if (layer == 1) {
						final int cameraX = GameWorld.cameraX + (targetX - GameWorld.cameraX) / (moveFrame - step + 1);
						final int cameraY = GameWorld.cameraY + (targetY - GameWorld.cameraY) / (moveFrame - step + 1);
						GameWorld.setCameraPosition(GameWorld.clamp(cameraX + GameWorld.cameraOffsetX, GameWorld.cameraMinX, GameWorld.cameraMaxX), GameWorld.clamp(cameraY + GameWorld.cameraOffsetY, GameWorld.cameraMinY, GameWorld.cameraMaxY));
					} else if (trackUnit != null) {
						// Positions carry 8 fractional bits, so the whole-pixel delta is shifted
						// back before being added.
						final int deltaX = (targetX - (trackUnit.posX >> 8)) / (moveFrame - step + 1);
						final int deltaY = (targetY - (trackUnit.posY >> 8)) / (moveFrame - step + 1);
						trackUnit.posX += deltaX << 8;
						trackUnit.posY += deltaY << 8;
					}
				}
			}
		}
		// stop may restart the same track when looping is set.
		if (finished) {
			this.stop();
		}
		if (this.nextTrack != -1) {
			this.stop();
			this.start(this.nextTrack, null);
			this.resume();
		}
	}

	/**
	 * Playback begins on the next update, which runs step 0 at once if nothing else has used up
	 * waitTicks since start.
	 */
	public final void resume() {
		this.blocked = false;
		this.step = 0;
	}

	/**
	 * Marks the track finished with step -2 and undoes scene state: as the active track it clears
	 * the script target and the player's follow target, and after a layer-1 array it picks camera
	 * mode 6 in battle, or mode 1 unless gameMode is 10, and restores saved slots. A looping track
	 * is restarted instead of released, with step set directly to 0 and paused left as it was.
	 */
	public final void stop() {
		this.skipRequested = false;
		this.blocked = false;
		this.step = -2;
		if (GameWorld.activeTrack == this) {
			GameWorld.scriptTarget = null;
			if (GameWorld.player != null && GameWorld.player.isFollowing()) {
				GameWorld.player.followTarget = null;
			}
		}
		if (this.soundPending) {
			if (GameWorld.player != null && GameWorld.player.isInBattle()) {
				GameWorld.setCameraMode(6);
			} else if (GameWorld.gameMode != 10) {
				GameWorld.setCameraMode(1);
			}
			GameWorld.restoreSlots(GameWorld.savedSlots);
		}
		if (this.looping) {
			this.skipRequested = false;
			this.start(this.trackIndex, this.owner);
			this.step = 0;
			return;
		}
		this.offsets = null;
		this.owner = null;
	}

	/**
	 * Takes effect on the next update unless blocked is set.
	 */
	public final void pause() {
		this.paused = true;
	}

	public final void unpause() {
		this.paused = false;
	}

	/**
	 * True only between resume and stop; a started track still at step -1 is not running.
	 */
	public final boolean isRunning() {
		return this.trackIndex >= 0 && this.step >= 0;
	}

	/**
	 * True for a never-started or stopped track; a track that was started but not resumed is
	 * neither running nor finished.
	 */
	public final boolean isFinished() {
		return this.trackIndex < 0 || this.step == -2;
	}

	/**
	 * Reads the choice state of GameWorld.activeTrack rather than this instance, drawing strings 6
	 * and 7 at x 340 and 460.
	 */
	final void render(final Graphics graphics) {
		if (GameWorld.activeTrack.choiceOpen) {
			GameWorld.fonts[3].drawString(graphics, GameWorld.getString(6), 340, 240, 3);
			GameWorld.fonts[3].drawString(graphics, GameWorld.getString(7), 460, 240, 3);
		}
	}
}
