/*
 * Hosts the MIDlet lifecycle together with static drawing and loading helpers. Construction
 * obtains the Display and builds the GameCanvas, which starts the frame loop, and startApp makes
 * that canvas current. The recolouring loaders read a resource through PaletteImage, swap fixed
 * colour pairs chosen by a mode, then build the image, returning null when anything throws. The
 * text helpers split strings on marker characters for colour or line breaks, and drawFrame cuts
 * single cells out of sprite sheets for icons and digits.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet
  extends MIDlet
{
  GameCanvas canvas = null;
  public Display display = null;
  /**
   * Shared by randomInt. nextRandom uses whatever Random it is given.
   */
  static Random random = new Random();
  public boolean running = true;
  public boolean musicEnabled;

    
  public GameMidlet()
  {
    this.display = Display.getDisplay(this);
    // The canvas constructor starts the game thread, so the loop is already running before
    // startApp.
    this.canvas = new GameCanvas(this);
  }
  
  protected void startApp()
    throws MIDletStateChangeException
  {
    this.display.setCurrent(this.canvas);
  }

  /**
   * Empty, so pausing the application does not stop the canvas loop; GameCanvas.pause is a
   * separate call.
   */
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    notifyDestroyed();
  }
  
  
  public static Image loadRecolored(String path, int mode)
  {
    Image image = null;
    try
    {
      PaletteImage palette = PaletteImage.load(path);
      
      // Mode 1 maps each pair of mode 0 in reverse, undoing it. Any other mode builds the image
      // with its colours unchanged.
      if (mode == 0)
      {
        palette.mapColor(48, 3672072);
        palette.mapColor(2128, 6823968);
        palette.mapColor(3156136, 9975864);
        palette.mapColor(6840512, 13127760);
        palette.mapColor(9998560, 14712960);
        palette.mapColor(13682936, 15780040);
      }
      else if (mode == 1)
      {
        palette.mapColor(3672072, 48);
        palette.mapColor(6823968, 2128);
        palette.mapColor(9975864, 3156136);
        palette.mapColor(13127760, 6840512);
        palette.mapColor(14712960, 9998560);
        palette.mapColor(15780040, 13682936);
      }
      image = palette.build();
      
      palette = null;
    }
    catch (Exception e) {}
    return image;
  }
  
  public static Image loadTinted(String path, int mode)
  {
    Image image = null;
    try
    {
      PaletteImage palette = PaletteImage.load(path);
      
      // The three modes recolour the same eight source colours to different targets. Any other
      // mode leaves them unchanged.
      switch (mode)
      {
      case 0: 
        palette.mapColor(2113584, 2243389);
        palette.mapColor(2646136, 2963314);
        palette.mapColor(3705008, 4213415);
        palette.mapColor(4763848, 5270207);
        palette.mapColor(5816536, 6388430);
        palette.mapColor(6869216, 7245015);
        palette.mapColor(7919848, 8362976);
        palette.mapColor(10021104, 10270185);
        break;
      case 1: 
        palette.mapColor(2113584, 4006434);
        palette.mapColor(2646136, 7496493);
        palette.mapColor(3705008, 10981952);
        palette.mapColor(4763848, 12556624);
        palette.mapColor(5816536, 13543777);
        palette.mapColor(6869216, 14135662);
        palette.mapColor(7919848, 14728319);
        palette.mapColor(10021104, 15320988);
        break;
      case 2: 
        palette.mapColor(2113584, 2565689);
        palette.mapColor(2646136, 6305895);
        palette.mapColor(3705008, 9392279);
        palette.mapColor(4763848, 10052269);
        palette.mapColor(5816536, 11104957);
        palette.mapColor(6869216, 11632327);
        palette.mapColor(7919848, 12422865);
        palette.mapColor(10021104, 13606121);
      }
      image = palette.build();
      
      palette = null;
    }
    catch (Exception e) {}
    return image;
  }
  
  public static Image loadShadowed(String path, int mode)
  {
    Image image = null;
    try
    {
      PaletteImage palette = PaletteImage.load(path);
      
      // Modes 1 to 3 recolour the same five source colours. Mode 0 or any other value builds the
      // image unchanged.
      switch (mode)
      {
      case 1: 
        palette.mapColor(21374, 11796996);
        palette.mapColor(39377, 13906436);
        palette.mapColor(5363944, 15493636);
        palette.mapColor(8975604, 16558628);
        palette.mapColor(12647162, 16579228);
        break;
      case 2: 
        palette.mapColor(21374, 11534657);
        palette.mapColor(39377, 14164586);
        palette.mapColor(5363944, 15222136);
        palette.mapColor(8975604, 16281479);
        palette.mapColor(12647162, 16306127);
        break;
      case 3: 
        palette.mapColor(21374, 9484296);
        palette.mapColor(39377, 10536984);
        palette.mapColor(5363944, 13162536);
        palette.mapColor(8975604, 15261760);
        palette.mapColor(12647162, 15788192);
      }
      image = palette.build();
      
      palette = null;
    }
    catch (Exception e) {}
    return image;
  }
  
  
  public static void drawPlainText(Graphics g, int x, int y, String text)
  {
    int anchor = 0;
    int startIndex = 0;
    // Only text containing neither marker letter is drawn, in white; any other text draws nothing.
    if ((text.indexOf("r", startIndex) == -1) && (text.indexOf("w", startIndex) == -1))
    {
      g.setColor(16777215);
      g.drawString(text, x, y, anchor);
    }
  }
  
  public static int randomInt(int min, int max, int unused)
  {
    int diff = max + 1 - min;
    // The range is inclusive: min 1 and max 6 give diff 6, so the result is 0..5 plus 1, that is
    // 1..6.
    int val = Math.abs(random.nextInt()) % diff + min;
    // The last result is also kept in GameCanvas.lastRandom.
    GameCanvas.lastRandom = val;
    return val;
  }
  
  public static void drawIcon(Graphics g, int x, int y, int type)
  {
    // Each type picks one 10x8 cell of the icon sheet: type 0 uses frame 1, type 1 uses frame 0,
    // type 2 uses frame 2. Other types draw nothing.
    switch (type)
    {
    case 0: 
      drawFrame(g, MathUtil.iconSheet, x, y, 10, 8, 1);
      break;
    case 1: 
      drawFrame(g, MathUtil.iconSheet, x, y, 10, 8, 0);
      break;
    case 2: 
      drawFrame(g, MathUtil.iconSheet, x, y, 10, 8, 2);
    }
  }
  
  // 'w' ends a red segment and 'r' ends a white one; the markers are not drawn
  public static void drawColoredText(Graphics g, int x, int y, String text)
  {
    // Segment widths come from this small bold monospace font, so the segments line up only when g
    // draws with the same font.
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int anchor = 0;
    int startIndex = 0;
    int curX = x;
    
    // The markers are ordinary lowercase letters, so any word containing r or w is split at that
    // letter.
    if (text.indexOf("r", startIndex) == -1)
    {
      if (text.indexOf("w", startIndex) == -1)
      {
        g.setColor(16777215);
        g.drawString(text, curX, y, anchor);
      }
      else
      {
        startIndex = text.indexOf("w", startIndex);
        // A leading w is dropped and the rest is drawn in white.
        if (startIndex == 0)
        {
          g.setColor(16777215);
          g.drawString(text.substring(1, text.length()), curX, y, anchor);
        }
        else
        {
          g.setColor(16711680);
          g.drawString(text.substring(anchor, startIndex), curX, y, anchor);
          int nextX = curX + font.stringWidth(text.substring(anchor, startIndex));
          g.setColor(16777215);
          g.drawString(text.substring(startIndex + 1, text.length()), nextX, y, anchor);
        }
      }
    }
    else
    {
      // A red segment runs from the start up to the first w, but only when that w comes before the
      // first r. For example, "XwYrZwQ" draws X red, Y white, Z red, then Q white.
      if ((text.indexOf("r", startIndex) > text.indexOf("w", startIndex)) && (text.indexOf("w", startIndex) != -1))
      {
        startIndex = text.indexOf("w", startIndex);
        g.setColor(16711680);
        g.drawString(text.substring(anchor, startIndex), curX, y, anchor);
        curX += font.stringWidth(text.substring(anchor, startIndex));
        startIndex++;
      }
      // Each pass draws white up to the next r, then red up to the following w if there is one.
      while (text.indexOf("r", startIndex) != -1)
      {
        int rIndex = text.indexOf("r", startIndex);
        g.setColor(16777215);
        g.drawString(text.substring(startIndex, rIndex), curX, y, anchor);
        curX += font.stringWidth(text.substring(startIndex, rIndex));
        startIndex = rIndex + 1;
        if (text.indexOf("w", startIndex) != -1)
        {
          int wIndex = text.indexOf("w", startIndex);
          g.setColor(16711680);
          g.drawString(text.substring(startIndex, wIndex), curX, y, anchor);
          curX += font.stringWidth(text.substring(startIndex, wIndex));
          startIndex = wIndex + 1;
        }
      }
      // Any text after the last marker is drawn in white.
      if (startIndex < text.length())
      {
        int endIndex = text.length();
        g.setColor(16777215);
        g.drawString(text.substring(startIndex, endIndex), curX, y, anchor);
        curX += font.stringWidth(text.substring(startIndex, endIndex));
      }
    }
  }
  
  public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean withTop)
  {
    // These shifts cancel in the drawing below, so the body covers the original y to y+h while the
    // top image sits 3 pixels above it. For example, x 0, y 10, w 60, h 40 fills a 59x40 body at y
    // 10, with the top image at y 7.
    y -= 3;
    h += 3;
    w--;
    
    g.setColor(2962528);
    g.fillRect(x, y + 3, w, h - 3);
    
    g.setColor(51);
    // Four nested outlines, each inset one more pixel, frame the fill.
    g.drawRect(x, y + 3, w, h - 3);
    g.setColor(14217464);
    g.drawRect(x + 1, y + 4, w - 2, h - 5);
    g.setColor(3361164);
    g.drawRect(x + 2, y + 5, w - 4, h - 7);
    g.setColor(51);
    g.drawRect(x + 3, y + 6, w - 6, h - 9);
    
    // The left corner goes through drawImageTransformed with the last argument 1, and the right
    // corner is drawn as is at x+w-5.
    BattleScene.drawImageTransformed(g, MathUtil.panelCorner, x, y + 3, 6, 6, 0, 0, 1);
    g.drawImage(MathUtil.panelCorner, x + w - 5, y + 3, 0);
    
    // Compared after w was reduced by one, so the top image needs an original width of at least
    // 52.
    if ((w > 50) && (withTop)) {
      g.drawImage(MathUtil.panelTop, x, y, 0);
    }
  }
  
  public static void drawPanelAlt(Graphics g, int x, int y, int w, int h, boolean withTop)
  {
    y -= 3;
    h += 3;
    w--;
    
    // Geometry is identical to drawPanel; only the fill colour differs.
    g.setColor(6553600);
    g.fillRect(x, y + 3, w, h - 3);
    
    g.setColor(51);
    g.drawRect(x, y + 3, w, h - 3);
    g.setColor(14217464);
    g.drawRect(x + 1, y + 4, w - 2, h - 5);
    g.setColor(3361164);
    g.drawRect(x + 2, y + 5, w - 4, h - 7);
    g.setColor(51);
    g.drawRect(x + 3, y + 6, w - 6, h - 9);
    
    BattleScene.drawImageTransformed(g, MathUtil.panelCorner, x, y + 3, 6, 6, 0, 0, 1);
    g.drawImage(MathUtil.panelCorner, x + w - 5, y + 3, 0);
    
    if ((w > 50) && (withTop)) {
      g.drawImage(MathUtil.panelTop, x, y, 0);
    }
  }
  
  public static void drawPanelPlain(Graphics g, int x, int y, int w, int h)
  {
    // No adjustment here: the body starts at y+3 and is h-3 tall, and the top image is drawn
    // whenever w exceeds 50, without a flag.
    g.setColor(4015491);
    g.fillRect(x, y + 3, w, h - 3);
    
    g.setColor(51);
    g.drawRect(x, y + 3, w, h - 3);
    g.setColor(14217464);
    g.drawRect(x + 1, y + 4, w - 2, h - 5);
    g.setColor(3361164);
    g.drawRect(x + 2, y + 5, w - 4, h - 7);
    g.setColor(51);
    g.drawRect(x + 3, y + 6, w - 6, h - 9);
    
    BattleScene.drawImageTransformed(g, MathUtil.panelCorner, x, y + 3, 6, 6, 0, 0, 1);
    g.drawImage(MathUtil.panelCorner, x + w - 5, y + 3, 0);
    if (w > 50) {
      g.drawImage(MathUtil.panelTop, x, y, 0);
    }
  }
  
  public static Image loadResourceImage(Image cached, String path)
  {
    Image result = cached;
    // A non-null cached image is returned unchanged, so each resource is read once per cache
    // field.
    if (cached != null) {
      return result;
    }
    try
    {
      // The resource is located through IntroScreen.canvas's class, so that field must be set
      // before this runs.
      InputStream in = IntroScreen.canvas.getClass().getResourceAsStream(path);
      
      // the first byte of the resource is not part of the image
      in.read();
      result = Image.createImage(in);
      in.close();
      in = null;
    }
    catch (Exception e)
    {
      // On failure the error is printed and the still-null result is returned.
      System.out.println(e.toString());
    }
    return result;
  }
  
  public static Image loadImage(Image cached, String name)
  {
    Image result = cached;
    if (cached != null) {
      return result;
    }
    try
    {
      // Same caching rule as loadResourceImage, but failures return null silently.
      result = Image.createImage(name);
    }
    catch (Exception e) {}
    return result;
  }
  
  public static Image loadAlphaImage(String name, int alpha)
  {
    int offset = 0;
    // Any alpha other than 0 to 2 leaves offset 0, so the pixels keep their values.
    switch (alpha)
    {
    case 0: 
      offset = 1056964608;
      break;
    case 1: 
      offset = 1694498816;
      break;
    case 2: 
      offset = -1342177280;
    }
    Image img = null;
    try
    {
      img = Image.createImage(name);
      
      int[] pixels = new int[img.getWidth() * img.getHeight()];
      
      img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
      
      int i = 0; for (int len = pixels.length; i < len; i++) {
        // Pixels equal to 16777215 keep their value. Every other pixel gets the offset added, and
        // since the offset's low 24 bits are zero, only the top (alpha) byte changes.
        if (pixels[i] == 16777215) {
          pixels[i] += 0;
        } else {
          pixels[i] += offset;
        }
      }
      // true makes the alpha bytes written above take effect.
      return Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
    }
    catch (Exception e)
    {
      System.out.println("fail");
    }
    // Reached only when loading fails after printing "fail".
    return null;
  }
  
  public static void drawFrame(Graphics g, Image sheet, int dstX, int dstY, int frameW, int frameH, int frameIndex)
  {
    int imgW = sheet.getWidth();
    // Frames are numbered left to right, then top to bottom.
    int framesPerRow = imgW / frameW;
    
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    
    // The clip is limited to one cell, so only the chosen frame of the sheet shows.
    g.setClip(dstX, dstY, frameW, frameH);
    

    // For example, a 70-wide sheet of 10x8 frames has 7 per row. Frame 9 is column 2, row 1, so
    // the sheet is drawn at dstX-20, dstY-8.
    int drawX = dstX - frameIndex % framesPerRow * frameW;
    int drawY = dstY - frameIndex / framesPerRow * frameH;
    
    g.drawImage(sheet, drawX, drawY, 0);
    
    // Afterwards the clip is the whole screen, not the clip read above, so callers that need a
    // narrower clip must set it again.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  

  public static int nextRandom(Random rnd, int max)
  {
    if (rnd != null) {
      // Masking the sign bit keeps the value non-negative: max 4 gives 0..3. A null Random yields
      // -1.
      return (rnd.nextInt() & 0x7FFFFFFF) % max;
    }
    return -1;
  }
  
  public static void drawRoundPanel(Graphics g, int x, int y, int w, int h, int fillColor, int topBarColor)
  {
    int prevColor = g.getColor();
    
    // Outer rounded border, then the inner rounded fill, then a plain rectangle in topBarColor
    // over the inner area.
    g.setColor(12446446);
    g.fillRoundRect(x, y, w, h, 8, 8);
    g.setColor(fillColor);
    g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
    g.setColor(topBarColor);
    // Being one pixel narrower and shorter than the inner rounded fill, this rectangle leaves
    // fillColor showing only in a thin strip along the right and bottom.
    g.fillRect(x + 2, y + 2, w - 5, h - 5);
    g.setColor(3233761);
    g.drawRoundRect(x, y, w, h, 8, 8);
    g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
    
    // The caller's colour is restored, so callers need not reset it.
    g.setColor(prevColor);
  }
  
  public static void drawShadowText(Graphics g, String text, int color, int x, int y)
  {
    int prevColor = g.getColor();
    
    g.setColor(16777215);
    // A white copy offset one pixel up and left sits behind the coloured text.
    g.drawString(text, x - 1, y - 1, 0);
    
    g.setColor(color);
    g.drawString(text, x, y, 0);
    
    g.setColor(prevColor);
  }
  
  public static void drawNumber(Graphics g, String value, int x, int y)
  {
    String num = "";
    // Digits 1 to 9 use frames 0 to 8, 0 uses frame 9, and /, + and - use frames 10 to 12. Any
    // other character leaves an empty gap.
    for (byte i = 0; i < value.length(); i = (byte)(i + 1))
    {
      num = value.substring(i, i + 1);
      if (num.equals("1")) {
        // Each character advances 8 pixels for 7-pixel-wide cells, leaving a one-pixel gap.
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 0);
      } else if (num.equals("2")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 1);
      } else if (num.equals("3")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 2);
      } else if (num.equals("4")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 3);
      } else if (num.equals("5")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 4);
      } else if (num.equals("6")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 5);
      } else if (num.equals("7")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 6);
      } else if (num.equals("8")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 7);
      } else if (num.equals("9")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 8);
      } else if (num.equals("0")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 9);
      } else if (num.equals("/")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 10);
      } else if (num.equals("+")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 11);
      } else if (num.equals("-")) {
        drawFrame(g, MainMenu.digitSheet, x + 8 * i, y, 7, 10, 12);
      }
    }
  }
  
  public static int measureText(String text, Font font)
  {
    // The line is passed through removeToken for each of four markers before measuring, so its
    // width excludes those markers.
    String str = MathUtil.removeToken(MathUtil.removeToken(MathUtil.removeToken(MathUtil.removeToken(text, "r"), "y"), "@"), "g");
    return font.stringWidth(str);
  }
  
  public static Vector wrapText(String text, int maxWidth, Font font)
  {
    // == compares references, so only a string that is the same object as the literal "" returns
    // null. Other empty strings give an empty list.
    if (text == "") {
      return null;
    }
    Vector lines = new Vector();
    String line = "";
    String ch = "";
    int len = text.length();
    for (int i = 0; i < len; i++) {
      // Greedy wrap, one character at a time: a character joins the line if the line's measured
      // width plus its own raw width fits maxWidth.
      if (measureText(line, font) + font.stringWidth(text.substring(i, i + 1)) <= maxWidth)
      {
        ch = text.substring(i, i + 1);
        // & forces a line break and is not kept in either line.
        if (ch.equals("&"))
        {
          lines.addElement(line);
          line = "";
        }
        else
        {
          line = line + text.substring(i, i + 1);
          // The final character flushes the last line. A trailing & has already flushed its line,
          // so no empty line follows it.
          if (i == len - 1) {
            lines.addElement(line);
          }
        }
      }
      else
      {
        // A line ending in "/:" gives those two characters back so they start the next line. For
        // example, "ab/:" full at c (index 4): i becomes 2, then 1, and the loop's increment
        // resumes at the slash.
        if (line.substring(line.length() - 2, line.length()).equals("/:"))
        {
          line = line.substring(0, line.length() - 2);
          i -= 2;
        }
        else if (line.substring(line.length() - 1, line.length()).equals("/"))
        {
          line = line.substring(0, line.length() - 1);
          i--;
        }
        lines.addElement(line);
        // Steps back so the character that did not fit is tried again on the new empty line.
        i--;
        line = "";
      }
    }
    return lines;
  }
  
  // at the offset the resource holds a 4-byte big-endian length followed by the image bytes
  public Image loadPackedImage(String path, int offset)
  {
    byte[] data = null;
    try
    {
      InputStream in = getClass().getResourceAsStream("/" + path);
      
      in.skip(offset);
      int len = in.read() & 0xFF;
      // The four bytes form a big-endian length: bytes 00 00 01 00 give 256.
      len = (in.read() & 0xFF) << 16 | (len << 24 | (in.read() & 0xFF) << 8 | in.read() & 0xFF);
      
      data = new byte[len];
      new DataInputStream(in).readFully(data);
      in.close();
      in = null;
      // Collects garbage after the read, before the image is decoded.
      System.gc();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.gc();
      return null;
    }
    // Decoding sits outside the try, so a decode error reaches the caller, whereas a read error
    // returns null.
    return Image.createImage(data, 0, data.length);
  }
}
