/*
 * Shows the intro story (screen id 7) and the congratulations page (id 8), each a picture above
 * wrapped pendingText that scrolls upward. init loads the picture and wraps the text, update moves
 * the text one pixel per tick, and paint sets scrollOffset to -1 once the last line has risen out
 * of the text area. The next update sees that -1 and requests canvas action 1. On the intro any
 * key leaves at once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StoryScreen implements Screen
{
    GameCanvas canvas;
    static StoryScreen instance=null;
    
    public static StoryScreen getInstance(GameCanvas c)
    {
	if (instance==null) instance=new StoryScreen(c);
	return instance;
    }

    public StoryScreen(GameCanvas c)
    {
	canvas=c;
    }

    public void releaseImages()
    {
	switch (canvas.screenId)
	{
	case 7:
	{
	    clearIntro();
	} break;
	case 8:
	{
	    clearCongrats();
	} break;
	}
    }    

    void clearCongrats()
    {
	congratsImage=null;
	congratsLines=null;
    }

    
    void clearIntro()
    {
	introImage=null;
	introLines=null;
    }

    Image introImage;
    Vector introLines;
    /**
     * Pixels scrolled so far; -1 marks that the text is finished.
     */
    int scrollOffset=0;
    Image congratsImage;
    Vector congratsLines;

    public void init()
    {
	switch (canvas.screenId)
	{
	case 8:
	{
	    loadCongrats();
	} break;

	case 7:
	{
	    loadIntro();
	} break;
	}
    }


    void loadCongrats()
    {
	congratsImage=canvas.midlet.loadImage(congratsImage,"/congratuation.png");
	congratsLines=GameMidlet.wrapText(canvas.pendingText,140,canvas.font);
	scrollOffset=0;
    }

    void loadIntro()
    {
	introImage=canvas.midlet.loadImage(introImage,"/gameintro.png");
	introLines=GameMidlet.wrapText(canvas.pendingText,140,canvas.font);
	scrollOffset=0;
    }
    
    public void update()
    {
	switch (canvas.screenId)
	{
	case 8:
	{
	    advance();
	} break;
	case 7:
	{
	    advance();
	} break;
	}
    }

    void onEnter()
    {
    }

    void advance()
    {
	// Counting stops at -1, so each later update keeps requesting action 1.
	if (scrollOffset!=-1)
	{
	    scrollOffset++;
	}
	else
	{
	    canvas.pendingAction=1;
	}
    }

    public void paint(Graphics g)
    {
	switch (canvas.screenId)
	{
	case 8:
	{
	    paintCongrats(g);
	} break;
	case 7:
	{
	    paintIntro(g);
	} break;
	}
    }

    void paintCongrats(Graphics g)
    {
	int color=g.getColor();
	g.setColor(0,0,0);
	g.fillRect(0,0,176,208);
	g.drawImage(congratsImage,35,30,0);
	
	g.setColor(0xFF,0xFF,0xFF);
	// The text clip is 100 pixels tall from y 90.
	g.setClip(18,90,176,100);
	// Lines start at y 190 and rise one pixel per offset, 15 pixels apart.
	int ty = 190-(scrollOffset);
	int len=congratsLines.size();
	for (int i=0;i<len;i++)
	{
	    // Lines above y 70 are only counted; with 10 lines the last one is at 190-offset+135,
	    // which passes 70 once the offset reaches 256 and triggers the finish sentinel.
	    if (ty<70)
	    {
		ty += 15;
		if (i==(len-1))
		{
		    scrollOffset = -1;
		}
	    }
	    else
	    {
		String line=(String)congratsLines.elementAt(i);
		g.drawString(line,18,ty,0);
		ty += 15;
		// No line is drawn below y 190, so at offset 0 only the first line shows.
		if (ty>190) break;
	    }
	}
	g.setClip(0,0,176,208);
	g.setColor(color);
    }
    
    void paintIntro(Graphics g)
    {
	int color=g.getColor();
	g.setColor(0,0,0);
	g.fillRect(0,0,176,208);
	g.drawImage(introImage,35,30,0);

	g.setColor(0xFF,0xFF,0xFF);
	// Same layout and finish rule as paintCongrats.
	g.setClip(18,90,176,100);
	int ty = 190-(scrollOffset);
	int len=introLines.size();
	for (int i=0;i<len;i++)
	{
	    if (ty<70)
	    {
		ty += 15;
		if (i==(len-1))
		{
		    scrollOffset = -1;
		}
	    }
	    else
	    {
		String line=(String)introLines.elementAt(i);
		g.drawString(line,18,ty,0);
		ty += 15;
		if (ty>190) break;
	    }
	}
	g.setClip(0,0,176,208);
	g.setColor(color);
    }

    public void keyPressed(int keyCode)
    {
	switch (canvas.screenId)
	{
	case 7:
	{
	    exitOnKey(keyCode);
	} break;
	case 8:
	{
	    // Here a key stops the text rather than leaving directly.
	    stopScrolling(keyCode);
	} break;
	}
    }

    /**
     * The congratulations screen only sets the sentinel here; its update then requests finish
     * through advance.
     */
    void stopScrolling(int keyCode)
    {
	scrollOffset=-1;
    }

    void exitOnKey(int keyCode)
    {
	// The intro story closes as soon as any key is pressed.
	canvas.pendingAction=1;
    }

    public void keyReleased(int keyCode)
    {
    }

}
