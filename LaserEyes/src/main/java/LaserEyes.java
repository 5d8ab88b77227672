import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class LaserEyes extends Applet implements Runnable
{
   /**
    * Printed to the console in init.
    */
   private String versionInfo = "LaserEyes (version: 2007.05.05 by www.sample-vendor.example)";

   /**
    * The animation thread. run keeps looping only while the current thread is this field, so
    * clearing or replacing it ends the loop.
    */
   private Thread runner = null;

   private String imageName;
   /**
    * backImage is loaded in run. paint draws each whole frame into offscreenImage and then copies
    * it to the screen in one call.
    */
   private Image backImage, offscreenImage;
   private Graphics offscreenGraphics;
   private int width, height;
   private MediaTracker tracker;
   /**
    * Set by run once the sprites and the background have loaded. paint draws nothing until then,
    * and stop clears it so the next start loads everything again.
    */
   private boolean loaded = false;
   private boolean showCopyright = false; 
   
   private int delay = 50;    
   /**
    * border is the number of nested 3D frames drawn at the edge. loadingMode 1 paints the loading
    * text while images are fetched.
    */
   private int border = 0, loadingMode = 1;
   
   private int spriteCount = 0;
   /**
    * The eye centres come from parameters. The laser fields are the pupil centres, which paint
    * recomputes every frame and uses as the start points of the laser lines.
    */
   private int leftEyeX = 0, leftEyeY = 0, rightEyeX = 0, rightEyeY = 0;
   private int laserXLeft = 0, laserYLeft = 0, laserXRight = 0, laserYRight = 0;
   /**
    * -1 means the mouse is outside the applet, and the pupils then aim at the sprite instead.
    */
   private int mouseX = -1, mouseY = -1;
   /**
    * laserRange is set to whiteRadius minus blackRadius and is how far a pupil centre is pushed
    * from its eye centre.
    */
   private int whiteRadius = 0, blackRadius = 0;
   private int whiteMaskWidth = 0, blackMaskWidth = 0;
   private int laserRange = 0;
   /**
    * The last click point, or -1 for none. paint draws the laser lines for it in one frame and
    * then resets it.
    */
   private int clickX = -1, clickY = -1;      

   /**
    * Indexed by 10 minus health. Full health (10) picks index 0 (white), and health 0 picks index
    * 10 (pure red).
    */
   private Color[] heatColors = { new Color(255, 255, 255), new Color(255, 255, 200), new Color(255, 255, 150), new Color(255, 255, 100), new Color(255, 255, 50), new Color(255, 255, 0), new Color(255, 200, 200), new Color(255, 150, 150), new Color(255, 100, 100), new Color(255, 50, 50), new Color(255, 0, 0) };
   /**
    * Six entries, matching the random index 0..5 chosen in init.
    */
   private Color[] ringColors = { new Color(255, 255, 0), new Color(0, 255, 255), new Color(255, 255, 255), new Color(255, 0, 255), new Color(0, 255, 0), new Color(255, 0, 0) };
   private Color panelBackground, panelForeground, buttonBackground, buttonForeground, laserColor;

   private AudioClip laserSound, bugSound, hitSound;         
   private String laserSoundFile, bugSoundFile, hitSoundFile;  
   
   /**
    * spriteNames runs parallel to sprites and holds each image file name.
    */
   private Sprite[] sprites;
   private String[] spriteNames;
   /**
    * Only this sprite moves, is drawn and can be hit; a new one is picked at random when a round
    * ends.
    */
   private int currentSprite = 0; 
      
   /**
    * streak counts sprites finished by clicks since the last New. Retry keeps it, and bestStreak
    * holds its highest value.
    */
   private int streak = 0;
   private int bestStreak = 0;
   private int scoreX = 0;
   private int scoreY = 0;
         
   /**
    * Starts at 10 and drops by one each time a sprite reaches an eye; barScale turns it into
    * pixels.
    */
   private int health = 10;
   private int barWidth = 40, barHeight = 7;
   private int barX = 10, barY = 10;
   private float barScale = 4.0f;
   /**
    * Limits each sprite pass to costing at most one health point, however long it stays over an
    * eye.
    */
   private boolean hitThisRound = false;

   /**
    * Starts true, so no sprite is drawn or does harm until the New button is clicked.
    */
   private boolean gameOver = true;
   private String newGameText = null, overText = null, scoreText = "SCORE", bestText = "HISCORE", retryText = "Retry to beat the score";
   /**
    * -1 for none, 0 for New, 1 for Retry. mouseMove sets it, and mouseDown and paint read it.
    */
   private int hoveredButton = -1;
   private Rectangle[] buttonRects = new Rectangle[2];
   private String[] buttonLabels = { "New", "Retry" };  
   
   private String linkUrl = "", linkTarget = "";
   private boolean linkOpened = false;
   /**
    * Built in init from the radii. blackMask is drawn as each pupil.
    */
   private Image whiteMask = null, blackMask = null;
   
   /**
    * When false, run sets unregisteredCountdown at fixed times. While the countdown is above zero,
    * paint shows a notice screen and clicks open a page.
    */
   private boolean registered = false;
   private int unregisteredCountdown = 0;   
   private boolean registerClicked = false;   
   /**
    * Set to 1 by New when retryCount is above 0, which makes the Retry button appear once the game
    * is over; Retry clears it again.
    */
   private int retryFlag = 0;
   private int retryCount = 0;

   //**************************************************************************************************************************************************************
   public void init()
   {  
   //**************************************************************************************************************************************************************
      super.init();
         
      // These start as the applet tag size. run later replaces them with the background image
      // size.
      width = size().width;
      height = size().height;
      
      // Check the registration information 
      String regCode = getParameter("regcode").trim(); 
      String regTest = "";

      // The page host in upper case feeds checksum, both for the fixed-checksum test and for the
      // code test below.
      String packageName = getDocumentBase().getHost().toUpperCase();  
      if (regTest.length() > 5 && regTest.compareTo(regCode) == 0)  // Old security test
      {
         registered = true;               
      }
      else if (checksum(packageName, 12) == 230)                    // Hosts with this checksum are always registered
      {
         registered = true;               
      }  
      else if (regCode.length() == 24)                              // Standard code format
      {      
         // A 24-character code is decoded twice. The first pass with seed 0 yields two characters
         // at positions 10-11, which are read as a number (0..99). That number seeds a second
         // pass, and the result is spliced back around the two characters from the first pass.
         String key1 = deriveKey(regCode, "LaserEyes", 0);          // The 'base' key
         // If these derived characters are not decimal digits, new Integer throws
         // NumberFormatException and init ends with it.
         String key2 = key1.substring(10, 12);                      // The number (0..99) used to derive the custom key 
         key2 = deriveKey(regCode, "LaserEyes", new Integer(key2).intValue());
         regCode = key2.substring(0, 10) + key1.substring(10, 12) + key2.substring(12, 24);    
         int multProdId = 0;   
         // orderId is how many trailing digit or letter characters of the host checksum adds up.
         int orderId = new Integer(regCode.substring(0, 2)).intValue();
         new Integer(regCode.substring(2, 5)).intValue();           // Parsed only to check the format
         new Integer(regCode.substring(5, 7)).intValue();
         int multFactorId = new Integer(regCode.substring(7, 10)).intValue();
         new Integer(regCode.substring(12, 20)).intValue();
         int multSeedId = new Integer(regCode.substring(20, 24)).intValue(); 
       
         if (packageName.length() > 0)
         {  
            multProdId = checksum(packageName, orderId);
         }
         else
         {
            multSeedId = 7777;
         }
         // The last four digits must equal (398*checksum + 7777) mod 10000. For example, checksum
         // 50 gives 19900 + 7777 = 27677, so they must be 7677.
         if (398 == multFactorId)
         {
            if (multSeedId == (multFactorId*multProdId+7777)%10000) // For laser eyes
            {
               registered = true;
            }
         }
      }     
      System.out.println("progver: " + versionInfo);   
      System.out.println("proginfo: " + packageName + " " + regCode);   
      
      // getParameter returns null for a missing parameter. Integer.parseInt(null) then throws
      // NumberFormatException, so each numeric parameter below is required.
      imageName = getParameter("image");          
      loadingMode = Integer.parseInt(getParameter("loading"));
      retryCount = Integer.parseInt(getParameter("retry"));
       
      overText = getParameter("OverText");
      border = Integer.parseInt(getParameter("border"));          
      delay = Integer.parseInt(getParameter("delay"));          
      whiteRadius = Integer.parseInt(getParameter("whiteradius"));
      blackRadius = Integer.parseInt(getParameter("blackradius"));
      laserRange = whiteRadius-blackRadius;
      
      // Generate the white 'eyes'
      whiteMaskWidth = 2*whiteRadius+1;
      // Builds a (2r+1)-square ARGB mask. Pixels within r of the centre are opaque white, and the
      // rest are 16777215, which has alpha 0 and so is transparent. With r=2 the grid is 5x5:
      // corner (0,0) gives 4+4=8>4 and is transparent, while (2,0) gives 0+4=4 and is opaque.
      int[] whitePixels = new int[whiteMaskWidth*whiteMaskWidth];                   
      int x1 = 0, y1 = 0, r1 = 0;
      int min1 = whiteRadius*whiteRadius;
      for(int i = 0; i < whiteMaskWidth; i++)
      {
         for(int j = 0; j < whiteMaskWidth; j++)
         {
            x1 = i - whiteRadius;
            y1 = j - whiteRadius;
            r1 = x1*x1+y1*y1;
            if (r1 <= min1)
            {
               // Stored row-major with j as the row, which matches the scansize whiteMaskWidth
               // passed to MemoryImageSource.
               whitePixels[j*whiteMaskWidth+i] = 0xFFFFFFFF;
            }               
            else
            {
               whitePixels[j*whiteMaskWidth+i] = 16777215;
            }               
         }                   
      }           
      MemoryImageSource imageGen = new MemoryImageSource(whiteMaskWidth, whiteMaskWidth, whitePixels, 0, whiteMaskWidth);
      whiteMask = createImage(imageGen);  
      int whiteWidth = -1;   
      int whiteHeight = -1;   
      // getWidth and getHeight return -1 until the image knows its size, so this spins until both
      // are known.
      while (whiteWidth < 0 || whiteHeight < 0)
      {
         whiteWidth = whiteMask.getWidth(this);   
         whiteHeight = whiteMask.getHeight(this);
      }
      
      // Generate the black 'pupils'
      blackMaskWidth = 2*blackRadius+1;
      // Same construction as the white mask, but opaque black pixels inside blackRadius.
      int[] blackPixels = new int[blackMaskWidth*blackMaskWidth];                   
      int x2 = 0, y2 = 0, r2 = 0;
      int min2 = blackRadius*blackRadius;
      for(int i = 0; i < blackMaskWidth; i++)
      {
         for(int j = 0; j < blackMaskWidth; j++)
         {
            x2 = i - blackRadius;
            y2 = j - blackRadius;
            r2 = x2*x2+y2*y2;
            if (r2 <= min2)
            {
               blackPixels[j*blackMaskWidth+i] = 0xFF000000;
            }               
            else
            {
               blackPixels[j*blackMaskWidth+i] = 16777215;
            }               
         }                   
      }           
      imageGen = new MemoryImageSource(blackMaskWidth, blackMaskWidth, blackPixels, 0, blackMaskWidth);
      blackMask = createImage(imageGen);  
      int blackWidth = -1;   
      int blackHeight = -1;   
      while (blackWidth < 0 || blackHeight < 0)
      {
        blackWidth = blackMask.getWidth(this);   
        blackHeight = blackMask.getHeight(this);
      }

      // Each position or color parameter must hold at least two or three space-separated ints.
      // Fewer throw ArrayIndexOutOfBoundsException.
      int[] lefteye = parseInts(getParameter("lefteye"));
      laserXLeft = leftEyeX = lefteye[0]; laserYLeft = leftEyeY = lefteye[1];
      int[] righteye = parseInts(getParameter("righteye"));
      laserXRight = rightEyeX = righteye[0]; laserYRight = rightEyeY = righteye[1];  
      int[] panelbg = parseInts(getParameter("panelbg"));
      panelBackground = new Color(panelbg[0], panelbg[1], panelbg[2]);     
      int[] panelfg = parseInts(getParameter("panelfg"));
      panelForeground = new Color(panelfg[0], panelfg[1], panelfg[2]);       
      int[] buttonbg = parseInts(getParameter("buttonbg"));
      buttonBackground = new Color(buttonbg[0], buttonbg[1], buttonbg[2]);     
      int[] buttonfg = parseInts(getParameter("buttonfg"));
      buttonForeground = new Color(buttonfg[0], buttonfg[1], buttonfg[2]);       
      int[] newpos = parseInts(getParameter("newpos"));
      // The New button has a fixed size of 70x20 at the newpos corner.
      buttonRects[0] = new Rectangle(newpos[0], newpos[1], 70, 20);   
      int[] scorepos = parseInts(getParameter("scorepos"));
      scoreX = scorepos[0];
      scoreY = scorepos[1];                  
      int[] barpos = parseInts(getParameter("barpos"));
      barX = barpos[0];
      barY = barpos[1];                        
      int[] barsize = parseInts(getParameter("barsize"));
      barWidth = barsize[0];
      barHeight = barsize[1];                 
      // Pixels per health point. For example, barWidth 40 with health 10 gives 4.0, so a full bar
      // fills 40 pixels.
      barScale = barWidth/(float)health;      
      int[] lasercolor = parseInts(getParameter("lasercolor"));
      laserColor = new Color(lasercolor[0], lasercolor[1], lasercolor[2]);     
      
      laserSoundFile = getParameter("laserfile");
      laserSound = getAudioClip(getDocumentBase(), laserSoundFile);
      bugSoundFile = getParameter("bugfile");
      bugSound = getAudioClip(getDocumentBase(), bugSoundFile); 
      hitSoundFile = getParameter("hitfile");
      hitSound = getAudioClip(getDocumentBase(), hitSoundFile); 
      
      // Format is "url|target". linkto is trimmed as a whole, but spaces around the '|' stay
      // inside the parts.
      String[] linktoStrings = parseStrings(getParameter("linkto").trim()); 
      linkUrl = linktoStrings[0];
      // A plain "none" has no target.
      linkTarget = linktoStrings.length > 1 ? linktoStrings[1] : "";
            
      // Read the key information about each sprite
      spriteCount = Integer.parseInt(getParameter("total"));               
      sprites = new Sprite[spriteCount];             
      spriteNames = new String[spriteCount];              
      // Picks 0..spriteCount-1, since Math.random is below 1.
      currentSprite = (int)(Math.random()*spriteCount);   

      for (int i = 0; i < spriteCount; i++)
      {
         sprites[i] = new Sprite();
         // -1 makes run poll the image until it reports its real size.
         sprites[i].width = sprites[i].height = -1;    
         // Sprite line fields are separated by '|': name | x y | dx dy | ints that are checked but
         // not used | hitsNeeded. parseStrings drops empty fields, so an empty field shifts the later
         // ones.
         String[] spriteLine = parseStrings(getParameter("sprite" + i));
         spriteNames[i] = spriteLine[0];
         
         int[] spos = parseInts(spriteLine[1]);         
         sprites[i].x = sprites[i].originX = spos[0];
         sprites[i].y = sprites[i].originY = spos[1];
         int[] soff = parseInts(spriteLine[2]);         
         sprites[i].offsetX = soff[0];
         sprites[i].offsetY = soff[1];
         parseInts(spriteLine[3]); 
         int[] sonr = parseInts(spriteLine[4]);         
         // hitsNeeded is the number of clicks needed to finish the sprite; paint shows hitsNeeded
         // minus hits as the remaining count.
         sprites[i].hitsNeeded = sonr[0];         
         // A random ring color from the six entries, kept for this sprite.
         sprites[i].ringColor = ringColors[(int)(Math.random()*6)];                    
      } 
      
      newGameText = getParameter("NewGameText").trim();
      buttonLabels[0] = newGameText;               
      retryText = getParameter("RetryText").trim();
      buttonLabels[1] = retryText;               
      // The Retry button is 200x20, centred horizontally just below the middle, using the tag size
      // in force here.
      buttonRects[1] = new Rectangle((width-200)/2, height/2+20, 200, 20);
      overText = getParameter("OverText").trim();
      scoreText = getParameter("ScoreText").trim();
      bestText = getParameter("BestText").trim();
      setBackground(panelBackground);    
      setForeground(panelForeground);    
      resize(width, height);                        
   }
   //************************************************************************************
   private static int[] parseInts(String line)
   //************************************************************************************
   {      
      String myLine = line;
      int fPos;   
      // Everything from the first '#' on is dropped as a comment.
      if ((fPos = myLine.indexOf("#")) >= 0)
      {             
         myLine = myLine.substring(0, fPos);       
      }  
      myLine.trim();     
      // Space-separated tokens, with runs of spaces skipped. For example, "12 34 # eye" gives {12,
      // 34}. A non-numeric token throws NumberFormatException.
      StringTokenizer toks = new StringTokenizer(myLine, " ");        
      int[] resVector = new int[toks.countTokens()];
      for (int i = 0; i < resVector.length; i++)
      {
         resVector[i] = Integer.parseInt(toks.nextToken()); // only make 'int' values at this stage               
      }     
      return resVector;
   }  
   
   //************************************************************************************
   private static String[] parseStrings(String line)
   //************************************************************************************
   {              
      String myLine = line;
      int fPos;   
      if ((fPos = myLine.indexOf("#")) >= 0)
      {             
         myLine = myLine.substring(0, fPos);       
      }  
      myLine.trim();    
      // Splits on '|' without trimming the parts. For example, "a.gif|10 20|1 0" gives three
      // strings, and empty fields between two '|' are skipped.
      StringTokenizer toks = new StringTokenizer(myLine, "|");             
      String[] resVector = new String[toks.countTokens()];
      for (int i = 0; i < resVector.length; i++)
      {
         resVector[i] = toks.nextToken();               
      }     
      return resVector;
   }   
   
   //*******************
   public void start()
   //*******************
   {           
      // Starts one thread only; a second start while it runs does nothing.
      if(runner == null) 
      { 
         runner = new Thread(this);
         runner.start();
      }
   }
      
   //******************
   public void stop()
   //******************
   {
      if((runner != null) && runner.isAlive()) 
      {
         runner.stop();
      }
      // Clearing runner also ends run's loop if the thread is still running.
      runner = null;
      // Drops the images so memory can be reclaimed while the applet is stopped.
      backImage = null;
      offscreenImage = null;
      // run loads the images and the buffer again on the next start()
      loaded = false;
      System.gc();
   }
      
   //********************
   public void destroy()
   //********************
   {
      if(offscreenImage != null)
      {
         // flush frees the image's pixel resources before the reference is dropped.
         offscreenImage.flush();
      }
      offscreenImage = null;
      if(offscreenGraphics != null) 
      {
         offscreenGraphics.dispose();
      }
      offscreenGraphics = null;
      whiteMask = null;
      blackMask = null;
      System.gc();
   }

   //*****************
   public void run()    
   //*****************
   {
      // Runs on the first start and after each stop, which clears loaded.
      if (!loaded)
      {
         // Loading text is drawn straight to the screen, because the offscreen buffer does not
         // exist yet.
         Graphics gTmp = getGraphics();            

         for (int i = 0; i < spriteCount; i++)
         {          
            if (loadingMode == 1)
            {          
               gTmp.setColor(Color.white); 
               gTmp.fillRect(0, 0, width, height); 
               gTmp.setColor(Color.black);                   
               gTmp.drawString("Loading \"" + spriteNames[i] + "\"...", 4, 29);         
            }            
            // Sprites are fetched relative to the code base, while the background is fetched
            // relative to the document base.
            sprites[i].image = getImage(getCodeBase(), spriteNames[i]);
            // The sprite's width and height stay -1 until the image reports its size, which is
            // polled every 20 ms, and for good if it fails to load.
            while ((sprites[i].width < 0 || sprites[i].height < 0) && (checkImage(sprites[i].image, this) & ERROR) == 0)    
            {                  
               sprites[i].width = sprites[i].image.getWidth(this);   
               sprites[i].height = sprites[i].image.getHeight(this);
               try
               {
                  Thread.sleep(20);
               }
               catch (java.lang.Exception e){}
            } 
            showStatus("Image '" + spriteNames[i] + "' (" + sprites[i].width + "x" + sprites[i].height + ") ready");                         
         }             

         if (loadingMode == 1)
         {          
            gTmp.setColor(Color.white); 
            gTmp.fillRect(0, 0, width, height); 
            gTmp.setColor(Color.black);                   
            gTmp.drawString("Loading \"" + imageName + "\"...", 4, 29);         
         } 

         // The background is tracked under ID 0, the ID that waitForImages waits on.
         tracker = new MediaTracker(this);
         backImage = getImage(getDocumentBase(), imageName);         
         tracker.addImage(backImage, 0);            
         waitForImages();  

         // width and height switch from the applet tag size to the background image size (unless it
         // failed to load), and the offscreen buffer is sized to match. Earlier positions computed
         // from the tag size, such as buttonRects[1], are not recomputed.
         width = tracker.isErrorID(0) ? width : backImage.getWidth(this);
         height = tracker.isErrorID(0) ? height : backImage.getHeight(this); 
         resize(width, height);
         // The buffer is made only after the final size is known, so paint's full-size fills cover
         // it exactly.
         offscreenImage = createImage(width, height) ;
         offscreenGraphics = offscreenImage.getGraphics();
         loaded = true;
      }
      System.gc();

      // One screen Graphics is taken and reused for every frame of the loop.
      Graphics g = getGraphics();
      int count = 0;          
      while (Thread.currentThread()==runner)
      {
         // Roughly every thousand frames, a garbage collection is requested.
         if (count++ > 1000)
         {
            count = 0;
            System.gc();
         }
         // Calls paint directly, so the game advances exactly once per delay. paint is
         // synchronized with update, so repaint calls from the AWT thread cannot overlap a frame.
         paint(g);             
         try
         {
            // sleep is static, so this pauses the current thread, which is the runner.
            runner.sleep(delay);
         }
         catch (InterruptedException e) 
         {
         } 
         // Runs once a game has ended with a nonzero score. linkOpened stops the page from being
         // reopened on every frame; the game stays over. A link of "none" turns this off.
         if (gameOver && !linkOpened && (streak > 0 || bestStreak > 0)) // Allows sans game exposures visits
         {
            if (!linkUrl.equalsIgnoreCase("none"))
            {  
               try
               {
                  URL u = new URL(getDocumentBase(), linkUrl);
                  getAppletContext().showDocument(u, linkTarget);        
               }
               catch(Exception e)
               {
                  e.printStackTrace(); 
               } 
               linkOpened = true;  
            }
         }
         
         if (!registered)
         {          
            // During the first 20 seconds of every tenth minute, the countdown is 20 minus the
            // second. For example, minute 30, second 5 gives 15, and paint shows the notice screen
            // while it is above 0.
            Date dt = new Date();                      
            int minutes = dt.getMinutes();
            int seconds = dt.getSeconds();
         
            if (minutes%10 == 0 && seconds <= 20)
            {
               unregisteredCountdown = 20 - seconds; // 0 ... 20
               // In the last seconds of that window (countdown 2, 1 or 0), the page is opened on
               // each frame unless a click has set registerClicked.
               if (unregisteredCountdown < 3 && !registerClicked)
               {
                  try
                  { 
                     URL nagUrl = new URL(getDocumentBase(), "http://www.sample-vendor.example/cgi-bin/unregistered.cgi?p=LaserEyes"); 
                     getAppletContext().showDocument(nagUrl);         // Show the 'Not Registered'message (only if the user doesn't click on the screen) 
                  }
                  catch(Exception e)
                  {
                     e.printStackTrace();
                  } 
               }
            
            }
            else
            {
               // Outside the window the countdown is 0, so paint draws the game.
               unregisteredCountdown = 0;                              // Still in 'unregistered' mode - just waiting for another chance to pop the 'Unregistered..' message up
            }
         }  
      } 
   }
      
   //**********************************************
   public synchronized void update(Graphics g)
   //**********************************************
   {     
      // Skips the default background clear before painting. paint already fills the whole buffer,
      // so the frame is replaced in one drawImage.
      paint(g);
   }

   //***************************************************   
   public synchronized void paint(Graphics g)  
   //***************************************************      
   {
      if (!loaded)
      {
         return;
      }
      // Makes sure a buffer exists, at the current size, before drawing.
      if (offscreenGraphics == null)
      {
         offscreenImage = createImage(width, height) ;
         offscreenGraphics = offscreenImage.getGraphics();
      }            
      
      if (unregisteredCountdown > 0)
      {
         // Otherwise draw the 'unregistered' message
         offscreenGraphics.setColor(Color.blue);
         offscreenGraphics.fillRect(0, 0, width, height);
         offscreenGraphics.setColor(Color.white);
         FontMetrics fm = null;
         String[] upStr = { "\"LaserEyes\"", "by", "www.sample-vendor.example", "Click to register: " + unregisteredCountdown };
         int sx = 0;
         // Four centred lines start 30 pixels above the middle. The steps after each line are 16,
         // 13, 20 and 13 pixels, and the last line, the countdown, is drawn in yellow.
         int sy = height/2-30;
         for (int i = 0; i < 4; i++)
         {
            if (i == 0)
            {
               offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
            }
            else
            {
               offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));                     
            }
            fm = offscreenGraphics.getFontMetrics();                  
            sx = (width - fm.stringWidth(upStr[i]))/2;
            offscreenGraphics.drawString(upStr[i], sx, sy);  
            if (i == 0)
            {               
               sy += 16;
            }
            else if (i == 2)
            {
               offscreenGraphics.setColor(Color.yellow);
               sy += 20;  
            }
            else
            {
               sy += 13; 
            }
         }          
         g.drawImage(offscreenImage, 0, 0, this);
         return;         
      }
      // The panel color shows wherever the background image is missing or transparent.
      offscreenGraphics.setColor(panelBackground);
      offscreenGraphics.fillRect(0, 0, width, height);
      if(backImage != null)
      {
         offscreenGraphics.drawImage(backImage, 0, 0, this);
      }
      
      // Has the current sprite reached either eye this round?      
      int leftDistX = 0;
      // Absolute x and y distances from the sprite centre to each eye centre are measured.
      if ((leftDistX = sprites[currentSprite].x + sprites[currentSprite].width/2-leftEyeX) < 0)
      {
         leftDistX = -leftDistX;
      }
      int leftDistY = 0;
      if ((leftDistY = sprites[currentSprite].y + sprites[currentSprite].height/2-leftEyeY) < 0)
      {
         leftDistY = -leftDistY;
      }
      // The sprite reaches an eye when both distances are within half its size plus whiteRadius
      // minus 4. For example, a 20x20 sprite with whiteRadius 10 gives 10+10-4=16, so |dx|<=16 and
      // |dy|<=16 count.
      int xHit = sprites[currentSprite].width/2+whiteRadius-4;
      int yHit = sprites[currentSprite].height/2+whiteRadius-4; 
      int rightDistX = 0;
      if ((rightDistX = sprites[currentSprite].x + sprites[currentSprite].width/2-rightEyeX) < 0)
      {
         rightDistX = -rightDistX;
      }
      int rightDistY = 0;
      if ((rightDistY = sprites[currentSprite].y + sprites[currentSprite].height/2-rightEyeY) < 0)
      {
         rightDistY = -rightDistY;
      }
      // Health is charged only during a game and at most once per sprite pass.
      if (!gameOver && !hitThisRound && ((leftDistX <= xHit && leftDistY <= yHit) || (rightDistX <= xHit && rightDistY <= yHit)))
      {
         hitThisRound = true;
         health--;
         hitSound.play();
         
         // At 0 health the game ends. linkOpened is reset so run opens the link page for this
         // game.
         if (health == 0)
         {            
            gameOver = true;
            linkOpened = false;
         }            
      }
      
      // The eye whites are plain filled ovals, recolored from white to red as health falls.
      offscreenGraphics.setColor(heatColors[10-health]); // Color depends on current health
      offscreenGraphics.fillOval(leftEyeX-whiteRadius, leftEyeY-whiteRadius, whiteMaskWidth, whiteMaskWidth);            
      offscreenGraphics.fillOval(rightEyeX-whiteRadius, rightEyeY-whiteRadius, whiteMaskWidth, whiteMaskWidth);
                
      // The sprite moves by its per-frame offset before the end-of-round test, so a sprite leaving
      // the area ends its round this frame.
      sprites[currentSprite].x += sprites[currentSprite].offsetX;
      sprites[currentSprite].y += sprites[currentSprite].offsetY;
      
      // A round ends when the sprite has taken all its clicks (hits reaches hitsNeeded) or has moved
      // wholly outside the applet. Only the click path adds to the streak.
      if (sprites[currentSprite].hits >= sprites[currentSprite].hitsNeeded || sprites[currentSprite].x >= width || sprites[currentSprite].x + sprites[currentSprite].width < 0 ||
	      sprites[currentSprite].y >= height || sprites[currentSprite].y + sprites[currentSprite].height < 0)
      {  
         // Only a sprite finished by clicks raises the streak; one that leaves the area just ends
         // the round.
         if (sprites[currentSprite].hits >= sprites[currentSprite].hitsNeeded)
         {
            streak++;
            if (streak > bestStreak)
            {
               bestStreak = streak;
            }
         }
 
         hitThisRound = false;                       
         sprites[currentSprite].reset();                            
         // The next sprite is drawn at random and may be the same one again.
         currentSprite = (int)(Math.random()*spriteCount);	        
      }
      offscreenGraphics.setColor(Color.black);
      
      // Each pupil is placed laserRange pixels from its eye centre, toward the mouse or, if the
      // mouse is outside, toward the sprite centre. For example, eye (100,100), mouse (130,140)
      // and laserRange 6 give distance 50 and a pupil at (100+180/50, 100+240/50) = (103,104). A
      // zero distance leaves the pupil centred.
      int dx = 0, dy = 0, dist = laserRange; 
      if (mouseX < 0)
      {
         dx = sprites[currentSprite].x+sprites[currentSprite].width/2-leftEyeX;
         dy = sprites[currentSprite].y+sprites[currentSprite].height/2-leftEyeY;
      }
      else
      {
         dx = mouseX-leftEyeX;
         dy = mouseY-leftEyeY;
      }  
      if ((dist = (int)Math.sqrt(dx*dx + dy*dy)) > 0)
      {
         laserXLeft = leftEyeX + (laserRange*dx)/dist;
         laserYLeft = leftEyeY + (laserRange*dy)/dist;
      }      
      else
      {
         laserXLeft = leftEyeX;
         laserYLeft = leftEyeY;
      }
      // Offsetting by blackRadius centres the mask on the computed point.
      offscreenGraphics.drawImage(blackMask, laserXLeft-blackRadius, laserYLeft-blackRadius, this);              
      
      dx = 0;
      dy = 0;
      dist = laserRange; 
      if (mouseX < 0)
      {
         dx = sprites[currentSprite].x+sprites[currentSprite].width/2-rightEyeX;
         dy = sprites[currentSprite].y+sprites[currentSprite].height/2-rightEyeY;
      }
      else
      {
         dx = mouseX-rightEyeX;
         dy = mouseY-rightEyeY;
      }  
      if ((dist = (int)Math.sqrt(dx*dx + dy*dy)) > 0)
      {
         laserXRight = rightEyeX + (laserRange*dx)/dist;
         laserYRight = rightEyeY + (laserRange*dy)/dist;                  
      }      
      else
      {
         laserXRight = rightEyeX;
         laserYRight = rightEyeY;
      }     
      offscreenGraphics.drawImage(blackMask, laserXRight-blackRadius, laserYRight-blackRadius, this);              
            
      if (!gameOver)
      {
         // Draw the sprite
         offscreenGraphics.drawImage(sprites[currentSprite].image, sprites[currentSprite].x, sprites[currentSprite].y, this);              
		 // The colored ring appears only while more than one click is still needed.
		 if (sprites[currentSprite].hitsNeeded-sprites[currentSprite].hits > 1)
		 {
			offscreenGraphics.setColor(sprites[currentSprite].ringColor);	
			offscreenGraphics.drawOval(sprites[currentSprite].x-3, sprites[currentSprite].y-3, sprites[currentSprite].image.getWidth(this)+6, sprites[currentSprite].image.getHeight(this)+6);
		 }
         offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11)); 
         // The remaining click count is drawn right of the sprite. It is first drawn four times,
         // shifted by one pixel, in the background color, then once on top in the foreground
         // color, which gives it an outline.
         String countStr = "" + (sprites[currentSprite].hitsNeeded-sprites[currentSprite].hits);
         int xx = sprites[currentSprite].x + sprites[currentSprite].image.getWidth(this) + 2;
         int yy = sprites[currentSprite].y + sprites[currentSprite].image.getHeight(this)/2 + 4;
         offscreenGraphics.setColor(panelBackground);	
         offscreenGraphics.drawString(countStr, xx, yy-1); 
         offscreenGraphics.drawString(countStr, xx, yy+1); 
         offscreenGraphics.drawString(countStr, xx-1, yy); 
         offscreenGraphics.drawString(countStr, xx+1, yy); 
         offscreenGraphics.setColor(panelForeground);	
         offscreenGraphics.drawString(countStr, xx, yy); 
      }
      // Both lines go from the click to the current pupil centres and are shown for one frame
      // only.
      if (clickX >= 0)
      {
         offscreenGraphics.setColor(laserColor);
         offscreenGraphics.drawLine(clickX, clickY, laserXLeft, laserYLeft);              
         offscreenGraphics.drawLine(clickX, clickY, laserXRight, laserYRight); 
         clickX = clickY = -1;                              
      }
      offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));           
      // The labels are joined straight to the numbers. For example, HISCORE with best 3 and SCORE
      // with streak 1 gives "HISCORE3   SCORE1".
      String labStr = bestText + bestStreak + "   " + scoreText + streak;
      offscreenGraphics.setColor(panelBackground);	      
      offscreenGraphics.drawString(labStr, scoreX, scoreY-1); 
      offscreenGraphics.drawString(labStr, scoreX, scoreY+1); 
      offscreenGraphics.drawString(labStr, scoreX-1, scoreY); 
      offscreenGraphics.drawString(labStr, scoreX+1, scoreY);            
      offscreenGraphics.setColor(panelForeground);	      
      offscreenGraphics.drawString(labStr, scoreX, scoreY);         

      // Draw the status bar
      offscreenGraphics.fillRect(barX, barY, (int)(health*barScale), barHeight);
      offscreenGraphics.setColor(panelForeground);
      offscreenGraphics.drawRect(barX, barY, barWidth, barHeight);
      offscreenGraphics.drawLine(barX + (int)(health*barScale), barY, barX + (int)(health*barScale), barY + barHeight - 1);
  
      offscreenGraphics.setColor(buttonForeground);
      // New is always drawn. The loop stops before Retry unless the game is over and a retry is
      // available, the same rule mouseMove uses for hover.
      for (int i = 0; i < buttonRects.length; i++)
      {  
         // Only draw second button (Retry) while the game is over and a retry is available
         if (i == 1 && (!gameOver || retryFlag == 0))
         {
            break;
         }      
         offscreenGraphics.setColor(buttonBackground);
         offscreenGraphics.fillRoundRect(buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height, 9, 9);
         if (i == hoveredButton)
         {
            offscreenGraphics.setColor(Color.red);
         }
         else
         { 
            offscreenGraphics.setColor(buttonForeground);
         }
         offscreenGraphics.drawRoundRect(buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height, 9, 9);
         // The label is centred horizontally, with its baseline 5 pixels below the button's
         // middle.
         offscreenGraphics.drawString(buttonLabels[i], buttonRects[i].x + (buttonRects[i].width - offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[i]))/2, buttonRects[i].y + buttonRects[i].height/2+5);
      }      
            
      if (border != 0)
      {
         offscreenGraphics.setColor(new Color(128, 128, 128));
         // Each frame is inset one more pixel. i<<1 is 2*i, which shrinks both sides.
         for (int i = 0; i < border; i++)
         {
            offscreenGraphics.draw3DRect(i, i, width-1-(i << 1), height-1-(i << 1), true);
         }                    
      }                  
      int sx = 0;
      int sy = 0;
      // The game-over text is shown only after a game with some score, so it stays hidden at first
      // start when both counts are 0.
      if (gameOver && (streak > 0 || bestStreak > 0)) // Allows sans game exposures visits
      {
         offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 25)); 
         sx = (width - offscreenGraphics.getFontMetrics().stringWidth(overText))/2;
         sy = height/2 + 15;
         offscreenGraphics.setColor(panelBackground);	
         offscreenGraphics.drawString(overText, sx-1, sy-1); 
         offscreenGraphics.drawString(overText, sx-1, sy+1); 
         offscreenGraphics.drawString(overText, sx+1, sy-1); 
         offscreenGraphics.drawString(overText, sx+1, sy+1);            
         offscreenGraphics.setColor(panelForeground);	
         offscreenGraphics.drawString(overText, sx, sy); 
         
      }
      if (!registered)
      {
         if (showCopyright)
         {
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 10)); 
            String cString = "LaserEyes (C) sample-vendor.example 2007";
            sx = width - offscreenGraphics.getFontMetrics().stringWidth(cString) - 4 - border;
            sy = height - 4 - border;
            offscreenGraphics.setColor(Color.blue);	
            offscreenGraphics.drawString(cString, sx, sy-1); 
            offscreenGraphics.drawString(cString, sx, sy+1); 
            offscreenGraphics.drawString(cString, sx-1, sy); 
            offscreenGraphics.drawString(cString, sx+1, sy);            
            offscreenGraphics.setColor(Color.cyan);	
            offscreenGraphics.drawString(cString, sx, sy); 
         }     
      }  
      
      g.drawImage(offscreenImage, 0, 0, this);
   }
              
   //********************************************************************************
   private static String deriveKey(String inStr, String packName, int seedVal)
   //********************************************************************************
   {
      // Decodes each character of inStr against a key that cycles through packName. It finds the
      // step k for which base36[(k + keyValue + seedVal) % 36] equals the character and outputs k
      // as a base-36 digit. For example, character '5', key 'L' (21) and seed 0 need (k+21)%36 =
      // 5, so k=20 and the output is 'K'. Every inStr character must be 0-9 or A-Z, because the
      // search for k has no other exit.
      int currKV = 0, keyPos = 0, i = 0, k = 0, currBV = 0;
      String newStr = "";      
      int secondLength = packName.length();
      inStr = inStr.toUpperCase();
      packName = packName.toUpperCase();
      
      char[] base36Array = new char[36];
      int base36Length = base36Array.length;
      // base36Array holds '0'-'9' then 'A'-'Z'.
      for (i = 0; i < 36; i++)
      {
         if (i < 10)
         {
            base36Array[i] = (char)(i + 48);
         }
         else
         {
            base36Array[i] = (char)(i + 65 - 10);
         }
      }
      
      for (i = 0; i < inStr.length(); i++)     
      {         
         char keyChar = packName.charAt(keyPos);
         if (keyChar >= 48 && keyChar <= 57) // Converts the current key letter to base 36
         {
            currKV = keyChar - 48;
         }
         else if (keyChar >= 65 && keyChar <= 90)
         {
            currKV = keyChar - 65 + 10;
         }
         currBV = (char)(inStr.charAt(i));         
         k = 0;
         while ((currBV != base36Array[(k+currKV+seedVal)%base36Length]))
         {
            k++;
         }           
         if (k < 10)
         {
            newStr += "" + k;
         }
         else
         {
            newStr += (char)(k + 65 - 10);
         } 
         // The key position wraps. With the 9-letter "LaserEyes", character 9 uses key letter 0
         // again.
         keyPos = ++keyPos%secondLength;          	
      }
      return newStr; 
   } 
   
   //********************************************************************************
   private static int checksum(String licStr, int usedBits)
   //********************************************************************************
   {
      // Walks from the last character backward and adds the base-36 values of digits and
      // upper-case letters, skipping everything else, until usedBits characters have been counted.
      // For example, "AB.C9" with usedBits 2 gives 9 + 12 = 21.
      int currUB = 0, i = licStr.length() - 1;      
      int accVal = 0;        
      while (i >= 0)
      {   
         if (licStr.charAt(i) >= 65 && licStr.charAt(i) <= 90)
         {
            accVal += (char)(licStr.charAt(i) - 65 + 10);
            currUB++;
         }
         else if (licStr.charAt(i) >= 48 && licStr.charAt(i) <= 57)
         {
            accVal += (char)(licStr.charAt(i) - 48);
            currUB++;
         }               
         i--;
         if (currUB >= usedBits)
         {
            break;
         }
      }
      return accVal;
   }
      
   //********************
   public boolean mouseDown(Event evt, int x, int y)
   //********************
   {
      // While the notice screen is shown, a click opens the page in a new window, stops the
      // automatic opening and does not reach the game.
      if (unregisteredCountdown > 0)
      {              
         try
         { 
            URL regUrl = new URL(getDocumentBase(), "http://www.sample-vendor.example/cgi-bin/unregistered.cgi?p=LaserEyes");  
            getAppletContext().showDocument(regUrl, "_blank");                 // New page          
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }       
         registerClicked = true;
         return true;
      }  
            
      // New resets the streak and health, and allows one Retry when the retry parameter is
      // positive.
      if (hoveredButton == 0) // 'New' button
      {              
         gameOver = false;    
         streak = 0;           
         hitThisRound = false;
         health = 10;
         if (retryCount > 0)
         {
            retryFlag = 1; 
         }                  
      }
      else if (hoveredButton == 1) // 'Retry' button
      {              
         // Retry restores health but keeps the streak, and uses up the single retry.
         gameOver = false;          
         hitThisRound = false;   
         health = 10;
         retryFlag = 0;                       
      }       
      // The click point is used and cleared by the next paint.
      clickX = x;
      clickY = y;            
      laserSound.play();
      
      // Did the click hit the current sprite?
      if (x >= sprites[currentSprite].x && x < sprites[currentSprite].x + sprites[currentSprite].width &&
	      y >= sprites[currentSprite].y && y < sprites[currentSprite].y + sprites[currentSprite].height)
      {
         // Each click inside the sprite's box counts one hit. paint ends the round when hits reach
         // hitsNeeded.
         sprites[currentSprite].hits++;
         bugSound.play();                  	   
      }    
      return true;
   } 
         
   //********************
   public boolean mouseExit(Event evt, int x, int y)
   //********************
   {
      // The pupils go back to aiming at the sprite, and any pending laser line is dropped.
      mouseX = -1;  
      mouseY = -1;
      clickX = -1;
      clickY = -1;
      showCopyright = false;
      if (!registered)
      {
         showStatus("LaserEyes (C) sample-vendor.example 2007");  
      }
      else
      {
         showStatus("");  
      }     
      return(true);
   } 
   
   //********************
   public boolean mouseMove(Event evt, int x, int y)
   //********************
   {
      // Hover is recomputed from scratch on every move. Retry is hoverable only under the same
      // condition paint uses to draw it.
      hoveredButton = -1;
      for (int i = 0; i < buttonRects.length; i++)
      {  
         // Second button (Retry) only counts while the game is over and a retry is available
         if (i == 1 && (!gameOver || retryFlag == 0))
         {
            break;
         }      
         if (buttonRects[i].inside(x, y))   
         {
            hoveredButton = i;
            break;
         }
      }
      mouseX = x;  
      mouseY = y;
      showCopyright = true;
      if (hoveredButton >= 0)
      {
         // An extra repaint is requested only over a button; otherwise the run loop's next frame
         // shows the change.
         repaint();
      }
      return true;
   }

   //************************
   public Dimension preferredSize()
   //************************
   {      
      // Reports the tag size until run switches it to the background size.
      return new Dimension(width, height);
   }

   private void waitForImages()
   {         
      // checkID with true also starts loading. The loop polls every 20 ms until ID 0 is complete
      // or has failed.
      while (!tracker.checkID(0, true)) 
      {
         try
         {
            Thread.sleep(20);
         }
         catch (java.lang.Exception e){}
      }
   }
}
