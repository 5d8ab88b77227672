/*
 * Plays the Sandwich applet, a 4 by 4 board on which a placed piece turns the opponent's pieces it
 * sandwiches, and the computer replies after each move. open puts a "flashdelay" pair ahead of
 * each test's own parameters and waits until the applet reports loaded with an off-screen
 * graphics. board reads the board array as a string, click addresses a cell through its centre,
 * and play feeds whole lists of moves; PREFIX followed by WIN, TIE or LOSE fills the board. Frames
 * for pixel checks come from host.still.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class SandwichTest {
    /**
     * Colours: ME of the player's pieces, FOE of the computer's, BG of an empty cell and of the
     * panel behind the counts.
     */
    static final int ME = 0xff0000, FOE = 0x0000ff, BG = 0xc8dcc8;
    /** Player moves (row, col) that, with the computer's replies, fill the board. */
    static final int[][] PREFIX = { { 0, 0 }, { 0, 2 }, { 1, 0 } };
    /**
     * Each of these, played after PREFIX, fills the board with the outcome its name gives.
     */
    static final int[][] WIN = { { 1, 3 }, { 2, 0 }, { 3, 0 } };
    static final int[][] TIE = { { 2, 0 }, { 3, 0 }, { 3, 3 } };
    static final int[][] LOSE = { { 2, 0 }, { 3, 1 }, { 3, 3 } };

    static AppletHost open(String... overrides) throws Exception {
        String[] args = new String[overrides.length + 2];
        args[0] = "flashdelay";  // one blink a move, unless the test sets it
        args[1] = "100";
        System.arraycopy(overrides, 0, args, 2, overrides.length);
        AppletHost host = AppletHost.open(Sandwich.class, 5, 20, args);
        // Waits for loaded to be set and offscreenGraphics to exist, with a limit of 10000.
        AppletHost.waitFor(() -> host.<Boolean>get("loaded") && host.get("offscreenGraphics") != null, 10000);
        return host;
    }

    /** The board as rows of "o" (player), "x" (computer) and "." (empty). */
    static String board(AppletHost host) {
        StringBuilder s = new StringBuilder();
        for (int[] row : host.<int[][]>get("board")) {
            for (int v : row)
                s.append(v == 0 ? 'o' : v == 1 ? 'x' : '.');
            s.append('/');
        }
        return s.toString();
    }

    static void play(AppletHost host, int[][]... moves) {
        for (int[][] list : moves)
            for (int[] m : list)
                click(host, m[0], m[1]);
    }

    static void click(AppletHost host, int row, int col) {
        // Cells are 40 pixels from (40, 60); row 1, column 2 is clicked at (140, 120).
        host.click(60 + 40 * col, 80 + 40 * row);
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    static int at(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    static void assertCountsShown(AppletHost host, int me, int foe) {
        BufferedImage expected = new BufferedImage(host.width, host.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = expected.getGraphics();
        g.setColor(new Color(BG));
        g.fillRect(0, 0, host.width, host.height);
        g.setColor(Color.black);
        g.setFont(new Font("Helvetica", Font.BOLD, 11));
        g.drawString("" + me, 265, 105);
        g.drawString("" + foe, 265, 155);
        // The expected band is the panel colour with both counts in black bold Helvetica 11 at
        // (265, 105) and (265, 155); every pixel of x 262-299, y 88-159 must match, and a mismatch
        // reports its x,y.
        BufferedImage shown = host.still();
        for (int y = 88; y < 160; y++)
            for (int x = 262; x < 300; x++)
                assertEquals(expected.getRGB(x, y), shown.getRGB(x, y), x + "," + y);
    }

    @Test
    void startHasTwoAndTwoRoundTheCentre() throws Exception {
        try (AppletHost host = open()) {
            assertEquals("..../.ox./.xo./..../", board(host));
            BufferedImage image = host.still();
            // Row 1 is ".ox." and row 2 ".xo.", so (100, 120) is a player piece and (140, 120) and
            // (100, 160) are computer pieces; (60, 80) is the empty corner cell.
            assertEquals(ME, at(image, 100, 120));
            assertEquals(FOE, at(image, 140, 120));
            assertEquals(FOE, at(image, 100, 160));
            assertEquals(BG, at(image, 60, 80));
            assertEquals(0, at(image, 40, 100));          // grid line
            assertEquals(0x808080, at(image, 12, 12));     // title
            assertCountsShown(host, 2, 2);
        }
    }

    @Test
    void clickFlipsTheSandwichedPiecesWithAFlashAndTheComputerReplies() throws Exception {
        try (AppletHost host = open("flashdelay", "1000")) {
            // The click runs on its own thread so the test can sample frames while the move is
            // under way; join waits for it to return.
            Thread move = new Thread(() -> click(host, 0, 2));
            move.start();
            // Waits for the player's piece at (0, 2) with (1, 2) turned and two highlighted cells.
            AppletHost.waitFor(() -> board(host).startsWith("..o./.oo./.xo.")
                && host.<java.util.Vector<?>>get("highlightCells").size() == 2, 2000);
            // Cells are numbered row * 4 + column: (0, 2) is 2 and (1, 2) is 6.
            assertEquals(Arrays.asList(2, 6), host.get("highlightCells"));
            boolean flashed = false;
            // Frames are sampled until a flash is seen or row 0 changes with the computer's reply;
            // (122, 62) is just inside the top-left corner of cell (0, 2), at x 120-160, y 60-100.
            while (!flashed && board(host).startsWith("..o."))
                flashed = at(host.still(), 122, 62) != BG;  // the placed cell, round the piece
            assertTrue(flashed);
            move.join(5000);
            // The computer's best is a single flip; (0,1) is the first such cell.
            assertEquals(".xo./.xo./.xo./..../", board(host));
            // Two sounds are played, the second move.au, and after the reply the flash is gone.
            assertEquals(2, host.played.size());
            assertTrue(host.played.get(1).endsWith("/move.au"));
            assertEquals(BG, at(host.still(), 122, 62));
        }
    }

    @Test
    void computerTakesTheCellThatFlipsMost() throws Exception {
        try (AppletHost host = open()) {
            play(host, PREFIX, new int[][] { { 3, 2 } });
            // Before its reply (1,3) flipped one, (2,0) and (3,0) two each: the first of these wins.
            assertEquals("ooox/oxo./xxxx/..o./", board(host));
        }
    }

    @Test
    void computerWithoutACaptureTakesTheCellNearestTheCentre() throws Exception {
        try (AppletHost host = open()) {
            play(host, PREFIX, new int[][] { { 1, 3 } });
            // The player's (1, 3) turns row 1 to "oooo"; the computer then places at (3, 2) and
            // turns nothing.
            assertEquals("ooox/oooo/.xxx/..x./", board(host));
        }
    }

    @Test
    void clickOnAnOccupiedCellPlaysTheErrorSound() throws Exception {
        try (AppletHost host = open()) {
            // (1, 2) holds a computer piece; the click plays error.au and changes nothing.
            click(host, 1, 2);
            assertEquals(1, host.played.size());
            assertTrue(host.played.get(0).endsWith("/error.au"));
            assertEquals("..../.ox./.xo./..../", board(host));
        }
    }

    @Test
    void countsOfBothSidesAreShown() throws Exception {
        try (AppletHost host = open()) {
            play(host, PREFIX);
            // 4 player and 6 computer pieces in "ooox/oxx./.xxx/....".
            assertEquals("ooox/oxx./.xxx/..../", board(host));
            assertCountsShown(host, 4, 6);
        }
    }

    @Test
    void fullBoardShowsTheOutcomeAndOpensItsLinkOnce() throws Exception {
        // Each entry holds the closing moves, the message expected, and the document its link
        // should open, null for a tie.
        Object[][] games = { { WIN, "You win!", "win.html" }, { TIE, "Tie game", null },
            { LOSE, "You lose!", "lose.html" } };
        for (Object[] game : games)
            try (AppletHost host = open("winlink", "win.html|_self", "loselink", "lose.html|_self")) {
                play(host, PREFIX, (int[][]) game[0]);
                String text = (String) game[1];
                assertEquals(text, host.get("message"));
                BufferedImage shown = host.still();
                BufferedImage expected = new BufferedImage(host.width, host.height, BufferedImage.TYPE_INT_RGB);
                Graphics g = expected.getGraphics();
                // expected starts as a copy of the shown frame with the message drawn over it as
                // paint should: blue at four 1-pixel offsets, white on top, bold Helvetica 20
                // centred at half height; equality means the frame already holds exactly that
                // text.
                g.drawImage(shown, 0, 0, null);
                g.setFont(new Font("Helvetica", Font.BOLD, 20));
                int x = (host.width - g.getFontMetrics().stringWidth(text)) / 2, y = host.height / 2;
                g.setColor(Color.blue);
                for (int[] d : new int[][] { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } })
                    g.drawString(text, x + d[0], y + d[1]);
                g.setColor(Color.white);
                g.drawString(text, x, y);
                assertArrayEquals(pixels(expected), pixels(shown));
                if (game[2] == null) {
                    // A tie opens nothing, even after a further 700.
                    Thread.sleep(700);
                    assertTrue(host.documents.isEmpty());
                } else {
                    AppletHost.waitFor(() -> !host.documents.isEmpty(), 2000);
                    assertTrue(host.documents.get(0).endsWith("/" + game[2]), host.documents.get(0));
                    // The wait after the first document checks that the link is opened only once.
                    Thread.sleep(1200);
                    assertEquals(1, host.documents.size());
                }
            }
    }

    @Test
    void plainNoneLinksOpenNothing() throws Exception {
        try (AppletHost host = open("winlink", "none", "loselink", "none")) {
            // With "none" for both links a win opens nothing.
            play(host, PREFIX, WIN);
            assertEquals("You win!", host.get("message"));
            Thread.sleep(700);
            assertTrue(host.documents.isEmpty());
        }
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        try (AppletHost host = open("bgimage", "missing.gif")) {
            try {
                // Paints on another thread and gives up after five seconds, so a paint held up by
                // the failed image fails the test rather than hanging it.
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(BG, at(host.still(), 60, 80)));
            } finally {
                host.set("bgImage", null);  // ends a paint that spins on the failed image
            }
        }
    }

    @Test
    void newStartsAgain() throws Exception {
        try (AppletHost host = open()) {
            play(host, PREFIX, WIN);
            // result is 1 after the win.
            assertEquals(1, (int) host.<Integer>get("result"));
            int sounds = host.played.size();
            // Cells take no clicks after the end, so no sound is added.
            click(host, 3, 3);  // cells take no more clicks
            assertEquals(sounds, host.played.size());
            host.send(Event.MOUSE_MOVE, 255, 30, 0);
            // (255, 30) is over the New button; hovering outlines it in red at (255, 20).
            assertEquals(0xff0000, at(host.still(), 255, 20));  // hover outline
            // Down and up on the button start a new game; moving away to (255, 70) turns the
            // outline back to 0x000080.
            host.send(Event.MOUSE_DOWN, 255, 30, 0);
            host.send(Event.MOUSE_UP, 255, 30, 0);
            host.send(Event.MOUSE_MOVE, 255, 70, 0);
            assertEquals("..../.ox./.xo./..../", board(host));
            assertEquals(0, (int) host.<Integer>get("result"));
            assertEquals(0x000080, at(host.still(), 255, 20));
            assertCountsShown(host, 2, 2);
            // The first move gets the same reply as in a fresh game.
            click(host, 0, 2);
            assertEquals(".xo./.xo./.xo./..../", board(host));
        }
    }
}
