import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Runs as its own thread. The loop in run() repaints the board, updates the timer and acts on the
 * end of a game, while the mouse handlers change the tile order.
 */
public class SlidingPuzzle extends Applet implements Runnable 
{
	private String version = "SlidingPuzzle (version: 2006.07.15 by www.appvendor.example)";


	private Image photoImage;
	private Image backgroundImage = null;
	private Image titleImage = null;
	private String backgroundName = "";
	private String titleName = "";
	private Thread thread = null;

	private int 	width, height; 			// width/height of the applet
	private int		delay = 20;				// Delay between frames
	private String	photoName;				// File name to the source photo
	private int		photoWidth, photoHeight;// Width/height of the source photo
	private java.awt.Color panelBg;					// Main panel color
	private java.awt.Color panelFg;					// Main panel line/text color
	private java.awt.Color buttonBg;				// Main button color
	private java.awt.Color buttonFg;				// Main button text color
	private java.awt.Color mouseOverColor;			// Color image fragment border when mouse cursor is over it

	private int			rows = 4, cols = 4;		// # of rows & columns of the puzzle
	private int			scrambleStart = 0;		// If greater 0 then start with scrambled image
	private int			solveButton = 1;		// 1=show 'Solve' button 0=do not show

	private AudioClip 	winClip, moveClip;		// Sounds to play when game is won or a move is made
	private String		winFile, moveFile;		// Names of the sound files
	private String		winLink = "",			// URL to open in a new browser window when
						winTarget = "";			// game is won. "none" = do not show URL
	private String		loseLink = "",			// URL to open in a new browser window when
						loseTarget = "";		// game is lost. "none" = do not show URL
	private int			maxMoves = -1;	// User must complete puzzle in this many moves
	private long		maxTime = -1;	// User must complete puzzle in this many seconds

	private String		newGameText, solvePuzzleText, movesCountText,
						winText, loseText, bestText;	// Button labels and messages

	private Image 		offscreenImage = null;		// "virtual" image to draw on
	private Graphics 	offscreenGraphics = null;	// to draw to the virtual image
	private int			hoverButton = -1;		// which button is hovering

	private Rectangle buttonRects[] = new Rectangle[2]; // coordinates of buttons
	private String buttonLabels[] =  {"New", "Solve"};	// button names
	private boolean		registered = false;		// true if the program is registered
	private boolean		mouseInside = false;		// true if mouse is within the applet

	private java.awt.Color lightColor = new java.awt.Color(220, 220, 220); //light gray (almost white)
	private java.awt.Color darkColor = new java.awt.Color(50, 50, 50); //dark gray (almost black)

	private int		tileWidth, tileHeight;		// Width/height of each tile fragment
	private int		photoPixels[];				// Pixels from the original photo
	private Image tileImages[];				// rows*cols of little panels/parts of the photo
	private Image shadowTile;					// Semi-transparent shadow drawn under moving tiles

	/**
	 * The loop in run() sets this back to 0 as soon as it has opened the win or lose link, so the
	 * result message stays on screen only while the matching link is "none".
	 */
	private int 	gameState = 0;				// 0=game running 1=user won 2=user lost
	/**
	 * tileOrder[cell] holds the tile shown in that cell. Tile count-1 is the blank, and the puzzle
	 * is solved when tileOrder[i] == i for every cell.
	 */
	private int		tileOrder[];				// Each cell references a tileImages[] element
	/**
	 * While animating, targetOrder[cell] is the cell that the tile now in that cell slides to.
	 */
	private int		targetOrder[];			// Target positions of tiles while animating
	private int		dragTile = -1;				// Tile being dragged
	private int		mouseDownX = 0;		// reserved
	private int		mouseDownY = 0;		//
	private int 	hoverTile = -1;		// Tile that the mouse is hovering over
	private int		moveCount = 0;				// Counts how many tiles user has moved
	private int		mouseX = -1, mouseY = -1; 	// Coordinates of the mouse pointer
	/**
	 * 9999 means no record yet, and paint() hides the best line while this stays at 9999 or more.
	 */
	private int		bestMoves=9999;				// "Best Record" - Minimum moves needed to solve
	private int		slideTileA = -1, slideTileB = -1; // Indexes of two tiles that are currently swapping positions
	private int		animFrame = 0; 				// Frame counter for animated tile swapping
	private int		lastRows = 0,				// Grid size the tiles were last built for
					lastCols = 0;				//
	private int		unregisteredCountdown = 0;	// Seconds that are counting down
	private int		boardX = 0, boardY = 0;		// Coordinates of game table
	private String	timeText = "00:00:00";		// time elapsed since user started solving
	private int		timerX = 0, timerY = 0;		// Coordinates of timer/clock
	/**
	 * 0 means the timer is stopped. Any value above 0 is the start time in milliseconds, and the
	 * loop in run() only updates timeText while it is above 0.
	 */
	private long	startTime = 0, 				// Remember when the game timer was started
					nowTime = 0;				//
	private long	elapsedSeconds = 0;			// Seconds that have passed since the timer was started

	private int		frameCount = 10;			// # of frames to animate sliding tiles
	private MediaTracker mediaTracker;			// Used to wait for the graphics to load

	private int		loadingMode = 1;	// 1 = Show loading messages while loading graphics
	private boolean	loaded = false;		// true if all graphics has been loaded
	private int		animOffset = 5;		// Offset of the shadow of animated tiles
	private boolean animating = false;	// true = show animation
	private int		titleX=0, titleY=0;	// Coordinates of the title graphic
	/**
	 * Directions are 0=left, 1=up, 2=down, 3=right, so 3-d is the opposite of d. The value is kept
	 * from one scramble to the next and reset only by animateSolve().
	 */
	private int		lastDirection = -1;	// Direction that would undo the last scramble move
	private boolean unregisteredClicked = false; // Used to see if user clicked or not
	private boolean moveMade = false;	// true if the last press slid a tile, until mouseUp() uses it


