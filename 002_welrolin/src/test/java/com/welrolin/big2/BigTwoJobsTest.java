/*
 * Drives Big Two through the emulator with key presses and reads the results back by reflection.
 * start launches the MIDlet and waits for the menu. menu and pick press a direction key until a
 * cursor field shows the wanted item, then FIRE; startRound chains them into a dealt round.
 * finishRound repeats waitForTurn and takeTurn until the round ends, then checks the payments.
 * takeTurn picks from the player's own combination list and flags the cards one at a time before
 * FIRE. Every started Game goes into games, so stopTheGames can stop each worker after a test,
 * including the one from a second start.
 */
package com.welrolin.big2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import com.welrolin.eng.Card;
import com.welrolin.eng.Combination;
import com.welrolin.eng.Game;
import com.welrolin.eng.Seat;
import com.welrolin.gameframe.AboutScreen;
import com.welrolin.gameframe.RankScreen;
import com.welrolin.gameframe.Screen;

import emulator.Emulator;

/**
 * The Big Two jobs, each through BIG2MIDlet as MicroEmulator starts it: keys pressed on its canvas,
 * and the screens, game state and rank table they leave.
 */
public class BigTwoJobsTest {
    // menu items
    static final int NEW_GAME = 1, RANK = 2, GUIDE = 3, ABOUT = 4, EXIT = 5;

    Emulator emulator;
    BIG2MIDlet midlet;
    Game game;
    List<Game> games = new ArrayList<Game>();
    /**
     * Counted over the whole test, not per round; takeTurn only tries to beat the table once
     * passes is above zero.
     */
    int plays, passes;

    /**
     * keepRecords false deletes the record stores first, so the rank table starts empty; true
     * keeps what an earlier start in the same test wrote.
     */
    void start(boolean keepRecords) {
        emulator = new Emulator("com.welrolin.big2.BIG2MIDlet", keepRecords);
        midlet = (BIG2MIDlet) emulator.midlet;
        game = midlet.game;
        games.add(game);
        waitForScreen(MenuScreen.class);
    }

    /** Stops each game's worker the way the game itself does at its end, with phase 8. */
    @After
    public void stopTheGames() {
        for (Game each : games) {
            Emulator.waitFor("the game's worker stops", () -> {
                // The phase is set again on every poll, for up to 30 seconds, until the worker's
                // running field reads false.
                each.phase = 8;
                return !Emulator.getBoolean(each, "running");
            });
        }
    }

    Screen screen() {
        // Emulator.get also searches superclasses, so a screen field declared in a parent class is
        // found.
        return (Screen) Emulator.get(midlet, "screen");
    }

    void waitForScreen(Class<?> type) {
        Emulator.waitFor(type.getSimpleName(), () -> type.isInstance(screen()));
    }

    void press(int... keys) {
        // Returns only after the emulator has handed every key on, so the state read next already
        // reflects these presses.
        emulator.press(keys);
    }

    void menu(int item) {
        // DOWN moves the cursor down and wraps around, so any item is reached from any start.
        while (Emulator.getInt(screen(), "current") != item) {
            press(Emulator.DOWN);
        }
        press(Emulator.FIRE);
    }

    /**
     * Picking a head that is already picked unpicks it: pick(2, 5) then pick(2) leaves the heads
     * {5, -1, -1}.
     */
    void pick(int... heads) {
        for (int head : heads) {
            while (Emulator.getInt(screen(), "cursor") != head) {
                press(Emulator.RIGHT);
            }
            press(Emulator.FIRE);
        }
    }

    /**
     * From the menu: new game, the three richest heads, and the loading screen until the round
     * deals. The player gets money enough to go on after any round.
     */
    void startRound() {
        menu(NEW_GAME);
        waitForScreen(SelectScreen.class);
        pick(5, 6, 7);
        waitForScreen(GameScreen.class);
        // Set after the game screen appears and before any play, so no later round in the test
        // ends the game for lack of money.
        player().chips = 100000;
    }

