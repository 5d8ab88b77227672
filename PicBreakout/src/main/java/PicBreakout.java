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
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class PicBreakout extends Applet implements Runnable
{
	private String version="PicBreakout (version: 2006.07.15 by www.gamestudio.example)";
	private Thread thread=null;
	private int width, height;
	//applet parameters:
	private int delay=20;			//delay in 1/1000s, usually 20ms=50fps
	private int photoWidth,photoHeight;	//size of all pictures (must be equal!)
	private Color background;		//background color
	private Color foreground;		//foreground color
	private Color buttonBackground;		//button background color
	private Color buttonForeground;		//button foreground color
	private Color gameBackground;		//color of the board background
	private Color gameForeground;		//default color of ball and paddle
	private Color ballColor;
	private Color paddleColor;
	private int rows=4;			//quantity of rows
	private int cols=4;			//quantity of columns
	private int ballWidth=5,ballHeight=5;	//width and height of the ball/sphere
	private int paddleX=10;      		//x position of paddle
	private int paddleWidth=20;		//width of paddle
	private int paddleHeight=2;      	//height of paddle
	private int speed=1;			//current speed
	private int baseSpeed=1;		//base speed of ball
	
	private int numPics=4;			//number of photos
	private AudioClip bounceSound,loseSound; //bounce and lose sound clips
	private String bounceFile,loseFile;	//file names of bounce and lose sound files
	private String photos[];		//array of image file names
	private boolean registered=false;	//applet is registered
	private boolean gameOver=false;		//game over condition
	private String newGameText,pauseText;	//button texts
	private String ballsText,highScoreText;	//other texts
	private String scoreText,levelText,finishText; //other texts
	private Font smallFont=new java.awt.Font("Helvetica", Font.BOLD, 10); //font for score stuff
	private int lastLevel=3;		//last level
	private String linkUrl="";		//url to open when lastLevel is passed
	private String linkTarget="";		//target of url to open
	private boolean linkShown=false;	//the link to lastLevel is shown
	//image stuff
	private Image bgImage=null;		//image: background (can be image or none)
	private Image titleImage=null;		//image: title image (can be image or none)
	private String bgImageName="";		//filename of bgImage
	private String titleImageName="";	//filename of title image
	private String ballImageName="";	//filename of ball
	private String paddleImageName="";	//filename of paddle
	private int titleX=0,titleY=0;		//position of title image
	private int hoveredButton=-1;		//currently hovered button
	private Rectangle buttons[]=new Rectangle[2];   //buttons
	private String buttonLabels[]={"New","Pause"};  //button labels
	private int gameX=0,gameY=0;		//position of board on page
	private int gameWidth=0,gameHeight=0;	//size of board
	//offscreen drawing
	private Image offscreen;		//offscreen image
	private Graphics offGraphics;		//graphics context of offscreen image
	//game stuff
	private boolean mouseInside=false;	//cursor inside applet area
	private Image photo;			//one photo
	private int brickWidth,brickHeight;	//brickwidth/height
	private boolean ballAttached=true;	//flag: ball attached to paddle
	private boolean paused=false;		//flag: game paused
	private int ballDx=speed,ballDy=-speed;	//direction of ball
	private int ballX=0,ballY=0;		//position of ball
	private int lives=3;			//number of lives
	private int brickCount=0;		//quantity of bricks
	private int bricksLeft=0;		//number of bricks left
	private Font bigFont=new java.awt.Font("Helvetica", Font.BOLD, 20);
	private int maxScore=0;			//max score
	private int score=0;			//score
	private int level=1;			//current level
	private int scoreX=0,scoreY=0;
	private int brickAlive[];
	private int brickX[],brickY[];		//x/y position of bricks
	private int countdown=0;		//countdown for unregistered copies
	private MediaTracker tracker;		//mediatracker used to load images
	private int loadingMode=1;		//loading mode:
						//0: no loading graphics
						//1: show loading image feedback
	private boolean initialized=false;	//applet is initialized after thread started
	private Image gameBgImage=null;		//the game board background image
	private Image ballImage=null;		//image of ball
	private Image paddleImage=null;		//image of paddle
	//arrays
	private int photoPixels[];		//1D array of pixels of one photo
	private Image brickImages[];		//the broken photo: images of single bricks
		
	//============================================================================
	public void init()
	{
		super.init();
		this.width=size().width;
		this.height=size().height;
		String sRegCode=getParameter("regcode").trim();
		String masterCode="";
		String sHost=getDocumentBase().getHost().toUpperCase();
		//check master registration code
		if(masterCode.length()>5&&masterCode.compareTo(sRegCode)==0)	this.registered=true;
		//check for masterpage
		else if(checksumChars(sHost,12)==134+96)
			this.registered=true;
		else
		{
			if(sRegCode.length()==24)
			{
				//real verification
				String sDecode1=computeCode(sRegCode,"PicBreakout",0);
				// Characters 10-11 of the first pass, made with v=0, must be two decimal digits,
				// because they become v for the second pass.
				String sDecode2=computeCode(sRegCode,"PicBreakout",new Integer(sDecode1.substring(10,12)).intValue());
				// Positions 10-11 are taken from the first pass and all others from the second,
				// which yields the 24-character layout split into fields below.
				sRegCode=sDecode2.substring(0,10)+sDecode1.substring(10,12)+sDecode2.substring(12,24);
				int nChecksum=0;
				//field 1: 2chars
				int nVersion=new Integer(sRegCode.substring(0, 2)).intValue();
				//field 2: 3chars
				int nRandom=new Integer(sRegCode.substring(2, 5)).intValue();
				//field 3: 2chars
				int nHash=new Integer(sRegCode.substring(5, 7)).intValue();
				//field 4
				int nConstant=new Integer(sRegCode.substring(7, 10)).intValue();
				int nPadding=new Integer(sRegCode.substring(12, 20)).intValue();
				//field 5: 4chars
				int nChecksum16=new Integer(sRegCode.substring(20, 24)).intValue();
				
				if(sHost.length()>0)	nChecksum=checksumChars(sHost,nVersion);
				else nChecksum16=7777;//fallback: in this case hostname cannot be verified
	
				if(134==nConstant&&nChecksum16==(nChecksum*nConstant+7777)%10000)
				{
					this.registered=true;	//code is valid
				}
			}
		}
		System.out.println("progver: " + version);
		System.out.println("proginfo: " + sHost + " " + sRegCode);
		loadingMode = Integer.parseInt(getParameter("loading"));
		bgImageName = getParameter("bgimage");
		titleImageName = getParameter("titleimage");
		this.delay = new Integer(getParameter("delay")).intValue();
		baseSpeed=new Integer(getParameter("speed")).intValue();
		speed=baseSpeed;
		
		//load sound clips
		bounceFile=getParameter("bouncefile");
		loseFile=getParameter("loseaballfile");
		bounceSound=getAudioClip(getDocumentBase(),bounceFile);
		loseSound=getAudioClip(getDocumentBase(),loseFile);
		//load photo files
		numPics=new Integer(getParameter("npics")).intValue();//number of pictures
		photos=new String[numPics];		//load photos
		for(int i=1;i<=numPics;i++) photos[i-1]=getParameter("photo"+i).trim();
		//load colors
		int z[]=parseIntList(getParameter("mainbg"));
		background=new Color(z[0],z[1],z[2]);
		z=parseIntList(getParameter("mainfg"));
		foreground=new Color(z[0],z[1],z[2]);
		//get game position
		z=parseIntList(getParameter("gamepos"));
		gameX=z[0]; gameY=z[1];
		//get game size
		z=parseIntList(getParameter("gamesize"));
		gameWidth=z[0]; gameHeight=z[1];
		//get game background image
		z=parseIntList(getParameter("gamebg"));
		gameBackground=new Color(z[0],z[1],z[2]);
		// Alpha 0x80 makes the board fill half transparent, so a tiled background image shows
		// through the board.
		int c=0x80000000|((z[0]&0xFF)<<16)|((z[1]&0xFF)<<8)|(z[2]&0xFF);
		int a[]=new int[gameWidth*gameHeight];
		for(int j=0;j<gameHeight;j++)
			for(int i=0;i<gameWidth;i++)
				a[j*gameWidth+i]=c;
		gameBgImage=createImage(new MemoryImageSource(gameWidth,gameHeight,a,0,gameWidth));
		//wait for image to be loaded.
		int iWidth=-1;
		int iHeight=-1;
		// Spins until the generated image reports its size, so the board image is ready before the
		// thread starts drawing.
		while (iWidth<0||iHeight<0)
		{
			iWidth=gameBgImage.getWidth(this);
			iHeight=gameBgImage.getHeight(this);
		}
		//game colors
		z=parseIntList(getParameter("gamefg"));
		gameForeground=new Color(z[0],z[1],z[2]);
		//button colors
		z=parseIntList(getParameter("buttonbg"));
		buttonBackground=new Color(z[0],z[1],z[2]);
		z=parseIntList(getParameter("buttonfg"));
		buttonForeground=new Color(z[0],z[1],z[2]);
		//level to open link
		lastLevel=new Integer(getParameter("lastlevel")).intValue();
		
		if(getParameter("ballsize")!=null)
		{
			//use colored ball
			ballWidth=ballHeight=new Integer(getParameter("ballsize")).intValue();
			ballColor=gameForeground;
			createBallImage();
		}
		else
		{
			String s2[]=parseStringList(getParameter("ball"));
			if(s2[0].equalsIgnoreCase("none"))
			{
				//create ball graphics
				z=parseIntList(s2[1]);
				ballWidth=z[0];
				ballHeight=z[1];
				z=parseIntList(s2[2]);
				ballColor=new Color(z[0],z[1],z[2]);
				createBallImage();
			}
			else
			{
				//load ball graphic
				ballImageName=s2[0];
				ballImage=null;
				//actual loading happens in the thread
			}
		}
		
		if(getParameter("padsize")!=null)
		{
			//use colored paddle
			paddleWidth=new Integer(getParameter("padsize")).intValue();
			// A paddle sized by padsize is always 2 px high.
			paddleHeight=2;
			paddleColor=gameForeground;
			createPaddleImage();
		}
		else
		{
			String s2[]=parseStringList(getParameter("paddle"));
			if(s2[0].equalsIgnoreCase("none"))
			{
				//create paddle graphics
				z=parseIntList(s2[1]);
				paddleWidth=z[0];
				paddleHeight=z[1];
				z=parseIntList(s2[2]);
				paddleColor=new Color(z[0],z[1],z[2]);
				createPaddleImage();
			}
			else
			{
				//load paddle graphic
				paddleImageName=s2[0];
				paddleImage=null;
				//actual loading happens in the thread
			}
		}
		
		//get url to open
		String s[]=parseStringList(getParameter("linkto").trim());
		linkUrl=s[0];
		linkTarget=s.length>1?s[1]:"";
		//get number of rows,cols,
		rows=new Integer(getParameter("row")).intValue();
		cols=new Integer(getParameter("col")).intValue();
		newGameText=getParameter("NewGameText");
		buttonLabels[0]=newGameText;
		pauseText=getParameter("PauseText");
		buttonLabels[1]=pauseText;
		ballsText=getParameter("BallsText");
		highScoreText=getParameter("HighScoreText");
		scoreText=getParameter("ScoreText");
		levelText=getParameter("LevelText");
		finishText=getParameter("FinishText");

		z=parseIntList(getParameter("startpos"));
		// Buttons are fixed at 50x20; only their positions come from parameters.
		buttons[0]=new Rectangle(z[0],z[1],50,20);
		
		z=parseIntList(getParameter("pausepos"));
		buttons[1]=new Rectangle(z[0],z[1],50,20);
		
		z=parseIntList(getParameter("titlepos"));
		titleX=z[0];titleY=z[1];
		
		z=parseIntList(getParameter("scorepos"));
		scoreX=z[0];
		scoreY=z[1];
	
		// Order matters: loadPhoto sets photoWidth/photoHeight, initBoard sizes the arrays from
		// them, grabPhotoPixels fills photoPixels, and createBrickImages cuts it.
		loadPhoto(photos[0]);
		//initialize board
		initBoard(photoWidth,photoHeight);
		grabPhotoPixels();
		createBrickImages();
		linkShown=false;
	}
	//============================================================================
	public void start()
	{
		if(thread==null)
		{
			thread=new java.lang.Thread(this);
			thread.start();
		}
	}
	//============================================================================
	private void createBallImage()
	{
		//create a ball (sphere)
		 
		int c=ballColor.getRGB();
		 
		int n[]=new int[ballWidth*ballHeight];
		int i=0;
		int j=0;
		 
		int centerX=ballWidth/2;//x position of ball center
		int centerY=ballHeight/2;//y position of ball center
		 
		float d=0;//current distance from ball center
		float r2=((float)ballWidth*(float)ballWidth)/4f;//radius^2
		float r4=((float)ballHeight*(float)ballHeight)/4f;//radius^2
		float r=r2*r4; //product of squared radii
		for(j=0;j<ballHeight;j++)
			for(i=0;i<ballWidth;i++)
			{
				int x=i-centerX;
				int y=j-centerY;
				// Ellipse test (x/a)^2+(y/b)^2<=1 multiplied through by a^2*b^2 to avoid division.
				// Example: 5x5 ball, a^2=b^2=6.25, r=39.0625. The corner (-2,-2) gives 50, which
				// is outside and transparent; (-2,0) gives 25, which is inside and painted.
				d=r4*x*x+r2*y*y;
				if(d<=r) n[j*ballWidth+i]=c;
				else n[j*ballWidth+i]=0x00000000;
			}
		ballImage=createImage(new MemoryImageSource(ballWidth,ballHeight,n,0,ballWidth));
		//wait for image to be loaded.
		int iWidth=-1;
		int iHeight=-1;
		while (iWidth<0||iHeight<0)
		{
			iWidth=ballImage.getWidth(this);
			iHeight=ballImage.getHeight(this);
		}
	}
	//============================================================================
	private void createPaddleImage()
	{
		int c=paddleColor.getRGB();

		int n[]=new int[paddleWidth*paddleHeight];
		for(int j=0;j<paddleHeight;j++)
		 	for(int i=0;i<paddleWidth;i++)
		 		n[j*paddleWidth+i]=c;
		  
		paddleImage=createImage(new MemoryImageSource(paddleWidth,paddleHeight,n,0,paddleWidth));
		//wait for image to be loaded.
		int iWidth=-1;
		int iHeight=-1;
		while (iWidth<0||iHeight<0)
		{
			iWidth=paddleImage.getWidth(this);
			iHeight=paddleImage.getHeight(this);
		}
	}
	//============================================================================
	 public void stop()
	 {
		 if(thread!=null&&thread.isAlive()) thread.stop();
		 thread=null;
		 photo=null;
		 System.gc();
	 }
	//============================================================================
	public void run()
	{
	  	int counter=0;
		// Image loading runs only once. A thread started again after stop skips it because
		// initialized stays true.
		if(!initialized)
	  	{
			Graphics g=getGraphics();
			//load auxiliary images
			tracker=new MediaTracker(this);
			//load background image
			if(!bgImageName.trim().toUpperCase().startsWith("NONE"))
			{
				if(loadingMode==1)
				{
					//show loading progress
					g.setColor(Color.white);
					g.fillRect(0,0,width,height);
					g.setColor(Color.black);
					g.drawString("Loading background \""+bgImageName+"\"...",4,29);
				}
				bgImage=getImage(getDocumentBase(),bgImageName);
				tracker.addImage(bgImage,1);
				waitForMedia(1);
			}
			//load title image
			if(titleImageName.equalsIgnoreCase("none")) titleImage=null;
			else
			{
				if(loadingMode==1)
				{
					//show loading progress
					g.setColor(Color.white);
					g.fillRect(0,0,width,height);
					g.setColor(Color.black);
					g.drawString("Loading \""+titleImageName+"\"...",4,29);
				}
				titleImage=getImage(getDocumentBase(),titleImageName);
				tracker.addImage(titleImage,2);
				waitForMedia(2);
			}
			if(ballImage==null)
			{
				if(loadingMode==1)
				{
					//show loading progress
					g.setColor(Color.white);
					g.fillRect(0,0,width,height);
					g.setColor(Color.black);
					g.drawString("Loading \""+ballImageName+"\"...",4,29);
				}
				ballImage=getImage(getDocumentBase(),ballImageName);
				tracker.addImage(ballImage,3);
				waitForMedia(3);
				ballWidth=ballImage.getWidth(this);
				ballHeight=ballImage.getHeight(this);
			}
			if(paddleImage==null)
			{
				if(loadingMode==1)
				{
					//show loading progress
					g.setColor(Color.white);
					g.fillRect(0,0,width,height);
					g.setColor(Color.black);
					g.drawString("Loading \""+paddleImageName+"\"...",4,29);
				}
				paddleImage=getImage(getDocumentBase(),paddleImageName);
				tracker.addImage(paddleImage,4);
				waitForMedia(4);
				paddleWidth=paddleImage.getWidth(this);
				paddleHeight=paddleImage.getHeight(this);
			}
					
			resize(this.width,this.height);
			repaint();
			paddleX=gameX+photoWidth/2;
			ballX = paddleX + (paddleWidth-ballWidth)/2;
			ballY = gameY+gameHeight-ballHeight-paddleHeight;
			initialized=true;
	  	}
		
		System.gc();
		
		Graphics g=getGraphics();
		
		// The loop ends when stop sets thread to null or a newer thread replaces it.
		while (java.lang.Thread.currentThread()==thread)
		{
			// Requests a collection roughly every 100 frames, about 2 s at 20 ms.
			if((counter++)>100)
			{
				counter=0;
				System.gc();
			}
			paint(g);
			try
			{
				thread.sleep(delay);
			}
			catch(InterruptedException e){}
			//check if game has been finished, open url when last level passed
			if(level==lastLevel+1&&!linkShown&&!linkUrl.equalsIgnoreCase("none"))
			{
				// Set before opening so the page opens once per pass of lastLevel; resetBricks
				// clears it again.
				linkShown=true;
				try
				{
					URL url = new URL(getDocumentBase(),linkUrl);
					getAppletContext().showDocument(url,linkTarget);
				}
				catch(Exception e){e.printStackTrace();}
			}
			//registration reminder
			if(!registered)
			{
				Date d=new Date();
				// On every tenth minute of local time, for seconds 0-20, countdown runs 20 down to
				// 0; at 30:05 it is 15. While it is above zero, paint shows only the reminder.
				if(((d.getMinutes()%10)==0)&&d.getSeconds()<=20)
				{
					countdown=20-d.getSeconds();
					if(countdown<3&&!unregisteredOpened)
					{
						//open registration request page!
						try
						{
							URL button = new URL(getDocumentBase(),"http://www.gamestudio.example/cgi-bin/unregistered.cgi?p=PicBreakout");
							getAppletContext().showDocument(button);
						}
						catch(Exception e){e.printStackTrace();}
					}
				}
				else countdown=0;
			}
		}
	}
	//============================================================================
	private void createBrickImages()
	{
		int i,j,x,y;
		int z;
		int xx=0,yy=0;
		// Integer division drops leftover pixels at the right and bottom. Example: 203 px across 4
		// columns gives 50 px bricks and 3 unused columns.
		brickWidth=photoWidth/cols;
		brickHeight=photoHeight/rows;
		
		//broken photo
		int heights[]=new int[brickCount];
		int widths[]=new int[brickCount];
		int n[]=new int[brickWidth*brickHeight];
		//create broken photo
		for(z=0;z<brickCount;z++)
		{
			 x = (z%cols)*brickWidth;
			 y = (z/cols)*brickHeight;
			 for(j=0;j<brickHeight;j++)
				for(i=0;i<brickWidth;i++)
				{
				   xx=i+x;
				   yy=j+y;
				   n[j*brickWidth+i]=photoPixels[yy*photoWidth+xx];
				}
			 brickImages[z]=createImage(new MemoryImageSource(brickWidth,brickHeight,n,0,brickWidth));
			 widths[z]=heights[z]=-1;
			 // Same wait per brick, so every brick image has its size before paint uses it.
			 while (widths[z]<0||heights[z]<0)
			 {
				 widths[z]=brickImages[z].getWidth(this);
				 heights[z]=brickImages[z].getHeight(this);
			 }
		}
	}
	//============================================================================
	private void grabPhotoPixels()
	{
		PixelGrabber pg=new PixelGrabber(photo,0,0,photoWidth,photoHeight,photoPixels,0,photoWidth);
		try {pg.grabPixels();}
		catch(InterruptedException e){}
	}
	//============================================================================
	private void loadPhoto(String PhotoName)
	{
		  showStatus("Reading image "+PhotoName);
		  photo=getImage(getDocumentBase(),PhotoName);
		  photoWidth=photoHeight=-1;
		  // Polls every 20 ms until the photo size is known; it blocks the caller, which is init,
		  // New Game or paint on level-up.
		  while(photoWidth<0||photoHeight<0)
		  {
			 photoWidth = photo.getWidth(this);
			 photoHeight = photo.getHeight(this);
			 try {Thread.sleep(20);} catch(Exception e){}	//wait for image
		  }
		  showStatus("Photo "+PhotoName+" ("+photoWidth+"x"+photoHeight+") ready");
	}
	//============================================================================
	private static int[] parseIntList(String s)
	{
	  // Space-separated integers, e.g. "255 128 0". Callers index the result without checking its
	  // length, so a colour needs three numbers and a position or size needs two.
	  StringTokenizer st=new StringTokenizer(s,(" "));
	  int a[]=new int[st.countTokens()];
	  for(int i=0;i<a.length;i++) a[i]=Integer.parseInt(st.nextToken());
	  return a;
	}
	//============================================================================
	private static String[] parseStringList(String s)
	{
	  // Pipe-separated fields. Example for "ball": "none|5 5|255 0 0" gives the size and colour of
	  // a generated ball; any other first field is an image file name.
	  StringTokenizer st=new StringTokenizer(s,("|"));
	  String a[]=new String[st.countTokens()];
	  for(int i=0;i<a.length;i++) a[i]=st.nextToken();
	  return a;
	}
	//============================================================================
	public Dimension preferredSize()
	{
		return new Dimension(this.width, this.height);
    	}
	//============================================================================
	//게임 초기화
	private void initBoard(int photoWidth, int photoHeight)
	{
		speed=baseSpeed;
		//ball direction
		ballDx=speed;
		ballDy=-speed;
		
		//table of bricks
		brickWidth=photoWidth/cols;//width of a brick
		brickHeight=photoHeight/rows;//height of a brick
		brickCount=rows*cols;//number of bricks
		
		brickAlive=null;
		brickAlive=new int[brickCount];
		brickX=null;
		brickX=new int[brickCount];
		brickY=null;
		brickY=new int[brickCount];
		resetBricks();
		
		//set the x and y position of all bricks
		for(int j=0;j<brickCount;j++)
		{
		 	brickX[j]=(j%cols)*brickWidth;
			brickY[j]=(j/cols)*brickHeight;
		}
		photoPixels=null;
		// photoPixels is sized from the fields, not the parameters; init passes the same values.
		photoPixels=new int[this.photoWidth*this.photoHeight];//pixel array of picture
		brickImages=new Image[brickCount];
	}
	//============================================================================
	private void resetBricks()
	{
		linkShown=false;
		//number of bricks left
		bricksLeft=brickCount;
		for(int i=0;i<brickCount;i++)
			brickAlive[i]=1;
	}
	//============================================================================
	private void resetBall()
	{
		// Only the ball is reset here; bricks, score and lives are left as they are.
		ballAttached=true;
		ballY = gameY+gameHeight-ballHeight-paddleHeight;
    		ballDy=-speed;
		gameOver=false;
		paused=false;
	}
	//============================================================================
	public void update(Graphics g)
	{
	  	// Calling paint directly skips the default clear and avoids flicker; the whole frame comes
	  	// from the offscreen buffer.
	  	paint(g);
	}
	//============================================================================
	public synchronized void paint(Graphics g)
	{
	 int i,j,x,y;
	 // The offscreen buffer is created lazily with the size read in init and reused for every
	 // frame.
	 if(offGraphics==null)
	 {
	 	//create offscreen image
	   	offscreen=createImage(width,height);
		offGraphics=offscreen.getGraphics();
	}
	
	// paint both draws and advances the game. run calls it every delay ms, so the ball moves once
	// per frame; an AWT paint waits for a frame in progress. Before initialization only the
	// buffer is set up.
	if(!initialized) return;

	if(countdown>0)
	{
		//registration reminder screen
		offGraphics.setColor(Color.black);
		offGraphics.fillRect(0,0,width,height);
		offGraphics.setColor(Color.white);
		String s[]=new String[]{"\"PicBreakout\"","by","www.gamestudio.example","Click to register: "+countdown};
		int yy=height/2-30;
		for(i=0;i<4;i++)
		{
			if(i==0) offGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
			else offGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
			x=(width-offGraphics.getFontMetrics().stringWidth(s[i]))/2;
			offGraphics.drawString(s[i],x,yy);
			if(i==0) yy+=16;
			else if(i==2) { offGraphics.setColor(Color.yellow); yy+=20; }
			else yy+=13;
		}
		g.drawImage(offscreen,0,0,this);
		return;
	}
	
	// A paused game returns before drawing or moving anything, so the last frame stays on screen.
	if(paused) return;
  
	//draw background image
	if(bgImage==null||bgImage.getWidth(this)<=0||bgImage.getHeight(this)<=0)
	{
		offGraphics.setColor(background);
		offGraphics.fillRect(0,0,width,height);
	}
	else
	{
		for(j=0;j<height-1;j+=bgImage.getHeight(this))
			for(i=0;i<width-1;i+=bgImage.getWidth(this))
				offGraphics.drawImage(bgImage,i,j,this);
	}
	if(titleImage!=null)
		offGraphics.drawImage(titleImage,titleX,titleY,this);
	   
	//draw the board
	offGraphics.drawImage(gameBgImage,gameX,gameY,this);
  
	//check if ball collided with a brick and draw bricks
	boolean bSideBounce=false,bEndBounce=false;
	for(i=0;i<brickCount;i++)
	{
		if(brickAlive[i]==0) continue;	// brick was already broken!
		// Only the ball's top-left pixel is tested, with both edges inclusive, so the ball is
		// caught only when that corner enters a brick. Every live brick holding that point is
		// broken in the same frame, but the bounce flags are only ORed, so each axis reverses at
		// most once per frame.
		if(ballX>=gameX+brickX[i]&&ballX<=gameX+brickX[i]+brickWidth&&ballY>=gameY+brickY[i]&&ballY<=gameY+brickY[i]+brickHeight)
		{
			//collision detected: the nearer edge decides the bounce direction
			int ddx=ballX-gameX-brickX[i];
			if(ddx>gameX+brickX[i]+brickWidth-ballX) ddx=gameX+brickX[i]+brickWidth-ballX;
			int ddy=ballY-gameY-brickY[i];
			if(ddy>gameY+brickY[i]+brickHeight-ballY) ddy=gameY+brickY[i]+brickHeight-ballY;
			// The smaller of the two edge distances picks the bounce. Example: with a 50x30 brick
			// and the ball corner 3 px from its left edge and 8 px from its top, ddx=3 and ddy=8,
			// so the ball reverses horizontally.
			if(ddx<ddy) bSideBounce=true;
			else bEndBounce=true;
			
			brickAlive[i]=0;
			bricksLeft--;
			score++;
			if(score>maxScore) maxScore=score;
			//check if all bricks are broken
			if(bricksLeft==0)
			{
				// Level-up order: refill bricks, re-attach the ball, then load, grab and cut the
				// next photo. Past numPics the index wraps like (level-1)%numPics; with numPics=4
				// and level 6 it is 5-(5/4)*4=1, so photos[1]. All photos must share the first
				// photo's size, because photoPixels and the brick arrays are sized only once from
				// it.
				resetBricks();
				resetBall();
				//extra lives to next level
				lives++;
				//increase level
				level++;
				//increase speed
				speed++;
				//select next picture
				if(level<=numPics) loadPhoto(photos[level-1]);
				else loadPhoto(photos[(level-1)-((level-1)/numPics)*numPics]);
				grabPhotoPixels();
				createBrickImages();
			}
		}
		else
		{
			//draw the remaining bricks
			offGraphics.drawImage(brickImages[i],gameX+brickX[i],gameY+brickY[i],this);
			offGraphics.setColor(gameBackground);
			offGraphics.draw3DRect(gameX+brickX[i],gameY+brickY[i],brickWidth-1,brickHeight-1,true);
		}
	}
		
	//bounce ball from side?
	if(!ballAttached && !gameOver)
	{
		// The next x position is tested before the move, so the ball reverses before it would
		// leave gameX..gameX+gameWidth-1.
		if(bSideBounce||(ballX+ballWidth+ballDx)>(gameX+gameWidth-1)||((ballX+ballDx)<gameX))
		{
			ballDx=-ballDx;
			if(!gameOver&&bounceSound!=null)
			{
				bounceSound.stop();
				// Stopping first restarts the clip when bounces follow each other quickly.
				bounceSound.play();
			}
		}
		//increase x position of ball
		ballX += ballDx;
		
		//bounce ball from a brick or the top?
		if(bEndBounce||((ballY+ballDy)<gameY))
		{
			ballDy=-ballDy;
			if(!gameOver&&bounceSound!=null)
			{
				bounceSound.stop();
				bounceSound.play();
			}
		}
		else if((ballY+ballHeight+paddleHeight+ballDy)>(gameY+gameHeight-1))
		{
			//bounce ball from paddle?
			if(ballY<=(gameY+gameHeight-paddleHeight-ballHeight)&&ballX>=(paddleX)&& ballX <= (paddleX+paddleWidth))
			{
				// Paddle hits count only while the ball's left edge is within
				// paddleX..paddleX+paddleWidth, ends included.
				ballDy=-ballDy;
				if(!gameOver&&bounceSound!=null)
				{
					bounceSound.stop();
					bounceSound.play();
				}
			}
			else if((ballY+ballHeight+ballDy)>gameY+gameHeight-1)
			{
				//lost a ball
				if(!gameOver)
				{
					//play the lose sound
					if(loseSound!=null) { loseSound.stop(); loseSound.play(); }
					//game over?
					if(lives>1)
					{
						//not game over:
						lives--;
						resetBall();
					}
					else
					{
						if(!gameOver)
						{
							//game over:
							lives=0;
						}
						// After the last life the ball stops (ballDy=0) and is parked below the
						// board; ball and paddle are no longer drawn.
						gameOver=true;
						ballDy=0;
						ballY=gameY+gameHeight+ballHeight;
				  	}
				}
			}
		}
		ballY += ballDy;
	}
	else
	{
		//ball is attached or game is over: keep ball on paddle
		ballX = paddleX + (paddleWidth-ballWidth)/2;
	}
  
	//draw ball and paddle if game is not over
	if(!gameOver)
	{
		offGraphics.drawImage(ballImage,ballX,ballY,this);
		//draw paddle
		offGraphics.drawImage(paddleImage,paddleX,gameY+gameHeight-paddleHeight,this);
	}
  
	//draw the buttons
	offGraphics.setColor(buttonForeground);
	offGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
	for(i=0;i<2;i++)
	{
		offGraphics.setColor(buttonBackground);
		offGraphics.fillRoundRect(buttons[i].x,buttons[i].y,buttons[i].width,buttons[i].height,10,10);
		if(i==hoveredButton) offGraphics.setColor(Color.red);
		else offGraphics.setColor(buttonForeground);
		offGraphics.drawRoundRect(buttons[i].x,buttons[i].y,buttons[i].width,buttons[i].height,10,10);
	  	offGraphics.drawString(buttonLabels[i],buttons[i].x+(buttons[i].width-offGraphics.getFontMetrics().stringWidth(buttonLabels[i]))/2,buttons[i].y+buttons[i].height/2+5);
	}
  
	offGraphics.setColor(foreground);
	offGraphics.setFont(smallFont);
	String s=levelText+level+"  "+ballsText+lives+"  "+highScoreText+maxScore+"  "+scoreText+score;
	offGraphics.drawString(s,scoreX,scoreY);
	
	//draw the game over text if game is over
	if(gameOver)
	{
		offGraphics.setFont(bigFont);
		s=finishText;
		x=gameX+(gameWidth-offGraphics.getFontMetrics().stringWidth(s))/2;
		y=gameY+gameHeight/2-10;
		offGraphics.setColor(Color.blue);
		offGraphics.drawString(s,x-1,y-1);
		offGraphics.drawString(s,x-1,y+1);
		offGraphics.drawString(s,x+1,y-1);
		offGraphics.drawString(s,x+1,y+1);
		offGraphics.setColor(Color.white);
		offGraphics.drawString(s,x,y);
	}

	//draw copyright message
	if(!registered&&mouseInside)
	{
	 	offGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
		//Draw Message
		s="PicBreakout (C) gamestudio.example 2006";
		x=width-offGraphics.getFontMetrics().stringWidth(s)-4;
		offGraphics.setColor(Color.black);
		offGraphics.drawString(s,x,14);
		offGraphics.drawString(s,x,16);
		offGraphics.drawString(s,x-1,15);
		offGraphics.drawString(s,x+1,15);
		offGraphics.setColor(Color.white);
		offGraphics.drawString(s,x,15);
	}
	g.drawImage(offscreen,0,0,this);
	}
	//============================================================================
	private static String computeCode(String a,String b,int v)
	{
		int i=0,p=0,h=0;
		String ErgStr="";
		int m=b.length();
		
		String aa=a.toUpperCase();
		String bb=b.toUpperCase();
		
		// Each output character is the base-36 digit q for which (q+h+v)%36 equals the input
		// character's base-36 value, where h is the matching key character cycled over b. Example:
		// key 'P' (25), v=0, input '3' gives q=14, so the output is 'E'. Every character of a must
		// be 0-9 or A-Z, otherwise no q matches and the loop never ends.
		for(i=0;i<aa.length();i++)
		{
			char ab=bb.charAt(p);
			if (ab>='0'&&ab<='9') h=ab-'0';
			else if (ab>='A'&&ab<='Z') h=ab-'A'+10;
			char ac=aa.charAt(i);
			int r=0;
			int q=0;
			for(q=0;;q++)
			{
				char ad;
				r=(q+h+v)%36;
				if (r<10) ad=(char)('0'+r);
				else ad=(char)('A'+r-10);
				if (ac==ad) break;
			}
			if (q<10) ErgStr+=""+q;
			else ErgStr+=(char)('A'+q-10);
			p=(p+1)%m;
		}
		return(ErgStr);
	}
	//============================================================================
	private static int checksumChars(String a,int q)
	{
		int sum=0;
		int i;
		// Walks from the right end, adding 0-9 for digits and 10-35 for uppercase letters, and
		// stops after q counted characters; any other character is skipped without counting.
		// Example: "AB1" with q>=3 gives 1+11+10=22. Callers pass an uppercased string.
		for(i=a.length()-1;i>=0;i--)
		{
			if (a.charAt(i)>='A'&&a.charAt(i)<='Z'){ sum+=a.charAt(i)-'A'+10; q--; }
			else if (a.charAt(i)>='0'&&a.charAt(i)<='9'){ sum+=a.charAt(i)-'0'; q--; }
			if (q<=0) break;
		}
		return(sum);
	}
	//============================================================================
	private boolean unregisteredOpened=false;
	public boolean mouseDown(Event e,int x,int y)
	{
		// While the reminder is showing, a click opens the page and is consumed, so it does not
		// reach the game buttons.
		if(countdown>0)
		{
			//open registration page
			try
			{
				URL button = new URL(getDocumentBase(),"http://www.gamestudio.example/cgi-bin/unregistered.cgi?p=PicBreakout");
				getAppletContext().showDocument(button,"_blank");
			}
			catch(Exception ex){ex.printStackTrace();}
			unregisteredOpened=true;
			return true;
		}
		if(hoveredButton==0)//new game
		{
			speed=baseSpeed;
			ballDx=speed;
			lives=3; score=0; level=1;
			// Same sequence as in init: the photo must be loaded before its pixels are grabbed and
			// cut into bricks.
			loadPhoto(photos[0]);
			grabPhotoPixels();
			createBrickImages();
			resetBricks();
			resetBall();
		}
		else if(hoveredButton==1)//pause
			paused=!paused;
		else
		{
			//just start/continue the game by unattaching the ball
			ballAttached=false;
		}
		return true;
	}
	//============================================================================
	public boolean mouseExit(Event e,int x,int y)
	{
		mouseInside=false;
		if(!registered) showStatus("PicBreakout (C) gamestudio.example 2006");
		else showStatus("");
		return true;
	}
	//============================================================================
	public boolean mouseMove(Event e,int x,int y)
	{
		//move paddle with mouse
		if(x>gameX+gameWidth-paddleWidth) paddleX=gameX+gameWidth-paddleWidth;
		else if(x<gameX) paddleX=gameX;
		else paddleX=x;
		// The paddle was clamped above to gameX..gameX+gameWidth-paddleWidth; an attached ball
		// follows it.
		if(ballAttached)
		{
			ballX = paddleX; 
			ballY = gameY+gameHeight-ballHeight-paddleHeight;
		}
		mouseInside=true;
		if(!registered) showStatus("PicBreakout (C) gamestudio.example 2006");
		else showStatus("");
		hoveredButton=-1;
		for(int i=0;i<2;i++)
		{
			if(buttons[i].inside(x,y))
			{
				hoveredButton=i;
				break;
			}
		}
		return true;
	}
	//============================================================================
	private void waitForMedia(int nMediaId)
	{
		// Polls every 20 ms, loading the image if needed, until this ID is complete.
		while(!tracker.checkID(nMediaId,true))
		{
			try{Thread.sleep(20);}catch(Exception e){}
		}
	}
	//============================================================================
}//PicBreakout
