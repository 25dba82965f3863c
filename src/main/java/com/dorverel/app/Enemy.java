/*
 * Builds and runs one hostile NPC from a row of Enemy2's config table: readFrom reads layer,
 * position and id from a stream, and the private constructor loads stats, loot, talk lines, boss
 * placement and up to three skill modules, then registers the object as a message listener.
 * readFrom schedules a type-4 event carrying argument 3, which accept routes to decideAction, and
 * that picks between casting, approaching, retreating and holding. Each frame, onRender runs talk
 * timers, respawn, facing, module and cooldown updates, state changes at animation end and
 * movement, and draw paints the body, modules and speech bubble. setMoveFlag is the single place
 * where states change. The static boss fields are shared by all instances so that boss bars stack.
 */
package com.dorverel.app;

import app.game.DataReader2;
import app.game.GameEngine;
import app.game.Listener;
import app.game.Sprite2;
import app.game.TextRenderer;

/**
 * 敌人NPC类
 * 负责敌人的AI决策、移动、追击、攻击、技能释放
 * 包括敌人的说话、刷新、死亡掉落等功能
 * 实现Listener接口以接收战斗消息
 */
public final class Enemy extends BattleActor implements Listener {
	/** 技能槽位数 */
	private static int slotCount = 3;
	
	/** 是否是Boss */
	private boolean boss = false;
	
	/** 上次死亡时间戳 */
	private long lastRespawnTime = 0;
	
	/** 附带特效 */
	private Effect linkedEffect;
	
	/** 技能槽位冷却数组 */
	private int[] slotCooldowns = new int[slotCount];
	
	/** 当前使用技能槽位 */
	private int activeSlot = 0;
	
	/** 技能模块数组 */
	private SkillObject[] modules = new SkillObject[slotCount];
	
	/** 生成坐标 X */
	private int spawnX;
	
	/** 生成坐标 Y */
	private int spawnY;
	
	/** 名称ID */
	private int nameId;
	
	/** 等级 */
	private int level;
	
	/** 追踪范围 */
	private int chaseRange;
	
	/** 攻击范围 */
	private int attackRange;
	
	/** AI 定时事件间隔 */
	private int wanderDistance;
	
	/** AI 定时事件参数 */
	private int wanderSeed;
	
	/** 重生间隔 */
	private int respawnInterval;
	
	/** 行动概率权重 A */
	private int weightA;
	
	/** 行动概率权重 B */
	private int weightB;
	
	/** 行动概率权重 C */
	private int weightC;
	
	/** 状态是否变化标志 */
	private boolean stateDirty = false;
	
	/** 身体宽度 */
	private int bodyWidth = -1;
	
	/** 身体高度 */
	private int bodyHeight = -1;
	
	/** 敌人ID */
	private int enemyId;	
	
	/** 移动状态下的速度 */
	private int knockbackTimer;
	
	/** 掉落金币 */
	private int dropValue;
	
	/** 掉落概率 */
	private int dropChance;
	
	/** 重生次数限制 */
	private int respawnLimit;
	
	/** 掉落物品ID */
	private int[] skillIds = new int[6];
	
	/** 掉落物品概率 */
	private int[] skillChances = new int[6];
	
	/** 掉落物品相对位置偏移 */
	private static final int[][] dropOffsets = { { 0, 8 }, { 0, -8 }, { -16, 8 }, { 16, 8 }, { -16, -8 },
			{ 16, -8 } };
	
	/** Boss 索引 */
	private int bossIndex = 0;
	
	/** Boss 锚点 X */
	private int anchorX = 0;
	
	/** Boss 锚点 Y */
	private int anchorY = 0;
	
	/** Boss 数量 */
	public static int bossCount = 0;
	
	/** Boss 应答数量 */
	private static int bossAckCount = 0;
	
	/** Boss 精灵 */
	private static Sprite2 bossSprite = null;
	
	/** 精灵 */
	private static Sprite2 hudSprite = null;

	/** 血条宽度 */
	private static int barWidth;
	/** 血条高度 */
	private static int barColor;
	
	/** 是否显示说话气泡 */
	private boolean talkVisible;
	
	/** 说话冷却 */
	private long talkCooldown;
	
	/** 说话显示时长 */
	private long talkDuration;
	
	/** 说话文字ID */
	private int[] talkIds = new int[3];
	
	/** 说话概率 */
	private int talkChance;
	
	/** 当前说话内容 */
	private String talkText;
	
	/** 说话内容宽度 */
	private int talkWidth;
	
	/** 被推动的速度 */
	private int stunAmount = 0;
	
	/** 是否被推动 */
	private boolean stunned = false;
	
	/**
	 * Draws the boss bar at anchorX/anchorY, only while alive. The fill is clipped to a width in
	 * proportion to life over total stat 10: with barWidth 100, life 30 and a maximum of 120,
	 * width = 100*30/120 = 25 px.
	 */
	public final void renderBossBar() {
		if (life > 0) {
			int x = anchorX - (barWidth >> 1);
			int y = anchorY + 15;
			
			int color = barColor;
			int width = barWidth * life / stats.getTotalStats()[10];
			bossSprite.drawFrameAt(GameEngine.currentGraphics, 108, x, y,
					0);// 底层
			// barColor holds the height of frame 107 and serves as the clip height. The clip must
			// be reset to the full screen afterwards, or every later draw this frame would be cut
			// to the bar.
			GameEngine.setClip(x, y, width, color);
			bossSprite.drawFrameAt(GameEngine.currentGraphics, 107, x, y,
					0);// 上层
			GameEngine.setClip(0, 0, GameEngine.getScreenWidth(),
					GameEngine.getScreenHeight());
		
			
			GameContext.uiFont.setColorIndex(6);
			y = anchorY;
			GameContext.uiFont.drawString(GameEngine.currentGraphics, 
					TextCache.getText(nameId), 
					anchorX, y, 17);
			
		}
	}

