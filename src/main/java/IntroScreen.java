/*
 * Builds game-wide state at startup, then plays the opening sequence. init reads a saved flag,
 * parses the "/a" text resource for display strings and a mode number, loads shared images and
 * allocates the unit, cell and mission tables that other classes use. update and paint then follow
 * phase: 0 shows the logo for 60 ticks or until a key, 1 plays a sprite drop with a bounce and a
 * fading caption, 2 asks about music, and 3 sets the screen size and story text and requests
 * canvas action 7. The mode decides which phase comes first.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen implements Screen
{
    /**
     * Static, so each construction replaces the canvas that every instance uses.
     */
    public static GameCanvas canvas;
    
    static IntroScreen instance=null;
    Image spriteSheet;
    Image logo;
    /**
     * Advances from 0 to 4; nothing handles phase 4, so the screen idles there once it has
     * requested action 7.
     */
    byte phase;
    int introTicks=0;
    
    int offsetX, offsetY;

    /**
     * Each row is {srcX, srcY, width, height} of one frame in spriteSheet; row 8 is the piece that
     * bounces after arrival.
     */
    int[][] frames;
    
    public static IntroScreen getInstance(GameCanvas c)
    {
	if (instance==null) instance=new IntroScreen(c);
	return instance;
    }

    public IntroScreen(GameCanvas c)
    {
	canvas=c;
    }

    public void releaseImages()
    {
	spriteSheet=null;
	logo=null;
	frames=null;
	System.gc();
    }    

    public String readText(String fileName)
    {
	// Returns an empty string when the resource is missing or reading fails; otherwise the whole
	// stream is gathered in 1024-byte chunks and decoded as UTF-8.
	String txt = "";
	InputStream is = null;
	ByteArrayOutputStream bo = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(bo);
	byte[] data = new byte[1024];
	int len;
	try
	{
	    is = this.getClass().getResourceAsStream(fileName);
	    if( null != is) 
	    {
		while((len=is.read(data))>0) 
		{
		    dos.write(data,0,len);
		}
		data = bo.toByteArray();
		txt = new String(data, "UTF-8");
		is.close();
	    }
	    dos.close();
	    bo.close();
	    bo = null;
	    data = null;
	    is = null;
	    dos = null;
	}
	catch (Exception e)
	{
	    System.out.println("getTextByUTF Error:"+e.toString());
	}
	return txt;
    }    

    public void init()
    {
	GameCanvas.saveBuffer=new byte[3];
	GameCanvas.saveBuffer[0]=0;
	GameCanvas.saveBuffer[1]=0;
	
	GameCanvas.deviceInfo=new DeviceInfo();
	GameCanvas.deviceInfo.load();
	// Only the flag is kept; the loaded DeviceInfo is dropped right after.
	if (GameCanvas.deviceInfo.getFlag()==0) 
	{
	    GameCanvas.expUnlocked=false;
	}
	else
	{
	    GameCanvas.expUnlocked=true;
	}
	GameCanvas.deviceInfo=null;

	// read the s:, c:, p: and t: entries of the "/a" resource
	String txt=readText("/a");
	// Each entry is a two-character key followed by its value up to a CRLF, so "s:Abc\r\n" yields
	// "Abc"; every key must be present and end in CRLF or substring throws.
	int i0=0; int i1=txt.indexOf("s:",i0); int i2=txt.indexOf("\r\n",i1);
	GameCanvas.titleText  =txt.substring(i1+2,i2);

	i1=txt.indexOf("c:",i2); i2=txt.indexOf("\r\n",i1);
	GameCanvas.codeText  =txt.substring(i1+2,i2);

	i1=txt.indexOf("p:",i2); i2=txt.indexOf("\r\n",i1);
	GameCanvas.continueText=" Использовать чит?"+txt.substring(i1+2,i2)+"";
	GameCanvas.sendText="Вам необходимо отправить сообщение,"+txt.substring(i1+2,i2)+"";


	i1=txt.indexOf("t:",i1); i2=txt.indexOf("\r\n",i1);
	// Mode 0 starts at the sprite drop with no logo, mode 2 goes straight to the music prompt, and
	// any other value starts at the logo.
	mode=Integer.parseInt(txt.substring(i1+2,i2));

	offsetX=-1792;
	offsetY=160;

	MathUtil.panelCorner=GameMidlet.loadImage(MathUtil.panelCorner,"/fr1.png");
	MathUtil.panelTop=GameMidlet.loadImage(MathUtil.panelTop,"/fr2.png");
	MathUtil.arrowImage=GameMidlet.loadImage(MathUtil.arrowImage,"/arrow.png");
	MainMenu.digitSheet=GameMidlet.loadImage(MainMenu.digitSheet,"/num.png");
	MathUtil.nextArrowImage=GameMidlet.loadImage(MathUtil.nextArrowImage,"/keypress.png");
	BattleScene.healthBarImage=GameMidlet.loadImage(BattleScene.healthBarImage,"/wait.png");
	MathUtil.iconSheet=GameMidlet.loadImage(MathUtil.iconSheet,"/buttons.png");

	MenuScreen.storyAhead=new Vector();
	MenuScreen.chapterList=new Vector();
	MenuScreen.completedItems=new Vector();
	MenuScreen.storyCleared=new Vector();
	
	BattleScene.partySize=1;
	// All 30 unit slots are filled up front, while the party starts with one member.
	BattleScene.playerUnits=new Unit[30];
	for (byte i=0;i<30;i++)
	{
	    BattleScene.playerUnits[i]=new Unit();
	}


	// A 6 by 100 grid of cells, with a per-row count in cellCounts starting at 0.
	MathUtil.cells=new Cell[6][100];
	for (byte i=0;i<6;i++)
	{
	    for (byte j=0;j<100;j++)
	    {
		MathUtil.cells[i][j]=new Cell();
	    }
	}
	
	MathUtil.cellCounts=new byte[6];
	for (byte i=0;i<6;i++)
	{
	    MathUtil.cellCounts[i]=0;
	}

	step=0;
	frames=new int[][]
	{
	    {0,0,15,29}
	    ,{15,0,17,26}
	    ,{32,0,24,15}
	    ,{32,15,29,16}
	    ,{61,0,40,39}
	    ,{101,0,43,52}
	    ,{0,31,33,31}
	    ,{0,62,88,77}
	    ,{88,52,50,51}

	};

	spriteSheet=GameMidlet.loadImage(spriteSheet,"/lxs.png");
	// Phase 0 paints this logo, so it has to be loaded whenever the mode can start at phase 0.
	if (mode!=0)
	{
	    logo=GameMidlet.loadImage(logo,"/logo.png");
	}
	
	scrollX=0;
	scrollY=0;
	// The sprite stops two thirds down; on a 208-pixel canvas targetY is 138.
	targetY=canvas.getHeight()*2/3;
	frameIndex=0;
	arrived=false;
	bounceSpeed=0;
	textY=0;

	if (mode!=0)
	{
	    phase=0;
	}
	else
	{
	    phase=1;
	}
	if (mode==2)
	{
	    phase=2;
	}
	MenuScreen.missionOpen=new byte[38];
	for (byte i=0;i<38;i++) MenuScreen.missionOpen[i]=0;

	BattleScene.missionWon=0;

    }
    int targetY;
    int mode;

    int scrollX;
    int scrollY;
    
    int fadeR=0;
    int fadeG=0;
    int fadeB=0;

    boolean arrived;

    int frameIndex;
    int bounceSpeed;
    int textY;
    int step;

    public void update()
    {
	switch (phase)
	{
	case 0:
	{
	    // Shows the logo for 60 updates, unless a key skips it sooner.
	    if (introTicks<60)
	    {
		introTicks++;
	    }
	    else
	    {
		phase++;
	    }

	} break;
	case 1:
	{
	    // The sprite falls 10 pixels per tick and switches to frame 1 within 20 of the target;
	    // with targetY 138 it goes 120, then 130 (frame 1), then stops at 140.
	    if (scrollY<targetY && step==0)
	    {
		if ((scrollY+20)>=targetY)
		{
		    frameIndex=1;
		}
		scrollY+=10;
	    }
	    else
	    {
		if (arrived==false)
		{
		    step++;
		    // Steps 1 to 11 play frames 2 to 5 (step/3 adds 0 to 3), steps 12 to 14 lift the
		    // sprite with frame 6, and step 15 shows frame 7 and starts the bounce.
		    if (step<12)
		    {
			frameIndex=2+step/3;
		    }
		    else if (step<15)
		    {
			if (step==12)
			{
			    // Once at step 12 the sprite rises by frame 5's height of 52 less 20, so 32
			    // pixels.
			    scrollY-=frames[5][3];
			    scrollY+=20;
			}
			scrollY-=2;

			frameIndex=6;
		    }
		    else if (step<16)
		    {
			frameIndex=7;
			scrollY-=1;
			if (step==15)
			{
			    arrived=true;
			    textY=scrollY-10;
			    step=1;
			    bounceSpeed=10;
			}
		    }
		}
		else
		{
		    if (fadeR==0)
		    {
			step++;
			if (step<20)
			{
			    // Pairs of steps alternate the bouncing piece down and up by half a shrinking
			    // speed; at step 13 the caption fade starts and step goes back to 1.
			    if ((step/2)%2==0)
			    {
				textY+=bounceSpeed/2;
				bounceSpeed--;
			    }
			    else
			    {
				textY-=bounceSpeed/2;
				bounceSpeed--;
			    }
			    if (step==13)
			    {
				fadeR=1;
				fadeG=1;
				fadeB=1;
				step=1;
			    }
			}
		    }
		    else if (fadeR==255 && fadeG==255 && fadeB==255)
		    {
			step++;
			if (step==10) phase++;
		    }
		    else
		    {
			// Starting from 1 and adding 10 per tick, each channel reaches 251 after 25 ticks and
			// is clamped to 255 on the 26th.
			fadeR+=10;
			fadeG+=10;
			fadeB+=10;

			if (fadeR>=255) fadeR=255;
			if (fadeG>=255) fadeG=255;
			if (fadeB>=255) fadeB=255;
		    }
		}
	    }
	} break;
	case 3:
	{
	    // The canvas size is read again here and the layout recomputed before the story page
	    // opens.
	    GameCanvas.screenWidth=canvas.getWidth();
	    GameCanvas.screenHeight=canvas.getHeight();
	    GameCanvas.computeLayout();
	    // the story page tells the game's beginning, then leads to the main menu
	    canvas.pendingText="2097 год. С орбиты пришли чужие машины, и армия Земли отступает. Командир собирает последних пилотов на базе у северной гряды. Пилот Армстронг вылетает первым...";
	    canvas.pendingAction=7;
	    phase++;
	} break;
	}

    }

    public void drawClipped(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image img, int clipX, int clipY, int srcX, int srcY, int w, int h)
    {
	// Clips to the destination rectangle and draws the whole sheet shifted so (srcX, srcY) lands
	// at its corner, then restores the full-canvas clip.
	g.setClip(clipX,clipY,w,h);
	g.drawImage(img,clipX-srcX,clipY-srcY,0);
	g.setClip(0,0,canvas.getWidth(),canvas.getHeight());
    }


    public void paint(Graphics g)
    {
	switch (phase)
	{
	case 0:
	{
	    g.setColor(0xffffff);
	    g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	    g.drawImage(logo,(GameCanvas.screenWidth-logo.getWidth())/2,(GameCanvas.screenHeight-logo.getHeight())/2,0);

	} break;
	case 1:
	{
	    g.setColor(0,0,0);
	    g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
	    // The current frame is centred across the canvas with its bottom edge at scrollY.
	    drawClipped(g,spriteSheet,(canvas.getWidth()-frames[frameIndex][2])>>1,scrollY-frames[frameIndex][3],frames[frameIndex][0],frames[frameIndex][1],frames[frameIndex][2],frames[frameIndex][3]);
	    if (arrived)
	    {
		drawClipped(g,spriteSheet,(canvas.getWidth()-frames[8][2])>>1,textY-frames[8][3],frames[8][0],frames[8][1],frames[8][2],frames[8][3]);
	    }
	    // The caption appears only once fading has begun, and its grey brightens to white as the
	    // fade runs.
	    if (fadeR!=0)
	    {
		g.setColor(fadeR,fadeG,fadeB);
		String caption="Перевод Сокол";
		g.drawString(caption,(canvas.getWidth()-canvas.font.stringWidth(caption))>>1,scrollY+GameCanvas.font.getHeight()*2,0);		
	    }
	    g.setColor(0xffffff);
	} break;
	case 2:
	{
	    g.setColor(0);
	    g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
	    g.setColor(0xffffff);
	    g.drawString("Музыка?",(canvas.getWidth()-canvas.font.stringWidth("Музыка?"))/2,canvas.getHeight()/2,0);
	    g.drawString("По умолчанию",(canvas.getWidth()-canvas.font.stringWidth("По умолчанию"))/2,canvas.getHeight()-canvas.font.getHeight(),0);	    
	    GameMidlet.drawIcon(g,0,canvas.getHeight()-8,0);
	    GameMidlet.drawIcon(g,canvas.getWidth()-10,canvas.getHeight()-8,1);
	} break;
	}
    }


    public void keyPressed(int keyCode)
    {
	// A key in phase 0 only skips the logo; the music check below then sees phase 1 and does
	// nothing.
	if (phase==0) phase++;
	if (phase==2)
	{
	    switch (keyCode)
	    {
	    // Key -6 turns music on, and -7, -5 or 5 turn it off; either answer moves on to phase 3.
	    case -6:
	    {
		canvas.midlet.musicEnabled=true;
		phase++;
	    } break;
	    case -7:
	    case -5:	    
	    case GameCanvas.KEY_NUM5:
	    {
		canvas.midlet.musicEnabled=false;
		phase++;
	    } break;
	    }
	}
    }

    public void keyReleased(int keyCode)
    {
    }

}