	public void init() 
	{
		super.init();
		String	debugKey = "";
		String	key = "";


// Save applet size
		width  = this.size().width;
		height = this.size().height;

// Check the registration key
		key = getParameter("regcode").trim();

		String host = getDocumentBase().getHost().toUpperCase();

		if( debugKey.length()>5 && debugKey.compareTo( key )==0 ) // Debug registration code
		  registered = true;
		else
		if( checksum( host, 12 ) == 230 ) // Public registration code (web address)
		  registered = true;
		else
		if( key.length()==24 ) // Separate key code
		{
		  String first = makeCode( key, "SlidingPuzzle", 0 );
		  String second = makeCode( key, "SlidingPuzzle", new Integer( first.substring( 10,12 ) ).intValue());
		  // Characters 10-11 come from the first decoding and the rest from the second.
		  key = second.substring( 0, 10 ) + first.substring( 10,12 ) + second.substring( 12, 24 ); // Combine both decodings

		  int    j=0;
		  int    decades = new Integer( key.substring(0, 2) ).intValue();
		  int    months	= new Integer( key.substring(2, 5) ).intValue();
		  int    days	 = new Integer( key.substring(5, 7) ).intValue();
		  int    hours	 = new Integer( key.substring(7, 10) ).intValue();
		  // Characters 10-11 are not read into any field here, since they only served as the
		  // multiplier above.
		  int    members = new Integer( key.substring(12, 20) ).intValue();
		  int    code	 = new Integer( key.substring(20, 24) ).intValue(); // Check

		  // check registration key
		  if( host.length() > 0 )
			j = checksum( host, decades );
		  else
			code = 7777;

		  if( 225 == hours && code == (j * hours + 7777) % 10000 )
		    registered = true;
		}


// Show registration status
		System.out.println( "progver: "+version );
		System.out.println( "proginfo: " + host + " " + key );


// Read parameters/attributes
		this.delay        = new Integer(   getParameter("delay")   ).intValue();    

		loadingMode       = Integer.parseInt(   getParameter("loading")   );    

		this.photoName    = getParameter("photo");      
		scrambleStart     = new Integer(   getParameter("scramblestart")   ).intValue();    
		solveButton     = new Integer(   getParameter("solvebutton")   ).intValue();    
		// Kept at 0 or 1 because paint() and mouseMove() loop over 1+solveButton entries of
		// buttonRects, which has two.
		solveButton = (solveButton > 0) ? 1 : 0;
		frameCount = new Integer( getParameter("frames") ).intValue();

		winFile = getParameter("winfile");
		moveFile = getParameter("movefile");
		// Position and color parameters are space-separated integers, "x y" for positions and "r g
		// b" for colors. Fewer numbers than the indexes read below throws.
		int[] nums = parseInts( getParameter("startpos") );
		buttonRects[0] = new Rectangle( nums[0], nums[1], 50, 20 );
		nums = parseInts( getParameter("solvepos") );
		buttonRects[1] = new Rectangle( nums[0], nums[1], 50, 20 );
		nums = parseInts( getParameter("gamepos") );
		boardX = nums[0];
		boardY = nums[1];
		nums = parseInts( getParameter("titlepos") );
		titleX = nums[0];
		titleY = nums[1];
		nums = parseInts( getParameter("timerpos") );
		timerX = nums[0];
		timerY = nums[1];
		backgroundName       = getParameter("bgimage");    
		titleName = getParameter("titleimage");
		nums = parseInts( getParameter("panelbg") );
		panelBg = new java.awt.Color( nums[0], nums[1], nums[2] );
		nums = parseInts( getParameter("panelfg") );
		panelFg = new java.awt.Color( nums[0], nums[1], nums[2] );
		nums = parseInts( getParameter("buttonbg") );
		buttonBg = new java.awt.Color( nums[0], nums[1], nums[2] );
		nums = parseInts( getParameter("buttonfg") );
		buttonFg = new java.awt.Color( nums[0], nums[1], nums[2] );
		nums = parseInts( getParameter("mouseover") );
		mouseOverColor = new java.awt.Color( nums[0], nums[1], nums[2] );

		// Expects "link|target". StringTokenizer drops empty tokens; a plain "none" leaves the
		// target null, as no link opens.
		String[] pieces = splitParts( getParameter("winlink").trim() );
		winLink = pieces[0];
		winTarget = pieces[1];
		pieces = splitParts( getParameter("loselink").trim() );
		loseLink = pieces[0];
		loseTarget = pieces[1];

		rows = new Integer( getParameter("row") ).intValue();    
		cols = new Integer( getParameter("col") ).intValue();    
		maxMoves = new Integer( getParameter("maxmoves") ).intValue();    
		// 1<<24 = 16777216 moves serves as no move limit.
		if( maxMoves <= 0 ) maxMoves = 1<<24;
		maxTime = new Integer( getParameter("maxtime") ).intValue();    
		// The parameter is in minutes and maxTime is kept in seconds. For example, 5 gives 300,
		// and 0 or less gives 600 minutes = 36000 seconds.
		if( maxTime <= 0 ) 
			maxTime = 600*60L;
		else
			maxTime = maxTime*60L;
			
		newGameText = getParameter("NewGameText");
		buttonLabels[0] = newGameText;
		solvePuzzleText = getParameter("SolvePuzzleText");    
		buttonLabels[1] = solvePuzzleText;
		movesCountText = getParameter("MovesCountText");    
		winText = getParameter("WinText");    
		loseText = getParameter("LoseText");    
		bestText = getParameter("BestText");

		offscreenImage = createImage( width, height );			
		offscreenGraphics = offscreenImage.getGraphics();

		winClip = getAudioClip( this.getDocumentBase(), winFile );
		moveClip = getAudioClip( this.getDocumentBase(), moveFile );
	} // End of init();


	public void start()
	{
		if( thread == null ) {
			thread = new Thread( this );
			thread.start();
		}
	}


	public void stop()
	{
		if( (thread != null) && (thread.isAlive()) )
			thread.stop();
		thread = null;
		// loaded stays true, so a later start() skips loading and reuses the tiles already built.
		photoImage = null;
	}