	/**
	 * 构造函数
	 * 初始化敌人属性、技能、模块
	 * @param id 敌人ID
	 */
	private Enemy(int id) {
		super.data = new byte[] { 5, 6, 3 };
		
		// 注册消息监听
		MessageDispatcher.register(this);
		
		// 初始化属性
		stats = new Enemy2();
		
		// camp 2 is passed to every SkillObject this enemy creates, so its skills act for its
		// side.
		this.enemyId = id;
		camp = 2; // 阵营
		Enemy2 mobStats = (Enemy2) stats;
		
		// 加载敌人数据
		mobStats.initStats(id);
		
		// 获取敌人配置数据
		short[] data = Enemy2.getEnemyData(this.enemyId);
		
		int[] attackIds = skillIds; // 掉落物品ID数组
		int[] attackChances = skillChances; // 掉落概率数组
		
		// 处理击杀奖励
		byte killCount = Enemy2.getKillCount(this.enemyId);
		
		// An enemy already killed takes its loot from the Enemy2.enemyStats row whose column 0 is
		// its id: column 1 is the drop value, and columns 2+2j and 3+2j are item and chance (j = 5
		// gives columns 12 and 13). Gold becomes certain. If no row matches, the loot stays at
		// zero.
		if (killCount > 0) {
			// 如果有击杀计数，遍历查找对应的奖励
			for (int i = 0, len = Enemy2.enemyStats.length; i < len; i++) {
				int id2 = Enemy2.enemyStats[i][0];
				if (id2 == this.enemyId) {
					dropValue = Enemy2.enemyStats[i][1]; // 掉落值
					dropChance = 100; // 必掉
					
					// 填充掉落信息
					for (int j = attackIds.length - 1; j >= 0; j--) {
						attackIds[j] = Enemy2.enemyStats[i][2 + (j << 1)];
						attackChances[j] = Enemy2.enemyStats[i][3 + (j << 1)];
					}
					break;
				}
			}
		} else {
			// 普通数据
			dropValue = data[5];
			dropChance = data[6];
			// 填充掉落信息
			for (int i = attackIds.length - 1; i >= 0; i--) {
				// Template loot is read in pairs from columns 21 to 32: index i = 2 reads item
				// column 25 and chance column 26.
				attackIds[i] = data[21 + (i << 1)];
				attackChances[i] = data[22 + (i << 1)];
			}
		}
		
		short[] templateData = data;
		if (templateData != null) {
			// 初始化说话内容
			for (int i = 0; i < 3; i++) {
				// Talk text ids sit in template columns 60 to 62, and the talk chance, in percent,
				// sits in column 63.
				talkIds[i] = templateData[60 + i];
				if (talkIds[i] > 0) {
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							TextCache.getText(talkIds[i]),
							10, 10,
							3);
				}
			}
			talkChance = templateData[60 + 3];
		}
		
		// Bosses start active. accept checks active to skip the hit HUD message, so bosses never
		// raise it.
		boss = (data[59] == 1); // 是否是Boss
		active = boss; // Boss初始为激活状态
		
		if (boss) {
			// Each boss takes the next slot in the shared stack. anchorY = 59 + 25*index, so the
			// third boss (index 2) draws at y = 109.
			bossIndex = bossCount;
			anchorX = GameEngine.getScreenWidth() >> 1;
			anchorY = 59 + (bossIndex * 25); // 默认文字所在位置
			bossCount++;
			
			// 初始化Boss精灵
			if (bossSprite == null) {
				// 加载BOSS贴图
				bossSprite = SpriteCache.getSprite(4);
				// 获取血条的长和高
				barWidth = bossSprite.getFrameWidth(107);
				barColor = bossSprite.getFrameHeight(107);
			}
		}
		
		// The remaining scalar settings come from fixed template columns.
		chaseRange = data[9]; // 追踪范围
		attackRange = data[10]; // 攻击范围
		respawnInterval = data[3]; // 重生间隔
		
		respawnLimit = data[64]; // 重生次数限制
		nameId = data[0]; // 名称ID
		level = data[7]; // 等级
		weightA = data[36]; // 权重A
		weightB = data[37]; // 权重B
		weightC = data[38]; // 权重C
		
		// 设置初始生命值
		life = mobStats.getTotalStats()[10];
		
		// 初始化技能槽位数组
		short[] slotOne = new short[8];
		short[] slotTwo = new short[14];
		
		// 复制技能槽位数据
		System.arraycopy(data, 43, slotOne, 0, slotOne.length);
		// The slots copy columns 43 to 50 and 51 to 64. A first entry of -1 means the slot is
		// empty, and entry 2 above zero names an effect. If both slots name an effect, the second
		// slot's effect is the one kept.
		System.arraycopy(data, 51, slotTwo, 0, slotTwo.length);
		
		// 检查并激活第一个技能槽
		if (slotOne[0] != -1) {
			mobStats.tryActivate(slotOne[0], 0, slotOne, id);
			
			short effectId = slotOne[2];
			if (effectId > 0) {
				linkedEffect = Effect.createAt(effectId, false, 0, 0);
			}
		}
		
		// 检查并激活第二个技能槽
		if (slotTwo[0] != -1) {
			mobStats.tryActivate(slotTwo[0], 0, slotTwo, id);
			
			short effectId = slotTwo[2];
			if (effectId > 0) {
				linkedEffect = Effect.createAt(effectId, false, 0, 0);
			}
		}
		
		// 设置视图
		int viewId = mobStats.getTotalStats()[15];
		// The view id comes from total stat 15.
		setView(viewId, null, -1);
		
		// 绑定目标
		accept((Listener) this);
		
		// 获取缓存属性（初始化状态）
		getCachedStats();
		
		// 设定朝向
		setFacingMask(8 | 1024);
		
		// 进入空闲状态
		setMoveFlag(1);
		
