package engine;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListNavigator {
    public boolean forceHighlight;
    private int repeatCount;
    private int downHoldCount;
    public boolean canScrollDown;
    private int scrollOffset;
    private int lastVisible;
    public int depth;
    public int currentList;
    private Vector[] lists;
    public int pendingAction;
    public Object currentItem;
    private Stack history = new Stack();
    public int originX;
    public int originY;
    public int cursor;
    // Holds a (list index, cursor) pair for every level entered
    private IntStack indexStack = new IntStack(19);
    private int listLastIndex = -1;
    private int upHoldCount;
    public boolean canScrollUp;

    public ListNavigator(Vector[] lists2) {
        this.lists = lists2;
        // The root pair (list 0, cursor 0) is never popped, so back navigation stops at depth 1.
        this.indexStack.push(0);
        this.indexStack.push(0);
        // history keeps a null for the root so it has one entry per level, in step with
        // indexStack.
        this.history.push((Object) null);
        this.currentList = 1;
        this.depth = 1;
        this.pendingAction = 0;
        this.repeatCount = 0;
        this.cursor = 0;
        this.listLastIndex = -1;
    }

    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    public void requestBack() {
        this.pendingAction = -1;
    }

    /**
     * Slides the window [scrollOffset, lastVisible], listLastIndex + 1 rows tall, only as far as
     * needed to keep the cursor visible. For example, with listLastIndex 4 and window 0..4, moving
     * the cursor to 7 gives window 3..7.
     */
    private void updateScrollWindow() {
        if (this.cursor < this.scrollOffset) {
            this.scrollOffset = this.cursor;
            this.lastVisible = this.scrollOffset + this.listLastIndex;
        }
        if (this.cursor > this.lastVisible) {
            this.lastVisible = this.cursor;
            this.scrollOffset = this.lastVisible - this.listLastIndex;
        }
        this.canScrollUp = this.scrollOffset > 0;
        this.canScrollDown = this.lastVisible < this.lists[this.currentList].size() - 1;
    }

    public int getSavedListIndex(int back) {
        if (back == 0) {
            return this.currentList;
        }
        // Each level takes two entries, list index then cursor. With size 6, back 1 reads index 4
        // for the list and index 5 for the cursor.
        return this.indexStack.get((this.indexStack.size() - (back * 2)) + 0);
    }

    public Object getSavedItem(int back) {
        if (back == 0) {
            return this.currentItem;
        }
        return this.history.elementAt(this.history.size() - back);
    }

    public int getSavedCursor(int back) {
        if (back == 0) {
            return this.cursor;
        }
        return this.indexStack.get((this.indexStack.size() - (back * 2)) + 1);
    }

    public int getLastIndex() {
        return this.listLastIndex;
    }

    private void moveCursor(int delta) {
        if (this.lists[this.currentList] == null) {
            return;
        }
        int count = this.lists[this.currentList].size();
        if (count != 0) {
            // Adding count before the modulo keeps the result non-negative when wrapping up from
            // the top: (0 - 1 + 5) % 5 = 4.
            this.cursor = ((this.cursor + delta) + count) % count;
            this.currentItem = this.lists[this.currentList].elementAt(this.cursor);
            updateScrollWindow();
        }
    }

    public void paint(Widget overlay, Graphics g, int visibleRows, int panelWidth) {
        Vector list = this.lists[this.currentList];
        int listHeight = visibleRows;
        // A visibleRows of 0 shows every item, with no scrolling.
        if (visibleRows == 0) {
            listHeight = list.size();
        }
        // When the row count changes, the window resets to the top and is then re-fitted around
        // the cursor.
        if (this.listLastIndex != listHeight - 1) {
            this.listLastIndex = listHeight - 1;
            this.scrollOffset = 0;
            this.lastVisible = listHeight - 1;
            updateScrollWindow();
        }
        this.originX = (132 - panelWidth) / 2;
        this.originY = (168 - (listHeight * 15)) / 2;
        // If the overlay returns true it has drawn the list itself, and nothing below is drawn.
        if (!overlay.handleList(g, list)) {
            ResourceUtil.drawBorderBox(g, this.originX - 4, this.originY - 4, panelWidth + 8, (listHeight * 15) + 12, ResourceUtil.colorScheme);
            if (this.canScrollUp) {
                g.setColor(255, 0, 0);
                ResourceUtil.drawStripes(g, this.originX + (panelWidth / 2), this.originY - 10, 4, false);
            }
            if (this.canScrollDown) {
                g.setColor(255, 0, 0);
                ResourceUtil.drawStripes(g, this.originX + (panelWidth / 2), this.originY + (listHeight * 15) + 10, 4, true);
            }
            if (list.size() == 0) {
                g.setColor(255, 255, 255);
                String empty = "没有物品";
                ResourceUtil.drawShadowText(g, empty, this.originX + ((panelWidth - (empty.length() * 12)) / 2), this.originY + 15 + 1);
            } else {
                int row = 0;
                for (int i = this.scrollOffset; i < list.size() && i <= this.lastVisible; i++) {
                    int rowTop = row * 15;
                    // forceHighlight highlights every row, and it lasts for one paint only because
                    // it is cleared at the end.
                    if (this.cursor == i || this.forceHighlight) {
                        g.setColor(ResourceUtil.COLOR_BROWN);
                        g.fillRect(this.originX, this.originY + rowTop, panelWidth, 16);
                    }
                    g.setColor(255, 255, 255);
                    Object item = list.elementAt(i);
                    String name2 = item instanceof ItemEntry ? ((ItemEntry) item).name : ((Fighter) item).fighterName;
                    String description = item instanceof ItemEntry ? ((ItemEntry) item).description : null;
                    if (!overlay.handleItem(g, i, item, this.originX + 3, this.originY + rowTop + 1)) {
                        int textOffset = 0;
                        if (item instanceof ItemEntry) {
                            ResourceUtil.drawAvatar(g, this.originX, this.originY + rowTop + 2, (ItemEntry) item);
                        }
                        ResourceUtil.drawShadowText(g, name2, this.originX + textOffset + ((panelWidth - (name2.length() * 12)) / 2), this.originY + rowTop + 1);
                    }
                    // A description dialog is shown only for the cursor row, and only when that
                    // row has a non-empty description.
                    if (this.cursor != i || description == null || description.length() <= 0) {
                        row++;
                    } else {
                        if (!overlay.handleText(g, description)) {
                            ResourceUtil.drawDialogFrame(g, description);
                            row++;
                        } else {
                            row++;
                        }
                    }
                }
            }
        }
        this.forceHighlight = false;
    }

    public void reset() {
        this.indexStack.clear();
        this.indexStack.push(0);
        this.indexStack.push(0);
        this.history.removeAllElements();
        this.history.push((Object) null);
        this.currentItem = null;
        this.currentList = 1;
        this.depth = 1;
        this.pendingAction = 0;
        this.repeatCount = 0;
        this.cursor = 0;
        this.listLastIndex = -1;
    }

    private void refreshCurrentItem() {
        if (this.lists[this.currentList] == null || this.lists[this.currentList].size() <= 0) {
            this.currentItem = null;
            return;
        }
        if (this.cursor >= this.lists[this.currentList].size()) {
            this.cursor = this.lists[this.currentList].size() - 1;
        }
        this.currentItem = this.lists[this.currentList].elementAt(this.cursor);
    }

    /**
     * Returns 1 on a cursor move, 2 when select is requested and 3 when back is requested. Select
     * and back take effect on the next call, through pendingAction.
     */
    public int handleInput() {
        try {
            if (this.pendingAction == 1) {
                this.pendingAction = 0;
                Object item = this.lists[this.currentList].elementAt(this.cursor);
                // The item's rank, or the fighter's value, names the child list to enter. A
                // value of 0 or less is a leaf and changes nothing.
                int nextList = item instanceof ItemEntry ? (int) ((ItemEntry) item).rank : ((Fighter) item).value;
                if (nextList > 0) {
                    // Push the list index first and then the cursor; the back step pops them in
                    // reverse.
                    this.indexStack.push(this.currentList);
                    this.indexStack.push(this.cursor);
                    this.history.addElement(item);
                    this.depth++;
                    this.currentList = nextList;
                    this.cursor = 0;
                    refreshCurrentItem();
                    this.scrollOffset = 0;
                    this.lastVisible = this.listLastIndex;
                    updateScrollWindow();
                }
            }
            // repeatCount backs out several levels at once. Each pass pops at most one level, and
            // the last back armed here stays pending until the next call.
            do {
                if (this.pendingAction == -1) {
                    this.pendingAction = 0;
                    // Size 2 means only the root pair is left, so back at the root does nothing.
                    if (this.indexStack.size() > 2) {
                        this.depth--;
                        this.cursor = this.indexStack.pop();
                        this.currentList = this.indexStack.pop();
                        this.history.pop();
                        refreshCurrentItem();
                        this.scrollOffset = 0;
                        this.lastVisible = this.listLastIndex;
                        updateScrollWindow();
                    }
                }
                if (this.repeatCount > 0) {
                    this.pendingAction = -1;
                    this.repeatCount--;
                }
            } while (this.repeatCount > 0);
            if (KeyState.wasPressed(KeyState.KEY_UP, true)) {
                // While held, the counter cycles 1, 2, 0 and the cursor moves only on 1, which is
                // every third call. Releasing the key resets it.
                this.upHoldCount++;
                this.upHoldCount %= 3;
                if (this.upHoldCount == 1) {
                    moveCursor(-1);
                    return 1;
                }
            } else {
                this.upHoldCount = 0;
            }
            if (KeyState.wasPressed(KeyState.KEY_DOWN, true)) {
                this.downHoldCount++;
                this.downHoldCount %= 3;
                if (this.downHoldCount == 1) {
                    moveCursor(1);
                    return 1;
                }
            } else {
                this.downHoldCount = 0;
            }
            // Select needs a non-empty list, so the pending select never indexes an empty one. The
            // keys are cleared so the same press is not seen again.
            if ((KeyState.wasPressed(KeyState.KEY_FIRE, false) || KeyState.wasPressed(KeyState.KEY_SOFT_LEFT, false)) && this.lists[this.currentList].size() > 0) {
                KeyState.clearKeys();
                this.pendingAction = 1;
                return 2;
            }
            if (KeyState.wasPressed(KeyState.KEY_SOFT_RIGHT, false)) {
                KeyState.clearKeys();
                this.pendingAction = -1;
                return 3;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
