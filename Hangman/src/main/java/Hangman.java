/*
 * Runs a hangman game as an AWT applet. init reads the page parameters, checks the registration
 * code, loads the word list from a file next to the page, lays out 26 letter buttons and starts
 * the first game. start launches a thread whose run method loads the background image once and
 * then calls paint every frameDelay milliseconds. paint draws the whole panel into an offscreen
 * buffer and is also where gameOver is set. The mouse handlers, running on the event thread,
 * change the same letterStates, revealed, score and hover fields that paint reads. init must run
 * before start, because run and paint rely on the parameters, sizes and word slots that init sets
 * up.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class Hangman extends Applet implements Runnable
{
    // ===============================================================================================================
    // Constants, fields, data structures, etc.
    private String version = "Hangman (version: 2006.07.15 by www.vendor.example)";


    /**
     * Double buffer of width by height, created on demand by paint; stop drops it so the next
     * paint builds a fresh one.
     */
    private Image offscreenImage = null;
    private Graphics offscreenGraphics = null;

    // Colors:
    private Color letterColor          = Color.black;
    private Color wordColor            = Color.blue;
    private Color hangmanColor         = Color.red;
    private Font labelFont             = new Font("Helvetica", Font.BOLD, 14);
    private Color correctColor         = new Color(0xff8080);
    private Color wrongColor           = new Color(0x80ff80);

    // Initial values:
    private int cellSize               = 25;
    /**
     * Placeholder only; init calls startNewGame, which replaces it with a word from the data file
     * before anything is drawn.
     */
    private String secretWord          = "elephant";

	// Data:
	private Rectangle[] letterButtons  = new Rectangle[26];
	/**
	 * One cell per character of secretWord, rebuilt by startNewGame whenever the word changes.
	 */
	private Rectangle[] wordSlots      = null;
	/**
	 * Index 0..25 of the unguessed letter button under the mouse, or -1 when there is none.
	 */
	private int hoveredLetter          = -1;
	private int[] letterStates         = new int[26];  // -1, 0, or 1 (0 = not guessed yet; -1 = wrong guess; 1 = correct)
	/**
	 * Parallel to secretWord: position i becomes 1 once its letter has been guessed.
	 */
	private int[] revealed             = null; // -1 or 1
	/**
	 * Counts wrong letters; paint draws one more stage of the figure for each, and ends the game
	 * at eight.
	 */
	private int wrongGuesses           = 0;
	/**
	 * Counts revealed positions, not distinct letters: guessing 'e' in "elephant" adds 2, and the
	 * word is complete when this reaches its length.
	 */
	private int correctGuesses         = 0;
	/**
	 * Fixed position and size in pixels, independent of the applet size read in init.
	 */
	private Rectangle newButton        = new Rectangle(300, 140, 50, 20);
	/**
	 * Only paint sets this to true, so mouseDown sees a finished game only after a frame has been
	 * drawn.
	 */
	private boolean gameOver           = false;
	/**
	 * 1 while the mouse is over the New button, otherwise -1; paint uses it to draw a red outline.
	 */
	private int newHover               = -1;

	/**
	 * Trimmed lines of the data file, each longer than one character; startNewGame picks from
	 * here.
	 */
	private Vector words               = new Vector(); // From datafile

	/**
	 * Lets startNewGame avoid picking the same word twice in a row.
	 */
	private int wordIndex              = -1; // Index of the last word chosen


    // Important media-tracker:
    private MediaTracker mediaTracker;
    // Images for background and buttons:
    private Image backgroundImage      = null;
    /**
     * run loops only while this field refers to the running thread, so setting it to null ends the
     * loop.
     */
    private Thread animationThread     = null;   // The animation thread

    // For resize support:
    private int width, height;


    // User configuration parameter values:
    private int frameDelay             = 100;
    private Color panelBackground;
    private Color panelForeground;
    private Color buttonBackground;
    private Color buttonForeground;
    private String bgImageParam;
    /**
     * When false, run shows a timed notice screen and paint draws a notice in the lower-right
     * corner.
     */
    private boolean registered         = false;
	private String winText;
	private String loseText;

	private Image unguessedImage       = null;
	private Image correctImage         = null;
	private Image wrongImage           = null;
	private Image slotImage            = null;
	private Image gallowsImage         = null;

	private int wrongCount             = 0;
	/**
	 * score is reset by each new game; hiscore survives new games for the life of the applet.
	 */
	private int score                  = 0;
	private int hiscore                = 0;

	/**
	 * Seconds left in the current notice period; while above zero, paint shows the notice screen
	 * and mouseDown opens a page.
	 */
	private int countdown              = 0;
    /**
     * Set by run once the background image is done; until then paint returns without drawing.
     */
    private boolean loaded;
    private boolean mouseInside;

    /**
     * Value 1 shows a "Loading" message while the background image loads; any other value shows a
     * blank white panel.
     */
    private int loadingMode            = 1;
    /**
     * Set only by mouseDown; it stops run from opening the registration page again.
     */
    private boolean linkOpened         = false;

    // ===============================================================================================================
    // Methods:
    // ===============================================================================================================

    public void init() // Initialization
    {
       super.init();

       // Get applet's window-size
       width  = size().width;
       height = size().height;

       String proginfo;
       String genCode = "";
       // The regcode, loading, bgimage, four color and keyfile parameters are all used without
       // null checks, so the page must supply each of them.
       String scm = getParameter("regcode").trim();

       String host = getDocumentBase().getHost().toUpperCase();

       if (genCode.length() > 5 && genCode.compareTo(scm) == 0)
       {
       		registered = true;
       }
       else if (sumCharValues(host,12) == 230)
       {
			registered = true;
       }
       else if (scm.length() == 24)
       {
            // Check to see if it is registered:
            proginfo = deriveKeyString(scm, "Hangman", 0);
            // The substring must hold two decimal digits; otherwise the Integer constructor throws
            // NumberFormatException and init stops here.
            String decoded = deriveKeyString(scm, "Hangman", (new Integer(proginfo.substring(10,12))).intValue());

            // Reassemble the code:
            scm = decoded.substring(0,10) + proginfo.substring(10,12) + decoded.substring(12,24);

            // Disassemble it:
            int hostSum = 0;

            // The reassembled code is split into fixed-width decimal fields; any non-digit
            // character in them makes init fail with NumberFormatException.
            int progver = (new Integer(scm.substring(0,2))).intValue();
            int codedHostSum = (new Integer(scm.substring(2,5))).intValue(); // 3 digits
            int progres = (new Integer(scm.substring(5,7))).intValue();
            int userres = (new Integer(scm.substring(7,10))).intValue();

            int otherres = (new Integer(scm.substring(12,20))).intValue();

            int csumNum = (new Integer(scm.substring(20,24))).intValue();

            // Do the computation:
            if (host.length() > 0)
            {
                // progver gives how many alphanumeric characters, counted from the end of the host
                // name, go into the sum.
                hostSum = sumCharValues(host, progver);
            }
            else
            {
                // We are running from the file-system.
                csumNum = 7777;
            }

            if (771 == userres)
            {
                // The checksum rule: the last four digits must equal (userres * hostSum + 7777)
                // mod 10000.
                if (csumNum == ((userres*hostSum+7777) % 10000))
                {
                    registered = true;
                }
            }
       }

       System.out.println("progver: " + version);
       System.out.println("proginfo: " + host + " " + scm);

       // Get user configuration of applet:
       loadingMode        = Integer           .parseInt(getParameter("loading"));

       bgImageParam       = getParameter("bgimage");

       // Colors:
        int [] colorValues = null;
        // Each color parameter is three space-separated integers, red green blue; fewer than three
        // tokens throws ArrayIndexOutOfBoundsException.
        colorValues = parseInts(getParameter("panelbg"     ));  panelBackground      = new Color(colorValues[0], colorValues[1], colorValues[2]);
        colorValues = parseInts(getParameter("panelfg"     ));  panelForeground      = new Color(colorValues[0], colorValues[1], colorValues[2]);
        colorValues = parseInts(getParameter("buttonbg"    ));  buttonBackground     = new Color(colorValues[0], colorValues[1], colorValues[2]);
        colorValues = parseInts(getParameter("buttonfg"    ));  buttonForeground     = new Color(colorValues[0], colorValues[1], colorValues[2]);



		// Both texts are drawn by paint at game end without a null check, so the page must set
		// WinText and LoseText.
		winText  = getParameter("WinText");
		loseText = getParameter("LoseText");

		// Clear any layout-manager set up previously. We handle our own layouts.
        setLayout(null);

        // Determine colors:
        setBackground(panelBackground);
        setForeground(panelForeground);

        // Buttons, slots and scores are placed at absolute pixel positions, so null layout and
        // this fixed size must go together.
        resize(width, height);

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Read the file and form the word list

        // NOTE: Security restricts reading of any local files (under applet) --> getDocumentBase()
        String answerFile = getParameter("keyfile").trim();
        DataInputStream is = null;


        showStatus("Reading datafile " + answerFile + "...");

        try
        {
            // If the file cannot be opened, the status line shows the error and the applet stops
            // and exits, so there is never a game without a word list.
            URL url = new URL(getDocumentBase(), answerFile);
            is = new DataInputStream(url.openStream());
        }
        catch (Exception exc)
        {
            showStatus("[Error]: Exception: " + exc + " File = " + answerFile);
            stop();
            System.exit(-1);
        }

        try
        {
        	// Cleared first, so a second init does not add the same words twice.
        	words.removeAllElements();

            // Reads line by line until readLine returns null at end of file; lines that are empty
            // or one character long after trimming are skipped.
            String answer = is.readLine();
            while (answer != null)
            {
            	answer = answer.trim();
            	if (answer.length() > 1)
            		words.addElement(answer);

            	answer = is.readLine();
            }
            is.close();
        }
        catch (IOException exc)
        {
            showStatus("[Error]: Exception: " + exc + " File: " + answerFile);
        }

        showStatus("");

        // Calculate positions:
        int row, column;
        // Two rows of 13 buttons, 28 pixels apart (25 cell plus 3 gap): 'a'..'m' at y 75 and
        // 'n'..'z' at y 103; for example 'z' (i 25) sits at x 20 + 12*28 = 356, y 103.
        for (int i=0; i<26; i++)
        {
        	row = ((i> 12) ? (75 + cellSize + 3) : 75);
        	column = 20 + (i % 13) * (cellSize + 3);

            letterButtons[i] = new Rectangle(column, row, cellSize, cellSize);

        }

        // Needs at least one word; with an empty list elementAt(0) throws and init ends without
        // images.
        startNewGame();

        // Colors are ARGB with alpha 0x7f, so the cells are half transparent and the background
        // shows through them.
        unguessedImage = createSolidImage(0x7fffffff, cellSize, cellSize);

        correctImage = createSolidImage(0x7f00ff00, cellSize, cellSize);
        wrongImage   = createSolidImage(0x7fff0000, cellSize, cellSize);
        slotImage    = createSolidImage(0x7f00ffff, cellSize, cellSize);

        // The gallows backdrop is 2*25+10 = 60 wide and 25+26 = 51 high, matching the area paint
        // draws the figure in.
        gallowsImage = createSolidImage(0x7fffffff, 2*cellSize+10, cellSize + 26);


        repaint();
    } // ------------------------------------------------------------------------------------------------------

    /**
     * Builds a w by h image in one ARGB color from an in-memory pixel array, with scanline length
     * w and offset 0.
     */
    private Image createSolidImage(int color, int w, int h)
    {        
        int[] pixels = new int[w*h];
  
        for (int i=0; i<w*h; i++)
            pixels[i] = color;

        Image image;
            
        image = createImage(new MemoryImageSource(w, h, pixels, 0, w));
        
        // Wait until the image reports its width and height:
        int ww = -1;
        int hh = -1;
        
        // getWidth and getHeight return -1 until the size is known, so this loop spins, with no
        // sleep, until both are ready.
        while (ww < 0 || hh < 0)
        {
            ww = image.getWidth(this);
            hh = image.getHeight(this);
        }
        
        return image;
    }

    // ------------------------------------------------------------------------------------------------------
    public void start()
    {	
	    // A second start while the thread exists does nothing, so there is at most one animation
	    // thread.
	    if (animationThread == null)
	    {
	        animationThread = new Thread(this);
	        animationThread.start();
	    }	
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    // The applet is stopped. End the thread and release the offscreen buffer.
    public void stop()
    {
        if (animationThread != null)
        {
            // Thread.stop ends the thread at once; setting the field to null also ends run's loop
            // if the thread is still running.
            if (animationThread.isAlive())
                animationThread.stop();
        }
        animationThread = null;

        // The buffer is dropped here; paint creates a new one on its next call.
        offscreenImage = null;
        offscreenGraphics = null;
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    // The word list is kept over a stop, since init does not read it again when the page is revisited.
    public void destroy()
    {
        // startNewGame reads words, so nothing may start a game after this.
        words = null;
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    // Loads the background image, then repaints until the thread is stopped.
    public void run()
    {
        // The loaded flag makes the background load happen only once, even if the thread is
        // started again after a stop.
        if (!loaded)
        {
        	// The value "none", in any case, skips the image, and paint then fills the panel with
        	// panelBackground.
        	if (bgImageParam.equalsIgnoreCase("none"))
        		backgroundImage = null;
        	else
        	{
	            Graphics g;
	            // Draws straight to the screen, because paint shows nothing until loaded is set.
	            g = getGraphics();

	            if (loadingMode == 1)
	            {
	            	g.setColor(Color.white);
	            	g.fillRect(0, 0, width, height);
	            	g.setColor(Color.black);
	                g.drawString("Loading \"" + bgImageParam + "\"...", 4, 24+5);
	            }
	            else
	            {
	            	g.setColor(Color.white);
	            	g.fillRect(0, 0, width, height);
	            }

	        	// Load the background image and wait for it:
	            mediaTracker = new MediaTracker(this);

	            // The image path is resolved against the document base, like the word file.
	            backgroundImage = getImage(getDocumentBase(), bgImageParam);

	            mediaTracker.addImage(backgroundImage, 0);
	            // Blocks this thread until the tracker reports the image done, which includes a
	            // failed load; paint then falls back to the plain fill.
	            waitForImages(0);
        	}

        	loaded = true;
		}

        System.gc();
        Graphics g = getGraphics();
        int count = 0;
        // Exits when stop sets animationThread to null or another thread takes its place; each
        // frame calls paint directly with the Graphics obtained once above.
        while (Thread.currentThread() == animationThread)  // Da loop
        {
            // Asks for garbage collection about every 1000 frames, which at the default 100 ms
            // delay is roughly every 100 seconds plus drawing time.
            if (count++ > 1000)
            {
                count = 0;

                System.gc();
            }

            paint(g);
            try  // Sleep 100 ms, abandon time-slice
            {
            	Thread.sleep(this.frameDelay);
            }
            catch (InterruptedException e) {}

            if (!registered)
            {
	            Date now;
	            now = new Date();

	            // In local time, during the first 30 seconds of each minute divisible by 8 (0, 8,
	            // ... 56), countdown runs from 30 down to 1; at 16 minutes 25 seconds it is 5.
	            if ((now.getMinutes() % 8) == 0 && now.getSeconds() < 30)
	            {
	            	countdown = 30-now.getSeconds();

	            	// Only at seconds 28 and 29; since linkOpened is set only by mouseDown, the
	            	// page is requested on each frame of that window unless a click has happened.
	            	if (countdown < 3 && !linkOpened)
	            	{
	            		// Open a registration-page:
                        try
                        {
                        	// The second argument is an absolute URL, so the document base given
                        	// as context does not change it.
                        	URL url = new URL( this.getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=Hangman");

                            this.getAppletContext().showDocument(url);

                        }
                        catch(Exception ex)
                        {
                        	ex.printStackTrace();
                        }
	            	}
	            }
	            else
	            	countdown = 0;
            }
        }
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    private static int[] parseInts(String numbers)
    {
    	// Splits on single spaces; an empty string gives an empty array, and any non-numeric token
    	// throws NumberFormatException.
    	StringTokenizer st = new StringTokenizer(numbers, " ");

    	int[] tokens = new int[st.countTokens()];

    	for (int i=0; i<tokens.length; i++)
    		tokens[i] = Integer.parseInt(st.nextToken());

    	return tokens;
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    // Paint directly without clearing the background first:
    public void update(Graphics g)
    {
        // Skipping the default clear avoids flicker; paint covers the whole area with the
        // offscreen image.
        paint(g);
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    public boolean mouseExit(Event evt, int x, int y)
    {
        mouseInside = false;

        // Leaving the applet clears the status line when registered, otherwise it puts the notice
        // there.
        if (registered)
        	showStatus("");
        else
        	showStatus("Hangman (C) vendor.example 2006");

        return true;
	} // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    // Track which letter or button is under the mouse:
    public boolean mouseMove(Event evt, int x, int y)
    {
    	mouseInside = true;

        int newButtonHover = -1;

        // Tests the New button first; the button and the letters do not overlap (letters end at y
        // 128, the button starts at 140), so both hovers can be checked independently.
        if (newButton.inside(x,y))
        	newButtonHover = 1;

        int letterHover = -1;

        int i = 0;
        while (i<26)
        {
        	// Only unguessed letters (state 0) can be hovered, so guessed letters get no red
        	// outline.
        	if (letterStates[i] == 0 && letterButtons[i].inside(x, y))
        	{
        		letterHover = i;
        		break;
        	}
        	i++;
        }

        // Repaints only when either hover value changes, so plain mouse motion inside one cell
        // causes no redraw.
        if (newButtonHover != this.newHover || this.hoveredLetter != letterHover)
        {
            this.newHover = newButtonHover;
            this.hoveredLetter = letterHover;
        }
        else
            return true;

        // State has changed:
        repaint();

        return true;
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    public boolean mouseDown(Event evt, int x, int y)
    {
        // While the notice runs, any click opens the page in a new window and is consumed, so no
        // game input happens during it.
        if (this.countdown > 0)
        {
            try
            {
        	URL url = new URL( this.getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=Hangman");

            this.getAppletContext().showDocument(url, "_blank");

            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }

            // Set even if opening failed, which stops run from opening the page again.
            this.linkOpened = true;

        	return true;
        }

        // Checked before gameOver, so New works after a finished game; startNewGame clears
        // gameOver and the click then finds no letter, because the button lies below the letter
        // rows.
        if (newButton.inside(x,y))
        {
            newHover = 1;
            startNewGame();
        }
        else
        {
            newHover = -1;
        }


        if (gameOver)
            return true;

        hoveredLetter = -1;

        int i = 0;
        int j = 0;

        // Finds the clicked unguessed letter, marks it wrong first, then looks for it in every
        // position of the word.
        for (i=0; i<26; i++)
        {
        	if (letterStates[i] == 0 && letterButtons[i].inside(x, y))
        	{
        		hoveredLetter = i;

        		letterStates[hoveredLetter] = -1;

        		// Only lower-case a to z can match; any other character in a word is revealed only
        		// when gameOver is set.
        		char c = (char)(i+'a');

        		// Check for correct choice:
        		for (j=0; j<secretWord.length(); j++)
        		{
        			if (secretWord.charAt(j) == c)
        			{
        				revealed[j] = 1;

        				letterStates[hoveredLetter] = 1;

        				correctGuesses++;

        				// Integer division: for "elephant" (8 letters) each revealed position
        				// gives 12, so all eight give 96, and the bonus of 100 is added when
        				// correctGuesses reaches 8.
        				score += 100 / secretWord.length();


        				if (correctGuesses >= secretWord.length())
        					score += 100;

        				// hiscore is raised only on correct positions, so wrong-guess penalties
        				// never lower it.
        				if (score > hiscore)
        					hiscore = score;
        			}
        		}

        		// Still -1 means no position matched: one wrong guess and 10 points off, so the
        		// score can go below zero.
        		if (letterStates[hoveredLetter] < 0)
        		{
        			wrongGuesses++;

        			score -= 10;
        		}

        		break;
        	}
        }

        return true;
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    private void startNewGame()
    {
    	// Random index in 0..size-1; if it equals the previous pick, the next index, wrapping
    	// around, is used, so the same word comes twice in a row only when the list holds one
    	// word.
    	int randomIndex = (int)(Math.random() * words.size());

    	if (wordIndex != randomIndex)
    		wordIndex = randomIndex;
    	else
    	{
    		// Pick some other index:
    		wordIndex++;

    		// With 5 words and a previous pick of 4, a repeat 4 becomes 5 % 5 = 0.
    		wordIndex %= words.size();
    	}

        secretWord = (String)words.elementAt(wordIndex);

        revealed = null;
        revealed = new int[secretWord.length()];

        wordSlots = null;
        wordSlots = new Rectangle[secretWord.length()];

        int n = secretWord.length();
        // Centers the word over the width of 11 cells of 28 pixels: for 8 letters x starts at 20 +
        // (308 - 224)/2 = 62; a word of 13 letters starts at -8, left of the panel.
        int slotX = 20 + ((11) * cellSize + (11) * 3 - (n * cellSize + n*3))/2;

        for (int i=0; i<secretWord.length(); i++)
        {
            // Slots sit in one row at y 25; revealed starts at -1 for every position.
            wordSlots[i] = new Rectangle(slotX, 25, cellSize, cellSize);
            slotX += cellSize + 3;

            revealed[i] = -1;
        }

        for (int j=0; j<26; j++)
        	letterStates[j] = 0;

        wrongGuesses = 0;
        correctGuesses = 0;

        // score starts over for each game, but hiscore is kept.
        score = 0;

        gameOver = false;
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    public synchronized void paint(Graphics g)
    {
        // Creates the buffer on first use and again after stop has dropped it; this happens even
        // before loaded is set.
        if (offscreenGraphics == null)
        {
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        if (!loaded)
            return;

        if (countdown > 0)
        {
        	offscreenGraphics.setColor(Color.black);
        	offscreenGraphics.fillRect(0, 0, width, height);

        	offscreenGraphics.setColor(Color.white);

        	// The notice screen: four centered lines starting 30 pixels above the middle, the
        	// first in 14 point and the rest in 11; the line after the third is drawn in yellow.
        	String[] strings = {"\"Hangman\"", "by", "www.vendor.example", "Unregistered timeout: " + countdown};

        	int offset = height/2 - 30;
        	int h;

        	for (int i=0; i<4; i++)
        	{
        		if (i == 0)
        		    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
        		else
        		    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));

        		h = offscreenGraphics.getFontMetrics().stringWidth(strings[i]);

        		offscreenGraphics.drawString(strings[i], (width - h)/2, offset);

        		if (i == 0)
        			offset += 16;
        		else if (i == 2)
                {
                	offscreenGraphics.setColor(Color.yellow);
        			offset += 20;
                }
        		else
        			offset += 13;
        	}

            g.drawImage(offscreenImage,0,0,this);

            return;
        }

        // Tiles the background from the origin in steps of its own size; a width or height of 0 or
        // less, from an image not loaded or failed, falls back to a plain fill.
        if (backgroundImage != null && backgroundImage.getWidth(this) > 0 && backgroundImage.getHeight(this) > 0)
        {
            // Draw the tiles:
            for(int y = 0; y < height; y=y+backgroundImage.getHeight(this))
            {
                for(int x = 0; x < width; x=x+backgroundImage.getWidth(this))
                {
                    offscreenGraphics.drawImage(backgroundImage, x, y, this);
                }
            }
        }
        else
        {
        	offscreenGraphics.setColor(panelBackground);
        	offscreenGraphics.fillRect(0,0,width, height);
        }

        // Draw the letter buttons:

        offscreenGraphics.setFont(labelFont);
        offscreenGraphics.setColor(letterColor);
        int h, u;
        h = u = 0;
        int w;

        for (int i=0; i<26; i++)
        {
            // Cell color by state: green image for correct, red image for wrong, white image for
            // unguessed.
            if (letterStates[i] > 0)
            {
                offscreenGraphics.drawImage(correctImage, letterButtons[i].x, letterButtons[i].y, this);
            }
            else if (letterStates[i] < 0)
            {
                offscreenGraphics.drawImage(wrongImage, letterButtons[i].x, letterButtons[i].y, this);
            }
            else
            {
                offscreenGraphics.drawImage(unguessedImage, letterButtons[i].x, letterButtons[i].y, this);
            }

            if (hoveredLetter == i)
            {
            	offscreenGraphics.setColor(Color.red);
            }
            else
		        offscreenGraphics.setColor(letterColor);

		    offscreenGraphics.drawRect(letterButtons[i].x, letterButtons[i].y, cellSize, cellSize);

		    char c = (char)(i+'a');

			w = offscreenGraphics.getFontMetrics().stringWidth(c+"");
			h = offscreenGraphics.getFontMetrics().getHeight();
			u = offscreenGraphics.getFontMetrics().getDescent();

			// Centers the letter in its cell: x adds (25 - w)/2 + 1; y, with a font of height 17
			// and descent 3, is cell top + 28 - (25 - 17 + 3)/2 - 4 = cell top + 19.
			offscreenGraphics.drawString(c+"", letterButtons[i].x + (cellSize - w)/2+1, letterButtons[i].y + cellSize + 3 - (cellSize - h + u)/2 - 4);
        }

        offscreenGraphics.setColor(wordColor);

        // Slots:
        char r;
        for (int i=0; i<secretWord.length(); i++)
        {
		    offscreenGraphics.drawImage(slotImage, wordSlots[i].x, wordSlots[i].y, this);

		    offscreenGraphics.drawRect(wordSlots[i].x, wordSlots[i].y, cellSize, cellSize);

        	// At game end every letter is shown, including those not guessed.
        	if (gameOver || revealed[i] > 0)
        	{
        		r = secretWord.charAt(i);

    			w = offscreenGraphics.getFontMetrics().stringWidth(r+"");
    			h = offscreenGraphics.getFontMetrics().getHeight();
    			u = offscreenGraphics.getFontMetrics().getDescent();

    			offscreenGraphics.drawString(r+"", wordSlots[i].x + (cellSize - w)/2+1, wordSlots[i].y + cellSize + 3 - (cellSize - h + u)/2 - 4);
        	}
        }

        // Draw the hangman onto the panel:

        int gallowsColumn = 11;
        // The figure sits right of the letter grid, at x 20 + 11*28 = 328.
        int startX = 20 + (gallowsColumn) * (cellSize + 3);

        offscreenGraphics.drawImage(gallowsImage, startX-3, 12, this);

        offscreenGraphics.setColor(hangmanColor);

        // Strokes by wrong count: 1 base, 2 post, beam and rope, 3 head, 4 and 5 two lines from
        // the shoulders, 6 the body line, 7 and 8 two lines from the hip.
        if (wrongGuesses > 0)
        	offscreenGraphics.drawLine(startX, 2*cellSize+10, startX+2*cellSize+3, 2*cellSize+10);
        if (wrongGuesses > 1)
        	offscreenGraphics.drawLine(startX+2*cellSize-5, 15, startX+2*cellSize-5, 2*cellSize+10);
        if (wrongGuesses > 1)
        	offscreenGraphics.drawLine(startX+cellSize-5, 15, startX+2*cellSize-5, 15);
        if (wrongGuesses > 1)
        	offscreenGraphics.drawLine(startX+cellSize-5, 15, startX+cellSize-5, 20);
        if (wrongGuesses > 2)
        	offscreenGraphics.drawOval(startX+cellSize-10, 20, 10, 10);
        if (wrongGuesses > 3)
        	offscreenGraphics.drawLine(startX+cellSize-5, 30, startX+cellSize-15, 38);
        if (wrongGuesses > 4)
        	offscreenGraphics.drawLine(startX+cellSize-5, 30, startX+cellSize+5, 38);
        if (wrongGuesses > 5)
        	offscreenGraphics.drawLine(startX+cellSize-5, 30, startX+cellSize-5, 45);
        if (wrongGuesses > 6)
        	offscreenGraphics.drawLine(startX+cellSize-5, 45, startX+cellSize-15, 53);
        if (wrongGuesses > 7)
        {
        	offscreenGraphics.drawLine(startX+cellSize-5, 45, startX+cellSize+5, 53);

        	// The eighth wrong guess ends the game; this is the only place a loss is detected.
        	gameOver = true;

        }

        // A win is detected here too, so gameOver changes only when a frame is drawn.
        if (correctGuesses >= secretWord.length())
            gameOver = true;


        if (gameOver)
        {
        	// A win is checked after a loss, so if both hold on the same frame the win text is
        	// shown.
        	String toPrint = loseText;

        	if (correctGuesses >= secretWord.length())
        		toPrint = winText;

        	int x,y;

            // A 40 point text centered across the panel, with its baseline at the middle of the
            // height.
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 40));

    		w = offscreenGraphics.getFontMetrics().stringWidth(toPrint);

    		x = (width - w)/2;
    		y = height/2;
            offscreenGraphics.setColor(Color.red);
            // Four red copies, one pixel off in each direction, give the white text an outline.
            offscreenGraphics.drawString(toPrint, x, y-1);
            offscreenGraphics.drawString(toPrint, x, y+1);
            offscreenGraphics.drawString(toPrint, x-1, y);
            offscreenGraphics.drawString(toPrint, x+1, y);

            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(toPrint, x, y);
        }

        // Draw the new-button:
        offscreenGraphics.setColor(buttonForeground);
        offscreenGraphics.setFont(new Font("Helvetica",Font.BOLD,11));

        offscreenGraphics.setColor(buttonBackground);
	    offscreenGraphics.fillRoundRect(newButton.x, newButton.y, newButton.width, newButton.height, 10, 10);

	    if (newHover > 0)
	    	offscreenGraphics.setColor(Color.red);
	    else
		offscreenGraphics.setColor(buttonForeground);

	    offscreenGraphics.drawRoundRect(newButton.x, newButton.y, newButton.width, newButton.height, 10, 10);

        // Label centered across the button, with its baseline at 140 + 10 + 5 = 155.
        offscreenGraphics.drawString("New", newButton.x + (newButton.width - offscreenGraphics.getFontMetrics().stringWidth("New"))/2, newButton.y + (newButton.height/2)+5);

        // Draw scores:

        offscreenGraphics.setColor(panelForeground);
        // Nine copies at offsets -1..1 in both directions make a shadow in the foreground color,
        // then white is drawn on top; both scores use baseline 155.
        for (int j=-1; j<=1; j++)
        {
        	for (int k=-1; k<=1; k++)
        	{
        		offscreenGraphics.drawString("HISCORE: "+hiscore, 50+k, 30-5+130+j);
        	}
        }

        offscreenGraphics.setColor(Color.white);
        offscreenGraphics.drawString("HISCORE: "+hiscore, 50, 30-5+130);

        offscreenGraphics.setColor(panelForeground);
        for (int j=-1; j<=1; j++)
        {
            for (int k=-1; k<=1; k++)
        	{
        		offscreenGraphics.drawString("SCORE: "+score, 170+k, 30-5+130+j);
        	}
        }

        offscreenGraphics.setColor(Color.white);
        offscreenGraphics.drawString("SCORE: "+score, 170, 30-5+130);

        // Copyright notice at lower-right while the mouse is inside:
        if (!registered && mouseInside)
        {
        	offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));

            String str = "Hangman (C) vendor.example 2006";

    		w = offscreenGraphics.getFontMetrics().stringWidth(str);

    		int x = width - w - 3;
    		int y = height - 3;

        	offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.drawString(str, x, y-1);
            offscreenGraphics.drawString(str, x, y+1);
            offscreenGraphics.drawString(str, x-1, y);
            offscreenGraphics.drawString(str, x+1, y);

            offscreenGraphics.setColor(Color.cyan);

			offscreenGraphics.drawString(str, x, y);
        }

        // The only call that draws to the screen; everything above goes into the buffer.
        g.drawImage(offscreenImage,0,0,this);
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    private static String deriveKeyString(String serial, String progName, int csumExtra)
    {
        int adder    = 0;
        int counter  = 0;
        int temp     = 0;

        String result = "";

        int progNameLen = progName.length();

        serial = serial.toUpperCase();
        progName = progName.toUpperCase();

        char c, b;
        int n;
        // Form sum:
        for (int i=0; i<serial.length(); i++)
        {
            c = progName.charAt(counter);

            // A progName character that is neither a digit nor a letter keeps the previous shift.
            if (c >= '0' && c <= '9')
                adder = c - '0';
            else
            if (c >= 'A' && c <= 'Z')
                adder = c - 'A' + 10;

            c = serial.charAt(i);

            // --> Do the character-search:
            n = 0;

            temp = 0;

            // Searches for the smallest temp whose shifted value, written as a base-36 digit, is
            // c; a serial character other than 0-9 or A-Z is never found, and the loop does not
            // end.
            while (true)
            {
                n = (temp + adder + csumExtra) % 36;

                if (n < 10)
                    b = (char)(n + '0');
                else b = (char)(n + 'A' - 10);

                if (c == b) // The character was found:
                    break;

                temp++;
            }
            // <-- Everything is in temp now...
            if (temp < 10)
                result = result + String.valueOf(temp);
            else
                result = result + (char)(temp + 'A' - 10);

            // Prepare for the next one:
            counter++;

            // Wraps the progName position, so a serial longer than the name reuses its shifts.
            counter %= progNameLen;
        }

        return result;
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    private static int sumCharValues(String st, int numofChars)
    {
        int working = st.length() - 1;

        int counter = 0;
        int result = 0;

        while (working >= 0)
        {
           // Lower-case letters are not counted, which is why init upper-cases the host first.
           if (st.charAt(working) >= 'A' && st.charAt(working) <= 'Z')
           {
              result += st.charAt(working) - 'A' + 10;
              counter++;
           }
           else if (st.charAt(working) >= '0' && st.charAt(working) <= '9')
           {
              result += st.charAt(working) - '0';
              counter++;
           }

           working--;

           // Tested after each step, so a numofChars of zero or less still looks at the last
           // character.
           if (counter >= numofChars)
              break;
        }

        return result;
    } // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
	private void waitForImages(int id)
	{
        // checkID with load true also starts loading; it returns true once loading ends by
        // success, error or abort, polled every 20 ms.
        while (!mediaTracker.checkID(id, true))
        {
            try
            {
                Thread.sleep(20);
            }
            catch (Exception e) { }
        }
	} // ------------------------------------------------------------------------------------------------------

	// ------------------------------------------------------------------------------------------------------
	public Dimension preferredSize()
	{
		// Reports the size captured in init, not the current size.
		return new Dimension(width, height);
	} // ------------------------------------------------------------------------------------------------------

}
