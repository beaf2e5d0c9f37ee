/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
 * hands out draws with MIDP 2.0's Graphics.drawRegion; Nokia's rotations turn counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
                    case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
                    case 90: transform = Sprite.TRANS_ROT270; break;
                    case 180: transform = Sprite.TRANS_ROT180; break;
                    case 270: transform = Sprite.TRANS_ROT90; break;
                    // Combined flip and rotation values draw unturned here, unlike Nokia's
                    // DirectGraphics, which combines them.
                    default: transform = Sprite.TRANS_NONE; break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
