import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/**
 * The campaign after the prologue, played through the running game: the name form, the hub
 * (MenuScreen) and its missions, a won and a lost mission, and the ending. Battles are won or lost
 * by downing the units, the way BattleTest ends the prologue.
 */
public class CampaignTest {
    /**
     * Key codes shared with BattleTest, so both tests press the same keys.
     */
    static final int FIRE = BattleTest.FIRE, DOWN = BattleTest.DOWN, UP = BattleTest.UP;
    final BattleTest battle = new BattleTest();
    Phone p;
    Object canvas;

    @After
    public void stop() {
        battle.stop();
    }

    Object hub() {
        return p.get(canvas, "screen");
    }

    int screenId() {
        return p.getInt(canvas, "screenId");
    }

    Object[] units(String side) {
        return (Object[]) p.get("BattleScene." + side);
    }

    int[] entries() {
        // The hub's array can be longer than the entries in use, and only the first entryCount
        // count. An array of 8 with entryCount 5 gives 5 entries.
        return Arrays.copyOf((int[]) p.get(hub(), "entries"), p.getInt(hub(), "entryCount"));
    }

    /** The missions the hub offers, in its order. */
    int[] offered() {
        // Missions are the non-negative entries. The other items are stored as minus the screen
        // they open, which is what openFromHub matches against.
        return Arrays.stream(entries()).filter(e -> e >= 0).toArray();
    }

    /** Moves the hub's cursor to the entry for this screen and opens it. */
    void openFromHub(int screen) {
        while (entries()[p.getInt(hub(), "cursor")] != -screen) p.key(DOWN);
        p.key(FIRE);
    }

    /** The battle that is starting, past its opening dialog and objective banner: the first player phase. */
    Object toPlayerPhase() {
        // 30 s covers the scene loading before sceneState first reaches 2.
        p.waitFor(() -> screenId() == 9 && p.getInt(hub(), "sceneState") == 2, 30000);
        Object scene = hub();
        // The battle helpers act on battle.scene, so it is set before the opening dialog is
        // played.
        battle.scene = scene;
        battle.playDialog(null);
        battle.closeBanner();
        return scene;
    }

    /**
     * Plays the battle that is starting to its result: the opening dialog, then the first wave
     * down, the rally dialog and the rest down (won), or the party down (lost). Returns on the
     * result message.
     */
    void play(boolean win) {
        Object scene = toPlayerPhase();
        // Enemies [0, first) form the first wave and [first, all) the rest. firstWaveCount is read
        // from the scene, the total from BattleScene's statics.
        int first = p.getInt(scene, "firstWaveCount"), all = p.getInt("BattleScene.enemyCount");
        if (win) {
            for (int i = 0; i < first; i++) p.set(units("enemyUnits")[i], "state", 50);
            // With the first wave down the scene returns to sceneState 2, where the rally dialog
            // plays; the rest are downed only after it.
            p.waitFor(() -> p.getInt(scene, "sceneState") == 2, 5000);
            battle.playDialog(null);
            for (int i = first; i < all; i++) p.set(units("enemyUnits")[i], "state", 50);
        } else {
            // Downing every pilot in the party loses the mission.
            for (int i = 0; i < p.getInt("BattleScene.partySize"); i++) p.set(units("playerUnits")[i], "state", 50);
        }
        // The result message is checked once sceneState reaches 9; its first line tells a win from
        // a loss.
        p.waitFor(() -> p.getInt(scene, "sceneState") == 9, 5000);
        assertEquals(win ? "Миссия пройдена!" : "Миссия провалена!", ((Vector<?>) p.get(scene, "messageLines")).elementAt(0));
        // FIRE leaves the result message, so callers continue from what follows it.
        p.key(FIRE);
    }

    /** A new game with the prologue won and the pilot's name given: the hub, after the name form. */
    void toHub() {
        p = Phone.start("GameMidlet");
        battle.p = p;
        BattleTest.newGame(p);
        // Taken while the game shows the canvas; the name Form later replaces it as current.
        canvas = p.current();
        play(true);
        // the canvas clears its request after showing the form; a command before that is lost
        p.waitFor(() -> p.current() instanceof Form && p.getInt(canvas, "pendingAction") == -1, 10000);
        // The name form is shown while screenId is 6.
        assertEquals(6, screenId());
        p.call(p.get("SettingsForm.instance.nameField"), "setString", "Рэй");
        p.command("Да");
        // Waits for the hub, which every later step starts from.
        p.waitScreen(10, 10000);
    }

