/**
 * Holds one grid position as a row and column pair.
 */
class Point {
	public int row;
	public int col;
	Point(int theRow, int theCol) {
		row = theRow;
		col = theCol;
	}
	
	Point() {
		
	}
}
