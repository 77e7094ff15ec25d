import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void eachOptionChangesShowsInItsItemAndIsThereAfterARestart() throws Exception {
        GameScreen game = Phone.mainMenu();
        Phone.choose(3);
        assertEquals("Sound On", game.itemTexts[0]);
        Phone.press(Phone.FIRE);
        assertEquals("Sound Off", game.itemTexts[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Vibration Off", game.itemTexts[1]);
        Phone.press(Phone.DOWN);
        assertEquals("Bounce Low", game.itemTexts[2]);
        Phone.press(Phone.FIRE);
        assertEquals("Bounce Medium", game.itemTexts[2]);
        Phone.press(Phone.FIRE);
        assertEquals("Bounce High", game.itemTexts[2]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Change ends Off", game.itemTexts[3]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("language", 8, game.currentId);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("back in the options", 3, game.currentId);
        assertEquals("Ton Aus", game.itemTexts[0]);

        byte[] saved = Phone.savedSettings();
        assertEquals(0, saved[7]);
        assertEquals(0, saved[8]);
        assertEquals(2, saved[4]);
        assertEquals(0, saved[26]);
        assertEquals(2, saved[9]);

        game = Phone.start(false);
        Phone.skipToMenus();
        Phone.choose(3);
        assertEquals("Ton Aus", game.itemTexts[0]);
        assertEquals("Vibration Aus", game.itemTexts[1]);
        assertEquals("Absprung Hoch", game.itemTexts[2]);
        assertEquals("Seitenwechsel Aus", game.itemTexts[3]);
        assertEquals(0, game.gameState[7]);
        assertEquals(0, game.gameState[8]);
        assertEquals(2, game.gameState[4]);
        assertEquals(0, game.gameState[26]);
    }
}
