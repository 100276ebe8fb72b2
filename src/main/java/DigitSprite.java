/*
 * Cuts a horizontal strip image into ten equal-width digit images, indexed 0 to 9 by their
 * position in the strip. It also computes the largest value that the chosen number of digits can
 * show and lays out one x position per digit slot, starting at offsetX.
 */
import javax.microedition.lcdui.Image;

public final class DigitSprite {
   int maxValue;
   int[][] slotPositions;
   Image[] digitImages;
   int digitWidth;
   int digitHeight;
   private int offsetX;
   int offsetY;
   int digitCount;

   DigitSprite(final Image image, final int digits, final int x, final int y) {
      this.load(image, 5, x, y);
   }

   private void load(final Image image, int digits, final int x, final int y) {
      offsetX = x;
      offsetY = y;
      // Capped at 9 because 9999999999 would overflow parseInt. For example, digits=5 gives
      // maxValue 99999.
      if (digits > 9) {
         digits = 9;
      }
      String string = "";
      for (int j = 0; j < digits; ++j) {
         string = new StringBuffer(String.valueOf(string)).append("9").toString();
      }
      maxValue = Integer.parseInt(string);
      // Each digit is one tenth of the strip's width, so a 100-pixel strip gives 10-pixel digits.
      digitWidth = image.getWidth() / 10;
      digitHeight = image.getHeight();
      digitImages = new Image[10];
      for (int k = 0; k < digitImages.length; ++k) {
         digitImages[k] = Image.createImage(image, k * digitWidth, 0, digitWidth, digitHeight, 0);
      }
      slotPositions = new int[digits][2];
      for (int l = 0; l < slotPositions.length; ++l) {
         // Slots run left to right, so with offsetX 4 and 10-pixel digits they sit at x 4, 14, 24
         // and so on.
         slotPositions[l][0] = l * digitWidth + offsetX;
      }
   }
}
