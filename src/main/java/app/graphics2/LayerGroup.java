package app.graphics2;

import app.graphics.Graphics;

import java.util.Vector;

/**
 * J2ME's LayerManager: an ordered list of layers, the first drawn on top, painted through a view
 * window.
 */
public class LayerGroup
{
        private final Vector layers = new Vector();
        private int viewX;
        private int viewY;
        private int viewWidth = Integer.MAX_VALUE / 2;
        private int viewHeight = Integer.MAX_VALUE / 2;

        /**
         * The part of the layers' space that paintAt shows.
         */
        public void setClipBounds(int X, int Y, int Width, int Height)
        {
            viewX = X;
            viewY = Y;
            viewWidth = Width;
            viewHeight = Height;
        }

        /**
         * Appends the layer at the bottom; a layer already held moves there.
         */
        public void add(Layer layer)
        {
            layers.removeElement(layer);
            layers.addElement(layer);
        }

        public void insert(Layer layer, int Index)
        {
            layers.removeElement(layer);
            layers.insertElementAt(layer, Index);
        }

        public void remove(Layer layer)
        {
            layers.removeElement(layer);
        }

        /**
         * Paints the visible layers, bottom first, with the view window's corner at X, Y.
         */
        public void paintAt(Graphics g, int X, int Y)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.canvas.save();
            g.intersectClip(X, Y, viewWidth, viewHeight);
            g.translate(X - viewX, Y - viewY);
            for (int i = layers.size() - 1; i >= 0; i--)
            {
                Layer layer = (Layer) layers.elementAt(i);
                if (layer.isVisible())
                {
                    layer.paint(g);
                }
            }
            g.translate(viewX - X, viewY - Y);
            g.canvas.restore();
            // Reads the restored clip back.
            g.intersectClip(clipX, clipY, clipWidth, clipHeight);
        }

        public int getSize()
        {
            return layers.size();
        }

        public Layer getLayer(int Index)
        {
            return (Layer) layers.elementAt(Index);
        }
}
