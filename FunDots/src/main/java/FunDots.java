/*
 * An applet dot-connecting puzzle. init reads a line-oriented data file (colours, image names,
 * layout, timer, texts, point coordinates and the required point pairs), scales the points into
 * the playing field, places three buttons and creates an offscreen buffer. The run thread loads
 * the images through a MediaTracker, then repaints every frameDelay ms while advancing a count-up
 * clock, failing the game at the time limit and opening the configured success or fail page. Mouse
 * down, drag and up hit-test points to pick a pair; a pair that matches a listed line marks it
 * drawn, and drawing the last one while the clock runs wins. The buttons and the handlers share
 * gameState, startTime (0 means the clock is stopped) and lineDrawn/drawnCount, and init must
 * finish before run or paint use the arrays it fills.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class FunDots extends Applet implements Runnable {
  /**
   * Stays null when the configured name starts with NONE; paint then fills with backgroundColor
   * instead of tiling this image.
   */
  private Image backgroundImage = null;
  private Image ballImage = null;
  private Image overlayImage = null;

  /**
   * Set from the loaded ball image in run; the half sizes centre the image on each point in paint.
   */
  private int ballWidth = 0;
  private int ballHeight = 0;
  private int ballHalfWidth = 0;
  private int ballHalfHeight = 0;

  /**
   * run keeps looping only while this field refers to the current thread, so stop() setting it to
   * null also ends the loop.
   */
  private Thread thread = null;
  private int panelWidth;
  private int panelHeight;
  /**
   * Milliseconds slept between frames in run; 100 gives roughly ten frames per second.
   */
  private int frameDelay = 100;
  private Color backgroundColor;
  private Color textColor;
  /**
   * Every frame is composed here and copied to the screen with one drawImage, which together with
   * update() avoids flicker.
   */
  private Image offscreenImage = null;
  private Graphics offscreenGraphics = null;
  private boolean mouseInside = false;

  // unregistered related
  private String progVersion = "FunDots (version: 2006.10.02 by www.puzzlesoft.example)";
  /**
   * Seconds left in the unregistered notice, recomputed each frame in run; while above 0, paint
   * shows only the notice and mouseDown opens a page.
   */
  private int unregisteredCountdown = 0;

  // asset loading
  private MediaTracker mediaTracker;
  /**
   * When 1, run writes loading messages straight onto the applet before each image loads.
   */
  private int showLoadingProgress = 1;
  /**
   * paint draws nothing until run has finished loading the images.
   */
  private boolean assetsLoaded = false;
  private String dataFileName = "";

  // file parameters
  private String backgroundFileName = "";
  private String ballFileName = "";
  private String overlayFileName = "";
  /**
   * Playing-field rectangle from the data file; init scales every point into it and paint outlines
   * it.
   */
  private int fieldWidth = 0;
  private int fieldHeight = 0;
  private int fieldX = 0;
  private int fieldY = 0;
  private Color fieldBorderColor = Color.yellow;
  private Color lineColor = Color.red;
  private int overlayX = 0;
  private int overlayY = 0;

  // button and position
  private Button newButton = new Button("New");
  private Button showButton = new Button("Show");
  private Button hintButton = new Button("Hint");
  private int newButtonX = 30;
  private int newButtonY = 100;
  private int showButtonX = 60;
  private int showButtonY = 50;
  private int hintButtonX = 90;
  private int hintButtonY = 100;
  private int newButtonWidth = 60;
  private int newButtonHeight = 25;
  private int showButtonWidth = 60;
  private int showButtonHeight = 25;
  private int hintButtonWidth = 60;
  private int hintButtonHeight = 25;

  // drawing a line while pressing and dragging the mouse
  private int lineStartX = -1;
  private int lineStartY = -1;
  private int lineEndX = -1;
  private int lineEndY = -1;
  /**
   * Indexes of the points under the press and under the current drag position, or -1 when the
   * mouse is not within hitRadius of any point.
   */
  private int dragStartIndex = -1;
  private int dragEndIndex = -1;

  // timer
  private long timeLimit = -1;
  private String elapsedText = "00:00:00";
  private int timerX = 0;
  private int timerY = 0;
  /**
   * 0 means the clock is stopped: run skips the clock update and mouseUp cannot declare success.
   */
  private long startTime = 0;
  private long now = 0;
  private long elapsedSeconds = 0;

  // game state: 0=playing 1=success 2=fail
  private int gameState = 0;

  // success and failure process
  private String successUrl = "";
  private String successTarget = "";
  private String failUrl = "";
  private String failTarget = "";
  private String successText = "";
  private String failText = "";

  // points and lines
  private int[] pointX;
  private int[] pointY;
  private int pointCount = 0;
  /**
   * Point indexes of each required line, stored so that lineFrom is never larger than lineTo,
   * which lets mouseUp compare an ordered pair.
   */
  private int[] lineFrom;
  private int[] lineTo;
  private int lineCount = 0;
  /**
   * drawnCount tracks how many entries are true; action and mouseUp raise it only when an entry
   * goes from false to true.
   */
  private boolean[] lineDrawn;
  private int drawnCount = 0;

  // hint display
  private boolean hintShown = false;
  private int hintIndex = -1;

  // registration stuff
  private boolean registered = false;
  /**
   * Half the side of the square hit box around each point, read from the data file.
   */
  private int hitRadius = 10;

  /**
   * Reads the registration state, then the data file, then builds the buttons and the offscreen
   * buffer; run and paint rely on the arrays filled here.
   */
  public void init() {
    super.init();
    panelWidth = size().width;
    panelHeight = size().height;

    // get reg code if any
    String masterCode = "";
    String registerCode = "";
    registerCode = getParameter("regcode").trim();

    // Upper-cased because digitSum only counts A-Z and 0-9.
    String domainName = getDocumentBase().getHost().toUpperCase();

    int registrationLength = registerCode.length();
    if (masterCode.length() > 5 && masterCode.compareTo(registerCode) == 0) {
      registered = true;
    } else {
      // hosts whose character value sum matches are registered
      if (digitSum(domainName, 12) == 230) {
        registered = true;
      } else if (registrationLength == 24) {
        String scrambled = scrambleCode(registerCode, "FunDots", 0);
        String rescrambled =
          scrambleCode(
            registerCode,
            "FunDots",
            new Integer(scrambled.substring(10, 12)).intValue());

        registerCode =
          rescrambled.substring(0, 10)
            + scrambled.substring(10, 12)
            + rescrambled.substring(12, 24);
        int domainSum = 0;
        // Decimal fields at fixed positions; characters 0-1 give how many host characters digitSum
        // counts and 20-23 give the checksum, and a non-digit character makes new Integer throw
        // NumberFormatException.
        int nChars = new Integer(registerCode.substring(0, 2)).intValue();
        int nYear = new Integer(registerCode.substring(2, 5)).intValue();
        int nMonth = new Integer(registerCode.substring(5, 7)).intValue();
        int nAppID = new Integer(registerCode.substring(7, 10)).intValue();
        int nVersion =
          new Integer(registerCode.substring(12, 20)).intValue();
        int nXSum = new Integer(registerCode.substring(20, 24)).intValue();
        // With no host, domainSum stays 0 and nXSum is set to 7777, which is what the checksum
        // formula gives for a zero sum.
        if (domainName.length() > 0) {
          domainSum = digitSum(domainName, nChars);
        } else {
          nXSum = 7777;
        }
        // Worked case: a host sum of 10 needs nXSum = (7777 + 239 * 10) % 10000 = 167.
        if (239 == nAppID && nXSum == (7777 + (nAppID * domainSum)) % 10000) {
          registered = true;
        }
      }
    }

    System.out.println("progver: " + progVersion);
    System.out.println("proginfo: " + domainName + " " + registerCode);

    // get parameter data
    String separatedValues[];
    // An absolute URL is used when the name starts with HTTP in any case; otherwise the name is
    // resolved against the page's document base.
    dataFileName = getParameter("FunDotsFile");
    dataFileName = dataFileName.trim();
    DataInputStream data = null;
    String fileName = dataFileName;

    // read the fields
    showStatus("Reading FunDots datafile " + dataFileName + "...");
    URL url = null;
    String input = null;
    try {
      if (fileName.toUpperCase().startsWith("HTTP")) {
        url = new URL(fileName);
      } else {
        url = new URL(getDocumentBase(), fileName);
      }
      InputStream inputstream = url.openStream();
      data = new DataInputStream(inputstream);
    } catch (Exception ex) {
      showStatus("[Error]: Exception: " + ex + " File = " + fileName);
      stop();
      System.exit(-1); // don't let the next portion run
    }
    // Lines are read in a fixed order, '|' separates fields and spaces separate integers: colours,
    // background, ball, hit radius, overlay, field, the three buttons, border colour, line colour,
    // text, timer, success, fail, then the points and the lines.
    try {
      int[] theColor;
      int[] values = null;
      input = data.readLine();
      separatedValues = parseFieldList(input);
      theColor = parseIntList(separatedValues[0]);
      backgroundColor =
        new Color(theColor[0], theColor[1], theColor[2]);
      theColor = parseIntList(separatedValues[1]);
      textColor =
        new Color(theColor[0], theColor[1], theColor[2]);

      input = data.readLine();
      separatedValues = parseFieldList(input);
      backgroundFileName = separatedValues[0].trim();
      input = data.readLine();
      separatedValues = parseFieldList(input);
      ballFileName = separatedValues[0].trim();
      // intersection radius
      input = data.readLine();
      values = parseIntList(input);
      hitRadius = values[0];
      input = data.readLine();
      separatedValues = parseFieldList(input);
      overlayFileName = separatedValues[0].trim();
      values = parseIntList(separatedValues[1]);
      overlayX = values[0];
      overlayY = values[1];
      input = data.readLine();
      separatedValues = parseFieldList(input);
      values = parseIntList(separatedValues[0]);
      fieldWidth = values[0];
      fieldHeight = values[1];
      values = parseIntList(separatedValues[1]);
      fieldX = values[0];
      fieldY = values[1];
      // button - new
      input = data.readLine();
      separatedValues = parseFieldList(input);
      values = parseIntList(separatedValues[0]);
      newButtonWidth = values[0];
      newButtonHeight = values[1];
      values = parseIntList(separatedValues[1]);
      newButtonX = values[0];
      newButtonY = values[1];
      // button - show
      input = data.readLine();
      separatedValues = parseFieldList(input);
      values = parseIntList(separatedValues[0]);
      showButtonWidth = values[0];
      showButtonHeight = values[1];
      values = parseIntList(separatedValues[1]);
      showButtonX = values[0];
      showButtonY = values[1];
      // button - hint
      input = data.readLine();
      separatedValues = parseFieldList(input);
      values = parseIntList(separatedValues[0]);
      hintButtonWidth = values[0];
      hintButtonHeight = values[1];
      values = parseIntList(separatedValues[1]);
      hintButtonX = values[0];
      hintButtonY = values[1];
      // field border color
      input = data.readLine();
      separatedValues = parseFieldList(input);
      values = parseIntList(separatedValues[0]);
      fieldBorderColor = new Color(values[0], values[1], values[2]);
      input = data.readLine();
      values = parseIntList(input);
      lineColor = new Color(values[0], values[1], values[2]);
      // text
      input = data.readLine();
      separatedValues = parseFieldList(input);
      values = parseIntList(separatedValues[0]);
      Color textColor = new Color(values[0], values[1], values[2]);
      values = parseIntList(separatedValues[2]);
      int textSize = values[0];
      values = parseIntList(separatedValues[3]);
      int textStyle = values[0];
      Font textFont = new Font(separatedValues[1], textStyle, textSize);
      // timer field
      input = data.readLine();
      separatedValues = parseFieldList(input);
      values = parseIntList(separatedValues[0]);
      timerX = values[0];
      timerY = values[1];
      values = parseIntList(separatedValues[1]);
      // The configured limit is multiplied by 60, so 5 becomes 300 seconds and 0 or less becomes
      // 36000 seconds.
      timeLimit = values[0];
      if (timeLimit <= 0) {
        timeLimit = 60 * 60 * 10;
      } else {
        // seconds
        timeLimit *= 60;
      }
      // success
      input = data.readLine();
      separatedValues = parseFieldList(input);
      successText = separatedValues[0].trim();
      successUrl = separatedValues[1].trim();
      successTarget = separatedValues[2].trim();
      // fail
      input = data.readLine();
      separatedValues = parseFieldList(input);
      failText = separatedValues[0].trim();
      failUrl = separatedValues[1].trim();
      failTarget = separatedValues[2].trim();
      // num points
      input = data.readLine();
      values = parseIntList(input);
      pointCount = values[0];
      pointX = new int[pointCount];
      pointY = new int[pointCount];
      // find the area of the points in the data file
      int minX = 9999;
      int maxX = -9999;
      int minY = 9999;
      int maxY = -9999;
      for (int n = 0; n < pointCount; n++) {
        input = data.readLine();
        values = parseIntList(input);
        pointX[n] = values[0];
        if (pointX[n] < minX) {
          minX = pointX[n];
        }
        if (pointX[n] > maxX) {
          maxX = pointX[n];
        }
        pointY[n] = values[1];
        if (pointY[n] < minY) {
          minY = pointY[n];
        }
        if (pointY[n] > maxY) {
          maxY = pointY[n];
        }
      }
      // resize the points according to the field size
      int pointsOffsetX = (maxX + minX)/2;
      int pointsOffsetY = (maxY + minY)/2;
      float zoomXFactor = (float)(fieldWidth - 40) / (float)(maxX - minX + 1);
      float zoomYFactor = (float)(fieldHeight - 40) / (float)(maxY - minY + 1);
      if (zoomXFactor > zoomYFactor) {
        zoomXFactor = zoomYFactor;
      }
      // The single factor left in zoomXFactor is applied to both axes, so the figure keeps its
      // proportions.
      for (int n = 0; n < pointCount; n++) {
        pointX[n] = fieldX + fieldWidth / 2 + (int) ((pointX[n] - pointsOffsetX) * zoomXFactor);
        pointY[n] = fieldY + fieldHeight / 2 + (int) ((pointY[n] - pointsOffsetY) * zoomXFactor);
      }
      // num lines
      input = data.readLine();
      values = parseIntList(input);
      lineCount = values[0];
      lineDrawn = new boolean[lineCount];
      lineFrom = new int[lineCount];
      lineTo = new int[lineCount];
      for (int n = 0; n < lineCount; n++) {
        lineDrawn[n] = false;
        input = data.readLine();
        values = parseIntList(input);
        // if given in opposite order, reverse them
        if (values[0] < values[1]) {
          lineFrom[n] = values[0];
          lineTo[n] = values[1];
        } else {
          lineFrom[n] = values[1];
          lineTo[n] = values[0];
        }
      }
      data.close();
    } catch (IOException ex) {
      showStatus("[Error]: Exception: " + ex + " File: " + fileName);
    }
    showStatus("");

    // create our buttons positioned using null layout
    setLayout(null);
    add(newButton);
    newButton.setSize(newButtonWidth, newButtonHeight);
    newButton.setLocation(newButtonX, newButtonY);
    add(showButton);
    showButton.setSize(showButtonWidth, showButtonHeight);
    showButton.setLocation(showButtonX, showButtonY);
    add(hintButton);
    hintButton.setSize(hintButtonWidth, hintButtonHeight);
    hintButton.setLocation(hintButtonX, hintButtonY);

    // local buffer for double-buffered display
    offscreenImage = createImage(panelWidth, panelHeight);
    offscreenGraphics = offscreenImage.getGraphics();
    repaint();
    resize(panelWidth, panelHeight);
  }
  /**
   * Creates a thread only when none is running, so repeated start calls never run two loops.
   */
  public void start() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }
  public void stop() {
    if ((thread != null) && (thread.isAlive())) {
      thread.stop();
    }
    thread = null;
  }
  /**
   * On the first run the images load one at a time, each blocking in waitForImage, and only then
   * does the clock start; a later start after stop skips loading because assetsLoaded is already
   * true.
   */
  public void run() {
    int count = 0;

    // loading assets
    if (!assetsLoaded) {
      Graphics graphics = getGraphics();
      mediaTracker = new MediaTracker(this);

      // Background names starting with NONE skip loading, whereas the overlay below is skipped
      // only when its name equals "none" in any case.
      if (!backgroundFileName.trim().toUpperCase().startsWith("NONE")) {
        if (showLoadingProgress == 1) {
          graphics.setColor(Color.white);
          graphics.fillRect(0, 0, panelWidth, panelHeight);
          graphics.setColor(Color.black);
          graphics.drawString(
            "Loading background \"" + backgroundFileName + "\"...", 4, 29);
        }
        backgroundImage = getImage(getDocumentBase(), backgroundFileName);
        mediaTracker.addImage(backgroundImage, 0);
        waitForImage(0);
      }
      if (showLoadingProgress == 1) {
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, panelWidth, panelHeight);
        graphics.setColor(Color.black);
        graphics.drawString("Loading ball \"" + ballFileName + "\"...", 4, 29);
      }
      ballImage = getImage(getDocumentBase(), ballFileName);
      mediaTracker.addImage(ballImage, 1);
      waitForImage(1);
      // Read only after waitForImage returns, because getWidth and getHeight return -1 while the
      // size is still unknown.
      ballWidth = ballImage.getWidth(this);
      ballHeight = ballImage.getHeight(this);
      ballHalfWidth = ballWidth / 2;
      ballHalfHeight = ballHeight / 2;
      if (overlayFileName.equalsIgnoreCase("none")) {
        overlayImage = null;
      } else {
        if (showLoadingProgress == 1) {
          graphics.setColor(Color.white);
          graphics.fillRect(0, 0, panelWidth, panelHeight);
          graphics.setColor(Color.black);
          graphics.drawString("Loading \"" + overlayFileName + "\"...", 4, 29);
        }
        overlayImage = getImage(getDocumentBase(), overlayFileName);
        mediaTracker.addImage(overlayImage, 2);
        waitForImage(2);
      }
      resize(panelWidth, panelHeight);
      repaint();
      assetsLoaded = true;
      // The clock starts from this moment, after all loading.
      startTime = System.currentTimeMillis();
    }
    System.gc();

    // enter animation loop
    Graphics graphics = getGraphics();
    while (Thread.currentThread() == thread) {
      // Requests garbage collection about every 1000 frames, about 100 seconds at the default
      // delay.
      if (count++ > 1000) {
        count = 0;
        System.gc();
      }
      // Paints directly with the component's Graphics each frame, so handlers that only change
      // state, such as mouseDrag, are shown on the next frame.
      paint(graphics);
      try {
        Thread.sleep(frameDelay);
      } catch (InterruptedException ex) {
      }

      // timing - update count-up clock and check for expired
      if (startTime > 0) {
        now = System.currentTimeMillis();
        // Worked example: 3725 seconds gives hour 1, minute 2, second 5, shown as "01:02:05"; from
        // 100 hours on the hour shows three digits.
        elapsedSeconds = ((now - startTime) / 1000);
        int elapsedHour = (int) (elapsedSeconds / 3600);
        int elapsedMinute = (int) ((elapsedSeconds % 3600) / 60);
        int elapsedSecond = (int) (elapsedSeconds % 60);
        String clock = "";
        if (elapsedHour < 10) {
          clock += "0" + elapsedHour + ":";
        } else {
          clock += elapsedHour + ":";
        }
        if (elapsedMinute < 10) {
          clock += "0" + elapsedMinute + ":";
        } else {
          clock += elapsedMinute + ":";
        }
        if (elapsedSecond < 10) {
          clock += "0" + elapsedSecond;
        } else {
          clock += elapsedSecond + "";
        }
        elapsedText = clock;
        // Time-out applies only while playing, and zeroing startTime freezes the displayed clock.
        if (gameState == 0 && elapsedSeconds > timeLimit) {
          // failed
          gameState = 2;
          startTime = 0;
        }
      }

      // if in success or failed state - go to the url
      if (gameState == 1 && !successUrl.equalsIgnoreCase("none")) {
        startTime = 0;
        try {
          URL theUrl = new URL(getDocumentBase(), successUrl);
          getAppletContext().showDocument(theUrl, successTarget);
        } catch (Exception e) {
          e.printStackTrace();
        }
        gameState = 0;
      }
      if (gameState == 2 && !failUrl.equalsIgnoreCase("none")) {
        startTime = 0;
        try {
          URL theUrl = new URL(getDocumentBase(), failUrl);
          getAppletContext().showDocument(theUrl, failTarget);
        } catch (Exception e) {
          e.printStackTrace();
        }
        gameState = 0;
      }
      // The notice runs during the first 15 seconds of every minute divisible by 8; minute 16,
      // second 3 gives a countdown of 12.
      if (!registered) {
        Date timeStamp = new Date();
        if (timeStamp.getMinutes() % 8 == 0 && timeStamp.getSeconds() < 15) {
          unregisteredCountdown = (15 - timeStamp.getSeconds());
        } else {
          unregisteredCountdown = 0;
        }
      }

    }
  }

  // attempts to parse a set of integers that are separated by spaces
  private static int[] parseIntList(String line) {
    int pos;
    if ((pos = line.indexOf("#")) >= 0) {
      // remove inlined comments
      line = line.substring(0, pos);
    }
    StringTokenizer tokenizer = new StringTokenizer(line, " ");
    int[] answers = new int[tokenizer.countTokens()];
    for (int ndx = 0; ndx < answers.length; ndx++) {
      answers[ndx] = Integer.parseInt(tokenizer.nextToken().trim());
    }
    return answers;
  }

  // attempts to parse a set of fields that are separated by '|'
  private static String[] parseFieldList(String line) {
    int pos;
    if ((pos = line.indexOf("#")) >= 0) {
      // remove inlined comments
      line = line.substring(0, pos);
    }
    StringTokenizer tokenizer = new StringTokenizer(line, "|");
    String[] answers = new String[tokenizer.countTokens()];
    for (int ndx = 0; ndx < answers.length; ndx++) {
      answers[ndx] = tokenizer.nextToken().trim();
    }
    return answers;
  }

  /**
   * Each code character is replaced by its base-36 distance from the current key character's value
   * plus addNum, with the key repeating along the code. For key character F (15), addNum 0 and
   * code character A (10), the counting stops at 31 and emits V.
   */
  private static String scrambleCode(String code, String key, int addNum) {
    char codechar;
    int keyPos = 0;
    int keynum = 0;
    int encodenum = 0;
    String answer = "";

    int keyLength = key.length();
    code = code.toUpperCase();
    key = key.toUpperCase();
    for (int n = 0; n < code.length(); n++) {
      // A key character that is neither a digit nor a letter leaves keynum at the previous
      // character's value.
      if ((codechar = key.charAt(keyPos)) >= 48 && codechar <= 57) {
        keynum = codechar - 48;
      } else if (codechar >= 65 && codechar <= 90) { // 0-9 and A-Z numbering
        keynum = 10 + (codechar - 65);
      }
      codechar = code.charAt(n);
      // count up until the shifted base-36 digit matches the code character
      encodenum = 0;
      for (int test = 0;; test++) {
        int digit = (test + keynum + addNum) % 36;
        if (digit < 10) {
          codechar = (char) (48 + digit);
        } else {
          codechar = (char) (65 + digit - 10);
        }
        if (code.charAt(n) == codechar) {
          break;
        }
        encodenum++;
      }
      if (encodenum < 10) {
        answer += "" + encodenum;
      } else {
        answer += (char) (65 + encodenum - 10);
      }
      keyPos = (keyPos + 1) % keyLength;
    }
    return answer;
  }

  /**
   * Scans from the last character backwards, adding 0-9 for digits and 10-35 for letters and
   * skipping every other character without counting it, then stops once frequency characters have
   * been counted. Example: "AB.C9" with frequency 2 adds 9 and 12 and returns 21.
   */
  private static int digitSum(String sBuffer, int frequency) {
    int nHits = 0, nSum = 0;
    for (int i = sBuffer.length() - 1; i >= 0; i--) {
      // letter = 10 + (position in alphabet)
      if (sBuffer.charAt(i) >= 'A' && sBuffer.charAt(i) <= 'Z') {
        nSum += 0 + 10 + sBuffer.charAt(i) - 'A';
        nHits++;
      } else if (sBuffer.charAt(i) >= '0' && sBuffer.charAt(i) <= '9') {
        nSum += 0 + sBuffer.charAt(i) - '0';
        nHits++;
      }
      if (nHits >= frequency) {
        break;
      }
    }
    return nSum;
  }

  // remainder of the file is event stuff
  public Dimension preferredSize() {
    return new Dimension(panelWidth, panelHeight);
  }

  // prevent the applet from clearing the screen each time
  public void update(Graphics g) {
    // paint covers the whole applet, so clearing the background first is never needed.
    paint(g);
  }

  /**
   * Every button clears the hint highlight. New restarts the clock and clears all lines; Show
   * stops the clock and marks every line drawn; Hint marks the first undrawn line in list order.
   * Hint never sets success, even when it supplies the last line.
   */
  public boolean action(Event evt, Object arg) {
    hintShown = false;
    if (evt.target == newButton) {
      // restart the timer
      startTime = System.currentTimeMillis();
      // clear entire puzzle
      for (int n = 0; n < lineCount; n++) {
        lineDrawn[n] = false;
      }
      drawnCount = 0;
      gameState = 0;
    } else if (evt.target == showButton) {
      // freeze the time and draw the entire puzzle
      startTime = 0;
      for (int n = 0; n < lineCount; n++) {
        lineDrawn[n] = true;
      }
      drawnCount = lineCount;
    } else if (evt.target == hintButton) {
      // show only one line
      hintShown = true;
      for (int n = 0; n < lineCount; n++) {
        if (!lineDrawn[n]) {
          // add the next undrawn line
          lineDrawn[n] = true;
          // remember which line was drawn
          hintIndex = n;
          drawnCount++;
          break;
        }
      }
    } else {
      return true;
    }
    repaint();
    return true;
  }

  /**
   * Builds each frame in the offscreen buffer: the notice screen alone, or the background,
   * overlay, field border, drawn lines, balls, rubber band, clock, progress, status message and
   * caption, in that order, and then copies the buffer to g.
   */
  public void paint(Graphics g) {
    // create off-screen buffer if made to do this way
    if (offscreenGraphics == null) {
      offscreenImage = createImage(panelWidth, panelHeight);
      offscreenGraphics = offscreenImage.getGraphics();
    }
    // check that graphics are preloaded
    if (!assetsLoaded) {
      return;
    }
    if (unregisteredCountdown > 0) {
      // draw on the entire applet rectangle
      offscreenGraphics.setColor(Color.black);
      offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);
      offscreenGraphics.setColor(Color.white);
      String registration = "Click to register: " + unregisteredCountdown;
      String showText[] = new String[4];
      showText[0] = "\"FunDots\"";
      showText[1] = "by";
      showText[2] = "www.puzzlesoft.example";
      showText[3] = registration;
      // The notice lines are centred within fieldWidth, not within the panel width.
      int textY = panelHeight / 2 - 30;
      for (int n = 0; n < 4; n++) {
        if (n == 0) {
          offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
        } else {
          offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        }
        int textX =
          (fieldWidth
            - offscreenGraphics.getFontMetrics().stringWidth(showText[n]))
            / 2;
        offscreenGraphics.drawString(showText[n], textX, textY);
        if (n == 0) {
          textY += 16;
        } else if (n == 2) {
          offscreenGraphics.setColor(Color.yellow);
          textY += 20;
        } else {
          textY += 13;
        }
      }
      g.drawImage(offscreenImage, 0, 0, this);
      return; // no more drawing if annoying registration prompt should be shown
    }

    // draw optional background
    if (backgroundImage != null
      && backgroundImage.getWidth(this) > 0
      && backgroundImage.getHeight(this) > 0) {
      // Tiles the background image from the top-left corner until the panel is covered.
      for (int y = 0; y < panelHeight - 1; y += backgroundImage.getHeight(this)) {
        for (int x = 0;
          x < panelWidth - 1;
          x += backgroundImage.getWidth(this)) {
          offscreenGraphics.drawImage(backgroundImage, x, y, this);
        }
      }
    } else {
      offscreenGraphics.setColor(backgroundColor);
      offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);
    }
    // draw optional foreground
    if (overlayImage != null) {
      offscreenGraphics.drawImage(overlayImage, overlayX, overlayY, this);
    }
    // draw the field boundary
    offscreenGraphics.setColor(fieldBorderColor);
    offscreenGraphics.drawRect(
      fieldX,
      fieldY,
      fieldWidth - 1,
      fieldHeight - 1);
    offscreenGraphics.setColor(lineColor);
    // draw completed lines
    for (int n = 0; n < lineCount; n++) {
      if (lineDrawn[n]) {
        if (n == hintIndex && hintShown) {
          // draw hint line
          offscreenGraphics.setColor(Color.red);
        } else {
          offscreenGraphics.setColor(lineColor);
        }
        offscreenGraphics.drawLine(
          pointX[lineFrom[n]],
          pointY[lineFrom[n]],
          pointX[lineTo[n]],
          pointY[lineTo[n]]);
      }
    }
    // draw the points
    for (int n = 0; n < pointCount; n++) {
      // Subtracting the half sizes centres the ball image on the point.
      offscreenGraphics.drawImage(
        ballImage,
        pointX[n] - ballHalfWidth,
        pointY[n] - ballHalfHeight,
        this);
    }
    if (lineStartX >= 0
      && lineStartY >= 0
      && lineEndX >= 0
      && lineEndY >= 0) {
      offscreenGraphics.setColor(lineColor);
      offscreenGraphics.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);
    }

    // draw timer
    offscreenGraphics.setColor(textColor);
    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
    offscreenGraphics.drawString(elapsedText, timerX, timerY);
    offscreenGraphics.drawRect(0, 0, panelWidth - 1, panelHeight - 1);
    offscreenGraphics.setColor(textColor);
    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));

    // draw progress
    offscreenGraphics.drawString(
      "" + drawnCount + " / " + lineCount,
      5 + fieldX,
      15 + fieldY);

    // draw status message
    if (gameState > 0) {
      offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 25));
      String theText = successText;
      if (gameState == 2) {
        theText = failText;
      }
      int textX, textY;
      textY = fieldY + panelHeight / 2 - 30;
      textX =
        fieldX
          + (fieldWidth - offscreenGraphics.getFontMetrics().stringWidth(
            theText))
            / 2;

      offscreenGraphics.setColor(Color.red);
      offscreenGraphics.drawString(theText, textX, textY - 1);
      offscreenGraphics.drawString(theText, textX, textY + 1);
      offscreenGraphics.drawString(theText, textX - 1, textY);
      offscreenGraphics.drawString(theText, textX + 1, textY);
      offscreenGraphics.setColor(Color.pink);
      offscreenGraphics.drawString(theText, textX, textY);

    }
    // draw the text only if this version is not registered
    if (!registered && mouseInside) {
      offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));

      String progName = "FunDots (C) puzzlesoft.example 2006";

      int shadowX = 10;
      int textX = 10;
      int textY = panelHeight - 2;
      // shadow
      offscreenGraphics.setColor(Color.blue);
      offscreenGraphics.drawString(
        progName,
        shadowX,
        textY - 1);
      offscreenGraphics.drawString(
        progName,
        shadowX,
        textY + 1);
      offscreenGraphics.drawString(
        progName,
        shadowX - 1,
        textY);
      offscreenGraphics.drawString(
        progName,
        shadowX + 1,
        textY);
      // text
      offscreenGraphics.setColor(Color.white);
      offscreenGraphics.drawString(progName, textX, textY);
    }

    // copy off-screen to the actual screen
    g.drawImage(offscreenImage, 0, 0, this);
  } // public void paint()
  /**
   * Sets mouseInside, which paint needs before it draws the caption for an unregistered copy.
   */
  public boolean mouseEnter(Event evt, int x, int y) {
    mouseInside = true;
    if (registered) {
      showStatus("");
    } else {
      showStatus("FunDots (C) puzzlesoft.example 2006");
    }
    // draw the text only if this unregistered version
    repaint();
    return true;
  }
  /**
   * Only updates state; the run loop repaints. When hit boxes overlap, the lowest-numbered point
   * wins.
   */
  public boolean mouseDrag(Event evt, int x, int y) {
    hintShown = false;
    lineEndX = x;
    lineEndY = y;
    dragEndIndex = -1;
    for (int n = 0; n < pointCount; n++) {
      if (x >= pointX[n] - hitRadius
        && x <= pointX[n] + hitRadius
        && y >= pointY[n] - hitRadius
        && y <= pointY[n] + hitRadius) {
        dragEndIndex = n;
        break;
      }
    }
    return true;
  }
  /**
   * Counts a line only when the press and the release landed on two different points whose ordered
   * pair is in the line list; a line that is already drawn just repaints.
   */
  public boolean mouseUp(Event evt, int x, int y) {
    lineEndX = -1;
    lineEndY = -1;
    lineStartX = -1;
    lineStartY = -1;
    if (dragStartIndex >= 0 && dragEndIndex >= 0) {
      if (dragStartIndex == dragEndIndex) {
        return true;
      }
      if (dragEndIndex < dragStartIndex) {
        // in order
        int temp = dragStartIndex;
        dragStartIndex = dragEndIndex;
        dragEndIndex = temp;
      }
      // find the matching line in the list and mark as complete
      for (int n = 0; n < lineCount; n++) {
        if (dragStartIndex == lineFrom[n] && dragEndIndex == lineTo[n]) {
          // count a line only the first time it is drawn
          if (!lineDrawn[n]) {
            lineDrawn[n] = true;
            drawnCount++;
            // Completing the last line by dragging while the clock runs is the only path to
            // success, so not after a time-up; it also stops the clock.
            if (drawnCount == lineCount && startTime > 0) {
              startTime = 0;
              gameState = 1;
            }
          }
          repaint();
          return true;
        }
      }
      repaint();
    }
    return true;
  }
  /**
   * While the notice is showing, a click opens the registration page in a new window, and the
   * press is still recorded as a drag start.
   */
  public boolean mouseDown(Event evt, int x, int y) {
    if (unregisteredCountdown > 0) {
      try {
        URL theUrl =
          new URL(
            getDocumentBase(),
            "http://www.puzzlesoft.example/cgi-bin/unregistered.cgi?p=FunDots");
        getAppletContext().showDocument(theUrl, "_blank");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The rubber band starts at the raw mouse position, not snapped to the point that was hit.
    lineStartX = x;
    lineStartY = y;
    dragStartIndex = -1;
    dragEndIndex = -1;
    for (int n = 0; n < pointCount; n++) {
      if (x >= pointX[n] - hitRadius
        && x <= pointX[n] + hitRadius
        && y >= pointY[n] - hitRadius
        && y <= pointY[n] + hitRadius) {
        dragStartIndex = n;
        break;
      }
    }
    return true;
  }
  /**
   * Cancels the rubber band and hides the caption.
   */
  public boolean mouseExit(Event evt, int x, int y) {
    lineEndX = -1;
    lineEndY = -1;
    lineStartX = -1;
    lineStartY = -1;
    mouseInside = false;
    if (!registered) {
      showStatus("FunDots (C) puzzlesoft.example 2006");
    } else {
      showStatus("");
    }
    // draw the text only if this unregistered version
    repaint();
    return true;
  }
  /**
   * Shows the mouse coordinates in the status bar.
   */
  public boolean mouseMove(Event evt, int x, int y) {
    mouseInside = true;
    if (!registered) {
      showStatus("(" + x + "," + y + ") FunDots (C) puzzlesoft.example 2006");
    } else {
      showStatus("(" + x + "," + y + ")");
    }
    return true;
  }
  /**
   * Polls every 20 ms; checkID with true starts the load, and the loop also ends when loading
   * fails or aborts, because MediaTracker counts those images as done.
   */
  private void waitForImage(int id) {
    while (!mediaTracker.checkID(id, true)) {
      try {
        Thread.sleep(20);
      } catch (Exception e) {
      }
    }
  }
} // class FunDots