	public void run()
	{
		Graphics g;


		// The images are loaded only once per applet instance.
		if( !loaded ) 
		{
			g = getGraphics();
			mediaTracker = new MediaTracker(this);

			if( loadingMode == 1 ) 
			{
				g.setColor( java.awt.Color.white );
				g.fillRect( 0, 0, width, height );
				g.setColor( java.awt.Color.black );
				g.drawString("Loading \"" + photoName + "\"...", 4, 29 );
			}

// Load photo graphics
			photoImage = getImage( getDocumentBase(), photoName );
			mediaTracker.addImage( photoImage, 0 );
			waitForImage( 0 );

// Get photo pixels
			photoWidth  = photoImage.getWidth( this );
			photoHeight = photoImage.getHeight( this );
			photoPixels = new int[photoWidth * photoHeight];
			PixelGrabber pixels = new PixelGrabber( photoImage, 0, 0, photoWidth, photoHeight, photoPixels, 0, photoWidth );
			try 
			{
				pixels.grabPixels();
			}

			catch (InterruptedException e) {}

// Prepare the tiles of the puzzle
			buildTiles(); // Construct the tiles of the puzzle picture

// Load title image and/or background
			if( !backgroundName.trim().toUpperCase().startsWith( "NONE" ) ) 
			{
				if( loadingMode == 1 )
				{
					g.setColor( java.awt.Color.white );
					g.fillRect( 0, 0, width, height );
					g.setColor( java.awt.Color.black );
					g.drawString("Loading background \"" + backgroundName + "\"...", 4, 29 );
				}
				backgroundImage = getImage( getDocumentBase(), backgroundName );
				mediaTracker.addImage( backgroundImage, 1 );
				waitForImage( 1 );
			}
			
			if( titleName.equalsIgnoreCase("none") )
			  titleImage = null;
			else
			{
				if( loadingMode == 1 )
				{
					g.setColor( java.awt.Color.white );
					g.fillRect( 0, 0, width, height );
					g.setColor( java.awt.Color.black );
					g.drawString("Loading \"" + titleName + "\"...", 4, 29 );
				}
				titleImage = getImage( getDocumentBase(), titleName );
				mediaTracker.addImage( titleImage, 2 );
				waitForImage( 2 );
			}
			// Resizes to the size read in init() once the images are in.
			resize( width, height );
			
			repaint();

			loaded = true;
		}

		if( scrambleStart > 0 ) // Start with a scrambled image
		{
			scramble();
			repaint();
		}

		System.gc(); // Garbage Collector

		int count = 0;


// Main game loop

		g = getGraphics(); // Get graphic context

		// Ends once stop() sets thread to null or start() replaces it.
		while( Thread.currentThread() == thread )
		{
			if( (count++)>1000 )
			{
				count = 0;
				System.gc(); // Garbage collector
			}
			paint(g); // Update image

			try 
			{ 
				Thread.sleep( delay ); 
			} 
			catch( InterruptedException e ) 
			{}

			// Update the timer text
			if( startTime > 0 )
			{
				nowTime = System.currentTimeMillis();
				// For example, 3725 seconds gives h=1, m=2, s=5, shown as "01:02:05". Hours from
				// 100 on simply widen the text.
				elapsedSeconds = (nowTime - startTime) / 1000;
				int h = (int)(elapsedSeconds / 3600);
				int m = (int)((elapsedSeconds % 3600) / 60);
				int s = (int)(elapsedSeconds % 60);
				String	text = "";
			  if( h < 10 ) 
					text += "0" + h + ":";
				else
					text += h + ":";
					
			  if( m < 10 ) 
					text += "0" + m + ":";
				else
					text += m + ":";

			  if( s < 10 ) 
					text += "0" + s;
				else
					text += s +"";
				timeText = text;
				
				// Only a running game is marked lost, and stopping the timer keeps this from
				// firing again.
				if( gameState == 0 && elapsedSeconds > maxTime )
				{
				  gameState = 2;
				  startTime = 0;
				}
			}


// Launch new browser window
			if( gameState==1 && !winLink.equalsIgnoreCase("none") )
			{
			  startTime = 0;
			  try
			  {
			    URL url = new URL( getDocumentBase(), winLink );
				getAppletContext().showDocument( url, winTarget );
			  }
			  catch( Exception e )
			  {
				e.printStackTrace();
			  }
			  gameState = 0;
			}

// Launch new browser window
			if( gameState==2 && !loseLink.equalsIgnoreCase("none") )
			{
			  startTime = 0;
			  try
			  {
			    URL url = new URL( getDocumentBase(), loseLink );
				getAppletContext().showDocument( url, loseTarget );
			  }
			  catch( Exception e )
			  {
				e.printStackTrace();
			  }
			  gameState = 0;
			}

			if( registered==false )
			{
			  Date d = new Date();
			  // Active during the first 20 seconds of every tenth minute. The countdown is the
			  // seconds left in that span, and paint() shows the notice screen while it is above
			  // 0.
			  if( (d.getMinutes() % 10) == 0 && d.getSeconds()<=20 )
			  {
				unregisteredCountdown = (20-d.getSeconds());
				// Repeats on every loop pass while under 3 seconds remain, until the user has
				// clicked the notice.
				if( unregisteredCountdown < 3 && !unregisteredClicked )
				{
				  try 
				  {
					URL url = new URL( getDocumentBase(), "http://www.appvendor.example/cgi-bin/unregistered.cgi?p=SlidingPuzzle" );
					getAppletContext().showDocument( url );
				  }
				  catch( Exception e )
				  {
					e.printStackTrace();
				  }
				}
			  } else
				unregisteredCountdown = 0;
			}

		}
	}


