/*
 * Runs a number puzzle applet: a ring of bubbles around one center bubble, where clicking an outer
 * bubble animates a swap of its value with the center's and the puzzle is won when every spoke
 * through the center adds up to the target sum. init must run first: it reads every applet
 * parameter, lays out the geometry, shuffles values and builds the bubble images. start launches
 * run, which loads the background image once and then repaints every 500 ms. paint double-buffers
 * every frame into offscreenImage and is synchronized, because it is called from that thread, from
 * the mouse handlers and from update. The mouse handlers update the hover indices, bubble values,
 * move count, level and gameState that paint reads.
 */
import java.applet.Applet;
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

public class BubblePuzzle extends Applet implements Runnable
{
	private String version = "BubblePuzzle (version: 2007.04.21 by www.appvendor.example)";
	
	private Image backgroundImage = null;

	private Thread animThread = null;

	private int width;

	private int height;

	private Color panelBackground;

	private Color panelForeground;

	private Color buttonBackground;

	private Color buttonForeground;

	private String backgroundImageName;

	private String spareText = null;

	/**
	 * 0 while playing and 2 once checkSolved finds every spoke solved; paint shows winText only
	 * above 1.
	 */
	private int gameState = 0;

	private String newGameText = null;
	
	private String levelText = null;
	
	private String sumText = null;

	private String winText = null;

	private Image offscreenImage = null;

	private Graphics offscreenGraphics = null;

	/**
	 * Index into buttonBounds of the button under the mouse, or -1.
	 */
	private int buttonHover = -1;

	private Rectangle buttonBounds[] = new Rectangle[1];

	private String buttonLabels[] = { "New", };

	private boolean mouseInside = false;
	
	private Image overlayImage = null;

	private int spareX = 0;

	private int spareY = 0;

	/**
	 * While above 0, paint replaces the board with the registration screen and mouseDown treats
	 * any click as a request for the registration page.
	 */
	private int remainingSeconds = 0;

	private MediaTracker mediaTracker = null;
	
	/**
	 * When 1, run paints a loading message while the background image downloads.
	 */
	private int loadingIndicator = 1;

	private boolean resourcesLoaded = false;

	private boolean registered = false;

	private boolean linkOpened = false;

	private Font scoreFont = new Font("Helvetica", Font.BOLD, 11);

	private Font bubbleFont = new Font("Helvetica", Font.BOLD, 11);

	private int bubbleCenterX = 200;

	private int bubbleCenterY = 200;

	private int bubbleSize = 30;

	private int bubbleDist = 100;

	/**
	 * Index of the outer bubble under the mouse, or -1; mouseMove never selects the center bubble.
	 */
	private int hoveredBubble = -1;

	/**
	 * Ten outer bubbles plus the center bubble at the last index; with 11, halfCount is 5, so
	 * spoke i joins bubble i, the center and bubble i + 5.
	 */
	private int bubbleCount = 11;

	private int level = 1;

	private int maxLevel = 5;

	/**
	 * Set by shuffleBubbles to a value from 1 to 9; it is the lowest base value before scaling by
	 * level.
	 */
	private int randomOffset = 1;

	private int autoLevel = 1;

	private int levelX = 0;

	private int levelY = 0;

	private Color bubbleBackground = Color.white;

	private Color bubbleForeground = Color.black;

	private Image bubbleImage = null;

	private Image bubbleHighlightImage = null;

	private Bubble bubbles[] = new Bubble[bubbleCount];

	private int targetSum = 18;

	private int sumX = 0;

	private int sumY = 0;

	private int moveCount = 0;

	private int scoreX = 0;

	private int scoreY = 0;

	/**
	 * Lowest move count that solved each level, indexed by level; -1 means not yet solved.
	 */
	private int bestRecords[] = new int[maxLevel];

	/**
	 * Indices of the two bubbles in a running swap animation; paint skips both in its normal pass
	 * and draws them moving instead. -1 when idle.
	 */
	private int swapFrom = -1;

	private int swapTo = -1;

	/**
	 * Current frame out of animSteps; a bubble is drawn animStep/animSteps of the way to its
	 * destination.
	 */
	private int animStep = 0;

	private int animSteps = 10;

