/*
 * Resolves incoming attacks on a battle unit into evasion, critical hits, HP loss, hit effects and
 * status effects, and runs status ticks and expiries for it. The constructor builds the unit's
 * effects: two damage-number sequences, an evade effect, and one effect per status type found in
 * the skill table. loadStatsTable fills static hit-effect IDs shared by every unit, and
 * initHitEffect reads them, so it must run after that load. update and draw walk the same effects
 * in the same order. performAttack checks bounds, looks up the attacker, rolls evade and critical,
 * scales damage, calls takeDamage and then applies up to two status definitions from the skill.
 */
package com.dorverel.app;

import com.dorverel.app.core.Graphics2;
import com.dorverel.app.core.Log;
import com.dorverel.app.core.Sprite;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 戦闘ユニット基底クラス
 */
public abstract class BattleUnit extends SpriteObject {

    // ステータス
    protected CharacterStats cStats;   // ステータス(stats)フィールド定義
    /**
     * Read by performAttack only while priority is 6: state 2 or 4 interrupts pBuffWeapon, state 3
     * ignores the hit, and state 1 blocks status types 1 to 5 and 14.
     */
    protected int iState = 0;   // 現在の状態(state)フィールド定義
    protected int iElement;   // 属性(element)フィールド定義

    // 被弾エフェクト
    private static int iHitEffectMin;   // 被弾エフェクトIDの基点(hitEffectMin)フィールド定義
    /**
     * These four IDs are static, so every unit shares the values from the last loadStatsTable
     * call.
     */
    private static int iHitEffectMax;   // プレイヤー以外からの被弾エフェクトID(hitEffectMax)フィールド定義
    private static int iHitEffectA;   // クリティカル時の被弾エフェクトID(hitEffectA)フィールド定義
    /**
     * Used as the upper bound of Graphics2.random(0, iHitEffectB), which is added to iHitEffectMin
     * for non-critical player hits.
     */
    private static int iHitEffectB;   // 被弾エフェクトIDのランダム幅(hitEffectB)フィールド定義

    // 派生
    protected BattleUnit owner;   // 親/管理者(owner)フィールド定義

    // エフェクト
    private Effect[] effArray;   // ダメージ表示エフェクト配列（通常・クリティカル）(effects)フィールド定義
    /**
     * Stays null until initHitEffect runs, which is why update, draw and performAttack check it
     * before use.
     */
    private Effect pBlockHitEffect;   // 被弾エフェクト(hurtEffect)フィールド定義
    private Effect pStatusEffect;   // 回避エフェクト(statusEffect)フィールド定義
    /**
     * Indexed directly by status type, so every status type in the skill table must be below 35.
     */
    private Effect[] arrSkills;   // 状態効果の種別ごとのエフェクト配列(skills)フィールド定義

    // フラグ
    protected int iAtkTarget = 0;   // 状態効果3の発動中にスキルデータから設定される値(attackTarget)フィールド定義
    /**
     * Copied from the attacking skill's keyFlags and later tested bitwise to choose the knockback
     * direction.
     */
    protected int iBulletEvent;   // 被弾時の攻撃方向フラグ(bulletEvent)フィールド定義
    private boolean bDeferredStop = false;
    /**
     * When priority is 6 and iState is 2 or 4, a hit sets this skill's action to 2 and calls
     * onHitReset.
     */
    protected Skill pBuffWeapon = null;   // 被弾時に中断されるスキル(buffWeapon)フィールド定義

    // 状態フラグ
    protected boolean bInvincible = false;   // 無敵状態(invincible)フィールド定義

    // 当たり判定矩形のキャッシュ
    private int[] iCachedBounds;   // 当たり判定矩形(cachedBounds)フィールド定義

