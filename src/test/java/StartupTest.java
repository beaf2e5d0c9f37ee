/*
 * Starts GameMidlet in a fresh Phone before each test and stops it afterwards, then plays the game
 * through its intro, music question, story page and main menu. The canvas and menu helpers read
 * the current displayable and its screen again on every call, because the screen object changes as
 * the game moves on. toMenu chains the waits for the intro question, the answer, the story page
 * and the main menu, and most tests begin with it. The last tests call GameMidlet's static text
 * helpers by name, checking line wrapping against font widths and the colours drawn into an
 * offscreen image.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game as a player starts it: intro, music question, main menu and its pages. */
public class StartupTest {
    /**
     * The codes pressed throughout; as toMenu shows, LEFT_SOFT answers the music question with yes
     * and FIRE with no.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    Phone p;

    @Before
    public void start() {
        // A new phone per test, so no test sees another's menu state or settings.
        p = Phone.start("GameMidlet");
    }

    @After
    public void stop() {
        p.stop();
    }

    Object canvas() {
        return p.current();
    }

    Object menu() {
        return p.get(canvas(), "screen");
    }

    /** Waits for the music question, answers it and waits for the main menu. */
    void toMenu(int answer) {
        // The question takes a key only in phase 2 of IntroScreen; the wait gives up after 20
        // seconds.
        p.waitFor(() -> "IntroScreen".equals(p.get(canvas(), "screen").getClass().getName())
                && p.getInt(menu(), "phase") == 2, 20000);
        p.key(answer);
        pastTheStoryPage(p);
    }

    /** The story page follows the music question; a key leaves it for the main menu. */
    static void pastTheStoryPage(Phone p) {
        p.waitScreen(7, 20000);
        p.key(FIRE);
        p.waitScreen(1, 20000);
    }

    void openItem(int index) {
        // The selection starts at 0 and each RIGHT moves it by one, so openItem(2) presses RIGHT
        // twice and checks that item 2 is selected before FIRE opens it.
        for (int i = 0; i < index; i++) {
            p.key(RIGHT);
        }
        assertEquals(index, p.getInt(menu(), "selectedItem"));
        p.key(FIRE);
    }

    @Test
    public void introAsksForMusicThenShowsTheMainMenu() {
        toMenu(LEFT_SOFT);
        assertEquals("MainMenu", menu().getClass().getName());
        assertEquals(Boolean.TRUE, p.get(p.get(canvas(), "midlet"), "musicEnabled"));
        assertNotNull("the menu track plays", p.get(p.get(canvas(), "sound"), "player"));
    }

    @Test
    public void theStoryPageTellsTheBeginningThenAKeyLeadsToTheMainMenu() {
        p.waitFor(() -> "IntroScreen".equals(p.get(canvas(), "screen").getClass().getName())
                && p.getInt(menu(), "phase") == 2, 20000);
        p.key(FIRE);
        p.waitScreen(7, 20000);
        assertTrue(((String) p.get(canvas(), "pendingText")).startsWith("2097 год."));
        // More than three lines shows that the story text was wrapped, not kept as a single line.
        assertTrue(((Vector<?>) p.get(menu(), "introLines")).size() > 3);
        assertNotNull(p.get(menu(), "introImage"));
        p.key(FIRE);
        p.waitFor(() -> p.getInt(canvas(), "screenId") == 1, 5000);
    }

    @Test
    public void fireAnswersTheMusicQuestionWithNo() {
        toMenu(FIRE);
        assertEquals(Boolean.FALSE, p.get(p.get(canvas(), "midlet"), "musicEnabled"));
        assertNull(p.get(p.get(canvas(), "sound"), "player"));
    }

    @Test
    public void optionsToggleMusicAndAnimation() {
        toMenu(LEFT_SOFT);
        openItem(2);
        assertEquals(1, p.getInt(menu(), "state"));
        // The Player is kept before the toggle because the field becomes null afterwards, and only
        // this reference can show that the track was closed.
        Player track = (Player) p.get(p.get(canvas(), "sound"), "player");
        p.key(FIRE);
        assertEquals(Boolean.FALSE, p.get(p.get(canvas(), "midlet"), "musicEnabled"));
        assertNull("the menu track stops", p.get(p.get(canvas(), "sound"), "player"));
        assertEquals("and is closed", Player.CLOSED, track.getState());
        p.key(FIRE);
        assertEquals(Boolean.TRUE, p.get(p.get(canvas(), "midlet"), "musicEnabled"));
        assertNotNull(p.get(p.get(canvas(), "sound"), "player"));
        // DOWN moves to the animation row, where each FIRE changes animationMode, here from 0 to
        // 1.
        p.key(DOWN);
        assertEquals(0, p.getInt("GameCanvas.animationMode"));
        p.key(FIRE);
        assertEquals(1, p.getInt("GameCanvas.animationMode"));
        p.key(RIGHT_SOFT);
        assertEquals(0, p.getInt(menu(), "state"));
    }

