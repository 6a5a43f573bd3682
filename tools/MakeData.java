/*
 * Builds the game's binary data files in the directory given as the first argument. The pictures
 * and the game data go into two packs that share one index layout, and the texts, settings, silent
 * MIDI tracks and splash logos are written as separate files. The game data pack holds 31
 * generated levels, each a character map turned by encode into tile, item and object-record
 * sections, followed by a sprite table and a tile table. Each file is built in memory, mostly with
 * DataOutputStream, so multi-byte numbers are big-endian, and write then puts it out whole.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files, as the loaders in src/main/java read them (see README):
 * i.pak (flat placeholder pictures), d.pak (levels, sprite definitions, tile table), lang.dat,
 * conf.dat, the silent Music_*.mid placeholders and the splash logos.
 *
 * Run: java tools/MakeData.java src/main/resources
 */
public class MakeData {
    static final int COLUMNS = 16;
    static final int ROWS = 8;

    public static void main(String[] args) throws IOException {
        // The output directory comes from args[0], and the run throws if no argument is given;
        // mkdirs leaves an existing directory as it is.
        File dir = new File(args[0]);
        dir.mkdirs();
        write(new File(dir, "i.pak"), pack(pictures()));
        write(new File(dir, "d.pak"), pack(gameData()));
        write(new File(dir, "lang.dat"), strings());
        write(new File(dir, "conf.dat"), config());
        String[] music = {"Action", "End_Fail", "End_Success", "InGame_1", "InGame_2", "InGame_3", "Outro", "Theme"};
        for (String name : music) {
            // Each of the eight tracks is the same three-second silent MIDI file; only the file
            // name differs.
            write(new File(dir, "Music_" + name + ".mid"), silentMidi(3));
        }
        for (int i = 1; i <= 5; i++) {
            // Logo i gets a flat colour raised by 0x20 per logo in red and green, from 0x404020
            // for the first to 0xC0C020 for the fifth.
            write(new File(dir, "logo" + i + ".png"), png(120, 60, 0x202020 + 0x202000 * i));
        }
    }

    // ==================== PICTURES ====================

    static List<byte[]> pictures() throws IOException {
        // One width and height pair per picture; the pack keeps this order, so a picture's
        // position here is its entry number in i.pak.
        int[][] sizes = {
            {80, 20}, {60, 60}, {120, 40}, {120, 40}, {40, 40}, {40, 20}, {40, 40}, {40, 40},
            {40, 40}, {20, 20}, {200, 150}, {240, 40}, {220, 250}, {200, 120}, {200, 150}, {14, 30},
            {80, 80}, {200, 200}, {200, 200}, {200, 200}, {120, 40}, {120, 40}, {120, 40}, {40, 40}
        };
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            // a different light flat colour for each picture, so dark text stays readable on it
            int rgb = (128 + i * 97 % 128) << 16 | (128 + (i * 53 + 90) % 128) << 8 | 128 + (i * 151 + 20) % 128;
            entries.add(png(sizes[i][0], sizes[i][1], rgb));
        }
        return entries;
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ==================== PACKS ====================

