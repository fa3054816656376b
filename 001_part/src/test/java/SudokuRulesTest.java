/*
 * Checks the rules under the Sudoku jobs directly on GameRecordStore, SudokuSolver and
 * SudokuPuzzles, with the Game MIDlet running so that its canvas exists. Each store test writes
 * through one GameRecordStore and reads back through a new one, so what is checked is what the
 * stores kept. The solver test watches the canvas's screen and solution values for the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the Sudoku jobs rest on: the ranking order, the saved game and the kept builds in the
 * record stores, read back by a new GameRecordStore as the next start of the MIDlet does, the
 * solver's one search at a time, and the built-in puzzles.
 */
public class SudokuRulesTest {

	SudokuCanvas canvas;

	@Before
	public void startWithEmptyStores() {
		// Started without kept records before each test, and held until screen 1, the menu, so
		// loading has finished before any store is touched.
		canvas = (SudokuCanvas) new Emulator("Game", false).current();
		Emulator.waitFor("the menu", () -> Emulator.getInt(canvas, "screen") == 1);
	}

	@Test
	public void addScoreKeepsEachLevelAscendingWithATieAfterItsEqual() {
		GameRecordStore store = new GameRecordStore(5, 5);
		// Level 2 only: 20, 10, 30 and 20 are kept as 10, 20, 20, 30, with the empty fifth place
		// read as 0.
		store.addScore(2, 20);
		store.addScore(2, 10);
		store.addScore(2, 30);
		store.addScore(2, 20);
		assertArrayEquals(new long[] { 10, 20, 20, 30, 0 }, new GameRecordStore(5, 5).scores[2]);

		// 5 goes first and pushes 30 off; the second 30 only equals the last place and 31 is
		// worse, so neither is kept.
		store.addScore(2, 5);
		store.addScore(2, 30);
		store.addScore(2, 31);
		GameRecordStore read = new GameRecordStore(5, 5);
		assertArrayEquals("a full list of lower or equal times refuses the score", new long[] { 5, 10, 20, 20, 30 }, read.scores[2]);
		// The other levels stay all zero.
		assertArrayEquals(new long[5], read.scores[1]);
	}

	@Test
	public void aSecondSaveReplacesTheSavedGame() {
		int[][] puzzle = new int[9][9];
		int[][] solution = new int[9][9];
		int[][] entries = new int[9][9];
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				// (x + y * 3 + y / 3) % 9 + 1 makes a valid grid: row 0 is 1 to 9, row 1 starts at
				// 4 and row 3 at 2.
				solution[x][y] = (x + y * 3 + y / 3) % 9 + 1;
				entries[x][y] = x == y ? solution[x][y] : 0;
			}
		}
		puzzle[8][0] = solution[8][0];
		GameRecordStore store = new GameRecordStore(5, 5);
		// The first save, with time 12 and level 1, is replaced by the second one.
		store.saveGame("SudokuGame", 0, puzzle, solution, puzzle, 12, 1);
		store.saveGame("SudokuGame", 0, puzzle, solution, entries, 345, 4);

		GameRecordStore read = new GameRecordStore(5, 5);
		read.loadGame("SudokuGame", 0);
		assertTrue(read.hasSavedGame());
		// cells are written row by row, x across
		assertEquals(81, read.getPuzzle().length());
		// Character y * 9 + x holds cell (x, y): (8, 0) is character 8, (0, 1) is character 9 and
		// (4, 4) is character 40.
		assertEquals(solution[8][0], read.getPuzzle().charAt(8) - '0');
		assertEquals(0, read.getPuzzle().charAt(9) - '0');
		assertEquals(solution[0][1], read.getSolution().charAt(9) - '0');
		assertEquals(entries[4][4], read.getCurrent().charAt(4 * 9 + 4) - '0');
		assertEquals("345", read.getTime());
		assertEquals("4", read.getLevel());
	}

	@Test
	public void aBuildSavedAgainUnderANewNameKeepsTheNewName() {
		int[][] grid = SudokuJobsTest.columns(new SudokuPuzzles().getPuzzle(0, 0));
		GameRecordStore store = new GameRecordStore(5, 5);
		store.saveBuild(true, 1, "A", 0, grid, grid, grid, 0, -1);
		store.saveBuild(true, 1, "B", 0, grid, grid, grid, 0, -1);
		// Both calls use id 1, and the entry read back carries the second name.
		assertEquals("1,B", new GameRecordStore(5, 5).getBuilds().elementAt(0));
	}

	@Test
	public void theSolverRefusesASecondPuzzleWhileItSolvesTheFirst() {
		SudokuPuzzles puzzles = new SudokuPuzzles();
		SudokuSolver solver = new SudokuSolver(canvas);
		// The first puzzle is accepted and keeps solving; the second, handed over before the first
		// is done, is refused. Screen 9, the name screen, shows when the first solution arrives.
		assertTrue(solver.solve(SudokuJobsTest.columns(puzzles.getPuzzle(4, 0))));
		assertFalse(solver.solve(SudokuJobsTest.columns(puzzles.getPuzzle(0, 0))));
		Emulator.waitFor("the first puzzle's solution", () -> Emulator.getInt(canvas, "screen") == 9);
		assertArrayEquals(SudokuJobsTest.columns(puzzles.getSolution(4, 0)), (int[][]) Emulator.get(canvas, "solution"));
	}

	@Test
	public void eachBuiltInSolutionIsAGridThatFitsItsPuzzle() {
		SudokuPuzzles puzzles = new SudokuPuzzles();
		int fewest = 81;
		// Givens must fall strictly by level: the most givens at each level stay below the fewest
		// at the level before.
		for (int level = 0; level < 5; level++) {
			assertTrue(puzzles.getRowCount(level) >= 2);
			int most = 0, least = 81;
			for (int index = 0; index < puzzles.getRowCount(level); index++) {
				int[][] puzzle = SudokuJobsTest.columns(puzzles.getPuzzle(level, index));
				int[][] solution = SudokuJobsTest.columns(puzzles.getSolution(level, index));
				for (int x = 0; x < 9; x++) {
					for (int y = 0; y < 9; y++) {
						assertTrue(puzzle[x][y] == 0 || puzzle[x][y] == solution[x][y]);
						int row = 0, column = 0, box = 0;
						for (int i = 0; i < 9; i++) {
							row |= 1 << solution[i][y];
							column |= 1 << solution[x][i];
							box |= 1 << solution[x / 3 * 3 + i % 3][y / 3 * 3 + i / 3];
						}
						// Each digit d sets bit d, so a row, column and box that all hold 1 to 9
						// leave bits 1 to 9 set, which is 0x3FE.
						assertEquals(0x3FE, row & column & box);
					}
				}
				most = Math.max(most, SudokuJobsTest.count(puzzle));
				least = Math.min(least, SudokuJobsTest.count(puzzle));
			}
			assertTrue("fewer givens at a higher level", most < fewest);
			fewest = least;
		}
		// loadPuzzle divides what it is handed down to zero
		java.util.Arrays.fill(puzzles.getPuzzle(1, 1), 0);
		// The puzzle is expected to stay filled after the array that getPuzzle returned has been
		// zeroed.
		assertTrue(SudokuJobsTest.count(SudokuJobsTest.columns(puzzles.getPuzzle(1, 1))) > 0);
	}
}
