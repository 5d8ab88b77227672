/*
 * Runs a Connect-N style game in which a human places stones on a rows by cols grid against a
 * simple computer opponent, with win length, layout, colors, images, sounds and labels all read
 * from applet PARAMs in init. board holds -1 for an empty cell, 0 for the human and 1 for the
 * computer. init configures everything and blocks while images load; start launches a thread whose
 * run loop repaints every half second, follows the configured link after a human win and drives
 * the timed reminder screen while unregistered. mouseDown places the human's stone and picks the
 * reply with findLine, while paint draws into an offscreen buffer and decides win, loss or tie,
 * setting gameEnded and the result text that mouseDown and run then read.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConnectN extends Applet implements Runnable {
  /** EMBEDDING PRIVATE VARIABLES ****************************************************************/
  private String versionString = "ConnectN (version: 2008.09.06 by www.appletstudio.example)";

  // saved variables that can be set from PARAMs
  private Image loadedImage, backgroundImage, titleImage=null;
  /**
   * The loop in run keeps going only while this field refers to the thread running it; stop clears
   * it to end the loop.
   */
  private Thread thread = null;
  private int appWidth, appHeight, gridWidth, gridHeight;
  private Color panelBackground, panelForeground, buttonBackground, buttonForeground, crossColor;
  /**
   * Defaults only; init overwrites both from the row and col PARAMs before the board is allocated.
   */
  private int rows = 4, cols = 4;
  private AudioClip moveSound, errorSound, overSound;
  private String moveFileName,errorFileName,overFileName;
  private String bgImageName, meImageName, foeImageName, titleImageName = "";
  /**
   * Recomputed from the board on every non-rules paint, so it reflects the last drawn state rather
   * than the latest move.
   */
  private boolean gameEnded = false;
  private String linkUrl = "", linkTarget = "", winText, loseText, tieText;
  /**
   * Stones in a straight line needed to win; also the longest run the computer's move search looks
   * for.
   */
  private int winLength = 5;
  /**
   * Cleared after the link has been opened once, and nothing in this class sets it back, so the
   * link follows only the first human win.
   */
  private boolean linkPending = true;
  
  // other variables
  private Image offscreenImage;
  /**
   * Stays null until the first paint creates the buffer; paint draws nothing else on that call.
   */
  private Graphics offscreenGraphics = null;
  private int boardPixelWidth = 0;
  private int boardPixelHeight = 0;
  private int boardX = 10, boardY = 10;
  private boolean hovering = false;
  private Image player0Image, player1Image;
  /**
   * lastRow and lastCol receive the cell found by findLine or chosen by the computer, with -1
   * meaning no cell chosen yet.
   */
  private int cellWidth, cellHeight, cellCount, lastRow = -1, lastCol = -1;
  private String resultText = "";
  /**
   * overSoundPending limits the game-over sound to one play per game; only the New Game button
   * sets it back to true.
   */
  private boolean firstPlayerWon = false, showingRules = false, overSoundPending=true;
  /**
   * Indexed as board[row][col].
   */
  private int board[][];
  /**
   * Cell indices (row*cols+col) of the line most recently found by findLine in collect mode; paint
   * strikes these cells through when that player wins.
   */
  private Vector player0Line = new Vector(), player1Line = new Vector();
  private int titleX=0, titleY=0;
  /**
   * Index 0 is New Game, 1 is Continue and 2 is Rules, matching the switch in mouseDown and the
   * labels in buttonTexts.
   */
  private Rectangle buttonBounds[] = {null, null, null};
  private Image buttonImages[] = {null, null, null};
  /**
   * Set by mouseMove; mouseDown acts on this value rather than re-testing the click position
   * against the buttons.
   */
  private int hoveredButton = -1;
  private String buttonTexts[] = new String[3];
  /**
   * While above zero, paint shows only the reminder screen and mouseDown treats every click as a
   * click on it.
   */
  private int secondsLeft = 0;
  private boolean registered = false, nagClicked = false;
  
  // Applet support functions ********************************************************************
  // settings passed from configuration
  public void init() {
    // The applet's size is read here, before parameters are processed, and restored by the resize
    // call at the end of init.
    super.init();

    appWidth = size().width;
    appHeight = size().height;
    
    /* registration reading stuff */ {
      // Sets registered from the page's host and the regcode PARAM; a regcode that fails every
      // check leaves registered false, which turns on the reminder screen and the notice text.
      int totalDigits = 12;
      int totalHosts = 928;
      // Generic input parameters
      String regC   = "", // hard coded value for an unlimited version
             regcode = getParameter("regcode").trim(),
             host = getDocumentBase().getHost().toUpperCase();  
      // intermediate parameters
      int segSize1, segSize5, 
          innerHostChecksum=0, availableHosts;
      // SET REGISTRATION FLAG
      if (regC.length()>5  &&  regC.compareTo(regcode)==0)
        registered = true;
      else if (checksum(host, totalDigits)==230)
        registered = true;
      else if (regcode.length()==24) {
        // decode the regcode with two seeds
        String firstPass = transformCode(regcode, "ConnectN", 0);
        // The second pass uses characters 10 and 11 of the first pass as its seed; if those are
        // not digits the Integer constructor throws NumberFormatException and init stops.
        String secondPass = transformCode(regcode, "ConnectN", (new Integer(firstPass.substring(10,12))).intValue());
        // rebuild regcode
        regcode = secondPass.substring(0,10) + 
                  firstPass.substring(10,12) + 
                  secondPass.substring(12,24);
        // get parameters to check for match
        segSize1 = (new Integer(regcode.substring(0,2))).intValue();
        (new Integer(regcode.substring(2,5))).intValue();
        (new Integer(regcode.substring(5,7))).intValue();
        // Each field is a fixed character range of the rebuilt 24-character code; the unassigned
        // conversions only verify that their ranges parse as numbers.
        availableHosts = (new Integer(regcode.substring(7,10))).intValue();
        (new Integer(regcode.substring(12,20))).intValue();
        segSize5 = (new Integer(regcode.substring(20,24))).intValue();
        // perform checks
        if (host.length()>0) innerHostChecksum = checksum(host, segSize1);
        else segSize5 = 7777;
        // The code is accepted only when its host-count field equals totalHosts and its last four
        // digits equal the value derived here from the host checksum.
        if (availableHosts==totalHosts  &&  segSize5==(availableHosts*innerHostChecksum+7777)%10000)
          registered = true;
      } // END SET REGISTRATION FLAG
      // Writes the version string, host and processed regcode to the console for diagnosis.
      System.out.println("progver: " + versionString);
      System.out.println("proginfo: " + host + " " + regcode);

      // SET BUTTON IMAGES
      // touch button -NEW GAME-
      String btnInfo[] = splitTokens(getParameter("newbutton").trim());
      // Button PARAMs have the form "image|x y"; a value without the "|" part makes btnInfo[1]
      // throw ArrayIndexOutOfBoundsException.
      int btnPos[] = parseInts(btnInfo[1]);
      // With "none" the button is a plain 60 by 20 rectangle drawn by paint; otherwise its bounds
      // take the image's size, which loadImage has already waited for (-1 if the image failed).
      if (btnInfo[0].equalsIgnoreCase("none")) {
        buttonImages[0] = null;
        buttonBounds[0] = new Rectangle(btnPos[0],btnPos[1],60,20);
      }
      else {
        // loadImage returns its result through the loadedImage field, so each caller copies it out
        // before the next call overwrites it.
        loadImage(btnInfo[0]);
        buttonImages[0] = loadedImage;
        buttonBounds[0] = new Rectangle(btnPos[0],btnPos[1],loadedImage.getWidth(this),
                                                            loadedImage.getHeight(this));
      }
      // touch button -CONTINUE-
      btnInfo = splitTokens(getParameter("continuebutton").trim());
      btnPos = parseInts(btnInfo[1]);
      if (btnInfo[0].equalsIgnoreCase("none")) {
        buttonImages[1] = null;
        buttonBounds[1] = new Rectangle(btnPos[0],btnPos[1],60,20);
      }
      else {
        loadImage(btnInfo[0]);
        buttonImages[1] = loadedImage;
        buttonBounds[1] = new Rectangle(btnPos[0],btnPos[1],loadedImage.getWidth(this),
                                                            loadedImage.getHeight(this));
      }
      // touch button -RULES-
      btnInfo = splitTokens(getParameter("rulebutton").trim());
      btnPos = parseInts(btnInfo[1]);
      if (btnInfo[0].equalsIgnoreCase("none")) {
        buttonImages[2] = null;
        buttonBounds[2] = new Rectangle(btnPos[0],btnPos[1],60,20);
      }
      else {
        loadImage(btnInfo[0]);
        buttonImages[2] = loadedImage;
        buttonBounds[2] = new Rectangle(btnPos[0],btnPos[1],loadedImage.getWidth(this),
                                                            loadedImage.getHeight(this));
      }

      // SET GAME POSITION
      int pos[] = parseInts(getParameter("gamepos"));
      // gamepos gives the top-left pixel of the grid; every cell position in paint and mouseDown
      // is offset from it.
      boardX = pos[0];
      boardY = pos[1];

      // SET TITLE IMAGE
      titleImageName = getParameter("titleimage");
      // titlepos gives where paint draws the title image, if any.
      pos = parseInts(getParameter("titlepos"));
      titleX = pos[0];
      titleY = pos[1];

      // SET IMAGES AND SOUNDS
      // bgImageName, meImageName, foeImageName, moveFileName, errorFileName, overFileName
      bgImageName = getParameter("bgimage");
      // With "none" paint fills the panel color instead of tiling a background image.
      if (bgImageName.equalsIgnoreCase("none"))
        backgroundImage = null;
      else {          
        loadImage(bgImageName);
        backgroundImage = loadedImage;
      }
      // The stone images are only named here; they are loaded after the board is set up further
      // below.
      meImageName = getParameter("meimage");
      foeImageName = getParameter("foeimage");
      moveFileName = getParameter("movefile");
      errorFileName = getParameter("errorfile");
      overFileName = getParameter("overfile");

      
      // SET COLORS
      // panelbg:   background color for the game panel
      //				  e.g. panelbg:   bright yellow = 255 255 0
      int rgb[] = parseInts(getParameter("panelbg"));
      // Each color PARAM holds three space-separated ints, e.g. "255 255 0"; values outside 0-255
      // make the Color constructor throw IllegalArgumentException.
      panelBackground = new Color(rgb[0],rgb[1],rgb[2]);
      
      // panelfg:   foreground color for the game panel
      //            e.g. panelfg:   millionaire = 107  66  38
      rgb = parseInts(getParameter("panelfg"));
      panelForeground = new Color(rgb[0],rgb[1],rgb[2]);
      
      // buttonbg:  background color for touch buttons
      //            e.g. buttonbg:  lime green  =  50 205  50
      rgb = parseInts(getParameter("buttonbg"));
      buttonBackground = new Color(rgb[0],rgb[1],rgb[2]);
      
      // buttonfg:  text color for touch buttons
      //            e.g. buttonfg:  deep sky blue  =   0 191 255
      rgb = parseInts(getParameter("buttonfg"));
      buttonForeground = new Color(rgb[0],rgb[1],rgb[2]);
      
      // crosscolor: color for strikethough
      //            e.g. crosscolor:  dark red  =  139  0  0
      rgb = parseInts(getParameter("crosscolor"));
      crossColor = new Color(rgb[0],rgb[1],rgb[2]);
      
      // link connector
      String linkInfo[] = splitTokens(getParameter("linkto").trim());
      // PARAM format is "url|target"; a plain "none" has no target.
      linkUrl = linkInfo[0];
      // A value without a "|" part, such as "none", leaves the target empty.
      linkTarget = linkInfo.length > 1 ? linkInfo[1] : "";
      
      // SET GAME CONFIGURATION
      winLength = (new Integer(getParameter("magicnumber"))).intValue();
      // Non-numeric values make the Integer constructor throw NumberFormatException, ending init.
      rows = (new Integer(getParameter("row"))).intValue();
      cols = (new Integer(getParameter("col"))).intValue();
      gridWidth = (new Integer(getParameter("gridwidth"))).intValue();
      gridHeight = (new Integer(getParameter("gridheight"))).intValue();
      
      // SET LABELS
      buttonTexts[0] = getParameter("NewGameText");
      // These labels are drawn by paint on the three buttons and as the centered result message.
      buttonTexts[1] = getParameter("ContinueText");
      buttonTexts[2] = getParameter("RuleText");
      winText = getParameter("WinText");
      loseText = getParameter("LoseText");
      tieText = getParameter("TieText");
    }
    
    // Sound file names resolve relative to the page's document base.
    moveSound = getAudioClip(getDocumentBase(), moveFileName);
    errorSound = getAudioClip(getDocumentBase(), errorFileName);
    overSound = getAudioClip(getDocumentBase(), overFileName);

    // Board size in pixels is cell count times grid size, e.g. 7 cols of 40 pixels give 280.
    boardPixelWidth = cols * gridWidth;
    boardPixelHeight = rows * gridHeight;
    cellWidth = gridWidth;
    cellHeight = gridHeight;
    // The array must exist before resetBoard fills every cell with -1, the empty marker.
    board = new int[rows][cols];
    resetBoard(-1);
    // Upper bound for the cell-by-cell hit test in mouseDown.
    cellCount = rows * cols;
    showingRules = false;
    // get foe and player images
    loadImage(meImageName);
    // The "me" image is drawn for the human's stones (0) and the "foe" image for the computer's
    // (1).
    player0Image = loadedImage;
    loadImage(foeImageName);
    player1Image = loadedImage;
    if(titleImageName.equalsIgnoreCase("none"))
      titleImage = null;
    else {
      loadImage(titleImageName);
      titleImage = loadedImage;
    }
    setBackground(panelBackground);
    setForeground(panelForeground);
    
    // Restores the size captured at the start of init.
    resize(appWidth, appHeight);
    repaint();
  } // END method init()
  
  public void start() {
    // Guarding on null keeps a second start from launching a second loop while one is running.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  } // END EMBEDDED method start()
  
  public void stop() {
    // Clearing the field also ends the loop in run, which checks it on every pass.
    if (thread!=null && thread.isAlive()) thread.stop();
    thread = null;
    loadedImage = null;
  } // END EMBEDDED method stop()
  
  /**
   * Loops every 500 ms until stop clears thread, repainting and handling the post-win link and the
   * reminder countdown.
   */
  public void run() {
    // lower CPU usage
    int safeRefresh=0;
    System.gc();
    while (Thread.currentThread() == thread) {
      // Forces a garbage collection about once per 1000 passes, roughly every 500 seconds.
      if (safeRefresh++ > 1000) {
        System.gc();
        safeRefresh=0;
      }
      try { thread.sleep(500); }
      catch (InterruptedException e) { }
      // The regular repaint keeps the countdown and game-over detection current, since paint is
      // where the end of a game is decided.
      repaint(); // force repaint while holding focus
      // Opens the link only after a human win and only once; gameEnded is cleared here, but the
      // next paint recomputes it from the board.
      if (gameEnded && firstPlayerWon && linkPending && !linkUrl.equalsIgnoreCase("none")) {
        try {
          URL loc = new URL(getDocumentBase(), linkUrl);
          getAppletContext().showDocument(loc, linkTarget);
        }
        catch (Exception e) { e.printStackTrace(); }
        gameEnded = false;
        linkPending = false;
      }
      
      // During the first 20 seconds of every tenth minute secondsLeft counts down, e.g. minute 30
      // second 5 gives 15, while minute 31 gives 0; below 3 seconds the reminder page opens unless
      // the user has already clicked the reminder screen.
      if(!registered) {
        Date date = new Date();
        if(date.getMinutes()%10!=0 || date.getSeconds()>20)
          secondsLeft = 0;
        else {
          secondsLeft = 20-date.getSeconds();
          if(secondsLeft<3 && !nagClicked)
            try {
              URL loc = new URL(getDocumentBase(), "http://www.appletstudio.example/cgi-bin/unregistered.cgi?p=ConnectN");
              getAppletContext().showDocument(loc);
            }
            catch (Exception e) { e.printStackTrace(); }
        }
      }
    }
  } // END EMBEDDED method run()
  
  /** CUSTOM METHODS *****************************************************************************/
  private void loadImage(String imageName) {
    // Sizes are -1 until the image header is known. The loop polls every 20 ms and only returns
    // once both are non-negative or the image has failed to load (its sizes then stay -1), so it
    // blocks its caller (init) during loading.
    int waitWidth=-1, waitHeight=-1;
    showStatus("Reading image " + imageName);
    // The image is stored in the loadedImage field, which callers read after this method returns.
    loadedImage = getImage(getDocumentBase(), imageName);
    // wait until the image size is known
    while ((waitWidth<0 || waitHeight<0) && (checkImage(loadedImage, this) & ERROR) == 0) {
      waitWidth = loadedImage.getWidth(this);
      waitHeight = loadedImage.getHeight(this);
      try { Thread.sleep(20); } catch(Exception e) {}
    }
    showStatus("Image '" + imageName + "' ("+waitWidth+"x"+waitHeight+") ready");
  } // END METHOD loadImage(String)
  
    /**
     * Takes a string like "2 58 29" and converts it to 3 ints: 2, 58 and 29 
     */
  private static int[] parseInts(String line) {
    // StringTokenizer skips empty tokens, so repeated spaces are harmless; a non-numeric token
    // throws NumberFormatException.
    StringTokenizer st = new StringTokenizer(line, " ");
    int result[] = new int[st.countTokens()];
    for (int i=0; i<result.length; i++)
      result[i] = Integer.parseInt(st.nextToken());
    return result;
  } // END METHOD parseInts(String)
  
    /**
     * Takes a string like "bla|1 3|more bla" and converts it to 3 strings: "bla", "1 3" and "more bla" 
     */
  private static String[] splitTokens(String line) {
    // E.g. "btn.gif|10 20" gives "btn.gif" and "10 20"; empty fields between consecutive "|" are
    // dropped rather than returned as empty strings.
    StringTokenizer st = new StringTokenizer(line, "|");
    String result[] = new String[st.countTokens()];
    for (int i=0; i<result.length; i++)
      result[i] = st.nextToken();
    return result;
  } // END METHOD splitTokens(String)

  /**
   * Reports the size captured in init so layout keeps the applet at that size.
   */
  public Dimension preferredSize() {
    return new Dimension(appWidth, appHeight);
  } // END METHOD preferredSize()
  
  /**
   * For each input character, takes the next key character (cycling through the key) as a base-36
   * value, finds the offset tnum with (tnum+vKey+seed)%36 equal to the input character's base-36
   * value, and outputs tnum as a base-36 digit; e.g. key char 'C' (12), seed 0 and input 'F' (15)
   * give '3'.
   */
  private static String transformCode(String input, String key, int seed) {
    int k=0;
    int vKey = 0;
    int tnum=0;
    int pNum=0;
    String pChar, output="";
    int keylen = key.length();
    input = input.toUpperCase();
    key = key.toUpperCase();
    for(int i=0; i<input.length(); i++) {
      // get key char -> shift it
      char keyChar = key.charAt(k);
      // A key character outside 0-9 and A-Z leaves vKey at the previous character's value.
      if (keyChar>='0' && keyChar<='9') vKey = keyChar-48; // 0-9
      else if (keyChar>='A' && keyChar<='Z') vKey = keyChar-65+10; // 10-35
      // run character finder
      tnum=0;
      while (true) {
        // The modulo keeps seeds above 35 within the 36 symbols 0-9 and A-Z.
        pNum = (tnum+vKey+seed)%36;
        if(pNum < 10) pChar = String.valueOf((char)(pNum+48));
        else pChar = String.valueOf((char)(pNum+65-10));
        if(input.charAt(i)==pChar.charAt(0)) break;
        tnum++;
      }
      // find the value of the decoded char
      if (tnum<10) output += ("" + tnum);
      else output += ((char)(tnum+65-10));
      // go to next char of the input string
      k = (k+1)%keylen;
    }
    return output;
  } // END method transformCode(String, String, int)
  
  /**
   * Sums the values of the last segSize characters that are digits 0-9 (0-9) or uppercase
   * letters A-Z (10-35); other characters are skipped.
   * 
   * Calculations are started at the END of the line.
   */
  private static int checksum(String input, int segSize) {
    // E.g. "AB1" with segSize 2 scans from the end: '1' adds 1 and 'B' adds 11, so it returns 12
    // after two counted characters; dots and other characters are skipped without counting.
    int charCount = 0;
    int inputCharSum = 0;
    for (int i=input.length()-1; i>=0; i--) {
      // check character by character
      if (input.charAt(i)>='A' && input.charAt(i)<='Z') {
        inputCharSum += (((int)input.charAt(i))-65+10);
        charCount++;
      }
      else if (input.charAt(i)>='0' && input.charAt(i)<='9') {
        inputCharSum += (((int)input.charAt(i))-48);
        charCount++;
      }
      // after segment is complete -> return with result
      if (charCount>=segSize) return inputCharSum;
    } // END loop
    return inputCharSum;
  } // END method checksum(String,int)
           
  /**
   * Sets every cell to value; init and the New Game button pass -1 to empty the board.
   */
  private void resetBoard(int value) {
    for (int x=0; x<rows; x++)
      for (int y=0; y<cols; y++)
        board[x][y] = value;
  }
  
  /**
   * Skips the default background clear before painting, since paint covers the whole area from its
   * offscreen buffer.
   */
  public void update(Graphics g) {
    paint(g);
  } // END embedded method update(Graphics)
  
  /**
   * With collect true, finds a stone of player lying on a straight run of at least checkLength and
   * records that run in the player's line vector; with collect false, finds an empty cell where a
   * stone of player would complete such a run. In both modes the scan is row-major and stops at
   * the first hit, storing that cell in lastRow and lastCol.
   */
  private boolean findLine(int player, int checkLength, boolean collect) {
    int rSum, lSum, uSum, dSum;
    for (int y, x=0; x<rows; x++)
      for (y=0; y<cols; y++)
        if ((collect && board[x][y]==player) || (!collect && board[x][y]<0)) {
          // if row => set player line
          if (collect && player==0) {
            player0Line.removeAllElements();
            player0Line.addElement(new Integer(x*cols+y));
          }
          else if (collect && player==1) {
            player1Line.removeAllElements();
            player1Line.addElement(new Integer(x*cols+y));
          }
          // The current cell counts as 1 and neighbors are added until a different value; e.g. row
          // "0 0 _ 0" probed at the empty cell for player 0 gives 1+2+1 = 4.
          rSum = 1;
          // check all straight lines: left
          for (int tmpY=y-1; tmpY>=0; tmpY--) {
            if (board[x][tmpY]!=player) break;
            if (collect && player==0) player0Line.addElement(new Integer(x*cols+tmpY));
            else if (collect && player==1) player1Line.addElement(new Integer(x*cols+tmpY));
            rSum++;
          }
          // check all straight lines: right
          for (int tmpY=y+1; tmpY<cols; tmpY++) {
            if (board[x][tmpY]!=player) break;
            if (collect && player==0) player0Line.addElement(new Integer(x*cols+tmpY));
            else if (collect && player==1) player1Line.addElement(new Integer(x*cols+tmpY));
            rSum++;
          }
          // The first direction reaching checkLength returns at once; the remaining directions are
          // not checked.
          if (rSum>=checkLength) {
            lastRow = x; lastCol = y;
            return true;
          }

          // if column => set player line
          if (collect && player==0) {
            player0Line.removeAllElements();
            player0Line.addElement(new Integer(x*cols+y));
          }
          else if (collect && player==1) {
            player1Line.removeAllElements();
            player1Line.addElement(new Integer(x*cols+y));
          }
          lSum = 1;
          // check all straight lines in up direction
          for (int tmpX=x-1; tmpX>=0; tmpX--) {
            if (board[tmpX][y]!=player) break;
            if (collect && player==0) player0Line.addElement(new Integer(tmpX*cols+y));
            else if (collect && player==1) player1Line.addElement(new Integer(tmpX*cols+y));
            lSum++;
          }
          // check all straight lines in down direction
          for (int tmpX=x+1; tmpX<rows; tmpX++) {
            if (board[tmpX][y]!=player) break;
            if (collect && player==0) player0Line.addElement(new Integer(tmpX*cols+y));
            else if (collect && player==1) player1Line.addElement(new Integer(tmpX*cols+y));
            lSum++;
          }
          if (lSum>=checkLength) {
            lastRow = x; lastCol = y;
            return true;
          }

          // if diagonal (\) => set player line
          if (collect && player==0) {
            player0Line.removeAllElements();
            player0Line.addElement(new Integer(x*cols+y));
          }
          else if (collect && player==1) {
            player1Line.removeAllElements();
            player1Line.addElement(new Integer(x*cols+y));
          }
          dSum = 1;
          // check all diagonal lines (\) upper left
          int tmpX = x-1;
          int tmpY = y-1;
          while (tmpX>=0 && tmpY>=0) {
            if (board[tmpX][tmpY]!=player) break;
            if (collect && player==0) player0Line.addElement(new Integer(tmpX*cols+tmpY));
            else if (collect && player==1) player1Line.addElement(new Integer(tmpX*cols+tmpY));
            dSum++;
            tmpX--;
            tmpY--;
          }
          // check all diagonal lines (\) lower right
          tmpX = x+1;
          tmpY = y+1;
          while (tmpX<rows && tmpY<cols) {
            if (board[tmpX][tmpY]!=player) break;
            if (collect && player==0) player0Line.addElement(new Integer(tmpX*cols+tmpY));
            else if (collect && player==1) player1Line.addElement(new Integer(tmpX*cols+tmpY));
            dSum++;
            tmpX++;
            tmpY++;
          }
          if (dSum>=checkLength) {
            lastRow = x; lastCol = y;
            return true;
          }

          // if diagonal (/) => set player line
          if (collect && player==0) {
            player0Line.removeAllElements();
            player0Line.addElement(new Integer(x*cols+y));
          }
          else if (collect && player==1) {
            player1Line.removeAllElements();
            player1Line.addElement(new Integer(x*cols+y));
          }
          uSum = 1;
          // check all diagonal lines (/) upper right
          tmpX = x-1;
          tmpY = y+1;
          while (tmpX>=0 && tmpY<cols) {
            if (board[tmpX][tmpY]!=player) break;
            if (collect && player==0) player0Line.addElement(new Integer(tmpX*cols+tmpY));
            else if (collect && player==1) player1Line.addElement(new Integer(tmpX*cols+tmpY));
            uSum++;
            tmpX--;
            tmpY++;
          }
          // check all diagonal lines (/) lower left
          tmpX = x+1;
          tmpY = y-1;
          while (tmpX<rows && tmpY>=0) {
            if (board[tmpX][tmpY]!=player) break;
            if (collect && player==0) player0Line.addElement(new Integer(tmpX*cols+tmpY));
            else if (collect && player==1) player1Line.addElement(new Integer(tmpX*cols+tmpY));
            uSum++;
            tmpX++;
            tmpY--;
          }
          if (uSum>=checkLength) {
            lastRow = x; lastCol = y;
            return true;
          }
        }
    // No cell qualified; lastRow and lastCol keep whatever they held before the call.
    return false;
  } // END METHOD findLine(int,int,boolean)
  
  /**
   * Any -1 cell means the board is not full.
   */
  private boolean isBoardFull() {
    // check if board is full
    for(int x=0; x<rows; x++)
      for(int y=0; y<cols; y++)
        if(board[x][y]==-1)
          return false;
    return true;
  } // END METHOD isBoardFull()
  
  public void paint(Graphics g) {
    int sInset = 0;
    // The first call only creates the buffer, as createImage needs the component to be displayed;
    // the next repaint from run draws the actual content.
    if (offscreenGraphics == null) {
      offscreenImage = createImage(appWidth, appHeight);
      offscreenGraphics = offscreenImage.getGraphics();
      return;
    }

    // 0) Unregistered flash screen
    if(secondsLeft>0) {
      offscreenGraphics.setColor(Color.black);
      offscreenGraphics.fillRect(0,0,appWidth,appHeight);
      offscreenGraphics.setColor(Color.white);
      String messages[] = {
        "\"ConnectN\"",
        "by",
        "www.appletstudio.example",
        "Click to register: " + secondsLeft
      };
      // Lines are spaced 16 pixels after the title, 20 before the yellow last line and 13
      // otherwise, starting 30 pixels above the vertical middle.
      int ycoord = appHeight/2-30;
      for(int i=0; i<messages.length; i++) {
        if(i==0)
          offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,14));
        else
          offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,11));
        offscreenGraphics.drawString(
            messages[i],
            (int)((appWidth-offscreenGraphics.getFontMetrics().stringWidth(messages[i]))/2),
            ycoord);
        if(i==0) ycoord += 16;
        else if(i==2) {
          offscreenGraphics.setColor(Color.yellow);
          ycoord += 20;
        }
        else ycoord += 13;
      }
      g.drawImage(offscreenImage, 0, 0, this);
      return;
    }

    // 1) draw background image (panel color when it failed to load)
    if(backgroundImage != null && backgroundImage.getWidth(this) > 0 && backgroundImage.getHeight(this) > 0)
      for(int y=0; y < appHeight-sInset-1; y+=backgroundImage.getHeight(this))
        for(int x=0; x < appWidth-1; x+= backgroundImage.getWidth(this))
          offscreenGraphics.drawImage(backgroundImage, x, y, this);
    else {
      // Used when there is no background image or its size is not yet known.
      offscreenGraphics.setColor(panelBackground);
      offscreenGraphics.fillRect(0,0,appWidth,appHeight-sInset);
    }
    // 2) Draw menu buttons
    offscreenGraphics.setColor(buttonForeground);
    offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,11));
    // Each button gets a rounded fill, its optional image, an outline when hovered (red) or
    // imageless, and a centered label whose baseline sits 5 pixels below the button's middle.
    for(int i=0; i<3;i++) {
      offscreenGraphics.setColor(buttonBackground);
      offscreenGraphics.fillRoundRect(buttonBounds[i].x, buttonBounds[i].y, buttonBounds[i].width, buttonBounds[i].height, 10, 10);
      if(buttonImages[i] != null) 
        offscreenGraphics.drawImage(buttonImages[i],buttonBounds[i].x, buttonBounds[i].y, this);
      if(i==hoveredButton) offscreenGraphics.setColor(Color.red);
      else offscreenGraphics.setColor(buttonForeground);
      if(i==hoveredButton || buttonImages[i]==null)
        offscreenGraphics.drawRoundRect(buttonBounds[i].x, buttonBounds[i].y, buttonBounds[i].width, buttonBounds[i].height, 10, 10);
      offscreenGraphics.drawString(buttonTexts[i], buttonBounds[i].x+(buttonBounds[i].width-offscreenGraphics.getFontMetrics().stringWidth(buttonTexts[i]))/2, buttonBounds[i].y+buttonBounds[i].height/2+5);
    }
    // 3) draw game elements or game rules
    if(!showingRules) {
      // 3.1) Draw title image
      if(titleImage!=null)
        offscreenGraphics.drawImage(titleImage,titleX,titleY,this);
      // 3.2) draw player/enemy figures into grid
      for (int x=0; x<rows; x++)
        for (int y=0; y<cols; y++) {
          // Cell (row x, col y) starts at boardX+y*cellWidth, boardY+x*cellHeight, and the stone
          // image is centered within it.
          int curX = boardX+y*cellWidth;
          int curY = boardY+x*cellHeight;
          if (board[x][y]==0)
            offscreenGraphics.drawImage(player0Image,
                curX+(cellWidth-player0Image.getWidth(this))/2,
                curY+(cellHeight-player0Image.getHeight(this))/2,this);
          else if (board[x][y]==1)
            offscreenGraphics.drawImage(player1Image,
                curX+(cellWidth-player1Image.getWidth(this))/2,
                curY+(cellHeight-player1Image.getHeight(this))/2,this);
        }
      // 3.3) check each game state and set the end game in case of end-of-the-game condition
      if (findLine(0, winLength, true)) {
        // A human line is checked first, so it takes precedence over a computer line, and a full
        // board counts as a tie only without either; these calls also fill the line vectors used
        // for the strike-through below.
        gameEnded = true;
        firstPlayerWon = true;
        resultText = winText;
      }
      else if (findLine(1, winLength, true)) {
        gameEnded = true;
        firstPlayerWon = false;
        resultText = loseText;
      }
      else if (isBoardFull()) {
        gameEnded = true;
        firstPlayerWon = false;
        resultText = tieText;
      }
      else {
        // Without an end condition all result state is cleared, which is how a reset board shows
        // as a running game again.
        gameEnded = false;
        firstPlayerWon = false;
        resultText = "";
      }
      
      // 3.4) draw horizontal and vertical grid lines
      offscreenGraphics.setColor(panelForeground);
      // rows+1 horizontal and cols+1 vertical lines frame every cell.
      for (int i=0; i<=rows; i++)
        offscreenGraphics.drawLine(boardX,boardY+i*cellHeight,boardX+boardPixelWidth-1,
                                   boardY+i*cellHeight);
      for (int i=0; i<=cols; i++)
        offscreenGraphics.drawLine(boardX+i*cellWidth,boardY,boardX+i*cellWidth,
                                   boardY+boardPixelHeight-1);
      // 3.5) if the game is over => strikethrough winning line and 
      // overwrite with the result
      if (gameEnded) {
        // The game-over sound plays on the first paint that sees the end, not on every repaint.
        if (overSoundPending) {
          overSound.play();
          overSoundPending = false;
        }
        // For a win or loss, each cell of the winner's recorded line is filled with crossColor and
        // its stone redrawn on top.
        if (resultText!=tieText) {
          offscreenGraphics.setColor(crossColor);
          if (firstPlayerWon) {
            for (int i=0; i<player0Line.size(); i++) {
              int lCell = ((Integer)player0Line.elementAt(i)).intValue();
              int lCol, lRow;
              // A cell index splits as col = idx % cols and row = idx / cols, e.g. with 7 cols
              // index 17 is row 2, col 3; the 1-pixel inset keeps the grid lines visible.
              offscreenGraphics.fillRect(boardX+(lCol=(lCell%cols))*cellWidth+1, 
                boardY+(lRow=(lCell/cols))*cellHeight+1, cellWidth-1, cellHeight-1);
              offscreenGraphics.drawImage(player0Image, 
                boardX+lCol*cellWidth+1+(cellWidth-player0Image.getWidth(this))/2, 
                boardY+lRow*cellHeight+1+(cellHeight-player0Image.getHeight(this))/2, this);
            }
          }
          else {
            for (int i=0; i<player1Line.size(); i++) {
              int lCell = ((Integer)player1Line.elementAt(i)).intValue();
              int lCol, lRow;
              offscreenGraphics.fillRect(boardX+(lCol=(lCell%cols))*cellWidth+1, 
                boardY+(lRow=(lCell/cols))*cellHeight+1, cellWidth-1, cellHeight-1);
              offscreenGraphics.drawImage(player1Image, 
                boardX+lCol*cellWidth+1+(cellWidth-player1Image.getWidth(this))/2, 
                boardY+lRow*cellHeight+1+(cellHeight-player1Image.getHeight(this))/2, this);
            }
          }
        }
        offscreenGraphics.setFont(new Font("Helvetica",Font.PLAIN,20));
        // The message is centered horizontally with its baseline at the vertical middle; four blue
        // copies offset by one pixel form an outline under the white text.
        int x = (appWidth-offscreenGraphics.getFontMetrics().stringWidth(resultText))/2;
        int y = appHeight/2;
        offscreenGraphics.setColor(Color.blue);
        offscreenGraphics.drawString(resultText,x,y-1);
        offscreenGraphics.drawString(resultText,x,y+1);
        offscreenGraphics.drawString(resultText,x-1,y);
        offscreenGraphics.drawString(resultText,x+1,y);
        offscreenGraphics.setColor(Color.white);
        offscreenGraphics.drawString(resultText,x,y);
      }
    }
    else { // draw magic number explanation
      // The rules view draws four lines of winLength stones crossing at a common center, placed so
      // that winLength+1 image widths (the row plus room for the "= N" label) are centered in the
      // board area.
      int x = (boardPixelWidth-(winLength+1)*player0Image.getWidth(this))/2;
      int y = (boardPixelHeight-player0Image.getHeight(this))/2;
      int cx = x;
      offscreenGraphics.setColor(crossColor);
      // horizontal line
      for(int i=0; i<winLength; i++, cx+=player0Image.getWidth(this))
        offscreenGraphics.drawImage(player0Image, boardX+cx, boardY+y, this);
      offscreenGraphics.drawLine(boardX+x,boardY+y+player0Image.getHeight(this)/2,
                 boardX+x+winLength*player0Image.getHeight(this),boardY+y+player0Image.getHeight(this)/2);
      // vertical line (|)
      cx = x+(winLength/2)*player0Image.getWidth(this);
      int cy = y-winLength/2*player0Image.getHeight(this);
      for(int i=0; i<winLength; i++, cy+=player0Image.getHeight(this))
        if(i!=winLength/2) offscreenGraphics.drawImage(player0Image, boardX+cx, boardY+cy, this);
      offscreenGraphics.drawLine(boardX+x+(int)(winLength/2.0f*player0Image.getWidth(this)),
                 boardY+y-winLength/2*player0Image.getHeight(this),
                 boardX+x+(int)(winLength/2.0f*player0Image.getWidth(this)),
                 boardY+y+((winLength-1)/2+1)*player0Image.getHeight(this));
      // diagonal line (/)
      cx = x+(winLength-1)*player0Image.getWidth(this);
      cy = y-winLength/2*player0Image.getHeight(this);
      for(int i=0; i<winLength; i++, cy+=player0Image.getHeight(this), cx-=player0Image.getWidth(this))
        if(i!=winLength/2) offscreenGraphics.drawImage(player0Image, boardX+cx, boardY+cy, this);
      offscreenGraphics.drawLine(boardX+x+winLength*player0Image.getWidth(this),
                 boardY+y-winLength/2*player0Image.getHeight(this),
                 boardX+x,
                 boardY+y+((winLength-1)/2+1)*player0Image.getHeight(this));
      // diagonal line (\)
      cx = x+(winLength-1)*player0Image.getWidth(this);
      cy = y+winLength/2*player0Image.getHeight(this);
      for(int i=0; i<winLength; i++, cy-=player0Image.getHeight(this), cx-=player0Image.getWidth(this))
        if(i!=winLength/2) offscreenGraphics.drawImage(player0Image, boardX+cx, boardY+cy, this);
      offscreenGraphics.drawLine(boardX+x+winLength*player0Image.getWidth(this),
                 boardY+y+((winLength-1)/2+1)*player0Image.getHeight(this),
                 boardX+x,
                 boardY+y-winLength/2*player0Image.getHeight(this));
      // draw equal sign and magic number
      offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,25));
      // The "= N" label sits to the right of the horizontal row, vertically at its middle.
      offscreenGraphics.drawString(" = " + winLength, 
                 boardX+x+winLength*player0Image.getHeight(this)+5,
                 boardY+y+player0Image.getHeight(this)/2); 
    }
    
    // draw copyright notice
    if(! registered && hovering) {
      offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,11));
      String message = "ConnectN (C) appletstudio.example 2008";
      int x = appWidth - offscreenGraphics.getFontMetrics().stringWidth(message)-2-2;
      int y = offscreenGraphics.getFontMetrics().getHeight()-4;
      offscreenGraphics.setColor(Color.blue);
      offscreenGraphics.drawString(message,x,y-1);
      offscreenGraphics.drawString(message,x,y+1);
      offscreenGraphics.drawString(message,x-1,y);
      offscreenGraphics.drawString(message,x+1,y);
      offscreenGraphics.setColor(Color.cyan);
      offscreenGraphics.drawString(message,x,y);
    }
    // finalize
    g.drawImage(offscreenImage, 0, 0, this);
  } // END EMBEDDED method paint(Graphics)
  
  public boolean mouseDown(Event e, int x, int y) {
    // During the reminder, a click opens the reminder page in a new window and sets nagClicked,
    // which stops run from opening it again; the game itself is left untouched.
    if(secondsLeft > 0) {
      try {
        URL loc = new URL(getDocumentBase(), "http://www.appletstudio.example/cgi-bin/unregistered.cgi?p=ConnectN");
        getAppletContext().showDocument(loc, "_blank");
      }
      catch (Exception ex) { ex.printStackTrace(); }
      nagClicked = true;
      return true;
    }
    // 1) Evaluate touch button
    if(hoveredButton >= 0)
      switch(hoveredButton) {
        // New Game empties the board and re-arms the game-over sound; linkPending is not touched.
        case 0: // NEW GAME
          gameEnded = false;
          resetBoard(-1);
          showingRules = false;
          overSoundPending=true;
          break;
        // Continue only leaves the rules view; the board is unchanged.
        case 1: // CONTINUE
          showingRules = false;
          break;
        // Setting showingRules stops the board hit test below and switches paint to the rules
        // view.
        case 2: // RULES
          gameEnded = false;
          showingRules = true;
          break;
      }
    // 2) Evaluate touch board
    int cellIdx = 0;
    int cellCol = 0;
    int cellRow = 0;
    int curX = 0;
    int curY = 0;
    // Tests each cell in row-major order; nothing happens once the game has ended or the rules are
    // shown, and gameEnded here reflects the last paint.
    while (cellIdx < cellCount && !gameEnded && !showingRules) {
      cellCol = cellIdx%cols;
      cellRow = cellIdx/cols;
      curX = boardX+cellCol*cellWidth;
      curY = boardY+cellRow*cellHeight;
      if (x>=curX && x<curX+cellWidth && y>=curY && y<curY+cellHeight) { // hit
        // A click on an occupied cell plays the error sound and makes no move.
        if (board[cellRow][cellCol] == -1) { // empty cell, set own stone here
          board[cellRow][cellCol] = 0;
          moveSound.play();
          repaint();
          // Reset so that lastRow < 0 below means no line-based move was found.
          lastCol = -1; lastRow = -1;
          // From winLength down to 2, the computer first looks for an empty cell giving itself a
          // run of that length, then for one giving the human that length, and takes the first
          // found; e.g. with winLength 4 and three human stones in a row with an open end, the
          // block happens at length 4.
          int runLength = winLength;
          // computer move: complete or block the longest possible line
          while(!gameEnded && runLength>1) {
            if(findLine(1,runLength,false)) {
              board[lastRow][lastCol] = 1;
              break;
            }
            else if(findLine(0,runLength,false)) {
              board[lastRow][lastCol] = 1;
              break;
            }
            runLength--;
          }
          // Without a line-based move, the computer takes the empty cell with the smallest row
          // plus column distance to the center; the strict comparison keeps the first such cell in
          // row-major order, and if none is empty no move is made.
          if(!gameEnded && lastRow<0) {
            // otherwise take the free cell nearest to the board center
            int centerRow = rows/2;
            int centerCol = cols/2;
            int bestDistance = rows+cols, distance;
            for(int cx, cy=0; cy<rows; cy++)
              for(cx=0; cx<cols; cx++)
                if(board[cy][cx] == -1 && (bestDistance>(distance=Math.abs(cy-centerRow)+Math.abs(cx-centerCol)))) {
                  bestDistance = distance;
                  lastRow = cy;
                  lastCol = cx;
                }
            if(lastRow >= 0)
              board[lastRow][lastCol] = 1;
          }
        } else {
          errorSound.play();
        }
        break;
      }
      cellIdx++;
    }
    // The following paint evaluates the new position and decides whether the game has ended.
    repaint();
    return true;
  } // END EMBEDDED method mouseDown(Event,int,int)
  
  /**
   * Leaving the applet hides the notice and clears the button highlight, so a later click without
   * a move over a button does nothing.
   */
  public boolean mouseExit(Event e, int x, int y) {
    hovering = false;
    if(!registered)
      showStatus("ConnectN (C) appletstudio.example 2008");
    else
      showStatus("");
    repaint();
    hoveredButton = -1;
    return true;
  } // END EMBEDDED method mouseExit(Event,int,int)
  
  /**
   * Records the first button containing the pointer, or -1; mouseDown relies on this value when a
   * click arrives.
   */
  public boolean mouseMove(Event e, int x, int y) {
    hovering = true;
    if(!registered)
      showStatus("ConnectN (C) appletstudio.example 2008");
    else
      showStatus("");
    hoveredButton = -1;
    for(int i=0; i<3;i++)
      if(buttonBounds[i].inside(x,y)) {
        hoveredButton = i;
        break;
      }
    repaint();
    return true;
  } // END EMBEDDED method mouseMove(Event,int,int)
} // END APPLET ConnectN
