/*
 * Drives the Sudoku game end to end through an emulator. Each test starts the Game MIDlet and
 * presses keys on its canvas. It then checks the canvas's values by name, its painted pixels, and
 * the record stores as a new GameRecordStore reads them back. The helpers build on one another:
 * start waits for the menu, select and menu move the main-menu cursor, and newGame picks a level
 * and waits until play has begun and its sweep has ended. moveTo and enter steer the cell cursor,
 * while solve and emptyCell read the board and solution grids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import emulator.Emulator;

import org.junit.Test;

/**
 * The Sudoku jobs, each through the Game MIDlet as MicroEmulator starts it: keys pressed on its
 * canvas, and what it keeps, draws and stores.
 */
public class SudokuJobsTest {
	// SudokuCanvas screens
	static final int LOADING = 0, MENU = 1, PLAY = 2, HELP = 3, RANKING = 4, PROMPT = 5, EDITOR = 6,
			SETTINGS = 7, GAME_MENU = 8, NAME = 9, RECORDS = 10, DELETE_LIST = 11;
	// in-game menu items
	static final int REVEAL_CELL = 1, REVEAL_ALL = 2, CHECK = 3, SAVE_GAME = 4, SAVE_RECORD = 5, RESTART = 6,
			MAIN_MENU = 7;

	/**
	 * Set by start or directly in the first test; a second start replaces both this and canvas, so
	 * helpers always act on the newest instance.
	 */
	Emulator emulator;
	Object canvas;

	/**
	 * keepRecords false gives a fresh start; true lets the new instance read back what the
	 * previous start stored, which the restore tests depend on.
	 */
	void start(boolean keepRecords) {
		emulator = new Emulator("Game", keepRecords);
		canvas = emulator.current();
		// Blocks until the loading screen has given way to the menu, so helpers can press keys as
		// soon as start returns.
		waitForScreen(MENU);
	}

	int screen() {
		return Emulator.getInt(canvas, "screen");
	}

	void waitForScreen(int screen) {
		// The string only labels the wait; the condition reads the screen value again on each
		// check.
		Emulator.waitFor("screen " + screen, () -> screen() == screen);
	}

	void press(int... keys) {
		emulator.press(keys);
	}

	int[][] grid(String name) {
		// Grids are indexed [x][y], column first; each column is cloned so a snapshot taken before
		// a press stays as it was while the canvas goes on changing its own grid.
		int[][] grid = (int[][]) Emulator.get(canvas, name);
		int[][] copy = new int[9][];
		for (int x = 0; x < 9; x++) {
			copy[x] = grid[x].clone();
		}
		return copy;
	}

	/** Moves the main menu cursor to the item. */
	void select(int item) {
		// Reads menuCursor on each step and presses DOWN or UP toward the item; the cursor can be
		// -1 for the resume entry or as high as 5 for exit, as the tests below show.
		while (Emulator.getInt(canvas, "menuCursor") != item) {
			press(Emulator.getInt(canvas, "menuCursor") < item ? Emulator.DOWN : Emulator.UP);
		}
	}

	void menu(int item) {
		select(item);
		press(Emulator.FIRE);
	}

	/** Opens the in-game menu with the left soft key and fires the item. */
	void gameMenu(int item) {
		press(Emulator.SOFT_LEFT);
		assertEquals(GAME_MENU, screen());
		// Items are counted from 0, the entry that returns to the game, so item DOWN presses reach
		// the wanted row as long as the menu opens on its first row.
		for (int i = 0; i < item; i++) {
			press(Emulator.DOWN);
		}
		press(Emulator.FIRE);
	}

	void newGame(int level) {
		// select(0) puts the cursor on new game; RIGHT steps levelIndex until it matches, and
		// levels wrap, so any level from 0 to 4 is reached.
		select(0);
		while (Emulator.getInt(canvas, "levelIndex") != level) {
			press(Emulator.RIGHT);
		}
		press(Emulator.FIRE);
		waitForPlay();
	}

	void waitForPlay() {
		waitForScreen(PLAY);
		// Play also waits for animating to turn false, so that cursor reads right after a press
		// are not disturbed by the intro sweep.
		Emulator.waitFor("the intro sweep ends", () -> !Emulator.getBoolean(canvas, "animating"));
	}

