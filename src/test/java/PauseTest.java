/*
 * Tests the pause of a single match, entered either by the left soft key or by the host pausing
 * the MIDlet. The serve meter serves as a clock: it must not move while paused and must grow again
 * after continuing. Row 0 continues and row 1 quits. Quitting marks the match abandoned and stores
 * 2 in slot 32 before the menus return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void continueGoesOnAndQuitEndsTheMatchAsAbandoned() throws Exception {
        GameScreen game = Phone.mainMenu();
        RaceScene scene = Phone.singleMatch();
        RaceScene.Car player = scene.cars[0];
        Phone.await("the player's serve", () -> player.role == 7 && player.action == 4);
        // FIRE starts the serve meter, so the meter value changes from frame to frame.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(scene.isPaused);
        int meter = player.meter;
        Phone.frames(5);
        assertEquals("the serve meter stands still", meter, player.meter);
        Phone.press(Phone.DOWN);
        assertEquals(1, scene.pauseRow);
        // The right soft key resumes even with row 1 selected; on that row only FIRE quits.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(scene.isPaused);
        Phone.frames(2);
        assertTrue("the serve meter runs", player.meter > meter);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the cursor back on continue", 0, scene.pauseRow);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(scene.abandoned);
        assertEquals("abandoned", 2, game.gameState[32]);
        Phone.backInMenus();
        assertEquals(0, game.currentId);
    }

    @Test
    public void theMatchWaitsPausedWhileThePhoneHidesTheGame() throws Exception {
        GameScreen game = Phone.mainMenu();
        RaceScene scene = Phone.singleMatch();
        // as MicroEmulator does when its window is minimized, then restored
        MIDletAccess host = MIDletBridge.getMIDletAccess(CTmidlet.instance);
        host.pauseApp();
        assertTrue(scene.isPaused);
        host.startApp();
        Phone.frames(2);
        assertSame("the same game", game, CTmidlet.instance.screen);
        assertSame("the same match", scene, game.subScreen);
        // After startApp the same game and match objects remain, and the match stays paused until
        // a key is pressed.
        assertTrue(scene.isPaused);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(scene.isPaused);
    }
}
