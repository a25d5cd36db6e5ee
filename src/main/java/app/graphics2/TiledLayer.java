package app.graphics2;

import app.graphics.Graphics;
import app.graphics.Image;

/**
 * Grid of cells that refer to tiles of one image. Here every query returns 0 and width and height
 * stay 0, so Sprite.collidesWith treats the layer as a point at its position.
 */
public class TiledLayer extends Layer
{

        public TiledLayer(int columns,int rows,Image image, int tileWidth, int tileHeight){}
        @Override
        public final void paint(Graphics g){}
        public void setCell(int col, int row, int tileIndex){}
        public void setStaticTileSet(Image image, int tileWidth, int tileHeight)
        {
        }
        public void setCellSize(int width, int height){}
        public int getCell(int col, int row)
        {
            return 0;
        }
        public int getAnimatedTile(int TileIndex)
        {
            return 0;
        }
        public int getTileIndex(int TileIndex)
       {
        return 0;
       }
        public void fillCells(int col, int row, int numCols, int numRows, int tileIndex){}
        public final int getColumns()
        {
            return 0;   
        }
        public final int getRows()
        {
            return 0;
        }
        public final int getCellWidth()
        {
            return 0;
        }
        public final int getCellHeight()
        {
            return 0;
        }
}
