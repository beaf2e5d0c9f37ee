import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene implements Screen
{
  public static GameCanvas   screen;
  static BattleScene         instance         = null;

  /** Проверки */
  byte[]              flags;


  /** Графика */
  Graphics            graphics;

  /** Переменные */
  int                 halfCols;        // Половина длины игрового квадрата
                                       // (ширина)

  int                 halfRows;        // Половина высоты игрового квадрата
                                       // (высота)

  int                 mapHeight;       // Высота карты

  int                 mapWidth;        // Ширина карты

  public static byte  dirX;

  public static byte  dirY;

  public static int   cursorX2;

  public static int   cursorX;        // Курсор пояжения

  public static byte  baseX;          // Курсор положения

  public static byte  lastSizeX;

  public static byte  baseY;          // Курсор полоджения

  public static byte  lastSizeY;

  int                 offsetY2;

  int                 offsetX2;


  public byte[][]     tiles;

  public byte         faceDir;        // Счётчик подшагов прокрутки по baseX

  public byte         hitState;       // Счётчик подшагов прокрутки по baseY


  /** Двигать курсор */
  byte                movingRight;

  byte                movingLeft;

  byte                movingDown;


  byte                menuIndex;

  byte                dyPositive;

  byte                dyNegative;

  byte                animFrame2;

  byte                dxPositive;

  Image               mapImage;
  
  /** Действие совершено */
  boolean             actionPending    = false;

  /** Курсор сдвинут */
  boolean             cursorMoved      = false;

  byte                cursorTimer;    // Скорость перемещения курсора

  byte                mode             = 0;

  Image               bgImage2;

  int                 cannonSlot0;

  int                 altLeftOffset;

  int                 backSideOffsetY;

  public static int   tick2;

  boolean             waitingInput;

  byte                phaseType;

  byte                phaseSub;

  byte                leftTimer;

  byte                cameraMode;

  /** Блок данных */
  byte[]              buffer;

  Vector              messageLines;

  boolean             hasMessage;

  boolean             active;
  

  /**
   * Обновление движения камеры
   */
  void updateMovement()
  {
    /** Запуск движения при удержании клавиш */
    if (!cursorMoved && !actionPending && phaseType == 0 && phaseSub == 0 && leftTimer == 0 && cameraMode == 0)
    {
      // Held keys start a new cell move only when every counter is idle, so a new step never
      // overlaps one in progress.
      if ((flags[3] > 0) || (flags[14] > 0))
      {
        /** Непрерывное перемещение вверх */
        if (movingRight < 1 && movingDown == 0 && menuIndex == 0 && movingLeft == 0)
        {
          // 24 / cursorTimer is the number of frames one cell move takes; with the default
          // cursorTimer of 6 it is 4 frames, each moving 3 sub-steps of 2 px, 24 px in all.
          phaseType       = (byte) (24 / cursorTimer);
        }
      }
      else if ((flags[2] > 0) || (flags[8] > 0))
      {
        /** Непрерывное перемещение влево */
        if (movingLeft < 1 && movingDown == 0 && menuIndex == 0 && movingRight == 0)
        {
          leftTimer          = (byte) (24 / cursorTimer);
        }

      }
      else if ((flags[5] > 0) || (flags[12] > 0))
      { // //////////////////////непрерыветное перемещение курсора вправо(движение
      // курсора,но не установка его)
        if (movingDown < 1 && movingRight == 0 && menuIndex == 0 && movingLeft == 0)
        {
          cameraMode         = (byte) (24 / cursorTimer);
        }

      }
      else if ((flags[4] > 0) || (flags[10] > 0))
      {
        ///////////////////////////////////////////непрерывное перемещение вниз
        if (menuIndex < 1 && movingDown == 0 && movingRight == 0 && movingLeft == 0)
        {
          phaseSub         = (byte) (24 / cursorTimer);
        }
      }
    }

    /** Движение курсора */
    if (cursorMoved)
    {
      /** Остановка курсора */
      if (dyPositive == 0 && animFrame2 == 0 && dyNegative == 0 && dxPositive == 0)
      {
        cursorTimer = 6;

        cursorMoved = false;
      }

      /** Начало движения курсора */
      /** Перемещение вверх */
      if (phaseType == 0 && dyPositive > 0)
      {
        phaseType = (byte) (24 / cursorTimer);
      }

      /** Перемещение вниз */
      if (phaseSub == 0 && animFrame2 > 0)
      {
        phaseSub = (byte) (24 / cursorTimer);
      }

      /** Перемещение влево */
      if (leftTimer == 0 && dyNegative > 0)
      {
        leftTimer    = (byte) (24 / cursorTimer);
      }

      /** Перемещение вправо */
      if (cameraMode == 0 && dxPositive > 0)
      {
        cameraMode = (byte) (24 / cursorTimer);
      }

      if (phaseType > 0)
      {
        phaseType--;

        movingRight++;

        if (phaseType == 0)
        {
          dyPositive--;
        }
      }

      if (phaseSub > 0)
      {
        phaseSub--;

        menuIndex++;

        if (phaseSub == 0)
        {
          animFrame2--;
        }
      }

      if (leftTimer > 0)
      {
        leftTimer--;

        movingLeft++;

        if (leftTimer == 0)
        {
          dyNegative       -= 1;
        }
      }

      if (cameraMode > 0)
      {
        cameraMode--;

        movingDown++;

        if (cameraMode == 0)
        {
          dxPositive         -= 1;
        }
      }
    }
    else if (phaseType > 0)
    {
      /** Непрерывное движение курсора вверх */
      phaseType--;

      movingRight++;
    }
    else if (phaseSub > 0)
    {
      /** Непрерывное движение курсора вниз */
      phaseSub--;

      menuIndex++;
    }
    else if (leftTimer > 0)
    { /** Непрерывное движение курсора влево */
      leftTimer--;

      movingLeft++;
    }
    else if (cameraMode > 0)
    { /////////непрерывное движение курсора вправо(прокрутка месности,но не
      // курсора)
      cameraMode--;

      movingDown++;
    }

    /**
     * Каждый проход сдвигает прокрутку на 2 пикселя; когда счётчик подшагов доходит до 12 или -12,
     * позиция на карте меняется на одну клетку
     */
    for (byte step = 0; step < cursorTimer / 2; step++)
    {
      if (movingRight > 0)
      {
        /** В среднем секторе, где прокручивается изображение */
        if (baseX < mapHeight - halfRows - 3 && baseX >= halfRows + 2)
        {
          faceDir++;

          // Twelve 2 px sub-steps make one 24 px tile, after which the cell index advances and the
          // pixel offset resets.
          if (faceDir == 12)
          {
            faceDir = 0;

            // lastSizeX is set before the increment so the check at the end of the loop sees the
            // cell change and draws the new strip; the edge bands set it after, so no strip is
            // drawn there.
            lastSizeX = baseX;

            baseX++;

            offsetY2    = 0;
          }
          else
          {
            offsetY2       -= 2;
          }

          /** Проверка завершения движения */
          if (step == (cursorTimer / 2) - 1)
          {
            movingRight--;
          }
        }

        /** У дальнего края карты, где изображение больше не перемещается */
        else if (baseX >= mapHeight - halfRows - 3 && baseX < mapHeight - 3)
        {
          faceDir++;

          if (faceDir == 12)
          {
            faceDir = 0;

            baseX++;

            lastSizeX  = baseX;

            cursorX2 += 2;
          }
          else
          {
            cursorX2 += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            movingRight--;
          }
        }

        /** У начала карты, где изображение больше не перемещается */
        else if (baseX < halfRows + 2 && baseX > 1)
        {
          faceDir++;

          if (faceDir == 12)
          {
            faceDir = 0;

            baseX++;

            lastSizeX  = baseX;

            cursorX2 += 2;
          }
          else
          {
            cursorX2 += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            movingRight--;
          }
        }
        else
        {
          if (step == (cursorTimer / 2) - 1)
          {
            movingRight--;
          }
        }
      }

      if (movingLeft > 0)
      {
        /** У дальнего края карты, где изображение больше не перемещается */
        if (baseX > mapHeight - halfRows - 3 && baseX <= mapHeight - 3)
        {
          faceDir--;

          if (faceDir == -12)
          {
            faceDir = 0;

            baseX--;

            lastSizeX  = baseX;

            cursorX2 -= 2;
          }
          else
          {
            cursorX2 -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            movingLeft--;
          }
        }

        else if (baseX > halfRows + 2)
        {
          faceDir--;

          if (faceDir == -12)
          {
            faceDir = 0;

            lastSizeX = baseX;

            baseX--;

            offsetY2    = 0;
          }
          else
          {
            offsetY2 += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            movingLeft--;
          }
        }

        /** У начала карты, где изображение больше не перемещается*/
        else if (baseX > 2)
        {
          faceDir--;

          if (faceDir == -12)
          {
            faceDir = 0;

            baseX--;

            lastSizeX  = baseX;

            cursorX2 -= 2;
          }
          else
          {
            cursorX2 -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            movingLeft--;
          }
        }
        else
        {
          if (step == (cursorTimer / 2) - 1)
          {
            movingLeft--;
          }
        }
      }

      if (movingDown > 0)
      {
        /** У дальнего края карты, где изображение больше не перемещается */
        if (baseY < mapWidth - 3 && baseY >= mapWidth - halfCols - 3)
        {
          // Moves along baseY count hitState down to -12 for an increase and up to 12 for a
          // decrease, the opposite sign convention to faceDir.
          hitState--;

          if (hitState == -12)
          {
            hitState   = 0;

            baseY++;

            lastSizeY  = baseY;

            cursorX += 2;
          }
          else
          {
            cursorX += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            movingDown--;
          }

        }

        /** В средней части, где прокручивается изображение */
        else if (baseY < mapWidth - halfCols - 2 && baseY >= halfCols + 2)
        {
          hitState--;

          if (hitState == -12)
          {
            hitState    = 0;

            lastSizeY = baseY;

            baseY++;

            offsetX2    = 0;
          }
          else
          {
            offsetX2 -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            movingDown--;
          }

        }

        /** У начала карты, где изображение больше не перемещается */
        else if (baseY > 1 && baseY < halfCols + 2)
        {
          hitState--;

          if (hitState == -12)
          {
            hitState    = 0;

            baseY++;

            lastSizeY  = baseY;

            cursorX += 2;
          }
          else
          {
            cursorX += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            movingDown--;
          }

        }
        else
        {
          if (step == (cursorTimer / 2) - 1)
          {
            movingDown--;
          }
        }
      }

      if (menuIndex > 0)
      {
        /** У дальнего края карты, где изображение больше не перемещается*/
        if (baseY > mapWidth - halfCols - 3 && baseY < mapWidth - 2)
        {
          hitState++;

          if (hitState == 12)
          {
            hitState   = 0;

            baseY--;

            lastSizeY  = baseY;

            cursorX -= 2;
          }
          else
          {
            cursorX -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            menuIndex--;
          }

        }

        else if (baseY > halfCols + 2)
        {
          hitState++;

          if (hitState == 12)
          {
            hitState    = 0;

            lastSizeY = baseY;

            baseY--;

            offsetX2    = 0;
          }
          else
          {
            offsetX2 += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            menuIndex--;
          }

        }
        /** У начала карты, где изображение больше не перемещается */
        else if (baseY > 2)
        {
          hitState++;

          if (hitState == 12)
          {
            hitState   = 0;

            baseY--;

            lastSizeY  = baseY;

            cursorX -= 2;
          }
          else
          {
            cursorX -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            menuIndex--;
          }

        }
        else
        {
          if (step == (cursorTimer / 2) - 1)
          {
            menuIndex--;
          }
        }
      }

      /** Дорисовка полос при смене клетки */
      if ((baseX != lastSizeX) || (baseY != lastSizeY))
      {
        drawScrollStep(baseX, baseY, lastSizeX, lastSizeY);

        lastSizeX = baseX;

        lastSizeY = baseY;
      }
    }
  }

  public void resetCells()
  {

    for (byte i = 0; i <= 19; i++)
    {
      // Clears the first twenty key flags; updateMovement treats any value above 0 as held.
      flags[i] = -1;
    }

  }

  private void drawScrollStep(byte baseX, byte baseY, byte lastX, byte lastY)
  {

    int diagonal = -1;

    // Diagonal changes draw one row strip and one column strip; the column index is shifted by one
    // so the strip lines up with the old row.
    if (baseY - lastY < 0 && baseX - lastX < 0)
    {
      diagonal = 4;
    }
    else if (baseY - lastY > 0 && baseX - lastX < 0)
    {
      diagonal = 5;
    }
    else if (baseY - lastY < 0 && baseX - lastX > 0)
    {
      diagonal = 6;
    }
    else if (baseY - lastY > 0 && baseX - lastX > 0)
    {
      diagonal = 7;
    }

    switch (diagonal)
    {

      case 4:

        drawLeftStrip(graphics, baseY, (byte) (baseX + 1));

        drawUpStrip(graphics, baseY, baseX);

        break;

      case 5:

        drawRightStrip(graphics, baseY, (byte) (baseX + 1));

        drawUpStrip(graphics, baseY, baseX);

        break;

      case 6:

        drawLeftStrip(graphics, baseY, (byte) (baseX - 1));

        drawDownStrip(graphics, baseY, baseX);

        break;

      case 7:

        drawRightStrip(graphics, baseY, (byte) (baseX - 1));

        drawDownStrip(graphics, baseY, baseX);

        break;
    }

    // Straight moves are used only when no diagonal case matched; with no change at all nothing is
    // drawn.
    if (diagonal < 4 || diagonal > 7)
    {

      int straight;

      if (baseY - lastY > 0)
      {
        straight = 1;
      }
      else if (baseY - lastY < 0)
      {
        straight = 3;
      }
      else if (baseX - lastX > 0)
      {
        straight = 2;
      }
      else if (baseX - lastX < 0)
      {
        straight = 0;
      }
      else
      {
        straight = -1;
      }

      switch (straight)
      {

        case 0:

          drawUpStrip(graphics, baseY, baseX);

          break;

        case 1:

          drawRightStrip(graphics, baseY, baseX);

          break;

        case 2:

          drawDownStrip(graphics, baseY, baseX);

          break;

        case 3:

          drawLeftStrip(graphics, baseY, baseX);

          break;
      }

    }

  }

  private void drawRightStrip(Graphics graphics, byte column, byte row)
  {

    int     y1 = 0;

    int     k2 = 0;

    // Near either map edge the strip starts at a different source row so it matches the pinned
    // viewport; y1 is how many rows above row the first drawn tile lies.
    if (row > 0 && row < halfRows + 2)
    {
      y1 = row;
    }
    else if (row < mapHeight && row > mapHeight - halfRows - 3)
    {
      y1 = row - mapHeight + GameCanvas.tileRows;
    }
    else
    {
      y1 = halfRows + 2;
    }

    // The screen buffer is a ring: drawing starts at the ring offset dirY, wraps to row 0, and
    // dirX then moves to the next column slot.
    for (byte k = dirY; k < GameCanvas.tileRows; k++)
    {
      drawTile(graphics, 24 * dirX, 24 * k, tiles[column + halfCols + 2][row - y1 + k2], column + halfCols + 2,
          row - y1 + k2);
      k2++;
    }

    for (byte j = 0; j < dirY; j++)
    {
      drawTile(graphics, 24 * dirX, 24 * j, tiles[column + halfCols + 2][row - y1 + k2], column + halfCols + 2,
          row - y1 + k2);
      k2++;
    }
    // dirX wraps within 0..tileCols-1 so the ring never writes past the visible grid.
    if (dirX > (GameCanvas.tileCols) - 2)
    {
      dirX = 0;
    }
    else
    {
      dirX++;
    }
  }

  /**
   * Левая полоса для прокрутки
   */
  private void drawLeftStrip(Graphics graphics, byte column, byte row)
  {

    int     y1 = 0;

    int     k2 = 0;

    if (row > 0 && row <= halfRows + 1)
    {
      y1 = row;
    }
    else if (row < mapHeight && row >= mapHeight - halfRows - 2)
    {
      y1 = row - mapHeight + GameCanvas.tileRows;
    }
    else
    {
      y1 = halfRows + 2;
    }

    for (byte k = dirY; k < GameCanvas.tileRows; k++)
    {
      if (dirX == 0)
      {
        drawTile(graphics, 24 * (GameCanvas.tileCols - 1), 24 * k, tiles[column - halfCols - 2][row - y1 + k2], column - halfCols - 2, row - y1
            + k2);
      }
      else
      {
        drawTile(graphics, 24 * (dirX - 1), 24 * k, tiles[column - halfCols - 2][row - y1 + k2], column - halfCols - 2, row - y1
            + k2);
      }
      k2++;
    }
    for (byte j = 0; j < dirY; j++)
    {
      if (dirX == 0)
      {
        drawTile(graphics, 24 * (GameCanvas.tileCols - 1), 24 * j, tiles[column - halfCols - 2][row - y1 + k2], column - halfCols - 2, row - y1
            + k2);
      }
      else
      {
        drawTile(graphics, 24 * (dirX - 1), 24 * j, tiles[column - halfCols - 2][row - y1 + k2], column - halfCols - 2, row - y1
            + k2);
      }
      k2++;
    }

    // Moving left takes a slot back, wrapping 0 to tileCols-1, the inverse of drawRightStrip.
    if (dirX < 1)
    {
      dirX = (byte) ((GameCanvas.tileCols) - 1);
    }
    else
    {
      dirX--;
    }

  }

  /**
   * Верхняя полоса для прокрутки
   */
  private void drawUpStrip(Graphics graphics, byte column, byte row)
  {

    int     x1 = 0;

    int     k2 = 0;

    if (column > 0 && column <= halfCols + 1)
    {
      x1 = column;
    }
    else if (column < mapWidth && column >= mapWidth - halfCols - 2)
    {
      x1 = column - mapWidth + GameCanvas.tileCols;
    }
    else
    {
      x1 = halfCols + 2;
    }

    // Horizontal strips go along the ring from dirX, then wrap, so tiles map to the right screen
    // columns.
    for (byte k = dirX; k < GameCanvas.tileCols; k++)
    {
      if (dirY == 0)
      {
        drawTile(graphics, k * 24, (GameCanvas.tileRows - 1) * 24, tiles[column - x1 + k2][row - halfRows - 2], column - x1 + k2, row - halfRows
            - 2);
      }
      else
      {
        drawTile(graphics, k * 24, (dirY - 1) * 24, tiles[column - x1 + k2][row - halfRows - 2], column - x1 + k2, row - halfRows
            - 2);
      }
      k2++;
    }
    for (byte j = 0; j < dirX; j++)
    {
      if (dirY == 0)
      {
        drawTile(graphics, j * 24, (GameCanvas.tileRows - 1) * 24, tiles[column - x1 + k2][row - halfRows - 2], column - x1 + k2, row - halfRows
            - 2);
      }
      else
      {
        drawTile(graphics, j * 24, (dirY - 1) * 24, tiles[column - x1 + k2][row - halfRows - 2], column - x1 + k2, row - halfRows
            - 2);
      }
      k2++;
    }
    if (dirY < 1)
    {
      dirY = (byte) ((GameCanvas.tileRows) - 1);
    }
    else
    {
      dirY--;
    }
  }

  /**
   * Нижняя полоса для прокрутки
   */
  
  private void drawDownStrip(Graphics graphics, byte column, byte row)
  {
    int     x1 = 0;

    int     k2 = 0;

    if (column > 0 && column <= halfCols + 1)
    {
      x1 = column;
    }
    else if (column < mapWidth && column >= mapWidth - halfCols - 2)
    {
      x1 = column - mapWidth + GameCanvas.tileCols;
    }
    else
    {
      x1 = halfCols + 2;
    }

    for (byte k = dirX; k < GameCanvas.tileCols; k++)
    {
      drawTile(graphics, k * 24, dirY * 24, tiles[column - x1 + k2][row + halfRows + 2], column - x1 + k2, row + halfRows + 2);
      k2++;
    }
    for (byte j = 0; j < dirX; j++)
    {
      drawTile(graphics, j * 24, dirY * 24, tiles[column - x1 + k2][row + halfRows + 2], column - x1 + k2, row + halfRows + 2);
      k2++;
    }
    if (dirY > (GameCanvas.tileRows) - 2)
    {
      dirY = 0;
    }
    else
    {
      dirY++;
    }
  }

  private void drawTile(Graphics graphics, int i, int j, int tile, int j2, int i2)
  {
    // Клетка со значением 99 не рисуется
    if (tile != 99)
    {
      GameMidlet.drawFrame(graphics, mapImage, i, j, 24, 24, tile);
    }
  }

  public static BattleScene getInstance(GameCanvas screen2)
  {
    // Lazy single instance; later calls ignore screen2 and return the first scene.
    if (instance == null)
    {
      instance = new BattleScene(screen2);
    }
    return instance;
  }

  private void redrawViewport(byte row, byte col)
  {

    // The centre is clamped so the viewport of tileCols by tileRows cells stays within the tiles
    // array at both ends.
    if (row < halfRows +2)
    {
      row = (byte) (halfRows + 2);
    }
    if (row >= mapHeight - halfRows - 3)
    {
      row = (byte) (mapHeight - halfRows - 3);
    }
    if (col < halfCols + 2)
    {
      col = (byte) (halfCols + 2);
    }
    if (col >= mapWidth - halfCols - 3)
    {
      col = (byte) (mapWidth - halfCols - 3);
    }

    graphics.setClip(0, 0, 24 * GameCanvas.tileCols, 24 * GameCanvas.tileRows);

    for (byte i = 0; i < GameCanvas.tileCols; i++)
    {
      for (byte j = 0; j < GameCanvas.tileRows; j++)
      {
        // The two -2 offsets put the top-left visible tile halfCols+2 and halfRows+2 cells before
        // the centre.
        drawTile(graphics, 24 * i, 24 * j, tiles[col - halfCols + i - 2][row - halfRows + j - 2], col - halfCols + i - 2, row
            - halfRows + j - 2);

        // The clip is reset after every tile because drawFrame may narrow it to draw one frame.
        graphics.setClip(0, 0, 24 * GameCanvas.tileCols, 24 * GameCanvas.tileRows);
      }
    }

  }

  public String readTextFile(String path)
  {

    // The empty string is returned when the resource is missing or reading fails.
    String text = "";

    InputStream in = null;

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    DataOutputStream dataStream = new DataOutputStream(byteStream);

    byte[] buf = new byte[1024];

    try
    {
      int count;

      in = this.getClass().getResourceAsStream(path);

      if (in != null)
      {

        while ((count = in.read(buf)) > 0)
        {
          dataStream.write(buf, 0, count);
        }

        byte[] bytes = byteStream.toByteArray();

        // The bytes are decoded as UTF-8 only after the whole stream is read, so a multi-byte
        // character is never split between buffers.
        text = new String(bytes, "UTF-8");

        in.close();

      }

      dataStream.close();

      byteStream.close();

    }
    catch (Exception e)
    {
      System.out.println("getTextByUTF Error:" + e.toString());
    } 
    finally
    {
      in = null;

      byteStream = null;

      dataStream = null;
    }

    return text;

  }

  Image loadTintedImage(String path, int mode, int colorIndex)
  {

    int pixel = 0;

    int[] palette = {
        0x10000000, 0x20000000, 0x30000000, 0x40000000, 0x50000000, 0x60000000, 0x70000000, 0x80000000, 0x90000000,
        0xA0000000, 0xB0000000, 0xC0000000, 0xD0000000, 0xE0000000, 0xF0000000, 0xFF000000 };

    switch (mode)
    {
      case 0:

        // Mode 0 applies one alpha offset to the whole image, so colorIndex must be 0..15 or the
        // palette lookup throws before the try block.
        pixel = palette[colorIndex];

        break;

    }

    try
    {

      Image img = Image.createImage(path);

      int height = img.getHeight();

      int width = img.getWidth();

      int[] pixels = new int[width * height];

      img.getRGB(pixels, 0, width, 0, 0, width, height);

      switch (mode)
      {

        case 0:

          int x = pixels.length;

          for (int i = 0; i < x; i++)
          {
            // Opaque magenta is the key colour; clearing its alpha byte makes those pixels fully
            // transparent in the RGB image.
            if (pixels[i] == 0xFFFF00FF)
            {
              pixels[i] &= 0xFFFFFF;
            }
            else
            {
              // Adding to the packed ARGB value changes only the alpha byte as long as it does not
              // carry past bit 31; with source alpha 0xFF any non-zero palette entry wraps the
              // alpha around.
              pixels[i] += pixel;
            }
          }

          break;

        case 1:

          pixel = palette[0];

          int i_1 = 0;

          int index_1 = 0;

          for (int i = 0; i < height; i++)
          {

            for (int j = 0; j < width; j++)
            {
              if (pixels[i * width + j] == 0xFFFF00FF)
              {
                pixels[i * width + j] &= 0xFFFFFF;
              }
              else
              {
                pixels[i * width + j] += pixel;
              }
            }

            if (i < (height / 2))
            {

              if (index_1 < 15 && i % colorIndex == 0)
              {
                // Each step toward the middle raises the added alpha by 0x10000000 every
                // colorIndex rows, capped at index 15; a colorIndex of 0 makes the modulo throw
                // and the whole load returns null.
                index_1++;
                pixel = palette[index_1];
              }
              else
              {
                if (i % colorIndex == 0)
                {
                  i_1++;
                }
              }

            }

            else
            {

              // After the midpoint, i_1 first counts back down the rows spent at the cap, so the
              // fade out mirrors the fade in; alpha only starts dropping once i_1 is zero or
              // below.
              if (index_1 > 0 && i % colorIndex == 0 && i_1 <= 0)
              {
                index_1--;
                pixel = palette[index_1];
              }
              else
              {
                if (i % colorIndex == 0)
                {
                  i_1--;
                }
              }

            }

          }

          break;

        case 2:

          pixel = palette[15];

          int i_2 = 0;

          int index_2 = 15;

          for (int i = 0; i < height; i++)
          {

            for (int j = 0; j < width; j++)
            {
              if (pixels[i * width + j] == 0xFFFF00FF)
              {
                pixels[i * width + j] &= 0x00FFFFFF;
              }
              else
              {
                pixels[i * width + j] += pixel;
              }
            }

            if (i < (height / 2))
            {

              if (index_2 > 0 && i % colorIndex == 0)
              {
                index_2--;
                pixel = palette[index_2];
              }
              else
              {
                if (i % colorIndex == 0)
                {
                  i_2++;
                }
              }

            }
            else
            {

              // Mirror of mode 1 around palette index 15: the added alpha falls toward the middle
              // rows and climbs back after them, waiting for i_2 to run out first.
              if (index_2 < 15 && i % colorIndex == 0 && i_2 <= 0)
              {
                index_2++;
                pixel = palette[index_2];
              }
              else
              {
                if (i % colorIndex == 0)
                {
                  i_2--;
                }
              }

            }

          }

          break;

      }

      Image img_1 = Image.createRGBImage(pixels, width, height, true);

      return img_1;

    }
    catch (Exception e)
    {
      System.out.println("fail");
    }

    return null;

  }

  /**
   * Снижение прочности снаряжения
   */
  private void reduceDurability(Unit unit)
  {
    // An index of -1 means no item equipped; a break resets it to -1 so wear stops on the next
    // call.
    if (unit.weaponIndex != -1)
    {
      unit.weapons[unit.weaponIndex].durability--;
      if (unit.weapons[unit.weaponIndex].durability == 0)
      {
        // Each break replaces messageLines, so when several items break in one call only the last
        // message is shown.
        messageLines   = GameMidlet.wrapText("Оружие сломалось,почините его.",
            GameCanvas.screenWidth - 20, GameCanvas.textFont);

        hasMessage = true;

        unit.weaponIndex       = -1;
      }
    }

    if (unit.secondWeaponIndex != -1)
    {
      unit.weapons[unit.secondWeaponIndex].durability--;

      if (unit.weapons[unit.secondWeaponIndex].durability == 0)
      {
        messageLines   = GameMidlet.wrapText("Оружие сломалось,почините его.",
            GameCanvas.screenWidth - 20, GameCanvas.textFont);

        hasMessage = true;

        unit.secondWeaponIndex           = -1;
      }
    }

    if (unit.robotIndex != -1)
    {
      unit.gear[unit.robotIndex].durability--;

      if (unit.gear[unit.robotIndex].durability == 0)
      {
        messageLines = GameMidlet.wrapText("Робот сломался,почините его.",
            GameCanvas.screenWidth - 20, GameCanvas.textFont);

        hasMessage = true;

        unit.robotIndex       = -1;
      }
    }

    if (unit.armorIndex != -1)
    {
      unit.gear[unit.armorIndex].durability--;

      if (unit.gear[unit.armorIndex].durability == 0)
      {
        messageLines = GameMidlet.wrapText("Броня сломалась,почините её.",
            GameCanvas.screenWidth - 20, GameCanvas.textFont);

        hasMessage = true;

        unit.armorIndex       = -1;

      }
    }
  }
}
