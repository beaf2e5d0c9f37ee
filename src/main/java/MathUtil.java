import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static helpers shared by the screens: the common images, the stock, the battle formulas, the
 * item and unit names, the purchase, and the unit panels of the battle (skills, gear, stats,
 * weapon choice, stock and shop).
 */
public class MathUtil {
    // 9x11 selector arrow, pointing right
    public static Image arrowImage;
    // blinking "next" arrow, two 14x21 frames
    public static Image nextArrowImage;
    // soft-key icons, 10x8 frames
    public static Image iconSheet;
    // 6x6 panel corner and the top ornament of wide panels
    public static Image panelCorner;
    public static Image panelTop;

    // the stock: 6 categories of 100 items, cellCounts[c] of them filled
    public static Cell[][] cells;
    public static byte[] cellCounts;

    // phase of the confirm dialog driven by BattleScene.updateState: -1 wrap the prompt, 0 wait,
    // 1 purchase, 2 apply, 3 bonus item
    public static int state;

    // open panel: the row under the cursor is listTop + listCursor
    public static int listTop;
    public static int listCursor;
    // 0 = top level of the stock or shop panel, 1 = inside a category
    public static int panelDepth;
    // page of the gear panel: 0 weapons, 1 armour and wing
    public static int gearPage;
    // 0 skills, 1 gear, 2 stats, 3 weapon choice
    static int panelKind;
    static Unit panelUnit;
    // category opened in the stock or shop panel
    static int listCategory;

    // first id of each stock category, and one past the last
    static final int[] CATEGORY_START = {0, 24, 46, 66, 98, 117, 126};
    static final String[] CATEGORY_NAME = {"Мечи", "Ружья", "Пушки", "Броня", "Крылья", "Пункты"};
    static final String[] ITEM_WORD = {"Меч", "Ружьё", "Пушка", "Броня", "Крыло"};
    // points 117..125, named after the message each one shows when used
    static final String[] POINT_NAME = {"Жизни 1/3", "Жизни 1/2", "Жизни полные", "Навыки 30", "Навыки 50", "Атака +25", "Стрельба +25", "Защита +15", "Критика +15"};
    // energy a pilot skill takes
    static final int SKILL_COST = 30;

    // ---------- formulas ----------

    public static int maxHp(Unit u) {
        return u.maxHp;
    }

    public static int attackPower(Unit u) {
        // The main slot wins. With neither slot equipped, the unit hits with half its attack.
        int slot = u.weaponSlot != -1 ? u.weaponSlot : u.subWeaponSlot;
        if (slot == -1) {
            return u.attack / 2;
        }
        // Example: shooting 40 with gun id 29 has rarity (29-24)/2 = 2, giving 40+10+20 = 70.
        int id = u.weapons[slot].id;
        // melee weapons use attack, guns and cannons the shooting stat
        return (id <= 23 ? u.attack : u.shooting) + 10 + 10 * rarity(id);
    }

    public static int defensePower(Unit u) {
        if (u.armorIndex == -1) {
            return u.defense;
        }
        // Example: defense 20 with armour id 71 has rarity (71-66)/2 = 2, giving 20+5+10 = 35.
        return u.defense + 5 + 5 * rarity(u.gear[u.armorIndex].id);
    }

    public static int hitRate(Unit attacker, Unit defender) {
        // Example: agility 60 against 20 gives 75+10 = 85. The division truncates toward zero, so
        // a difference of -3 adds 0. The result is capped to 10..95.
        return clamp(75 + (attacker.agility - defender.agility) / 4, 10, 95);
    }

    public static int criticalRate(Unit u) {
        // Example: critical 200 gives 25. Any value from 450 up stays at 50.
        return clamp(5 + u.critical / 10, 0, 50);
    }

    public static int hitChance(Unit u) {
        // Unlike hitRate this is not capped, so agility 100 shows 100.
        return 75 + u.agility / 4;
    }

