/*
 * Wraps a string into lines that fit a pixel width with a given font, groups them into pages of as
 * many rows as fit the height, and draws either the page rows or a clipped, scrolled view of every
 * line. The constructor wraps the text, sizes the page, precomputes each row's y, counts pages and
 * fills the page rows from the first lines, padding with empty strings. Drawing then depends on
 * mode, which starts at 2, and on scrollOffset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedText {
  int mode;
  private int width,
  height;
  String[] lines,
  pageLines;
  private int originX = 1,
  originY;
  int[] lineY;
  int pageIndex,
  pageCount,
  scrollOffset;
  private int[] markerLines;

  PagedText(String text, int x, int y, int align, int width, int height, int color, Font font) {
    this.originY = y;
    this.mode = 2;
    this.width = width;
    this.height = height;
    this.pageIndex = 1;
    this.lines = null;
    this.lines = this.wrapText(text, width, font);
    // Rows per page are height divided by font height plus one, e.g. height 100 and font height 15
    // give 6 rows; height must hold at least one row, since the page count divides by this length.
    this.pageLines = new String[height / (font.getHeight() + 1)];
    this.lineY = null;
    // One y per text line for the scrolling mode, and at least one per page row.
    this.lineY = new int[Math.max(this.lines.length, this.pageLines.length)];
    int lineHeight = font.getHeight() + 1;

    // Each row sits one font height plus one pixel below the last, e.g. y 10 and font height 15
    // give 10, 26, 42.
    for (int row = 0; row < this.lineY.length; ++row) {
      this.lineY[row] = row * lineHeight + y;
    }

    // Rounds the page count up, e.g. 13 lines on 6-row pages give 2 remainder 1, so 3 pages.
    if (this.lines.length % this.pageLines.length == 0) {
      this.pageCount = this.lines.length / this.pageLines.length;
    } else {
      this.pageCount = this.lines.length / this.pageLines.length + 1;
    }

    for (int row = 0; row < this.pageLines.length; ++row) {
      if (row < this.lines.length) {
        this.pageLines[row] = this.lines[row];
      } else {
        this.pageLines[row] = "";
      }
    }
  }

  final void drawText(Graphics graphics, int color) {
    graphics.setColor(16777215);
    // Modes 1, 2 and 3 draw the page rows the same way, mode 24 draws the scrolled text, and any
    // other value draws nothing.
    switch (this.mode) {
    case 1:
      for (int row = 0; row < this.pageLines.length; ++row) {
        graphics.drawString(this.pageLines[row], this.originX, this.lineY[row], 0);
      }

      return;
    case 24:
      // Scrolling mode: draw all lines clipped to the text area, shifted by the scroll offset
      graphics.setClip(this.originX, this.originY, this.width, this.height);

      // Stops at the first line whose shifted y lies at or past the bottom of the text area.
      for (int row = 0; row < this.lines.length && this.lineY[row] - this.scrollOffset - this.height < this.originY; ++row) {
        graphics.drawString(this.lines[row], this.originX, this.lineY[row] - this.scrollOffset, 0);
      }
    default:
      break;
    case 2:
      for (int row = 0; row < this.pageLines.length; ++row) {
        graphics.drawString(this.pageLines[row], this.originX, this.lineY[row], 0);
      }

      return;
    case 3:
      for (int row = 0; row < this.pageLines.length; ++row) {
        graphics.drawString(this.pageLines[row], this.originX, this.lineY[row], 0);
      }
    }

  }

  final void drawPageNumber(Graphics graphics, int color) {
    graphics.setColor(16777215);
    // Builds a label such as "2/5" and centres it horizontally near the screen's bottom edge.
    String label = new StringBuffer(String.valueOf(this.pageIndex)).append("/").append(this.pageCount).toString();
    graphics.drawString(label, (Util.screenWidth - Util.font.stringWidth(label)) >> 1, Util.screenHeight - 1 - Util.getFontHeight(), 0);
  }

  // Splits text into lines no wider than maxWidth; '|' forces a line break,
  // '`' also breaks and the first one records its line index in markerLines.
  private String[] wrapText(String text, int maxWidth, Font font) {
    char[] chars = text.toCharArray();
    String current = "";
    String[] buffer = new String[chars.length];
    boolean markerSeen = false;

    for (int index = 0; index < buffer.length; ++index) {
      buffer[index] = "";
    }

    int lineCount = 0;

    for (int pos = 0; pos < chars.length; ++pos) {
      if (chars[pos] == '|') {
        buffer[lineCount] = current;
        ++lineCount;
        current = "";
      } else if (chars[pos] == '`' && !markerSeen) {
        buffer[lineCount] = current;
        current = "";
        if (this.markerLines == null) {
          this.markerLines = new int[1];
          this.markerLines[0] = lineCount;
        } else {
          this.markerLines = Util.append(this.markerLines, lineCount);
        }

        markerSeen = true;
        ++lineCount;
      } else if (chars[pos] == '`' && markerSeen) {
        buffer[lineCount] = current;
        current = "";
        ++lineCount;
      } else if (font.stringWidth(new StringBuffer(String.valueOf(current)).append(chars[pos]).toString()) > maxWidth) {
        buffer[lineCount] = current;
        ++lineCount;
        current = "";
        pos--;
      } else {
        current = new StringBuffer(String.valueOf(current)).append(chars[pos]).toString();
      }

      // Flushes leftover text after the last character; a trailing break leaves current empty, so
      // no blank line is added.
      if (pos == chars.length - 1 && !current.equals("")) {
        buffer[lineCount] = current;
        ++lineCount;
      }
    }

    String[] trimmed = new String[lineCount];

    for (int index = 0; index < trimmed.length; ++index) {
      trimmed[index] = buffer[index];
    }

    return trimmed;
  }
}
