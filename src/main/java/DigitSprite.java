import javax.microedition.lcdui.Image;

public final class DigitSprite {
   int maxValue;
   int[][] slotPositions;
   Image[] digitImages;
   int digitWidth;
   int digitHeight;
   private int offsetX;
   int offsetY;
   int gap;

   /**
    * The second argument is ignored, so the display always has five digits.
    */
   DigitSprite(final Image image, final int n, final int n2, final int n3) {
      this.load(image, 5, n2, n3);
   }

   private void load(final Image image, int i, final int n, final int n2) {
      offsetX = n;
      offsetY = n2;
      // Capped at 9 because 9999999999 would overflow parseInt. For example, i=5 gives maxValue
      // 99999.
      if (i > 9) {
         i = 9;
      }
      String string = "";
      for (int j = 0; j < i; ++j) {
         string = new StringBuffer(String.valueOf(string)).append("9").toString();
      }
      maxValue = Integer.parseInt(string);
      // The image must be a strip of ten equal-width glyphs, 0 to 9, from left to right.
      digitWidth = image.getWidth() / 10;
      digitHeight = image.getHeight();
      digitImages = new Image[10];
      for (int k = 0; k < digitImages.length; ++k) {
         digitImages[k] = Image.createImage(image, k * digitWidth, 0, digitWidth, digitHeight, 0);
      }
      slotPositions = new int[i][2];
      for (int l = 0; l < slotPositions.length; ++l) {
         // Only x is set. Each slot's y stays 0, and slots are spaced digitWidth apart with no
         // gap.
         slotPositions[l][0] = l * digitWidth + offsetX;
      }
   }
}
