/*
 * Drives the GoodPair applet through an AppletHost: open starts it with a 20 ms delay plus any
 * parameter overrides and waits for its assets, and the helpers turn cells and buttons into click
 * coordinates, read the game's named fields and count drawn pixels. Each test opens its own host,
 * and close disposes of it after the test, so no state carries from one test to the next. Cell
 * states read back as 1 face up, -1 face down and 0 taken off the board. Most tests press New
 * first, because the dealt board is face up and does not count clicks as moves.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class GoodPairTest {
    AppletHost host;

    void open(String... overrides) throws Exception {
        // The array starts with the pair delay, 20, and the overrides follow as further name,
        // value pairs: open("total", "2") gives delay, 20, total, 2.
        String[] all = new String[overrides.length + 2];
        all[0] = "delay";
        all[1] = "20";
        System.arraycopy(overrides, 0, all, 2, overrides.length);
        host = AppletHost.open(GoodPair.class, 10, 20, all);
        // Tests begin only once assetsLoaded reads true, waiting up to 10 s.
        AppletHost.waitFor(() -> host.<Boolean>get("assetsLoaded"), 10000);
    }

    @AfterEach
    void close() {
        // Runs after every test, including one that calls close and open itself, so it disposes of
        // whichever host was opened last.
        host.close();
    }

    /** Clicks the centre of a cell on the 4-column, 60 px + 2 px board at 20 40. */
    void cell(int i) {
        // Cells are 60 px with a 2 px gap, a 62 px pitch, and 30 px in reaches the centre: cell 5
        // is column 1, row 1, so the click lands at 50 + 62 = 112, 70 + 62 = 132.
        host.click(50 + i % 4 * 62, 70 + i / 4 * 62);
    }

    void press(int button) {
        // Buttons sit on y 310 at a 70 px pitch: button 0 at x 45 is New, which turns every card
        // down and starts the clock, and button 1 at x 115 shows every card.
        host.click(45 + 70 * button, 310);
    }

    int[] states() {
        // One state per cell, indexed as cell(i) counts them.
        return host.<int[]>get("cellStates");
    }

    /** Picks two cells and waits until paint has compared them. */
    void pick(int a, int b) throws Exception {
        cell(a);
        cell(b);
        // firstPick is back at -1 once the two cards are compared, so the states read after pick
        // are settled.
        AppletHost.waitFor(() -> host.<Integer>get("firstPick") == -1, 5000);
    }

    /** The cell holding the other card of the pair, or -1. */
    int partner(int i) {
        // Two cells are a pair when their layout values agree after dividing by two, so values 4
        // and 5 form pair 2.
        int[] layout = host.get("cardLayout");
        for (int j = 0; j < layout.length; j++)
            if (j != i && layout[j] / 2 == layout[i] / 2)
                return j;
        return -1;
    }

    void solveAll() throws Exception {
        // Assumes the default 16-cell board. Cells already taken read 0 and are skipped, so the
        // eight pairs take eight moves, the record the win tests expect.
        for (int i = 0; i < 16; i++)
            if (states()[i] == -1)
                pick(i, partner(i));
    }

    /** Pixels of exactly this colour in the band y0..y1 across the board. */
    boolean drawn(int rgb, int y0, int y1) {
        // x runs from 20 to 266, the board's 4 × 62 − 2 = 246 px width from its left edge.
        return host.pixels(rgb, 20, y0, 266, y1) > 0;
    }

    boolean all(int state) {
        // True only if every cell has the given state.
        for (int s : states())
            if (s != state)
                return false;
        return true;
    }

    @Test
    void dealtFaceUpUntilNewTurnsAllDown() throws Exception {
        open();
        // Before New the dealt cards are face up, and a click on them is not counted as a move.
        assertTrue(all(1));
        cell(0);
        assertEquals(0, (int) host.<Integer>get("moveCount"));
        press(0);
        assertTrue(all(-1));
        assertEquals(0, (int) host.<Integer>get("moveCount"));
        // New starts the clock without counting a move, and 0x404080 at 50, 85 is the colour
        // expected inside cell 0 once it is face down.
        assertTrue(host.<Long>get("startTime") > 0);
        assertEquals(0x404080, host.draw().getRGB(50, 85) & 0xffffff);
    }

    @Test
    void pairsVanishAndOtherCardsTurnBack() throws Exception {
        open();
        press(0);
        // c is cell 1 unless cell 1 holds a's partner, then cell 2, so a and c never make a pair.
        int a = 0, b = partner(0), c = b == 1 ? 2 : 1;
        cell(a);
        // Clicking the same cell again keeps it up and leaves secondPick unset, while moveCount
        // stays 1: a move is counted on the first card of each attempt.
        cell(a);
        assertEquals(1, states()[a]);
        assertEquals(-1, (int) host.<Integer>get("secondPick"));
        assertEquals(1, (int) host.<Integer>get("moveCount"));
        assertTrue(host.played.get(0).endsWith("click.au"));
        // a is still the first pick, so this pick only adds c, and the mismatch turns both cards
        // back down.
        pick(a, c);
        assertEquals(-1, states()[a]);
        assertEquals(-1, states()[c]);
        // The matched pair goes to state 0 and is counted as move 2.
        pick(a, b);
        assertEquals(0, states()[a]);
        assertEquals(0, states()[b]);
        assertEquals(2, (int) host.<Integer>get("moveCount"));
    }

    @Test
    void aThirdCardBeforeTheComparisonStaysDown() throws Exception {
        open();
        press(0);
        int a = 0, b = partner(0) == 1 ? 2 : 1;
        // paint holds the applet's lock: no paint compares the picks between these clicks
        synchronized (host.applet) {
            cell(a);
            cell(b);
            // The third click arrives while a and b are picked and not yet compared.
            cell(3);
        }
        AppletHost.waitFor(() -> host.<Integer>get("firstPick") == -1, 5000);
        // b is no partner of a, so it turns back, and the third card was never turned up.
        assertEquals(-1, states()[b]);
        assertEquals(-1, states()[3]);
    }

    @Test
    void sameCardTwiceMatchesOnlyWhenThePairSharesOnePicture() throws Exception {
        open("total", "2", "row", "2");
        press(0);
        // With total 2 the board has 8 cells, holding the values 0 to 3 twice each.
        int[] layout = host.get("cardLayout");
        int[][] at = new int[4][2];
        int[] n = new int[4];
        // at[v] collects the two cells holding value v: if cells 3 and 6 hold 2, at[2] becomes {3,
        // 6}.
        for (int i = 0; i < 8; i++)
            at[layout[i]][n[layout[i]]++] = i;
        pick(at[2][0], at[2][1]); // p1a.gif|p1b.gif: two pictures
        // Value 2 halves to pair 1, so the same value twice is still no match there and the cards
        // go back down.
        assertEquals(-1, states()[at[2][0]]);
        pick(at[0][0], at[0][1]); // p0.gif|p0.gif: one picture
        assertEquals(0, states()[at[0][0]]);
        assertEquals(0, states()[at[0][1]]);
    }

    @Test
    void movesAndBestShowWhileTheMouseIsInside() throws Exception {
        open();
        press(0);
        // One pick is enough for the move count to read 1, and the click leaves the mouse inside
        // the applet.
        cell(5);
        assertTrue(drawn(0x0000ff, 42, 56)); // "Moves: 1" outlined in blue
        assertFalse(drawn(0xff0000, 56, 68)); // no record yet
        // A MOUSE_EXIT event hides the counts again.
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
        assertFalse(drawn(0x0000ff, 42, 56));
    }

    @Test
    void clearingTheBoardWinsAndKeepsTheRecord() throws Exception {
        open();
        press(0);
        solveAll();
        // gameState 1 marks the win.
        AppletHost.waitFor(() -> host.<Integer>get("gameState") == 1, 5000);
        assertTrue(host.played.stream().anyMatch(u -> u.endsWith("/win.au")));
        assertEquals(8, (int) host.<Integer>get("bestMoves"));
        // After the win the clock is cleared and every card is shown face up.
        assertEquals(0L, (long) host.<Long>get("startTime"));
        assertTrue(all(1));
        assertTrue(drawn(0xff0000, 145, 170)); // "You win!"
        assertTrue(drawn(0xff0000, 56, 68)); // "Best: 8" outlined in red
        // A new game keeps bestMoves at 8 and counts moves from zero again.
        press(0);
        cell(0);
        assertEquals(8, (int) host.<Integer>get("bestMoves"));
        assertEquals(1, (int) host.<Integer>get("moveCount"));
    }

    @Test
    void winLinkOpensAndResetsTheMoves() throws Exception {
        // The winlink value is a document and a target split by a bar, and the document opened
        // ends with the name given.
        open("winlink", "won.html|_self");
        press(0);
        solveAll();
        AppletHost.waitFor(() -> host.documents.size() == 1, 5000);
        assertTrue(host.documents.get(0).endsWith("/won.html"));
        // Once the link has opened, moves and gameState are back at 0, while the record of 8 is
        // kept.
        assertEquals(0, (int) host.<Integer>get("moveCount"));
        assertEquals(0, (int) host.<Integer>get("gameState"));
        assertEquals(8, (int) host.<Integer>get("bestMoves"));
    }

    @Test
    void plainNoneLinksOpenNothing() throws Exception {
        // none for either link means no document opens, even after a win.
        open("winlink", "none", "loselink", "none");
        press(0);
        solveAll();
        AppletHost.waitFor(() -> host.<Integer>get("gameState") == 1, 5000);
        assertTrue(host.documents.isEmpty());
    }

    @Test
    void aStopAndStartKeepsTheGameAndDrawsItAgain() throws Exception {
        open();
        press(0);
        cell(0);
        // Stop and start as when the page is left and visited again; the test waits for
        // assetsLoaded once more before reading the game.
        host.applet.stop();
        host.applet.start();
        AppletHost.waitFor(() -> host.<Boolean>get("assetsLoaded"), 10000);
        assertEquals(1, (int) host.<Integer>get("moveCount"));
        // Cell 1 at x 112 is still face down after the restart, so the board is the one already
        // dealt.
        assertEquals(0x404080, host.draw().getRGB(112, 85) & 0xffffff);
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        open("bgimage", "missing.gif");
        try {
            // Runs the draw on its own thread and fails after 5 s, so a draw that never returns
            // fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertEquals(0xc8c8ff, host.draw().getRGB(5, 150) & 0xffffff));
        } finally {
            host.set("backgroundImage", null); // ends a paint that spins on the failed image
        }
    }

    @Test
    void timerRunsOnlyAfterNew() throws Exception {
        open();
        // 1.2 s without New must leave the clock at zero.
        Thread.sleep(1200);
        assertEquals("00:00:00", host.get("elapsedText"));
        press(0);
        AppletHost.waitFor(() -> "00:00:01".equals(host.get("elapsedText")), 3000);
    }

    @Test
    void runningOutOfTimeLoses() throws Exception {
        open("maxtime", "1");
        press(0);
        // A minute is the shortest limit: start the clock 61 s back rather than wait it out.
        host.set("startTime", System.currentTimeMillis() - 61000);
        // gameState 2 marks the loss, and the clock is cleared with it.
        AppletHost.waitFor(() -> host.<Integer>get("gameState") == 2, 3000);
        assertEquals(0L, (long) host.<Long>get("startTime"));
        assertTrue(drawn(0xff0000, 145, 170)); // "You lose!"
        // No loselink is set here, so losing opens no document.
        assertTrue(host.documents.isEmpty());
    }

    @Test
    void aMoveBeyondTheLimitLosesAndOpensTheLoseLink() throws Exception {
        open("maxmoves", "1", "loselink", "lost.html|_self");
        press(0);
        // c is never a's partner, so the first pick spends the one allowed move without a match.
        int a = 0, c = partner(0) == 1 ? 2 : 1;
        pick(a, c);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        // Starting a second attempt goes past maxmoves 1: the game is lost, the lose link opens
        // and moves reset to 0.
        cell(a);
        AppletHost.waitFor(() -> host.documents.size() == 1, 3000);
        assertTrue(host.documents.get(0).endsWith("/lost.html"));
        assertEquals(0, (int) host.<Integer>get("moveCount"));
    }

    @Test
    void solveShowsAllCardsWithoutAWin() throws Exception {
        open();
        press(0);
        cell(3);
        // Show turns every card up and clears the moves and the clock, and 200 ms later there is
        // still neither a win nor a record; 999 is what bestMoves reads before any win.
        press(1);
        assertTrue(all(1));
        assertEquals(0, (int) host.<Integer>get("moveCount"));
        assertEquals(0L, (long) host.<Long>get("startTime"));
        Thread.sleep(200);
        assertEquals(0, (int) host.<Integer>get("gameState"));
        assertEquals(999, (int) host.<Integer>get("bestMoves"));
        close();
        // With showbutton 0 the same click on button 1 leaves every card down.
        open("showbutton", "0");
        press(0);
        press(1);
        assertTrue(all(-1));
    }
}
