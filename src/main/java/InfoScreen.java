/*
 * Runs three screens from one shared instance: a scrollable text page (screen id 5), a loading bar
 * with a random portrait and stat bars (id 2), and a ten-row table of party names and ratings (id
 * 3). init, paint, keyPressed and releaseImages all branch on canvas.screenId, so init must run
 * after the id is set and releaseImages before it changes. Confirm keys only set
 * canvas.pendingAction to 1 and leave the switch itself to the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InfoScreen implements Screen
{
    GameCanvas canvas;
    /**
     * Created on the first getInstance call with that call's canvas; later calls return it and
     * ignore their argument.
     */
    static InfoScreen instance=null;
    
    public static InfoScreen getInstance(GameCanvas c)
    {
	if (instance==null) instance=new InfoScreen(c);
	return instance;
    }
    
    /**
     * Only the data of the current screen id is released, so releaseImages must run before
     * screenId changes.
     */
    public void releaseImages()
    {
	// Screen id 2 has no case here; its portrait is dropped by paintProgress once loading reaches
	// 100.
	switch (canvas.screenId)
	{
	case 3:
	{
	    clearScores();
	} break;
	case 5:
	{
	    clearText();
	} break;
	}
    }

    public InfoScreen(GameCanvas c)
    {
	canvas=c;
    }

    String[] names;
    int[] scores;
    DeviceInfo highScoreTable;

    void clearText()
    {
	// Also empties the canvas's shared pendingText, not just the wrapped copy held here.
	lines=null;
	canvas.pendingText="";
    }
    
    void clearScores()
    {
	names=null;
	scores=null;
	highScoreTable=null;
    }

    public void init()
    {
	// Screen id 2 only picks its portrait while canvas.loadProgress is 0; ids 3 and 5 rebuild
	// their data on every call.
	switch (canvas.screenId)
	{
	case 5:
	{
	    wrapText();
	} break;

	case 2:
	{
	    loadPortrait();
	} break;
	case 3:
	{
	    prepare();
	} break;
	}
    }

    Vector lines;

    int scrollIndex=0;

    void wrapText()
    {
	// Splits pendingText into lines at most 140 pixels wide in the canvas font; scrolling restarts
	// at the first line.
	lines=GameMidlet.wrapText(canvas.pendingText,140,canvas.font);
	scrollIndex=0;
    }

    Image portrait;
    int portraitId;

    void loadPortrait()
    {
	// The increment to 1 makes this a one-time pick per load, so later init calls during loading
	// keep the same portrait.
	if (canvas.loadProgress==0)
	{
	    canvas.loadProgress++;
	    // The id is three times the random draw minus one, so a draw of 4 gives image
	    // "/ro/11.png", and the same id later feeds the name and stat lookups.
	    portraitId=(GameMidlet.randomInt(1,55,0)*3)-1;
	    portrait=null;
	    portrait=GameMidlet.loadImage(portrait,"/ro/"+portraitId+".png");
	}
    }

    // ten rows: the party's names and ratings, then empty rows
    void prepare()
    {
	names=new String[10];
	scores=new int[10];
	for (int i=0;i<10;i++)
	{
	    // Rows at or beyond partySize get an empty name and 0, and a party larger than 10 shows
	    // only its first ten units.
	    names[i]=i<BattleScene.partySize ? BattleScene.playerUnits[i].name : "";
	    scores[i]=i<BattleScene.partySize ? BattleScene.playerUnits[i].rating : 0;
	}
    }

    public void update()
    {
    }

    public void paint(Graphics g)
    {
	switch (canvas.screenId)
	{
	case 5:
	{
	    paintKeySetup(g);
	} break;
	case 2:
	{
	    paintProgress(g);
	} break;
	case 3:
	{
	    paintScores(g);
	} break;

	}
    }

    void paintKeySetup(Graphics g)
    {
	// The caller's colour is restored before the bottom panel is drawn.
	int color=g.getColor();
	g.setColor(255,255,255);
	g.fillRect(0,0,176,208);
	g.setColor(0,0,0);
	g.drawRect(10,10,156,170);
	g.drawRect(12,12,152,166);
	if (lines!=null)
	{
	    g.setColor(0);
	    int ty=20;
	    for (int i=0;i<10;i++)
	    {
		if ((scrollIndex+i)<lines.size())
		{
		    String line=(String)lines.elementAt(scrollIndex+i);
		    g.drawString(line,18,ty,0);
		    ty+=15;
		}
	    }
	}
	g.setColor(color);
	GameMidlet.drawRoundPanel(g,0,185,40,20,0x944242,0xFFAB2D);
	GameMidlet.drawShadowText(g,"Определите",0x33CC,10,190);
    }

    void paintScores(Graphics g)
    {
	g.getColor();
	g.setColor(0,0,0);
	// Fills the real screen size, while paintKeySetup uses a fixed 176 by 208 area.
	g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	g.setColor(0xFFCC00);
	int ty=10;
	for (int i=0;i<10;i++)
	{
	    GameMidlet.drawShadowText(g,""+(i+1)+" .",0xFFCC00,5,ty);
	    // Reads the arrays filled by prepare, so init must have run for screen id 3 first.
	    GameMidlet.drawShadowText(g,names[i],0xFFCC00,30,ty);
	    GameMidlet.drawShadowText(g,String.valueOf(scores[i]),0xFFCC00,110,ty);
	    ty+=18;
	}
	GameMidlet.drawRoundPanel(g,0,185,40,20,0x944242,0xFFAB2D);
	GameMidlet.drawShadowText(g,"Определите",0x33CC,10,190);
    }

    void paintProgress(Graphics g)
    {
	// The panel is 10 pixels narrower than the screen and centred; on a 176-wide screen the track
	// is 146 pixels from x 15, and loadProgress 50 fills 146*50/100 = 73 pixels.
	int fixedWidth = GameCanvas.screenWidth - 10;
	int fixedHeight = 25;
	g.setColor(0x000000);
	g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	GameMidlet.drawPanel(g,(GameCanvas.screenWidth - fixedWidth)/2, GameCanvas.screenHeight/4, fixedWidth, fixedHeight, true);
	
	g.setColor(0x333333);
	g.fillRect(((GameCanvas.screenWidth - fixedWidth)/2 + 10), GameCanvas.screenHeight/4 + 10, fixedWidth - 20, 5);
	
	     // draw progress fill in yellow.
	g.setColor(0xFFFF00);
	g.fillRect(((GameCanvas.screenWidth - fixedWidth)/2 + 10), GameCanvas.screenHeight/4 + 10, (fixedWidth - 20)* canvas.loadProgress/100, 5);
	if (portrait!=null)
	{
	    GameMidlet.drawPanel(g,0+10,GameCanvas.screenHeight/4+40,70,70,false);
	    // Centres the portrait inside the 70 by 70 panel at x 10.
	    int px=10+(70-portrait.getWidth())/2;
	    int py=GameCanvas.screenHeight/4+40+(70-portrait.getHeight())/2;
	    g.drawImage(portrait,px,py,0);

	    g.setColor(0xFF);
	    g.drawString(MathUtil.getName(portraitId),0+80,GameCanvas.screenHeight/4+40,0);
	    g.setColor(0xFF0000);
	    // Each stat row sits one lineHeight+1 lower, its bar starts two character widths right of
	    // the label, and the bar length is half the computed stat.
	    g.fillRect((0+80+2)+GameCanvas.charWidth*2,(GameCanvas.screenHeight/4+40+2)+(GameCanvas.lineHeight+1),BattleScene.calcDefense(portraitId)/2,5);
	    g.setColor(0xFFFFFF);
	    g.drawString("Стр",0+80,GameCanvas.screenHeight/4+40+(GameCanvas.lineHeight+1),0);
	    g.drawRect((0+80+2)+GameCanvas.charWidth*2,(GameCanvas.screenHeight/4+40+2)+(GameCanvas.lineHeight+1),BattleScene.calcDefense(portraitId)/2,5);
	    g.setColor(0x00FF00);
	    g.fillRect((0+80+2)+GameCanvas.charWidth*2,(GameCanvas.screenHeight/4+40+2)+2*(GameCanvas.lineHeight+1),BattleScene.calcDefense(portraitId)/2,5);
	    g.setColor(0xFFFFFF);
	    g.drawString("Атк",0+80,GameCanvas.screenHeight/4+40+2*(GameCanvas.lineHeight+1),0);
	    g.drawRect((0+80+2)+GameCanvas.charWidth*2,(GameCanvas.screenHeight/4+40+2)+2*(GameCanvas.lineHeight+1),BattleScene.calcDefense(portraitId)/2,5);
	    g.setColor(0xFF);
	    g.fillRect((0+80+2)+GameCanvas.charWidth*2,(GameCanvas.screenHeight/4+40+2)+3*(GameCanvas.lineHeight+1),BattleScene.calcAgility(portraitId)/2,5);
	    g.setColor(0xFFFFFF);
	    g.drawString("Защ",0+80,GameCanvas.screenHeight/4+40+3*(GameCanvas.lineHeight+1),0);
	    g.drawRect((0+80+2)+GameCanvas.charWidth*2,(GameCanvas.screenHeight/4+40+2)+3*(GameCanvas.lineHeight+1),BattleScene.calcAgility(portraitId)/2,5);
	    g.setColor(0x00FFFF);
	    g.fillRect((0+80+2)+GameCanvas.charWidth*2,(GameCanvas.screenHeight/4+40+2)+4*(GameCanvas.lineHeight+1),BattleScene.calcShooting(portraitId)/2,5);
	    g.setColor(0xFFFFFF);
	    g.drawString("Удр",0+80,GameCanvas.screenHeight/4+40+4*(GameCanvas.lineHeight+1),0);
	    g.drawRect((0+80+2)+GameCanvas.charWidth*2,(GameCanvas.screenHeight/4+40+2)+4*(GameCanvas.lineHeight+1),BattleScene.calcShooting(portraitId)/2,5);

	}
	// Once loading is complete the portrait is dropped, so later frames skip the portrait block.
	if (canvas.loadProgress==100)
	{
	    if (portrait!=null)
	    {
		portrait=null;
	    }
	}
    }

    public void keyPressed(int keyCode)
    {
	// Screen id 2 takes no keys here.
	switch (canvas.screenId)
	{
	case 3:
	{
	    backKey(keyCode);
	} break;
	case 5:
	{
	    scrollKeys(keyCode);
	} break;
	}
    }

    void scrollKeys(int keyCode)
    {
	switch (keyCode)
	{
	// Keys -1 and -2 move one line with wrap-around; with 12 lines, stepping back from index 0
	// lands on 11.
	case -1:
	{
	    if (lines!=null)
	    {
		scrollIndex--;
		if (scrollIndex<0) scrollIndex=lines.size()-1;
	    }
	} break;
	case -2:
	{
	    if (lines!=null)
	    {
		scrollIndex++;
		if (scrollIndex>=lines.size()) scrollIndex=0;
	    }
	} break;
	// Keys -6, -5 and 5 all confirm by requesting canvas action 1.
	case -6:
	case -5:
	case GameCanvas.KEY_NUM5:
	{
	    canvas.pendingAction=1;
	} break;
	}
    }

    void backKey(int keyCode)
    {
	switch (keyCode)
	{
	case -6:
	case -5:
	case GameCanvas.KEY_NUM5:
	{
	    canvas.pendingAction=1;
	} break;
	}
    }

    public void keyReleased(int keyCode)
    {
    }

}
