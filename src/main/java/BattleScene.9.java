import javax.microedition.lcdui.Image;

public class BattleScene
implements Screen {
    int mapHeight;
    int mapWidth;
    int cameraX;
    int cameraY;
    public byte[][] terrain;
    byte[][] collisionMap;
    public static byte mapType;
    public static Unit[] playerUnits;
    public static Unit[] enemyUnits;
    public static int partySize;
    public static int enemyCount;
    byte cursorTimer;
    byte mode = 0;
    Image mapImage;
    int tick;
    int cursorX;
    int cursorY;
    public static int turn;
    byte activeEnemy;
    byte skillIndex;
    byte targetUnit;
    byte skillCursor;
    byte skillScroll;
    boolean waitingOnInput;
    String[] menuItems;
    byte menuLayout;
    byte menuSize;
    // [0] = number of targets, then x/y pairs of their cells
    byte[] targetCells;
    Image panelImage;
    byte[] buffer;
    int[] scores;
    boolean attackAfterMove;
    byte enemyIndex;
    byte playerIndex;
    boolean exiting;
    boolean hpBoosted;
    boolean agilityBoosted;
    boolean attackBoosted;
    boolean defenseBoosted;
    boolean magicBoosted;
    boolean resistBoosted;
    byte bonusId;
    byte moveTargetX;
    byte moveTargetY;

    int mod5Index(int n) {
        switch (n) {
            case 0: case 5: case 10: {
                return 0;
            }
            case 1: case 6: case 11: {
                return 1;
            }
            case 2: case 7: case 12: {
                return 2;
            }
            case 3: case 8: case 13: {
                return 3;
            }
            case 4: case 9: case 14: {
                return 4;
            }
        }
        return 0;
    }

    byte pickCountByType(int t) {
        switch (t) {
            case 2: 
            case 3: {
                return 5;
            }
            case 0: 
            case 1: {
                // Types 0 and 1 get a random count instead of a fixed one; the bounds are passed
                // straight to GameMidlet.randomInt.
                return (byte)GameMidlet.randomInt(0, 3, 0);
            }
            case 4: {
                return 4;
            }
        }
        return 5;
    }

    private void rollBuffs(Unit unit) {
        // The flags are cleared first so they describe only this roll, even when this method runs
        // for several units in a row.
        this.resistBoosted = false;
        this.magicBoosted = false;
        this.defenseBoosted = false;
        this.attackBoosted = false;
        this.agilityBoosted = false;
        this.hpBoosted = false;
        // Each stat rolls on its own, so a unit can get any mix of the six boosts. The chance is
        // the class value plus 20 percent; a class value of 30 gives a 50 in 100 chance.
        if (GameMidlet.randomInt(0, 100, 0) < calcHp(unit.classId) + 20) {
            this.hpBoosted = true;
            unit.hp += 50;
            unit.maxHp += 50;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcAgility(unit.classId) + 20) {
            this.agilityBoosted = true;
            unit.agility += 15;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcAttack(unit.classId) + 20) {
            this.attackBoosted = true;
            unit.attack += 30;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcDefense(unit.classId) + 20) {
            this.defenseBoosted = true;
            unit.defense += 30;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcMagic(unit.classId) + 20) {
            this.magicBoosted = true;
            unit.magic += 15;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcResist(unit.classId) + 20) {
            this.resistBoosted = true;
            unit.resist += 15;
        }
    }

    private int computeHitChance(Unit source) {
        // The chance comes from the selected player and enemy slots, not from source; source only
        // decides the doubling below.
        int diffactor, sourcest = this.totalStats(playerUnits[this.playerIndex]);
        int destrest = this.totalStats(enemyUnits[this.enemyIndex]);
        // Only the hundreds of the stat totals are compared: 340 against 399 counts as equal and
        // draws 40 to 50, while 400 against 399 counts as stronger.
        if (sourcest / 100 == destrest / 100) {
            diffactor = GameMidlet.randomInt(40, 50, 0);
        } else if (sourcest / 100 > destrest / 100) {
            diffactor = GameMidlet.randomInt(20, 40, 0);
        } else {
            diffactor = GameMidlet.randomInt(50, 90, 0);
        }
        // After doubling, the value runs from 40 up to 180, or twice that for kind 4 or with
        // doubleHitChance, so it is capped at 99 and never becomes a sure hit.
        int hitchance = diffactor * 2;
        if (source.kind == 4 || Settings.doubleHitChance) {
            hitchance *= 2;
        }
        if (hitchance >= 100) {
            hitchance = 99;
        }
        return hitchance;
    }

    private byte findFirstActiveSlot(Unit unit) {
        // Slots whose id is -1 are empty; the result is -1 when every slot is empty.
        for (byte n = 0; n < unit.skillCount; ++n) {
            if (unit.skills[n].id == -1) continue;
            return n;
        }
        return -1;
    }

    /**
     * This returns true if any skill reaches a living enemy (status 0 or 13) by Manhattan
     * distance. As a side effect it sets rangeFlag to 0 on every skill that reaches one.
     */
    private boolean isTargetInRange(Unit source) {
        int target = -1;
        for (byte n = 0; n < source.skillCount; ++n) {
            int range = SkillData.range(source.skills[n].id, source);
            for (byte x = 0; x < this.mapWidth; ++x) {
                for (byte y = 0; y < this.mapHeight; ++y) {
                    if (abs(x - source.posX) + abs(y - source.posY) > range) continue;
                    for (byte i = 0; i < enemyCount; ++i) {
                        if (enemyUnits[i].status != 0 && enemyUnits[i].status != 13 || enemyUnits[i].posX != x || enemyUnits[i].posY != y) continue;
                        source.skills[n].rangeFlag = 0;
                        target = 1;
                    }
                }
            }
        }
        if (target == 1) {
            return true;
        }
        return false;
    }

    private byte findEnemyAt(byte positionX, byte positionY) {
        for (byte n = 0; n < enemyCount; ++n) {
            // Units with status 50 are ignored, so a cell holding one of them reads as empty here.
            if (enemyUnits[n].posX != positionX || enemyUnits[n].posY != positionY || enemyUnits[n].status == 50) continue;
            return n;
        }
        return -1;
    }

    /**
     * This fills collisionMap with 1 on cells within the chosen skill's Manhattan range and -1
     * elsewhere. It then lists the living enemies standing on those cells in targetCells.
     */
    private void markReachableTargets(Unit attacker) {
        int range = SkillData.range(attacker.skills[this.skillCursor + this.skillScroll].id, attacker);
        this.targetCells[0] = 0;
        for (byte x = 0; x < this.mapWidth; ++x) {
            for (byte y = 0; y < this.mapHeight; ++y) {
                this.collisionMap[x][y] = -1;
                if (abs(x - attacker.posX) + abs(y - attacker.posY) > range) continue;
                this.collisionMap[x][y] = 1;
            }
        }
        // A unit never targets its own cell.
        this.collisionMap[attacker.posX][attacker.posY] = -1;
        for (byte e = 0; e < enemyCount; ++e) {
            if ((enemyUnits[e].status != 0 && enemyUnits[e].status != 13) || this.collisionMap[enemyUnits[e].posX][enemyUnits[e].posY] != 1) continue;
            ++this.targetCells[0];
            // Entry k (from 1) goes to indexes 2k-1 and 2k, so the first target sits at [1],[2]
            // and the second at [3],[4].
            this.targetCells[2 * (this.targetCells[0] - 1) + 1] = enemyUnits[e].posX;
            this.targetCells[2 * (this.targetCells[0] - 1) + 2] = enemyUnits[e].posY;
        }
        // This focuses on the first target; if none was found, it reads whatever the previous call
        // left in [1] and [2].
        this.updateDistances(this.targetCells[1], this.targetCells[2]);
    }

    /**
     * The active enemy picks the nearest living player by squared distance and its shortest-range
     * skill. It then aims for the free cell in that skill's reach closest to itself, and moves to
     * the reachable cell closest to that spot.
     */
    private void planEnemyMove() {
        int maxdistance = 9999;
        int distance = 9999999;
        byte enemyInd = 0;
        // If no player has status 0, enemyInd stays at 0 and slot 0 becomes the target.
        for (byte u = 0; u < partySize; ++u) {
            if (playerUnits[u].status != 0 || maxdistance <= (enemyUnits[this.activeEnemy].posX - playerUnits[u].posX) * (enemyUnits[this.activeEnemy].posX - playerUnits[u].posX) + (enemyUnits[this.activeEnemy].posY - playerUnits[u].posY) * (enemyUnits[this.activeEnemy].posY - playerUnits[u].posY)) continue;
            maxdistance = (enemyUnits[this.activeEnemy].posX - playerUnits[u].posX) * (enemyUnits[this.activeEnemy].posX - playerUnits[u].posX) + (enemyUnits[this.activeEnemy].posY - playerUnits[u].posY) * (enemyUnits[this.activeEnemy].posY - playerUnits[u].posY);
            enemyInd = u;
        }
        this.skillIndex = -1;
        int mindistance = 99;
        byte v = 0;
        while (v < enemyUnits[this.activeEnemy].skillCount) {
            if (mindistance > SkillData.range(enemyUnits[this.activeEnemy].skills[v].id, enemyUnits[this.activeEnemy])) {
                mindistance = SkillData.range(enemyUnits[this.activeEnemy].skills[v].id, enemyUnits[this.activeEnemy]);
                this.skillIndex = v;
            }
            ++v;
        }
        int maxdistance2 = 9999;
        maxdistance = 0;
        byte maxx = -1;
        byte maxy = -1;
        // free cell within attack reach of the target, closest to the active enemy
        for (byte x = 0; x < this.mapWidth; ++x) {
            for (byte y = 0; y < this.mapHeight; ++y) {
                // Cells in the target's row or column are skipped, so the chosen spot is always on
                // a diagonal from it.
                if (abs(playerUnits[enemyInd].posX - x) + abs(playerUnits[enemyInd].posY - y) > mindistance || playerUnits[enemyInd].posY == y || playerUnits[enemyInd].posX == x || maxdistance2 <= (enemyUnits[this.activeEnemy].posX - x) * (enemyUnits[this.activeEnemy].posX - x) + (enemyUnits[this.activeEnemy].posY - y) * (enemyUnits[this.activeEnemy].posY - y) || this.isCellOccupied(x, y)) continue;
                maxdistance2 = (enemyUnits[this.activeEnemy].posX - x) * (enemyUnits[this.activeEnemy].posX - x) + (enemyUnits[this.activeEnemy].posY - y) * (enemyUnits[this.activeEnemy].posY - y);
                maxx = x;
                maxy = y;
                maxdistance = 1;
            }
        }
        // When no such spot exists, the enemy aims at its own cell, which keeps maxdistance at 0.
        if (maxdistance == 0) {
            maxx = enemyUnits[this.activeEnemy].posX;
            maxy = enemyUnits[this.activeEnemy].posY;
        }
        byte distx = maxx;
        byte disty = maxy;
        int mindistance2 = 9999;
        // reachable cell closest to that spot
        for (byte x = (byte)(enemyUnits[this.activeEnemy].posX - enemyUnits[this.activeEnemy].moveRange); x <= (byte)(enemyUnits[this.activeEnemy].posX + enemyUnits[this.activeEnemy].moveRange); x = (byte)(x + 1)) {
            for (byte y = (byte)(enemyUnits[this.activeEnemy].posY - enemyUnits[this.activeEnemy].moveRange); y <= (byte)(enemyUnits[this.activeEnemy].posY + enemyUnits[this.activeEnemy].moveRange); y = (byte)(y + 1)) {
                // Row 0 and column 0 are excluded here along with cells beyond the map; only cells
                // marked 1 by markMoveRange count.
                if (x <= 0 || x >= this.mapWidth || y <= 0 || y >= this.mapHeight || this.collisionMap[x][y] != 1 || mindistance2 <= this.squaredDistance(distx, disty, x, y)) continue;
                mindistance2 = this.squaredDistance(distx, disty, x, y);
                maxx = x;
                maxy = y;
            }
        }
        // The attack follows when the move ends exactly on the planned spot, or when it ends
        // within 2 steps of the target.
        if (distx == maxx && disty == maxy && maxdistance != 0 || abs(playerUnits[enemyInd].posX - maxx) + abs(playerUnits[enemyInd].posY - maxy) <= 2) {
            this.attackAfterMove = true;
            this.targetUnit = enemyInd;
            // This slot index comes from the target player's skills, not the attacker's.
            this.skillIndex = this.findFirstActiveSlot(playerUnits[enemyInd]);
        } else {
            this.attackAfterMove = false;
        }
        this.updateDistances(maxx, maxy);
        this.moveTargetX = maxx;
        this.moveTargetY = maxy;
    }

    private int squaredDistance(byte x, byte y, byte x2, byte y2) {
        return (x - x2) * (x - x2) + (y - y2) * (y - y2);
    }

    private int totalStats(Unit u) {
        return u.attack + u.defense + u.agility + u.resist + u.luck + u.magic;
    }

    private boolean isWithinEnemyRange(Unit unit) {
        for (byte u = 0; u < partySize; ++u) {
            // The comparison uses squared distance against sightRange squared. With sightRange 3,
            // a player 2 across and 2 down is 8 away, which is within 9, so it is seen.
            if (playerUnits[u].status != 0 || (unit.posX - playerUnits[u].posX) * (unit.posX - playerUnits[u].posX) + (unit.posY - playerUnits[u].posY) * (unit.posY - playerUnits[u].posY) > unit.sightRange * unit.sightRange) continue;
            return true;
        }
        return false;
    }

    private void setMenuForMode(int mode) {
        BattleScene.resetFade();
        switch (mode) {
            case 0: {
                this.menuLayout = 2;
                this.menuSize = 6;
                this.menuItems[0] = "Ход";
                this.menuItems[1] = "Нав";
                this.menuItems[2] = "Шмот";
                this.menuItems[3] = "Стат.";
                this.menuItems[4] = "Ск-д";
                this.menuItems[5] = "Маг-н";
                break;
            }
            case 1: {
                this.menuLayout = 2;
                this.menuSize = 7;
                this.menuItems[0] = "Ход";
                this.menuItems[1] = "Атк";
                this.menuItems[2] = "Нав";
                this.menuItems[3] = "Шмот";
                this.menuItems[4] = "Стат.";
                this.menuItems[5] = "Ск-д";
                this.menuItems[6] = "Маг-н";
                break;
            }
            case 2: {
                this.menuLayout = 2;
                this.menuSize = 2;
                this.menuItems[0] = "Атк";
                this.menuItems[1] = "Ожид";
                break;
            }
            case 3: {
                this.menuLayout = 2;
                this.menuSize = 1;
                this.menuItems[0] = "Ожид";
                break;
            }
            case 4: {
                this.menuLayout = 4;
                this.menuSize = 7;
                this.menuItems[0] = "Конец";
                this.menuItems[1] = "Цель";
                this.menuItems[2] = "Музыка";
                this.menuItems[3] = "Анимация";
                this.menuItems[4] = "Сохранить";
                this.menuItems[5] = "Загрузить";
                this.menuItems[6] = "Выход";
            }
        }
    }

    private void markMoveRange(Unit unit) {
        for (byte x = 0; x < this.mapWidth; ++x) {
            for (byte y = 0; y < this.mapHeight; ++y) {
                this.collisionMap[x][y] = -1;
            }
        }
        int range;
        // Kind 0 moves 2 cells further than its moveRange.
        if (unit.kind == 0) {
            range = unit.moveRange + 2;
        } else {
            range = unit.moveRange;
        }
        // The flood fill starts once per direction flag, so each of the four neighbours of the
        // start cell is explored even though each run blocks one way back.
        this.spreadMove(this.collisionMap, unit.posX, unit.posY, range, 1);
        this.spreadMove(this.collisionMap, unit.posX, unit.posY, range, 2);
        this.spreadMove(this.collisionMap, unit.posX, unit.posY, range, 4);
        this.spreadMove(this.collisionMap, unit.posX, unit.posY, range, 8);
        // The start cell is cleared again after the fill, so a unit cannot choose to stay where it
        // is.
        this.collisionMap[unit.posX][unit.posY] = -1;
    }

    // fromDir is the direction flag (1, 2, 4, 8) the step came from, so it is not walked back
    public void spreadMove(byte[][] grid, int x, int y, int budget, int fromDir) {
        // A cell is entered again only with a budget larger than its current mark. Cells hold -1
        // or 1, so after the first visit only paths with budget 2 or more go on from there. This
        // bounds the recursion.
        if (budget > grid[x][y]) {
            grid[x][y] = 1;
            if (fromDir != 1) {
                int left = budget - this.moveCost(x, y - 1);
                if (left >= 0) {
                    // The neighbour is marked as reachable before recursing, even when its
                    // remaining budget is 0.
                    this.collisionMap[x][y - 1] = 1;
                    this.spreadMove(grid, x, y - 1, left, 2);
                }
            }
            if (fromDir != 2) {
                int left = budget - this.moveCost(x, y + 1);
                if (left >= 0) {
                    this.collisionMap[x][y + 1] = 1;
                    this.spreadMove(grid, x, y + 1, left, 1);
                }
            }
            if (fromDir != 4) {
                int left = budget - this.moveCost(x - 1, y);
                if (left >= 0) {
                    this.collisionMap[x - 1][y] = 1;
                    this.spreadMove(grid, x - 1, y, left, 8);
                }
            }
            if (fromDir != 8) {
                int left = budget - this.moveCost(x + 1, y);
                if (left >= 0) {
                    this.collisionMap[x + 1][y] = 1;
                    this.spreadMove(grid, x + 1, y, left, 4);
                }
            }
        }
    }

    public int moveCost(int x, int y) {
        // Cells within 2 of the edge cost 1000, which no move budget covers, so the fill never
        // indexes outside the grid.
        if (x >= 2 && y >= 2 && x <= this.mapWidth - 2 && y <= this.mapHeight - 2) {
            if (this.isCellOccupied(x, y)) {
                // Standing units block the move the same way as the edge does.
                return 1000;
            }
            return this.terrainCost(this.terrain[x][y], mapType);
        }
        return 1000;
    }

    // every tile costs one step
    int terrainCost(byte tile, int type) {
        return 1;
    }

    boolean isCellOccupied(int x, int y) {
        for (byte n = 0; n < partySize; ++n) {
            // Status 0 and 14 count as standing on a cell; units with other statuses can be walked
            // through.
            if ((playerUnits[n].status == 0 || playerUnits[n].status == 14) && playerUnits[n].posX == x && playerUnits[n].posY == y) {
                return true;
            }
        }
        for (byte n = 0; n < enemyCount; ++n) {
            if ((enemyUnits[n].status == 0 || enemyUnits[n].status == 14) && enemyUnits[n].posX == x && enemyUnits[n].posY == y) {
                return true;
            }
        }
        return false;
    }

}
