/*
 * Draws and runs the cell-taking game board: a row-major array of cells whose first magic-number
 * entries are in play, taken one at a time from the highest index down by the player or the
 * computer. playerTake and computerTake update the shared counters and call repaint. paint
 * double-buffers the grid image, crosses and end-of-game message, decides when the game is over,
 * and then drives the computer's turn by calling computerTake again. Colors, sounds, texts, pick
 * limits and gridImage are plain fields that must be filled in before the board is painted.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

final class PickBoard extends Canvas
                         {
	/**
	 * Off-screen image that paint draws into before copying it to the screen in one step; it is
	 * created on the first paint.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * When false, paint shows a corner notice while the mouse is over the board.
	 */
	boolean registered = false;
	/**
	 * Set by mouseMove and cleared by mouseExit.
	 */
	private boolean hasMouse = false;
	Image spareImage = null;
	Image gridImage;
	Color background, gridLineColor, playerColor, computerColor;
	private Applet applet;
	private int width, height;
	private int cellWidth, cellHeight;
	private int columns;
	private int cellArea;
	boolean gameOver = false;
	boolean playerTurn = true;
	/**
	 * Row-major cells: -1 in play and untaken, 0 outside the game (painted as background), 1 taken
	 * by the player, 2 taken by the computer.
	 */
	private int[] board;
	/**
	 * Cells still in play; it is also one past the index of the next cell to take, so cells go
	 * from the highest index down to 0.
	 */
	private int cellsLeft;
	/**
	 * Picks the player has left this turn; each player take lowers it and a computer take refills
	 * it to maxPick.
	 */
	int picksLeft;
	/**
	 * Consecutive computer takes in the current turn; a player take resets it to 0.
	 */
	private int streak;
	private int origMagicNumber;
	private String message = "";
	AudioClip moveSound, errorSound, overSound;
	String winText, loseText;
	boolean paused = false;
	/**
	 * Lets the game-over sound play once; paint clears it, so it must be set true again for the
	 * next game.
	 */
	boolean overSoundPending = true;
	int minPick = 1;
	int maxPick = 3;

	public PickBoard(int magicNumber, int width, int height,
									 int cellWidth, int cellHeight, 
									 int rows, int columns,
									 Applet theApplet) {
		final PickBoard pf = this;

		pf.applet = theApplet;
		pf.origMagicNumber = magicNumber;
		pf.width = width;
		pf.height = height;
		pf.cellWidth = cellWidth;
		pf.cellHeight = cellHeight;
		pf.columns = columns;
		pf.board = new int[rows * columns];
		// no error checking
		pf.cellArea = rows * columns;
		// reset reads board, cellArea and origMagicNumber, so those must be assigned before this
		// call.
		pf.reset();
		pf.resize(pf.width, pf.height);
	}

	/**
	 * Marks indices below origMagicNumber as in play and the rest as outside the game; for
	 * example, 31 on a 4x8 grid leaves only index 31 at 0. gameOver and playerTurn are not touched
	 * here.
	 */
	public final void reset() {
		final PickBoard pf = this;

		for (int i = 0; i < pf.cellArea; i++) {
			if (i < pf.origMagicNumber) {
				pf.board[i] = -1;
			}
			else {
				pf.board[i] = 0;
			}
		}

		pf.cellsLeft = pf.origMagicNumber;
		pf.picksLeft = pf.maxPick;
		pf.streak = 0;
	}

	public final void update(Graphics g) {
		paint(g);
	}

	public final Dimension preferredSize() {
		final PickBoard pf = this;

		return new Dimension(pf.width, pf.height);
	}

	// playerTake()
	//   play the move and update cellsLeft
	public final void playerTake() {
		final PickBoard pf = this;

		// Once the game is over, takes are ignored, which keeps cellsLeft from going below zero.
		if (pf.gameOver) return;

		pf.moveSound.play();
		// playerTurn records who moved last; paint uses it to pick the win or lose text.
		pf.playerTurn = true;
		pf.cellsLeft--;
		pf.board[pf.cellsLeft] = 1;
		pf.picksLeft--;
		pf.streak = 0;
		pf.repaint();

		// the player took the last cell
		if (pf.cellsLeft <= 0) {
			pf.gameOver = true;
		}
	}

	// computerTake()
	//   play the move and update cellsLeft
	public final void computerTake() {
		final PickBoard pf = this;

		if (pf.gameOver) return;

		pf.moveSound.play();
		pf.playerTurn = false;
		pf.cellsLeft--;
		pf.board[pf.cellsLeft] = 2;
		pf.streak++;
		// Refilling here means picksLeft reaches 0 only after the player has taken maxPick cells
		// in a row.
		pf.picksLeft = pf.maxPick;
		pf.repaint();

		// the computer took the last cell
		if (pf.cellsLeft <= 0) {
			pf.gameOver = true;
		}
	}

	// paint(g)
	//   paint the content of the board on the screen
	public final void paint(Graphics g) {
		final PickBoard pf = this;

		int cellX = 0, cellY = 0;

		if (pf.bufferGraphics == null) {
			pf.buffer = pf.createImage(pf.width, pf.height);
			pf.bufferGraphics = pf.buffer.getGraphics();
		}

		pf.bufferGraphics.setColor(pf.background);
		pf.bufferGraphics.fillRect(0, 0, pf.width, pf.height);

		// The grid image is drawn first; cells outside the game are then covered with background,
		// and taken cells get a cross inset 3 pixels from the cell edges.
		pf.bufferGraphics.drawImage(pf.gridImage, 0, 0, pf);

		for (int i = 0; i < pf.cellArea; i++) {
			// locate the cell from its index
			cellX = (i % pf.columns) * pf.cellWidth;
			// With 8 columns, index 10 gives column 2 and row 1, so the cell starts at x =
			// 2*cellWidth and y = cellHeight.
			cellY = (i / pf.columns) * pf.cellHeight;

			// draw player and computer crosses
			if (pf.board[i] == 1) {
				// draw cross
				pf.bufferGraphics.setColor(pf.playerColor);

				pf.bufferGraphics.drawLine(cellX + 3, cellY + 3, cellX + pf.cellWidth - 1 - 3, cellY + pf.cellHeight - 1 - 3);
				pf.bufferGraphics.drawLine(cellX + pf.cellWidth - 1 - 3, cellY + 3, cellX + 3, cellY + pf.cellHeight - 1 - 3);
			}
			else if (pf.board[i] == 2) {
				// draw cross
				pf.bufferGraphics.setColor(pf.computerColor);

				pf.bufferGraphics.drawLine(cellX + 3, cellY + 3, cellX + pf.cellWidth - 1 - 3, cellY + pf.cellHeight - 1 - 3);
				pf.bufferGraphics.drawLine(cellX + pf.cellWidth - 1 - 3, cellY + 3, cellX + 3, cellY + pf.cellHeight - 1 - 3);
			}
			else if (pf.board[i] == 0) {
				// erase cell
				pf.bufferGraphics.setColor(pf.background);
				pf.bufferGraphics.fillRect(cellX, cellY, pf.cellWidth, pf.cellHeight);
			}
		}

		// board boundaries
		pf.bufferGraphics.setColor(pf.gridLineColor);
		pf.bufferGraphics.drawRect(0, 0, pf.width - 1, pf.height - 1);

		// show game over message
		if (pf.cellsLeft <= 0) {
			// The last taker wins: playerTurn true means the player took the final cell.
			pf.gameOver = true;

			if (pf.playerTurn) {
				pf.message = pf.winText;
			}
			else {
				pf.message = pf.loseText;
			}
		}

		if (gameOver) {
			if (pf.overSoundPending) {
				pf.overSound.play();
				pf.overSoundPending = false;
			}

			pf.bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));

			// Centers the message horizontally using the 20-point font metrics.
			int messageX = (pf.width
			                - pf.bufferGraphics.getFontMetrics().stringWidth(pf.message)) / 2;
			int messageY = pf.height / 2;

			pf.bufferGraphics.setColor(Color.blue);
			// Four copies offset by one pixel in blue form an outline under the cyan text.
			pf.bufferGraphics.drawString(pf.message, messageX, messageY - 1);
			pf.bufferGraphics.drawString(pf.message, messageX, messageY + 1);
			pf.bufferGraphics.drawString(pf.message, messageX - 1, messageY);
			pf.bufferGraphics.drawString(pf.message, messageX + 1, messageY);
			pf.bufferGraphics.setColor(Color.cyan);
			pf.bufferGraphics.drawString(pf.message, messageX, messageY);
		}

		// display unregistered version message
		if (!pf.registered) {
			// The notice is drawn only while the pointer is over the board.
			if (pf.hasMouse) {
				pf.bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 10));

				String unregistered = "(C) appletworks.example 2011";
				int unregisteredX = pf.width - pf.bufferGraphics.getFontMetrics().stringWidth(unregistered) - 2;
				int unregisteredY = pf.height - 6;
				pf.bufferGraphics.setColor(Color.black);
				pf.bufferGraphics.drawString(unregistered, unregisteredX, unregisteredY - 1);
				pf.bufferGraphics.drawString(unregistered, unregisteredX, unregisteredY + 1);
				pf.bufferGraphics.drawString(unregistered, unregisteredX - 1, unregisteredY);
				pf.bufferGraphics.drawString(unregistered, unregisteredX + 1, unregisteredY);
				pf.bufferGraphics.setColor(Color.white);
				pf.bufferGraphics.drawString(unregistered, unregisteredX, unregisteredY);

				unregistered = "PickFinal";
				unregisteredX = pf.width - pf.bufferGraphics.getFontMetrics().stringWidth(unregistered) - 2;
				unregisteredY -= 10;
				pf.bufferGraphics.setColor(Color.black);
				pf.bufferGraphics.drawString(unregistered, unregisteredX, unregisteredY - 1);
				pf.bufferGraphics.drawString(unregistered, unregisteredX, unregisteredY + 1);
				pf.bufferGraphics.drawString(unregistered, unregisteredX - 1, unregisteredY);
				pf.bufferGraphics.drawString(unregistered, unregisteredX + 1, unregisteredY);
				pf.bufferGraphics.setColor(Color.white);
				pf.bufferGraphics.drawString(unregistered, unregisteredX, unregisteredY);
			}
		}

		g.drawImage(pf.buffer, 0, 0, this);

		// let the computer move when the player used up the picks or the
		// computer keeps its turn
		if (pf.picksLeft == 0) {
			// Each computerTake calls repaint, so this check runs again on the next paint and the
			// computer's turn goes on one cell per pass.
			pf.computerTake();
		}
		else if ((pf.playerTurn == false)
			 && ((pf.streak < pf.minPick)
				|| (pf.streak < pf.maxPick) 
					 && (pf.cellsLeft % (pf.minPick + pf.maxPick) != 0)
		)) {
			pf.computerTake();
		}
	}

	// mouseExit(theEvent, x, y)
	//   hide the copyright notice and restore the status text
	public final boolean mouseExit(Event theEvent, int x, int y) {
		final PickBoard pf = this;

		pf.hasMouse = false;

		if (!pf.registered) {
			pf.applet.showStatus("PickFinal (C) appletworks.example 2011");
		}
		else {
			pf.applet.showStatus("");
		}
		pf.repaint();

		return true;
	}

	// mouseMove(theEvent, x, y)
	//   show the copyright notice and the home page in the status bar
	public final boolean mouseMove(Event theEvent, int x, int y) {
		final PickBoard pf = this;

		pf.hasMouse = true;
		pf.applet.showStatus(" http://www.appletworks.example/");
		pf.repaint();

		return true;
	}
}
