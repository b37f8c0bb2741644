/*
 * Loads one stage map from a binary stream and draws it. The constructor reads a header (tile
 * sheet names, per-layer animation tables, size, team entries, sound name). loadLayers then builds
 * three TiledLayers of 16-pixel tiles plus per-tile flags. parseScript decodes an opcode stream
 * into zones, events and actions. All three read the one shared stream, in that order. Parsing
 * keeps state between opcodes: each action is built into pendingAction, collected in six banks of
 * slot lists, and attached to the current event and zone. paint advances tile animations, sorts
 * the three sprite groups by y and draws them between the layers. The static helpers drive music
 * through TitleScreen, and loadScript decodes a standalone event file with the same action
 * opcodes.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class StageMap {
    
    /**
     * Map size in tiles. pixelWidth and pixelHeight are set in loadLayers as tiles times 16, so 20
     * by 15 tiles gives 320 by 240 pixels.
     */
    public int mapWidth, mapHeight, pixelWidth, pixelHeight;
    /**
     * Tile sheet file names under /images/. loadLayers uses entries 0, 1 and 2 for the base,
     * middle and top layers, so fewer than three names makes layer loading fail.
     */
    public String tileImageNames[];
    /**
     * Zones stored by script opcode 101, in the order they appear in the data.
     */
    public Vector sections = new java.util.Vector();
    /**
     * Both are indexed [row][column]. tileFlags gets one byte per tile from the stream, while
     * tileMarks is only allocated and starts as all zeros.
     */
    public byte tileFlags[][], tileMarks[][];
    // each row: frames 0-3, frame delay, delay counter, current frame index
    public byte baseLayerAnimations[][], midLayerAnimations[][], topLayerAnimations[][];
    
    /**
     * Sprite groups drawn between the tile layers. addSprite picks the group and paint re-sorts
     * each group by y on every call.
     */
    public java.util.Vector lowerSprites = new Vector(), middleSprites = new Vector(), upperSprites = new Vector();
    /**
     * Parallel arrays with one entry per team triple read in the constructor. They stay null when
     * the team count read is zero or below.
     */
    public int teamIds[], teamWeights[], teamConditions[];
    public int stepLimitBase, stepLimitRange;
    
    /**
     * Static, so every StageMap shares them and loading a new map replaces soundName; fadeOutSound
     * resets eventMusic to an empty string.
     */
    public static String eventMusic, soundName;
    public int stageId;
    /**
     * Read from the map header, right after the three animation tables.
     */
    public byte drawLayer;
    public byte zoneFlags[];
    
    public TiledLayer baseLayer;
    public TiledLayer midLayer;
    public TiledLayer topLayer;
    public Image baseTiles, midTiles, topTiles;
    /**
     * Parse state for parseScript: the zone, event and action currently being built, which later
     * opcodes attach to their parents.
     */
    public Zone currentSection;
    public MapEvent currentScript;
    public Action pendingAction;
    /**
     * Started by opcode 103 and filled with ChoiceItem entries by opcode 107; message actions and
     * events created afterwards receive it.
     */
    public Vector actionList;
    /**
     * Six banks of ten action lists, addressed by a slot index from the script, so an index
     * outside 0 to 9 throws and ends parsing. Banks A to C feed battles and event handlers, and D
     * to F feed choice actions.
     */
    public Vector[] slotsA = new Vector[10];
    public Vector[] slotsB = new Vector[10];
    public Vector[] slotsC = new Vector[10];
    public Vector[] slotsD = new Vector[10];
    public Vector[] slotsE = new Vector[10];
    public Vector[] slotsF = new Vector[10];
    /**
     * Item list started by opcode 108 and filled by 122 and 123 from the game pack; dialog actions
     * receive it.
     */
    public Vector pendingList = null;
    
    /**
     * n is stored as stageId. The shared GameController text stream must already sit at the start
     * of this map's data; the constructor consumes the rest of it and closes it.
     */
    public StageMap(final int n) {
        new Vector();
        // PNG signature and IEND chunk bytes, not used here
        final byte[] array = {-119, 80, 78, 71, 13, 10, 26, 10};
        final byte[] array2 = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // Reading continues on this one stream in loadLayers and parseScript, so the header,
        // layers and script must be read in exactly this order.
        final DataInputStream stream = GameController.instance.textStream;
        try {
            this.stageId = n;
            // A leading string is read and discarded to keep the stream aligned.
            stream.readUTF();
            this.tileImageNames = new String[stream.readInt()];
            for (int i = 0; i < this.tileImageNames.length; ++i) {
                this.tileImageNames[i] = stream.readUTF();
            }
            // The row count is a signed byte, so a layer holds at most 127 animated tiles. Only
            // the first five bytes of each row come from the stream, leaving the counter and frame
            // index at 0.
            this.baseLayerAnimations = new byte[stream.readByte()][7];
            for (int i = 0; i < this.baseLayerAnimations.length; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.baseLayerAnimations[i][j] = stream.readByte();
                }
            }
            this.midLayerAnimations = new byte[stream.readByte()][7];
            for (int i = 0; i < this.midLayerAnimations.length; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.midLayerAnimations[i][j] = stream.readByte();
                }
            }
            this.topLayerAnimations = new byte[stream.readByte()][7];
            for (int i = 0; i < this.topLayerAnimations.length; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.topLayerAnimations[i][j] = stream.readByte();
                }
            }
            this.drawLayer = stream.readByte();
            this.mapWidth = stream.readInt();
            this.mapHeight = stream.readInt();
            // An int between the size and the team data is read and discarded.
            stream.readInt();
            final int teamCount = stream.readInt();
            // The step limit's base and range are only present when there is at least one team;
            // with zero teams they are not read and stepLimitBase, stepLimitRange stay 0.
            if (teamCount > 0) {
                this.teamIds = new int[teamCount];
                this.teamWeights = new int[teamCount];
                this.teamConditions = new int[teamCount];
                for (int k = 0; k < teamCount; ++k) {
                    this.teamIds[k] = stream.readInt();
                    this.teamWeights[k] = stream.readInt();
                    this.teamConditions[k] = stream.readInt();
                }
                this.stepLimitBase = stream.readInt();
                this.stepLimitRange = stream.readInt();
            }
            // Read whether or not teams exist. If an earlier read throws, the catch skips the rest
            // of the header, but layer and script loading still go on from wherever the stream
            // stopped.
            StageMap.soundName = stream.readUTF();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.loadLayers(stream);
        this.parseScript(stream);
        // After this close the shared stream has been used up by this map and must not be read
        // again.
        try {
            stream.close();
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Starts the current map's sound from /sound/, passing a loop count of -1 through unchanged.
     */
    public static void playSound() {
        playSoundFile("/sound/", StageMap.soundName, -1);
    }
    
    /**
     * Does nothing while a player already exists, so a running track is never replaced and callers
     * must stop or fade it first. The loop count is stored before playMusic is called so that call
     * can read it.
     */
    public static void playSoundFile(final String folder, final String fileName, final int loopCount) {
        if (TitleScreen.musicPlayer == null) {
            TitleScreen.loopCount = loopCount;
            TitleScreen.playMusic(folder + fileName);
        }
    }
    
    public static void stopSound() {
        TitleScreen.stopMusic();
    }
    
    /**
     * b selects a gradual fade: n steps of volume minus 10, one second apart, so n = 3 takes three
     * seconds and lowers the volume by 30 before stopping. The calling thread sleeps throughout,
     * and with b false or n at 0 the music stops at once.
     */
    public static void fadeOutSound(final boolean b, final int n) {
        StageMap.eventMusic = "";
        if (TitleScreen.musicPlayer != null) {
            // Saved so the volume field holds the pre-fade level again once the music has stopped.
            final int n2 = TitleScreen.volume;
            if (b) {
                for (int i = 0; i < n; ++i) {
                    TitleScreen.adjustVolume(-10);
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                TitleScreen.volume = n2;
            }
            TitleScreen.stopMusic();
        }
    }
    
    /**
     * Row layout per animated tile: frames in bytes 0 to 3, delay in 4, counter in 5, current
     * frame index in 6. Each call either bumps the counter or, once it reaches the delay, shows
     * the next frame.
     */
    private void updateAnimations() {
        for (int i = 0; i < this.baseLayerAnimations.length; ++i) {
            // With delay 2 the frame changes on every third call (counter 0, 1, 2, then switch);
            // with delay 0 it changes on every call.
            if (this.baseLayerAnimations[i][5] >= this.baseLayerAnimations[i][4]) {
                this.baseLayerAnimations[i][5] = 0;
                // Animated tile -(i+1) is the one created for row i in loadLayers, because
                // createAnimatedTile hands out -1, -2 and so on in order; byte 6 picks which of
                // the four stored frames to show.
                this.baseLayer.setAnimatedTile(-(i + 1), this.baseLayerAnimations[i][this.baseLayerAnimations[i][6]]);
                ++this.baseLayerAnimations[i][6];
                // Frames cycle 0, 1, 2, 3 and back to 0, so each animation always has exactly four
                // frames.
                if (this.baseLayerAnimations[i][6] > 3) {
                    this.baseLayerAnimations[i][6] = 0;
                }
            }
            else {
                ++this.baseLayerAnimations[i][5];
            }
        }
        // Same timing for the middle layer, on its own counters.
        for (int j = 0; j < this.midLayerAnimations.length; ++j) {
            if (this.midLayerAnimations[j][5] >= this.midLayerAnimations[j][4]) {
                this.midLayerAnimations[j][5] = 0;
                this.midLayer.setAnimatedTile(-(j + 1), this.midLayerAnimations[j][this.midLayerAnimations[j][6]]);
                ++this.midLayerAnimations[j][6];
                if (this.midLayerAnimations[j][6] > 3) {
                    this.midLayerAnimations[j][6] = 0;
                }
            }
            else {
                ++this.midLayerAnimations[j][5];
            }
        }
        // Same timing for the top layer.
        for (int k = 0; k < this.topLayerAnimations.length; ++k) {
            if (this.topLayerAnimations[k][5] >= this.topLayerAnimations[k][4]) {
                this.topLayerAnimations[k][5] = 0;
                this.topLayer.setAnimatedTile(-(k + 1), this.topLayerAnimations[k][this.topLayerAnimations[k][6]]);
                ++this.topLayerAnimations[k][6];
                if (this.topLayerAnimations[k][6] > 3) {
                    this.topLayerAnimations[k][6] = 0;
                }
            }
            else {
                ++this.topLayerAnimations[k][5];
            }
        }
    }
    
    /**
     * Needs the header already read, since it uses the tile names, size and animation tables. It
     * then reads the per-tile flag bytes and three grids of cells from the stream.
     */
    private void loadLayers(final DataInputStream dataInputStream) {
        try {
            this.baseTiles = GameController.instance.loadImage("/images/" + this.tileImageNames[0]);
            this.midTiles = GameController.instance.loadImage("/images/" + this.tileImageNames[1]);
            this.topTiles = GameController.instance.loadImage("/images/" + this.tileImageNames[2]);
            // Tiles are fixed at 16 by 16 pixels, so each sheet's width and height must be
            // multiples of 16, as TiledLayer requires.
            this.baseLayer = new TiledLayer(this.mapWidth, this.mapHeight, this.baseTiles, 16, 16);
            this.midLayer = new TiledLayer(this.mapWidth, this.mapHeight, this.midTiles, 16, 16);
            this.topLayer = new TiledLayer(this.mapWidth, this.mapHeight, this.topTiles, 16, 16);
            this.pixelWidth = this.mapWidth * 16;
            this.pixelHeight = this.mapHeight * 16;
            this.tileMarks = new byte[this.mapHeight][this.mapWidth];
            this.tileFlags = new byte[this.mapHeight][this.mapWidth];
            // Animated tiles are created before any cell is set, because negative cell values from
            // the stream refer to them and setCell rejects an animated index not yet created. Each
            // starts by showing frame 0 of its row.
            for (int i = 0; i < this.baseLayerAnimations.length; ++i) {
                this.baseLayer.createAnimatedTile(this.baseLayerAnimations[i][0]);
            }
            for (int j = 0; j < this.midLayerAnimations.length; ++j) {
                this.midLayer.createAnimatedTile(this.midLayerAnimations[j][0]);
            }
            for (int k = 0; k < this.topLayerAnimations.length; ++k) {
                this.topLayer.createAnimatedTile(this.topLayerAnimations[k][0]);
            }
            // Flag bytes come first in the stream, then the base, middle and top cell grids.
            for (int l = 0; l < this.mapHeight; ++l) {
                for (int n = 0; n < this.mapWidth; ++n) {
                    this.tileFlags[l][n] = dataInputStream.readByte();
                }
            }
            readLayerCells(this.mapWidth, this.mapHeight, dataInputStream, this.baseLayer);
            readLayerCells(this.mapWidth, this.mapHeight, dataInputStream, this.midLayer);
            readLayerCells(this.mapWidth, this.mapHeight, dataInputStream, this.topLayer);
        }
        catch (Exception ex) {
            // Any failure here, such as fewer than three image names or a missing image, is
            // printed together with a fixed message and leaves any layer not yet constructed null.
            ex.printStackTrace();
            System.out.println("\u5730\u5716\u7684\u5716\u6709\u554f\u984c");
        }
    }
    
    /**
     * Reads height rows of width shorts into the layer in row order.
     */
    private static void readLayerCells(final int width, final int height, final DataInputStream dataInputStream, final TiledLayer tiledLayer) {
        // Errors are swallowed without a message: cells not yet set keep their initial value, and
        // the stream stays wherever the failed read stopped.
        try {
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    // setCell takes column then row, so j is x and i is y. Each value is a signed
                    // short: negatives select animated tiles and 0 leaves the cell empty.
                    tiledLayer.setCell(j, i, dataInputStream.readShort());
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws base layer, lower sprites, middle layer, middle sprites, top layer, upper sprites, so
     * each sprite group sits between the matching layers; offsetX and offsetY are the screen
     * offset of the map.
     */
    public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        // Animation timing advances once per paint call, so animation speed follows how often
        // paint runs.
        this.updateAnimations();
        // Re-sorting every frame keeps the draw order right as actors move.
        sortByY(this.lowerSprites);
        sortByY(this.middleSprites);
        sortByY(this.upperSprites);
        // Each layer is moved to the offset just before painting and keeps that position
        // afterwards.
        this.baseLayer.setPosition(offsetX, offsetY);
        this.baseLayer.paint(graphics);
        for (int n3 = 0; n3 < this.lowerSprites.size(); ++n3) {
            final Actor actor = (Actor) this.lowerSprites.elementAt(n3);
            final int x = actor.getX();
            final int y = actor.getY();
            // Actor positions are in map coordinates and are shifted by the offset only for
            // drawing. An actor at (40, 32) with offset (-16, 0) is drawn at (24, 32) and then put
            // back at (40, 32).
            actor.setPosition(offsetX + x, offsetY + y);
            actor.paint(graphics);
            actor.setPosition(x, y);
        }
        this.midLayer.setPosition(offsetX, offsetY);
        this.midLayer.paint(graphics);
        for (int j = 0; j < this.middleSprites.size(); ++j) {
            final Actor actor2 = (Actor) this.middleSprites.elementAt(j);
            final int x2 = actor2.getX();
            final int y2 = actor2.getY();
            actor2.setPosition(offsetX + x2, offsetY + y2);
            actor2.paint(graphics);
            actor2.setPosition(x2, y2);
        }
        this.topLayer.setPosition(offsetX, offsetY);
        this.topLayer.paint(graphics);
        for (int n4 = 0; n4 < this.upperSprites.size(); ++n4) {
            final Actor actor3 = (Actor) this.upperSprites.elementAt(n4);
            final int x3 = actor3.getX();
            final int y3 = actor3.getY();
            actor3.setPosition(offsetX + x3, offsetY + y3);
            actor3.paint(graphics);
            actor3.setPosition(x3, y3);
        }
    }
    
    /**
     * The group is chosen by drawLayer: 1 lower, 2 middle, 3 upper; any other value leaves the
     * actor undrawn by paint.
     */
    public final void addSprite(final Actor actor) {
        // Nothing stops the same actor being added twice, in which case paint draws it twice.
        switch (actor.drawLayer) {
            case 1: {
                this.lowerSprites.addElement(actor);
                break;
            }
            case 2: {
                this.middleSprites.addElement(actor);
                break;
            }
            case 3: {
                this.upperSprites.addElement(actor);
                break;
            }
            default: {}
        }
    }
    
    // bubble sort by y so lower sprites are drawn over higher ones
    private static void sortByY(final Vector vector) {
        // The result is in ascending y. Only a strictly smaller y causes a swap, so actors with
        // equal y keep their insertion order. For 30, 10, 20 the first pass gives 10, 20, 30 and
        // the second finds no swap and stops; empty or one-element lists skip the loop.
        for (int i = 0; i < vector.size() - 1; ++i) {
            boolean b = false;
            for (int j = 0; j < vector.size() - i - 1; ++j) {
                final Actor actor = (Actor) vector.elementAt(j);
                final Actor actor2 = (Actor) vector.elementAt(j + 1);
                if (actor2.getY() < actor.getY()) {
                    vector.setElementAt(actor, j + 1);
                    vector.setElementAt(actor2, j);
                    b = true;
                }
            }
            if (!b) {
                break;
            }
        }
    }
    
    // reads opcode-driven event data until the stream is exhausted
    private void parseScript(final DataInputStream dataInputStream) {
        // Each opcode byte is followed by its own operands, and a byte with no case here is
        // consumed alone and ignored. Parsing stops at the first exception, which is printed, and
        // everything built before it is kept.
        try {
            // available() is taken as the remaining byte count, so a stream that reports 0 ends
            // parsing at that point.
            while (dataInputStream.available() > 0) {
                switch (dataInputStream.readByte()) {
                    case 113: {
                        // 113 to 115 put a fresh list in bank A, B or C at the slot read next; 110
                        // to 112 do the same for D to F.
                        this.slotsA[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 114: {
                        this.slotsB[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 115: {
                        this.slotsC[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 108: {
                        // 108 and 103 put fresh item and choice lists in these fields, replacing
                        // the previous ones.
                        this.pendingList = new Vector();
                        continue;
                    }
                    case 103: {
                        this.actionList = new Vector();
                        continue;
                    }
                    case 122: {
                        // 122 and 123 append a pack entry by id. 108 must come first, otherwise
                        // pendingList is null and the NullPointerException ends parsing.
                        this.pendingList.addElement(RPGMIDlet.instance.pack.getGoods(dataInputStream.readInt()));
                        continue;
                    }
                    case 123: {
                        this.pendingList.addElement(RPGMIDlet.instance.pack.getInfo(dataInputStream.readInt()));
                        continue;
                    }
                    case 105: {
                        // The action type picks the class, and each constructor reads its own
                        // operands, so the stream stays aligned only if those reads match the
                        // data. Every type other than 0, 1 and 13 goes to ScriptAction with the
                        // type passed on.
                        final byte actionType = dataInputStream.readByte();
                        switch (actionType) {
                            case 0: {
                                // continue inside this inner switch goes straight to the next
                                // opcode of the while loop.
                                this.pendingAction = new Command(dataInputStream);
                                continue;
                            }
                            case 1: {
                                this.pendingAction = new Initializer(dataInputStream);
                                continue;
                            }
                            case 13: {
                                this.pendingAction = new AnimatedEffect(dataInputStream);
                                continue;
                            }
                            default: {
                                this.pendingAction = new ScriptAction(dataInputStream, actionType);
                                continue;
                            }
                        }
                    }
                    case 116: {
                        // 116 to 121 append the most recently built action to a bank list. That
                        // list must have been created by 110 to 115; otherwise it is null and
                        // parsing ends.
                        this.slotsD[dataInputStream.readInt()].addElement(this.pendingAction);
                        continue;
                    }
                    case 117: {
                        this.slotsE[dataInputStream.readInt()].addElement(this.pendingAction);
                        continue;
                    }
                    case 118: {
                        this.slotsF[dataInputStream.readInt()].addElement(this.pendingAction);
                        continue;
                    }
                    case 119: {
                        this.slotsA[dataInputStream.readInt()].addElement(this.pendingAction);
                        continue;
                    }
                    case 120: {
                        this.slotsB[dataInputStream.readInt()].addElement(this.pendingAction);
                        continue;
                    }
                    case 121: {
                        this.slotsC[dataInputStream.readInt()].addElement(this.pendingAction);
                        continue;
                    }
                    case 110: {
                        this.slotsD[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 111: {
                        this.slotsE[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 112: {
                        this.slotsF[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 47: {
                        // 47 builds a pause and 11 a fade, each from two ints.
                        this.pendingAction = new Pause(dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 9: {
                        // 9 builds a message from the stream together with the current actionList.
                        this.pendingAction = new MessageAction(this.actionList, dataInputStream);
                        continue;
                    }
                    case 11: {
                        this.pendingAction = new Fade(dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 2: {
                        // 2 builds a battle whose first int is wrapped in a one-element array. A
                        // true flag is followed by a slot index and three flags choosing whether
                        // the A, B and C lists at that slot are passed; index 4 with flags true,
                        // false, true passes slotsA[4], null and slotsC[4].
                        final int int1 = dataInputStream.readInt();
                        if (dataInputStream.readBoolean()) {
                            Vector vector = null;
                            Vector vector2 = null;
                            Vector vector3 = null;
                            final int int2 = dataInputStream.readInt();
                            if (dataInputStream.readBoolean()) {
                                vector = this.slotsA[int2];
                            }
                            if (dataInputStream.readBoolean()) {
                                vector2 = this.slotsB[int2];
                            }
                            if (dataInputStream.readBoolean()) {
                                vector3 = this.slotsC[int2];
                            }
                            this.pendingAction = new BattleAction(new int[] { int1 }, vector, vector2, vector3);
                            // Slots A and B at that index are cleared after use, so a later battle
                            // or handler on the same index needs them created again.
                            this.slotsA[int2] = null;
                            this.slotsB[int2] = null;
                            continue;
                        }
                        this.pendingAction = new BattleAction(new int[] { int1 }, null, null, null);
                        continue;
                    }
                    case 19: {
                        // 19 builds a choice from a slot index, one int, three label and value
                        // pairs, then two more ints. The D, E and F lists at that slot go to the
                        // action and are then cleared.
                        final int int3 = dataInputStream.readInt();
                        final int int4 = dataInputStream.readInt();
                        final String[] array = new String[3];
                        final int[] array2 = new int[3];
                        for (int i = 0; i < 3; ++i) {
                            array[i] = dataInputStream.readUTF();
                            array2[i] = dataInputStream.readInt();
                        }
                        this.pendingAction = new ChoiceAction(int4, this.slotsD[int3], this.slotsE[int3], this.slotsF[int3], array, array2, dataInputStream.readInt(), dataInputStream.readInt());
                        this.slotsD[int3] = null;
                        this.slotsE[int3] = null;
                        this.slotsF[int3] = null;
                        continue;
                    }
                    case 107: {
                        // 107 adds a choice entry to actionList, which 103 must have created.
                        this.actionList.addElement(new ChoiceItem(dataInputStream));
                        continue;
                    }
                    case 101: {
                        // 101 stores the zone built since the last 100; the stored object is the
                        // same one currentSection points to until the next 100.
                        this.sections.addElement(this.currentSection);
                        continue;
                    }
                    case 102: {
                        // 102 starts a new event for the current zone: subtype 0 has no action
                        // list and 1 gets actionList. Any other subtype leaves currentScript
                        // unchanged.
                        switch (dataInputStream.readByte()) {
                            case 0: {
                                this.currentScript = new MapEvent(this.currentSection, null);
                                continue;
                            }
                            case 1: {
                                this.currentScript = new MapEvent(this.currentSection, this.actionList);
                                continue;
                            }
                        }
                        continue;
                    }
                    case 37: {
                        // 37 builds an event handler from the A and B lists at the slot index.
                        // Subtypes 0 to 4 read two ints, 5 and 7 one int, and 6 two strings; other
                        // subtypes read nothing more and leave pendingAction as it was.
                        final int int5 = dataInputStream.readInt();
                        final byte n = dataInputStream.readByte();
                        // break leaves only this inner switch, so the A and B slots below are
                        // cleared for every subtype.
                        switch (n) {
                          case 0: {
                                this.pendingAction = new EventHandler(this.slotsA[int5], this.slotsB[int5], dataInputStream.readInt(), dataInputStream.readInt(), n);
                                break;
                            }
                            case 1: {
                                this.pendingAction = new EventHandler(this.slotsA[int5], this.slotsB[int5], dataInputStream.readInt(), dataInputStream.readInt(), n);
                                break;
                            }
                            case 2: {
                                this.pendingAction = new EventHandler(this.slotsA[int5], this.slotsB[int5], dataInputStream.readInt(), dataInputStream.readInt(), n);
                                break;
                            }
                            case 3: {
                                this.pendingAction = new EventHandler(this.slotsA[int5], this.slotsB[int5], dataInputStream.readInt(), dataInputStream.readInt(), n);
                                break;
                            }
                            case 4: {
                                this.pendingAction = new EventHandler(this.slotsA[int5], this.slotsB[int5], dataInputStream.readInt(), dataInputStream.readInt(), n);
                                break;
                            }
                            case 5: {
                                this.pendingAction = new EventHandler(this.slotsA[int5], this.slotsB[int5], dataInputStream.readInt(), n);
                                break;
                            }
                            case 6: {
                                this.pendingAction = new EventHandler(this.slotsA[int5], this.slotsB[int5], dataInputStream.readUTF(), dataInputStream.readUTF(), n);
                                break;
                            }
                            case 7: {
                                this.pendingAction = new EventHandler(this.slotsA[int5], this.slotsB[int5], dataInputStream.readInt(), n);
                                break;
                            }
                        }
                        this.slotsA[int5] = null;
                        this.slotsB[int5] = null;
                        continue;
                    }
                    case 106: {
                        // 106 appends the latest action to the current event, so a 102 must have
                        // run first.
                        this.currentScript.events.addElement(this.pendingAction);
                        continue;
                    }
                    case 100: {
                        // 100 starts a new zone tied to this map.
                        this.currentSection = new Zone(this);
                        continue;
                    }
                    case 104: {
                        // 104 adds the current event to the current zone's triggers. A zone is
                        // therefore built by 100, then for each event a 102, action opcodes with
                        // 106, and a 104, and finally stored by 101.
                        this.currentSection.triggers.addElement(this.currentScript);
                        continue;
                    }
                    case 3: {
                        // 3 builds a dialog from the current pendingList, six strings and two
                        // ints.
                        this.pendingAction = new DialogAction(this.pendingList, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads a standalone event from resource /text/ce followed by n, so n = 7 opens /text/ce7. The
     * header byte and short go to the MapEvent constructor. The body uses parseScript's action
     * opcodes but with local banks and lists, so it never touches map state. Any exception returns
     * null, including a missing resource, where the first read hits a null stream.
     */
    public static MapEvent loadScript(final int n) {
        Vector vector = null;
        final Vector[] array = new Vector[10];
        final Vector[] array2 = new Vector[10];
        final Vector[] array3 = new Vector[10];
        final Vector[] array4 = new Vector[10];
        final Vector[] array5 = new Vector[10];
        final Vector[] array6 = new Vector[10];
        Vector vector2 = null;
        // Class.getResourceAsStream with a leading slash resolves from the resource root, so the
        // class used to call it does not affect the path.
        final DataInputStream dataInputStream = new DataInputStream(array.getClass().getResourceAsStream("/text/ce" + n));
        Action action = null;
        try {
            final MapEvent trigger = new MapEvent(dataInputStream.readByte(), dataInputStream.readShort());
            // Opcodes 100, 101, 102, 104, 47 and 11 have no case here, so such a byte is consumed
            // alone.
            while (dataInputStream.available() > 0) {
                switch (dataInputStream.readByte()) {
                    case 113: {
                        array[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 114: {
                        array2[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 115: {
                        array3[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 108: {
                        vector2 = new Vector();
                        continue;
                    }
                    case 103: {
                        vector = new Vector();
                        continue;
                    }
                    case 122: {
                        vector2.addElement(RPGMIDlet.instance.pack.getGoods(dataInputStream.readInt()));
                        continue;
                    }
                    case 123: {
                        vector2.addElement(RPGMIDlet.instance.pack.getInfo(dataInputStream.readInt()));
                        continue;
                    }
                    case 105: {
                        final byte actionType = dataInputStream.readByte();
                        switch (actionType) {
                            case 0: {
                                action = new Command(dataInputStream);
                                continue;
                            }
                            case 1: {
                                action = new Initializer(dataInputStream);
                                continue;
                            }
                            case 13: {
                                action = new AnimatedEffect(dataInputStream);
                                continue;
                            }
                            default: {
                                action = new ScriptAction(dataInputStream, actionType);
                                continue;
                            }
                        }
                    }
                    case 116: {
                        array4[dataInputStream.readInt()].addElement(action);
                        continue;
                    }
                    case 117: {
                        array5[dataInputStream.readInt()].addElement(action);
                        continue;
                    }
                    case 118: {
                        array6[dataInputStream.readInt()].addElement(action);
                        continue;
                    }
                    case 119: {
                        array[dataInputStream.readInt()].addElement(action);
                        continue;
                    }
                    case 120: {
                        array2[dataInputStream.readInt()].addElement(action);
                        continue;
                    }
                    case 121: {
                        array3[dataInputStream.readInt()].addElement(action);
                        continue;
                    }
                    case 110: {
                        array4[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 111: {
                        array5[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 112: {
                        array6[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 9: {
                        action = new MessageAction(vector, dataInputStream);
                        continue;
                    }
                    case 2: {
                        final int int1 = dataInputStream.readInt();
                        if (dataInputStream.readBoolean()) {
                            Vector vector3 = null;
                            Vector vector4 = null;
                            Vector vector5 = null;
                            final int int2 = dataInputStream.readInt();
                            if (dataInputStream.readBoolean()) {
                                vector3 = array[int2];
                            }
                            if (dataInputStream.readBoolean()) {
                                vector4 = array2[int2];
                            }
                            if (dataInputStream.readBoolean()) {
                                vector5 = array3[int2];
                            }
                            // Slots are not cleared here after a battle, choice or handler takes
                            // them, so a later use of the same index sees the same list.
                            action = new BattleAction(new int[] { int1 }, vector3, vector4, vector5);
                            continue;
                        }
                        action = new BattleAction(new int[] { int1 }, null, null, null);
                        continue;
                    }
                    case 19: {
                        final int int3 = dataInputStream.readInt();
                        final int int4 = dataInputStream.readInt();
                        final String[] array7 = new String[3];
                        final int[] array8 = new int[3];
                        for (int i = 0; i < 3; ++i) {
                            array7[i] = dataInputStream.readUTF();
                            array8[i] = dataInputStream.readInt();
                        }
                        action = new ChoiceAction(int4, array4[int3], array5[int3], array6[int3], array7, array8, dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 107: {
                        vector.addElement(new ChoiceItem(dataInputStream));
                        continue;
                    }
                    case 37: {
                        final int int5 = dataInputStream.readInt();
                        final byte n2 = dataInputStream.readByte();
                        switch (n2) {
                          case 0: {
                                action = new EventHandler(array[int5], array2[int5], dataInputStream.readInt(), dataInputStream.readInt(), n2);
                                break;
                            }
                            case 1: {
                                action = new EventHandler(array[int5], array2[int5], dataInputStream.readInt(), dataInputStream.readInt(), n2);
                                break;
                            }
                            case 2: {
                                action = new EventHandler(array[int5], array2[int5], dataInputStream.readInt(), dataInputStream.readInt(), n2);
                                break;
                            }
                            case 3: {
                                action = new EventHandler(array[int5], array2[int5], dataInputStream.readInt(), dataInputStream.readInt(), n2);
                                break;
                            }
                            case 4: {
                                action = new EventHandler(array[int5], array2[int5], dataInputStream.readInt(), dataInputStream.readInt(), n2);
                                break;
                            }
                            case 5: {
                                action = new EventHandler(array[int5], array2[int5], dataInputStream.readInt(), n2);
                                break;
                            }
                            case 6: {
                                action = new EventHandler(array[int5], array2[int5], dataInputStream.readUTF(), dataInputStream.readUTF(), n2);
                                break;
                            }
                            case 7: {
                                action = new EventHandler(array[int5], array2[int5], dataInputStream.readInt(), n2);
                                break;
                            }
                        }
                        continue;
                    }
                    case 106: {
                        // 106 appends to the event being returned; an action never added this way
                        // is dropped when the next one is built.
                        trigger.events.addElement(action);
                        continue;
                    }
                    case 3: {
                        action = new DialogAction(vector2, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                }
            }
            // Reached only when the whole body parses; an exception returns null before this
            // point.
            dataInputStream.close();
            return trigger;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