    public static int evasion(Unit self, Unit other) {
        // The complement of the other side's hit rate, so it lies in 5..90.
        return 100 - hitRate(other, self);
    }

    public static int calcRevivedHp(Unit u) {
        return maxHp(u);
    }

    public static int computeRating(Unit u) {
        // Example: stats summing to 250 at level 4 give 25+4 = 29.
        return (u.attack + u.defense + u.agility + u.shooting + u.critical + u.luck) / 10 + u.level;
    }

    // reward percent for a unit of level 3n..3n+2
    public static int bonusPercent(int n) {
        // Example: n = 2 (levels 6 to 8) gives 110.
        return 100 + 5 * n;
    }

    // durability of a new item
    public static int maxDurability(int itemId) {
        return 15;
    }

    // attack range of a weapon in cells
    public static int range(int itemId, Unit u) {
        if (itemId < 0) {
            return 0;
        }
        if (itemId <= 23) {
            return 2;
        }
        if (itemId <= 45) {
            return 3;
        }
        return 4;
    }

    static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    static int categoryOf(int itemId) {
        int c = 0;
        // Walks the category boundaries. Every id from 117 up maps to 5, and negative ids map to
        // 0.
        while (c < 5 && itemId >= CATEGORY_START[c + 1]) {
            c++;
        }
        return c;
    }

    // items come in pairs per rarity within their category
    static int rarity(int itemId) {
        // Example: id 29 is 5 into the guns, so rarity 2.
        return (itemId - CATEGORY_START[categoryOf(itemId)]) / 2;
    }

    static int priceOf(int itemId) {
        // Points cost a flat 2. Other items cost 2, 4, 6 and so on by rarity, so id 29 costs 6.
        if (itemId >= 117) {
            return 2;
        }
        return 2 * (1 + rarity(itemId));
    }

    // ---------- names ----------

    public static String itemName(int itemId) {
        int c = categoryOf(itemId);
        if (c == 5) {
            // Points must be 117..125 to index POINT_NAME.
            return POINT_NAME[itemId - 117];
        }
        // Numbered from 1 within the category, so id 24 is "Ружьё 1".
        return ITEM_WORD[c] + " " + (itemId - CATEGORY_START[c] + 1);
    }

    // unit type: class typeId / 3, variant typeId % 3
    public static String getName(int typeId) {
        // Example: typeId 7 gives "Робот 3-2".
        return "Робот " + (typeId / 3 + 1) + "-" + (typeId % 3 + 1);
    }

    static String skillName(int skillId) {
        return "Навык " + (skillId + 1);
    }

    // pilot skill k of a unit: its slot value in the unit's tier of five
    static int skillId(Unit u, int k) {
        // Example: slot value 2 at tier 1 gives skill 7.
        return u.slots[k] + 5 * u.tier;
    }

    public static String removeToken(String text, String token) {
        int i;
        // The token must be non-empty, since an empty string is always found. Occurrences formed
        // by joining the text around a removal are removed as well.
        while ((i = text.indexOf(token)) != -1) {
            text = text.substring(0, i) + text.substring(i + token.length());
        }
        return text;
    }

