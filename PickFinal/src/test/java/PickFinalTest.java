/*
 * Plays the PickFinal applet, in which the player and the computer take one to three of 31 cells
 * in turn and whoever takes the last cell wins. press hands a mouse down and up to a button
 * component on the AWT event thread, then polls the board component's cellsLeft until the
 * computer's reply has been made, so each call names the count after both moves. draw paints any
 * component into an image on the event thread, and cell samples one cell of its 8-column grid.
 * cells snapshots the board array, where -1 is untaken, 1 the player's and 2 the computer's.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class PickFinalTest {
    /**
     * Expected colours: GRID of an untaken cell, PANEL of the board's area past the last cell,
     * PLAYER and COMPUTER of the crosses on taken cells.
     */
    static final int GRID = 0xe0e0a0, PANEL = 0xffffff, PLAYER = 0xff0000, COMPUTER = 0x0000ff;

    static AppletHost open() throws Exception {
        return AppletHost.open(PickFinal.class, 5, 2);
    }

    static Object board(AppletHost host) {
        return host.get("board");
    }

    static int cellsLeft(AppletHost host) {
        // cellsLeft belongs to the board component, not the applet, so it is read from the object
        // board returns.
        return AppletHost.get(board(host), "cellsLeft");
    }

    /** Clicks a button on the event thread, as the AWT does, then waits for the computer's reply. */
    static void press(AppletHost host, String button, int cellsLeftAfter) throws Exception {
        Component b = host.get(button);
        EventQueue.invokeAndWait(() -> {
            // Event fields are target, time 0, id, x 5, y 5, key 0 and modifiers 0; both events go
            // in one invokeAndWait, so the press is complete before waiting starts.
            b.handleEvent(new Event(b, 0, Event.MOUSE_DOWN, 5, 5, 0, 0));
            b.handleEvent(new Event(b, 0, Event.MOUSE_UP, 5, 5, 0, 0));
        });
        // The expected count includes the reply: from 31, Take 1 leaves 30 and the computer takes
        // 2, so the call waits for 28.
        AppletHost.waitFor(() -> cellsLeft(host) == cellsLeftAfter, 3000);
    }

    /** What a component's paint draws now, painted on the event thread. */
    static BufferedImage draw(Object component) throws Exception {
        Component c = (Component) component;
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Thread.sleep(200);
        // invokeAndWait runs the paint on the event thread and blocks until it has finished, so
        // the image is complete on return.
        EventQueue.invokeAndWait(() -> c.paint(image.getGraphics()));
        return image;
    }

    /** Colour on the cross of cell i (8 columns of 40x40 cells), or its middle when uncrossed. */
    static int cell(BufferedImage board, int i) {
        // Example: cell 27 is column 27 % 8 = 3 and row 27 / 8 = 3, sampled at (130, 130).
        return board.getRGB(i % 8 * 40 + 10, i / 8 * 40 + 10) & 0xffffff;
    }

    static int[] cells(AppletHost host) {
        // A clone, so later moves cannot change a snapshot, as theComputerTakingTheLastCellLoses
        // needs when it compares the board before and after a late press.
        return AppletHost.<int[]>get(board(host), "board").clone();
    }

    static boolean messageDrawn(AppletHost host) throws Exception {
        BufferedImage image = draw(board(host));
        // The end message is found as any cyan pixel in the band y 60-99 across the board's 320
        // pixels.
        for (int x = 0; x < 320; x++)
            for (int y = 60; y < 100; y++)
                if ((image.getRGB(x, y) & 0xffffff) == 0x00ffff)
                    return true;
        return false;
    }

    static long overSounds(AppletHost host) {
        return host.played.stream().filter(url -> url.endsWith("over.au")).count();
    }

    static void loseAGame(AppletHost host) throws Exception {
        // From 31, Take 1 and the reply leave 28; after that each Take 1 from a multiple of 4 gets
        // a reply of 3, down to 4.
        for (int left = 28; left > 0; left -= 4)
            press(host, "takeOneButton", left);
        // From 4 the player takes 1 and the computer takes the remaining 3, so the computer takes
        // the last cell.
        press(host, "takeOneButton", 0);
    }

    @Test
    void startShowsTheGridTheTitleAndTheButtons() throws Exception {
        // The frame is shown while init runs, so paint may come before the board and buttons exist.
        List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        // Collects exceptions thrown on any thread, such as one from a paint on the event thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try (AppletHost host = open()) {
            Thread.sleep(200);
            // An empty task run with invokeAndWait returns only after events queued before it have
            // been handled.
            EventQueue.invokeAndWait(() -> { });
            assertEquals(Collections.emptyList(), thrown);
            // 320 by 160 is 8 by 4 cells of 40 pixels, 32 places for the 31 cells.
            assertEquals(new Rectangle(10, 10, 320, 160), ((Component) board(host)).getBounds());
            String[] buttons = {"newGameButton", "takeOneButton", "takeTwoButton", "takeThreeButton"};
            String[] labels = {"New", "Take 1", "Take 2", "Take 3"};
            int[] ys = {50, 85, 110, 135};
            for (int i = 0; i < 4; i++) {
                Component b = host.get(buttons[i]);
                assertEquals(new Rectangle(335, ys[i], 60, 25), b.getBounds());
                assertTrue(b.isShowing());
                assertEquals(labels[i], AppletHost.get(b, "label"));
            }
            // New is buttonbg x 1.3, capped at 255.
            assertEquals(0xc3c3ff, draw(host.get("newGameButton")).getRGB(4, 12) & 0xffffff);
            // Take 1 shows 0x9696c8; New's colour is that scaled by 1.3: 0x96 * 1.3 = 195 (0xc3)
            // for red and green, and 0xc8 * 1.3 = 260, capped to 255, for blue.
            assertEquals(0x9696c8, draw(host.get("takeOneButton")).getRGB(4, 12) & 0xffffff);
            // (340, 15) lies right of the board, which ends at x 330, and above the first button
            // at y 50.
            assertEquals(0x80c0ff, host.draw().getRGB(340, 15) & 0xffffff);
            assertEquals(GRID, cell(draw(board(host)), 0));
            assertEquals(31, cellsLeft(host));
        } finally {
            // Removes the handler so it does not collect exceptions from later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    void imagesThatFailToLoadDoNotHoldUpTheStart() throws Exception {
        // open is bounded to 60 seconds; the start counts as done once the last button is showing.
        try (AppletHost host = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> AppletHost.open(
                PickFinal.class, 5, 2, "titleimage", "missing.gif", "gameimage", "missing.gif"))) {
            assertTrue(((Component) host.get("takeThreeButton")).isShowing());
        }
    }

    @Test
    void aStopAndStartKeepsTheGameGoing() throws Exception {
        try (AppletHost host = open()) {
            press(host, "takeOneButton", 28);
            // Stop and start in the middle of a game; the next press must still get the computer's
            // reply.
            host.applet.stop();
            host.applet.start();
            press(host, "takeOneButton", 24);
            // The player's Take 1 from 28 took cell 27.
            assertEquals(PLAYER, cell(draw(board(host)), 27));
        }
    }

    @Test
    void takesCrossCellsForThePlayerAndTheComputerReplies() throws Exception {
        try (AppletHost host = open()) {
            // The computer takes until a multiple of 4 is left, or three cells.
            press(host, "takeOneButton", 28);
            // Trace: 31 - 1 = 30 and the computer takes cells 29 and 28; Take 3 takes 27 to 25 and
            // the computer takes 24; Take 2 takes 23 and 22 and the computer takes 21 and 20.
            // Cells go from the highest index down.
            press(host, "takeThreeButton", 24);
            press(host, "takeTwoButton", 20);
            int[] taken = new int[31];
            // owner lists cells 20 to 30 in order, the layout traced above.
            int[] owner = {2, 2, 1, 1, 2, 1, 1, 1, 2, 2, 1};
            for (int i = 0; i < 11; i++)
                taken[20 + i] = owner[i];
            for (int i = 0; i < 20; i++)
                taken[i] = -1;
            int[] board = cells(host);
            for (int i = 0; i < 31; i++)
                assertEquals(taken[i], board[i], "cell " + i);
            BufferedImage image = draw(board(host));
            assertEquals(PLAYER, cell(image, 30));
            assertEquals(COMPUTER, cell(image, 29));
            assertEquals(PLAYER, cell(image, 22));
            assertEquals(COMPUTER, cell(image, 20));
            assertEquals(GRID, cell(image, 19));
        }
    }

    @Test
    void cellsBeyondTheMagicNumberAreBlank() throws Exception {
        try (AppletHost host = open()) {
            BufferedImage image = draw(board(host));
            // (300, 140) falls in column 7, row 3, which is cell 31, one past the last, so it
            // shows the panel; (260, 140) is cell 30.
            assertEquals(PANEL, image.getRGB(300, 140) & 0xffffff);
            assertEquals(GRID, image.getRGB(260, 140) & 0xffffff);
        }
    }

    @Test
    void takingTheLastCellWins() throws Exception {
        try (AppletHost host = open()) {
            press(host, "takeThreeButton", 25);
            for (int left = 21; left > 0; left -= 4)
                press(host, "takeOneButton", left);
            press(host, "takeOneButton", 0);
            AppletHost.waitFor(() -> "You win!".equals(AppletHost.get(board(host), "message")), 3000);
            assertTrue(AppletHost.<Boolean>get(board(host), "gameOver"));
            assertTrue(messageDrawn(host));
            assertEquals(1, overSounds(host));
        }
    }

    @Test
    void theComputerTakingTheLastCellLoses() throws Exception {
        try (AppletHost host = open()) {
            loseAGame(host);
            AppletHost.waitFor(() -> "You lose!".equals(AppletHost.get(board(host), "message")), 3000);
            int[] over = cells(host);
            // After the end a press changes no cell; press still returns because cellsLeft already
            // equals 0.
            press(host, "takeTwoButton", 0);
            assertArrayEquals(over, cells(host));
            assertTrue(messageDrawn(host));
            // over.au is played once for the end.
            assertEquals(1, overSounds(host));
        }
    }

    @Test
    void newStartsAgainAndReArmsTheEndSound() throws Exception {
        try (AppletHost host = open()) {
            loseAGame(host);
            press(host, "newGameButton", 31);
            assertFalse(AppletHost.<Boolean>get(board(host), "gameOver"));
            // Only the first 31 entries are checked, one for each cell.
            for (int c : java.util.Arrays.copyOf(cells(host), 31))
                assertEquals(-1, c);
            assertFalse(messageDrawn(host));
            assertEquals(GRID, cell(draw(board(host)), 30));
            loseAGame(host);
            // The second lost game plays over.au again, so New re-arms the end sound.
            AppletHost.waitFor(() -> overSounds(host) == 2, 3000);
        }
    }
}