    /** The hub's first entry: the next story mission. */
    void playNext(boolean win) {
        // FIRE opens whatever the cursor is on, which relies on the cursor starting on the first
        // entry.
        p.key(FIRE);
        play(win);
        p.waitScreen(10, 10000);
    }

    @Test
    public void theProloguesEndAsksForTheNameOnceAndTheHubOffersMissionZero() {
        toHub();
        assertEquals("Рэй", p.get("MenuScreen.charName"));
        assertEquals("Пролог окончен", p.get(hub(), "resultLine"));
        // Ten more frames without leaving the hub show that the name is not asked for again.
        p.frames(10);
        assertEquals("the name is asked once", 10, screenId());
        assertArrayEquals("below the missions: rating, controls, music, main menu", new int[] {0, -3, -5, -4, -1}, entries());
    }

    @Test
    public void theHubStartsMissionZeroWithItsTwoPilots() {
        toHub();
        p.key(FIRE);
        p.waitFor(() -> screenId() == 9 && p.getInt(hub(), "sceneState") == 2, 30000);
        assertEquals(0, p.getInt("BattleScene.dataId"));
        assertEquals(2, p.getInt("BattleScene.partySize"));
        assertEquals("Рекс", p.get(units("playerUnits")[0], "name"));
        assertEquals("Камю", p.get(units("playerUnits")[1], "name"));
        battle.scene = hub();
        battle.playDialog(null);
        assertEquals("both pilots appear", 0, p.getInt(units("playerUnits")[1], "state"));
    }

    @Test
    public void aWonMissionIsRecordedAndTheNextOneOffered() {
        toHub();
        playNext(true);
        assertEquals("Миссия пройдена!", p.get(hub(), "resultLine"));
        assertEquals("mission 0 opens the first side mission", Boolean.TRUE, p.get(hub(), "newMissionShown"));
        assertArrayEquals(new int[] {2, 11}, offered());
        playNext(true);
        assertEquals(Boolean.FALSE, p.get(hub(), "newMissionShown"));
        assertArrayEquals(new int[] {3, 11}, offered());
        assertTrue(((Vector<?>) p.get("MenuScreen.storyCleared")).contains("2"));
    }

    @Test
    public void aLostMissionIsOfferedAgain() {
        toHub();
        playNext(true);
        playNext(false);
        assertEquals("Миссия провалена!", p.get(hub(), "resultLine"));
        assertArrayEquals(new int[] {2, 11}, offered());
    }

    @Test
    public void aLostMissionPaysForTheCheapestItemInTheShopButNotForADearerOne() {
        toHub();
        playNext(false);
        // Both pilots fell, yet the lost mission still pays 2.
        assertEquals("both pilots fell", "Награда 2, деньги 2", p.get(hub(), "rewardLine"));
        p.key(FIRE);
        Object scene = toPlayerPhase();
        // FIRE opens the scene's menu; the loop below walks it to "Маг-н".
        p.key(FIRE);
        while (!"Маг-н".equals(((String[]) p.get(scene, "menuLabels"))[p.getInt(scene, "menuCursor")])) p.key(DOWN);
        p.keys(FIRE, FIRE);  // the first category, cheapest first
        // The count before buying; the bought item must land at index held of the first cell.
        byte held = ((byte[]) p.get("MathUtil.cellCounts"))[0];
        p.keys(DOWN, DOWN, FIRE);
        // Money is unchanged at 2, so the dearer item was refused.
        assertEquals("an item of the next rarity is refused", 2, p.getInt("GameCanvas.money"));
        p.keys(UP, UP, FIRE);
        // The cheapest item costs the whole 2, leaving 0.
        assertEquals(0, p.getInt("GameCanvas.money"));
        assertEquals(held + 1, ((byte[]) p.get("MathUtil.cellCounts"))[0]);
        assertEquals("in Ск-д", 0, p.getInt(((Object[][]) p.get("MathUtil.cells"))[0][held], "id"));
    }

    @Test
    public void winningMissionTenEndsAtTheMainMenuThroughTheEndingAndTheCongratulations() {
        toHub();
        playNext(true);
        Vector<?> history = (Vector<?>) p.get("MenuScreen.storyAhead");
        // Only mission 10 is left ahead, so the hub's next story mission is that one.
        p.call(history, "removeAllElements");
        p.call(history, "addElement", "10");
        // The wait below passes only once the canvas has rebuilt the hub with mission 10 first.
        p.set(canvas, "pendingAction", 0);
        p.waitFor(() -> screenId() == 10 && offered()[0] == 10, 10000);
        p.key(FIRE);
        play(true);
        // After the won result the scene goes on to sceneState 17 before the ending screen.
        p.waitFor(() -> p.getInt(hub(), "sceneState") == 17, 5000);
        p.key(FIRE);
        p.waitScreen(8, 10000);
        assertTrue(((String) p.get(canvas, "pendingText")).startsWith("Поздравляем!"));
        assertNotNull(p.get(hub(), "congratsImage"));
        p.key(FIRE);
        p.waitFor(() -> screenId() == 1, 10000);
    }

