import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Implements persistence support for Sudoku and keeps the best (lowest) times
 * per level in ascending order. This class also manages
 * loading and saving an abandoned game so that it can be picked up later. 
 * Also record the builds.
 *
 */
public class GameRecordStore implements GameConstants {
	
	private RecordStore store;
	private int rows;
	private int cols;
	/**
	 * A zero entry marks an empty slot. Each level's times are ascending, followed by empty slots,
	 * for example 10,20,30,0,0.
	 */
	public long[][] scores;
	boolean inserted = false;
	private String gamePuzzle;
	private String gameSolution;
	private String gameCurrent;
	private String gameTime;
	private String gameLevel;
	private boolean hasSavedGame = false;
	private Vector buildRecords;

	/**
	 * Constructor - one level with five scores
	 *
	 */
	public GameRecordStore() {
		rows = 1;
		cols = 5;
		
		this.scores = new long[this.rows][this.cols];
		for (int x = 0; x < rows; x++) {
			for (int y = 0; y < cols; y++) {
				scores[x][y] = 0;
			}
		}
		//loadScores() opens the database and reads it into scores
		loadScores();
		
		buildRecords = new Vector();
		loadBuilds();
	}
	
	/**
	 * Constructor - given number of levels and scores per level
	 *
	 */
	public GameRecordStore(int r, int c) {
		rows = r;
		cols = c;
		scores = new long[rows][cols];
		
		for (int x = 0; x < rows; x++) {
			for (int y = 0; y < cols; y++) {
				scores[x][y] = 0;
			}
		}
		
		loadScores();
		buildRecords = new Vector();
		loadBuilds();
	}
	
	public void saveBuild(boolean playFlag, int id, String buildName, int buildIndex,
			int[][] puzzle, int[][] solution, int[][] current, long time, int level) {
		try {
			RecordStore store = RecordStore.openRecordStore("SudokuBuild", true);
			String build = "";
			// The name record reads "id,name".
			build = build + "" + id + "," + buildName;
			
			byte[] bytes = build.getBytes();			
			int numRecords = store.getNumRecords();
			
			//if there is no such record, add it, else rename it
			if(buildRecords.size() < buildIndex+1) {
				buildRecords.addElement(build);
			}
			else {
				buildRecords.setElementAt(build, buildIndex);
			}

			//records come in pairs: odd ids hold the build name, even ids the game data
			if(numRecords < (buildIndex+1)*2) {//if no enough array list, expand it
				// Record ids start at 1, so build index 2 uses id 5 for its name and id 6 for its
				// data. addRecord takes the next free id, so this only reaches id 2n+1 when the
				// store holds exactly 2n records.
				store.addRecord(bytes, 0, bytes.length);
			}
			else {//the array list is enough, record it
				store.setRecord(buildIndex*2+1, bytes, 0, bytes.length);
			}
			//save the buildRecords also 
			for(int i=0; i<buildRecords.size(); i++) {
				// Every cached name is rewritten so the store matches buildRecords.
				bytes = ((String)buildRecords.elementAt(i)).getBytes();	
				store.setRecord(i*2+1, bytes, 0, bytes.length);
			}

			store.closeRecordStore();
			//save the game playing now
			if(playFlag) {
				this.saveGame("SudokuBuild", buildIndex, puzzle, 
						solution, current, time, level);
			}
		}
		catch(Exception e) { /*junk */ 
		}
	}
	
