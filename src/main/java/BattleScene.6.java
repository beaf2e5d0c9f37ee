import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Battle screen run as a state machine. update() runs once per frame; the value of state picks the
 * phase (map play, menus, confirmations, saving, result). The flags entries read here act as key
 * presses: 0, 11 and 18 accept, 1 backs out, 2 and 8 move up, and 3 and 14 move down. Each branch
 * calls resetCells() after it acts on a press.
 */
public class BattleScene implements Screen {

    public static GameCanvas screen;
    byte[] flags;
    int mapHeight;
    int mapWidth;
    public static byte baseY;
    public static byte baseX;
    byte dyPositive;
    byte dyNegative;
    byte dxNegative;
    byte dxPositive;
    public static Unit[] playerUnits;
    public static Unit[] enemyUnits;
    public static int partySize;
    public static int enemyCount;
    byte frameCounter = 0;
    boolean evenTurn = false;
    boolean cameraMoving = false;
    byte cursorTimer;
    byte stepIndex = 0;
    byte state;
    Image backgroundImage;
    Image[] sprites;
    public static int tick;
    byte activePlayer;
    byte activeEnemy;
    byte menuCursor;
    byte optionIndex;
    boolean highlightOn;
    byte labelCount;
    String message;
    int timer;
    int[] values;
    byte firstDialogId;
    byte rallyIndex;
    byte secondTurnId;
    byte enemyerCount;
    public static int textRed;
    public static int textGreen;
    public static int textBlue;
    Vector messages;
    boolean allIdle;
    boolean endTurnRequested;
    public static boolean debugMode;
    public static int dataId;
    boolean active;
    boolean messageVisible;
    boolean loaded;
    boolean initialized;
    boolean enemiesDefeated;
    boolean playerDefeated;
    byte direction;
    private byte delay;
    private boolean updatePending;
    private boolean dialogOpen;
    private boolean redraw;
    byte messageTimer;
    boolean visible;
    public static int screenCenterX;
    public static int previousMission;
    public static int bossHp;
    public static int newMission;

