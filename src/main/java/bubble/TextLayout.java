/*
 * Word-wraps a string into lines that fit a pixel width and height, then draws those lines with a
 * given Paint. layoutText must run before draw: it fills lineStarts and lineEnds with character
 * ranges, adds up totalHeight, and sets truncated when text was left out. draw replays those
 * ranges, moving down by ascent plus descent plus leading per line, and ends the last line with an
 * ellipsis when truncated is set.
 */
package bubble;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextLayout {
  /**
   * Capacity of the line arrays, which are sized once in the constructor.
   */
  public static int MAX_LINES = 256;
  /**
   * Taken once from the paint at construction, so later changes to the paint's text size are not
   * reflected in line heights.
   */
  public Paint.FontMetricsInt fontMetrics = null;
  public int[] lineStarts;
  public int[] lineEnds;
  public int lineCount;
  public int totalHeight;
  public Rect bounds;
  public String text;
  public Paint paint = null;
  public boolean truncated;

  public TextLayout(Paint paint) {
    this.lineStarts = new int[MAX_LINES];
    this.lineEnds = new int[MAX_LINES];
    this.lineCount = 0;
    this.totalHeight = 0;
    this.bounds = new Rect();
    this.text = null;
    this.truncated = false;
    this.fontMetrics = paint.getFontMetricsInt();
    this.paint = paint;
  }

  /**
   * y is the top of the first line, and each baseline sits ascent below that line's top. For a
   * truncated last line "Hello world" (11 chars), the last 3 chars are replaced and "Hello wo..."
   * is drawn; lines of 3 chars or fewer are drawn unchanged.
   */
  public void draw(Canvas canvas, int x, int y) {
    if (this.totalHeight != 0) {
      int ascent = -this.fontMetrics.ascent;
      int lineGap = this.fontMetrics.descent + this.fontMetrics.leading;
      int lastLine = this.lineCount - 1;
      int line = 0;
      while (true) {
        if (line <= lastLine) {
          // the last line of a truncated layout ends with an ellipsis
          canvas.drawText(this.truncated && line == lastLine && this.lineEnds[line] - this.lineStarts[line] > 3 ? this.text.substring(
              this.lineStarts[line], this.lineEnds[line] - 3).concat("...") : this.text.substring(
              this.lineStarts[line], this.lineEnds[line]), x,
              y + ascent, this.paint);
          y = y + ascent + lineGap;
          line++;
        } else
          return;
      }
    }
  }

  /**
   * Returns totalHeight. For example, with ascent -20, descent 5 and leading 2, lineHeight is 25;
   * with maxHeight 60, two lines use 25 + 2 + 25 = 52, and a third would need 79, so it is dropped
   * and truncated is set.
   */
  public int layoutText(String text, int maxWidth, int maxHeight) {
    this.lineCount = 0;
    this.totalHeight = 0;
    this.text = text;
    this.truncated = false;
    this.paint.getTextBounds("i", 0, 1, this.bounds);
    // first guess of the line length from the width of a narrow glyph
    int lineEnd = maxWidth / this.bounds.width();
    int length = text.length();
    if (length <= 0) {
      return this.totalHeight;
    }
    int lineHeight = -this.fontMetrics.ascent + this.fontMetrics.descent;
    if (lineEnd > length) {
      lineEnd = length;
    }
    int lineStart = 0;
    while (true) {
      // skip whitespace at the start of a line
      if (lineStart < length) {
        char ch = text.charAt(lineStart);
        if (ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ') {
          lineStart++;
          continue;
        }
      }
      // Starting one past lineEnd guarantees the shortening loop runs at least once.
      int previousEnd = lineEnd + 1;
      // shorten the line until it fits the width and holds no line break
      while (lineEnd < previousEnd && lineEnd > lineStart) {
        int breakIndex = text.indexOf("\n", lineStart);
        this.paint.getTextBounds(text, lineStart, lineEnd, this.bounds);
        if ((breakIndex < lineStart || breakIndex >= lineEnd) && this.bounds.width() <= maxWidth) {
          break;
        }
        int lastIndex = lineEnd - 1;
        if (breakIndex < lineStart || breakIndex > lastIndex) {
          int lastSpace = text.lastIndexOf(" ", lastIndex);
          int lastDash = text.lastIndexOf("-", lastIndex);
          if (lastSpace > lineStart && (lastDash < lineStart || lastSpace > lastDash)) {
            breakIndex = lastSpace;
          } else if (lastDash > lineStart) {
            breakIndex = lastDash;
          }
        }
        // The end moves to breakIndex, or one past it when the character at lastIndex is neither a
        // newline nor a space.
        if (breakIndex >= lineStart && breakIndex <= lastIndex) {
          char ch = text.charAt(lastIndex);
          if (ch != '\n' && ch != ' ') {
            breakIndex++;
          }
          previousEnd = lineEnd;
          lineEnd = breakIndex;
          continue;
        }
        previousEnd = lineEnd;
        lineEnd = lastIndex;
      }
      // No characters fit on the line, so layout stops here.
      if (lineStart >= lineEnd) {
        break;
      }
      int trailing;
      // A trailing newline or space is left out of the stored end, but lineStart still resumes at
      // lineEnd, where the whitespace skip consumes it.
      if (lineEnd < length) {
        char ch = text.charAt(lineEnd - 1);
        trailing = (ch == '\n' || ch == ' ') ? 1 : 0;
      } else {
        trailing = 0;
      }
      int height = this.totalHeight;
      // A line that would overflow maxHeight, with the leading before it, is dropped, and the
      // layout is marked truncated so draw appends an ellipsis.
      if (height + (height > 0 ? this.fontMetrics.leading : 0) + lineHeight > maxHeight) {
        this.truncated = true;
        break;
      }
      int line = this.lineCount;
      if (line >= MAX_LINES) {
        this.truncated = true;
        break;
      }
      this.lineStarts[line] = lineStart;
      this.lineEnds[line] = lineEnd - trailing;
      this.lineCount = line + 1;
      if (height > 0) {
        this.totalHeight = height + this.fontMetrics.leading;
      }
      this.totalHeight += lineHeight;
      if (lineEnd >= length) {
        break;
      }
      lineStart = lineEnd;
      // The next line's first guess spans the rest of the text; the inner loop then cuts it down
      // to fit.
      lineEnd = length;
    }
    return this.totalHeight;
  }
}
