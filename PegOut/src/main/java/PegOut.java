/*
 * Runs a peg-solitaire game as a browser applet. init reads page parameters for colours,
 * positions, sounds, board size and a pattern file, then fills a board array where 0 and up index
 * a peg image, -1 is an empty hole and -2 is an unused cell. The thread started by start loads the
 * images through a MediaTracker, then repaints every half second, opens a configured page when a
 * game ends and shows a timed notice while unregistered. Mouse handlers pick a cell on press, move
 * a dragged copy, and on release snap to the nearest cell, apply a legal jump and test whether any
 * jump remains. paint builds each frame in an offscreen image before copying it to the screen.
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
import java.io.DataInputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class PegOut extends Applet implements Runnable
{
	private String version = "PegOut (version: 2007.01.18 by www.vendor.example)";
	private Image backgroundImage = null;
	private Thread thread = null;
	private int width;
	private int height;
	private int gridWidth;
	private int gridHeight;
	private Color panelBackground;
	private Color panelForeground;
	private Color buttonBackground;
	private Color buttonForeground;
	private Color frameColor;
	private int rows = 4;
	private int cols = 4;
	private AudioClip errorSound = null;
	private AudioClip moveSound = null;
	private String errorFile = null;
	private String moveFile = null;
	private String backgroundFile; // background image file
	private String statusText = null;
	private int gameState = 0; // 0: playing, 1: loser, 2: winner
	private String linkUrl = ""; // link opened when game ends
	private String linkTarget = ""; // link target name
	private String newGameText = null;
	private Image offscreenImage = null;
	private Graphics offscreenGraphics = null;
	private int hoveredButton = -1; // -1 is mouse not over
	/**
	 * Holds the single New button; hoveredButton is an index into this array, set by mouseMove and
	 * read by paint and mouseDown.
	 */
	private Rectangle buttons[] = new Rectangle[1];
	private String buttonLabels[] = { "New" };
	private boolean mouseInside = false;
	private Image overlayImage = null;
	private int cellWidth;
	private int cellHeight;
	private int cellCount; // row * col
	private int board[][] = null; // array describing board
	private int boardX = 0; // upper left corner of board
	private int boardY = 0;
	private int unusedFlagL = 0;
	private int unusedFlagM = 0;
	private String[] pegNames; // array of peg image file names
	private Image[] pegImages; // array of peg images
	private int imageCount = 0; // number of peg images
	private Image unusedCellImage = null;
	private int selectedRow = -1;
	private int selectedCol = -1;
	private int dragX = -1; // where peg is dragged on screen
	private int dragY = -1;
	private int lastMouseX = -1;
	private int lastMouseY = -1;
	/**
	 * init resets this to rows * cols and loadPattern lowers it to the starting peg count; after
	 * that, moves and New games only ever lower it.
	 */
	private int bestRecord = 100; // lowest peg count reached
	private int myRecord = 0; // pegs left on board
	private int scoreX = 0; // x,y of score text
	private int scoreY = 0;
	/**
	 * Seconds left on the registration notice; while above zero, paint shows only the notice and
	 * mouseDown only opens the registration page.
	 */
	private int countdown = 0;
	private MediaTracker mediaTracker = null;
	/**
	 * When 1, run draws a loading line on the screen for each image it waits on.
	 */
	private int showLoading = 1;
	/**
	 * Above zero allows diagonal jumps, both in the move check in mouseUp and in its test for
	 * remaining moves.
	 */
	private int diagonalMoves = 1;
	private Font textFont; // end of game text font
	private Color textColor;
	private int textSize = 12;
	private boolean loaded = false; // set after images loaded
	private boolean registered = false;
	private boolean linkClicked = false; // if user clicked the registration link
	
	public void init()
	{
		super.init();
		width = size().width; // get applet size
		height = size().height;

		// check registration
		String hostName = "";
		String userName = "";
		// The regcode parameter must be present, since trim is called on its value.
		String regCode = getParameter("regcode").trim();
		// Upper-casing matters because checksum counts only A to Z and 0 to 9, so lower-case
		// letters in the host would be skipped.
		String xHost = getDocumentBase().getHost().toUpperCase();
		hostName = xHost; // check against DOCUMENT_BASE
		if( userName.length() > 5
		&&  userName.compareTo( regCode ) == 0 )
			registered = true; // anyone with registered tag
		else if( checksum( hostName, 12 ) == 230 )
			registered = true; // registered with DOCUMENT_BASE
		else if( regCode.length() == 24 ) {
			String regCheck = transformCode( regCode, "PegOut", 00 );
			String regShift = transformCode( regCode, "PegOut", new Integer( regCheck.substring( 10, 12 ) ).intValue() );
			regCode = regShift.substring(  0, 10 ) + regCheck.substring( 10, 12 ) + regShift.substring( 12, 24 );
			int checkFlags = 0;
			int regDigits = 0;
			checkFlags = new Integer( regCode.substring(  0,  2 ) ).intValue();
			int ver    = new Integer( regCode.substring(  2,  5 ) ).intValue();
			int rel    = new Integer( regCode.substring(  5,  7 ) ).intValue();
			int num    = new Integer( regCode.substring(  7, 10 ) ).intValue();
			regDigits  = new Integer( regCode.substring( 12, 20 ) ).intValue();
			int results = new Integer( regCode.substring( 20, 24 ) ).intValue();
			// check host if needed
			int check = 0;
			// A document base with no host has nothing to check, so results is forced to the value
			// the final test expects when check is 0.
			if( hostName.length() > 0 ) {
				check = checksum( hostName, checkFlags );
			}
			// skip host if not needed
			else {
				results = 7777; // no host to check against
			}
			// check total code
			if( 483 == num && results == ( num * check + 7777 ) % 10000 )
			{
				registered = true;
			}
		}
		System.out.println( "progver: "  + version );
		System.out.println( "proginfo: " + xHost + " " + regCode );

		// read other parameters
		backgroundFile = getParameter("bgimage"); // background image file
		if( getParameter("errorfile") != null )
			errorFile = getParameter("errorfile");
		if( getParameter("movefile") != null )
			moveFile = getParameter("movefile");
		// diagmove must be present and parse as an integer, or init fails here.
		diagonalMoves = Integer.parseInt(getParameter("diagmove"));

		// get peg image names
		imageCount = 1;
		pegNames = new String[imageCount];
		pegNames[0] = getParameter("peg").trim();
		pegImages = new Image[imageCount];

		// get window colors
		int panelBg[] = parseIntList(getParameter("panelbg"));
		panelBackground = new Color(panelBg[0], panelBg[1], panelBg[2]);
		int panelFg[] = parseIntList(getParameter("panelfg"));
		panelForeground = new Color(panelFg[0], panelFg[1], panelFg[2]);
		int buttonBg[] = parseIntList(getParameter("buttonbg"));
		buttonBackground = new Color(buttonBg[0], buttonBg[1], buttonBg[2]);
		int buttonFg[] = parseIntList(getParameter("buttonfg"));
		buttonForeground = new Color(buttonFg[0], buttonFg[1], buttonFg[2]);
		gridWidth = Integer.parseInt(getParameter("gridwidth"));
		gridHeight = Integer.parseInt(getParameter("gridheight"));
		int frame[] = parseIntList(getParameter("framecolor"));
		frameColor = new Color(frame[0], frame[1], frame[2]);
		// Packs the frame colour at alpha 0xC0 into one ARGB int; for a frame of "255 0 0" this
		// gives 0xC0FF0000, a partly see-through red.
		int alpha = 0xC0 << 24;
		int red = (frame[0] & 0xFF) << 16;
		int green = (frame[1] & 0xFF) << 8;
		int blue = (frame[2] & 0xFF);
		int frameArgb = alpha | red | green | blue;

		// get new game button position
		int newPos[] = parseIntList(getParameter("newpos"));
		// The New button is a fixed 80 by 20 rectangle with its top-left corner at newpos.
		buttons[0] = new Rectangle(newPos[0], newPos[1], 80, 20);

		// get board x,y position
		int gamePos[] = parseIntList(getParameter("gamepos"));
		boardX = gamePos[0];
		boardY = gamePos[1];

		// get score text position
		int scorePos[] = parseIntList(getParameter("scorepos"));
		scoreX = scorePos[0];
		scoreY = scorePos[1];

		// get link info
		String overLink[] = splitPipe(getParameter("overlink").trim());
		linkUrl = overLink[0];
		linkTarget = overLink.length > 1 ? overLink[1] : "";

		// get text overlay parameters
		String textSet[] = splitPipe(getParameter("TextSet").trim());
		textSize = Integer.parseInt(textSet[2]);
		textFont = new Font(textSet[0], Integer.parseInt(textSet[1]), textSize);
		int textRgb[] = parseIntList(textSet[3]);
		textColor = new Color(textRgb[0], textRgb[1], textRgb[2]);

		// get game info
		rows = Integer.parseInt(getParameter("row"));
		cols = Integer.parseInt(getParameter("col"));
		// Starting at the cell count means the first loadPattern always lowers it to the real peg
		// count.
		bestRecord = rows * cols;
		newGameText = getParameter("NewGameText");
		buttonLabels[0] = newGameText;

		// load sounds
		if( errorFile != null )
			errorSound = getAudioClip(getDocumentBase(), errorFile);
		if( moveFile != null )
			moveSound = getAudioClip(getDocumentBase(), moveFile);

		// init array
		board = new int[rows][cols]; // size in items
		loadPattern(); // set pegs positions

		// create filler image for unused cells
		cellCount = rows * cols;
		cellWidth = gridWidth;
		cellHeight = gridHeight;
		int i = 0;
		// The filler image is one cell of the translucent frame colour, drawn over unused cells so
		// they look shaded.
		int cellPixelCount = cellWidth * cellHeight;
		int pixels[] = new int[cellPixelCount];
		for( i = 0; i < cellPixelCount; i++ )
			pixels[i] = frameArgb;

		// create image
		unusedCellImage = createImage( new MemoryImageSource(
			cellWidth, cellHeight, pixels, 0, cellWidth ) );
		// Polls until the image reports both dimensions (-1 means not yet known), since paint
		// centres the filler using them.
		int imageWidth = -1;
		int imageHeight = -1;
		while( imageWidth < 0 || imageHeight < 0 ) {
			imageWidth = unusedCellImage.getWidth(this);
			imageHeight = unusedCellImage.getHeight(this);
		}

		setBackground(panelBackground);
		setForeground(panelForeground);
		resize(width, height);
	} // end of method
