/*
 * Drives FunDots, where lines are drawn by dragging between the dots of a figure read from a text
 * file; the host is opened at 8,14 and ready once the clock has started. The default fundots.txt
 * holds a square 0-1-2-3. openEdited copies it to a temporary file with text swaps and passes its
 * URI as FunDotsFile. Tests drag between dot positions read from pointX and pointY, post button
 * actions and sample line midpoints, where white is undrawn, blue drawn and red a hint. They also
 * check drawnCount, gameState, the clock and opened pages.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class FunDotsTest {
    /**
     * BALL is the dot colour; WHITE, BLUE and RED are undrawn, drawn and hinted line colours.
     */
    static final int WHITE = 0xffffff, BLUE = 0x0000ff, RED = 0xff0000, BALL = 0x00a000;

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(FunDots.class, 8, 14, overrides);
        AppletHost.waitFor(() -> host.<Long>get("startTime") > 0, 10000);
        return host;
    }

    /** fundots.txt (a square 0-1-2-3) with the success and time-up urls set. */
    static AppletHost openWithLinks() throws Exception {
        // Each pair swaps the "none" after one of the two messages for a page, so success and
        // time-up each open one.
        return openEdited("done!|none", "done!|win.html", "up!|none", "up!|lose.html");
    }

    /** fundots.txt with each text of a pair replaced by the next. */
    static AppletHost openEdited(String... pairs) throws Exception {
        File data = File.createTempFile("fundots", ".txt");
        data.deleteOnExit();
        // Read relative to the working directory, from the main web folder.
        String text = new String(Files.readAllBytes(new File("src/main/web/fundots.txt").toPath()));
        for (int i = 0; i < pairs.length; i += 2)
            text = text.replace(pairs[i], pairs[i + 1]);
        Files.write(data.toPath(), text.getBytes());
        return open("FunDotsFile", data.toURI().toString());
    }

    static void drag(AppletHost host, int from, int to) {
        int[] x = host.get("pointX"), y = host.get("pointY");
        host.send(Event.MOUSE_DOWN, x[from], y[from], 0);
        host.send(Event.MOUSE_DRAG, x[to], y[to], 0);
        host.send(Event.MOUSE_UP, x[to], y[to], 0);
    }

    static void press(AppletHost host, String button) {
        Button b = host.get(button);
        b.postEvent(new Event(b, Event.ACTION_EVENT, b.getLabel()));
    }

    static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    /** The colour drawn halfway along line n of the file (0-1, 1-2, 2-3, 3-0). */
    static int line(AppletHost host, int n) {
        int[] x = host.get("pointX"), y = host.get("pointY");
        int a = n, b = (n + 1) % 4;
        return rgb(host.draw(), (x[a] + x[b]) / 2, (y[a] + y[b]) / 2);
    }

    static int drawn(AppletHost host) {
        return host.get("drawnCount");
    }

    @Test
    void loadScalesTheFigureIntoTheFieldAndDrawsDotsFrameAndOverlay() throws Exception {
        try (AppletHost host = open()) {
            // The file's square from 50 to 250 maps to 31..289 across and 61..319 down, centred at
            // (160,190).
            assertArrayEquals(new int[] {31, 289, 289, 31}, host.<int[]>get("pointX"));
            assertArrayEquals(new int[] {61, 61, 319, 319}, host.<int[]>get("pointY"));
            BufferedImage image = host.draw();
            assertEquals(BALL, rgb(image, 31, 61));
            assertEquals(BALL, rgb(image, 289, 319));
            assertEquals(0xc0c0ff, rgb(image, 15, 10));
            assertEquals(0xffc800, rgb(image, 10, 200));
            for (int n = 0; n < 4; n++)
                assertEquals(WHITE, line(host, n));
            // Loading draws no lines; only dots, frame and overlay.
            assertEquals(0, drawn(host));
        }
    }

    @Test
    void aFigureNearTheOriginIsCentredInTheField() throws Exception {
        try (AppletHost host = openEdited("50 50\n250 50\n250 250\n50 250", "0 0\n10 0\n10 10\n0 10")) {
            // A 10-unit square maps to 42..278 and 72..308, a span of 236 centred at the same
            // (160,190).
            assertArrayEquals(new int[] {42, 278, 278, 42}, host.<int[]>get("pointX"));
            assertArrayEquals(new int[] {72, 72, 308, 308}, host.<int[]>get("pointY"));
        }
    }

    @Test
    void aBackgroundThatFailsToLoadIsNotTiled() throws Exception {
        try (AppletHost host = openEdited("bg.gif", "missing.gif")) {
            try {
                // run sets the clock text after each paint returns
                host.set("startTime", System.currentTimeMillis() - 61000);
                AppletHost.waitFor(() -> host.<String>get("elapsedText").startsWith("00:01"), 2000);
                // Once a paint has returned, the field's middle stays white instead of tiled.
                assertEquals(WHITE, rgb(host.draw(), 160, 200));
            } finally {
                host.set("backgroundImage", null); // a tiling loop that never ends throws, so close() returns
            }
        }
    }

    @Test
    void draggingBetweenDotsDrawsOnlyListedLinesOnce() throws Exception {
        try (AppletHost host = open()) {
            // (131,161) is not a dot: the blue line follows the drag while the button is held and
            // is gone on release, counting nothing.
            host.send(Event.MOUSE_DOWN, 31, 61, 0);
            host.send(Event.MOUSE_DRAG, 131, 161, 0);
            assertEquals(BLUE, rgb(host.draw(), 81, 111));
            host.send(Event.MOUSE_UP, 131, 161, 0);
            assertEquals(WHITE, rgb(host.draw(), 81, 111));
            assertEquals(0, drawn(host));

            // 0-2 is not a line of the figure, so nothing is drawn.
            drag(host, 0, 2);
            assertEquals(0, drawn(host));
            drag(host, 0, 3);
            assertEquals(BLUE, line(host, 3));
            drag(host, 1, 0);
            drag(host, 0, 1);
            assertEquals(2, drawn(host));
            assertEquals(BLUE, line(host, 0));
            assertEquals(WHITE, line(host, 1));
            int[] x = host.get("pointX"), y = host.get("pointY");
            host.click(x[2], y[2]);
            assertEquals(2, drawn(host));
        }
    }

    @Test
    void drawingEveryLineSucceedsAndStopsTheClock() throws Exception {
        try (AppletHost host = open()) {
            for (int n = 0; n < 3; n++)
                drag(host, n, n + 1);
            assertEquals(0, (int) host.<Integer>get("gameState"));
            // The fourth line completes the figure, with gameState 1 and the clock stopped.
            drag(host, 3, 0);
            assertEquals(4, drawn(host));
            assertEquals(1, (int) host.<Integer>get("gameState"));
            assertEquals(0L, (long) host.<Long>get("startTime"));
        }
    }

    @Test
    void clockCountsUpAndPassingTheLimitIsTimeUp() throws Exception {
        try (AppletHost host = open()) {
            // 295 seconds still plays; 301 seconds is time-up (gameState 2), and later drags no
            // longer change the state.
            host.set("startTime", System.currentTimeMillis() - 295000);
            AppletHost.waitFor(() -> host.<String>get("elapsedText").startsWith("00:04:5"), 2000);
            assertEquals(0, (int) host.<Integer>get("gameState"));
            host.set("startTime", System.currentTimeMillis() - 301000);
            AppletHost.waitFor(() -> host.<Integer>get("gameState") == 2, 2000);
            assertTrue(host.<String>get("elapsedText").startsWith("00:05:0"));
            for (int n = 0; n < 4; n++)
                drag(host, n, (n + 1) % 4);
            assertEquals(2, (int) host.<Integer>get("gameState"));
        }
    }

    @Test
    void successAndTimeUpOpenTheirUrls() throws Exception {
        try (AppletHost host = openWithLinks()) {
            for (int n = 0; n < 4; n++)
                drag(host, n, (n + 1) % 4);
            // Waits for the win page and for gameState back at 0 before New starts a game that
            // runs out of time.
            AppletHost.waitFor(() -> host.documents.size() == 1 && host.<Integer>get("gameState") == 0, 2000);
            press(host, "newButton");
            host.set("startTime", System.currentTimeMillis() - 301000);
            AppletHost.waitFor(() -> host.documents.size() == 2, 2000);
            assertTrue(host.documents.get(0).endsWith("/win.html"));
            assertTrue(host.documents.get(1).endsWith("/lose.html"));
        }
    }

    @Test
    void newClearsTheLinesAndRestartsTheClock() throws Exception {
        try (AppletHost host = open()) {
            drag(host, 0, 1);
            drag(host, 1, 2);
            // A start time of 1 proves New resets it to the present, within 2 seconds.
            host.set("startTime", 1L);
            press(host, "newButton");
            assertEquals(0, drawn(host));
            assertEquals(WHITE, line(host, 0));
            assertTrue(System.currentTimeMillis() - host.<Long>get("startTime") < 2000);
        }
    }

    @Test
    void showDrawsEveryLineStopsTheClockWithoutSuccess() throws Exception {
        try (AppletHost host = open()) {
            // Show draws all four lines in blue and stops the clock, yet gameState stays 0 after
            // 300 ms.
            press(host, "showButton");
            assertEquals(4, drawn(host));
            for (int n = 0; n < 4; n++)
                assertEquals(BLUE, line(host, n));
            assertEquals(0L, (long) host.<Long>get("startTime"));
            Thread.sleep(300);
            assertEquals(0, (int) host.<Integer>get("gameState"));
        }
    }

    @Test
    void hintDrawsTheNextUndrawnLineInRedUntilTheNextDrag() throws Exception {
        try (AppletHost host = open()) {
            drag(host, 0, 1);
            press(host, "hintButton");
            assertEquals(2, drawn(host));
            assertEquals(RED, line(host, 1));
            assertEquals(WHITE, line(host, 2));
            drag(host, 2, 3);
            // The next drag turns the hinted line blue, and drawing 3-0 then completes the figure.
            assertEquals(BLUE, line(host, 1));
            drag(host, 3, 0);
            assertEquals(1, (int) host.<Integer>get("gameState"));
        }
    }

    @Test
    void mousePositionShowsInTheStatusBar() throws Exception {
        try (AppletHost host = open()) {
            host.send(Event.MOUSE_MOVE, 12, 34, 0);
            // The latest status text starts with the pointer position as "(x,y)".
            assertTrue(host.statuses.get(host.statuses.size() - 1).startsWith("(12,34)"));
        }
    }
}
