import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Word-search applet. init() reads the layout and the word list from a data file, and placeWords()
 * hides the words in a letter grid. A repaint thread runs the clock, and the mouse handlers check
 * each drag against the word picked in the list.
 */
public class CrossWord extends Applet implements Runnable {


  // Miscellaneous initializations/declarations
  private String version       = "CrossWord (version: 2006.07.15 by www.wordgames.example)";  //  Stamp program/version info
  private Image backgroundImage  = null;        //  Reference to background image
  private Image overlayImage     = null;        //  Reference to title cover image
  private Image litCellImage    = null;        //  Reference to lit cell image
  private Image blankCellImage   = null;        //  Reference to blank cell image
  private Image hiddenCellImage = null;        //  Reference to hidden cell image
  private Thread  thread          = null;        //  Reference to animation thread
  private int     appWidth;                      //  Size of applet drawing region
  private int     appHeight;
  private int     frameDelay = 100;              //  Milliseconds between frames
  private Color   backgroundColor;               //  Background color
  private Color   foregroundColor;               //  Foreground color
  private Image   offscreenImage = null;         //  Reference to offscreen image
  private Graphics offscreenGraphics =  null;    //  Reference to offscreen graphics
  private boolean mouseInside = false;           //  Whether mouse is in applet area
  private int registerCountdown = 0;             //  Seconds before will warn about registration

  // Image loading
  private MediaTracker mediaTracker;             //  Graphics image loading synchronizer
  /**
   * Only the value 1 draws the "Loading ..." text in run() while images load.
   */
  private int loadingMode = 1;                   //     1 = draw loading messages
  private boolean imagesLoaded = false;          //  Whether all images are loaded

  // User settings
  private String dataFile = "";                  //  Data file from which to read settings
  private String backgroundFile = "";            //  File from which to load background image
  private String overlayFile = "";               //  File from which to load title cover image
  private int gridWidth = 0;                     //  Width of letter grid in pixels
  private int gridHeight = 0;                    //  Height of letter grid in pixels
  private int gridX = 0;                         //  Starting X of letter grid in pixels
  private int gridY = 0;                         //  Starting Y of letter grid in pixels
  private int listWidth = 0;                     //  Width of word list in pixels
  private int listHeight = 0;                    //  Height of word list in pixels
  private int listX = 0;                         //  Starting X of word list in pixels
  private int listY = 0;                         //  Starting Y of word list in pixels
  private Color gridColor = Color.yellow;        //  Grid line color
  /**
   * '-' marks an empty cell. placeWords() fills every cell no word uses with it, and paint() draws
   * those cells blank.
   */
  private char letters[][];                      //  Two-dimensional letter grid array
  /**
   * 0 is an empty cell, -1 is the first letter of a word (drawn with a star), 1 is any other
   * hidden letter, and 2 is a letter of a found word. paint() lights only cells above 1, unless
   * answers are shown.
   */
  private byte cellStates[][];                   //  Two-dimensional letter cell states
  private Vector selectedCells = new Vector();   //  Vector of selected cells
  private int rowCount = 0;                      //  Row count
  private int columnCount = 0;                   //  Column count
  private Font gridFont;                         //  Font used for displaying the grid letters
  private Color textColor;                       //  Color of grid letters and other text
  private Color hintColor = Color.yellow;        //  Color used for hinting next word
  private Color dragLineColor = Color.red;       //  Color of cell selection drag line

  // Words
  private int wordCount;                         //  Count of all words in grid
  private String words[];                        //  Individual word strings in grid
  private boolean found[];                       //  Whether word has been found or not
  private int startRows[];                       //  Word starting rows by word number
  private int startColumns[];                    //  Word starting columns by word number
  private int endRows[];                         //  Word ending rows by word number
  private int endColumns[];                      //  Word ending columns by word number
  private List wordList = new List(10,false);    //  Listbox of remaining words to find
  private int cellWidth = 10;                    //  Width of individual cell in pixels
  private int cellHeight = 10;                   //  Height of individual cell in pixels

  // User graphic settings
  private int overlayX = 0;                      //  Starting X location of title cover image in pixels
  private int overlayY = 0;                      //  Starting Y location of title cover image in pixels

  // User controls
  private Button newButton = new Button("New");  //  Button to generate new puzzle
  private Button showButton = new Button("Show");//  Button to show answers
  private Button hintButton = new Button("Hint");//  Button to hint selected word
  private int newButtonX = 30;                   //  Starting X location of new button in pixels
  private int newButtonY = 100;                  //  Starting Y location of new button in pixels
  private int showButtonX = 60;                  //  Starting X location of show button in pixels
  private int showButtonY = 50;                  //  Starting Y location of show button in pixels
  private int hintButtonX = 90;                  //  Starting X location of hint button in pixels
  private int hintButtonY = 100;                 //  Starting Y location of hint button in pixels
  private int newButtonWidth = 60;               //  Width of new button in pixels
  private int newButtonHeight = 25;              //  Height of new button in pixels
  private int showButtonWidth = 60;              //  Width of show button in pixels
  private int showButtonHeight = 25;             //  Height of show button in pixels
  private int hintButtonWidth = 60;              //  Width of hint button in pixels
  private int hintButtonHeight = 25;             //  Height of hint button in pixels

  // Drag (mouse) coordinates
  private int dragStartX = -1;                   //  Starting drag (mouse) X coordinate
  private int dragStartY = -1;                   //  Starting drag (mouse) Y coordinate
  private int dragEndX   = -1;                   //  Ending drag (mouse) X coordinate
  private int dragEndY   = -1;                   //  Ending drag (mouse) Y coordinate
  private int pressRow   = -1;                   //  Grid row where mouse was pressed to start selection
  private int pressColumn= -1;                   //  Grid column where mouse was pressed to start selection
  private int releaseRow   = -1;                 //  Grid row where mouse was released to end selection
  private int releaseColumn= -1;                 //  Grid columnn where mouse was released to end selection

