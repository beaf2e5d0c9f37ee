/*
 * Runs the game's frame loop on its own thread and routes painting, key events and screen changes
 * to whichever Screen object is current. Other code requests a change by setting pendingAction;
 * once per frame the loop dispatches that code to a start method, clears it, then calls update on
 * the current screen. Most start methods release the old screen's images, draw a loading screen
 * through showLoading, then set screenId and init the next screen. screenId is assigned only after
 * showLoading because showLoading overwrites it. Static fields hold the screen size, the layout
 * values from computeLayout and other values kept across screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
        implements Runnable {
    public long lastTick = 0L;

    public byte state = 1;

    public Thread thread;
    public SoundPlayer sound;
    public static int screenWidth;
    public static int screenHeight;
    public static byte tileCols;
    public static byte tileRows;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int charWidth;
    public static int lineHeight;
    public static int charsPerLine;
    public static int moneyGain = 6000;
    public static int xPos;
    public static int yPos;
    public static Font font;
    public static DeviceInfo deviceInfo;
    public static String titleText;
    public static String codeText;
    public static String continueText;
    public static boolean expUnlocked = false;
    public static String sendText;
    public static Vector dialogLines = null;
    public static byte[] saveBuffer;
    public static int animationMode;
    public static boolean reloadPending;
    public static int loadProgress;
    public static int resultType;
    public static int menuFlag;
    public static int money;
    /**
     * Target frame length in milliseconds. run copies it once when the loop starts, so 40 allows
     * at most about 25 frames per second, and a later change takes effect only when a new thread
     * starts.
     */
    int frameDelay = 40;
    Screen screen;
    /**
     * Cleared by pause so that run exits after its current frame. resume sets it again.
     */
    private boolean running = true;


    GameMidlet midlet;
    public String message = "";
    public String caption = "";
    public static boolean flagChar = false;
    public static byte gameMode = 0;

    public static int lastRandom;
    public static int timeLimit = 6000;
    public String pendingText = "";
    /**
     * Id of the current screen as set by the start methods: 1 main menu, 2 loading, 3 info, 4
     * settings form, 5 controls, 6 name form, 7 and 8 story, 9 battle, 10 menu.
     */
    public byte screenId;
    /**
     * Screen change requested for the next frame. It uses the same codes as screenId, plus 0 to
     * reload the current screen; -1 means no request.
     */
    public byte pendingAction = -1;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        this.sound = SoundPlayer.getInstance(this);
        // The intro screen is set before the thread starts, so the loop never sees a null screen.
        // screenWidth and screenHeight are assigned after the thread has started.
        showIntro();
        this.thread = new Thread(this);
        this.thread.start();
        screenWidth = getWidth();
        screenHeight = getHeight();


        // computeLayout reads this font, so layout can only be computed after the canvas has been
        // constructed.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static void computeLayout() {
        // The layout centres a grid of 24-pixel tiles, with the offset depending on whether the
        // tile count is odd. For example, width 176 gives 7 tiles, so mapOffsetX = -24 + (176-168)/2
        // = -20, and tileCols = 3*2+5 = 11.
        if (screenWidth / 24 / 2 == (screenWidth / 24 - 1) / 2) {
            mapOffsetX = -24 + (screenWidth - screenWidth / 24 * 24) / 2;
        } else {
            mapOffsetX = -12 + (screenWidth - screenWidth / 24 * 24) / 2;
        }
        // For example, height 208 gives 8 tiles; 8/2 = 4 differs from 7/2 = 3, so mapOffsetY = -12
        // + (208-192)/2 = -4 and tileRows = 3*2+5 = 11.
        if (screenHeight / 24 / 2 == (screenHeight / 24 - 1) / 2) {
            mapOffsetY = -24 + (screenHeight - screenHeight / 24 * 24) / 2;
        } else {
            mapOffsetY = -12 + (screenHeight - screenHeight / 24 * 24) / 2;
        }
        // Both counts are always odd: the whole-tile count minus one, rounded down to even, plus
        // five.
        tileRows = (byte) ((screenHeight / 24 - 1) / 2 * 2 + 5);
        tileCols = (byte) ((screenWidth / 24 - 1) / 2 * 2 + 5);
        font = font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Measures a two-character sample. If the font reports zero width for it, the measurement
        // is repeated with "AA".
        charWidth = font.stringWidth("Сл");
        lineHeight = font.getHeight();
        if (charWidth == 0)
            charWidth = font.stringWidth("AA");
        // Twenty pixels of width are kept as margin. Because charWidth is measured on two
        // characters, each unit of charsPerLine spans two characters.
        charsPerLine = (screenWidth - 20) / charWidth;
    }

    protected void paint(Graphics g) {
        g.setFont(font);

        // Runs on the event thread. The intro screen is set in the constructor, so screen is
        // non-null from the first paint.
        this.screen.paint(g);
    }

    public void run() {
        int delay = this.frameDelay;

        while (this.running) {
            long frameStart = System.currentTimeMillis();

            // serviceRepaints blocks until the paint finishes, so each frame's drawing completes
            // before its logic runs.
            repaint();
            serviceRepaints();

            processPending();

            long elapsed = System.currentTimeMillis() - frameStart;

            // If a frame took 15 ms with the default delay, the loop sleeps 25 ms. A frame slower
            // than the delay starts the next one at once.
            if (elapsed < delay)
                try {
                    Thread.sleep(delay - elapsed);
                } catch (InterruptedException e) {
                }
        }
    }

    private void processPending() {
        // Codes without a case, such as 2, are simply cleared.
        if (this.pendingAction != -1) {
            switch (this.pendingAction) {
                case 0:
                    reloadScreen();
                    break;

                case 1:
                    startMainMenu();
                    break;

                case 3:
                    startInfo();
                    break;

                case 7:
                    startStoryIntro();
                    break;

                case 8:
                    startStoryCongrats();
                    break;

                case 9:
                    startBattle();
                    break;

                case 10:
                    startMenu();
                    break;
                case 4:
                    showSettingsForm();
                    break;
                case 5:
                    showControls();
                    break;
                case 6:
                    showNameForm();
                    break;


            }
            // The request is cleared only after its handler returns, so a request set during the
            // handler is lost.
            this.pendingAction = -1;
        }
        // Runs every frame on whatever screen is now current, including one initialised just
        // above.
        this.screen.update();
    }

    private void startMenu() {
        if (this.screen != null) this.screen.releaseImages();
        showLoading();

        // showLoading replaced screen and screenId, so the next screen is created and assigned
        // only after it.
        Screen next = MenuScreen.create(this);
        next.init();
        this.screenId = 10;
        this.screen = next;
    }

    private void startBattle() {
        if (this.screen != null) this.screen.releaseImages();
        showLoading();

        Screen next = BattleScene.getInstance(this);
        next.init();
        this.screenId = 9;
        this.screen = next;
    }

    /**
     * Unlike startBattle, this does not release images, show the loading screen or call init.
     */
    public void enterBattle() {
        this.screenId = 9;
        this.screen = BattleScene.getInstance(this);
    }

    public void enterMenu() {
        this.screenId = 10;
        this.screen = MenuScreen.create(this);
    }

    protected void keyPressed(int keyCode) {
        // Keys arrive on the event thread and go to whatever screen is current at that moment.
        this.screen.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        this.screen.keyReleased(keyCode);
    }

    private void reloadScreen() {
        // Saved first because showLoading replaces both screen and screenId.
        Screen current = this.screen;
        byte id = this.screenId;
        if (this.screen != null) this.screen.releaseImages();
        showLoading();
        this.screenId = id;
        // Re-initialises the same screen object, with its id restored.
        current.init();
        this.screen = current;
    }

    private void showIntro() {
        this.screen = IntroScreen.getInstance(this);
        this.screen.init();
    }

    private void startMainMenu() {
        if (this.screen != null) this.screen.releaseImages();
        // Unlike the other start methods, this shows no loading screen.
        this.screenId = 1;
        this.screen = MainMenu.getInstance(this);
        this.screen.init();
    }

    private void startInfo() {
        if (this.screen != null) this.screen.releaseImages();
        showLoading();

        this.screenId = 3;
        this.screen = InfoScreen.getInstance(this);
        this.screen.init();
    }

    private void startStoryIntro() {
        if (this.screen != null) this.screen.releaseImages();
        showLoading();

        this.screenId = 7;
        this.screen = StoryScreen.getInstance(this);
        this.screen.init();
    }

    private void startStoryCongrats() {
        if (this.screen != null) this.screen.releaseImages();
        showLoading();


        // Uses the same StoryScreen instance as startStoryIntro. Only the screenId set before init
        // differs.
        this.screenId = 8;
        this.screen = StoryScreen.getInstance(this);
        this.screen.init();
    }

    public void flush() {
        // Paints synchronously. requestRepaint only queues a paint.
        repaint();
        serviceRepaints();
    }

    public void requestRepaint() {
        repaint();
    }

    public void showLoading() {
        // Draws the InfoScreen once with id 2, forcing the paint to finish. It then releases that
        // screen's images and leaves it as the current screen until the caller replaces it.
        this.screenId = 2;
        this.screen = InfoScreen.getInstance(this);
        this.screen.init();
        repaint();
        serviceRepaints();
        this.screen.releaseImages();
    }

    public void showNameForm() {
        this.screenId = 6;
        SettingsForm nameForm = SettingsForm.getInstance(this);
        nameForm.show();
        // Hands the display to the form, so the canvas is no longer shown while the form is up.
        this.midlet.display.setCurrent(nameForm.form);
    }

    public void showSettingsForm() {
        this.screenId = 4;
        SettingsForm settingsForm = SettingsForm.getInstance(this);
        settingsForm.show();
        this.midlet.display.setCurrent(settingsForm.form);
    }

    public void showControls() {
        if (this.screen != null) this.screen.releaseImages();
        showLoading();

        this.screenId = 5;
        this.screen = InfoScreen.getInstance(this);
        this.screen.init();
    }


    public void resume() {
        this.running = true;
        // A paused loop has ended its thread, so a new one runs the frames.
        if (!this.thread.isAlive()) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public void pause() {
        this.running = false;
    }

    public void quit() {
        pause();
        // Exceptions from either call are ignored. destroyApp itself calls notifyDestroyed again.
        try {
            this.midlet.notifyDestroyed();
            this.midlet.destroyApp(true);
        } catch (Exception e) {
        }
    }
}
