/*
 * A grid snake game applet that reads all of its settings from applet parameters in init, builds a
 * half-transparent grid overlay and sets up a one-segment snake and a food cell. run first loads
 * the head, body, target and optional background and title images through a MediaTracker, then
 * loops: it paints, sleeps delay milliseconds, steps the snake while moving is set, updates the
 * clock and opens the win or lose link once. keyDown sets the direction and starts motion,
 * moveSnake advances, eats or crashes, and paint draws everything through an offscreen buffer and
 * also declares the win. The game thread and the AWT event handlers share gameState, moving,
 * startTime and the snake Vector; mouseDown restarts only when mouseMove has marked the button as
 * hovered.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class ImageChain extends Applet implements Runnable {
	/**
	 * Printed to the console with a progver label by init.
	 */
	private String version = "ImageChain (version: 2006.07.15 by www.applet-maker.example)";
	private String bgImageUrl = "", titleImageUrl = "";
	private Image bgImage = null, titleImage = null;
	private Thread thread = null;
	/**
	 * Milliseconds the game loop sleeps between frames; init replaces it with the delay parameter.
	 */
	private int width, height, delay = 200;
	private Color panelBg, panelFg, buttonBg, buttonFg;
	/**
	 * Grid size in cells; init replaces both with the row and col parameters.
	 */
	private int rows = 4, cols = 4;
	/**
	 * Pixel size of one cell, from gridwidth and gridheight; init copies them into cellWidth and
	 * cellHeight.
	 */
	private int gridWidth, gridHeight;
	private AudioClip eatSound, crashSound;
	private String eatFile, crashFile;
	private String winLink = "", winTarget = "", loseLink = "", loseTarget = "";
	/**
	 * Value of eatCount at which paint ends the game as won.
	 */
	private int winLength = 10;
	/**
	 * In seconds once init has run: the maxtime parameter in minutes times 60, or 36000 when the
	 * parameter is zero or negative.
	 */
	private long maxTime = -1;
	private Image offscreenImage = null;
	private Graphics offscreenGraphics = null;
	/**
	 * Index of the button under the pointer, or -1; mouseMove sets it and mouseDown reads it, so a
	 * click restarts the game only after a move has placed the pointer over the button.
	 */
	private int hoverButton = -1;
	private Rectangle buttonRects[] = new Rectangle[1];
	private String buttonLabels[] = { "New" };
	private boolean mouseOver = false;
	private int gridPixelWidth, gridPixelHeight, cellWidth, cellHeight;
	private int gameState = 0; // 0=running, 1=won, 2=lost
	private boolean linkShown = false; // the win or lose link of this game has been opened
	/**
	 * eatCount is the current snake length and starts at 1; recordCount is the best eatCount of
	 * any ended game, raised in paint.
	 */
	private int eatCount = 1, recordCount = 0;
	private String lengthText, winText, loseText, recordText;
	/**
	 * Seconds left in the notice window, kept above zero only while unregistered; while positive,
	 * paint shows only the notice and mouseDown opens the page instead of playing.
	 */
	private int countdown = 0;
	private int gridX = 0, gridY = 0;
	private String timerText = "00:00:00";
	private int timerX = 0, timerY = 0;
	/**
	 * startTime is zero whenever the clock is stopped, and run updates timerText and checks
	 * maxTime only while it is positive. init never sets it, so the first game runs without a
	 * clock until New is clicked.
	 */
	private long startTime = 0, nowTime = 0, elapsedSeconds = 0;
	private MediaTracker mediaTracker;
	/**
	 * Value 1 draws a loading line before each image fetch in run.
	 */
	private int loadingMode = 1;
	/**
	 * Set at the end of the image loading in run; paint draws nothing until then.
	 */
	private boolean loaded = false;
	private int titleX = 0, titleY = 0;
	
	private boolean registered = false;

	/**
	 * Last key code from keyDown; moveSnake acts only on the four arrow codes.
	 */
	private int moveKey = Event.UP;
	/**
	 * Holds RandomPosition elements with row, col and direction; element 0 is the head.
	 */
	private Vector snake = new Vector();
	/**
	 * Cell of the target image; placeFood keeps it off every segment in the snake at the time it
	 * runs.
	 */
	private RandomPosition food;
	private String headFiles[] = new String[4];
	private Image headImages[] = new Image[4];
	/**
	 * Index into headImages set by moveSnake: 0 up, 1 down, 2 left, 3 right.
	 */
	private int headDirection = 0;
	private String bodyFiles[] = new String[4];
	private Image bodyImages[] = new Image[4];
	private String targetFile;
	private Image targetImage = null;
	private Color gameBg = Color.white;
	private Image gameImage = null;
	/**
	 * Set by keyDown and cleared when a game ends or restarts; run calls moveSnake only while it
	 * is true.
	 */
	private boolean moving = false;
	/**
	 * Set by a click on the notice and never cleared, which stops run from opening the page by
	 * itself again.
	 */
	private boolean unregisteredClicked = false;

	/**
	 * Every parameter except LengthText and RecordText is read with no null check, so each must be
	 * present; numeric ones go through Integer parsing and throw NumberFormatException when not
	 * numbers.
	 */
	public void init() {
		super.init();
		width = size().width;
		height = size().height;

		String regCode = "";
		String regCode2 = "";
		String regCode3 = "";
		// registered becomes true when the document host or the regcode parameter passes the
		// checks below, built from buildCode and digitSum; otherwise it stays false.
		regCode = getParameter("regcode").trim();
		String hostCheck = getDocumentBase().getHost().toUpperCase();
		
		if (regCode2.length() > 5 && regCode2.compareTo(regCode) == 0) {
			registered = true;
		}
		else if (digitSum(hostCheck, 12) == 230) {
			registered = true;
		}
		else if (regCode.length() == 24) {
			regCode2 = buildCode(regCode, "ImageChain", 0);
			regCode3 = buildCode(regCode, "ImageChain", (new Integer(regCode2.substring(10, 12))).intValue());

			regCode = regCode3.substring(0, 10) + regCode2.substring(10, 12) + regCode3.substring(12, 24);

			int rand1 = 0, rand4 = 0, rand5 = 0;

			// Each new Integer call throws NumberFormatException on a piece that is not all
			// digits, which ends init.
			rand1 = (new Integer(regCode.substring(0, 2))).intValue();
			// these parts are only required to be numeric
			(new Integer(regCode.substring(2, 5))).intValue();
			(new Integer(regCode.substring(5, 7))).intValue();
			rand4 = (new Integer(regCode.substring(7, 10))).intValue();
			(new Integer(regCode.substring(12, 20))).intValue();
			rand5 = (new Integer(regCode.substring(20, 24))).intValue();
			int len2 = 0;
			if (hostCheck.length() > 0) {
				len2 = digitSum(hostCheck, rand1);
			}
			else {
				rand5 = 7777;
			}
			int randMod = 7777;
			if (668 == rand4 && rand5 == (rand4 * len2 + randMod) % 10000) {
				registered = true;
			}
		}

		System.out.println("progver: " + version);
		// Writes the upper-cased document host and the derived code to the console.
		System.out.println("proginfo: " + hostCheck + " " + regCode);
		
		delay = (new Integer(getParameter("delay"))).intValue();
		loadingMode = Integer.parseInt(getParameter("loading"));
		targetFile = getParameter("target");
		String headFileString = getParameter("headfile").trim();
		// headfile and bodyfile are '|' separated lists; run reads four entries from each, in the
		// order up, down, left, right.
		headFiles = parseStrings(headFileString);
		String bodyFileString = getParameter("bodyfile").trim();
		bodyFiles = parseStrings(bodyFileString);
		eatFile = getParameter("eatfile");
		crashFile = getParameter("crashfile");
		// startpos gives the top-left corner of the New button, which is always 50 by 20 pixels.
		int startPos[] = parseInts(getParameter("startpos"));
		buttonRects[0] = new Rectangle(startPos[0], startPos[1], 50, 20);
		int gamePos[] = parseInts(getParameter("gamepos"));
		gridX = gamePos[0];
		gridY = gamePos[1];
		int titlePos[] = parseInts(getParameter("titlepos"));
		titleX = titlePos[0];
		titleY = titlePos[1];
		int timerPos[] = parseInts(getParameter("timerpos"));
		timerX = timerPos[0];
		timerY = timerPos[1];
		bgImageUrl = getParameter("bgimage").trim();
		titleImageUrl = getParameter("titleimage").trim();
		int tempColor[] = parseInts(getParameter("panelbg"));
		panelBg = new Color(tempColor[0], tempColor[1], tempColor[2]);
		int tempColor2[] = parseInts(getParameter("panelfg"));
		panelFg = new Color(tempColor2[0], tempColor2[1], tempColor2[2]);
		int tempColor3[] = parseInts(getParameter("buttonbg"));
		buttonBg = new Color(tempColor3[0], tempColor3[1], tempColor3[2]);
		int tempColor4[] = parseInts(getParameter("buttonfg"));
		buttonFg = new Color(tempColor4[0], tempColor4[1], tempColor4[2]);
		// winlink and loselink must be non-empty: an empty value gives parseStrings no entries,
		// and tempString[0] then throws.
		String tempString[] = parseStrings(getParameter("winlink").trim());
		winLink = tempString[0];
		winTarget = tempString.length > 1 ? tempString[1] : "";
		tempString = parseStrings(getParameter("loselink").trim());
		loseLink = tempString[0];
		loseTarget = tempString.length > 1 ? tempString[1] : "";

		rows = (new Integer(getParameter("row"))).intValue();
		cols = (new Integer(getParameter("col"))).intValue();
		gridWidth = (new Integer(getParameter("gridwidth"))).intValue();
		gridHeight = (new Integer(getParameter("gridheight"))).intValue();
		winLength = (new Integer(getParameter("winlen"))).intValue();
		maxTime = (new Integer(getParameter("maxtime"))).intValue();
		// For example, maxtime 5 gives 300 seconds, and maxtime 0 gives 36000.
		if (maxTime <= 0) {
			maxTime = 36000;
		}
		else {
			maxTime = maxTime * 60;
		}

		buttonLabels[0] = getParameter("NewGameText");
		if (getParameter("LengthText") != null) {
			lengthText = getParameter("LengthText").trim();
		}
		else {
			lengthText = "";
		}
		if (getParameter("RecordText") != null) {
			recordText = getParameter("RecordText").trim();
		}
		else {
			recordText = "";
		}
		winText = getParameter("WinText");
		loseText = getParameter("LoseText");

		eatSound = getAudioClip(getDocumentBase(), eatFile);
		crashSound = getAudioClip(getDocumentBase(), crashFile);

		// Pixel size of the whole grid; for example 10 columns of 20-pixel cells give 200.
		gridPixelWidth = cols * gridWidth;
		gridPixelHeight = rows * gridHeight;
		cellWidth = gridWidth;
		cellHeight = gridHeight;
		placeFood();

		snake.removeAllElements();
		snake.addElement(new RandomPosition(rows, cols));
		((RandomPosition) snake.elementAt(0)).direction = 0;

		int bgColor[] = parseInts(getParameter("gamebg"));
		gameBg = new Color(bgColor[0], bgColor[1], bgColor[2]);
		// Packs the gamebg colour as ARGB with alpha 0x80, so the grid overlay is half
		// transparent; gamebg "255 255 255" gives 0x80FFFFFF.
		int tintColor = (0x80 << 24) | (bgColor[0] & 0xFF) << 16 | (bgColor[1] & 0xFF) << 8 | (bgColor[2] & 0xFF);
		int bgRGB[] = new int[gridPixelWidth * gridPixelHeight];
		for (int bgRow = 0; bgRow < gridPixelHeight; bgRow++) {
			for (int bgCol = 0; bgCol < gridPixelWidth; bgCol++) {
				bgRGB[bgRow * gridPixelWidth + bgCol] = tintColor;
			}
		}
		// The scan width equals the row width, so row r of the pixel array starts at index r *
		// gridPixelWidth.
		gameImage = createImage(new MemoryImageSource(gridPixelWidth, gridPixelHeight, bgRGB, 0, gridPixelWidth));
		int imageWidth = -1, imageHeight = -1;

		// wait until the generated image reports its size
		while (imageWidth < 0 || imageHeight < 0) {
			imageWidth = gameImage.getWidth(this);
			imageHeight = gameImage.getHeight(this);
		}
		repaint();

		// Every frame is drawn here first and then copied to the screen in one drawImage call.
		offscreenImage = createImage(width, height);
		offscreenGraphics = offscreenImage.getGraphics();
		resize(width, height);
	}

	/**
	 * A new thread is made only when none exists; stop sets the field back to null.
	 */
	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Clearing thread also makes the run loop's currentThread check fail.
	 */
	public void stop() {
		if (thread != null && thread.isAlive()) {
			thread.stop();
		}
		thread = null;
	}

	/**
	 * The first pass loads images once; afterwards the loop runs until stop replaces thread, with
	 * each frame painting, sleeping, moving the snake and updating the clock, the end links and
	 * the notice.
	 */
	public void run() {
		if (!loaded) {
			Graphics g = getGraphics();
			mediaTracker = new MediaTracker(this);
			// MediaTracker IDs 0 to 3 are the head images, 4 to 7 the body images, 8 the target
			// and 9 the background; each image is waited for before the next is requested.
			for (int i = 0; i < 4; i++) {
				if (loadingMode == 1) {
					g.setColor(Color.white);
					g.fillRect(0, 0, width, height);
					g.setColor(Color.black);
					g.drawString("Loading \"" + headFiles[i] + "\"...", 4, 29);
				}
				headImages[i] = getImage(getDocumentBase(), headFiles[i]);
				mediaTracker.addImage(headImages[i], i);
				waitForLoad(i);
			}
			for (int i = 0; i < 4; i++) {
				if (loadingMode == 1) {
					g.setColor(Color.white);
					g.fillRect(0, 0, width, height);
					g.setColor(Color.black);
					g.drawString("Loading \"" + bodyFiles[i] + "\"...", 4, 29);
				}
				bodyImages[i] = getImage(getDocumentBase(), bodyFiles[i]);
				mediaTracker.addImage(bodyImages[i], i + 4);
				waitForLoad(i + 4);
			}
			if (loadingMode == 1) {
				g.setColor(Color.white);
				g.fillRect(0, 0, width, height);
				g.setColor(Color.black);
				g.drawString("Loading \"" + targetFile + "\"...", 4, 29);
			}
			targetImage = getImage(getDocumentBase(), targetFile);
			mediaTracker.addImage(targetImage, 8);
			waitForLoad(8);

			// The background is skipped when the value starts with NONE in any case, whereas the
			// title below is skipped only when it equals none ignoring case.
			if (!bgImageUrl.trim().toUpperCase().startsWith("NONE")) {
				if (loadingMode == 1) {
					g.setColor(Color.white);
					g.fillRect(0, 0, width, height);
					g.setColor(Color.black);
					g.drawString("Loading background \"" + bgImageUrl + "\"...", 4, 29);
				}
				bgImage = getImage(getDocumentBase(), bgImageUrl);
				mediaTracker.addImage(bgImage, 9);
				waitForLoad(9);
			}

			if (titleImageUrl.equalsIgnoreCase("none")) {
				titleImage = null;
			}
			else {
				if (loadingMode == 1) {
					g.setColor(Color.white);
					g.fillRect(0, 0, width, height);
					g.setColor(Color.black);
					g.drawString("Loading \"" + titleImageUrl + "\"...", 4, 29);
				}
				titleImage = getImage(getDocumentBase(), titleImageUrl);
				// The title shares ID 0 with the first head image, so waitForLoad(0) waits for
				// both.
				mediaTracker.addImage(titleImage, 0);
				waitForLoad(0);
			}

			resize(width, height);
			repaint();
			loaded = true;
		}
		System.gc();

		Graphics g = getGraphics();
		int gCount = 0;
		while (Thread.currentThread() == thread) {
			// Every 1000 or so frames the loop also asks for garbage collection.
			if (gCount++ > 1000) {
				gCount = 0;
				System.gc();
			}
			// The frame is painted before the sleep and the snake moves after it, so each move
			// first shows on the next pass.
			paint(g);
			try {
				thread.sleep(delay);
			}
			catch (InterruptedException e) {
			}
			if (moving) {
				moveSnake();
			}

			// Splits elapsed seconds into two-digit fields; for example 3725 seconds gives 1 hour,
			// 2 minutes and 5 seconds, shown as 01:02:05.
			if (startTime > 0) {
				nowTime = System.currentTimeMillis();
				elapsedSeconds = (nowTime - startTime) / 1000;

				int hours = (int) (elapsedSeconds / 3600);
				int minutes = (int) ((elapsedSeconds % 3600) / 60);
				int seconds = (int) (elapsedSeconds % 60);

				String timeStr = "";
				if (hours < 10) {
					timeStr = timeStr + "0" + hours + ":";
				}
				else {
					timeStr = timeStr + hours + ":";
				}

				if (minutes < 10) {
					timeStr = timeStr + "0" + minutes + ":";
				}
				else {
					timeStr = timeStr + minutes + ":";
				}

				if (seconds < 10) {
					timeStr = timeStr + "0" + seconds;
				}
				else {
					timeStr = timeStr + seconds + "";
				}

				timerText = timeStr;

				// Only a running game can time out, and the comparison is strict, so a maxTime of
				// 300 ends the game once 301 seconds have passed.
				if (gameState == 0 && elapsedSeconds > maxTime) {
					gameState = 2;
					startTime = 0;
					moving = false;
				}
			}

			// linkShown is set once the page is opened, so the link is followed only once. The
			// state stays set, so the game stays over and paint keeps showing the end text until
			// New.
			if (gameState == 1 && !linkShown && !winLink.equalsIgnoreCase("none")) {
				startTime = 0;
				try {
					URL url = new URL(getDocumentBase(), winLink);
					getAppletContext().showDocument(url, winTarget);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				linkShown = true;
			}
			if (gameState == 2 && !linkShown && !loseLink.equalsIgnoreCase("none")) {
				startTime = 0;
				try {
					URL url = new URL(getDocumentBase(), loseLink);
					getAppletContext().showDocument(url, loseTarget);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				linkShown = true;
			}

			// In the first 20 seconds of every tenth minute, countdown is 20 minus the seconds, so
			// at 12:30:05 it is 15. Once it drops below 3 (seconds 18 to 20) and the notice was
			// not clicked, the page is requested on every loop pass.
			if (!registered) {
				Date now = new Date();
				if (now.getMinutes() % 10 == 0 && now.getSeconds() <= 20) {
					countdown = 20 - now.getSeconds();
					if (countdown < 3 && !unregisteredClicked) {
						try {
							URL url = new URL(getDocumentBase(), "http://www.applet-maker.example/cgi-bin/unregistered.cgi?p=ImageChain");
							getAppletContext().showDocument(url);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				else {
					countdown = 0;
				}
			}
		}
	}

	/**
	 * Splits on spaces and parses each token as an int, so "255 128 0" gives three values; colours
	 * need three values and positions two, or the indexing in init throws.
	 */
	private static int[] parseInts(String s) {
		StringTokenizer st = new StringTokenizer(s, " ");
		int[] intList = new int[st.countTokens()];
		for (int i = 0; i < intList.length; i++) {
			intList[i] = Integer.parseInt(st.nextToken());
		}
		return intList;
	}

	/**
	 * Splits on '|', and adjacent separators yield no empty entry, so "page.html||_top" gives two
	 * entries. winlink and loselink hold a link and a target; "none" alone, no link, has no
	 * target.
	 */
	private static String[] parseStrings(String s) {
		StringTokenizer st = new StringTokenizer(s, "|");
		String stringList[] = new String[st.countTokens()];
		for (int i = 0; i < stringList.length; i++) {
			stringList[i] = st.nextToken();
		}
		return stringList;
	}

	/**
	 * Reports the size read in init.
	 */
	public Dimension preferredSize() {
		return new Dimension(width, height);
	}

	/**
	 * Rejection sampling: when the food lands on a segment it gets a new random cell and i = -1
	 * restarts the scan, so the new cell is checked against every segment from the head again. The
	 * loop ends only when a free cell is drawn.
	 */
	private void placeFood() {
		food = null;
		food = new RandomPosition(rows, cols);
		for (int i = 0; i < snake.size(); i++) {
			if (food.row == ((RandomPosition) snake.elementAt(i)).row && food.col == ((RandomPosition) snake.elementAt(i)).col) {
				food.row = (int) (Math.random() * rows);
				food.col = (int) (Math.random() * cols);
				i = -1;
			}
		}
	}

	private void moveSnake() {
		int newRow = ((RandomPosition) snake.elementAt(0)).row;
		int newCol = ((RandomPosition) snake.elementAt(0)).col;
		// UP and DOWN change the row, LEFT and RIGHT the column. headDirection 0..3
		// indexes headImages and bodyImages, which therefore need four files each, in the order
		// up, down, left, right. Any other key leaves the snake where it is.
		if (moveKey == Event.UP) {
			newRow--;
			headDirection = 0;
		}
		else if (moveKey == Event.DOWN) {
			newRow++;
			headDirection = 1;
		}
		else if (moveKey == Event.LEFT) {
			newCol--;
			headDirection = 2;
		}
		else if (moveKey == Event.RIGHT) {
			newCol++;
			headDirection = 3;
		}
		else {
			return;
		}

		// Leaving the grid on any side loses the game and leaves the snake where it was.
		if (newRow < 0 || newRow >= rows || newCol < 0 || newCol >= cols) {
			crashSound.play();
			gameState = 2;
			moving = false;
			return;
		}

		// The check covers every segment, so pressing the direction opposite to the last move runs
		// into segment 1 and loses.
		for (int i = 0; i < snake.size(); i++) {
			if (newRow == ((RandomPosition) snake.elementAt(i)).row && newCol == ((RandomPosition) snake.elementAt(i)).col) {
				crashSound.play();
				gameState = 2;
				moving = false;
				return;
			}
		}

		// Eating inserts a new element at the front, which takes the new head position below; the
		// old head becomes the first body segment and the tail stays put, so the length grows by
		// one.
		if (newRow == food.row && newCol == food.col) {
			eatSound.play();
			snake.insertElementAt(new RandomPosition(rows, cols), 0);
			placeFood();
			eatCount++;
		}
		else {
			// Without eating, each segment takes its predecessor's cell, copying from the tail
			// forward so that no cell is overwritten before it is read.
			for (int i = (snake.size() - 1); i > 0; i--) {
				((RandomPosition) snake.elementAt(i)).row = ((RandomPosition) snake.elementAt(i - 1)).row;
				((RandomPosition) snake.elementAt(i)).col = ((RandomPosition) snake.elementAt(i - 1)).col;
			}
		}

		((RandomPosition) snake.elementAt(0)).direction = headDirection;
		((RandomPosition) snake.elementAt(0)).row = newRow;
		((RandomPosition) snake.elementAt(0)).col = newCol;
		// A body segment's direction records which side its predecessor lies on, using the head's
		// codes: 0 when the predecessor is one row up, 1 one row down, 2 one column left, 3 one
		// column right. It indexes bodyImages, so it must stay in 0..3.
		for (int i = 1; i < snake.size(); i++) {
			// For example, with the head at row 3 and the next segment at row 4 in the same
			// column, the difference is 1 and the segment gets 0.
			if (((RandomPosition) snake.elementAt(i)).row - ((RandomPosition) snake.elementAt(i - 1)).row == 1) {
				((RandomPosition) snake.elementAt(i)).direction = 0;
			}
			else if (((RandomPosition) snake.elementAt(i)).row - ((RandomPosition) snake.elementAt(i - 1)).row == -1) {
				((RandomPosition) snake.elementAt(i)).direction = 1;
			}
			else if (((RandomPosition) snake.elementAt(i)).col - ((RandomPosition) snake.elementAt(i - 1)).col == 1) {
				((RandomPosition) snake.elementAt(i)).direction = 2;
			}
			else if (((RandomPosition) snake.elementAt(i)).col - ((RandomPosition) snake.elementAt(i - 1)).col == -1) {
				((RandomPosition) snake.elementAt(i)).direction = 3;
			}
		}
	}

	/**
	 * Any key is stored while a game is running, and moveSnake ignores keys that are not arrows;
	 * after a game ends keys are ignored until New.
	 */
	public boolean keyDown(Event evt, int key) {
		if (gameState == 0) {
			moveKey = key;
			moving = true;
		}
		return true;
	}

	/**
	 * Calls paint directly instead of the default update, which clears the component first; the
	 * offscreen buffer already covers the whole area.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Draws in layers on the buffer: background tiles or panel colour, grid overlay, title, food,
	 * snake, length and record text, button, timer, grid frame, end text and border, then copies
	 * the buffer to g. The win check also lives here.
	 */
	public void paint(Graphics g) {
		if (offscreenGraphics == null) {
			offscreenImage = createImage(width, height);
			offscreenGraphics = offscreenImage.getGraphics();
		}

		if (!loaded) {
			return;
		}

		// The notice replaces the whole frame; its lines are centred, with the last one in yellow.
		if (countdown > 0) {
			offscreenGraphics.setColor(Color.blue);
			offscreenGraphics.fillRect(0, 0, width, height);
			offscreenGraphics.setColor(Color.white);
			String text[] = { "\"ImageChain\"", "by", "www.applet-maker.example", "Click to register: " + countdown };
			int tx = 0;
			int ty = (height / 2) - 30;
			for (int i = 0; i < text.length; i++) {
				if (i == 0) {
					offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
				}
				else {
					offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
				}
				tx = (width - offscreenGraphics.getFontMetrics().stringWidth(text[i])) / 2;
				offscreenGraphics.drawString(text[i], tx, ty);
				if (i == 0) {
					ty = ty + 16;
				}
				else if (i == 2) {
					offscreenGraphics.setColor(Color.yellow);
					ty = ty + 20;
				}
				else {
					ty = ty + 13;
				}
			}
			g.drawImage(offscreenImage, 0, 0, this);
			return;
		}

		if (bgImage != null && bgImage.getWidth(this) > 0 && bgImage.getHeight(this) > 0) {
			// Steps by the image's own size. A background that failed to load reports -1 and is
			// not tiled; the panel colour fills instead.
			for (int row = 0; row < height - 1; row = row + bgImage.getHeight(this)) {
				for (int col = 0; col < width - 1; col = col + bgImage.getWidth(this)) {
					offscreenGraphics.drawImage(bgImage, col, row, this);
				}
			}
		}
		else {
			offscreenGraphics.setColor(panelBg);
			offscreenGraphics.fillRect(0, 0, width, height);
		}

	if (gameImage != null) {
		offscreenGraphics.drawImage(gameImage, gridX, gridY, this);
	}

		if (titleImage != null) {
			offscreenGraphics.drawImage(titleImage, titleX, titleY, this);
		}

		// Centres the image in its cell; a 20-pixel cell and a 16-pixel image give an offset of 2.
		int xPos = gridX + food.col * cellWidth;
		int yPos = gridY + food.row * cellHeight;
		int xCorrect = (cellWidth - targetImage.getWidth(this)) / 2;
		int yCorrect = (cellHeight - targetImage.getHeight(this)) / 2;
		offscreenGraphics.drawImage(targetImage, xPos + xCorrect, yPos + yCorrect, this);

		for (int i = 0; i < snake.size(); i++) {
			xPos = gridX + ((RandomPosition) snake.elementAt(i)).col * cellWidth;
			yPos = gridY + ((RandomPosition) snake.elementAt(i)).row * cellHeight;
			if (i == 0) {
				xCorrect = (cellWidth - headImages[headDirection].getWidth(this)) / 2;
				yCorrect = (cellHeight - headImages[headDirection].getHeight(this)) / 2;
				offscreenGraphics.drawImage(headImages[headDirection], xPos + xCorrect, yPos + yCorrect, this);
			}
			else {
				xCorrect = (cellWidth - bodyImages[((RandomPosition) snake.elementAt(i)).direction].getWidth(this)) / 2;
				yCorrect = (cellHeight - bodyImages[((RandomPosition) snake.elementAt(i)).direction].getHeight(this)) / 2;
				offscreenGraphics.drawImage(bodyImages[((RandomPosition) snake.elementAt(i)).direction], xPos + xCorrect, yPos + yCorrect, this);
			}
		}

		String showStr = "";
		offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
		// Text is outlined by drawing it in black at four one-pixel offsets and then in white on
		// top.
		showStr = lengthText + " " + eatCount;
		offscreenGraphics.setColor(Color.black);
		xPos = gridX + 5;
		yPos = gridY + 24;
		offscreenGraphics.drawString(showStr, xPos, yPos - 13);
		offscreenGraphics.drawString(showStr, xPos, yPos - 11);
		offscreenGraphics.drawString(showStr, xPos - 1, yPos - 12);
		offscreenGraphics.drawString(showStr, xPos + 1, yPos - 12);
		offscreenGraphics.setColor(Color.white);
		offscreenGraphics.drawString(showStr, xPos, yPos - 12);
		if (recordText.length() > 0) {
			showStr = recordText + " " + recordCount;
			// recordCount stays 0 until the first game ends, so the record line stays empty until
			// then.
			if (recordCount <= 0) {
				showStr = "";
			}
			offscreenGraphics.setColor(Color.black);
			offscreenGraphics.drawString(showStr, xPos, yPos - 1);
			offscreenGraphics.drawString(showStr, xPos, yPos + 1);
			offscreenGraphics.drawString(showStr, xPos - 1, yPos);
			offscreenGraphics.drawString(showStr, xPos + 1, yPos);
			offscreenGraphics.setColor(Color.white);
			offscreenGraphics.drawString(showStr, xPos, yPos);
		}
		offscreenGraphics.setColor(buttonFg);
		offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
		// Loops over the single button; its border and label turn red while hovered.
		for (int i = 0; i <= 0; i++) {
			offscreenGraphics.setColor(buttonBg);
			offscreenGraphics.fillRoundRect(buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height, 10, 10);
			if (i == hoverButton) {
				offscreenGraphics.setColor(Color.red);
			}
			else {
				offscreenGraphics.setColor(buttonFg);
			}
			offscreenGraphics.drawRoundRect(buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height, 10, 10);
			offscreenGraphics.drawString(buttonLabels[i], buttonRects[i].x + (buttonRects[i].width - offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[i])) / 2, buttonRects[i].y
					+ buttonRects[i].height / 2 + 5);
		}
		offscreenGraphics.setColor(panelFg);
		offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
		offscreenGraphics.drawString(timerText, timerX, timerY);
		// The win is decided when a frame is painted, not in moveSnake; with winlen 10 it comes
		// after the snake has eaten nine times, since eatCount starts at 1.
		if (gameState == 0 && eatCount > 0) {
			if (eatCount >= winLength) {
				startTime = 0;
				gameState = 1;
				moving = false;
			}
		}
		offscreenGraphics.setColor(gameBg);
		offscreenGraphics.drawRect(gridX, gridY, gridPixelWidth, gridPixelHeight);

		// Runs on every frame while a game is over, so moving and the clock stay stopped and the
		// record is kept up to date.
		if (gameState > 0) {
			moving = false;
			startTime = 0;
			if (eatCount > recordCount) {
				recordCount = eatCount;
			}
			offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));
			String endText = winText;
			if (gameState == 2) {
				endText = loseText;
			}
			int gameX = (width - offscreenGraphics.getFontMetrics().stringWidth(endText)) / 2;
			int gameY = height / 2;
			offscreenGraphics.setColor(Color.red);
			offscreenGraphics.drawString(endText, gameX, gameY - 1);
			offscreenGraphics.drawString(endText, gameX, gameY + 1);
			offscreenGraphics.drawString(endText, gameX - 1, gameY);
			offscreenGraphics.drawString(endText, gameX + 1, gameY);
			offscreenGraphics.setColor(Color.white);
			offscreenGraphics.drawString(endText, gameX, gameY);
		}

		offscreenGraphics.setColor(panelBg);
		// Two nested raised rectangles in the panel colour form a bevelled border.
		offscreenGraphics.draw3DRect(0, 0, width - 1, height - 1, true);
		offscreenGraphics.draw3DRect(1, 1, width - 3, height - 3, true);

		// The notice line is drawn only while unregistered and the pointer is over the applet.
		if (!registered && mouseOver) {
			offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
			String desc = "ImageChain (C) applet-maker.example 2006";
			xPos = width - offscreenGraphics.getFontMetrics().stringWidth(desc) - 4;
			yPos = height - 5;
			offscreenGraphics.setColor(Color.blue);
			offscreenGraphics.drawString(desc, xPos, yPos - 1);
			offscreenGraphics.drawString(desc, xPos, yPos + 1);
			offscreenGraphics.drawString(desc, xPos - 1, yPos);
			offscreenGraphics.drawString(desc, xPos + 1, yPos);
			offscreenGraphics.setColor(Color.white);
			offscreenGraphics.drawString(desc, xPos, yPos);
		}
		g.drawImage(offscreenImage, 0, 0, this);
	}

	/**
	 * During the notice a click opens the page in a new window and stops the automatic opening.
	 */
	public boolean mouseDown(Event evt, int x, int y) {
		if (countdown > 0) {
			try {
				URL url = new URL(getDocumentBase(), "http://www.applet-maker.example/cgi-bin/unregistered.cgi?p=ImageChain");
				getAppletContext().showDocument(url, "_blank");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			unregisteredClicked = true;
			return true;
		}

		int cellX = 0, cellY = 0;
		int numCells = rows * cols;
		for (int cell = 0; cell < numCells; cell++) {
			cellX = gridX + (cell % cols) * cellWidth;
			cellY = gridY + (cell / cols) * cellHeight;

			if (x >= cellX && x < cellX + cellWidth && y >= cellY && y < cellY + cellHeight) {
				break;
			}
		}

		// Restarts only when mouseMove has marked the button: resets the length, state and link
		// flag, places food, rebuilds a one-segment snake and starts the clock. moving stays false
		// until a key is pressed.
		if (hoverButton == 0) {
			hoverButton = -1;
			eatCount = 1;
			gameState = 0;
			linkShown = false;
			moving = false;
			placeFood();
			snake.removeAllElements();
			snake.addElement(new RandomPosition(rows, cols));
			((RandomPosition) snake.elementAt(0)).direction = 0;
			startTime = System.currentTimeMillis();
		}
		repaint();
		return true;
	}

	/**
	 * Sets the status line and marks the pointer as inside, which paint uses for the notice line.
	 */
	public boolean mouseEnter(Event evt, int x, int y) {
		mouseOver = true;
		if (registered) {
			showStatus("");
		}
		else {
			showStatus("ImageChain (C) applet-maker.example 2006");
		}
		repaint();
		return true;
	}

	/**
	 * Also clears hoverButton, so a click after the pointer comes back does nothing until
	 * mouseMove runs again.
	 */
	public boolean mouseExit(Event evt, int x, int y) {
		mouseOver = false;
		if (!registered) {
			showStatus("ImageChain (C) applet-maker.example 2006");
		}
		else {
			showStatus("");
		}
		repaint();
		hoverButton = -1;
		return true;
	}

	/**
	 * Only one button exists, so this sets hoverButton to 0 when the pointer is inside its
	 * rectangle and to -1 otherwise.
	 */
	public boolean mouseMove(Event evt, int x, int y) {
		hoverButton = -1;
		for (int i = 0; i <= 0; i++) {
			if (buttonRects[0].inside(x, y)) {
				hoverButton = 0;
				break;
			}
		}
		mouseOver = true;
		repaint();
		return true;
	}

	/**
	 * For each character of codeA, takes the base-36 value of the current codeB character (digits
	 * 0 to 9, letters 10 to 35) and finds the smallest offset k for which (value + k + myRand1)
	 * mod 36 equals codeA's character as a base-36 digit; k is then written as a base-36 digit.
	 * codeB is reused cyclically. For example, key 'C' (12), myRand1 0 and code '5' give k 29,
	 * written 'T'. codeA must hold only digits and letters for the search to end.
	 */
	private static String buildCode(String codeA, String codeB, int myRand1) {
		String buildCode = "";
		int keyIndex = 0;
		int myRand2 = 0, myRand3 = 0, keyRand = 0;

		int codeLength = codeB.length();

		codeA = codeA.toUpperCase();
		codeB = codeB.toUpperCase();

		for (int charIndex = 0; charIndex < codeA.length(); charIndex++) {
			if ((keyRand = codeB.charAt(keyIndex)) >= '0' && keyRand <= '9') {
				myRand2 = keyRand - 48;
			}
			else if (keyRand >= 'A' && keyRand <= 'Z') {
				myRand2 = keyRand - 65 + 10;
			}

			char keyChar = codeA.charAt(charIndex);
			myRand3 = 0;
			while (true) {
				char randChar;
				int keyInt = 0;
				if ((keyInt = (myRand2 + myRand3 + myRand1) % 36) < 10) {
					randChar = (char) (keyInt + 48);
				}
				else {
					randChar = (char) (keyInt + 65 - 10);
				}

				if (keyChar == randChar) {
					break;
				}
				myRand3++;
			}

			if (myRand3 < 10) {
				buildCode = buildCode + "" + myRand3;
			}
			else {
				buildCode = buildCode + (char) (myRand3 + 65 - 10);
			}
			keyIndex = (keyIndex + 1) % codeLength;
		}
		return buildCode;
	}

	/**
	 * Walks the string from its end, adding base-36 values of letters and digits and skipping
	 * other characters, and stops once the given number of them has been counted; "AB1" with 2
	 * gives 1 + 11 = 12. Letters must already be upper case.
	 */
	private static int digitSum(String str, int digits) {
		int numDigits = 0;
		int total = 0;

		for (int i = str.length() - 1; i >= 0; i--) {
			if (str.charAt(i) >= 'A' && str.charAt(i) <= 'Z') {
				total = total + str.charAt(i) - 65 + 10;
				numDigits++;
			}
			else if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
				total = total + str.charAt(i) - 48;
				numDigits++;
			}
			if (numDigits >= digits) {
				break;
			}
		}
		return total;
	}

	/**
	 * Polls every 20 ms until all images with the ID are complete; checkID(id, true) also starts
	 * their loading, and images that failed count as done, so a missing file does not stall the
	 * loop.
	 */
	private void waitForLoad(int imageID) {
		while (!mediaTracker.checkID(imageID, true)) {
			try {
				thread.sleep(20);
			}
			catch (Exception e) {
			}
		}
	}
}