//---------------------------------------------------------------------
	public void start()
	{
		// Only one runner thread exists at a time; stop clears the field so a later start creates
		// a new one.
		if( thread == null ) {
			thread = new Thread(this);
			thread.start(); // start runner
		}
	} // end of method
//---------------------------------------------------------------------
	public void stop()
	{
		if( thread != null )
			if( thread.isAlive() )
				thread.stop();
		// Clearing the field also ends the loop in run, which runs only while the current thread
		// is the one stored here.
		thread = null;
	} // end of method
//---------------------------------------------------------------------
	public void run()
	{
		// load images
		if( !loaded ) {
			Graphics offG = getGraphics();
			mediaTracker = new MediaTracker(this);
			for( int i = 0 ; i < imageCount; i++ ) {
				// Loading text goes straight to the screen graphics, since the offscreen buffer is
				// not drawn yet.
				if( showLoading == 1 ) {
					offG.setColor(Color.white);
					offG.fillRect(0, 0, width, height);
					offG.setColor(Color.black);
					offG.drawString("Loading \"" + pegNames[i] + "\"...", 4, 29);
				}
				pegImages[i] = getImage(getDocumentBase(), pegNames[i]);
				// Each image is registered and waited for in turn, so the loading line always
				// names the image being fetched.
				mediaTracker.addImage(pegImages[i], i);
				try {
					mediaTracker.waitForAll();
				} catch(InterruptedException exc) {}
			} // end of image loop
			// bgimage must be present; the word "none", in any case, disables the background so
			// paint fills with the panel colour.
			if( backgroundFile.equalsIgnoreCase("none") )
				backgroundImage = null;
			else {
				if( showLoading == 1 ) {
					offG.setColor(Color.white);
					offG.fillRect(0, 0, width, height);
					offG.setColor(Color.black);
					offG.drawString("Loading \"" + backgroundFile + "\"...", 4, 29);
				}
				backgroundImage = getImage(getDocumentBase(), backgroundFile);
				// Reusing id 0 is harmless here because waitForAll waits on every tracked image.
				mediaTracker.addImage(backgroundImage, 0);
				try {
					mediaTracker.waitForAll();
				} catch(InterruptedException exc) {}
			}
			overlayImage = null;

			// restore panel
			resize(width, height);
			repaint();
			loaded = true; // stop running this part when done
		}
		System.gc();
		Graphics offG = getGraphics();
		int gcCount = 0;
		while( Thread.currentThread() == thread ) {
			if( gcCount++ > 1000 ) { // cleanup every few cycles
				gcCount = 0;
				System.gc();
			}
			// Paints straight to the screen every 500 ms, so the countdown and end-of-game message
			// update without any mouse event.
			paint(offG); // repaint entire panel

			try {
				Thread.sleep(500);
			} catch(InterruptedException exc) {}

			// goto next page when game ends
			if( gameState > 0 && !linkUrl.equalsIgnoreCase("none") ) {
				// open next page
				try {
					URL theUrl = new URL(getDocumentBase(),
						linkUrl);
					getAppletContext().showDocument(theUrl,
						linkTarget);
				} catch( Exception exc ) {
					exc.printStackTrace();
				}
				gameState = 0;
			}

			// show registration notice if unregistered
			if( registered )
				continue;
			Date camp = new Date();
			// The notice window is the first 20 seconds of every tenth minute of local time; at
			// 12:30:05 countdown becomes 15, and outside the window it is 0 so paint shows the
			// board.
			if( camp.getMinutes() % 10 == 0 && camp.getSeconds() <= 20 ) {
				countdown = 20 - camp.getSeconds();
				// While the countdown is below 3 and the user has not clicked the notice, each
				// pass of the loop calls showDocument for the registration page.
				if( countdown < 3
				&&  linkClicked == false ) {
					// open registration page
					try {
						URL theUrl = new URL(getDocumentBase(),
							"http://www.vendor.example/cgi-bin/unregistered.cgi?p=PegOut");
						getAppletContext().showDocument(theUrl);
					} catch( Exception exc ) {
						exc.printStackTrace();
					}
				}
			} else
				countdown = 0;
		} // end of while running thread
	} // end of method
