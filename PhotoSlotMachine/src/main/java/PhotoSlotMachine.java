/*
 * Runs a three-reel photo slot machine applet whose reels scroll behind a background image with a
 * see-through window. init reads the applet parameters: image names, button and area rectangles,
 * credit limits and win/lose links. run loads the images, then loops: it repaints, sleeps
 * frameDelay ms and moves each column up by its speed. paint composites reels, background and text
 * in an off-screen buffer. The start button or S gives every column a random speed, and a stop
 * button or keys 1–3 halt one column; once all have stopped after a spin, settleSpin scores the
 * pictures and updates money, and run opens the win or lose page when money leaves its range.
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
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class PhotoSlotMachine extends Applet implements Runnable {
    private String version = "PhotoSlotMachine (version: 2006.07.15 by www.photoapps.example)";

    private Thread animThread = null;
    private String imageFile;
    private Image backgroundImage;  //background image
    private Image backBuffer;
    private Graphics bufferGraphics;
    private int panelWidth, panelHeight;
    private boolean imagesLoaded = false;
    private boolean mouseOverApplet = false;
    private int creditFontSize = 12;

    /**
     * Milliseconds the animation loop sleeps between frames.
     */
    private int frameDelay = 50;

    //pixels of the background image
    private static int pixelBuffer[];

    // photo reels
    private String[] pictureNames;
    /**
     * Set while each image loads in run, so after loading they hold the size of the last image
     * waited for.
     */
    private int reelImageWidth, reelImageHeight; //the graphic image sizes
    private Image reelImages[];                  //array of images
    private int pictureCount = 0;                 //total number of images
    /**
     * The loading text is drawn only when this is exactly 1.
     */
    private int showLoadingText = 1;              //1=show loading text, otherwise don't show it
    private boolean registered = false;
    private int columnCount = 3;
    private int maxSpeed = 5;
    /**
     * Per column, the index of the picture at the top of the visible area; paint advances it as
     * the column scrolls, and settleSpin scores it.
     */
    private int[] reelStopIndex;
    /**
     * Left edge of each column, fixed in init.
     */
    private int[] columnX;
    /**
     * Top y of the picture at reelStopIndex for each column; run lowers it by the column speed
     * every frame.
     */
    private int[] columnY;
    /**
     * Pixels per frame for each column; 0 means the column is stopped, and only all zeros can
     * settle a spin.
     */
    private int[] columnSpeed;
    private Rectangle[] stopButtons;
    private Rectangle startButton;
    private Rectangle payoutArea;
    private Rectangle scrollArea;
    private int money = 100;   // the total credit
    private int maxMoney = 200;
    private int lastWin = 0;
    /**
     * The y that centres a reel picture vertically in the scroll area; a stopped column snaps
     * here.
     */
    private int reelTopY;
    private String scrollAudioFile;
private AudioClip scrollClip;
/**
 * A value above 0 makes the reels spin as soon as the applet starts.
 */
private int initSpin = 1;
private String winLink = ""; 
private String winTarget = ""; 
private String loseLink = ""; 
private String loseTarget = ""; 
private String winText = "Congrats!"; 
private String loseText = "Out of Money!"; 


    /**
     * Seconds left on the register screen; while above 0, paint draws only that screen and a click
     * opens the register page.
     */
    private int registerCountdown = 0;
    private boolean showResultMessage = false;
    private boolean showCredit = false;
    /**
     * Set when a spin starts and cleared when all columns stop, so stopping columns that are
     * already still never scores twice.
     */
    private boolean spinning = false;
    private boolean registerClicked = false;

/**
 * Reads every setting from applet parameters and resets the reels; stop calls it again to reset
 * the game.
 */
