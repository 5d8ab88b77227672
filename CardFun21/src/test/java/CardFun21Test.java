/*
 * Drives the 21 card applet through a test host with four players: three computer hands and the
 * user's fourth, each with a hand vector, a hand value and money. Buttons are pressed by clicking
 * fixed points. The nextRound helper stacks the deck's shuffle array and rewinds its position
 * before Continue, so a round is dealt from known ranks. Tests then check hand sizes and values,
 * payouts, button states, the reveal flag and pixels sampled from a fresh drawing.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import testhost.AppletHost;

class CardFun21Test {
    /**
     * Indices into buttonEnabled and into the button row, which press spaces 60 pixels apart from
     * left to right.
     */
    static final int CARD = 0, STAND = 1, BET = 2, CONTINUE = 3, NEW = 4;
    /**
     * The colour the tests expect at a card's sample point, for hidden and shown cards alike.
     */
    static final int FACE = 0xffffff;

    static AppletHost open(String... overrides) throws Exception {
        AppletHost host = AppletHost.open(CardFun21.class, 10, 2, overrides);
        AppletHost.waitFor(() -> host.<Boolean>get("imagesLoaded"), 10000);
        return host;
    }

    static void press(AppletHost host, int button) {
        // For example, BET (2) is clicked at (252, 295).
        host.click(132 + 60 * button, 295);
    }

    static Vector<?> hand(AppletHost host, int player) {
        // Players 1-3 are the computer hands and 4 is the user's, read from the fields hand1 to
        // hand4.
        return host.get("hand" + player);
    }

    static int value(AppletHost host, int player) {
        // handValues is zero-based, so player p is stored at p - 1.
        return host.<int[]>get("handValues")[player - 1];
    }

    static int[] money(AppletHost host) {
        // A clone, so later changes to the array cannot alter a saved snapshot.
        return host.<int[]>get("playerMoney").clone();
    }

    static boolean revealed(AppletHost host) {
        return host.<Boolean>get("roundRevealed");
    }

    /** Colour of the card drawn in a player's row at a slot. */
    static int cardAt(AppletHost host, int player, int slot) {
        // Draws afresh and samples one pixel. Slots step 34 pixels right and players 50 pixels
        // down; for example, player 4 slot 1 is at (179, 225).
        return host.draw().getRGB(145 + 34 * slot, 25 + 50 * player) & 0xffffff;
    }

    /**
     * Ends the round (Stand) if it is open, stacks the deck with cards of these ranks (1 ace .. 13
     * king) and deals the next round with Continue, as a player would after a round.
     */
    static void nextRound(AppletHost host, int... ranks) {
        // An open round is ended with Stand first, because Continue is disabled while a round is
        // open, as the button-state checks show.
        if (!revealed(host))
            press(host, STAND);
        Object deck = host.get("deck");
        // The deck's own shuffle array is written in place, so the deck deals the stacked order.
        int[] order = AppletHost.get(deck, "deckShuffle");
        boolean[] used = new boolean[52];
        int[] suit = new int[13];
        for (int i = 0; i < ranks.length; i++) {
            // The card id is rank - 1 + 13 * suit, where suit counts earlier uses of that rank.
            // Ranks 10, 5, 10 give ids 9, 4 and 22. A rank may appear at most four times, since a
            // fifth would give an id past 51.
            order[i] = ranks[i] - 1 + 13 * suit[ranks[i] - 1]++;
            used[order[i]] = true;
        }
        // The unused ids fill the rest in ascending order, so the array stays a permutation of
        // 0-51.
        for (int id = 0, i = ranks.length; id < 52; id++)
            if (!used[id])
                order[i++] = id;
        // Rewinding to position 0 makes Continue deal from the first stacked card.
        AppletHost.set(deck, "posIdx", 0);
        press(host, CONTINUE);
    }

    @Test
    void aRoundIsDealtWithComputerCardsFaceDown() throws Exception {
        try (AppletHost host = open()) {
            for (int p = 1; p <= 3; p++) {
                // Each computer hand is dealt to a value of at least 15, with at least two cards.
                assertTrue(value(host, p) >= 15, "hand " + p);
                assertTrue(hand(host, p).size() >= 2, "hand " + p);
                assertEquals(FACE, cardAt(host, p, 0));
            }
            assertEquals(2, hand(host, 4).size());
            assertEquals(FACE, cardAt(host, 4, 0));
            assertEquals(FACE, cardAt(host, 4, 1));
            assertFalse(revealed(host));
        }
    }

    @Test
    void continueDealsEachComputerHandUpToFifteen() throws Exception {
        try (AppletHost host = open()) {
            // +Bet raises the bet to 20, and Stand settles that round before the stacked one is
            // dealt.
            press(host, BET);
            press(host, STAND);
            int[] after = money(host);
            // Ann 10 5, Bob K 2 3, Cy A 6 (ace as 11), you 9 9.
            nextRound(host, 10, 5, 13, 2, 3, 1, 6, 9, 9);
            // Cards go to each hand in turn, player 1 first, until the hand reaches 15. Bob's K
            // and 2 make 12, so Bob also takes the 3.
            assertEquals(2, hand(host, 1).size());
            assertEquals(3, hand(host, 2).size());
            assertEquals(2, hand(host, 3).size());
            assertEquals(2, hand(host, 4).size());
            assertEquals(15, value(host, 2));
            assertEquals(17, value(host, 3));
            assertEquals(18, value(host, 4));
            // Continue alone moves no money, and the bet is back at 10 after the raised round.
            assertArrayEquals(after, money(host));
            assertEquals(10, (int) host.<Integer>get("currentBet"));
            // A dealt 21 hides +Card.
            assertArrayEquals(new int[] {value(host, 4) == 21 ? 0 : 1, 1, 1, 0, 0},
                              host.<int[]>get("buttonEnabled"));
            assertFalse(revealed(host));
        }
    }

    @Test
    void plusCardAddsACardAndTwentyOneHidesIt() throws Exception {
        try (AppletHost host = open()) {
            // Computer hands 10 5, 10 6, 10 7; you 2 3, then K and 6.
            nextRound(host, 10, 5, 10, 6, 10, 7, 2, 3, 13, 6);
            // The K lifts 2 + 3 to 15, still below 21, so +Card stays enabled. The 6 then makes
            // 21.
            press(host, CARD);
            assertEquals(3, hand(host, 4).size());
            assertEquals(15, value(host, 4));
            assertEquals(1, host.<int[]>get("buttonEnabled")[CARD]);
            press(host, CARD);
            assertEquals(21, value(host, 4));
            assertEquals(0, host.<int[]>get("buttonEnabled")[CARD]);
            assertFalse(revealed(host));
        }
    }

    @Test
    void goingOverTwentyOneSettlesTheRoundAtOnce() throws Exception {
        try (AppletHost host = open()) {
            nextRound(host, 10, 5, 10, 6, 10, 7, 10, 5, 13);
            int[] before = money(host);
            press(host, CARD);
            // 10 + 5 + K is 25, over 21, so the round is revealed and paid without Stand.
            assertEquals(25, value(host, 4));
            assertTrue(revealed(host));
            // Cy's 17 is the top hand: the three losers' bets go to Cy.
            assertArrayEquals(new int[] {-10, -10, 30, -10}, host.<int[]>get("roundPayouts"));
            // The user is one of the losers, so their money drops by the bet of 10.
            assertEquals(before[3] - 10, money(host)[3]);
            // Only Continue and New remain enabled once a round is settled.
            assertArrayEquals(new int[] {0, 0, 0, 1, 1}, host.<int[]>get("buttonEnabled"));
        }
    }

    @Test
    void standRevealsTheHandsAndTiesShareTheBets() throws Exception {
        try (AppletHost host = open()) {
            // Ann 15, Bob 17, Cy 19 and you 19, so Cy and you tie on top.
            nextRound(host, 10, 5, 10, 7, 10, 9, 10, 9);
            int[] before = money(host);
            press(host, STAND);
            assertTrue(revealed(host));
            assertEquals(FACE, cardAt(host, 1, 0));
            int[] after = money(host);
            // The two losers' 20 is split between the two tied hands, 10 each.
            int[] change = {-10, -10, 10, 10};
            for (int i = 0; i < 4; i++)
                assertEquals(before[i] + change[i], after[i], "player " + (i + 1));
            // hiscore is at least the larger of the two winners' money.
            assertTrue(host.<Integer>get("hiscore") >= Math.max(after[2], after[3]));
        }
    }

    @Test
    void plusBetRaisesTheBetByTheStepUpToMaxbet() throws Exception {
        try (AppletHost host = open()) {
            press(host, BET);
            // One press raises 10 to 20, so the step is 10. Ten more presses would pass 100, but
            // the bet stops there.
            assertEquals(20, (int) host.<Integer>get("currentBet"));
            for (int i = 0; i < 10; i++)
                press(host, BET);
            assertEquals(100, (int) host.<Integer>get("currentBet"));
        }
    }

    @Test
    void newGivesEveryoneTheStartingMoneyAndDealsAgain() throws Exception {
        try (AppletHost host = open()) {
            nextRound(host, 10, 5, 10, 7, 10, 9, 10, 8);
            int[] before = money(host);
            // New is disabled while the round is open, so this press changes nothing and the round
            // stays live.
            press(host, NEW);
            assertArrayEquals(before, money(host));
            press(host, STAND);
            // Cy's 19 beats 15, 17 and 18, so Cy takes the three bets of 10.
            assertEquals(before[2] + 30, money(host)[2]);
            press(host, NEW);
            // Once the round is settled, New gives every player 100 and deals a fresh open round.
            assertArrayEquals(new int[] {100, 100, 100, 100}, money(host));
            assertFalse(revealed(host));
            for (int p = 1; p <= 3; p++)
                assertTrue(value(host, p) >= 15, "hand " + p);
            assertEquals(2, hand(host, 4).size());
            // A dealt 21 hides +Card.
            assertArrayEquals(new int[] {value(host, 4) == 21 ? 0 : 1, 1, 1, 0, 0},
                              host.<int[]>get("buttonEnabled"));
        }
    }

    @Test
    void aPlayerAtZeroEndsTheGameAndTheHiscoreIsKept() throws Exception {
        // maxbet 200 lets 19 presses of the step of 10 lift the bet from 10 to 200.
        try (AppletHost host = open("maxbet", "200")) {
            // Ann 15, Bob 16, Cy 19 and you 17, so Cy wins the round.
            nextRound(host, 10, 5, 10, 6, 10, 9, 10, 7);
            for (int i = 0; i < 19; i++)
                press(host, BET);
            press(host, STAND);
            assertTrue(host.<Boolean>get("gameOver"));
            int hiscore = host.<Integer>get("hiscore");
            // After game over, hiscore equals Cy's money and the computer hands are emptied.
            assertEquals(money(host)[2], hiscore);
            assertEquals(0, hand(host, 1).size());
            // Counts red pixels along y = 180 between x 100 and 400, where Game Over is drawn.
            assertTrue(host.pixels(0xff0000, 100, 180, 400, 181) > 10, "Game Over drawn");

            // After game over, Continue starts a new game with 100 each and keeps the hiscore.
            press(host, CONTINUE);
            assertFalse(host.<Boolean>get("gameOver"));
            assertArrayEquals(new int[] {100, 100, 100, 100}, money(host));
            assertEquals(hiscore, (int) host.<Integer>get("hiscore"));
        }
    }

    @Test
    void anAceCountsElevenWhenTheTotalLandsInFifteenToTwentyOne() throws Exception {
        try (AppletHost host = open()) {
            int[] computers = {10, 5, 10, 6, 10, 7};
            // Each round deals an ace, a second card, then the +Card card. A+6 is 17, and the 10
            // would bust it, so the ace drops to 1 for 17. A+4 is 15, and +2 gives 17. A+3 would
            // be 14, so the ace counts 1 for 4, and the second ace brings it to 15. A+5 is 16, and
            // +3 gives 19.
            int[][] rounds = {{1, 6, 10}, {1, 4, 2}, {1, 3, 1}, {1, 5, 3}};
            int[][] totals = {{17, 17}, {15, 17}, {4, 15}, {16, 19}};
            for (int r = 0; r < rounds.length; r++) {
                int[] ranks = new int[9];
                System.arraycopy(computers, 0, ranks, 0, 6);
                System.arraycopy(rounds[r], 0, ranks, 6, 3);
                nextRound(host, ranks);
                assertEquals(totals[r][0], value(host, 4), "round " + r);
                press(host, CARD);
                assertEquals(totals[r][1], value(host, 4), "round " + r + " + card");
            }
        }
    }

    @Test
    void aBackgroundThatFailsToLoadLeavesTheBackgroundColour() throws Exception {
        try (AppletHost host = open("bgimage", "missing.gif")) {
            try {
                assertEquals(1, (int) assertTimeoutPreemptively(Duration.ofSeconds(10),
                                                                () -> host.pixels(0x006400, 100, 45, 101, 46)));
            } finally {
                host.set("backgroundImage", null); // a tiling loop that never ends throws, so close() returns
            }
        }
    }

    @Test
    void aRestartShowsTheSameTableAgain() throws Exception {
        try (AppletHost host = open()) {
            // A cloned snapshot of the user's hand, to compare after the restart.
            Vector<?> mine = (Vector<?>) hand(host, 4).clone();
            host.applet.stop();
            host.applet.start();
            AppletHost.waitFor(() -> host.<Boolean>get("imagesLoaded"), 10000);
            assertEquals(FACE, cardAt(host, 4, 0));
            // Stop and start keep the same hand rather than dealing again.
            assertEquals(mine, hand(host, 4));
        }
    }

    @Test
    void continueWaitsForAPaintThatDrawsTheHands() throws Exception {
        try (AppletHost host = open()) {
            press(host, STAND);
            Vector<?> shown = (Vector<?>) hand(host, 1).clone();
            Thread click = new Thread(() -> press(host, CONTINUE));
            // While the test holds the applet's monitor, the Continue press has still not dealt
            // after a wait of up to half a second.
            synchronized (host.applet) { // held by paint while it draws
                click.start();
                click.join(500);
                assertEquals(shown, hand(host, 1));
            }
            click.join();
            // Once the monitor is released, the press completes and a new open round is dealt.
            assertFalse(revealed(host));
        }
    }
}
