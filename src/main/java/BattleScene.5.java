import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene implements Screen {

    public static GameCanvas screen;
    byte[] flags;
    Graphics graphics;
    int halfCols;
    int halfRows;
    int mapHeight;
    int mapWidth;
    public static byte dirX;
    public static byte dirY;
    public static int offsetX;
    public static int offsetY;
    public static byte baseY;
    public static byte baseX;
    int offsetY2;
    int offsetX2;
    public byte[][] tiles;
    byte[][] collisionMap;
    Image mapImage;
    Image bgImage;
    public static Unit[] enemyUnits;
    public static int enemyCount;
    byte animFrame = 0;
    byte mode = 0;
    Image appearImage;
    Image[] digitImages2;
    Image[] portraitImages;
    Image[] cannonImages;
    Image[] backFrames;
    Image[] images;
    Image[] bulletImages;
    Image highlightImage;
    Image focusImage;
    Image[] faces;
    Image[] enemyImages;
    Image markerImage;
    Image levelImage;
    public static Image healthBarImage;
    int cannonSlot0;
    Vector commands;
    public static int tick2;
    byte targetIndex;
    byte menuCursor;
    int cursorSlot;
    int cursorRow;
    byte skillIndex;
    boolean waitingInput;
    String[] menuLabels;
    byte labelIndex;
    byte labelCount;
    byte[] labelFlags;
    String[] dialogLines;
    Image voidImage;
    int[] scores;
    int[] colHeights;
    int[][] playerSets;
    int[][] enemySets;
    int[][] enemySets2;
    public static int textRed;
    public static int textGreen;
    public static int textBlue;
    boolean active;
    private boolean dirty;
    byte aiLevel;
    boolean animating;

    // Инфо-панель боя
    private void drawComparison(Graphics graphics, Unit left, Unit right) {
        int panelY = (GameCanvas.lineHeight * 2) + 4;
        int rowHeight = GameCanvas.lineHeight + 4;
        int centerWidth = (GameCanvas.charWidth * 2) + 4;
        // Centres a block made of the header panel plus nine rows vertically. Example: lineHeight
        // 12 gives panelY 28 and rowHeight 16, a 172 px block, so on a 208 px screen startY is 18.
        int startY = (GameCanvas.screenHeight - (panelY + rowHeight * 9)) / 2;

        GameUtils.drawBackground(graphics, animFrame);

        GameMidlet.drawPanel(graphics, 0, startY, GameCanvas.screenWidth / 2, panelY, true);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 2, startY, GameCanvas.screenWidth / 2, panelY, true);
        GameMidlet.drawPanel(graphics, 0, panelY + startY, GameCanvas.screenWidth / 2, rowHeight, false);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 2, panelY + startY, GameCanvas.screenWidth / 2, rowHeight, false);
        GameMidlet.drawPanel(graphics, 0, panelY + rowHeight + startY, GameCanvas.screenWidth / 2, rowHeight, false);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 2, panelY + rowHeight + startY, GameCanvas.screenWidth / 2, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 2 + startY, centerWidth, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 3 + startY, centerWidth, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 4 + startY, centerWidth, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 5 + startY, centerWidth, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 6 + startY, centerWidth, rowHeight, false);
        graphics.setColor(16777215);

        String name1 = left.name;
        graphics.drawString(name1, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(left.name)) / 2, (startY + panelY) + 2, 0);

        String name2 = GameUtils.typeName(right.typeId);
        graphics.drawString(name2, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(GameUtils.typeName(right.typeId))) / 2 + GameCanvas.screenWidth / 2, (startY + panelY) + 2, 0);
        // An index of -1 means no item is selected, and the items array is then not read.
        String act1 = skillIndex == -1 ? "Без" : GameUtils.itemName(left.items[skillIndex].itemId);
        graphics.drawString(act1, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(act1)) / 2, (startY + panelY + rowHeight) + 2, 0);

        String act2 = targetIndex == -1 ? "Без" : GameUtils.itemName(right.items[targetIndex].itemId);
        graphics.drawString(act2, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(act2)) / 2 + GameCanvas.screenWidth / 2, (startY + panelY + rowHeight) + 2, 0);
        graphics.drawString("Lvl", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 2 + 1 + startY, 0);
        graphics.drawString("Атк", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 3 + 2 + startY, 0);
        graphics.drawString("Защ", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 4 + 3 + startY, 0);
        graphics.drawString("Хит", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 5 + 4 + startY, 0);
        graphics.drawString("Укл", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 6 + 5 + startY, 0);
        GameMidlet.drawPanel(graphics, 0, panelY + rowHeight * 8 + startY, GameCanvas.screenWidth / 4, rowHeight, false);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 4, panelY + rowHeight * 8 + startY, GameCanvas.screenWidth / 4, rowHeight, false);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 2, panelY + rowHeight * 8 + startY, GameCanvas.screenWidth / 4, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth / 4) * 3, panelY + rowHeight * 8 + startY, GameCanvas.screenWidth / 4, rowHeight, false);
        GameMidlet.drawDigits(graphics, left.hp + "/" + GameUtils.maxHp(left), 10, 4 + startY);
        GameUtils.drawHpBar(graphics, 8, 4 + GameCanvas.lineHeight + startY, left.hp, GameUtils.maxHp(left), GameCanvas.screenWidth / 2 - 16);
        GameMidlet.drawDigits(graphics, right.hp + "/" + GameUtils.maxHp(right), 10 + GameCanvas.screenWidth / 2, 4 + startY);
        GameUtils.drawHpBar(graphics, GameCanvas.screenWidth / 2 + 8, 4 + GameCanvas.lineHeight + startY, right.hp, GameUtils.maxHp(right), GameCanvas.screenWidth / 2 - 16);
        graphics.setColor(16777215);
        String str1 = "" + left.level;
        // Right-alignment assumes every digit glyph is 8 px wide. Example: "123" starts 29 px left
        // of the centre column.
        GameMidlet.drawDigits(graphics, str1, ((GameCanvas.screenWidth - centerWidth) / 2) - str1.length() * 8 - 5, panelY + rowHeight * 2 + 3 + startY);
        GameMidlet.drawDigits(graphics, "" + right.level, (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 2 + 3 + startY);
        String str2;
        // Under aiLevel 1 the left attack is always hidden as "--". An unarmed unit with no main
        // or off hand shows "--" only on odd ticks, so the value blinks.
        if (aiLevel == 1 || (left.mainHand == -1 && left.offHand == -1 && tick2 % 2 == 1)) {
            str2 = "--";
        } else {
            str2 = "" + GameUtils.attack(left);
        }
        GameMidlet.drawDigits(graphics, str2, ((GameCanvas.screenWidth - centerWidth) / 2) - str2.length() * 8 - 5, panelY + rowHeight * 3 + 4 + startY);
        // At aiLevel 2 the right unit's shown attack is raised by a third, using integer division.
        // Example: 30 becomes 40.
        if (aiLevel == 2) {
            GameMidlet.drawDigits(graphics, "" + (GameUtils.attack(right) + (GameUtils.attack(right) / 3)), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 3 + 4 + startY);
        } else {
            GameMidlet.drawDigits(graphics, "" + GameUtils.attack(right), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 3 + 4 + startY);
        }
        // At aiLevel 1 the left defence is raised by a third in the same way, for example 30 to
        // 40. Its alignment width is computed from the raised string so the value stays flush.
        if (aiLevel == 1) {
            GameMidlet.drawDigits(graphics, "" + (GameUtils.defense(left) + (GameUtils.defense(left) / 3)), ((GameCanvas.screenWidth - centerWidth) / 2) - ("" + (GameUtils.defense(left) + (GameUtils.defense(left) / 3))).length() * 8 - 5, panelY + rowHeight * 4 + 5 + startY);
        } else {
            GameMidlet.drawDigits(graphics, "" + GameUtils.defense(left), ((GameCanvas.screenWidth - centerWidth) / 2) - ("" + GameUtils.defense(left)).length() * 8 - 5, panelY + rowHeight * 4 + 5 + startY);
        }
        GameMidlet.drawDigits(graphics, "" + GameUtils.defense(right), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 4 + 5 + startY);
        String hitLeft = "" + GameUtils.hitChance(left);
        GameMidlet.drawDigits(graphics, hitLeft, ((GameCanvas.screenWidth - centerWidth) / 2) - hitLeft.length() * 8 - 5, panelY + rowHeight * 5 + 6 + startY);
        GameMidlet.drawDigits(graphics, "" + GameUtils.hitChance(right), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 5 + 6 + startY);
        String str4 = "" + GameUtils.evasion(left, right);
        GameMidlet.drawDigits(graphics, str4, ((GameCanvas.screenWidth - centerWidth) / 2) - str4.length() * 8 - 5, panelY + rowHeight * 6 + 7 + startY);
        // At aiLevel 2 the right evasion is halved, for example 25 becomes 12.
        if (aiLevel == 2) {
            GameMidlet.drawDigits(graphics, "" + (GameUtils.evasion(right, left) / 2), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 6 + 7 + startY);
        } else {
            GameMidlet.drawDigits(graphics, "" + GameUtils.evasion(right, left), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 6 + 7 + startY);
        }
        graphics.drawString("Атк", 5, panelY + rowHeight * 8 + startY + 2, 0);
        graphics.drawString("Защ", (GameCanvas.screenWidth / 4) + 5, panelY + rowHeight * 8 + startY + 2, 0);
        graphics.drawString("Dodg", (GameCanvas.screenWidth / 2) + 5, panelY + rowHeight * 8 + startY + 2, 0);
        if (GameCanvas.animationMode == 0) {
            graphics.drawString("Ан вк", ((GameCanvas.screenWidth / 4) * 3) + 2, panelY + rowHeight * 8 + startY + 2, 0);
        } else {
            graphics.drawString("Ан вы", ((GameCanvas.screenWidth / 4) * 3) + 2, panelY + rowHeight * 8 + startY + 2, 0);
        }
        // The two arrows bob by 2 px every three frames, above and below the quarter-width cell
        // selected by aiLevel. Example: with a 240 px screen and aiLevel 1 the arrows sit at x 85.
        // They only point at a cell if aiLevel is in 0..3.
        if (animFrame % 6 < 3) {
            drawImageTransformed(graphics, GameUtils.arrowImage, (GameCanvas.screenWidth / 8 - 5) + (GameCanvas.screenWidth / 4) * aiLevel, panelY + rowHeight * 8 + startY - 8, 11, 9, 0, 0, 5);
            drawImageTransformed(graphics, GameUtils.arrowImage, (GameCanvas.screenWidth / 8 - 5) + (GameCanvas.screenWidth / 4) * aiLevel, panelY + rowHeight * 8 + startY + 14, 11, 9, 0, 0, 3);
        } else {
            drawImageTransformed(graphics, GameUtils.arrowImage, (GameCanvas.screenWidth / 8 - 5) + (GameCanvas.screenWidth / 4) * aiLevel, panelY + rowHeight * 8 + startY - 10, 11, 9, 0, 0, 5);
            drawImageTransformed(graphics, GameUtils.arrowImage, (GameCanvas.screenWidth / 8 - 5) + (GameCanvas.screenWidth / 4) * aiLevel, panelY + rowHeight * 8 + startY + 16, 11, 9, 0, 0, 3);
        }

        GameMidlet.drawSoftKey(graphics, 0, GameCanvas.screenHeight - 8, 0);
        // The right soft key blinks on even ticks.
        if (tick2 % 2 == 0) {
            GameMidlet.drawSoftKey(graphics, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
        }
    }

    /**
     * Picks one of three 9x9 frames of levelImage from value % 3 and draws it at the sprite's
     * lower-right area. A negative value would give a negative frame index.
     */
    private void drawMarker(Graphics graphics, int x, int y, int value) {
        int index = value % 3;
        GameMidlet.drawFrame(graphics, levelImage, x + 18, y + 15, 9, 9, index);
    }

    /**
     * Same as the idle cell drawing but shifted by cursorSlot/cursorRow. The sprite sheet index is
     * typeId / 3, so three type ids share one image and the marker separates them.
     */
    private void drawUnitSprite2(Graphics graphics, Unit unit, boolean friendly) {
        if (friendly) {
            graphics.drawImage(faces[unit.typeId / 3], tileToScreenX(unit.tileX) + cursorSlot, tileToScreenY(unit.tileY) + cursorRow, 0);
            drawMarker(graphics, tileToScreenX(unit.tileX) + cursorSlot, tileToScreenY(unit.tileY) + cursorRow, unit.typeId);
        } else {
            graphics.drawImage(enemyImages[unit.typeId / 3], tileToScreenX(unit.tileX) + cursorSlot, tileToScreenY(unit.tileY) + cursorRow, 0);
            drawMarker(graphics, tileToScreenX(unit.tileX) + cursorSlot, tileToScreenY(unit.tileY) + cursorRow, unit.typeId);
        }
    }

    private void drawUnitCell(Graphics graphics, Unit unit, boolean friendly) {
        if (friendly) {
            // State 14 adds the health bar image 15 px below the sprite.
            if (unit.state == 14) {
                graphics.drawImage(faces[unit.typeId / 3], tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), 0);
                graphics.drawImage(healthBarImage, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY) + 15, 0);
                drawMarker(graphics, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), unit.typeId);
            } else {
                graphics.drawImage(faces[unit.typeId / 3], tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), 0);
                drawMarker(graphics, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), unit.typeId);
            }
        } else if (unit.state == 14) {
            graphics.drawImage(enemyImages[unit.typeId / 3], tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), 0);
            graphics.drawImage(healthBarImage, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY) + 15, 0);
            drawMarker(graphics, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), unit.typeId);
        } else {
            graphics.drawImage(enemyImages[unit.typeId / 3], tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), 0);
            drawMarker(graphics, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), unit.typeId);
        }
    }

    private void drawTextPanel(Graphics graphics, int text) {
        int x = 0;
        int y = 0;
        int px = 0;
        int py = 0;
        // The panel size follows labelCount rows and labelIndex characters. labelIndex acts as the
        // width in characters of the longest label.
        int panelH = 10 + labelCount * GameCanvas.lineHeight;
        int panelW = 10 + labelIndex * GameCanvas.charWidth;
        GameMidlet.drawPanel(graphics, x, y, panelW, panelH, true);
        graphics.setColor(textRed, textGreen, textBlue);
        for (byte i = 0; i < labelCount; i++) {
            graphics.drawString(menuLabels[i], x + 5, y + 5 + i * GameCanvas.lineHeight, 0);
        }

        // The cursor arrow shifts 4 px left on alternate three-frame phases, so it appears to
        // twitch.
        if (animFrame % 6 < 3) {
            drawImageTransformed(graphics, GameUtils.arrowImage, x + panelW, y + 7 + menuCursor * GameCanvas.lineHeight, GameUtils.arrowImage.getWidth(), GameUtils.arrowImage.getHeight(), 0, 0, 1);
        } else {
            drawImageTransformed(graphics, GameUtils.arrowImage, x + panelW - 4, y + 7 + menuCursor * GameCanvas.lineHeight, GameUtils.arrowImage.getWidth(), GameUtils.arrowImage.getHeight(), 0, 0, 1);
        }
    }

    /**
     * Skips images whose corner lies more than 40 px outside the screen. The margin lets a 24 px
     * tile that is partly visible at an edge still be drawn.
     */
    private void drawTileImage(Graphics graphics, Image image, byte tx, byte ty) {
        int sx = tileToScreenX(tx);
        int sy = tileToScreenY(ty);
        if (sx > -40 && sx < GameCanvas.screenWidth + 40 && sy > -40 && sy < GameCanvas.screenHeight + 40) {
            graphics.drawImage(image, sx, sy, 0);
        }
    }

    // Перевод клетки в экранные координаты; у краёв карты прокрутка упирается
    private int tileToScreenX(byte tx) {
        if (baseX <= halfCols + 1) {
            return offsetX + (tx - halfCols - 2) * 24 + offsetX2;
        }
        if (baseX >= mapWidth - halfCols - 3) {
            return offsetX + (tx - (mapWidth - halfCols - 3)) * 24 + offsetX2;
        }
        return offsetX + (tx - baseX) * 24 + offsetX2;
    }

    /**
     * Same clamping as tileToScreenX, using rows, halfRows and mapHeight.
     */
    private int tileToScreenY(byte ty) {
        if (baseY <= halfRows + 1) {
            return offsetY + (ty - halfRows - 2) * 24 + offsetY2;
        }
        if (baseY >= mapHeight - halfRows - 3) {
            return offsetY + (ty - (mapHeight - halfRows - 3)) * 24 + offsetY2;
        }
        return offsetY + (ty - baseY) * 24 + offsetY2;
    }

    /**
     * Draws a w x h window of the image at (x, y), shifted by (dx, dy) inside the window, with an
     * optional flip or rotation picked by transform 0..5. Any other transform value draws nothing.
     * In every case the clip is restored to the full screen afterwards.
     */
    public static void drawImageTransformed(Graphics graphics, Image image, int x, int y, int w, int h, int dx, int dy, int transform) {
        graphics.setClip(x, y, w, h);
        switch (transform) {
            case 0: // Обычное отображение
                graphics.drawImage(image, x + dx, y + dy, 0);
                break;

            case 1: // Отзеркаливание по X
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;

            case 2: // Поворот на 180 градусов
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, 180);
                break;

            case 3: // Поворот на 90 градусов
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, 90);
                break;

            case 4: // Отзеркаливание по Y
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, DirectGraphics.FLIP_VERTICAL);
                break;

            case 5: // Поворот на 270 градусов
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, 270);
                break;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Drops every reference held by this scene and then asks for garbage collection. enemyUnits
     * and enemyCount are static and so shared across instances. The array must be non-null
     * whenever enemyCount is above zero, because the loop indexes it before it is cleared.
     */
    public void releaseResources() {
        flags = null;
        playerSets = null;
        enemySets = null;
        enemySets2 = null;
        tiles = null;
        collisionMap = null;
        bgImage = null;
        graphics = null;
        mapImage = null;
        commands = null;
        digitImages2 = null;
        portraitImages = null;
        cannonImages = null;
        backFrames = null;
        images = null;
        bulletImages = null;
        highlightImage = null;
        focusImage = null;
        appearImage = null;
        markerImage = null;
        levelImage = null;
        faces = null;
        enemyImages = null;
        for (byte i = 0; i < enemyCount; i++) {
            enemyUnits[i] = null;
        }
        enemyUnits = null;
        menuLabels = null;
        labelFlags = null;
        dialogLines = null;
        voidImage = null;
        scores = null;
        colHeights = null;

        System.gc();
    }

    // Карта в буфере циклически сдвинута на dirX/dirY клеток, поэтому рисуется кусками
    void drawWrappedMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // With no shift, the buffer is already in order and one plain draw is enough. The -24
        // places one spare tile of the buffer off-screen on the top and left, so partial scrolling
        // via offsetX2/offsetY2 does not expose a gap.
        if (dirX == 0 && dirY == 0) {
            graphics.drawImage(bgImage, -24 + offsetX2 + GameCanvas.mapOffsetX, -24 + offsetY2 + GameCanvas.mapOffsetY, 0);
            return;
        }

        if (dirX == 0) {
            drawMapClipped(graphics, -24 + offsetX2 + GameCanvas.mapOffsetX, -24 + offsetY2 + GameCanvas.mapOffsetY, 24 * GameCanvas.mapColumns, 24 * (GameCanvas.mapRows - dirY), 0, -24 * dirY);
            drawMapClipped(graphics, -24 + offsetX2 + GameCanvas.mapOffsetX, -24 + offsetY2 + 24 * (GameCanvas.mapRows - dirY) + GameCanvas.mapOffsetY, 24 * GameCanvas.mapColumns, 24 * dirY, 0, 0);
        } else if (dirY == 0) {
            // Horizontal shift only. Example: mapColumns 10, dirX 2. The first strip is 192 px
            // wide and draws the image 48 px to the left, so buffer columns 2..9 appear first. The
            // second strip is 48 px wide, starts 192 px in, and shows buffer columns 0..1.
            drawMapClipped(graphics, -24 + offsetX2 + GameCanvas.mapOffsetX, -24 + offsetY2 + GameCanvas.mapOffsetY, 24 * (GameCanvas.mapColumns - dirX), 24 * GameCanvas.mapRows, -24 * dirX, 0);
            drawMapClipped(graphics, -24 + offsetX2 + 24 * (GameCanvas.mapColumns - dirX) + GameCanvas.mapOffsetX, -24 + offsetY2 + GameCanvas.mapOffsetY, 24 * dirX, 24 * GameCanvas.mapRows, 0, 0);
        } else {
            // Both axes shifted: four quadrants are needed, each pairing one horizontal part with
            // one vertical part of the wrap. All four must be drawn or a rectangle of the black
            // fill stays visible.
            drawMapClipped(graphics, -24 + offsetX2 + GameCanvas.mapOffsetX, -24 + offsetY2 + GameCanvas.mapOffsetY, 24 * (GameCanvas.mapColumns - dirX), 24 * (GameCanvas.mapRows - dirY), -24 * dirX, -24 * dirY);
            drawMapClipped(graphics, -24 + offsetX2 + 24 * (GameCanvas.mapColumns - dirX) + GameCanvas.mapOffsetX, -24 + offsetY2 + 24 * (GameCanvas.mapRows - dirY) + GameCanvas.mapOffsetY, 24 * dirX, 24 * dirY, 0, 0);
            drawMapClipped(graphics, -24 + offsetX2 + 24 * (GameCanvas.mapColumns - dirX) + GameCanvas.mapOffsetX, -24 + offsetY2 + GameCanvas.mapOffsetY, 24 * dirX, 24 * (GameCanvas.mapRows - dirY), 0, -24 * dirY);
            drawMapClipped(graphics, -24 + offsetX2 + GameCanvas.mapOffsetX, -24 + offsetY2 + 24 * (GameCanvas.mapRows - dirY) + GameCanvas.mapOffsetY, 24 * (GameCanvas.mapColumns - dirX), 24 * dirY, -24 * dirX, 0);
        }
    }

    /**
     * Draws bgImage offset by (sx, sy) but only inside the given rectangle. The clip is reset to
     * the full screen afterwards so later drawing is not cut off.
     */
    private void drawMapClipped(Graphics graphics, int x, int y, int w, int h, int sx, int sy) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(bgImage, x + sx, y + sy, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The buffer holds exactly mapColumns x mapRows tiles of 24 px. drawWrappedMap relies on this
     * size for its strip widths, so it must be recreated if those counts change.
     */
    private void createBuffer() {
        bgImage = Image.createImage(24 * GameCanvas.mapColumns, 24 * GameCanvas.mapRows);
        graphics = bgImage.getGraphics();
    }
}