public void init(){
    super.init();
    panelWidth = size().width;  //get the size of this panel
    panelHeight = size().height;

    //------ registration info
    String builtInCode = "";
    // The regcode, WinText, LoseText and the link parameters are required, because trim on a
    // missing one throws.
    String regCode = getParameter("regcode").trim();
    String domain = getDocumentBase().getHost().toUpperCase();
    // The registration checks run in order, and the first that matches sets registered.
    if (builtInCode.length()>5 && builtInCode.compareTo(regCode)==0){
        registered = true;   //built-in code matched the registration code
    } else if (sumTrailingChars(domain,12)==230){
        registered = true;   //checksum of the host matched
    } else if (regCode.length()==24) {
        String first = decodeCode(regCode,"PhotoSlotMachine",0);
        String second = decodeCode(regCode,"PhotoSlotMachine",(new Integer(first.substring(10,12))).intValue());
        regCode = second.substring(0,10)+first.substring(10,12)+second.substring(12,24);
        int domainValue=0;

        int p1 = (new Integer(regCode.substring(0,2))).intValue();
        //these fields are only required to be numeric
        (new Integer(regCode.substring(2,5))).intValue();
        (new Integer(regCode.substring(5,7))).intValue();
        int passcode = (new Integer(regCode.substring(7,10))).intValue();

        (new Integer(regCode.substring(12,20))).intValue();
        int ticket = (new Integer(regCode.substring(20,24))).intValue();
        // With an empty host, domainValue stays 0.
        if(domain.length()>0){
            domainValue = sumTrailingChars(domain,p1);
         } else {
            ticket=7777;
         }
        if(passcode==391){
            if(ticket == (passcode*domainValue+7777)%10000){
                registered = true;
            }
        }
   }

    System.out.println("progver: "+version);
    System.out.println("proginfo: "+domain);


    imageFile = getParameter("file");
    winText = getParameter("WinText").trim();
    loseText = getParameter("LoseText").trim();

    //---read other parameters.........
    showLoadingText = Integer.parseInt(getParameter("loading"));  //1=show, otherwise not
    maxSpeed = Integer.parseInt(getParameter("speed"));
    money = Integer.parseInt(getParameter("money"));
    maxMoney = Integer.parseInt(getParameter("maxmoney"));
    // Expects "url|target". StringTokenizer drops empty tokens; a value without a target, such as
    // "none", leaves the target empty.
    String[] winLinks = splitOnBar(getParameter("winlink").trim());
    winLink = winLinks[0];   winTarget = winLinks.length > 1 ? winLinks[1] : ""; 
    String[] loseLinks = splitOnBar(getParameter("loselink").trim());
    loseLink = loseLinks[0];   loseTarget = loseLinks.length > 1 ? loseLinks[1] : ""; 
    initSpin = Integer.parseInt(getParameter("initspin"));

    scrollAudioFile = getParameter("scrollaudio");
scrollClip = getAudioClip(getDocumentBase(), scrollAudioFile);
    
    //---read reels' names
    pictureCount = (new Integer(getParameter("total"))).intValue();
    pictureNames = new String[pictureCount];
    for(int i=0;i<pictureCount; i++){
        pictureNames[i] = getParameter("pic"+i);
    }
    reelImages = new Image[pictureCount];      //create image objects

    int rect[];
    // parseInts reads "left right top bottom", which becomes Rectangle(x, y, width, height); for
    // example "10 60 200 230" gives Rectangle(10,200,50,30).
    rect = parseInts(getParameter("startbutton"));
    startButton = new Rectangle(rect[0],rect[2],rect[1]-rect[0],rect[3]-rect[2]);

    rect = parseInts(getParameter("payout"));
    payoutArea = new Rectangle(rect[0],rect[2],rect[1]-rect[0],rect[3]-rect[2]);

    rect = parseInts(getParameter("scrollarea"));
    scrollArea = new Rectangle(rect[0],rect[2],rect[1]-rect[0],rect[3]-rect[2]);

   stopButtons = new Rectangle[columnCount];
   reelStopIndex = new int[columnCount];
   columnX = new int[columnCount];
   columnY = new int[columnCount];
   columnSpeed = new int[columnCount];
   for(int i=0; i<columnCount; i++){
    rect = parseInts(getParameter("stopbutton"+i));
    stopButtons[i] = new Rectangle(rect[0],rect[2],rect[1]-rect[0],rect[3]-rect[2]);
    // A random starting picture from 0 to pictureCount-1.
    reelStopIndex[i] = (int)(Math.random()*pictureCount);
    // Columns split the scroll area into thirds, computed as (i*width)/3; a width of 300 puts the
    // columns at offsets 0, 100 and 200.
    columnX[i] = scrollArea.x + i * scrollArea.width/3;
    if(initSpin > 0){
        // Speed ranges from 5 to maxSpeed+4 pixels per frame; with maxSpeed 5 that is 5..9.
        columnSpeed[i] = (int)(Math.random()*maxSpeed) + 5;
    } else {
        columnSpeed[i] = 0;   //stopped
    }
   } 
    requestFocus();
}


    public void start(){
        // Only one animation thread exists at a time; run keeps looping only while it is
        // animThread, so clearing that field ends the loop.
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    public void stop() {
        if (animThread != null && animThread.isAlive()) {
            animThread.stop();
        }
        animThread=null;
        // Resets game state and re-reads parameters, which leaves the reel images empty, so a
        // restart loads the images again.
        imagesLoaded = false;
        init();
    }


    public void run() {
        // Loading happens only once, until stop clears imagesLoaded.
        if (!imagesLoaded) {
            Graphics g = getGraphics();
            g.setColor(Color.white);
            g.fillRect(0,0,panelWidth,panelHeight);
            //==================Load images in reel
            for (int i=-1; i<pictureCount; i++){
                g.setColor(Color.white);
                g.fillRect(0,0,panelWidth,panelHeight);
                g.setColor(Color.black);
                if (i>=0){    //reel images
                    if (showLoadingText == 1)
                        g.drawString("Loading \""+pictureNames[i]+"\"...",4,29);
                    reelImages[i] = getImage(getDocumentBase(), pictureNames[i]);
                } else  {  //background image
                    if (showLoadingText == 1)
                        g.drawString("Loading \""+ imageFile +"\"...",4,29);
                    backgroundImage = getImage(getDocumentBase(), imageFile);
                }

                // getWidth and getHeight return -1 until the size is known, so this polls every 20
                // ms; an image that never loads keeps it waiting.
                reelImageWidth = reelImageHeight = -1;
                //wait for the image to be loaded
                while (reelImageWidth<0 || reelImageHeight<0){
                    if (i>=0){
                        reelImageWidth=reelImages[i].getWidth(this);
                        reelImageHeight=reelImages[i].getHeight(this);
                    } else {
                        reelImageWidth=backgroundImage.getWidth(this);
                        reelImageHeight=backgroundImage.getHeight(this);
                    }
                    //sleep for some time to give time to the next cpu tick
                    try {  Thread.sleep(20);  } catch (Exception e){}
                }
            }
            // The applet takes the background image's size, and the pixel buffer is sized to
            // match.
            panelWidth = backgroundImage.getWidth(this);
            panelHeight = backgroundImage.getHeight(this);
            resize(panelWidth,panelHeight);
            pixelBuffer = new int[panelWidth*panelHeight];

            PixelGrabber pixGrab = new PixelGrabber(backgroundImage,0,0,panelWidth,panelHeight,pixelBuffer,0,panelWidth);

            //read the image into the pixel buffer
            try{
                pixGrab.grabPixels();
            } catch (InterruptedException e) {}

            //create the image for a sequence of pixels
            rebuildBackground();

            // The first picture's height is used to centre every column.
            reelTopY = scrollArea.y + (scrollArea.height -reelImages[0].getHeight(this))/2;
            for(int i=0; i<columnCount; i++){
                columnY[i] = reelTopY;
            }

            backBuffer = createImage(panelWidth,panelHeight);
            bufferGraphics = backBuffer.getGraphics();

            //make the scroll area transparent so the reels show through
            for(int y=scrollArea.y; y<scrollArea.y+scrollArea.height; y++){
                for(int x=scrollArea.x; x<scrollArea.x+scrollArea.width; x++){
                    pixelBuffer[y*panelWidth+x] &= 0x00FFFFFF;
                }
             }
            rebuildBackground();
            imagesLoaded = true;
        }

       System.gc();
       Graphics g = getGraphics();
       int counter=0;
        // Each pass paints, sleeps, moves the columns and then checks the end-of-game links and
        // the register timer.
        while (Thread.currentThread() == animThread) {
            if(counter++ > 1000){
             counter=0; System.gc();
            }
            paint(g);
            try {
                Thread.sleep(frameDelay);
               } catch (InterruptedException e){}

   //-------------- update position of images
            for(int i=0; i<columnCount; i++){
                // Columns move up; once the top picture is fully above y=0, the column jumps to
                // the bottom edge.
                columnY[i] = columnY[i] - columnSpeed[i];
                //wrap image around
                if(columnY[i] + reelImages[0].getHeight(this) < 0)
                    columnY[i] = panelHeight;
            }
            // Opens the win page once; clearing showResultMessage stops it repeating, and the
            // value "none" turns the link off.
            if(showResultMessage && money > maxMoney && !winLink.equalsIgnoreCase("none")) {
                try {
                    URL url = new URL(getDocumentBase(), winLink);
                    getAppletContext().showDocument(url, winTarget);
                } catch (Exception e) { e.printStackTrace(); }
                showResultMessage= false;
            }

            if(showResultMessage && money <= 0  && !loseLink.equalsIgnoreCase("none")) {
                try {
                    URL url = new URL(getDocumentBase(), loseLink);
                    getAppletContext().showDocument(url, loseTarget);
                } catch (Exception e) { e.printStackTrace(); }
                showResultMessage= false;
            }

            if(!registered){
              Date date = new Date();
              // Unregistered, for the first 20 seconds of every tenth minute the countdown runs
              // from 20 down; with under 3 seconds left and no click, the register page is opened
              // on each frame.
              if(date.getMinutes()%10==0 && date.getSeconds()<=20){
                  registerCountdown = 20-date.getSeconds();
                 if(registerCountdown<3 && !registerClicked){
                     try {
                        URL url = new URL(getDocumentBase(), "http://www.photoapps.example/cgi-bin/unregistered.cgi?p=PhotoSlotMachine");
                      getAppletContext().showDocument(url);  
                     
                     } catch (Exception e) { e.printStackTrace(); }
                    }
              } else {
              registerCountdown=0;
              } 

            }
        }
    }

    public void update(Graphics g){
        paint(g);
    }

    public void paint(Graphics g) {
        // Nothing is drawn until run has finished loading and built the buffer.
        if (!imagesLoaded) return;

        // The register screen replaces the whole frame.
        if(registerCountdown>0){
            bufferGraphics.setColor(Color.black);
            bufferGraphics.fillRect(0,0,panelWidth,panelHeight);
            bufferGraphics.setColor(Color.white);
            String[] s = new String[4];
            s[0] = "\"PhotoSlotMachine\"";
            s[1] = "by";
            s[2] = "www.photoapps.example";
            s[3] = "Click to register: "+registerCountdown;
            int left,top;
            // Lines start 30 px above centre; the gap is 16 after the title, 13 after "by", and 20
            // after the site, where the colour turns yellow for the countdown.
            top = panelHeight/2 - 30;
            for(int i=0; i<4; i++){
                if(i==0){
                    bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                } else {
                     bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                }
                left = (panelWidth-bufferGraphics.getFontMetrics().stringWidth(s[i]))/2;
                bufferGraphics.drawString(s[i], left,top);
                if(i==0){
                    top+=16;
                } else if(i==2){
                     bufferGraphics.setColor(Color.yellow);
                    top+=20;
                } else {
                    top+=13;
                }

            }

            g.drawImage(backBuffer, 0, 0, this);
            return;
        }

        bufferGraphics.setColor(Color.black);
        bufferGraphics.fillRect(0,0,panelWidth,panelHeight);

        // Reels are drawn first and the background on top, so only the transparent scroll area
        // shows them.
        for(int j=0; j<columnCount; j++){
             // When the current top image has scrolled fully above the scroll area, shift the
             // column down by one image height and advance to the next picture, wrapping with %
             // pictureCount. This keeps reelStopIndex on the first visible picture, and that is the
             // picture a stop scores.
             while(reelImages[reelStopIndex[j]].getHeight(this) + columnY[j] < scrollArea.y) {
                 columnY[j] += reelImages[reelStopIndex[j]].getHeight(this);
                 reelStopIndex[j] = (reelStopIndex[j]+1)%pictureCount;
             }

            // Draws four pictures per column, from the one before the stop index (i=-1) through
            // two after it, spaced by the stop picture's height and outlined in white; the modulo
            // wraps -1 to the last picture.
            for(int i=-1; i<3; i++){
                bufferGraphics.drawImage(reelImages[(reelStopIndex[j]+i+pictureCount)%pictureCount], columnX[j], columnY[j] + i * reelImages[(reelStopIndex[j])].getHeight(this), this);
                bufferGraphics.setColor(Color.white);
                bufferGraphics.drawRect(columnX[j], columnY[j] + i*reelImages[(reelStopIndex[j])].getHeight(this), reelImages[(reelStopIndex[j])].getWidth(this), reelImages[(reelStopIndex[j])].getHeight(this));
            }
        } 

        if(backgroundImage != null) bufferGraphics.drawImage(backgroundImage, 0, 0, this);

        bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, creditFontSize));
        bufferGraphics.setColor(Color.black);
        bufferGraphics.fillRect(payoutArea.x, payoutArea.y, payoutArea.width, payoutArea.height);
        bufferGraphics.setColor(Color.red);
        int left = bufferGraphics.getFontMetrics().stringWidth(""+lastWin);
        int fontHeight = bufferGraphics.getFontMetrics().getHeight();
        int descent = bufferGraphics.getFontMetrics().getDescent();
        // Centres the text: a payout area 30 high, with fontHeight 15 and descent 3, puts the
        // baseline at y+7+12 = y+19.
        bufferGraphics.drawString(""+lastWin, payoutArea.x + (payoutArea.width-left)/2, payoutArea.y + (payoutArea.height-fontHeight)/2+fontHeight-descent);

        if(showCredit){
            bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 25));
            String s = "Total Credit: $"+money;
             left = (panelWidth-bufferGraphics.getFontMetrics().stringWidth(s))/2;
             int top = panelHeight/2;
            bufferGraphics.setColor(Color.blue);
            // Four copies offset by one pixel, then white on top, give the text an outline.
            bufferGraphics.drawString(s, left,top-1);
            bufferGraphics.drawString(s, left,top+1);
            bufferGraphics.drawString(s, left-1,top);
            bufferGraphics.drawString(s, left+1,top);
            bufferGraphics.setColor(Color.white);
            bufferGraphics.drawString(s, left,top);
        }

       
        if(showResultMessage){
            bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 25));
            String s = winText;  
            // The lose text wins out whenever money is 0 or less.
            if(money<=0) {
                s = loseText;
            }
             left = (panelWidth-bufferGraphics.getFontMetrics().stringWidth(s))/2;
             int top = panelHeight/2+25;
            bufferGraphics.setColor(Color.red);
            bufferGraphics.drawString(s, left,top-1);
            bufferGraphics.drawString(s, left,top+1);
            bufferGraphics.drawString(s, left-1,top);
            bufferGraphics.drawString(s, left+1,top);
            bufferGraphics.setColor(Color.white);
            bufferGraphics.drawString(s, left,top);

        }

        //paint the copyright text on the top-right corner
        if(!registered && mouseOverApplet){
            bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String s = "PhotoSlotMachine (C) photoapps.example 2006";
            left = panelWidth-bufferGraphics.getFontMetrics().stringWidth(s) - 3;
            bufferGraphics.setColor(Color.black);
            bufferGraphics.drawString(s, left,14);
            bufferGraphics.drawString(s, left,16);
            bufferGraphics.drawString(s, left-1,15);
            bufferGraphics.drawString(s, left+1,15);
            bufferGraphics.setColor(Color.white);
            bufferGraphics.drawString(s, left,15);
        }
        g.drawImage(backBuffer, 0, 0, this);
    }
