/*
 * Drives the connect-four applet through a test host, running each click and paint on the AWT
 * event thread with invokeAndWait. Every click is followed by a fresh drawing so pixel checks see
 * its result. The board is read as rows of ints: -1 empty, 0 the player's stone, 1 the computer's.
 * The computer answers an accepted player move within the same click, so a test's move list holds
 * only the player's cells. Played sounds are counted by URL under the document base.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.EventQueue;
import java.time.Duration;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class ConnectNTest {
    static final int ME = 0x00ff00, CROSS = 0x8b0000, RED = 0xff0000;
    /**
     * WIN puts four player stones on row 1, columns 1-4, with (2,2) as an extra stone. LOSE lets
     * the computer complete a line on row 0.
     */
    static final int[][] WIN = {{1, 1}, {2, 2}, {1, 2}, {1, 3}, {1, 4}};
    static final int[][] LOSE = {{0, 0}, {0, 5}, {0, 6}, {1, 0}};
    static final String MOVE = "move.au", ERROR = "error.au", OVER = "over.au";

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(ConnectN.class, 10, 20, overrides);
        // A non-null offscreen graphics shows the applet is ready to draw.
        AppletHost.waitFor(() -> host.get("offscreenGraphics") != null, 5000);
        return host;
    }

    /** Handlers and paint run on the event thread, as in a browser. */
    static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static void click(AppletHost host, int x, int y) throws Exception {
        onEdt(() -> host.click(x, y));
        onEdt(() -> host.draw());
    }

    static void cell(AppletHost host, int row, int col) throws Exception {
        // Cells are 40 pixels apart from a first point at (30,70); for example, row 1, column 1 is
        // clicked at (70,110).
        click(host, 30 + 40 * col, 70 + 40 * row);
    }

    static void play(AppletHost host, int[][] moves) throws Exception {
        for (int[] m : moves)
            cell(host, m[0], m[1]);
    }

    static int at(AppletHost host, int row, int col) {
        return host.<int[][]>get("board")[row][col];
    }

    static int pixel(AppletHost host, int x, int y) throws Exception {
        int[] rgb = new int[1];
        // A one-element array, so the lambda run on the event thread can hand the colour back.
        onEdt(() -> rgb[0] = host.draw().getRGB(x, y) & 0xffffff);
        return rgb[0];
    }

    static int count(AppletHost host, String clip) {
        // Counts how many times that clip's full URL was played.
        return Collections.frequency(host.played, host.applet.getDocumentBase() + clip);
    }

    @Test
    void clickPlacesStoneAndComputerBlocks() throws Exception {
        try (AppletHost host = open()) {
            cell(host, 1, 1);
            assertEquals(0, at(host, 1, 1));
            // Only the player's move played the move sound; the computer's reply added none.
            assertEquals(1, count(host, MOVE));
            // The first free cell (row by row) that would give the player two: the corner.
            assertEquals(1, at(host, 0, 0));
            cell(host, 2, 2);
            // (0,0) is taken, so the player's diagonal three is stopped at (3,3).
            assertEquals(1, at(host, 3, 3));
            // A click on a taken cell keeps the computer's stone, plays the error sound and adds
            // no move sound.
            cell(host, 0, 0);
            assertEquals(1, at(host, 0, 0));
            assertEquals(1, count(host, ERROR));
            assertEquals(2, count(host, MOVE));
        }
    }

    @Test
    void computerCompletesItsOwnRunBeforeBlocking() throws Exception {
        try (AppletHost host = open()) {
            play(host, new int[][] {{0, 0}, {0, 5}, {0, 6}});
            // Its own three at (0,3) comes before blocking the player's three at (0,4).
            assertEquals(1, at(host, 0, 3));
            assertEquals(-1, at(host, 0, 4));
        }
    }

    @Test
    void computerTakesCellNearestCentreWhenNothingElse() throws Exception {
        try (AppletHost host = open("magicnumber", "1")) {
            cell(host, 0, 0);
            assertEquals(1, at(host, 3, 3));
        }
    }

    @Test
    void fourInARowWinsAndMarksTheLine() throws Exception {
        try (AppletHost host = open()) {
            play(host, WIN);
            assertTrue(host.<Boolean>get("gameEnded"));
            assertEquals("You win!", host.get("resultText"));
            // Corners of the winning cells (row 1, columns 1-4) are filled with crosscolor.
            for (int col = 1; col <= 4; col++)
                assertEquals(CROSS, pixel(host, 13 + 40 * col, 93));
            // (93,133) is the corner of cell (2,2), the player's stone off the winning line, so it
            // keeps the board colour.
            assertEquals(0x304060, pixel(host, 93, 133));
            assertEquals(1, count(host, OVER));
            // Board clicks are ignored once the game has ended; the end sound plays once.
            cell(host, 5, 0);
            assertEquals(-1, at(host, 5, 0));
            assertEquals(1, count(host, OVER));
        }
    }

    @Test
    void computersFourLoses() throws Exception {
        try (AppletHost host = open()) {
            play(host, LOSE);
            assertEquals("You lose", host.get("resultText"));
            // The corner of row 0, column 4 is crossed as part of the computer's line.
            assertEquals(CROSS, pixel(host, 13 + 40 * 4, 53));
            assertEquals(1, count(host, OVER));
        }
    }

    @Test
    void fullBoardIsATie() throws Exception {
        // A 1 by 2 board: the computer's reply fills it with no line made.
        try (AppletHost host = open("row", "1", "col", "2")) {
            cell(host, 0, 0);
            assertEquals(1, at(host, 0, 1));
            assertEquals("Tie game", host.get("resultText"));
            // A tied board gets no cross.
            assertFalse(pixel(host, 13, 53) == CROSS);
        }
    }

    @Test
    void newGameEmptiesTheBoardAndRearmsTheEndSound() throws Exception {
        try (AppletHost host = open()) {
            play(host, LOSE);
            // The New game button.
            click(host, 345, 72);
            for (int[] row : host.<int[][]>get("board"))
                for (int v : row)
                    assertEquals(-1, v);
            assertEquals("", host.get("resultText"));
            play(host, LOSE);
            assertEquals("You lose", host.get("resultText"));
            // A second loss plays the end sound again, so New rearms it.
            assertEquals(2, count(host, OVER));
        }
    }

    @Test
    void rulesShowTheFigureAndContinueGoesBack() throws Exception {
        try (AppletHost host = open()) {
            // Opens the rules; the click at (340,110) later is the Continue button that closes
            // them.
            click(host, 340, 140);
            assertTrue(host.<Boolean>get("showingRules"));
            // Top stones of the vertical and the (/) lines of the figure, and the horizontal row.
            assertEquals(ME, pixel(host, 140, 100));
            assertEquals(ME, pixel(host, 170, 100));
            assertEquals(ME, pixel(host, 80, 160));
            cell(host, 5, 3);
            // Board clicks do nothing while the rules are shown.
            assertEquals(-1, at(host, 5, 3));
            click(host, 340, 110);
            assertFalse(host.<Boolean>get("showingRules"));
            assertEquals(0x304060, pixel(host, 140, 100));
        }
    }

    @Test
    void hoveredButtonIsOutlinedRed() throws Exception {
        try (AppletHost host = open()) {
            onEdt(() -> host.send(Event.MOUSE_MOVE, 340, 140, 0));
            // Hovering the rules button at (340,140) outlines it, and the status bar gets the
            // applet's notice.
            assertEquals(RED, pixel(host, 310, 140));
            assertTrue(host.statuses.contains("ConnectN (C) appletstudio.example 2008"));
        }
    }

    @Test
    void linkOpensOnTheFirstWinOnly() throws Exception {
        // The linkto value carries the address, then the target window after the bar.
        try (AppletHost host = open("linkto", "http://www.example.com/won.html|_top")) {
            play(host, WIN);
            AppletHost.waitFor(() -> host.documents.contains("http://www.example.com/won.html"), 3000);
            click(host, 345, 72);
            play(host, WIN);
            // Gives a second link time to appear before checking that only one document was shown.
            Thread.sleep(1200);
            assertEquals(1, host.documents.size());
        }
    }

    @Test
    void aBackgroundThatFailsToLoadAndAPlainNoneLinkStillStart() throws Exception {
        // Opening itself is time-bounded, since the applet must still start with a missing
        // background and a linkto of none.
        try (AppletHost host = assertTimeoutPreemptively(Duration.ofSeconds(20),
                                                         () -> open("bgimage", "missing.gif", "linkto", "none"))) {
            try {
                // With the background image missing, the board corner point at (93,133) shows this
                // colour instead of the one seen in the win test.
                assertEquals(0x203050, (int) assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pixel(host, 93, 133)));
            } finally {
                host.set("backgroundImage", null); // a tiling loop that never ends throws, so close() returns
            }
        }
    }
}
