/*
 * Plays byte-coded scripted tracks from GameEngine.trackData, where each track holds several
 * commands (camera type 1, object type 2, SI type 3) read through per-command offsets. update is
 * called each frame with the elapsed tick and takes one step per 62 accumulated ticks, or on every
 * call while skipping. On each step it walks the commands, re-reads each one's current block,
 * eases moves and values toward that block's key step, fires one-shot events on the exact key
 * step, and consumes the block once its key step is reached. init or start load a track at step
 * -1, reset plays it, and stop ends it at -2 or restarts a looping one.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.Graphics;

/**
 * An instance runs one track at a time. GameEngine.activeTrack holds the global instance, and
 * event 2 with three parameters can attach another instance to a unit's effect field.
 */
public final class ScriptTrack {
    /**
     * Track index, not id, queued by event 2 when the targeted actor's effect is this very track.
     * It is set back to -1 at the start of each update that gets past the menu and pause checks,
     * and applied after all commands of that step are read.
     */
    private int nextTrack;
    /**
     * When non-null, this unit replaces the uid lookup for object and SI commands and for events
     * 34 to 36; other events still look actors up by uid.
     */
    private Unit owner;
    /**
     * Index into GameEngine.trackData and trackIds, -1 until init runs. stop keeps it, so after a
     * stop isFinished relies on step == -2 rather than on this index.
     */
    private int trackIndex;
    /**
     * Ticks banked toward the next step. A step costs 62 and any surplus carries into the next
     * one, as traced in update.
     */
    private int frameCounter;
    /**
     * -1 after init (loaded but idle), 0 and up while playing, -2 after stop. update only steps
     * when this is 0 or more, so reset has to follow init before anything plays.
     */
    private short step;
    /**
     * Per-command read position into that command's bytes. A command is exhausted once its offset
     * is no longer below length - 2, because the final two bytes hold the starting offset rather
     * than events.
     */
    private int[] offsets;
    /**
     * While true, each update that reaches the step check takes a step whatever frameCounter
     * holds. Dialog creation for the global dialog, sounds, spawns, flashes and banners are left
     * out. It is set by the skip key once skipRequested is on, and stop and reset clear it.
     */
    public boolean skipping;
    /**
     * Keeps update from stepping unless skipping is also set. pause() and event 17 set it, and
     * resume() clears it.
     */
    public boolean paused;
    /**
     * Makes stop reload the same track and play it again from step 0. init clears it, so event 1
     * has to run again in each pass for the loop to continue.
     */
    private boolean looping;
    // Set by event 10: while this track runs as the cutscene, units with flag 4 stand still.
    public boolean modal;
    /**
     * Set on each step while a camera command still has blocks. It makes stop give control back
     * and restore the saved slots.
     */
    private boolean needsReset;
    /**
     * Set by event 12, and only then does key mask 65536 turn on skipping. stop clears it.
     */
    public boolean skipRequested;

    /**
     * Quick-time state shared by events 109 and 110. -1 means idle, 0 to 9 means waiting for the
     * key in flagMask, and 10 means a wrong key was pressed, which ends key polling until the key
     * step.
     */
    private int currentBranch;
    /**
     * Key mask tested while a quick-time branch is pending, normally 1 << currentBranch. Branch 5
     * gives 32, which is widened to 16416.
     */
    private int flagMask;
    /**
     * True once the right key was pressed. At event 110's key step it picks the success track over
     * the fail track.
     */
    private boolean branchDone;

    /**
     * While true, update only handles the two-choice menu and the track takes no steps. Event 112
     * sets it, and confirming a choice clears it.
     */
    private boolean menuOpen;
    /**
     * Track ids offered by the menu for selection 0 and 1. They stay -1 until event 112 stores
     * them.
     */
    private int optionA;
    private int optionB;
    /**
     * Menu choice: 0 takes optionA and 1 takes optionB. It starts at 1 and is not reset when a
     * later menu opens on the same instance, so the previous choice carries over.
     */
    private int selection;
  
    /**
     * Leaves the track unloaded with trackIndex -1. isPlaying is therefore false and isFinished
     * true until init runs.
     */
    public ScriptTrack() {
        this.trackIndex = -1;
        this.owner = null;
        this.needsReset = false;
        this.skipRequested = false;
        this.nextTrack = -1;
        this.flagMask = 0;
        this.currentBranch = -1;
        this.branchDone = false;
        this.selection = 1;
        this.menuOpen = false;
        this.optionA = -1;
        this.optionB = -1;
    }
    
    /**
     * Loads track trackIdx and rewinds every command to its starting offset. trackIdx must be a
     * valid index into GameEngine.trackData, because an index of -1 makes the array access throw.
     * step ends at -1, so the track stays idle until reset. looping, modal and needsReset are
     * cleared, so nothing from a previous run carries over.
     */
    private void init(int trackIdx, final Unit owner) {
        this.owner = owner;
        // Starting the counter full lets the first update after reset take a step at once.
        this.frameCounter = 62;
        this.step = -1;
        this.needsReset = false;
        this.looping = false;
        this.modal = false;
        // These byte arrays belong to GameEngine and are shared by every instance playing this
        // track. Only offsets belongs to this instance.
        final byte[][] commands = GameEngine.trackData[trackIdx];
        this.offsets = new int[commands.length];
        for (int i = 0; i < commands.length; ++i) {
            final byte[] cmd = commands[i];
            // the last two bytes of each command hold its starting offset
            final int low = cmd[cmd.length - 2] & 0xFF;
            // Little-endian, low byte first. For example, trailing bytes 5 and 1 give (1 << 8) + 5
            // = 261.
            this.offsets[i] = ((cmd[cmd.length - 1] & 0xFF) << 8) + low;
        }
        this.trackIndex = trackIdx;
    }