//---------------------------------------------------------------------
	private static int[] parseIntList(String comValues)
	{
		// Splits on spaces and parses each token, so "10 20 30" gives {10, 20, 30}; a non-numeric
		// token throws NumberFormatException and an empty string gives an empty array.
		StringTokenizer com = null;
		com = new StringTokenizer(comValues, " ");
		int comDigits[] = new int[com.countTokens()];
		for( int i = 0; i < comDigits.length; i++ )
			comDigits[i] = Integer.parseInt(com.nextToken());
		return comDigits;
	} // end of method
//---------------------------------------------------------------------
	private static String[] splitPipe(String comValues)
	{
		// StringTokenizer skips empty tokens, so "a||b" gives {"a", "b"} and leading or trailing
		// pipes are dropped.
		StringTokenizer com = null;
		com = new StringTokenizer(comValues, "|");
		String parts[] = new String[com.countTokens()];
		for( int i = 0; i < parts.length; i++ )
			parts[i] = com.nextToken();
		return parts;
	} // end of method
//---------------------------------------------------------------------
	private String getMessage()
	{
		// Scans Text1, Text2 and so on, each "from|to|line|line...", and returns the lines of the
		// first range holding myRecord, joined again with pipes for paint to split;
		// "1|1|Perfect!|One peg" with myRecord 1 gives "Perfect!|One peg".
		String result = "";
		String desc[] = null;
		String item = null;
		String text = null;
		int i = 0;
		int fr = 0;
		int to = 0;
		for( i = 1; ; i++ ) {
			item = "Text" + i;
			text = getParameter(item);
			// Numbering must have no gaps, since the first missing TextN ends the scan; if no
			// range matches, "" is returned and paint draws no lines.
			if( text == null )
				break;
			desc = splitPipe(getParameter(item));
			fr = Integer.parseInt(desc[0]);
			to = Integer.parseInt(desc[1]);
			if( myRecord >= fr && myRecord <= to ) {
				result = desc[2];
				for( int j = 3; j < desc.length; j++ ) {
					result += "|" + desc[j];
				}
				return result;
			}
		} // end of for all messages
		return result;
	} // end of method