	/**
	 * Saves the current game, including all game data so that it can be reloaded 
	 * later.
	 * 
	 */
	public void saveGame(String rs_file, int buildIndex, int[][] puzzle, int[][] solution,
			int[][] current, long time, int level) {
		try {
			RecordStore store = RecordStore.openRecordStore(rs_file, true);
			
			String solutionString = "";
			//grid array
			for(int y = 0; y < puzzle[0].length; y++) { //width
				for(int x = 0; x < puzzle.length; x++) { //height
					solutionString += "" + puzzle[x][y];
				}
			}
			solutionString += ",";
			
			for(int y = 0; y < solution[0].length; y++) { //width
				for(int x = 0; x < solution.length; x++) { //height
					solutionString += "" + solution[x][y];
				}
			}
			solutionString += ",";
			
			for(int y = 0; y < current[0].length; y++) { //width
				for(int x = 0; x < current.length; x++) { //height
					solutionString += "" + current[x][y];
				}
			}
			solutionString += ",";
			//time
			solutionString += "" + time;
			solutionString += ",";
			
			//level
			solutionString += "" + level;

			byte[] bytes = solutionString.getBytes();
			int numRecords = store.getNumRecords();
			
			//game
			if(rs_file.equals("SudokuGame")){
				hasSavedGame = true;
				// The saved game lives in one record, and the first save creates it.
				if(numRecords == 0) {
					store.addRecord(bytes, 0, bytes.length);
				}
				else {//replace the old record
					store.setRecord(buildIndex+1, bytes, 0, bytes.length);
				}
			}
			//build
			else{
				if(numRecords < (buildIndex+1)*2) {
					store.addRecord(bytes, 0, bytes.length);
				}
				else {//always replace old record
					// Data record for build index n is id 2n+2, next to its name at 2n+1.
					store.setRecord(buildIndex*2+2, bytes, 0, bytes.length);
				}
			}

			store.closeRecordStore();
		}
		catch(Exception e) { /*junk */ }
	}


	/**
	 * Loads the games data to be displayed externally. It's split into its constituent
	 * comma separated elements.
	 * 
	 */
	public void loadGame(String rs_file, int buildIndex) {
		try {
			RecordStore store = RecordStore.openRecordStore(rs_file, true);
			byte[] bytes ;
			String solutionString = "";

			int numRecords = store.getNumRecords();
			if(numRecords != 0) {
				//game
				if(rs_file.equals("SudokuGame")){
					hasSavedGame = true;
					try {
						bytes = store.getRecord(buildIndex+1);
						solutionString = new String(bytes);
					}
					catch(Exception e) { 
						System.out.println("load Err:" + e.getMessage());
					}
				}
				else {//build
					try {
						bytes = store.getRecord(buildIndex*2+2);
						solutionString = new String(bytes);
					}
					catch(Exception e) { 
						System.out.println("load Err:" + e.getMessage());
					}
				}
			} 
			// With no records the string stays empty. splitCsv then yields one empty field, and
			// every field after the first keeps its previous value.
			String[] elements = splitCsv(solutionString);
			
			try{
				// Fields are taken in record order. A missing one throws here and leaves its value
				// unchanged.
				gamePuzzle = elements[0];
			}
			catch(Exception e) {
			}
			try{
				gameSolution = elements[1];
			}
			catch(Exception e) {
			}
			try{
				gameCurrent = elements[2];
			}
			catch(Exception e) {
			}

			try{
				gameTime = elements[3];
			}
			catch(Exception e) {
			}

			try{
				gameLevel = elements[4];
			}
			catch(Exception e) {
			}
			
			store.closeRecordStore();
		}
		catch(Exception x) {}
	}
	
	
	/**
	 * Adds a score to the score list of a level if a slot is empty or it is lower
	 * than a stored one. Scores are kept in ascending order and the highest
	 * is kicked off the end.
	 * 
	 */
	public void addScore (int level, long score){
		int loc = 0;
		inserted = false;
		try {	
			RecordStore store = RecordStore.openRecordStore("SudokuScore", true);
			
			int numRecords = store.getNumRecords();
			if(numRecords == 0) {
				//initialize the record store with zeros
				byte[] bytes = ("0,0,0,0,0").getBytes();
				for(int i = 0; i < rows; i++) {
					store.addRecord(bytes, 0, bytes.length);
				}
			}
			// Finds the first empty slot, or the first slot the score fits under while not below the
			// slot before. A tie goes after the equal time, and a full list of lower-or-equal
			// times rejects the score.
			for (int y=0; y<cols; y++) {//from the shortest time
				if (y == 0){
					if (scores[level][y]==0){//time
						inserted = true;
						loc = y;
						break;
					}
					else if (score < scores[level][y]){
						inserted = true;
						loc = y;
						break;
					}
				}
				else {
					if (scores[level][y]==0){
						inserted = true;
						loc = y;
						break;
					}
					else if (score < scores[level][y] && score >= scores[level][y-1]){ 
						inserted = true;
						loc = y;
						break;
					}
				}
			}
			
			if (inserted){//insert in ascending order
				// Shifts larger times right, and the last one falls off. Inserting 25 into
				// 10,20,30,40,50 gives 10,20,25,30,40.
				for (int y=cols-1; y>loc; y--){
					scores[level][y] = scores[level][y-1];
				}
				
				scores[level][loc] = score;
				String out = "";
				//arrange the time, scores
				for (int y=0; y<cols; y++){
					out = out + "" + scores[level][y];
					if(y != cols-1) out += ",";
				}

				byte[] bytes = out.getBytes();
				//replace the level's record
				store.setRecord(level+1, bytes, 0, bytes.length);

				inserted = false;
			}
			
			store.closeRecordStore();
		}
		catch(Exception e) {
			System.out.println("addRecord: false " + e.getMessage());
		}
	}
	
