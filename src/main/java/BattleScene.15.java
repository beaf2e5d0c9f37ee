import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen: draws the two facing unit sprites from layered image parts and runs the scripted
 * dialog that can pan to tiles or play an appear effect on a unit.
 */
public class BattleScene implements Screen {
   public static GameCanvas screen;
   byte[] flags;
   int mapHeight;
   int mapWidth;
   public static Unit[] playerUnits;
   public static Unit[] enemyUnits;
   public static int partySize;
   public static int enemyCount;
   byte animFrame = 0;
   boolean actionPending = false;
   byte mode = (byte)0;
   byte state2;
   Image appearImage;
   Image[] digitImages2;
   Image[] portraitImages;
   Image[] cannonImages;
   Image[] backFrames;
   Image[] images;
   int dialogIndex;
   int backBodyIndex;
   int frontTopIndex;
   int altRightIconIndex;
   int cannonSlot0;
   int altLeftIconIndex;
   int frontBackIndex;
   int backBackIndex;
   int armorSlot0;
   int armorSlot1;
   int leftGap;
   int fadeTimer;
   int blinkTimer;
   int frontBackOffsetY;
   int frontSideOffsetX;
   int frontSideOffsetY;
   int bannerX;
   int bannerY;
   int bannerWidth;
   int bannerHeight;
   int backTopOffsetX;
   int backTopOffsetY;
   int backBackOffsetX;
   int backBackOffsetY;
   int altLeftOffset;
   int backSideOffsetY;
   int backHandOffsetX;
   int backHandOffsetY;
   int altPosX;
   int altPosY;
   public static int tick2;
   boolean waitingInput;
   String dialogText;
   String message;
   String[] dialogLines;
   Image headImage;
   byte[] buffer;
   byte dialogLevel;
   byte pageCount;
   byte charCount;
   int lineStart;
   int lineEnd;
   int coinCount;
   int charPos;
   int hpMax;
   int colonPos;
   boolean dialogOpen2;
   boolean arrowFlag;
   byte enemyType;
   public static int textRed;
   public static int textGreen;
   public static int textBlue;
   byte gameMode;
   Vector messageLines;
   public static boolean debugMode;
   boolean active;
   
   private void drawFrontLayer(Graphics graphics, int x, int y) {
      int width = this.digitImages2[this.dialogIndex].getWidth();
      int height = this.digitImages2[this.dialogIndex].getHeight();
      // The back frame is drawn only when no cannon is set, so a cannon hides this layer; -1 means
      // "no image" for every slot index.
      if(this.frontBackIndex != -1 && this.cannonSlot0 == -1) {
         graphics.drawImage(this.backFrames[this.frontBackIndex], x + this.blinkTimer, y + this.frontBackOffsetY, 0);
      }

      // The cannon is drawn twice, here under the body and again after the armor, so part of it
      // covers the body and part sits below it.
      if(this.cannonSlot0 != -1) {
         graphics.drawImage(this.cannonImages[this.cannonSlot0], x + this.frontSideOffsetX, y + this.frontSideOffsetY, 0);
      }

      // The body is centered on (x, y): for a 40x30 image it is drawn from (x-20, y-15).
      graphics.drawImage(this.digitImages2[this.dialogIndex], x - width / 2, y - height / 2, 0);
      if(this.frontTopIndex != -1) {
         // Top images from index 24 up hang from a fixed line 5 pixels above center; lower indices
         // are bottom-aligned to bannerHeight, so their height sets where they start.
         if(this.frontTopIndex >= 24) {
            graphics.drawImage(this.portraitImages[this.frontTopIndex], x + this.bannerWidth + this.leftGap, y - 5 + this.fadeTimer, 0);
         } else {
            graphics.drawImage(this.portraitImages[this.frontTopIndex], x + this.bannerWidth + this.leftGap, y + this.bannerHeight + this.fadeTimer - this.portraitImages[this.frontTopIndex].getHeight(), 0);
         }
      }

      if(this.armorSlot0 != -1) {
         // The armor position depends on whether a top image is present: without one it is placed
         // by a quarter of its width and a third of its height, with one it is centered 42 pixels
         // left plus 8 down.
         if(this.frontTopIndex == -1) {
            graphics.drawImage(this.images[this.armorSlot0], x + this.bannerWidth - this.images[this.armorSlot0].getWidth() / 4, y + this.bannerHeight - this.images[this.armorSlot0].getHeight() / 3, 0);
         } else {
            graphics.drawImage(this.images[this.armorSlot0], x + this.bannerWidth - 42 - this.images[this.armorSlot0].getWidth() / 2, y + this.bannerHeight - this.images[this.armorSlot0].getHeight() / 2 + 8, 0);
         }
      }

      if(this.cannonSlot0 != -1) {
         // Cannon images from index 12 up are placed at a fixed 33 pixels left; lower ones are
         // placed so their right edge meets x.
         if(this.cannonSlot0 >= 12) {
            graphics.drawImage(this.cannonImages[this.cannonSlot0], x + -33, y + this.frontSideOffsetY, 0);
         } else {
            graphics.drawImage(this.cannonImages[this.cannonSlot0], x - this.cannonImages[this.cannonSlot0].getWidth(), y + this.frontSideOffsetY, 0);
         }
      }

   }

