import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Battle screen state plus the static helpers that roll stats and skills for generated units.
 */
public class BattleScene implements Screen {

    // Key state per mapped key code (1 = pressed, -1 = released)
    byte[] flags;
    // Map grid dimensions
    int mapHeight;
    int mapWidth;
    // Map tile grid
    public byte[][] tiles;
    // Second grid of the same size as the tile grid
    byte[][] collisionMap;
    // Last byte of the map data file
    public static byte mapIndex;
    // Player's party units
    public static Unit[] playerUnits;
    // Enemy units
    public static Unit[] enemyUnits;
    // Number of player units in party
    public static int partySize;
    // Number of enemy units loaded
    public static int enemyCount;
    byte async = 0;

    // Portrait images, indexed by typeId / 3
    Image[] playerPortraits;
    Image[] enemyPortraits;
    int counter;
    byte[] statusBytes;
    public static int errorCode;
    boolean switchRequested;
    Image background;
    // Map number used to pick the data file
    public static int dataId;
    boolean initialized;

    // Assign a random level and the base stats to a unit.
    // Mode 0 and the other modes use different growth per level.

    public static void applyLevelStats(Unit unit, int scaleFactor, int factionId) {
        // Random level range per tier
        switch (scaleFactor) {
            case 0: case 1:   unit.level = GameMidlet.randomInt(1, 5, 0); break;
            case 2: case 3:   unit.level = GameMidlet.randomInt(6, 10, 0); break;
            case 4: case 5:   unit.level = GameMidlet.randomInt(11, 15, 0); break;
            case 6: case 7:   unit.level = GameMidlet.randomInt(16, 20, 0); break;
            case 8: case 9:   unit.level = GameMidlet.randomInt(21, 25, 0); break;
            case 10: case 11: unit.level = GameMidlet.randomInt(26, 30, 0); break;
            case 12: case 13: unit.level = GameMidlet.randomInt(31, 40, 0); break;
            case 14:          unit.level = GameMidlet.randomInt(41, 50, 0); break;
            case 15:          unit.level = GameMidlet.randomInt(51, 60, 0); break;
            case 16:          unit.level = GameMidlet.randomInt(61, 70, 0); break;
            case 17:          unit.level = GameMidlet.randomInt(71, 80, 0); break;
            case 18:          unit.level = GameMidlet.randomInt(81, 90, 0); break;
            case 19:          unit.level = GameMidlet.randomInt(90, 99, 0); break;
            default:          unit.level = GameMidlet.randomInt(100, 110, 0); break;
        }

        // Faction 0 gains less HP and more attack and defense per level than other factions. For
        // level 10 with a type HP of 45: (500+500)*45/100 = 450.
        if (factionId == 0) {
            unit.hp = (500 + unit.level * 50) * calcHp(unit.typeId) / 100;
            // maxHp starts equal to the rolled HP.
            unit.maxHp = unit.hp;
            unit.attack = (200 + unit.level * 30) * calcAttack(unit.typeId) / 100;
            unit.defense = (200 + unit.level * 30) * calcDefense(unit.typeId) / 100;
            unit.agility = (100 + unit.level * 15) * calcAgility(unit.typeId) / 100;
            unit.magic = (200 + unit.level * 15) * calcMagic(unit.typeId) / 100;
            unit.resist = (100 + unit.level * 15) * calcResist(unit.typeId) / 100;
            unit.cost = calcCost(unit.typeId);
            unit.range = (byte) calcRange(unit.typeId);
            unit.experience = 0;
        } else {
            unit.hp = (500 + unit.level * 80) * calcHp(unit.typeId) / 100;
            unit.maxHp = unit.hp;
            unit.attack = (200 + unit.level * 20) * calcAttack(unit.typeId) / 100;
            unit.defense = (200 + unit.level * 20) * calcDefense(unit.typeId) / 100;
            unit.agility = (100 + unit.level * 15) * calcAgility(unit.typeId) / 100;
            unit.magic = (200 + unit.level * 15) * calcMagic(unit.typeId) / 100;
            unit.resist = (100 + unit.level * 15) * calcResist(unit.typeId) / 100;
            unit.cost = calcCost(unit.typeId);
            unit.range = (byte) calcRange(unit.typeId);
            unit.experience = 0;
        }
        unit.status = 0;
        // Attribute 0 is rolled within 0-4.
        unit.attributes[0] = (byte) GameMidlet.randomInt(0, 4, 0);
    }

    // Assign random skills to a unit, picked from pools by rarity tier.

