package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 脚本引擎

public final class ScriptEngine {
    public static Vector scriptLines = new Vector();
    public static Vector npcs = new Vector(30);

    public static int state; // 0 空闲, 1 运行中, 2 等待
    public static String scrName; // 当前脚本名
    public static int scrPos; //当前脚本位置
    public static int blockEnd;
    public static Hashtable variables = new Hashtable(); //变量hashtable
    public static MoveOrder[] moveOrders;
    public static String rightNpc = "null";
    public static int[] flags;             //条件判断
    public static BattleSetup battleInfo;
    public static boolean musicOn;
    public static int messageBaseY;
    public static boolean dialogPortrait;
    public static String nextScene;
    public static boolean blockedByTile;
    public static String loseScript;
    public static int battleMode;
    public static String previousPakName;
    public static boolean mapChanged;
    public Object lock = new Object();

    static {
        flags = new int[100];
        battleInfo = new BattleSetup();
    }

    public final void step() {
        if (state != 1) {
            return;
        }
        if (scrPos >= scriptLines.size()) {
            state = 0;
            scriptLines.removeAllElements();
            blockEnd = 0;
            System.gc();
            return;
        }
        String line = (String) scriptLines.elementAt(scrPos);

        String previousLine = "nothing";
        if (scrPos != 0) {
            previousLine = (String) scriptLines.elementAt(scrPos - 1);
        }
        // 上一行切换了场景，等待场景切换完成
        if (previousLine.charAt(0) == '\u0018' && GameScreen.fadeStep < 9) {
            return;
        }
        executeLine(line);

        scrPos++;
    }

    public static boolean loadScript(ResourcePack file, String name) {
        blockEnd = 0;
        state = 2;
        if (name == null) {
            return false;
        }
        if (name.trim().length() <= 0) {
            return false;
        }
        if (!file.contains(name)) {
            System.out.println("FileName : " + name);
            file = GameScreen.coPak;
        }

        scrName = name;

        byte[] buf = file.getBytes(name);
        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bis);

        scriptLines.removeAllElements();
        scrPos = 0;

        try {
            while (true) {
                String line = dis.readUTF();
                scriptLines.addElement(line);
                if (line.charAt(0) == '\u0004'
                        || line.charAt(0) == '\u0019') {
                    if (blockEnd == 0) {
                        blockEnd = scriptLines.size();
                    }
                }
            }
        } catch (EOFException eof) {
            // 读到文件末尾
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if (blockEnd == 0) {
            blockEnd = scriptLines.size();
        }

        state = 1;
        return true;
    }

