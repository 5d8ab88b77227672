/*
 * Draws a Xiangqi board in an AWT applet and lets two players take turns dragging pieces with the
 * mouse. init reads HTML parameters for colours, cell size, sounds and timer position, builds
 * translucent images for the board and the selection circle, and runs a registration check against
 * the page's host name. run, on its own thread, loads the piece, marker and background images
 * once, then repaints from an off-screen buffer every frameDelay milliseconds while updating the
 * elapsed-time text and the notice countdown. The mouse handlers change selectedIndex, the drag
 * position, the button state and the board's pieces array, all of which paint and validateMove
 * read. Pieces are signed codes, positive for red and negative for black, indexed as row * 9 +
 * column.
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
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Implements Runnable so that run() drives the load-then-repaint loop on the thread created in
 * start().
 */
public class eChineseChessboard extends Applet
 implements Runnable {

    /**
     * Printed to the console at the end of the registration check in init.
     */
    private String version =
            "eChineseChessboard (version: 2006.07.15 by www.chessapps.example)";

    /**
     * The loop in run keeps going only while the running thread is the one held here, so clearing
     * it ends the loop.
     */
    private Thread thread = null;

    private String bgImageName;

    /* off-screen image and graphics */
    private Image offscreenImage;
    private Image bgImage;
    private Graphics offscreenGraphics;
    private int width,
                height;

    private MediaTracker tracker;

    private boolean copyrightVisible = false;
    /**
     * Milliseconds slept between repaints in run.
     */
    private int frameDelay = 100;

    /**
     * Number of nested 3D rectangles paint draws at the applet's edge; 0 draws none.
     */
    private int borderWidth = 0;
    /**
     * Board index 0..89 of the piece picked up under the cursor, or -1 when nothing is selected.
     */
    private int selectedIndex = -1;

    /**
     * Set when a move captures a piece with code 1 or -1; it blocks further moves until the button
     * resets the game.
     */
    private boolean gameOver = false;

    private String moveSoundName,
                   illegalSoundName;

    private AudioClip moveSound,
                      illegalSound;
                      
    /**
     * paint returns at once until run has loaded every image and created the off-screen buffer.
     */
    private boolean resourcesLoaded = false;
    /**
     * When 1, run clears the applet and names each image file as it is loaded.
     */
    private int loadingMode = 1;

    private boolean registered = false;

    /**
     * A red piece with code c is drawn with element c - 1, so codes 1..7 map to indexes 0..6.
     */
    private Image[] redPieceImages = new Image[7];

    /**
     * A black piece with code -c is drawn with element c - 1, found as -code - 1.
     */
    private Image[] blackPieceImages = new Image[7];

    /**
     * Drawn by paint at four columns along the top edge of the river.
     */
    private Image[] markerImages = new Image[4];

    /**
     * Last cursor position reported by mouseDrag, in applet pixels; -1 means no drag has happened
     * since the selection.
     */
    private int dragX = -1,
                dragY = -1;

    /* the Xiangqi board */
    private XiangqiBoard board;

    /* user-defined colors from HTML parameters */
    private Color backgroundColor = new Color(0, 220, 220);
    private Color foregroundColor = new Color(0, 0, 0);
    private Color buttonColor = new Color(220, 220, 220);
    private Color borderColor = new Color(0, 220, 220);
    private Color lineColor = new Color(0, 0, 0);

    /* button parameters */
    private int buttonWidth = 60;
    private int buttonHeight = 25;
    private int buttonX = 0;
    private int buttonY = 0;
    /**
     * Decides which side's pieces mouseMove may select and which icon paint shows after "Turn: ".
     */
    private boolean isBlackTurn = false;
    /**
     * 0 is normal, 1 means the cursor hovers over the button (red fill), 2 means it was pressed
     * (foreground fill with background-coloured text).
     */
    private int buttonState = 0;

    /* selection circle */
    private Image selectionImage = null;
    /**
     * ARGB pixels, one row of cellSize after another, for the grey disc shown under a selected
     * piece.
     */
    private int[] circlePixels;

    /* button caption */
    private String buttonCaption = "Reset";

    /* elapsed time text and its position */
    private String elapsedText = "00:00:00";
    /**
     * Left end and baseline of the elapsed-time text, taken from the timerpos parameter.
     */
    private int timerX = 0;
    private int timerY = 0;
    /**
     * 0 means the timer is stopped; run then stops updating elapsedText.
     */
    private long startTime = 0;
    private long currentTime = 0;
    private long elapsedSeconds = 0;

    /* translucent board background image */
    private Image boardImage = null;

    /* seconds left on the registration notice screen */
    private int nagCountdown = 0;

    /**
     * Every parameter read here is parsed without a fallback, so the page must supply each one in
     * the format its parsing expects.
     */
    public void init() {
        super.init();

        // The size at init is kept for the whole run and used for the off-screen buffer, the
        // loading screen and the border.
        width = size().width;
        height = size().height;

        eChineseChessboard frm = this;
        String regvalue = "";
        String regcode = frm.getParameter("regcode");
        regcode = regcode.trim();

        // Upper-cased so sumCodeDigits, which counts only digits and capital letters, counts the
        // letters of the host name too.
        String domain = frm.getDocumentBase().getHost();
        domain = domain.toUpperCase();
      
        // registration check against the host name
        if (regvalue.length() > 5 && regvalue.compareTo(regcode) == 0) {
            frm.registered = true;
        }
        else if (sumCodeDigits(domain, 12) == 230) {
          frm.registered = true;
        }         

        else if (regcode.length() == 24) {
            String sCode = encodeCode(regcode, "eChineseChessboard", 0);
            int offset = (new Integer(sCode.substring(10, 12)).intValue());
            String sFlyCode = encodeCode(regcode, "eChineseChessboard", offset);
            regcode = sFlyCode.substring(0, 10) + sCode.substring(10,12) +
                     sFlyCode.substring(12, 24);
            int sum = 0;
            // Each slice must be decimal digits, since new Integer throws NumberFormatException
            // otherwise.
            int start = (new Integer(regcode.substring(0, 2)).intValue());
            int middle = (new Integer(regcode.substring(2, 5)).intValue());
            int end = (new Integer(regcode.substring(5, 7)).intValue());
            int multiplier = (new Integer(regcode.substring(7, 10)).intValue());
            int checksum = (new Integer(regcode.substring(12, 20)).intValue());
            int codesum = (new Integer(regcode.substring(20, 24)).intValue());
            
            // With no host name, sum stays 0 and codesum becomes 7777, so the test below reduces
            // to multiplier == 399.
            if (domain.length() > 0)
                sum = sumCodeDigits(domain, start);
            else
                codesum = 7777;

            // The modulo keeps the expected value to four digits, matching the four-character
            // codesum slice at positions 20-23.
            if (multiplier == 399 && codesum == (multiplier * sum + 7777)%10000) {
                frm.registered = true;           
            }
         }  
        System.out.println("progver: " + version);
        System.out.println("proginfo: " + domain + " " + regcode);


        // set parameters
        int[] comp = parseIntList(getParameter("bgcolor"));
        backgroundColor = new Color(comp[0], comp[1], comp[2]);

        comp = parseIntList(getParameter("fgcolor"));
        foregroundColor = new Color(comp[0], comp[1], comp[2]);

        comp = parseIntList(getParameter("linecolor"));
        lineColor = new Color(comp[0], comp[1], comp[2]);

        comp = parseIntList(getParameter("glasscolor"));
        // Packs the colour as ARGB with alpha 0x80, half opaque, so the background shows through
        // the board; each component is masked to 8 bits, so 300 becomes 44.
        int glassColor = 0x80000000 | ((comp[0] & 0xFF) << 16) | ((comp[1] & 0xFF) << 8) | (comp[2] & 0xFF);

        comp = parseIntList(getParameter("buttonbg"));
        buttonColor = new Color(comp[0], comp[1], comp[2]);

        buttonCaption = getParameter("buttoncap");

        // Pixel distance between neighbouring grid points; XiangqiBoard built from it supplies the
        // offsets, margin, point positions and pieces.
        int cellSize = Integer.parseInt(getParameter("cellsize"));
        board = new XiangqiBoard(cellSize);

        // create selection circle
        circlePixels = new int[cellSize * cellSize];
        int i = 0, j = 0;
        int r = cellSize / 2;
        // Squared radius of the disc. With cellSize 40, r is 20 and radius2 is 400, so corner
        // pixel (0,0) gives 400 + 400 = 800 and stays transparent while the centre pixel gets the
        // grey.
        int radius2 = cellSize * cellSize / 4;
        for (i = 0; i < cellSize; i++) {
            for (j = 0; j < cellSize; j++) {
                int x = j - r;
                int y = i - r;
                if (x * x + y * y <= radius2) {
                    circlePixels[i * cellSize + j] = 0x7F444444;
                }
                else {
                    circlePixels[i * cellSize + j] = 0;
                }
            }
        }

        // MemoryImageSource without a ColorModel uses the default ARGB model, so the alpha byte in
        // each pixel is honoured.
        selectionImage = createImage( new MemoryImageSource(cellSize, cellSize, 
                circlePixels, 0, cellSize) );
                
        // create board image
        int[] boardPixels = new int[board.cellSize * 8 * board.cellSize * 9];
        for (j = 0; j < board.cellSize * 8 * board.cellSize * 9; j++) {
            boardPixels[j] = glassColor;
        }
        boardImage = createImage( new MemoryImageSource
            (8 * board.cellSize, 9 * board.cellSize, boardPixels, 0, 8 * board.cellSize) );
        
        int w = -1, h = -1;
        // getWidth and getHeight return -1 until the image's size is known, so this repeats until
        // both are available.
        while (w < 0 || h < 0) {
            w = boardImage.getWidth(this);
            h = boardImage.getHeight(this);
        }
        
        // Puts the button's right edge three pixels inside the ninth cell column and its bottom
        // margin + 15 pixels above the board.
        buttonX = board.xOffset + 9 * board.cellSize - buttonWidth - 3;
        buttonY = board.yOffset - buttonHeight - (board.margin + 15);

        bgImageName = getParameter("bgimage");
        comp = parseIntList(getParameter("bordercolor"));
        borderColor = new Color(comp[0], comp[1], comp[2]);

        String sBorder = getParameter("border");
        // The border and loading parameters must be plain integers, or parseInt throws.
        borderWidth = Integer.parseInt(sBorder);

        String sLoading = getParameter("loading");
        loadingMode = Integer.parseInt(sLoading);

        moveSoundName = getParameter("audiofile1");
        // The clip is resolved against the page's base URL; moveSound plays on each legal drop.
        moveSound = getAudioClip(getDocumentBase() , moveSoundName);
        
        illegalSoundName = getParameter("audiofile2");
        illegalSound = getAudioClip(getDocumentBase() , illegalSoundName);

        // timerpos holds two numbers, the x position and the baseline y of the clock text.
        comp = parseIntList(getParameter("timerpos"));
        timerX = comp[0];
        timerY = comp[1];
    }

    /**
     * Drops everything from the first '#' on, then parses each space-separated token as an int;
     * for example "0 220 220 # cyan" gives {0, 220, 220}. Only spaces separate tokens, so "10,20"
     * is one token and parseInt throws.
     */
    private static int[] parseIntList(String param)
    {
        int commentIndex;
        if ((commentIndex = param.indexOf("#")) >= 0) {
            param = param.substring(0, commentIndex);
        }

        StringTokenizer st = new StringTokenizer(param, " ");
        int[] val = new int[st.countTokens()];
        int i = 0;

        while (i < val.length) {
            val[i] = Integer.parseInt(st.nextToken());
            i++;
        }

        return val;
    }

    /**
     * A thread is created only when none is held, so a second start call does not start a second
     * loop.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Dropping the off-screen image frees it between visits; run creates a new one when start runs
     * the loop again.
     */
    public void stop() {
        if (thread != null && thread.isAlive())
            thread.stop();
        thread = null;

        offscreenImage = null;
        System.gc(); // free memory on stop
    }

    /**
     * Releases the buffer's native resources before dropping the references.
     */
    public void destroy() {
        if (offscreenImage != null)
            offscreenImage.flush();

        offscreenImage = null;

        if (offscreenGraphics != null)
            offscreenGraphics.dispose();

        offscreenGraphics = null;

        System.gc();
    }

    /**
     * The first run loads all images and starts the clock; later runs after a restart skip
     * straight to the repaint loop.
     */
    public void run()
    {
  
        if (!resourcesLoaded) {
            // Draws straight onto the applet, since the off-screen buffer does not exist yet while
            // images load.
            Graphics g = getGraphics();

            tracker = new MediaTracker(this);

            // Each file is added under tracker ID 0 and waited for before the next, so the
            // progress line always names the file being loaded.
            for (int i = 0; i < 7; i++)
            {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading checker \"eChineseChessboard_b" + i
                            + ".gif\"...", 4, 29);
                }

                blackPieceImages[i] = getImage(getDocumentBase(), "eChineseChessboard_b" + i + ".gif");
                tracker.addImage(blackPieceImages[i], 0);
                // Waits on every image under ID 0, including those already loaded.
                waitForImages();
            }
            
            for (int i = 0; i < 7; i++)
            {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading checker \"eChineseChessboard_r" + i
                            + ".gif\"...", 4, 29);
                }

                redPieceImages[i] = getImage(getDocumentBase(), "eChineseChessboard_r" + i + ".gif");
                tracker.addImage(redPieceImages[i], 0);
                waitForImages();
            }
            
            for (int i = 0; i < 4; i++)
            {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading checker \"eChineseChessboard_s" + i
                            + ".gif\"...", 4, 29);
                }
                markerImages[i] = getImage(getDocumentBase(), "eChineseChessboard_s" + i + ".gif");
                tracker.addImage(markerImages[i], 0);
                waitForImages();
            }

            resize(width, height);
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();

            // The value "none", in any case, means paint fills the background with backgroundColor
            // instead of tiling an image.
            if (bgImageName.equalsIgnoreCase("none")) {
                bgImage = null;
            }
            else {
                bgImage = getImage(getDocumentBase(), bgImageName);
                tracker.addImage(bgImage, 0);
                waitForImages();
            }

            // From here on paint draws frames, and startTime > 0 lets the loop update the clock.
            resourcesLoaded = true;

            // start the timer
            startTime = System.currentTimeMillis();
        }

        // stop() releases the off-screen buffer; a later start makes it again.
        if (offscreenImage == null) {
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        System.gc();
        Graphics g = getGraphics();
        int gc = 0;

        // Ends once stop has cleared the thread field, since the current thread then no longer
        // matches it.
        while (Thread.currentThread() == thread) {

            // Asks for garbage collection about every 1000 frames, which is roughly every 100
            // seconds at a 100 ms delay.
            if (gc++ > 1000)
            {
                gc = 0;
                System.gc();
            }
            
            // Paints directly with the applet's Graphics each frame instead of queuing a repaint.
            paint(g);

            try {
                thread.sleep(frameDelay);
            }
            catch (InterruptedException e) { }

            if (startTime > 0)
            {
                     
                currentTime = System.currentTimeMillis();
                // 3725 elapsed seconds gives hours 1, minutes 125 / 60 = 2 and seconds 5, shown as
                // "01:02:05"; from 100 hours on, the hours take three digits.
                elapsedSeconds = (currentTime - startTime) / 1000;
                int es = (int) elapsedSeconds;
                int hours = es / 3600;
                int minutes = (es % 3600) / 60;
                int seconds = es % 60;
                String sTime = "";

                if (hours < 10)
                    sTime += "0" + hours + ":";
                else
                    sTime += hours + ":";

                if (minutes < 10)
                    sTime += "0" + minutes + ":";
                else
                    sTime += minutes + ":";

                if (seconds < 10)
                    sTime += "0" + seconds;
                else
                    sTime += seconds + "";

                elapsedText = sTime;
              
            }    

            // In the first 20 seconds of every minute divisible by 5, the countdown is 20 minus
            // the second, so at second 7 it reads 13; paint and mouseDown act on it while it is
            // above 0.
            if (!registered)
            {
                Date dateTime = new Date();
                int minute = (int) dateTime.getMinutes();
                int second = (int) dateTime.getSeconds();
                if (minute % 5 == 0 && second < 20)
                {
                    nagCountdown = 20 - second;
                }
                else
                    nagCountdown = 0;
            }                 
        }
    }

    /**
     * Calls paint without AWT's default clearing of the background, since paint covers the whole
     * buffer and copies it in one step.
     */
    public synchronized void update(Graphics g) {    
        paint(g);
    }

    /**
     * Draws every layer into offscreenGraphics and copies the finished frame to the screen once,
     * in one drawImage call, at the end.
     */
    public synchronized void paint(Graphics g) {
        
        if (!resourcesLoaded)
            return;

        // While the countdown runs, this screen replaces the whole board and paint stops here.
        if (nagCountdown > 0)
        {
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.fillRect(0, 0, width, height);
            offscreenGraphics.setColor(Color.white);           

            String[] nagText = {
                "\"eChineseChessboard\"",
                "by",
                "www.chessapps.example",
                "Click to register: " + nagCountdown
              };

            int x = 0;
            int y = (height / 2) - 30;

            for (int i = 0; i < 4; i++) {
                if (i == 0)
                    offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,14));
                else
                    offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,11));
         
                x = (width - offscreenGraphics.getFontMetrics().stringWidth(nagText[i]))/2;
                offscreenGraphics.drawString(nagText[i], x, y);
                
                if (i == 0)
                   y += 16;
                else if (i == 2)
                {
                   offscreenGraphics.setColor(Color.yellow);
                   y += 20;
                }   
                else
                   y += 13;
            }  
            g.drawImage(offscreenImage, 0, 0, this);
            return;
        }      
           
        // Tiling steps by bgImage's width and height; an image that failed to load has none, so
        // the background colour is used instead.
        if (bgImage != null && bgImage.getWidth(this) > 0 && bgImage.getHeight(this) > 0) {
            int x, y;
            // Stepping by the image's own size tiles it from the top-left corner until the applet
            // is covered.
            for (y = 0; y < height - 1; y += bgImage.getHeight(this)) {
                for (x = 0; x < width - 1; x += bgImage.getWidth(this))
                    offscreenGraphics.drawImage(bgImage, x, y, this);
            }
        }
        else {
            offscreenGraphics.setColor(backgroundColor);
            offscreenGraphics.fillRect(0, 0, width, height);
        }

        // draw the timer
        offscreenGraphics.setColor(foregroundColor);
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
        offscreenGraphics.drawString(elapsedText, timerX, timerY);

        // draw the "Turn: ..." text
        offscreenGraphics.setColor(foregroundColor);
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));
        // The "Turn:" text and its piece icon sit margin + 20 pixels above the board's top line.
        int textY = board.margin + 20;
        offscreenGraphics.drawString("Turn: ", board.xOffset + 3, board.yOffset - textY);
        
        // draw turn piece icon
        if (isBlackTurn) {
            // Shows the first image of the side to move, 60 pixels right of the "Turn:" text.
            offscreenGraphics.drawImage(blackPieceImages[0], board.xOffset + 60,
               board.yOffset - (textY - 10) - blackPieceImages[0].getHeight(this), this);
        }
        else {
            offscreenGraphics.drawImage(redPieceImages[0], board.xOffset + 60,
               board.yOffset - (textY - 10) - blackPieceImages[0].getHeight(this), this);
        }

        // draw button
        if (buttonState == 1) {
            offscreenGraphics.setColor(Color.red);
        }
        else if (buttonState == 2) {
            offscreenGraphics.setColor(foregroundColor);
        }
        else {
            offscreenGraphics.setColor(buttonColor);
        }
        offscreenGraphics.fillRoundRect(buttonX, buttonY, buttonWidth-1, buttonHeight-1, 11, 11);
        if (buttonState == 2) {
            offscreenGraphics.setColor(backgroundColor);
        }
        else {
            offscreenGraphics.setColor(foregroundColor);
        }
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 15));

        // The caption is centred horizontally in the button, with its baseline 18 pixels below the
        // button's top.
        offscreenGraphics.drawString(buttonCaption,
            buttonX + (buttonWidth - offscreenGraphics.getFontMetrics().stringWidth(buttonCaption)) / 2,
            buttonY + 18);

        offscreenGraphics.drawRoundRect(buttonX, buttonY, buttonWidth-1, buttonHeight-1, 11, 11);

        // draw board
        if (boardImage != null) {
             offscreenGraphics.drawImage(boardImage, board.xOffset, board.yOffset, this);
        }

        offscreenGraphics.setColor(lineColor);

        int i = 0;
        int j = 0;
        // draw the board lines
        int riverTop = 0;
        // Four cells down from the top line is row 4, the top edge of the river.
        int riverOffset = (board.cellSize << 2);
        int lineEnd = 0;

        // draw board markers
        offscreenGraphics.drawImage(markerImages[0], board.xOffset + board.cellSize,
           board.yOffset + riverOffset, this);

        offscreenGraphics.drawImage(markerImages[1], board.xOffset + (board.cellSize << 1),
           board.yOffset + riverOffset, this);

        offscreenGraphics.drawImage(markerImages[2], board.xOffset + (board.cellSize * 5),
           board.yOffset + riverOffset, this);

        offscreenGraphics.drawImage(markerImages[3], board.xOffset + (board.cellSize * 6),
           board.yOffset + riverOffset, this);
        
        lineEnd = 8 * board.cellSize + board.xOffset;
        
        // Ten horizontal lines, one for each row 0..9, each spanning the 8 cells between the outer
        // files.
        for (i = 0; i < 10; i++) {
            j = i * board.cellSize + board.yOffset;
            offscreenGraphics.drawLine(board.xOffset, j, lineEnd, j);
        }
        
        riverTop = 4 * board.cellSize + board.yOffset;
        int riverBottom = 5 * board.cellSize + board.yOffset;
        lineEnd = 9 * board.cellSize + board.yOffset;

        // Each of the nine files is drawn in two parts so no line crosses the river between rows 4
        // and 5.
        for (i = 0; i < 9; i++) {
            j = i * board.cellSize + board.xOffset;
            offscreenGraphics.drawLine(j, board.yOffset, j, riverTop);
            offscreenGraphics.drawLine(j, riverBottom, j, lineEnd);
        }

        // Diagonals across the palaces, columns 3 to 5 in rows 0-2 and rows 7-9.
        offscreenGraphics.drawLine(board.xOffset + (board.cellSize * 3), board.yOffset,
           board.xOffset + (board.cellSize * 5), board.yOffset + (board.cellSize << 1));
        offscreenGraphics.drawLine(board.xOffset + (board.cellSize * 5), board.yOffset,
           board.xOffset + (board.cellSize * 3), board.yOffset + (board.cellSize << 1));
        offscreenGraphics.drawLine(board.xOffset + (board.cellSize * 3), board.yOffset +
           (board.cellSize * 7), board.xOffset + (board.cellSize * 5), board.yOffset +
           (board.cellSize * 9));
        offscreenGraphics.drawLine(board.xOffset + (board.cellSize * 5), board.yOffset +
           (board.cellSize * 7), board.xOffset + (board.cellSize * 3), board.yOffset +
           (board.cellSize * 9));

        // Joins the two outer files across the river, closing the board's outline.
        offscreenGraphics.drawLine(board.xOffset, board.yOffset + (board.cellSize << 2),
           board.xOffset, board.yOffset + (board.cellSize * 5));
        offscreenGraphics.drawLine(board.xOffset + (board.cellSize << 3), board.yOffset +
           (board.cellSize << 2), board.xOffset + (board.cellSize << 3), board.yOffset + 
           (board.cellSize * 5));
 
        // Draws every piece except the selected one, centred in the cell whose top-left corner is
        // at xs, ys; an empty point, code 0, matches neither branch.
        for (i = 0; i < 90; i++) {
            if (i != selectedIndex && board.pieces[i] < 0) {
                int dataX = board.xs[i] + (board.cellSize - blackPieceImages[-board.pieces[i]-1].
                   getWidth(this)) / 2;
                int dataY = board.ys[i] + (board.cellSize - blackPieceImages[-board.pieces[i]-1].
                    getHeight(this)) / 2;
                offscreenGraphics.drawImage(blackPieceImages[-board.pieces[i]-1], dataX, dataY, this);
            }
            else if (i != selectedIndex && board.pieces[i] > 0) {
                int dataX = board.xs[i] + (board.cellSize - redPieceImages[board.pieces[i]-1].
                    getWidth(this)) / 2;
                int dataY = board.ys[i] + (board.cellSize - redPieceImages[board.pieces[i]-1].
                    getHeight(this)) / 2;
                offscreenGraphics.drawImage(redPieceImages[board.pieces[i]-1], dataX, dataY, this);
            }
        }
        
        // The selected piece is drawn last so it lies on top of the others and of its selection
        // mark.
        if (selectedIndex >= 0) 
        {
            int selectedX, selectedY;
            if (dragX >= 0) {
                // During a drag the mark's top-left corner follows the cursor, moved up and left
                // by margin.
                selectedX = dragX - board.margin;
                selectedY = dragY - board.margin;
            }
            else {
                selectedX = board.xs[selectedIndex];
                selectedY = board.ys[selectedIndex];
            }
            if (selectionImage != null) {
                // The disc is placed 6 pixels in from the mark's top-left corner.
                offscreenGraphics.drawImage(selectionImage, selectedX + 6, 
                   selectedY + 6, this);
            }

            // While dragging, the piece image is centred on the cursor instead of on its point.
            if (dragX >= 0 && board.pieces[selectedIndex] < 0) {
                int dataX = dragX - blackPieceImages[-board.pieces[selectedIndex] - 1].
                   getWidth(this) / 2;
                int dataY = dragY - blackPieceImages[-board.pieces[selectedIndex] - 1].
                   getHeight(this) / 2;
                offscreenGraphics.drawImage(blackPieceImages[-board.pieces[selectedIndex] - 1],
                   dataX, dataY, this);
            }
            else if (dragX >= 0 && board.pieces[selectedIndex] > 0) {
                int dataX = dragX - redPieceImages[board.pieces[selectedIndex] - 1].
                     getWidth(this) / 2;
                int dataY = dragY - redPieceImages[board.pieces[selectedIndex] - 1].
                     getHeight(this) / 2;
                offscreenGraphics.drawImage(redPieceImages[board.pieces[selectedIndex] - 1], 
                   dataX, dataY, this);
            }
            else if (dragX < 0 && board.pieces[selectedIndex] < 0) {
                int dataX = board.xs[selectedIndex] + (board.cellSize - blackPieceImages
                   [-board.pieces[selectedIndex]-1].getWidth(this))/2;
                int dataY = board.ys[selectedIndex] + (board.cellSize - blackPieceImages 
                   [-board.pieces[selectedIndex]-1].getHeight(this))/2;
                offscreenGraphics.drawImage(blackPieceImages[-board.pieces[selectedIndex]-1],
                    dataX, dataY, this);
            }
            else if (dragX < 0 && board.pieces[selectedIndex] > 0) {
                int dataX = board.xs[selectedIndex] + 
                   (board.cellSize - redPieceImages[board.pieces[selectedIndex]-1]
                   .getWidth(this)) / 2;
                int dataY = board.ys[selectedIndex] + 
                   (board.cellSize - redPieceImages[board.pieces[selectedIndex]-1]
                   .getHeight(this)) / 2;
                offscreenGraphics.drawImage(redPieceImages[board.pieces[selectedIndex]-1],
                   dataX, dataY, this);
            }

            offscreenGraphics.setColor(Color.red);
            // A red square one cell wide frames the selection.
            offscreenGraphics.drawRect(selectedX, selectedY, board.cellSize-1, board.cellSize-1);
        }

        // Clearing startTime on each game-over frame stops the clock in run; the text is drawn at
        // four one-pixel offsets in red and then in white on top, giving it a red outline.
        if (gameOver) {
            startTime = 0;
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 40));
            String s = "Game Over";
            int stringWidth = offscreenGraphics.getFontMetrics().stringWidth(s);
            int xs = (width - stringWidth) / 2;
            int ys = height / 2 + 30;
            offscreenGraphics.setColor(Color.red);
            offscreenGraphics.drawString(s, xs, ys-1);
            offscreenGraphics.drawString(s, xs, ys+1);
            offscreenGraphics.drawString(s, xs-1, ys);
            offscreenGraphics.drawString(s, xs+1, ys);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(s, xs, ys);
        }

        if (borderWidth != 0) {
            offscreenGraphics.setColor(borderColor);

            // Each pass moves one pixel in on every side, so borderWidth 3 draws rectangles inset
            // by 0, 1 and 2 pixels.
            for (i = 0; i < borderWidth; i++) {
                offscreenGraphics.draw3DRect(i, i, width - 1 - (i << 1),
                    height - 1 - (i << 1), true);
            }
        }

        if (!registered && copyrightVisible) {

            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String infoText = "eChineseChessboard (C) chessapps.example 2006";
            int tw = offscreenGraphics.getFontMetrics().stringWidth(infoText);
            // Places the notice at the bottom-right corner, inside the border.
            int tx = width - tw - 4 - borderWidth;
            int ty = height - borderWidth - 6;
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.drawString(infoText, tx, ty-1);
            offscreenGraphics.drawString(infoText, tx, ty+1);
            offscreenGraphics.drawString(infoText, tx-1, ty);
            offscreenGraphics.drawString(infoText, tx+1, ty);

            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(infoText, tx, ty);
        
            
        }
     
        g.drawImage(offscreenImage, 0, 0, this);
    }

    /**
     * Columns 3 to 5 form the palace; a positive colour uses rows 7 to 9 and any other value uses
     * rows 0 to 2. Point (4, 8) is in the palace for colour 1 but not for -1.
     */
    private static boolean isInPalace(int color, int x, int y)
    {
       boolean inPalace = false;
       if (color > 0) {
         if (y >= 7 && y <= 9 && x >= 3 && x <= 5)
             inPalace = true;
        }
        else {
         if (y >= 0 && y <= 2 && x >= 3 && x <= 5)
             inPalace = true;
        } 
        return inPalace;
    }

    /**
     * Leaving the applet cancels the selection and any drag, so the next mouseMove cannot drop a
     * piece.
     */
    public synchronized boolean mouseExit(Event e, int x, int y)
    {        
        selectedIndex = -1;
        dragX = dragY = -1;
        buttonState = 0;
        copyrightVisible = false;

        if (!registered)
            showStatus("eChineseChessboard (C) chessapps.example 2006");
        else
            showStatus("");
            
        return true;
    }
    
    /**
     * Pieces are never selected here; selection and dropping both happen in mouseMove.
     */
    public synchronized boolean mouseDown(Event e, int x, int y) {
        if (nagCountdown > 0) {
          // While the countdown shows, a click opens the registration page in a new window and
          // does nothing else.
          try {
            URL url = new URL(getDocumentBase(), 
                   "http://www.chessapps.example/cgi-bin/unregistered.cgi?p=eChineseChessboard");
            getAppletContext().showDocument(url, "_blank");            
          } 
          catch (Exception ex) { ex.printStackTrace(); } 
          return true;
        }

        // The hit test is half-open, so the pixel at buttonX + buttonWidth is already outside the
        // button.
        if (x >= buttonX && x < buttonX + buttonWidth &&
           y >= buttonY && y < buttonY + buttonHeight) {
            // A press resets the game: red moves first, game over is cleared, the clock restarts
            // and the board is set up again.
            buttonState = 2;
            isBlackTurn = false;
            gameOver = false;
            startTime = System.currentTimeMillis();
            board.initBoard();
        }

        return true;
    }

    /**
     * Only records the cursor; the move itself is judged in the next mouseMove, which needs dragX
     * >= 0 to know a drag took place.
     */
    public boolean mouseDrag(Event e, int x, int y) {
        buttonState = 0;
        dragX = x;
        dragY = y;
        return true;
    }

    /**
     * A piece is dropped here, on the first mouse move after a drag, and not on button release.
     * The cursor position then selects the next piece. Synchronized with paint, as are mouseDown
     * and mouseExit, since paint reads the selection and the pieces more than once.
     */
    public synchronized boolean mouseMove(Event e, int x, int y) {
        buttonState = 0;

        // Hovering over the button shows it in its hover colour until the cursor leaves.
        if (x >= buttonX && x < buttonX + buttonWidth &&
           y >= buttonY && y < buttonY + buttonHeight) {
            buttonState = 1;
        }        

        // A drop is judged only if a piece was selected and dragged, and the game is not over.
        if (!gameOver && selectedIndex >= 0 && dragX >= 0) {

            // Adding margin makes each point's cell start margin pixels before it. With cellSize
            // 40, xOffset 50 and margin 20, dragX 95 gives (95 - 50 + 20) / 40 = 1, column 1.
            int col1 = (dragX - board.xOffset + board.margin) / board.cellSize;
            int row1 = (dragY - board.yOffset + board.margin) / board.cellSize; 
            int newIndex = row1 * 9 + col1;
            boolean moveIsLegal = true;

            // A drop on the same point or off the board is illegal.
            if (newIndex == selectedIndex || col1 > 8 || row1 > 9 ||
               dragX < board.xOffset - board.margin || dragY < board.yOffset - board.margin)
               moveIsLegal = false;

            else if  (board.pieces[selectedIndex] * board.pieces[newIndex] > 0)
               moveIsLegal = false;

            else 
              moveIsLegal = validateMove(selectedIndex, newIndex) ;
            
            if (moveIsLegal)
            {
                // Capturing a piece with code 1 or -1 still makes the move but ends the game.
                if (board.pieces[newIndex] == 1 || board.pieces[newIndex] == -1)
                   gameOver = true;

                board.pieces[newIndex] = board.pieces[selectedIndex];
                board.pieces[selectedIndex] = 0;
                // The turn passes only on a legal move; an illegal drop leaves the piece where it
                // was and plays the other sound.
                isBlackTurn = !isBlackTurn;
                moveSound.play();
            } 
            else 
                illegalSound.play();   
        }
       
        // Any earlier selection ends here, so each mouse move starts from nothing selected.
        selectedIndex = -1;
        dragX = dragY = -1;
        
        // Selects the first point under the cursor that holds a piece of the side to move, so
        // hovering over a piece is enough to pick it up.
        for (int i = 0; i < 90; i++)
        {
            if (board.pieces[i] != 0 && x >= board.xs[i] && x < board.xs[i] + board.cellSize &&
                y >= board.ys[i] && y < board.ys[i] + board.cellSize && ((isBlackTurn &&
                board.pieces[i] < 0) || (!isBlackTurn && board.pieces[i] > 0)))
            {
               selectedIndex = i;
               break;
            }
        } 
        if (!registered)
            showStatus("eChineseChessboard (C) chessapps.example 2006");
        else
            showStatus("");
        
        copyrightVisible = true;
        return true;
    }

    // shifts each character of the code back by the matching keyword character plus offset (base 36)
    private static String encodeCode(String code, String keyword, int offset)
    {
        int ka = 0;
        int kv = 0;
        int ch = 0;
        int n  = 0;
        String result = "";

        int kc = keyword.length();
        // Upper-cased so letters compare with the capitals produced below.
        code = code.toUpperCase();
        keyword = keyword.toUpperCase();

        for (int i = 0; i < code.length(); i++) {

            ka = keyword.charAt(n);
            // A keyword character that is neither a digit nor a letter leaves kv at its previous
            // value.
            if (ka >= '0' && ka <= '9')
                kv = ka - 48;
            else if (ka >= 'A' && ka <= 'Z')
                kv = ka - 65 + 10;
         
            ch = code.charAt(i);    
           
            int shift = 0;
            while (true)
            {
                if ((shift + kv + offset) % 36 < 10) {
                    if (ch == (char) ((shift + kv + offset) % 36 + 48))
                       break;
                }
                else {
                    if (ch == (char) ((shift + kv + offset)% 36 + 65 - 10))
                       break;
                }
                shift++;
             }

            if (shift < 10)
                result += shift + "";
            else
                result += (char) ((shift) + 65 - 10);

            n = (n+1) % kc;

        }
        return result;
    }

    /**
     * Walks from the end of the string, adding the base-36 value of each digit or capital letter
     * and skipping other characters, until n of them are counted. For example, "AB.C" with n 2
     * adds C = 12 and B = 11 for 23, skipping the dot.
     */
    private static int sumCodeDigits(String code, int n)
    {
       int sum = 0;
       int taken = 0;
       
       for (int i = code.length() -1; i >= 0; i--)  {
           if (code.charAt(i) >= 'A' && code.charAt(i) <= 'Z') {
                sum += code.charAt(i) - 65 + 10;
                taken++;
            } 
           else if (code.charAt(i) >= '0' && code.charAt(i) <= '9') {
                sum += code.charAt(i) - 48;
                taken++;
            }

            if (taken >= n)
              break;
        }
        return sum;
    }

     /**
      * Judges a move from id1 to id2 by the piece's code, using column x = index % 9 and row y =
      * index / 9. mouseMove has already rejected drops on the same point, off the board or onto a
      * piece of the same side.
      */
     private boolean validateMove(int id1, int id2)
     {     
        int value = board.pieces[id1];
        
        int x1 = id1 % 9;
        int y1 = id1 / 9;
        int x2 = id2 % 9;
        int y2 = id2 / 9;
        int dx = Math.abs(x1-x2);
        int dy = Math.abs(y1-y2);

        boolean validMove = false;

        // Prints the move's coordinates to the console for each move checked.
        System.out.println("checker value = " + value + "\nid1 = " + id1 + ", x1 = " + x1 + ", y1 = " + y1);
        System.out.println("id2 = " + id2 + ", x2 = "+ x2 +", y2 = "+ y2);
        System.out.println("dx = " + dx + ", dy = "+ dy + "\n");

        switch (value)
        {
            // Code ±1 moves one point along a line and must stay inside its own palace.
            case 1:
               if (dx + dy  == 1 && isInPalace(1, x2, y2))
                  validMove = true;
               break;
            case -1:
               if (dx + dy  == 1 && isInPalace(-1, x2, y2))
                  validMove = true;
               break;
            // Code ±2 moves one point diagonally inside its own palace.
            case 2:
               if (dx == 1 && dy == 1 && isInPalace(1, x2, y2))
                  validMove = true;
               break;
            case -2:
               if (dx == 1 && dy == 1 && isInPalace(-1, x2, y2))
                  validMove = true;
               break;
            // Code 3 moves two points diagonally, stays in rows 5-9 (and code -3 in rows 0-4), and
            // is blocked by a piece on the midpoint.
            case 3:
               if (dx == 2 && dy == 2 && y2 >= 5 && y2 <= 9)
               {
                  // The midpoint's index; dy is 2, so y1 + y2 is even and the division is exact.
                  // From (2,9) to (4,7): 9 * 16 / 2 + 6 / 2 = 75, point (3,8).
                  int eyeId = (9 * (y1 + y2) / 2 + (x1 + x2) / 2);
                  if (board.pieces[eyeId] == 0)
                     validMove = true;
               }
               break;
            case -3:
               if (dx == 2 && dy == 2 && y2 >= 0 && y2 <= 4)
               {
                  int eyeId = 9 * (y1 + y2) / 2 + (x1 + x2) / 2;
                  if (board.pieces[eyeId] == 0)
                     validMove = true;
               }
               break;
            case 4:
            case -4:
               // Codes ±4 move any distance along a row or a file; a one-point move has nothing in
               // between and is always allowed.
               if ((dx > 0 && dy == 0) || (dx == 0 && dy > 0))
               {
                  int min = 0, max = 0, i = 0;

                  if (dx == 1 || dy == 1)
                    validMove = true;

                  else if (dx > 1)
                  {
                     // The loop walks only the points strictly between the two ends of the row.
                     if (x1 > x2) {
                       max = id1;
                       min = id2;
                     }
                     else {
                       max = id2;
                       min = id1;
                     }

                     validMove = true;
                     // Points in one row have consecutive indexes, so moving from 18 to 22 checks
                     // 19, 20 and 21.
                     for (i = min + 1; i < max; i++) {
                         if (board.pieces[i] != 0) {
                           validMove = false;
                           break;
                         }
                     }
                   }
                   else
                   {
                      if (id1 > id2) {
                        max = id1;
                        min = id2;
                       }
                      else {
                         max = id2;
                         min = id1;
                       }

                      validMove = true;
                      // Points in one file are 9 indexes apart, so stepping by 9 visits only the
                      // points strictly between the ends.
                      for (i = min + 9; i < max; i+=9) {
                          if (board.pieces[i] != 0) {
                             validMove = false;
                             break;
                         }
                       }
                    }
                }
                break;
            case 5:
            case -5:
                // Codes ±5 move in an L of one by two points and are blocked by a piece on the
                // point next to the start along the longer leg. From (1,9) to (2,7), dy is 2, so
                // the blocking point is (1,8), index 73.
                if ((dx == 1 && dy == 2) || (dx == 2 && dy == 1))
                {
                    int eyeId = 0;
                    if (dx == 2)
                        eyeId = y1 * 9 + (x1 + x2) / 2;
                    else
                        eyeId = 9 * (y1 + y2) / 2 + x1;

                    if (board.pieces[eyeId] == 0)
                       validMove = true;
                }
                break;
            case 6:
            case -6:
                // Codes ±6 move along a row or file over empty points, or capture by jumping over
                // exactly one piece; the target's colour was checked before this method runs.
                if (dx > 0 && dy == 0 || dx == 0 && dy > 0)
                {
                  int min = 0, max = 0;
                  if (dx > 0)
                  {
                      if (x1 > x2) {
                        max = id1;
                        min = id2;
                      }
                      else {
                         max = id2; 
                         min = id1;
                      }
                  
                      int interPieces = 0;
                      for (int i = min + 1; i < max; i++) {
                          if (board.pieces[i] != 0)
                              interPieces++;
                      }
                  
                      // A capture needs exactly one piece in between; a move to an empty point
                      // needs none.
                      if (board.pieces[id2] != 0 && interPieces == 1)
                          validMove = true;
                        else if (board.pieces[id2] == 0 && interPieces == 0)
                          validMove = true;
                    }
                    else
                    {
                       if (id1 > id2) {
                         max = id1;
                         min = id2;
                       }
                      else {
                         max = id2;
                         min = id1;
                      }

                       int interPieces = 0;
                       for (int i = min + 9; i < max; i+=9) {
                         if (board.pieces[i] != 0)
                           interPieces++;
                       }

                       if (board.pieces[id2] != 0 && interPieces == 1)
                          validMove = true;
                       else if (board.pieces[id2] == 0 && interPieces == 0)
                          validMove = true;
                    }
                 }
               break;
            case 7:
               // Code 7 advances toward row 0. At rows 5 and below it may only step one row
               // forward; in rows 0-4 it may also step one column sideways.
               if (y1 >= 5 && y2 - y1 == -1 && dx == 0)
                  validMove = true;
               else if (y1 <= 4 && (y2-y1 == -1 && dx == 0 || dy == 0 && dx == 1))
                  validMove = true;
               break;
            case -7:
               // Code -7 is the mirror: it advances toward row 9, and only from row 5 on may it
               // also step sideways.
               if (y1 <= 4 && y2 - y1 == 1 && dx == 0)
                  validMove = true;
               else if (y1 >= 5 && (y2-y1 == 1 && dx == 0 || dy == 0 && dx == 1))
                  validMove = true;
               break;
            // Any other code, including an empty point, is accepted without a check.
            default:
               validMove = true;
               break;
        }

        return validMove;
     }

    /**
     * Reports the size fixed in init.
     */
    public Dimension preferredSize() {
        return new Dimension(width, height);
    }

    /**
     * checkID with true also starts loading any image under ID 0 not yet requested; this polls
     * every 20 ms until all of them are finished, and an image that fails to load also counts as
     * finished.
     */
    private void waitForImages() {
        while (!tracker.checkID(0, true)) {
            try {
                Thread.sleep(20);
            }
            catch (Exception e) {}
        }
    }
}
