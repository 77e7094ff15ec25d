/*
 * Walks the main menu by keys: its six items wrap at the top, and options (item 3) pushes one
 * stack entry, which the right soft key pops with the cursor restored. The right soft key on the
 * main menu ends the game, seen as CTmidlet.instance.screen going null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void movesInTheMenusGoesIntoASceneAndBackAndLeavesWithTheRightSoftKey() throws Exception {
        GameScreen game = Phone.mainMenu();
        assertEquals(6, game.itemCount);
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to the last", 5, game.cursor);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.cursor);

        Phone.choose(3);
        assertEquals("options", 3, game.currentId);
        assertEquals(1, game.stackPointer);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.currentId);
        assertEquals("the cursor where it was", 3, game.cursor);
        assertEquals(0, game.stackPointer);

        // Called directly, since Phone.press waits on frames that stop once the game leaves.
        game.keyPressed(Phone.RIGHT_SOFT);
        Phone.await("the game to leave", () -> CTmidlet.instance.screen == null);
        assertTrue(game.destroyed);
        assertNull(game.subScreen);
    }
}
