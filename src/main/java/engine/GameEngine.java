/*
 * Runs the game from scripted commands: each command is a String array whose first element names
 * it, and it waits in a FIFO queue until processCommands works through it. queueCommands adds to
 * the queue. processCommands runs commands in order until one of them has to wait for a message,
 * an effect, a delay or a screen change. update runs the queue again once no message is pending
 * and the delay has counted down to zero. The engine also owns five screen widgets and switches
 * between them, and it writes and reads the party, flags, money and map position to and from a
 * record store in a fixed field order.
 */
package engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameEngine {
    /**
     * While this is positive, update treats a message as on screen and does not run the command
     * queue.
     */
    public int messagePending;
    /** The choice picked in the last choice box, read back as "choice". */
    public int choice;
    /** The last battle's outcome, read back as "result": 1 won, 0 lost or escaped. */
    public int battleResult;
    private ConditionParser cond;
    private ShopScreen shop;
    private BattleScene battle;
    private MenuView titleView;
    private InventoryScreen inventory;
    public ScreenTransition effects;
    public MessageBox messages;
    /**
     * One-slot wrapper reused by queueCommands so that a single String[] command can be handled
     * like a list of commands; each such call overwrites its content.
     */
    private Object[] argBuffer = new Object[1];
    /**
     * Commands may push this past its range, but update clamps it to 0..999999 on the next frame,
     * e.g. 1000500 becomes 999999.
     */
    public int money;
    /**
     * startFight sets this and mapVariant from command[1] and command[2].
     */
    public int mapId;
    public int mapVariant;
    public Vector players = new Vector();
    /**
     * True once a held button has made update clear the sprites flag; update restores the flag and
     * resets this when the button is released, and setScene resets it so a new scene starts
     * unflagged.
     */
    private boolean sceneLoaded;
    public GameCanvas host;
    /**
     * showMessage sets this, but update recomputes it from messagePending at the start of each
     * frame.
     */
    private boolean messageShown;
    /**
     * update counts this down by one per frame and runs the queue only at zero; the "delay"
     * command and startFight (15) set it.
     */
    public int delayFrames;
    /**
     * Guard that lets triggerEvent start only one sprite trigger until update next runs the queue
     * or the looked-up sprite has nothing to trigger.
     */
    private boolean eventTriggered;
    /**
     * This and the next two are filled from /set.prm in loadAssets, right after stepCount.
     */
    int savedParamP = 0;
    int savedParamW = 0;
    int savedParamX = 0;
    /**
     * Saved and restored as a single byte with the game.
     */
    public byte playerSpeed = 2;
    /**
     * update counts frames up to 150, then runs the garbage collector and starts again from zero.
     */
    int frameCounter = 0;
    
    /**
     * These ids index the states array, which the constructor fills as 0 title view, 1 inventory,
     * 2 shop, 3 battle and 4 map.
     */
    public static final int STATE_TITLE = 0;
    public static final int STATE_FIGHT = 3;
    public static final int STATE_SHOP = 2;
    public static final int STATE_MAP = 4;
	public static final int STATE_MENU = 1;
    
    /**
     * Holds the target state id only while switchState disables the old state; otherwise it is -1.
     */
    public int currentState = -1;
    public Widget[] states;
    public String currentSprite;
    /**
     * -1 until the first switchState, so that call disables nothing.
     */
    public int activeStateIndex = -1;
    public MapScene stage;
    /**
     * A positive value makes update clear the map sprites' flag until it drops back to zero.
     */
    public int buttonHeld;
    /**
     * Ten script slots: "cevent" stores an Object[] table and "cserial" stores an ObjectQueue.
     * spawnSprite and "sserial" cast whatever they read, so the slot type has to match its use.
     */
    private Object[] eventVars = new Object[10];
    public int mapColorId;
    public int auxValue;

    /**
     * The message box, effects and condition parser are built before the screens, and setProgress
     * marks loading at 0 and 20 while the five widgets are created.
     */
    public GameEngine(GameCanvas host) {
        commands = new ObjectQueue(79);
        triggers = new ObjectQueue(79);
        messages = new MessageBox(this);
        effects = new ScreenTransition(this);
        cond = new ConditionParser(this);
        this.host = host;
        setProgress(true, 0);
        titleView = new MenuView(this);
        inventory = new InventoryScreen(this);
        shop = new ShopScreen(this);
        battle = new BattleScene(this);
        stage = new MapScene(this);
        setProgress(true, 20);
        // The array order has to match the STATE_ constants, because switchState, update and
        // render index it by those ids.
        this.states = new Widget[5];
        this.states[0] = titleView;
        this.states[1] = inventory;
        this.states[2] = shop;
        this.states[3] = battle;
        this.states[4] = stage;
        commands.clear();
        triggers.clear();
        // Asset loading is not done here: the queued "init" makes loadAssets run the first time
        // processCommands runs, e.g. on the first update with no message and no delay.
        commands.offer(new String[] { "init" });
        setProgress(false, 0);
        ResourceUtil.saveSetting(false, this, -1);
    }

	/**
	 * FIFO of String[] commands, filled by queueCommands and drained by processCommands.
	 */
	private ObjectQueue commands;
    /**
     * Returns false only for null or empty input, and true otherwise. With flag set, the new
     * commands go ahead of those already waiting: queue [a,b] plus [c] becomes [c,a,b], while
     * without flag it becomes [a,b,c].
     */
    public boolean queueCommands(Object[] commands, boolean flag) {
        if (commands == null || commands.length < 1) {
            return false;
        }
        // A String[] is also an Object[], so without this wrapping its Strings would reach the
        // String[] cast below and fail.
        if (commands instanceof String[]) {
            this.argBuffer[0] = commands;
            commands = this.argBuffer;
        }
        Object[] commands2 = null;
        // Takes everything out of the queue so it can be appended again after the new commands.
        if (flag && this.commands.size() > 0) {
            commands2 = new Object[this.commands.size()];
            for (int i = 0; i < commands2.length; i++) {
                commands2[i] = this.commands.poll();
            }
        }
        for (int i = 0; i < commands.length; i++) {
            String[] command = (String[]) commands[i];
            // A "scene" command gets an "effect 0" before it and a "fight" command gets an "effect
            // 2". Because "effect" ends a processCommands pass, the transition starts before the
            // scene or fight runs on a later pass.
            if (command[0].equals("scene")) {
                this.commands.offer(new String[] { 
                            "effect", String.valueOf(0) });
            }
            if (command[0].equals("fight")) {
                this.commands.offer(new String[] { 
                            "effect", String.valueOf(2) });
            }
            this.commands.offer(command);
        }
        // The commands that were waiting go back in their old order after the new ones.
        if (commands2 != null) {
            for (int i = 0; i < commands2.length; i++) {
                this.commands.offer((String[]) commands2[i]);
            }
            return true;
        }
        return true;
    }

    public void addActor(Sprite sprite) {
        this.stage.addSprite(sprite);
    }

    public void advanceStage() {
        this.stage.tryEncounter();
    }

    private boolean commandExecuted;
    /**
     * The tile's trigger commands go to the end of the queue, and the queue runs at once. The
     * result is true when that pass reached any command other than "if" handling or "end", which
     * can include commands that were already queued.
     */
    public boolean stepOn(int tileX, int tileY) {
        queueCommands(this.stage.queryTriggers(tileX, tileY),
                false);
        commandExecuted = false;
        processCommands();
        if (commandExecuted) {
            return true;
        }
        return false;
    }

    /**
     * Expected layout is command[1] id, [2] image, [3..4] x and y, [5..8] bytes, [9] a frame table key
     * registered in loadAssets, [10] sprite suffix, [11] a behaviour key, [12] and [14] eventVars
     * slots, and [13] a byte. Any parse or lookup error is printed and no sprite is added.
     */
    public void spawnSprite(String[] command) {
        try {
            int spriteId = Integer.parseInt(command[1]);
            String spriteImage = command[2];
            int x = Integer.parseInt(command[3]);
            int y = Integer.parseInt(command[4]);
            byte direction = (byte) Integer.parseInt(command[5]);
            byte mode = (byte) Integer.parseInt(command[6]);
            byte scaleIndex = (byte) Integer.parseInt(command[7]);
            byte phase = (byte) Integer.parseInt(command[8]);
            FrameTable animSet = ResourceRegistry.getFrameTable(command[9]);
            String layoutKey = "sprite_" + command[10];
            ActorBehavior behavior = ResourceRegistry.getBehavior(command[11]);
            ObjectQueue queue = (Integer.parseInt(command[12]) == -1 || eventVars[Integer
                    .parseInt(command[12])] == null) ? null
                    : (ObjectQueue) eventVars[Integer
                            .parseInt(command[12])];
            byte range = (byte) Integer.parseInt(command[13]);
            Object[] eventData = (Integer.parseInt(command[14]) == -1 || eventVars[Integer
                    .parseInt(command[14])] == null) ? null
                    : (Object[]) eventVars[Integer
                            .parseInt(command[14])];
            this.stage.loadedResources.addElement(layoutKey);
            ResourceRegistry.loadAnimSprite("/sprite.bin",
                    layoutKey, 16, 24);
            Sprite actor = new Sprite(spriteId,
                    spriteImage, x, y, direction, mode,
                    scaleIndex, phase, animSet, layoutKey,
                    behavior, queue, range, eventData);
            actor.setTileData(this.stage.cols, this.stage.rows,
                    this.stage.overlayData);
            this.stage.addSprite(actor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Levels 0 and 1 centre the effect on sprite 0's tile and do nothing if that sprite is
     * missing. The centre is offset + map*16 + 8, e.g. offsetX -32 and mapX 5 give 56. Levels 2
     * and 3 start at (0,0), level 4 at (30,0), and any other level starts nothing.
     */
    public void showEffect(int level) {
        if (level == 0 || level == 1) {
            Sprite focus = null;
            if (this.stage != null) {
                focus = this.stage.findSprite(0);
            }
            if (focus != null) {
                int tileSize = 16;
                int focusX = this.stage.offsetX
                            + focus.mapX * tileSize + tileSize / 2;
                int focusY = this.stage.offsetY
                            + focus.mapY * tileSize + tileSize / 2;
                this.effects.start(level, focusX, focusY);
            }
        }
        if (level == 2 || level == 3) {
            this.effects.start(level, 0, 0);
        }
        if (level == 4) {
            this.effects.start(level, 30, 0);
        }
    }

    /**
     * Layout: [1] mapId, [2] mapVariant, [3] record index in /mapdata.bin, [4] enemy count n,
     * [5..4+n] enemy ids. For example "fight,1,0,3,2,10,11" enlists the party, then enemies 10 and
     * 11.
     */
    public void startFight(String[] command) {
        this.mapId = Integer.parseInt(command[1]);
        this.mapVariant = Integer.parseInt(command[2]);
        this.battle.mapName = this.stage.mapPicName;
        ResourceUtil.openResource("/mapdata.bin", Integer.parseInt(command[3]));
        this.battle.loadMap(ResourceUtil.input);
        // The shared input is dropped once loadMap has read it, as with every other resource read
        // here.
        ResourceUtil.input = null;
        for (int i = 0; i < this.players.size(); i++) {
            Fighter player = (Fighter) this.players.elementAt(i);
            // Each party member's pose is reset to 0 before being enlisted, so party members are
            // added before any enemy.
            player.pose = 0;
            this.battle.enlistFighter(player);
        }
        int num = Integer.parseInt(command[4]);
        for (int i = 0; i < num; i++) {
            this.battle.enlistFighter(new Fighter(
                    Integer.parseInt(command[i + 5]), true));
        }
        // The battle state is entered with a 15-frame delay, so the queue stays paused for that
        // many updates.
        this.delayFrames = 15;
        switchState(STATE_FIGHT, 0);
    }

    /**
     * command[1] of 0 selects buying and fills the list from the item ids in [2] onward, setting
     * each entry's rank to 2. Any other value selects selling and leaves the item list as it was.
     */
    public void openShop(String[] command) {
        if (Integer.parseInt(command[1]) == 0) {
            ShopScreen.buying = true;
            this.shop.items.removeAllElements();
            for (int i = 2; i < command.length; i++) {
                ItemEntry item = ResourceRegistry
                        .getItemDef(Integer.parseInt(command[i]));
                item.rank = 2;
                this.shop.items.addElement(item);
            }
        } else {
            ShopScreen.buying = false;
        }
        switchState(STATE_SHOP, 0);
    }

    public void loadAssets() {
        try {
            setProgress(true, 30);
            // The frame tables and behaviours are registered under the keys that spawnSprite and
            // "control" look up, so this has to happen before any such command runs.
            ResourceRegistry.registerFrameTable("1*1*1", new FrameTable(
                    "1*1*1"));
            ResourceRegistry.registerFrameTable("4*1*1", new FrameTable(
                    "4*1*1"));
            ResourceRegistry.registerFrameTable("4*2*2", new FrameTable(
                    "4*2*2"));
            ResourceRegistry.registerFrameTable("4*2*3", new FrameTable(
                    "4*2*3"));
            ResourceRegistry.registerFrameTable("4*2*4", new FrameTable(
                    "4*2*4"));
            ResourceRegistry.registerBehavior("still",
                    new ActorBehavior(this));
            ResourceRegistry.registerBehavior("manual",
                    new PlayerBehavior(this));
            ResourceRegistry.registerBehavior("auto", new Wanderer(
                    this));
            ResourceRegistry.registerBehavior("serial",
                    new ScriptBehavior(this));
            setProgress(true, 35);
            try {
                // Errors in /set.prm are swallowed by this inner try, so a missing or short file
                // leaves the remaining settings at their previous values and loading goes on.
                ResourceUtil.openResource("/set.prm", -1);
                // The outer loop is the column, so the read fills offsets[1][0], [2][0], [3][0],
                // then the same rows for column 1.
                for (int i = 0; i < 2; i++) {
                	for (int j = 1; j < 4; j++) {
                		ResourceUtil.offsets[j][i] = ResourceUtil.input
                        .readUnsignedByte();
                	}
                }
                ResourceUtil.frameDelay = ResourceUtil.input
                        .readUnsignedByte();
                ResourceUtil.stepCount = ResourceUtil.input
                        .readUnsignedByte();
                savedParamP = ResourceUtil.input.readUnsignedByte();
                savedParamW = ResourceUtil.input.readUnsignedByte();
                savedParamX = ResourceUtil.input.readUnsignedByte();
                ResourceUtil.defaultLimit = ResourceUtil.input
                        .readUnsignedByte();
                for (int i = 0; i < 5; i++) {
                    ResourceUtil.itemNames[i] = ResourceUtil.input.readUTF();
                }
                ResourceUtil.layoutKey = ResourceUtil.input.readUTF();
                // Here the 3x3 colour table is read from unsigned bytes, while saveGame and
                // loadGame store the same entries as ints.
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        ResourceUtil.colorScheme[i][j] = ResourceUtil.input
                                .readUnsignedByte();
                    }
                }
                ResourceUtil.COLOR_LIGHT = ResourceUtil.input.readInt();
                ResourceUtil.COLOR_YELLOW = ResourceUtil.input.readInt();
                ResourceUtil.COLOR_BROWN = ResourceUtil.input.readInt();
            } catch (Exception e) {
            }
            ResourceUtil.input = null;
            inventory.initMenus();
            // Each binary resource is opened, read by the registry, released, and followed by a
            // garbage collection before the next one, with the loading progress rising from 35 to
            // 60.
            ResourceUtil.openResource("/event.bin", -1);
            ResourceRegistry.readFlagTable(ResourceUtil.input);
            ResourceUtil.input = null;
            System.gc();
            setProgress(true, 40);
            ResourceUtil.openResource("/property.bin", -1);
            ResourceRegistry.readGroups(ResourceUtil.input);
            ResourceUtil.input = null;
            System.gc();
            setProgress(true, 50);
            ResourceUtil.openResource("/item.bin", -1);
            ResourceRegistry.readItemDefs(ResourceUtil.input);
            ResourceUtil.input = null;
            System.gc();
            setProgress(true, 60);
            ResourceRegistry.loadAnimSprite("/system.bin",
                    "system_10", 12, 12);
            setProgress(true, 65);
            ResourceRegistry.loadAnimSprite("/system.bin",
                    "system_11", 8, 12);
            ResourceRegistry.loadSpriteDefault(
                    "/system.bin", "system_12");
            ResourceRegistry.loadSpriteDefault(
                    "/system.bin", "system_13");
            ResourceRegistry.loadSpriteDefault(
                    "/system.bin", "system_14");
            ResourceRegistry.loadSpriteDefault(
                    "/system.bin", "system_15");
            ResourceRegistry.loadSprite("/system.bin",
                    "system_16", 3);
            ResourceRegistry.loadSpriteDefault(
                    "/system.bin", "system_1");
            ResourceRegistry.loadSpriteDefault(
                    "/system.bin", "system_8");
            ResourceRegistry.loadSpriteDefault(
                    "/system.bin", "system_9");
            ResourceRegistry.loadSprite("/system.bin",
                    "system_5", 11);
            setProgress(false, 0);
            // The first run switches to state 0 with argument 0 and sets logosShown. Later runs
            // pass argument 1.
            if (this.host.logosShown) {
			switchState(STATE_TITLE, MenuView.VIEW_TITLE);
		} else {
			switchState(STATE_TITLE, MenuView.VIEW_SPLASH);
			this.host.logosShown = true;
		}
        } catch (Exception ex) {
            System.out.println(new StringBuffer("cmdInitialize ")
                    .append(ex).toString());
        }
    }

    /**
     * Puts magicSlot into the first zero entry of skills for the first player with that id. A
     * zero entry counts as free, and if none is free nothing changes.
     */
    public void setPlayerSlot(int characterId, int magicSlot) {
        for (int i = 0; i < this.players.size(); i++) {
            Fighter partyMember = (Fighter) this.players.elementAt(i);
            if (partyMember.fighterId == characterId) {
                for (int k = 0; k < partyMember.skills.length; k++) {
                    if (partyMember.skills[k] == 0) {
                        partyMember.skills[k] = (short) magicSlot;
                        break;
                    }
                }

                // The search stops at the first player with the id, even when that player has no
                // free slot.
                break;
            }
        }

    }

    /**
     * The read order must mirror the write order in saveGame exactly. A four-byte placeholder
     * record is shorter than the colour block, so reading it throws and the method returns false.
     * The store is closed on every path.
     */
    public boolean loadGame(int slot) {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("record", false);
            ByteArrayInputStream bytein = new ByteArrayInputStream(record
                    .getRecord(slot));
            DataInputStream dataIn = new DataInputStream(bytein);
            // The colours are written into ResourceUtil before the party count is checked, so a
            // false return or a later error can leave them already replaced.
            for (int i = 0; i < ResourceUtil.colorScheme.length; i++) {
                ResourceUtil.colorScheme[i][0] = dataIn.readInt();
                ResourceUtil.colorScheme[i][1] = dataIn.readInt();
                ResourceUtil.colorScheme[i][2] = dataIn.readInt();
            }
            int partySize = dataIn.readInt();
            // A party size of zero or less closes the store and returns false without touching the
            // party, flags or scene.
            if (partySize > 0) {
                System.gc();
                this.players.removeAllElements();
                for (int i = 0; i < partySize; i++) {
                    Fighter invitedFighter = new Fighter(dataIn.readInt(), false);
                    invitedFighter.load(dataIn);
                    this.players.addElement(invitedFighter);
                }
                ResourceRegistry.readFlags(dataIn);
                ResourceRegistry.readItemStates(dataIn);
                this.money = dataIn.readInt();
                ResourceUtil.layoutKey = dataIn.readUTF();
                this.currentSprite = dataIn.readUTF();
                this.playerSpeed = dataIn.readByte();
                int sceneId = dataIn.readInt();
                int sceneX = dataIn.readInt();
                int sceneY = dataIn.readInt();
                int sceneDirection = dataIn.readInt();
                int encounterCooldown = dataIn.readInt();
                bytein.close();
                record.closeRecordStore();
                System.gc();
                // The running screen is disabled before the saved scene is loaded; switchState
                // later moves to the map.
                if (this.activeStateIndex != -1) {
                    this.states[this.activeStateIndex].setEnabled(false, 0);
                }
                // The four saved ints are passed in the order they were written: scene, x, y, then
                // the value saved from direction.
                setScene(sceneId, sceneX, sceneY,
                        sceneDirection);
                System.gc();
                switchState(STATE_MAP, 0);
                // This is set after setScene and switchState, so the saved cooldown replaces
                // whatever value they leave.
                this.stage.encounterCooldown = encounterCooldown;
                return true;
            }
            record.closeRecordStore();
            return false;
        } catch (Exception ex) {
            closeStore(record);
            // A failed load leaves the encounter cooldown at zero.
            this.stage.encounterCooldown = 0;
            System.out.println(new StringBuffer("load game=").append(ex)
                    .toString());
            return false;
        }
    }

	/**
	 * Refused unless the stage is flagged or forceExport is set. Returns false when writing the
	 * record fails, after closing the store.
	 */
	public boolean saveGame(int slot, boolean forceExport) {
        // Sprite 0 is the hero whose tile is checked and whose position is saved.
        Sprite hero = this.stage.findSprite(0);
        if (!this.stage.flagged && !forceExport) {
            return false;
        }
        // saving is refused while the hero stands on one of these tiles
        for (int i = 0; i < this.stage.spawnPoints.length / 2; i++) {
            if (hero.mapX == this.stage.spawnPoints[i * 2]
                    && hero.mapY == this.stage.spawnPoints[i * 2 + 1]) {
                return false;
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        RecordStore record = null;
        try {
            // The store is created if it does not exist yet.
            record = RecordStore.openRecordStore("record", true);
            // The write order below must match the read order in loadGame field for field.
            for (int i = 0; i < ResourceUtil.colorScheme.length; i++) {
                dos.writeInt(ResourceUtil.colorScheme[i][0]);
                dos.writeInt(ResourceUtil.colorScheme[i][1]);
                dos.writeInt(ResourceUtil.colorScheme[i][2]);
            }
            dos.writeInt(this.players.size());
            for (int i = 0; i < this.players.size(); i++) {
                Fighter invitedFighter = (Fighter) this.players.elementAt(i);
                dos.writeInt(invitedFighter.fighterId);
                invitedFighter.save(dos);
            }
            ResourceRegistry.writeFlags(dos);
            ResourceRegistry.writeItemStates(dos);
            dos.writeInt(this.money);
            dos.writeUTF(ResourceUtil.layoutKey);
            dos.writeUTF(this.currentSprite);
            dos.writeByte(this.playerSpeed);
            dos.writeInt(this.stage.sceneId);
            dos.writeInt(hero.mapX);
            dos.writeInt(hero.mapY);
            dos.writeInt(hero.direction);
            dos.writeInt(this.stage.encounterCooldown);
            // a fresh store gets all three slots, the unused ones as placeholders
            if (record.getNumRecords() <= 2) {
                // Record ids start at 1, so saving slot 2 into an empty store adds a placeholder
                // as record 1, the data as record 2 and a placeholder as record 3.
                for (int i = 1; i < 4; i++) {
                    if (i == slot) {
                        record.addRecord(bos.toByteArray(), 0, bos
                                .toByteArray().length);
                    } else {
                        record.addRecord(new byte[] { 
                                    0, 0, 0, 0 }, 0, 4);
                    }
                }

            } else {
                // Otherwise the record with id slot is overwritten, so slot has to be between 1
                // and 3.
                record.setRecord(slot, bos.toByteArray(), 0, bos
                        .toByteArray().length);
            }
            bos.close();
            record.closeRecordStore();
        } catch (Exception ex) {
            closeStore(record);
            return false;
        }
        return true;
    }

    /** Closes a store that an exception left open; one that is already closed is left as it is. */
    private static void closeStore(RecordStore record) {
        try {
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads record stageId of /scene.bin into the map. Any commands the scene carries in extras
     * are queued ahead of those already waiting, so they run first. On an error the message is
     * printed and the loading indicator is left on.
     */
    public void setScene(int stageId, int activateSprite, int activateSpriteX,
            int activateSpriteY) {
        try {
            setProgress(true, 70);
            ResourceUtil.openResource("/scene.bin", stageId);
            this.stage.loadScene(ResourceUtil.input, stageId, activateSprite,
                    activateSpriteX, activateSpriteY);
            this.sceneLoaded = false;
            if (this.stage.extras != null) {
                queueCommands(this.stage.extras, true);
            }
            ResourceUtil.input = null;
            KeyState.clearKeys();
            setProgress(false, 0);
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer("cmdSetScene:").append(e)
                    .toString());
            e.printStackTrace();
        }
    }

    /**
     * currentState briefly names the target while the old screen's setEnabled(false) runs. The
     * target gets the argument both as flags and in setEnabled(true), and the loading indicator
     * shows only when the target's visible field is true.
     */
    public void switchState(int stateId, int argument) {
        if (this.activeStateIndex != -1) {
            this.currentState = stateId;
            this.states[this.activeStateIndex].setEnabled(false, argument);
        }
        System.gc();
        setProgress(this.states[stateId].visible, 70);
        this.states[stateId].flags = argument;
        this.states[stateId].setEnabled(true, argument);
        // This test reads activeStateIndex before it is updated, so it catches a move from battle
        // to map and starts effect 3.
        if (this.activeStateIndex == STATE_FIGHT && stateId == STATE_MAP) {
            showEffect(3);
        }
        this.activeStateIndex = stateId;
        this.currentState = -1;
        KeyState.clearKeys();
        setProgress(false, 0);
    }

    /**
     * A value of 0 or more is passed to addStat as the new stat 3 or stat 5, and a hit-point value
     * also clears depleted. A value of -1 uses getStat(2,3) or getStat(4,3) instead, and any other
     * negative value leaves the stat alone. For example "state,-1,10" does the -1 case for hit
     * points and passes 10 for stat 5.
     */
    public void setPlayerState(int hpArg, int mpArg) {
        for (int i = 0; i < this.players.size(); i++) {
            Fighter partyMember = (Fighter) this.players.elementAt(i);
            if (hpArg >= 0) {
                partyMember.addStat(3, 0, hpArg, true);
                if (hpArg >= 0) {
                    partyMember.depleted = false;
                } else {
                    partyMember.depleted = true;
                }
            }
            if (hpArg == -1) {
                partyMember.addStat(3, 0, partyMember
                        .getStat(2, 3), true);
                partyMember.depleted = false;
            }
            if (mpArg >= 0) {
                partyMember.addStat(5, 0, mpArg, true);
            }
            if (mpArg == -1) {
                partyMember.addStat(5, 0, partyMember
                        .getStat(4, 3), true);
            }
        }
    }

    public void showMessage(int spriteId, String msg, String choices,
            boolean fullScreen) {
        // A negative sprite id or an unknown sprite shows the message
        // without a name.
        Sprite sprite = this.stage.findSprite(spriteId);
        String name;
        if (sprite == null) {
            name = null;
        } else {
            name = spriteId >= 0 ? sprite.text : null;
        }
        this.messages.open(name, msg, choices, fullScreen);
        // This flag holds only until update recomputes it from messagePending.
        this.messageShown = true;
    }

    public void processCommands() {
        // Commands that end in continue run right away. Commands that reach the break at the end
        // of the chain stop this pass, and the rest of the queue waits for a later update with no
        // message and no delay.
        while (this.commands.size() >= 1) {
            String[] command = (String[]) this.commands.poll();
            if (command[0].equals("if")) {
                int nest = 1;
                // A true condition lets the "if" itself fall through the chain to the
                // unknown-command branch, so the body runs next.
                if (!this.cond.evaluate(command[1])) {
                    // skip to the matching "end"
                    String[] t;
                    // Nested ifs raise the count and each end lowers it. With A false, [if A, if
                    // B, x, end, y, end, z] drops everything up to the second end, and z runs
                    // next.
                    do {
                        t = (String[]) this.commands.poll();
                        if (t[0].equals("if")) {
                            nest++;
                        }
                        if (t[0].equals("end")) {
                            nest--;
                        }
                    } while (t != null && nest != 0);
					continue;
                }
            }
            // An "end" that closes a true branch is dropped here and is not counted as executed.
            if (command[0].equals("end")) {
				continue;
			}
            // Every command past this point counts for stepOn, including unknown ones.
            this.commandExecuted = true;
            if (command[0].equals("halt")) {
                this.commands.clear();
                break;
            } else if (command[0].equals("setAnimation")
                    || command[0].equals("sanimation")) {
                // The key is stored even when no frame table is registered under it, and saveGame
                // writes it out.
                ResourceUtil.layoutKey = command[1];
                FrameTable pas = ResourceRegistry
                        .getFrameTable(ResourceUtil.layoutKey);
                if (pas != null) {
                    this.stage.findSprite(0).setRenderer(pas);
                }
                continue;
            } else if (command[0].equals("say")) {
                // A bad sprite id only prints the command, and the pass still stops here.
                try {
                    showMessage(Integer.parseInt(command[1]), command[2], null,
                            false);
                } catch (Exception e) {
                    System.out.println(new StringBuffer("say:")
                            .append(command[1]).append(" ").append(
                                    command[2]).toString());
                }
                break;
            } else if (command[0].equals("choose")) {
                // command[3] holds the choices text for the message box.
                showMessage(Integer.parseInt(command[1]), command[2],
                        command[3], false);
                break;
            } else if (command[0].equals("info")) {
                showMessage(-1, command[1], null, true);
                break;
            } else if (command[0].equals("fight")) {
                startFight(command);
                break;
            } else if (command[0].equals("trigger")) {
                // The flag's commands are appended after everything already queued.
                queueCommands(ResourceRegistry.cycleFlagOptions(Integer
                        .parseInt(command[1])), false);
                continue;
            } else if (command[0].equals("cevent")) {
                // The table from command[2] is split on '/' and ','; spawnSprite reads such a slot
                // through its last field.
                eventVars[Integer.parseInt(command[1])] = ResourceUtil
                        .splitTable(command[2], '/', ',');
                continue;
            } else if (command[0].equals("item")) {
                ResourceRegistry.addItemProgress(Integer.parseInt(command[1]),
                        Integer.parseInt(command[2]));
                continue;
            } else if (command[0].equals("money")) {
                this.money += Integer.parseInt(command[1]);
                continue;
            } else if (command[0].equals("backward")) {
                this.stage.findSprite(Integer.parseInt(command[1]))
                        .turnBack();
                break;
            } else if (command[0].equals("map")) {
                this.stage.setTile(Integer.parseInt(command[1]), Integer
                        .parseInt(command[2]), Integer.parseInt(command[3]),
                        Integer.parseInt(command[4]));
                continue;
            } else if (command[0].equals("cserial")) {
                // The queue built here is what spawnSprite's queue field and "sserial" expect in a
                // slot.
                eventVars[Integer.parseInt(command[1])] = new ObjectQueue(ResourceUtil
                        .splitTable(command[2], '/', ','));
                continue;
            } else if (command[0].equals("sserial")) {
                // With no continue, this command and "pcenter" end the pass through the break
                // after the chain.
                this.stage.findSprite(Integer.parseInt(command[1]))
                        .setQueue(
                                (ObjectQueue) this.eventVars[Integer
                                        .parseInt(command[2])]);
            } else if (command[0].equals("scenter")) {
                this.stage.setFollowTarget(this.stage.findSprite(Integer
                        .parseInt(command[1])));
                continue;
            } else if (command[0].equals("pcenter")) {
                int partyX = Integer.parseInt(command[1]);
                int partyY = Integer.parseInt(command[2]);
                int partyDirect = Integer.parseInt(command[3]);
                // Tile coordinates become pixels at x*16+8 and y*16+12, e.g. tile (3,4) gives
                // (56,60).
                this.stage.scrollTo(partyX * 16 + 8, partyY * 16 + 12,
                        partyDirect);
            } else if (command[0].equals("csprite")) {
                spawnSprite(command);
                continue;
            } else if (command[0].equals("dsprite")) {
                this.stage.removeSprite(Integer.parseInt(command[1]));
                continue;
            } else if (command[0].equals("control")) {
                this.stage.findSprite(Integer.parseInt(command[1]))
                        .setBehavior(ResourceRegistry.getBehavior(command[2]));
                continue;
            } else if (command[0].equals("msprite")) {
                int spriteId = Integer.parseInt(command[1]);
                int x = Integer.parseInt(command[2]);
                int y = Integer.parseInt(command[3]);
                byte direction = (byte) Integer.parseInt(command[4]);
                this.stage.findSprite(spriteId).moveTo(x, y, direction); 
                continue;
            } else if (command[0].equals("aplayer")) {
                // New party members are appended, so they fight and save after those already in
                // the party.
                this.players.addElement(new Fighter(Integer
                        .parseInt(command[1]), false));
                continue;
            } else if (command[0].equals("dplayer")) {
                int playerId = Integer.parseInt(command[1]);
                // Only the first party member with the id is removed.
                for (int i = 0; i < this.players.size(); i++) {
                    if (((Fighter) this.players.elementAt(i)).fighterId == playerId) {
                        this.players.removeElementAt(i);
                        break;
                    }
                }
                continue;
            } else if (command[0].equals("splayer")) {
                this.currentSprite = "sprite_" + command[1];
                this.stage.setSpriteImage(this.currentSprite);
                continue;
            } else if (command[0].equals("state")) {
                setPlayerState(Integer.parseInt(command[1]), Integer
                        .parseInt(command[2]));
                continue;
            } else if (command[0].equals("init")) {
                // Ends the pass afterwards, so commands queued behind "init" wait for a later
                // update.
                loadAssets();
            } else if (command[0].equals("stage")) {
                this.host.baseScreen.stopSound(true);
                switchState(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                // Only state 0 with argument 2 stops the pass; every other switch lets the queue
                // go on.
                if (Integer.parseInt(command[1]) != 0
                        || Integer.parseInt(command[2]) != 2) {
					continue;
				} else {
					break;
				}
            } else if (command[0].equals("scene")) {
                // queueCommands has already put an "effect 0" ahead of this command.
                setScene(Integer.parseInt(command[1]), Integer
                        .parseInt(command[2]), Integer.parseInt(command[3]),
                        Integer.parseInt(command[4]));
                continue;
            } else if (command[0].equals("effect")) {
                showEffect(Integer.parseInt(command[1]));
                break;
            } else if (command[0].equals("save")) {
                // Both save and load use slot 1, and save ignores the stage's flagged check.
                saveGame(1, true);
                continue;
            } else if (command[0].equals("load")) {
                loadGame(1);
                continue;
            } else if (command[0].equals("reset")) {
                this.host.restartGame();
            } else if (command[0].equals("shop")) {
                openShop(command);
            } else if (command[0].equals("magic")) {
                setPlayerSlot(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                continue;
            } else if (command[0].equals("equip")) {
                Fighter dude = null;
                // command[1] is the item and command[2] the player id; the item's progress is
                // raised by one and the item equipped only when such a player exists.
                int playerId = Integer.parseInt(command[2]);
                for (int i = 0; i < this.players.size(); i++) {
                    if (((Fighter) this.players.elementAt(i)).fighterId == playerId) {
                        dude = (Fighter) this.players.elementAt(i);
                        break;
                    }
                }

                if (dude != null) {
                    ResourceRegistry.addItemProgress(Integer.parseInt(command[1]), 1);
                    dude.equip(ResourceRegistry
                            .getItemDef(Integer.parseInt(command[1])), true);
                }
                continue;
            } else if (command[0].equals("playsound")) {
                this.host.baseScreen.playSound(Integer.parseInt(command[1]), Integer
                        .parseInt(command[2]));
                continue;
            } else if (command[0].equals("stopsound")) {
                this.host.baseScreen.stopSound(true);
                continue;
            } else if (command[0].equals("setSprite")) {
                // A nonzero command[2] hides the sprite, and zero shows it.
                this.stage.setSpriteHidden(Integer.parseInt(command[1]), Integer
                        .parseInt(command[2]) != 0);
                continue;
            } else if (command[0].equals("setcolor")) {
                // command[1] picks the colour table row and commands [2] to [4] fill its three
                // entries.
                ResourceUtil.colorScheme[Integer.parseInt(command[1])][0] = Integer
                        .parseInt(command[2]);
                ResourceUtil.colorScheme[Integer.parseInt(command[1])][1] = Integer
                        .parseInt(command[3]);
                ResourceUtil.colorScheme[Integer.parseInt(command[1])][2] = Integer
                        .parseInt(command[4]);
                continue;
            } else if (command[0].equals("delay")) {
                // The pass stops here. With "delay,10", update counts down and runs the queue
                // again on the tenth update after this.
                this.delayFrames = Integer.parseInt(command[1]);
            } else {
                // unknown commands are skipped
                continue;
            }
            break;
        }
    }

    public void stopStage() {
        this.host.baseScreen.stopSound(true);
        this.host.quit();
    }

    public void render(Graphics g) {
        g.setFont(GameData.font);
        // Drawing is clipped to a 132 by 176 area. Enabled screens are painted in index order, so
        // the map is drawn over the others, and effects and then messages go on top.
        g.setClip(0, 0, 132, 176);
        for (int i = 0; i < this.states.length; i++) {
            if (this.states[i] != null && this.states[i].isEnabled()) {
                this.states[i].paint(g);
            }
        }
        this.effects.render(g);
        this.messages.render(g);
    }

    public void resetScene() {
        this.stage.resetEncounterCooldown();
    }

    public void setProgress(boolean c, int state) {
        this.host.setLoading(c, state);
    }

    /**
     * A sprite with non-empty userData triggers and keeps the guard set until update next runs the
     * queue. A missing sprite or one with no data releases the guard at once.
     */
    public void triggerEvent(int spriteId, int facing) {
        if (this.eventTriggered) {
			return;
		}
        this.eventTriggered = true;
        Sprite sprite = this.stage.findSprite(spriteId);
        if (sprite != null && sprite.userData != null
                && sprite.userData.length > 0) {
            sprite.trigger(facing);
        } else {
            this.eventTriggered = false;
        }
    }

    public void update() {
        this.frameCounter++;
        if (this.money > 999999) {
			this.money = 999999;
		}
        if (this.money < 0) {
			this.money = 0;
		}
        // messagePending alone decides whether the queue may run this frame.
        this.messageShown = this.messagePending > 0;
        if (this.delayFrames > 0) {
			this.delayFrames--;
		}
        // Resetting the guard here lets one new triggerEvent start once the queue can run again.
        if (!this.messageShown && this.delayFrames == 0
                && this.commands.size() > 0) {
            this.eventTriggered = false;
			processCommands();
        }
        // These two checks change the sprites flag only when the held state flips, not on every
        // frame.
        if (this.buttonHeld > 0 && !this.sceneLoaded) {
            this.stage.setSpritesFlag(false);
            this.sceneLoaded = true;
        }
        if (this.buttonHeld == 0 && this.sceneLoaded) {
            this.stage.setSpritesFlag(true);
            this.sceneLoaded = false;
        }
        // Enabled screens update in index order, then effects and then the message box.
        for (int i = 0; i < this.states.length; i++) {
            if (this.states[i] != null && this.states[i].isEnabled()) {
                this.states[i].update();
            }
        }
        this.effects.update();
        this.messages.update();
        if (this.frameCounter >= 150) {
            System.gc();
            this.frameCounter = 0;
        }
    }

    private ObjectQueue triggers;
}
