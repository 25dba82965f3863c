/*
 * Pooled skill projectiles and area effects, each driven by an integer row from the SKILL config
 * section; rows are loaded once into a table keyed by each row's first value. create() places an
 * effect relative to the attacker or the victim, copies the row into its data array and sets its
 * velocity, leaving it in state 2. submitFrame() enqueues a ViewPool entry and switches it to
 * state 0. In state 0, each update() moves the effect, spends its lifetime according to the row's
 * mode and enqueues an entry. State 1 spawns an optional end effect, releases data and returns the
 * object to the pool when there is room. Positions are fixed point with 8 fractional bits, while
 * aim points are whole pixels.
 */
package com.dorverel.app;

import java.util.Hashtable;
import com.dorverel.app.core.Utils;
import com.dorverel.app.core.Screen;

class SkillEffect extends GameObject {

	// 对象池
	private static SkillEffect[] pool = new SkillEffect[10];
	private static int poolCount = pool.length;

	private GameObject owner;
	GameObject target;
	/**
	 * Aim point in whole pixels, set by updateVelocity() and compared with the rounded position to
	 * detect arrival.
	 */
	private int aimX, aimY;
	private int kind; // 技能编号
	/**
	 * Multiplies row column 5 in getHeight() for skill types 1 to 4.
	 */
	private int level = 1;

	/**
	 * Frames updated so far; for shapes of 6 or more, the rectangle is refreshed only on frames
	 * that are a multiple of the shape.
	 */
	private int frameCount = 0 ;

	private int[] params ;

	static Hashtable skills;

	int attackRange;

	/**
	 * Single-entry cache of the last row found; an id of -1 means nothing is cached, so a missing
	 * id is looked up again on every call.
	 */
	private static int[] cachedSkill = null ;
	private static int cachedSkillId = -1 ;

	/**
	 * Shared by all effects; it counts active frames for negative shapes in buildRenderState().
	 */
	private static int shotCounter = 0;

	/**
	 * Returns the cached row when the id matches; otherwise it reads the table, and a miss empties
	 * the cache and returns null.
	 */
	static int[] setPosZ(int id) {
		if (cachedSkillId == id) return cachedSkill ;
		cachedSkill = (int[]) skills.get(new Integer(id));
		cachedSkillId = (cachedSkill != null) ? id : -1 ;
		return cachedSkill ;
	}

	/**
	 * Returns column tracker of row id, or -1 when there is no such row; tracker is not range
	 * checked.
	 */
	static int getSkillValue(int id,int tracker) {
		if (cachedSkillId == id) return cachedSkill[tracker] ;
		cachedSkill = setPosZ(id) ;
		if (cachedSkill != null) return cachedSkill[tracker] ;
		else return -1;
	}

	/**
	 * 会由攻击对象调用
	 * @param attacker 攻击者
	 * @param victim 目标
	 */
	public static SkillEffect create(GameObject attacker,GameObject victim, int id, int skillLevel) {
		int l = 100;
		int[] pos = computeStartPosition(attacker, id);

		// 配置为从目标处发动时，以目标位置作为起点
		if (getSkillValue(id,7) == 1) {
			if (victim != null) {
				pos = computeStartPosition(victim, id);
			}
		}

		SkillEffect temp1 ;
		// Takes the top free instance and clears its slot, so a slot at or above poolCount never
		// holds a live effect.
		if (poolCount > 0) {
			temp1 = pool[--poolCount];
			pool[poolCount] = null;
		} else {
			temp1 = new SkillEffect();
		}
		temp1.pooled = false;

		temp1.init(l, pos);
		StageController.addToList(temp1,0);

		GameObject tgt = victim;
		GameObject src = attacker;
		int lvl = skillLevel;
		int skillId = id;

		temp1.owner = src;
		temp1.target = tgt;
		temp1.level = lvl;
		temp1.kind = skillId;
		// Copies the attacker's facing bits, which updateVelocity() reads to pick a direction when
		// there is no target.
		temp1.stateBits = src.stateBits;
		temp1.data = IntArrayPool.obtain();
		int[] _data ;
		_data = setPosZ(id);
		if (_data == null) {
			StringBuffer buf = new StringBuffer() ;
			buf.append("技能没有定义，id：").append(id);
		}
		temp1.data.setValues(_data);

		// State 2 means just created; update() and draw() skip the effect until submitFrame()
		// moves it to state 0.
		temp1.unusedC = 2;
		temp1.frameCount = 0;
		temp1.attackRange = _data[25];

		temp1.spriteId = _data[1];
		temp1.animId = _data[2];
		int mode = _data[13];
		if (temp1.spriteId >= 0) {
			temp1.setImage(SpriteManager.getSprite(temp1.spriteId));
			// Mode 2 passes 1 to placeAt(), and every other mode passes -1.
			if (mode == 2) {
				temp1.placeAt(temp1.drawOrder(temp1.animId),1) ;
			} else {
				temp1.placeAt(temp1.drawOrder(temp1.animId),-1) ;
			}
		} else if (temp1.sprite != null) {
			temp1.sprite = null;
		}

		if (mode == 4) {
			temp1.placeAt(temp1.drawOrder(temp1.animId),-1);
		}

		// Runs last because it needs data, target, stateBits and the start position already set.
		temp1.updateVelocity();
		// Lifetime from column 14, reduced by column 15 in update() or onEvent() depending on
		// mode.
		temp1.unusedA = _data[14] ;

		return temp1;
	}

