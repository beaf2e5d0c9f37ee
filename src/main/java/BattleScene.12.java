import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene
implements Screen
{

    /**
     * Shared by every instance; indexed by selectedUnit, while enemyUnits is indexed by
     * selectedEnemy.
     */
    public static Unit[] playerUnits;
    public static Unit[] enemyUnits;
    byte animFrame = 0;
	byte mode = 0;
	Image battleImage;
	Image effectImage2;
	Image[] faces, enemyImages;
	int selectedWeapon;
	byte state;
	int damage;
	byte animStep2;
	int attackTotal, altFrameCount;
	int attackSpeed, altFrameDivisor;
	int backdropIndex;
	int attackTime, altHitThreshold;
	int attackSteps, cellLimitA, cellLimitC, altExtraSteps;
	byte[] ackBuffer;
	byte[] altPathDeltas;
	byte[] attackData;
	byte[] defendData;
	byte[] bulletDataB;
	byte[] counterLocus;
	public static int tick2;
    boolean setCourseSum;
	int[] scores, colHeights;
	byte backdropType;
	byte backdropX;
	byte selectedEnemy;
	byte selectedUnit;
    
	// Scrolls the backdrop left (i == 0) or right, wrapping around
	private void scrollHorizontal(int i)
	{
		if(i == 0)
		{ 
            if(backdropType != 3 && backdropType != 4){         
                if(backdropX < 4-battleImage.getWidth()) {
                    // Wraps past the left edge by adding the image width. With a width of 100 and
                    // backdropX at -97, the result is 100 - 97 - 4 = -1. The byte cast truncates
                    // results outside -128..127.
                    backdropX = (byte)(battleImage.getWidth()+backdropX-4);
                } else {
                    backdropX = (byte)(backdropX-4);
                }
            } else {
                if(backdropX == -130) {
                    backdropX = (byte)0;
                } else {
                    backdropX = (byte)(backdropX-5);
                }
            }
		} else
		{
            if(backdropType != 3 && backdropType != 4){
                if(backdropX > battleImage.getWidth()-4) {
                    // Wraps past the right edge by subtracting (width - 4). With a width of 100
                    // and backdropX at 97, the result is 97 - 96 = 1.
                    backdropX = (byte)(backdropX-(battleImage.getWidth()-4));
                } else {
                    backdropX = (byte)(backdropX+4);
                }
            } else {
                if(backdropX == 130) {
                    backdropX = (byte)0;
                } else {
                    backdropX = (byte)(backdropX+5);
                }
            }
		}
	}

	private void initSlots()
	{
		effectImage2 = GameMidlet.loadImage(effectImage2, "/ef/ef3.png");
		// scores and colHeights must already hold at least 30 entries; -1 marks a slot as empty.
		for(byte byte0 = 0; byte0 < 30; byte0++)
		{
			scores[byte0] = -1;
			colHeights[byte0] = -1;
		}
	}

	// Reads the "toa=", "attack=", "tod=" and "defense=" entries; i selects which side's fields get filled
	private void parseAttackData(String path, int i)
	{
		String s = readTextFile(path);
		int i1 = 0, j1 = 0;
		int k1 = s.indexOf("toa=", i1);
		int j2 = s.indexOf("\r\n", k1);
        if(i == 0){
            attackSteps = Integer.parseInt(s.substring(k1+4, j2));
        } else {
            cellLimitC = Integer.parseInt(s.substring(k1+4, j2));
        }
		j1 = s.indexOf("attack=", j2);
		int i3 = s.indexOf("\r\n", j1);
		// The trailing "\r\n" stays in s1 so the last value, which has no comma after it, can
		// still be found by searching for "\r\n".
		String s1 = s.substring(j1+7, i3+2);
		int k2 = i3;
		int k3 = 0; j1 = 0;
        if(i == 0){
        	attackData = new byte[attackSteps];
        	int k7 = 0;
        	for(byte byte2 = 0; byte2 < attackSteps; byte2++)
        	{
        		// The first value starts at j1; every later one starts one character past the
        		// preceding comma, hence j1+1. From "3,-2,5\r\n" this reads 3, then -2, then 5.
        		// The list needs at least as many values as the count, or parsing fails.
        		if(s1.indexOf(",", j1+1) == -1)
        		k7 = s1.indexOf("\r\n", j1); else
        		k7 = s1.indexOf(",", j1+1);
        		if(byte2 == 0)
        		{
        			// The byte cast keeps only the low 8 bits, so values outside -128..127 wrap
        			// around.
        			attackData[byte2] = (byte)Integer.parseInt(s1.substring(j1, k7));
        		} else
        		{
        			attackData[byte2] = (byte)Integer.parseInt(s1.substring(j1+1, k7));
        		}
        		j1 = k7;
        	}

        } else {
            bulletDataB = new byte[cellLimitC];
            for(byte byte2 = 0; byte2 < cellLimitC; byte2++)
            {
                int l7 = 0;
                if(s1.indexOf(",", j1+1) == -1) {
                    l7 = s1.indexOf("\r\n", j1);
                } else {
                    l7 = s1.indexOf(",", j1+1);
                }
                if(byte2 == 0){
                    bulletDataB[byte2] = (byte)Integer.parseInt(s1.substring(j1, l7));
                } else {
                    bulletDataB[byte2] = (byte)Integer.parseInt(s1.substring(j1+1, l7));
                }
                j1 = l7;
            }

        }        
		// This search starts after the attack line, so a "tod=" inside that list is never picked
		// up.
		int l2 = s.indexOf("tod=", k2);
		int j3 = s.indexOf("\r\n", l2);
        if(i == 0){
            cellLimitA = Integer.parseInt(s.substring(l2+4, j3));
        } else {
            altExtraSteps = Integer.parseInt(s.substring(l2+4, j3));
        }
		k1 = s.indexOf("defense=", j3);
		String s2 = s.substring(k1+8, s.indexOf("\r\n", k1)+2);
        if(i == 0){
        	defendData = new byte[cellLimitA];
        	j1 = 0;
        	int k7 = 0;
        	for(byte byte3 = 0; byte3 < cellLimitA; byte3++)
        	{
        		if(s2.indexOf(",", j1+1) == -1)
        		{
        			k7 = s2.indexOf("\r\n", j1);
        		} else
        		{
        			k7 = s2.indexOf(",", j1+1);
        		}
        		if(byte3 == 0)
        		{
        			defendData[byte3] = (byte)Integer.parseInt(s2.substring(j1, k7));
        		} else
        		{
        			defendData[byte3] = (byte)Integer.parseInt(s2.substring(j1+1, k7));
        		}
        		j1 = k7;
        	}

        } else {
        	counterLocus = new byte[altExtraSteps];
        	j1 = 0;
        	int k7 = 0;
        	for(byte byte4 = 0; byte4 < altExtraSteps; byte4++)
        	{
        		if(s2.indexOf(",", j1+1) == -1)
        		k7 = s2.indexOf("\r\n", j1); else
        		k7 = s2.indexOf(",", j1+1);
        		if(byte4 == 0)
        		{
        			counterLocus[byte4] = (byte)Integer.parseInt(s2.substring(j1, k7));
        		} else
        		{
        			counterLocus[byte4] = (byte)Integer.parseInt(s2.substring(j1+1, k7));
        		}
        		j1 = k7;
        	}

        }        
	}

	// Reads the "total=", "atime=", "speed=", "locus=" and "backGround=" entries; i selects which side's fields get filled
	private void parseLocusData(String path, int i)
	{
		String s = readTextFile(path);
		int i1 = 0, j1 = 0;
		int k1 = s.indexOf("total=", i1);
		// Searching from k1+1 rather than k1 still finds the same line end, because "total=" holds
		// no line break.
		int j2 = s.indexOf("\r\n", k1+1);
        if(i == 0){
		    attackTotal = Integer.parseInt(s.substring(k1+6, j2));
        } else {
            altFrameCount = Integer.parseInt(s.substring(k1+6, j2));
        }
		k1 = s.indexOf("atime=", j2);
		j2 = s.indexOf("\r\n", k1);
        if(i == 0){
		    attackTime = Integer.parseInt(s.substring(k1+6, j2));
        } else {
            altHitThreshold = Integer.parseInt(s.substring(k1+6, j2));
        }
		k1 = s.indexOf("speed=", j2);
		int k2 = s.indexOf("\r\n", k1);
        if(i == 0){
		    attackSpeed = Integer.parseInt(s.substring(k1+6, k2));
        } else {
            altFrameDivisor = Integer.parseInt(s.substring(k1+6, k2));
        }
		k1 = s.indexOf("locus=", k2);
		int l2 = s.indexOf("\r\n", k1);
		String s1 = s.substring(k1+6, l2+2);
		int k3 = l2;
        if(i == 0){
            ackBuffer = new byte[attackTotal * 2];
            for(int i3 = 0; i3 < attackTotal * 2; i3++)
            {
            	int k7 = 0;
            	if(s1.indexOf(",", j1+1) == -1)
            	k7 = s1.indexOf("\r\n", j1); else
            	k7 = s1.indexOf(",", j1+1);
            	if(i3 == 0)
            	{
            		ackBuffer[i3] = (byte)Integer.parseInt(s1.substring(j1, k7));
            	} else
            	{
            		ackBuffer[i3] = (byte)Integer.parseInt(s1.substring(j1+1, k7));
            	}
            	j1 = k7;
            }

        } else {
            altPathDeltas = new byte[altFrameCount * 2];
            for(int i3 = 0; i3 < altFrameCount * 2; i3++)
            {
                int k7 = 0;
                if(s1.indexOf(",", j1+1) == -1){
                    k7 = s1.indexOf("\r\n", j1);
                } else {
                    k7 = s1.indexOf(",", j1+1);
                }
                if(i3 == 0)
                {
                    altPathDeltas[i3] = (byte)Integer.parseInt(s1.substring(j1, k7));
                } else
                {
                    altPathDeltas[i3] = (byte)Integer.parseInt(s1.substring(j1+1, k7));
                }
                j1 = k7;
            }

        }
		// Searching from the end of the locus line means a "backGround=" inside earlier text is
		// never matched.
		k1 = s.indexOf("backGround=", k3);
		int l3 = s.indexOf("\r\n", k1);
		backdropIndex = Integer.parseInt(s.substring(k1+11, l3));
	}


	private void drawSprite(Graphics g, Unit u, int offsetX, int offsetY, boolean isAlly)
	{
		// Each image covers three animation frames, so frame 7 draws image 2. The marker is then
		// drawn with the full frame value.
		if(isAlly)
			g.drawImage(faces[u.frame / 3], tileToScreenX(u.col) + offsetX, tileToScreenY(u.row) + offsetY, 0);
		else
			g.drawImage(enemyImages[u.frame / 3], tileToScreenX(u.col) + offsetX, tileToScreenY(u.row) + offsetY, 0);

		drawMarker(g, tileToScreenX(u.col) + offsetX, tileToScreenY(u.row) + offsetY, u.frame);
	}
	
	private void drawBattleFrame(Graphics g) {
		switch(state) {
			case 2:
				drawSprite(g, playerUnits[selectedUnit], 0, 0, true);
				// Steps 15-21 shake the target 3 pixels left and right, switching every three
				// animFrame ticks. States 2 and 6 are the two attack directions; 4 and 8 show the
				// damage number on the unit that took the hit.
				if(animStep2 >= 15 && animStep2 <= 21) {
					if(animFrame % 6 < 3) {
						drawSprite(g, enemyUnits[selectedEnemy], -3, 0, false);
					} else {
						drawSprite(g, enemyUnits[selectedEnemy], +3, 0, false);
					}
				} else {
					drawSprite(g, enemyUnits[selectedEnemy], 0, 0, false);
				}
				
				drawProjectile(g, playerUnits[selectedUnit], enemyUnits[selectedEnemy], animStep2);
				break;
			case 4:
				drawSprite(g, playerUnits[selectedUnit], 0, 0, true);
				drawSprite(g, enemyUnits[selectedEnemy], 0, 0, false);
				if(animStep2 < 10) {
					// Centres the number over a 24-pixel tile, assuming 8-pixel-wide digits: "123"
					// is offset (24 - 24) / 2 = 0. The number rises one pixel per step and
					// disappears at step 10.
					GameMidlet.drawString(g, damage + "", tileToScreenX(enemyUnits[selectedEnemy].col) + (24 - (damage + "").length() *8) / 2, tileToScreenY(enemyUnits[selectedEnemy].row) - animStep2);
				}
				break;
			case 6:
				if(animStep2 >= 15 && animStep2 <= 21) {
					if(animFrame % 6 < 3) {
						drawSprite(g, playerUnits[selectedUnit], -3, 0, true);
					} else {
						drawSprite(g, playerUnits[selectedUnit], +3, 0, true);
					}
				} else {
					drawSprite(g, playerUnits[selectedUnit], 0, 0, true);
				}
				drawSprite(g, enemyUnits[selectedEnemy], 0, 0, false);
				drawProjectile(g, enemyUnits[selectedEnemy], playerUnits[selectedUnit], animStep2);
				break;
			case 8:
					drawSprite(g, playerUnits[selectedUnit], 0, 0, true);
					drawSprite(g, enemyUnits[selectedEnemy], 0, 0, false);
					if(animStep2 < 10) {
						GameMidlet.drawString(g, damage + "", tileToScreenX(playerUnits[selectedUnit].col) + (24 - (damage + "").length() *8) / 2, tileToScreenY(playerUnits[selectedUnit].row) - animStep2);
					}
					break;
		 	default:
		 		drawSprite(g, playerUnits[selectedUnit], 0, 0, true);
		 		drawSprite(g, enemyUnits[selectedEnemy], 0, 0, false);
		}
	}
	
	private void drawProjectile(Graphics g, Unit from, Unit to, byte animStep) {
		// Coordinates are taken from tile corners, and the +12 moves the start to the centre of
		// the 24-pixel tile.
		int dx = tileToScreenX(to.col) - tileToScreenX(from.col);
		int dy = tileToScreenY(to.row) - tileToScreenY(from.row);
		int fromx = tileToScreenX(from.col) + 12;
		int fromy = tileToScreenY(from.row) + 12;
		
		g.setColor(0x00FF00);
		// Steps 10-15 move up to three shrinking balls along the line at 0, 1/3, 2/3 and the full
		// distance. Any other step draws nothing. The setColor call changes the Graphics colour
		// for whatever is drawn afterwards.
		switch(animStep) {
			case 10:
				g.fillRoundRect(fromx - 7, fromy - 7, 14, 14, 14, 14);
				break;
			case 11:
				g.fillRoundRect(fromx - 6, fromy - 6, 12, 12, 12, 12);
				g.fillRoundRect(fromx+dx/3 - 7, fromy+dy/3 - 7, 14, 14, 14, 14);
				break;
			case 12:
				g.fillRoundRect(fromx - 5, fromy - 5, 10, 10, 10, 10);
				g.fillRoundRect(fromx+dx/3 - 6, fromy+dy/3 - 6, 12, 12, 12, 12);
				g.fillRoundRect(fromx+dx*2/3 - 7, fromy+2*dy/3 - 7, 14, 14, 14, 14);
				break;
			case 13:
				g.fillRoundRect(fromx+dx/3 - 5, fromy+dy/3 - 5, 10, 10, 10, 10);
				g.fillRoundRect(fromx+dx*2/3 - 6, fromy+2*dy/3 - 6, 12, 12, 12, 12);
				g.fillRoundRect(fromx+dx - 7, fromy+dy - 7, 14, 14, 14, 14);
				break;
			case 14:
				g.fillRoundRect(fromx+2*dx/3 - 5, fromy+2*dy/3 - 5, 10, 10, 10, 10);
				g.fillRoundRect(fromx+dx - 6, fromy+dy - 3, 12, 12, 12, 12);
				break;
			case 15:
				g.fillRoundRect(fromx+dx - 5, fromy+dy - 2, 10, 10, 10, 10);
				break;
		}
	}

}