	/**
	 * Each character of strPassword becomes the base-36 digit k for which (k + a + multiplier) %
	 * 36 equals that character's base-36 value. Here a is the base-36 value of the next strKey
	 * character, cycling through strKey.
	 */
	private static String makeCode( String strPassword, String strKey, int multiplier )
	{
		int    keyPos = 0, a = 0;
		String result = "";
		int    j = strKey.length();
		int    k;
		char   c;

		// Upper-casing both strings makes letters match the 'A'-'Z' ranges below.
		strPassword = strPassword.toUpperCase();
		strKey = strKey.toUpperCase();

		for( int i=0; i<strPassword.length(); i++ )
		{
			c = strKey.charAt(keyPos);
			// A key character that is neither a digit nor a letter leaves a at its previous value.
			if( c >= '0' && c <= '9' )
				a = c-'0';
			else
				if( c >= 'A' && c <= 'Z' )
					a = (c-'A')+10;
			c = strPassword.charAt(i);
			// Find the shift that maps to this character
			k = 0;
			// Only ends when c is a digit or an upper-case letter. Any other character in
			// strPassword never matches. For example, with key character 'S' (a=28), multiplier 0
			// and c='5', k=13 and the output is 'D'.
			while( true )
			{
				int digit = (k + a + multiplier) % 36;
				char shifted;
				if( digit < 10 )
					shifted = (char)(digit+'0');
				else
					shifted = (char)(digit+'A'-10);
				if( c == shifted )
					break;
				k++;
			}
			if( k < 10 )
				result = result + "" + k; // convert to ASCII number
			else
				result = result + (char)(k-10+'A');
			keyPos=(keyPos+1)%j;
		}
		return( result );
	} // end of makeCode()

	
	/**
	 * Sums the base-36 values of the last len digits or upper-case letters of text, scanning from
	 * the end and skipping other characters. For example, checksum("AB1", 2) = 1 + 11 = 12. At
	 * least one character is always examined.
	 */
	private static int checksum( String text, int len )
	{
	int i=0, a = 0;
	char c;
	
	for( i=text.length()-1; i>=0; i-- )
	{
		c = text.charAt(i);
		if( c >= 'A' && c <= 'Z' )
		{
			a += (c-'A')+10;
			len--;
		} else if( c >= '0' && c <= '9' )
		{
			a += c-'0';
			len--;
		}
		if( len <= 0 ) break;
	}
	return( a );
}


	/**
	 * Splits on single spaces only. Any token that is not an integer throws NumberFormatException.
	 */
	private static int[] parseInts( String string )
	{
		StringTokenizer tokens = new StringTokenizer( string, " " );
		int[] nums = new int[tokens.countTokens()];
		for( int i=0; i<nums.length; i++ )
			nums[i] = Integer.parseInt( tokens.nextToken() );
		return nums;
	}


	private static String[] splitParts( String string )
	{
		StringTokenizer tokens = new StringTokenizer( string, "|" );
		String[] s = new String[Math.max( tokens.countTokens(), 2 )];
		for( int i=0; tokens.hasMoreTokens(); i++ )
			s[i] = tokens.nextToken();
		return s;
	}


