/*
 * Holds one player's hand, chips and precomputed combinations, and plays computer turns.
 * buildCombinations fills combinations from the sorted hand once per deal; every accepted play
 * goes through tryPlay, which asks Game.playCombination, then removes the played cards and every
 * combination using any of them, keeping the list matched to the hand. takeTurn chooses a play by
 * phase, isGroupPlay maps the human's flagged cards to a stored combination, and computeEarnings
 * charges a losing seat at settlement.
 */
package com.welrolin.eng;

import java.util.Vector;

public class Seat {
	/**
	 * Shared marker with type -1 and no cards, added to Game.played for each pass.
	 */
	public static final Combination PASS = new Combination();

	public Vector hand = null;
	public Vector combinations = null;
	public int chips = 0;
	public int earned = 0;
	public boolean passed = false;
	public boolean human = false;

	private Game game;
	/**
	 * Scratch counters reused by the methods below.
	 */
	int i, j;

	public Seat(Game game, boolean human) {
		this.game = game;
	    this.human = human;
	    hand = new Vector();
	    combinations = new Vector();
	}

	public void reset() {
		hand.removeAllElements();
	    combinations.removeAllElements();
	    earned = 0;
		passed = false;
	}

	public void pass() {
		game.sound.play(1, 1);
		passed = true;
		game.countPass();
	}

	public void clearPassed() { passed = false; }

	public boolean isPassed() { return passed; }

	public int computeEarnings() {
		// j is the pay multiplier, doubled for each rank-1 card in the winning combination and in
		// this hand.
		int j = 1;
		Combination last = (Combination)game.played.lastElement();

	    earned = 0;

	    if (cardCount() > 0)
	    {
			i = 0;
			while (i < last.size()) { if (last.getCard(i).getRank() == 1) j <<= 1; i++; }
			i = 0;
			while (i < cardCount()) { if (getCard(i).getRank() == 1) j <<= 1; i++; }
			// Example: stake 10 and nine cards with one rank-1 card: j goes 1, 2, then 4 for eight
			// or more cards, so earned is 10*4*9 = 360.
			if (cardCount() == 13) j <<= 2;
			else if (cardCount() >= 8) j <<= 1;

			earned = game.stake * j * cardCount();

			// The charge is capped at the chips held, leaving zero.
			if (chips - earned > 0)
				chips -= earned;
			else
			{
		    earned = chips;
		    chips = 0;
			}
	    }
	    return earned;
    }

    public void buildCombinations() { combinations = Combination.generateCombinations(hand); }

    public void takeTurn() {
		if (passed) {
		    game.played.addElement(PASS);
		    game.advanceTurn();
		}
		else {
		    boolean found = false;
		    byte types = countTypes();

		    switch (game.phase)
		    {
				case 2:
			    	// Phase 2 accepts only sets with card 2, so scanning from the strongest end
			    	// plays the strongest such set.
			    	found = findPlay(true, (byte)-1);
			    	break;
				case 3:
			    	// Leading prefers these types in this order and tries the weakest entry of the
			    	// first type held; phase 3 accepts any set, so that first try plays.
			    	byte[] combinationTypes = {16, 8, 2, 32, 64, 1};
			    	i = 0;
			    	while (i < combinationTypes.length) {
						if ((types & combinationTypes[i]) == combinationTypes[i]) {
			    	    	if (combinationTypes[i] == 1) {
							// With only singles, findLeadPlay picks one first, else the strongest
							// entry is played.
							if (found = findLeadPlay())
								break;
				    			found = findPlay(true, (byte)-1);
				  	  			break;
						}
						found = findPlay(false, combinationTypes[i]);
			    	    break;
			    	}
				    	i++;
					}
				    break;
				case 4:
				    int roll = game.randomInt(100);
				    if ((types & 32) == 32 && roll > 75)
						found = findPlay(false, (byte)32);
				    else
				    if ((types & 64) == 64 && roll > 75)
						found = findPlay(false, (byte)64);

				    // randomInt(100) gives 0..99, and 76..99 tries only a four and one or a
				    // one-suit run, so without one the seat passes. After a PASS, type -1 lets any
				    // combination be tried.
				    if (!found && roll <= 75) found = findPlay(false, ((Combination)game.played.lastElement()).getType());
				    break;
		    }

		    if (found)
			{
				if (cardCount() > 0)
					{
						game.advanceTurn();
					}
					else
					game.settleRound();
			}
			else
			{
			    // A failed search is a pass, counted once here; later turns in this trick take the
			    // passed branch.
			    pass();
			    game.played.addElement(PASS);
			    game.advanceTurn();
			}
		}
	System.gc();
    }

	/**
	 * Bitmask of types 1,2,8,16,32,64 (at most 123). The scan expects them in ascending order, as
	 * sorting leaves them; j advances on a match, and past a type the hand lacks.
	 */
	public byte countTypes() {
		byte types = 0;
	    // Index 2, type 4, is skipped because removeUnusable drops threes.
	    byte[] combinationNumbers = {0, 1, 3, 4, 5, 6};
	    byte[] combinationTypes = {1, 2, 4, 8, 16, 32, 64};

	    i = 0; j = 0;
	    while (i < combinations.size() && j < combinationNumbers.length)
	    {
			if (((Combination)combinations.elementAt(i)).getType() == combinationTypes[combinationNumbers[j]])
			    types += combinationTypes[combinationNumbers[j++]];
			else if (((Combination)combinations.elementAt(i)).getType() > combinationTypes[combinationNumbers[j]])
			    { j++; continue; }
	    	i++;
		}
		return types;
    }

