/*
 * Plays the PicBreakout applet through AppletHost and checks it by reading its fields by name and
 * sampling pixels of frames the host paints. open puts a long "delay" pair ahead of each test's
 * own parameters and waits for the applet's initialized flag, so most tests step the game
 * themselves, one host.draw per frame. play steers the paddle with mouse moves between frames,
 * either under the ball or away from it, until a condition holds. launch clicks low on the board
 * to release the ball. The field names, pixel positions and colours used here have to match what
 * the applet keeps and paints.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class PicBreakoutTest {
    /**
     * Colours with the alpha byte removed, as rgb returns them: PHOTO1 and PHOTO2 are sampled
     * inside the board on the first and second level, and PADDLE at (120, 296) while the paddle is
     * there.
     */
    static final int PHOTO1 = 0xc04040, PHOTO2 = 0x4040c0, PADDLE = 0x00c000;
    /** One brick, the whole photo: a level is cleared by one hit. */
    static final String[] ONE_BRICK = { "row", "1", "col", "1" };

    /** The frame delay is long, so the game only advances when a test draws a frame. */
    static AppletHost open(String... overrides) throws Exception {
        // The default pair goes first and the overrides after it;
        // passingTheLastLevelOpensTheLinkOnce adds its own "delay" of 5 and then waits without
        // drawing, which depends on its later pair taking effect.
        String[] all = new String[overrides.length + 2];
        all[0] = "delay";
        all[1] = "600000";
        System.arraycopy(overrides, 0, all, 2, overrides.length);
        AppletHost host = AppletHost.open(PicBreakout.class, 10, 20, all);
        // Waits for the applet to set initialized, with a limit of 10000.
        AppletHost.waitFor(() -> host.<Boolean>get("initialized"), 10000);
        Thread.sleep(300); // the run loop's first frame
        return host;
    }

    static int rgb(BufferedImage image, int x, int y) {
        // Masks off alpha so a pixel compares with the 24-bit constants, e.g. 0xffc04040 becomes
        // 0xc04040.
        return image.getRGB(x, y) & 0xffffff;
    }

    static int field(AppletHost host, String name) {
        // The value is unboxed to int, so a null field throws NullPointerException instead of
        // returning.
        return host.<Integer>get(name);
    }

    /** Moves the paddle to x and clicks there, below the buttons, to launch the ball. */
    static void launch(AppletHost host, int x) {
        // The click also moves the paddle, so the ball leaves from about x; a launch at 60 starts
        // the ball at x 60 in paddleFollowsTheMouseAndAClickLaunches.
        host.click(x, 310);
    }

    /** Draws frames, the paddle kept under the ball (or away from it), until the condition holds. */
    static void play(AppletHost host, boolean catchBall, BooleanSupplier until) {
        // The condition is checked before every frame, for at most 2000 frames. With catchBall the
        // mouse goes to ballX - 16, so the paddle stays under the ball; without it the mouse goes
        // to 200 when the ball is left of 120 and to 20 otherwise, e.g. a ball at 150 sends the
        // mouse to 20.
        for (int i = 0; i < 2000 && !until.getAsBoolean(); i++) {
            int x = field(host, "ballX");
            host.send(Event.MOUSE_MOVE, catchBall ? x - 16 : x < 120 ? 200 : 20, 310, 0);
            host.draw();
        }
        // Fails here if 2000 frames pass without the condition holding.
        assertTrue(until.getAsBoolean());
    }

    @Test
    void paddleFollowsTheMouseAndAClickLaunches() throws Exception {
        try (AppletHost host = open()) {
            host.send(Event.MOUSE_MOVE, 100, 310, 0);
            // paddleX follows mouse x but is held between 20 and 180: mouse 319 gives 180 and
            // mouse 0 gives 20.
            assertEquals(100, field(host, "paddleX"));
            assertEquals(PADDLE, rgb(host.draw(), 120, 296));
            host.send(Event.MOUSE_MOVE, 319, 310, 0);
            assertEquals(180, field(host, "paddleX"));
            host.send(Event.MOUSE_MOVE, 0, 310, 0);
            assertEquals(20, field(host, "paddleX"));
            // Before launch the ball rides on the paddle, so ballX equals paddleX.
            assertEquals(20, field(host, "ballX"));
            host.draw();
            assertEquals(287, field(host, "ballY"));
            launch(host, 60);
            assertFalse(host.<Boolean>get("ballAttached"));
            host.draw();
            // One frame after launching at 60 the ball has moved by +2 in x and -2 in y, from (60,
            // 287) to (62, 285).
            assertEquals(62, field(host, "ballX"));
            assertEquals(285, field(host, "ballY"));
        }
    }

    @Test
    void ballBouncesOffWallBrickAndPaddle() throws Exception {
        try (AppletHost host = open()) {
            // Launched at 170 the ball first moves right, so its first x reversal comes from the
            // right wall at 205 or beyond, with one bounce sound.
            launch(host, 170);
            play(host, true, () -> field(host, "ballDx") < 0);
            assertTrue(field(host, "ballX") >= 205);
            assertEquals(1, host.played.size());
            assertTrue(host.played.get(0).endsWith("bounce.au"));
            // The pixel at (120, 155) lies in the brick at index 17 and shows the photo while that
            // brick stands.
            assertEquals(PHOTO1, rgb(host.draw(), 120, 155));
            play(host, true, () -> field(host, "score") == 1);
            // Hitting a brick scores 1, leaves 19 of the 20 bricks, sends the ball down with
            // ballDy 2 and plays a second sound.
            assertEquals(19, field(host, "bricksLeft"));
            assertEquals(2, field(host, "ballDy"));
            assertEquals(2, host.played.size());
            // The brick in row 4, column 3 (x 100-140, y 140-170) is gone.
            assertEquals(0, ((int[]) host.get("brickAlive"))[17]);
            // Bricks are counted row by row, five to a row, so row 4, column 3 is (4 - 1) * 5 + (3
            // - 1) = 17; with it gone the photo no longer shows at (120, 155).
            assertNotEquals(PHOTO1, rgb(host.draw(), 120, 155));
            // Catching the ball reverses ballDy near the paddle row, at ballY 280 or below, with
            // no life lost and a bounce sound.
            play(host, true, () -> field(host, "ballDy") < 0);
            assertTrue(field(host, "ballY") >= 280);
            assertEquals(3, field(host, "lives"));
            assertTrue(host.played.get(host.played.size() - 1).endsWith("bounce.au"));
        }
    }

    @Test
    void aMissedBallCostsALifeUntilTheGameIsOver() throws Exception {
        try (AppletHost host = open()) {
            // Lives start at 3; each pass lets the ball fall past the paddle once and checks for
            // one fewer life, the ball back on the paddle and lose.au as the latest sound.
            for (int lives = 2; lives >= 1; lives--) {
                launch(host, 100);
                // A copy the lambda can capture, since the loop variable changes and is not
                // effectively final.
                int left = lives;
                play(host, false, () -> field(host, "lives") == left);
                assertTrue(host.<Boolean>get("ballAttached"));
                assertTrue(host.played.get(host.played.size() - 1).endsWith("lose.au"));
            }
            // The third miss ends the game at 0 lives, with the third lose.au.
            launch(host, 100);
            play(host, false, () -> host.<Boolean>get("gameOver"));
            assertEquals(0, field(host, "lives"));
            assertEquals(3, host.played.stream().filter(s -> s.endsWith("lose.au")).count());
            // The finish text is drawn in white over the board; the paddle is gone.
            BufferedImage image = host.draw();
            // Passes if any pixel in x 40-199, y 150-169 is white.
            boolean white = false;
            for (int x = 40; x < 200; x++)
                for (int y = 150; y < 170; y++)
                    white |= rgb(image, x, y) == 0xffffff;
            assertTrue(white);
            assertNotEquals(PADDLE, rgb(image, 120, 296));
        }
    }

    @Test
    void allBricksGoneGivesTheNextPhotoALifeAndSpeed() throws Exception {
        // With ONE_BRICK each level has a single brick, so one hit clears it.
        try (AppletHost host = open(ONE_BRICK)) {
            launch(host, 100);
            play(host, true, () -> field(host, "level") == 2);
            // Clearing a level adds a life (3 to 4), raises speed to 3, deals the new level's
            // single brick and puts the ball back on the paddle.
            assertEquals(4, field(host, "lives"));
            assertEquals(3, field(host, "speed"));
            assertEquals(1, field(host, "bricksLeft"));
            assertTrue(host.<Boolean>get("ballAttached"));
            assertEquals(PHOTO2, rgb(host.draw(), 120, 110));
            // Past the last photo the first comes back.
            launch(host, 100);
            play(host, true, () -> field(host, "level") == 3);
            assertEquals(PHOTO1, rgb(host.draw(), 120, 110));
            // The ball takes the speed it had before the level went up.
            assertEquals(-3, field(host, "ballDy"));
        }
    }

    @Test
    void passingTheLastLevelOpensTheLinkOnce() throws Exception {
        // The ONE_BRICK pairs are spelled out so "linkto" and a short "delay" can follow them;
        // with delay 5 the applet runs its own frames, so the test only launches and waits.
        try (AppletHost host = open(ONE_BRICK[0], ONE_BRICK[1], ONE_BRICK[2], ONE_BRICK[3],
                                   "linkto", "done.html|_top", "delay", "5")) {
            launch(host, 100);
            AppletHost.waitFor(() -> !host.documents.isEmpty(), 5000);
            assertTrue(host.documents.get(0).endsWith("/done.html"));
            // The extra wait gives the applet time to open the link again; the count must stay at
            // 1.
            Thread.sleep(300);
            assertEquals(1, host.documents.size());
        }
        try (AppletHost host = open(ONE_BRICK[0], ONE_BRICK[1], ONE_BRICK[2], ONE_BRICK[3],
                                   "linkto", "none", "delay", "5")) {
            // With "none" the level still goes up, but no document is opened.
            launch(host, 100);
            AppletHost.waitFor(() -> field(host, "level") == 2, 5000);
            Thread.sleep(300);
            assertTrue(host.documents.isEmpty());
        }
    }

    @Test
    void aMissedBallCostsALifeWithoutTheSoundParameters() throws Exception {
        // Both sound parameters are given as null; a miss must still cost a life and reattach the
        // ball while nothing is played.
        try (AppletHost host = open("bouncefile", null, "loseaballfile", null)) {
            launch(host, 100);
            play(host, false, () -> field(host, "lives") == 2);
            assertTrue(host.<Boolean>get("ballAttached"));
            assertTrue(host.played.isEmpty());
        }
    }

    @Test
    void aBackgroundThatFailsToLoadGivesTheMainColour() throws Exception {
        try (AppletHost host = open("bgimage", "missing.gif")) {
            try {
                // Paints on another thread and gives up after five seconds, so a paint held up by
                // the failed image fails the test rather than hanging it; (5, 200) must then show
                // white.
                BufferedImage image = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> host.draw());
                assertEquals(0xffffff, rgb(image, 5, 200));
            } finally {
                host.set("bgImage", null); // ends a paint still stepping by the failed image's size
            }
        }
    }

    @Test
    void newStartsAgainAndKeepsTheHighScore() throws Exception {
        try (AppletHost host = open(ONE_BRICK)) {
            launch(host, 100);
            play(host, true, () -> field(host, "level") == 2);
            // Hovering at (265, 70) over the New button outlines it in red at (265, 60).
            host.send(Event.MOUSE_MOVE, 265, 70, 0);
            assertEquals(0xff0000, rgb(host.draw(), 265, 60));
            // New returns to level 1 with 3 lives and score 0, keeps maxScore at the 1 scored, and
            // puts ballDy back to -2.
            host.click(265, 70);
            assertEquals(1, field(host, "level"));
            assertEquals(3, field(host, "lives"));
            assertEquals(0, field(host, "score"));
            assertEquals(1, field(host, "maxScore"));
            assertEquals(-2, field(host, "ballDy"));
            assertEquals(PHOTO1, rgb(host.draw(), 120, 110));
        }
    }

    @Test
    void pauseFreezesTheBallUntilPressedAgain() throws Exception {
        try (AppletHost host = open()) {
            launch(host, 100);
            // One frame first so the ball is in flight before pausing; (265, 100) is the pause
            // button.
            host.draw();
            host.click(265, 100);
            assertTrue(host.<Boolean>get("paused"));
            int y = field(host, "ballY");
            for (int i = 0; i < 5; i++)
                host.draw();
            assertEquals(y, field(host, "ballY"));
            host.click(265, 100);
            host.draw();
            // Unpaused, one frame moves the ball up by 2 again.
            assertEquals(y - 2, field(host, "ballY"));
        }
    }
}
