import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen renderer: draws backdrop, health bars, transition strips and projectile/effect
 * layers for one player unit against one enemy unit. Most drawing is keyed off animStep, animFrame
 * and the per-step byte tables, so those must stay in step with the tables' lengths.
 */
public class BattleScene implements Screen {

    public static GameCanvas screen;
    public static Unit enemyUnits[], playerUnits[];
    byte animFrame = (byte) 0;
    byte mode = 0;
    Image bgImage2, battleImage, effectImage2, barIconLeft, barIconRight;
    Image[] bulletImages;
    byte scrollX, animStep2;
    int offsetX3, offsetY3;
    int animStep = 0, attackSteps, cellLimitA, cellLimitC, altExtraSteps;
    byte[] attackData, defendData, bulletDataB, counterLocus;
    public static int tick2;
    boolean waitingInput;
    int[] colHeights;
    byte effectTimer, leftPad, backdropType, bgOffset, enemyIndex, enemyIndex2;

    /**
     * The player bar is at the top, filled left-to-right. The enemy bar is at the bottom, filled
     * right-to-left from its right edge.
     */
    private void drawHealthBars(Graphics g) {

        int barY = GameCanvas.height / 2 - 89;

        g.setColor(0xff0000);
        g.fillRect(25, barY, 82, 10);
        g.setColor(0x00ff00);
        if (playerUnits[enemyIndex2].hp > 0) {
            // HP above the computed maximum is clamped to a full bar, so the width can never
            // exceed 80 px.
            if (playerUnits[enemyIndex2].hp > MathUtil.maxHp(playerUnits[enemyIndex2])) {
                g.fillRect(27, barY + 2, 80, 7);
            } else {
                // Integer division: hp 30 of max 100 gives 80*30/100 = 24 px. Zero or negative hp
                // skips the fill, leaving the red background.
                g.fillRect(27, barY + 2, 80 * playerUnits[enemyIndex2].hp / MathUtil.maxHp(playerUnits[enemyIndex2]), 7);
            }
        }
        g.setColor(0x50);
        g.drawRect(25, barY, 82, 10);
        g.setColor(0x78);
        g.drawRect(26, barY + 1, 80, 8);

        g.drawImage(barIconLeft, 0, GameCanvas.height / 2 - 89, 0);
        g.drawImage(barIconRight, 107, barY, 0);

        g.setColor(0xffffff);
        g.drawString("Я", 3, barY + 3, 0);
        g.drawString(playerUnits[enemyIndex2].hp + "/" + MathUtil.maxHp(playerUnits[enemyIndex2]), 25, barY + 11, 0);

        barY = GameCanvas.height / 2 + 60;

        g.setColor(0xff0000);
        g.fillRect(GameCanvas.width - 107, barY, 82, 10);
        g.setColor(0x00ff00);

        if (enemyUnits[enemyIndex].hp > 0) {
            if (enemyUnits[enemyIndex].hp > MathUtil.maxHp(enemyUnits[enemyIndex])) {
                g.fillRect(GameCanvas.width - 107, barY + 2, 80, 7);
            } else {
                // The fill is anchored at width-27 and grows leftward by the same scaled width as
                // the player bar.
                g.fillRect(GameCanvas.width - 27 - 80 * enemyUnits[enemyIndex].hp / MathUtil.maxHp(enemyUnits[enemyIndex]), barY + 2, 80 * enemyUnits[enemyIndex].hp / MathUtil.maxHp(enemyUnits[enemyIndex]), 7);
            }
        }

        g.setColor(0x50);
        g.drawRect(GameCanvas.width - 107, barY, 82, 10);
        g.setColor(0x78);
        g.drawRect(GameCanvas.width - 106, barY + 1, 80, 8);

        drawImageTransformed(g, barIconLeft, GameCanvas.width - 30, barY, 30, 29, 0, 0, 1);
        drawImageTransformed(g, barIconRight, GameCanvas.width - 116, barY, 9, 10, 0, 0, 1);

        g.setColor(0xffffff);
        g.drawString("В", GameCanvas.width - 3 - GameCanvas.rightMargin, barY + 3, 0);

        String hpStr = enemyUnits[enemyIndex].hp + "/" + MathUtil.maxHp(enemyUnits[enemyIndex]);
        // The HP text is right-aligned by measuring its width with the canvas font.
        g.drawString(hpStr, GameCanvas.width - 37 - GameCanvas.font.stringWidth(enemyUnits[enemyIndex].hp + "/" + MathUtil.maxHp(enemyUnits[enemyIndex])), barY + 11, 0);
    }

