/*
 * Reads resource 16 with the loop stopped. getString ids below 240 follow the language in slot 9,
 * as the three texts of id 204 show, while ids 241 and 250 read the same in every language.
 * readTableValue and readByteRows reach the tables by the index, and the data loaded at start is
 * checked against them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GameScreen's readers of resource 16: the strings and the table index. */
public class StringTableTest {

    @Test
    public void idsBelow240TakeTheLanguageAndTheOthersDoNot() throws Exception {
        GameScreen game = Phone.quiet();
        String[] loading = {"Chargement", "Loading", "Laden"};
        for (int language = 0; language < 3; language++) {
            game.gameState[9] = (byte) language;
            assertEquals(loading[language], game.getString(204));
            assertEquals("English", game.getString(241));
            assertEquals("Gomez", game.getString(250));
        }
    }

    @Test
    public void theTableIndexLeadsToEachTable() throws Exception {
        GameScreen game = Phone.quiet();
        assertEquals("opponent stats", 32, game.readTableValue(7, 1));
        // Four values per opponent, so 4 * 7 + 3 is the fourth value of opponent 7.
        assertEquals("Gomez's reaction", 90, game.opponentStats[4 * 7 + 3]);
        // The value has 24 in its upper 16 bits and 2 in its lower 16 bits.
        assertEquals("player animations", 24 << 16 | 2, game.readTableValue(6, 2));
        byte[][] tiles = new byte[24][2];
        game.readByteRows(tiles, 6);
        assertEquals(15, tiles[15][1]);
        assertEquals(23, tiles[23][0]);
        assertEquals(game.scriptData.length, game.readTableValue(9, 1));
        assertEquals("the main menu comes first", 0x80000000, game.scriptData[0]);
        assertEquals(-1, game.dataTable[game.dataTable.length - 1]);
    }
}
