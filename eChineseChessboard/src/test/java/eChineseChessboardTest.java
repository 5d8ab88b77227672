/*
 * Drives the chess applet through AppletHost with 1.0 mouse events at board pixel positions, then
 * checks its private fields, painted pixels and recorded sounds. Each test opens a fresh host,
 * which waits out the licence notice and then resource loading, and try-with-resources closes it.
 * Moves are made as hover, press, drag, release and move, and their outcome is read from the
 * board's pieces array, the turn flag, the clock text and pixel colours.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

/** Points are row * 9 + column, row 0 on top (black); red (positive codes) starts at the bottom. */
class eChineseChessboardTest {
    /**
     * Colours are 0xRRGGBB without alpha, so every getRGB read is masked with 0xffffff before
     * comparing; the pixel at (138, 32) shows whose turn it is.
     */
    static final int RED = 0xcc0000, BLACK = 0x303030;
    /** Red cannon to the centre, black and red soldiers clear the file, the cannon takes the general. */
    static final int[] TAKE_GENERAL = {64, 67, 31, 40, 58, 49, 40, 49, 67, 4};

    /**
     * The notice falls in the first 19 seconds of every fifth minute; after opening, this waits up
     * to 10 seconds for resourcesLoaded so no test acts on a half-loaded applet.
     */
    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(eChineseChessboard.class, 5, 19, overrides);
        AppletHost.waitFor(() -> host.<Boolean>get("resourcesLoaded"), 10000);
        return host;
    }

    static int[] pieces(AppletHost host) {
        // The clone gives a snapshot that later moves cannot alter, so assertArrayEquals compares
        // two moments in time.
        return ((int[]) AppletHost.get(host.get("board"), "pieces")).clone();
    }

    static void hover(AppletHost host, int point) {
        // Column point % 9 gives x = 60 + 40 * column and row point / 9 gives y = 80 + 40 * row;
        // point 58 is row 6, column 4, so (220, 320).
        host.send(Event.MOUSE_MOVE, 60 + 40 * (point % 9), 80 + 40 * (point / 9), 0);
    }

    /** Each pair: hover the piece, press, drag to the other point, release; the next move drops it. */
    static void play(AppletHost host, int... fromTo) {
        // Values are read in pairs, so an odd-length array throws on fromTo[i + 1].
        for (int i = 0; i < fromTo.length; i += 2) {
            int x = 60 + 40 * (fromTo[i + 1] % 9), y = 80 + 40 * (fromTo[i + 1] / 9);
            // Hovering first is what sets selectedIndex, as the first test shows, before the press
            // picks the piece up.
            hover(host, fromTo[i]);
            host.send(Event.MOUSE_DOWN, 60 + 40 * (fromTo[i] % 9), 80 + 40 * (fromTo[i] / 9), 0);
            host.send(Event.MOUSE_DRAG, x, y, 0);
            host.send(Event.MOUSE_UP, x, y, 0);
            host.send(Event.MOUSE_MOVE, x, y, 0);
        }
    }

    static String lastSound(AppletHost host) {
        // Throws if no clip has been played since the list was last cleared.
        return host.played.get(host.played.size() - 1);
    }

    static boolean blackTurn(AppletHost host) {
        return host.<Boolean>get("isBlackTurn");
    }

    @Test
    void aDroppedPieceMovesAndTheTurnPassesRedFirst() throws Exception {
        try (AppletHost host = open()) {
            assertEquals(RED, host.draw().getRGB(138, 32) & 0xffffff);
            hover(host, 27);
            // Point 27 (row 3, column 0) is empty, so hovering there selects nothing; 58 holds a
            // red soldier.
            assertEquals(-1, (int) host.<Integer>get("selectedIndex"));
            hover(host, 58);
            assertEquals(58, (int) host.<Integer>get("selectedIndex"));
            play(host, 58, 49);
            assertEquals(7, pieces(host)[49]);
            assertEquals(0, pieces(host)[58]);
            assertTrue(blackTurn(host));
            assertEquals(BLACK, host.draw().getRGB(138, 32) & 0xffffff);
            assertTrue(lastSound(host).endsWith("move.au"));
            play(host, 31, 40);
            assertFalse(blackTurn(host));
            assertEquals(-7, pieces(host)[40]);
        }
    }

    @Test
    void illegalDropsPutThePieceBack() throws Exception {
        try (AppletHost host = open()) {
            int[][] illegal = {
                {84, 74}, // advisor leaves the palace
                {82, 75}, // horse with its leg (the elephant on 83) blocked
                {64, 19}, // cannon captures with no screen
                {64, 10}, // cannon moves over a piece
                {81, 45}, // chariot through a soldier
                {81, 54}, // onto an own piece
                {58, 57}, // soldier sideways before the river
                {58, 67}, // soldier backwards
                {58, 58}, // same point
            };
            int[] start = pieces(host);
            for (int[] m : illegal) {
                // Clearing makes lastSound report this move's sound only.
                host.played.clear();
                play(host, m);
                assertArrayEquals(start, pieces(host), m[0] + "-" + m[1]);
                assertFalse(blackTurn(host));
                assertTrue(lastSound(host).endsWith("illegal.au"));
            }
            // General 85 to 75 (black's chariot steps out and back), then it blocks the elephant's eye.
            play(host, 85, 76, 0, 9, 76, 75, 9, 0);
            int[] placed = pieces(host);
            assertEquals(1, placed[75]);
            play(host, 83, 67); // elephant's eye 75 taken
            play(host, 75, 74); // general leaves the palace
            // Both moves were refused, so the board and the turn are unchanged.
            assertArrayEquals(placed, pieces(host));
            assertFalse(blackTurn(host));
        }
    }

    @Test
    void aCaptureRemovesTheTakenPiece() throws Exception {
        try (AppletHost host = open()) {
            // On the file from 64 to 1 (points 55, 46, 37, 28, 19, 10) the black cannon on 19 is
            // the only piece, so it serves as the screen and stays on the board.
            play(host, 64, 1); // cannon over the black cannon on 19 takes the horse
            int[] p = pieces(host);
            assertEquals(6, p[1]);
            assertEquals(0, p[64]);
            assertEquals(-6, p[19]);
            assertEquals(-5, p[7]);
            assertTrue(blackTurn(host));
        }
    }

    @Test
    void dropsOffTheBoardPutThePieceBack() throws Exception {
        try (AppletHost host = open()) {
            int[] start = pieces(host);
            // From: right of and left of the board (both once taken as point 45), below, above.
            int[][] off = {{54, 425, 240}, {54, 15, 280}, {58, 220, 470}, {81, 60, 15}};
            for (int[] d : off) {
                hover(host, d[0]);
                host.send(Event.MOUSE_DOWN, 60 + 40 * (d[0] % 9), 80 + 40 * (d[0] / 9), 0);
                host.send(Event.MOUSE_DRAG, d[1], d[2], 0);
                host.send(Event.MOUSE_UP, d[1], d[2], 0);
                host.send(Event.MOUSE_MOVE, d[1], d[2], 0);
                assertArrayEquals(start, pieces(host), d[1] + "," + d[2]);
                assertFalse(blackTurn(host));
                assertTrue(lastSound(host).endsWith("illegal.au"));
            }
        }
    }

    @Test
    void mouseMovesWhileTheAnimationPaintsLeaveItRunning() throws Exception {
        try (AppletHost host = open()) {
            Thread animation = host.get("thread");
            // With no delay the animation thread paints continuously, so the three seconds of
            // hovering race its paints.
            host.set("frameDelay", 0); // the animation paints without a pause
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                hover(host, 58);
                hover(host, 49);
            }
            assertTrue(animation.isAlive());
        }
    }

    @Test
    void theBoardIsDrawnAgainAfterStopAndStart() throws Exception {
        try (AppletHost host = open()) {
            play(host, 58, 49);
            host.applet.stop();
            host.applet.start();
            // After restart, the turn pixel turning black again shows the board is painted anew.
            AppletHost.waitFor(() -> (host.draw().getRGB(138, 32) & 0xffffff) == BLACK, 3000);
            assertEquals(7, pieces(host)[49]);
        }
    }

    @Test
    void aBackgroundThatFailsToLoadGivesTheBackgroundColour() throws Exception {
        // The background image is pointed at a file that does not exist.
        try (AppletHost host = open("bgimage", "missing.gif")) {
            String first = host.get("elapsedText");
            try {
                // A change in the clock text shows painting has moved on before the colour check.
                AppletHost.waitFor(() -> !first.equals(host.get("elapsedText")), 2500);
                assertTrue(host.pixels(0x00dcdc, 5, 50, 35, 70) > 0);
            } finally {
                host.set("bgImage", null); // ends a paint that spins on the failed image
            }
        }
    }

    static int redPixels(AppletHost host) {
        return host.pixels(0xff0000, 0, 0, host.width, host.height);
    }

    @Test
    void takingAGeneralShowsGameOverAndStopsTheClock() throws Exception {
        try (AppletHost host = open()) {
            play(host, Arrays.copyOf(TAKE_GENERAL, 8));
            // No pure red yet: the game-over display appears only after the capture.
            assertEquals(0, redPixels(host));
            play(host, 67, 4);
            assertTrue(host.<Boolean>get("gameOver"));
            assertEquals(6, pieces(host)[4]);
            assertTrue(redPixels(host) > 100);
            // A startTime of 0 marks a stopped clock; sleeping 1.3 seconds spans at least one
            // tick, yet the text stays the same.
            assertEquals(0L, (long) host.<Long>get("startTime"));
            String shown = host.get("elapsedText");
            Thread.sleep(1300);
            assertEquals(shown, host.get("elapsedText"));
            int[] over = pieces(host);
            // Once the game is over, moves are ignored.
            play(host, 3, 13);
            assertArrayEquals(over, pieces(host));
        }
    }

    @Test
    void resetSetsUpTheBoardAgainAndRestartsTheClock() throws Exception {
        try (AppletHost host = open()) {
            int[] start = pieces(host);
            // Waiting until the clock has left 00:00:00 makes its later return to 00:00:00 a sign
            // of reset.
            AppletHost.waitFor(() -> !"00:00:00".equals(host.get("elapsedText")), 3000);
            play(host, TAKE_GENERAL);
            // (380, 30) is the reset control.
            host.click(380, 30);
            assertArrayEquals(start, pieces(host));
            assertFalse(blackTurn(host));
            assertFalse(host.<Boolean>get("gameOver"));
            AppletHost.waitFor(() -> "00:00:00".equals(host.get("elapsedText")), 1000);
            AppletHost.waitFor(() -> "00:00:01".equals(host.get("elapsedText")), 2000);
            play(host, 58, 49);
            assertEquals(7, pieces(host)[49]);
        }
    }

    @Test
    void theClockRunsAtTimerpos() throws Exception {
        // timerpos gives the clock's x and y; the box checked below, x 300 to 359 and y 459 to
        // 471, lies just above and at y = 470.
        try (AppletHost host = open("timerpos", "300 470")) {
            String first = host.get("elapsedText");
            // The clock text is two-digit hours, minutes and seconds.
            assertTrue(first.matches("\\d\\d:\\d\\d:\\d\\d"));
            BufferedImage before = host.draw();
            AppletHost.waitFor(() -> !first.equals(host.get("elapsedText")), 2500);
            BufferedImage after = host.draw();
            boolean ink = false, changed = false;
            for (int x = 300; x < 360; x++)
                for (int y = 459; y < 472; y++) {
                    // Ink means black pixels in the box, and a change means a difference from the
                    // draw taken before the tick.
                    ink |= (after.getRGB(x, y) & 0xffffff) == 0;
                    changed |= after.getRGB(x, y) != before.getRGB(x, y);
                }
            assertTrue(ink);
            assertTrue(changed);
        }
    }
}