    public static void assignSkills(Unit unit, int rarity) {
        // Skill ids: 0-23, 24-45 and 46-65 are the three main pools;
        // 66-97 and 98-116 are the extra pools
        int primarySkill = -1;
        int secondarySkill = -1;
        int maxCount = 0;

        // Number of skills this unit gets (2-4, random)
        int skillCount = GameMidlet.randomInt(2, 4, 0);

        // Skills go into slots 0 to skillCount-1, so unit.skills needs at least 4 entries.
        for (byte i = 1; i <= skillCount; i++) {
            // Pick the pool: first pool, second/third pool, or random
            int damageType;
            // Only the first skill follows the unit class; the later ones pick their pool at
            // random.
            if (i == 1) {
                // First skill's pool depends on the unit type
                switch (unit.typeId / 3 % 6) {
                    case 0: damageType = 0; break;
                    case 1: damageType = 1; break;
                    default: damageType = 2; break;
                }
            } else {
                damageType = GameMidlet.randomInt(0, 2, 0);
            }

            // Assign skill based on pool and rarity
            switch (damageType) {
                case 0: // Pool 0-23
                    if (rarity >= 0 && rarity <= 11) {
                        // Each rarity picks one pair of ids: rarity 3 gives 6 or 7, and rarity 11
                        // gives 22 or 23.
                        primarySkill = GameMidlet.randomInt(0 + rarity * 2, 0 + rarity * 2 + 1, 0);
                    } else {
                        primarySkill = GameMidlet.randomInt(0, 23, 0);
                    }
                    break;
                case 1: // Pool 24-45 or 46-65
                    int magicCheck = GameMidlet.randomInt(0, 1, 0);
                    if (magicCheck == 0) {
                        if (rarity >= 0 && rarity <= 10) {
                            // Rarity 10 gives 44 or 45, so rarity 11 has only the single id 45
                            // left.
                            primarySkill = GameMidlet.randomInt(24 + rarity * 2, 24 + rarity * 2 + 1, 0);
                        } else if (rarity == 11) {
                            primarySkill = 45;
                        } else {
                            primarySkill = GameMidlet.randomInt(24, 45, 0);
                        }
                    } else {
                        if (rarity >= 0 && rarity <= 9) {
                            // This pool has room for pairs only up to rarity 9 (64-65), so higher
                            // rarities take 65.
                            primarySkill = GameMidlet.randomInt(46 + rarity * 2, 46 + rarity * 2 + 1, 0);
                        } else if (rarity <= 11) {
                            primarySkill = 65;
                        } else {
                            primarySkill = GameMidlet.randomInt(46, 65, 0);
                        }
                    }
                    break;
                case 2: // Random pool
                    switch (GameMidlet.randomInt(1, 2, 0)) {
                        case 0:
                            if (rarity >= 0 && rarity <= 11) {
                                primarySkill = GameMidlet.randomInt(0 + rarity * 2, 0 + rarity * 2 + 1, 0);
                            } else {
                                primarySkill = GameMidlet.randomInt(0, 23, 0);
                            }
                            break;
                        case 1:
                            if (rarity >= 0 && rarity <= 10) {
                                primarySkill = GameMidlet.randomInt(24 + rarity * 2, 24 + rarity * 2 + 1, 0);
                            } else if (rarity == 11) {
                                primarySkill = 45;
                            } else {
                                primarySkill = GameMidlet.randomInt(24, 45, 0);
                            }
                            break;
                        case 2:
                            if (rarity >= 0 && rarity <= 9) {
                                primarySkill = GameMidlet.randomInt(46 + rarity * 2, 46 + rarity * 2 + 1, 0);
                            } else if (rarity <= 11) {
                                primarySkill = 65;
                            } else {
                                primarySkill = GameMidlet.randomInt(46, 65, 0);
                            }
                            break;
                    }
                    break;
            }

            // Store the skill
            unit.skills[i - 1].id = primarySkill;
            unit.skills[i - 1].data = Skills.skillData(primarySkill);
        }

        unit.skillCount = (byte) skillCount;

        // Set the slot indices from the pool of the last skill picked
        if (primarySkill >= 0 && primarySkill <= 23) {
            unit.physicalSlot = 0;
            unit.elementalSlot = -1;
        } else if (primarySkill >= 24 && primarySkill <= 45) {
            unit.physicalSlot = 0;
            unit.elementalSlot = -1;
        } else if (primarySkill >= 46 && primarySkill <= 65) {
            unit.elementalSlot = 0;
            unit.physicalSlot = -1;
        }

        // 70% chance of a skill from the 66-97 pool
        if (GameMidlet.randomInt(0, 100, 0) > 30) {
            int secondary;
            if (rarity >= 0 && rarity <= 11) {
                // This is the same pair-per-rarity rule as above: rarity 0 gives 66-67 and rarity
                // 11 gives 88-89.
                secondary = GameMidlet.randomInt(66 + rarity * 2, 66 + rarity * 2 + 1, 0);
            } else {
                secondary = GameMidlet.randomInt(90, 97, 0);
            }
            unit.passiveCount = 1;
            unit.passiveSlot = 0;
            unit.passives[0].id = secondary;
            unit.passives[0].data = Skills.skillData(secondary);
        } else {
            unit.passiveCount = 0;
            unit.passiveSlot = -1;
        }

        // Additional skill from the 98-116 pool
        if (primarySkill >= 46 && primarySkill <= 65) {
            // Pool 46-65: no additional skill
            unit.extraSlot = -1;
        } else if (GameMidlet.randomInt(0, 100, 0) > 30) {
            int additional;
            if (rarity >= 0 && rarity <= 8) {
                // Pairs reach rarity 8 (114-115); above that the id is always 116.
                additional = GameMidlet.randomInt(98 + rarity * 2, 98 + rarity * 2 + 1, 0);
            } else {
                additional = 116;
            }
            // The extra skill goes right after the optional secondary, in index 0 or 1, so
            // passives needs two entries.
            unit.extraSlot = unit.passiveCount;
            unit.passiveCount++;
            unit.passives[unit.extraSlot].id = additional;
            unit.passives[unit.extraSlot].data = Skills.skillData(additional);
        } else {
            unit.extraSlot = -1;
        }

        // HP is recomputed after the skills are set, so it reflects them.
        unit.hp = Skills.recalcHp(unit);
    }