   // Mirrored counterpart of drawFrontLayer
   private void drawBackLayer(Graphics graphics, int x, int y) {
      int width = this.digitImages2[this.backBodyIndex].getWidth();
      int height = this.digitImages2[this.backBodyIndex].getHeight();
      if(this.backBackIndex != -1 && this.altLeftIconIndex == -1) {
         // Every call passes transform 1, the mirrored form, so x offsets are subtracted and the
         // image width is taken off to keep the right edge where the front layer's left edge would
         // be.
         drawImageTransformed(graphics, this.backFrames[this.backBackIndex], x - this.backBackOffsetX - this.backFrames[this.backBackIndex].getWidth(), y + this.backBackOffsetY, this.backFrames[this.backBackIndex].getWidth(), this.backFrames[this.backBackIndex].getHeight(), 0, 0, 1);
      }

      if(this.altLeftIconIndex != -1) {
         drawImageTransformed(graphics, this.cannonImages[this.altLeftIconIndex], x - this.altLeftOffset - this.cannonImages[this.altLeftIconIndex].getWidth(), y + this.backSideOffsetY, this.cannonImages[this.altLeftIconIndex].getWidth(), this.cannonImages[this.altLeftIconIndex].getHeight(), 0, 0, 1);
      }

      drawImageTransformed(graphics, this.digitImages2[this.backBodyIndex], x - width / 2, y - height / 2, this.digitImages2[this.backBodyIndex].getWidth(), this.digitImages2[this.backBodyIndex].getHeight(), 0, 0, 1);
      if(this.altRightIconIndex != -1) {
         if(this.altRightIconIndex >= 24) {
            drawImageTransformed(graphics, this.portraitImages[this.altRightIconIndex], x - this.backTopOffsetX - this.portraitImages[this.altRightIconIndex].getWidth() - this.altPosX, y - 5 + this.backTopOffsetY, this.portraitImages[this.altRightIconIndex].getWidth(), this.portraitImages[this.altRightIconIndex].getHeight(), 0, 0, 1);
         } else {
            drawImageTransformed(graphics, this.portraitImages[this.altRightIconIndex], x - this.backTopOffsetX - this.portraitImages[this.altRightIconIndex].getWidth() - this.altPosX, y + this.backTopOffsetY + this.altPosY - this.portraitImages[this.altRightIconIndex].getHeight(), this.portraitImages[this.altRightIconIndex].getWidth(), this.portraitImages[this.altRightIconIndex].getHeight(), 0, 0, 1);
         }
      }

      if(this.armorSlot1 != -1) {
         if(this.altRightIconIndex == -1) {
            drawImageTransformed(graphics, this.images[this.armorSlot1], x - this.altPosX - this.images[this.armorSlot1].getWidth() * 3 / 4, y + this.altPosY - this.images[this.armorSlot1].getHeight() / 3, this.images[this.armorSlot1].getWidth(), this.images[this.armorSlot1].getHeight(), 0, 0, 1);
         } else {
            drawImageTransformed(graphics, this.images[this.armorSlot1], x - this.altPosX + 35 - this.images[this.armorSlot1].getWidth() / 2, y + this.altPosY - this.images[this.armorSlot1].getHeight() / 2 + 8, this.images[this.armorSlot1].getWidth(), this.images[this.armorSlot1].getHeight(), 0, 0, 1);
         }
      }

      if(this.altLeftIconIndex != -1) {
         // The cannon test is reversed from drawFrontLayer (< 12 here, >= 12 there) to match the
         // mirrored placement.
         if(this.altLeftIconIndex < 12) {
            drawImageTransformed(graphics, this.cannonImages[this.altLeftIconIndex], x, y + this.backSideOffsetY, this.cannonImages[this.altLeftIconIndex].getWidth(), this.cannonImages[this.altLeftIconIndex].getHeight(), 0, 0, 1);
         } else {
            drawImageTransformed(graphics, this.cannonImages[this.altLeftIconIndex], x + 33 - this.cannonImages[this.altLeftIconIndex].getWidth(), y + this.backSideOffsetY, this.cannonImages[this.altLeftIconIndex].getWidth(), this.cannonImages[this.altLeftIconIndex].getHeight(), 0, 0, 1);
         }
      }

   }

