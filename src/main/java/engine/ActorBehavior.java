package engine;

/**
 * Base grid movement. An occupied cell in tileMap holds its sprite's id plus 10, and any value of
 * 7 or more blocks. The cell's own tile is kept in tileId while the cell is occupied.
 */
public class ActorBehavior {
    public GameEngine game;
    private int blockCode;

    public ActorBehavior(GameEngine game) {
        this.game = game;
    }

    // 碰撞事件
    public boolean onTouch(Sprite sprite, int id) {
        return false;
    }

    /**
     * Leaving the map is always refused, while a passThrough sprite passes any tile inside it. A
     * blocked check leaves blockCode as the tile value minus 10, which for an occupied cell is the
     * occupant's id.
     */
    public boolean isWalkable(Sprite sprite, int x, int y) {
        if (x < 0 || x >= sprite.mapWidth || y < 0 || y >= sprite.mapHeight) {
            return false;
        }
        if (sprite.passThrough) {
            return true;
        }
        int offset = y * sprite.mapWidth + x;
        if (sprite.tileMap[offset] >= 7) {
            blockCode = sprite.tileMap[offset] - 10;
            return false;
        }
        return true;
    }

    // 决策行为（由子类实现）
    public void decide(Sprite sprite) {
    }

    public void onTrigger(Sprite sprite) {
        sprite.savedFacing = sprite.direction;
        sprite.setState(sprite.triggerFacing);
        game.queueCommands(sprite.userData, false);
    }

    public boolean placeOnStart(Sprite sprite) {
        // Tiles are 16 px, so a pixel position of (40, 33) gives tile (2, 2).
        sprite.homeX = (short) (sprite.pixelX / 16);
        sprite.homeY = (short) (sprite.pixelY / 16);
        sprite.mapX = sprite.homeX;
        sprite.mapY = sprite.homeY;
        sprite.cellX = sprite.homeX;
        sprite.cellY = sprite.homeY;
        sprite.stepping = false;
        sprite.savedFacing = -1;
        sprite.tileId = (short) sprite.tileMap[sprite.mapY * sprite.mapWidth + sprite.mapX];
        sprite.tileMap[sprite.mapY * sprite.mapWidth + sprite.mapX] = (byte) (sprite.id + 10);
        return false;
    }

    public void onMoveEnd(Sprite sprite) {
    }
    public boolean update(Sprite sprite) {
        // 结束移动
        if (sprite.stepping && --sprite.stepFrames < 0) {
            sprite.stepping = false;
            onMoveEnd(sprite);
        }
        if (!sprite.stepping) {
            if (sprite.triggered) {
                onTrigger(sprite);
                sprite.triggered = false;
                return false;
            }
            // savedFacing holds a value given back to setState on the next update; -1 means there is
            // nothing to restore.
            if (sprite.savedFacing != -1) {
                sprite.setState(sprite.savedFacing);
                sprite.savedFacing = -1;
            }
            sprite.stepY = 0;
            sprite.stepX = 0;
            blockCode = -1;
            // counter is the number of steps left, and decide runs only when none are left.
            if (sprite.counter <= 0) {
                decide(sprite);
            }
            if (sprite.counter > 0) {
                sprite.stepping = true;
                sprite.stepFrames = (short) (16 / sprite.scale - 1);
                // direction values 0 to 3 mean up, right, down and left. Any other value moves
                // nothing but still spends a step, so one unit of waiting lasts as long as one
                // move.
                switch (sprite.direction) {
                    case 0:
                        if (isWalkable(sprite, sprite.mapX, sprite.mapY - 1)) {
                            sprite.mapY--;
                            sprite.stepY = (short) -(sprite.scale);
                        }
                        break;
                    case 2:
                        if (isWalkable(sprite, sprite.mapX, sprite.mapY + 1)) {
                            sprite.mapY++;
                            sprite.stepY = (short) (sprite.scale);
                        }
                        break;
                    case 3:
                        if (isWalkable(sprite, sprite.mapX - 1, sprite.mapY)) {
                            sprite.mapX--;
                            sprite.stepX = (short) -(sprite.scale);
                        }
                        break;
                    case 1:
                        if (isWalkable(sprite, sprite.mapX + 1, sprite.mapY)) {
                            sprite.mapX++;
                            sprite.stepX = (short) (sprite.scale);
                        }
                        break;
                }
                if (!(sprite.stepX == 0 && sprite.stepY == 0)) {
                    // Give the old cell back its saved tile, save the new cell's tile, then mark
                    // the new cell. cellX and cellY keep the occupied cell for the next
                    // move.
                    sprite.tileMap[sprite.cellY * sprite.mapWidth + sprite.cellX] = (byte) sprite.tileId;
                    sprite.tileId = (short) sprite.tileMap[sprite.mapY * sprite.mapWidth + sprite.mapX];
                    sprite.tileMap[sprite.mapY * sprite.mapWidth + sprite.mapX] = (byte) (sprite.id + 10);
                    sprite.cellX = sprite.mapX;
                    sprite.cellY = sprite.mapY;
                    sprite.counter--;
                } else if (sprite.direction < 4) {
                    // If onTouch returns true, the step is not spent and the move is retried on
                    // the next update.
                    if (!onTouch(sprite, blockCode)) {
                        sprite.counter--;
                    }
                } else {
                    sprite.counter--;
                }
            }
        }
        if (!(sprite.stepX == 0 && sprite.stepY == 0)) {
            sprite.pixelX += sprite.stepX;
            sprite.pixelY += sprite.stepY;
            return true;
        }
        return false;
    }
}
