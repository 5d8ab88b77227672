/*
 * Drives the PhotoSlotMachine applet inside an AppletHost with key presses and clicks, and checks
 * reel speeds, stop positions, winnings, credit, sound loop calls, opened documents and drawn
 * pixels. open waits for imagesLoaded before returning. spinAndStopOn writes chosen stop indexes
 * into the applet's own reelStopIndex array between stopping the second and third reels, so the
 * scoring can be tested without relying on the random start. The result message is found by
 * scanning for its red outline and comparing its left edge with that of the centred text.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class PhotoSlotMachineTest {
    /**
     * Colour each picture shows, indexed like reelStopIndex, so a stopped column can be checked by
     * one pixel.
     */
    static final int[] PICS = { 0xe0a000, 0x00a0a0, 0xa000a0, 0x60a060, 0x4060e0 };

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(PhotoSlotMachine.class, 10, 20, overrides);
        AppletHost.waitFor(() -> host.<Boolean>get("imagesLoaded"), 10000);
        return host;
    }

    /** loop() and stop() of clips since the first from that the host recorded: "[loop, stop]". */
    static String scroll(AppletHost host, int from) {
        List<String> calls = new ArrayList<String>();
        // Entries are taken from index from onward and cut to their first four characters, turning
        // each recorded call into "loop" or "stop".
        for (String call : host.loops.subList(from, host.loops.size()))
            calls.add(call.substring(0, 4));
        return calls.toString();
    }

    static void key(AppletHost host, char key) {
        // The key press is sent with its character and a position of (0,0).
        host.send(Event.KEY_PRESS, 0, 0, key);
    }

    static int[] speeds(AppletHost host) {
        return host.<int[]>get("columnSpeed").clone();
    }

    /** Spins, then stops the reels on the given pictures (the reels' start is random). */
    static void spinAndStopOn(AppletHost host, int a, int b, int c) {
        key(host, 's');
        key(host, '1');
        key(host, '2');
        int[] stops = host.get("reelStopIndex");
        // The array from host.get is the applet's own, so writing it before '3' stops the last
        // reel makes scoring use a, b and c; the assertion checks that stopping the third reel did
        // not replace them.
        stops[0] = a;
        stops[1] = b;
        stops[2] = c;
        key(host, '3');
        assertArrayEquals(new int[] { a, b, c }, host.<int[]>get("reelStopIndex"));
    }

    /** Left end of the red outline of the result message, or -1 when none is drawn. */
    static int messageLeft(AppletHost host) {
        BufferedImage image = host.draw();
        // Scans columns 0 to 399 left to right over rows 150 to 181 and returns the first x that
        // is pure red.
        for (int x = 0; x < 400; x++)
            for (int y = 150; y < 182; y++)
                if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
                    return x;
        return -1;
    }

    static int expectedLeft(String text) {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setFont(new Font("Helvetica", Font.BOLD, 25));
        // The text is centred in 400 pixels, and one more pixel is taken off for the outline;
        // assertMessage allows 3 pixels either way.
        return (400 - g.getFontMetrics().stringWidth(text)) / 2 - 1;
    }

    static void assertMessage(AppletHost host, String text) {
        int left = messageLeft(host);
        assertTrue(Math.abs(left - expectedLeft(text)) <= 3, text + " expected near " + expectedLeft(text) + ", drawn at " + left);
    }

    @Test
    void startAreaOrSKeySpinsTheReels() throws Exception {
        // With initspin 0 all speeds start at 0; a click at (100,267) starts a spin with each
        // speed from 5 to 9, and the wait shows the first column really moves.
        try (AppletHost host = open("initspin", "0")) {
            int from = host.loops.size();
            assertArrayEquals(new int[3], speeds(host));
            host.click(100, 267);
            assertTrue(host.<Boolean>get("spinning"));
            for (int s : speeds(host))
                assertTrue(s >= 5 && s <= 9);
            int y = host.<int[]>get("columnY")[0];
            AppletHost.waitFor(() -> host.<int[]>get("columnY")[0] != y, 1000);
            for (int i = 1; i <= 3; i++)
                key(host, (char) ('0' + i));
            assertFalse(host.<Boolean>get("spinning"));
            key(host, 'S');
            assertTrue(host.<Boolean>get("spinning"));
            // One loop for the click spin, a stop once all three reels stop, and another loop for
            // 'S'.
            assertEquals("[loop, stop, loop]", scroll(host, from));
        }
    }

    @Test
    void eachReelStopsByItsButtonOrKey() throws Exception {
        try (AppletHost host = open()) {
            int from = host.loops.size();
            // Reels already spinning at the start are stopped but not scored.
            key(host, '1');
            key(host, '2');
            key(host, '3');
            // Neither credit nor money changes when the reels spinning at the start are stopped.
            assertFalse(host.<Boolean>get("showCredit"));
            assertEquals(100, (int) host.<Integer>get("money"));
            host.click(100, 267);
            host.click(100, 222);
            // A click at (100,222) stops only the first reel; the other two speeds are compared
            // with themselves.
            assertArrayEquals(new int[] { 0, speeds(host)[1], speeds(host)[2] }, speeds(host));
            key(host, '2');
            assertEquals(0, speeds(host)[1]);
            assertTrue(speeds(host)[2] > 0);
            assertFalse(host.<Boolean>get("showCredit"));
            host.click(300, 222);
            assertArrayEquals(new int[3], speeds(host));
            // All three columns end at y = 80 and the credit is shown only once the last reel has
            // stopped.
            assertArrayEquals(new int[] { 80, 80, 80 }, host.<int[]>get("columnY"));
            assertTrue(host.<Boolean>get("showCredit"));
            // Stopping the start-up spin recorded no stop call, so only the click spin's loop and
            // stop appear.
            assertEquals("[loop, stop]", scroll(host, from));
            // Each column shows the picture it stopped on.
            BufferedImage image = host.draw();
            int[] stops = host.get("reelStopIndex");
            for (int i = 0; i < 3; i++)
                assertEquals(PICS[stops[i]], image.getRGB(75 + 100 * i, 100) & 0xffffff);
        }
    }

    @Test
    void stoppedPicturesPayByTheTable() throws Exception {
        try (AppletHost host = open("initspin", "0")) {
            spinAndStopOn(host, 0, 1, 3);
            // Stops 0, 1, 3 cost 8, so money goes from 100 to 92; then 25 and 27 are won, and 92 +
            // 25 + 27 = 144, with no result message drawn.
            assertEquals(-8, (int) host.<Integer>get("lastWin"));
            assertEquals(92, (int) host.<Integer>get("money"));
            spinAndStopOn(host, 1, 4, 1);
            assertEquals(25, (int) host.<Integer>get("lastWin"));
            spinAndStopOn(host, 3, 3, 3);
            assertEquals(27, (int) host.<Integer>get("lastWin"));
            assertEquals(144, (int) host.<Integer>get("money"));
            assertFalse(host.<Boolean>get("showResultMessage"));
            assertEquals(-1, messageLeft(host));
        }
    }

    @Test
    void creditAboveTheMaximumWinsAndOpensTheWinLink() throws Exception {
        try (AppletHost host = open("initspin", "0", "winlink", "none", "loselink", "none")) {
            // Three of picture 0 raise money to 316, which shows "Congrats!"; with links set to
            // none, no document opens within 200 ms.
            spinAndStopOn(host, 0, 0, 0);
            assertEquals(316, (int) host.<Integer>get("money"));
            assertMessage(host, "Congrats!");
            Thread.sleep(200);
            assertTrue(host.documents.isEmpty());
        }
        try (AppletHost host = open("initspin", "0", "winlink", "won.html|_top", "loselink", "lost.html|_top")) {
            spinAndStopOn(host, 0, 0, 0);
            AppletHost.waitFor(() -> !host.documents.isEmpty(), 2000);
            // The win link is resolved against the document base.
            assertEquals("[" + host.getDocumentBase() + "won.html]", host.documents.toString());
        }
    }

    @Test
    void creditAtZeroLosesAndOpensTheLoseLink() throws Exception {
        try (AppletHost host = open("initspin", "0", "money", "60")) {
            // Starting from 60, these stops take money to 0, which shows "Out of Money!" and, with
            // links given, opens the lose link.
            spinAndStopOn(host, 4, 3, 2);
            assertEquals(0, (int) host.<Integer>get("money"));
            assertMessage(host, "Out of Money!");
        }
        try (AppletHost host = open("initspin", "0", "money", "60", "winlink", "won.html|_top", "loselink", "lost.html|_top")) {
            spinAndStopOn(host, 4, 3, 2);
            AppletHost.waitFor(() -> !host.documents.isEmpty(), 2000);
            assertEquals("[" + host.getDocumentBase() + "lost.html]", host.documents.toString());
        }
    }

    @Test
    void aStopAndStartLoadsThePicturesAgainAndPlayGoesOn() throws Exception {
        try (AppletHost host = open("initspin", "0")) {
            // After stop and start the images load again, and the same stops still cost 8 and draw
            // the chosen pictures.
            host.applet.stop();
            host.applet.start();
            AppletHost.waitFor(() -> host.<Boolean>get("imagesLoaded"), 10000);
            spinAndStopOn(host, 0, 1, 3);
            assertEquals(92, (int) host.<Integer>get("money"));
            BufferedImage image = host.draw();
            int[] stops = host.get("reelStopIndex");
            for (int i = 0; i < 3; i++)
                assertEquals(PICS[stops[i]], image.getRGB(75 + 100 * i, 100) & 0xffffff);
        }
    }
}
