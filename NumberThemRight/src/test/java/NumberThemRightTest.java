/*
 * Drives the NumberThemRight applet inside an AppletHost and checks its history list, sounds,
 * timer, end state and drawn pixels after simulated guesses and button presses. Each test first
 * calls open, which can patch lines of a temporary copy of the data file and pass that copy's URI
 * as the NumberThemRightFile parameter, then waits for resourcesLoaded. After every test, close
 * shuts the host down. The helpers read and write the applet's private fields by name through
 * host.get and host.set, so renaming a field such as answerDigits or historyList breaks these
 * tests. The answer is read from the applet, so guesses can be built from it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Event;
import java.awt.List;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class NumberThemRightTest {
    /**
     * Set by open and closed by close after each test, so every test must call open first or close
     * throws a NullPointerException.
     */
    AppletHost host;

    /** Opens the applet; line, text pairs replace lines (1-based) of a copy of the data file. */
    void open(Object... lines) throws Exception {
        // With no replacements no parameters are passed, so the applet reads its data file the way
        // it does without a NumberThemRightFile parameter.
        String[] params = {};
        if (lines.length > 0) {
            // The relative path resolves against the working directory, so the tests must run from
            // the NumberThemRight project directory.
            java.util.List<String> data = Files.readAllLines(Paths.get("src/main/web/ntr.txt"));
            // Arguments alternate Integer line number and String text, and the 1-based number is
            // shifted to a list index: open(4, "missing.gif") sets data index 3. Arguments in the
            // wrong order fail with a ClassCastException.
            for (int i = 0; i < lines.length; i += 2)
                data.set((Integer) lines[i] - 1, (String) lines[i + 1]);
            Path copy = Files.createTempFile("ntr", ".txt");
            // The copy is removed when the JVM exits, not when the test ends.
            copy.toFile().deleteOnExit();
            Files.write(copy, data);
            params = new String[] {"NumberThemRightFile", copy.toUri().toString()};
        }
        host = AppletHost.open(NumberThemRight.class, 8, 14, params);
        // Tests must not read fields before loading has finished, so this blocks until the applet
        // sets resourcesLoaded or the 10000 limit passes.
        AppletHost.waitFor(() -> host.<Boolean>get("resourcesLoaded"), 10000);
    }

    @AfterEach
    void close() {
        host.close();
    }

    void press(String button) {
        // The button is found by field name, so press("reset") reads resetButton.
        Button b = host.get(button + "Button");
        // The ACTION_EVENT carries the button's label as its argument and goes straight to
        // handleEvent, bypassing the AWT event queue, so its effects are visible as soon as press
        // returns.
        host.applet.handleEvent(new Event(b, Event.ACTION_EVENT, b.getLabel()));
    }

    /** Picks the digits in the choice boxes and presses Guess. */
    void guess(int... digits) {
        Choice[] choices = host.get("digitChoices");
        // select(int) picks by index; the items are "0" to "9" in order, so index and digit agree.
        // With fewer digits than boxes, the remaining boxes keep their selection.
        for (int i = 0; i < digits.length; i++)
            choices[i].select(digits[i]);
        press("guess");
    }

    int[] answer() {
        // A copy, so the snapshot a test holds does not change when the applet later sets up a new
        // answer in the same array.
        return host.<int[]>get("answerDigits").clone();
    }

    String[] history() {
        return host.<List>get("historyList").getItems();
    }

    String last() {
        String[] items = history();
        // The history always starts with the two rule lines, so it is never empty here.
        return items[items.length - 1];
    }

    /** A digit that is not in the answer. */
    int absent() {
        // Tries 0, 1, 2, ... until one is not in the answer; four distinct digits leave at least
        // six absent ones, so the loop ends by 4. For an answer of 0, 1, 3, 5 it returns 2.
        int d = 0;
        while (contains(answer(), d))
            d++;
        return d;
    }

    static boolean contains(int[] a, int d) {
        for (int x : a)
            if (x == d)
                return true;
        return false;
    }

    boolean redMessageDrawn() {
        // True when host.pixels finds at least one pixel of pure red 0xff0000 in the given area,
        // which is how the end-of-game message is detected.
        return host.pixels(0xff0000, 0, 85, 400, 115) > 0;
    }

    @Test
    void startShowsTheRulesAndDigitChoicesForAnAnswerOfDistinctDigits() throws Exception {
        open();
        assertArrayEquals(new String[] {"RULE: 'A' - both digit and order right",
            "RULE: 'B' - right digit but wrong order"}, history());
        Choice[] choices = host.get("digitChoices");
        assertEquals(4, choices.length);
        assertEquals(10, choices[3].getItemCount());
        assertEquals("9", choices[3].getItem(9));
        int[] a = answer();
        for (int i = 0; i < 4; i++)
            for (int j = i + 1; j < 4; j++)
                assertTrue(a[i] != a[j]);
        // A non-zero startTime shows the clock has started.
        assertTrue(host.<Long>get("startTime") > 0);
    }

    @Test
    void guessAddsItsPlaceAndDigitCountsToTheHistory() throws Exception {
        open();
        int[] a = answer();
        // a[0] is in its place (1 A), a[2] and a[1] are swapped (2 B) and the absent digit counts
        // for neither, so the line reads "1 A 2 B".
        guess(a[0], a[2], a[1], absent());
        assertEquals("(1) " + a[0] + a[2] + a[1] + absent() + ": 1 A 2 B", last());
        assertTrue(host.played.get(0).endsWith("/wrong.au"));
        assertEquals(0, (int) host.<Integer>get("endState"));
    }

    @Test
    void duplicateDigitsAreRefusedAndNotCounted() throws Exception {
        open();
        // The duplicate guess plays exactly one sound and leaves guessCount at 0.
        guess(1, 1, 2, 3);
        assertEquals("ERROR - duplicate digits!", last());
        assertEquals(1, host.played.size());
        assertEquals(0, (int) host.<Integer>get("guessCount"));
    }

    @Test
    void allDigitsInPlaceWinsAndKeepsTheFewestGuesses() throws Exception {
        open();
        int[] a = answer();
        // Swapping the first two digits gives 2 A 2 B on guess 1; the exact guess then wins on
        // guess 2, which is history()[3], after the two rule lines and the first guess.
        guess(a[1], a[0], a[2], a[3]);
        guess(a);
        assertEquals("(2) " + a[0] + a[1] + a[2] + a[3] + ": 4 A 0 B", history()[3]);
        assertEquals("You win!", last());
        assertTrue(host.played.get(1).endsWith("/win.au"));
        assertEquals(1, (int) host.<Integer>get("endState"));
        assertEquals(2, (int) host.<Integer>get("bestGuessCount"));
        assertTrue(redMessageDrawn());
        // Winning in one guess lowers bestGuessCount to 1; a later two-guess win leaves it at 1,
        // so only a smaller count replaces the best.
        press("reset");
        guess(answer());
        assertEquals(1, (int) host.<Integer>get("bestGuessCount"));
        press("reset");
        int[] b = answer();
        guess(b[1], b[0], b[2], b[3]);
        guess(b);
        assertEquals(1, (int) host.<Integer>get("bestGuessCount"));
    }

    @Test
    void answerShowsTheNumberAndTheNextGuessStartsAnotherGame() throws Exception {
        open();
        int[] a = answer();
        guess(a[1], a[0], a[2], a[3]);
        press("answer");
        assertEquals("" + a[0] + a[1] + a[2] + a[3] + " is the correct answer.", last());
        // A startTime of 0 means the clock is stopped once the answer has been shown.
        assertEquals(0L, (long) host.<Long>get("startTime"));
        guess(1, 2, 3, 4);
        // Three items: the two rule lines plus the new guess, which is numbered (1) again.
        assertEquals(3, history().length);
        assertTrue(last().startsWith("(1) 1234: "));
        assertTrue(host.<Long>get("startTime") > 0);
    }

    @Test
    void resetClearsTheHistoryAndRestartsTheTimer() throws Exception {
        open();
        guess(1, 2, 3, 4);
        // Waiting until one second has elapsed makes the startTime set by reset strictly later
        // than before.
        AppletHost.waitFor(() -> "00:00:01".equals(host.get("elapsedText")), 3000);
        long before = host.<Long>get("startTime");
        press("reset");
        assertEquals(2, history().length);
        assertEquals(0, (int) host.<Integer>get("guessCount"));
        assertTrue(host.<Long>get("startTime") > before);
        AppletHost.waitFor(() -> "00:00:00".equals(host.get("elapsedText")), 1000);
    }

    @Test
    void passingTheTimeLimitShowsTheTimeUpMessage() throws Exception {
        open();
        // Five minutes from the data file: start the clock 301 s back rather than wait it out.
        host.set("startTime", System.currentTimeMillis() - 301000);
        // endState 2 is the time-up state, and startTime drops to 0.
        AppletHost.waitFor(() -> host.<Integer>get("endState") == 2, 2000);
        assertEquals("Time is up!", last());
        assertEquals("00:05:01", host.get("elapsedText"));
        assertEquals(0L, (long) host.<Long>get("startTime"));
        assertTrue(redMessageDrawn());
        // With the unpatched data file, time-up opens no document.
        assertTrue(host.documents.isEmpty());
        guess(1, 2, 3, 4); // starts another game, which can end again
        assertEquals(0, (int) host.<Integer>get("endState"));
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesTheBackgroundColour() throws Exception {
        open(4, "missing.gif");
        try {
            // 12 * 120 = 1440 pixels of 0xdce6ff are expected in the counted area; the preemptive
            // timeout fails the test instead of letting a paint that never ends hang it.
            assertEquals(12 * 120, (int) assertTimeoutPreemptively(Duration.ofSeconds(10), () -> host.pixels(0xdce6ff, 3, 30, 15, 150)));
        } finally {
            host.set("backgroundImage", null); // a tiling loop that never ends throws, so close() returns
        }
    }

    @Test
    void winAndTimeUpOpenTheirUrls() throws Exception {
        open(13, "You win! | won.html | _self", 14, "Time is up! | lost.html | _self");
        guess(answer());
        AppletHost.waitFor(() -> host.documents.size() == 1, 2000);
        assertTrue(host.documents.get(0).endsWith("/won.html"));
        // Once the win link has been opened, endState is back at 0 instead of staying in the win
        // state.
        assertEquals(0, (int) host.<Integer>get("endState"));
        press("reset");
        host.set("startTime", System.currentTimeMillis() - 301000);
        AppletHost.waitFor(() -> host.documents.size() == 2, 2000);
        assertTrue(host.documents.get(1).endsWith("/lost.html"));
        assertEquals("Time is up!", last());
        assertEquals(0, (int) host.<Integer>get("endState"));
    }
}
