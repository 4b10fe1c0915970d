/*
 * Holds one tile map scene. loadScene reads the map, its animated tiles, encounter weights,
 * triggers and actors from streams, then appends the player and loads the image sheets it needs.
 * update advances tile animations, moves the camera by panning toward a point or following a
 * sprite, and updates every sprite. Every camera move goes through clampOffsets. paint reuses the
 * previous frame from a second off-screen buffer, shifting it by the scroll and redrawing only the
 * exposed edge tiles, then draws animated tiles, depth-sorted sprites and the detail layer on top.
 */
package engine;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScene extends Widget {

    private static final int TILE_SIZE = 16;
    private static final int SCREEN_WIDTH = 132;
    private static final int SCREEN_HEIGHT = 176;
    private static final int CENTER_X = 66;
    private static final int CENTER_Y = 88;

    public int cols;
    public int rows;
    public int layerCount;
    /**
     * Screen position of the map's top-left pixel. On an axis where the map is larger than the
     * screen, clampOffsets keeps it between screen size minus map size and 0; on an axis where the
     * map fits, it is centered.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Each layer is cols*rows bytes, row-major at row*cols+col. A positive cell is a tile index in
     * the sheet, a negative cell -k shows the current frame in animTiles[k], and zero draws
     * nothing.
     */
    public byte[] tileData;
    public byte[] detailData;
    public byte[] overlayData;
    /**
     * Slot k holds the current frame of animation k-1, so update never writes slot 0.
     */
    public byte[] animTiles;
    /**
     * Each entry is a byte array whose element 0 is the number of ticks per frame and whose
     * remaining elements are the frame tile indexes.
     */
    private Vector animSequences = new Vector();
    private byte[] weightTable;

    /**
     * Element 0 becomes the fight command's fourth argument. The rest are pairs of enemy id and
     * weight, so entry j sits at 2j+1 and 2j+2.
     */
    public short[] encounterTable;
    public int encounterCooldown;
    public boolean flagged;
    public short[] spawnPoints;
    public Object[] extras;
    private Object[] triggers;

    public String mapPicName = "";
    public Vector loadedResources = new Vector();
    public int sceneId;
    private int animTick;

    public Vector sprites = new Vector();
    private Vector visibleSprites = new Vector();
    private Sprite followTarget;
    /**
     * While panning is set, update steers toward targetX, targetY instead of following.
     * lastTargetX and lastTargetY keep the remaining distance from the previous step.
     */
    private boolean panning;
    private int targetX;
    private int targetY;
    private int maxStep;
    private int lastTargetX;
    private int lastTargetY;

    /**
     * Two frames alternate. bufferIndex names the one paint draws next, and the other holds the
     * previous frame to be shifted and reused.
     */
    public Image[] bufferImages = {
            Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT),
            Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT)
    };
    public Graphics[] bufferGraphics = {
            bufferImages[0].getGraphics(),
            bufferImages[1].getGraphics()
    };
    private int bufferIndex;
    /**
     * Forces a full redraw of the base layer on the next paint instead of shifting the previous
     * frame.
     */
    public boolean needsRedraw = true;
    /**
     * Set by the last paint and again before each clamp. paint shifts the previous frame by offset
     * minus these values.
     */
    private int lastOffsetX;
    private int lastOffsetY;

    /**
     * Visible tile range, end exclusive. It is computed in paint before any layer is drawn.
     */
    private int tileLeft;
    private int tileRight;
    private int tileTop;
    private int tileBottom;

    public MapScene(GameEngine gctx) {
        super(gctx);
    }

    public void addSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (sprites.indexOf(sprite) < 0) {
            sprites.addElement(sprite);
        }
    }

    /**
     * Returns true once the pan is over. dx, dy is how far the offsets must still move to put the
     * target at the screen center. A maxStep of 0 or less jumps there in one call.
     */
    private boolean scrollTowardTarget() {
        int dx = CENTER_X - offsetX - targetX;
        int dy = CENTER_Y - offsetY - targetY;
        if (maxStep > 0) {
            // An unchanged remaining distance means clampOffsets held the map at an edge, so the
            // pan ends instead of waiting forever.
            if (lastTargetX == dx && lastTargetY == dy) {
                return true;
            }
            if (dx == 0 && dy == 0) {
                return true;
            }
            int moveX;
            int moveY;
            // The longer axis moves at most maxStep and the shorter one in proportion. For
            // example, dx 40, dy -10 and maxStep 8 give moves of 8 and -2, using integer division.
            if (Math.abs(dx) >= Math.abs(dy)) {
                moveX = Math.abs(dx) > maxStep ? ResourceUtil.signum(dx) * maxStep : dx;
                moveY = dy * moveX / dx;
            } else {
                moveY = Math.abs(dy) > maxStep ? ResourceUtil.signum(dy) * maxStep : dy;
                moveX = dx * moveY / dy;
            }
            clampOffsets(moveX, moveY);
            lastTargetX = dx;
            lastTargetY = dy;
            return false;
        }
        clampOffsets(dx, dy);
        return true;
    }

    /**
     * Aims at the middle of the sprite's 16 by 24 frame, 8 px right of and 12 px below its pixel
     * position. Clamping is skipped when the sprite is already centered.
     */
    private void followTarget() {
        int dx = CENTER_X - offsetX - followTarget.pixelX - TILE_SIZE / 2;
        int dy = CENTER_Y - offsetY - followTarget.pixelY - (3 * TILE_SIZE) / 4;
        if (dx != 0 || dy != 0) {
            clampOffsets(dx, dy);
        }
    }

    /**
     * Does nothing on maps without an encounter table. Otherwise it counts encounterCooldown down
     * once per call and fires on the call that finds it negative; a cooldown of 5 fires on the 7th
     * call.
     */
    public void tryEncounter() {
        if (encounterTable == null) {
            return;
        }
        if (encounterCooldown-- < 0) {
            resetEncounterCooldown();
            // The command holds two fixed fields, the encounterTable[0] value and the enemy count,
            // followed by one enemy id per enemy.
            int count = 1 + ResourceUtil.randomInt(3);
            String[] cmd = new String[count + 5];
            cmd[0] = "fight";
            cmd[1] = "1";
            cmd[2] = "1";
            cmd[3] = String.valueOf(encounterTable[0]);
            cmd[4] = String.valueOf(count);
            for (int i = 0; i < count; i++) {
                // The roll range shrinks by 20 per enemy, for example 100 for one enemy and 80 for
                // two. Each roll takes the first entry whose running weight exceeds it; weights
                // {30, 80} and a roll of 45 pick entry 1, id encounterTable[3]. A roll of 80 or
                // more matches no entry and leaves that slot null.
                int roll = ResourceUtil.randomInt(120 - count * 20);
                for (int j = 0; j < weightTable.length; j++) {
                    if (roll < weightTable[j]) {
                        cmd[i + 5] = String.valueOf(encounterTable[j * 2 + 1]);
                        break;
                    }
                }
            }
            // Key state is cleared before the fight is queued, so no press from the map remains
            // pending.
            KeyState.clearKeys();
            parent.queueCommands(cmd, false);
        }
    }

    /**
     * Returns the first match among the trigger tables in load order. Returns null when none
     * matches or the map has no triggers.
     */
    public Object[] queryTriggers(int x, int y) {
        if (triggers != null) {
            for (int i = 0; i < triggers.length; i++) {
                Object[] h = ((KeyValueTable) triggers[i]).lookup(x, y);
                if (h != null) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * Draws only the animated cells of a layer, straight to the screen on each paint. The buffered
     * background keeps whichever animation frame was current when it was drawn.
     */
    private void drawTiles(Graphics g, TileSheet pic, byte[] layer) {
        int screenX = 0, iTyp = 0;
        int tileX = tileLeft * TILE_SIZE;
        int tileY = offsetY + tileTop * TILE_SIZE, ip = 0;
        for (int iy = tileTop; iy < tileBottom; iy++) {
            screenX = offsetX + tileX;
            ip = iy * cols;
            for (int ix = tileLeft; ix < tileRight; ix++, screenX += TILE_SIZE) {
                iTyp = layer[ip + ix];
                if (iTyp < 0 && animTiles != null) {
                    pic.drawTile(g, animTiles[-iTyp], screenX, tileY);
                }
            }
            tileY += TILE_SIZE;
        }
    }

    /**
     * layerType 0 is the base layer, drawn into the buffer; 1 is the detail layer, drawn over the
     * sprites. Both draw static and animated cells within the range set by paint.
     */
    private void drawLayer(Graphics g, TileSheet pic, byte[] layer, int layerType) {
        int screenX = 0, iTyp = 0;
        int tileX = tileLeft * TILE_SIZE;
        int tileY = offsetY + tileTop * TILE_SIZE, ip = 0;
        for (int iy = tileTop; iy < tileBottom; iy++) {
            screenX = offsetX + tileX;
            ip = iy * cols;
            for (int ix = tileLeft; ix < tileRight; ix++, screenX += TILE_SIZE) {
                iTyp = layer[ip + ix];
                if (iTyp > 0) {
                    pic.drawTile(g, iTyp, screenX, tileY);
                }
                if (layerType == 0 && iTyp > 0) {
                    pic.drawTile(g, iTyp, screenX, tileY);
                } else if (iTyp < 0 && animTiles != null) {
                    pic.drawTile(g, animTiles[-iTyp], screenX, tileY);
                }
            }
            tileY += TILE_SIZE;
        }
    }

    /**
     * Redraws one row (isRow) or one column, lineIndex, of the base layer from start to end,
     * exclusive. Only static tiles are drawn, at the current offsets.
     */
    private void drawStrip(Graphics g, TileSheet pic, boolean isRow, int start, int end,
            int lineIndex) {
        int screenX = 0, screenY = 0, iTyp = 0;
        screenY = lineIndex * TILE_SIZE;
        for (int ip = start; ip < end; ip++) {
            if (isRow) {
                screenX = ip * TILE_SIZE;
                iTyp = tileData[lineIndex * cols + ip];
                if (iTyp > 0) {
                    pic.drawTile(g, iTyp, offsetX + screenX, offsetY + screenY);
                }
            } else {
                screenX = lineIndex * TILE_SIZE;
                iTyp = tileData[ip * cols + lineIndex];
                if (iTyp > 0) {
                    pic.drawTile(g, iTyp, offsetX + screenX, offsetY + ip * TILE_SIZE);
                }
            }
        }
    }

    public void setSpritesFlag(boolean v) {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).canUpdate = v;
        }
    }

    /**
     * Returns the first sprite with the id, in list order. Spawned actors come before the player,
     * so an actor with id 0 would be found instead of the player.
     */
    public Sprite findSprite(int entityId) {
        if (sprites == null) {
            return null;
        }
        for (int i = 0; i < sprites.size(); i++) {
            Sprite actor = (Sprite) sprites.elementAt(i);
            if (actor.id == entityId) {
                return actor;
            }
        }
        return null;
    }

    /**
     * The stream holds: int cols, int rows, a byte layer count, the base layer, a detail layer
     * only when the count is above 2, and the overlay layer. Then come a byte animation count and,
     * per animation, a byte n followed by n+1 bytes. Exceptions are swallowed.
     */
    private void readTileData(DataInputStream is) {
        try {
            cols = is.readInt();
            rows = is.readInt();
            layerCount = is.readByte();
            tileData = new byte[cols * rows];
            is.readFully(tileData, 0, cols * rows);
            if (layerCount > 2) {
                detailData = new byte[cols * rows];
                is.readFully(detailData, 0, cols * rows);
            }
            overlayData = new byte[cols * rows];
            is.readFully(overlayData, 0, cols * rows);

            byte animCount = is.readByte();
            if (animCount > 0) {
                animSequences.removeAllElements();
                // There is one slot more than there are animations, so a cell value of -k maps to
                // slot k.
                animTiles = new byte[1 + animCount];
                for (int i = 0; i < animCount; i++) {
                    byte[] anim = new byte[1 + is.readByte()];
                    for (int ip = 0; ip < anim.length; ip++) {
                        anim[ip] = is.readByte();
                    }
                    animSequences.addElement(anim);
                }
            }
            is.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the current scene with the one read from is, placing the player at arrivalX,
     * arrivalY with the given facing. Errors are printed and can leave the scene partly loaded.
     */
    public void loadScene(DataInputStream is, int sceneId, int arrivalX, int arrivalY, int facing) {
        try {
            // The old scene's data is dropped first so the collector can free it before the new
            // arrays are allocated.
            sprites.removeAllElements();
            animSequences.removeAllElements();

            extras = null;
            triggers = null;
            tileData = null;
            detailData = null;
            overlayData = null;
            System.gc();

            this.sceneId = sceneId;

            Vector resourceNames = new Vector();

            // For example, an id byte of 3 names the sheet mappic_3.
            mapPicName = new StringBuffer().append("mappic_").append(is.readUnsignedByte())
                    .toString();
            resourceNames.addElement(mapPicName);

            // The second byte picks the tile record in /mapdata.bin. readTileData reads it from
            // ResourceUtil.input, which is cleared afterwards.
            ResourceUtil.openResource("/mapdata.bin", is.readUnsignedByte());
            readTileData(ResourceUtil.input);
            ResourceUtil.input = null;

            encounterTable = ResourceUtil.readShortArray(is);
            if (encounterTable != null) {
                // cumulative weights for picking an encounter entry
                weightTable = new byte[encounterTable.length / 2];
                byte accumulated = 0;
                for (int i = 0; i < encounterTable.length / 2; i++) {
                    // Because of the byte cast, running totals above 127 wrap. For example, the
                    // table {7, 100, 30, 101, 50} gives weights {30, 80}.
                    weightTable[i] = (byte) (accumulated + encounterTable[i * 2 + 2]);
                    accumulated = weightTable[i];
                }
            }

            flagged = is.readBoolean();
            triggers = readTriggers(is);
            extras = ResourceUtil.readFields(is);

            // The actor count is an int. Each record then gives id, name, position, direction,
            // mode, scale index, phase, frame table name, sprite sheet name, behavior name, a
            // record, a range byte and event fields, in that order.
            short[] tmpSpawn = new short[is.readInt() * 2];
            spawnPoints = tmpSpawn;
            for (int i = 0; i < tmpSpawn.length / 2; i++) {
                byte actorId = is.readByte();
                String displayName = ResourceUtil.readUtfString(is);
                tmpSpawn[i * 2] = is.readShort();
                tmpSpawn[i * 2 + 1] = is.readShort();
                byte direction = is.readByte();
                byte mode = is.readByte();
                byte scaleIndex = is.readByte();
                byte phase = is.readByte();
                FrameTable frameTable = ResourceRegistry.getFrameTable(ResourceUtil.readUtfString(is));
                String imageName = new StringBuffer().append("sprite_")
                        .append(ResourceUtil.readUtfString(is))
                        .toString();
                resourceNames.addElement(imageName);
                ActorBehavior behavior = ResourceRegistry.getBehavior(ResourceUtil.readUtfString(is));
                ObjectQueue queue = ResourceUtil.readRecord(is);
                byte range = is.readByte();
                Object[] eventData = ResourceUtil.readFields(is);
                Sprite actor = new Sprite(actorId, displayName, tmpSpawn[i * 2],
                        tmpSpawn[i * 2 + 1], direction, mode, scaleIndex, phase, frameTable,
                        imageName, behavior, queue, range, eventData);
                actor.setTileData(cols, rows, overlayData);
                sprites.addElement(actor);
            }
            // The player is always added after the spawned actors, with id 0, named after the
            // first party member. players must not be empty.
            resourceNames.addElement(parent.currentSprite);
            Fighter leader = (Fighter) parent.players.elementAt(0);
            Sprite player = new Sprite(0, leader.fighterName, arrivalX, arrivalY,
                    (byte) facing, (byte) 0, parent.playerSpeed, (byte) 2,
                    ResourceRegistry.getFrameTable(ResourceUtil.layoutKey),
                    parent.currentSprite, ResourceRegistry.getBehavior("manual"), null, (byte) 0,
                    null);
            player.setTileData(cols, rows, overlayData);
            sprites.addElement(player);
            setFollowTarget(player);
            followTarget();
            is.close();

            // Sheets loaded for the previous scene but not named by this one are released. i is
            // stepped back after a removal so the element shifted into its place is still checked.
            for (int i = 0; i < loadedResources.size(); i++) {
                if (resourceNames.indexOf(loadedResources.elementAt(i)) == -1) {
                    ResourceRegistry.removeSprite((String) loadedResources.elementAt(i));
                    loadedResources.removeElementAt(i--);
                }
            }

            System.gc();
            String skey;
            for (int i = 0; i < resourceNames.size(); i++) {
                skey = (String) resourceNames.elementAt(i);

                // Names containing mappic are loaded as 16 by 16 map tiles and all others as 16 by
                // 24 sprite frames. Each name is recorded once in loadedResources.
                if (skey.indexOf("mappic") > -1) {
                    ResourceRegistry.loadAnimSprite("/mappic.bin", skey, TILE_SIZE, TILE_SIZE);
                } else {
                    ResourceRegistry.loadAnimSprite("/sprite.bin", skey, TILE_SIZE,
                            (3 * TILE_SIZE) / 2);
                }
                if (loadedResources.indexOf(skey) == -1) {
                    loadedResources.addElement(skey);
                }
            }
            // A fresh scene forces a full redraw and starts from buffer 0, cleared to black.
            resetEncounterCooldown();
            needsRedraw = true;
            bufferIndex = 0;
            bufferGraphics[bufferIndex].setColor(0x000000);
            bufferGraphics[bufferIndex].setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            bufferGraphics[bufferIndex].fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loadScene:").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Brings map pixel (x, y) to the screen center, moving at most pixelStep per update. Calls
     * during a running pan are ignored. Following stops, and messagePending stays raised until update
     * sees the pan end.
     */
    public void scrollTo(int x, int y, int pixelStep) {
        if (!panning) {
            targetX = x;
            targetY = y;
            maxStep = pixelStep;
            followTarget = null;
            panning = true;
            parent.messagePending++;
        }
    }

    public void setFollowTarget(Sprite sprite) {
        followTarget = sprite;
    }

    /**
     * Records the current offsets as the last ones, then moves by dx, dy within bounds. An axis
     * where the map fits on screen is centered and ignores its delta; 6 columns (96 px) give
     * offsetX 18. A 20-column map (320 px) keeps offsetX between -188 and 0.
     */
    private void clampOffsets(int dx, int dy) {
        int tileSize = TILE_SIZE;
        int scScrW = SCREEN_WIDTH;
        int scScrH = SCREEN_HEIGHT;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        int totalWidth = cols * tileSize;
        if (totalWidth <= scScrW) {
            offsetX = (scScrW - totalWidth) / 2;
        } else {
            offsetX += dx;
            if (offsetX > 0) {
                offsetX = 0;
            }
            if (offsetX + totalWidth < scScrW) {
                offsetX = scScrW - totalWidth;
            }
        }

        int totalHeight = rows * tileSize;
        if (totalHeight <= scScrH) {
            offsetY = (scScrH - totalHeight) / 2;
        } else {
            offsetY += dy;
            if (offsetY > 0) {
                offsetY = 0;
            }
            if (offsetY + totalHeight < scScrH) {
                offsetY = scScrH - totalHeight;
            }
        }
    }

    @Override
    public void onEnable(boolean show) {
    }

    @Override
    public void paint(Graphics g) {
        try {
            TileSheet pic = ResourceRegistry.getSprite(mapPicName);
            int iSrc = bufferIndex;
            int iTar = (iSrc + 1) % bufferGraphics.length;
            Graphics gBkg = bufferGraphics[iSrc];
            gBkg.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            gBkg.setColor(0x000000);
            gBkg.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int iax;
            int iay;

            if (pic != null) {
                // For example, offsetX -40 with 20 columns gives tileLeft 2 and tileRight 12.
                // Columns 2 to 11 span map pixels 32 to 191, which covers the visible pixels 40 to
                // 171.
                tileLeft = (0 - offsetX) / TILE_SIZE;
                if (tileLeft < 0) {
                    tileLeft = 0;
                }
                tileRight = cols - ((cols - tileLeft) * TILE_SIZE - SCREEN_WIDTH) / TILE_SIZE + 1;
                if (tileRight > cols) {
                    tileRight = cols;
                }
                tileTop = (0 - offsetY) / TILE_SIZE;
                if (tileTop < 0) {
                    tileTop = 0;
                }
                tileBottom = rows
                        - ((rows - tileTop) * TILE_SIZE - SCREEN_HEIGHT) / TILE_SIZE + 1;
                if (tileBottom > rows) {
                    tileBottom = rows;
                }
                // The edge redraw fills only two tile lines per side, so a move of more than a
                // tile since the last paint needs a full redraw.
                if (Math.abs(lastOffsetX - offsetX) > TILE_SIZE
                        || Math.abs(lastOffsetY - offsetY) > TILE_SIZE) {
                    needsRedraw = true;
                }

                if (needsRedraw) {
                    drawLayer(gBkg, pic, tileData, 0);
                    needsRedraw = false;
                } else {
                    // reuse the previous frame shifted by the scroll delta, then redraw the exposed edges
                    int dx = offsetX - lastOffsetX;
                    int dy = offsetY - lastOffsetY;
                    // bufferImages[iTar] holds the previous frame. The band it no longer covers is
                    // at most 16 px but can span two tile lines, so two strips are redrawn per
                    // exposed side.
                    gBkg.drawImage(bufferImages[iTar], dx, dy, Graphics.TOP | Graphics.LEFT);
                    if (dx < 0) {
                        iax = tileRight - 1;
                        drawStrip(gBkg, pic, false, tileTop, tileBottom, iax);
                        iax -= 1;
                        drawStrip(gBkg, pic, false, tileTop, tileBottom, iax);
                    }
                    if (dx > 0) {
                        iax = tileLeft;
                        drawStrip(gBkg, pic, false, tileTop, tileBottom, iax);
                        iax += 1;
                        drawStrip(gBkg, pic, false, tileTop, tileBottom, iax);
                    }

                    if (dy < 0) {
                        iay = tileBottom - 1;
                        drawStrip(gBkg, pic, true, tileLeft, tileRight, iay);
                        iay -= 1;
                        drawStrip(gBkg, pic, true, tileLeft, tileRight, iay);
                    }
                    if (dy > 0) {
                        iay = tileTop;
                        drawStrip(gBkg, pic, true, tileLeft, tileRight, iay);
                        iay += 1;
                        drawStrip(gBkg, pic, true, tileLeft, tileRight, iay);
                    }

                }

                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
            }
            synchronized (bufferImages) {
                g.drawImage(bufferImages[iSrc], 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            if (pic != null) {
                drawTiles(g, pic, tileData);
            }

            Sprite actor;
            int spriteLeft, spriteTop;
            int spriteWidth = TILE_SIZE;
            int spriteHeight = (3 * TILE_SIZE) / 2;
            visibleSprites.removeAllElements();
            for (int i = 0; i < sprites.size(); i++) {
                actor = (Sprite) sprites.elementAt(i);
                spriteLeft = offsetX + actor.pixelX;
                spriteTop = offsetY + actor.pixelY;
                // A sprite is kept when any part of its 16 by 24 box lies on screen.
                if ((spriteLeft > -spriteWidth && spriteLeft < SCREEN_WIDTH)
                        && (spriteTop > -spriteHeight && spriteTop < SCREEN_HEIGHT)) {
                    int insertAt;
                    // Each sprite is inserted before the first one with a larger pixelY, so lower
                    // sprites draw later and overlap higher ones. Sprites with equal pixelY keep
                    // list order.
                    for (insertAt = 0; insertAt < visibleSprites.size(); insertAt++) {
                        if (((Sprite) visibleSprites.elementAt(insertAt)).pixelY > actor.pixelY) {
                            break;
                        }
                    }
                    visibleSprites.insertElementAt(actor, insertAt);
                }
            }
            for (int i = 0; i < visibleSprites.size(); i++) {
                actor = (Sprite) visibleSprites.elementAt(i);
                actor.draw(g, offsetX, offsetY);
            }
            if (detailData != null && pic != null) {
                drawLayer(g, pic, detailData, 1);
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            // The frame just drawn becomes the previous frame for the next paint. An exception
            // skips this swap.
            bufferIndex = iTar;
        } catch (Exception exc) {

        }
    }

    public void update() {
        int ii;
        if (animTiles != null) {
            for (int i = 0; i < animSequences.size(); i++) {
                byte[] aseq = (byte[]) animSequences.elementAt(i);
                // For example, the sequence {4, 10, 11, 12} shows 10 for ticks 0 to 3, 11 for
                // ticks 4 to 7 and 12 for ticks 8 to 11, then repeats. Element 0 must not be 0.
                ii = (animTick / aseq[0]) % (aseq.length - 1) + 1;
                animTiles[i + 1] = aseq[ii];
            }
            animTick++;
        }

        // A pan takes precedence over following. Its end releases the messagePending count raised
        // by scrollTo.
        if (panning) {
            if (scrollTowardTarget()) {
                panning = false;
                parent.messagePending--;
            }
        } else if (followTarget != null) {
            followTarget();
        }

        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                ((Sprite) sprites.elementAt(i)).update();
            }
        }
    }

    /**
     * splitTable with '$' and '#' gives one entry per trigger table. Its element 0 is split with
     * '/' and ',' into number pairs kept as short[2] keys, and its element 1 is split with ';' and
     * ' ' into the values. Null or empty text yields null.
     */
    private Object[] readTriggers(DataInputStream is) {
        String st;
        String sp = ResourceUtil.readUtfString(is);
        if (sp != null && sp.length() > 0) {
            Object[] h = ResourceUtil.splitTable(sp, '$', '#');
            Object[] hb = new Object[h.length];
            for (int i = 0; i < hb.length; i++) {
                Object[] sx = ResourceUtil.splitTable(((String[]) h[i])[0], '/', ',');
                Object[] vals = new Object[sx.length];

                for (int i2 = 0; i2 < sx.length; i2++) {
                    st = ((String[]) sx[i2])[0];
                    String st2 = ((String[]) sx[i2])[1];
                    short[] i2b = new short[2];
                    i2b[0] = (short) Integer.parseInt(st);
                    i2b[1] = (short) Integer.parseInt(st2);
                    vals[i2] = i2b;
                }

                Object[] sy = ResourceUtil.splitTable(((String[]) h[i])[1], ';', ' ');
                hb[i] = new KeyValueTable(vals, sy);
            }
            return hb;
        }
        return null;
    }

    /**
     * Unknown ids are ignored. A found sprite gets writeToMap before it leaves the list.
     */
    public void removeSprite(int entityId) {
        Sprite target = findSprite(entityId);
        if (target != null) {
            target.writeToMap();
            sprites.removeElementAt(sprites.indexOf(target));
        }
    }

    public void resetEncounterCooldown() {
        encounterCooldown = 5 + ResourceUtil.randomInt(15);
    }

    /**
     * layerCode 0 edits the base layer and any value other than 0 or 1 the overlay layer. Code 1
     * edits the detail layer, which exists only for maps with more than two layers.
     */
    public void setTile(int layerCode, int col, int row, int tileIdx) {
        byte[] layer;
        switch (layerCode) {
            case 0:
                layer = tileData;
                // Only positive base tiles are painted into the buffer here; animated cells appear
                // through drawTiles on each paint.
                if (tileIdx > 0) {
                    int screenX = offsetX + col * TILE_SIZE;
                    int screenY = offsetY + row * TILE_SIZE;
                    // Drawn into the previous frame's buffer, which the next paint shifts into place.
                    ResourceRegistry.getSprite(mapPicName)
                            .drawTile(bufferGraphics[(bufferIndex + 1) % bufferGraphics.length],
                                    tileIdx, screenX, screenY);
                }
                break;
            case 1:
                layer = detailData;
                break;
            default:
                layer = overlayData;
                break;
        }
        layer[row * cols + col] = (byte) tileIdx;
    }

    /**
     * Points the player's sheet (the sprite with id 0) at resourceName and loads that sheet if it
     * is not loaded yet. Does nothing when no such sprite exists.
     */
    public void setSpriteImage(String resourceName) {
        Sprite player = findSprite(0);
        if (player != null) {
            player.label = resourceName;
            if (loadedResources.indexOf(resourceName) == -1) {
                ResourceRegistry.loadAnimSprite("/sprite.bin", resourceName, TILE_SIZE,
                        (3 * TILE_SIZE) / 2);
                loadedResources.addElement(resourceName);
            }
        }
    }

    /**
     * entityId must name an existing sprite.
     */
    public void setSpriteHidden(int entityId, boolean hide) {
        findSprite(entityId).enabled = !hide;
    }

}
