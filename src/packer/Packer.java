/*
 * Packs the game's resources: reads the text sources in src/main/data and
 * writes the binary files that the MIDlet reads from the root of its jar
 * (strings and tables "16", colour tables "8", sprite sheets, images and
 * sounds). Each source file says its own layout at its top. The Maven build
 * runs it: java Packer.java <data folder> <classes folder>. It stops the build,
 * naming the line, on anything the game could not read.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Static state ties the steps together: data and out are set once by main, and where is reset by
 * each reader before it checks a line, so any IllegalArgumentException thrown below is reported
 * against the source line being read.
 */
public class Packer {

    // Where the tables start in "16": fixed in GameScreen's table readers
    static final int TABLES_AT = 3744;
    /**
     * Tables 0 to 8 come from tables.txt and tables 9 and 10 from menus.txt; the index in "16" has
     * one short per table.
     */
    static final int TABLE_COUNT = 11;
    /**
     * A scene's mode is stored as its index in this list, in the low 4 bits of its second word.
     */
    static final List<String> MODES = Arrays.asList("list", "text", "about", "loading", "result");
    /**
     * A value's type is its index in this list, stored above its 6-bit slot by value().
     */
    static final List<String> TYPES = Arrays.asList("text", "number", "onoff", "value3");
    /**
     * A script op is its index here, put in the top 4 bits of the word; indexes 0 and 6 hold empty
     * strings, which no word of a split line can equal, so no op word selects them.
     */
    static final List<String> OPS = Arrays.asList("", "if", "else", "end", "return", "copy", "", "goto",
            "set", "result", "label", "drop", "sound", "stop", "vibrate", "back");

    static Path data;
    static Path out;
    /**
     * The "file:line" of the line being checked, printed before the message when packing stops.
     */
    static String where;

    /**
     * Reads before it writes: readTables leaves slots 9 and 10 null, since it accepts table
     * numbers up to 8 only, and main fills them from the menus before "16" is written.
     */
    public static void main(String[] args) throws IOException {
        data = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        // Only IllegalArgumentException, NumberFormatException included as its subclass, becomes a
        // located message and exit code 1; an IOException leaves through main's throws clause.
        try {
            byte[][] tables = readTables();
            int[][] menus = readMenus();
            tables[9] = intTable(menus[0]);
            tables[10] = intTable(menus[1]);
            writeStringsAndTables(tables);
            writePalettes();
            writeSheets();
            writeMedia();
        } catch (IllegalArgumentException e) {
            System.err.println("Packer: " + where + ": " + e.getMessage());
            System.exit(1);
        }
    }