   // Reads the dialog script: speaker names ("name=") and their head image ids ("img="), separated by '|'
   void loadDialog(int dialogId) {
      // The file must hold "head=", "name=" and "img=" lines with CRLF endings; a missing key
      // makes indexOf return -1 and the substring or parse calls below throw.
      this.dialogText = this.readTextFile("/dg/" + dialogId + ".txt");
      int pos = this.dialogText.indexOf("head=", 0);
      int end = this.dialogText.indexOf("\r\n", pos);
      int speakerCount = Integer.parseInt(this.dialogText.substring(pos + 5, end));
      pos = this.dialogText.indexOf("name=", pos);
      // The +2 keeps the trailing CRLF so the last entry can be cut at it.
      String names = this.dialogText.substring(pos + 5, this.dialogText.indexOf("\r\n", pos) + 2);
      int start = 0;

      // Each search after the first starts one past the previous '|' and the piece after it skips
      // that '|' with start + 1; for "A|B|C\r\n" this gives "A", "B", "C". dialogLines must
      // already have room for speakerCount entries.
      for(byte index = 0; index < speakerCount; ++index) {
         if(index == speakerCount - 1) {
            pos = names.indexOf("\r\n", start);
         } else {
            pos = names.indexOf("|", start + 1);
         }

         if(index == 0) {
            this.dialogLines[index] = names.substring(start, pos);
         } else {
            this.dialogLines[index] = names.substring(start + 1, pos);
         }

         start = pos;
      }

      pos = this.dialogText.indexOf("img=", 0);
      String headIds = this.dialogText.substring(pos + 4, this.dialogText.indexOf("\r\n", pos) + 2);
      start = 0;
      // buffer maps a speaker index, as used in a dialog line, to the number of its head image
      // file; values are cut to a byte.
      this.buffer = new byte[speakerCount];

      for(byte index = 0; index < speakerCount; ++index) {
         if(index == speakerCount - 1) {
            pos = headIds.indexOf("\r\n", start);
         } else {
            pos = headIds.indexOf("|", start + 1);
         }

         if(index == 0) {
            this.buffer[index] = (byte)Integer.parseInt(headIds.substring(start, pos));
         } else {
            this.buffer[index] = (byte)Integer.parseInt(headIds.substring(start + 1, pos));
         }

         start = pos;
      }

      // Level 0 makes the next advanceDialog call find the first script line.
      this.dialogLevel = (byte)0;
   }

