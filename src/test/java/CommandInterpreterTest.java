/*
 * Tests the menu command interpreter with scripts of packed int words, run straight through
 * GameScreen.runScript or, by select, as the cursor item's command through handleInput. Each
 * script starts with the command number 1 and ends with -1. Every test starts from Phone.quiet, so
 * no frame runs between the test's own calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu commands (table 10) as GameScreen.runScript and handleInput run them. */
public class CommandInterpreterTest {

    static final int IF = 1;
    static final int ELSE = 2;
    static final int END = 3;
    static final int RETURN = 4;
    static final int COPY = 5;
    static final int GOTO = 7;
    static final int SET = 8;
    static final int LABEL = 10;
    static final int DROP = 11;
    static final int BACK = 15;

    /**
     * Shifts bind tighter than & and & tighter than |, so only the low byte of value is kept:
     * op(SET, 21, -7) carries 0xf9, which the byte state reads back as -7.
     */
    static int op(int code, int slot, int value) {
        return code << 28 | slot << 8 | value & 0xff;
    }

    static int op(int code) {
        return code << 28;
    }

    /**
     * The string id is not shifted, so it has to stay below 2048 to keep clear of the slot at bit
     * 11.
     */
    static int label(int string, int slot, int type) {
        return LABEL << 28 | string | slot << 11 | type << 17;
    }

    // runs command 1 of `script` as the selected item of the current scene
    static void select(GameScreen game, int... script) {
        // pressedKeys holds 0x10 for this one handleInput call and is cleared after it, so no
        // later call sees it.
        game.dataTable = script;
        game.itemCommands[game.cursor] = 1;
        game.pressedKeys = 0x10;
        game.handleInput();
        game.pressedKeys = 0;
    }

    @Test
    public void ifElseNestsAndAnInactiveBranchRunsNothing() throws Exception {
        GameScreen game = Phone.quiet();
        int[] script = {1, op(IF, 0, 5), op(IF, 1, 1), op(SET, 20, 1), op(ELSE), op(SET, 20, 2), op(END),
                op(ELSE), op(SET, 20, 3), op(END), -1};
        // Rows are {slot 0, slot 1, slot 20 after}. With slot 0 at 0 the outer ELSE runs even
        // though slot 1 matches the inner IF, so a skipped branch runs none of its nested
        // commands.
        int[][] cases = {{0, 1, 3}, {5, 1, 1}, {5, 0, 2}};
        for (int[] given : cases) {
            game.gameState[0] = (byte) given[0];
            game.gameState[1] = (byte) given[1];
            game.runScript(1, script);
            assertEquals(given[2], game.gameState[20]);
        }
        // The SET after RETURN never runs, so slot 20 keeps the 2 from the last case.
        assertEquals("a return ends the command", 0,
                game.runScript(1, new int[] {1, op(RETURN), op(SET, 20, 9), -1}));
        assertEquals(2, game.gameState[20]);
        assertEquals("no such command", 6, game.runScript(2, script));
    }

    @Test
    public void setSavesTheSettingsAndCopyCopiesASlot() throws Exception {
        GameScreen game = Phone.quiet();
        // COPY names the target slot first. savedSettings reads the record store, so SET has
        // already saved the value.
        game.runScript(1, new int[] {1, op(SET, 21, -7), op(COPY, 20, 21), -1});
        assertEquals(-7, game.gameState[21]);
        assertEquals(-7, game.gameState[20]);
        assertEquals(-7, Phone.savedSettings()[21]);
    }

    @Test
    public void goesToASceneAndBackAndDropsStackEntries() throws Exception {
        GameScreen game = Phone.quiet();
        game.cursor = 1;
        select(game, 1, op(GOTO, 3, 0), -1);
        assertEquals(3, game.currentId);
        assertEquals(1, game.stackPointer);
        select(game, 1, op(BACK), -1);
        assertEquals(0, game.currentId);
        assertEquals("the cursor it left", 1, game.cursor);
        assertEquals(0, game.stackPointer);
        // DROP of 1 runs before the GOTO, and stackPointer stays 0 where a plain GOTO leaves 1.
        select(game, 1, op(DROP, 0, 1), op(GOTO, 8, 0), -1);
        assertEquals(8, game.currentId);
        assertEquals(0, game.stackPointer);
    }

    @Test
    public void labelsShowTextNumberOnOffAndThreeWayValues() throws Exception {
        GameScreen game = Phone.quiet();
        game.gameState[23] = 3;
        game.gameState[7] = 0;
        game.gameState[25] = 2;
        String[] expected = {"Training", "Sets 3", "Sound Off", "Level High"};
        int[][] labels = {{0, 0}, {39, 23}, {57, 7}, {45, 25}};
        for (int type = 0; type < 4; type++) {
            game.runScript(1, new int[] {1, label(labels[type][0], labels[type][1], type), -1});
            assertEquals(expected[type], game.itemTexts[game.cursor]);
        }
    }

    @Test
    public void aDrawPutsTheSevenOpponentsInAnOrderOrPicksOne() throws Exception {
        GameScreen game = Phone.quiet();
        for (int draw = 0; draw < 50; draw++) {
            select(game, 1, op(SET, 33, 3), op(SET, 35, 1), -1);
            int drawn = 0;
            for (int slot = 11; slot <= 17; slot++) {
                // 0xfe has bits 1 to 7 set, so the seven slots hold 1 to 7 each exactly once.
                // Fifty rounds cover the random order.
                drawn |= 1 << game.gameState[slot];
            }
            assertEquals(0xfe, drawn);
            assertEquals(game.gameState[11], game.gameState[6]);
            assertEquals(0, game.gameState[35]);

            game.gameState[6] = 0;
            select(game, 1, op(SET, 33, 2), op(SET, 35, 1), -1);
            assertTrue(game.gameState[6] >= 1 && game.gameState[6] <= 7);
        }
    }
}
