/*
 * Runs a full-screen game canvas: a thread started by the constructor wakes every 50 ms, latches
 * keys, advances one of three screens (the intro state machine, a script-driven menu, or a race
 * sub-screen) and repaints through paint, which dispatches on screenState. Game data comes from
 * jar resources: resource "16" holds the string table followed by a table of offset-indexed arrays
 * (scene definitions, item scripts, sound bytes, stats). Sprite data is loaded in two passes,
 * registering files first and then building part, cell and colour tables from them. Parts are
 * packed 2- or 4-bit colour indices, expanded through a colour table into ARGB 4444 and drawn with
 * the Nokia DirectGraphics API, and the same parts serve as glyphs for the text renderer. Settings
 * live in the gameState array, whose first 32 bytes are persisted to record store "S".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs as a Runnable: the constructor starts a thread on run(), which drives every update and
 * repaint, while key callbacks arrive from the UI thread and meet the loop only through keyStates
 * and the synchronized key methods.
 */
public class GameScreen extends FullCanvas implements Runnable {

    // ============================================================
    //  FIELDS
    // ============================================================

    boolean repaintAll;

    /**
     * Assigned first in the constructor; methods reach shared state through it even on this
     * object, so it must be set before initSounds or loadGraphics run.
     */
    public static GameScreen instance = null;

    /**
     * Selects what updateFrame and paint run: 1 is the menu, 2 the RaceScene sub-screen, 3 the
     * intro state machine; the constructor starts at 3.
     */
    byte screenState;
    /**
     * Seeded from the clock in the constructor; feeds randomInt, the intro jitter and the opponent
     * draw in handleInput.
     */
    Random random;

    /**
     * Filled from table 7 of resource "16" in the constructor, sized by that table's length field.
     */
    byte[] opponentStats;

    // Sound
    String[] soundIds = {"17", "12", "14", "13", "15", "11", "3"};
    /**
     * Indexed by soundFormats; the chosen MIME type is passed to SoundPlayer together with the
     * matching soundIds entry.
     */
    String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr"};
    /**
     * Per-sound index into mimeTypes and soundLoaded; all seven sounds use format 0 here.
     */
    int[] soundFormats = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Each slot holds either a SoundPlayer or a Sound, as recorded in soundIsPlayer; a slot stays
     * null if both creation paths fail.
     */
    Object[] soundPlayers;
    boolean[] soundIsPlayer;
    /**
     * Per-format state: -1 untried, 1 once a Player of that format has been primed, 0 once that
     * format fell back to Sound; a 0 makes later sounds of the same format go straight to the
     * fallback.
     */
    int[] soundLoaded;
    /**
     * Id of the last sound started, or -1 after stopSounds; playSound compares against it to
     * decide whether to stop the others first.
     */
    int currentSound;

    // String table (from jar resources)
    String textData;
    /**
     * Number of strings; stringOffsets has one more entry, so string i ends at stringOffsets[i +
     * 1].
     */
    short stringCount;
    int[] stringOffsets;

    // String ids of the round names, player names and option values
    int[] roundNameIds = {9, 12, 15, 18, 21, 24, 27};
    /**
     * Indexed by player numbers held in gameState (entries 5, 6 and 11..17). Only the first id is
     * below 240, so getString shifts it by gameState[9] and leaves the rest fixed.
     */
    int[] playerNameIds = {0x5A, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0xFA};
    /**
     * Indexed by a gameState value for type 0x60000000 items in buildItem; onOffNameIds below
     * serves type 0x40000000 items the same way.
     */
    int[] levelNameIds = {0x45, 0x48, 0x4B};
    int[] onOffNameIds = {0x4E, 0x51};

    // Game data tables
    int[] dataTable;

    // Graphics
    Image titleImage;
    Image backgroundImage;

    // Menu state
    int screenMode;
    /**
     * Scene command last passed to enterScene, with its top bit set as stored in scriptData.
     */
    int currentCommand;

    // Menu scene
    int itemCount;
    /**
     * Count of wrapped text lines in a scrolling scene; scrollOffset is bounded at -(visibleCount
     * - 5) because five 12-pixel lines fit the text window.
     */
    int visibleCount;
    /**
     * Scene command set by script opcode 0x70000000 and entered by handleInput when runScript
     * returns 1.
     */
    int pendingScene;
    int stackDrop;		// entries to drop from the call stack after entering a scene
    int currentId;
    /**
     * Index of the highlighted item in a selection scene; handleInput wraps it at both ends.
     */
    int cursor;
    /**
     * Scene definitions from table 9: each scene is its command word, a header word, then item
     * words up to -1; enterScene scans it linearly.
     */
    int[] scriptData;
    /**
     * Cursor saved per scene id on leaving a scene and restored when a header asks for it (code
     * 15); scene ids index it directly, so they stay below 9. Created once and kept across
     * startGame calls.
     */
    int[] savedCursors;
    /**
     * Scene ids pushed with the top bit set when entering a sub-scene and popped by Back; thirteen
     * entries deep.
     */
    int[] callStack;
    int stackPointer;

    // Scrolling
    int scrollOffset;
    int highlight;

    // Animation
    int phase;
    int frameCount;

    // Per-item arrays
    short[] itemX;
    short[] itemY;
    short[] itemFlags;
    short[] itemCommands;	// per-item script command

    // String array
    String[] itemTexts;

    // Flags
    boolean menuReady;
    boolean initialized;
    boolean bgLoaded;
    int lastCommand;
    boolean pendingRedraw = false;
    int lastLevel = 0;
    /**
     * Bit 1 asks for the background and soft-key icons, bit 4 for the items; paintMenu clears each
     * bit as it draws, and any state change sets 0xFFFF.
     */
    int repaintFlags;
    /**
     * Set on the loading screen; the next handleInput returns 3 so updateFrame switches to the
     * race scene.
     */
    boolean quitRequested;
    /**
     * Set when the intro moves to its splash state; the next updateState frees intro data and
     * calls startGame once.
     */
    boolean introPending;

    /**
     * Intro state for updateState and paintState: 3 and 4 show the tile effect, 1 and 2 the splash
     * image, 0 hands over to the menu.
     */
    int state;

    // Effect
    short[] pixelBuffer;
    /**
     * Shown in splash states 1 and 2 and dropped in state 0.
     */
    Image splashImage;

    // Transform modes
    int[] rotations = {0, 90, 180, 270};

    // Sprite manager state
    int introSheetId;
    /**
     * Base of the 16 colour-table slots registered for the intro; slots 0 and 1 are used.
     */
    int introPaletteId;
    int menuSheetId;
    int menuPaletteId;
    int spriteCount;
    int linkCount;
    int activeCount;
    /**
     * Pool of sprite slots: the first activeCount entries are in use, and allocSprite takes the
     * next one.
     */
    int[] spriteOrder;
    /**
     * Position of each slot within spriteOrder, written by allocSprite.
     */
    int[] spriteIndex;
    /**
     * Per-frame copy of the active part of spriteOrder, sorted by drawSprites so spriteOrder
     * itself keeps its order.
     */
    int[] drawOrder;
    int[] spriteX;
    int[] spriteY;
    int[] spriteZ;
    /**
     * Bit 2 visible, 0x10000 animating, 0x20000 set when an animation loops or has stopped,
     * 0x10000000 text sprite, 0x20000000 private colour copy, 0x40000000 spriteFrame holds a part
     * id, 0x80000000 hidden by setSpritesHidden.
     */
    int[] spriteFlags;
    short[] spriteAnimIndex;
    short[] spriteFrame;
    short[] spriteTimer;
    short[] spriteSpeed;
    /**
     * Colour table each sprite draws with; the tint methods may swap it for a private copy.
     */
    short[][] spritePixels;
    /**
     * Shared table saved before a sprite's first colour change so restoreSpriteColor can put it
     * back.
     */
    short[][] spritePixelsBackup;
    /**
     * Output buffer for decodePart when a part is still packed; it must hold the full decode of
     * any such part drawn, 8 entries per input short for 2-bit parts and 4 for 4-bit ones.
     */
    short[] scratchBuffer;

    // Named sprites
    String[] namedSpriteNames;
    short[] namedSpriteX;
    int[] namedSpriteBase;
    int freeSlot;
    /**
     * Stack of free named-sprite indices, popped by allocNamedSlot from index freeSlot downward.
     */
    short[] freeSlots;
    short[] namedSpriteW;
    short[] namedSpriteH;
    short[] namedSpriteAnchor;
    short[] namedSpriteGroup;
    /**
     * Named-sprite index per sprite slot; 2048 marks a slot without one.
     */
    short[] namedSpriteSlot;
    byte[] namedSpriteAlign;

    // Part/Frame tables
    String[] sheetNames;
    int sheetCount;
    int totalFrames;
    int totalCells;
    int totalParts;
    /**
     * Byte offset within each registered colour file, paired by index with sheetPaths.
     */
    int[] sheetOffsets;
    String[] sheetPaths;
    int sheetPathCount;
    int sheetTotalIds;
    /**
     * Colour tables, 16 slots reserved per registered colour file; getCellPixels(base, n) returns
     * slot base + n.
     */
    short[][] cellPixels;
    /**
     * Bit 1 marks an animation that loops; the others stop on their last cell.
     */
    int[] frameFlags;
    /**
     * animStart and animEnd give each animation's inclusive cell range.
     */
    short[] animEnd;
    short[] animStart;
    /**
     * Cell duration scaled by 256: updateSprites compares spriteTimer, which grows by spriteSpeed
     * (256 by default), against it, so a stored byte of 5 becomes 1280 and lasts five updates at
     * default speed.
     */
    short[] cellTiming;
    /**
     * Signed x and y offsets added to the sprite position when the cell is drawn.
     */
    short[][] cellOffsets;
    /**
     * Part id each cell draws, already offset by its sheet's first part.
     */
    short[] cellPalette;
    /**
     * First part index of each built sheet, filled by buildParts in registration order.
     */
    short[] sheetFirstFrame;

    // Part data
    short[] partWidth;
    short[] partHeight;
    short[] partOffsetX;
    short[] partOffsetY;
    short[][] partPixels;
    /**
     * 2 or 4 for packed pixels, 0 once decodeSprite has cached the part in partDecoded.
     */
    byte[] partCompression;
    short[][] partDecoded;

    // ============================================================
    //  SOUND MANAGEMENT
    // ============================================================

    void initSounds() {
        // Builds all seven sounds, trying the MIDP media Player path first and falling back to the
        // Nokia Sound class built from bytes in table entry i of resource "16"; soundIsPlayer
        // records which path each slot took.
        currentSound = -1;
        soundPlayers = new Object[7];
        soundIsPlayer = new boolean[7];
        // One entry per possible soundFormats value, all starting at -1 (untried).
        soundLoaded = new int[4];

        for (int i = 0; i < soundLoaded.length; i++) {
            soundLoaded[i] = -1;
        }

        for (int i = 0; i < 7; i++) {
            soundIsPlayer[i] = false;

            try {
                // Throws when the media API is absent, which sends this sound to the Sound
                // fallback.
                Class playerClass = Class.forName("javax.microedition.media.Player");

                // Throws on purpose to fall back to the Nokia Sound API
                if (soundFormats[i] == 3 || soundLoaded[soundFormats[i]] == 0 || playerClass == null) {
                    // Index -1 raises ArrayIndexOutOfBoundsException, caught below.
                    soundPlayers[-1] = null;
                }

                soundPlayers[i] = new SoundPlayer(soundIds[i], mimeTypes[soundFormats[i]]);

                // Primes the first Player of each format by playing it muted and resetting it,
                // then marks the format so later sounds skip this step.
                if (soundLoaded[soundFormats[i]] != 1) {
                    int savedVolume = ((SoundPlayer) soundPlayers[i]).volume;
                    ((SoundPlayer) soundPlayers[i]).setVolume(0);
                    ((SoundPlayer) soundPlayers[i]).play();
                    ((SoundPlayer) soundPlayers[i]).reset();
                    ((SoundPlayer) soundPlayers[i]).setVolume(savedVolume);
                    soundLoaded[soundFormats[i]] = 1;
                }

                soundIsPlayer[i] = true;

            } catch (Exception e) {
                try {
                    // The byte length of table entry i comes from its short length field;
                    // readByteTable then fills the array.
                    byte[] bs = new byte[readTableValue(i, 1)];
                    readByteTable(bs, i);
                    soundPlayers[i] = new Sound(bs, 1);
                    // Marks the format as fallback-only, so later sounds of this format throw at
                    // the check above and come straight here.
                    soundLoaded[soundFormats[i]] = 0;
                } catch (Exception inner) {
                    // Both paths failed
                }
            }
        }
    }