	/**
	 * Skips the default clear so that the double-buffered frame replaces the screen without
	 * flicker.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}


	public Dimension preferredSize()
	{
		return( new Dimension(width, height) );
	}


	private void waitForImage( int id )
	{
		// checkID(id, true) also starts the load. It returns true once loading has ended, whether
		// it succeeded or failed.
		while( !mediaTracker.checkID( id, true ) )
		  try
		  {
		    Thread.sleep( 20 );
		  }
		  catch( Exception ex )
		  {}
	}


	private void buildTiles()
	{
	int blockX=0, blockY=0;
	int x=0, y=0, i=0, j=0, r=0, g=0, b=0;
	
	// rows and cols are set only in init(), so after the first build this returns at once.
	if( rows==lastRows && cols==lastCols )
	  return;

	i = rows*cols;
	// The division truncates, so a 403-pixel-wide photo with 4 columns gives 100-pixel tiles and
	// the last 3 pixel columns are never shown.
	tileWidth  = photoWidth  / cols;
	tileHeight = photoHeight / rows;

// Remove the old images by setting the array to null
		tileImages = null;

// Make a new array with the correct amount of images
		tileImages  = new Image[i];

// Re-make the table displaying the image on each tile
		tileOrder    = null;
		tileOrder   = new int[i];

// Re-make the table of target positions used for animations
		targetOrder   = new int[i];

		// Used only as scratch to receive image heights in the wait loops below.
		int tileHeights[] = new int[i];

// Release the old shadow tile
		shadowTile  = null;

// Temp array used to make the tiles in the next loop
		int tilePixels[] = new int[tileWidth * tileHeight];

// Make rows * cols little boxes full of image pixels
		for( i=0; i<rows*cols; i++ )
		{
			blockX = (i%cols)*tileWidth;
			blockY = (i/cols)*tileHeight;

		// Make our little rectangular box
		  for( y=0; y<tileHeight; y++ )
		  {
			for( x=0; x<tileWidth; x++ )
			{
				j = ((y+blockY) * photoWidth) + (x+blockX);
				r = (photoPixels[j] >> 16) & 0xFF;
				g = (photoPixels[j] >>  8) & 0xFF;
				b =  photoPixels[j] & 0xFF;
				// Rebuilding through Color(r, g, b) sets alpha to 0xFF, so the tiles are fully
				// opaque whatever the photo holds.
				tilePixels[(y*tileWidth)+x] = new java.awt.Color( r, g, b ).getRGB();
			}
		  }

		// Use our array of pixels to make this box into a real image
		  tileImages[i] = createImage( new MemoryImageSource( tileWidth, tileHeight, tilePixels, 0, tileWidth ) );

		// Set j negative so that the while() loop below will
		// go through at least once
		  tileHeights[i] = -1;
		  j = -1;

		// Make sure that the image is loaded before moving on
			while( (j < 0) || (tileHeights[i] < 0) )
			{
				// getWidth()/getHeight() return -1 until the image size is known, so this spins
				// until both are available.
				j = tileImages[i].getWidth( this );
				tileHeights[i] = tileImages[i].getHeight( this );
			}

		// Default setup of puzzle is solved
			tileOrder[i] = i;
			targetOrder[i] = i;
		}

// Make a semi-transparent dark gray image used as a shadow
		for( y=0; y<tileHeight; y++ )
		  for( x= 0; x<tileWidth; x++ )
			tilePixels[(y* tileWidth) + x] = 0x7F323232;

		shadowTile = createImage(new MemoryImageSource(tileWidth, tileHeight, tilePixels, 0, tileWidth ));

	// Set j negative so that the while() loop below will
	// go through at least once
	  j = -1;

	// Make sure that the image is loaded before moving on
		while( ( j < 0 ) || ( tileHeights[0] < 0 ) )
		{
			j = shadowTile.getWidth( this );
			tileHeights[0] = shadowTile.getHeight( this );
		}
	  
		lastRows = rows;
		lastCols = cols;
	} // Ends the function buildTiles()


	private void animateSolve()
	{
		int count = rows * cols;
		Graphics g = getGraphics();
		
		lastDirection = -1; // Reset the scramble direction

	// Start the animation
	
		animating = true;
		slideTileA = 
		slideTileB = -1; // Do not show JUST swapped tiles

	// Animate the scrambled pieces sliding into place
	
		for( int i=0; i<count; i++ )
		{
			// Tile v belongs in cell v, so each tile's target cell is its own number.
			targetOrder[i] = tileOrder[i]; // Target order of tiles in final position
		}

		animOffset = 5;

	// We shall iterate and animate
		
		for( int i=1; i<=frameCount; i++ )
		{
			animFrame = i;
			paint( g );
			try { Thread.sleep( delay ); } catch(Exception e) {}
		}
		
		for( int i=0; i<count; i++ )
		{
			// Written only after the last frame, because paint() reads the old order while
			// animating.
			tileOrder[i] = i; // We are lined up perfectly
		}
		
		animFrame = 0;
		animating = false; // Stop the animation
	}


	private void scramble()
	{
		int i, j, blankTileAt=0;
		
		int count = rows * cols;

		int direction = 0;
		int targetPos;
	  
		Graphics g = getGraphics();
		
	// Start the animation
	
		animating = true;
		slideTileA = 
		slideTileB = -1; // Do not show JUST swapped tiles

		int[] start = new int[count];

		for( i=0; i<count; i++ )
		{
			start[i] = tileOrder[i]; // Current order of tiles
			if( (tileOrder[i]) == (count-1) )
			  blankTileAt = i;
		}

		boolean[] dirOk;
		dirOk = new boolean[4];

		int blankRow = 0,
			blankCol = 0;

		// count*4 random moves of the blank, 64 on a 4x4 board. Only legal moves are made, so the
		// result can always be solved.
		for( i=0; i<count<<2; i++ )
		{
			blankRow = blankTileAt / cols;
			blankCol = blankTileAt % cols;
			for( j=0; j<4; j++ ) dirOk[j] = true; // Each direction is possible
			if( lastDirection >= 0 ) dirOk[ lastDirection ] = false; // Do not reverse last move
			if( (blankCol - 1) < 0 ) dirOk[0] = false;
			if( (blankCol + 1) >= cols ) dirOk[3] = false;
			if( (blankRow - 1) < 0 ) dirOk[1] = false;
			if( (blankRow + 1) >= rows ) dirOk[2] = false;

			direction = (int)(Math.random() * 4);
			// Steps to the next allowed direction when the random pick is blocked.
			while( dirOk[direction] == false )
			  direction = (direction+1) % 4;

			targetPos = 0;

			switch( direction )
			{
				case 0: // Move a tile to the left
			  targetPos = (blankRow * cols) + (blankCol - 1);
			  break;
			}
			switch( direction )
			{
				case 1: // Move a tile up
			  targetPos = ((blankRow - 1) * cols) + blankCol;
			  break;
			}
			switch( direction )
			{
				case 2: // Move a tile down
			  targetPos = ((blankRow + 1) * cols) + blankCol;
			  break;
			}
			switch( direction )
			{
				case 3: // Move a tile to the right
			  targetPos = (blankRow * cols) + (blankCol + 1);
			  break;
			}

		// Swap blank tile with adjacent tile in specific direction
			j = start[ blankTileAt ];
			start[blankTileAt] = start[targetPos];
			start[targetPos] = j;

			blankTileAt = targetPos;
			lastDirection = 3 - direction; // Do not undo this move next time
		}

	// Now we work out where each tile has to move
	// so the block movements can be animated...

		for( i=0; i<count; i++ )
		{
			for( j=0; j<count; j++ )
			{
		// Work out where all the blocks need to go to match the scrambled array
				if( start[j] == tileOrder[i] )
				{
					targetOrder[i] = j; // Target order of tiles in scrambled position
					break;
				}
			}
		}

		animOffset = 5;

	// We shall iterate and animate
	
		for( i=1; i<=frameCount; i++ )
		{
			animFrame = i;
			paint(g);
			try { Thread.sleep( delay ); } catch(Exception e){}
		}
		
		// Committed after the animation for the same reason as in animateSolve().
		for( i=0; i<count; i++ )
		  tileOrder[i] = start[i];
		
		animFrame = 0;
		animating = false; // Stop the animation
	}


	// Synchronized with mouseDown(): run() paints while the event thread slides tiles and then
	// sets slideTileA/slideTileB back to -1, which this paint reads as indexes.
	public synchronized void paint( Graphics g )
	{
		int x=0, y=0, i=0;

		int count = rows * cols;
		
		if( offscreenGraphics==null )
		{
			offscreenImage = createImage( width, height );			
			offscreenGraphics = offscreenImage.getGraphics();
		}

	// Do not draw without images
	
		if( loaded == false ) return;

	// Suppress the usual graphics updates
	
		if( unregisteredCountdown > 0 )
		{
			offscreenGraphics.setColor( java.awt.Color.blue );
			offscreenGraphics.fillRect( 0, 0, width, height );

			offscreenGraphics.setColor( java.awt.Color.white );

			String[] arr = { "\"SlidingPuzzle\"", "by", "www.appvendor.example", "Click to register: " + unregisteredCountdown };

			int textHeight = (height/2) - 30;

			int startx = 0;
			int width2 = 0;

			for( int k = 0; k < 4; k++ )
			{
				if( k == 0 )
				  offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 14 )  );
				else
				  offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11 )  );

				width2 = offscreenGraphics.getFontMetrics().stringWidth( arr[k] );
				startx = (width - width2) / 2;
				offscreenGraphics.drawString( arr[k], startx, textHeight );
				
				if( k==0 )
				  textHeight += 16;
				else
				  if( k==2 )
				  {
					offscreenGraphics.setColor( java.awt.Color.yellow );
					textHeight += 20;
				  }
				  else
					textHeight += 13;
			}

	// paint the screen from the virtual image
		
			g.drawImage( offscreenImage, 0, 0, this );
			return;
		}


		
		if( backgroundImage == null || backgroundImage.getWidth(this) <= 0 || backgroundImage.getHeight(this) <= 0 )
		{
			offscreenGraphics.setColor( panelBg );
			offscreenGraphics.fillRect( 0, 0, width, height ); // Fill background with color
		} 
		else
		{
	// Paint background (image may require to be drawn/painted multiple times)
	
			for( y=0; y<height-1; y+=backgroundImage.getHeight(this) )
			for( x=0; x<width-1;  x+=backgroundImage.getWidth(this) )
			{
				offscreenGraphics.drawImage( backgroundImage, x, y, this );
			}
		}

		if( titleImage != null )
			offscreenGraphics.drawImage( titleImage, titleX, titleY, this );

	// Make the photo
		for( i=0; i<count; i++ )
		{
	// The blank tile and tiles that are moving separately are skipped
	
			if( ( tileOrder[i] != (count-1) ) // Last tile is the blank tile
			  &&( i != dragTile  ) // Do not draw tile under mouse cursor
			  &&( i != slideTileA) // Do not draw tiles currently being swapped
			  &&( i != slideTileB) // Do not draw tiles currently being swapped
			)
			{
			if( animating )
			{
				int xStart = boardX + (  i              % cols) * tileWidth;
				int yStart = boardY + ( (i/cols)   % rows) * tileHeight;
				int xEnd   = boardX + ( targetOrder[i]  % cols) * tileWidth;
				int yEnd   = boardY + ( (targetOrder[i]/cols) % rows) * tileHeight;
				
				// Linear steps by integer division. For example, frameCount 10, frame 3 and a
				// 200-pixel gap give 60.
				int xNow   = xStart + ( animFrame * (xEnd - xStart) / frameCount );
				int yNow   = yStart + ( animFrame * (yEnd - yStart) / frameCount );

				// The shadow sits animOffset pixels below-right and the tile animOffset pixels
				// above-left.
				offscreenGraphics.drawImage( shadowTile, xNow+  animOffset, yNow+  animOffset, this );
				offscreenGraphics.drawImage( tileImages[tileOrder[i]], xNow-  animOffset, yNow-  animOffset, this );

				if( gameState == 0 )
				{
					offscreenGraphics.setColor( darkColor );
					offscreenGraphics.drawRect(		xNow - animOffset, yNow - animOffset,
												tileWidth - 1, tileHeight - 1 );
				}
			}
			else
			{
				int px = boardX + ( i % cols ) * tileWidth;
				int py = boardY + ( i / cols ) * tileHeight;

				offscreenGraphics.drawImage( tileImages[tileOrder[i]], px, py, this );

				if( gameState == 0 )
				{
				if( i == hoverTile ) // Mouse Over
					offscreenGraphics.setColor( mouseOverColor );
				else			
					offscreenGraphics.setColor( darkColor );

				offscreenGraphics.drawRect( px, py, tileWidth - 1, tileHeight - 1 );
				}
			}
			
			}
		}
		
		offscreenGraphics.setColor( panelFg ); // Draw a border around the puzzle
		offscreenGraphics.drawRoundRect( boardX - 5, boardY - 5,
										 photoWidth + 9, photoHeight + 9, 12, 12 );
		
		if( dragTile>=0 )
		{
	// Draw the dragged tile with a 3D like effect
		
			offscreenGraphics.setColor( darkColor );
			// The dragged tile is drawn at the applet's top-left corner, with its shadow 10 pixels
			// further down and right.
			offscreenGraphics.drawImage( shadowTile, 10, 10, this ); // Shadow

			offscreenGraphics.drawImage( tileImages[tileOrder[dragTile]], 0, 0, this );

			if( gameState == 0 )
			{
			offscreenGraphics.setColor( darkColor );
			offscreenGraphics.drawRect( 1, 1, tileWidth - 2, tileHeight - 2 );
			offscreenGraphics.setColor( lightColor );
			offscreenGraphics.drawRect( 0, 0, tileWidth - 1, tileHeight - 1 );
			}
		} else if( slideTileA>=0 ) // One or two tiles swapped position
		for( i=0; i<2; i++ )
		{
			if( ((i==0) && (tileOrder[slideTileA] != (count-1))) )
			{ // Last tile is always the blank tile
				int xStart = boardX + (  slideTileA   % cols) * tileWidth;
				int yStart = boardY + ( (slideTileA/cols)   % rows) * tileHeight;
				int xEnd   = boardX + (  slideTileB   % cols) * tileWidth;
				int yEnd   = boardY + ( (slideTileB/cols) % rows) * tileHeight;
				
				int xNow   = xStart + ( animFrame * (xEnd - xStart) / frameCount );
				int yNow   = yStart + ( animFrame * (yEnd - yStart) / frameCount );

				offscreenGraphics.drawImage( shadowTile, xNow+  animOffset, yNow+  animOffset, this );
				offscreenGraphics.drawImage( tileImages[tileOrder[slideTileA]], xNow-  animOffset, yNow-  animOffset, this );

				offscreenGraphics.setColor( darkColor );
				offscreenGraphics.drawRect(		xNow - animOffset, yNow - animOffset,
											tileWidth - 1,
											tileHeight - 1 );
			}			   
			else if( ((i==1) && (tileOrder[slideTileB] != (count-1))) )
			{ // Last tile is always the blank tile
				int xStart = boardX + (  slideTileB   % cols) * tileWidth;
				int yStart = boardY + ( (slideTileB/cols)   % rows) * tileHeight;
				int xEnd   = boardX + (  slideTileA   % cols) * tileWidth;
				int yEnd   = boardY + ( (slideTileA/cols) % rows) * tileHeight;
				
				int xNow   = xStart + ( animFrame * (xEnd - xStart) / frameCount );
				int yNow   = yStart + ( animFrame * (yEnd - yStart) / frameCount );

				offscreenGraphics.drawImage( shadowTile,  xNow+  animOffset,  yNow+  animOffset, this );
				offscreenGraphics.drawImage( tileImages[tileOrder[slideTileB]],  xNow-  animOffset,  yNow-  animOffset, this );

				offscreenGraphics.setColor( darkColor );
				offscreenGraphics.drawRect(		xNow - animOffset,  yNow - animOffset, 
											tileWidth - 1,
											tileHeight - 1 );
			}
		}


	// Display move counter and best record
	
		if( mouseX>=0 && mouseY>=0 )
		{
		 offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11 )  );
		 
		 String score = movesCountText + " "+ moveCount;
		 offscreenGraphics.setColor( java.awt.Color.black );
		 x = boardX + 5;
		 y = boardY + 24;
		 // Black at the four 1-pixel offsets and then white on top give outlined text. The same
		 // pattern is used below.
		 offscreenGraphics.drawString( score, x  , y-12-1 );
		 offscreenGraphics.drawString( score, x  , y-12+1 );
		 offscreenGraphics.drawString( score, x-1, y-12   );
		 offscreenGraphics.drawString( score, x+1, y-12   );
		 offscreenGraphics.setColor( java.awt.Color.white );
		 offscreenGraphics.drawString( score, x   , y-12   );

		 String best = bestText + " " + bestMoves;
		 if( bestMoves >= 9999 ) best = "";
		 offscreenGraphics.setColor( java.awt.Color.black );
		 offscreenGraphics.drawString( best, x  ,  y-1 );
		 offscreenGraphics.drawString( best, x  ,  y+1 );
		 offscreenGraphics.drawString( best, x-1, y    );
		 offscreenGraphics.drawString( best, x+1, y    );

		 offscreenGraphics.setColor( java.awt.Color.white );
		 offscreenGraphics.drawString( best, x, y);
		}

	
	// Display buttons
	
		offscreenGraphics.setColor( buttonFg );
		offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11 )  );
		for( i=0; i<1+solveButton; i++ ) // Draw buttons for user
		{
		  offscreenGraphics.setColor( buttonBg );
		  offscreenGraphics.fillRoundRect( buttonRects[i].x, buttonRects[i].y,
										   buttonRects[i].width, buttonRects[i].height, 10, 10 ); // Button background
		  
		  if( i == hoverButton ) // Draw button border (mouse over)
			offscreenGraphics.setColor( java.awt.Color.red );
		  else
			offscreenGraphics.setColor( buttonFg );

		  offscreenGraphics.drawRoundRect( buttonRects[i].x, buttonRects[i].y,
										   buttonRects[i].width, buttonRects[i].height, 10, 10 );
		  
		// Draw button labels (0:New, 1:Solve)
		  offscreenGraphics.drawString( buttonLabels[i], buttonRects[i].x +(( buttonRects[i].width-offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[i]) )/2),
			buttonRects[i].y + buttonRects[i].height/2 + 5 );
		}

		offscreenGraphics.setColor( panelFg ); // Show timer
		offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 12 ) );
		offscreenGraphics.drawString( timeText, timerX, timerY );
		
		if( gameState > 0 ) // Game is over (won or lost)
		{
			// Stopping the timer here means the timer text stays frozen on the finishing time.
			startTime = 0L;

			if( gameState == 1 )
			  if( moveCount < bestMoves ) // User has beaten record
				  bestMoves = moveCount; // Update record

			offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 20 )  );
			String message = winText;
			if( gameState == 2 )
			  message = loseText;
			x = boardX + ( photoWidth - offscreenGraphics.getFontMetrics().stringWidth( message ) ) / 2;
			y = boardY + photoHeight/2 + 5;
			offscreenGraphics.setColor( java.awt.Color.black );
			offscreenGraphics.drawString( message, x, y-1 );
			offscreenGraphics.drawString( message, x, y+1 );
			offscreenGraphics.drawString( message, x-1, y );
			offscreenGraphics.drawString( message, x+1, y );
			offscreenGraphics.setColor( java.awt.Color.white );
			offscreenGraphics.drawString( message, x, y );
		}


		if( registered==false && mouseInside==true )
		{
			offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11 )  );
			String text = "SlidingPuzzle (C) appvendor.example 2006";
			x = width  - offscreenGraphics.getFontMetrics().stringWidth( text ) - 4;
			y = height - 5;
			offscreenGraphics.setColor( java.awt.Color.blue );
			offscreenGraphics.drawString( text, x  , y-1 );
			offscreenGraphics.drawString( text, x  , y+1 );
			offscreenGraphics.drawString( text, x-1, y   );
			offscreenGraphics.drawString( text, x+1, y   );
			offscreenGraphics.setColor( java.awt.Color.cyan );
			offscreenGraphics.drawString( text, x, y);
		}

	// paint the screen from the virtual image
	
		g.drawImage( offscreenImage, 0, 0, this );
}


	/**
	 * Expects slideTileA/slideTileB to be set and tileOrder not yet updated, because paint() reads
	 * the moving tile from tileOrder[slideTileA]. It animates with 15 frames and no shadow offset,
	 * then restores frameCount.
	 */
	private void animateSlide()
	{
		moveClip.stop();
		moveClip.play();
		// Saved because paint() divides by frameCount during the slide.
		int savedFrames = frameCount;
		frameCount = 15;

		Graphics g = getGraphics();
		
	// Start the animation
	
		animOffset = 0;
		
	// We shall iterate and animate
		
		for( int i=1; i<=frameCount; i++ )
		{
			animFrame = i;
			paint(g);
			try { Thread.sleep( delay ); } catch(Exception e){};
		}
		
		slideTileA = 
		slideTileB = -1;
		animFrame = 0;
		frameCount = savedFrames;
	}