	/**
	 * Offsets the object's pixel position by row columns chosen by facing and returns fixed-point
	 * x, y, z. For example, posX 2560 (10 px) facing left with column 8 = 5 gives (10 - 5) << 8 =
	 * 1280. Vertical facing uses columns 10 and 11 instead, with the y offset subtracted when the
	 * object faces up.
	 */
	private static int[] computeStartPosition(GameObject obj,int id) {
		int[] result = new int[3];

		// 如果目标是左右朝向
		if ( (obj.stateBits & 0x404) == 0 && (obj.stateBits & 0x900) == 0) {

			if ( (obj.stateBits & 0x1010) != 0) {
				result[0] = (Utils.roundDiv256(obj.posX) - getSkillValue(id, 8)) << 8;
			} else {
				result[0] = (Utils.roundDiv256(obj.posX) + getSkillValue(id, 8)) << 8;
			}

			{
				result[1] = (Utils.roundDiv256(obj.posY) + getSkillValue(id, 9)) << 8;
			}
		} else {
			// 目标是上下朝向

			result[0] = (Utils.roundDiv256(obj.posX) + getSkillValue(id,10)) << 8;

			{
				if ( (obj.stateBits & 0x404) != 0) {
					result[1] = (Utils.roundDiv256(obj.posY) - getSkillValue(id, 11)) << 8;
				} else {
					result[1] = (Utils.roundDiv256(obj.posY) + getSkillValue(id, 11)) << 8;
				}
			}
		}

		// Height comes straight from column 20, independent of the object.
		result[2] = getSkillValue(id, 20) << 8;

		return result;
	}

	public final GameObject sortKey(){
		return owner;
	}

	/**
	 * Sets the per-frame pixel step (offsetX, offsetY) from speed column 12. With a target, the
	 * step points at the target's pixel position. Without a target, area types 3 and 4 aim at
	 * their creation spot, and other types follow the facing bits.
	 */
	private void updateVelocity() {
		int p = data.values[12];
		int type = data.values[6];

		// Zeroed first, so a speed of 0 leaves the effect still.
		offsetX = 0;
		offsetY = 0;

		if(p == 0) {
			return;
		}

		if ( target == null) {
			// 范围技能：以当前位置为目标点，并按配置偏移
			if(type == 3 || type == 4) {
				aimX = Utils.roundDiv256(posX);
				aimY = Utils.roundDiv256(posY);
				// Moves the effect back by columns 8 and 11, so it then travels from the shifted
				// spot to where it was created.
				setTileX(aimX - data.values[8]);
				setTileY(aimY - data.values[11]);

				final int dx = aimX - Utils.roundDiv256(posX);
				final int dy = aimY - Utils.roundDiv256(posY);
				final int distSq = dx * dx + dy * dy;
				final int sqrtVal = Utils.fixedSqrt(distSq << 8);
				final int mag = Utils.roundDiv256(sqrtVal);

				// The step is speed times dx over the distance from Utils.fixedSqrt; the mag == 0
				// guard avoids division by zero when already on the aim point.
				offsetX = (mag == 0) ? 0 : p * dx / mag;
				offsetY = (mag == 0) ? 0 : p * dy / mag;

				return;
			}

			// 如果朝向左
			if ( (stateBits & 0x1010) != 0) {
				offsetX = -p;
			} else if ( (stateBits & 0x2040) != 0) {
				offsetX = p;
			}

			// 如果朝向上
			if ( (stateBits & 0x404) != 0) {
				offsetY = -p;
			} else if ( (stateBits & 0x900) != 0) {
				offsetY = p;
			}
		} else {
			aimX = Utils.roundDiv256(target.posX);
			aimY = Utils.roundDiv256(target.posY);
			final int dx = aimX - Utils.roundDiv256(posX);
			final int dy = aimY - Utils.roundDiv256(posY);
			final int distSq = dx * dx + dy * dy;
			final int sqrtVal = Utils.fixedSqrt(distSq << 8);
			final int mag = Utils.roundDiv256(sqrtVal);
			offsetX = (mag == 0) ? 0 : p * dx / mag;
			offsetY = (mag == 0) ? 0 : p * dy / mag;
		}
	}