  // Round timer variables
  private long timeLimit = -1;                   //  Time limit in seconds
  private String timeText = "00:00:00";          //  Formatted time as hh:mm:ss
  private int timeX      = 0;                    //  Graphics X location for time
  private int timeY      = 0;                    //  Graphics Y location for time
  /**
   * 0 stops the clock. Winning, losing, Show and both result jumps set it to 0, and New restarts
   * it.
   */
  private long startMillis = 0;                  //  Starting time (timing stopped when 0)
  private long nowMillis = 0;                    //  Current time right now!
  private long elapsedSeconds = 0;               //  Elapsed time in seconds
  /**
   * 0 means still playing, 1 means won and 2 means lost. paint() shows the result message while
   * this is above 0.
   */
  private int resultState = 0;                   //  Whether have not won, won, or lost at end of game
  private String successUrl = "";                //  URL on success
  private String successTarget = "";             //  Target frame on success
  private String failureUrl = "";                //  URL on failure
  private String failureTarget = "";             //  Target frame on failure
  private String successMessage = "";            //  Message displayed on success
  private String failureMessage = "";            //  Message displayed on failure
  
  // User-specified options
  private int hintIndex       = -1;              //  Index of word to hint
  private boolean showAnswers = false;           //  Whether to show all answers
  private AudioClip foundSound = null;           //  Word found sound
  private String soundFile = "";                 //  Word found sound file
  
