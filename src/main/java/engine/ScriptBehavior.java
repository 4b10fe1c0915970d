/*
 * Runs a scripted actor from its command queue. decide reads entries until one sets a move or wait
 * counter, which ActorBehavior.update then spends one step at a time. Instant commands run inside
 * the same loop, and unknown commands are skipped. "over" sets moving, so while it stays true,
 * later decide calls read no more entries. onTouch returns true, so a blocked scripted step keeps
 * its counter and is tried again on the next step.
 */
package engine;

public class ScriptBehavior extends ActorBehavior {
    public ScriptBehavior(GameEngine game) {
        super(game);
    }

    public boolean onTouch(Sprite sprite, int id) {
        return true;
    }

    public void decide(Sprite npc) {
        // Each entry is a String array with the command name first and its argument second.
        while (npc.queue != null && !npc.moving) {
            String[] args = (String[]) npc.queue.next();
            // 停止动画经过自定义帧
            if (args[0].equals("wait")) {
                int frames = Integer.parseInt(args[1]);
                // direction 4 moves nothing, so each unit of wait lasts one step's time: with scale
                // 2, "wait 3" lasts 24 frames.
                npc.direction = 4;
                if (npc.animated) {
                    npc.setMode((byte) 0);
                }
                // The counter is stored as a byte, and update spends one step per unit.
                npc.counter = (byte) frames;
                return;
            }
            if (args[0].equals("xmove") || args[0].equals("xmoveto")) {
                int steps = Integer.parseInt(args[1]);
                if (args[0].equals("xmoveto")) {
                    // A target becomes a difference: at mapX 5, "xmoveto 2" gives -3, which is
                    // three steps left (direction 3). A difference of 0 leaves counter 0, so
                    // decide runs again on the next update.
                    steps -= npc.mapX;
                }
                npc.direction = steps > 0 ? (byte) 1 : (byte) 3; // 左或右
                npc.setMode((byte) 1);
                if (npc.animated) {
                    npc.setState(npc.direction);
                }
                npc.counter = (byte) Math.abs(steps);
                return;
            }
            if (args[0].equals("ymove") || args[0].equals("ymoveto")) {
                int steps = Integer.parseInt(args[1]);
                if (args[0].equals("ymoveto")) {
                    steps -= npc.mapY;
                }
                npc.direction = steps > 0 ? (byte) 2 : (byte) 0; // 下或上
                npc.setMode((byte) 1);
                if (npc.animated) {
                    npc.setState(npc.direction);
                }
                npc.counter = (byte) Math.abs(steps);
                return;
            }
            // 触发事件
            if (args[0].equals("trigger")) {
                // Queues the commands returned by ResourceRegistry.cycleFlagOptions for that id,
                // then reads the next entry.
                game.queueCommands(ResourceRegistry.cycleFlagOptions(Integer.parseInt(args[1])), false);
                continue;
            }
            // 移动速度
            if (args[0].equals("cspeed")) {
                int speed = Integer.parseInt(args[1]);
                // The argument indexes GameData.scaleTable, so it must be within that table's range.
                npc.scale = GameData.scaleTable[speed];
                continue;
            }
            // 动画速度
            if (args[0].equals("aspeed")) {
                int speed = Integer.parseInt(args[1]);
                // The argument indexes GameData.phaseTable, like cspeed does for scaleTable.
                npc.phase = GameData.phaseTable[speed];
                continue;
            }
            // 直接设置面向
            if (args[0].equals("turn")) {
                npc.setState((byte) Integer.parseInt(args[1]));
                continue;
            }
            // 直接设置模式
            if (args[0].equals("state")) {
                npc.setMode((byte) Integer.parseInt(args[1]));
                continue;
            }
            // 直接设置显现(0/1)
            if (args[0].equals("auto")) {
                npc.animated = ((byte) Integer.parseInt(args[1]) == 1);
                continue;
            }
            // 是否穿透
            if (args[0].equals("free")) {
                npc.passThrough = (!args[1].equals("0"));
                continue;
            }
            // 停止进行
            if (args[0].equals("pause")) {
                // pause and continue raise and lower game.messagePending, the counter that
                // MessageBox also moves, so each pause needs a later continue.
                ++game.messagePending;
                continue;
            }
            // 继续进行
            if (args[0].equals("continue")) {
                --game.messagePending;
                continue;
            }
            // 按当前面向做动作
            if (args[0].equals("action")) {
                // Sets the actor's trigger in its current facing.
                npc.trigger(npc.direction);
                continue;
            }
            // 结束脚本
            if (args[0].equals("over")) {
                // direction takes the current facing, and moving ends this loop.
                npc.direction = npc.getState();
                npc.moving = true;
            }

        }
    }
}
