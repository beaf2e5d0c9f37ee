import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// VFX / paint code
public class BattleScene implements GameConstants {
    byte animFrame = 0;
    byte mode = 0;
    Image[] digitImages2;
    Image[] portraitImages;
    Image[] cannonImages;
    Image[] bulletImages;
    int dialogIndex;
    int backBodyIndex;
    int frontTopIndex;
    int backTopIndex;
    int cannonSlot0;
    int cannonSlot1;
    int bulletSlot0;
    int bulletSlot1;
    int bulletSlot2;
    int bulletSlot3;
    int hpWidthUnit;
    int frontSideOffsetX;
    int bannerWidth;
    int backTopOffsetX;
    int backSideOffsetX;
    int backBannerWidth;
    byte state;
    byte commandIndex;
    byte attackType;
    int damage;
    byte animStep2;
    int pos1;
    int pos2;
    int animStep = 0;
    int attackSteps;
    int defendSteps;
    int altExtraSteps;
    int cellLimitC;
    byte[] attackData;
    byte[] defendData;
    byte[] bulletDataB;
    byte[] counterLocus;
    int offsetX1;
    int offsetY1;
    public static int globalState;
    boolean sceneActive;
    byte skillType;
    byte skillY0;
    int[] hitEffectFrames;
    byte effectTick;
    byte bulletType0;
    byte bulletType1;
    byte offsetX0;
    boolean isVictory;


    // Paints the battle scene for the current state
    private void paintByMode(Graphics graphics) {
        // w and h are the screen centre and serve as the origin for every sprite layer in the
        // switch below.
        int w = GameCanvas.screenWidth / 2;
        int h = GameCanvas.screenHeight / 2;
        // Shared by the bullet loops below; its last value is reused after them
        int skillY = 0;

        switch (state) {
            case 0:
                final int LOADING_WIDTH_KEY = 120;
                final int LOADING_HEIGHT_KEY = 25;
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The 120 x 25 panel is centred on screen, and the 100 x 5 track sits 10 pixels
                // inside its top-left corner.
                GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - LOADING_WIDTH_KEY) / 2,
                        (GameCanvas.screenHeight - LOADING_HEIGHT_KEY) / 2,
                        LOADING_WIDTH_KEY, LOADING_HEIGHT_KEY, true);
                graphics.setColor(0x333333);
                graphics.fillRect((GameCanvas.screenWidth - LOADING_WIDTH_KEY) / 2 + 10,
                        (GameCanvas.screenHeight - LOADING_HEIGHT_KEY) / 2 + 10, 100, 5);
                graphics.setColor(0xFFFF00);
                // Each command step adds 5 pixels to the loading bar. The width is capped at the
                // 100-pixel track, reached at commandIndex 20, so a larger commandIndex never
                // draws past the grey background.
                if (commandIndex * 5 > 100) {
                    graphics.fillRect((GameCanvas.screenWidth - LOADING_WIDTH_KEY) / 2 + 10,
                            (GameCanvas.screenHeight - LOADING_HEIGHT_KEY) / 2 + 10, 100, 5);
                } else {
                    graphics.fillRect((GameCanvas.screenWidth - LOADING_WIDTH_KEY) / 2 + 10,
                            (GameCanvas.screenHeight - LOADING_HEIGHT_KEY) / 2 + 10, commandIndex * 5, 5);
                }
                break;