  // Registration variables
  private boolean registered = false;            //  Whether program is registered
  private boolean clickedRegister = false;       //  Whether clicked registration applet

  
  
// Standard applet initialization    
  @Override
  public void init() {
  
    //  Declare variables for initialization
    DataInputStream inStream;                    // Data file input stream

    super.init();
    appWidth = size().width;
    appHeight = size().height;

    // Check for registration
      String userKey   = "";
      // The registration check only parses the code when it is exactly 24 characters. Every slice
      // it parses must then be all digits, or new Integer throws out of init().
      String checkKey  = getParameter("regcode").trim();
      String urlString = getDocumentBase().getHost();

      // checksum() counts only 0-9 and A-Z, so lowercase host letters would be skipped without
      // this.
      urlString = urlString.toUpperCase();
      
      if (userKey.length() > 5  &&  userKey.compareTo(checkKey) == 0)
        registered = true;
      else if (checksum(urlString,12) == 230)
        registered = true;
      else if (checkKey.length() == 24) {
        String firstKey;
        String newKey;
        int checkVal; int checkSum = 7777; int checkSeed;
        
        // The first pass uses offset 0. Its characters 10-11 give the offset for the second pass.
        firstKey = scrambleKey(checkKey, "CrossWord", 0);
        newKey   = scrambleKey(checkKey, "CrossWord", new Integer(firstKey.substring(10,12)).intValue());
        // Characters 10-11 come from the first pass, because those two characters set the second
        // pass's offset and so can't be taken from it.
        newKey   = newKey.substring(0,10) + firstKey.substring(10,12) + newKey.substring(12,24);
        checkVal = 0;
        
        checkSeed = new Integer(newKey.substring( 0,2)).intValue();
                    new Integer(newKey.substring( 2,5)).intValue();
                    new Integer(newKey.substring( 5,7)).intValue();
        int regID = new Integer(newKey.substring( 7,10)).intValue();
                    new Integer(newKey.substring(12,20)).intValue();
        int regCheck =  new Integer(newKey.substring(20,24)).intValue();
        if (urlString.length() > 0)
          checkVal = checksum(urlString, checkSeed);
        else regCheck = 7777;
        
        if (857 == regID  &&  regCheck == (regID * checkVal + checkSum) % 10000)
          registered = true;
      }    

    // Stamp version
    System.out.println("progver: " + version);
    System.out.println("proginfo: " + urlString);
        
    // Read initialization file
    dataFile = getParameter("CrossWordFile").trim();
    inStream = null;
    String fileName = dataFile;
    int[]  parms;
    showStatus("Reading CrossWord datafile " + dataFile + "...");

    try {
      URL url;
      // A name starting with HTTP, in any case, is used as a full URL. Any other name is taken
      // relative to the page.
      if (fileName.toUpperCase().startsWith("HTTP"))
        url = new URL(fileName);
      else
        url = new URL(getDocumentBase(),fileName); 
      inStream = new DataInputStream(url.openStream());
    } catch (Exception exceptionInfo) {
      showStatus("[Error]: Exception: " + exceptionInfo + " File = " + fileName);
      stop();
      // Without the data file there is nothing to lay out, so the applet exits rather than run
      // with empty grids.
      System.exit(-1);
    }
    
    // Each readLine() must match the next setting in this fixed order. Fields on a line are split
    // on '|', numbers within a field are split on spaces, and '#' starts a comment. On an
    // IOException the remaining settings keep their defaults.
    try {
      String[] temp;
      
      // Get region background color
        temp            = splitFields(inStream.readLine());
        parms           = parseInts(temp[0]);
        backgroundColor = new Color(parms[0], parms[1], parms[2]);

      // Get foreground color
        parms           = parseInts(temp[1]);
        foregroundColor = new Color(parms[0], parms[1], parms[2]);
      
      // Get background image file name
        backgroundFile = splitFields(inStream.readLine())[0].trim();
     
      // Get title cover file name, X and Y location
        temp           = splitFields(inStream.readLine());
        overlayFile   = temp[0].trim();
        parms          = parseInts(temp[1]);
        overlayX     = parms[0];
        overlayY     = parms[1];

      // Get word grid width, height, X and Y location
        temp            = splitFields(inStream.readLine());
        parms           = parseInts(temp[0]);
        gridWidth      = parms[0];
        gridHeight     = parms[1];
        parms           = parseInts(temp[1]);
        gridX          = parms[0];
        gridY          = parms[1];

      // Get Word list width, height, X and Y location
        temp            = splitFields(inStream.readLine());
        parms           = parseInts(temp[0]);
        listWidth      = parms[0];
        listHeight     = parms[1];
        parms           = parseInts(temp[1]);
        listX          = parms[0];
        listY          = parms[1];

      // Get New button width, height, X and Y location
        temp            = splitFields(inStream.readLine());
        parms           = parseInts(temp[0]);
        newButtonWidth = parms[0];
        newButtonHeight= parms[1];
        parms           = parseInts(temp[1]);
        newButtonX     = parms[0];
        newButtonY     = parms[1];

      // Get Hint button width, height, X and Y location
        temp            = splitFields(inStream.readLine());
        parms           = parseInts(temp[0]);
        hintButtonWidth = parms[0];
        hintButtonHeight= parms[1];
        parms           = parseInts(temp[1]);
        hintButtonX     = parms[0];
        hintButtonY     = parms[1];
        
      // Get Show button width, height, X and Y location
        temp             = splitFields(inStream.readLine());
        parms            = parseInts(temp[0]);
        showButtonWidth  = parms[0];
        showButtonHeight = parms[1];
        parms            = parseInts(temp[1]);
        showButtonX      = parms[0];
        showButtonY      = parms[1];
        
      // Get grid color and dimensions
        temp            = splitFields(inStream.readLine());
        parms           = parseInts(temp[0]);
        gridColor      = new Color(parms[0], parms[1], parms[2]);
        parms           = parseInts(temp[1]);
        rowCount       = parms[0];
        columnCount    = parms[1];
        // Both grids take the row and column counts from the file. placeWords() must not run
        // before this, or the arrays don't exist.
        cellStates     = new byte[rowCount][columnCount];
        letters        = new char[rowCount][columnCount];

      // Figure grid dimensions
        cellWidth  = gridWidth / columnCount;
        cellHeight = gridHeight / rowCount;

      //  Get grid drag line color
        parms = parseInts(inStream.readLine());
        dragLineColor = new Color(parms[0], parms[1], parms[2]);

      //  Get grid hint color
        parms = parseInts(inStream.readLine());
        hintColor = new Color(parms[0], parms[1], parms[2]);

      //  Get grid image cell color
        parms = parseInts(inStream.readLine());      
        // Packs the red, green and blue values into an opaque ARGB pixel. For example, 255 128 0
        // becomes 0xFFFF8000. The & 0xFF keeps a value above 255 from spilling into the next
        // channel.
        int cellColor = 0xFF000000 | ((parms[0] & 0xFF)<<16) | ((parms[1] & 0xFF)<<8) | (parms[2] & 0xFF);
        int[] pixels = new int[cellWidth * cellHeight];
        for (int i=0; i<cellWidth*cellHeight; i++)
          pixels[i] = cellColor;
        litCellImage = createImage(new MemoryImageSource(cellWidth, cellHeight, pixels, 0, cellWidth));

      // Make sure cell is created
        int wp = -1, hp = -1;
        // getWidth/getHeight return -1 until the image size is known, so this spins until both are
        // ready.
        while (wp<0 || hp<0) {wp = litCellImage.getWidth(this); hp = litCellImage.getHeight(this);}

      //  Get grid image cell blank color
        parms = parseInts(inStream.readLine());      
        cellColor = 0xFF000000 | ((parms[0] & 0xFF)<<16) | ((parms[1] & 0xFF)<<8) | (parms[2] & 0xFF);
        pixels = new int[cellWidth * cellHeight];
      for (int i=0; i<cellWidth*cellHeight; i++)
          pixels[i] = cellColor;
        blankCellImage = createImage(new MemoryImageSource(cellWidth, cellHeight, pixels, 0, cellWidth));

      // Make sure cell is created
        wp = -1; hp = -1;
        while (wp<0 || hp<0) {wp = blankCellImage.getWidth(this); hp = blankCellImage.getHeight(this);}

      //  Get grid image cell hidden color
        parms = parseInts(inStream.readLine());      
        cellColor = 0xFF000000 | ((parms[0] & 0xFF)<<16) | ((parms[1] & 0xFF)<<8) | (parms[2] & 0xFF);
        pixels = new int[cellWidth * cellHeight];
      for (int i=0; i<cellWidth*cellHeight; i++)
          pixels[i] = cellColor;
        hiddenCellImage = createImage(new MemoryImageSource(cellWidth, cellHeight, pixels, 0, cellWidth));

      // Make sure cell is created
        wp = -1; hp = -1;
        while (wp<0 || hp<0) {wp = hiddenCellImage.getWidth(this); hp = hiddenCellImage.getHeight(this);}
        
      // Get grid letter color, font and size
        temp       = splitFields(inStream.readLine());
        parms      = parseInts(temp[0]);
        textColor = new Color(parms[0], parms[1], parms[2]);
        parms      = parseInts(temp[2]);
        int fontSize  = parms[0];
        parms      = parseInts(temp[3]);
        int fontStyle = parms[0];        
        // The field order on this line is color | font name | size | style. The style number is
        // passed straight to Font, so 0 is plain, 1 is bold and 2 is italic.
        gridFont   = new Font(temp[1], fontStyle, fontSize);
        
      // Get time settings
        temp        = splitFields(inStream.readLine());
        parms       = parseInts(temp[0]);
        timeX      = parms[0];
        timeY      = parms[1];
        timeLimit  = parseInts(temp[1])[0];
        // For example, a limit of 5 becomes 300 seconds. A limit of 0 or less becomes 600 minutes.
        if (timeLimit <= 0)
          timeLimit = 60*10*60;
        else
          timeLimit *= 60;

      // Get Word found sound file
      soundFile = splitFields(inStream.readLine())[0].trim();
      // The word "none" in any case turns the found-word sound off, leaving foundSound null.
      if (soundFile.equalsIgnoreCase("none")==false)
        foundSound = getAudioClip(getDocumentBase(), soundFile);

      // Get success information
        temp         = splitFields(inStream.readLine());
        successMessage = temp[0].trim();
        successUrl     = temp[1].trim();
        successTarget  = temp[2].trim();
      
      // Get failure information
        temp         = splitFields(inStream.readLine());
        failureMessage = temp[0].trim();
        failureUrl     = temp[1].trim();
        failureTarget  = temp[2].trim();
      
      // Get word count
        wordCount = parseInts(inStream.readLine())[0];
        // All six word arrays are sized by this count, which is the first number on its line. Only
        // the first '|' field of each word line is used.
        words      = new String[wordCount];
        found      = new boolean[wordCount];
        startRows = new int[wordCount];
        startColumns = new int[wordCount];
        endRows = new int[wordCount];
        endColumns = new int[wordCount];

      // Read words
        for (int i=0; i<wordCount; i++) {
          temp = splitFields(inStream.readLine());
          // Uppercased so grid letters, list text and drag text compare alike.
          words[i] = temp[0].trim().toUpperCase();
        }
        
      //  Close initialization file
        inStream.close();
      } catch (IOException e) {showStatus("[Error]: Exception: " + e + " File: " + fileName);}

    // Clears the "Reading ..." status set before the file was opened.
    showStatus("");
    
    //  Place words
    placeWords();
      
    //  Use manual layout and set component colors
    setLayout(null); 
    setBackground(backgroundColor);
    setForeground(foregroundColor);

    //  Add word list
    add(wordList);
    // The layout manager is null, so these sizes and locations are absolute pixels inside the
    // applet.
    wordList.setSize(listWidth, listHeight);
    wordList.setLocation (listX, listY);

    //  Add new button
    add(newButton);
    newButton.setSize(newButtonWidth, newButtonHeight);
    newButton.setLocation (newButtonX, newButtonY);

    //  Add show button
    add(showButton);
    showButton.setSize(showButtonWidth, showButtonHeight);
    showButton.setLocation(showButtonX, showButtonY);

    //  Add hint button
    add(hintButton);
    hintButton.setSize(hintButtonWidth, hintButtonHeight);
    hintButton.setLocation(hintButtonX, hintButtonY);

    //  Start stopwatch
    startMillis = System.currentTimeMillis();
    
    //  Allocate offscreen resources
    offscreenImage = createImage(appWidth,appHeight);
    // paint() draws into this buffer and then copies it to the screen in one step.
    offscreenGraphics = offscreenImage.getGraphics();
    repaint();
    // preferredSize() reports the same size, so the applet keeps the area it had at start-up.
    resize(appWidth, appHeight);
    
  }  
  
  
  //  Place all words
  private void placeWords() {
    
    // Initialize
      selectedCells.removeAllElements();
      // Resets the list, the found flags and every cell. New calls this method again, so a second
      // puzzle starts clean.
      wordList.removeAll();
      for (int i=0; i<wordCount; i++)
        wordList.add(words[i]);
      for (int i=0; i<wordCount; i++)
        found[i] = false;
      for (int r=0; r<rowCount; r++)
        for (int c=0; c<columnCount; c++) {
          letters[r][c]     = '-';
          cellStates[r][c] = 0;
        }
    
    // Process all words
      for (int w=0; w<wordCount; w++) {
        boolean placed = false;
        
        // The loop only ends once the word is placed, so the grid must leave room for every word.
        // A word longer than a row or column pushes the start index below 0.
        while (placed == false) {
        
          // Figure starting location
            int direction = 0;
            // The start is picked at random and then pulled back in each case so the whole word
            // fits in the direction chosen.
            int row = (int)(Math.random() * rowCount);
            int column = (int)(Math.random() * columnCount);
          
          // Figure direction
            direction = (int)(Math.random()*4.0);
            
          // Figure starting row, column, and increments
            int rowStep = 0;
            int columnStep = 0;
            // Every direction steps columns by 0 or +1, never -1. mouseUp() relies on this when it
            // orders a drag left to right.
            switch (direction) {
              // Downward. For example, a 5-letter word in 10 rows may start at row 5 at the
              // latest.
              case 0:
                if (rowCount-row < words[w].length())
                  row = rowCount - words[w].length();
                rowStep = 1;
                columnStep = 0;
                break;
              // Up and to the right. The start row must be at least length - 1, so the last letter
              // stays at row 0 or below it.
              case 1:
                if (row < words[w].length() - 1)
                  row = words[w].length() - 1;
                if (columnCount-column < words[w].length())
                  column = columnCount-words[w].length();
                rowStep = -1;
                columnStep = 1;
                break;
              // Left to right along a row.
              case 2:
                if (columnCount-column < words[w].length())
                  column = columnCount-words[w].length();
                rowStep = 0;
                columnStep = 1;
                break;
              // Down and to the right, so both the row and the column are pulled back.
              case 3:
                if (rowCount-row < words[w].length())
                  row = rowCount - words[w].length();
                if (columnCount-column < words[w].length())
                  column = columnCount - words[w].length();
                rowStep = 1;
                columnStep = 1;
                break;
              default:
                break;
            }
            
          // See if can place
            int noGood = 0;
            int r = row;
            int c = column;
            // Stops at the first clash. A cell may be shared with an earlier word only where the
            // letters match.
            for (int i=0; i<words[w].length() && noGood==0; i++) {
              // The empty statement stands for "this cell is fine"; only the else branch marks a
              // clash.
              if (  letters[r][c] == '-'
            	  	||  letters[r][c] == words[w].charAt(i))
            	;
              else 
            	 noGood = 1;
              r += rowStep;
              c += columnStep;     
            }
          
          // Make the placement
            if (noGood == 0) {
              // The first and last cells are stored for the hint oval.
              placed = true;
              int rc=row;
              int cc=column;
              
              startRows[w] = rc;
              startColumns[w] = cc;
              
              for (int i=0; i<words[w].length(); i++) {
                letters[rc][cc] = words[w].charAt(i);
                // The first letter's state -1 draws the star hint. A later word that overlaps this
                // cell with a letter other than its first sets the state back to 1.
                if (i==0)
                  cellStates[rc][cc] = -1;
                else
                  cellStates[rc][cc] = 1;
                if (i==words[w].length()-1) {
                 endRows[w] = rc;
                 endColumns[w] = cc;
                }
                rc += rowStep;
                cc += columnStep;
              }
            }
          
        }
      }
  }


///////////////////////////////////////////////////////////////////////////////
// Animation execution 
//

