/*
 * Draws and measures text with up to three image-strip fonts, or with the platform default font
 * when useSystemFont is set. Load reads each page's strip image and its metrics file, a character
 * count, one skipped byte, then a UTF string and a width per character, and builds per-page
 * character sets, widths and cumulative x offsets. Both drawString and stringWidth uppercase the
 * text and search the pages in order, so the first page holding a character wins. A space advances
 * by the width of page 0's first character.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont 
{    
  public static boolean useSystemFont = false;    
  
  private static byte[][] charWidths;
  private static Image[] pages;
  private static String[] charSets;
  private static int loadedFonts = 0;
  private static int[][] charOffsets;

  /**
   * The anchor is applied by hand, since glyphs are drawn at their top-left corner.
   */
  public static void drawString(Graphics g, String str, int x, int y, int anchor)
  {
    if (useSystemFont)
    {
    	try{ g.drawString(str, x, y, anchor); } catch (Exception ex) {}
    	return;
    }
    /* Anchor */
    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
    {
    	// HCENTER moves left by half the text width, so with width 40 x drops by 20.
    	x -= stringWidth(str) >> 1;
    }
    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
    {
    	x -= stringWidth(str);
    }
    if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
    {
    	// BASELINE is approximated as half the font height above y.
    	y -= getFontHeight() >> 1;
    }
    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
    {
    	y -= getFontHeight();
    }
    
    str = str.toUpperCase();
    for (int i = 0, xx = x, len = str.length(); i < len; i++)
    {
      int fi = (int)0;
      int cI = 0;

      if (str.charAt(i) != ' ')
      {
        // A character found on no loaded page draws nothing and does not advance xx.
        while (fi < BitmapFont.loadedFonts)
        {
          if ((cI = charSets[fi].indexOf(str.charAt(i))) != -1)
          {
            // Only one glyph cell is clipped, and the whole strip is drawn shifted left by that
            // glyph's offset, so just this character shows.
            g.setClip( xx, y, charWidths[fi][cI], pages[fi].getHeight());
            g.drawImage( pages[fi], xx - BitmapFont.charOffsets[fi][cI], y, 
                         Graphics.LEFT | Graphics.TOP);
            // The clip is widened to a fixed 500 by 500 area before the next glyph.
            g.setClip(0, 0, 500, 500);

            xx += charWidths[fi][cI];
            break;
          }
          ++fi;
        }
      }
      else
        xx += (int)charWidths[0][0];
    }
  }//drawString();

  public static int getFontHeight()
  {
  	if (useSystemFont)	return Font.getDefaultFont().getHeight();
    return pages[0].getHeight();
  }//getFontHeight();

  public static void load(MIDlet midlet, String path)
  {
    if (useSystemFont) return;

    // Counts only pages whose metrics parsed without an exception.
    BitmapFont.loadedFonts = 0;
    BitmapFont.charSets = new String[3];
    BitmapFont.pages = new Image[3];
    BitmapFont.charOffsets = new int[3][];
    BitmapFont.charWidths = new byte[3][];

    for (int i = 0, keys = pages.length; i < keys; i++)
    {
      try
      {
        // If the image cannot be created, the outer catch skips the whole page and leaves its
        // character set null.
        pages[i] = Image.createImage(path + "font_" + i + ".png");

        StringBuffer buff = new StringBuffer();
        DataInputStream stream =
        new DataInputStream(midlet.getClass().getResourceAsStream(path +
                                                               "font_" + i));
        try
        {
          byte charCount = stream.readByte();
          stream.readByte();

          /* Ini Arrays */
          charOffsets[i] = new int[charCount + 1];
          // One extra slot lets the loop below write the offset at c + 1 for the last character.
          charWidths[i] = new byte[charCount + 1];

          /* Fill The Arrays */
          for (int c = 0; c < charCount; ++c)
          {
            buff.append(stream.readUTF());
            charWidths[i][c] = stream.readByte();
            // Offsets are running sums of widths, so widths 5 and 7 give offsets 0, 5 and 12.
            charOffsets[i][c + 1] = charOffsets[i][c] + charWidths[i][c];
          }
          stream.close();
          /* Add To Loaded Fonts SUCCESFULL */
          BitmapFont.loadedFonts++;
        }
        catch (Exception ex) { }

        // Stored even after a parse failure, holding whatever characters were read before it.
        BitmapFont.charSets[i] = buff.toString();
      }
      catch(Exception ex) { }
    }
  }//load();

  /**
   * Uses the same page search as drawString, so unknown characters add zero width.
   */
  public static int stringWidth(String str)
  {
    if (useSystemFont)	return(Font.getDefaultFont().stringWidth(str));

    str = str.toUpperCase();
    int w = 0, i = 0, len = str.length();

    while (i < len)
    {
      int c = (int)0;
      if (str.charAt(i) != ' ')
      {
        while (c < loadedFonts)
        {
          int ci = -1;
          if ((ci = charSets[c].indexOf(str.charAt(i))) != - 1)
          {
            w += charWidths[c][ci];
            break;
          }
          ++c;
        }
      }
      else
        w += charWidths[0][0];
      ++i;
    }
    return (w);
  }//stringWidth();
}
