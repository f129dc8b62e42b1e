package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text metrics, line wrapping and drawing. Mode 0 uses the system font; other modes draw bitmap glyphs.
 */
public final class TextLayout {

  private byte mode = 0;           // 0 = standard font, else glyph-based drawing
  private byte lineHeight = 12;   // glyph cell size for the bitmap mode
  private Font font = Font.getFont(0, 0, 8);  // medium size for mode 0
  private byte charWidth = 0;      // width of one reference char (charWidth <= lineHeight forces mode 0)
  private char[] glyphs = null;    // bitmap glyph table read when mode != 0
  private String text = null;
  private int cursorX = 0;
  private int cursorY = 0;

  public TextLayout() {
    this.mode = 0;
    // The reference width is measured in mode 0. setMode forces mode 0 whenever this width is no
    // more than lineHeight (12).
    this.charWidth = (byte) this.width("强");
  }

  /**
   * In mode 0 the line height is the reference width plus 2 px of spacing.
   */
  private int effectiveHeight() {
    if (this.mode == 0) {
      return this.charWidth + 2;
    }
    return this.lineHeight;
  }

  /** Layout line height; forces mode 0 (metrics only). */
  public final int height() {
    this.setMode((byte) 0);
    return this.effectiveHeight();
  }

  /** Same as {@link #height()}; the argument is not used. */
  public final int heightFor(byte segmentLength) {
    this.setMode((byte) 0);
    return this.effectiveHeight();
  }

  /** Width of string at current mode (uses this.mode). */
  private int measureText(String str) {
    int width;
    if (this.mode == 0) {
      width = this.font.stringWidth(str);
    } else {
      int idx;
      int len = str.length();
      width = 0;
      for (int i = 0; i < len; ++i) {
        if ((idx = ((String) null).indexOf(str.substring(i, i + 1))) > 0 && idx < 0) {
          width += this.lineHeight >> 1;
        } else {
          width += this.lineHeight;
        }
      }
    }
    return width;
  }

  /** Width of string in standard font (convenience; forces mode 0). */
  public final int width(String str) {
    this.setMode((byte) 0);
    return this.measureText(str);
  }

  /** Width of string after switching to the given mode. */
  private int widthWith(String str, byte mode) {
    this.setMode(mode);
    return this.measureText(str);
  }

  /** Width of substring [offset, offset+len] after switching to the given mode. */
  private int substringWidth(String str, int offset, int len, byte mode) {
    this.setMode(mode);
    return this.mode == 0 ? this.font.substringWidth(str, offset, len) : this.measureText(str.substring(offset, offset + len));
  }

  /**
   * Draws a single line of text at (x, y) in the given color.
   */
  public final void drawText(Graphics graphics, String str, int startX, int startY, int color) {
    this.setMode((byte) 0);
    if (this.mode == 0) {
      graphics.setFont(this.font);
      graphics.setColor(color);
      graphics.drawString(str, startX, startY, 20);
    } else {
      int x = startX;
      int y = startY;
      int runX = 0;
      int runY = 0;
      byte rows = (byte) (this.lineHeight - 1);
      byte maxRow = this.lineHeight;
      if (str == null) {
        return;
      }

      graphics.setColor(color);
      int len = str.length();
      for (int i = 0; i < len; ++i) {
        int ch;
        if ((ch = ((String) null).indexOf(str.substring(i, i + 1))) == -1) {
          x += this.lineHeight;
        } else {
          byte charH;
          int glyphOffset;
          byte glyphW;
          if (ch < 0) {
            glyphW = (byte) (this.lineHeight >> 1);
            glyphOffset = (ch << 2) * 3;
            charH = maxRow;
          } else {
            glyphW = this.lineHeight;
            glyphOffset = 0 + (ch << 3) * 3;
            charH = rows;
          }

          int bytesPerRow = (glyphW - 1 >> 3) + 1;
          byte drawn = 0;

          for (int row = 0; row < charH; ++row) {
            for (int col = 0; col < bytesPerRow; ++col) {
              int maxBit = col == 0 ? 8 : 4;

              for (int bit = 0; bit < maxBit; ++bit) {
                if ((this.glyphs[glyphOffset + row * bytesPerRow + col] & 128 >> bit) != 0) {
                  if (drawn == 0) {
                    runX = x + (col << 3) + bit;
                    runY = y + row;
                  }

                  ++drawn;
                } else if (drawn != 0) {
                  graphics.drawLine(runX, runY, runX + (drawn - 1), runY);
                  drawn = 0;
                }
              }
            }
          }

          x += glyphW;
        }
      }
    }
  }

