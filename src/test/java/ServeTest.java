/*
 * Sets up a serve by hand while the match is paused, so no frame moves the ball. It sets the
 * serving flag, side 1 as striker, a ball position out of the box and an event flag, then calls
 * checkRally twice. The first call counts a fault and calls for another serve; the second gives
 * side 1 the point and clears the count.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A serve that lands out of the service box, as RaceScene.checkRally judges it. */
public class ServeTest {

    @Test
    public void aFaultServesAgainAndADoubleFaultLosesThePoint() throws Exception {
        Phone.mainMenu();
        RaceScene scene = Phone.singleMatch();
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the pause", () -> scene.isPaused);
        for (int serve = 1; serve <= 2; serve++) {
            scene.serving = true;
            scene.striker = 1;
            scene.active.pos[0] = 0;
            scene.active.pos[2] = 20000;
            scene.events[0][1] = true;
            scene.checkRally();
            if (serve == 1) {
                assertEquals("fault", 1, scene.faults);
                assertEquals("serve again", 9, scene.nextState);
                assertEquals(0, scene.playerScore[1]);
            }
        }
        assertEquals("double fault: the receiver's point", 1, scene.playerScore[1]);
        assertEquals(0, scene.playerScore[0]);
        assertEquals(0, scene.faults);
    }
}