    /** コンストラクタ */
    public BattleUnit() {
        // ダメージ表示エフェクト配列
        effArray = new Effect[2];
        // Index 0 holds the normal damage-number sequence (type 1) and index 1 holds the critical
        // one (type 3); takeDamage picks the index from its critical flag.
        for (int i = 1; i >= 0; i--) {
            effArray[i] = Effect.createSequence(
                i == 0 ? 1 : 3, this, 0, false, false, -1, -1);
            effArray[i].setAction(11);
        }
        // Played by performAttack when the evade roll succeeds.
        pStatusEffect = Effect.create(25, this, false);
        pStatusEffect.setAction(11);

        // 状態効果エフェクト配列ロード
        arrSkills = new Effect[35];
        // Loads the shared skill table on first use so the status-effect scan below has data.
        if (CharacterStats.skillTable == null) CharacterStats.loadSkillTable();
        Hashtable<Integer, short[]> skillTbl = CharacterStats.skillTable;
        Enumeration<short[]> enumer = skillTbl.elements();
        while (enumer.hasMoreElements()) {
            short[] data = enumer.nextElement();
            // スキルデータの31番目から8要素ずつ2件の状態効果定義
            for (int i = 1; i >= 0; i--) {
                int index = 8 * i;
                int buffTypeIndex	= 31 + index;
                int effectIndex		= 33 + index;
                short buffType		= data[buffTypeIndex];
                short effectId		= data[effectIndex];

                // Types of 0 or below are skipped. If several skills share a type, the first one
                // enumerated decides its effect, because the Hashtable order is unspecified.
                if (buffType > 0 && arrSkills[buffType] == null) {
                	arrSkills[buffType] = Effect.create(effectId, this, false);	
                }
            }
        }
    }

    /** 被弾エフェクト初期化（派生クラスのコンストラクタから呼ぶ）
     *  @param defBoss true なら別の被弾エフェクトIDを使う */
    protected final void initHitEffect(boolean defBoss) {
        // The default ID comes from data[23]; defBoss switches to data[26], the same ID
        // performAttack plays for hits from attackers other than the player.
        int iEffId = iHitEffectMin;
        if (defBoss) {
            iEffId = iHitEffectMax;
        }

    	pBlockHitEffect = Effect.create(iEffId, this, false);
        pBlockHitEffect.setAction(11);
    }

    /** 被弾エフェクト定義をロード */
    protected static void loadStatsTable(int e) {
        // Maps the row's slots 23 to 26 to the base, random width, critical and non-player
        // hit-effect IDs.
        short[] data = CharacterStats.getMcData(e);
        iHitEffectMin = data[23];
        iHitEffectA = data[25];
        iHitEffectB = data[24];
        iHitEffectMax = data[26];
    }

    /** 内部更新（サブクラスから呼び出し） */
    protected void update() {
        // Advances the unit's own animation before its attached effects.
        updateAnim();
        // 状態効果エフェクト更新
        if (arrSkills != null) {
            for (int i = arrSkills.length - 1; i >= 0; i--) {
                if (arrSkills[i] != null) arrSkills[i].update();
            }
        }
        for (int i = effArray.length - 1; i >= 0; i--) {
            effArray[i].update();
        }
        if (pBlockHitEffect != null) {
            pBlockHitEffect.update();
        }
        pStatusEffect.update();
    }

    /** 共通描画（サブクラスから呼び出し） */
    protected void draw() {
        // A shadow is drawn only when a display exists, animIndex is positive and the image ID is
        // non-zero; painting it before render keeps it under the sprite.
        if (display != null && animIndex > 0) {
            int imageId	= display.getImageId();
            if (0 != imageId) {
            	Sprite sprShadow = Game.shadowSprite;
            	if (null != sprShadow) {
            		sprShadow.setPosition(screenX, screenY);
            		sprShadow.setAnchor(1);
            		sprShadow.paint();
            	}
            }
        }
        render();
        // 状態効果エフェクト描画
        if (arrSkills != null) {
            for (int i = arrSkills.length - 1; i >= 0; i--) {
                if (arrSkills[i] != null) arrSkills[i].draw();
            }
        }
        for (int i = effArray.length - 1; i >= 0; i--) {
            effArray[i].draw();
        }
        // 被弾エフェクト
        if (pBlockHitEffect != null) pBlockHitEffect.draw();
        // 回避エフェクト
        pStatusEffect.draw();
    }

