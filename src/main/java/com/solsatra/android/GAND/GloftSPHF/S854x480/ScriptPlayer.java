/*
 * Plays cutscene scripts stored in GameCore.scriptData, where each script is a set of byte tracks
 * and each track holds records tagged with the step they belong to, followed by their commands.
 * load() reads each track's start offset from its two-byte footer and clearSkip() arms playback at
 * step 0. update() then runs one step per 62 units of elapsed time, or on every call while
 * skipping: it reads each track's current record, runs or passes over its commands, and moves the
 * track past the record once its step is reached. Commands move the camera or an actor toward a
 * target, change flags and animations, show dialogue, play sound and music, change game state, and
 * chain to other scripts by replacing GameCore.activeScript or by reloading this player. stop()
 * ends playback by setting step to -2 and leaves the scripted game mode that a camera track set.
 * Choices and key prompts keep their state in instance fields between calls to update().
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.graphics.Graphics;

/**
 * ScriptPlayer - Cutscene/dialogue script engine
 */
public final class ScriptPlayer
{
    /**
     * Index into GameCore.scriptData of the loaded script, and -1 until load() runs. stop() leaves
     * it set, so after a stop isFinished() depends on step being -2.
     */
    private int        scriptIndex     = -1;
    /**
     * When set, this actor replaces the one that object tracks and commands 34-36 would otherwise
     * look up by uid. start() and every chained load pass null, and a looping restart keeps the
     * current value.
     */
    private Actor      targetActor     = null;
    /**
     * Read position of each track inside its byte array. It starts at the offset stored in the
     * track's last two bytes and moves past one record each time that record's step is reached. A
     * track is done once its position reaches length - 2.
     */
    private int[]      trackOffsets;
    /**
     * Set while a camera track (type 1) still has records left; stop() then chooses a new game
     * mode and calls GameCore.restoreSlots.
     */
    private boolean    pendingRelease  = false;
    /**
     * Current step: -1 after load() (not armed yet), 0 and up while playing, -2 after stop().
     * update() increments it before running commands, so slot steps are compared with the value
     * from before the increment.
     */
    private short      step;
    /**
     * Time gathered toward the next step. A step runs once this reaches 62, and only 62 is
     * subtracted, so any excess carries over into the next step.
     */
    private int        tickCounter;
    /**
     * Lets the skip key start skipping. stop() clears it, and the one-argument event (command 34
     * or 37) with code 12 sets it.
     */
    public  boolean    skipEnabled     = false;
    /**
     * While true, a step runs on every update() call regardless of tickCounter and regardless of a
     * pause. Commands that add sounds, global bubbles, spawns, messages or transitions are left
     * out while it is set.
     */
    public  boolean    skipping;      // not private
    /**
     * Script index queued by the actor-script event when the actor's script is this player.
     * update() reloads it after the track loop, because load() replaces trackOffsets, which that
     * loop is still walking.
     */
    private int        nextScriptIndex = -1;
    /**
     * Set by event code 1 (command 34 or 37). stop() then reloads the same script, and load()
     * clears this flag again, so a looping script has to set it on every pass.
     */
    private boolean    looping;
    /**
     * Key bits that answer the current prompt. Command 109 derives them from promptKey.
     */
    private int        keyMask         = 0;
    /**
     * Prompt state: -1 when no prompt is pending, 0-9 while the prompt can still be answered, and
     * 10 after a wrong key. The value 10 ends the checks but keeps command 110 running on every
     * step.
     */
    private int        promptKey       = -1;
    /**
     * True once the prompt key was pressed in time. At its slot, command 110 then starts its first
     * script; otherwise it starts its second.
     */
    private boolean    waitingKey      = false;
    /**
     * Flipped by event code 10; load() resets it to false.
     */
    public  boolean    toggleState;   // not private
    /**
     * Set by pause() and by event code 17, and cleared only by resume(). While it is set, update()
     * does nothing unless skipping.
     */
    public  boolean    paused;        // not private
    /**
     * Highlighted choice: 0 selects optionA and 1 selects optionB. It starts at 1, and command 112
     * does not reset it, so its value carries over from any earlier choice.
     */
    private int        selectedOption  = 1;
    /**
     * While true, update() handles only the choice keys and runs no steps.
     */
    private boolean    choiceActive    = false;
    /**
     * Script ids (not indices) offered by command 112. A chosen id outside 1-59999 closes the
     * choice without starting any script.
     */
    private int        optionA         = -1;
    private int        optionB         = -1;

    // -----------------------------------------------------------------------
    // Static helpers
    // -----------------------------------------------------------------------

    public static int indexOfScript(int uid)
    {
        // Linear search of the script id table: the first match wins, and -1 means the id is
        // unknown. Callers pass the result straight to load(), which needs a valid index into
        // GameCore.scriptData.
        for (int i = 0; i < GameCore.scriptIds.length; i++)
            if (GameCore.scriptIds[i] == uid) return i;
        return -1;
    }