    public void update() {
        // The counter cycles through 0..48, which is 49 distinct values, and then wraps to 0.
        if (this.frameCounter < 48) {
            ++this.frameCounter;
        } else {
            this.frameCounter = 0;
        }

        // The overlay message has top priority. It stays up for 40 frames, or until an accept or
        // back press closes it early.
        if (this.messageVisible) {
            fadeIn();
            if (this.messageTimer < 40) {
                ++this.messageTimer;
            } else {
                this.messageTimer = 0;
                this.messageVisible = false;
            }

            if (this.flags[1] > 0 || this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                this.messageVisible = false;
                this.messageTimer = 0;
                this.resetCells();
            }
        } else if (this.updatePending) {
            updateState();
        } else if (this.dialogOpen) {
            handleInput();
        } else {
            // Only runs when no message overlay, pending update or open dialog is active. Those
            // three checks come first, so the phase machine is frozen while any of them holds.
            switch (this.state) {
                case 0:
                    updateMovement();
                    checkBattleEnd();
                    // debugMode is set to true inside placeEnemies(), so this reinforcement step
                    // can fire at most once per battle.
                    if (this.activeEnemy == -1 && this.activePlayer == -1 && !debugMode) {
                        placeEnemies();
                    }

                    // The menu can only be opened when neither side has a selected unit.
                    if (this.flags[0] > 0 && this.activeEnemy == -1 && this.activePlayer == -1) {
                        this.state = 5;
                        this.menuCursor = 0;
                        this.setMenuForMode(4);
                        this.resetCells();
                    }

                    if (!this.enemiesDefeated && !this.playerDefeated) {
                        updateTurn();
                    }

                    if (this.playerDefeated) {
                        resetFade();
                        this.messageVisible = true;
                        this.messages = GameMidlet.wrapText("Миссия провалена!", GameCanvas.screenWidth - 20, GameCanvas.font);
                        this.state = 9;
                        this.saveMissionResult();
                    } else if (this.enemiesDefeated) {
                        resetFade();
                        this.messageVisible = true;
                        this.messages = GameMidlet.wrapText("Миссия пройдена!", GameCanvas.screenWidth - 20, GameCanvas.font);
                        this.state = 9;
                        this.saveMissionResult();
                    } else if (this.allIdle && this.state != 2) {
                        this.beginTurn();
                    } else if (this.flags[1] > 0 && this.activePlayer == -1 && tick % 2 == 0) {
                        this.dialogOpen = true;
                        this.delay = 0;
                        this.resetCells();
                    }
                    break;
                case 1:
                    this.runCommands();
                    break;
                case 2:
                    if (this.dxPositive == 0 && this.dxNegative == 0 && this.dyPositive == 0 && this.dyNegative == 0) {
                        this.advanceDialog();
                    } else {
                        this.updateMovement();
                    }
                    break;
                case 3:
                    this.state = 2;
                    this.loadDialog(this.firstDialogId);
                    break;
                case 4:
                    // A turn banner starts at resetFade() colours and adds 10 per frame until each
                    // channel reaches 245. From 41/52/99, red needs 21 steps to reach 251, green
                    // 20 steps and blue 15. Input is ignored for those first 21 frames.
                    if (textRed >= 245 && textGreen >= 245 && textBlue >= 245) {
                        if (this.flags[0] > 0 || this.flags[1] > 0 || this.flags[18] > 0 || this.flags[11] > 0) {
                            this.state = 0;
                            this.allIdle = false;
                            // When play resumes, the camera is pointed back at the first party
                            // member.
                            this.updateDistances(playerUnits[0].col, playerUnits[0].row);
                            if (screen.soundConfig.enabled) {
                                screen.music.play((byte) 0);
                            }

                            this.resetCells();
                        }
                    } else {
                        if (textRed < 245) {
                            textRed += 10;
                        }

                        if (textGreen < 245) {
                            textGreen += 10;
                        }

                        if (textBlue < 245) {
                            textBlue += 10;
                        }
                    }
                    break;
                case 5:
                    fadeIn();
                    if (this.flags[1] > 0) {
                        this.state = 0;
                        this.resetCells();
                    }

                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        resetFade();
                        // The menu entries map to states by position: 0 to end turn (6), 1 to the
                        // objective text (7), 2 to sound (11), 3 to the setting toggle (12), 4 to
                        // save (13), 5 to load (14) and 6 to the main menu (8). The entry count is
                        // labelCount.
                        switch (this.menuCursor) {
                            case 0:
                                this.state = 6;
                                this.message = "Конец хода?";
                                this.messages = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                                break;
                            case 1:
                                this.state = 7;
                                this.message = "Цель миссии: ликвидация всех врагов. Миссия провалена: Убиты все ваши герои.";
                                this.messages = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                                break;
                            case 2:
                                this.state = 11;
                                break;
                            case 3:
                                this.state = 12;
                                break;
                            case 4:
                                this.state = 13;
                                GameCanvas.saveSlot = new SaveSlot();
                                this.message = "Перезаписать сохранение игры?";
                                this.messages = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                                break;
                            case 5:
                                this.state = 14;
                                GameCanvas.saveSlot = new SaveSlot();
                                this.message = "Независимо от наличия или отсутствия следующего игрового архива?";
                                this.messages = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                                break;
                            case 6:
                                this.state = 8;
                                this.message = "В главное меню игры?";
                                this.messages = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                        }

                        this.resetCells();
                    }

                    if (this.flags[2] > 0 || this.flags[8] > 0) {
                        if (this.menuCursor == 0) {
                            // Moving up from the first entry wraps the cursor to the last entry,
                            // labelCount - 1.
                            this.menuCursor = (byte) (this.labelCount - 1);
                        } else {
                            --this.menuCursor;
                        }

                        this.resetCells();
                    }

                    if (this.flags[3] > 0 || this.flags[14] > 0) {
                        // Moving down from the last entry wraps the cursor back to 0.
                        if (this.menuCursor == this.labelCount - 1) {
                            this.menuCursor = 0;
                        } else {
                            ++this.menuCursor;
                        }

                        this.resetCells();
                    }
                    break;
                case 6:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        // The accept press only raises a request here. The turn itself ends
                        // elsewhere, once play is back in state 0.
                        this.endTurnRequested = true;
                        this.state = 0;
                        this.resetCells();
                    }

                    if (this.flags[1] > 0) {
                        this.state = 5;
                        this.resetCells();
                    }
                    break;
                case 7:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0 || this.flags[1] > 0) {
                        this.state = 5;
                        this.resetCells();
                    }
                    break;
                case 8:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        if (screen.soundConfig.enabled) {
                            screen.music.stop((byte) 0);
                        }

