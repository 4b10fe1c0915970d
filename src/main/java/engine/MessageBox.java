/*
 * GameEngine opens a box with open, then each frame calls update to read keys and count time, and
 * render to draw it. textComplete is true while text is still being typed; render then reveals one
 * more character per call, and update ignores keys. Typing stops when the text ends or when a
 * third line wrap fills the page. update then waits for a key to show the next page or close the
 * box. Opening raises game.messagePending and game.buttonHeld once, and closing lowers both once.
 */
package engine;

import javax.microedition.lcdui.Graphics;

/**
 * A dialog box that reveals its text one character per frame. It has an optional speaker name and
 * an optional row of '|'-separated choices; the chosen index goes to game.choice.
 */
public class MessageBox {
    private boolean active;
    private TileSheet cursor;
    /**
     * charIndex counts the characters revealed so far and revealStart is the first index drawn on
     * the current page. autoTimer counts updates for full-screen boxes, and cursorTick drives the
     * choice cursor's movement.
     */
    private int cursorTick, charIndex, autoTimer, revealStart, choiceCount, selectedChoice;
    public GameEngine game;
    // 位置
    public int boxX, boxY;
    private int boxWidth, boxHeight;
    private String speaker, text, choices;
    private boolean fullScreen, textComplete;

    public MessageBox(GameEngine game) {
        this.game = game;
    }

    public boolean isFinished() {
        return !active;
    }

    public void render(Graphics g) {
        if (!active) {
            return;
        }
        g.setClip(0, 0, 132, 176);
        ResourceUtil.drawBorderBox(g, boxX, boxY, boxWidth, boxHeight, ResourceUtil.colorScheme);
        // 开始位置
        g.setColor(ResourceUtil.COLOR_LIGHT);
        int finishTag = 0;
        int x = boxX + 3, y = boxY + 2;
        // The speaker name and a colon come before the text only on the first page, where
        // revealStart is 0.
        if (revealStart == 0 && speaker != null) {

            g.setColor(ResourceUtil.COLOR_YELLOW);
            ResourceUtil.drawShadowText(g, speaker, x, y + 1);
            x += ResourceUtil.textWidth(speaker);
            ResourceUtil.drawChar(g,'：', x, y + 1, true);
            x += ResourceUtil.charWidth('：');
            g.setColor(ResourceUtil.COLOR_LIGHT);
        }
        for (int i = 0; i < charIndex; i++) {
            char ch = text.charAt(i);
            // 处理转义: 颜色/图标/引号
            if (ch == '\\') {
                // An escape is a backslash plus one command character, and both are consumed
                // together.
                char cmd = text.charAt(i + 1);
                if (cmd == 'b') {
                    g.setColor(ResourceUtil.COLOR_YELLOW);
                }
                if (cmd == 'c') {
                    g.setColor(ResourceUtil.COLOR_LIGHT);
                }
                if (cmd == 'n' && i >= revealStart) {
                }
                // 'd' draws the system_12 icon in place of the two characters and moves x on by 14
                // pixels.
                if (cmd == 'd' && i >= revealStart) {
                    ResourceRegistry.getSprite("system_12").drawImage(g, x, y + 2);
                    x += 14;
                    i++;
                    continue;
                } else {
                    // When the backslash is the last revealed character, charIndex grows by one so
                    // the command character is revealed in the same frame.
                    if (i >= charIndex - 1) {
                        charIndex++;
                    }
                    i++;
                    if (cmd != '"') {
                        continue;
                    }
                }
            }
            // 已经输出了的字就不再输了
            if (i >= revealStart) {
                int limit;
                // A full-screen box wraps at its absolute right edge, boxX + boxWidth. The normal
                // box starts at x 0 and wraps at 131 - 10 = 121.
                if (fullScreen) {
                    limit = boxWidth + boxX;
                } else {
                    limit = boxWidth - 6 - 4;
                }
                if (x + 6 >= limit) {
                    y += 13;
                    // The third wrap ends the page. Typing stops with charIndex still counting the
                    // character that did not fit, so the next page can start from it.
                    ++finishTag;
                    if (finishTag < 3) {
                        x = boxX + 3;
                    } else {
                        textComplete = false;
                        break;
                    }
                }
                x += ResourceUtil.drawChar(g, ch, x, y + 1, true);
            }
        }
        // Typing advances here, once per render call, and stops when the whole text is revealed.
        if (textComplete) {
            if (charIndex < text.length()) {
                ++charIndex;
            } else {
                textComplete = false;
            }
        }
        // Choices are drawn only after typing has stopped.
        if (textComplete || choices == null) {
            return;
        }
        // 计算选项宽度
        int choiceWidth = choiceCount * 12 + ResourceUtil.textWidth(choices) - (choiceCount - 1) * 8;
        x = (132 - choiceWidth) / 2;
        y = 99;
        ResourceUtil.drawBorderBox(g, x - 4, y, choiceWidth + 5, 18, ResourceUtil.colorScheme);
        int choiceOffset = 12;
        x += choiceOffset;
        int count = 0;
        for (int i = 0; i < choices.length(); i++) {
            char ch = choices.charAt(i);
            // 绘制选项
            if (ch != '|') {
                g.setColor(ResourceUtil.COLOR_LIGHT);
                ResourceUtil.drawChar(g, ch, x, y + 2, true);
            }
            if (ch == '|') {
                ++count;
            }
            // 输出指示
            else if (count == selectedChoice) {
                // The cursor sits one slot left of the chosen option's first character and is
                // shifted by cursorTick % 4 - 4, so it cycles through four positions. Setting
                // count to 255 keeps it from being drawn again.
                cursor.drawImage(g, x - choiceOffset + cursorTick % 4 - 4, y + 3);
                count = 255;
            }
            x += choiceOffset;
        }
    }

