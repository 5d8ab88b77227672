/*
 * Checks the LaserEyes applet through an AppletHost opened fresh inside each test. In this game a
 * click fires lasers from two eyes, a bug is shot after its set number of clicks, and a bug
 * reaching an eye costs health. Because open sets a frame delay of 600000 ms, the game steps only
 * when a test calls draw, so movement and health advance frame by frame in the order the test
 * asks. press hovers a button and lets the event queue settle before clicking, zap aims at the
 * current bug from its fields, and playUntilHealth draws frames until health drops to a target.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class LaserEyesTest {
    /**
     * Colours read back from drawn frames: the background, sprite 0, and white, used for eye
     * whites and text.
     */
    static final int BG = 0x006000, SPRITE0 = 0xc08000, WHITE = 0xffffff;
    /** One sprite that stands still at (40, 200), three clicks to zap. */
    static final String[] STILL = { "total", "1" };
    /** One sprite that starts on the left eye and crosses the applet in 8 frames, one click to zap. */
    static final String[] FLY = { "total", "1", "sprite0", "LaserEyes_s1.gif|140 90|40 0|0|1" };

    /** The frame delay is long, so the game only advances when a test draws a frame. */
    static AppletHost open(String... overrides) throws Exception {
        // Name, value pairs: delay 600000 comes first and the overrides follow it.
        String[] all = new String[overrides.length + 2];
        all[0] = "delay";
        all[1] = "600000";
        System.arraycopy(overrides, 0, all, 2, overrides.length);
        AppletHost host = AppletHost.open(LaserEyes.class, 10, 20, all);
        AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
        // Waiting 300 ms lets the first frame run before the test reads anything.
        Thread.sleep(300); // the run loop's first frame
        return host;
    }

    static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    /** Hovers a button, lets the repaint that asks for run, then presses it. */
    static void press(AppletHost host, int x, int y) throws Exception {
        host.send(Event.MOUSE_MOVE, x, y, 0);
        // invokeAndWait returns only after the empty task has run on the event thread, so events
        // queued before it, among them the repaint the hover asks for, have been dispatched.
        EventQueue.invokeAndWait(() -> { });
        host.send(Event.MOUSE_DOWN, x, y, 0);
        // Moving to 300, 200 leaves the button, so later frames do not see it hovered.
        host.send(Event.MOUSE_MOVE, 300, 200, 0);
    }

    static void newGame(AppletHost host) throws Exception {
        press(host, 45, 280);
    }

    /** Clicks the middle of the (30x30) bug where it is now. */
    static void zap(AppletHost host) {
        // currentSprite indexes the sprites array, and x and y are read from that sprite's own
        // fields.
        Object sprite = ((Object[]) host.get("sprites"))[host.<Integer>get("currentSprite")];
        host.click(AppletHost.<Integer>get(sprite, "x") + 15, AppletHost.<Integer>get(sprite, "y") + 15);
    }

    /** Draws frames until health is down to the given value. */
    static void playUntilHealth(AppletHost host, int health) {
        // Draws at most 200 frames; the assertion fails if health skips past the target or never
        // gets there.
        for (int i = 0; i < 200 && host.<Integer>get("health") > health; i++)
            host.draw();
        assertEquals(health, (int) host.<Integer>get("health"));
    }

    static boolean overTextDrawn(BufferedImage image) {
        // Scans x 100 to 299 and y 140 to 167 for any white pixel, the band checked for the
        // game-over text.
        for (int x = 100; x < 300; x++)
            for (int y = 140; y < 168; y++)
                if (rgb(image, x, y) == WHITE)
                    return true;
        return false;
    }

    @Test
    void newStartsAGame() throws Exception {
        try (AppletHost host = open(STILL)) {
            // Before New the game counts as over, and no bug is drawn at its spot.
            assertTrue(host.<Boolean>get("gameOver"));
            assertEquals(BG, rgb(host.draw(), 55, 215));
            host.send(Event.MOUSE_MOVE, 45, 280, 0);
            // Hovering New outlines it in red.
            assertEquals(0xff0000, rgb(host.draw(), 45, 270));
            host.click(45, 280);
            assertFalse(host.<Boolean>get("gameOver"));
            assertEquals(10, (int) host.<Integer>get("health"));
            // New sets full health of 10 and retryFlag 1.
            assertEquals(1, (int) host.<Integer>get("retryFlag"));
            AppletHost.waitFor(() -> rgb(host.draw(), 55, 215) == SPRITE0, 3000);
        }
    }

    @Test
    void pupilsFollowTheMouseOrElseTheBug() throws Exception {
        try (AppletHost host = open(STILL)) {
            host.send(Event.MOUSE_MOVE, 390, 100, 0);
            BufferedImage image = host.draw();
            // With the mouse far right, each pupil sits at the right of its eye: black at 179 on
            // row 100, white at 161.
            assertEquals(179, (int) host.<Integer>get("laserXLeft"));
            assertEquals(239, (int) host.<Integer>get("laserXRight"));
            assertEquals(0, rgb(image, 179, 100));
            assertEquals(WHITE, rgb(image, 161, 100));
            host.send(Event.MOUSE_MOVE, 0, 100, 0);
            image = host.draw();
            // With the mouse far left, the two colours swap places.
            assertEquals(0, rgb(image, 161, 100));
            assertEquals(WHITE, rgb(image, 179, 100));
            // Once the mouse leaves, the pupils aim at the bug instead.
            host.send(Event.MOUSE_EXIT, 0, 100, 0);
            host.draw();
            // The bug sits below and left of both eyes.
            assertTrue(host.<Integer>get("laserYLeft") > 100 && host.<Integer>get("laserXLeft") < 170);
        }
    }

    @Test
    void aClickFiresBothLasersForOneFrame() throws Exception {
        try (AppletHost host = open(STILL)) {
            host.click(300, 200);
            // The laser sound plays at the click, before any frame is drawn.
            assertTrue(host.played.get(0).endsWith("laser.au"));
            BufferedImage image = host.draw();
            assertEquals(0xff0000, rgb(image, 300, 200));
            // Row 150 crosses both lines, from the click to the pupils (177,105) and (235,107).
            String row = "";
            for (int x = 200; x < 300; x++)
                row += rgb(image, x, 150) == 0xff0000 ? "r" : ".";
            // The line to (177, 105) crosses row 150 at about 300 − 123 × 50/95 ≈ 235, and the
            // line to (235, 107) at about 300 − 65 × 50/93 ≈ 265, so the string from x 200 reads
            // about 35 dots, r, 29 dots, r.
            assertTrue(row.matches("\\.{30,40}r{1,2}\\.{25,35}r{1,2}\\.*"), row);
            // The next frame no longer draws the lasers.
            assertEquals(BG, rgb(host.draw(), 300, 200));
        }
    }

    @Test
    void aBugClickedItsNumberOfTimesIsShot() throws Exception {
        try (AppletHost host = open(STILL)) {
            newGame(host);
            // Two of the three clicks leave the streak at 0.
            host.click(55, 215);
            host.click(55, 215);
            host.draw();
            assertEquals(0, (int) host.<Integer>get("streak"));
            host.click(55, 215);
            // Every click on the bug plays bug.au, three times in all.
            assertEquals(3, host.played.stream().filter(s -> s.endsWith("bug.au")).count());
            host.draw();
            // The shot counts once the next frame is drawn.
            assertEquals(1, (int) host.<Integer>get("streak"));
            assertEquals(1, (int) host.<Integer>get("bestStreak"));
            // The bug comes back with its clicks renewed; New clears the score, not the best.
            assertEquals(0, (int) AppletHost.<Integer>get(((Object[]) host.get("sprites"))[0], "hits"));
            newGame(host);
            assertEquals(0, (int) host.<Integer>get("streak"));
            assertEquals(1, (int) host.<Integer>get("bestStreak"));
        }
    }

    @Test
    void aBugAtAnEyeCostsOneHealthAPass() throws Exception {
        try (AppletHost host = open(FLY)) {
            BufferedImage before = host.draw();
            newGame(host);
            // The bug's pass brings health to 9 and plays hit.au last.
            playUntilHealth(host, 9);
            assertTrue(host.played.get(host.played.size() - 1).endsWith("hit.au"));
            assertEquals(WHITE, rgb(before, 375, 284));
            // Two frames later the bug is on the right eye too: still one point for the pass.
            host.draw();
            BufferedImage after = host.draw();
            // Two more frames still leave health at 9.
            assertEquals(9, (int) host.<Integer>get("health"));
            assertEquals(0xffffc8, rgb(after, 230, 88));
            assertNotEquals(WHITE, rgb(after, 375, 284));
            assertEquals(WHITE, rgb(after, 371, 284));
        }
    }

    @Test
    void healthGoneEndsTheGameWithOneRetry() throws Exception {
        try (AppletHost host = open(FLY)) {
            newGame(host);
            // One zap gives the streak of 1 that the retry later keeps.
            zap(host);
            playUntilHealth(host, 0);
            assertTrue(host.<Boolean>get("gameOver"));
            // Health at 0 ends the game and draws the over text.
            assertTrue(overTextDrawn(host.draw()));
            host.send(Event.MOUSE_MOVE, 200, 180, 0);
            // hoveredButton 1 is the retry button at 200, 180.
            assertEquals(1, (int) host.<Integer>get("hoveredButton"));
            press(host, 200, 180);
            assertFalse(host.<Boolean>get("gameOver"));
            // Retry restores health to 10, keeps the streak and removes the over text.
            assertEquals(10, (int) host.<Integer>get("health"));
            assertEquals(1, (int) host.<Integer>get("streak"));
            assertFalse(overTextDrawn(host.draw()));
            playUntilHealth(host, 0);
            host.send(Event.MOUSE_MOVE, 200, 180, 0);
            // After the second loss no retry is offered, so hovering the same spot finds no
            // button.
            assertEquals(-1, (int) host.<Integer>get("hoveredButton"));
        }
    }

    @Test
    void aGameEndedWithAScoreOpensTheLink() throws Exception {
        // The list also holds delay 200 after the FLY pairs, while open still puts delay 600000 in
        // front.
        String[] linked = { FLY[0], FLY[1], FLY[2], FLY[3], "linkto", "over.html|_top", "delay", "200" };
        try (AppletHost host = open(linked)) {
            newGame(host);
            playUntilHealth(host, 0);
            // Waits 500 ms so that a link, if one were opened, would have arrived.
            Thread.sleep(500);
            // No score, no link.
            assertTrue(host.documents.isEmpty());
        }
        try (AppletHost host = open(linked)) {
            newGame(host);
            // Zapping the bug once scores, so the later loss opens over.html.
            zap(host);
            playUntilHealth(host, 0);
            AppletHost.waitFor(() -> !host.documents.isEmpty(), 2000);
            assertTrue(host.documents.get(0).endsWith("/over.html"));
            // The game stays over, and the link is opened once.
            Thread.sleep(600);
            assertTrue(host.<Boolean>get("gameOver"));
            assertTrue(overTextDrawn(host.draw()));
            assertEquals(1, host.documents.size());
        }
    }

    @Test
    void aRestartShowsTheGameAgain() throws Exception {
        try (AppletHost host = open(STILL)) {
            newGame(host);
            // Stop and start, then wait for loaded again.
            host.applet.stop();
            host.applet.start();
            AppletHost.waitFor(() -> host.<Boolean>get("loaded"), 10000);
            host.send(Event.MOUSE_MOVE, 390, 100, 0);
            BufferedImage image = host.draw();
            // The bug and the background are drawn again, and the game is still running.
            assertEquals(SPRITE0, rgb(image, 55, 215));
            assertEquals(BG, rgb(image, 100, 50));
            // After the restart the pupil follows the new mouse position.
            assertEquals(0, rgb(image, 179, 100));
            assertFalse(host.<Boolean>get("gameOver"));
        }
    }

    @Test
    void missingImagesAndAPlainNoneLinkStillStart() throws Exception {
        // A background and a second sprite both given as missing.gif, together with linkto none,
        // still let the game load.
        try (AppletHost host = open("image", "missing.gif", "sprite1", "missing.gif|0 90|8 0|0|2", "linkto", "none")) {
            // The panel colour fills the tag size in place of the background.
            assertEquals(0x000040, rgb(host.draw(), 100, 50));
        }
    }
}
