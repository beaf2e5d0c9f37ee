import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene implements Screen {
   public static GameCanvas screen;
   byte[] flags;
   public static Unit[] playerUnits;
   public static Unit[] enemyUnits;
   public static int partySize;
   public static int enemyCount;
   byte mode = 0;
   Image bgImage2;
   Image[] images;
   int bannerWidth;
   int bannerHeight;
   int altPosX;
   int altPosY;
   Vector commands;
   byte[] defendData;
   public static int tick2;
   boolean waitingInput;
   String message;
   int coinCount;
   Vector messageLines;
   boolean hasMessage;
   boolean active;
   private byte delay;
   private boolean awaitingResult;
   private boolean dialogOpen;
   private boolean dirty;
   byte activeUnit;
   boolean breakthrough;

   // Looks up an (x, y) offset pair; target 0 fills the banner pair, anything else the alternate pair.
   private void loadOffset(int index, int target) {
      if(index >= 0) {
         // Offsets are stored as flat (x, y) pairs, so entry n occupies elements 2n and 2n+1;
         // index 3 reads 17 and -3. No upper bound is checked, so an index past the last pair
         // throws ArrayIndexOutOfBoundsException. A negative index leaves all four fields
         // unchanged.
         int[] offsets = new int[]{20, 6, 20, 0, 28, 10, 17, -3, 21, 0, 26, -1, 18, 3, 22, -2, 27, 7, 19, -4, 22, -4, 25, 1, 19, -1, 22, 6, 25, 0, 14, 2, 19, -3, 21, -3, 18, -6, 21, -6, 27, 2, 20, 3, 22, -2, 26, -4, 20, -4, 23, 5, 27, -1, 19, 3, 22, -2, 26, -1, 20, -3, 22, -1, 27, -1, 20, -2, 19, -1, 24, -2, 17, 3, 22, 8, 27, 5, 19, -4, 21, -4, 27, -1, 19, -1, 22, 2, 22, 4, 20, 2, 22, -2, 25, -11, 21, -2, 22, -5, 27, 5, 20, 1, 23, -1, 25, -3, 20, 5, 23, 4, 28, 7, 20, -4, 23, -6, 26, -1, 20, 3, 23, 4, 28, -1, 21, -2, 19, -3, 25, 14, 19, -1, 22, -4, 25, 8, 17, 3, 21, 5, 26, -1, 20, -2, 21, -1, 27, 2, 20, -1, 22, -3, 26, 0, 21, 3, 22, 2, 26, -1, 20, -1, 21, -1, 26, -2, 20, -1, 23, -1, 26, -7, 20, -1, 22, 1, 27, -2, 20, -1, 23, -1, 28, -1, 21, -1, 23, -1, 27, -1, 21, -2, 23, -4, 27, 3, 21, -1, 22, -1, 27, 2, 19, -2, 22, -4, 28, -4, 20, -1, 22, -4, 25, 7, 21, -2, 23, -2, 28, -2, 20, -3, 21, -2, 26, -3, 21, -2, 22, -4, 27, -4, 21, -2, 23, -2, 28, -3, 21, -2, 22, 2, 27, -7, 21, -6, 22, -6, 28, -10, 19, -2, 22, -8, 26, -10, 20, -4, 22, -7, 28, -8, 21, -7, 23, -6, 27, 3, 19, 1, 23, -2, 27, -3, 20, -4, 22, -3, 26, -5, 20, -6, 22, -6, 26, -2, 19, -4, 22, -6, 26, -2, 21, -4, 22, -6, 25, -3, 19, 1, 21, 1, 26, 2, 20, -3, 22, -5, 27, -2, 21, -2, 22, -7, 27, -5, 20, -6, 22, -5, 26, -6, 21, -3, 22, -5, 27, -6};
         if(target == 0) {
            this.bannerWidth = offsets[index * 2];
            this.bannerHeight = offsets[index * 2 + 1];
         } else {
            this.altPosX = offsets[index * 2];
            this.altPosY = offsets[index * 2 + 1];
         }
      }

   }

   // Appends five command entries for the given entry id; -1 and 0..23 use the default set.
   private void fillEntries(int entry) {
      int value = 0;
      if(entry != -1) {
         // Pairs of (kind, id) for entries 24 to 65, read at (entry - 24) * 2. Entry 25 reads kind
         // 0 and id 8. Entries above 65 fall through both branches and append nothing, so callers
         // reading five elements must not pass them.
         int[] table = new int[]{0, 7, 1, 0, 0, 8, 1, 1, 0, 11, 2, 34, 0, 18, 1, 2, 0, 21, 1, 4, 0, 14, 0, 27, 0, 15, 2, 35, 0, 20, 1, 3, 2, 37, 2, 38, 0, 29, 1, 5, 0, 26, 2, 39, 0, 6, 2, 35, 1, 2, 2, 34, 0, 25, 2, 36, 0, 10, 2, 37, 0, 16, 1, 38, 0, 17, 0, 29, 0, 28, 1, 3, 1, 5, 0, 27, 0, 26, 2, 39, 0, 25, 1, 39};
         if(entry >= 0 && entry <= 23) {
            value = GameMidlet.randomBetween(0, 1, 0);
            this.commands.addElement("" + value);
            this.commands.addElement("4");
            this.commands.addElement("-1");
            this.commands.addElement("-1");
            this.commands.addElement("" + value);
         } else if(entry >= 24 && entry <= 65) {
            // The kind picks the range of the first and last values: kind 0 gives 5 to 10, kind 1
            // gives 11 to 14, kind 2 gives 2 to 4. Any other kind keeps the raw kind as the value.
            value = table[(entry - 24) * 2];
            switch(value) {
            case 0:
               value = GameMidlet.randomBetween(5, 10, 0);
               break;
            case 1:
               value = GameMidlet.randomBetween(11, 14, 0);
               break;
            case 2:
               value = GameMidlet.randomBetween(2, 4, 0);
            }

            this.commands.addElement("" + value);
            // A rolled value of 4 forces the second entry to "3" instead of the kind. Only kind 2
            // can roll 4.
            if(value == 4) {
               this.commands.addElement("3");
            } else {
               this.commands.addElement("" + table[(entry - 24) * 2]);
            }

            this.commands.addElement("" + table[(entry - 24) * 2 + 1]);
            // Ids 0 to 5 and 34 to 39 map to the fixed entry "40". Every other id maps onto 30 to
            // 33 by (id - 6) % 4 + 30, so id 18 gives 30 and id 21 gives 33.
            if(table[(entry - 24) * 2 + 1] >= 0 && table[(entry - 24) * 2 + 1] <= 5 || table[(entry - 24) * 2 + 1] >= 34 && table[(entry - 24) * 2 + 1] <= 39) {
               this.commands.addElement("40");
            } else {
               this.commands.addElement("" + ((table[(entry - 24) * 2 + 1] - 6) % 4 + 30));
            }

            this.commands.addElement("" + value);
         }
      } else {
         // The -1 entry produces the same five-entry default set as ids 0 to 23.
         value = GameMidlet.randomBetween(0, 1, 0);
         this.commands.addElement("" + value);
         this.commands.addElement("4");
         this.commands.addElement("-1");
         this.commands.addElement("-1");
         this.commands.addElement("" + value);
      }

   }

   private void drawStatsMenu(Graphics g) {
      GameMidlet.fillBackground(g, 0, 0, screen.width, screen.height, false);
      // Centres the four option rows vertically. Each row is lineHeight tall and is separated by a
      // 1-pixel gap, which adds the extra 5.
      int top = (screen.height - (screen.lineHeight * 4 + 5)) / 2;
      g.setColor(16777215);
      g.drawString("Деньги ", 2, 2, 0);
      GameMidlet.drawText(g, "" + screen.money, 2 + screen.charWidth * 2, 4);
      // The field delay is the highlighted option index from 0 to 3 here. The selected row is
      // drawn in white and the others in black.
      if(this.delay == 0) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.drawString("2х опыт ", (screen.width - screen.charWidth * 4) / 2, top, 0);
      if(this.delay == 1) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.drawString("Обменные деньги ", (screen.width - screen.charWidth * 4) / 2, top + 1 + screen.lineHeight, 0);
      if(this.delay == 2) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.drawString("1 Жизнь ", (screen.width - screen.charWidth * 6) / 2, top + 2 + screen.lineHeight * 2, 0);
      if(this.delay == 3) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.drawString("Полные Жизни ", (screen.width - screen.charWidth * 9) / 2, top + 3 + screen.lineHeight * 3, 0);
      GameMidlet.drawSoftKey(g, 0, screen.height - 8, 0);
      GameMidlet.drawSoftKey(g, screen.width - 10, screen.height - 8, 1);
   }

   private void handleInput() {
      // Moving up wraps from 0 to 3, and moving down wraps from 3 back to 0, so the cursor always
      // stays within the four drawn rows. resetCells follows each handled key so the same press is
      // not applied twice.
      if(this.flags[2] > 0 || this.flags[8] > 0) {
         if(this.delay == 0) {
            this.delay = 3;
         } else {
            --this.delay;
         }

         this.resetCells();
      }

      if(this.flags[3] > 0 || this.flags[14] > 0) {
         if(this.delay == 3) {
            this.delay = 0;
         } else {
            ++this.delay;
         }

         this.resetCells();
      }

      if(this.flags[0] > 0 || this.flags[18] > 0 || this.flags[11] > 0) {
         switch(this.delay) {
         case 0:
            // When double experience is already unlocked, only a notice is shown and no
            // confirmation round starts.
            if(screen.expUnlocked) {
               this.message = "2х опыт открыт";
               this.messageLines = GameMidlet.wrapText(this.message, screen.width - 20, screen.font);
               this.hasMessage = true;
            } else {
               this.message = "Постоянный 2х опыт " + screen.amount;
               // Setting state -1 makes updateState wrap the prompt on its next call.
               // awaitingResult marks that a confirmation sequence is in progress.
               MathUtil.state = -1;
               this.awaitingResult = true;
            }
            break;
         case 1:
            this.message = "Получено" + screen.moneyGain + "Деньги, " + screen.amount;
            MathUtil.state = -1;
            this.awaitingResult = true;
            break;
         case 2:
            this.message = "У всех врагов 1 жизнь." + screen.amount;
            MathUtil.state = -1;
            this.awaitingResult = true;
            break;
         case 3:
            this.message = "Жизни " + screen.amount;
            MathUtil.state = -1;
            this.awaitingResult = true;
         }

         this.resetCells();
      }

      if(this.flags[1] > 0) {
         this.dialogOpen = false;
         this.resetCells();
      }

   }

   private void updateState() {
      String text;
      // State flow: -1 wraps the prompt, 0 waits for confirm or cancel, 1 rolls success, 2 applies
      // the chosen effect, 3 grants a bonus item and returns to -1. A failed roll skips 2 and 3
      // and goes straight back to -1.
      switch(MathUtil.state) {
      case -1:
         screen.dialogLines = GameMidlet.wrapText(this.message, screen.width - 30, screen.font);
         MathUtil.state = 0;
         break;
      case 0:
         if(this.flags[1] > 0) {
            // Cancelling clears the result and the in-progress flag but leaves the state at 0.
            this.dirty = false;
            this.awaitingResult = false;
            this.resetCells();
         }

         if(this.flags[0] > 0 || this.flags[18] > 0 || this.flags[11] > 0) {
            MathUtil.state = 1;
            this.resetCells();
         }
         break;
      case 1:
         this.dirty = false;
         this.dirty = MathUtil.rollSuccess(screen.playerRating, screen.enemyRating);
         if(this.dirty) {
            this.message = "Успешно ";
         } else {
            this.message = "Failed";
         }

         this.hasMessage = true;
         this.messageLines = GameMidlet.wrapText(this.message, screen.width - 20, screen.font);
         if(this.dirty) {
            MathUtil.state = 2;
         } else {
            this.awaitingResult = false;
            MathUtil.state = -1;
         }
         break;
      case 2:
         // Cases 4 and 5 cannot be chosen from the four-row menu and are reached only when delay
         // is set elsewhere. They act on playerUnits[activeUnit], which must index a filled slot.
         switch(this.delay) {
         case 0:
            screen.expUnlocked = true;
            screen.deviceInfo = new DeviceInfo();
            screen.deviceInfo.apply();
            screen.deviceInfo = null;
            this.message = "2х опыт";
            break;
         case 1:
            screen.money += screen.moneyGain;
            this.message = "Деньги + " + screen.moneyGain;
            break;
         case 2:
            for(byte index = 0; index < enemyCount; ++index) {
               enemyUnits[index].hp = 1;
            }

            this.message = "Жизни 1";
            break;
         case 3:
            for(byte index = 0; index < partySize; ++index) {
               // Only units whose classId is 0 or 14 are restored. MP is set to a flat 100 rather
               // than derived from the unit.
               if(playerUnits[index].classId == 0 || playerUnits[index].classId == 14) {
                  playerUnits[index].hp = MathUtil.calcRevivedHp(playerUnits[index]);
                  playerUnits[index].mp = 100;
               }
            }

            this.message = "Жизни полные.";
            break;
         case 4:
            playerUnits[this.activeUnit].hp = MathUtil.calcRevivedHp(playerUnits[this.activeUnit]);
            playerUnits[this.activeUnit].mp = 100;
            this.message = playerUnits[this.activeUnit].name + " Воскрешение";
            break;
         case 5:
            this.breakthrough = true;
            playerUnits[this.activeUnit].level = 1;
            this.message = playerUnits[this.activeUnit].name + "Прорыв Lvl";
         }

         this.hasMessage = true;
         this.messageLines = GameMidlet.wrapText(this.message, screen.width - 20, screen.font);
         MathUtil.state = 3;
         break;
      case 3:
         // Random bonus item: the roll picks the stock category, then an item id within its range.
         int roll = GameMidlet.randomBetween(0, 100, 0);
         if(roll < 16) {
            int itemId = GameMidlet.randomBetween(0, 12, 0);
            // Each category draws its item id from its own range, such as 24 to 34 for stock 1. A
            // full stock gives a message instead of the item, and the roll is not retried.
            if(MathUtil.tryAddToStock(0, itemId)) {
               text = "Удачи вам для получения оружия " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, screen.width - 20, screen.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", screen.width - 20, screen.font);
            }
         } else if(roll < 32) {
            int itemId = GameMidlet.randomBetween(24, 34, 0);
            if(MathUtil.tryAddToStock(1, itemId)) {
               text = "Удачи вам для получения оружия " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, screen.width - 20, screen.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", screen.width - 20, screen.font);
            }
         } else if(roll < 48) {
            int itemId = GameMidlet.randomBetween(46, 56, 0);
            if(MathUtil.tryAddToStock(2, itemId)) {
               text = "Удачи вам для получения оружия " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, screen.width - 20, screen.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", screen.width - 20, screen.font);
            }
         } else if(roll < 64) {
            int itemId = GameMidlet.randomBetween(66, 80, 0);
            if(MathUtil.tryAddToStock(3, itemId)) {
               text = "Удачи для получения брони " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, screen.width - 20, screen.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", screen.width - 20, screen.font);
            }
         } else if(roll < 80) {
            int itemId = GameMidlet.randomBetween(98, 107, 0);
            if(MathUtil.tryAddToStock(4, itemId)) {
               text = "Лаки для получения крыла " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, screen.width - 20, screen.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", screen.width - 20, screen.font);
            }
         } else {
            int itemId = GameMidlet.randomBetween(117, 121, 0);
            if(MathUtil.tryAddToStock(5, itemId)) {
               text = "Удачи вам для получения Пунктов " + MathUtil.itemName(itemId) + " Добавлено";
               this.messageLines = GameMidlet.wrapText(text, screen.width - 20, screen.font);
            } else {
               this.messageLines = GameMidlet.wrapText("Склад полный!", screen.width - 20, screen.font);
            }
         }

         // The sequence ends here: the in-progress flag is cleared and the state returns to -1,
         // ready for the next menu selection.
         this.hasMessage = true;
         this.awaitingResult = false;
         MathUtil.state = -1;
         // A DeviceInfo is created only to run refresh and is dropped right away, so
         // screen.deviceInfo stays null between uses.
         screen.deviceInfo = new DeviceInfo();
         screen.deviceInfo.refresh();
         screen.deviceInfo = null;
      }

   }
}
