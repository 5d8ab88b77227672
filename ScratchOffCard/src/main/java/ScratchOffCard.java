import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class ScratchOffCard extends Applet implements Runnable {
	private Thread t = null;

	private int AppW, AppH;	 					// Applet width and height
	private String[] ImageName = new String[2];	// Filenames of the card picture and the scratch tool
	private Image[] TheImage = new Image[2];	// Card picture and scratch tool images
	private int[] ImageW = new int[2];			
	private int[] ImageH = new int[2];

	private int NBoxes = 0;						// # of boxes on the card
	private int[][] BoxPix ;					// RGB values for the scratchboxes
	private int BoxW=0, BoxH=0;					// Size of the boxes
	private Color BoxColor = Color.red;			// Color of the boxes
	private Color BorderColor = Color.black;	// Border Color of the boxes
	private Color BgColor = Color.white;		// Background color of boxes
	private Color FontColor = Color.blue;		// Text color of the boxes	
	private boolean Transparent = false;		// True if the box background is not painted
	private int BoxRGB = 0;
	private Image[] BoxImage = null;			// Scratchboxes objects
	private Rectangle[] BoxRect;				// Rectangles for the scratchboxes
	private boolean[] BoxRevealed;				// Revealed flags for the boxes
	private int[] BoxPrize;						// The index of each cell's prize

	private int NPrize = 0;						// How many prizes?
	private String[] PrizeLink;				// URL's of the prizes
	private String[] PrizeTarget;				// URL target values
	private String[] PrizeText;					// Caption for the prizes
	private float[] PrizeProb;					// Probability of each prize

	private int LoadingMode = 1;				// 0=no display, 1=display
	private String AudioURL;					// URL that points to an audio file
	private AudioClip Clip;						// Audio event to play when scratching

	private Graphics OSG;						// Off-screen grapics
	private Image OSI;							// Off-screen image

	private int GoSleep = 50;					// Delay between frames in milliseconds
	private int xPosition=-1, yPosition=-1;		// Our scratcher tool's position
	private int sHalf = 2;						// The half width of the scratcher tool
	private boolean GoLink = false;             // Do we need to jump to another URL?
	private int UnregCountdown = 0;				// For unregistered use
	private float ThreshUncover = 0.60F;			// How much do we need to see?
	private int CurrentCell = -1;				// Which cell are we on?
	private boolean Loaded = false;				// Are we all loaded?
	private boolean MouseInside = false;		// To see if the mouse is inside the applet area or not.
	private boolean Registered = false;			// See if we get the copy of a registered or unregistered applet.
	private boolean Clicked4Reg = false;		// True once the user clicked the registration screen.

	public void init() {

		super.init(); 
		AppW = size().width;
		AppH = size().height;

		// Check to see if we are registered, using the registration
		// code and the host the page came from.
		String SerialNumber = "";
		String RegCode = getParameter("regcode").trim();
		String DocBase = getDocumentBase().getHost().toUpperCase ();
		if (SerialNumber.length()>5 && SerialNumber.compareTo(RegCode)==0) Registered = true;
		else if (digitSum(DocBase, 12) == 230) Registered = true;
		else { 
			if (RegCode.length()==24) { 
				String FirstCode = computeCode(RegCode, "ScratchOffCard", 0);
				// The second pass uses the two digits at positions 10 and 11 of the first pass as
				// CompanyNumber; those positions must parse as an integer.
				String NewRegCode = computeCode(RegCode, "ScratchOffCard", new Integer(FirstCode.substring(10,12)).intValue());
				RegCode = NewRegCode.substring (0, 10) + FirstCode.substring(10, 12) + NewRegCode.substring (12,24);
				int TheSum = 0;
				// Fixed-position fields, each of which must parse as an integer.
				int TheReg = new Integer(RegCode.substring(0, 2)).intValue();
				int RegSize = new Integer(RegCode.substring(2,5)).intValue();
				int CheckApp = new Integer(RegCode.substring(5,7)).intValue();
				int Check4Reg = new Integer(RegCode.substring(7,10)).intValue();
				int RegBase = new Integer(RegCode.substring(12,20)).intValue();
				int RegVerify = new Integer(RegCode.substring(20,24)).intValue();
				if (DocBase.length() > 0) TheSum = digitSum (DocBase, TheReg);
				else RegVerify = 7777;
				if (267 == Check4Reg && RegVerify == (Check4Reg*TheSum + 7777)%10000) Registered = true;
			}
		}

		System.out.println ("proginfo: " + DocBase + " " + RegCode);

		// Find out the picture filenames of the card and the scratch tool
		ImageName[0] = getParameter("card").trim();
		ImageName[1] = getParameter("tool").trim();
		LoadingMode = Integer.parseInt(getParameter("loading"));		// 0=no display, 1=display

		// Integer division, so an even scsize gives the same tool as the next odd size.
		sHalf = (new Integer(getParameter("scsize"))).intValue()/2;		// Get size of the eraser
		AudioURL = getParameter("audio");								// Get the URL of the audio clip that we will scratch on
		Clip = getAudioClip(getDocumentBase(), AudioURL);

		// Get the parameters that hold the colors for the boxes.
		int[] ColorWork = parseInts (getParameter ("boxc"));
		// Each color parameter needs at least three integers in 0 to 255, or the Color constructor
		// throws.
		BoxColor = new Color(ColorWork[0], ColorWork[1], ColorWork[2]);
		ColorWork = parseInts (getParameter ("boxbg"));
		// Any negative component, as in "-1 -1 -1", makes the box background transparent instead
		// of a color.
		if (ColorWork[0]>=0 && ColorWork[1]>=0 && ColorWork[2]>=0) BgColor = new Color(ColorWork[0], ColorWork[1], ColorWork[2]);
		else { BgColor = Color.white; Transparent = true; }
		ColorWork = parseInts (getParameter ("boxfg"));
		FontColor = new Color(ColorWork[0], ColorWork[1], ColorWork[2]);
		// The border is the text color at half strength, for example 0 0 255 gives 0 0 127.
		BorderColor = new Color(ColorWork[0]/2, ColorWork[1]/2, ColorWork[2]/2);

		// Read the array that gives us the prize information, namely
		// the URLs to them, the texts (captions), and the probability that
		// each prize will be identified.
		NPrize = (new Integer(getParameter("nprizes"))).intValue();
		PrizeLink = new String[NPrize] ;
		PrizeTarget = new String[NPrize] ;
		PrizeText = new String[NPrize]  ;
		PrizeProb = new float[NPrize]  ;
		for (int i=0; i<NPrize; ++i) {
			String TheLink = getParameter ("link" + i).trim();
			String[] LinkParts = splitLinks (TheLink);
			// Each link parameter holds "url|target", for example "page.html|_blank"; without a
			// '|' part, as in "none", the target is "_self".
			PrizeLink[i] = LinkParts[0];
			PrizeTarget[i] = LinkParts.length > 1 ? LinkParts[1] : "_self";
			PrizeText[i] = getParameter ("text" + i).trim();
			PrizeProb[i] = (new Float(getParameter("prob" + i))).floatValue();
		}

		// Read the number of boxes; the "box" parameters give the
		// position of each box.
		NBoxes = (new Integer(getParameter("nboxes"))).intValue();
		// Get the width and height of the boxes.
		int[] BoxDimension = parseInts (getParameter("boxdim"));
		BoxW = BoxDimension[0];
		BoxH = BoxDimension[1];

		BoxPrize = new int[NBoxes];
		BoxRect = new Rectangle[NBoxes];
		BoxRevealed = new boolean[NBoxes];
		BoxImage = new Image[NBoxes];
		for (int i=0; i<NBoxes; ++i) {
			int[] BoxPos = parseInts (getParameter ("box" + i));
			BoxRect[i] = new Rectangle(BoxPos[0], BoxPos[1], BoxW, BoxH);
			BoxRevealed[i] = false;

			// Determine which prize will be linked, based on the probabilities.
			// Prize probabilities should add up to 1, but not necessarily so.
			float TheProb = (float)Math.random();
			float TypeSum = PrizeProb[0];
			int NewType = 0;
			// Picks a prize by cumulative probability. With probabilities 0.5, 0.3, 0.2 and a draw
			// of 0.65, the first sum 0.5 is passed and 0.8 is not, so prize 1 is chosen. The loop
			// stops at the last prize, so any draw above the total falls to that prize.
			while (TheProb > TypeSum && NewType < NPrize-1) {
				NewType++;
				TypeSum += PrizeProb[NewType];
			}
			BoxPrize[i] = NewType;
			if (BoxPrize[i] >= NPrize) BoxPrize[i] = 0 ;
		}

		// Fill every box with the cover color and build its image.
		// Each box keeps its own pixel array in row-major order, so pixel (x, y) of box c is
		// BoxPix[c][y*BoxW + x].
		BoxPix = new int[NBoxes][BoxW*BoxH];
		BoxRGB = BoxColor.getRGB();
		for (int c=0; c<NBoxes; ++c) {
			// Every cover pixel starts as the opaque box color; scratching sets a pixel to 0,
			// which is fully transparent.
			for (int p=0; p<BoxW*BoxH; ++p) BoxPix[c][p] = BoxRGB;
			renderBox (c) ;
		}

		requestFocus();
	}

	public void start() {
		if(t == null) {
			t = new Thread(this);
			t.start();
		}	
	}

	public void stop() {
		if(t != null) {
			if (t.isAlive())	t.stop();	
		}
		// Calling init again re-reads the parameters, re-draws the prizes and restores every
		// cover; with no box chosen and no reveal pending, a restarted applet shows a fresh card.
		t = null; 
		CurrentCell = -1;
		GoLink = false;
		init(); 	
	}
  
	/**
	* A little method that generates a code for an application's
	* registration code.
	*/
	private static String computeCode(String SerialNumber, String AppName, int CompanyNumber) {
		int WeightVal = 0;
		int Offset = 0;
		String TheRegCode = "";
		int AddSize = AppName.length() ;

		SerialNumber = SerialNumber.toUpperCase(); AppName = AppName.toUpperCase();
		// Each serial character must be 0-9 or A-Z after uppercasing, because the search below
		// ends only on a match. CharWeight then lies between 0 and 35.
		for (int i=0; i<SerialNumber.length(); ++i) {
			char TheNumber;
			// The weight comes from the app name's characters in turn, wrapping around at its end.
			TheNumber = AppName.charAt(Offset);
			if ((TheNumber >= '0') && (TheNumber <= '9'))      WeightVal = TheNumber - '0' ;
			else if ((TheNumber >= 'A') && (TheNumber <= 'Z')) WeightVal = (TheNumber - 'A') + 10;
			TheNumber = SerialNumber.charAt(i);
			int TestResult = 0;
			int CharWeight = 0; 
			while (true) {
				char TestChar;
				// With WeightVal 28 and CompanyNumber 0, the serial character 'A' (10) is matched
				// at CharWeight 18, which is written as 'I'.
				TestResult = (CharWeight + WeightVal + CompanyNumber)%36;
				if (TestResult < 10) TestChar = (char)(TestResult + 48);
				else TestChar = (char)(TestResult + 'A'-10);
				if (TheNumber == TestChar) break;
				CharWeight += 1;
			}
			if (CharWeight < 10) TheRegCode += "" + CharWeight;
			else TheRegCode += (char)(CharWeight + 'A' - 10);
			Offset = (Offset + 1)%AddSize;
		}
		return (TheRegCode);
	}

	/**
	* Sums the values of the last RegSize letters and digits of a
	* string, reading from the end.
	*/
	private static int digitSum (String TheReg, int RegSize) {
		int DigitsNeeded = 0;
		int RegSum = 0;
		// Reads from the end and counts only A-Z and 0-9, so "AB.C1" with RegSize 2 sums '1' and
		// 'C' to 1 + 12 = 13.
		for (int i=TheReg.length()-1; i>=0; --i) {
			if (TheReg.charAt(i)>='A' && TheReg.charAt(i)<='Z') {
				RegSum += TheReg.charAt(i) - 'A' + 10;
				DigitsNeeded += 1;
			}
			else if (TheReg.charAt(i)>='0' && TheReg.charAt(i)<='9') {
				RegSum += TheReg.charAt(i) - '0';
				DigitsNeeded += 1;
			}
			if (DigitsNeeded >= RegSize) break;
		}
		return (RegSum);
	}


	/**
	* Loads the images, then repaints and handles prize links and the
	* registration screen until the thread is stopped.
	*/
	public void run () {
		// Images and the off-screen buffer are built only once; after a stop and start, the
		// earlier ones are reused.
		if (!Loaded) {
			Graphics WorkAppG;
			WorkAppG = getGraphics ();
			WorkAppG.setColor(Color.white);
			WorkAppG.fillRect(0, 0, AppW, AppH);
			for (int i=0; i<2; ++i) {
				if (LoadingMode == 1) {
					WorkAppG.setColor(Color.white);
					WorkAppG.fillRect(0, 0, AppW, AppH);
					WorkAppG.setColor(Color.black);
					WorkAppG.drawString("Loading \"" + ImageName[i] + "\"...", 4, 29);
				}
				TheImage[i] = getImage(getDocumentBase(), ImageName[i]);
				ImageW[i] = ImageH[i] = -1;
				// getWidth and getHeight return -1 until the size is known, so this polls until
				// both are set, or the image has failed to load.
				while ((ImageW[i] < 0 || ImageH[i] < 0) && (checkImage(TheImage[i], this) & ERROR) == 0) { 
					try { Thread.sleep(20); } catch (Exception e) { }
					ImageW[i] = TheImage[i].getWidth(this);
					ImageH[i] = TheImage[i].getHeight(this);
				}
			}
			// Set the size of the applet.
			resize(AppW, AppH) ;

			// Create off-screen graphics.
			OSI = createImage(AppW, AppH);
			OSG = OSI.getGraphics();
			Loaded = true;
		} 
		System.gc() ;

		Graphics g = getGraphics();
		int BurnCycles = 0;
		// stop sets t to null, which ends this loop.
		while (Thread.currentThread() == t) {

			// Run the garbage collector once in a while.
			if (BurnCycles++ > 1000) { BurnCycles = 0; System.gc(); }
	  
			paint(g);

			try { Thread.sleep(GoSleep); } catch (InterruptedException e) {}

			// Once a box is uncovered, open its prize link if it has one.
			if (GoLink && !PrizeLink[BoxPrize[CurrentCell]].equalsIgnoreCase ("none")) {
				try {
					URL NewURL = new URL(getDocumentBase(), PrizeLink[BoxPrize[CurrentCell]]);
					getAppletContext().showDocument(NewURL, PrizeTarget[BoxPrize[CurrentCell]]);
				} catch (Exception e) { e.printStackTrace(); }
				// Cleared even when the URL could not be opened, so the link is tried only once.
				GoLink = false;
			}

			if (!Registered) {
				Date RegDate = new Date ();
				// The nag screen runs for the first 20 seconds of every tenth minute. At 5 seconds
				// past the minute, the countdown shows 15.
				if (RegDate.getMinutes()%10 == 0 && RegDate.getSeconds()<=20) {
					UnregCountdown = 20 - RegDate.getSeconds();
					// The page opens on its own only if the user has not already clicked the nag
					// screen.
					if (UnregCountdown < 3 && !Clicked4Reg) {
						try {
							URL NewURL = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ScratchOffCard");
							getAppletContext().showDocument(NewURL);
						} catch (Exception e) { e.printStackTrace(); }
					}
				}
				else UnregCountdown = 0;
			}

		}
	}

	/**
	 * Skips the default clear before painting; paint always covers the whole area with the
	 * off-screen image.
	 */
	public void update (Graphics g) { paint (g); }

	public void paint (Graphics g) {
		if (!Loaded) return ;

		// If we're supposed to put the nag screen up, do that.
		if (UnregCountdown > 0) {

			OSG.setColor(Color.black);
			OSG.fillRect(0, 0, AppW, AppH);
			OSG.setColor(Color.white);
			String[] TheTexts = {
				"\"ScratchOffCard\"",
				"by",
				"www.vendor.example",
				"Click to register: " + UnregCountdown
			};						
			FontMetrics FM;
			int TheHeight = AppH/2-30;
			for (int i=0; i<4; ++i) {
				if (i == 0) OSG.setFont(new Font("Helvetica", Font.BOLD, 14));
				else OSG.setFont(new Font("Helvetica", Font.BOLD, 11));
				FM = OSG.getFontMetrics();
				int TextStringLen = FM.stringWidth(TheTexts[i]);
				int TextStringStart = (AppW - TextStringLen) / 2;
				OSG.drawString(TheTexts[i], TextStringStart, TheHeight);
				if (i==0) TheHeight += 16;
				else if (i==2) { OSG.setColor(Color.yellow); TheHeight += 20; }
				else TheHeight += 13;
			}
		   
			// Put back onto the display.
			g.drawImage (OSI, 0, 0, this);
			return ;
		}

		// Start everything from a blank screen.
		OSG.setColor(Color.white);
		OSG.fillRect(0, 0, AppW, AppH) ;

		if (TheImage[0] != null) OSG.drawImage (TheImage[0], 0, 0, this) ;	

		// Draw each box: background, prize text, scratch cover and border.
		for (int c=0; c<NBoxes; ++c) {
			if (!Transparent) {
				OSG.setColor(BgColor);
				OSG.fillRect (BoxRect[c].x, BoxRect[c].y, BoxW, BoxH);
			}
			OSG.setColor(FontColor);
			OSG.setFont(new Font("Helvetica", Font.PLAIN, 11));
			FontMetrics FM = OSG.getFontMetrics();
			// Centers the text horizontally. The baseline is at (BoxH + 12)/2 below the box top,
			// so a 40-pixel box gives 26.
			OSG.drawString (PrizeText[BoxPrize[c]], BoxRect[c].x + (BoxW - FM.stringWidth(PrizeText[BoxPrize[c]]))/2, BoxRect[c].y + (BoxH + 12)/2);
			// While the reveal is pending, the chosen cell's cover is skipped so its whole prize
			// text shows.
			if (!GoLink || CurrentCell!=c) OSG.drawImage (BoxImage[c], BoxRect[c].x, BoxRect[c].y, this);
			OSG.setColor(BorderColor);
			OSG.drawRect (BoxRect[c].x, BoxRect[c].y, BoxW, BoxH);
		}

		// Print the graphic of tool, displayed over all the cards.
		if (xPosition>=0 && yPosition>=0 && TheImage[1]!=null) OSG.drawImage (TheImage[1], xPosition-ImageW[1]/2, yPosition-ImageH[1]/2, this);

		// If we don't have a registration code,
		// print a "Copyright" at the upper right-hand corner.
		if (!Registered && MouseInside) {
			Color LightText = Color.white;
			Color DarkText = Color.black;
			String Warning = "ScratchOffCard (C) vendor.example 2006";
			OSG.setFont(new Font("Helvetica", Font.BOLD, 11));
			FontMetrics FM = OSG.getFontMetrics();
			int TextXWork = AppW - FM.stringWidth(Warning) - 3;
			// Drawing the text in black one pixel off on each side, then in white on top, outlines
			// it so it reads on any picture.
			OSG.setColor(DarkText);
			OSG.drawString(Warning, TextXWork, 14);
			OSG.drawString(Warning, TextXWork, 16);
			OSG.drawString(Warning, TextXWork-1, 15);
			OSG.drawString(Warning, TextXWork+1, 15);
			OSG.setColor(LightText);
			OSG.drawString(Warning, TextXWork, 15);
		}

		// Put back onto the display.
		g.drawImage(OSI, 0, 0, this);
	}

	/**
	* Breaks up the link string into links and their associated link
	* types (as <i>_blank</i> or <i>_self</i>) if one is declared.
	*/
	private static String[] splitLinks (String TheLinks) {
		StringTokenizer ST = new StringTokenizer (TheLinks, "|");
		String[] SplitArray = new String[ST.countTokens ()];
		for (int i=0; i<SplitArray.length; ++i) {
			SplitArray[i] = ST.nextToken();
		}
		return (SplitArray) ;
	}

	/**
	* Splits a space-separated list of integers.
	*/
	private static int[] parseInts (String TheNumbers) {
		StringTokenizer ST = new StringTokenizer(TheNumbers, " ");
		int[] SplitArray = new int[ST.countTokens ()];
		for (int i=0; i<SplitArray.length; ++i) {
			SplitArray[i] = Integer.parseInt(ST.nextToken());
		}
		return (SplitArray) ;
	}

	/**
	* Hides the tool when the mouse leaves the applet.
	*/
	public boolean mouseExit (Event E, int x, int y) {
		// Negative coordinates stop paint from drawing the tool.
		xPosition = yPosition = -1;
		MouseInside = false;
		if (!Registered) showStatus("ScratchOffCard (C) vendor.example 2006");
		else showStatus ("");
		return (true);
	}


	/**
	* Scratches the box under the tool.
	*/
	public boolean mouseDrag (Event E, int x, int y) {

		// "Play" the audio.
		Clip.play () ;

		// Move the tool.
		xPosition = x;
		yPosition = y;

		// If we don't have an active cell yet, see if we've clicked in a cell or not.
		for (int c=0; c<NBoxes && CurrentCell<0; ++c) {
			if (BoxRect[c].inside(x, y)) {				
				CurrentCell = c;
				break;
			}
		}

		// While a reveal is pending, or once the box is revealed, no more scratching is done.
		if (!GoLink && CurrentCell>=0 && !BoxRevealed[CurrentCell]) {
			// Tool position relative to the box's upper left-hand corner.
			int XCorner = x - BoxRect[CurrentCell].x;
			int YCorner = y - BoxRect[CurrentCell].y;

			// Clear the pixels under the tool.
			for (int r=-sHalf; r<sHalf+1; ++r) for (int c=-sHalf; c<sHalf+1; ++c) {
				int XWork = c + XCorner;
				int YWork = r + YCorner;
				// Clips the tool square to the box so the index stays inside that box's pixel
				// array.
				if (YWork>=0 && YWork < BoxH && XWork>=0 && XWork<BoxW) {
					BoxPix[CurrentCell][YWork*BoxW + XWork] = 0 ;
				}
			}
			renderBox (CurrentCell) ;

			// Work out how much of the box is uncovered.
			ScratchBox:
			{
				int PixelCount = BoxW * BoxH;
				int Spots = 0;
				float TotalUncovered;
				for (int p=0; p<PixelCount; ++p) {
					// A pixel counts as uncovered when its alpha byte is zero, which is only true
					// of cleared pixels.
					if ((BoxPix[CurrentCell][p]&0xFF000000)==0) ++Spots;
				}
				// With a 100x40 box, 4000 pixels, and ThreshUncover 0.60, at least 2400 pixels
				// must be cleared before the box is revealed.
				TotalUncovered = ((float)Spots) / PixelCount;

				// Stop unless enough of the box is uncovered.
				if (TotalUncovered < ThreshUncover) break ScratchBox;
			
				// Clear the whole box.
				for (int p=0; p<BoxW*BoxH; ++p) {
					BoxPix[CurrentCell][p] = 0;
				}
				renderBox (CurrentCell) ;

				// Reveal the box and follow its link.
				BoxRevealed[CurrentCell] = true;
				GoLink = true;
			}
		}
		return (true) ;
	}


	/**
	* Clicking the registration screen opens the registration page.
	*/
	public boolean mouseDown (Event E, int x, int y) {
		if (UnregCountdown > 0) {
			try {
				URL NewURL = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ScratchOffCard");
				getAppletContext().showDocument(NewURL, "_blank");
			} catch (Exception e) { e.printStackTrace(); }
			// Stops run from opening the registration page again on its own.
			Clicked4Reg = true;
			return (true);
		}

		return (true);
	}

	public boolean mouseMove(Event E, int x, int y) {
		MouseInside = true;
		if (!Registered) showStatus("ScratchOffCard (C) vendor.example 2006");
		else showStatus ("");
		xPosition = x;
		yPosition = y;
		return (true) ;
	}

	/**
	 * Must be called after BoxPix[n] changes, or the box on screen keeps its old image.
	 */
	private void renderBox (int n) {
		BoxImage[n] = createImage(new MemoryImageSource(BoxW, BoxH,	BoxPix[n], 0, BoxW)) ;
	}

	public Dimension preferredSize() {
		return (new Dimension(AppW, AppH)) ;
	}

}