    @Test
    public void aboutAndHelpScrollAndReturn() {
        toMenu(FIRE);
        openItem(3);
        assertEquals(2, p.getInt(menu(), "state"));
        // The page length is needed to predict where an upward wrap lands.
        int lines = ((Vector<?>) p.get(menu(), "lines")).size();
        assertTrue(lines > 1);
        p.key(DOWN);
        assertEquals(1, p.getInt(menu(), "scrollOffset"));
        p.key(UP);
        // From offset 1 the first UP reaches 0 and the second wraps to the last line, lines - 1.
        p.key(UP);
        assertEquals("scrolling up from the top wraps to the end", lines - 1, p.getInt(menu(), "scrollOffset"));
        p.key(FIRE);
        assertEquals(0, p.getInt(menu(), "state"));
        // RIGHT from item 3 opens item 4 in state 3, and its offset starting at 0 shows that the
        // previous page's scroll did not carry over.
        p.key(RIGHT);
        p.key(FIRE);
        assertEquals(3, p.getInt(menu(), "state"));
        assertEquals(0, p.getInt(menu(), "scrollOffset"));
        p.key(LEFT_SOFT);
        assertEquals(0, p.getInt(menu(), "state"));
    }

    @Test
    public void aPausedGameRunsAgainOnResume() throws InterruptedException {
        toMenu(FIRE);
        p.call(canvas(), "pause");
        ((Thread) p.get(canvas(), "thread")).join(2000);
        int frame = p.getInt(menu(), "frame");
        p.call(canvas(), "resume");
        p.waitFor(() -> p.getInt(menu(), "frame") != frame, 2000);
    }

    @Test
    public void exitQuitsTheMidlet() {
        toMenu(FIRE);
        // LEFT from the first item wraps to item 5, the last one, which quits.
        p.key(LEFT);
        assertEquals(5, p.getInt(menu(), "selectedItem"));
        // Pressing exit may end the midlet while the press is still being handled, and the
        // resulting AssertionError is ignored; the wait below checks that the game stopped.
        try {
            p.press(FIRE);
        } catch (AssertionError eventsEndWithTheMidlet) {
        }
        p.waitFor(() -> !p.running(), 10000);
    }

    @Test
    public void startUpReadsAAndC() {
        toMenu(FIRE);
        assertTrue(((String) p.get(menu(), "aboutText")).startsWith("Пошаговая тактическая&игра."));
        assertTrue(((String) p.get(menu(), "helpText")).startsWith("Стрелки"));
        // The about text must not contain "help=", while the help text is checked as a separate
        // string.
        assertFalse(((String) p.get(menu(), "aboutText")).contains("help="));
        assertEquals("0000", p.get("GameCanvas.titleText"));
        assertEquals("TEST", p.get("GameCanvas.codeText"));
        assertEquals(" Использовать чит? Стоимость: 1 SMS.", p.get("GameCanvas.continueText"));
        assertEquals(1, p.getInt(p.call(p.cls("IntroScreen"), "getInstance", canvas()), "mode"));
    }

    @Test
    public void wrapTextBreaksAtAmpersandAndWidth() {
        toMenu(FIRE);
        Object font = p.get("GameCanvas.font");
        // An ampersand forces a break and is dropped: "ab&cd" at a width of 140 gives "ab" and
        // "cd".
        Vector<?> lines = (Vector<?>) p.call(p.cls("GameMidlet"), "wrapText", "ab&cd", 140, font);
        assertEquals(2, lines.size());
        assertEquals("ab", lines.elementAt(0));
        assertEquals("cd", lines.elementAt(1));
        String long1 = "Пошаговая тактическая игра для телефона";
        // A width of 60 forces several lines; each must fit within 60, and joining them must give
        // back the input exactly, so no character is lost or added at a break.
        lines = (Vector<?>) p.call(p.cls("GameMidlet"), "wrapText", long1, 60, font);
        assertTrue(lines.size() > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue((String) lines.elementAt(i), ((javax.microedition.lcdui.Font) font).stringWidth((String) lines.elementAt(i)) <= 60);
            joined.append(lines.elementAt(i));
        }
        assertEquals(long1, joined.toString());
    }

    @Test
    public void colouredTextIsWhiteAfterTheMarkerThatEndsItsRedPart() {
        // A black 120×20 image, so any red or white pixel can only come from the drawn text.
        Image image = Image.createImage(120, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 20);
        p.call(p.cls("GameMidlet"), "drawColoredText", g, 0, 0, "ЖЖwЖЖ");
        int[] rgb = new int[120 * 20];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 20);
        Set<Integer> colours = new HashSet<Integer>();
        // The mask drops the alpha byte, so colours compare as plain RGB.
        for (int c : rgb) colours.add(c & 0xFFFFFF);
        assertTrue(colours.contains(0xFF0000));
        assertTrue(colours.contains(0xFFFFFF));
    }
}
