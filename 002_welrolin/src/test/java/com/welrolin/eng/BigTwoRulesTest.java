/*
 * Checks the engine rules directly on Game, Seat and Combination objects built in code, without
 * the canvas or key presses. The helper of builds a Combination of a given type code from card
 * values, and fourAndOne builds type 32 from four cards of one rank plus a single. The type codes
 * used are 1 single, 2 pair, 4 triple, 8 run, 16 triple with pair, 32 four and one, and 64
 * one-suit run; countTypes ORs them together. Only the last test starts the MIDlet, to reach its
 * rank table.
 */
package com.welrolin.eng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

import com.welrolin.gameframe.GameFrameMIDlet;

import emulator.Emulator;

/**
 * The rules rounds rest on: building a hand's combinations, which combination beats which, what
 * the table takes, what a seat left with cards pays, and the rank table a game ends in.
 */
public class BigTwoRulesTest {

    /** Card values run suit * 13 + rank; rank 0 is the ace, 1 the two, 2 the three. */
    static Combination of(int type, int... values) {
        Card[] cards = new Card[values.length];
        for (int i = 0; i < values.length; i++) {
            cards[i] = new Card(values[i]);
        }
        return new Combination((byte) type, cards);
    }

    static Combination fourAndOne(int rank, int single) {
        // Adding 13 steps one suit, so these are one rank in all four suits: fourAndOne(5, 7)
        // holds 5, 18, 31, 44 and the single 7.
        return new Combination((byte) 32, of(32, rank, rank + 13, rank + 26, rank + 39), of(1, single));
    }

    @Test
    public void aSortedHandYieldsItsCombinationsWeakestFirst() {
        Seat seat = new Game(0).getSeat(0);
        // three threes, a run of suit 0 from the two to the seven, and a pair of nines
        for (int value : new int[] { 21, 6, 28, 1, 5, 15, 8, 4, 2, 3 }) {
            seat.addCard(new Card(value));
        }
        seat.sortHand();
        seat.buildCombinations();

        int[] count = new int[65];
        for (int i = 0; i < seat.combinations.size(); i++) {
            count[((Combination) seat.combinations.elementAt(i)).getType()]++;
        }
        // One single for each of the ten cards.
        assertEquals(10, count[1]);
        assertEquals("three pairs of threes and the nines", 4, count[2]);
        assertEquals("triples leave the list", 0, count[4]);
        assertEquals("the threes with the nines", 1, count[16]);
        // Each run can take any of the three threes, six runs in all; the two that use value 2 are
        // all suit 0 and count as type 64, which leaves 4.
        assertEquals("runs 2..6 and 3..7, each with one of three threes", 4, count[8]);
        assertEquals("the two runs all of suit 0", 2, count[64]);

        Combination weakest = (Combination) seat.combinations.firstElement();
        // Value 2 is the three of suit 0, the lowest single.
        assertEquals(2, weakest.getFirstCard().getValue());
        Combination strongest = (Combination) seat.combinations.lastElement();
        assertTrue(strongest.isStraightFlush());
        assertEquals("the run from the two tops every run", 1, strongest.getFirstCard().getValue());
        // 1|2|8|16|64 is 91; type 4 drops out with the triples, and 32 never forms because no rank
        // appears four times.
        assertEquals("one-suit runs are found past the missing four and one", 1 | 2 | 8 | 16 | 64, seat.countTypes());
    }

    @Test
    public void aComputerSeatWhoseRollIsAbove75FollowsWithFourAndOne() throws Exception {
        Game game = new Game(0);
        Field random = Game.class.getDeclaredField("random");
        random.setAccessible(true);
        // The private random is replaced by one whose nextInt() always returns 80.
        random.set(game, new Random() {
            public int nextInt() {
                return 80;
            }
        });
        Seat seat = game.getSeat(1);
        // Rank 5 in all four suits, plus the single cards 7 and 12.
        for (int value : new int[] { 5, 18, 31, 44, 7, 12 }) {
            seat.addCard(new Card(value));
        }
        seat.sortHand();
        seat.buildCombinations();
        game.phase = 4;
        game.startSeat = 0;
        game.currentSeat = 1;
        // A single on the table with phase 4 means the seat has to follow.
        game.played.addElement(of(1, 3));
        seat.takeTurn();
        assertEquals(32, ((Combination) game.played.lastElement()).getType());
        // Five of the six cards went out as four and one.
        assertEquals(1, seat.cardCount());
    }