    public static Image buildImage(Unit u) {
        try {
            // Returns null when the image is missing, so callers must allow for that.
            return Image.createImage("/ro/" + u.typeId + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    // ---------- stock ----------

    public static boolean tryAddToStock(int category, int itemId) {
        // A full category refuses the item, and the caller sees false.
        if (cellCounts[category] >= 100) {
            return false;
        }
        // The empty Cell at the count position is filled in place.
        Cell c = cells[category][cellCounts[category]];
        c.id = itemId;
        c.durability = maxDurability(itemId);
        c.rangeFlag = 0;
        cellCounts[category]++;
        return true;
    }

    static Cell takeFromStock(int category, int index) {
        Cell c = cells[category][index];
        // Later items shift up to keep the filled part contiguous.
        for (int i = index; i < cellCounts[category] - 1; i++) {
            cells[category][i] = cells[category][i + 1];
        }
        cellCounts[category]--;
        // The taken Cell goes to the caller, so the freed last slot gets a new empty Cell rather
        // than sharing it.
        cells[category][cellCounts[category]] = new Cell();
        return c;
    }

    /**
     * Moves stock item index of category to the unit: a weapon into a free weapon slot, else in
     * place of the equipped one; armour or a wing in place of the unit's piece of that kind. The
     * replaced item goes back to the stock.
     */
    static void giveToUnit(Unit u, int category, int index) {
        Cell item = cells[category][index];
        Cell[] list;
        int count;
        int slot = -1;
        if (category <= 2) {
            list = u.weapons;
            count = u.weaponCount;
            // Weapons fill slots 0..count-1, so the free slot is at count.
            if (count < 4) {
                slot = count;
            } else {
                // With all four full, the equipped weapon is replaced, or slot 0 if none is
                // equipped.
                slot = u.weaponSlot != -1 ? u.weaponSlot : (u.subWeaponSlot != -1 ? u.subWeaponSlot : 0);
            }
        } else {
            list = u.gear;
            count = u.gearCount;
            // The last gear piece of the same category wins.
            for (int k = 0; k < count; k++) {
                if (list[k].id != -1 && categoryOf(list[k].id) == category) {
                    slot = k;
                }
            }
            if (slot == -1) {
                // Otherwise the item goes in a free slot, or slot 0 when both are taken.
                slot = count < 2 ? count : 0;
            }
        }
        // If the replaced item has the same category, taking the new one out first frees its
        // place, so no room check is needed.
        Cell old = list[slot];
        // the replaced item needs room in its own category
        if (old.id != -1 && categoryOf(old.id) != category && cellCounts[categoryOf(old.id)] >= 100) {
            // Nothing has moved yet, so the stock and the unit stay as they were.
            return;
        }
        takeFromStock(category, index);
        if (old.id != -1) {
            int oldCategory = categoryOf(old.id);
            // The replaced Cell goes back as the same object and keeps its durability.
            cells[oldCategory][cellCounts[oldCategory]] = old;
            cellCounts[oldCategory]++;
        }
        list[slot] = item;
        if (category <= 2) {
            if (slot == count) {
                u.weaponCount++;
            }
            // A weapon put into an equipped slot is re-equipped, so the main or cannon marker
            // follows the new item's kind.
            if (u.weaponSlot == slot || u.subWeaponSlot == slot) {
                equipWeapon(u, slot);
            }
        } else {
            if (slot == count) {
                u.gearCount++;
            }
            // Both markers on this slot are cleared before one is set, so a slot never counts as
            // both armour and wing.
            if (u.armorIndex == slot) {
                u.armorIndex = -1;
            }
            if (u.wingIndex == slot) {
                u.wingIndex = -1;
            }
            if (category == 3) {
                u.armorIndex = (byte) slot;
            } else {
                u.wingIndex = (byte) slot;
            }
        }
    }

    // weapons 0-45 take the main slot, cannons the second one; only one of them is in use
    static void equipWeapon(Unit u, int k) {
        // Ids up to 45 are melee and guns.
        if (u.weapons[k].id <= 45) {
            u.weaponSlot = (byte) k;
            u.subWeaponSlot = -1;
        } else {
            u.subWeaponSlot = (byte) k;
            u.weaponSlot = -1;
        }
    }

    // ---------- purchase ----------

    /**
     * The purchase: sends text to number as an SMS and answers whether it was sent.
     */
    public static boolean rollSuccess(String number, String text) {
        boolean sent = false;
        MessageConnection connection = null;
        try {
            // Any failure to open, build or send the message answers false. The connection is
            // closed either way below.
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            sent = true;
        } catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        return sent;
    }

    // ---------- drawing ----------

    /**
     * The yes/no box of the confirm dialog, with the prompt in GameCanvas.dialogLines. It is
     * drawn while the dialog waits for the answer (state 0).
     */
    public static void drawOverlay(Graphics g) {
        if (state != 0) {
            return;
        }
        Vector lines = GameCanvas.dialogLines;
        // Example: 3 lines at lineHeight 12 give 3*13+20 = 59 pixels.
        int h = lines.size() * (GameCanvas.lineHeight + 1) + 20;
        int y = (GameCanvas.screenHeight - h) / 2;
        GameMidlet.drawPanel(g, 10, y, GameCanvas.screenWidth - 20, h, true);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.elementAt(i).toString();
            g.drawString(line, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(line)) / 2, y + 10 + i * (GameCanvas.lineHeight + 1), 0);
        }
        // Frame 0 goes in the bottom-left corner and frame 1 in the bottom-right.
        GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
    }

    // darkens the whole screen behind a panel
    public static void drawOverlay(Graphics g, int tick) {
        // 0x80000000 is black at half alpha. One row is reused for every screen line to keep the
        // array small.
        int[] row = new int[GameCanvas.screenWidth];
        for (int i = 0; i < row.length; i++) {
            row[i] = 0x80000000;
        }
        for (int y = 0; y < GameCanvas.screenHeight; y++) {
            g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
        }
    }

    public static void drawBar(Graphics g, int x, int y, int value, int max, int width) {
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width, 4);
        // A zero max draws only the frame and avoids dividing by zero. Example: width 41, value
        // 30, max 60 fills 20 pixels.
        if (max > 0) {
            g.setColor(0x00FF00);
            g.fillRect(x + 1, y + 1, (width - 1) * value / max, 3);
        }
    }

