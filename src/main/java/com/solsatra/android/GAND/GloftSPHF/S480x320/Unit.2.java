package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit
{
    private static int activeCount = 0;

    private static short[] activeIndices = new short[500];

    int state, kind, posX, posY, flags, cooldown3;

    private int facing;

    Sprite sprite;

    int[] pos = new int[4];

    int[] attrs;
    public static void drawActive(int data1, int op, int count, boolean flush)
{
     for (int t=0;t<activeCount;t++)
     {
      Unit u=GameEngine.units[activeIndices[t]];
      // Kind 4 units are skipped here, and only units with cooldown3 from -10 to 19 are drawn.
      if ((GameEngine.units[activeIndices[t]].sprite != null)&&(u.kind!=4))
      if (GameEngine.isVisible(u))
      if ((u.cooldown3>=-10)&&(u.cooldown3<20))
            {
             if (u.sprite != null)
                if ((GameEngine.isOverlayPass() && u.hasFlag(1024))||
                   (!GameEngine.isOverlayPass() && !u.hasFlag(1024)))
                {
                 SpriteSheet ss = u.sprite.getSheet();
                 int baseIndex = u.sprite.getCurrentAnim();
                 int offsetX = ss.getFrameOffsetX(baseIndex, 0), offSetY = ss.getFrameOffsetY(baseIndex, 0);
                 if (u.hasFlagBit()) offsetX = -offsetX;
                 if ((u.flags & 2) != 0) offSetY = -offSetY;
                       ss.setLayer(u.facing);
                       // Positions carry 8 fractional bits, so a posX of 4736 lands on pixel 18.
                       Sprite.drawFrame(0, u.sprite.getSheet(), u.sprite.getCurrentFrame(),
                                offsetX + (u.posX >> 8), offSetY + (u.posY >> 8),
                                u.flags & 3, flush);
                      }//end if
            }
      }

      // This second pass draws kind 4 units after all the others, so they end up on top, and it
      // culls them by overlap with cameraRect rather than by isVisible.
      for (int t=0; t < activeCount; t++)
     {
      Unit u=GameEngine.units[activeIndices[t]];
      if ((GameEngine.units[activeIndices[t]].sprite != null)&&(GameEngine.rectsOverlap(u.pos, GameEngine.cameraRect)))
      if (u.kind==4)
            {
             {
                 SpriteSheet ss = u.sprite.getSheet();
                 int baseIndex = u.sprite.getCurrentAnim();
                 int offsetX = ss.getFrameOffsetX(baseIndex, 0), offSetY = ss.getFrameOffsetY(baseIndex, 0);
                 if (u.hasFlagBit()) offsetX = -offsetX;
                 if ((u.flags & 2) != 0) offSetY = -offSetY;
                 if ((u.flags & 1) != 0) // carry the unit's flip bit over to the sprite
                     u.sprite.drawFlags |= 1;
                 ss.setLayer(u.facing);
                       Sprite.drawFrame(0, u.sprite.getSheet(), u.sprite.getCurrentFrame(),
                                offsetX + (u.posX >> 8), offSetY + (u.posY >> 8),
                                u.flags & 3, flush);
                      }//end if
            }
      }
}
    private void updateState(int cy, int op, boolean resetMode)
    {
      if (canInteract()) {

       if (op==12)
       {
        checkAutoAction();
        cy=PlayerController.getCameraY();
        // For op 12 the camera Y replaces cy, and a value of zero or less returns before attrs[1]
        // changes.
        if (cy <=0) return;
       }

        attrs[1] -= cy;
        if (attrs[1] > 0) {

            attrs[12] = 32;

            // Ops 17, 1, 22, 23 and 4 reach action 6 only when randomRange returns below 5; every
            // other op always does.
            boolean f = (op == 17 || op == 1 || op == 22 || op == 23 || op== 4) ? 
            			(GameEngine.randomRange(0,100) < 5 ? true : false) : true;

            if (state != 6 && isInStage0() && !isBuildingType() && !hasFlag(536870912) && f)
                applyAction(6);

            if (checkRectContains(3) && (op == 23|| op == 4) && (GLLib.wV % 16 == 0))
        		      	GameEngine.triggerFeedback(16); 
            
        } else {
     	
            GameEngine.onUnitDestroyed(this, resetMode);
            
            if (isInStage1()) {
                if (op == 1) {
                    applyAction(26);
                } else {
                    applyAction(20);
                }
            } else if (isInStage0() || isInStage2()) {
                if (op == 1) {
                    applyAction(13);
                } else if (op == 24) {
                    applyAction(15);
                } else {
                    applyAction(7);
                }
            }

             if (checkRectContains(3)) GameEngine.triggerFeedback(30);

        }//end else

        if (op == 1) {
            updateAnims(3);
        } else {
            updateAnims(0);
        }

    }//end if can interact
   } //end method
}
