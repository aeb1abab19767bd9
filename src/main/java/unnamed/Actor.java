/*
 * Holds one character's stats, loaded by kind from GameScreen.roleStats, together with its
 * position, facing and animation state, and draws it through a SpriteAnimation. The constructor
 * reads stats in a fixed column order and then calls reset, which places the actor at the origin.
 * Facing uses 1 and -1 for vertical steps and 2 and -2 for horizontal ones. move,
 * moveWithinBounds, turn, setDirection and draw all share these values. draw reads flags in
 * GameScreen, GameController and ScriptEngine to choose between walking and idle. When an attack
 * sequence ends, it clears GameScreen.busy and sets ScriptEngine.state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int blinkTimer;
    private int idleFrame = 0;
    private int walkFrame = 0;
    public int baseY;
    public boolean attacking;
    public int spawnY;
    /**
     * setDirection sets this to the opposite of direction, e.g. -2 for 2.
     */
    public byte reverseStep;
    public int kind;
    public byte direction;
    public int slot;
    public int statColumn;
    public int hp;
    public int maxHp;
    public int atkPower;
    public int defense;
    public int speed;
    public int dodge;
    public int width;
    public int height;
    public int state;
    private int subState;
    public int stepSize;
    public int screenX;
    public int screenY;
    public int posX;
    public int posY;
    public int bodyOffsetX;
    public int bodyOffsetY;
    public int bodyWidth;
    public int bodyHeight;
    /**
     * draw adds 100 whenever the position changed since the last draw, and move adds 1 per call.
     * draw wraps it to 0 once it passes 9999 and compares it with waitTime.
     */
    public int timer;
    public int animId;
    public int lastPosX;
    public int lastPosY;
    public int tickCount;
    /**
     * Signed offset added to the target pointer's x in drawHpBar. decayKnockback shrinks it toward
     * 0 with alternating sign.
     */
    public int knockback;
    public int waitTime;
    public int tag;
    public String animName;
    public String soundName;
    public String displayName;
    public SpriteAnimation anim;
    public boolean invincible;
    public boolean alive;
    public boolean active;
    public boolean hidden = false;
    public boolean frameReady;
    public boolean flipped;
    public boolean inParty = false;
    public boolean flashing;
    public boolean dead;
    /**
     * One more than the attack frame last returned by advanceFrame.
     */
    private int animTicks;
    public int mp;
    public String script;
    public int deathFrames;
    public int lastDirection;
    public int animCounter;
    public int actionState;
    public boolean moving;
    public boolean stuck;
    public boolean triggersScript;
    public boolean autoTrigger; // never set here: an NPC that walks into the player starts nothing
    public boolean fixedPath;
    public int interval;
    public int moveLock;
    public int moveCount;
    public int velX;
    public int velY;

    public final void clearKnockback() {
        this.knockback = 0;
    }

    /**
     * Puts the actor back at the origin, both on screen and in the world, and marks it alive and
     * active. This method sets dead only when hp is 0 or less and never clears it.
     */
    public final void reset() {
        this.screenX = 0;
        this.screenY = 0;
        this.posX = 0;
        this.posY = 0;
        // 6 is none of the four facings draw handles, so until setDirection runs only an attack
        // animation is drawn.
        this.direction = 6;
        this.alive = true;
        this.active = true;
        if (this.hp <= 0) {
            this.dead = true;
        }
    }

    /**
     * Returns the next column and advances statColumn, so the order of calls decides which stat
     * each field gets.
     */
    private int readStat() {
        return GameScreen.roleStats[this.kind][this.statColumn++];
    }

    /**
     * kind indexes GameScreen.roleNames, roleStats and roleMapAnims, so it must be a valid row in
     * all three.
     */
    public Actor(final int kind, final int slot) {
        this.kind = kind;
        this.displayName = GameScreen.roleNames[this.kind];
        this.statColumn = 0;
        this.slot = slot;
        // Column order: two unused, hp, mp, speed, two unused, atkPower, defense, width,
        // height, state, stepSize, body offset x/y, body width/height. Every read must stay,
        // even when its value is replaced, or later columns shift.
        this.readStat();
        this.readStat();
        this.hp = this.readStat();
        this.mp = this.readStat();
        this.speed = this.readStat();
        this.readStat();
        this.readStat();
        this.atkPower = this.readStat();
        this.defense = this.readStat();
        this.width = this.readStat();
        this.width = 16;
        this.height = this.readStat();
        this.height = 32;
        this.state = this.readStat();
        this.stepSize = this.readStat();
        System.out.println("人物的步长：" + this.stepSize);
        this.bodyOffsetX = this.readStat();
        this.bodyOffsetX = 4;
        this.bodyOffsetY = this.readStat();
        this.bodyOffsetY = 4;
        this.bodyWidth = this.readStat();
        this.bodyWidth = 8;
        this.bodyHeight = this.readStat();
        this.bodyHeight = 8;
        this.animName = GameScreen.roleMapAnims[this.kind];
        // With battleState -1, anim stays null and draw renders nothing for this actor.
        if (GameScreen.battleState != -1) {
            // Folder "/" makes SpriteAnimation look for "/" + animName + ".dat" at the resource
            // root.
            this.anim = new SpriteAnimation("/", this.animName);
        }
        // reset comes last so its dead check sees the hp just read from the table. A table hp of 0
        // gives a dead actor.
        this.reset();
    }

    /**
     * True when any moveOrders entry has a roleIndex equal to this actor's kind.
     */
    private boolean isOnStage() {
        boolean onStage = false;
        for (int i = 0; i < ScriptEngine.moveOrders.length; ++i) {
            if (this.kind == ScriptEngine.moveOrders[i].roleIndex) {
                onStage = true;
            }
        }
        return onStage;
    }

    public final void draw(final Graphics graphics, final int viewX, final int viewY) {
        if (this.hidden) {
            return;
        }
        // Screen position: viewX plus half the actor's width, and viewY plus its full height.
        final int originX = viewX + (this.width >> 1);
        final int originY = viewY + this.height;
        if (this.timer > 9999) {
            this.timer = 0;
        }
        // Moving since the last draw adds 100 to timer. A hidden actor returns before lastPosX and
        // lastPosY are updated, so the first draw after unhiding counts any move made while
        // hidden.
        if (this.lastPosX != this.posX || this.lastPosY != this.posY) {
            this.timer += 100;
        }
        int lift = 0;
        if (this.active && this.state == 4 && this.subState == 1 && GameScreen.screenState == 18) {
            lift = this.timer % 2;
        }
        // Frames advance and are drawn only when timer has reached waitTime or frameReady is
        // false. clearFrameReady sets frameReady false, so unless something sets it again, every
        // later call passes this test.
        if (this.timer >= this.waitTime || !this.frameReady) {
            this.clearFrameReady();
            int walking = 0;
            // walking picks the walk (1) or idle (0) sequence. Off screen 18, it is forced to idle
            // and GameController.playerWalking is cleared.
            if (GameController.playerWalking && this.inParty) {
                walking = 1;
            }
            // During a replay, an actor named by any move order walks.
            if (GameScreen.replaying && this.isOnStage()) {
                walking = 1;
            }
            // During a replay whose first move order has npcId 0, party members of kinds 1, 2 and
            // 3 walk as well.
            if (GameScreen.replaying && ScriptEngine.moveOrders[0].npcId == 0 && (this.kind == 1 || this.kind == 2 || this.kind == 3) && this.inParty) {
                walking = 1;
            }
            if (GameScreen.screenState != 18) {
                walking = 0;
                GameController.playerWalking = false;
            }
            if (this.anim != null) {
                // An attack plays sequence animId whatever the facing, ahead of the direction
                // checks.
                if (this.attacking) {
                    this.anim.drawAnimation(graphics, this.animId, this.advanceFrame(this.animId), this.posX + originX, this.posY + originY - lift);
                } else if (this.direction == 1) {
                    if (walking != 0) {
                        this.anim.drawAnimation(graphics, 1, this.advanceWalk(), this.posX + originX, this.posY + originY - lift);
                    } else {
                        // Setting walkFrame to 1 while idle makes the next walk frame 2 after
                        // advanceWalk's increment. It is 0 instead if sequence 1 has two frames or
                        // fewer.
                        this.walkFrame = 1;
                        this.anim.drawAnimation(graphics, 0, this.advanceIdle(), this.posX + originX, this.posY + originY - lift);
                    }
                } else if (this.direction == -1) {
                    if (walking != 0) {
                        this.anim.drawAnimation(graphics, 3, this.advanceWalk(), this.posX + originX, this.posY + originY - lift);
                    } else {
                        this.walkFrame = 1;
                        this.anim.drawAnimation(graphics, 2, this.advanceIdle(), this.posX + originX, this.posY + originY - lift);
                    }
                } else if (this.direction == 2) {
                    if (walking != 0) {
                        this.anim.drawAnimation(graphics, 5, this.advanceWalk(), this.posX + originX, this.posY + originY - lift);
                    } else {
                        this.walkFrame = 1;
                        this.anim.drawAnimation(graphics, 4, this.advanceIdle(), this.posX + originX, this.posY + originY - lift);
                    }
                } else if (this.direction == -2) {
                    if (walking != 0) {
                        this.anim.drawAnimation(graphics, 7, this.advanceWalk(), this.posX + originX, this.posY + originY - lift);
                    } else {
                        this.walkFrame = 1;
                        this.anim.drawAnimation(graphics, 6, this.advanceIdle(), this.posX + originX, this.posY + originY - lift);
                    }
                }
            }
        }
        this.lastPosX = this.posX;
        this.lastPosY = this.posY;
    }

    /**
     * Returns animTicks - 1 as the frame. With 3 frames and animTicks at 0, calls return 0, 1 and
     * 2. The fourth call wraps animTicks to 1, returns 0 and ends the attack by clearing attacking
     * and GameScreen.busy and setting ScriptEngine.state to 1.
     */
    private int advanceFrame(final int sequence) {
        if (++this.animTicks > this.anim.getFrameCount(sequence)) {
            this.animTicks = 1;
            this.attacking = false;
            GameScreen.busy = false;
            ScriptEngine.state = 1;
        }
        return this.animTicks - 1;
    }

    /**
     * Advances only on screen 18, so elsewhere the idle frame holds. The wrap limit is sequence
     * 0's frame count whichever idle sequence (0, 2, 4 or 6) is drawn; with 4 frames it returns 1,
     * 2, 3, 0, 1.
     */
    private int advanceIdle() {
        if (GameScreen.screenState == 18) {
            ++this.idleFrame;
        }
        if (this.idleFrame >= this.anim.getFrameCount(0)) {
            this.idleFrame = 0;
        }
        return this.idleFrame;
    }

    /**
     * The wrap limit comes from sequence 1 for every direction. Unlike advanceIdle it advances on
     * any screen, though draw only walks on screen 18.
     */
    private int advanceWalk() {
        ++this.walkFrame;
        if (this.walkFrame >= this.anim.getFrameCount(1)) {
            this.walkFrame = 0;
        }
        return this.walkFrame;
    }

    /**
     * Draws only while flashing and while none of GameScreen's hurt, attack or skill flags is set.
     * blinkTimer / 2 % 3 runs 0, 0, 1, 1, 2, 2, so the pointer, anchored top and horizontal centre
     * (17), steps down by 0, 2 and 4 pixels and shifts sideways by knockback.
     */
    public final void drawHpBar(final Graphics graphics, final int x, final int y) {
        if (this.flashing) {
            ++this.blinkTimer;
            if (this.blinkTimer > 1000) {
                this.blinkTimer = 0;
            }
            if (!GameScreen.partyHurt && !GameScreen.enemyHurt && !GameScreen.partyAttacking && !GameScreen.enemyAttacking && !GameScreen.partySkillActive) {
                graphics.drawImage(GameScreen.targetPointer, x + this.knockback, y - 56 - GameScreen.targetPointer.getHeight() - 4 + 2 * (this.blinkTimer / 2 % 3), 17);
                // Only kinds above 3 get a health bar: a black 34 by 5 box, with a red fill up to
                // 30 pixels wide inside a 2-pixel margin.
                if (this.kind > 3) {
                    graphics.setColor(0);
                    graphics.fillRect(x - 17, y + 3, 34, 5);
                    // The fill scales hp to 30 pixels: hp 45 of maxHp 90 gives 15. maxHp must be
                    // non-zero, as it is the divisor.
                    final int barWidth = this.hp * 30 / this.maxHp;
                    graphics.setColor(16711680);
                    graphics.fillRect(x - 17 + 2, y + 3 + 2, barWidth, 2);
                }
            }
        }
    }

    /**
     * Each call drops the magnitude by one and makes odd results negative. Starting at 5 it
     * returns 4, -3, 2, -1 and then 0, where it stays.
     */
    public final int decayKnockback() {
        if (this.knockback == 0) {
            return this.knockback;
        }
        this.knockback = Math.abs(this.knockback);
        --this.knockback;
        if (this.knockback % 2 == 1) {
            this.knockback = -this.knockback;
        }
        return this.knockback;
    }

    /**
     * Takes the new value only when the current one is 0 or negative. A positive knockback still
     * decaying isn't replaced, while a negative one is.
     */
    public final void setKnockback(final int knockback) {
        if (this.knockback <= 0) {
            this.knockback = knockback;
        }
    }

    /**
     * Edges count as inside, and an actor that isn't alive contains no point.
     */
    public final boolean contains(final int x, final int y) {
        // The hit test uses the actor's width and height as the box size, not the body box.
        return this.alive && x >= this.posX && y >= this.posY && x <= this.posX + this.width && y <= this.posY + this.height;
    }

    /**
     * Every call adds 1 to timer, even for a direction outside 1, -1, 2 and -2, which moves
     * nothing. -2 and 2 decrease and increase posX, and -1 and 1 decrease and increase posY, by
     * stepSize.
     */
    public final void move(final int direction) {
        ++this.timer;
        switch (direction) {
            case -2: {
                this.posX -= this.stepSize;
                return;
            }
            case -1: {
                this.posY -= this.stepSize;
                return;
            }
            case 1: {
                this.posY += this.stepSize;
                return;
            }
            case 2: {
                this.posX += this.stepSize;
                break;
            }
            default: {}
        }
    }

    /**
     * Limits are minX..maxX for screenX and minY..maxY for screenY. The test comes before the
     * step, so offset can overshoot: a limit of 10, step 4 and offset 8 gives 12.
     */
    public final void moveWithinBounds(final int direction, final int minX, final int minY, final int maxX, final int maxY) {
        switch (direction) {
            case 2: {
                // The world position follows with the same step only when the screen offset moved.
                // At a limit neither changes and timer isn't bumped.
                if (this.screenX < maxX) {
                    this.screenX += this.stepSize;
                    this.move(direction);
                    return;
                }
                break;
            }
            case -2: {
                if (this.screenX > minX) {
                    this.screenX -= this.stepSize;
                    this.move(direction);
                    return;
                }
                break;
            }
            case 1: {
                if (this.screenY < maxY) {
                    this.screenY += this.stepSize;
                    this.move(direction);
                    return;
                }
                break;
            }
            case -1: {
                if (this.screenY > minY) {
                    this.screenY -= this.stepSize;
                    this.move(direction);
                    return;
                }
                break;
            }
            default: {}
        }
    }

    /**
     * Faces the opposite way: 2 becomes -2, 1 becomes -1, and so on. Other values leave the facing
     * unchanged.
     */
    public final void turn(final int direction) {
        switch (direction) {
            case 2: {
                this.setDirection(-2);
                return;
            }
            case -2: {
                this.setDirection(2);
                break;
            }
            case 1: {
                this.setDirection(-1);
                return;
            }
            case -1: {
                this.setDirection(1);
                return;
            }
            default: {}
        }
    }

    /**
     * Sets direction and its opposite in reverseStep together. A value outside the four facings
     * changes neither.
     */
    public final void setDirection(final int direction) {
        switch (direction) {
            case 2: {
                this.reverseStep = -2;
                this.direction = 2;
                return;
            }
            case -2: {
                this.reverseStep = 2;
                this.direction = -2;
                break;
            }
            case 1: {
                this.reverseStep = -1;
                this.direction = 1;
                return;
            }
            case -1: {
                this.reverseStep = 1;
                this.direction = -1;
                return;
            }
            default: {}
        }
    }

    public final void clearFrameReady() {
        this.frameReady = false;
    }
}
