/*
 * Holds the game's resources and saved data in static fields that other game classes read and
 * write. It reads images from two packed resource files through offset tables, swaps three sets of
 * map graphics by level group, and plays eight MIDI players one at a time. It also loads a string
 * table and a fixed-layout configuration file, and saves scores, level progress and settings in
 * record stores. loadIndex must run before any readPack call, because readPack takes entry bounds
 * from the tables that loadIndex fills. loadConfig should run before loadSounds, since the volume
 * it reads is only applied when the players are created.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class Assets {

    /**
     * Seeded from the clock at class load; selectLevelMusic draws from it.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static boolean hintsEnabled = true;
    public static boolean soundEnabled = true;
    /**
     * Index into players of the track last started, or -1 when none is playing; playSound and
     * stopSound keep it in step with the players.
     */
    public static int currentSound = -1;
    public static long soundStartTime = 0L;
    /**
     * When true, the next playSound restarts its track even if that track is already current;
     * playSound clears the flag after that restart.
     */
    public static boolean replayRequested = false;

    public static String versionText = "1.1.3";
    public static String infoText;

    private static String[] strings;

    // ==================== GRAPHICS ====================

    public static Image tileImage;
    public static Image overlayImage;
    public static Image backdropImage;
    public static Image[] images;
    public static Image logoImage;
    public static Image splashImage;
    public static Image titleImage;
    public static Image levelSelectImage;
    public static Image levelIconsImage;
    public static Image arrowsImage;
    public static Image cursorArrowsImage;
    public static Image cornerImage;
    public static Image endingImage;

    /**
     * Group (1 to 3) whose tile and backdrop images are loaded; it starts at 0, so the first
     * setImageSet call always loads.
     */
    private static byte currentImageSet;
    /**
     * Pack index of the loaded overlay, or -1 after group 3 cleared it.
     */
    private static byte overlayImageSet;

    static int indexCount = 0;
    /**
     * Size of the index pack header, and so the start of entry 0: one skipped byte, a two-byte
     * count, then five bytes per entry.
     */
    static int indexDataEnd;
    /**
     * End offset of each index-pack entry, counted from the start of the file; an entry starts at
     * the previous entry's end, or at indexDataEnd for entry 0.
     */
    static int[] indexOffsets;
    /**
     * A value of 1 marks an entry whose bytes list other entries to be joined into an image,
     * rather than holding the image itself.
     */
    static byte[] indexCompressed;
    static int dataCount = 0;
    static int dataBase;
    static int[] dataOffsets;
    static byte[] dataCompressed;
    /**
     * Kept between reads so that a stream supporting mark can be reset to its start instead of
     * reopened.
     */
    private static volatile InputStream indexStream;
    private static volatile InputStream dataStream;
    /**
     * Only used to reach getResourceAsStream through its class.
     */
    static Object lock = new Object();

    /**
     * Maps a requested level slot 0..30 to its graphics group: slots 0-10 use group 1, slots 11-20
     * group 2 and slots 21-30 group 3.
     */
    public static final byte[] imageGroups = new byte[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3
    };

    /**
     * Decodes the images needed from the start into slots 0 to 3 and cursorArrowsImage, advancing
     * the bar by 4 in all. Slots 4 to 6 stay null until loadImageByCode fills them. Needs
     * loadIndex first.
     */
    public static final void loadImages(ProgressBar progress) throws IOException {
        images = new Image[7];

        byte[] resource = readPack("/i.pak", 23);
        images[0] = Image.createImage(resource, 0, resource.length);
        progress.increase(2);

        resource = readPack("/i.pak", 16);
        images[1] = Image.createImage(resource, 0, resource.length);
        progress.increase(2);

        resource = readPack("/i.pak", 0);
        cursorArrowsImage = Image.createImage(resource, 0, resource.length);

        resource = readPack("/i.pak", 4);
        images[2] = Image.createImage(resource, 0, resource.length);

        resource = readPack("/i.pak", 9);
        images[3] = Image.createImage(resource, 0, resource.length);
    }

    /**
     * Lazily loads the image for codes 18, 19 and 20 into slots 4, 5 and 6 and returns that slot;
     * an already loaded slot is reused without reading. Any other code, or a failed read, returns
     * -1.
     */
    public static final byte loadImageByCode(byte imageCode, byte level) {
        byte result = -1;

        try {
            if (imageCode == 18) {
                result = 4;
                if (images[4] == null) {
                    byte[] resource = readPack("/i.pak", 6);
                    images[4] = Image.createImage(resource, 0, resource.length);
                }
            } else if (imageCode == 19) {
                result = 5;
                if (images[5] == null) {
                    byte[] resource = readPack("/i.pak", 7);
                    images[5] = Image.createImage(resource, 0, resource.length);
                }
            } else if (imageCode == 20) {
                result = 6;
                if (images[6] == null) {
                    byte[] resource = readPack("/i.pak", 8);
                    images[6] = Image.createImage(resource, 0, resource.length);
                }
            }
        } catch (IOException e) {
            result = -1;
        }

        return result;
    }

    /**
     * Reads both pack headers into the offset and flag tables. Each header is one ignored byte and
     * a big-endian count, then for each entry a four-byte big-endian end offset and a one-byte
     * flag.
     */
    protected static final void loadIndex() throws IOException {

        if (indexStream != null && indexStream.markSupported()) {
            try {
                indexStream.reset();
            } catch (Exception e) {
                indexStream = lock.getClass()
                        .getResourceAsStream(
                                "/i.pak");
            }
        } else {
            indexStream = lock.getClass()
                    .getResourceAsStream(
                            "/i.pak");
        }
        InputStream stream = indexStream;
        stream.read(); 
        // The two bytes are joined big-endian and cast to short; for example 0x00 and 0x18 give 24
        // entries.
        indexCount = (short)((stream.read() & 0xFF) << 8 | stream.read() & 0xFF);

        indexOffsets = new int[indexCount];
        indexCompressed = new byte[indexCount];
        for (int i = 0; i < indexCount; i++) {
            indexOffsets[i] = (stream.read() & 0xFF) << 24
                | (stream.read() & 0xFF) << 16
                | (stream.read() & 0xFF) << 8
                | stream.read() & 0xFF;
            indexCompressed[i] = (byte)(stream.read() & 0xFF);
        }
        // Example: with 24 entries the header spans 3 + 24 + 96 = 123 bytes, so entry 0 starts at
        // offset 123.
        indexDataEnd = 3 + indexCount + (indexCount << 2);
        stream.close();

        if (dataStream != null && dataStream.markSupported()) {
            try {
                dataStream.reset();
            } catch (Exception e) {
                dataStream = lock.getClass()
                        .getResourceAsStream(
                                "/d.pak");
            }
        } else {
            dataStream = lock.getClass()
                    .getResourceAsStream(
                            "/d.pak");
        }
        stream = dataStream;
        stream.read(); 
        dataCount = (short)((stream.read() & 0xFF) << 8 | stream.read() & 0xFF);

        dataOffsets = new int[dataCount];
        dataCompressed = new byte[dataCount];
        for (int i = 0; i < dataCount; i++) {
            dataOffsets[i] = (stream.read() & 0xFF) << 24
                | (stream.read() & 0xFF) << 16
                | (stream.read() & 0xFF) << 8
                | stream.read() & 0xFF;
            dataCompressed[i] = (byte)(stream.read() & 0xFF);
        }
        dataBase = 3 + dataCount + (dataCount << 2);
        stream.close();
    }

    /**
     * Returns the bytes of one pack entry. Entry i spans from the end of entry i-1 (or the header
     * end for i = 0) to offsets[i]. The stream is first rewound to the file start so these
     * absolute offsets can be reached by skipping. A flagged entry is expanded into a full image
     * from the entries it names, and an unknown path throws IOException.
     */
    protected static final byte[] readPack(
            String path, int resourceIndex)
            throws IOException {
        InputStream source = null;
        int offsetBase = 0;
        int[] offsets = null;
        byte[] compressedFlags = null;
        byte[] buffer = null;

        if (path.equals("/i.pak")) {
            offsetBase = indexDataEnd;
            offsets = indexOffsets;
            compressedFlags = indexCompressed;

            if (indexStream != null && indexStream.markSupported()) {
                try {
                    indexStream.reset();
                } catch (Exception e) {
                    indexStream = lock.getClass()
                            .getResourceAsStream(
                                    path);
                }
            } else {
                indexStream = lock.getClass()
                        .getResourceAsStream(
                                path);
            }
            source = indexStream;
        } else if (path.equals("/d.pak")) {
            offsetBase = dataBase;
            offsets = dataOffsets;
            compressedFlags = dataCompressed;

            if (dataStream != null && dataStream.markSupported()) {
                try {
                    dataStream.reset();
                } catch (Exception e) {
                    dataStream = lock.getClass()
                            .getResourceAsStream(
                                    path);
                }
            } else {
                dataStream = lock.getClass()
                        .getResourceAsStream(
                                path);
            }
            source = dataStream;
        } else {
            throw new IOException();
        }

        int startOffset;
        int dataLen = 0;

        // Example: with offsets {130, 400, ...}, entry 1 starts at 130 and is 270 bytes long,
        // while entry 0 starts at the header end.
        startOffset = resourceIndex > 0
            ? offsets[(resourceIndex - 1)]
            : offsetBase;

        dataLen = offsets[resourceIndex] - startOffset;
        buffer = readChunk(source, startOffset, dataLen);

        if (compressedFlags[resourceIndex] == 1) {
            // The entry lists shared chunk entries; rebuild the PNG from its signature and those chunks.
            int sliceCount = buffer[0];
            short[] sliceIndices = new short[sliceCount];
            int p = 1;
            for (int i = 0; i < sliceIndices.length; i++) {
                sliceIndices[i] = (short)((buffer[p] & 0xFF) << 8
                    | buffer[(p + 1)] & 0xFF);
                p += 2;
            }
            // After the list is read, the stream sits at absolute offset currentOffset, and each
            // slice is reached by skipping forward from there. So the listed slices must lie after
            // the list entry and in ascending order, and every slice number must be at least 1.
            int currentOffset = startOffset + dataLen;

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            output.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });

            for (int i = 0; i < sliceIndices.length; i++) {
                short sliceIndex = sliceIndices[i];
                int sliceListOffset = offsets[(sliceIndex - 1)];
                // This is a relative skip distance. Example: with the stream at 500 and a slice
                // entry spanning 600..650, skip 100 and read 50; currentOffset becomes 500 + 100 +
                // 50 = 650, the slice end.
                int sliceStart = sliceListOffset - currentOffset;
                int sliceLength = offsets[sliceIndex] - offsets[(sliceIndex - 1)];
                byte[] slice = readChunk(source, sliceStart, sliceLength);
                output.write(slice);
                currentOffset += sliceStart + sliceLength;
            }

            buffer = output.toByteArray();
            output.close();
        }

        // Closes the stream kept in indexStream or dataStream; the next read resets or reopens it.
        source.close();

        return buffer;
    }

    /**
     * Skips offset bytes from the stream's current position, looping because skip may move fewer
     * bytes than asked. It then reads exactly length bytes; readFully throws EOFException if the
     * stream ends first.
     */
    protected static final byte[] readChunk(InputStream source, int offset, int length)
            throws IOException {
        int skipped = 0;
        do {
            skipped += (int)source.skip(offset - skipped);
        } while (skipped < offset);

        byte[] chunk = new byte[length];
        new DataInputStream(source).readFully(chunk, 0, length);
        return chunk;
    }

    /**
     * Switches the tile, backdrop and overlay images to the group of the requested slot, reading
     * from the pack only when the group changes. Example: slot 11 maps to group 2, which loads
     * entries 18 and 21 and, if not already loaded, entry 3 as overlay. Group 3 has no overlay.
     */
    public static final void setImageSet(byte requestedGroup) throws IOException {
        int tileResourceIndex = 17;
        int overlayResourceIndex = 2;
        int backdropResourceIndex = 20;
        // requestedGroup must be 0..30, or the table lookup throws.
        byte imageGroup = imageGroups[requestedGroup];
        if (imageGroup == 1) {
            tileResourceIndex = 17;
            overlayResourceIndex = 2;
            backdropResourceIndex = 20;
        } else if (imageGroup == 2) {
            tileResourceIndex = 18;
            overlayResourceIndex = 3;
            backdropResourceIndex = 21;
        } else if (imageGroup == 3) {
            tileResourceIndex = 19;
            overlayResourceIndex = 3;
            backdropResourceIndex = 22;
        }

        // When the group is already loaded, nothing is read, so repeated calls within one group
        // cost no pack access.
        if (currentImageSet != imageGroup) {
            byte[] resource = readPack("/i.pak", tileResourceIndex);
            tileImage = Image.createImage(resource, 0, resource.length);

            currentImageSet = imageGroup;
            resource = readPack("/i.pak", backdropResourceIndex);
            backdropImage = Image.createImage(resource, 0, resource.length);

            // Dropping the overlay and marking its set as -1 means a later switch to group 1 or 2
            // reloads it.
            if (imageGroup == 3) {
                overlayImage = null;
                overlayImageSet = -1;
            } else {
                if (overlayImageSet != overlayResourceIndex) {
                    resource = readPack("/i.pak", overlayResourceIndex);
                    overlayImage = Image.createImage(resource, 0, resource.length);
                    overlayImageSet = (byte)overlayResourceIndex;
                }

            }
        }

    }

    /**
     * Drops the map's object and tile arrays and zeroes their counts, asks for garbage collection,
     * then blocks the calling thread for one second. Code that reads GameMap data must not run
     * until that data is rebuilt.
     */
    public static final void freeResources() {
        GameMap.actors = null;
        GameMap.obstacles = null;
        GameMap.sprites3 = null;
        GameMap.sprites5 = null;
        GameMap.obstacleCount = 0;
        GameMap.actorCount = 0;
        GameMap.activeCount3 = 0;
        GameMap.activeCount5 = 0;
        GameMap.tiles = null;
        GameMap.items = null;
        System.gc();

        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
    }


    // ==================== MUSIC ====================

    private static String[] musicFiles;
    /**
     * One player per track, in musicFiles order; the track numbers passed to playSound index this
     * array.
     */
    public static Player[] players;
    /**
     * Level handed to VolumeControl.setLevel, whose range is 0 to 100; loadConfig overwrites the
     * default.
     */
    private static int volume = 30;
    /**
     * In-game track picked by selectLevelMusic, always 3, 4 or 5 once set.
     */
    public static int levelMusic = -1;

    /**
     * Creates, realizes and prefetches a MIDI player for each of the eight tracks, advancing the
     * bar by 12 each (96 in all). Tracks 1 and 2 play once and the rest loop until stopped. Any
     * exception ends the loop silently, leaving later players null, and skips applyVolume.
     */
    public static final synchronized void loadSounds(ProgressBar progress) {
        musicFiles = new String[8];
        musicFiles[0] = "Music_Action.mid";
        musicFiles[1] = "Music_End_Fail.mid";
        musicFiles[2] = "Music_End_Success.mid";
        musicFiles[3] = "Music_InGame_1.mid";
        musicFiles[4] = "Music_InGame_2.mid";
        musicFiles[5] = "Music_InGame_3.mid";
        musicFiles[6] = "Music_Outro.mid";
        musicFiles[7] = "Music_Theme.mid";

        try {
            Object loader = new Object();
            String[] dataFormats = {"audio/midi", "audio/amr"};
            players = new Player[8];

            for (int i = 0; i < 8; i++) {
                InputStream stream = loader.getClass()
                        .getResourceAsStream(
                                "/" + musicFiles[i]);
                // Every track is created as "audio/midi"; the second format in the array is never
                // passed.
                players[i] = Manager.createPlayer(stream, dataFormats[0]);
                players[i].realize();
                players[i].prefetch();
                players[i].setLoopCount(1);
                // A loop count of -1 repeats the track indefinitely.
                if (i == 7 || i >= 3 && i <= 5 || i == 6 || i == 0) {
                    players[i].setLoopCount(-1);
                }
                progress.increase(12);
            }

            applyVolume();
        } catch (Exception e) {
        }
    }

    public static final void selectLevelMusic() {
        // nextInt() % 3 lies in -2..2, so its absolute value is 0..2; for example -7 % 3 = -1
        // gives track 4.
        levelMusic = 3 + Math.abs(random.nextInt() % 3);
    }

    /**
     * Starts trackId only while sound is on. If another track is playing, it is stopped and its
     * media time reset first; asking again for the current track does nothing unless
     * replayRequested is set. Every call while sound is on ends with GameCanvas.sleep(100). Errors
     * are swallowed, and if start throws, currentSound keeps its old value.
     */
    public static final void playSound(int trackId) {
        try {
            if (soundEnabled) {
                if (currentSound == -1) {
                    players[trackId].start();
                    currentSound = trackId;
                    soundStartTime = System.currentTimeMillis();
                } else if (trackId != currentSound || replayRequested) {
                    players[currentSound].stop();
                    players[currentSound].setMediaTime(-1L);
                    players[trackId].start();
                    currentSound = trackId;
                    soundStartTime = System.currentTimeMillis();
                    replayRequested = false;
                }
                GameCanvas.sleep(100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops every running player, pausing 100 ms before and after each stop, and clears
     * currentSound even if a stop failed, so the next playSound starts fresh. A null or failing
     * player only skips its own slot.
     */
    public static final void stopSound() {
        int i;
        for (i = 0; i < 8; i++) {
            try {
                if (players[i].getState() == Player.STARTED) {
                    Thread.sleep(100L);
                    players[i].stop();
                    players[i].setMediaTime(-1L);
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
            }
        }
        currentSound = -1;
    }

    /**
     * Applies volume to all eight players; the first null entry or player without a volume control
     * ends the loop for the rest.
     */
    private static void applyVolume() {
        try {
            for (int i = 0; i < 8; i++) {
                VolumeControl vc = (VolumeControl)players[i]
                        .getControl(
                                "javax.microedition.media.control.VolumeControl");
                vc.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    // ==================== STRINGS ====================

    public static final void loadStrings() throws Exception {
        // The string file holds a four-byte count followed by that many modified-UTF-8 strings,
        // read into the table in order.
        InputStream stream = new Object()
                .getClass().getResourceAsStream("/lang.dat");
        DataInputStream data = new DataInputStream(stream);
        strings = new String[data.readInt()];

        for (short i = 0; i < strings.length; i++) {
            strings[i] = data.readUTF();
        }

        data.close();
    }

    /**
     * stringId indexes the loaded table directly; an id out of range throws, and a call before
     * loadStrings throws NullPointerException.
     */
    public static final String getString(short stringId) {
        return strings[stringId];
    }

    // ==================== RECORD STORE / SAVE ====================

    public static short[] scores;
    public static String[] names;
    private static RecordStore recordStore;
    private static byte slotCount;
    private static String storeName;

    /**
     * Sets the store name and slot count, sizes the score and name arrays, and fills them from the
     * store. count must not exceed the five default names.
     */
    public static final void openStore(String name, byte count) {
        storeName = name;
        slotCount = count;
        scores = new short[slotCount];
        names = new String[slotCount];
        loadScores();
    }

    /**
     * Reads the score table from record 1. An empty store first gets a default table written, so
     * the read that follows finds a record. Any exception is swallowed and leaves zeros and nulls
     * in the arrays.
     */
    private static void loadScores() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayInputStream input = null;
            DataInputStream data = null;

            if (recordStore.getNumRecords() == 0) {
                String[] defaultNames = {"Eon 1", "Eon 2", "Eon 3", "Eon 4",
                                         "Eon 5"};
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream outData = new DataOutputStream(output);

                for (int i = 0; i < slotCount; i++) {
                    // Default scores fall by 40 per slot: 200, 160, 120, 80, 40.
                    outData.writeShort(200 - 40 * i);
                    outData.writeUTF(defaultNames[i]);
                }

                byte[] savedData = output.toByteArray();
                recordStore.addRecord(savedData, 0, savedData.length);
            }

            // Record 1 is the first record added to the store, and it is the only one this code
            // uses.
            byte[] savedData = recordStore.getRecord(1);
            input = new ByteArrayInputStream(savedData);
            data = new DataInputStream(input);

            for (byte i = 0; i < slotCount; i++) {
                scores[i] = data.readShort();
                names[i] = data.readUTF();
            }

            data.close();
            input.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the current level as a single byte in record 1, adding the record the first time and
     * overwriting it after that; loadProgress reads the same layout.
     */
    public static final void saveProgress() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EPgamedata", true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeByte(GameCanvas.level);
        byte[] savedData = output.toByteArray();

        if (store.getNumRecords() == 0) {
            store.addRecord(savedData, 0, savedData.length);
        } else {
            store.setRecord(1, savedData, 0, savedData.length);
        }

        data.close();
        output.close();
        store.closeRecordStore();
    }

    /**
     * Returns the saved level, or -1 if nothing has been saved yet.
     */
    public static final byte loadProgress() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EPgamedata", true);
        byte result = -1;

        if (store.getNumRecords() > 0) {
            byte[] savedData = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(savedData);
            DataInputStream data = new DataInputStream(input);
            result = data.readByte();
            data.close();
            input.close();
        }
        store.closeRecordStore();

        return result;
    }

    /**
     * Writes the sound flag and then the hint flag, each as a byte 1 or 0; loadSettings must read
     * them in this order.
     */
    public static final void saveSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EPgamesettings", true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeByte(soundEnabled ? 1 : 0);
        data.writeByte(hintsEnabled ? 1 : 0);
        byte[] savedData = output.toByteArray();

        if (store.getNumRecords() == 0) {
            store.addRecord(savedData, 0, savedData.length);
        } else {
            store.setRecord(1, savedData, 0, savedData.length);
        }

        data.close();
        output.close();
        store.closeRecordStore();
    }

    /**
     * Restores both flags from the saved record and leaves the defaults when none exists; any byte
     * other than 1 reads as false. The return value is always -1.
     */
    public static final byte loadSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EPgamesettings", true);

        if (store.getNumRecords() > 0) {
            byte[] savedData = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(savedData);
            DataInputStream data = new DataInputStream(input);
            soundEnabled = data.readByte() == 1;
            hintsEnabled = data.readByte() == 1;
            data.close();
            input.close();
        }
        store.closeRecordStore();

        return -1;
    }

    // ==================== CONFIG ====================

    public static final void loadConfig() throws Exception {
        // Reads a fixed sequence of untagged fields, so every read must match the file's order and
        // width; adding or moving one shifts all later values.
        InputStream stream = new Object()
                .getClass().getResourceAsStream("/conf.dat");
        DataInputStream data = new DataInputStream(stream);
        GameCanvas.gameLoopDelay = data.readShort();
        // Number of loop delays per second: a delay of 50 ms gives 20, and a delay of 0 throws
        // ArithmeticException.
        Player2.queueLimit = 1000 / GameCanvas.gameLoopDelay;
        // Entries 0 and 7 of the first two gradient tables, and entries 0 and from 7 upward of the
        // third, are not read here and keep whatever GameMap gives them.
        GameMap.gradientColorsA[1] = data.readChar();
        GameMap.gradientColorsA[2] = data.readChar();
        GameMap.gradientColorsA[3] = data.readChar();
        GameMap.gradientColorsA[4] = data.readChar();
        GameMap.gradientColorsA[5] = data.readChar();
        GameMap.gradientColorsA[6] = data.readChar();
        GameMap.gradientColorsA[8] = data.readChar();
        GameMap.gradientColorsA[9] = data.readChar();
        GameMap.gradientColorsA[10] = data.readChar();
        GameMap.gradientColorsA[11] = data.readChar();
        GameMap.gradientColorsA[12] = data.readChar();
        GameMap.gradientColorsA[13] = data.readChar();
        GameMap.gradientColorsB[1] = data.readChar();
        GameMap.gradientColorsB[2] = data.readChar();
        GameMap.gradientColorsB[3] = data.readChar();
        GameMap.gradientColorsB[4] = data.readChar();
        GameMap.gradientColorsB[5] = data.readChar();
        GameMap.gradientColorsB[6] = data.readChar();
        GameMap.gradientColorsB[8] = data.readChar();
        GameMap.gradientColorsB[9] = data.readChar();
        GameMap.gradientColorsB[10] = data.readChar();
        GameMap.gradientColorsB[11] = data.readChar();
        GameMap.gradientColorsB[12] = data.readChar();
        GameMap.gradientColorsB[13] = data.readChar();
        GameMap.gradientColorsC[1] = data.readChar();
        GameMap.gradientColorsC[2] = data.readChar();
        GameMap.gradientColorsC[3] = data.readChar();
        GameMap.gradientColorsC[4] = data.readChar();
        GameMap.gradientColorsC[5] = data.readChar();
        GameMap.gradientColorsC[6] = data.readChar();
        infoText = data.readUTF();
        versionText = data.readUTF();
        GameCanvas.lineHeight = data.readShort();
        GameCanvas.visibleItems = data.readByte();
        GameCanvas.messageLines = data.readByte();
        GameCanvas.textX = data.readInt();
        GameCanvas.textMaxWidth = data.readInt();
        GameCanvas.textYOffset = data.readInt();
        GameCanvas.inputLines = data.readByte();
        GameCanvas.titleGap = data.readShort();
        GameCanvas.subtitleGap = data.readShort();
        GameCanvas.footerY = data.readShort();
        // One short in the file is read and discarded to keep the following fields aligned.
        data.readShort();
        GameCanvas.borderWidth = data.readByte();
        GameCanvas.colorCycleInterval = data.readShort();
        GameCanvas.menuInputDelay = data.readByte();
        GameCanvas.inputPollDelay = data.readByte();
        GameCanvas.splashDelay = data.readShort();
        GameCanvas.logoFrameCount = data.readByte();
        GameCanvas.splashEndFrame = data.readByte();
        GameCanvas.titleHeight = data.readShort();
        GameCanvas.collisionMargin = data.readShort();
        // Only takes effect on players created afterwards, since applyVolume runs only inside
        // loadSounds.
        volume = data.readInt();
        GameCanvas.scrollOffset = data.readShort();
        data.close();
    }
}
