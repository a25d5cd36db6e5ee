/*
 * Plays scripted cutscene tracks stored in GameWorld.trackData. Each track is a set of byte
 * layers, and each layer is a chain of frame blocks whose opcodes move the camera or an actor, set
 * animations and flags, show dialogs, change music, alter game state or start further tracks. A
 * caller runs start (through startTrack or from another instance) and then resume, after which
 * update is called with a time delta. Each time frameTick reaches 62, one step runs and every
 * layer executes the block whose frame has come. Key prompts (opcodes 109/110) and two-way choices
 * (112) keep state across steps and can replace GameWorld.activeScript with a new instance. stop
 * either ends the track, restoring mode and slot state, or restarts it when looping is set.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;

/**
 * One instance per running track: GameWorld.activeScript holds the global one, and an actor's
 * script field can hold another instance driven by the same update logic.
 */
public final class ScriptTrack
{
    /**
     * Index into GameWorld.trackData; it is -1 until start runs, and isFinished treats that as
     * finished.
     */
    private int trackIndex = -1;
    /**
     * When set, layers of type 2 and 3 and opcodes 34-36 use this actor instead of looking one up
     * by uid. Only start sets it, and stop clears it unless the track loops.
     */
    private Actor owner = null;
    /**
     * Read position per layer: the byte offset of the next frame block, seeded from the layer
     * trailer and advanced once a block's frame is reached. A layer is done when its offset
     * reaches length - 2.
     */
    private int[] trackOffsets;
    /**
     * Set while a camera layer (type 1) runs, so stop knows to put the game mode back and restore
     * slot states; start clears it.
     */
    private boolean needsRefresh = false;
    /**
     * Lets the key in mask 65536 skip the cutscene. One-arg command 12 turns it on, and stop turns
     * it off.
     */
    public boolean allowSkip = false;
    /**
     * While true, update runs one step per call regardless of frameTick and ignores suspended.
     * Dialog boxes, sounds, spawned effects, screen shake and notices are left out.
     */
    public boolean skipping;
    /**
     * Accumulated delta. A step runs when it reaches 62, and each step subtracts 62, so leftover
     * time carries into the next step.
     */
    private int frameTick;
    /**
     * Set by one-arg command 17 or suspend. update does nothing while it is set unless a skip is
     * running.
     */
    public boolean suspended;
    /**
     * Current step. It is -1 after start until resume sets it to 0, and -2 after stop; update only
     * executes layers for values of 0 and up.
     */
    private short step;
    /**
     * Toggled by one-arg command 10 and cleared by start.
     */
    public boolean reversed;
    /**
     * Set by one-arg command 1; stop then reloads the same track instead of clearing it. start
     * resets it, so each pass has to set it again.
     */
    private boolean looping;
    /**
     * Track index requested by three-arg command 2 for an actor whose script is this instance. It
     * is applied after every layer has run this step, because restarting mid-loop would replace
     * trackIndex and trackOffsets under the running layer loop.
     */
    private int pendingTrack = -1;
    /**
     * Key mask polled by opcode 110, built by opcode 109 from the key number.
     */
    private int keyMask = 0;
    /**
     * Key number set by opcode 109. It is -1 when no prompt is pending and 10 after a wrong key
     * was pressed.
     */
    private int pendingKey = -1;
    /**
     * Becomes true when the expected key is pressed during an opcode 110 wait. At the block's
     * frame it selects onPressTrack over onReleaseTrack.
     */
    private boolean waitingInput = false;
    /**
     * Choice index toggled by the keys in mask 12288: 0 picks choiceTrackA and any other value
     * picks choiceTrackB. It starts at 1 and is not reset between choices.
     */
    private int selectedChoice = 1;
    /**
     * Set by opcode 112. While true, update only reads the choice keys and the track does not
     * advance.
     */
    private boolean choiceActive = false;
    /**
     * Track ids (not indexes) offered by opcode 112; only values from 1 to 59999 start a track.
     */
    private int choiceTrackA = -1;
    private int choiceTrackB = -1;

    /**
     * Loads a track by index without starting playback: step is -1, so update returns early until
     * resume is called. frameTick is primed to 62 so the first update after resume runs step 0 at
     * once. trackIdx must be a valid index into GameWorld.trackData.
     */
    private void start(final int trackIdx, final Actor owner) {
        this.owner = owner;
        this.frameTick = 62;
        this.step = -1;
        this.needsRefresh = false;
        this.looping = false;
        this.reversed = false;
        final byte[][] track = GameWorld.trackData[trackIdx];
        this.trackOffsets = new int[track.length];
        // the last two bytes of each layer hold the offset of its first instruction
        for (int i = 0; i < track.length; ++i) {
            // Little-endian trailer: bytes 0x10 and 0x01 give 16 + 256 = 272 as the first block
            // offset.
            this.trackOffsets[i] = ((track[i][track[i].length - 2] & 0xFF) + ((track[i][track[i].length - 1] & 0xFF) << 8));
        }
        this.trackIndex = trackIdx;
    }
    