	/**
	 * Reads all configuration from applet parameters and parses it without defaults, so each one
	 * used below must be present and well formed, or the call throws.
	 */
	public void init()
	{
		super.init();

		this.width = this.size().width;

		this.height = this.size().height;

		{
			String newParam1 = null;
			String newParam2 = null;
			String newParam3 = null;
			int newInfo1 = 0;
			int newInfo2 = 0;
			int newInfo3 = 0;
			int newInfo4 = 0;
			int newInfo5 = 0;
			int newInfo6 = 0;
			int newInfo7 = 0;
			int newInfo8 = 0;

			newParam1 = "";
			newParam2 = this.getParameter("regcode").trim();
			newParam3 = this.getDocumentBase().getHost().toUpperCase();

			// registered is set if the host's digit sum matches, or if a 24-character regcode
			// decodes into numeric fields that agree with the host's digit sum.
			if (newParam1.length() > 5 && newParam1.compareTo(newParam2) == 0)
				registered = true;
			else if (digitSum(newParam3, 12) == 230)
				registered = true;
			else if (newParam2.length() == 24)
			{
				// Two decoding passes: the second pass uses an offset taken from the first
				String firstPass = cipherDigits(newParam2, "BubblePuzzle", 0);
				String secondPass = cipherDigits(newParam2, "BubblePuzzle", new Integer(firstPass.substring(10, 12)).intValue());
				// The rebuilt code keeps characters 10 and 11 from the first pass, because those
				// two characters supplied the second pass's offset.
				newParam2 = secondPass.substring(0, 10) + firstPass.substring(10, 12) + secondPass.substring(12, 24);
				newInfo1 = 0;
				// The decoded code is read as fixed-width decimal fields; the first one sets how
				// many host characters digitSum adds up.
				newInfo2 = new Integer(newParam2.substring(0, 2)).intValue();
				newInfo3 = new Integer(newParam2.substring(2, 5)).intValue();
				newInfo4 = new Integer(newParam2.substring(5, 7)).intValue();
				newInfo5 = new Integer(newParam2.substring(7, 10)).intValue();
				newInfo6 = new Integer(newParam2.substring(12, 20)).intValue();
				newInfo7 = new Integer(newParam2.substring(20, 24)).intValue();
				newInfo8 = 7777;

				// With an empty host, newInfo7 is replaced by a fixed value instead of the code's
				// last field.
				if (newParam3.length() > 0)
					newInfo1 = digitSum(newParam3, newInfo2);
				else
					newInfo7 = 7777;

				if (((388 == newInfo5) && (newInfo7 == (((newInfo5 * newInfo1) + newInfo8) % 10000))))
					registered = true;
			}

			System.out.println("progver: " + version);

			System.out.println("proginfo: " + newParam3 + " " + newParam2);
		}

		backgroundImageName = getParameter("bgimage");

		{
			int components[] = parseIntList(getParameter("panelbg"));
			this.panelBackground = new Color(components[0], components[1], components[2]);
		}

		{
			int components[] = parseIntList(getParameter("panelfg"));
			this.panelForeground = new Color(components[0], components[1], components[2]);
		}

		{
			int components[] = parseIntList(getParameter("buttonbg"));
			this.buttonBackground = new Color(components[0], components[1], components[2]);
		}

		{
			int components[] = parseIntList(getParameter("buttonfg"));
			this.buttonForeground = new Color(components[0], components[1], components[2]);
		}

		{
			int components[] = parseIntList(getParameter("newpos"));
			// The single button is 80 by 25 pixels with its top-left corner at the "newpos"
			// coordinates.
			this.buttonBounds[0] = new Rectangle(components[0], components[1], 80, 25);
		}
		
		{
			int components[] = parseIntList(getParameter("levelpos"));
			this.levelX = components[0];
			this.levelY = components[1];
		}
		
		this.level = Integer.parseInt(this.getParameter("level"));
		// Clamps the level to 1..4, so bestRecords[level] stays inside the maxLevel-sized array.
		if (this.level <= 0)
			this.level = 1;
		else if (level >= maxLevel)
			level = 4;
		
		this.autoLevel = Integer.parseInt(this.getParameter("autolevel"));
		// Any value other than 1 turns automatic level advancement off.
		if (this.autoLevel != 1)
			autoLevel = 0;
		
		{
			int components[] = parseIntList(getParameter("sumpos"));
			this.sumX = components[0];
			this.sumY = components[1];
		}
		
		{
			int components[] = parseIntList(getParameter("scorepos"));
			this.scoreX = components[0];
			this.scoreY = components[1];
		}
		
		for (int i = 0; i < this.maxLevel; i++)
			this.bestRecords[i] = -1;

		this.bubbleSize = Integer.parseInt(this.getParameter("bubblesize"));

		// The digit font is half the bubble's pixel size.
		this.bubbleFont = new Font("Helvetica", Font.BOLD, this.bubbleSize / 2);

		this.bubbleDist = Integer.parseInt(this.getParameter("bubbledist"));

		{
			int components[] = parseIntList(getParameter("bubblepos"));
			this.bubbleCenterX = components[0];
			this.bubbleCenterY = components[1];
		}

		{
			int components[] = parseIntList(getParameter("bubblebg"));
			this.bubbleBackground = new Color(components[0], components[1], components[2]);
		}

		{
			int components[] = parseIntList(getParameter("bubblefg"));
			this.bubbleForeground = new Color(components[0], components[1], components[2]);
		}

		{
			// Places the outer bubbles on evenly spaced spokes. For example, with bubbleSize 30,
			// bubbleDist 100 and center (200,200), bubble 0 sits at 0 degrees: its line runs from
			// (215,200) to (315,200), and its top-left is (315,185), so its left edge touches the
			// line end. Y subtracts the sine because screen y grows downward.
			int angle = 0;
			int radius = this.bubbleSize / 2;
			double angleInRadians = 0.0;

			for (int i = 0; i < this.bubbleCount - 1; i++)
			{
				this.bubbles[i] = new Bubble();

				// Integer step: 360 / 10 = 36 degrees, so bubble 5 lies directly opposite bubble
				// 0.
				angle = i * (360 / (this.bubbleCount - 1));
				angleInRadians = angle * Math.PI / 180.0;

				this.bubbles[i].lineStartX = this.bubbleCenterX + (int) (radius * Math.cos(angleInRadians));
				this.bubbles[i].lineStartY = this.bubbleCenterY - (int) (radius * Math.sin(angleInRadians));

				this.bubbles[i].lineEndX = this.bubbleCenterX + (int) ((radius + this.bubbleDist) * Math.cos(angleInRadians));
				this.bubbles[i].lineEndY = this.bubbleCenterY - (int) ((radius + this.bubbleDist) * Math.sin(angleInRadians));

				this.bubbles[i].x = this.bubbleCenterX + (int) ((this.bubbleSize + this.bubbleDist) * Math.cos(angleInRadians)) - radius;
				this.bubbles[i].y = this.bubbleCenterY - (int) ((this.bubbleSize + this.bubbleDist) * Math.sin(angleInRadians)) - radius;
			}

			// The center bubble keeps its line coordinates at -1, so paint draws no line for it.
			this.bubbles[bubbleCount - 1] = new Bubble();
			this.bubbles[bubbleCount - 1].x = this.bubbleCenterX - radius;
			this.bubbles[bubbleCount - 1].y = this.bubbleCenterY - radius;

			shuffleBubbles();

			// Highlights any spoke that the random shuffle already solved.
			checkSolved();

			// Builds two circular masks from squared distances, avoiding square roots. With size
			// 30, r² is 225: points with d² below 200 are interior, those with d² from 201 to 249
			// form the opaque rim, and everything else is transparent (0).
			int rimTolerance = 25;
			int plainPixels[] = new int[this.bubbleSize * this.bubbleSize];
			int highlightPixels[] = new int[this.bubbleSize * this.bubbleSize];

			int exx = 0;
			int exx2 = 0;
			int outerValue = ((this.bubbleSize * this.bubbleSize) / 4);

			int colorARGB = bubbleBackground.getRGB();
			// Translucent fill for the bubble interior
			int translucentARGB = (colorARGB & 0xffffff) | 0x60000000;

			for (int y = 0; y < this.bubbleSize; y++)
				for (int x = 0; x < this.bubbleSize; x++)
				{
					exx = x - radius;
					exx2 = y - radius;
					exx = (exx * exx) + (exx2 * exx2);
					// exx2 is reused here as the row-major pixel index once the squared distance
					// is in exx.
					exx2 = y * this.bubbleSize + x;

					if (exx < (outerValue - rimTolerance))
					{
						// The interior is translucent in the plain image and opaque in the
						// highlight image used for solved bubbles.
						plainPixels[exx2] = translucentARGB;
						highlightPixels[exx2] = colorARGB;
					}
					else if (Math.abs(exx - outerValue) < rimTolerance)
					{
						plainPixels[exx2] = colorARGB;
						highlightPixels[exx2] = colorARGB;
					}
					else
					{
						plainPixels[exx2] = 0;
						highlightPixels[exx2] = 0;
					}
				}

			this.bubbleImage = createImage(new MemoryImageSource(this.bubbleSize, this.bubbleSize, plainPixels, 0, this.bubbleSize));
			this.bubbleHighlightImage = createImage(new MemoryImageSource(this.bubbleSize, this.bubbleSize, highlightPixels, 0, this.bubbleSize));

		}

		//
		// Initialize window labels and colors
		//
		newGameText = getParameter("NewGameText");
		// Replaces the default button label with the page-supplied text.
		buttonLabels[0] = newGameText;
		
		levelText = getParameter("LevelText");

		winText = getParameter("WinText");
		
		sumText = getParameter("SumText");

		this.setBackground(this.panelBackground);
		this.setForeground(this.panelForeground);

		this.resize(this.width, this.height);

	}

