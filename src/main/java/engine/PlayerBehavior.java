/*
 * Drives the player sprite through ActorBehavior.update. decide turns one key press into a single
 * step in that direction or opens the menu. onTouch fires the event of a blocking occupant, and
 * onMoveEnd passes the reached cell to game.stepOn.
 */
package engine;

public class PlayerBehavior extends ActorBehavior {
    public PlayerBehavior(GameEngine game) {
        super(game);
    }

    public boolean onTouch(Sprite sprite, int id) {
        // Setting ready here means a blocked step later reaches onMoveEnd with nothing to do.
        sprite.ready = true;
        sprite.setMode((byte) 0);
        // 触发阻挡物的事件
        if (id >= 0) {
            // The event gets the opposite direction: moving right (1) passes 3.
            game.triggerEvent(id, (sprite.direction + 2) % 4);
        }
        return false;
    }

    public void decide(Sprite player) {
        // 调头后退一步
        if (player.turningBack) {
            // A pending turn-back becomes one step in reverse, so direction 0 becomes 2.
            player.counter = 1;
            player.direction = (byte) ((player.direction + 2) % 4);
            player.turningBack = false;
        } else {
            // 控制行走
            player.counter = 1;
            // 按键5切换状态
            if (KeyState.wasPressed(KeyState.KEY_SOFT_LEFT, false) && player.id == 0) {
                // Only sprite 0 opens the menu, and counter 0 means no step is taken this update.
                game.switchState(GameEngine.STATE_MENU, 0);
                player.counter = 0;
            }
            // 北
            else if (KeyState.wasPressed(KeyState.KEY_UP, false)) {
                player.direction = 0;
            }
            // 东
            else if (KeyState.wasPressed(KeyState.KEY_RIGHT, false)) {
                player.direction = 1;
            }
            // 南
            else if (KeyState.wasPressed(KeyState.KEY_DOWN, false)) {
                player.direction = 2;
            }
            // 西
            else if (KeyState.wasPressed(KeyState.KEY_LEFT, false)) {
                player.direction = 3;
            } else {
                player.counter = 0;
            }
        }
        // 根据counter切换动作
        if (player.counter == 0) {
            player.setMode((byte) 0);
        } else {
            // Clearing ready marks a key-started step, so onMoveEnd handles the arrival.
            player.setMode((byte) 1);
            player.setState(player.direction);
            player.ready = false;
        }
    }

    public boolean placeOnStart(Sprite sprite) {
        sprite.turningBack = false;
        sprite.ready = true;
        // The scene is reset before the base class records the start cell and marks it as
        // occupied.
        game.resetScene();
        return super.placeOnStart(sprite);
    }

    public void onMoveEnd(Sprite sprite) {
        // ready is false only after a step started by decide. If stepOn does not handle the
        // tile, the stage advances; otherwise keys are cleared so a held key does not carry on.
        if (!sprite.ready) {
            // 通知完成循环
            sprite.ready = true;
            if (!game.stepOn(sprite.mapX, sprite.mapY)) {
                game.advanceStage();
            } else {
                KeyState.clearKeys();
            }
        }
    }
}
