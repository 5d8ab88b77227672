/*
 * Tests the sliding-puzzle applet through AppletHost. open() always adds delay 20, waits for the
 * photo to load and, unless scramblestart is 0, for the start shuffle's animation to begin and
 * end, so a test never races the shuffle. Most tests use openSolved to begin from the solved board
 * with the gap, tile 8, in cell 8. They click cells and buttons by screen position and read fields
 * such as tileOrder, moveCount, gameState, startTime and timeText. The host field is set by each
 * test and closed after it, and waits on painted white pixels check the on-screen text.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class SlidingPuzzleTest {
    /**
     * Assigned by each test so the AfterEach method can close it even when an assertion fails.
     */
    AppletHost host;

    @AfterEach
    void close() {
        host.close();
    }

    static final int[] SOLVED = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    /** Opens the applet (delay 20) and waits until the photo is cut and any start shuffle is over. */
    static AppletHost open(String... overrides) throws Exception {
        // copyOf pads the two defaults with nulls to the full length, and the overrides are then
        // copied in after them.
        String[] all = Arrays.copyOf(new String[] { "delay", "20" }, overrides.length + 2);
        System.arraycopy(overrides, 0, all, 2, overrides.length);
        AppletHost host = AppletHost.open(SlidingPuzzle.class, 10, 20, all);
        AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
        // Waiting first for animating to turn true keeps the second wait from passing before the
        // shuffle has begun.
        if (!host.params.get("scramblestart").equals("0")) {
            AppletHost.waitFor(() -> host.<Boolean>get("animating"), 5000);
            AppletHost.waitFor(() -> !host.<Boolean>get("animating"), 5000);
        }
        return host;
    }

    /** The start board solved: the gap (tile 8) in cell 8. */
    static AppletHost openSolved(String... overrides) throws Exception {
        String[] all = Arrays.copyOf(new String[] { "scramblestart", "0" }, overrides.length + 2);
        System.arraycopy(overrides, 0, all, 2, overrides.length);
        return open(all);
    }

    static int[] order(AppletHost host) {
        // Cloned so the returned order cannot change under the test.
        return ((int[]) host.get("tileOrder")).clone();
    }

    /** Clicks cell i of the 3x3 grid of 80x80 tiles at 30,60. */
    static void cell(AppletHost host, int i) {
        // Clicks the cell's centre: column i % 3 and row i / 3, 40 px into an 80 px tile from
        // 30,60. Cell 5 is at 230,180.
        host.click(70 + i % 3 * 80, 100 + i / 3 * 80);
    }

    static void press(AppletHost host, int button) {
        // Buttons sit at y 20, 60 px apart from x 35; the tests below use button 0 as New and
        // button 1 as Solve.
        host.click(35 + 60 * button, 20);
    }

    /** White (only text is white) over the grid between rows y0 and y1. */
    static boolean white(AppletHost host, int y0, int y1) {
        // Counts pure white pixels in x 30 to 270 over the given rows.
        return host.pixels(0xffffff, 30, y0, 270, y1) > 0;
    }

    static void waitWhite(AppletHost host, int y0, int y1) throws InterruptedException {
        AppletHost.waitFor(() -> white(host, y0, y1), 3000);
    }

    @Test
    void photoIsCutIntoTilesAndShuffledSolvablyAtStart() throws Exception {
        host = open();
        assertEquals(9, ((Object[]) host.get("tileImages")).length);
        assertEquals(80, (int) host.<Integer>get("tileWidth"));
        assertEquals(80, (int) host.<Integer>get("tileHeight"));
        int[] order = order(host);
        assertFalse(Arrays.equals(SOLVED, order));
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        assertArrayEquals(SOLVED, sorted);
        // only legal slides: the parity of the permutation is that of the gap's distance home
        int inversions = 0, gap = 0;
        for (int i = 0; i < 9; i++) {
            if (order[i] == 8)
                gap = i;
            for (int j = i + 1; j < 9; j++)
                if (order[i] > order[j])
                    inversions++;
        }
        // Each slide swaps the gap with one tile, which flips both the inversion parity and the
        // parity of the gap's distance from cell 8, so the two stay equal. A gap in cell 0 is 4
        // away and needs an even count.
        assertEquals((2 - gap % 3 + 2 - gap / 3) % 2, inversions % 2);
        // The start shuffle does not start the timer.
        assertEquals(0L, (long) host.<Long>get("startTime"));
    }

    @Test
    void clickNextToTheGapSlidesTheTileAndCountsAMove() throws Exception {
        host = openSolved();
        long start = System.currentTimeMillis();
        // Cell 5 is above the gap in cell 8. The click returns only after the slide is animated,
        // so the elapsed time bounds the animation.
        cell(host, 5);
        // 15 animation frames of delay each
        assertTrue(System.currentTimeMillis() - start >= 15 * 20);
        assertEquals(10, (int) host.<Integer>get("frameCount"));
        int[] after = order(host);
        // Tile 5 and the gap have swapped places.
        assertEquals(5, after[8]);
        assertEquals(8, after[5]);
        assertEquals(1, (int) host.<Integer>get("moveCount"));
        assertTrue(host.played.get(0).endsWith("move.au"));
        // Cell 0 is not next to the gap, now in cell 5, so nothing moves and the count holds.
        cell(host, 0);
        assertArrayEquals(after, order(host));
        assertEquals(1, (int) host.<Integer>get("moveCount"));
    }

    @Test
    void hoverMarksTheTileInTheMouseoverColourAndTheButtonRed() throws Exception {
        host = openSolved("mouseover", "0 255 0");
        // 150,180 lies in cell 4, column 1 and row 1, and 110,140 is that tile's top-left pixel.
        host.send(Event.MOUSE_MOVE, 150, 180, 0);
        assertEquals(4, (int) host.<Integer>get("hoverTile"));
        AppletHost.waitFor(() -> (host.draw().getRGB(110, 140) & 0xffffff) == 0x00ff00, 3000);
        // 95,20 is over button 1.
        host.send(Event.MOUSE_MOVE, 95, 20, 0);
        assertEquals(1, (int) host.<Integer>get("hoverButton"));
        AppletHost.waitFor(() -> (host.draw().getRGB(70, 20) & 0xffffff) == 0xff0000, 3000);
    }

    @Test
    void moveCountShowsOnlyWhileTheMouseIsInside() throws Exception {
        host = openSolved();
        host.send(Event.MOUSE_MOVE, 150, 180, 0);
        // Hovering shows the move count as white text in rows 62 to 74. After exit, no white is
        // left anywhere over the grid.
        waitWhite(host, 62, 74);
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
        Thread.sleep(100);
        assertFalse(white(host, 60, 300));
    }

    @Test
    void newShufflesAndStartsTheTimer() throws Exception {
        host = openSolved();
        // Makes a move first, so that New resetting moveCount to 0 can be seen.
        cell(host, 7);
        press(host, 0);
        assertEquals(0, (int) host.<Integer>get("moveCount"));
        assertFalse(Arrays.equals(SOLVED, order(host)));
        assertTrue(host.<Long>get("startTime") > 0);
        // startTime is now nonzero, and the clock text reaches 00:00:01 a second later.
        AppletHost.waitFor(() -> "00:00:01".equals(host.get("timeText")), 3000);
    }

    @Test
    void solveSlidesTheTilesHomeWithoutAWin() throws Exception {
        host = open();
        // Solve returns the shuffled board to SOLVED at once and counts no moves.
        press(host, 1);
        assertArrayEquals(SOLVED, order(host));
        assertEquals(0, (int) host.<Integer>get("moveCount"));
        // After Solve no win may be registered: cell 0 cannot move, gameState stays 0 and win.au
        // is not played.
        cell(host, 0);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        assertFalse(host.played.stream().anyMatch(u -> u.endsWith("win.au")));
    }

    @Test
    void tilesInOrderWinAndTheBestIsKept() throws Exception {
        host = openSolved();
        // Tile 7 slides into the gap and back, solving the board in 2 moves; the first move alone
        // leaves it unsolved.
        cell(host, 7);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        cell(host, 8);
        assertEquals(1, (int) host.<Integer>get("gameState"));
        assertTrue(host.played.get(host.played.size() - 1).endsWith("win.au"));
        // The win message is white text in rows 170 to 190, and bestMoves becomes 2.
        waitWhite(host, 170, 190);
        AppletHost.waitFor(() -> host.<Integer>get("bestMoves") == 2, 3000);
        // New returns to playing but keeps bestMoves, which then shows on hover in rows 76 to 86.
        press(host, 0);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        assertEquals(2, (int) host.<Integer>get("bestMoves"));
        host.send(Event.MOUSE_MOVE, 150, 180, 0);
        waitWhite(host, 76, 86);
    }

    @Test
    void moreMovesThanMaxmovesLosesEvenOnASolvedBoard() throws Exception {
        // With maxmoves 1 the second move exceeds the limit, so the game is lost (state 2)
        // although the tiles end in order.
        host = openSolved("maxmoves", "1");
        cell(host, 7);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        cell(host, 8);
        assertArrayEquals(SOLVED, order(host));
        assertEquals(2, (int) host.<Integer>get("gameState"));
        waitWhite(host, 170, 190);
    }

    @Test
    void maxtimeRunningOutLoses() throws Exception {
        // maxtime 1 gives one minute, timed from the startTime that New sets.
        host = openSolved("maxtime", "1");
        press(host, 0);
        // pretend the minute has (nearly) passed
        host.set("startTime", System.currentTimeMillis() - 55000);
        // At 55 s the clock reads 00:00:5x and the game is still on.
        AppletHost.waitFor(() -> host.<String>get("timeText").startsWith("00:00:5"), 3000);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        // Past 60 s the game is lost and startTime returns to 0, stopping the timer.
        host.set("startTime", System.currentTimeMillis() - 61000);
        AppletHost.waitFor(() -> host.<Integer>get("gameState") == 2, 3000);
        assertEquals(0L, (long) host.<Long>get("startTime"));
    }

    @Test
    void winAndLoseLinksOpen() throws Exception {
        // Each link is an address followed by a bar and a target. The recorded URLs end in
        // /web/win.html and /web/lose.html, so only the part before the bar is the address.
        host = openSolved("winlink", "win.html|_self", "loselink", "lose.html|_top",
                "maxmoves", "2");
        cell(host, 7);
        cell(host, 8);
        AppletHost.waitFor(() -> host.documents.size() == 1, 3000);
        assertTrue(host.documents.get(0).endsWith("/web/win.html"));
        // After the win the game returns to state 0 on its own. The next move is then lost and
        // opens the lose link, after which the state is back at 0.
        AppletHost.waitFor(() -> host.<Integer>get("gameState") == 0, 3000);
        cell(host, 7);
        AppletHost.waitFor(() -> host.documents.size() == 2, 3000);
        assertTrue(host.documents.get(1).endsWith("/web/lose.html"));
        assertEquals(0, (int) host.<Integer>get("gameState"));
    }

    @Test
    void plainNoneLinksOpenNothing() throws Exception {
        // With none as the link, nothing opens on win or loss; here the second move loses.
        host = openSolved("winlink", "none", "loselink", "none", "maxmoves", "1");
        cell(host, 7);
        cell(host, 8);
        Thread.sleep(200);
        assertEquals(2, (int) host.<Integer>get("gameState"));
        assertTrue(host.documents.isEmpty());
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        host = openSolved("bgimage", "missing.gif");
        try {
            // The timeout bounds a paint that could block on the failed image.
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertEquals(0xc8c8dc, host.draw().getRGB(5, 50) & 0xffffff));
        } finally {
            host.set("backgroundImage", null); // ends a paint that spins on the failed image
        }
    }
}