	/**
	 * Enqueues one entry for the state-2 rectangle, then enters the active state; later calls do
	 * nothing.
	 */
	public final void submitFrame() {
		if (unusedC == 2) {
			ViewPool view = buildRenderState() ;
			ViewPool.enqueue(view) ;
			unusedC = 0 ;
		}
	}

	/**
	 * Returns true once the effect has left state 2.
	 */
	public final boolean isAlive() {
		return (unusedC != 2) ;
	}

	/**
	 * Runs at most once until updated is cleared elsewhere, and not for pooled, flag-4 or state-2
	 * effects.
	 */
	final void update() {
		if(pooled) return;
		if(updated) return;
		updated = true;
		if (hasFlag(4)) {
			return;
		}
		if (unusedC == 2) {
			return;
		}

		applyScale();

		int p ;
		switch (unusedC) {
			case 2: // 特效出现
			break ;
			case 0: // 特效活动
				final int type = data.values[6];
				final int tracking = data.values[7];

				int nextX, nextY;
				// Column 7 = 1 makes area types follow the target each frame.
				if ((type == 4 || type == 3) && tracking == 1 && target != null) {
					nextX = Utils.roundDiv256(target.posX);
					nextY = Utils.roundDiv256(target.posY);
				} else if (type == 4 || type == 3) {
					final int dx = aimX - Utils.roundDiv256(posX);
					final int dy = aimY - Utils.roundDiv256(posY);
					// Steps toward the aim point and snaps to it once the remaining distance on an
					// axis is no larger than the step. For example, x 100, aim 105, step 10 gives
					// 105.
					int moveX = (Math.abs(dx) > Math.abs(offsetX)) ? Utils.roundDiv256(posX) + offsetX : aimX;
					int moveY = (Math.abs(dy) > Math.abs(offsetY)) ? Utils.roundDiv256(posY) + offsetY : aimY;
					nextX = moveX;
					nextY = moveY;
				} else {
					nextX = Utils.roundDiv256(posX) + offsetX;
					nextY = Utils.roundDiv256(posY) + offsetY;
				}
				setTilePos(nextX, nextY);

				// 到达目标点后，若目标已移动则重新计算速度
				final boolean arrived = (Utils.roundDiv256(posX) == aimX)
					& (Utils.roundDiv256(posY) == aimY);
				// Parsed as (arrived & type == 4) && target != null.
				if (arrived & type == 4 && target != null) {
					int tx = Utils.roundDiv256(target.posX);
					int ty = Utils.roundDiv256(target.posY);
					boolean stillTracking = (tx == aimX) & (ty == aimY);
					if (!stillTracking) {
						updateVelocity();
					}
				}

				p = data.values[13];
				int ranet = data.values[15];

				// Mode 1 spends lifetime every frame, mode 3 only while on the aim point, mode 0
				// in onEvent() or by leaving the padded camera box, and mode 2 ends when the
				// sprite animation finishes.
				if (p == 1) {
					unusedA -= ranet;
					// AOE type: stop if target dead
					if (type == 4 && target != null) {
						if (target.isDead()) {
							unusedA = 0;
						}
					}
				} else {
					if (p == 3
							&& (Utils.roundDiv256(posX) == aimX)
							&& (Utils.roundDiv256(posY) == aimY)) {
						unusedA -= ranet;
					} else {
						if (p == 0) {
							// 飞出边界
							final int camBufX = CutsceneManager.camX - 22528;
							final int camBufY = CutsceneManager.camY - 26624;
							final int camEndX = CutsceneManager.camX + 45056 + 22528;
							final int camEndY = CutsceneManager.camY + 53248 + 26624;
							if (posX < camBufX
									|| posY < camBufY
									|| posX > camEndX
									|| posY > camEndY) {
								unusedA = 0;
							}
						}
					}
				}

				// With mode 2 the sprite must exist, since isFinished() is called on it.
				boolean shouldNext = p == 2 ? sprite.isFinished() : unusedA <= 0;
				if (shouldNext) {
					unusedC = 1;
				}
				ViewPool view = buildRenderState() ;
				ViewPool.enqueue(view) ;

				break;
			case 1: // 结束淡出
				// A positive column 19 spawns effect 101 at the current position.
				p = data.values[19];
				if (p > 0) {
					int[] _params = new int[] {posX, posY, 2560};
					EffectObject.createEffectAt(101, p, _params);
				}
				remove();

				// 回收到对象池
				IntArrayPool.release(data);
				data = null;
				// When the pool is full, the instance is not kept.
				if (poolCount < pool.length) {
					pooled = true;
					sprite = null;
					prev = null;
					next = null;
					owner = null;
					target = null;
					pool[poolCount] = this;
					poolCount++;
				}

				if ( kind > 0 && kind <= 4) {
					GameScreen.stage.onSkillEnd();
				}
			break;
		}
		// Also counts the final state-1 frame.
		frameCount ++;
	}