   // Steps the dialog script state machine one tick
   void advanceDialog() {
      switch(this.dialogLevel) {
      case 0:
         this.lineEnd = 0;
         this.lineStart = 0;
         // Script lines start after the "img=" line, so the header is never read as dialog.
         this.lineStart = this.dialogText.indexOf("img=", this.lineStart);
         this.lineEnd = this.dialogText.indexOf("\r\n", this.lineStart + 1);
         this.dialogLevel = (byte)1;
         break;
      case 1:
         this.charPos = 0;
         this.coinCount = 0;
         // Skips the CRLF that ended the previous line.
         this.lineStart = this.lineEnd + 2;
         this.lineEnd = this.dialogText.indexOf("\r\n", this.lineStart);
         this.message = this.dialogText.substring(this.lineStart, this.lineEnd);
         this.lineStart = this.lineEnd;
         // A line ending in "end" closes the script.
         if(this.message.endsWith("end")) {
            this.dialogLevel = (byte)4;
         } else {
            this.colonPos = 0;
            this.hpMax = 0;
            this.colonPos = this.message.indexOf(":", this.hpMax);
            // The character before ':' is a marker and is always dropped from the command; "&:"
            // also sets arrowFlag.
            if(this.message.substring(this.colonPos - 1, this.colonPos + 1).endsWith("&:")) {
               this.arrowFlag = true;
            } else {
               this.arrowFlag = false;
            }

            String command = this.message.substring(this.hpMax, this.colonPos - 1);
            if(!command.endsWith("ae") && !command.endsWith("ap")) {
               // A plain number before the marker is a speaker index, giving a spoken line; "e",
               // "p" and "move" go to level 5, "ae" and "ap" to level 6.
               if(!command.equals("e") && !command.equals("p") && !command.equals("move")) {
                  this.pageCount = (byte)Integer.parseInt(this.message.substring(this.hpMax, this.colonPos - 1));
                  this.hpMax = this.colonPos;
                  this.colonPos = this.message.length();
                  this.message = this.message.substring(this.hpMax + 1, this.colonPos);
                  this.dialogLevel = (byte)2;
                  this.charCount = (byte)1;
                  this.headImage = GameMidlet.loadImage(this.headImage, "/head/" + this.buffer[this.pageCount] + ".png");
               } else {
                  this.dialogLevel = (byte)5;
               }
            } else {
               this.dialogLevel = (byte)6;
            }
         }
         break;
      case 2:
         // Level 2 grows the panel over five steps (charCount 1 to 5) before text starts.
         if(this.charCount < 5) {
            ++this.charCount;
         } else {
            this.dialogLevel = (byte)3;
            this.dialogOpen2 = true;
         }
         break;
      case 3:
         if(this.charPos == this.message.length()) {
            // Any of these key flags counts as "continue"; at the end of the message it closes the
            // page and returns to level 1.
            if(this.flags[18] > 0 || this.flags[1] > 0 || this.flags[0] > 0 || this.flags[11] > 0 || this.flags[2] > 0 || this.flags[3] > 0 || this.flags[4] > 0 || this.flags[5] > 0) {
               this.dialogOpen2 = false;
               this.resetCells();
            }
         } else if(this.charPos % (2 * GameCanvas.charsPerLine) != 0 || this.charPos == 0) {
            // One character appears every second animation frame.
            if(this.animFrame % 2 == 0) {
               ++this.charPos;
            }

            if(this.flags[18] > 0 || this.flags[1] > 0 || this.flags[0] > 0 || this.flags[11] > 0 || this.flags[2] > 0 || this.flags[3] > 0 || this.flags[4] > 0 || this.flags[5] > 0) {
               // A key jumps to the end of the current page, or to the end of the message if that
               // comes first; with charsPerLine 10 and charPos 7 it jumps to 20.
               if(this.charPos + 2 * GameCanvas.charsPerLine - this.charPos % (2 * GameCanvas.charsPerLine) < this.message.length()) {
                  this.charPos += 2 * GameCanvas.charsPerLine - this.charPos % (2 * GameCanvas.charsPerLine);
               } else {
                  this.charPos = this.message.length();
               }

               this.resetCells();
            }
         } else if(this.flags[18] > 0 || this.flags[1] > 0 || this.flags[0] > 0 || this.flags[11] > 0 || this.flags[2] > 0 || this.flags[3] > 0 || this.flags[4] > 0 || this.flags[5] > 0) {
            // coinCount marks where the shown page starts in the message, for drawDialog.
            this.coinCount = this.charPos;
            ++this.charPos;
            this.resetCells();
         }

         if(!this.dialogOpen2) {
            this.headImage = null;
            this.dialogLevel = (byte)1;
         }
         break;
      case 4:
         this.headImage = null;
         this.message = "";
         this.dialogText = "";
         // In debug mode the mission text is skipped and state2 becomes 0 instead of 4.
         if(debugMode) {
            this.state2 = (byte)0;
            break;
         }

         this.state2 = (byte)4;
         textRed = 41;
         textGreen = 52;
         textBlue = 99;
         this.message = "\u0426\u0435\u043b\u044c \u043c\u0438\u0441\u0441\u0438\u0438: \u043b\u0438\u043a\u0432\u0438\u0434\u0430\u0446\u0438\u044f \u0432\u0441\u0435\u0445 \u0432\u0440\u0430\u0433\u043e\u0432. \u041c\u0438\u0441\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430: \u0423\u0431\u0438\u0442\u044b \u0432\u0441\u0435 \u0432\u0430\u0448\u0438 \u0433\u0435\u0440\u043e\u0438.";
         this.messageLines = GameMidlet.wrapText(this.message, GameCanvas.screenWidth - 20, GameCanvas.font);
         this.actionPending = false;
         break;
      case 5: {
         // The CRLF is added so the last number can be cut at it like every other line.
         this.message += "\r\n";
         int colon = this.message.indexOf(":", 0);
         String command = this.message.substring(0, colon - 1);
         if(command.equals("move")) {
            int separator = this.message.indexOf("|", colon);
            int tileX = Integer.parseInt(this.message.substring(colon + 1, separator));
            int end = this.message.indexOf("\r\n", separator);
            int tileY = Integer.parseInt(this.message.substring(separator + 1, end));
            // A move target next to the border is ignored; only tiles from 2 to size-2 on each
            // axis are used.
            if(tileX > 1 && tileX < this.mapWidth - 1 && tileY > 1 && tileY < this.mapHeight - 1) {
               this.updateDistances((byte)tileX, (byte)tileY);
            }
         } else if(command.equals("e")) {
            int end = this.message.indexOf("\r\n", colon);
            int index = Integer.parseInt(this.message.substring(colon + 1, end));
            // Out-of-range unit indices are ignored and the script goes on.
            if(index >= 0 && index < enemyCount) {
               this.updateDistances(enemyUnits[index].col, enemyUnits[index].row);
            }
         } else if(command.equals("p")) {
            int end = this.message.indexOf("\r\n", colon);
            int index = Integer.parseInt(this.message.substring(colon + 1, end));
            if(index >= 0 && index < partySize) {
               this.updateDistances(playerUnits[index].col, playerUnits[index].row);
            }
         }

         this.dialogLevel = (byte)1;
         break;
      }
      case 6: {
         this.message += "\r\n";
         int colon = this.message.indexOf(":", 0);
         String command = this.message.substring(0, colon - 1);
         if(command.equals("ae")) {
            int end = this.message.indexOf("\r\n", colon);
            this.enemyType = (byte)Integer.parseInt(this.message.substring(colon + 1, end));
            if(this.enemyType >= 0 && this.enemyType < enemyCount) {
               this.updateDistances(enemyUnits[this.enemyType].col, enemyUnits[this.enemyType].row);
            }

            this.gameMode = (byte)0;
            this.dialogLevel = (byte)8;
            this.waitingInput = false;
         } else if(command.equals("ap")) {
            int end = this.message.indexOf("\r\n", colon);
            this.enemyType = (byte)Integer.parseInt(this.message.substring(colon + 1, end));
            // For "ap" the index is checked against 10, not partySize, and the appear effect only
            // runs on a unit in state -2; otherwise the script just goes on with waitingInput set.
            if(this.enemyType >= 0 && this.enemyType < 10) {
               if(playerUnits[this.enemyType].state == -2) {
                  this.updateDistances(playerUnits[this.enemyType].col, playerUnits[this.enemyType].row);
                  this.gameMode = (byte)0;
                  this.dialogLevel = (byte)7;
                  this.waitingInput = false;
               } else {
                  this.waitingInput = true;
                  this.dialogLevel = (byte)1;
               }
            }
         }
         break;
      }
      case 7:
         // Levels 7 and 8 step gameMode from 0 to 6 as the frame number for drawPose, then set the
         // unit's state to 0 and go back to level 1.
         if(this.gameMode < 6) {
            ++this.gameMode;
         } else {
            this.waitingInput = true;
            playerUnits[this.enemyType].state = 0;
            this.dialogLevel = (byte)1;
         }
         break;
      case 8:
         if(this.gameMode < 6) {
            ++this.gameMode;
         } else {
            this.waitingInput = true;
            enemyUnits[this.enemyType].state = 0;
            this.dialogLevel = (byte)1;
         }
      }

   }

