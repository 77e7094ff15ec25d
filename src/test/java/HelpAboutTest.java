/*
 * Opens help (item 4) in screen mode 1, where DOWN moves scrollOffset one line further negative.
 * The offset is clamped between 0 and -(visibleCount - 5), and the right soft key returns to scene
 * 0. About (item 5) opens mode 2 and leaves with the cursor kept on 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpScrollsAndAboutOpensAndCloses() throws Exception {
        GameScreen game = Phone.mainMenu();
        Phone.choose(4);
        assertEquals("scrolling text", 1, game.screenMode);
        assertTrue("more lines than the screen shows", game.visibleCount > 5);
        Phone.press(Phone.UP);
        assertEquals("no scrolling above the top", 0, game.scrollOffset);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(-2, game.scrollOffset);
        // Together with the two earlier presses this is more than the room left, so the bottom
        // clamp must hold.
        for (int i = 0; i < game.visibleCount; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("stops on the last five lines", -(game.visibleCount - 5), game.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.currentId);

        Phone.choose(5);
        assertEquals("about", 2, game.screenMode);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, game.currentId);
        assertEquals(5, game.cursor);
    }
}