//---------------------------------------------------------------------
	public void update(Graphics offG)
	{
		// Component.update would first clear the panel to the background colour; calling paint
		// directly draws the full offscreen frame instead.
		paint(offG); // update just calls paint
	} // end of method
//---------------------------------------------------------------------
	public Dimension preferredSize()
	{
		return new Dimension(width, height);
	} // end of method
//---------------------------------------------------------------------
	private void loadPattern()
	{
		// pegpattern must be present; it is an absolute URL if it starts with HTTP in any case,
		// otherwise relative to the document base.
		String path = getParameter("pegpattern").trim();
		String line = null;

		// open pattern file
		DataInputStream dis = null;
		showStatus("Reading pattern file " + path + "...");
		int pegCount = 0;
		try {
			URL url = null;
			if( path.toUpperCase().startsWith("HTTP") )
				url = new URL(path);
			else
				url = new URL(getDocumentBase(), path);
			dis = new DataInputStream(url.openStream());

			// read pattern
			for( int j = 0; j < rows; j++ ) {
				// Each of the first rows lines is one board row: '1' is a peg, '0' a hole and any
				// other character an unused cell. A line shorter than cols after trim makes charAt
				// throw, and since trim removes leading spaces, unused cells at a row's start need
				// a non-space marker to keep the columns aligned.
				line = dis.readLine().trim();
				for( int i = 0; i < cols; i++ ) {
					if( line.charAt(i) == '1' ) {
						board[j][i] = 0; // peg
						pegCount++;
					}
					else if( line.charAt(i) == '0' )
						board[j][i] = -1; // hole
					else
						board[j][i] = -2; // unused
				}
			}
			dis.close();
			dis = null;
		}
		// end of try
		catch(Exception exc) {
			// Any read or parse failure shows the error in the status bar, stops the runner thread
			// and exits the VM.
			showStatus("[Error]: Exception: " + exc + " File = " + path);
			stop();
			System.exit(-1);
		}
		showStatus("");
		// Only lowers the best record, so it keeps the lowest count across New games.
		if( pegCount < bestRecord )
			bestRecord = pegCount;
		myRecord = pegCount;
	} // end of method
