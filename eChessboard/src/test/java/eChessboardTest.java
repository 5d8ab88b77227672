/*
 * Plays chess on the eChessboard applet through AppletHost, sending the mouse sequence the board
 * expects for each move. It reads the board's pieces array, the turn, messages, sounds and painted
 * pixels. sq turns algebraic square names into indexes. As the tests show, piece codes are 1 king,
 * 2 queen, 5 rook and 6 pawn, negative for white. Each test opens its own host and closes it
 * through try-with-resources.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

/** Squares are row * 8 + column, row 0 (rank 8) on top; white (negative codes) starts at the bottom. */
class eChessboardTest {
    /**
     * Colours of the turn marker at 117,38, for white to move and for black to move.
     */
    static final int WHITE = 0xf0e0a0, BLACK = 0x303030;

    static AppletHost open(String... overrides) throws Exception {
        // The numbers are passed to AppletHost.open as they stand.
        AppletHost host = AppletHost.open(eChessboard.class, 5, 19, overrides);
        AppletHost.waitFor(() -> host.<Boolean>get("imagesLoaded"), 10000);
        return host;
    }

    static int sq(String s) {
        // Rank 8 maps to row 0 and file a to column 0: e2 is (8 - 2) * 8 + 4 = 52. Only the first
        // two characters are read, so a whole move string gives its source square.
        return (8 - (s.charAt(1) - '0')) * 8 + s.charAt(0) - 'a';
    }

    static int[] pieces(AppletHost host) {
        // The array belongs to the board object and is read through the static get; it is cloned
        // so it cannot change under the test.
        return ((int[]) AppletHost.get(host.get("board"), "pieces")).clone();
    }

    static int at(AppletHost host, String square) {
        return pieces(host)[sq(square)];
    }

    static void hover(AppletHost host, String square) {
        // Square centre: columns start at x 40 and rows at y 60, 40 px each, so e2 is at 220,320.
        host.send(Event.MOUSE_MOVE, 60 + 40 * (sq(square) % 8), 80 + 40 * (sq(square) / 8), 0);
    }

    /** Each move ("e2e4"): hover, press, drag, release; the next mouse move drops the piece. */
    static void play(AppletHost host, String... moves) {
        for (String m : moves) {
            // x and y are the centre of the destination square.
            int x = 60 + 40 * (sq(m.substring(2)) % 8), y = 80 + 40 * (sq(m.substring(2)) / 8);
            hover(host, m);
            host.send(Event.MOUSE_DOWN, 60 + 40 * (sq(m) % 8), 80 + 40 * (sq(m) / 8), 0);
            host.send(Event.MOUSE_DRAG, x, y, 0);
            host.send(Event.MOUSE_UP, x, y, 0);
            host.send(Event.MOUSE_MOVE, x, y, 0);
        }
    }

    static boolean whiteTurn(AppletHost host) {
        return host.<Boolean>get("whiteTurn");
    }

    static String lastSound(AppletHost host) {
        return host.played.get(host.played.size() - 1);
    }

    static int redPixels(AppletHost host) {
        return host.pixels(0xff0000, 0, 0, host.width, host.height);
    }

    @Test
    void aDroppedPieceMovesAndTheTurnPassesWhiteFirst() throws Exception {
        try (AppletHost host = open()) {
            // 117,38 shows the side to move in WHITE or BLACK.
            assertEquals(WHITE, host.draw().getRGB(117, 38) & 0xffffff);
            // e7 holds a black piece on white's turn, so nothing is selected.
            hover(host, "e7");
            assertEquals(-1, (int) host.<Integer>get("selectedSquare"));
            hover(host, "e2");
            assertEquals(sq("e2"), (int) host.<Integer>get("selectedSquare"));
            play(host, "e2e4");
            assertEquals(-6, at(host, "e4"));
            assertEquals(0, at(host, "e2"));
            assertFalse(whiteTurn(host));
            assertEquals(BLACK, host.draw().getRGB(117, 38) & 0xffffff);
            assertTrue(lastSound(host).endsWith("move.au"));
            play(host, "e7e5");
            assertEquals(6, at(host, "e5"));
            assertTrue(whiteTurn(host));
        }
    }

    @Test
    void illegalMovesPutThePieceBack() throws Exception {
        try (AppletHost host = open()) {
            // Pawn three squares, pawn diagonally onto an empty square, knight not in an L; bishop,
            // rook and queen through a pawn; castling with f1 and g1 taken; own piece; same square.
            String[] illegal = {"e2e5", "e2d3", "g1g3", "f1c4", "a1a3", "d1d3", "e1g1", "e1e2", "e2e2"};
            int[] start = pieces(host);
            for (String m : illegal) {
                // Cleared so that lastSound belongs to this attempt.
                host.played.clear();
                play(host, m);
                assertArrayEquals(start, pieces(host), m);
                assertTrue(whiteTurn(host));
                assertTrue(lastSound(host).endsWith("illegal.au"));
            }
            play(host, "d2d3", "e7e5");
            int[] now = pieces(host);
            play(host, "d3d5"); // double step away from the start row
            play(host, "e2e4", "e5e4"); // black pawn straight onto a piece
            // Only e2e4 took effect, and it is now black's turn.
            now[sq("e2")] = 0;
            now[sq("e4")] = -6;
            assertArrayEquals(now, pieces(host));
            assertFalse(whiteTurn(host));
        }
    }