    /** byte (ignored), short count, count x (int endOffset, byte packed = 0), the entries. */
    static byte[] pack(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(entries.size());
        // End offsets are absolute within the pack, because the 3 header bytes and 5 bytes per
        // index entry come first; two entries of 10 and 20 bytes get ends 13 + 10 = 23 and 43.
        int end = 3 + 5 * entries.size();
        for (byte[] entry : entries) {
            end += entry.length;
            out.writeInt(end);
            out.writeByte(0);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    static List<byte[]> gameData() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        // Levels 0 to 30 become entries 0 to 30, so the sprite table is entry 31 and the tile
        // table entry 32.
        for (int level = 0; level <= 30; level++) {
            entries.add(level(level));
        }
        entries.add(sprites());
        entries.add(tileTable());
        return entries;
    }

    // ==================== LEVELS ====================
    // A level is drawn as ROWS lines of COLUMNS characters. Tiles: '#' wall (1), '=' floor (12),
    // '-' floor that an exploder can't break (22), 'H' ladder (2), '^' ladder top (3, a floor),
    // anything else no tile. Objects stand on the tile below their character: '1'-'9' dominoes of
    // that type, 'T' the trigger (10), 'P' the player, 'D' the exit door, 'S' a sign (its texts in
    // order from the level's signs), 'a' 'b' 'c' critters of codes 18, 19, 20 (their tasks in order
    // from the level's critters: task, range in cells, attack chance, speed).

    static byte[] level(int number) throws IOException {
        int[] signs = {};
        int[][] critters = {};
        String[] map;
        // Levels 1 to 30 cycle through ten layouts, and variant 0, 1 or 2 (levels 1-10, 11-20,
        // 21-30) lengthens the chains; level 14 is layout 3 with variant 1. Level 0 goes to the -1
        // case, and its variant is 0 because Java division truncates toward zero.
        int variant = (number - 1) / 10;
        switch (number == 0 ? -1 : (number - 1) % 10) {
            case -1: // tutorial
                map = room("PSSS1511T2.SD.");
                signs = new int[] {5, 9, 56, 58};
                break;
            case 0: // a plain chain
                map = room(variant == 0 ? "P.111T......D." : "P.111111T.a.D.");
                // encode takes one critter entry for each 'a', 'b' or 'c' in the map, so this
                // entry has no effect at variant 0, whose map has no critter.
                critters = new int[][] {{3, 2, 0, 1}};
                break;
            case 1: // a delay in the chain
                // The delay run grows with the variant, from one '5' at variant 0 to three at
                // variant 2.
                map = room("P.11" + "5".repeat(variant + 1) + "1T.b..D");
                critters = new int[][] {{1, 3, 0, 1}};
                break;
            case 2: // the first push bounces off a stopper and runs back to the trigger
                map = room("P.T" + "1".repeat(3 + variant) + "2..D.");
                break;
            case 3: // a gap in the chain: carry the spare domino into it
                map = room("1P.11" + "1".repeat(variant) + ".1T.c.D");
                critters = new int[][] {{7, 2, 0, 1}};
                break;
            case 4: // a tumbler rolls across the gap
                map = room("P.1" + "1".repeat(variant) + "6...1T.aD");
                critters = new int[][] {{3, 3, 20, 2}};
                break;
            case 5: // an exploder opens the floor: the chain and the player drop below
                map = floors("P.11" + "1".repeat(variant) + "4.", "=".repeat(6 + variant),
                        ".".repeat(5 + variant) + "11T.b.D");
                critters = new int[][] {{1, 2, 0, 1}};
                break;
            case 6: // the chain falls off a ledge onto a splitter; one half ends in a vanisher
                map = floors("P.111", "=====", "...813" + "1".repeat(2 + variant) + "T.aD");
                critters = new int[][] {{3, 2, 0, 1}};
                break;
            case 7: // a tumbler crosses the bridge that a bridger lays
                map = room("P.1" + "1".repeat(variant) + "67.1T...D");
                // Turns one cell of the bottom floor into an empty cell to make the gap. At
                // variant 0 that is column 6, just right of the bridger in column 5, since objects
                // start at column 1 after the wall.
                map[7] = map[7].substring(0, 6 + variant) + "." + map[7].substring(7 + variant);
                break;
            case 8: // an ascender carries the chain up to the ledge; a ladder leads up to the door
                // Drawn by hand: the chain and the ascender '9' (column 6) stand on the main
                // floor, while the trigger and door stand on the ledge in row 4, reached by the
                // ladder in column 13, which is topped by '^'.
                map = new String[] {
                    "################",
                    "#..............#",
                    "#.....##.......#",
                    "#......111T..D.#",
                    "#......======^=#",
                    "#............H.#",
                    "#P.1119......H.#",
                    "#==============#"
                };
                break;
            default: // a vanisher clears the way for a tumbler; critters about
                map = room("P.1" + "1".repeat(variant) + "68..1T.cD");
                critters = new int[][] {{7, 1, 10, 1}, {1, 2, 0, 1}};
                // Puts critter 'a' beside the player. encode scans each row from the left, so 'a'
                // takes the first critter entry and 'c', further right in the same row, takes the
                // second.
                map[6] = map[6].replace("P.", "Pa");
                break;
        }
        return encode(map, signs, critters);
    }

    /** One floor: the walls, the floor and one line of objects standing on it. */
    static String[] room(String objects) {
        // Row 0 is solid wall and the last row is floor between two walls. Every other row is
        // empty between walls, until the object line replaces row ROWS - 2, which stands on that
        // floor.
        String[] map = new String[ROWS];
        for (int r = 0; r < ROWS; r++) {
            map[r] = r == 0 ? "#".repeat(COLUMNS) : r == ROWS - 1 ? "#" + "=".repeat(COLUMNS - 2) + "#" : line("");
        }
        map[ROWS - 2] = line(objects);
        return map;
    }

    /** A ledge (floor row 4) above the main floor (row 7). */
    static String[] floors(String upper, String ledge, String lower) {
        String[] map = room(lower);
        // The upper objects go on row 3 so that they stand on the ledge drawn in row 4.
        map[3] = line(upper);
        map[4] = line(ledge);
        return map;
    }

    static String line(String inside) {
        // Pads with '.' to COLUMNS - 2 characters between the walls. An inside longer than 14
        // makes the repeat count negative, and String.repeat then throws IllegalArgumentException;
        // several layouts reach exactly 14 at variant 2.
        return "#" + inside + ".".repeat(COLUMNS - 2 - inside.length()) + "#";
    }

    static byte[] encode(String[] map, int[] signs, int[][] critters) throws IOException {
        byte[] tiles = new byte[COLUMNS * ROWS];
        byte[] items = new byte[COLUMNS * ROWS];
        ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(recordBytes);
        int count = 0, critterCount = 0, signCount = 0, doors = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                char ch = map[r].charAt(c);
                // indexOf returns -1 for anything outside "#H^", so every other character, object
                // characters included, becomes tile 0 (none), while '#', 'H' and '^' give 1, 2 and
                // 3.
                int tile = "#H^".indexOf(ch) + 1;
                tiles[r * COLUMNS + c] = (byte) (ch == '=' ? 12 : ch == '-' ? 22 : tile);
                // Cells are 20 pixels, and y is the pixel bottom of the character's cell, where
                // the object stands on the tile below; 'P' in row 6, column 1 gets x 20 and y 140.
                int x = c * 20, y = (r + 1) * 20;
                if (ch >= '1' && ch <= '9' || ch == 'T') {
                    // Dominoes and the trigger go into the item grid one row lower, on the cell of
                    // the tile they stand on. None of the drawn maps puts one in the last row, so
                    // the index stays inside the grid.
                    items[(r + 1) * COLUMNS + c] = (byte) (ch == 'T' ? 10 : ch - '0');
                } else if (ch == 'P' || ch == 'D' || ch == 'S' || ch >= 'a' && ch <= 'c') {
                    int code = ch == 'P' ? 0 : ch == 'D' ? 12 : ch == 'S' ? 13 : 18 + ch - 'a';
                    records.writeByte(code);
                    records.writeShort(x);
                    records.writeShort(y);
                    if (code == 12) {
                        records.writeByte(0);
                        doors++;
                    } else if (code == 13) {
                        // Signs take their text numbers in map order. A map therefore needs at
                        // least as many sign entries as 'S' characters, or the array index runs
                        // out of bounds.
                        records.writeByte(signs[signCount++]);
                    } else if (code >= 18) {
                        // The four critter values are followed by a zero byte and three zero
                        // shorts, so every critter record has the same length.
                        int[] critter = critters[critterCount++];
                        for (int value : critter) {
                            records.writeByte(value);
                        }
                        records.writeByte(0);
                        records.writeShort(0);
                        records.writeShort(0);
                        records.writeShort(0);
                    }
                    count++;
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The tile layer begins with its cell count, then the map width and height in pixels, 320
        // by 160.
        out.writeShort(tiles.length);
        out.writeShort(COLUMNS * 20);
        out.writeShort(ROWS * 20);
        out.write(tiles);
        // The item layer repeats the cell count and the width but writes 0 for its height.
        out.writeShort(items.length);
        out.writeShort(COLUMNS * 20);
        out.writeShort(0);
        out.write(items);
        // Five counts come before the records: all records, critters, two zero bytes, then doors
        // and signs together.
        out.writeByte(count);
        out.writeByte(critterCount);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(doors + signCount);
        // Flushes so that anything written through records has reached recordBytes before it is
        // copied.
        records.flush();
        out.write(recordBytes.toByteArray());
        return bytes.toByteArray();
    }

    // ==================== SPRITES AND TILES ====================

    static byte[] sprites() throws IOException {
        // per set: animations (each a list of frame numbers), then frames (x, bottom y, width, height, x offset)
        int[][][] animations = new int[21][][];
        int[][][] frames = new int[21][][];
        // Every set starts empty, so a set not filled below still writes a zero animation count
        // and a zero frame count.
        for (int set = 0; set < 21; set++) {
            animations[set] = new int[0][];
            frames[set] = new int[0][];
        }
        // player: 0-16, 17-30 the same while carrying (frames 11-20), 31/32 idle; frames all 40 x 40
        animations[0] = new int[33][];
        for (int a = 0; a < 33; a++) {
            // Player animation 16 runs frames 4-7, animations 17-30 frames 11 and 12, animations
            // 14 and 15 frames 2 and 3, animations 31 and 32 frames 8 and 9, and the rest frames 0
            // and 1.
            animations[0][a] = a == 16 ? new int[] {4, 5, 6, 7} : a >= 17 && a <= 30 ? new int[] {11, 12}
                    : a == 14 || a == 15 ? new int[] {2, 3} : a >= 31 ? new int[] {8, 9} : new int[] {0, 1};
        }
        frames[0] = repeat(46, new int[] {0, 40, 40, 40, 0});
        animations[11] = new int[][] {{0, 1, 2, 3}};
        frames[11] = new int[][] {{0, 20, 20, 20, 0}, {20, 20, 20, 20, 0}, {40, 20, 20, 20, 0}, {60, 20, 20, 20, 0}};
        animations[12] = new int[][] {{0}, {0, 1, 2}, {2}};
        frames[12] = repeat(3, new int[] {0, 80, 40, 80, 0});
        animations[13] = new int[][] {{0}};
        frames[13] = new int[][] {{40, 80, 40, 40, 0}};
        animations[14] = new int[0][];
        frames[14] = new int[30][];
        for (int i = 0; i < 30; i++) {
            // level icon positions on the level-select map, in pixels
            frames[14][i] = new int[] {2 * (10 + 35 * (i % 6)), 2 * (40 + 45 * (i / 6)), 0, 0, 0};
        }
        animations[15] = new int[][] {{0}, {1}};
        frames[15] = new int[][] {{0, 20, 20, 20, 0}, {20, 20, 20, 20, 0}};
        animations[16] = new int[][] {{0, 1, 2, 3}};
        frames[16] = repeat(4, new int[] {0, 40, 40, 40, 0});
        animations[17] = new int[][] {{0, 1}, {0, 1}, {0, 1}, {0, 1}};
        frames[17] = repeat(2, new int[] {0, 20, 20, 20, 0});
        for (int set = 18; set <= 20; set++) {
            animations[set] = new int[][] {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1, 0, 1}, {0, 1, 0, 1}};
            frames[set] = repeat(2, new int[] {0, 40, 40, 40, 0});
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table starts with the set count, then gives each set's animations as a count
        // followed by frame-number bytes.
        out.writeByte(21);
        int frameCount = 0;
        for (int set = 0; set < 21; set++) {
            out.writeByte(animations[set].length);
            for (int[] animation : animations[set]) {
                out.writeByte(animation.length);
                for (int frame : animation) {
                    out.writeByte(frame);
                }
            }
            frameCount += frames[set].length;
        }
        // 21 frame-count shorts plus five shorts per frame, so this value equals the number of
        // shorts written after it.
        out.writeShort(21 + 5 * frameCount);
        for (int set = 0; set < 21; set++) {
            out.writeShort(frames[set].length);
            for (int[] frame : frames[set]) {
                for (int value : frame) {
                    // Every frame value is written halved, so the numbers above are twice the
                    // stored ones; integer division drops the half of any odd value.
                    out.writeShort(value / 2);
                }
            }
        }
        return bytes.toByteArray();
    }

    static int[][] repeat(int count, int[] frame) {
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            // All rows are the same array object, so changing one frame would change them all.
            frames[i] = frame;
        }
        return frames;
    }

    /** Kinds: 0 wall, 1 floor, 2 ladder, 3 empty. Tiles 1-25 in the tile sheet, 26-28 in the backdrop sheet. */
    static byte[] tileTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(28);
        for (int tile = 1; tile <= 28; tile++) {
            // Tile 2 is a ladder, tile 3 and tiles 11-25 are floor, 26-28 are empty, and the rest
            // are wall. The two bytes after the kind give the sheet row and column: tile 12 is
            // floor at row 2, column 1, and tile 27 is empty at column 1 of the backdrop sheet.
            int kind = tile == 2 ? 2 : tile == 3 || tile >= 11 && tile <= 25 ? 1 : tile >= 26 ? 3 : 0;
            out.writeByte(kind);
            out.writeByte(tile <= 25 ? (tile - 1) / 5 : 0);
            out.writeByte(tile <= 25 ? (tile - 1) % 5 : tile - 26);
        }
        return bytes.toByteArray();
    }