	public final int getSkillType() {
		int p = data.values[0];
		return p ;
	}

	/**
	 * Fills params as [faction flag, x, y, width, height, height value]. The rectangle and value
	 * are chosen by shape column 16 and the state. When no branch applies, everything except the
	 * faction flag stays 0.
	 */
	private ViewPool buildRenderState() {
		updateScreenPos();
		int[] vData = data.values;
		int shape = vData[16]; // ATTACKRANGE
		int p = vData[13]; // ISAOE

		ViewPool view = ViewPool.obtain(100, null);
		params = new int[6];

		if (((GameObject) owner).faction == 0) {
			params[0] = 1;
		} else {
			params[0] = 0;
		}

		if (unusedC == 2) // 出现
		{
			if (shape == 2) {
				if (vData[17] > 0) {
					int ww = vData[17];
					int hh = vData[18];
					// Vertical facing swaps and scales the half sizes. For example, columns 30 and
					// 20 give a half width of 30 and a half height of 20 here, but 20 and 30 in
					// the active state.
					if ( (((GameObject) owner).stateBits & 0xd04) != 0) {
						ww = vData[18] * 3 / 2;
						hh = (vData[17] << 1) / 3;
					}
					params[1] = screenX - ww;
					params[2] = screenY - hh;
					params[3] = ww << 1;
					params[4] = hh << 1;
				} else {
					int[] arr = getScreenBounds();
				params[1] = arr[0] - Screen.getOriginX(0);
				params[2] = arr[1] - Screen.getOriginY(0);
				params[3] = arr[2] - arr[0];
				params[4] = arr[3] - arr[1];
				}
				params[5] = getHeight();
			}
		} else if (unusedC == 0) { // 特效活动
			// Shape 1 sends a rectangle every frame, and a negative shape does the same.
			if (shape == 1 || shape < 0) {
				if (vData[17] != 0) {
					int ww = vData[17];
					int hh = vData[18];
					if ( (((GameObject) owner).stateBits & 0xd04) != 0) {
						ww = (ww << 1) / 3;
						hh = hh * 3 / 2;
					}
					params[1] = screenX - ww;
					params[2] = screenY - hh;
					params[3] = ww << 1;
					params[4] = hh << 1;
				} else {
					int[] arr =getScreenBounds();
					if (arr != null) {
				params[1] = arr[0] - Screen.getOriginX(0);
				params[2] = arr[1] - Screen.getOriginY(0);
				params[3] = arr[2] - arr[0];
				params[4] = arr[3] - arr[1];
					}
				}
				// 负值表示每隔 -shape 次才计算一次高度
				if (shape >= 0) {
					params[5] = getHeight();
				} else if (++shotCounter % -shape != 0) {
					params[5] = -1;
				} else {
					shotCounter = 0;
					params[5] = getHeight();
				}
			} else if (shape == 3) {
				if (p == 0) {
					int[] arr =getScreenBounds();
				params[1] = arr[0] - Screen.getOriginX(0);
				params[2] = arr[1] - Screen.getOriginY(0);
				params[3] = arr[2] - arr[0];
				params[4] = arr[3] - arr[1];
					params[5] = 0;
				}
			} else if (shape >= 6 && (frameCount % shape) == 0) { // 每隔 shape 帧才更新一次范围
				if (vData[17] != 0) {
					int ww = vData[17];
					int hh = vData[18];
					if ( (((GameObject) owner).stateBits & 0xd04) != 0) {
						ww = (ww << 1) / 3;
						hh = hh * 3 / 2;
					}
					params[1] = screenX - ww;
					params[2] = screenY - hh;
					params[3] = ww << 1;
					params[4] = hh << 1;
				} else {
					int[] arr =getScreenBounds();
					{
				params[1] = arr[0] - Screen.getOriginX(0);
				params[2] = arr[1] - Screen.getOriginY(0);
				params[3] = arr[2] - arr[0];
				params[4] = arr[3] - arr[1];
					}
				params[5] = 0;
				}
				// Overrides the 0 set in the bounds branch.
				params[5] = getHeight();
			}
		} else if (unusedC == 1) { // 特效消失
			if (shape == 3) {
				if (vData[17] != 0) {
					int ww = vData[17];
					int hh = vData[18];
					if ( (((GameObject) owner).stateBits & 0xd04) != 0) {
						ww = (ww << 1) / 3;
						hh = hh * 3 / 2;
					}
					params[1] = screenX - ww;
					params[2] = screenY - hh;
					params[3] = ww << 1;
					params[4] = hh << 1;
				} else {
					int[] arr =getScreenBounds();
					{
				params[1] = arr[0] - Screen.getOriginX(0);
				params[2] = arr[1] - Screen.getOriginY(0);
				params[3] = arr[2] - arr[0];
				params[4] = arr[3] - arr[1];
					}
				}
			params[5] = getHeight();
			}
		}

		view.applyValues(params, null) ;
		view.setOwner(this) ;

		return view ;
	}

