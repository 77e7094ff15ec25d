/*
 * Tests awardPoint on a RaceScene built by hand with the game loop stopped, so no rally is played.
 * Setting striker picks the side that wins each point. Slot 1 sets the number of sets, slot 2 the
 * games per set, and slot 26 switches change of ends. The tests read playerScore, gamesWon,
 * setsWon, server and playerEnd. nextState comes out as 6 after a point within a game, 7 after a
 * game, 8 after a set, 10 for a tie-break and 4 at the match's end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tennis scoring as RaceScene.awardPoint keeps it. */
public class ScoringTest {

    /**
     * playerEnd starts at 1, so a change of ends shows as 0.
     */
    static RaceScene match(int sets, int games) throws Exception {
        GameScreen game = Phone.quiet();
        game.gameState[1] = (byte) sets;
        game.gameState[2] = (byte) games;
        game.gameState[26] = 1;
        RaceScene scene = new RaceScene();
        scene.engine = game;
        scene.playerEnd = 1;
        return scene;
    }

    static void point(RaceScene scene, int side) {
        scene.striker = (byte) side;
        scene.awardPoint(false);
    }

    /**
     * Four points in a row. Every call here starts from a fresh game, so that is always enough.
     */
    static void game(RaceScene scene, int side) {
        for (int i = 0; i < 4; i++) {
            point(scene, side);
        }
    }

    @Test
    public void pointsGoThroughFifteenThirtyFortyDeuceAndAdvantageToAGame() throws Exception {
        RaceScene scene = match(1, 6);
        // Scores count points, with 3 standing for forty: deuce is 3-3 and advantage is 4.
        for (int i = 0; i < 3; i++) {
            point(scene, 0);
            point(scene, 1);
        }
        assertEquals("deuce", 3, scene.playerScore[0]);
        assertEquals(3, scene.playerScore[1]);
        point(scene, 0);
        assertEquals("advantage", 4, scene.playerScore[0]);
        // A point against advantage returns to 3-3 rather than 4-4.
        point(scene, 1);
        assertEquals("deuce again", 3, scene.playerScore[0]);
        assertEquals(3, scene.playerScore[1]);
        assertEquals(6, scene.nextState);
        point(scene, 1);
        point(scene, 1);
        assertEquals("a game", 1, scene.gamesWon[1]);
        assertEquals(0, scene.playerScore[0] + scene.playerScore[1]);
        assertEquals(7, scene.nextState);
        assertEquals("the other serves", 1, scene.server);
        assertEquals("change of ends after the first game", 0, scene.playerEnd);

        game(scene, 0);
        assertEquals("a game from 40-0", 1, scene.gamesWon[0]);
        assertEquals("no change of ends after the second", 0, scene.playerEnd);
        // With slot 26 cleared, playerEnd stays as it was after the third game.
        scene.engine.gameState[26] = 0;
        game(scene, 0);
        assertEquals("change ends off", 0, scene.playerEnd);
    }

    @Test
    public void setsGoByTwoGamesOrATieBreakAndTheMatchByTheSets() throws Exception {
        // Best of three sets, two games a set. A set needs a two-game lead, so 2-1 goes on and 3-1
        // ends it.
        RaceScene scene = match(3, 2);
        game(scene, 0);
        game(scene, 1);
        game(scene, 0);
        assertEquals("2-1 is no set", 7, scene.nextState);
        game(scene, 0);
        assertEquals("a set at 3-1", 8, scene.nextState);
        assertEquals(1, scene.setsWon[0]);
        // gamesPerSet[side][set] keeps each finished set's games after gamesWon resets.
        assertEquals(3, scene.gamesPerSet[0][0]);
        assertEquals(1, scene.gamesPerSet[1][0]);
        assertEquals(0, scene.gamesWon[0] + scene.gamesWon[1]);

        game(scene, 1);
        game(scene, 0);
        game(scene, 1);
        game(scene, 0);
        assertEquals("a tie-break at 2-2", 10, scene.nextState);
        // Set by the test itself, since only awardPoint runs here and not the state that nextState
        // 10 leads to.
        scene.tiebreak = true;
        int server = scene.server;
        point(scene, 1);
        assertEquals("the serve changes after the first point", server ^ 1, scene.server);
        point(scene, 0);
        point(scene, 0);
        assertEquals("and after every two", server, scene.server);
        // These points bring the tie-break to 6-5 before the next point makes it 6-6.
        for (int i = 0; i < 4; i++) {
            point(scene, 0);
            point(scene, 1);
        }
        point(scene, 1);
        assertEquals("6-6", 6, scene.playerScore[0]);
        assertEquals(6, scene.playerScore[1]);
        point(scene, 1);
        assertEquals(7, scene.playerScore[1]);
        point(scene, 0);
        // As in a game, a tie past six is held at 6-6, so 7-7 is stored as 6-6.
        assertEquals("6-6 again", 6, scene.playerScore[1]);
        point(scene, 1);
        point(scene, 1);
        assertEquals("the tie-break wins the set", 1, scene.setsWon[1]);
        // The tie-break counts as side 1's third game of the set, and tiebreak is cleared again.
        assertEquals(3, scene.gamesPerSet[1][1]);
        assertEquals(8, scene.nextState);
        assertEquals(false, scene.tiebreak);

        // Sets stand 1-1, so two games for side 0 win the third set and the match.
        game(scene, 0);
        game(scene, 0);
        assertEquals("two sets of three: the match", 4, scene.nextState);
        assertEquals(0, scene.winnerSide);
    }

    @Test
    public void twoSetsAllInABestOfFivePlaysTheFifthSet() throws Exception {
        // The winning side alternates by set & 1, so side 0 takes sets 0, 2 and 4 and wins 3-2.
        // Each set is played until nextState leaves 7.
        RaceScene scene = match(5, 2);
        for (int set = 0; set < 5; set++) {
            assertEquals(set == 0 ? 0 : 8, scene.nextState);
            do {
                game(scene, set & 1);
            } while (scene.nextState == 7);
        }
        assertEquals("the fifth set: the match", 4, scene.nextState);
        assertEquals(0, scene.winnerSide);
    }
}
