/*
 * Runs one deal for four seats: a worker thread started by startGame polls phase, shuffling in 0,
 * dealing in 1 and playing computer turns in 9, while handleInput drives the human seat. Phase 2
 * is the opening lead, 3 a free lead, 4 following; handleInput moves 5 to 6 and restarts from 6 or
 * 7, and 8 stops the thread. played holds the current trick's combinations and PASS markers;
 * playCombination checks each play against the last real combination, advanceTurn moves the seat
 * or clears the trick after three passes, and settleRound pays the winner.
 */
package com.welrolin.eng;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class Game implements Runnable {
	public static final boolean[] initialPickedHeads = {false, false, false, false, false, false, false, false};
	public static final int[] headChips = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000};
	public static final byte[] defaultOpponentHeads = {-1, -1, -1};

	public boolean waiting = true;
	/**
	 * Unit charged per card left in hand by Seat.computeEarnings.
	 */
	public int stake = 10;
	public byte leader = -1;
	public byte startSeat = -1;
	public byte currentSeat = -1;
	/**
	 * The worker thread reads this while handleInput and the game methods write it.
	 */
	public volatile byte phase = -1;
	/**
	 * Counts seats that passed in this trick; Seat.pass raises it and advanceTurn clears it at 3.
	 */
	public byte passCount = 0;
	/**
	 * Index into the current hand; the value cardCount stands for the pass slot.
	 */
	public byte selected = 0;

	private boolean running = false;
	/**
	 * Phase to restore when phase 9 hands a turn to the worker thread.
	 */
	private byte savedPhase;

	public boolean[] pickedHeads = initialPickedHeads;
    public byte[] opponentHeads = defaultOpponentHeads;
	public Seat[] seats = new Seat[4];
	private Card[] deck = new Card[52];
	private Card[] shuffledDeck = new Card[52];
	public Vector played = null;
	private Random random = new Random(new Date().getTime());
	public SoundPlayer sound;

	/**
	 * Scratch counters shared by run and the methods it calls, reset before each loop.
	 */
	private int i, j, k;

	public Game(int playerSeat) {
		i = 0;
		while (i < deck.length) { deck[i] = new Card(i); i++; }

		i = 0;
		while (i < seats.length) { seats[i] = new Seat(this, i == playerSeat); i++; }

		played = new Vector();
		sound = new SoundPlayer();
	}

	/**
	 * Sets seats 1..3 only. Each head must index headChips (0..7); the default -1 is out of
	 * range.
	 */
	public void applyHeadChips() {
		i = 0;
		while(i < opponentHeads.length) {
			getSeat(i + 1).chips = headChips[opponentHeads[i]];
			i++;
		}
	}

	public void startGame() {
		waiting = true;
		i = 0;

		while (i < seats.length) { seats[i].reset(); i++; }

		played.removeAllElements();

		// The worker thread is created once; later deals only set phase back to 0 for it.
		if (!running) {
			running = true;
			new Thread(this).start();
		}

		phase = 0;
	}

	private void unflagAll() {
		i = 0;
		while (i < deck.length) { deck[i].unflag(); i++; }
	}

	public void handleInput(int keyCode) {
		int cardCount = -1;

		if (phase == 5) { phase = 6; }
		else if (phase == 6 || phase == 7) { waiting = true; startGame(); }
		else if (!waiting)
		{
			cardCount = getCurrentSeat().cardCount();

			switch (keyCode) {
				case -4: // next card
					// Cycles through 0..cardCount; with 13 cards, previous from 0 gives
					// (0-1+14)%14 = 13, the pass slot.
					selected = (byte) ((selected + 1) % (cardCount + 1));
				break;
				case -3: // previous card
					selected = (byte) ((selected - 1 + cardCount + 1) % (cardCount + 1));
				break;
				case -1: // flag the selected card
					if (cardCount == selected) break;
					if (getCurrentSeat().getCard(selected) != null) getCurrentSeat().getCard(selected).flag();
					break;
				case -2: // unflag the selected card
					if (cardCount == selected) break;
					if (getCurrentSeat().getCard(selected) != null) getCurrentSeat().getCard(selected).unflag();
					break;
				case -8: // pass
	// A leading seat (phase 2 or 3) cannot pass.
	if (!getCurrentSeat().isPassed() && phase != 2 && phase != 3)
					passTurn();
					break;
				case -5: // play the flagged cards, or pass when the pass slot is selected
					if (selected == cardCount)
					{
						if (played.size() > 0) passTurn();
						break;
					}
					// waiting takes the play result: a rejected set leaves input open, an accepted
					// one blocks it until advanceTurn reopens it.
					if (!(waiting = getCurrentSeat().isGroupPlay())) break;
					unflagAll();
					if (getCurrentSeat().cardCount() > 0)
						advanceTurn();
					else
						settleRound();
				break;
			}
	    }
	}

	private void passTurn() {
		waiting = true;
		getCurrentSeat().pass();
		played.addElement(Seat.PASS);
		unflagAll();
		selected = 0;
		advanceTurn();
	}

	public void countPass() {
		passCount++;
	}

	public boolean playCombination(Combination combination) {
		switch (phase) {
			case 2:
			case 3:
			if (played.size() != 0) played.removeAllElements();
			// The opening play must include deck[2], the card whose holder hasDeuce made
			// startSeat.
			if (phase != 2 || combination.contains(deck[2])) {
			    startSeat = currentSeat;
			    phase = 4;
			    played.addElement(combination);
			    return true;
			}
			return false;
			case 4:
			Combination current = Seat.PASS;
			int k = played.size();
			// Walks back past PASS markers (type -1) to the last real combination; in phase 4
			// played always starts with one, since a lead adds it.
			while (current.getType() == -1) { current = (Combination)played.elementAt(--k); }

			// A one-suit run on the table yields only to a stronger one; a four yields to any
			// one-suit run or a stronger four; anything else yields to either of those or to a
			// stronger set of its own type.
			if (current.isStraightFlush())
			{
			    if (combination.isStraightFlush())
		    	return tryPlay(current, combination);
			    return false;
			}
			if (current.isFourOfAKind())
			{
			    if (combination.isStraightFlush())
			    {
				startSeat = currentSeat;
				phase = 4;
				played.addElement(combination);
				return true;
			    }
			    if (combination.isFourOfAKind())
				return tryPlay(current, combination);
			    return false;
			}
			if (combination.isStraightFlush() || combination.isFourOfAKind())
			{
			    startSeat = currentSeat;
			    phase = 4;
			    played.addElement(combination);
			    return true;
			}
			if (current.getType() == combination.getType())
			    return tryPlay(current, combination);
			return false;
			default:
			return false;
		}
	}

	private boolean tryPlay(Combination current, Combination combination) {
		// Accepted unless the table combination beats the new one.
		if (current.beats(combination)) return false;
	    startSeat = currentSeat;
	    phase = 4;
	    played.addElement(combination);
	    return true;
	}

	public void advanceTurn() {
		switch (phase)
		{
			case 4:
		    // Below three passes the turn moves to the next seat index mod 4; three passes mean
		    // every other seat passed.
		    if(passCount < 3)
		    {
		    	currentSeat = (byte) ((currentSeat + 1) % 4);
		    	break;
		    }
		    else
		    {
				// Falls through to case 2 after a pause, so the trick clears and startSeat, the
				// seat that played last, leads in phase 3.
				phase = 3;
				pause(500);
		    }
			case 2:
		    played.removeAllElements();
		    passCount = 0;
		    i = 0;
		    while(i < seats.length) { seats[i].clearPassed(); i++; }
		    currentSeat = startSeat;
		    leader = currentSeat;
			default:
		}

	    // Computer seats and seats that already passed go through phase 9, where the worker thread
	    // calls takeTurn; a passed seat just adds a PASS there.
	    if (getCurrentSeat().isComputer() || getCurrentSeat().isPassed())
		{
	    	savedPhase = phase;
	    	phase = 9;
		}
		else {
			selected = 0;
			waiting = false;
	    }
	}

	public void settleRound() {
		i = 0;
		// The current seat is the winner; its empty hand earns nothing, so it collects the other
		// three seats' charges.
		while (i < 4) { getCurrentSeat().earned += getSeat(i).computeEarnings(); i++; }

		getCurrentSeat().chips += getCurrentSeat().earned;
		// Sound 3 marks a computer win and 2 a human win.
		sound.play(getCurrentSeat().isComputer() ? 3 : 2, 1);
		phase = 5;
	}

	public Seat getCurrentSeat() { return seats[currentSeat]; }

	public Seat getSeat(int i) { return seats[i]; }

	/**
	 * nextInt()%range lies in -(range-1)..range-1, so abs gives 0..range-1.
	 */
	public int randomInt(int range) { return Math.abs(random.nextInt() % range); }

	public void pause(int timeout) { try { Thread.sleep(timeout); } catch (InterruptedException ie) { ie.printStackTrace(); } }

	public void run() {
		while (true)
		{
			// Phases other than 0, 1, 8 and 9 do nothing here and the loop polls again.
			if (!running) break;

	    	switch (phase) {
                case 0:
		    	i = deck.length;
		    	while (i > 0)
		    	{
		        	shuffledDeck[i-1] = deck[i-1];
		        	i--;
		    	}

		    	// Two passes over positions 51..0, each swapped with a random position: 104 swaps.
		    	i = deck.length * 2;
		    	while(i > 0)
		    	{
		        	j = (i-1) % deck.length;
		 	   		k = randomInt(52);
		        	Card t = shuffledDeck[j];
		        	shuffledDeck[j] = shuffledDeck[k];
		        	shuffledDeck[k] = t;
		        	i--;
		    	}

		    	phase = 1;
		    	break;
                case 1:
		    	i = 0;
		    	j = 1;
                k = 0;
		    	while (shuffledDeck.length > i)
		    	{
			       	seats[k].addCard(shuffledDeck[i]);
			 	   	i++;
			 	   	// Deals round-robin, 13 cards to each seat.
			 	   	k = (k + 1) % 4;
	    			sound.play(0, 1);
			       	pause(250);
		    	}
		    	i = seats.length;
		    	while (i > 0) {
				seats[i-1].sortHand();
				// j stays 1 until the seat holding card 2 is found, which becomes startSeat.
				if (j != 0 && seats[i-1].hasDeuce())
				{
				    j = 0;
				    startSeat = (byte)(i-1);
				}
				i--;
	    	}
		    i = seats.length;
		    // Hands are sorted before buildCombinations; advanceTurn in phase 2 then seats
		    // startSeat as leader.
		    while (i > 0) { seats[i-1].buildCombinations(); i--; }
            phase = 2;
            	advanceTurn();
                	break;
               case 8:
                	running = false;
                	break;
                case 9:
                	phase = savedPhase;
                	getCurrentSeat().takeTurn();
                	pause(500);
                    break;
	    	}
		}
	}
}