    // ---------- panels ----------

    public static void openPanel(int kind, Unit u) {
        panelKind = kind;
        panelUnit = u;
        listTop = 0;
        listCursor = 0;
        panelDepth = 0;
        gearPage = 0;
    }

    public static void openListPanel() {
        listTop = 0;
        listCursor = 0;
        panelDepth = 0;
        listCategory = 0;
    }

    // number of list rows a panel shows at once
    static int visibleRows() {
        // 40 pixels of padding plus one row for the title are reserved. Example: height 208 and
        // lineHeight 12 give 168/13-1 = 11 rows.
        return (GameCanvas.screenHeight - 40) / (GameCanvas.lineHeight + 1) - 1;
    }

    // a key read here is cleared, as BattleScene.clearKeys does
    static boolean pressed(byte[] flags, int a, int b) {
        // Both keys are set to -1 so that the same press is not read again.
        if (flags[a] > 0 || flags[b] > 0) {
            flags[a] = -1;
            flags[b] = -1;
            return true;
        }
        return false;
    }

    static boolean confirmPressed(byte[] flags) {
        // Any of the three confirm keys counts.
        if (flags[0] > 0 || flags[11] > 0 || flags[18] > 0) {
            flags[0] = -1;
            flags[11] = -1;
            flags[18] = -1;
            return true;
        }
        return false;
    }

    // up and down move over count rows, wrapping at both ends and scrolling past visibleRows
    static void moveCursor(byte[] flags, int count) {
        int rows = visibleRows();
        // Up on the first row wraps to the last, scrolled into view. Example: 20 rows with 11
        // visible give listTop 9 and listCursor 10.
        if (pressed(flags, 2, 8) && count > 0) {
            if (listCursor > 0) {
                listCursor--;
            } else if (listTop > 0) {
                listTop--;
            } else {
                listTop = count > rows ? count - rows : 0;
                listCursor = count - 1 - listTop;
            }
        }
        if (pressed(flags, 3, 14) && count > 0) {
            // Down on the last row wraps to the first.
            if (listTop + listCursor >= count - 1) {
                listTop = 0;
                listCursor = 0;
            } else if (listCursor < rows - 1) {
                listCursor++;
            } else {
                listTop++;
            }
        }
    }

