import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * A grid of tiles that draws itself at a given place: the in-game menu's box.
 */
public class TileGrid extends TiledLayer {
   /**
    * Creates an empty grid.
    * 
    * @param cols
    *           columns
    * @param rows
    *           rows
    * @param image
    *           the tiles side by side
    * @param tileWidth
    *           tile width
    * @param tileHeight
    *           tile height
    */
   public TileGrid(int cols, int rows, Image image, int tileWidth,
         int tileHeight) {
      // All cells start at 0, which draws nothing.
      super(cols, rows, image, tileWidth, tileHeight);
   }

   /**
    * Sets the tile of a cell.
    * 
    * @param tile
    *           tile number, 1 for the first tile
    */
   public void setTile(int col, int row, int tile) {
      // 0 empties a cell. A tile number beyond the image makes TiledLayer throw.
      setCell(col, row, tile);
   }

   /**
    * Draws the grid with its top left corner at the given place.
    */
   public void draw(Graphics g, int x, int y) {
      // The layer is moved on every draw, because paint draws at the layer's own position.
      setPosition(x, y);
      paint(g);
   }
}