   /**
    * Frames 0-5 show the appear image as it grows from the top and then narrows; frames outside
    * this range draw nothing.
    */
   void drawPose(Graphics graphics, int x, int y, int frame) {
      switch(frame) {
      case 0:
         drawImageTransformed(graphics, this.appearImage, x, y, 20, 15, 0, -32, 0);
         break;
      case 1:
         drawImageTransformed(graphics, this.appearImage, x, y, 20, 30, 0, -17, 0);
         break;
      case 2:
         drawImageTransformed(graphics, this.appearImage, x, y, 20, 47, 0, 0, 0);
         break;
      case 3:
         drawImageTransformed(graphics, this.appearImage, x + 2, y, 16, 47, -20, 0, 0);
         break;
      case 4:
         drawImageTransformed(graphics, this.appearImage, x + 3, y, 14, 47, -36, 0, 0);
         break;
      case 5:
         drawImageTransformed(graphics, this.appearImage, x + 7, y, 5, 46, -50, -1, 0);
      }

   }

   void drawDialog(Graphics graphics) {
      // Panel height holds two text lines plus 12 pixels of padding.
      int panelHeight = GameCanvas.fontHeight * 2 + 12;
      switch(this.dialogLevel) {
      case 2:
         // The head slides in 8 pixels per charCount step, from x -24 to 8.
         graphics.drawImage(this.headImage, -32 + this.charCount * 8, GameCanvas.screenHeight - panelHeight - 35, 0);
         GameMidlet.drawPanel(graphics, GameCanvas.screenWidth - (GameCanvas.font.stringWidth(this.dialogLines[this.pageCount]) + 4), GameCanvas.screenHeight - panelHeight - 35, GameCanvas.font.stringWidth(this.dialogLines[this.pageCount]) + 4, GameCanvas.fontHeight + 4, true);
         graphics.setColor(16777215);
         graphics.drawString(this.dialogLines[this.pageCount], GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.dialogLines[this.pageCount]) - 2, GameCanvas.screenHeight - panelHeight - 33, 0);
         // The text panel widens by a fifth of the screen per step.
         GameMidlet.drawPanel(graphics, 0, GameCanvas.screenHeight - panelHeight, GameCanvas.screenWidth / 5 * this.charCount, panelHeight, true);
         break;
      case 3:
         graphics.drawImage(this.headImage, -32 + this.charCount * 8, GameCanvas.screenHeight - panelHeight - 35, 0);
         GameMidlet.drawPanel(graphics, GameCanvas.screenWidth - (GameCanvas.font.stringWidth(this.dialogLines[this.pageCount]) + 4), GameCanvas.screenHeight - panelHeight - 35, GameCanvas.font.stringWidth(this.dialogLines[this.pageCount]) + 4, GameCanvas.fontHeight + 4, true);
         graphics.setColor(16777215);
         graphics.drawString(this.dialogLines[this.pageCount], GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.dialogLines[this.pageCount]) - 2, GameCanvas.screenHeight - panelHeight - 33, 0);
         GameMidlet.drawPanel(graphics, 0, GameCanvas.screenHeight - panelHeight, GameCanvas.screenWidth, panelHeight, true);
         // The text is split so a page is at most two lines of charsPerLine characters.
         if(this.charPos - this.coinCount <= GameCanvas.charsPerLine) {
            GameMidlet.drawText(graphics, 10, GameCanvas.screenHeight - panelHeight + 6, this.message.substring(this.coinCount, this.charPos));
         } else if(this.charPos - this.coinCount <= GameCanvas.charsPerLine * 2) {
            GameMidlet.drawText(graphics, 10, GameCanvas.screenHeight - panelHeight + 6, this.message.substring(this.coinCount, this.coinCount + GameCanvas.charsPerLine));
            GameMidlet.drawText(graphics, 10, GameCanvas.screenHeight - panelHeight + 8 + GameCanvas.fontHeight, this.message.substring(this.coinCount + GameCanvas.charsPerLine, this.charPos));
         }