    /**
     * Vertical strip wipe, one strip per tenth of the width, twelve strips to cover rounding. x ==
     * 0 opens the screen: strips at or ahead of scrollX stay solid, and the five behind it narrow
     * to nothing. Any other x closes it: scrollX 15 is full black and 20 is fully open. The clip
     * is restored to the full screen afterwards.
     */
    private void drawTransition(Graphics g, int x, int clipX, int clipY, int clipW, int clipH) {
        int stripWidth = GameCanvas.width / 10;
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(0x000000);
        if (x == 0) {
            if (scrollX < 15) {
                for (byte i = 0; i < 12; i++) {
                    if (i <= scrollX) {
                        if (i >= scrollX - 5) {
                            // Strip i shrinks by a fifth per step and stays centred. Example:
                            // stripWidth 24 and scrollX - i = 2 give x offset 4 and width 15.
                            g.fillRect(i * stripWidth + stripWidth * (scrollX - i) / 10, 0, stripWidth - stripWidth * (scrollX - i) / 5, GameCanvas.height);
                        }
                    } else {
                        g.fillRect(i * stripWidth, 0, stripWidth, GameCanvas.height);
                    }
                }
            }
        } else {
            if (scrollX == 15) {
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            } else if (scrollX != 20) {
                for (byte i = 0; i < 12; i++) {
                    if (i <= scrollX) {
                        if (i >= scrollX - 5) {
                            g.fillRect(i * stripWidth + stripWidth * (5 - scrollX + i) / 10, 0, stripWidth - stripWidth * (5 - scrollX + i) / 5, GameCanvas.height);
                        } else {
                            g.fillRect(i * stripWidth, 0, stripWidth, GameCanvas.height);
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Three cloud copies loop at periods 5, 6 and 7 of animStep2. The different periods keep them
     * from lining up. The direction depends on x.
     */
    private void drawClouds(Graphics g, int x) {

        int var = (GameCanvas.width + bgImage2.getWidth()) / 5;
        if (x == 0) {
            g.drawImage(bgImage2, GameCanvas.width + bgImage2.getWidth() / 3 - (animStep2 % 5) * var, GameCanvas.height / 2 - 25, 0);
            g.drawImage(bgImage2, GameCanvas.width + bgImage2.getWidth() / 2 - (animStep2 % 6) * var, GameCanvas.height / 2 + 5, 0);
            g.drawImage(bgImage2, GameCanvas.width + bgImage2.getWidth() / 5 - (animStep2 % 7) * var, GameCanvas.height / 2 + 35, 0);
        } else {
            g.drawImage(bgImage2, -bgImage2.getWidth() - bgImage2.getWidth() / 3 + (animStep2 % 5) * var, GameCanvas.height / 2 - 25, 0);
            g.drawImage(bgImage2, -bgImage2.getWidth() - bgImage2.getWidth() / 2 + (animStep2 % 6) * var, GameCanvas.height / 2 + 5, 0);
            g.drawImage(bgImage2, -bgImage2.getWidth() - bgImage2.getWidth() / 5 + (animStep2 % 7) * var, GameCanvas.height / 2 + 35, 0);
        }
    }

    /**
     * Types 0, 1, 2 and 5 share a split sky/ground fill and a horizon tile row. Types 3 and 4 use
     * fixed 130 px tile groups. Unknown types draw only the black bars.
     */
    private void drawBackdrop(Graphics g) {

        switch (backdropType) {
            case 0:
            case 1:
            case 2:
            case 5:
                switch (backdropType) {
                    case 0:
                        g.setColor(0x5890F0);
                        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height / 2);
                        g.setColor(0xFBC94C);
                        g.fillRect(0, GameCanvas.height / 2, GameCanvas.width, GameCanvas.height / 2);
                        break;
                    case 1:
                        g.setColor(0x5890F0);
                        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height / 2);
                        g.setColor(0x908890);
                        g.fillRect(0, GameCanvas.height / 2, GameCanvas.width, GameCanvas.height / 2);
                        break;
                    case 2:
                        g.setColor(0x6BADBD);
                        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height / 2);
                        g.setColor(0x484848);
                        g.fillRect(0, GameCanvas.height / 2, GameCanvas.width, GameCanvas.height / 2);
                        break;
                    case 5:
                        g.setColor(0x6BADBD);
                        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height / 2);
                        g.setColor(0x451037);
                        g.fillRect(0, GameCanvas.height / 2, GameCanvas.width, GameCanvas.height / 2);
                        break;
                }
                for (byte i = 0; i <= GameCanvas.width / battleImage.getWidth() + 1; i++) {
                    // When bgOffset is zero or more, the row starts one tile further left so the
                    // left edge stays covered while scrolling right.
                    if (bgOffset < 0) {
                        g.drawImage(battleImage, bgOffset + i * battleImage.getWidth(), GameCanvas.height / 2 - battleImage.getHeight() + 15, 0);
                    } else {
                        g.drawImage(battleImage, bgOffset + (i - 1) * battleImage.getWidth(), GameCanvas.height / 2 - battleImage.getHeight() + 15, 0);
                    }
                }
                break;
            case 3:
                g.setColor(0x639AFF);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                for (byte i = 0; i <= GameCanvas.width / (battleImage.getWidth() * 2) + 1; i++) {
                    if (bgOffset < 0) {
                        g.drawImage(battleImage, bgOffset - 5 + i * 130, GameCanvas.height / 2 - 73, 0);
                        g.drawImage(battleImage, bgOffset + 61 + i * 130, GameCanvas.height / 2 - 67, 0);
                        g.drawImage(battleImage, bgOffset - 5 + i * 130, GameCanvas.height / 2 + 31, 0);
                        g.drawImage(battleImage, bgOffset + 61 + i * 130, GameCanvas.height / 2 + 37, 0);
                    } else {
                        g.drawImage(battleImage, bgOffset - 5 + (i - 1) * 130, GameCanvas.height / 2 - 73, 0);
                        g.drawImage(battleImage, bgOffset + 61 + (i - 1) * 130, GameCanvas.height / 2 - 67, 0);
                        g.drawImage(battleImage, bgOffset - 5 + (i - 1) * 130, GameCanvas.height / 2 + 31, 0);
                        g.drawImage(battleImage, bgOffset + 61 + (i - 1) * 130, GameCanvas.height / 2 + 37, 0);
                    }
                }
                break;
            case 4:
                g.setColor(0xce);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                for (byte i = 0; i <= GameCanvas.width / 150 + 1; i++) {
                    if (bgOffset < 0) {
                        g.drawImage(battleImage, bgOffset + i * 130, GameCanvas.height / 2 - 60, 0);
                        g.drawImage(battleImage, bgOffset + 46 + i * 130, GameCanvas.height / 2 - 60, 0);
                        drawImageTransformed(g, battleImage, bgOffset + 90 + i * 130, GameCanvas.height / 2 - 60, battleImage.getWidth(), battleImage.getHeight(), 0, 0, 1);
                        g.drawImage(battleImage, bgOffset - 30 + i * 130, GameCanvas.height / 2, 0);
                        g.drawImage(battleImage, bgOffset + 16 + i * 130, GameCanvas.height / 2, 0);
                        drawImageTransformed(g, battleImage, bgOffset + 60 + i * 130, GameCanvas.height / 2, battleImage.getWidth(), battleImage.getHeight(), 0, 0, 1);
                        g.drawImage(battleImage, bgOffset + 90 + i * 130, GameCanvas.height / 2, 0);
                    } else {
                        g.drawImage(battleImage, bgOffset + (i - 1) * 130, GameCanvas.height / 2 - 60, 0);
                        g.drawImage(battleImage, bgOffset + 46 + (i - 1) * 130, GameCanvas.height / 2 - 60, 0);
                        drawImageTransformed(g, battleImage, bgOffset + 90 + (i - 1) * 130, GameCanvas.height / 2 - 60, battleImage.getWidth(), battleImage.getHeight(), 0, 0, 1);
                        g.drawImage(battleImage, bgOffset - 30 + (i - 1) * 130, GameCanvas.height / 2, 0);
                        g.drawImage(battleImage, bgOffset + 16 + (i - 1) * 130, GameCanvas.height / 2, 0);
                        drawImageTransformed(g, battleImage, bgOffset + 60 + (i - 1) * 130, GameCanvas.height / 2, battleImage.getWidth(), battleImage.getHeight(), 0, 0, 1);
                        g.drawImage(battleImage, bgOffset + 90 + (i - 1) * 130, GameCanvas.height / 2, 0);
                    }
                }
                break;
        }

        // Letterbox bars hide everything outside the 120 px battle band centred on the screen.
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height / 2 - 60);
        g.fillRect(0, GameCanvas.height / 2 + 60, GameCanvas.width, GameCanvas.height / 2 - 58);
    }

    private void drawLaneSprite(Graphics g, int x, int y, int y_, int y2, int x_, int h, int y3, int x2) {
        switch (y_) {
            case 0:
                if (y3 >= 0) {
                    g.drawImage(bulletImages[y2], x + y3 * x2, y, 0);
                }
                break;
            case 1:
                if (y3 >= 0) {
                    // Projectiles move 30 px per step and turn into an impact once they pass half
                    // the screen width, less one step. Example: width 240 gives travel up to y3=3
                    // (90 <= 90), and the impact starts at y3=4.
                    if (y3 * 30 <= GameCanvas.width / 2 - 30) {
                        g.drawImage(bulletImages[y2], y3 * 30, y, 0);
                    } else {
                        // colHeights[h] == -1 marks a projectile that has not hit yet. The first
                        // frame past mid-screen starts its impact at frame 0 and resets
                        // effectTimer.
                        if (colHeights[h] == -1) {
                            colHeights[h] = 0;
                            effectTimer = 0;
                        }
                        // h % 4 staggers the impact x position per projectile so that several hits
                        // do not stack on the same pixel.
                        switch (h % 4) {
                            default:
                                break;
                            case 0:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 - 5, y);
                                break;
                            case 1:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 + 3, y);
                                break;
                            case 2:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2, y);
                                break;
                            case 3:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 - 3, y);
                                break;
                        }

                        // Impact frames advance only on even animFrame values, so each frame shows
                        // for two ticks. Capping at 5 holds the effect past its last drawn frame.
                        if (animFrame % 2 == 0) {
                            if (colHeights[h] < 5) {
                                colHeights[h]++;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (y3 >= 0) {
                    g.drawImage(bulletImages[y2], y3 * 30, y, 0);
                }
                break;
            case 3:
                if (y3 >= 0) {
                    drawImageTransformed(g, bulletImages[y2], x - bulletImages[y2].getWidth() - y3 * x2, y, bulletImages[y2].getWidth(), bulletImages[y2].getHeight(), 0, 0, 1);
                }
                break;
            case 4:
                if (y3 >= 0) {
                    if (y3 * 30 <= GameCanvas.width / 2 - 30) {
                        drawImageTransformed(g, bulletImages[y2], GameCanvas.width - y3 * 30 - bulletImages[y2].getWidth(), y, bulletImages[y2].getWidth(), bulletImages[y2].getHeight(), 0, 0, 1);
                    } else {
                        if (colHeights[h] == -1) {
                            colHeights[h] = 0;
                            effectTimer = 0;
                        }
                        switch (h % 4) {
                            default:
                                break;
                            case 0:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 - 8, y);
                                break;
                            case 1:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 + 8, y);
                                break;
                            case 2:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2, y);
                                break;
                            case 3:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 - 5, y);
                                break;
                        }

                        if (animFrame % 2 == 0) {
                            if (colHeights[h] < 5) {
                                colHeights[h]++;
                            }
                        }
                    }
                }
                break;
            case 5:
                if (y3 >= 0) {
                    drawImageTransformed(g, bulletImages[y2], GameCanvas.width - y3 * 30 - bulletImages[y2].getWidth(), y, bulletImages[y2].getWidth(), bulletImages[y2].getHeight(), 0, 0, 1);
                }
                break;
        }
    }

    /**
     * Draws the unit sprite with its anchor at mid-height. Cases 2 and 3 mirror the sprite and
     * shift it left by its own width, minus a few pixels.
     */
    private void drawAnchoredSprite(Graphics g, Image im, int x, int y, int y_) {

        switch (y_) {
            case 0:
                drawImageTransformed(g, im, x, y - 11, 19, 22, 0, 0, 0);
                break;
            case 1:
                drawImageTransformed(g, im, x, y - 15, 30, 30, -19, 0, 0);
                break;
            case 2:
                drawImageTransformed(g, im, x - 17, y - 11, 19, 22, -30, 0, 1);
                break;
            case 3:
                drawImageTransformed(g, im, x - 28, y - 15, 30, 30, 0, 0, 1);
                break;
        }
    }

    /**
     * Picks one of four sub-rectangles of the effect sheet by frame index. Any other index,
     * including 4 and 5, draws nothing.
     */
    private void drawEffectFrame(Graphics g, int y_, int x2, int y2) {
        switch (y_) {
            case 0:
                drawImageTransformed(g, effectImage2, x2 - 12, y2 - 12, 24, 25, 0, -9, 0);
                break;
            case 1:
                drawImageTransformed(g, effectImage2, x2 - 20, y2 - 19, 40, 38, -24, -2, 0);
                break;
            case 2:
                drawImageTransformed(g, effectImage2, x2 - 22, y2 - 20, 44, 40, -64, 0, 0);
                break;
            case 3:
                drawImageTransformed(g, effectImage2, x2 - 19, y2 - 19, 38, 38, -108, 1, 0);
                break;
        }
    }

    /**
     * Returns a jitter value in [x, y) or (-(y-x)+x, x], flipping sign every two frames (animFrame
     * % 4 > 1). With a fixed seed the magnitude is the same every call, so each tile keeps its own
     * offset and only the sign alternates. Requires y > x, or the modulo throws on zero. Example:
     * x=0, y=5 gives 0..4 on frames 2,3 and -4..0 on frames 0,1.
     */
    private int randomOffset(int x, int y, int seed) {

        Random rand = new Random(seed);
        if (animFrame % 4 > 1) {
            // Math.abs of Integer.MIN_VALUE stays negative, so this branch can also yield a value
            // below x.
            return Math.abs(rand.nextInt()) % (y - x) + x;
        } else {
            return -Math.abs(rand.nextInt()) % (y - x) + x;
        }
    }

    private void drawLayer(Graphics g, int x, int y, int y_, int y2, int x_, int h, int y3, int x2) {
        switch (y_) {
            case 0:
                if (y3 >= 0) {
                    g.drawImage(bulletImages[y2], x + y3 * x2, y, 0);
                }
                break;
            case 1:
                if (y3 >= 0) {
                    if (y3 * 30 <= GameCanvas.width / 2 - 30) {
                        g.drawImage(bulletImages[y2], y3 * 30, y, 0);
                    } else {
                        if (colHeights[h] == -1) {
                            colHeights[h] = 0;
                            effectTimer = 0;
                        }
                        drawEffectFrame(g, colHeights[h], x + 30, y);

                        if (animFrame % 2 == 0) {
                            if (colHeights[h] < 5) {
                                colHeights[h]++;
                            }
                        }
                    }
                }
                break;
            case 2:
                // Ground-wide layer: tiles span the full width plus one extra tile starting at
                // i-1, so the jitter never opens a gap at the left edge. It is visible only for 6
                // + cellLimitA steps.
                if (y3 < 6 + cellLimitA && y3 >= 0) {
                    for (byte i = 0; i < GameCanvas.width / bulletImages[y2].getWidth() + 1; i++) {
                        g.drawImage(bulletImages[y2], randomOffset(0, 5, i) + (i - 1) * bulletImages[y2].getWidth(), y + randomOffset(0, 5, i), 0);
                    }
                }
                break;
            case 3:
                if (y3 < attackSteps && y3 >= 0) {
                    // Tiles are placed right-to-left from x and flipped. The count is (width - x)
                    // / tile width, truncated.
                    for (byte i = 0; i < (GameCanvas.width - x) / bulletImages[y2].getWidth(); i++) {
                        drawImageTransformed(g, bulletImages[y2], x - randomOffset(0, 5, i) - (i + 1) * bulletImages[y2].getWidth(), y + randomOffset(0, 5, i) + 5, bulletImages[y2].getWidth(), bulletImages[y2].getHeight(), 0, 0, 1);
                    }
                }
                break;
            case 4:
                if (y3 >= 0) {
                    if (y3 * 30 <= GameCanvas.width / 2 - 30) {
                        drawImageTransformed(g, bulletImages[y2], GameCanvas.width - y3 * 30 - bulletImages[y2].getWidth(), y, bulletImages[y2].getWidth(), bulletImages[y2].getHeight(), 0, 0, 1);
                    } else {
                        if (colHeights[h] == -1) {
                            colHeights[h] = 0;
                            effectTimer = 0;
                        }
                        switch (h % 4) {
                            default:
                                break;
                            case 0:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 - 8, y);
                                break;
                            case 1:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 + 8, y);
                                break;
                            case 2:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2, y);
                                break;
                            case 3:
                                drawEffectFrame(g, colHeights[h], GameCanvas.width / 2 - 5, y);
                                break;
                        }

                        if (animFrame % 2 == 0) {
                            if (colHeights[h] < 5) {
                                colHeights[h]++;
                            }
                        }
                    }
                }
                break;
            case 5:
                if (y3 >= 0) {
                    drawImageTransformed(g, bulletImages[y2], GameCanvas.width - y3 * 30 - bulletImages[y2].getWidth(), y, bulletImages[y2].getWidth(), bulletImages[y2].getHeight(), 0, 0, 1);
                }
                break;
        }
    }

    private void drawRow(Graphics g, int x, int y, int y_, int x2, int y2, int x_, int h, int y3, int x3) {
        switch (y_) {
            case 0:
                // animStep indexes attackData directly, so it is checked against attackSteps, the
                // count of valid steps. The same pattern guards defendData with cellLimitA,
                // bulletDataB with cellLimitC and counterLocus with altExtraSteps.
                if (animStep < attackSteps && animStep >= 0) {
                    // Step codes: -1 draws nothing, 0..3 pick a frame of the head sprite, and 4
                    // and up draw a beam whose source strip is offset by (code-4)*(x_+h).
                    if (attackData[animStep] < 4 && attackData[animStep] != -1) {
                        GameMidlet.drawFrame(g, bulletImages[x3], x, y - bulletImages[x3].getHeight() / 2, x2, y2, attackData[animStep]);
                    } else {
                        // The beam is one head segment of width x_ plus body tiles of width h
                        // repeated to the right screen edge. Example: x=40, h=20 on a 240-wide
                        // screen gives (240-40)/20 = 10 tiles.
                        if (attackData[animStep] >= 4) {
                            drawImageTransformed(g, bulletImages[y3], x, y - bulletImages[y3].getHeight() / 2, x_,
                                    bulletImages[y3].getHeight(), -(attackData[animStep] - 4) * (x_ + h), 0, 0);
                            for (byte i = 0; i < (GameCanvas.width - x) / h; i++) {
                                drawImageTransformed(g, bulletImages[y3], x + i * h + x_,
                                        y - bulletImages[y3].getHeight() / 2, h, bulletImages[y3].getHeight(), -(attackData[animStep] - 4) * (x_ + h) - x_, 0, 0);
                            }
                        }
                    }
                }
                break;
            case 1:
                if (animStep < cellLimitA && animStep >= 0) {
                    // Code 4 restarts the impact effect: colHeights[0] goes back to frame 0 and
                    // then advances one frame every other animFrame until it reaches 5.
                    if (defendData[animStep] == 4) {
                        effectTimer = 0;
                        colHeights[0] = 0;
                    }
                    if (defendData[animStep] != -1) {
                        for (byte i = 0; i < GameCanvas.width / h + 1; i++) {
                            drawImageTransformed(g, bulletImages[y3], h * i, y - bulletImages[y3].getHeight() / 2 + leftPad,
                                    h, bulletImages[y3].getHeight(), -(defendData[animStep] - 3) * (x_ + h) - x_, 0, 0);
                        }
                    }
                    // The impact frame is drawn even on -1 steps, so the effect keeps playing
                    // between beam frames. drawEffectFrame draws nothing for frames 4 and 5, which
                    // ends the effect.
                    drawEffectFrame(g, colHeights[0], GameCanvas.width / 2 + offsetX3, y + offsetY3);
                    if (animFrame % 2 == 0) {
                        if (colHeights[0] < 5) {
                            colHeights[0]++;
                        }
                    }
                }
                break;
            case 2:
                if (animStep < cellLimitC && animStep >= 0) {
                    if (bulletDataB[animStep] < 4 && bulletDataB[animStep] != -1) {
                        // Mirrored version of case 0: the sprite is flipped (last argument 1) and
                        // anchored to the left of x. The strip offset uses (code-3), not (code-4)
                        // as in case 0.
                        drawImageTransformed(g, bulletImages[x3], x - x2, y - bulletImages[x3].getHeight() / 2, x2, y2, (bulletDataB[animStep] - 3) * x2, 0, 1);
                    } else {
                        if (bulletDataB[animStep] >= 4) {
                            drawImageTransformed(g, bulletImages[y3], x - x_, y - bulletImages[x3].getHeight() / 2, x_, bulletImages[y3].getHeight(), -(7 - bulletDataB[animStep]) * (x_ + h) - h, 0, 1);
                            // Mirrored body tiles run leftward from x, so the tile count is x / h
                            // instead of the distance to the right edge.
                            for (byte i = 0; i < x / h; i++) {
                                drawImageTransformed(g, bulletImages[y3], x - i * h - x_, y - bulletImages[x3].getHeight() / 2, h, bulletImages[y3].getHeight(), -(7 - bulletDataB[animStep]) * (x_ + h), 0, 1);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (animStep < altExtraSteps && animStep >= 0) {
                    if (counterLocus[animStep] == 4) {
                        effectTimer = 0;
                        colHeights[0] = 0;
                    }
                    // Unlike case 1, there is no -1 check here, so every step inside altExtraSteps
                    // draws a strip. Code 7 gives a zero strip offset.
                    for (byte i = 0; i < GameCanvas.width / h + 1; i++) {
                        drawImageTransformed(g, bulletImages[y3], h * i, y - bulletImages[y3].getHeight() / 2 + leftPad,
                                h, bulletImages[y3].getHeight(), -(7 - counterLocus[animStep]) * (x_ + h), 0, 1);
                    }
                    drawEffectFrame(g, colHeights[0], GameCanvas.width / 2 + offsetX3, y + offsetY3);
                    if (animFrame % 2 == 0) {
                        if (colHeights[0] < 5) {
                            colHeights[0]++;
                        }
                    }
                }
                break;
            case 4:
                if (animStep < cellLimitA && animStep >= 0) {
                    if (defendData[animStep] != -1) {
                        for (byte i = 0; i < GameCanvas.width / h + 1; i++) {
                            drawImageTransformed(g, bulletImages[y3], h * i, y - bulletImages[y3].getHeight() / 2 + leftPad,
                                    h, bulletImages[y3].getHeight(), -(defendData[animStep] - 3) * (x_ + h) - x_, 0, 0);
                        }
                    }
                }
                break;
            case 5:
                if (animStep < altExtraSteps && animStep >= 0) {
                    if (counterLocus[animStep] != -1) {
                        for (byte i = 0; i < GameCanvas.width / h + 1; i++) {
                            drawImageTransformed(g, bulletImages[y3], h * i, y - bulletImages[y3].getHeight() / 2 + leftPad,
                                    h, bulletImages[y3].getHeight(), -(7 - counterLocus[animStep]) * (x_ + h), 0, 1);
                        }
                    }
                }
                break;
        }
    }
}
