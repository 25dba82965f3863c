/*
 * Runs one map enemy: it builds the enemy from a template table, steps it through an AI state
 * machine each frame, draws it, and turns attack events into damage. loadEnemyTable fills the
 * static enemyTable from the "ENEMY" config section. It must run before create, which copies a
 * template row into attributes and caches the fields the AI reads. update moves the enemy between
 * idle (0), move (2), attack (3), hurt (4), knockback (5), dead (6) and dying (7). It does this
 * through setState, which also builds move paths and hands out experience and drops on death.
 * accept checks a hit, works out hit, critical and damage, and calls takeDamage, which picks state
 * 4 or 7. enemyTable, speedScale and strikeDir are static and shared by every Enemy.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import app.game.GameCanvas;
import game.Screen;

class Enemy extends GameObject {

    private int enemyId    = 0;
    /**
     * Respawn delay in milliseconds, from template slot 6 in seconds; update compares it with the
     * time elapsed since lastRespawn.
     */
    private int respawnMillis    = 0;
    /**
     * Starts as template slot 7, then is re-rolled after each attack in state 3 among slots 7, 9
     * and 11; canAttack reads it for mana cost, cooldown and the skillId > 0 check.
     */
    private int skillId   = 0;
    private int height     = 0;
    /**
     * Template slot 15, used as the divisor term in the hit threshold in accept.
     */
    private int defense = 0;
    private int maxMp     = 0;
    private int exp        = 0;
    private int dropItem1  = 0;
    private int dropItem2  = 0;
    private int dropItem3  = 0;
    private int dropItem4  = 0;
    /**
     * Base chances come from the template; setState(6) overwrites all four with the player's
     * accuracy bonus added before rolling drops.
     */
    private int dropChance1 = 0;
    private int dropChance2 = 0;
    private int dropChance3 = 0;
    private int dropChance4 = 0;
    /**
     * Template slot 34; when the player holds this quest at death, a cutscene channel is started
     * from the quest's task value 17.
     */
    private int questId  = 0;

    /** Enemy template table keyed by enemy id. */
    private static Hashtable enemyTable;

    /**
     * Starts at maxHp and is clamped at 0 by takeDamage; paint scales the bar against template
     * slot 18, not against maxHp.
     */
    private int hp = 0;
    private int mp = 0;
    /**
     * Cache of the last arguments given to placeAt, so setPose calls placeAt again only when the
     * pose changes or the state is 4.
     */
    private int poseA = 0;
    private int poseB = 0;
    /**
     * Only ever set to GameScreen.player; it is cleared on death or when no player exists.
     */
    private GameObject target;

    /**
     * True for ids 100 through 498; bosses skip knockback in state 4 and set
     * StageController.dialogShown once their death animation ends.
     */
    private boolean isBoss       = false;
    private boolean unusedH = false;
    /**
     * Set every knockback frame and cleared in state 0; when it is true at the end of update, one
     * effect 13 is spawned and the flag is reset.
     */
    private boolean effectFlagA = false;
    /**
     * Holds the time the death animation finished; update measures the respawn delay from it while
     * flag 4 is set.
     */
    private long lastRespawn;
    private long currentTime;
    /**
     * Time of the last skill cast; canAttack treats skill value 3 as the cooldown in milliseconds
     * since this time.
     */
    private long lastAttack;

    // AI state
    private int  idleTicks;
    /**
     * Set by canAttack while the skill cooldown is still running, which keeps idle and knockback
     * from switching to chasing the target.
     */
    private boolean chaseBlocked;
    /** Move path: [targetX, targetY, velX, velY] in 8-bit fixed point. */
    private int[] movePath;
    /** Knockback step distance, divided by speedScale after each step. */
    private int moveTimer = 40;
    /**
     * Divisor applied to moveTimer after each knockback step; with 2 the steps are 40, 20, 10, 5,
     * 2 and 1, then moveTimer hits 0 and the next frame ends the knockback.
     */
    private static int speedScale;

    // Knockback
    private int strikeOffset = 0;
    /** Static knockback direction (shared between Enemy instances). */
    private static int strikeDir = 0;
    /**
     * Holds the last damage taken; update uses it only as a non-zero trigger for one flash effect
     * and then resets it to 0.
     */
    private int hitFlash = 0;
    /**
     * Incremented before each flash and reset after passing 4, so successive flashes use frame
     * offsets 1, 2, 3, 4, 0, 1 and so on.
     */
    private int hitFrame = 0;

    /**
     * Set on respawn so the next end of update spawns effect 18 raised by 0xa00.
     */
    private boolean effectFlagB = false;
    /**
     * Rewritten on every hit from the skill type: types 1 to 4 make it false, which skips the
     * armour subtraction of template slot 14.
     */
    private boolean visible = true;

    // CharState parts
    private CharState[] parts = new CharState[7];
    /**
     * Time of the last tick of the parts, so updateParts runs them at most once per second.
     */
    private long lastPartUpdate;

    /**
     * Create a new Enemy game object.
     *
     * @param dummy  unused
     * @param spawnInfo  spawn parameters passed to applyParams
     * @param typeId  enemy id, key into the enemy table
     * @return  new Enemy
     */
    public static GameObject create(int dummy, int[] spawnInfo, int typeId) {
        Enemy enemy = new Enemy();
        enemy.applyParams(1, spawnInfo);
        StageController.addToList(enemy, 0);
        enemy.setState(0);
        // attributes is taken from a pool and then filled from the template, so the slot reads
        // below depend on the table row's layout.
        enemy.attributes = IntArrayPool.obtain();
        enemy.enemyId = typeId;

        // boss check: id >= 100 && id < 499
        if (typeId >= 100 && typeId < 499) {
            enemy.isBoss = true;
        }

        // load template from enemy table
        int[] template = (int[]) enemyTable.get(new Integer(typeId));
        if (template == null) {
            new StringBuffer().append("\u654c\u4eba\u6ca1\u6709\u5b9a\u4e49\uff0cid\uff1a").append(typeId);
        }
        enemy.attributes.setValues(template);

        // store the current position (world -> tile) into the attributes
        enemy.attributes.values[1] = GameCanvas.roundDiv256(enemy.posX);
        // Slots 1 and 2 now hold the spawn point; update reads them back through setTileX/setTileY
        // when the enemy is reborn.
        enemy.attributes.values[2] = GameCanvas.roundDiv256(enemy.posY);

        // read attribute fields
        int tileX    = enemy.attributes.values[3];
        int tileY    = enemy.attributes.values[4];
        // For example, a template value of 30 gives a 30000 ms wait between death and rebirth.
        enemy.respawnMillis = enemy.attributes.values[6] * 1000;
        enemy.skillId = enemy.attributes.values[7];
        enemy.height  = enemy.attributes.values[13];
        enemy.defense = enemy.attributes.values[15];
        enemy.maxHp = enemy.attributes.values[18];
        enemy.maxMp     = enemy.attributes.values[19];
        enemy.exp     = enemy.attributes.values[20];
        enemy.dropItem1  = enemy.attributes.values[22];
        enemy.dropItem2  = enemy.attributes.values[24];
        enemy.dropItem3  = enemy.attributes.values[26];
        enemy.dropItem4  = enemy.attributes.values[28];
        enemy.dropChance1 = enemy.attributes.values[23];
        enemy.dropChance2 = enemy.attributes.values[25];
        enemy.dropChance3 = enemy.attributes.values[27];
        enemy.dropChance4 = enemy.attributes.values[29];
        enemy.questId  = enemy.attributes.values[34];

        // initial HP/MP
        enemy.hp = enemy.maxHp;
        enemy.mp = enemy.maxMp;

        // position in tile
        enemy.setCell(tileX, tileY);
        // setState(0) above cached drawOrder(1) and -1; resetting poseB to 0 makes it differ from
        // the -1 used by states 0, 2 and 5, so the next setPose always calls placeAt.
        enemy.poseA = 0;
        enemy.poseB = 0;

        // The idle counter starts at a random offset, so the idleTicks % 32 wander check fires on
        // different frames for different enemies.
        enemy.idleTicks = GameCanvas.randomInRange(0, 0x20);
        // Must run before the first update: canAttack and the move and hurt states read parts[0],
        // [1], [3] and [6] without null checks.
        enemy.initParts();
        return enemy;
    }

    /**
     * Load enemy attribute templates from config.
     */
    public static void loadEnemyTable() {
        // Loading happens once; later calls return here, and the config section is removed after
        // the first load anyway.
        if (enemyTable != null) return;
        enemyTable = new Hashtable();

        ConfigReader cfg = ConfigReader.getInstance();
        Hashtable section = cfg.getSection("ENEMY");
        Enumeration keys = section.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String s = (String) section.get(key);
            new StringBuffer().append("key:").append(key).append(" ").append(s);
            // Each value is a comma-separated list of ints; the key is parsed with
            // Integer.valueOf, so a non-numeric key throws NumberFormatException.
            int[] values = ConfigReader.splitToInts(s, 0, ",", 0x23);
            enemyTable.put(Integer.valueOf(key), values);
        }
        cfg.removeSection("ENEMY");
    }

    // state -> animation pose
    private void setPose(int state) {
        // poseB defaults to -1; the attack, hurt, dead and dying states use 1, and any state not
        // listed, such as 1, gets pose 0.
        int poseA = 0;
        int poseB = -1;
        switch (state) {
            case 0:
                poseA = drawOrder(1);
                break;
            case 2:
                poseA = drawOrder(5);
                break;
            case 3:
                poseA = drawOrder(9);
                poseB = 1;
                break;
            case 4:
                poseA = drawOrder(13);
                poseB = 1;
                break;
            case 5:
                poseA = drawOrder(1);
                break;
            case 6:
                poseA = drawOrder(21);
                poseB = 1;
                break;
            case 7:
                poseA = drawOrder(17);
                poseB = 1;
                break;
        }
        // State 4 always calls placeAt, so a repeated hit places the sprite again even when the
        // pose already matches.
        if (this.poseA != poseA || this.poseB != poseB || state == 4) {
            placeAt(poseA, poseB);
            this.poseA = poseA;
            this.poseB = poseB;
        }
    }

    // per-frame update
    final void update() {
        // Only one pass per frame runs; a second call returns at once while the updated flag is
        // set.
        if (updated) return;
        updated = true;

        currentTime = GameCanvas.now;

        // rebirth check when flag bit 0b100 set
        if (hasFlag(0b100)) {
            // While flag 4 is set the enemy only waits; with slot 6 at 10, it revives once 10000
            // ms have passed since lastRespawn.
            if (currentTime - this.lastRespawn >= this.respawnMillis) {
                new StringBuffer().append("enemy id:").append(this.id).append(" reborn!!!");
                setState(0);
                setTileX(this.attributes.values[1]);
                setTileY(this.attributes.values[2]);
                // Clearing every flag, flag 4 included, makes the next frame run the full AI and
                // lets paint draw the enemy again.
                this.flags = 0;
                updated = true;
                this.hp = this.maxHp;
                this.mp = this.maxMp;
                this.effectFlagB = true;
                this.idleTicks = GameCanvas.randomInRange(0, 0x20);
            }
            // Returns even after a revival, so the AI first runs on the following frame.
            return;
        }

        applyScale();
        // During a cutscene both the AI and the part timers stop; only applyScale has run.
        if (CutsceneManager.hasCurrentChannel()) return;

        updateParts(currentTime);

        // find target
        if (GameScreen.player == null) {
            target = null;
        } else {
            // A dead player forces idle each frame, but target is kept.
            if (GameScreen.player.isDead()) {
                setState(0);
            }
            if (target == null) {
                boolean inRange;
                if (GameScreen.player == null) {
                    inRange = false;
                } else {
                    int rangeCheckX = GameCanvas.roundDiv256(GameScreen.player.posX);
                    int rangeCheckY = GameCanvas.roundDiv256(GameScreen.player.posY);
                    inRange = inRange(rangeCheckX, rangeCheckY, this.attributes.values[31]);
                }
                // Being hit (state 4) picks up the player even outside the aggro range in template
                // slot 31.
                if (inRange || state == 4) {
                    target = GameScreen.player;
                }
            }
            if (target != null) {
                int heading = directionTo(GameCanvas.roundDiv256(target.posX), GameCanvas.roundDiv256(target.posY));
                this.heading = heading;
            } else if (state == 2 && movePath != null) {
                // Without a target, a wandering enemy faces its path end and refreshes the move
                // pose.
                int heading = directionTo(GameCanvas.roundDiv256(movePath[0]), GameCanvas.roundDiv256(movePath[1]));
                this.heading = heading;
                setPose(2);
            }
        }

        // state machine
        boolean stopMove;
        switch (state) {
            case 0:
                // Priority order: attack if possible, else chase the target unless the cooldown
                // blocks it, else count idle frames and wander on every 32nd frame without a
                // target, e.g. idleTicks 31 becomes 32 and starts a wander.
                effectFlagA = false;
                if (canAttack(target)) {
                    setState(3);
                } else if (target != null && !chaseBlocked) {
                    setState(2);
                } else {
                    idleTicks++;
                    if (target == null && idleTicks % 32 == 0) {
                        setState(2);
                    } else {
                        setState(0);
                    }
                }
                break;

            case 2: {
                CharState freezeState = parts[1];
                // parts[1] or parts[3] in state 1 stops movement; canAttack refuses attacks under
                // the same check.
                if (freezeState.state == 1 || parts[3].state == 1) {
                    stopMove = true;
                } else if (movePath == null) {
                    stopMove = true;
                } else {
                    int dx = movePath[0] - this.posX;
                    int dy = movePath[1] - this.posY;
                    // Velocity is in 8-bit fixed point, scaled by speedFactor/1024; with
                    // movePath[2] = 512 and speedFactor 1024 the step is 512, or 2 pixels.
                    int velX = movePath[2] * GameScreen.speedFactor >> 10;
                    int velY = movePath[3] * GameScreen.speedFactor >> 10;

                    // slow down if slow-type buff active (state 1)
                    CharState buff0 = parts[0];
                    // An active parts[0] scales speed by effectParam percent, e.g. 50 turns 512
                    // into 256.
                    if (buff0.state == 1) {
                        int scale = parts[0].effectParam;
                        velX = velX * scale / 100;
                        velY = velY * scale / 100;
                    }

                    int tx = this.posX;
                    int ty = this.posY;
                    stopMove = false;
                    // Each axis moves on its own: when the remaining distance is not more than one
                    // step the axis snaps to the path end, and a blocked step calls wander instead
                    // of moving.
                    if (Math.abs(dx) > Math.abs(velX)) {
                        int checkX = GameCanvas.roundDiv256(tx + velX);
                        int checkY = GameCanvas.roundDiv256(ty);
                        if (!TileMap.isBlocked(checkX, checkY, 5)) {
                            tx += velX;
                        } else {
                            wander();
                        }
                    } else {
                        tx = movePath[0];
                    }

                    // If wander ran above, movePath is now the detour point, while dy still holds
                    // the distance to the old point.
                    if (Math.abs(dy) > Math.abs(velY)) {
                        int checkX = GameCanvas.roundDiv256(tx);
                        int checkY = GameCanvas.roundDiv256(ty + velY);
                        if (!TileMap.isBlocked(checkX, checkY, 5)) {
                            ty += velY;
                        } else {
                            wander();
                        }
                    } else {
                        ty = movePath[1];
                    }

                    setPixelPos(tx, ty);
                    // Arrival is judged after rounding to whole pixels on both axes; the path is
                    // then dropped so the next move needs a new target.
                    int pathTileX = GameCanvas.roundDiv256(movePath[0]);
                    int curTileX = GameCanvas.roundDiv256(posX);
                    if (pathTileX == curTileX) {
                        int pathTileY = GameCanvas.roundDiv256(movePath[1]);
                        int curTileY = GameCanvas.roundDiv256(posY);
                        if (pathTileY == curTileY) {
                            stopMove = true;
                        }
                    }
                    if (stopMove) {
                        movePath = null;
                    }
                }

                // The attack check comes before the stop check, so an enemy that reaches attack
                // range mid-path attacks at once.
                if (canAttack(target)) {
                    setState(3);
                } else if (stopMove) {
                    setState(0);
                }
                break;
            }

            case 3:
                // Once the attack animation ends, a 0..100 roll picks the skill: with slot 8 at 50
                // and slot 10 at 30, rolls up to 49 use slot 7, 50 to 79 use slot 9, the rest slot
                // 11.
                if (sprite.isFinished()) {
                    int roll = GameCanvas.randomInRange(0, 100);
                    if (roll < this.attributes.values[8]) {
                        skillId = attributes.values[7];
                    } else if (roll < this.attributes.values[8] + this.attributes.values[10]) {
                        skillId = attributes.values[9];
                    } else {
                        skillId = attributes.values[11];
                    }
                    int skill = skillId;
                    lastAttack = GameCanvas.now;
                    SkillEffect.create(this, target, skill, 1).submitFrame();
                    setState(0);
                }
                break;

            case 4:
                CharState freezeCheck = parts[6];
                // Knockback needs an active parts[6] and a non-boss; it sets a random sideways
                // offset of -10..10 and stores the direction toward the target in strikeDir.
                if (freezeCheck.state == 1 && !isBoss) {
                    strikeOffset = GameCanvas.randomInRange(-10, 10);
                    setState(5);
                    strikeDir = directionTo(GameCanvas.roundDiv256(target.posX), GameCanvas.roundDiv256(target.posY));
                } else if (sprite.isFinished()) {
                    setState(0);
                }
                break;

            case 5: {
                effectFlagA = true;
                int tx = GameCanvas.roundDiv256(this.posX);
                int ty = GameCanvas.roundDiv256(this.posY);
                boolean finishedMove = true;

                // moveTimer is the step distance for this frame; at 0 it is reset to 40 and the
                // knockback ends.
                if (this.moveTimer <= 0) {
                    moveTimer = 40;
                    strikeOffset = 0;
                } else {
                    finishedMove = false;
                    switch (strikeDir) {
                        // Each case moves away from the side strikeDir points to: 1028 comes from
                        // a target above and moves down, 2304 up, 8256 left, 4112 right, with
                        // strikeOffset added on the other axis.
                        case 1028: {
                            int checkX = tx + strikeOffset;
                            int checkY = ty + moveTimer;
                            // A blocked step is skipped for this frame, but moveTimer still
                            // shrinks below, so the knockback ends anyway.
                            if (!TileMap.isBlocked(checkX, checkY, 5)) {
                                tx += strikeOffset;
                                ty += moveTimer;
                            }
                            break;
                        }
                        case 2304: {
                            int checkX = tx + strikeOffset;
                            int checkY = ty - moveTimer;
                            if (!TileMap.isBlocked(checkX, checkY, 5)) {
                                tx += strikeOffset;
                                ty -= moveTimer;
                            }
                            break;
                        }
                        case 8256: {
                            int checkX = tx - moveTimer;
                            int checkY = ty + strikeOffset;
                            if (!TileMap.isBlocked(checkX, checkY, 5)) {
                                tx -= moveTimer;
                                ty += strikeOffset;
                            }
                            break;
                        }
                        case 4112: {
                            int checkX = tx + moveTimer;
                            int checkY = ty + strikeOffset;
                            if (!TileMap.isBlocked(checkX, checkY, 5)) {
                                tx += moveTimer;
                                ty += strikeOffset;
                            }
                            break;
                        }
                    }
                    setTilePos(tx, ty);
                }

                if (finishedMove) {
                    if (target != null && !chaseBlocked) {
                        setState(2);
                    } else {
                        setState(0);
                    }
                } else {
                    setState(5);
                    // The divisor is the shared speedScale set through setSpeedScale.
                    moveTimer /= speedScale;
                }
                break;
            }

            case 6:
                // After the death animation, kill quests advance and flag 4 hides the enemy and
                // starts the respawn wait timed from lastRespawn.
                if (sprite.isFinished()) {
                    updateKillQuests();
                    setFlag(4, true);
                    target = null;
                    this.lastRespawn = GameCanvas.now;
                    if (isBoss) {
                        StageController.dialogShown = true;
                    }
                    if (PlayerCharacter.hasQuest(this.questId)) {
                        int questNo = TaskManager.getValue(this.questId, 17);
                        CutsceneManager.startChannel(CutsceneManager.findChannel(questNo));
                    }
                }
                break;

            case 7:
                // The dying animation leads into state 6, whose setState branch gives experience
                // and drops before the death animation plays.
                if (sprite.isFinished()) {
                    setState(6);
                }
                break;
        }

        // effect while being knocked back
        if (effectFlagA) {
            // Spawn points are rounded to whole pixels and shifted back into 8-bit fixed point,
            // which drops the sub-pixel fraction.
            int[] spawnPos = new int[3];
            spawnPos[0] = GameCanvas.roundDiv256(posX) << 8;
            spawnPos[1] = GameCanvas.roundDiv256(posY) << 8;
            spawnPos[2] = 0;
            EffectObject.createEffectAt(101, 13, spawnPos);
            effectFlagA = false;
        }

        if (effectFlagB) {
            int[] spawnPos = new int[3];
            spawnPos[0] = GameCanvas.roundDiv256(posX) << 8;
            spawnPos[1] = GameCanvas.roundDiv256(posY) << 8;
            spawnPos[2] = 0xa00;
            EffectObject.createEffectAt(101, 18, spawnPos);
            effectFlagB = false;
        }

        if (hitFlash > 0) {
            int[] spawnPos = new int[3];
            spawnPos[0] = GameCanvas.roundDiv256(posX) << 8;
            spawnPos[1] = (GameCanvas.roundDiv256(posY) + 1) << 8;
            spawnPos[2] = 0;
            hitFrame++;
            EffectObject flashEffect = (EffectObject) EffectObject.createEffectAt(101, 6, spawnPos);
            if (hitFrame > 4) {
                hitFrame = 0;
            }
            // The frame offset from hitFrame is added to the effect's getRange value to pick its
            // animation.
            flashEffect.setAnimation(hitFrame + flashEffect.getRange(), 1);
            hitFlash = 0;
        }
    }

    // check and update kill quests
    private void updateKillQuests() {
        // A kill counts for a quest whose task value 11 equals enemyId, enemyId + 1 or enemyId +
        // 2; enemy 10 matches values 10, 11 and 12.
        int[] questIds = PlayerCharacter.getQuestIds();
        if (questIds == null) return;

        for (int i = 0; i < questIds.length; i++) {
            int questId = questIds[i];
            int killNo = TaskManager.getValue(questId, 11);
            if (killNo < 0) continue;
            if (killNo != this.enemyId && killNo != this.enemyId + 1 && killNo != this.enemyId + 2) continue;

            // Progress in value 25 rises by one but never past the target in value 12.
            int needNum = TaskManager.getValue(questId, 12);
            int hasNum = TaskManager.getValue(questId, 25);
            if (hasNum < needNum) {
                TaskManager.setValue(questId, 25, hasNum + 1);
            }
            TaskManager.locked = true;
            TaskManager.update();
            new StringBuffer().append("\u6740\u654c\uff1a").append(this.enemyId).append(" +1");
            // Returns after the first matching quest, so one kill advances one quest.
            return;
        }
    }

    // draw
    public final void paint() {
        // Nothing is drawn during the respawn wait (flag 4) or while flag 0x40 is set.
        if (hasFlag(0b100)) return;
        if (hasFlag(0b1000000)) return;

        updateScreenPos();
        GameCanvas.graphics.setColor(0x1a1500);
        // The shadow ellipse is 30 by 15 pixels, centred across screenX and starting 4 pixels
        // above screenY.
        int elX = screenX - 15;
        int elY = screenY - 4;
        GameCanvas.graphics.fillArc(elX, elY, 0x1e, 0xf, 0, 360);

        if (sprite != null) {
            sprite.animation.setFrame(frame);
            sprite.setPosition(screenX, screenY);
            sprite.paint();
        }

        // HP bar
        int barY = screenY + 15;
        if (!isDead() && !hasFlag(0x4)) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawRect(screenX - 12, barY, 0x18, 1);
            // The bar is 24 pixels wide from screenX - 12; at hp 50 of 200 the red part is 24 * 50
            // / 200 = 6 pixels.
            int hpW = 0x18 * this.hp / this.attributes.values[18];
            GameCanvas.graphics.setColor(0xff0000);
            GameCanvas.graphics.fillRect(screenX - 12, barY, hpW, 1);
        }
    }

    // set move target
    private void setMoveTarget(int posX, int posY, int direction, int speed) {
        movePath = new int[4];
        // Coordinates come in pixels and are stored shifted into 8-bit fixed point; -1 keeps the
        // current coordinate on that axis.
        if (posX == -1) {
            movePath[0] = this.posX;
        } else {
            movePath[0] = posX << 8;
        }

        if (posY == -1) {
            movePath[1] = this.posY;
        } else {
            movePath[1] = posY << 8;
        }

        int dx = movePath[0] - this.posX;
        int dy = movePath[1] - this.posY;
        int fixedSpeed = Math.abs(0);

        if (fixedSpeed != 0) {
            movePath[2] = dx > 0 ? fixedSpeed << 8 : -(fixedSpeed << 8);
            movePath[3] = dx > 0 ? fixedSpeed << 8 : -(fixedSpeed << 8);
        } else {
            // Speed is template slot 5 pixels per frame in fixed point, signed per axis; when the
            // difference is 0 the sign is negative, but update snaps that axis because 0 is not
            // larger than the step.
            int moveSpeed = this.attributes.values[5] << 8;
            movePath[2] = dx > 0 ? moveSpeed : -moveSpeed;
            movePath[3] = dy > 0 ? moveSpeed : -moveSpeed;
        }
    }

    // wander when blocked
    private void wander() {
        // The current tile index is moved one tile inward near any map edge, so the detour never
        // starts on the border row or column.
        int tileIndexY = GameCanvas.roundDiv256(posY) / TileMap.tileSize;
        int tileIndexX = GameCanvas.roundDiv256(posX) / TileMap.tileSize;

        if (GameCanvas.roundDiv256(posY) < TileMap.tileSize) {
            tileIndexY++;
        } else if (GameCanvas.roundDiv256(posY) > Screen.getMapHeight(0) - TileMap.tileSize) {
            tileIndexY--;
        }

        if (GameCanvas.roundDiv256(posX) < TileMap.tileSize) {
            tileIndexX++;
        } else if (GameCanvas.roundDiv256(posX) > Screen.getMapWidth(0) - TileMap.tileSize) {
            tileIndexX--;
        }

        int ts = TileMap.tileSize;
        int pixelX = tileIndexX * TileMap.tileSize;
        int pixelY = tileIndexY * TileMap.tileSize;

        // Neighbours are tried up, right, down, left, and the first open one wins; if all four are
        // blocked, the target is the tile's own corner.
        if (!TileMap.isBlocked(pixelX, pixelY - ts, 5)) {
            pixelY -= ts;
        } else if (!TileMap.isBlocked(pixelX + ts, pixelY, 5)) {
            pixelX += ts;
        } else if (!TileMap.isBlocked(pixelX, pixelY + ts, 5)) {
            pixelY += ts;
        } else if (!TileMap.isBlocked(pixelX - ts, pixelY, 5)) {
            pixelX -= ts;
        }

        setMoveTarget(pixelX, pixelY, 0, 0);
    }

    /**
     * Used as the knockback divisor, so it must be set before any enemy enters state 5.
     */
    public static void setSpeedScale(int v) { speedScale = v; }

    // direction to target point
    private int directionTo(int px, int py) {
        // The axis with the larger difference in pixels wins; on a tie such as dx = dy = 5 the
        // vertical sign decides (2304 here), and zero distance keeps the current heading.
        int dx = px - GameCanvas.roundDiv256(posX);
        int dy = py - GameCanvas.roundDiv256(posY);
        if (dx > Math.abs(dy)) {
            return 8256;
        } else if (-dx > Math.abs(dy)) {
            return 4112;
        } else if (dy > Math.abs(dx)) {
            return 2304;
        } else if (-dy > Math.abs(dx)) {
            return 1028;
        } else if (dy > 0) {
            return 2304;
        } else if (dy < 0) {
            return 1028;
        } else if (dx > 0) {
            return 8256;
        } else if (dx < 0) {
            return 4112;
        } else {
            return this.heading;
        }
    }

    // can attack?
    private boolean canAttack(GameObject target) {
        // Checks run in order, and chaseBlocked changes only once the cooldown check is reached,
        // so earlier refusals leave it as it was.
        CharState freezeState = parts[1];
        if (freezeState.state == 1 || parts[3].state == 1) return false;
        if (target == null) return false;
        if (target.isDead()) return false;
        if (skillId <= 0) return false;
        // Needs mp at least equal to skill value 4.
        if (mp - SkillEffect.getSkillValue(skillId, 4) < 0) return false;
        if (GameCanvas.now - lastAttack < SkillEffect.getSkillValue(skillId, 3)) {
            chaseBlocked = true;
            return false;
        }
        chaseBlocked = false;
        // Attack range is template slot 32, checked with the same square box as the aggro range.
        return inRange(GameCanvas.roundDiv256(target.posX), GameCanvas.roundDiv256(target.posY), this.attributes.values[32]);
    }

    // is inside range?
    private boolean inRange(int posX, int posY, int range) {
        // The range is a square with inclusive edges: with range 50 and the enemy at x 100, x from
        // 50 to 150 passes.
        if (posX < GameCanvas.roundDiv256(this.posX) - range) return false;
        if (posX > GameCanvas.roundDiv256(this.posX) + range) return false;
        if (posY < GameCanvas.roundDiv256(this.posY) - range) return false;
        if (posY > GameCanvas.roundDiv256(this.posY) + range) return false;
        return true;
    }

    // set state with side effects
    private void setState(int state) {
        // Every non-idle state resets the idle counter, so the 32-frame wander timer starts over
        // after any action.
        if (state != 0) {
            idleTicks = 0;
        }
        switch (state) {
            case 2: {
                int sign;
                if (target != null) {
                    setMoveTarget(GameCanvas.roundDiv256(target.posX), GameCanvas.roundDiv256(target.posY), 0, 0);
                } else {
                    // random wander
                    sign = GameCanvas.randomInRange(0, 2) == 0 ? -1 : 1;
                    // Each axis moves tileSize plus randomInRange(1, 2 * tileSize), in a random
                    // direction.
                    int rand1 = TileMap.tileSize + GameCanvas.randomInRange(1, TileMap.tileSize << 1);
                    int destX = GameCanvas.roundDiv256(posX) + (sign < 0 ? -rand1 : rand1);
                    sign = GameCanvas.randomInRange(0, 2) == 0 ? -1 : 1;
                    int rand2 = TileMap.tileSize + GameCanvas.randomInRange(1, TileMap.tileSize << 1);
                    int destY = GameCanvas.roundDiv256(posY) + (sign < 0 ? -rand2 : rand2);

                    // A blocked destination or one within a tile of the map edge falls back to
                    // setState(0); the outer call still ends with state 2, and the next move frame
                    // stops at once if movePath is null.
                    if (!TileMap.isBlocked(destX, destY, 1)) {
                        int screenW = Screen.getMapWidth(0);
                        int screenH = Screen.getMapHeight(0);
                        boolean outOfBounds = destX < TileMap.tileSize
                                || destX > screenW - TileMap.tileSize
                                || destY < TileMap.tileSize
                                || destY > screenH - TileMap.tileSize;
                        if (!outOfBounds) {
                            setMoveTarget(destX, destY, 0, 0);
                            break;
                        }
                    }
                    setState(0);
                }
                break;
            }

            case 6: {
                new StringBuffer().append("enemy id:").append(this.id).append(" dead!!");

                // count kills
                DoorObject.incrementKillCount();
                new StringBuffer().append("Enemy exp : ").append(this.exp);
                // GameScreen.player is used without a null check; experience goes to the player as
                // soon as the dying animation ends.
                GameScreen.player.addExp(this.exp);

                // drop items
                int[] dropData = new int[3];
                int roll = GameCanvas.randomInRange(0, 100);

                // player's accuracy raises the drop chances
                int luckBonus = PlayerCharacter.accuracy >> 2;
                // accuracy >> 2 is added to every chance, e.g. accuracy 20 adds 5, so a base of 10
                // becomes 15 and rolls 0 to 14 drop.
                dropChance1 = this.attributes.values[23] + luckBonus;
                dropChance2 = this.attributes.values[25] + luckBonus;
                dropChance3 = this.attributes.values[27] + luckBonus;
                dropChance4 = this.attributes.values[29] + luckBonus;

                // Four independent rolls; items land 15 pixels right or left with jitter, and
                // items 3 and 4 also sit about 15 pixels higher.
                if (roll < dropChance1) {
                    dropData[0] = (GameCanvas.roundDiv256(posX) + 15 + GameCanvas.randomInRange(-5, 5)) << 8;
                    dropData[1] = GameCanvas.roundDiv256(posY) << 8;
                    dropData[2] = 0;
                    Item.create(102, dropData, dropItem1, true);
                }
                roll = GameCanvas.randomInRange(0, 100);
                if (roll < dropChance2) {
                    dropData[0] = (GameCanvas.roundDiv256(posX) - 15 + GameCanvas.randomInRange(-5, 5)) << 8;
                    dropData[1] = GameCanvas.roundDiv256(posY) << 8;
                    dropData[2] = 0;
                    Item.create(102, dropData, dropItem2, true);
                }
                roll = GameCanvas.randomInRange(0, 100);
                if (roll < dropChance3) {
                    dropData[0] = (GameCanvas.roundDiv256(posX) + 15 + GameCanvas.randomInRange(-5, 5)) << 8;
                    dropData[1] = (GameCanvas.roundDiv256(posY) - 15 + GameCanvas.randomInRange(-5, 2)) << 8;
                    dropData[2] = 0;
                    Item.create(102, dropData, dropItem3, true);
                }
                roll = GameCanvas.randomInRange(0, 100);
                if (roll < dropChance4) {
                    dropData[0] = (GameCanvas.roundDiv256(posX) - 15 + GameCanvas.randomInRange(-5, 5)) << 8;
                    dropData[1] = (GameCanvas.roundDiv256(posY) - 15 + GameCanvas.randomInRange(-5, 2)) << 8;
                    dropData[2] = 0;
                    Item.create(102, dropData, dropItem4, true);
                }
                break;
            }
        }
        // setPose reads only the argument, so the pose is set before this.state changes.
        setPose(state);
        this.state = state;
    }

    // apply damage to enemy
    final void takeDamage(int damage) {
        // Zero or negative damage changes nothing and triggers no flash.
        if (damage <= 0) return;

        hitFlash = damage;
        hp -= damage;
        if (hp <= 0) {
            hp = 0;
            setState(7);
        } else {
            setState(4);
        }
    }

    // is dead?
    final boolean isDead() {
        // A dying enemy (state 7) already has hp 0, so it counts as dead and accept ignores
        // further hits.
        if ((hp <= 0) || (state == 6)) {
            return true;
        }
        return false;
    }

    // is visible?
    final boolean isVisible() {
        return true;
    }

    // event dispatch
    public final boolean accept(ViewPool event) {
        // Always returns false; the event's result shows only in the enemy's state and the effects
        // spawned.
        if (isDead()) return false;
        switch (event.getId()) {
            case 0x64: { // attack event
                IntArrayPool attrs = event.getAttrs();
                // Only attack events whose attribute slot 0 is 1 are handled; attribute slots 1 to
                // 4 give the attack rectangle and slot 5 the base damage.
                if (attrs.values[0] != 1) break;

                int attackX = event.getAttrs().values[1];
                int attackY = event.getAttrs().values[2];
                int attackW = event.getAttrs().values[3];
                int attackH = event.getAttrs().values[4];
                int range = event.getAttrs().values[5];

                int[] hitBox = super.hitBox;

                // The hitBox offsets are relative to the screen position, so that position is
                // refreshed before the overlap test.
                updateScreenPos();
                int myX = this.screenX + hitBox[0];
                int myY = this.screenY + hitBox[1];
                int myW = hitBox[2];
                int myH = hitBox[3];

                boolean overlap = GameCanvas.rectOverlaps(attackX, attackY, attackW, attackH, myX, myY, myW, myH);
                if (!overlap) return false;

                SkillEffect skill = (SkillEffect)event.getOwner();
                if (skill == null) return false;
                // The skill is notified on any overlap, before the single-target check below.
                skill.onEvent(0);

                int skillType = skill.getSkillType();
                if (skillType > 0 && skillType <= 4) {
                    this.visible = false;
                } else {
                    this.visible = true;
                }

                boolean canHit = true;
                // A skill whose attribute slot 6 is 4 hits only its own target.
                if (skill.attributes.values[6] == 4) {
                    canHit = skill.target != null && skill.target.equals(this);
                }

                if (!canHit) return false;

                PlayerCharacter shooter = (PlayerCharacter) skill.sortKey();
                // attackRange is matched against part ids; each matching idle part becomes active,
                // takes this enemy as its target if it has none, and is applied.
                if (skill.attackRange != -1) {
                    int attackRange = skill.attackRange;
                    for (int q = 0; q < parts.length; q++) {
                        if (parts[q].id == attackRange && parts[q].state == 0) {
                            parts[q].state = 1;
                            if (parts[q].target == null) {
                                parts[q].target = this;
                            }
                            parts[q].apply();
                        }
                    }
                }

                int baseDamage = range;
                PlayerCharacter attacker = shooter;

                // A base damage of -1 only plays the hurt state, with no roll and no damage.
                if (baseDamage == -1) {
                    setState(4);
                    break;
                }

                int evadeThreshold = 0;
                int shooterEvasion = PlayerCharacter.evasion;
                int shooterLuck = PlayerCharacter.luck;
                int defense = this.defense;
                // The hit threshold is evasion * 100 / (evasion + defense); evasion 30 against
                // defense 10 gives 75, so rolls above 75 miss.
                evadeThreshold = shooterEvasion * 100 / (shooterEvasion + defense);

                boolean miss = GameCanvas.randomInRange(0, 100) > evadeThreshold;
                if (miss) {
                    EffectObject.createDamageText(0x33, this, 0);
                    break;
                }

                int critCap = 0;
                // Half of luck is the critical chance; luck 40 makes rolls below 20 critical.
                int critChance = shooterLuck / 2;
                int roll = GameCanvas.randomInRange(0, 100);

                int dmg = baseDamage;
                // The jitter comes from the base damage before any critical scaling.
                int jitter = GameObject.randomSpread(dmg, 8, 10);
                new StringBuffer().append("\u4f24\u5bb3\u6ce2\u52a8\uff1a").append(jitter);

                // A critical scales damage by getMaxRange percent, e.g. 100 at 150 becomes 150.
                if (roll < critChance) {
                    critCap = 1;
                    dmg = dmg * attacker.getMaxRange() / 100;
                }

                dmg += jitter;
                if (this.visible) {
                    dmg -= this.attributes.values[14];
                }
                // After the armour subtraction, damage is floored at 1, so any landed hit costs at
                // least 1 hp.
                if (dmg <= 0) dmg = 1;

                if (critCap != 0) {
                    CutsceneManager.shake(0xc8, 2, 2, 10);
                    EffectObject.createDamageText(52, this, dmg);
                } else {
                    // A normal hit clears the attacker's skillReady and sets skillCancel with
                    // skillTimer 1; critical hits leave these untouched.
                    if (attacker.skillReady) {
                        attacker.skillReady = false;
                        attacker.skillCancel = true;
                        attacker.skillTimer = 1;
                    }
                    EffectObject.createDamageText(0x32, this, dmg);
                }
                takeDamage(dmg);
                break;
            }

            default:
                break;
        }
        return false;
    }

    // getters
    public final int getHeight() { return height; }
    /**
     * Returns the inherited hitBox array itself, not a copy.
     */
    public final int[] getHitBox() { return super.hitBox; }

    // initialize 7 CharState parts
    private void initParts() {
        // Part ids run from 1 to 7; update gives indexes 0 (speed scaling), 1 and 3 (no movement
        // or attack) and 6 (knockback) their effects.
        for (int i = 0; i < parts.length; i++) {
            parts[i] = CharState.create(i + 1);
        }
    }

    // update all parts every 1000ms
    private void updateParts(long now) {
        // Parts tick at most once per second; the time is stored only when a tick happens.
        if (now - lastPartUpdate < 1000) return;

        boolean anyActive = false;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                anyActive = true;
                break;
            }
        }
        // Dead enemies skip the tick without moving lastPartUpdate.
        if (!anyActive || isDead()) return;

        lastPartUpdate = now;
        for (int i = 0; i < 7; i++) {
            if (parts[i] != null) {
                parts[i].update(now);
            }
        }
    }
}
