/*
 * Plays scripted sequences stored in GameWorld.trackData. Each track is an array of byte layers,
 * and each layer holds records; a record carries a 16-bit step number, a command count and opcodes
 * with little-endian arguments. load reads each layer's start offset from its last two bytes.
 * resume sets the step counter to zero. update then advances one step per 62 units of accumulated
 * tick time, runs the records whose step has arrived, and moves positions, camera and parameters
 * toward records still ahead. A runner either sits in GameWorld.currentScript or in an actor's
 * effect2 slot; several opcodes stop the global runner and start a fresh one for a track id looked
 * up with indexOfTrack.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.graphics.Graphics;

/**
 * The runner's life is encoded in step. A value of -1 means loaded but waiting for resume, 0 and
 * up means playing, and -2 means stopped. trackIndex stays -1 until the first load, and isFinished
 * counts that as finished. A runner can be reused: load overwrites all per-track state, and the
 * constructor only sets the fields that must start out inert.
 */
public final class ScriptRunner {
    /**
     * Index into GameWorld.trackData, not the id stored in GameWorld.trackIds. Callers holding an
     * id convert it with indexOfTrack before it reaches load.
     */
    private int trackIndex;
    /**
     * When non-null, it replaces the uid lookup for object layers (type 2), indexed layers (type
     * 3) and the uid-bearing event opcodes 34 to 36. stop hands it back to load when the track
     * repeats, so the binding survives each loop.
     */
    private Actor target;
    /**
     * Set by event 1 and cleared by every load. A track therefore keeps looping only while each
     * pass reaches that event again before stop runs.
     */
    private boolean repeat;
    /**
     * Set every step in which a camera layer (type 1) is still unfinished. stop reads it to decide
     * whether to move the game out of state 2 and restore GameWorld.savedSlots.
     */
    private boolean soundPending;
    /**
     * Set by event 12. While true, update treats key mask 65536 as a skip request. stop clears it.
     */
    public boolean skippable;
    /**
     * While true, update consumes one step per call regardless of tick time, and does so even when
     * paused. It also suppresses sounds, messages, the global effect text, unit placement and
     * screen shake. resume and stop clear it.
     */
    public boolean silent;
    /**
     * Only update reads this. A paused runner still advances if silent is set, which lets a skip
     * run through a pause. Event 17 can set it from inside the track.
     */
    public boolean paused;
    /**
     * Track index requested by event 2 when the target actor's effect2 is this runner itself. It
     * is applied only after the layer loop finishes, because reloading mid-loop would swap the
     * offsets array being walked. It is reset to -1 at the start of each active update.
     */
    private int pendingTrack;
    /**
     * Key mask the menu prompt accepts. Opcode 109 derives it from 1 << menuIndex.
     */
    private int buttonMask;
    /**
     * -1 means no prompt is shown. 0 to 9 means a prompt is waiting for its key. 10 records that
     * some other key from mask 32426 was pressed first, which also blocks further key checks.
     */
    private int menuIndex;
    /**
     * Becomes true once the expected key was pressed before the deadline. At the deadline it
     * selects pressedTrack instead of missedTrack.
     */
    private boolean menuActive;
    /**
     * 0 selects optionA and 1 selects optionB. The key mask 12288 flips it while a choice is
     * pending.
     */
    private int selectedOption;
    /**
     * While true, update handles only the choice keys, so the track does not advance. drawChoices
     * draws the two labels during that time.
     */
    private boolean choicePending;
    /**
     * Track ids, not indices, set by opcode 112. The default -1 falls outside the 0 to 60000
     * launch range, so an unset option starts nothing.
     */
    private int optionA;
    private int optionB;
    /**
     * Time accumulator compared against 62. A step is consumed each time it reaches 62, and the
     * surplus carries into the next step.
     */
    private int tickCount;
    /**
     * Incremented once per consumed step. update runs records stamped with the value step had
     * before that increment, so step 0 is processed by the first update after resume.
     */
    private short step;
    /**
     * Per-layer byte position of the record currently being waited on or processed. It only moves
     * forward once that record's step is reached.
     */
    private int[] offsets;
    /**
     * Flipped by event 10 and cleared by load; nothing else in this class reads it.
     */
    public boolean toggled;

    /**
     * Starts with no track, no prompt and no choice. isFinished is true and isRunning false until
     * a track is loaded.
     */
    public ScriptRunner() {
        this.trackIndex = -1;
        this.target = null;
        this.soundPending = false;
        this.skippable = false;
        this.pendingTrack = -1;
        this.buttonMask = 0;
        this.menuIndex = -1;
        this.menuActive = false;
        // Defaults to the second option, so confirming without toggling takes optionB.
        this.selectedOption = 1;
        this.choicePending = false;
        this.optionA = -1;
        this.optionB = -1;
    }

    /**
     * Binds a track by its trackData index and an optional target actor, and rewinds every layer
     * to its start offset. The runner is left at step -1; nothing plays until resume.
     */
    private void load(int trackId, Actor o) {
        this.target = o;
        // Starting at the threshold makes the first update after resume consume step 0 at once
        // instead of waiting a full step.
        this.tickCount = 62;
        this.step = -1;
        this.soundPending = false;
        // Clearing repeat here is what makes looping opt-in for each pass.
        this.repeat = false;
        this.toggled = false;
        byte[][] commands = GameWorld.trackData[trackId];
        this.offsets = new int[commands.length];
        for (int i = 0; i < commands.length; ++i) {
            byte[] command = commands[i];
            // The last two bytes of each layer hold the offset of its first record, little-endian.
            // For example, 0x05 0x00 gives 5, so reading starts at byte 5. Those same two trailing
            // bytes also mark where the layer's records end.
            this.offsets[i] = ((command[command.length - 2] & 0xFF) + ((command[command.length - 1] & 0xFF) << 8));
        }
        this.trackIndex = trackId;
    }