  //  Start processing
  @Override
  public void start() {
    
    // Only one repaint thread is started, however often the browser calls start().
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
    
  }
  
  //  Stop processing
  @Override
  public void stop() {
  
    // Thread.stop() ends run() at once. Setting thread to null also ends the loop in run() on its
    // next check.
    if (thread  !=  null  &&  thread.isAlive())
      thread.stop();
    thread = null;
    
  }

  //  Main execution loop
  @Override
  public void run() {

    // Load media according to program loading mode
    if (imagesLoaded==false) {
      // Images load here, on the repaint thread, so init() does not wait for them. imagesLoaded
      // stops paint() from drawing first.
      Graphics graphics = getGraphics();
      mediaTracker = new MediaTracker(this);
      // "none" at the start of the name, in any case, skips the background, and paint() then fills
      // with the background color.
      if (backgroundFile.trim().toUpperCase().startsWith("NONE") == false) {
        if (loadingMode == 1) {
          graphics.setColor(Color.white);
          graphics.fillRect(0, 0, appWidth, appHeight);
          graphics.setColor(Color.black);
          graphics.drawString("Loading background" + 
                              " \"" + backgroundFile + "\"...", 4, 29);
        }
        backgroundImage = getImage(getDocumentBase(), backgroundFile);
        mediaTracker.addImage(backgroundImage, 0);
        // Blocks until the background has loaded or failed, so paint() sees its final size.
        waitForImage(0);
      }

      if (overlayFile.equalsIgnoreCase("none"))
        overlayImage = null;
      else {
        if (loadingMode == 1) {
          graphics.setColor(Color.white);
          graphics.fillRect(0, 0, appWidth, appHeight);
          graphics.setColor(Color.black); 
          graphics.drawString("Loading \"" + overlayFile + "\"...", 4, 29);
        }
        overlayImage = getImage(getDocumentBase(), overlayFile);
        mediaTracker.addImage(overlayImage, 1);
        waitForImage(1);
      }

      // Indicate images are loaded and redisplay
        resize(appWidth, appHeight);
        repaint();
        imagesLoaded = true;
    }

    // Get rid of anything that isn't used anymore
      System.gc();
      
    // Execute until stopped
      Graphics graphics = getGraphics();
      // The loop runs while this thread is still the current one, so stop() ends it by setting
      // thread to null. framesSinceGc counts frames between gc calls.
      int framesSinceGc = 0;     
      while (Thread.currentThread() == thread) {

        //  Garbage collect occasionally
        if (framesSinceGc++ > 1000) {
          // Roughly every 1000 frames, about 100 seconds at the 100 ms delay.
          framesSinceGc = 0;
          System.gc();
        }
      
        // Draw next animation frame
          paint(graphics);
          // frameDelay sets the frame rate. 100 ms gives about 10 frames a second, and each frame
          // calls paint() directly.
          try {Thread.sleep(frameDelay);}
          catch (InterruptedException e) {;}        

        // Do timer
          if (startMillis > 0) {
            nowMillis = System.currentTimeMillis();
            // For example, 3725 elapsed seconds give 1 hour, 2 minutes and 5 seconds, shown as
            // "01:02:05".
            elapsedSeconds = (nowMillis - startMillis)/1000;
          
            // Figure hours, minutes, and seconds
            int hours,minutes,seconds;
            hours = (int)(elapsedSeconds/3600);
            minutes = (int)((elapsedSeconds%3600)/60);
            seconds = (int)(elapsedSeconds%60);
          
            // Format time text
            timeText = "";
            // Each part gets a leading zero below 10, so the clock keeps a fixed width.
            if (hours < 10)
              timeText += "0" + hours + ":";
            else
              timeText += hours + ":";
            if (minutes < 10)
              timeText += "0" + minutes + ":";
            else
              timeText += minutes + ":";
            if (seconds < 10)
              timeText += "0" + seconds;
            else
              timeText += seconds + "";

            // Check for end of time
            if (resultState == 0  && elapsedSeconds > timeLimit) {
              // The game is lost only while still playing. startMillis = 0 then stops the clock so
              // this can't trigger again.
              resultState = 2;
              startMillis = 0;
            }
          }
              
        // Handle success
        if (resultState == 1  &&  successUrl.equalsIgnoreCase("none")==false) {
          // The page opens once, and then resultState goes back to 0. When the URL is "none" this
          // branch doesn't run, so the result message stays on screen.
          startMillis = 0;
          try  {
             URL url = new URL(getDocumentBase(), successUrl);
             getAppletContext().showDocument(url,successTarget);
          } catch (Exception e) {e.printStackTrace(); }
           resultState = 0;
        }

        // Handle failure
        if (resultState == 2  &&  failureUrl.equalsIgnoreCase("none")==false) {
          startMillis = 0;
          try  {
             URL url = new URL(getDocumentBase(), failureUrl);
             getAppletContext().showDocument(url,failureTarget);
          } catch (Exception e) {e.printStackTrace(); }
           resultState = 0;
        }

          
        // Handle times for warning
          if (registered == false) {
          	Date	date = new Date();
          	// The reminder runs for the first 20 seconds of every tenth minute, counting down from
          	// 20. Outside that window the count is 0 and paint() draws the game.
          	if (date.getMinutes() % 10 == 0  &&  date.getSeconds() <= 20) {
          	  registerCountdown = 20 - date.getSeconds();
          	  // The page opens automatically in the last seconds of the countdown, unless it was
          	  // already opened by a click in mouseDown().
          	  if (registerCountdown < 3  &&  clickedRegister==false) {
                  try {
                     URL url = new URL(getDocumentBase(),"http://www.wordgames.example/cgi-bin/unregistered.cgi?p=CrossWord");
                     getAppletContext().showDocument(url);
                  } catch (Exception e) {e.printStackTrace(); }
          	  }
          	}else
         	    registerCountdown = 0;
          }
      }
  }
  
