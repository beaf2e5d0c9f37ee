import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen drawing: map range highlight, both unit lists, then the selected player and enemy
 * drawn last so they sit on top of the others.
 */
public class BattleScene implements Screen{
  
  public static GameCanvas screen;
  
  int mapHeight;
  // width of the map in tiles
  int mapWidth;

  // tiles marked with 1 get the range highlight
  byte[][] collisionMap;

  byte shiftLeft;
  byte shiftRight;
  byte shiftUp;
  byte shiftDown;

  public static Unit[] myUnits;
    
  // enemies
  public static Unit[] enemies;

  // count of my units
  public static int myUnitCount;
    
  public static int enemyCount;

  byte tick = 0;
  byte viewMode = 0;

  Image rangeHighlight;
  Image[] playerSprites;
  Image[] enemySprites;
  Image idleImage1;
  Image idleImage2;
  Image markerImage;

  int turnCount;
  byte animTick;
  int effectFrame = 0;
  public static int frameCount;

  byte selectedPlayerId;
  byte selectedEnemyId;
  // player unit facing the selected enemy
  byte opponentPlayerId;
  byte phase;
  boolean active;
  byte targetEnemyId;
  byte targetPlayerId;

  public static int stageId;

  boolean enabled;

  // flags for the blinking markers next to raised stats
  boolean lifeUp;
  boolean defenseUp;
  boolean attackUp;
  boolean strengthUp;
  boolean hitUp;
  boolean critUp;

  byte step;
  boolean hideUnits;