    /** 状態効果エフェクト全リサイクル */
    protected final void updateEffects() {
    	// Recycles every status effect but keeps the array entries, so they can play again;
    	// release, by contrast, also nulls them.
    	if (arrSkills == null) return;
    	for (int i = arrSkills.length - 1; i >= 0; i--) {
    		if (arrSkills[i] != null) arrSkills[i].recycle();
    	}
    }

    /** CharacterStatsを取得 */
    public final CharacterStats getStats() { return cStats; }

    /** ヒット後リセット処理（サブクラスでオーバーライド可） */
    protected void onHitReset() {}

    /**
     * ダメージ処理
     * HP減算・エフェクト再生・死亡遷移を共通実装
     * @param iDamage ダメージ量
     * @param bCritical クリティカルヒットか
     */
    protected void takeDamage(int iDamage, boolean bCritical) {
        // Zero or negative damage becomes 1. While invincible, HP is untouched but the damage
        // number still plays and afterDamage still runs.
        if (iDamage <= 0) iDamage = 1;
        if (!bInvincible) lives -= iDamage;
        int effIdx = 0;
        if (bCritical) {
            effIdx = 1;
            // A critical hit also triggers an extra spawned effect before the number is shown.
            EffectSpawner.spawn(200, 0, 5, 22);
        }
        effArray[effIdx].playSequence(iDamage, this, 0, 0);
        // Action 4 is set whenever HP is at or below 0, even if it already was before this hit.
        if (lives <= 0) {
            setAction(4);
        }
        // 派生クラス固有のダメージ後処理
        afterDamage();
    }

    /** ダメージ後の派生クラス固有処理 */
    protected abstract void afterDamage();

    /** 死亡判定: 死亡状態 or HP0以下 */
    public final boolean isDead() {
        // Priorities 4 and 11 count as dead regardless of HP; otherwise death means HP at or below
        // 0 or bit value 8 set in stateFlags.
        switch (priority) {
        case 4:
        case 11:
            return true;
        default:
            break;
        }
        return lives <= 0 || (stateFlags & 8) != 0;
    }

