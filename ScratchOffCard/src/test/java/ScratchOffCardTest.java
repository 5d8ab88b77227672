/*
 * Drives the scratch-off card applet through AppletHost with JUnit 5. Each test opens the applet
 * with parameter overrides, waits for its Loaded flag, then sends AWT mouse events. It then checks
 * the applet's fields (BoxPrize, BoxPix, CurrentCell, GoLink), the image from still(), and the
 * sounds and documents the host records. The scratch helper sweeps the tool along one row of box
 * 0, so the tests that reveal a prize call it for rows 85, 96 and 107 in that order to pass 60
 * percent. Each test owns its host and closes it by try-with-resources.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class ScratchOffCardTest {
    /**
     * RGB values without alpha, for comparing with at(). WHITE is both the scratched area and the
     * card when its image is missing.
     */
    static final int CARD = 0xffe0a0, TOOL = 0xff8000, COVER = 0xa0a0a0, WHITE = 0xffffff, BORDER = 0x00007f;

    static AppletHost open(String... overrides) throws Exception {
        // The two numbers go to AppletHost.open as they stand; the overrides are pairs of applet
        // parameter name and value.
        AppletHost host = AppletHost.open(ScratchOffCard.class, 10, 20, overrides);
        // Tests begin only once Loaded is true, so images and prizes are in place; the wait gives
        // up at the 10000 limit.
        AppletHost.waitFor(() -> host.<Boolean>get("Loaded"), 10000);
        return host;
    }

    static int[] prizes(AppletHost host) {
        // Cloned so later changes inside the applet cannot alter the array the test checks.
        return host.<int[]>get("BoxPrize").clone();
    }

    static int cleared(AppletHost host, int box) {
        // A zero entry in the box's pixel array marks a scratched pixel, so the count is the area
        // uncovered so far.
        return (int) Arrays.stream(host.<int[][]>get("BoxPix")[box]).filter(p -> p == 0).count();
    }

    /** Drags along row y of box 0 (x 15..94), 5 px a step, as far as x1. */
    static void scratch(AppletHost host, int y, int x1) {
        // Each point clears an 11x11 square round it (see the drag test). So x from 20 to 90
        // covers all 80 box columns in rows y-5 to y+5. With x1 30, only x 20, 25 and 30 are sent,
        // clearing columns 15 to 35.
        for (int x = 20; x <= x1; x += 5)
            host.send(Event.MOUSE_DRAG, x, y, 0);
    }

    static int at(BufferedImage image, int x, int y) {
        // getRGB returns ARGB; the mask drops alpha so the value matches the constants.
        return image.getRGB(x, y) & 0xffffff;
    }

    @Test
    void freshCardHasEveryBoxCovered() throws Exception {
        try (AppletHost host = open()) {
            // Every dealt prize indexes one of three prizes, 0 to 2.
            for (int prize : prizes(host))
                assertTrue(prize >= 0 && prize < 3);
            BufferedImage image = host.still();
            assertEquals(CARD, at(image, 5, 5));
            // Left edges of the three boxes, 95 px apart. Each box is an 80x40 rectangle from y
            // 80, so rows 81 to 119 and columns 1 to 79 in from the edge lie inside the border.
            for (int x : new int[] { 15, 110, 205 }) {
                assertEquals(BORDER, at(image, x, 90));
                for (int y = 81; y < 120; y++)
                    for (int dx = 1; dx < 80; dx++)
                        assertEquals(COVER, at(image, x + dx, y));
            }
        }
    }

    @Test
    void imagesThatFailToLoadDoNotHoldUpTheCard() throws Exception {
        // With neither image loadable, open still returns, so Loaded is set anyway. The card area
        // falls back to white and the covers are still drawn.
        try (AppletHost host = open("card", "missing.gif", "tool", "missing.gif")) {
            BufferedImage image = host.still();
            assertEquals(WHITE, at(image, 5, 5));
            assertEquals(COVER, at(image, 50, 100));
        }
    }

    @Test
    void prizesAreDealtByTheirProbabilities() throws Exception {
        // Case one deals prize 0 to every box and case two prize 1; in case three no probability
        // covers any draw.
        String[][] cases = { { "1", "0", "0" }, { "0", "1", "0" }, { "0", "0", "0" } };
        int[] dealt = { 0, 1, 2 };  // the last prize takes any draw above the total
        for (int i = 0; i < cases.length; i++)
            try (AppletHost host = open("prob0", cases[i][0], "prob1", cases[i][1], "prob2", cases[i][2])) {
                for (int prize : prizes(host))
                    assertEquals(dealt[i], prize, Arrays.toString(cases[i]));
            }
    }

    @Test
    void toolFollowsThePointerAndHidesOutside() throws Exception {
        try (AppletHost host = open()) {
            // The tool square spans x-4 to x+3 and y-4 to y+3 round the pointer: 196,36 and 203,43
            // are its corners, and 204 is already card.
            host.send(Event.MOUSE_MOVE, 200, 40, 0);
            BufferedImage image = host.still();
            assertEquals(TOOL, at(image, 196, 36));
            assertEquals(TOOL, at(image, 203, 43));
            assertEquals(CARD, at(image, 204, 40));
            // Leaving the applet hides the tool, so the card shows where it was.
            host.send(Event.MOUSE_EXIT, 0, 0, 0);
            assertEquals(CARD, at(host.still(), 200, 40));
        }
    }

    @Test
    void dragScratchesTheToolSquareOffTheBox() throws Exception {
        try (AppletHost host = open()) {
            // The press makes the box under the pointer the current one, and the drag then
            // scratches it.
            host.send(Event.MOUSE_DOWN, 40, 85, 0);
            host.send(Event.MOUSE_DRAG, 40, 85, 0);
            assertEquals(0, (int) host.<Integer>get("CurrentCell"));
            // One drag point clears 11 x 11 = 121 pixels, x 35 to 45 and y 80 to 90, and plays
            // scratch.au once.
            assertEquals(11 * 11, cleared(host, 0));
            assertEquals(1, host.played.size());
            assertTrue(host.played.get(0).endsWith("/scratch.au"));
            BufferedImage image = host.still();
            assertEquals(TOOL, at(image, 40, 85));    // tool on the pointer
            assertEquals(WHITE, at(image, 45, 85));   // scratched, round it
            assertEquals(WHITE, at(image, 40, 90));
            // 46 and 91 lie one past the cleared square's edges.
            assertEquals(COVER, at(image, 46, 85));
            assertEquals(COVER, at(image, 40, 91));
            // The first box entered is the one scratched: dragging over another box does nothing.
            host.send(Event.MOUSE_DRAG, 150, 100, 0);
            assertEquals(0, cleared(host, 1));
            assertEquals(11 * 11, cleared(host, 0));
            // The sound still plays for the ignored drag, so played grows to 2 while box 1 stays
            // covered.
            assertEquals(2, host.played.size());
        }
    }

    @Test
    void sixtyPercentUncoveredClearsTheBoxAndShowsItsPrize() throws Exception {
        try (AppletHost host = open("prob0", "1")) {
            // Rows 80 to 90 and 91 to 101 across all 80 columns give 22 x 80 = 1760 of the box's
            // 3200 pixels.
            scratch(host, 85, 90);
            scratch(host, 96, 90);
            assertEquals(22 * 80, cleared(host, 0));  // 55 %
            assertFalse(host.<Boolean>get("GoLink"));
            scratch(host, 107, 30);                   // 231 more: past 60 %
            // 1760 + 231 = 1991, about 62 percent, crosses 60 percent: GoLink is set and the whole
            // 80 x 40 box is cleared at once.
            assertTrue(host.<Boolean>get("GoLink"));
            assertEquals(80 * 40, cleared(host, 0));
            // Exit hides the tool, so the box can be compared pixel by pixel with a reference
            // drawn the same way: white fill, prize text in blue, border on top.
            host.send(Event.MOUSE_EXIT, 0, 0, 0);
            BufferedImage expected = new BufferedImage(host.width, host.height, BufferedImage.TYPE_INT_RGB);
            Graphics g = expected.getGraphics();
            g.setColor(Color.white);
            g.fillRect(15, 80, 80, 40);
            g.setColor(Color.blue);
            g.setFont(new Font("Helvetica", Font.PLAIN, 11));
            // Centred across the 80 px box with the baseline 26 below its top; the check holds
            // only if the host renders the same font.
            g.drawString("Try again", 15 + (80 - g.getFontMetrics().stringWidth("Try again")) / 2, 80 + 26);
            g.setColor(new Color(BORDER));
            g.drawRect(15, 80, 80, 40);
            BufferedImage shown = host.still();
            for (int y = 80; y <= 120; y++)
                for (int x = 15; x <= 95; x++)
                    assertEquals(expected.getRGB(x, y), shown.getRGB(x, y), x + "," + y);
            // Gives any link-opening work time to run before checking that none was requested.
            Thread.sleep(300);
            assertTrue(host.documents.isEmpty());  // text0 has no link
        }
    }

    @Test
    void revealedPrizeOpensItsLinkOnce() throws Exception {
        // prob0 0 and prob1 1 deal prize 1 to every box, and its link ends in prize1.html.
        try (AppletHost host = open("prob0", "0", "prob1", "1")) {
            scratch(host, 85, 90);
            scratch(host, 96, 90);
            scratch(host, 107, 30);
            AppletHost.waitFor(() -> !host.documents.isEmpty(), 2000);
            assertTrue(host.documents.get(0).endsWith("/prize1.html"), host.documents.get(0));
            // GoLink clears once the link is opened; only then does a repeat drag test for a
            // second opening.
            AppletHost.waitFor(() -> !host.<Boolean>get("GoLink"), 2000);
            scratch(host, 107, 90);  // dragging on over the revealed box
            Thread.sleep(300);
            assertEquals(1, host.documents.size());
        }
    }

    @Test
    void linksWithoutATargetPartOpenOrNot() throws Exception {
        // link0 is the word none and link1 a bare file name, both without a target part. Prize 1
        // is dealt, so its plain link must open.
        try (AppletHost host = open("link0", "none", "link1", "prize1.html", "prob0", "0", "prob1", "1")) {
            scratch(host, 85, 90);
            scratch(host, 96, 90);
            scratch(host, 107, 30);
            AppletHost.waitFor(() -> !host.documents.isEmpty(), 2000);
            assertTrue(host.documents.get(0).endsWith("/prize1.html"), host.documents.get(0));
        }
    }

    @Test
    void aRestartGivesAFreshCardToScratch() throws Exception {
        try (AppletHost host = open("prob0", "1")) {
            scratch(host, 85, 90);
            scratch(host, 96, 90);
            scratch(host, 107, 30);
            assertTrue(host.<Boolean>get("GoLink"));  // revealed, no link: stays set
            // stop then start deals a fresh card and forgets the current box. A drag into box 1
            // now scratches it, while box 0 is covered again.
            host.applet.stop();
            host.applet.start();
            host.send(Event.MOUSE_DRAG, 150, 100, 0);
            assertEquals(0, cleared(host, 0));
            assertEquals(11 * 11, cleared(host, 1));
        }
    }
}
