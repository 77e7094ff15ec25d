/*
 * Plays a single match by keys from setup scene 2. Starting copies slots 23 and 24 into 1 and 2
 * and draws one opponent from 1 to 7 into slot 6. The player serves with two FIRE presses, a real
 * rally runs until one point is scored, and Phone.winMatchPoint then gives side 1 the match. The
 * match ends as lost in slot 32, back in the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleMatchTest {

    @Test
    public void startsFromTheSetupPlaysAServedPointAndEndsBackInTheMenus() throws Exception {
        GameScreen game = Phone.mainMenu();
        Phone.choose(1);
        assertEquals("setup", 2, game.currentId);
        assertEquals("on the start", 3, game.cursor);
        Phone.press(Phone.FIRE);
        RaceScene scene = Phone.match();
        assertEquals(1, game.gameState[0]);
        assertEquals(2, game.gameState[33]);
        assertTrue(game.gameState[6] >= 1 && game.gameState[6] <= 7);
        assertEquals(game.gameState[23], game.gameState[1]);
        assertEquals(game.gameState[24], game.gameState[2]);

        RaceScene.Car player = scene.cars[0];
        Phone.await("the player's serve", () -> player.role == 7 && player.action == 4);
        Phone.press(Phone.FIRE);
        assertEquals("the serve meter", 5, player.action);
        Phone.frames(8);
        Phone.press(Phone.FIRE);
        Phone.await("the serve", () -> scene.serving && !player.showMeter);
        // A rally can outlast the default 30 s wait, hence 60 s.
        Phone.await("a point", () -> scene.playerScore[0] + scene.playerScore[1] == 1, 60);

        Phone.winMatchPoint(scene, 1);
        assertTrue(scene.resultDrawn);
        assertEquals("lost", 1, game.gameState[32]);
        assertEquals("main menu", 0, game.currentId);
        assertEquals(0, game.gameState[33]);
    }
}