  //  Parse data line for integers
  private static int[] parseInts(String dataText) {
  
    // Handle comments
    {
        // Text after '#' is a comment and is dropped before splitting.
        int index = dataText.indexOf("#");
        if (index >= 0 )
          dataText = dataText.substring(0,index);
    }

    // Find number of integers
    StringTokenizer tk = new StringTokenizer(dataText, " ");
    // A line with no numbers gives an empty array, and callers that read parms[0] then throw. Runs
    // of spaces count as one separator, but a tab does not split tokens and makes parseInt throw.
    int []values = new int[tk.countTokens()];

    // Read values
    for (int i=0; i<values.length; i++)
      values[i] = Integer.parseInt(tk.nextToken().trim());

    // Return values
    return(values);
  }

  //  Parse data line for strings
  private static String [] splitFields(String dataText) {
  
    // Handle comments
    {
        // '#' starts a comment even inside a field, so messages and URLs in the file can't contain
        // it.
        int index = dataText.indexOf("#");
        if (index >= 0)
          dataText = dataText.substring(0,index);
    }

    // Find number of fields
    StringTokenizer tk = new StringTokenizer(dataText, "|");
    // StringTokenizer skips empty fields, so "a||b" gives 2 fields, not 3, and moves every later
    // field down one place.
    String[] fields = new String[tk.countTokens()];

    // Read values
    for (int i=0; i<fields.length; i++)
      fields[i] = tk.nextToken().trim();

    // Return values
    return fields;
  }
  
