import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void continueGoesOnAndQuitEndsTheMatchAsAbandoned() throws Exception {
        GameScreen game = Phone.mainMenu();
        RaceScene scene = Phone.singleMatch();
        RaceScene.Car player = scene.cars[0];
        Phone.await("the player's serve", () -> player.role == 7 && player.action == 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(scene.isPaused);
        int meter = player.meter;
        Phone.frames(5);
        assertEquals("the serve meter stands still", meter, player.meter);
        Phone.press(Phone.DOWN);
        assertEquals(1, scene.focusLine);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(scene.isPaused);
        Phone.frames(2);
        assertTrue("the serve meter runs", player.meter > meter);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the cursor back on continue", 0, scene.focusLine);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(scene.gameOver);
        assertEquals("abandoned", 2, game.gameState[32]);
        Phone.backInMenus();
        assertEquals(0, game.currentId);
    }
}