    /**
     * Rebinds the first object-layer (type 2) command of the track with id trackId to uid
     * newValue. It writes into the shared track data, so later loads of that track see the change.
     * Returns false when the id is unknown, when the track has no type 2 command, or when the unit
     * currently bound has a mover. Only the first type 2 command is checked.
     */
    public static boolean setRefValue(int trackId, int newValue) {
        int idx = indexOfTrack(trackId);
        if (idx < 0) return false;
        byte[][] commands = GameEngine.trackData[idx];
        for (int i = 0; i < commands.length; i++) {
            byte[] cmd = commands[i];
            if (cmd[0] == 2) {
                // Reads the bound uid as an unsigned little-endian 16-bit value. For example,
                // bytes 21 and 39 give 21 + 39 * 256 = 10005.
                Unit unit = GameEngine.findObject((cmd[2] & 255) + ((cmd[3] & 255) << 8));
                if (unit != null && unit.hasMover()) {
                    return false;
                }
                // Stores newValue little-endian, and only its low 16 bits are kept. So 10005 is
                // written as 21 and then 39.
                cmd[2] = (byte) newValue;
                cmd[3] = (byte) (newValue >> 8);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies one actor command; event 100 and event 26 both call it. Commands 0 to 8 are handled,
     * and any other value does nothing. Most flag commands toggle, setting the bit when it is
     * clear and clearing it when it is set, so running one twice restores the unit.
     */
    private static void applyActorCommand(Unit unit, int command, int arg) {
        switch (command) {
            case 0:
                // A negative arg leaves the Y position unchanged.
                if(arg >= 0) {
                unit.setPosY(arg);
                }
                break;
            case 1:
                // arg picks which flag toggles. refreshActor runs after any arg, including an
                // unhandled one.
                switch (arg) {
                    case 0:
                        if (!unit.hasFlag(2048)) {
                            unit.addFlag(2048);
                        } else {
                            unit.removeFlag(2048);
                        }
                        break;
                    case 1:
                        if (!unit.hasFlag(16)) {
                            unit.addFlag(16);
                        } else {
                            unit.removeFlag(16);
                        }
                        break;
                    case 2:
                        // Flag 32 decides the direction: when it is clear the unit is deactivated,
                        // and when it is set the unit is reactivated.
                        if (!unit.hasFlag(32)) {
                            unit.deactivate();
                        } else {
                            unit.reactivate();
                        }
                        break;
                    case 3:
                        if (!unit.hasFlag(64)) {
                            unit.addFlag(64);
                        } else {
                            unit.removeFlag(64);
                        }
                        break;
                    case 4:
                        // Reactivates the unit and then adds flags 4 and 8 (together 12). Unlike
                        // the other args, this one does not toggle.
                        unit.reactivate();
                        unit.addFlag(12);
                        break;
                    case 5:
                        // Adds flag 131072 and marks the unit dirty. This command does not remove
                        // the flag.
                        unit.addFlag(131072);
                        unit.dirty = true;
                        break;
                }
                GameEngine.refreshActor(unit);
                break;
            case 2:
                unit.finish();
                GameEngine.removeUnit(unit);
                break;
            case 3:
                // Toggles bit 0x200 on the flags field directly instead of going through addFlag
                // and removeFlag; 0xFFFFFDFF is ~0x200. Commands 6 and 7 clear and set the same
                // bit, written as 512.
                if ((unit.flags & 0x200) == 0) {
                    unit.flags |= 0x200;
                } else {
                    unit.flags &= 0xFFFFFDFF;
                }
                break;
            case 4:
                // The same toggle for bit 0x400; 0xFFFFFBFF is ~0x400.
                if ((unit.flags & 0x400) == 0) {
                    unit.flags |= 0x400;
                } else {
                    unit.flags &= 0xFFFFFBFF;
                }
                break;
            case 5:
                // Any positive arg activates the unit, and 0 or less deactivates it.
                unit.setActive(arg > 0);
                break;
            case 6:
                unit.removeFlag(512);
                break;
            case 7:
                unit.addFlag(512);
                break;
            case 8:
                // Saves the current animation, sets -1, and then sets the saved id back, so
                // setAnim sees a change even though the animation ends up the same.
                final int anim = unit.getAnim();
                unit.setAnim(-1,1);
                unit.setAnim(anim,1);
                break;
        }
    }
    
    /**
     * Linear search that maps a track id to its index in GameEngine.trackIds, and so in trackData.
     * Returns the first match, or -1 when the id is absent.
     */
    public static int indexOfTrack(final int trackId) {
        for (int i = 0; i < GameEngine.trackIds.length; ++i) {
            if (GameEngine.trackIds[i] == trackId) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Loads a track by index with no owner. It does not play yet, because step stays -1 until
     * reset is called.
     */
    public final void start(final int trackIdx) {
        this.init(trackIdx, null);
    }

    /**
     * Runs one frame of the track for tick elapsed time. With the menu open it only handles menu
     * input. Otherwise, unless paused without skipping, it takes a step when frameCounter reaches
     * 62. A step walks every unfinished command: it resolves the command's unit, reads the block
     * at its offset, runs the events, moves the camera or unit, and advances the offset once the
     * key step is reached. A fully exhausted track is stopped, and a queued nextTrack is loaded
     * and reset at the end.
     */
    public final void update(final int tick) {
        // Track id confirmed from the menu in this call. It stays -1 when no choice is confirmed.
        int selected_track = -1;

        if (menuOpen) {
            // Key mask 12288 flips the choice between 0 and 1.
            if (GameEngine.isKeyPressed(12288)) {
                selection = selection == 1 ? 0 : 1;
            }

            // Key mask 49184 confirms the choice: it plays sound 25, closes the menu and takes
            // optionA or optionB according to selection.
            if (GameEngine.isKeyPressed(49184)) {
                GameEngine.playSound(25);

                if (selection == 0) {
                    selected_track = optionA;
                    menuOpen = false;
                } else {
                    selected_track = optionB;
                    menuOpen = false;
                }
            }

            // Only ids from 1 to 59999 start a track. Any other confirmed choice just closes the
            // menu, and this track resumes stepping on the next update.
            if (selected_track > 0 && selected_track < 60000) {
                // The old active track, which may be this instance, is stopped first. The new one
                // is loaded by id and reset so it plays from step 0, and Unit.freezeTimer is
                // zeroed.
                if (GameEngine.activeTrack != null) {
                    GameEngine.activeTrack.stop();
                    GameEngine.activeTrack = null;
                }
                GameEngine.activeTrack = new ScriptTrack();
                int idx = ScriptTrack.indexOfTrack(selected_track);
                GameEngine.activeTrack.init(idx, null);
                GameEngine.activeTrack.reset();
                Unit.freezeTimer = 0;
            }
        }
        else if (!this.paused || this.skipping) {
            this.nextTrack = -1;
            // Carries a unit resolved by an event 34 to 36 into the shared parameter handling
            // below. It starts as null on each update.
            Unit linkedUnit = null;
            // The skip key only works after event 12 has set skipRequested. From then on, each
            // update takes a step.
            if (this.skipRequested && (GameEngine.isKeyPressed(65536))) {
                GameEngine.playSound(24);
                this.skipping = true;
                GameEngine.onCutsceneSkipped();
            }
            // Steps only for a loaded track at step 0 or more. init alone leaves step at -1, and
            // stop leaves it at -2.
            if (this.trackIndex >= 0 && this.step >= 0) {
                final byte[][] commands = GameEngine.trackData[this.trackIndex];
                // The step being executed. step is incremented right away, but all key-step tests
                // below compare against this saved value.
                final short currentStep = this.step;
                // Pacing example with tick 40 and frameCounter 62: this call steps and leaves 62 -
                // 62 + 40 = 40. The next call only adds 40, giving 80. The call after that steps
                // and leaves 80 - 62 + 40 = 58. While skipping, a step is taken even below 62, so
                // the counter can go negative until init sets it back to 62.
                if (this.skipping || this.frameCounter >= 62) {
                    this.frameCounter -= 62;
                    this.frameCounter += tick;
                    ++this.step;
                    // Cleared by any command whose offset is still below its trailing two bytes.
                    // If it is still true after the loop, every command is exhausted.
                    boolean isFinished = true;
                    for (int i = 0; i < commands.length; ++i) {
                        // unit is resolved per command. A camera command leaves it null, so
                        // unit-based events and moves inside a camera command have no unit to act
                        // on.
                        Unit unit = null;
                        final byte[] cmd = commands[i];
                        // A command whose offset has reached its trailing two bytes is exhausted
                        // and skipped entirely.
                        if (this.offsets[i] < cmd.length - 2) {
                            final byte type = cmd[0];
                            switch (type) {
                            // Camera command. While it still has blocks, it sets control mode 2
                            // and cameraScripted on every step, and it marks needsReset so stop
                            // gives control back.
                            case 1: {
                                    GameEngine.setControlMode(2);
                                    this.needsReset = true;
                                    GameEngine.cameraScripted = true;
                                    break;
                                }
                            case 2: {
                                    // Unsigned little-endian uid from bytes 2 and 3. The owner,
                                    // when set, takes its place.
                                    final int uid = (cmd[2] & 255) + ((cmd[3] & 255) << 8);

                                   if (this.owner != null) {
                                        unit = this.owner;
                                    }
                                    else if (uid >= 10000) {
                                        unit = Unit.findByUid(uid);
                                        if (unit == null) {
                                            unit = GameEngine.findDynamicActor(uid);
                                        }
                                    }
                                    else {
                                        unit = GameEngine.getActor(uid);
                                    }
                                    // On step 0 the unit's two low flag bits are cleared;
                                    // 0xFFFFFFFC is ~3.
                                    if (currentStep == 0) {
                                        if(unit != null) {
                                             unit.flags &= 0xFFFFFFFC;
                                        }
                                    }
                                    // A missing unit is only logged. The command's block is still
                                    // parsed and its offset still advances, with unit-based events
                                    // skipped.
                                    if (unit == null) {
                                        GLLib.debugPrint(new StringBuffer().append("unknow uid=").append(uid).append(" in CTRACK OBJ LAYER").toString());
                                    }
                                    break;
                                }
                            case 3: {
                                    // SI ids pack three values: the signed 16-bit value from bytes
                                    // 2 and 3 in the high half, the track index from bit 8 up, and
                                    // the command index in the low byte. For example, value 5,
                                    // track index 3 and command 2 give (5 << 16) + (3 << 8) + 2 =
                                    // 328450. Values of 32768 or more turn negative through the
                                    // short cast.
                                    final int uid = ((short)((cmd[2] & 255) + ((cmd[3] & 255) << 8)) << 16) + (this.trackIndex << 8) + i;
                                    if (this.owner != null) {
                                        unit = this.owner;
                                    }
                                    else {
                                        unit = GameEngine.getActor(uid);
                                    }
                                    if (unit == null) {
                                        GLLib.debugPrint(new StringBuffer().append("unknow uid=").append(uid).append(" in SI").toString());
                                    }
                                    break;
                                }
                            }
                            // Block layout at the offset: a 2-byte little-endian key step, a
                            // 1-byte event count, and then that many events, each a type byte
                            // followed by its parameters.
                            int index = this.offsets[i];
                            final short keyStep = (short)((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8));
                            ++index;
                            ++index;
                            final byte eventCount = cmd[index];
                            int eventIdx = 0;
                            // Key step of a move event in this block that has not been passed yet.
                            // It stays -1 when there is no such move, and then no camera or unit
                            // motion is applied for this command.
                            short endStep = -1;
                            int targetX = 0;
                            int targetY = 0;
                            ++index;
                            // Events are read in order. Each branch below must advance index by
                            // exactly its parameter size, or every later event in the block is
                            // misread.
                            while (eventIdx < eventCount) {
                                byte seqType = cmd[index++];
                                // Types 100 and up get a fixed parameter size from
                                // GameEngine.eventParamSize and are skipped in one jump. Lower
                                // types read their own parameters and move index themselves.
                                if (seqType >= 100) {
                                    final int paramSize = GameEngine.eventParamSize(seqType);

                                    // parameters are read in place; the index advances by paramSize afterwards
                                    if ((this.currentBranch >= 0 && seqType == 110) || currentStep == keyStep) {
                                        switch (seqType) {
                                            case 100: {
                                                // The parameters are three little-endian shorts:
                                                // uid, command and argument. For example, bytes 7,
                                                // 0, 1, 0, 3, 0 give uid 7, command 1 and arg 3,
                                                // which toggles flag 64 on actor 7.
                                                final short uid = (short) ((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8));
                                                final short actorCommand = (short) ((cmd[index + 2] & 255) + ((cmd[index + 3] & 255) << 8));
                                                final short actorArg = (short) ((cmd[index + 4] & 255) + ((cmd[index + 5] & 255) << 8));
                                                final Unit target = GameEngine.getActor(uid);
                                                if (target != null) {
                                                    applyActorCommand(target, actorCommand, actorArg);
                                                    break;
                                                }
                                                break;
                                            }
                                            case 102: {
                                                final short uid = (short) ((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8));
                                                // one padding byte follows the uid
                                                final short dialogX = (short) ((cmd[index + 3] & 255) + ((cmd[index + 4] & 255) << 8));
                                                final short dialogY = (short) ((cmd[index + 5] & 255) + ((cmd[index + 6] & 255) << 8));
                                                final short textId = (short) ((cmd[index + 7] & 255) + ((cmd[index + 8] & 255) << 8));
                                                final Unit speaker = GameEngine.getActor(uid);
                                                // prepareDialog runs before the speaker check,
                                                // whether or not the speaker exists.
                                                GameEngine.prepareDialog(16, true, true);
                                                // With no speaker, the global dialog is freed and
                                                // dropped, and a new one is shown only when not
                                                // skipping. With a speaker, its previous animator is
                                                // freed and replaced, even while skipping.
                                                if (speaker == null) {
                                                    if (GameEngine.globalDialog != null) {
                                                        GameEngine.globalDialog.free();
                                                        GameEngine.globalDialog.clearWidgets();
                                                        GameEngine.globalDialog = null;
                                                    }
                                                    if (!this.skipping) {
                                                        (GameEngine.globalDialog = new Animation2()).show(GameEngine.fonts[3], dialogX, dialogY, textId);
                                                    }
                                                }
                                                else {
                                                    if (speaker.animator != null) {
                                                        speaker.animator.free();
                                                        speaker.animator = null;
                                                    }
                                                    (speaker.animator = new Animation2()).show(GameEngine.fonts[3], dialogX, dialogY, textId);
                                                }
                                                break;
                                            }
                                            case 106: {
                                                // Mode 1 opens panelId with no item selected. Any
                                                // other mode closes the current panel and ignores
                                                // panelId.
                                                final short mode = (short) ((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8));
                                                final short panelId = (short) ((cmd[index + 2] & 255) + ((cmd[index + 3] & 255) << 8));
                                                if (mode == 1) {
                                                    GameEngine.openPanel(panelId);
                                                    GameEngine.selectPanelItem(-1);
                                                }
                                                else {
                                                    GameEngine.closePanel();
                                                }
                                                break;
                                            }
                                            case 108: {
                                                final short uid = (short) ((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8));
                                                final short value = (short) ((cmd[index + 2] & 255) + ((cmd[index + 3] & 255) << 8));
                                                // A missing actor is passed over silently, unlike
                                                // the logged lookups of object and SI commands.
                                                final Unit target = GameEngine.getActor(uid);
                                                if (target != null) {
                                                    GameEngine.setActorTarget(target, value);
                                                }
                                                break;
                                            }
                                            case 109: {
                                                // Starts a quick-time branch. The branch number
                                                // gives both the key mask 1 << branch and the
                                                // companion id branch + 111; for example, branch 3
                                                // gives mask 8 and companion 114.
                                                int branch = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                                this.currentBranch = branch;
                                                this.flagMask = 1 << branch;
                                                // When attachCompanion succeeds, the companion is
                                                // linked and placed at screen point (240, 160).
                                                // branchDone is cleared either way.
                                                if(GameEngine.player.attachCompanion(this.currentBranch+111, GameEngine.player.posX, GameEngine.player.posY)) {
                                                    GameEngine.player.updateLinked();
                                                    GameEngine.player.companion.screenX = 240;
                                                    GameEngine.player.companion.screenY = 160;
                                                    GameEngine.player.companion.restoreScreenPos();
                                                }
                                                this.branchDone = false;
                                                // Only a mask of 32 (branch 5) changes here: it
                                                // becomes 16416, which is 32 plus 16384. Masks 1024
                                                // to 8192 stay as computed, and other branches keep
                                                // 1 << branch.
                                                if (this.flagMask == 1024) {
                                                    this.flagMask = 1024;
                                                }
                                                else if (this.flagMask == 2048) {
                                                    this.flagMask = 2048;
                                                }
                                                else if (this.flagMask == 4096) {
                                                    this.flagMask = 4096;
                                                }
                                                else if (this.flagMask == 8192) {
                                                    this.flagMask = 8192;
                                                }
                                                else if (this.flagMask == 32) {
                                                    this.flagMask = 16416;
                                                }
                                                break;
                                            }
                                            case 110: {
                                                // Both are unsigned 16-bit track ids. Only values
                                                // from 1 to 59999 cause a switch, so 0 or 60000 and
                                                // up end the branch without replacing the track.
                                                int successTrack = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                                int failTrack = (cmd[index + 2] & 255) + ((cmd[index + 3] & 255) << 8);
                                                // While a branch is pending, the companion is
                                                // re-attached on each step. Its screen position is
                                                // set outside the success check, so the position is
                                                // applied whenever this block runs.
                                                if (!this.branchDone && this.currentBranch >= 0) {
                                                    if(GameEngine.player.attachCompanion(this.currentBranch+111, GameEngine.player.posX, GameEngine.player.posY)) {
                                                        GameEngine.player.updateLinked();
                                                    }
                                                    GameEngine.player.companion.screenX = 240;
                                                    GameEngine.player.companion.screenY = 160;
                                                    GameEngine.player.companion.restoreScreenPos();
                                                }
                                                // Keys are polled only before the key step and only
                                                // for branches 0 to 9. The right mask marks success
                                                // and ends the branch. Key mask 32426 instead sets
                                                // branch 10, which stops further polling and leaves
                                                // branchDone false, so the fail track follows.
                                                if (currentStep < keyStep && this.currentBranch < 10 && !this.branchDone) {
                                                    if (GameEngine.isKeyPressed(this.flagMask)) {
                                                        this.branchDone = true;
                                                        this.currentBranch = -1;
                                                        GameEngine.player.releaseLinked();
                                                    }
                                                    else if (GameEngine.isKeyPressed(32426)) {
                                                        this.branchDone = false;
                                                        this.currentBranch = 10;
                                                        GameEngine.player.releaseLinked();
                                                    }
                                                }
                                                // At the key step the companion link is released. At
                                                // most one of the two tracks then replaces the
                                                // active one, chosen by branchDone and by the id
                                                // being in range.
                                                if (currentStep == keyStep) {
                                                    GameEngine.player.releaseLinked();
                                                    if (this.branchDone) {
                                                        if (successTrack > 0 && successTrack < 60000) {
                                                            if (GameEngine.activeTrack != null) {
                                                                GameEngine.activeTrack.stop();
                                                                GameEngine.activeTrack = null;
                                                            }
                                                            this.currentBranch = -1;
                                                            GameEngine.activeTrack = new ScriptTrack();
                                                            int idx = ScriptTrack.indexOfTrack(successTrack);
                                                            GameEngine.activeTrack.init(idx, null);
                                                            GameEngine.activeTrack.reset();
                                                            Unit.freezeTimer = 0;
                                                        }
                                                    }
                                                    else if (failTrack > 0 && failTrack < 60000) {
                                                        if (GameEngine.activeTrack != null) {
                                                            GameEngine.activeTrack.stop();
                                                            GameEngine.activeTrack = null;
                                                        }
                                                        this.currentBranch = -1;
                                                        GameEngine.activeTrack = new ScriptTrack();
                                                        int idx = ScriptTrack.indexOfTrack(failTrack);
                                                        GameEngine.activeTrack.init(idx, null);
                                                        GameEngine.activeTrack.reset();
                                                        Unit.freezeTimer = 0;
                                                    }
                                                }
                                                break;
                                            }
                                            case 111: {
                                                // the looked-up actor is not used
                                                GameEngine.getActor((short) ((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8)));
                                                break;
                                            }
                                            case 112: {
                                                int firstOption = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                                int secondOption = (cmd[index + 2] & 255) + ((cmd[index + 3] & 255) << 8);
                                                // Stores both track ids and opens the menu. The rest
                                                // of this step still runs, and from the next update
                                                // the track takes no steps until a choice is
                                                // confirmed.
                                                optionA = firstOption;
                                                optionB = secondOption;
                                                menuOpen = true;
                                                break;
                                            }
                                            case 114: {
                                                if (!this.skipping) {
                                                    // Sound ids are offset by 14, so parameter 3 plays
                                                    // sound 17. No sound plays while skipping.
                                                    GameEngine.playSound((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8) + 14);
                                                }
                                                break;
                                            }
                                            case 115: {
                                                int effectId = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                                int secondArg = (cmd[index + 2] & 255) + ((cmd[index + 3] & 255) << 8);
                                                int thirdArg = (cmd[index + 4] & 255) + ((cmd[index + 5] & 255) << 8);
                                                // The third parameter is passed before the second:
                                                // parameters 9, 1, 2 call triggerEffect(9, 2, 1).
                                                GameEngine.triggerEffect(effectId, thirdArg, secondArg);
                                                break;
                                            }
                                            case 116: {
                                                int musicId = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);

                                                // All sounds stop before the music is loaded with a
                                                // second argument of 1 and started.
                                                GameEngine.stopAllSounds(0);

                                                GameEngine.loadSound(musicId, 1);
                                                GameEngine.playMusic(musicId);
                                                new StringBuffer().append("--------play music:---------").append(musicId).toString();
                                                break;
                                            }
                                            case 117: {
                                                GameEngine.stopAllSounds(0);
                                                GameEngine.playMusic(-1);
                                                break;
                                            }
                                        }
                                    }
                                    // index moves past the parameters whether or not the event
                                    // fired, which keeps it aligned with the next event type.
                                    index += paramSize;
                                    // Event 110 at its key step ends the whole update here,
                                    // whether or not a switch happened. It may have stopped this
                                    // track and replaced GameEngine.activeTrack, so no further
                                    // commands, offset updates, finish check or nextTrack switch
                                    // are processed for this instance in this call.
                                    if (seqType == 110 && currentStep == keyStep) {
                                        return;
                                    }
                                }
                                else {
                                    switch (seqType) {
                                        // Move events: two signed shorts give the target X and Y.
                                        // They steer the command toward the target on each step up
                                        // to the key step. After that, the values are still read
                                        // but have no effect.
                                        case 11: case 12:
                                        case 21:
                                        case 31:
                                        case 41: {
                                            short posX = (short) ((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8));
                                            index += 2;
                                            short posY = (short) ((cmd[index] & 255) + ((cmd[index + 1] & 255) << 8));
                                            index += 2;
                                            if (currentStep <= keyStep) {
                                                // Type 12 subtracts 240 and 160, so 500, 400 becomes
                                                // 260, 240.
                                                if (seqType == 12) {
                                                    targetX = posX - 240;
                                                    targetY = posY - 160;
                                                }
                                                else {
                                                    targetX = posX;
                                                    targetY = posY;
                                                }
                                                // Types 11 and 12 clamp the target to worldBounds[7]
                                                // to [8] on X and to worldBounds[9] to [10] on Y.
                                                if (seqType == 11 || seqType == 12) {
                                                    targetX = GameEngine.clamp(targetX, GameEngine.worldBounds[7], GameEngine.worldBounds[8]);
                                                    targetY = GameEngine.clamp(targetY, GameEngine.worldBounds[9], GameEngine.worldBounds[10]);
                                                }
                                                // Recording the key step switches on the motion
                                                // applied after this command's events are read.
                                                endStep = keyStep;
                                                break;
                                            }
                                            break;
                                        }
                                        case 22:
                                        case 32:
                                        case 42: {
                                            // Animation events apply once the key step is reached
                                            // or passed. A kind 40 unit also calls alignFacing,
                                            // and a unit with a sprite has its frameTime set to
                                            // 62.
                                            if (keyStep <= currentStep) {
                                                final short animId = GLLib.readShortAt(cmd, index);
                                                if (unit != null) {
                                                    unit.setAnim(animId, -1);
                                                    if (unit.kind == 40) {
                                                        unit.alignFacing();
                                                    }
                                                    if (unit.sprite != null) {
                                                        unit.sprite.frameTime = 62;
                                                    }
                                                }
                                            }
                                            // The 2-byte parameter is skipped even when the event
                                            // did not apply, so parsing stays aligned.
                                            index += 2;
                                            break;
                                        }
                                        case 23:
                                        case 43: {
                                            if (keyStep <= currentStep) {
                                                // A 32-bit little-endian mask, OR'd into the unit's
                                                // flags and then passed on through syncFlagsToBody.
                                                // For example, bytes 0, 2, 0, 0 give 512.
                                                final int mask = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8) + ((cmd[index + 2] & 255) << 16) + ((cmd[index + 3] & 255) << 24);
                                                if (unit != null) {
                                                    unit.flags |= mask;
                                                    unit.syncFlagsToBody();
                                                }
                                            }
                                            index += 4;
                                            break;
                                        }
                                        case 24: case 44: {
                                            if (keyStep <= currentStep) {
                                                // Reads the same kind of 32-bit mask and clears
                                                // those bits from the flags. No sync call follows in
                                                // this case.
                                                final int mask = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8) + ((cmd[index + 2] & 255) << 16) + ((cmd[index + 3] & 255) << 24);
                                                if (unit != null) {
                                                    unit.flags &= ~mask;
                                                }
                                            }
                                            index += 4;
                                            break;
                                        }
                                        case 26: {
                                            // An actor command with its own two shorts. It is
                                            // applied to this command's unit only on the exact key
                                            // step, while the parameters are consumed on every
                                            // read.
                                            int cmdType = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                            index += 2;
                                            int cmdArg = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                            index += 2;
                                            if (keyStep == currentStep) {
                                                if (unit != null) {
                                                    applyActorCommand(unit, cmdType, cmdArg);
                                                }
                                            }
                                            break;
                                        }
                                        case 34: 
                                        case 35: 
                                        case 36: {
                                            // Events 34 to 36 first read a uid and resolve
                                            // linkedUnit, with the owner taking priority over the
                                            // lookup. They then fall through to the shared
                                            // parameter reading below.
                                            final int uid = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                            index += 2;
                                            if (this.owner != null) {
                                                linkedUnit = this.owner;
                                            }
                                            else {
                                                linkedUnit = GameEngine.getActor(uid);
                                            }
                                        }
                                        case 37:
                                        case 38:
                                        case 39: {
                                            // 34..39 carry one to three parameters
                                            int paramCount = seqType - 34;
                                            // The modulo gives both runs the same counts: 34 and
                                            // 37 take 1 parameter, 35 and 38 take 2, and 36 and 39
                                            // take 3. For example, 38 - 34 = 4 and 4 % 3 + 1 = 2.
                                            paramCount = paramCount % 3 + 1;
                                            int eventId = -1;
                                            if (paramCount >= 1) {
                                                // Parameters are read as unsigned 16-bit values, so
                                                // a negative value arrives as 65535; events 13 and
                                                // 21 turn that back into -1.
                                                eventId = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                                index += 2;
                                            }
                                            int firstArg = -1;
                                            if (paramCount >= 2) {
                                                firstArg = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                                index += 2;
                                            }
                                            int secondArg = -1;
                                            if (paramCount >= 3) {
                                                secondArg = (cmd[index] & 255) + ((cmd[index + 1] & 255) << 8);
                                                index += 2;
                                            }

                                            // When an event 34 to 36 resolved a unit, linkedUnit
                                            // is cleared here and the event does nothing more, so
                                            // those events run only when the lookup gave null.
                                            // Events 37 to 39 reach this point with linkedUnit
                                            // null, because every earlier set was cleared within
                                            // the same event.
                                            if (linkedUnit != null) {
                                                linkedUnit = null;
                                            }
                                            else if (currentStep <= keyStep && paramCount == 3 && eventId == 8) {
                                                unit = GameEngine.getActor(firstArg);
                                                // Example: attrs[33] is 50, the target is 100 and
                                                // the key step is 4. Step 0 adds 50 / 5 = 10, step 1
                                                // adds 40 / 4 = 10, and so on, until step 4 adds the
                                                // last 10 with a divisor of 1. The attribute changed
                                                // depends on the kind: 33 for kind 0, 1 for kind 8
                                                // and 4 for kind 4.
                                                final int interval = keyStep - currentStep + 1;
                                                if (unit != null && unit.kind == 0) {
                                                    unit.attrs[33] += (secondArg - unit.attrs[33]) / interval;
                                                }
                                                else if (unit != null && unit.kind == 8) {
                                                    unit.attrs[1] += (secondArg - unit.attrs[1]) / interval;
                                                }
                                                else if (unit != null && unit.kind == 4) {
                                                    unit.attrs[4] += (secondArg - unit.attrs[4]) / interval;
                                                }
                                                else {
                                                    GLLib.debugPrint("Wrong Event---SetTeamMateScale");
                                                }
                                            }
                                            else if (currentStep <= keyStep && paramCount == 3 && eventId == 27) {
                                                // Event 27 eases GameEngine.overlayLevel toward
                                                // firstArg with the same divisor, so it also arrives
                                                // on the key step.
                                                GameEngine.overlayLevel += (firstArg - GameEngine.overlayLevel) / (keyStep - currentStep + 1);
                                            }
                                            else if (keyStep == currentStep) {
                                                if (paramCount == 1) {
                                                    switch (eventId) {
                                                        case 1: {
                                                            // Marks the track so that stop reloads it instead of
                                                            // ending it.
                                                            this.looping = true;
                                                            break;
                                                        }
                                                        case 2: {
                                                            GameEngine.beginCutscene();
                                                            // When this instance is the active track, the
                                                            // player's velocity is zeroed as well.
                                                            if (GameEngine.activeTrack != null && GameEngine.activeTrack == this) {
                                                                GameEngine.player.velX = 0;
                                                                GameEngine.player.velY = 0;
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            GameEngine.endCutscene();
                                                            break;
                                                        }
                                                        case 4: {
                                                            // Gives control back unless the player is in state
                                                            // 24 or 74. The target and motion are cleared,
                                                            // control mode 1 is set, the camera offset is set to
                                                            // (-4, -2) when the state is 126, and the player is
                                                            // reset.
                                                            if (GameEngine.player.state != 24 && GameEngine.player.state != 74) {
                                                                GameEngine.player.target = null;
                                                                GameEngine.player.clearMotion();
                                                                GameEngine.setControlMode(1);
                                                                if (GameEngine.player.state == 126) {
                                                                    GameEngine.setCameraOffset(-4, -2, false);
                                                                }
                                                                GameEngine.player.reset();
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 5: {
                                                            GameEngine.hideInterface();
                                                            break;
                                                        }
                                                        case 6: {
                                                            GameEngine.showInterface();
                                                            break;
                                                        }
                                                        case 7: {
                                                            // This toggles, so running it twice restores the old
                                                            // value; event 10 works the same way on modal.
                                                            GameEngine.godMode = !GameEngine.godMode;
                                                            break;
                                                        }
                                                        case 8: {
                                                            GameEngine.beginSequence();
                                                            GameEngine.sequenceActive = true;
                                                            break;
                                                        }
                                                        case 9: {
                                                            GameEngine.endSequence();
                                                            break;
                                                        }
                                                        case 10: {
                                                            this.modal = !this.modal;
                                                            break;
                                                        }
                                                        case 12: {
                                                            // From the next update on, the skip key can start
                                                            // skipping.
                                                            this.skipRequested = true;
                                                            break;
                                                        }
                                                        case 13: {
                                                            GameEngine.player.respawn();
                                                            break;
                                                        }
                                                        case 14: {
                                                            if(GameEngine.player != null && GameEngine.player.target != null) {
                                                                  GameEngine.player.target = null;
                                                            }
                                                            break;
                                                        }
                                                        case 17: {
                                                            // Pauses the track from inside. update then does
                                                            // nothing unless skipping, until resume() is called.
                                                            this.paused = true;
                                                            break;
                                                        }
                                                        case 20: {
                                                            GameEngine.player.attrs[33] = 100;
                                                            break;
                                                        }
                                                        case 21: {
                                                            GameEngine.player.clearMotion();
                                                            break;
                                                        }
                                                        case 24: {
                                                            GameEngine.saveCheckpoint();
                                                            break;
                                                        }
                                                        case 25: {
                                                            GameEngine.cameraScripted = false;
                                                            break;
                                                        }
                                                        case 30: {
                                                            GameEngine.player.setControllable(false);
                                                            break;
                                                        }
                                                        case 33: {
                                                            GameEngine.player.setState(1);
                                                            break;
                                                        }
                                                        case 35: {
                                                            GameEngine.player.setState(9);
                                                            break;
                                                        }
                                                        case 36: {
                                                            GameEngine.stopAllSounds(0);
                                                            // All sounds stop before finishLevel runs.
                                                            GameEngine.finishLevel();
                                                            break;
                                                        }
                                                    }
                                                }
                                                else if (paramCount == 2) {
                                                    switch (eventId) {
                                                        case 1: {

                                                            // Maps firstArg 0 to 5 onto control modes 0, 1, 3,
                                                            // 5, 10 and 2. Other values leave the mode
                                                            // unchanged.
                                                            if (firstArg == 0) {
                                                                GameEngine.setControlMode(0);
                                                            }
                                                            else if (firstArg == 1) {
                                                                GameEngine.setControlMode(1);
                                                            }
                                                            else if (firstArg == 2) {
                                                                GameEngine.setControlMode(3);
                                                            }
                                                            else if (firstArg == 3) {
                                                                GameEngine.setControlMode(5);
                                                            }
                                                            else if (firstArg == 4) {
                                                                GameEngine.setControlMode(10);
                                                            }
                                                            else if (firstArg == 5) {
                                                                GameEngine.setControlMode(2);
                                                            }
                                                            break;
                                                        }
                                                        case 4: {
                                                            GameEngine.player.applyHit(null, firstArg, 0);
                                                            break;
                                                        }
                                                        case 5: {
                                                            GameEngine.setSceneMode(firstArg);
                                                            break;
                                                        }
                                                        case 6: {
                                                            if (GameEngine.scriptedActor != null) {
                                                                // Clears slot firstArg in three places: the scripted
                                                                // actor's bounds, GameEngine.savedSlots and bit
                                                                // firstArg of attrs[1]. For example, firstArg 3
                                                                // clears the bit with value 8. Nothing happens when
                                                                // there is no scripted actor.
                                                                GameEngine.scriptedActor.bounds[firstArg] = 0;
                                                                GameEngine.savedSlots[firstArg] = 0;
                                                                GameEngine.scriptedActor.attrs[1] &= ~(1 << firstArg);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 7: {
                                                            Unit.spawnOffset = firstArg;
                                                            break;
                                                        }
                                                        case 8: {
                                                            // Only 1 sets busy; every other value clears it.
                                                            Unit.busy = (firstArg == 1);
                                                            break;
                                                        }
                                                        case 9: {
                                                            GameEngine.setMission(firstArg);
                                                            break;
                                                        }
                                                        case 12: {
                                                            final Unit actor = GameEngine.getActor(firstArg);
                                                            // Only an actor of kind 6 has its state changed.
                                                            if (actor != null && actor.kind == 6) {
                                                                actor.changeState2(2);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 14: {
                                                            GameEngine.player.selectSlot(firstArg);
                                                            break;
                                                        }
                                                        case 15: {
                                                            GameEngine.hintsEnabled = (firstArg == 1);
                                                            break;
                                                        }
                                                        case 16: {
                                                            GameEngine.tutorialDone = true;
                                                            break;
                                                        }
                                                        case 19: {
                                                            if (firstArg == 1) {
                                                                // 1 starts a fade with arguments 0 and 127; any
                                                                // other value clears the fade.
                                                                GameEngine.fadeScreen(0, 127);
                                                                break;
                                                            }
                                                            GameEngine.clearScreenFade();
                                                            break;
                                                        }
                                                        case 21: {
                                                            final Unit actor = GameEngine.findObject(firstArg);
                                                            // A kind 1 object gets speed 37 when blocked and 5
                                                            // otherwise. Objects of other kinds are left alone.
                                                            if (actor != null && actor.kind == 1) {
                                                                if (actor.isBlocked()) {
                                                                    actor.setSpeed(37);
                                                                    break;
                                                                }
                                                                actor.setSpeed(5);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 25: {
                                                            GameEngine.setChapter(firstArg);
                                                            break;
                                                        }
                                                        case 26: {
                                                            GameEngine.addItem(firstArg);
                                                            break;
                                                        }
                                                        case 27: {
                                                            GameEngine.setLevel(firstArg);
                                                            break;
                                                        }
                                                        case 28: {
                                                            GameEngine.unlockLevel(firstArg);
                                                            break;
                                                        }
                                                        case 29: {
                                                            // Only a partner whose attrs[0] is above 0 is
                                                            // changed: 1 gives speed 2 and anything else gives
                                                            // 5.
                                                            if (GameEngine.partner != null && GameEngine.partner.attrs[0] > 0) {
                                                                if (firstArg == 1) {
                                                                    GameEngine.partner.setSpeed(2);
                                                                    break;
                                                                }
                                                                GameEngine.partner.setSpeed(5);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 30: {
                                                            GameEngine.player.setFastMode(firstArg == 1);
                                                            break;
                                                        }
                                                        case 31: {
                                                            GameEngine.showMessage(firstArg);
                                                            break;
                                                        }
                                                        case 33: {
                                                            GameEngine.hideMessage(firstArg);
                                                            break;
                                                        }
                                                        case 34: {
                                                            // Skipped entirely while GameEngine.actorsLocked is
                                                            // set.
                                                            if (!GameEngine.actorsLocked) {
                                                                final Unit actor = GameEngine.getActor(firstArg);
                                                                if (actor != null) {
                                                                    actor.reactivate();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 35: {
                                                            GameEngine.setAmbience(firstArg);
                                                            break;
                                                        }
                                                        case 36: {
                                                            // 0 turns autosave off, and any other value turns it
                                                            // on.
                                                            if (firstArg == 0) {
                                                                GameEngine.autoSave = false;
                                                                break;
                                                            }
                                                            GameEngine.autoSave = true;
                                                            break;
                                                        }
                                                        case 37: {
                                                            GameEngine.mapVisible = (firstArg != 0);
                                                            break;
                                                        }
                                                    }
                                                }
                                                else if (paramCount == 3) {
                                                    switch (eventId) {
                                                        case 0: {
                                                            if (!this.skipping) {
                                                                // Spawns type 46 with coordinates shifted left by 8,
                                                                // the same fixed-point scale used for unit moves;
                                                                // for example, 10 and 20 become 2560 and 5120.
                                                                // Nothing is spawned while skipping, and events 0
                                                                // and 1 differ only in the arguments after the
                                                                // position.
                                                                Unit.spawnUnit(46, firstArg << 8, secondArg << 8, 0, true, true, true, true, null);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 1: {
                                                            if (!this.skipping) {
                                                                Unit.spawnUnit(46, firstArg << 8, secondArg << 8, -1, false, true, false, true, null);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        // A firstArg of 0 or less replaces the global active
                                                        // track, and a secondArg of 0 or less only stops it.
                                                        // The skipping state carries over to the new track.
                                                        // When the control mode was 2 before the stop, control mode
                                                        // 2 is set again.
                                                        case 2: {
                                                            if (firstArg <= 0) {
                                                                final boolean wasSkipping = this.skipping;
                                                                // Both values are read before stop. stop clears
                                                                // skipping on the track it stops and, for a track
                                                                // that ran a camera command, changes the control
                                                                // mode.
                                                                final int restoreMode = (GameEngine.controlMode == 2) ? 1 : 0;
                                                                if (GameEngine.activeTrack != null) {
                                                                    GameEngine.activeTrack.stop();
                                                                    GameEngine.activeTrack = null;
                                                                }
                                                                if (secondArg > 0) {
                                                                    GameEngine.activeTrack = new ScriptTrack();
                                                                    int idx = ScriptTrack.indexOfTrack(secondArg);
                                                                    GameEngine.activeTrack.init(idx, null);
                                                                    GameEngine.activeTrack.reset();
                                                                    GameEngine.activeTrack.skipping = wasSkipping;
                                                                    Unit.resetPauseCount();
                                                                    if (restoreMode != 0) {
                                                                        GameEngine.setControlMode(2);
                                                                        break;
                                                                    }
                                                                    break;
                                                                }
                                                                break;
                                                            }
                                                            else {
                                                                // A positive firstArg targets that actor's own
                                                                // effect track instead of the global active track.
                                                                final Unit actor = GameEngine.getActor(firstArg);
                                                                if (actor != null) {
                                                                    // An existing effect that is a different track is
                                                                    // stopped first. An actor without an effect gets an
                                                                    // empty new instance.
                                                                    if (actor.effect != null) {
                                                                        if (actor.effect != this) {
                                                                            actor.effect.stop();
                                                                        }
                                                                    }
                                                                    else {
                                                                        actor.effect = new ScriptTrack();
                                                                    }
                                                                    if (secondArg > 0) {
                                                                        int idx = ScriptTrack.indexOfTrack(secondArg);
                                                                        // When the effect is this very track, the switch is
                                                                        // deferred through nextTrack until all commands have
                                                                        // been read. Calling init here would replace offsets
                                                                        // while the loop is still indexing into them.
                                                                        if (actor.effect == this) {
                                                                            this.nextTrack = idx;
                                                                            break;
                                                                        }
                                                                        actor.effect.init(idx, null);
                                                                        actor.effect.reset();
                                                                        break;
                                                                    }
                                                                    else {
                                                                        // A secondArg of 0 or less detaches the effect track
                                                                        // from the actor.
                                                                        actor.effect = null;
                                                                        break;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        }
                                                        case 3: {
                                                            GameEngine.shakeScreen();
                                                            break;
                                                        }
                                                        case 4: {
                                                            Unit.actionMode = firstArg;
                                                            Unit.pendingBonus = secondArg;
                                                            break;
                                                        }
                                                        case 5: {
                                                            if (!this.skipping) {
                                                                GameEngine.flashScreen();
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 6: {
                                                            if (GameEngine.hasPlayer()) {
                                                                // Events 6 and 7 add secondArg to slot firstArg's
                                                                // stock or subtract it. Both do nothing when there
                                                                // is no player.
                                                                GameEngine.player.addSlotStock(firstArg, secondArg);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 7: {
                                                            if (GameEngine.hasPlayer()) {
                                                                GameEngine.player.addSlotStock(firstArg, -secondArg);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 9: {
                                                            if (!this.skipping) {
                                                                GameEngine.showBanner(firstArg);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 10: {
                                                            // firstArg is multiplied by 1000 before it reaches
                                                            // startCountdown, so 30 becomes 30000.
                                                            Unit.countdownTime = firstArg * 1000;
                                                            GameEngine.startCountdown(Unit.countdownTime);
                                                            break;
                                                        }
                                                        case 11: {
                                                            GameEngine.setStat(4, 6, firstArg);
                                                            break;
                                                        }
                                                        case 12: {
                                                            final Unit actor = GameEngine.getActor(firstArg);
                                                            if (actor != null) {
                                                                if (actor.animator != null) {
                                                                    actor.animator.free();
                                                                    actor.animator = null;
                                                                    break;
                                                                }
                                                                break;
                                                            }
                                                            else {
                                                                GLLib.debugPrint("Wrong Event---ClearActorDialog");
                                                                break;
                                                            }
                                                        }
                                                        case 13: {
                                                            if (GameEngine.hasPlayer()) {
                                                                // 65535 is how -1 arrives through the unsigned
                                                                // reader.
                                                                if(firstArg == 65535) {
                                                                    firstArg = -1;
                                                                }
                                                                GameEngine.player.selectSlot(firstArg);
                                                                // When the selected slot has no entry, a free slot
                                                                // is found and assigned to it. The player is reset
                                                                // in either case.
                                                                if (GameEngine.player.lookupSlot(GameEngine.player.getSlot()) == -1) {
                                                                    int slot = GameEngine.player.lookupSlot(GameEngine.player.getSlot());
                                                                    if (slot == -1) {
                                                                        slot = GameEngine.player.findFreeSlot();
                                                                    }
                                                                    GameEngine.player.assignSlot(GameEngine.player.getSlot(), slot);
                                                                }
                                                                GameEngine.player.reset();
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 14: {
                                                            GameEngine.setRadarVisible(firstArg == 1);
                                                            break;
                                                        }
                                                        case 16: {
                                                            GameEngine.setWaypoint(firstArg, secondArg);
                                                            break;
                                                        }
                                                        case 17: {
                                                            GameEngine.setObjectiveMarker(firstArg == 1, secondArg);
                                                            break;
                                                        }
                                                        case 18: {
                                                            final Unit actor = GameEngine.getActor(firstArg);
                                                            // Affects kind 12 actors only. secondArg 0 swaps
                                                            // flag 2 for flag 1 in attrs[9], 1 swaps flag 1 for
                                                            // flag 2, 2 clears flag 4 and 3 sets flag 4. An
                                                            // actor in state 2 is then changed to state 1.
                                                            if (actor != null && actor.kind == 12) {
                                                                final int behaviorFlags = actor.attrs[9];
                                                                if (secondArg == 0) {
                                                                    actor.attrs[9] = Unit.withoutFlag(behaviorFlags, 2);
                                                                    actor.attrs[9] = Unit.withFlag(actor.attrs[9], 1);
                                                                }
                                                                else if (secondArg == 1) {
                                                                    actor.attrs[9] = Unit.withoutFlag(behaviorFlags, 1);
                                                                    actor.attrs[9] = Unit.withFlag(actor.attrs[9], 2);
                                                                }
                                                                else if (secondArg == 2) {
                                                                    actor.attrs[9] = Unit.withoutFlag(behaviorFlags, 4);
                                                                }
                                                                else if (secondArg == 3) {
                                                                    actor.attrs[9] = Unit.withFlag(behaviorFlags, 4);
                                                                }

                                                                if (actor.state == 2) {
                                                                    actor.changeState(1);
                                                                    break;
                                                                }
                                                                break;
                                                            }
                                                            else {
                                                                break;
                                                            }
                                                        }
                                                        case 19: {
                                                            final MapCell findSpriteById = Unit.findSpriteById(firstArg);
                                                            if (findSpriteById != null) {
                                                                findSpriteById.left = secondArg;
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 20: {
                                                            final MapCell findSpriteById = Unit.findSpriteById(firstArg);
                                                            // When the sprite exists, its left field becomes -1
                                                            // and the Unit.entries slot for that actor index is
                                                            // cleared.
                                                            int entryIndex = Unit.findActorIndex(firstArg);
                                                            if (findSpriteById != null) {
                                                                findSpriteById.left = -1;
                                                                Unit.entries[entryIndex] = null;
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 21: {
                                                            if (GameEngine.hasPlayer()) {
                                                                if(firstArg == 65535) {
                                                                    firstArg = -1;
                                                                }
                                                                GameEngine.player.setSecondaryStock(firstArg);
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        case 22: {
                                                            final Unit actor = GameEngine.getActor(firstArg);
                                                            if (actor != null) {
                                                                switch (actor.kind) {
                                                                    case 0: {
                                                                        // A kind 0 actor passes itself to attack with at
                                                                        // most attrs[4] - 1; for example, attrs[4] 10 and
                                                                        // secondArg 15 give 9. Other kinds pass secondArg
                                                                        // unchanged with different trailing arguments.
                                                                        if (secondArg >= actor.attrs[4]) {
                                                                            secondArg = actor.attrs[4] - 1;
                                                                        }
                                                                        actor.attack(actor, secondArg, 2, 0, 0, 8);
                                                                        break;
                                                                    }
                                                                    default: {
                                                                        actor.attack(actor, secondArg, 0, 0, 0, -1);
                                                                        break;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            else {
                                                                GLLib.debugPrint("Wrong Event---SetActorDamage");
                                                                break;
                                                            }
                                                        }
                                                        case 26: {
                                                            GameEngine.spawnPickup(firstArg, secondArg);
                                                            break;
                                                        }
                                                        case 29: {
                                                            // Camera target coordinates are shifted left by 8
                                                            // into fixed point.
                                                            GameEngine.setCameraTarget(firstArg << 8, secondArg << 8);
                                                            break;
                                                        }
                                                        case 30: {
                                                            GameEngine.setTrigger(firstArg, secondArg);
                                                            break;
                                                        }
                                                        case 31: {
                                                            GameEngine.linkActors(firstArg, secondArg);
                                                            break;
                                                        }
                                                        case 32: {
                                                            final Unit actor = GameEngine.getActor(firstArg);
                                                            // Affects kind 24 actors only. secondArg 0 sets
                                                            // attrs[11] to 0 and any other value sets it to -1,
                                                            // and attrs[8] and attrs[6] are zeroed either way.
                                                            if (actor != null && actor.kind == 24) {
                                                                if (secondArg == 0) {
                                                                    actor.attrs[11] = 0;
                                                                }
                                                                else {
                                                                    actor.attrs[11] = -1;
                                                                }
                                                                actor.attrs[8] = 0;
                                                                actor.attrs[6] = 0;
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                // a track switch ends processing of this track
                                                if (eventId == 2 && firstArg <= 0 && paramCount == 3) {
                                                    return;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                ++eventIdx;
                            }
                            // The offset moves past this block once its key step is reached or
                            // passed. Before that, the same block is read again on the next step,
                            // which is what lets moves and eased values progress.
                            if (keyStep == currentStep) {
                                this.offsets[i] = index;
                            }
                            else if (keyStep < currentStep) {
                                this.offsets[i] = index;
                            }
                            // A command that consumed its last block on this step already counts
                            // as finished on this same step.
                            if (this.offsets[i] < cmd.length - 2) {
                                isFinished = false;
                            }
                            // move the camera or the unit a share of the remaining distance
                            if (endStep >= 0) {
                                if (type == 1) {
                                    // Example: camera X is 0, the target is 100 and the key step
                                    // is 4. At step 0 the camera moves 100 / 5 = 20, at step 1 it
                                    // moves 80 / 4 = 20, and at step 4 the divisor is 1, so it
                                    // lands exactly. The camera offset is then added and the
                                    // result is clamped to the camera limits.
                                    int finalX = GameEngine.cameraX + (targetX - GameEngine.cameraX) / (endStep - currentStep + 1);
                                    final int finalY = GameEngine.cameraY + (targetY - GameEngine.cameraY) / (endStep - currentStep + 1);
                                    finalX = GameEngine.clamp(finalX + GameEngine.cameraOffsetX, GameEngine.cameraMinX, GameEngine.cameraMaxX);
                                    final int clampedY = GameEngine.clamp(finalY + GameEngine.cameraOffsetY, GameEngine.cameraMinY, GameEngine.cameraMaxY);
                                    GameEngine.setCameraPosition(finalX, clampedY);
                                }
                                else if (unit != null) {
                                    // Unit positions are fixed point with 8 fractional bits, so
                                    // the whole-unit gap is divided as for the camera and shifted
                                    // back. For example, posX 2560 (10), target 30 and divisor 4
                                    // give dx 5, and posX becomes 3840.
                                    final int dx = (targetX - (unit.posX >> 8)) / (endStep - currentStep + 1);
                                    final int dy = (targetY - (unit.posY >> 8)) / (endStep - currentStep + 1);
                                    unit.posX += (dx << 8);
                                    unit.posY += (dy << 8);
                                }
                            }
                        }
                    }
                    // With every command exhausted the track stops, and a looping track is
                    // restarted by that stop.
                    if (isFinished) {
                        this.stop();
                    }
                    // A switch queued by event 2 is applied last: this track stops, then loads the
                    // new index with no owner and plays from step 0.
                    if (this.nextTrack != -1) {
                        this.stop();
                        this.init(this.nextTrack, null);
                        this.reset();
                    }
                }
                else {
                    // No step is taken in this call; the tick is only banked.
                    this.frameCounter += tick;
                }
            }
        }
    }
    
    /**
     * Starts playback from step 0 and clears skipping. offsets and frameCounter are kept, so this
     * is meant to follow init on a freshly loaded track.
     */
    public final void reset() {
        this.skipping = false;
        this.step = 0;
    }
    
    /**
     * Ends the track by setting step to -2. For the active track it also drops the scripted actor
     * and whatever the player carries. A track that ran a camera command gives control back (mode
     * 6 in a vehicle, otherwise 1 unless the control mode is 10) and restores the saved slots.
     */
    public final void stop() {
        this.skipRequested = false;
        this.skipping = false;
        this.step = -2;
        if (GameEngine.activeTrack == this) {
            GameEngine.scriptedActor = null;
            if (GameEngine.player != null && GameEngine.player.isCarrying()) {

                GameEngine.player.carried = null;
            }
        }
        if (this.needsReset) {
            if (GameEngine.player != null && GameEngine.player.isArenaModeAlt()) {
                GameEngine.setControlMode(6);
            }
            else if (GameEngine.controlMode != 10) {
                GameEngine.setControlMode(1);
            }
            GameEngine.restoreSlots(GameEngine.savedSlots);
        }
        // Looping reloads the same track and owner. init clears looping again, so the new pass
        // loops only if event 1 runs in it. step is set to 0 here directly, so the track plays
        // without a separate reset.
        if (this.looping) {
            this.skipRequested = false;
            this.init(this.trackIndex, this.owner);
            this.step = 0;
        }
        else {
            // Otherwise offsets and owner are released. trackIndex stays, so isFinished reports
            // true through step -2.
            this.offsets = null;
            this.owner = null;
        }
    }
    
    /**
     * Stops stepping until resume is called. Has no effect on a track that is skipping.
     */
    public final void pause() {
        this.paused = true;
    }
    
    /**
     * Lets update step again. A track paused by event 17 also needs this call.
     */
    public final void resume() {
        this.paused = false;
    }
    
    /**
     * True only for a loaded track after reset and before stop. A freshly initialized track at
     * step -1 is neither playing nor finished.
     */
    public final boolean isPlaying() {
        return this.trackIndex >= 0 && this.step >= 0;
    }
    
    /**
     * True when no track was ever loaded or after stop. A looping track that stop restarted is not
     * finished.
     */
    public final boolean isFinished() {
        return this.trackIndex < 0 || this.step == -2;
    }

    /**
     * Draws string 6 at x 180 and string 7 at x 300, both at y 160 in font 3 with a last argument
     * of 3, while the active track's menu is open. It reads GameEngine.activeTrack rather than
     * this instance, so activeTrack must be set when it is called.
     */
    final void renderMenu(final Graphics g) {
        if (GameEngine.activeTrack.menuOpen) {
            GameEngine.fonts[3].drawText(g, GameEngine.getStringByIndex(6), 180, 160, 3);
            GameEngine.fonts[3].drawText(g, GameEngine.getStringByIndex(7), 300, 160, 3);
        }
    }
}
