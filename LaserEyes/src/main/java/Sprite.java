/*
 * Holds a sprite's image, size, origin and current position, hit counts and ring color.
 */
import java.awt.Color;
import java.awt.Image;

final class Sprite {

	Image image;
	int width = - 1;
	int height = - 1;

	int originX;
	int originY;
	int x;
	int y;
	int offsetX;
	int offsetY;

	int hits;
	int hitsNeeded;

	Color ringColor = Color.white;


	public Sprite() {
		reset();
	}


	/**
	 * Moves the sprite back to its origin and clears hits, leaving hitsNeeded and offsets
	 * unchanged.
	 */
	public final void reset() {
		hits = 0;
		x = originX;
		y = originY;
	}
}
