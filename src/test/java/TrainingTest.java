/*
 * Plays training (main menu item 0) with a simple scripted player. When the player can act, it
 * steps toward the ball's target until withinRange(7424, ...) holds, then swings. One return makes
 * score and best 1; a miss resets the score but keeps the best. Up to sixteen balls are watched
 * for landings on both sides of x 0. Quitting from the pause stores the best score in slot 30.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrainingTest {

    @Test
    public void returnsRaiseTheScoreAMissSetsItBackAndTheBestIsKept() throws Exception {
        GameScreen game = Phone.mainMenu();
        Phone.choose(0);
        RaceScene scene = Phone.match();
        assertEquals("training", 0, game.gameState[0]);

        // runs to where the ball comes and swings, as a player does
        while (scene.score == 0) {
            RaceScene.Car player = scene.cars[0];
            // Keys are pressed only in this role, move mode and action, so presses made while the
            // player cannot act are not wasted.
            if (player.role == 5 && player.moveMode == 0 && player.action < 2) {
                if (!scene.withinRange(7424, player.pos, player.target)) {
                    Phone.press(player.target[0] < player.pos[0] ? Phone.LEFT : Phone.RIGHT);
                } else {
                    Phone.press(Phone.FIRE);
                }
            }
            Phone.frames(1);
            assertEquals("no miss while returning", 0, scene.misses);
        }
        assertEquals(1, scene.bestScore);

        Phone.await("a missed ball", () -> scene.misses == 1);
        assertEquals(0, scene.score);
        assertEquals(1, scene.bestScore);

        int sides = 0;
        for (int ball = 0; ball < 16 && sides != 3; ball++) {
            final int index = scene.activeIndex;
            Phone.await("the next ball", () -> scene.activeIndex != index);
            Phone.frames(1);
            // A negative landing x counts as one side and anything else as the other; 3 means both
            // have been seen.
            sides |= scene.active.landing[0] < 0 ? 1 : 2;
        }
        assertEquals("balls come to both sides", 3, sides);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.backInMenus();
        assertEquals("the best score in the settings", 1, game.gameState[30]);
        assertEquals(0, game.currentId);
    }
}
