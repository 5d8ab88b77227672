/**
 * One cell of the chain or the target: its row and column; direction picks a body image (0..3).
 */
final class RandomPosition {

	int row;
	int col;
	int direction;


	/**
	 * Picks a random cell of a rows x cols grid.
	 */
	public RandomPosition(int rows, int cols) {
		row = (int) (Math.random() * rows);
		col = (int) (Math.random() * cols);
	}
}