/**
 * Splits on '|' and drops empty pieces; for example, "page.html|_blank" gives
 * {"page.html","_blank"}.
 */
private static String[] splitOnBar(String s){
    StringTokenizer tokens = new StringTokenizer(s,"|");
    String[] parts = new String[tokens.countTokens()];
    for(int i=0; i<parts.length; i++){
        parts[i] = tokens.nextToken();
    }
    return parts;
}

/**
 * Parses space-separated integers, skipping repeated spaces; a token that is not a number throws
 * NumberFormatException.
 */
private static int[] parseInts(String s){
    StringTokenizer tokens = new StringTokenizer(s," ");
    int[] values = new int[tokens.countTokens()];
    for(int i=0; i<values.length; i++){
        values[i] = Integer.parseInt(tokens.nextToken());
    }
    return values;
}

/**
 * For each character of s, takes the base-36 value of the key character in turn (0–9 then A–Z as
 * 10–35) and counts the steps from (value+offset) mod 36 up to that character, writing the count
 * as a base-36 digit. The key repeats, so output length equals input length. For example, key char
 * P (25), offset 0 and input Z (35) give 10, written as A.
 */
private static String decodeCode(String s, String key, int offset){
    int chindex=0;
    int result = 0;
    int counter = 0;
    String r = "";
 
    int keylen = key.length();
    String str1 = s.toUpperCase();
    String str2 = key.toUpperCase();

    for(int i=0; i<str1.length(); i++){
        char c = str2.charAt(chindex);
        if(c>='0' && c<='9'){
            result = (int)(c-'0');
        } else if(c>='A' && c<='Z'){
            result = (int)(c-'A')+10;
        }
        counter=0;
        char ch;
        char x = str1.charAt(i);

        // A character outside 0–9 and A–Z never matches, so this loop would not end.
        while(true){
            int n = (result+counter+ offset)%(10+26);
            if(n<10) {
                ch = (char)(n+'0');
            } else {
                ch = (char)(n-10+'A');
            } 
            if(x==ch){
                break;
            } else {
                counter++;
            }
       
        }

        if(counter<10) {
            r += ""+counter;
        } else {
            r += (char)(counter+'A'-10);
        }

       chindex = (chindex+1)%keylen;
    }
    return r;
}

