/*
 * Drives DropSmart, a game in which a piece falls into a 6-row, 5-column grid of picture numbers,
 * with -1 as an empty cell. open waits until the piece has started falling (dropOffset above 0),
 * then 200 ms more. With the STILL delay, each host.draw() moves the piece down by 4. Tests write
 * cells straight into the live grid array, steer with arrow keys and paint until the piece lands.
 * They then check the grid, score, gameState, sounds, the timer and opened links.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class DropSmartTest {
    /** A loop delay so long that only the test's own draw() calls move the game on. */
    static final String STILL = "600000";

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(DropSmart.class, 10, 20, overrides);
        AppletHost.waitFor(() -> host.<Integer>get("dropOffset") > 0, 10000);
        Thread.sleep(200);
        return host;
    }

    static int[][] grid(AppletHost host) {
        // The applet's own array: writes here change the board the game plays on.
        return host.get("grid");
    }

    static int count(AppletHost host, String clip) {
        // Counts played sounds whose URL ends with the clip name.
        return (int) host.played.stream().filter(u -> u.endsWith(clip)).count();
    }

    static void steer(AppletHost host, int col) {
        // Five LEFT presses reach column 0 from any of the five columns, then col RIGHT presses
        // move right; every press plays moved.au, even at an edge.
        for (int i = 0; i < 5; i++)
            host.send(Event.KEY_ACTION, 0, 0, Event.LEFT);
        for (int i = 0; i < col; i++)
            host.send(Event.KEY_ACTION, 0, 0, Event.RIGHT);
    }

    /** Paints until the falling piece lands (or the game ends). */
    static void land(AppletHost host) {
        // Stops after 100 paints, when the game ends, or when dropOffset returns to 0, which the
        // loop takes as the piece having landed.
        for (int i = 0; i < 100 && host.<Integer>get("gameState") == 0; i++) {
            host.draw();
            if (host.<Integer>get("dropOffset") == 0)
                return;
        }
    }

    /** Two of the falling picture on the bottom row at columns 0 and 1, another above column 0; the piece lands in column 2. */
    static int matchThree(AppletHost host) {
        int piece = host.get("currentPiece");
        int[][] grid = grid(host);
        // Column 2 is the only gap on the bottom row, so the piece lands there beside two of its
        // own picture; (piece + 1) % 3 above column 0 is a different picture.
        grid[5][0] = grid[5][1] = piece;
        grid[4][0] = (piece + 1) % 3;
        steer(host, 2);
        land(host);
        return piece;
    }

    @Test
    void piecesFallByDropstepAndLandOnTheBottomRow() throws Exception {
        try (AppletHost host = open("delay", "20")) {
            AppletHost.waitFor(() -> {
                for (int c = 0; c < 5; c++)
                    if (grid(host)[5][c] != -1)
                        return true;
                return false;
            }, 8000);
            for (int r = 0; r < 5; r++)
                for (int c = 0; c < 5; c++)
                    assertEquals(-1, grid(host)[r][c]);
            assertEquals(0, host.<Integer>get("dropOffset") % 4);
        }
    }

    @Test
    void arrowKeysSteerThePieceWithinTheGrid() throws Exception {
        try (AppletHost host = open("delay", STILL)) {
            steer(host, 0);
            assertEquals(0, (int) host.<Integer>get("cursorCol"));
            host.send(Event.KEY_ACTION, 0, 0, Event.RIGHT);
            assertEquals(1, (int) host.<Integer>get("cursorCol"));
            steer(host, 9);
            assertEquals(4, (int) host.<Integer>get("cursorCol"));
            // 20 presses: 5 LEFT, 1 RIGHT, then 5 LEFT and 9 RIGHT, each with its sound.
            assertEquals(20, count(host, "moved.au"));
            int offset = host.get("dropOffset");
            host.draw();
            // One paint with the STILL delay moves the piece down by exactly 4.
            assertEquals(offset + 4, (int) host.<Integer>get("dropOffset"));
        }
    }

    @Test
    void threeAlikeVanishScoreAndLetThePiecesAboveFall() throws Exception {
        try (AppletHost host = open("delay", STILL)) {
            int piece = matchThree(host);
            int[][] grid = grid(host);
            // The three matching cells score 3, and the other picture drops from (4,0) to (5,0).
            assertEquals(3, (int) host.<Integer>get("score"));
            assertEquals(1, count(host, "connected.au"));
            assertEquals((piece + 1) % 3, grid[5][0]);
            assertEquals(-1, grid[4][0]);
            assertEquals(-1, grid[5][1]);
            assertEquals(-1, grid[5][2]);
            assertEquals(0, (int) host.<Integer>get("gameState"));
        }
    }

    @Test
    void matchesEmptyingTwoCellsOfAColumnLetThePieceAboveFallIntoBoth() throws Exception {
        try (AppletHost host = open("delay", STILL)) {
            int piece = host.get("currentPiece"), other = (piece + 1) % 3;
            int[][] grid = grid(host);
            // The piece lands at row 3 in column 2, since rows 4 and 5 there are full. Column 1
            // loses rows 3 and 4, so row 2's other falls to row 4. Column 0 loses rows 3 and 5, so
            // row 4's other falls to row 5; five cells in all score 5.
            grid[3][0] = grid[5][0] = grid[3][1] = grid[4][1] = piece;
            grid[4][0] = grid[2][1] = grid[5][1] = grid[4][2] = grid[5][2] = other;
            steer(host, 2);
            land(host);
            assertEquals(5, (int) host.<Integer>get("score"));
            assertEquals(other, grid[4][1]);
            assertEquals(-1, grid[3][1]);
            assertEquals(other, grid[5][0]);
            assertEquals(-1, grid[4][0]);
        }
    }

    @Test
    void reachingMinscoreWinsAndStopsPlay() throws Exception {
        // minscore 3 is reached by one match of three, and further paints no longer move the
        // piece.
        try (AppletHost host = open("delay", STILL, "minscore", "3")) {
            matchThree(host);
            assertEquals(1, (int) host.<Integer>get("gameState"));
            int offset = host.get("dropOffset");
            host.draw();
            assertEquals(offset, (int) host.<Integer>get("dropOffset"));
        }
    }

    @Test
    void landingOnTheTopRowWithoutAMatchLoses() throws Exception {
        try (AppletHost host = open("delay", STILL)) {
            int[][] grid = grid(host);
            // Rows 1..5 of column 0 hold 1,0,1,0,1, so no three alike; the piece lands on row 0 in
            // a single paint and loses.
            for (int r = 1; r < 6; r++)
                grid[r][0] = r % 2;
            steer(host, 0);
            host.draw();
            assertEquals(2, (int) host.<Integer>get("gameState"));
            assertTrue(grid[0][0] != -1);
        }
    }

    @Test
    void newEmptiesTheGridKeepsTheRecordAndCarriesItsLabel() throws Exception {
        // NewGameText sets button 0's label; the click at (35,20) presses it.
        try (AppletHost host = open("delay", STILL, "NewGameText", "Start")) {
            assertEquals("Start", host.<String[]>get("buttonLabels")[0]);
            matchThree(host);
            host.click(35, 20);
            assertEquals(0, (int) host.<Integer>get("score"));
            // The best score stays 3 while the score, grid and timer start over.
            assertEquals(3, (int) host.<Integer>get("bestScore"));
            assertTrue(host.<Long>get("startTime") > 0);
            for (int[] row : grid(host))
                for (int cell : row)
                    assertEquals(-1, cell);
        }
    }

    @Test
    void timerRunsAfterNewAndMaxtimeInMinutesLoses() throws Exception {
        // The normal delay is kept here so the timer text updates by itself.
        try (AppletHost host = open("maxtime", "1")) {
            host.click(35, 20);
            // 30 seconds in, the text reads 00:00:3x and the game goes on; 61 seconds passes the
            // one minute of maxtime 1.
            host.set("startTime", System.currentTimeMillis() - 30000);
            AppletHost.waitFor(() -> host.<String>get("elapsedText").startsWith("00:00:3"), 2000);
            assertEquals(0, (int) host.<Integer>get("gameState"));
            host.set("startTime", System.currentTimeMillis() - 61000);
            AppletHost.waitFor(() -> host.<Integer>get("gameState") == 2, 2000);
            assertTrue(host.<String>get("elapsedText").startsWith("00:01:0"));
            assertEquals(0L, (long) host.<Long>get("startTime"));
        }
    }

    @Test
    void aRestartReloadsThePicturesAndTheGameGoesOn() throws Exception {
        try (AppletHost host = open("delay", STILL)) {
            int piece = matchThree(host);
            // Stopping and starting reloads the pictures, but score and grid carry over to the
            // next paint.
            host.applet.stop();
            host.applet.start();
            AppletHost.waitFor(() -> host.<Boolean>get("assetsLoaded"), 10000);
            host.draw();
            assertEquals(3, (int) host.<Integer>get("score"));
            assertEquals((piece + 1) % 3, grid(host)[5][0]);
        }
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        try (AppletHost host = AppletHost.open(DropSmart.class, 10, 20, "bgimage", "missing.gif", "delay", STILL)) {
            try {
                // A paint that never returns leaves the piece where it starts, so this wait fails.
                AppletHost.waitFor(() -> host.<Integer>get("dropOffset") > 0, 10000);
                // Every pixel in x 3..19, y 40..299, 17 by 260, must be the panel colour.
                assertEquals(17 * 260, host.pixels(0xc8c8dc, 3, 40, 20, 300));
            } finally {
                host.set("background", null); // a tiling loop that never ends throws, so close() returns
            }
        }
    }

    @Test
    void winAndLoseLinksOpenOnce() throws Exception {
        // minscore 0 wins at once; waiting 500 ms more checks that the win page opens only once.
        try (AppletHost host = open("minscore", "0", "winlink", "win.html|_blank")) {
            AppletHost.waitFor(() -> host.documents.stream().anyMatch(u -> u.endsWith("/win.html")), 3000);
            Thread.sleep(500);
            assertEquals(1, host.documents.stream().filter(u -> u.endsWith("/win.html")).count());
        }
        try (AppletHost host = open("maxtime", "1", "loselink", "lose.html|_self")) {
            host.click(35, 20);
            host.set("startTime", System.currentTimeMillis() - 61000);
            AppletHost.waitFor(() -> host.documents.stream().anyMatch(u -> u.endsWith("/lose.html")), 3000);
            // After the lose link opens, gameState returns to 0.
            AppletHost.waitFor(() -> host.<Integer>get("gameState") == 0, 1000);
        }
    }
}
