/*
 * Tests the Hangman applet through an AppletHost that each test opens fresh and closes afterwards,
 * waiting for loaded before any check. guess turns a letter into a click on its tile, and
 * guessWrong clicks untried letters that are absent from the secret word. Counting pixels of one
 * colour in a rectangle stands in for checking what was drawn: red in the gallows area, blue in
 * the word slots, white for score and messages. revealed holds 1 for a shown slot and -1 for a
 * hidden one, and letterStates holds 0 for a letter not yet tried.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class HangmanTest {
    AppletHost host;

    @BeforeEach
    void open() throws Exception {
        host = AppletHost.open(Hangman.class, 8, 29);
        AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
    }

    @AfterEach
    void close() {
        host.close();
    }

    String word() {
        return host.get("secretWord");
    }

    int score() {
        return host.<Integer>get("score");
    }

    /** Clicks the tile of letter c: 13 a row on a 28 px pitch from 20 75. */
    void guess(char c) {
        // There are 13 tiles a row at a 28 px pitch, and the click lands 12 px in from each tile's
        // corner: 'b' is index 1 and is clicked at 60, 87, while 'n' starts the second row at 32,
        // 115.
        int i = c - 'a';
        host.click(32 + i % 13 * 28, 87 + i / 13 * 28);
    }

    /** Guesses n more letters that are not in the word. */
    void guessWrong(int n) {
        // Skips letters in the word and letters already tried, so each click here is a new wrong
        // guess. The search starts again from 'a' on every call.
        for (char c = 'a'; n > 0; c++)
            if (word().indexOf(c) < 0 && host.<int[]>get("letterStates")[c - 'a'] == 0) {
                guess(c);
                n--;
            }
    }

    /** Pixels of exactly this colour inside the rectangle. */
    int count(int rgb, int x0, int y0, int x1, int y1) {
        return host.pixels(rgb, x0, y0, x1, y1);
    }

    int gallows() {
        // Red pixels in this rectangle grow with each wrong guess as another part is drawn.
        return count(0xff0000, 325, 12, 390, 64);
    }

    @Test
    void startPicksAWordFromTheFileWithEmptySlots() throws Exception {
        assertTrue(Files.readAllLines(Paths.get("src/main/web/words.txt")).contains(word()));
        // Every slot starts hidden, no letter has been tried and no part of the gallows is red.
        int[] hidden = new int[word().length()];
        Arrays.fill(hidden, -1);
        assertTrue(Arrays.equals(hidden, host.<int[]>get("revealed")));
        assertTrue(Arrays.equals(new int[26], host.<int[]>get("letterStates")));
        assertEquals(0, gallows());
        // SCORE and HISCORE in white at y 155
        assertTrue(count(0xffffff, 50, 143, 290, 158) > 20);
    }

    @Test
    void aRightLetterFillsEverySlotItIsIn() throws Exception {
        String w = word();
        char c = 'a';
        // Stops at the first letter found twice, so the score reflects two slots being filled.
        while (w.indexOf(c) == w.lastIndexOf(c)) // every word in the file has a letter twice
            c++;
        int blueBefore = count(0x0000ff, 20, 26, 330, 50);
        guess(c);
        assertEquals(1, host.<int[]>get("letterStates")[c - 'a']);
        int[] revealed = host.get("revealed");
        for (int i = 0; i < w.length(); i++)
            assertEquals(w.charAt(i) == c ? 1 : -1, revealed[i]);
        // Each filled slot is worth 100 / length in integer division: a seven-letter word gives 14
        // a slot, so 28 for two.
        assertEquals(2 * (100 / w.length()), score());
        assertEquals(score(), (int) host.<Integer>get("hiscore"));
        assertTrue(count(0x0000ff, 20, 26, 330, 50) > blueBefore); // the letter drawn in the slots
    }

    @Test
    void aWrongLetterCostsTenAndDrawsTheNextPart() throws Exception {
        int before = gallows();
        guessWrong(1);
        int one = gallows();
        guessWrong(1);
        int two = gallows();
        guessWrong(1);
        assertTrue(before < one && one < two && two < gallows());
        // Ten points come off for each wrong guess, and the hiscore stays at 0 rather than
        // following the score down.
        assertEquals(-30, score());
        assertEquals(3, (int) host.<Integer>get("wrongGuesses"));
        assertEquals(0, (int) host.<Integer>get("hiscore"));
    }

    @Test
    void theWholeWordWinsWithTheBonus() throws Exception {
        String w = word();
        for (char c = 'a'; c <= 'z'; c++)
            if (w.indexOf(c) >= 0)
                guess(c);
        AppletHost.waitFor(() -> host.<Boolean>get("gameOver"), 2000);
        // A seven-letter word gives 7 × 14 + 100 = 198, every slot plus the bonus for the win.
        assertEquals(w.length() * (100 / w.length()) + 100, score());
        assertEquals(score(), (int) host.<Integer>get("hiscore"));
        assertTrue(count(0xffffff, 0, 55, 400, 95) > 50); // "You win!"
        // Once the game is over, a wrong letter is not counted.
        guessWrong(1);
        assertEquals(0, (int) host.<Integer>get("wrongGuesses"));
    }

    @Test
    void theEighthWrongGuessLosesAndShowsTheWord() throws Exception {
        int blueBefore = count(0x0000ff, 20, 26, 330, 50);
        guessWrong(7);
        // After seven wrong guesses and 300 ms, the game must still be running.
        Thread.sleep(300);
        assertEquals(false, host.<Boolean>get("gameOver"));
        guessWrong(1);
        AppletHost.waitFor(() -> host.<Boolean>get("gameOver"), 2000);
        // The loss reveals the word, so the slots gain blue letters, at a cost of 8 × 10 = 80
        // points.
        assertTrue(count(0x0000ff, 20, 26, 330, 50) > blueBefore); // every slot's letter
        assertTrue(count(0xffffff, 0, 55, 400, 95) > 50); // "You lose!"
        assertEquals(-80, score());
    }

    @Test
    void newPicksAnotherWordAndKeepsTheHiscore() throws Exception {
        String first = word();
        // The first letter is in the word, so the score, and with it the hiscore, rises above 0.
        guess(first.charAt(0));
        int best = host.<Integer>get("hiscore");
        assertTrue(best > 0);
        guessWrong(8);
        AppletHost.waitFor(() -> host.<Boolean>get("gameOver"), 2000);
        // 325, 150 lies on the New button, the same spot the hover test uses.
        host.click(325, 150);
        assertNotEquals(first, word());
        assertEquals(false, host.<Boolean>get("gameOver"));
        assertEquals(0, score());
        assertEquals(best, (int) host.<Integer>get("hiscore"));
        // A new game clears the letters tried, so the guess that follows must be counted again.
        assertTrue(Arrays.equals(new int[26], host.<int[]>get("letterStates")));
        guess(word().charAt(0));
        assertEquals(1, host.<int[]>get("letterStates")[word().charAt(0) - 'a']);
        String second = word();
        host.applet.stop(); // the page is left and visited again
        host.applet.start();
        // Even after stop and start, New still picks a word unlike the last one.
        host.click(325, 150);
        assertNotEquals(second, word());
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesThePanelColour() throws Exception {
        host.close();
        host = AppletHost.open(Hangman.class, 8, 29, "bgimage", "missing.gif");
        AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
        try {
            // 15 × 180 = 2700 means every pixel of that 15 by 180 strip is the panel colour; the
            // timeout keeps a count that does not return from hanging the test.
            assertEquals(15 * 180, (int) assertTimeoutPreemptively(Duration.ofSeconds(10), () -> count(0xc8dcff, 0, 0, 15, 180)));
        } finally {
            host.set("backgroundImage", null); // a tiling loop that never ends throws, so close() returns
        }
    }

    @Test
    void thePointerOutlinesAnUnguessedLetterOrNewInRed() throws Exception {
        // 60, 87 is the centre of tile 'b', index 1.
        host.send(Event.MOUSE_MOVE, 60, 87, 0); // 'b'
        assertEquals(1, (int) host.<Integer>get("hoveredLetter"));
        // 48, 80 lies on the left edge of tile 'b', where the red outline is drawn.
        assertEquals(0xff0000, host.draw().getRGB(48, 80) & 0xffffff);
        guess('b');
        host.send(Event.MOUSE_MOVE, 325, 150, 0);
        host.send(Event.MOUSE_MOVE, 60, 87, 0);
        // A letter already tried is not outlined, so hoveredLetter reads -1.
        assertEquals(-1, (int) host.<Integer>get("hoveredLetter"));
        host.send(Event.MOUSE_MOVE, 325, 150, 0);
        // The New button has its own hover flag and its own red outline.
        assertEquals(1, (int) host.<Integer>get("newHover"));
        assertEquals(0xff0000, host.draw().getRGB(325, 140) & 0xffffff);
    }
}
