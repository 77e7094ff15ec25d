/*
 * Plays a tournament from main menu item 2, with Phone.winMatchPoint deciding each match. Starting
 * draws the seven opponents into slots 11 to 17, sets the round in slot 19 to 0 and copies slot 11
 * into slot 6. A win shows result scene 9, advances and saves the round, brings slot 12's
 * opponent, sets slot 22 and leads to scene 5. A loss keeps the round and returns to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {

    @Test
    public void drawsWinsARoundToTheResultAndNextRoundThenLosesToTheMainMenu() throws Exception {
        GameScreen game = Phone.mainMenu();
        Phone.choose(2);
        Phone.press(Phone.FIRE);
        RaceScene scene = Phone.match();
        assertEquals(2, game.gameState[0]);
        assertEquals(3, game.gameState[33]);
        assertEquals("round", 0, game.gameState[19]);
        int drawn = 0;
        for (int slot = 11; slot <= 17; slot++) {
            drawn |= 1 << game.gameState[slot];
        }
        assertEquals("seven opponents, each once", 0xfe, drawn);
        assertEquals(game.gameState[11], game.gameState[6]);

        Phone.winMatchPoint(scene, 0);
        assertEquals("result", 9, game.currentId);
        assertEquals("won", 0, game.gameState[32]);
        assertEquals(1, game.gameState[19]);
        assertEquals(game.gameState[12], game.gameState[6]);
        assertEquals("can be continued", 1, game.gameState[22]);
        assertEquals(1, Phone.savedSettings()[19]);
        Phone.press(Phone.FIRE);
        assertEquals(5, game.currentId);

        Phone.press(Phone.FIRE);
        scene = Phone.match();
        assertEquals(1, game.gameState[19]);
        assertEquals(3, game.gameState[33]);

        Phone.winMatchPoint(scene, 1);
        assertEquals("result", 9, game.currentId);
        assertEquals("lost", 1, game.gameState[32]);
        assertEquals("the round to play again", 1, game.gameState[19]);
        Phone.press(Phone.FIRE);
        assertEquals("main menu", 0, game.currentId);
    }
}