		// 模块构造
		short[] dataOne = Enemy2.getEnemyData(this.enemyId);
		// Modules are prebuilt from skill ids in columns 11, 13 and 15 (slots 0, 1 and 2). These
		// are the same columns and slot numbers rollSkill uses, so activeSlot always points at the
		// module of the rolled skill.
		int len = slotCount - 1;
		for (int i = len; i >= 0; i--) {
			short skillId = dataOne[11 + (i << 1)];
			if (skillId > 0) {
				this.modules[i] = SkillObject.create(skillId,
						this, this.target, this.camp, false);
			}
		}
	}
	

	
	/**
	 * 碰撞检测直接使用父类的实现
	 */
	public final boolean hitTest() {
		return super.hitTest();
	}
	
	/**
	 * 从数据流读取敌人
	 * @param stream 数据流
	 * @return 敌人对象 (如果对应的特殊敌人已被杀则返回null)
	 */
	public static Enemy readFrom(DataReader2 stream) {
		// Reads in fixed order: an int layer, short x, short y and int id. Returns null for a
		// special id already killed, so callers must handle null.
		int layer = stream.readInt(); // 层级
		int x = stream.readShort(); // X坐标
		int y = stream.readShort(); // Y坐标
		int id = stream.readInt(); // 敌人ID
		
		if (Enemy2.isSpecialId(id)) {
			int killCount = Enemy2.getKillCount(id);
			if (killCount > 0) {
				new StringBuffer().append("enemy:").append(id).append("has killed!");
				return null;
			}
		}
		
		Enemy e = new Enemy(id);
		
		e.spawnX = x;
		e.spawnY = y;
		
		// 设置初始位置
		e.setTileX(x);
		e.setTileY(y);
		e.setLayer(layer);
		
		new StringBuffer().append("enemy ").append(layer).append("的坐标 x:").append(e.getTileX()).append(" y：").append(
				e.getTileY());
		// 初始化 AI 定时事件参数
		e.wanderDistance = GameEngine.randomRange(800, 1500);
		e.wanderSeed = -1;
		
		e.initIdleTimer(false);
		e.initDeathTimer();
		
		// 发送定时任务
		ObjectPool event = ObjectPool.obtain(
				EventScheduler.time + 10L, 
				e.wanderDistance, 
				e.wanderSeed, 
				4, 
				new int[] { 3 }, 
				e.id);
		EventScheduler.schedule(event);
		
		// The body size is measured once, from renderer bounds as left/top/right/bottom (width =
		// rect[2] - rect[0]). draw uses the height to place the speech bubble above the sprite.
		if (e.bodyWidth == -1 && e.bodyHeight == -1) {
			if (e.renderer != null) {
				int[] rect = e.renderer.getBounds(2, 0);
				e.bodyWidth = rect[2] - rect[0];
				e.bodyHeight = rect[3] - rect[1];
			}
		}
		if (e.nameId > 0) {
			GameContext.uiFont.drawString(
					GameEngine.currentGraphics,
					new StringBuffer().append("\\0")
					.append(TextCache.getText(e.nameId))
					.append("\\2Lv.")
					.append(e.level)
					.append("\\0").toString(),
					10, 10, 3
					);
		}
		
		return e;
	}
	
	/**
	 * 获取Boss标志
	 * @return 是否是Boss
	 */
	public final boolean getX() {
		// Returns the boss flag.
		return boss;
	}
	
	/**
	 * 设置移动标志
	 * 这里是状态转换的核心，根据不同的移动标志执行不同的处理逻辑
	 * @param flag 移动标志
	 */
	public final void setMoveFlag(int flag) {
		// 清除被推动状态
		clearStun();
		
		// Per-flag side effects run first. onTick(flag) then picks the animation while moveFlag
		// still holds the old state, so its change test works. After super.setMoveFlag, pendingX
		// records the facing, so the next onTick sees no facing change.
		switch (flag) {
		case 4: {
			// 死亡掉落物品
			int dropped = 0;
			int i = 0;
			int len = skillIds.length;
			int[] chances = skillChances;
			int[] itemIds = skillIds;
			while (i < len) {
				// Each of the six loot entries is rolled on its own against a per-mille chance: a
				// chance of 250 drops when the roll is below 250. Negative item ids are skipped.
				int roll = GameEngine.randomRange(0, 1000);
				int bonus = 0;
				int chance = chances[i];
				if (chance > 0 && roll < chance + bonus) {
					int itemId = itemIds[i];
					if (itemId < 0) {
						i++;
						continue;
					}
					int dropX = getTileX();
					int dropY = getTileY();
					int maxX = GameContext.getCameraX() - 20;
					int top = 0;
					if (GameContext.cameraBounds != null) {
						top = GameContext.cameraBounds[1];
					}
					int maxY = top + GameContext.getCameraY() - 20;
					int minY = top + 20;
					// 限制掉落位置在可见范围内
					if (dropX > maxX) {
						dropX = maxX;
					}
					if (dropX < 20) {
						dropX = 20;
					}
					if (dropY > maxY) {
						dropY = maxY;
					}
					if (dropY < minY) {
						dropY = minY;
					}
					// dropped counts only successful drops, so the items take the offset slots in
					// order and do not overlap.
					int px = dropX + dropOffsets[dropped][0];
					int py = dropY + dropOffsets[dropped][1];
					dropped++;
					ItemSprite.obtain(itemId, new int[] { px, py }, true, 120);
				}
				i++;
			}
			// 掉落金币
			if (dropped < len - 1 && dropValue > 0) {
				int px = getTileX() + dropOffsets[dropped][0];
				int py = getTileY() + dropOffsets[dropped][1];
				int roll = GameEngine.randomRange(0, 100);
				if (dropChance > roll) {
					int goldId = 0;
					if (dropValue > 0 && dropValue < 50) {
						goldId = 3202;
					}
					else if (dropValue >= 50 && dropValue < 100) {
						goldId = 3203;
					}
					else if (dropValue >= 100) {
						goldId = 3204;
					}
					if (goldId > 0) {
						ItemSprite.obtain(goldId, new int[] { px, py }, true, 120).setSlot(dropValue);
					}
				}
			}
			break;
		}
		
		case 6: {
			SkillObject action = pendingAction;
			if (action != null) {
				// While casting, state2 takes column 18 of the pending skill.
				state2 = action.getData()[18];
			}
			break;
		}

		case 7:
		case 9:
		case 10: {
			// 向目标靠近或远离
			if (target != null && !target.isDead()) {
				// Flag 10 reverses the sign so the enemy backs away. knockbackTimer takes the
				// speed from total stat 13, which onRender uses as the step size.
				int dirs = flag == 10 ? -1 : 1;
				knockbackTimer = stats.getTotalStats()[13];
				int dx = getTileX() - target.getTileX();
				int dy = getTileY() - target.getTileY();

				int interval = GameContext.getTileSize();
				// A vertical gap of at least one tile sets dirX and clears velocityX, and a
				// horizontal gap then sets velocityX. When both apply, the horizontal facing wins.
				// For flag 9 with dx = +40 and a 16 px tile, velocityX becomes -1.
				if (GameEngine.absValue(dy) >= interval) {
					if (dy > 0) {
						dirX = dirs * -1;
						setFacingMask(2 | 256);
					}
					else {
						dirX = dirs * 1;
						setFacingMask(16384 | 4);
					}
					velocityX = 0;
				}
				
				if (GameEngine.absValue(dx) >= interval) {
					if (dx > 0) {
						velocityX = dirs * -1;
						setFacingMask(8 | 1024);
					}
					else {
						velocityX = dirs * 1;
						setFacingMask(4096 | 16);
					}
				}
				break;
			}
			// With no live target, the method returns before onTick and super, so moveFlag keeps
			// its old value.
			return;
		}
		
		case 8: {
			// Holding position zeroes the speed, so onRender computes no movement in state 8.
			knockbackTimer = 0;
			break;
		}
		
		case 11: {
			// Bosses skip task and teleport progress here and get it when the death animation ends
			// in onRender.
			if (!boss) {
				TaskManager.advanceKillTasks(enemyId);
				GameContext.checkTeleport(enemyId, 1);
			}
			
			Effect.createAt(98, true, getTileX(), getTileY());
			
			// 计算奖励经验
			int expValue = Enemy2.getEnemyData(enemyId)[4] * 10;
			
			// 三倍经验检查
			if (BaseForm.isPayEnabled(9) && GameContext.tripleExpUnlocked) {
				expValue *= 3;
			}
			
			// 给予经验
			GameContext.hero.addExp(expValue);
			
			if (boss) {
				// Boss死亡广播
				MessageDispatcher mail = MessageDispatcher.obtain(3, new int[] {
						170, bossIndex }, null, 0, 0);
				MessageDispatcher.dispatchOrQueue(mail);
				bossCount--;
				bossIndex = 0;
				bossAckCount = 0;
			}
			break;
		}
		
		case 17: {
			// The pushback strength comes from buff [2][2] and decays in onRender until state 17
			// ends.
			pendingCost = stats.buffs[0x02][0x02];
			int hitMask = hitFacingMask;
		
			// Each mask pair matches a pair passed to setFacingMask elsewhere. The hit direction
			// becomes a unit step on one axis and sets the new facing.
			if ((hitMask & 0x102) != 0) {
				dirX = -1;
				velocityX = 0;
			}
			else if ((hitMask & 0x4004) != 0) {
				dirX = 1;
				velocityX = 0;
			}
			else if ((hitMask & 0x408) != 0) {
				velocityX = -1;
				dirX = 0;
			}
			else if ((hitMask & 0x1010) != 0) {
				velocityX = 1;
				dirX = 0;
			}
			facingMask = hitMask;
			break;
		}
		
		default:
			break;
		}
		

		onTick(flag);
		super.setMoveFlag(flag);
		
		// 同步状态标志
		pendingX = facingMask;
	}
	
	/**
	 * 根据状态设置动画帧
	 * @param state 当前状态
	 */
	public final void onTick(int state) {
		// The first switch sets frames for casting and hit states. setFrameIndex only runs when
		// the state or facing changed or stateDirty is set, and then adds the facing to the base
		// frame.
		int frame = -1;
		int flip = -1;
		int direction = getFacing();
		
		switch (state) {
		case 6: {
			short[] buff = pendingAction.getData();
			short effect = buff[13];
			frame = 9;
			// A skill may override the cast frame with column 13, and a negative column 16 sets
			// flip to 1.
			if (effect >= 0) {
				frame = effect;
				if (buff[16] < 0) {
					flip = 1;
				}
			}
			break;
		}
		
		case 14: {
			frame = 13;
			break;
		}
			
		case 15: {
			frame = 13;
			break;
		}
		
		case 16: {
			frame = 13;
			break;
		}
		case 17: {
			frame = 13;
			break;
		}
		}
		if (moveFlag != state || pendingX != facingMask || stateDirty) {
			stateDirty = false;
			switch (state) {
			case 1:
			case 8: {
				frame = 1;
				break;
			}
			
			case 4: {
				frame = 17;
				flip = 1;
				break;
			}
					
			case 7: {
				frame = 5;
				break;
			}

			case 9:
			case 10: {
				frame = 5;
				break;
			}

			case 11: {
				frame = 21;
				flip = 1;
				break;
			}
			
			case 12: {
				frame = 13;
				flip = 1;
				break;
			}
			case 13: {
				frame = 13;
				flip = 1;
				break;
			}
			
			}
			setFrameIndex(frame + direction, flip);
		}
	}
	
	/**
	 * 检查目标是否在指定范围内
	 * @param target 目标对象
	 * @param range 范围距离
	 * @return true 在范围内
	 */
	private boolean isWithin(BattleActor target, int range) {
		// This is a square, inclusive range test: with range 32, a target 32 tiles off on both
		// axes passes and one 33 off fails. A null or dead target is never in range.
		if (target == null || target.isDead()) {
			return false;
		}
		
		int tx = target.getTileX();
		int ty = target.getTileY();
		int r = range;
		
		if (tx < getTileX() - r) {
			return false;
		}
		if (tx > getTileX() + r) {
			return false;
		}
		if (ty < getTileY() - r) {
			return false;
		}
		if (ty > getTileY() + r) {
			return false;
		}
		return true;
	}
	
	/**
	 * 清除待处理的动作模块
	 */
	protected final void onIdle() {
		// 重置动作模块
		pendingAction = null;
	}
	
	/**
	 * 决定行动逻辑
	 * 根据状态和距离决定攻击或移动
	 */
	private void decideAction() {
		// Runs on each scheduled AI event. Only the idle and moving states decide here.
		if (isDead()) {
			return;
		}
		
		switch (moveFlag) {
		case 1: {
			// 判断攻击
			if (isWithin(target, attackRange)) {
				int skillId = rollSkill();
				if (skillId > 0) {
					// 尝试释放技能
					if (tryActivateModule(skillId)) {
						setMoveFlag(6); // 释放技能
						break;
					}
					chooseAttack();
				}
				return;
			}
			
			// 判断追踪
			if (isWithin(target, chaseRange)) {
				chooseAttack();
				return;
			}
			setMoveFlag(7); // 追击目标
			return;
		}
		
		case 7:
		case 8:
		case 9:
		case 10: {
			// 移动中重新决策
			decideNext();
			break;
		}
		
		default:
			break;
		}
	}
	
	/**
	 * 根据权重选择行动方式
	 */
	private void chooseAttack() {
		// Picks by weight, for example with A = 50, B = 30 and C = 20. A roll below 50 approaches
		// (9), or backs off (10) when within half a tile. A roll from 50 to 79 retreats, and any
		// higher roll holds (8).
		if (target == null || target.isDead()) {
			// 返回默认状态
			setMoveFlag(1);
			return;
		}
		
		
		// 根据权重选择行动方式
		int choice = GameEngine.randomRange(0, weightA + weightB + weightC);
		
		// 靠近目标
		if (choice < weightA) {
			int attackRange = GameContext.getTileSize() >> 1;
			if (this.isWithin(this.target, attackRange)) {
				this.setMoveFlag(10); // 距离近，后退
			}
			else {
				this.setMoveFlag(9); // 距离远，靠近
			}
		}
		// 远离目标
		else if (choice < weightA + weightB) {
			this.setMoveFlag(10);
		}
		// 原地停留
		else {
			this.setMoveFlag(8);
		}
	}
	
	/**
	 * 尝试激活模块技能
	 * @param skillId 技能ID
	 * @return true 激活成功
	 */
	private boolean tryActivateModule(int skillId) {
		boolean success = false;
		
		// Only the slot chosen by rollSkill is tried, and only once its cooldown has run out.
		if (this.slotCooldowns[activeSlot] <= 0) {
			short[] skillData = PlayerStats.getSkillData(skillId);
			BattleActor actTarget;
			
			// A skill with column 15 equal to 3 gets no target.
			if (skillData[15] == 3) {
				actTarget = null;
			}
			else {
				actTarget = this.target;
			}
			
			// 初始化技能对象
			if (this.modules[activeSlot] == null) {
				this.modules[activeSlot] = SkillObject.create(skillId, 
						this, actTarget, this.camp, false);
				this.modules[activeSlot].setup(this, actTarget);
				success = true;
			}
			else {
				SkillObject action = this.modules[activeSlot];
				if (action.moveFlag == 8) {
					this.modules[activeSlot].setup(this, actTarget);
					success = true;
				}
			}
			
			if (success) {
				// 设置冷却
				this.slotCooldowns[activeSlot] = PlayerStats.getSkillData(skillId)[11] * 1000;
				// 设置待处理动作
				this.pendingAction = this.modules[activeSlot];
			}
		}
		return success;
	}
	
	/**
	 * 随机选择技能
	 * @return 技能ID
	 */
	private int rollSkill() {
		// Cumulative percent bands: with data[12] = 30 and data[16] = 20, a roll of 25 picks slot
		// 0, 40 picks slot 2 and 70 picks slot 1. If the chosen id is zero or less, slot 0's id is
		// used.
		int chance = GameEngine.randomRange(0, 100);
		int skillId;
		
		short[] data = Enemy2.getEnemyData(enemyId);
		
		if (data[11] > 0 && chance <= data[12]) {
			skillId = data[11];
			activeSlot = 0;
		}
		else if (data[15] > 0 && chance <= (data[12] + data[16])) {
			skillId = data[15];
			activeSlot = 2;
		}
		else {
			skillId = data[13];
			activeSlot = 1;
		}
		
		if (skillId <= 0) {
			// 默认使用第一个槽位
			skillId = data[11];
			activeSlot = 0;
		}
		
		return skillId;
	}

	/**
	 * 消息处理
	 * @param msg 消息对象
	 * @return true 已处理
	 */
	public final boolean accept(MessageDispatcher msg) {
		// rejudge is the value returned to the dispatcher for each message.
		boolean rejudge = false;
		int[] param = msg.getArgs();
		boolean isMusic = GameContext.musicPlayer.isPlaying();
		
		switch (msg.getType()) {
		case 3: {
			if (param == null || (isDead() || hasStatus(8))) {
				break;
			}
			switch (param[0]) {
			// On a boss death broadcast, each enemy with a higher index moves down one slot, and
			// bosses recompute their bar y. rejudge becomes true once every remaining boss has
			// acknowledged.
			case 170: {
				if (param[1] < bossIndex) {
					bossIndex--; // 更新索引
					if (boss) {
						if (bossCount > 0) {
							anchorY = 59 + (bossIndex * 25);
						}
					}
				}
				rejudge = (++bossAckCount == bossCount);
				break;
			}
			}
			break;
		}
		case 4: { //逻辑更新事件
		    // During music, the AI event is not acted on and true is returned.
		    if (isMusic) { // 音乐播放中
		        rejudge = true;
		        break;
		    }
			
			// 如果正在动作中，等待动作完成
			if (moveFlag == 12 || moveFlag == 17) {
				rejudge = true;
			}
			// Argument 3 is the scheduled AI tick, and other arguments go to handleEvent.
			if (param[0] == 3) {
				decideAction();
			}
			else {
				rejudge = handleEvent(param);
			}
			break;
		}
		
		case 6: {
			if (isMusic) { // 音乐播放中
		        rejudge = true;
		        break;
		    }
			
			if (param == null || (isDead() || hasStatus(8))) {
				break;
			}
			
			switch (param[0]) {
			case 1: {
				// On a hit confirmed by performAttack, a non-active enemy raises the HUD name,
				// level and life bar once, guarded by HudWidget.messageRequested.
				if (param[1] == 1) {
					// 受到攻击时显示名称和血量
					if (performAttack(param)) {
						if (!HudWidget.messageRequested && !active) {
							HudWidget.messageRequested = true;
							HudWidget.showMessage(
									new StringBuffer()
										.append(TextCache.getText(nameId))
										.append("\\2Lv.").append(level)
										.append("\\0").toString(),
										life, stats.getTotalStats()[10]);
						}
					}
				}
				break;
			}
			}
			break;
		}
		}
		return rejudge;
	}
	
	/**
	 * 决定下一步行动
	 */
	private void decideNext() {
		// Works like the idle branch of decideAction without the chase test: outside attack range
		// it always falls to chooseAttack.
		if (isDead()) {
			return;
		}
		
		// 在攻击范围内
		if (isWithin(target, attackRange)) {
			int skillId = rollSkill();
			if (skillId > 0) {
				// 释放技能
				if (tryActivateModule(skillId)) {
					setMoveFlag(6);
				}
				else {
					chooseAttack();
				}
			}
			return;
		}
		
		chooseAttack();
	}
	
	/**
	 * 每帧更新逻辑
	 * 处理说话、重生、目标选择、移动和动画状态
	 */
	public final void onRender() {
		int state = moveFlag;
		
		// 音乐播放中不执行逻辑
		boolean isMusic = GameContext.musicPlayer.isPlaying();
	
		// A dead enemy is skipped unless it is still playing its death states 4 or 11.
		if (isDead() && state != 11 && state != 4) {
			return;
		}
		
		// 处理说话逻辑
		if (GameContext.hero.isAutoFight()) {
		}
		else if (this.talkDuration > 0) {
			this.talkDuration -= GameEngine.frameDelta;
		}
		else {
			this.talkVisible = false;
			// 检查冷却
			if (this.talkCooldown > 0) {
				this.talkCooldown -= GameEngine.frameDelta;
			}
			else {
				// 概率说话
				int chance = GameEngine.randomRange(0, 100);
				if (this.talkChance >= chance) {
					this.talkVisible = true;
					// 随机选取一句话
					int index = GameEngine.randomRange(0, 3);
					String newText = TextCache.getText(this.talkIds[index]);
					// The text is measured only when it changes, so talkWidth is reused for a
					// repeated line.
					if (!newText.equals(this.talkText)) {
						this.talkText = newText;
						GameContext.uiFont.measureText(talkText);
						this.talkWidth = TextRenderer.getMaxLineWidth();
					}
					this.talkDuration = 3000; // 显示3秒
				}
				// 设置冷却 1秒
				this.talkCooldown = 1000;
			}
		}
		
		// 死亡后复活
		if (hasStatus(8)) {
			// A respawnLimit of -1 means no limit and 0 means none left. An enemy that died at
			// 10000 with an interval of 5000 revives on the first frame at 15000 or later.
			if (respawnLimit != -1 && respawnLimit <= 0) {
				return; // 重生次数已用完
			}
			
			if (respawnInterval <= 0) {
				return; // 不重生
			}
			long now = GameEngine.getFrameStartTime();
			if (now - lastRespawnTime < respawnInterval) {
				return; // 重生时间未到
			}
			// A revive restores full life, cooldowns and spawn position, clears the listed buffs,
			// puts a boss at the bottom of the bar stack and uses up one respawn.
			lastRespawnTime = 0;
			
			// 恢复满血
			life = stats.getTotalStats()[10];
			// 重置技能冷却
			slotCooldowns = new int[slotCount];
			// 重置位置
			setTileX(spawnX);
			setTileY(spawnY);
			
			// 显示并清除被推动状态
			setStatus(8, false);
			this.clearStun();
			
			// 清除 Buff
			this.stats.deactivateBuff(2, true);
			this.stats.deactivateBuff(3, true);
			this.stats.deactivateBuff(24, true);
			this.stats.deactivateBuff(15, true);
			this.stats.deactivateBuff(16, true);
			this.stats.deactivateBuff(1, true);
			this.stats.deactivateBuff(4, true);
			this.stats.deactivateBuff(5, true);

			if (boss) {
				bossIndex = bossCount;
				anchorY = 59 + (bossCount * 25); // 偏移
				bossCount++;
			}
			if (respawnLimit > 0) {
				respawnLimit--;
			}

			setMoveFlag(1);
		}
		else {
			// 如果不是音乐播放
			if (!isMusic) {
				// 目标同步
				BattleActor newTarget = GameContext.hero; // 默认为英雄
				// The hero is the only target source. A dead hero clears the target, and a missing
				// target is refilled.
				if ((newTarget != null) && newTarget.isDead() && (this.target != null)) {
					this.target = null; // 目标已死亡
				}
				else if (this.target == null) {
					this.target = newTarget; // 当目前目标为空时
				}
				
				if (this.moveFlag != 6 && this.target != null) {
					int disX = this.getTileX() - this.target.getTileX();
					int disY = this.getTileY() - this.target.getTileY();
					
					int collision;
					// 根据目标位置更新朝向
					if (GameEngine.absValue(disX) >= GameEngine.absValue(disY)) {
						if (disX >= 0) {
							collision = 8 | 1024;
						}
						else {
							collision = 4096 | 16;
						}
					} 
					else {
						if (disY >= 0) {
							collision = 2 | 256;
						}
						else {
							collision = 4 | 16384;
						}
					}
					this.setFacingMask(collision);
					this.stateDirty = true;
				}
			}
			
			// 父类更新
			super.onRender();
		}
		

		if (isMusic) {
			return;
		}
		//模块与冷却处理
		
		// 更新模块
		int len = slotCount - 1;
		// Modules and cooldowns update only when no music is playing.
		for (int i = len; i >= 0; i--) {
			if (this.modules[i] != null) {
				this.modules[i].onRender();
			}
		}
		// 更新冷却
		for (int i = 0; i < slotCount; i++) {
			if (this.slotCooldowns[i] > 0) {
				this.slotCooldowns[i] -= GameEngine.frameDelta;
			}
		}
		
		// 状态机切换
		switch (moveFlag) {
		// A finished drop animation moves on to the death state 11.
		case 4: {
			if (renderer.isFinished()) {
				setMoveFlag(11);
			}
			break;
		}
		case 6: { //施法动画
			// When the cast animation ends, the skill fires (module flag 3), handleCommand with 3
			// clears it without a new decision, and chooseAttack picks the next move.
			if (renderer.isFinished()) {
				if (pendingAction != null) {
					// 技能动画结束，触发效果
					pendingAction.setMoveFlag(3);
					handleCommand(new int[] { 3 });
					pendingAction = null;
				}
				chooseAttack();
			}
			break;
		}
		case 9: {
			// Approach ends once the target is within one tile or gone.
			if (target == null || target.isDead()
				|| isWithin(target, GameContext.getTileSize())) {
				setMoveFlag(1);
			}
			break;
		}
		case 11: { //死亡动画
			// At the end of the death animation the enemy is hidden by status 8, which starts the
			// respawn timer. Bosses get task credit here and raise the kill count, which makes
			// readFrom skip special ids later.
			if (renderer.isFinished()) {
				setStatus(8, true);
				lastRespawnTime = GameEngine.getFrameStartTime();
				if (boss) {
					TaskManager.advanceKillTasks(enemyId);
					GameContext.checkTeleport(enemyId, 1);
					// 增加杀戮计数
					Enemy2.incrementKillCount(enemyId);
				}
			}
			break;
		}
		case 12: {
			if (renderer.isFinished()) {
				// When the hit animation ends, pushback and buff 3 are cleared and a new decision
				// is made.
				pendingCost = 0;
				stats.removeBuff(0x03);
				decideNext();
			}
			break;
		}
		case 17: {
			// State 17 lasts until the division below brings pendingCost down to zero.
			if (pendingCost == 0) {
				stats.removeBuff(0x02);
				decideNext();
			}
			break;
		}
		
        default:
            break;
		}
		
		int velocityX = this.moveFlag;
		int speed = (int) GameEngine.frameDelta;
		int vx = 0;
		int vy = 0;
		
		// States 12 and 17 move by pendingCost at a fixed speed of 76, the moving states use
		// knockbackTimer, and a pushed enemy uses stunAmount. Vertical speed is 80%: 5 gives 4.
		if (velocityX == 12 || velocityX == 17) {
			speed = 76;
			int score = this.pendingCost;
			if (score > 0) {
				vx = score;
				vy = score * 80 / 100;
			}
		}
		else if (velocityX == 7 || velocityX == 9 || velocityX == 10) {
			// 移动速度
			int sign = this.knockbackTimer;
			if (sign > 0) {
				vx = sign;
				vy = sign * 80 / 100;
			}
		}
		else {
			// 被推动
			if(this.stunned) {
				int sign = this.stunAmount;
				if (sign > 0) {
					vx = sign;
					vy = sign * 80 / 100;
				}
			}
		}

		if (vx == 0 && vy == 0) { //静止
			return;
		}	
		
		this.moveTo(vx * speed, vy * speed, false, false);
		if(this.pendingCost > 0) {
			// Pushback decays by integer division, by buff [3][3] or by 3 when that is not
			// positive: 9 becomes 3, then 1, then 0. State 17 divides by buff [2][3].
			if (velocityX != 17) { // 移动时减速
				int diff = this.stats.buffs[0x03][0x03];
				if (diff > 0) {
					this.pendingCost /= diff;
				} else {
					this.pendingCost /= 3;
					new StringBuffer()
							.append("敌人,没有减速,只好用固定值/3了!m_state:")
							.append(velocityX);
				}
			} else {
				this.pendingCost /= this.stats.buffs[0x02][0x03];
			}
		}
	}
	
	/**
	 * 绘制逻辑
	 * 包括敌人本体、技能模块、说话气泡
	 */
	public final void draw() {
		// 音乐播放中且已死亡时不渲染
		boolean isMusic = GameContext.musicPlayer.isPlaying();
		if (isMusic && isDead()) {
			return;
		}
		
		// computeOffset sets offsetX/offsetY, the screen position used by everything drawn below.
		computeOffset();
		
		// 渲染附带特效
		if (linkedEffect != null && linkedEffect.renderer != null) {
			// The linked effect follows the enemy and is advanced one step on each draw.
			linkedEffect.renderer.setPosition(offsetX, offsetY);
			linkedEffect.renderer.paint();
			linkedEffect.renderer.update();
		}
		
		// 渲染单位
		super.draw();
		
		
		// 渲染技能模块
		int len = slotCount - 1;
		for (int i = len; i >= 0; i--) {
			if (this.modules[i] != null) {
				this.modules[i].draw();
			}
		}
		
		if (GameContext.hero.isAutoFight()) {
		}
		else if (isDead() || !this.talkVisible) {
		}
		// 渲染说话
		else {
			if (this.talkText == null || this.talkText.length() == 0) {
				return;
			}
			// The bubble sits bodyHeight + 35 above the offset. With talkWidth 60 and offsetX 200,
			// x = 170, x2 = 155 and width = 90, so the box spans 155 to 245, centred on the text.
			int drawY = this.offsetY - this.bodyHeight - 35;
			
			GameContext.uiFont.setColorIndex(15);
			int padding = 10; // 内边距
			int strHeight = 25;
			int x = this.offsetX - (this.talkWidth >> 1);
			int y = drawY - 12;

			int x2 = x - 15;

			int width = this.talkWidth + (padding * 3);

			GameEngine.setDrawColor(0x000000);

			//================绘制对话框背景
			// 阴影效果
			GameEngine.setDrawColor(0x727272);
			GameEngine.currentGraphics.fillRoundRect(x2 - 1, y - 1, width + 3, 
					strHeight + 3, 130, 130);
			// 白色背景
			GameEngine.setDrawColor(0xffffff);
			GameEngine.currentGraphics.fillRoundRect(x2, y, width, strHeight, 130, 130);
			
			y += strHeight;
			// After the box is drawn, x2 moves to its centre and y to its bottom edge, where the
			// tail lines start and point 10 px down.
			x2 += (width >> 1);
			
			//================绘制对话框尖角
			GameEngine.setDrawColor(0x727272);
			// 绘制小三角形
			GameEngine.drawLine(x2 - 2, y + 10, x2, y);
			GameEngine.drawLine(x2 - 2, y + 10, x2 + 10, y);
			GameEngine.drawLine(x2 - 2, y + 10, x2 + 1, y);
			GameEngine.drawLine(x2 - 2, y + 10, x2 + 10 + 1, y);
			
			GameContext.uiFont.drawString(
					GameEngine.currentGraphics, 
					this.talkText, this.offsetX, drawY, 
					3
					);
			
		}
	}
	
	/**
	 * 伤害后的处理
	 * 重写空实现
	 */
	protected final void afterDamage() {
	}
	
	/**
	 * 清除被推动的速度
	 */
	private void clearStun() {
		// Only the amount is cleared. stunned stays set until command 3, and movement needs both.
		if (stunAmount > 0) {
			stunAmount = 0;
		}
	}
	
	/**
	 * 执行命令回调
	 * @param param 参数
	 * @return 是否处理成功
	 */
	public final boolean handleFrameEvent(int[] param) {
		// During music frame events are ignored. The command is in param[4], and false is always
		// returned.
		boolean isMusic = GameContext.musicPlayer.isPlaying();
	
		if (isMusic) {
			return false;
		}
		int command = param[4];
		switch (command) {
		case 1: {
			// 如果正在施法，则中断
			if (this.moveFlag == 6) {
				SkillObject action = this.pendingAction;
				if (action != null) {
					new StringBuffer().append("zEnemy.onTouchedJYModule() , Module Type = ").append(command).append(" guid:").append(action.id);
					action.setMoveFlag(3);
					handleCommand(new int[] {3});
					this.pendingAction = null;
				}
			}
			break;
		}
		
		case 2: {
			// 被推动
			stunAmount = param[3];
			int mask = facingMask;
			if ((mask & 0x102) != 0) {
				dirX = -1;
				velocityX = 0;
			}
			else if ((mask & 0x4004) != 0) {
				dirX = 1;
				velocityX = 0;
			}
			else if ((mask & 0x408) != 0) {
				velocityX = -1;
				dirX = 0;
			}
			else if ((mask & 0x1010) != 0) {
				velocityX = 1;
				dirX = 0;
			}
			facingMask = mask;
			stunned = true;
			break;
		}
		
		case 3: {
			stunned = false;
			clearStun();
			break;
		}
		
		case 4: {
			GameContext.setOverlay(param[0], param[3], 0);
			break;
		}
		
		case 5: {
			GameContext.resetOverlay();
			break;
		}
		}
		return false;
	}
	
	/**
	 * 释放资源
	 */
	public final void reset() {
		// Releases the effect, loot arrays, cooldowns and modules with their sprites, then
		// unregisters. The arrays are left null, so the instance must not be updated or revived
		// afterwards.
		if (this.linkedEffect != null) {
			this.linkedEffect.reset();
		}
		this.linkedEffect = null;
		
		this.skillIds = null;
		this.skillChances = null;
		this.slotCooldowns = null;
		
		// 释放模块
		for (int i = slotCount - 1; i >= 0; i--) {
			if (this.modules[i] != null) {
				SpriteCache.removeSprite(this.modules[i].renderer.getDefinition());
				this.modules[i].clearEffects();
				this.modules[i] = null;
			}
		}
		this.modules = null;
		
		//取消注册
		MessageDispatcher.unregister(this);
		// 释放精灵
		SpriteCache.releaseSprite(null);
		super.reset();
	}

	/**
	 * 执行命令回调
	 * @param param 参数
	 */
	public final void handleCommand(int[] param) {
		// Clears the pending action. Command 3 stops here, and other commands trigger a new
		// decision.
		pendingAction = null;
		int command = param[0];
		if (command == 3) {
			return;
		}
		decideNext();
	}
	
	/**
	 * 清除当前动作模块，施法中则回到空闲状态
	 */
	public final void onTick() {
		// 清除当前操作对象
		this.pendingAction = null;
		// Drops the current action, and a casting enemy falls back to idle.
		if ((this.moveFlag == 6)) {
			this.setMoveFlag(1);
		}
	}
	
	/**
	 * 处理重置逻辑
	 */
	public final void onReset() {
	}
	
	/**
	 * 获取指定的行动模块
	 * @param skillId 模块标识
	 * @return 行动模块
	 */
	public final SkillObject getAction(int skillId) {
		SkillObject action = null;
		// Searches the slots from highest to lowest and returns the first module with that skill
		// id, or null.
		for (int i = slotCount - 1; i >= 0; i--) {
			if (this.modules[i] != null) {
				if (this.modules[i].skillId == skillId) {
					action = this.modules[i];
					break;
				}
			}
		}
		return action;
	}
}
