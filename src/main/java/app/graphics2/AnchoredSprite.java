/*
 * Abstract GameCanvas subclass that keeps only the display flag given to its constructor; paint
 * draws nothing, getGraphics returns null, getFlags returns 0, and setAnchorBounds and reset have
 * no effect.
 */
package app.graphics2;

import app.graphics.GameCanvas;
import app.graphics.Graphics;

public abstract class AnchoredSprite extends GameCanvas
{
        protected AnchoredSprite(boolean display)
        {   
        	this.enabled = display;
        }

        public void setAnchorBounds(int X, int Y, int Width, int Height){}
        @Override
        public void  paint(Graphics g){}
        protected Graphics getGraphics(){return null;}
        public int getFlags(){return 0;}
        public void reset(){}
		
        /**
         * Single-bit masks, each equal to the decimal number in its name, so they can be combined
         * with bitwise OR.
         */
        public static final int FLAG_2 = 0x00002;
        public static final int FLAG_64 = 0x00040;
        public static final int FLAG_4 = 0x00004;
        public static final int FLAG_32 = 0x00020;
        public static final int FLAG_256 = 0x00100;
        public static final int FLAG_512 = 0x00200;
        public static final int FLAG_1024 = 0x00400;
        public static final int FLAG_2048 = 0x00800;
        public static final int FLAG_4096 = 0x01000;
        private boolean enabled;
}