//---------------------------------------------------------------------
	public void paint(Graphics offG)
	{
		// create offscreen canvas
		if( offscreenGraphics == null ) {
			offscreenImage = createImage( width, height );
			offscreenGraphics = offscreenImage.getGraphics();
			return;
		} else if( !loaded )
			return; // we wait for images to cache first

		// display registration message if needed
		int nextY = 0;
		if( countdown > 0 ) {
			offscreenGraphics.setColor(Color.blue);
			offscreenGraphics.fillRect(0, 0, width, height);
			offscreenGraphics.setColor(Color.white);
			String text[] = new String[4];
			text[0] = "\"" + "PegOut" + "\"";
			text[1] = "by";
			text[2] = "www.vendor.example";
			text[3] = "Click to register: " + countdown;
			// Lines start 30 px above centre and advance 16 px after the title, 20 px after the
			// third line and 13 px otherwise; the colour turns yellow before the last line.
			nextY = height / 2 - 30;
			for( int i = 0; i < text.length; i++ ) {
				if( i == 0 )
					offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
				else
					offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
				int nextX = ( width - offscreenGraphics.getFontMetrics().stringWidth(text[i]) ) / 2;
				offscreenGraphics.drawString(text[i], nextX, nextY);
				if( i == 0 )
					nextY += 16;
				else if( i == 2 ) {
					offscreenGraphics.setColor(Color.yellow);
					nextY += 20;
				} else
					nextY += 13;
			} // end of lines
			offG.drawImage(offscreenImage, 0, 0, this);
			return;
		}

		// cache background image into panel
		if( backgroundImage != null
		&&  backgroundImage.getWidth(this) > 0 && backgroundImage.getHeight(this) > 0 ) {
			// Tiles the background across the panel. A background that failed to load reports
			// size -1 and is not tiled; the panel colour fills instead.
			for( int j = 0; j < height - 1; j += backgroundImage.getHeight(this) )
				for( int i = 0; i < width - 1; i += backgroundImage.getWidth(this) )
					offscreenGraphics.drawImage(
						backgroundImage, i, j, this);
		} else {
			offscreenGraphics.setColor(panelBackground);
			offscreenGraphics.fillRect(0, 0, width, height);
		}

		// draw empty spots and pegs on board
		int nextX;
		// Pegs are centred in their cell by image size; the selected cell is skipped because its
		// peg is drawn at the drag position later, and holes draw nothing so the background shows.
		for( int j = 0; j < rows; j++ )
			for( int i = 0; i < cols; i++ ) {
				nextX = i * cellWidth + boardX;
				nextY = j * cellHeight + boardY;
				if( board[j][i] >= 0
				&&  ( j != selectedRow || i != selectedCol ) )
					offscreenGraphics.drawImage(pegImages[board[j][i]],
						nextX + ( cellWidth - pegImages[board[j][i]].getWidth(this) ) / 2,
						nextY + ( cellHeight - pegImages[board[j][i]].getHeight(this) ) / 2,
						this);
				else if( board[j][i] == -2
				&&  ( j != selectedRow
				||  i != selectedCol ) ) {
					offscreenGraphics.drawImage(unusedCellImage,
						nextX + ( cellWidth - unusedCellImage.getWidth(this) ) / 2,
						nextY + ( cellHeight - unusedCellImage.getHeight(this) ) / 2,
						this);
				}
			}

		// draw lines
		offscreenGraphics.setColor(frameColor);
		int startX = boardX;
		int stopX = boardX + ( gridWidth * cols );
		nextY = boardY;
		// Draws rows + 1 horizontal and cols + 1 vertical lines, so a 4 by 4 board gets 5 of each,
		// framing every cell.
		for( int i = 0; i <= rows; i++ )
		{
			offscreenGraphics.drawLine(startX, nextY, stopX, nextY);
			nextY += gridHeight;
		}
		nextY = boardY;
		int startY = boardY;
		int stopY = boardY + ( gridHeight * rows );
		nextX = boardX;
		for( int i = 0; i <= cols; i++ ) {
			offscreenGraphics.drawLine(nextX, startY, nextX, stopY);
			nextX += gridWidth;
		}
		offscreenGraphics.setColor(panelForeground);

		// draw score
		offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
		// Best record is drawn 12 px below the player's own record, which sits at scorepos.
		offscreenGraphics.drawString( "Best Record: " + bestRecord, scoreX, scoreY + 12 );
		offscreenGraphics.drawString( "My Record: " + myRecord, scoreX, scoreY );

		// draw any buttons
		offscreenGraphics.setColor(buttonForeground);
		for( int i = 0; i <= 0; i++ ) {
			offscreenGraphics.setColor(buttonBackground);
			offscreenGraphics.fillRoundRect(buttons[i].x,
				buttons[i].y, buttons[i].width,
				buttons[i].height, 10, 10);
			if( i == hoveredButton )
				offscreenGraphics.setColor(Color.red);
			else
				offscreenGraphics.setColor(buttonForeground);
			offscreenGraphics.drawRoundRect(buttons[i].x,
				buttons[i].y, buttons[i].width,
				buttons[i].height, 10, 10);
			// The label is centred across the button, with its baseline 5 px below the button's
			// vertical middle.
			offscreenGraphics.drawString(buttonLabels[i],
				buttons[i].x + ( buttons[i].width -
				offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[i]) ) / 2,
				buttons[i].y + buttons[i].height/2 + 5);
		} // end of for all buttons
		if( overlayImage != null ) { // draw overlay if needed
			offscreenGraphics.drawImage(overlayImage, 0, 0, this);
		}

		// draw item being dragged
		if( selectedRow >= 0 && selectedCol >= 0
		&&  board[selectedRow][selectedCol] >= 0 ) {
			offscreenGraphics.drawImage(pegImages[board[selectedRow][selectedCol]],
				dragX, dragY, this);
		}

		// draw end of game message
		String messageLines[] = null;
		String msg = null;
		int j = 0;
		if( gameState > 0 ) {
			offscreenGraphics.setFont(textFont);
			msg = getMessage();
			messageLines = splitPipe(msg);
			// Centres the block of lines vertically: height 300, three lines of size 12 start at
			// 132, then 144 and 156.
			nextY = (height - messageLines.length * textSize) / 2;
			for( j = 0; j < messageLines.length; j++ ) {
				nextX = ( width - offscreenGraphics.getFontMetrics().stringWidth(messageLines[j]) ) / 2;
				// Drawing the line in black at four one-pixel offsets before the final colour
				// gives the text an outline that stays readable over any background.
				offscreenGraphics.setColor(Color.black);
				offscreenGraphics.drawString(messageLines[j], nextX, nextY - 1);
				offscreenGraphics.drawString(messageLines[j], nextX, nextY + 1);
				offscreenGraphics.drawString(messageLines[j], nextX - 1, nextY);
				offscreenGraphics.drawString(messageLines[j], nextX + 1, nextY);
				offscreenGraphics.setColor(textColor);
				offscreenGraphics.drawString(messageLines[j], nextX, nextY);
				nextY += textSize;
			}
		} // end of display message

		// display unregistered message
		if( !registered
		&&  mouseInside ) {
			offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
			String text = "PegOut (C) vendor.example 2007";
			nextX = width - offscreenGraphics.getFontMetrics().stringWidth(text) - 2 - 2;
			offscreenGraphics.setColor(Color.black);
			offscreenGraphics.drawString(text, nextX, 10);
			offscreenGraphics.drawString(text, nextX, 12);
			offscreenGraphics.drawString(text, nextX - 1, 11);
			offscreenGraphics.drawString(text, nextX + 1, 11);
			offscreenGraphics.setColor(Color.white);
			offscreenGraphics.drawString(text, nextX, 11);
		}

		// draw completed background to screen
		offG.drawImage( offscreenImage, 0, 0, this );
	} // end of method