    /**
     * Rebinds the object layer of the track with id trackId to the actor uid targetId. It returns
     * false if the id is unknown, if the track has no type-2 layer, or if the actor currently
     * bound there reports isBusy.
     */
    public static boolean setTrackSlot(int trackId, int targetId) {
        final int trackIndex = indexOfTrack(trackId);
        if (trackIndex >= 0) {
            final byte[][] commands = GameWorld.trackData[trackIndex];
            for (int i = 0; i < commands.length; ++i) {
                final byte[] command = commands[i];
                // Only the first type-2 layer is considered; the method returns as soon as it
                // meets one.
                if (command[0] == 2) {
                    final Actor actor = GameWorld.findActor((command[2] & 0xFF) + ((command[3] & 0xFF) << 8));
                    if (actor != null && actor.isBusy()) {
                        return false;
                    }
                    // Writes the uid little-endian into the shared trackData. For example, 10005
                    // is 0x2715, giving byte 0x15 then 0x27. Every later load of this track, by
                    // any runner, sees the new uid. Values of 10000 or more are looked up through
                    // Actor.findById in update.
                    command[2] = (byte) targetId;
                    command[3] = (byte) (targetId >> 8);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies one numbered effect to an actor; opcode 100 and layer opcode 26 both use it. Unknown
     * keys do nothing. Keys 3, 6 and 7 all act on bit 0x200 (512): key 3 toggles it, key 6 clears
     * it and key 7 sets it.
     */
    private static void applyEffect(final Actor actor, final int key, final int param) {
        switch (key) {
            // Key 0 calls setLayer only for non-negative parameters; a negative value is ignored.
            case 0: {
                if (param >= 0) {
                    actor.setLayer(param);
                    break;
                }
                break;
            }
            case 1: {
                // For key 1 the parameter selects a sub-action. Parameters 0, 1 and 3 toggle flags
                // 2048, 16 and 64 respectively, each using hasFlag to pick clearFlags or addFlags.
                switch (param) {
                    case 0: {
                        if (actor.hasFlag(2048)) {
                            actor.clearFlags(2048);
                            break;
                        }
                        actor.addFlags(2048);
                        break;
                    }
                    case 1: {
                        if (actor.hasFlag(16)) {
                            actor.clearFlags(16);
                            break;
                        }
                        actor.addFlags(16);
                        break;
                    }
                    // Flag 32 decides between updateTimers and onDeath.
                    case 2: {
                        if (actor.hasFlag(32)) {
                            actor.updateTimers();
                            break;
                        }
                        actor.onDeath();
                        break;
                    }
                    case 3: {
                        if (actor.hasFlag(64)) {
                            actor.clearFlags(64);
                            break;
                        }
                        actor.addFlags(64);
                        break;
                    }
                    // Calls updateTimers first, then sets flags 4 and 8 together (12).
                    case 4: {
                        actor.updateTimers();
                        actor.addFlags(12);
                        break;
                    }
                    // Sets flag 131072 and marks the actor alerted in one step.
                    case 5: {
                        actor.addFlags(131072);
                        actor.alerted = true;
                        break;
                    }
                }
                // Runs for every key-1 call, even when the parameter matched no sub-case.
                GameWorld.refreshActor(actor);
                break;
            }
            // Destroys the actor and then removes it from GameWorld. The actor must not be used
            // after this.
            case 2: {
                actor.destroy();
                GameWorld.removeActor(actor);
                break;
            }
            // Keys 3 and 4 toggle bits 0x200 and 0x400 directly on the flags field. The masks
            // 0xFFFFFDFF and 0xFFFFFBFF clear exactly those bits.
            case 3: {
                if ((actor.flags & 0x200) == 0x0) {
                    actor.flags |= 0x200;
                    break;
                }
                actor.flags &= 0xFFFFFDFF;
                break;
            }
            case 4: {
                if ((actor.flags & 0x400) == 0x0) {
                    actor.flags |= 0x400;
                    break;
                }
                actor.flags &= 0xFFFFFBFF;
                break;
            }
            // Any positive parameter enables the actor; zero or negative disables it.
            case 5: {
                actor.setEnabled(param > 0);
                break;
            }
            case 6: {
                actor.clearFlags(512);
                break;
            }
            case 7: {
                actor.addFlags(512);
                break;
            }
            // The cell is read before sendState(-1, 1), so the second call sends the cell value
            // held beforehand.
            case 8: {
                final int cellX = actor.getCellX();
                actor.sendState(-1, 1);
                actor.sendState(cellX, 1);
                break;
            }
        }
    }

    /**
     * Linear search over GameWorld.trackIds that returns the first matching position, or -1 when
     * the id is absent. Ids passed on to load are expected to be present, since the result is used
     * directly as a trackData index.
     */
    public static int indexOfTrack(final int n) {
        for (int i = 0; i < GameWorld.trackIds.length; ++i) {
            if (GameWorld.trackIds[i] == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the two choice labels (texts 6 and 7, font 3) at x 140 and 260 on row 120 while the
     * global script waits on a choice. It reads GameWorld.currentScript directly, so a global
     * runner must exist when this is called. The current selection is not marked here.
     */
    static void drawChoices(Graphics g) {
        if (GameWorld.currentScript.choicePending) {
            GameWorld.fonts[3].drawString(g, GameWorld.getText(6), 140, 120, 3);
            GameWorld.fonts[3].drawString(g, GameWorld.getText(7), 260, 120, 3);
        }
    }

    /**
     * Takes a trackData index, not a track id, and binds no target. Because resume is not called,
     * the runner stays at step -1 and update does nothing until resume runs.
     */
    public final void start(final int n) {
        this.load(n, null);
    }

    /**
     * Advances the runner by tickDt. There are three mutually exclusive modes: a pending choice,
     * normal playback (when not paused, or when silent), or nothing. Playback may replace
     * GameWorld.currentScript, may stop this runner, and may return early when a menu deadline or
     * script switch is hit.
     */
    public final void update(int tickDt) {
        if (this.choicePending) {
            // Each press of mask 12288 flips the selection between 0 and 1.
            if (GameWorld.isKeyPressed(12288)) {
                this.selectedOption = ((this.selectedOption == 1) ? 0 : 1);
            }
            int nextTrack = -1;
            // Confirming with mask 49184 plays sound 25 and ends the choice, whichever option is
            // taken.
            if (GameWorld.isKeyPressed(49184)) {
                GameWorld.playSound(25);
                if (this.selectedOption == 0) {
                    nextTrack = this.optionA;
                    this.choicePending = false;
                } else {
                    nextTrack = this.optionB;
                    this.choicePending = false;
                }
            }
            // Ids of 0 or less, including the -1 defaults, and ids of 60000 or more launch
            // nothing. In that case the choice is cleared and playback resumes with this runner.
            if (nextTrack > 0 && nextTrack < 60000) {
                // The launch sequence used throughout: stop the global runner (often this one),
                // install a fresh ScriptRunner, load the id's index, resume it, and reset
                // Actor.cooldown2.
                if (GameWorld.currentScript != null) {
                    GameWorld.currentScript.stop();
                    GameWorld.currentScript = null;
                }
                GameWorld.currentScript = new ScriptRunner();
                final int indexOfTrack = indexOfTrack(nextTrack);
                GameWorld.currentScript.load(indexOfTrack, null);
                GameWorld.currentScript.resume();
                Actor.cooldown2 = 0;
            }
        } else if (!this.paused || this.silent) {
            // Cleared every active update so that only an event 2 in this update can schedule a
            // reload.
            this.pendingTrack = -1;
            Actor eventActor = null;
            // The skip key sets silent, which makes each following update consume one step
            // immediately, so the rest of the track is fast-forwarded rather than abandoned.
            if (this.skippable && GameWorld.isKeyPressed(65536)) {
                GameWorld.playSound(24);
                this.silent = true;
                GameWorld.skipCutscene();
            }
            // Nothing plays before load (trackIndex -1), before resume (step -1) or after stop
            // (step -2).
            if (this.trackIndex >= 0 && this.step >= 0) {
                final byte[][] layers = GameWorld.trackData[this.trackIndex];
                // Captures the step being processed before the increment below. Every comparison
                // against cmdStep in this update uses this captured value.
                final short step = this.step;
                // Worked trace with tickDt 20: tickCount starts at 62, so step 0 runs at once and
                // tickCount becomes 20. The next calls bring it to 40, 60 and then 80. At 80 it is
                // reduced to 38 and step 1 runs. Silent playback skips the wait and runs a step on
                // every call.
                if (!this.silent && this.tickCount < 62) {
                    this.tickCount += tickDt;
                } else {
                    this.tickCount -= 62;
                    this.tickCount += tickDt;
                    ++this.step;
                    // Stays true only if every layer has reached its end. A fully consumed track
                    // then stops itself after the loop.
                    boolean finished = true;
                    for (int i = 0; i < layers.length; ++i) {
                        Actor actor = null;
                        final byte[] layer = layers[i];
                        // A layer whose offset has reached the trailing two bytes is finished. It
                        // is skipped entirely, including its type-specific actions such as the
                        // camera state.
                        if (this.offsets[i] < layer.length - 2) {
                            final byte layerType = layer[0];
                            switch (layerType) {
                                // While a camera layer still has records, each step forces game
                                // state 2, locks the camera and sets soundPending, so stop knows
                                // to restore state.
                                case 1: {
                                    GameWorld.setGameState(2);
                                    this.soundPending = true;
                                    GameWorld.cameraLocked = true;
                                    break;
                                }
                                // Object layer: bytes 2 and 3 hold a uid. A bound target wins.
                                // Uids of 10000 or more go to Actor.findById and then
                                // GameWorld.getSpawnedActor; smaller ones go to
                                // GameWorld.getActor.
                                case 2: {
                                    final int uid = (layer[2] & 0xFF) + ((layer[3] & 0xFF) << 8);
                                    if (this.target != null) {
                                        actor = this.target;
                                    } else if (uid >= 10000) {
                                        actor = Actor.findById(uid);
                                        if (actor == null) {
                                            actor = GameWorld.getSpawnedActor(uid);
                                        }
                                    } else {
                                        actor = GameWorld.getActor(uid);
                                    }
                                    // On the first step only, the actor's two lowest flag bits are
                                    // cleared.
                                    if (step == 0 && actor != null) {
                                        actor.flags &= 0xFFFFFFFC;
                                    }
                                    if (actor == null) {
                                        new StringBuffer().append("unknow uid=").append(uid).append(" in CTRACK OBJ LAYER");
                                    }
                                    break;
                                }
                                case 3: {
                                    // Builds a synthetic uid from the layer's 16-bit value
                                    // (sign-extended as a short), the track index and the layer
                                    // position. For example, value 1, track index 2 and layer 3
                                    // give 65536 + 512 + 3 = 66051.
                                    final int uid = ((short) ((layer[2] & 0xFF) + ((layer[3] & 0xFF) << 8)) << 16)
                                            + (this.trackIndex << 8) + i;
                                    if (this.target != null) {
                                        actor = this.target;
                                    } else {
                                        actor = GameWorld.getActor(uid);
                                    }
                                    if (actor == null) {
                                        new StringBuffer().append("unknow uid=").append(uid).append(" in SI");
                                    }
                                    break;
                                }
                            }
                            // Record header: two bytes of step number, then one byte giving how
                            // many commands follow. A record stays at offsets[i] until its step is
                            // reached, so future records are re-read every step; this lets ramps
                            // and waits act ahead of time.
                            final int start = this.offsets[i];
                            final short cmdStep = (short) ((layer[start] & 0xFF) + ((layer[start + 1] & 0xFF) << 8));
                            final byte count = layer[start + 2];
                            int rampStepEnd = -1;
                            int rampY = 0;
                            int rampX = 0;
                            int next = start + 3;
                            // next always points at the next opcode byte. Each command must
                            // advance pos past all its arguments, even when it is not executed, or
                            // the following opcodes would be misread.
                            for (int k = 0; k < count; ++k) {
                                int pos = next + 1;
                                final byte opcode = layer[next];
                                if (opcode >= 100) {
                                    // The size returned by commandSize covers only the arguments
                                    // after the opcode byte; pos already starts one byte past the
                                    // opcode.
                                    final int size = GameWorld.commandSize(opcode);
                                    // menu waits (110) run on every step while a menu is shown
                                    if (this.menuIndex >= 0 && opcode == 110 || step == cmdStep) {
                                        switch (opcode) {
                                            // Opcode 100 applies an effect by uid, the same
                                            // effects layer opcode 26 applies to the layer's own
                                            // actor. A uid that resolves to no actor is ignored.
                                            case 100: {
                                                final short uid = (short) ((layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8));
                                                final short effectKey = (short) ((layer[pos + 2] & 0xFF) + ((layer[pos + 3] & 0xFF) << 8));
                                                final short effectParam = (short) (((layer[pos + 5] & 0xFF) << 8) + (layer[pos + 4] & 0xFF));
                                                final Actor owner = GameWorld.getActor(uid);
                                                if (owner != null) {
                                                    applyEffect(owner, effectKey, effectParam);
                                                }
                                                break;
                                            }
                                            // Opcode 102 shows text through an Effect using font 3
                                            // and three 16-bit values. The soft keys are set on
                                            // every call, whether or not an owner is found.
                                            case 102: {
                                                final short uid = (short) ((layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8));
                                                // one byte after the uid is skipped
                                                final int argPos = pos + 3;
                                                final short value1 = (short) ((layer[argPos] & 0xFF) + ((layer[argPos + 1] & 0xFF) << 8));
                                                final short value2 = (short) ((layer[argPos + 2] & 0xFF) + ((layer[argPos + 3] & 0xFF) << 8));
                                                final short value3 = (short) (((layer[argPos + 5] & 0xFF) << 8) + (layer[argPos + 4] & 0xFF));
                                                final Actor owner = GameWorld.getActor(uid);
                                                GameWorld.setSoftKeys(16, true, true);
                                                // With no owner, the single GameWorld.globalEffect
                                                // is freed and Effect.releaseAll runs before any
                                                // replacement, so at most one global effect exists.
                                                // Silent playback clears it without showing a new
                                                // one.
                                                if (owner == null) {
                                                    if (GameWorld.globalEffect != null) {
                                                        GameWorld.globalEffect.free();
                                                        Effect.releaseAll();
                                                        GameWorld.globalEffect = null;
                                                    }
                                                    if (!this.silent) {
                                                        GameWorld.globalEffect = new Effect();
                                                        GameWorld.globalEffect.show(GameWorld.fonts[3], value1, value2, value3);
                                                    }
                                                    break;
                                                }
                                                // An owned effect is replaced even during silent
                                                // playback, unlike the global one.
                                                if (owner.effect != null) {
                                                    owner.effect.free();
                                                    owner.effect = null;
                                                }
                                                owner.effect = new Effect();
                                                owner.effect.show(GameWorld.fonts[3], value1, value2, value3);
                                                break;
                                            }
                                            // Mode 1 shows the hint with timer -1; any other mode
                                            // hides it.
                                            case 106: {
                                                final short mode = (short) ((layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8));
                                                final short hint = (short) (((layer[pos + 3] & 0xFF) << 8) + (layer[pos + 2] & 0xFF));
                                                if (mode == 1) {
                                                    GameWorld.showHint(hint);
                                                    GameWorld.setHintTimer(-1);
                                                    break;
                                                }
                                                GameWorld.hideHint();
                                                break;
                                            }
                                            case 108: {
                                                final short uid = (short) ((layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8));
                                                final short value = (short) (((layer[pos + 3] & 0xFF) << 8) + (layer[pos + 2] & 0xFF));
                                                final Actor owner = GameWorld.getActor(uid);
                                                if (owner != null) {
                                                    GameWorld.assignActor(owner, value);
                                                }
                                                break;
                                            }
                                            // Opcode 109 opens a timed key prompt. The mask is 1
                                            // << menuIndex, so index 10 gives 1024 and index 13
                                            // gives 8192. Index 5 gives 32, which is widened to
                                            // 16416, adding bit 16384. Other masks are kept as
                                            // computed. The prompt icon is entry menuIndex + 111.
                                            case 109: {
                                                this.menuIndex = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                this.buttonMask = 1 << this.menuIndex;
                                                // The overlay is placed at 200, 120 only when the
                                                // icon loads.
                                                if (GameWorld.player.loadIcon(this.menuIndex + 111, GameWorld.player.posX, GameWorld.player.posY)) {
                                                    GameWorld.player.attachIcon();
                                                    GameWorld.player.overlay.screenX = 200;
                                                    GameWorld.player.overlay.screenY = 120;
                                                    GameWorld.player.overlay.restoreScreenPos();
                                                }
                                                // Each new prompt starts unanswered, so a success
                                                // from an earlier prompt cannot carry over.
                                                this.menuActive = false;
                                                if (this.buttonMask == 1024) {
                                                    this.buttonMask = 1024;
                                                    break;
                                                }
                                                if (this.buttonMask == 2048) {
                                                    this.buttonMask = 2048;
                                                    break;
                                                }
                                                if (this.buttonMask == 4096) {
                                                    this.buttonMask = 4096;
                                                    break;
                                                }
                                                if (this.buttonMask == 8192) {
                                                    this.buttonMask = 8192;
                                                    break;
                                                }
                                                if (this.buttonMask == 32) {
                                                    this.buttonMask = 16416;
                                                }
                                                break;
                                            }
                                            // Opcode 110 is the prompt's deadline record. It runs
                                            // on every step while a prompt is shown, because its
                                            // record stays current until its step. At the deadline
                                            // it starts pressedTrack or missedTrack.
                                            case 110: {
                                                final int pressedTrack = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                final int missedTrack = ((layer[pos + 3] & 0xFF) << 8) + (layer[pos + 2] & 0xFF);
                                                // Until answered, the prompt icon is reloaded and
                                                // repositioned on each step.
                                                if (!this.menuActive && this.menuIndex >= 0) {
                                                    if (GameWorld.player.loadIcon(this.menuIndex + 111, GameWorld.player.posX, GameWorld.player.posY)) {
                                                        GameWorld.player.attachIcon();
                                                    }
                                                    GameWorld.player.overlay.screenX = 200;
                                                    GameWorld.player.overlay.screenY = 120;
                                                    GameWorld.player.overlay.restoreScreenPos();
                                                }
                                                // Keys are only checked strictly before the
                                                // deadline, and only once: a correct press or any
                                                // key in mask 32426 ends checking by clearing
                                                // menuIndex or setting it to 10.
                                                if (step < cmdStep && this.menuIndex < 10 && !this.menuActive) {
                                                    if (GameWorld.isKeyPressed(this.buttonMask)) {
                                                        this.menuActive = true;
                                                        this.menuIndex = -1;
                                                        GameWorld.player.removeIcon();
                                                    } else if (GameWorld.isKeyPressed(32426)) {
                                                        this.menuActive = false;
                                                        this.menuIndex = 10;
                                                        GameWorld.player.removeIcon();
                                                    }
                                                }
                                                // At the deadline the icon is always removed. A
                                                // track starts only if the chosen id is in the 0 to
                                                // 60000 range; otherwise this runner carries on.
                                                if (step == cmdStep) {
                                                    GameWorld.player.removeIcon();
                                                    if (this.menuActive) {
                                                        if (pressedTrack > 0 && pressedTrack < 60000) {
                                                            if (GameWorld.currentScript != null) {
                                                                GameWorld.currentScript.stop();
                                                                GameWorld.currentScript = null;
                                                            }
                                                            this.menuIndex = -1;
                                                            GameWorld.currentScript = new ScriptRunner();
                                                            final int indexOfTrack2 = indexOfTrack(pressedTrack);
                                                            GameWorld.currentScript.load(indexOfTrack2, null);
                                                            GameWorld.currentScript.resume();
                                                            Actor.cooldown2 = 0;
                                                        }
                                                        break;
                                                    }
                                                    if (missedTrack > 0 && missedTrack < 60000) {
                                                        if (GameWorld.currentScript != null) {
                                                            GameWorld.currentScript.stop();
                                                            GameWorld.currentScript = null;
                                                        }
                                                        this.menuIndex = -1;
                                                        GameWorld.currentScript = new ScriptRunner();
                                                        final int indexOfTrack3 = indexOfTrack(missedTrack);
                                                        GameWorld.currentScript.load(indexOfTrack3, null);
                                                        GameWorld.currentScript.resume();
                                                        Actor.cooldown2 = 0;
                                                    }
                                                }
                                                break;
                                            }
                                            case 111: {
                                                if (GameWorld.getActor((short) ((layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8))) != null) {
                                                }
                                                break;
                                            }
                                            // Opcode 112 stores two track ids and freezes the
                                            // runner in choice mode from the next update on; the
                                            // rest of this step still completes.
                                            case 112: {
                                                this.optionA = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                this.optionB = ((layer[pos + 3] & 0xFF) << 8) + (layer[pos + 2] & 0xFF);
                                                this.choicePending = true;
                                                break;
                                            }
                                            // Opcode 114 offsets the sound id by 14, so argument 3
                                            // plays sound 17.
                                            case 114: {
                                                if (!this.silent) {
                                                    GameWorld.playSound((layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8) + 14);
                                                }
                                                break;
                                            }
                                            // The arguments are read in the order first, second,
                                            // third, but passed to setTile as first, third,
                                            // second.
                                            case 115: {
                                                final int first = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                final int second = (layer[pos + 2] & 0xFF) + ((layer[pos + 3] & 0xFF) << 8);
                                                final int third = ((layer[pos + 5] & 0xFF) << 8) + (layer[pos + 4] & 0xFF);
                                                GameWorld.setTile(first, third, second);
                                                break;
                                            }
                                            // Opcode 116 stops the current music, then loads and
                                            // selects the new one. Opcode 117 stops music and
                                            // selects -1.
                                            case 116: {
                                                final int music = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                GameWorld.stopMusic();
                                                GameWorld.loadMusic(music, 1);
                                                GameWorld.setMusic(music);
                                                new StringBuffer().append("--------play music:---------").append(music).toString();
                                                break;
                                            }
                                            case 117: {
                                                GameWorld.stopMusic();
                                                GameWorld.setMusic(-1);
                                                break;
                                            }
                                        }
                                    }
                                    // Applies whether or not the command ran, keeping parsing
                                    // aligned for skipped high opcodes.
                                    pos += size;
                                    // Once a deadline has run, the update ends at once. The
                                    // layer's offset, the finished check and pendingTrack are all
                                    // skipped, because the global runner may already have been
                                    // replaced.
                                    if (opcode == 110 && step == cmdStep) {
                                        return;
                                    }
                                } else {
                                    switch (opcode) {
                                        // Ramp opcodes give a target x and y. While the record is
                                        // still ahead or current, they set the ramp target and its
                                        // end step. After the command loop, the camera or actor
                                        // moves a fraction of the remaining distance.
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41: {
                                            final short x = (short) ((layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8));
                                            pos += 2;
                                            int y = (short) ((layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8));
                                            pos += 2;
                                            if (step <= cmdStep) {
                                                // Opcode 12 shifts the target by 200 in x and 120 in
                                                // y before use.
                                                if (opcode == 12) {
                                                    y -= 120;
                                                    rampX = x - 200;
                                                } else {
                                                    rampX = x;
                                                }
                                                // Opcodes 11 and 12 clamp the target to
                                                // GameWorld.limits entries 7 and 8 for x, and 9 and
                                                // 10 for y.
                                                if (opcode == 11 || opcode == 12) {
                                                    rampX = GameWorld.clamp(rampX, GameWorld.limits[7], GameWorld.limits[8]);
                                                    y = GameWorld.clamp(y, GameWorld.limits[9], GameWorld.limits[10]);
                                                }
                                                rampStepEnd = cmdStep;
                                            } else {
                                                // A ramp record whose step has passed sets nothing
                                                // new: rampY keeps its value and rampStepEnd is
                                                // unchanged.
                                                y = rampY;
                                            }
                                            rampY = y;
                                            break;
                                        }
                                        case 22:
                                        case 32:
                                        case 42: {
                                            // State opcodes fire once the record's step is reached
                                            // or passed. The two-byte argument at pos is given to
                                            // GLLib.c, and pos skips it either way.
                                            if (cmdStep <= step) {
                                                final short state = GLLib.c(layer, pos);
                                                if (actor != null) {
                                                    actor.sendState(state, -1);
                                                    // Actors of kind 40 also call updatePose. The sprite
                                                    // frame time is set to the same 62 the step timer
                                                    // uses.
                                                    if (actor.kind == 40) {
                                                        actor.updatePose();
                                                    }
                                                    if (actor.sprite != null) {
                                                        actor.sprite.frameTime = 62;
                                                    }
                                                }
                                            }
                                            pos += 2;
                                            break;
                                        }
                                        case 23:
                                        case 43: {
                                            if (cmdStep <= step && actor != null) {
                                                // Java evaluates operands left to right, so the four
                                                // pos++ read consecutive bytes as a little-endian
                                                // 32-bit mask, which is ORed into the flags. When
                                                // the command is skipped, the four bytes are stepped
                                                // over instead.
                                                actor.flags |= ((layer[pos++] & 0xFF) + ((layer[pos++] & 0xFF) << 8) + ((layer[pos++] & 0xFF) << 16) + ((layer[pos++] & 0xFF) << 24));
                                                actor.syncFlagToParent();
                                                break;
                                            }
                                            pos += 4;
                                            break;
                                        }
                                        case 24:
                                        case 44: {
                                            if (cmdStep <= step && actor != null) {
                                                // Same byte layout as 23 and 43, but the mask's bits
                                                // are cleared. Unlike the set case, syncFlagToParent
                                                // is not called.
                                                actor.flags &= ~((layer[pos++] & 0xFF) + ((layer[pos++] & 0xFF) << 8) + ((layer[pos++] & 0xFF) << 16) + ((layer[pos++] & 0xFF) << 24));
                                                break;
                                            }
                                            pos += 4;
                                            break;
                                        }
                                        // Layer opcode 26 applies an effect to the layer's own
                                        // actor only on the exact step, and consumes four argument
                                        // bytes either way.
                                        case 26: {
                                            if (cmdStep == step) {
                                                final int effectKey = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                pos += 2;
                                                final int effectParam = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                pos += 2;
                                                if (actor != null) {
                                                    applyEffect(actor, effectKey, effectParam);
                                                }
                                            } else {
                                                pos += 4;
                                            }
                                            break;
                                        }
                                        case 34:
                                        case 35:
                                        case 36:
                                        case 37:
                                        case 38:
                                        case 39: {
                                            // 34-36 carry a target uid; the argument count cycles 1..3
                                            if (opcode <= 36) {
                                                final int uid = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                pos += 2;
                                                if (this.target != null) {
                                                    eventActor = this.target;
                                                } else {
                                                    eventActor = GameWorld.getActor(uid);
                                                }
                                            }
                                            // Opcodes map to argument counts 34→1, 35→2, 36→3,
                                            // 37→1, 38→2, 39→3. Missing arguments are set to -1.
                                            final int argc = (opcode - 34) % 3 + 1;
                                            final int arg1;
                                            if (argc >= 1) {
                                                arg1 = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                pos += 2;
                                            } else {
                                                arg1 = -1;
                                            }
                                            final int arg2;
                                            if (argc >= 2) {
                                                arg2 = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                pos += 2;
                                            } else {
                                                arg2 = -1;
                                            }
                                            int arg3;
                                            if (argc >= 3) {
                                                arg3 = (layer[pos] & 0xFF) + ((layer[pos + 1] & 0xFF) << 8);
                                                pos += 2;
                                            } else {
                                                arg3 = -1;
                                            }
                                            // When the optional uid resolved to an actor, the
                                            // command is consumed here with no action and
                                            // eventActor is reset. Only opcodes 37 to 39, or uids
                                            // that resolve to nothing, reach the actions below.
                                            if (eventActor != null) {
                                                eventActor = null;
                                            } else if (step <= cmdStep && argc == 3 && arg1 == 8) {
                                                actor = GameWorld.getActor(arg2);
                                                final int span = cmdStep - step + 1;
                                                if (actor != null && actor.kind == 0) {
                                                    actor.params[33] += (arg3 - actor.params[33]) / span;
                                                } else if (actor != null && actor.kind == 8) {
                                                    actor.params[1] += (arg3 - actor.params[1]) / span;
                                                } else if (actor != null && actor.kind == 4) {
                                                    actor.params[4] += (arg3 - actor.params[4]) / span;
                                                }
                                            } else if (step <= cmdStep && argc == 3 && arg1 == 27) {
                                                GameWorld.blendValue += (arg2 - GameWorld.blendValue) / (cmdStep - step + 1);
                                            } else if (cmdStep == step) {
                                                if (argc == 1) {
                                                    switch (arg1) {
                                                        case 1: {
                                                            // Event 1 makes stop reload this track instead of
                                                            // ending it.
                                                            this.repeat = true;
                                                            break;
                                                        }
                                                        case 21: {
                                                            GameWorld.player.heal();
                                                            break;
                                                        }
                                                        case 35: {
                                                            GameWorld.player.setState(9);
                                                            break;
                                                        }
                                                        case 33: {
                                                            GameWorld.player.setState(1);
                                                            break;
                                                        }
                                                        // Controls are locked in every case, but the
                                                        // player's velocity is zeroed only when this runner
                                                        // is the global script.
                                                        case 2: {
                                                            GameWorld.lockControls();
                                                            if (GameWorld.currentScript != null && GameWorld.currentScript == this) {
                                                                GameWorld.player.velX = 0;
                                                                GameWorld.player.velY = 0;
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            GameWorld.unlockControls();
                                                            break;
                                                        }
                                                        // Returns control to the player in state 1 unless
                                                        // the player's state is 24 or 74. In state 126 the
                                                        // camera is shifted by -4, -2.
                                                        case 4: {
                                                            if (GameWorld.player.state != 24 && GameWorld.player.state != 74) {
                                                                GameWorld.player.target = null;
                                                                GameWorld.player.stopMoving();
                                                                GameWorld.setGameState(1);
                                                                if (GameWorld.player.state == 126) {
                                                                    GameWorld.shiftCamera(-4, -2, false);
                                                                }
                                                                GameWorld.player.refreshAnimation();
                                                            }
                                                            break;
                                                        }
                                                        case 5: {
                                                            GameWorld.showHud();
                                                            break;
                                                        }
                                                        case 6: {
                                                            GameWorld.hideHud();
                                                            break;
                                                        }
                                                        case 7: {
                                                            GameWorld.player.flipped = !GameWorld.player.flipped;
                                                            break;
                                                        }
                                                        // Starts a sequence and marks it active. Event 9
                                                        // stops it.
                                                        case 8: {
                                                            GameWorld.startSequence();
                                                            GameWorld.sequenceActive = true;
                                                            break;
                                                        }
                                                        case 9: {
                                                            GameWorld.stopSequence();
                                                            break;
                                                        }
                                                        case 10: {
                                                            this.toggled = !this.toggled;
                                                            break;
                                                        }
                                                        case 13: {
                                                            GameWorld.player.respawn();
                                                            break;
                                                        }
                                                        // Event 17 pauses this runner from inside its own
                                                        // track. Only unpause, or silent playback, lets it
                                                        // continue.
                                                        case 17: {
                                                            this.paused = true;
                                                            break;
                                                        }
                                                        case 12: {
                                                            this.skippable = true;
                                                            break;
                                                        }
                                                        case 24: {
                                                            GameWorld.triggerEvent();
                                                            break;
                                                        }
                                                        case 25: {
                                                            GameWorld.cameraLocked = false;
                                                            break;
                                                        }
                                                        case 20: {
                                                            GameWorld.player.params[33] = 100;
                                                            break;
                                                        }
                                                        case 30: {
                                                            GameWorld.player.setVisible(false);
                                                            break;
                                                        }
                                                        case 36: {
                                                            GameWorld.stopMusic();
                                                            GameWorld.playLevelMusic();
                                                            break;
                                                        }
                                                        case 14: {
                                                            if (GameWorld.player != null && GameWorld.player.target != null) {
                                                                GameWorld.player.target = null;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else if (argc == 2) {
                                                    switch (arg1) {
                                                        case 5: {
                                                            GameWorld.setObjective(arg2);
                                                            break;
                                                        }
                                                        case 4: {
                                                            GameWorld.player.giveItem(null, arg2, 0);
                                                            break;
                                                        }
                                                        case 21: {
                                                            final Actor found = GameWorld.findActor(arg2);
                                                            if (found != null && found.kind == 1) {
                                                                if (found.isStunned()) {
                                                                    found.setAction(37);
                                                                    break;
                                                                }
                                                                found.setAction(5);
                                                            }
                                                            break;
                                                        }
                                                        // Maps arg2 to game states: 0→0, 1→1, 2→3, 3→5,
                                                        // 4→10, 5→2. Any other value changes nothing.
                                                        case 1: {
                                                            if (arg2 == 0) {
                                                                GameWorld.setGameState(0);
                                                            } else if (arg2 == 1) {
                                                                GameWorld.setGameState(1);
                                                            } else if (arg2 == 2) {
                                                                GameWorld.setGameState(3);
                                                            } else if (arg2 == 3) {
                                                                GameWorld.setGameState(5);
                                                            } else if (arg2 == 4) {
                                                                GameWorld.setGameState(10);
                                                            } else if (arg2 == 5) {
                                                                GameWorld.setGameState(2);
                                                            }
                                                            break;
                                                        }
                                                        // Clears slot arg2 in both the script actor and
                                                        // GameWorld.savedSlots, and clears bit arg2 of
                                                        // params[1]. For example, arg2 3 clears the bit
                                                        // worth 8. Nothing happens without a script actor.
                                                        case 6: {
                                                            if (GameWorld.scriptActor != null) {
                                                                GameWorld.scriptActor.slots[arg2] = 0;
                                                                GameWorld.savedSlots[arg2] = 0;
                                                                GameWorld.scriptActor.params[1] &= ~(1 << arg2);
                                                            }
                                                            break;
                                                        }
                                                        case 7: {
                                                            Actor.clockOffset = arg2;
                                                            break;
                                                        }
                                                        // Only acts when a companion exists with params[0]
                                                        // above zero. arg2 1 selects direction action 2; any
                                                        // other value selects 5.
                                                        case 29: {
                                                            if (GameWorld.companion != null && GameWorld.companion.params[0] > 0) {
                                                                if (arg2 == 1) {
                                                                    GameWorld.companion.setDirectionAction(2);
                                                                    break;
                                                                }
                                                                GameWorld.companion.setDirectionAction(5);
                                                            }
                                                            break;
                                                        }
                                                        case 16: {
                                                            GameWorld.flagCompleted = true;
                                                            break;
                                                        }
                                                        case 30: {
                                                            GameWorld.player.setInvincible(arg2 == 1);
                                                            break;
                                                        }
                                                        // Skipped while GameWorld.replaying is set.
                                                        case 34: {
                                                            if (!GameWorld.replaying) {
                                                                final Actor found = GameWorld.getActor(arg2);
                                                                if (found != null) {
                                                                    found.updateTimers();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 12: {
                                                            final Actor found = GameWorld.getActor(arg2);
                                                            if (found != null && found.kind == 6) {
                                                                found.setState2(2);
                                                            }
                                                            break;
                                                        }
                                                        case 36: {
                                                            if (arg2 == 0) {
                                                                GameWorld.hudHidden = false;
                                                            } else {
                                                                GameWorld.hudHidden = true;
                                                            }
                                                            break;
                                                        }
                                                        case 15: {
                                                            GameWorld.hintsEnabled = (arg2 == 1);
                                                            break;
                                                        }
                                                        case 26: {
                                                            GameWorld.addCounter(arg2);
                                                            break;
                                                        }
                                                        case 14: {
                                                            GameWorld.player.selectWeapon(arg2);
                                                            break;
                                                        }
                                                        case 33: {
                                                            GameWorld.setPhase(arg2);
                                                            break;
                                                        }
                                                        case 31: {
                                                            GameWorld.setLimit(arg2);
                                                            break;
                                                        }
                                                        case 25: {
                                                            GameWorld.setCounter(arg2);
                                                            break;
                                                        }
                                                        case 19: {
                                                            if (arg2 == 1) {
                                                                GameWorld.showOverlay();
                                                                break;
                                                            }
                                                            GameWorld.hideOverlay();
                                                            break;
                                                        }
                                                        case 27: {
                                                            GameWorld.setGoal(arg2);
                                                            break;
                                                        }
                                                        case 37: {
                                                            GameWorld.inputBlocked = (arg2 != 0);
                                                            break;
                                                        }
                                                        case 9: {
                                                            GameWorld.setChapter(arg2);
                                                            break;
                                                        }
                                                        case 35: {
                                                            GameWorld.setMission(arg2);
                                                            break;
                                                        }
                                                        case 28: {
                                                            GameWorld.setProgress(arg2);
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                } else if (argc == 3) {
                                                    switch (arg1) {
                                                        case 0: {
                                                            if (!this.silent) {
                                                                Actor.placeUnit(31, arg2 << 8, arg3 << 8, 0, true, true, true, null);
                                                            }
                                                            break;
                                                        }
                                                        case 1: {
                                                            if (!this.silent) {
                                                                Actor.placeUnit(31, arg2 << 8, arg3 << 8, -1, false, true, false, null);
                                                            }
                                                            break;
                                                        }
                                                        // Event 2 manages scripts. When arg2 is 0 or less,
                                                        // it replaces the global runner with track id arg3.
                                                        // When arg2 is positive, it rebinds the per-actor
                                                        // runner (effect2) of actor arg2.
                                                        case 2: {
                                                            if (arg2 <= 0) {
                                                                final boolean silent = this.silent;
                                                                int restoreState = 0;
                                                                // Stopping a runner that processed a camera layer
                                                                // moves the game out of state 2, so the state is
                                                                // remembered here and restored after the new track
                                                                // starts.
                                                                if (GameWorld.gameState == 2) {
                                                                    restoreState = 1;
                                                                }
                                                                if (GameWorld.currentScript != null) {
                                                                    GameWorld.currentScript.stop();
                                                                    GameWorld.currentScript = null;
                                                                }
                                                                // With arg3 of 0 or less, the global runner is only
                                                                // stopped and none replaces it.
                                                                if (arg3 > 0) {
                                                                    GameWorld.currentScript = new ScriptRunner();
                                                                    final int index = indexOfTrack(arg3);
                                                                    GameWorld.currentScript.load(index, null);
                                                                    GameWorld.currentScript.resume();
                                                                    // Carries the silent flag over so a skip in progress
                                                                    // continues through the switched track.
                                                                    GameWorld.currentScript.silent = silent;
                                                                    Actor.resetScripts();
                                                                    if (restoreState != 0) {
                                                                        GameWorld.setGameState(2);
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // The owner's existing runner is stopped unless it
                                                            // is this one; a missing runner is created.
                                                            final Actor owner = GameWorld.getActor(arg2);
                                                            if (owner != null) {
                                                                if (owner.effect2 != null) {
                                                                    if (owner.effect2 != this) {
                                                                        owner.effect2.stop();
                                                                    }
                                                                } else {
                                                                    owner.effect2 = new ScriptRunner();
                                                                }
                                                                if (arg3 > 0) {
                                                                    final int index = indexOfTrack(arg3);
                                                                    // This runner cannot reload itself mid-loop, so the
                                                                    // index is parked in pendingTrack and applied after
                                                                    // all layers are processed.
                                                                    if (owner.effect2 == this) {
                                                                        this.pendingTrack = index;
                                                                        break;
                                                                    }
                                                                    owner.effect2.load(index, null);
                                                                    owner.effect2.resume();
                                                                    break;
                                                                }
                                                                // arg3 of 0 or less detaches the actor's runner
                                                                // after it has been stopped.
                                                                owner.effect2 = null;
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            GameWorld.saveCheckpoint();
                                                            break;
                                                        }
                                                        case 4: {
                                                            Actor.sPendingType = arg2;
                                                            Actor.sPendingBonus = arg3;
                                                            break;
                                                        }
                                                        case 5: {
                                                            if (!this.silent) {
                                                                GameWorld.shakeScreen();
                                                            }
                                                            break;
                                                        }
                                                        case 6: {
                                                            if (GameWorld.hasPlayer()) {
                                                                GameWorld.player.addAmmo(arg2, arg3);
                                                            }
                                                            break;
                                                        }
                                                        case 7: {
                                                            if (GameWorld.hasPlayer()) {
                                                                GameWorld.player.removeAmmo(arg2, arg3);
                                                            }
                                                            break;
                                                        }
                                                        case 9: {
                                                            if (!this.silent) {
                                                                GameWorld.showMessage(arg2);
                                                            }
                                                            break;
                                                        }
                                                        // arg2 is in thousands: 3 sets Actor.bonusTotal and
                                                        // the bonus to 3000.
                                                        case 10: {
                                                            GameWorld.setBonus(Actor.bonusTotal = arg2 * 1000);
                                                            break;
                                                        }
                                                        case 11: {
                                                            GameWorld.spawnEffect(4, 6, arg2);
                                                            break;
                                                        }
                                                        case 12: {
                                                            final Actor owner = GameWorld.getActor(arg2);
                                                            if (owner != null && owner.effect != null) {
                                                                owner.effect.free();
                                                                owner.effect = null;
                                                            }
                                                            break;
                                                        }
                                                        case 13: {
                                                            if (GameWorld.hasPlayer()) {
                                                                // arg2 is read unsigned, so 65535 stands for -1.
                                                                // When the player is left with no selection, the
                                                                // current slot is filled with its own item, or the
                                                                // default item if the slot holds -1.
                                                                final int selection = arg2 == 65535 ? -1 : arg2;
                                                                GameWorld.player.setEquipped(selection);
                                                                if (!GameWorld.player.hasSelection()) {
                                                                    int item = GameWorld.player.itemInSlot(GameWorld.player.currentSlot());
                                                                    if (item == -1) {
                                                                        item = GameWorld.player.defaultItem();
                                                                    }
                                                                    GameWorld.player.setSlotItem(GameWorld.player.currentSlot(), item);
                                                                }
                                                                GameWorld.player.refreshAnimation();
                                                            }
                                                            break;
                                                        }
                                                        case 14: {
                                                            GameWorld.setDarkness(arg2 == 1);
                                                            break;
                                                        }
                                                        case 16: {
                                                            GameWorld.setDifficulty(arg2);
                                                            break;
                                                        }
                                                        case 17: {
                                                            GameWorld.setAutoScroll(arg2 == 1);
                                                            break;
                                                        }
                                                        // For kind-12 units, arg3 0 and 1 swap bits 1 and 2
                                                        // of params[9], and arg3 2 and 3 clear or set bit 4.
                                                        // A unit in state 2 is then put in state 1.
                                                        case 18: {
                                                            final Actor unit = GameWorld.getActor(arg2);
                                                            if (unit != null && unit.kind == 12) {
                                                                final int bits = unit.params[9];
                                                                if (arg3 == 0) {
                                                                    unit.params[9] = Actor.clearBits(bits, 2);
                                                                    unit.params[9] = Actor.setBits(unit.params[9], 1);
                                                                } else if (arg3 == 1) {
                                                                    unit.params[9] = Actor.clearBits(bits, 1);
                                                                    unit.params[9] = Actor.setBits(unit.params[9], 2);
                                                                } else if (arg3 == 2) {
                                                                    unit.params[9] = Actor.clearBits(bits, 4);
                                                                } else if (arg3 == 3) {
                                                                    unit.params[9] = Actor.setBits(bits, 4);
                                                                }
                                                                if (unit.state == 2) {
                                                                    unit.changeState(1);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 19: {
                                                            final SearchNode node = Actor.findNode(arg2);
                                                            if (node != null) {
                                                                node.gCost = arg3;
                                                            }
                                                            break;
                                                        }
                                                        // The node index is computed before the null check.
                                                        // When the node exists, its gCost becomes -1 and its
                                                        // pickup entry is cleared.
                                                        case 20: {
                                                            final SearchNode node = Actor.findNode(arg2);
                                                            final int nodeIndex = Actor.nodeIndex(arg2);
                                                            if (node != null) {
                                                                node.gCost = -1;
                                                                Actor.pickups[nodeIndex] = null;
                                                            }
                                                            break;
                                                        }
                                                        case 21: {
                                                            if (GameWorld.hasPlayer()) {
                                                                final int selection = arg2 == 65535 ? -1 : arg2;
                                                                GameWorld.player.setSecondary(selection);
                                                            }
                                                            break;
                                                        }
                                                        case 22: {
                                                            final Actor unit = GameWorld.getActor(arg2);
                                                            if (unit != null) {
                                                                switch (unit.kind) {
                                                                    case 0: {
                                                                        // For kind 0 the frame is capped at params[4] - 1.
                                                                        // For example, with params[4] 5, arg3 7 becomes 4.
                                                                        if (arg3 >= unit.params[4]) {
                                                                            arg3 = unit.params[4] - 1;
                                                                        }
                                                                        unit.setAnimation(unit, arg3, 2, 0, 0, 8);
                                                                        break;
                                                                    }
                                                                    default: {
                                                                        unit.setAnimation(unit, arg3, 0, 0, 0, -1);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 26: {
                                                            GameWorld.setSpawnPoint(arg2, arg3);
                                                            break;
                                                        }
                                                        case 29: {
                                                            GameWorld.moveCameraTo(arg2 << 8, arg3 << 8);
                                                            break;
                                                        }
                                                        case 30: {
                                                            GameWorld.scrollCamera(arg2, arg3);
                                                            break;
                                                        }
                                                        case 31: {
                                                            GameWorld.setCameraBounds(arg2, arg3);
                                                            break;
                                                        }
                                                        // Kind-24 units get params[11] 0 for arg3 0 and -1
                                                        // otherwise, and params[8] and params[6] are reset.
                                                        case 32: {
                                                            final Actor unit = GameWorld.getActor(arg2);
                                                            if (unit != null && unit.kind == 24) {
                                                                if (arg3 == 0) {
                                                                    unit.params[11] = 0;
                                                                } else {
                                                                    unit.params[11] = -1;
                                                                }
                                                                unit.params[8] = 0;
                                                                unit.params[6] = 0;
                                                            }
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                }
                                                // switching the global script ends processing of this one
                                                if (arg1 == 2 && arg2 <= 0 && argc == 3) {
                                                    // If this runner was the global one, stop has just
                                                    // cleared offsets (unless it repeats), so continuing
                                                    // the layer loop would read a null array.
                                                    return;
                                                }
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                // Records where the next command starts.
                                next = pos;
                            }
                            // A record is consumed once its step is reached or passed. A future
                            // record stays in place so its ramps, interpolations and deadline are
                            // re-evaluated on each step.
                            if (cmdStep == step) {
                                this.offsets[i] = next;
                            } else if (cmdStep < step) {
                                this.offsets[i] = next;
                            }
                            // Offset length - 2 is the end, because the last two bytes store the
                            // start offset, not a record.
                            if (this.offsets[i] < layer.length - 2) {
                                finished = false;
                            }
                            // Moves a fraction of the remaining distance so the target is reached
                            // on the ramp's end step.
                            if (rampStepEnd >= 0) {
                                // Worked example: cameraX 100, target 300, rampStepEnd 6, step 2
                                // gives a move of 200 / 5 = 40, so 140. The camera offset is then
                                // added and the result clamped to the camera bounds.
                                if (layerType == 1) {
                                    final int cameraX = GameWorld.cameraX + (rampX - GameWorld.cameraX) / (rampStepEnd - step + 1);
                                    final int cameraY = GameWorld.cameraY + (rampY - GameWorld.cameraY) / (rampStepEnd - step + 1);
                                    GameWorld.setCameraPosition(GameWorld.clamp(cameraX + GameWorld.cameraOffsetX, GameWorld.cameraMinX, GameWorld.cameraMaxX), GameWorld.clamp(cameraY + GameWorld.cameraOffsetY, GameWorld.cameraMinY, GameWorld.cameraMaxY));
                                } else if (actor != null) {
                                    // Actor positions are 8-bit fixed point, so the gap is
                                    // measured in whole units and the step is shifted back.
                                    // Example: posX 25600 (100), target 160, 4 steps left gives dx
                                    // 15 and posX 29440.
                                    final int dx = (rampX - (actor.posX >> 8)) / (rampStepEnd - step + 1);
                                    final int dy = (rampY - (actor.posY >> 8)) / (rampStepEnd - step + 1);
                                    actor.posX += (dx << 8);
                                    actor.posY += (dy << 8);
                                }
                            }
                        }
                    }
                    // Runs stop even when a pending reload follows. With repeat set, stop reloads
                    // the current track first, and the pending load below then overrides it.
                    if (finished) {
                        this.stop();
                    }
                    // Applies the deferred self-reload from event 2 on a fresh index, starting
                    // from step 0.
                    if (this.pendingTrack != -1) {
                        this.stop();
                        this.load(this.pendingTrack, null);
                        this.resume();
                    }
                }
            }
        }
    }

    /**
     * Starts or restarts playback from step 0 and leaves silent mode. It does not reset tickCount,
     * which load sets to 62.
     */
    public final void resume() {
        this.silent = false;
        this.step = 0;
    }

    /**
     * Ends the current pass: clears skip and silent state and marks the runner stopped with step
     * -2. A repeating track is immediately reloaded and playing again.
     */
    public final void stop() {
        this.skippable = false;
        this.silent = false;
        this.step = -2;
        // Only the global runner releases the script actor and the player's held actor.
        if (GameWorld.currentScript == this) {
            GameWorld.scriptActor = null;
            if (GameWorld.player != null && GameWorld.player.isHolding()) {
                GameWorld.player.heldActor = null;
            }
        }
        // A pass that ran a camera layer hands control back. State 6 applies when the player is in
        // a vehicle; otherwise state 1, unless the game is in state 10. The saved slots are
        // restored in both cases.
        if (this.soundPending) {
            if (GameWorld.player != null && GameWorld.player.isInVehicle()) {
                GameWorld.setGameState(6);
            } else if (GameWorld.gameState != 10) {
                GameWorld.setGameState(1);
            }
            GameWorld.restoreSlots(GameWorld.savedSlots);
        }
        if (this.repeat) {
            this.skippable = false;
            this.load(this.trackIndex, this.target);
            // load leaves step at -1, so playback is set back to step 0 here; otherwise isRunning
            // would report false and update would stall.
            this.step = 0;
        } else {
            // A non-repeating stop drops the offsets and target. The track index is kept, so
            // isFinished depends on step being -2.
            this.offsets = null;
            this.target = null;
        }
    }

    /**
     * Playback halts in update unless the runner is silent, and resumes from the same step after
     * unpause.
     */
    public final void pause() {
        this.paused = true;
    }

    public final void unpause() {
        this.paused = false;
    }

    /**
     * True only between resume and stop. A loaded but unresumed runner (step -1) is neither
     * running nor finished.
     */
    public final boolean isRunning() {
        return this.trackIndex >= 0 && this.step >= 0;
    }

    /**
     * A runner that never loaded a track counts as finished, so callers can treat a fresh runner
     * and a stopped one alike.
     */
    public final boolean isFinished() {
        return this.trackIndex < 0 || this.step == -2;
    }

}