  //  Encrypt or decrypt a key string using a password
  private static String scrambleKey(String keyString, String password, int offset) {
    // Each output character is the base-36 shift c such that (c + password digit + offset) mod 36
    // equals the input character, with 0-9 for 0-9 and A-Z for 10-35. The password characters are
    // used in turn and repeat.
    String newKey = "";
    int encodeValue = 0, cryptChar = 0;

    int passwordLength = password.length();
    int passwordCount  = 0;
    keyString  = keyString.toUpperCase();
    password   = password.toUpperCase();

    for(int c=0; c<keyString.length(); c++) {
      // Find encode value based on password character
          char passwordCharacter = password.charAt(passwordCount);
          // A password character outside 0-9 and A-Z keeps the previous encodeValue.
          if( passwordCharacter >= '0' && passwordCharacter <= '9')
            encodeValue = passwordCharacter - '0';
          else if (passwordCharacter >= 'A' && passwordCharacter <= 'Z')
            encodeValue = (passwordCharacter - 'A') + 10;

      // Encrypt character according to ASCII and encoding
          char keyChar = keyString.charAt(c);
          cryptChar = 0;
          // This loop ends only when some shift from 0 to 35 matches, so the key must contain only
          // 0-9 and A-Z after uppercasing.
          while (true) {
            int val = (cryptChar+encodeValue+offset) % 36;
            char newChar;
            if (val < 10) newChar = (char)(val + '0');
            else          newChar = (char)((val -10) + 'A');
            if (keyChar == newChar) break; else cryptChar++;
          }

      // Encode numeric or alpha
          if (cryptChar < 10) newKey += cryptChar + "";
          else                newKey += (char)(cryptChar + 'A' - 10);

      // Get password to use
          passwordCount = (passwordCount + 1) % passwordLength;
    }

    return newKey;
  }
  
  //  Return checksum of numerics and uppercase letters (0-9,A-Z)
  private static int checksum(String sumString, int maxLength) {
    // Adds the base-36 values of the last maxLength characters that are 0-9 or A-Z, and skips all
    // others. For example, "AB1" gives 10 + 11 + 1 = 22.
    int checkSum=0;
    int counted = 0;
    // Scans from the end of the string, so with a small maxLength only the tail of the string
    // counts.
    for(int i=sumString.length()-1; i>=0; i--) {
      if (sumString.charAt(i)>='A'&&  sumString.charAt(i)<='Z')
        {checkSum += sumString.charAt(i)-'A'+10; counted++;}
      else if (sumString.charAt(i)>='0'&&  sumString.charAt(i)<='9')
        {checkSum += sumString.charAt(i)-'0'; counted++;}
      if (counted >= maxLength)
        break;
      }
    return (checkSum);
  }

  
///////////////////////////////////////////////////////////////////////////////
// Display routines
//

  //  Set preferred size of applet
  @Override
  public Dimension preferredSize() {
    return new Dimension(appWidth, appHeight);
    }
  
  //  Update applet graphics (overridden to prevent flickering when repainting)
  @Override
  public void update(Graphics graphics) {
    // Calls paint() directly. The default update() clears the area first, which shows as flicker.
    paint(graphics);
  }
  

  //  Handle component events (overridden for user clicks)
  @Override
  public boolean action (Event event, Object what) {
    // New starts a fresh puzzle with a new random layout, restarts the clock and clears any hint,
    // result or shown answers.
    if (event.target == newButton) {
        hintIndex = -1;
        startMillis = System.currentTimeMillis();
        placeWords();
        resultState = 0;
        showAnswers = false;
        repaint();
    }
    else if (event.target == hintButton) {
        // With no word picked in the list, the first one is picked and hinted.
        int index = wordList.getSelectedIndex();
        if (index < 0)
          index = 0;
        wordList.select(index);
        String wordText = wordList.getItem(index);
        // Maps the list text back to its index in words[], which is the index the hint oval uses.
        for (int n=0; n<wordCount; n++)
          if (words[n].equalsIgnoreCase(wordText)) {
        	hintIndex = n;
        	break;
          }
        repaint();
    }
    else if (event.target == showButton) {
        // Showing answers stops the clock, so the time limit can no longer end the game.
        // resultState is left as it is.
        showAnswers = true;
        startMillis = 0;
        int m;
        for (m=0; m<wordCount; m++)
      	  	found[m] = true;
        repaint();
    }
    return true;
  }

