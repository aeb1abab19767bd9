/*
 * Keeps the game's shared state in static fields and moves actors around the tile map. The shared
 * state covers the camera, map, player, script engine, random source and UI helpers. Directions
 * use four codes, as moveObject applies them: 1 is up, -1 is down, 2 is left and -2 is right.
 * findSidestep reads player and map to find an open side. updateEnemies walks the script engine's
 * NPC list each frame and uses canMoveTo, moveObject, tryRandomMove and updateObject to turn, step
 * or reverse each on-screen actor. map, player and ScriptEngine.npcs must be set before these
 * helpers run.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameController {

    public static int cameraX;
    public static int cameraY;
    public static int[][] trail;
    public static boolean playerWalking;
    public static Random random;
    /**
     * Typed as Sprite; CondorHeroMidlet.gameExit calls releasePlayer on it before the MIDlet is
     * destroyed.
     */
    public static Sprite music;
    public static TileMap map;
    public static Actor player;
    public static ScriptEngine script;
    public static MessageBox messageBox;
    public static InputManager targetMenu;
    public static BoxPainter boxPainter;
    public static int timeLimit;

    static {
        // Runs once, on first use of the class. map and player are not assigned here and stay null
        // until set elsewhere.
        GameController.trail = new int[16][4];
        GameController.random = new Random();
        GameController.music = new Sprite();
        GameController.script = new ScriptEngine();
        GameController.messageBox = MessageBox.getInstance();
        GameController.targetMenu = InputManager.getInstance();
        GameController.boxPainter = new BoxPainter();
        GameController.timeLimit = 99;
    }
    
    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * Probes the map 16 px to either side of the body centre, both one step ahead and level with
     * the centre. Returns the side (±2 when moving vertically, ±1 when moving horizontally) whose
     * two probes are both walkable. The negative side is checked first, and 0 means neither side
     * is open.
     */
    public static int findSidestep() {
        int negativeAhead = 0;
        int positiveAhead = 0;
        int negativeLevel = 0;
        int positiveLevel = 0;
        // Vertical movement. Direction 1 moves up (moveObject subtracts from posY), so its "ahead"
        // probes sit 16 px above the body centre; for -1 they sit 16 px below.
        if (GameController.player.direction == 1 || GameController.player.direction == -1) {
            // Example: posX 100, bodyOffsetX 4 and bodyWidth 16 put the centre at x 112. With
            // cellWidth 16, this probe checks column (112-16)/16 = 6 and the positive-side probe
            // checks column 128/16 = 8.
            if (!GameController.map.isWalkable((GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2 - 16) / GameController.map.cellWidth, (GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2 - ((GameController.player.direction == 1) ? 16 : -16)) / GameController.map.cellHeight)) {
                negativeAhead = 0;
            } else {
                negativeAhead = 1;
            }
            if (!GameController.map.isWalkable((GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2 + 16) / GameController.map.cellWidth, (GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2 - ((GameController.player.direction == 1) ? 16 : -16)) / GameController.map.cellHeight)) {
                positiveAhead = 0;
            } else {
                positiveAhead = 1;
            }
            if (!GameController.map.isWalkable((GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2 - 16) / GameController.map.cellWidth, (GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2) / GameController.map.cellHeight)) {
                negativeLevel = 0;
            } else {
                negativeLevel = 1;
            }
            if (!GameController.map.isWalkable((GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2 + 16) / GameController.map.cellWidth, (GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2) / GameController.map.cellHeight)) {
                positiveLevel = 0;
            } else {
                positiveLevel = 1;
            }
            if (negativeAhead == 1 && negativeLevel == 1) {
                return -2;
            }
            if (positiveAhead == 1 && positiveLevel == 1) {
                return 2;
            }
            return 0;
        } else if (GameController.player.direction == 2 || GameController.player.direction == -2) {
            if (!GameController.map.isWalkable((GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2 + ((GameController.player.direction == -2) ? 16 : -16)) / GameController.map.cellWidth, (GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2 - 16) / GameController.map.cellHeight)) {
                negativeAhead = 0;
            } else {
                negativeAhead = 1;
            }
            if (!GameController.map.isWalkable((GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2 + ((GameController.player.direction == -2) ? 16 : -16)) / GameController.map.cellWidth, (GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2 + 16) / GameController.map.cellHeight)) {
                positiveAhead = 0;
            } else {
                positiveAhead = 1;
            }
            if (!GameController.map.isWalkable((GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2) / GameController.map.cellWidth, (GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2 - 16) / GameController.map.cellHeight)) {
                negativeLevel = 0;
            } else {
                negativeLevel = 1;
            }
            if (!GameController.map.isWalkable((GameController.player.posX + GameController.player.bodyOffsetX + GameController.player.bodyWidth / 2) / GameController.map.cellWidth, (GameController.player.posY + GameController.player.bodyOffsetY + GameController.player.bodyHeight / 2 + 16) / GameController.map.cellHeight)) {
                positiveLevel = 0;
            } else {
                positiveLevel = 1;
            }
            if (negativeAhead == 1 && negativeLevel == 1) {
                return -1;
            }
            if (positiveAhead == 1 && positiveLevel == 1) {
                return 1;
            }
            return 0;
        } else {
            // Direction 0 or any other value has no ahead, so no sidestep is offered.
            return 0;
        }
    }

    /**
     * Two independent steps. Velocity changes only while moveLock is 0. Position changes and
     * moveCount goes up only while the actor is both moving and active. A direction outside ±1 and
     * ±2 changes neither velocity nor position, but moveCount still goes up when moving and
     * active.
     */
    public static void moveObject(final Actor actor, final byte direction) {
        if (actor.moveLock == 0) {
            switch (direction) {
                case -2: {
                    actor.velX += actor.stepSize;
                    break;
                }
                case -1: {
                    actor.velY += actor.stepSize;
                    break;
                }
                case 1: {
                    actor.velY -= actor.stepSize;
                    break;
                }
                case 2: {
                    actor.velX -= actor.stepSize;
                    break;
                }
            }
        }
        if (actor.moving && actor.active) {
            switch (direction) {
                case -2: {
                    actor.posX += actor.stepSize;
                    break;
                }
                case -1: {
                    actor.posY += actor.stepSize;
                    break;
                }
                case 1: {
                    actor.posY -= actor.stepSize;
                    break;
                }
                case 2: {
                    actor.posX -= actor.stepSize;
                    break;
                }
            }
            ++actor.moveCount;
        }
    }

    /**
     * Actors whose state is below 4 are never turned. Because Java's % takes its sign from the
     * dividend, a negative oneIn gives the same odds as its magnitude, so -2 behaves like 2.
     */
    public static void tryRandomMove(final Actor actor, final int oneIn) {
        if (actor.state < 4) {
            return;
        }
        int direction = 0;
        // nextInt()%oneIn can be negative, so only an exact 0 triggers a move. Then direction is in
        // -2..2, and 0 does nothing. A oneIn of 0 throws ArithmeticException.
        if (GameController.random.nextInt() % oneIn == 0) {
            direction = GameController.random.nextInt() % 3;
        }
        switch (direction) {
            case -2: {
                actor.setDirection(-2);
                break;
            }
            case -1: {
                actor.setDirection(-1);
                break;
            }
            case 1: {
                actor.setDirection(1);
                break;
            }
            case 2: {
                actor.setDirection(2);
                break;
            }
        }
    }

    /**
     * Each pass handles only actors that ScriptEngine.isOnScreen accepts. Off-screen actors keep
     * their direction, timer and position unchanged.
     */
    public static void updateEnemies() {
        // The loop starts at 1, so the element at index 0 of npcs is never updated here.
        for (int size = ScriptEngine.npcs.size(), i = 1; i < size; ++i) {
            final Actor actor = (Actor) ScriptEngine.npcs.elementAt(i);
            if (ScriptEngine.isOnScreen(actor)) {
                // This block runs only on even frames. Since 10 is even, the frameCount % 10 test
                // below still fires on every tenth frame.
                if (actor.interval > 0 && GameScreen.frameCount % 2 == 0) {
                    if (!actor.fixedPath && (GameScreen.frameCount % 10 == 0 || actor.direction == 0)) {
                        // The unsigned shift clears the sign bit, so the index is always 0..3 and
                        // picks one of the four direction codes.
                        actor.direction = new byte[]{-2, -1, 1, 2}[(GameController.random.nextInt() >>> 1) % 4];
                    }
                    int direction = actor.direction;
                    actor.turn(actor.direction);
                    // When the way ahead is blocked, the direction is negated and applied below,
                    // so the actor turns back the way it came.
                    if (GameController.script.canMoveTo(actor)) {
                        actor.moving = true;
                        moveObject(actor, (byte) actor.direction);
                        // moving is cleared again right after the step. When this step ran, the
                        // later !stuck && moving check is false for the same pass.
                        actor.moving = false;
                    } else {
                        direction = -direction;
                    }
                    actor.setDirection(direction);
                    ++actor.timer;
                    // moveCount goes up here on every processed frame, in addition to the
                    // increment inside moveObject when the step is taken.
                    ++actor.moveCount;
                    // Fixed-path actors never pick random directions. Their timer only decides
                    // when to call turn again with the current direction.
                    if (actor.fixedPath && actor.timer > actor.interval) {
                        actor.timer = 0;
                        actor.turn(direction);
                    }
                }
                if (!actor.stuck && actor.moving) {
                    if (!actor.stuck) {
                        tryRandomMove(actor, 1);
                    }
                    updateObject(actor);
                }
            }
        }
    }

    /**
     * For an on-screen actor with a free path, the odds of a turn depend on its direction.
     * Direction ±1 gives oneIn 1, so a roll happens every call; ±2 gives one chance in 2. A
     * blocked actor always rolls.
     */
    public static void updateObject(final Actor actor) {
        if (ScriptEngine.isOnScreen(actor)) {
            if (GameController.script.canMoveTo(actor)) {
                if (!actor.stuck) {
                    tryRandomMove(actor, actor.direction);
                }
            } else {
                tryRandomMove(actor, 1);
            }
        }
    }

    /**
     * Three codes count as confirm: 6, Canvas.KEY_NUM5 and 5.
     */
    public static boolean isConfirmKey(final int keyCode) {
        return keyCode == 6 || keyCode == Canvas.KEY_NUM5 || keyCode == 5;
    }

}
