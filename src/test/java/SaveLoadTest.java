/*
 * Drives the running game through a BattleTest instance to the player's phase in the prologue,
 * then saves and loads through the system menu. Each test then checks that the battle stays
 * playable or that the view matches the restored position. The helpers share the Phone and scene
 * fields that toPlayerPhase copies from battle, so toPlayerPhase must run first in every test. The
 * Continue case restarts the phone and gives the new Phone back to battle, so that battle's
 * teardown stops it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The system menu's "Сохранить" and "Загрузить", and the main menu's Continue, played in the
 * prologue through the running game.
 */
public class SaveLoadTest {
    static final int LEFT_SOFT = BattleTest.LEFT_SOFT, UP = BattleTest.UP, DOWN = BattleTest.DOWN,
            RIGHT = BattleTest.RIGHT, FIRE = BattleTest.FIRE;
    final BattleTest battle = new BattleTest();
    Phone p;
    Object scene;

    @After
    public void stop() {
        battle.stop();
    }

    /**
     * Later helpers read p and scene, so every test calls this before them.
     */
    Object toPlayerPhase() {
        Object hero = battle.toPlayerPhase();
        p = battle.p;
        scene = battle.scene;
        return hero;
    }

    int sceneState() {
        return p.getInt(scene, "sceneState");
    }

    /** System menu entry 4 (save) or 5 (load), then yes. */
    void systemMenu(int entry) {
        // LEFT_SOFT opens the system menu and each DOWN moves one entry, so entry 4 means four
        // presses. The first FIRE picks the entry and the second answers yes.
        p.key(LEFT_SOFT);
        for (int i = 0; i < entry; i++) p.key(DOWN);
        p.key(FIRE);
        p.key(FIRE);
    }

    void save() {
        systemMenu(4);
        // State 5 with this exact message marks a finished save; the wait gives up after 5
        // seconds.
        p.waitFor(() -> sceneState() == 5 && "Сохранено!".equals(p.get(scene, "message")), 5000);
        p.keys(BattleTest.RIGHT_SOFT, BattleTest.RIGHT_SOFT);  // the message, then the menu
        // The following steps expect state 0, so save returns only once the scene is back there.
        p.waitFor(() -> sceneState() == 0, 2000);
    }

    /** The cursor frame stands on the cell where the units of the cursor's cell are drawn. */
    void assertCursorOnItsCell() {
        int x = p.getInt("BattleScene.baseX"), y = p.getInt("BattleScene.baseY");
        // The tile under the cursor, turned to screen pixels, must equal the scroll offset plus
        // the cursor's pixel position, on each axis.
        assertEquals((int) (Integer) p.call(scene, "tileToScreenX", x), p.getInt(scene, "offsetX") + p.getInt("BattleScene.cursorX"));
        assertEquals((int) (Integer) p.call(scene, "tileToScreenY", y), p.getInt(scene, "offsetY") + p.getInt("BattleScene.cursorY"));
    }

    @Test
    public void loadingWithNoSaveLeavesAPlayableBattle() {
        Object hero = toPlayerPhase();
        // No save was made first, so this load has nothing to read.
        systemMenu(5);
        // Non-null enemy units show that the battle was rebuilt after the load.
        p.waitFor(() -> sceneState() == 0 && p.get("BattleScene.enemyUnits") != null, 10000);
        p.frames(5);
        p.key(FIRE);
        assertEquals("the hero's menu opens", 1, p.getInt(hero, "state"));
    }

    @Test
    public void keysDuringALoadAreSafe() {
        toPlayerPhase();
        save();
        systemMenu(5);
        // Keeps pressing UP while the load runs, stopping at state 0 or after 10 seconds; the
        // assertion below fails if the deadline ended the loop.
        for (long end = System.currentTimeMillis() + 10000; sceneState() != 0 && System.currentTimeMillis() < end; ) {
            p.press(UP);
            p.release(UP);
        }
        assertEquals(0, sceneState());
        p.frames(5);
        assertTrue(p.running());
    }

    @Test
    public void continueAfterAFreshStartDrawsTheMapWhereANewGameDoes() {
        toPlayerPhase();
        // The offsets of a freshly started map are the reference that Continue must reproduce.
        int x = p.getInt(scene, "offsetX"), y = p.getInt(scene, "offsetY");
        save();
        // restart returns a new Phone; battle.p is updated so the teardown stops this one rather
        // than the old one.
        p = p.restart();
        battle.p = p;
        BattleTest.toMainMenu(p);
        p.keys(RIGHT, FIRE);
        // Waits up to 20 seconds for screen 9 with no reload pending.
        p.waitFor(() -> p.getInt(p.current(), "screenId") == 9 && !(Boolean) p.get("GameCanvas.reloadPending"), 20000);
        // The old scene belongs to the stopped phone, so it is read again from the new canvas.
        scene = p.get(p.current(), "screen");
        assertEquals(x, p.getInt(scene, "offsetX"));
        assertEquals(y, p.getInt(scene, "offsetY"));
        assertCursorOnItsCell();
    }

    @Test
    public void afterALoadTheCursorFrameIsOnTheLoadedCell() {
        Object hero = toPlayerPhase();
        save();
        // Moves away from the saved position before loading, so the checks below show that the
        // load restored it.
        p.keys(RIGHT, RIGHT, UP);
        p.waitFor(battle::still, 2000);
        systemMenu(5);
        p.waitFor(() -> sceneState() == 0, 10000);
        // After the load, the cursor's base column equals the hero's column.
        assertEquals(p.getInt(hero, "tileX"), p.getInt("BattleScene.baseX"));
        assertCursorOnItsCell();
    }
}
