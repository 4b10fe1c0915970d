/*
 * Runs a turn-based battle screen. Fighters are enlisted into a circular queue, and onEnable loads
 * sprites, places both sides and draws the fixed background into the stage buffer. From then on
 * update alternates between two jobs. When nothing is in progress, it syncs the living counts and
 * advances the queue to the next fighter able to act: facingLeft fighters go to
 * performFighterTurn, and others get the four-level actionMenu. Otherwise it feeds menu input to
 * processPendingAction and steps every fighter's animation. Once either living count reaches zero,
 * settleBattle runs once and queues stage and info commands on the parent.
 */
package engine;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleScene extends Widget {
	  public static final int PANEL_HEIGHT = 106;
	  public static final int MAX_ROWS = 12;
	  public static final int LINE_SPACING = 15;
	  public static final int BUTTON_WIDTH = 45;
	  public static final int PADDING = 8;
	  public static final int MENU_WIDTH = 45;
	  public static final int COLUMN_WIDTH = 43;
	  public static final int FIGHTER_WIDTH = 68;
	  public static final int BAR_WIDTH = 34;
	  public static final int HALF_WIDTH = 45;
	  public static final int SPRITE_SIZE = 56;
	  public static final int TILE_SIZE = 56;
	  /**
	   * X of the first status column; drawFighterRows and paint both step 43 pixels per
	   * non-facingLeft fighter from here, so the static and live numbers line up.
	   */
	  private int rowX;
	  public static final int MARGIN = 32;
	  /**
	   * Living non-facingLeft fighters; aliveCount counts living facingLeft ones. Turns continue
	   * only while both are above zero.
	   */
	  private int reserveCount;
	  /**
	   * Non-null while the player is choosing an action for this fighter; update routes input to
	   * processPendingAction until it is cleared again.
	   */
	  private Fighter activeFighter;
	  private int frameCounter;
	  /**
	   * Set after an AI turn and while any fighter reports active after onFrame; it holds back
	   * scheduling of the next turn until animations finish.
	   */
	  private boolean turnPending;
	  private int aliveCount;
	  /**
	   * True while onEnable loads; paint then only fills black and update does no scheduling.
	   */
	  private boolean paused;
	  private TileSheet mapTiles;
	  private byte[] mapData;
	  private int mapHeight;
	  public String mapName;
	  private int mapWidth;
	  private ListNavigator actionMenu;
	  private int animTick;
	  /**
	   * Guards settleBattle so the result is applied once per battle; cleared when the scene is
	   * left.
	   */
	  private boolean resultShown;
	  private int rowY;
	  /**
	   * Turn order; each fighter's team field is its index here, set at enlist time and used to
	   * identify targets.
	   */
	  private ObjectQueue fighters;
	  private boolean escaped;
	  /**
	   * Five slots, filled in onEnable with one frames.rows[0] per non-facingLeft fighter, so that
	   * side must have at most five members.
	   */
	  private int[] fighterIds = { 0, 0, 0, 0, 0 };
	  public final short[] frameOrder = { 0, 1, 2, 3, 4, 5 };
	  private Vector targetCandidates;
	  private Vector itemList;
	  private Vector magicList;
	  private Vector commandList;

	  public BattleScene(GameEngine host) {
	    super(host);
	    this.mapData = null;
	    this.fighters = new ObjectQueue(10);
	    this.rowX = 14;
	    this.commandList = new Vector();
	    this.magicList = new Vector();
	    this.itemList = new Vector();
	    this.targetCandidates = new Vector();
	    // Menu level numbers used throughout are indexes into this array: 1 commands, 2 magic, 3
	    // items, 4 targets.
	    Vector[] levels = {null, commandList, magicList, itemList, targetCandidates};
	    this.actionMenu = new ListNavigator(levels);
	    // The order here fixes the cursor meanings checked in processPendingAction: 0 attack, 1
	    // magic, 2 item, 3 flee.
	    ResourceUtil.fillItems(this.commandList, new String[] { "攻击", "魔法", "物品", "逃跑" }, null,
	        new int[] { 4, 2, 3, 0 });
	  }

	  /**
	   * Renders the bottom panel once into the background buffer: bars, portrait and the fixed
	   * stat numbers (getStat(2, 3), getStat(4, 3)) for each non-facingLeft fighter. paint
	   * overlays the changing numbers each frame.
	   */
	  public void drawFighterRows() {
	    TileSheet sprite = ResourceRegistry.getSprite("system_0");
	    // The panel's top edge sits its own height above the 176-pixel screen bottom; paint and
	    // the command rows reuse rowY.
	    this.rowY = 176 - sprite.height();
	    sprite.drawImage(this.parent.stage.bufferGraphics[0], 0, this.rowY);
	    int i = 0; int x = this.rowX;
	    for (int i1 = 0; i1 < this.fighters.size(); i1++) {
	      Fighter fighter = (Fighter) this.fighters.peekAt(i1);
	      if (fighter.facingLeft) continue;
	      this.parent.stage.bufferGraphics[0].setColor(110, 50, 24);
	      this.parent.stage.bufferGraphics[0].setClip(0, 0, 132, 176);
	      this.parent.stage.bufferGraphics[0].fillRect(x, this.rowY + 41, 34, 7);
	      this.parent.stage.bufferGraphics[0].fillRect(x, this.rowY + 51, 34, 7);
	      TileSheet portrait = ResourceRegistry.getSprite(fighter.spriteName);
	      portrait.drawTile(this.parent.stage.bufferGraphics[0], 0, x - 2, this.rowY + 41 - portrait.height());
	      ResourceRegistry.getSprite("system_1").drawImage(this.parent.stage.bufferGraphics[0], x - 8, this.rowY + 41);
	      ResourceUtil.drawNumber(this.parent.stage.bufferGraphics[0], "system_5", x + 2 + 26, this.rowY + 41, fighter.getStat(2, 3), false);
	      ResourceRegistry.getSprite("system_5").drawTile(this.parent.stage.bufferGraphics[0], 10, x + 2 + 13, this.rowY + 41 + 1);
	      ResourceUtil.drawNumber(this.parent.stage.bufferGraphics[0], "system_5", x + 2 + 26, this.rowY + 52, fighter.getStat(4, 3), false);
	      ResourceRegistry.getSprite("system_5").drawTile(this.parent.stage.bufferGraphics[0], 10, x + 2 + 13, this.rowY + 52 + 1);
	      // Must match the 43-pixel step in paint.
	      x += 43;
	    }
	  }

	  /**
	   * Adds a fighter and counts it on its side. autoPose starts true so the sync loop in update
	   * does not count it a second time.
	   */
	  public void enlistFighter(Fighter f) {
	    f.autoPose = true;
	    // Taken before offer, so it equals the fighter's position in the queue.
	    f.team = this.fighters.size();
	    if (f.facingLeft) this.aliveCount++; else this.reserveCount++;

	    f.tickStatus(true);
	    f.autoPose = true;
	    f.exitRequested = false;
	    this.fighters.offer(f);
	  }

	  /**  处理菜单确认键，分发到当前菜单层级的回调 */
	  private void processPendingAction()
	  {
	    // Menu input is handled only while parent.messages.isFinished() is true.
	    if (!this.parent.messages.isFinished()) return;
	    // From the checks below, act 2 confirms at the current level, act 3 clears the target
	    // highlight, and values under 2 refresh the highlight as the cursor moves.
	    int act = actionMenu.handleInput();
	    // 命令层确认
	    if (actionMenu.currentList == 1 && act == 2) {
	      if (actionMenu.cursor == 0) {
	        // Attack offers every living facingLeft fighter that has not exited as a target.
	        collectFighters(this.targetCandidates, true, false);
	      }

	      if ((actionMenu.cursor == 1) || (actionMenu.cursor == 2)) {
	        if (actionMenu.cursor == 1) {
	          // A negative statusValues[12] blocks casting for this fighter.
	          if (this.activeFighter.statusValues[12] < 0) {
	            this.parent.showMessage(-1, "不能施法", null, true);
	          } else if (this.activeFighter.skills.length >= 1) {
	            ResourceRegistry.collectItems(this.activeFighter.skills, this.magicList, 4);
	            for (int i = 0; i < this.magicList.size(); ++i) {
	              // This drops spells whose cost is above current MP. A cost equal to MP stays
	              // castable, here and in performFighterTurn.
	              if (((ItemEntry)this.magicList.elementAt(i)).requirements[2] > 
	                this.activeFighter.getStat(5, 0))
	              {
	                // Stepping i back makes the element that shifts into slot i get checked next.
	                this.magicList.removeElementAt(i--);
	              }
	            }
	            if (this.magicList.size() < 1) {
	              this.parent.showMessage(-1, "无法使用", null, true);
	              // The same reset follows every rejected choice in this method.
	              actionMenu.pendingAction = 0;
	            }
	          } else {
	            this.parent.showMessage(-1, "无魔法", null, true);
	            actionMenu.pendingAction = 0;
	          }
	        } else if (actionMenu.cursor == 2)
	        {
	          ResourceRegistry.collectStatesByIds(this.frameOrder, this.itemList, 4);
	        }
	      }

	      if (actionMenu.cursor == 3) {
	        // Fleeing works only on mapId 1, and only when the roll is at most defaultLimit;
	        // elsewhere it always fails.
	        if ((this.parent.mapId == 1) && 
	          (ResourceUtil.randomInt(100) <= ResourceUtil.defaultLimit))
	        {
	          this.activeFighter.showCursor = false;
	          // Clearing activeFighter ends the player's turn; update schedules the next one once
	          // animations settle.
	          this.activeFighter = null;
	          this.escaped = true;
	          for (int i = 0; i < this.fighters.size(); ++i) {
	            Fighter fighter = (Fighter)this.fighters.peekAt(i);
	            if ((fighter.facingLeft) || (fighter.depleted)) continue;
	            // Every living non-facingLeft fighter gets action 8 and starts it, the same call
	            // performFighterTurn uses for a facingLeft flee.
	            fighter.writeAction(8, 0, 0, 0);
	            fighter.onStart();
	          }
	        } else {
	          this.activeFighter.showCursor = false;
	          this.activeFighter = null;
	          this.parent.showMessage(-1, "逃跑失败", null, true);
	        }
	      }
	    }
	    // 魔法/物品层：收集可选目标
	    if (((actionMenu.currentList == 2) || (actionMenu.currentList == 3)) && (act == 2))
	    {
	      int itemKind;
	      // Magic kinds are offset by 20 so both lists share one code. kind > 3 targets the
	      // facingLeft side, and kind % 4 > 1 targets depleted fighters. For example, kind 25
	      // gives 5: facingLeft side, and 5 % 4 = 1 means living ones.
	      ItemEntry item = (ItemEntry) actionMenu.currentItem;
	      if (actionMenu.currentList == 2)
	        itemKind = item.kind - 20;
	      else {
	        itemKind = item.kind;
	      }
	      if (!collectFighters(this.targetCandidates, itemKind > 3, 
	        itemKind % 4 > 1))
	      {
	        this.parent.showMessage(-1, "无法使用", null, true);
	        actionMenu.pendingAction = 0;
	      }
	    }
	    // 目标选择层：高亮可选目标，act == 2 确认执行
	    if (actionMenu.currentList == 4) {
	      // Saved level-1 choice: 0 means attack, above 0 means a magic or item entry.
	      int parentList = actionMenu.getSavedListIndex(1);
	      if (act < 2) {
	        if (parentList == 0)
	        {
	          markTargets(((Fighter)actionMenu.currentItem).team, false);
	        }
	        if (parentList > 0) {
	          ItemEntry actionItem = (ItemEntry)actionMenu.getSavedItem(1);
	          int category;
	          if (actionMenu.currentList == 2) {
	            category = actionItem.kind - 20;
	          }
	          else {
	            category = actionItem.kind;
	          }
	          int type = ((Fighter)actionMenu.currentItem).team;

	          // Odd kinds highlight a whole side: 1 and 3 (21, 23) the non-facingLeft side, 5 (25)
	          // the facingLeft side. Other kinds keep only the fighter under the cursor.
	          if ((category == 1) || (category == 3) || (category == 21) || (category == 23))
	            type = -1;
	          else if ((category == 5) || (category == 25)) {
	            type = -2;
	          }
	          markTargets(type, category % 4 > 1);
	        }
	      }

	      if (act == 2) {
	        markTargets(-3, false);
	        // Saved command cursor: 0 attack, 1 magic, 2 item.
	        int choice = actionMenu.getSavedCursor(2);
	        if (choice == 0) {
	          this.activeFighter.selectTargets(1, this.fighters, 
	            ((Fighter)actionMenu.currentItem).team, false, 0);
	        }
	        if (choice > 0) {
	          ItemEntry actionItem = (ItemEntry)actionMenu.getSavedItem(1);
	          int category;
	          if (choice == 1)
	            category = actionItem.kind - 20;
	          else {
	            category = actionItem.kind;
	          }
	          int type = ((Fighter)actionMenu.currentItem).team;
	          // Odd kinds hit a whole side: 1 uses -1, and 3 or 5 use -2, which markTargets and
	          // selectTargets read as side markers rather than queue indexes.
	          if (category % 2 == 1) {
	            if (category > 1)
	              type = -2;
	            else {
	              type = -1;
	            }
	          }
	          // The action type is choice + 1 (2 magic, 3 item); attack uses 1, as in
	          // performFighterTurn.
	          this.activeFighter.selectTargets(choice + 1, this.fighters, 
	            type, category % 4 > 1, actionItem.itemId);
	        }
	        this.activeFighter.showCursor = false;
	        this.activeFighter = null;
	      }

	      if (act == 3)
	        markTargets(-3, false);
	    }
	  }

	  /**  计算菜单框的纵向位置 */
	  public boolean handleList(Graphics g, Vector list)
	  {
	    if (!this.parent.messages.isFinished()) return true;
	    // The command level keeps its default placement.
	    if (actionMenu.depth == 1) {
	      return true;
	    }
	    int itemCount = actionMenu.getLastIndex();
	    // Centers the list above the system_3 sprite. With height 60 and last index 4: (176 - 60 -
	    // 2 - 60) / 2 = 27.
	    actionMenu.originY = (176 - ResourceRegistry.getSprite("system_3").height() - 2 - itemCount * 15) / 2;
	    return false;
	  }

	  /**  处理列表项：绘制物品图标、名称与费用/数量 */
	  public boolean handleItem(Graphics g, int index, Object entry, int x, int y)
	  {
	    // Returning false leaves non-magic, non-item levels to the navigator's own drawing.
	    if ((actionMenu.currentList != 2) && (actionMenu.currentList != 3))
	      return false;
	    if (!(entry instanceof ItemEntry)) return true;
	    ItemEntry item = (ItemEntry)entry;

	    int[] r = ResourceUtil.drawAvatar(g, x, y, item);
	    int left = 5 / 2;
	    int right = Math.abs(1) / 2 + 1;
	    int size = r[0];
	    int step = r[2];
	    String text = item.name;
	    int width = 72;
	    // Centers the name in a 72-pixel field after the icon width returned by drawAvatar.
	    ResourceUtil.drawShadowText(g, text, size + step + (width - ResourceUtil.textWidth(text)) / 2, y);
	    if (actionMenu.currentList == 2) {
	      ResourceUtil.drawNumber(g, "system_11", x + 108, y + left, 
	        item.requirements[2], false);
	      ResourceRegistry.getSprite("system_13").drawImage(g, x + 124 - 15, y + right);
	    }
	    if (actionMenu.currentList == 3) {
	      int count = item.progress;
	      // An item shows a count of at least 1 even when progress is zero or negative.
	      if (count <= 0)
	        count = 1;
	      ResourceUtil.drawNumber(g, "system_11", size + step + 124 - 24, y + left, 
	        count, true);
	    }
	    return true;
	  }

	  private void performFighterTurn(Fighter fighter) {
	    // On mapId 1, a facingLeft fighter may flee instead of acting, with chance stepCount
	    // percent.
	    if ((this.parent.mapId == 1) && (ResourceUtil.randomInt(100) < ResourceUtil.stepCount)) {
	      fighter.writeAction(8, 0, 0, 0);
	      fighter.onStart();
	    } else {
	      // skills is a cyclic action script indexed by counter. Entry 0 means a plain
	      // attack, and any other entry is an item id to cast. The script must not be empty.
	      short itemIdx = fighter.skills[fighter.counter];
	      int actionType = itemIdx == 0 ? 1 : 2;
	      int targetTeam = pickTargetIndex(false);

	      if (actionType == 2) {
	        ItemEntry spell = ResourceRegistry.getItemDef(itemIdx);
	        // A missing spell, a cost above the stat-5 value, or blocked casting falls back to a
	        // plain attack; itemIdx is still passed on.
	        if ((spell == null) || (spell.requirements[2] > fighter.getStat(5, 0)) || (fighter.statusValues[12] < 0))
	        {
	          actionType = 1;
	        } else {
	          // Kinds above 21: odd picks a random living non-facingLeft fighter, even hits that
	          // whole side (-1). Kinds up to 21: odd picks a random living facingLeft fighter,
	          // even hits the facingLeft side (-2). For example, kind 23 hits one non-facingLeft
	          // fighter.
	          if (spell.kind > 21)
	          {
	            if (spell.kind % 2 == 1)
	              targetTeam = pickTargetIndex(false);
	            else
	              targetTeam = -1;
	          } else if (spell.kind % 2 == 1)
	            targetTeam = pickTargetIndex(true);
	          else {
	            targetTeam = -2;
	          }
	        }
	      }

	      // The script advances even after a fallback. With length 3, counter 2 wraps to 0.
	      fighter.counter = (++fighter.counter % fighter.skills.length);
	      fighter.selectTargets(actionType, this.fighters, targetTeam, false, itemIdx);
	    }
	    // Makes update run animation frames before scheduling again.
	    this.turnPending = true;
	  }

	  private void settleBattle() {
	    // Balances the increment made in onEnable when the battle started.
	    this.parent.messagePending -= 1;
	    // Stage 4 is queued after an escape, a win, or when mapVariant is 0. A loss without escape
	    // also queues stage 0 with 2.
	    if ((this.escaped) || (this.reserveCount > 0) || (this.parent.mapVariant == 0)) {
	      this.parent.queueCommands(new String[] { 
	        "stage", 
	        String.valueOf(4), 
	        "0" }, true);
	    }
	    if ((!this.escaped) && (this.reserveCount == 0))
	      this.parent.queueCommands(new String[] { 
	        "stage", 
	        String.valueOf(0), 
	        String.valueOf(2) }, true);
	    if (this.escaped) {
	      this.parent.battleResult = 0;
	      this.parent.queueCommands(new String[] { 
	        "info", 
	        "逃离战场" }, true);
	    }
	    else if (this.reserveCount > 0) {
	      this.parent.battleResult = 1;
	      int expPool = 0;
	      int moneyGain = 0;
	      Fighter fighter;
	      int heroCount = 0;
	      IntStack drops = new IntStack(17);
	      int expMulti = 1;
	      int moneyMulti = 1;
	      for (int i = 0; i < this.fighters.size(); ++i) {
	        fighter = (Fighter)this.fighters.peekAt(i);
	        // Rewards come from every facingLeft fighter that did not exit, depleted or not.
	        if ((fighter.facingLeft) && (!fighter.exitRequested)) {
	          expPool += fighter.getStat(1, 0);
	          moneyGain += fighter.getStat(11, 0);
	          // 掉落表按 (物品, 几率) 成对存放
	          for (int j = 0; fighter.levelStats != null && j < fighter.levelStats.length; j += 2) {
	            if (ResourceUtil.randomInt(100) < fighter.levelStats[j + 1])
	              drops.push(fighter.levelStats[j]);
	          }
	        }
	        if ((!fighter.facingLeft) && (!fighter.depleted)) {
	          heroCount++;
	          // One living non-facingLeft fighter with statusValues[50] or [51] above zero doubles
	          // experience or money for the whole side.
	          if (fighter.statusValues[50] > 0) expMulti = 2;
	          if (fighter.statusValues[51] > 0) moneyMulti = 2;
	        }
	      }
	      for (int i = 0; i < drops.size(); ++i) {
	        ItemEntry item = ResourceRegistry.getItemDef(drops.get(i));
	        ResourceRegistry.addItemProgress(item.itemId, 1);
	        this.parent.queueCommands(new String[] { 
	          "info", 
	          new StringBuffer().append("得到 ").append(item.name).toString() }, true);
	      }
	      int money = moneyGain * moneyMulti;
	      this.parent.money += money;
	      this.parent.queueCommands(new String[] { 
	        "info", 
	        new StringBuffer().append("得到").append(money).append("\\d").toString() }, true);
	      // Each living non-facingLeft fighter receives the whole pool, not a share. For example,
	      // enemies worth 10 and 15 give 25 each, or 50 when doubled.
	      int expPer = expPool * expMulti;
	      for (int i = 0; i < this.fighters.size(); ++i) {
	        fighter = (Fighter)this.fighters.peekAt(i);
	        if ((fighter.facingLeft) || (expPer <= 0) || (fighter.depleted)) continue;
	        fighter.addStat(1, 0, expPer, false);
	        // calcPower gives what remains to the next level. At zero or below, the fighter gains
	        // exactly one level per battle, and stat 1 is rewritten from the overshoot |left|.
	        int left = ResourceUtil.calcPower(fighter);
	        if (left <= 0) {
	          fighter.addStat(0, 0, 1, false);
	          fighter.addStat(1, 0, Math.abs(left), true);
	          // Growth per level comes from the offsets row chosen by moveSpeed.
	          fighter.addStat(2, 0, ResourceUtil.offsets[fighter.moveSpeed][0], false);
	          fighter.addStat(4, 0, ResourceUtil.offsets[fighter.moveSpeed][1], false);
	          fighter.addStat(6, 0, fighter.getStat(2, 0) / 10 + 1, true);
	          fighter.addStat(7, 0, fighter.getStat(2, 0) / 8 + 1, true);
	          fighter.addStat(8, 0, fighter.getStat(4, 0) / 2 + 1, true);
	          fighter.addStat(9, 0, fighter.getStat(4, 0) * 2 / 3 + 1, true);
	          fighter.addStat(3, 0, fighter.getStat(2, 3), true);
	          fighter.addStat(5, 0, fighter.getStat(4, 3), true);
	          for (int j = 0; j < fighter.statBlocks.length; ++j) {
	            short[] value = (short[])fighter.statBlocks[j];
	            // Recomputes entry 3 of each block as (value[0] + value[1]) * value[2] / 100; for
	            // example, (40 + 10) * 120 / 100 = 60.
	            value[3] = (short)((value[0] + value[1]) * value[2] / 100);
	          }
	          this.parent.queueCommands(new String[] { 
	            "info", 
	            new StringBuffer().append(fighter.fighterName).append("升级了").toString() }, true);
	        }
	      }

	      // Shown even when the pool is zero.
	      this.parent.queueCommands(new String[] { 
	        "info", 
	        new StringBuffer().append("得到").append(expPer).append("点经验").toString() }, true);
	    } else {
	      this.parent.battleResult = 0;
	      this.parent.queueCommands(new String[] { 
	        "info", 
	        "战斗失败" }, true);
	    }
	  }

	  /**
	   * Fills dest with fighters on the given side whose depleted flag equals active, skipping
	   * exited ones, and resets their value. Returns false when none match.
	   */
	  private boolean collectFighters(Vector dest, boolean enemy, boolean active)
	  {
	    dest.removeAllElements();
	    for (int i = 0; i < this.fighters.size(); i++) {
	      Fighter fighter = (Fighter)this.fighters.peekAt(i);
	      if ((fighter.facingLeft == enemy) && (fighter.depleted == active) && (!fighter.exitRequested)) {
	        fighter.value = 0;
	        dest.addElement(fighter);
	      }
	    }
	    if (dest.size() > 0) {
	      return true;
	    }
	    return false;
	  }

	  private int pickTargetIndex(boolean leftSide)
	  {
	    // The draw range is the living count of the side asked for. randomInt needs a range that
	    // is not zero.
	    int i = ResourceUtil.randomInt(leftSide ? this.aliveCount : this.reserveCount);
	    for (int j = 0; j < this.fighters.size(); j++) {
	      Fighter fighter = (Fighter)this.fighters.peekAt(j);
	      // Counts down across living fighters of that side. With i = 1 the first is skipped and
	      // the second's team is returned.
	      if ((fighter.facingLeft == leftSide) && (!fighter.depleted) && (i-- <= 0)) {
	        return fighter.team;
	      }
	    }
	    // Reached only if the living count exceeds the living fighters actually in the queue.
	    return -1;
	  }

	  public void loadMap(DataInputStream in) {
	    try {
	      // The stream format is a width int, a height int, one skipped byte, then width * height
	      // tile bytes in row order.
	      this.mapWidth = in.readInt();
	      this.mapHeight = in.readInt();
	      in.readByte();
	      int visibleCols = this.mapWidth; int visibleRows = this.mapHeight;
	      // Limits the loop bounds to 132 columns and 176 rows; each tile is drawn 16 pixels
	      // apart.
	      if (this.mapWidth > 132) visibleCols = 132;
	      if (this.mapHeight > 176) visibleRows = 176;
	      int size = this.mapHeight * this.mapWidth;
	      this.mapData = null;
	      this.mapData = new byte[size];
	      in.readFully(this.mapData, 0, this.mapWidth * this.mapHeight);
	      mapTiles = ResourceRegistry.getSprite(this.mapName);
	      int y = 0;
	      for (int row = 0; row < visibleRows; ++row) {
	        int x = 0; int rowStart = row * this.mapWidth;
	        for (int col = 0; col < visibleCols; ++col) {
	          byte tileIdx = this.mapData[rowStart + col];
	          // Index 0 and negative byte values draw nothing.
	          if (tileIdx > 0)
	            mapTiles.drawTile(this.parent.stage.bufferGraphics[0], tileIdx, x, y);
	          x += 16;
	        }
	        y += 16;
	      }
	    }
	    catch (Exception e)
	    {
	      // A read failure is only printed, leaving whatever was drawn so far.
	      e.printStackTrace();
	    }
	  }

	  public void paint(Graphics g)
	  {
	    // Cycles through 1, 2, 3, 0.
	    this.animTick += 1;
	    if (this.animTick % 4 == 0) {
	      this.animTick = 0;
	    }
	    g.setColor(0, 0, 0);
	    g.setClip(0, 0, 132, 176);
	    if (this.paused) {
	      g.fillRect(0, 0, 132, 176);
	      return;
	    }

	    // Anchor 20 is TOP | LEFT in the MIDP Graphics API.
	    g.drawImage(this.parent.stage.bufferImages[0], 0, 0, 20);
	    Fighter fighter;
	    int x = this.rowX;
	    try {
	      for (int i = 0; i < this.fighters.size(); i++) {
	        fighter = (Fighter)this.fighters.peekAt(i);
	        if (!fighter.facingLeft) {
	          // Current values go at x + 15, beside the fixed values that drawFighterRows placed
	          // at x + 28.
	          ResourceUtil.drawNumber(g, "system_5", x + 2 + 13, this.rowY + 41, 
	            fighter.getStat(3, 0), false);
	          ResourceUtil.drawNumber(g, "system_5", x + 2 + 13, this.rowY + 52, 
	            fighter.getStat(5, 0), false);
	          x += 43;
	        }
	        // Fighters paint in queue order, so later ones overlap earlier ones.
	        fighter.paint(g);
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    // The command row picked at the level above the current one stays highlighted while deeper
	    // lists are open.
	    int selected = actionMenu.getSavedCursor(actionMenu.depth - 1);
	    for (int row = 0; row < 4; ++row) {
	      if (row == selected)
	        ResourceRegistry.getSprite("system_3").drawTile(g, row, 0, this.rowY + 0 + 15 * row);
	      else {
	        ResourceRegistry.getSprite("system_2").drawTile(g, row, 0, this.rowY + 0 + 15 * row);
	      }
	    }
	    g.setClip(0, 0, 132, 176);
	    if (this.activeFighter != null)
	    {
	      if (actionMenu.currentList == 4) {
	        ItemEntry actionItem = (ItemEntry)actionMenu.getSavedItem(1);
	        // Kinds above 20 are normalized. An odd kind hits a whole side, so every target is
	        // forced to show highlighted.
	        int kind = actionItem.kind > 20 ? actionItem.kind - 20 : (int)actionItem.kind;
	        if (kind % 2 == 1) {
	          actionMenu.forceHighlight = true;
	        }
	      }
	      if ((actionMenu.currentList == 2) || (actionMenu.currentList == 3)) {
	        // Magic and item lists open at (8, 124); commands and targets at (3, 60).
	        actionMenu.paint(this, g, 8, 124);
	      } else
	        actionMenu.paint(this, g, 3, 60);
	    }
	    this.frameCounter += 1;
	  }

	  /**
	   * idx -1 marks every non-facingLeft fighter, -2 every facingLeft one, -3 none, and any other
	   * value the fighter whose team equals it. Marked fighters flash only when depleted equals
	   * depletedState; unmarked ones always stop flashing.
	   */
	  private void markTargets(int idx, boolean depletedState)
	  {
	    for (int i = 0; i < this.fighters.size(); i++) {
	      Fighter fighter = (Fighter)this.fighters.peekAt(i);
	      if (((idx != -1) || (fighter.facingLeft)) && ((idx != -2) || (!fighter.facingLeft)) && (idx != fighter.team))
	      {
	        fighter.showFlash = false;
	      } else if (fighter.depleted == depletedState) {
	        fighter.showFlash = true;
	      }
	    }
	  }

	  public void onEnable(boolean entering) {
	    this.animTick = 0;
	    this.paused = true;
	    if (entering) {
	      // Remembers the playing sound so leaving the battle can restore it.
	      if (this.parent.host.baseScreen.isPlaying()) {
	        this.focusIndex = this.parent.host.baseScreen.lastSound;
	        this.selectedIndex = this.parent.host.baseScreen.lastLoopCount;
	        this.parent.host.baseScreen.stopSound(true);
	      }
	      this.parent.setProgress(true, 10);
	      ResourceRegistry.loadSprite("/system.bin", "system_2", -4);
	      ResourceRegistry.loadSprite("/system.bin", "system_3", -4);
	      ResourceRegistry.loadSpriteDefault("/system.bin", "system_0");
	      ResourceRegistry.loadSprite("/system.bin", "system_6", 12);
	      ResourceRegistry.loadSprite("/system.bin", "system_7", 12);
	      this.parent.setProgress(true, 80);
	    }
	    else {
	      this.parent.stage.needsRedraw = true;
	      this.parent.host.baseScreen.stopSound(true);
	      // Restores the sound saved on entry.
	      this.parent.host.baseScreen.playSound(this.focusIndex, this.selectedIndex);
	      this.mapData = null;
	      this.focusIndex = (this.selectedIndex = -1);
	      ResourceRegistry.removeSprite("system_2");
	      ResourceRegistry.removeSprite("system_3");
	      ResourceRegistry.removeSprite("system_4");
	      ResourceRegistry.removeSprite("system_0");
	      ResourceRegistry.removeSprite("system_6");
	      ResourceRegistry.removeSprite("system_7");
	    }
	    int slot = 0;

	    Fighter fighter = null;
	    for (int i1 = 0; i1 < this.fighters.size(); ++i1) {
	      fighter = (Fighter)this.fighters.peekAt(i1);
	      if (entering) {
	        if (fighter.facingLeft) {
	          ResourceRegistry.loadSpriteDefault("/fighter.bin", fighter.spriteName);
	        } else {
	          ResourceRegistry.loadSprite("/fighter.bin", fighter.spriteName, 7);
	          SpriteFrameData frames = ResourceRegistry.getGroup(fighter.fighterId);
	          this.fighterIds[(slot++)] = frames.rows[0];
	        }
	      } else {
	        ResourceRegistry.removeSprite(fighter.spriteName);
	        ResourceRegistry.removeSprite(fighter.effectName);
	      }
	    }
	    if (entering) {
	      this.parent.messagePending += 1;
	      int rightCount = 0;
	      int leftCount = 0;
	      // 两侧各自在 82 像素高的区域内均分站位
	      for (int i1 = 0; i1 < this.fighters.size(); ++i1) {
	        fighter = (Fighter)this.fighters.peekAt(i1);

	        int height = ResourceRegistry.getSprite(fighter.spriteName).height();
	        if (fighter.facingLeft) {
	          fighter.posX = 20;
	          // Each side gets an equal band of 82 / count pixels, and posY is the sprite's bottom
	          // edge. With count 2 and height 30, the band is 41, offset is 5 and posY is 67 then
	          // 108. Each side needs at least one enlisted fighter, or this divides by zero.
	          int offset = 82 / this.aliveCount > height ? (82 / this.aliveCount - height) / 2 : 82 / this.aliveCount - height;
	          fighter.posY = 32 + 82 / this.aliveCount * leftCount + offset + height;
	          ++leftCount;
	        } else {
	          fighter.posX = 108;
	          // A sprite taller than its band gets a negative offset and overhangs the band above.
	          int offset = 82 / this.reserveCount > height ? (82 / this.reserveCount - height) / 2 : 82 / this.reserveCount - height;
	          fighter.posY = 32 + 82 / this.reserveCount * rightCount + offset + height;
	          ++rightCount;
	        }
	      }
	    } else {
	      // Leaving empties the queue and counters, so the next battle starts again from
	      // enlistFighter.
	      this.fighters.clear();
	      this.reserveCount = (this.aliveCount = 0);
	      this.escaped = (this.resultShown = false);
	    }
	    if (entering) {
	      // Runs after layout and on top of whatever loadMap drew, since both write to the same
	      // background buffer.
	      drawFighterRows();
	      this.parent.host.baseScreen.playSound(1, -1);
	    }
	    this.paused = false;
	  }

	  public void update() {
	    // Scheduling happens only when not loading, no player is choosing and no animation is
	    // running.
	    if ((!this.paused) && (this.activeFighter == null) && (!this.turnPending)) {
	      for (int i = 0; i < this.fighters.size(); i++) {
	        Fighter fighter = (Fighter)this.fighters.peekAt(i);
	        // autoPose marks a fighter as counted, so each death or exit is subtracted once and
	        // each revival added once.
	        if ((fighter.autoPose) && ((fighter.depleted) || (fighter.exitRequested))) {
	          fighter.autoPose = false;
	          fighter.tickStatus(true);
	          if (fighter.facingLeft) {
	            fighter.visible = false;
	            this.aliveCount -= 1;
	          } else {
	            fighter.pose = 6;
	            this.reserveCount -= 1;
	          }
	        }
	        if ((!fighter.depleted) && (!fighter.autoPose) && (!fighter.exitRequested)) {
	          fighter.autoPose = true;
	          if (fighter.facingLeft) {
	            fighter.visible = true;
	            this.aliveCount += 1;
	          }
	          else {
	            this.reserveCount += 1;
	          }
	        }
	      }
	      if ((this.reserveCount > 0) && (this.aliveCount > 0)) {
	        Fighter next;
	        // 轮到下一名可行动者；每轮回到队首时各状态衰减一次
	        do {
	          next = (Fighter)this.fighters.next();
	          // Status effects tick each time the queue wraps back to its head.
	          if (next == this.fighters.peekAt(0)) {
	            for (int i1 = 0; i1 < this.fighters.size(); i1++) {
	              ((Fighter)this.fighters.peekAt(i1)).tickStatus(false);
	            }
	          }
	        }
	        while ((next.depleted) || (next.exitRequested) || (next.statusValues[11] < 0));
	        if (next.facingLeft) {
	          performFighterTurn(next);
	        } else {
	          actionMenu.reset();
	          this.activeFighter = next;
	          this.activeFighter.showCursor = true;
	        }
	        this.frameCounter = 0;
	      } else {
	        if (!this.resultShown) {
	          this.resultShown = true;
	          settleBattle();
	        }
	        return;
	      }
	    } else {
	      if (this.activeFighter != null) {
	        processPendingAction();
	      }
	      // Recomputed every frame, so it stays set only while some fighter is still active.
	      this.turnPending = false;
	      for (int i = 0; i < this.fighters.size(); i++) {
	        Fighter fighter = (Fighter)this.fighters.peekAt(i);
	        fighter.onFrame();
	        if (fighter.active)
	          this.turnPending = true;
	      }
	    }
	  }
}