    // The lines of a source file as words, comments ('#' to the end) and blank lines left out
    static List<String[]> lines(String file) throws IOException {
        List<String[]> result = new ArrayList<>();
        List<String> text = Files.readAllLines(data.resolve(file), StandardCharsets.US_ASCII);
        for (int i = 0; i < text.size(); i++) {
            // A '#' anywhere ends the line's content, not only at its start.
            String line = text.get(i).replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                String[] words = line.split("\\s+");
                String[] numbered = new String[words.length + 1];
                // Element 0 of each entry is "file:line" with lines counted from 1, so the words
                // start at index 1 and callers test line[1] for the keyword.
                numbered[0] = file + ":" + (i + 1);
                System.arraycopy(words, 0, numbered, 1, words.length);
                result.add(numbered);
            }
        }
        return result;
    }

    static int number(String word, int min, int max) {
        int value;
        try {
            // Integer.decode takes a sign, a 0x, 0X or # prefix for hex and a leading 0 for octal,
            // so "0x1F" gives 31 and "010" gives 8; the range check below is inclusive at both
            // ends.
            value = Integer.decode(word);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + word + "' is not a number");
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException(value + " is not within " + min + ".." + max);
        }
        return value;
    }

    static int word(List<String> words, String word) {
        // The index found is the value that gets packed, so the order of the list is part of the
        // file format.
        int index = words.indexOf(word);
        if (index < 0) {
            throw new IllegalArgumentException("'" + word + "' is not one of " + words);
        }
        return index;
    }

    static void write(String name, byte[] bytes) throws IOException {
        // Files.write creates or replaces the file in the output folder.
        Files.write(out.resolve(name), bytes);
    }

    // ---- "16": the string table, then from byte 3744 the tables' index and the tables

    static void writeStringsAndTables(byte[][] tables) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        List<String> texts = readStrings();
        // The string count comes first, then for each string its length plus one, its ASCII bytes
        // and a 0 byte: "Hi" takes five bytes, 00 03 'H' 'i' 00. An id with no text still takes
        // three bytes, for its empty string.
        stream.writeShort(texts.size());
        for (String text : texts) {
            byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
            stream.writeShort(ascii.length + 1);
            stream.write(ascii);
            stream.write(0);
        }
        where = "strings.txt";
        // The location names the file alone here, since the size of the whole table is checked,
        // not one line.
        if (stream.size() > TABLES_AT) {
            throw new IllegalArgumentException("the string table takes " + stream.size()
                    + " bytes and would pass byte " + TABLES_AT + ", where the tables start");
        }
        // Zero bytes pad the string table so the index starts exactly at TABLES_AT.
        stream.write(new byte[TABLES_AT - stream.size()]);
        int offset = TABLE_COUNT * 2;
        for (int k = 0; k < TABLE_COUNT; k++) {
            // Each entry counts from its own position: entry k sits at TABLES_AT + 2k and holds 22
            // plus the lengths of the tables before k minus 2k. Table 0's entry at 3744 holds 22
            // and the table starts at 3766; if that table is 10 bytes long, entry 1 at 3746 holds
            // 30, pointing at 3776.
            stream.writeShort(offset - 2 * k);
            offset += tables[k].length;
        }
        for (int k = 0; k < TABLE_COUNT; k++) {
            stream.write(tables[k]);
        }
        write("16", bytes.toByteArray());
    }

    // strings.txt: "id<TAB>text<TAB>text<TAB>text" for a base id below 240 (one text a
    // language), "id<TAB>text" from 240; \n and \t stand for a new line and an indent
    static List<String> readStrings() throws IOException {
        List<String> texts = new ArrayList<>();
        List<String> text = Files.readAllLines(data.resolve("strings.txt"), StandardCharsets.US_ASCII);
        for (int i = 0; i < text.size(); i++) {
            String line = text.get(i);
            where = "strings.txt:" + (i + 1);
            // Only a line that starts with '#' is a comment here, and the line is split on tabs
            // untrimmed, unlike in lines().
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit -1 keeps trailing empty columns, so an empty last text still counts as a
            // column.
            String[] columns = line.split("\t", -1);
            int id = number(columns[0], 0, 2047);
            int languages = id < 240 ? 3 : 1;
            // && binds tighter than ||, so the id must be a multiple of 3 only below 240, while
            // the column count is checked on every line; "6<TAB>a<TAB>b<TAB>c" fills ids 6, 7 and
            // 8.
            if (id < 240 && id % 3 != 0 || columns.length != languages + 1) {
                throw new IllegalArgumentException("wants a base id (a multiple of 3) and three texts below 240, "
                        + "an id and one text from 240");
            }
            for (int language = 0; language < languages; language++) {
                // The list grows with empty strings up to the id, so ids may come in any order and
                // gaps stay empty; a later line with the same id replaces the text.
                while (texts.size() <= id + language) {
                    texts.add("");
                }
                // Only the two-character sequences \n and \t are replaced; any other backslash
                // stays as it is.
                String string = columns[language + 1].replace("\\n", "\n").replace("\\t", "\t");
                if (!StandardCharsets.US_ASCII.newEncoder().canEncode(string)) {
                    throw new IllegalArgumentException("the texts are ASCII only");
                }
                texts.set(id + language, string);
            }
        }
        return texts;
    }

    // tables.txt: "table <k> bytes" (short n, n bytes) or "table <k> rows <columns>"
    // (int rows<<16 | columns, the bytes row by row), the values on the lines below
    static byte[][] readTables() throws IOException {
        byte[][] tables = new byte[TABLE_COUNT][];
        ByteArrayOutputStream values = null;
        int columns = 0;
        int table = -1;
        List<String[]> lines = lines("tables.txt");
        // The appended "table" line with no number flushes the last table; its length of 2 tells
        // it from a real header and ends the loop.
        lines.add(new String[] {"tables.txt:end", "table"});
        for (String[] line : lines) {
            where = line[0];
            if (line[1].equals("table")) {
                if (table >= 0) {
                    // The previous table is closed only when the next header or the end line
                    // comes.
                    byte[] bytes = values.toByteArray();
                    ByteArrayOutputStream packed = new ByteArrayOutputStream();
                    DataOutputStream stream = new DataOutputStream(packed);
                    if (columns == 0) {
                        stream.writeShort(bytes.length);
                    } else if (bytes.length % columns != 0) {
                        throw new IllegalArgumentException("table " + table + " is not whole rows of " + columns);
                    } else {
                        // Six values under "rows 3" make 2 rows, and the int written is 2 << 16 |
                        // 3, which is 0x00020003.
                        stream.writeInt(bytes.length / columns << 16 | columns);
                    }
                    stream.write(bytes);
                    tables[table] = packed.toByteArray();
                }
                if (line.length == 2) {
                    break;
                }
                // A table number given twice keeps the later table.
                table = number(line[2], 0, 8);
                columns = line[3].equals("rows") ? number(line[4], 1, 255) : 0;
                values = new ByteArrayOutputStream();
            } else {
                for (int i = 1; i < line.length; i++) {
                    // Values from -128 to 255 keep only their low 8 bits, so -1 and 255 give the
                    // same byte.
                    values.write(number(line[i], -128, 255));
                }
            }
        }
        // Only tables 0 to 8 are required here; 9 and 10 are filled by main.
        for (int k = 0; k < 9; k++) {
            if (tables[k] == null) {
                throw new IllegalArgumentException("table " + k + " is missing");
            }
        }
        return tables;
    }

    static byte[] intTable(int[] ints) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        // A short count followed by big-endian ints, the form of tables 9 and 10.
        stream.writeShort(ints.length);
        for (int value : ints) {
            stream.writeInt(value);
        }
        return bytes.toByteArray();
    }

    // menus.txt: scenes (table 9) and commands (table 10), see its top
    static int[][] readMenus() throws IOException {
        List<String[]> lines = lines("menus.txt");
        Map<String, Integer> commands = new HashMap<>();
        // A first pass numbers the commands from 1 in file order, so items and scripts can name a
        // command defined further down; 0 is left for "-", no command.
        for (String[] line : lines) {
            if (line[1].equals("command")) {
                commands.put(line[2], commands.size() + 1);
            }
        }
        List<Integer> scenes = new ArrayList<>();
        List<Integer> script = new ArrayList<>();
        List<Integer> block = null;
        for (String[] line : lines) {
            where = line[0];
            String key = line[1];
            if (key.equals("scene") || key.equals("command")) {
                if (block != null) {
                    // Every scene and every command ends with a -1 word; the last one is closed
                    // after the loop.
                    block.add(-1);
                }
                if (key.equals("scene")) {
                    block = scenes;
                    // Cursor 15 is "last", 14 is "state" with a slot from the next word put in
                    // bits 8 to 11, and 0 to 13 is a fixed position.
                    int cursor = line[4].equals("last") ? 15 : line[4].equals("state") ? 14 : number(line[4], 0, 13);
                    // The scene's first word has the top bit set, which marks where a scene
                    // starts; "scene 5 text 2" gives 0x80000005 and then 1 | 2 << 4, which is
                    // 0x21.
                    block.add(0x80000000 | number(line[2], 0, 255));
                    block.add(word(MODES, line[3]) | cursor << 4 | (cursor == 14 ? number(line[5], 0, 15) << 8 : 0));
                } else {
                    block = script;
                    block.add(commands.get(line[2]));
                }
            } else if (key.equals("item") && block == scenes) {
                int command = line[2].equals("-") ? 0 : commands.getOrDefault(line[2], -1);
                if (command < 0) {
                    throw new IllegalArgumentException("no command '" + line[2] + "'");
                }
                // The command goes in the low bits, the text id 0..2047 from bit 12 and the value
                // from bit 23; "item go 300 number 4", with go as command 2, gives 2 | 300 << 12 |
                // (4 | 1 << 6) << 23, which is 0x2212C002.
                block.add(command | number(line[3], 0, 2047) << 12 | value(line, 4) << 23);
            } else if (block == script) {
                // Any other line inside a command is an op; an "item" line there fails here
                // because item is not an op.
                int op = word(OPS, key);
                int code = op << 28;
                if (op == 1 || op == 8) {
                    // For if and set, a slot 0..35 goes in bits 8 to 15 and a signed byte, masked,
                    // in the low 8 bits, so "set 3 -1" gives 0x800003FF.
                    code |= number(line[2], 0, 35) << 8 | number(line[3], -128, 127) & 0xff;
                } else if (op == 5) {
                    code |= number(line[2], 0, 35) << 8 | number(line[3], 0, 35);
                } else if (op == 7) {
                    code |= number(line[2], 0, 255) << 8;
                } else if (op == 10) {
                    // A label holds a text id in the low 11 bits and an optional typed value from
                    // bit 11.
                    code |= number(line[2], 0, 2047) | value(line, 3) << 11;
                } else if (op == 11) {
                    code |= number(line[2], 0, 12);
                }
                // Ops not handled above, such as else, end or return, are the op code alone.
                block.add(code);
            } else {
                throw new IllegalArgumentException("'" + key + "' outside a scene or a command");
            }
        }
        block.add(-1);
        int[][] tables = {new int[scenes.size()], new int[script.size()]};
        for (int i = 0; i < scenes.size(); i++) {
            tables[0][i] = scenes.get(i);
        }
        for (int i = 0; i < script.size(); i++) {
            tables[1][i] = script.get(i);
        }
        return tables;
    }

    // "[<type> <slot>]" of an item or a label: slot in the low 6 bits, type above them
    static int value(String[] line, int at) {
        // Without a type word the value is 0, the same as "text 0"; "onoff 7" gives 7 | 2 << 6,
        // which is 135.
        if (line.length <= at) {
            return 0;
        }
        return number(line[at + 1], 0, 35) | word(TYPES, line[at]) << 6;
    }

    // ---- "8": colour tables

    // palettes.txt: "block <offset> <entries>", then a line a cell: its colours, ARGB 4444
    // in hex, the entries left out are 0 (transparent)
    static void writePalettes() throws IOException {
        byte[] file = new byte[0];
        int end = 0;
        DataOutputStream stream = null;
        ByteArrayOutputStream block = null;
        int offset = 0;
        int entries = 0;
        List<String[]> lines = lines("palettes.txt");
        // The appended "block" line with no numbers flushes the last block and ends the loop.
        lines.add(new String[] {"palettes.txt:end", "block"});
        for (String[] line : lines) {
            where = line[0];
            if (line[1].equals("block")) {
                if (block != null) {
                    byte[] cells = block.toByteArray();
                    // Each block lands at its own offset, which may not be below the end of the
                    // previous one, and the bytes between stay 0. A 4-entry block with two cell
                    // lines has 16 bytes of cells, the header 00 04 00 02, and ends at offset +
                    // 20.
                    file = Arrays.copyOf(file, offset + 4 + cells.length);
                    file[offset] = (byte) (entries >> 8);
                    file[offset + 1] = (byte) entries;
                    file[offset + 2] = (byte) (cells.length / entries / 2 >> 8);
                    file[offset + 3] = (byte) (cells.length / entries / 2);
                    System.arraycopy(cells, 0, file, offset + 4, cells.length);
                    end = file.length;
                }
                if (line.length == 2) {
                    break;
                }
                offset = number(line[2], end, 65535);
                entries = number(line[3], 1, 16);
                block = new ByteArrayOutputStream();
                stream = new DataOutputStream(block);
            } else {
                // line.length counts the location word, so a cell line may hold at most entries +
                // 1 words.
                if (line.length > entries + 1) {
                    throw new IllegalArgumentException("more than " + entries + " colours");
                }
                for (int i = 1; i <= entries; i++) {
                    // A colour that is not hex throws NumberFormatException, which main catches as
                    // an IllegalArgumentException.
                    stream.writeShort(i < line.length ? Integer.parseInt(line[i], 16) : 0);
                }
            }
        }
        write("8", file);
    }

    // ---- sprite sheets

    // sheets.txt: "sheet <name> <bits>", then its parts ("part <width> <height> <offsetX>
    // <offsetY> <colour>", one colour all over; "repeat <part> [<count>]") and its frames
    // ("frame loop|once", then for each cell "<dx> <dy> <part> <ticks>")
    static void writeSheets() throws IOException {
        List<String[]> lines = lines("sheets.txt");
        // The appended "sheet" line with no name writes the last sheet and ends the loop.
        lines.add(new String[] {"sheets.txt:end", "sheet"});
        String name = null;
        int bits = 0;
        int parts = 0;
        int frames = 0;
        int cells = 0;
        ByteArrayOutputStream partBytes = null;
        ByteArrayOutputStream frameBytes = null;
        for (String[] line : lines) {
            where = line[0];
            if (line[1].equals("sheet")) {
                if (name != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream stream = new DataOutputStream(bytes);
                    // A sheet's file, named after the sheet, is four shorts (bits, frames, cells
                    // and parts), then the part records, then the frame records.
                    stream.writeShort(bits);
                    stream.writeShort(frames);
                    stream.writeShort(cells);
                    stream.writeShort(parts);
                    partBytes.writeTo(stream);
                    frameBytes.writeTo(stream);
                    write(name, bytes.toByteArray());
                }
                if (line.length == 2) {
                    break;
                }
                name = line[2];
                bits = number(line[3], 2, 4);
                if (bits == 3) {
                    throw new IllegalArgumentException("a sheet has 2 or 4 bits a pixel");
                }
                // Counts restart for each sheet, so part indexes in repeat and frame lines count
                // from the sheet's first part.
                parts = frames = cells = 0;
                partBytes = new ByteArrayOutputStream();
                frameBytes = new ByteArrayOutputStream();
            } else if (line[1].equals("part")) {
                DataOutputStream stream = new DataOutputStream(partBytes);
                int width = number(line[2], 1, 255);
                int height = number(line[3], 1, 255);
                int colour = number(line[6], 0, (1 << bits) - 1);
                // The pixels are packed bits each into shorts, rounded up: 3 by 3 at 2 bits is 18
                // bits, and (18 + 15) / 16 gives 2 shorts.
                int shorts = (width * height * bits + 15) / 16;
                stream.writeShort(shorts);
                stream.writeShort(width);
                stream.writeShort(height);
                stream.writeShort(number(line[4], -128, 127));
                stream.writeShort(number(line[5], -128, 127));
                int word = 0;
                // The colour is repeated across all 16 bits: colour 5 at 4 bits makes 0x5555, and
                // colour 3 at 2 bits makes 0xFFFF.
                for (int i = 0; i < 16; i += bits) {
                    word |= colour << i;
                }
                for (int i = 0; i < shorts; i++) {
                    stream.writeShort(word);
                }
                parts++;
            } else if (line[1].equals("repeat")) {
                DataOutputStream stream = new DataOutputStream(partBytes);
                // A repeat refers back to a part already defined; each copy is one short with bit
                // 14 set and counts as a part, so later indexes include the copies.
                int part = number(line[2], 0, parts - 1);
                int count = line.length > 3 ? number(line[3], 1, 1000) : 1;
                for (int i = 0; i < count; i++) {
                    stream.writeShort(0x4000 | part);
                }
                parts += count;
            } else if (line[1].equals("frame")) {
                DataOutputStream stream = new DataOutputStream(frameBytes);
                // After the location, "frame" and the mode word, the remaining words must come in
                // groups of four.
                int count = (line.length - 3) / 4;
                if (count == 0 || (line.length - 3) % 4 != 0) {
                    throw new IllegalArgumentException("a frame wants one or more cells of <dx> <dy> <part> <ticks>");
                }
                // once is 0 and loop is 1 in the low byte, with the cell count above it.
                stream.writeShort(count << 8 | word(Arrays.asList("once", "loop"), line[2]));
                for (int at = 3; at < line.length; at += 4) {
                    // Each cell is two shorts: dx in the high byte with dy masked to the low byte,
                    // then the part index, at most 255 and already defined, in the high byte with
                    // ticks 1..127 in the low byte.
                    stream.writeShort(number(line[at], -128, 127) << 8 | number(line[at + 1], -128, 127) & 0xff);
                    stream.writeShort(number(line[at + 2], 0, Math.min(parts - 1, 255)) << 8
                            | number(line[at + 3], 1, 127));
                }
                frames++;
                cells += count;
            } else {
                throw new IllegalArgumentException("'" + line[1] + "' is not sheet, part, repeat or frame");
            }
        }
    }

    // ---- images and sounds

    // media.txt: "image <name> <width> <height> <RRGGBB>", a PNG of one colour;
    // "sound <name>", a silent MIDI file
    static void writeMedia() throws IOException {
        // Each media line stands alone and is written at once, so no end line is needed.
        for (String[] line : lines("media.txt")) {
            where = line[0];
            if (line[1].equals("image")) {
                BufferedImage image = new BufferedImage(number(line[3], 1, 255), number(line[4], 1, 255),
                        BufferedImage.TYPE_INT_RGB);
                // TYPE_INT_RGB keeps no alpha, so only the low 24 bits of the colour show; a
                // colour that is not hex throws NumberFormatException, caught in main.
                int colour = Integer.parseInt(line[5], 16);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, colour);
                    }
                }
                // ImageIO writes the PNG straight to the file that the line names in the output
                // folder.
                ImageIO.write(image, "png", out.resolve(line[2]).toFile());
            } else if (line[1].equals("sound")) {
                // MThd: format 0, one track, 96 ticks a beat; MTrk: only the end of the track
                write(line[2], new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
            } else {
                throw new IllegalArgumentException("'" + line[1] + "' is not image or sound");
            }
        }
    }
}