	void moveTo(int x, int y) {
		// Moves only RIGHT and DOWN, counting steps modulo 9 because the cursor wraps at the edge:
		// from cursorX 7 to x 2 takes (2 - 7 + 9) % 9 = 4 presses; the asserts confirm the wrap.
		int right = (x - Emulator.getInt(canvas, "cursorX") + 9) % 9;
		int down = (y - Emulator.getInt(canvas, "cursorY") + 9) % 9;
		for (int i = 0; i < right; i++) {
			press(Emulator.RIGHT);
		}
		for (int i = 0; i < down; i++) {
			press(Emulator.DOWN);
		}
		assertEquals(x, Emulator.getInt(canvas, "cursorX"));
		assertEquals(y, Emulator.getInt(canvas, "cursorY"));
	}

	void enter(int x, int y, int digit) {
		moveTo(x, y);
		// KEY_NUM0 + digit is the key code of that digit's key, so digit 3 presses the 3 key.
		press(Canvas.KEY_NUM0 + digit);
	}

	/** Enters the stored solution into every empty cell. */
	void solve() {
		// Only cells empty in board (the givens) are entered; pressing the digit a cell already
		// holds clears it, so the caller first clears any entry that matches the solution.
		int[][] board = grid("board");
		int[][] solution = grid("solution");
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				if (board[x][y] == 0) {
					enter(x, y, solution[x][y]);
				}
			}
		}
	}

	/**
	 * Scans x outer and y inner, so the result is the topmost empty cell of the leftmost column
	 * that has one; a grid with no empty cell fails the test.
	 */
	int[] emptyCell() {
		int[][] board = grid("board");
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				if (board[x][y] == 0) {
					return new int[] { x, y };
				}
			}
		}
		throw new AssertionError("no empty cell");
	}

	int pixel(int x, int y) {
		// Paints the canvas into a fresh 240x320 image and reads one pixel; the mask drops the
		// alpha byte so results compare with plain 0xRRGGBB colours.
		Image image = Image.createImage(240, 320);
		emulator.access.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static int count(int[][] grid) {
		int n = 0;
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				if (grid[x][y] != 0) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void startShowsTheLoadingScreenThenTheMenu() {
		// Built by hand rather than through start, because start would wait past the loading
		// screen that this test checks first.
		emulator = new Emulator("Game", false);
		canvas = emulator.current();
		assertEquals(LOADING, screen());
		waitForScreen(MENU);
		assertTrue(Emulator.get(canvas, "sound") != null);
		// the menu's highlight bar stands on "new game", the first row below the two extra entries
		assertEquals(0xFFFF00, pixel(60, 54 + 10 + 2 * 24 + 5));
		// Row 0, sampled at y 69, stays white, so the yellow at y 117 belongs to row 2 alone.
		assertEquals(0xFFFFFF, pixel(60, 54 + 10 + 5));
	}

	@Test
	public void menuMovesWithinItsEntriesAndPicksTheLevel() {
		start(false);
		press(Emulator.UP);
		assertEquals("no resume or saved game: UP from new game wraps to exit", 5, Emulator.getInt(canvas, "menuCursor"));
		// DOWN wraps from exit (5) back to new game (0); LEFT on new game then steps levelIndex
		// from 0 to 4, so the levels wrap as well.
		press(Emulator.DOWN, Emulator.LEFT);
		assertEquals(0, Emulator.getInt(canvas, "menuCursor"));
		assertEquals(4, Emulator.getInt(canvas, "levelIndex"));
		// Two RIGHT presses from level 4 give 0 and then 1.
		press(Emulator.RIGHT, Emulator.RIGHT);
		assertEquals(1, Emulator.getInt(canvas, "levelIndex"));
		press(Emulator.DOWN, Emulator.RIGHT);
		assertEquals("LEFT/RIGHT only pick the level on new game", 1, Emulator.getInt(canvas, "levelIndex"));
		// Cursor 1 is the fourth drawn row, below the two extra entries, so the highlight shows at
		// y 54 + 10 + 72 + 5 = 141.
		assertEquals(0xFFFF00, pixel(60, 54 + 10 + 3 * 24 + 5));

		// a game in progress adds the resume entry above new game
		press(Emulator.UP);
		newGame(1);
		gameMenu(MAIN_MENU);
		assertEquals(MENU, screen());
		// With a game in progress, UP from new game lands on -1, the resume entry, and fire goes
		// straight back to play.
		press(Emulator.UP);
		assertEquals(-1, Emulator.getInt(canvas, "menuCursor"));
		press(Emulator.FIRE);
		assertEquals(PLAY, screen());
	}

	@Test
	public void newGameDealsAPuzzleOfTheChosenLevel() {
		start(false);
		SudokuPuzzles puzzles = new SudokuPuzzles();
		for (int level : new int[] { 0, 4 }) {
			newGame(level);
			assertEquals(level, Emulator.getInt(canvas, "difficulty"));
			int[][] board = grid("board");
			int[][] solution = grid("solution");
			// The count of givens must equal that of built-in puzzle 0 of the same level.
			assertEquals(count(columns(puzzles.getPuzzle(level, 0))), count(board));
			assertArrayEquals("entries start as the givens", board, grid("userBoard"));
			for (int x = 0; x < 9; x++) {
				for (int y = 0; y < 9; y++) {
					// Each given must agree with the solution, and the solution must hold no digit
					// twice in a column, a row or a 3x3 box.
					assertTrue(board[x][y] == 0 || board[x][y] == solution[x][y]);
					for (int i = 0; i < 9; i++) {
						assertTrue(i == y || solution[x][i] != solution[x][y]);
						assertTrue(i == x || solution[i][y] != solution[x][y]);
						// Here i walks the box: for x 4 and y 7 the box starts at (3, 6), so i 5
						// gives (3 + 2, 6 + 1) = (5, 7).
						int bx = x / 3 * 3 + i % 3, by = y / 3 * 3 + i / 3;
						assertTrue(bx == x && by == y || solution[bx][by] != solution[x][y]);
					}
				}
			}
			// Waiting for a nonzero time before leaving checks that elapsedSeconds advances during
			// play.
			Emulator.waitFor("the clock runs", () -> Emulator.getInt(canvas, "elapsedSeconds") > 0);
			gameMenu(MAIN_MENU);
		}
	}

	@Test
	public void playEntersDigitsNotesAndMarksConflicts() {
		start(false);
		newGame(0);
		int[][] board = grid("board");
		int[][] solution = grid("solution");
		int[] cell = emptyCell();
		int x = cell[0], y = cell[1];
		moveTo(x, y);
		// the candidate strip holds exactly the digits not in the cell's row, column and box
		int[] candidates = (int[]) Emulator.get(canvas, "candidates");
		// candidates is indexed by digit, and nonzero means allowed; the solution digit must be
		// offered, while every given in the cell's row must be ruled out.
		assertTrue(candidates[solution[x][y]] != 0);
		for (int i = 0; i < 9; i++) {
			if (board[i][y] != 0) {
				assertEquals(0, candidates[board[i][y]]);
			}
		}

		// Takes the first given in row y, scanning x from 0; entering it puts that digit twice in
		// the row, so conflicts is set for the cell.
		int given = 0;
		for (int i = 0; i < 9 && given == 0; i++) {
			given = board[i][y];
		}
		press(Canvas.KEY_NUM0 + given);
		assertEquals(given, grid("userBoard")[x][y]);
		assertEquals(1, grid("conflicts")[x][y]);
		press(Canvas.KEY_NUM0 + given);
		assertEquals("the same digit again clears the cell", 0, grid("userBoard")[x][y]);
		assertEquals(0, grid("conflicts")[x][y]);

		press(Canvas.KEY_STAR, Canvas.KEY_NUM5);
		// Fetched once and not copied; the asserts after the following presses read changes
		// through this same reference.
		int[][][] notes = (int[][][]) Emulator.get(canvas, "notes");
		assertEquals(5, notes[x][y][0]);
		assertEquals("* notes one digit only", 0, grid("userBoard")[x][y]);
		// After SOFT_RIGHT, 6 fills the next note slot and 5 entered again removes the note it had
		// made.
		press(Emulator.SOFT_RIGHT, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		assertEquals(0, notes[x][y][0]);
		assertEquals(6, notes[x][y][1]);
		// # followed by a digit sets selectedDigit to that digit.
		press(Emulator.SOFT_RIGHT, Canvas.KEY_POUND, Canvas.KEY_NUM7);
		assertEquals(7, Emulator.getInt(canvas, "selectedDigit"));

		// filling the last empty cell of a column makes that column blink
		for (int j = 0; j < 9; j++) {
			if (board[x][j] == 0) {
				enter(x, j, solution[x][j]);
			}
		}
		// selX holds the index of the column that blinks.
		assertEquals(x, Emulator.getInt(canvas, "selX"));
	}

	@Test
	public void aRightSolutionIsRecordedAndRankedAWrongOneIsNot() {
		start(false);
		newGame(0);
		int[] cell = emptyCell();
		// solution % 9 + 1 always differs from the solution digit: 9 gives 1 and 4 gives 5.
		int wrong = grid("solution")[cell[0]][cell[1]] % 9 + 1;
		enter(cell[0], cell[1], wrong);
		gameMenu(CHECK);
		assertEquals(PROMPT, screen());
		assertFalse(Emulator.getBoolean(canvas, "isSolved"));
		press(Emulator.FIRE);
		assertEquals("wrong: go on", PLAY, screen());

		// Pressing the wrong digit again clears it, so that solve later starts from an empty cell.
		press(Canvas.KEY_NUM0 + wrong);
		gameMenu(MAIN_MENU);
		// UP then FIRE picks the resume entry, so the same game comes back.
		press(Emulator.UP, Emulator.FIRE);
		waitForPlay();
		solve();
		// The ranked score must equal elapsedSeconds, so the clock needs to show at least one
		// second first.
		Emulator.waitFor("a second on the clock", () -> Emulator.getInt(canvas, "elapsedSeconds") > 0);
		gameMenu(CHECK);
		assertTrue(Emulator.getBoolean(canvas, "isSolved"));
		long time = Emulator.getInt(canvas, "elapsedSeconds");
		// tick reaching 1 is the point after which the test expects the score to be stored.
		Emulator.waitFor("the time is ranked", () -> Emulator.getInt(canvas, "tick") == 1);
		// A new GameRecordStore reads the stores afresh; scores[0][0] is level 0's best time.
		assertEquals(time, new GameRecordStore(5, 5).scores[0][0]);
		press(Emulator.FIRE);
		assertEquals("right: offered as a record", NAME, screen());

		// named and kept, the solved game that was resumed is over: the menu starts a new one
		press(Canvas.KEY_NUM2, Emulator.FIRE);
		assertEquals(MENU, screen());
		press(Emulator.FIRE);
		waitForPlay();
		// A new game has no entries yet, so userBoard equals board.
		assertArrayEquals("a new game, not the solved one", grid("board"), grid("userBoard"));

		// a wrong check that is left goes to the menu and ranks nothing
		gameMenu(CHECK);
		// RIGHT moves the prompt to its second choice, which leaves for the menu.
		press(Emulator.RIGHT, Emulator.FIRE);
		assertEquals(MENU, screen());
		// scores[0][1] stays 0, so the only ranked time is the earlier one.
		assertEquals(0, new GameRecordStore(5, 5).scores[0][1]);
	}

	@Test
	public void inGameMenuRevealsRestartsAndLeaves() {
		start(false);
		newGame(0);
		int[] cell = emptyCell();
		moveTo(cell[0], cell[1]);
		gameMenu(0);
		assertEquals("back to the game", PLAY, screen());
		long before = Emulator.getInt(canvas, "elapsedSeconds");
		// Revealing one cell adds at least 30 seconds to the clock.
		gameMenu(REVEAL_CELL);
		assertEquals(PLAY, screen());
		assertEquals(grid("solution")[cell[0]][cell[1]], grid("userBoard")[cell[0]][cell[1]]);
		assertTrue(Emulator.getInt(canvas, "elapsedSeconds") >= before + 30);

		// RESTART asks first, and fire confirms it.
		gameMenu(RESTART);
		press(Emulator.FIRE);
		waitForPlay();
		assertArrayEquals(grid("board"), grid("userBoard"));
		assertTrue("the clock starts again", Emulator.getInt(canvas, "elapsedSeconds") < 30);

		gameMenu(REVEAL_ALL);
		assertArrayEquals(grid("solution"), grid("userBoard"));
		// After REVEAL_ALL the game is in solved mode, and fire goes from there to the menu.
		assertTrue(Emulator.getBoolean(canvas, "solvedMode"));
		press(Emulator.FIRE);
		assertEquals(MENU, screen());
	}

	@Test
	public void aSavedGameIsRestoredAfterTheMIDletStartsAgain() {
		start(false);
		newGame(2);
		int[] cell = emptyCell();
		enter(cell[0], cell[1], 4);
		Emulator.waitFor("a second on the clock", () -> Emulator.getInt(canvas, "elapsedSeconds") > 0);
		gameMenu(SAVE_GAME);
		// The time is read before fire confirms the save; after that, play goes on.
		int time = Emulator.getInt(canvas, "elapsedSeconds");
		press(Emulator.FIRE);
		assertEquals(PLAY, screen());
		int[][] board = grid("board");
		int[][] entries = grid("userBoard");

		// start(true) replaces emulator and canvas but keeps the stores, as a new start of the
		// MIDlet would.
		start(true);
		press(Emulator.UP);
		assertEquals("the saved game entry", -1, Emulator.getInt(canvas, "menuCursor"));
		press(Emulator.FIRE);
		waitForPlay();
		assertArrayEquals(board, grid("board"));
		assertArrayEquals(entries, grid("userBoard"));
		int restored = Emulator.getInt(canvas, "elapsedSeconds");
		// The restored time may be up to one second above the time read when saving.
		assertTrue(restored >= time && restored <= time + 1);
		assertEquals(2, Emulator.getInt(canvas, "difficulty"));
	}

	/** Saves the current game as a record named by one key press, from the in-game menu. */
	void saveAsRecord(int key) {
		// key is pressed once, so the name is that key's first letter: KEY_NUM2 gives A and
		// KEY_NUM5 gives J.
		gameMenu(SAVE_RECORD);
		assertEquals(NAME, screen());
		press(key, Emulator.FIRE);
		assertEquals(PLAY, screen());
	}

	/** Opens the record at the list position from the main menu and returns its givens. */
	int[][] openRecord(int position) {
		// Main menu item 1 opens the records list; position 0 of that list is the editor entry
		// (edit uses it), so records start at position 1.
		menu(1);
		assertEquals(RECORDS, screen());
		while (Emulator.getInt(canvas, "listCursor") != position) {
			press(Emulator.DOWN);
		}
		press(Emulator.FIRE);
		waitForPlay();
		int[][] board = grid("board");
		// Goes back to the main menu before returning, so the caller can open the next record
		// straight away.
		gameMenu(MAIN_MENU);
		return board;
	}

	String[] names() {
		return (String[]) Emulator.get(canvas, "recordNames");
	}

	@Test
	public void afterADeleteEachRecordOpensItsOwnPuzzle() {
		start(false);
		int[][][] boards = new int[3][][];
		// Keys 2, 3 and 4 give the names A, D and G.
		for (int i = 0; i < 3; i++) {
			newGame(0);
			boards[i] = grid("board");
			saveAsRecord(Canvas.KEY_NUM2 + i);
			gameMenu(MAIN_MENU);
		}
		// newest first: position 1 is C, 2 is B, 3 is A
		assertArrayEquals(boards[1], openRecord(2));
		menu(1);
		// The list reopens with its cursor still on position 2, so SOFT_RIGHT deletes boards[1]'s
		// record; SOFT_LEFT then leaves the list.
		press(Emulator.SOFT_RIGHT);
		assertEquals(2, Emulator.getInt(canvas, "recordCount"));
		press(Emulator.SOFT_LEFT);
		assertArrayEquals(boards[2], openRecord(1));
		assertArrayEquals(boards[0], openRecord(2));

		// Started again with kept records, the order left by the delete is still there.
		start(true);
		assertEquals(2, Emulator.getInt(canvas, "recordCount"));
		assertArrayEquals(boards[2], openRecord(1));
		assertArrayEquals(boards[0], openRecord(2));

		// a new record takes the freed slot
		newGame(0);
		int[][] board = grid("board");
		saveAsRecord(Canvas.KEY_NUM5);
		gameMenu(MAIN_MENU);
		// recordNames is indexed by storage slot, not list position: J lands in slot 1, where the
		// deleted record was, yet it lists first as the newest.
		assertEquals("J", names()[1]);
		assertArrayEquals(board, openRecord(1));
		assertArrayEquals(boards[2], openRecord(2));
		assertArrayEquals(boards[0], openRecord(3));
	}

	/** Opens the puzzle editor from position 0 of the records list and enters the givens. */
	void edit(int[][] givens) {
		menu(1);
		// Position 0 of the records list is the editor entry; UP is pressed because the list may
		// open with its cursor elsewhere.
		while (Emulator.getInt(canvas, "listCursor") != 0) {
			press(Emulator.UP);
		}
		press(Emulator.FIRE);
		assertEquals(EDITOR, screen());
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				if (givens[x][y] != 0) {
					enter(x, y, givens[x][y]);
				}
			}
		}
		// SOFT_RIGHT hands the entered givens on for checking and solving.
		press(Emulator.SOFT_RIGHT);
	}

	static int[][] columns(int[] packed) {
		int[][] grid = new int[9][9];
		for (int x = 0; x < 9; x++) {
			// Each packed int is one column read from y 0 down, with y 8 as the units digit:
			// 530070000 unpacks to 5, 3, 0, 0, 7, 0, 0, 0, 0. A column whose top cells are empty
			// is simply a smaller number, and its missing high digits come out as 0.
			for (int y = 8, digits = packed[x]; y >= 0; y--, digits /= 10) {
				grid[x][y] = digits % 10;
			}
		}
		return grid;
	}

	@Test
	public void theEditorKeepsAPuzzleWithOneSolutionAsARecord() {
		start(false);
		SudokuPuzzles puzzles = new SudokuPuzzles();
		edit(columns(puzzles.getPuzzle(0, 0)));
		// The solver finishes after the key press, so the test waits for the name screen before it
		// reads solution.
		waitForScreen(NAME);
		assertArrayEquals(columns(puzzles.getSolution(0, 0)), grid("solution"));

		press(Emulator.FIRE);
		assertEquals("an empty name is refused", NAME, screen());
		// LEFT erases the A, and the next 2 starts a fresh A instead of cycling on to B.
		press(Canvas.KEY_NUM2, Emulator.LEFT, Canvas.KEY_NUM2);
		assertEquals("the same key into an emptied name starts a letter", "A", Emulator.get(canvas, "typedName"));
		// 2 after A cycles it to B, 3 starts D, LEFT erases the D and 8 starts T, which gives BT.
		press(Canvas.KEY_NUM2, Canvas.KEY_NUM3, Emulator.LEFT, Canvas.KEY_NUM8);
		assertEquals("BT", Emulator.get(canvas, "typedName"));
		// DOWN then FIRE confirms the name and returns to the menu.
		press(Emulator.DOWN, Emulator.FIRE);
		assertEquals(MENU, screen());
		assertEquals("BT", names()[0]);
		int[][] kept = openRecord(1);
		assertArrayEquals(columns(puzzles.getPuzzle(0, 0)), kept);
	}

	@Test
	public void theEditorRefusesConflictsFewGivensAndNoneOrManySolutions() {
		start(false);
		int[][] solution = columns(new SudokuPuzzles().getSolution(1, 0));

		int[][] few = new int[9][9];
		// A single given, far below the 20 the editor needs.
		few[0][0] = solution[0][0];
		edit(few);
		assertTrue("fewer than 20 givens", Emulator.getBoolean(canvas, "rejected"));
		// Fire dismisses the refusal and clears rejected.
		press(Emulator.FIRE);
		assertFalse(Emulator.getBoolean(canvas, "rejected"));

		int[][] conflict = new int[9][9];
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 3; y++) {
				conflict[x][y] = solution[x][y];
			}
		}
		// Rows 0 to 2 are complete; (4,4) copies the digit at (4,0), so column 4 holds it twice.
		conflict[4][4] = solution[4][0];
		// SOFT_LEFT leaves the editor so that edit can open it again from the main menu.
		press(Emulator.SOFT_LEFT);
		edit(conflict);
		assertTrue(Emulator.getBoolean(canvas, "hasConflict"));
		assertTrue(Emulator.getBoolean(canvas, "rejected"));
		press(Emulator.FIRE, Emulator.SOFT_LEFT);

		// rows 0 and 1 and two more cells: far more than two solutions
		int[][] many = new int[9][9];
		for (int x = 0; x < 9; x++) {
			many[x][0] = solution[x][0];
			many[x][1] = solution[x][1];
		}
		many[0][2] = solution[0][2];
		many[1][2] = solution[1][2];
		edit(many);
		// Polled rather than read at once, because the search ends after the press; the editor
		// stays on screen afterwards.
		Emulator.waitFor("the solver gives up", () -> Emulator.getBoolean(canvas, "rejected"));
		assertEquals(EDITOR, screen());
		press(Emulator.FIRE, Emulator.SOFT_LEFT);

		// all but cell (0,0); then 9 moves from its row into column 0, leaving (0,0) no digit
		int[][] none = columns(new SudokuPuzzles().getSolution(1, 0));
		// Clearing (0,0) leaves it exactly one possible digit; the loop below moves that digit
		// into column 0 lower down, so (0,0) has none, without putting a repeat into any column,
		// row or box.
		int nine = none[0][0];
		none[0][0] = 0;
		for (int y = 1; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				// x > 2 takes the digit from outside the left boxes; it moves to (0, y), and any
				// copy elsewhere in that left box is cleared, so row y and the box keep one copy
				// each.
				if (none[x][y] == nine && x > 2) {
					none[x][y] = 0;
					none[0][y] = nine;
					for (int bx = 0; bx < 3; bx++) {
						for (int by = y / 3 * 3; by < y / 3 * 3 + 3; by++) {
							if ((bx != 0 || by != y) && none[bx][by] == nine) {
								none[bx][by] = 0;
							}
						}
					}
					// Setting y to 9 together with the break ends both loops after the first move.
					y = 9;
					break;
				}
			}
		}
		edit(none);
		// With no conflict present, the refusal that follows can only come from the solver finding
		// no solution.
		assertFalse(Emulator.getBoolean(canvas, "hasConflict"));
		Emulator.waitFor("the solver finds none", () -> Emulator.getBoolean(canvas, "rejected"));
		assertEquals(EDITOR, screen());
	}

	@Test
	public void withThirtyRecordsOneIsDeletedBeforeANewOne() {
		start(false);
		newGame(0);
		// The first record is named D (key 3) and the other 29 are named A.
		saveAsRecord(Canvas.KEY_NUM3);
		for (int i = 1; i < 30; i++) {
			saveAsRecord(Canvas.KEY_NUM2);
		}
		// A 31st save opens the delete list instead of the name screen.
		gameMenu(SAVE_RECORD);
		assertEquals(DELETE_LIST, screen());
		// UP from the first row wraps to the last record, the oldest, and DOWN from there to the first
		press(Emulator.UP, Emulator.DOWN);
		// A sum of 0 shows the cursor back on the first row of the first page.
		assertEquals(0, Emulator.getInt(canvas, "listPage") + Emulator.getInt(canvas, "deleteCursor"));
		// UP selects the oldest record, D, and SOFT_RIGHT deletes it, going on to the name screen
		// with 29 records left.
		press(Emulator.UP, Emulator.SOFT_RIGHT);
		assertEquals(NAME, screen());
		assertEquals(29, Emulator.getInt(canvas, "recordCount"));
		assertFalse(java.util.Arrays.asList(names()).contains("D"));
		// Key 9's first letter, W, names the 30th record.
		press(Canvas.KEY_NUM9, Emulator.FIRE);
		assertEquals(30, Emulator.getInt(canvas, "recordCount"));
		java.util.Vector builds = new GameRecordStore(5, 5).getBuilds();
		assertEquals(30, builds.size());
		// No kept build has an empty name after id 0.
		assertFalse(builds.contains("0,"));
	}

	@Test
	public void settingsToggleSoundConflictMarksCandidatesAndBackground() {
		start(false);
		menu(2);
		assertEquals(SETTINGS, screen());
		// Fire toggles the current row and DOWN steps to the next: sound, highlight, auto notes,
		// then the background row, where RIGHT moves bgIndex from 0 to 1.
		press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT);
		assertFalse(Emulator.getBoolean(canvas, "soundOn"));
		assertFalse(Emulator.getBoolean(canvas, "highlightOn"));
		assertFalse(Emulator.getBoolean(canvas, "autoNote"));
		assertEquals(1, Emulator.getInt(canvas, "bgIndex"));
		// Two LEFT presses from 1 give 0 and then 2, wrapping over the three backgrounds.
		press(Emulator.LEFT, Emulator.LEFT);
		assertEquals(2, Emulator.getInt(canvas, "bgIndex"));
		press(Emulator.SOFT_RIGHT);
		assertEquals(MENU, screen());

		newGame(0);
		int[][] board = grid("board");
		int gx = 0, gy = 0;
		// Steps x across and then y down until it reaches a given.
		while (board[gx][gy] == 0) {
			gx = (gx + 1) % 9;
			gy += gx == 0 ? 1 : 0;
		}
		moveTo((gx + 1) % 9, gy);
		// Cells are 23 pixels apart from x 16 and y 56, and the sample is taken 5 pixels in: a
		// given at (1, 0) is read at (44, 61).
		assertEquals("given digits stand on the background's colour", GameConstants.BG_COLORS[2],
				pixel(16 + gx * 23 + 5, 56 + gy * 23 + 5));
		int[] cell = emptyCell();
		int given = 0;
		for (int i = 0; i < 9 && given == 0; i++) {
			given = board[i][cell[1]];
		}
		enter(cell[0], cell[1], given);
		assertEquals("no conflict marks while highlighting is off", 0, grid("conflicts")[cell[0]][cell[1]]);
		assertTrue("no candidate strip", Emulator.getBoolean(canvas, "cursorBlocked"));
	}

	@Test
	public void helpHasThreePages() {
		start(false);
		menu(3);
		assertEquals(HELP, screen());
		// helpPage runs from 0 to 2 and wraps both ways.
		press(Emulator.RIGHT, Emulator.RIGHT);
		assertEquals(2, Emulator.getInt(canvas, "helpPage"));
		press(Emulator.RIGHT);
		assertEquals(0, Emulator.getInt(canvas, "helpPage"));
		press(Emulator.LEFT);
		assertEquals(2, Emulator.getInt(canvas, "helpPage"));
		press(Emulator.SOFT_LEFT);
		assertEquals(MENU, screen());
	}

	@Test
	public void rankingShowsEachLevelsBestTimes() {
		start(false);
		menu(4);
		assertEquals(RANKING, screen());
		// rankCursor wraps over five levels: LEFT from 0 gives 4, and two RIGHT presses then give
		// 0 and 1.
		press(Emulator.LEFT);
		assertEquals(4, Emulator.getInt(canvas, "rankCursor"));
		press(Emulator.RIGHT, Emulator.RIGHT);
		assertEquals(1, Emulator.getInt(canvas, "rankCursor"));
		press(Emulator.SOFT_RIGHT);
		assertEquals(MENU, screen());
	}

	@Test
	public void exitEndsTheMIDlet() {
		start(false);
		// Item 5 is exit.
		select(5);
		// the emulator stops handing on events once the MIDlet has gone, so this press is not awaited
		emulator.access.keyPressed(Emulator.FIRE);
		// The destroyed flag is read from emulator.midlet, since the canvas no longer takes
		// events.
		Emulator.waitFor("the MIDlet ends", () -> Emulator.getBoolean(emulator.midlet, "destroyed"));
	}
}
