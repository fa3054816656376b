/*
 * Builds and compares the plays a hand can make, coded by type: 1 single, 2 pair, 4 three of a
 * rank, 8 five consecutive ranks, 16 a three plus a pair, 32 four of a rank (alone or with a
 * single) and 64 a one-suit run. generateCombinations works through the static fields source and
 * combinations, which each call overwrites, so calls must not overlap. It adds same-rank groups,
 * moves threes and fours into mixed five-card sets, adds runs, then sorts. beats serves both that
 * sort and the table rules in Game.
 */
package com.welrolin.eng;

import java.util.Vector;

public class Combination {
	public byte type = -1;
	public Card[] cards = null;

	private static Vector source;
	private static Vector combinations;

	public Combination() {}

	public Combination(byte newType, Card[] newCards) {
		boolean flush;
		int i;

	    switch (newType)
	    {
		case 8:
		    flush = true;

		    i = 1;
	    	while (i < newCards.length)
		    {
			if (newCards[0].getSuit() != newCards[i].getSuit()) {
			    flush = false;
			    break;
			}
			i++;
		    }

		    // A run whose five cards all share the first card's suit becomes type 64; otherwise it
		    // stays 8.
		    type = (flush) ? (byte)64 : (byte)8;

		    break;
		default:
		    type = newType;
	    }

	    // The references are copied into a new array, so callers may reuse newCards for the next
	    // combination, as addCombinations and addFiveCardCombinations do.
	    cards = new Card[newCards.length];

	    i = 0;
	    while (i < newCards.length) {
			cards[i] = newCards[i];
			i++;
	    }
	}

	public Combination(byte newType, Combination weakCombination1, Combination weakCombination2) {
		int i, j;

	    cards = new Card[weakCombination1.size() + weakCombination2.size()];

	    type = newType;

	    // The single or pair part goes first, so getLastCard falls in the three or four and beats
	    // compares that group.
	    Combination firstWeak = (weakCombination1.getType() == 1 || weakCombination1.getType() == 2) ? weakCombination1 : weakCombination2;
	    Combination secondWeak = (weakCombination1.getType() == 1 || weakCombination1.getType() == 2) ? weakCombination2 : weakCombination1;

	    i = 0; j = 0;
	    while (i < firstWeak.size()) { cards[j++] = firstWeak.getCard(i++); }
	    i = 0;
	    while (i < secondWeak.size()) { cards[j++] = secondWeak.getCard(i++); }
	}

	public byte getType() { return type; }

	public Card getFirstCard() { return cards[0]; }

	public Card getCard(int pos) { return cards[pos]; }

	public Card getLastCard() { return cards[cards.length - 1]; }

	public int size() { return cards.length; }

	public boolean isStraightFlush() { return type == 64; }

	public boolean isFourOfAKind() { return type == 32; }

	public boolean beats(Combination combination) {
	    if (getType() == combination.getType())
	    {
		switch (getType())
		{
		case 1:
		case 2:
		case 16:
		case 32:
		    // In mixed sets the last card belongs to the three or four, so the larger group
		    // decides.
		    return getLastCard().beats(combination.getLastCard());
		case 8:
		case 64:
		    // Runs are stored from their lowest start rank upward, so a first card of rank 1 marks
		    // the run 1..5 and a last card of rank 0 marks the wrap 9..12,0. The 1..5 run outranks
		    // every other, the wrap run comes next, and otherwise the top cards decide.
		    if (getFirstCard().getRank() == 1)
		    {
			if (combination.getFirstCard().getRank() == 1)
			    return getFirstCard().beats(combination.getFirstCard());
			   else
			    	return true;
		    }
		    if (getLastCard().getRank() == 0)
		    {
			if (combination.getFirstCard().getRank() == 1) return false;
			if (combination.getLastCard().getRank() == 0)
			    return getLastCard().beats(combination.getLastCard());
			else
			    return true;
		    }
		    if (combination.getFirstCard().getRank() == 1 || combination.getLastCard().getRank() == 0) return false;

		    return getLastCard().beats(combination.getLastCard());
		}
		// Type 4 and any other equal type not listed reach this and never beat.
		return false;
	    }

	    // Across types, 64 beats everything and 32 beats everything but 64; otherwise the larger
	    // code wins, e.g. 16 beats 8.
	    if (getType() == 64 || (getType() == 32 && combination.getType() != 64))
	    	return true;

	    return getType() > combination.getType();
	}

