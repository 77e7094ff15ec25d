import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs CTmidlet as its host does: MicroEmulator's Headless, in this JVM, with the
 * system class loader, so that the tests see the classes that run. Keys go in
 * through GameScreen's keyPressed/keyReleased; waits are on the game's frames.
 */
class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static Common emulator;
    static GameScreen game;

    /** Starts the game; on a first start it finds no record store "S". */
    static GameScreen start(boolean firstStart) throws Exception {
        if (emulator == null) {
            // A 128 by 128 device with the system class loader, so the statics the tests read are
            // the ones the game runs.
            Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "CTmidlet"});
            emulator = (Common) MIDletBridge.getMicroEmulator();
            game = GameScreen.instance;
            // The first start in this JVM already finds no store, so no restart is needed.
            if (firstStart) {
                return game;
            }
        }
        // A restart in the same emulator keeps the record store unless it is deleted first.
        CTmidlet.instance.destroyApp(true);
        if (firstStart) {
            try {
                RecordStore.deleteRecordStore("S");
            } catch (RecordStoreNotFoundException e) {
                // none yet
            }
        }
        emulator.initMIDlet(true);
        // The restart makes a new GameScreen, so the instance is read again.
        game = GameScreen.instance;
        return game;
    }

    /** A first start, the intro and the splash skipped, English chosen: the main menu. */
    static GameScreen mainMenu() throws Exception {
        start(true);
        skipToMenus();
        // FIRE picks the language under the cursor, which on a first start is language 1.
        press(FIRE);
        await("the main menu", () -> game.currentId == 0);
        return game;
    }

    /** The main menu with the game loop stopped: the engine holds its tables and no frame runs. */
    static GameScreen quiet() throws Exception {
        mainMenu();
        // With the loop stopped, tests can call the engine directly with no frame running
        // alongside.
        game.shutdown();
        await("the loop to stop", () -> CTmidlet.instance.screen == null);
        return game;
    }

    /** Starts a single match from the main menu with the setup's start. */
    static RaceScene singleMatch() {
        choose(1);
        press(FIRE);
        return match();
    }

    /**
     * Ends the point with the pause on: side 0 (the player) or 1 wins it at match point,
     * through the match's own scoring; the match goes on to its end when the pause is left.
     */
    static void winMatchPoint(RaceScene scene, int side) {
        press(LEFT_SOFT);
        await("the pause", () -> scene.isPaused);
        // With best of 3 sets and 6 games, this gives 5 games and 1 set at 40-0 for the side. The
        // next point wins the game, the set and the match.
        scene.gamesWon[side] = (byte) (game.gameState[2] - 1);
        scene.gamesWon[side ^ 1] = 0;
        scene.playerScore[side] = 3;
        scene.playerScore[side ^ 1] = 0;
        scene.setsWon[side] = (byte) (game.gameState[1] / 2);
        // awardPoint credits the striker's side.
        scene.striker = (byte) side;
        scene.awardPoint(false);
        scene.setNextState();
        press(RIGHT_SOFT);
        await("the end of the match", () -> scene.stepCount == 1);
        press(FIRE);
        backInMenus();
    }

    /** Skips the intro and the splash with a key each, up to the menu taking keys. */
    static void skipToMenus() {
        // Waits past the first frames of the intro so that the key is not lost.
        await("the intro", () -> game.state == 3 && game.tick > 1);
        press(FIRE);
        await("the splash", () -> game.state == 1);
        press(FIRE);
        backInMenus();
    }

    /** Opens main menu item `item` (0 training .. 5 about) with the keys. */
    static void choose(int item) {
        // DOWN wraps, so any item of the menu is reached.
        while (game.cursor != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits for the match to run its frames: loaded and started. */
    static RaceScene match() {
        await("the match", () -> game.screenState == 2 && game.subScreen != null && game.subScreen.started);
        return game.subScreen;
    }

    /** Waits for the menus to take keys: after the splash, after a match. */
    static void backInMenus() {
        await("the menus", () -> game.screenState == 1 && game.menuReady && game.inputEnabled);
    }

    /**
     * A frame between press and release lets the game see the key in at least one frame.
     */
    static void press(int key) {
        game.keyPressed(key);
        frames(1);
        game.keyReleased(key);
        frames(1);
    }

    static void frames(int count) {
        // The end is fixed before waiting, because tick keeps moving and the lambda needs a final
        // value.
        final int end = game.tick + count;
        await(count + " frames", () -> game.tick >= end);
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, condition, 30);
    }

    static void await(String what, BooleanSupplier condition, int seconds) {
        // fail throws, which ends the loop once the deadline has passed.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("waited " + seconds + " s for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked because await declares no exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The settings record in the record store "S". */
    static byte[] savedSettings() throws Exception {
        // With false, the store is not created, so a missing store throws instead of giving an
        // empty record.
        RecordStore store = RecordStore.openRecordStore("S", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