    // the cursor row disappeared (an item left the list): step back onto the last row
    static void fitCursor(int count) {
        // This only acts when the list shrank below the cursor. An empty list leaves the cursor as
        // it is.
        if (listTop + listCursor >= count && count > 0) {
            if (listCursor > 0) {
                listCursor--;
            } else {
                listTop--;
            }
        }
    }

    // skills ("Нав"), gear ("Шмот") and stats ("Стат."); cancel is read by the caller
    public static void handlePanelInput(Unit u, byte[] flags) {
        panelUnit = u;
        switch (panelKind) {
            case 0:
                moveCursor(flags, u.lastSkillSlot + 1);
                if (confirmPressed(flags)) {
                    // one skill a turn, paid with energy; state 21 plays it
                    if (u.effect == -1 && u.energy >= SKILL_COST) {
                        u.energy -= SKILL_COST;
                        // The row index is the skill slot k.
                        BattleScene.lastStageId = skillId(u, listTop + listCursor);
                        u.state = 21;
                    }
                }
                break;
            case 1:
                if (pressed(flags, 4, 10) || pressed(flags, 5, 12)) {
                    // The pages hold 4 and 2 rows, so the cursor restarts at the top.
                    gearPage = 1 - gearPage;
                    listTop = 0;
                    listCursor = 0;
                }
                moveCursor(flags, gearPage == 0 ? 4 : 2);
                if (confirmPressed(flags)) {
                    toggleEquip(u, listTop + listCursor);
                }
                break;
        }
    }

    // equips the item on row k of the gear page, or takes it off when it is in use
    static void toggleEquip(Unit u, int k) {
        if (gearPage == 0) {
            // Confirming on the item in use takes it off.
            if (u.weaponSlot == k) {
                u.weaponSlot = -1;
            } else if (u.subWeaponSlot == k) {
                u.subWeaponSlot = -1;
            } else if (u.weapons[k].id != -1 && u.weapons[k].durability > 0) {
                equipWeapon(u, k);
            }
        } else {
            if (u.armorIndex == k) {
                u.armorIndex = -1;
            } else if (u.wingIndex == k) {
                u.wingIndex = -1;
            } else if (u.gear[k].id != -1 && u.gear[k].durability > 0) {
                // Ids up to 97 are armour, and those above are wings.
                if (u.gear[k].id <= 97) {
                    u.armorIndex = (byte) k;
                } else {
                    u.wingIndex = (byte) k;
                }
            }
        }
    }

    // weapon choice before an attack; the caller reads confirm and cancel
    public static void handleWeaponChoiceInput(byte[] flags, Unit u) {
        panelUnit = u;
        moveCursor(flags, 4);
    }

    // the first level of the stock and shop lists: pick one of count categories, or go back to
    // them from a category; true while the key went to this level
    static boolean chooseCategory(byte[] flags, int count) {
        if (panelDepth == 0) {
            moveCursor(flags, count);
            if (confirmPressed(flags)) {
                // The top level lists the categories in order, so the row is the category.
                listCategory = listCursor;
                panelDepth = 1;
                listTop = 0;
                listCursor = 0;
            }
            return true;
        }
        if (pressed(flags, 1, 1)) {
            panelDepth = 0;
            listTop = 0;
            // The cursor returns to the category just left.
            listCursor = listCategory;
            return true;
        }
        return false;
    }