    /**
     * 攻撃命中判定
     *  @param param [2]=命中時処理フラグ, [3-6]=攻撃矩形, [7]=攻撃者ID, [8]=攻撃スキル番号
     *  @return true=命中
     */
    protected final boolean performAttack(int[] param) {
        // Returns false only when status 4 is active or the rectangles miss. Every intersecting
        // attack returns true, including evaded, ignored and no-damage ones.
        boolean bHit = false;
        if (cStats.hasStatus(4)) return bHit;
        int x = param[3], y = param[4], w = param[5], h = param[6];

        // 自分の当たり判定矩形と攻撃矩形の交差判定
        int[] bnds = getBounds();
        if (bnds != null
                && Graphics2.intersects(x, y, w, h,
                        bnds[0] + getPixelX(), bnds[1] + getPixelY(), bnds[2], bnds[3])) {

            int iAtkId = param[7]; // 攻撃者ID
            int iEffRef = param[8]; // 攻撃スキル番号

            // The attacker ID is assumed to resolve to a BattleUnit; its getPartner maps param[8]
            // to the attacking Skill.
            BattleUnit pAttacker = (BattleUnit)GameContext.findObject(iAtkId);

            Skill pEffect = pAttacker.getPartner(iEffRef);
            
            if (param[2] == 1) pEffect.onHit();

            // While status 11 is active, an intersecting attack counts as a hit but deals no
            // damage, plays no hit effect and applies no status.
            if (cStats.buffs[11][0] <= 0) {
                iBulletEvent = pEffect.keyFlags;   // 攻撃方向フラグ設定
                int skillId = pEffect.aux3;
                // The skill computes raw power from half of this unit's stats[5].
                int iPower = pEffect.calcDamage(cStats.stats[5] / 2);
                int dmgPer = iPower;

                // 状態6の間は状態に応じてスキルを中断、または被弾処理をしない
                if (priority == 6) {
                    switch (iState) {
                    case 2:
                    case 4: {
                        Skill pbf = pBuffWeapon;
                        if (null != pbf) {
                            pbf.setAction(2);
                            onHitReset();
                        }
                        break;
                    }
                    case 3:
                        return true;
                    default:
                        break;
                    }
                }

                // スキルデータとキャラステータスから最終ダメージを計算
                short[] aSkillData = CharacterStats.getSkillData(skillId);
                boolean bCritical = false;
                boolean bBlocked = false; // プレイヤーからの攻撃か
                SpriteObject pBlockTarget = null; // 攻撃スキルの持ち主
                
                // Damage is only dealt if the unit is alive and either status 6 is inactive or the
                // skill's slot 12 is non-zero.
                if ((cStats.buffs[6][0] <= 0 || aSkillData[12] != 0)
                		&& lives > 0) {

                    // The player's proxy is replaced by the player so that the player's stats and
                    // ring values are used; pBlockTarget keeps the original for the rage check.
                    SpriteObject target = GameContext.findObject(pEffect.getOwner().handle);
                    pBlockTarget = target;
                    if (target == Game.playerProxy) {
                    	target = Game.player;
                    }
                    
                    if (null != target) {
                        BattleUnit pOpn = (BattleUnit)target;
                        BattleUnit bu = pOpn;
                        boolean blinded = false;
                        // 回避判定
                        int sc = bu.cStats.stats[7];
                        if (sc > 99) sc = 99;
                        // Hit chance is the attacker's stats[7] (capped at 99) plus 85 minus this
                        // unit's stats[6]. Example: 50 + 85 - 40 = 95, so the attack is evaded
                        // only when the roll exceeds 95. At 100 or more it is never evaded.
                        int iShiki = sc + 85
                            - cStats.stats[6];

                        if (iShiki < 100
                            && Graphics2.random(0, 100) > iShiki) {
                            pStatusEffect.play(25, this, false);
                            blinded = true;
                        }
                        if (blinded) return true; // 回避に成功した攻撃はここで終了

                        int iBaseDmg = dmgPer;

                        // 会心判定
                        int sShougai = pOpn.cStats.stats[8];
                        int tgt = cStats.stats[9];
                        // Critical chance is the attacker's stats[8] plus 10 minus this unit's
                        // stats[9], capped at 99. The cap on tgt is applied after this subtraction
                        // and only affects the multiplier.
                        int sAtkSc = sShougai + 10 - tgt;
                        if (tgt > 99) tgt = 99;
                        if (sAtkSc > 99) sAtkSc = 99;
                        
                        int iBlockedDmg = iBaseDmg;
                        // Critical damage is base + base * (100 - tgt) / 100. Example: base 40 and
                        // tgt 25 give 40 + 30 = 70.
                        int iCriticali = iBlockedDmg + (iBlockedDmg * (100 - tgt))/100;

                        // 会心発生判定
                        if (Graphics2.random(0, 100) < sAtkSc) {
                            iBlockedDmg = iCriticali;
                        }

                        iPower = iBlockedDmg;
                        // The flag is set only when the roll actually raised the value. With base
                        // 50 and tgt 99 the bonus is 50 * 1 / 100 = 0, so no critical is shown.
                        bCritical = dmgPer < iPower;
                    }

                    // ダメージ計算
                    int skillLv = pEffect.getDuration();
                    int dmgFinal;
                    // For player attacks, the skill-level rate and the ring-attack rate are
                    // applied against this unit's element, then Hero.damageBonus. Example: 100 at
                    // 120% and 110% gives 132, and a bonus of 10 gives 145.
                    if (target == Game.player) {
                        int keys = DamageCalc.getRate(skillLv, iElement);
                        int keys2 = DamageCalc.getRate(Game.player.ringAttack, iElement);

                        int dmg = (iPower * keys / 100) * keys2 / 100;
                        bBlocked = true;
                        dmgFinal = dmg * (Hero.damageBonus + 100) / 100;
                    }
                    else {
                        // For other attackers, the rate comes from the skill level against the
                        // player's ring defense, and each such hit increments hitCount.
                        int keys = DamageCalc.getRate(skillLv, Game.player.ringDefense);
                        dmgFinal = iPower * keys / 100;
                        
                        StageSummary.hitCount++;
                    }

                    // Adds a random percentage from the range given by random(-5, 6), then floors
                    // the result at 1.
                    dmgFinal += Graphics2.random(-5, 6) * dmgFinal / 100;  // ダメージ変動範囲
                    if (dmgFinal <= 0) dmgFinal = 1;

                    takeDamage(dmgFinal, bCritical);
                }

                // 被弾エフェクト再生
                if (bBlocked) {
                    Log.begin("hurtEffect_Enemy");
                    if (pBlockHitEffect != null) {
                        if (bCritical) {
                            pBlockHitEffect.play(iHitEffectA, this, false);
                        } else {
                            pBlockHitEffect.play(iHitEffectMin + Graphics2.random(0, iHitEffectB), this, false);
                        }
                    }
                    Hero.updateComboTier();
                    if (pBlockTarget != Game.playerProxy) {
                        Game.player.addRage(1);
                    }
                    Log.end("hurtEffect_Enemy", 1);
                } else {
                    Log.begin("hurtEffect_MC");
                    if (pBlockHitEffect != null) pBlockHitEffect.play(iHitEffectMax, this, false);
                    Log.end("hurtEffect_MC", 1);
                }

                // 生存していればスキルの状態効果を付与
                if (!isDead()) {
                	switch (this.priority) {
                	case 4:
                	case 11:
                		break;
                	default: {
                        int iAtkPer = dmgPer; // 会心補正前のダメージ
                        // Checks the two status definitions at 31 and 39. Offset +7 is the chance
                        // in percent, so 100 or more always applies; +1 is the effect duration, +2
                        // the animation, and +5/+6 the knockback values.
                        for (int i = 31; i < 47; i+=8) { // 状態効果定義2件を順に処理
                            int[][] buffs = cStats.buffs;
                            short buffType = aSkillData[i];
                            short dPer;
                            if (buffType >= 0
                                    && ((dPer = aSkillData[i + 7]) >= 100 || Graphics2.random(0, 100) <= dPer)) {
                                // While priority is 6 and iState is 1, status types 1 to 5 and 14
                                // are skipped entirely.
                                if (priority == 6 && iState == 1) {
                                    switch (buffType) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 14:
                                        continue;
                                    default:
                                        break;
                                    }
                                } else if (buffs[3][0] > 0) {
                                    boolean bKnockback = false;
                                    switch (buffType) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        bKnockback = true;
                                        break;
                                    default:
                                        break;
                                    }
                                    if (bKnockback) {
                                        iAtkTarget = aSkillData[i + 5];
                                        buffs[3][3] = aSkillData[i + 6];
                                        // 攻撃方向から移動方向を決める
                                        int flags = iBulletEvent;
                                        if ((flags & 0x102) != 0) {
                                            moveDirY = -1;
                                            moveDirX = 0;
                                            continue;
                                        }
                                        if ((flags & 0x4004) != 0) {
                                            moveDirY = 1;
                                            moveDirX = 0;
                                            continue;
                                        }
                                        if ((flags & 0x408) != 0) {
                                            moveDirX = -1;
                                            moveDirY = 0;
                                            continue;
                                        }
                                        if ((flags & 0x1010) != 0) {
                                            moveDirX = 1;
                                            moveDirY = 0;
                                        }
                                        continue;
                                    }
                                }

                                // Copies the definition's first seven elements as buff data; the
                                // pre-critical damage and this unit's handle go to applyBuff.
                                short[] bdata = new short[7];
                                System.arraycopy(aSkillData, i, bdata, 0, 7);
                                cStats.applyBuff(buffType, iAtkPer, bdata, handle);

                                // Only a status that applyBuff left active changes the action and
                                // plays its effect for the configured duration.
                                if (buffs[buffType][0] > 0) {
                                    switch (buffType) {
                                    case 1:
                                        setAction(14);
                                        break;
                                    case 2:
                                        setAction(17);
                                        break;
                                    case 3:
                                        setAction(12);
                                        break;
                                    case 4:
                                        setAction(13);
                                        break;
                                    case 5:
                                        setAction(16);
                                        break;
                                    case 14:
                                        setAction(15);
                                        break;
                                    default:
                                        break;
                                    }

                                    short dAnm = aSkillData[i + 2];
                                    if (dAnm > 0) {
                                        short dEffTime = aSkillData[i + 1];
                                        if (arrSkills != null) {
                                            arrSkills[buffType].play(dAnm, this, false);
                                            arrSkills[buffType].setDuration(dEffTime);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    }
                }
            }

            // この時点で当たったとみなす
            bHit = true;
        }

        return bHit;
    }

    /**
     * param[0] selects tick (1) or expiry (2) and param[1] is the status type. Every path returns
     * true.
     */
    protected final boolean handleAction(int[] param) {
    	int action = param[0];
    	int iAID = param[1];
    	switch (action) {
    	case 1: // 状態効果の発動
            if (isDead()) return true;
            
            // Statuses 15 and 16 deal buffs[id][2] as damage through takeDamage, so they show a
            // number and deal at least 1; other types go to tickBuff.
            if (iAID == 15
               || iAID == 16) {
        	   int iHurtVal = cStats.buffs[iAID][2];
        	   takeDamage(iHurtVal, false);
            } else {
                cStats.tickBuff(iAID);
            }
            
            return true;   

    	case 2: // 状態効果の解除
            cStats.endBuff(iAID);

            // When status 1, 4, 5 or 14 ends, a living unit returns to action 1.
            switch (iAID) {
            case 1:
            case 4:
            case 5:
            case 14:
                if (!isDead()) {
                    setAction(1);
                }
                break;
            }
            return true;   
    	}

        return true;
    }
        
    /**
     * Computed lazily on first call and then reused for every later call.
     */
    public final int[] getBounds() {
        if (iCachedBounds == null) {
            iCachedBounds = computeBounds(0, 0, 1);
        }
        return iCachedBounds;
    }
    
    /**
     * lives is the current HP and extra the maximum.
     */
    public final int getHp() { return lives; }

    public final int getMaxHp() { return extra; }

    public final int getAttack() { return cStats.stats[10]; }

    public final int getDefense() { return cStats.stats[11]; }

    public final int getSpeed() { return cStats.getAttributes()[18]; }

    /**
     * Drops the owner and effect references, recycling only the status effects, then lets the
     * superclass release last.
     */
    public void release() {
        owner = null;
        for (int i = effArray.length - 1; i >= 0; i--) {
            if (effArray[i] != null) {
                effArray[i] = null;
            }
        }
        effArray = null;
        pBlockHitEffect = null;
        pStatusEffect = null;
        // 状態効果エフェクトのリソース解放
        if (arrSkills != null) {
            for (int i = arrSkills.length - 1; i >= 0; i--) {
                if (arrSkills[i] != null) {
                    arrSkills[i].recycle();
                    arrSkills[i] = null;
                }
            }
            arrSkills = null;
        }
        super.release();
    }

    public abstract void onEvent(int[] event);

    public abstract void onFinish();

    public abstract void handleMessage(int[] message);

    /** 攻撃スキルを取得 */
    public abstract Skill getPartner(int iType);
}