    /**
     * 执行单条脚本命令
     */
    private void executeLine(String line) {
        //当前封包为标签则忽略，执行下一封包
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }
        GameController.log("脚本 ：" + line);
        switch (line.charAt(0)) {
            case '\0':
                movePlayerTo(getIntArg(line, 1), getIntArg(line, 2));
                break;
            case '\u0002':
                CondorHeroMidlet.gameCanvas.leaveMenu(getIntArg(line, 1));
                break;
            case '\u0003':
                changeMap(getArg(line, 1), getArg(line, 2));
                break;
            case '\u0004': {
                int time = getIntArg(line, 2);
                showMessage(getArg(line, 1), time, getBoolArg(line, 3));
                GameScreen.clearBackground = getBoolArg(line, 3);
                musicOn = getBoolArg(line, 4);
                break;
            }
            case '\u0006': {
                previousPakName = GameScreen.pakName;
                state = 0;
                String next = getArg(line, 1);
                if (next.equals("olds")) {
                    loadScript(GameScreen.mainPak, "/" + getVariable("olds") + ".s");
                } else {
                    loadScript(GameScreen.mainPak, next);
                }
                scrPos = -1;
                break;
            }
            // 变量赋值表达式
            case '\b': {
                String[] operators = {"+", "-", "*", "/", "%"};
                String expr = line.substring(1, line.length());
                String varName = splitField(expr, 1, "=").trim();
                int eqPos = expr.indexOf('=');
                int opPos = 0;
                int op = -1;
                for (int k = 0; k < operators.length; k++) {
                    opPos = expr.indexOf(operators[k]);
                    if (opPos >= 0) {
                        op = k;
                        break;
                    }
                }
                if (op >= 0) {
                    String left = expr.substring(eqPos + 1, opPos).trim();
                    String right = expr.substring(opPos + 1, expr.length()).trim();
                    int leftValue = getVariable(left);
                    if (leftValue == 0) {
                        leftValue = parseIntOr0(left);
                    }
                    int rightValue = getVariable(right);
                    if (rightValue == 0) {
                        rightValue = parseIntOr0(right);
                    }
                    int result = 0;
                    switch (op) {
                        case 0:
                            result = leftValue + rightValue;
                            break;
                        case 1:
                            result = leftValue - rightValue;
                            break;
                        case 2:
                            result = leftValue * rightValue;
                            break;
                        case 3:
                            if (rightValue != 0) {
                                result = leftValue / rightValue;
                            }
                            break;
                        case 4:
                            if (rightValue != 0) {
                                result = leftValue % rightValue;
                            }
                            break;
                        default:
                            break;
                    }
                    setVariable(varName, result);
                    break;
                }
                String sNum = expr.substring(eqPos + 1, expr.length()).trim();
                if (hasVariable(sNum)) {
                    setVariable(varName, getVariable(sNum));
                    break;
                }
                setVariable(varName, parseIntOr0(sNum));
                break;
            }
            case '\t': {
                int label = getIntArg(line, 2);
                // 条件不成立时跳到对应标号
                if (!evalCondition(getArg(line, 1))) {
                    for (int k = scrPos; k < scriptLines.size(); k++) {
                        String nextLine = (String) scriptLines.elementAt(k);
                        if (label == 0 && nextLine.compareTo(String.valueOf('1')) == 0
                                || label > 0 && nextLine.compareTo(String.valueOf('1') + label) == 0) {
                            break;
                        }
                        scrPos++;
                    }
                }
                break;
            }
            case '\u000b':
                state = 0;
                scrPos = scriptLines.size();
                break;
            case '\f': {
                int id = getIntArg(line, 1);
                int direction = directionCode(getArg(line, 2).toLowerCase());
                int tileX = getIntArg(line, 3);
                int tileY = getIntArg(line, 4);
                boolean inParty = getBoolArg(line, 5);
                boolean triggers = getBoolArg(line, 6);
                String script = getArg(line, 7);
                int offsetX = getIntArg(line, 8);
                int offsetY = getIntArg(line, 9);
                GameController.log("添加NPC " + id);
                spawnNpc(id, direction, tileX, tileY, inParty, triggers, script, offsetX, offsetY, false);
                break;
            }
            case '\r':
                panCamera(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3));
                break;
            case '\u000e':
                GameController.player.setDirection(directionCode(getArg(line, 1).toLowerCase()));
                GameController.trail[0][2] = GameController.player.direction;
                for (int k = GameController.trail.length - 1; k > 0; --k) {
                    GameController.trail[k][2] = GameController.trail[0][2];
                }
                break;
            case '\u000f': {
                int layer = getIntArg(line, 1);
                int cellX = getIntArg(line, 2);
                int cellY = getIntArg(line, 3);
                int frame = getIntArg(line, 4);
                int flagBits = getIntArg(line, 5);

                GameController.map.setTile(layer, cellX, cellY, frame, flagBits);
                break;
            }
            // 脚本增加金钱
            case '\u0010': {
                int amount = getIntArg(line, 1);
                GameScreen.gold += amount;
                setVariable("money", GameScreen.gold);
                break;
            }
            case '\u0011':
                findNpc(findNpcIdByName(getArg(line, 1))).direction = (byte) directionCode(getArg(line, 2).toLowerCase());
                break;
            // 设置NPC是否可以对话
            case '\u0017': {
                int npcId = findNpcIdByName(getArg(line, 1));
                boolean triggers = getBoolArg(line, 2);
                findNpc(npcId).triggersScript = triggers;
                break;
            }
            case '\u0018':
                enterScene(getArg(line, 1));
                break;
            case '\u0019':
                restoreMap();
                break;
            // 分支选项
            case '\u001b':
                GameScreen.choiceCount = 2;
                GameScreen.choiceScript = getArg(line, 1);
                GameScreen.choiceLabels[0] = getArg(line, 2);
                GameScreen.choiceLabels[1] = getArg(line, 3);
                GameScreen.choiceLabels[2] = getArg(line, 4);
                if (GameScreen.choiceLabels[2] != null && !GameScreen.choiceLabels[2].equals("")) {
                    GameScreen.choiceCount++;
                }
                GameScreen.choiceLabels[3] = getArg(line, 5);
                if (GameScreen.choiceLabels[3] != null && !GameScreen.choiceLabels[3].equals("")) {
                    GameScreen.choiceCount++;
                }
                GameScreen.choiceLabels[4] = getArg(line, 6);
                if (GameScreen.choiceLabels[4] != null && !GameScreen.choiceLabels[4].equals("")) {
                    GameScreen.choiceCount++;
                }
                CondorHeroMidlet.gameCanvas.openChoiceMenu();
                break;
            case '\u001c':
                GameController.map.setWalkable(getIntArg(line, 1), getIntArg(line, 2), getBoolArg(line, 3));
                break;
            case '\u001d': {
                GameScreen.screenState = 16;
                String pak = getArg(line, 1);
                if (pak.equals("oldpak")) {
                    loadPak("/" + getVariable("oldpak") + ".pak");
                    break;
                }
                loadPak(pak);
                break;
            }
            case '\u001e':
                learnSkill((byte) getIntArg(line, 1), (byte) getIntArg(line, 2), getBoolArg(line, 3));
                break;
            case '\u001f':
                addItem((byte) getIntArg(line, 1), getBoolArg(line, 2));
                break;
            case '"':
                GameScreen.offeredItemIds = new int[getIntArg(line, 1)];
                for (int k = 0; k < GameScreen.offeredItemIds.length; k++) {
                    GameScreen.offeredItemIds[k] = getIntArg(line, 2 + k);
                }
                CondorHeroMidlet.gameCanvas.openShop();
                break;
            case '$': {
                String name = getArg(line, 1);
                GameController.music.playTrack(name);
                break;
            }
            case '%':
                for (int k = 0; k < GameScreen.party.size(); k++) {
                    int role = ((Actor) GameScreen.party.elementAt(k)).kind;
                    GameScreen.roleLevelExp[role] = GameScreen.roleExp[role] = GameScreen.roleLevelExp[role] + GameScreen.expToNextLevel(role);
                    if (GameScreen.roleLevel[role] < 50) {
                        levelUpRole(role);
                    }
                }
                break;
            case '&':
                for (int k = 0; k < 4; ++k) {
                    GameScreen.roleHp[k] = GameScreen.roleMaxHp[k];
                    GameScreen.roleMp[k] = GameScreen.roleMaxMp[k];
                }
                for (int k = 0; k < GameScreen.party.size(); ++k) {
                    ((Actor) GameScreen.party.elementAt(k)).dead = false;
                }
                break;
            case '\'': {
                int time = getIntArg(line, 1);
                if (time <= 0) {
                    time = 1000;
                }
                showMessage("", time, false);
                break;
            }
            case '(': {
                String who = getArg(line, 1);
                GameController.log("删除角色： " + who);
                removeNpc(findNpcIdByName(who));
                break;
            }
            case 'i': {
                int count = 0;
                do {
                    count++;
                } while (getBoolArg(line, 5 * count));

                moveOrders = new MoveOrder[count];

                for (int k = 0; k < count; ++k) {
                    if (k == 0) {
                        moveOrders[k] = new MoveOrder();
                        moveOrders[k].npcId = findNpcIdByName(getArg(line, 5 * k + 1));
                        moveOrders[k].roleIndex = findNpc(moveOrders[k].npcId).kind;
                        setNpcPath(k, directionCode(getArg(line, 5 * k + 2).toLowerCase()), getIntArg(line, 5 * k + 3), getBoolArg(line, 5 * k + 4));
                    } else {
                        moveOrders[k] = new MoveOrder();
                        moveOrders[k].npcId = moveOrders[k - 1].npcId + 1;
                        moveOrders[k].roleIndex = moveOrders[k - 1].roleIndex + 0;
                        setNpcPath(k, directionCode(getArg(line, 5 * k + 2).toLowerCase()), getIntArg(line, 5 * k + 3), getBoolArg(line, 5 * k + 4));
                    }
                }
                break;
            }
            case '+': {
                int count = 0;
                do {
                    count++;
                } while (getBoolArg(line, 5 * count));
                moveOrders = new MoveOrder[count];
                for (int k = 0; k < moveOrders.length; ++k) {
                    moveOrders[k] = new MoveOrder();
                    moveOrders[k].npcId = findNpcIdByName(getArg(line, 5 * k + 1));
                    moveOrders[k].roleIndex = findNpc(moveOrders[k].npcId).kind;
                    setNpcPath(k, directionCode(getArg(line, 5 * k + 2).toLowerCase()), getIntArg(line, 5 * k + 3), getBoolArg(line, 5 * k + 4));
                }
                break;
            }
            case ',':
                for (int k = 0; k < GameScreen.party.size(); k++) {
                    int role = ((Actor) GameScreen.party.elementAt(k)).kind;
                    GameScreen.roleHp[role] -= GameScreen.roleMaxHp[role] / 10;
                    if (GameScreen.roleHp[role] < 1) {
                        GameScreen.roleHp[role] = 1;
                    }
                }
                break;
            case '/':
                GameController.music.stopAndRelease();
                break;
            // 带上自己的人
            case '4': {
                int who = getIntArg(line, 1);
                boolean join = getBoolArg(line, 2);
                setNpcInParty(who, join);
                break;
            }
            case '5': {
                int enemyKindCount = getIntArg(line, 1);
                GameState.encounterEnemies = new int[enemyKindCount];
                for (int j = 0; j < enemyKindCount; j++) {
                    GameState.encounterEnemies[j] = getIntArg(line, j + 2);
                }
                GameState.dropEntryCount = getIntArg(line, 2 + enemyKindCount);
                GameState.dropTable = new int[GameState.dropEntryCount][2];
                for (int j = 0; j < GameState.dropEntryCount; ++j) {
                    GameState.dropTable[j][0] = getIntArg(line, 2 + enemyKindCount + j * 2 + 1);
                    GameState.dropTable[j][1] = getIntArg(line, 2 + enemyKindCount + j * 2 + 2);
                    System.out.println(GameState.dropTable[j][0] + "::" + GameState.dropTable[j][1]);
                }
                break;
            }
            case '6': {
                boolean enabled = getBoolArg(line, 1);
                GameScreen.encounterMin = getIntArg(line, 2);
                GameScreen.encounterRange = getIntArg(line, 3);
                if (enabled) {
                    GameScreen.encounterEnabled = true;
                    GameScreen.savedEncounterFlag = true;
                } else {
                    GameScreen.encounterEnabled = false;
                    GameScreen.savedEncounterFlag = false;
                }
                break;
            }
            case 'B':
                setTextSlot(getIntArg(line, 1), getArg(line, 2));
                break;
            case 'D': {
                int who = getIntArg(line, 1);
                who = GameScreen.party.size() - 1 + who;
                ((Actor) npcs.elementAt(who)).direction = (byte) directionCode(getArg(line, 2).toLowerCase());
                ((Actor) npcs.elementAt(who)).interval = getIntArg(line, 3);
                ((Actor) npcs.elementAt(who)).fixedPath = !getBoolArg(line, 4);
                break;
            }
            case 'E': {
                int from = getIntArg(line, 1);
                int to = getIntArg(line, 2);
                boolean wandering = getBoolArg(line, 3);

                from = GameScreen.party.size() - 1 + from;
                to = GameScreen.party.size() - 1 + to;

                for (int k = from; k <= to; ++k) {
                    ((Actor) npcs.elementAt(k)).interval = wandering ? 1 : 0;
                }
                break;
            }
            case 'M':
                addSpriteSlot(getBoolArg(line, 1), getArg(line, 2), getIntArg(line, 3), getIntArg(line, 4),
                        getIntArg(line, 5), getIntArg(line, 6), getBoolArg(line, 7));
                break;
            case 'N':
                grantExperience(getIntArg(line, 1));
                break;
            case 'O':
                setFlagValue(line);
                break;
            // 条件判断，不成立时跳到 'Q'
            case 'P': {
                if (getArg(line.substring(1), 1) == null) {
                    break;
                }

                boolean goNext = isFlagEqual(line);
                if (!goNext) {
                    for (int k = scrPos; k < scriptLines.size(); k++) {
                        String nextLine = (String) scriptLines.elementAt(k);
                        if (nextLine.compareTo(String.valueOf('Q')) == 0) {
                            break;
                        }
                        scrPos++;
                    }
                }
                break;
            }
            case 'S':
                GameScreen.escapeAllowed = false;
                GameScreen.bossFight = true;
                battleInfo.enemyIds[0] = getIntArg(line, 1);
                battleInfo.enemyIds[1] = getIntArg(line, 4);
                battleInfo.enemyIds[2] = getIntArg(line, 7);
                battleInfo.enemySkillIds[0] = getIntArg(line, 2);
                battleInfo.enemySkillIds[1] = getIntArg(line, 5);
                battleInfo.enemySkillIds[2] = getIntArg(line, 8);
                battleInfo.enemySkillChances[0] = getIntArg(line, 3);
                battleInfo.enemySkillChances[1] = getIntArg(line, 6);
                battleInfo.enemySkillChances[2] = getIntArg(line, 9);
                GameScreen.battleIntroScript = getArg(line, 10);
                GameScreen.battleEndScript = getArg(line, 11);
                GameScreen.fixedExp = getIntArg(line, 12);
                battleInfo.enemyHp[0] = getIntArg(line, 13);
                battleInfo.enemyHp[1] = getIntArg(line, 15);
                battleInfo.enemyHp[2] = getIntArg(line, 17);
                battleInfo.enemyMp[0] = getIntArg(line, 14);
                battleInfo.enemyMp[1] = getIntArg(line, 16);
                battleInfo.enemyMp[2] = getIntArg(line, 18);
                startBattleTeam(battleInfo.enemyIds);
                break;
            case 'T':
                GameScreen.roleAttack[0] += getIntArg(line, 1);
                GameScreen.roleDefense[0] += getIntArg(line, 2);
                GameScreen.roleMaxHp[0] += getIntArg(line, 3);
                break;
            case 'U':
                GameScreen.escapeAllowed = false;
                GameScreen.bossFight = true;
                System.out.println("::::" + getIntArg(line, 1) + ":" + getIntArg(line, 2) + ":" + getIntArg(line, 3));
                startBattleTeam(new int[]{getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3)});
                getIntArg(line, 4);
                GameScreen.battleIntroScript = getArg(line, 5);
                loseScript = getArg(line, 6);
                GameScreen.battleEndScript = getArg(line, 7);
                getIntArg(line, 8);
                GameScreen.fixedExp = getIntArg(line, 9);
                battleMode = getIntArg(line, 10);
                break;
            case 'V':
                removeSkill((byte) getIntArg(line, 1));
                break;
            case 'W':
                showPrompt(getArg(line, 1));
                break;
            case 'Y': {
                boolean goNext = isFlagAtLeast(line);
                if (!goNext) {
                    for (int k = scrPos; k < scriptLines.size(); k++) {
                        String nextLine = (String) scriptLines.elementAt(k);
                        if (nextLine.compareTo(String.valueOf('Q')) == 0) {
                            break;
                        }
                        scrPos++;
                    }
                }
                break;
            }
            case 'Z': {
                if (getArg(line, 1) == null) {
                    break;
                }

                boolean goNext = isFlagBelow(line);
                if (!goNext) {
                    for (int k = scrPos; k < scriptLines.size(); k++) {
                        String nextLine = (String) scriptLines.elementAt(k);
                        if (nextLine.compareTo(String.valueOf('Q')) == 0) {
                            break;
                        }
                        scrPos++;
                    }
                }
                break;
            }
            case '[':
                getIntArg(line, 1);
                break;
            case ']':
                consumeItem(getIntArg(line, 1));
                break;
            case '^':
                levelUpTimes(getIntArg(line, 1), getIntArg(line, 2));
                break;
            case '_':
                resetRole(getIntArg(line, 1));
                break;
            case '`': {
                int j = 0;
                int count = countCommas(line);
                for (int k = 0; k < count; ++k) {
                    if (rightNpc.equals(getArg(line, k + 1))) {
                        j = 1;
                        break;
                    }
                }
                if (j != 0) {
                    for (int k = scrPos; k < scriptLines.size(); k++) {
                        String nextLine = (String) scriptLines.elementAt(k);
                        if (nextLine.compareTo(String.valueOf('Q')) == 0) {
                            break;
                        }
                        scrPos++;
                    }
                }
                break;
            }
            case 'b': {
                int index = 0;
                String who = getArg(line, 1);
                for (int k = 0; k < npcs.size(); k++) {
                    if (((Actor) npcs.elementAt(k)).displayName.equals(who)) {
                        index = k;
                        break;
                    }
                }
                setNpcAction(index, getIntArg(line, 2));
                break;
            }
            // 对话框
            case 'h':
                openDialog(getArg(line, 1), getIntArg(line, 2), getArg(line, 3), getIntArg(line, 4));
                break;
            case 'j':
                removeItem(getIntArg(line, 1), getIntArg(line, 2));
                break;
            default:
                break;
        }
    }

    private void grantExperience(int exp) {
        String text = "";

        for (int k = 0; k < GameScreen.party.size(); ++k) {
            Actor member = (Actor) GameScreen.party.elementAt(k);
            if (!member.dead) {
                int role = member.kind;
                int oldLevel = GameScreen.roleLevel[role];
                GameScreen.roleExp[role] += exp;
                while (GameScreen.roleExp[role] >= GameScreen.roleLevelExp[role] + GameScreen.expToNextLevel(role)) {
                    GameScreen.roleLevelExp[role] += GameScreen.expToNextLevel(role);
                    levelUpRole(role);
                }
                if (oldLevel < GameScreen.roleLevel[role]) {
                    text = text + member.displayName + "升级至：" + GameScreen.roleLevel[role];
                }
            }
            if (k < GameScreen.party.size() - 1) {
                text = text + "\n";
            }
        }
        if (!text.equals("")) {
            showMessage(text, 1000, false);
        }
    }

    private static void removeItem(int id, int count) {
        if (id < 0) {
            GameController.log("删除物品ID号 为" + id);
            return;
        }
        if (GameScreen.itemCounts[id] < count) {
            GameScreen.itemCounts[id] = 0;
        } else {
            GameScreen.itemCounts[id] -= count;
        }
        GameScreen.collectItemIds();
    }

    private static void setTextSlot(int i, String text) {
        GameText.texts[i] = text;
    }

    private void setFlagValue(String line) {
        int[] key = parseFlagKey(line);
        flags[key[1]] = key[0];
    }

    private boolean isFlagBelow(String line) {
        int[] key = parseFlagKey(line);
        return flags[key[1]] < key[0] ? true : false;
    }

    private boolean isFlagAtLeast(String line) {
        int[] key = parseFlagKey(line);
        return flags[key[1]] >= key[0] ? true : false;
    }

    private boolean isFlagEqual(String line) {
        int[] key = parseFlagKey(line);
        return key[0] == flags[key[1]] ? true : false;
    }

    private static int[] parseFlagKey(String line) {
        int[] result = new int[2];

        line = line.substring(1);
        int underscore = line.indexOf("_");
        int value = Integer.parseInt(line.substring(0, underscore));

        String rest = line.substring(underscore + 1);
        int comma = rest.indexOf(",");

        int index = Integer.parseInt(rest.substring(comma + 1, rest.indexOf("_")));

        result[0] = value;
        result[1] = index;
        return result;
    }

    private static void openDialog(String npcName, int direction, String content, int mode) {
        GameController.playerWalking = false;
        GameScreen.dialogChar = 0;
        GameScreen.dialogPage = 0;
        GameScreen.dialogPhase = 0;
        GameScreen.dialogWait = false;
        GameScreen.dialogTitle = npcName;
        GameScreen.dialogLines = ImageUtil.wrapText(content, 230);

        if (mode >= 0) {
            GameScreen.screenState = 8;
        } else {
            dialogPortrait = false;
            GameScreen.screenState = 9;
        }

        state = 2;
    }

    private void movePlayerTo(int tileX, int tileY) {
        int px = tileX * GameController.map.cellWidth;
        int py = tileY * GameController.map.cellHeight;

        for (int k = 0; k < 16; ++k) {
            GameController.trail[k][0] = px;
            GameController.trail[k][1] = py;
            GameController.trail[k][2] = GameController.player.direction;
        }

        GameController.player.posX = px;
        GameController.player.posY = py;
        GameController.cameraY = 0;
        GameController.cameraX = 0;

        GameController.player.reset();

        for (int pos = GameController.player.posX; pos < tileX * GameController.map.cellWidth; pos += GameController.player.stepSize) {
            stepPlayer(2);
            shiftTrail();
        }

        for (int pos = GameController.player.posY; pos < tileY * GameController.map.cellHeight; pos += GameController.player.stepSize) {
            stepPlayer(1);
            shiftTrail();
        }

        GameController.trail[0][0] = GameController.player.posX;
        GameController.trail[0][1] = GameController.player.posY;
        GameController.trail[0][2] = GameController.player.direction;

        for (int k = GameController.trail.length - 1; k > 0; --k) {
            GameController.trail[k][0] = GameController.trail[0][0];
            GameController.trail[k][1] = GameController.trail[0][1];
            GameController.trail[k][2] = GameController.trail[0][2];
        }

        GameController.map.dirty = true;
    }

    public final void stepPlayer(int direction) {
        if (canScroll(direction)) {
            if (scrollCamera(direction, GameController.player.stepSize)) {
                GameController.player.move(direction);
                return;
            }

            GameController.player.moveWithinBounds(direction, 0, 0, 240, 320);
        } else {
            GameController.player.moveWithinBounds(direction, 0, 0, 240, 320);
        }
    }

    public static void shiftTrail() {
        for (int k = GameController.trail.length - 1; k > 0; --k) {
            GameController.trail[k][0] = GameController.trail[k - 1][0];
            GameController.trail[k][1] = GameController.trail[k - 1][1];
            GameController.trail[k][2] = GameController.trail[k - 1][2];
        }

        GameController.trail[0][0] = GameController.player.posX;
        GameController.trail[0][1] = GameController.player.posY;
        GameController.trail[0][2] = GameController.player.direction;
    }

    private static boolean scrollCamera(int direction, int step) {
        switch (direction) {
            default:
                return true;
            case -2:
                if (GameController.cameraX + step <= 0) {
                    GameController.cameraX = GameController.cameraX + step;
                    return true;
                } else if (GameController.map.mapWidth > 240 && GameController.cameraX != 0) {
                    GameController.cameraX = GameController.cameraX + (-GameController.cameraX);
                    return true;
                }
                return false;
            case -1:
                if (GameController.cameraY + step <= 0) {
                    GameController.cameraY += step;
                    return true;
                } else if (GameController.map.mapHeight > 320 && GameController.cameraY != 0) {
                    GameController.cameraY += -GameController.cameraY;
                    return true;
                }
                return false;
            case 1:
                if (GameController.cameraY - step > 320 - GameController.map.mapHeight) {
                    GameController.cameraY -= step;
                    return true;
                } else if (GameController.map.mapHeight > 320 && 320 - GameController.cameraY != GameController.map.mapHeight) {
                    GameController.cameraY -= GameController.map.mapHeight - 320 + GameController.cameraY;
                    return true;
                }
                return false;
            case 2:
                if (GameController.cameraX - step > 240 - GameController.map.mapWidth) {
                    GameController.cameraX -= step;
                    return true;
                } else if (GameController.map.mapWidth > 240 && 240 - GameController.cameraX != GameController.map.mapWidth) {
                    GameController.cameraX -= GameController.map.mapWidth - 240 + GameController.cameraX;
                    return true;
                }
                return false;
        }
    }

    private static boolean canScroll(int direction) {
        int centerX = GameController.player.screenX + GameController.player.width / 2;
        int centerY = GameController.player.screenY + GameController.player.height / 2;

        if (direction == 2) {
            if (centerX < 120) {
                return false;
            } else {
                return true;
            }
        } else if (direction == -2) {
            if (centerX > 120) {
                return false;
            } else {
                return true;
            }
        } else if (direction == 1) {
            if (centerY < 160) {
                return false;
            } else {
                return true;
            }
        } else if (direction == -1) {
            if (centerY > 160) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public final void showMessage(final String text, final int time, final boolean clearBackground) {
        // the script waits from this line on, not from when the thread below gets to run
        state = 2;
        (new Thread() {
            private String message;
            private int duration;
            private boolean clearsBackground;

            {
                this.message = text;
                this.duration = time;
                this.clearsBackground = clearBackground;
            }

            public final void run() {
                synchronized (lock) {
                    while (GameScreen.screenState == 10) {
                        try {
                            sleep(100L);
                        } catch (Exception e) {}
                    }
                    GameScreen.returnState = GameScreen.screenState;
                    GameScreen.messageDuration = duration;
                    GameScreen.messageElapsed = 0;
                    GameScreen.clearBackground = clearsBackground;
                    GameScreen.textMenuItems = ImageUtil.wrapText(message, 180);
                    GameScreen.textMenu = new BattleMenu(GameScreen.textMenuItems, 8, (320 - GameScreen.textMenuItems.length * 17) / 2, GameScreen.textMenuItems.length, 1, messageBaseY - 50);
                    GameScreen.textMenu.showBackground = false;
                    GameScreen.textMenu.compact = true;
                    GameScreen.textMenu.centerHorizontally();
                    GameScreen.textMenu.centerVertically();
                    GameScreen.textMenu.focus();
                    GameScreen.screenState = 10;
                    state = 2;
                }
            }
        }).start();
    }

    private Actor spawnNpc(int id, int direction, int tileX, int tileY, boolean inParty, boolean triggers, String script, int offsetX, int offsetY, boolean b2) {
        ++GameScreen.lastNpcSlot;
        state = 2;
        Actor npc = new Actor(id, GameScreen.lastNpcSlot);
        npc.setDirection(direction);
        npc.active = true;
        npc.inParty = inParty;
        npc.triggersScript = triggers;
        npc.script = script;
        npc.posX = tileX * GameController.map.cellWidth + offsetX;
        npc.posY = tileY * GameController.map.cellHeight + offsetY;

        if (GameScreen.fromSave) {
            if (npc.contains(GameScreen.savedPlayerX + GameController.player.bodyOffsetX, GameScreen.savedPlayerY + GameController.player.bodyOffsetY) || npc.contains(GameScreen.savedPlayerX + GameController.player.bodyOffsetX, GameScreen.savedPlayerY + GameController.player.bodyOffsetY + GameController.player.bodyHeight) || npc.contains(GameScreen.savedPlayerX + GameController.player.bodyOffsetX + GameController.player.bodyWidth, GameScreen.savedPlayerY + GameController.player.bodyOffsetY + GameController.player.bodyHeight) || npc.contains(GameScreen.savedPlayerX + GameController.player.bodyOffsetX + GameController.player.bodyWidth, GameScreen.savedPlayerY + GameController.player.bodyOffsetY)) {
                npc.posY += GameController.map.cellHeight;
                if (!canMoveTo(npc)) {
                    npc.posY -= GameController.map.cellHeight * 2;
                }
                if (!canMoveTo(npc)) {
                    npc.posX += GameController.map.cellWidth;
                }
                if (!canMoveTo(npc)) {
                    npc.posX -= GameController.map.cellWidth * 2;
                }
            }
        }

        if (inParty) {
            if (id == 1) {
                if (ScriptEngine.getVariable("R1") == 0) {
                    ScriptEngine.setVariable("R1", 1);
                }
            } else if (id == 2) {
                if (ScriptEngine.getVariable("R2") == 0) {
                    ScriptEngine.setVariable("R2", 1);
                }
            } else if (id == 3) {
                if (ScriptEngine.getVariable("R3") == 0) {
                    ScriptEngine.setVariable("R3", 1);
                }
            }
        }

        npc.setDirection(direction);
        npcs.addElement(npc);
        if (npc.inParty) {
            GameScreen.party.addElement(npc);
        }

        state = 1;
        return npc;
    }

    private static void panCamera(int distanceX, int distanceY, int step) {
        GameController.playerWalking = false;
        GameScreen.busy = true;
        GameScreen.panX = distanceX;
        GameScreen.panY = distanceY;
        GameScreen.panStep = step;
        GameScreen.screenState = 11;
        state = 2;
    }

    private static void enterScene(String sceneName) {
        GameScreen.screenState = 16;
        GameScreen.busy = false;
        if (GameController.player != null) {
            GameController.player.actionState = -1;
        }

        nextScene = sceneName;
        GameScreen.saveTitle = sceneName;
        GameScreen.fadeStep = 0;
    }

    public static void restoreMap() {
        if (GameScreen.fromSave) {
            GameScreen.fromSave = false;
            GameController.cameraX = GameScreen.savedCameraX;
            GameController.cameraY = GameScreen.savedCameraY;
            GameController.player.posX = GameScreen.savedPlayerX;
            GameController.player.posY = GameScreen.savedPlayerY;
            GameController.player.screenX = GameScreen.savedScreenX;
            GameController.player.screenY = GameScreen.savedScreenY;
            GameController.player.direction = GameScreen.savedPlayerDir;

            for (int k = 0; k < GameScreen.party.size(); ++k) {
                if (GameScreen.roleHp[((Actor) GameScreen.party.elementAt(k)).kind] <= 0) {
                    ((Actor) GameScreen.party.elementAt(k)).dead = true;
                }
            }
        }

        if (getVariable("R1") == 1) {
            setVariable("R1", 2);
        }

        if (getVariable("R2") == 1) {
            setVariable("R2", 2);
        }

        if (getVariable("R3") == 1) {
            setVariable("R3", 2);
        }

        GameScreen.screenState = 18;
        GameScreen.fadeStep = 0;
    }

    private static boolean loadPak(String pakName) {
        GameScreen.pakName = pakName;
        if (GameScreen.loadedPakName.compareTo(pakName) == 0) {
            return true;
        }

        clearNpcs();
        GameScreen.mainPak = null;
        System.gc();
        GameScreen.loadedPakName = pakName;
        GameScreen.mainPak = new ResourcePack(pakName);
        state = 1;
        return true;
    }

    private void learnSkill(byte who, byte skillId, boolean announce) {
        GameController.log("给主角：" + who + ",添加技能ID ：" + skillId + ",并且是否显示提示  " + announce);
        int next = GameScreen.roleLastSkillSlot[who];
        next++;
        if (next < GameScreen.roleSkillSlots[who].length) {
            GameScreen.roleSkillSlots[who][next] = skillId;
            ++GameScreen.roleLastSkillSlot[who];
        }

        if (announce) {
            showMessage(GameScreen.roleNames[who] + "领悟了" + "[" + GameScreen.skillTable.names[skillId] + "]。", 500, false);
        }
    }

    public final void addItem(int id, boolean bShow) {
        if (id >= 0 && id < GameScreen.itemCounts.length) {
            if (GameScreen.itemCounts[id] < 99) {
                ++GameScreen.itemCounts[id];
            }

            if (bShow) {
                showMessage("得到：" + GameScreen.itemTable.names[id], 2000, false);
            }
        }
    }

    private static void consumeItem(int id) {
        --GameScreen.itemCounts[id];
        if (GameScreen.itemCounts[id] < 0) {
            GameScreen.itemCounts[id] = 0;
        }
    }

    private void levelUpTimes(int who, int times) {
        for (int i = 0; i < times; ++i) {
            levelUpRole(who);
        }
    }

    private static void resetRole(int who) {
        GameScreen.roleExp[who] = 0L;
        GameScreen.roleLevelExp[who] = 0L;
        GameScreen.roleExpExtra[who] = 0L;
        GameScreen.roleLevel[who] = 1;
        GameScreen.roleHp[who] = GameScreen.getRoleStat(who, 2);
        GameScreen.roleMaxHp[who] = GameScreen.roleHp[who];
        GameScreen.roleMp[who] = GameScreen.getRoleStat(who, 3);
        GameScreen.roleMaxMp[who] = GameScreen.roleMp[who];
        GameScreen.roleSpeed[who] = GameScreen.getRoleStat(who, 4);
        GameScreen.roleExtra[who] = GameScreen.getRoleStat(who, 5);
        GameScreen.roleAttack[who] = GameScreen.getRoleStat(who, 7);
        GameScreen.roleDefense[who] = GameScreen.getRoleStat(who, 8);

        for (int j = 0; j < 20; ++j) {
            GameScreen.roleSkillSlots[who][j] = -1;
        }

        GameScreen.roleLastSkillSlot[who] = -1;
        GameScreen.spdBuffTurns[who] = 0;
        GameScreen.defBuffTurns[who] = 0;
        GameScreen.atkBuffTurns[who] = 0;
    }

    public final void levelUpRole(int who) {
        GameScreen.roleExpExtra[who] = GameScreen.expToNextLevel(who);
        ++GameScreen.roleLevel[who];

        setVariable("level", GameScreen.roleLevel[0]);

        int[] growth = new int[4];

        switch (who) {
            case 0:
                growth[0] = 108;
                growth[1] = 108;
                growth[2] = 110;
                growth[3] = 108;
                break;
            case 1:
                growth[0] = 108;
                growth[1] = 108;
                growth[2] = 110;
                growth[3] = 108;
                break;
            case 2:
                growth[0] = 108;
                growth[1] = 108;
                growth[2] = 110;
                growth[3] = 108;
                break;
            case 3:
                growth[0] = 108;
                growth[1] = 108;
                growth[2] = 110;
                growth[3] = 108;
                break;
        }

        int i;
        for (i = 0; i < 4; ++i) {
            GameScreen.applyEquipStats(who, GameScreen.roleEquip[who][i], -1);
        }

        GameScreen.roleMaxHp[who] = GameScreen.roleMaxHp[who] * growth[0] / 100;
        GameScreen.roleMaxMp[who] = GameScreen.roleMaxMp[who] * growth[1] / 100;
        GameScreen.roleAttack[who] = GameScreen.roleAttack[who] * growth[2] / 100;
        GameScreen.roleDefense[who] = GameScreen.roleDefense[who] * growth[3] / 100;

        for (i = 0; i < 4; ++i) {
            GameScreen.applyEquipStats(who, GameScreen.roleEquip[who][i], 1);
        }

        for (i = 0; i < GameScreen.party.size(); ++i) {
            if (((Actor) GameScreen.party.elementAt(i)).kind == who) {
                if (!((Actor) GameScreen.party.elementAt(i)).dead) {
                    GameScreen.roleHp[who] = GameScreen.roleMaxHp[who];
                }
                break;
            }
        }

        GameScreen.roleMp[who] = GameScreen.roleMaxMp[who];
        switch (who) {
            case 0:
                switch (GameScreen.roleLevel[0]) {
                    case 3:
                        learnSkill((byte) 0, (byte) 1, true);
                        break;
                    case 5:
                        learnSkill((byte) 0, (byte) 2, true);
                        break;
                    case 7:
                        learnSkill((byte) 0, (byte) 3, true);
                        break;
                    case 10:
                        learnSkill((byte) 0, (byte) 4, true);
                        break;
                    case 15:
                        learnSkill((byte) 0, (byte) 5, true);
                }
                break;
            case 1:
                switch (GameScreen.roleLevel[1]) {
                    case 10:
                        learnSkill((byte) 1, (byte) 11, true);
                        break;
                    case 15:
                        learnSkill((byte) 1, (byte) 12, true);
                }
                break;
            case 2:
                switch (GameScreen.roleLevel[2]) {
                    case 5:
                        learnSkill((byte) 2, (byte) 6, true);
                        break;
                    case 7:
                        learnSkill((byte) 2, (byte) 7, true);
                        break;
                    case 10:
                        learnSkill((byte) 2, (byte) 8, true);
                        break;
                    case 15:
                        learnSkill((byte) 2, (byte) 9, true);
                }
        }
    }

    private void removeNpc(int id) {
        GameScreen.facingNpc = -1;
        int index = indexOfNpc(id);
        if (index < 0) {
            return;
        }
        GameScreen.releaseCachedImage(((Actor) npcs.elementAt(index)).animName);
        ((Actor) npcs.elementAt(index)).anim.release();
        ((Actor) npcs.elementAt(index)).anim = null;
        npcs.removeElementAt(index);
    }

    // 设置NPC 的移动方向、步数和是否可穿越
    private void setNpcPath(int order, int direction, int tiles, boolean blocking) {
        moveOrders[order].blocking = blocking;
        moveOrders[order].direction = direction;
        moveOrders[order].progress = 0;
        int speed = findNpc(moveOrders[order].npcId).stepSize;
        if (moveOrders[order].npcId != 0) {
            findNpc(moveOrders[order].npcId).direction = (byte) direction;
        }

        moveOrders[order].steps = tiles * (GameController.map.cellWidth / speed) - 1;
        GameScreen.replaying = true;
        state = 2;
    }

    private void setNpcInParty(int roleId, boolean join) {
        if (join) {
            int index = indexOfPartyMember(roleId, 1);
            if (index < 0) {
                return;
            }

            Actor member = (Actor) npcs.elementAt(index);
            member.inParty = true;
            int size = GameScreen.party.size();
            if (size > 1) {
                if (((Actor) GameScreen.party.elementAt(size - 1)).kind > member.kind) {
                    Actor last = (Actor) GameScreen.party.elementAt(size - 1);
                    GameScreen.party.removeElementAt(size - 1);
                    GameScreen.party.addElement(member);
                    GameScreen.party.addElement(last);
                } else {
                    GameScreen.party.addElement(npcs.elementAt(index));
                }
            } else {
                GameScreen.party.addElement(member);
            }

            if (roleId == 1) {
                setVariable("R1", 2);
            } else if (roleId == 2) {
                setVariable("R2", 2);
            } else if (roleId == 3) {
                setVariable("R3", 2);
            }
        } else {
            int index = indexOfPartyMember(roleId, 0);
            if (index < 0) {
                return;
            }

            GameScreen.party.removeElementAt(index);
            int npcIndex = indexOfPartyMember(roleId, 1);
            ((Actor) npcs.elementAt(npcIndex)).inParty = false;
            ((Actor) npcs.elementAt(npcIndex)).triggersScript = false;
            if (roleId == 1) {
                setVariable("R1", 0);
            } else if (roleId == 2) {
                setVariable("R2", 0);
            } else if (roleId == 3) {
                setVariable("R3", 0);
            }
        }
    }

    private static void addSpriteSlot(boolean isAdding, String spriteName, int x, int y, int width, int height, boolean inPixels) {
        if (!isAdding) {
            for (int i = 0; i < GameScreen.spriteImages.length; ++i) {
                GameScreen.spriteImages[i] = null;
            }

            GameScreen.spriteCount = 0;
            return;
        }

        GameScreen.spriteWidth[GameScreen.spriteCount] = width;
        GameScreen.spriteHeight[GameScreen.spriteCount] = height;
        if (GameScreen.mainPak.contains(spriteName)) {
            GameScreen.spriteImages[GameScreen.spriteCount] = GameScreen.mainPak.getImage(spriteName);
        } else {
            System.out.println("fileName = " + spriteName);
            GameScreen.spriteImages[GameScreen.spriteCount] = ImageUtil.loadImage(spriteName);
        }
        GameScreen.spriteX[GameScreen.spriteCount] = inPixels ? x : x * 20;
        GameScreen.spriteY[GameScreen.spriteCount] = inPixels ? y : y * 20;
        ++GameScreen.spriteCount;
    }

    public static void startBattle(int enemyID) {
        GameScreen.screenState = 24;
        CondorHeroMidlet.gameCanvas.startAction(24);
        GameScreen.turnCounter = 0;
        GameScreen.battleState = -1;
        GameScreen.scriptStep = 0;

        state = 0;
        scriptLines.removeAllElements();
        GameScreen.battleEnemyIds[0] = enemyID;
        battleInfo.enemyIds[0] = enemyID;
        battleInfo.enemyIds[1] = -1;
        battleInfo.enemyIds[2] = -1;
    }

    private static void startBattleTeam(int[] enemyIDs) {
        GameScreen.screenState = 24;
        CondorHeroMidlet.gameCanvas.startAction(24);
        GameScreen.turnCounter = 0;
        GameScreen.battleState = -1;
        GameScreen.scriptStep = 0;

        state = 0;
        scriptLines.removeAllElements();

        battleInfo.enemyIds[0] = enemyIDs[0];
        battleInfo.enemyIds[1] = enemyIDs[1];
        battleInfo.enemyIds[2] = enemyIDs[2];
        GameScreen.battleEnemyIds = enemyIDs;
    }

    private static void removeSkill(byte id) {
        GameScreen.roleSkillSlots[id][GameScreen.roleLastSkillSlot[id]] = -1;
        --GameScreen.roleLastSkillSlot[id];
    }

    private static void showPrompt(String text) {
        GameScreen.busy = true;
        CondorHeroMidlet.gameCanvas.showTextBubble(text, 3);
        state = 2;
    }

    private static void setNpcAction(int index, int action) {
        GameScreen.busy = true;
        state = 2;
        ((Actor) npcs.elementAt(index)).attacking = true;
        ((Actor) npcs.elementAt(index)).animId = action;
    }

    public final boolean canMoveTo(Actor mover) {
        if (mover.slot == 0) {
            GameScreen.nextCellId = -1;
        }

        blockedByTile = false;
        int left = mover.posX + mover.bodyOffsetX;
        int top = mover.posY + mover.bodyOffsetY;
        int nextX = mover.posX;
        int nextY = mover.posY;
        switch (mover.direction) {
            case -2:
                left += mover.stepSize;
                nextX += mover.stepSize;
                break;
            case -1:
                top += mover.stepSize;
                nextY += mover.stepSize;
                break;
            case 1:
                top -= mover.stepSize;
                nextY -= mover.stepSize;
                break;
            case 2:
                left -= mover.stepSize;
                nextX -= mover.stepSize;
                break;
            default:
                break;
        }

        if (nextX >= 0 && nextY >= 0 && nextX < GameController.map.mapWidth && nextY < GameController.map.mapHeight) {
            int tile = tileIndex(left + mover.bodyWidth / 2, top);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            tile = tileIndex(left + mover.bodyWidth / 2, top + mover.bodyHeight);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            tile = tileIndex(left, top + mover.bodyHeight / 2);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            tile = tileIndex(left + mover.bodyWidth, top + mover.bodyHeight / 2);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            tile = tileIndex(left, top);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            tile = tileIndex(left + mover.bodyWidth, top);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            tile = tileIndex(left + mover.bodyWidth, top + mover.bodyHeight);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            tile = tileIndex(left, top + mover.bodyHeight);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            tile = tileIndex(left + mover.bodyWidth / 2, top + mover.bodyHeight / 2);
            if (mover.slot == 0) {
                GameScreen.nextCellId = tile;
            }

            if (!isTilePassable(tile)) {
                blockedByTile = true;
                return false;
            }

            boolean free = true;

            for (int k = 0; k < npcs.size(); ++k) {
                Actor other = (Actor) npcs.elementAt(k);
                if (!other.inParty || k <= 0) {
                    if (!other.equals(mover) && isOnScreen((Actor) npcs.elementAt(k))) {
                        if (other.contains(left, top)) {
                            free = false;
                        } else if (other.contains(left + mover.bodyWidth, top)) {
                            free = false;
                        } else if (other.contains(left, top + mover.bodyHeight)) {
                            free = false;
                        } else if (other.contains(left + mover.bodyWidth, top + mover.bodyHeight)) {
                            free = false;
                        } else if (other.contains(left + mover.bodyWidth / 2, top + mover.bodyHeight / 2)) {
                            free = false;
                        }

                        if (!free) {
                            if (!mover.equals(GameController.player) && k == 0 && mover.autoTrigger && mover.hp > 0 && state == 0 && GameScreen.actionMenu == null) {
                                GameScreen.facingNpc = mover.slot;
                                if (GameController.player.hp > 0) {
                                    loadScript(GameScreen.mainPak, mover.script);
                                }

                                state = 1;
                            }

                            if (mover.equals(GameController.player)) {
                                GameScreen.facingNpc = other.slot;
                                if (findNpc(GameScreen.facingNpc) != null && state == 0 && GameScreen.actionMenu == null && findNpc(GameScreen.facingNpc).triggersScript) {
                                    findNpc(GameScreen.facingNpc).setDirection(GameController.player.direction);
                                    if (GameController.player.hp > 0) {
                                        loadScript(GameScreen.mainPak, findNpc(GameScreen.facingNpc).script);
                                    }

                                    state = 1;
                                }
                            }

                            GameScreen.blockedByActor = true;
                            return false;
                        }
                    }
                }
            }

            return true;
        } else {
            if (mover.slot == 0) {
                GameScreen.facingNpc = -1;
            }

            return false;
        }
    }

    public static int tileIndex(int x, int y) {
        System.out.println("mx = " + x + ",my = " + y);
        return y / GameController.map.cellHeight * GameController.map.cellXCount + x / GameController.map.cellWidth;
    }

    private static boolean isTilePassable(int index) {
        return GameController.map.isWalkableIndex(index);
    }

    public static boolean isOnScreen(Actor npc) {
        if (npc.posX + npc.width > Math.abs(GameController.cameraX) && npc.posY + npc.height > Math.abs(GameController.cameraY) && npc.posX < Math.abs(GameController.cameraX) + 240 && npc.posY < Math.abs(GameController.cameraY) + 320) {
            return true;
        } else {
            return false;
        }
    }

    private static int findNpcIdByName(String name) {
        for (int j = 0; j < npcs.size(); ++j) {
            if (name.equals(((Actor) npcs.elementAt(j)).displayName)) {
                return ((Actor) npcs.elementAt(j)).slot;
            }
        }
        return -1;
    }

    public final Actor findNpc(int id) {
        try {
            int index = indexOfNpc(id);
            if (index < 0) {
                System.out.println("没有找到该ID的角色");
                return null;
            }
            return (Actor) npcs.elementAt(index);
        } catch (Exception e) {
            System.out.println("查找NPC的ID出错。id号为：" + id);
            return null;
        }
    }

    private static int indexOfNpc(int id) {
        for (int i = 0; i < npcs.size(); ++i) {
            if (((Actor) npcs.elementAt(i)).slot == id) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfPartyMember(int roleId, int list) {
        Vector actors = npcs;
        if (list == 0) {
            actors = GameScreen.party;
        }
        for (int k = 0; k < actors.size(); ++k) {
            if (roleId == ((Actor) actors.elementAt(k)).kind) {
                return k;
            }
        }
        return -1;
    }

    private boolean evalCondition(String field) {
        int andPos = field.indexOf("&&");
        int orPos = field.indexOf("||");
        String left = "";
        String right = "";
        if (andPos > 0) {
            left = field.substring(0, andPos).trim();
            right = field.substring(andPos + 2, field.length()).trim();
        }
        if (orPos > 0) {
            left = field.substring(0, orPos).trim();
            right = field.substring(orPos + 2, field.length()).trim();
        }
        if (andPos > 0) {
            if (compareExpr(left) && compareExpr(right)) {
                return true;
            } else {
                return false;
            }
        } else if (orPos > 0) {
            if (compareExpr(left) || compareExpr(right)) {
                return true;
            } else {
                return false;
            }
        } else {
            return compareExpr(field);
        }
    }

    private static boolean compareExpr(String field) {
        String[] operators = new String[]{"<", "=", ">", "!", "]", "["};
        int op = 0;
        int pos = 0;

        for (int k = 0; k < operators.length; ++k) {
            pos = field.indexOf(operators[k]);
            if (pos >= 0) {
                op = k;
                break;
            }
        }

        if (pos < 0) {
            return false;
        }

        int left = getVariable(field.substring(0, pos));
        String rightText = field.substring(pos + 1, field.length());
        int right = getVariable(rightText);

        if (getVariable(rightText) == 0) {
            right = parseIntOr0(field.substring(pos + 1, field.length()));
        }

        switch (op) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;

            case 1:
                if (left == right) {
                    return true;
                }
                return false;

            case 2:
                if (left > right) {
                    return true;
                }
                return false;

            case 3:
                if (left != right) {
                    return true;
                }
                return false;

            case 4:
                if (left >= right) {
                    return true;
                }
                return false;

            case 5:
                if (left <= right) {
                    return true;
                }
                return false;

            default:
                return true;
        }
    }

    // 把方向字母转换成相应数值
    private static int directionCode(String letter) {
        int code = 0;
        if (letter.compareTo("u") == 0) {
            code = -1;

        } else if (letter.compareTo("r") == 0) {
            code = 2;

        } else if (letter.compareTo("l") == 0) {
            code = -2;

        } else if (letter.compareTo("d") == 0) {
            code = 1;
        }
        return code;
    }

    // 切换地图
    private boolean changeMap(String mapName, String entry) {
        state = 2;
        GameController.cameraY = 0;
        GameController.cameraX = 0;

        for (int k = 0; k < GameScreen.spriteImages.length; ++k) {
            GameScreen.spriteImages[k] = null;
        }

        GameScreen.escapeAllowed = true;
        clearNpcs();
        GameScreen.keyUp = false;
        GameScreen.keyDown = false;
        GameScreen.keyLeft = false;
        GameScreen.keyRight = false;
        GameScreen.replaying = false;
        GameScreen.savedEncounterFlag = false;
        GameScreen.encounterEnabled = false;
        GameController.cameraY = 0;
        GameController.cameraX = 0;

        GameScreen.scriptStep = 0;
        mapChanged = true;
        GameController.playerWalking = false;
        setVariable("money", GameScreen.gold);
        System.gc();
        GameScreen.mapScript = scrName;
        GameScreen.lastNpcSlot = 0;
        GameController.player.reset();

        npcs.addElement(GameController.player);
        GameScreen.party.addElement(GameController.player);

        GameController.map = null;
        GameController.map = new TileMap(GameScreen.mainPak, mapName, 240, 320, true);
        GameState.tileImageName = entry;
        GameScreen.spriteCount = 0;
        state = 1;

        if (getVariable("R1") == 2) {
            spawnNpc(1, 1, GameController.player.posX / GameController.map.cellWidth, GameController.player.posY / GameController.map.cellHeight, true, true, null, 0, 0, false);
        }

        if (getVariable("R2") == 2) {
            spawnNpc(2, 1, GameController.player.posX / GameController.map.cellWidth, GameController.player.posY / GameController.map.cellHeight, true, true, null, 0, 0, false);
        }

        if (getVariable("R3") == 2) {
            spawnNpc(3, 1, GameController.player.posX / GameController.map.cellWidth, GameController.player.posY / GameController.map.cellHeight, true, true, null, 0, 0, false);
        }

        return true;
    }

    public static void clearNpcs() {
        npcs.removeAllElements();
        npcs = new Vector();

        GameScreen.party.removeAllElements();
        GameScreen.cachedImageNames = null;
        GameScreen.cachedImages = null;
        System.gc();

        GameScreen.cachedImageNames = new String[20];
        GameScreen.cachedImages = new Image[20];
        GameScreen.cachedImageCount = 0;
    }

    private String getArg(String line, int index) {
        try {
            line = line.substring(1, line.length()).trim();
            if (line.length() <= 0) {
                return null;
            }
            return splitField(line + ",", index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    private boolean getBoolArg(String line, int index) {
        try {
            if (getArg(line, index).toLowerCase().compareTo("true") == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private int getIntArg(String line, int index) {
        try {
            String text = getArg(line, index).trim();
            if (ScriptEngine.hasVariable(text)) {
                return ScriptEngine.getVariable(text);
            }

            return parseIntOr0(getArg(line, index));
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setVariable(String name, int value) {
        GameController.log("变量 ：" + name + " 值：" + value);
        variables.put(name, new StringBuffer().append(value).append("").toString());
    }

    // 从1开始
    private static String splitField(String text, int index, String separator) {
        if (index <= 0) {
            return null;
        } else {
            int start = 0;
            int end = 0;

            for (int i = 0; i < index; ++i) {
                if (i == 0) {
                    start = end;
                } else {
                    start = end + separator.length();
                }

                if (start >= text.length()) {
                    return null;
                }
                end = text.indexOf(separator, start);
            }

            if (end == -1) {
                return text.substring(start);
            }

            return text.substring(start, end);
        }
    }

    private static int countCommas(String text) {
        int count = 0;

        for (int pos = text.indexOf(",", 0); pos >= 0; pos = text.indexOf(",", pos + 1)) {
            ++count;
        }

        ++count;
        return count;
    }

    private static int parseIntOr0(String text) {
        try {
            return Integer.valueOf(text).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean hasVariable(String name) {
        return variables.containsKey(name);
    }

    public static int getVariable(String name) {
        if (!variables.containsKey(name)) {
            return 0;
        }
        int value = Integer.parseInt((String) variables.get(name));
        System.out.println("getValue sName  " + name + value);
        return value;
    }
}