//---------------------------------------------------------------------
	public boolean mouseDown(Event e, int x, int y)
	{
		// check for starting registration
		if( countdown > 0 ) {
			// open registration page
			try {
				URL theUrl = new URL(getDocumentBase(),
					"http://www.vendor.example/cgi-bin/unregistered.cgi?p=PegOut");
				getAppletContext().showDocument(theUrl, "_blank");
			} catch( Exception exc ) {
				exc.printStackTrace();
			}
			linkClicked = true;
			return true;
		}

		// handle clicks on board
		selectedRow = -1;
		selectedCol = -1;
		int nextX = 0;
		int nextY = 0;
		for( int index = 0; index < cellCount && gameState == 0; index++ ) {
			// Converts the linear index to a cell, e.g. with 7 columns index 16 is row 2, column
			// 2.
			int col = index % cols;
			int row = index / cols;
			nextX = col * cellWidth + boardX;
			nextY = row * cellHeight + boardY;
			if( x >= nextX && x < nextX + cellWidth
			&&  y >= nextY && y < nextY + cellHeight ) {
				selectedRow = row;
				selectedCol = col;
				// The drag image starts on the cell's corner; mouseDrag shifts it by how far the
				// pointer moves from lastMouseX, lastMouseY.
				dragX = nextX;
				dragY = nextY;
				break;
			}
		}

		// hoveredButton comes from the last mouseMove; pressing New reloads the pattern, which
		// sets myRecord to the peg count while the best record is kept.
		if( hoveredButton >= 0 ) { // new button
			myRecord = 0;
			gameState = 0;
			loadPattern();
		}
		repaint();
		return true;
	} // end of method