                        screen.sceneId = 1;
                        this.resetCells();
                    }

                    if (this.flags[1] > 0) {
                        this.state = 5;
                        this.resetCells();
                    }
                    break;
                case 9:
                    // Winning mission 10 goes to the ending text (state 17) instead of the result
                    // screen. tick parity tells which side's track is current.
                    if (dataId == 10 && this.enemiesDefeated) {
                        if (tick % 2 == 0) {
                            if (screen.soundConfig.enabled) {
                                screen.music.play((byte) 0);
                            }
                        } else if (screen.soundConfig.enabled) {
                            screen.music.play((byte) 1);
                        }

                        this.state = 17;
                        this.messages = GameMidlet.wrapText("Благодаря неустанным усилиям, вы, наконец, победить врага и защитили Землю, ваше имя будет навсегда запомнено!", GameCanvas.screenWidth - 20, GameCanvas.font);
                    } else {
                        // Odd tick values stop track 0 and even values stop track 1. This follows
                        // the parity that beginTurn() used to choose the track.
                        if (tick % 2 == 0) {
                            if (screen.soundConfig.enabled) {
                                screen.music.stop((byte) 0);
                            }
                        } else if (screen.soundConfig.enabled) {
                            screen.music.stop((byte) 1);
                        }

                        if (dataId == 100) {
                            GameCanvas.resultType = 2;
                            screen.sceneId = 10;
                        } else {
                            // screenCenterX is reused here to hold the total reward for the result
                            // screen.
                            screenCenterX = 0;
                            bossHp = 0;
                            GameCanvas.resultType = 0;
                            screen.sceneId = 10;

                            // Collect the reward of every fallen party member and reset the party for the next mission
                            for (byte index = 0; index < partySize; ++index) {
                                // Only fallen members (status 50) add a reward. Each share is
                                // baseReward * bonusPercent(level / 3) / 100 in integer
                                // arithmetic. For example, a level 7 unit uses bonusPercent(2); if
                                // that returned 110 and baseReward were 150, the unit would add
                                // 165.
                                if (playerUnits[index].status == 50) {
                                    screenCenterX += playerUnits[index].baseReward * MathUtil.bonusPercent(playerUnits[index].level / 3) / 100;
                                }

                                // Every member is reset to status -1 and has its rating
                                // recomputed, whether it survived or fell.
                                playerUnits[index].status = -1;
                                playerUnits[index].rating = MathUtil.computeRating(playerUnits[index]);
                            }

                            previousMission = dataId;
                            // The later assignments take precedence: a defeat forces 0, and
                            // mission 0 always ends with 1.
                            if (this.enemiesDefeated) {
                                bossHp = 1;
                            }

                            if (this.playerDefeated) {
                                bossHp = 0;
                            }

                            if (dataId == 0) {
                                bossHp = 1;
                            }
                        }
                    }

                    // dataId is set to -1 so this result branch cannot run a second time.
                    dataId = -1;
                    break;
                case 10:
                    this.advanceBattle();
                    break;
                case 11:
                    fadeIn();
                    if (this.flags[2] > 0 || this.flags[8] > 0 || this.flags[3] > 0 || this.flags[14] > 0) {
                        // Any up or down press toggles sound. The music is started or stopped at
                        // once so it matches the new setting.
                        screen.soundConfig.enabled = !screen.soundConfig.enabled;
                        if (screen.soundConfig.enabled) {
                            screen.music.play((byte) 0);
                        } else {
                            screen.music.stop((byte) 0);
                        }

                        this.resetCells();
                    }

                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0 || this.flags[1] > 0) {
                        this.state = 5;
                        this.resetCells();
                    }
                    break;
                case 12:
                    fadeIn();
                    if (this.flags[2] > 0 || this.flags[8] > 0 || this.flags[3] > 0 || this.flags[14] > 0) {
                        // The setting only ever holds 0 or 1, and each press flips it.
                        if (GameCanvas.toggleSetting == 0) {
                            GameCanvas.toggleSetting = 1;
                        } else {
                            GameCanvas.toggleSetting = 0;
                        }

                        this.resetCells();
                    }

                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0 || this.flags[1] > 0) {
                        this.state = 5;
                        this.resetCells();
                    }
                    break;
                case 13:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        // Going to state 18 first gives one frame in which the saving text is
                        // current before state 15 performs the save.
                        this.state = 18;
                        this.message = "Сохранение...";
                        this.messages = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                        this.resetCells();
                    }

                    if (this.flags[1] > 0) {
                        this.state = 5;
                        // Backing out drops the slot that was created when this prompt was opened.
                        GameCanvas.saveSlot = null;
                        this.resetCells();
                    }
                    break;
                case 14:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        this.state = 16;
                        this.resetCells();
                    }

                    if (this.flags[1] > 0) {
                        this.state = 5;
                        GameCanvas.saveSlot = null;
                        this.resetCells();
                    }
                    break;
                case 15:
                    // Relies on saveSlot having been created in menu entry 4. State 15 is only
                    // reached through 13 and then 18.
                    GameCanvas.saveSlot.save();
                    this.message = "Сохранено!";
                    this.messages = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                    this.messageVisible = true;
                    this.state = 5;
                    break;
                case 16:
                    this.setLoadProgress(0);
                    this.restart();
                    GameCanvas.saveSlot = null;
                    break;
                case 17:
                    if (this.flags[1] > 0 || this.flags[11] > 0 || this.flags[18] > 0 || this.flags[0] > 0) {
                        screen.sceneId = 1;
                        this.resetCells();
                    }
                    break;
                case 18:
                    this.state = 15;
            }

        }
    }

    /**
     * Records the outcome in the MenuScreen lists, which use mission numbers as strings.
     * newMission becomes 1 only for mission 0, or for missions 11 to 15 whose flag is not set yet.
     * Mission 100 never sets it.
     */
    private void saveMissionResult() {
        newMission = 0;
        if (dataId != 100) {
            if (dataId == 0 || dataId == 11 && !MenuScreen.isFlagSet("11") || dataId == 12 && !MenuScreen.isFlagSet("12") || dataId == 13 && !MenuScreen.isFlagSet("13") || dataId == 14 && !MenuScreen.isFlagSet("14") || dataId == 15 && !MenuScreen.isFlagSet("15")) {
                newMission = 1;
            }
        }

        if (dataId == 100) {
            MenuScreen.history.removeElement("0");
        } else if (dataId == 0) {
            MenuScreen.availableList.addElement("1");
            MenuScreen.history.removeElement("1");
        } else if (dataId > 1 && dataId < 11) {
            if (this.enemiesDefeated) {
                MenuScreen.availableList.addElement("" + dataId);
                MenuScreen.history.removeElement("" + dataId);
            }
        } else if (dataId < 40 && this.enemiesDefeated && !MenuScreen.isFlagSet("" + dataId)) {
            MenuScreen.completedItems.addElement("" + dataId);
        }

    }

    /**
     * Both sides start out flagged as defeated, and any unit whose status is neither -1 nor 50
     * clears that flag. With no units on a side, that side counts as defeated.
     */
    private void checkBattleEnd() {
        this.enemiesDefeated = true;
        this.playerDefeated = true;

        byte index;
        for (index = 0; index < partySize; ++index) {
            if (playerUnits[index].status != -1 && playerUnits[index].status != 50) {
                this.playerDefeated = false;
            }
        }

        for (index = 0; index < enemyCount; ++index) {
            if (enemyUnits[index].status != -1 && enemyUnits[index].status != 50) {
                this.enemiesDefeated = false;
            }
        }

        if (!debugMode) {
            this.enemiesDefeated = false;
        }

    }

    /**
     * The enemies below enemyerCount form the first group. Once that group, or the unit at
     * secondTurnId, is down (status 50), the remaining enemies are moved off occupied cells. The
     * rally dialog then starts in state 2.
     */
    private void placeEnemies() {
        boolean allDown = true;
        if (this.secondTurnId == -1) {
            byte index1;
            for (index1 = 0; index1 < this.enemyerCount; ++index1) {
                if (enemyUnits[index1].status != 50) {
                    allDown = false;
                }
            }

            if (allDown) {
                debugMode = true;

                // Move each remaining enemy off an occupied cell onto a free one nearby
                for (index1 = this.enemyerCount; index1 < enemyCount; ++index1) {
                    int found = 0;
                    int attempts = 1;
                    if (this.isOccupied(enemyUnits[index1].col, enemyUnits[index1].row)) {
                        do {
                            if (found != 0) {
                                break;
                            }

                            for (byte x = (byte) (enemyUnits[index1].col - 1); x <= enemyUnits[index1].col++; ++x) {
                                for (byte y = (byte) (enemyUnits[index1].row - 1); y <= enemyUnits[index1].row++; ++y) {
                                    // Only interior cells qualify: x from 2 to mapWidth - 2 and y
                                    // from 2 to mapHeight - 2. At most 49 passes are made before
                                    // the search gives up.
                                    if (x > 1 && x < this.mapWidth - 1 && y > 1 && y < this.mapHeight - 1 && !this.isOccupied(x, y)) {
                                        enemyUnits[index1].col = x;
                                        enemyUnits[index1].row = y;
                                        found = 1;
                                        break;
                                    }
                                }
                            }
                        } while (++attempts < 50);
                    }
                }

                this.loadDialog(this.rallyIndex);
                this.state = 2;
            }
        } else {
            debugMode = true;
            byte index2;
            if (enemyUnits[this.secondTurnId].status == 50) {
                for (index2 = this.enemyerCount; index2 < enemyCount; ++index2) {
                    int found = 0;
                    int attempts = 1;
                    if (this.isOccupied(enemyUnits[index2].col, enemyUnits[index2].row)) {
                        do {
                            if (found != 0) {
                                break;
                            }

                            for (byte x = (byte) (enemyUnits[index2].col - 1); x <= enemyUnits[index2].col++; ++x) {
                                for (byte y = (byte) (enemyUnits[index2].row - 1); y <= enemyUnits[index2].row++; ++y) {
                                    if (x > 1 && x < this.mapWidth - 1 && y > 1 && y < this.mapHeight - 1 && !this.isOccupied(x, y)) {
                                        enemyUnits[index2].col = x;
                                        enemyUnits[index2].row = y;
                                        found = 1;
                                        break;
                                    }
                                }
                            }
                        } while (++attempts < 50);
                    }
                }
            }

            this.loadDialog(this.rallyIndex);
            this.state = 2;
        }

    }

    /**
     * Units with status -1 or 50 do not block a cell.
     */
    boolean isOccupied(int col, int row) {
        for (byte index = 0; index < partySize; ++index) {
            if (playerUnits[index].col == col && playerUnits[index].row == row && playerUnits[index].status != -1 && playerUnits[index].status != 50) {
                return true;
            }
        }

        for (byte index1 = 0; index1 < enemyCount; ++index1) {
            if (enemyUnits[index1].col == col && enemyUnits[index1].row == row && enemyUnits[index1].status != -1 && enemyUnits[index1].status != 50) {
                return true;
            }
        }

        return false;
    }

    /**
     * Odd tick values start the player's turn: enemies in status 14 return to 0, track 0 plays,
     * and the camera goes to the first ready party member. Even values start the other side's turn
     * with track 1. The turn number shown is tick / 2 + 1, so tick 3 shows 2. tick is incremented
     * afterwards, so the next call takes the other branch.
     */
    private void beginTurn() {
        byte index;
        if (tick % 2 != 0) {
            for (index = 0; index < enemyCount; ++index) {
                if (enemyUnits[index].status == 14) {
                    enemyUnits[index].status = 0;
                }
            }

            this.messages = GameMidlet.wrapText(" Наш ход " + (tick / 2 + 1) + " Переход ", GameCanvas.screenWidth - 20, GameCanvas.font);
            this.evenTurn = false;
            if (screen.soundConfig.enabled) {
                screen.music.stop((byte) 1);
                screen.music.play((byte) 0);
            }

            for (index = 0; index < partySize; ++index) {
                if (playerUnits[index].status == 0) {
                    this.updateDistances(playerUnits[index].col, playerUnits[index].row);
                    break;
                }
            }
        } else {
            for (index = 0; index < partySize; ++index) {
                if (playerUnits[index].status == 14) {
                    playerUnits[index].status = 0;
                }
            }

            this.messages = GameMidlet.wrapText("Ход " + (tick / 2 + 1) + " Переход ", GameCanvas.screenWidth - 20, GameCanvas.font);
            this.evenTurn = true;
            if (screen.soundConfig.enabled) {
                screen.music.stop((byte) 0);
                screen.music.play((byte) 1);
            }
        }

        resetFade();
        ++tick;
        this.state = 4;
    }

    /**
     * These are the start colours that both fades count up from.
     */
    public static void resetFade() {
        textRed = 41;
        textGreen = 52;
        textBlue = 99;
    }

    /**
     * Each channel rises by 15 per call until it is at least 240. Red goes from 41 to 251 in 14
     * steps, green from 52 to 247 in 13, and blue from 99 to 249 in 10, so every channel stays
     * below 256.
     */
    public static void fadeIn() {
        if (textRed < 240 || textGreen < 240 || textBlue < 240) {
            if (textRed < 240) {
                textRed += 15;
            }

            if (textGreen < 240) {
                textGreen += 15;
            }

            if (textBlue < 240) {
                textBlue += 15;
            }
        }

    }

    int abs(int value) {
        return value >= 0 ? value : -value;
    }

    /**
     * Splits the cursor's offset from baseX/baseY into one positive and one negative distance per
     * axis. For example, col 7 with baseX 4 sets dxPositive to 3. Only one field in each pair is
     * written, and the other keeps its old value. State 2 waits until all four reach 0.
     */
    private void updateDistances(byte col, byte row) {
        if (col - baseX > 0) {
            this.dxPositive = (byte) (col - baseX);
        } else if (col - baseX < 0) {
            this.dxNegative = (byte) (baseX - col);
        }

        if (row - baseY > 0) {
            this.dyPositive = (byte) (row - baseY);
        } else if (row - baseY < 0) {
            this.dyNegative = (byte) (baseY - row);
        }

        // The camera pan starts only when there is an offset on at least one axis.
        if (col != baseX || row != baseY) {
            this.cameraMoving = true;
            this.cursorTimer = 24;
        }

    }

}
