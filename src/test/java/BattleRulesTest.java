/*
 * Checks the battle rules of mission 100 on one running game. startBattle launches the MIDlet
 * through Phone and plays the main menu's new game with BattleTest.newGame. It then pauses the
 * canvas and waits for its loop thread, so no frame runs unless a test calls update(). Tests set
 * fields of the scene and of the units in BattleScene's static arrays, call scene methods and
 * MathUtil formulas by name, and compare results with the shipped stage and map files or with
 * numbers worked from the formulas. All tests share that scene: the move-range test puts its units
 * back in a finally block, while stats and states set by other tests stay for whichever test runs
 * after them.
 */
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules mission 100 rests on: the stage and map parsers on the shipped files, the move range,
 * the fight script's rolls and damage, experience and level-up. One battle is started for all of
 * them and its frame loop is stopped, so each test calls the scene itself.
 */
public class BattleRulesTest {
    /**
     * The phone running the game, started once for every test and stopped in stop().
     */
    static Phone p;
    /**
     * The BattleScene, held as a plain Object and reached only by field and method names through
     * Phone.
     */
    static Object scene;

    @BeforeClass
    public static void startBattle() throws InterruptedException {
        p = Phone.start("GameMidlet");
        scene = BattleTest.newGame(p);
        // After the pause comes a join of at most 2000 ms on the canvas's thread, so the frame
        // loop has ended before a test writes fields; if it has not ended by then, the tests go on
        // anyway.
        p.call(p.current(), "pause");
        ((Thread) p.get(p.current(), "thread")).join(2000);
    }

    @AfterClass
    public static void stop() {
        // Ends the game started in startBattle.
        p.stop();
    }

    /**
     * One frame of the scene. A method handle, because after 15 calls through reflection the JDK
     * defines an accessor class that the MIDlet's class loader cannot load.
     */
    static void update() throws Throwable {
        // findVirtual on the public lookup only finds update if it is public, and the lookup is
        // repeated on each call; invoke rethrows anything update throws, which is why this method
        // declares Throwable.
        MethodHandles.publicLookup().findVirtual(scene.getClass(), "update", MethodType.methodType(void.class)).invoke(scene);
    }

    static Object unit(String side, int i) {
        // side names a static BattleScene array, "playerUnits" or "enemyUnits"; an i at or past
        // its length throws ArrayIndexOutOfBoundsException.
        return ((Object[]) p.get("BattleScene." + side))[i];
    }

    static int power(String formula, Object... units) {
        // Invokes the static MathUtil method named by formula with the units as its arguments and
        // unboxes the Integer it returns; for example, power("hitRate", a, b) gives a's hit rate
        // against b.
        return (Integer) p.call(p.cls("MathUtil"), formula, units);
    }

    /** "x,y,a,b|x,y,a,b|" as rows of numbers. */
    static List<int[]> records(String value) {
        // For example, "3,4,0,1|5,6,2,0|" gives {3,4,0,1} and {5,6,2,0}. String.split already
        // drops the trailing empty record; the empty check skips the ones split keeps, such as a
        // leading bar, "||" or an empty value, which split returns as one empty string. A field
        // that is not a plain integer fails with NumberFormatException.
        List<int[]> rows = new ArrayList<int[]>();
        for (String record : value.split("\\|")) {
            if (record.isEmpty()) continue;
            String[] fields = record.split(",");
            int[] row = new int[fields.length];
            for (int k = 0; k < fields.length; k++) row[k] = Integer.parseInt(fields[k]);
            rows.add(row);
        }
        return rows;
    }

    static void assertRows(List<int[]> expected, String field) {
        // Only the first expected.size() rows are compared, and in each only as many columns as
        // the expected row has, so extra rows or columns in the scene's array go unchecked; a
        // shorter array throws instead of failing an assertion.
        int[][] rows = (int[][]) p.get(scene, field);
        for (int r = 0; r < expected.size(); r++) {
            for (int k = 0; k < expected.get(r).length; k++) {
                assertEquals(field + "[" + r + "][" + k + "]", expected.get(r)[k], rows[r][k]);
            }
        }
    }