    @Test
    void castlingMovesKingAndRookWithItsMessage() throws Exception {
        try (AppletHost host = open()) {
            // These moves empty f1, g1 and b8, c8, d8 without moving a king or rook; then white
            // castles king side.
            play(host, "g1f3", "b8c6", "e2e3", "d7d6", "f1e2", "c8e6", "e1g1");
            assertEquals(-1, at(host, "g1"));
            assertEquals(-5, at(host, "f1"));
            assertEquals(0, at(host, "h1") | at(host, "e1"));
            assertEquals("White's king-side castling", host.get("message"));
            // a2a3 passes white's turn so black can castle queen side: king to c8, rook to d8.
            play(host, "d8d7", "a2a3", "e8c8");
            assertEquals(1, at(host, "c8"));
            assertEquals(5, at(host, "d8"));
            assertEquals(0, at(host, "a8") | at(host, "e8"));
            assertEquals("Black's queen-side castling", host.get("message"));
            assertTrue(whiteTurn(host));
        }
    }

    @Test
    void castlingRightEndsWhenTheRookHasMoved() throws Exception {
        try (AppletHost host = open()) {
            // The h1 rook goes to g1 and back while black's a-pawn advances and captures on b2.
            // White is to move again with the pieces home but the right lost.
            play(host, "g1f3", "a7a6", "e2e3", "a6a5", "f1e2", "a5a4", "h1g1", "a4a3", "g1h1", "a3b2");
            int[] before = pieces(host);
            // Refused: the board is unchanged and white is still to move.
            play(host, "e1g1");
            assertArrayEquals(before, pieces(host));
            assertTrue(whiteTurn(host));
        }
    }

    @Test
    void enPassantTakesThePassedPawn() throws Exception {
        try (AppletHost host = open()) {
            // d7d5 passes the white pawn on e5 by a double step, and e5d6 straight after takes the
            // pawn on d5.
            play(host, "e2e4", "a7a6", "e4e5", "d7d5", "e5d6");
            assertEquals(-6, at(host, "d6"));
            assertEquals(0, at(host, "d5") | at(host, "e5"));
            assertEquals("Black pawn captured by En Passant", host.get("message"));
            assertFalse(whiteTurn(host));
        }
    }

    @Test
    void enPassantOnlyRightAfterTheDoubleStep() throws Exception {
        try (AppletHost host = open()) {
            play(host, "e2e4", "d7d6", "e4e5", "d6d5"); // d5 reached by single steps
            int[] before = pieces(host);
            // A diagonal step to the empty d6 is refused because d5 was not reached by a double
            // step.
            play(host, "e5d6");
            assertArrayEquals(before, pieces(host));
            play(host, "a2a3", "f7f5", "h2h3", "h7h6"); // f5 double step, a move ago
            before = pieces(host);
            // f5 was a double step, but white has moved since, so the capture on f6 is refused.
            play(host, "e5f6");
            assertArrayEquals(before, pieces(host));
            assertTrue(whiteTurn(host));
        }
    }

    @Test
    void dropsOffTheBoardPutThePieceBack() throws Exception {
        try (AppletHost host = open()) {
            play(host, "e2e4");
            int[] before = pieces(host);
            // Black's b8 knight right of and left of the board (both once taken as a6), below, above.
            int[][] off = {{380, 120}, {20, 140}, {100, 400}, {100, -50}};
            for (int[] d : off) {
                hover(host, "b8");
                // 100,80 is the centre of b8. Each drop off the board must leave the pieces and
                // the turn unchanged and play illegal.au.
                host.send(Event.MOUSE_DOWN, 100, 80, 0);
                host.send(Event.MOUSE_DRAG, d[0], d[1], 0);
                host.send(Event.MOUSE_UP, d[0], d[1], 0);
                host.send(Event.MOUSE_MOVE, d[0], d[1], 0);
                assertArrayEquals(before, pieces(host), d[0] + "," + d[1]);
                assertFalse(whiteTurn(host));
                assertTrue(lastSound(host).endsWith("illegal.au"));
            }
        }
    }