            // State 2 draws only the front body. The transition band appears here only on victory,
            // while state 6 shows it only when isVictory is false.
            case 2:
                drawBackdrop(graphics);
                drawFrontLayer(graphics, w + pos1 + offsetX1, h + pos2 + offsetY1);
                graphics.setColor(0x000000);
                if (isVictory) {
                    drawTransition(graphics, 0, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                }
                break;

            // States 3 and 7 mirror each other. State 3 fires from the front body to the right
            // using slots 0 and 2 and bulletType0, while state 7 fires from the back body to the
            // left using slots 1 and 3 and bulletType1.
            case 3:
                drawBackdrop(graphics);
                drawClouds(graphics, 0);
                drawFrontLayer(graphics, w + pos1 + offsetX1, h + pos2 + offsetY1);

                switch (skillType) {

                    case 0:
                        // cannonSlot0 of -1 means there is no front cannon; the check also keeps
                        // -1 from being used as an index into cannonImages.
                        if (cannonSlot0 != -1) {
                            drawRow(graphics, w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                            + frontSideOffsetX,
                                    h + pos2 + offsetY1 - 23, 0,
                                    20, 20, 12, 4, bulletSlot0, bulletSlot2);
                        }
                        if (frontTopIndex != -1) {
                            drawRow(graphics, w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                            + bannerWidth + hpWidthUnit,
                                    h + pos2 + offsetY1 - 6, 0,
                                    20, 20, 12, 4, bulletSlot0, bulletSlot2);
                        }
                        break;
                    case 1:
                        // Each bullet i starts two steps after the one before it (animStep - i *
                        // 2), and even and odd bullets alternate between -2 and +2 pixels
                        // vertically so neighbouring shots do not overlap.
                        for (byte i = 0; i < bulletType0; ++i) {
                            if (i % 2 == 0) {
                                skillY = -2;
                            } else {
                                skillY = 2;
                            }
                            if (cannonSlot0 != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                + frontSideOffsetX,
                                        h + pos2 + offsetY1 - 32 + skillY, 0,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                            }
                            if (frontTopIndex != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                + bannerWidth + hpWidthUnit,
                                        h + pos2 + offsetY1 - 9 + skillY, 0,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                            }
                        }

                        // The muzzle flash shows only while animStep is in the range 0 to twice
                        // the bullet count, so it stops once the last staggered bullet has been
                        // released.
                        if (animStep >= 0 && animStep <= bulletType0 * 2) {
                            if (cannonSlot0 != -1) {
                                // animFrame % 4 is at least 1 on three frames of every four, so
                                // anchor 0 is drawn three times as often as anchor 1, giving a
                                // flicker rather than a steady flash.
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            h + pos2 + offsetY1 - 28, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                    + hpWidthUnit + 5,
                                            h + pos2 + offsetY1 - 28, 1);
                                }
                            }
                            if (frontTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    // The top-slot flash uses skillY from the loop above, which
                                    // holds the value from the last bullet: -2 when bulletType0 is
                                    // odd, 2 when it is even, and 0 when bulletType0 is zero or
                                    // less.
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                    + bannerWidth + hpWidthUnit - 3,
                                            h + pos2 + offsetY1 - 5 + skillY, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                    + bannerWidth + hpWidthUnit - 3,
                                            h + pos2 + offsetY1 - 5 + skillY, 1);
                                }
                            }

                        }
                        break;
                    case 2:
                        // Bullets are staggered four steps apart, and the last argument grows four
                        // times as fast as the step, e.g. bullet 1 at animStep 6 gets step 2 and
                        // value 8.
                        for (byte i = 0; i < bulletType0; ++i) {
                            if (cannonSlot0 != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                + frontSideOffsetX,
                                        h + pos2 + offsetY1 - 13 - bulletImages[bulletSlot0].getWidth() / 2, 0,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                            if (frontTopIndex != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                + bannerWidth + hpWidthUnit,
                                        h + pos2 + offsetY1 - bulletImages[bulletSlot0].getWidth() / 2, 0,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                        }
                        // The flash window stays at twice the bullet count even though bullets
                        // here start four steps apart, so the flash can end before the later
                        // bullets are released.
                        if (animStep >= 0 && animStep <= bulletType0 * 2) {
                            if (cannonSlot0 != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            h + pos2 + offsetY1 - 22, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            h + pos2 + offsetY1 - 22, 1);
                                }
                            }
                            if (frontTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                    + bannerWidth + hpWidthUnit - 3,
                                            h + pos2 + offsetY1 - 5, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                    + bannerWidth + hpWidthUnit - 3,
                                            h + pos2 + offsetY1 - 5, 1);
                                }
                            }
                        }
                        break;
                    case 3:
                        // Even bullets fan downward and odd ones upward by 3 pixels per step,
                        // capped at bulletType0 / 2 * 3. For example, with bulletType0 = 6 the cap
                        // is 9, so bullet 0 at animStep 5 sits 9 pixels below the lane, not 15.
                        for (byte i = 0; i < bulletType0; ++i) {
                            int skillY1;
                            if (i % 2 == 0) {
                                if (bulletType0 / 2 < animStep - i) {
                                    skillY1 = bulletType0 / 2 * 3;
                                } else {
                                    skillY1 = (animStep - i) * 3;
                                }
                            } else {
                                if (bulletType0 / 2 < animStep - i) {
                                    // The minus sign applies to bulletType0 before the division;
                                    // for a non-negative count the result equals the negated cap,
                                    // because integer division truncates toward zero.
                                    skillY1 = -bulletType0 / 2 * 3;
                                } else {
                                    skillY1 = -(animStep - i) * 3;
                                }
                            }
                            if (cannonSlot0 != -1) {
                                drawLayer(graphics, w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                + frontSideOffsetX,
                                        h + pos2 + offsetY1 - 13 + skillY1 - bulletImages[bulletSlot0].getWidth() / 2,
                                        0,
                                        bulletSlot0, bulletSlot2, i, animStep - i,
                                        (animStep - i) * 2);
                            }
                            if (frontTopIndex != -1) {
                                drawLayer(graphics, w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                + bannerWidth + hpWidthUnit,
                                        h + pos2 + offsetY1 + skillY1 - bulletImages[bulletSlot0].getWidth() / 2,
                                        0,
                                        bulletSlot0, bulletSlot2, i, animStep - i,
                                        (animStep - i) * 2);
                            }
                        }
                        // This skill releases one bullet per step, so the flash window is
                        // bulletType0 steps rather than twice that.
                        if (animStep >= 0 && animStep <= bulletType0) {
                            if (cannonSlot0 != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            h + pos2 + offsetY1 - 22, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            h + pos2 + offsetY1 - 22, 1);
                                }
                            }
                            if (frontTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                    + bannerWidth + hpWidthUnit - 3,
                                            h + pos2 + offsetY1 - 5, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            w + pos1 + offsetX1 + portraitImages[frontTopIndex].getWidth()
                                                    + bannerWidth + hpWidthUnit - 3,
                                            h + pos2 + offsetY1 - 5, 1);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The transition band is drawn after the effects so it lies on top of them.
                drawTransition(graphics, 1, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                break;
            // States 4 and 8 draw the incoming shots on the receiving side. attackType 3 uses
            // different lane modes and leaves out offsetX1 and offsetY1, so those bullets do not
            // follow the body's shake offset.
            case 4:
                drawBackdrop(graphics);
                switch (skillType) {
                    case 0:
                        drawBackLayer(graphics, w + pos1 + offsetX0 + offsetX1, h + pos2 + offsetY1);
                        if (attackType == 3) {
                            drawRow(graphics, w + pos1, h + pos2, 4, 20, 20, 12, 4, bulletSlot0, bulletSlot2);
                        } else {
                            drawRow(graphics, w + pos1, h + pos2, 1, 20, 20, 12, 4, bulletSlot0, bulletSlot2);
                        }
                        break;
                    case 1:
                    case 3:
                        drawBackLayer(graphics, w + pos1 + offsetX0 + offsetX1, h + pos2 + offsetY1);
                        for (byte i = 0; i < bulletType0; ++i) {
                            // For skillType 1, bullets cycle through three fixed heights (-8, 1,
                            // 10) by i % 3. For skillType 3 they fan out the same way as in state
                            // 3.
                            if (skillType == 1) {
                                switch (i % 3) {
                                    case 0:
                                        skillY = -8;
                                        break;
                                    case 1:
                                        skillY = 1;
                                        break;
                                    case 2:
                                        skillY = 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (i % 2 == 0) {
                                if (bulletType0 / 2 < animStep - i) {
                                    skillY = bulletType0 / 2 * 3;
                                } else {
                                    skillY = (animStep - i) * 3;
                                }
                            } else {
                                if (bulletType0 / 2 < animStep - i) {
                                    skillY = -bulletType0 / 2 * 3;
                                } else {
                                    skillY = -(animStep - i) * 3;
                                }
                            }
                            if (attackType == 3) {
                                if (cannonSlot0 != -1) {
                                    drawLaneSprite(graphics, w + pos1 + offsetX0,
                                            h + pos2 - 12 + skillY, 2,
                                            bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                                }
                                if (frontTopIndex != -1) {
                                    drawLaneSprite(graphics, w + pos1 + offsetX0,
                                            h + pos2 - 9 + skillY, 2,
                                            bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                                }
                            } else {
                                if (cannonSlot0 != -1) {
                                    drawLaneSprite(graphics, w + pos1 + offsetX1 + offsetX0,
                                            h + pos2 + offsetY1 - 12 + skillY, 1,
                                            bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                                }
                                if (frontTopIndex != -1) {
                                    drawLaneSprite(graphics, w + pos1 + offsetX1 + offsetX0,
                                            h + pos2 + offsetY1 - 9 + skillY, 1,
                                            bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                                }
                            }
                        }
                        break;
                    case 2:
                        drawBackLayer(graphics, w + pos1 + offsetX0 + offsetX1, h + pos2 + offsetY1);
                        for (byte i = 0; i < bulletType0; ++i) {
                            if (attackType == 3) {
                                drawLaneSprite(graphics, w + pos1 + offsetX0, h + pos2 - 9, 2,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            } else {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 + offsetX0, h + pos2 + offsetY1 - 9, 1,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                        }
                        break;
                    // Case 4 plays two tracks by percent of screen width: defendData places the
                    // back body and attackData places the front body. A value of 0 or less hides
                    // the body for that step.
                    case 4:
                        // Outside the defendData range, the back body goes back to its normal
                        // position near the centre.
                        if (animStep < defendSteps && animStep >= 0) {
                            if (defendData[animStep] > 0) {
                                drawBackLayer(graphics, defendData[animStep] * GameCanvas.screenWidth / 100, h);
                            }
                        } else {
                            drawBackLayer(graphics, w + pos1, h + pos2);
                        }
                        if (animStep < attackSteps && animStep >= 0 && attackData[animStep] > 0) {
                            drawFrontLayer(graphics, attackData[animStep] * GameCanvas.screenWidth / 100, h);
                        }
                        // Hit effects are armed once, at step 7 and step 8; -1 marks an effect
                        // that has not started yet. Once a frame counter reaches 5 it stops
                        // drawing, and it is not re-armed while it stays at 5.
                        if (animStep == 7 && hitEffectFrames[0] == -1) {
                            hitEffectFrames[0] = 0;
                            effectTick = 0;
                        }
                        if (animStep == 8 && hitEffectFrames[1] == -1) {
                            hitEffectFrames[1] = 0;
                            effectTick = 0;
                        }
                        if (hitEffectFrames[0] >= 0 && hitEffectFrames[0] < 5) {
                            // defendData is indexed by animStep without a bounds check, so while
                            // an effect is still playing animStep must stay below defendData's
                            // length.
                            drawEffectFrame(graphics, hitEffectFrames[0],
                                    defendData[animStep] * GameCanvas.screenWidth / 100, h - 5);
                            // The effect frame advances only on even animFrame values, so each of
                            // the 5 frames stays on screen for about two ticks.
                            if (animFrame % 2 == 0 && hitEffectFrames[0] < 5) ++hitEffectFrames[0];
                        }
                        if (hitEffectFrames[1] >= 0 && hitEffectFrames[1] < 5) {
                            drawEffectFrame(graphics, hitEffectFrames[1],
                                    defendData[animStep] * GameCanvas.screenWidth / 100 + 5, h + 5);
                            if (animFrame % 2 == 0 && hitEffectFrames[1] < 5) ++hitEffectFrames[1];
                        }
                        break;
                    default:
                        break;
                }
                drawTransition(graphics, 0, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                break;
            case 5:
                drawBackdrop(graphics);
                drawBackLayer(graphics, w + pos1, h + pos2);
                // The damage figure is roughly centred by allowing 4 pixels per digit, and it
                // rises as animStep2 grows.
                GameMidlet.drawDigits(graphics,
                        String.valueOf(damage),
                        w - String.valueOf(damage).length() * 4,
                        h - digitImages2[backBodyIndex].getHeight() / 2 + 10 - animStep2);
                break;
            case 6:
                drawBackdrop(graphics);
                drawBackLayer(graphics, w, h);
                if (!isVictory) {
                    drawTransition(graphics, 0, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                }
                break;
            case 7:
                drawBackdrop(graphics);
                drawClouds(graphics, 1);
                drawBackLayer(graphics, w + pos1 + offsetX1, h + pos2 + offsetY1);

                // In the mirrored states 7 and 8, skillY0 plays the role that skillType plays in
                // states 3 and 4.
                switch (skillY0) {
                    case 0:
                        if (cannonSlot1 != -1) {
                            drawRow(graphics, w + pos1 + offsetX1 - backSideOffsetX - cannonImages[cannonSlot1].getWidth(),
                                    h + pos2 + offsetY1 - 23, 2,
                                    20, 20, 12, 4, bulletSlot1, bulletSlot3);
                        }
                        if (backTopIndex != -1) {
                            drawRow(graphics, w + pos1 + offsetX1 - backBannerWidth - backTopOffsetX
                                            - portraitImages[backTopIndex].getWidth(),
                                    h + pos2 + offsetY1 - 6, 2,
                                    20, 20, 12, 4, bulletSlot1, bulletSlot3);
                        }
                        break;
                    case 1:
                        for (byte i = 0; i < bulletType1; ++i) {
                            if (i % 2 == 0) {
                                skillY = -2;
                            } else {
                                skillY = 2;
                            }
                            if (cannonSlot1 != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth()
                                                - backSideOffsetX,
                                        h + pos2 + offsetY1 - 22 + skillY, 3,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                            }
                            if (backTopIndex != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                - backBannerWidth - backTopOffsetX,
                                        h + pos2 + offsetY1 - 9 + skillY, 3,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                            }
                        }

                        // The cannon flash here adds skillY, so it takes the vertical offset left
                        // from the last bullet in the loop above.
                        if (animStep >= 0 && animStep <= bulletType1 * 2) {
                            if (cannonSlot1 != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth() - backTopOffsetX,
                                            h + pos2 + offsetY1 - 20 + skillY, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth() - backTopOffsetX,
                                            h + pos2 + offsetY1 - 20 + skillY, 3);
                                }
                            }
                            if (backTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                    - backBannerWidth - backTopOffsetX,
                                            h + pos2 + offsetY1 - 5 + skillY, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                    - backBannerWidth - backTopOffsetX,
                                            h + pos2 + offsetY1 - 5 + skillY, 3);
                                }
                            }

                        }
                        break;
                    case 2:
                        for (byte i = 0; i < bulletType1; ++i) {
                            if (cannonSlot1 != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth()
                                                - backBannerWidth - backTopOffsetX,
                                        h + pos2 + offsetY1 - 22, 3,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                            if (backTopIndex != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                - backBannerWidth - backTopOffsetX,
                                        h + pos2 + offsetY1 - 9, 3,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                        }
                        // No loop in this case sets skillY, so the flash uses whatever value
                        // skillY had from its declaration, which is 0.
                        if (animStep >= 0 && animStep <= bulletType1 * 2) {
                            if (cannonSlot1 != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth() - backTopOffsetX,
                                            h + pos2 + offsetY1 - 20 + skillY, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth() - backTopOffsetX,
                                            h + pos2 + offsetY1 - 20 + skillY, 3);
                                }
                            }
                            if (backTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                    - backBannerWidth - backTopOffsetX,
                                            h + pos2 + offsetY1 - 5 + skillY, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                    - backBannerWidth - backTopOffsetX,
                                            h + pos2 + offsetY1 - 5 + skillY, 3);
                                }
                            }
                        }
                        break;
                    case 3:
                        for (byte i = 0; i < bulletType1; ++i) {
                            int skillY1;
                            if (i % 2 == 0) {
                                if (bulletType1 / 2 < animStep - i) {
                                    skillY1 = bulletType1 / 2 * 3;
                                } else {
                                    skillY1 = (animStep - i) * 3;
                                }
                            } else {
                                if (bulletType1 / 2 < animStep - i) {
                                    skillY1 = -bulletType1 / 2 * 3;
                                } else {
                                    skillY1 = -(animStep - i) * 3;
                                }
                            }
                            if (cannonSlot1 != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth()
                                                - backSideOffsetX,
                                        h + pos2 + offsetY1 - 13 + skillY1 - bulletImages[bulletSlot1].getWidth() / 2,
                                        3,
                                        bulletSlot1, bulletSlot3, i, animStep - i,
                                        (animStep - i) * 2);
                            }
                            if (backTopIndex != -1) {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                - backTopOffsetX - backBannerWidth,
                                        h + pos2 + offsetY1 + skillY1 - bulletImages[bulletSlot1].getWidth() / 2,
                                        3,
                                        bulletSlot1, bulletSlot3, i, animStep - i,
                                        (animStep - i) * 2);
                            }
                        }
                        // The cannon flash here is placed with backSideOffsetX and has no skillY
                        // term, unlike cases 1 and 2.
                        if (animStep >= 0 && animStep <= bulletType1) {
                            if (cannonSlot1 != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth() - backSideOffsetX,
                                            h + pos2 + offsetY1 - 20, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - cannonImages[cannonSlot1].getWidth() - backSideOffsetX,
                                            h + pos2 + offsetY1 - 20, 3);
                                }
                            }
                            if (backTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                    - backBannerWidth - backTopOffsetX,
                                            h + pos2 + offsetY1 - 5, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            w + pos1 + offsetX1 - portraitImages[backTopIndex].getWidth()
                                                    - backBannerWidth - backTopOffsetX,
                                            h + pos2 + offsetY1 - 5, 3);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                drawTransition(graphics, 1, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                break;
            case 8:
                drawBackdrop(graphics);
                // Bodies swap roles compared with state 4: the front layer receives, and offsetX0
                // is subtracted because the direction is mirrored.
                switch (skillY0) {
                    case 0:
                        drawFrontLayer(graphics, w + pos1 - offsetX0 + offsetX1, h + pos2 + offsetY1);
                        if (attackType == 3) {
                            drawRow(graphics, w + pos1, h + pos2, 5, 20, 20, 12, 4, bulletSlot1, bulletSlot3);
                        } else {
                            drawRow(graphics, w + pos1, h + pos2, 3, 20, 20, 12, 4, bulletSlot1, bulletSlot3);
                        }
                        break;
                    case 1:
                    case 3:
                        // The y coordinate here adds offsetX1, not offsetY1, so the body follows
                        // the horizontal shake offset on both axes.
                        drawFrontLayer(graphics, w + pos1 - offsetX0 + offsetX1, h + pos2 + offsetX1);
                        for (byte i = 0; i < bulletType1; ++i) {
                            // skillY0 can only be 1 or 3 inside this case, so the three-height
                            // branch never runs and every bullet takes the fan-out path.
                            if (skillY0 == 0) {
                                switch (i % 3) {
                                    case 0:
                                        skillY = -8;
                                        break;
                                    case 1:
                                        skillY = 1;
                                        break;
                                    case 2:
                                        skillY = 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (i % 2 == 0) {
                                if (bulletType1 / 2 < animStep - i) {
                                    skillY = bulletType1 / 2 * 3;
                                } else {
                                    skillY = (animStep - i) * 3;
                                }
                            } else {
                                if (bulletType1 / 2 < animStep - i) {
                                    skillY = -bulletType1 / 2 * 3;
                                } else {
                                    skillY = -(animStep - i) * 3;
                                }
                            }
                            if (attackType == 3) {
                                if (cannonSlot1 != -1) {
                                    drawLaneSprite(graphics, w + pos1 + offsetX1 - offsetX0,
                                            h + pos2 + offsetY1 - 12 + skillY, 5,
                                            bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                                }
                                if (backTopIndex != -1) {
                                    drawLaneSprite(graphics, w + pos1 + offsetX1 - offsetX0,
                                            h + pos2 + offsetY1 - 9 + skillY, 5,
                                            bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                                }
                            } else {
                                if (cannonSlot1 != -1) {
                                    drawLaneSprite(graphics, w + pos1 + offsetX1 - offsetX0,
                                            h + pos2 + offsetY1 - 12 + skillY, 4,
                                            bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                                }
                                if (backTopIndex != -1) {
                                    drawLaneSprite(graphics, w + pos1 + offsetX1 - offsetX0,
                                            h + pos2 + offsetY1 - 9 + skillY, 4,
                                            bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                                }
                            }
                        }
                        break;
                    case 2:
                        drawFrontLayer(graphics, w + pos1 - offsetX0 + offsetX1, h + pos2 + offsetX1);
                        for (byte i = 0; i < bulletType1; ++i) {
                            if (attackType == 3) {
                                drawLaneSprite(graphics, w + pos1 - offsetX0, h + pos2 - 9, 5,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            } else {
                                drawLaneSprite(graphics, w + pos1 + offsetX1 - offsetX0, h + pos2 + offsetY1 - 9, 4,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                        }
                        break;
                    // The counter tracks are mirrored by placing bodies at (100 - value) percent
                    // of the width, e.g. a value of 25 on a 240-pixel screen gives x = 180.
                    case 4:
                        if (animStep < cellLimitC && animStep >= 0) {
                            if (counterLocus[animStep] > 0) {
                                drawFrontLayer(graphics, (100 - counterLocus[animStep]) * GameCanvas.screenWidth / 100, h);
                            }
                        } else {
                            drawFrontLayer(graphics, w, h);
                        }
                        if (animStep < altExtraSteps && animStep >= 0 && bulletDataB[animStep] > 0) {
                            drawBackLayer(graphics, (100 - bulletDataB[animStep]) * GameCanvas.screenWidth / 100, h);
                        }
                        if (animStep == 7 && hitEffectFrames[0] == -1) {
                            hitEffectFrames[0] = 0;
                            effectTick = 0;
                        }
                        if (animStep == 8 && hitEffectFrames[1] == -1) {
                            hitEffectFrames[1] = 0;
                            effectTick = 0;
                        }
                        if (hitEffectFrames[0] >= 0 && hitEffectFrames[0] < 5) {
                            // counterLocus is indexed without a bounds check, so animStep must
                            // stay below its length while an effect is playing.
                            drawEffectFrame(graphics, hitEffectFrames[0],
                                    (100 - counterLocus[animStep]) * GameCanvas.screenWidth / 100, h - 5);
                            if (animFrame % 2 == 0 && hitEffectFrames[0] < 5) ++hitEffectFrames[0];
                        }
                        if (hitEffectFrames[1] >= 0 && hitEffectFrames[1] < 5) {
                            drawEffectFrame(graphics, hitEffectFrames[1],
                                    (100 - counterLocus[animStep]) * GameCanvas.screenWidth / 100 + 5, h + 5);
                            if (animFrame % 2 == 0 && hitEffectFrames[1] < 5) ++hitEffectFrames[1];
                        }
                        break;
                    default:
                        break;
                }
                drawTransition(graphics, 0, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                break;
            case 9:
                drawBackdrop(graphics);
                drawFrontLayer(graphics, w + pos1, h + pos2);
                GameMidlet.drawDigits(graphics,
                        String.valueOf(damage),
                        w - String.valueOf(damage).length() * 4,
                        h - digitImages2[dialogIndex].getHeight() / 2 + 10 - animStep2);
                break;
            default:
                break;
        }
        // Health bars are left out of the loading state 0 and of state 1, and are drawn last so
        // they appear over the scene.
        if (state != 0 && state != 1) {
            drawHealthBars(graphics);
        }
        // The corner icon is drawn in every state except loading, 10 pixels from the right edge
        // and 8 from the bottom.
        if (state != 0) {
            GameMidlet.drawCornerIcon(graphics, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
        }
    }

}