	/**
	 * Only mode 0 spends lifetime on events.
	 */
	final void  onEvent(int id) {
		int p = data.values[13];
		int ranet = data.values[15];
		if (p == 0) {
			// 时间过了
			unusedA -= ranet;
		}
	}

	/**
	 * For skill types 1 to 4, the result is col5*level + col5*level*width/100; for example, 10, 2
	 * and 50 give 20 + 10 = 30. Other types give col5*height/100, and a negative result becomes
	 * -1.
	 */
	public final int getHeight() {
		int hb ;
		int skillType = getSkillType();
		boolean p = (skillType > 0) & (skillType < 5);
		if (!p) {
			hb = data.values[5] * owner.getHeight() / 100;
		} else {
			hb = data.values[5] * level + data.values[5]
				* level * owner.getWidth() / 100;
		}
		if (hb < 0) {
			return -1;
		} else {
			return hb;
		}
	}

	/**
	 * Parses SK1..SKn, where n is taken from SKC; each comma-separated row is keyed by its first
	 * value. The null check makes later calls do nothing.
	 */
	static void loadSkills() {
		if (skills != null) {
			return ;
		}
		skills = new Hashtable();
		ConfigReader reader = ConfigReader.getInstance();
		Hashtable sect = reader.getSection("SKILL") ;
		int c = Integer.parseInt((String) sect.get("SKC"));
		for (int i = 0; i < c; i++) {
			String t = (String) sect.get("SK" + (i + 1));
			int[] values = ConfigReader.splitToInts(t, 0, ",", 0);
			skills.put(new Integer(values[0]), values);
		}
		reader.removeSection("SKILL") ;
	}

	/**
	 * Skips hidden (flag 4 or 64) and state-2 effects.
	 */
	public final void draw() {
		if (hasFlag(4)) {
			return;
		}
		if (hasFlag(64)) {
			return;
		}
		if (unusedC == 2) {
			return;
		}

		updateScreenPos();

		if (sprite != null) {
			sprite.animation.setFrame(frame);
			sprite.setPosition(screenX, screenY);
			sprite.paint();
		}
	}

	/**
	 * Replaces all slots with fresh instances and marks them all free.
	 */
	public static void initPool() {
		int max = pool.length;
		for (int i = 0; i < max; ++i) {
			pool[i] = new SkillEffect();
		}
		poolCount = max;
	}
}
