/*
 * Tile-map layer: a fixed grid of cells, each holding a tile number, painted by copying the
 * matching tile from one image to that cell's place. setStaticTileSet sets the tile image and tile
 * size and recomputes the layer's pixel size; setCell and fillCells write the cells.
 */
package app.graphics2;

import app.graphics.Graphics;
import app.graphics.Image;

/**
 * Grid of cells that refer to tiles of one image. Tiles are numbered from 1, row by row across
 * the image; a cell holding 0 is empty.
 */
public class TiledLayer extends Layer
{
        private final int[][] cells;
        private Image image;
        private int tileWidth;
        private int tileHeight;

        /**
         * rows must be at least 1, because setStaticTileSet calls getColumns, which reads row 0.
         */
        public TiledLayer(int columns,int rows,Image image, int tileWidth, int tileHeight)
        {
            cells = new int[rows][columns];
            setStaticTileSet(image, tileWidth, tileHeight);
        }

        /**
         * Paints the non-empty cells with the layer's top-left corner at its position.
         */
        @Override
        public final void paint(Graphics g)
        {
            int perRow = image.getWidth() / tileWidth;
            for (int row = 0; row < cells.length; row++)
            {
                for (int col = 0; col < cells[row].length; col++)
                {
                    // Tile numbers start at 1, so subtracting 1 gives a zero-based index and
                    // leaves empty cells negative. With 4 tiles per image row, tile 6 becomes
                    // index 5 and is taken from column 1, row 1 of the image.
                    int tile = cells[row][col] - 1;
                    if (tile >= 0)
                    {
                        g.drawImage(image, (tile % perRow) * tileWidth, (tile / perRow) * tileHeight,
                                tileWidth, tileHeight, 0, getX() + col * tileWidth, getY() + row * tileHeight, 0);
                    }
                }
            }
        }

        /**
         * Arguments come column first, but the array is indexed row first; out-of-range values
         * throw ArrayIndexOutOfBoundsException.
         */
        public void setCell(int col, int row, int tileIndex)
        {
            cells[row][col] = tileIndex;
        }

        public void setStaticTileSet(Image image, int tileWidth, int tileHeight)
        {
            this.image = image;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            width = getColumns() * tileWidth;
            height = getRows() * tileHeight;
        }

        public void setCellSize(int width, int height){}

        public int getCell(int col, int row)
        {
            return cells[row][col];
        }

        public int getAnimatedTile(int TileIndex)
        {
            return 0;
        }

        public int getTileIndex(int TileIndex)
       {
        return 0;
       }

        /**
         * Fills the numCols by numRows block of cells starting at (col, row); a count of 0 or less
         * fills nothing.
         */
        public void fillCells(int col, int row, int numCols, int numRows, int tileIndex)
        {
            for (int r = row; r < row + numRows; r++)
            {
                for (int c = col; c < col + numCols; c++)
                {
                    cells[r][c] = tileIndex;
                }
            }
        }

        public final int getColumns()
        {
            return cells[0].length;
        }

        public final int getRows()
        {
            return cells.length;
        }

        public final int getCellWidth()
        {
            return tileWidth;
        }

        public final int getCellHeight()
        {
            return tileHeight;
        }
}