    Seat player() {
        return game.getSeat(0);
    }

    boolean playersTurn() {
        // Phase 2 is the opening play, 3 a free lead and 4 a follow; the round test shows 5 is the
        // round's end.
        return game.currentSeat == 0 && !game.waiting && game.phase >= 2 && game.phase <= 4;
    }

    /** Waits for the player's turn or the round's end; true on the player's turn. */
    boolean waitForTurn() {
        Emulator.waitFor("the player's turn or the round's end", () -> playersTurn() || game.phase == 5);
        return game.phase != 5;
    }

    void select(int position) {
        // Position cardCount(), one past the last card, is the slot takeTurn uses to pass.
        while (game.selected != position) {
            press(Emulator.RIGHT);
        }
    }

    void flag(Card card) {
        select(player().hand.indexOf(card));
        // UP marks the selected card as part of the play that FIRE sends.
        press(Emulator.UP);
    }

    Combination lastPlay() {
        // Walks back past entries of type -1 to the latest real play; returns null when there is
        // none.
        for (int i = game.played.size() - 1; i >= 0; i--) {
            Combination play = (Combination) game.played.elementAt(i);
            if (play.getType() != -1) {
                return play;
            }
        }
        return null;
    }

    /**
     * Plays as a player would: card value 2 to open, the weakest combination on a free lead, the
     * weakest one of the table's type that the table does not beat, else a pass; the first follow
     * of a test passes.
     */
    void takeTurn() {
        Combination play = null;
        Combination table = lastPlay();
        // The list runs weakest first, so the first match is the weakest that fits.
        for (int i = 0; i < player().combinations.size() && play == null; i++) {
            Combination each = (Combination) player().combinations.elementAt(i);
            if (game.phase == 2 ? each.size() == 1 && each.getFirstCard().isTwo()
                    : game.phase == 3 || passes > 0 && each.getType() == table.getType() && !table.beats(each)) {
                play = each;
            }
        }
        // Taken before the move so the assertions below can compare against them.
        int cards = player().cardCount();
        int played = game.played.size();
        if (play == null) {
            select(cards);
            press(Emulator.FIRE);
            // a third pass clears the table at once, and the last seat that played leads
            assertTrue(player().isPassed() ? game.played.elementAt(played) == Seat.PASS : game.leader != 0);
            passes++;
        } else {
            // Each card is flagged by its current index in the hand.
            for (int i = 0; i < play.size(); i++) {
                flag(play.getCard(i));
            }
            press(Emulator.FIRE);
            assertEquals(cards - play.size(), player().cardCount());
            // When the play empties the hand the round ends (phase 5), so the play need not still
            // be on the table.
            assertTrue(game.played.contains(play) || game.phase == 5);
            plays++;
        }
    }

    /** Plays until the round ends, then checks that the empty hand collected what the others lost. */
    void finishRound() {
        // Chips before the round, so each seat's change can be checked against its earned value.
        int[] chips = new int[4];
        for (int i = 0; i < 4; i++) {
            chips[i] = game.getSeat(i).chips;
        }
        while (waitForTurn()) {
            takeTurn();
        }
        // When the round ends, the current seat is the one that emptied its hand.
        Seat winner = game.getCurrentSeat();
        assertEquals(0, winner.cardCount());
        int lost = 0;
        for (int i = 0; i < 4; i++) {
            Seat seat = game.getSeat(i);
            if (seat != winner) {
                assertTrue(seat.cardCount() > 0);
                // Example: if the losers earned 40, 90 and 0, the winner's earned is 130 and its
                // chips rise by 130.
                assertEquals(chips[i] - seat.earned, seat.chips);
                lost += seat.earned;
            }
        }
        assertEquals(lost, winner.earned);
        assertEquals(chips[game.currentSeat] + lost, winner.chips);
    }

