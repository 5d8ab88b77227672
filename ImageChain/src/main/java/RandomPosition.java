/**
 * One cell of the chain or the target: posX is the row, posY the column, depth picks a body image
 * (0..3).
 */
final class RandomPosition {

	int posX;
	int posY;
	int depth;


	/**
	 * Picks a random cell of a rows x cols grid.
	 */
	public RandomPosition(int rows, int cols) {
		posX = (int) (Math.random() * rows);
		posY = (int) (Math.random() * cols);
	}
}
