import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

// START JAVA PROGRAM

public class PickFinal extends Applet
                       implements Runnable {
	/**
	 * Printed to the console at the end of init.
	 */
	private String version = "PickFinal (version: 2011.07.31 by www.appletworks.example)";

	// generic definitions
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	/**
	 * loadImage leaves its result here, so each caller copies it right after the call, before the
	 * next load overwrites it.
	 */
	private Image loadedImage, unusedImage = null;
	private Image titleImage = null;
	private Image gameImage = null;
	private Thread thread = null;

	// display related variables
	private int width, height;
	private int gridWidth, gridHeight;
	private Color panelBg, panelFg, buttonBg, buttonHighlight, buttonFg;
	private Color playerCrossColor, computerCrossColor;
	private int cellHeight = 4, cellWidth = 4;
	private PickButton newGameButton, takeOneButton, takeTwoButton, takeThreeButton; 
	private PickBoard board;

	// other control variables
	private AudioClip moveSound, errorSound, overSound;
	private String moveFile, errorFile, overFile;
	private String titleImageName, gameImageName;

	// registration related variables
	private boolean registered = false;
	private boolean unused = false;

	// parameter related variables
	private String newGameText, takeOneText, takeTwoText, takeThreeText;
	private String winText, loseText;
	/**
	 * Number of cells in play; init replaces it from the "magicnumber" parameter before the board
	 * is built.
	 */
	private int magicNumber = 31;
	/**
	 * Limits on how many cells the player takes per turn; init copies them into the board, so
	 * later changes here do not reach an existing board.
	 */
	private int minPick = 1;
	private int maxPick = 3;

	// constants for setting up the display
	private int buttonWidth = 60, buttonHeight = 25;
	private int titleX = 10, titleY = 10;
	private int boardX = 10, boardY = 10;

	// init()
	//   initialize global variables
	public void init() {
		final PickFinal pf = this;

		super.init();

		// remember the applet size
		pf.width = pf.size().width;
		pf.height = pf.size().height;

		String masterCode = "";
		// Every parameter read in init is used without a null check, so each must be present in
		// the page; a missing "regcode" already throws here.
		String regCode = getParameter("regcode").trim();
		String hostName = getDocumentBase().getHost().toUpperCase();

		// try to register the lazy way
		if ((masterCode.length() > 5)
		    && (masterCode.compareTo(regCode) == 0)) {

			pf.registered = true;
		}
		else if (digitSum(hostName, 12) == 230) {
			pf.registered = true;

		}
		else {
			// try to register the smarter way
			if (regCode.length() == 24) {
				String regLeft = encodeKey(regCode, "PickFinal", 0);
				String regRight = encodeKey(regCode, "PickFinal", new Integer(regLeft.substring(10, 12)).intValue());

				regCode = regRight.substring(0, 10) + regLeft.substring(10, 12) + regRight.substring(12, 24);

				int hostNameSum = 0;

				// Field layout of the rebuilt code: 0-1 is the number of host characters to sum,
				// 2-4, 5-6, 7-9 the code checked below, 12-19, and 20-23 the checksum. A non-digit
				// in any of these ranges makes init throw NumberFormatException.
				int prefix = new Integer(regCode.substring(0, 2)).intValue();
				int magicNumber = new Integer(regCode.substring(2, 5)).intValue();
				int maxEntries = new Integer(regCode.substring(5, 7)).intValue();
				int registeredCode = new Integer(regCode.substring(7, 10)).intValue();
				int registeredDate = new Integer(regCode.substring(12, 20)).intValue();
				int codeDigitSum = new Integer(regCode.substring(20, 24)).intValue();

				if (hostName.length() > 0) {
					hostNameSum = digitSum(hostName, prefix);
				}
				else {
					codeDigitSum = 7777;
				}

				// The checksum must equal (238 * hostNameSum + 7777) mod 10000. For example, a
				// host sum of 40 gives (9520 + 7777) % 10000 = 7297.
				if ((238 == registeredCode)
					  && (codeDigitSum == (registeredCode * hostNameSum + 7777) % 10000)) {
					pf.registered = true;
				}
			}
		}

		System.out.println("progver: " + pf.version);
		System.out.println("proginfo: " + hostName + " " + regCode);

		// load the title image unless it is disabled
		pf.titleImageName = getParameter("titleimage");
		// "none" in any case disables the title, but the parameter must still be given.
		if (pf.titleImageName.equalsIgnoreCase("none")) {
			pf.titleImage = null;
		}
		else {
			pf.loadImage(pf.titleImageName);
			pf.titleImage = pf.loadedImage;
		}

		// obtain parameters
		pf.gameImageName = getParameter("gameimage");
		pf.moveFile = getParameter("movefile");
		pf.errorFile = getParameter("errorfile");
		pf.overFile = getParameter("overfile");
		int parts[];
		// Colors are space-separated "r g b" lists. Fewer than three numbers throws
		// ArrayIndexOutOfBoundsException, and values outside 0..255 make Color throw.
		parts = parseInts(getParameter("panelbg"));
		pf.panelBg = new Color(parts[0], parts[1], parts[2]);
		parts = parseInts(getParameter("panelfg"));
		pf.panelFg = new Color(parts[0], parts[1], parts[2]);
		parts = parseInts(getParameter("buttonbg"));
		pf.buttonBg = new Color(parts[0], parts[1], parts[2]);
		int r, g, b;

		// The new-game button's color is the button background scaled by 1.3 and capped per
		// channel. For example, 200 100 0 becomes 255 130 0.
		r = (int)(parts[0] * 1.3F);
		if (r > 255) r = 255;
		g = (int)(parts[1] * 1.3F);
		if (g > 255) g = 255;
		b = (int)(parts[2] * 1.3F);
		if (b > 255) b = 255;
		pf.buttonHighlight = new Color(r,g,b);
		parts = parseInts(getParameter("buttonfg"));
		pf.buttonFg = new Color(parts[0], parts[1], parts[2]);
		parts = parseInts(getParameter("playercrosscolor"));
		pf.playerCrossColor = new Color(parts[0], parts[1], parts[2]);
		parts = parseInts(getParameter("computercrosscolor"));
		pf.computerCrossColor = new Color(parts[0], parts[1], parts[2]);

		// These must be decimal integers. gridwidth and gridheight must also be nonzero, or the
		// cell size divisions below throw.
		pf.magicNumber = Integer.valueOf(getParameter("magicnumber")).intValue();
		pf.gridWidth = Integer.valueOf(getParameter("gridwidth")).intValue();
		pf.gridHeight = Integer.valueOf(getParameter("gridheight")).intValue();
		pf.newGameText = getParameter("NewGameText");
		pf.takeOneText = getParameter("TakeOneText");
		pf.takeTwoText = getParameter("TakeTwoText");
		pf.takeThreeText = getParameter("TakeThreeText");
		pf.winText = getParameter("WinText");
		pf.loseText = getParameter("LoseText");

		pf.moveSound = getAudioClip(getDocumentBase(), pf.moveFile);
		pf.errorSound = getAudioClip(getDocumentBase(), pf.errorFile);
		pf.overSound = getAudioClip(getDocumentBase(), pf.overFile);

		// get images sizes to auto-adjust display
		pf.loadImage(pf.gameImageName);
		pf.gameImage = pf.loadedImage;
		pf.cellWidth = pf.gameImage.getWidth(pf) / pf.gridWidth;
		pf.cellHeight = pf.gameImage.getHeight(pf) / pf.gridHeight;

		// adjust board size and create board
		pf.board = new PickBoard(pf.magicNumber, pf.cellWidth * pf.gridWidth, pf.cellHeight * pf.gridHeight,
		                         pf.cellWidth, pf.cellHeight, pf.gridHeight, pf.gridWidth,
		                         pf);
		// These must be set before the board first paints, because paint and the take methods use
		// them directly.
		pf.board.registered = pf.registered;
		pf.board.background = pf.panelBg;
		pf.board.gridLineColor = pf.panelFg;
		pf.board.minPick = pf.minPick;
		pf.board.maxPick = pf.maxPick;
		pf.board.playerColor = pf.playerCrossColor;
		pf.board.computerColor = pf.computerCrossColor;
		pf.board.moveSound = pf.moveSound;
		pf.board.errorSound = pf.errorSound;
		pf.board.overSound = pf.overSound;
		pf.board.gameOver = false;
		pf.board.paused = false;
		pf.board.winText = pf.winText;
		pf.board.loseText = pf.loseText;
		pf.board.spareImage = null;
		pf.board.gridImage = pf.gameImage;

		// initialize the board
		pf.board.reset();
		pf.board.repaint();

		// set panel preferences
		pf.setBackground(pf.panelBg);
		pf.setForeground(pf.panelFg);
		// With no layout manager, the board and buttons keep the positions set below.
		pf.setLayout(null);

		// let the board be visible
		pf.board.setLocation(pf.boardX, pf.boardY);
		pf.add(pf.board);

		// add the title
		int y = pf.boardY, x = pf.boardX + pf.gameImage.getWidth(pf) + 5;

		if (pf.titleImage != null) {
			pf.titleX = x;
			pf.titleY = y;
			y += pf.titleImage.getHeight(pf);
		}

		// add the buttons
		y += 10;
		pf.newGameButton = new PickButton(pf.buttonWidth, pf.buttonHeight,
		                                  pf.newGameText, "Helvetica", 12,
		                                  pf.buttonHighlight, pf.buttonFg);
		pf.newGameButton.setLocation(x, y);
		pf.add(pf.newGameButton);
		y += pf.buttonHeight + 10;
		pf.takeOneButton = new PickButton(pf.buttonWidth, pf.buttonHeight,
		                                       pf.takeOneText, "Helvetica", 12,
		                                       pf.buttonBg, pf.buttonFg);
		pf.takeOneButton.setLocation(x, y);
		pf.add(pf.takeOneButton);
		y += pf.buttonHeight;
		pf.takeTwoButton = new PickButton(pf.buttonWidth, pf.buttonHeight,
		                                       pf.takeTwoText, "Helvetica", 12,
		                                       pf.buttonBg, pf.buttonFg);
		pf.takeTwoButton.setLocation(x, y);
		pf.add(pf.takeTwoButton);
		y += pf.buttonHeight;
		pf.takeThreeButton = new PickButton(pf.buttonWidth, pf.buttonHeight,
		                                         pf.takeThreeText, "Helvetica", 12,
		                                         pf.buttonBg, pf.buttonFg);
		pf.takeThreeButton.setLocation(x, y);
		pf.add(pf.takeThreeButton);

		// Off-screen image that paint composes into before copying it to the screen.
		pf.buffer = pf.createImage(pf.width, pf.height);
		pf.bufferGraphics = pf.buffer.getGraphics();

		pf.resize(pf.width, pf.height);
	}

	// start()
	public void start() {
		// A thread is started only if none is running; stop clears the field so a later start
		// creates a new one.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	// stop()
	public void stop() {
		if (thread != null)
			if (thread.isAlive())
				thread.stop();

		thread = null;
		loadedImage = null;
	}

	// destroy()
	//   the board keeps the game while the applet is stopped; it goes only
	//   with the applet
	public void destroy() {
		board = null;
	}

	// run()
	public void run() {
		final PickFinal pf = this;

		// Priority 4 is one below Thread.NORM_PRIORITY (5), so the loop yields to the event
		// thread.
		Thread.currentThread().setPriority(4);

		while (true) {
			try {
				Thread.sleep(100);
			}
			catch(InterruptedException e) {}

			if (!pf.registered) {
				Date d = new Date();

				// Checked every 100 ms. The page is opened only when the minute is a multiple of 5
				// and the seconds are below 2.
				if ((d.getMinutes() % 5 == 0) && (d.getSeconds() < 2)) {
					try {
						URL ndf = new URL(getDocumentBase(), "http://www.appletworks.example/cgi-bin/unregistered.cgi?p=PickFinal");

						getAppletContext().showDocument(ndf);
					}
					catch (Exception e) {
						// this will happen if the applet was run by an application and not through an HTML
						// page, thus unable to display the new page
						e.printStackTrace();
					}
				}
			}
		}
	}

	//
	// functions that calculate useful values
	//

	// encodeKey(theData, theCode, theSeed)
	//   encode something using the code that was passed as parameter. theSeed
	//   is used to alter the code or how the code is used.
	private static String encodeKey(String theData, String theCode, int theSeed) {
		// For each data character, the next key character gives a base-36 value (0-9 are 0..9, A-Z
		// are 10..35). The output is the offset t for which (t + value + seed) mod 36 names that
		// data character. Example: key 'P' (25), seed 0, data 'A' (10) gives t = 21, which is
		// output as 'L'. The output has the same length as the input. Data characters must be 0-9
		// or A-Z, otherwise the inner loop never ends. A key character outside 0-9 and A-Z reuses
		// the previous value.
		int pos1 = 0;
		int dataPos;
		int codeValue = 0;
		int tempPos0, tempPos1, tempPos2;
		String result = "";
		int codeLength = theCode.length();

		theData = theData.toUpperCase();
		theCode = theCode.toUpperCase();

		for (dataPos = 0; dataPos < theData.length(); dataPos++) {
			// get the pointer to the next character in the key
			if (((tempPos0 = theCode.charAt(pos1)) >= '0') && (tempPos0 <= '9')) {
				codeValue = tempPos0 - '0';
			}
			else if ((tempPos0 >= 'A') && (tempPos0 <= 'Z')) {
				codeValue = tempPos0 - 'A' + 10;
			}

			pos1 = (pos1 + 1) % codeLength;

			tempPos1 = 0;
			while (true) {
				// get the pointer to the next character in the data
				if (((tempPos2 = (tempPos1 + codeValue + theSeed) % 36) >= 0) && (tempPos2 < 10)) {
					tempPos2 = tempPos2 + '0';
				}
				else {
					tempPos2 = tempPos2 - 10 + 'A';
				}

				if (theData.charAt(dataPos) == tempPos2) break;

				tempPos1++;
			}

			if ((tempPos1 >= 0) && (tempPos1 < 10)) {
				result += tempPos1 + "";
			}
			else {
				result += (char)(tempPos1 + 'A' - 10);
			}
		}

		return result;
	}

	// digitSum(theString, theDigits)
	//   if digits = 1 then only the last digit
	//   will be used. if digits = 2 then the two last digits will be used.
	//   if digits = 3 then the three last digits will be used, etc.
	private static int digitSum(String theString, int theDigits) {
		// Scans from the end and adds the base-36 values of the last theDigits letters or digits,
		// skipping other characters. Lower-case letters are skipped too, which is why the host is
		// upper-cased first. Example: "AB1" with 2 gives 1 + 11 = 12.
		int result = 0;
		int count = 0;

		for (int i = theString.length() - 1; i >= 0; i--) {
			if ((theString.charAt(i) >= 'A') && (theString.charAt(i) <= 'Z')) {
				result += (theString.charAt(i) - 'A' + 10);
				count++;
			}
			else if ((theString.charAt(i) >= '0') && (theString.charAt(i) <= '9')) {
				result += (theString.charAt(i) - '0');
				count++;
			}
			if (count >= theDigits) break;
		}

		return result;
	}

	// loadImage(theName)
	//   load the image and wait until its size is known, reporting the
	//   progress in the status bar.
	private void loadImage(String theName) {
		// Polls every 20 ms until both width and height are non-negative, or the load has failed.
		int width = -1, height = -1;

		showStatus("Reading image " + theName);

		loadedImage = getImage(getDocumentBase(), theName);

		// wait until the image is loaded
		while (((width < 0) || (height < 0)) && ((checkImage(loadedImage, this) & ERROR) == 0)) {
			width = loadedImage.getWidth(this);
			height = loadedImage.getHeight(this);

			try {
				Thread.sleep(20);
			}
			catch (Exception e) {}
		}

		showStatus("Image '" + theName + "' (" + width + "x" + height + ") ready");
	}

	// parseInts(theIntList)
	//   parse theIntList into integers and place in a returned array of 
	//   integers.
	private static int[] parseInts(String theIntList) {
		// Tokens are split on spaces only; an empty string gives an empty array, and a non-integer
		// token throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(theIntList, " ");
		int[] result = new int[st.countTokens()];

		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(st.nextToken());
		}

		return result;
	}

	// update(g)
	//   skip clearing the background to avoid flicker
	public void update(Graphics g) {
		paint(g);
	}

	// paint(g)
	//   paint the content of the panel
	public void paint(Graphics g) {
		final PickFinal pf = this;

		// The buffer is recreated here if init has not created it.
		if (pf.bufferGraphics == null) {
			pf.buffer = pf.createImage(pf.width, pf.height);
			pf.bufferGraphics = pf.buffer.getGraphics();
		}

		pf.bufferGraphics.setColor(pf.panelBg);
		pf.bufferGraphics.fillRect(0, 0, pf.width, pf.height);

		// draw the board on the panel, once init has made it and the buttons
		if (pf.takeThreeButton == null) return;
		pf.board.repaint();

		// draw the title on the panel
		if (pf.titleImage != null) {
			pf.bufferGraphics.drawImage(pf.titleImage, pf.titleX, pf.titleY, this);
		}

		// draw the buttons on the panel
		pf.newGameButton.repaint();
		pf.takeOneButton.repaint();
		pf.takeTwoButton.repaint();
		pf.takeThreeButton.repaint();

		// outer frame
		pf.bufferGraphics.draw3DRect(0, 0, pf.width - 1, pf.height - 1, true);
		pf.bufferGraphics.draw3DRect(1, 1, pf.width - 3, pf.height - 3, true);

		g.drawImage(pf.buffer, 0, 0, this);
	}

	//
	// auto-adjusting functions
	//

	// insets()
	//   no insets around the content
	public Insets insets() {
		return new Insets(0, 0, 0, 0);
	}

	// preferredSize()
	//   return the applet size
	public Dimension preferredSize() {
		return new Dimension(width, height);
	}

	// action(evt, what)
	//   capture button events and then call the corresponding action
	public boolean action(Event evt, Object what)
	{
		final PickFinal pf = this;

		pf.repaint();

		// Re-arming overSoundPending lets the end sound play once in the new game.
		if (evt.target == pf.newGameButton) {
			pf.board.gameOver = false;
			pf.board.reset();
			pf.board.playerTurn = true;
			pf.board.paused = false;
			pf.board.overSoundPending = true;
			pf.board.repaint();

			return true;
		}
		else if (evt.target == pf.takeOneButton) {
			if (!pf.board.gameOver) {
				pf.board.playerTake();
				if ((!pf.board.gameOver)
				    && (pf.maxPick - pf.board.picksLeft >= pf.minPick)) {
					pf.board.computerTake();
				}
				else {
					pf.errorSound.play();
				}
			}

			return true;
		}
		else if (evt.target == pf.takeTwoButton) {
			if (!pf.board.gameOver) {
				// computerTake returns at once if these takes ended the game.
				pf.board.playerTake();
				pf.board.playerTake();
				if (pf.maxPick - pf.board.picksLeft >= pf.minPick) {
					pf.board.computerTake();
				}
				else {
					pf.errorSound.play();
				}
			}

			return true;
		}
		else if (evt.target == pf.takeThreeButton) {
			if (!pf.board.gameOver) {
				pf.board.playerTake();
				pf.board.playerTake();
				pf.board.playerTake();
				if (pf.maxPick - pf.board.picksLeft >= pf.minPick) {
					pf.board.computerTake();
				}
				else {
					pf.errorSound.play();
				}
			}

			return true;
		}

		return false;
	}
}
// END JAVA PROGRAM
