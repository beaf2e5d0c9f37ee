import javax.microedition.lcdui.Image;

/**
 * A unit of either side. Plain data: the battle code reads and writes the fields directly.
 */
public class Unit {
    public String name;
    // class * 3 + variant; 162 and above are the special types
    public int typeId;
    public int level;
    // experience 0..99, a level is gained at 100
    public int exp;
    // battle state: -2 waiting to appear, -1 not deployed, 0 ready, 14 done, 50 defeated
    public byte state;
    public byte tileX;
    public byte tileY;
    public int hp;
    public int maxHp;
    public int energy;
    public int maxEnergy;
    public int attack;
    public int defense;
    public int shooting;
    public int agility;
    public int critical;
    public int luck;
    // move range in cells
    public byte range;
    // the reward a fallen unit adds at the mission's end (calcCost)
    public int cost;
    // pilot skill in force this turn, -1 none
    public byte effect;
    public int kills;
    public int rating;
    public int limitBreaks;
    public int tier;
    public Image image;
    // weapons, filled from index 0; weaponCount of them are used
    public Cell[] weapons;
    /**
     * How many cells of weapons hold a weapon.
     */
    public byte weaponCount;
    // index in weapons of the equipped weapon (0-45) and cannon (46-65), -1 none
    public byte weaponSlot;
    /**
     * Index in weapons of the cannon or gun in use; -1 for none.
     */
    public byte subWeaponSlot;
    // armour and wing, filled from index 0; gearCount of them are used
    public Cell[] gear;
    public byte gearCount;
    // index in gear of the armour (66-97) and of the wing (98-116), -1 none
    public byte armorIndex;
    public byte wingIndex;
    // pilot skills, slots[0..lastSkillSlot]
    public byte[] slots;
    /**
     * Index of the last skill in use; slots has room for five.
     */
    public int lastSkillSlot;

    public Unit() {
        // Every cell is created up front, so item ids can be written into weapons[i] and gear[i]
        // without null checks.
        this.weapons = new Cell[4];
        for (int i = 0; i < 4; i++) {
            this.weapons[i] = new Cell();
        }
        this.gear = new Cell[2];
        for (int i = 0; i < 2; i++) {
            this.gear[i] = new Cell();
        }
        this.slots = new byte[5];
        this.weaponSlot = -1;
        this.subWeaponSlot = -1;
        this.armorIndex = -1;
        this.wingIndex = -1;
        this.effect = -1;
        // Not deployed until a mission places the unit.
        this.state = -1;
        // nothing else sets energy before the first level-up, which refills it to 100
        this.energy = 100;
        this.maxEnergy = 100;
    }
}
