/*
 * A two-player chess board applet. Pieces are dragged with the mouse, moves are checked for piece
 * geometry only, and an elapsed-time clock is shown. init reads the colour, size, sound and layout
 * parameters and builds the square, highlight and promotion images; run then loads the piece
 * images and repaints from a back buffer every sleepMillis milliseconds. mouseDrag records the
 * cursor and the next mouseMove applies the drop: checkMove validates it and may itself change
 * board.pieces for castling or en passant, and keyDown finishes a pawn promotion. All of these
 * share board.pieces, selectedSquare, the drag position and the turn and castling flags, and paint
 * only reads them.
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
 * Each board.pieces entry is a signed code. Negative is white, positive is black, zero is empty,
 * and the absolute value 1 to 6 is king, queen, bishop, knight, rook and pawn, as the cases of
 * checkMove label them. A square index is row * 8 + column, so white starts on rows 6 and 7, with
 * its king on 60, and black starts on rows 0 and 1.
 */
public class eChessboard extends Applet implements Runnable {
    private String version                 = "eChessboard (version: 2006.07.15 by www.boardapps.example)";
    
    /**
     * run keeps looping only while this field holds the running thread, so setting it to null in
     * stop also ends a loop that is still between checks.
     */
    private Thread thread                 = null;
    private String backgroundImageName;
    
    /**
     * The off-screen image that paint draws into before copying it out whole. stop drops it, and
     * run makes it again when it finds it null.
     */
    private Image backBuffer;
    private Image backgroundImage;
    private Graphics backGraphics;
    private int width;
    private int height;
    private MediaTracker mediaTracker;
    private boolean hovered               = false;
    
    /**
     * The pause between repaints in run, which also sets how often the clock text is refreshed.
     */
    private int sleepMillis               = 100;
    private int borderWidth               = 0;
    
    /**
     * The square of the piece under the cursor that belongs to the side to move, or -1 when there
     * is none. paint skips it in the normal pass and draws it last so it lies on top.
     */
    private int selectedSquare            = -1;
    private boolean gameOver              = false;
    private String moveSoundName;
    private String illegalSoundName;
    private AudioClip moveSound;
    private AudioClip illegalSound;
    
    /**
     * Set once by the first run after every image is loaded. Until then paint returns without
     * drawing.
     */
    private boolean imagesLoaded          = false;
    /**
     * The value 1 shows a "Loading ..." line on screen while each piece image loads; any other
     * value loads without drawing.
     */
    private int loadingMode               = 1;
    private boolean registered            = false;
    
    /**
     * Image i is loaded from the file whose name ends in i. A piece code p is drawn with entry
     * Math.abs(p) - 1, so index 0 is the king and index 5 is the pawn.
     */
    private Image[] blackCheckers         = new Image[6];
    private Image[] whiteCheckers         = new Image[6];
    /**
     * Square-sized, half-transparent overlays built in init. The first marks the selected or
     * dragged piece and the second marks a pawn waiting for promotion.
     */
    private Image highlightImage          = null;
    private Image promotionImage          = null;
    /**
     * The cursor position of a drag in progress, or -1 when nothing is being dragged. mouseDrag
     * sets it, and mouseMove and mouseExit reset it.
     */
    private int dragX                     = -1;
    private int dragY                     = -1;
    
    private BoardLayout board;
    
    private Color lightColor              = new Color(255, 255,   0);
    private Color darkColor               = new Color(255, 204,  51);
    private Color backgroundColor         = new Color(  0, 220, 220);
    private Color foregroundColor         = new Color(  0,   0,   0);
    private Color buttonColor             = new Color(220, 220, 220);
    private Color borderColor             = new Color(  0, 220, 220);
    
    private int buttonWidth               = 60;
    private int buttonHeight              = 25;
    private int buttonX                   = 0;
    private int buttonY                   = 0;
    
    /**
     * True while white is to move. Only pieces of the matching sign can be selected, and each
     * applied move flips it.
     */
    private boolean whiteTurn             = true;
    /**
     * Holds the winner once a king has been captured, and is read only while gameOver is true.
     */
    private boolean whiteWon              = true;
    
    /**
     * Castling rights for each side. A king move clears both of that colour, and a rook move from
     * its corner square clears that side's right. The reset button sets all four to true again.
     */
    private boolean whiteKingSideCastle   = true;
    private boolean whiteQueenSideCastle  = true;
    private boolean blackKingSideCastle   = true;
    private boolean blackQueenSideCastle  = true;
    
    private int buttonState               = 0; // 0 = normal, 1 = mouse-over, 2 = pressed
    private String buttonLabel            = "Reset";
    
    private Image boardImage              = null;
    
    /**
     * Seconds left on the unregistered notice screen, or 0 when it is not shown. run sets it, and
     * while it is above zero paint shows only that screen and mouseDown opens a page.
     */
    private int trialCountdown            = 0;
    
    private String elapsedText            = "00:00:00";
    private int timerX                    = 0;
    private int timerY                    = 0;
    /**
     * The time the clock counts from, in milliseconds. A value of 0 stops the clock, which paint
     * sets once the game is over, and it starts again on the first load or on reset.
     */
    private long startTime                = 0;
    private long now                      = 0;
    private long elapsedSeconds           = 0;
    
    /**
     * When nonzero, a pawn on promotionSquare waits for keyDown to replace it. The sign is also
     * the colour sign of the new piece code.
     */
    private int promotionDirection        = 0; // -1 = White, +1 = Black
    private int promotionSquare           = 0;
    private int passedPawn                = -1; // square of a pawn that has just made a double step
    
    /**
     * Text for the centred message panel. An empty string hides the panel, and it is cleared on a
     * drag or a reset.
     */
    private String message                = "";
    
    public eChessboard() {
    }
    
