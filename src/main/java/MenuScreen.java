import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The campaign hub between missions (screen 10): the result of the mission just played, then
 * the next story mission or the main menu.
 */
public class MenuScreen implements Screen {
    // story entries not cleared yet: "0" the prologue, "1" mission 0, "k" mission k (2..10)
    public static Vector history;
    public static Vector chapterList;
    // side missions cleared
    public static Vector completedItems;
    // story entries cleared
    public static Vector availableList;
    public static byte[] markerStates;
    public static String charName = null;

    static MenuScreen instance = null;

    GameCanvas canvas;
    String resultLine;
    String rewardLine;
    int cursor;
    byte tick;

    public static Screen create(GameCanvas c) {
        if (instance == null) instance = new MenuScreen(c);
        return instance;
    }

    public MenuScreen(GameCanvas c) {
        this.canvas = c;
    }

    public static boolean isFlagSet(String id) {
        return completedItems.contains(id);
    }

    // dataId of the first story entry not cleared yet
    static int nextMission() {
        // a new game has no story entries yet: the prologue is behind, missions 0 and 2..10 ahead
        if (history.isEmpty() && availableList.isEmpty()) {
            for (int k = 1; k <= 10; k++) {
                history.addElement("" + k);
            }
        }
        if (history.isEmpty()) {
            return 10;
        }
        int entry = Integer.parseInt(history.elementAt(0).toString());
        return entry == 1 ? 0 : entry;
    }

    public void init() {
        if (GameCanvas.resultType == 0 && BattleScene.bossHp == 0) {
            this.resultLine = "Миссия провалена!";
        } else {
            this.resultLine = "Миссия пройдена!";
        }
        // the reward is paid once
        GameCanvas.money += BattleScene.screenCenterX;
        this.rewardLine = "Деньги " + GameCanvas.money;
        BattleScene.screenCenterX = 0;
        this.cursor = 0;
    }

    public void update() {
        this.tick++;
    }

    public void paint(Graphics g) {
        int lh = GameCanvas.lineHeight + 1;
        int h = 20 + 4 * lh;
        int y = (GameCanvas.screenHeight - h) / 2;
        MathUtil.clearScreen(g);
        GameMidlet.drawPanel(g, 0, y, GameCanvas.screenWidth, h, true);
        GameMidlet.drawShadowText(g, this.resultLine, 0xFFCC00, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.resultLine)) / 2, y + 10);
        g.setColor(0xFFFFFF);
        g.drawString(this.rewardLine, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.rewardLine)) / 2, y + 10 + lh, 0);
        g.drawString("Следующая миссия", 16, y + 10 + 2 * lh, 0);
        g.drawString("Главное меню", 16, y + 10 + 3 * lh, 0);
        MathUtil.drawSelector(g, y + 10 + (2 + this.cursor) * lh, this.tick);
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -1: case -2: case 50: case 56:
                this.cursor = 1 - this.cursor;
                break;
            case -5: case -6: case 53:
                if (this.cursor == 0) {
                    BattleScene.dataId = nextMission();
                    // spawnUnits places the party units marked -2; they start the mission healed
                    for (int i = 0; i < BattleScene.partySize; i++) {
                        BattleScene.playerUnits[i].state = -2;
                        BattleScene.playerUnits[i].hp = MathUtil.maxHp(BattleScene.playerUnits[i]);
                        BattleScene.playerUnits[i].energy = 100;
                    }
                    this.canvas.pendingAction = 9;
                } else {
                    this.canvas.pendingAction = 1;
                }
                break;
        }
    }

    public void keyReleased(int keyCode) {
    }

    public void releaseImages() {
    }
}
