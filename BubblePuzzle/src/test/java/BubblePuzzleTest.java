/*
 * Drives the bubble puzzle applet through a test host, reading applet fields by name and clicking
 * where a player would. Eleven bubbles are read as ring slots 0-9 and centre slot 10. A click on a
 * ring bubble swaps its value with the centre's. The arrange helper turns a wanted rank layout
 * into a run of such swaps, so tests reach a won or part-won board only through real clicks.
 * Checks compare values, game state and pixels sampled from a fresh drawing.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class BubblePuzzleTest {
    /** Slot -> rank of its value: centre holds the middle value, opposite slots add up. */
    static final int[] WON = {0, 1, 2, 3, 4, 10, 9, 8, 7, 6, 5};
    /** As WON, but lines 3 and 4 swap their outer values, so only lines 0-2 add up. */
    static final int[] LINES_0_TO_2 = {0, 1, 2, 3, 4, 10, 9, 8, 6, 7, 5};

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(BubblePuzzle.class, 10, 20, overrides);
        // Tests start only once the applet reports its resources loaded, so the bubbles and their
        // values can be read.
        AppletHost.waitFor(() -> host.<Boolean>get("resourcesLoaded"), 10000);
        return host;
    }

    static Object bubble(AppletHost host, int i) {
        return host.<Object[]>get("bubbles")[i];
    }

    static int field(AppletHost host, int i, String name) {
        return AppletHost.get(bubble(host, i), name);
    }

    static int[] values(AppletHost host) {
        int[] v = new int[11];
        for (int i = 0; i < 11; i++)
            v[i] = field(host, i, "value");
        return v;
    }

    static void clickBubble(AppletHost host, int i) {
        // Clicks 20 pixels right of and below the bubble's stored x and y, a point inside the
        // bubble that the tests rely on hitting.
        host.click(field(host, i, "x") + 20, field(host, i, "y") + 20);
    }

    static void clickNew(AppletHost host) {
        // The New button; the hover test sees its outline turn red near this point.
        host.click(50, 432);
    }

    static int state(AppletHost host) {
        return host.<Integer>get("gameState");
    }

    /** Swaps ring bubbles with the centre, as a player does, until the values sit by rank or a win. */
    static void arrange(AppletHost host, int[] rank) {
        // Loops only while the game is in play (state 0), so reaching a win stops it even part-way
        // through a layout.
        while (state(host) == 0) {
            int[] v = values(host), sorted = v.clone();
            Arrays.sort(sorted);
            int next = -1;
            // Sorts through the centre. If the centre holds a value other than the one ranked for
            // it, the ring slot whose target is that value is picked, so the click drops it home.
            // Otherwise the first ring slot with a wrong value is picked, which moves that value
            // into the centre for the next pass. Example with WON: the centre holds sorted[8], WON
            // gives rank 8 to slot 7, so bubble 7 is clicked and sorted[8] lands there.
            for (int i = 0; i < 10 && next < 0; i++)
                if (v[10] != sorted[rank[10]] ? sorted[rank[i]] == v[10] : v[i] != sorted[rank[i]])
                    next = i;
            // No slot left to fix means every value sits at its rank while the game is still in
            // play, as with LINES_0_TO_2, which is not a win.
            if (next < 0)
                return;
            clickBubble(host, next);
        }
    }

    static void win(AppletHost host) {
        arrange(host, WON);
        // Slots i and i+5 take ranks adding to 10 and the centre takes rank 5. With values
        // level*(rank+offset), each line then sums to 3*level*(5+offset), the dealt target, so the
        // game must reach state 2.
        assertEquals(2, state(host));
    }

    /** The level's arithmetic run level * (i + offset), and the sum 3 x its middle value. */
    static void assertFreshDeal(AppletHost host, int level) {
        // Sorting undoes the shuffle. For example, level 2 with offset 3 must give 6, 8, ..., 26,
        // with middle value 16 and targetSum 48.
        int[] sorted = values(host);
        Arrays.sort(sorted);
        int offset = host.<Integer>get("randomOffset");
        for (int i = 0; i < 11; i++)
            assertEquals(level * (i + offset), sorted[i]);
        assertEquals(3 * sorted[5], (int) host.<Integer>get("targetSum"));
        assertEquals(level, (int) host.<Integer>get("level"));
        assertEquals(0, (int) host.<Integer>get("moveCount"));
    }

    static boolean solidAt(AppletHost host, BufferedImage image, int i) {
        // Samples the pixel 4 right of and 20 below the bubble's x and y. Pure white there is what
        // marks a bubble drawn solid.
        return (image.getRGB(field(host, i, "x") + 4, field(host, i, "y") + 20) & 0xffffff) == 0xffffff;
    }

    static boolean winTextDrawn(AppletHost host) {
        // Counts pixels of the message colour in the box from (100,200) to (340,240).
        return host.pixels(0x0000ff, 100, 200, 340, 240) > 0;
    }

    @Test
    void hoverTurnsARingBubbleAndTheNewOutlineRed() throws Exception {
        try (AppletHost host = open()) {
            // A one-pixel box, so the count is 1 or 0. Before any hover, the spoke pixel at
            // (300,220) is white.
            assertEquals(1, host.pixels(0xffffff, 300, 220, 301, 221));
            host.send(Event.MOUSE_MOVE, 370, 220, 0);
            assertEquals(0, (int) host.<Integer>get("hoveredBubble"));
            // Bubble 0's spoke runs right from the centre along y = 220.
            assertEquals(1, host.pixels(0xff0000, 300, 220, 301, 221));
            host.send(Event.MOUSE_MOVE, 220, 220, 0);
            // A point over the centre bubble gives -1, so only ring bubbles take the hover.
            assertEquals(-1, (int) host.<Integer>get("hoveredBubble"));
            host.send(Event.MOUSE_MOVE, 50, 432, 0);
            assertEquals(0, (int) host.<Integer>get("buttonHover"));
            assertEquals(1, host.pixels(0xff0000, 50, 420, 51, 421));
        }
    }

    @Test
    void clickSwapsWithTheCentreInTenFramesAndCountsAMove() throws Exception {
        try (AppletHost host = open()) {
            int[] before = values(host);
            // The click runs on its own thread because it returns only after the swap animation,
            // and the test must look at the board in between.
            Thread click = new Thread(() -> clickBubble(host, 3));
            click.start();
            AppletHost.waitFor(() -> host.<Integer>get("swapFrom") == 3 && host.<Integer>get("animStep") > 1, 2000);
            assertEquals(10, (int) host.<Integer>get("swapTo"));
            // Mid-animation the values are still the old ones. The swap is applied only when the
            // animation ends, after the click thread is joined.
            assertArrayEquals(before, values(host));
            click.join();
            int[] after = values(host);
            assertEquals(before[3], after[10]);
            assertEquals(before[10], after[3]);
            // swapFrom is back at -1 once no swap is running.
            assertEquals(-1, (int) host.<Integer>get("swapFrom"));
            assertEquals(1, (int) host.<Integer>get("moveCount"));
        }
    }

    @Test
    void linesThatAddUpAreDrawnSolid() throws Exception {
        // With autolevel 0, New stays on level 1, so dealing again here leaves the level
        // unchanged.
        try (AppletHost host = open("autolevel", "0")) {
            // A shuffle may pass through another winning layout on the way: deal again then.
            for (arrange(host, LINES_0_TO_2); state(host) != 0; arrange(host, LINES_0_TO_2))
                clickNew(host);
            BufferedImage image = host.draw();
            for (int i = 0; i < 11; i++) {
                boolean solved = i % 5 < 3 || i == 10;
                assertEquals(solved ? 1 : 0, field(host, i, "solved"), "bubble " + i);
                assertEquals(solved, solidAt(host, image, i), "bubble " + i);
            }
            assertFalse(winTextDrawn(host));
        }
    }

    @Test
    void winShowsTheMessageFreezesTheBoardAndKeepsTheLowestRecord() throws Exception {
        try (AppletHost host = open("autolevel", "0")) {
            win(host);
            int first = host.<Integer>get("moveCount");
            // bestRecords is indexed by level, so index 1 holds level 1's fewest moves.
            assertEquals(first, host.<int[]>get("bestRecords")[1]);
            assertTrue(winTextDrawn(host));
            int[] won = values(host);
            // After a win, clicks change neither the values nor the move count.
            clickBubble(host, 0);
            assertArrayEquals(won, values(host));
            assertEquals(first, (int) host.<Integer>get("moveCount"));

            // autolevel 0: New stays on level 1; a longer second win keeps the first record.
            clickNew(host);
            assertFreshDeal(host, 1);
            assertFalse(winTextDrawn(host));
            // Clicking bubble 0 twice swaps it out and back, so this loop only pads the move count
            // past the first win's. It stops early if a swap happens to win.
            while (host.<Integer>get("moveCount") <= first && state(host) == 0)
                clickBubble(host, 0);
            win(host);
            assertTrue(host.<Integer>get("moveCount") > first);
            assertEquals(first, host.<int[]>get("bestRecords")[1]);
        }
    }

    @Test
    void newDealsAFreshRunAndResetsTheMoves() throws Exception {
        try (AppletHost host = open()) {
            assertFreshDeal(host, 1);
            clickBubble(host, 0);
            clickNew(host);
            assertFreshDeal(host, 1);
            for (int i = 0; i < 11; i++)
                assertEquals(0, field(host, i, "solved"));
        }
    }

    @Test
    void newAfterAWinMovesToTheNextLevel() throws Exception {
        try (AppletHost host = open()) {
            win(host);
            int record = host.<Integer>get("moveCount");
            clickNew(host);
            assertEquals(0, state(host));
            assertFreshDeal(host, 2);
            // -1 means level 2 has no record yet, while level 1 keeps the record just set.
            assertEquals(-1, host.<int[]>get("bestRecords")[2]);
            assertEquals(record, host.<int[]>get("bestRecords")[1]);
        }
    }

    @Test
    void levelsPastFourStartAtFourAndWrapToOne() throws Exception {
        try (AppletHost host = open("level", "7")) {
            // A level above four starts at four, and New after winning it wraps to level 1.
            assertFreshDeal(host, 4);
            win(host);
            clickNew(host);
            assertFreshDeal(host, 1);
        }
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        try (AppletHost host = open("bgimage", "missing.gif")) {
            try {
                // A preemptive timeout bounds the drawing made with a background that failed to
                // load. The panel colour must show at (20,100).
                assertEquals(1, (int) assertTimeoutPreemptively(Duration.ofSeconds(10),
                                                                () -> host.pixels(0x204060, 20, 100, 21, 101)));
            } finally {
                host.set("backgroundImage", null); // a tiling loop that never ends throws, so close() returns
            }
        }
    }
}
