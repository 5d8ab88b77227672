/*
 * A card-matching memory game applet. init() reads the layout, colours, card pairs, limits and
 * texts from applet parameters and builds a shuffled board, and run() loads the images before
 * looping to repaint every frameDelay milliseconds, advance the clock and act on win or loss
 * states. mouseDown() turns face-down cards up and records at most two picks per turn. paint()
 * compares those picks, clears matched pairs or turns them back down, checks for a win or the move
 * limit, and composes each frame in an offscreen buffer. The animation thread and the AWT event
 * thread share cellStates, cardLayout, the picks, gameState and startTime, which is why paint and
 * mouseDown are synchronized. A game starts only when the New button turns every card face down
 * and sets startTime.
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
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class GoodPair extends Applet implements Runnable
{
  private String versionString = "GoodPair (version: 2006.07.15 by www.appletvendor.example)";

  // images
  private Image[] images;
  private String backgroundImageName  = "";
  private String titleImageName       = "";
  private Image backgroundImage       = null;
  private Image titleImage            = null;
  private int cardCount           = 0;

  private Thread animThread = null;

  private int panelWidth;
  private int panelHeight;
  /**
   * Milliseconds the animation loop sleeps between frames, and also the extra pause paint makes
   * after a pair is compared.
   */
  private int frameDelay = 200;

  private String cardNames[];
  private int cardImageIndex[]; 

  private Color panelBackground;
  private Color panelForeground;
  private Color buttonBackground;
  private Color buttonForeground;
  
  // work area
  private int rows                = 4;
  private int cols                = 4;
  /**
   * Normalised to 0 or 1 in init and used as the number of extra buttons, so loops over buttons
   * run 1 + showSolveButton times.
   */
  private int showSolveButton     = 1;
  private int gridCellWidth;
  private int gridCellHeight;

  // sounds
  private AudioClip   winClip;
  private AudioClip   clickClip;
  private String      winSoundFile;
  private String      clickSoundFile;
  private String      cardBackFile;

  private String winUrl        = "";
  private String winTarget     = "";
  private String loseUrl       = "";
  private String loseTarget    = "";

  // maximum number of moves before applet gives up
  private int maxMoves          = -1;
  // maximum number of seconds before applet decides that you are a loser
  private long maxSeconds       = -1;
  
  private Image offscreenImage      = null;
  private Graphics offscreenGraphics    = null;

  /**
   * Index of the button under the pointer, set by mouseMove: -1 none, 0 New, 1 Solve; mouseDown
   * acts on this rather than on the click position.
   */
  private int hoverButton               = -1;
  private Rectangle[] buttonRects       = new Rectangle[2];
  private String[] buttonLabels         = { "New", "Solve" };

  private boolean mouseInside           = false;
  
  // "working" variables
  private int cellPixelWidth;
  private int cellPixelHeight;

  /**
   * 0 while playing, 1 once every cell is cleared, 2 after the move or time limit is passed.
   */
  private int gameState    = 0;

  // card index per cell, used to look up cardImageIndex
  private int cardLayout[];

  // 1 means face up, 0 means matched and removed, -1 means face down
  private int cellStates[];        

  private int moveCount        = 0;
  private int mouseX           = -1;
  private int mouseY           = -1;
  private int bestMoves        = 999;
  /**
   * Cell indices of the first and second card turned in the current turn, -1 when not yet chosen;
   * paint compares and resets them.
   */
  private int firstPick        = -1;
  private int secondPick       = -1;
  private boolean pendingRepaintDelay = false;
  private String movesLabel;
  private String winText;
  private String loseText;
  private String recordText;
  private int nagCountdown = 0;

  private int boardX = 0;
  private int boardY = 0;

  private String elapsedText = "00:00:00";
  private int timerX = 0;
  private int timerY = 0;
  /**
   * Start of the running game in milliseconds; 0 means the clock is stopped and no time limit
   * applies.
   */
  private long startTime = 0;
  private long currentTime = 0;
  private long elapsedSeconds = 0;

  // image handling
  private MediaTracker mediaTracker;
  /**
   * A value of 1 makes run() paint a "Loading" message for each image it fetches.
   */
  private int loadingMode = 1;
  private boolean assetsLoaded = false;
  private int titleX = 0;
  private int titleY = 0;
  private Color cellBorderColor = new Color( 160, 160, 160 );
  private int cellSpacing = 2;

  private boolean registered = false;
  private boolean registerLinkClicked = false;

  public void init()
  {
    super.init();
    panelWidth = size().width;
    panelHeight = size().height;

    // registration   
    final String regcode = "";
    
    String inRegcode = getParameter( "regcode" );    
    inRegcode = inRegcode.trim();
    
    String docbase = getDocumentBase().getHost().toUpperCase();

    // Three alternative tests are tried in order, and whichever holds first sets registered;
    // registered suppresses the periodic overlay and the status-bar notice.
    if( regcode.length() > 5 && regcode.compareTo( inRegcode ) == 0 )
    {
      registered = true;
    }
    else if( sumTrailingDigits( docbase, 12 ) == 230 )
    {
      registered = true;
    }
    else if( inRegcode.length() == 24 )
    {
      // A 24-character code is decoded twice with decodeKey, the second pass shifted by the number
      // in positions 10-11 of the first result, then rebuilt and cut into fixed-width decimal
      // fields that are checked against a checksum of the document host.
      String temp = decodeKey( inRegcode, "GoodPair", 0 );
      String key2 = decodeKey( inRegcode, "GoodPair", ( new Integer( temp.substring( 10, 12 ) ) ).intValue() );

      inRegcode = key2.substring( 0, 10 ) + temp.substring( 10, 12 ) + key2.substring( 12, 24 );

      int sum = 0;
      int prodkey = 0;
      int key = ( new Integer( inRegcode.substring( 0, 2 ) ) ).intValue();
      int nlines = ( new Integer( inRegcode.substring( 2, 5 ) ) ).intValue();
      int nmins = ( new Integer( inRegcode.substring( 5, 7 ) ) ).intValue();
      int ncols = ( new Integer( inRegcode.substring( 7, 10 ) ) ).intValue();
      int seconds = ( new Integer( inRegcode.substring( 12, 20 ) ) ).intValue();
      int compkey = ( new Integer( inRegcode.substring( 20, 24 ) ) ).intValue();


      if( docbase.length() > 0 )
      { 
        sum = sumTrailingDigits( docbase, key );
      }
      else
      {
        compkey = 7777;
      }

      prodkey = ncols * sum;
      prodkey += 7777;
      prodkey = prodkey % 10000;

      if( 928 == ncols && compkey == prodkey )
      {
        registered = true;
      }
    }

    System.out.println( "progver: "+versionString );
    System.out.println( "proginfo: "+docbase+" "+inRegcode );

    // Every numeric parameter below is parsed without a default, so a missing one makes init
    // throw.
    frameDelay = new Integer( getParameter( "delay" ) ).intValue();

    loadingMode = Integer.parseInt( getParameter( "loading" ) );
    cardBackFile = ( getParameter( "cardback" ) );
    
    showSolveButton = new Integer( getParameter( "showbutton" ) ).intValue();
    // Any positive value shows the Solve button, and zero or a negative value hides it.
    showSolveButton = ( showSolveButton > 0 ) ? 1 : 0;

    
    int total = ( new Integer( getParameter( "total" ) ) ).intValue();
    // Each parameter "pairN" supplies two card images, so cards 2N and 2N+1 form pair N; for
    // example total = 8 gives 16 cards.
    cardCount = total * 2;

    // card image names, with the card back last
    cardNames = new String[ cardCount+1 ];
    
    for( int i = 0; i < total; i++ )
    {
      String card = getParameter( "pair" + i );

      // The value is split at "|", e.g. "cat.gif|kitten.gif" fills cardNames[2N] and
      // cardNames[2N+1].
      String pairNames[] = splitPipe( card.trim() );

      cardNames[ i*2 ] = pairNames[0];
      cardNames[ i*2 + 1 ] = pairNames[1];
    }

    // The card back sits after the last card, so cardImageIndex[cardCount] later gives the back
    // image.
    cardNames[ cardCount ] = cardBackFile.trim();

    winSoundFile              = getParameter( "winfile" );
    clickSoundFile            = getParameter( "clickfile" );
    
    int[] startPos = parseInts( getParameter( "startpos" ) );
    // Buttons have a fixed 50 x 20 size, and only their top-left corner comes from the parameter,
    // e.g. "10 300".
    buttonRects[0] = new Rectangle( startPos[0], startPos[1], 50, 20 );
    {
      int[] solvePos = parseInts( getParameter( "solvepos" ) );
      buttonRects[1] = new Rectangle( solvePos[0], solvePos[1], 50, 20 );
    }


    // required parms
    int[] gamePos = parseInts( getParameter( "gamepos" ) );
    // Top-left pixel of the card grid, shared by paint and mouseDown for placing and hit-testing
    // cells.
    boardX = gamePos[0];
    boardY = gamePos[1];

    {
      int[] titlePos = parseInts( getParameter( "titlepos" ) );
      titleX = titlePos[0];   titleY = titlePos[1];
    }

    {
      int[] timerPos = parseInts( getParameter( "timerpos" ) );
      timerX = timerPos[0];
      timerY = timerPos[1];
    }

    backgroundImageName = getParameter( "bgimage" ).trim();
    titleImageName = getParameter( "titleimage" ).trim();

    {
      int[] rgb = parseInts( getParameter( "panelbg" ) );
      panelBackground = new Color( rgb[0], rgb[1], rgb[2] );
    }
    {
      int[] rgb = parseInts( getParameter( "panelfg" ) );
      panelForeground = new Color( rgb[0], rgb[1], rgb[2] );
    }
    {
      int[] rgb = parseInts( getParameter( "buttonbg" ) );
      buttonBackground = new Color( rgb[0], rgb[1], rgb[2] );

    }
    {
      int[] rgb = parseInts( getParameter( "buttonfg" ) );
      buttonForeground = new Color( rgb[0], rgb[1], rgb[2] );
    }

    {
      String win = getParameter( "winlink" ).trim();
      // A value of plain "none" has no "|" part, so winTarget stays null; run() compares the URL
      // with "none" before it uses the target.
      String[] winLink = splitPipe( win );

      winUrl = winLink[0];
      winTarget = winLink[1];
    }

    {
      String lose = getParameter( "loselink" ).trim();
      String[] loseLink = splitPipe( lose );

      loseUrl = loseLink[0];
      loseTarget = loseLink[1];
    }

    rows = new Integer( getParameter( "row" ) ).intValue();
    cols = new Integer( getParameter( "col" ) ).intValue();
    gridCellWidth = new Integer( getParameter( "gridwidth" ) ).intValue();
    gridCellHeight = new Integer( getParameter( "gridheight" ) ).intValue();
    cellSpacing = new Integer( getParameter( "cellspace" ) ).intValue();

    maxMoves = new Integer( getParameter( "maxmoves" ) ).intValue();
    if( maxMoves <= 0 )
    {
      maxMoves = 2 << 23; // 0x1000000
    }

    // The parameter is in minutes: 5 becomes 300 seconds below.
    maxSeconds = ( new Integer( getParameter( "maxtime" ) ).intValue() );
    if( maxSeconds <= 0 )
    {
      maxSeconds = 10 * 60 * 60; // 10 hours
    }
    else
    {
      maxSeconds *= 60;
    }

    buttonLabels[0] = getParameter( "NewGameText" );
    buttonLabels[1] = getParameter( "SolvePuzzleText" );
    // The move and record labels are optional and fall back to empty text; an empty recordText
    // hides the record line in paint.
    if (getParameter("MovesCountText" ) != null )
    {
      movesLabel = getParameter( "MovesCountText" ).trim();
    }
    else
    {
      movesLabel = "";
    }
    
    if (getParameter("RecordText" ) != null )
    {
      recordText = getParameter( "RecordText" ).trim();
    }
    else
    {
      recordText = "";
    }
    
    winText = getParameter( "WinText" );
    loseText = getParameter( "LoseText" );

    // Sound files are resolved relative to the page that holds the applet.
    winClip = getAudioClip( getDocumentBase(), winSoundFile );
    clickClip = getAudioClip( getDocumentBase(), clickSoundFile );

    // Cells take the configured grid cell size; for example a 4 x 4 grid of 80-pixel cells with
    // spacing 2 spans 4*80 + 3*2 = 326 pixels.
    setupBoard( ( cols * gridCellWidth + ( cols - 1 )*cellSpacing ), ( rows * gridCellHeight + ( rows - 1 )*cellSpacing ), gridCellWidth, gridCellHeight );

    repaint();

    // The offscreen buffer matches the panel size, so each frame is composed off screen and copied
    // in one drawImage call.
    offscreenImage = createImage( panelWidth, panelHeight );
    offscreenGraphics = offscreenImage.getGraphics();

    resize( panelWidth, panelHeight );
  }

  public void start()
  {
    // A new animation thread is started only when none is recorded, so repeated start() calls do
    // not create a second loop.
    if( animThread == null )
    {
      animThread = new Thread( this );
      animThread.start();
    }
  }

  public void stop()
  {
    if( animThread != null && animThread.isAlive() )
    {
      // Clearing animThread also ends a loop that is still running, since run() keeps going only
      // while it is the current animThread.
      animThread.stop();
    }
    animThread = null;
    
    images             = null;
    // run() loads the images again when start() follows.
    assetsLoaded       = false;
  }

  public void run()
  {
    // Loading runs once per start: stop() resets assetsLoaded, so the images are fetched again
    // after a restart.
    if( !assetsLoaded )
    {
      Graphics g = getGraphics();

      mediaTracker = new MediaTracker( this );

      // load images
      {
        int numberToLoad = 0;

        // cardImageIndex maps each card index to a slot in images, so cards of a pair with the
        // same picture share a single loaded image.
        cardImageIndex = new int[ cardCount+1 ];

        Vector fileNames;

        fileNames = new Vector();
        fileNames.removeAllElements();

        for( int i = 0; i < cardCount + 1; ++i )
        {
          // Even cards and the card back always get their own image; an odd card reuses the
          // previous image when its name starts with its partner's name. For "cat.gif|cat.gif"
          // both cards map to image 0, while "dog.gif|puppy.gif" adds a second image.
          if( i % 2 == 0 || i == cardCount )
          {
            numberToLoad++;
            fileNames.addElement( cardNames[i] );
          }
          else
          {
            if( !cardNames[i].startsWith( cardNames[i - 1] ) )
            {
              numberToLoad++;
              fileNames.addElement( cardNames[i] );
            }
          }

          // numberToLoad - 1 is the index of the image just added or reused for card i.
          cardImageIndex[i] = numberToLoad - 1;
        }

        images = new Image[ fileNames.size() ];

        for( int i = 0; i < fileNames.size(); ++i )
        {
          if( loadingMode == 1 )
          {
            g.setColor( Color.white );
            g.fillRect( 0, 0, panelWidth, panelHeight );


            g.setColor( Color.black );
            g.drawString( "Loading \"" + ( (String)fileNames.elementAt( i ) ) + "\"...", 4, 29 );
          }

          images[i] = getImage( getDocumentBase(), (String)fileNames.elementAt( i ) );

          // Each card image is tracked under its own slot index as the id and is waited for before
          // the next one is requested, so images load one at a time.
          mediaTracker.addImage( images[i], i );
          waitForImage( i );
        }

        // A background name that starts with "NONE" in any letter case skips the background, and
        // paint then fills with panelBackground.
        if( !backgroundImageName.trim().toUpperCase().startsWith( "NONE" ) )
        {
          if( loadingMode == 1 )
          {
            g.setColor( Color.white );
            g.fillRect( 0, 0, panelWidth, panelHeight );

            g.setColor( Color.black );
            g.drawString( "Loading background \"" + backgroundImageName + "\"...", 4, 29 );
          }

          backgroundImage = getImage( getDocumentBase(), backgroundImageName );

          mediaTracker.addImage( backgroundImage, cardCount );

          waitForImage( cardCount );
        }

        if( titleImageName.equalsIgnoreCase( "none" ) )
        {
          titleImage = null;
        }
        else
        {

          if( loadingMode == 1 )
          {
            g.setColor( Color.white );
            g.fillRect( 0, 0, panelWidth, panelHeight );

            g.setColor( Color.black );
            g.drawString( "Loading \"" + titleImageName + "\"...", 4, 29 );
          }

          titleImage = getImage( getDocumentBase(), titleImageName );

          // The title image is tracked under id 0, so waitForImage(0) waits for it together with
          // the first card image.
          mediaTracker.addImage( titleImage, 0 );

          waitForImage( 0 );
        }

        resize( panelWidth, panelHeight );
        repaint();
      }

      assetsLoaded = true;
    }

    // main animation loop
    {
      System.gc();
      Graphics g = getGraphics();
   
      int updates = 0;
      // The loop ends once stop() clears or replaces animThread.
      while( Thread.currentThread() == animThread )
      {
        // The garbage collector is requested once every thousand or so frames.
        if( updates++ > 1000 )
        {
          updates = 0;
          System.gc();
        }

        // paint is called directly with the component's Graphics, in addition to the repaint()
        // calls made from the mouse handlers.
        paint( g );

        try { Thread.sleep( frameDelay ); }
        catch( InterruptedException e ) {}

        if( startTime > 0 )
        {
          currentTime = System.currentTimeMillis();
          // The clock text is built as zero-padded hours, minutes and seconds; 3725 seconds gives
          // 1 h, 2 min, 5 s and so "01:02:05".
          elapsedSeconds = ( currentTime - startTime ) / 1000;
          int elapsedHours = (int)( elapsedSeconds / 3600 );
          int elapsedMinutes = (int)( ( elapsedSeconds % 3600 ) / 60 );
          int elapsedSecondsInt = (int)( elapsedSeconds % 60 );
          String newElapsedTime = "";
          if( elapsedHours < 10 )
            newElapsedTime += ( "0" + elapsedHours + ":" );
          else
            newElapsedTime += ( elapsedHours + ":" );
          if( elapsedMinutes < 10 )
            newElapsedTime += ( "0" + elapsedMinutes + ":" );
          else
            newElapsedTime += ( elapsedMinutes + ":" );
          if( elapsedSecondsInt < 10 )
            newElapsedTime += ( "0" + elapsedSecondsInt );
          else
            newElapsedTime += ( elapsedSecondsInt + "" );
          elapsedText = newElapsedTime;

          // Test for times up
          if( gameState == 0 )
          {
            // The time limit applies only during play; passing it sets the loss state and stops
            // the clock.
            if( elapsedSeconds > maxSeconds )
            {
              gameState = 2;
              startTime = 0;
            }
          }
        }

        // When solved.
        if( gameState == 1 )
        {
          // Show the configured page
          if( !winUrl.equalsIgnoreCase( "none" ) )
          {
            // With a win page configured, the browser is sent there and the game returns to state
            // 0 with no moves; with "none" the state stays 1, so paint keeps showing the win text
            // until New is pressed.
            startTime = 0;

            try
            {
              URL solvedUrl = new URL( getDocumentBase(), winUrl );
              getAppletContext().showDocument( solvedUrl, winTarget );
            }
            catch( Exception e )
            {
              e.printStackTrace();
            }
            moveCount = 0;
            gameState = 0;
          } 
        }

        // When lost.
        if( gameState == 2 )
        {
          // Show the configured page
          if( !loseUrl.equalsIgnoreCase( "none" ) )
          {
            // A loss is handled the same way: either the lose page is opened and the state reset,
            // or the loss text stays until New.
            startTime = 0;

            try
            {
              URL lostUrl = new URL( getDocumentBase(), loseUrl );
              getAppletContext().showDocument( lostUrl, loseTarget );
            }
            catch( Exception e )
            {
              e.printStackTrace();
            }
            moveCount = 0;
            gameState = 0;
          }
        }

        if( !registered )
        {
          // Without registration, during the first 20 seconds of every tenth minute nagCountdown
          // counts down from 20 and paint draws an overlay instead of the board.
          Date d = new Date();
          int minutes = d.getMinutes();

          if( minutes % 10 == 0 && d.getSeconds() <= 20 )
          {
            nagCountdown = 20 - d.getSeconds();
            // Once fewer than 3 seconds remain and the overlay was never clicked, the page is
            // opened on every pass of the loop until the window ends.
            if( nagCountdown < 3 && !registerLinkClicked )
            {
              try
              {
                URL nagUrl = new URL( getDocumentBase(), "http://www.appletvendor.example/cgi-bin/unregistered.cgi?p=GoodPair" );
                getAppletContext().showDocument( nagUrl );
              }
              catch( Exception e )
              {
                e.printStackTrace();
              }
            
            }
            // continue skips the reset below, so nagCountdown keeps its value until the 20-second
            // window has passed.
            continue;
          }
          nagCountdown = 0;
        }

      } // while()
    }
  }

  /**
   * Splits space-separated numbers, e.g. "10 20" gives {10, 20}; a token that is not an integer
   * throws NumberFormatException.
   */
  private static int[] parseInts( String text )
  {
    int rv[];

    StringTokenizer st = new StringTokenizer( text, " " );
    rv = new int[ st.countTokens() ];

    for( int i = 0; i < rv.length; ++i )
    {
      rv[i] = Integer.parseInt( st.nextToken() );
    }

    return rv;
  }

  /**
   * StringTokenizer drops empty tokens, so "a||b" gives two parts. There are at least two slots:
   * text without "|", such as a plain "none", leaves index 1 null.
   */
  private static String[] splitPipe( String text )
  {
    StringTokenizer st = new StringTokenizer( text, "|" );
    String rv[] = new String[ Math.max( st.countTokens(), 2 ) ];

    for( int i = 0; st.hasMoreTokens(); ++i )
    {
      rv[i] = st.nextToken();
    }

    return rv;
  }

  public Dimension preferredSize()
  {
    return new Dimension( panelWidth, panelHeight );
  }

  /**
   * Records the cell size used by paint and mouseDown, then builds a fresh layout and state array
   * for rows * cols cells.
   */
  private void setupBoard( int width, int height, int pixelWidth, int pixelHeight )
  {
    cellPixelWidth  = pixelWidth;
    cellPixelHeight = pixelHeight;

    // assign each cell a card index
    cardLayout = null;
    cardLayout = new int[ rows * cols ];

    for( int i = 0; i < rows * cols; ++i )
    {
      // Cards are dealt in order and wrap around, so a 16-cell grid with 16 cards holds each card
      // once, while a larger grid repeats cards from index 0.
      cardLayout[i] = i % cardCount;
    }
    

    // 1 means face up, 0 means matched and removed, -1 means face down
    cellStates = null;
    cellStates = new int[rows * cols];

    // The first board is shown face up and cannot be picked, because mouseDown accepts only
    // face-down cells; New turns it face down.
    setAllCellStates( 1 );

    shuffleCards();
  }

  private void setAllCellStates( int state )
  {
    for( int i = 0; i < rows * cols; ++i )
    {
      cellStates[i] = state;
    }
  }

  private void shuffleCards()
  {
    // Each cell in turn swaps its card with a randomly chosen cell, which keeps the multiset of
    // cards unchanged.
    int cell        = 0;
    int partnerCell        = 0;
    int temp       = 0;

    int boardSize = rows*cols;

    // for each card cell, with card take a random other card and swap their contents
    for( int i = 0; i < boardSize; i++ )
    {
      // always swap card of this cell with another 
      cell = i;

      // r lies between 0 and 10 * n * n, and after rounding, the value mod n picks the partner;
      // with 16 cells r goes up to 2560.
      double r = Math.random() * 10 * boardSize * boardSize;

      partnerCell = (int)( Math.round( r ) %  boardSize );

      // A cell that draws itself swaps with the next cell instead, wrapping from the last cell to
      // cell 0.
      if( cell == partnerCell ) partnerCell = ( cell + 1 ) % boardSize;

      temp = cardLayout[cell];
      cardLayout[cell] = cardLayout[partnerCell];
      cardLayout[partnerCell] = temp;
    } 
  }

  public void update( Graphics g )
  {
    // Drawing the buffer straight away without clearing first, because every frame covers the
    // whole panel.
    paint( g );
  }

  // Synchronized with mouseDown(): the loop in run() and the event thread both paint, and paint
  // compares and clears the picks that mouseDown() sets.
  public synchronized void paint( Graphics g )
  {
    // Holds the card indices of the two picks while they are compared.
    int card1        = 0;
    int card2        = 0;
    int cellCount = rows * cols;

    // init the offscreen buffer
    if( offscreenGraphics == null )
    {
      offscreenImage = createImage( panelWidth, panelHeight );
      offscreenGraphics = offscreenImage.getGraphics();
    }

    // Until run() has loaded the images there is nothing to draw, and images may be null.
    if( !assetsLoaded )
      return;

    // While the countdown runs, the overlay replaces the whole frame and the rest of paint,
    // including the comparison of picks, is skipped.
    if( nagCountdown > 0 )
    {
      offscreenGraphics.setColor( Color.blue );
      offscreenGraphics.fillRect( 0, 0, panelWidth, panelHeight );
      offscreenGraphics.setColor( Color.white );
      String[] line = new String[]
      {
         "\"GoodPair\"",
         "by",
         "www.appletvendor.example",
         "Click to register: "+nagCountdown
      };
      // Four centred lines start 30 pixels above the middle and step 16 pixels after the title, 20
      // after the third line and 13 otherwise.
      int baseY = panelHeight / 2 - 30;
      for( int i = 0; i < 4; ++i )
      {
        if( i == 0 )
        {
          offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 14 ) );
        }
        else
        {
          offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11 ) );
        }
        int x = ( panelWidth - offscreenGraphics.getFontMetrics().stringWidth( line[i] ) ) / 2;
        offscreenGraphics.drawString( line[i], x, baseY );
        if( i == 0 )
          baseY += 16;
        else if( i == 2 )
        {
          offscreenGraphics.setColor( Color.yellow );
          baseY += 20;
        } else
          baseY += 13;
      }
      g.drawImage( offscreenImage, 0, 0, this );
      return;
    }

    
    // A background that failed to load has no size and is not tiled: the panel colour fills instead.
    if( backgroundImage != null && backgroundImage.getWidth( this ) > 0 && backgroundImage.getHeight( this ) > 0 )
    {
      // The background is tiled from the top-left corner in steps of its own size until the panel
      // is covered.
      for( int y = 0; y < panelHeight - 1; y += backgroundImage.getHeight( this ) )
      {
        for( int x = 0; x < panelWidth - 1; x += backgroundImage.getWidth( this ) )
        {
          offscreenGraphics.drawImage( backgroundImage, x, y, this );
        }
      }
    }
    else
    {
      offscreenGraphics.setColor( panelBackground );
      offscreenGraphics.fillRect( 0, 0, panelWidth, panelHeight );
    }

    if( titleImage != null )
    {
      offscreenGraphics.drawImage( titleImage, titleX, titleY, this );
    }

    {
      int offsetX   = 0;
      int offsetY   = 0;

      // draw spaces
      for( int i = 0; i < cellCount; i++ )
      {
        // determine column & row for this card
        int col = i % cols;
        int row = i / cols;

        // determine location of upper left corner of this card
        offsetX = boardX + col * cellPixelWidth + col * cellSpacing;
        // Cells sit on a grid of cell size plus spacing; with boardX 10, width 80 and spacing 2,
        // column 1 starts at x = 92.
        offsetY = boardY + row * cellPixelHeight + row * cellSpacing;
        int wOffset = ( cellPixelWidth - images[cardImageIndex[cardLayout[i]]].getWidth( this ) ) / 2;
        // A card image is centred in its cell; an 80-pixel cell with a 60-pixel image gives an
        // offset of 10.
        int hOffset = ( cellPixelHeight - images[cardImageIndex[cardLayout[i]]].getHeight( this ) ) / 2;

        // face up: draw the card image centered in the cell
        if( cellStates[i] == 1 )
        {
          offscreenGraphics.drawImage( images[cardImageIndex[cardLayout[i]]],
               offsetX + wOffset,
               offsetY + hOffset, this );
        }
                
        // face down: draw the card back
        else if( cellStates[i] == -1 )
        {
          // The card back is drawn at the cell corner without centring.
          offscreenGraphics.drawImage( images[cardImageIndex[cardCount]],
               offsetX,
               offsetY, this );
        }

        // Cleared cells (state 0) get no border, which leaves a gap in the grid.
        if( cellStates[i] != 0 )
        {
          offscreenGraphics.setColor( cellBorderColor );
          offscreenGraphics.draw3DRect( offsetX, offsetY, cellPixelWidth - 1, cellPixelHeight - 1, true );
          offscreenGraphics.draw3DRect( offsetX + 1, offsetY + 1, cellPixelWidth - 3, cellPixelHeight - 3, true );
        }
      }

      // give the user the opportunity to see the second choice before going away
      if( pendingRepaintDelay )
      {
        // The sleep follows a comparison made in the previous frame, so the frame in which both
        // picks were still face up stays on screen an extra frameDelay.
        try { Thread.sleep( frameDelay ); }
        catch( InterruptedException e ) {}
        pendingRepaintDelay = false;
      }

      // check if comparison should be made
      if( firstPick != -1 && secondPick != -1 )
      {
        // Comparison waits until both picks are set, i.e. the frame after the second click has
        // already drawn both cards face up.
        card1 = cardLayout[firstPick];
        card2 = cardLayout[secondPick];

        // two cards of the same pair, clear both 
        if( card1 != card2 && ( card1 / 2 == card2 / 2 ) )
        {
          // Cards 2k and 2k+1 form pair k, so integer division by 2 identifies the pair; cards 4
          // and 5 both give 2 and are cleared.
          cellStates[secondPick] = cellStates[firstPick] = 0;
        }

        // same card index: clear only if both halves of the pair share one image
        else if( card1 == card2 )
        {
          // The same card index can appear twice only when the grid repeats cards; the two cells
          // clear only when that pair's two cards use one image.
          int pIndex = ( card1 / 2 ) << 1;
          if( cardImageIndex[pIndex] == cardImageIndex[pIndex + 1] )
          {
            cellStates[secondPick] = cellStates[firstPick] = 0;
          }
          else
          {
            cellStates[secondPick] = cellStates[firstPick] = -1;
          }
        }

        // do not match, turn both back down
        else
        {
          cellStates[secondPick] = cellStates[firstPick] = -1;
        }

        // Resetting the picks lets mouseDown start the next turn, and the flag delays the
        // following frame.
        firstPick = secondPick = -1;
        pendingRepaintDelay = true;
      }


      // draw move count while the mouse is over the applet
      if( mouseX >= 0 && mouseY >= 0 )
      {
        // The move count is drawn only while mouseMove has recorded a pointer position; mouseExit
        // sets it back to -1.
        offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11 ) );
        String label = movesLabel+" " + moveCount;
        offscreenGraphics.setColor( Color.blue );
        // Drawing the text four times, shifted by one pixel, before the white copy gives it a
        // coloured outline.
        offscreenGraphics.drawString( label, boardX+5, boardY+24-13 );
        offscreenGraphics.drawString( label, boardX+5, boardY+24-11 );
        offscreenGraphics.drawString( label, boardX+5-1, boardY+24-12 );
        offscreenGraphics.drawString( label, boardX+5+1, boardY+24-12 );
        offscreenGraphics.setColor( Color.white );
        offscreenGraphics.drawString( label, boardX+5, boardY+24-12 );

        if( recordText.length() > 0 )
        {
          String recordText = this.recordText+" " + bestMoves;
          // 999 is the starting value of bestMoves, so no record is shown until a game has been
          // won in fewer moves.
          if( bestMoves >= 999 )
            recordText = "";
          offscreenGraphics.setColor( Color.red );
          offscreenGraphics.drawString( recordText, boardX+5, boardY+24-1 );
          offscreenGraphics.drawString( recordText, boardX+5, boardY+24+1 );
          offscreenGraphics.drawString( recordText, boardX+5-1, boardY+24 );
          offscreenGraphics.drawString( recordText, boardX+5+1, boardY+24 );
          offscreenGraphics.setColor( Color.white );
          offscreenGraphics.drawString( recordText, boardX+5, boardY+24 );
        }        
      }
      // Exceeding the move limit ends the game as a loss; moveCount rises once per turn, not once
      // per card.
      if( moveCount > maxMoves )
      {
        startTime = 0;
        gameState = 2;
      }
      
      // draw round-cornered buttons
      offscreenGraphics.setColor( buttonForeground );
      offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11 ) );

      for( int i = 0; i < 1 + showSolveButton; i++ )
      {
        offscreenGraphics.setColor( buttonBackground );
        // The hovered button gets a red outline, and labels are centred horizontally and placed 5
        // pixels below the button's middle.
        offscreenGraphics.fillRoundRect( buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height, 10, 10 );

        if( i == hoverButton )
          offscreenGraphics.setColor( Color.red );
        else
          offscreenGraphics.setColor( buttonForeground );

        offscreenGraphics.drawRoundRect( buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height, 10, 10 );

        offscreenGraphics.drawString( buttonLabels[i], buttonRects[i].x + ( buttonRects[i].width - offscreenGraphics.getFontMetrics().stringWidth( buttonLabels[i] ) ) / 2, buttonRects[i].y + buttonRects[i].height / 2 + 5 );
      }
      
      offscreenGraphics.setColor( panelForeground );
      offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 12 ) );
      offscreenGraphics.drawString( elapsedText, timerX, timerY );

      // show any message
      // assume no cards left up and display message
      if( gameState==0  && moveCount>0) {
        // A win is checked only during play and after at least one move, so the face-up board
        // after a reset or Solve does not count; it needs every cell cleared.
        boolean allSolved = true;
        for( int i = 0; i < cellCount; ++i )
        {
          if( cellStates[i] != 0 )
          {
            allSolved = false;
            break;
          }
        }


        if( allSolved )
        {
          winClip.play();
          startTime = 0;
          gameState = 1;
        }
      }

      if( gameState > 0 )
      {
        // bestMoves is updated on every frame that shows a win, which is harmless because
        // moveCount no longer changes.
        startTime = 0;
        if( gameState == 1 && moveCount < bestMoves )
          bestMoves = moveCount;
        offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 20 ) );
        String endText = winText;
        if( gameState == 2 )
          endText = loseText;
        int x = ( panelWidth - offscreenGraphics.getFontMetrics().stringWidth( endText ) ) / 2;
        int y = panelHeight / 2;
        
        offscreenGraphics.setColor( Color.red );
        offscreenGraphics.drawString( endText, x, y - 1 );
        offscreenGraphics.drawString( endText, x, y + 1 );
        offscreenGraphics.drawString( endText, x - 1, y );
        offscreenGraphics.drawString( endText, x + 1, y );
        offscreenGraphics.setColor( Color.white );
        offscreenGraphics.drawString( endText, x, y );
        for( int i = 0; i < cellCount; ++i )
        {
          // All cards are turned face up with the end message, so no further picks are accepted
          // until New.
          cellStates[i] = 1;
        }
      }
    }
    
    offscreenGraphics.setColor( panelBackground );
    offscreenGraphics.draw3DRect( 0, 0, panelWidth - 1, panelHeight - 1, true );
    offscreenGraphics.draw3DRect( 1, 1, panelWidth - 3, panelHeight - 3, true );
    
    if( !registered && mouseInside )
    {
      offscreenGraphics.setFont( new Font( "Helvetica", Font.BOLD, 11 ) );
      String msg = "GoodPair (C) appletvendor.example 2006";
			int x = panelWidth - offscreenGraphics.getFontMetrics().stringWidth( msg ) - 4;
			int y = panelHeight - 5;
      offscreenGraphics.setColor( Color.blue );
      offscreenGraphics.drawString( msg, x, y - 1 );
      offscreenGraphics.drawString( msg, x, y + 1 );
      offscreenGraphics.drawString( msg, x - 1, y );
      offscreenGraphics.drawString( msg, x + 1, y );
      offscreenGraphics.setColor( Color.cyan );
      offscreenGraphics.drawString( msg, x, y );
    }

    g.drawImage( offscreenImage, 0, 0, this );
  }

  public synchronized boolean mouseDown( Event evt, int x, int y )
  {
    // A click during the overlay opens the registration page in a new window and marks it clicked,
    // which stops run() from opening it again this window.
    if( nagCountdown > 0 )
    {
      try
      {
        URL nagUrl = new URL( getDocumentBase(), "http://www.appletvendor.example/cgi-bin/unregistered.cgi?p=GoodPair" );
        getAppletContext().showDocument( nagUrl, "_blank" );
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
      registerLinkClicked = true;
      return true;
    }

    int offsetX   = 0;
    int offsetY   = 0;
    int col      = 0;
    int row      = 0;

    int cellCount = rows * cols;

    // At most one cell can contain the click; cells not containing it are skipped, and the loop
    // stops at the first cell that does.
    for( int i = 0; i < cellCount; i++ )
    {
      // determine column & row for this position
      col = i % cols;
      row = i / cols;

      // determine location of upper left corner of this card
      offsetX = boardX + col * cellPixelWidth + col * cellSpacing;
      offsetY = boardY + row * cellPixelHeight + row * cellSpacing;

      // The hit area is the cell rectangle, excluding its right and bottom edges and the spacing
      // gaps between cells.
      if( x < offsetX || x >= ( offsetX + cellPixelWidth ) ||
           y < offsetY || y >= ( offsetY + cellPixelHeight ) )
        continue;

      clickClip.play();
      // register position selected by user if it is not already revealed
      if( firstPick == -1 && cellStates[i] == -1 )
      {
        // The first card of a turn must be face down; turning it counts one move.
        cellStates[i] = 1;
        firstPick = i;
        moveCount++;
      }
      else if( i != firstPick && firstPick >= 0 && secondPick == -1 && cellStates[i] == -1 )
      {
        // The second card must be face down and different from the first, and a third click before
        // paint compares the pair is ignored.
        cellStates[i] = 1;
        secondPick = i;
      }
      break;
    }

    // New game
    if( hoverButton == 0 )
    {
      // New game: every card face down, no picks, no moves, a new shuffle, and the clock started.
      hoverButton = -1; 
      setAllCellStates( -1 );
      firstPick = secondPick = -1;
      moveCount = 0;
      gameState = 0;
      shuffleCards();
      startTime = System.currentTimeMillis();
    }
    // Reveal all
    else if( hoverButton == 1 )
    {
      // Solve: the clock stops and all cards are shown, with moveCount 0 so the win check in paint
      // does not fire.
      hoverButton = -1; 
      startTime = 0;
      setAllCellStates( 1 );
      firstPick = secondPick = -1;
      moveCount = 0;
      gameState = 0;
    }

    repaint();
    return true;
  }

  /**
   * Works in base 36 over 0-9 and A-Z: for each character of s, it finds the digit that, added to
   * the current key character's value and subst mod 36, gives that character, and appends it.
   */
  private static String decodeKey( String s, String xyz, int subst )
  {
    int color         = 0;
    int color1         = 0;
    int pos         = 0;
    String returnStr  = "";     // return string 
    char next         = ' ';    // next char 
    String keyString  = xyz;    // newKey string, a-z and 0-9 only
    int keyPos        = 0;      // position of new key char
    int keyLen        = keyString.length();
    s = s.toUpperCase();
    keyString = keyString.toUpperCase();

    // for each character in input string
    while( pos < s.length() )
    {
      // get new codes
      next = keyString.charAt( keyPos );
      // The key character's base-36 value: '0'-'9' give 0-9 and 'A'-'Z' give 10-35.
      if( next >= '0' && next <= '9' )
        color1 = next - '0';
      else if( next >= 'A' && next <= 'Z' )
        color1 = next - 'A' + 10;

      // transcode original string to target alphabet
      next = s.charAt( pos );
      color = 0;
      while( true )
      {
        // Counting up from 0 until the shifted digit equals the input character; with key value 11
        // and subst 0, input 'C' (12) stops at 1.
        next = ( char )( ( color + color1 + subst ) % 36 );
        if( next < 10 ) next = ( char )( next + '0' );
        else next = ( char )( next + 'A' - 10 );

        if( s.charAt( pos ) == next ) break;
        ++color;
      }

      // translate back to digits or characters 0-9A-Z
      if( color < 10 ) returnStr += color;
      else returnStr += ( char )( color + 'A' - 10 );

      // The key repeats cyclically over the length of s.
      keyPos = ( keyPos + 1 ) % keyLen;
     pos++;
    }

    return returnStr;
  }

  /**
   * Walks the string from its end, summing the base-36 value of each digit or uppercase letter
   * until limit of them are counted; other characters are skipped. For "AB.1" with limit 2 it adds
   * 1 and 11 for a sum of 12.
   */
  private static int sumTrailingDigits( String numStr, int occurrences )
  {
    int atPos = numStr.length() - 1;
    int count = 0;
    int limit = occurrences;
    int sum = 0;
    for( int i = atPos; i >= 0; --i )
    {
      if( numStr.charAt( i ) >= 'A' && numStr.charAt( i ) <= 'Z' )
      {
        sum += numStr.charAt( i ) - 'A' + 10;
        ++count;
      }
      else if( numStr.charAt( i ) >= '0' && numStr.charAt( i ) <= '9' )
      {
        sum += numStr.charAt( i ) - '0';
        ++count;
      }

      if( count >= limit )
        break;
    }
    return sum;
  }
  
  public boolean mouseEnter( Event evt, int x, int y )
  {
    // The status bar shows the notice only without registration and is cleared otherwise.
    mouseInside = true;
    if( registered )
    {
      showStatus( "" );
    }
    else
    {
      showStatus( "GoodPair (C) appletvendor.example 2006" );
    }
    repaint();
    return true;
  }
  
  public boolean mouseExit( Event evt, int x, int y )
  {
    mouseInside = false;
    if( !registered )
    {
      showStatus( "GoodPair (C) appletvendor.example 2006" );
    }
    else
    {
      showStatus( "" );
    }
    repaint();
    // Forgetting the pointer hides the move count and clears the button highlight.
    mouseX      = -1;
    mouseY      = -1;
    hoverButton = -1;

    return true;
  }

  public boolean mouseMove( Event evt, int x, int y )
  {
    mouseX = x;
    mouseY = y;

    // Only the buttons currently shown are hit-tested, so with Solve hidden, button 1 can never be
    // hovered or pressed.
    hoverButton = -1;

    for( int i = 0; i < 1 + showSolveButton; i++ )
    {
      if( buttonRects[i].inside( x, y ) )
      {
        hoverButton = i;
        break;
      }
    }
    mouseInside = true;
    repaint();
    return true;
  }

  /**
   * Polls the tracker every 20 ms, with load set to true so loading starts, until every image
   * under the id has finished loading or failed.
   */
  private void waitForImage( int id )
  {
    while( true )
    {
      if( mediaTracker.checkID( id, true ) )
        return;
      try
      {
        Thread.sleep( 20 );
      }
      catch( Exception e )
      {
      } 
    }
  }

}