	public synchronized boolean mouseDown( Event evt, int x, int y )
	{
// A player has clicked the mouse button

		if( unregisteredCountdown > 0 )
		{
			try 
			{
				URL url = new URL( getDocumentBase(), "http://www.appvendor.example/cgi-bin/unregistered.cgi?p=SlidingPuzzle" );
				getAppletContext().showDocument( url, "_blank" );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			unregisteredClicked = true;
			return( true );
		}

		int count = rows * cols;
		int i = -1;
		moveMade = false;

	// Find out the tile being clicked
	
		for( int j=0; j<count; j++ )
		{
			int px = boardX + ( j % cols ) * tileWidth;
			int py = boardY + ( j / cols ) * tileHeight;
			if( x>=px && x<px+tileWidth && y>=py && y<py+tileHeight )
			{
				i = j;
				break;
			}
		}

// Try the four directions

// Move to left
		if(( i>=0 ) && ( i % cols != 0 ) && ( tileOrder[i-1] == (count-1)) )
	// Only if the blank tile is directly left of the clicked tile
		{
		slideTileA = i;
		slideTileB = i-1;
		animateSlide();
		tileOrder[i-1] = tileOrder[i];
		tileOrder[i] = count-1;
		moveMade = true;
		}

// Move to right
		if( moveMade==false && i>=0 && i % cols != cols-1
		  && tileOrder[i+1] == (count-1) )
	// Only if the blank tile is directly right of the clicked tile
		{
		slideTileA = i;
		slideTileB = i+1;
		animateSlide();
		tileOrder[i+1] = tileOrder[i];
		tileOrder[i] = count-1;
		moveMade = true;
		}

// Move to up
		if( moveMade==false && i>=0 && i/cols > 0 
		  && tileOrder[i-cols] == (count-1) )
	// Only if the blank tile is directly above the clicked tile
		{
		slideTileA = i;
		slideTileB = i-cols;
		animateSlide();
		tileOrder[i-cols] = tileOrder[i];
		tileOrder[i] = count-1;
		moveMade = true;
		}

// Move to down
		if( moveMade==false && i>=0 && i/cols < (rows-1) 
		  && tileOrder[i+cols] == (count-1) )
	// Only if the blank tile is directly below the clicked tile
		{
		slideTileA = i;
		slideTileB = i+cols;
		animateSlide();
		tileOrder[i+cols] = tileOrder[i];
		tileOrder[i] = count-1;
		moveMade = true;
		}

		if( moveMade )
		  moveCount++;

// Clicking buttons...

		if( hoverButton == 0 ) // User clicked 'New Game' button
		{
			hoverButton = -1;
			buildTiles(); // Set up puzzle graphics
			moveCount = 0;
			gameState = 0;
			scramble(); // Scramble all the pieces for new game
			// Only a new game starts the timer, so the scramble shown at startup runs without a
			// time limit.
			startTime = System.currentTimeMillis();
		}
		else if( hoverButton == 1 ) // User clicked 'Solve' button
		{
			hoverButton = -1;
			startTime = 0L;
			animateSolve();
			moveCount = 0;
			gameState = 0;
		}

		repaint();
		// mouseUp() then counts the limit and checks for a solved board.
		return( true );
	}


	public boolean mouseEnter( Event evt, int x, int y )
	{
		mouseInside = true;
		if( registered==true )
		  showStatus( "" );
		else
		  showStatus( "SlidingPuzzle (C) appvendor.example 2006" ); // Put copyright notice in status bar of browser
		repaint();
		return( true );
	}


	public boolean mouseExit( Event evt, int x, int y )
	{
		mouseInside = false;
		if( registered==false )
		  showStatus( "SlidingPuzzle (C) appvendor.example 2006" );
		else
		  showStatus( "" );

		repaint();
		// Negative coordinates make paint() hide the move counter and best record.
		mouseX = mouseY = -1;
		hoverTile = -1;
		hoverButton = -1;
		dragTile = -1;
		return( true );
	}


	public boolean mouseUp( Event evt, int x, int y )
	{
		int count, i, j;


		count = rows * cols;

// The player clicked, then dragged, then released the mouse button,
// which means some 2 (non-transparent blocks) are to be swapped

		if( dragTile >= 0 )
		{
			int offset = 0;
			// Measured from the centre of the dragged tile, which paint() draws at the top-left
			// corner. Only a cell centre closer than one tile diagonal can become the target.
			x  =  offset + tileWidth / 2;
			y  =  offset + tileHeight / 2;
			j  = 0;
			int x2, y2, distance, shortestDistance;
			int target = dragTile;
			shortestDistance = tileWidth*tileWidth + tileHeight*tileHeight;

			for( i=0; i<count; i++ )
			{
			   x2 = offset + boardX + ( i % cols ) * tileWidth  + tileWidth/2;
			   y2 = offset + boardY + ( i/cols ) * tileHeight + tileHeight/2;
			   distance = ( x - x2 ) * ( x - x2 ) + ( y - y2 ) * ( y - y2 );  
			   if( distance < shortestDistance )
			   {
			   	  shortestDistance = distance;
			   	  target = i;
			   }
			}

			if( dragTile != target ) // The player actually moved a piece
				moveCount++; // A piece was moved so increment the move counter

 // Swap the two pieces
 
			j = tileOrder[dragTile];  
			tileOrder[dragTile] = tileOrder[target];
			tileOrder[target] = j;

			dragTile = -1;
		}


		mouseInside = true;


// Check if player has run out of allotted moves

		if( moveCount > maxMoves )
		{
			startTime = 0;
			gameState = 2;
			// Returns without repaint(). The loop in run() still paints every delay milliseconds.
			return( true );
		}
		
		repaint();
		
// Check to see if the player has completed the puzzle
// The puzzle is solved when all blocks are equal to
// their starting blocks
// Only a press that slid a tile can complete it: not Solve, nor a click on a solved board

		if( !moveMade )
			return( true );
		moveMade = false;

		for( i=0; i<count; i++ )
		  if( tileOrder[i] != i )
			return( true );

		winClip.play();
		startTime = 0;
		gameState = 1;
		return( true );
	}


	public boolean mouseMove( Event evt, int x, int y )
	{
		int count = rows * cols;
		int i=0, j=0;
		hoverTile = -1;
		for( i=0; i<count; i++ )
		{
			int px = boardX + ( i % cols ) * tileWidth;
			int py = boardY + ( i / cols ) * tileHeight;
			if( x>=px && x<px+tileWidth && y>=py && y<py+tileHeight )
			{
				hoverTile = i;
				break;
			}
		}
		
		mouseX = x;
		mouseY = y;
		hoverButton = -1;

		for( j=0; j<1+solveButton; j++ )
		if( buttonRects[j].inside( x, y ) == true )
		{
			hoverButton = j;
			break;
		}

		mouseInside = true;
		// Moving off every tile and button skips this repaint, but the painting in run() clears
		// the old highlight.
		if( hoverTile >= 0 || hoverButton>=0 )
		 repaint();

		return ( true );
	}


}