    @Test
    void mouseMovesWhileTheAnimationPaintsLeaveItRunning() throws Exception {
        try (AppletHost host = open()) {
            // Read before the loop so the same thread is checked afterwards.
            Thread animation = host.get("thread");
            host.set("sleepMillis", 0); // the animation paints without a pause
            // For 3 seconds the pointer moves between e2 and e4 while the animation repaints
            // without pause; the thread must still be alive afterwards.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                hover(host, "e2");
                hover(host, "e4");
            }
            assertTrue(animation.isAlive());
        }
    }

    @Test
    void theBoardIsDrawnAgainAfterStopAndStart() throws Exception {
        try (AppletHost host = open()) {
            play(host, "e2e4");
            host.applet.stop();
            host.applet.start();
            // After restart the board is painted again: the marker is BLACK for black to move, and
            // the pawn stays on e4.
            AppletHost.waitFor(() -> (host.draw().getRGB(117, 38) & 0xffffff) == BLACK, 3000);
            assertEquals(-6, at(host, "e4"));
        }
    }

    @Test
    void aBackgroundThatFailsToLoadGivesTheBackgroundColour() throws Exception {
        try (AppletHost host = open("bgimage", "missing.gif")) {
            String first = host.get("elapsedText");
            try {
                // Once the clock text has changed, painting has run with the missing image, and
                // the top-left corner shows the background colour 00dcdc.
                AppletHost.waitFor(() -> !first.equals(host.get("elapsedText")), 2500);
                assertTrue(host.pixels(0x00dcdc, 5, 5, 35, 35) > 0);
            } finally {
                host.set("backgroundImage", null); // ends a paint that spins on the failed image
            }
        }
    }

    @Test
    void aPawnOnTheLastRankIsPromotedByItsKey() throws Exception {
        try (AppletHost host = open()) {
            // White's b-pawn takes on a5, then en passant on b6 after b7b5, reaches b7 and takes
            // the rook on a8; black's h-pawn moves in between.
            play(host, "b2b4", "a7a5", "b4a5", "b7b5", "a5b6", "h7h6", "b6b7", "h6h5", "b7a8");
            // Runs a paint before the message is checked.
            host.draw();
            assertEquals(-6, at(host, "a8"));
            assertEquals("Promotion of Pawn: press 'Q', 'R', 'B', or 'N'", host.get("message"));
            // A key other than Q, R, B or N leaves the pawn, while lower-case q is accepted and
            // makes a white queen, -2.
            host.send(Event.KEY_PRESS, 0, 0, 'x');
            assertEquals(-6, at(host, "a8"));
            host.send(Event.KEY_PRESS, 0, 0, 'q');
            assertEquals(-2, at(host, "a8"));
            assertEquals(0, (int) host.<Integer>get("promotionDirection"));
        }
    }

    @Test
    void takingAKingShowsTheWinnerAndStopsTheClock() throws Exception {
        try (AppletHost host = open()) {
            // The black queen reaches h4, and a2a3 leaves the king on e1 open to it; no red is
            // drawn yet.
            play(host, "f2f3", "e7e5", "g2g4", "d8h4", "a2a3");
            assertEquals(0, redPixels(host));
            // Taking the white king ends the game for black: red text is drawn and the clock
            // stops.
            play(host, "h4e1");
            assertTrue(host.<Boolean>get("gameOver"));
            assertFalse(host.<Boolean>get("whiteWon"));
            assertEquals(2, at(host, "e1"));
            assertTrue(redPixels(host) > 100);
            String shown = host.get("elapsedText");
            Thread.sleep(1300);
            assertEquals(shown, host.get("elapsedText"));
            int[] over = pieces(host);
            // Moves are refused once the game is over.
            play(host, "a3a4");
            assertArrayEquals(over, pieces(host));
        }
    }

    @Test
    void resetSetsUpTheBoardAgainAndRestartsTheClock() throws Exception {
        try (AppletHost host = open()) {
            int[] start = pieces(host);
            AppletHost.waitFor(() -> !"00:00:00".equals(host.get("elapsedText")), 3000);
            // f7f6 opens the diagonal, and the white queen goes via h5 to take the black king on
            // e8.
            play(host, "e2e4", "f7f6", "d1h5", "a7a6", "e1e2", "a6a5", "h5e8");
            assertTrue(host.<Boolean>get("gameOver"));
            assertTrue(host.<Boolean>get("whiteWon"));
            // 327,37 is the reset control. Reset restores the start position, white's turn, both
            // castling rights and a clock from 00:00:00.
            host.click(327, 37);
            assertArrayEquals(start, pieces(host));
            assertTrue(whiteTurn(host));
            assertFalse(host.<Boolean>get("gameOver"));
            assertTrue(host.<Boolean>get("whiteKingSideCastle") && host.<Boolean>get("whiteQueenSideCastle"));
            AppletHost.waitFor(() -> "00:00:00".equals(host.get("elapsedText")), 1000);
            AppletHost.waitFor(() -> "00:00:01".equals(host.get("elapsedText")), 2000);
            play(host, "e2e4");
            assertEquals(-6, at(host, "e4"));
        }
    }

    @Test
    void theClockRunsAtTimerpos() throws Exception {
        // timerpos gives the clock's x and y. The check scans 60 by 13 pixels from 250,401 for
        // black ink that changes when the clock ticks.
        try (AppletHost host = open("timerpos", "250 412")) {
            String first = host.get("elapsedText");
            BufferedImage before = host.draw();
            AppletHost.waitFor(() -> !first.equals(host.get("elapsedText")), 2500);
            BufferedImage after = host.draw();
            boolean ink = false, changed = false;
            for (int x = 250; x < 310; x++)
                for (int y = 401; y < 414; y++) {
                    ink |= (after.getRGB(x, y) & 0xffffff) == 0;
                    changed |= after.getRGB(x, y) != before.getRGB(x, y);
                }
            assertTrue(ink);
            assertTrue(changed);
        }
    }
}
