/*
 * Base for drawable items that carry a position, a size and a visibility flag; subclasses
 * implement paint and set width and height, while move shifts the position relatively and
 * setPosition replaces it.
 */
package app.graphics2;

import app.graphics.Graphics;

public abstract class Layer
{
        /**
         * Starts true; LayerGroup.paintAt skips a layer whose flag is false.
         */
        private boolean visible = true;
        private int x;
        private int y;
        
        /**
         * Set by subclasses: Sprite sets them to one frame's size, TiledLayer to the whole grid.
         */
        protected int width;
        protected int height;

        public abstract void paint(Graphics p1);
        
        public void move( int x_offset, int y_offset )
        {
                this.x += x_offset;
                this.y += y_offset;
        }

        public final int getHeight()
        {
                return this.height;
        }

        public final int getWidth()
        {
                return this.width;
        }

        public final int getX()
        {
                return this.x;
        }

        public final int getY()
        {
                return this.y;
        }

        public final boolean isVisible()
        {
                return this.visible;
        }

        public void setPosition( int x, int y )
        {
                this.x = x;
                this.y = y;
        }

        public void setVisible( boolean visible )
        {
                this.visible = visible;
        }
}
