/*
 * Drives the chess move-replay applet through a test host. The applet loads a start position and a
 * list of moves, and Back, Play, Forward, Pause and Reset step through them. Tests press buttons
 * by clicking, then read the board's pieces array, the step index and the caption, and sample
 * pixels from a fresh drawing. Step index -1 is the start position before any move. Each later
 * index n shows the board after move n with that move's caption.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class ChessStepsTest {
    /**
     * Button indices, top to bottom; press places them 16 pixels apart in one column.
     */
    static final int BACK = 0, PLAY = 1, FORWARD = 2, PAUSE = 3, RESET = 4;

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(ChessSteps.class, 10, 20, overrides);
        AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
        return host;
    }

    static void press(AppletHost host, int button) {
        host.click(226, 38 + 16 * button);
        // Each click is followed by a mouse-exit event.
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
    }

    static int[] pieces(AppletHost host) {
        // Cloned, so a saved board stays as it was when later steps change the pieces.
        return ((int[]) AppletHost.get(host.get("board"), "pieces")).clone();
    }

    static int at(AppletHost host, String square) {
        // Squares map row by row from a8: "e2" is (8 - 2) * 8 + 4 = 52 and "a8" is 0. Values are
        // positive for white pieces, negative for black and 0 for an empty square.
        return pieces(host)[(8 - (square.charAt(1) - '0')) * 8 + square.charAt(0) - 'a'];
    }

    /** Black text in the band above the board, where only the caption is drawn. */
    static boolean captionDrawn(AppletHost host) {
        return host.pixels(0x000000, 10, 0, 210, 20) > 0;
    }

    @Test
    void startPositionComesFromTheDataFile() throws Exception {
        try (AppletHost host = open()) {
            assertEquals(-5, at(host, "a8"));
            assertEquals(-1, at(host, "e8"));
            assertEquals(6, at(host, "e2"));
            assertEquals(1, at(host, "e1"));
            assertEquals(0, at(host, "e4"));
            // -1 means no move has been applied yet; the data file holds 8 moves.
            assertEquals(-1, (int) host.<Integer>get("stepIndex"));
            assertEquals(8, (int) host.<Integer>get("stepCount"));
            assertFalse(captionDrawn(host));
        }
    }

    @Test
    void forwardShowsTheNextMoveAndItsCaption() throws Exception {
        try (AppletHost host = open()) {
            press(host, FORWARD);
            assertEquals(0, (int) host.<Integer>get("stepIndex"));
            assertEquals(6, at(host, "e4"));
            assertEquals(0, at(host, "e2"));
            // The caption names the side, the piece and the from and to squares of the move just
            // shown.
            assertEquals("[ White Pawn: e2 - e4 ]", host.get("caption"));
            press(host, FORWARD);
            assertEquals(-6, at(host, "e5"));
            assertEquals("[ Black Pawn: e7 - e5 ]", host.get("caption"));
            assertTrue(captionDrawn(host));
        }
    }

    @Test
    void backReplaysUpToThePreviousMove() throws Exception {
        try (AppletHost host = open()) {
            for (int i = 0; i < 7; i++)
                press(host, FORWARD);
            // Move 6 took the knight on c6 with the bishop.
            assertEquals(3, at(host, "c6"));
            press(host, BACK);
            // Back from index 6 rebuilds the board at index 5, undoing the bishop's capture, so
            // the knight is back on c6 and the bishop on b5.
            assertEquals(5, (int) host.<Integer>get("stepIndex"));
            assertEquals(-4, at(host, "c6"));
            assertEquals(3, at(host, "b5"));
            assertEquals("[ Black Pawn: a7 - a6 ]", host.get("caption"));
        }
    }

    @Test
    void playStepsThroughTheMovesAndHaltsAtTheLast() throws Exception {
        try (AppletHost host = open("stepdelay", "50")) {
            press(host, PLAY);
            // A stepdelay of 50 makes play fast; index 7 is the last of the 8 moves.
            AppletHost.waitFor(() -> host.<Integer>get("stepIndex") == 7, 10000);
            AppletHost.waitFor(() -> !host.<Boolean>get("autoPlay"), 2000);
            // Waiting past several step delays shows that play stays on the last move.
            Thread.sleep(300);
            assertEquals(7, (int) host.<Integer>get("stepIndex"));
            assertEquals(-6, at(host, "c6"));
            assertEquals("[ Black Pawn: d7 - c6 ]", host.get("caption"));
        }
    }

    @Test
    void pauseStopsPlay() throws Exception {
        try (AppletHost host = open("stepdelay", "300")) {
            press(host, PLAY);
            AppletHost.waitFor(() -> host.<Integer>get("stepIndex") >= 1, 5000);
            press(host, PAUSE);
            // Sleeping past one step delay lets a step already under way land before the index is
            // read.
            Thread.sleep(400);
            int paused = host.<Integer>get("stepIndex");
            Thread.sleep(1000);
            assertFalse(host.<Boolean>get("autoPlay"));
            assertEquals(paused, (int) host.<Integer>get("stepIndex"));
            // Pause came before the end, so the unchanged index shows play really stopped.
            assertTrue(paused < 7);
        }
    }

    @Test
    void resetReturnsToTheStartWithNoCaption() throws Exception {
        try (AppletHost host = open()) {
            int[] start = pieces(host);
            for (int i = 0; i < 3; i++)
                press(host, FORWARD);
            press(host, RESET);
            assertEquals(-1, (int) host.<Integer>get("stepIndex"));
            // Reset restores the exact starting pieces.
            assertArrayEquals(start, pieces(host));
            assertFalse(captionDrawn(host));
        }
    }

    @Test
    void theBoardIsDrawnAgainAfterStopAndStart() throws Exception {
        try (AppletHost host = open()) {
            press(host, FORWARD);
            host.applet.stop();
            host.applet.start();
            // The centre of e4, where the white pawn now stands.
            AppletHost.waitFor(() -> (host.draw().getRGB(122, 137) & 0xffffff) == 0xffffff, 3000);
            assertEquals("[ White Pawn: e2 - e4 ]", host.get("caption"));
        }
    }

    @Test
    void stepsWhileTheAnimationPaintsLeaveItRunning() throws Exception {
        try (AppletHost host = open()) {
            // The animation thread is taken before the presses, so the same thread is checked at
            // the end.
            Thread animation = host.get("thread");
            host.set("frameDelay", 0); // the animation paints without a pause
            // Back is pressed repeatedly for three seconds while frames are painted without delay,
            // and the thread must still be alive afterwards.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; )
                press(host, BACK);
            assertTrue(animation.isAlive());
        }
    }

    @Test
    void eachSideIsDrawnWithItsOwnImages() throws Exception {
        try (AppletHost host = open()) {
            BufferedImage image = host.draw();
            // Square centres: e2 (white pawn) and e7 (black pawn); ChessSteps_w* are white,
            // ChessSteps_b* black.
            assertEquals(0xffffff, image.getRGB(122, 187) & 0xffffff);
            assertEquals(0x000000, image.getRGB(122, 62) & 0xffffff);
        }
    }
}