    public void init()   {
        super.init();

        // The applet size is read once here. Every later layout step and the back buffer use these
        // values, and preferredSize reports them.
        width  = size().width;
        height = size().height;
        
        // Registration is granted by any one of three checks. The first compares a fixed
        // identifier with the regcode parameter, the second sums the last alphanumeric characters
        // of the host name, and the third decodes a 24-character regcode.
        String identifier = "";
        String registrationCode = getParameter("regcode").trim();
        
        // The host name is upper-cased because alphanumericChecksum only counts the characters 'A'
        // to 'Z' and '0' to '9'.
        String connectingCodeBase = getDocumentBase().getHost().toUpperCase();
        if (identifier.length() > 5 && identifier.compareTo(registrationCode) == 0) {
            /* simple method */
            this.registered = true;
        } else if (alphanumericChecksum(connectingCodeBase, 12) == 230) {
            /* registered all-versions */
            this.registered = true;
        } else if (registrationCode.length() == 24) {
            // The code is transformed twice. The first pass uses seed 0, and its characters 10 and
            // 11, read as a two-digit number, are the seed of the second pass. The result keeps
            // those two characters from the first pass and takes the rest from the second.
            String s = "eChessboard";
            String tmp = transformCode(registrationCode, s, 0);
            String tmp2 = transformCode(registrationCode, s, new Integer(tmp.substring(10, 12)).intValue());
            registrationCode = tmp2.substring(0, 10) + tmp.substring(10, 12) + tmp2.substring(12, 24);
            
            int calcChecksum = 0;
            // Each field is read from fixed positions as a decimal number. A non-digit in any of
            // these ranges makes the Integer constructor throw NumberFormatException, which ends
            // init.
            int shift = new Integer(registrationCode.substring(0, 2)).intValue();
            int productID1 = new Integer(registrationCode.substring(2, 5)).intValue();
            int apg = new Integer(registrationCode.substring(5, 7)).intValue();
            int productID2 = new Integer(registrationCode.substring(7, 10)).intValue();
            int serial = new Integer(registrationCode.substring(12, 20)).intValue();
            int checksum = new Integer(registrationCode.substring(20, 24)).intValue();
            if (connectingCodeBase.length() > 0) calcChecksum = alphanumericChecksum(connectingCodeBase, shift);
            else checksum = 7777;
            
            if (229 == productID2 && checksum == (productID2 * calcChecksum + 7777) % 10000) this.registered = true;
        }
        
        System.out.println("progver: " + version);
        System.out.println("proginfo: " + connectingCodeBase + " " + registrationCode);
        
        // Each colour parameter holds three space-separated integers for red, green and blue.
        // parseIntList drops any text after '#'.
        int[] rgb = parseIntList(getParameter("bgcolor"));
        backgroundColor = new Color(rgb[0], rgb[1], rgb[2]);
        rgb = parseIntList(getParameter("fgcolor"));
        foregroundColor = new Color(rgb[0], rgb[1], rgb[2]);
        rgb = parseIntList(getParameter("buttonbg"));
        buttonColor = new Color(rgb[0], rgb[1], rgb[2]);
        buttonLabel = getParameter("buttoncap");
        
        // board square colors
        rgb = parseIntList(getParameter("lightcolor"));
        lightColor = new Color(rgb[0], rgb[1], rgb[2]);
        // Packs the light colour as ARGB with alpha 128 for the MemoryImageSource pixels. For
        // example, red 255, green 204, blue 51 gives 0x80FFCC33.
        int lightRGB = (128 & 0xff) << 24 | (rgb[0] & 0xff) << 16 | (rgb[1] & 0xff) <<  8 | (rgb[2] & 0xff);
        rgb = parseIntList(getParameter("darkcolor"));
        darkColor = new Color(rgb[0], rgb[1], rgb[2]);
        int darkRGB = (128 & 0xff) << 24 | (rgb[0] & 0xff) << 16 | (rgb[1] & 0xff) <<  8 | (rgb[2] & 0xff);

        // create board
        int squareSize = Integer.parseInt(getParameter("cellsize"));
        // Created before anything that uses positions, because originX, originY, xs and ys of the
        // board give the pixel place of the board and of each square below.
        board = new BoardLayout(this, squareSize);
        
        // create highlight
        int[] colors = new int[squareSize * squareSize];
        for (int i=0; i<squareSize*squareSize; i++) {
            // Alpha 127 with pure red gives a half-transparent red square for the highlight.
            colors[i] = ((127 << 24) & 0xff000000) | ((255 << 16) & 0xff0000) | ((0 <<  8) & 0xff00) | (0 & 0xff);
        }
        highlightImage = createImage(new MemoryImageSource(squareSize, squareSize, colors, 0, squareSize));
        
        // create promotional image (underlay)
        colors = new int[squareSize * squareSize];
        for (int i=0; i<squareSize*squareSize; i++) {
            // Alpha 127 with white gives a half-transparent white square under a pawn that is
            // being promoted.
            colors[i] = ((127 << 24) & 0xff000000) | ((255 << 16) & 0xff0000) | ((255 <<  8) & 0xff00) | (255 & 0xff);
        }
        promotionImage = createImage(new MemoryImageSource(squareSize, squareSize, colors, 0, squareSize));
        
        // create board background image
        colors = new int[64 * board.squareSize * board.squareSize];
        // n is the pixel count of the full board, (8 * squareSize) squared, and it matches the
        // length of colors.
        for (int i=0, n=board.squareSize*8*board.squareSize*8; i<n; i++) {
            // i / squareSize % 8 is the square's column and i / (squareSize * 8) / squareSize its
            // row; an even sum takes lightRGB. With squareSize 40, pixel 0 lies in square (0, 0) and
            // is light, while pixel 40 lies in column 1 and is dark.
            if ((i / board.squareSize % 8 + (i / (board.squareSize*8) / board.squareSize)) % 2 == 0) colors[i] = lightRGB;
            else colors[i] = darkRGB;
        }
        boardImage = createImage(new MemoryImageSource(board.squareSize * 8, board.squareSize * 8, colors, 0, board.squareSize * 8));
        // wait until the board image has a size
        while (true) {
            // The image reports -1 for its size until it has been produced, so the loop spins
            // until both sizes are at least zero before the board is drawn.
            int testWidth  = -1;
            int testHeight = -1;
            testWidth  = boardImage.getWidth(this);
            testHeight = boardImage.getHeight(this);
            if (testWidth >= 0 && testHeight >= 0) break;
        }

        // position reset button
        buttonX = board.originX + board.squareSize * 8 - buttonWidth - 3;
        buttonY = board.originY - buttonHeight - 10;
        
        // The value "none", in any case, means no background image, and paint then fills with
        // backgroundColor.
        backgroundImageName = getParameter("bgimage");
        rgb = parseIntList(getParameter("bordercolor"));
        borderColor = new Color(rgb[0], rgb[1], rgb[2]);
        // The number of nested 3D rectangles paint draws around the edge. 0 means no border.
        borderWidth = Integer.parseInt(getParameter("border"));
        loadingMode = Integer.parseInt(getParameter("loading"));
        
        moveSoundName    = getParameter("audiofile1");
        // The move sound plays on each applied move, and the illegal sound plays on a rejected
        // drop.
        moveSound = getAudioClip(getDocumentBase(), moveSoundName);
        illegalSoundName = getParameter("audiofile2");
        illegalSound = getAudioClip(getDocumentBase(), illegalSoundName);
        
        // timerpos gives the x and y of the clock text's baseline.
        rgb = parseIntList(getParameter("timerpos"));
        timerX = rgb[0];
        timerY = rgb[1];
    }
    
