/*
 * Drives the DragPuzzle applet, a photo cut into nine 80x80 tiles shown in a 3x3 grid at 30,60.
 * open forces delay 20 and waits for loading, then for one swap to start and end (swapFrom going
 * to 0 or more, then below 0), so the start shuffle is over. Tests then drag tiles between cell
 * centres and click the buttons along y = 20. They check tileOrder, moveCount, gameState,
 * bestMoves, sounds, opened documents and white text over the grid. Each test stores its host in
 * the field, and close() shuts it after every test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class DragPuzzleTest {
    /**
     * Set by each test; close() runs after every test, including the one that opens the applet
     * without open().
     */
    AppletHost host;

    @AfterEach
    void close() {
        host.close();
    }

    /**
     * Cell i holds tile i when solved, so tileOrder equals this array.
     */
    static final int[] SOLVED = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    /** Opens the applet and waits until the photo is cut and the start shuffle is over. */
    static AppletHost open(String... overrides) throws Exception {
        // "delay" "20" goes first, then the caller's name, value pairs follow unchanged.
        String[] all = new String[overrides.length + 2];
        all[0] = "delay";
        all[1] = "20";
        System.arraycopy(overrides, 0, all, 2, overrides.length);
        AppletHost host = AppletHost.open(DragPuzzle.class, 10, 20, all);
        AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
        // A swap in progress has swapFrom at 0 or more; waiting for it to start and then end keeps
        // a test from reading the order mid-shuffle.
        AppletHost.waitFor(() -> host.<Integer>get("swapFrom") >= 0, 5000);
        AppletHost.waitFor(() -> host.<Integer>get("swapFrom") < 0, 10000);
        return host;
    }

    static int[] order(AppletHost host) {
        // Cloned so later swaps don't change the returned order.
        return ((int[]) host.get("tileOrder")).clone();
    }

    /** Drags the tile in cell from (3x3 grid of 80x80 at 30,60) onto cell to. */
    static void drag(AppletHost host, int from, int to) {
        // Cell n has column n % 3 and row n / 3; its centre is 30 + 80 * col + 40 across and 60 +
        // 80 * row + 40 down, so cell 4 is (150,180). The move comes first so the hover is on the
        // tile when it is pressed.
        host.send(Event.MOUSE_MOVE, 70 + from % 3 * 80, 100 + from / 3 * 80, 0);
        host.send(Event.MOUSE_DOWN, 70 + from % 3 * 80, 100 + from / 3 * 80, 0);
        host.send(Event.MOUSE_DRAG, 70 + to % 3 * 80, 100 + to / 3 * 80, 0);
        host.send(Event.MOUSE_UP, 70 + to % 3 * 80, 100 + to / 3 * 80, 0);
    }

    static void press(AppletHost host, int button) {
        // Buttons sit 60 pixels apart from x = 35: button 0 (New) at 35, button 1 (Solve) at 95.
        host.click(35 + 60 * button, 20);
    }

    /** White (only text is white) over the grid between rows y0 and y1. */
    static boolean white(AppletHost host, int y0, int y1) {
        // x 30..270 spans the three 80-pixel columns.
        return host.pixels(0xffffff, 30, y0, 270, y1) > 0;
    }

    static void waitWhite(AppletHost host, int y0, int y1) throws InterruptedException {
        AppletHost.waitFor(() -> white(host, y0, y1), 3000);
    }

    @Test
    void photoIsCutIntoTilesAndShuffledAtStart() throws Exception {
        host = open();
        assertEquals(9, ((Object[]) host.get("tileImages")).length);
        assertEquals(80, (int) host.<Integer>get("tileWidth"));
        assertEquals(80, (int) host.<Integer>get("tileHeight"));
        int[] sorted = order(host);
        // Sorted, the order equals 0..8, so the shuffle is a permutation of the nine tiles.
        java.util.Arrays.sort(sorted);
        assertArrayEquals(SOLVED, sorted);
        // nine swaps: an odd permutation, never the solved order
        assertFalse(java.util.Arrays.equals(SOLVED, order(host)));
        // The timer does not run after the start shuffle; only New starts it.
        assertEquals(0L, (long) host.<Long>get("startTime"));
    }

    @Test
    void draggingATileOntoAnotherSwapsThemAndCountsAMove() throws Exception {
        host = open();
        int[] before = order(host);
        drag(host, 0, 4);
        int[] after = order(host);
        // The two tiles trade cells, and one move is counted with the move sound.
        assertEquals(before[4], after[0]);
        assertEquals(before[0], after[4]);
        assertEquals(1, (int) host.<Integer>get("moveCount"));
        assertTrue(host.played.get(0).endsWith("move.au"));
        // Dropping a tile on its own cell changes nothing and counts no move.
        drag(host, 4, 4);
        assertArrayEquals(after, order(host));
        assertEquals(1, (int) host.<Integer>get("moveCount"));
    }

    @Test
    void hoverMarksTheTileOrButtonInRed() throws Exception {
        host = open();
        // (150,180) is cell 4's centre; (110,140) is that cell's top-left corner, 30 + 80 and 60 +
        // 80, which turns red.
        host.send(Event.MOUSE_MOVE, 150, 180, 0);
        assertEquals(4, (int) host.<Integer>get("hoverTile"));
        AppletHost.waitFor(() -> (host.draw().getRGB(110, 140) & 0xffffff) == 0xff0000, 3000);
        // (35,20) is button 0; the button is marked red at (10,20).
        host.send(Event.MOUSE_MOVE, 35, 20, 0);
        assertEquals(0, (int) host.<Integer>get("hoveredButton"));
        AppletHost.waitFor(() -> (host.draw().getRGB(10, 20) & 0xffffff) == 0xff0000, 3000);
    }

    @Test
    void moveCountShowsOnlyWhileTheMouseIsInside() throws Exception {
        host = open();
        host.send(Event.MOUSE_MOVE, 150, 180, 0);
        // With the mouse inside, white count text appears in y 62..74.
        waitWhite(host, 62, 74);
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
        // Gives the applet time to repaint after the exit before no white may remain over the
        // grid.
        Thread.sleep(100);
        assertFalse(white(host, 60, 300));
    }

    @Test
    void newShufflesAgainAndStartsTheTimer() throws Exception {
        host = open();
        drag(host, 0, 1);
        int[] before = order(host);
        // New zeroes the moves, shuffles to a new order and starts the timer, which shows a second
        // within 3 seconds.
        press(host, 0);
        assertEquals(0, (int) host.<Integer>get("moveCount"));
        assertFalse(java.util.Arrays.equals(before, order(host)));
        assertTrue(host.<Long>get("startTime") > 0);
        AppletHost.waitFor(() -> "00:00:01".equals(host.get("elapsedText")), 3000);
    }

    @Test
    void solvePutsTheTilesBackWithoutAWin() throws Exception {
        host = open();
        drag(host, 0, 1);
        // Solve restores the order and zeroes the moves; a later drop then neither wins nor plays
        // win.au.
        press(host, 1);
        assertArrayEquals(SOLVED, order(host));
        assertEquals(0, (int) host.<Integer>get("moveCount"));
        drag(host, 4, 4);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        assertFalse(host.played.stream().anyMatch(u -> u.endsWith("win.au")));
    }

    @Test
    void tilesInOrderWinAndTheBestIsKept() throws Exception {
        host = open();
        // A selection sort by drags: for each cell i, the later cell j that holds tile i is
        // swapped in. Tiles are distinct, so at most one j matches, and order is read again after
        // every drag.
        for (int i = 0; i < 9; i++)
            for (int j = i + 1; j < 9; j++)
                if (order(host)[j] == i)
                    drag(host, j, i);
        int moves = host.<Integer>get("moveCount");
        assertTrue(moves > 0);
        assertEquals(1, (int) host.<Integer>get("gameState"));
        assertTrue(host.played.get(host.played.size() - 1).endsWith("win.au"));
        // The result message shows as white in y 170..190.
        waitWhite(host, 170, 190);
        // bestMoves is polled because it may be set after the win itself.
        AppletHost.waitFor(() -> host.<Integer>get("bestMoves") == moves, 3000);
        // New returns gameState to 0 but keeps the best count.
        press(host, 0);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        assertEquals(moves, (int) host.<Integer>get("bestMoves"));
        host.send(Event.MOUSE_MOVE, 150, 180, 0);
        // After a win, hovering also draws white in y 76..86.
        waitWhite(host, 76, 86);
    }

    @Test
    void moreMovesThanMaxmovesLoses() throws Exception {
        // maxmoves 1: the first move is allowed, the second loses with gameState 2.
        host = open("maxmoves", "1");
        drag(host, 0, 1);
        assertTrue(host.<Integer>get("gameState") != 2);
        drag(host, 0, 1);
        assertEquals(2, (int) host.<Integer>get("gameState"));
        waitWhite(host, 170, 190);
    }

    @Test
    void maxtimeRunningOutLoses() throws Exception {
        host = open("maxtime", "1");
        // New starts the timer that maxtime is measured against.
        press(host, 0);
        // pretend the minute has (nearly) passed
        host.set("startTime", System.currentTimeMillis() - 55000);
        AppletHost.waitFor(() -> host.<String>get("elapsedText").startsWith("00:00:5"), 3000);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        host.set("startTime", System.currentTimeMillis() - 61000);
        AppletHost.waitFor(() -> host.<Integer>get("gameState") == 2, 3000);
        assertEquals(0L, (long) host.<Long>get("startTime"));
    }

    @Test
    void winAndLoseLinksOpen() throws Exception {
        // Links are "page|target" pairs. After Solve, the first drag of 0 onto 1 breaks the order
        // and the second restores it, a win within two moves. Opened pages resolve under /web/.
        host = open("winlink", "win.html|_self", "loselink", "lose.html|_top",
                "maxmoves", "2");
        press(host, 1);
        drag(host, 0, 1);
        drag(host, 0, 1);
        AppletHost.waitFor(() -> host.documents.size() == 1, 3000);
        assertTrue(host.documents.get(0).endsWith("/web/win.html"));
        // After the win link opens, gameState drops back to 0.
        AppletHost.waitFor(() -> host.<Integer>get("gameState") == 0, 3000);
        // A third move passes maxmoves 2 and opens the lose page; gameState again returns to 0.
        drag(host, 0, 1);
        AppletHost.waitFor(() -> host.documents.size() == 2, 3000);
        assertTrue(host.documents.get(1).endsWith("/web/lose.html"));
        assertEquals(0, (int) host.<Integer>get("gameState"));
    }

    @Test
    void plainNoneLinksOpenNothing() throws Exception {
        // "none" as a link opens nothing, and gameState then stays at 2.
        host = open("winlink", "none", "loselink", "none", "maxmoves", "1");
        drag(host, 0, 1);
        drag(host, 0, 1);
        Thread.sleep(200);
        assertEquals(2, (int) host.<Integer>get("gameState"));
        assertTrue(host.documents.isEmpty());
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        // Opened without open(), so no shuffle delay applies (scramblestart 0); the panel colour
        // must show at (5,50) within 5 seconds.
        host = AppletHost.open(DragPuzzle.class, 10, 20, "bgimage", "missing.gif", "scramblestart", "0");
        try {
            AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertEquals(0xc8c8dc, host.draw().getRGB(5, 50) & 0xffffff));
        } finally {
            host.set("bgImage", null); // ends a paint that spins on the failed image
        }
    }
}
