/*
 * Plays the prologue mission through key presses, with a fresh Phone for each test. Each test
 * starts the MIDlet, reaches the battle through the main menu's new game, then taps keys, waits on
 * scene fields and checks hit points, unit states and screen switches. The helpers build on one
 * another: toPlayerPhase runs newGame, playDialog and closeBanner; arrange places an enemy near
 * the hero and fixes the dice at 50; attackToComparison walks the hero's menus to the comparison
 * screen, from which the fight helpers start the fight. Expected damage is worked from the
 * MathUtil formulas at run time, so the checks hold for whatever stats the game holds.
 * BattleRulesTest uses the static helpers too.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/**
 * Mission 100, the prologue battle, as a player plays it from the main menu's "new game": the
 * opening dialog, moving, attacking in both animation modes, the enemy phase, victory and defeat.
 * Positions, ids and values come from the running game or the shipped files.
 */
public class BattleTest {
    /**
     * The negative codes the canvas passes to the screens' keyPressed; MenuScreen reads -1 and -2
     * as up and down, and -5 and -6 as select.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    Phone p;
    Object scene;

    /** Fixed dice for GameMidlet.random: randomInt(min, max) gives min + v % (max + 1 - min). */
    static class Rolls extends Random {
        /**
         * Only nextInt() is overridden, so every roll made through it returns v; Rolls(50) gives
         * 50 for randomInt(0, 100), since 50 % 101 = 50.
         */
        final int v;

        Rolls(int v) {
            this.v = v;
        }

        public int nextInt() {
            return v;
        }
    }

    @After
    public void stop() {
        // p is null when a test failed before starting the phone.
        if (p != null) p.stop();
    }

    /** Past the logo, music off, past the story page: the main menu. */
    static void toMainMenu(Phone p) {
        // Waits up to 20 s for the MIDlet's screen to be the intro.
        p.waitFor(() -> "IntroScreen".equals(p.get(p.current(), "screen").getClass().getName()), 20000);
        p.set(p.get(p.current(), "screen"), "phase", 2);  // past the logo, to the music question
        p.key(FIRE);
        StartupTest.pastTheStoryPage(p);
    }

    /** Main menu "new game", music off; returns the BattleScene once its opening dialog has begun. */
    static Object newGame(Phone p) {
        toMainMenu(p);
        // The main menu opens on item 0, which FIRE starts; the wait then needs screen 9 with its
        // scene in state 2, the dialog.
        assertEquals(0, p.getInt(p.get(p.current(), "screen"), "selectedItem"));
        p.key(FIRE);
        p.waitFor(() -> p.getInt(p.current(), "screenId") == 9 && p.getInt(p.get(p.current(), "screen"), "sceneState") == 2, 20000);
        // The new game's battle is mission 100.
        assertEquals(100, p.getInt("BattleScene.dataId"));
        return p.get(p.current(), "screen");
    }