    @Test
    public void beatsRanksTwosAndAcesHighAndTypesByCode() {
        assertTrue("a two beats an ace", of(1, 1).beats(of(1, 0)));
        assertTrue("an ace beats a king", of(1, 0).beats(of(1, 12)));
        assertTrue("same rank: the higher value", of(1, 15).beats(of(1, 2)));
        // Both pairs are rank 3, so the last cards decide: 42 beats 29.
        assertTrue("pairs by their last card", of(2, 3, 42).beats(of(2, 16, 29)));
        assertFalse(of(2, 3, 16).beats(of(2, 29, 42)));

        // Values 1, 15, 3, 4, 5 are the two through the six, with the three from suit 1.
        Combination twoToSix = of(8, 1, 15, 3, 4, 5);
        Combination tenToAce = of(8, 9, 23, 11, 12, 13);
        Combination threeToSeven = of(8, 2, 16, 4, 5, 6);
        assertTrue(twoToSix.beats(tenToAce));
        assertTrue(tenToAce.beats(threeToSeven));
        assertFalse(threeToSeven.beats(tenToAce));

        Combination flush = of(8, 2, 3, 4, 5, 6);
        assertTrue(flush.isStraightFlush());
        // Higher type codes beat lower ones: flush (64) over four and one (32), over triple with
        // pair (16), over run (8).
        assertTrue(flush.beats(fourAndOne(12, 0)));
        assertTrue(fourAndOne(2, 0).beats(of(16, 1, 14, 27, 3, 16)));
        assertTrue(of(16, 2, 15, 28, 3, 16).beats(twoToSix));
    }

    @Test
    public void theTableTakesTheOpeningTwoThenOnlyWhatBeatsItsLastPlay() {
        Game game = new Game(0);
        game.phase = 2;
        game.currentSeat = 3;
        assertFalse("the opening play must hold card value 2", game.playCombination(of(1, 3)));
        // Values 2 and 41 are the three in suits 0 and 3; the play is accepted, phase moves to 4
        // and startSeat records the seat.
        assertTrue(game.playCombination(of(2, 2, 41)));
        assertEquals(4, game.phase);
        assertEquals(3, game.startSeat);

        game.currentSeat = 0;
        game.played.addElement(Seat.PASS);
        assertFalse("a single on a pair", game.playCombination(of(1, 12)));
        assertFalse("a lower pair", game.playCombination(of(2, 15, 28)));
        // Values 3 and 16 are a pair of fours, which beats the pair of threes; startSeat moves to
        // the seat that played.
        assertTrue(game.playCombination(of(2, 3, 16)));
        assertEquals(0, game.startSeat);
        assertTrue("four and one go on any other type", game.playCombination(fourAndOne(5, 7)));
        assertFalse("only a higher four and one", game.playCombination(fourAndOne(4, 7)));
        assertFalse("a run does not go on four and one", game.playCombination(of(8, 2, 16, 4, 5, 6)));
        Combination flush = of(8, 2, 3, 4, 5, 6);
        assertTrue("a flush does", game.playCombination(flush));
        assertFalse("only a flush goes on a flush", game.playCombination(fourAndOne(12, 7)));
        assertSame(flush, game.played.lastElement());

        game.phase = 3;
        assertTrue("a free lead takes anything", game.playCombination(of(1, 3)));
        // A free lead clears the table, so only the new play remains.
        assertEquals(1, game.played.size());
    }

    @Test
    public void aSeatLeftWithCardsPaysStakeTimesCardsDoubledForTwosAndMany() {
        Game game = new Game(0);
        Seat seat = game.getSeat(1);
        seat.chips = 1000;
        // The last play on the table decides the second doubling; value 12 is the king of suit 0,
        // not a two.
        game.played.addElement(of(1, 12));
        for (int value : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }) {
            seat.addCard(new Card(value));
        }
        // Values 1 through 9 include value 1, the two of suit 0: 10 × 9 = 90, doubled to 180 for
        // the two and to 360 for eight or more cards.
        assertEquals("10 x 9 cards, x2 for the two, x2 for eight or more", 360, seat.computeEarnings());
        assertEquals(640, seat.chips);

        seat.chips = 5000;
        // Value 14 is rank 1 in suit 1, a two, so this last play adds another doubling.
        game.played.addElement(of(1, 14));
        for (int value : new int[] { 10, 11, 12, 13 }) {
            seat.addCard(new Card(value));
        }
        assertEquals("13 cards x4, and the two in the last play doubles too", 10 * 13 * 2 * 2 * 4, seat.computeEarnings());
        assertEquals(5000 - 2080, seat.chips);

        seat.chips = 100;
        assertEquals("a loss past the chips takes them all", 100, seat.computeEarnings());
        assertEquals(0, seat.chips);

        assertEquals("an empty hand pays nothing", 0, game.getSeat(2).computeEarnings());
    }

    @Test
    public void theRankTableKeepsTheFiveBestMoneyFirst() {
        // keepRecords false gives an empty rank table to start.
        GameFrameMIDlet midlet = (GameFrameMIDlet) new Emulator("com.welrolin.big2.BIG2MIDlet", false).midlet;
        for (int money : new int[] { 300, 500, 300, 100, 700, 50, 200 }) {
            midlet.checkScore(money);
        }
        // Of the seven scores, the five highest stay in descending order, both 300s are kept, and
        // 100 and 50 drop out.
        assertArrayEquals(new int[] { 700, 500, 300, 300, 200 }, midlet.loadRank());
    }
}
