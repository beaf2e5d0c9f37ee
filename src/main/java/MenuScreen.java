import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The campaign hub between missions (screen 10): the result of the mission just played, then
 * the next story mission, the open side missions, the rating table, the controls, the music form
 * and the main menu.
 */
public class MenuScreen implements Screen {
    // story entries not cleared yet: "0" the prologue, "1" mission 0, "k" mission k (2..10)
    public static Vector storyAhead;
    /**
     * Mission names indexed by dataId; init fills it from NAMES only while it is empty, so the
     * names are added once per run.
     */
    public static Vector chapterList;
    // side missions cleared
    public static Vector completedItems;
    // story entries cleared
    public static Vector storyCleared;
    /**
     * One byte per dataId from 2, so dataId d sits at index d - 2; side missions 11..15 use
     * indices 9..13.
     */
    public static byte[] missionOpen;
    /**
     * Stays null until the name form has been asked for once; update sets it to "" so the form is
     * never asked again.
     */
    public static String charName = null;

    /**
     * One hub per run: create hands back this instance, and init refreshes it on every visit.
     */
    static MenuScreen instance = null;

    // the names of missions 0..15, kept in chapterList (dataId 1 is never played)
    static final String[] NAMES = {"Первый бой", "", "Северная гряда", "Ночной рейд", "Оборона базы", "Перевал", "Разлом", "Пустошь", "Крепость", "Прорыв", "Флагман", "Патруль", "Конвой", "Засада", "Руины", "Арена"};
    /**
     * Side missions are the dataIds FIRST_SIDE..LAST_SIDE, both inclusive.
     */
    static final int FIRST_SIDE = 11;
    static final int LAST_SIDE = 15;
    // the entries below the missions, as -screen: the rating table, the controls, the music form
    // and the main menu
    static final int[] SCREENS = {-3, -5, -4, -1};
    /**
     * Indexed by -entry, so -3 gives "Рейтинг", -5 "Управление", -4 "Настройки" and -1 "Главное
     * меню"; indices 0 and 2 are never reached.
     */
    static final String[] SCREEN_NAMES = {"", "Главное меню", "", "Рейтинг", "Настройки", "Управление"};

    GameCanvas canvas;
    String resultLine;
    String rewardLine;
    boolean newMissionShown;
    boolean askName;
    // the dataId of each entry, or -screen for the screens of SCREENS
    int[] entries = new int[LAST_SIDE - FIRST_SIDE + 2 + SCREENS.length];
    /**
     * Never below SCREENS.length, since the screens are always listed, so the cursor arithmetic
     * never divides by zero.
     */
    int entryCount;
    int cursor;
    byte tick;

    public static Screen create(GameCanvas c) {
        if (instance == null) instance = new MenuScreen(c);
        return instance;
    }

    public MenuScreen(GameCanvas c) {
        this.canvas = c;
    }

    public static boolean isSideCleared(String id) {
        return completedItems.contains(id);
    }

    // dataId of the first story entry not cleared yet, -1 once all are cleared
    static int nextMission() {
        // a new game has no story entries yet: the prologue is behind, missions 0 and 2..10 ahead
        if (storyAhead.isEmpty() && storyCleared.isEmpty()) {
            // Adds "1".."10", where "1" stands for mission 0; "0" is left out because the prologue
            // is already behind.
            for (int k = 1; k <= 10; k++) {
                storyAhead.addElement("" + k);
            }
        }
        // Every story entry has been cleared.
        if (storyAhead.isEmpty()) {
            return -1;
        }
        // The head of storyAhead is the next story entry; entry "1" maps to dataId 0, and any
        // other entry is its own dataId.
        int entry = Integer.parseInt(storyAhead.elementAt(0).toString());
        return entry == 1 ? 0 : entry;
    }

    // a side mission is open once missionOpen (one byte per dataId from 2) holds 1
    static boolean isOpen(int dataId) {
        return missionOpen[dataId - 2] == 1;
    }

    // opens the first side mission still closed; false when all are open
    static boolean openSideMission() {
        // Opens side missions in dataId order, so the announced ones open as 11, 12, … 15.
        for (int d = FIRST_SIDE; d <= LAST_SIDE; d++) {
            if (!isOpen(d)) {
                missionOpen[d - 2] = 1;
                return true;
            }
        }
        return false;
    }