    @Test
    public void stageAndMapFilesLandInTheFieldsAndPlaceTheUnits() {
        String stage = BattleTest.resource("/stage/100.txt");
        Map<String, String> v = new HashMap<String, String>();
        // Each line is split at its first '=', so a value may itself hold '='; a line with no '='
        // makes substring(0, -1) throw.
        for (String line : stage.split("\r\n")) v.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        // The file must use CRLF only, since a lone LF would leave two keys in one line of the
        // split above.
        assertTrue("each value ends in CRLF", stage.endsWith("\r\n") && !stage.replace("\r\n", "").contains("\n"));
        // The stage keys map to fields with other names: secondDialog to rallyIndex, enemyer to
        // firstWaveCount, and enemyer1 to the static enemyCount, which covers both waves.
        assertEquals(Integer.parseInt(v.get("firstDialog")), p.getInt(scene, "firstDialogId"));
        assertEquals(Integer.parseInt(v.get("secondDialog")), p.getInt(scene, "rallyIndex"));
        assertEquals(Integer.parseInt(v.get("secondTurn")), p.getInt(scene, "secondTurnId"));
        assertEquals(Integer.parseInt(v.get("player")), p.getInt(scene, "playerCount"));
        assertEquals(Integer.parseInt(v.get("enemyer")), p.getInt(scene, "firstWaveCount"));
        assertEquals(Integer.parseInt(v.get("enemyer1")), p.getInt("BattleScene.enemyCount"));
        List<int[]> pset = records(v.get("pset")), eset1 = records(v.get("eset1")), eset2 = records(v.get("eset2"));
        assertRows(pset, "playerSets");
        assertRows(eset1, "enemySets");
        assertRows(eset2, "secondWaveSets");
        // The hero is the first pset row, whose first three columns are tile x, tile y and typeId.
        Object hero = unit("playerUnits", 0);
        assertEquals(pset.get(0)[0], p.getInt(hero, "tileX"));
        assertEquals(pset.get(0)[1], p.getInt(hero, "tileY"));
        assertEquals(pset.get(0)[2], p.getInt(hero, "typeId"));
        int first = eset1.size();
        // Enemy i comes from eset1 while i is below its row count, then from eset2; with three
        // first-wave rows, enemy 4 is eset2's row 1.
        for (int i = 0; i < p.getInt("BattleScene.enemyCount"); i++) {
            int[] row = i < first ? eset1.get(i) : eset2.get(i - first);
            Object foe = unit("enemyUnits", i);
            assertEquals(row[0], p.getInt(foe, "tileX"));
            assertEquals(row[1], p.getInt(foe, "tileY"));
            assertEquals(row[2], p.getInt(foe, "typeId"));
            assertEquals("the second wave waits for the rally dialog", i < first ? 0 : -1, p.getInt(foe, "state"));
        }

        byte[] map = BattleTest.bytes("/data/100.dat");
        // The map file holds the width, the height, then the tiles column by column, then one
        // map-index byte; with w = 10 and h = 8, tile (3, 5) sits at 2 + 3 * 8 + 5 = 31 and the
        // map index at 82, in an 83-byte file.
        int w = map[0], h = map[1];
        assertEquals("width, height, the tiles and the map index", 2 + w * h + 1, map.length);
        assertEquals(w, p.getInt(scene, "mapWidth"));
        assertEquals(h, p.getInt(scene, "mapHeight"));
        byte[][] tiles = (byte[][]) p.get(scene, "tiles");
        // tiles is indexed [x][y], matching the column order of the file.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) assertEquals("tile " + x + "," + y, map[2 + x * h + y], tiles[x][y]);
        }
        assertEquals(map[2 + w * h], p.getInt("BattleScene.mapIndex"));
    }

    @Test
    public void moveRangeSpendsItsBudgetInStepsAndGoesAroundAStandingUnit() {
        Object hero = unit("playerUnits", 0), blocker = unit("enemyUnits", 0);
        int hx = p.getInt(hero, "tileX"), hy = p.getInt(hero, "tileY");
        int bx = p.getInt(blocker, "tileX"), by = p.getInt(blocker, "tileY"), bs = p.getInt(blocker, "state");
        int w = p.getInt(scene, "mapWidth"), h = p.getInt(scene, "mapHeight");
        // The middle of the map keeps the range checks away from the border cells, which moveCost
        // blocks.
        int x = w / 2, y = h / 2;
        // spreadMove marks a cell before entering it, so an entry with one step left spreads no
        // further: a unit of range r reaches r - 1 steps (battletests.md)
        int reach = p.getInt(hero, "range") - 1;
        try {
            // The blocker stands just right of the hero and is made ready (state 0), so it counts
            // as a standing unit.
            p.set(hero, "tileX", x);
            p.set(hero, "tileY", y);
            p.set(blocker, "tileX", x + 1);
            p.set(blocker, "tileY", y);
            p.set(blocker, "state", 0);
            assertEquals(1, p.call(scene, "moveCost", x - 1, y));
            assertEquals("a standing unit blocks", 1000, p.call(scene, "moveCost", x + 1, y));
            // Column 1 and the last row cost 1000 like a standing unit, while a free inner cell
            // costs 1.
            assertEquals("the border blocks", 1000, p.call(scene, "moveCost", 1, y));
            assertEquals(1000, p.call(scene, "moveCost", x, h - 1));
            // markMoveRange writes 1 into collisionMap for each reachable cell and leaves -1
            // elsewhere, the hero's own cell included.
            p.call(scene, "markMoveRange", hero);
            byte[][] range = (byte[][]) p.get(scene, "collisionMap");
            assertEquals("not its own cell", -1, range[x][y]);
            assertEquals(-1, range[x + 1][y]);
            // Straight up, the hero reaches exactly reach cells; one column to the left each cell
            // costs one step more, so the reachable tip there is one row lower.
            assertEquals(1, range[x][y - reach]);
            assertEquals(-1, range[x][y - reach - 1]);
            assertEquals(1, range[x - 1][y - reach + 1]);
            assertEquals(-1, range[x - 1][y - reach]);
            // (x+2, y) needs a detour past the blocker: one step up or down, two right, one back,
            // four in all; (x+2, y+1) is three steps, down one and right two, so it needs a reach
            // of at least 3.
            assertEquals("around the blocker: 2 + 2 steps", reach >= 4 ? 1 : -1, range[x + 2][y]);
            assertEquals(1, range[x + 2][y + 1]);
        } finally {
            // Put back so later tests find the units where the stage file placed them.
            p.set(hero, "tileX", hx);
            p.set(hero, "tileY", hy);
            p.set(blocker, "tileX", bx);
            p.set(blocker, "tileY", by);
            p.set(blocker, "state", bs);
        }
    }

    /** The fight script after "startBattle", with every roll of randomInt(0, 100) fixed. */
    String script(int roll, int bonusId, boolean heroAttacks) {
        // With Rolls(roll), randomInt(0, 100) gives roll % 101, so any roll from 0 to 100 comes
        // back unchanged.
        p.set(p.cls("GameMidlet"), "random", new BattleTest.Rolls(roll));
        // bonusId picks the defence choice; going by the assertions below, 0 is a plain exchange,
        // 1 is defend and 2 is dodge.
        p.set(scene, "bonusId", bonusId);
        p.call(scene, "buildBattleScript", 0, 0, heroAttacks);
        Vector<?> commands = (Vector<?>) p.get(scene, "commands");
        // The tokens after "startBattle" come in threes (side, outcome, damage) and the list
        // closes with "end"; as the assertions below use them, outcome 0 is a hit, 1 a critical
        // and 3 a miss.
        return commands.subList(commands.indexOf("startBattle") + 1, commands.size()).toString();
    }

    @Test
    public void fightScriptRollsCriticalHitOrMissAndTheDefenceChoiceChangesTheBlow() {
        Object hero = unit("playerUnits", 0), foe = unit("enemyUnits", 0);
        p.set(p.cls("GameCanvas"), "animationMode", 1);  // animation on would drop the map image
        for (Object u : new Object[] {hero, foe}) {
            p.set(u, "agility", 40);  // hitRate 75
            p.set(u, "critical", 0);    // criticalRate 5
            p.set(u, "hp", 5000);
            p.set(u, "attack", 500);  // the rolled stats may leave a blow under the defence, which
            p.set(u, "shooting", 500);   // the game clamps to 0
        }
        script(50, 0, true);  // settles the enemy's weapon slots
        // Read after the first script, once the enemy's weapon slots are settled, since
        // attackPower follows the equipped items.
        int atk = power("attackPower", hero), def = power("defensePower", foe);
        int foeAtk = power("attackPower", foe), heroDef = power("defensePower", hero);
        // With a hit rate of 75 and a critical rate of 5, roll 0 is a critical, 50 a plain hit and
        // 100 a miss, for both sides.
        assertEquals(75, power("hitRate", hero, foe));
        assertEquals(5, power("criticalRate", hero));
        // The attack and shooting of 500 keep these differences positive, so the expected values
        // need no clamp.
        assertEquals("a roll up to the critical rate doubles the attack",
                "[player, 1, " + (2 * atk - def) + ", enemy, 1, " + (2 * foeAtk - heroDef) + ", end]", script(0, 0, true));
        assertEquals("[player, 0, " + (atk - def) + ", enemy, 0, " + (foeAtk - heroDef) + ", end]", script(50, 0, true));
        assertEquals("a roll from the hit rate up misses", "[player, 3, 0, enemy, 3, 0, end]", script(100, 0, true));
        // Example: a heroDef of 90 rises to 120 when defending and falls to 60 when dodging,
        // before the blow is taken off.
        assertEquals("defend: a third more defence and no counter",
                "[enemy, 0, " + Math.max(0, foeAtk - (heroDef + heroDef / 3)) + ", end]", script(50, 1, false));
        assertEquals("dodge: a third less defence, then the counter",
                "[enemy, 0, " + Math.max(0, foeAtk - (heroDef - heroDef / 3)) + ", player, 0, " + (atk - def) + ", end]", script(50, 2, false));
        // The hero's blow is clamped to 0, and the enemy still counters with its unchanged blow.
        p.set(foe, "defense", 100000);
        assertEquals("damage stops at 0", "[player, 0, 0, enemy, 0, " + (foeAtk - heroDef) + ", end]", script(50, 0, true));
        // With 1 hp and no defence, the first blow fells the enemy, so the script has no enemy
        // strike; defensePower is read again because defense changed.
        p.set(foe, "hp", 1);
        p.set(foe, "defense", 0);
        assertEquals("a blow that fells the enemy ends the fight", "[player, 0, " + (atk - power("defensePower", foe)) + ", end]", script(50, 0, true));
    }

    @Test
    public void appearLinesNamingNoUnitArePassedOver() {
        // "ap#:10" names player 10 and "ae#:" names the enemy one past the last index, so neither
        // line matches a unit.
        String enemies = "" + p.getInt("BattleScene.enemyCount");
        p.set(scene, "dialogText", "img=0\r\nap#:10\r\nae#:" + enemies + "\r\nend\r\n");
        p.set(scene, "dialogLevel", 0);
        // The first advance takes the img line; each appear line then stops at level 6, and the
        // next advance moves on at level 1.
        p.call(scene, "advanceDialog");
        for (String line : new String[] {"ap#:10", "ae#:" + enemies}) {
            p.call(scene, "advanceDialog");
            assertEquals(line, 6, p.getInt(scene, "dialogLevel"));
            p.call(scene, "advanceDialog");
            assertEquals(line + ": on to the next line", 1, p.getInt(scene, "dialogLevel"));
        }
        p.call(scene, "advanceDialog");
        assertEquals("the end line", 4, p.getInt(scene, "dialogLevel"));
    }

    @Test
    public void ratesStayInTheirBoundsAndPowerFollowsTheEquippedItems() throws Exception {
        // Fresh Units have zero stats apart from the constructor's energy values and -1 slots, so
        // each assertion shows the effect of one stat.
        Object a = p.cls("Unit").newInstance(), b = p.cls("Unit").newInstance();
        p.set(a, "agility", 1000);
        // Hit rate is held between 10 and 95, and critical rate between 0 and 50, however large or
        // small the stats.
        assertEquals(95, power("hitRate", a, b));
        assertEquals(10, power("hitRate", b, a));
        p.set(a, "critical", 1000);
        assertEquals(50, power("criticalRate", a));
        p.set(a, "critical", -1000);
        assertEquals(0, power("criticalRate", a));
        p.set(a, "attack", 60);
        p.set(a, "shooting", 30);
        // With nothing equipped, attackPower is half the attack stat: 60 gives 30.
        assertEquals("unarmed: half the attack", 30, power("attackPower", a));
        Object[] weapons = (Object[]) p.get(a, "weapons");
        p.set(weapons[0], "id", 2);   // a sword of the second pair
        p.set(weapons[1], "id", 24);  // the first gun
        // The expected sums add 20 for weapon id 2 in the main slot and 10 for id 24 in the sub
        // slot, which counts from shooting rather than attack.
        p.set(a, "weaponSlot", 0);
        assertEquals(60 + 10 + 10, power("attackPower", a));
        p.set(a, "weaponSlot", -1);
        p.set(a, "subWeaponSlot", 1);
        assertEquals("guns and cannons use the shooting stat", 30 + 10, power("attackPower", a));
        p.set(a, "defense", 20);
        assertEquals(20, power("defensePower", a));
        // Gear id 68 lies in the armour range 66-97, and equipping it through armorIndex adds 10
        // to defense 20.
        p.set(((Object[]) p.get(a, "gear"))[0], "id", 68);
        p.set(a, "armorIndex", 0);
        assertEquals(20 + 5 + 5, power("defensePower", a));
    }

    @Test
    public void experienceReachingHundredGivesALevelThenFullHp() throws Throwable {
        Object hero = unit("playerUnits", 0);
        // Player phase with no scene step running; the hero is at its result step (state 12) with
        // 12 experience to hand out.
        p.set(scene, "sceneState", 0);
        p.set(p.cls("BattleScene"), "halfTurn", 0);
        p.set(scene, "activePlayer", 0);
        p.set(scene, "expToAward", 12);
        p.set(hero, "state", 12);
        p.set(hero, "exp", 95);
        p.set(hero, "hp", 1);
        int level = p.getInt(hero, "level");
        // A single frame already adds the 5 points that reach 100 and starts the count again at 0.
        update();
        assertEquals("+5 reaches 100: the count starts again", 0, p.getInt(hero, "exp"));
        // The rest is paid while the state stays 12, with 100 frames as a limit: 95 + 12 - 100
        // leaves 7.
        for (int n = 0; n < 100 && p.getInt(hero, "state") == 12; n++) update();
        assertEquals(95 + 12 - 100, p.getInt(hero, "exp"));
        assertEquals(level + 1, p.getInt(hero, "level"));
        assertEquals("the level-up display", 13, p.getInt(hero, "state"));
        // State 13 shows the level-up; once it ends, hp is refilled to maxHp only below level 26,
        // and otherwise stays at the 1 set above.
        for (int n = 0; n < 100 && p.getInt(hero, "state") == 13; n++) update();
        assertEquals(level + 1 < 26 ? p.getInt(hero, "maxHp") : 1, p.getInt(hero, "hp"));
    }

    @Test
    public void theLevelCapOfferNamesTheUnitApartFromItsText() throws Throwable {
        Object hero = unit("playerUnits", 0), foe = unit("enemyUnits", 0);
        String name = (String) p.get(hero, "name");
        p.set(scene, "sceneState", 0);
        p.set(scene, "awaitingResult", false);
        // Level 35 with no limit breaks; from state 29, one frame moves the hero to 30 and sets a
        // message that begins with the hero's name and ": ".
        p.set(hero, "level", 35);
        p.set(hero, "limitBreaks", 0);
        p.set(p.cls("BattleScene"), "halfTurn", 0);
        p.set(hero, "state", 29);
        update();
        assertEquals("after the hero's own fight", 30, p.getInt(hero, "state"));
        assertTrue((String) p.get(scene, "message"), ((String) p.get(scene, "message")).startsWith(name + ": "));
        p.set(scene, "message", "");
        p.set(scene, "awaitingResult", false);
        // The enemy path: the hero is ready again as defender 0 in the enemy phase, and the foe's
        // state 31 becomes 32 with the same name prefix.
        p.set(hero, "state", 0);
        p.set(p.cls("BattleScene"), "halfTurn", 1);
        p.set(scene, "defenderIndex", 0);
        p.set(foe, "state", 31);
        update();
        assertEquals("after an enemy's attack", 32, p.getInt(foe, "state"));
        assertTrue((String) p.get(scene, "message"), ((String) p.get(scene, "message")).startsWith(name + ": "));
    }
}
