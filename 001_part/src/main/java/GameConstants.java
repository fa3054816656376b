/**
 * Constants shared by the canvas and the record store.
 */
public interface GameConstants {

	/**
	 * Colour drawn behind given digits, one per background bg1..bg3 (bgIndex 0..2).
	 */
	int[] BG_COLORS = { 0x9CC3E6, 0xA9D18E, 0xF4B183 };

	/**
	 * Multi-tap characters per digit key 0..9 for name entry. No comma: a record's name is stored
	 * as "id,name".
	 */
	char[][] KEY_LETTERS = {
			{ ' ', '0' },
			{ '.', '-', '1' },
			{ 'A', 'B', 'C', '2' },
			{ 'D', 'E', 'F', '3' },
			{ 'G', 'H', 'I', '4' },
			{ 'J', 'K', 'L', '5' },
			{ 'M', 'N', 'O', '6' },
			{ 'P', 'Q', 'R', 'S', '7' },
			{ 'T', 'U', 'V', '8' },
			{ 'W', 'X', 'Y', 'Z', '9' }
	};
}
