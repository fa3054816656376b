/*
 * Wraps one card value, 0..51 in the deck Game builds, where suit is value/13 and rank is
 * value%13, plus a selection flag. beats places ranks 0 and 1 above 12 and breaks equal ranks by
 * value.
 */
package com.welrolin.eng;

public class Card {
    private boolean flagged = false;
    private byte value = -1;

    public Card(int cardValue) {
		setValue((byte) cardValue);
    }

    public void setValue(byte cardValue) {
		value = cardValue;
    }

    public void flag() {
		flagged = true;
    }

    public void unflag() {
		flagged = false;
    }

    public boolean isFlagged() {
		return flagged;
    }

    public int getValue() {
		return value;
	}

    public int getSuit() {
		return value / 13;
    }

    public int getRank() {
		return value % 13;
    }

    public boolean beats(Card card) {
		int rank1 = getRank();
		int rank2 = card.getRank();

		// Rank 0 becomes 13 and rank 1 becomes 14, so rank 1 against rank 12 compares 14 > 12.
		if (rank1 < 2) rank1 +=13;
	    if (rank2 < 2) rank2 +=13;

	    if(rank1 > rank2) return true;
	    if(rank1 == rank2 && getValue() > card.getValue()) return true;
	    return false;
		}

    public boolean isTwo() {
        return value == 2;
	}
}
