/*
 * Holds a map grid of 16-pixel tiles built from byte rows, and each frame works out which tiles
 * are on screen and which need repainting. The constructor cuts a two-column tile sheet into left
 * and right 16x16 images for each row and converts the byte data into tile IDs. updateVisible then
 * clamps the visible column and row range from Camera's scroll and the view size. It also flags,
 * in both dirty and redraw, the tiles under units and under the first side's view.
 */
import javax.microedition.lcdui.Image;

public final class TileMap {
   int pixelWidth;
   int pixelHeight;
   int[][] tileIds;
   int[] columnX;
   int[] rowY;
   int startCol;
   int endCol;
   int startRow;
   int endRow;
   private int viewWidth;
   private int viewHeight;
   boolean[][] dirty;
   boolean[][] redraw;
   Image[] leftImages;
   Image[] rightImages;
   private boolean paused;
   private byte phase;
   private byte mode;
   GameCanvas game;

   TileMap(GameCanvas canvas, byte[][] tileData, Image tileSheet, int width, int height) {
      this.paused = false;
      this.mode = 0;
      this.game = canvas;
      this.viewWidth = width;
      this.viewHeight = height;
      this.buildTiles(tileData, tileSheet);
      this.phase = 0;
   }

   private void buildTiles(byte[][] tileData, Image tileSheet) {
      // Map size in pixels is the tile count times 16, with the first row's length used as the
      // width of every row.
      this.pixelWidth = tileData[0].length << 4;
      this.pixelHeight = tileData.length << 4;
      // One left and one right image is cut for each 16-pixel row of the sheet; any height left
      // over below a multiple of 16 is ignored.
      this.leftImages = new Image[tileSheet.getHeight() / 16];
      this.rightImages = new Image[this.leftImages.length];

      int row;
      for(row = 0; row < this.leftImages.length; ++row) {
         this.leftImages[row] = Image.createImage(tileSheet, 0, row << 4, 16, 16, 0);
         this.rightImages[row] = Image.createImage(tileSheet, 16, row << 4, 16, 16, 0);
      }

      this.tileIds = null;
      this.tileIds = new int[tileData.length][tileData[0].length];
      this.columnX = null;
      this.columnX = new int[tileData[0].length];
      this.rowY = null;
      this.rowY = new int[tileData.length];

      for(row = 0; row < this.tileIds.length; ++row) {
         for(int col = 0; col < this.tileIds[row].length; ++col) {
            // tile values 47 and 48 are stored as empty (-2)
            if (tileData[row][col] != 47 && tileData[row][col] != 48) {
               // Other values shift down by one, so byte 1 becomes ID 0 and byte 0 becomes -1.
               this.tileIds[row][col] = tileData[row][col] - 1;
            } else {
               this.tileIds[row][col] = -2;
            }

            // Precomputed pixel origins of each column and row.
            this.columnX[col] = col << 4;
            this.rowY[row] = row << 4;
         }
      }

      this.dirty = null;
      this.dirty = new boolean[this.tileIds.length][this.tileIds[0].length];
      this.redraw = null;
      this.redraw = new boolean[this.tileIds.length][this.tileIds[0].length];
   }

   /**
    * Reads Camera's scroll, so it needs the frame's scroll already set. The end indices are
    * inclusive: scrollX 40 with viewWidth 176 gives columns 2 to 13, which are then clamped to the
    * map.
    */
   final void updateVisible(GameCanvas canvas) {
      this.startCol = Camera.scrollX >> 4;
      this.endCol = Camera.scrollX + this.viewWidth >> 4;
      if (this.startCol < 0) {
         this.startCol = 0;
      }

      if (this.endCol > this.tileIds[0].length - 1) {
         this.endCol = this.tileIds[0].length - 1;
      }

      this.startRow = Camera.scrollY >> 4;
      this.endRow = Camera.scrollY + this.viewHeight >> 4;
      if (this.startRow < 0) {
         this.startRow = 0;
      }

      if (this.endRow > this.tileIds.length - 1) {
         this.endRow = this.tileIds.length - 1;
      }

      int index;
      // First-side units mark a square of their sight size; second-side units mark one only when
      // exposed, and only a square of their own width.
      for(index = 0; index < canvas.sides[0].units.length; ++index) {
         if (canvas.sides[0].units[index].isVisible()) {
            this.markDirty(canvas.sides[0].units[index].getLeft(), canvas.sides[0].units[index].getTop(), Unit.getSightSize(canvas.sides[0].units[index].kind), Unit.getSightSize(canvas.sides[0].units[index].kind));
         }
      }

      for(index = 0; index < canvas.sides[1].units.length; ++index) {
         if (canvas.sides[1].units[index].isExposed()) {
            this.markDirty(canvas.sides[1].units[index].getX(), canvas.sides[1].units[index].getY(), canvas.sides[1].units[index].getWidth(), canvas.sides[1].units[index].getWidth());
         }
      }

      // mark the 144x144 area at the first side's view position
      this.markDirty(canvas.sides[0].viewX, canvas.sides[0].viewY, 144, 144);
   }

   /**
    * Marks the inclusive tile range from x>>4 to (x+width)>>4, so x 20 with width 16 covers
    * columns 1 and 2. An area wholly off the map leaves the loop empty.
    */
   private void markDirty(int x, int y, int width, int height) {
      int lastCol = x + width >> 4;
      int lastRow = y + height >> 4;
      int firstCol = x >> 4;
      int firstRow = y >> 4;
      if (firstCol < 0) {
         firstCol = 0;
      }

      if (firstRow < 0) {
         firstRow = 0;
      }

      if (lastCol > this.dirty[0].length - 1) {
         lastCol = this.dirty[0].length - 1;
      }

      if (lastRow > this.dirty.length - 1) {
         lastRow = this.dirty.length - 1;
      }

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            this.dirty[row][col] = true;
            this.redraw[row][col] = true;
         }
      }

   }
}
