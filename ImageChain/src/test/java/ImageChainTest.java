/*
 * Runs the ImageChain applet, a chain moving on its own over a grid of 20 px cells set at 20, 40,
 * through an AppletHost opened fresh inside each test. Tests place the head and the target by
 * writing into the RandomPosition objects the host returns for snake and food, then steer with
 * arrow-key events and wait on eatCount, gameState or a position. The colour at a cell's centre,
 * matched against one colour per image, shows which head or body image was drawn, and the played
 * clips show the eat and crash sounds. A click at 30, 270 starts a new game.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class ImageChainTest {
    /** Colours of head_up/down/left/right.gif, body_up/down/left/right.gif and target.gif. */
    static final int[] HEAD = {0xff0000, 0xff8000, 0xff00ff, 0x800000};
    static final int[] BODY = {0x0000ff, 0x00ffff, 0x8080ff, 0x000080};
    static final int TARGET = 0xffff00;

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(ImageChain.class, 10, 20, overrides);
        AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
        return host;
    }

    static RandomPosition cell(AppletHost host, int i) {
        // Element 0 of the snake vector is the head, and later elements trail behind it.
        return (RandomPosition) host.<Vector<?>>get("snake").get(i);
    }

    static int length(AppletHost host) {
        return host.<Vector<?>>get("snake").size();
    }

    /** The one-cell chain's head at (row, col) and the target at (foodRow, foodCol). */
    static void place(AppletHost host, int row, int col, int foodRow, int foodCol) {
        RandomPosition food = host.get("food");
        // These writes rely on host.get returning the game's own objects, so the next step sees
        // the new target and head cells.
        food.row = foodRow;
        food.col = foodCol;
        cell(host, 0).row = row;
        cell(host, 0).col = col;
    }

    static void key(AppletHost host, int key) {
        host.send(Event.KEY_ACTION, 0, 0, key);
    }

    /** The colour drawn at the centre of grid cell (row, col). */
    static int colour(AppletHost host, int row, int col) {
        // Cell (4, 3) is sampled at 20 + 60 + 10 = 90, 40 + 80 + 10 = 130.
        return host.draw().getRGB(20 + col * 20 + 10, 40 + row * 20 + 10) & 0xffffff;
    }

    static int count(AppletHost host, String clip) {
        // Counts every clip played so far whose name ends with clip, so repeats of one sound add
        // up.
        return (int) host.played.stream().filter(u -> u.endsWith(clip)).count();
    }

    static void await(AppletHost host, String field, int value) throws InterruptedException {
        AppletHost.waitFor(() -> host.<Integer>get(field) == value, 5000);
    }

    @Test
    void startDrawsAOneCellChainAndATarget() throws Exception {
        try (AppletHost host = open()) {
            assertEquals(1, length(host));
            // eatCount starts at 1, the length of the one-cell chain.
            assertEquals(1, (int) host.<Integer>get("eatCount"));
            place(host, 4, 3, 7, 9);
            // A new chain's head is drawn with the up image.
            assertEquals(HEAD[0], colour(host, 4, 3));
            assertEquals(TARGET, colour(host, 7, 9));
        }
    }

    @Test
    void arrowKeysSteerTheHeadAndAnotherKeyPauses() throws Exception {
        try (AppletHost host = open()) {
            place(host, 5, 3, 9, 0);
            key(host, Event.RIGHT);
            // From column 3 the head takes two steps right.
            AppletHost.waitFor(() -> cell(host, 0).col == 5, 5000);
            // A key other than an arrow pauses the chain; the column is read after 400 ms and
            // again 700 ms later to show it has stopped.
            host.send(Event.KEY_PRESS, 0, 0, ' ');
            Thread.sleep(400);
            int col = cell(host, 0).col;
            Thread.sleep(700);
            assertEquals(col, cell(host, 0).col);
            assertEquals(5, cell(host, 0).row);
            // While paused, the head keeps the right image.
            assertEquals(HEAD[3], colour(host, 5, col));
            // An arrow key both resumes and steers: the head moves up one row in the same column,
            // and headDirection reads 0.
            key(host, Event.UP);
            AppletHost.waitFor(() -> cell(host, 0).row == 4, 5000);
            assertEquals(col, cell(host, 0).col);
            assertEquals(0, (int) host.<Integer>get("headDirection"));
        }
    }

    @Test
    void reachingTheTargetGrowsTheChainAndPlacesANewTarget() throws Exception {
        try (AppletHost host = open()) {
            place(host, 5, 5, 5, 7);
            key(host, Event.RIGHT);
            // The target two cells to the right is reached on the second step.
            await(host, "eatCount", 2);
            assertEquals(2, length(host));
            assertEquals(1, count(host, "eat.au"));
            RandomPosition food = host.get("food");
            // The new target is never placed on a chain cell.
            for (int i = 0; i < length(host); i++)
                assertTrue(food.row != cell(host, i).row || food.col != cell(host, i).col);
        }
    }

    @Test
    void hittingTheChainOrAWallLoses() throws Exception {
        try (AppletHost host = open()) {
            place(host, 5, 5, 5, 6);
            key(host, Event.RIGHT);
            // After eating at 5, 6 the chain is two cells long, so turning back left drives the
            // head into the cell behind it.
            await(host, "eatCount", 2);
            key(host, Event.LEFT);
            await(host, "gameState", 2);
            assertEquals(1, count(host, "crash.au"));

            // New resets gameState to 0, so the wall case can run in the same host.
            host.click(30, 270);
            assertEquals(0, (int) host.<Integer>get("gameState"));
            place(host, 0, 4, 9, 9);
            key(host, Event.UP);
            await(host, "gameState", 2);
            assertEquals(2, count(host, "crash.au"));
            // The crash into the top wall leaves the head on row 0 rather than off the grid.
            assertEquals(0, cell(host, 0).row);
        }
    }

    @Test
    void reachingWinlenWinsAndNewKeepsTheRecord() throws Exception {
        try (AppletHost host = open()) {
            place(host, 5, 1, 5, 3);
            key(host, Event.RIGHT);
            // Each time eatCount reaches n, the target is put two cells ahead of the head on row
            // 5, so the chain keeps eating in a straight line; with no winlen set, the fourth cell
            // ends the game in a win.
            for (int n = 2; n <= 4; n++) {
                int eaten = n;
                AppletHost.waitFor(() -> host.<Integer>get("eatCount") >= eaten, 5000);
                RandomPosition food = host.get("food");
                food.row = 5;
                food.col = cell(host, 0).col + 2;
            }
            await(host, "gameState", 1);
            int col = cell(host, 0).col;
            // After a win the chain stops moving.
            Thread.sleep(700);
            assertEquals(col, cell(host, 0).col);
            assertEquals(4, (int) host.<Integer>get("recordCount"));

            // New shortens the chain to one cell and restarts the clock, but keeps recordCount at
            // 4.
            host.click(30, 270);
            assertEquals(1, length(host));
            assertEquals(1, (int) host.<Integer>get("eatCount"));
            assertEquals(4, (int) host.<Integer>get("recordCount"));
            assertTrue(host.<Long>get("startTime") > 0);
        }
    }

    @Test
    void timerRunsAfterNewAndMaxtimeInMinutesLoses() throws Exception {
        try (AppletHost host = open("maxtime", "1")) {
            // The clock stays at 0 until New.
            assertEquals(0L, (long) host.<Long>get("startTime"));
            host.click(30, 270);
            // Moving startTime back 30 s shows 00:00:3x, still inside the one-minute limit, while
            // 61 s is past it and loses.
            host.set("startTime", System.currentTimeMillis() - 30000);
            AppletHost.waitFor(() -> host.<String>get("timerText").startsWith("00:00:3"), 2000);
            assertEquals(0, (int) host.<Integer>get("gameState"));
            host.set("startTime", System.currentTimeMillis() - 61000);
            await(host, "gameState", 2);
            assertTrue(host.<String>get("timerText").startsWith("00:01:0"));
        }
    }

    @Test
    void winAndLoseLinksOpenOnceAndTheGameStaysOver() throws Exception {
        // winlen 1 is reached by the one-cell chain as soon as the game begins, with no key
        // pressed.
        try (AppletHost host = open("winlen", "1", "winlink", "win.html|_blank")) {
            AppletHost.waitFor(() -> host.documents.stream().anyMatch(u -> u.endsWith("/win.html")), 3000);
            // A second later there is still one document: the link opens once and the game stays
            // won.
            Thread.sleep(1000);
            assertEquals(1, host.documents.size());
            assertEquals(1, (int) host.<Integer>get("gameState"));
        }
        try (AppletHost host = open("loselink", "lose.html|_self")) {
            place(host, 0, 4, 9, 9);
            key(host, Event.UP);
            AppletHost.waitFor(() -> host.documents.stream().anyMatch(u -> u.endsWith("/lose.html")), 3000);
            // A key pressed after the loss neither moves the head nor restarts the game.
            key(host, Event.DOWN);
            Thread.sleep(700);
            assertEquals(0, cell(host, 0).row);
            assertEquals(2, (int) host.<Integer>get("gameState"));
            assertEquals(1, host.documents.size());
        }
        try (AppletHost host = open("winlen", "1", "winlink", "none", "loselink", "none")) {
            await(host, "gameState", 1);
            Thread.sleep(700);
            assertTrue(host.documents.isEmpty());
        }
    }

    @Test
    void aBackgroundThatFailsToLoadGivesThePanelColour() throws Exception {
        try (AppletHost host = open("bgimage", "missing.gif")) {
            try {
                // The draw runs under a 5 s timeout, so a draw that does not return fails the test
                // instead of stalling it.
                BufferedImage image = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> host.draw());
                assertEquals(0xc8c8ff, image.getRGB(5, 150) & 0xffffff);
            } finally {
                host.set("bgImage", null); // ends a paint still stepping by the failed image's size
            }
        }
    }

    @Test
    void bodyImagesFollowTheSideOfTheNextCell() throws Exception {
        try (AppletHost host = open()) {
            // The chain eats at 8, 2 and then at the cell two beyond the head, growing to three
            // cells on row 8 before it turns.
            place(host, 8, 1, 8, 2);
            key(host, Event.RIGHT);
            await(host, "eatCount", 2);
            RandomPosition food = host.get("food");
            food.row = 8;
            food.col = cell(host, 0).col + 2;
            await(host, "eatCount", 3);
            // The target moves to row 0, out of the chain's path.
            host.<RandomPosition>get("food").row = 0;
            key(host, Event.DOWN);
            // The head turns down into the last row, then crashes into the bottom wall.
            await(host, "gameState", 2);
            RandomPosition head = cell(host, 0);
            assertEquals(9, head.row);
            assertEquals(HEAD[1], colour(host, 9, head.col));
            // Each body cell takes the direction of the side its next cell lies on: cell 1 on row
            // 8 has the head below it, so it is down (1), and cell 2 one column left has cell 1 to
            // its right, so it is right (3).
            assertEquals(1, cell(host, 1).direction);
            assertEquals(BODY[1], colour(host, 8, head.col));
            assertEquals(3, cell(host, 2).direction);
            assertEquals(BODY[3], colour(host, 8, head.col - 1));
        }
    }
}