    // Stat calculation helpers — these derive base stat percentages from the unit type id.
    // The formula produces different stat distributions per unit class.

    public static int calcHp(int n) {
        int v = 0;
        if (n >= 162) return 80;
        v = n / 3;
        switch (v % 6) {
            case 0: case 1: v = 40; break;
            case 2: case 3: v = 30; break;
            case 4: case 5: v = 25; break;
        }
        return (v + (n / 18 * 5));
    }

    public static int calcAttack(int n) {
        int v = 0;
        if (n >= 162) return 80;
        v = n / 3;
        switch (v % 6) {
            case 0: v = 40; break;
            case 1: v = 5; break;
            case 2: case 5: v = 30; break;
            case 3: v = 10; break;
            case 4: v = 25; break;
        }
        return (v + (n / 18 * 5));
    }

    public static int calcDefense(int n) {
        int v = 0;
        if (n >= 162) return 80;
        v = n / 3;
        switch (v % 6) {
            case 0: v = 5; break;
            case 1: v = 40; break;
            case 2: v = 10; break;
            case 3: case 5: v = 30; break;
            case 4: v = 25; break;
        }
        return (v + (n / 18 * 5));
    }

    public static int calcAgility(int n) {
        int v = 0;
        if (n >= 162) return 60;
        v = n / 3;
        switch (v % 6) {
            case 0: case 2: case 4: v = 20; break;
            case 1: case 3: v = 15; break;
            case 5: v = 10; break;
        }
        // Agility's tier bonus is 4 per tier, not 5.
        return (v + (n / 18 * 4));
    }

    public static int calcMagic(int n) {
        int v = 0;
        if (n >= 162) return 80;
        v = n / 3;
        switch (v % 6) {
            case 0: v = 20; break;
            case 1: case 2: case 4: case 5: v = 25; break;
            case 3: v = 30; break;
        }
        return (v + (n / 18 * 5));
    }

    public static int calcResist(int n) {
        int v = 0;
        if (n >= 162) return 60;
        v = n / 3;
        switch (v % 6) {
            case 0: case 1: v = 10; break;
            case 2: case 3: v = 15; break;
            case 4: case 5: v = 12; break;
        }
        return (v + (n / 18 * 5));
    }

    /**
     * Cost depends only on typeId mod 3, which is the variant within a class.
     */
    public static int calcCost(int n) {
        if (n >= 162) return 10;
        switch (n % 3) {
            case 0: return 1;
            case 1: return 5;
            case 2: return 10;
        }
        return 0;
    }

    /**
     * Range is 4 for variant 0 and 5 for the other variants; types from 162 up are not
     * special-cased here.
     */
    public static int calcRange(int n) {
        switch (n % 3) {
            case 0: return 4;
            case 1: return 5;
            case 2: return 5;
        }
        return 4;
    }

    // ---------- RESOURCE LOADING ----------