    // stock ("Ск-д"): pick a category, then an item to give to the unit or a point to use
    public static void handleStockInput(byte[] flags, Unit u) {
        panelUnit = u;
        if (chooseCategory(flags, 6)) {
            return;
        }
        moveCursor(flags, cellCounts[listCategory]);
        int index = listTop + listCursor;
        // The index check covers an empty category, where the cursor still sits on row 0.
        if (confirmPressed(flags) && index < cellCounts[listCategory]) {
            if (listCategory == 5) {
                // state 25 plays the point's effect on the unit
                BattleScene.lastStageId = takeFromStock(5, index).id;
                u.state = 25;
                panelDepth = 0;
                listTop = 0;
                listCursor = 0;
            } else {
                giveToUnit(u, listCategory, index);
                // The list shrinks by one unless the replaced item came back into this category.
                fitCursor(cellCounts[listCategory]);
            }
        }
    }

    // shop ("Маг-н"): buy items into the stock
    public static void handleShopInput(byte[] flags, Unit u) {
        panelUnit = u;
        if (chooseCategory(flags, 6)) {
            return;
        }
        moveCursor(flags, CATEGORY_START[listCategory + 1] - CATEGORY_START[listCategory]);
        // Shop rows are every id of the category in order, so row 3 of the guns is id 27.
        int id = CATEGORY_START[listCategory] + listTop + listCursor;
        // The item must fit in the stock before any money is taken.
        if (confirmPressed(flags) && GameCanvas.money >= priceOf(id) && tryAddToStock(listCategory, id)) {
            GameCanvas.money -= priceOf(id);
        }
    }

    // centred panel with a title and count rows from listTop, the cursor on listCursor; cover
    // blacks out the screen first, for the panels shown while the map is hidden
    static void drawList(Graphics g, String title, String[] rows, int count, int tick, boolean cover) {
        if (cover) {
            clearScreen(g);
        }
        int lh = GameCanvas.lineHeight + 1;
        // The panel is at least one row tall, so "Пусто" fits.
        int shown = count < visibleRows() ? count : visibleRows();
        if (shown < 1) {
            shown = 1;
        }
        // The height covers the title row, the shown rows and 20 pixels of padding.
        int h = 20 + (shown + 1) * lh;
        int y = (GameCanvas.screenHeight - h) / 2;
        GameMidlet.drawPanel(g, 0, y, GameCanvas.screenWidth, h, true);
        GameMidlet.drawShadowText(g, title, 0xFFCC00, 12, y + 10);
        g.setColor(0xFFFFFF);
        if (count == 0) {
            g.drawString("Пусто", 16, y + 10 + lh, 0);
            return;
        }
        for (int r = 0; r < shown && listTop + r < count; r++) {
            g.drawString(rows[listTop + r], 16, y + 10 + (r + 1) * lh, 0);
        }
        // listCursor is the row within the window, not within the list.
        drawSelector(g, y + 10 + (listCursor + 1) * lh, tick);
    }

    // the selector left of the text row at rowY, turned like the main menu's
    static void drawSelector(Graphics g, int rowY, int tick) {
        // The arrow blinks between x = 4 and x = 2, three ticks each.
        BattleScene.drawImageTransformed(g, arrowImage, tick % 6 < 3 ? 4 : 2, rowY + (GameCanvas.lineHeight - arrowImage.getHeight()) / 2, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 1);
    }

    static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static String itemRow(Cell c) {
        if (c.id == -1) {
            return "-";
        }
        if (c.id >= 117) {
            return itemName(c.id);
        }
        // Durability is shown against a new item's maximum. Points show no durability.
        return itemName(c.id) + " " + c.durability + "/" + maxDurability(c.id);
    }

    // skills panel ("Нав")
    public static void drawSkillPanel(Graphics g, Unit u, int tick) {
        String[] rows = new String[u.lastSkillSlot + 1];
        for (int k = 0; k <= u.lastSkillSlot; k++) {
            rows[k] = skillName(skillId(u, k)) + " " + SKILL_COST;
        }
        drawList(g, "Навыки " + u.energy + "/" + u.maxEnergy, rows, rows.length, tick, true);
    }