    @Test
    public void startShowsTheMenuWithoutResume() {
        start(false);
        Object menu = screen();
        assertEquals(NEW_GAME, Emulator.getInt(menu, "current"));
        press(Emulator.UP);
        assertEquals("resume is not offered, so UP wraps to exit", EXIT, Emulator.getInt(menu, "current"));
        press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(RANK, Emulator.getInt(menu, "current"));

        // the items are drawn as text, the current one in yellow
        Image image = Image.createImage(240, 320);
        emulator.access.paint(image.getGraphics());
        int[] row = new int[240 * 20];
        image.getRGB(row, 0, 240, 0, 140, 240, 20);
        boolean yellow = false;
        for (int pixel : row) {
            yellow |= (pixel & 0xFFFFFF) == 0xFFFF00;
        }
        assertTrue(yellow);
    }

    @Test
    public void newGamePicksThreeOpponentsWhoseHeadsGiveTheirChips() {
        start(false);
        // Zeroed money comes back as 300 once a new game starts.
        player().chips = 0;
        menu(NEW_GAME);
        waitForScreen(SelectScreen.class);
        assertEquals(300, player().chips);
        pick(2, 5);
        pick(2);
        assertArrayEquals("unpicking moves the later picks down", new byte[] { 5, -1, -1 }, game.opponentHeads);
        pick(7, 1);
        assertArrayEquals(new byte[] { 5, 7, 1 }, game.opponentHeads);
        // The third pick blocks input while the loading screen comes up.
        assertTrue(screen().isInputBlocked());
        Emulator.waitFor("the loading screen", () -> midlet.loadingScreen != null);
        // Each opponent seat's chips come from headChips at that seat's head.
        assertEquals(Game.headChips[5], game.getSeat(1).chips);
        assertEquals(Game.headChips[7], game.getSeat(2).chips);
        assertEquals(Game.headChips[1], game.getSeat(3).chips);
    }

    @Test
    public void aRoundIsDealtPlayedAndPaidToTheFirstEmptyHand() {
        start(false);
        startRound();
        assertTrue(midlet.loadingScreen != null);
        assertSame(midlet.gameScreen, screen());
        assertTrue(waitForTurn());
        // Cards still in hand plus every non-pass combination the computer seats played before the
        // player's turn must total the 52 dealt.
        int dealt = 0;
        for (int i = 0; i < 4; i++) {
            dealt += game.getSeat(i).cardCount();
        }
        for (int i = 0; i < game.played.size(); i++) {
            if (game.played.elementAt(i) != Seat.PASS) {
                dealt += ((Combination) game.played.elementAt(i)).size();
            }
        }
        assertEquals(52, dealt);
        // the seat with card value 2 leads with it
        if (game.phase == 2) {
            assertTrue(player().hasDeuce());
        } else {
            assertTrue(((Combination) game.played.firstElement()).contains(new Card(2)));
        }

        // two cards of different ranks are no combination: refused, and the turn stays
        int cards = player().cardCount();
        int played = game.played.size();
        flag(player().getCard(0));
        flag(player().getCard(cards - 1));
        press(Emulator.FIRE);
        assertTrue(playersTurn());
        assertEquals(cards, player().cardCount());
        assertEquals(played, game.played.size());
        // DOWN is pressed on each of the two flagged positions, the last card and then the first.
        press(Emulator.DOWN);
        select(0);
        press(Emulator.DOWN);

        // Rounds repeat until the player has both played and passed at least once.
        while (plays == 0 || passes == 0) {
            finishRound();
            assertEquals("continue", 5, game.phase);
            // From phase 5, FIRE goes to the score view (6), then to the give-up question (7),
            // then continues into a new deal.
            press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        }
        int computerCards = 0;
        for (int i = 1; i < 4; i++) {
            computerCards += game.getSeat(i).cardCount();
        }
        // The three computer seats started with 39 cards, 13 each.
        assertTrue("the computer seats played", computerCards < 39);
    }