    public boolean sharesCardWith(Combination combination) {
		int i = 0;

		while (i < size()) {
		    if (combination.contains(getCard(i))) return true;
		    i++;
		}
		return false;
    }

    public boolean contains(Card card) {
		int i = 0;

	    while (i < size()) {
			if (getCard(i).getValue() == card.getValue()) return true;
			i++;
	    }
	    return false;
	}

	/**
	 * source must be sorted by rank, as Seat.sortHand leaves the hand, because
	 * addFiveCardCombinations maps ranks to consecutive positions.
	 */
	public static Vector generateCombinations(Vector cards) {
		int i;

		source = cards;
		combinations = new Vector();

		i = 1;
		while (i < 5) {
		    addCombinations(i);
		    i++;
		}

		removeUnusable();
		addFiveCardCombinations();

		sortCombinations();

		System.gc();

		return combinations;
    }

	/**
	 * Swaps whenever the entry at i beats a later one, so weaker entries move forward, singles
	 * first and type 64 last; Seat scans from either end by strength.
	 */
	private static void sortCombinations() {
		int i, j;

		i = 0;
	    while(i < combinations.size() - 1) {
			Combination stronger = (Combination) combinations.elementAt(i);
			j = i + 1;

			while (j < combinations.size()) {
			    Combination weaker = (Combination) combinations.elementAt(j);

			    if (stronger.beats(weaker)) {
					combinations.setElementAt(weaker, i);
					combinations.setElementAt(stronger, j);
					stronger = weaker;
			    }
			    j++;
			}
			i++;
	    }
	}

	/**
	 * Types 1, 2, 4 and 32 hold one to four cards of a single rank.
	 */
	private static void addCombinations(int cardCount) {
		int i, j;
		byte type = -1;
		Card[] cards = new Card[cardCount];

		switch (cardCount) {
			case 1:
			    type = 1;
			    break;
			case 2:
			    type = 2;
			    break;
			case 3:
			    type = 4;
			    break;
			case 4:
			    type = 32;
			    break;
	    }

	    i = 0;
		// The loop stops before the last card, which no later card can join; for singles that card
		// is added after the loop.
		while (i < source.size() - 1) {
			int pos = 0;

			Card card1 = (Card) source.elementAt(i);
		    cards[pos] = card1;

		    if (type != 1)
		    {
			j = i + 1;
			while (j < source.size()) {
			    Card card2 = (Card) source.elementAt(j);

			    if (card1.getRank() == card2.getRank()) {
					pos++;
					cards[pos] = card2;
					// When the last slot fills, the set is stored and pos steps back, so later
					// matches replace only that slot; three cards A,B,C of one rank give pairs
					// (A,B), (A,C), then (B,C).
					if (pos == cardCount - 1) {
					    combinations.addElement(new Combination(type, cards));
					    pos--;
					}
			   	}
			    j++;
			}
		    }
		    else combinations.addElement(new Combination(type, cards));

		    i++;
		}

		if (cardCount == 1)
		{
		    cards[0] = (Card) source.lastElement();
		    combinations.addElement(new Combination(type, cards));
		}
    }

	private static void removeUnusable() {
		int i = 0;
		int count = 0;
		Combination[] mixedCombinations = new Combination[combinations.size()];

		while (i < combinations.size()) {
			Combination combination = (Combination) combinations.elementAt(i);
		    mixedCombinations[count] = combination;

		    // Threes and fours leave the list here, but every entry, removed or not, stays in
		    // mixedCombinations for pairing.
		    if (combination.getType() == 4 || combination.getType() == 32) combinations.removeElementAt(i--);

			i++;
			count++;
		}

		addMixedCombinations(mixedCombinations);
    }

