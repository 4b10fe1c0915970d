/*
 * Runs the in-game pause menu. A ListNavigator holds eight list slots: main menu, save menu, item
 * list, character list, item categories, equipped slots and a status view. On each confirm, update
 * refills the next list from the party and the item registry, uses an item, changes equipment, or
 * loads and saves. Choices made on earlier lists are read back through getSavedListIndex,
 * getSavedCursor and getSavedItem at depth 1 or 2, so the path taken decides what a confirm does.
 * paint draws the map stage behind the navigator, and handleList and handleItem draw the status
 * panel for list 7 and the rows of lists 3 and 5. fillFromStore loads the system_17 sprite that
 * onEnable(false) frees.
 */
package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class InventoryScreen extends Widget {
    public InventoryScreen(GameEngine gameContext) {
        super(gameContext);
        this.listItems = new Vector();
        this.shownItems = new Vector();
        this.detailItems = new Vector();
        this.selectedItems = new Vector();
        this.equipTabItems = new Vector();
        // Field initializers run after super() and before this body, so mainItems and saveItems
        // already exist here. Each vector's array index is the list number that currentList
        // reports: 1 main, 2 save, 3 listItems, 4 shownItems, 5 detailItems, 6 selectedItems, 7
        // equipTabItems, with slot 0 null.
        this.tabMenu = new ListNavigator(new Vector[]{null, this.mainItems, this.saveItems, this.listItems, this.shownItems, this.detailItems, this.selectedItems, this.equipTabItems});
        this.filterTypes = new short[]{0, 1, 2, 3};
        this.filterCodes = new short[]{0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30};
        // One code array per category row, picked by subFilters[cursor] in the list 5 branch of
        // update, so the cursor there must stay below five.
        this.subFilters = new short[][]{new short[]{10}, new short[]{11}, new short[]{12}, new short[]{13}, new short[]{14}};
        this.wholeUseItem = new ItemEntry(0, (byte) 0, "全体使用", "", (short) 0, null, null);
        this.noneItem = new ItemEntry(0, (byte) 0, "无", "", (short) 0, null, null);
        this.unequipItem = new ItemEntry(0, (byte) 0, "卸下装备", "", (short) 0, null, null);
        // One row value per party member, written by fillFromStore in party order; with five
        // slots, at most five players fit.
        this.counts = new int[]{0, 0, 0, 0, 0};
        this.visible = false;
    }

    public void initMenus() {
        // The numbers 4,4,3,3,2 match update: cursors 0 and 1 fill shownItems (list 4), cursors 2
        // and 3 fill listItems (list 3), and the save list is 2.
        ResourceUtil.fillItems(this.mainItems, new String[]{"角色属性", "角色装备", "使用物品", "道具查看", "系统菜单"}, null, new int[]{4, 4, 3, 3, 2});
        ResourceUtil.fillItems(this.saveItems, new String[]{"读取进度", "保存进度", "返回主菜单"}, null, new int[]{0, 0, 0});
        ResourceUtil.fillItems(this.detailItems, ResourceUtil.itemNames, null, new int[]{3, 3, 3, 3, 3});
        // Two placeholder rows for list 7; handleList draws that list entirely itself and never
        // reads them.
        this.equipTabItems.addElement(this.noneItem);
        this.equipTabItems.addElement(this.noneItem);
    }

    public boolean handleList(Graphics graphics, Vector items) {
        // List 7 becomes a full-screen status panel for the Fighter saved at depth 1; for every
        // other list this draws nothing and returns false.
        if (this.tabMenu.currentList == 7) {
            Fighter item = (Fighter) this.tabMenu.getSavedItem(1);
            ResourceUtil.drawBorderBox(graphics, 0, 0, 132, 176, ResourceUtil.colorScheme);
            // The name box is 12 px per character plus 6. For example, a four-character name gives
            // a 54 px wide box.
            ResourceUtil.drawBorderBox(graphics, 0, 0, (item.fighterName.length() * 12) + 6, 21, ResourceUtil.colorScheme);
            graphics.setColor(255, 255, 255);
            ResourceUtil.drawShadowText(graphics, item.fighterName, 4, 3);
            ResourceRegistry.getSprite("system_14").drawImage(graphics, 40, 18);
            ResourceRegistry.getSprite("system_15").drawImage(graphics, 3, 73);
            TileSheet tileSheet = ResourceRegistry.getSprite("system_16");
            // moveSpeed is used 1-based, so moveSpeed 1 draws tile 0, placed so its right edge
            // lands at x 64.
            tileSheet.drawTile(graphics, item.moveSpeed - 1, 64 - tileSheet.tileWidth(), 20);
            ResourceUtil.drawNumber(graphics, "system_11", 120, 20, item.getStat(0, 0), false);
            ResourceUtil.drawNumber(graphics, "system_11", 84, 35, item.getStat(3, 0), false);
            ResourceUtil.drawNumber(graphics, "system_11", 120, 35, item.getStat(2, 3), false);
            ResourceUtil.drawNumber(graphics, "system_11", 84, 52, item.getStat(5, 0), false);
            ResourceUtil.drawNumber(graphics, "system_11", 120, 52, item.getStat(4, 3), false);
            ResourceUtil.drawNumber(graphics, "system_11", 61, 72, item.getStat(6, 3), false);
            ResourceUtil.drawNumber(graphics, "system_11", 61, 91, item.getStat(8, 3), false);
            ResourceUtil.drawNumber(graphics, "system_11", 61, 110, item.getStat(10, 3), false);
            ResourceUtil.drawNumber(graphics, "system_11", 124, 81, item.getStat(7, 3), false);
            ResourceUtil.drawNumber(graphics, "system_11", 124, 100, item.getStat(9, 3), false);
            ResourceUtil.drawNumber(graphics, "system_11", 112, 133, item.getStat(1, 0), false);
            // Money is read from the engine, not from the fighter.
            ResourceUtil.drawNumber(graphics, "system_11", 112, 152, this.parent.money, false);
            // counts was filled in party order by fillFromStore, and the cursor saved at depth 1
            // is used as that index.
            ResourceRegistry.getSprite("system_17").drawTile(graphics, this.counts[this.tabMenu.getSavedCursor(1)], 16, 32);
            return true;
        }
        return false;
    }

    public boolean handleItem(Graphics graphics, int index, Object data, int x, int y) {
        graphics.setClip(0, 0, 132, 176);
        if (this.tabMenu.currentList == 5) {
            ResourceUtil.drawShadowText(graphics, ((ItemEntry) data).name, x, y);
            // selectedItems must hold at least as many entries as list 5 has rows, or elementAt
            // throws. The name is centred in a 72 px column starting 29 px right of x; for
            // example, a 40 px wide name lands at x+45.
            String name = ((ItemEntry) this.selectedItems.elementAt(index)).name;
            ResourceUtil.drawShadowText(graphics, name, x + 24 + 5 + ((72 - ResourceUtil.textWidth(name)) / 2), y);
            return true;
        } else if (this.tabMenu.currentList != 3) {
            return false;
        } else {
            ItemEntry itemEntry = (ItemEntry) data;
            // halfH is 2 by integer division, so numbers sit 2 px lower than the name.
            int halfH = 5 / 2;
            // Element 0 of the returned layout is used as the row's start x and element 2 as the
            // width added before the name column.
            int[] placement = ResourceUtil.drawAvatar(graphics, x, y, itemEntry);
            int progress = placement[0];
            int stepW = placement[2];
            // On the equipment path (list 5 saved at depth 1) progress minus goal is shown,
            // otherwise progress, and anything 0 or below shows as 1. For example, progress 3 and
            // goal 1 give 2, while progress 0 gives 1.
            int progress2 = this.tabMenu.getSavedListIndex(1) == 5 ? itemEntry.progress - itemEntry.goal : itemEntry.progress;
            if (progress2 <= 0) {
                progress2 = 1;
            }
            String name2 = itemEntry.name;
            // Any row outside the equipment path, and every row but the first on it, gets a name
            // centred in 72 px and the number at x+100 past the name column.
            if (this.tabMenu.getSavedListIndex(1) != 5 || index != 0) {
                ResourceUtil.drawShadowText(graphics, name2, progress + stepW + ((72 - ResourceUtil.textWidth(name2)) / 2), y);
                ResourceUtil.drawNumber(graphics, "system_11", (progress + stepW) + 124 - 24, y + halfH, progress2, true);
                return true;
            }
            // Row 0 on the equipment path is the unequipItem that update inserts; it is centred
            // across 124 px with no number.
            if (index == 0) {
                ResourceUtil.drawShadowText(graphics, name2, progress + ((124 - ResourceUtil.textWidth(name2)) / 2), y);
            } else {
                ResourceUtil.drawShadowText(graphics, name2, progress + stepW + ((72 - ResourceUtil.textWidth(name2)) / 2), y);
                ResourceUtil.drawNumber(graphics, "system_11", (progress + stepW) + 124 - 24, y + halfH, progress2, true);
            }
            return true;
        }
    }

    /**
     * Builds one entry per equipped slot. Slots of 0 or less use the shared noneItem. The
     * rank is written into the entry object itself, so noneItem keeps the last rank set.
     */
    private void fillItems(Vector vector, Fighter item, int i) {
        // Clearing first keeps exactly one entry per slot in slot order, so a row index is also a
        // slot index, which handleItem and the unequip branch of update rely on.
        vector.removeAllElements();
        for (int i2 = 0; i2 < item.equipped.length; i2++) {
            ItemEntry itemEntry = this.noneItem;
            if (item.equipped[i2] > 0) {
                itemEntry = ResourceRegistry.getItemDef(item.equipped[i2]);
            }
            itemEntry.rank = (byte) i;
            vector.addElement(itemEntry);
        }
    }

    /**
     * Lists every player with the given value and records each one's first group row in
     * counts. It loads the system_17 sprite that onEnable(false) removes.
     */
    private void fillFromStore(Vector vector, int bonusLevel) {
        vector.removeAllElements();
        for (int i = 0; i < this.parent.players.size(); i++) {
            Fighter item = (Fighter) this.parent.players.elementAt(i);
            item.value = bonusLevel;
            vector.addElement(item);
            // Reads rows[0] of the fighter's group; counts has five slots, so a sixth player would
            // overflow it.
            this.counts[i] = ResourceRegistry.getGroup(item.fighterId).rows[0];
        }
        ResourceRegistry.loadAnimSprite("/system.bin", "system_17", 16, 24);
    }

    public void paint(Graphics graphics) {
        // The map stage is painted first so the menu appears over it.
        this.parent.stage.paint(graphics);
        // Lists 3 and 5 are painted at y 124 with x 8 and 5 respectively; all other lists at 0,60.
        if (this.tabMenu.currentList == 3 || this.tabMenu.currentList == 5) {
            if (this.tabMenu.currentList != 5) {
                this.tabMenu.paint(this, graphics, 8, 124);
            } else {
                this.tabMenu.paint(this, graphics, 5, 124);
            }
        } else {
            this.tabMenu.paint(this, graphics, 0, 60);
        }
    }

    public void onEnable(boolean enable) {
        // Reset happens on enable and disable alike; only disabling frees system_17, which
        // fillFromStore loads on demand.
        this.tabMenu.reset();
        if (!enable) {
            ResourceRegistry.removeSprite("system_17");
        }
    }

    public void update() {
        // Input is ignored while a message is still showing. A handleInput result of 2 is the
        // confirm every branch below acts on, and 3 on list 1 leaves to the map.
        if (this.parent.messages.isFinished()) {
            int handleInput = this.tabMenu.handleInput();
            if (this.tabMenu.currentList == 1) {
                if (handleInput == 2) {
                    // Cursors 0 and 1 list the party into shownItems with values 6 and 5. Cursors
                    // 2 and 3 fill listItems from filterTypes with last argument 4, or from
                    // filterCodes with 0.
                    if (this.tabMenu.cursor == 0) {
                        fillFromStore(this.shownItems, 6);
                    }
                    if (this.tabMenu.cursor == 1) {
                        fillFromStore(this.shownItems, 5);
                    }
                    if (this.tabMenu.cursor == 2) {
                        ResourceRegistry.collectStatesByIds(this.filterTypes, this.listItems, 4);
                    }
                    if (this.tabMenu.cursor == 3) {
                        ResourceRegistry.collectStatesByIds(this.filterCodes, this.listItems, 0);
                    }
                }
                if (handleInput == 3) {
                    this.visible = false;
                    this.parent.switchState(GameEngine.STATE_MAP, 0);
                    this.visible = false;
                }
            }
            if (this.tabMenu.currentList == 2 && handleInput == 2) {
                // Save list: cursor 0 calls loadGame(1) and reports failure; cursor 1 calls
                // saveGame(1, false) and returns to the map only on success; cursor 2 stops the
                // sound and queues reset.
                switch (this.tabMenu.cursor) {
                    case 0:
                        if (!this.parent.loadGame(1)) {
                            this.parent.showMessage(-1, "无效存档", (String) null, true);
                            break;
                        }
                        break;
                    case 1:
                        if (!this.parent.saveGame(1, false)) {
                            this.parent.showMessage(-1, "此处不行", (String) null, true);
                            break;
                        } else {
                            this.parent.showMessage(-1, "存档完成", (String) null, true);
                            this.visible = false;
                            this.parent.switchState(GameEngine.STATE_MAP, 0);
                            this.visible = false;
                            break;
                        }
                    case 2:
                        this.parent.host.baseScreen.stopSound(true);
                        this.parent.queueCommands(new String[]{"reset"}, true);
                        break;
                }
            }
            if (this.tabMenu.currentList == 3 && handleInput == 2) {
                int savedListIndex = this.tabMenu.getSavedListIndex(1);
                int savedCursor = this.tabMenu.getSavedCursor(1);
                // Reached from main cursor 2. An item whose kind is odd is used on the whole
                // party, so the next list holds only wholeUseItem; otherwise every player is
                // listed with value 0.
                if (savedListIndex == 1 && savedCursor == 2) {
                    if (((ItemEntry) this.tabMenu.currentItem).kind % 2 > 0) {
                        this.shownItems.removeAllElements();
                        this.shownItems.addElement(this.wholeUseItem);
                    } else {
                        fillFromStore(this.shownItems, 0);
                    }
                }
                // Equipment path: cursor 0 is the unequipItem inserted by the list 5 branch, so it
                // unequips the item in the slot saved at depth 1, while any other row equips the
                // chosen item. The fighter's slot list is then rebuilt to show the change.
                if (savedListIndex == 5) {
                    Fighter item = (Fighter) this.tabMenu.getSavedItem(2);
                    ItemEntry itemEntry = (ItemEntry) this.tabMenu.currentItem;
                    if (this.tabMenu.cursor > 0) {
                        item.equip(itemEntry, true);
                    } else {
                        item.equip(ResourceRegistry.getItemDef(item.equipped[this.tabMenu.getSavedCursor(1)]), false);
                    }
                    fillItems(this.selectedItems, item, 0);
                    this.tabMenu.setRepeatCount(1);
                }
            }
            if (this.tabMenu.currentList == 4 && handleInput == 2) {
                int savedListIndex2 = this.tabMenu.getSavedListIndex(1);
                int savedCursor2 = this.tabMenu.getSavedCursor(1);
                // From main cursor 0 the party is listed again with value 7; from main cursor 1
                // the chosen fighter's equipped slots fill selectedItems.
                if (savedListIndex2 == 1 && savedCursor2 == 0) {
                    fillFromStore(this.shownItems, 7);
                }
                if (savedListIndex2 == 1 && savedCursor2 == 1) {
                    fillItems(this.selectedItems, (Fighter) this.tabMenu.currentItem, 0);
                }
                if (savedListIndex2 == 3) {
                    ItemEntry itemEntry2 = (ItemEntry) this.tabMenu.getSavedItem(1);
                    // An odd kind applies the item to every player, otherwise only to the chosen
                    // fighter. Afterwards one unit is taken off the item and listItems is rebuilt,
                    // so the counts shown stay current.
                    if (itemEntry2.kind % 2 > 0) {
                        for (int i = 0; i < this.parent.players.size(); i++) {
                            ((Fighter) this.parent.players.elementAt(i)).useItem(itemEntry2);
                        }
                    } else {
                        ((Fighter) this.tabMenu.currentItem).useItem(itemEntry2);
                    }
                    ResourceRegistry.addItemProgress(itemEntry2.itemId, -1);
                    ResourceRegistry.collectStatesByIds(this.filterTypes, this.listItems, 4);
                    this.tabMenu.setRepeatCount(1);
                }
            }
            if (this.tabMenu.currentList == 5 && handleInput == 2) {
                // The cursor on list 5 picks a category array from subFilters, and listItems is
                // refilled with items of that category.
                ResourceRegistry.collectStatesByIds(this.subFilters[this.tabMenu.cursor], this.listItems, 0);
                Fighter item2 = (Fighter) this.tabMenu.getSavedItem(1);
                // drop entries this character cannot use
                for (int i2 = 0; i2 < this.listItems.size(); i2++) {
                    ItemEntry itemEntry3 = (ItemEntry) this.listItems.elementAt(i2);
                    short s = itemEntry3.requirements[1];
                    // An entry stays only if requirements[1] is 0 or equals the fighter's
                    // moveSpeed, and progress differs from goal. The i2-- after a removal makes
                    // the loop re-check the element that slid into that index.
                    if (s != 0 && s != item2.moveSpeed || itemEntry3.progress == itemEntry3.goal) {
                        this.listItems.removeElementAt(i2--);
                    }
                }
                // Inserted after filtering so it always sits at index 0, the row that handleItem
                // centres and that update treats as unequip.
                this.listItems.insertElementAt(this.unequipItem, 0);
            }
        }
    }

    private ListNavigator tabMenu;
    private Vector listItems;
    private Vector shownItems;
    private Vector detailItems;
    private Vector selectedItems;
    private Vector equipTabItems;
    private Vector mainItems = new Vector();
    private Vector saveItems = new Vector();
    private short[] filterTypes;
    private short[] filterCodes;
    private short[][] subFilters;
    private int[] counts;
    private ItemEntry wholeUseItem;
    private ItemEntry noneItem;
    private ItemEntry unequipItem;
}
