package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private int animTick = 0;
    private CondorHeroMidlet midlet;
    private SplashScreen introScreen;
    private boolean stopped;
    private ScrollingText helpPanel;
    public static boolean showLoading;
    private int pendingDamage;
    private static int effectStartFrame;
    private SpriteAnimation battleAnim;
    private int queueIndex;
    private SpriteAnimation[] partyAnims;
    private SpriteAnimation[] enemyAnims;
    private FrameCycler[] partyAnimStates = new FrameCycler[3];
    private FrameCycler[] enemyAnimStates = new FrameCycler[3];
    public int exitStep = 0;
    public boolean exiting = false;
    public int splashY = 0;
    private boolean attackRaised;
    public static int fadeStep = 0;
    private int actionKind;
    private int animStep;
    public boolean sidestepChosen = false;
    public static boolean blockedByActor = false;
    public int sidestepDir;
    public static int[] offeredItemIds;
    public CreditsPanel textBubble;
    private Thread gameThread;
    public static ResourcePack mainPak;
    public static ResourcePack coPak;
    public static byte version = 6;
    public int sceneId;
    public long startTime;
    public static int marginX;
    public static int marginY;
    public static int innerWidth;
    public static int innerHeight;
    public static int pressedKey;
    public static int chapter;
    public static int frameCount;
    public static final int[] enemyStartX;
    public static final int[] partyStartX;
    public static final int[] rowY;
    public static int[] partyOrder;
    public static int[] enemyOrder;
    // rows: actor slot (party 0-2, enemies 3+), speed, turn gauge
    public static int[][] actionQueue;
    public int pointerX = 0;
    public int pointerY = 0;
    public static int[] savedItemIds;
    public int[] titleBaseY = {120, 128};
    public static int dialogChar;
    public static int choiceCount;
    public static int[] battleEnemyIds;
    public int shopMode;
    public int selectedItem;
    public static int scriptStep;
    public int encounterOffset = 0;
    public static int skillBasePower;
    public int enemyHealAmount;
    public int maxTurns;
    public static int turnCounter;
    public static int fixedExp;
    public int playMinutes;
    public int menuIndex;
    public int blinkTick;
    public static int messageDuration;
    public static int messageElapsed;
    public static int dialogPage;
    public int[] roleBaseAtk = new int[4];
    public int[] roleBaseDef = new int[4];
    public int[] roleBaseSpd = new int[4];
    public int[] roleOrder = new int[4];
    public int defendingRole = -1;
    public int moveCount;
    public int resultTimer = 0;
    private int holdFrames = 1;
    public int partyQueueEnd = -1;
    public int enemyQueueEnd = -1;
    public static int enemyTarget;
    public static int partyTarget;
    // index 0 holds the count of living members, the rest their indices
    public int[] partyAlive;
    public int[] enemyAlive;
    public int[] enemyStatus;
    public boolean enemySelfHeal;
    public static boolean itemUsable;
    public static boolean encountersAllowed;
    public static boolean dialogWait;
    public boolean running = true;
    public boolean allTargets = false;
    public boolean multiTarget = false;
    public static boolean clearBackground;
    public static boolean savedEncounterFlag;
    public static boolean fromSave;
    public boolean targetsParty;
    public static boolean encounterEnabled;
    public boolean playerWon = true;
    public boolean resultShown = false;
    public static boolean bossFight;
    public static boolean[] flagsA;
    public static boolean[] flagsB;
    public static boolean keyPending;
    public static byte screenState;
    public byte[] drawOrder = {1, 0, 2};
    public byte difficulty;
    public static byte dialogPhase;
    public byte savedItemCount;
    public byte pausedState;
    public static String saveTitle;
    public static String battleIntroScript;
    public static String battleEndScript;
    public static String choiceScript;
    public static String turnScript;
    public static int scriptTurn;
    public static String saveLabel;
    public static String dialogTitle;
    public static String[] choiceLabels;
    public String[] resultLines;
    public String[] levelUpLines;
    public static String[] textMenuItems;
    public static String[] dialogLines;
    public byte gameMode;
    public boolean soundFlag;
    public boolean vibrateFlag;
    public static final String[] pauseMenuLabels;
    public static final String[] battleMenuLabels;
    public static String[] slotDescs;
    public static String[] slotLabels;
    public static final String[] shopLabels;
    public static final String[] buyOptionLabels;
    public static final String[] sellOptionLabels;
    public static Image targetPointer;
    public static int spriteCount;
    public static Image[] spriteImages;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spriteWidth;
    public static int[] spriteHeight;
    public static short[][] roleStats;
    public int enemyAttackRoll;
    public int enemyDefenseRoll;
    public int partyDamage;
    public int enemyDamage;
    public int attackRoll;
    public int defenseRoll;
    public int skillId;
    private boolean skillHit;
    public static boolean partyAttacking;
    public static boolean partySkillActive;
    public static boolean partyHurt;
    public static boolean enemyAttacking;
    public static boolean enemySkillActive;
    public static boolean enemyHurt;
    public static byte cachedImageCount;
    public static String[] cachedImageNames;
    public static Image[] cachedImages;
    public static byte returnState;
    public static byte battleState;
    public byte popupReturnState;
    public static int battleAction;
    public static Vector party;
    public static Actor[] partyRoles;
    public static Actor[] enemyRoles;
    public static String mapScript;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean busy;
    public int actionFrame;
    public static boolean battleActive;
    public static int facingNpc;
    public static int nextCellId;
    public static boolean scriptLocked;
    public static int tickCount;
    public static String pendingText;
    public int lastCell;
    public static String pakName;
    public static String loadedPakName;
    public static int lastNpcSlot;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static int savedScreenX;
    public static int savedScreenY;
    public static byte savedPlayerDir;
    public static String[] roleNames;
    public static String[] roleMapAnims;
    public static String[] roleBattleAnims;
    public static boolean replaying;
    public static boolean escapeAllowed;
    private static int moneyColor;
    public static int[] atkBuffTurns;
    public static int[] defBuffTurns;
    public static int[] spdBuffTurns;
    public static byte[] roleLastSkillSlot;
    public int[] slotLevels;
    public long[] slotExp;
    public static int gold;
    public static byte[][] roleEquip;
    public static byte[] inventorySlots;
    public static int[] itemCounts;
    public static int[] freeItemCounts;
    public static byte[] shopItemIds;
    public static int[] shopPrices;
    public static int[] defaultShopItems;
    public static long[] roleExp;
    public static long[] roleLevelExp;
    public static long[] roleExpExtra;
    public static int[] roleLevel;
    public static int[] roleHp;
    public static int[] roleMaxHp;
    public static int[] roleMp;
    public static int[] roleMaxMp;
    public static int[] roleSpeed;
    public static int[] roleExtra;
    public static int[] roleAttack;
    public static int[] roleDefense;
    public static byte[][] roleSkillLearned;
    public static byte[][] roleSkillSlots;
    public static int encounterMin;
    public static int encounterRange;
    public static int stepCount;
    public static int panX;
    public static int panY;
    public static int panStep;
    public BattleMenu choiceMenu;
    public BattleMenu shopMenu;
    public BattleMenu itemListMenu;
    public BattleMenu itemOptionMenu;
    public static BattleMenu textMenu;
    public static BattleMenu actionMenu;
    public BattleMenu slotMenu;
    public BattleMenu popupMenu;
    public BattleMenu skillMenu;
    public BattleMenu resultMenu;
    private StringBuffer resultText;
    public CharacterMenu characterMenu;
    public static RecordTable2 itemTable;
    public static RecordTable skillTable;
    private Image mainBgImage;
    private Image menuImage;
    private Image arrowImage;
    private Image itemBgImage;

    static {
        enemyStartX = new int[]{50, 30, 30};
        partyStartX = new int[]{185, 205, 205};
        rowY = new int[]{190, 160, 230};
        actionQueue = new int[3][];
        savedItemIds = new int[50];
        battleEnemyIds = new int[]{-1, -1, -1};
        dialogPage = 0;
        enemyTarget = -1;
        partyTarget = -1;
        itemUsable = true;
        encountersAllowed = true;
        encounterEnabled = false;
        bossFight = false;
        flagsA = new boolean[3];
        flagsB = new boolean[3];
        saveTitle = "";
        scriptTurn = -1;
        choiceLabels = new String[5];
        pauseMenuLabels = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f",
                "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        battleMenuLabels = new String[]{"\u653b\u51fb", "\u6280\u80fd", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
        slotDescs = new String[20];
        slotLabels = new String[]{"\u4e00:", "\u4e8c:", "\u4e09:", "\u56db:", "\u4e94:", "\u516d:", "\u4e03:", "\u516b:",
                "\u4e5d:", "\u5341:", "\u5341\u4e00:", "\u5341\u4e8c:", "\u5341\u4e09:", "\u5341\u56db:",
                "\u5341\u4e94:", "\u5341\u516d:", "\u5341\u4e03:", "\u5341\u516b:", "\u5341\u4e5d:", "\u4e8c\u5341:"};
        shopLabels = new String[]{"\u8d2d\u4e70\u7269\u54c1", "\u51fa\u552e\u7269\u54c1"};
        buyOptionLabels = new String[]{"\u8d2d\u4e70", "\u8bf4\u660e", "\u53d6\u6d88"};
        sellOptionLabels = new String[]{"\u5356\u51fa", "\u8bf4\u660e", "\u53d6\u6d88"};
        spriteCount = 0;
        spriteImages = new Image[20];
        spriteX = new int[20];
        spriteY = new int[20];
        spriteWidth = new int[20];
        spriteHeight = new int[20];
        cachedImageNames = new String[20];
        cachedImages = new Image[20];
        party = new Vector(3);
        pendingText = null;
        loadedPakName = new String(" ");
        escapeAllowed = true;
        moneyColor = 16776960;
        atkBuffTurns = new int[4];
        defBuffTurns = new int[4];
        spdBuffTurns = new int[4];
        roleLastSkillSlot = new byte[4];
        gold = 800;
        roleEquip = new byte[4][5];
        roleExp = new long[4];
        roleLevelExp = new long[4];
        roleExpExtra = new long[4];
        roleLevel = new int[4];
        roleHp = new int[4];
        roleMaxHp = new int[4];
        roleMp = new int[4];
        roleMaxMp = new int[4];
        roleSpeed = new int[4];
        roleExtra = new int[4];
        roleAttack = new int[4];
        roleDefense = new int[4];
        roleSkillLearned = new byte[4][20];
        roleSkillSlots = new byte[4][20];
    }

    public final void hideNotify() {
        if (!running) {
            return;
        }
        running = false;
        pausedState = screenState;
        GameController.music.stopAndRelease();
        if (battleState == -1) {
            battleActive = false;
        }
        screenState = 105;
        if (busy) {
            busy = false;
        }
    }

    private void resumeGame() {
        if (running) {
            return;
        }
        if (battleState != -1) {
            GameController.music.replayCurrent();
        } else {
            GameController.music.playBattleMusic(!escapeAllowed);
            battleActive = true;
        }
        screenState = pausedState;
        running = true;
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    public final void showNotify() {
    }

    public GameScreen(CondorHeroMidlet midlet) {
        difficulty = 0;
        savedItemCount = 1;
        soundFlag = false;
        vibrateFlag = false;
        skillId = -1;
        slotLevels = new int[4];
        slotExp = new long[4];
        resultText = new StringBuffer();
        characterMenu = new CharacterMenu();
        this.midlet = midlet;
        setFullScreenMode(true);
        marginX = 16;
        marginY = 32;
        innerWidth = 240 - marginX * 2;
        innerHeight = 320 - marginY * 2;
        titleBaseY[0] += marginX;
        titleBaseY[1] += marginY;
        gameThread = new Thread(this);
        gameThread.start();
        startTime = System.currentTimeMillis();
        loadResources();
    }

    private void loadResources() {
        mainPak = new ResourcePack("/ma.pak");
        ByteArrayInputStream stream = new ByteArrayInputStream(mainPak.getBytes("/arm.tbd"));
        DataInputStream in = new DataInputStream(stream);
        itemTable = new RecordTable2(in);
        introScreen = new SplashScreen();
        try {
            in.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        itemCounts = new int[itemTable.count];
        freeItemCounts = new int[itemTable.count];
        inventorySlots = new byte[itemTable.count];
        shopItemIds = new byte[itemTable.count];
        shopPrices = new int[itemTable.count];
        try {
            stream = new ByteArrayInputStream(mainPak.getBytes("/spr.tbd"));
            in = new DataInputStream(stream);
            int roleCount = in.readInt();
            roleStats = new short[roleCount][20];
            roleNames = new String[roleCount];
            roleMapAnims = new String[roleCount];
            roleBattleAnims = new String[roleCount];
            for (int role = 0; role < roleCount; role++) {
                roleStats[role][0] = in.readShort();
                roleNames[role] = in.readUTF();
                for (int stat = 1; stat < 20; stat++) {
                    roleStats[role][stat] = in.readShort();
                }
                roleMapAnims[role] = in.readUTF();
                roleBattleAnims[role] = in.readUTF();
                GameController.log(new StringBuffer().append("\u540d\u5b57 \uff1a ").append(roleNames[role])
                        .append(" \u751f\u547d \uff1a ").append(roleStats[role][2]).append(",").append(roleMapAnims[role])
                        .append(",").append(roleBattleAnims[role]).toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ByteArrayInputStream skillStream = new ByteArrayInputStream(mainPak.getBytes("/skill.tbd"));
        DataInputStream skillIn = new DataInputStream(skillStream);
        skillTable = new RecordTable(skillIn);
        try {
            skillIn.close();
            skillStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        coPak = new ResourcePack("/co.pak");
        tickCount = 0;
        screenState = 100;
    }

    private void loadMainMenu() {
        TileMap.needBuffer = true;
        mainPak = new ResourcePack("/ma.pak");
        ImageUtil.loadImage("/logo/last.png");
        mainBgImage = ImageUtil.loadImage("/main/zhujiemian.png");
        menuImage = ImageUtil.loadImage("/main/menu.png");
        arrowImage = ImageUtil.loadImage("/main/arrow.png");
        itemBgImage = ImageUtil.loadImage("/main/itembg.png");
        menuIndex = 0;
        screenState = 80;
        GameController.music.playMainTheme();
    }

    public final void beginGame(boolean loadSave, int slot) {
        busy = true;
        mainBgImage = null;
        menuImage = null;
        arrowImage = null;
        itemBgImage = null;
        System.gc();
        if (loadSave) {
            startGame(loadSave, slot);
        } else {
            tickCount = 0;
            startGame(false, 0);
        }
        busy = false;
    }

    public final void run() {
        while (!stopped) {
            try {
                if (keyPending) {
                    keyPending = false;
                    handleKeyPress(pressedKey);
                }
                if (running) {
                    long frameStart = System.currentTimeMillis();
                    frameCount++;
                    if (textBubble != null) {
                        textBubble.update();
                    }
                    if (screenState >= -1 && screenState < 100) {
                        GameController.script.step();
                        tickCount++;
                        switch (screenState) {
                            case 6:
                            case 80:
                                animTick++;
                                break;
                            case 8:
                            case 9:
                                if (blinkTick++ > 3) {
                                    blinkTick = 0;
                                }
                                break;
                            case 10:
                                messageElapsed += 100;
                                if (messageDuration > 0 && messageElapsed >= messageDuration) {
                                    closeMessage();
                                }
                                break;
                            case 11:
                                if (panX > 0) {
                                    panX -= panStep;
                                    GameController.cameraX -= panStep;
                                }
                                if (panX < 0) {
                                    panX += panStep;
                                    GameController.cameraX += panStep;
                                }
                                if (panY > 0) {
                                    panY -= panStep;
                                    GameController.cameraY -= panStep;
                                }
                                if (panY < 0) {
                                    panY += panStep;
                                    GameController.cameraY += panStep;
                                }
                                if (panX == 0 && panY == 0) {
                                    busy = false;
                                    ScriptEngine.state = 1;
                                    screenState = 18;
                                }
                                GameController.updateEnemies();
                                break;
                            case 18:
                                if (replaying) {
                                    int length = ScriptEngine.moveOrders.length;
                                    Actor[] actors = new Actor[length];
                                    for (int i = 0; i < length; i++) {
                                        if (ScriptEngine.moveOrders[i].progress++ <= ScriptEngine.moveOrders[i].steps) {
                                            encounterEnabled = false;
                                            if (ScriptEngine.moveOrders[i].npcId == 0 && !ScriptEngine.moveOrders[i].blocking) {
                                                movePlayer(ScriptEngine.moveOrders[i].direction);
                                            } else {
                                                actors[i] = GameController.script.findNpc(ScriptEngine.moveOrders[i].npcId);
                                                actors[i].turn(ScriptEngine.moveOrders[i].direction);
                                                if (GameController.script.canMoveTo(actors[i])) {
                                                    actors[i].moving = true;
                                                    GameController.moveObject(actors[i], actors[i].direction);
                                                    actors[i].moving = false;
                                                }
                                                if (!ScriptEngine.moveOrders[i].blocking) {
                                                    actors[i].setDirection(ScriptEngine.moveOrders[i].direction);
                                                }
                                            }
                                        } else {
                                            encounterEnabled = savedEncounterFlag;
                                            replaying = false;
                                            ScriptEngine.state = 1;
                                            ScriptEngine.moveOrders[i].npcId = -1;
                                        }
                                    }
                                } else {
                                    handleHeldKeys();
                                }
                                GameController.updateEnemies();
                                for (int i = 1; i < party.size(); i++) {
                                    Actor follower = (Actor) party.elementAt(i);
                                    follower.posX = GameController.trail[i * 2][0];
                                    follower.posY = GameController.trail[i * 2][1];
                                    follower.direction = (byte) GameController.trail[i * 2][2];
                                    GameController.updateObject(follower);
                                }
                                break;
                            default:
                                break;
                        }
                        if (battleActive && screenState != 16) {
                            updateBattle();
                        }
                        if (resultShown) {
                            clearFightMenus();
                            if (playerWon) {
                                busy = true;
                                if (levelUpLines != null) {
                                    if (resultTimer == 20) {
                                        resultMenu = createResultMenu(resultLines);
                                    } else if (resultTimer == 10) {
                                        resultMenu = createResultMenu(levelUpLines);
                                    }
                                } else if (resultTimer == 10) {
                                    resultMenu = createResultMenu(resultLines);
                                }
                            } else if (resultTimer == 10) {
                                String[] lines = new String[1];
                                lines[0] = "\u6218\u6597\u5931\u8d25";
                                resultMenu = createResultMenu(lines);
                            }
                            if (resultTimer == 0) {
                                finishAction(29);
                            }
                            resultTimer--;
                        }
                    } else {
                        switch (screenState) {
                            case 100:
                                incrementTick();
                                break;
                            case 123:
                                loadMainMenu();
                                break;
                            default:
                                break;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    long elapsed = System.currentTimeMillis() - frameStart;
                    if (elapsed < 100L) {
                        ImageUtil.sleep(100L - elapsed);
                    }
                } else {
                    repaint();
                    ImageUtil.sleep(100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CondorHeroMidlet.gameExit();
    }

    private static void incrementTick() {
        tickCount++;
    }

    private static void handleHelpKey(int key) {
        if (key != Canvas.KEY_NUM2 && key != 1) {
            if (key == Canvas.KEY_NUM8 || key == 2) {
                keyDown = true;
            }
        } else {
            keyUp = true;
        }
        if (key == 7 || key == -11) {
            screenState = 6;
        }
    }

    private void handleSoundPromptKey(int key) {
        if (key != 6 && key != 5 && key != Canvas.KEY_NUM5) {
            if (key == 7) {
                GameController.music.setMusicEnabled(false);
                tickCount = 0;
                loadMainMenu();
            }
            return;
        }
        GameController.music.setMusicEnabled(true);
        tickCount = 0;
        loadMainMenu();
    }

    private void startGame(boolean loadSave, int slot) {
        fromSave = loadSave;
        battleIntroScript = null;
        turnScript = null;
        battleEndScript = null;
        for (int i = 0; i < flagsA.length; i++) {
            flagsA[i] = false;
        }
        chapter = 0;
        for (int i = 0; i < flagsB.length; i++) {
            flagsB[i] = false;
        }
        GameController.player = new Actor(0, 0);
        GameController.player.inParty = true;
        for (int role = 0; role < 4; role++) {
            roleExp[role] = 0L;
            roleLevelExp[role] = 0L;
            roleExpExtra[role] = 0L;
            roleLevel[role] = 1;
            roleHp[role] = getRoleStat(role, 2);
            roleMaxHp[role] = roleHp[role];
            roleMp[role] = getRoleStat(role, 3);
            roleMaxMp[role] = roleMp[role];
            roleSpeed[role] = getRoleStat(role, 4);
            roleExtra[role] = getRoleStat(role, 5);
            roleAttack[role] = getRoleStat(role, 7);
            roleDefense[role] = getRoleStat(role, 8);
            roleOrder[role] = role;
        }
        for (int role = 0; role < 4; role++) {
            for (int i = 0; i < 20; i++) {
                roleSkillSlots[role][i] = -1;
            }
            roleLastSkillSlot[role] = -1;
        }
        for (int role = 0; role < 4; role++) {
            for (int i = 0; i < 20; i++) {
                roleSkillLearned[role][i] = 0;
            }
        }
        // skills every role starts with
        roleSkillLearned[2][5] = 1;
        roleSkillLearned[2][2] = 1;
        roleSkillLearned[1][7] = 1;
        roleSkillLearned[1][4] = 1;
        roleSkillLearned[1][0] = 1;
        roleSkillLearned[0][3] = 1;
        roleSkillLearned[0][0] = 1;
        for (int role = 0; role < 4; role++) {
            spdBuffTurns[role] = 0;
            defBuffTurns[role] = 0;
            atkBuffTurns[role] = 0;
        }
        int count = 0;
        for (int id = 51; id < itemTable.count; id++) {
            if (itemTable.turnValues[id] == 0) {
                shopItemIds[count] = (byte) id;
                count++;
            }
        }
        if (count > 0) {
            defaultShopItems = new int[count];
            for (int i = 0; i < count; i++) {
                defaultShopItems[i] = shopItemIds[i];
            }
        }
        GameController.cameraY = 0;
        GameController.cameraX = 0;
        for (int role = 0; role < 4; role++) {
            for (int i = 0; i < 5; i++) {
                roleEquip[role][i] = -1;
            }
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
            inventorySlots[i] = -1;
        }
        resetScriptState();
        if (!loadSave) {
            ScriptEngine.loadScript(coPak, "/start.s");
            gold = 800;
            ScriptEngine.setVariable("money", 800);
            ScriptEngine.flags = new int[100];
            return;
        }
        try {
            if (RecordStoreUtil.countRecords(new StringBuffer().append("sd2_").append(slot).toString()) <= 0) {
                ScriptEngine.state = 1;
                return;
            }
            ScriptEngine.state = 0;
            ScriptEngine.scriptLines.removeAllElements();
            ScriptEngine.blockEnd = 0;
            System.gc();
            loadedPakName = " ";
            byte[] data = RecordStoreUtil.loadRecord(new StringBuffer().append("sd2_").append(slot).toString(), 1);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            short variableCount = in.readShort();
            for (int i = 0; i < variableCount; i++) {
                ScriptEngine.setVariable(in.readUTF(), in.readInt());
            }
            GameController.cameraX = in.readShort();
            GameController.cameraY = in.readShort();
            GameController.player.posX = in.readShort();
            GameController.player.posY = in.readShort();
            GameController.player.screenX = in.readShort();
            GameController.player.screenY = in.readShort();
            GameController.player.direction = in.readByte();
            savedItemCount = in.readByte();
            for (int i = 0; i < savedItemCount; i++) {
                savedItemIds[i] = in.readInt();
            }
            savedCameraX = GameController.cameraX;
            savedCameraY = GameController.cameraY;
            byte[] pakBytes = new byte[in.readByte()];
            in.read(pakBytes);
            pakName = new String(pakBytes);
            byte[] scriptBytes = new byte[in.readByte()];
            in.read(scriptBytes);
            String scriptName = new String(scriptBytes);
            gold = in.readInt();
            ScriptEngine.setVariable("money", gold);
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = in.readInt();
            }
            for (int role = 0; role < 4; role++) {
                for (int i = 0; i < 5; i++) {
                    roleEquip[role][i] = in.readByte();
                }
                for (int i = 0; i < 20; i++) {
                    roleSkillSlots[role][i] = in.readByte();
                }
                for (int i = 0; i < 20; i++) {
                    roleSkillLearned[role][i] = in.readByte();
                }
                roleOrder[role] = in.readByte();
                roleLastSkillSlot[role] = in.readByte();
                roleExp[role] = in.readLong();
                roleLevelExp[role] = in.readLong();
                roleExpExtra[role] = in.readLong();
                roleLevel[role] = in.readByte();
                roleHp[role] = in.readInt();
                roleMaxHp[role] = in.readInt();
                roleMp[role] = in.readInt();
                roleMaxMp[role] = in.readInt();
                roleSpeed[role] = in.readInt();
                roleExtra[role] = in.readInt();
                roleAttack[role] = in.readInt();
                roleDefense[role] = in.readInt();
                for (int i = 0; i < 16; i++) {
                    GameController.trail[i][role] = in.readShort();
                }
            }
            GameController.cameraX = in.readInt();
            GameController.cameraY = in.readInt();
            chapter = in.readInt();
            for (int i = 0; i < flagsB.length; i++) {
                flagsB[i] = in.readBoolean();
            }
            saveTitle = in.readUTF();
            playMinutes = in.readInt();
            difficulty = in.readByte();
            gameMode = in.readByte();
            soundFlag = in.readBoolean();
            vibrateFlag = in.readBoolean();
            sceneId = in.readInt();
            ScriptEngine.flags = new int[100];
            for (int i = 0; i < 100; i++) {
                ScriptEngine.flags[i] = in.readInt();
            }
            for (int i = 0; i < GameText.texts.length; i++) {
                GameText.texts[i] = in.readUTF();
            }
            savedPlayerX = GameController.player.posX;
            savedPlayerY = GameController.player.posY;
            savedScreenX = GameController.player.screenX;
            savedScreenY = GameController.player.screenY;
            savedPlayerDir = GameController.player.direction;
            ScriptEngine.scrPos = 0;
            ScriptEngine.scriptLines.addElement(new StringBuffer().append('\u001d').append(pakName).toString());
            ScriptEngine.scriptLines.addElement(new StringBuffer().append('\u0006').append(scriptName).toString());
            in.close();
            ScriptEngine.shiftTrail();
            System.gc();
            ScriptEngine.state = 1;
        } catch (Exception e) {
        }
    }

    public final boolean saveToSlot(int slot) {
        if (party.size() == 1) {
            roleOrder[0] = 0;
            roleOrder[2] = -1;
            roleOrder[1] = -1;
        } else if (party.size() == 2) {
            roleOrder[0] = 0;
            roleOrder[2] = -1;
            for (int i = 0; i < ScriptEngine.npcs.size(); i++) {
                Actor npc = (Actor) ScriptEngine.npcs.elementAt(i);
                if (npc.inParty) {
                    roleOrder[1] = npc.kind;
                }
            }
        } else if (party.size() == 3) {
            for (int i = 0; i < 3; i++) {
                roleOrder[i] = i;
            }
        }
        return writeSave(slot);
    }

    private boolean writeSave(int slot) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeShort(ScriptEngine.variables.size());
            Enumeration keys = ScriptEngine.variables.keys();
            System.out.println(ScriptEngine.variables.size());
            do {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeInt(ScriptEngine.getVariable(key));
            } while (keys.hasMoreElements());
            out.writeShort(GameController.cameraX);
            out.writeShort(GameController.cameraY);
            out.writeShort(GameController.player.posX);
            out.writeShort(GameController.player.posY);
            out.writeShort(GameController.player.screenX);
            out.writeShort(GameController.player.screenY);
            out.writeByte(GameController.player.direction);
            out.writeByte(savedItemCount);
            for (int i = 0; i < savedItemCount; i++) {
                out.writeInt(savedItemIds[i]);
            }
            out.writeByte(pakName.length());
            out.write(pakName.getBytes());
            out.writeByte(mapScript.length());
            out.write(mapScript.getBytes());
            out.writeInt(gold);
            for (int i = 0; i < itemCounts.length; i++) {
                out.writeInt(itemCounts[i]);
            }
            for (int role = 0; role < 4; role++) {
                for (int i = 0; i < 5; i++) {
                    out.writeByte(roleEquip[role][i]);
                }
                for (int i = 0; i < 20; i++) {
                    out.writeByte(roleSkillSlots[role][i]);
                }
                for (int i = 0; i < 20; i++) {
                    out.writeByte(roleSkillLearned[role][i]);
                }
                out.writeByte(roleOrder[role]);
                out.writeByte(roleLastSkillSlot[role]);
                out.writeLong(roleExp[role]);
                out.writeLong(roleLevelExp[role]);
                out.writeLong(roleExpExtra[role]);
                out.writeByte(roleLevel[role]);
                out.writeInt(roleHp[role]);
                out.writeInt(roleMaxHp[role]);
                out.writeInt(roleMp[role]);
                out.writeInt(roleMaxMp[role]);
                out.writeInt(roleSpeed[role]);
                out.writeInt(roleExtra[role]);
                out.writeInt(roleAttack[role]);
                out.writeInt(roleDefense[role]);
                for (int i = 0; i < 16; i++) {
                    out.writeShort(GameController.trail[i][role]);
                }
            }
            out.writeInt(GameController.cameraX);
            out.writeInt(GameController.cameraY);
            out.writeInt(chapter);
            for (int i = 0; i < flagsB.length; i++) {
                out.writeBoolean(flagsB[i]);
            }
            out.writeUTF(saveTitle);
            playMinutes += (int) (System.currentTimeMillis() - startTime) / 60000;
            startTime = System.currentTimeMillis();
            out.writeInt(playMinutes);
            out.writeByte(difficulty);
            out.writeByte(gameMode);
            out.writeBoolean(soundFlag);
            out.writeBoolean(vibrateFlag);
            out.writeInt(sceneId);
            for (int i = 0; i < 100; i++) {
                out.writeInt(ScriptEngine.flags[i]);
            }
            for (int i = 0; i < GameText.texts.length; i++) {
                out.writeUTF(GameText.texts[i] == null ? "" : GameText.texts[i]);
            }
            byte[] data = stream.toByteArray();
            RecordStoreUtil.deleteStore(new StringBuffer().append("sd2_").append(slot).toString());
            RecordStoreUtil.saveRecord(new StringBuffer().append("sd2_").append(slot).toString(), data);
            stream.close();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasSave(int slot) {
        try {
            if (RecordStoreUtil.countRecords(new StringBuffer().append("sd2_").append(slot).toString()) <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static long expToNextLevel(int role) {
        return (roleLevel[role] + 1) * 80 * (100 + roleLevel[role]) / 100;
    }

    private boolean isInRect(int x, int y, int width, int height) {
        if (pointerX > x && pointerX < x + width && pointerY > y && pointerY < y + height) {
            return true;
        }
        return false;
    }

    public final void pointerReleased(int x, int y) {
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        if (screenState == 18) {
            GameController.playerWalking = false;
        }
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (isInRect(0, 280, 40, 40)) {
            keyPressed(6);
            return;
        }
        if (isInRect(200, 280, 40, 40)) {
            keyPressed(7);
            return;
        }
        if (isInRect(0, 0, 240, 320) && screenState == 80 && splashY > 160) {
            screenState = 6;
        }
    }

    public final void keyPressed(int keyCode) {
        if (version <= 5) {
            return;
        }
        int key = Math.abs(keyCode);
        if (busy) {
            if (textBubble != null && key == 7) {
                textBubble.finished = true;
            }
            return;
        }
        pressedKey = key;
        keyPending = true;
    }

    private synchronized void handleKeyPress(int key) {
        if (ScriptEngine.state != 2 && ScriptEngine.state != 1 || screenState != 18 || key == 6) {
            if (busy) {
                return;
            }
            switch (screenState) {
                case 6:
                case 80:
                    handleTitleKey(key);
                    return;
                case 7:
                    handleCharacterMenuKey(key);
                    return;
                case 8:
                    handleTextDialogKey(key);
                    return;
                case 9:
                    handleBattleDialogKey(key);
                    return;
                case 10:
                    if (GameController.isConfirmKey(key) && messageDuration <= 0) {
                        closeMessage();
                        return;
                    }
                    break;
                case 13:
                    popupMenu.handleKey(key);
                    return;
                case 15: {
                    if (characterMenu.active) {
                        characterMenu.handleKey(key);
                        return;
                    }
                    if (resultShown) {
                        resultTimer = 0;
                        return;
                    }
                    boolean confirmed = false;
                    busy = true;
                    if (battleAction == -1) {
                        moveTarget(enemyRoles, key);
                    }
                    if (enemyTarget != -1 && actionMenu != null) {
                        switch (key) {
                            case 5:
                            case 6:
                            case Canvas.KEY_NUM5:
                                decayPartyBuffs(partyOrder[0]);
                                busy = true;
                                confirmed = true;
                                enemyRoles[enemyTarget].flashing = false;
                                actionMenu = null;
                                battleActive = true;
                                startAction(25);
                                break;
                            case 7:
                                actionMenu.highlightEnabled = true;
                                clearTargetHighlight(targetsParty);
                                actionMenu.focus();
                                actionMenu.active = true;
                                battleActive = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (confirmed) {
                        return;
                    }
                    if (actionMenu != null && actionMenu.active) {
                        actionMenu.handleKey(key);
                    }
                    busy = false;
                    return;
                }
                case 18:
                    handleMapKey(key);
                    return;
                case 23: {
                    skillMenu.handleKey(key);
                    Actor[] targets = enemyRoles;
                    if (key != 7 && key != -11) {
                        if (GameController.isConfirmKey(key)
                                && roleSkillSlots[partyRoles[partyOrder[0]].kind][skillMenu.getSelectedIndex()] >= 0) {
                            skillMenu.highlightEnabled = false;
                            actionMenu.highlightEnabled = false;
                            skillId = roleSkillSlots[partyRoles[partyOrder[0]].kind][skillMenu.getSelectedIndex()];
                            if (roleMp[partyRoles[partyOrder[0]].kind] < getSkillCost(skillId)) {
                                GameController.script.showMessage(
                                        "\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01",
                                        1000, false);
                                skillMenu.active = false;
                                skillMenu.highlightEnabled = true;
                                actionMenu.highlightEnabled = true;
                                screenState = 23;
                                skillId = -1;
                            } else {
                                busy = true;
                                if (enemyTarget == -1) {
                                    boolean searching = true;
                                    int index = 0;
                                    while (searching) {
                                        short targetType = skillTable.targetTypes[skillId];
                                        if (targetType == 1 || targetType == 2) {
                                            targets = partyRoles;
                                            targetsParty = true;
                                            partyRoles[partyOrder[0]].flashing = false;
                                        }
                                        if (targetType == 2) {
                                            allTargets = false;
                                            targets[index].flashing = true;
                                            enemyTarget = index;
                                            searching = false;
                                            continue;
                                        }
                                        if (!targets[index].dead) {
                                            allTargets = false;
                                            if (skillTable.scopes[skillId] == 2) {
                                                allTargets = true;
                                            }
                                            if (allTargets) {
                                                for (int i = 0; i < targets.length; i++) {
                                                    targets[i].flashing = true;
                                                }
                                            } else {
                                                targets[index].flashing = true;
                                            }
                                            enemyTarget = index;
                                            searching = false;
                                            continue;
                                        }
                                        index++;
                                        if (index > targets.length - 1) {
                                            index = 0;
                                        }
                                    }
                                    skillMenu.active = false;
                                    skillMenu.focus();
                                    busy = false;
                                    return;
                                }
                            }
                        }
                    } else if (enemyTarget != -1) {
                        skillMenu.highlightEnabled = true;
                        actionMenu.highlightEnabled = true;
                        clearTargetHighlight(targetsParty);
                        skillMenu.active = true;
                        skillMenu.focus();
                        allTargets = false;
                        targetsParty = false;
                        screenState = 23;
                        skillId = -1;
                        for (int i = 0; i < partyRoles.length; i++) {
                            if (partyOrder[0] == i) {
                                partyRoles[i].flashing = true;
                            } else {
                                partyRoles[i].flashing = false;
                            }
                        }
                    } else {
                        textMenu = null;
                        actionMenu.highlightEnabled = true;
                        skillMenu = null;
                        actionMenu.focus();
                        battleActive = true;
                        screenState = 15;
                    }
                    if (targetsParty) {
                        targets = partyRoles;
                    }
                    if (!allTargets) {
                        moveTarget(targets, key);
                    }
                    if (enemyTarget != -1 && GameController.isConfirmKey(key)) {
                        decayPartyBuffs(partyOrder[0]);
                        busy = true;
                        for (int i = 0; i < targets.length; i++) {
                            targets[i].flashing = false;
                        }
                        battleActive = true;
                        screenState = 15;
                        startAction(30);
                        prepareSkill(skillId, targetsParty);
                        roleMp[partyRoles[partyOrder[0]].kind] -= getSkillCost(skillId);
                        skillMenu = null;
                        actionMenu = null;
                        System.gc();
                        if (skillTable.targetTypes[skillId] == 2) {
                            reviveRole(enemyTarget, 3);
                        }
                        busy = false;
                        return;
                    }
                    break;
                }
                case 33:
                    handleVolumeKey(key);
                    return;
                case 35:
                    slotMenu.handleKey(key);
                    switch (key) {
                        case -11:
                        case 7:
                            screenState = returnState;
                            return;
                        default:
                            return;
                    }
                case 36:
                    handleHelpKey(key);
                    return;
                case 90:
                    handleVisitKey(key);
                    return;
                case 91:
                    handleExitKey(key);
                    return;
                case 100:
                    introScreen.keyPressed(key);
                    return;
                case 105:
                    if (key == 6) {
                        resumeGame();
                        return;
                    }
                    break;
                case 106:
                    choiceMenu.handleKey(key);
                    switch (key) {
                        case 5:
                        case 6:
                        case Canvas.KEY_NUM5: {
                            int choice = choiceMenu.getSelectedIndex();
                            choiceMenu = null;
                            screenState = 18;
                            ScriptEngine.setVariable("choice", choice);
                            ScriptEngine.loadScript(mainPak, choiceScript);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                case 109:
                    shopMenu.handleKey(key);
                    if (key == 7) {
                        shopMenu = null;
                        screenState = 18;
                        return;
                    }
                    break;
                case 111:
                    itemOptionMenu.handleKey(key);
                    if (key == 7) {
                        itemOptionMenu = null;
                        itemListMenu.focus();
                        screenState = 112;
                        return;
                    }
                    break;
                case 112:
                    itemListMenu.handleKey(key);
                    if (key == 7) {
                        itemListMenu = null;
                        shopMenu.focus();
                        screenState = 109;
                        return;
                    }
                    break;
                case 118:
                    handleSoundPromptKey(key);
                    return;
                default:
                    break;
            }
        }
    }

    private void handleMapKey(int key) {
        if (replaying) {
            return;
        }
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2:
                keyUp = true;
                GameController.playerWalking = true;
                return;
            case 2:
            case Canvas.KEY_NUM8:
                keyDown = true;
                GameController.playerWalking = true;
                return;
            case 3:
            case Canvas.KEY_NUM4:
                keyLeft = true;
                GameController.playerWalking = true;
                return;
            case 4:
            case Canvas.KEY_NUM6:
                keyRight = true;
                GameController.playerWalking = true;
                return;
            case 5:
            case Canvas.KEY_NUM5:
                if (ScriptEngine.state == 0 && !scriptLocked) {
                    String script = GameController.map.getCellScript(nextCellId);
                    GameController.log(new StringBuffer().append("\u78b0\u5230\u811a\u672c \uff1a ").append(script)
                            .append(": nextCellID ").append(nextCellId).toString());
                    if (script != null) {
                        ScriptEngine.loadScript(mainPak, new StringBuffer().append("/").append(script).toString());
                        ScriptEngine.state = 1;
                    }
                    if (GameController.script.findNpc(facingNpc) != null && actionMenu == null
                            && GameController.script.findNpc(facingNpc).hp > 0) {
                        if (GameController.script.findNpc(facingNpc).script != null) {
                            ScriptEngine.loadScript(mainPak, GameController.script.findNpc(facingNpc).script);
                        }
                        ScriptEngine.state = 1;
                    }
                }
                break;
            case 6:
                return;
            case 7:
                characterMenu.setActive(true);
                openCharacterMenu();
                return;
            default:
                break;
        }
    }

    private void handleTitleKey(int key) {
        switch (screenState) {
            case 6:
                if (key != 3 && key != Canvas.KEY_NUM4) {
                    if (key != 4 && key != Canvas.KEY_NUM6) {
                        if (GameController.isConfirmKey(key)) {
                            selectTitleMenu(menuIndex);
                        }
                        break;
                    }
                    menuIndex++;
                    if (menuIndex > 6) {
                        menuIndex = 0;
                        return;
                    }
                    break;
                }
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 6;
                    return;
                }
                break;
            case 80:
                System.out.println("S");
                if (splashY > 160) {
                    screenState = 6;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void selectTitleMenu(int choice) {
        switch (screenState) {
            case 6:
                switch (choice) {
                    case 0:
                        screenState = 16;
                        beginGame(false, 0);
                        return;
                    case 1:
                        returnState = 6;
                        openSlotMenu();
                        return;
                    case 2:
                    case 3:
                        helpPanel = new ScrollingText(GameText.infoTexts[choice - 2], 180, 260);
                        screenState = 36;
                        return;
                    case 4:
                        returnState = 6;
                        screenState = 33;
                        return;
                    case 5:
                        screenState = 90;
                        return;
                    case 6:
                        screenState = 91;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void handleTextDialogKey(int key) {
        if (GameController.isConfirmKey(key)) {
            if (!dialogWait) {
                dialogWait = true;
                if (dialogLines.length - dialogPage >= 2) {
                    dialogPhase = 2;
                    return;
                }
                dialogPhase = 1;
                return;
            }
            dialogWait = false;
            dialogPage += 2;
            dialogPhase = 0;
            dialogChar = 0;
            if (dialogPage >= dialogLines.length) {
                returnState = 8;
                ScriptEngine.state = 1;
                screenState = 18;
            }
        }
    }

    private void handleBattleDialogKey(int key) {
        if (!GameController.isConfirmKey(key)) {
            return;
        }
        if (!dialogWait) {
            dialogWait = true;
            if (dialogLines.length - dialogPage >= 2) {
                dialogPhase = 2;
                return;
            }
            dialogPhase = 1;
            return;
        }
        dialogWait = false;
        dialogPage += 2;
        dialogPhase = 0;
        dialogChar = 0;
        if (dialogPage >= dialogLines.length) {
            returnState = 9;
            ScriptEngine.state = 1;
            screenState = 15;
            battleActive = true;
            if (partyOrder[0] != -1) {
                openActionMenu();
            }
        }
    }

    private static void handleVolumeKey(int key) {
        if (key != 3 && key != Canvas.KEY_NUM4 && key != 2 && key != Canvas.KEY_NUM8) {
            if (key == 4 || key == Canvas.KEY_NUM6 || key == 1 || key == Canvas.KEY_NUM2) {
                GameController.music.volumeUp();
                GameController.music.applyVolume();
            }
        } else {
            GameController.music.volumeDown();
            GameController.music.applyVolume();
        }
        if (key == 6 || key == 7 || key == -11 || key == 5 || key == Canvas.KEY_NUM5) {
            screenState = 6;
        }
    }

    private static int getSkillCost(int skill) {
        return skillTable.mpCosts[skill];
    }

    private static int calcSkillPower(int skill, int role) {
        // powers above 10000 are a percentage of the role's attack
        if (skillTable.powers[skill] > 10000) {
            return roleAttack[role] * (skillTable.powers[skill] - 10000) / 100;
        }
        if (skillTable.growthPercents[skill] == 0) {
            return skillTable.powers[skill];
        }
        long power = skillTable.powers[skill] * (100 + skillTable.growthPercents[skill]) / 100;
        for (int level = 0; level < roleLevel[role] - 2; level++) {
            power = power * (100 + skillTable.growthPercents[skill]) / 100L;
        }
        long result;
        if (roleLevel[role] - 1 == 0) {
            result = skillTable.powers[skill];
        } else {
            result = power;
        }
        return (int) (result + skillTable.growthBonuses[skill] * (roleLevel[role] - 1));
    }

    private void closeMessage() {
        if (skillMenu != null) {
            skillMenu.focus();
            skillMenu.active = true;
        }
        textMenu = null;
        messageElapsed = 0;
        if (showLoading) {
            screenState = 16;
        }
        ScriptEngine.state = 1;
        System.gc();
        if (returnState == 111) {
            screenState = 111;
            itemOptionMenu.focus();
            return;
        }
        if (returnState == 112) {
            if (shopMode == 0) {
                screenState = 112;
                itemListMenu.focus();
                return;
            }
            itemListMenu = null;
            screenState = 109;
            openShopList();
            return;
        }
        screenState = returnState;
    }

    public final void readSaveSummary(int slot) {
        try {
            if (RecordStoreUtil.countRecords(new StringBuffer().append("sd2_").append(slot).toString()) <= 0) {
                slotDescs[slot] = new StringBuffer().append(slotLabels[slot]).append("  ").append("\u6ca1\u6709\u5b58\u6863").toString();
                return;
            }
            byte[] data = RecordStoreUtil.loadRecord(new StringBuffer().append("sd2_").append(slot).toString(), 1);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            short variableCount = in.readShort();
            for (int i = 0; i < variableCount; i++) {
                in.readUTF();
                in.readInt();
            }
            in.readShort();
            in.readShort();
            in.readShort();
            in.readShort();
            in.readShort();
            in.readShort();
            in.readByte();
            byte itemIdCount = in.readByte();
            for (int i = 0; i < itemIdCount; i++) {
                in.readInt();
            }
            in.read(new byte[in.readByte()]);
            in.read(new byte[in.readByte()]);
            in.readInt();
            for (int i = 0; i < itemCounts.length; i++) {
                in.readInt();
            }
            for (int role = 0; role < 4; role++) {
                for (int i = 0; i < 5; i++) {
                    in.readByte();
                }
                for (int i = 0; i < 20; i++) {
                    in.readByte();
                }
                for (int i = 0; i < 20; i++) {
                    in.readByte();
                }
                roleOrder[role] = in.readByte();
                in.readByte();
                slotExp[role] = in.readLong();
                in.readLong();
                in.readLong();
                slotLevels[role] = in.readByte();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                for (int i = 0; i < 16; i++) {
                    in.readShort();
                }
            }
            in.readInt();
            in.readInt();
            in.readInt();
            for (int i = 0; i < flagsB.length; i++) {
                in.readBoolean();
            }
            String title = in.readUTF();
            slotDescs[slot] = new StringBuffer().append(slotLabels[slot]).append(" ").append(title).toString();
            in.readInt();
            in.readByte();
            in.readByte();
            in.readBoolean();
            in.readBoolean();
            in.readInt();
            in.close();
            stream.close();
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            GameController.log("\u8bfb\u53d6\u5b58\u6863\u51fa\u9519");
        }
    }

    public final void keyReleased(int keyCode) {
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        sidestepChosen = false;
        if (screenState == 18) {
            GameController.playerWalking = false;
        }
    }

    private void exitBattle() {
        resetBattleState();
        if (GameController.script.findNpc(facingNpc).moving) {
            if (GameController.script.findNpc(facingNpc).direction == GameController.player.direction) {
                GameController.script.findNpc(facingNpc).setDirection(GameController.player.direction);
            } else {
                GameController.script.findNpc(facingNpc).setDirection(GameController.player.direction);
            }
        }
        ScriptEngine.state = 0;
        screenState = 18;
    }

    public static void recountItems() {
        for (int i = 0; i < freeItemCounts.length; i++) {
            freeItemCounts[i] = itemCounts[i];
        }
        for (int role = 0; role < 4; role++) {
            for (int i = 0; i < 5; i++) {
                if (roleEquip[role][i] >= 0 && roleEquip[role][i] <= 63) {
                    freeItemCounts[roleEquip[role][i]]--;
                }
            }
        }
    }

    public final void onCommand(Object source, int type, int index) {
        menuSwitch:
        switch (type) {
            case 0:
                if (source == shopMenu) {
                    switch (index) {
                        case 0:
                            shopMode = 0;
                            openShopList();
                            break menuSwitch;
                        case 1:
                            shopMode = 1;
                            openShopList();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (source == itemListMenu) {
                    selectedItem = itemListMenu.getSelectedIndex();
                    openItemOptions();
                    return;
                }
                if (source == itemOptionMenu) {
                    switch (index) {
                        case 0:
                            itemOptionMenu = null;
                            screenState = 112;
                            if (shopMode == 0) {
                                if (gold - shopPrices[selectedItem] < 0) {
                                    GameController.script.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, false);
                                    break menuSwitch;
                                }
                                if (itemCounts[shopItemIds[selectedItem]] >= 99) {
                                    GameController.script.showMessage("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                                    break menuSwitch;
                                }
                                gold -= shopPrices[selectedItem];
                                ScriptEngine.setVariable("money", gold);
                                GameController.script.addItem(shopItemIds[selectedItem], false);
                                GameController.script.showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 0, false);
                                break menuSwitch;
                            }
                            gold += shopPrices[selectedItem];
                            ScriptEngine.setVariable("money", gold);
                            itemCounts[shopItemIds[selectedItem]]--;
                            GameController.script.showMessage("\u5356\u51fa\u6210\u529f\uff01", 0, false);
                            break menuSwitch;
                        case 1: {
                            String description = itemTable.descriptions[shopItemIds[selectedItem]];
                            GameController.script.showMessage(description, 0, false);
                            break menuSwitch;
                        }
                        case 2:
                            itemOptionMenu = null;
                            itemListMenu.focus();
                            screenState = 112;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (source == popupMenu) {
                    if (index == 0) {
                        screenState = popupReturnState;
                        battleActive = true;
                        popupMenu = null;
                        System.gc();
                        if (resultShown) {
                            if (resultMenu != null) {
                                resultMenu.focus();
                                return;
                            }
                            break;
                        }
                        if (screenState == 23 && enemyTarget < 0) {
                            skillMenu.focus();
                            return;
                        }
                        if (screenState == 15 && actionMenu != null && enemyTarget < 0) {
                            actionMenu.focus();
                            return;
                        }
                    }
                    break;
                }
                if (source == slotMenu) {
                    if (hasSave(index)) {
                        screenState = 16;
                        slotMenu = null;
                        beginGame(true, index);
                        return;
                    }
                    break;
                }
                if (source == actionMenu) {
                    switch (index) {
                        case 0:
                            actionMenu.highlightEnabled = false;
                            selectFirstEnemy();
                            return;
                        case 1:
                            openSkillMenu(partyOrder[0], 1);
                            return;
                        case 2:
                            defendingRole = partyOrder[0];
                            decayPartyBuffs(defendingRole);
                            popPartyQueue();
                            clearFightMenus();
                            battleActive = true;
                            break;
                        case 3:
                            CharacterMenu.screen = 3;
                            characterMenu.itemScroll = 0;
                            characterMenu.itemCursor = 0;
                            characterMenu.setActive(true);
                            return;
                        case 4:
                            if (Math.abs(GameController.random.nextInt() % 100) > 50 && escapeAllowed) {
                                closeMessage();
                                clampRoleHp();
                                resetBattleState();
                                stepCount = 0;
                                System.gc();
                                screenState = 18;
                                break;
                            }
                            battleActive = true;
                            GameController.script.showMessage("\u64a4\u9000\u5931\u8d25\uff01", 1000, false);
                            decayPartyBuffs(partyOrder[0]);
                            popPartyQueue();
                            clearFightMenus();
                            ScriptEngine.state = 1;
                            screenState = 15;
                            break;
                        default:
                            break menuSwitch;
                    }
                    nextTurn();
                }
                break;
            default:
                break;
        }
    }

    public final void useItem() {
        byte itemId = CharacterMenu.itemList[characterMenu.itemCursor + characterMenu.itemScroll];
        byte roleIndex = GameController.targetMenu.selectedIndex;
        boolean roleDead = ((Actor) party.elementAt(roleIndex)).dead;
        itemUsable = true;
        if (itemId >= 0) {
            short itemType = itemTable.typeValues[itemId];
            // a fallen role can only take revive items
            if (roleDead && (itemType != 16 && itemType != 17)) {
                GameController.script.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
                return;
            }
            if (itemType >= 5 && itemType <= 19) {
                if (itemType == 5) {
                    restoreHp(roleIndex, itemId);
                } else if (itemType == 6) {
                    restoreMp(roleIndex, itemId);
                } else if (itemType == 7) {
                    restoreHp(roleIndex, itemId);
                    restoreMp(roleIndex, itemId);
                } else if (itemType >= 8 && itemType <= 10) {
                    applyBuffItem(roleIndex, itemId, itemType - 7);
                } else if (itemType >= 11 && itemType <= 15) {
                    applyBoostItem(roleIndex, itemId, itemType - 10);
                } else if (itemType == 16 || itemType == 17) {
                    reviveRole(roleIndex, itemType - 15);
                }
                if (itemUsable) {
                    if (--itemCounts[itemId] <= 0) {
                        itemCounts[itemId] = 0;
                        inventorySlots[characterMenu.itemCursor + characterMenu.itemScroll] = -1;
                    }
                    characterMenu.refreshItemList();
                }
            }
        }
        if (itemUsable && battleState == -1) {
            screenState = 15;
            actionMenu.focus();
            characterMenu.setActive(false);
            CharacterMenu.screen = 0;
            decayPartyBuffs(partyOrder[0]);
            popPartyQueue();
            clearFightMenus();
            battleActive = true;
            screenState = 15;
            if (partyOrder != null && partyAnimStates != null && partyAnimStates[partyOrder[0]].turnDamage > 0) {
                startAction(38);
            }
            nextTurn();
        }
    }

    private void handleCharacterMenuKey(int key) {
        if (characterMenu.active) {
            characterMenu.handleKey(key);
            return;
        }
    }

    private static void openCharacterMenu() {
        returnState = 18;
        screenState = 7;
    }

    private void openSlotMenu() {
        for (int slot = 0; slot < 20; slot++) {
            readSaveSummary(slot);
        }
        if (returnState == 6) {
            slotMenu = new BattleMenu(slotDescs, 0, 0, 5, 1, 200);
        } else {
            slotMenu = new BattleMenu(slotDescs, 0, 0, 5, 1, 150);
        }
        slotMenu.showBackground = false;
        slotMenu.centered = true;
        slotMenu.centerVertically();
        slotMenu.centerHorizontally();
        slotMenu.focus();
        screenState = 35;
    }

    private void restoreHp(int roleIndex, int item) {
        Actor actor = (Actor) party.elementAt(roleIndex);
        if (actor.dead && skillId != -1 && skillTable.targetTypes[skillId] != 2) {
            itemUsable = false;
            GameController.script.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int role = actor.kind;
        roleHp[role] += itemTable.hpValues[item];
        if (roleHp[role] > roleMaxHp[role]) {
            roleHp[role] = roleMaxHp[role];
        }
    }

    private static void restoreMp(int roleIndex, int item) {
        Actor actor = (Actor) party.elementAt(roleIndex);
        if (actor.dead) {
            itemUsable = false;
            GameController.script.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int role = actor.kind;
        roleMp[role] += itemTable.mpValues[item];
        if (roleMp[role] > roleMaxMp[role]) {
            roleMp[role] = roleMaxMp[role];
        }
    }

    private void applyBuffItem(int roleIndex, int item, int kind) {
        Actor actor = (Actor) party.elementAt(roleIndex);
        if (battleState != 0 && !actor.dead) {
            int role = actor.kind;
            if (kind == 1) {
                atkBuffTurns[role] = itemTable.turnValues[item];
                if (roleIndex == partyOrder[0]) {
                    atkBuffTurns[role]++;
                }
                roleAttack[role] = roleBaseAtk[role];
                roleAttack[role] += roleAttack[role] * itemTable.attackValues[item] / 100;
            }
            if (kind == 2) {
                defBuffTurns[role] = itemTable.turnValues[item];
                roleDefense[role] = roleBaseDef[role];
                roleDefense[role] += roleDefense[role] * itemTable.defenseValues[item] / 100;
            }
            if (kind == 3) {
                spdBuffTurns[role] = itemTable.turnValues[item];
                roleSpeed[role] = roleBaseSpd[role];
                roleSpeed[role] += itemTable.speedValues[item];
            }
            return;
        }
        itemUsable = false;
        GameController.script.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
    }

    private static void applyBoostItem(int roleIndex, int item, int kind) {
        if (battleState == -1) {
            itemUsable = false;
            GameController.script.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int role = ((Actor) party.elementAt(roleIndex)).kind;
        if (kind == 1) {
            roleMaxHp[role] += itemTable.hpValues[item];
            return;
        }
        if (kind == 2) {
            roleMaxMp[role] += itemTable.mpValues[item];
            return;
        }
        if (kind == 3) {
            roleAttack[role] += itemTable.attackValues[item];
            return;
        }
        if (kind == 4) {
            roleDefense[role] += itemTable.defenseValues[item];
            return;
        }
        if (kind == 5) {
            roleSpeed[role] += itemTable.speedValues[item];
        }
    }

    private void reviveRole(int roleIndex, int mode) {
        System.out.println("\u590d\u6d3b");
        if (((Actor) party.elementAt(roleIndex)).dead) {
            int role = ((Actor) party.elementAt(roleIndex)).kind;
            ((Actor) party.elementAt(roleIndex)).dead = false;
            partyAlive[0]++;
            int start = 0;
            for (int slot = 1; slot < partyAlive[0] + 1; slot++) {
                for (int i = start; i < party.size(); i++) {
                    if (!((Actor) party.elementAt(i)).dead) {
                        partyAlive[slot] = i;
                        start = i + 1;
                        break;
                    }
                }
            }
            if (mode != 1) {
                if (mode == 2) {
                    roleHp[role] = roleMaxHp[role];
                }
                return;
            }
            roleHp[role] += roleMaxHp[role] * 3 / 20;
        } else if (mode != 3) {
            itemUsable = false;
            GameController.script.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
        }
    }

    private void calcAttack(int side) {
        if (side == 1) {
            defenseRoll = roleDefense[partyRoles[partyTarget].kind] * (95 + GameController.random.nextInt() % 6) / 100;
            if (partyTarget == defendingRole) {
                defenseRoll += defenseRoll / 4;
            }
            if (enemySkillActive) {
                if (enemySelfHeal) {
                    partyDamage = enemyHealAmount;
                } else {
                    skillBasePower = skillTable.powers[skillId];
                    partyDamage = skillBasePower + GameController.random.nextInt() % 11;
                }
            } else {
                enemyAttackRoll = enemyRoles[enemyOrder[0]].atkPower * (100 + GameController.random.nextInt() % 10) / 100;
                partyDamage = enemyAttackRoll - defenseRoll;
            }
            if (partyDamage <= 0) {
                partyDamage = (GameController.random.nextInt() >>> 1) % 10 + 1;
            }
            defendingRole = -1;
            return;
        }
        if (partySkillActive) {
            enemyDamage = calcSkillPower(skillId, partyRoles[partyOrder[0]].kind) * (100 + GameController.random.nextInt() % 5) / 100;
        } else {
            attackRoll = roleAttack[partyRoles[partyOrder[0]].kind] * (100 + GameController.random.nextInt() % 10) / 100;
            enemyDefenseRoll = enemyRoles[enemyTarget].defense * (95 + GameController.random.nextInt() % 6) / 100;
            enemyDamage = attackRoll - enemyDefenseRoll;
            if (enemyDamage <= 0) {
                enemyDamage = (GameController.random.nextInt() >>> 1) % 10 + 1;
            }
        }
        pendingDamage = enemyDamage;
    }

    private void prepareSkill(int skill, boolean onParty) {
        int side = 0;
        if (onParty) {
            enemyDamage = calcSkillPower(skill, partyRoles[partyOrder[0]].kind) * (100 + GameController.random.nextInt() % 5) / 100;
            if (skillTable.targetTypes[skill] == 2) {
                enemyDamage = roleMaxHp[partyRoles[enemyTarget].kind] * 3 / 20;
            }
        } else {
            if (enemySkillActive) {
                side = 1;
            }
            calcAttack(side);
        }
        battleAnim = new SpriteAnimation("/", skillTable.animationNames[skillId]);
        animStep = 0;
        effectStartFrame = skillTable.effectFrames[skillId];
    }

    private static Actor findNpcByKind(int roleId) {
        for (int i = 0; i < ScriptEngine.npcs.size(); i++) {
            if (((Actor) ScriptEngine.npcs.elementAt(i)).kind == roleId) {
                return (Actor) ScriptEngine.npcs.elementAt(i);
            }
        }
        return null;
    }

    public final void openChoiceMenu() {
        String[] labels = new String[choiceCount];
        for (int i = 0; i < choiceCount; i++) {
            labels[i] = choiceLabels[i];
        }
        choiceMenu = new BattleMenu(labels, 0, 100, choiceCount, 1, 100);
        choiceMenu.centerHorizontally();
        choiceMenu.centered = true;
        screenState = 106;
    }

    private void decayPartyBuffs(int roleIndex) {
        if (roleIndex == -1) {
            roleIndex = 0;
        }
        int role = ((Actor) party.elementAt(roleIndex)).kind;
        if (atkBuffTurns[role] > 0) {
            atkBuffTurns[role]--;
            if (atkBuffTurns[role] == 0) {
                roleAttack[role] = roleBaseAtk[role];
            }
        }
        if (defBuffTurns[role] > 0) {
            defBuffTurns[role]--;
            if (defBuffTurns[role] == 0) {
                roleDefense[role] = roleBaseDef[role];
            }
        }
        if (spdBuffTurns[role] > 0) {
            spdBuffTurns[role]--;
            if (spdBuffTurns[role] == 0) {
                roleSpeed[role] = roleBaseSpd[role];
            }
        }
    }

    private void decayEnemyBuffs(int index) {
        if (enemyAnimStates[index].atkBuffTurns > 0) {
            enemyAnimStates[index].atkBuffTurns--;
            if (enemyAnimStates[index].atkBuffTurns == 0) {
                enemyRoles[index].atkPower = enemyAnimStates[index].baseAttack;
            }
        }
        if (enemyAnimStates[index].defBuffTurns > 0) {
            enemyAnimStates[index].defBuffTurns--;
            if (enemyAnimStates[index].defBuffTurns == 0) {
                enemyRoles[index].defense = enemyAnimStates[index].baseDefense;
            }
        }
        if (enemyAnimStates[index].spdBuffTurns > 0) {
            enemyAnimStates[index].spdBuffTurns--;
            if (enemyAnimStates[index].spdBuffTurns == 0) {
                enemyRoles[index].speed = enemyAnimStates[index].baseSpeed;
            }
        }
    }

    public final void startAction(int action) {
        battleAction = action;
        actionFrame = 0;
        battleActive = true;
        switch (action) {
            case 25:
                allTargets = false;
                partyAttacking = true;
                calcAttack(0);
                actionKind = 1;
                return;
            case 26:
                enemyHurt = false;
                partyAttacking = false;
                multiTarget = false;
                clearFightMenus();
                for (int i = 0; i < partyRoles.length; i++) {
                    partyRoles[i].flashing = false;
                }
                screenState = 15;
                enemyAttacking = true;
                partyTarget = partyAlive[Math.abs(GameController.random.nextInt() % partyAlive[0]) + 1];
                calcAttack(1);
                actionKind = 1;
                return;
            case 27:
                partyHurt = true;
                return;
            case 28:
                enemyHurt = true;
                return;
            case 30:
                attackRaised = true;
                partySkillActive = true;
                return;
            case 31:
                attackRaised = true;
                skillId = ScriptEngine.battleInfo.enemySkillIds[enemyOrder[0]];
                multiTarget = false;
                if (skillTable.scopes[skillId] == 2) {
                    multiTarget = true;
                }
                enemySkillActive = true;
                clearFightMenus();
                screenState = 15;
                for (int i = 0; i < partyRoles.length; i++) {
                    partyRoles[i].flashing = false;
                }
                partyTarget = partyAlive[Math.abs(GameController.random.nextInt() % partyAlive[0]) + 1];
                prepareSkill(skillId, false);
                return;
            case 38:
                partyHurt = true;
                partyTarget = partyOrder[0];
                partyDamage = partyAnimStates[partyOrder[0]].turnDamage + GameController.random.nextInt() % 6;
                if (partyDamage <= 0) {
                    partyDamage = 1;
                    return;
                }
                break;
            case 39:
                enemyHurt = true;
                enemyTarget = enemyOrder[0];
                enemyDamage = enemyAnimStates[enemyOrder[0]].turnDamage;
                break;
            default:
                break;
        }
    }

    private void advanceTurnGauge() {
        while (true) {
            sortActionQueue();
            if (actionQueue[2][0] >= 100) {
                if (actionQueue[0][0] < 3) {
                    if (partyRoles[actionQueue[0][0]].dead) {
                        actionQueue[2][0] = 0;
                        continue;
                    }
                } else if (enemyRoles[actionQueue[0][0] - 3].dead) {
                    actionQueue[2][0] = 0;
                    continue;
                }
                actionQueue[2][0] -= 100;
                return;
            }
            for (int i = 0; i < actionQueue[0].length; i++) {
                if (actionQueue[0][i] < 3) {
                    if (partyRoles[actionQueue[0][i]].dead) {
                        actionQueue[2][i] = 0;
                        continue;
                    }
                } else if (enemyRoles[actionQueue[0][i] - 3].dead) {
                    actionQueue[2][i] = 0;
                    continue;
                }
                actionQueue[2][i] += actionQueue[1][i];
            }
        }
    }

    private void buildActionQueue() {
        if (partyRoles != null && enemyRoles != null) {
            int partyCount = partyRoles.length;
            int enemyCount = enemyRoles.length;
            int total = partyCount + enemyCount;
            actionQueue[0] = new int[total];
            actionQueue[1] = new int[total];
            actionQueue[2] = new int[total];
            int slot = 0;
            for (int i = 0; i < partyCount; i++) {
                actionQueue[0][slot] = i;
                actionQueue[2][slot] = 0;
                actionQueue[1][slot++] = roleSpeed[partyRoles[i].kind];
            }
            for (int i = 0; i < enemyCount; i++) {
                actionQueue[0][slot] = i + 3;
                actionQueue[2][slot] = 0;
                actionQueue[1][slot++] = enemyRoles[i].speed;
            }
            advanceTurnGauge();
            tickTurn();
        }
    }

    private void tickTurn() {
        if (maxTurns > 0 && turnCounter == maxTurns && partyAlive[0] > 0) {
            finishAction(32);
        }
        if (turnCounter == scriptTurn) {
            ScriptEngine.loadScript(mainPak, turnScript);
        }
        turnCounter++;
    }

    private void nextTurn() {
        if (partyRoles != null && enemyRoles != null) {
            stepQueue();
            if (actionQueue[0][0] <= 2) {
                partyOrder[0] = actionQueue[0][0];
                enemyQueueEnd = -1;
                partyQueueEnd = 0;
                return;
            }
            enemyOrder[0] = actionQueue[0][0] - 3;
            enemyQueueEnd = 0;
            partyQueueEnd = -1;
        }
    }

    private void stepQueue() {
        advanceQueue();
    }

    private static void sortActionQueue() {
        for (int i = 0; i < actionQueue[2].length - 1; i++) {
            for (int j = i + 1; j < actionQueue[2].length; j++) {
                if (actionQueue[2][i] < actionQueue[2][j]) {
                    int slot = actionQueue[0][i];
                    int speed = actionQueue[1][i];
                    int gauge = actionQueue[2][i];
                    actionQueue[0][i] = actionQueue[0][j];
                    actionQueue[1][i] = actionQueue[1][j];
                    actionQueue[2][i] = actionQueue[2][j];
                    actionQueue[0][j] = slot;
                    actionQueue[1][j] = speed;
                    actionQueue[2][j] = gauge;
                }
            }
        }
    }

    private void advanceQueue() {
        advanceTurnGauge();
        queueIndex++;
        if (queueIndex == actionQueue[0].length) {
            tickTurn();
            queueIndex = 0;
        }
    }

    private static void loadTargetPointer() {
        if (targetPointer == null) {
            targetPointer = ImageLoader.loadImage("/main/fa.png");
        }
    }

    private void updateBattle() {
        if (enemyQueueEnd >= 0 && partyQueueEnd == -1 && battleAction != 28 && battleAction != 25 && battleAction != 30
                && battleAction != 31 && battleAction != 26 && battleAction != 27 && battleAction != 38
                && battleAction != 39) {
            if (enemyTarget != -1) {
                clearTargetHighlight(targetsParty);
            }
            int roll = (GameController.random.nextInt() >>> 1) % 100;
            enemySelfHeal = false;
            if (bossFight && ScriptEngine.battleInfo.enemySkillIds[enemyOrder[0]] >= 0
                    && roll < ScriptEngine.battleInfo.enemySkillChances[enemyOrder[0]]) {
                System.out.println("\u5982\u679cBoss\u6280\u80fdID\u53f7\u4e0d\u4e3a0\uff0c\u5e76\u4e14\u968f\u673a\u6570\u6ee1\u8db3\u6761\u4ef6,Boss\u91ca\u653e\u6280\u80fd");
                skillId = ScriptEngine.battleInfo.enemySkillIds[enemyOrder[0]];
                startAction(31);
            } else {
                startAction(26);
            }
            decayEnemyBuffs(enemyOrder[0]);
        }
        if (partyOrder != null && partyOrder[0] >= 0 && battleAction != 28 && battleAction != 25 && battleAction != 30
                && battleAction != 31 && battleAction != 26 && battleAction != 27 && battleAction != 38
                && battleAction != 39) {
            partyRoles[partyOrder[0]].flashing = true;
            if (!escapeAllowed && scriptStep == 0 && !battleIntroScript.equals("")) {
                scriptStep = 1;
                ScriptEngine.loadScript(mainPak, battleIntroScript);
            } else if (actionMenu == null) {
                openActionMenu();
            }
        }
        actionFrame++;
        switch (battleAction) {
            case 24:
                if (actionFrame == 10) {
                    for (int i = 0; i < party.size(); i++) {
                        Actor member = (Actor) party.elementAt(i);
                        releaseCachedImage(member.animName);
                        member.anim = null;
                    }
                    loadTargetPointer();
                }
                if (actionFrame == 11) {
                    for (int role = 0; role < 4; role++) {
                        roleBaseAtk[role] = roleAttack[role];
                        roleBaseDef[role] = roleDefense[role];
                        roleBaseSpd[role] = roleSpeed[role];
                    }
                    int enemyCount = 0;
                    int bossCount = 0;
                    Actor[] bosses = new Actor[3];
                    if (battleEnemyIds[0] == 0) {
                        bosses[0] = GameController.script.findNpc(facingNpc);
                    } else {
                        System.out.println(new StringBuffer().append("\u7b2c\u4e00\u4e2aBOSS = ")
                                .append(ScriptEngine.battleInfo.enemyIds[0]).toString());
                        bosses[0] = findNpcByKind(ScriptEngine.battleInfo.enemyIds[0]);
                        if (ScriptEngine.battleInfo.enemyIds[1] != -1) {
                            System.out.println(new StringBuffer().append("\u7b2c\u4e8c\u4e2aBOSS = ")
                                    .append(ScriptEngine.battleInfo.enemyIds[1]).toString());
                            bosses[1] = findNpcByKind(ScriptEngine.battleInfo.enemyIds[1]);
                            bossCount++;
                        }
                        if (ScriptEngine.battleInfo.enemyIds[2] != -1) {
                            bosses[2] = findNpcByKind(ScriptEngine.battleInfo.enemyIds[2]);
                            System.out.println(new StringBuffer().append("\u7b2c\u4e09\u4e2aBOSS = ")
                                    .append(ScriptEngine.battleInfo.enemyIds[2]).toString());
                            bossCount++;
                        }
                    }
                    if (bosses[0] != null && bossFight) {
                        System.out.println(new StringBuffer()
                                .append("\u6218\u6597\u524d\u5e9f\u8bdd\u4e00\u4e0b saying = ").append(bossFight).toString());
                        int total = bossCount + 1;
                        enemyRoles = new Actor[total];
                        enemyAnims = new SpriteAnimation[total];
                        for (int slot = 0; slot < total; slot++) {
                            if (bosses[slot] != null && bosses[slot].kind != -1) {
                                enemyRoles[enemyCount] = new Actor(bosses[slot].kind, slot);
                            } else {
                                enemyRoles[enemyCount] = new Actor(GameState.encounterEnemies[0], slot);
                            }
                            enemyRoles[enemyCount].maxHp = enemyRoles[enemyCount].hp;
                            String image = roleBattleAnims[enemyRoles[enemyCount].kind];
                            enemyAnims[enemyCount] = new SpriteAnimation("/", image);
                            enemyAnimStates[enemyCount] = new FrameCycler(enemyAnims[enemyCount]);
                            enemyCount++;
                        }
                    } else {
                        System.out.println(" \u4e0d\u662fBOSS\u6218");
                        int total = Math.abs(GameController.random.nextInt() % 3) + 1;
                        enemyRoles = new Actor[total];
                        enemyAnims = new SpriteAnimation[total];
                        for (int slot = 0; slot < total; slot++) {
                            int pick = Math.abs(GameController.random.nextInt() % GameState.encounterEnemies.length);
                            enemyRoles[enemyCount] = new Actor(GameState.encounterEnemies[pick], slot);
                            enemyRoles[enemyCount].maxHp = enemyRoles[enemyCount].hp;
                            String image = roleBattleAnims[enemyRoles[enemyCount].kind];
                            enemyAnims[enemyCount] = new SpriteAnimation("/", image);
                            enemyAnimStates[enemyCount] = new FrameCycler(enemyAnims[enemyCount]);
                            enemyCount++;
                        }
                    }
                    int size = party.size();
                    partyOrder = new int[size];
                    partyRoles = new Actor[size];
                    enemyOrder = new int[enemyRoles.length];
                    for (int i = 0; i < size; i++) {
                        partyRoles[i] = (Actor) party.elementAt(i);
                        partyOrder[i] = -1;
                        partyRoles[i].flashing = false;
                    }
                    partyAnims = new SpriteAnimation[size];
                    for (int i = 0; i < size; i++) {
                        partyAnims[i] = new SpriteAnimation("/", roleBattleAnims[((Actor) party.elementAt(i)).kind]);
                        partyAnimStates[i] = new FrameCycler(partyAnims[i]);
                    }
                    enemyStatus = new int[enemyRoles.length];
                    for (int i = 0; i < enemyRoles.length; i++) {
                        enemyOrder[i] = -1;
                        enemyStatus[i] = 0;
                        enemyRoles[i].flashing = false;
                    }
                    buildPartyAlive();
                    enemyAlive = new int[enemyRoles.length + 1];
                    for (int i = 0; i < enemyAlive.length; i++) {
                        if (i == 0) {
                            enemyAlive[i] = enemyRoles.length;
                        } else {
                            enemyAlive[i] = i - 1;
                        }
                    }
                }
                if (actionFrame > 11) {
                    finishAction(24);
                    return;
                }
                break;
            case 25: {
                int frames = partyAnims[partyOrder[0]].getFrameCount(actionKind);
                if (actionFrame >= frames) {
                    finishAction(25);
                    return;
                }
                break;
            }
            case 26: {
                int frames = enemyAnims[enemyOrder[0]].getFrameCount(actionKind);
                if (actionFrame >= frames) {
                    finishAction(26);
                    return;
                }
                break;
            }
            case 27: {
                int frames = partyAnims[partyTarget].getFrameCount(3);
                if (actionFrame >= frames) {
                    finishAction(27);
                    return;
                }
                break;
            }
            case 28:
                if (actionFrame >= 3) {
                    finishAction(28);
                    return;
                }
                break;
            case 29:
                finishAction(29);
                return;
            case 30: {
                int frames = partyAnims[partyOrder[0]].getFrameCount(skillTable.poses[skillId]);
                if (actionFrame > frames) {
                    finishAction(30);
                    return;
                }
                break;
            }
            case 31: {
                int frames = enemyAnims[enemyOrder[0]].getFrameCount(skillTable.poses[skillId]);
                if (actionFrame > frames) {
                    finishAction(31);
                    return;
                }
                break;
            }
            case 38: {
                int frames = partyAnims[partyTarget].getFrameCount(3);
                if (actionFrame >= frames) {
                    finishAction(38);
                    return;
                }
                break;
            }
            case 39:
                if (actionFrame >= 3) {
                    finishAction(39);
                }
                break;
            default:
                break;
        }
    }

    public final void buildPartyAlive() {
        partyAlive = new int[party.size() + 1];
        int next = 1;
        for (int i = 0; i < partyAlive.length; i++) {
            if (i == 0) {
                partyAlive[i] = 0;
            } else {
                partyAlive[i] = -1;
                if (!((Actor) party.elementAt(i - 1)).dead) {
                    partyAlive[0]++;
                    partyAlive[next] = i - 1;
                    next++;
                }
            }
        }
    }

    private static void clearMapImage() {
        TileMap.cacheImage = null;
        GameController.map.tileImages[0] = null;
    }

    private static void reloadMapImage() {
        TileMap.needBuffer = true;
        GameController.map.initCache();
        System.out.println(new StringBuffer().append(" MapInfo.mapImageFile").append(GameState.tileImageName).toString());
        GameController.map.tileImages[0] = TileMap.loadImage(mainPak, GameState.tileImageName);
    }

    private void finishAction(int action) {
        battleAction = -1;
        if (!partySkillActive) {
            actionFrame = 0;
        }
        switch (action) {
            case 24:
                busy = false;
                screenState = 15;
                GameController.music.playBattleMusic(!escapeAllowed);
                clearMapImage();
                break;
            case 25:
                partyAttacking = false;
                partyRoles[partyOrder[0]].clearKnockback();
                enemyRoles[enemyTarget].hp -= pendingDamage;
                if (enemyRoles[enemyTarget].hp < 0) {
                    enemyRoles[enemyTarget].hp = 0;
                }
                startAction(28);
                break;
            case 26:
                enemyAttacking = false;
                startAction(27);
                break;
            case 27: {
                attackRaised = false;
                if (enemyRoles[enemyOrder[0]].mp < 0) {
                    enemyRoles[enemyOrder[0]].mp = 0;
                }
                partyHurt = false;
                int victimRole = partyRoles[partyTarget].kind;
                if (enemySelfHeal) {
                    if (skillTable.scopes[skillId] == 2) {
                        for (int i = 0; i < enemyRoles.length; i++) {
                            if (!enemyRoles[i].dead) {
                                enemyRoles[i].hp += partyDamage;
                                if (enemyRoles[i].hp > enemyRoles[i].maxHp) {
                                    enemyRoles[i].hp = enemyRoles[i].maxHp;
                                }
                            }
                        }
                    } else {
                        enemyRoles[enemyOrder[0]].hp += partyDamage;
                        if (enemyRoles[enemyOrder[0]].hp > enemyRoles[enemyOrder[0]].maxHp) {
                            enemyRoles[enemyOrder[0]].hp = enemyRoles[enemyOrder[0]].maxHp;
                        }
                    }
                } else if (multiTarget) {
                    for (int i = 0; i < partyRoles.length; i++) {
                        if (!partyRoles[i].dead) {
                            int role = partyRoles[i].kind;
                            roleHp[role] -= partyDamage;
                            if (roleHp[role] < 0) {
                                roleHp[role] = 0;
                            }
                            applySkillBuffToRole(i);
                        }
                    }
                } else {
                    roleHp[partyRoles[partyTarget].kind] -= partyDamage;
                    if (roleHp[partyRoles[partyTarget].kind] < 0) {
                        roleHp[partyRoles[partyTarget].kind] = 0;
                    }
                    applySkillBuffToRole(partyTarget);
                }
                skillId = -1;
                for (int i = 0; i < partyRoles.length; i++) {
                    if (!partyRoles[i].dead) {
                        if (multiTarget) {
                            partyTarget = i;
                        }
                        if (roleHp[partyRoles[partyTarget].kind] <= 0) {
                            roleHp[partyRoles[partyTarget].kind] = 0;
                            partyRoles[partyTarget].dead = true;
                            partyAlive[0]--;
                            busy = true;
                            clearFightMenus();
                            busy = false;
                            if (partyAlive[0] <= 0) {
                                partyAlive[0] = 0;
                                finishAction(32);
                                return;
                            }
                            int queuePos = -1;
                            for (int j = 0; j <= partyQueueEnd; j++) {
                                if (partyOrder[j] == partyTarget) {
                                    queuePos = j;
                                    break;
                                }
                            }
                            if (queuePos >= 0) {
                                for (int j = queuePos; j < partyQueueEnd; j++) {
                                    partyOrder[j] = partyOrder[j + 1];
                                }
                            }
                            int alivePos = -1;
                            for (int j = 1; j <= partyAlive[0] + 1; j++) {
                                if (partyAlive[j] == partyTarget) {
                                    alivePos = j;
                                    break;
                                }
                            }
                            if (alivePos >= 0) {
                                for (int j = alivePos; j < partyAlive[0] + 1; j++) {
                                    partyAlive[j] = partyAlive[j + 1];
                                }
                            }
                            partyAlive[partyAlive[0] + 1] = -1;
                        }
                        if (!multiTarget) {
                            break;
                        }
                    }
                }
                if (roleHp[victimRole] >= 0) {
                    enemyRoles[enemyOrder[0]].flashing = false;
                    enemyStatus[enemyOrder[0]] = 0;
                    for (int i = 0; i < enemyQueueEnd; i++) {
                        enemyOrder[i] = enemyOrder[i + 1];
                    }
                }
                partyTarget = -1;
                busy = false;
                break;
            }
            case 28: {
                attackRaised = false;
                enemyHurt = false;
                skillHit = false;
                if (partySkillActive) {
                    partySkillActive = false;
                }
                boolean killed = false;
                Actor[] targets = enemyRoles;
                int target = enemyTarget;
                if (targetsParty) {
                    targets = partyRoles;
                    for (int i = 0; i < partyRoles.length; i++) {
                        if (!partyRoles[i].dead || skillTable.targetTypes[skillId] == 2) {
                            if (skillTable.scopes[skillId] == 1) {
                                i = enemyTarget;
                            }
                            int role = partyRoles[i].kind;
                            roleHp[role] += enemyDamage;
                            if (roleHp[role] > roleMaxHp[role]) {
                                roleHp[role] = roleMaxHp[role];
                            }
                            if (skillTable.scopes[skillId] == 1) {
                                break;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < enemyRoles.length; i++) {
                        if (!enemyRoles[i].dead) {
                            if (allTargets) {
                                enemyTarget = i;
                            }
                            if (skillId != -1 && skillTable.buffTypes[skillId] != 0) {
                                switch (skillTable.buffTypes[skillId]) {
                                    case 4:
                                        enemyAnimStates[enemyTarget].atkBuffTurns = skillTable.buffTurns[skillId];
                                        enemyAnimStates[enemyTarget].baseAttack = enemyRoles[enemyTarget].atkPower;
                                        enemyRoles[enemyTarget].atkPower += skillTable.buffAmounts[skillId];
                                        if (enemyAnimStates[enemyTarget].defBuffTurns != 0) {
                                            enemyAnimStates[enemyTarget].defBuffTurns = 0;
                                            enemyRoles[enemyTarget].defense = enemyAnimStates[enemyTarget].baseDefense;
                                        }
                                        if (enemyAnimStates[enemyTarget].spdBuffTurns != 0) {
                                            enemyAnimStates[enemyTarget].spdBuffTurns = 0;
                                            enemyRoles[enemyTarget].speed = enemyAnimStates[enemyTarget].baseSpeed;
                                        }
                                        break;
                                    case 5:
                                        enemyAnimStates[enemyTarget].defBuffTurns = skillTable.buffTurns[skillId];
                                        enemyAnimStates[enemyTarget].baseDefense = enemyRoles[enemyTarget].defense;
                                        enemyRoles[enemyTarget].defense += skillTable.buffAmounts[skillId];
                                        if (enemyAnimStates[enemyTarget].atkBuffTurns != 0) {
                                            enemyAnimStates[enemyTarget].atkBuffTurns = 0;
                                            enemyRoles[enemyTarget].atkPower = enemyAnimStates[enemyTarget].baseAttack;
                                        }
                                        if (enemyAnimStates[enemyTarget].spdBuffTurns != 0) {
                                            enemyAnimStates[enemyTarget].spdBuffTurns = 0;
                                            enemyRoles[enemyTarget].speed = enemyAnimStates[enemyTarget].baseSpeed;
                                        }
                                        break;
                                    case 6:
                                        enemyAnimStates[enemyTarget].spdBuffTurns = skillTable.buffTurns[skillId];
                                        enemyAnimStates[enemyTarget].baseSpeed = enemyRoles[enemyTarget].speed;
                                        enemyRoles[enemyTarget].speed += skillTable.buffAmounts[skillId];
                                        if (enemyAnimStates[enemyTarget].atkBuffTurns != 0) {
                                            enemyAnimStates[enemyTarget].atkBuffTurns = 0;
                                            enemyRoles[enemyTarget].atkPower = enemyAnimStates[enemyTarget].baseAttack;
                                        }
                                        if (enemyAnimStates[enemyTarget].defBuffTurns != 0) {
                                            enemyAnimStates[enemyTarget].defBuffTurns = 0;
                                            enemyRoles[enemyTarget].defense = enemyAnimStates[enemyTarget].baseDefense;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (enemyRoles[enemyTarget].hp <= 0) {
                                enemyRoles[enemyTarget].dead = true;
                                enemyAlive[0]--;
                                if (enemyAlive[0] <= 0) {
                                    finishAction(32);
                                    return;
                                }
                                int queuePos = -1;
                                for (int j = 0; j <= enemyQueueEnd; j++) {
                                    if (enemyOrder[j] == enemyTarget) {
                                        queuePos = j;
                                        break;
                                    }
                                }
                                if (queuePos >= 0) {
                                    for (int j = queuePos; j < enemyQueueEnd; j++) {
                                        enemyOrder[j] = enemyOrder[j + 1];
                                    }
                                }
                                int alivePos = -1;
                                for (int j = 1; j <= enemyAlive[0] + 1; j++) {
                                    if (enemyAlive[j] == enemyTarget) {
                                        alivePos = j;
                                        break;
                                    }
                                }
                                if (alivePos >= 0) {
                                    for (int j = alivePos; j < enemyAlive[0] + 1; j++) {
                                        enemyAlive[j] = enemyAlive[j + 1];
                                    }
                                }
                                enemyAlive[enemyAlive[0] + 1] = -1;
                                killed = true;
                            }
                            if (!allTargets) {
                                break;
                            }
                        }
                    }
                }
                skillId = -1;
                allTargets = false;
                if (targets[target].hp > 0 || killed) {
                    partyRoles[partyOrder[0]].flashing = false;
                    for (int i = 0; i < partyQueueEnd; i++) {
                        partyOrder[i] = partyOrder[i + 1];
                    }
                }
                enemyTarget = -1;
                targetsParty = false;
                busy = false;
                break;
            }
            case 29:
                partyHurt = false;
                enemyHurt = false;
                playerWon = true;
                escapeAllowed = true;
                if (partyAlive[0] > 0) {
                    if (battleEnemyIds[0] >= 0 && battleEndScript != null) {
                        if (bossFight) {
                            ScriptEngine.loadScript(mainPak, battleEndScript);
                        }
                        battleEnemyIds[0] = -1;
                    }
                    bossFight = false;
                    screenState = 18;
                    clampRoleHp();
                    resetBattleState();
                    stepCount = 0;
                    busy = false;
                    break;
                }
                battleEnemyIds[0] = -1;
                clampRoleHp();
                resetBattleState();
                stepCount = 0;
                screenState = 18;
                busy = false;
                ScriptEngine.loadScript(coPak, "/end.s");
                bossFight = false;
                break;
            case 30:
                partySkillActive = false;
                skillHit = true;
                if (skillTable.targetTypes[skillId] == 0) {
                    if (allTargets) {
                        for (int i = 0; i < enemyRoles.length; i++) {
                            enemyRoles[i].hp -= pendingDamage;
                            if (enemyRoles[i].hp < 0) {
                                enemyRoles[i].hp = 0;
                            }
                        }
                    } else {
                        enemyRoles[enemyTarget].hp -= pendingDamage;
                        if (enemyRoles[enemyTarget].hp < 0) {
                            enemyRoles[enemyTarget].hp = 0;
                        }
                    }
                }
                battleAction = 28;
                startAction(28);
                break;
            case 31:
                enemySkillActive = false;
                startAction(27);
                break;
            case 32:
                allTargets = false;
                partyHurt = false;
                enemyHurt = false;
                busy = true;
                battleActive = false;
                resultShown = true;
                if (partyAlive[0] > 0) {
                    int attackTotal = 0;
                    for (int i = 0; i < enemyRoles.length; i++) {
                        attackTotal += enemyRoles[i].atkPower;
                    }
                    int exp = attackTotal * (100 + Math.abs(GameController.random.nextInt()) % 20) / 100;
                    if (exp <= 0) {
                        exp = (GameController.random.nextInt() >>> 1) % 20;
                    }
                    if (fixedExp > 0) {
                        exp = fixedExp;
                    }
                    if (gameMode == 1) {
                        exp *= 2;
                    } else if (gameMode == 2) {
                        exp *= 4;
                    } else if (gameMode == 3) {
                        exp *= 5;
                    }
                    if (difficulty == 1) {
                        exp = exp * 3 / 2;
                    } else if (difficulty == 2) {
                        exp *= 2;
                    }
                    for (int i = 0; i < party.size(); i++) {
                        if (((Actor) party.elementAt(i)).dead) {
                            exp /= 2;
                            break;
                        }
                    }
                    int hpTotal = 0;
                    for (int i = 0; i < enemyRoles.length; i++) {
                        hpTotal += enemyRoles[i].maxHp / 5;
                    }
                    int money = hpTotal + Math.abs(GameController.random.nextInt()) % Math.max(1, hpTotal / 5);
                    addGold(money);
                    resultText = new StringBuffer();
                    int[][] drops = new int[GameState.dropEntryCount][2];
                    int dropCount = 0;
                    for (int i = 0; i < GameState.dropEntryCount; i++) {
                        if (Math.abs(GameController.random.nextInt()) % 100 < GameState.dropTable[i][1]) {
                            boolean found = false;
                            for (int j = 0; j < dropCount; j++) {
                                if (drops[j][0] == GameState.dropTable[i][0]) {
                                    drops[j][1]++;
                                    if (itemCounts[GameState.dropTable[i][0]] < 99) {
                                        itemCounts[GameState.dropTable[i][0]]++;
                                    }
                                    found = true;
                                }
                            }
                            if (!found) {
                                drops[dropCount][0] = GameState.dropTable[i][0];
                                drops[dropCount][1]++;
                                if (itemCounts[GameState.dropTable[i][0]] < 99) {
                                    itemCounts[GameState.dropTable[i][0]]++;
                                }
                                dropCount++;
                            }
                        }
                    }
                    for (int i = 0; i < GameState.dropEntryCount; i++) {
                        if (drops[i][1] > 0) {
                            resultText.append("\u5f97\u5230\uff1a").append(itemTable.names[drops[i][0]]).append("X")
                                    .append(drops[i][1]).append("\n");
                        }
                    }
                    resultText.append("\u5f97\u5230\u94dc\u94b1\uff1a").append(money).append("\n");
                    for (int i = 0; i < partyRoles.length; i++) {
                        resultText.append(partyRoles[i].displayName).append(" \u7ecf\u9a8c\uff1a").append(exp);
                        if (i < partyRoles.length - 1) {
                            resultText.append("\n");
                        }
                    }
                    resultLines = ImageUtil.wrapText(resultText.toString(), 160);
                    for (int role = 0; role < 4; role++) {
                        spdBuffTurns[role] = 0;
                        defBuffTurns[role] = 0;
                        atkBuffTurns[role] = 0;
                        roleAttack[role] = roleBaseAtk[role];
                        roleDefense[role] = roleBaseDef[role];
                        roleSpeed[role] = roleBaseSpd[role];
                    }
                    Vector levelUps = new Vector(10);
                    for (int i = 0; i < partyRoles.length; i++) {
                        int role = partyRoles[i].kind;
                        if (roleLevel[role] < 50) {
                            int oldLevel = roleLevel[role];
                            // experience is granted in chunks of 500 so several levels can be gained
                            for (int step = 0; step <= exp / 500; step++) {
                                if (step == exp / 500) {
                                    roleExp[role] += exp % 500;
                                } else {
                                    roleExp[role] += 500L;
                                }
                                if (roleExp[role] >= roleLevelExp[role] + expToNextLevel(role)) {
                                    roleLevelExp[role] = roleLevelExp[role] + expToNextLevel(role);
                                    GameController.script.levelUpRole(role);
                                }
                            }
                            String prefix = "";
                            if (oldLevel < roleLevel[role]) {
                                if (partyRoles.length > 1) {
                                    prefix = new StringBuffer().append(partyRoles[i].displayName).append(" ").toString();
                                }
                                levelUps.addElement(new StringBuffer().append(prefix).append("\u5347\u7ea7\u81f3\uff1a")
                                        .append(roleLevel[role]).toString());
                            }
                        }
                    }
                    resultTimer = 10;
                    if (levelUps.size() > 0) {
                        levelUpLines = new String[levelUps.size()];
                        for (int i = 0; i < levelUps.size(); i++) {
                            levelUpLines[i] = (String) levelUps.elementAt(i);
                        }
                        resultTimer = 20;
                    }
                } else {
                    playerWon = false;
                    resultTimer = 10;
                }
                busy = false;
                break;
            case 38:
                partyHurt = false;
                if (partyTarget >= 0) {
                    roleHp[partyRoles[partyTarget].kind] -= partyDamage;
                    if (roleHp[partyRoles[partyTarget].kind] <= 0) {
                        roleHp[partyRoles[partyTarget].kind] = 0;
                        partyRoles[partyTarget].dead = true;
                        partyAlive[0]--;
                        if (partyAlive[0] <= 0) {
                            partyAlive[0] = 0;
                            finishAction(32);
                        }
                    }
                    partyTarget = -1;
                }
                break;
            case 39:
                enemyHurt = false;
                if (enemyTarget >= 0) {
                    enemyRoles[enemyTarget].hp -= enemyDamage;
                    if (enemyRoles[enemyTarget].hp <= 0) {
                        enemyRoles[enemyTarget].hp = 0;
                        enemyRoles[enemyTarget].dead = true;
                        enemyAlive[0]--;
                        if (enemyAlive[0] <= 0) {
                            enemyAlive[0] = 0;
                            finishAction(32);
                        }
                    }
                    enemyTarget = -1;
                }
                break;
            default:
                break;
        }
        switch (action) {
            case 27:
            case 28:
                nextTurn();
                break;
            default:
                break;
        }
        if (action == 24) {
            buildActionQueue();
            if (actionQueue[0][0] <= 2) {
                partyOrder[0] = actionQueue[0][0];
                enemyQueueEnd = -1;
                partyQueueEnd = 0;
            } else {
                enemyOrder[0] = actionQueue[0][0] - 3;
                enemyQueueEnd = 0;
                partyQueueEnd = -1;
            }
        }
        System.gc();
    }

    private void applySkillBuffToRole(int index) {
        if (skillId != -1 && skillTable.buffTypes[skillId] != 0) {
            switch (skillTable.buffTypes[skillId]) {
                case 4:
                    atkBuffTurns[partyRoles[index].kind] = skillTable.buffTurns[skillId];
                    roleBaseAtk[partyRoles[index].kind] = roleAttack[partyRoles[index].kind];
                    roleAttack[partyRoles[index].kind] += skillTable.buffAmounts[skillId];
                    if (defBuffTurns[partyRoles[index].kind] != 0) {
                        defBuffTurns[partyRoles[index].kind] = 0;
                        roleDefense[partyRoles[index].kind] = roleBaseDef[partyRoles[index].kind];
                    }
                    if (spdBuffTurns[partyRoles[index].kind] != 0) {
                        spdBuffTurns[partyRoles[index].kind] = 0;
                        roleSpeed[partyRoles[index].kind] = roleBaseSpd[partyRoles[index].kind];
                        return;
                    }
                    break;
                case 5:
                    defBuffTurns[partyRoles[index].kind] = skillTable.buffTurns[skillId];
                    roleBaseDef[partyRoles[index].kind] = roleDefense[partyRoles[index].kind];
                    roleDefense[partyRoles[index].kind] += skillTable.buffAmounts[skillId];
                    if (atkBuffTurns[partyRoles[index].kind] != 0) {
                        atkBuffTurns[partyRoles[index].kind] = 0;
                        roleAttack[partyRoles[index].kind] = roleBaseAtk[partyRoles[index].kind];
                    }
                    if (spdBuffTurns[partyRoles[index].kind] != 0) {
                        spdBuffTurns[partyRoles[index].kind] = 0;
                        roleSpeed[partyRoles[index].kind] = roleBaseSpd[partyRoles[index].kind];
                        return;
                    }
                    break;
                case 6:
                    spdBuffTurns[partyRoles[index].kind] = skillTable.buffTurns[skillId];
                    roleBaseSpd[partyRoles[index].kind] = roleSpeed[partyRoles[index].kind];
                    roleSpeed[partyRoles[index].kind] += skillTable.buffAmounts[skillId];
                    if (atkBuffTurns[partyRoles[index].kind] != 0) {
                        atkBuffTurns[partyRoles[index].kind] = 0;
                        roleAttack[partyRoles[index].kind] = roleBaseAtk[partyRoles[index].kind];
                    }
                    if (defBuffTurns[partyRoles[index].kind] != 0) {
                        defBuffTurns[partyRoles[index].kind] = 0;
                        roleDefense[partyRoles[index].kind] = roleBaseDef[partyRoles[index].kind];
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void clearFightMenus() {
        skillMenu = null;
        actionMenu = null;
        System.gc();
    }

    public static void releaseCachedImage(String name) {
        int found = -1;
        for (int i = 0; i < cachedImageCount; i++) {
            if (name.compareTo(cachedImageNames[i]) == 0) {
                found = i;
                break;
            }
        }
        if (found != -1 && cachedImages[found] != null) {
            cachedImages[found] = null;
            System.gc();
        }
    }

    private void resetBattleState() {
        ScriptEngine.battleInfo.enemyIds[0] = -1;
        ScriptEngine.battleInfo.enemyIds[1] = -1;
        ScriptEngine.battleInfo.enemyIds[2] = -1;
        for (int i = 0; i < enemyRoles.length; i++) {
            releaseCachedImage(enemyRoles[i].animName);
        }
        GameController.playerWalking = false;
        resultShown = false;
        busy = false;
        battleIntroScript = null;
        targetPointer = null;
        for (int i = 0; i < partyAnims.length; i++) {
            partyAnims[i].release();
            partyAnims[i] = null;
        }
        for (int i = 0; i < enemyAnims.length; i++) {
            enemyAnims[i].release();
            enemyAnims[i] = null;
        }
        if (battleAnim != null) {
            battleAnim.release();
            battleAnim = null;
        }
        resultMenu = null;
        actionMenu = null;
        skillMenu = null;
        partyOrder = null;
        enemyOrder = null;
        enemyAlive = null;
        levelUpLines = null;
        enemyRoles = null;
        partyRoles = null;
        defendingRole = -1;
        partyQueueEnd = -1;
        enemyQueueEnd = -1;
        enemyTarget = -1;
        partyTarget = -1;
        turnCounter = 0;
        scriptTurn = -1;
        maxTurns = -1;
        battleState = 0;
        fixedExp = 0;
        skillId = -1;
        queueIndex = 0;
        battleEnemyIds[0] = -1;
        battleEnemyIds[1] = -1;
        battleEnemyIds[2] = -1;
        for (int i = 0; i < party.size(); i++) {
            ((Actor) party.elementAt(i)).anim = new SpriteAnimation("/", ((Actor) party.elementAt(i)).animName);
        }
        GameController.music.replayCurrent();
        ScriptEngine.state = 1;
        reloadMapImage();
        actionFrame = 0;
    }

    private static void clampRoleHp() {
        for (int i = 0; i < party.size(); i++) {
            int role = ((Actor) party.elementAt(i)).kind;
            if (roleHp[role] <= 0) {
                roleHp[role] = 0;
            }
        }
    }

    private void handleHeldKeys() {
        if (keyUp) {
            movePlayer(-1);
            return;
        }
        if (keyRight) {
            movePlayer(2);
            return;
        }
        if (keyLeft) {
            movePlayer(-2);
            return;
        }
        if (keyDown) {
            movePlayer(1);
        }
    }

    public final void paintFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (screenState != 22 && screenState != 10 && screenState != 9 || battleState != -1) {
            try {
                if (GameController.map != null && screenState != 16) {
                    GameController.map.paint(g, 0, 0);
                    int[] depths = new int[ScriptEngine.npcs.size()];
                    int[] order = new int[ScriptEngine.npcs.size()];
                    for (int i = 0; i < depths.length; i++) {
                        depths[i] = ((Actor) ScriptEngine.npcs.elementAt(i)).posY + ((Actor) ScriptEngine.npcs.elementAt(i)).baseY;
                        order[i] = i;
                    }
                    // sort actors by depth so nearer ones are drawn last
                    for (int i = 0; i < ScriptEngine.npcs.size() - 1; i++) {
                        int minDepth = depths[i];
                        int minIndex = order[i];
                        int minPos = i;
                        for (int j = i + 1; j < ScriptEngine.npcs.size(); j++) {
                            if (depths[j] < minDepth) {
                                minDepth = depths[j];
                                minIndex = order[j];
                                minPos = j;
                            }
                        }
                        depths[minPos] = depths[i];
                        depths[i] = minDepth;
                        order[minPos] = order[i];
                        order[i] = minIndex;
                    }
                    for (int i = 0; i < order.length; i++) {
                        Actor npc = (Actor) ScriptEngine.npcs.elementAt(order[i]);
                        if (npc.active && ScriptEngine.isOnScreen(npc)) {
                            npc.draw(g, GameController.cameraX, GameController.cameraY);
                            if (npc.kind == 0 && moveCount == 2 || npc.kind == 1 || npc.kind == 2) {
                                npc.animCounter++;
                            }
                        }
                    }
                    if (battleState != -1) {
                        GameController.map.paintAnimated(g, 0, 0);
                    }
                }
                if (textBubble != null && textBubble.paint(g)) {
                    textBubble = null;
                    busy = false;
                    ScriptEngine.state = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (textBubble != null && !textBubble.finished) {
                drawOutlinedText(g, "\u7565\u8fc7", 240 - GameText.font.stringWidth("\u7565\u8fc7") - 2,
                        320 - GameText.fontHeight - 2, 0, 16777215);
            }
            if (screenState == 18 && ScriptEngine.state == 0) {
                ImageUtil.drawOutlinedString(g, "\u83dc\u5355", 240 - GameText.font.stringWidth("\u83dc\u5355") - 3,
                        320 - GameText.font.getHeight(), 16777215, 0, 20);
            }
            return;
        }
        drawBattle(g);
        if (actionMenu != null && screenState != 9) {
            battleActive = false;
            actionMenu.draw(g);
        }
    }

    public final void paint(Graphics g) {
        if (exiting) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.setFont(GameText.font);
        if (GameController.map != null) {
            GameController.map.setViewPosition(-GameController.cameraX, -GameController.cameraY);
        }
        switch (screenState) {
            case 7:
                drawCharacterMenu(g);
                break;
            case 8:
            case 10:
            case 11:
            case 12:
            case 18:
            case 19:
            case 22:
            case 33:
            case 35:
            case 106:
            case 109:
            case 111:
            case 112:
            case 120:
            case 121:
                paintFrame(g);
                break;
            case 105:
                drawPauseScreen(g);
                break;
            case 118:
                drawSoundPrompt(g);
                break;
            default:
                break;
        }
        switch (screenState) {
            case 8:
            case 9:
                if (dialogLines != null && dialogLines.length != 0 && !dialogLines[0].equals("")) {
                    drawDialog(g);
                    break;
                }
                dialogWait = true;
                break;
            case 10:
            case 12:
            case 19:
            case 120:
            case 121:
                if (textMenu != null) {
                    if (clearBackground) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                    }
                    if (textMenuItems.length > 0) {
                        textMenu.draw(g);
                    }
                }
                break;
            case 13:
            case 15:
            case 22:
            case 23:
                if (characterMenu.active) {
                    characterMenu.render(g);
                    break;
                }
                if (screenState != 15 && screenState != 23 && screenState != 13 && (returnState != 15 || screenState != 22)) {
                    break;
                }
                drawBattle(g);
                if (resultShown && resultMenu != null) {
                    resultMenu.draw(g);
                }
                if (actionMenu != null) {
                    battleActive = false;
                    actionMenu.draw(g);
                }
                if (skillMenu != null) {
                    skillMenu.draw(g);
                }
                if (textMenu != null) {
                    textMenu.draw(g);
                    messageElapsed += 100;
                    if (messageElapsed >= messageDuration) {
                        closeMessage();
                    }
                }
                if (popupMenu != null) {
                    popupMenu.draw(g);
                }
                break;
            case 16:
                drawLoadingScreen(g);
                break;
            case 24:
                g.setColor(0);
                for (int row = 0; row < 20; row++) {
                    for (int col = 0; col < 15; col++) {
                        g.fillRect(col * 16, row * 16, actionFrame * 2, actionFrame * 2);
                    }
                }
                break;
            case 33:
                drawVolumeScreen(g);
                break;
            case 90:
                drawVisitPrompt(g);
                break;
            case 91:
                drawExitPrompt(g);
                break;
            case 106:
                if (choiceMenu != null) {
                    choiceMenu.draw(g);
                }
                break;
            case 109:
                if (shopMenu != null) {
                    shopMenu.draw(g);
                }
                break;
            case 111:
            case 112:
                if (itemListMenu != null) {
                    itemListMenu.draw(g);
                }
                if (itemOptionMenu != null) {
                    itemOptionMenu.draw(g);
                }
                g.setColor(moneyColor);
                drawOutlinedText(g,
                        new StringBuffer().append("\u5f53\u524d\u6301\u6709").append(gold).append("\u6587").toString(), 3,
                        320 - GameText.fontHeight - 4, 0, 16776960);
                break;
            default:
                break;
        }
        switch (screenState) {
            case 6:
            case 80:
                drawTitleScreen(g);
                return;
            case 35:
                drawSlotMenu(g);
                break;
            case 36:
                drawHelpScreen(g);
                return;
            case 100:
                drawIntroScreen(g);
                return;
            default:
                break;
        }
    }

    private static void drawVisitPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        ImageUtil.drawFittedText(g, 0, 160, 240, 320, "\u60a8\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053", 17);
        ImageUtil.drawFittedText(g, 0, 160 + GameText.fontHeight, 240, 320, "\u5e76\u9000\u51fa\u6e38\u620f\u5417?", 17);
        g.drawString("\u786e\u5b9a", 0, 320, 36);
        g.drawString("\u8fd4\u56de", 240, 320, 40);
    }

    private void drawExitPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        switch (exitStep) {
            case 0:
                ImageUtil.drawFittedText(g, 0, 160, 240, 320, "\u60a8\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f?", 17);
                g.drawString("\u8fd4\u56de", 240, 320, 40);
                break;
            case 1:
                ImageUtil.drawFittedText(g, 0, 160, 240, 320, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 17);
                ImageUtil.drawFittedText(g, 0, 160 + GameText.fontHeight, 240, 320, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", 17);
                ImageUtil.drawFittedText(g, 0, 160 + 2 * GameText.fontHeight, 240, 320, "\n\nwap.portal.example", 17);
                g.drawString("\u9000\u51fa", 240, 320, 40);
                break;
            default:
                break;
        }
        g.drawString("\u786e\u5b9a", 0, 320, 36);
    }

    private void handleVisitKey(int key) {
        if (key == 7 || key == -11) {
            screenState = 6;
        }
        if (key == 6 || key == 5) {
            exiting = true;
            repaint();
            serviceRepaints();
            System.out.println("\nhttp://wap.portal.example/?from=game");
            try {
                midlet.platformRequest("\nhttp://wap.portal.example/?from=game");
            } catch (Exception e) {
                System.out.println("s");
            }
            System.out.println("ssssssssssssssssssssss");
            stopped = true;
        }
    }

    private void handleExitKey(int key) {
        switch (exitStep) {
            case 0:
                if (key == 7 || key == -11) {
                    screenState = 6;
                }
                if (key != 6 && key != 5) {
                    break;
                }
                exitStep = 1;
                return;
            case 1:
                if (key == 7 || key == -11) {
                    stopped = true;
                }
                if (key != 6 && key != 5) {
                    break;
                }
                exiting = true;
                System.out.println("\nhttp://wap.portal.example/?from=game");
                try {
                    midlet.platformRequest("\nhttp://wap.portal.example/?from=game");
                } catch (Exception e) {
                    System.out.println("s");
                }
                stopped = true;
                break;
            default:
                break;
        }
    }

    private void drawSlotMenu(Graphics g) {
        g.setColor(13536569);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16771940);
        g.drawString("\u786e\u5b9a", 5, 315, 36);
        g.drawString("\u8fd4\u56de", 235, 315, 40);
        if (slotMenu != null) {
            slotMenu.draw(g);
        }
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, ImageUtil.defaultAnchor);
    }

    private void drawTitleScreen(Graphics g) {
        if (mainBgImage != null) {
            g.drawImage(mainBgImage, 0, 0, 20);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        switch (screenState) {
            case 6:
                ImageUtil.drawImageTransformed(g, itemBgImage, 0, 290, 0);
                ImageUtil.drawImageTransformed(g, itemBgImage, 0, 278, 0);
                ImageUtil.drawRegion(g, menuImage, 0, menuIndex * 22, 80, 22, 0, 120, 290, 3);
                animTick %= 2;
                ImageUtil.drawRegion(g, arrowImage, 0, 0, 14, 17, 0, 85 - animTick, 290, 10);
                ImageUtil.drawRegion(g, arrowImage, 0, 0, 14, 17, 2, 155 + animTick, 290, 6);
                ImageUtil.drawOutlinedString(g, "\u786e\u5b9a", 3, 320 - GameText.font.getHeight(), 16777215, 0, 20);
                break;
            case 80:
                g.setColor(16777215);
                animTick %= 10;
                if (animTick < 5) {
                    ImageUtil.drawOutlinedString(g, "\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 315, 16777215, 0, 33);
                }
                g.setColor(16777215);
                splashY += 12;
                if (splashY < 160) {
                    g.fillRect(0, 0, 240, 160 - splashY);
                    g.fillRect(0, 160 + splashY, 240, 160 - splashY);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawHelpScreen(Graphics g) {
        g.setColor(13536569);
        g.fillRect(0, 0, 240, 320);
        helpPanel.paint(g, 20, 20, 16777215);
        g.setColor(16771940);
        g.drawString("\u8fd4\u56de", 240 - GameText.font.stringWidth("\u8fd4\u56de") - 16, 320 - GameText.font.getHeight() - 16, 20);
    }

    private static void drawPauseScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(15790320);
        String[] lines = ImageUtil.wrapText("\u6e38\u620f\u6682\u505c\n\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                240);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 120, (320 - lines.length * 22) / 2 + i * 22, 17);
        }
    }

    private static void drawSoundPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String question = "\u5f00\u542f\u97f3\u4e50\uff1f";
        g.drawString(question, (240 - GameText.font.stringWidth(question)) / 2, 140, 20);
        g.drawString("\u662f", 3, 320 - GameText.font.getHeight() - 3, 20);
        g.drawString("\u5426", 240 - GameText.font.stringWidth("\u5426") - 3, 320 - GameText.font.getHeight() - 3, 20);
    }

    private void drawCharacterMenu(Graphics g) {
        characterMenu.render(g);
    }

    private void drawIntroScreen(Graphics g) {
        introScreen.paint(g);
    }

    private static void drawVolumeScreen(Graphics g) {
        g.setColor(13536569);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16771940);
        g.drawString(new StringBuffer().append("\u97f3\u91cf\uff1a").append(GameController.music.getVolume()).toString(), 120, 160, 17);
        g.drawString("\u8fd4\u56de", 235, 315, 40);
    }

    private static void drawLoadingScreen(Graphics g) {
        if (fadeStep <= 8) {
            g.setColor(0);
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 15; col++) {
                    g.fillRect((col + 1) * 16 - fadeStep * 2, (row + 1) * 16 - fadeStep * 2, fadeStep * 2, fadeStep * 2);
                }
            }
            fadeStep++;
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawString("Loading", 120, 160, 17);
        g.setClip(0, 0, 240, 320);
    }

    private void drawDialog(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(13536569);
        g.fillRect(0, 260, 240, 320);
        g.setColor(16777215);
        g.drawString(dialogTitle, 10, 260, 0);
        if (dialogPhase == 0) {
            int length = dialogLines[dialogPage].length();
            if (dialogChar <= length - 1) {
                dialogChar++;
                drawDialogText(g, dialogLines[dialogPage].substring(0, dialogChar), 10, 280);
            } else {
                dialogPhase++;
                dialogChar = 0;
            }
        }
        if (dialogPhase == 1) {
            drawDialogText(g, dialogLines[dialogPage], 10, 280);
            if (dialogLines.length - dialogPage < 2) {
                dialogWait = true;
                return;
            }
            int length = dialogLines[dialogPage + 1].length();
            if (dialogChar <= length - 1) {
                dialogChar++;
                drawDialogText(g, dialogLines[dialogPage + 1].substring(0, dialogChar), 10, 280 + (dialogPage + 1 - dialogPage) * 18);
            } else {
                dialogPhase++;
                dialogChar = 0;
            }
        }
        if (dialogPhase == 2) {
            dialogWait = true;
            for (int i = 0; i < 2; i++) {
                drawDialogText(g, dialogLines[dialogPage + i], 10, 280 + i * 18);
            }
        }
    }

    private static void drawDialogText(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x, y, 20);
    }

    private void drawBattleActors(Graphics g) {
        for (int i = 0; i < enemyRoles.length; i++) {
            if (enemyRoles[i].dead && enemyRoles[i].deathFrames < 10) {
                enemyRoles[i].deathFrames++;
            }
        }
        int attackOffset = 0;
        if (partyOrder[0] != -1) {
            if (actionFrame < 3) {
                attackOffset = (240 - 2 * (240 - partyStartX[partyOrder[0]]) - 60) * actionFrame / 3;
            } else {
                attackOffset = 240 - 2 * (240 - partyStartX[partyOrder[0]]) - 60;
            }
        }
        System.out.println(new StringBuffer().append("roleAttack_X").append(attackOffset).toString());
        if (!enemyAttacking) {
            if (enemyHurt) {
                if (skillHit && skillTable.scopes[skillId] == 2) {
                    for (int i = 0; i < enemyRoles.length; i++) {
                        if (!enemyRoles[i].dead && actionFrame == 1 && !targetsParty) {
                            enemyRoles[i].setKnockback(4);
                        }
                    }
                } else if (actionFrame == 1 && !targetsParty) {
                    enemyRoles[enemyTarget].setKnockback(4);
                }
            }
            if (enemyRoles.length == 1) {
                if (!enemySkillActive) {
                    if (!enemyRoles[0].dead) {
                        enemyAnims[0].drawAnimation(g, 0, enemyAnimStates[0].nextFrame0(), enemyStartX[0] + enemyRoles[0].decayKnockback(), rowY[0]);
                        enemyRoles[0].drawHpBar(g, enemyStartX[0], rowY[0]);
                    } else if (enemyRoles[0].deathFrames < 10 && enemyRoles[0].deathFrames % 2 == 0) {
                        enemyAnims[0].drawAnimation(g, 0, enemyAnimStates[0].nextFrame0(), enemyStartX[0] + enemyRoles[0].decayKnockback(), rowY[0]);
                    }
                }
            } else {
                for (int i = 0; i < enemyRoles.length; i++) {
                    if (!enemySkillActive || enemyOrder[0] != drawOrder[i]) {
                        if (!enemyRoles[drawOrder[i]].dead) {
                            enemyAnims[drawOrder[i]].drawAnimation(g, 0, enemyAnimStates[drawOrder[i]].nextFrame0(),
                                    enemyStartX[drawOrder[i]] + enemyRoles[drawOrder[i]].decayKnockback(), rowY[drawOrder[i]]);
                            enemyRoles[drawOrder[i]].drawHpBar(g, enemyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                        } else if (enemyRoles[drawOrder[i]].deathFrames < 10 && enemyRoles[drawOrder[i]].deathFrames % 2 == 0) {
                            enemyAnims[drawOrder[i]].drawAnimation(g, 0, enemyAnimStates[drawOrder[i]].nextFrame0(),
                                    enemyStartX[drawOrder[i]] + enemyRoles[drawOrder[i]].decayKnockback(), rowY[drawOrder[i]]);
                        }
                    }
                }
            }
        }
        if (!partyAttacking) {
            if (partyHurt) {
                for (int i = 0; i < partyRoles.length; i++) {
                    if (!partyRoles[i].dead && !enemySelfHeal) {
                        if (multiTarget) {
                            partyTarget = i;
                        }
                        if (actionFrame == 1) {
                            partyRoles[partyTarget].setKnockback(3);
                        }
                    }
                }
            }
            if (partyRoles.length == 1) {
                if (partySkillActive && partyOrder[0] == 0) {
                    return;
                }
                if (partyRoles[0].dead) {
                    partyAnims[0].drawAnimation(g, 2, partyAnimStates[0].nextFrame1(), partyStartX[0], rowY[0]);
                } else if (partyHurt && partyTarget == 0) {
                    partyAnims[0].drawAnimation(g, 3, partyAnimStates[0].nextFrame2(), partyStartX[0], rowY[0]);
                } else {
                    partyAnims[0].drawAnimation(g, 0, partyAnimStates[0].nextFrame0(), partyStartX[0], rowY[0]);
                    partyRoles[0].drawHpBar(g, partyStartX[0], rowY[0]);
                }
            } else {
                for (int i = 0; i < partyRoles.length; i++) {
                    if (!partySkillActive || drawOrder[i] != partyOrder[0]) {
                        if (attackRaised && !partySkillActive && !enemySkillActive && drawOrder[i] == partyOrder[0]
                                && battleAction != 28 && skillTable.poses[skillId] != 2) {
                            short pose = skillTable.poses[skillId];
                            int frames = partyAnims[partyOrder[0]].getFrameCount(pose);
                            partyAnims[partyOrder[0]].drawAnimation(g, pose, frames - 1, partyStartX[partyOrder[0]], rowY[partyOrder[0]]);
                        } else if (partyRoles[drawOrder[i]].dead) {
                            partyAnims[drawOrder[i]].drawAnimation(g, 2, partyAnimStates[drawOrder[i]].nextFrame1(),
                                    partyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                            if (skillId != -1 && skillTable.targetTypes[skillId] == 2) {
                                partyRoles[drawOrder[i]].drawHpBar(g, partyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                            }
                        } else if (partyHurt && (partyTarget == drawOrder[i] || skillId != -1 && skillTable.scopes[skillId] == 2)) {
                            int frame = partyAnimStates[drawOrder[i]].nextFrame2();
                            partyAnims[drawOrder[i]].drawAnimation(g, 3, frame, partyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                        } else {
                            partyAnims[drawOrder[i]].drawAnimation(g, 0, partyAnimStates[drawOrder[i]].nextFrame0(),
                                    partyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                            partyRoles[drawOrder[i]].drawHpBar(g, partyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                        }
                    }
                }
            }
        }
        if (enemyAttacking) {
            for (int i = 0; i < enemyRoles.length; i++) {
                if (enemyRoles.length != 1 && drawOrder[i] != enemyOrder[0] && !enemyRoles[drawOrder[i]].dead) {
                    enemyAnims[drawOrder[i]].drawAnimation(g, 0, enemyAnimStates[drawOrder[i]].nextFrame0(), enemyStartX[drawOrder[i]],
                            rowY[drawOrder[i]]);
                } else if (enemyRoles.length != 1 && drawOrder[i] != enemyOrder[0] && enemyRoles[drawOrder[i]].dead) {
                    if (enemyRoles[drawOrder[i]].deathFrames < 10 && enemyRoles[drawOrder[i]].deathFrames % 2 == 0) {
                        enemyAnims[drawOrder[i]].drawAnimation(g, 0, enemyAnimStates[drawOrder[i]].nextFrame0(), enemyStartX[drawOrder[i]],
                                rowY[drawOrder[i]]);
                    }
                } else {
                    if (actionFrame == 6 && holdFrames > 0) {
                        actionFrame--;
                        holdFrames--;
                    }
                    int frame = actionFrame;
                    if (actionFrame >= 3) {
                        actionFrame = 3;
                    }
                    if (attackOffset == 70) {
                        enemyAnims[enemyOrder[0]].drawAnimation(g, actionKind, frame, enemyStartX[enemyOrder[0]] + attackOffset + 20,
                                rowY[enemyOrder[0]] + (rowY[partyTarget] - rowY[enemyOrder[0]]) * actionFrame / 3);
                    } else {
                        enemyAnims[enemyOrder[0]].drawAnimation(g, actionKind, frame, enemyStartX[enemyOrder[0]] + attackOffset,
                                rowY[enemyOrder[0]] + (rowY[partyTarget] - rowY[enemyOrder[0]]) * actionFrame / 3);
                    }
                    actionFrame = frame;
                    if (actionFrame == 9) {
                        holdFrames = 2;
                    }
                }
            }
        }
        if (partyAttacking) {
            for (int i = 0; i < partyRoles.length; i++) {
                if (i == partyOrder[0]) {
                    int y;
                    if (actionFrame == 1) {
                        y = rowY[partyOrder[0]] - (rowY[partyOrder[0]] - rowY[enemyTarget]) * 1 / 3;
                    } else if (actionFrame == 2) {
                        y = rowY[partyOrder[0]] - (rowY[partyOrder[0]] - rowY[enemyTarget]) * 2 / 3;
                    } else {
                        y = rowY[partyOrder[0]] - (rowY[partyOrder[0]] - rowY[enemyTarget]);
                    }
                    if (attackOffset == 70) {
                        partyAnims[i].drawAnimation(g, actionKind, actionFrame - 1, partyStartX[partyOrder[0]] - attackOffset - 20, y);
                    } else {
                        partyAnims[i].drawAnimation(g, actionKind, actionFrame - 1, partyStartX[partyOrder[0]] - attackOffset, y);
                    }
                } else if (partyRoles[i].dead) {
                    partyAnims[i].drawAnimation(g, 2, partyAnimStates[i].nextFrame1(), partyStartX[i], rowY[i]);
                } else {
                    partyAnims[i].drawAnimation(g, 0, partyAnimStates[i].nextFrame0(), partyStartX[i], rowY[i]);
                }
            }
        }
    }

    private void drawEnemyDamage(Graphics g) {
        if (!enemyHurt) {
            return;
        }
        if (enemyDamage <= 0) {
            return;
        }
        Actor[] targets = enemyRoles;
        int[] startX = enemyStartX;
        int color = 16711680;
        if (targetsParty) {
            targets = partyRoles;
            startX = partyStartX;
            color = 255;
        }
        if (skillHit) {
            if (skillTable.scopes[skillId] == 2) {
                for (int i = 0; i < targets.length; i++) {
                    if (!targets[i].dead) {
                        g.setColor(color);
                        g.drawString(new StringBuffer().append(enemyDamage).append("").toString(), startX[i] - 16,
                                rowY[i] - 30 - actionFrame * 3, 20);
                    }
                }
                return;
            }
            g.setColor(color);
            g.drawString(new StringBuffer().append(enemyDamage).append("").toString(), startX[enemyTarget] - 16,
                    rowY[enemyTarget] - 30 - actionFrame * 3, 20);
            return;
        }
        g.setColor(color);
        g.drawString(new StringBuffer().append(enemyDamage).append("").toString(), enemyStartX[enemyTarget] - 16,
                rowY[enemyTarget] - 30 - actionFrame * 3, 20);
    }

    private void drawPartyDamage(Graphics g) {
        if (!partyHurt) {
            return;
        }
        if (enemySelfHeal) {
            if (skillId == 1) {
                for (int i = 0; i < enemyRoles.length; i++) {
                    if (!enemyRoles[i].dead) {
                        g.setColor(255);
                        g.drawString(new StringBuffer().append(enemyHealAmount).append("").toString(), enemyStartX[i] - 16,
                                rowY[i] - 30 - actionFrame * 3, 20);
                    }
                }
                return;
            }
            g.setColor(255);
            g.drawString(new StringBuffer().append(enemyHealAmount).append("").toString(), enemyStartX[0] - 16,
                    rowY[0] - 30 - actionFrame * 3, 20);
            return;
        }
        for (int i = 0; i < partyRoles.length; i++) {
            if (!partyRoles[i].dead) {
                if (multiTarget) {
                    partyTarget = i;
                }
                g.setColor(16711680);
                g.drawString(new StringBuffer().append(partyDamage).append("").toString(), partyStartX[partyTarget] - 16,
                        rowY[partyTarget] - 30 - actionFrame * 3, 20);
            }
        }
    }

    private void drawDamageNumbers(Graphics g) {
        g.setFont(GameText.font);
        drawEnemyDamage(g);
        drawPartyDamage(g);
    }

    private void drawSkillEffects(Graphics g) {
        if (!partySkillActive && !enemySkillActive) {
            if (partySkillActive || enemySkillActive) {
                if (partySkillActive) {
                    if (partyAnims.length == 1) {
                        partyAnims[0].drawAnimation(g, 0, actionFrame, partyStartX[0], rowY[0]);
                        return;
                    }
                    for (int i = 0; i < partyAnims.length; i++) {
                        if (partyRoles[drawOrder[i]].dead) {
                            partyAnims[drawOrder[i]].drawAnimation(g, 2, actionFrame, partyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                        } else {
                            partyAnims[drawOrder[i]].drawAnimation(g, 0, actionFrame, partyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                        }
                    }
                    return;
                }
                if (enemySkillActive) {
                    if (enemyAnims.length == 1) {
                        enemyAnims[0].drawAnimation(g, 0, actionFrame, enemyStartX[0], rowY[0]);
                        return;
                    }
                    for (int i = 0; i < enemyAnims.length; i++) {
                        if (!enemyRoles[drawOrder[i]].dead) {
                            enemyAnims[drawOrder[i]].drawAnimation(g, 0, actionFrame, enemyStartX[drawOrder[i]], rowY[drawOrder[i]]);
                        }
                    }
                }
            }
        } else {
            if (partySkillActive) {
                short pose = skillTable.poses[skillId];
                int y = rowY[partyOrder[0]];
                if (skillTable.targetTypes[skillId] == 0 && skillTable.scopes[skillId] == 1) {
                    if (actionFrame == 1) {
                        y = rowY[partyOrder[0]] - (rowY[partyOrder[0]] - rowY[enemyTarget]) * 1 / 3;
                    } else if (actionFrame == 2) {
                        y = rowY[partyOrder[0]] - (rowY[partyOrder[0]] - rowY[enemyTarget]) * 2 / 3;
                    } else {
                        y = rowY[partyOrder[0]] - (rowY[partyOrder[0]] - rowY[enemyTarget]);
                    }
                }
                if (actionFrame == 0) {
                    actionFrame = 1;
                }
                int offset;
                if (actionFrame < 3) {
                    offset = actionFrame * 20;
                } else {
                    offset = 60;
                }
                if (skillTable.targetTypes[skillId] == 1 || skillTable.targetTypes[skillId] == 2) {
                    offset = 0;
                }
                partyAnims[partyOrder[0]].drawAnimation(g, pose, actionFrame - 1, partyStartX[partyOrder[0]] - offset, y);
                if (actionFrame >= effectStartFrame && animStep < battleAnim.getFrameCount(0)) {
                    if (skillTable.targetTypes[skillId] != 1 && skillTable.targetTypes[skillId] != 2) {
                        if (skillTable.scopes[skillId] == 1) {
                            battleAnim.drawAnimation(g, 0, animStep, enemyStartX[enemyTarget], rowY[enemyTarget]);
                        } else {
                            for (int i = 0; i < enemyRoles.length; i++) {
                                if (!enemyRoles[i].dead) {
                                    battleAnim.drawAnimation(g, 0, animStep, enemyStartX[i], rowY[i]);
                                }
                            }
                        }
                    } else if (skillTable.scopes[skillId] == 1) {
                        battleAnim.drawAnimation(g, 0, animStep, partyStartX[enemyTarget], rowY[enemyTarget]);
                    } else {
                        for (int i = 0; i < partyAnims.length; i++) {
                            if (!partyRoles[i].dead) {
                                battleAnim.drawAnimation(g, 0, animStep, partyStartX[i], rowY[i]);
                            }
                        }
                    }
                    animStep++;
                }
                return;
            }
            if (enemySkillActive) {
                int y = rowY[enemyOrder[0]];
                if (skillTable.scopes[skillId] == 1) {
                    if (actionFrame == 1) {
                        y = rowY[enemyOrder[0]] - (rowY[enemyOrder[0]] - rowY[partyTarget]) * 1 / 3;
                    } else if (actionFrame == 2) {
                        y = rowY[enemyOrder[0]] - (rowY[enemyOrder[0]] - rowY[partyTarget]) * 2 / 3;
                    } else {
                        y = rowY[enemyOrder[0]] - (rowY[enemyOrder[0]] - rowY[partyTarget]);
                    }
                }
                int offset;
                if (actionFrame < 3) {
                    offset = actionFrame * 20;
                } else {
                    offset = 60;
                }
                enemyAnims[enemyOrder[0]].drawAnimation(g, skillTable.poses[skillId], actionFrame - 1, enemyStartX[enemyOrder[0]] + offset, y);
                if (actionFrame >= effectStartFrame && animStep < battleAnim.getFrameCount(0)) {
                    if (skillTable.scopes[skillId] == 1) {
                        battleAnim.drawAnimation(g, 0, animStep, partyStartX[partyTarget], rowY[partyTarget]);
                    } else if (skillId != 26 || skillTable.poses[skillId] != 3) {
                        for (int i = 0; i < partyRoles.length; i++) {
                            if (!partyRoles[i].dead) {
                                battleAnim.drawAnimation(g, 0, animStep, partyStartX[i], rowY[i]);
                            }
                        }
                    }
                    animStep++;
                }
                return;
            }
        }
    }

    private void drawBattle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawBattleActors(g);
        drawSkillEffects(g);
        drawDamageNumbers(g);
        drawBattleStatus(g);
    }

    public static void drawSelectedBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(13536569);
        g.fillRect(x, y, width, height);
        g.setColor(16776960);
        g.drawRect(x, y, width, height);
    }

    private static void drawBattleStatus(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(13536569);
        g.fillRect(0, 275, 240, 45);
        if (partyOrder[0] != -1) {
            Actor actor = (Actor) party.elementAt(partyOrder[0]);
            g.setColor(16711680);
            g.drawString(actor.displayName, 10, 280, 20);
            g.drawString(new StringBuffer().append(roleHp[actor.kind]).append("/").append(roleMaxHp[actor.kind]).toString(),
                    120, 280, 20);
            g.drawString(new StringBuffer().append(roleMp[actor.kind]).append("/").append(roleMaxMp[actor.kind]).toString(),
                    120, 300, 20);
        }
    }

    private void movePlayer(int dir) {
        GameController.player.setDirection(dir);
        int centerX = GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2;
        int centerY = GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2;
        switch (dir) {
            case -2:
                centerX -= GameController.player.stepSize;
                if (centerX <= 0) {
                    centerX = GameController.player.stepSize / 2;
                }
                break;
            case -1:
                centerY -= GameController.player.stepSize;
                if (centerY <= 0) {
                    centerY = GameController.player.stepSize / 2;
                }
                break;
            case 1:
                centerY += GameController.player.stepSize;
                if (centerY >= GameController.map.mapHeight) {
                    centerY = GameController.map.mapHeight - GameController.player.stepSize / 2;
                }
                break;
            case 2:
                centerX += GameController.player.stepSize;
                if (centerX >= GameController.map.mapWidth) {
                    centerX = GameController.map.mapWidth - GameController.player.stepSize / 2;
                }
                break;
            default:
                break;
        }
        int cell = ScriptEngine.tileIndex(centerX, centerY);
        String script = GameController.map.getCellScript(cell);
        if (lastCell != cell && ScriptEngine.state == 0 && script != null) {
            ScriptEngine.loadScript(mainPak, new StringBuffer().append("/").append(script).toString());
            ScriptEngine.state = 1;
        }
        blockedByActor = false;
        lastCell = cell;
        GameController.player.lastDirection = dir;
        moveCount = 0;
        GameController.player.setDirection(GameController.player.reverseStep);
        if (GameController.script.canMoveTo(GameController.player)) {
            sidestepChosen = false;
            GameController.script.stepPlayer(GameController.player.reverseStep);
            moveCount++;
            facingNpc = -1;
            GameController.player.setDirection(GameController.player.lastDirection);
        } else {
            if (script == null && !blockedByActor) {
                if (!sidestepChosen) {
                    sidestepDir = GameController.findSidestep();
                    sidestepChosen = true;
                }
            } else {
                sidestepDir = 0;
            }
            if (sidestepDir == 0) {
                GameController.playerWalking = false;
                GameController.player.setDirection(GameController.player.lastDirection);
            } else {
                if (sidestepDir == 2) {
                    GameController.player.direction = -2;
                } else if (sidestepDir == -2) {
                    GameController.player.direction = 2;
                } else if (sidestepDir == 1) {
                    GameController.player.direction = -1;
                } else if (sidestepDir == -1) {
                    GameController.player.direction = 1;
                }
                if (GameController.script.canMoveTo(GameController.player)) {
                    GameController.script.stepPlayer(sidestepDir);
                } else {
                    GameController.playerWalking = false;
                }
                GameController.player.setDirection(sidestepDir);
            }
        }
        // followers replay the player's recent positions
        if (GameController.playerWalking || replaying) {
            for (int i = GameController.trail.length - 1; i > 0; i--) {
                GameController.trail[i][0] = GameController.trail[i - 1][0];
                GameController.trail[i][1] = GameController.trail[i - 1][1];
                GameController.trail[i][2] = GameController.trail[i - 1][2];
            }
            GameController.trail[0][0] = GameController.player.posX;
            GameController.trail[0][1] = GameController.player.posY;
            GameController.trail[0][2] = GameController.player.direction;
        }
        for (int i = 1; i < party.size(); i++) {
            updateFollower((Actor) ScriptEngine.npcs.elementAt(i));
        }
        if (GameController.playerWalking) {
            stepCount++;
        }
        if (script == null && encountersAllowed && encounterEnabled && stepCount > encounterMin + encounterOffset) {
            encounterOffset = GameController.random.nextInt() % encounterRange;
            ScriptEngine.startBattle(0);
        }
    }

    public final void showTextBubble(String text, int type) {
        if (type == 3) {
            textBubble = new CreditsPanel(text, 160, 200, GameText.font.getHeight(), 3, GameText.font, true);
        }
    }

    public final void leaveMenu(int mode) {
        if (mode != 0 && mode != 1) {
            exitBattle();
            return;
        }
        choiceMenu = null;
        shopMenu = null;
        itemListMenu = null;
        itemOptionMenu = null;
        saveLabel = null;
        GameController.player.anim.release();
        GameController.player.anim = null;
        TileMap.cacheImage = null;
        for (int i = 0; i < GameController.map.tileImages.length; i++) {
            GameController.map.tileImages[i] = null;
        }
        GameController.map = null;
        System.gc();
        ScriptEngine.restoreMap();
        ScriptEngine.scriptLines.removeAllElements();
        ScriptEngine.scrPos = 0;
        loadedPakName = " ";
        // after restoreMap, which sets the map state 18: the title screen state has to be the last one set
        if (mode == 0) {
            GameController.music.stopAndRelease();
            loadMainMenu();
        }
    }

    private static void addGold(int amount) {
        gold += amount;
        ScriptEngine.setVariable("money", gold);
    }

    private static void openActionMenu() {
        actionMenu = new BattleMenu(battleMenuLabels, 10, 90, 1, 1, 20);
        actionMenu.cellWidth = 36;
        actionMenu.cellHeight = 19;
        actionMenu.showBackground = false;
        actionMenu.focus();
        actionMenu.rowPadding = 8;
        actionMenu.active = true;
        actionMenu.commandMode = true;
    }

    public static void applyEquipStats(int role, int item, int sign) {
        if (item >= 0 && item < itemCounts.length) {
            roleMaxHp[role] += sign * itemTable.hpValues[item];
            roleMaxMp[role] += sign * itemTable.mpValues[item];
            roleAttack[role] += sign * itemTable.attackValues[item];
            roleDefense[role] += sign * itemTable.defenseValues[item];
            roleSpeed[role] += sign * itemTable.speedValues[item];
            if (roleHp[role] > roleMaxHp[role]) {
                roleHp[role] = roleMaxHp[role];
            }
            if (roleMp[role] > roleMaxMp[role]) {
                roleMp[role] = roleMaxMp[role];
            }
        }
    }

    private static void resetScriptState() {
        ScriptEngine.scriptLines = new Vector(90);
        ScriptEngine.variables.clear();
        ScriptEngine.state = 1;
        GameController.script.step();
    }

    private String[] buildShopList() {
        int count = 0;
        String[] labels = null;
        if (shopMode == 0) {
            for (int i = 0; i < offeredItemIds.length; i++) {
                shopItemIds[i] = (byte) offeredItemIds[i];
                shopPrices[i] = itemTable.priceValues[offeredItemIds[i]];
                count++;
            }
        } else {
            recountItems();
            for (int id = 0; id < itemTable.count; id++) {
                if (freeItemCounts[id] > 0 && itemTable.categoryValues[id] < 65) {
                    shopItemIds[count] = (byte) id;
                    shopPrices[count] = itemTable.priceValues[shopItemIds[count]] / 2;
                    count++;
                }
            }
        }
        if (count > 0) {
            labels = new String[count];
            for (int i = 0; i < count; i++) {
                if (shopMode == 1) {
                    labels[i] = new StringBuffer().append(itemTable.names[shopItemIds[i]]).append("\u00d7")
                            .append(freeItemCounts[shopItemIds[i]]).append(" / ").append(shopPrices[i]).append("\u6587").toString();
                } else {
                    labels[i] = new StringBuffer().append(itemTable.names[shopItemIds[i]]).append(" / ").append(shopPrices[i])
                            .append("\u6587").toString();
                }
            }
        }
        return labels;
    }

    private void openShopList() {
        String[] labels = buildShopList();
        if (labels == null) {
            shopMenu = null;
            screenState = 18;
            GameController.script.showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 2000, false);
            return;
        }
        itemListMenu = new BattleMenu(labels, 0, 25, 5, 1, 130);
        itemListMenu.centerHorizontally();
        screenState = 112;
    }

    private void openItemOptions() {
        String[] labels;
        if (shopMode == 0) {
            labels = new String[buyOptionLabels.length];
            for (int i = 0; i < buyOptionLabels.length; i++) {
                labels[i] = buyOptionLabels[i];
            }
        } else {
            labels = new String[sellOptionLabels.length];
            for (int i = 0; i < sellOptionLabels.length; i++) {
                labels[i] = sellOptionLabels[i];
            }
        }
        itemOptionMenu = new BattleMenu(labels, 0, 40, 3, 1, 78);
        itemOptionMenu.centerHorizontally();
        screenState = 111;
    }

    public final void openShop() {
        String[] labels = new String[shopLabels.length];
        for (int i = 0; i < shopLabels.length; i++) {
            labels[i] = shopLabels[i];
        }
        shopMenu = new BattleMenu(labels, 0, 40, 2, 1, 78);
        shopMenu.centerHorizontally();
        screenState = 109;
    }

    private static void updateFollower(Actor actor) {
        if (GameController.script.canMoveTo(actor)) {
            GameController.moveObject(actor, actor.reverseStep);
            return;
        }
        GameController.moveObject(actor, (byte) 1);
    }

    public static int getRoleStat(int role, int stat) {
        return roleStats[role][stat];
    }

    private void clearTargetHighlight(boolean onParty) {
        if (onParty) {
            if (roleSkillSlots[partyRoles[partyOrder[0]].kind][skillMenu.getSelectedIndex()] == 1) {
                for (int i = 0; i < partyRoles.length; i++) {
                    partyRoles[i].flashing = false;
                }
            } else {
                partyRoles[enemyTarget].flashing = false;
            }
        } else if (allTargets) {
            for (int i = 0; i < enemyRoles.length; i++) {
                enemyRoles[i].flashing = false;
            }
        } else {
            enemyRoles[enemyTarget].flashing = false;
        }
        enemyTarget = -1;
    }

    private static void selectFirstEnemy() {
        busy = true;
        if (enemyTarget == -1) {
            boolean searching = true;
            int index = 0;
            while (searching) {
                if (!enemyRoles[index].dead) {
                    enemyRoles[index].flashing = true;
                    enemyTarget = index;
                    searching = false;
                    continue;
                }
                index++;
                if (index > enemyRoles.length - 1) {
                    index = 0;
                }
            }
            actionMenu.active = false;
            actionMenu.focus();
            busy = false;
        }
    }

    private void moveTarget(Actor[] targets, int key) {
        if (enemyTarget >= 0) {
            switch (key) {
                case 1:
                case 4:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM6: {
                    if (targets.length == 1) {
                        return;
                    }
                    targets[enemyTarget].flashing = false;
                    boolean searching = true;
                    while (searching) {
                        enemyTarget++;
                        if (enemyTarget > targets.length - 1) {
                            enemyTarget = 0;
                        }
                        if (targets[enemyTarget].dead && (skillId == -1 || skillTable.targetTypes[skillId] != 2)) {
                            continue;
                        }
                        targets[enemyTarget].flashing = true;
                        searching = false;
                    }
                    break;
                }
                case 2:
                case 3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM8: {
                    if (targets.length == 1) {
                        return;
                    }
                    targets[enemyTarget].flashing = false;
                    boolean searching = true;
                    while (searching) {
                        enemyTarget--;
                        if (enemyTarget < 0) {
                            enemyTarget = targets.length - 1;
                        }
                        if (targets[enemyTarget].dead && (skillId == -1 || skillTable.targetTypes[skillId] != 2)) {
                            continue;
                        }
                        targets[enemyTarget].flashing = true;
                        searching = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void popPartyQueue() {
        partyRoles[partyOrder[0]].flashing = false;
        for (int i = 0; i < partyQueueEnd; i++) {
            partyOrder[i] = partyOrder[i + 1];
        }
    }

    private static String[] buildSkillNames(int index, int mode) {
        int role;
        if (mode == 0) {
            role = ((Actor) party.elementAt(index)).kind;
        } else {
            role = partyRoles[index].kind;
        }
        byte skillCount = roleLastSkillSlot[role];
        System.out.println(new StringBuffer().append(" skill num = ").append(skillCount).toString());
        String[] names = null;
        if (skillCount >= 0) {
            names = new String[skillCount + 1];
            for (int i = 0; i < skillCount + 1; i++) {
                names[i] = skillTable.names[roleSkillSlots[role][i]];
            }
        }
        return names;
    }

    private void openSkillMenu(int index, int mode) {
        System.out.println(new StringBuffer().append("role index = ").append(index).append(" fight type = ").append(mode)
                .toString());
        String[] names = buildSkillNames(index, mode);
        if (mode == 0) {
            skillMenu = new BattleMenu(names, 20, 184, 3, 1, 100);
            skillMenu.showDescription = false;
        } else {
            skillMenu = new BattleMenu(names, 20, 100, 3, 1, 100);
            skillMenu.showDescription = true;
        }
        skillMenu.focus();
        skillMenu.centerHorizontally();
        skillMenu.active = true;
        screenState = 23;
        if (mode == 0) {
            skillMenu.showBackground = false;
            skillMenu.centerHorizontally();
            screenState = 12;
        }
    }

    private static BattleMenu createResultMenu(String[] lines) {
        BattleMenu menu = new BattleMenu(lines, 20, 20, lines.length, 1, 220);
        menu.centerVertically();
        menu.centerHorizontally();
        menu.readOnly = true;
        menu.active = false;
        return menu;
    }

    public static byte[] collectItemIds() {
        int count = 0;
        byte[] ids = null;
        recountItems();
        for (int id = 0; id < itemCounts.length; id++) {
            inventorySlots[id] = -1;
            if (freeItemCounts[id] > 0) {
                inventorySlots[count] = (byte) id;
                count++;
            }
        }
        if (count > 0) {
            ids = new byte[count];
            for (int i = 0; i < count; i++) {
                ids[i] = inventorySlots[i];
            }
        }
        return ids;
    }
}