  //  Repaint display when needed
  @Override
  public void paint(Graphics graphics) {

    //  Make sure offscreen buffers exist
    if (offscreenGraphics == null) {
      // Also made here, because the AWT may call paint() before init() has made the buffer.
      offscreenImage = createImage(appWidth,appHeight);
      offscreenGraphics = offscreenImage.getGraphics();
     }
     
    // Draw region on screen only if images are loaded
    if (imagesLoaded == false)
      return;
    
    // Handle registration countdown
    if (registerCountdown > 0) {
    	// Display static message
    	offscreenGraphics.setColor(Color.black);
    	offscreenGraphics.fillRect(0, 0, appWidth, appHeight);
    	offscreenGraphics.setColor(Color.white);
    	String[] messages	=
    	{
    		"\"CrossWord\"",
    		"by",
    		"www.wordgames.example",
    		"Click to register: " + registerCountdown
    	};
    	int	n, y;
    	// The first line is drawn 30 pixels above the middle of the applet. Lines are 16, 13 and
    	// then 20 pixels apart, and the lines after the third are yellow.
    	y = (int)(appHeight/2) - 30;
        for (n=0; n<4; n++) {
        	int x;
        	if (n==0) offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,14));
        	else      offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,11));
            // Centered on the grid, not the applet. For example, with gridWidth 300 and a
            // 100-pixel line, x is gridX + 100.
            x = gridX+(int)((gridWidth-offscreenGraphics.getFontMetrics().stringWidth(messages[n]))/2);  
        	offscreenGraphics.drawString(messages[n],x,y);
        	if (n==0) y += 16;
        	else if (n==2) {
            	offscreenGraphics.setColor(Color.yellow);
            	y += 20;
        	} else
        		y += 13;
      }
    } else {
      // Draw background
        if (backgroundImage != null && backgroundImage.getWidth(this) > 0 && backgroundImage.getHeight(this) > 0) {
          // Tiles the background image across the whole applet from the top-left corner. One that
          // failed to load has no size, so the background color fills instead.
          for (int i=0; i<appHeight-1; i+= backgroundImage.getHeight(this))
            for (int j=0; j<appWidth-1; j+= backgroundImage.getWidth(this))
              offscreenGraphics.drawImage(backgroundImage, j, i, this);
        }
        else  {
          offscreenGraphics.setColor(backgroundColor);
          offscreenGraphics.fillRect(0, 0, appWidth, appHeight);
        }
      
      // Draw title
        if (overlayImage != null)
          offscreenGraphics.drawImage(overlayImage,overlayX,overlayY,this);

      // Draw letter cells
        offscreenGraphics.setFont(gridFont);
        offscreenGraphics.setColor(textColor);
        // The two formulas below use the font height to center the letters vertically in a cell.
        int fontHeight = offscreenGraphics.getFontMetrics().getHeight();
        int descent = offscreenGraphics.getFontMetrics().getDescent();
        int starWidth = offscreenGraphics.getFontMetrics().stringWidth("*");
        for (int r=0; r<rowCount; r++)
          for (int c=0; c<columnCount; c++)
            if (letters[r][c] != '-') {
          	  // Lit when found (state 2) or when all answers are shown. Other word letters are
          	  // drawn as hidden cells, with a star only on a first letter.
          	  if (cellStates[r][c] > 1  ||  showAnswers) {
                  offscreenGraphics.drawImage(litCellImage, gridX+cellWidth*c, gridY+cellHeight*r, this);
                  int letterWidth = offscreenGraphics.getFontMetrics().stringWidth(letters[r][c]+"");
                  // Centered in the cell. The +1 and -2 adjust the exact position.
                  offscreenGraphics.drawString(letters[r][c]+"", gridX + cellWidth*c + (cellWidth-letterWidth)/2 + 1,
	  											gridY + cellHeight*(r+1)-(cellHeight-fontHeight+descent)/2-2);
          	  } else {
                  offscreenGraphics.drawImage(hiddenCellImage, gridX+cellWidth*c, gridY+cellHeight*r, this);
                  if (cellStates[r][c] < 0)
                	  offscreenGraphics.drawString("*", gridX + cellWidth*c + (cellWidth-starWidth)/2 + 1,
          					  					gridY + cellHeight*(r+1)-(cellHeight-fontHeight+descent)/2);
          	  }
            } else {
                offscreenGraphics.drawImage(blankCellImage, gridX+cellWidth*c, gridY+cellHeight*r, this);
            }
            
      // Draw hint oval
      if (hintIndex >= 0) {
        offscreenGraphics.setColor(hintColor);
        // The oval is drawn around the first letter of the hinted word.
        offscreenGraphics.drawOval(gridX+startColumns[hintIndex]*cellWidth, gridY+startRows[hintIndex]*cellHeight, cellWidth, cellHeight);
      }
            
      // Draw grid
        offscreenGraphics.setColor(gridColor);
        // Both loops run to <= count, so there is one more line than there are rows or columns,
        // closing the outer edge.
        for (int i=0; i<=rowCount; i++)
          offscreenGraphics.drawLine(gridX, gridY+i*cellHeight, gridX+gridWidth, gridY+i*cellHeight);
        for (int i=0; i<=columnCount; i++)
         offscreenGraphics.drawLine(gridX+i*cellWidth, gridY, gridX+i*cellWidth, gridY+gridHeight);
      
      // Draw drag line
        offscreenGraphics.setColor(dragLineColor); 
        // -1 in any coordinate means no drag is active. mouseUp() and mouseExit() set them to -1.
        if (dragStartX >= 0 && dragStartY >= 0 && dragEndX >= 0 && dragEndY >= 0)
          offscreenGraphics.drawLine(dragStartX, dragStartY, dragEndX, dragEndY);
      
      // Draw time
        offscreenGraphics.setColor(textColor); 
        offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,12));
        offscreenGraphics.drawString(timeText, timeX, timeY);
      
      // Draw border around whole thing
        offscreenGraphics.setColor(foregroundColor);
        // The -1 keeps the right and bottom edges inside the image.
        offscreenGraphics.drawRect(0, 0, appWidth-1, appHeight-1);
    
      //  Check for success or failure
        if (resultState > 0) {
          offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,25));
          String message = successMessage;
          if (resultState == 2) message = failureMessage;
          // Placed 30 pixels above half the applet height, offset by gridY, and centered across
          // the grid.
          int y = gridY + appHeight/2-30;
          int x = gridX + (gridWidth-offscreenGraphics.getFontMetrics().stringWidth(message))/2;
          // Four red copies, each moved one pixel, make an outline behind the white text.
          offscreenGraphics.setColor(Color.red);
          offscreenGraphics.drawString(message,x,y-1);
          offscreenGraphics.drawString(message,x,y+1);
          offscreenGraphics.drawString(message,x-1,y);
          offscreenGraphics.drawString(message,x+1,y);
          offscreenGraphics.setColor(Color.white);
          offscreenGraphics.drawString(message,x,y);
        }
    
      //  Draw applet signature emblem
        if (registered == false  &&  mouseInside == true) {
          offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
          String moneyMessage = "CrossWord (C) wordgames.example 2006";
          int sx1 = 5, sy1 = 10; ;
          offscreenGraphics.setColor(Color.blue);
          offscreenGraphics.drawString(moneyMessage, sx1, sy1 - 1);
          offscreenGraphics.drawString(moneyMessage, sx1, sy1 + 1);
          offscreenGraphics.drawString(moneyMessage, sx1 - 1, sy1);
          offscreenGraphics.drawString(moneyMessage, sx1 + 1, sy1);
          offscreenGraphics.setColor(Color.cyan);
          offscreenGraphics.drawString(moneyMessage, sx1, sy1);
        }
    }
        
    // Draw offscreen image on screen
      graphics.drawImage(offscreenImage, 0, 0, this);
  
  }