    /** A shipped resource, read from the class path. */
    static byte[] bytes(String path) {
        // try-with-resources closes the stream; a missing path gives a null stream, which fails at
        // read with NullPointerException. IOException becomes AssertionError, so callers need no
        // throws clause.
        try (InputStream in = BattleTest.class.getResourceAsStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static String resource(String path) {
        try {
            // Decoded as UTF-8 for comparison with the Strings the game holds.
            return new String(bytes(path), "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    Object player(int i) {
        // Indexes BattleScene's static arrays, which hold every unit of the mission.
        return ((Object[]) p.get("BattleScene.playerUnits"))[i];
    }

    Object enemy(int i) {
        return ((Object[]) p.get("BattleScene.enemyUnits"))[i];
    }

    int state(Object unit) {
        return p.getInt(unit, "state");
    }

    int at(String field) {
        return p.getInt("BattleScene." + field);
    }

    /** No camera pan pending (updateDistances' four step counters are spent). */
    boolean still() {
        // The FIRE presses below wait for this, so no key lands while the camera is still panning.
        return p.getInt(scene, "dxPositive") == 0 && p.getInt(scene, "dxNegative") == 0
                && p.getInt(scene, "dyPositive") == 0 && p.getInt(scene, "dyNegative") == 0;
    }

    int power(String formula, Object... units) {
        return (Integer) p.call(p.cls("MathUtil"), formula, units);
    }

    /** Presses through the dialog that is playing, one key per finished page; calls back on every new line. */
    void playDialog(Runnable onLine) {
        // A 30 s cap on the whole dialog, so a dialog that never ends fails instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        Object shown = null;
        while (p.getInt(scene, "sceneState") == 2) {
            assertTrue("the dialog ends", System.currentTimeMillis() < end);
            int level = p.getInt(scene, "dialogLevel");
            Object message = p.get(scene, "message");
            // Lines are told apart by reference: each change of the message object counts as one
            // new line, caught at level 2 or 3.
            if ((level == 2 || level == 3) && message != shown) {
                shown = message;
                if (onLine != null) onLine.run();
            }
            // FIRE is pressed only at level 3 with the camera still; otherwise one frame passes,
            // so no key lands while a line is still being shown.
            if (level == 3 && still()) tap(FIRE); else p.frames(1);
        }
    }

    /** Press, 2 frames (the game's update has seen it), release; no wait after. */
    void tap(int key) {
        p.press(key);
        p.frames(2);
        p.release(key);
    }

    /** Animation on: starts the full-screen fight from the comparison screen and cuts it short with the right soft key. */
    void fightCutShort() {
        // animationMode 0 is animation on, so FIRE at the comparison screen starts the full-screen
        // fight in sceneState 1.
        p.set(p.cls("GameCanvas"), "animationMode", 0);
        p.key(FIRE);
        assertEquals(1, p.getInt(scene, "sceneState"));
        p.waitFor(() -> p.getInt(scene, "fightStep") != 0, 5000);  // past the set-up tokens
        // RIGHT_SOFT cuts the drawing short; the fight's result still lands, as the callers' hp
        // checks show, and sceneState returns to 0.
        p.key(RIGHT_SOFT);
        p.waitFor(() -> p.getInt(scene, "sceneState") == 0, 2000);
    }

    /** Waits for the banner's text to fade in, then closes it with FIRE. */
    void closeBanner() {
        pressOnBanner();
        p.waitFor(() -> p.getInt(scene, "sceneState") == 0 && still(), 5000);
    }

    void pressOnBanner() {
        // FIRE waits until the red, green and blue of the text have all reached 245, the end of
        // its fade-in.
        p.waitFor(() -> at("textRed") >= 245 && at("textGreen") >= 245 && at("textBlue") >= 245, 5000);
        p.key(FIRE);
    }

    /** New game, opening dialog and objective banner: the first player phase, cursor on the unit. */
    Object toPlayerPhase() {
        p = Phone.start("GameMidlet");
        scene = newGame(p);
        playDialog(null);
        closeBanner();
        Object hero = player(0);
        // The hero is ready (state 0), and the cursor starts on its cell.
        assertEquals(0, state(hero));
        assertEquals(p.getInt(hero, "tileX"), at("baseX"));
        assertEquals(p.getInt(hero, "tileY"), at("baseY"));
        return hero;
    }

    /** Moves the cursor one cell at a time with the arrow keys. */
    void cursorTo(int x, int y) {
        // X is matched first, then Y; each key waits up to 2 s for the cursor to move, so a move
        // that does not happen fails the wait instead of looping forever.
        while (at("baseX") != x || at("baseY") != y) {
            int bx = at("baseX"), by = at("baseY");
            int key = bx < x ? RIGHT : bx > x ? LEFT : by < y ? DOWN : UP;
            p.key(key);
            p.waitFor(() -> at("baseX") != bx || at("baseY") != by, 2000);
        }
    }

    /** A free inner cell at distance d from (x, y) along one axis, or null. */
    int[] freeCell(int x, int y, int d) {
        // Directions are tried right, left, up, then down, and the first in-bounds free cell wins;
        // with the hero at (5, 5) and d = 2, (7, 5) is checked first. Cells must lie between 2 and
        // the width or height minus 2.
        int w = p.getInt(scene, "mapWidth"), h = p.getInt(scene, "mapHeight");
        int[][] dirs = {{1, 0}, {-1, 0}, {0, -1}, {0, 1}};
        for (int[] dir : dirs) {
            int cx = x + d * dir[0], cy = y + d * dir[1];
            if (cx >= 2 && cy >= 2 && cx <= w - 2 && cy <= h - 2 && !(Boolean) p.call(scene, "isOccupied", cx, cy)) {
                return new int[] {cx, cy};
            }
        }
        return null;
    }

    /** Stands the enemy d cells from the hero, with stats that make a roll of 50 a plain hit both ways. */
    void arrange(Object hero, Object foe, int d, int foeHp) {
        int[] cell = freeCell(p.getInt(hero, "tileX"), p.getInt(hero, "tileY"), d);
        // A null cell, with all four directions taken or out of bounds, fails the test here.
        assertNotNull("a free cell next to the hero", cell);
        p.set(foe, "tileX", cell[0]);
        p.set(foe, "tileY", cell[1]);
        // hp and maxHp are set together, so the enemy starts the fight at full health.
        p.set(foe, "hp", foeHp);
        p.set(foe, "maxHp", foeHp);
        for (Object u : new Object[] {hero, foe}) {
            p.set(u, "agility", 40);  // hitRate 75
            p.set(u, "critical", 0);    // criticalRate 5
        }
        // Roll 50 lies above the critical rate of 5 and below the hit rate of 75, so every blow is
        // a plain hit.
        p.set(p.cls("GameMidlet"), "random", new Rolls(50));
    }

    /** The hero, under the cursor, attacks with its first weapon; returns at the comparison screen. */
    void attackToComparison(Object hero) {
        // FIRE on the hero's cell opens state 2 only while an enemy is in reach; DOWN and FIRE
        // then lead to state 7, FIRE to 8, and, once the pan ends, FIRE to 9, the comparison
        // screen.
        p.key(FIRE);
        assertEquals("an enemy in reach opens the attack menu", 2, state(hero));
        p.key(DOWN);
        p.key(FIRE);
        assertEquals(7, state(hero));
        p.key(FIRE);
        assertEquals(8, state(hero));
        p.waitFor(this::still, 3000);
        p.key(FIRE);
        assertEquals(9, state(hero));
    }

    @Test
    public void openingDialogBringsInTheHeroThenTheObjectiveBanner() {
        p = Phone.start("GameMidlet");
        scene = newGame(p);
        // The dialog id comes from the scene; the file's name= line lists the speakers split at
        // '|', which must match dialogLines from index 0.
        String dialog = resource("/dg/" + p.getInt(scene, "firstDialogId") + ".txt");
        String[] names = dialog.substring(dialog.indexOf("name=") + 5, dialog.indexOf("\r\n", dialog.indexOf("name="))).split("\\|");
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((String[]) p.get(scene, "dialogLines"))[i]);
        }
        List<String> lines = new ArrayList<String>();
        int appearsAt = -1;
        // From img= on, each command is the text before the colon minus its last character, so
        // "ap#:10" gives "ap"; lines whose command is all digits are spoken, and appearsAt counts
        // the spoken lines before the ap line.
        for (String line : dialog.substring(dialog.indexOf("img=")).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 1) continue;
            String command = line.substring(0, colon - 1);
            if (command.matches("\\d+")) lines.add(line.substring(colon + 1));
            if (command.equals("ap")) appearsAt = lines.size();
        }
        assertTrue("the dialog brings in the hero", appearsAt > 0);
        Object hero = player(0);
        List<String> shown = new ArrayList<String>();
        List<Integer> heroStates = new ArrayList<Integer>();
        // Records each new line and the hero's state at the moment it shows.
        playDialog(() -> {
            shown.add((String) p.get(scene, "message"));
            heroStates.add(state(hero));
        });
        assertEquals(lines, shown);
        for (int i = 0; i < lines.size(); i++) {
            // Before the ap line the hero waits to appear (-2); from that line on, it is ready
            // (0).
            assertEquals("hero state at line " + i, i < appearsAt ? -2 : 0, (int) heroStates.get(i));
        }
        // State 4 is the objective banner, whose text begins with "Цель миссии".
        assertEquals(4, p.getInt(scene, "sceneState"));
        assertTrue((String) p.get(scene, "message"), ((String) p.get(scene, "message")).startsWith("Цель миссии"));
        assertEquals("the camera ends on the hero", p.getInt(hero, "tileX"), at("baseX"));
        assertEquals(p.getInt(hero, "tileY"), at("baseY"));
        closeBanner();
        assertEquals("the player phase", 0, at("halfTurn"));
    }

    @Test
    public void heroMovesToAChosenCellAndCancelPutsItBack() {
        Object hero = toPlayerPhase();
        int x = p.getInt(hero, "tileX"), y = p.getInt(hero, "tileY");
        // FIRE on the hero opens its menu at the first entry, "Ход"; FIRE again puts the hero in
        // state 3, choosing a cell.
        p.key(FIRE);
        assertEquals(0, p.getInt(scene, "menuCursor"));
        assertEquals("Ход", ((String[]) p.get(scene, "menuLabels"))[0]);
        p.key(FIRE);
        assertEquals(3, state(hero));
        byte[][] range = (byte[][]) p.get(scene, "collisionMap");
        int[] cell = null;
        // Takes the first of the four cells two steps away that collisionMap marks reachable.
        for (int[] c : new int[][] {{x + 2, y}, {x - 2, y}, {x, y - 2}, {x, y + 2}}) {
            if (cell == null && range[c[0]][c[1]] == 1) cell = c;
        }
        assertNotNull("the move range reaches two cells away", cell);
        assertEquals(-1, range[x][y]);
        cursorTo(cell[0], cell[1]);
        p.key(FIRE);
        // After the move the hero is in state 5 or 6; either is accepted.
        p.waitFor(() -> state(hero) == 5 || state(hero) == 6, 2000);
        assertEquals(cell[0], p.getInt(hero, "tileX"));
        assertEquals(cell[1], p.getInt(hero, "tileY"));
        // RIGHT_SOFT undoes the move: back to state 3 on the old tile.
        p.key(RIGHT_SOFT);
        assertEquals("cancel goes back to choosing a cell", 3, state(hero));
        assertEquals(x, p.getInt(hero, "tileX"));
        assertEquals(y, p.getInt(hero, "tileY"));
        // The camera comes back to the hero's first cell before the cursor is moved again.
        p.waitFor(() -> still() && at("baseX") == x && at("baseY") == y, 2000);
        cursorTo(cell[0], cell[1]);
        p.key(FIRE);
        p.waitFor(() -> state(hero) == 5, 2000);
        p.key(FIRE);
        p.waitFor(() -> at("halfTurn") == 1, 2000);  // waiting ends the hero's turn: the enemy phase begins
        assertEquals(cell[0], p.getInt(hero, "tileX"));
        assertEquals(cell[1], p.getInt(hero, "tileY"));
    }

    @Test
    public void fullScreenFightLowersHpByTheFormulas() {
        Object hero = toPlayerPhase();
        Object foe = enemy(0);
        // The enemy stands two cells away with 5000 hp, and the hero gets 5000 hp too, so neither
        // falls and both blows land.
        arrange(hero, foe, 2, 5000);
        p.set(hero, "hp", 5000);
        attackToComparison(hero);
        // Expected damage comes from the formulas, clamped at 0 as the game clamps it.
        int hit = Math.max(0, power("attackPower", hero) - power("defensePower", foe));
        p.key(FIRE);
        assertEquals("animation on: the fight is drawn full-screen", 1, p.getInt(scene, "sceneState"));
        int counter = Math.max(0, power("attackPower", foe) - power("defensePower", hero));
        Vector<?> script = (Vector<?>) p.get(scene, "commands");
        int start = script.indexOf("startBattle");
        // Roll 50 gives a plain hit each way: outcome 0 for both sides.
        assertEquals("[player, 0, " + hit + ", enemy, 0, " + counter + ", end]", script.subList(start + 1, script.size()).toString());
        p.waitFor(() -> p.getInt(scene, "sceneState") == 0, 20000);
        // The whole fight runs out, up to 20 s, before hp is read.
        assertEquals(5000 - hit, p.getInt(foe, "hp"));
        assertEquals(5000 - counter, p.getInt(hero, "hp"));
    }

    @Test
    public void mapFightAfterFlippingTheAnimationLowersHpByTheFormulas() {
        Object hero = toPlayerPhase();
        Object foe = enemy(0);
        arrange(hero, foe, 2, 5000);
        attackToComparison(hero);
        int hit = Math.max(0, power("attackPower", hero) - power("defensePower", foe));
        // RIGHT then FIRE on the comparison screen flips animationMode to 1 and stays in state 9;
        // LEFT then FIRE starts the fight.
        p.keys(RIGHT, FIRE);
        assertEquals("the comparison screen flips the animation setting", 1, p.getInt("GameCanvas.animationMode"));
        assertEquals(9, state(hero));
        p.keys(LEFT, FIRE);
        assertEquals("animation off: the fight is drawn on the map", 10, p.getInt(scene, "sceneState"));
        p.waitFor(() -> p.getInt(scene, "sceneState") == 0, 15000);
        // Only the hero's blow is checked here.
        assertEquals(5000 - hit, p.getInt(foe, "hp"));
    }

    @Test
    public void enemyThatSeesTheHeroMovesAndAttacksAndTheHeroDefends() {
        Object hero = toPlayerPhase();
        Object foe = enemy(0);
        // Three cells away, so the enemy has to move before it can strike.
        arrange(hero, foe, 3, 5000);
        int hp = p.getInt(hero, "hp"), fx = p.getInt(foe, "tileX"), fy = p.getInt(foe, "tileY");
        // LEFT_SOFT opens the turn menu, sceneState 5.
        p.key(LEFT_SOFT);
        assertEquals(5, p.getInt(scene, "sceneState"));
        p.keys(FIRE, FIRE);  // "Конец", then "Конец хода?" yes
        p.waitFor(() -> p.getInt(scene, "sceneState") == 4, 2000);
        assertEquals("the enemy phase", 1, at("halfTurn"));
        closeBanner();
        // State 9 is the comparison screen of the enemy's attack, reached after its move.
        p.waitFor(() -> state(foe) == 9, 10000);
        assertTrue("the enemy moved", p.getInt(foe, "tileX") != fx || p.getInt(foe, "tileY") != fy);
        // The enemy ends within two cells of the hero, counting x and y steps together.
        assertTrue(Math.abs(p.getInt(foe, "tileX") - p.getInt(hero, "tileX")) + Math.abs(p.getInt(foe, "tileY") - p.getInt(hero, "tileY")) <= 2);
        p.keys(LEFT, FIRE);  // the last choice flips the animation setting
        assertEquals(1, p.getInt("GameCanvas.animationMode"));
        // Two RIGHT presses move the defence choice to 1, defend.
        p.keys(RIGHT, RIGHT);
        assertEquals("defend", 1, p.getInt(scene, "aiLevel"));
        int def = power("defensePower", hero);
        // Defending adds a third of the defence: 90 becomes 120 before the blow is taken off.
        int hit = Math.max(0, power("attackPower", foe) - (def + def / 3));
        p.key(FIRE);
        assertEquals(10, p.getInt(scene, "sceneState"));
        p.waitFor(() -> p.getInt(scene, "sceneState") == 0, 15000);
        assertEquals(hp - hit, p.getInt(hero, "hp"));
        assertEquals("defending gives no counter", 5000, p.getInt(foe, "hp"));
    }

    @Test
    public void bothWavesDownWinTheMissionThenTheHubIsRequested() {
        Object hero = toPlayerPhase();
        // firstWaveCount enemies are on the map, and the rest wait in state -1.
        int first = p.getInt(scene, "firstWaveCount"), all = at("enemyCount");
        assertTrue("a second wave", all > first);
        for (int i = first; i < all; i++) assertEquals("the second wave waits", -1, state(enemy(i)));
        // State 50 fells the whole first wave, which starts the rally dialog in sceneState 2.
        for (int i = 0; i < first; i++) p.set(enemy(i), "state", 50);
        p.waitFor(() -> p.getInt(scene, "sceneState") == 2, 2000);
        // The scene holds the whole rally file as its dialog text.
        assertEquals("the rally dialog", resource("/dg/" + p.getInt(scene, "rallyIndex") + ".txt"), p.get(scene, "dialogText"));
        playDialog(null);
        for (int i = first; i < all; i++) assertEquals("the second wave came in", 0, state(enemy(i)));
        assertEquals("no banner after the rally dialog", 0, p.getInt(scene, "sceneState"));
        p.waitFor(this::still, 3000);
        // The cursor goes back to the hero before the attack.
        cursorTo(p.getInt(hero, "tileX"), p.getInt(hero, "tileY"));
        // Every second-wave enemy but the last is felled; the last gets 1 hp, so the hero's blow
        // ends the mission.
        for (int i = first; i < all - 1; i++) p.set(enemy(i), "state", 50);
        Object last = enemy(all - 1);
        arrange(hero, last, 2, 1);
        attackToComparison(hero);
        fightCutShort();
        // hp is already 0 after the cut; state 50 follows a little later.
        assertEquals(0, p.getInt(last, "hp"));
        p.waitFor(() -> state(last) == 50, 5000);
        // State 9 shows the result lines, the first of which is the outcome.
        p.waitFor(() -> p.getInt(scene, "sceneState") == 9, 2000);
        assertEquals("Миссия пройдена!", ((Vector<?>) p.get(scene, "messageLines")).elementAt(0));
        // FIRE leaves the battle for the hub.
        p.key(FIRE);
        // the hub's first visit goes on to the name form (screenId 6), so the canvas's screen is checked
        p.waitFor(() -> "MenuScreen".equals(p.get(p.midlet(), "canvas.screen").getClass().getName()), 5000);
        // MenuScreen.init reads resultType 2 as the end of the prologue, which also sends a player
        // with no name on to the name form.
        assertEquals(2, p.getInt("GameCanvas.resultType"));
    }

    @Test
    public void heroFallingToACounterLosesTheMissionThenTheHubIsRequested() {
        Object hero = toPlayerPhase();
        Object foe = enemy(0);
        arrange(hero, foe, 2, 5000);
        // 1 hp and a foe attack of 500 make the counter fell the hero.
        p.set(hero, "hp", 1);
        p.set(foe, "attack", 500);
        p.set(foe, "shooting", 500);
        attackToComparison(hero);
        fightCutShort();
        assertEquals(0, p.getInt(hero, "hp"));
        // The revival offer shows once MathUtil.state is 0 and the scene awaits a result.
        p.waitFor(() -> p.getInt("MathUtil.state") == 0 && (Boolean) p.get(scene, "awaitingResult"), 2000);
        assertTrue("a revival is offered", ((String) p.get(scene, "message")).contains("Воскрешение"));
        // After RIGHT_SOFT the hero is not revived and falls to state 50.
        p.key(RIGHT_SOFT);
        p.waitFor(() -> state(hero) == 50, 5000);
        // the fall ends the hero's action, so the enemy turn's banner may come first (battletests.md)
        p.waitFor(() -> p.getInt(scene, "sceneState") == 4 || p.getInt(scene, "sceneState") == 9, 2000);
        // Closes the enemy turn's banner when it comes first; the result screen follows.
        if (p.getInt(scene, "sceneState") == 4) pressOnBanner();
        p.waitFor(() -> p.getInt(scene, "sceneState") == 9, 2000);
        assertEquals("Миссия провалена!", ((Vector<?>) p.get(scene, "messageLines")).elementAt(0));
        p.key(FIRE);
        // the hub's first visit goes on to the name form (screenId 6), so the canvas's screen is checked
        p.waitFor(() -> "MenuScreen".equals(p.get(p.midlet(), "canvas.screen").getClass().getName()), 5000);
    }

    @Test
    public void keysLetGoOnTheBattleWhileItHandsOverAreAnsweredAndTheNextScreenShows() throws InterruptedException {
        p = Phone.start("GameMidlet");
        scene = newGame(p);
        Object canvas = p.current();
        p.set(canvas, "running", false);  // the switch runs on the loop's thread: hold it at the switch's first step
        ((Thread) p.get(canvas, "thread")).join();
        // With the loop held, the scene's images are released, and a FIRE press and release arrive
        // while no loop runs to take them.
        p.call(scene, "releaseImages");
        p.press(FIRE);
        p.release(FIRE);
        // The loading screen and pendingAction 1, the main menu, are set before the loop is
        // restarted on a new thread.
        p.call(canvas, "showLoading");
        p.set(canvas, "pendingAction", 1);
        p.set(canvas, "running", true);
        new Thread((Runnable) canvas).start();
        p.waitScreen(1, 5000);
        p.key(RIGHT);
        // RIGHT moves the menu from item 0 to 1, so keys reach the new screen even after keys let
        // go during the hand-over.
        assertEquals("the main menu answers", 1, p.getInt(p.get(canvas, "screen"), "selectedItem"));
    }

    @Test
    public void theServiceMenusMoneyOfferNamesItsAmountAndStaysUnpaid() {
        toPlayerPhase();
        // RIGHT_SOFT opens the service dialog; DOWN and FIRE take its second entry, the offer of
        // 6000 money.
        p.key(RIGHT_SOFT);
        assertEquals(Boolean.TRUE, p.get(scene, "dialogOpen"));
        p.keys(DOWN, FIRE);
        assertEquals("Получено 6000 Деньги, " + p.get("GameCanvas.continueText"), p.get(scene, "message"));
        p.waitFor(() -> p.getInt("MathUtil.state") == 0, 2000);
        // LEFT_SOFT answers the offer; once awaitingResult clears, the failure text shows and no
        // money is added.
        p.key(LEFT_SOFT);
        p.waitFor(() -> !(Boolean) p.get(scene, "awaitingResult"), 5000);
        assertEquals("the emulator sends no message", "Неудачно ", p.get(scene, "message"));
        assertEquals(0, p.getInt("GameCanvas.money"));
    }

    @Test
    public void panelsShownWhileTheMapIsHiddenCoverTheScreen() {
        toPlayerPhase();
        // FIRE opens the unit menu; entries 1 and 3, "Нав" and "Стат.", are the panels checked.
        p.key(FIRE);
        assertEquals("Нав", ((String[]) p.get(scene, "menuLabels"))[1]);
        assertEquals("Стат.", ((String[]) p.get(scene, "menuLabels"))[3]);
        for (int entry : new int[] {1, 3}) {
            // The cursor starts each round at 0, so entry presses of DOWN land on it.
            for (int i = 0; i < entry; i++) p.key(DOWN);
            p.key(FIRE);
            assertEquals(Boolean.TRUE, p.get(scene, "hidden"));
            // Three frames let the panel be drawn; the pixel at (2, 2) and the one 3 pixels above
            // the bottom centre must both read 0.
            p.frames(3);
            assertEquals("nothing of the map, menu or tooltip is left at the top", 0, p.pixel(2, 2));
            assertEquals("nor at the bottom", 0, p.pixel(Phone.WIDTH / 2, Phone.HEIGHT - 3));
            p.key(RIGHT_SOFT);
            // RIGHT_SOFT closes the panel; the wait ends once the menu cursor is back at 0 or the
            // map shows again, and then UP brings the cursor to 0 for the next round.
            p.waitFor(() -> p.getInt(scene, "menuCursor") == 0 || !(Boolean) p.get(scene, "hidden"), 2000);
            while (p.getInt(scene, "menuCursor") != 0) p.key(UP);
        }
    }
}
