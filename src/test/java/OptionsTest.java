/*
 * Checks the options scene (main menu item 3) by keys. Each FIRE changes one setting, and its item
 * text shows the new value at once. The values go into record 1 of store "S", and after
 * Phone.start(false) they come back in gameState and in the item texts, now in the chosen
 * language. The second test redirects standard output, where DeviceControl prints each vibra call.
 * It also reads the MMAPI Player state of sound 6 to see that sound and vibration follow their
 * switches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.media.Player;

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
        // FIRE on the fifth item opens language scene 8. Choosing there returns to scene 3 with
        // its texts redrawn in the new language.
        assertEquals("language", 8, game.currentId);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("back in the options", 3, game.currentId);
        assertEquals("Ton Aus", game.itemTexts[0]);

        // The record holds the same bytes as gameState: 0 for a switch turned off, 2 for the
        // bounce level after two presses, and the language in slot 9.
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

    @Test
    public void soundAndVibrationGoOnlyWhenTheOptionsSaySo() throws Exception {
        GameScreen game = Phone.mainMenu();
        SoundPlayer menuSound = (SoundPlayer) game.soundPlayers[6];
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each printed line visible to the check at once. The finally restores the
        // old stream even when an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.choose(3);
            Phone.press(Phone.FIRE);
            game.playSound(6); // as the menus do when they are loaded
            // With sound off, playSound leaves the player realized but not started.
            assertEquals("sound off: not started", Player.REALIZED, menuSound.player.getState());
            Phone.press(Phone.FIRE);
            // Turning sound back on starts the menu sound without another playSound call.
            assertEquals("sound on: the menu sound", Player.STARTED, menuSound.player.getState());

            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            game.setVibrate(333); // as a hit in a match does
            // Gives the game three frames to act on the request before the output is searched.
            Phone.frames(3);
            assertFalse("vibration off", printed.toString().contains("vibra 100"));
            Phone.press(Phone.FIRE);
            Phone.await("the vibra", () -> printed.toString().contains("vibra 100 333"));
        } finally {
            System.setOut(out);
        }
    }
}
