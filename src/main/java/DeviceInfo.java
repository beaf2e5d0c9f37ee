/*
 * Keeps game state between runs in two record stores, each holding one record with id 1. The flags
 * store mirrors GameCanvas.saveBuffer: load copies the stored bytes into the buffer, or seeds an
 * empty store with the current buffer, and apply and refresh write the buffer back through
 * writeRecord. The save store holds one byte stream that save builds with DataOutputStream from
 * static fields of BattleScene, GameCanvas, MenuScreen and MathUtil, and that loadBattle reads
 * back field by field. check only tests whether that record exists. Errors are printed and
 * swallowed, so a failure part way through loadBattle leaves the fields read so far already
 * replaced.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * What the phone keeps between runs, in two record stores: "flags" holds
 * GameCanvas.saveBuffer (byte 0 = double experience bought), "save" holds the saved battle.
 */
public class DeviceInfo {
    static final String FLAGS = "flags";
    static final String SAVE = "save";

    // ---------- flags ----------

    public void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(FLAGS, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                // Math.min keeps a record of a different length from overrunning either array; if
                // the record is shorter, the buffer bytes past its end keep their current values.
                System.arraycopy(data, 0, GameCanvas.saveBuffer, 0, Math.min(data.length, GameCanvas.saveBuffer.length));
            } else {
                // On the first run the store is empty, so the current buffer becomes record 1, the
                // id that setRecord and getRecord use later.
                rs.addRecord(GameCanvas.saveBuffer, 0, GameCanvas.saveBuffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("rms: " + e.toString());
        }
    }

    public int getFlag() {
        // Widened from byte to int, so it returns 1 after apply and the stored or initial value
        // otherwise.
        return GameCanvas.saveBuffer[0];
    }

    // double experience was bought
    public void apply() {
        GameCanvas.saveBuffer[0] = 1;
        // The whole buffer is written, not just byte 0, so any other bytes changed in memory are
        // saved as well.
        writeFlags();
    }

    public void refresh() {
        writeFlags();
    }

    void writeFlags() {
        try {
            // If the write fails, the change stays in memory only and is lost when the program
            // ends.
            writeRecord(FLAGS, GameCanvas.saveBuffer);
        } catch (Exception e) {
            System.out.println("rms: " + e.toString());
        }
    }