  private void setMode(byte mode) {
    this.mode = mode;
    // Any requested mode falls back to 0 while charWidth <= lineHeight.
    if (this.charWidth <= this.lineHeight) {
      this.mode = 0;
    }
  }

  private static int indexOfNewline(String str) {
    int idx;
    // "\r" is searched first, so in "\r\n" the "\n" is left at the start of the next piece.
    if ((idx = str.indexOf("\r")) < 0) {
      idx = str.indexOf("\n");
    }

    return idx;
  }

  private Vector wrapLines(String text, boolean keepWhitespace) {
    Vector result = new Vector();
    int totalLen = text.length();
    int start = 0;

    for (int idx = indexOfNewline(text); idx >= 0; idx = indexOfNewline(text.substring(start, totalLen))) {
      if (idx >= 0) {
        // When the break is the first character, that one character is kept and later turned into
        // a space. A leading break therefore yields an empty line after trimming, or a single
        // space when whitespace is kept.
        String line = idx == 0 ? text.substring(start, start + idx + 1) : text.substring(start, start + idx);
        line = line.replace('\r', ' ');
        line = line.replace('\n', ' ');
        if (!keepWhitespace) {
          line = line.trim();
        }

        result.addElement(line);
      }

      // start moves past each break. Text remaining after the last break becomes the final line.
      if ((start += idx + 1) >= totalLen) {
        break;
      }
    }

    if (start < totalLen) {
      String remainder = text.substring(start, totalLen);
      if (!keepWhitespace) {
        remainder = remainder.trim();
      }

      result.addElement(remainder);
    }

    return result;
  }

  /**
   * Splits {@code text} at line breaks and wraps each line to fit within {@code maxWidth} pixels.
   * Segments are trimmed unless {@code keepWhitespace} is set; {@code wrapMode} is not used.
   */
  public final Vector wrapText(String text, byte wrapMode, int maxWidth, boolean keepWhitespace) {
    Vector temp = new Vector();
    Vector result = new Vector();
    temp = this.wrapLines(text, keepWhitespace);

    for (int lineIdx = 0; lineIdx < temp.size(); ++lineIdx) {
      String line = (String) temp.elementAt(lineIdx);
      // charCount is the length of the next segment. It starts at 15, or at 0 for lines shorter
      // than 15 characters, and is adjusted until the segment fits maxWidth.
      int charCount = 15;
      int lineWidth = this.widthWith(line, (byte) 0);
      int len = line.length();
      int col = 0;
      int accWidth = 0;
      int segWidth = 0;
      int prevWidth = 0;
      boolean done = false;
      if (len < 15) {
        charCount = 0;
      }

      while (accWidth < lineWidth) {
        while (!done) {
          // A segment narrower than maxWidth grows one character at a time. One that is too wide
          // shrinks. Growing stops at the end of the line or once the previous try had overflowed.
          if ((segWidth = this.substringWidth(line, col, charCount, (byte) 0)) < maxWidth) {
            if (prevWidth >= maxWidth) {
              done = true;
            } else {
              prevWidth = segWidth;
              ++charCount;
              if (col + charCount > len) {
                --charCount;
                done = true;
              }
            }
          } else if (segWidth == maxWidth) {
            done = true;
          } else {
            prevWidth = segWidth;
            --charCount;
          }
        }

        prevWidth = 0;
        String segment = line.substring(col, col + charCount);
        if (!keepWhitespace) {
          segment = segment.trim();
        }

        // Segments that are empty after trimming are dropped, so blank lines disappear unless
        // whitespace is kept.
        if (!segment.equals("")) {
          result.addElement(segment);
        }

        col += charCount;
        accWidth += segWidth;
        done = false;
        // Near the end of the line the segment length restarts at 1 for the last piece.
        if (col + charCount >= len) {
          charCount = 1;
        }
      }
    }

    temp.removeAllElements();
    return result;
  }
}