    public void init() {
        // The list index is the dataId, so the names must keep NAMES' order.
        if (chapterList.isEmpty()) {
            for (int i = 0; i < NAMES.length; i++) {
                chapterList.addElement(NAMES[i]);
            }
        }
        // resultType 2 marks the end of the prologue; the name is asked for only if none has been
        // set yet.
        if (GameCanvas.resultType == 2) {
            this.resultLine = "Пролог окончен";
            this.askName = charName == null;
        } else if (BattleScene.missionWon == 0) {
            this.resultLine = "Миссия провалена!";
        } else {
            this.resultLine = "Миссия пройдена!";
        }
        // the reward is paid once
        GameCanvas.money += BattleScene.missionReward;
        this.rewardLine = "Награда " + BattleScene.missionReward + ", деньги " + GameCanvas.money;
        BattleScene.missionReward = 0;
        // each new mission announced is a side mission opened now
        this.newMissionShown = BattleScene.newMission == 1 && openSideMission();
        // Cleared so that a later visit does not open another side mission.
        BattleScene.newMission = 0;
        this.entryCount = 0;
        // Order of the list: the next story mission first, then the open side missions, then the
        // four screens.
        int next = nextMission();
        if (next != -1) {
            this.entries[this.entryCount++] = next;
        }
        for (int d = FIRST_SIDE; d <= LAST_SIDE; d++) {
            if (isOpen(d)) {
                this.entries[this.entryCount++] = d;
            }
        }
        for (int i = 0; i < SCREENS.length; i++) {
            this.entries[this.entryCount++] = SCREENS[i];
        }
        // The list may have shrunk or grown since the last visit, so the cursor starts at the top.
        this.cursor = 0;
    }

    public void update() {
        // Wraps as a byte; it only drives the selector animation.
        this.tick++;
        // the name form is asked for once, after the prologue; it returns to the hub
        if (this.askName) {
            this.askName = false;
            charName = "";
            // Action 6 is the name form; it comes back to this hub.
            this.canvas.pendingAction = 6;
        }
    }

    public void paint(Graphics g) {
        int lh = GameCanvas.lineHeight + 1;
        // Header rows above the list: the result and the reward, plus the "Новая миссия!" line
        // when one was opened.
        int top = this.newMissionShown ? 3 : 2;
        // For example, lineHeight 15 gives lh 16; with top 2 and 8 entries, h is 20 + 10 * 16 =
        // 180.
        int h = 20 + (top + this.entryCount) * lh;
        int y = (GameCanvas.screenHeight - h) / 2;
        MathUtil.clearScreen(g);
        GameMidlet.drawPanel(g, 0, y, GameCanvas.screenWidth, h, true);
        GameMidlet.drawShadowText(g, this.resultLine, 0xFFCC00, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.resultLine)) / 2, y + 10);
        g.setColor(0xFFFFFF);
        g.drawString(this.rewardLine, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.rewardLine)) / 2, y + 10 + lh, 0);
        if (this.newMissionShown) {
            GameMidlet.drawShadowText(g, "Новая миссия!", 0xFFCC00, (GameCanvas.screenWidth - GameCanvas.font.stringWidth("Новая миссия!")) / 2, y + 10 + 2 * lh);
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < this.entryCount; i++) {
            // Negative entries are screens and are named from SCREEN_NAMES; the others are dataIds
            // into chapterList.
            String name = this.entries[i] < 0 ? SCREEN_NAMES[-this.entries[i]] : chapterList.elementAt(this.entries[i]).toString();
            g.drawString(name, 16, y + 10 + (top + i) * lh, 0);
        }
        MathUtil.drawSelector(g, y + 10 + (top + this.cursor) * lh, this.tick);
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -1: case GameCanvas.KEY_NUM2:
                // Adding entryCount - 1 instead of subtracting 1 keeps the value non-negative, so
                // moving up from 0 wraps to the last entry.
                this.cursor = (this.cursor + this.entryCount - 1) % this.entryCount;
                break;
            case -2: case GameCanvas.KEY_NUM8:
                this.cursor = (this.cursor + 1) % this.entryCount;
                break;
            case -5: case -6: case GameCanvas.KEY_NUM5:
                // A non-negative entry is a mission to start.
                if (this.entries[this.cursor] >= 0) {
                    BattleScene.dataId = this.entries[this.cursor];
                    // spawnUnits places the party units marked -2; they start the mission healed
                    for (int i = 0; i < BattleScene.partySize; i++) {
                        // The whole party is reset, whatever it went through in the last mission.
                        BattleScene.playerUnits[i].state = -2;
                        BattleScene.playerUnits[i].hp = MathUtil.maxHp(BattleScene.playerUnits[i]);
                        BattleScene.playerUnits[i].energy = 100;
                    }
                    // Action 9 is the battle screen, which reads BattleScene.dataId.
                    this.canvas.pendingAction = 9;
                } else {
                    if (this.entries[this.cursor] == -5) {
                        // the controls page shows the main menu's help text
                        String text = MainMenu.getInstance(this.canvas).readResource("/c");
                        // The help text is the part after "help=" up to the next CRLF.
                        int idx = text.indexOf("help=");
                        this.canvas.pendingText = text.substring(idx + 5, text.indexOf("\r\n", idx));
                    }
                    // A screen entry holds -screen, so negating it gives the screen number: -3
                    // gives 3 and -1 gives 1, the main menu.
                    this.canvas.pendingAction = (byte) -this.entries[this.cursor];
                }
                break;
        }
    }

    public void keyReleased(int keyCode) {
    }

    public void releaseImages() {
    }
}
