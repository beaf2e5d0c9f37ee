/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image
 * drawing with a flip or a counter-clockwise rotation that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
