/*
 * Runs the game's title screen: a six-item main menu, an options page and scrolling About and Help
 * pages, kept as one shared instance. init loads the images, starts track 0 if music is on, and
 * reads the About and Help texts from a resource. update counts frame from 0 to 24, and paint uses
 * it to make the arrows pulse. The state field decides both what paint draws and how keyPressed
 * reacts. Confirming Play or Continue does not switch screens here; it sets game.pendingAction and
 * BattleScene fields for the canvas to act on later.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu implements Screen {

    /**
     * Set by the first getInstance call and reused after that.
     */
    static MainMenu instance = null;
    public static Image digitSheet;
    Image mainMenuImage;
    Image titleImage;
    Image buttonsImage;
    /**
     * Main-menu item in the range 0 to 5; keyPressed wraps it at both ends.
     */
    byte selectedItem = 0;
    /**
     * Options row with the cursor: 0 is music and 1 is animation.
     */
    byte subSelection = 0;
    GameCanvas game;
    /**
     * Counts 0 to 24 and starts over; paint only reads frame % 6, so the arrows spend 3 ticks in
     * each position.
     */
    byte frame;
    /**
     * 0 main menu, 1 options, 2 About text, 3 Help text.
     */
    byte state;
    /**
     * Index into lines of the first line shown on the About or Help page.
     */
    int scrollOffset;
    String aboutText;
    String helpText;
    /**
     * Strings produced by GameMidlet.wrapText from aboutText or helpText; null until one of those
     * pages is opened.
     */
    Vector lines;

    public MainMenu(GameCanvas game) {
        this.game = game;
    }

    /**
     * The game passed on later calls is ignored, because the instance made on the first call is
     * returned.
     */
    public static MainMenu getInstance(GameCanvas game) {
        if (instance == null) {
            instance = new MainMenu(game);
        }
        return instance;
    }

    /**
     * buttonsImage is not cleared, so init must run again before state 0 is painted with the other
     * images.
     */
    public void releaseImages() {
        mainMenuImage = null;
        titleImage = null;
        lines = null;
        aboutText = null;
        helpText = null;
    }

    void release() { }

    /**
     * The menu reacts only to key presses, so releases and ticks do nothing.
     */
    public void keyReleased(int keyCode) { }

    public void onTick(int dt) { }

    public void init() {
        // Track 0 starts or resumes only when music is on; SoundPlayer reuses an existing player
        // if one is open.
        if (game.midlet.musicEnabled) {
            game.sound.playTrack((byte)0);
        }
        mainMenuImage = GameMidlet.loadImage(mainMenuImage, "/mainMenu.png");
        titleImage = GameMidlet.loadImage(titleImage, "/title.png");
        buttonsImage = GameMidlet.loadImage(buttonsImage, "/menu.png");
        // Resets the cursor, animation counter, page and scroll, so each visit starts on the first
        // item of the main menu.
        selectedItem = 0;
        frame = 0;
        state = 0;
        scrollOffset = 0;
        // The text resource holds "about=" and "help=" entries, each ending with CRLF
        String text = readResource("/c");
        // Worked example: for "about=Hi\r\nhelp=Keys\r\n", "about=" is at 0 and aboutText is the
        // text from 6 up to the CRLF at 8, "Hi"; "help=" is then found at 10 and helpText is the
        // text from 15 to 19, "Keys".
        int idx = 0;
        idx = text.indexOf("about=", idx);
        aboutText = text.substring(idx + 6, text.indexOf("\r\n", idx));
        // The search for "help=" starts where "about=" was found, so the help entry must come
        // after the about entry in the resource.
        idx = text.indexOf("help=", idx);
        helpText = text.substring(idx + 5, text.indexOf("\r\n", idx));
    }

    /**
     * Copies the resource into memory 1024 bytes at a time and decodes the whole buffer as UTF-8
     * in one step, so a multi-byte character split across reads is still decoded correctly.
     * Returns an empty string if the resource is missing or reading fails.
     */
    public String readResource(String path) {
        String result = "";
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] buf = new byte[1024];
        int readSize;
        try {
            
            InputStream is = getClass().getResourceAsStream(path);
            if (is != null) {
                // read returns -1 at the end of the stream, which ends the loop.
                while ((readSize = is.read(buf)) > 0) {
                    dos.write(buf, 0, readSize);
                }
                byte[] utf8Data = baos.toByteArray();
                result = new String(utf8Data, "UTF-8");     
                is.close();
            }
            dos.close();
            baos.close();
            dos = null;
            baos = null;
            buf = null;
        } catch (Exception e) {
            System.out.println("getTextByUTF Error:" + e.toString());
            dos = null;
            baos = null;
            buf = null;
        }
        return result;
    }

    /**
     * Called once per tick to advance the pulse counter; it also calls BattleScene.fadeIn every
     * tick.
     */
    public void update() {
        if (frame < 24) {
            frame++;
        } else {
            frame = 0;
        }
        BattleScene.fadeIn();
    }

    /**
     * Each state repaints the whole screen: state 0 draws the full background image, and the other
     * states draw a full-screen panel first.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 0:
                g.drawImage(mainMenuImage, 0, 0, 0);
                // The title is centred across the width and placed at one seventh of the height,
                // for example y 29 when the height is 208.
                g.drawImage(titleImage, (GameCanvas.screenWidth - titleImage.getWidth()) / 2, GameCanvas.screenHeight / 7, 0);
                // The 73-by-19 button area is centred with selectedItem passed as its frame; with
                // width 176 and height 208 it sits at x 51, y 156.
                GameMidlet.drawFrame(g, buttonsImage, (GameCanvas.screenWidth - 73) / 2, GameCanvas.screenHeight / 4 * 3, 73, 19, selectedItem);
                // For frames with a remainder of 0 to 2 after dividing by 6, the arrows sit 11 px
                // left of and 2 px right of the buttons; otherwise each moves 2 px further out, so
                // they pulse.
                if (frame % 6 < 3) {
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth - 73) / 2 - 11, GameCanvas.screenHeight / 4 * 3 + 2, MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(), 0, 0, 1);
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth - 73) / 2 + 75, GameCanvas.screenHeight / 4 * 3 + 2, MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(), 0, 0, 0);
                } else {
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth - 73) / 2 - 13, GameCanvas.screenHeight / 4 * 3 + 2, MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(), 0, 0, 1);
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth - 73) / 2 + 77, GameCanvas.screenHeight / 4 * 3 + 2, MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(), 0, 0, 0);
                }
                break;
            case 1:
                GameMidlet.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
                g.setColor(16776960);
                String caption = "Опции";
                // (30 - lineHeight) >> 1 centres the caption in the 30 px header, for example y 8
                // when lineHeight is 14.
                g.drawString(caption, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(caption)) / 2, (30 - GameCanvas.lineHeight) >> 1, 0);
                // Below a 30 px header the height is split into 5 equal rows. Options sit in rows
                // 1 and 3, with blank rows between them. For example, height 208 gives rowHeight 35,
                // and the music row starts at y 65.
                int rowHeight = (GameCanvas.screenHeight - 30) / 5;
                // The highlight bar covers row subSelection * 2 + 1. With rowHeight 35,
                // subSelection 1 selects row 3, which starts at y 30 + 105 = 135.
                GameMidlet.drawPanelPlain(g, 0, 30 + (subSelection * 2 + 1) * rowHeight, GameCanvas.screenWidth - 1, rowHeight);
                g.setColor(BattleScene.textRed, BattleScene.textGreen, BattleScene.textBlue);
                caption = "Музыка";
                // Labels are centred in the left half of the screen and values in the right half,
                // both vertically centred in their row.
                g.drawString(caption, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2, 30 + rowHeight + (rowHeight - GameCanvas.lineHeight) / 2, 0);
                if (this.game.midlet.musicEnabled) {
                    caption = "Да";
                } else {
                    caption = "Нет";
                }
                // The value is centred in the right half, so its x is the left-half centring
                // offset plus screenWidth / 2.
                g.drawString(caption, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2, 30 + rowHeight + (rowHeight - GameCanvas.lineHeight) / 2, 0);
                // Arrows frame the current value 3 px from each side; only the row under the
                // cursor makes them pulse, by 2 px outward.
                if (subSelection == 0) {
                    if (frame % 6 < 3) {
                        BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 - MathUtil.arrowImage.getWidth() - 3, 30 + rowHeight + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 9, 11, 0, 0, 1);
                        g.drawImage(MathUtil.arrowImage, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 + GameCanvas.font.stringWidth(caption) + 3, 30 + rowHeight + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 0);
                    } else {
                        BattleScene.drawImageTransformed(g, MathUtil.arrowImage, -2 + (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 - MathUtil.arrowImage.getWidth() - 3, 30 + rowHeight + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 9, 11, 0, 0, 1);
                        g.drawImage(MathUtil.arrowImage, 2 + (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 + GameCanvas.font.stringWidth(caption) + 3, 30 + rowHeight + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 0);
                    }
                } else {
                    // On the row without the cursor the arrows stay in their resting position.
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 - MathUtil.arrowImage.getWidth() - 3, 30 + rowHeight + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 9, 11, 0, 0, 1);
                    g.drawImage(MathUtil.arrowImage, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 + GameCanvas.font.stringWidth(caption) + 3, 30 + rowHeight + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 0);
                }
                caption = "Анимация";
                g.drawString(caption, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2, 30 + rowHeight * 3 + (rowHeight - GameCanvas.lineHeight) / 2, 0);
                // The animation option reads GameCanvas.animationMode; 0 shows "Да".
                if (GameCanvas.animationMode == 0) {
                    caption = "Да";
                } else {
                    caption = "Нет";
                }
                g.drawString(caption, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2, 30 + rowHeight * 3 + (rowHeight - GameCanvas.lineHeight) / 2, 0);
                // Same arrow logic as the music row, placed in row 3.
                if (subSelection == 1) {
                    if (frame % 6 < 3) {
                        BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 - MathUtil.arrowImage.getWidth() - 3, 30 + rowHeight * 3 + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 9, 11, 0, 0, 1);
                        g.drawImage(MathUtil.arrowImage, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 + GameCanvas.font.stringWidth(caption) + 3, 30 + rowHeight * 3 + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 0);
                    } else {
                        BattleScene.drawImageTransformed(g, MathUtil.arrowImage, -2 + (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 - MathUtil.arrowImage.getWidth() - 3, 30 + rowHeight * 3 + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 9, 11, 0, 0, 1);
                        g.drawImage(MathUtil.arrowImage, 2 + (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 + GameCanvas.font.stringWidth(caption) + 3, 30 + rowHeight * 3 + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 0);
                    }
                } else {
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 - MathUtil.arrowImage.getWidth() - 3, 30 + rowHeight * 3 + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 9, 11, 0, 0, 1);
                    g.drawImage(MathUtil.arrowImage, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(caption)) / 2 + GameCanvas.screenWidth / 2 + GameCanvas.font.stringWidth(caption) + 3, 30 + rowHeight * 3 + (rowHeight - MathUtil.arrowImage.getHeight()) / 2, 0);
                }
                // Icon 0 is drawn at the lower-left corner and icon 1 at the lower-right; the text
                // pages draw only icon 1.
                GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                break;
            case 2:
            case 3:
                GameMidlet.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
                // The colour is saved so the text colour set for the lines does not carry over to
                // the arrows and icon drawn after them.
                int savedColor = g.getColor();
                // Number of text lines that fit: for example, height 208 with lineHeight 14 gives
                // 178/16 = 11 lines.
                int pageRows = (GameCanvas.screenHeight - 30) / (GameCanvas.lineHeight + 2);
                if (lines != null) {
                    g.setColor(BattleScene.textRed, BattleScene.textGreen, BattleScene.textBlue);
                    // Text starts 15 px from the left and top, which matches the screenWidth - 30
                    // wrap width used when the page is opened.
                    int y = 15;
                    // Stops at the page size or at the end of the text; for example, with 20 lines
                    // and scrollOffset 15 only 5 lines are drawn.
                    for (int lineIndex = 0; lineIndex < pageRows && scrollOffset + lineIndex < lines.size(); lineIndex++) {
                        g.drawString((String) lines.elementAt(scrollOffset + lineIndex), 15, y, 0);
                        y += GameCanvas.lineHeight + 2;
                    }
                }
                g.setColor(savedColor);
                // The up and down arrows move 2 px toward the centre on the other half of each
                // 6-frame cycle.
                if (frame % 6 < 3) {
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth - 11) / 2, 2, 11, 9, 0, 0, 3);
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth - 11) / 2, GameCanvas.screenHeight - 11, 11, 9, 0, 0, 5);
                } else {
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth - 11) / 2, 4, 11, 9, 0, 0, 3);
                    BattleScene.drawImageTransformed(g, MathUtil.arrowImage, (GameCanvas.screenWidth - 11) / 2, GameCanvas.screenHeight - 13, 11, 9, 0, 0, 5);
                }
                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                break;
        }
    }

    /**
     * Key handling depends on state. In state 0, keys not listed below are ignored; on the options
     * page, any key other than up, down or -7 toggles the selected option.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            case 0:
                switch (keyCode) {
                    // previous item
                    case -3: case -1: case GameCanvas.KEY_NUM2: case GameCanvas.KEY_NUM4:
                        // Wrapping example: from item 0 the previous-item keys go to item 5.
                        selectedItem--;
                        if (selectedItem < 0) {
                            selectedItem = 5;
                        }
                        break;
                    // next item
                    case -4: case -2: case GameCanvas.KEY_NUM6: case GameCanvas.KEY_NUM8:
                        selectedItem++;
                        if (selectedItem > 5) {
                            selectedItem = 0;
                        }
                        break;
                    // confirm
                    case -6: case -5: case GameCanvas.KEY_NUM5:
                        // Items 0 and 1 set pendingAction to 9 for the canvas, items 2 to 4 open a
                        // page of this screen, and item 5 quits.
                        switch (selectedItem) {
                            case 0:
                                // Music is stopped before the game takes over from the menu.
                                if (this.game.midlet.musicEnabled) {
                                    this.game.sound.stop((byte)0);
                                }
                                this.game.pendingAction = 9;
                                BattleScene.dataId = 100;
                                break;
                            case 1:
                                // The DeviceInfo is created only for this check and dropped right
                                // after. A nonzero result sets reloadPending and leaves BattleScene.dataId
                                // unchanged.
                                GameCanvas.deviceInfo = new DeviceInfo();
                                if (GameCanvas.deviceInfo.check() == 0) {
                                    this.game.pendingAction = 9;
                                    BattleScene.dataId = 100;
                                } else {
                                    GameCanvas.reloadPending = true;
                                    this.game.pendingAction = 9;
                                }
                                GameCanvas.deviceInfo = null;
                                // The music is stopped after the check in either branch.
                                if (this.game.midlet.musicEnabled) {
                                    this.game.sound.stop((byte)0);
                                }
                                break;
                            case 2:
                                // BattleScene.resetFade is called each time another page of this
                                // menu opens.
                                BattleScene.resetFade();
                                state = 1;
                                subSelection = 0;
                                break;
                            case 3:
                                // The scroll offset is reset before the text is wrapped, so the
                                // page opens at its first line.
                                scrollOffset = 0;
                                BattleScene.resetFade();
                                state = 2;
                                // The text is wrapped each time the page opens, because lines is
                                // shared by About and Help and one overwrites the other.
                                lines = GameMidlet.wrapText(aboutText, GameCanvas.screenWidth - 30, GameCanvas.font);
                                break;
                            case 4:
                                scrollOffset = 0;
                                BattleScene.resetFade();
                                state = 3;
                                lines = GameMidlet.wrapText(helpText, GameCanvas.screenWidth - 30, GameCanvas.font);
                                break;
                            case 5:
                                if (this.game.midlet.musicEnabled) {
                                    this.game.sound.stop((byte)0);
                                }
                                // Any exception from quit is caught and ignored, and the menu
                                // stays in state 0.
                                try {
                                    this.game.quit();
                                } catch (Exception e) {
                                }
                                break;
                        }
                        break;
                }
                break;
            case 1:
                // There are only two rows, so both up and down keys just move the cursor to the
                // other row.
                switch (subSelection) {
                    case 0:
                        switch (keyCode) {
                            case -1: case GameCanvas.KEY_NUM2:
                                subSelection = 1;
                                break;
                            case -2: case GameCanvas.KEY_NUM8:
                                subSelection = 1;
                                break;
                            // -7 returns to the main menu and keeps both selectedItem and
                            // subSelection.
                            case -7:
                                state = 0;
                                break;
                            // Any other key toggles music and starts or stops track 0 at once, so
                            // the change is heard while still in the options page.
                            default:
                                this.game.midlet.musicEnabled = !this.game.midlet.musicEnabled;
                                if (this.game.midlet.musicEnabled) {
                                    this.game.sound.playTrack((byte)0);
                                } else {
                                    this.game.sound.stop((byte)0);
                                }
                        }
                        break;
                    case 1:
                        switch (keyCode) {
                            case -1: case GameCanvas.KEY_NUM2:
                                subSelection = 0;
                                break;
                            case -2: case GameCanvas.KEY_NUM8:
                                subSelection = 0;
                                break;
                            case -7:
                                state = 0;
                                break;
                            default:
                                // Any nonzero animationMode becomes 0, and 0 becomes 1.
                                if (GameCanvas.animationMode == 0) {
                                    GameCanvas.animationMode = 1;
                                } else {
                                    GameCanvas.animationMode = 0;
                                }
                        }
                        break;
                }
                break;
            case 2:
            case 3:
                switch (keyCode) {
                    case -3: case -1: case GameCanvas.KEY_NUM2: case GameCanvas.KEY_NUM4:
                        if (lines != null) {
                            scrollOffset--;
                            if (scrollOffset < 0) {
                                scrollOffset = lines.size() - 1;
                            }
                        }
                        break;
                    case -4: case -2: case GameCanvas.KEY_NUM6: case GameCanvas.KEY_NUM8:
                        if (lines != null) {
                            scrollOffset++;
                            if (scrollOffset >= lines.size()) {
                                scrollOffset = 0;
                            }
                        }
                        break;
                    // Any other key leaves the page; lines stays set until the next page is opened
                    // or releaseImages runs.
                    default:
                        state = 0;
                        break;
                }
                break;
        }
    }
    
}
