/*
 * Drives the CrossWord applet through a test host opened at 10,20: each test waits for the images,
 * then sends mouse events, posts button actions or moves the start time back. It then checks the
 * word list, the grid arrays, the sounds played, the documents opened and sampled pixel colours.
 * Helpers turn a grid row or column into the pixel at a cell's centre, and drag from a word's
 * start cell to its end cell. Colour, clock and link checks are polled with timeouts rather than
 * read once.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Event;
import java.awt.List;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class CrossWordTest {
    /**
     * The order matches the list items at start, so index w also picks word w in startRows,
     * startColumns, endRows and endColumns.
     */
    static final String[] WORDS = {"CAT", "JAVA", "APPLE", "APPLET"};
    /**
     * Cell colours the tests expect: LIT for a found or shown word, HIDDEN for an unfound word's
     * cells, HINT inside the hinted word's first cell.
     */
    static final int LIT = 0xffff00, HIDDEN = 0xaac8ff, HINT = 0xff8000;
    /**
     * A word file passed as the CrossWordFile override; with it a win and a time-out each open a
     * link.
     */
    static final String LINKS = "../../test/resources/CrossWordLink.txt";

    /**
     * Overrides come as name, value pairs, as in open("CrossWordFile", LINKS); nothing is read
     * from the grid before imagesLoaded turns true, waiting up to 10000 ms.
     */
    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(CrossWord.class, 10, 20, overrides);
        AppletHost.waitFor(() -> host.<Boolean>get("imagesLoaded"), 10000);
        return host;
    }

    static List list(AppletHost host) {
        return host.get("wordList");
    }

    static void press(AppletHost host, String button) {
        Button b = host.get(button);
        // Posts the action event straight to the button, with its label as the argument, instead
        // of clicking its pixels.
        b.postEvent(new Event(b, Event.ACTION_EVENT, b.getLabel()));
    }

    static int x(int col) {
        // Cells are 30 pixels wide from x = 20, and the extra 15 reaches the centre: column 2
        // gives 20 + 60 + 15 = 95.
        return 20 + 30 * col + 15;
    }

    /**
     * Rows are 30 pixels high from y = 40, so row 1 gives 40 + 30 + 15 = 85.
     */
    static int y(int row) {
        return 40 + 30 * row + 15;
    }

    /** Drags from the first to the last cell of word w, as hidden by the layout. */
    static void drag(AppletHost host, int w) {
        int r0 = host.<int[]>get("startRows")[w], c0 = host.<int[]>get("startColumns")[w];
        int r1 = host.<int[]>get("endRows")[w], c1 = host.<int[]>get("endColumns")[w];
        // Press on the first cell, then drag and release on the last, so the press and the release
        // span the whole word.
        host.send(Event.MOUSE_DOWN, x(c0), y(r0), 0);
        host.send(Event.MOUSE_DRAG, x(c1), y(r1), 0);
        host.send(Event.MOUSE_UP, x(c1), y(r1), 0);
    }

    /** Waits until the corner pixel of a cell of word w has the colour. */
    static void cellColour(AppletHost host, int w, int rgb) throws Exception {
        int r = host.<int[]>get("startRows")[w], c = host.<int[]>get("startColumns")[w];
        // Samples 12 pixels up and left of the centre, 3 pixels inside the cell's corner; for row
        // 0, column 0 that is (23,43). The alpha byte is masked off before comparing.
        AppletHost.waitFor(() -> (host.draw().getRGB(x(c) - 12, y(r) - 12) & 0xffffff) == rgb, 2000);
    }

    /** Waits until a pixel of the colour is drawn inside the box. */
    static void drawn(AppletHost host, int x0, int y0, int x1, int y1, int rgb) throws Exception {
        AppletHost.waitFor(() -> host.pixels(rgb, x0, y0, x1, y1) > 0, 2000);
    }

    static void messageDrawn(AppletHost host) throws Exception {
        // White inside the strip x 20..320, y 200..222 is taken as the drawn result message.
        drawn(host, 20, 200, 320, 222, 0xffffff);
    }

    static char[][] letters(AppletHost host) {
        // Each row is cloned so the snapshot stays fixed when New lays the letters out again.
        char[][] l = host.get("letters");
        char[][] copy = new char[l.length][];
        for (int i = 0; i < l.length; i++)
            copy[i] = l[i].clone();
        return copy;
    }

    @Test
    void wordsFromTheFileAreHiddenInTheGrid() throws Exception {
        try (AppletHost host = open()) {
            assertArrayEquals(WORDS, list(host).getItems());
            char[][] letters = host.get("letters");
            byte[][] states = host.get("cellStates");
            for (int w = 0; w < WORDS.length; w++) {
                int r = host.<int[]>get("startRows")[w], c = host.<int[]>get("startColumns")[w];
                // Step directions come from signum of end minus start; the check below admits
                // (1,0) down, (0,1) right, (1,1) down-right and (-1,1) up-right.
                int dr = Integer.signum(host.<int[]>get("endRows")[w] - r);
                int dc = Integer.signum(host.<int[]>get("endColumns")[w] - c);
                assertTrue(dc == 1 || dr == 1, "down, up-right, right or down-right");
                for (int i = 0; i < WORDS[w].length(); i++, r += dr, c += dc) {
                    assertEquals(WORDS[w].charAt(i), letters[r][c]);
                    // A cell under a hidden word has a non-zero state.
                    assertTrue(states[r][c] != 0);
                }
                cellColour(host, w, HIDDEN);
            }
        }
    }

    @Test
    void draggingOverThePickedWordFindsIt() throws Exception {
        try (AppletHost host = open()) {
            // Item 0 (CAT) is picked but JAVA is dragged, so nothing is found and no sound plays.
            list(host).select(0);
            drag(host, 1);
            assertEquals(4, list(host).getItemCount());
            assertTrue(host.played.isEmpty());
            list(host).select(1);
            // A click on the word's first cell is no drag: the last drag's end is not reused.
            host.click(x(host.<int[]>get("startColumns")[1]), y(host.<int[]>get("startRows")[1]));
            assertEquals(4, list(host).getItemCount());
            drag(host, 1);
            // Finding JAVA removes it from the list and leaves the other three in order.
            assertEquals(Arrays.asList("CAT", "APPLE", "APPLET"), Arrays.asList(list(host).getItems()));
            assertTrue(host.<boolean[]>get("found")[1]);
            // The end cell of a found word has state 2.
            assertEquals(2, host.<byte[][]>get("cellStates")[host.<int[]>get("endRows")[1]]
                [host.<int[]>get("endColumns")[1]]);
            // The found sound is the document base plus "found.au".
            assertEquals(host.applet.getDocumentBase() + "found.au", host.played.get(0));
            cellColour(host, 1, LIT);
        }
    }

    @Test
    void findingAllWordsWinsAndStopsTheClock() throws Exception {
        try (AppletHost host = open()) {
            // No item is selected here, and each drag still removes its word from the list.
            for (int w = 0; w < WORDS.length; w++)
                drag(host, w);
            assertEquals(0, list(host).getItemCount());
            // A drag after the last word is found selects nothing.
            drag(host, 0);
            // resultState 1 is a win, and startMillis 0 marks a stopped clock.
            assertEquals(1, (int) host.<Integer>get("resultState"));
            assertEquals(0L, (long) host.<Long>get("startMillis"));
            messageDrawn(host);
            assertTrue(host.documents.isEmpty());
        }
    }

    @Test
    void timeLimitLoses() throws Exception {
        try (AppletHost host = open()) {
            // Five minutes and a bit have passed.
            host.set("startMillis", System.currentTimeMillis() - 302000);
            // resultState 2 is a loss; the clock is stopped as with a win.
            AppletHost.waitFor(() -> host.<Integer>get("resultState") == 2, 2000);
            assertEquals(0L, (long) host.<Long>get("startMillis"));
            messageDrawn(host);
        }
    }

    @Test
    void winAndTimeOutOpenTheirLinks() throws Exception {
        // With this file, one drag of word 0 wins and opens the win link.
        try (AppletHost host = open("CrossWordFile", LINKS)) {
            drag(host, 0);
            AppletHost.waitFor(() -> host.documents.contains("http://www.example.com/won.html"), 2000);
            // Once the win link has opened, resultState reads 0 again.
            assertEquals(0, (int) host.<Integer>get("resultState"));
            press(host, "newButton");
            // With this file, 62 seconds already loses, while the default file still plays at that
            // time.
            host.set("startMillis", System.currentTimeMillis() - 62000);
            AppletHost.waitFor(() -> host.documents.contains("http://www.example.com/lost.html"), 2000);
            assertEquals(2, host.documents.size());
        }
    }

    @Test
    void pressOrReleaseOnTheGridsLastPixelIsOffTheGrid() throws Exception {
        try (AppletHost host = open()) {
            // 320 is 20 + 30 * 10 and 340 is 40 + 30 * 10; a drag from cell (0,0) to that pixel
            // and one back must both find nothing, leaving all four words listed.
            host.send(Event.MOUSE_DOWN, x(0), y(0), 0);
            host.send(Event.MOUSE_DRAG, 320, 340, 0);
            host.send(Event.MOUSE_UP, 320, 340, 0);
            host.send(Event.MOUSE_DOWN, 320, 340, 0);
            host.send(Event.MOUSE_DRAG, x(0), y(0), 0);
            host.send(Event.MOUSE_UP, x(0), y(0), 0);
            assertEquals(4, list(host).getItemCount());
        }
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesTheBackgroundColour() throws Exception {
        // Opened outside try-with-resources so the finally can clear backgroundImage before
        // close().
        AppletHost host = open("CrossWordFile", "../../test/resources/CrossWordNoBg.txt");
        try {
            // The draw must finish within 5 seconds and leave 0xffffcc at (5,30).
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertEquals(0xffffcc, host.draw().getRGB(5, 30) & 0xffffff));
        } finally {
            host.set("backgroundImage", null); // ends a paint that spins on the failed image
            host.close();
        }
    }

    @Test
    void newLaysTheWordsOutAgain() throws Exception {
        try (AppletHost host = open()) {
            drag(host, 0);
            // Show is pressed before the snapshot, so New must clear both a found word and the
            // shown answers.
            press(host, "showButton");
            char[][] before = letters(host);
            press(host, "newButton");
            assertArrayEquals(WORDS, list(host).getItems());
            // New lays the words out again, so the letter grid differs from the snapshot.
            assertFalse(Arrays.deepEquals(before, letters(host)));
            assertFalse(host.<Boolean>get("showAnswers"));
            assertFalse(host.<boolean[]>get("found")[0]);
            assertTrue(host.<Long>get("startMillis") > 0);
            cellColour(host, 0, HIDDEN);
        }
    }

    @Test
    void hintMarksThePickedWordUntilAClick() throws Exception {
        try (AppletHost host = open()) {
            // Item 2 is APPLE; Hint makes it hintIndex 2.
            list(host).select(2);
            press(host, "hintButton");
            assertEquals(2, (int) host.<Integer>get("hintIndex"));
            int r = host.<int[]>get("startRows")[2], c = host.<int[]>get("startColumns")[2];
            // Looks for HINT anywhere in a 31-pixel box around APPLE's first cell.
            drawn(host, x(c) - 15, y(r) - 15, x(c) + 16, y(r) + 16, HINT);
            // A click at (5,5), outside the grid, clears the hint to -1.
            host.click(5, 5);
            assertEquals(-1, (int) host.<Integer>get("hintIndex"));
        }
    }

    @Test
    void showRevealsAllWordsAndStopsTheClock() throws Exception {
        try (AppletHost host = open()) {
            press(host, "showButton");
            assertTrue(host.<Boolean>get("showAnswers"));
            assertEquals(0L, (long) host.<Long>get("startMillis"));
            for (int w = 0; w < WORDS.length; w++)
                cellColour(host, w, LIT);
        }
    }

    @Test
    void clockCountsSeconds() throws Exception {
        try (AppletHost host = open()) {
            // timeText is hours:minutes:seconds; within 3 seconds of opening it reads one second.
            AppletHost.waitFor(() -> "00:00:01".equals(host.get("timeText")), 3000);
            host.set("startMillis", System.currentTimeMillis() - 62000);
            // Moving the start 62 seconds back makes the next tick show 00:01:02.
            AppletHost.waitFor(() -> "00:01:02".equals(host.get("timeText")), 1000);
        }
    }
}
