import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene implements Screen {

    public static GameCanvas screen;
    public static int cursorX2;
    public static int cursorX;
    public static int offsetX;
    public static int offsetY;
    public static byte baseY;
    public static byte baseX;
    public byte[][] tiles;
    Image mapImage;
    public static byte mapIndex;
    public static Unit[] playerUnits;
    public static Unit[] enemyUnits;
    public static int partySize;
    public static int enemyCount;
    byte animFrame = 0;
    byte mode = 0;
    byte state2;
    Image effectImage;
    Image[] images;
    Image focusImage;
    int cannonSlot0;
    public static int tick2;
    byte activePlayer;
    byte activeEnemy;
    byte menuCursor;
    byte battleMode;
    boolean waitingInput;
    String[] menuLabels;
    byte labelIndex;
    byte labelCount;
    int[] scores;
    public static int textRed;
    public static int textGreen;
    public static int textBlue;
    Vector messageLines;
    boolean allIdle;
    byte enemyIndex;
    byte enemyIndex2;
    boolean evolutionDone;
    boolean hasMessage;
    boolean active;
    private boolean awaitingResult;
    private boolean dialogOpen;
    boolean hidden;
    boolean animating;

    /**
     * While dialogOpen is set, the scene itself is skipped and only the dialog is drawn. The
     * overlays at the end are painted after the switch so they appear on top of whatever the state
     * drew.
     */
    public void paint(Graphics g) {
        if (!dialogOpen) {
            // state2 selects what is on screen. The map-based states share one drawing path and
            // then add their own panel. State 1 is delegated to paintByMode. States 17 and 18 are
            // full-screen text pages.
            switch (state2) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 11:
                case 12:
                    // The map is skipped while hidden is set, but units are still drawn over
                    // whatever is underneath.
                    if (!hidden) {
                        drawWrappedMap(g);
                    }
                    drawUnits(g);

                    if (waitingInput) {
                        drawCursor(g);
                    }
                    // The tooltip appears only in free cursor mode, with no player or enemy unit
                    // selected.
                    if (state2 == 0 && activePlayer == -1 && activeEnemy == -1) {
                        drawTooltip(g);
                    }
                    // soft key icons, blinking on even ticks
                    if (tick2 % 2 == 0 && !hidden && state2 != 2 && state2 != 4 && state2 != 5
                            && state2 != 11 && state2 != 12) {
                        if (activePlayer == -1) {
                            GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
                            if (activePlayer != -1) {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                            } else if (animFrame % 6 < 3) {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 2);
                            } else {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 8, 2);
                            }
                        } else if (playerUnits[activePlayer].state != 13) {
                            GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
                            if (activePlayer != -1) {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                            } else if (animFrame % 6 < 3) {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 2);
                            } else {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 8, 2);
                            }
                        }
                    }
                    if (state2 == 2) {
                        drawActionPanel(g);
                    }
                    if (state2 == 4) {
                        // The panel is 20 px taller than the text block and is centred vertically.
                        // Each line steps by lineHeight + 1, starting 10 px below the panel top.
                        int a2 = this.messageLines.size() * GameCanvas.lineHeight + 20;
                        GameMidlet.drawPanel(g, 0, (GameCanvas.screenHeight - a2) / 2,
                                GameCanvas.screenWidth, a2, true);
                        g.setColor(textRed, textGreen, textBlue);
                        for (byte i = 0; i < this.messageLines.size(); ++i) {
                            // allIdle centres each line. Otherwise lines are left-aligned at x 10.
                            if (allIdle) {
                                g.drawString(this.messageLines.elementAt(i).toString(),
                                        (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.messageLines.elementAt(i).toString())) / 2,
                                        (GameCanvas.screenHeight - a2) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
                            } else {
                                g.drawString(this.messageLines.elementAt(i).toString(), 10,
                                        (GameCanvas.screenHeight - a2) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
                            }
                        }
                        // The arrow alternates between frames 0 and 1 every 3 ticks. Its x is half
                        // the sheet width in from the right edge, and each frame is 14x21.
                        if (animFrame % 6 < 3)
                            GameMidlet.drawImageFrame(g, MathUtil.arrowImage,
                                    GameCanvas.screenWidth - MathUtil.arrowImage.getWidth() / 2,
                                    GameCanvas.screenHeight - MathUtil.arrowImage.getHeight(),
                                    14, 21, 0);
                        else
                            GameMidlet.drawImageFrame(g, MathUtil.arrowImage,
                                    GameCanvas.screenWidth - MathUtil.arrowImage.getWidth() / 2,
                                    GameCanvas.screenHeight - MathUtil.arrowImage.getHeight(),
                                    14, 21, 1);
                    }
                    if (state2 == 5) {
                        drawMenu(g);
                    }
                    if (state2 == 11) {
                        // Same layout as drawMenu, with fixed labels in place of menuLabels.
                        int menuWidth = 0, a2 = 0, a3 = 0, a4 = 0;

                        a4 = 10 + labelCount * GameCanvas.lineHeight;
                        menuWidth = 10 + labelIndex * GameCanvas.cellWidth;
                        a2 = (GameCanvas.screenWidth - menuWidth) / 2; // current x of menu thing
                        a3 = (GameCanvas.screenHeight - a4) / 2; // current y of menu thing

                        GameMidlet.drawPanel(g, a2, a3, menuWidth, a4, true);
                        g.setColor(textRed, textGreen, textBlue);
                        g.drawString("Музыка",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Музыка")) / 2,
                                a3 + GameCanvas.lineHeight + 5, 0);

                        g.drawString("Да",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Да")) / 2,
                                a3 + 3 * GameCanvas.lineHeight + 5, 0);

                        g.drawString("Нет",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Нет")) / 2,
                                a3 + 5 * GameCanvas.lineHeight + 5, 0);

                        // The selector marks the first option row (3 lines down) when
                        // confirmBox.selected is true, and the second row (5 lines down)
                        // otherwise.
                        if (screen.confirmBox.selected) {
                            if (animFrame % 6 < 3) {
                                drawImageTransformed(g, MathUtil.selectorImage,
                                        a2 + menuWidth, a3 + 3 * GameCanvas.lineHeight + 7,
                                        MathUtil.selectorImage.getWidth(), MathUtil.selectorImage.getHeight(),
                                        0, 0, 1);
                            } else {
                                drawImageTransformed(g, MathUtil.selectorImage,
                                        a2 + menuWidth - 4, a3 + 3 * GameCanvas.lineHeight + 7,
                                        MathUtil.selectorImage.getWidth(),
                                        MathUtil.selectorImage.getHeight(),
                                        0, 0, 1);
                            }
                        } else {
                            if (animFrame % 6 < 3) {
                                drawImageTransformed(g, MathUtil.selectorImage,
                                        a2 + menuWidth, a3 + 5 * GameCanvas.lineHeight + 7,
                                        MathUtil.selectorImage.getWidth(), MathUtil.selectorImage.getHeight(),
                                        0, 0, 1);
                            } else {
                                drawImageTransformed(g, MathUtil.selectorImage,
                                        a2 + menuWidth - 4, a3 + 5 * GameCanvas.lineHeight + 7,
                                        MathUtil.selectorImage.getWidth(),
                                        MathUtil.selectorImage.getHeight(),
                                        0, 0, 1);
                            }
                        }
                        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                    }
                    if (state2 == 12) {
                        int menuWidth = 0, a2 = 0, a3 = 0, a4 = 0;

                        a4 = 10 + labelCount * GameCanvas.lineHeight;
                        menuWidth = 10 + labelIndex * GameCanvas.cellWidth;
                        a2 = (GameCanvas.screenWidth - menuWidth) / 2;
                        a3 = (GameCanvas.screenHeight - a4) / 2;

                        GameMidlet.drawPanel(g, a2, a3, menuWidth, a4, true);
                        g.setColor(textRed, textGreen, textBlue);
                        g.drawString("Анимация",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Анимация")) / 2,
                                a3 + GameCanvas.lineHeight + 5, 0);

                        g.drawString("Да",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Да")) / 2,
                                a3 + 3 * GameCanvas.lineHeight + 5, 0);

                        g.drawString("Нет",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Нет")) / 2,
                                a3 + 5 * GameCanvas.lineHeight + 5, 0);

                        // animationChoice 0 puts the selector on the first option row. Any other
                        // value puts it on the second row.
                        if (GameCanvas.animationChoice == 0) {
                            if (animFrame % 6 < 3) {
                                drawImageTransformed(g, MathUtil.selectorImage,
                                        a2 + menuWidth, a3 + 3 * GameCanvas.lineHeight + 7,
                                        MathUtil.selectorImage.getWidth(), MathUtil.selectorImage.getHeight(),
                                        0, 0, 1);
                            } else {
                                drawImageTransformed(g, MathUtil.selectorImage,
                                        a2 + menuWidth - 4, a3 + 3 * GameCanvas.lineHeight + 7,
                                        MathUtil.selectorImage.getWidth(),
                                        MathUtil.selectorImage.getHeight(),
                                        0, 0, 1);
                            }
                        } else {
                            if (animFrame % 6 < 3) {
                                drawImageTransformed(g, MathUtil.selectorImage,
                                        a2 + menuWidth, a3 + 5 * GameCanvas.lineHeight + 7,
                                        MathUtil.selectorImage.getWidth(), MathUtil.selectorImage.getHeight(),
                                        0, 0, 1);
                            } else {
                                drawImageTransformed(g, MathUtil.selectorImage,
                                        a2 + menuWidth - 4, a3 + 5 * GameCanvas.lineHeight + 7,
                                        MathUtil.selectorImage.getWidth(),
                                        MathUtil.selectorImage.getHeight(),
                                        0, 0, 1);
                            }
                        }
                        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                    }
                    break;
                case 1:
                    paintByMode(g);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 13:
                case 14:
                    drawWrappedMap(g);
                    drawUnits(g);
                    drawMessageBox(g);
                    // Only 6, 8, 13 and 14 can reach this point, because the cases above admit
                    // just 6..9, 13 and 14. State 7 therefore shows only the right icon, and state
                    // 9 shows neither.
                    if (state2 == 6 || state2 == 15 || state2 == 16 || state2 == 8
                            || state2 == 13 || state2 == 14) {
                        GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
                    }
                    if (state2 == 6 || state2 == 7 || state2 == 15 || state2 == 16
                            || state2 == 8 || state2 == 13 || state2 == 14) {
                        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                    }
                    break;
                case 10:
                    drawWrappedMap(g);
                    // Only units in state 0 or 14 are drawn as cells here. The player at
                    // enemyIndex2 and the enemy at enemyIndex are left out of this pass before
                    // drawBattleFrame runs.
                    for (byte i = 0; i < partySize; ++i) {
                        if (i != enemyIndex2) {
                            switch (playerUnits[i].state) {
                                case 14:
                                case 0:
                                    drawUnitCell(g, playerUnits[i], true);
                                    break;
                            }
                        }
                    }

                    for (byte i = 0; i < enemyCount; ++i) {
                        if (i != enemyIndex) {
                            switch (enemyUnits[i].state) {
                                case 14:
                                case 0:
                                    drawUnitCell(g, enemyUnits[i], false);
                                    break;
                            }
                        }
                    }

                    this.drawBattleFrame(g);
                    break;
                // Full-screen page with white text centred on each line. The text block is centred
                // vertically as if it sat in a panel 20 px taller than the text.
                case 17: {
                    int a2 = messageLines.size() * GameCanvas.lineHeight + 20;
                    GameMidlet.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
                    g.setColor(0xffffff);
                    for (byte i = 0; i < messageLines.size(); ++i) {
                        g.drawString(messageLines.elementAt(i).toString(),
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(messageLines.elementAt(i).toString())) / 2,
                                (GameCanvas.screenHeight - a2) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
                    }
                    if (animFrame % 6 < 3)
                        GameMidlet.drawImageFrame(g, MathUtil.arrowImage, GameCanvas.screenWidth - MathUtil.arrowImage.getWidth() / 2, GameCanvas.screenHeight - MathUtil.arrowImage.getHeight(), 14, 21, 0);
                    else
                        GameMidlet.drawImageFrame(g, MathUtil.arrowImage, GameCanvas.screenWidth - MathUtil.arrowImage.getWidth() / 2, GameCanvas.screenHeight - MathUtil.arrowImage.getHeight(), 14, 21, 1);
                    break;
                }
                // Same page as state 17 but without the blinking arrow.
                case 18: {
                    int a2 = messageLines.size() * GameCanvas.lineHeight + 20;
                    GameMidlet.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
                    g.setColor(0xffffff);
                    for (byte i = 0; i < messageLines.size(); ++i) {
                        g.drawString(messageLines.elementAt(i).toString(),
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(messageLines.elementAt(i).toString())) / 2,
                                (GameCanvas.screenHeight - a2) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The dialog is drawn over a blank scene, because the switch above is skipped whenever
        // dialogOpen is true.
        if (this.dialogOpen) {
            drawDialog(g);
        }
        if (this.awaitingResult) {
            MathUtil.drawOverlay(g);
        }
        // The message box is shared. hasMessage adds the continue arrow, and evolutionDone adds
        // both soft key icons.
        if (this.evolutionDone || this.hasMessage) {
            this.drawMessageBox(g);
        }
    }

    /**
     * Draws one frame of an effect from effectImage, centred roughly on x, y. The negative offsets
     * pick the sub-image within the sheet. For types 0, 1, 3 and 4, frames 3..5 repeat frames
     * 0..2. Type 2 has its own frames 0..3, 5 and 6. Any frame or type not listed draws nothing.
     */
    private void drawUnitSprite(Graphics g, int x, int y, int frame, int type) {
        switch (type) {
            case 0: {
                switch (frame) {
                    case 3:
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 11, y - 13,
                                22, 26,
                                0, 0, 0);
                        break;
                    }
                    case 4:
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 18, y - 19,
                                37, 39,
                                -22, 0, 0);
                        break;
                    }
                    case 5:
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 20, y - 19,
                                40, 38,
                                -59, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (frame) {
                    case 3:
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 10, y - 10,
                                20, 20,
                                0, 0, 0);
                        break;
                    }
                    case 4:
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 12,
                                24, 24,
                                -20, 0, 0);
                        break;
                    }
                    case 5:
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 14, y - 14,
                                28, 28,
                                -44, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (frame) {
                    // Type 2 frames rise step by step: y+3, y-2, y-7 and y-12. Frames 0/1 and 2/3
                    // reuse the same sub-image at different heights.
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 16, y + 3,
                                32, 11,
                                0, -20, 0);
                        break;
                    }
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 16, y - 2,
                                32, 11,
                                0, -20, 0);
                        break;
                    }
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 7,
                                24, 10,
                                -4, -10, 0);
                        break;
                    }
                    case 3: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 12,
                                24, 10,
                                -4, -10, 0);
                        break;
                    }
                    case 5: {
                        this.drawImageTransformed(g, this.effectImage, x - 5, y - 17,
                                10, 10,
                                -11, 0, 0);
                        break;
                    }
                    case 6: {
                        this.drawImageTransformed(g, this.effectImage, x - 5, y - 15,
                                10, 10,
                                -11, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (frame) {
                    case 3:
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 14, y - 2,
                                28, 15,
                                0, 0, 0);
                        break;
                    }
                    case 4:
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 9,
                                24, 20,
                                -28, 0, 0);
                        break;
                    }
                    case 5:
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 6, y - 12,
                                12, 15,
                                -52, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (frame) {
                    case 3:
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 4,
                                24, 16,
                                0, -18, 0);
                        break;
                    }
                    case 4:
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 17,
                                24, 34,
                                -24, 0, 0);
                        break;
                    }
                    case 5:
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 22,
                                24, 24,
                                -48, -10, 0);
                        break;
                    }
                }
                break;
            }
        }
        return;
    }

    /**
     * Panel height is line count × lineHeight + 20, centred vertically across the full width. Each
     * line is centred horizontally and steps by lineHeight + 1.
     */
    private void drawMessageBox(Graphics g) {
        // a4 = lineheight * linecount + 20
        int a4 = messageLines.size() * GameCanvas.lineHeight + 20;

        GameMidlet.drawPanel(g, 0, (GameCanvas.screenHeight - a4) / 2, GameCanvas.screenWidth, a4, true);
        // set colour
        g.setColor(textRed, textGreen, textBlue);
        // centre each line
        for (int i = 0; i < messageLines.size(); ++i) {
            g.drawString(messageLines.elementAt(i).toString(),
                    (GameCanvas.screenWidth - GameCanvas.font.stringWidth(messageLines.elementAt(i).toString())) / 2,
                    (GameCanvas.screenHeight - a4) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
        }
        // The arrow appears only when hasMessage is set.
        if (hasMessage)
            if (animFrame % 6 < 3) {
                GameMidlet.drawImageFrame(g, MathUtil.arrowImage, GameCanvas.screenWidth - MathUtil.arrowImage.getWidth() / 2, GameCanvas.screenHeight - MathUtil.arrowImage.getHeight(), 14, 21, 0);
            } else {
                GameMidlet.drawImageFrame(g, MathUtil.arrowImage, GameCanvas.screenWidth - MathUtil.arrowImage.getWidth() / 2, GameCanvas.screenHeight - MathUtil.arrowImage.getHeight(), 14, 21, 1);
            }
        // The icons appear only when evolutionDone is set.
        if (evolutionDone) {
            GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
            GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
        }
        return;
    }

    /**
     * Panel height is 10 px plus one line per label, and its width is 10 px plus labelIndex cells.
     * The menu is centred on screen. For example, a 176 px screen with labelIndex 8 and cellWidth
     * 8 gives a 74 px panel at x 51.
     */
    private void drawMenu(Graphics g) {

        int a4 = 0, a2 = 0, a3 = 0, menuWidth = 0;

        a4 = 10 + labelCount * GameCanvas.lineHeight;
        menuWidth = 10 + labelIndex * GameCanvas.cellWidth;
        a2 = (GameCanvas.screenWidth - menuWidth) / 2; // current x of menu thing
        a3 = (GameCanvas.screenHeight - a4) / 2; // y

        GameMidlet.drawPanel(g, a2, a3, menuWidth, a4, true);
        g.setColor(textRed, textGreen, textBlue);
        for (byte i = 0; i < labelCount; ++i) {
            g.drawString(menuLabels[i], a2 + 5, a3 + i * GameCanvas.lineHeight + 5, 0);
        }
        // The selector sits just past the right edge of the panel. It shifts 4 px left every 3
        // ticks (a period of 6) to make it bob. Its row follows menuCursor.
        if ((animFrame % 6) < 3) {
            drawImageTransformed(g, MathUtil.selectorImage,
                    a2 + menuWidth, a3 + menuCursor * GameCanvas.lineHeight + 7,
                    MathUtil.selectorImage.getWidth(), MathUtil.selectorImage.getHeight(),
                    0, 0, 1);
        } else {
            drawImageTransformed(g, MathUtil.selectorImage,
                    a2 + menuWidth - 4, a3 + menuCursor * GameCanvas.lineHeight + 7,
                    MathUtil.selectorImage.getWidth(),
                    MathUtil.selectorImage.getHeight(), 0, 0, 1);
        }
        GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
    }

    /**
     * Only runs while no player unit is selected. Dead units (state -1 or 50) are ignored. Players
     * are scanned before enemies, and the first match in each list is drawn. Terrain info is shown
     * only when neither list has a unit on the cursor cell.
     */
    private void drawTooltip(Graphics g) {
        boolean found = false;
        if (this.activePlayer == -1) {
            for (byte i = 0; i < partySize; i++) {
                if (playerUnits[i].state == -1 || playerUnits[i].state == 50) continue;
                if (playerUnits[i].posX == baseX && playerUnits[i].posY == baseY) {
                    this.drawUnitInfo(g, playerUnits[i], true);
                    found = true;
                    break;
                }
            }
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyUnits[i].state == -1 || enemyUnits[i].state == 50) continue;
                if (enemyUnits[i].posX == baseX && enemyUnits[i].posY == (int) baseY) {
                    this.drawUnitInfo(g, enemyUnits[i], false);
                    found = true;
                    break;
                }
            }
            // no unit under the cursor: show the terrain bonus instead
            if (found == false) {
                this.drawDefenseInfo(g);
            }
        }

        return;
    }

    private void drawDefenseInfo(Graphics g) {
        // Both lines use the same getBonusPercent value, so the defence gain and the dodge penalty
        // shown are always equal.
        String defStr = new StringBuffer().append("Защ +").append(this.getBonusPercent((int) mapIndex, this.tiles[baseX][baseY])).append("%").toString();
        String dodgeStr = new StringBuffer().append("Уклон -").append(this.getBonusPercent((int) mapIndex, this.tiles[baseX][baseY])).append("%").toString();
        // The width of 44 is a 10 px margin, the 24 px tile icon and a 10 px gap. Text starts at x
        // + 44, and 5 px of padding is added after it. For example, text 40 px wide gives a panel
        // 89 px wide.
        int width = 44 + screen.font.stringWidth(defStr);
        width += 5;
        int height = 10 + GameCanvas.lineHeight * 2;
        int y = 0;
        int x = 0;
        // cursorX2 is the cursor's vertical pixel offset (drawCursor adds it to offsetY). While
        // the cursor is on the top row the panel moves to the bottom-right corner so it does not
        // cover the cursor. Otherwise it stays at the top-left.
        if (cursorX2 <= 0) {
            x = GameCanvas.screenWidth - width;
            y = GameCanvas.screenHeight - height;
        }
        GameMidlet.drawPanel(g, x, y, width, height, false);
        // Centres the 24 px tile icon vertically in the panel. The tile id itself selects the
        // frame in mapImage, so tile ids must match frame order in that sheet.
        GameMidlet.drawImageFrame(g, mapImage, x + 10, y + (height - 24) / 2, 24, 24, this.tiles[this.baseX][this.baseY]);

        g.setColor(0xffffff);
        g.drawString(defStr, x + 44, y + 5, 0);
        g.drawString(dodgeStr, x + 44, y + 6 + GameCanvas.lineHeight, 0);
        return;
    }

    /**
     * Returns the terrain bonus percent for tile id "local" on map "map". Any pair not listed
     * gives 0. Maps 0 and 1 use scattered tile ids. Maps 2 and 3 and the range 4..8 each grant 10
     * over one contiguous tile range. For example, map 2 with tile 0x2a gives 10, and map 9 gives
     * 0 for every tile.
     */
    int getBonusPercent(int map, int local) {
        int ret = 0;
        switch (map) {
            case 0x0:
                switch (local) {
                    case 0x01:
                    case 0x02:
                    case 0x08:
                    case 0x09:
                    case 0x0a:
                        ret = 5;
                        break;
                    case 0x1a:
                    case 0x1b:
                    case 0x20:
                    case 0x21:
                    case 0x22:
                        ret = 10;
                        break;
                }
                break;
            case 0x01:
                switch (local) {
                    case 0x0e:
                        ret = 5;
                        break;
                    case 0x18:
                    case 0x19:
                    case 0x1a:
                    case 0x1c:
                        ret = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 0x02:
                if (0x28 <= local && local <= 0x2f)
                    ret = 10;
                break;
            case 0x03:
                if (0x1e <= local && local <= 0x23)
                    ret = 10;
                break;
            default:
                // Maps 4 through 8 share one tile layout for this purpose, so they all use the
                // same 0x20..0x27 range.
                if (0x04 <= map && map <= 0x08) {
                    if (0x20 <= local && local <= 0x27) {
                        ret = 10;
                    }
                }
                break;
        }
        return ret;
    }

    private void drawUnitInfo(Graphics g, Unit unit, boolean nameverify) {
        int y = 0;

        int height = 10 + GameCanvas.lineHeight * 2;

        // Same placement rule as the terrain panel: the panel goes to the screen bottom when the
        // cursor sits on the top row.
        if (cursorX2 <= 0) {
            y = GameCanvas.screenHeight - height;
        }
        GameMidlet.drawPanel(g, 0, y, GameCanvas.screenWidth, height, true);
        g.setColor(0xffffff);

        // Player units show their own name. Enemy units show the name looked up from typeId
        // instead.
        if (nameverify) {
            g.drawString(unit.name, 10, y + 5, 0);
            // "Lvl" sits 20 px right of the name, and the number sits 10 px after "Lvl". Both
            // positions follow the name's width, so long names push the level rightwards.
            g.drawString("Lvl", GameCanvas.font.stringWidth(unit.name) + 20, y + 5, 0);
            String str = new StringBuffer().append("").append(unit.level).toString();
            GameMidlet.drawText(g, str, screen.font.stringWidth(unit.name) + 30 + screen.font.stringWidth("Lvl"), y + 5);
        } else {
            g.drawString(MathUtil.getName(unit.typeId), 10, y + 5, 0);
            g.drawString("Lvl", GameCanvas.font.stringWidth(MathUtil.getName(unit.typeId)) + 20, y + 5, 0);
            String str = new StringBuffer().append("").append(unit.level).toString();
            GameMidlet.drawText(g, str, GameCanvas.font.stringWidth(MathUtil.getName(unit.typeId)) + 30 + GameCanvas.font.stringWidth("Lvl"), y + 5);
        }
        g.drawString("HP", 10, y + 5 + GameCanvas.lineHeight + 1, 0);
        // Current HP is shown over the maximum from MathUtil.getMaxHp, not a stored field.
        String str2 = new StringBuffer().append(unit.hp).append("/").append(MathUtil.getMaxHp(unit)).toString();
        GameMidlet.drawText(g, str2, 10 + 10 + GameCanvas.font.stringWidth("HP"), y + 5 + GameCanvas.lineHeight + 1);
    }

    /**
     * The focus frame is 38 px square, drawn 7 px up and left of the cell. That overhangs a 24 px
     * cell by 7 px on each side, because 24 + 14 = 38. It blinks with a 12-tick period, 6 ticks
     * per frame. Frames 0/1 are used while animating, and frames 2/3 otherwise.
     */
    private void drawCursor(Graphics g) {
        if (this.animating) {
            if (animFrame % 12 > 5) {
                GameMidlet.drawImageFrame(g, this.focusImage,
                        offsetX + cursorX - 7, offsetY + cursorX2 - 7,
                        38, 38, 0);
            } else {
                GameMidlet.drawImageFrame(g, this.focusImage,
                        offsetX + cursorX - 7, offsetY + cursorX2 - 7,
                        38, 38, 1);
            }
        } else {
            if (animFrame % 12 > 5) {
                GameMidlet.drawImageFrame(g, this.focusImage,
                        offsetX + cursorX - 7, offsetY + cursorX2 - 7,
                        38, 38, 2);
            } else {
                GameMidlet.drawImageFrame(g, this.focusImage,
                        offsetX + cursorX - 7, offsetY + cursorX2 - 7,
                        38, 38, 3);
            }
        }
        return;
    }
}