    /**
     * Parses a space-separated list of integers. Any text from the first '#' is ignored, so "255
     * 204 51 # gold" gives {255, 204, 51}, and an empty string gives an empty array. A token that
     * is not a number throws NumberFormatException.
     */
    private static int[] parseIntList(String ln) {
        int commentPos = -1;
        if ((commentPos = ln.indexOf("#")) >= 0) ln = ln.substring(0, commentPos);
        StringTokenizer st = new StringTokenizer(ln, " ");
        int[] r = new int[st.countTokens()];
        for (int i=0; i<r.length; i++) r[i] = Integer.parseInt(st.nextToken());
        return r;
    }
    
    
    /* START APPLET */
    
    public void start() {
        // A thread is started only when none is running, so a repeated start does not add a second
        // repaint loop.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    /* STOP APPLET */
    
    public void stop() {
        // Ends the repaint loop and releases the back buffer. imagesLoaded stays true, so a later
        // start reloads nothing.
        if (thread != null && thread.isAlive()) thread.stop();
        thread = null;
        
        backBuffer = null;
        System.gc();
    }
    
    /* DESTROY APPLET */
    
    public void destroy() {
        // Frees the back buffer and its graphics. The null checks cover a destroy that comes
        // before run has made them.
        if (backBuffer != null) backBuffer.flush();
        backBuffer = null;
        if (backGraphics != null) backGraphics.dispose();
        backGraphics = null;
        System.gc();
    }
    
    /* HANDLE EVENTS */
    
    
    public boolean keyDown(Event evt, int key) {
        // Only acts while a promotion is waiting. The new code is the colour sign times the piece
        // value. For white (-1), 'Q' gives -1 << 1 = -2, 'R' gives -5, 'B' gives -3 and 'N' gives
        // -1 << 2 = -4. Any other key leaves the pawn and the wait unchanged.
        if (promotionDirection != 0) {
            if (key == 'q' || key == 'Q') {
                board.pieces[promotionSquare] = promotionDirection << 1;
                promotionDirection = 0;
            } else if (key == 'r' || key == 'R') {
                board.pieces[promotionSquare] = promotionDirection * 5;
                promotionDirection = 0;
            } else if (key == 'b' || key == 'B') {
                board.pieces[promotionSquare] = promotionDirection * 3;
                promotionDirection = 0;
            } else if (key == 'n' || key == 'N') {
                board.pieces[promotionSquare] = promotionDirection << 2;
                promotionDirection = 0;
            }
        }
        return true;
    }
    
    /* RUN APPLET */
    
    
    public void run() {
        // Images load on the first run only. imagesLoaded then stays true, so a later start only
        // makes again the back buffer that stop() released.
        if (!imagesLoaded) {
            // Screen graphics are used for the loading text because the back buffer is only made
            // after the images.
            Graphics g = getGraphics();
            
            mediaTracker = new MediaTracker(this);
            
            // loads images
            for (int i=0; i<6; i++) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading checker \"eChessboard_w" + i + ".gif\"...", 4, 29);
                }
                whiteCheckers[i] = getImage(getDocumentBase(), "eChessboard_w" + i + ".gif");
                mediaTracker.addImage(whiteCheckers[i], 0);
                waitForImages();
            }
            