    /**
     * Rebinds the actor of a script's first object track (type 2) by overwriting its uid bytes in
     * the shared script data, so every later play of that script uses the new uid. It returns
     * false when the script id is unknown, when there is no type-2 track, or when the current
     * actor exists and reports hasPath(). Only the first type-2 track is ever looked at.
     */
    public static boolean retargetActor(int scriptId, int newUid)
    {
        int idx = indexOfScript(scriptId);
        if (idx >= 0)
        {
            byte[][] tracks = GameCore.scriptData[idx];
            for (int i = 0; i < tracks.length; i++)
            {
                byte[] track = tracks[i];
                // Byte 0 of every track is its type; for type 2 and type 3 tracks, bytes 2-3 hold
                // a little-endian uid.
                if (track[0] == 2)
                {
                    Actor actor = GameCore.lookupActor(
                        (track[2] & 0xFF) + ((track[3] & 0xFF) << 8));
                    if (actor != null && actor.hasPath())
                        return false;
                    // Stores the low 16 bits of newUid in little-endian order. For example, 10005
                    // (0x2715) becomes the bytes 0x15, 0x27; any higher bits are dropped.
                    track[2] = (byte) newUid;
                    track[3] = (byte)(newUid >> 8);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Applies one numbered actor operation for commands 100 and 26. Op 0 sets the layer (a
     * negative arg is ignored); op 1 runs the sub-action chosen by arg and then
     * GameCore.refreshActor. Op 2 marks the actor dead and removes it; ops 3 and 4 toggle bits
     * 0x200 and 0x400 directly in flags. Op 5 enables the actor when arg > 0, ops 6 and 7 clear
     * and set 0x200, and op 8 re-applies the frame. Any other op does nothing.
     */
    private static void applyActorOp(Actor actor, int op, int arg)
    {
        switch (op)
        {
        case 0:
            if (arg >= 0) actor.setLayer(arg);
            break;
        case 1:
            switch (arg)
            {
            case 0:
                if (actor.hasFlag(0x800)) actor.clearFlag(0x800);
                else actor.addFlag(0x800);
                break;
            case 1:
                if (actor.hasFlag(0x10)) actor.clearFlag(0x10);
                else actor.addFlag(0x10);
                break;
            case 2:
                // Flag 0x20 decides between refreshLinks() and releaseControl().
                if (actor.hasFlag(0x20)) actor.refreshLinks();
                else actor.releaseControl();
                break;
            case 3:
                if (actor.hasFlag(0x40)) actor.clearFlag(0x40);
                else actor.addFlag(0x40);
                break;
            case 4:
                actor.refreshLinks();
                // 12 adds the two bits 0x4 and 0x8 together.
                actor.addFlag(12);
                break;
            case 5:
                actor.addFlag(0x20000);
                actor.dirty = true;
                break;
            }
            GameCore.refreshActor(actor);
            break;
        case 2:
            actor.markDead();
            GameCore.removeActor(actor);
            break;
        case 3:
            // Ops 3 and 4 test and write flags directly instead of calling the addFlag/clearFlag
            // methods that ops 6 and 7 use.
            if ((actor.flags & 0x200) == 0) actor.flags |= 0x200;
            else actor.flags &= ~0x200;
            break;
        case 4:
            if ((actor.flags & 0x400) == 0) actor.flags |= 0x400;
            else actor.flags &= ~0x400;
            break;
        case 5:
            actor.setEnabled(arg > 0);
            break;
        case 6:
            actor.clearFlag(0x200);
            break;
        case 7:
            actor.addFlag(0x200);
            break;
        case 8:
        {
            // The layer index is read before setFrame(-1, 1) so that the same value can be applied
            // again straight afterwards.
            int saved = actor.getLayerIndex();
            actor.setFrame(-1, 1);
            actor.setFrame(saved, 1);
            break;
        }
        }
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private void load(int idx, Actor resolved)
    {
        // Binds the player to a script index without arming it: step stays -1 until clearSkip()
        // sets it to 0, which is why every caller here follows load() with clearSkip(). idx must
        // be a valid index into GameCore.scriptData, so a -1 from indexOfScript fails the array
        // access.
        targetActor  = resolved;
        // 62 makes the first update() after arming run a step at once instead of waiting a full
        // interval.
        tickCounter  = 62;
        step         = -1;
        pendingRelease = false;
        looping      = false;
        // pendingRelease, looping and toggleState all restart as false, so a looping restart has
        // to raise looping again from its own events.
        toggleState  = false;

        byte[][] tracks = GameCore.scriptData[idx];
        trackOffsets = new int[tracks.length];
        for (int i = 0; i < tracks.length; i++)
        {
            byte[] t = tracks[i];
            // Each track ends with a two-byte little-endian offset of its first record; for
            // example, final bytes 0x05, 0x01 give 5 + 256 = 261. Those two footer bytes are also
            // why a track counts as done once its offset reaches length - 2.
            trackOffsets[i] = (t[t.length - 2] & 0xFF)
                            + ((t[t.length - 1] & 0xFF) << 8);
        }
        // Assigned last; isRunning() and isFinished() both test it.
        scriptIndex = idx;
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    public final void start(int idx)
    {
        // Loads with no target actor and leaves step at -1, so update() does nothing until
        // clearSkip() is called.
        load(idx, null);
    }

    /**
     * Arms playback at step 0 and ends skipping; after load(), the next update() runs the records
     * for step 0.
     */
    public final void clearSkip()
    {
        skipping = false;
        step     = 0;
    }

    /**
     * Ends playback: step -2 makes isRunning() false and isFinished() true, and update() returns
     * before running any step.
     */
    public final void stop()
    {
        skipEnabled      = false;
        skipping         = false;
        step             = -2;          // finished sentinel
        // Clear global scenario ref if this player was bound to it
        if (GameCore.activeScript == this)
        {
            // The leader and the player's locked target are cleared only when this player is the
            // global script; a per-actor script leaves them alone.
            GameCore.leader = null;
            if (GameCore.player != null && GameCore.player.hasLockedTarget())
                GameCore.player.lockedTarget = null;
        }
        // A camera track put the game in mode 2. Here the mode becomes 6 if the player is mounted,
        // otherwise 1 unless the mode is 10, and the saved slot states are restored.
        if (pendingRelease)
        {
            if (GameCore.player != null && GameCore.player.isMounted())
                GameCore.setGameMode(6);
            else if (GameCore.gameMode != 10)
                GameCore.setGameMode(1);
            GameCore.restoreSlots(GameCore.slotStates);
        }
        if (looping)
        {
            // restart from top: re-resolve the same script index directly
            skipEnabled = false;
            // load() resets pendingRelease, looping and the timer, keeps scriptIndex and the bound
            // targetActor, and re-reads every start offset. Setting step to 0 then re-arms the
            // player in place of clearSkip(); skipping is already false from above.
            load(scriptIndex, targetActor);
            step = 0;
        }
        else
        {
            // Clearing the offsets and target leaves scriptIndex set, so the player counts as
            // finished rather than unloaded.
            trackOffsets = null;
            targetActor  = null;
        }
    }

    /**
     * Only resume() clears this flag, although skipping bypasses it inside update().
     */
    public final void pause()  { paused = true;  }
    public final void resume() { paused = false; }

    /**
     * Between load() and clearSkip() (step -1) the player is neither running nor finished.
     */
    public final boolean isRunning()  { return scriptIndex >= 0 && step >= 0; }
    /**
     * True before any load (index -1) or after a non-looping stop(). A looping stop reloads and
     * sets step 0, so it never reports finished.
     */
    public final boolean isFinished() { return scriptIndex < 0 || step == -2; }

    // -----------------------------------------------------------------------
    // Frame update
    // -----------------------------------------------------------------------

    public final void update(int dt)
    {
        // Called with the elapsed time dt. An open choice takes over the whole call. Otherwise,
        // unless paused without skipping, the skip key is checked and then at most one step runs:
        // each track's current record is read, its commands run or are passed over depending on
        // how the record's step compares with stepNow, the record is consumed once its step is
        // reached, and any camera or actor move is applied.
        if (choiceActive)
        {
            // Each press of any key in this mask flips the selection between 0 and 1.
            if (GameCore.isKeyPressed(0x3000))
                selectedOption = (selectedOption == 1) ? 0 : 1;

            int nextIdx = -1;
            // Confirming closes the choice even when the chosen id starts nothing.
            if (GameCore.isKeyPressed(0xC020))
            {
                GameCore.playSound(25);
                if (selectedOption == 0) { nextIdx = optionA; choiceActive = false; }
                else                     { nextIdx = optionB; choiceActive = false; }
            }
            // Valid ids run from 1 to 59999 (0xEA60 is 60000). With 0 or a larger id, the choice
            // just closes and this script continues with its next step.
            if (nextIdx > 0 && nextIdx < 0xEA60)
            {
                // The global script, which may be this player itself, is stopped and replaced; the
                // new player is armed at step 0 with no target actor.
                if (GameCore.activeScript != null) { GameCore.activeScript.stop(); GameCore.activeScript = null; }
                int idx = indexOfScript(nextIdx);
                GameCore.activeScript = new ScriptPlayer();
                GameCore.activeScript.load(idx, null);
                GameCore.activeScript.clearSkip();
                Actor.moveFlag = 0;
            }
            // No step runs while a choice is open, nor on the call that closes it.
            return;
        }
        // Skipping overrides a pause set by pause() or by event code 17.
        if (paused && !skipping) return;

        // Cleared on every call, so only an actor-script event in this step can queue a reload.
        nextScriptIndex = -1;
        // Set by commands 34-36; the command that set it is then skipped
        Actor eventActor = null;

        // Checked before the step test, so skipping can begin even while no step is running. Sound
        // 24 and onSkip run on every press.
        if (skipEnabled && GameCore.isKeyPressed(0x10000))
        {
            GameCore.playSound(24);
            skipping = true;
            GameCore.onSkip();
        }

        // Returns for an unloaded player, an unarmed one (step -1) or a finished one (step -2).
        if (scriptIndex < 0 || step < 0) return;

        byte[][] tracks    = GameCore.scriptData[scriptIndex];
        // stepNow keeps the step from before the increment, and every slot comparison below uses
        // it, so the first armed step runs the records for step 0.
        int      stepNow   = step;

        // Runs a step when skipping or when enough time has built up; otherwise the else branch
        // only adds dt.
        if (skipping || tickCounter >= 62)
        {
            // With dt = 50 and a fresh counter of 62: 62 runs a step and leaves 50, the next call
            // reaches 100 without a step, then 100 runs one and leaves 88. While skipping, 62 is
            // subtracted on every call, so the counter can drop below zero and later steps wait
            // until it climbs back to 62.
            tickCounter -= 62;
            tickCounter += dt;

            step++;

            // Stays true only if every track's offset has reached its footer. Tracks that are
            // already finished skip the loop body and leave it unchanged.
            boolean allDone = true;

            for (int ti = 0; ti < tracks.length; ti++)
            {
                byte[]   track       = tracks[ti];
                Actor    trackTarget = null;

                // A finished track runs nothing more, not even the type setup below.
                if (trackOffsets[ti] >= track.length - 2) continue;

                // Track type: 1 drives the camera, 2 binds an actor by uid, and 3 binds an actor
                // by a uid built from the track's position. Other types get no target, so only
                // their commands that do not use trackTarget take effect.
                byte opType = track[0];

                switch (opType)
                {
                case 1:
                    // Repeated on every step while the camera track still has records, so a
                    // different mode set in the middle of the script is replaced by mode 2 on the
                    // next step.
                    GameCore.setGameMode(2);
                    pendingRelease = true;
                    GameCore.cameraScripted = true;
                    break;

                case 2:
                {
                    // Uids of 10000 and above are looked up first as instances, then as extra
                    // actors; lower uids go through GameCore.getActor.
                    int uid = (track[2] & 0xFF) + ((track[3] & 0xFF) << 8);
                    if (targetActor != null)
                        trackTarget = targetActor;
                    else if (uid >= 10000)
                    {
                        trackTarget = Actor.findInstance(uid);
                        if (trackTarget == null) trackTarget = GameCore.getExtraActor(uid);
                    }
                    else
                        trackTarget = GameCore.getActor(uid);
                    // On the first step, the bound actor's two lowest flag bits are cleared.
                    if (stepNow == 0 && trackTarget != null)
                        trackTarget.flags &= ~3;
                    if (trackTarget == null)
                        GLLib.Z(new StringBuffer().append("unknow uid=").append(uid).append(" in CTRACK OBJ LAYER").toString());
                    break;
                }

                case 3:
                {
                    // Builds a 32-bit uid from the track's stored id in the high half, the script
                    // index in bits 8-15 and the track index in the low byte. For example, id 5,
                    // script 3 and track 2 give 5 * 65536 + 3 * 256 + 2 = 328450. The id is
                    // sign-extended, so ids of 32768 and above give a negative uid.
                    int uid = ((short)((track[2] & 0xFF) + ((track[3] & 0xFF) << 8)) << 16)
                            + (scriptIndex << 8) + ti;
                    trackTarget = (targetActor != null) ? targetActor : GameCore.getActor(uid);
                    if (trackTarget == null)
                        GLLib.Z(new StringBuffer().append("unknow uid=").append(uid).append(" in SI").toString());
                    break;
                }
                }

                // Each record starts with a signed 16-bit slot step, then a one-byte command
                // count, then the commands. A record whose slot step is still ahead of stepNow is
                // read again on every step without being consumed, which is what lets the commands
                // that test "stepNow <= slotStep" act on each step up to their slot.
                int trackPos  = trackOffsets[ti];
                int slotStep  = (short)((track[trackPos] & 0xFF)
                              + ((track[trackPos + 1] & 0xFF) << 8));
                int p = trackPos + 2;
                int opCount = track[p];
                p++;

                // animEnd stays -1 unless a move command in this record sets a target; only then
                // is a move applied after the commands.
                int animX = 0, animY = 0, animEnd = -1;

                int opIdx = 0;
                // Every command must move p past its whole payload, even when it does not run, or
                // the next command would be read from the wrong byte.
                while (opIdx < opCount)
                {
                    byte cmd = track[p];
                    p++;

                    // Codes 100 and up are control commands whose payload size comes from
                    // GameCore.commandSize. They run only at their exact slot, except 110, which
                    // also runs on any step while a prompt is pending (promptKey >= 0).
                    if (cmd >= 100)
                    {
                        int szDW = GameCore.commandSize(cmd);
                        boolean isControl = ((promptKey >= 0) && (cmd == 110)) || (stepNow == slotStep);
                        if (isControl)
                        {
                            switch (cmd)
                            {
                            case 100:
                            {
                                // Payload: target uid, operation and argument, each signed 16-bit,
                                // passed to applyActorOp for an actor looked up by that uid rather
                                // than the track's own actor.
                                int    targetUid   = (short)((track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8));
                                int    subType     = (short)((track[p+2] & 0xFF) + ((track[p+3] & 0xFF) << 8));
                                int    param       = (short)((track[p+4] & 0xFF) + ((track[p+5] & 0xFF) << 8));
                                Actor  partner     = GameCore.getActor(targetUid);
                                if (partner != null)
                                    applyActorOp(partner, subType, param);
                            }   break;

                            case 102:
                            {
                                // Payload: owner uid at p, then x, y and the bubble parameter at
                                // p+3, p+5 and p+7; byte p+2 is not read here.
                                short  w     = (short)((track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8));
                                short  x     = (short)((track[p+3] & 0xFF) + ((track[p+4] & 0xFF) << 8));
                                short  y     = (short)((track[p+5] & 0xFF) + ((track[p+6] & 0xFF) << 8));
                                short  param = (short)((track[p+7] & 0xFF) + ((track[p+8] & 0xFF) << 8));
                                Actor  owner;
                                owner = GameCore.getActor(w);
                                GameCore.prepareDialog(16, true, true);
                                // With no owner, the single global bubble is replaced; while
                                // skipping it is only removed and no new one is shown. An owner's
                                // bubble is replaced even while skipping.
                                if (owner == null)
                                {
                                    if (GameCore.globalBubble != null)
                                    {
                                        GameCore.globalBubble.free();
                                        GameCore.globalBubble.releaseSprites();
                                        GameCore.globalBubble = null;
                                    }
                                    if (!skipping)
                                    {
                                        GameCore.globalBubble = new SpeechBubble();
                                        GameCore.globalBubble.show(GameCore.fonts[3], x, y, param);
                                    }
                                }
                                else
                                {
                                    if (owner.animator2 != null)
                                    {
                                        owner.animator2.free();
                                        owner.animator2 = null;
                                    }
                                    owner.animator2 = new SpeechBubble();
                                    owner.animator2.show(GameCore.fonts[3], x, y, param);
                                }
                            }   break;

                            case 106:
                            {
                                short charIdx = (short)((track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8));
                                short emoteId = (short)((track[p+2] & 0xFF) + ((track[p+3] & 0xFF) << 8));
                                // Index 1 shows the emote with timer -1; any other index clears
                                // the emote.
                                if (charIdx == 1)
                                {
                                    GameCore.showEmote(emoteId);
                                    GameCore.setEmoteTimer(-1);
                                }
                                else
                                    GameCore.clearEmote();
                            }   break;

                            case 108:
                            {
                                short  effUid = (short)((track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8));
                                short  colorIdx = (short)((track[p+2] & 0xFF) + ((track[p+3] & 0xFF) << 8));
                                Actor  effActor = GameCore.getActor(effUid);
                                if (effActor != null)
                                    GameCore.applyEffect(effActor, colorIdx);
                            }   break;

                            case 109:
                                // The payload is the prompt key number, and the mask has one bit
                                // per key; for example, key 5 gives 1 << 5 = 32.
                                promptKey = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                                keyMask = 1 << promptKey;
                                // The prompt id checked is promptKey + 111, at the player's
                                // position. If it can be shown, the attached object is placed at
                                // 427, 240.
                                if (GameCore.player.canShowPrompt(promptKey + 111, GameCore.player.posX, GameCore.player.posY))
                                {
                                    GameCore.player.showPrompt();
                                    GameCore.player.attached.drawX = 427;
                                    GameCore.player.attached.drawY = 240;
                                    GameCore.player.attached.restorePosition();
                                }
                                // A new prompt always starts unanswered.
                                waitingKey = false;
                                // Only mask 32 changes, to 16416 (32 | 16384), so key 5 also
                                // accepts a second key bit; the other branches leave the mask
                                // unchanged.
                                if (keyMask == 1024) keyMask = 1024;
                                else if (keyMask == 2048) keyMask = 2048;
                                else if (keyMask == 4096) keyMask = 4096;
                                else if (keyMask == 8192) keyMask = 8192;
                                else if (keyMask == 32)   keyMask = 16416;
                                break;

                            case 110:
                            {
                                // Payload: keyA, the script id started at the slot if the prompt
                                // was answered, and keyB, the one started otherwise.
                                int keyA = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                                int keyB = (track[p+2] & 0xFF) + ((track[p+3] & 0xFF) << 8);
                                // While the prompt is unanswered, it is shown again each time this
                                // command runs, and the attached object is put back at 427, 240
                                // even when the prompt cannot be shown.
                                if (!waitingKey && promptKey >= 0)
                                {
                                    if (GameCore.player.canShowPrompt(promptKey + 111, GameCore.player.posX, GameCore.player.posY))
                                        GameCore.player.showPrompt();
                                    GameCore.player.attached.drawX = 427;
                                    GameCore.player.attached.drawY = 240;
                                    GameCore.player.attached.restorePosition();
                                }
                                // Single-pass block; each break leaves it once a branch has acted.
                                do
                                {
                                    // Answer window: open only before the slot step, only while
                                    // promptKey is 0-9, and only while the prompt is unanswered.
                                    if (stepNow < slotStep && promptKey < 10 && !waitingKey)
                                    {
                                        // The right key marks the prompt answered and clears
                                        // promptKey, so from then on this command runs only at its
                                        // own slot.
                                        if (GameCore.isKeyPressed(keyMask))
                                        {
                                            waitingKey = true;
                                            promptKey  = -1;
                                            GameCore.player.setChildPassive();
                                            break;
                                        }
                                        // Because the right key is tested first, any other key in
                                        // mask 32426 counts as wrong. promptKey 10 closes the
                                        // window but keeps this command running up to its slot.
                                        if (GameCore.isKeyPressed(32426))
                                        {
                                            waitingKey = false;
                                            promptKey  = 10;
                                            GameCore.player.setChildPassive();
                                            break;
                                        }
                                    }
                                    // At the slot step the prompt is resolved: if answered, keyA
                                    // starts; if unanswered or wrong, keyB starts. Either starts
                                    // only if its id is 1-59999.
                                    if (stepNow == slotStep)
                                    {
                                        GameCore.player.setChildPassive();
                                        if (waitingKey)
                                        {
                                            if (keyA > 0 && keyA < 0xEA60)
                                            {
                                                // Stopping the global script may stop this player;
                                                // the return after the payload skip below then ends
                                                // update() for this call.
                                                if (GameCore.activeScript != null) { GameCore.activeScript.stop(); GameCore.activeScript = null; }
                                                promptKey  = -1;
                                                GameCore.activeScript = new ScriptPlayer();
                                                int idx = indexOfScript(keyA);
                                                GameCore.activeScript.load(idx, null);
                                                GameCore.activeScript.clearSkip();
                                                Actor.moveFlag = 0;
                                            }
                                            break;
                                        }
                                        else if (keyB > 0 && keyB < 0xEA60)
                                        {
                                            if (GameCore.activeScript != null) { GameCore.activeScript.stop(); GameCore.activeScript = null; }
                                            promptKey  = -1;
                                            GameCore.activeScript = new ScriptPlayer();
                                            int idx = indexOfScript(keyB);
                                            GameCore.activeScript.load(idx, null);
                                            GameCore.activeScript.clearSkip();
                                            Actor.moveFlag = 0;
                                            break;
                                        }
                                    }
                                }
                                while (false);
                            }   break;

                            case 111:
                            {
                                int npcUid = (short)((track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8));
                                Actor npc = GameCore.getActor(npcUid);
                                if (npc != null) { }
                            }   break;

                            case 112:
                            {
                                int optionAId = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                                int optionBId = (track[p+2] & 0xFF) + ((track[p+3] & 0xFF) << 8);
                                optionA    = optionAId;
                                optionB    = optionBId;
                                choiceActive = true;
                            }   break;

                            case 114:
                            {
                                int textIndex = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                                if (!skipping)
                                    GameCore.playSound(textIndex + 14);
                            }   break;

                            case 115:
                            {
                                int loop = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                                int duration = (track[p+2] & 0xFF) + ((track[p+3] & 0xFF) << 8);
                                int frameStep = (track[p+4] & 0xFF) + ((track[p+5] & 0xFF) << 8);
                                GameCore.startScreenEffect(loop, frameStep, duration);
                            }   break;

                            case 116:
                            {
                                int musicId = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                                GameCore.stopMusic(0);
                                GameCore.playMusic(musicId, 1);
                                GameCore.setCurrentMusic(musicId);
                                new StringBuffer().append("--------play music:---------").append(musicId).toString();
                            }   break;

                            case 117:
                                GameCore.stopMusic(0);
                                GameCore.setCurrentMusic(-1);
                                break;
                            }
                        }
                        // The payload is skipped whether or not the command ran.
                        p += szDW;
                        // A command 110 at its slot ends update() at once: this track's offset is
                        // not saved, later tracks are not read this step, and the allDone and
                        // reload checks are skipped. If this player is still running, the next
                        // step reads the record again with its slot already passed and consumes
                        // it.
                        if (cmd == 110 && stepNow == slotStep)
                            return;
                        opIdx++;
                        continue;
                    }

                    int aIdx = cmd;
                    switch (cmd)
                    {
                    case 11: case 12: case 21: case 31: case 41:
                    {
                        int atX = (short)((track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8)); p += 2;
                        int atY = (short)((track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8)); p += 2;
                        // Move targets are stored on every step up to their slot, so the move
                        // below covers the remaining distance one share at a time. The four
                        // payload bytes are consumed either way.
                        if (stepNow <= slotStep)
                        {
                            // Command 12 gives coordinates relative to 427, 240, which are
                            // subtracted here. Commands 11 and 12 are then clamped to
                            // GameCore.limits[7..10].
                            animX = (aIdx == 12) ? (atX - 427) : atX;
                            animY = (aIdx == 12) ? (atY - 240) : atY;
                            if (aIdx == 11 || aIdx == 12)
                            {
                                animX = GameCore.clamp(animX, GameCore.limits[7], GameCore.limits[8]);
                                animY = GameCore.clamp(animY, GameCore.limits[9], GameCore.limits[10]);
                            }
                            animEnd = slotStep;
                        }
                        break;
                    }

                    case 22: case 32: case 42:
                        // Runs only once the slot step is reached; the animation id takes two
                        // payload bytes. The actor's animator frame timer is set to 62, the same
                        // length as one step.
                        if (stepNow >= slotStep)
                        {
                            short aId = GLLib.c(track, p);
                            if (trackTarget != null)
                            {
                                trackTarget.setFrame(aId, -1);
                                if (trackTarget.kind == 40)
                                    trackTarget.faceDirection();
                                if (trackTarget.animator != null)
                                    trackTarget.animator.frameTimer = 62;
                            }
                        }
                        p += 2;
                        break;

                    case 23: case 43:
                        if (stepNow >= slotStep)
                        {
                            // Four little-endian payload bytes form a 32-bit mask that is OR-ed
                            // into the actor's flags, followed by syncSpriteFlags. Commands 24 and
                            // 44 clear a mask built the same way, without that call.
                            int fv = (track[p] & 0xFF)
                                   + ((track[p+1] & 0xFF) << 8)
                                   + ((track[p+2] & 0xFF) << 16)
                                   + ((track[p+3] & 0xFF) << 24);
                            if (trackTarget != null)
                            {
                                trackTarget.flags |= fv;
                                trackTarget.syncSpriteFlags();
                            }
                        }
                        p += 4;
                        break;

                    case 24: case 44:
                        if (stepNow >= slotStep)
                        {
                            int fv = (track[p] & 0xFF)
                                   + ((track[p+1] & 0xFF) << 8)
                                   + ((track[p+2] & 0xFF) << 16)
                                   + ((track[p+3] & 0xFF) << 24);
                            if (trackTarget != null)
                                trackTarget.flags &= ~fv;
                        }
                        p += 4;
                        break;

                    case 26:
                        // Runs only at the exact slot; both branches consume four payload bytes.
                        if (stepNow == slotStep)
                        {
                            int subOp = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                            p += 2;
                            int subArg = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                            p += 2;
                            if (trackTarget != null)
                                applyActorOp(trackTarget, subOp, subArg);
                        }
                        else
                            p += 4;
                        break;

                    case 34: case 35: case 36:
                    case 37: case 38: case 39:
                    {
                        // Commands 34-36 carry an actor uid before their arguments; 37-39 do not.
                        // 34 and 37 carry one argument, 35 and 38 two, and 36 and 39 three, all
                        // read as unsigned 16-bit values.
                        if (cmd <= 36)
                        {
                            int actorUid = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8);
                            p += 2;
                            if (targetActor != null) eventActor = targetActor;
                            else                     eventActor = GameCore.getActor(actorUid);
                        }
                        int a1 = -1, a2 = -1, a3 = -1;
                        switch (cmd)
                        {
                        case 34:
                            a1 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a2 = -1; a3 = -1;
                            break;
                        case 35:
                            a1 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a2 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a3 = -1;
                            break;
                        case 36:
                            a1 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a2 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a3 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            break;
                        case 37:
                            a1 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a2 = -1; a3 = -1;
                            break;
                        case 38:
                            a1 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a2 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a3 = -1;
                            break;
                        case 39:
                            a1 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a2 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            a3 = (track[p] & 0xFF) + ((track[p+1] & 0xFF) << 8); p += 2;
                            break;
                        }
                        // Maps each command to its argument count: 34 and 37 give 1, 35 and 38
                        // give 2, 36 and 39 give 3. For example, 38 gives (38 - 34) % 3 + 1 = 2.
                        int npOp = (cmd - 34) % 3 + 1;

                        // When commands 34-36 resolved an actor, or a target actor is bound, the
                        // event does nothing. eventActor is reset so it cannot affect later
                        // commands.
                        if (eventActor != null)
                        {
                            eventActor = null;
                        }
                        else if (stepNow <= slotStep && npOp == 3 && a1 == 8)
                        {
                            // Code 8 with three arguments eases a value of actor a2 toward a3 on
                            // each step up to the slot, dividing the remaining gap by the steps
                            // left. For example, value 40, target 100 and three steps left give 40
                            // + 60 / 3 = 60, then 60 + 40 / 2 = 80, then 100. The field used
                            // depends on the actor's kind. This also replaces trackTarget, so this
                            // track's later commands and move act on that actor.
                            trackTarget = GameCore.getActor(a2);

                            int span = slotStep - stepNow;
                            span += 1;

                            if (trackTarget != null && trackTarget.kind == 0)
                            {
                                trackTarget.params[33] += (a3 - trackTarget.params[33]) / span;
                            }
                            else if (trackTarget != null && trackTarget.kind == 8)
                            {
                                trackTarget.params[1]  += (a3 - trackTarget.params[1])  / span;
                            }
                            else if (trackTarget != null && trackTarget.kind == 4)
                            {
                                trackTarget.params[4]  += (a3 - trackTarget.params[4])  / span;
                            }
                            else
                            {
                                GLLib.Z("Wrong Event---SetTeamMateScale");
                            }
                        }
                        else if (stepNow <= slotStep && npOp == 3
                              && a1  == 0x1B)
                        {
                            // Code 27 eases GameCore.sceneScale toward a2 in the same way, one
                            // share per step until the slot.
                            int span = slotStep - stepNow + 1;
                            GameCore.sceneScale += (a2 - GameCore.sceneScale) / span;
                        }
                        else if (stepNow == slotStep)
                        {
                            // Every other event runs once, at its exact slot step.
                            if (npOp == 1)
                            {
                                switch (a1)
                                {
                                // Looping takes effect only when stop() runs, either because every
                                // track is done or because another event stops this player.
                                case 1:  looping = true; break;
                                case 2:
                                    GameCore.freezeScene();
                                    // Player speed is zeroed only when this player is the global
                                    // script.
                                    if (GameCore.activeScript != null && GameCore.activeScript == this)
                                    {
                                        GameCore.player.speedX = 0;
                                        GameCore.player.speedY = 0;
                                    }
                                    break;
                                case 3:
                                    GameCore.unfreezeScene();
                                    break;
                                case 4:
                                    // Skipped while the player's state is 0x18 or 0x4A; state 0x7E
                                    // also fades the screen.
                                    if (GameCore.player.state != 0x18 && GameCore.player.state != 0x4A)
                                    {
                                        GameCore.player.partner = null;
                                        GameCore.player.detachPartner();
                                        GameCore.setGameMode(1);
                                        if (GameCore.player.state == 0x7E)
                                            GameCore.fadeScreen(-4, -2, false);
                                        GameCore.player.refreshEquipment();
                                    }
                                    break;
                                case 5:
                                    GameCore.hideHud();
                                    break;
                                case 6:
                                    GameCore.showHud();
                                    break;
                                case 7:
                                    GameCore.player.altMode = !GameCore.player.altMode;
                                    break;
                                case 8:
                                    GameCore.beginEnding();
                                    GameCore.endingStarted = true;
                                    break;
                                case 9:
                                    GameCore.finishEnding();
                                    break;
                                case 10:
                                    toggleState = !toggleState;
                                    break;
                                case 12:
                                    skipEnabled = true;
                                    break;
                                case 13:
                                    GameCore.player.revive();
                                    break;
                                case 14:
                                    if (GameCore.player != null && GameCore.player.partner != null)
                                        GameCore.player.partner = null;
                                    break;
                                case 17:
                                    // Pauses this player from inside its own script; later steps
                                    // wait for resume() or for skipping.
                                    paused = true;
                                    break;
                                case 20:
                                    GameCore.player.params[33] = 100;
                                    break;
                                case 21:
                                    GameCore.player.resetStatus();
                                    break;
                                case 24:
                                    GameCore.triggerCheckpoint();
                                    break;
                                case 25:
                                    GameCore.cameraScripted = false;
                                    break;
                                case 30:
                                    GameCore.player.setControllable(false);
                                    break;
                                case 33:
                                    GameCore.player.setState(1);
                                    break;
                                case 35:
                                    GameCore.player.setState(9);
                                    break;
                                case 36:
                                    GameCore.stopMusic(0);
                                    GameCore.returnToMenu();
                                    break;
                                }
                            }
                            else if (npOp == 2)
                            {
                                switch (a1)
                                {
                                case 1:
                                    // Maps a2 values 0-5 to game modes 0, 1, 3, 5, 10 and 2; other
                                    // values change nothing.
                                    if      (a2 == 0) GameCore.setGameMode(0);
                                    else if (a2 == 1) GameCore.setGameMode(1);
                                    else if (a2 == 2) GameCore.setGameMode(3);
                                    else if (a2 == 3) GameCore.setGameMode(5);
                                    else if (a2 == 4) GameCore.setGameMode(10);
                                    else if (a2 == 5) GameCore.setGameMode(2);
                                    break;
                                case 4: GameCore.player.receiveItem(null, a2, 0); break;
                                case 5: GameCore.selectStage(a2); break;
                                case 6:
                                    // Clears slot a2 in the leader, in GameCore.slotStates and as
                                    // bit a2 of leader.params[1]. With no leader, nothing changes.
                                    if (GameCore.leader != null)
                                    {
                                        GameCore.leader.slots[a2] = 0;
                                        GameCore.slotStates[a2]   = 0;
                                        GameCore.leader.params[1] &= ~(1 << a2);
                                    }
                                    break;
                                case 7:
                                    Actor.globalSeed = a2;
                                    break;
                                case 8:
                                    Actor.sharedFlag = (a2 == 1);
                                    break;
                                case 9:
                                    GameCore.setScenePhase(a2);
                                    break;
                                case 12:
                                {
                                    Actor act12 = GameCore.getActor(a2);
                                    if (act12 != null && act12.kind == 6)
                                        act12.setState3(2);
                                }   break;
                                case 14:
                                    GameCore.player.setCostume(a2);
                                    break;
                                case 15:
                                    GameCore.hintsEnabled = (a2 == 1);
                                    break;
                                case 16:
                                    GameCore.hintsShown = true;
                                    break;
                                case 19:
                                    if (a2 == 1) GameCore.setVolume(0, 127);
                                    else         GameCore.restoreVolume();
                                    break;
                                case 21:
                                {
                                    Actor act21 = GameCore.lookupActor(a2);
                                    if (act21 != null && act21.kind == 1)
                                    {
                                        if (act21.hasBlockingFlag())
                                            act21.addAction(37);
                                        else
                                            act21.addAction(5);
                                    }
                                }   break;
                                case 25:
                                    GameCore.setObjective(a2);
                                    break;
                                case 26:
                                    GameCore.addMoney(a2);
                                    break;
                                case 27:
                                    GameCore.addItem(a2);
                                    break;
                                case 28:
                                    GameCore.removeItem(a2);
                                    break;
                                case 29:
                                    // Acts only when a companion exists and its params[0] is above
                                    // 0: a2 of 1 sets mode 2, anything else sets mode 5.
                                    if (GameCore.companion != null && GameCore.companion.params[0] > 0)
                                    {
                                        if (a2 == 1) GameCore.companion.setMode(2);
                                        else         GameCore.companion.setMode(5);
                                    }
                                    break;
                                case 30:
                                    GameCore.player.setInvincible(a2 == 1);
                                    break;
                                case 31:
                                    GameCore.unlockSkill(a2);
                                    break;
                                case 33:
                                    GameCore.setMission(a2);
                                    break;
                                case 34:
                                    if (!GameCore.cinematicMode)
                                    {
                                        Actor act34 = GameCore.getActor(a2);
                                        if (act34 != null)
                                            act34.refreshLinks();
                                    }
                                    break;
                                case 35:
                                    GameCore.setTask(a2);
                                    break;
                                case 36:
                                    if (a2 == 0) GameCore.controlsLocked = false;
                                    else         GameCore.controlsLocked = true;
                                    break;
                                case 37:
                                    GameCore.autoMode = (a2 != 0);
                                    break;
                                }
                            }
                            else if (npOp == 3)
                            {
                                switch (a1)
                                {
                                case 0:
                                    // Spawn positions are shifted << 8 into the 8-bit fixed-point
                                    // form that posX and posY use here. Both spawn codes are left
                                    // out while skipping.
                                    if (!skipping)
                                        Actor.spawnUnit(35, a2 << 8, a3 << 8, 0, true, true, true, true, null);
                                    break;
                                case 1:
                                    if (!skipping)
                                        Actor.spawnUnit(35, a2 << 8, a3 << 8, -1, false, true, false, true, null);
                                    break;
                                case 2:
                                    // a2 <= 0 replaces the global script; a2 > 0 sets the script
                                    // run by actor a2.
                                    if (a2 <= 0)
                                    {
                                        // Skipping carries over into the new script. Mode 2 is set
                                        // again because stopping the old script can change the
                                        // mode through its pendingRelease.
                                        boolean wasSkipping = skipping;
                                        boolean resetMode   = (GameCore.gameMode == 2);
                                        // The global script, possibly this player, is stopped
                                        // first; with a3 <= 0 nothing replaces it.
                                        if (GameCore.activeScript != null) { GameCore.activeScript.stop(); GameCore.activeScript = null; }
                                        if (a3 > 0)
                                        {
                                            GameCore.activeScript = new ScriptPlayer();
                                            int idx = indexOfScript(a3);
                                            GameCore.activeScript.load(idx, null);
                                            GameCore.activeScript.clearSkip();
                                            GameCore.activeScript.skipping = wasSkipping;
                                            Actor.onScriptStart();
                                            if (resetMode)
                                                GameCore.setGameMode(2);
                                        }
                                    }
                                    else
                                    {
                                        Actor act50 = GameCore.getActor(a2);
                                        if (act50 != null)
                                        {
                                            // An existing player on the actor is stopped, unless
                                            // it is this one, and then reused; a new player is
                                            // created when the actor has none.
                                            if (act50.effect != null)
                                            {
                                                if (act50.effect != this)
                                                    act50.effect.stop();
                                            }
                                            else
                                                act50.effect = new ScriptPlayer();
                                            // a3 <= 0 detaches the actor's script.
                                            if (a3 <= 0)
                                            {
                                                act50.effect = null;
                                            }
                                            else
                                            {
                                                int idx = indexOfScript(a3);
                                                // This player cannot reload itself in the middle of
                                                // the track loop, so the index waits in
                                                // nextScriptIndex.
                                                if (act50.effect == this)
                                                    nextScriptIndex = idx;
                                                else
                                                {
                                                    act50.effect.load(idx, null);
                                                    act50.effect.clearSkip();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    GameCore.refreshScene();
                                    break;
                                case 4:
                                    Actor.spawnVariant = a2;
                                    Actor.pendingBonus = a3;
                                    break;
                                case 5:
                                    if (!skipping)
                                    {
                                        // Packs a2 into the high 16 bits and a3 into the low 16;
                                        // for example, a2 3 and a3 7 give 196608 + 7 = 196615.
                                        GameCore.transitionParams = (a2 << 16 | a3);
                                        GameCore.startTransition();
                                    }
                                    break;
                                case 6:
                                    if (GameCore.isPlayerReady())
                                        GameCore.player.setEquipment(a2, a3);
                                    break;
                                case 7:
                                    if (GameCore.isPlayerReady())
                                        GameCore.player.addEquipment(a2, a3);
                                    break;
                                case 9:
                                    if (!skipping)
                                        GameCore.showMessage(a2);
                                    break;
                                case 10:
                                    // a2 is multiplied by 1000, so for example 5 becomes 5000.
                                    Actor.actionTimer = (a2 * 1000);
                                    GameCore.setTimer(Actor.actionTimer);
                                    break;
                                case 11:
                                    GameCore.setStat(4, 6, a2);
                                    break;
                                case 12:
                                {
                                    Actor act72 = GameCore.getActor(a2);
                                    if (act72 != null)
                                    {
                                        if (act72.animator2 != null)
                                        {
                                            act72.animator2.free();
                                            act72.animator2 = null;
                                        }
                                    }
                                    else
                                        GLLib.Z("Wrong Event---ClearActorDialog");
                                }   break;
                                case 13:
                                    if (GameCore.isPlayerReady())
                                    {
                                        // Arguments are read as unsigned 16-bit, so 65535 is how
                                        // -1 reaches setWeapon; setSubWeapon below uses the same
                                        // mapping.
                                        if (a2 == 65535) a2 = -1;
                                        GameCore.player.setWeapon(a2);
                                        // Without a weapon slot, the weapon is given one: the slot
                                        // findWeaponSlot returns, or a free slot when that returns
                                        // -1.
                                        if (!GameCore.player.hasWeaponSlot())
                                        {
                                            int spId    = GameCore.player.getWeapon();
                                            int slotIdx = GameCore.player.findWeaponSlot(spId);
                                            if (slotIdx == -1)
                                                slotIdx = GameCore.player.getFreeSlot();
                                            GameCore.player.assignSlot(GameCore.player.getWeapon(), slotIdx);
                                        }
                                        GameCore.player.refreshEquipment();
                                    }
                                    break;
                                case 14:
                                    GameCore.setInputEnabled(a2 == 1);
                                    break;
                                case 16:
                                    GameCore.setSpawnRange(a2, a3);
                                    break;
                                case 17:
                                    GameCore.setWave(a2 == 1, a3);
                                    break;
                                case 18:
                                {
                                    Actor act90 = GameCore.getActor(a2);
                                    if (act90 != null && act90.kind == 12)
                                    {
                                        // a3 picks how params[9] changes. 0 calls clearMaskBits
                                        // with 2 and then bitOr with 1, and 1 does the reverse
                                        // pair. 2 calls clearMaskBits with 4, and 3 calls bitOr
                                        // with 4. Afterwards, any such actor in state 2 is moved
                                        // to state 1 through setState2.
                                        int ps = act90.params[9];
                                        if      (a3 == 0)
                                        {
                                            act90.params[9] = Actor.clearMaskBits(ps, 2);
                                            act90.params[9] = Actor.bitOr(act90.params[9], 1);
                                        }
                                        else if (a3 == 1)
                                        {
                                            act90.params[9] = Actor.clearMaskBits(ps, 1);
                                            act90.params[9] = Actor.bitOr(act90.params[9], 2);
                                        }
                                        else if (a3 == 2)
                                            act90.params[9] = Actor.clearMaskBits(ps, 4);
                                        else if (a3 == 3)
                                            act90.params[9] = Actor.bitOr(ps, 4);
                                        if (act90.state == 2)
                                            act90.setState2(1);
                                    }
                                }   break;
                                case 19:
                                {
                                    PathNode node19 = Actor.findNodeById(a2);
                                    if (node19 != null)
                                        node19.heuristic = a3;
                                }   break;
                                case 20:
                                {
                                    PathNode node20  = Actor.findNodeById(a2);
                                    // The findSlotById result is used as an index only when
                                    // findNodeById found the node.
                                    int      slotNum = Actor.findSlotById(a2);
                                    if (node20 != null)
                                    {
                                        node20.heuristic         = -1;
                                        Actor.nodeRegistry[slotNum] = null;
                                    }
                                }   break;
                                case 21:
                                    if (GameCore.isPlayerReady())
                                    {
                                        if (a2 == 65535) a2 = -1;
                                        GameCore.player.setSubWeapon(a2);
                                    }
                                    break;
                                case 22:
                                {
                                    Actor act98 = GameCore.getActor(a2);
                                    if (act98 != null)
                                    {
                                        switch (act98.kind)
                                        {
                                        case 0:
                                            // For kind 0, the value is capped at params[4] - 1;
                                            // for example, params[4] 5 and a3 9 give 4.
                                            if (a3 >= act98.params[4]) a3 = act98.params[4] - 1;
                                            act98.attack(act98, a3, 2, 0, 0, 8);
                                            break;
                                        default:
                                            act98.attack(act98, a3, 0, 0, 0, -1);
                                            break;
                                        }
                                    }
                                    else
                                        GLLib.Z("Wrong Event---SetActorDamage");
                                }   break;
                                case 26:
                                    GameCore.setCameraTarget(a2, a3);
                                    break;
                                case 29:
                                    // The camera target is given in whole units and shifted << 8,
                                    // the same as the spawn positions.
                                    GameCore.moveCamera(a2 << 8, a3 << 8);
                                    break;
                                case 30:
                                    GameCore.setCameraSpeed(a2, a3);
                                    break;
                                case 31:
                                    GameCore.shakeCamera(a2, a3);
                                    break;
                                case 32:
                                {
                                    Actor act104 = GameCore.getActor(a2);
                                    if (act104 != null && act104.kind == 24)
                                    {
                                        // a3 0 stores 0 in params[11] and any other value stores
                                        // -1; params[8] and params[6] are zeroed either way.
                                        if (a3 == 0) act104.params[11] = 0;
                                        else         act104.params[11] = -1;
                                        act104.params[8] = 0;
                                        act104.params[6] = 0;
                                    }
                                }   break;
                                }
                            }

                            // a new global script was started (or the old one stopped)
                            if (a1 == 2 && a2 <= 0 && npOp == 3) return;
                        }
                    }   break;
                    }
                    opIdx++;
                }

                // The record is consumed once its slot is reached or passed. A record still ahead
                // of stepNow keeps its offset, so it is read again on the next step.
                if (slotStep == stepNow)
                    trackOffsets[ti] = p;
                else if (slotStep < stepNow)
                    trackOffsets[ti] = p;

                // A track counts as done once its offset reaches its two-byte footer.
                allDone = allDone && (trackOffsets[ti] >= track.length - 2);

                if (animEnd >= 0)
                {
                    // Each step covers 1/(animEnd - stepNow + 1) of the remaining distance, so the
                    // move lands on its target at the slot. Integer division truncates, and the
                    // last step, with divisor 1, makes up the rest.
                    if (opType == 1)
                    {
                        // Camera track: moves from GameCore.cameraX/Y one share toward the target,
                        // then adds the camera offsets and clamps to the camera bounds before
                        // calling setCamera.
                        int lx = GameCore.cameraX + (animX - GameCore.cameraX) / (animEnd - stepNow + 1);
                        int ly = GameCore.cameraY + (animY - GameCore.cameraY) / (animEnd - stepNow + 1);
                        GameCore.setCamera(
                            GameCore.clamp(lx + GameCore.cameraOffsetX, GameCore.cameraMinX, GameCore.cameraMaxX),
                            GameCore.clamp(ly + GameCore.cameraOffsetY, GameCore.cameraMinY, GameCore.cameraMaxY));
                    }
                    else if (trackTarget != null)
                    {
                        // Actor positions are 8-bit fixed point, so the share is computed in whole
                        // units and shifted back. From x 0 toward 100 with animEnd 4 and stepNow
                        // 0, the moves give 20, 40, 60, 80 and then 100.
                        int lx = (animX - (trackTarget.posX >> 8)) / (animEnd - stepNow + 1);
                        int ly = (animY - (trackTarget.posY >> 8)) / (animEnd - stepNow + 1);
                        trackTarget.posX += lx << 8;
                        trackTarget.posY += ly << 8;
                    }
                }
            }

            // Here stop() either finishes the player or, if looping is set, reloads and re-arms
            // it.
            if (allDone) stop();
            // A queued self-reload runs after the loop: stop() first, then load() and clearSkip()
            // re-arm the player at step 0 with no target actor.
            if (nextScriptIndex != -1)
            {
                stop();
                load(nextScriptIndex, null);
                clearSkip();
            }
        }
        else
        {
            tickCounter += dt;
        }
    }

    /**
     * Draws the two choice labels, text 6 at x 367 and text 7 at x 487 (60 either side of 427),
     * both at y 240. It tests choiceActive on the global script rather than on this player, so
     * GameCore.activeScript must not be null. selectedOption is not shown here.
     */
    final void drawChoices(Graphics g)
    {
        if (!GameCore.activeScript.choiceActive) return;
        GameCore.fonts[3].drawString(g, GameCore.getText(6), 367, 240, 3);
        GameCore.fonts[3].drawString(g, GameCore.getText(7), 487, 240, 3);
    }
}