    // record 1 of the store, replaced or added
    static void writeRecord(String store, byte[] data) throws Exception {
        // Opened with createIfNecessary set, and the record is assumed to be the store's only one:
        // addRecord on an empty store gives id 1.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    // ---------- saved battle ----------

    // 1 when a saved battle exists
    public int check() {
        int found = 0;
        try {
            // createIfNecessary is false, so a missing store throws, the empty catch runs, and
            // found stays 0.
            RecordStore rs = RecordStore.openRecordStore(SAVE, false);
            if (rs.getNumRecords() > 0) {
                found = 1;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return found;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This order is the format of the record. loadBattle reads the same fields in the same
            // order and widths, so any field added here must be added there at the same place.
            out.writeInt(BattleScene.dataId);
            // writeByte keeps the low 8 bits and readByte returns them signed, so only values from
            // -128 to 127 come back unchanged.
            out.writeByte(BattleScene.baseX);
            out.writeByte(BattleScene.baseY);
            out.writeInt(BattleScene.halfTurn);
            out.writeBoolean(BattleScene.secondWaveCalled);
            out.writeInt(BattleScene.previousMission);
            out.writeInt(BattleScene.newMission);
            out.writeInt(GameCanvas.money);
            out.writeBoolean(GameCanvas.expUnlocked);
            // The count goes first so loadBattle knows how many units follow. Only the first
            // partySize entries are written.
            out.writeInt(BattleScene.partySize);
            for (int i = 0; i < BattleScene.partySize; i++) {
                writeUnit(out, BattleScene.playerUnits[i]);
            }
            out.writeInt(BattleScene.enemyCount);
            for (int i = 0; i < BattleScene.enemyCount; i++) {
                writeUnit(out, BattleScene.enemyUnits[i]);
            }
            // Each element is stored as its toString text, so readVector returns Vectors of String
            // whatever the elements were.
            writeVector(out, MenuScreen.storyAhead);
            writeVector(out, MenuScreen.chapterList);
            writeVector(out, MenuScreen.completedItems);
            writeVector(out, MenuScreen.storyCleared);
            // The length prefix lets loadBattle allocate an array of exactly this size.
            out.writeInt(MenuScreen.missionOpen.length);
            out.write(MenuScreen.missionOpen);
            writeString(out, MenuScreen.charName);
            // For each of the 6 categories, only the filled slots are written, after a count byte.
            // Example: 3 swords give a count of 3 and then 3 cells of 12 bytes.
            for (int c = 0; c < 6; c++) {
                out.writeByte(MathUtil.cellCounts[c]);
                for (int j = 0; j < MathUtil.cellCounts[c]; j++) {
                    writeCell(out, MathUtil.cells[c][j]);
                }
            }
            out.close();
            writeRecord(SAVE, bytes.toByteArray());
        } catch (Exception e) {
            System.out.println("rms: " + e.toString());
        }
    }

    // restores the saved battle, in the order save wrote it
    public void loadBattle() {
        try {
            // Throws if nothing was saved, and the catch then prints the error, so check should be
            // called first. The store is closed before parsing because the byte array already
            // holds the record.
            RecordStore rs = RecordStore.openRecordStore(SAVE, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            BattleScene.dataId = in.readInt();
            BattleScene.baseX = in.readByte();
            BattleScene.baseY = in.readByte();
            BattleScene.halfTurn = in.readInt();
            BattleScene.secondWaveCalled = in.readBoolean();
            BattleScene.previousMission = in.readInt();
            BattleScene.newMission = in.readInt();
            GameCanvas.money = in.readInt();
            GameCanvas.expUnlocked = in.readBoolean();
            BattleScene.partySize = in.readInt();
            // playerUnits is reused, so its length must be at least partySize. enemyUnits, by
            // contrast, is reallocated to the stored count.
            for (int i = 0; i < BattleScene.partySize; i++) {
                BattleScene.playerUnits[i] = readUnit(in);
            }
            BattleScene.enemyCount = in.readInt();
            BattleScene.enemyUnits = new Unit[BattleScene.enemyCount];
            for (int i = 0; i < BattleScene.enemyCount; i++) {
                BattleScene.enemyUnits[i] = readUnit(in);
            }
            MenuScreen.storyAhead = readVector(in);
            MenuScreen.chapterList = readVector(in);
            MenuScreen.completedItems = readVector(in);
            MenuScreen.storyCleared = readVector(in);
            MenuScreen.missionOpen = new byte[in.readInt()];
            in.readFully(MenuScreen.missionOpen);
            MenuScreen.charName = readString(in);
            for (int c = 0; c < 6; c++) {
                MathUtil.cellCounts[c] = in.readByte();
                // All 100 slots are rewritten. Slots past the stored count get new Cells with id
                // -1, so nothing from the previous stock remains.
                for (int j = 0; j < 100; j++) {
                    MathUtil.cells[c][j] = j < MathUtil.cellCounts[c] ? readCell(in) : new Cell();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("rms: " + e.toString());
        }
    }

    /**
     * Apart from the name, a unit always has the same size: all 4 weapon cells and 2 gear cells
     * are written, including empty ones, and then 5 slot bytes. readUnit mirrors this order
     * exactly.
     */
    static void writeUnit(DataOutputStream out, Unit u) throws Exception {
        writeString(out, u.name);
        out.writeInt(u.typeId);
        out.writeInt(u.level);
        out.writeInt(u.exp);
        out.writeByte(u.state);
        out.writeByte(u.tileX);
        out.writeByte(u.tileY);
        out.writeInt(u.hp);
        out.writeInt(u.maxHp);
        out.writeInt(u.energy);
        out.writeInt(u.maxEnergy);
        out.writeInt(u.attack);
        out.writeInt(u.defense);
        out.writeInt(u.shooting);
        out.writeInt(u.agility);
        out.writeInt(u.critical);
        out.writeInt(u.luck);
        out.writeByte(u.range);
        out.writeInt(u.cost);
        out.writeByte(u.effect);
        out.writeInt(u.kills);
        out.writeInt(u.rating);
        out.writeInt(u.limitBreaks);
        out.writeInt(u.tier);
        for (int k = 0; k < 4; k++) {
            writeCell(out, u.weapons[k]);
        }
        out.writeByte(u.weaponCount);
        out.writeByte(u.weaponSlot);
        out.writeByte(u.subWeaponSlot);
        for (int k = 0; k < 2; k++) {
            writeCell(out, u.gear[k]);
        }
        out.writeByte(u.gearCount);
        out.writeByte(u.armorIndex);
        out.writeByte(u.wingIndex);
        // Exactly 5 bytes are written, so slots needs at least 5 entries here and in readUnit.
        out.write(u.slots, 0, 5);
        out.writeInt(u.lastSkillSlot);
    }

    static Unit readUnit(DataInputStream in) throws Exception {
        Unit u = new Unit();
        u.name = readString(in);
        u.typeId = in.readInt();
        u.level = in.readInt();
        u.exp = in.readInt();
        u.state = in.readByte();
        u.tileX = in.readByte();
        u.tileY = in.readByte();
        u.hp = in.readInt();
        u.maxHp = in.readInt();
        u.energy = in.readInt();
        u.maxEnergy = in.readInt();
        u.attack = in.readInt();
        u.defense = in.readInt();
        u.shooting = in.readInt();
        u.agility = in.readInt();
        u.critical = in.readInt();
        u.luck = in.readInt();
        u.range = in.readByte();
        u.cost = in.readInt();
        u.effect = in.readByte();
        u.kills = in.readInt();
        u.rating = in.readInt();
        u.limitBreaks = in.readInt();
        u.tier = in.readInt();
        for (int k = 0; k < 4; k++) {
            u.weapons[k] = readCell(in);
        }
        u.weaponCount = in.readByte();
        u.weaponSlot = in.readByte();
        u.subWeaponSlot = in.readByte();
        for (int k = 0; k < 2; k++) {
            u.gear[k] = readCell(in);
        }
        u.gearCount = in.readByte();
        u.armorIndex = in.readByte();
        u.wingIndex = in.readByte();
        in.readFully(u.slots, 0, 5);
        u.lastSkillSlot = in.readInt();
        return u;
    }

    /**
     * Every cell takes 12 bytes, three ints. An empty slot is stored with id -1 and reads back as
     * empty.
     */
    static void writeCell(DataOutputStream out, Cell c) throws Exception {
        out.writeInt(c.id);
        out.writeInt(c.durability);
        out.writeInt(c.rangeFlag);
    }

    static Cell readCell(DataInputStream in) throws Exception {
        Cell c = new Cell();
        c.id = in.readInt();
        c.durability = in.readInt();
        c.rangeFlag = in.readInt();
        return c;
    }

    static void writeVector(DataOutputStream out, Vector v) throws Exception {
        out.writeInt(v.size());
        for (int i = 0; i < v.size(); i++) {
            // writeUTF writes a two-byte length and then modified UTF-8, and it throws if the
            // encoded text is longer than 65535 bytes.
            out.writeUTF(v.elementAt(i).toString());
        }
    }

    static Vector readVector(DataInputStream in) throws Exception {
        Vector v = new Vector();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            v.addElement(in.readUTF());
        }
        return v;
    }

    // a null string is written as a false flag
    static void writeString(DataOutputStream out, String s) throws Exception {
        // A flag byte comes before the text, so readString returns null for null and an empty
        // string for an empty string.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    static String readString(DataInputStream in) throws Exception {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