    /**
     * Rewrites the object uid in the first type-2 layer of the track with id trackId, so later
     * plays of that track drive a different actor; the change is made in the shared
     * GameWorld.trackData. Returns false if the id is unknown, if no layer has type 2, or if the
     * actor currently named there exists and isBusy. Only the first type-2 layer is ever checked
     * or changed.
     */
    public static boolean patchObjectId(final int trackId, final int newObjectId) {
        final int trackIdx = findTrackIndex(trackId);
        if (trackIdx >= 0) {
            final byte[][] track = GameWorld.trackData[trackIdx];
            for (int s = 0; s < track.length; ++s) {
                if (track[s][0] == 2) {
                    final Actor actor = GameWorld.findActor((track[s][2] & 0xFF) + ((track[s][3] & 0xFF) << 8));
                    if (actor != null && actor.isBusy()) {
                        return false;
                    }
                    // Stored little-endian in bytes 2 and 3, so only the low 16 bits of
                    // newObjectId survive; for example, 70000 becomes 4464.
                    track[s][2] = (byte)newObjectId;
                    track[s][3] = (byte)(newObjectId >> 8);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Applies one object sub-operation to an actor. Opcode 100 calls it with values read as signed
     * shorts, so 0xFFFF arrives as -1; opcode 26 calls it with unsigned values from 0 to 65535.
     * Sub-ops 1, 3 and 4 mostly toggle state, so running the same instruction twice undoes it.
     * Unknown subOp values do nothing.
     */
    private static void applyObjectOp(final Actor actor, final int subOp, final int val) {
        switch (subOp) {
            case 0: {
                // A negative value leaves facing unchanged, and only opcode 100 can pass one.
                if (val >= 0) {
                    actor.setFacing(val);
                    break;
                }
                break;
            }
            case 1: {
                // Each val picks one status bit to flip. For val 2 the flip goes through
                // disable/enable, keyed on status 32, instead of clearing or setting the bit
                // directly.
                switch (val) {
                    case 0: {
                        if (actor.hasStatus(2048)) {
                            actor.clearStatus(2048);
                            break;
                        }
                        actor.setStatus(2048);
                        break;
                    }
                    case 1: {
                        if (actor.hasStatus(16)) {
                            actor.clearStatus(16);
                            break;
                        }
                        actor.setStatus(16);
                        break;
                    }
                    case 2: {
                        if (actor.hasStatus(32)) {
                            actor.disable();
                            break;
                        }
                        actor.enable();
                        break;
                    }
                    case 3: {
                        if (actor.hasStatus(64)) {
                            actor.clearStatus(64);
                            break;
                        }
                        actor.setStatus(64);
                        break;
                    }
                    // val 4 disables the actor and then sets status 12 whatever the current state,
                    // so unlike its neighbours it is not a toggle.
                    case 4: {
                        actor.disable();
                        actor.setStatus(12);
                        break;
                    }
                    case 5: {
                        actor.setStatus(131072);
                        actor.dirty = true;
                        break;
                    }
                }
                // Runs for every val, including values with no case above.
                GameWorld.refreshActor(actor);
                break;
            }
            case 2: {
                actor.kill();
                GameWorld.removeActor(actor);
                break;
            }
            case 3: {
                // Flips bit 0x200; 0xFFFFFDFF is its complement.
                if ((actor.flags & 0x200) == 0x0) {
                    actor.flags |= 0x200;
                    break;
                }
                final Actor target = actor;
                target.flags &= 0xFFFFFDFF;
                break;
            }
            case 4: {
                // The same toggle for bit 0x400, cleared with its complement 0xFFFFFBFF.
                if ((actor.flags & 0x400) == 0x0) {
                    actor.flags |= 0x400;
                    break;
                }
                final Actor target = actor;
                target.flags &= 0xFFFFFBFF;
                break;
            }
            case 5: {
                // Any positive value shows the actor. A value of 0, or -1 from opcode 100, hides
                // it.
                actor.setVisible(val > 0);
                break;
            }
            case 6: {
                actor.clearStatus(512);
                break;
            }
            case 7: {
                actor.setStatus(512);
                break;
            }
            case 8: {
                // Switches the animation to -1 and back to the saved one, both with argument 1, so
                // the same animation is set again rather than left as it was.
                final int oldCell = actor.getAnimation();
                actor.setAnimation(-1, 1);
                actor.setAnimation(oldCell, 1);
                break;
            }
        }
    }
    
    /**
     * Passes trackId straight to start as an index into trackData, with no findTrackIndex lookup
     * and no owner. The caller still has to call resume.
     */
    public final void startTrack(final int trackId) {
        this.start(trackId, null);
    }
    
    /**
     * Advances the script by delta. While a choice is open, only the choice keys are read.
     * Otherwise, once frameTick reaches 62 (or on every call while skipping), step increments and
     * each unfinished layer decodes the frame block at its offset. Opcodes 100 and up run on the
     * exact frame; lower ones set position targets, animations, flags or game commands. A block's
     * offset advances once its frame has come. After all layers, the track stops if every layer is
     * done, and a pending restart of this script is applied.
     */
    public final void update(final int delta) {
        if (this.choiceActive) {
            // Keys in mask 12288 flip the selection between 0 and 1.
            if (GameWorld.isKeyPressed(12288)) {
                this.selectedChoice = ((this.selectedChoice == 1) ? 0 : 1);
            }
            int nextTrack = -1;
            // Keys in mask 49184 confirm: sound 25 plays and the choice closes.
            if (GameWorld.isKeyPressed(49184)) {
                GameWorld.playSound(25);
                if (this.selectedChoice == 0) {
                    nextTrack = this.choiceTrackA;
                    this.choiceActive = false;
                }
                else {
                    nextTrack = this.choiceTrackB;
                    this.choiceActive = false;
                }
            }
            // Track ids outside 1 to 59999 start nothing. The confirm still closes the choice, so
            // this track carries on stepping from the next update.
            if (nextTrack > 0 && nextTrack < 60000) {
                // The new script replaces the global one; if this instance is the global script,
                // it is stopped here. The method ends after the new instance is resumed.
                if (GameWorld.activeScript != null) {
                    GameWorld.activeScript.stop();
                    GameWorld.activeScript = null;
                }
                GameWorld.activeScript = new ScriptTrack();
                final int trackIdx = findTrackIndex(nextTrack);
                GameWorld.activeScript.start(trackIdx, null);
                GameWorld.activeScript.resume();
                // Actor.chainCount is cleared on each global script switch made by a choice or a
                // key prompt.
                Actor.chainCount = 0;
            }
        }
        else {
            // A suspended script keeps running only while a skip is in progress.
            if (this.suspended && !this.skipping) {
                return;
            }
            // Cleared at the start of each update, so only a request made during this step
            // restarts the track.
            this.pendingTrack = -1;
            Actor commandActor = null;
            // The skip key is honoured only after command 12 has set allowSkip. skipCutscene is
            // called, and skipping then forces one step per call until stop or resume clears it.
            if (this.allowSkip && GameWorld.isKeyPressed(65536)) {
                GameWorld.playSound(24);
                this.skipping = true;
                GameWorld.skipCutscene();
            }
            // Nothing runs before resume (step -1), after stop (-2), or when no track is loaded.
            if (this.trackIndex < 0 || this.step < 0) {
                return;
            }
            final byte[][] track = GameWorld.trackData[this.trackIndex];
            // curStep is the step being executed. step is incremented before the layers run, so
            // the first step after resume executes as curStep 0.
            final short curStep = this.step;
            // Example with delta 50: a frameTick of 62 runs a step and becomes 50; the next call
            // only adds 50 (giving 100); the call after that runs a step and leaves 88.
            if (this.skipping || this.frameTick >= 62) {
                this.frameTick -= 62;
                this.frameTick += delta;
                ++this.step;
                // Stays true only if every layer that still had data ends this step at its
                // trailer. Layers that were already finished do not change it.
                boolean allFinished = true;
                for (int s = 0; s < track.length; ++s) {
                    // The actor this layer drives. Opcode 26, the animation and flag opcodes and
                    // the position tween use it, and a three-arg command 8 may replace it.
                    Actor actor = null;
                    // A layer whose offset has reached the two-byte trailer is done and is skipped
                    // entirely.
                    if (this.trackOffsets[s] < track[s].length - 2) {
                        // Byte 0 of a layer is its type: type 1 drives the camera, while types 2
                        // and 3 drive an actor found from the uid in bytes 2-3.
                        switch (track[s][0]) {
                            case 1: {
                                // Every step of an unfinished camera layer sets mode 2 and
                                // cinematic, and marks needsRefresh so that stop restores the
                                // mode.
                                GameWorld.setMode(2);
                                this.needsRefresh = true;
                                GameWorld.cinematic = true;
                                break;
                            }
                            case 2: {
                                // With owner set, the owner wins. Otherwise, uids of 10000 and up
                                // are looked up with Actor.findById and created if missing, and
                                // lower uids come from GameWorld.getActor.
                                final int uid = (track[s][2] & 0xFF) + ((track[s][3] & 0xFF) << 8);
                                if (this.owner != null) {
                                    actor = this.owner;
                                }
                                else if (uid >= 10000) {
                                    actor = Actor.findById(uid);
                                    if (actor == null) {
                                        actor = GameWorld.createActor(uid);
                                    }
                                }
                                else {
                                    actor = GameWorld.getActor(uid);
                                }
                                // On the first step, the lowest two flag bits of the actor are
                                // cleared with mask 0xFFFFFFFC.
                                if (curStep == 0 && actor != null) {
                                    actor.flags &= 0xFFFFFFFC;
                                }
                                if (actor == null) {
                                    new StringBuffer().append("unknow uid=").append(uid).append(" in CTRACK OBJ LAYER");
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                // Composite uid: the signed 16-bit value from bytes 2-3 shifted
                                // left 16, plus trackIndex << 8, plus the layer index. Example:
                                // value 5, track 3 and layer 1 give 327680 + 768 + 1 = 328449.
                                final int uid = (((short)((track[s][2] & 0xFF) + ((track[s][3] & 0xFF) << 8))) << 16) + (this.trackIndex << 8) + s;
                                if (this.owner != null) {
                                    actor = this.owner;
                                }
                                else {
                                    actor = GameWorld.getActor(uid);
                                }
                                if (actor == null) {
                                    new StringBuffer().append("unknow uid=").append(uid).append(" in SI");
                                    break;
                                }
                                break;
                            }
                        }
                        // A frame block holds a little-endian frame number, one instruction-count
                        // byte, then the instructions. The block is decoded on every step but only
                        // consumed once its frame is reached.
                        int offset = this.trackOffsets[s];
                        final short frameNum = (short)((track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8));
                        offset += 2;
                        final byte instructionCount = track[s][offset];
                        ++offset;
                        // Position target for the tween after the loop. tweenTarget stays -1
                        // unless a move opcode applies this step, and a later move in the block
                        // overrides an earlier one.
                        int midTargetX = 0;
                        int midTargetY = 0;
                        int tweenTarget = -1;
                        for (int i = 0; i < instructionCount; ++i) {
                            final byte opcode = track[s][offset];
                            ++offset;
                            if (opcode >= 100) {
                                // commands from 100 up have a fixed size and run only on their own frame
                                final int size = GameWorld.getOpcodeSize(opcode);
                                // Opcode 110 keeps running every step while a key is pending, so
                                // it can poll input before its frame. Every other opcode from 100
                                // up runs only on the exact frame.
                                if ((this.pendingKey >= 0 && opcode == 110) || curStep == frameNum) {
                                    switch (opcode) {
                                        case 100: {
                                            // Layout: uid, subOp and value, each a signed
                                            // little-endian short. A missing actor makes the
                                            // instruction a no-op.
                                            final short objUid = (short)((track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8));
                                            final short subOp = (short)((track[s][offset + 2] & 0xFF) + ((track[s][offset + 3] & 0xFF) << 8));
                                            final short value = (short)((track[s][offset + 4] & 0xFF) + ((track[s][offset + 5] & 0xFF) << 8));
                                            final Actor target = GameWorld.getActor(objUid);
                                            if (target != null) {
                                                applyObjectOp(target, subOp, value);
                                                break;
                                            }
                                            break;
                                        }
                                        case 102: {
                                            final short objUid = (short)((track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8));
                                            // Byte 2 of the arguments is not read; msgId starts at
                                            // byte 3, followed by duration and value.
                                            final short msgId = (short)((track[s][offset + 3] & 0xFF) + ((track[s][offset + 4] & 0xFF) << 8));
                                            final short duration = (short)((track[s][offset + 5] & 0xFF) + ((track[s][offset + 6] & 0xFF) << 8));
                                            final short value = (short)((track[s][offset + 7] & 0xFF) + ((track[s][offset + 8] & 0xFF) << 8));
                                            final Actor target = GameWorld.getActor(objUid);
                                            // Dialog setup runs even while skipping; only the
                                            // creation of a world message box is left out then.
                                            GameWorld.prepareDialog(16, true, true);
                                            // With no speaker actor, the global message box is
                                            // replaced. With a speaker, that actor's own box is
                                            // replaced, even while skipping.
                                            if (target == null) {
                                                if (GameWorld.messageBox != null) {
                                                    GameWorld.messageBox.free();
                                                    MessageBox.resetPanels();
                                                    GameWorld.messageBox = null;
                                                }
                                                if (!this.skipping) {
                                                    (GameWorld.messageBox = new MessageBox()).start(GameWorld.fonts[3], msgId, duration, value);
                                                }
                                                break;
                                            }
                                            if (target.messageBox != null) {
                                                target.messageBox.free();
                                                target.messageBox = null;
                                            }
                                            target.messageBox = new MessageBox();
                                            target.messageBox.start(GameWorld.fonts[3], msgId, duration, value);
                                            break;
                                        }
                                        case 106: {
                                            final short funcId = (short)((track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8));
                                            final short camY = (short)((track[s][offset + 2] & 0xFF) + ((track[s][offset + 3] & 0xFF) << 8));
                                            // funcId 1 starts the effect with camY and a duration
                                            // of -1; any other value stops it.
                                            if (funcId == 1) {
                                                GameWorld.startEffect(camY);
                                                GameWorld.setEffectDuration(-1);
                                                break;
                                            }
                                            GameWorld.stopEffect();
                                            break;
                                        }
                                        case 108: {
                                            final short objUid = (short)((track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8));
                                            final short param = (short)((track[s][offset + 2] & 0xFF) + ((track[s][offset + 3] & 0xFF) << 8));
                                            final Actor target = GameWorld.getActor(objUid);
                                            if (target != null) {
                                                GameWorld.applyActorEffect(target, param);
                                                break;
                                            }
                                            break;
                                        }
                                        case 109: {
                                            // Arms a key prompt. The prompt id is key + 111 and
                                            // keyMask is 1 << key; for example, key 5 gives mask
                                            // 32, which is widened to 16416 (32 | 16384). Other
                                            // masks are kept as they are.
                                            final int key = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            this.pendingKey = key;
                                            this.keyMask = 1 << key;
                                            if (GameWorld.player.showPrompt(this.pendingKey + 111, GameWorld.player.posX, GameWorld.player.posY)) {
                                                GameWorld.player.attachPrompt();
                                                // The prompt is pinned at screen 160,120 only when
                                                // showPrompt returned true.
                                                GameWorld.player.prompt.screenX = 160;
                                                GameWorld.player.prompt.screenY = 120;
                                                GameWorld.player.prompt.updatePosition();
                                            }
                                            // A newly armed prompt starts unanswered.
                                            this.waitingInput = false;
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
                                        case 110: {
                                            // Track ids for the two outcomes; only values from 1
                                            // to 59999 start a track.
                                            final int onPressTrack = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            final int onReleaseTrack = (track[s][offset + 2] & 0xFF) + ((track[s][offset + 3] & 0xFF) << 8);
                                            // Until the prompt is answered, it is re-shown and
                                            // placed at 160,120 on every step this opcode runs.
                                            if (!this.waitingInput && this.pendingKey >= 0) {
                                                if (GameWorld.player.showPrompt(this.pendingKey + 111, GameWorld.player.posX, GameWorld.player.posY)) {
                                                    GameWorld.player.attachPrompt();
                                                }
                                                GameWorld.player.prompt.screenX = 160;
                                                GameWorld.player.prompt.screenY = 120;
                                                GameWorld.player.prompt.updatePosition();
                                            }
                                            // Before the frame, the expected key sets waitingInput
                                            // and clears pendingKey, which also stops this opcode
                                            // running early. Any key in mask 32426 instead sets
                                            // pendingKey to 10: this fails the prompt and ends
                                            // further checks, since 10 is not below 10.
                                            if (curStep < frameNum && this.pendingKey < 10 && !this.waitingInput) {
                                                if (GameWorld.isKeyPressed(this.keyMask)) {
                                                    this.waitingInput = true;
                                                    this.pendingKey = -1;
                                                    GameWorld.player.hidePrompt();
                                                }
                                                else if (GameWorld.isKeyPressed(32426)) {
                                                    this.waitingInput = false;
                                                    this.pendingKey = 10;
                                                    GameWorld.player.hidePrompt();
                                                }
                                            }
                                            // At the frame, the prompt closes and the outcome is
                                            // chosen. If waitingInput is true, onPressTrack
                                            // starts; if it is false (no key, or a wrong key),
                                            // onReleaseTrack starts. Either one replaces the
                                            // global script.
                                            if (curStep == frameNum) {
                                                GameWorld.player.hidePrompt();
                                                if (!this.waitingInput) {
                                                    if (onReleaseTrack > 0 && onReleaseTrack < 60000) {
                                                        if (GameWorld.activeScript != null) {
                                                            GameWorld.activeScript.stop();
                                                            GameWorld.activeScript = null;
                                                        }
                                                        this.pendingKey = -1;
                                                        GameWorld.activeScript = new ScriptTrack();
                                                        final int subIdx = findTrackIndex(onReleaseTrack);
                                                        GameWorld.activeScript.start(subIdx, null);
                                                        GameWorld.activeScript.resume();
                                                        Actor.chainCount = 0;
                                                        break;
                                                    }
                                                    break;
                                                }
                                                else {
                                                    if (onPressTrack > 0 && onPressTrack < 60000) {
                                                        if (GameWorld.activeScript != null) {
                                                            GameWorld.activeScript.stop();
                                                            GameWorld.activeScript = null;
                                                        }
                                                        this.pendingKey = -1;
                                                        GameWorld.activeScript = new ScriptTrack();
                                                        final int subIdx = findTrackIndex(onPressTrack);
                                                        GameWorld.activeScript.start(subIdx, null);
                                                        GameWorld.activeScript.resume();
                                                        Actor.chainCount = 0;
                                                        break;
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 111: {
                                            GameWorld.getActor((short)((track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8)));
                                            break;
                                        }
                                        case 112: {
                                            // Opens the two-way choice. From the next update on,
                                            // update only reads the choice keys until one is
                                            // confirmed.
                                            final int trackA = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            final int trackB = (track[s][offset + 2] & 0xFF) + ((track[s][offset + 3] & 0xFF) << 8);
                                            this.choiceTrackA = trackA;
                                            this.choiceTrackB = trackB;
                                            this.choiceActive = true;
                                            break;
                                        }
                                        case 114: {
                                            if (!this.skipping) {
                                                // The sound id is 14 + txtId; for example, txtId 3
                                                // plays sound 17. Nothing plays while skipping.
                                                final int txtId = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                                GameWorld.playSound(0xE + txtId);
                                                break;
                                            }
                                            break;
                                        }
                                        case 115: {
                                            final int triggerId = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            // The argument order differs from the byte order:
                                            // value (bytes 4-5) is passed before arg (bytes 2-3).
                                            final int triggerArg = (track[s][offset + 2] & 0xFF) + ((track[s][offset + 3] & 0xFF) << 8);
                                            final int triggerValue = (track[s][offset + 4] & 0xFF) + ((track[s][offset + 5] & 0xFF) << 8);
                                            GameWorld.setTrigger(triggerId, triggerValue, triggerArg);
                                            break;
                                        }
                                        case 116: {
                                            final int musicId = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            // The music is stopped, then loaded with argument 1,
                                            // then set as current.
                                            GameWorld.stopMusic();
                                            GameWorld.loadMusic(musicId, 1);
                                            GameWorld.setMusic(musicId);
                                            final StringBuffer sb = new StringBuffer();
                                            sb.append("--------play music:---------").append(musicId);
                                            sb.toString();
                                            break;
                                        }
                                        case 117: {
                                            GameWorld.stopMusic();
                                            // The current music id is set to -1 after stopping.
                                            GameWorld.setMusic(-1);
                                            break;
                                        }
                                    }
                                }
                                // The skip uses getOpcodeSize whether or not the opcode ran, so
                                // the byte layout of every opcode from 100 up must match that
                                // size.
                                offset += size;
                                // Once the key prompt resolves, the update ends here. This happens
                                // before this layer's offset is saved and before later layers, the
                                // end-of-track check or pendingTrack run; any replacement script
                                // is already active by then.
                                if (opcode == 110 && curStep == frameNum) {
                                    return;
                                }
                            }
                            else {
                                switch (opcode) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        // Move opcodes carry a signed target x and y. They set a
                                        // tween target only while the block's frame is still ahead
                                        // or current, so the object glides toward the target over
                                        // the steps leading up to the frame.
                                        int targetX = (short)((track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8));
                                        offset += 2;
                                        int targetY = (short)((track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8));
                                        offset += 2;
                                        if (curStep <= frameNum) {
                                            // Opcode 12 shifts its target by -160 in x and -120 in
                                            // y before clamping.
                                            if (opcode == 12) {
                                                targetY -= 120;
                                                targetX -= 160;
                                            }
                                            // Opcodes 11 and 12 clamp the target to limits[7..8]
                                            // for x and limits[9..10] for y; opcodes 21, 31 and 41
                                            // are not clamped.
                                            if (opcode == 11 || opcode == 12) {
                                                targetX = GameWorld.clamp(targetX, GameWorld.limits[7], GameWorld.limits[8]);
                                                targetY = GameWorld.clamp(targetY, GameWorld.limits[9], GameWorld.limits[10]);
                                            }
                                            tweenTarget = frameNum;
                                            midTargetX = targetX;
                                            midTargetY = targetY;
                                        }
                                        if (track[s][0] == 3 && curStep == 0 && frameNum == 0) {
                                            break;
                                        }
                                        break;
                                    }
                                    case 22:
                                    case 32:
                                    case 42: {
                                        if (frameNum <= curStep) {
                                            // Animation opcodes apply once the frame is reached or
                                            // passed. The two argument bytes are skipped either
                                            // way.
                                            final short animId = GLLib.c(track[s], offset);
                                            if (actor != null) {
                                                actor.setAnimation(animId, -1);
                                                // Kind 40 actors also get resetAnimation, and any
                                                // animator has its frameTimer set to 62.
                                                if (actor.kind == 40) {
                                                    actor.resetAnimation();
                                                }
                                                if (actor.animator != null) {
                                                    actor.animator.frameTimer = 62;
                                                }
                                            }
                                        }
                                        offset += 2;
                                        break;
                                    }
                                    case 23:
                                    case 43: {
                                        if (frameNum <= curStep) {
                                            // A 32-bit little-endian mask is OR-ed into flags; for
                                            // example, bytes 01 02 00 00 give 0x201.
                                            // onFlagsChanged is called after setting bits here,
                                            // but not after clearing them in 24/44.
                                            final int mask2 = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8) + ((track[s][offset + 2] & 0xFF) << 16) + ((track[s][offset + 3] & 0xFF) << 24);
                                            if (actor != null) {
                                                actor.flags |= mask2;
                                                actor.onFlagsChanged();
                                            }
                                        }
                                        offset += 4;
                                        break;
                                    }
                                    case 24:
                                    case 44: {
                                        if (frameNum <= curStep) {
                                            final int mask3 = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8) + ((track[s][offset + 2] & 0xFF) << 16) + ((track[s][offset + 3] & 0xFF) << 24);
                                            if (actor != null) {
                                                actor.flags &= ~mask3;
                                            }
                                        }
                                        offset += 4;
                                        break;
                                    }
                                    case 26: {
                                        // Runs only on the exact frame. Both paths move offset by
                                        // 4, either by reading the two unsigned arguments or by
                                        // skipping them.
                                        if (frameNum == curStep) {
                                            final int subOp2 = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            offset += 2;
                                            final int value2 = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            offset += 2;
                                            if (actor != null) {
                                                applyObjectOp(actor, subOp2, value2);
                                                break;
                                            }
                                            break;
                                        }
                                        offset += 4;
                                        break;
                                    }
                                    case 34:
                                    case 35:
                                    case 36: {
                                        // Opcodes 34-36 carry a target uid before the command;
                                        // owner, when set, takes its place.
                                        final int targetUid = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                        offset += 2;
                                        if (this.owner != null) {
                                            commandActor = this.owner;
                                        }
                                        else {
                                            commandActor = GameWorld.getActor(targetUid);
                                        }
                                    }
                                    // fall through: 34-39 share the command handling below
                                    case 37:
                                    case 38:
                                    case 39: {
                                        // (opcode - 34) % 3 gives the argument count minus one: 34
                                        // and 37 read a command only, 35 and 38 add arg1, and 36
                                        // and 39 add arg2. Every value is read unsigned (0 to
                                        // 65535), so unused args stay -1 and a read arg is never
                                        // negative.
                                        final int operation_id = (opcode - 34) % 3;
                                        final int op_cnt = operation_id + 1;
                                        int command = -1;
                                        int arg1 = -1;
                                        int arg2 = -1;
                                        if (op_cnt >= 1) {
                                            command = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            offset += 2;
                                        }
                                        if (op_cnt >= 2) {
                                            arg1 = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            offset += 2;
                                        }
                                        if (op_cnt >= 3) {
                                            arg2 = (track[s][offset] & 0xFF) + ((track[s][offset + 1] & 0xFF) << 8);
                                            offset += 2;
                                        }
                                        // When 34-36 found an actor, its command words are
                                        // consumed and nothing else runs; commandActor is then
                                        // cleared for the next instruction. It lives across layers
                                        // within one update.
                                        if (commandActor != null) {
                                            commandActor = null;
                                        }
                                        else if (curStep <= frameNum && op_cnt == 3 && command == 8) {
                                            actor = GameWorld.getActor(arg1);
                                            // Steps left, counting this one. For example, frame 10
                                            // at step 7 gives 4, so a value 20 below arg2 moves up
                                            // by 5.
                                            final int duration2 = frameNum - curStep + 1;
                                            if (actor != null && actor.kind == 0) {
                                                actor.params[33] += (arg2 - actor.params[33]) / duration2;
                                            }
                                            else if (actor != null && actor.kind == 8) {
                                                actor.params[1] += (arg2 - actor.params[1]) / duration2;
                                            }
                                            else if (actor != null && actor.kind == 4) {
                                                actor.params[4] += (arg2 - actor.params[4]) / duration2;
                                            }
                                        }
                                        else if (curStep <= frameNum && op_cnt == 3 && command == 27) {
                                            final int cur = GameWorld.blendLevel;
                                            GameWorld.blendLevel = cur + (arg1 - GameWorld.blendLevel) / (frameNum - curStep + 1);
                                        }
                                        else if (frameNum == curStep) {
                                            if (op_cnt == 1) {
                                                switch (command) {
                                                    case 10: {
                                                        this.reversed = !this.reversed;
                                                        break;
                                                    }
                                                    case 8: {
                                                        // fading is set after the fade starts.
                                                        GameWorld.startFade();
                                                        GameWorld.fading = true;
                                                        break;
                                                    }
                                                    case 9: {
                                                        GameWorld.endFade();
                                                        break;
                                                    }
                                                    case 7: {
                                                        GameWorld.player.godMode = !GameWorld.player.godMode;
                                                        break;
                                                    }
                                                    case 6: {
                                                        GameWorld.showHud();
                                                        break;
                                                    }
                                                    case 5: {
                                                        GameWorld.hideHud();
                                                        break;
                                                    }
                                                    case 12: {
                                                        this.allowSkip = true;
                                                        break;
                                                    }
                                                    case 13: {
                                                        GameWorld.player.respawn();
                                                        break;
                                                    }
                                                    case 36: {
                                                        GameWorld.stopMusic();
                                                        GameWorld.playLevelMusic();
                                                        break;
                                                    }
                                                    case 33: {
                                                        GameWorld.player.setState(1);
                                                        break;
                                                    }
                                                    case 30: {
                                                        GameWorld.player.setControllable(false);
                                                        break;
                                                    }
                                                    case 20: {
                                                        GameWorld.player.params[33] = 100;
                                                        break;
                                                    }
                                                    case 35: {
                                                        GameWorld.player.setState(9);
                                                        break;
                                                    }
                                                    case 14: {
                                                        if (GameWorld.player != null && GameWorld.player.target != null) {
                                                            GameWorld.player.target = null;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 21: {
                                                        GameWorld.player.restoreHealth();
                                                        break;
                                                    }
                                                    case 2: {
                                                        GameWorld.freezePlayer();
                                                        // The player's speed is zeroed only when this
                                                        // instance is the global script.
                                                        if (GameWorld.activeScript != null && GameWorld.activeScript == this) {
                                                            GameWorld.player.speedX = 0;
                                                            GameWorld.player.speedY = 0;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 3: {
                                                        GameWorld.unfreezePlayer();
                                                        break;
                                                    }
                                                    case 1: {
                                                        // Makes stop restart the track. Because start clears
                                                        // looping, a restarted pass loops again only if it
                                                        // reaches this command again.
                                                        this.looping = true;
                                                        break;
                                                    }
                                                    case 4: {
                                                        // Ignored in player states 24 and 74. Otherwise the
                                                        // target is cleared, mode 1 is set, and state 126
                                                        // also scrolls the view by -4,-2.
                                                        if (GameWorld.player.state != 24 && GameWorld.player.state != 74) {
                                                            GameWorld.player.target = null;
                                                            GameWorld.player.stopMoving();
                                                            GameWorld.setMode(1);
                                                            if (GameWorld.player.state == 126) {
                                                                GameWorld.scrollView(-4, -2, false);
                                                            }
                                                            GameWorld.player.refreshEquipment();
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 24: {
                                                        GameWorld.resetView();
                                                        break;
                                                    }
                                                    case 17: {
                                                        // Halts this script from the next update on, until
                                                        // unsuspend, unless a skip is running.
                                                        this.suspended = true;
                                                        break;
                                                    }
                                                    case 25: {
                                                        GameWorld.cinematic = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            else if (op_cnt == 2) {
                                                switch (command) {
                                                    case 1: {
                                                        // arg1 values 0 to 5 select modes 0, 1, 3, 5, 10 and
                                                        // 2; other values change nothing.
                                                        if (arg1 == 0) {
                                                            GameWorld.setMode(0);
                                                            break;
                                                        }
                                                        if (arg1 == 1) {
                                                            GameWorld.setMode(1);
                                                            break;
                                                        }
                                                        if (arg1 == 2) {
                                                            GameWorld.setMode(3);
                                                            break;
                                                        }
                                                        if (arg1 == 3) {
                                                            GameWorld.setMode(5);
                                                            break;
                                                        }
                                                        if (arg1 == 4) {
                                                            GameWorld.setMode(10);
                                                            break;
                                                        }
                                                        if (arg1 == 5) {
                                                            GameWorld.setMode(2);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 4: {
                                                        GameWorld.player.addItem(null, arg1, 0);
                                                        break;
                                                    }
                                                    case 5: {
                                                        GameWorld.setChapter(arg1);
                                                        break;
                                                    }
                                                    case 6: {
                                                        if (GameWorld.selectedActor != null) {
                                                            // Zeroes slot arg1 in bounds and slotStates and
                                                            // clears bit arg1 of params[1] (for example, arg1 3
                                                            // clears 8). A selected actor is required.
                                                            GameWorld.selectedActor.bounds[arg1] = 0;
                                                            GameWorld.slotStates[arg1] = 0;
                                                            GameWorld.selectedActor.params[1] &= ~(1 << arg1);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 7: {
                                                        Actor.stageIndex = arg1;
                                                        break;
                                                    }
                                                    case 9: {
                                                        GameWorld.setObjective(arg1);
                                                        break;
                                                    }
                                                    case 12: {
                                                        final Actor target = GameWorld.getActor(arg1);
                                                        if (target != null && target.kind == 6) {
                                                            target.changeState(2);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 14: {
                                                        GameWorld.player.selectWeapon(arg1);
                                                        break;
                                                    }
                                                    case 15: {
                                                        GameWorld.hintsEnabled = (arg1 == 1);
                                                        break;
                                                    }
                                                    case 16: {
                                                        GameWorld.tutorialDone = true;
                                                        break;
                                                    }
                                                    case 19: {
                                                        if (arg1 == 1) {
                                                            GameWorld.showMap();
                                                            break;
                                                        }
                                                        GameWorld.hideMap();
                                                        break;
                                                    }
                                                    case 21: {
                                                        final Actor target = GameWorld.findActor(arg1);
                                                        // Uses findActor rather than getActor. A kind 1
                                                        // actor plays action 37 if alerted and action 5
                                                        // otherwise.
                                                        if (target != null && target.kind == 1) {
                                                            if (target.isAlerted()) {
                                                                target.playAction(37);
                                                                break;
                                                            }
                                                            target.playAction(5);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 25: {
                                                        GameWorld.setHint(arg1);
                                                        break;
                                                    }
                                                    case 26: {
                                                        GameWorld.setTutorial(arg1);
                                                        break;
                                                    }
                                                    case 27: {
                                                        GameWorld.addMoney(arg1);
                                                        break;
                                                    }
                                                    case 28: {
                                                        GameWorld.addScore(arg1);
                                                        break;
                                                    }
                                                    case 29: {
                                                        // Requires a partner whose params[0] is above 0.
                                                        // arg1 1 sets behavior 2; anything else sets
                                                        // behavior 5.
                                                        if (GameWorld.partner != null && GameWorld.partner.params[0] > 0) {
                                                            if (arg1 == 1) {
                                                                GameWorld.partner.setBehavior(2);
                                                                break;
                                                            }
                                                            GameWorld.partner.setBehavior(5);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 30: {
                                                        GameWorld.player.setRunning(arg1 == 1);
                                                        break;
                                                    }
                                                    case 31: {
                                                        GameWorld.unlockItem(arg1);
                                                        break;
                                                    }
                                                    case 33: {
                                                        GameWorld.lockItem(arg1);
                                                        break;
                                                    }
                                                    case 34: {
                                                        // Skipped while replaying.
                                                        if (!GameWorld.replaying) {
                                                            final Actor target = GameWorld.getActor(arg1);
                                                            if (target != null) {
                                                                target.disable();
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 35: {
                                                        GameWorld.setWeather(arg1);
                                                        break;
                                                    }
                                                    case 36: {
                                                        // Only 0 disables input; any other value enables it.
                                                        if (arg1 == 0) {
                                                            GameWorld.inputEnabled = false;
                                                            break;
                                                        }
                                                        GameWorld.inputEnabled = true;
                                                        break;
                                                    }
                                                    case 37: {
                                                        GameWorld.autoSaveEnabled = (arg1 != 0);
                                                        break;
                                                    }
                                                }
                                            }
                                            else if (op_cnt == 3) {
                                                switch (command) {
                                                    case 0: {
                                                        if (!this.skipping) {
                                                            // arg1 and arg2 are passed shifted left 8; for
                                                            // example, 10 becomes 2560. Nothing spawns while
                                                            // skipping.
                                                            Actor.spawnEffect(31, arg1 << 8, arg2 << 8, 0, true, true, true, null);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 1: {
                                                        if (!this.skipping) {
                                                            Actor.spawnEffect(31, arg1 << 8, arg2 << 8, -1, false, true, false, null);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        // arg1 is unsigned, so this branch means arg1 == 0.
                                                        // The global script is replaced by track arg2, or
                                                        // just stopped when arg2 is 0, and the skipping flag
                                                        // is carried over so a skip continues into the next
                                                        // track.
                                                        if (arg1 <= 0) {
                                                            final boolean oldSkip = this.skipping;
                                                            int cinematicMode = 0;
                                                            // Mode 2 is captured before stop, which may call
                                                            // setMode, and is put back afterwards.
                                                            if (GameWorld.gameMode == 2) {
                                                                cinematicMode = 1;
                                                            }
                                                            if (GameWorld.activeScript != null) {
                                                                GameWorld.activeScript.stop();
                                                                GameWorld.activeScript = null;
                                                            }
                                                            if (arg2 > 0) {
                                                                GameWorld.activeScript = new ScriptTrack();
                                                                final int newTrackIndex = findTrackIndex(arg2);
                                                                GameWorld.activeScript.start(newTrackIndex, null);
                                                                GameWorld.activeScript.resume();
                                                                GameWorld.activeScript.skipping = oldSkip;
                                                                Actor.resetChain();
                                                                if (cinematicMode != 0) {
                                                                    GameWorld.setMode(2);
                                                                }
                                                                break;
                                                            }
                                                            break;
                                                        }
                                                        else {
                                                            // arg1 names an actor whose own script is
                                                            // retargeted. If that actor has another script, it
                                                            // is stopped first; if it has none, a new instance
                                                            // is made.
                                                            final Actor target = GameWorld.getActor(arg1);
                                                            if (target != null) {
                                                                if (target.script != null) {
                                                                    if (target.script != this) {
                                                                        target.script.stop();
                                                                    }
                                                                }
                                                                else {
                                                                    target.script = new ScriptTrack();
                                                                }
                                                                if (arg2 > 0) {
                                                                    final int stId = findTrackIndex(arg2);
                                                                    // When the actor's script is this instance, the
                                                                    // restart is deferred through pendingTrack until
                                                                    // every layer has run this step.
                                                                    if (target.script == this) {
                                                                        this.pendingTrack = stId;
                                                                        break;
                                                                    }
                                                                    target.script.start(stId, null);
                                                                    target.script.resume();
                                                                    break;
                                                                }
                                                                else {
                                                                    // arg2 0 detaches the actor's script.
                                                                    target.script = null;
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    case 3: {
                                                        GameWorld.resetCamera();
                                                        break;
                                                    }
                                                    case 4: {
                                                        Actor.buildMode = arg1;
                                                        Actor.pendingUpgrade = arg2;
                                                        break;
                                                    }
                                                    case 5: {
                                                        if (!this.skipping) {
                                                            GameWorld.shakeScreen();
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 6: {
                                                        if (GameWorld.isPlayerActive()) {
                                                            GameWorld.player.addInventory(arg1, arg2);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 7: {
                                                        if (GameWorld.isPlayerActive()) {
                                                            GameWorld.player.removeInventory(arg1, arg2);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 9: {
                                                        if (!this.skipping) {
                                                            GameWorld.showNotice(arg1);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 10: {
                                                        // The timer length is arg1 * 1000 and is also stored
                                                        // in Actor.selectedIndex; for example, 30 gives
                                                        // 30000.
                                                        GameWorld.startTimer(Actor.selectedIndex = arg1 * 1000);
                                                        break;
                                                    }
                                                    case 11: {
                                                        GameWorld.setCounter(4, 6, arg1);
                                                        break;
                                                    }
                                                    case 12: {
                                                        final Actor target = GameWorld.getActor(arg1);
                                                        if (target != null && target.messageBox != null) {
                                                            target.messageBox.free();
                                                            target.messageBox = null;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 13: {
                                                        if (GameWorld.isPlayerActive()) {
                                                            // 65535 is the only way to pass -1, since args are
                                                            // read unsigned.
                                                            final int cmdId = (arg1 == 65535) ? -1 : arg1;
                                                            GameWorld.player.equip(cmdId);
                                                            // If equipping left no equipment, the equipped item
                                                            // is assigned to its slot, or to the default slot
                                                            // when findSlot returns -1.
                                                            if (!GameWorld.player.hasEquipment()) {
                                                                int slot = GameWorld.player.findSlot(GameWorld.player.getEquippedItem());
                                                                if (slot == -1) {
                                                                    slot = GameWorld.player.getDefaultSlot();
                                                                }
                                                                GameWorld.player.assignSlot(GameWorld.player.getEquippedItem(), slot);
                                                            }
                                                            GameWorld.player.refreshEquipment();
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 14: {
                                                        GameWorld.setPaused(arg1 == 1);
                                                        break;
                                                    }
                                                    case 16: {
                                                        GameWorld.setLevel(arg1);
                                                        break;
                                                    }
                                                    case 17: {
                                                        GameWorld.setRadar(arg1 == 1);
                                                        break;
                                                    }
                                                    case 18: {
                                                        final Actor target = GameWorld.getActor(arg1);
                                                        if (target != null && target.kind == 12) {
                                                            final int val = target.params[9];
                                                            // arg2 values 0 to 3 pass params[9] through
                                                            // Actor.clearBits/setBits with 2 then 1, 1 then 2,
                                                            // 4, and 4; any other arg2 leaves it unchanged. A
                                                            // kind 12 actor in state 2 then re-enters state 1.
                                                            if (arg2 == 0) {
                                                                target.params[9] = Actor.clearBits(val, 2);
                                                                target.params[9] = Actor.setBits(target.params[9], 1);
                                                            }
                                                            else if (arg2 == 1) {
                                                                target.params[9] = Actor.clearBits(val, 1);
                                                                target.params[9] = Actor.setBits(target.params[9], 2);
                                                            }
                                                            else if (arg2 == 2) {
                                                                target.params[9] = Actor.clearBits(val, 4);
                                                            }
                                                            else if (arg2 == 3) {
                                                                target.params[9] = Actor.setBits(val, 4);
                                                            }
                                                            if (target.state == 2) {
                                                                target.enterState(1);
                                                            }
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 19: {
                                                        final Item m = Actor.findItem(arg1);
                                                        if (m != null) {
                                                            m.startCost = arg2;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 20: {
                                                        final Item m = Actor.findItem(arg1);
                                                        // The index is looked up before the null check;
                                                        // items[index] is cleared only when the item exists.
                                                        final int index = Actor.findItemIndex(arg1);
                                                        if (m != null) {
                                                            m.startCost = -1;
                                                            Actor.items[index] = null;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 21: {
                                                        if (GameWorld.isPlayerActive()) {
                                                            final int cmdId = (arg1 == 65535) ? -1 : arg1;
                                                            GameWorld.player.unequip(cmdId);
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 22: {
                                                        final Actor target = GameWorld.getActor(arg1);
                                                        if (target != null) {
                                                            switch (target.kind) {
                                                                case 0: {
                                                                    // For kind 0, arg2 is capped at params[4] - 1; for
                                                                    // example, params[4] 5 and arg2 7 give 4. Other
                                                                    // kinds use arg2 unchanged, with different moveTo
                                                                    // arguments.
                                                                    if (arg2 >= target.params[4]) {
                                                                        arg2 = target.params[4] - 1;
                                                                    }
                                                                    target.moveTo(target, arg2, 2, 0, 0, 8);
                                                                    break;
                                                                }
                                                                default: {
                                                                    target.moveTo(target, arg2, 0, 0, 0, -1);
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    case 26: {
                                                        GameWorld.setTile(arg1, arg2);
                                                        break;
                                                    }
                                                    case 29: {
                                                        // The camera target is passed shifted left 8.
                                                        GameWorld.moveCameraTo(arg1 << 8, arg2 << 8);
                                                        break;
                                                    }
                                                    case 30: {
                                                        GameWorld.setTileFlags(arg1, arg2);
                                                        break;
                                                    }
                                                    case 31: {
                                                        GameWorld.placeMarker(arg1, arg2);
                                                        break;
                                                    }
                                                    case 32: {
                                                        final Actor target = GameWorld.getActor(arg1);
                                                        if (target != null && target.kind == 24) {
                                                            // arg2 0 sets params[11] to 0 and any other value
                                                            // sets it to -1; params[8] and params[6] are zeroed
                                                            // either way.
                                                            if (arg2 == 0) {
                                                                target.params[11] = 0;
                                                            }
                                                            else {
                                                                target.params[11] = -1;
                                                            }
                                                            target.params[8] = 0;
                                                            target.params[6] = 0;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            // switching the global script ends this update
                                            if (command == 2 && arg1 <= 0 && op_cnt == 3) {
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
                        }
                        // The read position moves past this block once its frame is reached or
                        // passed. For a future frame it stays put, so the same block is read again
                        // on the next step.
                        if (frameNum == curStep) {
                            this.trackOffsets[s] = offset;
                        }
                        else if (frameNum < curStep) {
                            this.trackOffsets[s] = offset;
                        }
                        allFinished = (allFinished && this.trackOffsets[s] >= track[s].length - 2);
                        // Position tween: each step moves 1/(steps left) of the remaining
                        // distance, so the target is reached exactly on the block's frame.
                        if (tweenTarget >= 0) {
                            if (track[s][0] == 1) {
                                // Camera layers ease cameraX/Y toward the target, then add
                                // cameraOffsetX/Y and clamp to the camera bounds.
                                final int nextX = GameWorld.cameraX + (midTargetX - GameWorld.cameraX) / (tweenTarget - curStep + 1);
                                final int nextY = GameWorld.cameraY + (midTargetY - GameWorld.cameraY) / (tweenTarget - curStep + 1);
                                GameWorld.setCamera(GameWorld.clamp(nextX + GameWorld.cameraOffsetX, GameWorld.cameraMinX, GameWorld.cameraMaxX), GameWorld.clamp(nextY + GameWorld.cameraOffsetY, GameWorld.cameraMinY, GameWorld.cameraMaxY));
                            }
                            else if (actor != null) {
                                // Actor positions are fixed-point with 8 fraction bits. Example: x
                                // 100 moving toward 160 with frame 10 at step 7 gives (160 - 100)
                                // / 4 = 15, so x becomes 115, then 130, 145 and 160 on the
                                // following steps.
                                midTargetX = (midTargetX - (actor.posX >> 8)) / (tweenTarget - curStep + 1);
                                midTargetY = (midTargetY - (actor.posY >> 8)) / (tweenTarget - curStep + 1);
                                actor.posX = (midTargetX << 8) + actor.posX;
                                actor.posY += midTargetY << 8;
                            }
                        }
                    }
                }
                // stop may reload the track at once if looping is set.
                if (allFinished) {
                    this.stop();
                }
                // Applies the deferred restart from three-arg command 2 aimed at this script's own
                // actor, after the layer loop is finished.
                if (this.pendingTrack != -1) {
                    this.stop();
                    this.start(this.pendingTrack, null);
                    this.resume();
                }
            }
            else {
                this.frameTick += delta;
            }
        }
    }
    
    /**
     * Starts playback after start by setting step 0, and clears skipping. The next update runs
     * step 0 at once because start primed frameTick.
     */
    public final void resume() {
        this.skipping = false;
        this.step = 0;
    }
    
    /**
     * Marks the script finished (step -2), so isFinished holds and update does nothing. The global
     * script also drops the selected actor and dismounts the player. Tracks that ran a camera
     * layer restore mode 6 in a vehicle, otherwise mode 1 unless the mode is 10, and restore slot
     * states. A looping track is reloaded with the same index and owner and set to step 0
     * directly, without resume.
     */
    public final void stop() {
        this.allowSkip = false;
        this.skipping = false;
        this.step = -2;
        if (GameWorld.activeScript == this) {
            GameWorld.selectedActor = null;
            if (GameWorld.player != null && GameWorld.player.isMounted()) {
                GameWorld.player.mount = null;
            }
        }
        if (this.needsRefresh) {
            if (GameWorld.player != null && GameWorld.player.isInVehicle()) {
                GameWorld.setMode(6);
            }
            else if (GameWorld.gameMode != 10) {
                GameWorld.setMode(1);
            }
            GameWorld.restoreSlots(GameWorld.slotStates);
        }
        // looping is read here, before start resets it.
        if (this.looping) {
            this.allowSkip = false;
            this.start(this.trackIndex, this.owner);
            // Step 0 is set here because step was set to -2 above; skipping stays cleared.
            this.step = 0;
        }
        else {
            // A non-looping stop drops the offsets and the owner. trackIndex is kept, so
            // isFinished depends on step being -2.
            this.trackOffsets = null;
            this.owner = null;
        }
    }
    
    /**
     * Has the same effect as command 17: update halts unless a skip is running.
     */
    public final void suspend() {
        this.suspended = true;
    }
    
    public final void unsuspend() {
        this.suspended = false;
    }
    
    /**
     * True from resume until stop; false for a loaded track still at step -1.
     */
    public final boolean isPlaying() {
        return this.trackIndex >= 0 && this.step >= 0;
    }
    
    /**
     * True for an instance that was never started and after stop. A loaded track not yet resumed
     * (step -1) is neither playing nor finished.
     */
    public final boolean isFinished() {
        return (this.trackIndex < 0) ? true : (this.step == -2);
    }
    
    /**
     * Maps a track id to its index in GameWorld.trackIds by linear search. The first match wins,
     * and -1 means the id was not found.
     */
    public static int findTrackIndex(int trackId) {
        int result = -1;
        for (int i = 0; i < GameWorld.trackIds.length; ++i) {
            if (GameWorld.trackIds[i] == trackId) {
                result = i;
                break;
            }
        }
        return result;
    }
    
    /**
     * While a choice is open, draws the two choice labels (texts 6 and 7) at x 100 and x 220, y
     * 120. GameWorld.activeScript must not be null.
     */
    static void drawChoices(Graphics g) {
        if (GameWorld.activeScript.choiceActive) {
            GameWorld.fonts[3].drawString(g, GameWorld.getText(6), 100, 120, 3);
            GameWorld.fonts[3].drawString(g, GameWorld.getText(7), 220, 120, 3);
        }
    }
}