/**
 * Walks from the end of s, adding base-36 values of up to length letters or digits and skipping
 * others; "AB.C1" with length 3 gives 1+12+11 = 24. Only uppercase letters count.
 */
private static int sumTrailingChars(String s, int length){
    int result=0;
    int j=0;
    for(int i=s.length()-1; i>=0; i--){
        if(s.charAt(i)>='A' && s.charAt(i)<='Z'){
            result += (int)(s.charAt(i)-'A')+10;
            j++;
        } else if(s.charAt(i)>='0' && s.charAt(i)<='9'){
            result += (int)(s.charAt(i)-'0');
            j++;
        }
        if(j>=length) break;
    }
    return result;
}


 /**
  * S starts a spin and 1–3 stop a column; every key is reported as handled.
  */
 public boolean keyDown(Event e, int key){

     if(key=='s' || key=='S'){
        spinning = true;
         showResultMessage = false;
        showCredit = false;
          scrollClip.loop();
        for(int j=0; j<columnCount; j++){
            columnSpeed[j] = (int)(Math.random()*maxSpeed) + 5;
        }
       return true;
     } else if(key>='1' && key<='3'){
         // Maps keys 1–3 to columns 0–2.
         int index = key-'1';
            // Snapping to reelTopY centres the picture at reelStopIndex, the one settleSpin
            // scores.
            columnY[index] = reelTopY;
            columnSpeed[index]=0;

        //---------------------------- are they ALL stopped
        boolean allStopped = true;
        for(int i=0;i<columnCount; i++){
            if(columnSpeed[i] != 0){
                 allStopped = false; break;
            }
        }

        if(allStopped) {
              // Scoring happens only if a spin was running, so repeated stops after the last one
              // add nothing.
              if(spinning) {
                  settleSpin();
                 showCredit = true;
                 scrollClip.stop();
             }  
             spinning=false;
        } else {
             showCredit = false;
        }
     
       return true;
     }

   return true;
}

 /**
  * While unregistered, the status bar keeps the credit line once the pointer leaves.
  */
 public boolean mouseExit(Event e, int x, int y){
    mouseOverApplet = false;
    if(!registered){
        showStatus("PhotoSlotMachine (C) photoapps.example 2006");
    } else {
        showStatus("");
    }
  return true;
 }

 /**
  * The register screen takes every click first; after that, a click outside the start button is
  * checked against each stop button, and a click on nothing is ignored.
  */
 public boolean mouseDown(Event e, int x, int y){
   if(registerCountdown>0){
        try {
          URL url = new URL(getDocumentBase(), "http://www.photoapps.example/cgi-bin/unregistered.cgi?p=PhotoSlotMachine");
          getAppletContext().showDocument(url, "_blank");
               
        } catch (Exception ex) { ex.printStackTrace(); }
        registerClicked=true;
       return true;
   }
        // The start button is tested first, so where it overlaps a stop button, the click starts a
        // spin.
        if(!startButton.inside(x,y)){
            for(int i=0; i<columnCount; i++){
                if(stopButtons[i].inside(x,y)){
                    columnY[i] = reelTopY;
                    columnSpeed[i]=0; 

       //---------------------------- are they ALL stopped
        boolean allStopped = true;
        for(int j=0;j<columnCount; j++){
            if(columnSpeed[j] != 0){
                 allStopped = false; break;
            }
        }
        if(allStopped) {
           if(spinning) {
               settleSpin();
                 showCredit = true;
                 scrollClip.stop();
             }  
             spinning=false;
        } else {
             showCredit = false;
        }
       return true;
     

                }
            }

           return true; 
        }
  
        spinning = true;
        showResultMessage = false;
        showCredit = false;
          scrollClip.loop();
        for(int j=0; j<columnCount; j++){
            columnSpeed[j] = (int)(Math.random()*maxSpeed) + 5;
        }



    return true;
 }

 /**
  * Uses reels 0, 1 and 2 directly, adds lastWin to money, and raises the result message once money
  * passes maxMoney or falls to 0.
  */
 private void settleSpin(){
     int matchIndex = 0;
     int matches = 1;
     if(reelStopIndex[0] == reelStopIndex[1]){
       matches++;  matchIndex = reelStopIndex[0];  
     }
     if(reelStopIndex[0] == reelStopIndex[2]){
       matches++; matchIndex = reelStopIndex[0]; 
     } 
     if(reelStopIndex[1] == reelStopIndex[2]){
       matches++;  matchIndex = reelStopIndex[1]; 
     }
     // matches counts equal pairs plus one: 1 means none equal, 2 means one pair, and all three
     // equal gives 1+3=4, which falls to the else branch. Lower indexes pay more. With pictureCount
     // 5: indexes 0,1,3 give -(1*2*4) = -8; a pair of 1s gives (5+1-1)^2 = 25; three 1s give 5^3 =
     // 125.
     if(matches==1){
         lastWin = -(reelStopIndex[0]+1)* (reelStopIndex[1]+1)* (reelStopIndex[2]+1);
     } else if (matches==2){
         lastWin = (pictureCount+1-matchIndex)*(pictureCount+1-matchIndex);
     } else {
        lastWin = (pictureCount+1-matchIndex)*(pictureCount+1-matchIndex)*(pictureCount+1-matchIndex);
     }
     money += lastWin;


     // Only set here; run clears it after opening a link, and starting a spin clears it too.
     if(!showResultMessage && (money>maxMoney || money <= 0)){
         showResultMessage = true;
     }
 }

 public boolean mouseMove(Event e, int x, int y){
    // Coordinates stay in the status bar while the pointer is over no button.
    showStatus("("+x+","+y+")"); 
     	if (!startButton.inside(x,y)) {
	          for(int i=0; i<columnCount; i++){
                if(stopButtons[i].inside(x,y)){
   	              showStatus("Push this 'stop' button to stop column "+(i+1)+"");
    	          break;
                }
            }
        } else {
   	        showStatus("Push this 'start' button to play");
        }

    mouseOverApplet = true;
  return true;
 }



 private void rebuildBackground(){
    // Wraps pixelBuffer as a new image; it is called after each change to the buffer so the
    // background reflects it.
    backgroundImage = createImage(new MemoryImageSource(panelWidth, panelHeight, pixelBuffer,0,panelWidth));
 }

    /**
     * Before loading this is the panel's own size; after run it is the background image's size.
     */
    public Dimension preferredSize() {
        return new Dimension(panelWidth, panelHeight);
    }
   

}