	private static void addMixedCombinations(Combination[] mixedCombinations) {
		int i = 0;

		while (i < mixedCombinations.length - 1) {
		    switch(mixedCombinations[i].getType()) {
				case 1:
				case 2:
				case 4:
				case 32:
			    int j = i + 1;
			    while (j < mixedCombinations.length) {
					if (mixedCombinations[i].getCard(0).getRank() != mixedCombinations[j].getCard(0).getRank()) {
				    // Only two type sums make five cards: 2+4 = 6 gives type 16 and 1+32 = 33
				    // gives a four with a single; other sums are skipped. The rank check keeps a
				    // pair from joining a three of its own rank.
				    switch (mixedCombinations[i].getType() + mixedCombinations[j].getType()) {
						case 6:
						combinations.addElement(new Combination((byte)16, mixedCombinations[i], mixedCombinations[j]));
						break;
					    case 33:
				    	combinations.addElement(new Combination((byte)32, mixedCombinations[i], mixedCombinations[j]));
				    	break;
				    }
					}
				    j++;
			    	}
	    		break;
	    	}
	    	i++;
		}
    }

	/**
	 * rankPositions[r] lists the source positions of rank r cards. Runs start at ranks 0..9, and
	 * start 9 wraps to 9,10,11,12,0. A run with a missing rank is skipped; otherwise k, the product
	 * of its rank counts, sets are built.
	 */
	private static void addFiveCardCombinations() {
		int i, j, k, l, m;
		byte[][] preresult;
		int n;
		int o;
		int p;
		int combinationsLeft;
		byte[][] rankPositions = new byte[13][];
		byte[] cardCount = new byte[13];
		int cc = 0;

		i = 0; j = 0; k = 0;

		while (i < cardCount.length) { cardCount[i] = 0; i++; }

		i = 0;
		while (i < source.size()) { cardCount[((Card)source.elementAt(i)).getRank()]++; i++; }

		i = 0;
		while (i < rankPositions.length) {
		    rankPositions[i] = new byte[cardCount[i]];
		    j = 0;
			// Positions are handed out rank by rank, which matches real source indices only
			// because source is sorted by rank.
			while (j < rankPositions[i].length) { rankPositions[i][j] = (byte)cc++; j++; }
		    i++;
		}

		i = 0;
		while (i < 10) {
		    l = 1;
			k = 1;

			j = i;
			while (j < i + 5) {
			    // l doubles as a flag here: 0 means a rank in this five-rank window is missing.
			    if (cardCount[j % 13] == 0) { l = 0; break; }
			    k *= cardCount[j % 13]; j++;
			}

			if (l != 0)
			{
		    	preresult = new byte[k][5];
			    combinationsLeft = k;

			    Card[] newCombination = new Card[5];

			    j = i;
			    while (j < i + 5) {
		    	// Each column fills rows as a mixed-radix counter: n repeats of the pattern, m
		    	// cards of the rank, each held for o rows. Counts 2,1,1,1,2 give k = 4; column 0
		    	// has n=1, o=2 (rows 0-1 take the first card, rows 2-3 the second) and column 4
		    	// has n=2, o=1, alternating, so each pairing appears once.
		    	n = k / combinationsLeft;
		    	m = rankPositions[j % 13].length;
		    	o = combinationsLeft / rankPositions[j % 13].length;
		    	p = 0;
		    	while (p < n) {
					l = 0;
					while (l < m) {
					    int q = 0;
					    while (q < o) {
							int number;

							number = p * m * o + l * o + q;
							preresult[number][j - i] = rankPositions[j % 13][l];
							q++;
					    }
					    l++;
					}
					p++;
				    }
			    	combinationsLeft /= rankPositions[j % 13].length;
			    j++;
		    }

		    j = 0;
		    while (j < preresult.length) {
				l = 0;
				while (l < 5) {
				    newCombination[l] = (Card)source.elementAt(preresult[j][l]);
				    l++;
				}
				// The constructor copies newCombination and upgrades a one-suit run to type 64.
				combinations.addElement(new Combination((byte)8, newCombination));
				j++;
		    }
	    }
	    i++;
		}
    }
}
