/**
 * One item record: a slot of the stock (MathUtil.cells) and of a unit's weapons and gear. An id of
 * -1 marks an empty slot.
 */
public class Cell {
    // item id: 0-23 melee, 24-45 guns, 46-65 cannons, 66-97 armour, 98-116 wings, 117-125 points
    public int id = -1;
    // uses left; an item at 0 is broken
    public int durability;
    // set to 0 on a weapon that can reach a living enemy
    public int rangeFlag;
}