///////////////////////////////////////////////////////////////////////////////
// Input handlers
//

  @Override
  public boolean mouseEnter (Event event, int x, int y) {
     // Marks the mouse as inside, which lets paint() show the emblem while unregistered.
     mouseInside = true;
  	 if (registered == false)
        showStatus("CrossWord (C) wordgames.example 2006");
  	 else
  		showStatus(""); 
    repaint();
    return true;
  }    
      
  @Override
  public boolean mouseDrag (Event event, int x, int y) {
    // Tracks the cell under the pointer as the release cell. Outside the grid it stays -1, so
    // mouseUp() ignores the drag.
    dragEndX = x;
    dragEndY = y;
    releaseRow = -1;
    releaseColumn = -1;
    // The pixel offset divided by the cell size gives the cell. For example, 45 pixels into the
    // grid with 20-pixel cells is index 2.
    if (y >= gridY && y < gridY+cellHeight*rowCount)
      releaseRow = (y - gridY)/cellHeight;
    if (x >= gridX && x < gridX+cellWidth*columnCount)
      releaseColumn = (x - gridX)/cellWidth;
    return true;
  } 

  @Override
  public boolean mouseUp (Event event, int x, int y) {
    // The drag must start and end on the grid, and a word must be left to find.
    if (pressRow < 0 || pressColumn < 0 || releaseRow < 0 || releaseColumn < 0 || wordList.getItemCount() == 0)
      return true;
    // A press and release on the same cell selects nothing.
    if (pressColumn == releaseColumn && pressRow == releaseRow)
      return true;
    
    
    // Normalize reading order
    	if (releaseColumn < pressColumn) {
    		// Swaps the ends so columns always grow from press to release, which matches
    		// placeWords(), where every word runs with columns the same or rising.
    		int temp = pressColumn;
    		pressColumn = releaseColumn;
    		releaseColumn = temp;
    		temp = pressRow;
    		pressRow = releaseRow;
    		releaseRow = temp;
    	}
    
    // Copy word under drag selection
      int r, c, rowStep, columnStep;
      String selectedText = "";
      r = pressRow;
      c = pressColumn;
      // The path goes straight across, straight down or diagonally. It is read one cell at a time
      // until either the row or the column passes its end.
      if (pressColumn == releaseColumn)
        columnStep = 0;
      else
        columnStep = 1;
      if (pressRow == releaseRow)
        rowStep = 0;
      else if (pressRow > releaseRow)
        rowStep = -1;
      else
        rowStep = 1;
      // For example, a press at (5,2) and a release at (2,5) read cells (5,2), (4,3), (3,4) and
      // (2,5).
      while ((rowStep == -1 ? r >= releaseRow : r <= releaseRow) && c <= releaseColumn) {
        // A cell is stored as a single number, row * columnCount + column. For example, with 10
        // columns, (3,7) is 37. The division and remainder below turn it back.
        selectedCells.addElement(new Integer(r*columnCount+c));
        selectedText = selectedText + letters[r][c] + "";
        r += rowStep;
        c += columnStep;
      }
      dragEndX = -1;
      dragEndY = -1;
      dragStartX = -1;
      dragStartY = -1;

    // See if selection matches the selected word in wordList
      int index = wordList.getSelectedIndex();
      // A drag counts only against the word picked in the list, or the first word when none is
      // picked.
      if (index < 0)
        index = 0;
      wordList.select(index);
      String wordText = wordList.getItem(index);
      // Both sides are uppercase, because words[] is uppercased in init().
      if (wordText.equalsIgnoreCase(selectedText)) {
    	if (foundSound != null)
    	  foundSound.play();
        for (int i=0; i<selectedCells.size(); i++) {
          int cell = ((Integer)selectedCells.elementAt(i)).intValue();
          // State 2 lights the cells, and the shared cells of crossing words stay lit.
          cellStates[cell/columnCount][cell%columnCount] = 2;
        }
        // Stays 0 if no word text matches.
        int wordIndex = 0;
        for (int n=0; n<wordCount; n++)
          if (words[n].equalsIgnoreCase(selectedText)) {
        	wordIndex = n;
        	break;
          }
        found[wordIndex] = true;
        // Removes by text. When the list is empty, every word is found, so the game is won and the
        // clock stops.
        wordList.remove(selectedText);
        if (wordList.getItemCount() == 0) {
          startMillis = 0;
          resultState = 1;
        }
      }
      // Cleared for every release, matched or not, so the next drag starts empty.
      selectedCells.removeAllElements();
      repaint();
      return true;
  }
  
  @Override
  public boolean mouseDown (Event event, int x, int y) {
  	// While the reminder is showing, a click opens the registration page in a new window and
  	// starts no drag.
  	if (registerCountdown > 0) {
        try {
          URL url = new URL(getDocumentBase(),"http://www.wordgames.example/cgi-bin/unregistered.cgi?p=CrossWord"); 
          getAppletContext().showDocument(url,"_blank");
        } catch (Exception e) {e.printStackTrace(); }
        clickedRegister = true;
        return true;
  	}
    
    // Remove hint
      hintIndex = -1;
    
    // Initialize drag variables
      dragStartX = x;
      dragStartY = y;
    
    // Check if starting in grid
      pressColumn = -1;
      pressRow = -1;
      // Until a drag sets the release cell, a release is off the grid, so a click selects nothing.
      releaseColumn = -1;
      releaseRow = -1;
      // A press outside the grid leaves the row or column at -1, which makes mouseUp() ignore the
      // drag.
      if (y >= gridY && y < gridY+cellHeight*rowCount)
         pressRow = (y - gridY)/cellHeight;
      if (x >= gridX && x < gridX+cellWidth*columnCount)
         pressColumn = (x - gridX)/cellWidth;
      return true;
    
  }
  
  @Override
  public boolean mouseExit (Event event, int x, int y) {
    dragEndX = -1;
    dragEndY = -1;
    dragStartX = -1;
    dragStartY = -1;  
    mouseInside = false;
     if (registered == false)  
        showStatus("CrossWord (C) wordgames.example 2006");
      else
    	showStatus("");
    repaint();
    return true;
  }    

  @Override
  public boolean mouseMove (Event event, int x, int y) {
    mouseInside = true;
 	if (registered == false)  
        showStatus("CrossWord (C) wordgames.example 2006");
 	else
 		showStatus("");
    return true;
  }
  
  

///////////////////////////////////////////////////////////////////////////////
// Utilities
//

  //  Wait for all media to finish loading
  private void waitForImage(int imagenumber) {
    // checkID(..., true) also starts loading. The loop polls every 20 ms until the image has
    // loaded or failed.
    while(mediaTracker.checkID(imagenumber,true) == false) {
  	try {Thread.sleep(20);} catch (Exception e) {};
    }
  }



}
