import javax.microedition.lcdui.Graphics;

/** One screen of the game, driven by GameCanvas. */
public interface Screen {
    /**
     * Called on each entry; MenuScreen rebuilds its list here.
     */
    void init();

    void update();

    void paint(Graphics g);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    void releaseImages();
}