  private void drawUnits(Graphics g)
  {
    // range highlight of the selected unit, blinking
    if (selectedPlayerId != -1 && frameCount % 2 == 0) {
      
        Unit unit = myUnits[selectedPlayerId];
        switch(unit.state)
        {
          case 0x03:
          case 0x08:
          {
            if(!hideUnits)
            {
              // collisionMap is indexed [x][y], so its first dimension must be at least mapWidth
              // and its second at least mapHeight. The byte loop counters limit both sizes to 127.
              for (byte mapI = 0; mapI < mapWidth; mapI++) {
              for (byte mapJ = 0; mapJ < mapHeight; mapJ++) {
              if(collisionMap[mapI][mapJ] == 1)
                drawTileImage(g, rangeHighlight, mapI, mapJ);
              }}
            }
            break;
          }
          default:
            break;
        }
    }
    
    // draw Player Units
    if(!hideUnits)
    {
      for(byte i = 0; i < myUnitCount; i++)
      {      
        // The selected unit is skipped here because it is drawn after both lists, which keeps it
        // above every other unit.
        if(i != selectedPlayerId)
        {
          Unit unit = myUnits[i];

          // Only states 0x0, 0xe and 0xb are drawn in the list. Any other state draws nothing
          // here, so a new state needs a case here or in the selected-unit switch below.
          switch(unit.state)
          {
            case 0x0:
            case 0xe:
            {
              drawUnitCell(g,unit,true);
              break;
            }
            case 0xb:
            {
              drawUnitSprite(g,unit,true);
              break;
            }
            default:
              break;
          }
        }
      }
    }
    
    if(!hideUnits)
    {
      for(byte i = 0; i < enemyCount; i++)
      {      
        if(i != selectedEnemyId)
        {
          Unit unit = enemies[i];
          switch(unit.state)
          {
            case 0x0:
            case 0xe:
            {
              drawUnitCell(g,unit,false);
              break;
            }
            case 0xb:
            {
              drawUnitSprite(g,unit,false);
              break;
            }
            default:
              break;
          }          
        }
      }
    }

    // The selected player unit is drawn after the enemy list, so its state decides which overlay
    // panel or effect covers the field.
    if(selectedPlayerId != -1)
    {
      Unit unit = myUnits[selectedPlayerId];
      
      switch(unit.state)
      {
        case 0x00:
        case 0x01:
        case 0x02:
        case 0x05:
        case 0x06:
        {
          if(!hideUnits)
            drawUnitCell(g,unit,true);

          // Passing frameCount % 2 gives the panel a value that alternates between 0 and 1 each
          // frame.
          drawTextPanel(g,frameCount % 2);
          break;
        }
        case 0x03:
        case 0x0a:
        case 0x1d:
        case 0x1e:
        {
          if(!hideUnits)
            drawUnitCell(g,unit,true);

          break;
        }
        case 0x04:
        {
          if(!hideUnits)
            drawUnitSprite2(g,unit,true);

          break;
        }
        // States 0x07 and 0x10 to 0x14 draw their effects even when hideUnits is set, because they
        // are not guarded by it.
        case 0x07:
        {
          BattleHelper.drawActionEffect(g,unit,tick);
          break;
        }
        case 0x08:
        {
          if(!hideUnits)
            drawUnitCell(g,unit,true);

          break;
        }
        case 0x09:
        {
          // targetEnemyId must be a valid enemy index whenever a player unit is in state 0x09.
          drawComparison(g,unit,enemies[targetEnemyId]);
          break;          
        }
        case 0x0b:
        {
          if(!hideUnits)
            drawUnitSprite(g,unit,true);

          break;
        }
        case 0x0c:
        {
          if(!hideUnits)
          {
            drawUnitCell(g,unit,true);
            
            // The experience panel waits until all four shift values are zero, so it is not drawn
            // while any shift is still in progress.
            if(shiftLeft == 0 && shiftUp == 0 && shiftRight == 0 && shiftDown == 0)
              drawExpPanel(g,unit);
          }
          break;
        }
        case 0x0d:
        {
          if(!hideUnits)
          {
            drawUnitCell(g,unit,true);
            drawUnitStats(g,unit);
          }
          break;
        }
        case 0x10:
        {
          BattleHelper.drawUnitEffect(g,unit,tick,true);
          break;
        }
        case 0x11:
        {
          if(BattleHelper.effectMode == 0)
          {
            BattleHelper.drawTargetEffect(g,unit,tick);
          }
          else
          {
            BattleHelper.drawAreaEffect(g,unit,tick);
          }
          break;
        }
        case 0x12:
        {
          BattleHelper.drawBuffEffect(g,unit,tick);
          break;
        }
        case 0x13:
        {
          BattleHelper.drawScreenEffect(g,tick); 
          break;
        }
        case 0x14:
        {
          BattleHelper.drawScreenFlash(g,tick); 
          break;
        }
        case 0x15:
        case 0x16:
        case 0x18:
        case 0x19:
        {
          if(!hideUnits)
            drawUnitCell(g,unit,true);
          
          break;
        }
        case 0x17:
        {
          if(!hideUnits)
          {
            drawUnitCell(g,unit,true);
            
            // The effect shows only for effectFrame 3 to 8, and drawEffect gets frames 0 to 5. For
            // example, effectFrame 5 draws frame 2. The +12 offset moves the effect from the
            // tile's top-left corner toward its middle.
            if(effectFrame >= 3 && effectFrame <= 8)
            {
              // This effect is drawn on the target player unit, so targetPlayerId must be valid in
              // state 0x17.
              int unitX = tileToScreenX(myUnits[targetPlayerId].tileX) + 12;
              int unitY = tileToScreenY(myUnits[targetPlayerId].tileY) + 12;
              
              drawEffect(g,unitX,unitY,effectFrame - 3,mod5Index(stageId));
            }
          }
          break;
        }
        case 0x1a:
        {
          if(!hideUnits)
          {
            drawUnitCell(g,unit,true);
            
            if(effectFrame >= 3 && effectFrame <= 8)
            {
              int unitX = tileToScreenX(unit.tileX) + 12;
              int unitY = tileToScreenY(unit.tileY) + 12;
              
              drawEffect(g,unitX,unitY,effectFrame - 3,2);
            }
          }
          break;
        }
        case 0x1b:
        {
          if(!hideUnits)
            drawIdleSprite(g);
          break;
        }
        case 0x1c:
        {
          if(!hideUnits)
            drawMessageBox(g);
          break;
        }
        default:
          break;
      }
    }

    // The selected enemy is drawn last of all, so its panels cover those of the selected player.
    if(selectedEnemyId != -1)
    {
      Unit unit = enemies[selectedEnemyId];

      switch(unit.state)
      {     
        case 0x0:
        case 0x1:
        case 0x03:
        case 0x0a:
        case 0x1f:
        case 0x20:
        {
          if(!hideUnits)
           drawUnitCell(g,unit,false);
          break;
        }
        case 0x02:
        {
          if(!hideUnits)
            drawUnitSprite2(g,unit,false);
          break;
        }
        case 0x09:
        {
          // Enemy panels in states 0x09, 0x0c and 0x0d show data of myUnits[opponentPlayerId], so
          // that index must be valid in those states.
          drawComparison(g,myUnits[opponentPlayerId],unit);
          break;
        }
        case 0x0b:
        {
          if(!hideUnits)
            drawUnitSprite(g,unit,false);
          break;
        }
        case 0x0c:
        {
          if(!hideUnits)
          {
            drawUnitCell(g,unit,false);
            
            if(shiftLeft == 0 && shiftUp == 0 && shiftRight == 0 && shiftDown == 0)
              drawExpPanel(g,myUnits[opponentPlayerId]);
          }
          break;
        }
        case 0x0d:
        {
          if(!hideUnits)
          {
            drawUnitCell(g,unit,false);
            drawUnitStats(g,myUnits[opponentPlayerId]);
          }
          break;
        }
        case 0x1b:
        {
          if(!hideUnits)
           drawIdleSprite(g);
          // falls through to the message box
        }
        case 0x1c:
        {
          if(!hideUnits)
            drawMessageBox(g);
          break;
        }
        case 0x1e:
        {
          BattleHelper.drawUnitEffect(g,unit,tick,false);
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Four-row stats panel centred on screen, ten letters wide. The left column starts at the panel
   * edge plus 10 and the right column at the screen centre.
   */
  private void drawUnitStats(Graphics g, Unit unit)
  {
    int panelWidth = 20 + GameCanvas.LETTER_WIDTH * 10;
    int panelHeight = 22 + GameCanvas.LETTER_HEIGHT * 4;
    
    GameMidlet.drawPanel(g,(GameCanvas.SCREEN_WIDTH - panelWidth) / 2,(GameCanvas.SCREEN_HEIGHT - panelHeight) / 2, panelWidth, panelHeight);
    
    g.setColor(0x00ffffff);
    
    g.drawString("Lvl " + unit.level, (GameCanvas.SCREEN_WIDTH - (GameCanvas.LETTER_WIDTH * 4))/2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 10 ,0);

    g.drawString("Жиз " + BattleHelper.getLife(unit), ((GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 10,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 11 + GameCanvas.LETTER_HEIGHT,0);
    g.drawString("Защ " + BattleHelper.getDefense(unit), (GameCanvas.SCREEN_WIDTH)/2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 11 + GameCanvas.LETTER_HEIGHT,0);

    g.drawString("Атк " + unit.attack, ((GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 10,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 12 + 2 * GameCanvas.LETTER_HEIGHT,0);
    g.drawString("Стр " + unit.strength, (GameCanvas.SCREEN_WIDTH)/2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 12 + 2 * GameCanvas.LETTER_HEIGHT,0);  

    g.drawString("Удр  " + BattleHelper.getHit(unit), ((GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 10,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 13 + 3 * GameCanvas.LETTER_HEIGHT,0);
    g.drawString("Крит" + BattleHelper.getCrit(unit), (GameCanvas.SCREEN_WIDTH)/2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 13 + 3 * GameCanvas.LETTER_HEIGHT,0);    
    
    // Each raised stat gets a marker after its text, drawn with frame 0 for three ticks and frame
    // 1 for the next three. For example, tick 7 gives 7 % 6 = 1, so frame 0 is drawn.
    if(lifeUp)
    {
      // The marker position is measured from unit.life, while the row shows
      // BattleHelper.getLife(unit). The marker lines up with the end of the text only when both
      // give the same number of digits.
      if((tick % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Жиз " + unit.life),  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 11 + GameCanvas.LETTER_HEIGHT,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Жиз " + unit.life),  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 11 + GameCanvas.LETTER_HEIGHT,7,9,1);
    }
    
    if(defenseUp)
    {
      if((tick % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.SCREEN_WIDTH/2) + GameCanvas.font.stringWidth("Защ " + unit.defense) + 2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 11 + GameCanvas.LETTER_HEIGHT,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.SCREEN_WIDTH/2) + GameCanvas.font.stringWidth("Защ " + unit.defense)+ 2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 11 + GameCanvas.LETTER_HEIGHT,7,9,1);
    }
    
    if(attackUp)
    {
      if((tick % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Атк " + unit.attack),  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 12 + 2 * GameCanvas.LETTER_HEIGHT,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Атк " + unit.attack),  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 12 + 2 * GameCanvas.LETTER_HEIGHT,7,9,1);
    }
    
    if(strengthUp)
    {
      if((tick % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.SCREEN_WIDTH/2) + GameCanvas.font.stringWidth("Стр " + unit.strength)+2 ,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 12 + 2 * GameCanvas.LETTER_HEIGHT,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.SCREEN_WIDTH/2) + GameCanvas.font.stringWidth("Стр " + unit.strength)+ 2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 12 + 2 * GameCanvas.LETTER_HEIGHT,7,9,1);
    }
    
    if(hitUp)
    {
      if((tick % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Удр  " + unit.hit),  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 13 + 3 * GameCanvas.LETTER_HEIGHT,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,( (GameCanvas.SCREEN_WIDTH - panelWidth) / 2) + 12 + GameCanvas.font.stringWidth("Удр  " + unit.hit),  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 13 + 3 * GameCanvas.LETTER_HEIGHT,7,9,1);
    }
    
    if(critUp)
    {
      if((tick % 6) < 3)
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.SCREEN_WIDTH/2) + GameCanvas.font.stringWidth("Крит" + unit.crit)+ 2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 13 + 3 * GameCanvas.LETTER_HEIGHT,7,9,0);
      else
        GameMidlet.drawFrame(g,markerImage,(GameCanvas.SCREEN_WIDTH/2) + GameCanvas.font.stringWidth("Крит" + unit.crit)+ 2,  ((GameCanvas.SCREEN_HEIGHT - panelHeight)/2) + 13 + 3 * GameCanvas.LETTER_HEIGHT,7,9,1);
    }
    
    // The arrow in the lower-right corner blinks on the same six-tick cycle. Its frames are 14 by
    // 21 pixels, which sets the corner offsets.
    if((tick % 6) < 3)
      GameMidlet.drawFrame(g,BattleHelper.nextArrowImage,GameCanvas.SCREEN_WIDTH - 14,GameCanvas.SCREEN_HEIGHT  - 21,14,21,0);
    else
      GameMidlet.drawFrame(g,BattleHelper.nextArrowImage,GameCanvas.SCREEN_WIDTH - 14,GameCanvas.SCREEN_HEIGHT  - 21,14,21,1);
  }

  /**
   * Full-screen overlay with a 90x90 panel that switches between two images. The image is centred
   * using idleImage1's width and idleImage2's height, so both images should be the same size.
   */
  private void drawIdleSprite(Graphics g)
  {
    int panelWidth = 90;
    int panelHeight = 90;

    BattleHelper.drawOverlay(g,tick);
    
    GameMidlet.drawPanel(g,(GameCanvas.SCREEN_WIDTH - panelWidth) / 2,(GameCanvas.SCREEN_HEIGHT - panelHeight) / 2,90,90);

    // the two images alternate faster as the animation goes on
    if(animTick < 10)
    {
      g.drawImage(idleImage1,( (GameCanvas.SCREEN_WIDTH - idleImage1.getWidth()) / 2),( (GameCanvas.SCREEN_HEIGHT- idleImage2.getHeight()) / 2),0);
      return;
    }

    if(animTick > 50)
    {
      g.drawImage(idleImage2,( (GameCanvas.SCREEN_WIDTH - idleImage1.getWidth()) / 2),( (GameCanvas.SCREEN_HEIGHT- idleImage2.getHeight()) / 2),0);
      return;
    }

    // Below 10 only idleImage1 is drawn and above 50 only idleImage2. In between, the switch
    // period gets shorter: 8 ticks before 25, 6 before 40, then 4.
    if(animTick < 25)
    {
      if((tick % 8) < 4)
        g.drawImage(idleImage1,( (GameCanvas.SCREEN_WIDTH - idleImage1.getWidth()) / 2),( (GameCanvas.SCREEN_HEIGHT- idleImage2.getHeight()) / 2),0);
      else
        g.drawImage(idleImage2,( (GameCanvas.SCREEN_WIDTH - idleImage1.getWidth()) / 2),( (GameCanvas.SCREEN_HEIGHT- idleImage2.getHeight()) / 2),0);
    }
    else
    {
      if(animTick < 40)
      {
        if((tick % 6) < 3)
          g.drawImage(idleImage1,( (GameCanvas.SCREEN_WIDTH - idleImage1.getWidth()) / 2),( (GameCanvas.SCREEN_HEIGHT- idleImage2.getHeight()) / 2),0);
        else
          g.drawImage(idleImage2,( (GameCanvas.SCREEN_WIDTH - idleImage1.getWidth()) / 2),( (GameCanvas.SCREEN_HEIGHT- idleImage2.getHeight()) / 2),0);
        
      }
      else
      {
        if((tick % 4) < 2)
          g.drawImage(idleImage1,( (GameCanvas.SCREEN_WIDTH - idleImage1.getWidth()) / 2),( (GameCanvas.SCREEN_HEIGHT- idleImage2.getHeight()) / 2),0);
        else
          g.drawImage(idleImage2,( (GameCanvas.SCREEN_WIDTH - idleImage1.getWidth()) / 2),( (GameCanvas.SCREEN_HEIGHT- idleImage2.getHeight()) / 2),0);
      }
    }
      
  }

  /**
   * flag selects the player sprite set when true and the enemy set when false. The sprite index is
   * unit.frame / 3, so frames 0 to 2 use sprite 0, and the sprite arrays must cover the highest
   * frame / 3.
   */
  private void drawUnitSprite(Graphics g, Unit unit,boolean flag)
  {
    if(flag)
    {
      if(unit.hp > 0)
      {
        g.drawImage(playerSprites[unit.frame / 3], tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),0);
        drawMarker(g,tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),unit.frame);
      }
      else
      {
        // shakes first, then plays the effect frames
        if(animTick < 16)
        {
          if(tick % 4 < 2)
          {
            g.drawImage(playerSprites[unit.frame / 3],tileToScreenX(unit.tileX) - 3,tileToScreenY(unit.tileY),0);
            drawMarker(g,tileToScreenX(unit.tileX)- 3,tileToScreenY(unit.tileY),unit.frame);
          }
          else
          {
            g.drawImage(playerSprites[unit.frame / 3],tileToScreenX(unit.tileX) + 3,tileToScreenY(unit.tileY),0);
            drawMarker(g,tileToScreenX(unit.tileX)+3,tileToScreenY(unit.tileY),unit.frame);
          }
        }
        else
        {
          g.drawImage(playerSprites[unit.frame / 3],tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),0);
          drawMarker(g,tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),unit.frame);

          // The three effects run over animTick 17 to 20, 21 to 24 and 25 to 28, each as frames 0
          // to 3. At animTick 16 the first effect gets index -1, and later windows also pass
          // negative indices before their turn, so drawEffectFrame receives values below 0.
          if(animTick < 21)
            drawEffectFrame(g,animTick - 17,tileToScreenX(unit.tileX) + 5,tileToScreenY(unit.tileY) + 4);

          if(animTick < 25)
            drawEffectFrame(g,animTick - 21,tileToScreenX(unit.tileX) + 12,tileToScreenY(unit.tileY) + 8);

          if(animTick < 29)
            drawEffectFrame(g,animTick - 25,tileToScreenX(unit.tileX) + 4,tileToScreenY(unit.tileY) + 8);
        }
      }
    }
    else
    {
      if(unit.hp > 0)
      {
        g.drawImage(enemySprites[unit.frame / 3], tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),0);
        drawMarker(g,tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),unit.frame);
      }
      else
      {
        if(animTick < 16)
        {
          if(tick % 4 < 2)
          {
            g.drawImage(enemySprites[unit.frame / 3],tileToScreenX(unit.tileX) - 3, tileToScreenY(unit.tileY),0);
            drawMarker(g,tileToScreenX(unit.tileX)- 3,tileToScreenY(unit.tileY),unit.frame);
          }
          else
          {
            g.drawImage(enemySprites[unit.frame / 3],tileToScreenX(unit.tileX) + 3, tileToScreenY(unit.tileY),0);
            drawMarker(g,tileToScreenX(unit.tileX)+3,tileToScreenY(unit.tileY),unit.frame);
          }
        }
        else
        {
          g.drawImage(enemySprites[unit.frame / 3],tileToScreenX(unit.tileX), tileToScreenY(unit.tileY),0);
          drawMarker(g,tileToScreenX(unit.tileX),tileToScreenY(unit.tileY),unit.frame);

          if(animTick < 21)
            drawEffectFrame(g,animTick - 17,tileToScreenX(unit.tileX) + 5,tileToScreenY(unit.tileY) + 4);

          if(animTick < 25)
            drawEffectFrame(g,animTick - 21,tileToScreenX(unit.tileX) + 12,tileToScreenY(unit.tileY) + 8);

          if(animTick < 29)
            drawEffectFrame(g,animTick - 25,tileToScreenX(unit.tileX) + 4,tileToScreenY(unit.tileY) + 8);
        }
      }
    }
  }
  
  /**
   * Centred experience box with a 60-pixel bar that treats 100 as full. For example, an exp of 50
   * shows half the bar.
   */
  private void drawExpPanel(Graphics g,Unit unit)
  {
    int panelWidth = 80;
    int panelHeight = GameCanvas.LETTER_HEIGHT + 40;

    // panel with the unit's experience
    GameMidlet.drawBox(g,(GameCanvas.SCREEN_WIDTH - panelWidth) / 2,(GameCanvas.SCREEN_HEIGHT - panelHeight) / 2,panelWidth,panelHeight,true);
    
    g.setColor(0x00ffffff);
    g.drawString("Опыт ", (GameCanvas.SCREEN_WIDTH - GameCanvas.LETTER_WIDTH * 2) / 2, ((GameCanvas.SCREEN_HEIGHT - panelHeight) / 2) + 10,0);

    // draw bar of experience
    BattleHelper.drawBar(g,(GameCanvas.SCREEN_WIDTH / 2) - 30, ((GameCanvas.SCREEN_HEIGHT - panelHeight) / 2) + 20 + GameCanvas.LETTER_HEIGHT,unit.exp,100,60);
  
  }

}