    // gear panel, weapons page; "*" marks what is in use
    public static void drawWeaponPage(Graphics g, Unit u, int tick) {
        String[] rows = new String[4];
        for (int k = 0; k < 4; k++) {
            rows[k] = (k == u.weaponSlot || k == u.subWeaponSlot ? "*" : "") + itemRow(u.weapons[k]);
        }
        drawList(g, "< Оружие >", rows, 4, tick, true);
    }

    // gear panel, armour and wing page
    public static void drawArmorPage(Graphics g, Unit u, int tick) {
        String[] rows = new String[2];
        for (int k = 0; k < 2; k++) {
            rows[k] = (k == u.armorIndex || k == u.wingIndex ? "*" : "") + itemRow(u.gear[k]);
        }
        drawList(g, "< Броня >", rows, 2, tick, true);
    }

    // stats panel of a player unit, or of an enemy under inspection
    public static void drawStatsPanel(Graphics g, Unit u, int tick, boolean isPlayer) {
        int lh = GameCanvas.lineHeight + 1;
        int h = 20 + 5 * lh;
        int y = (GameCanvas.screenHeight - h) / 2;
        int rightX = GameCanvas.screenWidth / 2;
        clearScreen(g);
        GameMidlet.drawPanel(g, 0, y, GameCanvas.screenWidth, h, true);
        GameMidlet.drawShadowText(g, isPlayer ? u.name : getName(u.typeId), 0xFFCC00, 10, y + 10);
        g.setColor(0xFFFFFF);
        g.drawString("Lvl " + u.level, rightX, y + 10, 0);
        g.drawString("HP " + u.hp + "/" + maxHp(u), 10, y + 10 + lh, 0);
        if (isPlayer) {
            g.drawString("Нав " + u.energy, rightX + 20, y + 10 + lh, 0);
        }
        g.drawString("Атк " + attackPower(u), 10, y + 10 + 2 * lh, 0);
        g.drawString("Защ " + defensePower(u), rightX, y + 10 + 2 * lh, 0);
        g.drawString("Стр " + u.shooting, 10, y + 10 + 3 * lh, 0);
        g.drawString("Удр " + hitChance(u), rightX, y + 10 + 3 * lh, 0);
        g.drawString("Крит " + criticalRate(u), 10, y + 10 + 4 * lh, 0);
        g.drawString("Опыт " + u.exp, rightX, y + 10 + 4 * lh, 0);
    }

    // weapon choice before an attack
    public static void drawWeaponChoice(Graphics g, Unit u, int tick) {
        String[] rows = new String[4];
        for (int k = 0; k < 4; k++) {
            rows[k] = u.weapons[k].id == -1 ? "Без" : itemRow(u.weapons[k]) + " Д" + range(u.weapons[k].id, u);
        }
        drawList(g, "Атк", rows, 4, tick, false);
    }

    // stock panel ("Ск-д")
    public static void drawStockPanel(Graphics g, int tick) {
        if (panelDepth == 0) {
            String[] rows = new String[6];
            for (int c = 0; c < 6; c++) {
                rows[c] = CATEGORY_NAME[c] + " " + cellCounts[c];
            }
            drawList(g, "Склад", rows, 6, tick, true);
            return;
        }
        String[] rows = new String[cellCounts[listCategory]];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = itemRow(cells[listCategory][i]);
        }
        drawList(g, CATEGORY_NAME[listCategory], rows, rows.length, tick, true);
    }

    // shop panel ("Маг-н")
    public static void drawShopPanel(Graphics g, int tick) {
        String title = "Деньги " + GameCanvas.money;
        if (panelDepth == 0) {
            drawList(g, title, CATEGORY_NAME, 6, tick, true);
            return;
        }
        int first = CATEGORY_START[listCategory];
        // One row per id in the span: guns 24..45 give 22 rows.
        String[] rows = new String[CATEGORY_START[listCategory + 1] - first];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = itemName(first + i) + " " + priceOf(first + i);
        }
        drawList(g, title, rows, rows.length, tick, true);
    }
}