    public void open(String s, String t, String c, boolean full) {
        // A second open while a box is showing is ignored, so the counters are raised only once
        // per box.
        if (active) {
            return;
        }

        ++game.messagePending;
        ++game.buttonHeld;
        speaker = s;
        text = t;
        choices =c;
        fullScreen = full;
        textComplete = true;
        active = true;
        autoTimer = 0;
        charIndex = 0;
        revealStart = 0;
        if (c != null) {
            cursor = ResourceRegistry.getSprite("system_9");
        }
        int headerOffset = 6;
        // A full-screen box fits one line centred on the 132x176 screen and starts with every
        // character revealed, so the first render stops typing. The normal box spans the bottom of
        // the screen at y = 176 - 47 - 6 = 123.
        if (fullScreen) {
            boxWidth = ResourceUtil.textWidth(t) + headerOffset;
            boxHeight = 19;
            boxX = (132 - boxWidth) / 2;
            boxY = (176 - boxHeight) / 2;
            charIndex = t.length();
        } else {
            boxWidth = 131;
            boxHeight = 47;
            boxX = 0;
            boxY = 176 - boxHeight - headerOffset;
        }
        if (c != null) {
            choiceCount = 1;
            selectedChoice = 0;
            for (int i = 0; i < c.length(); i++) {
                if (c.charAt(i) == '|') {
                    ++choiceCount;
                }
            }
        }
    }

    public void update() {
        if (!active) {
            return;
        }
        if (textComplete) {
            autoTimer = 0;
        } else {
            // 可以终止的渲染
            boolean renderFinish = false;
            if (fullScreen) {
                ++autoTimer;
                // A full-screen box closes by itself on the 31st update after typing stops.
                if (autoTimer > 30) {
                    renderFinish = true;
                }
            }
            // 普通对话渲染
            else {
                // 按键跳过
                if (KeyState.wasPressed(KeyState.KEY_FIRE, false) || KeyState.wasPressed(KeyState.KEY_SOFT_LEFT, false)) {
                    textComplete = true;
                    revealStart = charIndex - 1;
                    if (charIndex == text.length()) {
                        renderFinish = true;
                    }
                }
                if (choices != null) {
                    // Left and right move the selection, clamped to 0 through choiceCount - 1.
                    if (KeyState.wasPressed(KeyState.KEY_LEFT, true) && --selectedChoice < 0) {
                        selectedChoice = 0;
                    }
                    if (KeyState.wasPressed(KeyState.KEY_RIGHT, true) && ++selectedChoice >= choiceCount) {
                        selectedChoice = choiceCount - 1;
                    }
                }
                KeyState.clearKeys();
            }

            if (renderFinish) {
                // 选择支
                if (choices != null) {
                    // game.choice is written only when choices were shown.
                    game.choice = selectedChoice;
                    cursor = null;
                }
                // 关闭窗口
                active = false;
                --game.messagePending;
                --game.buttonHeld;
            }
        }
        ++cursorTick;
    }
}