    /**
     * Stops every slot through the API it was built with; a null slot or an already stopped player
     * throws, and the exception is ignored.
     */
    void stopSounds() {
        for (int i = 0; i < 7; i++) {
            try {
                if (soundIsPlayer[i]) {
                    ((SoundPlayer) soundPlayers[i]).reset();
                } else {
                    ((Sound) soundPlayers[i]).stop();
                }
            } catch (Exception e) {
                // Player not initialized or already stopped
            }
        }
        currentSound = -1;
    }

    /**
     * -1 means no sound. Playing the current id again replays it without stopping first; a
     * different id stops all sounds before it starts. Nothing plays while gameState[7] is 0.
     */
    void playSound(int soundId) {
        if (soundId == -1) {
            return;
        }

		// Only play if sound is enabled in the settings
        if (instance.gameState[7] != 0) {
            if (soundId != this.currentSound) {
                stopSounds();
            }

            this.currentSound = soundId;

            try {
                if (soundIsPlayer[soundId]) {
                    ((SoundPlayer) soundPlayers[soundId]).play();
                } else {
                    ((Sound) soundPlayers[soundId]).play(1);
                }
            } catch (Exception e) {
                // Player not initialized or already playing
            }
        }
    }

    // ============================================================
    //  DATA LOADING
    // ============================================================

