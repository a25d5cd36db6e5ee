package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit {
	int age;
	int state;
	int kind;
	int posX;
	int posY;
	int velX;int velY;
	int screenX;
	int screenY;
	private int height;//vertical offset subtracted when drawing
	int[] hitBox;
	int[] attrs;
	public MapCell lastPosition;
	Unit carrier;//bonus unit spawned by this one
	ScriptTrack effect;
	Unit target2;
	int cooldown3;
	int prevState;
	int[] bounds = new int[4];
    int[] targetPos;
	MapCell pathNode;
	TileMapManager sprite;
	private int facing;
	private static int[] bonusList;
	static Unit currentOwner;

	/*Target functions********************************************************/
	private void updateTargetState() {
		target2 = GameEngine.player.target5;
		// The player's target is dropped and nothing else runs this call.
		if (target2 != null && target2.hasFlag(65536)) {
			GameEngine.player.target5 = null;
			return;
		}

		// Flag 16 is worked out again on every call and stays set only while there is nothing to
		// target.
		clearFlags(16);
		//If the game is playing a cutscene, or there is nothing to target
		if (GameEngine.cutscene != null && GameEngine.cutscene.isPlaying() && GameEngine.cinematicMode
				|| target2 == null || GameEngine.player.state == 17 || GameEngine.player.state == 18)
			addFlag(16);
		else {
			switch (state) {
			case 0:
				target2 = GameEngine.player.target5;
				if (target2 != null) {
					if (sprite == null) 
						sprite = new TileMapManager(GameEngine.spriteSheets[9], 0, 0);
					if (canUseTarget(target2.kind)) {
						int n = GameEngine.extraEntryCount(GameEngine.resolveSlot(GameEngine.player.getSlot()));
						// bonusList is static, so this rebuild replaces the list for every Unit.
						// It holds the level's target entries followed by n zeros: with 5 entries
						// and n = 2 it has 7, and indices 5 and 6 are 0.
						bonusList = new int[LevelData.targetEntries.length + n];
						int len = LevelData.targetEntries.length;
						for (int i = 0; i < len; i++) {
							bonusList[i] = LevelData.targetEntries[i];
						}
						for (int i = 0; i < n; i++) {
							bonusList[len + i] = 0;
						}
						setAnim(3, -1);
						attrs[0] = 0;//first target
						if (target2 != null) {
							posX = target2.posX;
							posY = target2.posY;
							boolean isBurrow = target2.kind == 1 && (target2.state == 24 || (target2.state == 25));
							if (target2.computePath(isBurrow) != null) {
								int[] p = lookupPair(bonusList[attrs[0]]);
								posX += GLLib.toPixels(p[0]);
								posY += GLLib.toPixels(p[1]);
							}
							// These are offsets from the target, so state 1 can follow the target
							// as it moves.
							attrs[1] = posX - target2.posX;//x off
							attrs[2] = posY - target2.posY;//y off
						}
					}
					else {
						sprite.setSequence(5, 1);
						posX = target2.rectSizeAt(0);
						posY = target2.rectCountAt(0);
					}
					state = 1;
				}
				break;
			case 1: {
				PlayerController player = GameEngine.player;
				if (canUseTarget(target2.kind)) {
					// The index may be left over from an earlier, longer bonusList.
					if (attrs[0] > bonusList.length - 1) {
						attrs[0] = 0;
					}
					// A zero entry, such as the padding added in state 0, means no homing and
					// selects animation 4.
					boolean homing = bonusList[attrs[0]] != 0;
					player.rangeLimit = bonusList[attrs[0]];
					if(player.rangeLimit != 0)
						GameEngine.randomRange(64, 100);
					Unit tracked = GameEngine.player.target5;
					if (tracked.hasFlag(65536)) {
						GameEngine.player.target5 = null;
					}
					else {
						posX = tracked.posX + attrs[1];
						posY = tracked.posY + attrs[2];
						if (GameEngine.player.state != 38 || tracked.state == 5 || tracked.state == 50) {
							int x = tracked.posX;
							int y = tracked.posY;
							int[] list = bonusList;
							int len = list.length;

							boolean isBurrow = tracked.kind == 1 && (tracked.state == 24 || (tracked.state == 25));
							if (tracked.computePath(isBurrow) != null) {
								int[] p = lookupPair(list[attrs[0]]);
								x += GLLib.toPixels(p[0]);
								y += GLLib.toPixels(p[1]);
							}
							if (moveDirect(x, y, tracked.kind == 41 ? 2048 : 1024)) {
								int i = attrs[0];
								 // Steps to the next entry, wrapping to 0 past the end. Kind 41
								 // takes the very next entry. Other kinds skip entries whose
								 // testBit against tracked.attrs[16] fails, so at least one entry
								 // must pass or the loop does not end.
								 do {
									if (++i >= len) {
										i = 0;
									}
								} while (tracked.kind != 41 && !testBit(list[i], tracked.attrs[16]));
								 
								attrs[0] = i;//target index
							}
							attrs[1] = posX - tracked.posX;
							attrs[2] = posY - tracked.posY;
						}
					}//end if valid target
					if (homing == false) {
						setAnim(4, -1);
					} else {
						setAnim(3, -1);
					}
				} else {
					player.rangeLimit = 3;
					if (GameEngine.player.isGroupB()) {
						if (GameEngine.player.state == 38) {
							if (GLLib.frameCounter % 3 == 0) {
								int n = getPosX() + 1;
								if (n <= 8) {
									setAnim(n, 1);
								}
							}
						} else if (getPosX() <= 5) {
							if (getPosX() != 4) {
								setAnim(4, 1);
							}
						} else {
							int n = getPosX() - 1;
							if (n >= 5) {
								setAnim(n, 1);
							}
						}
					} else {
						if (sprite.isFinished()) {
							int n = getPosX() + 1;
							if (n > 8) {
								state = 0;
							} else {
								setAnim(n, 1);
							}
						}
					}					
					
					posX = target2.rectSizeAt(0);
					posY = target2.rectCountAt(0);
				}//end if target in range
			} break;// end state 1
			}
		}	
	}//end updateTargetState func
	private boolean isChasing() {
		return state == 2;
	}

	//moves the player one pixel off this unit, depending on the direction in attrs[5]
	private void nudgePlayer() {
		PlayerController player = GameEngine.player;
		switch (attrs[5]) {
		case 0:
		case 1:
		case 7:
			player.posY = posY + 1;
			player.posX = this.posX;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			player.posY = posY - 1;
			player.posX = this.posX;
			break;
		}

	}

	/*update related functions*******************************************/
	private void updateAI() {
		// When updateDialog returns true the whole update is skipped, so no timer counts down.
		if (updateDialog()) return;
		releaseLinked();

		if (GameEngine.levelType(GameEngine.currentLevel) == 5) {
			target2 = GameEngine.findUnit(attrs[32]);
			
			if (target2 == null) target2 = GameEngine.player;			
		} else {
            target2 = GameEngine.pickTarget(this);
		}
			
		applyAreaDamage();

			if (attrs[12] > 0) 
				attrs[12]--;
			if (attrs[14] > 0)
				attrs[14]--;
			if (attrs[15] > 0)
				attrs[15]--;
			if (attrs[16] > 0) 
				attrs[16]--;
			if (attrs[20] > 0)
				attrs[20]--;
			if (attrs[17] > 0)
				attrs[17]--;
			if (attrs[34] > 0)
				attrs[34]--;
			// attrs[29] counts down the facing override. Starting from 5, the next frames use
			// facing 1 at 4 and 3, facing 2 at 2, 1 and 0, then attrs[6] again at -1. After that
			// it stays below 0 and is skipped.
			if (attrs[29] >= 0) {
				attrs[29]--;
				if (attrs[29] < 0) {
					facing = attrs[6];
				} else {
					if (attrs[29] < 3)
						facing = 2;
					else
						facing = 1;
				}
			}
			boolean isCheckedThisBecauseFuck = state != 3 && state != 16 && state != 17
				 && state != 0 && state != 15 && state != 21 && state != 22 && state != 7;
		if (isCheckedThisBecauseFuck) {
			
			MapCell pointB = findSpriteById(attrs[33]);
			if (pointB != null && pointB.type == 1) {
				lastPosition = pointB;
				if(lastPosition!=null) lastPosition.updateSortKey();
				changeState3(21);
			}

		}
			// start homing (state 10) on the player when allowed
			if (attrs[16] <=0 && target2 == GameEngine.player && isHostile(this,target2, true)
					&& GameEngine.player.attrs[4]>0 
					&& !GameEngine.player.isEndingState() 
					&& attrs[1] <= attrs[2]/3 
					&& !isDead(this)
					&&     state != 16 
					&& state != 17 
					&&  state != 0 
					&& state != 3 
					&& state != 18
					&& state != 19 && state != 20 && state != 7
					&& !(state >= 10 && state <=14)
						 )
				changeState3(10);
			switch (state) {
			case 0: {
				int n = GameEngine.levelFor(this);
				// An age at or above 10000 skips the level offset and the attack values here. On
				// release in state 16 it also lets currentOwner.spawnBonus run. The level plus
				// spawnOffset is clamped to 0..9, so 8 + 3 gives 9.
				if (age < 10000) {
					n = GameEngine.clamp( n + spawnOffset, 0, 9);
					// When a save is loading, attrs[1] and attrs[2] keep their loaded values.
					if(!GameEngine.isLoadingSave()){	
						int v = getAttackValue(this, n,0);
						attrs[1] = v;
						attrs[2] = v;
					}
				}
				attrs[3] = n;
				if (attrs[4] > 0) {
					effect = new ScriptTrack();
					effect.start(ScriptTrack.indexOfTrack(attrs[4]));
					effect.reset();
					attrs[4] = -1;
				}
				changeState3(1);
			} break;
			case 1:

			if (isReady() &&  GameEngine.player.attrs[4] > 0) {
					pathNode = null;
					// Each further jump from state 6 needs a roll of 1..100 at or below attrs[31],
					// which drops by 30 per jump: 70%, then 40%, then 10%, then none.
					attrs[31] = 70; // just to start at 70% chance
					changeState3(2);
				} break;
			case 2: {
				// chasing
				/* pathfinding */

				if (pathNode == null && GameEngine.player.state!=127) {
					snapToAnchor(target2);
					boolean stop = moveWithin(target2.posX, target2.posY,  initTimer());
					// Within 84 the unit snaps onto the target. A jump (state 4) needs attrs[15]
					// cooled and a distance checked against 140 and 196. State 18 needs attrs[17]
					// cooled, attrs[1] at most two thirds of attrs[2] (60 of 90), and a distance
					// checked against 112 and 224.
					int distToT = GameEngine.distance(target2, this);
					if (distToT <= 84) {
						setPosition(target2.posX, target2.posY);
					} else if (attrs[15] <= 0 && target2 == GameEngine.player
							&& isHostile(this,target2, true) && !GameEngine.player.isEndingState() 
							&& GameEngine.inRange(distToT, 140, 140+56)) {
						changeState3(4);
					} else if (attrs[17] <= 0 && target2 == GameEngine.player && !GameEngine.player.isEndingState() &&  GameEngine.player.state != 24 &&  GameEngine.player.attrs[4] > 0 &&  attrs[1] <= (attrs[2]<<1) / 3
							&& GameEngine.inRange(distToT, 112, 112+112)) {
						changeState3(18);
					}
					// This runs after the distance checks, so it overrides any state chosen above.
					if (stop == false && attrs[17] <= 0) {
						changeState3(18);
					}
				} else {
					if (pathNode != null) {
						setFacingAngle(pathNode.x,pathNode.y);
						boolean stop = moveWithin(pathNode.x, pathNode.y, initTimer());
						int pathdist = GameEngine.pointDistance(pathNode.x, pathNode.y,  posX, posY);
						if (stop == false && attrs[17] <= 0) {
								changeState3(18);
								break;
						}
						if (pathdist < 43) {
							if(isHostile(this,target2, true) ){
								changeState3(8);
							} else if (attrs[17] <= 0) {
								changeState3(18);
							}
						} break;
						}else changeState3(1);
				}
				} break;
			case 3:
				if (attrs[20] <= 0) {
					saveReturnValue();
					if (prevState == 5 || prevState == 6) {
						changeState3(1);
						// Blocks another jump for 192 updates, since state 4 needs attrs[15] at 0
						// or below.
						attrs[15] = 192;
					}
					else if(prevState == 7){
						changeState3(1);
					}
					else 
						changeState3(prevState);
				}
				break;
			case 4:
				if (sprite.isFinished() && target2!=null && target2 == GameEngine.player) {
					setPosition(target2.posX, target2.posY);
					setFacingAngle( pathNode.x,pathNode.y);

					changeState3(5);
				} break;
			case 5:
				shiftTrail();
				setFacingAngle( posX + velX, posY + velY);
				if (tryMove()) {
					fillTrail();

					velX = 0;
					velY = 0;
					changeState3(1);
					attrs[15] = 192;
					break;
				} else if (pathNode != null) {
					int pathdist = GameEngine.pointDistance(pathNode.x, pathNode.y, posX, posY);
					if (pathdist  > 43 )
						break;
				}
					changeState3(6);
				break;
			case 6: // attack
				if (sprite.isFinished()) {
					if (isReady()) {
						if (attrs[30] == 1) {
							if (attrs[31]>0) {
								int n = GLLib.randomInt(1, 100);
								if (n <= attrs[31]) {
									attrs[31] -= 30; // each jump will decrease
									changeState3(4);
									setFacingAngle(target2.posX, target2.posY);
								} else {
									changeState3(1);
								}
							} else {
								changeState3(1);
							}
						} else {
							changeState3(1);
						}
					}
				} else {
					faceTarget(2);
					if (!GameEngine.isEmpty(targetPos)) {
						if(GameEngine.distance(this, target2) <= 86 && canInteract(this,target2)){
							attack(target2,findNearby(), 16, 0, 0, 8);
							attrs[30] = 0;
						}
						attrs[12] = 16;
						attrs[15] = 192;
					}
				}
				break;
			case 7:
				if (sprite.isFinished()) {	
					if (prevState == 5||prevState == 6) {
						changeState3(1);
					}
					else 
						changeState3(prevState);
					}
				break;
			case 8: //attack
				faceTarget( 2);
				if (!GameEngine.isEmpty(targetPos) && GameEngine.distance(this , target2) <= 43 && isHostile(this,target2, true)) {
					if( target2.kind == 39)
						GameEngine.playSound(23);
					if(target2 == GameEngine.player && GameEngine.player.isInteractive() || target2 != GameEngine.player && !isDead(target2)){
						int atkval = findNearby();
						attack(target2, atkval, 8, 0, 0, 8);
						int ap = GameEngine.player.percentBonusOne(atkval);
						if (target2 == GameEngine.player && ap > 0) {
							updateAction(ap, -1, true);
							if(attrs[1] <=0) break;//dead
						}
					}
				}
				if (sprite.isFinished()) {
					attrs[12] = 16;//cooldown
					changeState3(9);
				}
				break;
			case 9:
				if (isReady()){
					changeState3(1);
				}
				break;
			case 10:{
				if (sprite.isFinished()) {
					if (target2 != null && target2 == GameEngine.player && 
							isHostile(this,target2, true) && GameEngine.player.attrs[4] > 0 
							&& !GameEngine.player.isEndingState()) {
						changeState3(11);
					} else {
						changeState3(1);
					}
				} break;
			}
			case 11: {
				snapToAnchor(target2);
				 computeVelocity( target2.posX, target2.posY);
				shiftTrail();
				setFacingAngle( posX + velX, posY + velY);
				
				if (tryMove()) {
					fillTrail();

					velX = 0;
					velY = 0;
					changeState3(1);
					// An attrs[16] of 240 keeps the unit from homing again until it counts down.
					attrs[16] = 240;
					break;
				} else {
					if (isAdjacent( GameEngine.player, 1) && canInteract(this,target2)) {
						boolean canGrab = target2 != null && target2 == GameEngine.player
								&& GameEngine.player.attrs[4] > 0 && isHostile(this,target2, true) 
								&& !GameEngine.player.isEndingState();
						
						if (canGrab ) {
							GameEngine.player.posX = posX;
							GameEngine.player.posY = posY;
							nudgePlayer();
							changeState3(12);
							GameEngine.player.setDirection( attrs[5]);
							GameEngine.player.setState(127);
						} else {
							changeState3(6);
						}
						GameEngine.player.clearMotion();
					}
				}
			} break;
			case 12:
				if (sprite.isFinished())
				{
					changeState3(13);
					// The grip lasts 80 updates. Four presses of the key before it runs out free
					// the player with state 131; otherwise the hit is settled against the player's
					// attrs[4].
					attrs[19] =80;
					GameEngine.player.setDirection( attrs[5]);
					GameEngine.player.setState(128);
				}
			break;
			case 13: {
				if (GameEngine.player.attrs[4] <= 0) {
					((Unit) GameEngine.player).updateAnims(0);
					changeState3(14);
					break;
				} else {
					attrs[19]--;// gripping timer, decrement per frame
					if (attrs[19] > 0&&attrs[18] <4 ) {// Gripping
						tryStep(127, midpointX(GameEngine.player.bounds),
								GameEngine.player.bounds[1]);
						if(GameEngine.isKeyPressed(16416)) {
							attrs[18] ++;
							GameEngine.consumeKey(16416);
							GameEngine.playSound(23);
						}
					}
					if (attrs[18] >= 4) {
						GameEngine.player.setDirection( attrs[5]);
						GameEngine.player.setState(131);
						nudgePlayer();
						changeState3(1);
						attrs[12] = 16;
						attrs[16] = 240;
						attrs[18] = 0;//reset
						break;
					} else if (attrs[19] <= 0) {
						int atkValue= findNearby();
						GameEngine.player.setDirection( attrs[5]);

						// The player goes to state 130 only when attrs[4] is at or below the
						// attack value. Otherwise the hit is dealt and the player is let go with
						// state 131.
						if (GameEngine.player.attrs[4] <= atkValue) {
							GameEngine.player.setState(130);
							((Unit) GameEngine.player).updateAnims(0);
							changeState3(14);
						} else {
							attack(target2, atkValue, 8, 0, 0, 8);
							GameEngine.player.setState(131);
							changeState3(1);
							attrs[12] = 16;
						}
						nudgePlayer();
						attrs[16] = 240;
					}
				}
			} break;
			case 14:
				if (sprite.isFinished()) {
					changeState3(1);
				}
				break;
			case 15:
				if (sprite.isFinished()) {
					snapToAnchor(target2);
					changeState3(1);
				}
				break;
			case 16:
				if (attrs[11] >= 0) {
					if (transferTo(attrs[11], true)) {
						attrs[11] = -1;
					}
				}		
				if (sprite.isFinished()) {
					GameEngine.releaseUnit(this);
					if (currentOwner != null && age >= 10000) {
						currentOwner.spawnBonus(this);
					}
					cooldown3--;
					changeState3(17);
				}
				break;
			case 17:
				attrs[13] --;
				if (attrs[13] <= 0) {
					removeFromGroups(this);
					finish();
				}
				break;
			case 18:
				if (sprite.isFinished()) {
					// Takes over the target's cooldown3 and flag 512 before the curve move.
					cooldown3 =  target2.cooldown3;
					if(target2.hasFlag(512))
						addFlag(512);
					else
						clearFlags(512);
					setFacingAngle(pathNode.x,pathNode.y);
					changeState3(19);
				} break;
			case 19:// move along the curve
				// The curve parameter runs from attrs[27] up to attrs[28] inclusive, scaled to
				// bezierScale. With attrs[28] = 10, step 5 gives half of bezierScale. attrs[28]
				// must not be 0.
				if (attrs[27] <= attrs[28]) {
					GLLib.bezier(GameEngine.toWorldX(attrs[21]),
							GameEngine.toWorldY(attrs[22]),
							GameEngine.toWorldX(attrs[23]), GameEngine.toWorldY(attrs[24]), GameEngine.toWorldX(attrs[25]),
							GameEngine.toWorldY(attrs[26]), attrs[27] *GLLib.bezierScale / attrs[28]);
					screenX = GLLib.bezierX;
					screenY = GLLib.bezierY;
					restoreScreenPos();
					attrs[27]++;
					break;
				} else {
					changeState3(20);
					break;
				}
			case 20:
				if (sprite.isFinished()) {
					if (isReady()) {
						changeState3(1);
					}
				} else {
					faceTarget(2);
					if (!GameEngine.isEmpty(targetPos) && target2 != null &&!GameEngine.isEmpty(target2.hitBox)) {
						if (GameEngine.overlaps(targetPos, target2.hitBox)) {
							attack(target2, findNearby(), 16, 0,0,8);
						}
						attrs[12] = 16;
						attrs[17] = 192;
					}
				}

				break;
			case 21:
				// bottom << 8 is bottom times 256.
				int loop = initTimer();
				if (lastPosition != null) {
					setFacingAngle(lastPosition.x, lastPosition.y);
					attrs[4] = lastPosition.top;
					loop = lastPosition.bottom << 8;
				}
				int customT = GLLib.frameDelta;
				int speedDown = useWeapon(loop, customT);

				if(speedDown == 1) {
					if (attrs[4] > 0) {
						effect = new ScriptTrack();
						effect.start(ScriptTrack.indexOfTrack(attrs[4]));
						effect.reset();
						attrs[4] = -1;
						updateDialog();
					}

					// Cleared so the check near the top of updateAI does not send the unit back to
					// state 21.
					attrs[33] = -1;
					changeState3(1);
					target2 = GameEngine.pickTarget(this);
				}
				break;
			case 22: {
				if ((attrs[34] <= 0)) {
					if(lastPosition!=null) lastPosition.updateSortKey();
				      changeState3(21);
				}
				break;
			}
			}
			updateContact();
	}
	private void drawBackground() {
		if( sprite != null) {
			SpriteSheet spriteSheet = sprite.getSource();
			int seqIndex = sprite.getSequence();
			int w = spriteSheet.getFrameWidth(spriteSheet.getGlyphType(seqIndex,0));
			int h = spriteSheet.getFrameHeight(spriteSheet.getGlyphType(seqIndex,0));
			// Here attrs[2] to attrs[5] hold the draw offset and area size, not the values
			// updateAI uses. Tiles cover the area plus one partly shown tile: an area of 100 with
			// 32-pixel tiles needs 4.
			int x1 = attrs[4]/w+1;
			int y1 =	attrs[5]/h+1;
			int x = screenX + attrs[2];
			int y = screenY + attrs[3];
			int w1=  attrs[4];
			int h1 =	attrs[5];
			// the clip rectangle is limited to the screen, drawing keeps x and y
			int clipX = x;
			// Only the clip rectangle shrinks and drawing keeps x. With x = -10 and a width of
			// 100, the clip starts at 0 and is 90 wide.
			if( clipX < 0 ) {
				w1 += clipX;
				clipX = 0;
			}
			if( clipX + w1 > 480) {
				w1 = 480-clipX;
			}
			
			int clipY = y;
			if( clipY < 0 ) {
				h1 += clipY;
				clipY = 0;
			}
			if( clipY + h1 > 320) {
				h1 = 320-clipY;
			}
			
			GLLib.setClip(clipX, clipY , w1, h1);
			
			switch( attrs[6]) {
			case 0: // scrolls with the camera
					if(GameEngine.prevCamX!= GameEngine.camX ||  GameEngine.prevCamY != GameEngine.camY) {
						// Half the camera movement gives the slower scroll. A 10-pixel move shifts
						// by 5, and a 1-pixel move by 0. The remainder keeps the shift within one
						// tile either way.
						attrs[7] += (GameEngine.camX-GameEngine.prevCamX)/2;
						attrs[7] %= w;
						attrs[8] +=  (GameEngine.camY-GameEngine.prevCamY)/2;
						attrs[8] %= h;
					}

					int mx=attrs[7] ;
					int my=attrs[8];
					x+= mx;
					y+= my;

				//tile over the whole area
				int i ,j;
				// Starts one tile early and ends one late to cover the shift in either direction.
				for( i = -1;i <= x1; i++) {
					for( j =-1;j <= y1; j++) {
						sprite.setPaletteId(facing);
						sprite.setPosition((i*w)+x, (j*h)+y-height);
						sprite.draw();
					}
				}
				break;
			case 1://normal
				int ii,jj;
				for( ii = 0;ii <  x1; ii++) {
					for(jj =0;jj <  y1; jj++) {
						sprite.setPaletteId(facing);
						sprite.setPosition((ii*w)+x, (jj*h)+y-height);
						sprite.draw();
					}
				}
				break;
			case 2:
				if ((GameEngine.intersects(bounds, GameEngine.viewRect) || attrs[7]!=0 || attrs[8]!=0)&&(GameEngine.prevCamX!= GameEngine.camX ||  GameEngine.prevCamY != GameEngine.camY) ) {
							// The shift is clamped to half the area and drawn at half of that, so
							// an area 200 wide moves the sprite at most 50 either way.
							attrs[7] += GameEngine.camX-GameEngine.prevCamX;
							attrs[8] += GameEngine.camY-GameEngine.prevCamY;
							// clamp to half the width
							if ( attrs[7] >=  attrs[4] / 2)
								attrs[7] =  attrs[4] / 2;
							else if ( attrs[7] <= - attrs[4] / 2)
								attrs[7] = - attrs[4] / 2;
							// clamp to half the height
							if ( attrs[8] >=  attrs[5] / 2)
								attrs[8] =  attrs[5] / 2;
							else if ( attrs[8] <= - attrs[5] / 2)
								attrs[8] = - attrs[5] / 2;
						}
						int px = screenX + attrs[7] /2;
						int py = screenY + attrs[8] /2;
							sprite.setPaletteId(facing);
							sprite.setPosition(px,py-height);
							sprite.draw();
				break;
			case 3:
				renderBody();
				break;
			}
		// Restores the full-screen clip so later drawing is not cut to this area.
		GLLib.setClip(0, 0, 480, 320);
		}


	}

	/*spawning functions******************************************************/
	/**
	 * Sums the spawn counts of all ten spawn types.
	 */
	private static int countAllSpawns(){
        int count=0;
        for ( int i = 0; i < 10; i++ ) {
        	count += countSpawnType(i);
        }
        return count;
	}
	private void trySpawnBonus() {
		if (!isFrozen()) {
			if(updateDialog() ) return;
			// The delay only counts down while no carrier exists, so a new spawn waits until the
			// last one is gone.
			if(carrier == null && attrs[4] >0) attrs[4]--;
			// Flag 65536 marks a unit whose references are dropped, as with target5 in
			// updateTargetState.
			if( carrier != null && carrier.hasFlag(65536)) 
				carrier = null;			
			if (carrier == null && attrs[4] <= 0) {
				// attrs[2] is the spawn chance in percent, attrs[1] the mask of allowed spawn types
				if (GameEngine.randomRange(0, 100) < attrs[2]) {
					int count = countAllSpawns();
					// Sized for all ten types, which is an upper bound on what is added below.
					GameEngine.prepareCandidates(count);
					// Each allowed type is added countSpawnType(i) times, so the pick is weighted:
					// counts of 3 and 1 give the first type a 3 in 4 chance.
					for (int i = 0; i < 10; i++) {
						if (hasBit(attrs[1] , (1 << i))) {
							if (checkCondition(i)) {
								count = countSpawnType(i);
								for (int j = 0; j < count; j++) {
									GameEngine.addCandidate(new Integer(i));
								}
							}
						}
					}			
					if (GameEngine.candidateCount() > 0) {
						int type = pickSpawnType((Integer) GameEngine.pickCandidate());
						carrier = spawnAt(this.posX, this.posY, type);
						if(carrier!=null ){
							if(hasFlag(512)){
								carrier.addFlag(512);
								carrier.cooldown3 = 70;
							}
						}

					}
				}
				// The delay restarts after every attempt, whether or not the roll or the spawn
				// succeeded.
				attrs[4] = attrs[3];
			}					
		}
		
	}
	
	/*Initialization*************************************************************/	
	private void resolveTrack() {
		int t = -1;
		if (!GameEngine.isTrackOverridden()) {
			for (int i = 0; i < 7; i++) {
				// trackIds holds 7 ids per level type, so level type 2 with i = 3 reads index 17.
				// With no match, t stays -1.
				if (GameEngine.currentTrackId == LevelData.trackIds[GameEngine.levelType(GameEngine.currentLevel) * 7 + i]) {
					t = this.attrs[0 + i];break;
				}
			}

		} else {
			t = this.attrs[7];
		}
		transferTo(t, false);
		finish();
	}//end resolveTrack
	static int spawnOffset;
}//end class
