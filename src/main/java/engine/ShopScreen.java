/*
 * A buy and sell screen driven by a three-list ListNavigator. List 1 holds the items and list 2
 * holds the confirm choices; slot 0 is null. handleItem draws an item row when list 1 is current
 * and the sell price prompt when list 2 is. In update, action 3 on list 1 returns to the map, and
 * confirming on list 2 buys or sells the item saved from list 1. The static buying flag selects
 * the mode for every instance.
 */
package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ShopScreen extends Widget {
    private short[] slotIds;
    public static boolean buying = true;
    private ListNavigator menu; // buy/sell/confirm
    public Vector items = new Vector();
    private Vector confirmOptions = new Vector();
    private TileSheet coinIcon;

    public ShopScreen(GameEngine game) {
        super(game);
        menu = new ListNavigator(new Vector[]{null, items, confirmOptions});
        // The ids handed to ResourceRegistry.collectStatesByIds when rebuilding the sell list.
        slotIds = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
        ResourceUtil.fillItems(confirmOptions, new String[]{"确定", "取消"}, null, null);
    }

    public boolean handleItem(Graphics g, int role, Object item, int x, int y) {
        g.setClip(0, 0, 176, 208);
        // 图标纵向偏移
        int offset = 5 / 2;
        // 物品列表
        if (menu.currentList == 1) {
            ItemEntry itemEntry = (ItemEntry) item;
            final int[] rect = ResourceUtil.drawAvatar(g, x, y, itemEntry);
            ResourceUtil.drawShadowText(g, itemEntry.name, rect[0] + rect[2] + (72 - ResourceUtil.textWidth(itemEntry.name)) / 2, y);
            // 物品价格/拥有量
            int price = 0;
            if (buying) {
                price = itemEntry.price;
                coinIcon.drawImage(g, x + 124 - 2 - coinIcon.tileWidth(), y + offset);
            } else {
                // When selling, the row shows the count owned instead of a price, clamped at 0.
                price = itemEntry.progress - itemEntry.goal;
            }
            if (price < 0) {
                price = 0;
            }
            ResourceUtil.drawNumber(g, "system_11", x + 124 - coinIcon.tileWidth() - 4, y + offset, price, !buying);
            return true;
        }
        // 出售确认界面
        if (menu.currentList == 2 && !buying) {
            ItemEntry item0 = (ItemEntry) menu.getSavedItem(1);
            // The sell value is half the price using integer division, so a price of 15 sells for
            // 7.
            String money = "价值" + item0.price / 2;
            ResourceUtil.drawDialogFrame(g, money);
            ResourceRegistry.getSprite("system_12").drawImage(g, ResourceUtil.textWidth(money) + 5, 184);
        }
        return false;
    }

    // 重建列表(剔除没有的道具)
    private void removeEmptyItems() {
        ResourceRegistry.collectStatesByIds(slotIds, items, 2);
        // i-- after a removal makes the loop check the element that shifted into slot i.
        for (int i = 0; i < items.size(); i++) {
            ItemEntry itemEntry = (ItemEntry) items.elementAt(i);
            // progress equal to goal means none are owned.
            if (itemEntry.progress == itemEntry.goal) {
                items.removeElementAt(i--);
            }
        }
    }

    public void paint(Graphics g) {
        parent.stage.paint(g);
        if (menu.currentList != 2) {
            menu.paint(this, g, 8, 124);
        } else {
            menu.paint(this, g, 2, 124);
        }
        ResourceUtil.drawBorderBox(g, 59, 4, 72, 16, ResourceUtil.colorScheme);
        g.setColor(0xffffff);
        ResourceUtil.drawNumber(g, "system_11", 109, 6, parent.money, false);
        coinIcon.drawImage(g, 115, 7);
    }

    public void onEnable(boolean reuse) {
        // reuse true loads the coin icon and resets the menu, and in sell mode also rebuilds the
        // list. reuse false drops the icon.
        if (reuse) {
            coinIcon = ResourceRegistry.getSprite("system_12");
            menu.reset();
            if (!buying) {
                removeEmptyItems();
            }
        } else {
            coinIcon = null;
        }
    }

    public void update() {
        int action = menu.handleInput();
        if (menu.currentList == 1 && action == 3) {
            parent.switchState(GameEngine.STATE_MAP, 0);
        }
        if (menu.currentList == 2) {
            // Action 2 on the confirm list with cursor 0 means the first choice, 确定, was picked.
            if (action == 2) {
                if (menu.cursor == 0) {
                    ItemEntry itemEntry = (ItemEntry) menu.getSavedItem(1);
                    if (buying) {
                        if (parent.money >= itemEntry.price) {
                            // Money is taken only when addItemProgress returns false; a true
                            // result shows "东西太多了" and nothing is paid.
                            if (!ResourceRegistry.addItemProgress(itemEntry.itemId, 1)) {
                                parent.money -= itemEntry.price;
                            } else {
                                parent.showMessage(-1, "东西太多了", null, true);
                            }
                        } else {
                            parent.showMessage(-1, "买不起了", null, true);
                        }
                    } else {
                        // Selling adds half the price and takes one away, then rebuilds the list
                        // so a sold-out item disappears.
                        parent.money += itemEntry.price / 2;
                        ResourceRegistry.addItemProgress(itemEntry.itemId, -1);
                        removeEmptyItems();
                    }
                }
                menu.setRepeatCount(1);
            }
        }
    }
}
