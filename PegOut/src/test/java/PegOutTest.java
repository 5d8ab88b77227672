/*
 * Drives the PegOut board game inside an AppletHost, where dragging a peg over a neighbouring peg
 * into a hole removes the jumped peg. Each test opens a host with parameter overrides, waits until
 * the pattern is loaded and an offscreen graphics exists, then sends mouse events and checks the
 * board array, myRecord (the pegs left, 32 at the start of the default pattern), gameState, the
 * sounds played and the painted pixels. In board, 0 is a peg and -1 a hole. The draw helper
 * repeats paints until two agree, because the applet's own thread also paints. Expected text
 * images are built with the same fonts and compared pixel for pixel.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class PegOutTest {
    /**
     * RGB values, with alpha masked off, that the tests expect paint to use for pegs, the
     * background and the grid lines.
     */
    static final int PEG = 0xcc0000, BG = 0xc0e0c0, FRAME = 0x000080;
    /** A one-row board "110x1": one jump, then two pegs and no jump left. */
    static final String[] LINE = { "pegpattern", "../../test/resources/pegline.txt", "row", "1", "col", "5" };

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(PegOut.class, 10, 20, overrides);
        // draw and the pixel checks need the offscreen image, so loading alone is not enough to
        // proceed.
        AppletHost.waitFor(() -> host.<Boolean>get("loaded") && host.get("offscreenGraphics") != null, 10000);
        return host;
    }

    static int[][] board(AppletHost host) {
        int[][] board = host.get("board");
        // Each row is cloned as well, because cloning only the outer array would share rows with
        // the live board.
        int[][] copy = new int[board.length][];
        for (int i = 0; i < board.length; i++)
            copy[i] = board[i].clone();
        return copy;
    }

    /** Drags the peg in cell (r0, c0) to the centre of cell (r1, c1), then leaves the applet. */
    static void drag(AppletHost host, int r0, int c0, int r1, int c1) {
        // Cell (r, c) has its centre at x = 40 + 40c, y = 60 + 40r; cell (3,3) is (160,180), the
        // point checked as a hole below.
        host.send(Event.MOUSE_MOVE, 40 + 40 * c0, 60 + 40 * r0, 0);
        host.send(Event.MOUSE_DOWN, 40 + 40 * c0, 60 + 40 * r0, 0);
        host.send(Event.MOUSE_DRAG, 40 + 40 * c1, 60 + 40 * r1, 0);
        host.send(Event.MOUSE_UP, 40 + 40 * c1, 60 + 40 * r1, 0);
        // Leaving the applet clears any hover state before the next assertion.
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
    }

    static String lastSound(AppletHost host) {
        String url = host.played.get(host.played.size() - 1);
        // Only the file name is kept, so ".../move.au" becomes "move.au"; this throws if nothing
        // has been played.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    static int[] pixels(BufferedImage image, int y0, int y1) {
        // Rows y0 inclusive to y1 exclusive, full width, into a new array.
        return image.getRGB(0, y0, image.getWidth(), y1 - y0, null, 0, image.getWidth());
    }

    /** What paint draws, taken again until two takes agree (the applet's thread paints too). */
    static BufferedImage draw(AppletHost host) {
        BufferedImage a = host.draw(), b;
        // Compares whole frames and returns the second of the first two consecutive takes that
        // match.
        while (!Arrays.equals(pixels(a, 0, a.getHeight()), pixels(b = host.draw(), 0, a.getHeight())))
            a = b;
        return b;
    }

    static Graphics blank(BufferedImage image, Font font) {
        Graphics g = image.getGraphics();
        // Fills the expected image with the background colour, so only the drawn text differs from
        // it.
        g.setColor(new Color(BG));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(font);
        return g;
    }

    @Test
    void boardShowsPegsHolesUnusedCellsAndLines() throws Exception {
        try (AppletHost host = open()) {
            // 32 pegs on the default pattern at the start.
            assertEquals(32, (int) host.<Integer>get("myRecord"));
            BufferedImage image = draw(host);
            assertEquals(PEG, image.getRGB(120, 60) & 0xffffff);      // peg (0,2)
            assertEquals(BG, image.getRGB(160, 180) & 0xffffff);      // hole (3,3)
            int unused = image.getRGB(40, 60) & 0xffffff;             // unused (0,0)
            assertNotEquals(BG, unused);
            // The unused-cell colour has more blue (low byte) than red (high byte).
            assertTrue((unused & 0xff) > (unused >> 16));
            assertEquals(FRAME, image.getRGB(20, 100) & 0xffffff);    // grid line
        }
    }

    @Test
    void jumpRemovesTheJumpedPeg() throws Exception {
        try (AppletHost host = open()) {
            // Jumps from (1,3) over (2,3) into the hole at (3,3), leaving 31 pegs.
            drag(host, 1, 3, 3, 3);
            int[][] board = board(host);
            assertEquals(-1, board[1][3]);
            assertEquals(-1, board[2][3]);
            assertEquals(0, board[3][3]);
            assertEquals(31, (int) host.<Integer>get("myRecord"));
            assertEquals("move.au", lastSound(host));
            // selectedRow -1 means no peg is held after the drop, and gameState 0 means play goes
            // on.
            assertEquals(-1, (int) host.<Integer>get("selectedRow"));
            assertEquals(0, (int) host.<Integer>get("gameState"));
        }
    }

    @Test
    void diagonalJumpOnlyWhenDiagmoveIsOn() throws Exception {
        // Both runs first empty (2,3), then try the diagonal jump from (4,1) over (3,2) into
        // (2,3), which only diagmove 1 allows; with 0 the board stays put and error.au plays.
        for (String diag : new String[] { "1", "0" })
            try (AppletHost host = open("diagmove", diag)) {
                drag(host, 1, 3, 3, 3);
                drag(host, 4, 1, 2, 3);
                int[][] board = board(host);
                boolean on = diag.equals("1");
                assertEquals(on ? 0 : -1, board[2][3]);
                assertEquals(on ? -1 : 0, board[3][2]);
                assertEquals(on ? -1 : 0, board[4][1]);
                assertEquals(on ? 30 : 31, (int) host.<Integer>get("myRecord"));
                assertEquals(on ? "move.au" : "error.au", lastSound(host));
            }
    }

    @Test
    void dropThatIsNoJumpReturnsThePeg() throws Exception {
        try (AppletHost host = open()) {
            drag(host, 1, 3, 3, 3);
            int[][] before = board(host);
            // Each drop must leave the board unchanged, play exactly one sound, error.au, and
            // release the selection.
            int[][] drops = {
                { 0, 3, 1, 3 },  // one cell, into a hole
                { 3, 1, 3, 3 },  // two cells, onto a peg
                { 3, 2, 1, 3 },  // two up, one across, into a hole
                { 0, 3, 2, 3 },  // over a hole
                { 4, 4, 4, 4 },  // back where it was
            };
            for (int[] d : drops) {
                int sounds = host.played.size();
                drag(host, d[0], d[1], d[2], d[3]);
                assertArrayEquals(before, board(host), Arrays.toString(d));
                assertEquals(sounds + 1, host.played.size());
                assertEquals("error.au", lastSound(host));
                assertEquals(-1, (int) host.<Integer>get("selectedRow"));
            }
            assertEquals(31, (int) host.<Integer>get("myRecord"));
            // From a hole over a peg into a hole: no peg to move.
            drag(host, 4, 3, 2, 3);
            // The drag before this is a real jump, (4,3) over (3,3) into (2,3), which is why
            // myRecord ends at 30.
            before = board(host);
            drag(host, 1, 3, 3, 3);
            assertArrayEquals(before, board(host));
            assertEquals("error.au", lastSound(host));
            assertEquals(30, (int) host.<Integer>get("myRecord"));
        }
    }

    @Test
    void movesAndBadDropsWorkWithoutTheSoundParameters() throws Exception {
        // With movefile and errorfile overridden to null, both the jump and the bad drop still
        // work, and no sound is recorded.
        try (AppletHost host = open("movefile", null, "errorfile", null)) {
            drag(host, 1, 3, 3, 3);
            assertEquals(0, board(host)[3][3]);
            int[][] before = board(host);
            drag(host, 0, 3, 1, 3);
            assertArrayEquals(before, board(host));
            assertEquals(-1, (int) host.<Integer>get("selectedRow"));
            assertTrue(host.played.isEmpty());
        }
    }

    @Test
    void aBackgroundThatFailsToLoadGivesThePanelColour() throws Exception {
        try (AppletHost host = open("bgimage", "missing.gif")) {
            try {
                // The preemptive timeout fails the test instead of hanging if paint never returns.
                BufferedImage image = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> host.draw());
                // The hole shows white where the background image is missing.
                assertEquals(0xffffff, image.getRGB(160, 180) & 0xffffff);  // hole (3,3)
            } finally {
                host.set("backgroundImage", null); // ends a paint still stepping by the failed image's size
            }
        }
    }

    @Test
    void pegsLeftAndBestRecordAreShown() throws Exception {
        try (AppletHost host = open()) {
            drag(host, 1, 3, 3, 3);
            drag(host, 4, 1, 2, 3);
            // After two jumps both counters read 30; the expected image draws them with the same
            // font and positions, and only rows 0 to 35 right of x = 100 are compared.
            BufferedImage expected = new BufferedImage(host.width, host.height, BufferedImage.TYPE_INT_RGB);
            Graphics g = blank(expected, new Font("Helvetica", Font.BOLD, 11));
            g.setColor(Color.black);
            g.drawString("Best Record: 30", 110, 28);
            g.drawString("My Record: 30", 110, 16);
            BufferedImage shown = draw(host);
            for (int y = 0; y < 36; y++)
                for (int x = 100; x < host.width; x++)
                    assertEquals(expected.getRGB(x, y), shown.getRGB(x, y), x + "," + y);
        }
    }

    @Test
    void newSetsThePatternUpAgainAndKeepsTheBest() throws Exception {
        try (AppletHost host = open()) {
            int[][] start = board(host);
            drag(host, 1, 3, 3, 3);
            // Hovering at (50,20) draws a red outline at (50,10); clicking there restores the
            // start board and 32 pegs, while bestRecord keeps the 31 from the game left.
            host.send(Event.MOUSE_MOVE, 50, 20, 0);
            assertEquals(0xff0000, draw(host).getRGB(50, 10) & 0xffffff);  // hover outline
            host.send(Event.MOUSE_DOWN, 50, 20, 0);
            host.send(Event.MOUSE_UP, 50, 20, 0);
            assertArrayEquals(start, board(host));
            assertEquals(32, (int) host.<Integer>get("myRecord"));
            assertEquals(31, (int) host.<Integer>get("bestRecord"));
            host.send(Event.MOUSE_MOVE, 200, 20, 0);
            // Moving away redraws that point black.
            assertEquals(0, draw(host).getRGB(50, 10) & 0xffffff);
        }
    }

    @Test
    void noJumpLeftShowsTheTextForThePegsLeft() throws Exception {
        String[] args = Arrays.copyOf(LINE, LINE.length + 2);
        args[LINE.length] = "overlink";
        args[LINE.length + 1] = "none";
        try (AppletHost host = open(args)) {
            // On the "110x1" line the jump (0,0) over (0,1) into (0,2) leaves two pegs and no
            // jump, so the game ends with gameState 2.
            drag(host, 0, 0, 0, 2);
            assertEquals(2, (int) host.<Integer>get("myRecord"));
            assertEquals(2, (int) host.<Integer>get("gameState"));
            Thread.sleep(600);  // no link: the message stays
            BufferedImage expected = new BufferedImage(host.width, host.height, BufferedImage.TYPE_INT_RGB);
            Graphics g = blank(expected, new Font("Helvetica", Font.BOLD, 16));
            FontMetrics fm = g.getFontMetrics();
            // Two 16-pixel lines are centred vertically and each horizontally by stringWidth;
            // every line is drawn black at four one-pixel offsets, then yellow on top, to get an
            // outline.
            int y = (host.height - 2 * 16) / 2;
            for (String line : new String[] { "Good", "Few pegs left" }) {
                int x = (host.width - fm.stringWidth(line)) / 2;
                g.setColor(Color.black);
                g.drawString(line, x, y - 1);
                g.drawString(line, x, y + 1);
                g.drawString(line, x - 1, y);
                g.drawString(line, x + 1, y);
                g.setColor(Color.yellow);
                g.drawString(line, x, y);
                y += 16;
            }
            // Only rows 100 to 219 are compared, the band holding the message.
            assertArrayEquals(pixels(expected, 100, 220), pixels(draw(host), 100, 220));
        }
    }

    @Test
    void gameEndOpensTheLink() throws Exception {
        String[] args = Arrays.copyOf(LINE, LINE.length + 2);
        args[LINE.length] = "overlink";
        // Value is "url|target", opened when the game ends.
        args[LINE.length + 1] = "end.html|_self";
        try (AppletHost host = open(args)) {
            drag(host, 0, 0, 0, 2);
            AppletHost.waitFor(() -> !host.documents.isEmpty(), 2000);
            assertTrue(host.documents.get(0).endsWith("/end.html"));
            // After the link opens, gameState returns to 0.
            AppletHost.waitFor(() -> host.<Integer>get("gameState") == 0, 2000);
        }
    }
}
