/*
 * A start without a record store shows language scene 8 before the main menu. The language chosen
 * there, 0, is kept in slot 9, and on the next start the main menu comes first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsIntroSplashAndLanguageMenuThenMainMenuOnTheNextStart() throws Exception {
        GameScreen game = Phone.start(true);
        Phone.skipToMenus();
        assertEquals("language menu", 8, game.currentId);
        assertEquals("language 1 is offered first", 1, game.cursor);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await("the main menu", () -> Phone.game.currentId == 0);
        assertEquals(0, game.gameState[9]);
        assertEquals(0, game.stackPointer);

        game = Phone.start(false);
        Phone.skipToMenus();
        assertEquals("main menu", 0, game.currentId);
        assertEquals("the language chosen", 0, game.gameState[9]);
    }
}
