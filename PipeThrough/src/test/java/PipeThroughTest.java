/*
 * Plays the PipeThrough applet on a 5 by 5 grid of 40-pixel cells starting at (50, 50), where
 * clicking a pipe cell turns it and joining the pipe from head to tail ends the level. grid copies
 * the grid of cell types, in which 0 to 5 are the pipes described at LEVEL1, 6 the head, 7 the
 * tail and -1 an empty cell. click and at address a cell through its centre, and solveLevel1
 * clicks each listed cell until it holds the listed type. The applet's own thread paints too, so
 * draw takes frames until two agree before any pixel is checked.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

class PipeThroughTest {
    /** Colours of PipeThrough_s0 .. s7, and of bg.gif. */
    static final int[] TILE = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0x000000, 0xffffff };
    /**
     * Colour of an empty cell and of the panel behind the level text.
     */
    static final int BG = 0xc8c8ff;
    /** level1.txt joined up: row, column, type (0 -, 1 |, 2 top+right, 3 top+left, 4 left+bottom, 5 right+bottom). */
    static final int[][] LEVEL1 = { { 0, 1, 0 }, { 0, 2, 0 }, { 0, 3, 0 }, { 0, 4, 4 }, { 1, 4, 1 },
        { 2, 4, 3 }, { 2, 3, 5 }, { 3, 3, 3 }, { 3, 2, 0 }, { 3, 1, 0 } };

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(PipeThrough.class, 10, 20, overrides);
        // Waits for imagesLoaded to be set and bufferGraphics to exist, with a limit of 10000.
        AppletHost.waitFor(() -> host.<Boolean>get("imagesLoaded") && host.get("bufferGraphics") != null, 10000);
        return host;
    }

    static int[][] grid(AppletHost host) {
        int[][] grid = host.get("grid");
        // Each row is cloned on its own; cloning only the outer array would share rows with the
        // applet.
        int[][] copy = new int[grid.length][];
        for (int i = 0; i < grid.length; i++)
            copy[i] = grid[i].clone();
        return copy;
    }

    static void click(AppletHost host, int row, int col) {
        // Row and column map to the cell centre, e.g. row 2, column 3 is (190, 150); a mouse exit
        // follows each click, and clickTurnsBendsRoundAndFlipsStraights expects selRow to be -1
        // after its clicks.
        host.click(70 + 40 * col, 70 + 40 * row);
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
    }

    static int level(AppletHost host) {
        return host.get("levelNumber");
    }

    /** Turns each pipe cell of level 1 until it joins; the last turn that joins it ends the level. */
    static void solveLevel1(AppletHost host) {
        click(host, 4, 4);  // an empty cell: a layout joined as loaded is found on a click
        // A cell is clicked only while level 1 is on and the game is not over: once a turn joins
        // the pipe the grid holds the next level, and further clicks would act on it. A bend
        // reaches its type in at most three clicks and a straight in one.
        for (int[] p : LEVEL1)
            while (level(host) == 1 && host.<Integer>get("gameOver") == 0 && grid(host)[p[0]][p[1]] != p[2])
                click(host, p[0], p[1]);
    }

    static int[] pixels(BufferedImage image, int y0, int y1) {
        // Returns rows y0 to y1 - 1 across the full width as one array, row after row.
        return image.getRGB(0, y0, image.getWidth(), y1 - y0, null, 0, image.getWidth());
    }

    /** What paint draws, taken again until two takes agree (the applet's thread paints too). */
    static BufferedImage draw(AppletHost host) {
        BufferedImage a = host.draw(), b;
        // Compares whole images; when a pair differs, the newer frame becomes a and another is
        // taken.
        while (!Arrays.equals(pixels(a, 0, a.getHeight()), pixels(b = host.draw(), 0, a.getHeight())))
            a = b;
        return b;
    }

    static int at(BufferedImage image, int row, int col) {
        // Samples cell centres, e.g. the tail at row 3, column 0 is (70, 190).
        return image.getRGB(70 + 40 * col, 70 + 40 * row) & 0xffffff;
    }

    /** The band where "Level: N" is drawn, as paint should draw it. */
    static void assertLevelShown(AppletHost host, int n) {
        BufferedImage expected = new BufferedImage(host.width, host.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = expected.getGraphics();
        g.setColor(new Color(BG));
        g.fillRect(0, 0, host.width, host.height);
        g.setColor(Color.black);
        g.setFont(new Font("Helvetica", Font.BOLD, 12));
        g.drawString("Level: " + n, 20, 272);
        // Only rows 255-279 are compared, over the full width, so anything drawn in that band
        // besides the text fails.
        assertArrayEquals(pixels(expected, 255, 280), pixels(draw(host), 255, 280));
    }

    @Test
    void levelStartsWithEachPipeOfItsKindAndDrawsIt() throws Exception {
        try (AppletHost host = open()) {
            int[][] grid = grid(host);
            // Level 1's layout as rows: S is the head, E the tail, '.' empty, '0' or '1' a
            // straight and other digits a bend.
            String[] file = { "S0004", "....1", "...53", "E003.", "....." };
            for (int r = 0; r < 5; r++)
                for (int c = 0; c < 5; c++) {
                    char k = file[r].charAt(c);
                    int v = grid[r][c];
                    // Only the kind of pipe is checked, any straight for a straight and any bend
                    // for a bend, not its turn.
                    assertTrue(k == 'S' ? v == 6 : k == 'E' ? v == 7 : k == '.' ? v == -1
                        : k <= '1' ? v == 0 || v == 1 : v >= 2 && v <= 5, r + "," + c + "=" + v);
                }
            BufferedImage image = draw(host);
            for (int[] p : LEVEL1)
                assertEquals(TILE[grid[p[0]][p[1]]], at(image, p[0], p[1]));
            assertEquals(TILE[6], at(image, 0, 0));
            assertEquals(TILE[7], at(image, 3, 0));
            // (4, 4) is an empty cell.
            assertEquals(BG, at(image, 4, 4));
            assertEquals(0xffffff, image.getRGB(50, 60) & 0xffffff);  // grid line
            assertEquals(0x808080, image.getRGB(12, 12) & 0xffffff);  // title
            assertLevelShown(host, 1);
        }
    }

    @Test
    void clickTurnsBendsRoundAndFlipsStraights() throws Exception {
        try (AppletHost host = open()) {
            while (grid(host)[3][1] != 1)  // break the pipe, so no turn below can join it
                click(host, 3, 1);
            int bend = grid(host)[0][4];
            for (int i = 1; i <= 4; i++) {
                click(host, 0, 4);
                // Bends turn 2, 3, 4, 5 and back to 2; e.g. starting at 5 the first click gives 2
                // + (5 - 2 + 1) % 4 = 2, and four clicks return to the start.
                assertEquals(2 + (bend - 2 + i) % 4, grid(host)[0][4]);
            }
            int straight = grid(host)[0][1];
            click(host, 0, 1);
            // A straight flips between 0 and 1.
            assertEquals(1 - straight, grid(host)[0][1]);
            assertEquals(TILE[1 - straight], at(draw(host), 0, 1));
            int[][] before = grid(host);
            click(host, 0, 0);  // head
            click(host, 3, 0);  // tail
            click(host, 4, 4);  // empty
            // Clicks on the head, the tail and an empty cell leave the grid unchanged.
            assertArrayEquals(before, grid(host));
            assertEquals(1, level(host));
            assertEquals(-1, (int) host.<Integer>get("selRow"));
        }
    }

    @Test
    void pressedTileIsDrawnAtItsCellCorner() throws Exception {
        try (AppletHost host = open()) {
            int type = grid(host)[2][3];
            // (170, 150) is in row 2, column 3, which spans x 170-210 and y 130-170.
            host.send(Event.MOUSE_DOWN, 170, 150, 0);
            BufferedImage image = draw(host);
            assertEquals(TILE[type], image.getRGB(171, 131) & 0xffffff);  // at the corner,
            assertEquals(BG, image.getRGB(203, 163) & 0xffffff);          // not centred
            host.send(Event.MOUSE_UP, 170, 150, 0);
        }
    }

    @Test
    void joinedPipeMovesOnToTheNextLevel() throws Exception {
        try (AppletHost host = open()) {
            solveLevel1(host);
            // Level 1 turns left into a bend that has to lead down (type 5 entered from its right).
            assertEquals(2, level(host));
            // The new level's head is at row 1, column 0, so (0, 0) is now empty.
            assertEquals(1, (int) host.<Integer>get("startRow"));
            assertEquals(6, grid(host)[1][0]);
            assertEquals(-1, grid(host)[0][0]);
            assertLevelShown(host, 2);
        }
    }

    @Test
    void lastLevelEndsTheGameWithTheOverText() throws Exception {
        // With one level, joining level 1 ends the game instead of loading level 2.
        try (AppletHost host = open("nlevels", "1")) {
            solveLevel1(host);
            assertEquals(1, (int) host.<Integer>get("gameOver"));
            assertEquals(1, level(host));
            Thread.sleep(600);  // no link: the text stays
            BufferedImage expected = new BufferedImage(host.width, host.height, BufferedImage.TYPE_INT_RGB);
            Graphics g = expected.getGraphics();
            g.setFont(new Font("Helvetica", Font.BOLD, 20));
            FontMetrics fm = g.getFontMetrics();
            int x = (host.width - fm.stringWidth("Game Over!")) / 2, y = host.height / 2;
            BufferedImage shown = draw(host);
            // expected starts as a copy of the frame shown and gets the text drawn as paint
            // should: black at four 1-pixel offsets, yellow on top, bold Helvetica 20 centred
            // across the width at half the height. If the frame still equals it, drawing the text
            // again changed no pixel.
            g.drawImage(shown, 0, 0, null);
            g.setColor(Color.black);
            g.drawString("Game Over!", x, y - 1);
            g.drawString("Game Over!", x, y + 1);
            g.drawString("Game Over!", x - 1, y);
            g.drawString("Game Over!", x + 1, y);
            g.setColor(Color.yellow);
            g.drawString("Game Over!", x, y);
            assertArrayEquals(pixels(expected, 0, host.height), pixels(shown, 0, host.height));
            // Confirms yellow in the 20 rows above the text's baseline.
            assertTrue(Arrays.stream(pixels(shown, y - 20, y)).anyMatch(p -> (p & 0xffffff) == 0xffff00));
            int[][] before = grid(host);
            // A click on a pipe after the end leaves the grid unchanged.
            click(host, 2, 3);  // no tile can be taken any more
            assertArrayEquals(before, grid(host));
        }
    }

    @Test
    void gameOverOpensTheLink() throws Exception {
        try (AppletHost host = open("nlevels", "1", "overlink", "end.html|_self")) {
            solveLevel1(host);
            // The link is opened when the game ends; gameOver must then go back to 0 within the
            // second wait.
            AppletHost.waitFor(() -> !host.documents.isEmpty(), 2000);
            assertTrue(host.documents.get(0).endsWith("/end.html"));
            AppletHost.waitFor(() -> host.<Integer>get("gameOver") == 0, 2000);
        }
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        try (AppletHost host = open("bgimage", "missing.gif")) {
            try {
                // Paints on another thread and gives up after five seconds, so a paint held up by
                // the failed image fails the test rather than hanging it.
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(BG, at(host.draw(), 4, 4)));
            } finally {
                host.set("bgImage", null); // ends a paint that spins on the failed image
            }
        }
    }
}