	public void loadScores() {
		try {
			store = RecordStore.openRecordStore("SudokuScore", true);
			int numRecords = store.getNumRecords();
			if(numRecords == 0) {
				byte[] bytes = ("0,0,0,0,0").getBytes();
				for(int i = 0; i < rows; i++) {
					store.addRecord(bytes, 0, bytes.length);
				}
			}
			for (int x=0; x<rows; x++){
				// Record x+1 holds level x. A failed read or parse ends loading, and the remaining
				// scores keep their constructor zeros.
				byte[] bytes = store.getRecord(x+1);
				String [] scoreStrings = splitCsv(new String(bytes));				
				for (int y=0; y<cols; y++){
					scores[x][y] = Long.parseLong(scoreStrings[y]);
				}
			}
			
			store.closeRecordStore();
			store = null;
		}
		catch(Exception e) {}
	}
	
	/**
	 * get all the build names.
	 */
	private void loadBuilds() {
		try {
			RecordStore tempRecord = RecordStore.openRecordStore("SudokuBuild", true);
			byte[] bytes;
			String solutionString = "";

			int numRecords = tempRecord.getNumRecords();
			if(numRecords > 0) {
				// Only complete name/data pairs are read. With an odd record count the last name
				// is ignored.
				for (int s = 0; s < numRecords/2; s++) {
					try {
						bytes = tempRecord.getRecord(s*2+1);
						solutionString = new String(bytes);
					}
					catch(Exception e) { 
						System.out.println("load Err:" + e.getMessage());
					}
					buildRecords.addElement(solutionString);
				}
			}
			
			tempRecord.closeRecordStore();
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Helper method that does the CSV parsing, and handles empty values (ends up
	 * as zero length string in the array)
	 */
	public static String[] splitCsv(String line) {
		
		// Each comma adds one field, so "a,,b" gives "a", "" and "b", and an empty line gives one
		// empty field.
		int x = 0;
		//split by comma, if line = "aaaa,bbbb,cccc", X = 3
		for (int i=0; i<line.length(); i++) {
			if (line.charAt(i) == ',') x++;		
		}

		String[] saValues = new String[x+1];
		String tline = line;
		for (x = 0; x < saValues.length; x++) {
			int i = tline.indexOf(',');
			if (i == -1) {
				i = tline.length();
			}

			saValues[x] = tline.substring(0, i);
			if (x != saValues.length-1) {//not the last one
				tline = tline.substring(i + 1);//starting after ,
			}
		}

		return saValues;
	}
	
	//*******************above is the methods, below is the small things

	
	public boolean hasSavedGame() {
		return hasSavedGame;
	}
	
	public String getPuzzle() {
		return gamePuzzle;
	}
	
	public String getSolution() {
		return gameSolution;
	}
	
	public String getCurrent() {
		return gameCurrent;
	}
	
	public String getTime() {
		return gameTime;
	}
	
	public String getLevel() {
		return gameLevel;
	}
	
	public void setBuilds(Vector builds) {
		// The given Vector is kept, not copied, so later changes by the caller show here.
		buildRecords = builds;
	}
	
	public Vector getBuilds() {
		return buildRecords;		
	}
}
