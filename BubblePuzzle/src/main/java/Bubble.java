/**
 * Mutable record of one bubble's top-left position, shown value, connecting-line endpoints (-1
 * means no line) and solved flag.
 */
final class Bubble
{
	int x = 0;

	int y = 0;

	int value = 0;

	int lineStartX = -1;

	int lineStartY = -1;

	int lineEndX = -1;

	int lineEndY = -1;

	int solved = 0;

	public Bubble()
	{
	}
}
