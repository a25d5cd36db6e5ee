package app.graphics2;

import app.graphics.Graphics;

/**
 * Callers that loop with getSize and getLayer see zero layers, and getLayer returns null for any
 * index.
 */
public class LayerGroup
{
        public void setClipBounds(int X, int Y, int Width, int Height){}
        public void add(Layer layer){}
        public void insert(Layer layer, int Index){}
        public void remove(Layer layer){}
        public void paintAt(Graphics g, int X, int Y){}
        public int getSize()
        {
            return 0;
        }
        public Layer getLayer(int Index)
        {
            return null;
        }
}