         // The next arrow switches frame every three animation frames.
         if(this.animFrame % 6 < 3) {
            GameMidlet.drawFrame(graphics, Assets.nextArrowImage, GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 21, 14, 21, 0);
         } else {
            GameMidlet.drawFrame(graphics, Assets.nextArrowImage, GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 21, 14, 21, 1);
         }
         break;
      case 7:
         this.drawPose(graphics, tileToScreenX(playerUnits[this.enemyType].col) + 2, tileToScreenY(playerUnits[this.enemyType].row) - 20, this.gameMode);
         break;
      case 8:
         this.drawPose(graphics, tileToScreenX(enemyUnits[this.enemyType].col) + 2, tileToScreenY(enemyUnits[this.enemyType].row) - 20, this.gameMode);
      }

   }

   // Offset tables hold (x, y) pairs per image index; side 0 is the front layer, otherwise the back layer
   private void setTopOffset(int index, int side) {
      // index*2 must stay inside the table, so only indices 0 to 45 are valid here.
      int[] offsets = new int[]{-6, 7, 0, 0, -8, 0, -3, 0, -1, 1, -1, 0, -7, 5, 0, 0, -3, 1, -1, 0, -3, 7, -4, 10, 0, 9, -1, 1, -1, 1, -4, 5, -2, 1, -3, 2, -1, 9, -3, 6, -5, 15, -9, 6, -2, 18, -5, 3, -10, -8, -2, -4, -1, -6, -1, -9, -3, -7, -2, -11, -1, -9, -6, -12, -2, -8, -3, -7, -4, -8, -9, -10, -4, -8, -7, -9, -6, -11, -5, -8, -11, -17, -4, -8, -8, -17, -6, -11, -7, -18, -5, -11};
      if(side == 0) {
         this.leftGap = offsets[index * 2];
         this.fadeTimer = offsets[index * 2 + 1];
      } else {
         this.backTopOffsetX = offsets[index * 2];
         this.backTopOffsetY = offsets[index * 2 + 1];
      }

   }

   private void setSideOffset(int index, int side) {
      // The side, hand and back tables each cover their own range of indices; indices below it
      // leave the old offsets in place.
      if(index >= 46) {
         index -= 46;
         int[] offsets = new int[]{6, -30, 0, -34, 0, -37, 7, -34, 7, -34, 10, -32, 9, -32, 3, -30, 8, -26, 7, -35, 5, -32, 5, -31, 11, -23, 11, -28, 5, -29, 9, -31, 12, -30, 7, -34, 4, -33, 6, -31};
         if(side == 0) {
            this.frontSideOffsetX = offsets[index * 2];
            this.frontSideOffsetY = offsets[index * 2 + 1];
         } else {
            this.altLeftOffset = offsets[index * 2];
            this.backSideOffsetY = offsets[index * 2 + 1];
         }
      }

   }

   private void setHandOffset(int index, int side) {
      if(index >= 66) {
         index -= 66;
         int[] offsets = new int[]{17, -25, 17, -14, 17, -12, 18, -14, 19, -15, 17, -15, 17, -20, 11, -12, 18, -16, 17, -19, 16, -17, 12, -15, 16, -19, 15, -21, 10, -16, 15, -24, 17, -17, 16, -19, 10, -20, 17, -19, 14, -20, 16, -23, 13, -21, 12, -22, 13, -22, 13, -22, 15, -21, 14, -20, 13, -27, 16, -24, 10, -25, 13, -26};
         if(side == 0) {
            this.bannerX = offsets[index * 2];
            this.bannerY = offsets[index * 2 + 1];
         } else {
            this.backHandOffsetX = offsets[index * 2];
            this.backHandOffsetY = offsets[index * 2 + 1];
         }
      }

   }

   private void setBackOffset(int index, int side) {
      if(index >= 98) {
         index -= 98;
         int[] offsets = new int[]{-36, -32, -29, -35, -30, -40, -41, -23, -37, -52, -31, -43, -43, -16, -38, -44, -48, -31, -31, -44, -43, -38, -51, -31, -42, -36, -41, -30, -39, -36, -41, -42, -52, -41, -37, -42, -51, -45};
         if(side == 0) {
            this.blinkTimer = offsets[index * 2];
            this.frontBackOffsetY = offsets[index * 2 + 1];
         } else {
            this.backBackOffsetX = offsets[index * 2];
            this.backBackOffsetY = offsets[index * 2 + 1];
         }
      }

   }

}
