package engine;

public class Wanderer extends ActorBehavior {
    public Wanderer(GameEngine gameContext) {
        super(gameContext);
    }

    public void decide(Sprite sprite) {
        // direction 4 means "stand still"; otherwise walk in one of four directions
        int randomInt = sprite.direction == 4 ? ResourceUtil.randomInt(4) : 4;
        sprite.direction = (byte) randomInt;
        sprite.stepping = true;
        // A walk lasts 1..4 steps. A pause is doubled to 2..8.
        sprite.counter = (byte) (ResourceUtil.randomInt(4) + 1);
        switch (randomInt) {
            case 4:
                sprite.counter = (byte) (sprite.counter * 2);
                sprite.setMode((byte) 0);
                return;
            default:
                int i = 0;
                sprite.setState((byte) randomInt);
                if (randomInt == 1 || randomInt == 3) {
                    if (randomInt == 1) {
                        i = sprite.mapX + sprite.counter;
                    } else {
                        i = sprite.mapX - sprite.counter;
                    }
                    // range is the allowed distance from the home tile. For example, range 3, homeX
                    // 4, mapX 5 and 4 steps east give 3-|9-4| = -2, so the walk is cut to 2 steps.
                    i = sprite.range - Math.abs(i - sprite.homeX);
                } else {
                    if (randomInt == 0) {
                        i = sprite.mapY - sprite.counter;
                    } else {
                        i = sprite.mapY + sprite.counter;
                    }
                    i = sprite.range - Math.abs(i - sprite.homeY);
                }
                // shorten the walk so it stays within range of the home tile
                if (i < 0) {
                    sprite.counter = (byte) (sprite.counter + i);
                }
                sprite.setMode((byte) 1);
                return;
        }
    }
}