	private boolean findPlay(boolean forward, byte combinationType) {
		// forward scans from the strongest end down, otherwise from the weakest up; type -1
		// matches any type.
		byte pos = (byte)(forward ? combinations.size()-1 : 0);
	    byte step = (byte)(forward ? -1 : 1);

	    Combination combination = null;

		i = pos;
	    while (i > -1 && i < combinations.size()) {
		combination = (Combination)combinations.elementAt(i);
		if ((combinationType == -1 || combination.getType() == combinationType)
			&& tryPlay(combination)) return true;
		i += step;
	    }

	    return false;
	}

	/**
	 * Plays the weakest single as soon as some later non-single combination does not hold its
	 * card; failing that, the last entry is tried if it is a single.
	 */
	private boolean findLeadPlay() {
	    i = 0;
	    while (i < combinations.size() - 1) {
		Combination combination = (Combination)combinations.elementAt(i);
		if (combination.getType() == 1) {

		    j = i + 1;
		    while (j < combinations.size()) {
				Combination combination2 = (Combination)combinations.elementAt(j);
				if (combination2.getType() != 1 && !combination2.sharesCardWith(combination))
				    if (tryPlay(combination)) return true;
				j++;
		    }
		}
		i++;
	    }

	    Combination combination = (Combination)combinations.lastElement();
		if (combination.getType() == 1 && tryPlay(combination)) return true;
		return false;
	}

	private boolean tryPlay(Combination combination) {
		if (game.playCombination(combination)) {
			game.sound.play(0, 1);
			removeCardsIn(combination);
			return true;
		}
		return false;
	}

	/* 	Здесь i является индексом текущей карты,
		которую надо проверить на
		предмет её нахождения в массиве flagged */

	public boolean isGroupPlay() {
		byte[] combinationIndexes = new byte[5];
		boolean isGroupPlay = true;
	    int k = 0;
	    Combination combination;
	    Combination lastCombination = null;
		i = 0;

		while (i < cardCount()) {
		    if (getCard(i).isFlagged())
		    {
				k++;
				// More than five flagged cards can match no combination.
				if(k > combinationIndexes.length) return false;
				combinationIndexes[k - 1] = (byte)i;
		    }
		    i++;
		}
		if (k > combinationIndexes.length) return false;

		i = 0;
		while(i < combinations.size())
		{
	    combination = (Combination)combinations.elementAt(i);
	    isGroupPlay = true;
		// Equal size plus holding every flagged card means the same set, since cards are distinct;
		// the first such entry is played.
		if (combination.size() == k)
		{
		    j = 0;
		    while (j < k) {
				if (!combination.contains(getCard(combinationIndexes[j])))
				    isGroupPlay = false;
		    	j++;
			}
			if(isGroupPlay)	return tryPlay(combination);
		}
		else isGroupPlay = false;
		i++;
	}
    // When nothing matches, the last entry checked leaves this false; an empty list leaves it
    // true.
    return isGroupPlay;
    }

    public void addCard(Card card) { hand.addElement(card); }

    public int cardCount() { return hand.size(); }

    /**
     * null only when pos exceeds cardCount; pos equal to cardCount would fail in elementAt, so
     * handleInput checks the pass slot first.
     */
    public Card getCard(int pos) { return cardCount() < pos ? null : (Card)hand.elementAt(pos); }

    public boolean removeCardsIn(Combination combination) {
		removeCombinationsWith(combination);
	    i = 0;
	    while (i < cardCount()) {
			// i-- keeps the index on the element that shifted into the removed slot.
			if (combination.contains(getCard(i))) hand.removeElementAt(i--);
		    i++;
		}
		return true;
	}

    private boolean removeCombinationsWith(Combination combination) {
		i = 0;
		while (i < combinations.size()) {
		    if (((Combination)combinations.elementAt(i)).sharesCardWith(combination))
			combinations.removeElementAt(i--);
		    i++;
		}
		return true;
    }

	private void swapCards(int k, Card first, int l, Card second) {
		// Position l gets first and k gets second, swapping the two.
		hand.setElementAt(first, l);
	    hand.setElementAt(second, k);
	}

    public void sortHand() {
		Card first, second;

		if (cardCount() <= 1) return;

		i = 0;
	    while (i < cardCount() - 1) {
			first = getCard(i);
			j = i + 1;
			while (j < cardCount()) {
		    	second = getCard(j);
		    	// Orders by plain rank, then value, so ranks 0 and 1 come first, unlike
		    	// Card.beats; Combination depends on this order.
		    	if (first.getRank() > second.getRank()) {
					swapCards(i, first, j, second); first = second;
		    	}
				else if (first.getRank() == second.getRank() && first.getValue() > second.getValue()) {
					swapCards(i, first, j, second); first = second;
		    	}
		    	j++;
			}
		i++;
	    }
	}

	public boolean hasDeuce() {
		i = 0;
		while (i < cardCount()) {
		    // Only card value 2 counts, so after a full deal exactly one seat matches.
		    if (getCard(i).isTwo()) return true;
		    i++;
		}
	return false;
    }

    public boolean isComputer() { return !human; }
}
