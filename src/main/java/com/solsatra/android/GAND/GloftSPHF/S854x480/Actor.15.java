/*
 * Holds one game object's position, speed, acceleration, flags, a per-kind params array and four
 * int[4] rects, plus the animator that drives its frames. addAction, setMode and setPose each turn
 * a state number into an animation call and related side effects, then move the old state into
 * prevState and store the new one. setHitMode rebuilds one of the rects (0 hitRect, 1 hitBox, 2
 * altBounds, 3 bounds) either from the animator's current frame or, for listed kinds, from params
 * offsets shifted left by 8 and added to posX/posY. testBounds calls setHitMode and then
 * intersects the result with GameCore.activeRect, so every test reflects the current frame and
 * position.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {
	/**
	 * Number last passed to addAction, setMode or setPose; prevState holds the value it replaced.
	 */
	int state;

	int prevState;

	/**
	 * Chooses which rect rules setHitMode applies; several kinds skip the frame-driven path
	 * entirely.
	 */
	int kind;

	int posX;

	int posY;

	/**
	 * Speed per axis; addAction cases 12 and 65 set it directly, and advanceMove reads it to
	 * choose accX/accY.
	 */
	int deltaX;

	int deltaY;

	int accX;

	int accY;

	/**
	 * The low three bits go to layoutFrame and the low bit to applyRenderRect in setHitMode; bit 1
	 * also picks which side kind 24 grows, and addAction case 20 sets bit 0x20000000.
	 */
	int flags;

	/**
	 * Per-kind data slots: which index means what depends on kind (for example params[0] picks the
	 * kind 2 subtype, and params[25] is set to 80 or 0 by many actions).
	 */
	int[] params;

	/**
	 * Rect type 1 in setHitMode and testBounds; hitRect is type 0 and altBounds type 2, all
	 * allocated lazily through GameCore.ensureRect.
	 */
	int[] hitBox;

	int[] hitRect;

	int[] altBounds;

	private int phase;

	int timer;

	PathNode waypoint;

	Actor target;

	public PathNode target2;

	/**
	 * Source of the layer and frame indices; when it or its map is null the getters return -1 or
	 * 0. isFinished calls it without a check, so it must be set before that call.
	 */
	MapSoundRenderer animator;

	MapSoundRenderer altSprite;

	/**
	 * Rect type 3, allocated here with four slots, so most kind branches in setHitMode write into
	 * it without calling ensureRect.
	 */
	int[] bounds = new int[4];
	
	
	// Starts the animation of the given state, then records it as the current state.
	public final void addAction(int p1)
	{	
		// A number with no case (such as 0 or 46) starts no animation but still becomes the
		// current state after the switch; 22 and 23 share one animation.
		switch(p1){
			case 1:
				this.setDirection(0, -1, 0);
				break;
			case 2:
				// A negative params[0] skips the frame change for state 2, yet the state is still
				// recorded.
				if(this.params[0] >= 0){
					this.setFrame(this.params[0], -1);
				}

				break;
			case 3:
				this.setDirection(0, -1, 0);
				break;
			case 4:
				this.setDirection(4, -1, 0);
				break;
			case 5:
				// Cases 5 and 50 reset params[34] and params[35] to -1 before starting the
				// animation.
				params[34] = -1;
				params[35] = -1;
				this.setDirection(0x0000001d, -1, 0);
				break;
			case 6:
				moveToEntity(target);
				setDirection(9,1,0);
				break;
			case 7:
				this.setDirection(0x77, 1, 0);
				break;
			case 8:
				this.setDirection(0, 1, 0);
				break;
			case 9:
				moveToEntity(target);
				setDirection(14, 1, 0);
				break;
			case 10:
				this.setDirection(0x87, 1, 0);
				break;
			case 11:
				setDirection(0xc3, 1, 0);
				break;
			case 12:{
				// Head towards the player at a fixed speed
				int jX = GameCore.player.posX - posX;
				int jY = GameCore.player.posY - posY;
				int jAng = GLLib.B(jX, jY);
				deltaX = GLLib.Q(512 * GLLib.U(jAng)) ;
				deltaY = GLLib.Q(512 * GLLib.T(jAng));
				this.setDirection(4, -1, 0);
				restoreTarget();
			}
				break;
			case 13:
				this.setDirection(0x9e, 1, 0);
				restoreTarget();
				break;
			case 14:
				setDirection(0xa8, 1, 0);
				restoreTarget();
				break;
			case 15:
				setDirection(0x27, 1, 0);
				params[2] = 0;
				restoreTarget();
				break;
			case 16:
				setDirection(0x65, 1, 0);
				params[2] = 0;
				restoreTarget();
				break;
			case 17:
				params[25] = 80;
				setDirection(0xa3, -1, 0);
				restoreTarget();
				break;
			case 18:
				params[25] = 80;
				setDirection(0xad, -1, 0);
				restoreTarget();
				break;
			case 19:
				params[25] = 80;
				break;
			case 20:
				// State 20 starts no animation: it stamps the time into params[20], sets flag
				// 0x20000000, calls resetMotion and sets phase to 2.
				params[20] = Timer2.getTime();
				addFlag(0x20000000);
				resetMotion();
				phase = 2;
				break;
			case 21:
				params[24] = 16;
				setDirection(24, -1, 0);
				break;
			case 23:
			case 22:
				setDirection(34, 1, 0);
				break;
			case 24:
				setDirection(0x59, 1, 0);
				break;
			case 25:
				setDirection(0x31, 1, 0);
				break;
			case 26:
				setDirection(0x3b, -1, 0);
				break;
			case 27:
				setDirection(0x40, 1, 0);
				break;
			case 28:
				moveToEntity(target);
				setDirection(0x45, 1, 0);
				break;
			case 29:
				setDirection(0x36, 1, 0);
				break;
			case 30:
				setDirection(0x36, -1, 0);
				break;
			case 31:
				setDirection(0x4a, 1, 0);
				params[2] = 0;
				restoreTarget();
				break;
			case 32:
				setDirection(0x4a, 1, 0);
				params[2] = 0;
				restoreTarget();
				break;
			case 33:
				params[25] = 0;
				params[2] = 0;
				restoreTarget();
				break;
			case 34:
				setDirection(0xb2, 1, 0);
				restoreTarget();
				break;
			case 35:
				params[25] = 80;
				setDirection(0xb7, -1, 0);
				restoreTarget();
				break;
			case 36:
				setDirection(0x60, 1, 0);
				params[2] = 0;
				restoreTarget();
				break;
			case 37:
				setDirection(0x81, -1, 0);
				break;
			case 38:
				setDirection(0x1d, -1, 0);
				break;
			case 39:
				setDirection(0x13e, -1, 0);
				break;
			case 40:
				waypoint = null;
				setFrame(0x71, 1);
				restoreTarget();
				break;
			case 41:
				setFrame(0x72, -1);
				target2 = null;
				break;
			case 42:
				setFrame(0x73, 1);
				break;
			case 43:
				setFrame(0x7c, -1);
				break;
			case 44:
				setDirection(0x1d, -1, 0);
				break;
			case 45:
				setDirection(0x81, -1, 0);
				break;
			case 47:
				setDirection(0x12f, 1, 0);
				break;
			case 48:
				setDirection(0x134, -1, 0);
				break;
			case 49:
				moveToEntity(target);
				setDirection(0x139, 1, 0);
				break;
			case 50:
				params[34] = -1;
				params[35] = -1;
				setDirection(0x13e, -1, 0);
				break;
			case 51:
				setDirection(0x13e, -1, 0);
				break;
			case 52:
				setDirection(0x143, 1, 0);
				break;
			case 53:
				params[2] = 0;
				setDirection(0x148, 1, 0);
				restoreTarget();
				GameCore.playSound(31);
				break;
			case 54:
				params[2] = 0;
				params[25] = 80;
				setDirection(0x14d, 1, 0);
				restoreTarget();
				break;
			case 55:
				params[2] = 0;
				setFrame(0xc1, 1);
				restoreTarget();
				break;
			case 56:
				params[2] = 0;
				params[25] = 80;
				setFrame(0xc2, 1);
				restoreTarget();
				break;
			case 57:
				setDirection(0xc8, 1, 0);
				restoreTarget();
				break;
			case 58:
				setDirection(0xd2, 1, 0);
				restoreTarget();
				break;
			case 59:
				params[25] = 80;
				setDirection(0xcd, -1, 0);
				restoreTarget();
				break;
			case 60:
				params[25] = 80;
				setDirection(0xd7, -1, 0);
				restoreTarget();
				break;
			case 61: {
				// Pick the animation for the opposite of the eight directions
				int iFra = animator.getCurrentIndex();
				int id;
				if(params[7] >=5){
					// Example: iFra 100 and params[7] 6 give id 98 and setWaitTime(2); params[7] 2
					// gives id 98 and setWaitTime(6); params[7] 5 gives id 97 and setWaitTime(1).
					id = iFra-8+params[7];

				}else{
					id = iFra-params[7];
				}
				setWaitTime((params[7] +4)%8);
				setDirection(id, -1, 0);
			}
				break;
			case 62:
				setDirection(0xdc, 1, 0);
				restoreTarget();
				break;
			case 63:
				params[25] = 80;
				setDirection(0xe1, -1, 0);
				restoreTarget();
				break;
			case 64:
				setDirection(0x13e, -1, 0);
				break;
			case 65:{
				// Move away from the player
				int fvv = getRange();
				params[37] = -1;
				// Each axis gets +range when the actor is past the player on that axis and -range
				// otherwise, so equal coordinates also give -range.
				int pSignX = posX>GameCore.player.posX?1:-1;
				int pSignY = posY>GameCore.player.posY?1:-1;
				deltaX = fvv*pSignX;
				deltaY = fvv*pSignY;
				setDirection(0x13e, -1, 0);
			}
				break;
			case 66:
				setFrame(0x160, 1);
				restoreTarget();
				break;
			case 67:
				params[25] = 0;
				setFrame(0x160, -1);
				restoreTarget();
				break;
			case 68:
				waypoint = null;
				setFrame(0x3b, -1);
				restoreTarget();
				break;
		}
		// Runs after the switch for every p1, so calling twice with the same number leaves state
		// and prevState equal.
		prevState = state;
		state = p1;
	}
	
	public final void setMode(int p1)
	{
		// Each case picks one of two animation ids by isOnTrack(); state 3 plays sound 21 only in
		// the off-track branch, and states 7, 10 and 13 also call computePath with 6, 7 and 8.
		switch(p1){
			case 1:
			case 2:
				if(isOnTrack()){
					setFacing(0, -1, 0);
				}else{
					setFacing(3, -1, 0);
				}
				break;
			case 3:
				if(isOnTrack()){
					setFacing(0x2a, 1, 0);
				}else{
					setFacing(0x59, 1, 0);
					GameCore.playSound(21);
				}
				break;
			case 4:
				if(isOnTrack()){
					setFacing(0xf, -1, 0);
				}else{
					setFacing(0x2b, -1, 0);
				}
				break;
			case 5:
				if(isOnTrack()){
					setFacing(0xa, -1, 0);
				}else{
					setFacing(0x3a, -1, 0);
				}
				break;
			case 6:
			case 9:
			case 12:
				if(isOnTrack()){
					setFacing(0x34, 1, 1);
				}else{
					setFacing(0x1d2, 1, 1);
				}
				break;
			case 7:
				if(isOnTrack()){
					setFacing(0x37, 1, 1);
				} else{
					setFacing(0x1d5, 1, 1);
				}
				computePath(6);
				break;
			case 8:
			case 14:
			case 11:
				if(isOnTrack()){
					setFacing(58, 1, 1);
				}else{
					setFacing(0x1d8, 1, 1);
				}
				break;
			case 10:
				if(isOnTrack()){
					setFacing(0x37, 1, 1);
				} else{
					setFacing(0x1d5, 1, 1);
				}
				computePath(7);
				break;
			case 13:
				if(isOnTrack()){
					setFacing(0x37, 1, 1);
				} else{
					setFacing(0x1d5, 1, 1);
				}
				computePath(8);
				break;
			case 15:
				if(isOnTrack()){
					setFacing(47,1,0);
				}else{
					setFacing(159,1,0);
				}
				break;
		}

		prevState = state;
		state = p1;
	}
	
	public final void setPose(int p1)
	{
		switch(p1){
			case 1:
				setFrame(0, -1);
				// drawRange gets the layer index read after setFrame, so it sees the new frame's
				// layer, or -1 when there is no animator or map.
				this.drawRange(getLayerIndex());
				break;
			case 2:
				setFrame(1, 1);
				GameCore.playSound(15);
				break;
			case 3:
				setFrame(3, -1);
				this.drawRange(getLayerIndex());
				break;
			case 4:
				setFrame(0x02, 1);
				this.drawRange(getLayerIndex());
				GameCore.playSound(15);
				break;
		}

		prevState = state;
		state = p1;
	}
	
	// Recomputes one of the actor's rects (0 to 3) from its current frame or from its kind.
	final void setHitMode(int p1)
	{
		// Only actors with an animator and a map, and whose kind is not in this list, use the
		// frame-driven path; the other branches below run otherwise. Kinds 100, 104, 108, 103,
		// 106, 107, 2 and 21 are not listed, so their branches run only when the animator or its
		// map is null.
		if(animator != null && animator.getMap() != null && kind != 0x1a && kind != 9 && kind != 10 && kind != 0x6d && kind != 0x6e && kind!=112 && kind!= 113 && kind!= 114 && kind != 35 && kind != 16 && kind != 36 && kind != 33 && kind != 34 && kind !=40 && kind!=42 && kind!=43){

			// updateVelocity runs before the layer and frame indices are read, so the rect matches
			// that later state.
			updateVelocity();
			int iLayer = getLayerIndex();
			int iFrame = getFrameIndex();
			int iFCount = getFrameCount();
			// The target rect is allocated or cleared before the frame check, so an invalid frame
			// leaves it in that state; a p1 outside 0 to 3 logs and returns without changing
			// anything.
			switch(p1){
			case 0:
				hitRect = GameCore.ensureRect(hitRect);
				break;
			case 1:
				hitBox = GameCore.ensureRect(hitBox);
				break;
			case 2:
				altBounds = GameCore.ensureRect(altBounds);
				break;
			case 3:
				GameCore.clearRect(bounds);
				break;
			default:
				GLLib.Z("Unknow Rect Type!!!!!");
				return;
			}
			// A frame must lie in 0 to count-1; with a frame count of 0 every frame is rejected.
			if(iLayer < 0 || iFrame < 0 || iFrame > iFCount - 1){
				return;
			}
			switch(p1){
			case 0:
					// Kind 11 ignores the frame and uses a box 0x2900 (41 << 8) wide and 0x1f00
					// (31 << 8) tall on each side of its position.
					if(kind == 0x0b) {
						hitRect[0] = posX - 0x2900;
						hitRect[1] = posY - 0x1f00;
						hitRect[2] = posX + 0x2900;
						hitRect[3] = posY + 0x1f00;
					} else {
						layoutFrame(animator, iLayer, iFrame, 0, hitRect, flags & 7);
					}
				break;
			case 1:
				if (kind == 3) {
					// params 2 and 3 are the offset and 4 and 5 the size. Example: posX 1000,
					// params[2] 4 and params[4] 10 give left 1000 + 1024 = 2024 and right 2024 +
					// 2560 = 4584.
					hitBox[0] = posX + (params[2] << 8);
					hitBox[1] = posY + (params[3] << 8);
					hitBox[2] = hitBox[0] +(params[4] << 8);
					hitBox[3] = hitBox[1] + (params[5] << 8);
					break;
				}
					layoutFrame(animator, iLayer, iFrame, 1, hitBox, flags & 7);
				break;
			case 2: 
				layoutFrame(animator, iLayer, iFrame, 2, altBounds, flags & 7);
				break;
			case 3:{
				// Kind 24 grows the render rect by params[9] << 8: downward when isBaseKind(),
				// otherwise rightward or, with flag 1, leftward when isHorizontal(), and it adds
				// 0x2800 on both sides of the other axis.
				if (kind == 24) {
					
					applyRenderRect(animator.getMap(), bounds, iLayer, iFrame, posX, posY, flags & 1);
					if(isBaseKind()){
						bounds[3] += (params[9] << 8);
						bounds[0] -= 0x2800;
						bounds[2] += 0x2800;
					}else if(isHorizontal()){
						if(!hasFlag(1)){
							bounds[2] += (params[9] << 8);
						}else{
							bounds[0] -= (params[9] << 8);
						}
						bounds[1] -= 0x2800;
						bounds[3] += 0x2800;
					}
				} else {
					applyRenderRect(animator.getMap(), bounds, iLayer, iFrame, posX, posY, flags & 1);
				}

			}
				break;
			default:
				break;
			}
		} else if (kind == 100) {
			// Only this branch calls ensureRect on bounds; the others rely on the array allocated
			// with the field.
			bounds = GameCore.ensureRect(bounds);
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[1] << 8);
			bounds[3] = posY + (params[2] << 8);
		} else if (kind == 104) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[0] << 8);
			bounds[3] = posY + (params[1] << 8);
			if (kind == 104) {
				// Subtype 2 puts two 0x2400 squares at opposite corners of bounds: with params[3]
				// 1, hitRect at bottom-left and hitBox at top-right; otherwise top-left and
				// bottom-right.
				if (params[2] == 2) {
					hitRect = GameCore.ensureRect(hitRect);
					hitBox = GameCore.ensureRect(hitBox);
					if (params[3] == 1) {
						hitRect[0] = bounds[0];
						
						hitRect[1] = bounds[3] - 0x2400;
						hitRect[2] = bounds[0] + 0x2400;
						hitRect[3] = bounds[3];
						hitBox[0] = bounds[2] - 0x2400;
						hitBox[1] = bounds[1];
						hitBox[2] = bounds[2];
						hitBox[3] = bounds[1] + 0x2400;
					} else {
						hitRect[0] = bounds[0];
						
						hitRect[1] = bounds[1];
						hitRect[2] = bounds[0] + 0x2400;
						hitRect[3] = bounds[1] + 0x2400;
						hitBox[0] = bounds[2] - 0x2400;
						hitBox[1] = bounds[3] - 0x2400;
						hitBox[2] = bounds[2];
						hitBox[3] = bounds[3];
					}
				}
			}
		} else if (kind == 108) {
			// Kind 108 takes bounds from params 2 to 5 as offset and size, and hitBox from params
			// 0 and 1 as a size anchored at the position.
			bounds[0] = posX + (params[2] << 8);
			bounds[1] = posY + (params[3] << 8);
			bounds[2] = posX + ((params[2] + params[4]) << 8);
			bounds[3] = posY + ((params[3] + params[5]) << 8);
			hitBox = GameCore.ensureRect(hitBox);
			hitBox[0] = posX;
			hitBox[1] = posY;
			hitBox[2] = posX + (params[0] << 8);
			hitBox[3] = posY + (params[1] << 8);
		} else if (kind == 103) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[2] << 8);
			bounds[3] = posY + (params[3] << 8);
		} else if (kind == 9) {
			bounds[0] = posX + (params[8] << 8);
			bounds[1] = posY + (params[9] << 8);
			bounds[2] = bounds[0] + (params[1] << 8);
			bounds[3] = bounds[1] + (params[2] << 8);
		} else if (kind == 34) {
			bounds[0] = posX + (params[1] << 8);
			bounds[1] = posY + (params[2] << 8);
			bounds[2] = bounds[0] + (params[3] << 8);
			bounds[3] = bounds[1] + (params[4] << 8);
		} else if (kind == 10) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[1] << 8);
			bounds[3] = posY + (params[2] << 8);
		} else if (kind == 2) {
			// params[0] picks the kind 2 subtype: 13 sets a fixed bounds box, 7 a fixed hitRect
			// box, and 3 to 5 and 29 use the second sprite.
			if (params[0] == 0x0d) {
				bounds[0] = posX - 0x0a00;
				bounds[1] = posY - 0x0a00;
				bounds[2] = posX + 0x0a00;
				bounds[3] = posY + 0x0a00;
			} else if (params[0] == 0x07) {
				hitRect = GameCore.ensureRect(hitRect);
				hitRect[0] = posX - 0x0a00;
				hitRect[1] = posY - 0x0a00;
				hitRect[2] = posX + 0x0a00;
				hitRect[3] = posY + 0x0a00;
			}
			if (params[0] == 3 || params[0] == 4 || params[0] == 5) {
				// Without a second sprite, bounds keeps its earlier values for subtypes 3 to 5.
				if (altSprite != null) {
					
					int iLayer = altSprite.getCurrentIndex();
					int iFrame = altSprite.getFrameIndex();
					applyRenderRect(altSprite.getMap(), bounds, iLayer, iFrame, posX, posY, flags & 1);
				}
			} else if (params[0] == 29) {
				if (p1 == 0) {
					hitRect = GameCore.ensureRect(hitRect);
					int ax = 0;
					int ay = 0;
					if (altSprite != null) {
						SpriteRenderer cMap = altSprite.getMap();
						if (cMap != null) {
							int crrI = altSprite.getCurrentIndex();
							int frameId = altSprite.getFrameIndex();
							cMap.getFrameRect(crrI, frameId, 0, hitRect, 0);
							ax = cMap.getPartDx(crrI, frameId);
							ay = cMap.getPartDy(crrI, frameId);
						}
					}
					// + binds tighter than <<, so the part offset is added before the shift.
					// Example: rect x 3, ax 2 and posX 1000 give (5 << 8) + 1000 = 2280; the next
					// two lines turn width and height into right and bottom edges.
					hitRect[0] = (hitRect[0] + ax << 8) + posX;
					hitRect[1] = (hitRect[1] + ay << 8) + posY;
					hitRect[2] = hitRect[0] + (hitRect[2] << 8);
					hitRect[3] = hitRect[1] + (hitRect[3] << 8);
				}
			}
		} else if (kind == 106) {
			// Kind 106 uses a fixed box much taller (0xf000 on each side) than it is wide
			// (0x1400).
			bounds[0] = posX - 0x1400;
			bounds[1] = posY - 0xf000;
			bounds[2] = posX + 0x1400;
			bounds[3] = posY + 0xf000;
		} else if (kind == 107) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[1] << 8);
			bounds[3] = posY + (params[2] << 8);
		} else if (kind == 0x1a) {
			bounds[0] = posX + (params[2] << 8);
			bounds[1] = posY + (params[3] << 8);
			bounds[2] = bounds[0] + (params[4] << 8);
			bounds[3] = bounds[1] + (params[5] << 8);
		} else if (kind == 0x6d) {
			hitBox = GameCore.ensureRect(hitBox);
			hitBox[0] = posX + (params[1] << 8);
			hitBox[1] = posY + (params[2] << 8);
			hitBox[2] = hitBox[0] + (params[3] << 8);
			hitBox[3] = hitBox[1] + (params[4] << 8);
			bounds[0] = hitBox[0];
			bounds[1] = hitBox[1];
			bounds[2] = hitBox[2];
			bounds[3] = hitBox[3];
		} else if (kind == 0x6e || kind == 112) {
			hitBox = GameCore.ensureRect(hitBox);
			hitBox[0] = posX;
			hitBox[1] = posY;
			hitBox[2] = posX + (params[0] << 8);
			hitBox[3] = posY + (params[1] << 8);
			bounds[0] = hitBox[0];
			bounds[1] = hitBox[1];
			bounds[2] = hitBox[2];
			bounds[3] = hitBox[3];
		} else if (kind == 113) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[0] << 8);
			bounds[3] = posY + (params[1] << 8);
		} else if (kind == 114) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[0] << 8);
			bounds[3] = posY + (params[1] << 8);
		} else if (kind == 35) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[0] << 8);
			bounds[3] = posY + (params[1] << 8);			
		} else if (kind == 36) {
			// Kind 36 sets bounds from the current frame's render rect and hitBox from params 3 to
			// 6; other rect types are left as they are.
			if (p1 == 3) {
				updateVelocity();
				int iLayer = getLayerIndex();
				int iFrame = getFrameIndex();
				applyRenderRect(animator.getMap(), bounds, iLayer, iFrame, posX, posY, flags & 1);
			}
			if(p1 == 1){
				hitBox = GameCore.ensureRect(hitBox);
				hitBox[0] = posX + (params[3] <<8);
				hitBox[1] = posY + (params[4] <<8);
				hitBox[2] = hitBox[0] + (params[5] <<8);
				hitBox[3] = hitBox[1] + (params[6] <<8);
			}
		} else if (kind == 33) {
			if(p1 == 3){
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = posX + (params[3] << 8);
				bounds[3] = posY + (params[4] << 8);
			}
		} else if (kind == 40) {
			if (p1 == 3) {
				// Bounds come from the first part of the current frame
				SpriteRenderer cMap = animator.getMap();
				int rffC = animator.getCurrentIndex();
				int background_frameId = cMap.getPartFrame(rffC, 0);
				int x1 = cMap.getPartLeft(background_frameId);
				int y1 = cMap.getPartTop(background_frameId);
				int x2 = cMap.getPartW(background_frameId);
				int y2 = cMap.getPartH(background_frameId);
				// Width and height are turned into right and bottom edges before scaling, so all
				// four edges are shifted the same way.
				x2 += x1;
				y2 += y1;

				bounds[0] = posX + (x1 << 8);
				bounds[1] = posY + (y1 << 8);
				bounds[2] = posX + (x2 << 8);
				bounds[3] = posY + (y2 << 8);
			} else if (p1 == 0) {
				hitRect = GameCore.ensureRect(hitRect);
				hitRect[0] = posX + (params[2] << 8);
				hitRect[1] = posY + (params[3] << 8);
				hitRect[2] = posX + (params[2] << 8) + (params[4] << 8);
				hitRect[3] = posY + (params[3] << 8) + (params[5] << 8);
			} else if (p1 == 1) {
				hitBox = GameCore.ensureRect(hitBox);
				hitBox[0] = posX + (params[6] << 8);
				hitBox[1] = posY + (params[7] << 8);
				hitBox[2] = posX + (params[6] << 8) + (params[8] << 8);
				hitBox[3] = posY + (params[7] << 8) + (params[9] << 8);
			}
		} else if (kind == 42) {
			if (p1 == 3) {
				bounds[0] = posX + (params[2] << 8);
				bounds[1] = posY + (params[3] << 8);
				bounds[2] = bounds[0] + (params[4] << 8);
				bounds[3] = bounds[1] + (params[5] << 8);
			}
		} else if (kind == 43) {
			if (p1 == 3) {
				// Kind 43 uses a box of 5 units on each side of its position, with no shift
				// applied.
				bounds[0] = posX - 5;
				bounds[1] = posY - 5;
				bounds[2] = posX + 5;
				bounds[3] = posY + 5;
			}
		} else if (kind == 21) {
			// Kind 21 only gets its fixed box when the animator or map is null, because it is not
			// in the exclusion list above.
			if (p1 == 3) {
				bounds[0] = posX - 0x0a00;
				bounds[1] = posY - 0x0a00;
				bounds[2] = posX + 0x0a00;
				bounds[3] = posY + 0x0a00;
			}
		}
	}
	
	final boolean testBounds(int p1)
	{
		// Rects 0 and 1 return false when empty; rect 3 is intersected without that check, and
		// type 2 or any other number returns false.
		switch(p1){
		case 0:
			 setHitMode(0);
			if(!GameCore.isRectEmpty(hitRect)){
				return GameCore.rectsIntersect(hitRect, GameCore.activeRect);
			}
			break;
		case 1:
			setHitMode(1);
			if(!GameCore.isRectEmpty(hitBox)){
				return GameCore.rectsIntersect(hitBox, GameCore.activeRect);
			}
			break;
		case 3:
			setHitMode(3);
			return GameCore.rectsIntersect(bounds, GameCore.activeRect);
		}
		
		
		return false;
	}
	
	// Slows the actor by p1 on each axis; true once both speeds are within p1.
	public final boolean advanceMove(int p1)
	{
		// Moving first means the checks below use the speeds left after this step.
		moveWithSensors();
		if(deltaX != 0){
			// Acceleration is set against the sign of the speed with size p1; a zero speed leaves
			// accX or accY unchanged. Example: deltaX -300 with p1 100 gives accX 100.
			accX = deltaX<0?p1:-p1;
		}
		boolean b1 = false;
		if(GLLib.W(deltaX) <= GLLib.W(p1)){
			b1 = true;
		}
		if(deltaY != 0){
			accY = deltaY<0?p1:-p1;
		}
		boolean b2 = false;
		if(GLLib.W(deltaY) <= GLLib.W(p1)){
			b2 = true;
		}
		// The non-short-circuit & evaluates both flags, so both axes are checked on every call.
		return b1&b2;
	}
	
	final int getLayerIndex()
	{
		// -1 marks "no layer"; setHitMode treats a negative index as an invalid frame and leaves
		// its rect unfilled.
		if(animator != null && animator.getMap() != null){
			return animator.getCurrentIndex();
		}else{
			return -1;
		}
		
	}
	
	final int getFrameIndex()
	{
		if(animator!= null && animator.getMap()!=null){
			return animator.getFrameIndex();
		}else{
			return -1;
		}
		
	}
	
	final void setLayer(int p1)
	{
		timer = p1;
	}
	
	final int getFrameCount()
	{
		// A count of 0 makes every frame index fail the range check in setHitMode.
		if(animator != null && animator.getMap() != null){
			return animator.getFrameCount();
		}else{
			return 0;
		}

	}
	
	final boolean isFinished()
	{
		return animator.isFinished();
	}


}