    // Load unit/enemy portrait images.
    private void loadPortraits() {
        // Load face images for all units (by class = typeId/3)
        this.playerPortraits = new Image[56];
        this.enemyPortraits = new Image[56];
        for (byte i = 0; i < this.partySize; i++) {
            // Each class's portrait is loaded once, even when several party units share it.
            if (this.playerPortraits[this.playerUnits[i].typeId / 3] == null)
                this.playerPortraits[this.playerUnits[i].typeId / 3] = GameMidlet.loadImage(
                    this.playerPortraits[this.playerUnits[i].typeId / 3],
                    new StringBuffer().append("/ch/").append(this.playerUnits[i].typeId / 3).append(".png").toString());
        }
        // Enemy portraits are cached the same way, in a separate array from the party's.
        for (byte i = 0; i < this.enemyCount; i++) {
            if (this.enemyPortraits[this.enemyUnits[i].typeId / 3] == null)
                this.enemyPortraits[this.enemyUnits[i].typeId / 3] = GameMidlet.createImage(
                    new StringBuffer().append("/ch/").append(this.enemyUnits[i].typeId / 3).append(".png").toString(), 0);
        }
    }

    // Load the map grid from /data/<dataId>.dat.
    private void loadMapData() {
        try {
            InputStream stream = this.getClass().getResourceAsStream(
                new StringBuffer().append("/data/").append(dataId).append(".dat").toString());
            // The first byte is the width and the second the height; both are stored as bytes and
            // widened to int.
            this.mapWidth = (byte) stream.read();
            this.mapHeight = (byte) stream.read();
            // Both grids are indexed [x][y] and share the map's size.
            this.tiles = new byte[this.mapWidth][this.mapHeight];
            this.collisionMap = new byte[this.mapWidth][this.mapHeight];
            // Tiles are stored column by column: x is the outer loop, so the file lists every y of
            // column 0 before column 1.
            for (int x = 0; x < this.mapWidth; x++)
                for (int y = 0; y < this.mapHeight; y++)
                    this.tiles[x][y] = (byte) stream.read();
            // The byte after the tile grid is kept as the map index, so the file layout must stay
            // width, height, width*height tiles, then this byte.
            this.mapIndex = (byte) stream.read();
            stream.close();
        } catch (Exception ex) {
            System.out.println("io exception");
        }
    }

    // ---------- FLAG MANAGEMENT ----------

    public void markFlagSet(int idx) {
        // Key codes 48-57 are the digit keys, 42 is '*' and 35 is '#'; each maps to a fixed slot,
        // so flags needs at least 19 entries. Codes not listed are ignored.
        switch (idx) {
            case -1: this.flags[2] = 1; break;
            case -2: this.flags[3] = 1; break;
            case -3: this.flags[4] = 1; break;
            case -4: this.flags[5] = 1; break;
            case -5: this.flags[18] = 1; break;
            case -6: this.flags[0] = 1; break;
            case -7: this.flags[1] = 1; break;
            case 48: this.flags[6] = 1; break;
            case 49: this.flags[7] = 1; break;
            case 50: this.flags[8] = 1; break;
            case 51: this.flags[9] = 1; break;
            case 52: this.flags[10] = 1; break;
            case 53: this.flags[11] = 1; break;
            case 54: this.flags[12] = 1; break;
            case 55: this.flags[13] = 1; break;
            case 56: this.flags[14] = 1; break;
            case 57: this.flags[15] = 1; break;
            case 42: this.flags[16] = 1; break;
            case 35: this.flags[17] = 1; break;
        }
    }

    /**
     * Uses the same code-to-slot mapping as markFlagSet, but writes -1 to mark the key as
     * released.
     */
    public void clearFlag(int idx) {
        switch (idx) {
            case -1: this.flags[2] = -1; break;
            case -2: this.flags[3] = -1; break;
            case -3: this.flags[4] = -1; break;
            case -4: this.flags[5] = -1; break;
            case -5: this.flags[18] = -1; break;
            case -6: this.flags[0] = -1; break;
            case -7: this.flags[1] = -1; break;
            case 48: this.flags[6] = -1; break;
            case 49: this.flags[7] = -1; break;
            case 50: this.flags[8] = -1; break;
            case 51: this.flags[9] = -1; break;
            case 52: this.flags[10] = -1; break;
            case 53: this.flags[11] = -1; break;
            case 54: this.flags[12] = -1; break;
            case 55: this.flags[13] = -1; break;
            case 56: this.flags[14] = -1; break;
            case 57: this.flags[15] = -1; break;
            case 42: this.flags[16] = -1; break;
            case 35: this.flags[17] = -1; break;
        }
    }

}