	/**
	 * A thread is only created when none exists; stop clears the reference so that a later start
	 * launches a fresh thread.
	 */
	public void start()
	{

		if (this.animThread == null)
		{
			// Create the animation thread
			this.animThread = new Thread(this);

			// Now start the animation thread
			this.animThread.start();
		}
	}

	/**
	 * Recomputes every solved flag from the current values. Each matching spoke adds its two outer
	 * bubbles, and the center counts once if any spoke matches. With 11 bubbles, all five spokes
	 * give 10 + 1 = 11, which equals bubbleCount and marks the game won.
	 */
	private void checkSolved()
	{
		for (int i = 0; i < bubbleCount; i++)
			bubbles[i].solved = 0;

		int solvedCount = 0;
		int halfCount = bubbleCount / 2;

		for (int i = 0; i < halfCount; i++)
			if (bubbles[i].value + bubbles[bubbleCount - 1].value + bubbles[halfCount + i].value == targetSum)
			{
				bubbles[i].solved = 1;
				bubbles[halfCount + i].solved = 1;
				bubbles[bubbleCount - 1].solved = 1;
				solvedCount = solvedCount + 2;
			}

		if (bubbles[bubbleCount - 1].solved == 1)
			solvedCount++;

		if (solvedCount == bubbleCount)
		{
			gameState = 2;

			// Keeps the lowest winning move count for this level; -1 is treated as no record yet.
			if (bestRecords[level] < 0)
				bestRecords[level] = moveCount;
			else if (moveCount < bestRecords[level])
				bestRecords[level] = moveCount;
		}
	}