//---------------------------------------------------------------------
	public boolean mouseDrag(Event e, int x, int y)
	{
		// Moves the dragged image by the pointer's change since the last event, then stores the
		// new position for the next one.
		dragX += x - lastMouseX;
		dragY += y - lastMouseY;
		lastMouseX = x;
		lastMouseY = y;
		// Clearing mouseInside hides the unregistered overlay while dragging.
		mouseInside = false;
		repaint();
		return true;
	} // end of method
//---------------------------------------------------------------------
	public boolean mouseUp(Event e, int x, int y)
	{
		int totalItems = cols * rows;
		if( selectedRow >= 0 && selectedCol >= 0 ) {

			// drop at the nearest spot
			int dropX = dragX + cellWidth / 2;
			int dropY = dragY + cellHeight / 2;
			int dropCell = 0;
			int startCell = selectedRow * cols + selectedCol;
			dropCell = startCell;
			// The search starts from the squared cell diagonal. With 40x40 cells that is 3200, so
			// a drop farther than about 56 px from every centre leaves dropCell at the start cell,
			// which counts as an error.
			int nearestDistance = cellWidth * cellWidth + cellHeight * cellHeight;
			// Strict less-than keeps the earlier cell when two centres are equally near.
			for( int index = 0; index < totalItems; index++ ) {
				int centreX = boardX + ( ( index % cols ) * cellWidth ) + ( cellWidth/2 );
				int centreY = boardY + ( ( index / cols ) * cellHeight ) + ( cellHeight/2 );
				int distance = ( dropX - centreX ) * ( dropX - centreX ) +
					( dropY - centreY ) * ( dropY - centreY );
				if( distance < nearestDistance ) {
					dropCell = index;
					nearestDistance = distance;
				}
			} // end of set closest index
			if( startCell != dropCell ) {
				// check move against game rules
				int destY = dropCell / cols;
				int destX = dropCell % cols;
				// check jump spaces if allowed
				int colStep = Math.abs( selectedCol - destX );
				int rowStep = Math.abs( selectedRow - destY );
				// The destination must be a hole exactly two steps away in a row or column, or
				// diagonally when diagonal moves are on, so a jump from (1,1) to (3,3) removes the
				// peg at (2,2); any other step pattern fails the checks below and plays the error
				// sound.
				if( ( rowStep == 2 || colStep == 2 )
				&&  board[destY][destX] == -1 ) { // hole
					int jumpedRow = ( selectedRow + destY ) / 2;
					int jumpedCol = ( selectedCol + destX ) / 2;
					// check removed space if allowed
					if( ( colStep == 0
					||    rowStep == 0
					||  ( diagonalMoves > 0 && colStep == rowStep ) )
					&&  board[jumpedRow][jumpedCol] >= 0 // peg
					&&  board[selectedRow][selectedCol] >= 0 ) { // peg to move
						// run move sound
						if( moveSound != null )
							moveSound.play();
						// move peg
						board[selectedRow][selectedCol] = -1;
						board[destY][destX] = 0;
						board[jumpedRow][jumpedCol] = -1;
						myRecord--;
						if( myRecord < bestRecord )
							bestRecord = myRecord;
						// check for game complete
						int moveLeft = 0;
						int checkX = 0;
						outer_loop:
						for( int checkJ = 0; checkJ < rows; checkJ++ )
							for( checkX = 0; checkX < cols; checkX++ )
								if( board[checkJ][checkX] >= 0
								&&  ( // check right
									  ( checkX + 2 < cols
									&&  board[checkJ][checkX + 1] >= 0
									&&  board[checkJ][checkX + 2] == -1 )
									// check diag up right
									||( diagonalMoves > 0
									&&  checkX + 2 < cols
									&&  checkJ - 2 >= 0
									&&  board[checkJ - 1][checkX + 1] >= 0
									&&  board[checkJ - 2][checkX + 2] == -1 )
									// check up
									||( checkJ - 2 >= 0
									&&  board[checkJ - 1][checkX] >= 0
									&&  board[checkJ - 2][checkX] == -1 )
									// check diag up left
									||( diagonalMoves > 0
									&&  checkX - 2 >= 0
									&&  checkJ - 2 >= 0
									&&  board[checkJ - 1][checkX - 1] >= 0
									&&  board[checkJ - 2][checkX - 2] == -1 )
									// check left
									||( checkX - 2 >= 0
									&&  board[checkJ][checkX - 1] >= 0
									&&  board[checkJ][checkX - 2] == -1 )
									// check diag down left
									||( diagonalMoves > 0
									&&  checkX - 2 >= 0
									&&  checkJ + 2 < rows
									&&  board[checkJ + 1][checkX - 1] >= 0
									&&  board[checkJ + 2][checkX - 2] == -1 )
									// check down
									||( checkJ + 2 < rows
									&&  board[checkJ + 1][checkX] >= 0
									&&  board[checkJ + 2][checkX] == -1 )
									// check diag down right
									||( diagonalMoves > 0
									&&  checkJ + 2 < rows
									&&  checkX + 2 < cols
									&&  board[checkJ + 1][checkX + 1] >= 0
									&&  board[checkJ + 2][checkX + 2] == -1 ) ) ) {
									moveLeft = 1;
									break outer_loop;
								}
						// With no jumps left the game ends: a win when the pegs left equal the
						// best record, which was lowered just above, so matching or beating the
						// lowest count wins.
						if( moveLeft == 0 )
							if( myRecord == bestRecord )
								gameState = 2; // mark winner
							else
								gameState = 1;
					} // end of move peg if allowed
					else if( errorSound != null )
						errorSound.play();
				} // end of valid dest spot
				else if( errorSound != null )
					errorSound.play();
			} // end of if not original spot
			else if( errorSound != null )
				errorSound.play();

			// clean up tracking vars
			selectedRow = -1;
			selectedCol = -1;
		} // end of if initial spot set
		repaint();
		return true;
	} // end of method
