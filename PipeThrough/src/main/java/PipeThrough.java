import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class PipeThrough extends Applet implements Runnable {

  private     String version = "PipeThrough (version: 2007.12.12 by www.gamesmith.example)";
  private     Image bgImage = null;                   // Background image
  private     Thread thread = null;                   // Drawing thread
  private     int    width, height;                   // Size of applet
  private     int    gridWidth, gridHeight;           // Grid size
  private     Color  panelBackground;                 // Panel background
  private     Color  panelForeground;                 // Panel foreground
  private     Color  gridColor;                       // Color of grid lines
  private     int    rows = 4, cols = 4;              // Rows and columns
  private     String bgImageName;                     // Name of background image
  private     String titleImageName = null;           // Name of title image
  private     int    gameOver = 0;                    // Set when game is over
  private     String linkUrl = "";                    // URL to jump to
  private     String linkTarget = "";                 // Target HTML window
  private     Image  bufferImage = null;              // Buffer image for flicker-free animation.
  private     Graphics bufferGraphics = null;         // Buffer graphics for flicker-free animation.
  private     boolean mouseInside = false;            // True if mouse cursor is inside
  private     Image titleImage = null;                // Title image
  private     int    cellWidth, cellHeight;           // Size of each cell with grid line
  private     int    cellCount;                       // Number of cells in grid
  private     int    [][]grid = null;                 // The grid
  private     int    gameX = 0, gameY = 0;            // Position of game
  private     int    titleX = 0, titleY = 0;          // Title position
  private     int    randomTypes = 6;                 // Number of random cell types
  private     int    imageCount = randomTypes + 2;    // Number of tile images to use
  private     String[]tileFileNames;                  // Filename of tile images
  private     Image []tileImages;                     // Tile images
  private     int    selRow = -1, selCol = -1;        // Row and column being dragged
  private     int    selX = -1, selY = -1;            // Position of cell being dragged
  private     int    startCol = -1, startRow = -1;    // Starting head's row and column
  private     int    endCol = -1, endRow = -1;        // Ending tail's row and column
  private     int    levelX = 0, levelY = 0;          // Position of level drawing
  private     int    registerCountdown = 0;           // Used to prompt for registration
  private     MediaTracker tracker = null;            // Used to load images
  private     int    showLoading = 1;                 // Show loading images?
  private     Font   overFont;                        // Font for drawing game over text
  private     Color  overColor;                       // Color for drawing game over text
  private     int    overFontSize = 12;               // Size of font for game over messages
  private     boolean imagesLoaded = false;           // True if images and resources loaded
  private     boolean registered = false;             // True if correct registration code
  private     boolean registerClicked = false;        // True if unregistered message clicked
  private     int    dirDx = 0, dirDy = 0;            // dx and dy by next segment
  private     int    levelNumber = 1;                 // Number of current level
  private     int    maxLevels = 3;                   // Number of levels
  private     String overText = "Game Over!";         // Text to draw when game is over

  /**
   * Each row holds six ints: previous pipe type, this cell's type, the column and row step that
   * led into this cell, and the dx and dy to the next cell. The lookup in mouseUp stops at the
   * first row whose first value exceeds the previous type, so rows must stay grouped in ascending
   * order of that column. Within a group, the first matching row wins.
   */
  private int[] pipeTable = {
    // Table to determine how the pipe connects. Entries are sorted by the first column.
    // prevType  type  colStep  rowStep  dx  dy
    0, 0, 1, 0, 1, 0,
    0, 3, 1, 0, 0, -1,
    0, 4, 1, 0, 0, 1,
    0, 0, -1, 0, -1, 0,
    0, 2, -1, 0, 0, -1,
    0, 5, -1, 0, 0, 1,

    1, 1, 0, -1, 0, -1,
    1, 4, 0, -1, -1, 0,
    1, 5, 0, -1, 1, 0,
    1, 1, 0, 1, 0, 1,
    1, 2, 0, 1, 1, 0,
    1, 3, 0, 1, -1, 0,

    2, 0, 1, 0, 1, 0,
    2, 3, 1, 0, 0, -1,
    2, 4, 1, 0, 0, 1,
    2, 1, 0, -1, 0, -1,
    2, 4, 0, -1, -1, 0,
    2, 5, 0, -1, 1, 0,

    3, 1, 0, -1, 0, -1,
    3, 4, 0, -1, -1, 0,
    3, 5, 0, -1, 1, 0,
    3, 0, -1, 0, -1, 0,
    3, 2, -1, 0, 0, -1,
    3, 5, -1, 0, 0, 1,

    4, 0, -1, 0, -1, 0,
    4, 2, -1, 0, 0, -1,
    4, 5, -1, 0, 0, 1,
    4, 1, 0, 1, 0, 1,
    4, 2, 0, 1, 1, 0,
    4, 3, 0, 1, -1, 0,

    5, 0, 1, 0, 1, 0,
    5, 3, 1, 0, 0, -1,
    5, 4, 1, 0, 0, 1,
    5, 1, 0, 1, 0, 1,
    5, 2, 0, 1, 1, 0,
    5, 3, 0, 1, -1, 0
  };


  public void init() {
    super.init();  // Call super method
    width = size().width;  // Get size of applet
    height = size().height;
    // Check registration
    String regCode = "";
    String regStrR = getParameter("regcode").trim();
    String host = getDocumentBase().getHost().toUpperCase();
    if (regCode.length() > 5 && regCode.compareTo(regStrR) == 0) {
      registered = true;
    } else if (checksum(host, 12) == 230) {
      registered = true;
    } else if (regStrR.length() == 24) { 
      String res5 = deriveCode(regStrR, "PipeThrough",  0);
      String res6 = deriveCode(regStrR, "PipeThrough",  (new Integer(res5.substring(10,12))).intValue());
      regStrR = res6.substring(0,10)+res5.substring(10,12)+res6.substring(12,24); 
      int sum = 0; 
      int rand = (new Integer(regStrR.substring(0,2))).intValue(); 
      int good = (new Integer(regStrR.substring(2,5))).intValue(); 
      int not = (new Integer(regStrR.substring(5,7))).intValue(); 
      int goodChecksum = (new Integer(regStrR.substring(7,10))).intValue(); 
      int soAreYou  = (new Integer(regStrR.substring(12,20))).intValue(); 
      int newChecksum = (new Integer(regStrR.substring(20,24))).intValue(); 
      if (host.length()>0) sum = checksum(host, rand);  else newChecksum = 7777; 
      if (219==goodChecksum && newChecksum == 
         ((goodChecksum*sum+7777)%10000)) registered = true; 
    } 
    System.out.println("progver: " + version); 
    System.out.println("proginfo: " + host + " " + regStrR); 
    bgImageName = getParameter("bgimage");  // Get parameters
    titleImageName = getParameter("titleimage");
    // Each parseIntList result is indexed directly, so a parameter with too few numbers throws
    // here.
    int[] off = parseIntList(getParameter("titlepos"));  titleX = off[0];  titleY = off[1]; 
    maxLevels = Integer.parseInt(getParameter("nlevels"));
    // Files _s0 to _s7 map to grid values: 0 to 5 are pipes, 6 (randomTypes) is the head and 7 is
    // the tail.
    tileFileNames = new String[imageCount];
    for (int i=0; i<imageCount; i++) tileFileNames[i] = "PipeThrough_s" + i + ".gif"; 
    tileImages = new Image[imageCount];
    int[] tmpInt = parseIntList(getParameter("panelbg"));  // Get panel background color
    panelBackground = new Color(tmpInt[0], tmpInt[1], tmpInt[2]);
    tmpInt = parseIntList(getParameter("panelfg"));  // Get panel foreground color
    panelForeground = new Color(tmpInt[0], tmpInt[1], tmpInt[2]);
    gridWidth = Integer.parseInt(getParameter("gridwidth"));  // Grid size
    gridHeight = Integer.parseInt(getParameter("gridheight"));
    tmpInt = parseIntList(getParameter("gridcolor"));  // Get grid color
    gridColor = new Color(tmpInt[0], tmpInt[1], tmpInt[2]);
    tmpInt = parseIntList(getParameter("gamepos"));  // Get position of game
    gameX = tmpInt[0];
    gameY = tmpInt[1];
    tmpInt = parseIntList(getParameter("levelpos"));  // Get position of level drawing
    levelX = tmpInt[0];
    levelY = tmpInt[1];
    // Parse link URL and target. Separated by vertical bar (|)
    String[] tmpString = parseStringList(getParameter("overlink").trim());
    linkUrl = tmpString[0];
    linkTarget = tmpString[1];
    // Parse game over message and font properties. Separated by vertical bar (|)
    tmpString = parseStringList(getParameter("overtext").trim());  // Initialize overText
    overText = tmpString[0].trim();
    overFontSize = Integer.parseInt(tmpString[3]);
    overFont = new Font(tmpString[1], Integer.parseInt(tmpString[2]), overFontSize);
    tmpInt = parseIntList(tmpString[4]);
    overColor = new Color(tmpInt[0], tmpInt[1], tmpInt[2]);
    // Number of rows and columns
    rows = Integer.parseInt(getParameter("row"));
    cols = Integer.parseInt(getParameter("col"));    
    grid = new int[rows][cols];
    loadLevel();
    // Set misc other things
    cellCount = rows * cols;
    cellWidth = gridWidth;
    cellHeight = gridHeight;
    setBackground(panelBackground);
    setForeground(panelForeground);
    resize(width, height);  // Make sure that size of applet is correct
  }


  public void start() {  // When applet starts
    if (thread == null) {  // Make sure we only start once
      thread = new Thread(this);
      thread.start();
    }
  }


  public void stop() {  // When applet pauses
    if ((thread != null) && (thread.isAlive())) {
      thread.stop();  // Stop thread
    }
    // Clearing thread also ends the run loop and lets start() create a new thread.
    thread = null;
  }


  public void run() {  // The main thread
    if (!imagesLoaded) {                    // Load images and resources
      Graphics g = getGraphics();
      tracker = new MediaTracker(this);
      // Each tile waits for its own load so the message names the file being fetched.
      for (int i=0; (i<imageCount); i++) {  // Load tile images
        if (showLoading == 1) {             // Display loading image
          g.setColor(Color.white);
          g.fillRect(0, 0, width, height);
          g.setColor(Color.black);
          g.drawString("Loading \"" + tileFileNames[i] + "\"...", 4, 29);
        }
        tileImages[i] = getImage(getDocumentBase(), tileFileNames[i]);
        tracker.addImage(tileImages[i], i);
        try { tracker.waitForAll(); } catch (InterruptedException e) { };
      }
      if (bgImageName.equalsIgnoreCase("none")) {  // Load background image
        bgImage = null;
      } else {
        if (showLoading == 1) {                        // Show loading images?
          g.setColor(Color.white);
          g.fillRect(0, 0, width, height);
          g.setColor(Color.black);
          g.drawString("Loading \"" + bgImageName + "\"...", 4, 29);
        }
        bgImage = getImage(getDocumentBase(), bgImageName);
        tracker.addImage(bgImage, 0);
        try { tracker.waitForAll(); } catch (InterruptedException e) { };
      }
      if (titleImageName == null) {                         // Load title image
        titleImage = null;
      } else {
        if (showLoading == 1) {                      // Show loading images?
          g.setColor(Color.white);
          g.fillRect(0, 0, width, height);
          g.setColor(Color.black);
          g.drawString("Loading \"" + titleImageName + "\"...", 4, 29);
        }
        titleImage = getImage(getDocumentBase(), titleImageName);
        tracker.addImage(titleImage, 1);
        try { tracker.waitForAll(); } catch (InterruptedException e) { };
      }
      resize(width, height);  // Make sure that size of applet is correct
      repaint();
      imagesLoaded = true;    // Indicate that images and resources are all set.
    }
    System.gc();  // Run garbage collector
    Graphics g = getGraphics();
    int gcCount = 0;  // GC counter
    // The loop ends when stop() clears thread or a new thread replaces it.
    while (Thread.currentThread() == thread) {  // Main loop of thread
      if (gcCount++ > 1000) {  // Run GC after every certain number of iterations
        gcCount = 0;
        System.gc();
      }
      paint(g);
      try { Thread.sleep(500); } catch (InterruptedException e) { };
      // Check to see if game is over and you need to follow a link
      if ((gameOver > 0) && (!linkUrl.equalsIgnoreCase("none"))) {
        try {
          URL url = new URL(getDocumentBase(), linkUrl);
          getAppletContext().showDocument(url, linkTarget);
        } catch (Exception e) {
          e.printStackTrace(); 
        }
        gameOver = 0;
      }
      if (!registered) {  // If not registered, flash registration message once every 10 minutes
        Date d = new Date(); 
        // The prompt shows only in the first 20 seconds of every tenth minute. At second 5, the
        // countdown is 20 - 5 = 15.
        if (!((d.getMinutes()%10==0) && d.getSeconds()<=20)) { registerCountdown = 0;  continue; } 
        registerCountdown = 20 - d.getSeconds(); 
        // registerClicked is never cleared, so after one click this page is not opened again in
        // the session.
        if (registerCountdown < 3 && !registerClicked) { 
          try { 
            URL url = new URL(getDocumentBase(), "http:/" + "/www.gamesmith.example/cgi-bin/" +
               "unregistered.cgi?p=PipeThrough"); 
            getAppletContext().showDocument(url); 
          } catch (Exception e) { e.printStackTrace(); }
        } 
      } 
    }  // while Thread.currentThread() == thread...
  }  // Thread run()


  /**
   * Splits on spaces; a token that is not an integer throws NumberFormatException. An empty string
   * gives an empty array.
   */
  private static int[] parseIntList(String str) {  // Helper to parse multiple integers in one string
    StringTokenizer token = new StringTokenizer(str, " ");
    int[] ints = new int[token.countTokens()];
    for (int i=0; i<ints.length; i++) ints[i] = Integer.parseInt(token.nextToken());
    return ints;
  }


  /**
   * StringTokenizer merges adjacent bars, so an empty field is dropped and later fields shift
   * left.
   */
  private static String[] parseStringList(String str) {  // Helper to parse multiple strings
    StringTokenizer token = new StringTokenizer(str, "|");
    String[] strs = new String[token.countTokens()];
    for (int i=0; i<strs.length; i++) strs[i] = token.nextToken();
    return strs;
  }


  /**
   * Skips the default clear, since paint covers the whole buffer before copying it.
   */
  public void update(Graphics g) {  // Update
    paint(g);
  }


  public Dimension preferredSize() {  // Get preferred size
    return new Dimension(width, height);
  }


  private void loadLevel() {  // Load a level
    String name, str = "";
    DataInputStream file = null;
    // The parameter "level" plus the level number names the pattern file.
    name = "level" + levelNumber;
    str = getParameter(name).trim();
    name = str;
    showStatus("Reading pattern file " + str + "...");
    try {
      // Now read the data file for the pattern
      URL url = str.toUpperCase().startsWith("HTTP")? new URL(str) : new URL(getDocumentBase(), str);
      file = new DataInputStream(url.openStream());
      for (int r=0; r<rows; r++) {  // For each row of file
        // The file needs at least rows lines, each at least cols characters long. A short file or
        // line throws, and the handler below exits.
        str = file.readLine().trim();
        for (int c=0; c<cols; c++) {  // For each col of file
          // '0' or '1' gives a random straight piece (0 or 1), and '2' to '5' give a random bend
          // (2 to 5). '?' gives any of types 0 to 5.
          if ((str.charAt(c) >= '0') && (str.charAt(c) <= '1')) {
            grid[r][c] = (int)(Math.random()*2);  // Make it random
          } else if ( (str.charAt(c) >= '2') && (str.charAt(c) <= '5') ) {
            grid[r][c] = (int)(Math.random()*4)+2;  // Make it random
          } else if ( str.charAt(c) == 's' || str.charAt(c) == 'S') {
            // If a file has several heads or tails, the last one read sets the position.
            grid[r][c] = randomTypes;               // Starting piece
            startRow = r;
            startCol = c;
          } else if ( str.charAt(c) == 'e' || str.charAt(c) == 'E') {
            grid[r][c] = randomTypes + 1;           // Ending piece
            endRow = r;
            endCol = c;
          } else if (str.charAt(c) == '?') {
            grid[r][c] = (int)(Math.random()*randomTypes);  // Make it random
          } else {
            grid[r][c] = -1;                        // Set it empty   
          }
        } // for c...
      }  // for r...
      file.close();
    } catch (Exception e) {
      showStatus("[Error]: Exception: " + e + " File = " + name);  
      stop();
      System.exit(-1);
    };
    if (startCol < 0 || startRow < 0 || endCol < 0 || endRow < 0) {
      System.out.println("[Error]: Can't find head or tail");      
      showStatus("[Error]: Can't find head or tail");      
    } else showStatus("");
  }



  public void paint(Graphics g) {  // Paint the image
    // The first call only creates the buffer and draws nothing; the run loop paints again within
    // 500 ms.
    if (bufferGraphics == null) {
      bufferImage = createImage(width, height);
      bufferGraphics = bufferImage.getGraphics();
      return;
    }
    if (! imagesLoaded) return;
    // If not registered yet, alert user.
    if (registerCountdown > 0) {  // Show registration prompt
      bufferGraphics.setColor(Color.blue);
      bufferGraphics.fillRect(0, 0, width, height);
      bufferGraphics.setColor(Color.white);
      String[] lines = {"\"PipeThrough\"", "by", "www.gamesmith.example", "Click to register: " + registerCountdown};
      int lineX, lineY=height/2 - 30;
      for (int i=0; i<lines.length; i++) {
        if (i==0) bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
        else bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        lineX = (width - bufferGraphics.getFontMetrics().stringWidth(lines[i]))/2;
        bufferGraphics.drawString(lines[i], lineX, lineY);
        if (i==0) lineY += 16;
        else if (i==2) { bufferGraphics.setColor(Color.yellow);  lineY += 20; }
        else lineY += 13;
      }
      g.drawImage(bufferImage, 0, 0, this);
      return;
    }
    if (bgImage != null && bgImage.getWidth(this) > 0 && bgImage.getHeight(this) > 0) {
      // Tiles the background image by its own size until the applet is covered; one that failed
      // to load has no size, and the panel colour is used instead.
      for (int y=0; y<height-1; y+=bgImage.getHeight(this)) {  // Draw background image
        for (int x=0; x<width-1; x+=bgImage.getWidth(this)) {
          bufferGraphics.drawImage(bgImage, x, y, this);
        }
      }
    } else {
      bufferGraphics.setColor(panelBackground);
      bufferGraphics.fillRect(0, 0, width, height);
    }
      
    int col, row, x, y;
    for (row=0; row<rows; row++) {
      for (col=0; col<cols; col++) {
        x = col * cellWidth + gameX;
        y = row * cellHeight + gameY;
        // The cell being dragged is skipped here and drawn last at selX, selY, above the grid
        // lines and title.
        // Read once: mouseUp on the event thread may load the next level meanwhile.
        int type = grid[row][col];
        if (type < 0 || (row == selRow && col == selCol)) continue;
        // Centers the tile in its cell; a 32-pixel image in a 40-pixel cell is inset by 4 pixels.
        bufferGraphics.drawImage(tileImages[type], 
          x + (cellWidth  - tileImages[type].getWidth(this))/2, 
          y + (cellHeight - tileImages[type].getHeight(this))/2, this);
      }
    }
    // Render grid lines
    bufferGraphics.setColor(gridColor);
    int beginX = gameX;
    int endX   = gameX + cols * gridWidth;
    int beginY = gameY;
    int endY   = gameY + rows * gridHeight;
    // rows + 1 horizontal and cols + 1 vertical lines close the outer border.
    for (int i=0; i<=rows; i++) {  // Horizontal lines
      bufferGraphics.drawLine(beginX, beginY, endX, beginY);
      beginY += gridHeight;
    }
    beginY = gameY;
    for (int i=0; i<=cols; i++) {  // Vertical lines
      bufferGraphics.drawLine(beginX, beginY, beginX, endY);
      beginX += gridWidth;
    }    
    // Render level
    bufferGraphics.setColor(panelForeground);
    bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
    bufferGraphics.drawString("Level: " + levelNumber, levelX, levelY+12);
    
    if (titleImage != null) bufferGraphics.drawImage(titleImage, titleX, titleY, this);
    // Render drag stuff; read once, as mouseUp on the event thread may clear the selection
    int dragRow = selRow, dragCol = selCol;
    if (dragRow >= 0 && dragCol >= 0 && grid[dragRow][dragCol] >= 0) {
      bufferGraphics.drawImage(
        tileImages[grid[dragRow][dragCol]], selX, selY, this);
    }
    
    if (gameOver > 0) { // Render game over left message
      bufferGraphics.setFont(overFont);
      String str = overText;
      y = height/2;
      int startX = (width - bufferGraphics.getFontMetrics().stringWidth(str))/2;
      // Draw some shadow
      bufferGraphics.setColor(Color.black);
      bufferGraphics.drawString(str, startX, y-1);
      bufferGraphics.drawString(str, startX, y+1);
      bufferGraphics.drawString(str, startX-1, y);
      bufferGraphics.drawString(str, startX+1, y);
      // Now draw the actual text
      bufferGraphics.setColor(overColor);
      bufferGraphics.drawString(str, startX, y);
    }

    if (!registered && mouseInside) { 
      bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
      String copyrightStr = "PipeThrough (C) gamesmith.example 2007"; 
      int xx = width - bufferGraphics.getFontMetrics().stringWidth(copyrightStr) -2 -2; 
      int yy = height -4; 
      bufferGraphics.setColor(Color.black);
      bufferGraphics.drawString(copyrightStr, xx, yy-1);
      bufferGraphics.drawString(copyrightStr, xx, yy+1);
      bufferGraphics.drawString(copyrightStr, xx-1, yy);
      bufferGraphics.drawString(copyrightStr, xx+1, yy);
      bufferGraphics.setColor(Color.white);
      bufferGraphics.drawString(copyrightStr, xx, yy);
    } 
    g.drawImage(bufferImage, 0, 0, this);
  }


  public boolean mouseDown(Event e, int x, int y) {  // When user clicks mouse
    if (registerCountdown > 0) {                    // Send a message 
      try { 
        URL url = new URL(getDocumentBase(), 
           "http:/" + "/www.gamesmith.example/cgi-bin/unregistered.cgi?p=PipeThrough"); 
        getAppletContext().showDocument(url, "_blank"); 
      } catch (Exception ex) { ex.printStackTrace(); } 
      registerClicked = true; 
      return true; 
    } 
    int col, row;
    selCol = -1;
    selRow = -1;
    // Find out which piece was clicked on
    for (int i=0; (i<cellCount && gameOver==0); i++) {
      // Determine grid location from cell number
      col = i % cols;
      row = i / cols;
      int cellX = col * cellWidth + gameX;
      int cellY = row * cellHeight + gameY;
      // The half-open ranges give a pixel on a shared border to only one cell.
      if ( x>=cellX && x<cellX+cellWidth  && 
           y>=cellY && y<cellY+cellHeight ) {
        selCol = col;
        selRow = row;
        selX = cellX;
        selY = cellY;
        break;
      }
    }
    repaint();
    return true;
  }


  public boolean mouseUp(Event e, int x, int y) {  // When user releases mouse
    if (selRow >= 0 && selCol >= 0) { // Rotate the selected piece
      switch (grid[selRow][selCol]) {
        case 2: case 3:
        // Types 2 to 5 turn in a cycle 2→3→4→5→2; for 5, 2 + (5-2+1)%4 = 2. Types 0 and 1 swap.
        // The head, the tail and empty cells match no case and are left unchanged.
        case 4: case 5: grid[selRow][selCol] = 2 + (grid[selRow][selCol]-2+1)%4;  break;
        case 0: case 1: grid[selRow][selCol] = 1 - grid[selRow][selCol];          break;
      }
      selCol = -1;
      selRow = -1;
    }

    // Follow the pipe from the head to see if it reaches the tail
    if (startCol >= 0 && startRow >= 0 && endCol >= 0 && endRow >= 0) {
      int prevCol = startCol;
      int prevRow = startRow;
      int prevType = 0;
      int row = prevRow;
      // The walk always starts one column right of the head, with previous type 0 and a step of
      // (1, 0). After that, each step uses the dirDx and dirDy found for the cell just left. It
      // ends at the grid edge, at an unmatched cell, or at the tail.
      for (int col = prevCol + 1; col >= 0 && row >= 0 && col < cols && row < rows; col += dirDx, row += dirDy) {
        // The tail is tested before its type is looked up, so reaching its cell from any side
        // counts.
        if (col == endCol && row == endRow) {  // Reached the tail
          // Past the last level, the level number stays at maxLevels and gameOver is set instead
          // of loading a level.
          if (++levelNumber > maxLevels) { 
            levelNumber = maxLevels;    
            gameOver = 1;  
            break;
          }
          loadLevel();
          break;
        }
        int pipeType = grid[row][col];
        int dRow = row - prevRow;
        int dCol = col - prevCol;
        boolean found = false;
        // These are cleared before the lookup, so a stale direction from an earlier cell is never
        // reused.
        dirDx = 0;
        dirDy = 0;
        // Look up where the pipe leads from this cell
        for (int i=0; i<pipeTable.length && pipeTable[i] <= prevType; i+=6) {
          if (pipeTable[i] == prevType && pipeTable[i+1] == pipeType &&
              pipeTable[i+2] == dCol && pipeTable[i+3] == dRow) {
            dirDx = pipeTable[i+4];
            dirDy = pipeTable[i+5];
            found = true;
            break;
          }
        }
        // Leaving before the loop increment keeps col and row on the cell that failed to connect.
        if (!found) break;  // Pipe does not connect here
        prevCol = col;
        prevRow = row;
        prevType = pipeType;
      }
    }
    repaint();
    return true;
  }



  /** Decodes a base-36 code, shifting each character by the matching
     character of id plus the given key */
  private static String deriveCode(String pw, String id, int key) {
    int idlen = 0;
    int offset = 0;
    int code = 0;
    int mod = 36;
    String newPw = "";
    idlen = id.length();
    pw = pw.toUpperCase();
    id = id.toUpperCase();

    // For each character of pw, finds the r at which (r + code + key) % 36 gives that character's
    // base-36 digit, then emits r as a base-36 digit. With id letter 'P' (code 25), key 0 and pw
    // character 'Z' (35), r = 10 gives 'A'.
    for (int i=0; i<pw.length(); i++) {
      if (id.charAt(offset) >= '0' && id.charAt(offset) <= '9')
        code = id.charAt(offset)-'0';
      else if (id.charAt(offset) >= 'A' && id.charAt(offset) <= 'Z')
        code = id.charAt(offset)-'A'+10;
      char c = pw.charAt(i);
      int r = 0;
      while (true) {
        int digit = (r + code + key) % mod;
        char ch;
        if (digit < 10)
           ch = (char)(digit + '0');
        else
           ch = (char)(digit + 'A' - 10);
        if (c == ch) break;
        r++;
      }
      if (r < 10) newPw += "" + r;
      else newPw += (char)(r+'A'-10);
      // The id is reused cyclically when pw is longer than it.
      offset = (offset + 1) % idlen;
    }
    return newPw;
  }


  /**
   * Sums the base-36 values of letters and digits, reading from the end of the string. Other
   * characters are skipped, and it stops after key counted characters. For "AB1" with key 2, it
   * reads '1' = 1 and 'B' = 11, so the sum is 12.
   */
  private static int checksum(String pw, int key) { 
    int sum=0; 
    for (int i=0,j=0, k=pw.length()-1; i<pw.length() && k>=0; k--) { 
      if (pw.charAt(k) >= 'A' && pw.charAt(k) <= 'Z') { 
        j++; 
        sum += pw.charAt(k) - 'A' +10; 
      } else if (pw.charAt(k) >= '0' && pw.charAt(k) <= '9') { 
        j++; 
        sum += pw.charAt(k) - '0' ; 
      } 
      if (j>=key) break; 
      i++; 
    } 
    return sum; 
  } 



  // MOUSE EVENTS


  public boolean mouseExit(Event e, int x, int y) {  // When mouse cursor exits applet
    mouseInside = false;
    if (!registered) showStatus("PipeThrough (C) gamesmith.example 2007");
    else showStatus("");
    repaint();
    return true;
  }  // mouseExit()


  public boolean mouseEnter(Event e, int x, int y) {  // When mouse cursor enters applet
    mouseInside = false;
    if (!registered) showStatus("PipeThrough (C) gamesmith.example 2007");
    else showStatus("");
    repaint();
    return true;
  }  // mouseEnter()


  public boolean mouseMove(Event e, int x, int y) {
    mouseInside = true;
    repaint();
    return true;  // Handled
  }

  

}