	/**
	 * Assigns consecutive multiples of the level and then mixes them with random value swaps;
	 * positions never change. For example, at level 1 with offset 3 the values are 3..13, and the
	 * target is 3 + 8 + 13 = 24, which is met with 8 in the center and the opposite pairs (3,13),
	 * (4,12) and so on.
	 */
	private void shuffleBubbles()
	{
		int first = 0;
		int second = 0;
		int temp = 0;

		this.randomOffset = (int) (Math.random() * 9) + 1;

		for (int i = 0; i < this.bubbleCount; i++)
		{
			this.bubbles[i].value = this.level * (i + this.randomOffset);
			this.bubbles[i].solved = 0;
		}

		this.targetSum = this.bubbles[0].value + this.bubbles[this.bubbleCount / 2].value + this.bubbles[this.bubbleCount - 1].value;

		for (int i = 0; i < this.bubbleCount; i++)
		{
			first = 0;
			second = 0;
			temp = 0;

			// Scales a random fraction to a large range and reduces it modulo bubbleCount, giving
			// an index from 0 to 10.
			first = (int) (Math.round(Math.random() * 10 * bubbleCount * bubbleCount) % this.bubbleCount);
			second = (int) (Math.round(Math.random() * 10 * bubbleCount * bubbleCount) % this.bubbleCount);

			// Equal indices are bumped to the next index, so each of the bubbleCount passes
			// exchanges two distinct bubbles.
			if (first == second)
				second = (first + 1) % this.bubbleCount;

			temp = this.bubbles[first].value;
			this.bubbles[first].value = this.bubbles[second].value;
			this.bubbles[second].value = temp;
		}

	}

	public void stop()
	{

		// After the thread reference is nulled, run's loop condition fails for any thread that is
		// still running.
		if ((this.animThread != null) && (this.animThread.isAlive()))
		{
			this.animThread.stop();
		}
		this.animThread = null;
	}