    // ==================== TEXTS AND SETTINGS ====================

    static byte[] strings() throws IOException {
        String[] names = {"Standard", "Stopper", "Splitter", "Exploder", "Delay", "Tumbler", "Bridger", "Vanisher",
            "Ascender", "Trigger"};
        // Each rule starts with a newline, so a name followed by its rule reads as a title line
        // above the description.
        String[] rules = {
            "\nFalls over and knocks the next domino.",
            "\nCannot be pushed and never falls: dominoes lean on it or bounce back off it.",
            "\nWhen a domino drops onto it, it splits the chain in two, one half each way.",
            "\nBlows a hole in the floor under it: the domino behind it drops through.",
            "\nWaits a moment before it falls.",
            "\nKeeps tumbling on along the floor until it meets a domino or an edge.",
            "\nFalls across the gap ahead and turns into a bridge.",
            "\nVanishes once it lies flat.",
            "\nRises to the ceiling and knocks the domino beside it from there.",
            "\nMust fall last: then the exit door opens. It cannot be picked up."
        };
        // Slots 0-35 hold the fixed texts, 36-45 the domino names, 46-55 their rules in the same
        // order and 56-58 tutorial hints. Every slot is filled before writing, since writeUTF
        // throws on null.
        String[] texts = new String[59];
        String[] fixed = {
            "Domino Push", "Play", "Continue", "About", "Help",
            "Walk with 4 and 6 or Left and Right. Press 8 or Down to close a message.", "Exit", "Options", "Music",
            "Stand beside a domino and press 2 or Up to step behind it.", "Hints", ": on", ": off", "Back", "Select",
            "More", "Made by ", "Loading...", "Level complete!", "Game over", "Topple every domino in one push.",
            "Thanks for playing!", "The trigger must fall last.", "Controls",
            "4 6 or Left Right: walk\n2 8 or Up Down: climb ladders\nUp beside a domino: step behind it\n"
                + "5 or Fire: push, pick up or drop a domino\n0: look around, arrows move, 0 again returns\n"
                + "9: domino legend\nSoft keys: menu",
            "Yes", "No", "Enable sound?", "Level", "OK", "Try again",
            "Well done! Every domino of all thirty levels has fallen.", "Dominoes",
            "One push per level starts the chain. Every domino but stoppers must fall, the trigger last; then "
                + "walk into the open door with Up. Press 9 in a level for the legend.",
            "Tutorial", "Play the tutorial?"
        };
        // The fixed list has exactly 36 texts; any more would be overwritten by the names copied
        // into slot 36 onward.
        System.arraycopy(fixed, 0, texts, 0, fixed.length);
        for (int i = 0; i < 10; i++) {
            texts[36 + i] = names[i];
            texts[46 + i] = rules[i];
        }
        texts[56] = "Press 5 or Fire to push. Every domino must fall, the trigger last.";
        texts[57] = "Version $";
        texts[58] = "When the door opens, walk in and press Up.";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // An int count comes first, then each text in modified UTF-8 behind its two-byte length.
        out.writeInt(texts.length);
        for (String text : texts) {
            out.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    static byte[] config() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Values are written in a fixed order with no field names or lengths, so each value's
        // position and width here are all that identify it.
        out.writeShort(20);
        for (int value : new int[] {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
                0x66, 0xCC, 0xFF, 0xFF, 0xCC, 0xFF, 0x99, 0x66, 0x99, 0x66, 0x99, 0xCC,
                0x24, 0x24, 0x24, 0x3F, 0x11, 0x11}) {
            // writeChar stores each value as two bytes.
            out.writeChar(value);
        }
        // Two strings in modified UTF-8, followed by numbers of mixed widths.
        out.writeUTF("the Domino Push team");
        out.writeUTF("1.1.3");
        out.writeShort(18);
        out.writeByte(5);
        out.writeByte(5);
        out.writeInt(3);
        out.writeInt(89);
        out.writeInt(5);
        out.writeByte(3);
        out.writeShort(2);
        out.writeShort(5);
        out.writeShort(5);
        out.writeShort(0);
        out.writeByte(4);
        out.writeShort(20);
        out.writeByte(50);
        out.writeByte(50);
        out.writeShort(1500);
        out.writeByte(5);
        out.writeByte(11);
        out.writeShort(36);
        out.writeShort(160);
        out.writeInt(30);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /** A MIDI file of one track that plays nothing for the given seconds. */
    static byte[] silentMidi(int seconds) throws IOException {
        // Three seconds give 2880 ticks.
        int ticks = seconds * 960; // 480 ticks a quarter note at 120 beats a minute
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // A tempo meta event at delta 0 that sets 500000 microseconds per quarter note, which
        // gives the 120 beats a minute used above.
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        // The end-of-track delta as a three-byte variable-length number, with the high bit set on
        // all but the last byte; 2880 ticks encode as 0x80, 0x96, 0x40. Three bytes hold at most
        // 2^21 - 1 ticks.
        track.write(new byte[] {(byte) (0x80 | ticks >> 14 & 0x7F), (byte) (0x80 | ticks >> 7 & 0x7F), (byte) (ticks & 0x7F)});
        // End of track; the delay before it carries the whole silence.
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Header: format 0, one track, 480 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        // The chunk length is the track's size in bytes, taken after the track is fully built.
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