    @Test
    public void missionResultsDecideWhatTheHubOffers() {
        toHub();
        // Drives saveMissionResult and the hub's init directly, without playing each battle.
        Object scene = p.call(p.cls("BattleScene"), "getInstance", canvas);
        Object menu = hub();
        Vector<?> completed = (Vector<?>) p.get("MenuScreen.completedItems");
        int[][] runs = {
            // dataId, won, then the side missions open afterwards (0 none), new mission shown
            {0, 0, 11, 1},
            {11, 0, 12, 1},   // a side mission not cleared yet announces a new one even when lost
            {11, 1, 13, 1},
            {11, 1, 13, 0},   // a cleared one does not
            {2, 0, 13, 0},
            {12, 1, 14, 1},
            {13, 1, 15, 1},
            {14, 1, 15, 0},   // nothing is left to open
        };
        for (int[] run : runs) {
            p.set(p.cls("BattleScene"), "dataId", run[0]);
            // saveMissionResult records from enemiesDefeated and the hub's init reads missionWon,
            // so both are set for each run.
            p.set(scene, "enemiesDefeated", run[1] == 1);
            p.call(scene, "saveMissionResult");
            p.set(p.cls("BattleScene"), "missionWon", run[1]);
            p.call(menu, "init");
            String at = "after " + run[0] + (run[1] == 1 ? " won" : " lost");
            assertEquals(at, run[3] == 1, p.get(menu, "newMissionShown"));
            // The largest offered id is the newest side mission. An empty list leaves last at 0.
            int[] list = offered();
            int last = 0;
            for (int d : list) last = Math.max(last, d);
            assertEquals(at, run[2], last);
        }
        // Side mission 11, won twice above, is listed once, in the order first cleared.
        assertEquals("each side mission is counted once", Arrays.asList("11", "12", "13", "14"), completed);
        // The lost run of mission 2 keeps it at the head of the list.
        assertEquals("a lost story mission stays first", 2, offered()[0]);
    }

    @Test
    public void theRatingTableShowsTheParty() {
        toHub();
        playNext(true);
        openFromHub(3);
        p.waitScreen(3, 10000);
        String[] names = (String[]) p.get(hub(), "names");
        int[] scores = (int[]) p.get(hub(), "scores");
        // The table has 10 rows. Only the first 2 pilots exist, so the rest must have empty names
        // and score 0.
        for (int i = 0; i < 10; i++) {
            Object u = units("playerUnits")[i];
            assertEquals(i < 2 ? p.get(u, "name") : "", names[i]);
            assertEquals(i < 2 ? p.call(p.cls("MathUtil"), "computeRating", u) : 0, scores[i]);
        }
        assertTrue("a won mission rates its pilots", scores[0] > 0);
        p.key(FIRE);
        p.waitFor(() -> screenId() == 1, 10000);
    }

    @Test
    public void theControlsPageShowsTheHelpText() {
        toHub();
        openFromHub(5);
        p.waitScreen(5, 10000);
        String text = (String) p.get(canvas, "pendingText");
        // Line breaks in the help text are plain newlines, with no carriage returns.
        assertTrue(text, text.startsWith("Стрелки") && !text.contains("\r"));
        assertTrue(((Vector<?>) p.get(hub(), "lines")).size() > 5);
        p.key(FIRE);
        p.waitFor(() -> screenId() == 1, 10000);
    }

    @Test
    public void theMusicFormSwitchesTheMusicOn() {
        toHub();
        openFromHub(4);
        p.waitFor(() -> p.current() instanceof Form && "Настройки".equals(((Form) p.current()).getTitle())
                && p.getInt(canvas, "pendingAction") == -1, 10000);
        // Index 0 of the music choice turns the music on; true selects it.
        p.call(p.get("SettingsForm.instance.musicChoice"), "setSelectedIndex", 0, true);
        p.command("Да");
        p.waitFor(() -> p.current() == canvas && screenId() == 1, 10000);
        assertEquals(Boolean.TRUE, p.get(p.get(canvas, "midlet"), "musicEnabled"));
        // waitFor swallows the NullPointerException while sound or player is still null.
        p.waitFor(() -> p.get(p.get(canvas, "sound"), "player") != null, 5000);  // the menu track plays
    }
}