    @Test
    public void afterARoundContinueDealsAgainAndABrokeOpponentSendsBackToTheHeads() {
        start(false);
        startRound();
        finishRound();
        press(Emulator.FIRE);
        assertEquals("score view", 6, game.phase);
        press(Emulator.FIRE);
        assertEquals("give up?", 7, game.phase);
        press(Emulator.FIRE);
        Emulator.waitFor("the next round deals", () -> game.phase > 0 && game.phase < 5);
        // earned starts again from zero in the new deal.
        assertEquals(0, player().earned);

        finishRound();
        press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(7, game.phase);
        // An opponent with no chips makes continue return to head selection, with
        // GameScreen.loaded cleared.
        game.getSeat(2).chips = 0;
        press(Emulator.FIRE);
        waitForScreen(SelectScreen.class);
        assertFalse(GameScreen.loaded);
    }

    @Test
    public void givingUpEndsTheGameAndRanksThePlayersMoney() {
        start(false);
        startRound();
        finishRound();
        // Two FIREs reach the give-up question; LEFT changes the answer and FIRE confirms it,
        // ending the game.
        press(Emulator.FIRE, Emulator.FIRE, Emulator.LEFT, Emulator.FIRE);
        assertEquals("game over", 8, game.phase);
        int money = player().chips;
        press(Emulator.FIRE);
        waitForScreen(RankScreen.class);
        // The record store was empty at start, so this money is the first and best entry.
        assertEquals(money, midlet.loadRank()[0]);
        press(Emulator.SOFT_RIGHT);
        waitForScreen(MenuScreen.class);

        // The second start keeps the records, so the rank table written above is read back with
        // exactly one entry.
        start(true);
        menu(RANK);
        waitForScreen(RankScreen.class);
        assertArrayEquals(new int[] { money }, (int[]) Emulator.get(screen(), "rank"));
    }

    @Test
    public void aPlayerOutOfMoneyEndsTheGameAfterTheScoreView() {
        start(false);
        startRound();
        finishRound();
        press(Emulator.FIRE);
        // With no money left at the score view, FIRE skips the give-up question and ends the game.
        player().chips = 0;
        press(Emulator.FIRE);
        assertEquals(8, game.phase);
    }

    @Test
    public void rankShowsTheRankTable() {
        start(false);
        menu(RANK);
        waitForScreen(RankScreen.class);
        assertEquals(0, ((int[]) Emulator.get(screen(), "rank")).length);
        press(Emulator.SOFT_RIGHT);
        waitForScreen(MenuScreen.class);
    }

    @Test
    public void guideHasFourPages() {
        start(false);
        menu(GUIDE);
        waitForScreen(GuideScreen.class);
        press(Emulator.SOFT_RIGHT);
        // Three presses take step from 0 to 3, the last page.
        assertEquals("BACK works on the last page only", 0, Emulator.getInt(screen(), "step"));
        press(Emulator.FIRE, Emulator.SOFT_LEFT, Emulator.FIRE);
        assertEquals(3, Emulator.getInt(screen(), "step"));
        assertEquals("BACK", screen().softKeyLabels[1]);
        press(Emulator.FIRE);
        waitForScreen(MenuScreen.class);
        // The input block is one static flag shared by every screen, so this checks the menu left
        // it cleared.
        assertFalse(screen().isInputBlocked());
    }

    @Test
    public void aboutGoesBackToTheMenu() {
        start(false);
        menu(ABOUT);
        waitForScreen(AboutScreen.class);
        press(Emulator.SOFT_RIGHT);
        waitForScreen(MenuScreen.class);
    }

    @Test
    public void exitEndsTheMIDlet() {
        start(false);
        // DOWN is pressed by hand here because menu would send FIRE through the awaited press.
        while (Emulator.getInt(screen(), "current") != EXIT) {
            press(Emulator.DOWN);
        }
        // the emulator stops handing on events once the MIDlet has gone, so this press is not awaited
        emulator.access.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the MIDlet ends", () -> Emulator.getBoolean(midlet, "destroyed"));
    }
}
