/*
 * A battle combatant built from a registry record: it holds stat blocks, status values, skills and
 * equipment, and it plays its actions out one frame at a time. Actions are four-int records in an
 * int array used as a two-ended queue that starts at index 40. writeAction appends at the tail and
 * pushAction inserts before the head, so reactions run before anything already queued. Each
 * onFrame advances frameTick and dispatches on actionCode; a handler that returns true makes
 * onStart pop the next record. The combat methods set hpChange and mpChange, which
 * queueDamageDisplay turns into number-display records; save and load stream the same arrays in
 * the same order.
 */
package engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Fighter {
	public int castFrameCount;   // 施法特效帧数
	public int skillFrameCount;  // 技能特效帧数
	public int actionArg1;
	public int actionArg2;
	public int actionArg3;
	public boolean facingLeft;
	/**
	 * Set to 0 by onStart and raised by one at the top of onFrame, so every handler times its
	 * steps against this count.
	 */
	public int frameTick;
	public int stepCount;
	public int textX;            // 特效坐标
	public int textY;
	public int actionCode;       // 当前动作
	public boolean autoPose;
	public boolean showCursor;
	public boolean depleted;     // 生命为0
	public boolean active;       // 当前正在执行动作
	public int effectFrame;
	/**
	 * receiveAttack indexes this by a target status value plus 3 (values -3..1 give slots 0..4,
	 * and anything higher gives the last slot). receiveSkill indexes it by the status value
	 * itself.
	 */
	private short[] rateTable;
	public String effectName;    // 技能特效
	public short[] equipped = new short[5]; // 已装备物品，索引 = 类型 - 10
	public boolean effectVisible; // 显示技能特效
	/**
	 * Index of the next record to pop. pushAction moves it down; popAction moves it up by four.
	 */
	public int inputQueueHead;
	/**
	 * Per-tick x offsets for action 6, indexed by frameTick 0..5. They sum to 0, so the shake ends
	 * where it began.
	 */
	private byte[] shakeOffsets;
	/**
	 * Set by receiveAttack, receiveSkill and useItem, and read only by queueDamageDisplay.
	 */
	private int hpChange;
	public String spriteName;    // "fighter_" + id
	public int team;
	public short[] levelStats;
	/**
	 * One past the last appended int. The queue is empty when head reaches tail.
	 */
	public int inputQueueTail;
	public int counter;
	public int value;
	private int mpChange;
	public String fighterName;   // 名字
	public String loadedEffect;
	public int fighterId;
	/**
	 * Each entry is a short[5]. Block 3 row 0 is the value whose reaching 0 sets depleted, and it
	 * is capped by block 2 row 3. Block 5 row 0 pays skill costs and is capped by block 4 row 3.
	 */
	public Object[] statBlocks;
	public int[] actionQueue = new int[80]; // 动作队列：每4个元素为 [actionCode, arg1, arg2, arg3]
	public boolean exitRequested;
	public int comboCount;
	public int pose;             // 动画姿势
	/**
	 * Paired by index with cycleChars: slot k shows cycleChars[k] while
	 * statusValues[cycleSlots[k]] is negative.
	 */
	private byte[] cycleSlots;   // 状态指示器对应的状态索引
	public int cycleIndex;
	public short[] skills;
	public boolean showFlash;
	private char[] cycleChars;   // 状态指示器字符
	public short[] statusValues; // 状态数值，负数为持续中的状态
	public boolean showHitMarker;
	public Vector targets;
	public boolean visible;      // 是否可见
	public int moveSpeed;
	public int posX;
	public int posY;

	/**
	 * Starting both queue indices at 40 leaves room for ten pushed records below the start and ten
	 * appended above it.
	 */
	public Fighter(int fighterId, boolean facingLeft) {
		inputQueueHead = 40;
		inputQueueTail = inputQueueHead;
		targets = new Vector();
		loadedEffect = "";
		visible = true;
		autoPose = true;
		rateTable = new short[]{-100, 200, 50, 100, 0};
		shakeOffsets = new byte[]{0, 4, -7, 5, -3, 1};
		cycleSlots = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
		cycleChars = new char[]{'\u6162', '\u9ebb', '\u9ed8', '\u76f2', '\u7720', ' ', ' ', ' ', ' ', ' ', '\u901f',
				'\u7269', '\u9b54', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
		skillFrameCount = 0;
		castFrameCount = 0;
		counter = 0;
		SpriteFrameData data = ResourceRegistry.getGroup(fighterId);
		spriteName = "fighter_" + data.rows[0];
		this.facingLeft = facingLeft;
		moveSpeed = data.rows[1];
		this.fighterId = fighterId;
		fighterName = data.name;
		statBlocks = new Object[data.rows.length - 2];
		for (int i = 2; i < data.rows.length; i++) {
			// Rows are base, flat bonus, percent, effective value and a fifth value. data.rows[0]
			// and [1] are the sprite id and speed, so block index = stat index - 2.
			statBlocks[i - 2] = new short[]{data.rows[i], 0, 100, data.rows[i], 0};
		}
		statusValues = new short[70];
		// data.ids holds (status index, value) pairs.
		if (data.ids != null) {
			for (int i = 0; i < data.ids.length; i += 2) {
				statusValues[data.ids[i]] = data.ids[i + 1];
			}
		}
		if (data.frames != null) {
			// A left-facing fighter gets exactly the record's skill count, while the other side
			// always gets 64 slots. This is why load needs the same side.
			skills = facingLeft ? new short[data.frames.length] : new short[64];
			for (int i = 0; i < data.frames.length; i++) {
				skills[i] = data.frames[i];
			}
		} else {
			skills = new short[64];
		}
		// This shares the registry's array instead of copying it.
		levelStats = data.extras;
		loadedEffect = "";
	}

	// 普通攻击
	private boolean duel(Vector targetList) {
		// Timeline: wind-up pose at tick 2, the hit on tick 4, follow-through poses at 5 and 7,
		// and the attack ends at tick 9.
		if (frameTick == 2) {
			pose = 1;
		}
		if (frameTick == 4) {
			pose = 2;
			for (int i = 0; i < targetList.size(); i++) {
				Fighter target = (Fighter) targetList.elementAt(i);
				// Each push lands in front of the last. So after a hit the target runs the shake
				// (6) first, then the number display; if both HP and MP changed, the MP number
				// shows before the HP one.
				if (target.receiveAttack(this)) {
					target.queueDamageDisplay();
					target.pushAction(6, 0, 0, 0);
				} else {
					target.pushAction(7, 0, 0, 0);
				}
			}
		}
		if (frameTick == 5) {
			pose = 3;
		}
		if (frameTick == 7) {
			pose = 1;
		}
		if (frameTick == 9) {
			return true;
		}
		return false;
	}

	// 使用物品
	private boolean caster(Vector targetList, ItemEntry item) {
		boolean finished = false;
		// This is the caster's pose. castFrameCount is also the caster's own field, so all targets
		// of one use share one frame count.
		pose = 1;
		for (int i = 0; i < targetList.size(); i++) {
			Fighter target = (Fighter) targetList.elementAt(i);
			if (frameTick == 1) {
				pose = 1;
			}
			if (frameTick == 2) {
				target.effectVisible = true;
				target.effectName = "effect_" + item.requirements[1];
				// The effect id picks the frame count: 0–19 give 2, 20–39 give 3, 40–59 give 4,
				// 60–79 give 5, and anything else gives 1.
				if (item.requirements[1] >= 0 && item.requirements[1] <= 19) {
					castFrameCount = 2;
				} else if (item.requirements[1] >= 20 && item.requirements[1] <= 39) {
					castFrameCount = 3;
				} else if (item.requirements[1] >= 40 && item.requirements[1] <= 59) {
					castFrameCount = 4;
				} else if (item.requirements[1] >= 60 && item.requirements[1] <= 79) {
					castFrameCount = 5;
				} else {
					castFrameCount = 1;
				}
				// Each target keeps at most one loaded effect sprite: its previous one is removed
				// before the new sheet loads.
				if (ResourceRegistry.getSprite(target.effectName) == null) {
					ResourceRegistry.removeSprite(target.loadedEffect);
					ResourceRegistry.loadSprite("/effect.bin", target.effectName, castFrameCount);
					target.loadedEffect = target.effectName;
				}
				target.effectFrame = 0;
			}
			// The effect frame advances every 2 ticks and holds on the last frame. For example, id
			// 25 gives 3 frames, is hidden at tick 6 and finishes at tick 14.
			if (frameTick % 2 == 0) {
				target.effectFrame++;
				if (target.effectFrame >= castFrameCount - 1) {
					target.effectFrame = castFrameCount - 1;
				}
			}
			target.textX = target.posX + 1;
			target.textY = target.posY - 2;
			if (frameTick == castFrameCount * 2) {
				target.effectVisible = false;
			}
			if (frameTick >= castFrameCount * 2 + 8) {
				finished = true;
				pose = 0;
			}
			if (finished) {
				target.useItem(item);
				target.queueDamageDisplay();
			}
		}
		// The item's progress drops once per use, however many targets the item hit.
		if (finished) {
			ResourceRegistry.addItemProgress(item.itemId, -1);
		}
		return finished;
	}

	// 施放技能
	private boolean special(Vector targetList, ItemEntry item) {
		boolean finished = false;
		for (int i = 0; i < targetList.size(); i++) {
			Fighter target = (Fighter) targetList.elementAt(i);
			if (frameTick == 1) {
				pose = 1;
			}
			if (frameTick == 2) {
				// A negative requirements[3] marks a damaging skill. Such a skill shows the
				// target's hurt pose at tick 2 and queues a shake on a hit.
				if (item.requirements[3] < 0) {
					target.pose = 4;
				}
				target.effectVisible = true;
				target.effectName = "effect_" + item.requirements[1];
				if (item.requirements[1] >= 0 && item.requirements[1] <= 19) {
					skillFrameCount = 2;
				} else if (item.requirements[1] >= 20 && item.requirements[1] <= 39) {
					skillFrameCount = 3;
				} else if (item.requirements[1] >= 40 && item.requirements[1] <= 59) {
					skillFrameCount = 4;
				} else if (item.requirements[1] >= 60 && item.requirements[1] <= 79) {
					skillFrameCount = 5;
				} else {
					skillFrameCount = 1;
				}
				if (ResourceRegistry.getSprite(target.effectName) == null) {
					ResourceRegistry.removeSprite(target.loadedEffect);
					ResourceRegistry.loadSprite("/effect.bin", target.effectName, skillFrameCount);
					target.loadedEffect = target.effectName;
				}
				target.effectFrame = 0;
			}
			// This runs at half the item pace. For example, id 45 gives 4 frames, is hidden at
			// tick 16 and finishes at tick 24.
			if (frameTick % 4 == 0) {
				target.effectFrame++;
				if (target.effectFrame >= skillFrameCount - 1) {
					target.effectFrame = skillFrameCount - 1;
				}
			}
			target.textX = target.posX;
			target.textY = target.posY;
			if (frameTick == skillFrameCount * 4) {
				target.effectVisible = false;
			}
			if (frameTick >= skillFrameCount * 4 + 8) {
				finished = true;
				pose = 0;
			}
			if (finished) {
				if (target.receiveSkill(this, item)) {
					target.queueDamageDisplay();
					if (item.requirements[3] < 0) {
						target.pushAction(6, 0, 0, 0);
					}
				} else {
					target.pushAction(7, 0, 0, 0);
				}
			}
		}
		if (finished) {
			// 扣除施法消耗
			addStat(5, 0, -item.requirements[2], false);
		}
		return finished;
	}

	public boolean isIdle() {
		return inputQueueHead >= inputQueueTail;
	}

	private void queueDamageDisplay() {
		// In paint, an arg2 of 0 draws red digits from system_6 (HP) and an arg2 of 1 draws green
		// digits from system_7 (MP).
		if (hpChange != 0) {
			pushAction(4, hpChange, 0, 0);
		}
		if (mpChange != 0) {
			pushAction(4, mpChange, 1, 0);
		}
	}

	public void selectTargets(int type, ObjectQueue fighters, int team, boolean limit, int param) {
		try {
			targets.removeAllElements();
			for (int i = 0; i < fighters.size(); i++) {
				Fighter target = (Fighter) fighters.peekAt(i);
				// A team of -1 picks fighters not facing left and -2 picks those facing left; any
				// other value must equal the target's team. The depleted flag must also equal
				// limit, so passing true selects downed fighters.
				if ((team == -1 && !target.facingLeft || team == -2 && target.facingLeft || team == target.team) && target.depleted == limit) {
					targets.addElement(target);
				}
			}
			// The action is wrapped in a step forward (arg 1) and a step back (arg -1). Calling
			// onStart pops the first record at once, so the next onFrame moves the fighter from
			// tick 1.
			writeAction(5, 1, 0, 0);
			writeAction(type, param, 0, 0);
			writeAction(5, -1, 0, 0);
			onStart();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean receiveAttack(Fighter attacker) {
		mpChange = 0;
		hpChange = 0;
		int bonus = attacker.statusValues[13] < 0 ? 50 : 0;
		// 闪避判定
		if (ResourceUtil.randomInt(100) + bonus >= 100 - getStat(10, 3) && statusValues[14] >= 0) {
			return false;
		}
		int hitRate = 100;
		// Example: attacker block 6 at 30, defender block 7 at 9 and attacker block 0 at 40 give
		// 30*20/10*100/100 = 60, so hpChange is -60.
		hpChange = -(attacker.getStat(6, 3) * 20 / (getStat(7, 3) + 1) * (60 + attacker.getStat(0, 0)) / 100);
		for (int i = 0; i < 10; i++) {
			// Each positive attacker status 0..9 has a ResourceUtil.frameDelay percent chance to
			// set the matching 10..19 here to its negative. tickStatus then counts that value back
			// up to 0.
			if (attacker.statusValues[i] > 0 && statusValues[i + 10] < 1 && ResourceUtil.randomInt(100) < ResourceUtil.frameDelay) {
				statusValues[i + 10] = (short) -attacker.statusValues[i];
			}
		}
		for (int i = 20; i < 30; i++) {
			if (attacker.statusValues[i] > 0) {
				// If the target's value is 0 the index is 3 and the rate is 100. If it is -2 the
				// index is 1 and the rate is 200. If it is 1 or more the rate is 0.
				int index = statusValues[i + 10] + 3;
				hitRate = index > 4 ? (int) rateTable[4] : (int) rateTable[index];
				hpChange = -(attacker.getStat(6, 3) * 20 / (getStat(9, 3) + 1) * (60 + attacker.getStat(0, 0)) / 100);
			}
		}
		// 10%几率暴击
		if (ResourceUtil.randomInt(100) < 10) {
			hitRate *= 2;
		}
		// Integer division truncates toward zero, so -61 * 200 / 100 gives -122, and halving that
		// gives -61.
		hpChange = hpChange * hitRate / 100;
		if (statusValues[41] != 0) {
			hpChange /= 2;
		}
		if (statusValues[14] < 0) {
			statusValues[14] = 0;
		}
		// The result is clamped to the range 0 to the cap, and addStat then stores it outright
		// rather than adding it.
		int hp = clamp(getStat(3, 0) + hpChange, getStat(2, 3));
		if (hp == 0) {
			depleted = true;
		}
		addStat(3, 0, hp, true);
		return true;
	}

	public void equip(ItemEntry item, boolean equip) {
		if (item == null) {
			return;
		}
		// When equipping, any item of the same kind comes off first, which reverses its stats.
		// equipped then accumulates the new id, so after unequipping it returns to 0.
		int sign = -1;
		if (equip) {
			// 先卸下同类型的旧物品
			if (equipped[item.kind - 10] > 0) {
				equip(ResourceRegistry.getItemDef(equipped[item.kind - 10]), false);
			}
			sign = 1;
		}
		item.goal += sign;
		equipped[item.kind - 10] += sign * item.itemId;
		short[] params = item.requirements;
		// requirements are read from index 2 in triples (stat, amount, row). After each change,
		// row 3 is recomputed as (base + flat) * percent / 100. For example, 20 + 5 at 100 gives
		// 25.
		for (int i = 2; params != null && i < params.length; i += 3) {
			addStat(params[i], params[i + 2], params[i + 1] * sign, false);
			addStat(params[i], 3, (getStat(params[i], 0) + getStat(params[i], 1)) * getStat(params[i], 2) / 100, true);
		}
		for (int i = 0; item.effects != null && i < item.effects.length; i += 2) {
			statusValues[item.effects[i]] += item.effects[i + 1] * sign;
		}
	}

	public short getStat(int sn, int dstType) {
		return ((short[]) statBlocks[sn])[dstType];
	}

	// 插入到队列头部
	public void pushAction(int cmd, int action, int extra, int damage) {
		// The record is written backwards so that cmd ends at the lowest index, which lets
		// popAction read cmd, arg1, arg2, arg3 in order.
		actionQueue[--inputQueueHead] = damage;
		actionQueue[--inputQueueHead] = extra;
		actionQueue[--inputQueueHead] = action;
		actionQueue[--inputQueueHead] = cmd;
	}

	public void load(DataInputStream in) throws IOException {
		// Must match save's order and sizes. The skills length depends on the side and the
		// data, so only a fighter built with the same id and side can read the record. A read
		// error goes to the caller.
		for (int i = 0; i < statBlocks.length; i++) {
			readShorts(in, (short[]) statBlocks[i]);
		}
		readShorts(in, statusValues);
		readShorts(in, skills);
		readShorts(in, equipped);
		depleted = in.readBoolean();
	}

	public void paint(Graphics graphics) {
		if (!visible) {
			return;
		}
		TileSheet body = ResourceRegistry.getSprite(spriteName);
		// The cursor's x sways through offsets 0, 2 and 4 as frameTick cycles mod 3.
		if (showCursor) {
			graphics.setClip(0, 0, 176, 208);
			TileSheet cursor = ResourceRegistry.getSprite("system_9");
			cursor.drawImage(graphics, posX - body.tileWidth() / 2 - cursor.tileWidth() + frameTick % 3 * 2, posY - 20);
		}
		int drawX = posX - body.tileWidth() / 2;
		int drawY = posY - body.height();
		// A left-facing fighter draws the sheet's whole image, so pose only affects fighters that
		// don't face left.
		if (facingLeft) {
			body.drawImage(graphics, drawX, drawY);
		} else {
			body.drawTile(graphics, pose, drawX, drawY);
		}
		if (showHitMarker) {
			int x = posX;
			// The damage number starts 12 pixels above the feet and rises one pixel per tick,
			// through tick 16 of action 4.
			int y = posY - frameTick - 12;
			if (actionArg2 == 0) {
				graphics.setColor(255, 0, 0);
				ResourceUtil.drawNumber(graphics, "system_6", x, y, actionArg1, true);
			} else {
				graphics.setColor(0, 255, 0);
				ResourceUtil.drawNumber(graphics, "system_7", x, y, actionArg1, true);
			}
		}
		if (showFlash) {
			graphics.setClip(0, 0, 176, 208);
			int x = facingLeft ? posX - 4 : posX + 4;
			int y = posY - body.height() + frameTick % 4;
			ResourceRegistry.getSprite("system_8").drawImage(graphics, x, y);
		}
		if (effectVisible) {
			TileSheet effect = ResourceRegistry.getSprite(effectName);
			int x;
			if (facingLeft) {
				x = textX - effect.tileWidth() / 2;
			} else {
				x = textX - effect.tileWidth() / 2 + 4;
			}
			int y = textY - effect.height() - (body.height() - effect.height()) / 2;
			ResourceRegistry.getSprite(effectName).drawTile(graphics, effectFrame, x, y);
		}
		if (isIdle()) {
			// 轮流显示当前的异常状态
			if (frameTick % 15 == 14) {
				cycleIndex = (cycleIndex + 1) % cycleSlots.length;
			}
			if (statusValues[cycleSlots[cycleIndex]] >= 0) {
				for (int i = 0; i < cycleSlots.length && statusValues[cycleSlots[cycleIndex]] >= 0; i++) {
					cycleIndex = (cycleIndex + 1) % cycleSlots.length;
				}
			}
			if (statusValues[cycleSlots[cycleIndex]] < 0) {
				int x = facingLeft ? posX - 12 : posX + 3;
				graphics.setColor(0);
				// The text is drawn black one pixel down and right, then white on top, which gives
				// it a shadow.
				graphics.drawChar(cycleChars[cycleIndex], x + 1, posY + 1, 0);
				graphics.setColor(255, 255, 255);
				graphics.drawChar(cycleChars[cycleIndex], x, posY, 0);
			}
		}
	}

	public void popAction() {
		actionCode = actionQueue[inputQueueHead++];
		actionArg1 = actionQueue[inputQueueHead++];
		actionArg2 = actionQueue[inputQueueHead++];
		actionArg3 = actionQueue[inputQueueHead++];
	}

	// 追加到队列尾部
	public void writeAction(int cmd, int action, int extra, int damage) {
		actionQueue[inputQueueTail++] = cmd;
		actionQueue[inputQueueTail++] = action;
		actionQueue[inputQueueTail++] = extra;
		actionQueue[inputQueueTail++] = damage;
	}

	/**
	 * Any negative sum becomes 0 and any sum over the cap becomes the cap.
	 */
	private int clamp(int inc, int statMax) {
		if (inc < 0) {
			return 0;
		}
		if (inc > statMax) {
			return statMax;
		}
		return inc;
	}

	private void readShorts(DataInputStream in, short[] vArray) throws IOException {
		for (int i = 0; i < vArray.length; i++) {
			vArray[i] = in.readShort();
		}
	}

	/** A write error goes to the caller. */
	public void save(DataOutputStream out) throws IOException {
		for (int i = 0; i < statBlocks.length; i++) {
			writeShorts(out, (short[]) statBlocks[i]);
		}
		writeShorts(out, statusValues);
		writeShorts(out, skills);
		writeShorts(out, equipped);
		out.writeBoolean(depleted);
	}

	/**
	 * The cast to short truncates: when force is set the value replaces the row, otherwise the
	 * value is added to it.
	 */
	public void addStat(int column, int row, int inc, boolean force) {
		short[] vArray = (short[]) statBlocks[column];
		if (force) {
			vArray[row] = (short) inc;
		} else {
			vArray[row] += (short) inc;
		}
	}

	public boolean onStart() {
		// Resetting both indices to 40 only when the queue is empty restores room on both sides.
		if (isIdle()) {
			inputQueueHead = 40;
			inputQueueTail = 40;
			active = false;
			return false;
		}
		popAction();
		textY = 0;
		textX = 0;
		stepCount = 0;
		frameTick = 0;
		active = true;
		cycleIndex = 0;
		return true;
	}

	public void onFrame() {
		frameTick++;
		if (!active && !onStart()) {
			// An idle fighter shows pose 0 when autoPose is set, and pose 6 otherwise.
			pose = autoPose ? 0 : 6;
		}
		if (active) {
			switch (actionCode) {
				case 1:
					if (duel(targets)) {
						onStart();
					}
					break;
				case 2:
					if (special(targets, ResourceRegistry.getItemDef(actionArg1))) {
						onStart();
					}
					break;
				case 3:
					if (caster(targets, ResourceRegistry.getItemDef(actionArg1))) {
						onStart();
					}
					break;
				case 4: {
					// 显示伤害数值
					if (frameTick < 17) {
						pose = 0;
						showHitMarker = true;
						break;
					}
					showHitMarker = false;
					onStart();
					break;
				}
				case 5: {
					if (frameTick < 5) {
						// The fighter moves 4 * arg1 pixels per tick toward the other side, so arg
						// -1 walks back.
						posX -= 4 * (facingLeft ? -1 : 1) * actionArg1;
						pose = 0;
						break;
					}
					onStart();
					break;
				}
				case 6: {
					// 受击晃动
					if (frameTick < 6) {
						posX += shakeOffsets[frameTick] * (facingLeft ? -1 : 1);
						pose = 4;
						break;
					}
					onStart();
					break;
				}
				case 7: {
					// 闪避
					if (frameTick < 6) {
						if (frameTick == 1) {
							// The dodge first jumps 20 pixels away, then drifts back 4 pixels per
							// tick until tick 5.
							posX += 20 * (facingLeft ? -1 : 1);
							pose = 0;
							break;
						}
						posX -= 4 * (facingLeft ? -1 : 1);
						break;
					}
					onStart();
					break;
				}
				case 8: {
					// 退出战场
					if (frameTick < 8) {
						posX += 12 * (facingLeft ? -1 : 1);
						pose = 0;
						break;
					}
					// The flag is raised only after 8 ticks of 12-pixel moves.
					exitRequested = true;
					onStart();
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Active statuses are negative and count up one per call until 0; for example, -3 clears after
	 * three calls. When clear is set, every active status is zeroed at once.
	 */
	public void tickStatus(boolean clear) {
		for (int i = 0; i < statusValues.length; i++) {
			if (statusValues[i] < 0) {
				statusValues[i] = (short) (clear ? 0 : statusValues[i] + 1);
			}
		}
	}

	public void useItem(ItemEntry item) {
		mpChange = 0;
		hpChange = 0;
		for (int i = 0; item.effects != null && i < item.effects.length; i += 2) {
			short id = item.effects[i];
			short amount = item.effects[i + 1];
			// A status is applied only if it is not already active, so a repeat does not restart
			// its count.
			if ((id >= 10 && id <= 19 || id >= 40 && id <= 49) && statusValues[id] < 1) {
				statusValues[id] = (short) -amount;
			}
		}
		for (int i = 2; i < 4; i++) {
			int stat = i == 2 ? 3 : 5;
			if (item.requirements[i] != 0) {
				int maxStat = stat == 3 ? 2 : 4;
				short amount = item.requirements[i];
				int result = getStat(stat, 0) + amount;
				if (result > getStat(maxStat, 3)) {
					result = getStat(maxStat, 3);
				}
				// A kind with kind % 4 of 2 or 3 revives the target before the change is applied.
				// Any other kind leaves a depleted target's value untouched.
				if (item.kind % 4 > 1) {
					depleted = false;
					if (autoPose) {
						pose = 0;
					}
				}
				if (!depleted) {
					addStat(stat, 0, result, true);
				}
				if (getStat(3, 0) == 0) {
					depleted = true;
					if (autoPose) {
						pose = 6;
					}
				}
				if (stat == 3) {
					// The raw amount is recorded for display, not the capped result. For example,
					// 90 + 30 with a cap of 100 stores 100 but shows 30.
					hpChange = amount;
				} else {
					mpChange = amount;
				}
			}
		}
	}

	public boolean receiveSkill(Fighter source, ItemEntry item) {
		mpChange = 0;
		hpChange = 0;
		if (ResourceUtil.randomInt(100) >= 100 - getStat(10, 3) && statusValues[14] >= 0) {
			return false;
		}
		short rate = 100;
		// A positive requirements[3] is a fixed gain. A negative or zero value goes through the
		// scaling formula below.
		if (item.requirements[3] > 0) {
			hpChange = item.requirements[3];
		} else {
			// Example: magic 20, atk[3] = -50, caster level 40, resistance 9 gives
			// 20*-50*28*100 / 10000 = -280.
			hpChange = source.getStat(8, 3) * item.requirements[3] * 28 * (60 + source.getStat(0, 0)) / ((getStat(9, 3) + 1) * 1000);
		}
		for (int i = 0; item.effects != null && i < item.effects.length; i += 2) {
			short id = item.effects[i];
			short amount = item.effects[i + 1];
			if ((id >= 10 && id <= 19 || id >= 40 && id <= 49) && statusValues[id] < 1) {
				statusValues[id] = (short) -amount;
			}
			if (id >= 30 && id <= 39 && statusValues[id] > 0) {
				// If several effects of 30..39 match, the last one decides the rate.
				rate = rateTable[statusValues[id]];
			}
		}
		hpChange = hpChange * rate / 100;
		if (hpChange < 0 && statusValues[42] != 0) {
			hpChange /= 2;
		}
		if (hpChange == 0 && statusValues[14] < 0) {
			statusValues[14] = 0;
		}
		int hp = clamp(hpChange + getStat(3, 0), getStat(2, 3));
		// The remainder is 3 only for kinds 23, 27, 31 and so on. Kinds below 20 give a remainder
		// of 0 or less, so they never revive.
		if ((item.kind - 20) % 4 > 2) {
			depleted = false;
			if (autoPose) {
				pose = 0;
			}
		}
		if (!depleted) {
			addStat(3, 0, hp, true);
		}
		if (getStat(3, 0) == 0) {
			depleted = true;
			if (autoPose) {
				pose = 6;
			}
		}
		return true;
	}

	private void writeShorts(DataOutputStream out, short[] vArray) throws IOException {
		for (int i = 0; i < vArray.length; i++) {
			out.writeShort(vArray[i]);
		}
	}
}
