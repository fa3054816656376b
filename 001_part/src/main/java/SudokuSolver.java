import java.util.Vector;

public class SudokuSolver implements Runnable {
	private SudokuCanvas	canvas;
	private int[][]			grid;							//original puzzle, fixed numbers
	private int[][]			workGrid = new int[9][9];	//working copy, tracks the values being tested
	private Vector			solutions = new Vector();
	/**
	 * Search stops once solutionCount exceeds this. With three or more solutions, or none, run
	 * reports setRejected(true) instead of handing over a grid.
	 */
	private final int		maxSolutions = 2;
	private int				solutionCount;
	private int				row;
	private int				col;
	private volatile boolean	stopped;
	private volatile boolean	cancelled;
	private Thread			thread;

	/**
	 * Constructor for a new Sudoku Solver, pass in a SudokuCanvas that will
	 * receive the result of the search.
	 */
	public SudokuSolver(SudokuCanvas theCanvas) {
		solutionCount = 0;
		row = 0;
		col = 0;
		stopped = false;
		cancelled = false;
		canvas = theCanvas;
	}
	
	/**
	 * Call this method to stop the solver and the thread it's running in
	 */
	public void stop() {
		stopped = true;
		cancelled = true;		
	}

	/**
	 * Call to request the solver to find a solution for the given grid. If it
	 * is already solving it will return false, otherwise it will return true
	 * once the solve request is accepted.
	 */
	public boolean solve(int[][] theGrid) {
		// If the thread is already running, return false, we can't solve this
		if(null == thread) {		
			solutionCount = 0;
			row = 0;
			col = 0;
			solutions.removeAllElements();
			stopped = false;
			cancelled = false;
			grid = theGrid;
			// The search writes only to workGrid. grid stays untouched so given cells can be told
			// apart from guesses.
			copyGrid(grid, workGrid);
			
			try {
				if(null == thread){
					thread = new Thread(this);			
				}
			}
			catch(Exception e){ /* ignored */ }
			
			try{
				thread.start();
			} 
			catch(Exception e){ /* ignored */	}
		}
		else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Copies a grid of ints into another grid
	 */
	private void copyGrid(int[][] fromGrid, int[][] toGrid) {
		for(int x = 0; x < fromGrid.length; x++ ) {
			for(int y = 0; y < fromGrid[x].length; y++ ) {
				toGrid[x][y] = fromGrid[x][y];
			}
		}
	}
		
	/**
	 * Thread body: searches until stopped and reports the result to the canvas
	 */
	public void run() {
		Thread.yield();

		// Each search call places or backs off one free cell and returns, so this loop drives the
		// backtracking. Recursion only runs through consecutive given cells.
		while(!stopped){
			search();
		}
		
		if(!cancelled) {
			//one or two solutions: hand over the first one
			if(solutionCount <= maxSolutions && solutionCount != 0) {
				int [][] solution = (int[][])solutions.firstElement();
				canvas.setSolution(solution);
				canvas.setRejected(false);
			}
			else {
				canvas.setRejected(true);
			}
		}
		
		try {
			// Clearing the thread lets the next solve call start a new one.
			thread = null;
		}
		catch(Exception e) { /* ignored */ }
	}
	
	
	/**
	 * Solving algorithm
	 * 
	 */
	private void search() {
		if(solutionCount > maxSolutions) {
			stopped = true;
			return;
		}
		
		if(stopped) {
			return;
		}
		
		boolean foundAvailable;
		if(grid[row][col] != 0) {
			//already have number, go to next location
			if(advance()) {
				search();
				return;
			}
			
			//if stuck, we're done, save solution & back up
			saveSolution();
			// A given cell at the last position completes a grid, so the grid is saved before
			// backing up.
			retreat();
			
			return;
		}
		
		// available array, == 0 means not available
		int [] available = new int[10];
		// Each entry holds its own value, so a nonzero entry is a usable candidate. Index 0 is
		// always zero.
		for(int i = 0; i < available.length; i++) {
			available[i] = i;
		}
		
		//store the possible values in available
		for(int i = 0; i < 9; i++) {
			try {
			if(i != row && workGrid[i][col] != 0) {
				available[workGrid[i][col]] = 0;
			}
			}
			catch(Exception e) {
				 System.out.println("setSelectLine Err: x = " + i+" " + e.getMessage());
			}
			try {
			if(i != col && workGrid[row][i] != 0) {
				available[workGrid[row][i]] = 0;
			}
			}
			catch(Exception e) {
				 System.out.println("setSelectLine Err: y = " + i+" " + e.getMessage());
			}
		}
		//nine
		try {// 3x3 box
			int boxRow = row / 3;
			int boxCol = col / 3;
			for(int i = 0; i < 3; i++) {
				for(int j = 0; j < 3; j++) {
					try{
			// Box cells sharing the row or column were already checked above.
			if(((boxRow * 3) + i) != row && ((boxCol * 3) + j) != col) {
				if(workGrid[(boxRow * 3) + i][(boxCol * 3) + j] != 0) {
					available[workGrid[(boxRow * 3) + i][(boxCol * 3) + j]] = 0;
				}
					}
				}
					catch(Exception e) {
					}
			}
		}
		}
		catch(Exception e) {
			 System.out.println("setSelectNine Err:" + e.getMessage());
		}
		foundAvailable = false;
		int counter = 0;
		
		//There will be always one element equals zero
		for(int i = 0; i < available.length; i++) {
			if(available[i] != 0) {
				counter++;
			}
		}
		
		if(counter != 0) {	//at least one candidate left
			// Starting above the current value skips values already tried here. If the cell holds
			// 4 and only 5 and 7 remain, 5 is next.
			for(int i = workGrid[row][col] + 1; i < available.length; i++) {
				if(available[i] != 0) {
					workGrid[row][col] = available[i];
					foundAvailable = true;
					break;
				}
			}
			//found available # at this location
			if(foundAvailable) {
				// advance fails only at the last cell, so placing a value there means the grid is
				// full.
				if(advance()) {
					return;
				}
				
				//need to backup & keep track of the solution
				saveSolution();
				// Cleared so the cell no longer constrains its neighbours and its next visit
				// starts from 1.
				workGrid[row][col] = 0;
				retreat();
				return;
			}
			
			//no available #, need to backup
			workGrid[row][col] = 0;
			// Backing up past the first cell means every combination has been tried.
			if(!retreat()) {
				stopped = true;
			}
			return;
		}
		
		//no available #, backup
		if(!retreat()) {
			stopped = true;
		}
		
		return;
	}
	
	
	/**
	 * Moves to the next cell; false when already at the last one
	 */
	private boolean advance() {
		//reach the last one, done
		if(row == 8 && col == 8) {
			// Cells are visited column by column, so (8,0) is followed by (0,1).
			return false;
		}
		
		row++;
		if(row >= 9) {
			row = 0;
			col++;
		}
		
		return true;
	}
	
	
	/**
	 * Moves back to the previous free cell; false when at the first one
	 */
	private boolean retreat() {
		//reach the first one, done, no need to back track any more
		if(row == 0 && col == 0) {
			// Given cells are skipped recursively, so on success the cursor lands on a free cell
			// holding its last tried value.
			return false;
		}
		
		row--;
		if(row < 0) {
			row = 8;
			col--;
		}
		
		//original number
		if(grid[row][col] != 0) {
			return retreat();
		}
		

		return true;
	}
	
	
	/**
	 * Stores a copy of the working grid as a found solution
	 */
	private void saveSolution() {
		// A fresh array per solution keeps stored results independent of later changes to
		// workGrid.
		int [][] solution = new int[9][9];
		copyGrid(workGrid, solution);
		solutions.addElement(solution);
		solutionCount++;
	}

}
