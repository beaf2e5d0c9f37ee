import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.InputStream;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class BattleScene implements Screen {

    public static GameCanvas screen;
    static BattleScene instance = null;
  /** Проверки */
    // Key state per mapped key code (1 = pressed, -1 = released)

    byte[] flags;
  /** Графика */
    Graphics graphics;
  /** Переменные */
    int halfCols;
        // Половина длины игрового квадрата
                                       // (ширина)
    int halfRows;
        // Половина высоты игрового квадрата
                                       // (высота)
    // Map grid dimensions
    int mapHeight;
       // Высота карты
  // width of the map in tiles
    int mapWidth;
        // Ширина карты
    public static byte dirX;
    public static byte dirY;
    public static int cursorY;
    public static int cursorX;
    public static int offsetX;
    public static int offsetY;
    public static byte baseY;
          // Курсор положения
    public static byte lastBaseY;
    public static byte savedTileY;
        // Курсор пояжения
    public static byte baseX;
          // Курсор полоджения
    public static byte lastBaseX;
    public static byte savedTileX;
    int viewLeft;
    int viewTop;
    int viewRight;
    int viewBottom;
    // Map tile grid
    public byte[][] tiles;
  // tiles marked with 1 get the range highlight
    // Second grid of the same size as the tile grid

    byte[][] collisionMap;
    public byte subStepY;
    public byte moveDir;
        // Счётчик подшагов прокрутки по baseY
    public byte subStepX;
    public byte actionState;
    byte stepsUp;
       // Счётчик подшагов прокрутки по baseX
  /** Двигать курсор */
    byte stepsDown;
    byte stepsRight;
    byte stepsLeft;
    byte dxPositive;
    byte dyNegative;
    byte dxNegative;
    byte dyPositive;
    boolean mapLoaded;
    // 图片
    Image mapImage;
    Image[] tileImages;
    Image bgImage;

    byte hovered;
   // 脚本索引
    // Last byte of the map data file
    public static byte mapIndex;
    /**
     * Shared by every instance; indexed by fightPlayerIndex, while enemyUnits is indexed by
     * enemyIndex.
     */
    /** 动画中用到的属性 **/
    // Player's party units
    public static Unit[] playerUnits;  //我方单位
  // enemies
    // Enemy units
    public static Unit[] enemyUnits;  //敌方单位
    int[] unitQueue;
    int maxUnits;
    int unitCount;
    byte[] moveCosts;
  // count of my units
    // Number of player units in party
    public static int partySize;
    // Number of enemy units loaded
    public static int enemyCount;
    int playerCount;
    byte animFrame = 0;
    byte queuedAction = 0;
  /** Действие совершено */
    boolean actionPending = false;
  /** Курсор сдвинут */
    boolean cursorMoved = false;
    byte cursorTimer;
    // Скорость перемещения курсора
    byte mode = 0;
    byte sceneState = 0;
    byte waitTicks;
    Image cloudImage;
    Image battleImage;
    Image imgCursor;
    Image burstImage;
    Image appearImage;
    Image evolveFromImage;
    Image evolveToImage;
    Image headImage;
    Image[] robotImages;
    Image[] weaponImages;
    Image[] cannonImages;
    Image[] wingImages;
    Image[] armorImages;
    Image[] bulletImages;
    Image highlightImage;
    Image focusImage;
    // Portrait images, indexed by typeId / 3
    Image[] faces;
    Image[] enemyImages;
    Image panelImage;
    Image arrowImage;
    Image selectImage;
    Image markerImage;
    Image levelImage;
    public static Image healthBarImage;
    int backBodyIndex;
    int altRightIconIndex;
    int frontTopIndex;
    int cannonSlot0;
    int altLeftIconIndex;
    int frontBackIndex;
    int backBackIndex;
    int armorSlot1;
    int bulletSlot0;
    int bulletSlot1;
    int bulletSlot2;
    int bulletSlot3;
    int damage;  // 伤害力
    int frontBodyIndex;
    int frontSideOffsetX;
    int frontSideOffsetY;
    int bannerX;
    int bannerY;
    int bannerWidth;
    int bannerHeight;
    int backTopOffsetX;
    int backTopOffsetY;
    int backBackOffsetX;
    int backBackOffsetY;
    int backHandOffsetX;
    int backHandOffsetY;
    int altPosX;
    int altPosY;
    int altLeftOffset;
    int backSideOffsetY;
    int frontBackOffsetY;
    int frontBackOffsetX;
    int altRightOffsetX;
    int altRightOffsetY;
    byte orderIndex;
          // 动画状态
    // 动画中用到的变量
    Vector commands;
	// commands
     // 动画脚本
    byte commandIndex;
    byte attackMode;
    byte attackType;  // 攻击方式
    int copyCounter;
    byte bonusId;
    byte mapType;
    int shakeX;
    int shakeY;
    int scrollStep = 0;
    int scoreTotal;
    int expGained;
    int goldGained;
    int killCount;
    int turnCount;
    int moveCount;
    int comboCount;
    int bestCombo;
    int animTimer;
    int blinkTimer;
    int shakeTimer;
    int fadeTimer;
    byte[] playerFlags;
    byte[] enemyFlags;
    byte[] tileFlags;
    byte[] dropItems;
    byte[] rewardItems;
    byte[] unlockFlags;
    int posX;
    int posY;
    public static int halfTurn;
    byte activePlayer;
    byte activeEnemy;
    byte enemySelectIndex;
    byte moveTargetX;
    boolean evolutionDone;
    byte selectedSkill;
    byte selectedItem;
    byte selectedTarget;
    int effectX;
    int effectY;
    int animStep;
    byte effectTimer;
    int effectKind;
    byte menuCursor;
    byte menuTop;
    byte menuSize;
    boolean waitingInput;
    byte downFrames;
    byte leftFrames;
    byte upFrames;
    byte rightFrames;
    String[] menuLabels;
    byte labelCount;
    byte labelWidth;
    // [0] = number of targets, then x/y pairs of their cells
    byte[] targetCells;
    byte dialogLine;
    byte dialogPage;
    String dialogText;
    String speakerName;
    String[] dialogLines;
    Image voidImage;
    byte[] levelUps;
    byte levelUpIndex;
    byte levelUpTimer;
    byte statIndex;
    byte statTimer;
    int oldHp;
    int newHp;
    int oldExp;
    int newExp;
    int barWidth;
    int barStep;
    boolean showBar;
    boolean barDone;
    byte gainIndex;
    byte gainTimer;
    int[] scores;
    int[] colHeights;
    byte moveTargetY;
    byte lastCursorX;
    byte scoreIndex;
    byte pendingAction;
    byte resultState;
    byte confirmState;
    byte firstDialogId;
    byte rallyIndex;
    byte secondTurnId;
    byte firstWaveCount;
    byte dialogStep;
    int[][] playerSets;
    int[][] enemySets;
    int[][] secondWaveSets;
    public static int totalScore;
    public static int bestScore;
    public static int playTime;
    byte resultIndex;
    Vector effects;
    boolean hasMessage;
    boolean messageShown;
    boolean confirmed2;
    boolean paused;
    public static boolean secondWaveCalled;
    byte shopIndex;
    byte shopPage;
    byte shopCount;
    // Map number used to pick the data file
    public static int dataId;
    public static int lastStageId;
    int expToAward;
    int turnLimit;
    boolean running;
    boolean playerAttacking;  // 是否由我方先攻
    boolean isDefeat;
    boolean turnEnded;
    boolean enemyTurn;
    boolean unitMoving;
    boolean attacking;
    boolean counterAttack;
    boolean skipAnim;
    byte currentUnit;
    boolean allIdle;
    boolean cancelPending;
    boolean menuOpen;
    byte bgmIndex;
    private byte delay;
    private boolean awaitingResult;
    private boolean dialogOpen;
    private boolean dirty;
    byte stageResult;
    byte rewardIndex;
    byte rewardCount;
    byte tick;
    int rewardGold;
    int rewardExp;
    int rewardItem;
    byte cursorTimer2;
    byte cursorFrame;
    boolean hidden;
    boolean animating;
    boolean fastMode;
    public static int lastKey;
    public static int keyState;
    public static int keyHoldTime;

    public BattleScene(GameCanvas canvas) {
        super();
        screen = canvas;

    }

    /**
     * Flushes the canvas on every update so the progress bar repaints during the blocking load.
     */
    void setLoadProgress(int percent) {
        GameCanvas.loadProgress = percent;
        screen.flush();
    }

    public void init() {
        // On a reload request a DeviceInfo exists only while reload() runs, because reload calls
        // its init(). It is dropped and collected afterwards.
        if (GameCanvas.reloadPending) {
            setLoadProgress(0);
            GameCanvas.deviceInfo = new DeviceInfo();
            reload();
            GameCanvas.deviceInfo = null;
            GameCanvas.reloadPending = false;
            System.gc();
            return;
        }

        animating = false;
        hidden = false;
        cursorTimer2 = 0;
        tick = 0;
        dialogOpen = false;

        GameCanvas.menuFlag = 0;
        setLoadProgress(0);
        screen.flush();

        playerAttacking = false;
        expToAward = 0;
        cursorTimer = 8;
        setLoadProgress(5);

        flags = new byte[20];
        playerSets = new int[10][5];
        enemySets = new int[20][5];
        secondWaveSets = new int[20][5];
        setLoadProgress(10);
        loadMapData();
        loadStageScript();

        // This is the number of 24-pixel tiles on each side of the centre tile. With a width of
        // 240: 240/24 = 10, (10-1)/2 = 4.
        halfCols = (byte) ((GameCanvas.screenWidth / 24 - 1) / 2);
        halfRows = (byte) ((GameCanvas.screenHeight / 24 - 1) / 2);
        moveDir = 0;
        actionState = 0;
        subStepX = 0;
        subStepY = 0;
        dirY = 0;
        dirX = 0;
        dyNegative = 0;
        dxPositive = 0;
        dyPositive = 0;
        dxNegative = 0;

        setLoadProgress(15);
        createBuffer();
        mapImage = null;
        // Maps 6, 7 and 8 have no file of their own. They are parts 0, 1 and 2 of map5.png.
        switch (mapIndex) {
            case 6:
                mapImage = GameMidlet.loadTinted("/map5.png", 0);
                break;
            case 7:
                mapImage = GameMidlet.loadTinted("/map5.png", 1);
                break;
            case 8:
                mapImage = GameMidlet.loadTinted("/map5.png", 2);
                break;
            default:
                mapImage = GameMidlet.loadImage(mapImage, "/map" + mapIndex + ".png");
                break;
        }
        mapLoaded = true;
        // This is the pixel origin of the centre tile. With halfCols 4: 24*(4+1) = 120, plus the
        // canvas origin.
        offsetX = 24 * (halfCols + 1) + GameCanvas.mapOffsetX;
        offsetY = 24 * (halfRows + 1) + GameCanvas.mapOffsetY;

        setLoadProgress(20);
        cursorX = 0;
        cursorY = 0;
        lastBaseY = 8;
        baseY = 8;
        lastBaseX = 7;
        baseX = 7;
        redrawViewport(baseY, baseX);
        hovered = 0;

        setLoadProgress(30);
        maxUnits = 10;
        sceneState = 3;
        commands = new Vector();
        shakeY = 0;
        shakeX = 0;
        posY = 0;
        posX = 0;

        setLoadProgress(40);
        robotImages = new Image[165];
        weaponImages = new Image[50];
        cannonImages = new Image[50];
        wingImages = new Image[50];
        armorImages = new Image[50];
        bulletImages = new Image[50];

        setLoadProgress(50);

        halfTurn = 0;
        rightFrames = 0;
        upFrames = 0;
        leftFrames = 0;
        downFrames = 0;

        highlightImage = loadTintedImage("/move.png", 0, 8);
        focusImage = GameMidlet.loadImage(focusImage, "/focus.png");
        appearImage = GameMidlet.loadImage(appearImage, "/appear.png");
        markerImage = GameMidlet.loadImage(markerImage, "/upArrow.png");
        levelImage = GameMidlet.loadImage(levelImage, "/level.png");

        setLoadProgress(60);
        waitingInput = true;
        spawnUnits();
        loadPortraits();

        setLoadProgress(70);
        menuLabels = new String[15];
        targetCells = new byte[50];
        dialogLines = new String[10];
        scores = new int[30];

        setLoadProgress(80);
        colHeights = new int[30];
        // -1 means no cursor row has been recorded yet.
        moveTargetY = -1;
        pendingAction = 0;
        confirmState = 0;

        setLoadProgress(90);
        confirmed2 = false;
        secondWaveCalled = false;
        lastStageId = -1;

        setLoadProgress(100);

        // Picks the first player unit whose status is 0 as the current unit and builds only its
        // image. If no unit has status 0, currentUnit keeps its previous value.
        for (byte idx = 0; idx < partySize; idx++) {
            if (playerUnits[idx].state == 0) {
                currentUnit = idx;
                playerUnits[idx].image = MathUtil.buildImage(playerUnits[idx]);
                break;
            }
        }
        screen.requestRepaint();

        GameCanvas.loadProgress = 0;
    }

    /**
     * Rebuilds the scene while keeping playerUnits and partySize. spawnUnits is not called here,
     * so the current party survives. Everything large is nulled and collected first, so the old
     * and new buffers never sit in memory together; flags stays, as key events still write it, and
     * so do the enemies, which a missing save leaves as they are.
     */
    public void reload() {
        playerSets = null;
        enemySets = null;
        secondWaveSets = null;
        tiles = null;
        collisionMap = null;
        bgImage = null;
        graphics = null;
        mapImage = null;
        commands = null;
        robotImages = null;
        weaponImages = null;
        cannonImages = null;
        wingImages = null;
        armorImages = null;
        bulletImages = null;
        highlightImage = null;
        focusImage = null;
        appearImage = null;
        markerImage = null;
        levelImage = null;
        faces = null;
        enemyImages = null;
        menuLabels = null;
        targetCells = null;
        dialogLines = null;
        voidImage = null;
        scores = null;
        colHeights = null;
        System.gc();
        GameCanvas.deviceInfo.loadBattle();
        animating = false;
        hidden = false;
        GameCanvas.menuFlag = 0;
        cursorTimer2 = 0;
        screen.flush();
        playerAttacking = false;
        tick = 0;
        expToAward = 0;
        cursorTimer = 8;
        setLoadProgress(5);
        flags = new byte[20];
        playerSets = new int[10][5];
        enemySets = new int[20][5];
        secondWaveSets = new int[20][5];
        setLoadProgress(10);
        loadMapData();
        loadStageScript();
        halfCols = (byte) ((GameCanvas.screenWidth / 24 - 1) / 2);
        halfRows = (byte) ((GameCanvas.screenHeight / 24 - 1) / 2);
        offsetX = 24 * (halfCols + 1) + GameCanvas.mapOffsetX;
        offsetY = 24 * (halfRows + 1) + GameCanvas.mapOffsetY;
        // the loaded cursor may stand where the view no longer scrolls
        cursorX = tileToScreenX(baseX) - offsetX;
        cursorY = tileToScreenY(baseY) - offsetY;
        moveDir = 0;
        actionState = 0;
        subStepX = 0;
        subStepY = 0;
        dirY = 0;
        dirX = 0;
        dyNegative = 0;
        dxPositive = 0;
        dyPositive = 0;
        dxNegative = 0;
        setLoadProgress(15);
        createBuffer();
        mapImage = null;
        switch (mapIndex) {
            case 6:
                mapImage = GameMidlet.loadTinted("/map5.png", 0);
                break;
            case 7:
                mapImage = GameMidlet.loadTinted("/map5.png", 1);
                break;
            case 8:
                mapImage = GameMidlet.loadTinted("/map5.png", 2);
                break;
            default:
                mapImage = GameMidlet.loadImage(mapImage, "/map" + mapIndex + ".png");
                break;
        }
        mapLoaded = true;
        setLoadProgress(20);
        // Unlike init, the viewport goes back to the stored baseY/baseX rather than to 8/7.
        // This keeps the camera where it was.
        lastBaseY = baseY;
        lastBaseX = baseX;
        redrawViewport(baseY, baseX);
        hovered = 0;
        setLoadProgress(30);
        maxUnits = 10;
        commands = new Vector();
        shakeY = 0;
        shakeX = 0;
        posY = 0;
        posX = 0;
        setLoadProgress(40);
        robotImages = new Image[165];
        weaponImages = new Image[50];
        cannonImages = new Image[50];
        wingImages = new Image[50];
        armorImages = new Image[50];
        bulletImages = new Image[50];
        setLoadProgress(50);
        rightFrames = 0;
        upFrames = 0;
        leftFrames = 0;
        downFrames = 0;
        highlightImage = loadTintedImage("/move.png", 0, 8);
        focusImage = GameMidlet.loadImage(focusImage, "/focus.png");
        appearImage = GameMidlet.loadImage(appearImage, "/appear.png");
        markerImage = GameMidlet.loadImage(markerImage, "/upArrow.png");
        levelImage = GameMidlet.loadImage(levelImage, "/level.png");
        setLoadProgress(60);
        waitingInput = true;
        loadPortraits();
        setLoadProgress(70);
        menuLabels = new String[15];
        targetCells = new byte[50];
        dialogLines = new String[10];
        scores = new int[30];
        setLoadProgress(80);
        colHeights = new int[30];
        moveTargetY = -1;
        pendingAction = 0;
        confirmState = 0;
        setLoadProgress(90);
        confirmed2 = false;
        lastStageId = -1;
        setLoadProgress(100);
        // A reload goes back to phase 0 (map play); a fresh init starts at 3, the opening dialog.
        sceneState = 0;
        // -1 means no unit is active on either side.
        activeEnemy = -1;
        activePlayer = -1;
        screen.requestRepaint();

        GameCanvas.loadProgress = 0;
    }

    /**
     * The stage file is scanned as "key=value" lines, each search starting where the previous
     * value ended, so the keys must appear in exactly this order: firstDialog, secondDialog,
     * secondTurn, player, pset, enemyer, eset1, enemyer1, eset2. Every value must end with "\r\n";
     * a line ending in a bare "\n" gives -1 from indexOf and substring throws.
     */
    private void loadStageScript() {
        String stageText = readTextFile("/stage/" + dataId + ".txt");
        int start = 0;
        int firstDialogKey = stageText.indexOf("firstDialog=", start);
        int firstDialogEnd = stageText.indexOf("\r\n", firstDialogKey);
        // The added offsets equal the key lengths, e.g. 12 for "firstDialog=", 13 for
        // "secondDialog=". Renaming a key means changing its offset too.
        String firstDialogValue = stageText.substring(firstDialogKey + 12, firstDialogEnd);
        firstDialogId = (byte) Integer.parseInt(firstDialogValue);
        int secondDialogKey = stageText.indexOf("secondDialog=", firstDialogEnd);
        int secondDialogEnd = stageText.indexOf("\r\n", secondDialogKey);
        String secondDialogValue = stageText.substring(secondDialogKey + 13, secondDialogEnd);
        rallyIndex = (byte) Integer.parseInt(secondDialogValue);
        int secondTurnKey = stageText.indexOf("secondTurn=", secondDialogEnd);
        int secondTurnEnd = stageText.indexOf("\r\n", secondTurnKey);
        String secondTurnValue = stageText.substring(secondTurnKey + 11, secondTurnEnd);
        secondTurnId = (byte) Integer.parseInt(secondTurnValue);
        int playerKey = stageText.indexOf("player=", secondTurnEnd);
        int playerEnd = stageText.indexOf("\r\n", playerKey);
        String playerCountValue = stageText.substring(playerKey + 7, playerEnd);
        playerCount = (byte) Integer.parseInt(playerCountValue);
        int psetKey = stageText.indexOf("pset=", playerEnd);
        int psetEnd = stageText.indexOf("\r\n", psetKey);

        // records are comma-separated fields, each record closed by '|'
        String playerSetValue = stageText.substring(psetKey + 5, psetEnd);
        // The enemy keys are searched from the end of the pset line, so a "enemyer=" inside the
        // pset value cannot be picked up.
        int pos = psetEnd;

        int index = 0;
        int row = 0;
        // The loop runs while a comma is left after the current position. Text after the last '|'
        // must hold no comma, or a half record gets parsed. Each player record has four fields:
        // x, y, typeId, tier. At most 10 records fit in playerSets.
        while (playerSetValue.indexOf(",", index) != -1) {
            int nextComma = playerSetValue.indexOf(",", index + 1);
            // The first record starts at index 0. Every later record starts on the '|' that closed
            // the previous one, so +1 skips it. For "3,5,40,12|4,6,50,13|" the second record
            // begins at index 9 (the '|') and its x is read from 10.
            if (row == 0) {
                String xValue = playerSetValue.substring(index, nextComma);
                playerSets[row][0] = Integer.parseInt(xValue);
            } else {
                String xValue = playerSetValue.substring(index + 1, nextComma);
                playerSets[row][0] = Integer.parseInt(xValue);
            }

            int prevComma = nextComma;
            nextComma = playerSetValue.indexOf(",", prevComma + 1);
            String yValue = playerSetValue.substring(prevComma + 1, nextComma);
            playerSets[row][1] = Integer.parseInt(yValue);

            prevComma = nextComma;
            nextComma = playerSetValue.indexOf(",", prevComma + 1);
            String typeValue = playerSetValue.substring(prevComma + 1, nextComma);
            playerSets[row][2] = Integer.parseInt(typeValue);

            prevComma = nextComma;
            // The last field of a record ends at '|', not at a comma.
            nextComma = playerSetValue.indexOf("|", prevComma + 1);
            String tierValue = playerSetValue.substring(prevComma + 1, nextComma);
            playerSets[row][3] = Integer.parseInt(tierValue);

            index = nextComma;

            ++row;
        }

        int enemyerKey = stageText.indexOf("enemyer=", pos);
        int enemyerEnd = stageText.indexOf("\r\n", enemyerKey);
        String firstWaveValue = stageText.substring(enemyerKey + 8, enemyerEnd);
        firstWaveCount = (byte) Integer.parseInt(firstWaveValue);
        int eset1Key = stageText.indexOf("eset1=", enemyerEnd);
        int eset1End = stageText.indexOf("\r\n", eset1Key);
        String enemySetValue = stageText.substring(eset1Key + 6, eset1End);
        int enemyRow = 0;
        int enemyPos = 0;

        // Enemy records have five fields (x, y, typeId, tier, rarity), one more than player
        // records. eset1 and eset2 fill arrays of 20 rows each.
        while (enemySetValue.indexOf(",", enemyPos) != -1) {
            int enemyComma = enemySetValue.indexOf(",", enemyPos + 1);
            if (enemyRow == 0) {
                String enemyXValue = enemySetValue.substring(enemyPos, enemyComma);
                enemySets[enemyRow][0] = Integer.parseInt(enemyXValue);
            } else {
                String enemyXValue = enemySetValue.substring(enemyPos + 1, enemyComma);
                enemySets[enemyRow][0] = Integer.parseInt(enemyXValue);
            }
            int enemyPrevComma = enemyComma;
            enemyComma = enemySetValue.indexOf(",", enemyPrevComma + 1);
            String enemyYValue = enemySetValue.substring(enemyPrevComma + 1, enemyComma);
            enemySets[enemyRow][1] = Integer.parseInt(enemyYValue);

            enemyPrevComma = enemyComma;
            enemyComma = enemySetValue.indexOf(",", enemyPrevComma + 1);
            String enemyTypeValue = enemySetValue.substring(enemyPrevComma + 1, enemyComma);
            enemySets[enemyRow][2] = Integer.parseInt(enemyTypeValue);

            enemyPrevComma = enemyComma;
            enemyComma = enemySetValue.indexOf(",", enemyPrevComma + 1);
            String enemyTierValue = enemySetValue.substring(enemyPrevComma + 1, enemyComma);
            enemySets[enemyRow][3] = Integer.parseInt(enemyTierValue);

            enemyPrevComma = enemyComma;
            enemyComma = enemySetValue.indexOf("|", enemyPrevComma + 1);
            String enemyRarityValue = enemySetValue.substring(enemyPrevComma + 1, enemyComma);
            enemySets[enemyRow][4] = Integer.parseInt(enemyRarityValue);

            enemyPos = enemyComma;
            enemyRow++;
        }
        int enemyer1Key = stageText.indexOf("enemyer1=", eset1End);
        int enemyer1End = stageText.indexOf("\r\n", enemyer1Key);
        String enemyCountValue = stageText.substring(enemyer1Key + 9, enemyer1End);
        enemyCount = (byte) Integer.parseInt(enemyCountValue);
        int eset2Key = stageText.indexOf("eset2=", enemyer1End);
        int eset2End = stageText.indexOf("\r\n", eset2Key);
        String waveSetValue = stageText.substring(eset2Key + 6, eset2End);
        int waveRow = 0;
        int wavePos = 0;

        while (waveSetValue.indexOf(",", wavePos) != -1) {
            int waveComma = waveSetValue.indexOf(",", wavePos + 1);
            if (waveRow == 0) {
                String waveXValue = waveSetValue.substring(wavePos, waveComma);
                secondWaveSets[waveRow][0] = Integer.parseInt(waveXValue);
            } else {
                String waveXValue = waveSetValue.substring(wavePos + 1, waveComma);
                secondWaveSets[waveRow][0] = Integer.parseInt(waveXValue);
            }

            int wavePrevComma = waveComma;
            waveComma = waveSetValue.indexOf(",", wavePrevComma + 1);
            String waveYValue = waveSetValue.substring(wavePrevComma + 1, waveComma);
            secondWaveSets[waveRow][1] = Integer.parseInt(waveYValue);

            wavePrevComma = waveComma;
            waveComma = waveSetValue.indexOf(",", wavePrevComma + 1);
            String waveTypeValue = waveSetValue.substring(wavePrevComma + 1, waveComma);
            secondWaveSets[waveRow][2] = Integer.parseInt(waveTypeValue);

            wavePrevComma = waveComma;
            waveComma = waveSetValue.indexOf(",", wavePrevComma + 1);
            String waveTierValue = waveSetValue.substring(wavePrevComma + 1, waveComma);
            secondWaveSets[waveRow][3] = Integer.parseInt(waveTierValue);

            wavePrevComma = waveComma;
            waveComma = waveSetValue.indexOf("|", wavePrevComma + 1);
            String waveRarityValue = waveSetValue.substring(wavePrevComma + 1, waveComma);
            secondWaveSets[waveRow][4] = Integer.parseInt(waveRarityValue);

            wavePos = waveComma;

            waveRow++;
        }
    }

    /**
     * playerUnits is created here only for dataId 100 and 0. For other stages the existing array
     * and its units are reused. enemyUnits is always rebuilt with enemyCount entries.
     */
    private void spawnUnits() {

        if (dataId == 100) {
            playerUnits[0] = new Unit();
            partySize = 1;
        }

        if (dataId == 0) {
            playerUnits[0] = new Unit();
            playerUnits[1] = new Unit();
            partySize = 2;
        }

        enemyUnits = new Unit[enemyCount];
        for (byte idx = 0; idx < enemyCount; idx++) {
            enemyUnits[idx] = new Unit();
        }

        activePlayer = -1;
        activeEnemy = -1;
        int setRow = 0;

        if (dataId == 100) {
            playerUnits[0].state = -2;
        } else if (dataId == 0) {
            playerUnits[0].state = -2;
            playerUnits[1].state = -2;
        }
        // Units marked -2 take playerSets rows in party order, one row per marked unit, and stop
        // after the tenth row.
        for (byte idx = 0; idx < partySize; idx++) {
            if (playerUnits[idx].state == -2) {
                playerUnits[idx].tileX = (byte) playerSets[setRow][0];
                playerUnits[idx].tileY = (byte) playerSets[setRow][1];
                ++setRow;
                if (setRow >= 10) {
                    break;
                }
            }
        }

        // The first firstWaveCount enemies come from eset1. This requires firstWaveCount <=
        // enemyCount.
        for (byte idx = 0; idx < firstWaveCount; idx++) {
            enemyUnits[idx].tileX = (byte) enemySets[idx][0];
            enemyUnits[idx].tileY = (byte) enemySets[idx][1];
            enemyUnits[idx].typeId = enemySets[idx][2];
            // Enemies pass 1 as the last argument, players pass 0.
            applyLevelStats(enemyUnits[idx], enemySets[idx][3], 1);
            assignEquipment(enemyUnits[idx], enemySets[idx][4]);
        }
        // the second wave fills the slots after the first one and stays absent (-1) until the
        // rally dialog's "ae:" lines bring it in
        for (byte idx = firstWaveCount; idx < enemyCount; idx++) {
            enemyUnits[idx].tileX = (byte) secondWaveSets[idx - firstWaveCount][0];
            enemyUnits[idx].tileY = (byte) secondWaveSets[idx - firstWaveCount][1];
            enemyUnits[idx].typeId = secondWaveSets[idx - firstWaveCount][2];
            applyLevelStats(enemyUnits[idx], secondWaveSets[idx - firstWaveCount][3], 1);
            assignEquipment(enemyUnits[idx], secondWaveSets[idx - firstWaveCount][4]);
            enemyUnits[idx].state = -1;
        }

        // Status is set to -2 again here, after the row assignment above. typeId, stats and image are
        // filled only after tileX and tileY were taken from playerSets.
        if (dataId == 100) {
            playerUnits[0].name = "Армстронг";
            playerUnits[0].typeId = playerSets[0][2];
            applyLevelStats(playerUnits[0], playerSets[0][3], 0);
            playerUnits[0].state = -2;
            playerUnits[0].weapons[0].id = 38;
            playerUnits[0].weapons[0].durability = 15;
            playerUnits[0].weapons[1].id = 64;
            playerUnits[0].weapons[1].durability = 15;
            playerUnits[0].weapons[2].id = 20;
            playerUnits[0].weapons[2].durability = 15;
            playerUnits[0].gear[0].id = 114;
            playerUnits[0].gear[0].durability = 15;
            playerUnits[0].gear[1].id = 85;
            playerUnits[0].gear[1].durability = 15;
            playerUnits[0].weaponSlot = 0;
            playerUnits[0].subWeaponSlot = -1;
            playerUnits[0].wingIndex = 0;
            playerUnits[0].armorIndex = 1;
            playerUnits[0].weaponCount = 3;
            playerUnits[0].gearCount = 2;
            playerUnits[0].slots[0] = 0;
            playerUnits[0].slots[1] = 1;
            playerUnits[0].slots[2] = 2;
            playerUnits[0].slots[3] = 3;
            playerUnits[0].slots[4] = 4;
            playerUnits[0].lastSkillSlot = 4;
            // The image is built last, after every field it may read is set.
            playerUnits[0].image = MathUtil.buildImage(playerUnits[0]);
        } else if (dataId == 0) {
            setupStarterParty();
        }
    }

    private void setupStarterParty() {
        // The cast keeps only the low byte, so a typeId above 127 in the file wraps, e.g. 200 becomes
        // -56.
        playerUnits[0].typeId = (byte) playerSets[0][2];
        playerUnits[0].name = "Рекс";

        applyLevelStats(playerUnits[0], 2, 0);
        playerUnits[0].tier = 1;
        playerUnits[0].slots[0] = (byte) GameMidlet.randomInt(0, 1, 0);
        playerUnits[0].slots[1] = (byte) GameMidlet.randomInt(2, 4, 0);
        playerUnits[0].lastSkillSlot = 1;
        playerUnits[0].state = -2;
        playerUnits[0].weapons[0].id = 28;
        playerUnits[0].weapons[0].durability = MathUtil.maxDurability(28);
        playerUnits[0].weapons[1].id = 48;
        playerUnits[0].weapons[1].durability = MathUtil.maxDurability(48);
        playerUnits[0].weaponCount = 2;
        playerUnits[0].gear[0].id = 102;
        playerUnits[0].gear[0].durability = MathUtil.maxDurability(102);
        playerUnits[0].gear[1].id = 67;
        playerUnits[0].gear[1].durability = MathUtil.maxDurability(67);
        playerUnits[0].gearCount = 2;
        playerUnits[0].weaponSlot = 0;
        playerUnits[0].subWeaponSlot = -1;
        playerUnits[0].armorIndex = 1;
        playerUnits[0].wingIndex = 0;

        playerUnits[1].typeId = (byte) playerSets[1][2];
        playerUnits[1].name = "Камю";

        applyLevelStats(playerUnits[1], 2, 0);
        playerUnits[1].tier = 1;
        playerUnits[1].slots[0] = (byte) GameMidlet.randomInt(0, 1, 0);
        playerUnits[1].slots[1] = (byte) GameMidlet.randomInt(2, 4, 0);
        playerUnits[1].lastSkillSlot = 1;
        playerUnits[1].state = -2;
        playerUnits[1].weapons[0].id = 29;
        playerUnits[1].weapons[0].durability = MathUtil.maxDurability(29);
        playerUnits[1].weapons[1].id = 4;
        playerUnits[1].weapons[1].durability = MathUtil.maxDurability(4);
        playerUnits[1].weaponCount = 2;
        playerUnits[1].gear[0].id = 103;
        playerUnits[1].gear[0].durability = MathUtil.maxDurability(103);
        playerUnits[1].gear[1].id = 70;
        playerUnits[1].gear[1].durability = MathUtil.maxDurability(70);
        playerUnits[1].gearCount = 2;
        playerUnits[1].weaponSlot = 0;
        playerUnits[1].subWeaponSlot = -1;
        playerUnits[1].armorIndex = 1;
        playerUnits[1].wingIndex = 0;
        // Both images are built only after all fields of both units are set.
        playerUnits[0].image = MathUtil.buildImage(playerUnits[0]);
        playerUnits[1].image = MathUtil.buildImage(playerUnits[1]);
    }
    byte async = 0;
    int counter;
    byte[] statusBytes;
    public static int errorCode;
    boolean switchRequested;
    Image background;
    boolean initialized;

    // Assign a random level and the base stats to a unit.
    // Mode 0 and the other modes use different growth per level.

    public static void applyLevelStats(Unit unit, int levelTier, int factionId) {
        // Random level range per tier
        switch (levelTier) {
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
            unit.shooting = (200 + unit.level * 15) * calcShooting(unit.typeId) / 100;
            unit.critical = (100 + unit.level * 15) * calcCritical(unit.typeId) / 100;
            unit.cost = calcCost(unit.typeId);
            unit.range = (byte) calcRange(unit.typeId);
            unit.exp = 0;
        } else {
            unit.hp = (500 + unit.level * 80) * calcHp(unit.typeId) / 100;
            unit.maxHp = unit.hp;
            unit.attack = (200 + unit.level * 20) * calcAttack(unit.typeId) / 100;
            unit.defense = (200 + unit.level * 20) * calcDefense(unit.typeId) / 100;
            unit.agility = (100 + unit.level * 15) * calcAgility(unit.typeId) / 100;
            unit.shooting = (200 + unit.level * 15) * calcShooting(unit.typeId) / 100;
            unit.critical = (100 + unit.level * 15) * calcCritical(unit.typeId) / 100;
            unit.cost = calcCost(unit.typeId);
            unit.range = (byte) calcRange(unit.typeId);
            unit.exp = 0;
        }
        unit.state = 0;
        // Attribute 0 is rolled within 0-4.
        unit.slots[0] = (byte) GameMidlet.randomInt(0, 4, 0);
    }

    // Assign random weapons, armour and a wing to a unit, picked from pools by rarity tier.

    public static void assignEquipment(Unit unit, int rarity) {
        // Item ids: 0-23, 24-45 and 46-65 are the three weapon pools;
        // 66-97 (armour) and 98-116 (wings) are the extra pools
        int weaponId = -1;

        // Number of weapons this unit gets (2-4, random)
        int weaponTotal = GameMidlet.randomInt(2, 4, 0);

        // Weapons go into slots 0 to weaponTotal-1, so unit.weapons needs at least 4 entries.
        for (byte i = 1; i <= weaponTotal; i++) {
            // Pick the pool: first pool, second/third pool, or random
            int damageType;
            // Only the first weapon follows the unit class; the later ones pick their pool at
            // random.
            if (i == 1) {
                // First weapon's pool depends on the unit type
                switch (unit.typeId / 3 % 6) {
                    case 0: damageType = 0; break;
                    case 1: damageType = 1; break;
                    default: damageType = 2; break;
                }
            } else {
                damageType = GameMidlet.randomInt(0, 2, 0);
            }

            // Pick the weapon based on pool and rarity
            switch (damageType) {
                case 0: // Pool 0-23
                    if (rarity >= 0 && rarity <= 11) {
                        // Each rarity picks one pair of ids: rarity 3 gives 6 or 7, and rarity 11
                        // gives 22 or 23.
                        weaponId = GameMidlet.randomInt(0 + rarity * 2, 0 + rarity * 2 + 1, 0);
                    } else {
                        weaponId = GameMidlet.randomInt(0, 23, 0);
                    }
                    break;
                case 1: // Pool 24-45 or 46-65
                    int magicCheck = GameMidlet.randomInt(0, 1, 0);
                    if (magicCheck == 0) {
                        if (rarity >= 0 && rarity <= 10) {
                            // Rarity 10 gives 44 or 45, so rarity 11 has only the single id 45
                            // left.
                            weaponId = GameMidlet.randomInt(24 + rarity * 2, 24 + rarity * 2 + 1, 0);
                        } else if (rarity == 11) {
                            weaponId = 45;
                        } else {
                            weaponId = GameMidlet.randomInt(24, 45, 0);
                        }
                    } else {
                        if (rarity >= 0 && rarity <= 9) {
                            // This pool has room for pairs only up to rarity 9 (64-65), so higher
                            // rarities take 65.
                            weaponId = GameMidlet.randomInt(46 + rarity * 2, 46 + rarity * 2 + 1, 0);
                        } else if (rarity <= 11) {
                            weaponId = 65;
                        } else {
                            weaponId = GameMidlet.randomInt(46, 65, 0);
                        }
                    }
                    break;
                case 2: // Random pool
                    switch (GameMidlet.randomInt(0, 2, 0)) {
                        case 0:
                            if (rarity >= 0 && rarity <= 11) {
                                weaponId = GameMidlet.randomInt(0 + rarity * 2, 0 + rarity * 2 + 1, 0);
                            } else {
                                weaponId = GameMidlet.randomInt(0, 23, 0);
                            }
                            break;
                        case 1:
                            if (rarity >= 0 && rarity <= 10) {
                                weaponId = GameMidlet.randomInt(24 + rarity * 2, 24 + rarity * 2 + 1, 0);
                            } else if (rarity == 11) {
                                weaponId = 45;
                            } else {
                                weaponId = GameMidlet.randomInt(24, 45, 0);
                            }
                            break;
                        case 2:
                            if (rarity >= 0 && rarity <= 9) {
                                weaponId = GameMidlet.randomInt(46 + rarity * 2, 46 + rarity * 2 + 1, 0);
                            } else if (rarity <= 11) {
                                weaponId = 65;
                            } else {
                                weaponId = GameMidlet.randomInt(46, 65, 0);
                            }
                            break;
                    }
                    break;
            }

            // Store the weapon
            unit.weapons[i - 1].id = weaponId;
            unit.weapons[i - 1].durability = MathUtil.maxDurability(weaponId);
        }

        unit.weaponCount = (byte) weaponTotal;

        // Set the slot indices from the pool of the last weapon picked
        if (weaponId >= 0 && weaponId <= 23) {
            unit.weaponSlot = 0;
            unit.subWeaponSlot = -1;
        } else if (weaponId >= 24 && weaponId <= 45) {
            unit.weaponSlot = 0;
            unit.subWeaponSlot = -1;
        } else if (weaponId >= 46 && weaponId <= 65) {
            unit.subWeaponSlot = 0;
            unit.weaponSlot = -1;
        }

        // 70% chance of armour from the 66-97 pool
        if (GameMidlet.randomInt(0, 100, 0) > 30) {
            int armorId;
            if (rarity >= 0 && rarity <= 11) {
                // This is the same pair-per-rarity rule as above: rarity 0 gives 66-67 and rarity
                // 11 gives 88-89.
                armorId = GameMidlet.randomInt(66 + rarity * 2, 66 + rarity * 2 + 1, 0);
            } else {
                armorId = GameMidlet.randomInt(90, 97, 0);
            }
            unit.gearCount = 1;
            unit.armorIndex = 0;
            unit.gear[0].id = armorId;
            unit.gear[0].durability = MathUtil.maxDurability(armorId);
        } else {
            unit.gearCount = 0;
            unit.armorIndex = -1;
        }

        // A wing from the 98-116 pool
        if (weaponId >= 46 && weaponId <= 65) {
            // Pool 46-65: no wing
            unit.wingIndex = -1;
        } else if (GameMidlet.randomInt(0, 100, 0) > 30) {
            int wingId;
            if (rarity >= 0 && rarity <= 8) {
                // Pairs reach rarity 8 (114-115); above that the id is always 116.
                wingId = GameMidlet.randomInt(98 + rarity * 2, 98 + rarity * 2 + 1, 0);
            } else {
                wingId = 116;
            }
            // The wing goes right after the optional armour, in index 0 or 1, so
            // gear needs two entries.
            unit.wingIndex = unit.gearCount;
            unit.gearCount++;
            unit.gear[unit.wingIndex].id = wingId;
            unit.gear[unit.wingIndex].durability = MathUtil.maxDurability(wingId);
        } else {
            unit.wingIndex = -1;
        }

        // HP is recomputed after the equipment is set, so it reflects them.
        unit.hp = MathUtil.maxHp(unit);
    }

    // Stat calculation helpers — these derive base stat percentages from the unit type id.
    // The formula produces different stat distributions per unit class.

    public static int calcHp(int unitType) {
        int base = 0;
        if (unitType >= 162) return 80;
        base = unitType / 3;
        switch (base % 6) {
            case 0: case 1: base = 40; break;
            case 2: case 3: base = 30; break;
            case 4: case 5: base = 25; break;
        }
        return (base + (unitType / 18 * 5));
    }

    public static int calcAttack(int unitType) {
        int base = 0;
        if (unitType >= 162) return 80;
        base = unitType / 3;
        switch (base % 6) {
            case 0: base = 40; break;
            case 1: base = 5; break;
            case 2: case 5: base = 30; break;
            case 3: base = 10; break;
            case 4: base = 25; break;
        }
        return (base + (unitType / 18 * 5));
    }

    public static int calcDefense(int unitType) {
        int base = 0;
        if (unitType >= 162) return 80;
        base = unitType / 3;
        switch (base % 6) {
            case 0: base = 5; break;
            case 1: base = 40; break;
            case 2: base = 10; break;
            case 3: case 5: base = 30; break;
            case 4: base = 25; break;
        }
        return (base + (unitType / 18 * 5));
    }

    public static int calcAgility(int unitType) {
        int base = 0;
        if (unitType >= 162) return 60;
        base = unitType / 3;
        switch (base % 6) {
            case 0: case 2: case 4: base = 20; break;
            case 1: case 3: base = 15; break;
            case 5: base = 10; break;
        }
        // Agility's tier bonus is 4 per tier, not 5.
        return (base + (unitType / 18 * 4));
    }

    public static int calcShooting(int unitType) {
        int base = 0;
        if (unitType >= 162) return 80;
        base = unitType / 3;
        switch (base % 6) {
            case 0: base = 20; break;
            case 1: case 2: case 4: case 5: base = 25; break;
            case 3: base = 30; break;
        }
        return (base + (unitType / 18 * 5));
    }

    public static int calcCritical(int unitType) {
        int base = 0;
        if (unitType >= 162) return 60;
        base = unitType / 3;
        switch (base % 6) {
            case 0: case 1: base = 10; break;
            case 2: case 3: base = 15; break;
            case 4: case 5: base = 12; break;
        }
        return (base + (unitType / 18 * 5));
    }

    /**
     * Cost depends only on typeId mod 3, which is the variant within a class.
     */
    public static int calcCost(int unitType) {
        if (unitType >= 162) return 10;
        switch (unitType % 3) {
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
    public static int calcRange(int unitType) {
        switch (unitType % 3) {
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
        this.faces = new Image[56];
        this.enemyImages = new Image[56];
        for (byte i = 0; i < this.partySize; i++) {
            // Each class's portrait is loaded once, even when several party units share it.
            if (this.faces[this.playerUnits[i].typeId / 3] == null)
                this.faces[this.playerUnits[i].typeId / 3] = GameMidlet.loadImage(
                    this.faces[this.playerUnits[i].typeId / 3],
                    new StringBuffer().append("/ch/").append(this.playerUnits[i].typeId / 3).append(".png").toString());
        }
        // Enemy portraits are cached the same way, in a separate array from the party's.
        for (byte i = 0; i < this.enemyCount; i++) {
            if (this.enemyImages[this.enemyUnits[i].typeId / 3] == null)
                this.enemyImages[this.enemyUnits[i].typeId / 3] = GameMidlet.loadRecolored(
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

    public void keyPressed(int keyCode) {
        // The digit keys, '*' and '#' each map to a fixed slot,
        // so flags needs at least 19 entries. Codes not listed are ignored.
        switch (keyCode) {
            case -1: this.flags[2] = 1; break;
            case -2: this.flags[3] = 1; break;
            case -3: this.flags[4] = 1; break;
            case -4: this.flags[5] = 1; break;
            case -5: this.flags[18] = 1; break;
            case -6: this.flags[0] = 1; break;
            case -7: this.flags[1] = 1; break;
            case GameCanvas.KEY_NUM0: this.flags[6] = 1; break;
            case GameCanvas.KEY_NUM1: this.flags[7] = 1; break;
            case GameCanvas.KEY_NUM2: this.flags[8] = 1; break;
            case GameCanvas.KEY_NUM3: this.flags[9] = 1; break;
            case GameCanvas.KEY_NUM4: this.flags[10] = 1; break;
            case GameCanvas.KEY_NUM5: this.flags[11] = 1; break;
            case GameCanvas.KEY_NUM6: this.flags[12] = 1; break;
            case GameCanvas.KEY_NUM7: this.flags[13] = 1; break;
            case GameCanvas.KEY_NUM8: this.flags[14] = 1; break;
            case GameCanvas.KEY_NUM9: this.flags[15] = 1; break;
            case GameCanvas.KEY_STAR: this.flags[16] = 1; break;
            case GameCanvas.KEY_POUND: this.flags[17] = 1; break;
        }
    }

    /**
     * Uses the same code-to-slot mapping as keyPressed, but writes -1 to mark the key as
     * released.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -1: this.flags[2] = -1; break;
            case -2: this.flags[3] = -1; break;
            case -3: this.flags[4] = -1; break;
            case -4: this.flags[5] = -1; break;
            case -5: this.flags[18] = -1; break;
            case -6: this.flags[0] = -1; break;
            case -7: this.flags[1] = -1; break;
            case GameCanvas.KEY_NUM0: this.flags[6] = -1; break;
            case GameCanvas.KEY_NUM1: this.flags[7] = -1; break;
            case GameCanvas.KEY_NUM2: this.flags[8] = -1; break;
            case GameCanvas.KEY_NUM3: this.flags[9] = -1; break;
            case GameCanvas.KEY_NUM4: this.flags[10] = -1; break;
            case GameCanvas.KEY_NUM5: this.flags[11] = -1; break;
            case GameCanvas.KEY_NUM6: this.flags[12] = -1; break;
            case GameCanvas.KEY_NUM7: this.flags[13] = -1; break;
            case GameCanvas.KEY_NUM8: this.flags[14] = -1; break;
            case GameCanvas.KEY_NUM9: this.flags[15] = -1; break;
            case GameCanvas.KEY_STAR: this.flags[16] = -1; break;
            case GameCanvas.KEY_POUND: this.flags[17] = -1; break;
        }
    }
    Image effectImage;
    byte battleMode;
    public static int textRed;
    public static int textGreen;
    public static int textBlue;
    Vector messageLines;
    byte enemyIndex;  // 正在被攻的敌方单位
    byte fightPlayerIndex;  // 我方出战单位
    boolean enemyDefeated;

    /**
     * While dialogOpen is set, the scene itself is skipped and only the dialog is drawn. The
     * overlays at the end are painted after the switch so they appear on top of whatever the state
     * drew.
     */
    public void paint(Graphics g) {
        if (!dialogOpen) {
            // sceneState selects what is on screen. The map-based states share one drawing path and
            // then add their own panel. State 1 is delegated to paintByMode. States 17 and 18 are
            // full-screen text pages.
            switch (sceneState) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 11:
                case 12:
                    // The map is skipped while hidden is set, but units are still drawn over
                    // whatever is underneath.
                    if (!hidden) {
                        drawWrappedMap(g);
                    }
                    drawUnits(g);

                    if (waitingInput) {
                        drawCursor(g);
                    }
                    // The tooltip appears only in free cursor mode, with no player or enemy unit
                    // selected.
                    if (sceneState == 0 && activePlayer == -1 && activeEnemy == -1) {
                        drawTooltip(g);
                    }
                    // soft key icons, blinking on even ticks
                    if (halfTurn % 2 == 0 && !hidden && sceneState != 2 && sceneState != 4 && sceneState != 5
                            && sceneState != 11 && sceneState != 12) {
                        if (activePlayer == -1) {
                            GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
                            if (activePlayer != -1) {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                            } else if (animFrame % 6 < 3) {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 2);
                            } else {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 8, 2);
                            }
                        } else if (playerUnits[activePlayer].state != 13) {
                            GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
                            if (activePlayer != -1) {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                            } else if (animFrame % 6 < 3) {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 2);
                            } else {
                                GameMidlet.drawIcon(g, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 8, 2);
                            }
                        }
                    }
                    if (sceneState == 2) {
                        drawDialog(g);
                    }
                    if (sceneState == 4) {
                        // The panel is 20 px taller than the text block and is centred vertically.
                        // Each line steps by lineHeight + 1, starting 10 px below the panel top.
                        int boxHeight = this.messageLines.size() * GameCanvas.lineHeight + 20;
                        GameMidlet.drawPanel(g, 0, (GameCanvas.screenHeight - boxHeight) / 2,
                                GameCanvas.screenWidth, boxHeight, true);
                        g.setColor(textRed, textGreen, textBlue);
                        for (byte i = 0; i < this.messageLines.size(); ++i) {
                            // allIdle centres each line. Otherwise lines are left-aligned at x 10.
                            if (allIdle) {
                                g.drawString(this.messageLines.elementAt(i).toString(),
                                        (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.messageLines.elementAt(i).toString())) / 2,
                                        (GameCanvas.screenHeight - boxHeight) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
                            } else {
                                g.drawString(this.messageLines.elementAt(i).toString(), 10,
                                        (GameCanvas.screenHeight - boxHeight) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
                            }
                        }
                        // The arrow alternates between frames 0 and 1 every 3 ticks. Its x is half
                        // the sheet width in from the right edge, and each frame is 14x21.
                        if (animFrame % 6 < 3)
                            GameMidlet.drawFrame(g, MathUtil.nextArrowImage,
                                    GameCanvas.screenWidth - MathUtil.nextArrowImage.getWidth() / 2,
                                    GameCanvas.screenHeight - MathUtil.nextArrowImage.getHeight(),
                                    14, 21, 0);
                        else
                            GameMidlet.drawFrame(g, MathUtil.nextArrowImage,
                                    GameCanvas.screenWidth - MathUtil.nextArrowImage.getWidth() / 2,
                                    GameCanvas.screenHeight - MathUtil.nextArrowImage.getHeight(),
                                    14, 21, 1);
                    }
                    if (sceneState == 5) {
                        drawMenu(g);
                    }
                    if (sceneState == 11) {
                        // Same layout as drawMenu, with fixed labels in place of menuLabels.
                        int menuWidth = 0, menuX = 0, menuY = 0, menuHeight = 0;

                        menuHeight = 10 + labelCount * GameCanvas.lineHeight;
                        menuWidth = 10 + labelWidth * GameCanvas.charWidth;
                        menuX = (GameCanvas.screenWidth - menuWidth) / 2; // current x of menu thing
                        menuY = (GameCanvas.screenHeight - menuHeight) / 2; // current y of menu thing

                        GameMidlet.drawPanel(g, menuX, menuY, menuWidth, menuHeight, true);
                        g.setColor(textRed, textGreen, textBlue);
                        g.drawString("Музыка",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Музыка")) / 2,
                                menuY + GameCanvas.lineHeight + 5, 0);

                        g.drawString("Да",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Да")) / 2,
                                menuY + 3 * GameCanvas.lineHeight + 5, 0);

                        g.drawString("Нет",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Нет")) / 2,
                                menuY + 5 * GameCanvas.lineHeight + 5, 0);

                        // The selector marks the first option row (3 lines down) when
                        // midlet.musicEnabled is true, and the second row (5 lines down)
                        // otherwise.
                        if (screen.midlet.musicEnabled) {
                            if (animFrame % 6 < 3) {
                                drawImageTransformed(g, MathUtil.arrowImage,
                                        menuX + menuWidth, menuY + 3 * GameCanvas.lineHeight + 7,
                                        MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(),
                                        0, 0, 1);
                            } else {
                                drawImageTransformed(g, MathUtil.arrowImage,
                                        menuX + menuWidth - 4, menuY + 3 * GameCanvas.lineHeight + 7,
                                        MathUtil.arrowImage.getWidth(),
                                        MathUtil.arrowImage.getHeight(),
                                        0, 0, 1);
                            }
                        } else {
                            if (animFrame % 6 < 3) {
                                drawImageTransformed(g, MathUtil.arrowImage,
                                        menuX + menuWidth, menuY + 5 * GameCanvas.lineHeight + 7,
                                        MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(),
                                        0, 0, 1);
                            } else {
                                drawImageTransformed(g, MathUtil.arrowImage,
                                        menuX + menuWidth - 4, menuY + 5 * GameCanvas.lineHeight + 7,
                                        MathUtil.arrowImage.getWidth(),
                                        MathUtil.arrowImage.getHeight(),
                                        0, 0, 1);
                            }
                        }
                        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                    }
                    if (sceneState == 12) {
                        int menuWidth = 0, menuX = 0, menuY = 0, menuHeight = 0;

                        menuHeight = 10 + labelCount * GameCanvas.lineHeight;
                        menuWidth = 10 + labelWidth * GameCanvas.charWidth;
                        menuX = (GameCanvas.screenWidth - menuWidth) / 2;
                        menuY = (GameCanvas.screenHeight - menuHeight) / 2;

                        GameMidlet.drawPanel(g, menuX, menuY, menuWidth, menuHeight, true);
                        g.setColor(textRed, textGreen, textBlue);
                        g.drawString("Анимация",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Анимация")) / 2,
                                menuY + GameCanvas.lineHeight + 5, 0);

                        g.drawString("Да",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Да")) / 2,
                                menuY + 3 * GameCanvas.lineHeight + 5, 0);

                        g.drawString("Нет",
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(
                                        "Нет")) / 2,
                                menuY + 5 * GameCanvas.lineHeight + 5, 0);

                        // animationMode 0 puts the selector on the first option row. Any other
                        // value puts it on the second row.
                        if (GameCanvas.animationMode == 0) {
                            if (animFrame % 6 < 3) {
                                drawImageTransformed(g, MathUtil.arrowImage,
                                        menuX + menuWidth, menuY + 3 * GameCanvas.lineHeight + 7,
                                        MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(),
                                        0, 0, 1);
                            } else {
                                drawImageTransformed(g, MathUtil.arrowImage,
                                        menuX + menuWidth - 4, menuY + 3 * GameCanvas.lineHeight + 7,
                                        MathUtil.arrowImage.getWidth(),
                                        MathUtil.arrowImage.getHeight(),
                                        0, 0, 1);
                            }
                        } else {
                            if (animFrame % 6 < 3) {
                                drawImageTransformed(g, MathUtil.arrowImage,
                                        menuX + menuWidth, menuY + 5 * GameCanvas.lineHeight + 7,
                                        MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(),
                                        0, 0, 1);
                            } else {
                                drawImageTransformed(g, MathUtil.arrowImage,
                                        menuX + menuWidth - 4, menuY + 5 * GameCanvas.lineHeight + 7,
                                        MathUtil.arrowImage.getWidth(),
                                        MathUtil.arrowImage.getHeight(),
                                        0, 0, 1);
                            }
                        }
                        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                    }
                    break;
                case 1:
                    paintByMode(g);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 13:
                case 14:
                    drawWrappedMap(g);
                    drawUnits(g);
                    drawMessageBox(g);
                    // Only 6, 8, 13 and 14 can reach this point, because the cases above admit
                    // just 6..9, 13 and 14. State 7 therefore shows only the right icon, and state
                    // 9 shows neither.
                    if (sceneState == 6 || sceneState == 15 || sceneState == 16 || sceneState == 8
                            || sceneState == 13 || sceneState == 14) {
                        GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
                    }
                    if (sceneState == 6 || sceneState == 7 || sceneState == 15 || sceneState == 16
                            || sceneState == 8 || sceneState == 13 || sceneState == 14) {
                        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
                    }
                    break;
                case 10:
                    drawWrappedMap(g);
                    // Only units in state 0 or 14 are drawn as cells here. The player at
                    // fightPlayerIndex and the enemy at enemyIndex are left out of this pass before
                    // drawBattleFrame runs.
                    for (byte i = 0; i < partySize; ++i) {
                        if (i != fightPlayerIndex) {
                            switch (playerUnits[i].state) {
                                case 14:
                                case 0:
                                    drawUnitCell(g, playerUnits[i], true);
                                    break;
                            }
                        }
                    }

                    for (byte i = 0; i < enemyCount; ++i) {
                        if (i != enemyIndex) {
                            switch (enemyUnits[i].state) {
                                case 14:
                                case 0:
                                    drawUnitCell(g, enemyUnits[i], false);
                                    break;
                            }
                        }
                    }

                    this.drawBattleFrame(g);
                    break;
                // Full-screen page with white text centred on each line. The text block is centred
                // vertically as if it sat in a panel 20 px taller than the text.
                case 17: {
                    int boxHeight = messageLines.size() * GameCanvas.lineHeight + 20;
                    GameMidlet.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
                    g.setColor(0xffffff);
                    for (byte i = 0; i < messageLines.size(); ++i) {
                        g.drawString(messageLines.elementAt(i).toString(),
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(messageLines.elementAt(i).toString())) / 2,
                                (GameCanvas.screenHeight - boxHeight) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
                    }
                    if (animFrame % 6 < 3)
                        GameMidlet.drawFrame(g, MathUtil.nextArrowImage, GameCanvas.screenWidth - MathUtil.nextArrowImage.getWidth() / 2, GameCanvas.screenHeight - MathUtil.nextArrowImage.getHeight(), 14, 21, 0);
                    else
                        GameMidlet.drawFrame(g, MathUtil.nextArrowImage, GameCanvas.screenWidth - MathUtil.nextArrowImage.getWidth() / 2, GameCanvas.screenHeight - MathUtil.nextArrowImage.getHeight(), 14, 21, 1);
                    break;
                }
                // Same page as state 17 but without the blinking arrow.
                case 18: {
                    int boxHeight = messageLines.size() * GameCanvas.lineHeight + 20;
                    GameMidlet.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
                    g.setColor(0xffffff);
                    for (byte i = 0; i < messageLines.size(); ++i) {
                        g.drawString(messageLines.elementAt(i).toString(),
                                (GameCanvas.screenWidth - GameCanvas.font.stringWidth(messageLines.elementAt(i).toString())) / 2,
                                (GameCanvas.screenHeight - boxHeight) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The dialog is drawn over a blank scene, because the switch above is skipped whenever
        // dialogOpen is true.
        if (this.dialogOpen) {
            drawStatsMenu(g);
        }
        if (this.awaitingResult) {
            MathUtil.drawOverlay(g);
        }
        // The message box is shared. hasMessage adds the continue arrow, and evolutionDone adds
        // both soft key icons.
        if (this.evolutionDone || this.hasMessage) {
            this.drawMessageBox(g);
        }
    }

    /**
     * Draws one frame of an effect from effectImage, centred roughly on x, y. The negative offsets
     * pick the sub-image within the sheet. For types 0, 1, 3 and 4, frames 3..5 repeat frames
     * 0..2. Type 2 has its own frames 0..3, 5 and 6. Any frame or type not listed draws nothing.
     */
    private void drawEffectSprite(Graphics g, int x, int y, int frame, int type) {
        switch (type) {
            case 0: {
                switch (frame) {
                    case 3:
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 11, y - 13,
                                22, 26,
                                0, 0, 0);
                        break;
                    }
                    case 4:
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 18, y - 19,
                                37, 39,
                                -22, 0, 0);
                        break;
                    }
                    case 5:
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 20, y - 19,
                                40, 38,
                                -59, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (frame) {
                    case 3:
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 10, y - 10,
                                20, 20,
                                0, 0, 0);
                        break;
                    }
                    case 4:
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 12,
                                24, 24,
                                -20, 0, 0);
                        break;
                    }
                    case 5:
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 14, y - 14,
                                28, 28,
                                -44, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (frame) {
                    // Type 2 frames rise step by step: y+3, y-2, y-7 and y-12. Frames 0/1 and 2/3
                    // reuse the same sub-image at different heights.
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 16, y + 3,
                                32, 11,
                                0, -20, 0);
                        break;
                    }
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 16, y - 2,
                                32, 11,
                                0, -20, 0);
                        break;
                    }
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 7,
                                24, 10,
                                -4, -10, 0);
                        break;
                    }
                    case 3: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 12,
                                24, 10,
                                -4, -10, 0);
                        break;
                    }
                    case 5: {
                        this.drawImageTransformed(g, this.effectImage, x - 5, y - 17,
                                10, 10,
                                -11, 0, 0);
                        break;
                    }
                    case 6: {
                        this.drawImageTransformed(g, this.effectImage, x - 5, y - 15,
                                10, 10,
                                -11, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (frame) {
                    case 3:
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 14, y - 2,
                                28, 15,
                                0, 0, 0);
                        break;
                    }
                    case 4:
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 9,
                                24, 20,
                                -28, 0, 0);
                        break;
                    }
                    case 5:
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 6, y - 12,
                                12, 15,
                                -52, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (frame) {
                    case 3:
                    case 0: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 4,
                                24, 16,
                                0, -18, 0);
                        break;
                    }
                    case 4:
                    case 1: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 17,
                                24, 34,
                                -24, 0, 0);
                        break;
                    }
                    case 5:
                    case 2: {
                        this.drawImageTransformed(g, this.effectImage, x - 12, y - 22,
                                24, 24,
                                -48, -10, 0);
                        break;
                    }
                }
                break;
            }
        }
        return;
    }

    /**
     * Panel height is line count × lineHeight + 20, centred vertically across the full width. Each
     * line is centred horizontally and steps by lineHeight + 1.
     */
    private void drawMessageBox(Graphics g) {
        // boxHeight = lineheight * linecount + 20
        int boxHeight = messageLines.size() * GameCanvas.lineHeight + 20;

        GameMidlet.drawPanel(g, 0, (GameCanvas.screenHeight - boxHeight) / 2, GameCanvas.screenWidth, boxHeight, true);
        // set colour
        g.setColor(textRed, textGreen, textBlue);
        // centre each line
        for (int i = 0; i < messageLines.size(); ++i) {
            g.drawString(messageLines.elementAt(i).toString(),
                    (GameCanvas.screenWidth - GameCanvas.font.stringWidth(messageLines.elementAt(i).toString())) / 2,
                    (GameCanvas.screenHeight - boxHeight) / 2 + 10 + i * (GameCanvas.lineHeight + 1), 0);
        }
        // The arrow appears only when hasMessage is set.
        if (hasMessage)
            if (animFrame % 6 < 3) {
                GameMidlet.drawFrame(g, MathUtil.nextArrowImage, GameCanvas.screenWidth - MathUtil.nextArrowImage.getWidth() / 2, GameCanvas.screenHeight - MathUtil.nextArrowImage.getHeight(), 14, 21, 0);
            } else {
                GameMidlet.drawFrame(g, MathUtil.nextArrowImage, GameCanvas.screenWidth - MathUtil.nextArrowImage.getWidth() / 2, GameCanvas.screenHeight - MathUtil.nextArrowImage.getHeight(), 14, 21, 1);
            }
        // The icons appear only when evolutionDone is set.
        if (evolutionDone) {
            GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
            GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
        }
        return;
    }

    /**
     * Panel height is 10 px plus one line per label, and its width is 10 px plus labelWidth cells.
     * The menu is centred on screen. For example, a 176 px screen with labelWidth 8 and charWidth
     * 8 gives a 74 px panel at x 51.
     */
    private void drawMenu(Graphics g) {

        int menuHeight = 0, menuX = 0, menuY = 0, menuWidth = 0;

        menuHeight = 10 + labelCount * GameCanvas.lineHeight;
        menuWidth = 10 + labelWidth * GameCanvas.charWidth;
        menuX = (GameCanvas.screenWidth - menuWidth) / 2; // current x of menu thing
        menuY = (GameCanvas.screenHeight - menuHeight) / 2; // y

        GameMidlet.drawPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        g.setColor(textRed, textGreen, textBlue);
        for (byte i = 0; i < labelCount; ++i) {
            g.drawString(menuLabels[i], menuX + 5, menuY + i * GameCanvas.lineHeight + 5, 0);
        }
        // The selector sits just past the right edge of the panel. It shifts 4 px left every 3
        // ticks (a period of 6) to make it bob. Its row follows menuCursor.
        if ((animFrame % 6) < 3) {
            drawImageTransformed(g, MathUtil.arrowImage,
                    menuX + menuWidth, menuY + menuCursor * GameCanvas.lineHeight + 7,
                    MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(),
                    0, 0, 1);
        } else {
            drawImageTransformed(g, MathUtil.arrowImage,
                    menuX + menuWidth - 4, menuY + menuCursor * GameCanvas.lineHeight + 7,
                    MathUtil.arrowImage.getWidth(),
                    MathUtil.arrowImage.getHeight(), 0, 0, 1);
        }
        GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
        GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
    }

    /**
     * Only runs while no player unit is selected. Dead units (state -1 or 50) are ignored. Players
     * are scanned before enemies, and the first match in each list is drawn. Terrain info is shown
     * only when neither list has a unit on the cursor cell.
     */
    private void drawTooltip(Graphics g) {
        boolean found = false;
        if (this.activePlayer == -1) {
            for (byte i = 0; i < partySize; i++) {
                if (playerUnits[i].state == -1 || playerUnits[i].state == 50) continue;
                if (playerUnits[i].tileX == baseX && playerUnits[i].tileY == baseY) {
                    this.drawUnitInfo(g, playerUnits[i], true);
                    found = true;
                    break;
                }
            }
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyUnits[i].state == -1 || enemyUnits[i].state == 50) continue;
                if (enemyUnits[i].tileX == baseX && enemyUnits[i].tileY == baseY) {
                    this.drawUnitInfo(g, enemyUnits[i], false);
                    found = true;
                    break;
                }
            }
            // no unit under the cursor: show the terrain bonus instead
            if (found == false) {
                this.drawDefenseInfo(g);
            }
        }

        return;
    }

    private void drawDefenseInfo(Graphics g) {
        // Both lines use the same getBonusPercent value, so the defence gain and the dodge penalty
        // shown are always equal.
        String defStr = new StringBuffer().append("Защ +").append(this.getBonusPercent(mapIndex, this.tiles[baseX][baseY])).append("%").toString();
        String dodgeStr = new StringBuffer().append("Уклон -").append(this.getBonusPercent(mapIndex, this.tiles[baseX][baseY])).append("%").toString();
        // The width of 44 is a 10 px margin, the 24 px tile icon and a 10 px gap. Text starts at x
        // + 44, and 5 px of padding is added after it. For example, text 40 px wide gives a panel
        // 89 px wide.
        int width = 44 + screen.font.stringWidth(dodgeStr);
        width += 5;
        int height = 10 + GameCanvas.lineHeight * 2;
        int y = 0;
        int x = 0;
        // cursorY is the cursor's vertical pixel offset (drawCursor adds it to offsetY). While
        // the cursor is on the top row the panel moves to the bottom-right corner so it does not
        // cover the cursor. Otherwise it stays at the top-left.
        if (cursorY <= 0) {
            x = GameCanvas.screenWidth - width;
            y = GameCanvas.screenHeight - height;
        }
        GameMidlet.drawPanel(g, x, y, width, height, false);
        // Centres the 24 px tile icon vertically in the panel. The tile id itself selects the
        // frame in mapImage, so tile ids must match frame order in that sheet.
        GameMidlet.drawFrame(g, mapImage, x + 10, y + (height - 24) / 2, 24, 24, this.tiles[this.baseX][this.baseY]);

        g.setColor(0xffffff);
        g.drawString(defStr, x + 44, y + 5, 0);
        g.drawString(dodgeStr, x + 44, y + 6 + GameCanvas.lineHeight, 0);
        return;
    }

    /**
     * Returns the terrain bonus percent for tile id "tileId" on map "map". Any pair not listed
     * gives 0. Maps 0 and 1 use scattered tile ids. Maps 2 and 3 and the range 4..8 each grant 10
     * over one contiguous tile range. For example, map 2 with tile 0x2a gives 10, and map 9 gives
     * 0 for every tile.
     */
    int getBonusPercent(int map, int tileId) {
        int ret = 0;
        switch (map) {
            case 0x0:
                switch (tileId) {
                    case 0x01:
                    case 0x02:
                    case 0x08:
                    case 0x09:
                    case 0x0a:
                        ret = 5;
                        break;
                    case 0x1a:
                    case 0x1b:
                    case 0x20:
                    case 0x21:
                    case 0x22:
                        ret = 10;
                        break;
                }
                break;
            case 0x01:
                switch (tileId) {
                    case 0x0e:
                        ret = 5;
                        break;
                    case 0x18:
                    case 0x19:
                    case 0x1a:
                    case 0x1c:
                        ret = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 0x02:
                if (0x28 <= tileId && tileId <= 0x2f)
                    ret = 10;
                break;
            case 0x03:
                if (0x1e <= tileId && tileId <= 0x23)
                    ret = 10;
                break;
            default:
                // Maps 4 through 8 share one tile layout for this purpose, so they all use the
                // same 0x20..0x27 range.
                if (0x04 <= map && map <= 0x08) {
                    if (0x20 <= tileId && tileId <= 0x27) {
                        ret = 10;
                    }
                }
                break;
        }
        return ret;
    }

    private void drawUnitInfo(Graphics g, Unit unit, boolean isPlayer) {
        int y = 0;

        int height = 10 + GameCanvas.lineHeight * 2;

        // Same placement rule as the terrain panel: the panel goes to the screen bottom when the
        // cursor sits on the top row.
        if (cursorY <= 0) {
            y = GameCanvas.screenHeight - height;
        }
        GameMidlet.drawPanel(g, 0, y, GameCanvas.screenWidth, height, true);
        g.setColor(0xffffff);

        // Player units show their own name. Enemy units show the name looked up from typeId
        // instead.
        if (isPlayer) {
            g.drawString(unit.name, 10, y + 5, 0);
            // "Lvl" sits 20 px right of the name, and the number sits 10 px after "Lvl". Both
            // positions follow the name's width, so long names push the level rightwards.
            g.drawString("Lvl", GameCanvas.font.stringWidth(unit.name) + 20, y + 5, 0);
            String levelText = new StringBuffer().append("").append(unit.level).toString();
            GameMidlet.drawNumber(g, levelText, screen.font.stringWidth(unit.name) + 30 + screen.font.stringWidth("Lvl"), y + 5);
        } else {
            g.drawString(MathUtil.getName(unit.typeId), 10, y + 5, 0);
            g.drawString("Lvl", GameCanvas.font.stringWidth(MathUtil.getName(unit.typeId)) + 20, y + 5, 0);
            String levelText = new StringBuffer().append("").append(unit.level).toString();
            GameMidlet.drawNumber(g, levelText, GameCanvas.font.stringWidth(MathUtil.getName(unit.typeId)) + 30 + GameCanvas.font.stringWidth("Lvl"), y + 5);
        }
        g.drawString("HP", 10, y + 5 + GameCanvas.lineHeight + 1, 0);
        // Current HP is shown over the maximum from MathUtil.maxHp, not a stored field.
        String hpText = new StringBuffer().append(unit.hp).append("/").append(MathUtil.maxHp(unit)).toString();
        GameMidlet.drawNumber(g, hpText, 10 + 10 + GameCanvas.font.stringWidth("HP"), y + 5 + GameCanvas.lineHeight + 1);
    }

    /**
     * The focus frame is 38 px square, drawn 7 px up and left of the cell. That overhangs a 24 px
     * cell by 7 px on each side, because 24 + 14 = 38. It blinks with a 12-tick period, 6 ticks
     * per frame. Frames 0/1 are used while animating, and frames 2/3 otherwise.
     */
    private void drawCursor(Graphics g) {
        if (this.animating) {
            if (animFrame % 12 > 5) {
                GameMidlet.drawFrame(g, this.focusImage,
                        offsetX + cursorX - 7, offsetY + cursorY - 7,
                        38, 38, 0);
            } else {
                GameMidlet.drawFrame(g, this.focusImage,
                        offsetX + cursorX - 7, offsetY + cursorY - 7,
                        38, 38, 1);
            }
        } else {
            if (animFrame % 12 > 5) {
                GameMidlet.drawFrame(g, this.focusImage,
                        offsetX + cursorX - 7, offsetY + cursorY - 7,
                        38, 38, 2);
            } else {
                GameMidlet.drawFrame(g, this.focusImage,
                        offsetX + cursorX - 7, offsetY + cursorY - 7,
                        38, 38, 3);
            }
        }
        return;
    }
  byte sequenceStep;  // 动画计数
  // player unit facing the selected enemy
  byte defenderIndex;
  byte targetEnemy;

  boolean enabled;

  // flags for the blinking markers next to raised stats
  boolean hpBoosted;
  boolean defenseBoosted;
  boolean attackBoosted;
  boolean magicBoosted;
  boolean agilityBoosted;
  boolean resistBoosted;

  byte step;

  private void drawUnits(Graphics g)
  {
    // range highlight of the selected unit, blinking
    if (activePlayer != -1 && halfTurn % 2 == 0) {
      
        Unit unit = playerUnits[activePlayer];
        switch(unit.state)
        {
          case 0x03:
          case 0x08:
          {
            if(!hidden)
            {
              // collisionMap is indexed [x][y], so its first dimension must be at least mapWidth
              // and its second at least mapHeight. The byte loop counters limit both sizes to 127.
              for (byte cellX = 0; cellX < mapWidth; cellX++) {
              for (byte cellY = 0; cellY < mapHeight; cellY++) {
              if(collisionMap[cellX][cellY] == 1)
                drawTileImage(g, highlightImage, cellX, cellY);
              }}
            }
            break;
          }
          default:
            break;
        }
    }
    
    // draw Player Units
    if(!hidden)
    {
      for(byte i = 0; i < partySize; i++)
      {      
        // The selected unit is skipped here because it is drawn after both lists, which keeps it
        // above every other unit.
        if(i != activePlayer)
        {
          Unit unit = playerUnits[i];

          // Only states 0x0, 0xe and 0xb are drawn in the list. Any other state draws nothing
          // here, so a new state needs a case here or in the selected-unit switch below.
          switch(unit.state)
          {
            case 0x0:
            case 0xe:
            {
              drawUnitCell(g,unit,true);
              break;
            }
            case 0xb:
            {
              drawUnitSprite(g,unit,true);
              break;
            }
            default:
              break;
          }
        }
      }
    }
    
    if(!hidden)
    {
      for(byte i = 0; i < enemyCount; i++)
      {      
        if(i != activeEnemy)
        {
          Unit unit = enemyUnits[i];
          switch(unit.state)
          {
            case 0x0:
            case 0xe:
            {
              drawUnitCell(g,unit,false);
              break;
            }
            case 0xb:
            {
              drawUnitSprite(g,unit,false);
              break;
            }
            default:
              break;
          }          
        }
      }
    }

    // The selected player unit is drawn after the enemy list, so its state decides which overlay
    // panel or effect covers the field.
    if(activePlayer != -1)
    {
      Unit unit = playerUnits[activePlayer];
      
      switch(unit.state)
      {
        case 0x00:
        case 0x01:
        case 0x02:
        case 0x05:
        case 0x06:
        {
          if(!hidden)
            drawUnitCell(g,unit,true);

          // Passing halfTurn % 2 gives the panel a value that alternates between 0 and 1 each
          // turn.
          drawTextPanel(g,halfTurn % 2);
          break;
        }
        case 0x03:
        case 0x0a:
        case 0x1d:
        case 0x1e:
        {
          if(!hidden)
            drawUnitCell(g,unit,true);

          break;
        }
        case 0x04:
        {
          if(!hidden)
            drawGlidingUnit(g,unit,true);

          break;
        }
        // States 0x07 and 0x10 to 0x14 draw their effects even when hidden is set, because they
        // are not guarded by it.
        case 0x07:
        {
          MathUtil.drawWeaponChoice(g,unit,animFrame);
          break;
        }
        case 0x08:
        {
          if(!hidden)
            drawUnitCell(g,unit,true);

          break;
        }
        case 0x09:
        {
          // targetEnemy must be a valid enemy index whenever a player unit is in state 0x09.
          drawComparison(g,unit,enemyUnits[targetEnemy]);
          break;          
        }
        case 0x0b:
        {
          if(!hidden)
            drawUnitSprite(g,unit,true);

          break;
        }
        case 0x0c:
        {
          if(!hidden)
          {
            drawUnitCell(g,unit,true);
            
            // The experience panel waits until all four shift values are zero, so it is not drawn
            // while any shift is still in progress.
            if(dxNegative == 0 && dyNegative == 0 && dxPositive == 0 && dyPositive == 0)
              drawExpPanel(g,unit);
          }
          break;
        }
        case 0x0d:
        {
          if(!hidden)
          {
            drawUnitCell(g,unit,true);
            drawUnitStats(g,unit);
          }
          break;
        }
        case 0x10:
        {
          MathUtil.drawStatsPanel(g,unit,animFrame,true);
          break;
        }
        case 0x11:
        {
          if(MathUtil.gearPage == 0)
          {
            MathUtil.drawWeaponPage(g,unit,animFrame);
          }
          else
          {
            MathUtil.drawArmorPage(g,unit,animFrame);
          }
          break;
        }
        case 0x12:
        {
          MathUtil.drawSkillPanel(g,unit,animFrame);
          break;
        }
        case 0x13:
        {
          MathUtil.drawShopPanel(g,animFrame); 
          break;
        }
        case 0x14:
        {
          MathUtil.drawStockPanel(g,animFrame); 
          break;
        }
        case 0x15:
        case 0x16:
        case 0x18:
        case 0x19:
        {
          if(!hidden)
            drawUnitCell(g,unit,true);
          
          break;
        }
        case 0x17:
        {
          if(!hidden)
          {
            drawUnitCell(g,unit,true);
            
            // The effect shows only for animStep 3 to 8, and drawUnitSprite gets frames 0 to 5. For
            // example, animStep 5 draws frame 2. The +12 offset moves the effect from the
            // tile's top-left corner toward its middle.
            if(animStep >= 3 && animStep <= 8)
            {
              // This effect is drawn on the target player unit, so enemySelectIndex must be valid in
              // state 0x17.
              int unitX = tileToScreenX(playerUnits[enemySelectIndex].tileX) + 12;
              int unitY = tileToScreenY(playerUnits[enemySelectIndex].tileY) + 12;
              
              drawEffectSprite(g,unitX,unitY,animStep - 3,mod5Index(lastStageId));
            }
          }
          break;
        }
        case 0x1a:
        {
          if(!hidden)
          {
            drawUnitCell(g,unit,true);
            
            if(animStep >= 3 && animStep <= 8)
            {
              int unitX = tileToScreenX(unit.tileX) + 12;
              int unitY = tileToScreenY(unit.tileY) + 12;
              
              drawEffectSprite(g,unitX,unitY,animStep - 3,2);
            }
          }
          break;
        }
        case 0x1b:
        {
          if(!hidden)
            drawEvolution(g);
          break;
        }
        case 0x1c:
        {
          if(!hidden)
            drawMessageBox(g);
          break;
        }
        default:
          break;
      }
    }

    // The selected enemy is drawn last of all, so its panels cover those of the selected player.
    if(activeEnemy != -1)
    {
      Unit unit = enemyUnits[activeEnemy];

      switch(unit.state)
      {     
        case 0x0:
        case 0x1:
        case 0x03:
        case 0x0a:
        case 0x1f:
        case 0x20:
        {
          if(!hidden)
           drawUnitCell(g,unit,false);
          break;
        }
        case 0x02:
        {
          if(!hidden)
            drawGlidingUnit(g,unit,false);
          break;
        }
        case 0x09:
        {
          // Enemy panels in states 0x09, 0x0c and 0x0d show data of playerUnits[defenderIndex], so
          // that index must be valid in those states.
          drawComparison(g,playerUnits[defenderIndex],unit);
          break;
        }
        case 0x0b:
        {
          if(!hidden)
            drawUnitSprite(g,unit,false);
          break;
        }
        case 0x0c:
        {
          if(!hidden)
          {
            drawUnitCell(g,unit,false);
            
            if(dxNegative == 0 && dyNegative == 0 && dxPositive == 0 && dyPositive == 0)
              drawExpPanel(g,playerUnits[defenderIndex]);
          }
          break;
        }
        case 0x0d:
        {
          if(!hidden)
          {
            drawUnitCell(g,unit,false);
            drawUnitStats(g,playerUnits[defenderIndex]);
          }
          break;
        }
        case 0x1b:
        {
          if(!hidden)
           drawEvolution(g);
          // falls through to the message box
        }
        case 0x1c:
        {
          if(!hidden)
            drawMessageBox(g);
          break;
        }
        case 0x1e:
        {
          MathUtil.drawStatsPanel(g,unit,animFrame,false);
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Four-row stats panel centred on screen, ten letters wide. The left column starts at the panel
   * edge plus 10 and the right column at the screen centre.
   */
  private void drawUnitStats(Graphics g, Unit unit)
  {
    int panelWidth = 20 + GameCanvas.charWidth * 10;
    int panelHeight = 22 + GameCanvas.lineHeight * 4;
    
    GameMidlet.drawPanelPlain(g,(GameCanvas.screenWidth - panelWidth) / 2,(GameCanvas.screenHeight - panelHeight) / 2, panelWidth, panelHeight);
    
    g.setColor(0x00ffffff);
    
    g.drawString("Lvl " + unit.level, (GameCanvas.screenWidth - (GameCanvas.charWidth * 4))/2,  ((GameCanvas.screenHeight - panelHeight)/2) + 10 ,0);

    g.drawString("Жиз " + MathUtil.maxHp(unit), ((GameCanvas.screenWidth - panelWidth) / 2) + 10,  ((GameCanvas.screenHeight - panelHeight)/2) + 11 + GameCanvas.lineHeight,0);
    g.drawString("Защ " + MathUtil.defensePower(unit), (GameCanvas.screenWidth)/2,  ((GameCanvas.screenHeight - panelHeight)/2) + 11 + GameCanvas.lineHeight,0);

    g.drawString("Атк " + unit.attack, ((GameCanvas.screenWidth - panelWidth) / 2) + 10,  ((GameCanvas.screenHeight - panelHeight)/2) + 12 + 2 * GameCanvas.lineHeight,0);
    g.drawString("Стр " + unit.shooting, (GameCanvas.screenWidth)/2,  ((GameCanvas.screenHeight - panelHeight)/2) + 12 + 2 * GameCanvas.lineHeight,0);  

    g.drawString("Удр  " + MathUtil.hitChance(unit), ((GameCanvas.screenWidth - panelWidth) / 2) + 10,  ((GameCanvas.screenHeight - panelHeight)/2) + 13 + 3 * GameCanvas.lineHeight,0);
    g.drawString("Крит" + MathUtil.criticalRate(unit), (GameCanvas.screenWidth)/2,  ((GameCanvas.screenHeight - panelHeight)/2) + 13 + 3 * GameCanvas.lineHeight,0);    
    
    // Each raised stat gets a marker after its text, drawn with frame 0 for three ticks and frame
    // 1 for the next three. For example, animFrame 7 gives 7 % 6 = 1, so frame 0 is drawn.
    if(hpBoosted)
    {
      if((animFrame % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.screenWidth - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Жиз " + MathUtil.maxHp(unit)),  ((GameCanvas.screenHeight - panelHeight)/2) + 11 + GameCanvas.lineHeight,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.screenWidth - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Жиз " + MathUtil.maxHp(unit)),  ((GameCanvas.screenHeight - panelHeight)/2) + 11 + GameCanvas.lineHeight,7,9,1);
    }
    
    if(defenseBoosted)
    {
      if((animFrame % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.screenWidth/2) + GameCanvas.font.stringWidth("Защ " + MathUtil.defensePower(unit)) + 2,  ((GameCanvas.screenHeight - panelHeight)/2) + 11 + GameCanvas.lineHeight,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.screenWidth/2) + GameCanvas.font.stringWidth("Защ " + MathUtil.defensePower(unit))+ 2,  ((GameCanvas.screenHeight - panelHeight)/2) + 11 + GameCanvas.lineHeight,7,9,1);
    }
    
    if(attackBoosted)
    {
      if((animFrame % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.screenWidth - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Атк " + unit.attack),  ((GameCanvas.screenHeight - panelHeight)/2) + 12 + 2 * GameCanvas.lineHeight,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.screenWidth - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Атк " + unit.attack),  ((GameCanvas.screenHeight - panelHeight)/2) + 12 + 2 * GameCanvas.lineHeight,7,9,1);
    }
    
    if(magicBoosted)
    {
      if((animFrame % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.screenWidth/2) + GameCanvas.font.stringWidth("Стр " + unit.shooting)+2 ,  ((GameCanvas.screenHeight - panelHeight)/2) + 12 + 2 * GameCanvas.lineHeight,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.screenWidth/2) + GameCanvas.font.stringWidth("Стр " + unit.shooting)+ 2,  ((GameCanvas.screenHeight - panelHeight)/2) + 12 + 2 * GameCanvas.lineHeight,7,9,1);
    }
    
    if(agilityBoosted)
    {
      if((animFrame % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.screenWidth - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Удр  " + MathUtil.hitChance(unit)),  ((GameCanvas.screenHeight - panelHeight)/2) + 13 + 3 * GameCanvas.lineHeight,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.screenWidth - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Удр  " + MathUtil.hitChance(unit)),  ((GameCanvas.screenHeight - panelHeight)/2) + 13 + 3 * GameCanvas.lineHeight,7,9,1);
    }
    
    if(resistBoosted)
    {
      if((animFrame % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.screenWidth/2) + GameCanvas.font.stringWidth("Крит" + MathUtil.criticalRate(unit))+ 2,  ((GameCanvas.screenHeight - panelHeight)/2) + 13 + 3 * GameCanvas.lineHeight,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.screenWidth/2) + GameCanvas.font.stringWidth("Крит" + MathUtil.criticalRate(unit))+ 2,  ((GameCanvas.screenHeight - panelHeight)/2) + 13 + 3 * GameCanvas.lineHeight,7,9,1);
    }
    
    // The arrow in the lower-right corner blinks on the same six-tick cycle. Its frames are 14 by
    // 21 pixels, which sets the corner offsets.
    if((animFrame % 6) < 3)
      GameMidlet.drawFrame(g,MathUtil.nextArrowImage,GameCanvas.screenWidth - 14,GameCanvas.screenHeight  - 21,14,21,0);
    else
      GameMidlet.drawFrame(g,MathUtil.nextArrowImage,GameCanvas.screenWidth - 14,GameCanvas.screenHeight  - 21,14,21,1);
  }

  /**
   * Full-screen overlay with a 90x90 panel that switches between two images. The image is centred
   * using evolveFromImage's width and evolveToImage's height, so both images should be the same size.
   */
  private void drawEvolution(Graphics g)
  {
    int panelWidth = 90;
    int panelHeight = 90;

    MathUtil.drawOverlay(g,animFrame);
    
    GameMidlet.drawPanelPlain(g,(GameCanvas.screenWidth - panelWidth) / 2,(GameCanvas.screenHeight - panelHeight) / 2,90,90);

    // the two images alternate faster as the animation goes on
    if(sequenceStep < 10)
    {
      g.drawImage(evolveFromImage,( (GameCanvas.screenWidth - evolveFromImage.getWidth()) / 2),( (GameCanvas.screenHeight- evolveToImage.getHeight()) / 2),0);
      return;
    }

    if(sequenceStep > 50)
    {
      g.drawImage(evolveToImage,( (GameCanvas.screenWidth - evolveFromImage.getWidth()) / 2),( (GameCanvas.screenHeight- evolveToImage.getHeight()) / 2),0);
      return;
    }

    // Below 10 only evolveFromImage is drawn and above 50 only evolveToImage. In between, the switch
    // period gets shorter: 8 ticks before 25, 6 before 40, then 4.
    if(sequenceStep < 25)
    {
      if((animFrame % 8) < 4)
        g.drawImage(evolveFromImage,( (GameCanvas.screenWidth - evolveFromImage.getWidth()) / 2),( (GameCanvas.screenHeight- evolveToImage.getHeight()) / 2),0);
      else
        g.drawImage(evolveToImage,( (GameCanvas.screenWidth - evolveFromImage.getWidth()) / 2),( (GameCanvas.screenHeight- evolveToImage.getHeight()) / 2),0);
    }
    else
    {
      if(sequenceStep < 40)
      {
        if((animFrame % 6) < 3)
          g.drawImage(evolveFromImage,( (GameCanvas.screenWidth - evolveFromImage.getWidth()) / 2),( (GameCanvas.screenHeight- evolveToImage.getHeight()) / 2),0);
        else
          g.drawImage(evolveToImage,( (GameCanvas.screenWidth - evolveFromImage.getWidth()) / 2),( (GameCanvas.screenHeight- evolveToImage.getHeight()) / 2),0);
        
      }
      else
      {
        if((animFrame % 4) < 2)
          g.drawImage(evolveFromImage,( (GameCanvas.screenWidth - evolveFromImage.getWidth()) / 2),( (GameCanvas.screenHeight- evolveToImage.getHeight()) / 2),0);
        else
          g.drawImage(evolveToImage,( (GameCanvas.screenWidth - evolveFromImage.getWidth()) / 2),( (GameCanvas.screenHeight- evolveToImage.getHeight()) / 2),0);
      }
    }
      
  }

  /**
   * isPlayer selects the player sprite set when true and the enemy set when false. The sprite index is
   * unit.typeId / 3, so frames 0 to 2 use sprite 0, and the sprite arrays must cover the highest
   * frame / 3.
   */
  private void drawUnitSprite(Graphics g, Unit unit,boolean isPlayer)
  {
    if(isPlayer)
    {
      if(unit.hp > 0)
      {
        g.drawImage(faces[unit.typeId / 3], tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),0);
        drawMarker(g,tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),unit.typeId);
      }
      else
      {
        // shakes first, then plays the effect frames
        if(sequenceStep < 16)
        {
          if(animFrame % 4 < 2)
          {
            g.drawImage(faces[unit.typeId / 3],tileToScreenX(unit.tileX) - 3,tileToScreenY(unit.tileY),0);
            drawMarker(g,tileToScreenX(unit.tileX)- 3,tileToScreenY(unit.tileY),unit.typeId);
          }
          else
          {
            g.drawImage(faces[unit.typeId / 3],tileToScreenX(unit.tileX) + 3,tileToScreenY(unit.tileY),0);
            drawMarker(g,tileToScreenX(unit.tileX)+3,tileToScreenY(unit.tileY),unit.typeId);
          }
        }
        else
        {
          g.drawImage(faces[unit.typeId / 3],tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),0);
          drawMarker(g,tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),unit.typeId);

          // The three effects run over sequenceStep 17 to 20, 21 to 24 and 25 to 28, each as frames 0
          // to 3. At sequenceStep 16 the first effect gets index -1, and later windows also pass
          // negative indices before their turn, so drawEffectFrame receives values below 0.
          if(sequenceStep < 21)
            drawEffectFrame(g,sequenceStep - 17,tileToScreenX(unit.tileX) + 5,tileToScreenY(unit.tileY) + 4);

          if(sequenceStep < 25)
            drawEffectFrame(g,sequenceStep - 21,tileToScreenX(unit.tileX) + 12,tileToScreenY(unit.tileY) + 8);

          if(sequenceStep < 29)
            drawEffectFrame(g,sequenceStep - 25,tileToScreenX(unit.tileX) + 4,tileToScreenY(unit.tileY) + 8);
        }
      }
    }
    else
    {
      if(unit.hp > 0)
      {
        g.drawImage(enemyImages[unit.typeId / 3], tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),0);
        drawMarker(g,tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),unit.typeId);
      }
      else
      {
        if(sequenceStep < 16)
        {
          if(animFrame % 4 < 2)
          {
            g.drawImage(enemyImages[unit.typeId / 3],tileToScreenX(unit.tileX) - 3, tileToScreenY(unit.tileY),0);
            drawMarker(g,tileToScreenX(unit.tileX)- 3,tileToScreenY(unit.tileY),unit.typeId);
          }
          else
          {
            g.drawImage(enemyImages[unit.typeId / 3],tileToScreenX(unit.tileX) + 3, tileToScreenY(unit.tileY),0);
            drawMarker(g,tileToScreenX(unit.tileX)+3,tileToScreenY(unit.tileY),unit.typeId);
          }
        }
        else
        {
          g.drawImage(enemyImages[unit.typeId / 3],tileToScreenX(unit.tileX), tileToScreenY(unit.tileY),0);
          drawMarker(g,tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),unit.typeId);

          if(sequenceStep < 21)
            drawEffectFrame(g,sequenceStep - 17,tileToScreenX(unit.tileX) + 5,tileToScreenY(unit.tileY) + 4);

          if(sequenceStep < 25)
            drawEffectFrame(g,sequenceStep - 21,tileToScreenX(unit.tileX) + 12,tileToScreenY(unit.tileY) + 8);

          if(sequenceStep < 29)
            drawEffectFrame(g,sequenceStep - 25,tileToScreenX(unit.tileX) + 4,tileToScreenY(unit.tileY) + 8);
        }
      }
    }
  }
  
  /**
   * Centred experience box with a 60-pixel bar that treats 100 as full. For example, an exp of 50
   * shows half the bar.
   */
  private void drawExpPanel(Graphics g,Unit unit)
  {
    int panelWidth = 80;
    int panelHeight = GameCanvas.lineHeight + 40;

    // panel with the unit's experience
    GameMidlet.drawPanelAlt(g,(GameCanvas.screenWidth - panelWidth) / 2,(GameCanvas.screenHeight - panelHeight) / 2,panelWidth,panelHeight,true);
    
    g.setColor(0x00ffffff);
    g.drawString("Опыт ", (GameCanvas.screenWidth - GameCanvas.charWidth * 2) / 2, ((GameCanvas.screenHeight - panelHeight) / 2) + 10,0);

    // draw bar of experience
    MathUtil.drawBar(g,(GameCanvas.screenWidth / 2) - 30, ((GameCanvas.screenHeight - panelHeight) / 2) + 20 + GameCanvas.lineHeight,unit.exp,100,60);
  
  }
    int mapScrollY;
    int mapScrollX;
    byte enemyWeapon;
    int glideX;
    int glideY;
    byte playerWeapon;
    byte aiLevel;

    // Инфо-панель боя
    private void drawComparison(Graphics graphics, Unit left, Unit right) {
        int panelY = (GameCanvas.lineHeight * 2) + 4;
        int rowHeight = GameCanvas.lineHeight + 4;
        int centerWidth = (GameCanvas.charWidth * 2) + 4;
        // Centres a block made of the header panel plus nine rows vertically. Example: lineHeight
        // 12 gives panelY 28 and rowHeight 16, a 172 px block, so on a 208 px screen startY is 18.
        int startY = (GameCanvas.screenHeight - (panelY + rowHeight * 9)) / 2;

        MathUtil.drawOverlay(graphics, animFrame);

        GameMidlet.drawPanel(graphics, 0, startY, GameCanvas.screenWidth / 2, panelY, true);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 2, startY, GameCanvas.screenWidth / 2, panelY, true);
        GameMidlet.drawPanel(graphics, 0, panelY + startY, GameCanvas.screenWidth / 2, rowHeight, false);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 2, panelY + startY, GameCanvas.screenWidth / 2, rowHeight, false);
        GameMidlet.drawPanel(graphics, 0, panelY + rowHeight + startY, GameCanvas.screenWidth / 2, rowHeight, false);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 2, panelY + rowHeight + startY, GameCanvas.screenWidth / 2, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 2 + startY, centerWidth, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 3 + startY, centerWidth, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 4 + startY, centerWidth, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 5 + startY, centerWidth, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 6 + startY, centerWidth, rowHeight, false);
        graphics.setColor(16777215);

        String leftName = left.name;
        graphics.drawString(leftName, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(left.name)) / 2, (startY + panelY) + 2, 0);

        String rightName = MathUtil.getName(right.typeId);
        graphics.drawString(rightName, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(MathUtil.getName(right.typeId))) / 2 + GameCanvas.screenWidth / 2, (startY + panelY) + 2, 0);
        // An index of -1 means no item is selected, and the items array is then not read.
        String leftWeapon = playerWeapon == -1 ? "Без" : MathUtil.itemName(left.weapons[playerWeapon].id);
        graphics.drawString(leftWeapon, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(leftWeapon)) / 2, (startY + panelY + rowHeight) + 2, 0);

        String rightWeapon = enemyWeapon == -1 ? "Без" : MathUtil.itemName(right.weapons[enemyWeapon].id);
        graphics.drawString(rightWeapon, (GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(rightWeapon)) / 2 + GameCanvas.screenWidth / 2, (startY + panelY + rowHeight) + 2, 0);
        graphics.drawString("Lvl", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 2 + 1 + startY, 0);
        graphics.drawString("Атк", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 3 + 2 + startY, 0);
        graphics.drawString("Защ", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 4 + 3 + startY, 0);
        graphics.drawString("Хит", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 5 + 4 + startY, 0);
        graphics.drawString("Укл", 2 + (GameCanvas.screenWidth - centerWidth) / 2, panelY + rowHeight * 6 + 5 + startY, 0);
        GameMidlet.drawPanel(graphics, 0, panelY + rowHeight * 8 + startY, GameCanvas.screenWidth / 4, rowHeight, false);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 4, panelY + rowHeight * 8 + startY, GameCanvas.screenWidth / 4, rowHeight, false);
        GameMidlet.drawPanel(graphics, GameCanvas.screenWidth / 2, panelY + rowHeight * 8 + startY, GameCanvas.screenWidth / 4, rowHeight, false);
        GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth / 4) * 3, panelY + rowHeight * 8 + startY, GameCanvas.screenWidth / 4, rowHeight, false);
        GameMidlet.drawNumber(graphics, left.hp + "/" + MathUtil.maxHp(left), 10, 4 + startY);
        MathUtil.drawBar(graphics, 8, 4 + GameCanvas.lineHeight + startY, left.hp, MathUtil.maxHp(left), GameCanvas.screenWidth / 2 - 16);
        GameMidlet.drawNumber(graphics, right.hp + "/" + MathUtil.maxHp(right), 10 + GameCanvas.screenWidth / 2, 4 + startY);
        MathUtil.drawBar(graphics, GameCanvas.screenWidth / 2 + 8, 4 + GameCanvas.lineHeight + startY, right.hp, MathUtil.maxHp(right), GameCanvas.screenWidth / 2 - 16);
        graphics.setColor(16777215);
        String leftLevel = "" + left.level;
        // Right-alignment assumes every digit glyph is 8 px wide. Example: "123" starts 29 px left
        // of the centre column.
        GameMidlet.drawNumber(graphics, leftLevel, ((GameCanvas.screenWidth - centerWidth) / 2) - leftLevel.length() * 8 - 5, panelY + rowHeight * 2 + 3 + startY);
        GameMidlet.drawNumber(graphics, "" + right.level, (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 2 + 3 + startY);
        String leftAttack;
        // Under aiLevel 1 the left attack is always hidden as "--". An unarmed unit with no main
        // or off hand shows "--" only on odd ticks, so the value blinks.
        if (aiLevel == 1 || (left.weaponSlot == -1 && left.subWeaponSlot == -1 && halfTurn % 2 == 1)) {
            leftAttack = "--";
        } else {
            leftAttack = "" + MathUtil.attackPower(left);
        }
        GameMidlet.drawNumber(graphics, leftAttack, ((GameCanvas.screenWidth - centerWidth) / 2) - leftAttack.length() * 8 - 5, panelY + rowHeight * 3 + 4 + startY);
        // At aiLevel 2 the right unit's shown attack is raised by a third, using integer division.
        // Example: 30 becomes 40.
        if (aiLevel == 2) {
            GameMidlet.drawNumber(graphics, "" + (MathUtil.attackPower(right) + (MathUtil.attackPower(right) / 3)), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 3 + 4 + startY);
        } else {
            GameMidlet.drawNumber(graphics, "" + MathUtil.attackPower(right), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 3 + 4 + startY);
        }
        // At aiLevel 1 the left defence is raised by a third in the same way, for example 30 to
        // 40. Its alignment width is computed from the raised string so the value stays flush.
        if (aiLevel == 1) {
            GameMidlet.drawNumber(graphics, "" + (MathUtil.defensePower(left) + (MathUtil.defensePower(left) / 3)), ((GameCanvas.screenWidth - centerWidth) / 2) - ("" + (MathUtil.defensePower(left) + (MathUtil.defensePower(left) / 3))).length() * 8 - 5, panelY + rowHeight * 4 + 5 + startY);
        } else {
            GameMidlet.drawNumber(graphics, "" + MathUtil.defensePower(left), ((GameCanvas.screenWidth - centerWidth) / 2) - ("" + MathUtil.defensePower(left)).length() * 8 - 5, panelY + rowHeight * 4 + 5 + startY);
        }
        GameMidlet.drawNumber(graphics, "" + MathUtil.defensePower(right), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 4 + 5 + startY);
        String hitLeft = "" + MathUtil.hitChance(left);
        GameMidlet.drawNumber(graphics, hitLeft, ((GameCanvas.screenWidth - centerWidth) / 2) - hitLeft.length() * 8 - 5, panelY + rowHeight * 5 + 6 + startY);
        GameMidlet.drawNumber(graphics, "" + MathUtil.hitChance(right), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 5 + 6 + startY);
        String leftEvasion = "" + MathUtil.evasion(left, right);
        GameMidlet.drawNumber(graphics, leftEvasion, ((GameCanvas.screenWidth - centerWidth) / 2) - leftEvasion.length() * 8 - 5, panelY + rowHeight * 6 + 7 + startY);
        // At aiLevel 2 the right evasion is halved, for example 25 becomes 12.
        if (aiLevel == 2) {
            GameMidlet.drawNumber(graphics, "" + (MathUtil.evasion(right, left) / 2), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 6 + 7 + startY);
        } else {
            GameMidlet.drawNumber(graphics, "" + MathUtil.evasion(right, left), (((GameCanvas.screenWidth - centerWidth) / 2) + centerWidth) + 5, panelY + rowHeight * 6 + 7 + startY);
        }
        graphics.drawString("Атк", 5, panelY + rowHeight * 8 + startY + 2, 0);
        graphics.drawString("Защ", (GameCanvas.screenWidth / 4) + 5, panelY + rowHeight * 8 + startY + 2, 0);
        graphics.drawString("Dodg", (GameCanvas.screenWidth / 2) + 5, panelY + rowHeight * 8 + startY + 2, 0);
        if (GameCanvas.animationMode == 0) {
            graphics.drawString("Ан вк", ((GameCanvas.screenWidth / 4) * 3) + 2, panelY + rowHeight * 8 + startY + 2, 0);
        } else {
            graphics.drawString("Ан вы", ((GameCanvas.screenWidth / 4) * 3) + 2, panelY + rowHeight * 8 + startY + 2, 0);
        }
        // The two arrows bob by 2 px every three frames, above and below the quarter-width cell
        // selected by aiLevel. Example: with a 240 px screen and aiLevel 1 the arrows sit at x 85.
        // They only point at a cell if aiLevel is in 0..3.
        if (animFrame % 6 < 3) {
            drawImageTransformed(graphics, MathUtil.arrowImage, (GameCanvas.screenWidth / 8 - 5) + (GameCanvas.screenWidth / 4) * aiLevel, panelY + rowHeight * 8 + startY - 8, 11, 9, 0, 0, 5);
            drawImageTransformed(graphics, MathUtil.arrowImage, (GameCanvas.screenWidth / 8 - 5) + (GameCanvas.screenWidth / 4) * aiLevel, panelY + rowHeight * 8 + startY + 14, 11, 9, 0, 0, 3);
        } else {
            drawImageTransformed(graphics, MathUtil.arrowImage, (GameCanvas.screenWidth / 8 - 5) + (GameCanvas.screenWidth / 4) * aiLevel, panelY + rowHeight * 8 + startY - 10, 11, 9, 0, 0, 5);
            drawImageTransformed(graphics, MathUtil.arrowImage, (GameCanvas.screenWidth / 8 - 5) + (GameCanvas.screenWidth / 4) * aiLevel, panelY + rowHeight * 8 + startY + 16, 11, 9, 0, 0, 3);
        }

        GameMidlet.drawIcon(graphics, 0, GameCanvas.screenHeight - 8, 0);
        // The right soft key blinks on even ticks.
        if (halfTurn % 2 == 0) {
            GameMidlet.drawIcon(graphics, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
        }
    }

    /**
     * Picks one of three 9x9 frames of levelImage from value % 3 and draws it at the sprite's
     * lower-right area. A negative value would give a negative frame index.
     */
    private void drawMarker(Graphics graphics, int x, int y, int value) {
        int index = value % 3;
        GameMidlet.drawFrame(graphics, levelImage, x + 18, y + 15, 9, 9, index);
    }

    /**
     * Same as the idle cell drawing but shifted by glideX/glideY. The sprite sheet index is
     * typeId / 3, so three type ids share one image and the marker separates them.
     */
    private void drawGlidingUnit(Graphics graphics, Unit unit, boolean friendly) {
        if (friendly) {
            graphics.drawImage(faces[unit.typeId / 3], tileToScreenX(unit.tileX) + glideX, tileToScreenY(unit.tileY) + glideY, 0);
            drawMarker(graphics, tileToScreenX(unit.tileX) + glideX, tileToScreenY(unit.tileY) + glideY, unit.typeId);
        } else {
            graphics.drawImage(enemyImages[unit.typeId / 3], tileToScreenX(unit.tileX) + glideX, tileToScreenY(unit.tileY) + glideY, 0);
            drawMarker(graphics, tileToScreenX(unit.tileX) + glideX, tileToScreenY(unit.tileY) + glideY, unit.typeId);
        }
    }

    private void drawUnitCell(Graphics graphics, Unit unit, boolean friendly) {
        if (friendly) {
            // State 14 adds the health bar image 15 px below the sprite.
            if (unit.state == 14) {
                graphics.drawImage(faces[unit.typeId / 3], tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), 0);
                graphics.drawImage(healthBarImage, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY) + 15, 0);
                drawMarker(graphics, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), unit.typeId);
            } else {
                graphics.drawImage(faces[unit.typeId / 3], tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), 0);
                drawMarker(graphics, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), unit.typeId);
            }
        } else if (unit.state == 14) {
            graphics.drawImage(enemyImages[unit.typeId / 3], tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), 0);
            graphics.drawImage(healthBarImage, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY) + 15, 0);
            drawMarker(graphics, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), unit.typeId);
        } else {
            graphics.drawImage(enemyImages[unit.typeId / 3], tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), 0);
            drawMarker(graphics, tileToScreenX(unit.tileX), tileToScreenY(unit.tileY), unit.typeId);
        }
    }

    private void drawTextPanel(Graphics graphics, int turnParity) {
        int x = 0;
        int y = 0;
        // The panel size follows labelCount rows and labelWidth characters. labelWidth acts as the
        // width in characters of the longest label.
        int panelH = 10 + labelCount * GameCanvas.lineHeight;
        int panelW = 10 + labelWidth * GameCanvas.charWidth;
        GameMidlet.drawPanel(graphics, x, y, panelW, panelH, true);
        graphics.setColor(textRed, textGreen, textBlue);
        for (byte i = 0; i < labelCount; i++) {
            graphics.drawString(menuLabels[i], x + 5, y + 5 + i * GameCanvas.lineHeight, 0);
        }

        // The cursor arrow shifts 4 px left on alternate three-frame phases, so it appears to
        // twitch.
        if (animFrame % 6 < 3) {
            drawImageTransformed(graphics, MathUtil.arrowImage, x + panelW, y + 7 + menuCursor * GameCanvas.lineHeight, MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(), 0, 0, 1);
        } else {
            drawImageTransformed(graphics, MathUtil.arrowImage, x + panelW - 4, y + 7 + menuCursor * GameCanvas.lineHeight, MathUtil.arrowImage.getWidth(), MathUtil.arrowImage.getHeight(), 0, 0, 1);
        }
    }

    /**
     * Skips images whose corner lies more than 40 px outside the screen. The margin lets a 24 px
     * tile that is partly visible at an edge still be drawn.
     */
    private void drawTileImage(Graphics graphics, Image image, byte tx, byte ty) {
        int sx = tileToScreenX(tx);
        int sy = tileToScreenY(ty);
        if (sx > -40 && sx < GameCanvas.screenWidth + 40 && sy > -40 && sy < GameCanvas.screenHeight + 40) {
            graphics.drawImage(image, sx, sy, 0);
        }
    }

    // Перевод клетки в экранные координаты; у краёв карты прокрутка упирается
    private int tileToScreenX(byte tx) {
        if (baseX <= halfCols + 1) {
            return offsetX + (tx - halfCols - 2) * 24 + mapScrollX;
        }
        if (baseX >= mapWidth - halfCols - 3) {
            return offsetX + (tx - (mapWidth - halfCols - 3)) * 24 + mapScrollX;
        }
        return offsetX + (tx - baseX) * 24 + mapScrollX;
    }

    /**
     * Same clamping as tileToScreenX, using rows, halfRows and mapHeight.
     */
    private int tileToScreenY(byte ty) {
        if (baseY <= halfRows + 1) {
            return offsetY + (ty - halfRows - 2) * 24 + mapScrollY;
        }
        if (baseY >= mapHeight - halfRows - 3) {
            return offsetY + (ty - (mapHeight - halfRows - 3)) * 24 + mapScrollY;
        }
        return offsetY + (ty - baseY) * 24 + mapScrollY;
    }

    /**
     * Draws a w x h window of the image at (x, y), shifted by (dx, dy) inside the window, with an
     * optional flip or rotation picked by transform 0..5. Any other transform value draws nothing.
     * In every case the clip is restored to the full screen afterwards.
     */
    public static void drawImageTransformed(Graphics graphics, Image image, int x, int y, int w, int h, int dx, int dy, int transform) {
        graphics.setClip(x, y, w, h);
        switch (transform) {
            case 0: // Обычное отображение
                graphics.drawImage(image, x + dx, y + dy, 0);
                break;

            case 1: // Отзеркаливание по X
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;

            case 2: // Поворот на 180 градусов
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, 180);
                break;

            case 3: // Поворот на 90 градусов
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, 90);
                break;

            case 4: // Отзеркаливание по Y
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, DirectGraphics.FLIP_VERTICAL);
                break;

            case 5: // Поворот на 270 градусов
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x + dx, y + dy, 0, 270);
                break;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Drops every reference held by this scene but flags, which key events still write until the
     * next screen is set, and then asks for garbage collection. enemyUnits
     * and enemyCount are static and so shared across instances. The array must be non-null
     * whenever enemyCount is above zero, because the loop indexes it before it is cleared.
     */
    public void releaseImages() {
        playerSets = null;
        enemySets = null;
        secondWaveSets = null;
        tiles = null;
        collisionMap = null;
        bgImage = null;
        graphics = null;
        mapImage = null;
        commands = null;
        robotImages = null;
        weaponImages = null;
        cannonImages = null;
        wingImages = null;
        armorImages = null;
        bulletImages = null;
        highlightImage = null;
        focusImage = null;
        appearImage = null;
        markerImage = null;
        levelImage = null;
        faces = null;
        enemyImages = null;
        for (byte i = 0; i < enemyCount; i++) {
            enemyUnits[i] = null;
        }
        enemyUnits = null;
        menuLabels = null;
        targetCells = null;
        dialogLines = null;
        voidImage = null;
        scores = null;
        colHeights = null;

        System.gc();
    }

    // Карта в буфере циклически сдвинута на dirX/dirY клеток, поэтому рисуется кусками
    void drawWrappedMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // With no shift, the buffer is already in order and one plain draw is enough. The -24
        // places one spare tile of the buffer off-screen on the top and left, so partial scrolling
        // via mapScrollX/mapScrollY does not expose a gap.
        if (dirX == 0 && dirY == 0) {
            graphics.drawImage(bgImage, -24 + mapScrollX + GameCanvas.mapOffsetX, -24 + mapScrollY + GameCanvas.mapOffsetY, 0);
            return;
        }

        if (dirX == 0) {
            drawMapClipped(graphics, -24 + mapScrollX + GameCanvas.mapOffsetX, -24 + mapScrollY + GameCanvas.mapOffsetY, 24 * GameCanvas.tileCols, 24 * (GameCanvas.tileRows - dirY), 0, -24 * dirY);
            drawMapClipped(graphics, -24 + mapScrollX + GameCanvas.mapOffsetX, -24 + mapScrollY + 24 * (GameCanvas.tileRows - dirY) + GameCanvas.mapOffsetY, 24 * GameCanvas.tileCols, 24 * dirY, 0, 0);
        } else if (dirY == 0) {
            // Horizontal shift only. Example: tileCols 10, dirX 2. The first strip is 192 px
            // wide and draws the image 48 px to the left, so buffer columns 2..9 appear first. The
            // second strip is 48 px wide, starts 192 px in, and shows buffer columns 0..1.
            drawMapClipped(graphics, -24 + mapScrollX + GameCanvas.mapOffsetX, -24 + mapScrollY + GameCanvas.mapOffsetY, 24 * (GameCanvas.tileCols - dirX), 24 * GameCanvas.tileRows, -24 * dirX, 0);
            drawMapClipped(graphics, -24 + mapScrollX + 24 * (GameCanvas.tileCols - dirX) + GameCanvas.mapOffsetX, -24 + mapScrollY + GameCanvas.mapOffsetY, 24 * dirX, 24 * GameCanvas.tileRows, 0, 0);
        } else {
            // Both axes shifted: four quadrants are needed, each pairing one horizontal part with
            // one vertical part of the wrap. All four must be drawn or a rectangle of the black
            // fill stays visible.
            drawMapClipped(graphics, -24 + mapScrollX + GameCanvas.mapOffsetX, -24 + mapScrollY + GameCanvas.mapOffsetY, 24 * (GameCanvas.tileCols - dirX), 24 * (GameCanvas.tileRows - dirY), -24 * dirX, -24 * dirY);
            drawMapClipped(graphics, -24 + mapScrollX + 24 * (GameCanvas.tileCols - dirX) + GameCanvas.mapOffsetX, -24 + mapScrollY + 24 * (GameCanvas.tileRows - dirY) + GameCanvas.mapOffsetY, 24 * dirX, 24 * dirY, 0, 0);
            drawMapClipped(graphics, -24 + mapScrollX + 24 * (GameCanvas.tileCols - dirX) + GameCanvas.mapOffsetX, -24 + mapScrollY + GameCanvas.mapOffsetY, 24 * dirX, 24 * (GameCanvas.tileRows - dirY), 0, -24 * dirY);
            drawMapClipped(graphics, -24 + mapScrollX + GameCanvas.mapOffsetX, -24 + mapScrollY + 24 * (GameCanvas.tileRows - dirY) + GameCanvas.mapOffsetY, 24 * (GameCanvas.tileCols - dirX), 24 * dirY, -24 * dirX, 0);
        }
    }

    /**
     * Draws bgImage offset by (sx, sy) but only inside the given rectangle. The clip is reset to
     * the full screen afterwards so later drawing is not cut off.
     */
    private void drawMapClipped(Graphics graphics, int x, int y, int w, int h, int sx, int sy) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(bgImage, x + sx, y + sy, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The buffer holds exactly tileCols x tileRows tiles of 24 px. drawWrappedMap relies on this
     * size for its strip widths, so it must be recreated if those counts change.
     */
    private void createBuffer() {
        bgImage = Image.createImage(24 * GameCanvas.tileCols, 24 * GameCanvas.tileRows);
        graphics = bgImage.getGraphics();
    }
    byte stepIndex = 0;
    Image backgroundImage;
    Image[] sprites;
    byte optionIndex;
    boolean highlightOn;
    String message;
    int timer;
    int[] values;
    boolean confirmed;
    boolean loaded;
    boolean enemiesDefeated;
    boolean playerDefeated;
    byte direction;
    byte messageTimer;
    boolean visible;
    public static int missionReward;
    public static int previousMission;
    public static int missionWon;
    public static int newMission;

    public void update() {
        // The counter cycles through 0..48, which is 49 distinct values, and then wraps to 0.
        if (this.animFrame < 48) {
            ++this.animFrame;
        } else {
            this.animFrame = 0;
        }

        // The overlay message has top priority. It stays up for 40 frames, or until an accept or
        // back press closes it early.
        if (this.hasMessage) {
            fadeIn();
            if (this.messageTimer < 40) {
                ++this.messageTimer;
            } else {
                this.messageTimer = 0;
                this.hasMessage = false;
            }

            if (this.flags[1] > 0 || this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                this.hasMessage = false;
                this.messageTimer = 0;
                this.clearKeys();
            }
        } else if (this.awaitingResult) {
            updateState();
        } else if (this.dialogOpen) {
            handleInput();
        } else {
            // Only runs when no message overlay, pending update or open dialog is active. Those
            // three checks come first, so the phase machine is frozen while any of them holds.
            switch (this.sceneState) {
                case 0:
                    updateMovement();
                    checkBattleEnd();
                    // secondWaveCalled is set to true inside placeEnemies(), so this reinforcement step
                    // can fire at most once per battle.
                    if (this.activeEnemy == -1 && this.activePlayer == -1 && !secondWaveCalled) {
                        placeEnemies();
                    }

                    // The menu can only be opened when neither side has a selected unit.
                    if (this.flags[0] > 0 && this.activeEnemy == -1 && this.activePlayer == -1) {
                        this.sceneState = 5;
                        this.menuCursor = 0;
                        this.setMenuForMode(4);
                        this.clearKeys();
                    }

                    if (!this.enemiesDefeated && !this.playerDefeated) {
                        updateTurn();
                    }

                    if (this.playerDefeated) {
                        resetFade();
                        this.hasMessage = true;
                        this.messageLines = GameMidlet.wrapText("Миссия провалена!", GameCanvas.screenWidth - 20, GameCanvas.font);
                        this.sceneState = 9;
                        this.saveMissionResult();
                    } else if (this.enemiesDefeated) {
                        resetFade();
                        this.hasMessage = true;
                        this.messageLines = GameMidlet.wrapText("Миссия пройдена!", GameCanvas.screenWidth - 20, GameCanvas.font);
                        this.sceneState = 9;
                        this.saveMissionResult();
                    } else if (this.allIdle && this.sceneState != 2) {
                        this.beginTurn();
                    } else if (this.flags[1] > 0 && this.activePlayer == -1 && halfTurn % 2 == 0) {
                        this.dialogOpen = true;
                        this.delay = 0;
                        this.clearKeys();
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
                    this.sceneState = 2;
                    this.loadDialog(this.firstDialogId);
                    break;
                case 4:
                    // A turn banner starts at resetFade() colours and adds 10 per frame until each
                    // channel reaches 245. From 41/52/99, red needs 21 steps to reach 251, green
                    // 20 steps and blue 15. Input is ignored for those first 21 frames.
                    if (textRed >= 245 && textGreen >= 245 && textBlue >= 245) {
                        if (this.flags[0] > 0 || this.flags[1] > 0 || this.flags[18] > 0 || this.flags[11] > 0) {
                            this.sceneState = 0;
                            this.allIdle = false;
                            // When play resumes, the camera is pointed back at the first party
                            // member.
                            this.updateDistances(playerUnits[0].tileX, playerUnits[0].tileY);
                            if (screen.midlet.musicEnabled) {
                                screen.sound.playTrack((byte) 0);
                            }

                            this.clearKeys();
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
                        this.sceneState = 0;
                        this.clearKeys();
                    }

                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        resetFade();
                        // The menu entries map to states by position: 0 to end turn (6), 1 to the
                        // objective text (7), 2 to sound (11), 3 to the setting toggle (12), 4 to
                        // save (13), 5 to load (14) and 6 to the main menu (8). The entry count is
                        // labelCount.
                        switch (this.menuCursor) {
                            case 0:
                                this.sceneState = 6;
                                this.message = "Конец хода?";
                                this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                                break;
                            case 1:
                                this.sceneState = 7;
                                this.message = "Цель миссии: ликвидация всех врагов. Миссия провалена: Убиты все ваши герои.";
                                this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                                break;
                            case 2:
                                this.sceneState = 11;
                                break;
                            case 3:
                                this.sceneState = 12;
                                break;
                            case 4:
                                this.sceneState = 13;
                                GameCanvas.deviceInfo = new DeviceInfo();
                                this.message = "Перезаписать сохранение игры?";
                                this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                                break;
                            case 5:
                                this.sceneState = 14;
                                GameCanvas.deviceInfo = new DeviceInfo();
                                this.message = "Независимо от наличия или отсутствия следующего игрового архива?";
                                this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                                break;
                            case 6:
                                this.sceneState = 8;
                                this.message = "В главное меню игры?";
                                this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                        }

                        this.clearKeys();
                    }

                    if (this.flags[2] > 0 || this.flags[8] > 0) {
                        if (this.menuCursor == 0) {
                            // Moving up from the first entry wraps the cursor to the last entry,
                            // labelCount - 1.
                            this.menuCursor = (byte) (this.labelCount - 1);
                        } else {
                            --this.menuCursor;
                        }

                        this.clearKeys();
                    }

                    if (this.flags[3] > 0 || this.flags[14] > 0) {
                        // Moving down from the last entry wraps the cursor back to 0.
                        if (this.menuCursor == this.labelCount - 1) {
                            this.menuCursor = 0;
                        } else {
                            ++this.menuCursor;
                        }

                        this.clearKeys();
                    }
                    break;
                case 6:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        // The accept press only raises a request here. The turn itself ends
                        // elsewhere, once play is back in state 0.
                        this.confirmed = true;
                        this.sceneState = 0;
                        this.clearKeys();
                    }

                    if (this.flags[1] > 0) {
                        this.sceneState = 5;
                        this.clearKeys();
                    }
                    break;
                case 7:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0 || this.flags[1] > 0) {
                        this.sceneState = 5;
                        this.clearKeys();
                    }
                    break;
                case 8:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        if (screen.midlet.musicEnabled) {
                            screen.sound.stop((byte) 0);
                        }

                        screen.pendingAction = 1;
                        this.clearKeys();
                    }

                    if (this.flags[1] > 0) {
                        this.sceneState = 5;
                        this.clearKeys();
                    }
                    break;
                case 9:
                    // Winning mission 10 goes to the ending text (state 17) instead of the result
                    // screen. halfTurn parity tells which side's track is current.
                    if (dataId == 10 && this.enemiesDefeated) {
                        if (halfTurn % 2 == 0) {
                            if (screen.midlet.musicEnabled) {
                                screen.sound.playTrack((byte) 0);
                            }
                        } else if (screen.midlet.musicEnabled) {
                            screen.sound.playTrack((byte) 1);
                        }

                        this.sceneState = 17;
                        this.messageLines = GameMidlet.wrapText("Благодаря неустанным усилиям, вы, наконец, победить врага и защитили Землю, ваше имя будет навсегда запомнено!", GameCanvas.screenWidth - 20, GameCanvas.font);
                    } else {
                        // Odd halfTurn values stop track 0 and even values stop track 1. This follows
                        // the parity that beginTurn() used to choose the track.
                        if (halfTurn % 2 == 0) {
                            if (screen.midlet.musicEnabled) {
                                screen.sound.stop((byte) 0);
                            }
                        } else if (screen.midlet.musicEnabled) {
                            screen.sound.stop((byte) 1);
                        }

                        if (dataId == 100) {
                            GameCanvas.resultType = 2;
                            screen.pendingAction = 10;
                        } else {
                            // missionReward is reused here to hold the total reward for the result
                            // screen.
                            missionReward = 0;
                            missionWon = 0;
                            GameCanvas.resultType = 0;
                            screen.pendingAction = 10;

                            // Collect the reward of every fallen party member and reset the party for the next mission
                            for (byte index = 0; index < partySize; ++index) {
                                // Only fallen members (status 50) add a reward. Each share is
                                // cost * bonusPercent(level / 3) / 100 in integer
                                // arithmetic. For example, a level 7 unit uses bonusPercent(2); if
                                // that returned 110 and cost were 150, the unit would add
                                // 165.
                                if (playerUnits[index].state == 50) {
                                    missionReward += playerUnits[index].cost * MathUtil.bonusPercent(playerUnits[index].level / 3) / 100;
                                }

                                // Every member is reset to status -1 and has its rating
                                // recomputed, whether it survived or fell.
                                playerUnits[index].state = -1;
                                playerUnits[index].rating = MathUtil.computeRating(playerUnits[index]);
                            }

                            previousMission = dataId;
                            // The later assignments take precedence: a defeat forces 0, and
                            // mission 0 always ends with 1.
                            if (this.enemiesDefeated) {
                                missionWon = 1;
                            }

                            if (this.playerDefeated) {
                                missionWon = 0;
                            }

                            if (dataId == 0) {
                                missionWon = 1;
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
                        screen.midlet.musicEnabled = !screen.midlet.musicEnabled;
                        if (screen.midlet.musicEnabled) {
                            screen.sound.playTrack((byte) 0);
                        } else {
                            screen.sound.stop((byte) 0);
                        }

                        this.clearKeys();
                    }

                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0 || this.flags[1] > 0) {
                        this.sceneState = 5;
                        this.clearKeys();
                    }
                    break;
                case 12:
                    fadeIn();
                    if (this.flags[2] > 0 || this.flags[8] > 0 || this.flags[3] > 0 || this.flags[14] > 0) {
                        // The setting only ever holds 0 or 1, and each press flips it.
                        if (GameCanvas.animationMode == 0) {
                            GameCanvas.animationMode = 1;
                        } else {
                            GameCanvas.animationMode = 0;
                        }

                        this.clearKeys();
                    }

                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0 || this.flags[1] > 0) {
                        this.sceneState = 5;
                        this.clearKeys();
                    }
                    break;
                case 13:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        // Going to state 18 first gives one frame in which the saving text is
                        // current before state 15 performs the save.
                        this.sceneState = 18;
                        this.message = "Сохранение...";
                        this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                        this.clearKeys();
                    }

                    if (this.flags[1] > 0) {
                        this.sceneState = 5;
                        // Backing out drops the slot that was created when this prompt was opened.
                        GameCanvas.deviceInfo = null;
                        this.clearKeys();
                    }
                    break;
                case 14:
                    fadeIn();
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        this.sceneState = 16;
                        this.clearKeys();
                    }

                    if (this.flags[1] > 0) {
                        this.sceneState = 5;
                        GameCanvas.deviceInfo = null;
                        this.clearKeys();
                    }
                    break;
                case 15:
                    // Relies on deviceInfo having been created in menu entry 4. State 15 is only
                    // reached through 13 and then 18.
                    GameCanvas.deviceInfo.save();
                    this.message = "Сохранено!";
                    this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
                    this.hasMessage = true;
                    this.sceneState = 5;
                    break;
                case 16:
                    this.setLoadProgress(0);
                    this.reload();
                    GameCanvas.deviceInfo = null;
                    break;
                case 17:
                    if (this.flags[1] > 0 || this.flags[11] > 0 || this.flags[18] > 0 || this.flags[0] > 0) {
                        screen.pendingText = "Поздравляем! Вы прошли все миссии и спасли Землю. Спасибо за игру!";
                        screen.pendingAction = 8;
                        this.clearKeys();
                    }
                    break;
                case 18:
                    this.sceneState = 15;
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
            if (dataId == 0 || dataId == 11 && !MenuScreen.isSideCleared("11") || dataId == 12 && !MenuScreen.isSideCleared("12") || dataId == 13 && !MenuScreen.isSideCleared("13") || dataId == 14 && !MenuScreen.isSideCleared("14") || dataId == 15 && !MenuScreen.isSideCleared("15")) {
                newMission = 1;
            }
        }

        if (dataId == 100) {
            MenuScreen.storyAhead.removeElement("0");
        } else if (dataId == 0) {
            MenuScreen.storyCleared.addElement("1");
            MenuScreen.storyAhead.removeElement("1");
        } else if (dataId > 1 && dataId < 11) {
            if (this.enemiesDefeated) {
                MenuScreen.storyCleared.addElement("" + dataId);
                MenuScreen.storyAhead.removeElement("" + dataId);
            }
        } else if (dataId < 40 && this.enemiesDefeated && !MenuScreen.isSideCleared("" + dataId)) {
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
            if (playerUnits[index].state != -1 && playerUnits[index].state != 50) {
                this.playerDefeated = false;
            }
        }

        for (index = 0; index < enemyCount; ++index) {
            if (enemyUnits[index].state != -1 && enemyUnits[index].state != 50) {
                this.enemiesDefeated = false;
            }
        }

        if (!secondWaveCalled) {
            this.enemiesDefeated = false;
        }

    }

    /**
     * The enemies below firstWaveCount form the first group. Once that group, or the unit at
     * secondTurnId, is down (status 50), the remaining enemies are moved off occupied cells. The
     * rally dialog then starts in state 2.
     */
    private void placeEnemies() {
        boolean allDown = true;
        if (this.secondTurnId == -1) {
            byte enemySlot;
            for (enemySlot = 0; enemySlot < this.firstWaveCount; ++enemySlot) {
                if (enemyUnits[enemySlot].state != 50) {
                    allDown = false;
                }
            }

            if (allDown) {
                secondWaveCalled = true;

                // Move each remaining enemy off an occupied cell onto a free one nearby
                for (enemySlot = this.firstWaveCount; enemySlot < enemyCount; ++enemySlot) {
                    int found = 0;
                    int attempts = 1;
                    if (this.isOccupied(enemyUnits[enemySlot].tileX, enemyUnits[enemySlot].tileY)) {
                        do {
                            if (found != 0) {
                                break;
                            }

                            for (byte x = (byte) (enemyUnits[enemySlot].tileX - attempts); found == 0 && x <= enemyUnits[enemySlot].tileX + attempts; ++x) {
                                for (byte y = (byte) (enemyUnits[enemySlot].tileY - attempts); y <= enemyUnits[enemySlot].tileY + attempts; ++y) {
                                    // Only interior cells qualify: x from 2 to mapWidth - 2 and y
                                    // from 2 to mapHeight - 2. At most 49 passes are made before
                                    // the search gives up.
                                    if (x > 1 && x < this.mapWidth - 1 && y > 1 && y < this.mapHeight - 1 && !this.isOccupied(x, y)) {
                                        enemyUnits[enemySlot].tileX = x;
                                        enemyUnits[enemySlot].tileY = y;
                                        found = 1;
                                        break;
                                    }
                                }
                            }
                        } while (++attempts < 50);
                    }
                }

                this.loadDialog(this.rallyIndex);
                this.sceneState = 2;
            }
        } else {
            byte enemySlot;
            if (enemyUnits[this.secondTurnId].state == 50) {
                secondWaveCalled = true;
                for (enemySlot = this.firstWaveCount; enemySlot < enemyCount; ++enemySlot) {
                    int found = 0;
                    int attempts = 1;
                    if (this.isOccupied(enemyUnits[enemySlot].tileX, enemyUnits[enemySlot].tileY)) {
                        do {
                            if (found != 0) {
                                break;
                            }

                            for (byte x = (byte) (enemyUnits[enemySlot].tileX - attempts); found == 0 && x <= enemyUnits[enemySlot].tileX + attempts; ++x) {
                                for (byte y = (byte) (enemyUnits[enemySlot].tileY - attempts); y <= enemyUnits[enemySlot].tileY + attempts; ++y) {
                                    if (x > 1 && x < this.mapWidth - 1 && y > 1 && y < this.mapHeight - 1 && !this.isOccupied(x, y)) {
                                        enemyUnits[enemySlot].tileX = x;
                                        enemyUnits[enemySlot].tileY = y;
                                        found = 1;
                                        break;
                                    }
                                }
                            }
                        } while (++attempts < 50);
                    }
                }

                this.loadDialog(this.rallyIndex);
                this.sceneState = 2;
            }
        }

    }

    /**
     * Units with status -1 or 50 do not block a cell.
     */
    boolean isOccupied(int col, int row) {
        for (byte index = 0; index < partySize; ++index) {
            if (playerUnits[index].tileX == col && playerUnits[index].tileY == row && playerUnits[index].state != -1 && playerUnits[index].state != 50) {
                return true;
            }
        }

        for (byte enemySlot = 0; enemySlot < enemyCount; ++enemySlot) {
            if (enemyUnits[enemySlot].tileX == col && enemyUnits[enemySlot].tileY == row && enemyUnits[enemySlot].state != -1 && enemyUnits[enemySlot].state != 50) {
                return true;
            }
        }

        return false;
    }

    /**
     * Odd halfTurn values start the player's turn: enemies in status 14 return to 0, track 0 plays,
     * and the camera goes to the first ready party member. Even values start the other side's turn
     * with track 1. The turn number shown is halfTurn / 2 + 1, so halfTurn 3 shows 2. halfTurn is incremented
     * afterwards, so the next call takes the other branch.
     */
    private void beginTurn() {
        byte index;
        if (halfTurn % 2 != 0) {
            for (index = 0; index < enemyCount; ++index) {
                if (enemyUnits[index].state == 14) {
                    enemyUnits[index].state = 0;
                }
            }

            this.messageLines = GameMidlet.wrapText(" Наш ход " + (halfTurn / 2 + 1) + " Переход ", GameCanvas.screenWidth - 20, GameCanvas.font);
            this.actionPending = false;
            if (screen.midlet.musicEnabled) {
                screen.sound.stop((byte) 1);
                screen.sound.playTrack((byte) 0);
            }

            for (index = 0; index < partySize; ++index) {
                if (playerUnits[index].state == 0) {
                    this.updateDistances(playerUnits[index].tileX, playerUnits[index].tileY);
                    break;
                }
            }
        } else {
            for (index = 0; index < partySize; ++index) {
                if (playerUnits[index].state == 14) {
                    playerUnits[index].state = 0;
                }
            }

            this.messageLines = GameMidlet.wrapText("Ход " + (halfTurn / 2 + 1) + " Переход ", GameCanvas.screenWidth - 20, GameCanvas.font);
            this.actionPending = true;
            if (screen.midlet.musicEnabled) {
                screen.sound.stop((byte) 0);
                screen.sound.playTrack((byte) 1);
            }
        }

        resetFade();
        ++halfTurn;
        this.sceneState = 4;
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
            this.cursorMoved = true;
            this.cursorTimer = 24;
        }

    }

  /** Блок данных */
  byte[]              speakerHeads;
  

  /**
   * Обновление движения камеры
   */
  void updateMovement()
  {
    /** Запуск движения при удержании клавиш */
    if (!cursorMoved && !actionPending && downFrames == 0 && leftFrames == 0 && upFrames == 0 && rightFrames == 0)
    {
      // Held keys start a new cell move only when every counter is idle, so a new step never
      // overlaps one in progress.
      if ((flags[3] > 0) || (flags[14] > 0))
      {
        /** Непрерывное перемещение вверх */
        if (stepsDown < 1 && stepsRight == 0 && stepsLeft == 0 && stepsUp == 0)
        {
          // 24 / cursorTimer is the number of frames one cell move takes; with the default
          // cursorTimer of 6 it is 4 frames, each moving 3 sub-steps of 2 px, 24 px in all.
          downFrames       = (byte) (24 / cursorTimer);
        }
      }
      else if ((flags[2] > 0) || (flags[8] > 0))
      {
        /** Непрерывное перемещение влево */
        if (stepsUp < 1 && stepsRight == 0 && stepsLeft == 0 && stepsDown == 0)
        {
          upFrames          = (byte) (24 / cursorTimer);
        }

      }
      else if ((flags[5] > 0) || (flags[12] > 0))
      { // //////////////////////непрерыветное перемещение курсора вправо(движение
      // курсора,но не установка его)
        if (stepsRight < 1 && stepsDown == 0 && stepsLeft == 0 && stepsUp == 0)
        {
          rightFrames         = (byte) (24 / cursorTimer);
        }

      }
      else if ((flags[4] > 0) || (flags[10] > 0))
      {
        ///////////////////////////////////////////непрерывное перемещение вниз
        if (stepsLeft < 1 && stepsRight == 0 && stepsDown == 0 && stepsUp == 0)
        {
          leftFrames         = (byte) (24 / cursorTimer);
        }
      }
    }

    /** Движение курсора */
    if (cursorMoved)
    {
      /** Остановка курсора */
      if (dyPositive == 0 && dxNegative == 0 && dyNegative == 0 && dxPositive == 0)
      {
        cursorTimer = 6;

        cursorMoved = false;
      }

      /** Начало движения курсора */
      /** Перемещение вверх */
      if (downFrames == 0 && dyPositive > 0)
      {
        downFrames = (byte) (24 / cursorTimer);
      }

      /** Перемещение вниз */
      if (leftFrames == 0 && dxNegative > 0)
      {
        leftFrames = (byte) (24 / cursorTimer);
      }

      /** Перемещение влево */
      if (upFrames == 0 && dyNegative > 0)
      {
        upFrames    = (byte) (24 / cursorTimer);
      }

      /** Перемещение вправо */
      if (rightFrames == 0 && dxPositive > 0)
      {
        rightFrames = (byte) (24 / cursorTimer);
      }

      if (downFrames > 0)
      {
        downFrames--;

        stepsDown++;

        if (downFrames == 0)
        {
          dyPositive--;
        }
      }

      if (leftFrames > 0)
      {
        leftFrames--;

        stepsLeft++;

        if (leftFrames == 0)
        {
          dxNegative--;
        }
      }

      if (upFrames > 0)
      {
        upFrames--;

        stepsUp++;

        if (upFrames == 0)
        {
          dyNegative       -= 1;
        }
      }

      if (rightFrames > 0)
      {
        rightFrames--;

        stepsRight++;

        if (rightFrames == 0)
        {
          dxPositive         -= 1;
        }
      }
    }
    else if (downFrames > 0)
    {
      /** Непрерывное движение курсора вверх */
      downFrames--;

      stepsDown++;
    }
    else if (leftFrames > 0)
    {
      /** Непрерывное движение курсора вниз */
      leftFrames--;

      stepsLeft++;
    }
    else if (upFrames > 0)
    { /** Непрерывное движение курсора влево */
      upFrames--;

      stepsUp++;
    }
    else if (rightFrames > 0)
    { /////////непрерывное движение курсора вправо(прокрутка месности,но не
      // курсора)
      rightFrames--;

      stepsRight++;
    }

    /**
     * Каждый проход сдвигает прокрутку на 2 пикселя; когда счётчик подшагов доходит до 12 или -12,
     * позиция на карте меняется на одну клетку
     */
    for (byte step = 0; step < cursorTimer / 2; step++)
    {
      if (stepsDown > 0)
      {
        /** В среднем секторе, где прокручивается изображение */
        if (baseY < mapHeight - halfRows - 3 && baseY >= halfRows + 2)
        {
          subStepY++;

          // Twelve 2 px sub-steps make one 24 px tile, after which the cell index advances and the
          // pixel offset resets.
          if (subStepY == 12)
          {
            subStepY = 0;

            // lastBaseY is set before the increment so the check at the end of the loop sees the
            // cell change and draws the new strip; the edge bands set it after, so no strip is
            // drawn there.
            lastBaseY = baseY;

            baseY++;

            mapScrollY    = 0;
          }
          else
          {
            mapScrollY       -= 2;
          }

          /** Проверка завершения движения */
          if (step == (cursorTimer / 2) - 1)
          {
            stepsDown--;
          }
        }

        /** У дальнего края карты, где изображение больше не перемещается */
        else if (baseY >= mapHeight - halfRows - 3 && baseY < mapHeight - 3)
        {
          subStepY++;

          if (subStepY == 12)
          {
            subStepY = 0;

            baseY++;

            lastBaseY  = baseY;

            cursorY += 2;
          }
          else
          {
            cursorY += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsDown--;
          }
        }

        /** У начала карты, где изображение больше не перемещается */
        else if (baseY < halfRows + 2 && baseY > 1)
        {
          subStepY++;

          if (subStepY == 12)
          {
            subStepY = 0;

            baseY++;

            lastBaseY  = baseY;

            cursorY += 2;
          }
          else
          {
            cursorY += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsDown--;
          }
        }
        else
        {
          if (step == (cursorTimer / 2) - 1)
          {
            stepsDown--;
          }
        }
      }

      if (stepsUp > 0)
      {
        /** У дальнего края карты, где изображение больше не перемещается */
        if (baseY > mapHeight - halfRows - 3 && baseY <= mapHeight - 3)
        {
          subStepY--;

          if (subStepY == -12)
          {
            subStepY = 0;

            baseY--;

            lastBaseY  = baseY;

            cursorY -= 2;
          }
          else
          {
            cursorY -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsUp--;
          }
        }

        else if (baseY > halfRows + 2)
        {
          subStepY--;

          if (subStepY == -12)
          {
            subStepY = 0;

            lastBaseY = baseY;

            baseY--;

            mapScrollY    = 0;
          }
          else
          {
            mapScrollY += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsUp--;
          }
        }

        /** У начала карты, где изображение больше не перемещается*/
        else if (baseY > 2)
        {
          subStepY--;

          if (subStepY == -12)
          {
            subStepY = 0;

            baseY--;

            lastBaseY  = baseY;

            cursorY -= 2;
          }
          else
          {
            cursorY -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsUp--;
          }
        }
        else
        {
          if (step == (cursorTimer / 2) - 1)
          {
            stepsUp--;
          }
        }
      }

      if (stepsRight > 0)
      {
        /** У дальнего края карты, где изображение больше не перемещается */
        if (baseX < mapWidth - 3 && baseX >= mapWidth - halfCols - 3)
        {
          // Moves along baseX count subStepX down to -12 for an increase and up to 12 for a
          // decrease, the opposite sign convention to subStepY.
          subStepX--;

          if (subStepX == -12)
          {
            subStepX   = 0;

            baseX++;

            lastBaseX  = baseX;

            cursorX += 2;
          }
          else
          {
            cursorX += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsRight--;
          }

        }

        /** В средней части, где прокручивается изображение */
        else if (baseX < mapWidth - halfCols - 2 && baseX >= halfCols + 2)
        {
          subStepX--;

          if (subStepX == -12)
          {
            subStepX    = 0;

            lastBaseX = baseX;

            baseX++;

            mapScrollX    = 0;
          }
          else
          {
            mapScrollX -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsRight--;
          }

        }

        /** У начала карты, где изображение больше не перемещается */
        else if (baseX > 1 && baseX < halfCols + 2)
        {
          subStepX--;

          if (subStepX == -12)
          {
            subStepX    = 0;

            baseX++;

            lastBaseX  = baseX;

            cursorX += 2;
          }
          else
          {
            cursorX += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsRight--;
          }

        }
        else
        {
          if (step == (cursorTimer / 2) - 1)
          {
            stepsRight--;
          }
        }
      }

      if (stepsLeft > 0)
      {
        /** У дальнего края карты, где изображение больше не перемещается*/
        if (baseX > mapWidth - halfCols - 3 && baseX < mapWidth - 2)
        {
          subStepX++;

          if (subStepX == 12)
          {
            subStepX   = 0;

            baseX--;

            lastBaseX  = baseX;

            cursorX -= 2;
          }
          else
          {
            cursorX -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsLeft--;
          }

        }

        else if (baseX > halfCols + 2)
        {
          subStepX++;

          if (subStepX == 12)
          {
            subStepX    = 0;

            lastBaseX = baseX;

            baseX--;

            mapScrollX    = 0;
          }
          else
          {
            mapScrollX += 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsLeft--;
          }

        }
        /** У начала карты, где изображение больше не перемещается */
        else if (baseX > 2)
        {
          subStepX++;

          if (subStepX == 12)
          {
            subStepX   = 0;

            baseX--;

            lastBaseX  = baseX;

            cursorX -= 2;
          }
          else
          {
            cursorX -= 2;
          }

          if (step == (cursorTimer / 2) - 1)
          {
            stepsLeft--;
          }

        }
        else
        {
          if (step == (cursorTimer / 2) - 1)
          {
            stepsLeft--;
          }
        }
      }

      /** Дорисовка полос при смене клетки */
      if ((baseY != lastBaseY) || (baseX != lastBaseX))
      {
        drawScrollStep(baseY, baseX, lastBaseY, lastBaseX);

        lastBaseY = baseY;

        lastBaseX = baseX;
      }
    }
  }

  public void clearKeys()
  {

    for (byte i = 0; i <= 19; i++)
    {
      // Clears the first twenty key flags; updateMovement treats any value above 0 as held.
      flags[i] = -1;
    }

  }

  private void drawScrollStep(byte row, byte col, byte lastRow, byte lastCol)
  {

    int diagonal = -1;

    // Diagonal changes draw one row strip and one column strip; the row index is shifted by one
    // so the strip lines up with the old row.
    if (col - lastCol < 0 && row - lastRow < 0)
    {
      diagonal = 4;
    }
    else if (col - lastCol > 0 && row - lastRow < 0)
    {
      diagonal = 5;
    }
    else if (col - lastCol < 0 && row - lastRow > 0)
    {
      diagonal = 6;
    }
    else if (col - lastCol > 0 && row - lastRow > 0)
    {
      diagonal = 7;
    }

    switch (diagonal)
    {

      case 4:

        drawLeftStrip(graphics, col, (byte) (row + 1));

        drawUpStrip(graphics, col, row);

        break;

      case 5:

        drawRightStrip(graphics, col, (byte) (row + 1));

        drawUpStrip(graphics, col, row);

        break;

      case 6:

        drawLeftStrip(graphics, col, (byte) (row - 1));

        drawDownStrip(graphics, col, row);

        break;

      case 7:

        drawRightStrip(graphics, col, (byte) (row - 1));

        drawDownStrip(graphics, col, row);

        break;
    }

    // Straight moves are used only when no diagonal case matched; with no change at all nothing is
    // drawn.
    if (diagonal < 4 || diagonal > 7)
    {

      int straight;

      if (col - lastCol > 0)
      {
        straight = 1;
      }
      else if (col - lastCol < 0)
      {
        straight = 3;
      }
      else if (row - lastRow > 0)
      {
        straight = 2;
      }
      else if (row - lastRow < 0)
      {
        straight = 0;
      }
      else
      {
        straight = -1;
      }

      switch (straight)
      {

        case 0:

          drawUpStrip(graphics, col, row);

          break;

        case 1:

          drawRightStrip(graphics, col, row);

          break;

        case 2:

          drawDownStrip(graphics, col, row);

          break;

        case 3:

          drawLeftStrip(graphics, col, row);

          break;
      }

    }

  }

  private void drawRightStrip(Graphics graphics, byte column, byte row)
  {

    int     rowsAbove = 0;

    int     stripPos = 0;

    // Near either map edge the strip starts at a different source row so it matches the pinned
    // viewport; rowsAbove is how many rows above row the first drawn tile lies.
    if (row > 0 && row < halfRows + 2)
    {
      rowsAbove = row;
    }
    else if (row < mapHeight && row > mapHeight - halfRows - 3)
    {
      rowsAbove = row - mapHeight + GameCanvas.tileRows;
    }
    else
    {
      rowsAbove = halfRows + 2;
    }

    // The screen buffer is a ring: drawing starts at the ring offset dirY, wraps to row 0, and
    // dirX then moves to the next column slot.
    for (byte k = dirY; k < GameCanvas.tileRows; k++)
    {
      drawTile(graphics, 24 * dirX, 24 * k, tiles[column + halfCols + 2][row - rowsAbove + stripPos], column + halfCols + 2,
          row - rowsAbove + stripPos);
      stripPos++;
    }

    for (byte j = 0; j < dirY; j++)
    {
      drawTile(graphics, 24 * dirX, 24 * j, tiles[column + halfCols + 2][row - rowsAbove + stripPos], column + halfCols + 2,
          row - rowsAbove + stripPos);
      stripPos++;
    }
    // dirX wraps within 0..tileCols-1 so the ring never writes past the visible grid.
    if (dirX > (GameCanvas.tileCols) - 2)
    {
      dirX = 0;
    }
    else
    {
      dirX++;
    }
  }

  /**
   * Левая полоса для прокрутки
   */
  private void drawLeftStrip(Graphics graphics, byte column, byte row)
  {

    int     rowsAbove = 0;

    int     stripPos = 0;

    if (row > 0 && row <= halfRows + 1)
    {
      rowsAbove = row;
    }
    else if (row < mapHeight && row >= mapHeight - halfRows - 2)
    {
      rowsAbove = row - mapHeight + GameCanvas.tileRows;
    }
    else
    {
      rowsAbove = halfRows + 2;
    }

    for (byte k = dirY; k < GameCanvas.tileRows; k++)
    {
      if (dirX == 0)
      {
        drawTile(graphics, 24 * (GameCanvas.tileCols - 1), 24 * k, tiles[column - halfCols - 2][row - rowsAbove + stripPos], column - halfCols - 2, row - rowsAbove
            + stripPos);
      }
      else
      {
        drawTile(graphics, 24 * (dirX - 1), 24 * k, tiles[column - halfCols - 2][row - rowsAbove + stripPos], column - halfCols - 2, row - rowsAbove
            + stripPos);
      }
      stripPos++;
    }
    for (byte j = 0; j < dirY; j++)
    {
      if (dirX == 0)
      {
        drawTile(graphics, 24 * (GameCanvas.tileCols - 1), 24 * j, tiles[column - halfCols - 2][row - rowsAbove + stripPos], column - halfCols - 2, row - rowsAbove
            + stripPos);
      }
      else
      {
        drawTile(graphics, 24 * (dirX - 1), 24 * j, tiles[column - halfCols - 2][row - rowsAbove + stripPos], column - halfCols - 2, row - rowsAbove
            + stripPos);
      }
      stripPos++;
    }

    // Moving left takes a slot back, wrapping 0 to tileCols-1, the inverse of drawRightStrip.
    if (dirX < 1)
    {
      dirX = (byte) ((GameCanvas.tileCols) - 1);
    }
    else
    {
      dirX--;
    }

  }

  /**
   * Верхняя полоса для прокрутки
   */
  private void drawUpStrip(Graphics graphics, byte column, byte row)
  {

    int     colsLeft = 0;

    int     stripPos = 0;

    if (column > 0 && column <= halfCols + 1)
    {
      colsLeft = column;
    }
    else if (column < mapWidth && column >= mapWidth - halfCols - 2)
    {
      colsLeft = column - mapWidth + GameCanvas.tileCols;
    }
    else
    {
      colsLeft = halfCols + 2;
    }

    // Horizontal strips go along the ring from dirX, then wrap, so tiles map to the right screen
    // columns.
    for (byte k = dirX; k < GameCanvas.tileCols; k++)
    {
      if (dirY == 0)
      {
        drawTile(graphics, k * 24, (GameCanvas.tileRows - 1) * 24, tiles[column - colsLeft + stripPos][row - halfRows - 2], column - colsLeft + stripPos, row - halfRows
            - 2);
      }
      else
      {
        drawTile(graphics, k * 24, (dirY - 1) * 24, tiles[column - colsLeft + stripPos][row - halfRows - 2], column - colsLeft + stripPos, row - halfRows
            - 2);
      }
      stripPos++;
    }
    for (byte j = 0; j < dirX; j++)
    {
      if (dirY == 0)
      {
        drawTile(graphics, j * 24, (GameCanvas.tileRows - 1) * 24, tiles[column - colsLeft + stripPos][row - halfRows - 2], column - colsLeft + stripPos, row - halfRows
            - 2);
      }
      else
      {
        drawTile(graphics, j * 24, (dirY - 1) * 24, tiles[column - colsLeft + stripPos][row - halfRows - 2], column - colsLeft + stripPos, row - halfRows
            - 2);
      }
      stripPos++;
    }
    if (dirY < 1)
    {
      dirY = (byte) ((GameCanvas.tileRows) - 1);
    }
    else
    {
      dirY--;
    }
  }

  /**
   * Нижняя полоса для прокрутки
   */
  
  private void drawDownStrip(Graphics graphics, byte column, byte row)
  {
    int     colsLeft = 0;

    int     stripPos = 0;

    if (column > 0 && column <= halfCols + 1)
    {
      colsLeft = column;
    }
    else if (column < mapWidth && column >= mapWidth - halfCols - 2)
    {
      colsLeft = column - mapWidth + GameCanvas.tileCols;
    }
    else
    {
      colsLeft = halfCols + 2;
    }

    for (byte k = dirX; k < GameCanvas.tileCols; k++)
    {
      drawTile(graphics, k * 24, dirY * 24, tiles[column - colsLeft + stripPos][row + halfRows + 2], column - colsLeft + stripPos, row + halfRows + 2);
      stripPos++;
    }
    for (byte j = 0; j < dirX; j++)
    {
      drawTile(graphics, j * 24, dirY * 24, tiles[column - colsLeft + stripPos][row + halfRows + 2], column - colsLeft + stripPos, row + halfRows + 2);
      stripPos++;
    }
    if (dirY > (GameCanvas.tileRows) - 2)
    {
      dirY = 0;
    }
    else
    {
      dirY++;
    }
  }

  private void drawTile(Graphics graphics, int x, int y, int tile, int col, int row)
  {
    // Клетка со значением 99 не рисуется
    if (tile != 99)
    {
      GameMidlet.drawFrame(graphics, mapImage, x, y, 24, 24, tile);
    }
  }

  public static BattleScene getInstance(GameCanvas gameCanvas)
  {
    // Lazy single instance; later calls ignore gameCanvas and return the first scene.
    if (instance == null)
    {
      instance = new BattleScene(gameCanvas);
    }
    return instance;
  }

  private void redrawViewport(byte row, byte col)
  {

    // The centre is clamped so the viewport of tileCols by tileRows cells stays within the tiles
    // array at both ends.
    if (row < halfRows +2)
    {
      row = (byte) (halfRows + 2);
    }
    if (row >= mapHeight - halfRows - 3)
    {
      row = (byte) (mapHeight - halfRows - 3);
    }
    if (col < halfCols + 2)
    {
      col = (byte) (halfCols + 2);
    }
    if (col >= mapWidth - halfCols - 3)
    {
      col = (byte) (mapWidth - halfCols - 3);
    }

    graphics.setClip(0, 0, 24 * GameCanvas.tileCols, 24 * GameCanvas.tileRows);

    for (byte i = 0; i < GameCanvas.tileCols; i++)
    {
      for (byte j = 0; j < GameCanvas.tileRows; j++)
      {
        // The two -2 offsets put the top-left visible tile halfCols+2 and halfRows+2 cells before
        // the centre.
        drawTile(graphics, 24 * i, 24 * j, tiles[col - halfCols + i - 2][row - halfRows + j - 2], col - halfCols + i - 2, row
            - halfRows + j - 2);

        // The clip is reset after every tile because drawFrame may narrow it to draw one frame.
        graphics.setClip(0, 0, 24 * GameCanvas.tileCols, 24 * GameCanvas.tileRows);
      }
    }

  }

  public String readTextFile(String path)
  {

    // The empty string is returned when the resource is missing or reading fails.
    String text = "";

    InputStream in = null;

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    DataOutputStream dataStream = new DataOutputStream(byteStream);

    byte[] buf = new byte[1024];

    try
    {
      int count;

      in = this.getClass().getResourceAsStream(path);

      if (in != null)
      {

        while ((count = in.read(buf)) > 0)
        {
          dataStream.write(buf, 0, count);
        }

        byte[] bytes = byteStream.toByteArray();

        // The bytes are decoded as UTF-8 only after the whole stream is read, so a multi-byte
        // character is never split between buffers.
        text = new String(bytes, "UTF-8");

        in.close();

      }

      dataStream.close();

      byteStream.close();

    }
    catch (Exception e)
    {
      System.out.println("getTextByUTF Error:" + e.toString());
    } 
    finally
    {
      in = null;

      byteStream = null;

      dataStream = null;
    }

    return text;

  }

  Image loadTintedImage(String path, int mode, int colorIndex)
  {

    int alphaOffset = 0;

    int[] palette = {
        0x10000000, 0x20000000, 0x30000000, 0x40000000, 0x50000000, 0x60000000, 0x70000000, 0x80000000, 0x90000000,
        0xA0000000, 0xB0000000, 0xC0000000, 0xD0000000, 0xE0000000, 0xF0000000, 0xFF000000 };

    switch (mode)
    {
      case 0:

        // Mode 0 applies one alpha offset to the whole image, so colorIndex must be 0..15 or the
        // palette lookup throws before the try block.
        alphaOffset = palette[colorIndex];

        break;

    }

    try
    {

      Image img = Image.createImage(path);

      int height = img.getHeight();

      int width = img.getWidth();

      int[] pixels = new int[width * height];

      img.getRGB(pixels, 0, width, 0, 0, width, height);

      switch (mode)
      {

        case 0:

          int x = pixels.length;

          for (int i = 0; i < x; i++)
          {
            // Opaque magenta is the key colour; clearing its alpha byte makes those pixels fully
            // transparent in the RGB image.
            if (pixels[i] == 0xFFFF00FF)
            {
              pixels[i] &= 0xFFFFFF;
            }
            else
            {
              // Adding to the packed ARGB value changes only the alpha byte as long as it does not
              // carry past bit 31; with source alpha 0xFF any non-zero palette entry wraps the
              // alpha around.
              pixels[i] += alphaOffset;
            }
          }

          break;

        case 1:

          alphaOffset = palette[0];

          int upWait = 0;

          int upIndex = 0;

          for (int i = 0; i < height; i++)
          {

            for (int j = 0; j < width; j++)
            {
              if (pixels[i * width + j] == 0xFFFF00FF)
              {
                pixels[i * width + j] &= 0xFFFFFF;
              }
              else
              {
                pixels[i * width + j] += alphaOffset;
              }
            }

            if (i < (height / 2))
            {

              if (upIndex < 15 && i % colorIndex == 0)
              {
                // Each step toward the middle raises the added alpha by 0x10000000 every
                // colorIndex rows, capped at index 15; a colorIndex of 0 makes the modulo throw
                // and the whole load returns null.
                upIndex++;
                alphaOffset = palette[upIndex];
              }
              else
              {
                if (i % colorIndex == 0)
                {
                  upWait++;
                }
              }

            }

            else
            {

              // After the midpoint, upWait first counts back down the rows spent at the cap, so the
              // fade out mirrors the fade in; alpha only starts dropping once upWait is zero or
              // below.
              if (upIndex > 0 && i % colorIndex == 0 && upWait <= 0)
              {
                upIndex--;
                alphaOffset = palette[upIndex];
              }
              else
              {
                if (i % colorIndex == 0)
                {
                  upWait--;
                }
              }

            }

          }

          break;

        case 2:

          alphaOffset = palette[15];

          int downWait = 0;

          int downIndex = 15;

          for (int i = 0; i < height; i++)
          {

            for (int j = 0; j < width; j++)
            {
              if (pixels[i * width + j] == 0xFFFF00FF)
              {
                pixels[i * width + j] &= 0x00FFFFFF;
              }
              else
              {
                pixels[i * width + j] += alphaOffset;
              }
            }

            if (i < (height / 2))
            {

              if (downIndex > 0 && i % colorIndex == 0)
              {
                downIndex--;
                alphaOffset = palette[downIndex];
              }
              else
              {
                if (i % colorIndex == 0)
                {
                  downWait++;
                }
              }

            }
            else
            {

              // Mirror of mode 1 around palette index 15: the added alpha falls toward the middle
              // rows and climbs back after them, waiting for downWait to run out first.
              if (downIndex < 15 && i % colorIndex == 0 && downWait <= 0)
              {
                downIndex++;
                alphaOffset = palette[downIndex];
              }
              else
              {
                if (i % colorIndex == 0)
                {
                  downWait--;
                }
              }

            }

          }

          break;

      }

      return Image.createRGBImage(pixels, width, height, true);

    }
    catch (Exception e)
    {
      System.out.println("fail");
    }

    return null;

  }

  /**
   * Снижение прочности снаряжения
   */
  private void reduceDurability(Unit unit)
  {
    // An index of -1 means no item equipped; a break resets it to -1 so wear stops on the next
    // call.
    if (unit.weaponSlot != -1)
    {
      unit.weapons[unit.weaponSlot].durability--;
      if (unit.weapons[unit.weaponSlot].durability == 0)
      {
        // Each break replaces messageLines, so when several items break in one call only the last
        // message is shown.
        messageLines   = GameMidlet.wrapText("Оружие сломалось,почините его.",
            GameCanvas.screenWidth - 20, GameCanvas.font);

        hasMessage = true;

        unit.weaponSlot       = -1;
      }
    }

    if (unit.subWeaponSlot != -1)
    {
      unit.weapons[unit.subWeaponSlot].durability--;

      if (unit.weapons[unit.subWeaponSlot].durability == 0)
      {
        messageLines   = GameMidlet.wrapText("Оружие сломалось,почините его.",
            GameCanvas.screenWidth - 20, GameCanvas.font);

        hasMessage = true;

        unit.subWeaponSlot           = -1;
      }
    }

    if (unit.wingIndex != -1)
    {
      unit.gear[unit.wingIndex].durability--;

      if (unit.gear[unit.wingIndex].durability == 0)
      {
        messageLines = GameMidlet.wrapText("Робот сломался,почините его.",
            GameCanvas.screenWidth - 20, GameCanvas.font);

        hasMessage = true;

        unit.wingIndex       = -1;
      }
    }

    if (unit.armorIndex != -1)
    {
      unit.gear[unit.armorIndex].durability--;

      if (unit.gear[unit.armorIndex].durability == 0)
      {
        messageLines = GameMidlet.wrapText("Броня сломалась,почините её.",
            GameCanvas.screenWidth - 20, GameCanvas.font);

        hasMessage = true;

        unit.armorIndex       = -1;

      }
    }
  }
    Image iconImage;
    int charPos;
    int linePos;
    int moveStepX;
    int moveStepY;
    int glideFrame;
    byte layout;
    byte pageIndex;
    boolean attackAfterMove;
    boolean autoBattle;
    boolean changed2;
    byte activeUnit;
    byte stepTimer;
    boolean breakthrough;

    // Advances the battle state machine: even ticks run the player's units, odd ticks the enemy's.
    private void updateTurn() {
        if (halfTurn % 2 == 0) {
            byte i;
            // Auto-cycling to the next ready unit happens only when no unit is active, the four
            // scroll offsets are all zero and no action is pending. This keeps the selection from
            // jumping while the view is still scrolling or a menu is open.
            if (this.activePlayer == -1 && (this.flags[16] > 0 || this.flags[17] > 0 || !this.isOccupied(baseX, baseY) && (this.flags[18] > 0 || this.flags[11] > 0)) && this.dyPositive == 0 && this.dxNegative == 0 && this.dyNegative == 0 && this.dxPositive == 0 && !this.actionPending) {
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
                this.clearKeys();
            }
            for (i = 0; i < partySize; i = (byte)(i + 1)) {
                switch (playerUnits[i].state) {
                    case 0: {
                        // Confirming (flag 18 or 11) on the cursor tile of a waiting unit claims
                        // it as activePlayer. This is refused while another unit is active or the
                        // view is scrolling.
                        if ((this.flags[18] <= 0 && this.flags[11] <= 0 || playerUnits[i].tileX != baseX || playerUnits[i].tileY != baseY || this.activePlayer != -1 || this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0)) break;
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
                        this.clearKeys();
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
                            this.clearKeys();
                        }
                        if (this.flags[2] > 0 || this.flags[8] > 0) {
                            // The state 1 menu has six entries, 0 to 5, and the cursor wraps at
                            // both ends. The range must change if an entry is added.
                            if (this.menuCursor == 0) {
                                this.menuCursor = 5;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor - 1);
                            }
                            this.clearKeys();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0) {
                            if (this.menuCursor == 5) {
                                this.menuCursor = 0;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor + 1);
                            }
                            this.clearKeys();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        switch (this.menuCursor) {
                            case 0: {
                                // The tile before the move is saved in savedTileX/savedTileY, so a
                                // later cancel can put the unit back there.
                                savedTileY = baseY;
                                savedTileX = baseX;
                                playerUnits[i].state = 3;
                                this.markMoveRange(playerUnits[i]);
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
                                MathUtil.openPanel(0, playerUnits[i]);
                                break;
                            }
                            case 2: {
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 17;
                                MathUtil.openPanel(1, playerUnits[i]);
                                break;
                            }
                            case 3: {
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 16;
                                MathUtil.openPanel(2, playerUnits[i]);
                                break;
                            }
                            case 4: {
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 20;
                                MathUtil.openListPanel();
                                break;
                            }
                            case 5: {
                                this.hidden = true;
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 19;
                                // Both the item and list entries open the same list panel. States
                                // 20 and 19 then decide which input handler runs.
                                MathUtil.openListPanel();
                            }
                        }
                        this.clearKeys();
                        break;
                    }
                    case 2: {
                        this.fadeIn();
                        if (this.flags[1] > 0) {
                            this.actionPending = false;
                            playerUnits[i].state = 0;
                            this.activePlayer = -1;
                            this.clearKeys();
                        }
                        if (this.flags[2] > 0 || this.flags[8] > 0) {
                            // The attack menu has seven entries, 0 to 6, and entries 2 to 6 here
                            // match entries 1 to 5 of the plain menu.
                            if (this.menuCursor == 0) {
                                this.menuCursor = 6;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor - 1);
                            }
                            this.clearKeys();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0) {
                            if (this.menuCursor == 6) {
                                this.menuCursor = 0;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor + 1);
                            }
                            this.clearKeys();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        switch (this.menuCursor) {
                            case 0: {
                                savedTileY = baseY;
                                savedTileX = baseX;
                                playerUnits[i].state = 3;
                                this.markMoveRange(playerUnits[i]);
                                this.actionPending = false;
                                break;
                            }
                            case 1: {
                                this.waitingInput = false;
                                playerUnits[i].state = 7;
                                MathUtil.openPanel(3, playerUnits[i]);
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
                                MathUtil.openPanel(0, playerUnits[i]);
                                break;
                            }
                            case 3: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 17;
                                MathUtil.openPanel(1, playerUnits[i]);
                                break;
                            }
                            case 4: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 16;
                                MathUtil.openPanel(2, playerUnits[i]);
                                break;
                            }
                            case 5: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 20;
                                MathUtil.openListPanel();
                                break;
                            }
                            case 6: {
                                this.waitingInput = false;
                                this.actionPending = true;
                                playerUnits[i].state = 19;
                                MathUtil.openListPanel();
                            }
                        }
                        this.clearKeys();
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
                            this.updateDistances(savedTileX, savedTileY);
                            this.clearKeys();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        // A move is accepted only onto a cell marked 1 in collisionMap, the
                        // reachable set filled by markMoveRange. Any other target is ignored.
                        if (this.collisionMap[baseX][baseY] == 1) {
                            playerUnits[i].state = 4;
                            this.glideFrame = 0;
                            // The tile offset becomes a pixel offset at 24 px per tile and is then
                            // split into 6 animation steps. For example, 2 tiles right gives 48 px
                            // and a step of 8 px per frame. Offsets are therefore whole multiples
                            // of 4 px per step.
                            this.glideX = (baseX - playerUnits[i].tileX) * 24;
                            this.glideY = (baseY - playerUnits[i].tileY) * 24;
                            this.moveStepX = this.glideX / 6;
                            this.moveStepY = this.glideY / 6;
                            // The accumulated offsets restart at zero and are advanced by state 4.
                            // Only the per-step deltas survive from the lines above.
                            this.glideX = 0;
                            this.glideY = 0;
                            this.actionPending = true;
                        }
                        this.clearKeys();
                        break;
                    }
                    case 4: {
                        // The glide runs six frames. The logical tile is updated only after the
                        // last frame, so the drawing code sees the old tile plus the pixel offset
                        // until then.
                        if (this.glideFrame < 6) {
                            this.glideX += this.moveStepX;
                            this.glideY += this.moveStepY;
                            ++this.glideFrame;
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
                        // Cancelling after a move restores the saved tile from savedTileX/savedTileY and
                        // returns to move selection without using up the unit's turn.
                        if (this.flags[1] > 0) {
                            playerUnits[i].tileY = savedTileY;
                            playerUnits[i].tileX = savedTileX;
                            playerUnits[i].state = 3;
                            this.actionPending = false;
                            this.updateDistances(savedTileX, savedTileY);
                            this.setMenuForMode(0);
                            this.clearKeys();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        // Confirming in the post-move menu with no target in reach ends the unit's
                        // turn.
                        playerUnits[i].state = 14;
                        this.activePlayer = -1;
                        this.actionPending = false;
                        this.clearKeys();
                        break;
                    }
                    case 6: {
                        this.fadeIn();
                        if (this.flags[1] > 0) {
                            playerUnits[i].tileY = savedTileY;
                            playerUnits[i].tileX = savedTileX;
                            playerUnits[i].state = 3;
                            this.actionPending = false;
                            this.updateDistances(savedTileX, savedTileY);
                            this.setMenuForMode(0);
                            // Unlike state 5, this cancel recomputes the move range. That lets the
                            // move overlay be redrawn for the restored tile.
                            this.markMoveRange(playerUnits[i]);
                            this.clearKeys();
                        }
                        if (this.flags[2] > 0 || this.flags[8] > 0) {
                            // The post-move attack menu has two entries: 0 attacks and 1 waits.
                            if (this.menuCursor == 0) {
                                this.menuCursor = 1;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor - 1);
                            }
                            this.clearKeys();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0) {
                            if (this.menuCursor == 1) {
                                this.menuCursor = 0;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor + 1);
                            }
                            this.clearKeys();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        switch (this.menuCursor) {
                            case 0: {
                                this.waitingInput = false;
                                playerUnits[i].state = 7;
                                MathUtil.openPanel(3, playerUnits[i]);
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
                        this.clearKeys();
                        break;
                    }
                    case 7: {
                        this.fadeIn();
                        MathUtil.handleWeaponChoiceInput(this.flags, playerUnits[i]);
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
                            this.clearKeys();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        // The chosen skill slot is the list scroll top plus the cursor row, reused
                        // here as playerWeapon.
                        this.playerWeapon = (byte)(MathUtil.listTop + MathUtil.listCursor);
                        // Kind -1 is an empty slot. Kinds 0 to 45 are treated as melee and
                        // anything higher as ranged. A skill with zero charges leaves both slots
                        // at -1.
                        if (playerUnits[i].weapons[this.playerWeapon].id == -1) {
                            playerUnits[i].subWeaponSlot = -1;
                            playerUnits[i].weaponSlot = -1;
                        } else if (playerUnits[i].weapons[this.playerWeapon].id >= 0 && playerUnits[i].weapons[this.playerWeapon].id <= 45) {
                            playerUnits[i].weaponSlot = playerUnits[i].weapons[this.playerWeapon].durability != 0 ? this.playerWeapon : -1;
                            playerUnits[i].subWeaponSlot = -1;
                        } else {
                            playerUnits[i].subWeaponSlot = playerUnits[i].weapons[this.playerWeapon].durability != 0 ? this.playerWeapon : -1;
                            playerUnits[i].weaponSlot = -1;
                        }
                        // With no usable weapon, playerWeapon -1 tells the rest of the battle that the
                        // attack goes ahead without a weapon.
                        if (playerUnits[i].weaponSlot == -1 && playerUnits[i].subWeaponSlot == -1) {
                            this.playerWeapon = -1;
                        }
                        playerUnits[i].state = 8;
                        this.waitingInput = true;
                        this.actionPending = true;
                        // Fills targetCells with the targets in reach. targetCells[0] holds the
                        // count, followed by (x, y) pairs.
                        this.markReachableTargets(playerUnits[i]);
                        this.menuCursor = 0;
                        this.hidden = false;
                        this.animating = true;
                        this.clearKeys();
                        break;
                    }
                    case 8: {
                        // Target selection waits until the view has stopped scrolling, so cursor
                        // jumps don't stack up mid-scroll.
                        if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        if (this.flags[1] > 0) {
                            this.menuCursor = 0;
                            this.animating = false;
                            playerUnits[i].state = 7;
                            this.waitingInput = false;
                            MathUtil.openPanel(3, playerUnits[i]);
                            this.updateDistances(playerUnits[i].tileX, playerUnits[i].tileY);
                            this.clearKeys();
                        }
                        if (this.flags[2] > 0 || this.flags[8] > 0 || this.flags[4] > 0 || this.flags[10] > 0) {
                            if (this.menuCursor == 0) {
                                // The target cursor wraps over targetCells[0] entries. The view
                                // recentres on entry k at targetCells[2k+1], targetCells[2k+2]. A
                                // count of 0 would make the wrap value -1.
                                this.menuCursor = (byte)(this.targetCells[0] - 1);
                            } else {
                                this.menuCursor = (byte)(this.menuCursor - 1);
                            }
                            this.updateDistances(this.targetCells[this.menuCursor * 2 + 1], this.targetCells[this.menuCursor * 2 + 2]);
                            this.clearKeys();
                        }
                        if (this.flags[3] > 0 || this.flags[14] > 0 || this.flags[5] > 0 || this.flags[12] > 0) {
                            if (this.menuCursor == (byte)(this.targetCells[0] - 1)) {
                                this.menuCursor = 0;
                            } else {
                                this.menuCursor = (byte)(this.menuCursor + 1);
                            }
                            this.updateDistances(this.targetCells[this.menuCursor * 2 + 1], this.targetCells[this.menuCursor * 2 + 2]);
                            this.clearKeys();
                        }
                        if (this.flags[18] <= 0 && this.flags[11] <= 0 && this.flags[0] <= 0) break;
                        this.animating = false;
                        // The defender's index is looked up from the tile under the cursor, which
                        // updateDistances has just centred on the chosen target.
                        this.targetEnemy = this.findEnemyAt(baseX, baseY);
                        playerUnits[i].state = 9;
                        this.waitingInput = false;
                        this.hidden = true;
                        aiLevel = 0;
                        this.clearKeys();
                        break;
                    }
                    case 9: {
                        if (this.flags[1] > 0) {
                            this.hidden = false;
                            playerUnits[i].state = 8;
                            this.waitingInput = true;
                            this.animating = true;
                            this.clearKeys();
                        }
                        if (this.flags[4] > 0 || this.flags[5] > 0 || this.flags[10] > 0 || this.flags[12] > 0) {
                            // The confirm screen toggles between option 0 (fight) and option 3
                            // (switch the battle view mode).
                            aiLevel = (byte)(aiLevel == 0 ? 3 : 0);
                            this.clearKeys();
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
                                if (GameCanvas.animationMode == 0) {
                                    this.sceneState = 1;
                                } else {
                                    this.sceneState = 10;
                                    this.initSlots();
                                }
                                // The third argument true marks the player as the attacker.
                                this.buildBattleScript(this.activePlayer, this.targetEnemy, true);
                                break;
                            }
                            case 3: {
                                if (GameCanvas.animationMode == 0) {
                                    GameCanvas.animationMode = 1;
                                    break;
                                }
                                // Option 3 only flips the view mode and stays in state 9, so the
                                // player still has to confirm the fight.
                                GameCanvas.animationMode = 0;
                            }
                        }
                        this.clearKeys();
                        break;
                    }
                    case 10: {
                        // Runs once, right after the battle script has played, so durability is
                        // reduced once per attack.
                        this.reduceDurability(playerUnits[i]);
                        // An attacker at 0 hp queues a dialog of kind 4 tied to this unit.
                        // MathUtil.state is reset to -1 so an earlier answer is not read again.
                        if (playerUnits[i].hp == 0) {
                            playerUnits[i].state = 11;
                            String s = " \u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ";
                            String string = playerUnits[i].name;
                            this.message = new StringBuffer().append(s).append(string).append(GameCanvas.continueText).toString();
                            this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, screen.font);
                            this.activeUnit = i;
                            MathUtil.state = -1;
                            this.awaitingResult = true;
                            this.delay = 4;
                        } else {
                            playerUnits[i].state = 11;
                        }
                        // sequenceStep starts at -1 so the countdown in state 11 lasts 51 ticks
                        // before it moves on.
                        this.sequenceStep = -1;
                        this.actionPending = true;
                        break;
                    }
                    case 11: {
                        if (playerUnits[i].hp == 0) {
                            // A defeated attacker plays a 51-tick fade and is then marked 50,
                            // removed for the rest of the battle.
                            if (this.sequenceStep < 50) {
                                this.sequenceStep = (byte)(this.sequenceStep + 1);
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
                        if (enemyUnits[this.targetEnemy].hp == 0) {
                            enemyUnits[this.targetEnemy].state = 11;
                            if (this.sequenceStep < 50) {
                                this.sequenceStep = (byte)(this.sequenceStep + 1);
                                break;
                            }
                            playerUnits[i].kills++;
                            enemyUnits[this.targetEnemy].state = 50;
                            playerUnits[i].state = 29;
                            this.updateDistances(playerUnits[i].tileX, playerUnits[i].tileY);
                            this.autoBattle = false;
                            // expToAward holds the experience to award, which state 12 pays out
                            // gradually.
                            this.expToAward = this.computeExpReward(playerUnits[i]);
                            this.resetFade();
                            break;
                        }
                        playerUnits[i].state = 29;
                        this.updateDistances(playerUnits[i].tileX, playerUnits[i].tileY);
                        this.autoBattle = false;
                        this.expToAward = this.computeExpReward(playerUnits[i]);
                        this.resetFade();
                        break;
                    }
                    case 12: {
                        if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        // Experience is paid in chunks of 5 per tick, then 1 per tick for the
                        // remainder. For example, 12 points pay out as 5, 5, 1, 1. A 30-tick pause
                        // follows before the turn ends.
                        if (this.expToAward > 5) {
                            playerUnits[i].exp += 5;
                            this.expToAward -= 5;
                        } else if (this.expToAward > 0) {
                            playerUnits[i].exp++;
                            --this.expToAward;
                            if (this.expToAward == 0) {
                                this.sequenceStep = 0;
                            }
                        } else if (this.sequenceStep < 30) {
                            this.sequenceStep = (byte)(this.sequenceStep + 1);
                        } else if (this.autoBattle) {
                            playerUnits[i].level++;
                            this.rollBuffs(playerUnits[i]);
                            // Evolution happens at level 30, and only for forms whose index mod 3
                            // is 0 or 1. The third form in each group of three never evolves.
                            // Portraits for the current and next form are preloaded for the
                            // animation.
                            if (playerUnits[i].typeId % 3 < 2 && playerUnits[i].level == 30) {
                                this.sequenceStep = 0;
                                playerUnits[i].state = 27;
                                this.evolveFromImage = GameMidlet.loadImage(this.evolveFromImage, new StringBuffer().append("/ro/").append(playerUnits[i].typeId).append(".png").toString());
                                this.evolveToImage = GameMidlet.loadImage(this.evolveToImage, new StringBuffer().append("/ro/").append(playerUnits[i].typeId + 1).append(".png").toString());
                            } else {
                                this.sequenceStep = 0;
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
                        if (this.sequenceStep < 70) {
                            this.sequenceStep = (byte)(this.sequenceStep + 1);
                        } else {
                            // Units below level 26 get full hp and 100 energy when they level up.
                            // Higher levels get no refill.
                            if (playerUnits[i].level < 26) {
                                playerUnits[i].hp = MathUtil.maxHp(playerUnits[i]);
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
                            playerUnits[i].hp = MathUtil.maxHp(playerUnits[i]);
                            playerUnits[i].energy = 100;
                        }
                        playerUnits[i].state = 14;
                        this.activePlayer = -1;
                        this.actionPending = false;
                        this.waitingInput = true;
                        this.clearKeys();
                        break;
                    }
                    case 16: 
                    case 17: 
                    case 18: {
                        MathUtil.handlePanelInput(playerUnits[i], this.flags);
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
                        this.clearKeys();
                        break;
                    }
                    case 19: {
                        // List panels go back to the menu only when cancel is pressed at the top
                        // panel level (panelDepth 0). Otherwise the list handler processes the
                        // cancel itself.
                        if (this.flags[1] > 0 && MathUtil.panelDepth == 0) {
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
                            this.clearKeys();
                        }
                        MathUtil.handleShopInput(this.flags, playerUnits[i]);
                        break;
                    }
                    case 20: {
                        if (this.flags[1] > 0 && MathUtil.panelDepth == 0) {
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
                            this.clearKeys();
                        }
                        MathUtil.handleStockInput(this.flags, playerUnits[i]);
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
                        if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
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
                            this.clearKeys();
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
                            this.clearKeys();
                        }
                        if (this.flags[0] <= 0 && this.flags[11] <= 0 && this.flags[18] <= 0) break;
                        playerUnits[i].state = 23;
                        this.animStep = 0;
                        this.clearKeys();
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
                        // The stage id is stored as the chosen unit's effect. It is cleared to -1
                        // when every unit is idle, unless the value is 5.
                        playerUnits[this.enemySelectIndex].effect = (byte)lastStageId;
                        break;
                    }
                    case 24: {
                        if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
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
                                playerUnits[i].hp += MathUtil.maxHp(playerUnits[i]) / 3;
                                if (playerUnits[i].hp > MathUtil.maxHp(playerUnits[i])) {
                                    playerUnits[i].hp = MathUtil.maxHp(playerUnits[i]);
                                }
                                this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ").append(MathUtil.maxHp(playerUnits[i]) / 3).toString(), GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 118: {
                                playerUnits[i].hp += MathUtil.maxHp(playerUnits[i]) / 2;
                                if (playerUnits[i].hp > MathUtil.maxHp(playerUnits[i])) {
                                    playerUnits[i].hp = MathUtil.maxHp(playerUnits[i]);
                                }
                                this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ").append(MathUtil.maxHp(playerUnits[i]) / 2).toString(), GameCanvas.screenWidth - 20, screen.font);
                                break;
                            }
                            case 119: {
                                playerUnits[i].hp += MathUtil.maxHp(playerUnits[i]);
                                if (playerUnits[i].hp > MathUtil.maxHp(playerUnits[i])) {
                                    playerUnits[i].hp = MathUtil.maxHp(playerUnits[i]);
                                }
                                this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ").append(MathUtil.maxHp(playerUnits[i])).toString(), GameCanvas.screenWidth - 20, screen.font);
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
                        if (this.sequenceStep < 60) {
                            this.sequenceStep = (byte)(this.sequenceStep + 1);
                            if (this.sequenceStep != 60) break;
                            playerUnits[i].level = 1;
                            this.resetFade();
                            this.evolutionDone = true;
                            playerUnits[i].typeId++;
                            this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u042d\u0432\u043e\u043b\u044e\u0446\u0438\u044f ").append(MathUtil.getName(playerUnits[i].typeId)).append("!").toString(), GameCanvas.screenWidth - 20, screen.font);
                            break;
                        }
                        this.fadeIn();
                        if (this.flags[0] <= 0 && this.flags[1] <= 0 && this.flags[11] <= 0 && this.flags[18] <= 0) break;
                        this.evolutionDone = false;
                        this.sequenceStep = 0;
                        // After evolution, control passes to the level-up display (state 13),
                        // which also handles the hp refill check.
                        playerUnits[i].state = 13;
                        this.evolveToImage = null;
                        this.evolveFromImage = null;
                        this.clearKeys();
                        break;
                    }
                    case 28: {
                        // Confirming queues a dialog of kind 4 for this unit and ends its turn.
                        // Cancelling goes back to state 11 instead.
                        if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                            this.activeUnit = i;
                            MathUtil.state = -1;
                            this.awaitingResult = true;
                            this.delay = 4;
                            playerUnits[i].state = 14;
                            this.activePlayer = -1;
                            this.actionPending = false;
                            this.waitingInput = true;
                            this.clearKeys();
                        }
                        if (this.flags[1] <= 0) break;
                        playerUnits[i].state = 11;
                        this.clearKeys();
                        break;
                    }
                    case 29: {
                        if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        // at the level cap, offer a breakthrough before gaining experience
                        if (playerUnits[i].level == 35 && playerUnits[i].limitBreaks == 0) {
                            this.breakthrough = false;
                            playerUnits[i].state = 30;
                            this.message = new StringBuffer().append(playerUnits[i].name).append(": ").append("\u041c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0431\u044b\u043b \u0434\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442,\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u0440\u044f\u043a \u0434\u043b\u044f \u043f\u0440\u043e\u0440\u044b\u0432\u0430 \u0443\u0440\u043e\u0432\u043d\u044f?").append(GameCanvas.continueText).toString();
                            this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, screen.font);
                            this.activeUnit = i;
                            MathUtil.state = -1;
                            this.awaitingResult = true;
                            this.delay = 5;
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
                        if (this.activeEnemy != -1 || this.flags[18] <= 0 && this.flags[11] <= 0 || enemyUnits[i].tileX != baseX || enemyUnits[i].tileY != baseY || this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                        this.activeEnemy = i;
                        enemyUnits[i].state = 30;
                        this.waitingInput = false;
                        this.actionPending = true;
                        this.hidden = true;
                        MathUtil.openPanel(2, enemyUnits[i]);
                        this.clearKeys();
                        break;
                    }
                    case 30: {
                        if (this.flags[1] > 0) {
                            enemyUnits[i].state = 0;
                            this.waitingInput = true;
                            this.actionPending = false;
                            this.hidden = false;
                            this.activeEnemy = -1;
                            this.clearKeys();
                        }
                        MathUtil.handlePanelInput(enemyUnits[i], this.flags);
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
                    if (this.activeEnemy != -1 || this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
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
                    if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    // A 10-tick pause before and after each enemy move lets the player follow the
                    // AI.
                    if (this.stepTimer < 10) {
                        this.stepTimer = (byte)(this.stepTimer + 1);
                        break;
                    }
                    this.markMoveRange(enemyUnits[i]);
                    // planEnemyMove chooses the destination in moveTargetX/moveTargetY and the
                    // player to attack in defenderIndex. attackAfterMove records whether an attack follows
                    // the move.
                    this.planEnemyMove();
                    enemyUnits[i].state = 2;
                    this.glideFrame = 0;
                    // Same 24 px per tile, 6-step glide as the player move, here toward the
                    // planned destination.
                    this.glideX = (this.moveTargetX - enemyUnits[i].tileX) * 24;
                    this.glideY = (this.moveTargetY - enemyUnits[i].tileY) * 24;
                    this.moveStepX = this.glideX / 6;
                    this.moveStepY = this.glideY / 6;
                    this.glideX = 0;
                    this.glideY = 0;
                    this.stepTimer = 0;
                    break;
                }
                case 2: {
                    if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    if (this.glideFrame < 6) {
                        this.glideX += this.moveStepX;
                        this.glideY += this.moveStepY;
                        ++this.glideFrame;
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
                    if (this.attackAfterMove) {
                        this.animating = true;
                        enemyUnits[i].state = 3;
                        this.stepTimer = 0;
                        this.updateDistances(playerUnits[this.defenderIndex].tileX, playerUnits[this.defenderIndex].tileY);
                        break;
                    }
                    enemyUnits[i].state = 14;
                    this.waitingInput = true;
                    this.activeEnemy = -1;
                    break;
                }
                case 3: {
                    if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    if (this.stepTimer < 15) {
                        this.stepTimer = (byte)(this.stepTimer + 1);
                        break;
                    }
                    this.animating = false;
                    this.hidden = true;
                    enemyUnits[i].state = 9;
                    if (enemyUnits[i].weaponCount <= 0) {
                        this.enemyWeapon = 0;
                    } else {
                        // Enemies pick a random skill slot. With no skills they fall back to slot
                        // 0, which must still exist in the weapons array.
                        this.enemyWeapon = (byte)GameMidlet.randomInt(0, enemyUnits[i].weaponCount - 1, 0);
                    }
                    if (enemyUnits[i].weapons[this.enemyWeapon].id >= 0 && enemyUnits[i].weapons[this.enemyWeapon].id <= 45) {
                        enemyUnits[i].weaponSlot = this.enemyWeapon;
                        enemyUnits[i].subWeaponSlot = -1;
                    } else {
                        enemyUnits[i].subWeaponSlot = this.enemyWeapon;
                        enemyUnits[i].weaponSlot = -1;
                    }
                    this.waitingInput = false;
                    aiLevel = 0;
                    // The defending player's counter skill is whichever of melee or ranged was
                    // chosen last, or -1 for none.
                    if (playerUnits[this.defenderIndex].weaponSlot != -1) {
                        this.playerWeapon = playerUnits[this.defenderIndex].weaponSlot;
                        break;
                    }
                    if (playerUnits[this.defenderIndex].subWeaponSlot != -1) {
                        this.playerWeapon = playerUnits[this.defenderIndex].subWeaponSlot;
                        break;
                    }
                    this.playerWeapon = -1;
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
                        this.clearKeys();
                    }
                    if (this.flags[5] > 0 || this.flags[12] > 0) {
                        if (aiLevel == 3) {
                            aiLevel = 0;
                        } else {
                            aiLevel = (byte)(aiLevel + 1);
                        }
                        this.clearKeys();
                    }
                    if (this.flags[0] <= 0 && this.flags[18] <= 0 && this.flags[11] <= 0) break;
                    switch (aiLevel) {
                        case 0: {
                            this.hidden = false;
                            this.bonusId = 0;
                            enemyUnits[i].state = 10;
                            if (GameCanvas.animationMode == 0) {
                                this.sceneState = 1;
                            } else {
                                this.sceneState = 10;
                                this.initSlots();
                            }
                            // The third argument false marks the enemy as the attacker against
                            // player defenderIndex.
                            this.buildBattleScript(this.defenderIndex, this.activeEnemy, false);
                            break;
                        }
                        case 1: {
                            this.hidden = false;
                            this.bonusId = 1;
                            enemyUnits[i].state = 10;
                            if (GameCanvas.animationMode == 0) {
                                this.sceneState = 1;
                            } else {
                                this.sceneState = 10;
                                this.initSlots();
                            }
                            this.buildBattleScript(this.defenderIndex, this.activeEnemy, false);
                            break;
                        }
                        case 2: {
                            this.hidden = false;
                            this.bonusId = 2;
                            enemyUnits[i].state = 10;
                            if (GameCanvas.animationMode == 0) {
                                this.sceneState = 1;
                            } else {
                                this.sceneState = 10;
                                this.initSlots();
                            }
                            this.buildBattleScript(this.defenderIndex, this.activeEnemy, false);
                            break;
                        }
                        case 3: {
                            if (GameCanvas.animationMode == 0) {
                                GameCanvas.animationMode = 1;
                                break;
                            }
                            GameCanvas.animationMode = 0;
                        }
                    }
                    this.clearKeys();
                    break;
                }
                case 10: {
                    // Durability is reduced on the defending player's gear, not on the enemy's.
                    this.reduceDurability(playerUnits[this.defenderIndex]);
                    if (playerUnits[this.defenderIndex].hp == 0) {
                        enemyUnits[i].state = 11;
                        String s = " \u0412\u043e\u0441\u043a\u0440\u0435\u0448\u0435\u043d\u0438\u0435 ";
                        String string = playerUnits[this.defenderIndex].name;
                        this.message = new StringBuffer().append(s).append(string).append(GameCanvas.continueText).toString();
                        this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, screen.font);
                        this.activeUnit = this.defenderIndex;
                        MathUtil.state = -1;
                        this.awaitingResult = true;
                        this.delay = 4;
                    } else {
                        enemyUnits[i].state = 11;
                    }
                    this.sequenceStep = -1;
                    break;
                }
                case 11: {
                    // A defeated enemy credits the defender with a kill. enemyDefeated records that the
                    // enemy must end as 50 (defeated) after the experience payout.
                    if (enemyUnits[i].hp == 0) {
                        if (this.sequenceStep < 50) {
                            this.sequenceStep = (byte)(this.sequenceStep + 1);
                            break;
                        }
                        playerUnits[this.defenderIndex].kills++;
                        this.enemyDefeated = true;
                        this.expToAward = this.computeExpReward(playerUnits[this.defenderIndex]);
                        enemyUnits[i].state = 31;
                        this.updateDistances(playerUnits[this.defenderIndex].tileX, playerUnits[this.defenderIndex].tileY);
                        break;
                    }
                    // A defeated defender plays the 51-tick fade and is marked 50. The enemy then
                    // finishes without any experience awarded.
                    if (playerUnits[this.defenderIndex].hp == 0) {
                        playerUnits[this.defenderIndex].state = 11;
                        if (this.sequenceStep < 50) {
                            this.sequenceStep = (byte)(this.sequenceStep + 1);
                            break;
                        }
                        playerUnits[this.defenderIndex].state = 50;
                        enemyUnits[i].state = 14;
                        this.waitingInput = true;
                        this.activeEnemy = -1;
                        break;
                    }
                    this.enemyDefeated = false;
                    this.expToAward = this.computeExpReward(playerUnits[this.defenderIndex]);
                    enemyUnits[i].state = 31;
                    this.updateDistances(playerUnits[this.defenderIndex].tileX, playerUnits[this.defenderIndex].tileY);
                    break;
                }
                case 12: {
                    if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    if (this.expToAward > 5) {
                        playerUnits[this.defenderIndex].exp += 5;
                        this.expToAward -= 5;
                    } else if (this.expToAward > 0) {
                        playerUnits[this.defenderIndex].exp++;
                        --this.expToAward;
                        if (this.expToAward == 0) {
                            this.sequenceStep = 0;
                        }
                    } else if (this.sequenceStep < 30) {
                        this.sequenceStep = (byte)(this.sequenceStep + 1);
                    } else if (this.autoBattle) {
                        playerUnits[this.defenderIndex].level++;
                        this.rollBuffs(playerUnits[this.defenderIndex]);
                        if (playerUnits[this.defenderIndex].typeId % 3 < 2 && playerUnits[this.defenderIndex].level == 30) {
                            this.sequenceStep = 0;
                            enemyUnits[i].state = 27;
                            this.evolveFromImage = GameMidlet.loadImage(this.evolveFromImage, new StringBuffer().append("/ro/").append(playerUnits[this.defenderIndex].typeId).append(".png").toString());
                            this.evolveToImage = GameMidlet.loadImage(this.evolveToImage, new StringBuffer().append("/ro/").append(playerUnits[this.defenderIndex].typeId + 1).append(".png").toString());
                        } else {
                            this.sequenceStep = 0;
                            enemyUnits[i].state = 13;
                        }
                        this.autoBattle = false;
                    } else if (this.enemyDefeated) {
                        enemyUnits[i].state = 50;
                        this.activeEnemy = -1;
                        this.waitingInput = true;
                    } else {
                        enemyUnits[i].state = 14;
                        this.waitingInput = true;
                        this.activeEnemy = -1;
                    }
                    if (playerUnits[this.defenderIndex].exp < 100) break;
                    this.autoBattle = true;
                    playerUnits[this.defenderIndex].exp = 0;
                    break;
                }
                case 13: {
                    if (this.sequenceStep < 70) {
                        this.sequenceStep = (byte)(this.sequenceStep + 1);
                    } else {
                        if (playerUnits[this.defenderIndex].level < 26) {
                            playerUnits[this.defenderIndex].hp = MathUtil.maxHp(playerUnits[this.defenderIndex]);
                            playerUnits[this.defenderIndex].energy = 100;
                        }
                        if (this.enemyDefeated) {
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
                    if (playerUnits[this.defenderIndex].level < 26) {
                        playerUnits[this.defenderIndex].hp = MathUtil.maxHp(playerUnits[this.defenderIndex]);
                        playerUnits[this.defenderIndex].energy = 100;
                    }
                    if (this.enemyDefeated) {
                        enemyUnits[i].state = 50;
                        this.activeEnemy = -1;
                        this.waitingInput = true;
                    } else {
                        enemyUnits[i].state = 14;
                        this.waitingInput = true;
                        this.activeEnemy = -1;
                    }
                    this.clearKeys();
                    break;
                }
                case 27: {
                    if (this.sequenceStep < 60) {
                        this.sequenceStep = (byte)(this.sequenceStep + 1);
                        if (this.sequenceStep != 60) break;
                        playerUnits[this.defenderIndex].level = 1;
                        this.resetFade();
                        this.evolutionDone = true;
                        playerUnits[this.defenderIndex].typeId++;
                        this.messageLines = GameMidlet.wrapText(new StringBuffer().append("\u042d\u0432\u043e\u043b\u044e\u0446\u0438\u044f ").append(MathUtil.getName(playerUnits[this.defenderIndex].typeId)).append("!").toString(), GameCanvas.screenWidth - 20, screen.font);
                        break;
                    }
                    this.fadeIn();
                    if (this.flags[0] <= 0 && this.flags[1] <= 0 && this.flags[11] <= 0 && this.flags[18] <= 0) break;
                    this.evolutionDone = false;
                    this.sequenceStep = 0;
                    enemyUnits[i].state = 13;
                    this.evolveToImage = null;
                    this.evolveFromImage = null;
                    this.clearKeys();
                    break;
                }
                case 28: {
                    if (this.flags[0] > 0 || this.flags[11] > 0 || this.flags[18] > 0) {
                        this.activeUnit = this.defenderIndex;
                        MathUtil.state = -1;
                        this.awaitingResult = true;
                        this.delay = 4;
                        // Both branches go back to state 11. The confirm branch also queues a
                        // dialog of kind 4 for the defending player.
                        enemyUnits[i].state = 11;
                        this.clearKeys();
                    }
                    if (this.flags[1] <= 0) break;
                    enemyUnits[i].state = 11;
                    this.clearKeys();
                    break;
                }
                case 31: {
                    if (this.dyPositive != 0 || this.dxNegative != 0 || this.dyNegative != 0 || this.dxPositive != 0) break;
                    if (playerUnits[this.defenderIndex].level == 35 && playerUnits[this.defenderIndex].limitBreaks == 0) {
                        this.breakthrough = false;
                        enemyUnits[i].state = 32;
                        this.message = new StringBuffer().append(playerUnits[this.defenderIndex].name).append(": ").append("\u041c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0431\u044b\u043b \u0434\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442,\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u0440\u044f\u043a \u0434\u043b\u044f \u043f\u0440\u043e\u0440\u044b\u0432\u0430 \u0443\u0440\u043e\u0432\u043d\u044f?").append(GameCanvas.continueText).toString();
                        this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, screen.font);
                        this.activeUnit = this.defenderIndex;
                        MathUtil.state = -1;
                        this.awaitingResult = true;
                        this.delay = 5;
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
                    if (this.enemyDefeated) {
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
    int cameraX;
    int cameraY;
    boolean exiting;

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

    byte pickBackdropType(int mapKind) {
        switch (mapKind) {
            case 2: 
            case 3: {
                return 5;
            }
            case 0: 
            case 1: {
                // Types 0 and 1 get a random backdrop instead of a fixed one; the bounds are passed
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
        if (GameMidlet.randomInt(0, 100, 0) < calcHp(unit.typeId) + 20) {
            this.hpBoosted = true;
            unit.hp += 50;
            unit.maxHp += 50;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcAgility(unit.typeId) + 20) {
            this.agilityBoosted = true;
            unit.agility += 15;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcAttack(unit.typeId) + 20) {
            this.attackBoosted = true;
            unit.attack += 30;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcDefense(unit.typeId) + 20) {
            this.defenseBoosted = true;
            unit.defense += 30;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcShooting(unit.typeId) + 20) {
            this.magicBoosted = true;
            unit.shooting += 15;
        }
        if (GameMidlet.randomInt(0, 100, 0) < calcCritical(unit.typeId) + 20) {
            this.resistBoosted = true;
            unit.critical += 15;
        }
    }

    private int computeExpReward(Unit source) {
        // The reward comes from the selected player and enemy slots, not from source; source only
        // decides the doubling below.
        int diffactor, playerTotal = this.totalStats(playerUnits[this.fightPlayerIndex]);
        int enemyTotal = this.totalStats(enemyUnits[this.enemyIndex]);
        // Only the hundreds of the stat totals are compared: 340 against 399 counts as equal and
        // draws 40 to 50, while 400 against 399 counts as stronger.
        if (playerTotal / 100 == enemyTotal / 100) {
            diffactor = GameMidlet.randomInt(40, 50, 0);
        } else if (playerTotal / 100 > enemyTotal / 100) {
            diffactor = GameMidlet.randomInt(20, 40, 0);
        } else {
            diffactor = GameMidlet.randomInt(50, 90, 0);
        }
        // After doubling, the value runs from 40 up to 180, or twice that for effect 4 or with
        // expUnlocked, so it is capped at 99.
        int expReward = diffactor * 2;
        if (source.effect == 4 || GameCanvas.expUnlocked) {
            expReward *= 2;
        }
        if (expReward >= 100) {
            expReward = 99;
        }
        return expReward;
    }

    private byte findFirstActiveSlot(Unit unit) {
        // Slots whose id is -1 are empty; the result is -1 when every slot is empty.
        for (byte n = 0; n < unit.weaponCount; ++n) {
            if (unit.weapons[n].id == -1) continue;
            return n;
        }
        return -1;
    }

    /**
     * This returns true if any skill reaches a living enemy (status 0 or 13) by Manhattan
     * distance. As a side effect it sets rangeFlag to 0 on every skill that reaches one.
     */
    private boolean isTargetInRange(Unit source) {
        int anyInRange = -1;
        for (byte n = 0; n < source.weaponCount; ++n) {
            int range = MathUtil.range(source.weapons[n].id, source);
            for (byte x = 0; x < this.mapWidth; ++x) {
                for (byte y = 0; y < this.mapHeight; ++y) {
                    if (abs(x - source.tileX) + abs(y - source.tileY) > range) continue;
                    for (byte i = 0; i < enemyCount; ++i) {
                        if (enemyUnits[i].state != 0 && enemyUnits[i].state != 13 || enemyUnits[i].tileX != x || enemyUnits[i].tileY != y) continue;
                        source.weapons[n].rangeFlag = 0;
                        anyInRange = 1;
                    }
                }
            }
        }
        if (anyInRange == 1) {
            return true;
        }
        return false;
    }

    private byte findEnemyAt(byte positionX, byte positionY) {
        for (byte n = 0; n < enemyCount; ++n) {
            // Units with status 50 are ignored, so a cell holding one of them reads as empty here.
            if (enemyUnits[n].tileX != positionX || enemyUnits[n].tileY != positionY || enemyUnits[n].state == 50) continue;
            return n;
        }
        return -1;
    }

    /**
     * This fills collisionMap with 1 on cells within the chosen skill's Manhattan range and -1
     * elsewhere. It then lists the living enemies standing on those cells in targetCells.
     */
    private void markReachableTargets(Unit attacker) {
        int range = MathUtil.range(attacker.weapons[MathUtil.listTop + MathUtil.listCursor].id, attacker);
        this.targetCells[0] = 0;
        for (byte x = 0; x < this.mapWidth; ++x) {
            for (byte y = 0; y < this.mapHeight; ++y) {
                this.collisionMap[x][y] = -1;
                if (abs(x - attacker.tileX) + abs(y - attacker.tileY) > range) continue;
                this.collisionMap[x][y] = 1;
            }
        }
        // A unit never targets its own cell.
        this.collisionMap[attacker.tileX][attacker.tileY] = -1;
        for (byte e = 0; e < enemyCount; ++e) {
            if ((enemyUnits[e].state != 0 && enemyUnits[e].state != 13) || this.collisionMap[enemyUnits[e].tileX][enemyUnits[e].tileY] != 1) continue;
            ++this.targetCells[0];
            // Entry k (from 1) goes to indexes 2k-1 and 2k, so the first target sits at [1],[2]
            // and the second at [3],[4].
            this.targetCells[2 * (this.targetCells[0] - 1) + 1] = enemyUnits[e].tileX;
            this.targetCells[2 * (this.targetCells[0] - 1) + 2] = enemyUnits[e].tileY;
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
        int bestDistance = 9999;
        byte targetPlayer = 0;
        // If no player has status 0, targetPlayer stays at 0 and slot 0 becomes the target.
        for (byte u = 0; u < partySize; ++u) {
            if (playerUnits[u].state != 0 || bestDistance <= (enemyUnits[this.activeEnemy].tileX - playerUnits[u].tileX) * (enemyUnits[this.activeEnemy].tileX - playerUnits[u].tileX) + (enemyUnits[this.activeEnemy].tileY - playerUnits[u].tileY) * (enemyUnits[this.activeEnemy].tileY - playerUnits[u].tileY)) continue;
            bestDistance = (enemyUnits[this.activeEnemy].tileX - playerUnits[u].tileX) * (enemyUnits[this.activeEnemy].tileX - playerUnits[u].tileX) + (enemyUnits[this.activeEnemy].tileY - playerUnits[u].tileY) * (enemyUnits[this.activeEnemy].tileY - playerUnits[u].tileY);
            targetPlayer = u;
        }
        this.enemyWeapon = -1;
        int minRange = 99;
        byte v = 0;
        while (v < enemyUnits[this.activeEnemy].weaponCount) {
            if (minRange > MathUtil.range(enemyUnits[this.activeEnemy].weapons[v].id, enemyUnits[this.activeEnemy])) {
                minRange = MathUtil.range(enemyUnits[this.activeEnemy].weapons[v].id, enemyUnits[this.activeEnemy]);
                this.enemyWeapon = v;
            }
            ++v;
        }
        int bestSpotDistance = 9999;
        bestDistance = 0;
        byte destX = -1;
        byte destY = -1;
        // free cell within attack reach of the target, closest to the active enemy
        for (byte x = 0; x < this.mapWidth; ++x) {
            for (byte y = 0; y < this.mapHeight; ++y) {
                // Cells in the target's row or column are skipped, so the chosen spot is always on
                // a diagonal from it.
                if (abs(playerUnits[targetPlayer].tileX - x) + abs(playerUnits[targetPlayer].tileY - y) > minRange || playerUnits[targetPlayer].tileY == y || playerUnits[targetPlayer].tileX == x || bestSpotDistance <= (enemyUnits[this.activeEnemy].tileX - x) * (enemyUnits[this.activeEnemy].tileX - x) + (enemyUnits[this.activeEnemy].tileY - y) * (enemyUnits[this.activeEnemy].tileY - y) || this.isCellOccupied(x, y)) continue;
                bestSpotDistance = (enemyUnits[this.activeEnemy].tileX - x) * (enemyUnits[this.activeEnemy].tileX - x) + (enemyUnits[this.activeEnemy].tileY - y) * (enemyUnits[this.activeEnemy].tileY - y);
                destX = x;
                destY = y;
                bestDistance = 1;
            }
        }
        // When no such spot exists, the enemy aims at its own cell, which keeps bestDistance at 0.
        if (bestDistance == 0) {
            destX = enemyUnits[this.activeEnemy].tileX;
            destY = enemyUnits[this.activeEnemy].tileY;
        }
        byte spotX = destX;
        byte spotY = destY;
        int bestMoveDistance = 9999;
        // reachable cell closest to that spot
        for (byte x = (byte)(enemyUnits[this.activeEnemy].tileX - enemyUnits[this.activeEnemy].range); x <= (byte)(enemyUnits[this.activeEnemy].tileX + enemyUnits[this.activeEnemy].range); x = (byte)(x + 1)) {
            for (byte y = (byte)(enemyUnits[this.activeEnemy].tileY - enemyUnits[this.activeEnemy].range); y <= (byte)(enemyUnits[this.activeEnemy].tileY + enemyUnits[this.activeEnemy].range); y = (byte)(y + 1)) {
                // Row 0 and column 0 are excluded here along with cells beyond the map; only cells
                // marked 1 by markMoveRange count.
                if (x <= 0 || x >= this.mapWidth || y <= 0 || y >= this.mapHeight || this.collisionMap[x][y] != 1 || bestMoveDistance <= this.squaredDistance(spotX, spotY, x, y)) continue;
                bestMoveDistance = this.squaredDistance(spotX, spotY, x, y);
                destX = x;
                destY = y;
            }
        }
        // The attack follows when the move ends exactly on the planned spot, or when it ends
        // within 2 steps of the target.
        if (spotX == destX && spotY == destY && bestDistance != 0 || abs(playerUnits[targetPlayer].tileX - destX) + abs(playerUnits[targetPlayer].tileY - destY) <= 2) {
            this.attackAfterMove = true;
            this.defenderIndex = targetPlayer;
            this.enemyWeapon = this.findFirstActiveSlot(enemyUnits[this.activeEnemy]);
        } else {
            this.attackAfterMove = false;
        }
        this.updateDistances(destX, destY);
        this.moveTargetX = destX;
        this.moveTargetY = destY;
    }

    private int squaredDistance(byte x, byte y, byte x2, byte y2) {
        return (x - x2) * (x - x2) + (y - y2) * (y - y2);
    }

    private int totalStats(Unit u) {
        return u.attack + u.defense + u.agility + u.critical + u.luck + u.shooting;
    }

    private boolean isWithinEnemyRange(Unit unit) {
        for (byte u = 0; u < partySize; ++u) {
            // The comparison uses squared distance against range squared. With range 3,
            // a player 2 across and 2 down is 8 away, which is within 9, so it is seen.
            if (playerUnits[u].state != 0 || (unit.tileX - playerUnits[u].tileX) * (unit.tileX - playerUnits[u].tileX) + (unit.tileY - playerUnits[u].tileY) * (unit.tileY - playerUnits[u].tileY) > unit.range * unit.range) continue;
            return true;
        }
        return false;
    }

    private void setMenuForMode(int mode) {
        BattleScene.resetFade();
        switch (mode) {
            case 0: {
                this.labelWidth = 2;
                this.labelCount = 6;
                this.menuLabels[0] = "Ход";
                this.menuLabels[1] = "Нав";
                this.menuLabels[2] = "Шмот";
                this.menuLabels[3] = "Стат.";
                this.menuLabels[4] = "Ск-д";
                this.menuLabels[5] = "Маг-н";
                break;
            }
            case 1: {
                this.labelWidth = 2;
                this.labelCount = 7;
                this.menuLabels[0] = "Ход";
                this.menuLabels[1] = "Атк";
                this.menuLabels[2] = "Нав";
                this.menuLabels[3] = "Шмот";
                this.menuLabels[4] = "Стат.";
                this.menuLabels[5] = "Ск-д";
                this.menuLabels[6] = "Маг-н";
                break;
            }
            case 2: {
                this.labelWidth = 2;
                this.labelCount = 2;
                this.menuLabels[0] = "Атк";
                this.menuLabels[1] = "Ожид";
                break;
            }
            case 3: {
                this.labelWidth = 2;
                this.labelCount = 1;
                this.menuLabels[0] = "Ожид";
                break;
            }
            case 4: {
                this.labelWidth = 4;
                this.labelCount = 7;
                this.menuLabels[0] = "Конец";
                this.menuLabels[1] = "Цель";
                this.menuLabels[2] = "Музыка";
                this.menuLabels[3] = "Анимация";
                this.menuLabels[4] = "Сохранить";
                this.menuLabels[5] = "Загрузить";
                this.menuLabels[6] = "Выход";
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
        // Effect 0 moves 2 cells further than its range.
        if (unit.effect == 0) {
            range = unit.range + 2;
        } else {
            range = unit.range;
        }
        // The flood fill starts once per direction flag, so each of the four neighbours of the
        // start cell is explored even though each run blocks one way back.
        this.spreadMove(this.collisionMap, unit.tileX, unit.tileY, range, 1);
        this.spreadMove(this.collisionMap, unit.tileX, unit.tileY, range, 2);
        this.spreadMove(this.collisionMap, unit.tileX, unit.tileY, range, 4);
        this.spreadMove(this.collisionMap, unit.tileX, unit.tileY, range, 8);
        // The start cell is cleared again after the fill, so a unit cannot choose to stay where it
        // is.
        this.collisionMap[unit.tileX][unit.tileY] = -1;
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
            return this.terrainCost(this.tiles[x][y], mapIndex);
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
            if ((playerUnits[n].state == 0 || playerUnits[n].state == 14) && playerUnits[n].tileX == x && playerUnits[n].tileY == y) {
                return true;
            }
        }
        for (byte n = 0; n < enemyCount; ++n) {
            if ((enemyUnits[n].state == 0 || enemyUnits[n].state == 14) && enemyUnits[n].tileX == x && enemyUnits[n].tileY == y) {
                return true;
            }
        }
        return false;
    }         // 动画状态2

    byte fightStep;        // step of the fight playback in advanceBattle
    int enemyDamage;    // 敌方伤害力
    int playerDamage;   // 我方伤害力

    /**
     * 得到动画脚本
     */
    private void buildBattleScript(int playerSlot,int enemySlot,boolean playerAttacks) {
        int weaponId = -1;
        // The images are dropped only when the battle animation is on (animationMode 0).
        if(GameCanvas.animationMode==0)
        {
            mapImage=null;
            appearImage=null;
            focusImage=null;
        }
        // These fields are reset here, but the damage values below are written to locals of the
        // same name, so these fields stay -1.
        playerDamage=-1;
        enemyDamage=-1;
        fightPlayerIndex=(byte)playerSlot;
        enemyIndex=(byte)enemySlot;
        /** 将各角色的可使用的武器定义 **/
        if(enemyUnits[enemySlot].weaponSlot!=-1){
            if((enemyUnits[enemySlot].weapons[enemyUnits[enemySlot].weaponSlot].id>=0)
                    &&enemyUnits[enemySlot].weapons[enemyUnits[enemySlot].weaponSlot].id<=45){
                enemyUnits[enemySlot].subWeaponSlot=-1;
            }
            else{
                enemyUnits[enemySlot].subWeaponSlot=enemyUnits[enemySlot].weaponSlot;
                enemyUnits[enemySlot].weaponSlot=-1;
            }
        }
        else{
            if(enemyUnits[enemySlot].subWeaponSlot!=-1){
                if((enemyUnits[enemySlot].weapons[enemyUnits[enemySlot].subWeaponSlot].id>=46)
                        &&enemyUnits[enemySlot].weapons[enemyUnits[enemySlot].subWeaponSlot].id<=65){
                    enemyUnits[enemySlot].weaponSlot=-1;
                }
                else{
                    enemyUnits[enemySlot].weaponSlot=enemyUnits[enemySlot].subWeaponSlot;
                    enemyUnits[enemySlot].subWeaponSlot=-1;
                }
            }
        }
        /** 数据传入脚本 **/
        commands.removeAllElements();
        commands.addElement(""+pickBackdropType(mapIndex));
        commands.addElement(""+playerUnits[playerSlot].typeId);
        /* 确定武器 */
        if(playerUnits[playerSlot].weaponSlot!=-1){
            weaponId = playerUnits[playerSlot].weapons[playerUnits[playerSlot].weaponSlot].id;
            commands.addElement(""+weaponId);
            commands.addElement("-1");
        }else if(playerUnits[playerSlot].subWeaponSlot!=-1){
            weaponId = playerUnits[playerSlot].weapons[playerUnits[playerSlot].subWeaponSlot].id;
            commands.addElement("-1");
            commands.addElement(""+weaponId);
        }
        else{
            commands.addElement("-1");
            commands.addElement("-1");
        }
        if(playerUnits[playerSlot].wingIndex!=-1){
            commands.addElement(""+playerUnits[playerSlot].gear[playerUnits[playerSlot].wingIndex].id);
        }else{
            commands.addElement("-1");
        }
        if(playerUnits[playerSlot].armorIndex!=-1){
            commands.addElement(""+playerUnits[playerSlot].gear[playerUnits[playerSlot].armorIndex].id);
        }else{
            commands.addElement("-1");
        }
        fillEntries(weaponId);
        // This is reset so an unarmed enemy does not inherit the player's weapon id in its
        // fillEntries call.
        weaponId = -1;
        commands.addElement(""+enemyUnits[enemySlot].typeId);
        if(enemyUnits[enemySlot].weaponSlot!=-1){
            weaponId = enemyUnits[enemySlot].weapons[enemyUnits[enemySlot].weaponSlot].id;
            commands.addElement(""+weaponId);
            commands.addElement("-1");
        }else if(enemyUnits[enemySlot].subWeaponSlot!=-1){
            weaponId = enemyUnits[enemySlot].weapons[enemyUnits[enemySlot].subWeaponSlot].id;
            commands.addElement("-1");
            commands.addElement(""+weaponId);
        }
        else{
            commands.addElement("-1");
            commands.addElement("-1");
        }
        if(enemyUnits[enemySlot].wingIndex!=-1){
            commands.addElement(""+enemyUnits[enemySlot].gear[enemyUnits[enemySlot].wingIndex].id);
        }else{
            commands.addElement("-1");
        }
        if(enemyUnits[enemySlot].armorIndex!=-1){
            commands.addElement(""+enemyUnits[enemySlot].gear[enemyUnits[enemySlot].armorIndex].id);
        }else{
            commands.addElement("-1");
        }
        fillEntries(weaponId);
        // 开始战斗
        commands.addElement("startBattle");
        // Each turn block is "player" or "enemy", followed by an attack type and then a damage
        // value. Attack type "1" is the doubled-attack strike, "0" is a normal hit and "3" is a
        // miss. A miss always carries damage "0". Every branch closes with "end".
        playerAttacking=playerAttacks;
        if(playerAttacks)
        {
            commands.addElement("player");
            // The doubled strike counts attack twice against defence once. For example, attack 30
            // against defence 20 gives 60-20=40, where a normal hit would give 30-20=10. Negative
            // results are clamped to 0.
            if(GameMidlet.randomInt(0,100,0)<=MathUtil.criticalRate(playerUnits[playerSlot]))// 彻底击败之一击!!
            {
                commands.addElement("1");
                int playerDamage = MathUtil.attackPower(playerUnits[playerSlot])*2-
                        MathUtil.defensePower(enemyUnits[enemySlot]);
                if (playerDamage<0) {
                    playerDamage=0;
                }
                commands.addElement(""+playerDamage);
                if(playerDamage>=enemyUnits[enemySlot].hp){
                    commands.addElement("end");
                }
                // 如果敌人没有武器的话，就可以直接结束攻击
                else if(enemyUnits[enemySlot].weaponSlot==-1&&
                        enemyUnits[enemySlot].subWeaponSlot==-1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("enemy");
                    // Skill 8 on the player blocks both the enemy's doubled strike and its normal
                    // hit. Against skill 8 the enemy counter always falls through to a miss.
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (enemyUnits[enemySlot])&&
                            playerUnits[playerSlot].effect!=8)// 我方有技8则不受此一击
                    {
                        // 敌人的彻底击败之一击
                        commands.addElement("1");
                        // A player with skill 2 takes exactly 10 from this counter no matter the
                        // attack and defence values, and skill 2 is checked before skill 5, so the
                        // quarter cut never applies to it. The same order holds in every
                        // enemy-damage block below.
                        int damageTaken;
                        if(playerUnits[playerSlot].effect==2){
                            damageTaken=10;
                        }else{
                            damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])*2-
                                    MathUtil.defensePower(playerUnits[playerSlot]);
                            if (damageTaken<0) {
                                damageTaken=0;
                            }
                            // Skill 5 quarters the damage after the clamp, using integer division,
                            // so 13 becomes 3 and anything below 4 becomes 0.
                            if(playerUnits[playerSlot].effect==5){
                                damageTaken/=4;
                            }
                        }
                        commands.addElement(""+damageTaken);
                    }
                    else if(GameMidlet.randomInt(0,100, 0)<MathUtil.hitRate
                            (enemyUnits[enemySlot],playerUnits[playerSlot])&&
                            playerUnits[playerSlot].effect!=8)// 我方有技8则必避
                    {
                        // 敌人的一击成功
                        commands.addElement("0");
                        int damageTaken;
                        if(playerUnits[playerSlot].effect==2){
                            damageTaken=10;
                        }else{
                            damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])-
                                    MathUtil.defensePower(playerUnits[playerSlot]);
                            if (damageTaken<0) {
                                damageTaken=0;
                            }
                            if(playerUnits[playerSlot].effect==5){
                                damageTaken/=4;
                            }
                        }
                        commands.addElement(""+damageTaken);
                    }
                    else{
                        // 被我方闪躲
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                    commands.addElement("end");
                }
            }
            else if(GameMidlet.randomInt(0,100, 0)>=
                    MathUtil.hitRate(playerUnits[playerSlot],enemyUnits[enemySlot])&&
                    playerUnits[playerSlot].effect!=9) //我方有技9则必中
            {
                commands.addElement("3");
                commands.addElement("0");
                /** 判断敌人方是否可反击 **/
                if(enemyUnits[enemySlot].weaponSlot==-1&&
                        enemyUnits[enemySlot].subWeaponSlot==-1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("enemy");
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (enemyUnits[enemySlot])&&
                            playerUnits[playerSlot].effect!=8)
                    {
                        // 彻底击败之一击
                        commands.addElement("1");
                        int damageTaken;
                        if(playerUnits[playerSlot].effect==2){
                            damageTaken=10;
                        }else{
                            damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])*2-
                                    MathUtil.defensePower(playerUnits[playerSlot]);
                            if (damageTaken<0) {
                                damageTaken=0;
                            }
                            if(playerUnits[playerSlot].effect==5){
                                damageTaken/=4;
                            }
                        }
                        commands.addElement(""+damageTaken);
                    }
                    else if(GameMidlet.randomInt(0,100, 0)<=MathUtil.hitRate
                            (enemyUnits[enemySlot],playerUnits[playerSlot])&&
                            playerUnits[playerSlot].effect!=8)
                    {
                        // 命中
                        commands.addElement("0");
                        int damageTaken;
                        if(playerUnits[playerSlot].effect==2){
                            damageTaken=10;
                        }else{
                            damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])-
                                    MathUtil.defensePower(playerUnits[playerSlot]);
                            if (damageTaken<0) {
                                damageTaken=0;
                            }
                            if(playerUnits[playerSlot].effect==5){
                                damageTaken/=4;
                            }
                        }
                        commands.addElement(""+damageTaken);
                    }
                    else{
                        // 无效
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                }
                // This "end" sits after the if/else, so the armed-enemy path gets a single "end"
                // and the unarmed path gets two. The second one is read only if the script is
                // stepped again.
                commands.addElement("end");
            }
            else // 需要计算伤害力
            {
                /** 对敌方攻击 **/
                commands.addElement("0");
                int playerDamage = MathUtil.attackPower(playerUnits[playerSlot]) -
                        MathUtil.defensePower(enemyUnits[enemySlot]);
                if (playerDamage<0) {
                    playerDamage=0;
                }
                commands.addElement(""+playerDamage);

                /** 判断敌人是否被击倒 **/
                if(playerDamage>=enemyUnits[enemySlot].hp){
                    commands.addElement("end");
                }
                else{
                    /** 敌人未被击倒,判断敌人是否可以还击 **/
                    if(enemyUnits[enemySlot].weaponSlot==-1&&
                            enemyUnits[enemySlot].subWeaponSlot==-1){
                        commands.addElement("end");
                    }
                    else{
                        /** 敌人可反击,去算敌人所攻击我们的伤害力 **/
                        commands.addElement("enemy");
                        if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                                (enemyUnits[enemySlot])&&
                                playerUnits[playerSlot].effect!=8)// 我方有技8则不受此一击
                        {
                            // 彻底击败之一击
                            commands.addElement("1");
                            int damageTaken;
                            if(playerUnits[playerSlot].effect==2){
                                damageTaken=10;
                            }else{
                                damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])*2-
                                        MathUtil.defensePower(playerUnits[playerSlot]);
                                if (damageTaken<0) {
                                    damageTaken=0;
                                }
                                if(playerUnits[playerSlot].effect==5){
                                    damageTaken/=4;
                                }
                            }
                            commands.addElement(""+damageTaken);
                        }
                        else if(GameMidlet.randomInt(0,100, 0)<=MathUtil.hitRate
                                (enemyUnits[enemySlot],playerUnits[playerSlot])&&playerUnits[playerSlot].effect!=8)
                        {
                            // 命中
                            commands.addElement("0");
                            int damageTaken;
                            if(playerUnits[playerSlot].effect==2){
                                damageTaken=10;
                            }else{
                                damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])-
                                        MathUtil.defensePower(playerUnits[playerSlot]);
                                if (damageTaken<0) {
                                    damageTaken=0;
                                }
                                if(playerUnits[playerSlot].effect==5){
                                    damageTaken/=4;
                                }
                            }
                            commands.addElement(""+damageTaken);
                        }
                        else{
                            // 无效
                            commands.addElement("3");
                            commands.addElement("0");
                        }
                    }
                    commands.addElement("end");
                }
            }
        }
        else
        {
            // 敌方先攻
            commands.addElement("enemy");
            //攻击!
            if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                    (enemyUnits[enemySlot])&&
                    playerUnits[playerSlot].effect!=8)// 我方有技8则不受此一击
            {
                commands.addElement("1");
                int damageTaken;
                if(playerUnits[playerSlot].effect==2){
                    damageTaken=10;
                }else{
                    // A bonusId of 1 raises the player's defence by a third and 2 lowers it by a
                    // third, using integer division. With attack 25 and defence 30, bonus 1 gives
                    // 50-(30+10)=10, bonus 2 gives 50-(30-10)=30, and no bonus gives 50-30=20.
                    if(bonusId==1){
                        damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])*2-
                                (MathUtil.defensePower(playerUnits[playerSlot])+
                                        MathUtil.defensePower(playerUnits[playerSlot])/3);
                    }else if(bonusId==2){
                        damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])*2-
                                (MathUtil.defensePower(playerUnits[playerSlot])-
                                        MathUtil.defensePower(playerUnits[playerSlot])/3);
                    }else{
                        damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])*2-
                                MathUtil.defensePower(playerUnits[playerSlot]);
                    }
                    if (damageTaken<0) {
                        damageTaken=0;
                    }
                    if(playerUnits[playerSlot].effect==5){
                        damageTaken/=4;
                    }
                }
                commands.addElement(""+damageTaken);

                // Damage is compared with current hp before it is applied, so the script ends here
                // if the hit will knock the player out. The player never gets a counterattack
                // after a lethal enemy strike.
                if(damageTaken>=playerUnits[playerSlot].hp){
                    commands.addElement("end");
                }
                else if((playerUnits[playerSlot].weaponSlot==-1&&
                        playerUnits[playerSlot].subWeaponSlot==-1)
                        ||bonusId==1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("player");
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (playerUnits[playerSlot]))
                    {
                        commands.addElement("1");
                        int playerDamage = MathUtil.attackPower(playerUnits[playerSlot])*2-
                                MathUtil.defensePower(enemyUnits[enemySlot]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);
                    }
                    else if(GameMidlet.randomInt(0,100, 0)> MathUtil.hitRate
                            (playerUnits[playerSlot],enemyUnits[enemySlot])&&
                            playerUnits[playerSlot].effect!=9)
                    {
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                    else{
                        commands.addElement("0");
                        int playerDamage = MathUtil.attackPower(playerUnits[playerSlot])-
                                MathUtil.defensePower(enemyUnits[enemySlot]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);
                    }
                    commands.addElement("end");
                }
            }
            else if(GameMidlet.randomInt(0,100, 0)<
                    MathUtil.hitRate(enemyUnits[enemySlot],playerUnits[playerSlot])&&
                    playerUnits[playerSlot].effect!=8)
            {
                commands.addElement("0");
                int damageTaken;
                if(playerUnits[playerSlot].effect==2){
                    damageTaken=10;
                }else{
                    if(bonusId==1){
                        damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])-
                                (MathUtil.defensePower(playerUnits[playerSlot])+
                                        MathUtil.defensePower(playerUnits[playerSlot])/3);
                    }else if(bonusId==2){
                        damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])-
                                (MathUtil.defensePower(playerUnits[playerSlot])-
                                        MathUtil.defensePower(playerUnits[playerSlot])/3);
                    }else{
                        damageTaken=MathUtil.attackPower(enemyUnits[enemySlot])-
                                MathUtil.defensePower(playerUnits[playerSlot]);
                    }
                    if (damageTaken<0) {
                        damageTaken=0;
                    }
                    if(playerUnits[playerSlot].effect==5){
                        damageTaken/=4;
                    }
                }
                commands.addElement(""+damageTaken);

                if(damageTaken>=playerUnits[playerSlot].hp){
                    commands.addElement("end");
                }
                else if((playerUnits[playerSlot].weaponSlot==-1&&
                        playerUnits[playerSlot].subWeaponSlot==-1)
                        ||bonusId==1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("player");
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (playerUnits[playerSlot]))
                    {
                        commands.addElement("1");
                        int playerDamage = MathUtil.attackPower(playerUnits[playerSlot])*2-
                                MathUtil.defensePower(enemyUnits[enemySlot]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);

                    }
                    else if(GameMidlet.randomInt(0,100, 0)> MathUtil.hitRate
                            (playerUnits[playerSlot],enemyUnits[enemySlot])&&
                            playerUnits[playerSlot].effect!=9)
                    {
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                    else{
                        commands.addElement("0");
                        int playerDamage = MathUtil.attackPower(playerUnits[playerSlot])-
                                MathUtil.defensePower(enemyUnits[enemySlot]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);
                    }
                    commands.addElement("end");
                }
            }
            else
            {
                commands.addElement("3");
                commands.addElement("0");

                if((playerUnits[playerSlot].weaponSlot==-1&&
                        playerUnits[playerSlot].subWeaponSlot==-1)
                        ||bonusId==1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("player");
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (playerUnits[playerSlot]))
                    {
                        commands.addElement("1");
                        int playerDamage = MathUtil.attackPower(playerUnits[playerSlot])*2-
                                MathUtil.defensePower(enemyUnits[enemySlot]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);

                    }
                    else if(GameMidlet.randomInt(0,100, 0)> MathUtil.hitRate
                            (playerUnits[playerSlot],enemyUnits[enemySlot])&&
                            playerUnits[playerSlot].effect!=9)
                    {
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                    else{
                        commands.addElement("0");
                        int playerDamage = MathUtil.attackPower(playerUnits[playerSlot])-
                                MathUtil.defensePower(enemyUnits[enemySlot]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);
                    }
                    commands.addElement("end");
                }
            }
        }
        // Playback restarts from the first entry of the script, header included.
        fightStep = 0;
        commandIndex = 0;
    }

    /**
     * 执行战斗
     */
    private void advanceBattle() {
        // This runs one step per call. Damage is applied to hp only after its animation finishes,
        // not when the script is built.
        String command = "";
        switch (fightStep) {
            case 0:
                // Matching uses endsWith, so header values and "startBattle" fall through here.
                // Each unmatched entry is skipped one call at a time until a turn token or "end"
                // is reached. On "end" the index still advances, so a further call reads past it.
                command = commands.elementAt(commandIndex).toString();
                if (command.endsWith("player")) {
                    fightStep = 1;
                    waitTicks = 0;
                } else if (command.endsWith("enemy")) {
                    fightStep = 5;
                    waitTicks = 0;
                } else if (command.endsWith("end")) {
                    sceneState=0;
                    System.gc();
                }
                commandIndex++;
                break;
                /* 我方攻击阶段 */
            case 1:
                /** 取得攻击方式 **/
                command = commands.elementAt(commandIndex).toString();
                attackType = (byte) Integer.parseInt(command);
                commandIndex++;
                command = commands.elementAt(commandIndex).toString();
                damage = Integer.parseInt(command);
                commandIndex++;
                // Both attack animations count from 5 up to 25, which takes 20 ticks. The other
                // states count from 0.
                sequenceStep = 5;
                fightStep = 2;
                break;
                /* 敌方攻击阶段 */
            case 5:
                /** 取得攻击方式 **/
                command = commands.elementAt(commandIndex).toString();
                attackType = (byte) Integer.parseInt(command);
                commandIndex++;
                command = commands.elementAt(commandIndex).toString();
                damage = Integer.parseInt(command);
                commandIndex++;
                sequenceStep = 5;
                fightStep = 6;
                break;
            case 2:
                // 5*5 is 25, the same limit that case 6 writes directly.
                if (sequenceStep < 5*5) {
                    sequenceStep++;
                    break;
                }
                sequenceStep = 0;
                fightStep = 4;
                break;
            case 6:
                if (sequenceStep < 25) {
                    sequenceStep++;
                    break;
                }
                fightStep = 8;
                sequenceStep = 0;
                break;
            // Nothing in this method ever sets state to 7 or 3. Both just wait out a count and
            // then hand off to the damage states 8 and 4.
            case 7:
                if (sequenceStep < 40) {
                    sequenceStep++;
                    break;
                }
                fightStep = 8;
                sequenceStep = 0;
                break;
            // State 8 applies damage to the player and state 4 applies it to the enemy. Both clamp
            // hp at 0 so it never goes negative. A "3" miss carries damage 0, so hp stays
            // unchanged.
            case 8:
                if (sequenceStep < 30) {
                    sequenceStep++;
                    break;
                }
                /* 造成伤害 */
                if (playerUnits[fightPlayerIndex].hp - damage < 0) {
                    playerUnits[fightPlayerIndex].hp = 0;
                }
                else{
                    playerUnits[fightPlayerIndex].hp -= damage;
                }
                fightStep = 0;
                sequenceStep = 0;
                break;
            case 4:
                if (sequenceStep < 40) {
                    sequenceStep++;
                    break;
                }
                /* 造成伤害 */
                if (enemyUnits[enemyIndex].hp - damage < 0) {
                    enemyUnits[enemyIndex].hp = 0;
                }
                else{
                    enemyUnits[enemyIndex].hp -= damage;
                }
                fightStep = 0;
                sequenceStep = 0;
                break;
            case 3:
                if (sequenceStep < 30) {
                    sequenceStep++;
                    break;
                }
                fightStep = 4;
                sequenceStep = 0;
                break;
        }
    }
	Image barIconLeft;
	Image barIconRight;
    int armorSlot0;
    int attackTotal, altFrameCount, attackSpeed, altFrameDivisor, attackTime, altHitThreshold;
	int defendSteps, altDefendSteps;

	// action locus
	byte[] pathDeltas;
	byte[] altPathDeltas;
	byte[] attackData;
	byte[] altAttackData;
	public static int sharedValue;
	byte attackStyle0;
	byte attackStyle1;
	byte bulletCount0;
	byte bulletCount1;
	byte knockback;
	byte backdropType;

	 // battle command
	private void runCommands() {
		String token = "";
		switch (fightStep) {
		// pre-battle
		case 0:
			token = commands.elementAt(commandIndex)
					.toString();
			if (token.endsWith("startBattle")) {
				fightStep = 1;
			} else {
				int value = Integer.parseInt(token);
				// In state 0 the token's meaning comes only from its position. Tokens 0-10 set up
				// the player side and tokens 11-20 set up the enemy side. The script must keep
				// this exact order.
				switch (commandIndex) {
				// 背景
				case 0:
					initSlots();
					cloudImage = loadTintedImage("/ef/ef0.png", 0, 8);
					barIconLeft = GameMidlet.loadImage(barIconLeft, "/f0.png");
					barIconRight = GameMidlet.loadImage(barIconRight, "/f1.png");
					backdropType = (byte) value;
					battleImage=null;
					battleImage = GameMidlet.loadImage(battleImage, "/ba/"+backdropType+".png");
					break;
				case 1:
					frontBodyIndex = value;
					if (value != -1)
						loadOffset(value, 0);
					if (value != -1 && robotImages[value] == null)
						robotImages[value] = GameMidlet.loadImage(
								robotImages[value], "/ro/" + value + ".png");
					break;
				case 2:
					frontTopIndex = value;
					if (value != -1)
						setTopOffset(value, 0);
					if (value != -1 && weaponImages[value] == null){
						// Part ids 0-23 map to /weapon/w<id>, and ids 24-45 map to /gun/g<id-24>.
						// Other ids are stored in frontTopIndex but load nothing.
						if ((frontTopIndex >= 0) && (frontTopIndex <= 23)) {
							weaponImages[value] = GameMidlet.loadImage(weaponImages[value],
									"/weapon/w" + value + ".png");

						} else {
							if ((frontTopIndex >= 24)
									&& (frontTopIndex <= 45)) {
								weaponImages[value] = GameMidlet.loadImage(
										weaponImages[value], "/gun/g"
												+ (value - 24) + ".png");
							}
						}
						
					}
					break;
				case 3:
					if (value == -1)
						cannonSlot0 = -1;
					else
						cannonSlot0 = (value - 46);
					if (value != -1)
						setSideOffset(value, 0);
					if (value != -1 && cannonImages[value - 46] == null)
						cannonImages[value - 46] = GameMidlet.loadImage(
								cannonImages[value - 46], "/cannon/c"
										+ (value - 46) + ".png");

					break;
				case 4:
					if (value == -1) {
						frontBackIndex = -1;
					} else
						frontBackIndex = (value - 98);
					if (value != -1)
						setBackOffset(value, 0);
					if (value != -1 && wingImages[value - 98] == null)
						wingImages[value - 98] = GameMidlet.loadImage(
								wingImages[value - 98], "/wing/wg"
										+ (value - 98) + ".png");
					break;
				case 5:
					if (value == -1)
						armorSlot0 = -1;
					else
						armorSlot0 = (value - 66);
					if (value != -1)
						setHandOffset(value, 0);
					if (value != -1
							&& armorImages[value - 66] == null)
						armorImages[value - 66] = GameMidlet.loadImage(
								armorImages[value - 66], "/armor/a"
										+ (value - 66) + ".png");
					break;
				case 6:
					parseLocusData("/act/action" + value + ".txt", 0);
					break;
				case 7:
					attackStyle0 = (byte) value;
					break;
				case 8:
					bulletSlot0 = value;
					if (value != -1 && bulletImages[value]== null) {
						// Bullet ids 6-29 come in groups of four. The first id in each group has
						// its own file, and the next three are variants 1-3 of it. For example, id
						// 9 loads variant 3 of /bullet/6.png.
						if(value>=6&&value<=29){
							if((value-6)%4==0){
								bulletImages[value] = GameMidlet
								.loadImage(bulletImages[value],
										"/bullet/" + value + ".png");
							}else{
								bulletImages[value]=GameMidlet.loadShadowed("/bullet/" + (value-(value-6)%4) + ".png",(value-6)%4);
							}
						}else{
							bulletImages[value] = GameMidlet
							.loadImage(bulletImages[value],
									"/bullet/" + value + ".png");
						}
					}
					break;
				case 9:
					bulletSlot2 = value;
					if (value != -1 && bulletImages[value] == null) {
						// Bullet ids 31-33 are variants 1-3 of /bullet/30.png. Any other id loads
						// its own file.
						switch (value) {
						case 31:
							bulletImages[value] = GameMidlet.loadShadowed("/bullet/30.png",1);
							
							break;
						case 32:
							bulletImages[value] = GameMidlet.loadShadowed("/bullet/30.png",2);
							break;
						case 33:
							bulletImages[value] = GameMidlet.loadShadowed("/bullet/30.png",3);
							break;
						default:
							bulletImages[value] = GameMidlet
							.loadImage(bulletImages[value],
									"/bullet/" + value + ".png");
						}
					}
					break;
				case 10:
					parseAttackData("/act/bullet" + value + ".txt", 0);
					// This reads the first byte of the data that was just parsed, so
					// parseAttackData must come first.
					bulletCount0 = attackData[0];
					break;
				case 11:
					backBodyIndex = value;
					if (value != -1)
						loadOffset(value, 1);
					if (value != -1 && robotImages[value] == null)
						robotImages[value] = GameMidlet.loadImage(
								robotImages[value], "/ro/" + value + ".png");
					break;
				case 12:
					altRightIconIndex = value;
					if (value != -1)
						setTopOffset(value, 1);
					if (value != -1 && weaponImages[value] == null){
						if ((altRightIconIndex >= 0) && (altRightIconIndex <= 23)) {
							weaponImages[value] = GameMidlet.loadImage(weaponImages[value],
									"/weapon/w" + value + ".png");

						} else {
							if ((altRightIconIndex >= 24)
									&& (altRightIconIndex <= 45)) {
								weaponImages[value] = GameMidlet.loadImage(
										weaponImages[value], "/gun/g"
												+ (value - 24) + ".png");
							}
						}
						
					}
					break;
				case 13:
					if (value == -1)
						altLeftIconIndex = -1;
					else
						altLeftIconIndex = (value - 46);
					if (value != -1)
						setSideOffset(value, 1);
					if (value != -1 && cannonImages[value - 46] == null)
						cannonImages[value - 46] = GameMidlet.loadImage(
								cannonImages[value - 46], "/cannon/c"
										+ (value - 46) + ".png");
					break;
				case 14:
					if (value == -1) {
						backBackIndex = -1;
					} else
						backBackIndex = (value - 98);
					if (value != -1)
						setBackOffset(value, 1);
					if (value != -1 && wingImages[value - 98] == null)
						wingImages[value - 98] = GameMidlet.loadImage(
								wingImages[value - 98], "/wing/wg"
										+ (value - 98) + ".png");
					break;
				case 15:
					if (value == -1)
						armorSlot1 = -1;
					else
						armorSlot1 = (value - 66);
					if (value != -1)
						setHandOffset(value, 1);
					if (value != -1
							&& armorImages[value - 66] == null)
						armorImages[value - 66] = GameMidlet.loadImage(
								armorImages[value - 66], "/armor/a"
										+ (value - 66) + ".png");
					break;
				case 16:
					parseLocusData("/act/action" + value + ".txt", 1);
					break;
				case 17:
					attackStyle1 = (byte) value;
					break;
				case 18:
					bulletSlot1 = value;
					if (value != -1 && bulletImages[value]== null) {
						if(value>=6&&value<=29){
							if((value-6)%4==0){
								bulletImages[value] = GameMidlet
								.loadImage(bulletImages[value],
										"/bullet/" + value + ".png");
							}else{
								bulletImages[value]=GameMidlet.loadShadowed("/bullet/" + (value-(value-6)%4) + ".png",(value-6)%4);
							}
						}else{
							bulletImages[value] = GameMidlet
							.loadImage(bulletImages[value],
									"/bullet/" + value + ".png");
						}
					}
					break;
				case 19:
					bulletSlot3 = value;
					if (value != -1 && bulletImages[value] == null) {
						switch (value) {
						case 31:
							bulletImages[value] = GameMidlet.loadShadowed("/bullet/30.png",1);
							break;
						case 32:
							bulletImages[value] = GameMidlet.loadShadowed("/bullet/30.png",2);
							break;
						case 33:
							bulletImages[value] = GameMidlet.loadShadowed("/bullet/30.png",3);
							break;
						default:
							bulletImages[value] = GameMidlet
							.loadImage(bulletImages[value],
									"/bullet/" + value + ".png");
						}
					}
					break;
				case 20:
					parseAttackData("/act/bullet" + value + ".txt", 1);
					bulletCount1 = altAttackData[0];
					break;
				}

			}
			// The index advances even after "startBattle", so state 1 begins at the next token.
			commandIndex++;
			break;

		// loop
		case 1:
			token = commands.elementAt(commandIndex)
					.toString();
			if (token.endsWith("player")) {
				fightStep = 2;
				waitTicks = 0;
			} else if (token.endsWith("enemy")){
				fightStep = 6;
				waitTicks = 0;
			}else if (token.endsWith("end")) {
				sceneState=0;
				barIconLeft=null;
				barIconRight=null;
				cloudImage=null;
				battleImage=null;
				// Releases every battle image and reloads the map view before returning to the
				// map. The array lengths must be at least 165 and 50. Maps 6-8 share map5.png as
				// variants 0-2.
				for(int i=0;i<165;i++){
					robotImages[i]=null;
				}
				for(byte i=0;i<50;i++){
					weaponImages[i]=null;
					cannonImages[i]=null;
					wingImages[i]=null;
					armorImages[i]=null;
					bulletImages[i]=null;
				}
				posY=0;

				posX=0;
				switch(mapIndex){
				case 6:
					mapImage = GameMidlet.loadTinted("/map5.png", 0);
					
					break;
				case 7:
					mapImage = GameMidlet.loadTinted("/map5.png", 1);
					break;
				case 8:
					mapImage = GameMidlet.loadTinted("/map5.png", 2);
					break;
				default:
					mapImage = GameMidlet.loadImage(mapImage, "/map"
							+ mapIndex + ".png");
					break;
				}
				
				focusImage = GameMidlet.loadImage(focusImage, "/focus.png");
				appearImage = GameMidlet.loadImage(appearImage, "/appear.png");
					System.gc();
			}
			commandIndex++;
			// A nonzero flags[1] cuts the battle short. State 15 applies all the remaining damage
			// at once.
			if(flags[1]>0){
				fightStep=15;
				clearKeys();
			}
			break;

		// player
		case 2:
			scrollHorizontal(0);
			// waitTicks is used here as a delay counter. It waits 15 ticks before reading the
			// attack tokens.
			if (waitTicks < 15) {
				waitTicks = (byte) (waitTicks + 1);
				break;
			} else {
				attackType = (byte) Integer
						.parseInt(commands.elementAt(commandIndex)
								.toString());
				commandIndex++;
				damage = Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				lastDamage = damage;
				commandIndex++;
				sequenceStep = 0;
				fightStep = 3;
				// Setting 20 marks the first pass through state 3. When the path ends it is reset
				// to 0, and the 15-tick delay runs again before state 4.
				waitTicks = 20;
				animStep = -1;
				posY=0;

				posX=0;
				for (byte i = 0; i < 30; i++) {
					colHeights[i] = -1;
				}
			}
			if(flags[1]>0){
				fightStep=15;
				clearKeys();
			}
			break;
		case 3:
			scrollHorizontal(0);
			if (waitTicks < 15) {
				waitTicks = (byte) (waitTicks + 1);
				sequenceStep = (byte) (sequenceStep + 1);
				break;
			} else {
				// pathDeltas holds (dx, dy) pairs, so attackTotal-1 steps read 2*(attackTotal-1)
				// bytes. The path moves only every attackSpeed frames, so attackSpeed must not be
				// zero.
				if (sequenceStep < attackTotal - 1) {
					if (animFrame % attackSpeed == 0) {
						if (sequenceStep >= attackTime) {
							animStep++;
						}
						posX += pathDeltas[sequenceStep * 2];
						posY += pathDeltas[sequenceStep * 2 + 1];
						sequenceStep++;
					}

				} else {
					if (waitTicks == 20) {
						waitTicks = 0;
					} else {
						posY=0;
						posX=0;
						fightStep = 4;
						waitTicks = 0;
						sequenceStep = 0;
						animStep = -1;

					}
				}
			}
			if(flags[1]>0){
				fightStep=15;
				clearKeys();
			}
			break;
		case 4:
			scrollHorizontal(0);
			if (waitTicks < 15) {
				waitTicks = (byte) (waitTicks + 1);
				break;
			} else {
				// Steps 0-5 are a lead-in. Frames advance only while sequenceStep is in
				// 6..5+defendSteps. For attack type 3, the position is shifted by (+10,+15) on the
				// first frame and undone on the last.
				if (sequenceStep < 6 + defendSteps) {
					if (animFrame % attackSpeed == 0) {
						sequenceStep = (byte) (sequenceStep + 1);
						if (sequenceStep > 5
								&& sequenceStep < 6 + defendSteps) {
							if (animStep == 0 && attackType == 3) {
								posX += 10;
								posY += 15;
							}
							animStep++;
							if (sequenceStep == 5 + defendSteps
									&& attackType == 3) {
								posX -= 10;
								posY -= 15;
							}
						}

					}

					if (effectTimer >= 0 && attackType != 3) {

						// Shakes horizontally by ±3 and then ±2 over about 8 ticks. Each completed
						// shake adds 5 to knockback.
						if (animFrame % 4 < 2) {
							if (effectTimer < 3) {
								shakeX = -3;
							} else {
								shakeX = -2;
							}
						} else {
							if (effectTimer < 3) {
								shakeX = 3;
							} else {
								shakeX = 2;
							}
						}
						if(effectTimer>6){
							effectTimer=-1;
							knockback+=5;
						}else{
						effectTimer++;
						}
						// The shake is zeroed at step 12 so the sprite settles in place.
						if(sequenceStep==12)
							shakeX=0;
					}
				} else {
					if (waitTicks == 20) {
						waitTicks = 0;
					} else {
						fightStep = 5;

						sequenceStep = 0;
					}
				}
			}
			if(flags[1]>0){
				fightStep=15;
				clearKeys();
			}
			break;
		case 5:
			scrollHorizontal(0);
			// knockback is drained 5 per tick, and the HP drain waits until it reaches zero.
			if(knockback>0)
				knockback-=5;
			if(knockback<=0){
				if (sequenceStep >= 20) {
					fightStep = 1;

				} else {
					sequenceStep = (byte) (sequenceStep + 1);
				}
				// HP drops by lastDamage/10 on each of 10 ticks (steps 5-14), and the last tick also
				// takes the remainder, so the full damage is applied. For example, damage 57
				// removes 5 per tick and 12 on the last. HP is clamped at 0.
				if (sequenceStep >= 5
						&& sequenceStep < 15) {
					enemyUnits[enemyIndex].hp -= lastDamage / 10 + (sequenceStep == 14 ? lastDamage % 10 : 0);
					if (enemyUnits[enemyIndex].hp < 0) {
						enemyUnits[enemyIndex].hp = 0;

					}
				}
				// Recording playerDamage here stops state 15 from applying this attack a second
				// time.
				if (sequenceStep == 17) {
					playerDamage = damage;
				}
			}
			break;
			// enemy
		case 6:
			scrollHorizontal(1);
			if (waitTicks < 15) {
				waitTicks = (byte) (waitTicks + 1);
				break;
			} else {

				attackType = (byte) Integer
						.parseInt(commands.elementAt(commandIndex)
								.toString());
				commandIndex++;
				damage = Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				lastDamage = damage;
				commandIndex++;
				sequenceStep = 0;
				fightStep = 7;
				waitTicks = 20;
				animStep = -1;
				posY=0;
				posX=0;
				for (byte i = 0; i < 30; i++) {
					colHeights[i] = -1;
				}
			}
			if(flags[1]>0){
				fightStep=15;
				clearKeys();
			}
			break;

		case 7:
			scrollHorizontal(1);
			if (waitTicks < 15) {
				waitTicks = (byte) (waitTicks + 1);
				sequenceStep = (byte) (sequenceStep + 1);
				break;
			} else {
				if (sequenceStep < altFrameCount - 1) {
					if (animFrame % altFrameDivisor == 0) {
						if (sequenceStep >= altHitThreshold) {
							animStep++;
						}
						// Enemy paths are mirrored: dx is subtracted so the movement runs toward
						// the left.
						posX -= altPathDeltas[sequenceStep * 2];
						posY += altPathDeltas[sequenceStep * 2 + 1];
						sequenceStep++;
					}

				} else {
					if (waitTicks == 20) {
						waitTicks = 0;
					} else {
						posY=0;
						posX=0;
						fightStep = 8;
						waitTicks = 0;
						sequenceStep = 0;
						animStep = -1;
					}
				}
			}
			if(flags[1]>0){
				fightStep=15;
				clearKeys();
			}
			break;
		case 8:
			scrollHorizontal(1);
			if (waitTicks < 15) {
				waitTicks = (byte) (waitTicks + 1);
				break;
			} else {
				// The enemy shake phase follows sequenceStep instead of animFrame.
				if (sequenceStep < 6 + altDefendSteps) {
					if (animFrame % altFrameDivisor == 0) {
						sequenceStep = (byte) (sequenceStep + 1);
						if (sequenceStep > 5
								&& sequenceStep < 6 + altDefendSteps) {
							if (animStep == 0 && attackType == 3) {
								posX -= 10;
								posY += 15;
							}
							animStep++;
							if (sequenceStep == 5 + altDefendSteps
									&& attackType == 3) {
								posX += 10;
								posY -= 15;
							}
						}

					}
					if (effectTimer >= 0
							&& attackType != 3) {
						if (sequenceStep % 2 == 0) {
							if (effectTimer < 3) {
								shakeX = -3;
							} else {
								shakeX = -2;
							}
						} else {
							if (effectTimer < 3) {
								shakeX = 3;
							} else {
								shakeX = 2;
							}
						}
						if(effectTimer>6){
							effectTimer=-1;
							knockback+=5;
						}else{
						effectTimer++;
						}
						if(sequenceStep==12)
							shakeX=0;
					}

				} else {
					if (waitTicks == 20) {
						waitTicks = 0;
					} else {
						fightStep = 9;

						sequenceStep = 0;
					}
				}
			}
			if(flags[1]>0){
				fightStep=15;
				clearKeys();
			}
			break;
		case 9:
			scrollHorizontal(1);
			// On the enemy side knockback drains only on even frames, so it takes twice as long.
			if(knockback>0&&animFrame%2==0)
				knockback-=5;
			if(knockback<=0){

			if (sequenceStep >= 20) {

				// 下一次循环
				fightStep = 1;

			} else {
				sequenceStep = (byte) (sequenceStep + 1);
			}

			if (sequenceStep >= 5 && sequenceStep < 15) {
				playerUnits[fightPlayerIndex].hp -= lastDamage / 10 + (sequenceStep == 14 ? lastDamage % 10 : 0);
				if (playerUnits[fightPlayerIndex].hp < 0) {
					playerUnits[fightPlayerIndex].hp = 0;
				}
			}
			// This is step 16, where the player side uses 17. It still marks the attack as applied
			// for state 15.
			if (sequenceStep == 16) {
				enemyDamage = damage;
			}
			}
			break;

		case 10:
			// A cached front body image causes the back body image to be dropped, keeping only one
			// loaded.
			if (frontBodyIndex != -1) {
				if (robotImages[frontBodyIndex] == null)
					robotImages[frontBodyIndex] = GameMidlet
							.loadImage(robotImages[frontBodyIndex],
									"/ro/" + frontBodyIndex + ".png");
				else if (backBodyIndex != -1) {
					robotImages[backBodyIndex] = null;
				}
			}
			if (frontTopIndex != -1
					&& weaponImages[frontTopIndex] == null) {
				if ((frontTopIndex >= 0) && (frontTopIndex <= 23)) {
					weaponImages[frontTopIndex] = GameMidlet.loadImage(
							weaponImages[frontTopIndex], "/weapon/w"
									+ frontTopIndex + ".png");
				} else if ((frontTopIndex >= 24) && (frontTopIndex <= 45)) {
					weaponImages[frontTopIndex] = GameMidlet.loadImage(
							weaponImages[frontTopIndex], "/gun/g"
									+ (frontTopIndex - 24) + ".png");
				}
			}
			// the slot indices already have the item offset removed
			if (cannonSlot0 != -1 && cannonImages[cannonSlot0] == null) {
				cannonImages[cannonSlot0] = GameMidlet.loadImage(
						cannonImages[cannonSlot0], "/cannon/c"
								+ cannonSlot0 + ".png");

			}
			if (frontBackIndex != -1 && wingImages[frontBackIndex] == null) {
				wingImages[frontBackIndex] = GameMidlet.loadImage(
						wingImages[frontBackIndex], "/wing/wg"
								+ frontBackIndex + ".png");
			}
			fightStep = 2;
			break;
		case 11:
			fightStep = 4;
			break;
		case 12:
			fightStep = 6;
			break;
		case 13:
			fightStep = 8;
			break;
		case 15:
			// For each "player"/"enemy" token, the token two places later is its damage. A side
			// still at -1 takes that damage, and any other value becomes 0. Because the loop runs
			// over the whole script, only the final marker of each side decides the total. Each
			// marker needs two tokens after it, and the byte index limits the scan to 127
			// commands.
			for (byte i = 0; i < commands.size(); i++) {
				if (commands.elementAt(i).toString()
						.endsWith("player")) {
					if (playerDamage == -1) {
						playerDamage = Integer.parseInt(commands
								.elementAt(i + 2).toString());
					} else {
						playerDamage = 0;
					}
				} else if (commands.elementAt(i).toString()
						.endsWith("enemy")){
					if (enemyDamage == -1) {
						enemyDamage = Integer.parseInt(commands
								.elementAt(i + 2).toString());
					} else {
						enemyDamage = 0;
					}
				}
			}
			// Subtracts the damage and clamps at 0.
			if (playerUnits[fightPlayerIndex].hp - enemyDamage < 0) {
				playerUnits[fightPlayerIndex].hp = 0;
			} else
				playerUnits[fightPlayerIndex].hp -= enemyDamage;
			if (enemyUnits[enemyIndex].hp - playerDamage < 0) {
				enemyUnits[enemyIndex].hp = 0;
			} else
				enemyUnits[enemyIndex].hp -= playerDamage;
			
			posY=0;
			posX=0;
			cloudImage=null;
			barIconLeft=null;
			barIconRight=null;
			battleImage=null;
			// Performs the same teardown and map reload as the "end" command.
			for(int i=0;i<165;i++){
				robotImages[i]=null;
			}
			for(byte i=0;i<50;i++){
				weaponImages[i]=null;
				cannonImages[i]=null;
				wingImages[i]=null;
				armorImages[i]=null;

				bulletImages[i]=null;

			}
			
			switch(mapIndex){
			case 6:
				mapImage = GameMidlet.loadTinted("/map5.png", 0);
				
				break;
			case 7:
				mapImage = GameMidlet.loadTinted("/map5.png", 1);
				break;
			case 8:
				mapImage = GameMidlet.loadTinted("/map5.png", 2);
				break;
			default:
				mapImage = GameMidlet.loadImage(mapImage, "/map"
						+ mapIndex + ".png");
				break;
			}
			
			focusImage = GameMidlet.loadImage(focusImage, "/focus.png");
			appearImage = GameMidlet.loadImage(appearImage, "/appear.png");
			sceneState=0;
			
			System.gc();
			break;
		}
	}
	int lastDamage;
	int selectedWeapon;
	int backdropIndex;
    int attackSteps, altAttackSteps;
	byte[] defendData;
	byte[] altDefendData;
    boolean setCourseSum;
	int backdropX;
    
	// Scrolls the backdrop left (scrollDirection == 0) or right, wrapping around
	private void scrollHorizontal(int scrollDirection)
	{
		if(scrollDirection == 0)
		{ 
            if(backdropType != 3 && backdropType != 4){         
                if(backdropX < 4-battleImage.getWidth()) {
                    // Wraps past the left edge by adding the image width. With a width of 100 and
                    // backdropX at -97, the result is 100 - 97 - 4 = -1. The byte cast truncates
                    // results outside -128..127.
                    backdropX = (byte)(battleImage.getWidth()+backdropX-4);
                } else {
                    backdropX = (byte)(backdropX-4);
                }
            } else {
                if(backdropX == -130) {
                    backdropX = 0;
                } else {
                    backdropX = backdropX-5;
                }
            }
		} else
		{
            if(backdropType != 3 && backdropType != 4){
                if(backdropX > battleImage.getWidth()-4) {
                    // Wraps past the right edge by subtracting (width - 4). With a width of 100
                    // and backdropX at 97, the result is 97 - 96 = 1.
                    backdropX = (byte)(backdropX-(battleImage.getWidth()-4));
                } else {
                    backdropX = (byte)(backdropX+4);
                }
            } else {
                if(backdropX == 130) {
                    backdropX = 0;
                } else {
                    backdropX = backdropX+5;
                }
            }
		}
	}

	private void initSlots()
	{
		burstImage = GameMidlet.loadImage(burstImage, "/ef/ef3.png");
		// scores and colHeights must already hold at least 30 entries; -1 marks a slot as empty.
		for(byte i = 0; i < 30; i++)
		{
			scores[i] = -1;
			colHeights[i] = -1;
		}
	}

	// Reads the "toa=", "attack=", "tod=" and "defense=" entries; side selects which side's fields get filled
	private void parseAttackData(String path, int side)
	{
		String fileText = readTextFile(path);
		int searchFrom = 0, listPos = 0;
		int keyPos = fileText.indexOf("toa=", searchFrom);
		int toaEnd = fileText.indexOf("\r\n", keyPos);
        if(side == 0){
            attackSteps = Integer.parseInt(fileText.substring(keyPos+4, toaEnd));
        } else {
            altAttackSteps = Integer.parseInt(fileText.substring(keyPos+4, toaEnd));
        }
		listPos = fileText.indexOf("attack=", toaEnd);
		int attackEnd = fileText.indexOf("\r\n", listPos);
		// The trailing "\r\n" stays in attackList so the last value, which has no comma after it, can
		// still be found by searching for "\r\n".
		String attackList = fileText.substring(listPos+7, attackEnd+2);
		int attackLineEnd = attackEnd;
		listPos = 0;
        if(side == 0){
        	attackData = new byte[attackSteps];
        	int valueEnd = 0;
        	for(byte i = 0; i < attackSteps; i++)
        	{
        		// The first value starts at listPos; every later one starts one character past the
        		// preceding comma, hence listPos+1. From "3,-2,5\r\n" this reads 3, then -2, then 5.
        		// The list needs at least as many values as the count, or parsing fails.
        		if(attackList.indexOf(",", listPos+1) == -1)
        		valueEnd = attackList.indexOf("\r\n", listPos); else
        		valueEnd = attackList.indexOf(",", listPos+1);
        		if(i == 0)
        		{
        			// The byte cast keeps only the low 8 bits, so values outside -128..127 wrap
        			// around.
        			attackData[i] = (byte)Integer.parseInt(attackList.substring(listPos, valueEnd));
        		} else
        		{
        			attackData[i] = (byte)Integer.parseInt(attackList.substring(listPos+1, valueEnd));
        		}
        		listPos = valueEnd;
        	}

        } else {
            altAttackData = new byte[altAttackSteps];
            for(byte i = 0; i < altAttackSteps; i++)
            {
                int valueEnd = 0;
                if(attackList.indexOf(",", listPos+1) == -1) {
                    valueEnd = attackList.indexOf("\r\n", listPos);
                } else {
                    valueEnd = attackList.indexOf(",", listPos+1);
                }
                if(i == 0){
                    altAttackData[i] = (byte)Integer.parseInt(attackList.substring(listPos, valueEnd));
                } else {
                    altAttackData[i] = (byte)Integer.parseInt(attackList.substring(listPos+1, valueEnd));
                }
                listPos = valueEnd;
            }

        }        
		// This search starts after the attack line, so a "tod=" inside that list is never picked
		// up.
		int todPos = fileText.indexOf("tod=", attackLineEnd);
		int todEnd = fileText.indexOf("\r\n", todPos);
        if(side == 0){
            defendSteps = Integer.parseInt(fileText.substring(todPos+4, todEnd));
        } else {
            altDefendSteps = Integer.parseInt(fileText.substring(todPos+4, todEnd));
        }
		keyPos = fileText.indexOf("defense=", todEnd);
		String defenseList = fileText.substring(keyPos+8, fileText.indexOf("\r\n", keyPos)+2);
        if(side == 0){
        	defendData = new byte[defendSteps];
        	listPos = 0;
        	int valueEnd = 0;
        	for(byte i = 0; i < defendSteps; i++)
        	{
        		if(defenseList.indexOf(",", listPos+1) == -1)
        		{
        			valueEnd = defenseList.indexOf("\r\n", listPos);
        		} else
        		{
        			valueEnd = defenseList.indexOf(",", listPos+1);
        		}
        		if(i == 0)
        		{
        			defendData[i] = (byte)Integer.parseInt(defenseList.substring(listPos, valueEnd));
        		} else
        		{
        			defendData[i] = (byte)Integer.parseInt(defenseList.substring(listPos+1, valueEnd));
        		}
        		listPos = valueEnd;
        	}

        } else {
        	altDefendData = new byte[altDefendSteps];
        	listPos = 0;
        	int valueEnd = 0;
        	for(byte i = 0; i < altDefendSteps; i++)
        	{
        		if(defenseList.indexOf(",", listPos+1) == -1)
        		valueEnd = defenseList.indexOf("\r\n", listPos); else
        		valueEnd = defenseList.indexOf(",", listPos+1);
        		if(i == 0)
        		{
        			altDefendData[i] = (byte)Integer.parseInt(defenseList.substring(listPos, valueEnd));
        		} else
        		{
        			altDefendData[i] = (byte)Integer.parseInt(defenseList.substring(listPos+1, valueEnd));
        		}
        		listPos = valueEnd;
        	}

        }        
	}

	// Reads the "total=", "atime=", "speed=", "locus=" and "backGround=" entries; side selects which side's fields get filled
	private void parseLocusData(String path, int side)
	{
		String fileText = readTextFile(path);
		int searchFrom = 0, listPos = 0;
		int keyPos = fileText.indexOf("total=", searchFrom);
		// Searching from keyPos+1 rather than keyPos still finds the same line end, because "total=" holds
		// no line break.
		int keyEnd = fileText.indexOf("\r\n", keyPos+1);
        if(side == 0){
		    attackTotal = Integer.parseInt(fileText.substring(keyPos+6, keyEnd));
        } else {
            altFrameCount = Integer.parseInt(fileText.substring(keyPos+6, keyEnd));
        }
		keyPos = fileText.indexOf("atime=", keyEnd);
		keyEnd = fileText.indexOf("\r\n", keyPos);
        if(side == 0){
		    attackTime = Integer.parseInt(fileText.substring(keyPos+6, keyEnd));
        } else {
            altHitThreshold = Integer.parseInt(fileText.substring(keyPos+6, keyEnd));
        }
		keyPos = fileText.indexOf("speed=", keyEnd);
		int speedEnd = fileText.indexOf("\r\n", keyPos);
        if(side == 0){
		    attackSpeed = Integer.parseInt(fileText.substring(keyPos+6, speedEnd));
        } else {
            altFrameDivisor = Integer.parseInt(fileText.substring(keyPos+6, speedEnd));
        }
		keyPos = fileText.indexOf("locus=", speedEnd);
		int locusEnd = fileText.indexOf("\r\n", keyPos);
		String locusList = fileText.substring(keyPos+6, locusEnd+2);
		int locusLineEnd = locusEnd;
        if(side == 0){
            pathDeltas = new byte[attackTotal * 2];
            for(int i = 0; i < attackTotal * 2; i++)
            {
            	int valueEnd = 0;
            	if(locusList.indexOf(",", listPos+1) == -1)
            	valueEnd = locusList.indexOf("\r\n", listPos); else
            	valueEnd = locusList.indexOf(",", listPos+1);
            	if(i == 0)
            	{
            		pathDeltas[i] = (byte)Integer.parseInt(locusList.substring(listPos, valueEnd));
            	} else
            	{
            		pathDeltas[i] = (byte)Integer.parseInt(locusList.substring(listPos+1, valueEnd));
            	}
            	listPos = valueEnd;
            }

        } else {
            altPathDeltas = new byte[altFrameCount * 2];
            for(int i = 0; i < altFrameCount * 2; i++)
            {
                int valueEnd = 0;
                if(locusList.indexOf(",", listPos+1) == -1){
                    valueEnd = locusList.indexOf("\r\n", listPos);
                } else {
                    valueEnd = locusList.indexOf(",", listPos+1);
                }
                if(i == 0)
                {
                    altPathDeltas[i] = (byte)Integer.parseInt(locusList.substring(listPos, valueEnd));
                } else
                {
                    altPathDeltas[i] = (byte)Integer.parseInt(locusList.substring(listPos+1, valueEnd));
                }
                listPos = valueEnd;
            }

        }
		// Searching from the end of the locus line means a "backGround=" inside earlier text is
		// never matched.
		keyPos = fileText.indexOf("backGround=", locusLineEnd);
		int backEnd = fileText.indexOf("\r\n", keyPos);
		backdropIndex = Integer.parseInt(fileText.substring(keyPos+11, backEnd));
	}


	private void drawSprite(Graphics g, Unit u, int offsetX, int offsetY, boolean isAlly)
	{
		// Each image covers three animation frames, so frame 7 draws image 2. The marker is then
		// drawn with the full frame value.
		if(isAlly)
			g.drawImage(faces[u.typeId / 3], tileToScreenX(u.tileX) + offsetX, tileToScreenY(u.tileY) + offsetY, 0);
		else
			g.drawImage(enemyImages[u.typeId / 3], tileToScreenX(u.tileX) + offsetX, tileToScreenY(u.tileY) + offsetY, 0);

		drawMarker(g, tileToScreenX(u.tileX) + offsetX, tileToScreenY(u.tileY) + offsetY, u.typeId);
	}
	
	private void drawBattleFrame(Graphics g) {
		switch(fightStep) {
			case 2:
				drawSprite(g, playerUnits[fightPlayerIndex], 0, 0, true);
				// Steps 15-21 shake the target 3 pixels left and right, switching every three
				// animFrame ticks. States 2 and 6 are the two attack directions; 4 and 8 show the
				// damage number on the unit that took the hit.
				if(sequenceStep >= 15 && sequenceStep <= 21) {
					if(animFrame % 6 < 3) {
						drawSprite(g, enemyUnits[enemyIndex], -3, 0, false);
					} else {
						drawSprite(g, enemyUnits[enemyIndex], +3, 0, false);
					}
				} else {
					drawSprite(g, enemyUnits[enemyIndex], 0, 0, false);
				}
				
				drawProjectile(g, playerUnits[fightPlayerIndex], enemyUnits[enemyIndex], sequenceStep);
				break;
			case 4:
				drawSprite(g, playerUnits[fightPlayerIndex], 0, 0, true);
				drawSprite(g, enemyUnits[enemyIndex], 0, 0, false);
				if(sequenceStep < 10) {
					// Centres the number over a 24-pixel tile, assuming 8-pixel-wide digits: "123"
					// is offset (24 - 24) / 2 = 0. The number rises one pixel per step and
					// disappears at step 10.
					GameMidlet.drawNumber(g, damage + "", tileToScreenX(enemyUnits[enemyIndex].tileX) + (24 - (damage + "").length() *8) / 2, tileToScreenY(enemyUnits[enemyIndex].tileY) - sequenceStep);
				}
				break;
			case 6:
				if(sequenceStep >= 15 && sequenceStep <= 21) {
					if(animFrame % 6 < 3) {
						drawSprite(g, playerUnits[fightPlayerIndex], -3, 0, true);
					} else {
						drawSprite(g, playerUnits[fightPlayerIndex], +3, 0, true);
					}
				} else {
					drawSprite(g, playerUnits[fightPlayerIndex], 0, 0, true);
				}
				drawSprite(g, enemyUnits[enemyIndex], 0, 0, false);
				drawProjectile(g, enemyUnits[enemyIndex], playerUnits[fightPlayerIndex], sequenceStep);
				break;
			case 8:
					drawSprite(g, playerUnits[fightPlayerIndex], 0, 0, true);
					drawSprite(g, enemyUnits[enemyIndex], 0, 0, false);
					if(sequenceStep < 10) {
						GameMidlet.drawNumber(g, damage + "", tileToScreenX(playerUnits[fightPlayerIndex].tileX) + (24 - (damage + "").length() *8) / 2, tileToScreenY(playerUnits[fightPlayerIndex].tileY) - sequenceStep);
					}
					break;
		 	default:
		 		drawSprite(g, playerUnits[fightPlayerIndex], 0, 0, true);
		 		drawSprite(g, enemyUnits[enemyIndex], 0, 0, false);
		}
	}
	
	private void drawProjectile(Graphics g, Unit from, Unit to, byte animStep) {
		// Coordinates are taken from tile corners, and the +12 moves the start to the centre of
		// the 24-pixel tile.
		int dx = tileToScreenX(to.tileX) - tileToScreenX(from.tileX);
		int dy = tileToScreenY(to.tileY) - tileToScreenY(from.tileY);
		int fromx = tileToScreenX(from.tileX) + 12;
		int fromy = tileToScreenY(from.tileY) + 12;
		
		g.setColor(0x00FF00);
		// Steps 10-15 move up to three shrinking balls along the line at 0, 1/3, 2/3 and the full
		// distance. Any other step draws nothing. The setColor call changes the Graphics colour
		// for whatever is drawn afterwards.
		switch(animStep) {
			case 10:
				g.fillRoundRect(fromx - 7, fromy - 7, 14, 14, 14, 14);
				break;
			case 11:
				g.fillRoundRect(fromx - 6, fromy - 6, 12, 12, 12, 12);
				g.fillRoundRect(fromx+dx/3 - 7, fromy+dy/3 - 7, 14, 14, 14, 14);
				break;
			case 12:
				g.fillRoundRect(fromx - 5, fromy - 5, 10, 10, 10, 10);
				g.fillRoundRect(fromx+dx/3 - 6, fromy+dy/3 - 6, 12, 12, 12, 12);
				g.fillRoundRect(fromx+dx*2/3 - 7, fromy+2*dy/3 - 7, 14, 14, 14, 14);
				break;
			case 13:
				g.fillRoundRect(fromx+dx/3 - 5, fromy+dy/3 - 5, 10, 10, 10, 10);
				g.fillRoundRect(fromx+dx*2/3 - 6, fromy+2*dy/3 - 6, 12, 12, 12, 12);
				g.fillRoundRect(fromx+dx - 7, fromy+dy - 7, 14, 14, 14, 14);
				break;
			case 14:
				g.fillRoundRect(fromx+2*dx/3 - 5, fromy+2*dy/3 - 5, 10, 10, 10, 10);
				g.fillRoundRect(fromx+dx - 6, fromy+dy - 6, 12, 12, 12, 12);
				break;
			case 15:
				g.fillRoundRect(fromx+dx - 5, fromy+dy - 5, 10, 10, 10, 10);
				break;
		}
	}
    int frontTopOffsetX;
    public static int globalState;
    boolean sceneActive;


    // Paints the battle scene for the current state
    private void paintByMode(Graphics graphics) {
        // centerX and centerY are the screen centre and serve as the origin for every sprite layer in the
        // switch below.
        int centerX = GameCanvas.screenWidth / 2;
        int centerY = GameCanvas.screenHeight / 2;
        // Shared by the bullet loops below; its last value is reused after them
        int skillY = 0;

        switch (fightStep) {
            case 0:
                final int LOADING_WIDTH = 120;
                final int LOADING_HEIGHT = 25;
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The 120 x 25 panel is centred on screen, and the 100 x 5 track sits 10 pixels
                // inside its top-left corner.
                GameMidlet.drawPanel(graphics, (GameCanvas.screenWidth - LOADING_WIDTH) / 2,
                        (GameCanvas.screenHeight - LOADING_HEIGHT) / 2,
                        LOADING_WIDTH, LOADING_HEIGHT, true);
                graphics.setColor(0x333333);
                graphics.fillRect((GameCanvas.screenWidth - LOADING_WIDTH) / 2 + 10,
                        (GameCanvas.screenHeight - LOADING_HEIGHT) / 2 + 10, 100, 5);
                graphics.setColor(0xFFFF00);
                // Each command step adds 5 pixels to the loading bar. The width is capped at the
                // 100-pixel track, reached at commandIndex 20, so a larger commandIndex never
                // draws past the grey background.
                if (commandIndex * 5 > 100) {
                    graphics.fillRect((GameCanvas.screenWidth - LOADING_WIDTH) / 2 + 10,
                            (GameCanvas.screenHeight - LOADING_HEIGHT) / 2 + 10, 100, 5);
                } else {
                    graphics.fillRect((GameCanvas.screenWidth - LOADING_WIDTH) / 2 + 10,
                            (GameCanvas.screenHeight - LOADING_HEIGHT) / 2 + 10, commandIndex * 5, 5);
                }
                break;

            // State 2 draws only the front body. The transition band appears here only on victory,
            // while state 6 shows it only when playerAttacking is false.
            case 2:
                drawBackdrop(graphics);
                drawFrontLayer(graphics, centerX + posX + shakeX, centerY + posY + shakeY);
                graphics.setColor(0x000000);
                if (playerAttacking) {
                    drawTransition(graphics, 0, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                }
                break;

            // States 3 and 7 mirror each other. State 3 fires from the front body to the right
            // using slots 0 and 2 and bulletCount0, while state 7 fires from the back body to the
            // left using slots 1 and 3 and bulletCount1.
            case 3:
                drawBackdrop(graphics);
                drawClouds(graphics, 0);
                drawFrontLayer(graphics, centerX + posX + shakeX, centerY + posY + shakeY);

                switch (attackStyle0) {

                    case 0:
                        // cannonSlot0 of -1 means there is no front cannon; the check also keeps
                        // -1 from being used as an index into cannonImages.
                        if (cannonSlot0 != -1) {
                            drawRow(graphics, centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                            + frontSideOffsetX,
                                    centerY + posY + shakeY - 23, 0,
                                    20, 20, 12, 4, bulletSlot0, bulletSlot2);
                        }
                        if (frontTopIndex != -1) {
                            drawRow(graphics, centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                            + bannerWidth + frontTopOffsetX,
                                    centerY + posY + shakeY - 6, 0,
                                    20, 20, 12, 4, bulletSlot0, bulletSlot2);
                        }
                        break;
                    case 1:
                        // Each bullet i starts two steps after the one before it (animStep - i *
                        // 2), and even and odd bullets alternate between -2 and +2 pixels
                        // vertically so neighbouring shots do not overlap.
                        for (byte i = 0; i < bulletCount0; ++i) {
                            if (i % 2 == 0) {
                                skillY = -2;
                            } else {
                                skillY = 2;
                            }
                            if (cannonSlot0 != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                + frontSideOffsetX,
                                        centerY + posY + shakeY - 32 + skillY, 0,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                            }
                            if (frontTopIndex != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                + bannerWidth + frontTopOffsetX,
                                        centerY + posY + shakeY - 9 + skillY, 0,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                            }
                        }

                        // The muzzle flash shows only while animStep is in the range 0 to twice
                        // the bullet count, so it stops once the last staggered bullet has been
                        // released.
                        if (animStep >= 0 && animStep <= bulletCount0 * 2) {
                            if (cannonSlot0 != -1) {
                                // animFrame % 4 is at least 1 on three frames of every four, so
                                // anchor 0 is drawn three times as often as anchor 1, giving a
                                // flicker rather than a steady flash.
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            centerY + posY + shakeY - 28, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            centerY + posY + shakeY - 28, 1);
                                }
                            }
                            if (frontTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    // The top-slot flash uses skillY from the loop above, which
                                    // holds the value from the last bullet: -2 when bulletCount0 is
                                    // odd, 2 when it is even, and 0 when bulletCount0 is zero or
                                    // less.
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                    + bannerWidth + frontTopOffsetX - 3,
                                            centerY + posY + shakeY - 5 + skillY, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                    + bannerWidth + frontTopOffsetX - 3,
                                            centerY + posY + shakeY - 5 + skillY, 1);
                                }
                            }

                        }
                        break;
                    case 2:
                        // Bullets are staggered four steps apart, and the last argument grows four
                        // times as fast as the step, e.g. bullet 1 at animStep 6 gets step 2 and
                        // value 8.
                        for (byte i = 0; i < bulletCount0; ++i) {
                            if (cannonSlot0 != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                + frontSideOffsetX,
                                        centerY + posY + shakeY - 13 - bulletImages[bulletSlot0].getWidth() / 2, 0,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                            if (frontTopIndex != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                + bannerWidth + frontTopOffsetX,
                                        centerY + posY + shakeY - bulletImages[bulletSlot0].getWidth() / 2, 0,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                        }
                        // The flash window stays at twice the bullet count even though bullets
                        // here start four steps apart, so the flash can end before the later
                        // bullets are released.
                        if (animStep >= 0 && animStep <= bulletCount0 * 2) {
                            if (cannonSlot0 != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            centerY + posY + shakeY - 22, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            centerY + posY + shakeY - 22, 1);
                                }
                            }
                            if (frontTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                    + bannerWidth + frontTopOffsetX - 3,
                                            centerY + posY + shakeY - 5, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                    + bannerWidth + frontTopOffsetX - 3,
                                            centerY + posY + shakeY - 5, 1);
                                }
                            }
                        }
                        break;
                    case 3:
                        // Even bullets fan downward and odd ones upward by 3 pixels per step,
                        // capped at bulletCount0 / 2 * 3. For example, with bulletCount0 = 6 the cap
                        // is 9, so bullet 0 at animStep 5 sits 9 pixels below the lane, not 15.
                        for (byte i = 0; i < bulletCount0; ++i) {
                            int fanY;
                            if (i % 2 == 0) {
                                if (bulletCount0 / 2 < animStep - i) {
                                    fanY = bulletCount0 / 2 * 3;
                                } else {
                                    fanY = (animStep - i) * 3;
                                }
                            } else {
                                if (bulletCount0 / 2 < animStep - i) {
                                    // The minus sign applies to bulletCount0 before the division;
                                    // for a non-negative count the result equals the negated cap,
                                    // because integer division truncates toward zero.
                                    fanY = -bulletCount0 / 2 * 3;
                                } else {
                                    fanY = -(animStep - i) * 3;
                                }
                            }
                            if (cannonSlot0 != -1) {
                                drawLayer(graphics, centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                + frontSideOffsetX,
                                        centerY + posY + shakeY - 13 + fanY - bulletImages[bulletSlot0].getWidth() / 2,
                                        0,
                                        bulletSlot0, bulletSlot2, i, animStep - i,
                                        (animStep - i) * 2);
                            }
                            if (frontTopIndex != -1) {
                                drawLayer(graphics, centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                + bannerWidth + frontTopOffsetX,
                                        centerY + posY + shakeY + fanY - bulletImages[bulletSlot0].getWidth() / 2,
                                        0,
                                        bulletSlot0, bulletSlot2, i, animStep - i,
                                        (animStep - i) * 2);
                            }
                        }
                        // This skill releases one bullet per step, so the flash window is
                        // bulletCount0 steps rather than twice that.
                        if (animStep >= 0 && animStep <= bulletCount0) {
                            if (cannonSlot0 != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            centerY + posY + shakeY - 22, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + cannonImages[cannonSlot0].getWidth()
                                                    + frontSideOffsetX,
                                            centerY + posY + shakeY - 22, 1);
                                }
                            }
                            if (frontTopIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                    + bannerWidth + frontTopOffsetX - 3,
                                            centerY + posY + shakeY - 5, 0);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot2],
                                            centerX + posX + shakeX + weaponImages[frontTopIndex].getWidth()
                                                    + bannerWidth + frontTopOffsetX - 3,
                                            centerY + posY + shakeY - 5, 1);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The transition band is drawn after the effects so it lies on top of them.
                drawTransition(graphics, 1, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                break;
            // States 4 and 8 draw the incoming shots on the receiving side. attackType 3 uses
            // different lane modes and leaves out shakeX and shakeY, so those bullets do not
            // follow the body's shake offset.
            case 4:
                drawBackdrop(graphics);
                switch (attackStyle0) {
                    case 0:
                        drawBackLayer(graphics, centerX + posX + knockback + shakeX, centerY + posY + shakeY);
                        if (attackType == 3) {
                            drawRow(graphics, centerX + posX, centerY + posY, 4, 20, 20, 12, 4, bulletSlot0, bulletSlot2);
                        } else {
                            drawRow(graphics, centerX + posX, centerY + posY, 1, 20, 20, 12, 4, bulletSlot0, bulletSlot2);
                        }
                        break;
                    case 1:
                    case 3:
                        drawBackLayer(graphics, centerX + posX + knockback + shakeX, centerY + posY + shakeY);
                        for (byte i = 0; i < bulletCount0; ++i) {
                            // For attackStyle0 1, bullets cycle through three fixed heights (-8, 1,
                            // 10) by i % 3. For attackStyle0 3 they fan out the same way as in state
                            // 3.
                            if (attackStyle0 == 1) {
                                switch (i % 3) {
                                    case 0:
                                        skillY = -8;
                                        break;
                                    case 1:
                                        skillY = 1;
                                        break;
                                    case 2:
                                        skillY = 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (i % 2 == 0) {
                                if (bulletCount0 / 2 < animStep - i) {
                                    skillY = bulletCount0 / 2 * 3;
                                } else {
                                    skillY = (animStep - i) * 3;
                                }
                            } else {
                                if (bulletCount0 / 2 < animStep - i) {
                                    skillY = -bulletCount0 / 2 * 3;
                                } else {
                                    skillY = -(animStep - i) * 3;
                                }
                            }
                            if (attackType == 3) {
                                if (cannonSlot0 != -1) {
                                    drawLaneSprite(graphics, centerX + posX + knockback,
                                            centerY + posY - 12 + skillY, 2,
                                            bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                                }
                                if (frontTopIndex != -1) {
                                    drawLaneSprite(graphics, centerX + posX + knockback,
                                            centerY + posY - 9 + skillY, 2,
                                            bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                                }
                            } else {
                                if (cannonSlot0 != -1) {
                                    drawLaneSprite(graphics, centerX + posX + shakeX + knockback,
                                            centerY + posY + shakeY - 12 + skillY, 1,
                                            bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                                }
                                if (frontTopIndex != -1) {
                                    drawLaneSprite(graphics, centerX + posX + shakeX + knockback,
                                            centerY + posY + shakeY - 9 + skillY, 1,
                                            bulletSlot0, bulletSlot2, i, animStep - i * 2, 20);
                                }
                            }
                        }
                        break;
                    case 2:
                        drawBackLayer(graphics, centerX + posX + knockback + shakeX, centerY + posY + shakeY);
                        for (byte i = 0; i < bulletCount0; ++i) {
                            if (attackType == 3) {
                                drawLaneSprite(graphics, centerX + posX + knockback, centerY + posY - 9, 2,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            } else {
                                drawLaneSprite(graphics, centerX + posX + shakeX + knockback, centerY + posY + shakeY - 9, 1,
                                        bulletSlot0, bulletSlot2, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                        }
                        break;
                    // Case 4 plays two tracks by percent of screen width: defendData places the
                    // back body and attackData places the front body. A value of 0 or less hides
                    // the body for that step.
                    case 4:
                        // Outside the defendData range, the back body goes back to its normal
                        // position near the centre.
                        if (animStep < defendSteps && animStep >= 0) {
                            if (defendData[animStep] > 0) {
                                drawBackLayer(graphics, defendData[animStep] * GameCanvas.screenWidth / 100, centerY);
                            }
                        } else {
                            drawBackLayer(graphics, centerX + posX, centerY + posY);
                        }
                        if (animStep < attackSteps && animStep >= 0 && attackData[animStep] > 0) {
                            drawFrontLayer(graphics, attackData[animStep] * GameCanvas.screenWidth / 100, centerY);
                        }
                        // Hit effects are armed once, at step 7 and step 8; -1 marks an effect
                        // that has not started yet. Once a frame counter reaches 5 it stops
                        // drawing, and it is not re-armed while it stays at 5.
                        if (animStep == 7 && colHeights[0] == -1) {
                            colHeights[0] = 0;
                            effectTimer = 0;
                        }
                        if (animStep == 8 && colHeights[1] == -1) {
                            colHeights[1] = 0;
                            effectTimer = 0;
                        }
                        if (colHeights[0] >= 0 && colHeights[0] < 5) {
                            // defendData is indexed by animStep without a bounds check, so while
                            // an effect is still playing animStep must stay below defendData's
                            // length.
                            drawEffectFrame(graphics, colHeights[0],
                                    defendData[animStep] * GameCanvas.screenWidth / 100, centerY - 5);
                            // The effect frame advances only on even animFrame values, so each of
                            // the 5 frames stays on screen for about two ticks.
                            if (animFrame % 2 == 0 && colHeights[0] < 5) ++colHeights[0];
                        }
                        if (colHeights[1] >= 0 && colHeights[1] < 5) {
                            drawEffectFrame(graphics, colHeights[1],
                                    defendData[animStep] * GameCanvas.screenWidth / 100 + 5, centerY + 5);
                            if (animFrame % 2 == 0 && colHeights[1] < 5) ++colHeights[1];
                        }
                        break;
                    default:
                        break;
                }
                drawTransition(graphics, 0, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                break;
            case 5:
                drawBackdrop(graphics);
                drawBackLayer(graphics, centerX + posX, centerY + posY);
                // The damage figure is roughly centred by allowing 4 pixels per digit, and it
                // rises as sequenceStep grows.
                GameMidlet.drawNumber(graphics,
                        String.valueOf(damage),
                        centerX - String.valueOf(damage).length() * 4,
                        centerY - robotImages[backBodyIndex].getHeight() / 2 + 10 - sequenceStep);
                break;
            case 6:
                drawBackdrop(graphics);
                drawBackLayer(graphics, centerX, centerY);
                if (!playerAttacking) {
                    drawTransition(graphics, 0, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                }
                break;
            case 7:
                drawBackdrop(graphics);
                drawClouds(graphics, 1);
                drawBackLayer(graphics, centerX + posX + shakeX, centerY + posY + shakeY);

                // In the mirrored states 7 and 8, attackStyle1 plays the role that attackStyle0 plays in
                // states 3 and 4.
                switch (attackStyle1) {
                    case 0:
                        if (altLeftIconIndex != -1) {
                            drawRow(graphics, centerX + posX + shakeX - altLeftOffset - cannonImages[altLeftIconIndex].getWidth(),
                                    centerY + posY + shakeY - 23, 2,
                                    20, 20, 12, 4, bulletSlot1, bulletSlot3);
                        }
                        if (altRightIconIndex != -1) {
                            drawRow(graphics, centerX + posX + shakeX - altPosX - backTopOffsetX
                                            - weaponImages[altRightIconIndex].getWidth(),
                                    centerY + posY + shakeY - 6, 2,
                                    20, 20, 12, 4, bulletSlot1, bulletSlot3);
                        }
                        break;
                    case 1:
                        for (byte i = 0; i < bulletCount1; ++i) {
                            if (i % 2 == 0) {
                                skillY = -2;
                            } else {
                                skillY = 2;
                            }
                            if (altLeftIconIndex != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth()
                                                - altLeftOffset,
                                        centerY + posY + shakeY - 22 + skillY, 3,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                            }
                            if (altRightIconIndex != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                - altPosX - backTopOffsetX,
                                        centerY + posY + shakeY - 9 + skillY, 3,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                            }
                        }

                        // The cannon flash here adds skillY, so it takes the vertical offset left
                        // from the last bullet in the loop above.
                        if (animStep >= 0 && animStep <= bulletCount1 * 2) {
                            if (altLeftIconIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth() - altLeftOffset,
                                            centerY + posY + shakeY - 20 + skillY, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth() - altLeftOffset,
                                            centerY + posY + shakeY - 20 + skillY, 3);
                                }
                            }
                            if (altRightIconIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                    - altPosX - backTopOffsetX,
                                            centerY + posY + shakeY - 5 + skillY, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                    - altPosX - backTopOffsetX,
                                            centerY + posY + shakeY - 5 + skillY, 3);
                                }
                            }

                        }
                        break;
                    case 2:
                        for (byte i = 0; i < bulletCount1; ++i) {
                            if (altLeftIconIndex != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth()
                                                - altLeftOffset,
                                        centerY + posY + shakeY - 22, 3,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                            if (altRightIconIndex != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                - altPosX - backTopOffsetX,
                                        centerY + posY + shakeY - 9, 3,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                        }
                        // No loop in this case sets skillY, so the flash uses whatever value
                        // skillY had from its declaration, which is 0.
                        if (animStep >= 0 && animStep <= bulletCount1 * 2) {
                            if (altLeftIconIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth() - altLeftOffset,
                                            centerY + posY + shakeY - 20 + skillY, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth() - altLeftOffset,
                                            centerY + posY + shakeY - 20 + skillY, 3);
                                }
                            }
                            if (altRightIconIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                    - altPosX - backTopOffsetX,
                                            centerY + posY + shakeY - 5 + skillY, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                    - altPosX - backTopOffsetX,
                                            centerY + posY + shakeY - 5 + skillY, 3);
                                }
                            }
                        }
                        break;
                    case 3:
                        for (byte i = 0; i < bulletCount1; ++i) {
                            int fanY;
                            if (i % 2 == 0) {
                                if (bulletCount1 / 2 < animStep - i) {
                                    fanY = bulletCount1 / 2 * 3;
                                } else {
                                    fanY = (animStep - i) * 3;
                                }
                            } else {
                                if (bulletCount1 / 2 < animStep - i) {
                                    fanY = -bulletCount1 / 2 * 3;
                                } else {
                                    fanY = -(animStep - i) * 3;
                                }
                            }
                            if (altLeftIconIndex != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth()
                                                - altLeftOffset,
                                        centerY + posY + shakeY - 13 + fanY - bulletImages[bulletSlot1].getWidth() / 2,
                                        3,
                                        bulletSlot1, bulletSlot3, i, animStep - i,
                                        (animStep - i) * 2);
                            }
                            if (altRightIconIndex != -1) {
                                drawLaneSprite(graphics, centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                - backTopOffsetX - altPosX,
                                        centerY + posY + shakeY + fanY - bulletImages[bulletSlot1].getWidth() / 2,
                                        3,
                                        bulletSlot1, bulletSlot3, i, animStep - i,
                                        (animStep - i) * 2);
                            }
                        }
                        // The cannon flash here has no skillY term, unlike cases 1 and 2.
                        if (animStep >= 0 && animStep <= bulletCount1) {
                            if (altLeftIconIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth() - altLeftOffset,
                                            centerY + posY + shakeY - 20, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - cannonImages[altLeftIconIndex].getWidth() - altLeftOffset,
                                            centerY + posY + shakeY - 20, 3);
                                }
                            }
                            if (altRightIconIndex != -1) {
                                if (animFrame % 4 >= 1) {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                    - altPosX - backTopOffsetX,
                                            centerY + posY + shakeY - 5, 2);
                                } else {
                                    drawAnchoredSprite(graphics, bulletImages[bulletSlot3],
                                            centerX + posX + shakeX - weaponImages[altRightIconIndex].getWidth()
                                                    - altPosX - backTopOffsetX,
                                            centerY + posY + shakeY - 5, 3);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                drawTransition(graphics, 1, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                break;
            case 8:
                drawBackdrop(graphics);
                // Bodies swap roles compared with state 4: the front layer receives, and knockback
                // is subtracted because the direction is mirrored.
                switch (attackStyle1) {
                    case 0:
                        drawFrontLayer(graphics, centerX + posX - knockback + shakeX, centerY + posY + shakeY);
                        if (attackType == 3) {
                            drawRow(graphics, centerX + posX, centerY + posY, 5, 20, 20, 12, 4, bulletSlot1, bulletSlot3);
                        } else {
                            drawRow(graphics, centerX + posX, centerY + posY, 3, 20, 20, 12, 4, bulletSlot1, bulletSlot3);
                        }
                        break;
                    case 1:
                    case 3:
                        drawFrontLayer(graphics, centerX + posX - knockback + shakeX, centerY + posY + shakeY);
                        for (byte i = 0; i < bulletCount1; ++i) {
                            // For attackStyle1 1, bullets cycle through three fixed heights; for 3
                            // they fan out.
                            if (attackStyle1 == 1) {
                                switch (i % 3) {
                                    case 0:
                                        skillY = -8;
                                        break;
                                    case 1:
                                        skillY = 1;
                                        break;
                                    case 2:
                                        skillY = 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (i % 2 == 0) {
                                if (bulletCount1 / 2 < animStep - i) {
                                    skillY = bulletCount1 / 2 * 3;
                                } else {
                                    skillY = (animStep - i) * 3;
                                }
                            } else {
                                if (bulletCount1 / 2 < animStep - i) {
                                    skillY = -bulletCount1 / 2 * 3;
                                } else {
                                    skillY = -(animStep - i) * 3;
                                }
                            }
                            if (attackType == 3) {
                                if (altLeftIconIndex != -1) {
                                    drawLaneSprite(graphics, centerX + posX + shakeX - knockback,
                                            centerY + posY + shakeY - 12 + skillY, 5,
                                            bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                                }
                                if (altRightIconIndex != -1) {
                                    drawLaneSprite(graphics, centerX + posX + shakeX - knockback,
                                            centerY + posY + shakeY - 9 + skillY, 5,
                                            bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                                }
                            } else {
                                if (altLeftIconIndex != -1) {
                                    drawLaneSprite(graphics, centerX + posX + shakeX - knockback,
                                            centerY + posY + shakeY - 12 + skillY, 4,
                                            bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                                }
                                if (altRightIconIndex != -1) {
                                    drawLaneSprite(graphics, centerX + posX + shakeX - knockback,
                                            centerY + posY + shakeY - 9 + skillY, 4,
                                            bulletSlot1, bulletSlot3, i, animStep - i * 2, 20);
                                }
                            }
                        }
                        break;
                    case 2:
                        drawFrontLayer(graphics, centerX + posX - knockback + shakeX, centerY + posY + shakeY);
                        for (byte i = 0; i < bulletCount1; ++i) {
                            if (attackType == 3) {
                                drawLaneSprite(graphics, centerX + posX - knockback, centerY + posY - 9, 5,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            } else {
                                drawLaneSprite(graphics, centerX + posX + shakeX - knockback, centerY + posY + shakeY - 9, 4,
                                        bulletSlot1, bulletSlot3, i, animStep - i * 4,
                                        (animStep - i * 4) * 4);
                            }
                        }
                        break;
                    // The counter tracks are mirrored by placing bodies at (100 - value) percent
                    // of the width, e.g. a value of 25 on a 240-pixel screen gives x = 180.
                    case 4:
                        if (animStep < altDefendSteps && animStep >= 0) {
                            if (altDefendData[animStep] > 0) {
                                drawFrontLayer(graphics, (100 - altDefendData[animStep]) * GameCanvas.screenWidth / 100, centerY);
                            }
                        } else {
                            drawFrontLayer(graphics, centerX, centerY);
                        }
                        if (animStep < altAttackSteps && animStep >= 0 && altAttackData[animStep] > 0) {
                            drawBackLayer(graphics, (100 - altAttackData[animStep]) * GameCanvas.screenWidth / 100, centerY);
                        }
                        if (animStep == 7 && colHeights[0] == -1) {
                            colHeights[0] = 0;
                            effectTimer = 0;
                        }
                        if (animStep == 8 && colHeights[1] == -1) {
                            colHeights[1] = 0;
                            effectTimer = 0;
                        }
                        if (colHeights[0] >= 0 && colHeights[0] < 5) {
                            // altDefendData is indexed without a bounds check, so animStep must
                            // stay below its length while an effect is playing.
                            drawEffectFrame(graphics, colHeights[0],
                                    (100 - altDefendData[animStep]) * GameCanvas.screenWidth / 100, centerY - 5);
                            if (animFrame % 2 == 0 && colHeights[0] < 5) ++colHeights[0];
                        }
                        if (colHeights[1] >= 0 && colHeights[1] < 5) {
                            drawEffectFrame(graphics, colHeights[1],
                                    (100 - altDefendData[animStep]) * GameCanvas.screenWidth / 100 + 5, centerY + 5);
                            if (animFrame % 2 == 0 && colHeights[1] < 5) ++colHeights[1];
                        }
                        break;
                    default:
                        break;
                }
                drawTransition(graphics, 0, 0, GameCanvas.screenHeight / 2 - 60, GameCanvas.screenWidth, 120);
                break;
            case 9:
                drawBackdrop(graphics);
                drawFrontLayer(graphics, centerX + posX, centerY + posY);
                GameMidlet.drawNumber(graphics,
                        String.valueOf(damage),
                        centerX - String.valueOf(damage).length() * 4,
                        centerY - robotImages[frontBodyIndex].getHeight() / 2 + 10 - sequenceStep);
                break;
            default:
                break;
        }
        // Health bars are left out of the loading state 0 and of state 1, and are drawn last so
        // they appear over the scene.
        if (fightStep != 0 && fightStep != 1) {
            drawHealthBars(graphics);
        }
        // The corner icon is drawn in every state except loading, 10 pixels from the right edge
        // and 8 from the bottom.
        if (fightStep != 0) {
            GameMidlet.drawIcon(graphics, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
        }
    }

    /**
     * The player bar is at the top, filled left-to-right. The enemy bar is at the bottom, filled
     * right-to-left from its right edge.
     */
    private void drawHealthBars(Graphics g) {

        int barY = GameCanvas.screenHeight / 2 - 89;

        g.setColor(0xff0000);
        g.fillRect(25, barY, 82, 10);
        g.setColor(0x00ff00);
        if (playerUnits[fightPlayerIndex].hp > 0) {
            // HP above the computed maximum is clamped to a full bar, so the width can never
            // exceed 80 px.
            if (playerUnits[fightPlayerIndex].hp > MathUtil.maxHp(playerUnits[fightPlayerIndex])) {
                g.fillRect(27, barY + 2, 80, 7);
            } else {
                // Integer division: hp 30 of max 100 gives 80*30/100 = 24 px. Zero or negative hp
                // skips the fill, leaving the red background.
                g.fillRect(27, barY + 2, 80 * playerUnits[fightPlayerIndex].hp / MathUtil.maxHp(playerUnits[fightPlayerIndex]), 7);
            }
        }
        g.setColor(0x50);
        g.drawRect(25, barY, 82, 10);
        g.setColor(0x78);
        g.drawRect(26, barY + 1, 80, 8);

        g.drawImage(barIconLeft, 0, GameCanvas.screenHeight / 2 - 89, 0);
        g.drawImage(barIconRight, 107, barY, 0);

        g.setColor(0xffffff);
        g.drawString("Я", 3, barY + 3, 0);
        g.drawString(playerUnits[fightPlayerIndex].hp + "/" + MathUtil.maxHp(playerUnits[fightPlayerIndex]), 25, barY + 11, 0);

        barY = GameCanvas.screenHeight / 2 + 60;

        g.setColor(0xff0000);
        g.fillRect(GameCanvas.screenWidth - 107, barY, 82, 10);
        g.setColor(0x00ff00);

        if (enemyUnits[enemyIndex].hp > 0) {
            if (enemyUnits[enemyIndex].hp > MathUtil.maxHp(enemyUnits[enemyIndex])) {
                g.fillRect(GameCanvas.screenWidth - 107, barY + 2, 80, 7);
            } else {
                // The fill is anchored at width-27 and grows leftward by the same scaled width as
                // the player bar.
                g.fillRect(GameCanvas.screenWidth - 27 - 80 * enemyUnits[enemyIndex].hp / MathUtil.maxHp(enemyUnits[enemyIndex]), barY + 2, 80 * enemyUnits[enemyIndex].hp / MathUtil.maxHp(enemyUnits[enemyIndex]), 7);
            }
        }

        g.setColor(0x50);
        g.drawRect(GameCanvas.screenWidth - 107, barY, 82, 10);
        g.setColor(0x78);
        g.drawRect(GameCanvas.screenWidth - 106, barY + 1, 80, 8);

        drawImageTransformed(g, barIconLeft, GameCanvas.screenWidth - 30, barY, 30, 29, 0, 0, 1);
        drawImageTransformed(g, barIconRight, GameCanvas.screenWidth - 116, barY, 9, 10, 0, 0, 1);

        g.setColor(0xffffff);
        g.drawString("В", GameCanvas.screenWidth - 3 - GameCanvas.charWidth, barY + 3, 0);

        String hpStr = enemyUnits[enemyIndex].hp + "/" + MathUtil.maxHp(enemyUnits[enemyIndex]);
        // The HP text is right-aligned by measuring its width with the canvas font.
        g.drawString(hpStr, GameCanvas.screenWidth - 37 - GameCanvas.font.stringWidth(enemyUnits[enemyIndex].hp + "/" + MathUtil.maxHp(enemyUnits[enemyIndex])), barY + 11, 0);
    }

    /**
     * Vertical strip wipe, one strip per tenth of the width, twelve strips to cover rounding. wipeMode ==
     * 0 opens the screen: strips at or ahead of waitTicks stay solid, and the five behind it narrow
     * to nothing. Any other wipeMode closes it: waitTicks 15 is full black and 20 is fully open. The clip
     * is restored to the full screen afterwards.
     */
    private void drawTransition(Graphics g, int wipeMode, int clipX, int clipY, int clipW, int clipH) {
        int stripWidth = GameCanvas.screenWidth / 10;
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(0x000000);
        if (wipeMode == 0) {
            if (waitTicks < 15) {
                for (byte i = 0; i < 12; i++) {
                    if (i <= waitTicks) {
                        if (i >= waitTicks - 5) {
                            // Strip i shrinks by a fifth per step and stays centred. Example:
                            // stripWidth 24 and waitTicks - i = 2 give x offset 4 and width 15.
                            g.fillRect(i * stripWidth + stripWidth * (waitTicks - i) / 10, 0, stripWidth - stripWidth * (waitTicks - i) / 5, GameCanvas.screenHeight);
                        }
                    } else {
                        g.fillRect(i * stripWidth, 0, stripWidth, GameCanvas.screenHeight);
                    }
                }
            }
        } else {
            if (waitTicks == 15) {
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (waitTicks != 20) {
                for (byte i = 0; i < 12; i++) {
                    if (i <= waitTicks) {
                        if (i >= waitTicks - 5) {
                            g.fillRect(i * stripWidth + stripWidth * (5 - waitTicks + i) / 10, 0, stripWidth - stripWidth * (5 - waitTicks + i) / 5, GameCanvas.screenHeight);
                        } else {
                            g.fillRect(i * stripWidth, 0, stripWidth, GameCanvas.screenHeight);
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Three cloud copies loop at periods 5, 6 and 7 of sequenceStep. The different periods keep them
     * from lining up. The direction depends on cloudDirection.
     */
    private void drawClouds(Graphics g, int cloudDirection) {

        int spacing = (GameCanvas.screenWidth + cloudImage.getWidth()) / 5;
        if (cloudDirection == 0) {
            g.drawImage(cloudImage, GameCanvas.screenWidth + cloudImage.getWidth() / 3 - (sequenceStep % 5) * spacing, GameCanvas.screenHeight / 2 - 25, 0);
            g.drawImage(cloudImage, GameCanvas.screenWidth + cloudImage.getWidth() / 2 - (sequenceStep % 6) * spacing, GameCanvas.screenHeight / 2 + 5, 0);
            g.drawImage(cloudImage, GameCanvas.screenWidth + cloudImage.getWidth() / 5 - (sequenceStep % 7) * spacing, GameCanvas.screenHeight / 2 + 35, 0);
        } else {
            g.drawImage(cloudImage, -cloudImage.getWidth() - cloudImage.getWidth() / 3 + (sequenceStep % 5) * spacing, GameCanvas.screenHeight / 2 - 25, 0);
            g.drawImage(cloudImage, -cloudImage.getWidth() - cloudImage.getWidth() / 2 + (sequenceStep % 6) * spacing, GameCanvas.screenHeight / 2 + 5, 0);
            g.drawImage(cloudImage, -cloudImage.getWidth() - cloudImage.getWidth() / 5 + (sequenceStep % 7) * spacing, GameCanvas.screenHeight / 2 + 35, 0);
        }
    }

    /**
     * Types 0, 1, 2 and 5 share a split sky/ground fill and a horizon tile row. Types 3 and 4 use
     * fixed 130 px tile groups. Unknown types draw only the black bars.
     */
    private void drawBackdrop(Graphics g) {

        switch (backdropType) {
            case 0:
            case 1:
            case 2:
            case 5:
                switch (backdropType) {
                    case 0:
                        g.setColor(0x5890F0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                        g.setColor(0xFBC94C);
                        g.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                        break;
                    case 1:
                        g.setColor(0x5890F0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                        g.setColor(0x908890);
                        g.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                        break;
                    case 2:
                        g.setColor(0x6BADBD);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                        g.setColor(0x484848);
                        g.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                        break;
                    case 5:
                        g.setColor(0x6BADBD);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                        g.setColor(0x451037);
                        g.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                        break;
                }
                for (byte i = 0; i <= GameCanvas.screenWidth / battleImage.getWidth() + 1; i++) {
                    // When backdropX is zero or more, the row starts one tile further left so the
                    // left edge stays covered while scrolling right.
                    if (backdropX < 0) {
                        g.drawImage(battleImage, backdropX + i * battleImage.getWidth(), GameCanvas.screenHeight / 2 - battleImage.getHeight() + 15, 0);
                    } else {
                        g.drawImage(battleImage, backdropX + (i - 1) * battleImage.getWidth(), GameCanvas.screenHeight / 2 - battleImage.getHeight() + 15, 0);
                    }
                }
                break;
            case 3:
                g.setColor(0x639AFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                for (byte i = 0; i <= GameCanvas.screenWidth / (battleImage.getWidth() * 2) + 1; i++) {
                    if (backdropX < 0) {
                        g.drawImage(battleImage, backdropX - 5 + i * 130, GameCanvas.screenHeight / 2 - 73, 0);
                        g.drawImage(battleImage, backdropX + 61 + i * 130, GameCanvas.screenHeight / 2 - 67, 0);
                        g.drawImage(battleImage, backdropX - 5 + i * 130, GameCanvas.screenHeight / 2 + 31, 0);
                        g.drawImage(battleImage, backdropX + 61 + i * 130, GameCanvas.screenHeight / 2 + 37, 0);
                    } else {
                        g.drawImage(battleImage, backdropX - 5 + (i - 1) * 130, GameCanvas.screenHeight / 2 - 73, 0);
                        g.drawImage(battleImage, backdropX + 61 + (i - 1) * 130, GameCanvas.screenHeight / 2 - 67, 0);
                        g.drawImage(battleImage, backdropX - 5 + (i - 1) * 130, GameCanvas.screenHeight / 2 + 31, 0);
                        g.drawImage(battleImage, backdropX + 61 + (i - 1) * 130, GameCanvas.screenHeight / 2 + 37, 0);
                    }
                }
                break;
            case 4:
                g.setColor(0xce);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                for (byte i = 0; i <= GameCanvas.screenWidth / 150 + 1; i++) {
                    if (backdropX < 0) {
                        g.drawImage(battleImage, backdropX + i * 130, GameCanvas.screenHeight / 2 - 60, 0);
                        g.drawImage(battleImage, backdropX + 46 + i * 130, GameCanvas.screenHeight / 2 - 60, 0);
                        drawImageTransformed(g, battleImage, backdropX + 90 + i * 130, GameCanvas.screenHeight / 2 - 60, battleImage.getWidth(), battleImage.getHeight(), 0, 0, 1);
                        g.drawImage(battleImage, backdropX - 30 + i * 130, GameCanvas.screenHeight / 2, 0);
                        g.drawImage(battleImage, backdropX + 16 + i * 130, GameCanvas.screenHeight / 2, 0);
                        drawImageTransformed(g, battleImage, backdropX + 60 + i * 130, GameCanvas.screenHeight / 2, battleImage.getWidth(), battleImage.getHeight(), 0, 0, 1);
                        g.drawImage(battleImage, backdropX + 90 + i * 130, GameCanvas.screenHeight / 2, 0);
                    } else {
                        g.drawImage(battleImage, backdropX + (i - 1) * 130, GameCanvas.screenHeight / 2 - 60, 0);
                        g.drawImage(battleImage, backdropX + 46 + (i - 1) * 130, GameCanvas.screenHeight / 2 - 60, 0);
                        drawImageTransformed(g, battleImage, backdropX + 90 + (i - 1) * 130, GameCanvas.screenHeight / 2 - 60, battleImage.getWidth(), battleImage.getHeight(), 0, 0, 1);
                        g.drawImage(battleImage, backdropX - 30 + (i - 1) * 130, GameCanvas.screenHeight / 2, 0);
                        g.drawImage(battleImage, backdropX + 16 + (i - 1) * 130, GameCanvas.screenHeight / 2, 0);
                        drawImageTransformed(g, battleImage, backdropX + 60 + (i - 1) * 130, GameCanvas.screenHeight / 2, battleImage.getWidth(), battleImage.getHeight(), 0, 0, 1);
                        g.drawImage(battleImage, backdropX + 90 + (i - 1) * 130, GameCanvas.screenHeight / 2, 0);
                    }
                }
                break;
        }

        // Letterbox bars hide everything outside the 120 px battle band centred on the screen.
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - 60);
        g.fillRect(0, GameCanvas.screenHeight / 2 + 60, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - 58);
    }

    private void drawLaneSprite(Graphics g, int x, int y, int laneMode, int bulletSlot, int flashSlot, int bulletIndex, int bulletStep, int speed) {
        switch (laneMode) {
            case 0:
                if (bulletStep >= 0) {
                    g.drawImage(bulletImages[bulletSlot], x + bulletStep * speed, y, 0);
                }
                break;
            case 1:
                if (bulletStep >= 0) {
                    // Projectiles move 30 px per step and turn into an impact once they pass half
                    // the screen width, less one step. Example: width 240 gives travel up to bulletStep=3
                    // (90 <= 90), and the impact starts at bulletStep=4.
                    if (bulletStep * 30 <= GameCanvas.screenWidth / 2 - 30) {
                        g.drawImage(bulletImages[bulletSlot], bulletStep * 30, y, 0);
                    } else {
                        // colHeights[bulletIndex] == -1 marks a projectile that has not hit yet. The first
                        // frame past mid-screen starts its impact at frame 0 and resets
                        // effectTimer.
                        if (colHeights[bulletIndex] == -1) {
                            colHeights[bulletIndex] = 0;
                            effectTimer = 0;
                        }
                        // bulletIndex % 4 staggers the impact x position per projectile so that several hits
                        // do not stack on the same pixel.
                        switch (bulletIndex % 4) {
                            default:
                                break;
                            case 0:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 - 5, y);
                                break;
                            case 1:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 + 3, y);
                                break;
                            case 2:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2, y);
                                break;
                            case 3:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 - 3, y);
                                break;
                        }

                        // Impact frames advance only on even animFrame values, so each frame shows
                        // for two ticks. Capping at 5 holds the effect past its last drawn frame.
                        if (animFrame % 2 == 0) {
                            if (colHeights[bulletIndex] < 5) {
                                colHeights[bulletIndex]++;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (bulletStep >= 0) {
                    g.drawImage(bulletImages[bulletSlot], bulletStep * 30, y, 0);
                }
                break;
            case 3:
                if (bulletStep >= 0) {
                    drawImageTransformed(g, bulletImages[bulletSlot], x - bulletImages[bulletSlot].getWidth() - bulletStep * speed, y, bulletImages[bulletSlot].getWidth(), bulletImages[bulletSlot].getHeight(), 0, 0, 1);
                }
                break;
            case 4:
                if (bulletStep >= 0) {
                    if (bulletStep * 30 <= GameCanvas.screenWidth / 2 - 30) {
                        drawImageTransformed(g, bulletImages[bulletSlot], GameCanvas.screenWidth - bulletStep * 30 - bulletImages[bulletSlot].getWidth(), y, bulletImages[bulletSlot].getWidth(), bulletImages[bulletSlot].getHeight(), 0, 0, 1);
                    } else {
                        if (colHeights[bulletIndex] == -1) {
                            colHeights[bulletIndex] = 0;
                            effectTimer = 0;
                        }
                        switch (bulletIndex % 4) {
                            default:
                                break;
                            case 0:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 - 8, y);
                                break;
                            case 1:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 + 8, y);
                                break;
                            case 2:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2, y);
                                break;
                            case 3:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 - 5, y);
                                break;
                        }

                        if (animFrame % 2 == 0) {
                            if (colHeights[bulletIndex] < 5) {
                                colHeights[bulletIndex]++;
                            }
                        }
                    }
                }
                break;
            case 5:
                if (bulletStep >= 0) {
                    drawImageTransformed(g, bulletImages[bulletSlot], GameCanvas.screenWidth - bulletStep * 30 - bulletImages[bulletSlot].getWidth(), y, bulletImages[bulletSlot].getWidth(), bulletImages[bulletSlot].getHeight(), 0, 0, 1);
                }
                break;
        }
    }

    /**
     * Draws the unit sprite with its anchor at mid-height. Cases 2 and 3 mirror the sprite and
     * shift it left by its own width, minus a few pixels.
     */
    private void drawAnchoredSprite(Graphics g, Image im, int x, int y, int spriteMode) {

        switch (spriteMode) {
            case 0:
                drawImageTransformed(g, im, x, y - 11, 19, 22, 0, 0, 0);
                break;
            case 1:
                drawImageTransformed(g, im, x, y - 15, 30, 30, -19, 0, 0);
                break;
            case 2:
                drawImageTransformed(g, im, x - 17, y - 11, 19, 22, -30, 0, 1);
                break;
            case 3:
                drawImageTransformed(g, im, x - 28, y - 15, 30, 30, 0, 0, 1);
                break;
        }
    }

    /**
     * Picks one of four sub-rectangles of the effect sheet by frame index. Any other index,
     * including 4 and 5, draws nothing.
     */
    private void drawEffectFrame(Graphics g, int effectFrame, int x, int y) {
        switch (effectFrame) {
            case 0:
                drawImageTransformed(g, burstImage, x - 12, y - 12, 24, 25, 0, -9, 0);
                break;
            case 1:
                drawImageTransformed(g, burstImage, x - 20, y - 19, 40, 38, -24, -2, 0);
                break;
            case 2:
                drawImageTransformed(g, burstImage, x - 22, y - 20, 44, 40, -64, 0, 0);
                break;
            case 3:
                drawImageTransformed(g, burstImage, x - 19, y - 19, 38, 38, -108, 1, 0);
                break;
        }
    }

    /**
     * Returns a jitter value in [min, max) or (-(max-min)+min, min], flipping sign every two frames (animFrame
     * % 4 > 1). With a fixed seed the magnitude is the same every call, so each tile keeps its own
     * offset and only the sign alternates. Requires max > min, or the modulo throws on zero. Example:
     * min=0, max=5 gives 0..4 on frames 2,3 and -4..0 on frames 0,1.
     */
    private int randomOffset(int min, int max, int seed) {

        Random rand = new Random(seed);
        if (animFrame % 4 > 1) {
            // Math.abs of Integer.MIN_VALUE stays negative, so this branch can also yield a value
            // below min.
            return Math.abs(rand.nextInt()) % (max - min) + min;
        } else {
            return -Math.abs(rand.nextInt()) % (max - min) + min;
        }
    }

    private void drawLayer(Graphics g, int x, int y, int layerMode, int bulletSlot, int flashSlot, int bulletIndex, int bulletStep, int speed) {
        switch (layerMode) {
            case 0:
                if (bulletStep >= 0) {
                    g.drawImage(bulletImages[bulletSlot], x + bulletStep * speed, y, 0);
                }
                break;
            case 1:
                if (bulletStep >= 0) {
                    if (bulletStep * 30 <= GameCanvas.screenWidth / 2 - 30) {
                        g.drawImage(bulletImages[bulletSlot], bulletStep * 30, y, 0);
                    } else {
                        if (colHeights[bulletIndex] == -1) {
                            colHeights[bulletIndex] = 0;
                            effectTimer = 0;
                        }
                        drawEffectFrame(g, colHeights[bulletIndex], x + 30, y);

                        if (animFrame % 2 == 0) {
                            if (colHeights[bulletIndex] < 5) {
                                colHeights[bulletIndex]++;
                            }
                        }
                    }
                }
                break;
            case 2:
                // Ground-wide layer: tiles span the full width plus one extra tile starting at
                // i-1, so the jitter never opens a gap at the left edge. It is visible only for 6
                // + defendSteps steps.
                if (bulletStep < 6 + defendSteps && bulletStep >= 0) {
                    for (byte i = 0; i < GameCanvas.screenWidth / bulletImages[bulletSlot].getWidth() + 1; i++) {
                        g.drawImage(bulletImages[bulletSlot], randomOffset(0, 5, i) + (i - 1) * bulletImages[bulletSlot].getWidth(), y + randomOffset(0, 5, i), 0);
                    }
                }
                break;
            case 3:
                if (bulletStep < attackSteps && bulletStep >= 0) {
                    // Tiles are placed right-to-left from x and flipped. The count is (width - x)
                    // / tile width, truncated.
                    for (byte i = 0; i < (GameCanvas.screenWidth - x) / bulletImages[bulletSlot].getWidth(); i++) {
                        drawImageTransformed(g, bulletImages[bulletSlot], x - randomOffset(0, 5, i) - (i + 1) * bulletImages[bulletSlot].getWidth(), y + randomOffset(0, 5, i) + 5, bulletImages[bulletSlot].getWidth(), bulletImages[bulletSlot].getHeight(), 0, 0, 1);
                    }
                }
                break;
            case 4:
                if (bulletStep >= 0) {
                    if (bulletStep * 30 <= GameCanvas.screenWidth / 2 - 30) {
                        drawImageTransformed(g, bulletImages[bulletSlot], GameCanvas.screenWidth - bulletStep * 30 - bulletImages[bulletSlot].getWidth(), y, bulletImages[bulletSlot].getWidth(), bulletImages[bulletSlot].getHeight(), 0, 0, 1);
                    } else {
                        if (colHeights[bulletIndex] == -1) {
                            colHeights[bulletIndex] = 0;
                            effectTimer = 0;
                        }
                        switch (bulletIndex % 4) {
                            default:
                                break;
                            case 0:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 - 8, y);
                                break;
                            case 1:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 + 8, y);
                                break;
                            case 2:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2, y);
                                break;
                            case 3:
                                drawEffectFrame(g, colHeights[bulletIndex], GameCanvas.screenWidth / 2 - 5, y);
                                break;
                        }

                        if (animFrame % 2 == 0) {
                            if (colHeights[bulletIndex] < 5) {
                                colHeights[bulletIndex]++;
                            }
                        }
                    }
                }
                break;
            case 5:
                if (bulletStep >= 0) {
                    drawImageTransformed(g, bulletImages[bulletSlot], GameCanvas.screenWidth - bulletStep * 30 - bulletImages[bulletSlot].getWidth(), y, bulletImages[bulletSlot].getWidth(), bulletImages[bulletSlot].getHeight(), 0, 0, 1);
                }
                break;
        }
    }

    private void drawRow(Graphics g, int x, int y, int rowMode, int frameWidth, int frameHeight, int headWidth, int tileWidth, int beamSlot, int frameSlot) {
        switch (rowMode) {
            case 0:
                // animStep indexes attackData directly, so it is checked against attackSteps, the
                // count of valid steps. The same pattern guards defendData with defendSteps,
                // altAttackData with altAttackSteps and altDefendData with altDefendSteps.
                if (animStep < attackSteps && animStep >= 0) {
                    // Step codes: -1 draws nothing, 0..3 pick a frame of the head sprite, and 4
                    // and up draw a beam whose source strip is offset by (code-4)*(headWidth+tileWidth).
                    if (attackData[animStep] < 4 && attackData[animStep] != -1) {
                        GameMidlet.drawFrame(g, bulletImages[frameSlot], x, y - bulletImages[frameSlot].getHeight() / 2, frameWidth, frameHeight, attackData[animStep]);
                    } else {
                        // The beam is one head segment of width headWidth plus body tiles of width tileWidth
                        // repeated to the right screen edge. Example: x=40, tileWidth=20 on a 240-wide
                        // screen gives (240-40)/20 = 10 tiles.
                        if (attackData[animStep] >= 4) {
                            drawImageTransformed(g, bulletImages[beamSlot], x, y - bulletImages[beamSlot].getHeight() / 2, headWidth,
                                    bulletImages[beamSlot].getHeight(), -(attackData[animStep] - 4) * (headWidth + tileWidth), 0, 0);
                            for (byte i = 0; i < (GameCanvas.screenWidth - x) / tileWidth; i++) {
                                drawImageTransformed(g, bulletImages[beamSlot], x + i * tileWidth + headWidth,
                                        y - bulletImages[beamSlot].getHeight() / 2, tileWidth, bulletImages[beamSlot].getHeight(), -(attackData[animStep] - 4) * (headWidth + tileWidth) - headWidth, 0, 0);
                            }
                        }
                    }
                }
                break;
            case 1:
                if (animStep < defendSteps && animStep >= 0) {
                    // Code 4 restarts the impact effect: colHeights[0] goes back to frame 0 and
                    // then advances one frame every other animFrame until it reaches 5.
                    if (defendData[animStep] == 4) {
                        effectTimer = 0;
                        colHeights[0] = 0;
                    }
                    if (defendData[animStep] != -1) {
                        for (byte i = 0; i < GameCanvas.screenWidth / tileWidth + 1; i++) {
                            drawImageTransformed(g, bulletImages[beamSlot], tileWidth * i, y - bulletImages[beamSlot].getHeight() / 2 + knockback,
                                    tileWidth, bulletImages[beamSlot].getHeight(), -(defendData[animStep] - 3) * (headWidth + tileWidth) - headWidth, 0, 0);
                        }
                    }
                    // The impact frame is drawn even on -1 steps, so the effect keeps playing
                    // between beam frames. drawEffectFrame draws nothing for frames 4 and 5, which
                    // ends the effect.
                    drawEffectFrame(g, colHeights[0], GameCanvas.screenWidth / 2 + shakeX, y + shakeY);
                    if (animFrame % 2 == 0) {
                        if (colHeights[0] < 5) {
                            colHeights[0]++;
                        }
                    }
                }
                break;
            case 2:
                if (animStep < altAttackSteps && animStep >= 0) {
                    if (altAttackData[animStep] < 4 && altAttackData[animStep] != -1) {
                        // Mirrored version of case 0: the sprite is flipped (last argument 1) and
                        // anchored to the left of x. The strip offset uses (code-3), not (code-4)
                        // as in case 0.
                        drawImageTransformed(g, bulletImages[frameSlot], x - frameWidth, y - bulletImages[frameSlot].getHeight() / 2, frameWidth, frameHeight, (altAttackData[animStep] - 3) * frameWidth, 0, 1);
                    } else {
                        if (altAttackData[animStep] >= 4) {
                            drawImageTransformed(g, bulletImages[beamSlot], x - headWidth, y - bulletImages[beamSlot].getHeight() / 2, headWidth, bulletImages[beamSlot].getHeight(), -(7 - altAttackData[animStep]) * (headWidth + tileWidth) - tileWidth, 0, 1);
                            // Mirrored body tiles run leftward from x, so the tile count is x / tileWidth
                            // instead of the distance to the right edge.
                            for (byte i = 0; i < x / tileWidth; i++) {
                                drawImageTransformed(g, bulletImages[beamSlot], x - headWidth - (i + 1) * tileWidth, y - bulletImages[beamSlot].getHeight() / 2, tileWidth, bulletImages[beamSlot].getHeight(), -(7 - altAttackData[animStep]) * (headWidth + tileWidth), 0, 1);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (animStep < altDefendSteps && animStep >= 0) {
                    if (altDefendData[animStep] == 4) {
                        effectTimer = 0;
                        colHeights[0] = 0;
                    }
                    // Unlike case 1, there is no -1 check here, so every step inside altDefendSteps
                    // draws a strip. Code 7 gives a zero strip offset.
                    for (byte i = 0; i < GameCanvas.screenWidth / tileWidth + 1; i++) {
                        drawImageTransformed(g, bulletImages[beamSlot], tileWidth * i, y - bulletImages[beamSlot].getHeight() / 2 + knockback,
                                tileWidth, bulletImages[beamSlot].getHeight(), -(7 - altDefendData[animStep]) * (headWidth + tileWidth), 0, 1);
                    }
                    drawEffectFrame(g, colHeights[0], GameCanvas.screenWidth / 2 + shakeX, y + shakeY);
                    if (animFrame % 2 == 0) {
                        if (colHeights[0] < 5) {
                            colHeights[0]++;
                        }
                    }
                }
                break;
            case 4:
                if (animStep < defendSteps && animStep >= 0) {
                    if (defendData[animStep] != -1) {
                        for (byte i = 0; i < GameCanvas.screenWidth / tileWidth + 1; i++) {
                            drawImageTransformed(g, bulletImages[beamSlot], tileWidth * i, y - bulletImages[beamSlot].getHeight() / 2 + knockback,
                                    tileWidth, bulletImages[beamSlot].getHeight(), -(defendData[animStep] - 3) * (headWidth + tileWidth) - headWidth, 0, 0);
                        }
                    }
                }
                break;
            case 5:
                if (animStep < altDefendSteps && animStep >= 0) {
                    if (altDefendData[animStep] != -1) {
                        for (byte i = 0; i < GameCanvas.screenWidth / tileWidth + 1; i++) {
                            drawImageTransformed(g, bulletImages[beamSlot], tileWidth * i, y - bulletImages[beamSlot].getHeight() / 2 + knockback,
                                    tileWidth, bulletImages[beamSlot].getHeight(), -(7 - altDefendData[animStep]) * (headWidth + tileWidth), 0, 1);
                        }
                    }
                }
                break;
        }
    }
   byte dialogLevel;
   byte speakerIndex;
   byte panelStep;
   int lineStart;
   int lineEnd;
   int pageStart;
   int textPos;
   int colonPos;
   boolean lineOpen;
   boolean ampersandMark;
   byte appearIndex;
   byte appearFrame;
   
   private void drawFrontLayer(Graphics graphics, int x, int y) {
      int width = this.robotImages[this.frontBodyIndex].getWidth();
      int height = this.robotImages[this.frontBodyIndex].getHeight();
      // The back frame is drawn only when no cannon is set, so a cannon hides this layer; -1 means
      // "no image" for every slot index.
      if(this.frontBackIndex != -1 && this.cannonSlot0 == -1) {
         graphics.drawImage(this.wingImages[this.frontBackIndex], x + this.blinkTimer, y + this.frontBackOffsetY, 0);
      }

      // The cannon is drawn twice, here under the body and again after the armor, so part of it
      // covers the body and part sits below it.
      if(this.cannonSlot0 != -1) {
         graphics.drawImage(this.cannonImages[this.cannonSlot0], x + this.frontSideOffsetX, y + this.frontSideOffsetY, 0);
      }

      // The body is centered on (x, y): for a 40x30 image it is drawn from (x-20, y-15).
      graphics.drawImage(this.robotImages[this.frontBodyIndex], x - width / 2, y - height / 2, 0);
      if(this.frontTopIndex != -1) {
         // Top images from index 24 up hang from a fixed line 5 pixels above center; lower indices
         // are bottom-aligned to bannerHeight, so their height sets where they start.
         if(this.frontTopIndex >= 24) {
            graphics.drawImage(this.weaponImages[this.frontTopIndex], x + this.bannerWidth + this.frontTopOffsetX, y - 5 + this.fadeTimer, 0);
         } else {
            graphics.drawImage(this.weaponImages[this.frontTopIndex], x + this.bannerWidth + this.frontTopOffsetX, y + this.bannerHeight + this.fadeTimer - this.weaponImages[this.frontTopIndex].getHeight(), 0);
         }
      }

      if(this.armorSlot0 != -1) {
         // The armor position depends on whether a top image is present: without one it is placed
         // by a quarter of its width and a third of its height, with one it is centered 42 pixels
         // left plus 8 down.
         if(this.frontTopIndex == -1) {
            graphics.drawImage(this.armorImages[this.armorSlot0], x + this.bannerWidth - this.armorImages[this.armorSlot0].getWidth() / 4, y + this.bannerHeight - this.armorImages[this.armorSlot0].getHeight() / 3, 0);
         } else {
            graphics.drawImage(this.armorImages[this.armorSlot0], x + this.bannerWidth - 42 - this.armorImages[this.armorSlot0].getWidth() / 2, y + this.bannerHeight - this.armorImages[this.armorSlot0].getHeight() / 2 + 8, 0);
         }
      }

      if(this.cannonSlot0 != -1) {
         // Cannon images from index 12 up are placed at a fixed 33 pixels left; lower ones are
         // placed so their right edge meets x.
         if(this.cannonSlot0 >= 12) {
            graphics.drawImage(this.cannonImages[this.cannonSlot0], x + -33, y + this.frontSideOffsetY, 0);
         } else {
            graphics.drawImage(this.cannonImages[this.cannonSlot0], x - this.cannonImages[this.cannonSlot0].getWidth(), y + this.frontSideOffsetY, 0);
         }
      }

   }

   // Mirrored counterpart of drawFrontLayer
   private void drawBackLayer(Graphics graphics, int x, int y) {
      int width = this.robotImages[this.backBodyIndex].getWidth();
      int height = this.robotImages[this.backBodyIndex].getHeight();
      if(this.backBackIndex != -1 && this.altLeftIconIndex == -1) {
         // Every call passes transform 1, the mirrored form, so x offsets are subtracted and the
         // image width is taken off to keep the right edge where the front layer's left edge would
         // be.
         drawImageTransformed(graphics, this.wingImages[this.backBackIndex], x - this.backBackOffsetX - this.wingImages[this.backBackIndex].getWidth(), y + this.backBackOffsetY, this.wingImages[this.backBackIndex].getWidth(), this.wingImages[this.backBackIndex].getHeight(), 0, 0, 1);
      }

      if(this.altLeftIconIndex != -1) {
         drawImageTransformed(graphics, this.cannonImages[this.altLeftIconIndex], x - this.altLeftOffset - this.cannonImages[this.altLeftIconIndex].getWidth(), y + this.backSideOffsetY, this.cannonImages[this.altLeftIconIndex].getWidth(), this.cannonImages[this.altLeftIconIndex].getHeight(), 0, 0, 1);
      }

      drawImageTransformed(graphics, this.robotImages[this.backBodyIndex], x - width / 2, y - height / 2, this.robotImages[this.backBodyIndex].getWidth(), this.robotImages[this.backBodyIndex].getHeight(), 0, 0, 1);
      if(this.altRightIconIndex != -1) {
         if(this.altRightIconIndex >= 24) {
            drawImageTransformed(graphics, this.weaponImages[this.altRightIconIndex], x - this.backTopOffsetX - this.weaponImages[this.altRightIconIndex].getWidth() - this.altPosX, y - 5 + this.backTopOffsetY, this.weaponImages[this.altRightIconIndex].getWidth(), this.weaponImages[this.altRightIconIndex].getHeight(), 0, 0, 1);
         } else {
            drawImageTransformed(graphics, this.weaponImages[this.altRightIconIndex], x - this.backTopOffsetX - this.weaponImages[this.altRightIconIndex].getWidth() - this.altPosX, y + this.backTopOffsetY + this.altPosY - this.weaponImages[this.altRightIconIndex].getHeight(), this.weaponImages[this.altRightIconIndex].getWidth(), this.weaponImages[this.altRightIconIndex].getHeight(), 0, 0, 1);
         }
      }

      if(this.armorSlot1 != -1) {
         if(this.altRightIconIndex == -1) {
            drawImageTransformed(graphics, this.armorImages[this.armorSlot1], x - this.altPosX - this.armorImages[this.armorSlot1].getWidth() * 3 / 4, y + this.altPosY - this.armorImages[this.armorSlot1].getHeight() / 3, this.armorImages[this.armorSlot1].getWidth(), this.armorImages[this.armorSlot1].getHeight(), 0, 0, 1);
         } else {
            drawImageTransformed(graphics, this.armorImages[this.armorSlot1], x - this.altPosX + 35 - this.armorImages[this.armorSlot1].getWidth() / 2, y + this.altPosY - this.armorImages[this.armorSlot1].getHeight() / 2 + 8, this.armorImages[this.armorSlot1].getWidth(), this.armorImages[this.armorSlot1].getHeight(), 0, 0, 1);
         }
      }

      if(this.altLeftIconIndex != -1) {
         // The cannon test is reversed from drawFrontLayer (< 12 here, >= 12 there) to match the
         // mirrored placement.
         if(this.altLeftIconIndex < 12) {
            drawImageTransformed(graphics, this.cannonImages[this.altLeftIconIndex], x, y + this.backSideOffsetY, this.cannonImages[this.altLeftIconIndex].getWidth(), this.cannonImages[this.altLeftIconIndex].getHeight(), 0, 0, 1);
         } else {
            drawImageTransformed(graphics, this.cannonImages[this.altLeftIconIndex], x + 33 - this.cannonImages[this.altLeftIconIndex].getWidth(), y + this.backSideOffsetY, this.cannonImages[this.altLeftIconIndex].getWidth(), this.cannonImages[this.altLeftIconIndex].getHeight(), 0, 0, 1);
         }
      }

   }

   // Reads the dialog script: speaker names ("name=") and their head image ids ("img="), separated by '|'
   void loadDialog(int dialogId) {
      // The file must hold "head=", "name=" and "img=" lines with CRLF endings; a missing key
      // makes indexOf return -1 and the substring or parse calls below throw.
      this.dialogText = this.readTextFile("/dg/" + dialogId + ".txt");
      int pos = this.dialogText.indexOf("head=", 0);
      int end = this.dialogText.indexOf("\r\n", pos);
      int speakerCount = Integer.parseInt(this.dialogText.substring(pos + 5, end));
      pos = this.dialogText.indexOf("name=", pos);
      // The +2 keeps the trailing CRLF so the last entry can be cut at it.
      String names = this.dialogText.substring(pos + 5, this.dialogText.indexOf("\r\n", pos) + 2);
      int start = 0;

      // Each search after the first starts one past the previous '|' and the piece after it skips
      // that '|' with start + 1; for "A|B|C\r\n" this gives "A", "B", "C". dialogLines must
      // already have room for speakerCount entries.
      for(byte index = 0; index < speakerCount; ++index) {
         if(index == speakerCount - 1) {
            pos = names.indexOf("\r\n", start);
         } else {
            pos = names.indexOf("|", start + 1);
         }

         if(index == 0) {
            this.dialogLines[index] = names.substring(start, pos);
         } else {
            this.dialogLines[index] = names.substring(start + 1, pos);
         }

         start = pos;
      }

      pos = this.dialogText.indexOf("img=", 0);
      String headIds = this.dialogText.substring(pos + 4, this.dialogText.indexOf("\r\n", pos) + 2);
      start = 0;
      // speakerHeads maps a speaker index, as used in a dialog line, to the number of its head image
      // file; values are cut to a byte.
      this.speakerHeads = new byte[speakerCount];

      for(byte index = 0; index < speakerCount; ++index) {
         if(index == speakerCount - 1) {
            pos = headIds.indexOf("\r\n", start);
         } else {
            pos = headIds.indexOf("|", start + 1);
         }

         if(index == 0) {
            this.speakerHeads[index] = (byte)Integer.parseInt(headIds.substring(start, pos));
         } else {
            this.speakerHeads[index] = (byte)Integer.parseInt(headIds.substring(start + 1, pos));
         }

         start = pos;
      }

      // Level 0 makes the next advanceDialog call find the first script line.
      this.dialogLevel = 0;
   }

   // Steps the dialog script state machine one tick
   void advanceDialog() {
      switch(this.dialogLevel) {
      case 0:
         this.lineEnd = 0;
         this.lineStart = 0;
         // Script lines start after the "img=" line, so the header is never read as dialog.
         this.lineStart = this.dialogText.indexOf("img=", this.lineStart);
         this.lineEnd = this.dialogText.indexOf("\r\n", this.lineStart + 1);
         this.dialogLevel = 1;
         break;
      case 1:
         this.charPos = 0;
         this.pageStart = 0;
         // Skips the CRLF that ended the previous line.
         this.lineStart = this.lineEnd + 2;
         this.lineEnd = this.dialogText.indexOf("\r\n", this.lineStart);
         this.message = this.dialogText.substring(this.lineStart, this.lineEnd);
         this.lineStart = this.lineEnd;
         // A line ending in "end" closes the script.
         if(this.message.endsWith("end")) {
            this.dialogLevel = 4;
         } else {
            this.colonPos = 0;
            this.textPos = 0;
            this.colonPos = this.message.indexOf(":", this.textPos);
            // The character before ':' is a marker and is always dropped from the command; "&:"
            // also sets ampersandMark.
            if(this.message.substring(this.colonPos - 1, this.colonPos + 1).endsWith("&:")) {
               this.ampersandMark = true;
            } else {
               this.ampersandMark = false;
            }

            String command = this.message.substring(this.textPos, this.colonPos - 1);
            if(!command.endsWith("ae") && !command.endsWith("ap")) {
               // A plain number before the marker is a speaker index, giving a spoken line; "e",
               // "p" and "move" go to level 5, "ae" and "ap" to level 6.
               if(!command.equals("e") && !command.equals("p") && !command.equals("move")) {
                  this.speakerIndex = (byte)Integer.parseInt(this.message.substring(this.textPos, this.colonPos - 1));
                  this.textPos = this.colonPos;
                  this.colonPos = this.message.length();
                  this.message = this.message.substring(this.textPos + 1, this.colonPos);
                  this.dialogLevel = 2;
                  this.panelStep = 1;
                  this.headImage = GameMidlet.loadImage(this.headImage, "/head/" + this.speakerHeads[this.speakerIndex] + ".png");
               } else {
                  this.dialogLevel = 5;
               }
            } else {
               this.dialogLevel = 6;
            }
         }
         break;
      case 2:
         // Level 2 grows the panel over five steps (panelStep 1 to 5) before text starts.
         if(this.panelStep < 5) {
            ++this.panelStep;
         } else {
            this.dialogLevel = 3;
            this.lineOpen = true;
         }
         break;
      case 3:
         if(this.charPos == this.message.length()) {
            // Any of these key flags counts as "continue"; at the end of the message it closes the
            // page and returns to level 1.
            if(this.flags[18] > 0 || this.flags[1] > 0 || this.flags[0] > 0 || this.flags[11] > 0 || this.flags[2] > 0 || this.flags[3] > 0 || this.flags[4] > 0 || this.flags[5] > 0) {
               this.lineOpen = false;
               this.clearKeys();
            }
         } else if(this.charPos % (2 * GameCanvas.charsPerLine) != 0 || this.charPos == 0) {
            // One character appears every second animation frame.
            if(this.animFrame % 2 == 0) {
               ++this.charPos;
            }

            if(this.flags[18] > 0 || this.flags[1] > 0 || this.flags[0] > 0 || this.flags[11] > 0 || this.flags[2] > 0 || this.flags[3] > 0 || this.flags[4] > 0 || this.flags[5] > 0) {
               // A key jumps to the end of the current page, or to the end of the message if that
               // comes first; with charsPerLine 10 and charPos 7 it jumps to 20.
               if(this.charPos + 2 * GameCanvas.charsPerLine - this.charPos % (2 * GameCanvas.charsPerLine) < this.message.length()) {
                  this.charPos += 2 * GameCanvas.charsPerLine - this.charPos % (2 * GameCanvas.charsPerLine);
               } else {
                  this.charPos = this.message.length();
               }

               this.clearKeys();
            }
         } else if(this.flags[18] > 0 || this.flags[1] > 0 || this.flags[0] > 0 || this.flags[11] > 0 || this.flags[2] > 0 || this.flags[3] > 0 || this.flags[4] > 0 || this.flags[5] > 0) {
            // pageStart marks where the shown page starts in the message, for drawDialog.
            this.pageStart = this.charPos;
            ++this.charPos;
            this.clearKeys();
         }

         if(!this.lineOpen) {
            this.headImage = null;
            this.dialogLevel = 1;
         }
         break;
      case 4:
         this.headImage = null;
         this.message = "";
         this.dialogText = "";
         // Once the second wave has been called the mission text is skipped and sceneState becomes 0 instead of 4.
         if(secondWaveCalled) {
            this.sceneState = 0;
            break;
         }

         this.sceneState = 4;
         textRed = 41;
         textGreen = 52;
         textBlue = 99;
         this.message = "\u0426\u0435\u043b\u044c \u043c\u0438\u0441\u0441\u0438\u0438: \u043b\u0438\u043a\u0432\u0438\u0434\u0430\u0446\u0438\u044f \u0432\u0441\u0435\u0445 \u0432\u0440\u0430\u0433\u043e\u0432. \u041c\u0438\u0441\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430: \u0423\u0431\u0438\u0442\u044b \u0432\u0441\u0435 \u0432\u0430\u0448\u0438 \u0433\u0435\u0440\u043e\u0438.";
         this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
         this.actionPending = false;
         break;
      case 5: {
         // The CRLF is added so the last number can be cut at it like every other line.
         this.message += "\r\n";
         int colon = this.message.indexOf(":", 0);
         String command = this.message.substring(0, colon - 1);
         if(command.equals("move")) {
            int separator = this.message.indexOf("|", colon);
            int tileX = Integer.parseInt(this.message.substring(colon + 1, separator));
            int end = this.message.indexOf("\r\n", separator);
            int tileY = Integer.parseInt(this.message.substring(separator + 1, end));
            // A move target next to the border is ignored; only tiles from 2 to size-2 on each
            // axis are used.
            if(tileX > 1 && tileX < this.mapWidth - 1 && tileY > 1 && tileY < this.mapHeight - 1) {
               this.updateDistances((byte)tileX, (byte)tileY);
            }
         } else if(command.equals("e")) {
            int end = this.message.indexOf("\r\n", colon);
            int index = Integer.parseInt(this.message.substring(colon + 1, end));
            // Out-of-range unit indices are ignored and the script goes on.
            if(index >= 0 && index < enemyCount) {
               this.updateDistances(enemyUnits[index].tileX, enemyUnits[index].tileY);
            }
         } else if(command.equals("p")) {
            int end = this.message.indexOf("\r\n", colon);
            int index = Integer.parseInt(this.message.substring(colon + 1, end));
            if(index >= 0 && index < partySize) {
               this.updateDistances(playerUnits[index].tileX, playerUnits[index].tileY);
            }
         }

         this.dialogLevel = 1;
         break;
      }
      case 6: {
         this.message += "\r\n";
         int colon = this.message.indexOf(":", 0);
         String command = this.message.substring(0, colon - 1);
         if(command.equals("ae")) {
            int end = this.message.indexOf("\r\n", colon);
            this.appearIndex = (byte)Integer.parseInt(this.message.substring(colon + 1, end));
            if(this.appearIndex >= 0 && this.appearIndex < enemyCount) {
               this.updateDistances(enemyUnits[this.appearIndex].tileX, enemyUnits[this.appearIndex].tileY);
            } else {
               // An index outside the enemies is passed over, like an "ap" unit that is not waiting.
               this.waitingInput = true;
               this.dialogLevel = 1;
               break;
            }

            this.appearFrame = 0;
            this.dialogLevel = 8;
            this.waitingInput = false;
         } else if(command.equals("ap")) {
            int end = this.message.indexOf("\r\n", colon);
            this.appearIndex = (byte)Integer.parseInt(this.message.substring(colon + 1, end));
            // For "ap" the index is checked against 10, not partySize, and the appear effect only
            // runs on a unit in state -2; otherwise the script just goes on with waitingInput set.
            if(this.appearIndex >= 0 && this.appearIndex < 10) {
               if(playerUnits[this.appearIndex].state == -2) {
                  this.updateDistances(playerUnits[this.appearIndex].tileX, playerUnits[this.appearIndex].tileY);
                  this.appearFrame = 0;
                  this.dialogLevel = 7;
                  this.waitingInput = false;
               } else {
                  this.waitingInput = true;
                  this.dialogLevel = 1;
               }
            } else {
               this.waitingInput = true;
               this.dialogLevel = 1;
            }
         }
         break;
      }
      case 7:
         // Levels 7 and 8 step appearFrame from 0 to 6 as the frame number for drawAppearFrame, then set the
         // unit's state to 0 and go back to level 1.
         if(this.appearFrame < 6) {
            ++this.appearFrame;
         } else {
            this.waitingInput = true;
            playerUnits[this.appearIndex].state = 0;
            this.dialogLevel = 1;
         }
         break;
      case 8:
         if(this.appearFrame < 6) {
            ++this.appearFrame;
         } else {
            this.waitingInput = true;
            enemyUnits[this.appearIndex].state = 0;
            this.dialogLevel = 1;
         }
      }

   }

   /**
    * Frames 0-5 show the appear image as it grows from the top and then narrows; frames outside
    * this range draw nothing.
    */
   void drawAppearFrame(Graphics graphics, int x, int y, int frame) {
      switch(frame) {
      case 0:
         drawImageTransformed(graphics, this.appearImage, x, y, 20, 15, 0, -32, 0);
         break;
      case 1:
         drawImageTransformed(graphics, this.appearImage, x, y, 20, 30, 0, -17, 0);
         break;
      case 2:
         drawImageTransformed(graphics, this.appearImage, x, y, 20, 47, 0, 0, 0);
         break;
      case 3:
         drawImageTransformed(graphics, this.appearImage, x + 2, y, 16, 47, -20, 0, 0);
         break;
      case 4:
         drawImageTransformed(graphics, this.appearImage, x + 3, y, 14, 47, -36, 0, 0);
         break;
      case 5:
         drawImageTransformed(graphics, this.appearImage, x + 7, y, 5, 46, -50, -1, 0);
      }

   }

   void drawDialog(Graphics graphics) {
      // Panel height holds two text lines plus 12 pixels of padding.
      int panelHeight = GameCanvas.lineHeight * 2 + 12;
      switch(this.dialogLevel) {
      case 2:
         // The head slides in 8 pixels per panelStep step, from x -24 to 8.
         graphics.drawImage(this.headImage, -32 + this.panelStep * 8, GameCanvas.screenHeight - panelHeight - 35, 0);
         GameMidlet.drawPanel(graphics, GameCanvas.screenWidth - (GameCanvas.font.stringWidth(this.dialogLines[this.speakerIndex]) + 4), GameCanvas.screenHeight - panelHeight - 35, GameCanvas.font.stringWidth(this.dialogLines[this.speakerIndex]) + 4, GameCanvas.lineHeight + 4, true);
         graphics.setColor(16777215);
         graphics.drawString(this.dialogLines[this.speakerIndex], GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.dialogLines[this.speakerIndex]) - 2, GameCanvas.screenHeight - panelHeight - 33, 0);
         // The text panel widens by a fifth of the screen per step.
         GameMidlet.drawPanel(graphics, 0, GameCanvas.screenHeight - panelHeight, GameCanvas.screenWidth / 5 * this.panelStep, panelHeight, true);
         break;
      case 3:
         graphics.drawImage(this.headImage, -32 + this.panelStep * 8, GameCanvas.screenHeight - panelHeight - 35, 0);
         GameMidlet.drawPanel(graphics, GameCanvas.screenWidth - (GameCanvas.font.stringWidth(this.dialogLines[this.speakerIndex]) + 4), GameCanvas.screenHeight - panelHeight - 35, GameCanvas.font.stringWidth(this.dialogLines[this.speakerIndex]) + 4, GameCanvas.lineHeight + 4, true);
         graphics.setColor(16777215);
         graphics.drawString(this.dialogLines[this.speakerIndex], GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.dialogLines[this.speakerIndex]) - 2, GameCanvas.screenHeight - panelHeight - 33, 0);
         GameMidlet.drawPanel(graphics, 0, GameCanvas.screenHeight - panelHeight, GameCanvas.screenWidth, panelHeight, true);
         // The text is split so a page is at most two lines of charsPerLine characters.
         if(this.charPos - this.pageStart <= GameCanvas.charsPerLine) {
            GameMidlet.drawColoredText(graphics, 10, GameCanvas.screenHeight - panelHeight + 6, this.message.substring(this.pageStart, this.charPos));
         } else if(this.charPos - this.pageStart <= GameCanvas.charsPerLine * 2) {
            GameMidlet.drawColoredText(graphics, 10, GameCanvas.screenHeight - panelHeight + 6, this.message.substring(this.pageStart, this.pageStart + GameCanvas.charsPerLine));
            GameMidlet.drawColoredText(graphics, 10, GameCanvas.screenHeight - panelHeight + 8 + GameCanvas.lineHeight, this.message.substring(this.pageStart + GameCanvas.charsPerLine, this.charPos));
         }

         // The next arrow switches frame every three animation frames.
         if(this.animFrame % 6 < 3) {
            GameMidlet.drawFrame(graphics, MathUtil.nextArrowImage, GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 21, 14, 21, 0);
         } else {
            GameMidlet.drawFrame(graphics, MathUtil.nextArrowImage, GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 21, 14, 21, 1);
         }
         break;
      case 7:
         this.drawAppearFrame(graphics, tileToScreenX(playerUnits[this.appearIndex].tileX) + 2, tileToScreenY(playerUnits[this.appearIndex].tileY) - 20, this.appearFrame);
         break;
      case 8:
         this.drawAppearFrame(graphics, tileToScreenX(enemyUnits[this.appearIndex].tileX) + 2, tileToScreenY(enemyUnits[this.appearIndex].tileY) - 20, this.appearFrame);
      }

   }

   // Offset tables hold (x, y) pairs per image index; side 0 is the front layer, otherwise the back layer
   private void setTopOffset(int index, int side) {
      // index*2 must stay inside the table, so only indices 0 to 45 are valid here.
      int[] offsets = new int[]{-6, 7, 0, 0, -8, 0, -3, 0, -1, 1, -1, 0, -7, 5, 0, 0, -3, 1, -1, 0, -3, 7, -4, 10, 0, 9, -1, 1, -1, 1, -4, 5, -2, 1, -3, 2, -1, 9, -3, 6, -5, 15, -9, 6, -2, 18, -5, 3, -10, -8, -2, -4, -1, -6, -1, -9, -3, -7, -2, -11, -1, -9, -6, -12, -2, -8, -3, -7, -4, -8, -9, -10, -4, -8, -7, -9, -6, -11, -5, -8, -11, -17, -4, -8, -8, -17, -6, -11, -7, -18, -5, -11};
      if(side == 0) {
         this.frontTopOffsetX = offsets[index * 2];
         this.fadeTimer = offsets[index * 2 + 1];
      } else {
         this.backTopOffsetX = offsets[index * 2];
         this.backTopOffsetY = offsets[index * 2 + 1];
      }

   }

   private void setSideOffset(int index, int side) {
      // The side, hand and back tables each cover their own range of indices; indices below it
      // leave the old offsets in place.
      if(index >= 46) {
         index -= 46;
         int[] offsets = new int[]{6, -30, 0, -34, 0, -37, 7, -34, 7, -34, 10, -32, 9, -32, 3, -30, 8, -26, 7, -35, 5, -32, 5, -31, 11, -23, 11, -28, 5, -29, 9, -31, 12, -30, 7, -34, 4, -33, 6, -31};
         if(side == 0) {
            this.frontSideOffsetX = offsets[index * 2];
            this.frontSideOffsetY = offsets[index * 2 + 1];
         } else {
            this.altLeftOffset = offsets[index * 2];
            this.backSideOffsetY = offsets[index * 2 + 1];
         }
      }

   }

   private void setHandOffset(int index, int side) {
      if(index >= 66) {
         index -= 66;
         int[] offsets = new int[]{17, -25, 17, -14, 17, -12, 18, -14, 19, -15, 17, -15, 17, -20, 11, -12, 18, -16, 17, -19, 16, -17, 12, -15, 16, -19, 15, -21, 10, -16, 15, -24, 17, -17, 16, -19, 10, -20, 17, -19, 14, -20, 16, -23, 13, -21, 12, -22, 13, -22, 13, -22, 15, -21, 14, -20, 13, -27, 16, -24, 10, -25, 13, -26};
         if(side == 0) {
            this.bannerX = offsets[index * 2];
            this.bannerY = offsets[index * 2 + 1];
         } else {
            this.backHandOffsetX = offsets[index * 2];
            this.backHandOffsetY = offsets[index * 2 + 1];
         }
      }

   }

   private void setBackOffset(int index, int side) {
      if(index >= 98) {
         index -= 98;
         int[] offsets = new int[]{-36, -32, -29, -35, -30, -40, -41, -23, -37, -52, -31, -43, -43, -16, -38, -44, -48, -31, -31, -44, -43, -38, -51, -31, -42, -36, -41, -30, -39, -36, -41, -42, -52, -41, -37, -42, -51, -45};
         if(side == 0) {
            this.blinkTimer = offsets[index * 2];
            this.frontBackOffsetY = offsets[index * 2 + 1];
         } else {
            this.backBackOffsetX = offsets[index * 2];
            this.backBackOffsetY = offsets[index * 2 + 1];
         }
      }

   }

   // Looks up an (x, y) offset pair; target 0 fills the banner pair, anything else the alternate pair.
   private void loadOffset(int index, int target) {
      if(index >= 0) {
         // Offsets are stored as flat (x, y) pairs, so entry n occupies elements 2n and 2n+1;
         // index 3 reads 17 and -3. No upper bound is checked, so an index past the last pair
         // throws ArrayIndexOutOfBoundsException. A negative index leaves all four fields
         // unchanged.
         int[] offsets = new int[]{20, 6, 20, 0, 28, 10, 17, -3, 21, 0, 26, -1, 18, 3, 22, -2, 27, 7, 19, -4, 22, -4, 25, 1, 19, -1, 22, 6, 25, 0, 14, 2, 19, -3, 21, -3, 18, -6, 21, -6, 27, 2, 20, 3, 22, -2, 26, -4, 20, -4, 23, 5, 27, -1, 19, 3, 22, -2, 26, -1, 20, -3, 22, -1, 27, -1, 20, -2, 19, -1, 24, -2, 17, 3, 22, 8, 27, 5, 19, -4, 21, -4, 27, -1, 19, -1, 22, 2, 22, 4, 20, 2, 22, -2, 25, -11, 21, -2, 22, -5, 27, 5, 20, 1, 23, -1, 25, -3, 20, 5, 23, 4, 28, 7, 20, -4, 23, -6, 26, -1, 20, 3, 23, 4, 28, -1, 21, -2, 19, -3, 25, 14, 19, -1, 22, -4, 25, 8, 17, 3, 21, 5, 26, -1, 20, -2, 21, -1, 27, 2, 20, -1, 22, -3, 26, 0, 21, 3, 22, 2, 26, -1, 20, -1, 21, -1, 26, -2, 20, -1, 23, -1, 26, -7, 20, -1, 22, 1, 27, -2, 20, -1, 23, -1, 28, -1, 21, -1, 23, -1, 27, -1, 21, -2, 23, -4, 27, 3, 21, -1, 22, -1, 27, 2, 19, -2, 22, -4, 28, -4, 20, -1, 22, -4, 25, 7, 21, -2, 23, -2, 28, -2, 20, -3, 21, -2, 26, -3, 21, -2, 22, -4, 27, -4, 21, -2, 23, -2, 28, -3, 21, -2, 22, 2, 27, -7, 21, -6, 22, -6, 28, -10, 19, -2, 22, -8, 26, -10, 20, -4, 22, -7, 28, -8, 21, -7, 23, -6, 27, 3, 19, 1, 23, -2, 27, -3, 20, -4, 22, -3, 26, -5, 20, -6, 22, -6, 26, -2, 19, -4, 22, -6, 26, -2, 21, -4, 22, -6, 25, -3, 19, 1, 21, 1, 26, 2, 20, -3, 22, -5, 27, -2, 21, -2, 22, -7, 27, -5, 20, -6, 22, -5, 26, -6, 21, -3, 22, -5, 27, -6};
         if(target == 0) {
            this.bannerWidth = offsets[index * 2];
            this.bannerHeight = offsets[index * 2 + 1];
         } else {
            this.altPosX = offsets[index * 2];
            this.altPosY = offsets[index * 2 + 1];
         }
      }

   }

   // Appends five command entries for the given entry id; -1 and 0..23 use the default set.
   private void fillEntries(int entry) {
      int value = 0;
      if(entry != -1) {
         // Pairs of (kind, id) for entries 24 to 65, read at (entry - 24) * 2. Entry 25 reads kind
         // 0 and id 8. Entries above 65 fall through both branches and append nothing, so callers
         // reading five elements must not pass them.
         int[] table = new int[]{0, 7, 1, 0, 0, 8, 1, 1, 0, 11, 2, 34, 0, 18, 1, 2, 0, 21, 1, 4, 0, 14, 0, 27, 0, 15, 2, 35, 0, 20, 1, 3, 2, 37, 2, 38, 0, 29, 1, 5, 0, 26, 2, 39, 0, 6, 2, 35, 1, 2, 2, 34, 0, 25, 2, 36, 0, 10, 2, 37, 0, 16, 1, 38, 0, 17, 0, 29, 0, 28, 1, 3, 1, 5, 0, 27, 0, 26, 2, 39, 0, 25, 1, 39};
         if(entry >= 0 && entry <= 23) {
            value = GameMidlet.randomInt(0, 1, 0);
            this.commands.addElement("" + value);
            this.commands.addElement("4");
            this.commands.addElement("-1");
            this.commands.addElement("-1");
            this.commands.addElement("" + value);
         } else if(entry >= 24 && entry <= 65) {
            // The kind picks the range of the first and last values: kind 0 gives 5 to 10, kind 1
            // gives 11 to 14, kind 2 gives 2 to 4. Any other kind keeps the raw kind as the value.
            value = table[(entry - 24) * 2];
            switch(value) {
            case 0:
               value = GameMidlet.randomInt(5, 10, 0);
               break;
            case 1:
               value = GameMidlet.randomInt(11, 14, 0);
               break;
            case 2:
               value = GameMidlet.randomInt(2, 4, 0);
            }

            this.commands.addElement("" + value);
            // A rolled value of 4 forces the second entry to "3" instead of the kind. Only kind 2
            // can roll 4.
            if(value == 4) {
               this.commands.addElement("3");
            } else {
               this.commands.addElement("" + table[(entry - 24) * 2]);
            }

            this.commands.addElement("" + table[(entry - 24) * 2 + 1]);
            // Ids 0 to 5 and 34 to 39 map to the fixed entry "40". Every other id maps onto 30 to
            // 33 by (id - 6) % 4 + 30, so id 18 gives 30 and id 21 gives 33.
            if(table[(entry - 24) * 2 + 1] >= 0 && table[(entry - 24) * 2 + 1] <= 5 || table[(entry - 24) * 2 + 1] >= 34 && table[(entry - 24) * 2 + 1] <= 39) {
               this.commands.addElement("40");
            } else {
               this.commands.addElement("" + ((table[(entry - 24) * 2 + 1] - 6) % 4 + 30));
            }

            this.commands.addElement("" + value);
         }
      } else {
         // The -1 entry produces the same five-entry default set as ids 0 to 23.
         value = GameMidlet.randomInt(0, 1, 0);
         this.commands.addElement("" + value);
         this.commands.addElement("4");
         this.commands.addElement("-1");
         this.commands.addElement("-1");
         this.commands.addElement("" + value);
      }

   }

   private void drawStatsMenu(Graphics g) {
      GameMidlet.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
      // Centres the four option rows vertically. Each row is lineHeight tall and is separated by a
      // 1-pixel gap, which adds the extra 5.
      int top = (GameCanvas.screenHeight - (GameCanvas.lineHeight * 4 + 5)) / 2;
      g.setColor(16777215);
      g.drawString("Деньги ", 2, 2, 0);
      GameMidlet.drawNumber(g, "" + GameCanvas.money, 2 + GameCanvas.font.stringWidth("Деньги "), 4);
      // The field delay is the highlighted option index from 0 to 3 here. The selected row is
      // drawn in white and the others in black.
      if(this.delay == 0) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.drawString("2х опыт ", (GameCanvas.screenWidth - GameCanvas.font.stringWidth("2х опыт ")) / 2, top, 0);
      if(this.delay == 1) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.drawString("Обменные деньги ", (GameCanvas.screenWidth - GameCanvas.font.stringWidth("Обменные деньги ")) / 2, top + 1 + GameCanvas.lineHeight, 0);
      if(this.delay == 2) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.drawString("1 Жизнь ", (GameCanvas.screenWidth - GameCanvas.font.stringWidth("1 Жизнь ")) / 2, top + 2 + GameCanvas.lineHeight * 2, 0);
      if(this.delay == 3) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.drawString("Полные Жизни ", (GameCanvas.screenWidth - GameCanvas.font.stringWidth("Полные Жизни ")) / 2, top + 3 + GameCanvas.lineHeight * 3, 0);
      GameMidlet.drawIcon(g, 0, GameCanvas.screenHeight - 8, 0);
      GameMidlet.drawIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 1);
   }

   private void handleInput() {
      // Moving up wraps from 0 to 3, and moving down wraps from 3 back to 0, so the cursor always
      // stays within the four drawn rows. clearKeys follows each handled key so the same press is
      // not applied twice.
      if(this.flags[2] > 0 || this.flags[8] > 0) {
         if(this.delay == 0) {
            this.delay = 3;
         } else {
            --this.delay;
         }

         this.clearKeys();
      }

      if(this.flags[3] > 0 || this.flags[14] > 0) {
         if(this.delay == 3) {
            this.delay = 0;
         } else {
            ++this.delay;
         }

         this.clearKeys();
      }

      if(this.flags[0] > 0 || this.flags[18] > 0 || this.flags[11] > 0) {
         switch(this.delay) {
         case 0:
            // When double experience is already unlocked, only a notice is shown and no
            // confirmation round starts.
            if(GameCanvas.expUnlocked) {
               this.message = "2х опыт открыт";
               this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
               this.hasMessage = true;
            } else {
               this.message = "Постоянный 2х опыт " + GameCanvas.continueText;
               // Setting state -1 makes updateState wrap the prompt on its next call.
               // awaitingResult marks that a confirmation sequence is in progress.
               MathUtil.state = -1;
               this.awaitingResult = true;
            }
            break;
         case 1:
            this.message = "Получено " + GameCanvas.moneyGain + " Деньги, " + GameCanvas.continueText;
            MathUtil.state = -1;
            this.awaitingResult = true;
            break;
         case 2:
            this.message = "У всех врагов 1 жизнь." + GameCanvas.continueText;
            MathUtil.state = -1;
            this.awaitingResult = true;
            break;
         case 3:
            this.message = "Жизни " + GameCanvas.continueText;
            MathUtil.state = -1;
            this.awaitingResult = true;
         }

         this.clearKeys();
      }

      if(this.flags[1] > 0) {
         this.dialogOpen = false;
         this.clearKeys();
      }

   }

   private void updateState() {
      String text;
      // State flow: -1 wraps the prompt, 0 waits for confirm or cancel, 1 rolls success, 2 applies
      // the chosen effect, 3 grants a bonus item and returns to -1. A failed roll skips 2 and 3
      // and goes straight back to -1.
      switch(MathUtil.state) {
      case -1:
         GameCanvas.dialogLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 30, GameCanvas.font);
         MathUtil.state = 0;
         break;
      case 0:
         if(this.flags[1] > 0) {
            // Cancelling clears the result and the in-progress flag but leaves the state at 0.
            this.dirty = false;
            this.awaitingResult = false;
            this.clearKeys();
         }

         if(this.flags[0] > 0 || this.flags[18] > 0 || this.flags[11] > 0) {
            MathUtil.state = 1;
            this.clearKeys();
         }
         break;
      case 1:
         this.dirty = false;
         this.dirty = MathUtil.rollSuccess(GameCanvas.titleText, GameCanvas.codeText);
         if(this.dirty) {
            this.message = "Успешно ";
         } else {
            this.message = "Неудачно ";
         }

         this.hasMessage = true;
         this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
         if(this.dirty) {
            MathUtil.state = 2;
         } else {
            this.awaitingResult = false;
            MathUtil.state = -1;
         }
         break;
      case 2:
         // Cases 4 and 5 cannot be chosen from the four-row menu and are reached only when delay
         // is set elsewhere. They act on playerUnits[activeUnit], which must index a filled slot.
         switch(this.delay) {
         case 0:
            GameCanvas.expUnlocked = true;
            GameCanvas.deviceInfo = new DeviceInfo();
            GameCanvas.deviceInfo.apply();
            GameCanvas.deviceInfo = null;
            this.message = "2х опыт";
            break;
         case 1:
            GameCanvas.money += GameCanvas.moneyGain;
            this.message = "Деньги + " + GameCanvas.moneyGain;
            break;
         case 2:
            for(byte index = 0; index < enemyCount; ++index) {
               enemyUnits[index].hp = 1;
            }

            this.message = "Жизни 1";
            break;
         case 3:
            for(byte index = 0; index < partySize; ++index) {
               // Only units whose state is 0 or 14 are restored. Energy is set to a flat 100 rather
               // than derived from the unit.
               if(playerUnits[index].state == 0 || playerUnits[index].state == 14) {
                  playerUnits[index].hp = MathUtil.calcRevivedHp(playerUnits[index]);
                  playerUnits[index].energy = 100;
               }
            }

            this.message = "Жизни полные.";
            break;
         case 4:
            playerUnits[this.activeUnit].hp = MathUtil.calcRevivedHp(playerUnits[this.activeUnit]);
            playerUnits[this.activeUnit].energy = 100;
            this.message = playerUnits[this.activeUnit].name + " Воскрешение";
            break;
         case 5:
            this.breakthrough = true;
            playerUnits[this.activeUnit].limitBreaks = 1;
            this.message = playerUnits[this.activeUnit].name + "Прорыв Lvl";
         }

         this.hasMessage = true;
         this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
         MathUtil.state = 3;
         break;
      case 3:
         // Random bonus item: the roll picks the stock category, then an item id within its range.
         int roll = GameMidlet.randomInt(0, 100, 0);
         if(roll < 16) {
            int itemId = GameMidlet.randomInt(0, 12, 0);
            // Each category draws its item id from its own range, such as 24 to 34 for stock 1. A
            // full stock gives a message instead of the item, and the roll is not retried.
            if(MathUtil.tryAddToStock(0, itemId)) {
               text = "Удачи вам для получения оружия " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, GameCanvas.screenWidth - 20, GameCanvas.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", GameCanvas.screenWidth - 20, GameCanvas.font);
            }
         } else if(roll < 32) {
            int itemId = GameMidlet.randomInt(24, 34, 0);
            if(MathUtil.tryAddToStock(1, itemId)) {
               text = "Удачи вам для получения оружия " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, GameCanvas.screenWidth - 20, GameCanvas.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", GameCanvas.screenWidth - 20, GameCanvas.font);
            }
         } else if(roll < 48) {
            int itemId = GameMidlet.randomInt(46, 56, 0);
            if(MathUtil.tryAddToStock(2, itemId)) {
               text = "Удачи вам для получения оружия " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, GameCanvas.screenWidth - 20, GameCanvas.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", GameCanvas.screenWidth - 20, GameCanvas.font);
            }
         } else if(roll < 64) {
            int itemId = GameMidlet.randomInt(66, 80, 0);
            if(MathUtil.tryAddToStock(3, itemId)) {
               text = "Удачи для получения брони " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, GameCanvas.screenWidth - 20, GameCanvas.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", GameCanvas.screenWidth - 20, GameCanvas.font);
            }
         } else if(roll < 80) {
            int itemId = GameMidlet.randomInt(98, 107, 0);
            if(MathUtil.tryAddToStock(4, itemId)) {
               text = "Лаки для получения крыла " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, GameCanvas.screenWidth - 20, GameCanvas.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", GameCanvas.screenWidth - 20, GameCanvas.font);
            }
         } else {
            int itemId = GameMidlet.randomInt(117, 121, 0);
            if(MathUtil.tryAddToStock(5, itemId)) {
               text = "Удачи вам для получения Пунктов " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, GameCanvas.screenWidth - 20, GameCanvas.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", GameCanvas.screenWidth - 20, GameCanvas.font);
            }
         }

         // The sequence ends here: the in-progress flag is cleared and the state returns to -1,
         // ready for the next menu selection.
         this.hasMessage = true;
         this.awaitingResult = false;
         MathUtil.state = -1;
         // A DeviceInfo is created only to run refresh and is dropped right away, so
         // GameCanvas.deviceInfo stays null between uses.
         GameCanvas.deviceInfo = new DeviceInfo();
         GameCanvas.deviceInfo.refresh();
         GameCanvas.deviceInfo = null;
      }

   }
}