//---------------------------------------------------------------------
	private static String transformCode(
		String regCode, String progName, int offSet )
	{
		// For each code character the key character, cycling through progName, gives a base-36
		// value cn; the loop finds the j for which (j + cn + offSet) mod 36, written as a base-36
		// digit, equals that character and appends j in base 36. With key 'P' (25), offset 0 and
		// code '5', j is 16, written 'G'.
		int cp = 0;
		int cn = 0;
		String inString = "";
		String result = "";
		int passWidth = progName.length();
		String upperCode = regCode.toUpperCase();
		String pass = progName.toUpperCase();
		int i = 0;
		for( i = 0; i < upperCode.length(); i++ ) {
			char passChar = pass.charAt(cp);
			if( passChar >= '0' && passChar <= '9' )
				cn = passChar - '0';
			else if( passChar >= 'A' && passChar <= 'Z' )
				cn = passChar - 'A' + 10;
			for( int j = 0; ; j++ ) {
				int placeHolder1;
				if( ( j + cn + offSet ) % 36 < 10 ) //zero thru 9
					placeHolder1 = ( j + cn + offSet ) % 36 + '0';
				else // A thru Z
					placeHolder1 = ( j + cn + offSet ) % 36 + 'A' - 10;
				if( upperCode.charAt(i) == placeHolder1 ) {
					if( j < 10 )
						result += "" + j;
					else
						result += (char) ( j + 'A' - 10 );
					break;
				}
			}
			cp = (cp+1) % passWidth;
		}
		return result;
	} // end of method
//---------------------------------------------------------------------
	private static int checksum(String regCode, int maxCount)
	{
		// Sums base-36 values of letters and digits from the end of the string backwards, skipping
		// other characters and stopping after maxCount of them; "AB1" with 12 gives 1 + 11 + 10 =
		// 22.
		int count = 0;
		int check = 0; // checksum holder
		for( int i = regCode.length() - 1; i >= 0; i-- ) {
			if( regCode.charAt(i) >= 'A'
			&&  regCode.charAt(i) <= 'Z' ) {
				check += ( regCode.charAt(i) - 'A' + 10 );
				count++;
			}
			else if( regCode.charAt(i) >= '0'
			&&  regCode.charAt(i) <= '9' ) {
				check += ( regCode.charAt(i) - '0' );
				count++;
			}
			if( count >= maxCount )
				break;
		}
		return check;
	} // end of method
//---------------------------------------------------------------------
	public boolean mouseExit(Event e, int x, int y)
	{
		// Resetting the last position and clearing mouseInside hides the corner overlay once the
		// pointer leaves.
		lastMouseX = -1;
		lastMouseY = -1;
		mouseInside = false;
		if( !registered )
			showStatus("PegOut (C) vendor.example 2007");
		else
			showStatus("");
		repaint();
		return true;
	} // end of method
//---------------------------------------------------------------------
	public boolean mouseEnter(Event e, int x, int y)
	{
		mouseInside = false;
		if( !registered )
			showStatus("PegOut (C) vendor.example 2007");
		else
			showStatus("");
		repaint();
		return true;
	} // end of method
//---------------------------------------------------------------------
	public boolean mouseMove(Event e, int x, int y)
	{
		// Stores the pointer for drag offsets, marks the button under it as hovered and sets
		// mouseInside so paint shows the unregistered overlay.
		lastMouseX = x;
		lastMouseY = y;
		hoveredButton = -1;
		for( int i = 0; i <= 0; i++ ) {
			if( buttons[0].inside(x, y) ) {
				hoveredButton = 0;
				break;
			}
		}
		mouseInside = true;
		repaint();
		return true;
	} // end of method
}
