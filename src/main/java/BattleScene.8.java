import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Turn-based battle screen whose updateTurn state machine drives each unit through a numeric
 * state. On the player side 0 is awaiting orders, 14 is done for the turn, 50 is defeated, and -1
 * or 90 mark units that are skipped. One activePlayer or activeEnemy index claims input at a time,
 * and -1 means no unit holds it.
 */
public class BattleScene
implements Screen {
    public static GameCanvas screen;
    byte[] flags;
    public static byte baseY;
    public static byte lookDir;
    public static byte baseX;
    public static byte phase;
    byte[][] collisionMap;
    byte dyPositive;
    byte dyNegative;
    byte animFrame2;
    byte dxPositive;
    public static Unit[] playerUnits;
    public static Unit[] enemyUnits;
    public static int partySize;
    public static int enemyCount;
    byte animFrame = 0;
    boolean actionPending = false;
    byte mode = 0;
    byte delay;
    Image effectImage;
    Image[] images;
    Image iconImage;
    Image idleImageA;
    Image idleImageB;
    int charPos;
    int linePos;
    byte animStep2;
    int animStep = 0;
    public static int tick2;
    byte activePlayer;
    byte activeEnemy;
    byte targetIndex;
    byte attackRange;
    byte menuCursor;
    int cursorSlot;
    int cursorRow;
    int moveStepX;
    int columnCount;
    int cellSize;
    byte layout;
    byte cellPad;
    boolean waitingInput;
    byte[] labelFlags;
    byte pendingAction2;
    byte attackMode;
    String message;
    Image voidImage;
    byte state2;
    int counter;
    byte pageIndex;
    int[] scores;
    Vector messageLines;
    boolean allIdle;
    boolean confirmed;
    boolean autoPlay;
    byte enemySelectIndex;
    public static int lastStageId;
    int lastEvent;
    boolean autoBattle;
    boolean evolutionDone;
    boolean hasMessage;
    boolean changed2;
    byte currentUnit;
    boolean active;
    byte bonusId;
    private byte dialogKind;
    private boolean awaitingResult;
    private boolean dirty;
    byte activeUnit;
    byte ambushTurn;
    byte lastCursorY;
    byte stepTimer;
    byte aiLevel;
    boolean hidden;
    boolean animating;
    boolean breakthrough;

    // Advances the battle state machine: even ticks run the player's units, odd ticks the enemy's.
    private void updateTurn() {
        if (tick2 % 2 == 0) {
            byte i;
            // Auto-cycling to the next ready unit happens only when no unit is active, the four
            // scroll offsets are all zero and no action is pending. This keeps the selection from
            // jumping while the view is still scrolling or a menu is open.
            if (this.activePlayer == -1 && (this.flags[16] > 0 || this.flags[17] > 0 || !this.isOccupied(baseX, baseY) && (this.flags[18] > 0 || this.flags[11] > 0)) && this.dyPositive == 0 && this.animFrame2 == 0 && this.dyNegative == 0 && this.dxPositive == 0 && !this.actionPending) {
                // cycle to the next unit that is still waiting for orders
                do {
                    // The loop wraps at partySize and stops only on a unit in state 0. If no unit
                    // is in state 0 it never ends, so this branch relies on at least one waiting
                    // unit being present.
                    this.currentUnit = (byte)(this.currentUnit + 1);
                    if (this.currentUnit != partySize) continue;
                    this.currentUnit = 0;
                } while (playerUnits[this.currentUnit].state != 0);
                this.updateDistances(playerUnits[this.currentUnit].tileX, playerUnits[this.currentUnit].tileY);
                this.resetCells();
            }
            for (i = 0; i < partySize; i = (byte)(i + 1)) {
                switch (playerUnits[i].state) {
                    case 0: {
                        // Confirming (flag 18 or 11) on the cursor tile of a waiting unit claims
                        // it as activePlayer. This is refused while another unit is active or the
                        // view is scrolling.
                        if ((this.flags[18] <= 0 && this.flags[11] <= 0 || playerUnits[i].tileX != baseX || playerUnits[i].tileY != baseY || this.activePlayer != -1 || this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0)) break;
                        this.activePlayer = i;
                        // When an enemy is already within reach, the unit opens the attack menu
                        // (state 2, seven entries). Otherwise it opens the plain menu (state 1,
                        // six entries).
                        if (this.isTargetInRange(playerUnits[i])) {
                            playerUnits[i].state = 2;
                            this.setMenuForMode(1);
                        } else {
                            playerUnits[i].state = 1;
                            this.setMenuForMode(0);
                        }
                        this.menuCursor = 0;
                        this.actionPending = true;
                        this.resetCells();
                        break;
                    }
                    case 1: {
                        this.fadeIn();
                        // Flag 1 acts as cancel. It releases the unit back to state 0 and clears
                        // activePlayer so auto-cycling can resume.
                        if (this.flags[1] > 0) {
                            this.actionPending = false;
                            playerUnits[i].state = 0;
                            this.activePlayer = -1;
                            this.resetCells();
                        }
                        if (this.flags[2] > 0 || this.flags[8] > 0) {
                            // The state 1 menu has six entries, 0 to 5, and the cursor wraps at
                            // both ends. The range must change if an entry is added.
                            if (this.menuCursor == 0) {
                                this.menuCursor = 5;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor - 1);
                            }
                            this.resetCells();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0) {
                            if (this.menuCursor == 5) {
                                this.menuCursor = 0;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor + 1);
                            }
                            this.resetCells();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        switch (this.menuCursor) {
                            case 0: {
                                // The tile before the move is saved in lookDir/phase, with Y in
                                // lookDir and X in phase, so a later cancel can put the unit back
                                // there.
                                lookDir = baseY;
                                phase = baseX;
                                playerUnits[i].state = 3;
                                this.computeMoveRange(playerUnits[i]);
                                this.actionPending = false;
                                break;
                            }
                            case 1: {
                                // In this menu only, hidden is set so the overlay is hidden while
                                // the panel is open. The attack menu's matching entries leave
                                // hidden unchanged.
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 18;
                                Game.openPanel(0, playerUnits[i]);
                                break;
                            }
                            case 2: {
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 17;
                                Game.openPanel(1, playerUnits[i]);
                                break;
                            }
                            case 3: {
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 16;
                                Game.openPanel(2, playerUnits[i]);
                                break;
                            }
                            case 4: {
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 20;
                                Game.openListPanel();
                                break;
                            }
                            case 5: {
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 19;
                                // Both the item and list entries open the same list panel. States
                                // 20 and 19 then decide which input handler runs.
                                Game.openListPanel();
                            }
                        }
                        this.resetCells();
                        break;
                    }
                    case 2: {
                        this.fadeIn();
                        if (this.flags[1] > 0) {
                            this.actionPending = false;
                            playerUnits[i].state = 0;
                            this.activePlayer = -1;
                            this.resetCells();
                        }
                        if (this.flags[2] > 0 || this.flags[8] > 0) {
                            // The attack menu has seven entries, 0 to 6, and entries 2 to 6 here
                            // match entries 1 to 5 of the plain menu.
                            if (this.menuCursor == 0) {
                                this.menuCursor = 6;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor - 1);
                            }
                            this.resetCells();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0) {
                            if (this.menuCursor == 6) {
                                this.menuCursor = 0;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor + 1);
                            }
                            this.resetCells();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        switch (this.menuCursor) {
                            case 0: {
                                lookDir = baseY;
                                phase = baseX;
                                playerUnits[i].state = 3;
                                this.computeMoveRange(playerUnits[i]);
                                this.actionPending = false;
                                break;
                            }
                            case 1: {
                                this.waitingInput = false;
                                playerUnits[i].state = 7;
                                Game.openPanel(3, playerUnits[i]);
                                // attackMode 0 records that the skill panel was opened before
                                // moving, so cancelling in state 7 returns to state 2 instead of
                                // state 6.
                                this.resetFade();
                                this.attackMode = 0;
                                break;
                            }
                            case 2: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 18;
                                Game.openPanel(0, playerUnits[i]);
                                break;
                            }
                            case 3: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 17;
                                Game.openPanel(1, playerUnits[i]);
                                break;
                            }
                            case 4: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 16;
                                Game.openPanel(2, playerUnits[i]);
                                break;
                            }
                            case 5: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 20;
                                Game.openListPanel();
                                break;
                            }
                            case 6: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 19;
                                Game.openListPanel();
                            }
                        }
                        this.resetCells();
                        break;
                    }
                    case 3: {
                        if (this.flags[1] > 0) {
                            if (this.isTargetInRange(playerUnits[i])) {
                                playerUnits[i].state = 2;
                                this.setMenuForMode(1);
                            } else {
                                playerUnits[i].state = 1;
                                this.setMenuForMode(0);
                            }
                            this.actionPending = true;
                            this.updateDistances(phase, lookDir);
                            this.resetCells();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        // A move is accepted only onto a cell marked 1 in collisionMap, the
                        // reachable set filled by computeMoveRange. Any other target is ignored.
                        if (this.collisionMap[baseX][baseY] == 1) {
                            playerUnits[i].state = 4;
                            this.cellSize = 0;
                            // The tile offset becomes a pixel offset at 24 px per tile and is then
                            // split into 6 animation steps. For example, 2 tiles right gives 48 px
                            // and a step of 8 px per frame. Offsets are therefore whole multiples
                            // of 4 px per step.
                            this.cursorSlot = (baseX - playerUnits[i].tileX) * 24;
                            this.cursorRow = (baseY - playerUnits[i].tileY) * 24;
                            this.moveStepX = this.cursorSlot / 6;
                            this.columnCount = this.cursorRow / 6;
                            // The accumulated offsets restart at zero and are advanced by state 4.
                            // Only the per-step deltas survive from the lines above.
                            this.cursorSlot = 0;
                            this.cursorRow = 0;
                            this.actionPending = true;
                        }
                        this.resetCells();
                        break;
                    }
                    case 4: {
                        // The glide runs six frames. The logical tile is updated only after the
                        // last frame, so the drawing code sees the old tile plus the pixel offset
                        // until then.
                        if (this.cellSize < 6) {
                            this.cursorSlot += this.moveStepX;
                            this.cursorRow += this.columnCount;
                            ++this.cellSize;
                            break;
                        }
                        playerUnits[i].tileY = baseY;
                        playerUnits[i].tileX = baseX;
                        if (this.isTargetInRange(playerUnits[i])) {
                            playerUnits[i].state = 6;
                            this.setMenuForMode(2);
                            this.actionPending = true;
                            break;
                        }
                        playerUnits[i].state = 5;
                        this.setMenuForMode(3);
                        this.actionPending = true;
                        break;
                    }
                    case 5: {
                        this.fadeIn();
                        // Cancelling after a move restores the saved tile from lookDir/phase and
                        // returns to move selection without using up the unit's turn.
                        if (this.flags[1] > 0) {
                            playerUnits[i].tileY = lookDir;
                            playerUnits[i].tileX = phase;
                            playerUnits[i].state = 3;
                            this.actionPending = false;
                            this.updateDistances(phase, lookDir);
                            this.setMenuForMode(0);
                            this.resetCells();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        // Confirming in the post-move menu with no target in reach ends the unit's
                        // turn.
                        playerUnits[i].state = 14;
                        this.activePlayer = -1;
                        this.actionPending = false;
                        this.resetCells();
                        break;
                    }
                    case 6: {
                        this.fadeIn();
                        if (this.flags[1] > 0) {
                            playerUnits[i].tileY = lookDir;
                            playerUnits[i].tileX = phase;
                            playerUnits[i].state = 3;
                            this.actionPending = false;
                            this.updateDistances(phase, lookDir);
                            this.setMenuForMode(0);
                            // Unlike state 5, this cancel recomputes the move range. That lets the
                            // move overlay be redrawn for the restored tile.
                            this.computeMoveRange(playerUnits[i]);
                            this.resetCells();
                        }
                        if (this.flags[2] > 0 || this.flags[8] > 0) {
                            // The post-move attack menu has two entries: 0 attacks and 1 waits.
                            if (this.menuCursor == 0) {
                                this.menuCursor = 1;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor - 1);
                            }
                            this.resetCells();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0) {
                            if (this.menuCursor == 1) {
                                this.menuCursor = 0;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor + 1);
                            }
                            this.resetCells();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        switch (this.menuCursor) {
                            case 0: {
                                this.waitingInput = false;
                                playerUnits[i].state = 7;
                                Game.openPanel(3, playerUnits[i]);
                                this.hidden = true;
                                this.resetFade();
                                // attackMode 1 means the attack follows a move, so cancelling the
                                // skill panel returns to state 6.
                                this.attackMode = 1;
                                break;
                            }
                            case 1: {
                                playerUnits[i].state = 14;
                                this.activePlayer = -1;
                                this.actionPending = false;
                            }
                        }
                        this.resetCells();
                        break;
                    }
                    case 7: {
                        this.fadeIn();
                        Game.handleSkillInput(this.flags, playerUnits[i]);
                        if (this.flags[1] > 0) {
                            if (this.attackMode == 0) {
                                playerUnits[i].state = 2;
                                this.setMenuForMode(1);
                            } else {
                                playerUnits[i].state = 6;
                                this.setMenuForMode(2);
                            }
                            this.hidden = false;
                            this.waitingInput = true;
                            this.resetCells();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        // The chosen skill slot is the list scroll top plus the cursor row, reused
                        // here as cellPad.
                        this.cellPad = (byte)(Game.listTop + Game.listCursor);
                        // Kind -1 is an empty slot. Kinds 0 to 45 are treated as melee and
                        // anything higher as ranged. A skill with zero charges leaves both slots
                        // at -1.
                        if (playerUnits[i].skills[this.cellPad].kind == -1) {
                            playerUnits[i].rangedSkill = -1;
                            playerUnits[i].meleeSkill = -1;
                        } else if (playerUnits[i].skills[this.cellPad].kind >= 0 && playerUnits[i].skills[this.cellPad].kind <= 45) {
                            playerUnits[i].meleeSkill = playerUnits[i].skills[this.cellPad].charges != 0 ? this.cellPad : -1;
                            playerUnits[i].rangedSkill = -1;
                        } else {
                            playerUnits[i].rangedSkill = playerUnits[i].skills[this.cellPad].charges != 0 ? this.cellPad : -1;
                            playerUnits[i].meleeSkill = -1;
                        }
                        // With no usable skill, cellPad -1 tells the rest of the battle that the
                        // attack goes ahead without a skill.
                        if (playerUnits[i].meleeSkill == -1 && playerUnits[i].rangedSkill == -1) {
                            this.cellPad = -1;
                        }
                        playerUnits[i].state = 8;
                        this.waitingInput = true;
                        this.actionPending = true;
                        // Fills labelFlags with the targets in reach. labelFlags[0] holds the
                        // count, followed by (x, y) pairs.
                        this.markReachableTargets(playerUnits[i]);
                        this.menuCursor = 0;
                        this.hidden = false;
                        this.animating = true;
                        this.resetCells();
                        break;
                    }
                    case 8: {
                        // Target selection waits until the view has stopped scrolling, so cursor
                        // jumps don't stack up mid-scroll.
                        if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        if (this.flags[1] > 0) {
                            this.menuCursor = 0;
                            this.animating = false;
                            playerUnits[i].state = 7;
                            this.waitingInput = false;
                            Game.openPanel(3, playerUnits[i]);
                            this.updateDistances(playerUnits[i].tileX, playerUnits[i].tileY);
                            this.resetCells();
                        }
                        if (this.flags[2] > 0 || this.flags[8] > 0 || this.flags[4] > 0 || this.flags[10] > 0) {
                            if (this.menuCursor == 0) {
                                // The target cursor wraps over labelFlags[0] entries. The view
                                // recentres on entry k at labelFlags[2k+1], labelFlags[2k+2]. A
                                // count of 0 would make the wrap value -1.
                                this.menuCursor = (byte)(this.labelFlags[0] - 1);
                            } else {
                                this.menuCursor = (byte)(this.menuCursor - 1);
                            }
                            this.updateDistances(this.labelFlags[this.menuCursor * 2 + 1], this.labelFlags[this.menuCursor * 2 + 2]);
                            this.resetCells();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0 || this.flags[5] > 0 || this.flags[12] > 0) {
                            if (this.menuCursor == (byte)(this.labelFlags[0] - 1)) {
                                this.menuCursor = 0;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor + 1);
                            }
                            this.updateDistances(this.labelFlags[this.menuCursor * 2 + 1], this.labelFlags[this.menuCursor * 2 + 2]);
                            this.resetCells();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        this.animating = false;
                        // The defender's index is looked up from the tile under the cursor, which
                        // updateDistances has just centred on the chosen target.
                        this.pendingAction2 = this.findPlayerUnitAt(baseX, baseY);
                        playerUnits[i].state = 9;
                        this.waitingInput = false;
                        this.hidden = true;
                        aiLevel = 0;
                        this.resetCells();
                        break;
                    }
                    case 9: {
                        if (this.flags[1] > 0) {
                            this.hidden = false;
                            playerUnits[i].state = 8;
                            this.waitingInput = true;
                            this.animating = true;
                            this.resetCells();
                        }
                        if (this.flags[4] > 0 || this.flags[5] > 0 || this.flags[10] > 0 || this.flags[12] > 0) {
                            // The confirm screen toggles between option 0 (fight) and option 3
                            // (switch the battle view mode).
                            aiLevel = (byte)(aiLevel == 0 ? 3 : 0);
                            this.resetCells();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        switch (aiLevel) {
                            case 0: {
                                this.hidden = false;
                                this.bonusId = 0;
                                playerUnits[i].state = 10;
                                // View mode 0 plays the exchange with a one-tick delay. Any other
                                // mode uses a ten-tick delay and prepares the animation slots
                                // first.
                                if (GameCanvas.battleViewMode == 0) {
                                    this.delay = 1;
                                } else {
                                    this.delay = 10;
                                    this.initSlots();
                                }
                                // The third argument true marks the player as the attacker.
                                this.buildBattleScript(this.activePlayer, this.pendingAction2, true);
                                break;
                            }
                            case 3: {
                                if (GameCanvas.battleViewMode == 0) {
                                    GameCanvas.battleViewMode = 1;
                                    break;
                                }
                                // Option 3 only flips the view mode and stays in state 9, so the
                                // player still has to confirm the fight.
                                GameCanvas.battleViewMode = 0;
                            }
                        }
                        this.resetCells();
                        break;
                    }
                    case 10: {
                        // Runs once, right after the battle script has played, so durability is
                        // reduced once per attack.
                        this.reduceDurability(playerUnits[i]);
                        // An attacker at 0 hp queues a dialog of kind 4 tied to this unit.
                        // Game.dialogChoice is reset to -1 so an earlier answer is not read again.
                        if (playerUnits[i].hp == 0) {
                            playerUnits[i].state = 11;
                            String s = " \u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ";
                            String string = playerUnits[i].name;
                            this.message = new StringBuffer().append(s).append(string).append(GameCanvas.promptSuffix).toString();
                            this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, screen.font);
                            this.activeUnit = i;
                            Game.dialogChoice = -1;
                            this.awaitingResult = true;
                            this.dialogKind = 4;
                        } else {
                            playerUnits[i].state = 11;
                        }
                        // animStep2 starts at -1 so the countdown in state 11 lasts 51 ticks
                        // before it moves on.
                        this.animStep2 = -1;
                        this.actionPending = true;
                        break;
                    }
                    case 11: {
                        if (playerUnits[i].hp == 0) {
                            // A defeated attacker plays a 51-tick fade and is then marked 50,
                            // removed for the rest of the battle.
                            if (this.animStep2 < 50) {
                                this.animStep2 = (byte)(this.animStep2 + 1);
                                break;
                            }
                            playerUnits[i].state = 50;
                            this.activePlayer = -1;
                            this.actionPending = false;
                            this.waitingInput = true;
                            break;
                        }
                        // The defending enemy is switched into its own defeat state so it is drawn
                        // fading, then marked 50 after the same countdown. Only then is the kill
                        // credited.
                        if (enemyUnits[this.pendingAction2].hp == 0) {
                            enemyUnits[this.pendingAction2].state = 11;
                            if (this.animStep2 < 50) {
                                this.animStep2 = (byte)(this.animStep2 + 1);
                                break;
                            }
                            playerUnits[i].kills++;
                            enemyUnits[this.pendingAction2].state = 50;
                            playerUnits[i].state = 29;
                            this.updateDistances(playerUnits[i].tileX, playerUnits[i].tileY);
                            this.autoBattle = false;
                            // lastEvent holds the experience to award, which state 12 pays out
                            // gradually.
                            this.lastEvent = this.computeHitChance(playerUnits[i]);
                            this.resetFade();
                            break;
                        }
                        playerUnits[i].state = 29;
                        this.updateDistances(playerUnits[i].tileX, playerUnits[i].tileY);
                        this.autoBattle = false;
                        this.lastEvent = this.computeHitChance(playerUnits[i]);
                        this.resetFade();
                        break;
                    }
                    case 12: {
                        if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        // Experience is paid in chunks of 5 per tick, then 1 per tick for the
                        // remainder. For example, 12 points pay out as 5, 5, 1, 1. A 30-tick pause
                        // follows before the turn ends.
                        if (this.lastEvent > 5) {
                            playerUnits[i].exp += 5;
                            this.lastEvent -= 5;
                        } else if (this.lastEvent > 0) {
                            playerUnits[i].exp++;
                            --this.lastEvent;
                            if (this.lastEvent == 0) {
                                this.animStep2 = 0;
                            }
                        } else if (this.animStep2 < 30) {
                            this.animStep2 = (byte)(this.animStep2 + 1);
                        } else if (this.autoBattle) {
                            playerUnits[i].level++;
                            this.rollBuffs(playerUnits[i]);
                            // Evolution happens at level 30, and only for forms whose index mod 3
                            // is 0 or 1. The third form in each group of three never evolves.
                            // Portraits for the current and next form are preloaded for the
                            // animation.
                            if (playerUnits[i].form % 3 < 2 && playerUnits[i].level == 30) {
                                this.animStep2 = 0;
                                playerUnits[i].state = 27;
                                this.idleImageA = GameMidlet.loadImage(this.idleImageA, new StringBuffer().append("/ro/").append(playerUnits[i].form).append(".png").toString());
                                this.idleImageB = GameMidlet.loadImage(this.idleImageB, new StringBuffer().append("/ro/").append(playerUnits[i].form + 1).append(".png").toString());
                            } else {
                                this.animStep2 = 0;
                                playerUnits[i].state = 13;
                            }
                            this.autoBattle = false;
                        } else {
                            playerUnits[i].state = 14;
                            this.activePlayer = -1;
                            this.actionPending = false;
                            this.waitingInput = true;
                        }
                        // Reaching 100 exp resets exp to 0 and queues a level-up. Any remaining
                        // payout keeps counting from 0 toward the next level.
                        if (playerUnits[i].exp < 100) break;
                        this.autoBattle = true;
                        playerUnits[i].exp = 0;
                        break;
                    }
                    case 13: {
                        if (this.animStep2 < 70) {
                            this.animStep2 = (byte)(this.animStep2 + 1);
                        } else {
                            // Units below level 26 get full hp and 100 energy when they level up.
                            // Higher levels get no refill.
                            if (playerUnits[i].level < 26) {
                                playerUnits[i].hp = Game.maxHp(playerUnits[i]);
                                playerUnits[i].energy = 100;
                            }
                            playerUnits[i].state = 14;
                            this.activePlayer = -1;
                            this.actionPending = false;
                            this.waitingInput = true;
                        }
                        // A key press skips the rest of the 71-tick level-up display and applies
                        // the same outcome right away.
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[1] <= 0 && this.flags[0] <= 0) break;
                        if (playerUnits[i].level < 26) {
                            playerUnits[i].hp = Game.maxHp(playerUnits[i]);
                            playerUnits[i].energy = 100;
                        }
                        playerUnits[i].state = 14;
                        this.activePlayer = -1;
                        this.actionPending = false;
                        this.waitingInput = true;
                        this.resetCells();
                        break;
                    }
                    case 16: 
                    case 17: 
                    case 18: {
                        Game.handlePanelInput(playerUnits[i], this.flags);
                        // Panels opened from the menus close only on cancel, and control returns
                        // to whichever menu matches whether a target is in reach.
                        if (this.flags[1] <= 0) break;
                        if (this.isTargetInRange(playerUnits[i])) {
                            playerUnits[i].state = 2;
                            this.setMenuForMode(1);
                        } else {
                            playerUnits[i].state = 1;
                            this.setMenuForMode(0);
                        }
                        this.hidden = false;
                        this.actionPending = true;
                        this.waitingInput = true;
                        this.resetCells();
                        break;
                    }
                    case 19: {
                        // List panels go back to the menu only when cancel is pressed at the top
                        // panel level (panelDepth 0). Otherwise the list handler processes the
                        // cancel itself.
                        if (this.flags[1] > 0 && Game.panelDepth == 0) {
                            if (this.isTargetInRange(playerUnits[i])) {
                                playerUnits[i].state = 2;
                                this.setMenuForMode(1);
                            } else {
                                playerUnits[i].state = 1;
                                this.setMenuForMode(0);
                            }
                            this.hidden = false;
                            this.actionPending = true;
                            this.waitingInput = true;
                            this.resetCells();
                        }
                        Game.handleListInput(this.flags, playerUnits[i]);
                        break;
                    }
                    case 20: {
                        if (this.flags[1] > 0 && Game.panelDepth == 0) {
                            if (this.isTargetInRange(playerUnits[i])) {
                                playerUnits[i].state = 2;
                                this.setMenuForMode(1);
                            } else {
                                playerUnits[i].state = 1;
                                this.setMenuForMode(0);
                            }
                            this.hidden = false;
                            this.actionPending = true;
                            this.waitingInput = true;
                            this.resetCells();
                        }
                        Game.handleItemInput(this.flags, playerUnits[i]);
                        break;
                    }
                    case 21: {
                        // Stage ids 7, 11 and 13 first let the player choose a recipient (state
                        // 22). Every other id plays the effect on this unit immediately.
                        switch (lastStageId) {
                            case 7: 
                            case 11: 
                            case 13: {
                                playerUnits[i].state = 22;
                                this.enemySelectIndex = i;
                                break;
                            }
                            default: {
                                playerUnits[i].state = 23;
                                this.animStep = 0;
                                this.enemySelectIndex = i;
                            }
                        }
                        this.hidden = false;
                        // The effect sprite file number comes from mod5Index(lastStageId).
                        this.effectImage = GameMidlet.loadImage(this.effectImage, new StringBuffer().append("/s").append(mod5Index(lastStageId)).append(".png").toString());
                        break;
                    }
                    case 22: {
                        if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        if (this.flags[2] > 0 || this.flags[8] > 0 || this.flags[4] > 0 || this.flags[10] > 0) {
                            if (this.enemySelectIndex == 0) {
                                this.enemySelectIndex = (byte)(partySize - 1);
                            } else {
                                this.enemySelectIndex = (byte)(this.enemySelectIndex - 1);
                            }
                            // Skips defeated (50) and state-90 units while wrapping. The loop
                            // never ends if every party member is in one of those states.
                            while (playerUnits[this.enemySelectIndex].state == 50 || playerUnits[this.enemySelectIndex].state == 90) {
                                if (this.enemySelectIndex == 0) {
                                    this.enemySelectIndex = (byte)(partySize - 1);
                                    continue;
                                }
                                this.enemySelectIndex = (byte)(this.enemySelectIndex - 1);
                            }
                            this.updateDistances(playerUnits[this.enemySelectIndex].tileX, playerUnits[this.enemySelectIndex].tileY);
                            this.resetCells();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0 || this.flags[5] > 0 || this.flags[12] > 0) {
                            if (this.enemySelectIndex == partySize - 1) {
                                this.enemySelectIndex = 0;
                            } else {
                                this.enemySelectIndex = (byte)(this.enemySelectIndex + 1);
                            }
                            while (playerUnits[this.enemySelectIndex].state == 50 || playerUnits[this.enemySelectIndex].state == 90) {
                                if (this.enemySelectIndex == partySize - 1) {
                                    this.enemySelectIndex = 0;
                                    continue;
                                }
                                this.enemySelectIndex = (byte)(this.enemySelectIndex + 1);
                            }
                            this.updateDistances(playerUnits[this.enemySelectIndex].tileX, playerUnits[this.enemySelectIndex].tileY);
                            this.resetCells();
                        }
                        if (this.flags[0] <= 0 && this.flags[11] <= 0 && this.flags[18] <= 0) break;
                        playerUnits[i].state = 23;
                        this.animStep = 0;
                        this.resetCells();
                        break;
                    }
                    case 23: {
                        // The effect animation moves one frame every second tick and runs 10
                        // frames, animStep 0 to 9.
                        if (this.animFrame % 2 != 0) break;
                        if (this.animStep < 9) {
                            ++this.animStep;
                            break;
                        }
                        this.effectImage = null;
                        playerUnits[i].state = 24;
                        this.updateDistances(playerUnits[i].tileX, playerUnits[i].tileY);
                        // The stage id is stored as the unit's effect. It is cleared to -1 when
                        // every unit is idle, unless the value is 5.
                        playerUnits[i].effect = (byte)lastStageId;
                        break;
                    }
                    case 24: {
                        if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        if (this.isTargetInRange(playerUnits[i])) {
                            playerUnits[i].state = 2;
                            this.setMenuForMode(1);
                        } else {
                            playerUnits[i].state = 1;
                            this.setMenuForMode(0);
                        }
                        this.actionPending = true;
                        this.waitingInput = true;
                        break;
                    }
                    case 25: {
                        this.hidden = false;
                        playerUnits[i].state = 26;
                        this.animStep = 0;
                        // State 25 always plays sprite s2 before applying the lastStageId bonus in
                        // state 26.
                        this.effectImage = GameMidlet.loadImage(this.effectImage, "/s2.png");
                        break;
                    }
                    case 26: {
                        if (this.animFrame % 2 != 0) break;
                        if (this.animStep < 9) {
                            ++this.animStep;
                            break;
                        }
                        this.effectImage = null;
                        playerUnits[i].state = 24;
                        this.hasMessage = true;
                        switch (lastStageId) {
                            // Ids 117 to 119 heal a third, a half or all of max hp, capped at max
                            // hp. The message shows the nominal amount, not the amount actually
                            // gained.
                            case 117: {
                                playerUnits[i].hp += Game.maxHp(playerUnits[i]) / 3;
                                if (playerUnits[i].hp > Game.maxHp(playerUnits[i])) {
                                    playerUnits[i].hp = Game.maxHp(playerUnits[i]);
                                }
                                this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ").append(Game.maxHp(playerUnits[i]) / 3).toString(), GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 118: {
                                playerUnits[i].hp += Game.maxHp(playerUnits[i]) / 2;
                                if (playerUnits[i].hp > Game.maxHp(playerUnits[i])) {
                                    playerUnits[i].hp = Game.maxHp(playerUnits[i]);
                                }
                                this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ").append(Game.maxHp(playerUnits[i]) / 2).toString(), GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 119: {
                                playerUnits[i].hp += Game.maxHp(playerUnits[i]);
                                if (playerUnits[i].hp > Game.maxHp(playerUnits[i])) {
                                    playerUnits[i].hp = Game.maxHp(playerUnits[i]);
                                }
                                this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ").append(Game.maxHp(playerUnits[i])).toString(), GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 120: {
                                // Ids 120 and 121 restore 30 or 50 energy, capped at maxEnergy.
                                // Ids 122 to 125 add to stats permanently, with no cap applied
                                // here.
                                playerUnits[i].energy += 30;
                                if (playerUnits[i].energy > playerUnits[i].maxEnergy) {
                                    playerUnits[i].energy = playerUnits[i].maxEnergy;
                                }
                                this.messageLines = GameMidlet.wrapText("\u041d\u0430\u0432\u044b\u043a\u0438 30", GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 121: {
                                playerUnits[i].energy += 50;
                                if (playerUnits[i].energy > playerUnits[i].maxEnergy) {
                                    playerUnits[i].energy = playerUnits[i].maxEnergy;
                                }
                                this.messageLines = GameMidlet.wrapText("HP 50", GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 122: {
                                playerUnits[i].attack += 25;
                                this.messageLines = GameMidlet.wrapText("A\u0442\u0430\u043a\u0430 +25", GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 123: {
                                playerUnits[i].shooting += 25;
                                this.messageLines = GameMidlet.wrapText("\u0421\u0442\u0440\u0435\u043b\u044c\u0431\u0430 +25", GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 124: {
                                playerUnits[i].defense += 15;
                                this.messageLines = GameMidlet.wrapText("\u0417\u0430\u0449\u0438\u0442\u0430 +15", GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 125: {
                                playerUnits[i].critical += 15;
                                this.messageLines = GameMidlet.wrapText("\u041a\u0440\u0438\u0442\u0438\u043a\u0430 +15", GameCanvas.screenWidth - 20, screen.font);
                            }
                        }
                        break;
                    }
                    case 27: {
                        // Evolution plays for 60 ticks. On tick 60 the unit becomes the next form
                        // and restarts at level 1. The result then stays on screen until a key is
                        // pressed.
                        if (this.animStep2 < 60) {
                            this.animStep2 = (byte)(this.animStep2 + 1);
                            if (this.animStep2 != 60) break;
                            playerUnits[i].level = 1;
                            this.resetFade();
                            this.evolutionDone = true;
                            playerUnits[i].form++;
                            this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u042d\u0432\u043e\u043b\u044e\u0446\u0438\u044f ").append(Game.formName(playerUnits[i].form)).append("!").toString(), GameCanvas.screenWidth - 20, screen.font);
                            break;
                        }
                        this.fadeIn();
                        if (this.flags[0] <= 0 && this.flags[1] <= 0 && this.flags[11] <= 0 && this.flags[18] <= 0) break;
                        this.evolutionDone = false;
                        this.animStep2 = 0;
                        // After evolution, control passes to the level-up display (state 13),
                        // which also handles the hp refill check.
                        playerUnits[i].state = 13;
                        this.idleImageB = null;
                        this.idleImageA = null;
                        this.resetCells();
                        break;
                    }
                    case 28: {
                        // Confirming queues a dialog of kind 4 for this unit and ends its turn.
                        // Cancelling goes back to state 11 instead.
                        if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                            this.activeUnit = i;
                            Game.dialogChoice = -1;
                            this.awaitingResult = true;
                            this.dialogKind = 4;
                            playerUnits[i].state = 14;
                            this.activePlayer = -1;
                            this.actionPending = false;
                            this.waitingInput = true;
                            this.resetCells();
                        }
                        if (this.flags[1] <= 0) break;
                        playerUnits[i].state = 11;
                        this.resetCells();
                        break;
                    }
                    case 29: {
                        if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        // at the level cap, offer a breakthrough before gaining experience
                        if (playerUnits[i].level == 35 && playerUnits[i].limitBreaks == 0) {
                            this.breakthrough = false;
                            playerUnits[i].state = 30;
                            this.message = new StringBuffer().append(playerUnits[i].name).append("\u041c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0431\u044b\u043b \u0434\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442,\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u0440\u044f\u043a \u0434\u043b\u044f \u043f\u0440\u043e\u0440\u044b\u0432\u0430 \u0443\u0440\u043e\u0432\u043d\u044f?").append(GameCanvas.promptSuffix).toString();
                            this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, screen.font);
                            this.activeUnit = i;
                            Game.dialogChoice = -1;
                            this.awaitingResult = true;
                            this.dialogKind = 5;
                            break;
                        }
                        playerUnits[i].state = 12;
                        break;
                    }
                    case 30: {
                        // With breakthrough the experience payout goes ahead. Without it the
                        // unit's turn ends and no experience is awarded.
                        if (this.breakthrough) {
                            playerUnits[i].state = 12;
                            break;
                        }
                        playerUnits[i].state = 14;
                        this.activePlayer = -1;
                        this.actionPending = false;
                        this.waitingInput = true;
                    }
                }
            }
            for (i = 0; i < enemyCount; i = (byte)(i + 1)) {
                // During the player phase, enemies can be inspected only when no player unit holds
                // input.
                if (this.activePlayer != -1) continue;
                switch (enemyUnits[i].state) {
                    case 0: {
                        // Confirming on an enemy opens its info panel (panel 2). State 30 here is
                        // only that inspection state and is unrelated to the player-side state 30.
                        if (this.activeEnemy != -1 || this.flags[18] <= 0 && this.flags[11] <= 0 || enemyUnits[i].tileX != baseX || enemyUnits[i].tileY != baseY || this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        this.activeEnemy = i;
                        enemyUnits[i].state = 30;
                        this.waitingInput = false;
                        this.actionPending = true;
                        this.hidden = true;
                        Game.openPanel(2, enemyUnits[i]);
                        this.resetCells();
                        break;
                    }
                    case 30: {
                        if (this.flags[1] > 0) {
                            enemyUnits[i].state = 0;
                            this.waitingInput = true;
                            this.actionPending = false;
                            this.hidden = false;
                            this.activeEnemy = -1;
                            this.resetCells();
                        }
                        Game.handlePanelInput(enemyUnits[i], this.flags);
                    }
                }
            }
            // The player phase counts as finished only when every party member is done (14),
            // defeated (50) or skipped (-1) and no unit holds input.
            this.allIdle = true;
            for (i = 0; i < partySize; i = (byte)(i + 1)) {
                if (playerUnits[i].state == 14 || playerUnits[i].state == 50 || playerUnits[i].state == -1) continue;
                this.allIdle = false;
                break;
            }
            if (this.activePlayer != -1 || this.activeEnemy != -1) {
                this.allIdle = false;
            }
            if (this.allIdle) {
                for (i = 0; i < partySize; i = (byte)(i + 1)) {
                    // At the end of the phase temporary effects are cleared, except effect 5,
                    // which stays on through the player phase.
                    if (playerUnits[i].effect == 5) continue;
                    playerUnits[i].effect = -1;
                }
            }
            // confirmed forces the phase to end once and is then reset, whatever the unit states
            // are.
            if (this.confirmed) {
                this.allIdle = true;
                this.confirmed = false;
            }
            return;
        }
        // enemy turn
        for (byte i = 0; i < enemyCount; i = (byte)(i + 1)) {
            switch (enemyUnits[i].state) {
                case 0: {
                    if (this.activeEnemy != -1 || this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    // Each enemy is considered in turn. Those with a player in reach claim
                    // activeEnemy and act, and the rest finish at once (14).
                    if (this.isWithinEnemyRange(enemyUnits[i])) {
                        this.activeEnemy = i;
                        this.updateDistances(enemyUnits[i].tileX, enemyUnits[i].tileY);
                        enemyUnits[i].state = 1;
                        break;
                    }
                    enemyUnits[i].state = 14;
                    break;
                }
                case 1: {
                    if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    // A 10-tick pause before and after each enemy move lets the player follow the
                    // AI.
                    if (this.stepTimer < 10) {
                        this.stepTimer = (byte)(this.stepTimer + 1);
                        break;
                    }
                    this.computeMoveRange(enemyUnits[i]);
                    // planEnemyMove chooses the destination in ambushTurn/lastCursorY and the
                    // player to attack in attackRange. autoPlay records whether an attack follows
                    // the move.
                    this.planEnemyMove();
                    enemyUnits[i].state = 2;
                    this.cellSize = 0;
                    // Same 24 px per tile, 6-step glide as the player move, here toward the
                    // planned destination.
                    this.cursorSlot = (this.ambushTurn - enemyUnits[i].tileX) * 24;
                    this.cursorRow = (this.lastCursorY - enemyUnits[i].tileY) * 24;
                    this.moveStepX = this.cursorSlot / 6;
                    this.columnCount = this.cursorRow / 6;
                    this.cursorSlot = 0;
                    this.cursorRow = 0;
                    this.stepTimer = 0;
                    break;
                }
                case 2: {
                    if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    if (this.cellSize < 6) {
                        this.cursorSlot += this.moveStepX;
                        this.cursorRow += this.columnCount;
                        ++this.cellSize;
                        break;
                    }
                    if (this.stepTimer < 10) {
                        this.stepTimer = (byte)(this.stepTimer + 1);
                        break;
                    }
                    // The destination is read from baseX/baseY, the cursor tile. It comes out
                    // right only if the planning step left the cursor on the planned tile.
                    enemyUnits[i].tileX = baseX;
                    enemyUnits[i].tileY = baseY;
                    if (this.autoPlay) {
                        this.animating = true;
                        enemyUnits[i].state = 3;
                        this.stepTimer = 0;
                        this.updateDistances(playerUnits[this.attackRange].tileX, playerUnits[this.attackRange].tileY);
                        break;
                    }
                    enemyUnits[i].state = 14;
                    this.waitingInput = true;
                    this.activeEnemy = -1;
                    break;
                }
                case 3: {
                    if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    if (this.stepTimer < 15) {
                        this.stepTimer = (byte)(this.stepTimer + 1);
                        break;
                    }
                    this.animating = false;
                    this.hidden = true;
                    enemyUnits[i].state = 9;
                    if (enemyUnits[i].skillCount <= 0) {
                        this.targetIndex = 0;
                    } else {
                        // Enemies pick a random skill slot. With no skills they fall back to slot
                        // 0, which must still exist in the skills array.
                        this.targetIndex = (byte)GameMidlet.randomInt(0, enemyUnits[i].skillCount - 1, 0);
                    }
                    if (enemyUnits[i].skills[this.targetIndex].kind >= 0 && enemyUnits[i].skills[this.targetIndex].kind <= 45) {
                        enemyUnits[i].meleeSkill = this.targetIndex;
                        enemyUnits[i].rangedSkill = -1;
                    } else {
                        enemyUnits[i].rangedSkill = this.targetIndex;
                        enemyUnits[i].meleeSkill = -1;
                    }
                    this.waitingInput = false;
                    aiLevel = 0;
                    // The defending player's counter skill is whichever of melee or ranged was
                    // chosen last, or -1 for none.
                    if (playerUnits[this.attackRange].meleeSkill != -1) {
                        this.cellPad = (byte)playerUnits[this.attackRange].meleeSkill;
                        break;
                    }
                    if (playerUnits[this.attackRange].rangedSkill != -1) {
                        this.cellPad = (byte)playerUnits[this.attackRange].rangedSkill;
                        break;
                    }
                    this.cellPad = -1;
                    break;
                }
                case 9: {
                    // The player picks a defence response from four options, 0 to 3, which wrap.
                    // Options 0 to 2 become bonusId, and 3 toggles the view mode.
                    if (this.flags[4] > 0 || this.flags[10] > 0) {
                        if (aiLevel == 0) {
                            aiLevel = 3;
                        } else {
                            aiLevel = (byte)(aiLevel - 1);
                        }
                        this.resetCells();
                    }
                    if (this.flags[5] > 0 || this.flags[12] > 0) {
                        if (aiLevel == 3) {
                            aiLevel = 0;
                        } else {
                            aiLevel = (byte)(aiLevel + 1);
                        }
                        this.resetCells();
                    }
                    if (this.flags[0] <= 0 && this.flags[18] <= 0 && this.flags[11] <= 0) break;
                    switch (aiLevel) {
                        case 0: {
                            this.hidden = false;
                            this.bonusId = 0;
                            enemyUnits[i].state = 10;
                            if (GameCanvas.battleViewMode == 0) {
                                this.delay = 1;
                            } else {
                                this.delay = 10;
                                this.initSlots();
                            }
                            // The third argument false marks the enemy as the attacker against
                            // player attackRange.
                            this.buildBattleScript(this.attackRange, this.activeEnemy, false);
                            break;
                        }
                        case 1: {
                            this.hidden = false;
                            this.bonusId = 1;
                            enemyUnits[i].state = 10;
                            if (GameCanvas.battleViewMode == 0) {
                                this.delay = 1;
                            } else {
                                this.delay = 10;
                                this.initSlots();
                            }
                            this.buildBattleScript(this.attackRange, this.activeEnemy, false);
                            break;
                        }
                        case 2: {
                            this.hidden = false;
                            this.bonusId = 2;
                            enemyUnits[i].state = 10;
                            if (GameCanvas.battleViewMode == 0) {
                                this.delay = 1;
                            } else {
                                this.delay = 10;
                                this.initSlots();
                            }
                            this.buildBattleScript(this.attackRange, this.activeEnemy, false);
                            break;
                        }
                        case 3: {
                            if (GameCanvas.battleViewMode == 0) {
                                GameCanvas.battleViewMode = 1;
                                break;
                            }
                            GameCanvas.battleViewMode = 0;
                        }
                    }
                    this.resetCells();
                    break;
                }
                case 10: {
                    // Durability is reduced on the defending player's gear, not on the enemy's.
                    this.reduceDurability(playerUnits[this.attackRange]);
                    if (playerUnits[this.attackRange].hp == 0) {
                        enemyUnits[i].state = 11;
                        String s = " \u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ";
                        String string = playerUnits[this.attackRange].name;
                        this.message = new StringBuffer().append(s).append(string).append(GameCanvas.promptSuffix).toString();
                        this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, screen.font);
                        this.activeUnit = this.attackRange;
                        Game.dialogChoice = -1;
                        this.awaitingResult = true;
                        this.dialogKind = 4;
                    } else {
                        enemyUnits[i].state = 11;
                    }
                    this.animStep2 = -1;
                    break;
                }
                case 11: {
                    // A defeated enemy credits the defender with a kill. active records that the
                    // enemy must end as 50 (defeated) after the experience payout.
                    if (enemyUnits[i].hp == 0) {
                        if (this.animStep2 < 50) {
                            this.animStep2 = (byte)(this.animStep2 + 1);
                            break;
                        }
                        playerUnits[this.attackRange].kills++;
                        this.active = true;
                        this.lastEvent = this.computeHitChance(playerUnits[this.attackRange]);
                        enemyUnits[i].state = 31;
                        this.updateDistances(playerUnits[this.attackRange].tileX, playerUnits[this.attackRange].tileY);
                        break;
                    }
                    // A defeated defender plays the 51-tick fade and is marked 50. The enemy then
                    // finishes without any experience awarded.
                    if (playerUnits[this.attackRange].hp == 0) {
                        playerUnits[this.attackRange].state = 11;
                        if (this.animStep2 < 50) {
                            this.animStep2 = (byte)(this.animStep2 + 1);
                            break;
                        }
                        playerUnits[this.attackRange].state = 50;
                        enemyUnits[i].state = 14;
                        this.waitingInput = true;
                        this.activeEnemy = -1;
                        break;
                    }
                    this.active = false;
                    this.lastEvent = this.computeHitChance(playerUnits[this.attackRange]);
                    enemyUnits[i].state = 31;
                    this.updateDistances(playerUnits[this.attackRange].tileX, playerUnits[this.attackRange].tileY);
                    break;
                }
                case 12: {
                    if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    if (this.lastEvent > 5) {
                        playerUnits[this.attackRange].exp += 5;
                        this.lastEvent -= 5;
                    } else if (this.lastEvent > 0) {
                        playerUnits[this.attackRange].exp++;
                        --this.lastEvent;
                        if (this.lastEvent == 0) {
                            this.animStep2 = 0;
                        }
                    } else if (this.animStep2 < 30) {
                        this.animStep2 = (byte)(this.animStep2 + 1);
                    } else if (this.autoBattle) {
                        playerUnits[this.attackRange].level++;
                        this.rollBuffs(playerUnits[this.attackRange]);
                        if (playerUnits[this.attackRange].form % 3 < 2 && playerUnits[this.attackRange].level == 30) {
                            this.animStep2 = 0;
                            enemyUnits[i].state = 27;
                            this.idleImageA = GameMidlet.loadImage(this.idleImageA, new StringBuffer().append("/ro/").append(playerUnits[this.attackRange].form).append(".png").toString());
                            this.idleImageB = GameMidlet.loadImage(this.idleImageB, new StringBuffer().append("/ro/").append(playerUnits[this.attackRange].form + 1).append(".png").toString());
                        } else {
                            this.animStep2 = 0;
                            enemyUnits[i].state = 13;
                        }
                        this.autoBattle = false;
                    } else if (this.active) {
                        enemyUnits[i].state = 50;
                        this.activeEnemy = -1;
                        this.waitingInput = true;
                    } else {
                        enemyUnits[i].state = 14;
                        this.waitingInput = true;
                        this.activeEnemy = -1;
                    }
                    if (playerUnits[this.attackRange].exp < 100) break;
                    this.autoBattle = true;
                    playerUnits[this.attackRange].exp = 0;
                    break;
                }
                case 13: {
                    if (this.animStep2 < 70) {
                        this.animStep2 = (byte)(this.animStep2 + 1);
                    } else {
                        if (playerUnits[this.attackRange].level < 26) {
                            playerUnits[this.attackRange].hp = Game.maxHp(playerUnits[this.attackRange]);
                            playerUnits[this.attackRange].energy = 100;
                        }
                        if (this.active) {
                            enemyUnits[i].state = 50;
                            this.activeEnemy = -1;
                            this.waitingInput = true;
                        } else {
                            enemyUnits[i].state = 14;
                            this.waitingInput = true;
                            this.activeEnemy = -1;
                        }
                    }
                    if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0 && this.flags[1] <= 0) break;
                    if (playerUnits[this.attackRange].level < 26) {
                        playerUnits[this.attackRange].hp = Game.maxHp(playerUnits[this.attackRange]);
                        playerUnits[this.attackRange].energy = 100;
                    }
                    if (this.active) {
                        enemyUnits[i].state = 50;
                        this.activeEnemy = -1;
                        this.waitingInput = true;
                    } else {
                        enemyUnits[i].state = 14;
                        this.waitingInput = true;
                        this.activeEnemy = -1;
                    }
                    this.resetCells();
                    break;
                }
                case 27: {
                    if (this.animStep2 < 60) {
                        this.animStep2 = (byte)(this.animStep2 + 1);
                        if (this.animStep2 != 60) break;
                        // Unlike the player-side evolution, this path does not reset the level to
                        // 1.
                        this.resetFade();
                        this.evolutionDone = true;
                        playerUnits[this.attackRange].form++;
                        this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u042d\u0432\u043e\u043b\u044e\u0446\u0438\u044f ").append(Game.formName(playerUnits[this.attackRange].form)).append("!").toString(), GameCanvas.screenWidth - 20, screen.font);
                        break;
                    }
                    this.fadeIn();
                    if (this.flags[0] <= 0 && this.flags[1] <= 0 && this.flags[11] <= 0 && this.flags[18] <= 0) break;
                    this.evolutionDone = false;
                    this.animStep2 = 0;
                    enemyUnits[i].state = 13;
                    this.idleImageB = null;
                    this.idleImageA = null;
                    this.resetCells();
                    break;
                }
                case 28: {
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        this.activeUnit = this.attackRange;
                        Game.dialogChoice = -1;
                        this.awaitingResult = true;
                        this.dialogKind = 4;
                        // Both branches go back to state 11. The confirm branch also queues a
                        // dialog of kind 4 for the defending player.
                        enemyUnits[i].state = 11;
                        this.resetCells();
                    }
                    if (this.flags[1] <= 0) break;
                    enemyUnits[i].state = 11;
                    this.resetCells();
                    break;
                }
                case 31: {
                    if (this.dyPositive != 0 || this.animFrame2 != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    if (playerUnits[this.attackRange].level == 35 && playerUnits[this.attackRange].limitBreaks == 0) {
                        this.breakthrough = false;
                        enemyUnits[i].state = 32;
                        this.message = new StringBuffer().append(playerUnits[this.attackRange].name).append("\u041c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0431\u044b\u043b \u0434\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442,\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u0440\u044f\u043a \u0434\u043b\u044f \u043f\u0440\u043e\u0440\u044b\u0432\u0430 \u0443\u0440\u043e\u0432\u043d\u044f?").append(GameCanvas.promptSuffix).toString();
                        this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, screen.font);
                        this.activeUnit = this.attackRange;
                        Game.dialogChoice = -1;
                        this.awaitingResult = true;
                        this.dialogKind = 5;
                        break;
                    }
                    enemyUnits[i].state = 12;
                    break;
                }
                case 32: {
                    if (this.breakthrough) {
                        enemyUnits[i].state = 12;
                        break;
                    }
                    if (this.active) {
                        enemyUnits[i].state = 50;
                        this.activeEnemy = -1;
                        this.waitingInput = true;
                        break;
                    }
                    enemyUnits[i].state = 14;
                    this.waitingInput = true;
                    this.activeEnemy = -1;
                }
            }
        }
        // The enemy phase ends once every enemy is done, defeated or skipped and none holds input.
        // All player effects are then cleared, including effect 5.
        this.allIdle = true;
        for (byte i = 0; i < enemyCount; i = (byte)(i + 1)) {
            if (enemyUnits[i].state == 14 || enemyUnits[i].state == 50 || enemyUnits[i].state == -1) continue;
            this.allIdle = false;
            break;
        }
        if (this.activePlayer != -1 || this.activeEnemy != -1) {
            this.allIdle = false;
        }
        if (this.allIdle) {
            for (byte i = 0; i < partySize; i = (byte)(i + 1)) {
                playerUnits[i].effect = -1;
            }
        }
    }
}