    /*
     Read from game data jar.
     */
    public DataInputStream openResource(String path, int skip) {
        // Returns null if the resource is missing; every read helper then catches the failure and
        // returns -1.
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
            skipBytes(dataInputStream, skip);
            return dataInputStream;
        } catch (Exception e) {
            return null;
        }
    }

    /*
     Skipping data in input stream
     */
    public void skipBytes(DataInputStream dataInputStream, int countBytes) {
        // Zero or negative counts skip nothing.
        if (countBytes > 0) {
            try {
                dataInputStream.skipBytes(countBytes);
            } catch (Exception e) {
            }
        }
    }

    /*
     Close resource stream
     */
    public void closeStream(DataInputStream dataInputStream) {
        try {
            dataInputStream.close();
        } catch (Exception e) {
            return;
        }
    }

    /*
     Read short from input stream
     */
    public short readShort(DataInputStream dataInputStream) {
        // -1 on end of stream or a null stream, which callers cannot tell from a stored -1.
        try {
            return dataInputStream.readShort();
        } catch (Exception e) {
            return -1;
        }
    }

    /*
     Read byte from input stream
     */
    public byte readByte(DataInputStream dataInputStream) {
        try {
            return dataInputStream.readByte();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Read integer from input stream
     */
    public int readInt(DataInputStream dataInputStream) {
        try {
            return dataInputStream.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    /*
     Reads data stream to byte array
     */
    public void readBytes(DataInputStream dataInputStream, byte[] byteData) {
        // Each element goes through readByte, so a short stream pads the rest with -1.
        for (int i = 0; i < byteData.length; i++) {
            byteData[i] = this.readByte(dataInputStream);
        }
    }

    /*
     Reads data stream to short array
     */
    public void readShorts(DataInputStream dataInputStream, short[] shortData) {
        for (int i = 0; i < shortData.length; i++) {
            shortData[i] = this.readShort(dataInputStream);
        }
    }

    /*
     Reads data stream to int array
     */
    public void readInts(DataInputStream dataInputStream, int[] intData) {
        for (int i = 0; i < intData.length; i++) {
            intData[i] = this.readInt(dataInputStream);
        }
    }

    /**
     * Entry i of the offset table is a short v at base + 2i, relative to the entry itself: after
     * reading it the stream sits 2 bytes further on, so skipping v - 2 lands at base + 2i + v,
     * where the length field is. elementSize picks a short (1) or an int (2); other values return
     * -1. E.g. entry 9 holding 40 puts the length at base + 18 + 40.
     */
    public int readTableValue(int index, int elementSize) {
        int result = -1;	// 0xFFFFFFFF sentinel
        // Start of the offset table within resource "16".
        int offset = 3744;

		// Open the data resource
        DataInputStream dataInputStream = openResource("16", offset);

		// Skip to table entry: index * 2 bytes
        skipBytes(dataInputStream, index << 1);

		// Skip to actual data: skip (current - 2) bytes
        skipBytes(dataInputStream, readShort(dataInputStream) - 2);

        if (elementSize == 2) {
            result = readInt(dataInputStream);
        }
        if (elementSize == 1) {
            result = readShort(dataInputStream);
        }
        closeStream(dataInputStream);

        return result;
    }

    /*
     Read byte array data from input stream
     */
    public void readByteTable(byte[] byteData, int index) {
        // Skips v rather than v - 2, landing just past a 2-byte length field, so the bytes start
        // there; byteData must already have the right length.
        DataInputStream dataInputStream = this.openResource("16", 3744);
        this.skipBytes(dataInputStream, index << 1);
        this.skipBytes(dataInputStream, this.readShort(dataInputStream));
        this.readBytes(dataInputStream, byteData);
        this.closeStream(dataInputStream);
    }

    /*
     Reading int array data from input stream
     */
    public void readIntTable(int[] intData, int index) {
        // Same layout as readByteTable, with 4-byte ints after a 2-byte length field.
        DataInputStream dataInputStream = this.openResource("16", 3744);
        this.skipBytes(dataInputStream, index << 1);
        this.skipBytes(dataInputStream, this.readShort(dataInputStream));
        this.readInts(dataInputStream, intData);
        this.closeStream(dataInputStream);
    }

    /*
     Read two-dimensional byte array data from input stream
     */
    public void readByteRows(byte[][] byteData, int index) {
        DataInputStream dataInputStream = this.openResource("16", 3744);
        this.skipBytes(dataInputStream, index << 1);
        // Skips two bytes more than readByteTable, then fills each row in turn; the row arrays
        // decide how many bytes each takes.
        this.skipBytes(dataInputStream, this.readShort(dataInputStream) + 2);
        for (int i = 0; i < byteData.length; i++) {
            this.readBytes(dataInputStream, byteData[i]);
        }
        this.closeStream(dataInputStream);

    }

    /**
     * Load image from jar
     */
    Image loadImage(String imageSource) {
        // null if the image is missing or cannot be decoded.
        try {
            return Image.createImage(imageSource);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Read menu strings from jar file
     */
    void loadStrings(String path, int offset) {
        // Concatenates all strings into textData and records each start in stringOffsets, so
        // getString is one substring. Each record is a short length that counts one trailing byte,
        // the text bytes, then that byte, which is skipped. E.g. records "AB" and "CDE" give
        // textData "ABCDE" and offsets 0, 2, 5.
        DataInputStream dataInputStream = openResource(path, offset);
        stringCount = readShort(dataInputStream);
        stringOffsets = new int[stringCount + 1];
        textData = "";
        int pos = 0;
        int textOffset = 0;

        for (; pos < stringCount; ++pos) {
            short len = (short) (readShort(dataInputStream) - 1);
            byte[] bs = new byte[len];
            readBytes(dataInputStream, bs);
            readByte(dataInputStream);
            // Decoded with the platform default encoding.
            String text = new String(bs);
            bs = null;
            textData = new StringBuffer().append(textData).append(text).toString();
            text = null;
            stringOffsets[pos] = textOffset;
            textOffset += len;
        }

        // The final offset closes the last string.
        stringOffsets[pos] = textOffset;
        closeStream(dataInputStream);
    }

    /**
     * Ids below 240 are shifted by gameState[9]; e.g. with gameState[9] = 1, getString(93) returns
     * string 94. Ids of 240 and up are fixed.
     */
    String getString(int index) {
        if (index < 240) {
            index += instance.gameState[9];
        }
        return textData.substring(stringOffsets[index], stringOffsets[index + 1]);
    }

    /**
     * Load record from storage
     */
    boolean loadRecord(byte[] bytes) {
        // Reads record 1 of store "S" into bytes; false if the store is empty or any record-store
        // call throws, and loadSaveData then resets to defaults.
        boolean result = false;

        try {
			// Settings/save data live in the record store "S"
            RecordStore recordStore = RecordStore.openRecordStore("S", true);

            try {
                if (recordStore.getNumRecords() == 0) {
                    return false;
                }

                recordStore.getRecord(1, bytes, 0);
            } finally {
                // Closes the store on both the early return and the read path.
                recordStore.closeRecordStore();
            }
            result = true;
        } catch (Exception e) {
            // RecordStoreException - no settings saved yet
        }

        return result;
    }

    /**
     * Save data to storage
     */
    void saveRecord(byte[] bytes, int length) {
        // Writes the first length bytes as record 1, adding it when the store is empty; failures
        // are caught and ignored.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("S", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, length);
            } else {
                recordStore.setRecord(1, bytes, 0, length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Storage error
        }
    }

    /**
     * Table 9 holds the scene definitions searched by enterScene, table 10 the item scripts run by
     * runScript; each size comes from the table's short length field.
     */
    void loadTables() {
        scriptData = new int[readTableValue(9, 1)];
        readIntTable(scriptData, 9);

        dataTable = new int[readTableValue(10, 1)];
        readIntTable(dataTable, 10);
    }

    void loadBackground() {
        backgroundImage = instance.loadImage("/4");
        bgLoaded = true;
    }

    /**
     * Must run after resetSpriteData, which allocates the registration arrays; the returned bases
     * index the tables that loadSpriteParts builds.
     */
    void loadSpriteSheets() {
        instance.menuSheetId = instance.registerSprites("5");
        instance.menuPaletteId = instance.registerFrames("8", 448);
    }

    /**
     * Builds colour tables first, then parts; each build also clears its registration list, so new
     * sheets must be registered again before another build.
     */
    void loadSpriteParts() {
        instance.buildFrames();
        instance.buildParts();
    }

    void onLoadComplete() {
    }

    /**
     * Rebuilds the menu from scratch after the intro and after each race: reloads sprites and
     * scene tables, allocates the 50 item rows, then chooses the first scene from gameState.
     */
    void startGame() {
        repaintFlags = 0;
        frameCount = 0;
        quitRequested = false;
        instance.initSprites(0, 0);
        instance.resetSpriteData();
        loadSpriteSheets();
        loadSpriteParts();
        onLoadComplete();
        // Zero sprites but a 1225-entry scratch buffer for drawPart, so any still-packed menu part
        // must decode to at most 1225 entries.
        instance.initSprites(0, 1225);

        itemX = new short[50];
        itemY = new short[50];
        itemFlags = new short[50];
        itemCommands = new short[50];
        itemTexts = new String[50];

        visibleCount = 0;
        itemCount = 0;
        callStack = new int[13];
        stackPointer = 0;

        // savedCursors is created once, so cursor positions survive races.
        if (!initialized) {
            savedCursors = new int[9];
        }

        loadTables();
        loadBackground();
        initialized = true;
        menuReady = false;

        System.gc();
        // 0x80000000 is the top scene and is entered as a plain jump; any other choice below is
        // pushed, so Back returns to the scene id held in currentId.
        int mode = 0x80000000;
        stackPointer = 0;

        // Check gameState[10] to decide initial scene
        if (instance.gameState[10] == 0) {
            mode = 0x80000008;
        }

        // gameState[33] == 3 with gameState[32] == 2 clears the mode. Otherwise scene 0x80000009
        // is shown, and gameState[32] == 0 advances the round gameState[19] up to 6 and loads
        // gameState[6] from the permutation in gameState[11..17]; e.g. round 2 becomes 3 with
        // gameState[6] = gameState[14]. gameState[22] ends as 1 when another round follows.
        if (instance.gameState[33] == 3) {
            if (instance.gameState[32] == 2) {
                lastLevel = 0;
                instance.gameState[33] = 0;
            } else {
                mode = 0x80000009;
                if (instance.gameState[32] == 0) {
                    lastLevel = instance.gameState[19];

                    if (instance.gameState[19] < 6) {
                        instance.gameState[19]++;
                        instance.gameState[6] = instance.gameState[11 + instance.gameState[19]];
                        instance.gameState[22] = 1;
                    } else {
                        instance.gameState[22] = 0;
                    }
                } else if (instance.gameState[19] == 0) {
                    instance.gameState[22] = 0;
                } else {
                    instance.gameState[22] = 1;
                }
                // Persists bytes 0-31 only; bytes 32-35 are session state, zeroed by loadSaveData
                // on start.
                saveRecord(gameState, 32); // save updated state
            }
        } else {
            instance.gameState[33] = 0;
        }

        lastCommand = 0;
        if (mode == 0x80000000) {
            enterScene(0x80000000, 0);
        } else {
            enterScene(mode, 1);
        }
        highlight = 0;
        phase = 0;
    }

    /**
     * Frees the menu before the race scene starts. If destroyed is already set it returns after
     * stopping sounds and leaves the arrays as they are.
     */
    void releaseGame() {
        phase = 2;
        menuReady = false;
        backgroundImage = null;
        titleImage = null;
        instance.stopSounds();
        if (instance.destroyed) {
            return;
        }
        clearItems();
        itemCommands = null;
        itemFlags = null;
        itemY = null;
        itemX = null;
        itemTexts = null;
        callStack = null;
        scriptData = null;
        dataTable = null;
        // Drops all sprites and tables; startGame rebuilds them.
        instance.initSprites(0, 0);
        instance.resetSpriteData();
        System.gc();
    }

    /**
     * Draws only what repaintFlags asks for, then the scroll arrows of a text scene. repaintAll,
     * set by hideNotify, turns into a full redraw here after the canvas was hidden.
     */
    void paintMenu(Graphics graphics) {
        if (repaintAll) {
            repaintFlags = 0xFFFF;
            repaintAll = false;
        }
        // Nothing is drawn until handleInput has marked the scene ready.
        if (!menuReady) {
            return;
        }
        int leftIcon = 0;
        int rightIcon = 1;
        // Right soft-key icon is part 1 inside sub-scenes and part 2 at the top of the stack or on
        // the result screen; the loading screen shows no icons.
        if (stackPointer == 0 || screenMode == 4) {
            rightIcon = 2;
        }
        if (screenMode == 3) {
            leftIcon = -1;
            rightIcon = -1;
        }

        if ((repaintFlags & 1) == 1) {
            repaintFlags &= ~1;
            // Text scenes after their first frame draw the background without the white fill.
            if (screenMode == 1 && frameCount >= 1) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                highlight = 2;
            } else {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(backgroundImage, 0, 0, 0);
            }

            if (leftIcon >= 0) {
                // Icons are parts 0-2 placed in the bottom corners using part 0's size and
                // coloured by menu colour table 1.
                instance.drawPart(graphics,
                        0,
                        128 - instance.getPartHeight(0), leftIcon, 0,
                        instance.getCellPixels(instance.menuPaletteId, 1));
            }
            if (rightIcon >= 0) {
                instance.drawPart(graphics,
                        128 - instance.getPartWidth(0),
                        128 - instance.getPartHeight(0), rightIcon, 0,
                        instance.getCellPixels(instance.menuPaletteId, 1));
            }
        }

        if ((repaintFlags & 4) == 4) {
            repaintFlags &= ~4;
            drawItems(graphics);
        }

        if (screenMode == 1) {
            // Part 245 shows once scrolled down, part 246 while lines remain below; e.g. seven
            // lines allow offsets 0 to -2.
            if (scrollOffset < 0) {
                instance.drawPart(graphics, 48, 113, 245, 0, instance.getCellPixels(instance.menuPaletteId, 1));
            }

            if (scrollOffset > -(visibleCount - 5)) {
                instance.drawPart(graphics, 67, 113, 246, 0, instance.getCellPixels(instance.menuPaletteId, 1));
            }
        }

        onFrameEnd();
        frameCount++;
    }

    /**
     * Runs once per menu frame and returns 0 to stay, 1 to exit the application or 3 to start the
     * race scene. Key masks come from setKeyState: 1 up, 2 down, 4 left, 8 right, 16 fire, 128
     * left soft key, 256 right soft key.
     */
    byte handleInput() {
		// Leave the menu and start the race scene
        if (quitRequested) {
            // Checked before inputEnabled, so the 1500 ms timer set on the loading screen does not
            // delay leaving; the menu exits on the next frame while inputEnabled stays false for
            // the rest of that timer.
            menuReady = false;
            return 3;
        }

		// Input is disabled while a timer runs
        if (!instance.inputEnabled) {
            return 0;
        }

		// First input after entering the menu only activates it
        if (!menuReady) {
            // Runs on the first frame after startGame whether or not a key is down, so the scene
            // is drawn once before any key acts. Trace for the loading screen: frame 1 marks it
            // ready, frame 2 arms the timer and quitRequested, frame 3 returns 3.
            menuReady = true;

            if (screenMode != 3) {
                instance.playSound(6);
            }
            return 0;
        }

		// Info screen - left soft key returns to previous scene
        if (screenMode == 2 && (instance.pressedKeys & 0x80) != 0) {
            enterScene(0, 2);
            return 0;
        }

		// Scrolling text screen
        if (screenMode == 1) {
            // Down or right scrolls towards the end, up or left back, staying within
            // -(visibleCount - 5) to 0.
            if ((instance.pressedKeys & 0x0a) != 0 && scrollOffset > -(visibleCount - 5)) {
                scrollOffset--;
                repaintFlags |= 0xFFFF;
            }
            if ((instance.pressedKeys & 0x05) != 0 && scrollOffset < 0) {
                scrollOffset++;
                repaintFlags |= 0xFFFF;
            }
            if ((instance.pressedKeys & 0x90) != 0) {
                enterScene(0, 2);
                return 0;
            }
        }

		// Selection menu
        if (screenMode == 0) {
			// Down or right - move highlight down
            if ((instance.pressedKeys & 0x0a) != 0) {
                setItemFlag((byte) 0, this.cursor);
                this.cursor++;
                // Moving down from the last item wraps to item 0, and up from item 0 to the last.
                if (this.cursor >= itemCount) {
                    this.cursor = 0;
                }
                setItemFlag((byte) 1, this.cursor);
            }

			// Up or left - move highlight up
            if ((instance.pressedKeys & 0x05) != 0) {
                setItemFlag((byte)0, this.cursor);
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = itemCount - 1;
                }
                setItemFlag((byte)1, this.cursor);
            }

			// Fire or left soft key - select item
            if ((instance.pressedKeys & 0x90) != 0) {
                // Runs the highlighted item's script from dataTable; a script that sets
                // gameState[35] to 1 asks for a new opponent draw below.
                byte action = runScript(itemCommands[this.cursor], dataTable);
                if (instance.gameState[35] == 1) {
                    instance.gameState[35] = 0;
                    if (instance.gameState[33] == 3) {
						// Fill gameState[11..17] with a random permutation of 1..7
                        for (int slot = 0; slot < 7; slot++) {
                            instance.gameState[11 + slot] = 0;
                        }
                        // Rejection sampling: each slot draws 1..7 until the value differs from
                        // all earlier slots, giving a permutation; e.g. with slots 0-2 holding 4,
                        // 1, 7, slot 3 redraws on 4, 1 or 7.
                        for (int slot = 0; slot < 7; slot++) {
                            while (instance.gameState[11 + slot] == 0) {
                                int duplicate = 0;
                                byte candidate = (byte) ((random.nextInt() & 0xFF) % 7 + 1);

                                for (int other = 0; other < slot; other++) {
                                    if (instance.gameState[11 + other] == candidate) {
                                        duplicate = 1;
                                    }
                                }

                                if (duplicate == 0) {
                                    instance.gameState[11 + slot] = candidate;
                                }
                            }
                        }

                        // The first opponent is the first entry of the permutation.
                        instance.gameState[6] = instance.gameState[11];
                    } else {
                        // Outside gameState[33] == 3 a single opponent 1..7 is drawn.
                        byte candidate = (byte) ((random.nextInt() & 0xFF) % 7);
                        instance.gameState[6] = (byte) (candidate + 1);
                    }

                }

				// If the script requested a scene, enter it
                if (action == 1) {
                    enterScene(pendingScene, 1);
                    // Opcode 0xb0000000 can ask to drop stack entries after the push, so Back
                    // skips those parent scenes; the pointer is clamped at 0.
                    if (stackDrop != 0) {
                        stackPointer -= stackDrop;
                        if (stackPointer < 0) {
                            stackPointer = 0;
                        }
                        stackDrop = 0;
                    }
                    return 0;
                }
            }

        } else {
			// Loading screen (case 3)
            if (screenMode == 3) {
				// Disable input for a moment, then leave the menu
                instance.startTimer(1500);
                quitRequested = true;
                return 0;
            }
            if (screenMode == 4) {
                if ((instance.pressedKeys & 0x90) != 0) {
                    // Fire on the result screen goes to scene 0x80000005 after a gameState[32] ==
                    // 0 result unless lastLevel was 6, and to the top scene otherwise; the right
                    // soft key below always goes to the top.
                    if (instance.gameState[32] == 0) {
                        if (lastLevel == 6) {
                            enterScene(0x80000000, 0);
                        } else {
                            enterScene(0x80000005, 0);
                        }
                    } else {
                        enterScene(0x80000000, 0);
                    }
                    return 0;
                }
                if ((instance.pressedKeys & 0x00000100) != 0) {
                    enterScene(0x80000000, 0);
                    return 0;
                }
            }
        }

		// Right soft key - go back, or exit from the top menu
        if (screenMode != 3 && screenMode != 4 && (instance.pressedKeys & 0x00000100) != 0) {
            // The right soft key exits from the top of the stack or while gameState[10] is 0;
            // otherwise it pops one scene.
            if (instance.gameState[10] == 0) {
                return 1; // Exit the application
            }
            if (stackPointer == 0) {
                return 1; // Exit the application
            }
            enterScene(0, 2);
        }

        return 0;
    }

    /**
     * clearItems must run first because it uses the old itemCount. Mode 0 clears the stack, 1
     * pushes the current scene, 2 pops and takes the command from the stack. The header's low
     * nibble becomes screenMode, bits 4-7 choose the cursor, and bits 8-11 name a gameState index
     * for code 14.
     */
    void enterScene(int command, int mode) {
        clearItems();
        visibleCount = 0;

        switch (mode) {
            case 0:		// Normal jump
                stackPointer = 0;	// Reset stack
                break;
            case 1:		// Push (enter sub-menu)
                savedCursors[currentId] = this.cursor;
                // Stored with the top bit so a popped value matches scene command words directly.
                callStack[stackPointer++] = currentId | 0x80000000;
                break;
            case 2:		// Pop (return to previous menu)
                savedCursors[currentId] = this.cursor;
                // Pop ignores the command argument; callers pass 0.
                command = callStack[--stackPointer];
                break;
            default:
                break;
        }

        int index = 0;
        while (index < scriptData.length && scriptData[index++] != command) {
        }
        int header = scriptData[index++];
        screenMode = header & 0xf;
        this.currentCommand = command;

        int entry;
        while ((entry = scriptData[index++]) != -1) {
            // The low 12 bits of each item word are its script id for runScript; buildItem decodes
            // the rest.
            itemCommands[itemCount] = (short) (entry & 0xFFF);
            buildItem(itemCount, entry);
            itemCount++;
        }

        // currentId indexes savedCursors and is what the next push stores.
        currentId = command & 0x7fffffff;
        // Clears the highlight bit on every item before one is chosen.
        setItemFlag((byte) 0, -1);

		// Check if this is a selection-type menu (screenMode 0 = selectable)
        if (screenMode == 0) {
			// Center the items vertically
            scrollOffset = (78 - 14 * itemCount) / 2 + 37;

            // In a selection scene scrollOffset is the y of the first row: (78 - 14n) / 2 + 37
            // centres n 14-pixel rows in 78 pixels below y 37; e.g. four items give 48, with rows
            // at 48, 62, 76, 90.
            for (int item = 0; item < itemCount; item++) {
                itemY[item] = (short) (14 * item);
            }

			// Determine default selection from header bits 4-7
            if ((header & 0xf0) >> 4 == 15) {
				// Restore previous cursor position from savedCursors array
                this.cursor = savedCursors[currentId];
            } else if ((header & 0xf0) >> 4 == 14) {
				// Use the game state byte indexed by header bits 8-11 as cursor position
                this.cursor = instance.gameState[(header & 0xf00) >> 8];
            } else {
				// Default: use cursor position from header directly
                this.cursor = (header & 0xf0) >> 4;
            }

			// Entering scene 0x80000002 from the top menu starts on item 3
            if (lastCommand == 0x80000000 && command == 0x80000002) {
                this.cursor = 3;
            }

			// Scene 0x80000008 restores the cursor from gameState[9]
            if (command == 0x80000008) {
                this.cursor = instance.gameState[9];
            }

			// Highlight the initially selected item
            setItemFlag((byte) 1, this.cursor);
        }

        if (screenMode == 1) {
            // Text scenes start at their first line.
            scrollOffset = 0;
        }
        repaintFlags |= 0xFFFF;
        // Remembered so the next enterScene can tell where it came from.
        lastCommand = command;

        if (screenMode == 0 && command == 0x80000000) {
            // Reaching the top selection scene clears gameState[33].
            instance.gameState[33] = (byte) 0;
        }
    }

    /**
     * Empties item rows from the top down, dropping texts and flags; positions and commands are
     * left for the next scene to overwrite.
     */
    void clearItems() {
        while (itemCount > 0) {
            itemCount--;
            itemFlags[itemCount] = 0;
            itemTexts[itemCount] = null;
        }
    }

    /**
     * Item word layout: bits 0-11 script id, 12-22 string id, 23-28 gameState index of a shown
     * value, 29-31 item type. Text scenes word-wrap one string into several rows; selection scenes
     * make one centred row.
     */
    void buildItem(int index, int info) {
        int textId = (info & 0x7ff000) >> 12;
        int valueId = (info & 0x1f800000) >> 23;

        if (screenMode == 1 || screenMode == 2) {
			// Word-wrap the text into lines of at most 123 pixels
            int count = this.itemCount;
            String text = instance.getString(textId);
            int spaceFlag = 0;
            int newlineFlag = 0;
            int overflow = 0;
            int done = 0;
            String word = "";
            String line = "";
            int indent = 1;
            int nextIndent = 1;
            // Lines are 12 pixels apart from y 58, matching the window drawItems tests.
            short yPos = (short) (count * 12 + 58);

            int charIndex = 0;
            while (done == 0) {
                char charAt = text.charAt(charIndex);
                switch (charAt) {
                    // Tab breaks like a space and indents this and following lines by 11 pixels
                    // until a newline or a wrap resets the indent to 1.
                    case '\t': {
                        spaceFlag = 1;
                        nextIndent = 11;
                        indent = 11;
                        break;
                    }
                    case '\n':
                        newlineFlag = 1;
                        spaceFlag = 1;
                        nextIndent = 1;
                        break;
                    case ' ':
                        spaceFlag = 1;
                        break;
                    // A middle dot is stored as '#'.
                    case '\u00b7':
                        word = new StringBuffer().append(word).append('#').toString();
                        break;
                    default:
                        word = new StringBuffer().append(word).append(charAt).toString();
                        break;
                }
                // The last character forces the pending word and line out.
                if (charIndex == text.length() - 1) {
                    newlineFlag = 1;
                    spaceFlag = 1;
                    done = 1;
                }
                // A pending space tries to append the word; if the line would reach 123 pixels,
                // the old line is emitted as an overflow and the loop runs again to place the word
                // on a new line. A newline emits the line as is. E.g. "aaa bbb" that fits comes
                // out as one line at the end; one that does not emits "aaa" on overflow, then
                // "bbb" on the final newline.
                while (spaceFlag != 0 || newlineFlag != 0 || overflow != 0) {
                    if (spaceFlag != 0) {
                        String previousLine = line;
                        if (line.length() == 0) {
                            line = word;
                        } else {
                            line = new StringBuffer().append(line).append(" ").append(word).toString();
                        }
                        // Measured with spacing 1 and glyph base 3, as drawItems draws it.
                        if (instance.measureText(line, 1, 0, 3) < 123) {
                            word = "";
                            spaceFlag = 0;
                            if (done != 0) {
                                newlineFlag = 1;
                            }
                        } else {
                            line = previousLine;
                            overflow = 1;
                            nextIndent = 1;
                        }
                    }
                    if (newlineFlag == 0 && overflow == 0) {
                        continue;
                    }
                    itemTexts[count] = line;
                    itemX[count] = (short) indent;
                    itemY[count] = yPos;
                    yPos += 12;
                    count++;
                    line = "";
                    visibleCount++;
                    if (overflow != 0) {
                        overflow = 0;
                    } else {
                        newlineFlag = 0;
                    }
                    indent = nextIndent;
                }
                ++charIndex;
            }
            // enterScene adds 1 after this returns, so itemCount ends equal to the number of
            // lines.
            this.itemCount = count - 1;
        } else {
            // Type 1 appends the number in gameState[valueId], type 2 an on/off name, type 3 a
            // level name; others show the string alone. E.g. type 1 with a value of 3 gives the
            // string, a space and "3".
            switch (info & 0xE0000000) {
                case 0x20000000:
                    itemTexts[index] = new StringBuffer().append(instance.getString(textId)).append(" ").append(instance.gameState[valueId]).toString();
                    break;
                case 0x40000000:
                    itemTexts[index] = new StringBuffer().append(instance.getString(textId)).append(" ").append(instance.getString(onOffNameIds[instance.gameState[valueId]])).toString();
                    break;
                case 0x60000000:
                    itemTexts[index] = new StringBuffer().append(instance.getString(textId)).append(" ").append(instance.getString(levelNameIds[instance.gameState[valueId]])).toString();
                    break;
                default:
                    itemTexts[index] = instance.getString(textId);
                    break;
            }
            // Centres the row on the 128-pixel screen.
            itemX[index] = (short) ((128 - instance.measureText(itemTexts[index], 1, 0, 3)) / 2);
        }
    }
    
    /**
     * Finds id in script and runs words until -1. Word layout: top nibble opcode, bits 8-15 a
     * gameState slot, low byte a signed value, low 28 bits an argument. Returns 1 when a scene was
     * requested, 5 after opcode 0x9, the current result on opcode 0x4 or at the end, and 6 if id
     * is absent.
     */
    byte runScript(int id, int[] script) {
        int depth = 0;
        // Saved enable state per nesting level, ten levels at most.
        boolean[] condStack = new boolean[10];
        for (int k = 0; k < 10; ++k) {
            condStack[k] = true;
        }
        boolean active = true;

        int result = 0;

		// Search for script ID in game data
        for (int pos = 0; pos < script.length; ++pos) {
            if (script[pos] == id) {
				// Found script - now execute it

				// Loop through commands until 0xffffffff (end marker)
                for (; script[pos] != -1; pos++) {
                    // The matched id word runs first as a command; item script ids fit in 12 bits,
                    // so its opcode is 0 and it does nothing.
                    int arg = script[pos] & 0xFFFFFFF;
                    int slot = (script[pos] & 0xFF00) >> 8;
                    byte value = (byte) (script[pos] & 0xFF);
                    int opcode = script[pos] & 0xF0000000;
                    // Control opcodes run even when inactive so nesting stays balanced: If saves
                    // the state and narrows it, Else flips only when the enclosing level was
                    // active, End restores. E.g. inside a false If, a nested If and its Else both
                    // stay inactive because the saved state is false.
                    switch (opcode) {
                        // If: following commands run only if gameState[slot] == value
                        case 0x10000000:
                            condStack[depth++] = active;
                            if (active) active = instance.gameState[slot] == value;
                            break;
                        // Else
                        case 0x20000000:
                            if (condStack[depth - 1]) {
                                active = !active;
                            }
                            break;
                        // End if
                        case 0x30000000:
                            --depth;
                            active = condStack[depth];
                            break;
                        default:
                            break;
                    }

                    if (active) {
                        switch (opcode) {
                            case 0x80000000:
								// Set gameState[slot] = value and save
                                instance.gameState[slot] = value;
                                // Each set is saved at once, bytes 0-31 only.
                                saveRecord(gameState, 32);
                                break;
                            case 0x90000000:
                                result = 5;
                                break;
                            case 0xa0000000:
								// Replace the current item's text with string arg
                                buildItem(this.cursor, arg << 12);

                                // arg << 12 moves arg into the string-id field of an item word, so
                                // the highlighted row is rebuilt showing that string.
                                repaintFlags |= 0xFFFF;
                                break;
                            case 0xb0000000:
								// Number of stack entries to drop after entering the next scene
                                stackDrop = arg;
                                break;
                            case 0xc0000000:
                                instance.playSound(6);
                                break;
                            case 0xd0000000:
                                instance.stopSounds();
                                break;
                            case 0xe0000000:
                                instance.setVibrate(333);
                                break;

                            case 0xf0000000:
                                enterScene(0, 2);
                                break;
                            // Stop the script and return its result
                            case 0x40000000:
                                return (byte) result;

                            case 0x50000000: // Copy between game state slots
                                // Unlike opcode 0x8, this copy is not saved.
                                instance.gameState[slot] = instance.gameState[value];
                                break;
							// Request entering scene slot | 0x80000000
                            case 0x70000000:
                                result = 1;
                                // The scene command is rebuilt with its top bit; handleInput
                                // pushes it after the script ends.
                                pendingScene = slot | 0x80000000;
                                break;
                        }

                    }
                }
                // Reaching -1 returns the result gathered so far.
                return (byte) result;
            }
        }

        return 6;
    }

    /**
     * -1 applies the flag to every item, top down.
     */
    void setItemFlag(byte flag, int index) {
        if (index == -1) {
            int count = this.itemCount;
            while (count > 0) {
                count--;
                setItemSelected(count, flag);
            }
        } else {
            setItemSelected(index, flag);
        }
    }

    /**
     * Bit 0x80 marks the highlighted row and any change forces a full redraw; modes other than 0
     * and 1 do nothing.
     */
    void setItemSelected(int index, int mode) {
        if (mode == 0) {
            itemFlags[index] &= ~0x80;
            repaintFlags |= 0xFFFF;
            return;
        }
        if (mode == 1) {
            itemFlags[index] |= 0x80;
            repaintFlags |= 0xFFFF;
            return;
        }
    }

    void drawItems(Graphics graphics) {
        for (int item = 0; item < itemCount; item++) {
            if (screenMode == 1) {
                if (itemY[item] + scrollOffset * 12 < 117 && itemY[item] + scrollOffset * 12 >= 57) {
                    instance.drawText(graphics, itemTexts[item],
                            itemX[item],
                            itemY[item] + scrollOffset * 12 - 12,
                            1, 0, 3, instance.getCellPixels(instance.menuPaletteId, 0));
                }
            } else if (screenMode == 0) {
                String text = itemTexts[item];
                short x = itemX[item];
                // The highlight is two bars, the darker one a pixel larger, leaving a dark edge on
                // the right and bottom.
                if ((itemFlags[item] & 0x80) != 0) {
                    graphics.setColor(0x68706E);
                    instance.drawSlantedBar(graphics, 2, scrollOffset + itemY[item], 124, 14, 1);
                    graphics.setColor(0xC8D8D4);
                    instance.drawSlantedBar(graphics, 2, scrollOffset + itemY[item], 123, 13, 1);
                }
                instance.drawText(graphics, text,
                        x,
                        itemY[item] + scrollOffset,
                        1, 0, 3, instance.getCellPixels(instance.menuPaletteId, 0));
            }
        }

        // Loading and result screens draw fixed lines from gameState instead of rows.
        if (screenMode == 3) {
            if (instance.gameState[33] == 3) {
                int startX = 37;
                // (128 - 37) / 6 = 15, so lines go at y 37, 67, 82 and 97.
                int spacing = (128 - startX) / 6;
                drawCentered(graphics, instance.getString(roundNameIds[instance.gameState[19]]), startX + spacing * 0);

                drawCentered(graphics, instance.getString(playerNameIds[instance.gameState[5]]), startX + spacing * 2);

                drawCentered(graphics, instance.getString(93), startX + spacing * 3);

                // The opponent is the permutation entry for the current round gameState[19].
                drawCentered(graphics, instance.getString(playerNameIds[gameState[11 + instance.gameState[19]]]), startX + spacing * 4);
            } else if (instance.gameState[33] == 2) {
                int startX = 37;
                // Same spacing, lines at y 37, 52, 67 and 97.
                int spacing = (128 - startX) / 6;
                drawCentered(graphics, instance.getString(playerNameIds[instance.gameState[5]]), startX + spacing * 0);

                drawCentered(graphics, instance.getString(93), startX + spacing * 1);

                drawCentered(graphics, instance.getString(playerNameIds[instance.gameState[6]]), startX + spacing * 2);

                drawCentered(graphics, instance.getString(204), startX + spacing * 4);
            } else {
                drawCentered(graphics, instance.getString(204), 64);
            }
        } else if (screenMode == 4) {
            if (instance.gameState[33] == 3) {
                int firstLineId;
                int secondLineId;
                int thirdLineId;
                // Three-line message chosen by gameState[32] and by whether the last round was 6.
                if (instance.gameState[32] == 0) {
                    if (lastLevel == 6) {
                        firstLineId = 120;
                        secondLineId = 123;
                        thirdLineId = 126;
                    } else {
                        firstLineId = 102;
                        secondLineId = 105;
                        thirdLineId = 108;
                    }
                } else {
                    firstLineId = 111;
                    secondLineId = 114;
                    thirdLineId = 117;
                }
                int startX = 37;
                // (119 - 37) / 5 = 16, so lines go at y 37, 53 and 69.
                int spacing = (119 - startX) / 5;
                drawCentered(graphics, instance.getString(firstLineId), startX + spacing * 0);
                drawCentered(graphics, instance.getString(secondLineId), startX + spacing * 1);
                drawCentered(graphics, instance.getString(thirdLineId), startX + spacing * 2);
            }
        } else if (screenMode == 2) {
            drawCentered(graphics, "RolandGarros", 55);
            drawCentered(graphics, "ACMEPB", 67);
            drawCentered(graphics, "1.0.7", 79);
            drawCentered(graphics, "www.studio.example", 91);
        }
    }

    /**
     * Centres str horizontally at y with the menu glyphs (spacing 1, part base 3) and colour table
     * 0.
     */
    void drawCentered(Graphics graphics, String str, int y) {
        instance.drawText(graphics, str, (128 - instance.measureText(str, 1, 0, 3)) / 2,
                y,
                1, 0, 3, instance.getCellPixels(instance.menuPaletteId, 0));
    }

    void onFrameEnd() {
        /* Empty implementation */
    }

    void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Stacks slant rectangles, each one pixel wider on both sides, two shorter and one lower than
     * the last, which rounds the corners; the last has the original x and width. With slant 1, as
     * drawItems uses, it is one rectangle: x 2, width 124 give (2, y, 124, height).
     */
    void drawSlantedBar(Graphics graphics, int x, int y, int width, int height, int slant) {
        x--;
        width += 2;
        int xRight = x + slant;
        int xLeft = width - (slant << 1);
        for (int step = 0; step < slant; step++) {
            fillRectangle(graphics, xRight, y, xLeft, height);
            height -= 2;
            xLeft += 2;
            xRight--;
            y++;
        }
    }

    // ============================================================
    //  GRAPHICS LOADING / SPLASH INIT
    // ============================================================

    /*
     Loading graphics data
     */
    void loadGraphics() {

        // Eight sprites and a 4096-entry scratch buffer for the intro. Registers sheet "2" and
        // colours from resource "8", builds both tables, adjusts colour alpha, pre-decodes parts
        // 1, 0 and 5, builds a 32x32 tile for the background effect, then enters state 3 with an
        // 11-second timer.
        initSprites(8, 4096);
        resetSpriteData();

        introSheetId = registerSprites("2");
        introPaletteId = registerFrames("8", 1056);
        buildFrames();
        buildParts();

        // Set the alpha nibbles of palette 0 entries 12-15
        short[] pixels = getCellPixels(introPaletteId, 0);
        // Colours are ARGB 4444 with alpha in the top nibble; decodeSprite bakes this table into
        // parts 0 and 5 below, so the alpha change has to come first.
        pixels[0xF] &= ~0xF000;
        pixels[0xE] &= ~0xF000;
        pixels[0xD] &= ~0xF000;
        pixels[0xC] &= ~0xF000;	// clear alpha bits
        pixels[0xF] |= 0x3000;    // set alpha = 3
        pixels[0xE] |= 0x5000;    // set alpha = 5
        pixels[0xD] |= 0x7000;    // set alpha = 7
        pixels[0xC] |= 0xF000;    // set alpha = F (fully opaque)

        pixels = null;
        // Decoding caches the pixels in partDecoded, so drawPart skips unpacking each frame and
        // later colour changes do not reach these parts.
        decodeSprite(1, getCellPixels(introPaletteId, 1));	// Decode part 1
        decodeSprite(0, getCellPixels(introPaletteId, 0));	// Decode part 0
        decodeSprite(5, getCellPixels(introPaletteId, 0));	// Decode part 5

        Graphics tileGraphics = Image.createImage(32, 32).getGraphics();
        // Draws part 1 into four 16-pixel quadrants rotated 0, 90, 180 and 270 degrees; e.g. i = 1
        // goes to (16, 0) at 90 and i = 3 to (16, 16) at 270.
        for (int i = 0; i < 4; i++) {
            drawPart(tileGraphics,
                    (i & 1) * 16,
                    (i >> 1) * 16, 1, i * 90,
                    getCellPixels(introPaletteId, 1));
        }

        pixelBuffer = new short[1024];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(tileGraphics);
        // Captures the tile as 1024 native-format pixels for drawPixels in paintState.
        directGraphics.getPixels(pixelBuffer, 0, 32, 0, 0, 32, 32, directGraphics.getNativePixelFormat());
        splashImage = loadImage("/10");
        // State 3 lasts until the 11-second input lock ends or a key is pressed.
        setStateTimed(3, 11000);
        introPending = false;
    }

    /**
     * The state's timer doubles as its timeout, since updateState waits on inputEnabled.
     */
    void setStateTimed(int newState, int timeoutMs) {
        this.state = newState;
        startTimer(timeoutMs);
    }

    void releasePixels() {
        pixelBuffer = null;
    }

    /**
     * Intro sequence, one call per frame: 3 plays sound 0 and waits, 4 arms 4 seconds and moves to
     * 1, 1 runs startGame once and waits again, 2 moves to 0, and 0 returns 2 so updateFrame
     * switches to the menu. Any key in the low nine bits ends a wait early.
     */
    byte updateState() {
        switch (state) {
            case 0:
                startTimer(0);
                splashImage = null;
                return 2;

            case 1:
            case 3: {
                // tick counts frames from the constructor, so sound 0 starts on the first frame.
                if (tick == 1) {
                    playSound(0);
                }
                if (tick > 1) {
                    if (introPending) {
                        resetSpriteData();
                        releasePixels();
                        introPending = false;
                        // Runs during the splash, so menu loading happens while the splash is
                        // shown.
                        startGame();
                    }
                    // Waits while the timer runs and no key is pressed; either ending moves on.
                    if (!inputEnabled && (pressedKeys & 0x1ff) == 0) {
                        break;
                    }
                    stopSounds();
                    this.state++;
                }
            }
            break;

            case 2: {
                setStateTimed(0, 0);
                break;
            }

            case 4: {
                setStateTimed(1, 4000);
                introPending = true;
                break;
            }

            case 5: {
                // After 0x8c (140) frames, seven seconds at 50 ms each, tick restarts and state 1
                // resumes.
                if (tick > 0x8c) {
                    tick = 0;
                    this.state = 1;
                }
            }
        }
        return 0;
    }

    /**
     * Draws the text four times one pixel off in the shadow colour, then once on top, giving an
     * outline; y is the bottom of the text.
     */
    void drawShadowText(Graphics graphics, String text, int x, int y, int shadowColor, int textColor, Font font) {

        graphics.setFont(font);
        graphics.setColor(shadowColor);
        graphics.drawString(text, x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    void paintState(Graphics graphics) {
        switch (state) {

            case 1:
            case 2: // Splash screen
                // The splash image is centred horizontally and bottom-aligned; string 204 is drawn
                // in white with a black outline near the bottom-left corner.
                graphics.drawImage(splashImage, (128 - splashImage.getWidth()) / 2, (128 - splashImage.getHeight()), 0);
                drawShadowText(graphics, instance.getString(204), 2,
                        126 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1),
                        0, 0xffffff,
                        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                break;

            case 3:
            case 4: {
                // step is 0 for the first half of each span-frame cycle and 1 for the second; e.g.
                // span 5: tick 7 gives 2 * 2 / 5 = 0, tick 8 gives 3 * 2 / 5 = 1. It scales the
                // random offsets below into a jitter.
                int span = randomInt(15) + 1;
                int step = tick % span * 2 / span;

                for (int row = 0; row < 9; row++) {
                    int frame = tick + row;
                    for (int col = 0; col < 9; col++) {
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                        // Tiles sit at 32-pixel steps; each tile's rotation advances with its row,
                        // column and the tick, and bits 0x2000 and 0x4000 add random horizontal
                        // and vertical flips.
                        directGraphics.drawPixels(pixelBuffer, false, 0, 32,
                                col * 16 * 2,
                                row * 16 * 2,
                                32, 32,
                                ((frame++ & 3) * 90) | (randomInt(1) << 13) | (randomInt(1) << 14),
                                directGraphics.getNativePixelFormat());
                    }
                }
                graphics.setColor(0x99aa00);
                // A line on every even row, drawn over the tiles.
                for (int line = 0; line < 64; line++) {
                    graphics.drawLine(0, line * 2, 128, line * 2);
                }
                // Skipped when tick divides by a random 30..35, so the part flickers; the second
                // part uses 20..26.
                if (tick % (30 + randomInt(5)) != 0) {
                    drawPart(graphics, randomInt(4) * step, 49 + randomInt(3) * step, 0, 0, instance.getCellPixels(instance.introPaletteId, 0));
                }
                if (tick % (20 + randomInt(6)) != 0) {
                    drawPart(graphics, 41 + randomInt(2) * step, 90 + randomInt(1) * step, 5, 0, instance.getCellPixels(instance.introPaletteId, 0));
                }
            }

            break;
        }
    }

    // ============================================================
    //  HELPERS
    // ============================================================

    public int randomInt(int max) {
        // Returns 0..max by folding nextInt to non-negative and taking the remainder; e.g.
        // randomInt(1) is 0 or 1.
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % (max + 1);
    }

    // ============================================================
    //  RESOURCE TABLES
    // ============================================================

    void initSprites(int count, int capacity) {
        // Sets pool size and scratch capacity, then reallocates every sprite array, discarding all
        // sprites and named entries.
        this.spriteCount = count;
        this.linkCount = capacity;
        allocateSprites();
    }

    void allocateSprites() {
		// Order/allocation arrays
        spriteOrder = new int[spriteCount];
        spriteIndex = new int[spriteCount];
        drawOrder = new int[spriteCount];
        activeCount = 0;

		// Per-sprite state arrays
        spriteX = new int[spriteCount];
        spriteY = new int[spriteCount];
        spriteZ = new int[spriteCount];
        spriteFlags = new int[spriteCount];
        spriteAnimIndex = new short[spriteCount];
        spriteFrame = new short[spriteCount];
        spritePixels = new short[spriteCount][];
        spritePixelsBackup = new short[spriteCount][];
        spriteTimer = new short[spriteCount];
        spriteSpeed = new short[spriteCount];

        namedSpriteNames = new String[20];
        namedSpriteAlign = new byte[20];
        namedSpriteX = new short[20];
        namedSpriteBase = new int[20];
        freeSlots = new short[20];
        namedSpriteW = new short[20];
        namedSpriteH = new short[20];
        namedSpriteAnchor = new short[20];
        namedSpriteGroup = new short[20];
        namedSpriteSlot = new short[spriteCount];
        // freeSlots is a stack of the 20 named indices, popped from 19 down.
        freeSlot = 19;

        for (short slot = 0; slot < 20; slot = (short) (slot + 1)) {
            freeSlots[slot] = slot;
        }
        for (short slot = 0; slot < spriteCount; slot = (short) (slot + 1)) {
            namedSpriteSlot[slot] = 2048;
        }

        for (int index = 0; index < spriteCount; index++) {
            spriteOrder[index] = index;
            spriteIndex[index] = index;
            // 0x8000 is a placeholder flag word that allocSprite overwrites.
            spriteFlags[index] = 32768;
        }

        scratchBuffer = new short[linkCount];
    }

    // ============================================================
    //  PART & FRAME TABLE LOADING
    // ============================================================

    void resetSpriteData() {
        // Drops all part, cell and colour tables and resets both registration lists; must run
        // before registerSprites and registerFrames, which write into the arrays it allocates.
        clearPartTables();
        clearFrameTables();

        cellPixels = null;
        partCompression = null;
        partPixels = null;
        partDecoded = null;
        frameFlags = null;
        animEnd = null;
        animStart = null;
        cellTiming = null;
        cellOffsets = null;
        cellPalette = null;
        partWidth = null;
        partHeight = null;
        partOffsetX = null;
        partOffsetY = null;
        // Four entries, the most sheets one build can hold.
        sheetFirstFrame = new short[4];
    }

    /**
     * Adds a sheet to the next buildParts and returns the bases before the add: frame base in the
     * low 16 bits, part base in the high. E.g. after one sheet of 10 frames and 30 parts, the next
     * call returns 30 << 16 | 10. Only the four header shorts are read here.
     */
    int registerSprites(String path) {
        int result = (totalFrames & 0xFFFF) | (totalParts << 16 & 0xFFFF0000);
        DataInputStream stream = openResource(path, 0);
        readShort(stream);  // compression
        short frames = readShort(stream);   // frame count
        short cells = readShort(stream);    // cell count
        short parts = readShort(stream);    // part count
        totalFrames += frames;
        totalCells += cells;
        totalParts += parts;
        closeStream(stream);
        sheetNames[sheetCount++] = path;
        return result;
    }

    /**
     * Reads each registered sheet in order: header (compression, frames, cells, parts), the parts,
     * then the frames with their cells. Numbering runs across sheets in registration order,
     * matching registerSprites' bases, so the totals must equal the sums of the sheet headers.
     */
    void buildParts() {
        int frame = 0;
        int cell = 0;
        short part = 0;

        frameFlags = new int[totalFrames];
        animEnd = new short[totalFrames];
        animStart = new short[totalFrames];
        cellPalette = new short[totalFrames];
        cellTiming = new short[totalCells];
        cellOffsets = new short[totalCells][2];
        cellPalette = new short[totalCells];
        partWidth = new short[totalParts];
        partHeight = new short[totalParts];
        partOffsetX = new short[totalParts];
        partOffsetY = new short[totalParts];

        partPixels = new short[totalParts][];
        partCompression = new byte[totalParts];
        partDecoded = new short[totalParts][];

        for (int sheet = 0; sheet < sheetCount; sheet++) {
            DataInputStream stream = openResource(sheetNames[sheet], 0);
            short compression = readShort(stream);
            short frames = this.readShort(stream);  // frame count
            readShort(stream);  // cell count
            short parts = readShort(stream);    // part count
            sheetFirstFrame[sheet] = part;
            short paletteBase = part;
            short partBase = part;

            for (int p = 0; p < parts; p++) {
                short rawLength = readShort(stream);
                // A length with bit 14 set reuses an earlier part of this sheet, its index in the
                // low bits counted from the sheet's first part, sharing the packed pixel array.
                if ((rawLength & 0x4000) == 0x4000) {// Check bit 14 - flag for "use existing part"
                    short refPart = (short) ((rawLength & ~0x4000) + partBase);
                    partWidth[part] = partWidth[refPart];
                    partHeight[part] = partHeight[refPart];
                    partOffsetX[part] = partOffsetX[refPart];
                    partOffsetY[part] = partOffsetY[refPart];
                    partPixels[part] = partPixels[refPart];
                } else {
                    partWidth[part] = this.readShort(stream);
                    partHeight[part] = this.readShort(stream);
                    partOffsetX[part] = this.readShort(stream);
                    partOffsetY[part] = this.readShort(stream);
                    // Otherwise the length counts the packed shorts that follow the four size
                    // fields.
                    partPixels[part] = new short[rawLength];
                    this.readShorts(stream, partPixels[part]);
                }
                // Every part of a sheet takes the sheet's compression.
                partCompression[part] = (byte) (compression & 0xff);
                part++;
            }

            for (int j = 0; j < frames; j++) {
                short frameWord = readShort(stream);
                // Frame word: high byte is the number of cells, low byte 1 for a looping
                // animation.
                int partsInFrame = (frameWord & 0xff00) >> 8;
                int frameFlag = frameWord & 0xff;
                frameFlags[frame] = 0;
                if (frameFlag == 1) {
                    frameFlags[frame] |= 1;
                }

                this.animStart[frame] = (short) (cell & 0xffff);
                // Inclusive range; e.g. starting at cell 12 with 3 cells spans 12..14.
                this.animEnd[frame] = (short) (this.animStart[frame] + partsInFrame - 1 & 0xffff);
                for (int k = 0; k < partsInFrame; k++) {
                    short pairWord = readShort(stream);
                    byte pairHi = (byte) ((pairWord & 0xff00) >> 8);
                    byte pairLo = (byte) (pairWord & 0xff);
                    // Each cell is two words: signed x and y offsets, then part (high byte,
                    // counted from the sheet's first part) and duration (low byte).
                    short offWord = readShort(stream);
                    short palette = (short) ((offWord & 0xff00) >> 8);
                    int timing = offWord & 0xff;
                    if (k == partsInFrame - 1 && (frameFlags[frame] & 1) == 0) {
                        timing -= 256;
                    }
                    cellTiming[cell] = (short) (timing << 8 & 0xffff);
                    cellOffsets[cell][0] = (short) (pairHi & 0xffff);
                    cellOffsets[cell][1] = (short) (pairLo & 0xffff);
                    cellPalette[cell] = (short) (palette + paletteBase);
                    ++cell;
                }
                ++frame;
            }
            closeStream(stream);
        }
        // Totals and the registration list go back to empty, so a later register-and-build
        // replaces these tables rather than adding to them.
        clearPartTables();
    }

    /**
     * Reserves 16 colour slots for a colour file read from offset within path and returns their
     * base; e.g. the second call returns 16.
     */
    int registerFrames(String path, int offset) {
        int result = sheetTotalIds;
        sheetTotalIds += 16;
        sheetPaths[sheetPathCount] = path;
        sheetOffsets[sheetPathCount++] = offset;
        return result;
    }

    /**
     * Reads each registered colour file: a short entry length and a count, then that many tables
     * into the file's 16 slots; unused slots stay null.
     */
    void buildFrames() {
        int cell = 0;
        cellPixels = new short[sheetTotalIds][];
        for (int sheet = 0; sheet < sheetPathCount; sheet++) {
            DataInputStream stream = openResource(sheetPaths[sheet], sheetOffsets[sheet]);
            int j;
            short cellLength = readShort(stream);
            short cellCount = readShort(stream);

            for (j = 0; j < cellCount; j++) {
                cellPixels[j + cell] = new short[cellLength];
                this.readShorts(stream, cellPixels[cell + j]);
            }
            cell += 16;
            this.closeStream(stream);
        }
        // Empties the colour registration list, so the next build starts fresh.
        clearFrameTables();
    }

    short getSheetFirstFrame(int sheet) {
        return sheetFirstFrame[sheet];
    }

    /**
     * Allocates a slot, sets its animation to animIdx + param3 and gives it colour table frameIdx
     * from base sheetIdx.
     */
    int addSprite(int flags, int animIdx, int param3, int sheetIdx, int frameIdx) {
        int slot = allocSprite(flags);
        setSpriteFrame(slot, animIdx, param3);
        setSpritePixels(slot, sheetIdx, frameIdx);
        return slot;
    }

    /**
     * Takes the next pooled slot, so activeCount must stay below spriteCount.
     */
    int allocSprite(int flags) {
        int slot = spriteOrder[activeCount];
        spriteIndex[slot] = activeCount;
        spriteFlags[slot] = flags;
        // Text sprites and raw-part sprites have no animation, so only other sprites get their
        // animation reset and flags set.
        if ((flags & 0x40000000) != 0x40000000 && (flags & 0x10000000) != 0x10000000) {
            markSpriteDirty(slot);
        }
        enableSprite(slot);
        activeCount++;
        return slot;
    }

    void setSpriteBounds(int slot, int x, int y, int z) {
        spriteX[slot] = x;
        spriteY[slot] = y;
        spriteZ[slot] = z;
    }

    /**
     * Restarts the animation at its first cell with speed 256 and recomputes the loop flag.
     */
    void markSpriteDirty(int slot) {
        resetSpriteAnim(slot, 0);
        spriteSpeed[slot] = 256;
        updateSpriteFlags(slot);
    }

    /**
     * An unchanged animation keeps playing from where it is.
     */
    void setSpriteFrame(int slot, int animIdx, int param3) {
        int newIndex = animIdx + (param3 & 0xffff);
        if (spriteAnimIndex[slot] != newIndex) {
            spriteAnimIndex[slot] = (short) (newIndex & 0xffff);
            markSpriteDirty(slot);
        }
    }

    /**
     * param2 is an offset from the animation's first cell.
     */
    void resetSpriteAnim(int slot, int param2) {
        spriteFrame[slot] = (short) (animStart[spriteAnimIndex[slot]] + param2 & 0xffff);
        spriteTimer[slot] = 0;
    }

    /**
     * Current cell counted from the animation's first cell.
     */
    int getSpriteFrameIndex(int slot) {
        return spriteFrame[slot] - animStart[spriteAnimIndex[slot]];
    }

    void setSpritePixels(int slot, int sheetIdx, int frameIdx) {
        spritePixels[slot] = getCellPixels(sheetIdx, frameIdx);
    }

    short[] getCellPixels(int sheetIdx, int paletteIdx) {
        return cellPixels[sheetIdx + paletteIdx];
    }

    void setSpriteSpeed(int slot, int speed) {
        spriteSpeed[slot] = (short) (speed & 0xffff);
    }

    /**
     * Sets the animating bit, and 0x20000 exactly when the animation loops.
     */
    void updateSpriteFlags(int slot) {
        spriteFlags[slot] |= 0x10000;
        if ((frameFlags[spriteAnimIndex[slot]] & 1) != 0) {
            spriteFlags[slot] |= 0x20000;
        } else {
            spriteFlags[slot] &= 0xFFFDFFFF;
        }
    }

    void markSpriteStopped(int slot) {
        spriteFlags[slot] &= 0xFFFEFFFF;
        spriteFlags[slot] |= 0x20000;
    }

    boolean isSpriteStopped(int slot) {
        return (spriteFlags[slot] & 0x20000) != 0;
    }

    int getSpriteFrameCount(int slot) {
        return animEnd[spriteAnimIndex[slot]] - animStart[spriteAnimIndex[slot]] + 1;
    }

    void enableSprite(int slot) {
        spriteFlags[slot] |= 2;
    }

    void disableSprite(int slot) {
        spriteFlags[slot] &= 0xFFFFFFFD;
    }

    /**
     * Draws visible active sprites from highest to lowest Z, so lower Z ends on top. Text sprites
     * go through drawNamedSprite, raw-part sprites draw spriteFrame as a part at the sprite
     * position, and animated ones draw their current cell's part plus the cell offsets.
     */
    void drawSprites(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        for (int index = 0; index < activeCount; index++) {
            drawOrder[index] = spriteOrder[index];
        }
        sortSpritesByZ();

        for (int index = 0; index < activeCount; index++) {
            int slot = drawOrder[index];
            if ((spriteFlags[slot] & 2) != 0) {
                short cellIndex;
                short palette;
                if ((spriteFlags[slot] & 0x10000000) == 0x10000000) {
                    drawNamedSprite(graphics, slot, spritePixels[slot]);
                } else {
                    if ((spriteFlags[slot] & 0x40000000) == 0x40000000) {
                        cellIndex = 0;
                        palette = spriteFrame[slot];
                    } else {
                        cellIndex = spriteFrame[slot];
                        palette = cellPalette[cellIndex];
                    }
                    int drawX;
                    int drawY;
                    if ((spriteFlags[slot] & 0x40000000) == 0x40000000) {
                        drawX = spriteX[slot];
                        drawY = spriteY[slot];
                    } else {
                        drawX = spriteX[slot] + cellOffsets[cellIndex][0];
                        drawY = spriteY[slot] + cellOffsets[cellIndex][1];
                    }
                    drawPart(graphics, drawX, drawY, palette, 0, spritePixels[slot]);
                }
            }
        }
    }

    /**
     * When a visible animating sprite's timer reaches the cell duration it moves to the next cell
     * and keeps the remainder; past the last cell, looping animations wrap to the first and others
     * hold the last and stop. The timer then grows by spriteSpeed, so speed 256 with duration 1280
     * shows a cell for about five updates.
     */
    void updateSprites() {
        for (int index = 0; index < activeCount; index++) {
            int slot = spriteOrder[index];
            if ((spriteFlags[slot] & 0x10002) == 0x10002) {
                short duration = cellTiming[spriteFrame[slot]];
                short last = animEnd[spriteAnimIndex[slot]];
                if (spriteTimer[slot] >= duration) {
                    spriteTimer[slot] -= duration;
                    spriteFrame[slot]++;
                    if (spriteFrame[slot] > last) {
                        if ((frameFlags[spriteAnimIndex[slot]] & 1) == 0) {
                            spriteFrame[slot] = last;
                            markSpriteStopped(slot);
                            spriteFlags[slot] |= 0x20000;
                        } else {
                            spriteFrame[slot] = animStart[spriteAnimIndex[slot]];
                        }
                    }
                }
                spriteTimer[slot] += spriteSpeed[slot];
            }
        }
    }

    /**
     * Bubble sort of drawOrder into descending Z that stops after a pass without swaps; equal Z
     * keeps the earlier order.
     */
    void sortSpritesByZ() {
        int remaining = this.activeCount;
        while (--remaining >= 0) {
            int swapped = 0;
            for (int index = 0; index < remaining; index++) {
                int current = drawOrder[index];
                int next = drawOrder[index + 1];
                if (spriteZ[current] < spriteZ[next]) {
                    int temp = drawOrder[index];
                    drawOrder[index] = drawOrder[index + 1];
                    drawOrder[index + 1] = temp;
                    swapped = 1;
                }
            }
            if (swapped == 0) {
                return;
            }
        }
    }

    void clearPartTables() {
        this.sheetNames = new String[4];
        this.totalParts = 0;
        this.totalCells = 0;
        this.totalFrames = 0;
        this.sheetCount = 0;
    }

    void clearFrameTables() {
        this.sheetPaths = new String[4];
        this.sheetOffsets = new int[4];
        this.sheetTotalIds = 0;
        this.sheetPathCount = 0;
    }

    int getPartWidth(int partId) {
        return partWidth[partId];
    }

    int getPartHeight(int partId) {
        return partHeight[partId];
    }

    /**
     * Creates a text sprite: its glyph base is base plus the part base in packed's high half, as
     * returned by registerSprites, its glyph spacing is -2, and its size is measured once here.
     */
    int addNamedSprite(int packed, int base, String text, int flags) {
        int namedBase = base + ((packed & 0xffff0000) >> 16);
        int slot = allocSprite(flags | 0x10000000);
        short named = allocNamedSlot();
        namedSpriteSlot[slot] = named;
        namedSpriteNames[named] = text;
        namedSpriteBase[named] = namedBase;
        namedSpriteAnchor[named] = -2;
        namedSpriteGroup[named] = 1;
        int size = measureNamedSprite(named);
        // The measurement packs the right edge in the high half and the bottom in the low.
        namedSpriteW[named] = (short) (size >> 16);
        namedSpriteH[named] = (short) (size & 0xffff);
        namedSpriteAlign[named] = 0;
        return slot;
    }

    short getNamedSpriteWidth(int slot) {
        return namedSpriteW[namedSpriteSlot[slot]];
    }

    short getNamedSpriteHeight(int slot) {
        return namedSpriteH[namedSpriteSlot[slot]];
    }

    void setSpriteName(int slot, String name) {
        short named = namedSpriteSlot[slot];
        namedSpriteNames[named] = name;
        int size = measureNamedSprite(named);
        namedSpriteW[named] = (short) (size >> 16);
        namedSpriteH[named] = (short) (size & 0xffff);
    }

    /**
     * Replaces only the low nibble of the alignment.
     */
    void setSpriteAlign(int slot, byte align) {
        short named = namedSpriteSlot[slot];
        namedSpriteAlign[named] &= ~0xf;
        namedSpriteAlign[named] |= align & 0xf;
    }

    // ============================================================
    //  NAMED SPRITES
    // ============================================================

    short allocNamedSlot() {
        // Pops a free index; at most 20 text sprites exist at once.
        return freeSlots[freeSlot--];
    }

    int measureNamedSprite(short named) {
        return drawText(null, namedSpriteNames[named], 0, 0,
                namedSpriteAnchor[named], 0,
                namedSpriteBase[named], null);
    }

    /**
     * Moves the anchor by the measured size: 4 centres and 2 bottom-aligns vertically, 8 centres
     * and 1 right-aligns horizontally. Returns x << 16 with y in the low 16 bits; e.g. width 40,
     * height 10, align 8 | 4 at (64, 64) gives (44, 59).
     */
    int computeSpriteOrigin(short named, int slot) {
        int x = spriteX[slot];
        int y = spriteY[slot];
        byte align = (byte) (namedSpriteAlign[named] & 0xf);

        if ((align & 0x4) == 0x4) {
            y -= namedSpriteH[named] >> 1;
        }
        if ((align & 0x2) == 0x2) {
            y -= namedSpriteH[named];
        }
        if ((align & 0x8) == 0x8) {
            x -= namedSpriteW[named] >> 1;
        }
        if ((align & 0x1) == 0x1) {
            x -= namedSpriteW[named];
        }
        return x << 16 | y & 0xffff;
    }

    void drawNamedSprite(Graphics graphics, int slot, short[] pixels) {
        short named = namedSpriteSlot[slot];
        int origin = computeSpriteOrigin(named, slot);
        drawText(graphics, namedSpriteNames[named],
                origin >> 16,
                origin & 0xffff,
                namedSpriteAnchor[named], 0,
                namedSpriteBase[named], pixels);
    }

    /*
     Hide or show the named sprites
     */
    void setSpritesHidden(boolean hidden) {
        // Hiding moves the visible bit of text sprites into bit 31; showing restores only sprites
        // hidden this way, so text sprites hidden by other means stay hidden.
        for (int index = 0; index < activeCount; index++) {
            int slot = spriteOrder[index];
            if ((spriteFlags[slot] & 0x10000000) == 0x10000000) {
                if (hidden && (spriteFlags[slot] & 2) == 2) {
                    spriteFlags[slot] &= 0xFFFFFFFD;
                    spriteFlags[slot] |= 0x80000000;
                } else if (!hidden && (spriteFlags[slot] & 0x80000000) == 0x80000000) {
                    spriteFlags[slot] &= 0x7FFFFFFF;
                    spriteFlags[slot] |= 2;
                }
            }
        }
    }

    // ============================================================
    //  TEXT RENDERER
    //  Renders text using the glyph parts of the sprite font
    // ============================================================

    int measureText(String text, int align, int param3, int partBase) {
        // Width in pixels: drawText's right edge from x 0 with nothing drawn.
        return drawText(null, text, 0, 0, align, param3, partBase, null) >> 16;
    }

    /**
     * Lays out text from glyph parts and returns maxRight << 16 | maxBottom; with graphics null it
     * only measures. Each glyph is part glyphBase + (char - 32) + shift, followed by align pixels
     * of spacing, and a space advances 2 pixels. E.g. "AB" with spacing 1 draws B one pixel right
     * of A's right edge.
     */
    int drawText(Graphics graphics, String text, int x, int y,
                 int align, int param3, int partBase, short[] pixelOverride) {
        if (text.length() == 0) {
            return 0;
        }

        int maxRight = -1;
        short maxBottom = -1;
        int advance = 0;
        int atWordStart = 1;
        int newLine = 0;
        // The high half of param3 offsets the glyph base.
        int glyphBase = partBase + ((param3 & 0xffff0000) >> 16);
        int lineStartX = x;
        int length = text.length();
        int shift = 0;

        for (int charIdx = 0; charIdx < length; ++charIdx) {
            char charAt = text.charAt(charIdx);
            switch (charAt) {
				// Newline - move to next line
                case '\n':
                    newLine = 1;
                    atWordStart = 1;
                    break;
				// Backspace toggles the alternate glyph set
                case 8:
                    // Switches to glyphs 128 parts further on until the next backspace.
                    shift ^= 128;
                    break;
				// Tab also starts a new line
                case 9:
                    newLine = 1;
                    atWordStart = 1;
                    break;
				// Carriage return sets the line start to the current x
                case 13:
                    // Later lines start at the x reached here.
                    lineStartX = x;
                    atWordStart = 1;
                    break;
                default:
					// Glyph rendering
                    int glyph = glyphBase + (charAt - 32) + shift;
                    // Line height comes from the first visible glyph of each word: its height plus
                    // 1.
                    if (charAt != ' ' && atWordStart != 0) {
                        advance = partHeight[glyph];
                        advance++;
                        atWordStart = 0;
                    }
                    // A pending newline applies at the next glyph, so trailing newlines add no
                    // height.
                    if (newLine != 0) {
                        y += advance;
                        x = lineStartX;
                        newLine = 0;
                    }

                    if (charAt != ' ') {
                        if (graphics != null) {
                            drawPart(graphics, x, y, glyph, 0, pixelOverride);
                        }
                        // Bounds use the glyph's offset and size whether or not it is drawn.
                        int right = x + (partWidth[glyph] + partOffsetX[glyph]);
                        short bottom = (short) (partHeight[glyph] + (y + partOffsetY[glyph]));
                        if (right > maxRight) {
                            maxRight = right;
                        }
                        if (bottom > maxBottom) {
                            maxBottom = bottom;
                        }
                        x = right + align;
                    } else {
                        x += 2;
                    }
                    break;
            }
        }

        // Text made only of spaces leaves both at -1, so the result is -1.
        return maxRight << 16 | (maxBottom & 0xFFFF);
    }

    // ============================================================
    //  PART DECODING & RENDERING
    // ============================================================

    void decodeSprite(int partId, short[] colorTable) {
        // Unpacks a part once into its own array with colours from colorTable, drops the packed
        // data and marks it uncompressed so drawPart uses the cache; parts already decoded are
        // left as they are. The array holds width × height plus 16 entries for 2-bit or 8 for
        // 4-bit parts.
        if (partCompression[partId] != 0) {
            short[] output = new short[partWidth[partId] * partHeight[partId] + 0x20 / partCompression[partId]];
            partDecoded[partId] = decodePart(partId, colorTable, output);
            partPixels[partId] = null;
            partCompression[partId] = 0;
        }
    }

    /**
     * Pre-decodes every part of animation base + animIdx with colour table sheetBase + param3;
     * parts already decoded keep their first colours. The do-while assumes at least one cell.
     */
    void copyCellRows(int animIdx, int base, int param3, int sheetBase) {
        int frame = base + (animIdx & 0xffff);
        int cellIndex = sheetBase + param3;
        int rows = animEnd[frame] - animStart[frame] + 1;
        int part = animStart[frame];
        do {
            decodeSprite(cellPalette[part], cellPixels[cellIndex]);
            part++;
        } while (--rows != 0);
    }

    /**
     * Skips parts wholly outside the 128×128 screen, then draws the decoded or cached pixels at x,
     * y plus the part offset with alpha in ARGB 4444 format; transform goes to drawPixels as
     * given.
     */
    void drawPart(Graphics graphics, int x, int y, int partId, int transform, short[] colorTable) {
        if (x + partOffsetX[partId] + partWidth[partId] < 0 || x + partOffsetX[partId] >= 128 ||
                y + partOffsetY[partId] + partHeight[partId] < 0 || y + partOffsetY[partId] >= 128) {
            return;
        }
        // Packed parts decode into the shared scratchBuffer, which the next draw overwrites.
        short[] pixelData = decodePart(partId, colorTable, scratchBuffer);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPixels(pixelData, true, 0, partWidth[partId],
                x + partOffsetX[partId],
                y + partOffsetY[partId],
                partWidth[partId], partHeight[partId],
                transform, 4444);
    }

    /**
     * 0 returns the cached array from decodeSprite; compression values other than 0, 2 and 4
     * return null.
     */
    short[] decodePart(int partId, short[] colorTable, short[] scratch) {
        switch (partCompression[partId]) {
            case 0:
                return partDecoded[partId];
            case 2:				// 2 bits per pixel, 8 pixels per short
                decodeBits(scratch, partPixels[partId], colorTable);
                return scratch;
            case 4:				// 4 bits per pixel, 4 pixels per short
                decodeNibbles(scratch, partPixels[partId], colorTable);
                return scratch;
            default:
                return null;
        }
    }

    /**
     * Four 4-bit colour indices per short, low nibble first: 0x4321 gives colours 1, 2, 3, 4 in
     * that order.
     */
    void decodeNibbles(short[] output, short[] input, short[] colorTable) {
        int inIndex = 0;
        int outIndex = 0;
        int length = input.length;
        if (length == 0) {
            return;
        }
        do {
            short word = input[inIndex++];
            output[outIndex++] = colorTable[word & 0xF];
            output[outIndex++] = colorTable[word >> 4 & 0xF];
            output[outIndex++] = colorTable[word >> 8 & 0xF];
            output[outIndex++] = colorTable[word >> 12 & 0xF];
        } while (--length != 0);
    }

    /**
     * Eight 2-bit indices per short, low bits first, so output needs eight entries per input
     * short.
     */
    void decodeBits(short[] output, short[] input, short[] colorTable) {
        int inIndex = 0;
        int outIndex = 0;
        int length = input.length;
        if (length == 0) {
            return;
        }
        do {
            short word = input[inIndex++];
            output[outIndex++] = colorTable[word & 3];
            output[outIndex++] = colorTable[word >> 2 & 3];
            output[outIndex++] = colorTable[word >> 4 & 3];
            output[outIndex++] = colorTable[word >> 6 & 3];
            output[outIndex++] = colorTable[word >> 8 & 3];
            output[outIndex++] = colorTable[word >> 10 & 3];
            output[outIndex++] = colorTable[word >> 12 & 3];
            output[outIndex++] = colorTable[word >> 14 & 3];
        } while (--length != 0);
    }

    /*
     Change sprite color
     */
    void setSpriteColorMode(int slot, byte mode) {
        // Mode 0 restores the shared colours. Any other mode sets the alpha of every
        // non-transparent colour to ~mode & 0xF, raised to 1 if it would be 0; e.g. mode 12 gives
        // alpha 3 and mode 15 gives 1. Fully transparent entries stay transparent.
        if (mode == 0) {
            if ((spriteFlags[slot] & 0x20000000) == 0x20000000) {
                spritePixels[slot] = spritePixelsBackup[slot];
            }
            spriteFlags[slot] &= 0xdfffffff;
            return;
        }

        byte tint = (byte) (~mode & 0xf);

        if (tint == 0) {
            tint = 1;
        }
        // The first change copies the table, so other sprites sharing it are unaffected, and keeps
        // the original for restoring.
        if ((spriteFlags[slot] & 0x20000000) != 0x20000000) {
            spritePixelsBackup[slot] = spritePixels[slot];
            short[] copy = new short[spritePixels[slot].length];
            System.arraycopy(spritePixels[slot], 0, copy, 0, spritePixels[slot].length);
            spritePixels[slot] = copy;
            spriteFlags[slot] |= 0x20000000;
        }
        int length = spritePixels[slot].length;
        while (length != 0) {
            --length;
            short pixel = spritePixels[slot][length];
            if ((pixel & 0xf000) != 0) {
                spritePixels[slot][length] =
                        (short) (pixel & ~0xf000 | tint << 0xc);
            }
        }
    }

    /*
     Change color sprite
     */
    void tintSprite(int slot, int tint) {
        // Keeps each visible colour's alpha and replaces its RGB with tint's low 12 bits, leaving
        // fully transparent entries alone; the first change copies the table as setSpriteColorMode
        // does.
        if ((spriteFlags[slot] & 0x20000000) != 0x20000000) {
            spritePixelsBackup[slot] = spritePixels[slot];
            short[] copy = new short[spritePixels[slot].length];
            System.arraycopy(spritePixels[slot], 0, copy, 0, spritePixels[slot].length);
            spritePixels[slot] = copy;
            spriteFlags[slot] |= 0x20000000;
        }

        int length = spritePixels[slot].length;
        while (length != 0) {
            --length;
            short masked = (short) (spritePixels[slot][length] & 0xf000);
            if (masked != 0) {
                spritePixels[slot][length] = (short) (masked | tint & ~0xf000);
            }
        }
    }

    /*
     Restore sprite colors
     */
    void restoreSpriteColor(int slot) {
        if ((spriteFlags[slot] & 0x20000000) == 0x20000000) {
            spritePixels[slot] = spritePixelsBackup[slot];
        }
        spriteFlags[slot] &= 0xdfffffff;
    }

    // ============================================================
    //  CONSTRUCTOR
    // ============================================================
    public GameScreen(CTmidlet midlet, Display display) {
        // Set first because the calls below reach state through instance.
        instance = this;
        this.midlet = midlet;
        this.display = display;

        System.gc();
        needsPaint = false;
        timedWait = false;
        inputEnabled = true;
        random = new Random(System.currentTimeMillis());
        // Sounds, strings and settings, the opponent table and the intro graphics all load here
        // before the loop starts.
        initSounds();
        loadSaveData();
        opponentStats = new byte[readTableValue(7, 1)];
        readByteTable(opponentStats, 7);
        loadGraphics();
        // Starts in the intro state armed by loadGraphics.
        screenState = 3;
        System.gc();
        tick = 0;
        nextFrameTime = 0L;
        destroyed = false;
        needsPaint = false;
        this.display.setCurrent(this);
        // The loop thread starts last, once all state exists.
        new Thread(this).start();
    }

    // ============================================================
    //  GAME LOOP
    // ============================================================
    CTmidlet midlet;
    Display display;
    volatile boolean destroyed;
    volatile boolean needsPaint;
    int vibrateMs;
    RaceScene subScreen;
    boolean timedWait;
    long waitUntil;
    boolean inputEnabled;
    int tick;
    long nextFrameTime;
    int reserved = 0;

    /*
     Main game loop, one frame every 50 ms
     */
    public void run() {

        // Waits for the next 50 ms boundary, updates one frame, then repaints and waits for the
        // paint to finish; e.g. at 1234 ms the next frame is due at 1250.
        while (!destroyed) {
            do {
                Thread.yield();
            } while (nextFrameTime > System.currentTimeMillis());
            nextFrameTime = (System.currentTimeMillis() / 50L + 1L) * 50L;
            tick++;

            // Ends the input lock set by startTimer.
            if (timedWait && System.currentTimeMillis() >= waitUntil) {
                timedWait = false;
                inputEnabled = true;
            }

            // Vibration requested during the last frame starts here at level 100.
            if (vibrateMs != 0) {
                try {
                    DeviceControl.startVibra(100, vibrateMs);
                } catch (Exception e) {
                }
                vibrateMs = 0;
            }

            updateFrame();

            if (!destroyed) {
                // paint draws only when this is set, so system repaints between frames draw
                // nothing.
                needsPaint = true;
                repaint();
                serviceRepaints();
            }
        }
        // The loop ends once shutdown sets destroyed, then the MIDlet is told to destroy itself.
        midlet.destroyApp(true);
    }

    // ============================================================
    //  PAINT
    // ============================================================
    int[] keyStates = new int[5];
    /**
     * keyStates holds press and release bits per key mask: 0 held, 1 pressed since the last latch,
     * 2 released; a release also sets entry 3 and clears entry 4.
     */
    int heldKeys;
    int pressedKeys;
    /**
     * Bytes 0-31 are saved to the record store; 32-35 live only for the session.
     */
    byte[] gameState = new byte[36];

    /*
     Paint screen
     */
    protected void paint(Graphics g) {

        if (destroyed) {
            return;
        }

        if (needsPaint) {

            switch (screenState) {
                case 1:
                    paintMenu(g);
                    break;
                case 2:
                    subScreen.paint(g);
                    break;
                case 3:
                    paintState(g);
                    break;
            }
            needsPaint = false;
        }
    }

    /**
     * Shutdown
     */
    void shutdown() {
        // Stops sound and vibration and ends run's loop, which then calls destroyApp; repeated
        // calls do nothing.
        if (!destroyed) {
            stopSounds();
            DeviceControl.stopVibra();
            subScreen = null;
            destroyed = true;
        }
    }

    /**
     * Called when the canvas is hidden
     */
    protected void hideNotify() {
        // Stops output, pauses a running race, drops key state so no key stays held, and asks
        // paintMenu for a full redraw.
        if (!destroyed) {
            stopSounds();
            DeviceControl.stopVibra();
            if (screenState == 2) {
                subScreen.pause();
            }
            clearKeys();
            repaintAll = true;
        }
    }

    /*
     Updating game frame
     */
    void updateFrame() {
        // Latches keys, then runs the current screen's update; return codes switch screens and
        // clear keys so a press does not carry over to the new screen.
        latchKeys();
        switch (screenState) {

            case 1:
                switch (handleInput()) {
                    case 1:
                        shutdown();
                        break;
                    case 3:
                        releaseGame();
                        // The race scene starts only after the menu has been released.
                        subScreen = new RaceScene();
                        subScreen.start();
                        screenState = 2;
                        clearKeys();
                        break;
                }
                break;

            case 2:
                switch (subScreen.tick()) {
                    case 1:
                        subScreen = null;
                        // The race returned 1: rebuild the menu.
                        startGame();
                        screenState = 1;
                        clearKeys();
                        break;
                }
                break;

            case 3:
                switch (updateState()) {
                    case 2:
                        screenState = 1;
                        clearKeys();
                        break;
                }
        }
    }

    /*
     Latch keys, shift current to previous
     */
    synchronized void latchKeys() {
        // Publishes this frame's keys, then clears a press while its key is held and a hold once
        // released. Trace: a tap between frames sets held, pressed and released, so this frame
        // sees it in both, then both bits clear. A key still down stays in heldKeys but appears in
        // pressedKeys on one frame only.
        pressedKeys = keyStates[1];
        heldKeys = keyStates[0];
        keyStates[1] &= ~keyStates[0];
        keyStates[0] &= ~keyStates[2];
        keyStates[2] = 0;
    }

    /*
     Reset all key states
     */
    synchronized void clearKeys() {
        for (int index = 0; index < 5; index++) {
            keyStates[index] = 0;
        }
        pressedKeys = 0;
        heldKeys = 0;
    }

    /*
     Handle a key press: decode and store input
     */
    protected void keyPressed(int keyCode) {
        // offset 0 writes keyStates 0 and 1 and clears 2.
        setKeyState(keyCode, 0);
    }

    /*
     Handle a key release
     */
    protected void keyReleased(int keyCode) {
        setKeyState(keyCode, 2);
    }

    /*
     Translate a raw keyCode into a bitmask and store it
     */
    synchronized void setKeyState(int key, int offset) {
        // Maps game-action codes and keypad digits to key bits and ignores other keys; offset 0
        // records a press, 2 a release.
        int mask;

        switch (key) {
            case -1:	// up
            case KEY_NUM2:
                mask = 1;
                break;
            case -4:	// right
            case KEY_NUM6:
                mask = 8;
                break;
            case -2:	// down
            case KEY_NUM8:
                mask = 2;
                break;
            case -3:	// left
            case KEY_NUM4:
                mask = 4;
                break;
            case -5:	// fire
            case KEY_NUM0:
            case KEY_NUM5:
                mask = 16;
                break;
            case -6:	// left soft key
                mask = 128;
                break;
            case -7:	// right soft key
                mask = 256;
                break;
            case KEY_NUM9:
            case KEY_NUM3:
            case KEY_POUND:
                mask = 64;
                break;
            case KEY_STAR:
            case KEY_NUM1:
            case KEY_NUM7:
                mask = 32;
                break;
            default:
                return;
        }

        keyStates[offset] |= mask;
        keyStates[offset + 1] |= mask;
        keyStates[offset + 2] &= ~mask;
    }

    /**
     * Reset save data to defaults
     */
    void resetSaveData() {
        // Zeroes all bytes, writes the defaults and saves bytes 0-31; used when no record exists.
        for (int index = 0; index < this.gameState.length; index++) {
            this.gameState[index] = 0;
        }
        this.gameState[0] = 2;
        this.gameState[1] = 1;
        this.gameState[27] = 1;
        this.gameState[23] = 1;
        this.gameState[2] = 2;
        this.gameState[28] = 2;
        this.gameState[24] = 2;
        this.gameState[3] = 1;
        this.gameState[29] = 1;
        this.gameState[25] = 1;
        this.gameState[5] = 0;
        this.gameState[6] = 1;
        this.gameState[7] = 1;
        this.gameState[8] = 1;
        this.gameState[26] = 1;
        saveRecord(this.gameState, 32);
    }

    /**
     * Load the string table and the saved settings
     */
    void loadSaveData() {
        // Strings load first since the string table starts at offset 0 of resource "16".
        loadStrings("16", 0);
        if (!loadRecord(gameState)) {
            resetSaveData();
        }
        // gameState[10] == 0 forces gameState[9] to 1, which shifts string ids in getString.
        if (gameState[10] == 0) {
            gameState[9] = 1;
        }
        // Session bytes 32-35 start each run at 0.
        for (int index = 32; index < gameState.length; index++) {
            gameState[index] = 0;
        }
    }

    /**
     * Disable input for the given time
     */
    void startTimer(int ms) {
        // Locks input until ms from now; run unlocks it on the first frame at or past that time,
        // so 0 unlocks on the next frame.
        waitUntil = System.currentTimeMillis() + ms;
        timedWait = true;
        inputEnabled = false;
    }

    /*
     Set vibrate
     */
    void setVibrate(int ms) {
        // Only when gameState[8] is non-zero; run starts the vibration on its next frame.
        if (gameState[8] != 0) {
            vibrateMs = ms;
        }
    }
}