            for (int i=0; i<6; i++) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading checker \"eChessboard_b" + i + ".gif\"...", 4, 29);
                }
                blackCheckers[i] = getImage(getDocumentBase(), "eChessboard_b" + i + ".gif");
                mediaTracker.addImage(blackCheckers[i], 0);
                waitForImages();
            }
            
            // The back buffer is made only now, so paint, which returns until imagesLoaded, never
            // draws into a missing buffer.
            resize(width, height);
            backBuffer = createImage(width, height);
            backGraphics = backBuffer.getGraphics();
            
            if (backgroundImageName.equalsIgnoreCase("none")) {
                backgroundImage = null;
            } else {
                backgroundImage = getImage(getDocumentBase(), backgroundImageName);
                mediaTracker.addImage(backgroundImage, 0);
                waitForImages();
            }
            
            imagesLoaded = true;
            
            startTime = System.currentTimeMillis();
        }
        if (backBuffer == null) {
            backBuffer = createImage(width, height);
            backGraphics = backBuffer.getGraphics();
        }
        
        System.gc();
        // The loop drives painting directly rather than through repaint, calling the synchronized
        // paint once per pass.
        Graphics g = getGraphics();
        
        int gcCounter = 0;
        
        while (Thread.currentThread() == thread) {
            // Asks for a collection about every thousand passes, which is roughly every 100
            // seconds at the default 100 ms sleep.
            if (gcCounter++ > 1000) {
                gcCounter = 0;
                System.gc();
            }
            paint(g);
            
            try {
                Thread.currentThread().sleep(sleepMillis);
            } catch (InterruptedException e) {}
            
            if (startTime > 0) {
                now = System.currentTimeMillis();
                // Splits the elapsed seconds into zero-padded hours, minutes and seconds. For
                // example, 3725 seconds gives 1, 2 and 5, shown as "01:02:05". Hours above 99
                // print in full.
                elapsedSeconds = (now - startTime) / 1000;
                int hours   = (int) (elapsedSeconds / 3600);
                int minutes = (int) (elapsedSeconds % 3600 / 60);
                int seconds = (int) (elapsedSeconds % 60);
                
                String timerText = "";
                if (hours < 10) timerText += "0" + hours + ":";
                else            timerText += hours + ":";
                if (minutes < 10) timerText += "0" + minutes + ":";
                else              timerText += minutes + ":";
                if (seconds < 10) timerText += "0" + seconds;
                else              timerText += seconds + "";
                elapsedText = timerText;
            }
            
            // Unregistered copies show the notice screen for the first 20 seconds of every fifth
            // minute. At minute 10, second 5, the countdown is 15, and it returns to 0 after
            // second 19.
            if (!registered) {
                Date date = new Date();
                if (date.getMinutes() % 5 == 0 && date.getSeconds() < 20) {
                    trialCountdown = 20 - date.getSeconds();
                } else {
                    trialCountdown = 0;
                }
            }
        }
    }
    
    /* PAINT CODE */
    
    public synchronized void update(Graphics g) {
        // Goes straight to paint without clearing first, since paint covers the whole area from
        // the back buffer and so avoids flicker.
        paint(g);
    }
    
    /**
     * Draws into backBuffer and copies it out in one call. Synchronized so the animation thread
     * and AWT repaints do not interleave on backGraphics, and with the mouse handlers that change
     * the selection and the pieces it reads more than once.
     */
    public synchronized void paint(Graphics g) {
        if (!imagesLoaded) return;
        
        // While the countdown runs, only the notice is drawn, and the rest of the frame is
        // skipped.
        if (trialCountdown > 0) {
            backGraphics.setColor(Color.blue);
            backGraphics.fillRect(0, 0, width, height);
            backGraphics.setColor(Color.white);
            String[] lines = new String[] {
                "\"eChessboard\"", "by", "www.boardapps.example", "Click to register: " + trialCountdown
            };
            // Lines start 30 pixels above the centre. The gap is 16 after the title, 20 after the
            // third line, where the colour turns yellow for the last line, and 13 otherwise.
            int startY = height / 2 - 30;
            for (int k=0; k<lines.length; k++) {
                int cx = 0;
                if (k == 0) backGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                else        backGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                cx = (width  - backGraphics.getFontMetrics().stringWidth(lines[k])) / 2;
                backGraphics.drawString(lines[k], cx, startY);
                if (k == 0) startY += 16;
                else if (k == 2) {
                    backGraphics.setColor(Color.yellow);
                    startY += 20;
                } else startY += 13;
            }
            g.drawImage(backBuffer, 0, 0, this);
            return;
        }

        // clear offscreen image; a background image that failed to load has no size to tile by
        if (backgroundImage != null && backgroundImage.getWidth(this) > 0 && backgroundImage.getHeight(this) > 0) {
            // draw background image
            for (int y=0; y<height-1; y+= backgroundImage.getHeight(this)) {
                for (int x=0; x<width-1; x+= backgroundImage.getWidth(this)) {
                    backGraphics.drawImage(backgroundImage, x, y, this);
                }
            }
        } else {
            // clear background
            backGraphics.setColor(backgroundColor);
            backGraphics.fillRect(0, 0, width, height);
        }
        
        backGraphics.setColor(foregroundColor);
        backGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
        backGraphics.drawString(elapsedText, timerX, timerY);
        
        backGraphics.setColor(foregroundColor);
        backGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));
        backGraphics.drawString("Turn: ", board.originX + 3, board.originY - 10);
        
        // The image at index 3, piece value 4, marks whose turn it is. Its height is taken from
        // the white image in both branches to place it above the board.
        if (whiteTurn) backGraphics.drawImage(whiteCheckers[3], board.originX + 60, board.originY - 5 - whiteCheckers[3].getHeight(this), this);
        else           backGraphics.drawImage(blackCheckers[3], board.originX + 60, board.originY - 5 - whiteCheckers[3].getHeight(this), this);
        
        // The button is red on mouse-over, takes the foreground colour while pressed, and
        // otherwise uses buttonColor. While pressed, the label is drawn in the background colour
        // so it stays readable.
        if (buttonState == 1) {
            backGraphics.setColor(Color.red);
        } else if (buttonState == 2) {
            backGraphics.setColor(foregroundColor);
        } else {
            backGraphics.setColor(buttonColor);
        }
        
        backGraphics.fillRoundRect(buttonX, buttonY, buttonWidth - 1, buttonHeight - 1, 11, 11);
        if (buttonState == 2) backGraphics.setColor(backgroundColor);
        else backGraphics.setColor(foregroundColor);
        backGraphics.setFont(new Font("Helvetica", Font.BOLD, 15));
        backGraphics.drawString(buttonLabel, buttonX + (buttonWidth - backGraphics.getFontMetrics().stringWidth(buttonLabel)) / 2, buttonY + 18);
        backGraphics.drawRoundRect(buttonX, buttonY, buttonWidth - 1, buttonHeight - 1, 11, 11);
        
        // draw board
        if (boardImage != null) backGraphics.drawImage(boardImage, board.originX, board.originY, this);
        
        int px = 0;
        int py = 0;
        // Negative codes use the white images and positive ones the black, with each image centred
        // in its square. The selected square is skipped here and drawn afterwards.
        for (int i=0; i<64; i++) {
            if (i != selectedSquare && board.pieces[i] < 0) {
                px = board.xs[i] + (board.squareSize - whiteCheckers[-board.pieces[i] - 1].getWidth(this)) / 2;
                py = board.ys[i] + (board.squareSize - whiteCheckers[-board.pieces[i] - 1].getHeight(this)) / 2;
                backGraphics.drawImage(whiteCheckers[-board.pieces[i] - 1], px, py, this);
            } else if (i != selectedSquare && board.pieces[i] > 0) {
                px = board.xs[i] + (board.squareSize - blackCheckers[board.pieces[i] - 1].getWidth(this)) / 2;
                py = board.ys[i] + (board.squareSize - blackCheckers[board.pieces[i] - 1].getHeight(this)) / 2;
                backGraphics.drawImage(blackCheckers[board.pieces[i] - 1], px, py, this);
            }
        }
        
        if (selectedSquare >= 0) {
            
            int hx = 0;
            int hy = 0;
            
            // During a drag, the highlight and the piece follow the cursor, centred on it.
            // Otherwise they stay on the selected square.
            if (dragX >= 0) {
                hx = dragX - board.squareSize / 2;
                hy = dragY - board.squareSize / 2;
            } else {
                hx = board.xs[selectedSquare];
                hy = board.ys[selectedSquare];
            }
            
            if (highlightImage != null) backGraphics.drawImage(highlightImage, hx, hy, this);
            
            if (dragX >= 0 && board.pieces[selectedSquare] < 0) {
                px = dragX - whiteCheckers[-board.pieces[selectedSquare] - 1].getWidth(this) / 2;
                py = dragY - whiteCheckers[-board.pieces[selectedSquare] - 1].getHeight(this) / 2;
                backGraphics.drawImage(whiteCheckers[-board.pieces[selectedSquare] - 1], px, py, this);
            } else if (dragX >= 0 && board.pieces[selectedSquare] > 0) {
                px = dragX - blackCheckers[board.pieces[selectedSquare] - 1].getWidth(this) / 2;
                py = dragY - blackCheckers[board.pieces[selectedSquare] - 1].getHeight(this) / 2;
                backGraphics.drawImage(blackCheckers[board.pieces[selectedSquare] - 1], px, py, this);
            } else if (dragX < 0 && board.pieces[selectedSquare] < 0) {
                px = board.xs[selectedSquare] + (board.squareSize - whiteCheckers[-board.pieces[selectedSquare] - 1].getWidth(this)) / 2;
                py = board.ys[selectedSquare] + (board.squareSize - whiteCheckers[-board.pieces[selectedSquare] - 1].getHeight(this)) / 2;
                backGraphics.drawImage(whiteCheckers[-board.pieces[selectedSquare] - 1], px, py, this);
            } else if (dragX < 0 && board.pieces[selectedSquare] > 0) {
                px = board.xs[selectedSquare] + (board.squareSize - blackCheckers[board.pieces[selectedSquare] - 1].getWidth(this)) / 2;
                py = board.ys[selectedSquare] + (board.squareSize - blackCheckers[board.pieces[selectedSquare] - 1].getHeight(this)) / 2;
                backGraphics.drawImage(blackCheckers[board.pieces[selectedSquare] - 1], px, py, this);
            }
            
            backGraphics.setColor(Color.red);
            backGraphics.drawRect(hx, hy, board.squareSize - 1, board.squareSize - 1);
        }
        
        // promoting image
        if (promotionDirection != 0) {
            if (promotionImage != null) backGraphics.drawImage(promotionImage, board.xs[promotionSquare], board.ys[promotionSquare], this);
            message = "Promotion of Pawn: press 'Q', 'R', 'B', or 'N'";
        }
        
        // draw message panel
        if (message.length() > 0) {
            backGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            // The panel is the text width plus 20 pixels, centred horizontally, with its bottom
            // edge 10 pixels below the vertical middle.
            int tx = (width - backGraphics.getFontMetrics().stringWidth(message) - 20) / 2;
            int ty = height / 2 + 10;
            backGraphics.setColor(backgroundColor);
            backGraphics.fillRect(tx, ty - 20, backGraphics.getFontMetrics().stringWidth(message) + 20, 20);
            backGraphics.setColor(foregroundColor);
            backGraphics.drawRect(tx, ty - 20, backGraphics.getFontMetrics().stringWidth(message) + 20, 20);
            backGraphics.drawString(message, tx + 10, ty - 5);
        }
        
        if (gameOver) {
            // Zeroing startTime stops run from updating the clock, so the time stays at the moment
            // the game ended.
            startTime = 0;
            backGraphics.setFont(new Font("Helvetica", Font.BOLD, 40));
            String s = "White Wins!";
            if (!whiteWon) s = "Black Wins!";
            int tx = (width - backGraphics.getFontMetrics().stringWidth(s)) / 2;
            int ty = height / 2 + 30;
            
            // shadow
            backGraphics.setColor(Color.red);
            backGraphics.drawString(s, tx, ty - 1);
            backGraphics.drawString(s, tx, ty + 1);
            backGraphics.drawString(s, tx - 1, ty);
            backGraphics.drawString(s, tx + 1, ty);
            backGraphics.setColor(Color.white);
            backGraphics.drawString(s, tx, ty);
        }
        
        // draw border
        if (borderWidth != 0) {
            backGraphics.setColor(borderColor);
            // Each pass draws a rectangle one pixel further in, so borderWidth 3 gives three
            // nested frames.
            for (int b=0; b<borderWidth; b++) {
                backGraphics.draw3DRect(b, b, width - 1 - 2 * b, height - 1 - 2 * b, true);
            }
        }
        
        // registration
        if (!(registered) && hovered) {
            backGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String s = "eChessboard (C) boardapps.example 2006";
            int tx = width - backGraphics.getFontMetrics().stringWidth(s) - 4 - borderWidth;
            int ty = 12 + borderWidth;
            
            // shadow
            backGraphics.setColor(Color.blue);
            backGraphics.drawString(s, tx, ty - 1);
            backGraphics.drawString(s, tx, ty + 1);
            backGraphics.drawString(s, tx - 1, ty);
            backGraphics.drawString(s, tx + 1, ty);
            backGraphics.setColor(Color.white);
            backGraphics.drawString(s, tx, ty);
        }
        
        g.drawImage(backBuffer, 0, 0, this);
    }
    
    public synchronized boolean mouseExit(Event evt, int x, int y) {
        // Leaving the applet drops the selection and any drag, so a drag that ends outside is
        // never applied.
        selectedSquare = -1;
        buttonState = 0;
        dragX = -1;
        dragY = -1;
        
        hovered = false;
        if (!registered) showStatus("eChessboard (C) boardapps.example 2006"); else showStatus("");
        
        return true;
    }
    
    public boolean mouseDrag(Event evt, int x, int y) {
        // Only records the cursor. The drop is applied by the next mouseMove, which runs once the
        // button has been released.
        message = "";
        buttonState = 0;
        dragX = x; dragY = y;
        return true;
    }
    
    public synchronized boolean mouseDown(Event evt, int x, int y) {
        // While the notice screen shows, a click only opens the registration page, and the board
        // ignores it.
        if (trialCountdown > 0) {
            try {
                URL url = new URL(getDocumentBase(), "http://www.boardapps.example/cgi-bin/unregistered.cgi?p=" + "eChessboard");
                getAppletContext().showDocument(url, "_blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        
        // A click inside the reset button's box restores the turn, the castling rights, the clock
        // and the pieces, and clears any waiting promotion and message.
        if (x >= buttonX && x < buttonX + buttonWidth && y >= buttonY && y < buttonY + buttonHeight) {
            message = "";
            promotionDirection = 0;
            buttonState = 2;
            whiteTurn = true;

            gameOver = false;
            
            whiteKingSideCastle   = true;
            whiteQueenSideCastle  = true;
            blackKingSideCastle   = true;
            blackQueenSideCastle  = true;
            
            startTime = System.currentTimeMillis();
            
            board.initialize();
        }
        
        return true;
    }
    
    public synchronized boolean mouseMove(Event evt, int x, int y) {
        buttonState = 0;
        // The hover state is set again on every move, so the button loses its red once the cursor
        // leaves its box.
        if (x >= buttonX && x < buttonX + buttonWidth && y >= buttonY && y < buttonY + buttonHeight) buttonState = 1;
        
        // if not game over and a selected piece has been dragged
        if (!gameOver && selectedSquare >= 0 && dragX >= 0) {
            boolean canMove = true;
            // Maps the drop point to a square. For example, with origin (20, 20) and squareSize
            // 40, a drop at (105, 70) gives row 1 and column 2, which is square 10.
            int toSquare = ((dragY - board.originY) / board.squareSize) * 8 + (dragX - board.originX) / board.squareSize;
            if (toSquare == selectedSquare) canMove = false;
            // A drop off the board is illegal; the division above would take it into another row.
            if (dragX < board.originX || dragX >= board.originX + 8 * board.squareSize ||
                dragY < board.originY || dragY >= board.originY + 8 * board.squareSize) canMove = false;
            // A positive product means both squares hold pieces of the same colour, so the move
            // would capture one's own piece.
            if (canMove && board.pieces[selectedSquare] * board.pieces[toSquare] > 0) canMove = false;
            // checkMove runs last because it can change the board for castling or en passant and
            // can start a promotion, so it must only see drops that passed the earlier tests.
            if (canMove) canMove = checkMove(selectedSquare, toSquare);
            if (canMove) {
            
                // There is no check or mate detection. The game ends when a king is captured, and
                // capturing the black king (1) means white wins.
                if (board.pieces[toSquare] == 1 || board.pieces[toSquare] == -1) {
                    gameOver = true;
                    whiteWon = board.pieces[toSquare] == 1;
                }
            
                // Only the move right after a pawn's double step may take that pawn en passant.
                passedPawn = Math.abs(board.pieces[selectedSquare]) == 6 && Math.abs(toSquare - selectedSquare) == 16 ? toSquare : -1;
                board.pieces[toSquare] = board.pieces[selectedSquare];
                board.pieces[selectedSquare] = 0;
                whiteTurn = !whiteTurn;
                moveSound.play();
            } else {
                illegalSound.play();
            }
        }
        
        // After any drop attempt, the selection is rebuilt from the cursor, so the piece under the
        // pointer is highlighted only if it belongs to the side now to move.
        selectedSquare = -1;
        dragX = -1;
        dragY = -1;
        
        for (int i=0; i<64; i++) {
            if (board.pieces[i] != 0                  &&
                x >= board.xs[i]                      && 
                x <  board.xs[i] + board.squareSize   && 
                y >= board.ys[i]                      &&
                y <  board.ys[i] + board.squareSize   &&
                (whiteTurn && board.pieces[i] < 0   ||
                 !whiteTurn && board.pieces[i] > 0)) {
                selectedSquare = i;
                break;
            }
        }
        if (!registered) showStatus("eChessboard (C) boardapps.example 2006"); else showStatus("");
        hovered = true;
        return true;
    }
    
    private boolean checkMove(int fromSquare, int toSquare) {
        // Checks only the move shape and, for sliding pieces, that the squares between are empty.
        // It can also change the board and flags: it moves the rook when castling, removes a pawn
        // taken en passant, clears castling rights, and sets or clears a waiting promotion.
        boolean canMove = false;
        
        int piece = board.pieces[fromSquare];
        // Columns and rows come from the square index. Square 52 is row 6, column 4.
        int fromColumn = fromSquare % 8;
        int fromRow    = fromSquare / 8;
        int toColumn   = toSquare  % 8;
        int toRow      = toSquare  / 8;
        int columnDisplacement = Math.abs(fromColumn - toColumn);
        int rowDisplacement    = Math.abs(fromRow - toRow);
        
        switch (piece) {
            case -6: // white pawn
                // moving towards row 0
                canMove = true;
                // A diagonal step forward onto an occupied square is a capture. Own pieces were
                // already excluded by the caller.
                if (toRow - fromRow == -1 && columnDisplacement == 1 &&
                    board.pieces[toSquare] != 0) {
                    // diagonal capture
                } else if (fromRow == 3 && toRow == 2 && columnDisplacement == 1 && board.pieces[(fromRow << 3) + toColumn] == 6 && (fromRow << 3) + toColumn == passedPawn) {
                    // en passant
                    board.pieces[(fromRow << 3) + toColumn] = 0;
                    message = "Black pawn captured by En Passant";
                } else {
                    if (toRow - fromRow == -1    && 
                        columnDisplacement == 0  &&
                        board.pieces[toSquare] == 0) {
                        // single step forward
                    } else if (
                        toRow - fromRow == -2 && columnDisplacement == 0 &&
                        board.pieces[toSquare] == 0 &&
                        board.pieces[(toRow + 1 << 3) + fromColumn] == 0) {
                        canMove = false;
                        // Only allowed from the starting row 6.
                        if (fromRow == 6) canMove = true;
                    } else {
                        canMove = false;
                    }
                }
                
                // Any legal pawn move first clears a promotion left from before. Reaching row 0
                // then marks this pawn for keyDown to replace.
                if (canMove) {
                    promotionDirection = 0;
                    if (toRow == 0) {
                        promotionDirection = -1;
                        promotionSquare = toSquare;
                    }
                }
                break;
            case -5: // white rook
            case  5: // black rook
                // Rooks move along one row or one column. A one-square move needs no path check.
                if ((columnDisplacement > 0 && rowDisplacement == 0) ||
                    (columnDisplacement == 0 && rowDisplacement > 0)) {
                    canMove = false;
                    
                    int targetSquare = 0;
                    int startSquare = 0;
                    
                    if (columnDisplacement == 1 || rowDisplacement == 1) {
                        canMove = true;
                    } else {
                        if (columnDisplacement > 1) {
                            canMove = true;
                            if (fromColumn > toColumn) {
                                startSquare = toSquare;
                                targetSquare = fromSquare;
                            } else {
                                startSquare = fromSquare;
                                targetSquare = toSquare;
                            }
                            // Along a row, the squares strictly between the two ends are the
                            // consecutive indexes after the lower one.
                            for (int i=startSquare+1; i<targetSquare; i++) {
                                if (board.pieces[i] != 0) { canMove = false; break; }
                            }
                        } else {
                            canMove = true;
                            if (fromSquare > toSquare) {
                                startSquare = toSquare;
                                targetSquare = fromSquare;
                            } else {
                                startSquare = fromSquare;
                                targetSquare = toSquare;
                            }
                            // Along a column, the squares between are found in steps of 8. From 56
                            // to 40, only 48 is checked.
                            for (int i=startSquare+8; i<targetSquare; i+=8) {
                                if (board.pieces[i] != 0) { canMove = false; break; }
                            }
                        }
                    }
                } else {
                    canMove = false;
                }
                
                if (canMove) {
                    // A rook that leaves its corner removes castling on that side. White's corners
                    // are 63 and 56, and black's are 7 and 0.
                    if (piece == -5 && fromSquare == 63) {
                        whiteKingSideCastle = false;
                    } else if (piece == -5 && fromSquare == 56) {
                        whiteQueenSideCastle = false;
                    } else if (piece == 5 && fromSquare == 7) {
                        blackKingSideCastle = false;
                    } else if (piece == 5 && fromSquare == 0) {
                        blackQueenSideCastle = false;
                    }
                }
                break;
            case -4: // white knight
            case  4: // black knight
                if ((columnDisplacement == 1 && rowDisplacement == 2) ||
                    (columnDisplacement == 2 && rowDisplacement == 1)) {
                    canMove = true;
                }
                break;
            case -3: // white bishop
            case  3: // black bishop
                // Diagonal moves change the row and the column by the same amount. A zero move
                // never gets here because mouseMove rejects the same square.
                if (columnDisplacement == rowDisplacement) {
                    canMove = false;
                    
                    int targetSquare = 0;
                    int startSquare = 0;
                    
                    if (columnDisplacement == 1) {
                        canMove = true;
                    } else if (columnDisplacement > 1) {
                        int tx = fromColumn;
                        int ty = fromRow;
                        int dx = fromColumn < toColumn ? 1 : -1;
                        int dy = fromRow < toRow ? 1 : -1;
                        
                        // Walks the columnDisplacement - 1 squares strictly between the two ends.
                        // From 58 (row 7, column 2) to 40 (row 5, column 0), the step is -1, -1
                        // and only square 49 is checked.
                        int l = columnDisplacement - 1;
                        canMove = true;
                        tx += dx;
                        ty += dy;
                        for (int i=0; i<l; i++) {
                            if (board.pieces[(ty << 3) + tx] != 0) { canMove = false; break; }
                            tx += dx;
                            ty += dy;
                        }
                    }
                }
                break;
            case -2: // white queen
            case  2: // black queen
                // The queen combines the rook's straight test with the bishop's diagonal test, but
                // it does not touch any castling right.
                canMove = false;
                if ((columnDisplacement > 0 && rowDisplacement == 0) ||
                    (columnDisplacement == 0 && rowDisplacement > 0)) {
                    canMove = false;
                    
                    int targetSquare = 0;
                    int startSquare = 0;
                    
                    if (columnDisplacement == 1 || rowDisplacement == 1) {
                        canMove = true;
                    } else {
                        if (columnDisplacement > 1) {
                            canMove = true;
                            if (fromColumn > toColumn) {
                                startSquare = toSquare;
                                targetSquare = fromSquare;
                            } else {
                                startSquare = fromSquare;
                                targetSquare = toSquare;
                            }
                            for (int i=startSquare+1; i<targetSquare; i++) {
                                if (board.pieces[i] != 0) { canMove = false; break; }
                            }
                        } else {
                            canMove = true;
                            if (fromSquare > toSquare) {
                                startSquare = toSquare;
                                targetSquare = fromSquare;
                            } else {
                                startSquare = fromSquare;
                                targetSquare = toSquare;
                            }
                            for (int i=startSquare+8; i<targetSquare; i+=8) {
                                if (board.pieces[i] != 0) { canMove = false; break; }
                            }
                        }
                    }
                } else if (columnDisplacement == rowDisplacement) {
                    canMove = false;
                    
                    int targetSquare = 0;
                    int startSquare = 0;
                    
                    if (columnDisplacement == 1) {
                        canMove = true;
                    } else if (columnDisplacement > 1) {
                        int tx = fromColumn;
                        int ty = fromRow;
                        int dx = fromColumn < toColumn ? 1 : -1;
                        int dy = fromRow < toRow ? 1 : -1;
                        
                        int l = columnDisplacement - 1;
                        canMove = true;
                        tx += dx;
                        ty += dy;
                        for (int i=0; i<l; i++) {
                            if (board.pieces[(ty << 3) + tx] != 0) { canMove = false; break; }
                            tx += dx;
                            ty += dy;
                        }
                    }
                }
                break;
            case -1: // white king
                // Any one-square step is legal, and it removes both of white's castling rights.
                if ((columnDisplacement == 1 && rowDisplacement == 0) ||
                    (columnDisplacement == 0 && rowDisplacement == 1) ||
                    (columnDisplacement == 1 && rowDisplacement == 1)) {
                    canMove = true;
                    whiteKingSideCastle = false;
                    whiteQueenSideCastle = false;
                } else {
                    // castling
                    if (whiteKingSideCastle && fromSquare == 60 && board.pieces[61] == 0 && board.pieces[62] == 0 && toSquare == 62 && board.pieces[63] == -5) {
                        // white right-castling
                        board.pieces[61] = -5;
                        board.pieces[63] = 0;
                        canMove = true;
                        whiteKingSideCastle = false;
                        whiteQueenSideCastle = false;
                        message = "White's king-side castling";
                    } else if (whiteQueenSideCastle && fromSquare == 60 && board.pieces[59] == 0 && board.pieces[58] == 0 && board.pieces[57] == 0 && toSquare == 58 && board.pieces[56] == -5) {
                        // white left-castling
                        board.pieces[59] = -5;
                        board.pieces[56] = 0;
                        canMove = true;
                        whiteKingSideCastle = false;
                        whiteQueenSideCastle = false;
                        message = "White's queen-side castling";
                    } else {
                        canMove = false;
                    }
                }
                break;
            case  1: // black king
                // Any one-square step is legal, and it removes both of black's castling rights.
                if ((columnDisplacement == 1 && rowDisplacement == 0) ||
                    (columnDisplacement == 0 && rowDisplacement == 1) ||
                    (columnDisplacement == 1 && rowDisplacement == 1)) {
                    canMove = true;
                    blackKingSideCastle = false;
                    blackQueenSideCastle = false;
                } else {
                    // castling
                    if (blackKingSideCastle && fromSquare == 4 && board.pieces[5] == 0 && board.pieces[6] == 0 && toSquare == 6 && board.pieces[7] == 5) {
                        // black right-castling
                        board.pieces[5] = 5;
                        board.pieces[7] = 0;
                        canMove = true;
                        blackKingSideCastle = false;
                        blackQueenSideCastle = false;
                        message = "Black's king-side castling";
                    } else if (blackQueenSideCastle && fromSquare == 4 && board.pieces[3] == 0 && board.pieces[2] == 0 && board.pieces[1] == 0 && toSquare == 2 && board.pieces[0] == 5) {
                        // black left-castling
                        board.pieces[3] = 5;
                        board.pieces[0] = 0;
                        canMove = true;
                        blackKingSideCastle = false;
                        blackQueenSideCastle = false;
                        message = "Black's queen-side castling";
                    } else {
                        canMove = false;
                    }
                }
                break;
            case  6: // black pawn
                // moving towards row 7
                canMove = true;
                if (  toRow - fromRow == 1 && columnDisplacement == 1 &&
                    board.pieces[toSquare] != 0) {
                    // diagonal capture
                } else if (fromRow == 4 && toRow == 5 && columnDisplacement == 1 && board.pieces[(fromRow << 3) + toColumn] == -6 && (fromRow << 3) + toColumn == passedPawn) {
                    // en passant
                    board.pieces[(fromRow << 3) + toColumn] = 0;
                    message = "White pawn captured by En Passant";
                } else {
                    if (  toRow - fromRow == 1   && 
                        columnDisplacement == 0  &&
                        board.pieces[toSquare] == 0) {
                        // single step forward
                    } else if (
                          toRow - fromRow == 2 && columnDisplacement == 0 &&
                          board.pieces[toSquare] == 0 &&
                          board.pieces[(fromRow + 1 << 3) + fromColumn] == 0) {
                        
                        canMove = false;
                        if (fromRow == 1) canMove = true;
                    } else {
                        canMove = false;
                    }
                }
                
                // Reaching row 7 marks the black pawn for promotion, with direction +1.
                if (canMove) {
                    promotionDirection = 0;
                    if (toRow == 7) {
                        promotionDirection = 1;
                        promotionSquare = toSquare;
                    }
                }
                break;
        }
        
        return canMove;
    }
    
    /* REGISTRATION */
    
    private static String transformCode(String s, String key, int seed) {
        // For each character of s, finds the smallest shift from 0 that makes shift + keyValue +
        // seed, taken modulo 36 and written as a base-36 digit, equal to that character. The shift
        // is appended as a base-36 digit. The key characters repeat in a cycle.
        int keyIndex           = 0;
        int keyValue           = 0;
        int n                  = 0;
        String result          = "";
        int keyCodeLength      = key.length();
        String origin          = s.toUpperCase();
        String baseKey         = key.toUpperCase();
        
        for (int i=0; i<origin.length(); i++) {
            char c = baseKey.charAt(keyIndex);
            // A key character is read as base 36: '0' to '9' give 0 to 9, and 'A' to 'Z' give 10
            // to 35. Any other character keeps the previous value.
            if      (c >= '0' && c <= '9') keyValue = c - '0';
            else if (c >= 'A' && c <= 'Z') keyValue = c - 'A' + 10;
            
            int shift = 0;
            char v = origin.charAt(i);
            
            // get shift
            int candidate = 0;
            // For example, key 'E' (14), seed 0 and character '3' need (shift + 14) % 36 == 3.
            // That first happens at shift 25, which is written as 'P'.
            while (true) {
                candidate = (shift + keyValue + seed) % 36;
                if (candidate < 10) candidate += '0';
                else candidate += 'A' - 10;
                if (v == candidate) break;
                shift++;
            }
            if (shift < 10) result += "" + shift;
            else result += (char) (shift + 'A' - 10);
            
            keyIndex = (keyIndex + 1) % keyCodeLength;
        }
        
        return result;
    }

    private static int alphanumericChecksum(String s, int n) {
        // Sums the base-36 values of at most n alphanumeric characters, read from the end. Other
        // characters are skipped and not counted. For example, "AB1" with n 12 gives 1 + 11 + 10 =
        // 22.
        int r          = 0;
        int iterations = 0;
        
        for (int i=s.length()-1; i>=0; i--) {
            if (s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
                r += s.charAt(i) - 'A' + 10;
                iterations++;
            } else if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                r += s.charAt(i) - '0';
                iterations++;
            }
            if (iterations >= n) break;
        }
        
        return r;
    }
    
    /* LAYOUT */
    public Dimension preferredSize() {
        // Reports the size read in init, so a layout keeps the applet at that size.
        return new Dimension(width, height);
    }
    
    /* HELPER CODE */
    
    private void waitForImages() {
        // checkID with true starts loading every image under ID 0 and turns true once all have
        // finished or failed. All images share ID 0, so each call also waits for any earlier image
        // still loading.
        while (!mediaTracker.checkID(0, true)) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {}
        }
    }
}