	public void run()
	{
		// One-time setup: the background image, unless it is "none", is loaded synchronously
		// through the MediaTracker before the first real paint.
		if (!this.resourcesLoaded)
		{
			// Media Tracking...
			Graphics g = this.getGraphics();

			this.mediaTracker = new MediaTracker(this);

			if (this.backgroundImageName.equalsIgnoreCase("none"))
				this.backgroundImage = null;
			else
			{
				if (this.loadingIndicator == 1)
				{
					g.setColor(Color.white);
					g.fillRect(0, 0, this.width, this.height);
					g.setColor(Color.black);
					g.drawString("Loading \"" + this.backgroundImageName + "\"...", 4, 29);
				}

				this.backgroundImage = this.getImage(this.getDocumentBase(), this.backgroundImageName);
				this.mediaTracker.addImage(this.backgroundImage, 0);

				try
				{
					this.mediaTracker.waitForAll();
				}
				catch (InterruptedException e)
				{
				}
			}

			this.overlayImage = null;

			this.resize(this.width, this.height);
			this.repaint();
			this.resourcesLoaded = true;
		}

		System.gc();

		Graphics g = this.getGraphics();
		int runCount = 0;
		// Loops only while this thread is the current animThread, so stop or a replacement thread
		// ends it.
		while (Thread.currentThread() == this.animThread)
		{

			// Draw the screen
			if (runCount++ > 1000)
			{
				runCount = 0;
				System.gc();
			}
			paint(g);

			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
			}

			{
				Date d;
				// For an unregistered copy, the registration screen shows from second 0 to 19 of
				// each minute divisible by 10. For example, at second 5, remainingSeconds is 15;
				// at second 20 it drops to 0 and the board returns.
				if (!this.registered)
				{
					d = new Date();
					// Show the registration screen during the first 20 seconds of every tenth minute
					if ((d.getMinutes() % 10) == 0 && d.getSeconds() <= 20)
					{
						this.remainingSeconds = 20 - d.getSeconds();
						// In the last seconds, the registration page is opened each tick until
						// mouseDown sets linkOpened.
						if (this.remainingSeconds < 3 && !this.linkOpened)
						{

							URL url = null;
							try
							{
								url = new URL(this.getDocumentBase(), "http://www.appvendor.example/cgi-bin/unregistered.cgi?p=BubblePuzzle");
								this.getAppletContext().showDocument(url);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					else
						this.remainingSeconds = 0;
				}
			}
		}
	}

	/**
	 * Splits a space-separated list into ints, so "255 128 0" gives {255,128,0}. A non-numeric
	 * token throws, and callers index fixed positions, so shorter lists fail there.
	 */
	private static int[] parseIntList(String list)
	{
		StringTokenizer st = new StringTokenizer(list, " ");
		int numbers[] = new int[st.countTokens()];
		for (int i = 0; i < numbers.length; i++)
			numbers[i] = Integer.parseInt(st.nextToken());
		return numbers;
	}

	/**
	 * Skips the default clear, because paint covers the whole area with the finished buffer.
	 */
	public void update(Graphics g)
	{
		paint(g);

	}

	public Dimension preferredSize()
	{

		return new Dimension(this.width, this.height);

	}

	/**
	 * Renders into the offscreen image, then copies it to the screen in one drawImage. Called from
	 * the animation thread, the event thread and update, one at a time.
	 */
	public synchronized void paint(Graphics g)
	{
		int textX = 0;
		int textY = 0;
		String winMessage = "";

		// The first call only creates the offscreen buffer and draws nothing; drawing starts on
		// the next call.
		if (this.offscreenGraphics == null)
		{
			this.offscreenImage = this.createImage(this.width, this.height);
			this.offscreenGraphics = this.offscreenImage.getGraphics();

			return;
		}

		if (!this.resourcesLoaded)
			return;

		if (this.remainingSeconds > 0)
		{

			this.offscreenGraphics.setColor(Color.blue);
			this.offscreenGraphics.fillRect(0, 0, this.width, this.height);

			this.offscreenGraphics.setColor(Color.white);

			{
				String spString = null;
				// The four lines start 30 pixels above the vertical middle, each centered
				// horizontally.
				int txtY = this.height / 2 - 30;

				for (int i = 0; i < 4; i++)
				{
					if (i == 0)
						this.offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
					else
						this.offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));

					if (i == 0)
						spString = "\"BubblePuzzle\"";
					else if (i == 1)
						spString = "by";
					else if (i == 2)
						spString = "www.appvendor.example";
					else if (i == 3)
						spString = "Click to register: " + this.remainingSeconds;

					textX = (this.width - this.offscreenGraphics.getFontMetrics().stringWidth(spString)) / 2;

					this.offscreenGraphics.drawString(spString, textX, txtY);

					if (i == 0) // "BubblePuzzle"
						txtY = txtY + 16;
					else if (i == 2) // web address
					{
						this.offscreenGraphics.setColor(Color.yellow);
						txtY = txtY + 20;
					}
					else
						txtY = txtY + 13;
				}
			}

			g.drawImage(this.offscreenImage, 0, 0, this);

			return;
		}

		// Fill the background
		if (this.backgroundImage != null && this.backgroundImage.getWidth(this) > 0 && this.backgroundImage.getHeight(this) > 0)
		{
			// Tiles the background image from the top-left corner across the panel; one that
			// failed to load leaves the panel color.
			for (int y = 0; y < this.height - 1; y += this.backgroundImage.getHeight(this))
				for (int x = 0; x < this.width - 1; x += this.backgroundImage.getWidth(this))
					this.offscreenGraphics.drawImage(this.backgroundImage, x, y, this);
		}
		else
		{
			this.offscreenGraphics.setColor(this.panelBackground);
			this.offscreenGraphics.fillRect(0, 0, this.width, this.height);
		}
		

		this.offscreenGraphics.setColor(this.panelForeground);
		this.offscreenGraphics.setFont(this.scoreFont); 
		this.offscreenGraphics.drawString(sumText + this.targetSum, this.sumX, this.sumY);
		this.offscreenGraphics.drawString(levelText + this.level, this.levelX, this.levelY);
		// A dash stands for a level without a recorded win.
		if (this.bestRecords[this.level] < 0)
			this.offscreenGraphics.drawString("Best Record: -", this.scoreX, this.scoreY + 12);
		else
			this.offscreenGraphics.drawString("Best Record: " + this.bestRecords[this.level], this.scoreX, this.scoreY + 12);
		this.offscreenGraphics.drawString("My Record: " + this.moveCount, this.scoreX, this.scoreY);
		

		// Display all the buttons
		this.offscreenGraphics.setColor(this.buttonForeground);

		for (int i = 0; i <= 0; i++)
		{
			this.offscreenGraphics.setColor(this.buttonBackground);
			this.offscreenGraphics.fillRoundRect(this.buttonBounds[i].x, this.buttonBounds[i].y, this.buttonBounds[i].width, this.buttonBounds[i].height, 15, 15);

			if (this.buttonHover == i)
				this.offscreenGraphics.setColor(Color.red);
			else
				this.offscreenGraphics.setColor(this.buttonForeground);

			this.offscreenGraphics.drawRoundRect(this.buttonBounds[i].x, this.buttonBounds[i].y, this.buttonBounds[i].width, this.buttonBounds[i].height, 15, 15);

			// The label is centered horizontally, with its baseline 5 pixels below the button's
			// middle.
			this.offscreenGraphics.drawString(this.buttonLabels[i], this.buttonBounds[i].x + (this.buttonBounds[i].width - this.offscreenGraphics.getFontMetrics().stringWidth(this.buttonLabels[i])) / 2, this.buttonBounds[i].y + this.buttonBounds[i].height / 2 + 5);
		}		
		
		if (this.overlayImage != null)
			this.offscreenGraphics.drawImage(this.overlayImage, 0, 0, this);
		
		this.offscreenGraphics.setFont(this.bubbleFont);
		int bubbleFontHeight = this.offscreenGraphics.getFontMetrics().getHeight();
		int bubbleFontDescent = this.offscreenGraphics.getFontMetrics().getDescent();
		// Baseline offset that centers the digits vertically in a bubble. For example, size 30
		// with font height 18 and descent 4 gives (30 - 18) / 2 + 18 - 4 = 20.
		int bubbleFontDelta = (this.bubbleSize - bubbleFontHeight) / 2 + bubbleFontHeight - bubbleFontDescent;

		// Display all the bubbles
		for (int i = 0; i < this.bubbleCount; i++)
		{
			if (i == this.swapFrom || i == this.swapTo)
				continue;

			if (hoveredBubble == i)
				this.offscreenGraphics.setColor(Color.red);
			else
				this.offscreenGraphics.setColor(this.bubbleBackground);

			// Only the center bubble keeps a negative line start, so it alone has no spoke line.
			if (this.bubbles[i].lineStartX >= 0)
				this.offscreenGraphics.drawLine(this.bubbles[i].lineStartX, this.bubbles[i].lineStartY, this.bubbles[i].lineEndX, this.bubbles[i].lineEndY);

			if (this.bubbles[i].solved == 1)
				this.offscreenGraphics.drawImage(this.bubbleHighlightImage, this.bubbles[i].x, this.bubbles[i].y, this);
			else
				this.offscreenGraphics.drawImage(this.bubbleImage, this.bubbles[i].x, this.bubbles[i].y, this);

			if (hoveredBubble == i)
				this.offscreenGraphics.setColor(Color.red);
			else
				this.offscreenGraphics.setColor(this.bubbleForeground);

			String spString = "" + this.bubbles[i].value;
			int txtX = (this.bubbleSize - this.offscreenGraphics.getFontMetrics().stringWidth(spString)) / 2;
			this.offscreenGraphics.drawString(spString, this.bubbles[i].x + txtX, this.bubbles[i].y + bubbleFontDelta);

		}

		// Bubble Swapping Animation
		if (this.swapFrom >= 0)
		{
			int fromX = 0;
			int fromY = 0;
			int toX = 0;
			int toY = 0;
			int x = 0;
			int y = 0;

			this.offscreenGraphics.setColor(this.bubbleForeground);

			for (int i = 0; i < 2; i++)
			{
				if (i == 0)
				{
					fromX = this.bubbles[this.swapFrom].x;
					fromY = this.bubbles[this.swapFrom].y;
					toX = this.bubbles[this.swapTo].x;
					toY = this.bubbles[this.swapTo].y;

					x = fromX + (this.animStep * (toX - fromX) / this.animSteps);
					y = fromY + (this.animStep * (toY - fromY) / this.animSteps);

					this.offscreenGraphics.drawImage(this.bubbleImage, x, y, this);

					String spString = "" + this.bubbles[this.swapFrom].value;
					int txtX = (this.bubbleSize - this.offscreenGraphics.getFontMetrics().stringWidth(spString)) / 2;
					this.offscreenGraphics.drawString(spString, x + txtX, y + bubbleFontDelta);
				}
				else
				{
					fromX = this.bubbles[this.swapTo].x;
					fromY = this.bubbles[this.swapTo].y;

					toX = this.bubbles[this.swapFrom].x;
					toY = this.bubbles[this.swapFrom].y;

					x = fromX + (this.animStep * (toX - fromX) / this.animSteps);
					y = fromY + (this.animStep * (toY - fromY) / this.animSteps);

					this.offscreenGraphics.drawImage(this.bubbleImage, x, y, this);

					String spString = "" + this.bubbles[this.swapTo].value;
					int txtX = (this.bubbleSize - this.offscreenGraphics.getFontMetrics().stringWidth(spString)) / 2;
					this.offscreenGraphics.drawString(spString, x + txtX, y + bubbleFontDelta);
				}
			}
		}

		// Display the "You Win"
		if (gameState > 0)
		{
			this.offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));

