/*
 * A falling-piece matching game runs as an applet: one piece at a time drops down a column of a
 * grid, the arrow keys shift its column, and a landed piece that lines up with two equal pieces
 * clears them and scores. init reads every setting from applet parameters and builds a translucent
 * backdrop image. start launches a thread whose run loads all images through a MediaTracker, then
 * loops calling paint, advancing the clock and opening the win or lose page. paint both draws a
 * frame into an offscreen buffer and advances the game one step, so speed depends on delay and
 * dropstep. Mouse and key handlers only change shared fields such as cursorCol, hoverButton,
 * gameState and startTime, which the next paint reads.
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

public class DropSmart extends Applet implements Runnable
{
  /**
   * Printed to standard output by init.
   */
  private String version = "DropSmart (version: 2007.04.20 by www.vendor.example)";
  /**
   * Piece images indexed by piece number 0 to picCount - 1; grid cells and currentPiece index into
   * this array, which has one slot more than picCount.
   */
  private Image[] images;
  private String bgImageName = "";
  private String titleImageName = "";
  private Image background = null;
  private Image titleImage = null;
  private int picCount = 0;
  private Thread thread = null;
  private int width;
  private int height;
  /**
   * Milliseconds run sleeps between frames.
   */
  private int delay = 200;
  private String[] picNames;
  private Color panelBg, panelFg, buttonBg, buttonFg;
  private int rows = 4, cols = 4;
  /**
   * grid[row][col] holds a piece index, or -1 for an empty cell; row 0 is the top row.
   */
  private int grid[][];
  /**
   * Row the falling piece is in, recomputed in paint as dropOffset / cellPixelHeight.
   */
  private int dropRow = 0;
  /**
   * Column of the falling piece; stays -1 until run or a new game picks a random column.
   */
  private int cursorCol = -1;
  private int currentPiece = 0;
  /**
   * Pixel distance of the falling piece below the top of the grid, kept in 0 to gridPixelHeight -
   * 1 by the modulo in paint.
   */
  private int dropOffset = 0;
  /**
   * Pixels the falling piece moves down on each frame.
   */
  private int dropStep = 1;
  private int cellWidth, cellHeight;
  private AudioClip connectedSound, moveSound;
  private String connectedFile, movedFile;
  private String winLink = "", winTarget = "", loseLink = "", loseTarget = "";
  /**
   * Time limit in seconds after init converts the minutes parameter.
   */
  private long maxTime = -1;
  private Image offscreen = null;
  private Graphics offscreenGraphics = null;
  private int hoverButton = -1;
  /**
   * Hit rectangle of the single new-game button; paint and mouseMove only use index 0.
   */
  private Rectangle[] buttonRects = new Rectangle[1];
  private String[] buttonLabels = { "New" };
  private boolean hovered = false;
  private int gridPixelWidth, gridPixelHeight;
  private int cellPixelWidth, cellPixelHeight;
  private int gameState = 0; // 0=running, 1=won, 2=lost, 3=won and winLink opened
  private String scoreText, winText, loseText, recordText;
  /**
   * Seconds left in the notice window while unregistered; above zero, paint shows only the notice
   * and mouseDown opens a page.
   */
  private int trialCountdown = 0;
  private int gridX = 0, gridY = 0;
  private String elapsedText = "00:00:00";
  private int timerX = 0, timerY = 0;
  /**
   * A startTime of 0 means the clock is stopped; only mouseDown starts it, and winning, losing or
   * the time limit stop it again.
   */
  private long startTime = 0L, currentTime = 0L, elapsedSeconds = 0L;
  private MediaTracker mediaTracker;
  /**
   * With value 1, run draws a loading message before each image.
   */
  private int loadingMode = 1;
  /**
   * Set once run has loaded every image; paint draws nothing until then, and stop clears it.
   */
  private boolean assetsLoaded = false;
  private int titleX = 0, titleY = 0;
  private Color gridLineColor = new Color(160, 160, 160);
  private Image gridImage = null;
  /**
   * Set by checkMatch and cleared before each round of checks for a landed piece.
   */
  private boolean matchFound = false;
  private int score = 0;
  private int bestScore = 0;
  /**
   * Score at which paint switches gameState to 1.
   */
  private int minScore = 100;
  private boolean registered = false;
  /**
   * Set by a click on the notice so that run no longer opens the page itself.
   */
  private boolean trialDismissed = false;

  public void init()
  {
    // The applet's own size fixes the offscreen buffer and window size used everywhere below.
    super.init();
    this.width = size().width;
    this.height = size().height;
    String presetCode = "";
    String regCode = getParameter("regcode").trim();
    // Upper-casing matters because checksum only counts A to Z and 0 to 9.
    String host = getDocumentBase().getHost().toUpperCase();
    int i = 0;

    // Any one of three branches sets registered; otherwise it stays false and the timed notice
    // appears in run.
    if ((presetCode.length() > 5) && (presetCode.compareTo(regCode) == 0))
    {
      this.registered = true;
    }
    else if (checksum(host, 12) == 230)
    {
      // checksum here sums the host's last 12 letters and digits.
      this.registered = true;
    }
    else if (regCode.length() == 24)
    {
      // decode the registration code and verify it against the host name
      String firstPass = encodeKey(regCode, "DropSmart", 0);

      // Characters 10 and 11 of the first pass, read as a decimal number, become the offset for
      // the second pass; a non-digit there throws NumberFormatException out of init.
      int thisp = new Integer(firstPass.substring(10, 12)).intValue();
      String secondPass = encodeKey(regCode, "DropSmart", thisp);

      // The rebuilt code takes characters 0 to 9 and 12 to 23 from the second pass and keeps
      // characters 10 and 11 from the first.
      regCode = secondPass.substring(0, 10) + firstPass.substring(10, 12) + secondPass.substring(12, 24);

      long expected = 0L;
      // The first two digits set how many host characters checksum may count.
      long hostDigits = new Integer(regCode.substring(0, 2)).intValue();
      new Integer(regCode.substring(2, 5)).intValue();
      new Integer(regCode.substring(5, 7)).intValue();
      long productCode = new Integer(regCode.substring(7, 10)).intValue();
      new Integer(regCode.substring(12, 20)).intValue();
      // The last four digits must equal the value computed from the host below.
      long checkValue = new Integer(regCode.substring(20, 24)).intValue();

      int jj = 0;
      if (host.length() > 0) {
        jj = checksum(host, (int)hostDigits);
      }
      else
        checkValue = 7777L;
      // Registration needs the product field to equal 344 and the check field to equal (344 times
      // the host checksum + 7777) mod 10000.
      if (productCode == 344L) {
        expected = (productCode * jj + 7777) % 10000L;
        if (checkValue == expected) {
          this.registered = true;
        }
      }
    }

    System.out.println("progver: " + this.version);
    // The code printed here is the rebuilt one only when the regcode parameter had 24 characters.
    System.out.println("proginfo: " + host + " " + regCode);

    // Each numeric parameter must be present and a valid integer, or init throws and the applet
    // does not start.
    this.delay = new Integer(getParameter("delay")).intValue();
    this.dropStep = new Integer(getParameter("dropstep")).intValue();
    this.loadingMode = Integer.parseInt(getParameter("loading"));

    // Piece image names come from parameters pic0 through pic(total - 1).
    this.picCount = new Integer(getParameter("total")).intValue();
    this.picNames = new String[this.picCount];
    for (i = 0; i < this.picCount; i++)
    {
      this.picNames[i] = getParameter("pic" + i);
    }
    this.connectedFile = getParameter("connectedfile");
    this.movedFile = getParameter("movedfile");

    // parseIntList splits on spaces; startpos gives the x and y of the 50 by 20 new-game button.
    int[] values = parseIntList(getParameter("startpos"));
    this.buttonRects[0] = new Rectangle(values[0], values[1], 50, 20);

    // Top-left pixel of the grid; paint places cells, score text and the backdrop relative to it.
    values = parseIntList(getParameter("gamepos"));
    this.gridX = values[0];
    this.gridY = values[1];

    values = parseIntList(getParameter("titlepos"));
    this.titleX = values[0];
    this.titleY = values[1];

    values = parseIntList(getParameter("timerpos"));
    this.timerX = values[0];
    this.timerY = values[1];

    // A name starting with NONE, in any case, skips the background in run.
    this.bgImageName = getParameter("bgimage").trim();
    this.titleImageName = getParameter("titleimage").trim();

    // Each colour parameter needs three space-separated numbers, read as red, green and blue.
    values = parseIntList(getParameter("panelbg"));
    this.panelBg = new Color(values[0], values[1], values[2]);

    values = parseIntList(getParameter("panelfg"));
    this.panelFg = new Color(values[0], values[1], values[2]);

    values = parseIntList(getParameter("buttonbg"));
    this.buttonBg = new Color(values[0], values[1], values[2]);

    values = parseIntList(getParameter("buttonfg"));
    this.buttonFg = new Color(values[0], values[1], values[2]);

    // The target part stays null when the parameter holds no "|" part.
    String[] parts = parseLinks(getParameter("winlink").trim());
    this.winLink = parts[0];
    this.winTarget = parts[1];

    parts = parseLinks(getParameter("loselink").trim());
    this.loseLink = parts[0];
    this.loseTarget = parts[1];

    // The grid is allocated and filled with -1 here, before the cell size is known.
    this.rows = new Integer(getParameter("row")).intValue();
    this.cols = new Integer(getParameter("col")).intValue();
    this.grid = new int[this.rows][this.cols];
    resetGrid();

    this.cellWidth = new Integer(getParameter("gridwidth")).intValue();
    this.cellHeight = new Integer(getParameter("gridheight")).intValue();

    this.minScore = new Integer(getParameter("minscore")).intValue();

    this.maxTime = new Integer(getParameter("maxtime")).intValue();

    // For example maxtime 5 becomes 300 seconds; 0 or a negative value gives 36000 seconds.
    if (this.maxTime <= 0) this.maxTime = 600 * 60L;
    else {
      this.maxTime *= 60L;
    }

    this.buttonLabels[0] = getParameter("NewGameText");

    // Score and record labels are optional and default to empty text.
    if (getParameter("ScoreText") != null)
      this.scoreText = getParameter("ScoreText").trim();
    else
      this.scoreText = "";

    if (getParameter("RecordText") != null)
      this.recordText = getParameter("RecordText").trim();
    else
      this.recordText = "";

    // Win and lose messages have no default; paint centres whichever applies.
    this.winText = getParameter("WinText");
    this.loseText = getParameter("LoseText");

    // Sound files are resolved against the page's document base.
    this.connectedSound = getAudioClip(getDocumentBase(), this.connectedFile);
    this.moveSound = getAudioClip(getDocumentBase(), this.movedFile);

    this.images = new Image[this.picCount + 1];

    // For example 6 columns of 40 pixels give a grid 240 pixels wide.
    this.gridPixelWidth = (this.cols * this.cellWidth);
    this.gridPixelHeight = (this.rows * this.cellHeight);
    this.cellPixelWidth = this.cellWidth;
    this.cellPixelHeight = this.cellHeight;

    values = parseIntList(getParameter("gamebg"));
    new Color(values[0], values[1], values[2]);

    // half-transparent game background colour
    int fillPixel = 0x80000000 | (values[0] & 0xFF) << 16 | (values[1] & 0xFF) << 8 | values[2] & 0xFF;

    // The backdrop has a 2-pixel margin on each side; paint draws it at gridX - 2, gridY - 2 so
    // the margin frames the cells, e.g. a 240 by 160 grid gives 244 by 164 = 40016 pixels.
    int[] pixels = new int[(this.gridPixelWidth + 4) * (this.gridPixelHeight + 4)];
    for (int row = 0; row < this.gridPixelHeight + 4; row++)
    {
      for (int col = 0; col < this.gridPixelWidth + 4; col++)
      {
        pixels[(row * (this.gridPixelWidth + 4) + col)] = fillPixel;
      }
    }

    // Scan size equals the row width, so consecutive rows lie back to back in the array.
    MemoryImageSource source = new MemoryImageSource(this.gridPixelWidth + 4, this.gridPixelHeight + 4, pixels, 0, this.gridPixelWidth + 4);
    this.gridImage = createImage(source);

    long imageWidth = -1L;
    long imageHeight = -1L;
    // getWidth and getHeight report -1 until the image size is known, so this polls until both are
    // available.
    while ((imageWidth < 0L) || (imageHeight < 0L))
    {
      imageWidth = this.gridImage.getWidth(this);
      imageHeight = this.gridImage.getHeight(this);
    }

    repaint();
    // paint recreates the buffer if offscreenGraphics is null, so this early creation only saves a
    // first-frame delay.
    this.offscreen = createImage(this.width, this.height);
    this.offscreenGraphics = this.offscreen.getGraphics();
    resize(this.width, this.height);
  }

  /**
   * Empties every cell; used after allocation in init and for each new game in mouseDown.
   */
  private void resetGrid()
  {
    for (int i = 0; i < this.rows; i++)
      for (int j = 0; j < this.cols; j++)
        this.grid[i][j] = -1;
  }

  /**
   * A new thread is made only after stop has cleared the old one, so repeated start calls do not
   * launch a second loop.
   */
  public void start()
  {
    if (this.thread == null)
    {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  /**
   * Clearing images and assetsLoaded makes the next run load every image again.
   */
  public void stop()
  {
    if ((this.thread != null) && (this.thread.isAlive()))
    {
      this.thread.stop();
    }
    this.thread = null;
    this.images = null;
    this.assetsLoaded = false;
  }

  /**
   * Loading happens once per thread, before the frame loop, so paint never reads images that are
   * still null.
   */
  public void run()
  {
    if (!this.assetsLoaded)
    {
      Graphics graphics = getGraphics();
      this.mediaTracker = new MediaTracker(this);
      // images is null when stop ran before this start.
      if (this.images == null) this.images = new Image[this.picCount + 1];

      // Each piece image gets its index as tracker id and is waited for before the next one is
      // requested.
      for (int m = 0; m < this.picCount; m++)
      {
        if (this.loadingMode == 1)
        {
          graphics.setColor(Color.white);
          graphics.fillRect(0, 0, this.width, this.height);
          graphics.setColor(Color.black);
          graphics.drawString("Loading \"" + this.picNames[m] + "\"...", 4, 29);
        }

        this.images[m] = getImage(getDocumentBase(), this.picNames[m]);
        this.mediaTracker.addImage(this.images[m], m);
        waitForImage(m);
      }

      // The background uses tracker id picCount, one past the last piece id.
      if (!this.bgImageName.trim().toUpperCase().startsWith("NONE"))
      {
        if (this.loadingMode == 1)
        {
          graphics.setColor(Color.white);
          graphics.fillRect(0, 0, this.width, this.height);
          graphics.setColor(Color.black);
          graphics.drawString("Loading background \"" + this.bgImageName + "\"...", 4, 29);
        }
        this.background = getImage(getDocumentBase(), this.bgImageName);
        this.mediaTracker.addImage(this.background, this.picCount);
        waitForImage(this.picCount);
      }

      // The title image reuses id 0, so waitForImage(0) checks it together with piece 0, which has
      // already finished.
      if (this.titleImageName.equalsIgnoreCase("none"))
      {
        this.titleImage = null;
      }
      else
      {
        if (this.loadingMode == 1)
        {
          graphics.setColor(Color.white);
          graphics.fillRect(0, 0, this.width, this.height);
          graphics.setColor(Color.black);
          graphics.drawString("Loading \"" + this.titleImageName + "\"...", 4, 29);
        }

        this.titleImage = getImage(getDocumentBase(), this.titleImageName);
        this.mediaTracker.addImage(this.titleImage, 0);
        waitForImage(0);
      }
      this.dropOffset = 0;
      this.dropRow = 0;
      // Chooses a random column and piece index from 0 to cols - 1 and 0 to picCount - 1.
      this.cursorCol = (int)(Math.random() * this.cols);
      this.currentPiece = (int)(Math.random() * this.picCount);

      resize(this.width, this.height);

      this.assetsLoaded = true;
    }

    int i = 0;
    System.gc();

    Graphics graphics = getGraphics();
    // The loop ends once stop sets thread to null, because the running thread no longer matches
    // the field.
    while (Thread.currentThread() == this.thread)
    {
      // Requests garbage collection about every hundred frames.
      if (i++ > 100)
      {
        i = 0;
        System.gc();
      }

      // paint here both advances the game and draws it, so one frame is one game step.
      paint(graphics);
      try
      {
        Thread.sleep(this.delay);
      }
      catch (InterruptedException ignored)
      {
      }

      // The clock only runs while startTime is set; for example 3725 seconds formats as 01:02:05.
      if (this.startTime > 0L)
      {
        this.currentTime = System.currentTimeMillis();
        this.elapsedSeconds = ((this.currentTime - this.startTime) / 1000L);

        int hours = (int)(this.elapsedSeconds / 3600L);
        int minutes = (int)(this.elapsedSeconds % 3600L / 60L);
        int seconds = (int)(this.elapsedSeconds % 60L);

        String text = "";
        if (hours < 10) text = text + "0" + hours + ":";
        else text = text + hours + ":";
        if (minutes < 10) text = text + "0" + minutes + ":";
        else text = text + minutes + ":";
        if (seconds < 10) text = text + "0" + seconds;
        else text = text + seconds + "";
        this.elapsedText = text;

        // Running past the limit counts as a loss and stops the clock.
        if ((this.gameState == 0) && (this.elapsedSeconds > this.maxTime))
        {
          this.gameState = 2;
          this.startTime = 0L;
        }

      }

      // After the win link opens, the state becomes 3, which paint shows as won, so the link opens
      // once; after the lose link the state goes back to 0.
      if ((this.gameState == 1) && 
        (!this.winLink.equalsIgnoreCase("none")))
      {
        // When winLink is "none" this block is skipped and state 1 stays, which paint keeps
        // showing as won until New is clicked.
        this.startTime = 0L;
        try
        {
          URL url = new URL(getDocumentBase(), this.winLink);
          getAppletContext().showDocument(url, this.winTarget);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        this.gameState = 3;
      }

      // Likewise with loseLink "none" state 2 stays and the lose text remains.
      if ((this.gameState == 2) && 
        (!this.loseLink.equalsIgnoreCase("none")))
      {
        this.startTime = 0L;
        try
        {
          URL url = new URL(getDocumentBase(), this.loseLink);
          getAppletContext().showDocument(url, this.loseTarget);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        this.gameState = 0;
      }

      // During the first 20 seconds of every tenth minute the countdown is 20 minus the second,
      // e.g. 15 at second 5; paint then shows only the notice.
      if (!this.registered)
      {
        Date now = new Date();
        if ((now.getMinutes() % 10) == 0 && now.getSeconds() <= 20)
        {
          this.trialCountdown = (20 - now.getSeconds());
          // Below 3 seconds, and until the user clicks, the page is opened on each loop pass that
          // falls in this window.
          if ((this.trialCountdown < 3) && (!this.trialDismissed)) {
            try
            {
              URL url = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=DropSmart");
              getAppletContext().showDocument(url);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
          }
        }
        else this.trialCountdown = 0;
      }
    }
  }

  /**
   * For example "10 20" gives {10, 20}; a non-numeric token throws NumberFormatException, and
   * callers that read more values than given get an index error.
   */
  private static int[] parseIntList(String text)
  {
    StringTokenizer tokenizer = new StringTokenizer(text, " ");
    int[] values = new int[tokenizer.countTokens()];
    for (int j = 0; j < values.length; j++)
    {
      values[j] = Integer.parseInt(tokenizer.nextToken());
    }
    return values;
  }

  /**
   * Splits "url|target". StringTokenizer drops empty tokens. The result has at least two entries,
   * so a value without a target, such as "none", leaves the target null.
   */
  private static String[] parseLinks(String text)
  {
    // For example "win.html|_self" gives {"win.html", "_self"}; more than two parts give a longer
    // array.
    StringTokenizer tokenizer = new StringTokenizer(text, "|");
    String[] parts = new String[Math.max(2, tokenizer.countTokens())];
    for (int j = 0; tokenizer.hasMoreTokens(); j++)
    {
      parts[j] = tokenizer.nextToken();
    }
    return parts;
  }

  /**
   * Each code character is read as a base-36 digit (0 to 9, then A to Z) and shifted back by the
   * value of the matching key character plus offset, wrapping mod 36; the key repeats cyclically.
   */
  private static String encodeKey(String code, String key, int offset)
  {
    int keyIndex = 0;
    String result = "";
    int keyLength = key.length();

    String upperCode = code.toUpperCase();
    String upperKey = key.toUpperCase();

    for (int j = 0; j < upperCode.length(); j++)
    {
      int k;
      char c = upperKey.charAt(keyIndex);
      // Key characters outside 0 to 9 and A to Z give no shift.
      if ((c >= '0') && (c <= '9')) k = c - '0';
      else if ((c >= 'A') && (c <= 'Z')) k = c - 'A' + 10;
      else {
        k = 0;
      }
      c = upperCode.charAt(j);
      int m = 0;
      // Finds the smallest m with (m + k + offset) mod 36 equal to the code digit; e.g. code "5",
      // key "D" (k 13), offset 0 gives m 28, written as 'S'.
      do
      {
        if ((m + k + offset) % 36 < 10)
        {
          if (c == (char)((m + k + offset) % 36 + 48))
            break;
        }
        else if (c == (char)((m + k + offset) % 36 + 65 - 10)) break;
        m++;
      }
      while (true);

      if (m < 10)
        result = result + "" + m;
      else
        result = result + (char)(m + 65 - 10);
      keyIndex = ++keyIndex % keyLength;
    }
    return result;
  }

  /**
   * Walks the text from its last character backward, adding each letter's base-36 value and each
   * digit's value, skipping other characters, and stops once limit characters have been counted;
   * for example "AB.1" with limit 2 gives 1 + 11 = 12.
   */
  private static int checksum(String text, int limit)
  {
    int count = 0;
    int sum = 0;

    for (int i = text.length() - 1; i >= 0; i--)
    {
      if ((text.charAt(i) >= 'A') && (text.charAt(i) <= 'Z'))
      {
        sum += text.charAt(i) - 'A' + 10;
        count++;
      }
      else if ((text.charAt(i) >= '0') && (text.charAt(i) <= '9'))
      {
        sum += text.charAt(i) - '0';
        count++;
      }
      if (count >= limit)
        return sum;
    }
    return sum;
  }

  public Dimension preferredSize()
  {
    return new Dimension(this.width, this.height);
  }

  /**
   * Both cells must be inside the grid and hold the falling piece's index; the pair is then
   * emptied and scores 2, while paint removes the landed piece itself.
   */
  private void checkMatch(int row1, int col1, int row2, int col2)
  {
    if ((row1 >= 0) && (row1 < this.rows) && (col1 >= 0) && (col1 < this.cols) && 
      (this.grid[row1][col1] == this.currentPiece) && (row2 >= 0) && (row2 < this.rows) && (col2 >= 0) && (col2 < this.cols) && 
      (this.grid[row2][col2] == this.currentPiece))
    {
      this.matchFound = true;
      this.grid[row1][col1] = -1;
      this.grid[row2][col2] = -1;
      this.score += 2;
    }
  }

  public void update(Graphics graphics)
  {
    paint(graphics);
  }

  /**
   * Draws the frame into the offscreen buffer, advances the falling piece one step, settles
   * landings and matches, checks win and loss, then copies the buffer to the screen.
   */
  public void paint(Graphics graphics)
  {
    int y = 0;
    int x = 0;
    int k = 0;

    if (this.offscreenGraphics == null)
    {
      this.offscreen = createImage(this.width, this.height);
      this.offscreenGraphics = this.offscreen.getGraphics();
    }

    // Before loading finishes nothing is drawn, not even the buffer.
    if (!this.assetsLoaded) return;

    // The notice replaces the whole frame and the game does not advance while it shows.
    if (this.trialCountdown > 0)
    {
      this.offscreenGraphics.setColor(Color.blue);
      this.offscreenGraphics.fillRect(0, 0, this.width, this.height);
      this.offscreenGraphics.setColor(Color.white);
      String[] lines = { "\"DropSmart\"", "by", "www.vendor.example", "Click to register: " + this.trialCountdown };

      y = this.height / 2 - 30;
      for (k = 0; k < 4; k++)
      {
        if (k == 0) this.offscreenGraphics.setFont(new Font("Helvetica", 1, 14));
        else this.offscreenGraphics.setFont(new Font("Helvetica", 1, 11));
        x = (this.width - this.offscreenGraphics.getFontMetrics().stringWidth(lines[k])) / 2;
        this.offscreenGraphics.drawString(lines[k], x, y);
        if (k == 0) y += 16;
        else if (k == 2) { this.offscreenGraphics.setColor(Color.yellow); y += 20; }
        else {
          y += 13;
        }
      }
      graphics.drawImage(this.offscreen, 0, 0, this);
      return;
    }

    // The background is tiled; a 100 by 80 image on a 300 by 200 applet is drawn 3 by 3 times.
    if ((this.background != null) && (this.background.getWidth(this) > 0) && (this.background.getHeight(this) > 0))
    {
      for (int i = 0; i < this.height - 1; i += this.background.getHeight(this))
        for (int j = 0; j < this.width - 1; j += this.background.getWidth(this))
        {
          this.offscreenGraphics.drawImage(this.background, j, i, this);
        }
    }
    else
    {
      this.offscreenGraphics.setColor(this.panelBg);
      this.offscreenGraphics.fillRect(0, 0, this.width, this.height);
    }

    if (this.titleImage != null) {
      this.offscreenGraphics.drawImage(this.titleImage, this.titleX, this.titleY, this);
    }
    if (this.gridImage != null) {
      this.offscreenGraphics.drawImage(this.gridImage, this.gridX - 2, this.gridY - 2, this);
    }
    int j = 0;
    int m = 0;
    // Each piece image is centred in its cell, e.g. a 32-pixel image in a 40-pixel cell sits 4
    // pixels in.
    for (int i = 0; i < this.rows; i++)
    {
      for (j = 0; j < this.cols; j++)
      {
        if (this.grid[i][j] == -1)
          continue;
        int cellX = this.gridX + j * this.cellPixelWidth;
        int cellY = this.gridY + i * this.cellPixelHeight;
        k = (this.cellPixelWidth - this.images[this.grid[i][j]].getWidth(this)) / 2;
        m = (this.cellPixelHeight - this.images[this.grid[i][j]].getHeight(this)) / 2;

        this.offscreenGraphics.drawImage(this.images[this.grid[i][j]], cellX + k, cellY + m, this);

        this.offscreenGraphics.setColor(this.gridLineColor);
        this.offscreenGraphics.draw3DRect(cellX, cellY, this.cellPixelWidth - 1, this.cellPixelHeight - 1, true);
        this.offscreenGraphics.draw3DRect(cellX + 1, cellY + 1, this.cellPixelWidth - 3, this.cellPixelHeight - 3, true);
      }

    }

    // The falling piece is drawn at its exact pixel offset, centred horizontally only.
    x = this.gridX + this.cursorCol * this.cellPixelWidth;
    y = this.gridY + this.dropOffset;
    k = (this.cellPixelWidth - this.images[this.currentPiece].getWidth(this)) / 2;

    this.offscreenGraphics.drawImage(this.images[this.currentPiece], x + k, y, this);

    this.offscreenGraphics.setColor(this.gridLineColor);
    this.offscreenGraphics.draw3DRect(x, y, this.cellPixelWidth - 1, this.cellPixelHeight - 1, true);
    this.offscreenGraphics.draw3DRect(x + 1, y + 1, this.cellPixelWidth - 3, this.cellPixelHeight - 3, true);

    // A falling piece inside an occupied cell, such as a new piece on a full column, ends the game
    // as lost.
    if (this.grid[this.dropRow][this.cursorCol] != -1)
    {
      this.gameState = 2;
    }

    if (this.gameState == 0)
    {
      // A piece lands on the bottom row or when the cell below it is occupied.
      if ((this.dropRow == this.rows - 1) || ((this.dropRow < this.rows - 1) && (this.grid[(this.dropRow + 1)][this.cursorCol] != -1)))
      {
        this.grid[this.dropRow][this.cursorCol] = this.currentPiece;

        this.matchFound = false;
        // The checks cover the two cells below, horizontal pairs to either side and straddling it,
        // and diagonal pairs straddling or extending from the landed cell; each pair is cleared on
        // its own, so one landing can clear several pairs.
        checkMatch(this.dropRow + 1, this.cursorCol, this.dropRow + 2, this.cursorCol);

        checkMatch(this.dropRow, this.cursorCol - 1, this.dropRow, this.cursorCol - 2);
        checkMatch(this.dropRow, this.cursorCol - 1, this.dropRow, this.cursorCol + 1);
        checkMatch(this.dropRow - 1, this.cursorCol + 1, this.dropRow + 1, this.cursorCol - 1);
        checkMatch(this.dropRow - 1, this.cursorCol - 1, this.dropRow + 1, this.cursorCol + 1);
        checkMatch(this.dropRow, this.cursorCol + 1, this.dropRow, this.cursorCol + 2);

        checkMatch(this.dropRow - 1, this.cursorCol + 1, this.dropRow - 2, this.cursorCol + 2);
        checkMatch(this.dropRow + 1, this.cursorCol + 1, this.dropRow + 2, this.cursorCol + 2);

        checkMatch(this.dropRow - 1, this.cursorCol - 1, this.dropRow - 2, this.cursorCol - 2);
        checkMatch(this.dropRow + 1, this.cursorCol - 1, this.dropRow + 2, this.cursorCol - 2);

        // One matched pair scores 2 + 1 = 3 points in total.
        if (this.matchFound)
        {
          this.connectedSound.play();

          this.grid[this.dropRow][this.cursorCol] = -1;
          this.score += 1;
          if (this.score > this.bestScore) this.bestScore = this.score;

          // let the pieces above emptied cells fall down
          for (j = 0; j < this.cols; j++)
            for (int row = 1; row < this.rows; row++)
              if (this.grid[row][j] == -1)
              {
                // Rows are scanned top to bottom and each empty cell is closed by shifting
                // everything above it down one row; e.g. column A, empty, empty becomes empty, A,
                // empty, then empty, empty, A.
                for (k = row - 1; k >= 0; k--)
                {
                  this.grid[(k + 1)][j] = this.grid[k][j];
                }
                this.grid[0][j] = -1;
              }
        } else if (this.dropRow == 0)
        {
          // A piece that lands in the top row without a match loses the game.
          this.gameState = 2;
        }

        this.dropRow = 0;

        this.dropOffset = 0;
      }
      else
      {
        // The modulo keeps the offset inside the grid; e.g. offset 100 with 40-pixel cells puts
        // the piece in row 2.
        this.dropOffset = ((this.dropOffset + this.dropStep) % this.gridPixelHeight);
        this.dropRow = (this.dropOffset / this.cellPixelHeight);
      }
      // An offset of 0 after a landing starts a new piece in a random column.
      if (this.dropOffset == 0)
      {
        this.dropRow = 0;
        this.cursorCol = ((int)(Math.random() * this.cols));
        this.currentPiece = ((int)(Math.random() * this.picCount));
      }
    }

    // Each line is drawn in black shifted one pixel in four directions and then in white on top,
    // giving outlined text.
    if (this.score >= 0)
    {
      this.offscreenGraphics.setFont(new Font("Helvetica", 1, 11));
      String scoreLine = this.scoreText + " " + this.score;
      String recordLine = this.recordText + " " + this.bestScore;
      int textX = this.gridX + 5;
      int textY = this.gridY + 24;

      this.offscreenGraphics.setColor(Color.black);
      this.offscreenGraphics.drawString(scoreLine, textX, textY - 13);
      this.offscreenGraphics.drawString(scoreLine, textX, textY - 11);
      this.offscreenGraphics.drawString(scoreLine, textX - 1, textY - 12);
      this.offscreenGraphics.drawString(scoreLine, textX + 1, textY - 12);
      this.offscreenGraphics.drawString(recordLine, textX, textY - 1);
      this.offscreenGraphics.drawString(recordLine, textX, textY + 1);
      this.offscreenGraphics.drawString(recordLine, textX - 1, textY);
      this.offscreenGraphics.drawString(recordLine, textX + 1, textY);

      this.offscreenGraphics.setColor(Color.white);
      this.offscreenGraphics.drawString(scoreLine, textX, textY - 12);
      this.offscreenGraphics.drawString(recordLine, textX, textY);
    }

    this.offscreenGraphics.setColor(this.buttonFg);
    this.offscreenGraphics.setFont(new Font("Helvetica", 1, 11));
    // The hovered button gets a red outline; the label is centred horizontally with its baseline 5
    // pixels below the middle.
    for (int i = 0; i <= 0; i++)
    {
      this.offscreenGraphics.setColor(this.buttonBg);
      this.offscreenGraphics.fillRoundRect(this.buttonRects[i].x, this.buttonRects[i].y, this.buttonRects[i].width, this.buttonRects[i].height, 10, 10);
      if (i == this.hoverButton)
        this.offscreenGraphics.setColor(Color.red);
      else
        this.offscreenGraphics.setColor(this.buttonFg);
      this.offscreenGraphics.drawRoundRect(this.buttonRects[i].x, this.buttonRects[i].y, this.buttonRects[i].width, this.buttonRects[i].height, 10, 10);

      this.offscreenGraphics.drawString(this.buttonLabels[i], this.buttonRects[i].x + (this.buttonRects[i].width - this.offscreenGraphics.getFontMetrics().stringWidth(this.buttonLabels[i])) / 2, this.buttonRects[i].y + this.buttonRects[i].height / 2 + 5);
    }

    this.offscreenGraphics.setColor(this.panelFg);
    this.offscreenGraphics.setFont(new Font("Helvetica", 1, 12));
    this.offscreenGraphics.drawString(this.elapsedText, this.timerX, this.timerY);

    // Reaching minScore wins; run then opens winLink and moves the state to 3.
    if ((this.gameState == 0) && (this.score >= this.minScore))
    {
      this.startTime = 0L;
      this.gameState = 1;
    }

    // Any finished state stops the clock on every frame and overlays the matching message.
    if (this.gameState > 0)
    {
      this.startTime = 0L;

      this.offscreenGraphics.setFont(new Font("Helvetica", 1, 20));
      String message = this.winText;
      if (this.gameState == 2) message = this.loseText;
      x = (this.width - this.offscreenGraphics.getFontMetrics().stringWidth(message)) / 2;
      y = this.height / 2;
      this.offscreenGraphics.setColor(Color.red);
      this.offscreenGraphics.drawString(message, x, y - 1);
      this.offscreenGraphics.drawString(message, x, y + 1);
      this.offscreenGraphics.drawString(message, x - 1, y);
      this.offscreenGraphics.drawString(message, x + 1, y);
      this.offscreenGraphics.setColor(Color.white);
      this.offscreenGraphics.drawString(message, x, y);
    }

    this.offscreenGraphics.setColor(this.panelBg);
    this.offscreenGraphics.draw3DRect(0, 0, this.width - 1, this.height - 1, true);
    this.offscreenGraphics.draw3DRect(1, 1, this.width - 3, this.height - 3, true);

    // The notice shows only while the pointer is over the applet and the applet is not registered.
    if ((!this.registered) && (this.hovered))
    {
      this.offscreenGraphics.setFont(new Font("Helvetica", 1, 11));
      String notice = "DropSmart (C) vendor.example 2007";
      x = this.width - this.offscreenGraphics.getFontMetrics().stringWidth(notice) - 4;
      y = this.height - 5;
      this.offscreenGraphics.setColor(Color.blue);
      this.offscreenGraphics.drawString(notice, x, y - 1);
      this.offscreenGraphics.drawString(notice, x, y + 1);
      this.offscreenGraphics.drawString(notice, x - 1, y);
      this.offscreenGraphics.drawString(notice, x + 1, y);
      this.offscreenGraphics.setColor(Color.white);
      this.offscreenGraphics.drawString(notice, x, y);
    }
    // Copying the finished buffer in one call avoids showing a partly drawn frame.
    graphics.drawImage(this.offscreen, 0, 0, this);
  }

  public boolean mouseDown(Event event, int x, int y)
  {
    // While the notice shows, a click opens the page in a new window and stops run from opening it
    // again.
    if (this.trialCountdown > 0)
    {
      try
      {
        URL url = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=DropSmart");
        getAppletContext().showDocument(url, "_blank");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      this.trialDismissed = true;
      return true;
    }

    // hoverButton is only 0 while mouseMove last saw the pointer over the button; a new game
    // resets score, grid and clock but keeps bestScore.
    if (this.hoverButton == 0)
    {
      this.gameState = 0;
      this.startTime = System.currentTimeMillis();

      this.score = 0;
      resetGrid();

      this.dropOffset = 0;
      this.dropRow = 0;
      this.cursorCol = ((int)(Math.random() * this.cols));
      this.currentPiece = ((int)(Math.random() * this.picCount));
    }

    repaint();
    return true;
  }

  /**
   * The cursor is clamped to columns 0 through cols - 1.
   */
  public boolean keyDown(Event event, int key)
  {
    // Only left and right arrows are handled; the move sound plays even when the cursor is already
    // at an edge.
    if (key == Event.LEFT)
    {
      this.cursorCol -= 1;
      if (this.cursorCol < 0) this.cursorCol = 0;
      this.moveSound.play();
    }
    else if (key == Event.RIGHT)
    {
      this.cursorCol += 1;
      if (this.cursorCol > this.cols - 1) this.cursorCol = (this.cols - 1);
      this.moveSound.play();
    }
    return true;
  }

  public boolean mouseEnter(Event event, int x, int y)
  {
    // hovered decides whether paint draws the notice at the bottom right.
    this.hovered = true;
    if (this.registered)
      showStatus("");
    else
      showStatus("DropSmart (C) vendor.example 2007");
    repaint();
    return true;
  }

  public boolean mouseExit(Event event, int x, int y)
  {
    this.hovered = false;
    if (!this.registered)
      showStatus("DropSmart (C) vendor.example 2007");
    else
      showStatus("");
    repaint();
    // Clearing hoverButton stops a click made after leaving the applet from starting a new game.
    this.hoverButton = -1;
    return true;
  }

  public boolean mouseMove(Event event, int x, int y)
  {
    // Repaints only when the pointer is over the button, so the red outline appears; leaving it
    // shows on the next frame.
    this.hoverButton = -1;
    for (int i = 0; i <= 0; i++)
      if (this.buttonRects[i].inside(x, y))
      {
        this.hoverButton = i;
        repaint();
        break;
      }
    this.hovered = true;
    return true;
  }

  /**
   * Polls every 20 ms, asking the tracker to start loading, until every image under the id has
   * finished; checkID also counts failed images as finished.
   */
  private void waitForImage(int id)
  {
    do
    {
      if (this.mediaTracker.checkID(id, true)) break;
      try {
        Thread.sleep(20L);
      }
      catch (Exception ignored)
      {
      }
    }
    while (true);
  }
}
