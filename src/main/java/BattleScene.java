import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene implements Screen {

    public static GameCanvas canvas;
    static BattleScene instance = null;

    byte[] flags;
    Graphics graphics;
    int halfCols;
    int halfRows;
    int scrollX;
    int scrollY;
    public static byte dirX;
    public static byte dirY;
    public static int cursorX2;
    public static int cursorX;
    public static int offsetX;
    public static int offsetY;
    public static byte baseY;
    public static byte lastSizeX;
    public static byte markX;
    public static byte baseX;
    public static byte lastSizeY;
    public static byte markY;
    int viewLeft;
    int viewTop;
    int viewRight;
    int viewBottom;
    public byte[][] tiles;

    byte[][] collisionMap;
    public byte faceDir;
    public byte moveDir;
    public byte hitState;
    public byte actionState;
    byte movingLeft;
    byte movingUp;
    byte movingDown;
    byte menuIndex;
    byte dxPositive;
    byte movingRight;
    byte animFrame2;
    byte dyPositive;
    boolean mapLoaded;
    Image mapImage;
    Image[] tileImages;
    Image bgImage;

    byte hovered;
    public static byte mapIndex;
    public static Unit[] playerUnits;
    public static Unit[] enemyUnits;
    int[] unitQueue;
    int maxUnits;
    int unitCount;
    byte[] moveCosts;
    public static int partySize;
    public static int enemyCount;
    int playerCount;
    byte animFrame = 0;
    byte queuedAction = 0;
    boolean actionPending = false;
    boolean cursorMoved = false;
    byte lives;
    byte mode = 0;
    byte frameTick = 0;
    byte difficulty;
    Image bgImage2;
    Image battleImage;
    Image imgCursor;
    Image effectImage2;
    Image appearImage;
    Image idleImageA;
    Image idleImageB;
    Image headImage;
    Image[] digitImages2;
    Image[] portraitImages;
    Image[] cannonImages;
    Image[] backFrames;
    Image[] images;
    Image[] bulletImages;
    Image highlightImage;
    Image focusImage;
    Image[] faces;
    Image[] enemyImages;
    Image panelImage;
    Image arrowImage;
    Image selectImage;
    Image markerImage;
    Image levelImage;
    public static Image sharedImage;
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
    int damage;
    int dialogIndex;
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
    Vector commands;
    byte commandIndex;
    byte attackMode;
    byte attackType;
    int copyCounter;
    byte bonusId;
    byte mapType;
    int offsetX3;
    int offsetY3;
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
    public static int tick2;
    byte activePlayer;
    byte activeEnemy;
    byte enemySelectIndex;
    byte ambushTurn;
    byte evolutionDone;
    byte selectedSkill;
    byte selectedItem;
    byte selectedTarget;
    int effectX;
    int effectY;
    int effectFrame;
    int effectTimer;
    int effectKind;
    byte menuCursor;
    byte menuTop;
    byte menuSize;
    boolean waitingInput;
    byte phaseType;
    byte phaseSub;
    byte leftTimer;
    byte cameraMode;
    String[] menuLabels;
    byte labelCount;
    byte labelIndex;
    byte[] labelFlags;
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
    byte lastCursorY;
    byte lastCursorX;
    byte scoreIndex;
    byte pendingAction;
    byte resultState;
    byte confirmState;
    byte firstDialogId;
    byte rallyIndex;
    byte secondTurnId;
    byte enemyerCount;
    byte dialogStep;
    int[][] playerSets;
    int[][] enemySets;
    int[][] enemySets2;
    public static int totalScore;
    public static int bestScore;
    public static int playTime;
    byte resultIndex;
    Vector effects;
    boolean hasMessage;
    boolean messageShown;
    boolean confirmed2;
    boolean paused;
    public static boolean debugMode;
    byte shopIndex;
    byte shopPage;
    byte shopCount;
    public static int dataId;
    public static int lastStageId;
    int lastTurn;
    int turnLimit;
    boolean running;
    boolean isVictory;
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
    private byte prevTurn;
    private boolean awaitingResult;
    private boolean dialogOpen;
    private boolean dialogOpen2;
    byte stageResult;
    byte rewardIndex;
    byte rewardCount;
    byte tick;
    int rewardGold;
    int rewardExp;
    int rewardItem;
    byte cursorTimer;
    byte cursorFrame;
    boolean hidden;
    boolean animating;
    boolean fastMode;
    public static int lastKey;
    public static int keyState;
    public static int keyHoldTime;
    public static int frameCount;

    public BattleScene(GameCanvas canvas1) {
        super();
        canvas = canvas1;

    }

    /**
     * Flushes the canvas on every update so the progress bar repaints during the blocking load.
     */
    void setLoadProgress(int v) {
        GameCanvas.loadProgress = v;
        canvas.flush();
    }

    public void initGame() {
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
        cursorTimer = 0;
        tick = 0;
        dialogOpen = false;

        GameCanvas.menuFlag = 0;
        setLoadProgress(0);
        canvas.flush();

        isVictory = false;
        lastTurn = 0;
        lives = 8;
        setLoadProgress(5);

        flags = new byte[20];
        playerSets = new int[10][5];
        enemySets = new int[20][5];
        enemySets2 = new int[20][5];
        setLoadProgress(10);
        loadMapData();
        loadStageScript();

        // This is the number of 24-pixel tiles on each side of the centre tile. With a width of
        // 240: 240/24 = 10, (10-1)/2 = 4.
        halfCols = (byte) ((GameCanvas.width / 24 - 1) / 2);
        halfRows = (byte) ((GameCanvas.height / 24 - 1) / 2);
        moveDir = 0;
        actionState = 0;
        hitState = 0;
        faceDir = 0;
        dirY = 0;
        dirX = 0;
        movingRight = 0;
        dxPositive = 0;
        dyPositive = 0;
        animFrame2 = 0;

        setLoadProgress(15);
        createBuffer();
        mapImage = null;
        // Maps 6, 7 and 8 have no file of their own. They are parts 0, 1 and 2 of map5.png.
        switch (mapIndex) {
            case 6:
                mapImage = GameMidlet.loadImagePart("/map5.png", 0);
                break;
            case 7:
                mapImage = GameMidlet.loadImagePart("/map5.png", 1);
                break;
            case 8:
                mapImage = GameMidlet.loadImagePart("/map5.png", 2);
                break;
            default:
                mapImage = GameMidlet.loadImage(mapImage, "/map" + mapIndex + ".png");
                break;
        }
        mapLoaded = true;
        // This is the pixel origin of the centre tile. With halfCols 4: 24*(4+1) = 120, plus the
        // canvas origin.
        offsetX = 24 * (halfCols + 1) + GameCanvas.originX;
        offsetY = 24 * (halfRows + 1) + GameCanvas.originY;

        setLoadProgress(20);
        cursorX = 0;
        cursorX2 = 0;
        lastSizeX = 8;
        baseY = 8;
        lastSizeY = 7;
        baseX = 7;
        redrawViewport(baseY, baseX);
        hovered = 0;

        setLoadProgress(30);
        maxUnits = 10;
        difficulty = 3;
        commands = new Vector();
        offsetY3 = 0;
        offsetX3 = 0;
        posY = 0;
        posX = 0;

        setLoadProgress(40);
        digitImages2 = new Image[165];
        portraitImages = new Image[50];
        cannonImages = new Image[50];
        backFrames = new Image[50];
        images = new Image[50];
        bulletImages = new Image[50];

        setLoadProgress(50);

        tick2 = 0;
        cameraMode = 0;
        leftTimer = 0;
        phaseSub = 0;
        phaseType = 0;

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
        labelFlags = new byte[50];
        dialogLines = new String[10];
        scores = new int[30];

        setLoadProgress(80);
        colHeights = new int[30];
        // -1 means no cursor row has been recorded yet.
        lastCursorY = -1;
        pendingAction = 0;
        confirmState = 0;

        setLoadProgress(90);
        confirmed2 = false;
        debugMode = false;
        lastStageId = -1;

        setLoadProgress(100);

        // Picks the first player unit whose status is 0 as the current unit and builds only its
        // image. If no unit has status 0, currentUnit keeps its previous value.
        for (byte idx = 0; idx < partySize; idx++) {
            if (playerUnits[idx].status == 0) {
                currentUnit = idx;
                playerUnits[idx].image = MathUtil.buildImage(playerUnits[idx]);
                break;
            }
        }
        canvas.requestRepaint();

        GameCanvas.loadProgress = 0;
    }

    /**
     * Rebuilds the scene while keeping playerUnits and partySize. spawnUnits is not called here,
     * so the current party survives. Everything large is nulled and collected first, so the old
     * and new buffers never sit in memory together.
     */
    public void reload() {
        flags = null;
        playerSets = (int[][]) null;
        enemySets = (int[][]) null;
        enemySets2 = (int[][]) null;
        tiles = (byte[][]) null;
        collisionMap = (byte[][]) null;
        bgImage = null;
        graphics = null;
        mapImage = null;
        commands = null;
        digitImages2 = null;
        portraitImages = null;
        cannonImages = null;
        backFrames = null;
        images = null;
        bulletImages = null;
        highlightImage = null;
        focusImage = null;
        appearImage = null;
        markerImage = null;
        levelImage = null;
        faces = null;
        enemyImages = null;
        enemyUnits = null;
        menuLabels = null;
        labelFlags = null;
        dialogLines = null;
        voidImage = null;
        scores = null;
        colHeights = null;
        System.gc();
        GameCanvas.deviceInfo.init();
        animating = false;
        hidden = false;
        GameCanvas.menuFlag = 0;
        cursorTimer = 0;
        canvas.flush();
        isVictory = false;
        tick = 0;
        lastTurn = 0;
        lives = 8;
        setLoadProgress(5);
        flags = new byte[20];
        playerSets = new int[10][5];
        enemySets = new int[20][5];
        enemySets2 = new int[20][5];
        setLoadProgress(10);
        loadMapData();
        loadStageScript();
        halfCols = (byte) ((GameCanvas.width / 24 - 1) / 2);
        halfRows = (byte) ((GameCanvas.height / 24 - 1) / 2);
        moveDir = 0;
        actionState = 0;
        hitState = 0;
        faceDir = 0;
        dirY = 0;
        dirX = 0;
        movingRight = 0;
        dxPositive = 0;
        dyPositive = 0;
        animFrame2 = 0;
        setLoadProgress(15);
        createBuffer();
        mapImage = null;
        switch (mapIndex) {
            case 6:
                mapImage = GameMidlet.loadImagePart("/map5.png", 0);
                break;
            case 7:
                mapImage = GameMidlet.loadImagePart("/map5.png", 1);
                break;
            case 8:
                mapImage = GameMidlet.loadImagePart("/map5.png", 2);
                break;
            default:
                mapImage = GameMidlet.loadImage(mapImage, "/map" + mapIndex + ".png");
                break;
        }
        mapLoaded = true;
        setLoadProgress(20);
        // Unlike initGame, the viewport goes back to the stored baseY/baseX rather than to 8/7.
        // This keeps the camera where it was.
        lastSizeX = baseY;
        lastSizeY = baseX;
        redrawViewport(baseY, baseX);
        hovered = 0;
        setLoadProgress(30);
        maxUnits = 10;
        commands = new Vector();
        offsetY3 = 0;
        offsetX3 = 0;
        posY = 0;
        posX = 0;
        setLoadProgress(40);
        digitImages2 = new Image[165];
        portraitImages = new Image[50];
        cannonImages = new Image[50];
        backFrames = new Image[50];
        images = new Image[50];
        bulletImages = new Image[50];
        setLoadProgress(50);
        cameraMode = 0;
        leftTimer = 0;
        phaseSub = 0;
        phaseType = 0;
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
        labelFlags = new byte[50];
        dialogLines = new String[10];
        scores = new int[30];
        setLoadProgress(80);
        colHeights = new int[30];
        lastCursorY = -1;
        pendingAction = 0;
        confirmState = 0;
        setLoadProgress(90);
        confirmed2 = false;
        lastStageId = -1;
        setLoadProgress(100);
        // A reload runs at difficulty 0, while a fresh initGame uses 3.
        difficulty = 0;
        // -1 means no unit is active on either side.
        activeEnemy = -1;
        activePlayer = -1;
        canvas.requestRepaint();

        GameCanvas.loadProgress = 0;
    }

    /**
     * The stage file is scanned as "key=value" lines, each search starting where the previous
     * value ended, so the keys must appear in exactly this order: firstDialog, secondDialog,
     * secondTurn, player, pset, enemyer, eset1, enemyer1, eset2. Every value must end with "\r\n";
     * a line ending in a bare "\n" gives -1 from indexOf and substring throws.
     */
    private void loadStageScript() {
        String s = readTextFile("/stage/" + dataId + ".txt");
        int i = 0;
        int i1 = 0;
        int indexOf = s.indexOf("firstDialog=", i);
        int indexOf1 = s.indexOf("\r\n", indexOf);
        // The added offsets equal the key lengths, e.g. 12 for "firstDialog=", 13 for
        // "secondDialog=". Renaming a key means changing its offset too.
        String firstDialogValue = s.substring(indexOf + 12, indexOf1);
        firstDialogId = (byte) Integer.parseInt(firstDialogValue);
        int indexOf2 = s.indexOf("secondDialog=", indexOf1);
        int indexOf3 = s.indexOf("\r\n", indexOf2);
        String secondDialogValue = s.substring(indexOf2 + 13, indexOf3);
        rallyIndex = (byte) Integer.parseInt(secondDialogValue);
        int indexOf4 = s.indexOf("secondTurn=", indexOf3);
        int indexOf5 = s.indexOf("\r\n", indexOf4);
        String secondTurnValue = s.substring(indexOf4 + 11, indexOf5);
        secondTurnId = (byte) Integer.parseInt(secondTurnValue);
        int indexOf6 = s.indexOf("player=", indexOf5);
        int indexOf7 = s.indexOf("\r\n", indexOf6);
        String playerCountValue = s.substring(indexOf6 + 7, indexOf7);
        playerCount = (byte) Integer.parseInt(playerCountValue);
        int indexOf8 = s.indexOf("pset=", indexOf7);
        int indexOf9 = s.indexOf("\r\n", indexOf8);

        // records are comma-separated fields, each record closed by '|'
        String playerSetValue = s.substring(indexOf8 + 5, indexOf9);
        // The enemy keys are searched from the end of the pset line, so a "enemyer=" inside the
        // pset value cannot be picked up.
        int pos = indexOf9;

        int index = 0;
        int row = 0;
        // The loop runs while a comma is left after the current position. Text after the last '|'
        // must hold no comma, or a half record gets parsed. Each player record has four fields:
        // kind, level, hp, attack. At most 10 records fit in playerSets.
        while (playerSetValue.indexOf(",", index) != -1) {
            int nextComma = playerSetValue.indexOf(",", index + 1);
            // The first record starts at index 0. Every later record starts on the '|' that closed
            // the previous one, so +1 skips it. For "3,5,40,12|4,6,50,13|" the second record
            // begins at index 9 (the '|') and its kind is read from 10.
            if (row == 0) {
                String kindValue = playerSetValue.substring(index, nextComma);
                playerSets[row][0] = Integer.parseInt(kindValue);
            } else {
                String kindValue = playerSetValue.substring(index + 1, nextComma);
                playerSets[row][0] = Integer.parseInt(kindValue);
            }

            int i3 = nextComma;
            nextComma = playerSetValue.indexOf(",", i3 + 1);
            String levelValue = playerSetValue.substring(i3 + 1, nextComma);
            playerSets[row][1] = Integer.parseInt(levelValue);

            i3 = nextComma;
            nextComma = playerSetValue.indexOf(",", i3 + 1);
            String hpValue = playerSetValue.substring(i3 + 1, nextComma);
            playerSets[row][2] = Integer.parseInt(hpValue);

            i3 = nextComma;
            // The last field of a record ends at '|', not at a comma.
            nextComma = playerSetValue.indexOf("|", i3 + 1);
            String attackValue = playerSetValue.substring(i3 + 1, nextComma);
            playerSets[row][3] = Integer.parseInt(attackValue);

            index = nextComma;

            ++row;
        }

        int indexOff10 = s.indexOf("enemyer=", pos);
        int indexOff11 = s.indexOf("\r\n", indexOff10);
        String enemyer = s.substring(indexOff10 + 8, indexOff11);
        enemyerCount = (byte) Integer.parseInt(enemyer);
        int indexOff12 = s.indexOf("eset1=", indexOff11);
        int index2 = s.indexOf("\r\n", indexOff12);
        String enemySetValue = s.substring(indexOff12 + 6, index2);
        int row1 = 0;
        int i2 = 0;

        // Enemy records have five fields (kind, level, hp, attack, action), one more than player
        // records. eset1 and eset2 fill arrays of 20 rows each.
        while (enemySetValue.indexOf(",", i2) != -1) {
            int i3 = enemySetValue.indexOf(",", i2 + 1);
            if (row1 == 0) {
                String enemyKindValue = enemySetValue.substring(i2, i3);
                enemySets[row1][0] = Integer.parseInt(enemyKindValue);
            } else {
                String enemyKindValue = enemySetValue.substring(i2 + 1, i3);
                enemySets[row1][0] = Integer.parseInt(enemyKindValue);
            }
            int i4 = i3;
            i3 = enemySetValue.indexOf(",", i4 + 1);
            String enemyLevelValue = enemySetValue.substring(i4 + 1, i3);
            enemySets[row1][1] = Integer.parseInt(enemyLevelValue);

            i4 = i3;
            i3 = enemySetValue.indexOf(",", i4 + 1);
            String enemyHpValue = enemySetValue.substring(i4 + 1, i3);
            enemySets[row1][2] = Integer.parseInt(enemyHpValue);

            i4 = i3;
            i3 = enemySetValue.indexOf(",", i4 + 1);
            String enemyAttackValue = enemySetValue.substring(i4 + 1, i3);
            enemySets[row1][3] = Integer.parseInt(enemyAttackValue);

            i4 = i3;
            i3 = enemySetValue.indexOf("|", i4 + 1);
            String enemyActionValue = enemySetValue.substring(i4 + 1, i3);
            enemySets[row1][4] = Integer.parseInt(enemyActionValue);

            i2 = i3;
            row1++;
        }
        int indexOff13 = s.indexOf("enemyer1=", index2);
        int indexOff14 = s.indexOf("\r\n", indexOff13);
        String enemyer1 = s.substring(indexOff13 + 9, indexOff14);
        enemyCount = (byte) Integer.parseInt(enemyer1);
        int indexOff15 = s.indexOf("eset2=", indexOff14);
        int indexOff16 = s.indexOf("\r\n", indexOff15);
        String enemySetValue2 = s.substring(indexOff15 + 6, indexOff16);
        int row2 = 0;
        int i5 = 0;

        while (enemySetValue2.indexOf(",", i5) != -1) {
            int i6 = enemySetValue2.indexOf(",", i5 + 1);
            if (row2 == 0) {
                String enemyKind2Value = enemySetValue2.substring(i5, i6);
                enemySets2[row2][0] = Integer.parseInt(enemyKind2Value);
            } else {
                String enemyKind2Value = enemySetValue2.substring(i5 + 1, i6);
                enemySets2[row2][0] = Integer.parseInt(enemyKind2Value);
            }

            int i7 = i6;
            i6 = enemySetValue2.indexOf(",", i7 + 1);
            String enemyLevel2Value = enemySetValue2.substring(i7 + 1, i6);
            enemySets2[row2][1] = Integer.parseInt(enemyLevel2Value);

            i7 = i6;
            i6 = enemySetValue2.indexOf(",", i7 + 1);
            String enemyHp2Value = enemySetValue2.substring(i7 + 1, i6);
            enemySets2[row2][2] = Integer.parseInt(enemyHp2Value);

            i7 = i6;
            i6 = enemySetValue2.indexOf(",", i7 + 1);
            String enemyAttack2Value = enemySetValue2.substring(i7 + 1, i6);
            enemySets2[row2][3] = Integer.parseInt(enemyAttack2Value);

            i7 = i6;
            i6 = enemySetValue2.indexOf("|", i7 + 1);
            String enemyAction2Value = enemySetValue2.substring(i7 + 1, i6);
            enemySets2[row2][4] = Integer.parseInt(enemyAction2Value);

            i5 = i6;

            row2++;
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
        int i = 0;

        if (dataId == 100) {
            playerUnits[0].status = -2;
        } else if (dataId == 0) {
            playerUnits[0].status = -2;
            playerUnits[1].status = -2;
        }
        // Units marked -2 take playerSets rows in party order, one row per marked unit, and stop
        // after the tenth row.
        for (byte idx = 0; idx < partySize; idx++) {
            if (playerUnits[idx].status == -2) {
                playerUnits[idx].kind = (byte) playerSets[i][0];
                playerUnits[idx].level = (byte) playerSets[i][1];
                ++i;
                if (i >= 10) {
                    break;
                }
            }
        }

        // The first enemyerCount enemies come from eset1. This requires enemyerCount <=
        // enemyCount.
        for (byte idx = 0; idx < enemyerCount; idx++) {
            enemyUnits[idx].kind = (byte) enemySets[idx][0];
            enemyUnits[idx].level = (byte) enemySets[idx][1];
            enemyUnits[idx].hp = enemySets[idx][2];
            // Enemies pass 1 as the last argument, players pass 0.
            applyLevelStats(enemyUnits[idx], enemySets[idx][3], 1);
            assignSkills(enemyUnits[idx], enemySets[idx][4]);
        }
        // the second wave fills the slots after the first one
        for (byte idx = enemyerCount; idx < enemyCount; idx++) {
            enemyUnits[idx].kind = (byte) enemySets2[idx - enemyerCount][0];
            enemyUnits[idx].level = (byte) enemySets2[idx - enemyerCount][1];
            enemyUnits[idx].hp = enemySets2[idx - enemyerCount][2];
            applyLevelStats(enemyUnits[idx], enemySets2[idx - enemyerCount][3], 1);
            assignSkills(enemyUnits[idx], enemySets2[idx - enemyerCount][4]);
        }

        // Status is set to -2 again here, after the row assignment above. hp, stats and image are
        // filled only after kind and level were taken from playerSets.
        if (dataId == 100) {
            playerUnits[0].name = "Армстронг";
            playerUnits[0].status = -2;
            playerUnits[0].hp = playerSets[0][2];
            applyLevelStats(playerUnits[0], playerSets[0][3], 0);
            playerUnits[0].skills[0].value = 38;
            playerUnits[0].skills[0].cost = 15;
            playerUnits[0].skills[1].value = 64;
            playerUnits[0].skills[1].cost = 15;
            playerUnits[0].skills[2].value = 20;
            playerUnits[0].skills[2].cost = 15;
            playerUnits[0].weapons[0].value = 114;
            playerUnits[0].weapons[0].cost = 15;
            playerUnits[0].weapons[1].value = 85;
            playerUnits[0].weapons[1].cost = 15;
            playerUnits[0].rank = 0;
            playerUnits[0].seat = -1;
            playerUnits[0].ready = 0;
            playerUnits[0].actions = 1;
            playerUnits[0].attackBonus = 3;
            playerUnits[0].defenseBonus = 2;
            playerUnits[0].slots[0] = 0;
            playerUnits[0].slots[1] = 1;
            playerUnits[0].slots[2] = 2;
            playerUnits[0].slots[3] = 3;
            playerUnits[0].slots[4] = 4;
            playerUnits[0].maxLevel = 4;
            // The image is built last, after every field it may read is set.
            playerUnits[0].image = MathUtil.buildImage(playerUnits[0]);
        } else if (dataId == 0) {
            setupStarterParty();
        }
    }

    private void setupStarterParty() {
        // The cast keeps only the low byte, so an hp above 127 in the file wraps, e.g. 200 becomes
        // -56.
        playerUnits[0].hp = (byte) playerSets[0][2];
        playerUnits[0].name = "Рекс";

        applyLevelStats(playerUnits[0], 2, 0);
        playerUnits[0].tier = 1;
        playerUnits[0].slots[0] = (byte) GameMidlet.randomInt(0, 1, 0);
        playerUnits[0].slots[1] = (byte) GameMidlet.randomInt(2, 4, 0);
        playerUnits[0].maxLevel = 1;
        playerUnits[0].status = -2;
        playerUnits[0].skills[0].value = 28;
        playerUnits[0].skills[0].cost = MathUtil.costOf(28);
        playerUnits[0].skills[1].value = 48;
        playerUnits[0].skills[1].cost = MathUtil.costOf(48);
        playerUnits[0].attackBonus = 2;
        playerUnits[0].weapons[0].value = 102;
        playerUnits[0].weapons[0].cost = MathUtil.costOf(102);
        playerUnits[0].weapons[1].value = 67;
        playerUnits[0].weapons[1].cost = MathUtil.costOf(67);
        playerUnits[0].defenseBonus = 2;
        playerUnits[0].rank = 0;
        playerUnits[0].seat = -1;
        playerUnits[0].actions = 1;
        playerUnits[0].ready = 0;

        playerUnits[1].hp = (byte) playerSets[1][2];
        playerUnits[1].name = "Камю";

        applyLevelStats(playerUnits[1], 2, 0);
        playerUnits[1].tier = 1;
        playerUnits[1].slots[0] = (byte) GameMidlet.randomInt(0, 1, 0);
        playerUnits[1].slots[1] = (byte) GameMidlet.randomInt(2, 4, 0);
        playerUnits[1].maxLevel = 1;
        playerUnits[1].status = -2;
        playerUnits[1].skills[0].value = 29;
        playerUnits[1].skills[0].cost = MathUtil.costOf(29);
        playerUnits[1].skills[1].value = 4;
        playerUnits[1].skills[1].cost = MathUtil.costOf(4);
        playerUnits[1].attackBonus = 2;
        playerUnits[1].weapons[0].value = 103;
        playerUnits[1].weapons[0].cost = MathUtil.costOf(103);
        playerUnits[1].weapons[1].value = 70;
        playerUnits[1].weapons[1].cost = MathUtil.costOf(70);
        playerUnits[1].defenseBonus = 2;
        playerUnits[1].rank = 0;
        playerUnits[1].seat = -1;
        playerUnits[1].actions = 1;
        playerUnits[1].ready = 0;
        // Both images are built only after all fields of both units are set.
        playerUnits[0].image = MathUtil.buildImage(playerUnits[0]);
        playerUnits[1].image = MathUtil.buildImage(playerUnits[1]);
    }

}
