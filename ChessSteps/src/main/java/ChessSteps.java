/*
 * Replays a chess game as an applet. init reads colors, cell size and a data file of eight
 * position rows followed by one move per line, builds a checkerboard image and sets the start
 * position. run loads the button strip and twelve piece images, then loops repainting through an
 * off-screen image, advancing one move per stepDelay while auto-play is on. Mouse handlers map the
 * pointer to one of five stacked buttons that step back, play, step forward, stop playing or
 * rewind; stepping back replays every move from the start, since moves are not undone. A
 * registration check in init decides whether a timed reminder screen and a status-bar notice
 * appear.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class ChessSteps extends Applet implements Runnable {

    private String           version = "ChessSteps (version: 2006.07.15 by www.boardapplets.example)";
    private Thread           thread = null;
    private Image            offscreenImage;
    private Graphics         offscreenGraphics;
    private int              width,
                             height;
    private MediaTracker     mediaTracker;
    /**
     * Set by mouseMove and cleared by mouseExit; paint draws the overlay notice only while it is
     * true.
     */
    private boolean          hoveringStatus = false;
    private int              frameDelay = 100;
    private boolean          loaded = false;
    /**
     * Value 1 makes run paint a loading message before each image fetch.
     */
    private int              loadingMode = 1;
    private boolean          registered = false;

    private final Color      highlightText = Color.yellow;
    private final Color      highlightBorder = new Color(255, 204, 51);
    private Color            backgroundColor = new Color(0, 220, 220);
    private final Color      foregroundColor = Color.black;
    private Image[]          blackImages = new Image[6],
                             whiteImages = new Image[6];
    private Image            actsImage = null;
    private Board            board;
    private Image            boardImage = null;
    private int              registerCountdown = 0;
    private boolean          registerClicked = false;
    /**
     * -1 while the pointer is off the buttons, otherwise the button row 0..4 found by mouseMove.
     */
    private int              hoverRow = -1;
    private int              buttonX = 218,
                             buttonY = 30;

    private boolean          autoPlay = false;
    /**
     * -1 means the start position with no move applied; otherwise the index in steps of the last
     * move applied.
     */
    private int              stepIndex = -1;
    private int              stepCount = 0;
    /**
     * Raw move lines; applyStep reads token 1 as the piece letter and tokens 2 and 3 as the from
     * and to squares.
     */
    private Vector           steps = new Vector();
    private int              stepDelay = 1000;
    private String           caption = null;

    /**
     * First token of each of the data file's eight header lines, handed to Board.setPosition.
     */
    private String[]         headerRows = new String[8];

    public void init() {
        super.init();

        // Applet size is captured once here and reused for the off-screen buffer and the reminder
        // layout.
        width = size().width;
        height = size().height;

        // read registration code
        ChessSteps applet = this;
        String regcode0 = "";
        String regcode = applet.getParameter("regcode").trim();
        // Uppercased so tailDigitSum, which only counts A-Z and 0-9, sees the letters of the host.
        String host = applet.getDocumentBase().getHost().toUpperCase();
        if (regcode0.length() > 5 && regcode0.compareTo(regcode) == 0)
            applet.registered = true;
        else if (tailDigitSum(host, 12) == 230)
            applet.registered = true;
        else if (regcode.length() == 24) {
            // The code is unmapped with key "ChessSteps" and shift 0; characters 10-11 of that
            // result give a shift, and the code is unmapped again with it. The rebuilt code keeps
            // the unshifted characters 10-11 and the shifted ones everywhere else.
            String code = deriveCode(regcode, "ChessSteps", 0);
            String shifted = deriveCode(regcode, "ChessSteps", new Integer(code.substring(10, 12)).intValue());
            regcode = shifted.substring(0, 10) + code.substring(10, 12) + shifted.substring(12, 24);
            int k, id, h = 0;
            int a, b, w, chk = 0;
            // The decoded digits split into fixed-width fields; k sets how many trailing host
            // characters tailDigitSum adds into h.
            k = new Integer(regcode.substring(0, 2)).intValue(); a = new Integer(regcode.substring(2, 5)).intValue(); b = new Integer(regcode.substring(5, 7)).intValue();
            w = new Integer(regcode.substring(7, 10)); id = new Integer(regcode.substring(12, 20)).intValue(); chk = new Integer(regcode.substring(20, 24));
            // With an empty host, h stays 0 and chk is forced to 7777, so the test compares 7777
            // with (w*0 + 7777) % 10000.
            if (host.length() > 0)
                h = tailDigitSum(host, k);
            else
                chk = 7777;
            if (856 == w &&
                chk == (w * h + 7777) % 10000)
                applet.registered = true;
        }
        System.out.println("progver: " + applet.version);
        System.out.println("proginfo: " + host + " " + regcode);

        // parseRgb must return at least three integers here; "0 220 220" gives Color(0, 220, 220).
        int[] rgb = parseRgb(getParameter("bgcolor"));
        backgroundColor = new Color(rgb[0], rgb[1], rgb[2]);

        rgb = parseRgb(getParameter("fgcolor"));
        Color foregroundColor = new Color(rgb[0], rgb[1], rgb[2]);

        rgb = parseRgb(getParameter("lightcolor"));
        Color lightColor = new Color(rgb[0], rgb[1], rgb[2]);
        // The 0x80 alpha byte makes the squares half transparent over backgroundColor; 255 204 51
        // packs to 0x80FFCC33.
        int lightRGB = 0x80000000 | ((rgb[0] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[2] & 0xff);

        rgb = parseRgb(getParameter("darkcolor"));
        Color darkColor = new Color(rgb[0], rgb[1], rgb[2]);
        int darkRGB = 0x80000000 | ((rgb[0] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[2] & 0xff);

        int cellsize = Integer.parseInt(getParameter("cellsize"));
        board = new Board(this, cellsize);
        // One int per pixel of a square board 8*cellSize wide; cellSize 35 gives 280*280 = 78400
        // pixels.
        int[] pixels = new int[(board.cellSize << 3) * (board.cellSize << 3)];

        // create board image
        for (int k = 0; k < pixels.length; k++)
            if ((k / board.cellSize % 8 + k / (board.cellSize << 3) / board.cellSize) % 2 == 0)
                pixels[k] = lightRGB;
            else
                pixels[k] = darkRGB;
        // The scan width equals the image width, so pixel k sits at column k % width; k / cellSize
        // % 8 is its cell column and k / width / cellSize its cell row. An even sum is light: with
        // cellSize 35, pixel 0 is light and pixel 35 is dark.
        boardImage = createImage(new MemoryImageSource(8 * board.cellSize, 8 * board.cellSize, pixels, 0, 8 * board.cellSize));
        int bi_width = -1, bi_height = -1;
        // Loops until the image reports both dimensions, so it is ready before the first paint.
        while (bi_width < 0 || bi_height < 0) {
            bi_width = boardImage.getWidth(this);
            bi_height = boardImage.getHeight(this);
        }
        loadingMode = Integer.parseInt(getParameter("loading"));
        stepDelay = Integer.parseInt(getParameter("stepdelay"));

        // read moves from datafile...
        String data = getParameter("ChessStepsFile").trim();
        // datafile input stream
        DataInputStream dataFile = null;
        showStatus("Reading ChessSteps datafile " + data + "...");
        URL file = null;
        try {
            // The prefix test ignores case; other values are resolved against the page's document
            // base.
            if (data.toUpperCase().startsWith("HTTP"))
                file = new URL(data);
            else
                file = new URL(getDocumentBase(), data);
            dataFile = new DataInputStream(file.openStream());
        }
        catch (Exception e) {
            showStatus("[Error]: Exception: " + e + " File = " + data);
            stop();
            System.exit(-1);
        }
        // parse datafile
        try {
            String line = "";
            // Each header line gives only its first space-separated token after any '#' comment is
            // cut, e.g. "rnbqkbnr # top row" gives "rnbqkbnr".
            for (int k = 0; k < 8; k++) {
                line = dataFile.readLine();
                String[] toks = splitTokens(line);
                headerRows[k] = toks[0];
            }
            // Moves are read until end of file or the first line shorter than five characters, so
            // a blank line ends the list.
            while ((line = dataFile.readLine()) != null && line.length() >= 5)
                steps.addElement(line);
            stepCount = steps.size();
            dataFile.close();
        } catch (IOException ioe) {
            // The moves read before the error still count, and the file is closed all the same.
            stepCount = steps.size();
            try {
                dataFile.close();
            } catch (IOException e) {};
        };
        board.setPosition(headerRows);
    }

    /**
     * Cuts everything from the first '#', splits on spaces and parses each token: "0 220 220 #
     * sky" gives {0, 220, 220}. The array is as long as the token count.
     */
    private static int[] parseRgb(String text) {
        int i;
        if ((i = text.indexOf("#")) >= 0)
            text = text.substring(0, i);
        StringTokenizer st;
        int[] rgb = new int[(st = new StringTokenizer(text, " ")).countTokens()];
        for (i = 0; i < rgb.length; i++)
            rgb[i] = Integer.parseInt(st.nextToken());
        return rgb;
    }

    /**
     * Same cutting and splitting as parseRgb, returning trimmed strings instead of integers.
     */
    private static String[] splitTokens(String line) {
        int i;
        if ((i = line.indexOf("#")) >= 0)
            line = line.substring(0, i);
        StringTokenizer st;
        String[] tok = new String[(st = new StringTokenizer(line, " ")).countTokens()];
        for (i = 0; i < tok.length; i++)
            tok[i] = st.nextToken().trim();
        return tok;
    }

    public void start() {
        // Only one animation thread runs at a time; a second start while it is set does nothing.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        if (thread != null && thread.isAlive())
            thread.stop();
        // Clearing the field ends run's loop, whose condition compares it with the current thread;
        // run rebuilds the released off-screen image on the next start.
        thread = null;
        offscreenImage = null;
        System.gc();
    }

    public void destroy() {
        if (offscreenImage != null)
            offscreenImage.flush();
        offscreenImage = null;

        if (offscreenGraphics != null)
            offscreenGraphics.dispose();
        offscreenGraphics = null;

        System.gc();
    }

    public void run() {
        // Image loading happens on the first start only; each image is added under ID 0 and waited
        // for before the next.
        if (!loaded) {
            Graphics g = getGraphics();
            mediaTracker = new MediaTracker(this);

            if (loadingMode == 1) {
                g.setColor(Color.white);
                g.fillRect(0, 0, width, height);
                g.setColor(Color.black);
                g.drawString("Loading \"ChessSteps_acts.gif\"...", 4, 29);
            }
            actsImage = getImage(getDocumentBase(), "ChessSteps_acts.gif");
            mediaTracker.addImage(actsImage, 0);
            waitForImages();
            for (int k = 0; k < 6; k++) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading checker \"ChessSteps_w" + (k + 1) + ".gif\"...", 4, 29);
                }
                whiteImages[k] = getImage(getDocumentBase(), "ChessSteps_w" + (k + 1) + ".gif");
                mediaTracker.addImage(whiteImages[k], 0);
                waitForImages();
            }
            for (int k = 0; k < 6; k++) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading checker \"ChessSteps_b" + (k + 1) + ".gif\"...", 4, 29);
                }
                blackImages[k] = getImage(getDocumentBase(), "ChessSteps_b" + (k + 1) + ".gif");
                mediaTracker.addImage(blackImages[k], 0);
                waitForImages();
            }

            resize(width, height);
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
            // Setting loaded lets paint draw; before this it returns at once.
            loaded = true;
        }
        // stop() releases the off-screen image; a later start makes it again.
        if (offscreenImage == null) {
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        System.gc();
        Graphics g = getGraphics();
        int gcCountDown = 0;
        // Ends once stop clears or replaces the thread field.
        while (Thread.currentThread() == thread) {
            if (gcCountDown++ > 1000) {
                gcCountDown = 0;
                System.gc();
            }
            paint(g);
            // Reaching the last move turns auto-play off, so playing halts at the end instead of
            // wrapping back to the start.
            if (stepIndex == steps.size() - 1)
                autoPlay = false;
            if (autoPlay) {
                // Wraps forward: from -1 with 10 moves gives 0, and from 9 gives 0.
                stepIndex = (stepIndex + 1 + stepCount) % stepCount;
                applyStep(stepIndex);
                try {
                    Thread.sleep(stepDelay);
                } catch (InterruptedException ie) {};
            } else
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException ie) {};
            // check for unregistered!
            if (!registered) {
                Date d = new Date();
                // The reminder window is the first 20 seconds of every tenth minute; at second 5
                // the countdown is 15. Below 3, if nobody has clicked, the page opens in the
                // current window; outside the window the countdown returns to 0 and paint shows
                // the board again.
                if (d.getMinutes() % 10 == 0 && d.getSeconds() <= 20) {
                    registerCountdown = 20 - d.getSeconds();
                    if (registerCountdown < 3 && !registerClicked) {
                        try {
                            URL url = new URL(getDocumentBase(), "http://www.boardapplets.example/cgi-bin/unregistered.cgi?p=ChessSteps");
                            getAppletContext().showDocument(url);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    registerCountdown = 0;
            }
        }
    }

    public synchronized void update(Graphics g) {
        paint(g);
    }

    /**
     * Synchronized because both the run thread and the AWT thread call it, and with mouseDown,
     * which rebuilds the board that paint reads more than once.
     */
    public synchronized void paint(Graphics g) {
        if (!loaded)
            return;

        // While the countdown runs the reminder screen replaces the whole board.
        if (registerCountdown > 0) {
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.fillRect(0, 0, width, height);
            offscreenGraphics.setColor(Color.white);
            String[] texts = {"\"ChessSteps\"", "by", "www.boardapplets.example", "Click to register: " + registerCountdown};
            int yPos = height / 2 - 30;
            for (int i = 0; i < 4; i++) {
                if (i == 0)
                    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                else
                    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                // Centers each line horizontally using the width in the current font.
                int xPos = (width - offscreenGraphics.getFontMetrics().stringWidth(texts[i])) / 2;
                offscreenGraphics.drawString(texts[i], xPos, yPos);
                // Spacing after the title is 16; after the third line the color turns yellow and
                // the gap is 20; otherwise 13.
                if (i == 0)
                    yPos += 16;
                else
                    if (i == 2) {
                        offscreenGraphics.setColor(Color.yellow);
                        yPos += 20;
                    } else
                        yPos += 13;
            }
            g.drawImage(offscreenImage, 0, 0, this);
            return;
        }

        offscreenGraphics.setColor(backgroundColor);
        offscreenGraphics.fillRect(0, 0, width, height);

        // Drawn at the board origin, the same origin Board used for square coordinates.
        if (boardImage != null)
            offscreenGraphics.drawImage(boardImage, board.originX, board.originY, this);

        for (int k = 0; k < 64; k++) {
            // Negative (black) codes use blackImages and positive (white) use whiteImages; the slot
            // is the code's magnitude minus one, so codes 1..6 map to slots 0..5.
            if (board.pieces[k] < 0) {
                // Centers the image in its cell: cellSize 35 and a 29-pixel-wide image give an
                // offset of 3.
                int pieceX = board.squareX[k] + (board.cellSize - blackImages[-board.pieces[k] - 1].getWidth(this)) / 2;
                int pieceY = board.squareY[k] + (board.cellSize - blackImages[-board.pieces[k] - 1].getHeight(this)) / 2;
                offscreenGraphics.drawImage(blackImages[-board.pieces[k] - 1], pieceX, pieceY, this);
            } else if (board.pieces[k] > 0) {
                int pieceX = board.squareX[k] + (board.cellSize - whiteImages[board.pieces[k] - 1].getWidth(this)) / 2;
                int pieceY = board.squareY[k] + (board.cellSize - whiteImages[board.pieces[k] - 1].getHeight(this)) / 2;
                offscreenGraphics.drawImage(whiteImages[board.pieces[k] - 1], pieceX, pieceY, this);
            }
        }
        offscreenGraphics.setColor(Color.black);
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 10));
        offscreenGraphics.drawRect(board.originX - 1, board.originY - 1, (board.cellSize << 3) + 2, (board.cellSize << 3) + 2);
        for (int k = 0; k < 8; k++)
            offscreenGraphics.drawString("" + (k + 1), 3, board.originY + board.cellSize * (8 - k) - 10);
        String alpha = "ABCDEFGH";
        for (int k = 0; k < 8; k++)
            offscreenGraphics.drawString(alpha.substring(k, k + 1), board.originX + board.cellSize * k + 10, board.originY + (board.cellSize << 3) + 10);

        // caption is set by applyStep, so it is drawn only once a move has been applied.
        if (stepIndex >= 0)
            offscreenGraphics.drawString(caption, board.originX + 10, 15);
        // draw buttons
        offscreenGraphics.drawImage(actsImage, buttonX, buttonY, this);
        // draw red mouseover box
        if (hoverRow >= 0) {
            offscreenGraphics.setColor(Color.red);
            // Uses the same 16-pixel row stride as mouseMove, so the box frames the hovered
            // button.
            offscreenGraphics.drawRect(buttonX, buttonY + 16 * hoverRow + 1, 15, 13);
        }
        // if not registered, draw nag string on screen while hovering
        if (!registered && hoveringStatus) {
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String nag = "ChessSteps (C) boardapplets.example 2006";
            final int nagX = width - offscreenGraphics.getFontMetrics().stringWidth(nag) - 4;
            offscreenGraphics.setColor(Color.blue);
            // Four blue copies offset by one pixel under a white copy give the text an outline.
            offscreenGraphics.drawString(nag, nagX, 11);
            offscreenGraphics.drawString(nag, nagX, 13);
            offscreenGraphics.drawString(nag, nagX - 1, 12);
            offscreenGraphics.drawString(nag, nagX + 1, 12);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(nag, nagX, 12);
        }
        g.drawImage(offscreenImage, 0, 0, this);
    }

    /**
     * For each character of s, h is the base-36 value of the key character (digits 0-9, letters
     * 10-35), cycling through n; the loop finds the offset where (offset + h + shift) % 36 equals
     * c's base-36 value and emits that offset as a base-36 digit. Key 'C' (h 12), shift 0 and
     * character '5' need offset 29, emitted as 'T'.
     */
    private static String deriveCode(String s, final String n, final int shift) {
        int k = 0, h = 0, z = 0;
        String retVal = "";
        final int n_len = n.length();
        s = s.toUpperCase();
        String _n = n.toUpperCase();
        for (z = 0; z < s.length(); z++) {
            char c = _n.charAt(k);
            if (c >= '0' && c <= '9')
                h = c - '0';
            else
                if (c >= 'A' && c <= 'Z')
                    h = c - 'A' + 10;
            c = s.charAt(z);
            int offset = 0, v;
            while (true) {
                v = (offset + h + shift) % 36;
                char sc = (v < 10) ? (char) (v + '0') : (char) (v + 'A' - 10);
                if (c == sc)
                    break;
                offset++;
            }
            if (offset < 10)
                retVal = retVal + "" + offset;
            else
                retVal += (char) (offset + 'A' - 10);
            k = (k + 1) % n_len;
        }
        return retVal;
    }

    /**
     * Scans from the end, adding the base-36 value of up to n letters or digits and skipping any
     * other character: "AB.C1" with n 3 sums 1 + 12 + 11 = 24.
     */
    private static int tailDigitSum(final String s, final int n) {
        int k, k_count = 0, k_sum = 0;
        for (k = s.length() - 1; k >= 0; k--) {
            if (s.charAt(k) >= 'A' && s.charAt(k) <= 'Z') {
                k_sum += s.charAt(k) - 'A' + 10;
                k_count++;
            } else
                if (s.charAt(k) >= '0' && s.charAt(k) <= '9') {
                    k_sum += s.charAt(k) - '0';
                    k_count++;
                }
            if (k_count >= n)
                break;
        }
        return k_sum;
    }

    /**
     * Letter gives the column and digit the rank, with rank 8 on row 0: "e2" gives column 4, row
     * 6, index 52; "a8" gives 0.
     */
    private static int squareIndex(final String sq) {
        String c = sq.toUpperCase();
        int column = c.charAt(0) - 'A', row = 7 - (c.charAt(1) - '0' - 1);
        return (row << 3) + column;
    }

    /**
     * Moving from the last move to move 0 wraps around, so index 0 (and below) first restores the
     * start position.
     */
    private void applyStep(int k) {
        if (k <= 0) {
            board.reset();
            board.setPosition(headerRows);
        }
        // toks[1]'s first character picks the caption text only; the piece moved is whatever code
        // sits on the from square.
        String[] toks = splitTokens((String) steps.elementAt(k));
        int src = squareIndex(toks[2]),
            dst = squareIndex(toks[3]);
        caption = "[ ";
        switch (toks[1].charAt(0)) {
            case 'K':
                caption += "White King:";
                break;
            case 'Q':
                caption += "White Queen:";
                break;
            case 'B':
                caption += "White Bishop:";
                break;
            case 'N':
                caption += "White Knight:";
                break;
            case 'R':
                caption += "White Rook:";
                break;
            case 'P':
                caption += "White Pawn:";
                break;

            case 'k':
                caption += "Black King:";
                break;
            case 'q':
                caption += "Black Queen:";
                break;
            case 'b':
                caption += "Black Bishop:";
                break;
            case 'n':
                caption += "Black Knight:";
                break;
            case 'r':
                caption += "Black Rook:";
                break;
            case 'p':
                caption += "Black Pawn:";
                break;

        }
        // e.g. "[ White Knight: g1 - f3 ]".
        caption += " " + toks[2] + " - " + toks[3] + " ]";
        // Whatever stood on the destination is overwritten, so a capture needs no special case.
        board.pieces[dst] = board.pieces[src];
        board.pieces[src] = Board.NIL;
    }

    /**
     * Rebuilds from the start and applies moves 0..k in order; k = -1 leaves the start position.
     */
    private void replayTo(int k) {
        board.reset();
        board.setPosition(headerRows);
        for (int i = 0; i <= k; i++)
            applyStep(i);
    }

    /**
     * Clears the hover so paint drops the red box and the overlay notice.
     */
    public boolean mouseExit(Event evt, int mx, int my) {
        hoverRow = -1;
        hoveringStatus = false;

        if (!registered)
            showStatus("ChessSteps (C) boardapplets.example 2006");
        else
            showStatus("");

        return true;
    }

    /**
     * Synchronized with paint so a repaint never reads a board halfway through a replay.
     */
    public synchronized boolean mouseDown(Event evt, int x, int y) {
        if (registerCountdown > 0) {
            try {
                URL url = new URL(getDocumentBase(), "http://www.boardapplets.example/cgi-bin/unregistered.cgi?p=ChessSteps");
                // A click during the countdown opens the page in a new window; registerClicked
                // stops run from opening it again.
                getAppletContext().showDocument(url, "_blank");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            registerClicked = true;
            return true;
        }
        if (hoverRow == 0) {
            autoPlay = false;
            // Wraps backward: from 0 with 10 moves gives 9, and from -1 gives 8.
            stepIndex = (stepIndex - 1 + stepCount) % stepCount;
            replayTo(stepIndex);
            repaint();
        } else
            if (hoverRow == 2) {
                autoPlay = false;
                stepIndex = (stepIndex + 1 + stepCount) % stepCount;
                applyStep(stepIndex);
                repaint();
            } else
                if (hoverRow == 1)
                    autoPlay = true;
                else
                    if (hoverRow == 3)
                        autoPlay = false;
                    else
                        if (hoverRow == 4) {
                            // Rewind sets stepIndex to -1, which also hides the caption; the run
                            // loop's next paint shows the start position.
                            autoPlay = false;
                            stepIndex = -1;
                            board.reset();
                            board.setPosition(headerRows);
                        }

        return true;
    }

    public boolean mouseMove(Event evt, int mx, int my) {
        hoverRow = -1;
        // Buttons form one 16-pixel-wide column starting at buttonX, each 16 pixels tall: a
        // pointer at buttonY + 20 falls in row 1.
        for (int i = 0; i < 5; i++) {
            if (mx >= buttonX && mx < buttonX + 16 &&
                my >= buttonY + i * 16 && my < buttonY + 16 * (i + 1)) {
                hoverRow = i;
                break;
            }
        }
        if (!registered)
            showStatus("ChessSteps (C) boardapplets.example 2006");
        else
            showStatus("");
        hoveringStatus = true;
        return true;
    }

    public Dimension preferredSize() {
        return new Dimension(width, height);
    }

    /**
     * tell the media to wait till all the images have loaded before going
     * further
     */

    private void waitForImages() {
        // checkID with true also starts loading; since every image uses ID 0, this waits for all
        // images added so far, polling every 20 ms.
        while (!mediaTracker.checkID(0, true))
            try {
                Thread.sleep(20);
            }
            catch (Exception e) {
            }
    }
}
