/*
 * Exercises the Sudoku applet through AppletHost. open() stores the host in the field and waits
 * for loadedSprites. Each test then hovers cells and types keys, which go to the hovered cell,
 * before reading matriz, curGameId, gameState and messageStr. Boards come from the board file, two
 * games by default, with givens stored positive and the player's digits negative. A solved grid
 * either loads the next game or, with autoflag 0, locks until reset. Pixel checks go through
 * draw() and wait for the colour the paint should produce.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class SudokuTest {
    AppletHost host;

    @AfterEach
    void close() {
        host.close();
    }

    AppletHost open(String... overrides) throws Exception {
        host = AppletHost.open(Sudoku.class, 10, 20, overrides);
        AppletHost.waitFor(() -> host.<Boolean>get("loadedSprites"), 10000);
        return host;
    }

    int at(int r, int c) {
        // Row r, column c of the board: positive for a given, negative for a typed digit, 0 for
        // empty.
        return ((int[][]) host.get("matriz"))[r][c];
    }

    /** Hovers cell (r, c) of the 9x9 grid of 30x30 cells at 20,75 and types key there. */
    void type(int r, int c, char key) {
        // Cell centre: 20 + 15 + 30c across and 75 + 15 + 30r down, so the key press lands in that
        // cell.
        host.send(Event.MOUSE_MOVE, 35 + 30 * c, 90 + 30 * r, 0);
        host.send(Event.KEY_PRESS, 0, 0, key);
    }

    void reset() {
        // Position of the reset control.
        host.click(45, 17);
    }

    /** Waits until pixel (x, y) of what paint draws has colour rgb. */
    void waitPixel(int x, int y, int rgb) throws InterruptedException {
        AppletHost.waitFor(() -> (host.draw().getRGB(x, y) & 0xffffff) == rgb, 3000);
    }

    boolean drawn(int x0, int y0, int x1, int y1, int rgb) {
        return host.pixels(rgb, x0, y0, x1, y1) > 0;
    }

    @Test
    void gameBeginidComesFromTheBoardFileAndItsGivensStay() throws Exception {
        // beginid counts from 1, so 2 selects game id 1 of the file's 2.
        open("beginid", "2");
        assertEquals(1, (int) host.<Integer>get("curGameId"));
        assertEquals(2, (int) host.<Integer>get("totalGames"));
        assertEquals(5, at(0, 4));
        assertEquals(0, at(8, 8));
        // Typing on givens does nothing: a digit on (0,0) and a non-digit on (0,4) leave both as
        // they were.
        type(0, 0, '5');
        type(0, 4, 'x');
        assertEquals(1, at(0, 0));
        assertEquals(5, at(0, 4));
    }

    @Test
    void hoverFramesTheCellInRedUntilTheMouseLeaves() throws Exception {
        open();
        // 65,120 is row 1, column 1, from (65 - 20) / 30 and (120 - 75) / 30; x 79 is that cell's
        // right edge.
        host.send(Event.MOUSE_MOVE, 65, 120, 0);
        assertEquals(1, (int) host.<Integer>get("row"));
        assertEquals(1, (int) host.<Integer>get("col"));
        waitPixel(79, 120, 0xff0000);
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
        assertEquals(-1, (int) host.<Integer>get("row"));
        // The frame returns to the grid's background colour once the hover is gone.
        waitPixel(79, 120, 0xe6e6ff);
    }

    @Test
    void aTypedDigitGoesInTheHoveredCellAndAnotherKeyClearsIt() throws Exception {
        open();
        type(0, 4, '5');
        // Game 0 has (0,4) empty, and the typed 5 is stored as -5.
        assertEquals(-5, at(0, 4));
        host.send(Event.MOUSE_MOVE, 300, 300, 0);
        // With the pointer away, the typed digit is drawn in green in its cell, x 140 to 170 and y
        // 75 to 105.
        AppletHost.waitFor(() -> drawn(140, 75, 170, 105, 0x008000), 3000);
        type(0, 4, 'x');
        assertEquals(0, at(0, 4));
        host.send(Event.MOUSE_EXIT, 0, 0, 0);
        // With no hovered cell, a key changes nothing.
        host.send(Event.KEY_PRESS, 0, 0, '5');
        assertEquals(0, at(0, 4));
    }

    @Test
    void aRepeatedDigitIsRefusedWithItsMessage() throws Exception {
        open();
        // Repeats in a row, a column and a 3x3 block are each refused with their own message, and
        // the cell stays empty.
        type(4, 4, '1');
        assertEquals("Duplicate Number in this Row", host.get("messageStr"));
        type(4, 0, '9');
        assertEquals("Duplicate Number in this Column", host.get("messageStr"));
        type(4, 4, '5');
        assertEquals("Duplicate Number in this 3x3 Cell", host.get("messageStr"));
        assertEquals(0, at(4, 4));
        assertEquals(0, at(4, 0));
        // The message is drawn as white text above the grid.
        AppletHost.waitFor(() -> drawn(20, 35, 290, 75, 0xffffff), 3000);
        type(4, 4, '9');
        assertEquals(-9, at(4, 4));
        // An accepted digit clears the message.
        assertEquals("", host.get("messageStr"));
    }

    @Test
    void aSolvedGridLoadsTheNextGameAndWrapsToTheFirst() throws Exception {
        open();
        // These three digits complete game 0. With autoflag on by default, game 1 loads, where
        // (0,4) is the given 5 and (8,8) is still empty.
        type(0, 4, '5');
        type(4, 0, '5');
        type(4, 4, '9');
        assertEquals(1, (int) host.<Integer>get("curGameId"));
        assertEquals(0, (int) host.<Integer>get("gameState"));
        assertEquals(0, at(8, 8));
        assertEquals(5, at(0, 4));
        // The 8 completes game 1, and the next game wraps to game 0, where (0,4) is empty.
        type(8, 8, '8');
        assertEquals(0, (int) host.<Integer>get("curGameId"));
        assertEquals(0, at(0, 4));
    }

    @Test
    void withoutAutoflagASolvedGridShowsWinTextAndLocksUntilReset() throws Exception {
        open("autoflag", "0", "beginid", "2");
        // Game 1's one empty cell completes it. gameState 2 keeps the game on screen with white
        // win text.
        type(8, 8, '8');
        assertEquals(2, (int) host.<Integer>get("gameState"));
        assertEquals(1, (int) host.<Integer>get("curGameId"));
        AppletHost.waitFor(() -> drawn(20, 165, 290, 190, 0xffffff), 3000);
        // Keys are ignored once the game is won, and only reset reopens it.
        type(8, 8, 'x');
        assertEquals(-8, at(8, 8));
        reset();
        assertEquals(0, (int) host.<Integer>get("gameState"));
        assertEquals(0, at(8, 8));
    }

    @Test
    void resetTurnsRedOnHoverAndReloadsTheCurrentGame() throws Exception {
        open();
        type(0, 4, '5');
        assertEquals(-5, at(0, 4));
        host.send(Event.MOUSE_MOVE, 45, 17, 0);
        // 20,17 turns red while the pointer is over reset.
        waitPixel(20, 17, 0xff0000);
        reset();
        assertEquals(0, (int) host.<Integer>get("curGameId"));
        assertEquals(0, at(0, 4));
    }

    @Test
    void aBeginidPastTheLastGameFallsBackToTheFirst() throws Exception {
        // 3 is beyond the two games, so game 0 is loaded.
        open("beginid", "3");
        assertEquals(0, (int) host.<Integer>get("curGameId"));
        assertEquals(1, at(0, 0));
        assertEquals(0, at(0, 4));
    }

    @Test
    void aGameFileEndingOnAGameRowLoadsItsGames() throws Exception {
        Path file = Files.createTempFile("games", ".txt");
        file.toFile().deleteOnExit();
        // The default board file is read relative to the working directory. Trimming and adding
        // one newline leaves the last line a game row with nothing after it.
        String games = new String(Files.readAllBytes(Paths.get("src/main/web/games.txt")), "UTF-8");
        Files.write(file, (games.trim() + "\n").getBytes("UTF-8"));
        open("board", file.toUri().toString(), "beginid", "2");
        assertEquals(2, (int) host.<Integer>get("totalGames"));
        assertEquals(5, at(0, 4));
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        open("bgimage", "missing.gif");
        // Waits until off_graphics is set before drawing.
        AppletHost.waitFor(() -> host.get("off_graphics") != null, 3000);
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertEquals(0xe6e6ff, host.draw().getRGB(5, 50) & 0xffffff));
        } finally {
            host.set("bg", null);  // ends a paint that spins on the failed image
        }
    }
}