			// With gameState 1, the message would stay empty; only 2 shows winText.
			if (gameState > 1)
				winMessage = this.winText;

			// The message is centered, outlined in blue by four one-pixel offsets, then drawn in
			// white on top.
			textX = (this.width - this.offscreenGraphics.getFontMetrics().stringWidth(winMessage)) / 2;
			textY = this.height / 2;
			this.offscreenGraphics.setColor(Color.blue);
			this.offscreenGraphics.drawString(winMessage, textX, textY - 1);
			this.offscreenGraphics.drawString(winMessage, textX, textY + 1);
			this.offscreenGraphics.drawString(winMessage, textX - 1, textY);
			this.offscreenGraphics.drawString(winMessage, textX + 1, textY);
			this.offscreenGraphics.setColor(Color.white);

			this.offscreenGraphics.drawString(winMessage, textX, textY);
		}

		if (!this.registered && this.mouseInside)
		{
			winMessage = "BubblePuzzle (C) appvendor.example 2007";
			this.offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
			textX = this.width - this.offscreenGraphics.getFontMetrics().stringWidth(winMessage) - 2 - 2;
			textY = 0;
			this.offscreenGraphics.setColor(Color.black);
			this.offscreenGraphics.drawString(winMessage, textX, 10);
			this.offscreenGraphics.drawString(winMessage, textX, 12);
			this.offscreenGraphics.drawString(winMessage, textX - 1, 11);
			this.offscreenGraphics.drawString(winMessage, textX + 1, 11);
			this.offscreenGraphics.setColor(Color.white);
			this.offscreenGraphics.drawString(winMessage, textX, 11);

		}

		g.drawImage(this.offscreenImage, 0, 0, this);

	}

	public boolean mouseDown(Event event, int x, int y)
	{
		// A click on the registration screen opens the registration page
		if (this.remainingSeconds > 0)
		{
			URL url = null;
			try
			{
				url = new URL(this.getDocumentBase(), "http://www.appvendor.example/cgi-bin/unregistered.cgi?p=BubblePuzzle");
				this.getAppletContext().showDocument(url, "_blank");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			this.linkOpened = true;
			return true;
		}

		// The swap animation runs synchronously in the event handler: 10 frames at 50 ms each,
		// painted directly. The swap indices are cleared before the values are exchanged, so the
		// next paint shows the bubbles in their normal places. Because only outer bubbles can be
		// hovered, the swap always involves the center.
		if (gameState == 0 && hoveredBubble >= 0)
		{

			Graphics g = this.getGraphics();
			this.swapFrom = hoveredBubble;
			this.swapTo = this.bubbleCount - 1;
			for (int i = 1; i <= this.animSteps; i++)
			{
				this.animStep = i;
				this.paint(g);

				try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
				}
			}
			g.dispose();

			this.swapTo = -1;
			this.swapFrom = -1;
			this.animStep = 0;

			int temp = this.bubbles[this.hoveredBubble].value;
			this.bubbles[this.hoveredBubble].value = this.bubbles[this.bubbleCount - 1].value;
			this.bubbles[this.bubbleCount - 1].value = temp;

			this.moveCount++;

			checkSolved();
		}

		// The button starts a new round: moves reset, and after a win with autoLevel on, the level
		// advances and wraps from 5 back to 1 before reshuffling.
		if (buttonHover == 0)
		{

			{
				this.moveCount = 0;

				if (gameState > 0 && autoLevel > 0)
				{
					this.level++;
					
					if (this.level >= this.maxLevel)
						this.level = 1;
				}
				this.shuffleBubbles();
				this.gameState = 0;
			}
		}

		repaint();
		return true;
	}

	/**
	 * Maps each text character to a base-36 digit: the distance from the shifted key digit to that
	 * character. For example, key 'B' (11) with offset 0 and text 'D' (13) gives runCount 2, so it
	 * outputs "2". The key cycles through its characters. The text must hold only digits and
	 * letters, because the search ends only on a match.
	 */
	private static String cipherDigits(String strText, String strKey, int spOffset)
	{
		int spText = 0;
		int spTextVal = 0;
		int spKey = 0;
		int spKeyVal = 0;
		int runCount = 0;
		String strResult = "";
		int spKeyLength = strKey.length();
		strText = strText.toUpperCase();
		strKey = strKey.toUpperCase();

		for (int i = 0; i < strText.length(); i++)
		{
			spKey = strKey.charAt(spText);

			if (spKey >= 48 && spKey <= (48 + 9))
				spKeyVal = spKey - 48;
			else if (spKey >= 65 && spKey <= (65 + 25))
				spKeyVal = (spKey - 65) + 10;

			spTextVal = strText.charAt(i);
			runCount = 0;

			// Count how far the shifted base-36 digit is from the text character
			while (true)
			{
				// Turns the shifted value back into a base-36 character: 0-9 as digits and 10-35
				// as 'A'-'Z'.
				if (((runCount + spKeyVal + spOffset) % 36) < 10)
					spKey = (char) (((runCount + spKeyVal + spOffset) % 36) + 48);
				else
					spKey = (char) (((runCount + spKeyVal + spOffset) % 36) + 65 - 10);

				if (spTextVal == spKey)
					break;

				runCount++;
			}

			if (runCount < 10)
				strResult += "" + runCount;
			else
				strResult += (char) (runCount + 65 - 10);

			spText = (spText + 1) % spKeyLength;
		}

		return strResult;
	}

	/**
	 * Adds the base-36 values of uppercase letters and digits, scanning from the end and stopping
	 * once spDigits of them are counted; other characters are skipped. For example, "AB.9" with
	 * spDigits 2 gives 9 + 11 = 20.
	 */
	private static int digitSum(String strInput, int spDigits)
	{
		int spRunCount = 0;
		int spCharCount = 0;
		int spSum = 0;

		for (int i = strInput.length() - 1; i >= 0; i--)
		{
			if (strInput.charAt(i) >= 65 && strInput.charAt(i) <= (65 + 25))
			{
				spSum += strInput.charAt(i) - 65 + 10;
				spCharCount++;
			}
			else if (strInput.charAt(i) >= 48 && strInput.charAt(i) <= (48 + 9))
			{
				spSum += strInput.charAt(i) - 48;
				spCharCount++;
			}

			if (spCharCount >= spDigits)
				break;
		}

		return spSum;
	}

	public boolean mouseExit(Event event, int x, int y)
	{
		this.mouseInside = false;

		if (!this.registered)
			this.showStatus("BubblePuzzle (C) appvendor.example 2007");
		else
			this.showStatus("");

		repaint();
		return true;
	}

	public boolean mouseEnter(Event event, int x, int y)
	{
		this.mouseInside = false;

		if (!this.registered)
			this.showStatus("BubblePuzzle (C) appvendor.example 2007");
		else
			this.showStatus("");

		repaint();
		return true;
	}

	/**
	 * Hit-tests the button first and then the outer bubbles' square bounds, edges included. It
	 * repaints only when something is hovered, so a cleared hover shows on the animation thread's
	 * next tick.
	 */
	public boolean mouseMove(Event event, int x, int y)
	{
		this.buttonHover = -1;

		for (int i = 0; i <= 0; i++)
			if (buttonBounds[i].inside(x, y))
			{
				buttonHover = i;
				break;
			}

		this.mouseInside = true;
		this.hoveredBubble = -1;

		for (int i = 0; i < bubbleCount - 1; i++)
		{

			if (x >= this.bubbles[i].x && x <= this.bubbles[i].x + this.bubbleSize && y >= this.bubbles[i].y && y <= this.bubbles[i].y + this.bubbleSize)
			{
				this.hoveredBubble = i;
				break;
			}
		}

		if (this.buttonHover >= 0 || this.hoveredBubble >= 0)
			repaint();

		return true;
	}

}
