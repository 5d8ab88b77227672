/*
 * A four-seat twenty-one card game applet. init reads the HTML parameters, builds the button row
 * and deals a first round. run loads all images once, then repaints every frameDelay milliseconds.
 * The three computer hands are dealt to at least 15 automatically, and the fourth hand is the
 * user's, played with the mouse. Standing, or going over 21, calls settleBets, which splits the
 * losers' bets among the highest totals of 21 or less. It also sets roundRevealed so paint shows
 * the hidden cards and payouts. Hands, money, flags and button states are shared fields; paint and
 * mouseDown are both synchronized on the applet, so a click never changes them during a frame.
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
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class CardFun21 extends Applet implements Runnable {
	private String versionInfo = "CardFun21 (version: 2007.11.23 by www.gamesite.example)";

	// game thread
	private Thread gameThread = null;

	// applet images set name parameters
	private String cardImageFile = "CardFun21.gif";
	private String backgroundImageFile;
	private String titleImageFile;

	// various applet image objects and data
	private Image cardSheet;
	private Image offscreenImage;
	private Image backgroundImage;
	private Image titleImage;

	/**
	 * Index i in playerImages, playerImageFiles, playerNames, playerMoney, handValues and
	 * roundPayouts always refers to the same seat, and seat i is drawn from hand i+1; seat 3 is
	 * the user.
	 */
	private Image playerImages[] = new Image[4]; // player photo images
	private String playerImageFiles[] = new String[4]; // player photo names
														// from applet params

	// various game support objects and declarations
	private Graphics offscreenGraphics;
	private int appWidth, appHeight;
	private MediaTracker imageTracker;
	private boolean mouseInside = false;
	private int frameDelay = 100;
	private int borderWidth = 0;
	private CardDeck deck = new CardDeck();
	/**
	 * Each hand holds Integer card indices taken from deck; handTotal maps an index to a rank with
	 * index % 13 + 1.
	 */
	private Vector hand1 = new Vector();
	private Vector hand2 = new Vector();
	private Vector hand3 = new Vector();
	private Vector hand4 = new Vector();
	/**
	 * Cached totals read by paint and settleBets; dealInitialCards and the +Card click refresh
	 * them, and clearTable zeroes them, which hides the user's total in paint.
	 */
	private int handValues[] = new int[4];
	/**
	 * Built in init. Positions line up with buttonLabels and buttonEnabled: 0 +Card, 1 Stand, 2
	 * +Bet, 3 Continue, 4 New.
	 */
	private Rectangle buttonAreas[] = new Rectangle[5];
	private String buttonLabels[] = {"+Card", "Stand", "+Bet", "Continue", "New"};
	/**
	 * paint draws a button only when its entry is positive; mouseDown decides what a click does
	 * from roundRevealed and gameOver, not from this array.
	 */
	private int buttonEnabled[] = {1,1,1,0,0};
	private int playerMoney[] = {1000,1000,1000,1000};
	private int hoveredButton = -1;
	/**
	 * Highest money any seat has held; init sets it to the starting credit.
	 */
	private int hiscore = 1000;
	/**
	 * True from a settle until Continue or New; while true, paint shows the computers' face-down
	 * cards, their totals and every payout.
	 */
	private boolean roundRevealed = false;
	private boolean gameOver = false;
	private int betStep = 10;
	private int currentBet = 10;
	private int maxBet = 500;
	private int startingMoney = 1000;
	/**
	 * Signed money change of each seat in the last settle, shown beside the hands after reveal.
	 */
	private int roundPayouts[]={0,0,0,0};

	// audio files
	private String audioFileName;
	private AudioClip audioClip;

	// control parameters
	private boolean imagesLoaded = false;         // global status

	// other applet parameters
	private Color backgroundColor = Color.white;  // applet background color
	private int loadingMode = 1;                  // booting user feedback
	private boolean registered = false;           // registered user true

	// arrays to hold text and number applet params values
	private String playerNames[] = new String[4];
	
	private int titleX = 0, titleY = 0;           // title image location

  /**
   * Each parameter read here must be present: the results are trimmed, parsed or indexed without a
   * null check, so an absent or malformed one throws and aborts init.
   */
  public void init() {
		super.init();

		appWidth = size().width;
		appHeight = size().height;

		// check for valid registration
		String masterCode = "";
		String regCode = getParameter("regcode").trim();
		String urlCurrent = getDocumentBase().getHost().toUpperCase();//applet url name
		// registered is set by one of these checks against the page's host name and the regcode
		// parameter; it only affects the nag page in run, the corner credit in paint and the
		// status text.
		if ((masterCode.length() > 5) && (masterCode.compareTo(regCode) == 0)) { // reserved
			registered = true;
		} else if (sumCharValues(urlCurrent, 12) == 230) { // reserved
			registered = true;
		} else {
			int xx = 0, zz = 7777, ww = 0, yy = 983, aa = 0, bb = 0;
			// Only a 24-character regcode is examined; fixed-width slices are parsed as integers,
			// so a non-digit in those positions throws NumberFormatException out of init.
			if (regCode.length() == 24) {
				String s1, s2;
				s1 = encodeCode(regCode, "CardFun21", 0);
				s2 = encodeCode(regCode, "CardFun21", new Integer(s1.substring(10, 12)).intValue());
				regCode = s2.substring(0, 10) + s1.substring(10, 12) + s2.substring(12, 24);
				xx = new Integer(regCode.substring(0, 2));
				aa = new Integer(regCode.substring(2, 5)).intValue();
				bb = new Integer(regCode.substring(5, 7)).intValue();
				yy = new Integer(regCode.substring(7, 10));
				new Integer(regCode.substring(12, 20)).intValue();
				zz = new Integer(regCode.substring(20, 24));
				if (urlCurrent.length() > 0) ww = sumCharValues(urlCurrent, xx);
				else zz = 7777;
				if ((983 == yy) && (zz == (yy * ww + 7777) % 10000)) registered = true;
			}
		}

		// mini program notification message
		System.out.println("progver: " + versionInfo);
		// When a 24-character code was given, regCode printed here is the rewritten form built
		// above, not the raw parameter.
		System.out.println("proginfo: " + urlCurrent + " " + regCode);

		// game image names and positions
		parameterSet: {
			// image params
			titleImageFile = getParameter("titleimage");
			// titlepos needs at least two numbers separated by spaces, x then y.
			int[] argu = parseIntArray(getParameter("titlepos"));
			titleX = argu[0];
			titleY = argu[1];
		
			// credit parameters
			argu = parseIntArray(getParameter("startcredit"));
			startingMoney = argu[0];
			// Starting the hiscore at the credit keeps the displayed hiscore from ever being below
			// the starting money.
			hiscore = startingMoney;
			
			// bet parameters
			argu = parseIntArray(getParameter("bet"));
			betStep = argu[0];
			// The bet starts at one step; clearTable puts it back there after each round, so a
			// raised bet lasts one round.
			currentBet = betStep;
			argu = parseIntArray(getParameter("maxbet"));
			maxBet = argu[0];
			
			// page display colors
			backgroundImageFile = getParameter("bgimage");
			int[] c = parseIntArray(getParameter("bgcolor"));
			// bgcolor needs three integers, red, green and blue, each 0 to 255, or the Color
			// constructor throws IllegalArgumentException.
			backgroundColor = new Color(c[0], c[1], c[2]);

			// player params
			for (int i = 1; i <= 4; i++) {
				// Parameters player1 to player4 each hold "name|image"; parseStringArray splits on
				// '|' after dropping any '#' comment.
				String s[] = parseStringArray(getParameter("player" + i));  // name and file image name
				playerNames[i - 1] = s[0];
				playerImageFiles[i - 1] = s[1];
				playerMoney[i - 1] = startingMoney;
			}

			// user feedback (mode 1 shows loading messages)
			loadingMode = Integer.parseInt(getParameter("loading"));
	
			// optional border width
			borderWidth = new Integer(getParameter("border"));
		
			// audio file params
			audioFileName = getParameter("audiofile");
			// The clip is played once for every card dealt, in dealInitialCards and on +Card.
			audioClip = getAudioClip(getDocumentBase(), audioFileName);
		}
		// The first round is dealt before any image is loaded; paint draws nothing until run sets
		// imagesLoaded.
		resetGame();
		
		// button areas
		for(int i = 0; i < 5; i++) {
			int buttonWidth = 55;
			int offsetX = i * (buttonWidth + 5);
			// Five 55-pixel buttons with 5-pixel gaps, centred by a 290-pixel allowance. For
			// appWidth 500 they start at x 105, 165, 225, 285 and 345, 35 pixels above the bottom
			// edge.
			buttonAreas[i] = new Rectangle((appWidth-290)/2 + offsetX, appHeight - 35, buttonWidth, 20);
		}
	}
	
	/**
	 * Reshuffles and redeals without touching money, bet or roundRevealed; the New button calls
	 * clearTable first to reset those.
	 */
	private void resetGame() {
			// reset game data
			deck.shuffle();

			hand1.removeAllElements();
			hand2.removeAllElements();
			hand3.removeAllElements();
			hand4.removeAllElements();

			dealInitialCards();
	}
	
	/**
	 * Finds the highest total not over 21; seats that tie it share the win. Example with a bet of
	 * 10 and totals 18, 20, 20, 23: seats 1 and 2 win, the pot is 10 * 2 = 20, each winner gets
	 * +10 and the others -10. Integer division drops remainders: three winners share 10 as +3
	 * each. If all four bust, no money moves and every payout is 0.
	 */
	private void settleBets() {
			int topScore = -1;
			Vector winners = new Vector();

			for(int i = 0; i < 4; i++) {
				// make sure still in game
				if(handValues[i] > 21) continue;

				// see if a winner
				if (handValues[i] > topScore) {
					// A strictly higher total discards the earlier leaders.
					winners.removeAllElements();
					winners.addElement(new Integer(i));
					topScore = handValues[i];
					continue;
				}
				if(handValues[i] == topScore) winners.addElement(new Integer(i));
			}
			// money changes hands default wash
			for(int i = 0; i < 4; i++) roundPayouts[i] = 0;
			if(winners.size() > 0) {
				// subtract game losses from losers
				int total = currentBet * (4 - winners.size());
				int win = total / winners.size();
				// Every seat is charged the bet first, then winners' entries are overwritten with
				// their share, so a winner's entry is a net gain.
				for(int i = 0; i < 4; i++) roundPayouts[i] = -currentBet; //losses
				// add game wins to game winners
				for(int i = 0; i < winners.size(); i++) roundPayouts[((Integer)winners.elementAt(i)).intValue()] = win;
				// sum in all the payouts now
				for(int i = 0;i < 4; i++) {
					playerMoney[i] = playerMoney[i] + roundPayouts[i];
					// high score
					if(playerMoney[i] > hiscore) hiscore = playerMoney[i];
					
					// detect game over
					if(playerMoney[i] <= 0) {
						gameOver = true;
						// Any seat at 0 or less ends the game and empties the table; mouseDown
						// sets roundRevealed again after this returns, and a later Continue
						// restores everyone's money.
						clearTable();
					}
				}
			}				
	}


	// encrypt code
	private static String encodeCode(String in, String key, int add) {
		// Treats 0-9 and A-Z as a 36-symbol alphabet. For each input character it takes the next
		// key character's value v, cycling through the key, and finds the smallest j where (j + v
		// + add) % 36 names that character. j is written as one symbol. The inner search only ends
		// when the upper-cased input character is a digit or a letter; a key character outside
		// that alphabet keeps the previous v.
		String out = "";
		int point = 0;
		int p = 0;
		int v = 0;
		int code;
		int n = key.length();//string length
		char c, e, a;
		in = in.toUpperCase();
		key = key.toUpperCase();
		r: for(int i = 0; i < in.length(); i++) {
			c = key.charAt(point);
			if((c >= '0') && (c <= '9')) v = c - '0';
			else if((c >= 'A') && (c <= 'Z')) v = c - 65 + 10;
			e = in.charAt(i);
			p = 0;
			// search until the shifted character matches
			q: for(int j = 0; ; j++) {
				code = (j + v + add) % 36;
				if(code < 10) a = (char)(code + 48);
				else a = (char)(code + 65 - 10);
				if(e == a) {
					p = j;
					break q;
				}
			}
			if(p<10) out += "" + p;
			else out += (char)(p+65-10);
			point = (point + 1) % n;
		}
		return out;
	}

	// sum the character values counted from the end of the string
	private static int sumCharValues(String in, int find) {
		// Adds the 36-symbol value of each digit or letter, scanning from the end and skipping
		// other characters, and stops once find of them are counted. Example: "AB.1" with find 2
		// adds 1, skips '.', adds 11 for 'B', and returns 12.
		int p = 0;
		int v = 0;
		r: for(int i = in.length()-1; i >= 0; i--) {
			if((in.charAt(i) >= 'A') && (in.charAt(i) <= 'Z')) {
				p += (in.charAt(i) - 65 + 10);
				v++;
			}
			else if((in.charAt(i) >= '0') && (in.charAt(i) <= '9')) {
				p += (in.charAt(i) - '0');
				v++;
			}
			if(v >= find) break r;
		}
		return p;
	}
	
	/**
	 * Ranks 11-13 count 10 and an ace counts 1. One ace, then two, is raised by 10 each, and the
	 * first result within 15..21 is used; otherwise the hard total stands. Example: ace+6 is 7,
	 * and 17 is in range, so 17. Ace+2 is 3, and 13 is below 15, so it stays 3. Two aces plus 3 is
	 * 5, so 15.
	 */
	private static int handTotal(Vector hand) {
			int totalPrimary = 0, totalSecondary = 0;
			int aces = 0;
			for(int i = 0; i < hand.size(); i++) {
						int cardValue = ((Integer)hand.elementAt(i)).intValue() % 13 + 1;
						if(cardValue > 10) cardValue = 10;
						else if(cardValue == 1) aces++;
						totalPrimary += cardValue;
			}
			// save time if below 5: no ace raise can land such a hand in 15..21
			if(totalPrimary < 5) return totalPrimary;
			for(int i = 0; i < aces; i++) {
						totalSecondary = totalPrimary + (i+1) * 10;
						if((totalSecondary >= 15) && (totalSecondary <= 21)) return totalSecondary;
			}
			return totalPrimary;
	}
	
	private static int[] parseIntArray(String in) {
		// Anything from '#' on is a comment. Only spaces separate numbers, so a tab or other
		// non-numeric token throws NumberFormatException, and an empty value gives a zero-length
		// array.
		int hm = in.indexOf("#");
		if(hm >= 0) in = in.substring(0, hm);//user comments
		StringTokenizer st = new StringTokenizer(in, " ");
		int[] out = new int[st.countTokens()];
		for(int i = 0; i < out.length; i++) out[i] = Integer.parseInt(st.nextToken().trim());
		return out;
	}

	private static String[] parseStringArray(String in) {
		int hm = in.indexOf("#");
		if(hm >= 0) in = in.substring(0, hm);//user comments
		// StringTokenizer drops empty fields, so "a||b" yields two entries, not three.
		StringTokenizer st = new StringTokenizer(in, "|");
		String out[] = new String[st.countTokens()];
		for(int i = 0; i < out.length; i++) out[i] = st.nextToken().trim();
		return out;
	}

	private void dealInitialCards() {
			// deal first three hands to 15+
			while(handTotal(hand1) < 15) {
						audioClip.play();
						hand1.addElement(new Integer(deck.getCurrentCard()));
						deck.next();
			}
			handValues[0] = handTotal(hand1);
			while(handTotal(hand2) < 15) {
						audioClip.play();
						hand2.addElement(new Integer(deck.getCurrentCard()));
						deck.next();
			}
			handValues[1] = handTotal(hand2);
			while(handTotal(hand3) < 15) {
						audioClip.play();
						hand3.addElement(new Integer(deck.getCurrentCard()));
						deck.next();
			}
			handValues[2] = handTotal(hand3);
			// deal two cards to my hand
			audioClip.play();
			hand4.addElement(new Integer(deck.getCurrentCard()));
			deck.next();
			audioClip.play();
			hand4.addElement(new Integer(deck.getCurrentCard()));
			deck.next();
			handValues[3] = handTotal(hand4);
			// if I get 21 no more cards
			if(handValues[3] == 21) buttonEnabled[0] = 0;
	}
	
	// start animation thread
	public void start() {
    // run loops only while the running thread is this field, so clearing it in stop also ends the
    // loop.
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
	}

	// stop animation thread
	public void stop() {
    if (gameThread != null && gameThread.isAlive()) gameThread.stop();

    gameThread = null;
		// release the memory back to the system; run loads it again on the next start
		cardSheet = null;
		offscreenImage = null;
		imagesLoaded = false;
    System.gc();
	}


	// default overridden destroy 
	public void destroy() {
		if (offscreenImage != null) offscreenImage.flush();
		offscreenImage = null;
		if (offscreenGraphics != null) offscreenGraphics.dispose();
		offscreenGraphics = null;
		// lower object resources to recover
		System.gc();

	}

	// animation thread controls
  public void run() {
		// boot up and pre-load all image data
		if(!imagesLoaded) {
			// Loads the title, the card sheet, four player photos and the background in that
			// order. Each step waits until tracker ID 0 has finished before the next begins, and
			// writes the file name on screen when loadingMode is 1.
			Graphics g = getGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, appWidth, appHeight);
			// load only once the object images and backgrounds
			imageTracker = new MediaTracker(this);
			
			// load title image from server (if not set to "none")
			if(titleImageFile.equalsIgnoreCase("none")) titleImage = null;
			else {
				if(loadingMode == 1) {
					g.setColor(Color.black);
					g.drawString("Loading \"" + this.titleImageFile + "\"...", 4, 29);
				}
				titleImage = getImage(getDocumentBase(), titleImageFile);
				imageTracker.addImage(titleImage, 0);
				waitForImages();
			}

			// main card sheet image
			if(loadingMode == 1) {
				g.setColor(Color.black);
				g.drawString("Loading \"" + cardImageFile + "\"...", 4, 29);
			}
			// A fresh tracker here means the title image is not checked again; later images join
			// this tracker under the same ID, so each later wait also rechecks the earlier ones.
			imageTracker = new MediaTracker(this);
			cardSheet = getImage(getDocumentBase(), cardImageFile);
			imageTracker.addImage(cardSheet, 0);
			waitForImages();
		
			// load player images from server
			for (int i = 0; i < 4; i++) {
				if(loadingMode == 1) {
					g.setColor(Color.white);
					g.fillRect(0, 0, appWidth, appHeight);
					g.setColor(Color.black);
					g.drawString("Loading \"" + playerImageFiles[i] + "\"...", 4, 29);
				}
				playerImages[i] = getImage(getDocumentBase(), playerImageFiles[i]);
				imageTracker.addImage(playerImages[i], 0);
				waitForImages();
			}

			resize(appWidth, appHeight);
			// create fast offscreen image obj
			offscreenImage = createImage(appWidth, appHeight);
			offscreenGraphics = offscreenImage.getGraphics();

			// load background tile from server (if not set to "none")
			if(backgroundImageFile.equalsIgnoreCase("none")) {
				backgroundImage = null;
			} else {
				backgroundImage = getImage(getDocumentBase(), backgroundImageFile);
				imageTracker.addImage(backgroundImage, 0);
				waitForImages();
			}
			// The deck receives the sheet only after it has fully loaded, since paint draws every
			// card through deck.
			deck.loadSheet(cardSheet); // copy over into deck object
			// Set last, after the offscreen buffer exists, because paint uses offscreenGraphics as
			// soon as this is true.
			imagesLoaded = true;
		}
		
		// make sure memory is clear
		System.gc();
		// get graphics object
		Graphics g = getGraphics();
		// thread loop
		int count = 0;
    while (Thread.currentThread() == gameThread) {
			// About every thousand frames, roughly 100 seconds at the default delay, memory is
			// collected again.
			if(count++ > 1000) {
				count = 0;
				System.gc();
			}
			// Frames are drawn directly on this thread rather than queued through repaint.
			paint(g);
      try {Thread.sleep(frameDelay);}
      catch (InterruptedException e) {}
			// unregistered: periodically show the registration page
			if(!registered) {
				Date date = new Date();
				int min = date.getMinutes();
				// Unregistered copies open a page during the first two seconds of every tenth
				// minute; the test runs on each frame, so it can fire on many consecutive frames
				// in that window.
				if((min % 10 == 0) && (date.getSeconds() < 2)) {
					try {
							// The address is absolute, so the document base does not change it.
							URL u = new URL(getDocumentBase(), "http://www.gamesite.example/cgi-bin/unregistered.cgi?p=CardFun21");
							getAppletContext().showDocument(u);
					} catch(Exception e) {
							e.printStackTrace();
					}
				}
			}
    }
	}

	// override the default update method that flashes the buffered graphics
	public synchronized void update(Graphics g) {
		// Skipping AWT's default clear-then-paint avoids a blank flash, since paint covers the
		// whole area anyway.
		paint(g);
	}

	// applet main painting responder method
	public synchronized void paint(Graphics g) {
		// Every draw goes to the offscreen buffer, and the finished frame is copied to the screen
		// in one call at the end.
		if(!imagesLoaded) return; //wait for boot program
		//erase background
		offscreenGraphics.setColor(backgroundColor);
		offscreenGraphics.fillRect(0, 0, appWidth, appHeight);
		
		// draw  backing image
		if (backgroundImage != null && backgroundImage.getWidth(this) > 0 && backgroundImage.getHeight(this) > 0) {
			// Tiles the background from the top-left corner until the applet area is covered; one
			// that failed to load leaves the background color.
			for(int y = 0; y < appHeight - 1; y += backgroundImage.getHeight(this)) {
				for(int x = 0; x < appWidth - 1; x += backgroundImage.getWidth(this)) {
					offscreenGraphics.drawImage(backgroundImage, x, y, this);
				}
			}
		}
		
		// draw title image
		if(titleImage != null) offscreenGraphics.drawImage(titleImage, titleX, titleY, this);

		// draw the buttons
		offscreenGraphics.setColor(Color.white);
		offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
		
			int i = 0;
			for(i = 0; i < 5; i++) {
					// Hover draws red; otherwise seats 0-1 are blue, +Bet purple, and Continue and
					// New green.
					if(i == hoveredButton) {
								offscreenGraphics.setColor(Color.red);
					} else {
								if(i < 2) offscreenGraphics.setColor(Color.blue);
								else if(i == 2) offscreenGraphics.setColor(new Color(200, 0, 200));
								else offscreenGraphics.setColor(new Color(0, 150, 0));
					}
					if(buttonEnabled[i] > 0) {
									offscreenGraphics.fillRoundRect(buttonAreas[i].x, buttonAreas[i].y, buttonAreas[i].width, buttonAreas[i].height, 10, 10);
									offscreenGraphics.setColor(Color.white);
									offscreenGraphics.drawRoundRect(buttonAreas[i].x, buttonAreas[i].y, buttonAreas[i].width, buttonAreas[i].height, 10, 10);
									// Label centred horizontally; with a 20-pixel button the
									// baseline sits 15 pixels below its top.
									offscreenGraphics.drawString(buttonLabels[i], buttonAreas[i].x + (buttonAreas[i].width - offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[i])) / 2, buttonAreas[i].y + buttonAreas[i].height / 2 + 5);
					}
			}
		
		if(cardSheet != null) {
			offscreenGraphics.setColor(Color.red);
			offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
			if(hiscore > 0) offscreenGraphics.drawString("Hiscore: $" + hiscore, appWidth - 110, 30);
			else offscreenGraphics.drawString("Hiscore: ----", appWidth - 110, 30);
			
			offscreenGraphics.setColor(Color.blue);
			offscreenGraphics.drawString("Bet: $" + currentBet, appWidth - 110, 45);
			offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
			
			// draw players
			for (int count = 1; count <= 4; count++) {
				// Seat rows start at y 70, 120, 170 and 220, the same rows the cards use below;
				// the name is drawn 10 pixels down and the money 22 pixels down.
				int y = 20 + count * 50;
					offscreenGraphics.drawImage(playerImages[count - 1], 10, y, this);
					offscreenGraphics.setColor(Color.black);
					y += 10;
					offscreenGraphics.drawString(playerNames[count - 1], 60, y);
					offscreenGraphics.setColor(Color.blue);
					y += 12;
					offscreenGraphics.drawString("$" + playerMoney[count - 1], 60, y);
					// Computer totals appear only after reveal; the user's appears whenever it is
					// nonzero. x = size % 13 * 34 + 140 sits just past the last card, for example
					// 242 for three cards.
					if(roundRevealed || (count == 4)) {
										offscreenGraphics.setColor(Color.black);
										if(count == 1) offscreenGraphics.drawString(" = " + handValues[count - 1], hand1.size() % 13 * 34 + 140, y - 6);
										else if(count == 2) offscreenGraphics.drawString(" = " + handValues[count - 1], hand2.size() % 13 * 34 + 140, y - 6);
										else if(count == 3) offscreenGraphics.drawString(" = " + handValues[count - 1], hand3.size() % 13 * 34 + 140, y - 6);
										else if((count == 4) && (handValues[count - 1] > 0)) offscreenGraphics.drawString(" = " + handValues[count - 1], hand4.size() % 13 * 34 + 140, y - 6);
					}	
				// A zero payout is drawn as "(-$0)", since only positive values get the plus form.
				if(roundRevealed) {
										offscreenGraphics.setColor(new Color(0, 128, 0));
										if(count == 1) {
																if(roundPayouts[count - 1] > 0) offscreenGraphics.drawString("(+$" + roundPayouts[count - 1] + ")", hand1.size() % 13 * 34 + 140, y + 6);
																else offscreenGraphics.drawString("(-$" + (-1 * roundPayouts[count - 1]) + ")", hand1.size() % 13 * 34 + 140, y + 6);
										} else if(count == 2) {
																if(roundPayouts[count - 1] > 0) offscreenGraphics.drawString("(+$" + roundPayouts[count - 1] + ")", hand2.size() % 13 * 34 + 140, y + 6);
																else offscreenGraphics.drawString("(-$" + (-1 * roundPayouts[count - 1]) + ")", hand2.size() % 13 * 34 + 140, y + 6);
										} else if(count == 3) {
																if(roundPayouts[count - 1] > 0) offscreenGraphics.drawString("(+$" + roundPayouts[count - 1] + ")", hand3.size() % 13 * 34 + 140, y + 6);
																else offscreenGraphics.drawString("(-$" + (-1 * roundPayouts[count - 1]) + ")", hand3.size() % 13 * 34 + 140, y + 6);
										} else if(count == 4) {
																if(roundPayouts[count - 1] > 0) offscreenGraphics.drawString("(+$" + roundPayouts[count - 1] + ")", hand4.size() % 13 * 34 + 140, y + 6);
																else offscreenGraphics.drawString("(-$" + (-1 * roundPayouts[count - 1]) + ")", hand4.size() % 13 * 34 + 140, y + 6);
										}
				}									
			}	
			// draw cards_______________________________________________
			for(i = 0; i < hand1.size(); i++) {
						// Cards sit 34 pixels apart from x 140; % 13 sends a fourteenth card back
						// over the first. A computer's first two cards show their backs until
						// reveal.
						int x = (i%13)*34 + 140;
						if((i < 2) && !roundRevealed) offscreenGraphics.drawImage(deck.getBackImage(), x, 70, this);
						else offscreenGraphics.drawImage(deck.getImage(((Integer)hand1.elementAt(i)).intValue()), x, 70, this);
			}
			for(i = 0; i < hand2.size(); i++) {
						int x = (i%13)*34 + 140;
						if((i < 2) && !roundRevealed) offscreenGraphics.drawImage(deck.getBackImage(), x, 120, this);
						else offscreenGraphics.drawImage(deck.getImage(((Integer)hand2.elementAt(i)).intValue()), x, 120, this);
			}
			for(i = 0; i < hand3.size(); i++) {
						int x = (i%13)*34 + 140;
						if((i < 2) && !roundRevealed) offscreenGraphics.drawImage(deck.getBackImage(), x, 170, this);
						else offscreenGraphics.drawImage(deck.getImage(((Integer)hand3.elementAt(i)).intValue()), x, 170, this);
			}
			for(i = 0; i < hand4.size(); i++) {
						int x = (i%13)*34 + 140;
						offscreenGraphics.drawImage(deck.getImage(((Integer)hand4.elementAt(i)).intValue()), x, 220, this);
			}
		}

		if(gameOver) {
						offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 50));
						String s = "Game Over";
						// Centred text outlined by four one-pixel red offsets, with white drawn on
						// top.
						int x = (appWidth - offscreenGraphics.getFontMetrics().stringWidth(s)) / 2;
						int y = appHeight / 2 + 30;
		
						offscreenGraphics.setColor(Color.red);
						offscreenGraphics.drawString(s, x, y - 1);
						offscreenGraphics.drawString(s, x, y + 1);
						offscreenGraphics.drawString(s, x - 1, y);
						offscreenGraphics.drawString(s, x + 1, y);
		
						offscreenGraphics.setColor(Color.white);
						offscreenGraphics.drawString(s, x, y);
		}
		
		// draw border rectangle
		if(borderWidth != 0) { // user defined width
			offscreenGraphics.setColor(new Color(128,128,128));
			// Draws borderWidth nested 3D rectangles, each inset one pixel; rectangle p is at (p,
			// p) and is appWidth-1-2p wide.
			for(int p=0;p<borderWidth;p++) offscreenGraphics.draw3DRect(p, p, appWidth - 1 - (p << 1), appHeight - 1 - (p << 1), true);
		}
		
		// unregistered simple mouse over screen border credit display
		if(!registered) if(mouseInside) {
			offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
			String s = "CardFun21 (C) gamesite.example 2007";
			// Right-aligned 4 pixels inside the border, on the first text line below it.
			int xposition = appWidth - offscreenGraphics.getFontMetrics().stringWidth(s) - 4 - borderWidth;
			int yposition = borderWidth + 12;
			offscreenGraphics.setColor(Color.blue);
			offscreenGraphics.drawString(s, xposition, yposition - 1);
			offscreenGraphics.drawString(s, xposition, yposition + 1);
			offscreenGraphics.drawString(s, xposition - 1, yposition);
			offscreenGraphics.drawString(s, xposition + 1, yposition);
			offscreenGraphics.setColor(Color.white);
			offscreenGraphics.drawString(s, xposition, yposition);
		}
		// display at once image frame buffers
		g.drawImage(offscreenImage, 0, 0, this);
	}
	
	// mouse button responder method, in turn with paint
	public synchronized boolean mouseDown(Event evt, int x, int y) {
			// handle a click on a button area
			for(int i = 0; i < 5; i++) {
						// Only the first button containing the point is handled, and the event is
						// always reported as consumed.
						if(buttonAreas[i].inside(x, y)) {
							// hit me
							if((i == 0) && !roundRevealed)  {
										audioClip.play();
										hand4.addElement(new Integer(deck.getCurrentCard()));
										deck.next();
										handValues[3] = handTotal(hand4);
										// An exact 21 only hides +Card; the round stays open until
										// Stand.
										if(handValues[3] >= 21) {
											buttonEnabled[0] = 0;
											if(handValues[3] > 21) {
												// money changes hands here
												settleBets();
												// roundRevealed is set after settleBets, because
												// settleBets may call clearTable, which clears it.
												roundRevealed = true;
												buttonEnabled[0] = 0;
												buttonEnabled[1] = 0;
												buttonEnabled[2] = 0;
												buttonEnabled[3] = 1;
												buttonEnabled[4] = 1;
											}
										}
							} else if((i == 1) && !roundRevealed)  {
										settleBets();
										roundRevealed = true;
										buttonEnabled[0] = 0;
										buttonEnabled[1] = 0;
										buttonEnabled[2] = 0;
										buttonEnabled[3] = 1;
										buttonEnabled[4] = 1;
							} else if((i == 2) && !roundRevealed) {
										currentBet = currentBet + betStep;
										if(currentBet > maxBet) currentBet = maxBet;
							} else if((i == 3) && (roundRevealed || gameOver)) {
										// Continue deals from the deck's current position without
										// reshuffling; only New calls resetGame.
										clearTable();
										// if needed reset starting money	
										if(gameOver) {
														gameOver = false;
														// After a game over every seat restarts at the
														// starting credit.
														for(int count = 0; count < 4; count++) playerMoney[count] = startingMoney;
										}
										buttonEnabled[0] = 1;
										buttonEnabled[1] = 1;
										buttonEnabled[2] = 1;
										buttonEnabled[3] = 0;
										buttonEnabled[4] = 0;
										// reset rounds
										dealInitialCards();
							} else if((i == 4) && roundRevealed) { //new
										// New is handled only while roundRevealed is true; it
										// restores money, then reshuffles and deals.
										gameOver = false;
										for(int count = 0; count < 4; count++) playerMoney[count] = startingMoney;
										clearTable();
										buttonEnabled[0] = 1;
										buttonEnabled[1] = 1;
										buttonEnabled[2] = 1;
										buttonEnabled[3] = 0;
										buttonEnabled[4] = 0;
										
										resetGame();
							}
							break;
						}
			}
			return true;
	}
	
	private void clearTable() {
		currentBet = betStep;
		roundRevealed = false;
		hand1.removeAllElements();
		hand2.removeAllElements();
		hand3.removeAllElements();
		hand4.removeAllElements();
			// Zeroed totals also keep paint from showing the user's total on an empty hand.
			for(int i = 0; i < 4; i++) handValues[i] = 0;
	}

	// mouse movement detector method
	public boolean mouseExit(Event evt, int x, int y) {
		mouseInside = false;
		if(!registered) showStatus("CardFun21 (C) gamesite.example 2007");
		else showStatus("");
		return true;
	}
	
	public boolean mouseMove(Event evt, int x, int y) {		
			// Recomputed on every move, so leaving a button clears the red highlight on the next
			// frame.
			hoveredButton = -1;
			for(int i = 0; i < 5; i++) {
						if(buttonAreas[i].inside(x, y)) {
									hoveredButton = i;
									break;
						}
			}
      if(!registered) showStatus("CardFun21 (C) gamesite.example 2007");
      else showStatus("");
      // Drives the corner credit drawn by paint for unregistered copies; mouseExit clears it.
      mouseInside = true;
      return true;
	}

	// adjust applet size on html page
	public Dimension preferredSize() {
		return new Dimension(appWidth, appHeight);
	}

	// image wait method
	private void waitForImages() {
  		// checkID with true starts any pending loads, and returns true once every ID 0 image has
  		// finished loading, failed or been aborted, so a missing file does not block forever.
  		while(!imageTracker.checkID(0, true)) {
  			try { Thread.sleep(20);} catch (Exception e) {}
  		}
	}
}
