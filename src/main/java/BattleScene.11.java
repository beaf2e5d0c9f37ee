import java.util.Vector;
import javax.microedition.lcdui.Image;

public class BattleScene implements Screen{
	byte[] flags;
	Image mapImage;
	public static byte mapIndex;
	public static Unit[] playerCells;
	public static Unit[] enemyCells;
	byte animFrame=0;
	byte mode=0;
	byte state2;
	Image bgImage2;
	Image battleImage;
	Image appearImage;
	Image barIconLeft;
	Image barIconRight;
	Image[] digitImages2;
	Image[] portraitImages;
	Image[] cannonImages;
	Image[] backFrames;
	Image[] images;
	Image[] bulletImages;
	Image focusImage;
	int dialogIndex, backBodyIndex, frontTopIndex, altRightIconIndex, cannonSlot0,
	altLeftIconIndex, frontBackIndex, backBackIndex, armorSlot0, armorSlot1, bulletSlot0, bulletSlot1, bulletSlot2,
	bulletSlot3;
	byte state;
	Vector commands;
	// commands
	byte commandIndex;
	byte difficulty;
	byte attackType;
	int damage;
	byte animStep2;
	int offsetX3;

	int animStep=0, attackTotal, altFrameCount, attackSpeed, altFrameDivisor, attackTime, altHitThreshold;
	int cellLimitA, altExtraSteps;

	// action locus
	byte[] ackBuffer;
	byte[] altPathDeltas;
	byte[] attackData;
	byte[] altAttackData;
	int posX;
	int posY;
	public static int sharedValue;
	boolean enabled;
	byte powerLevel0;
	byte powerLevel1;
	int[] colHeights;
	byte effectTimer;
	byte bulletType0;
	byte bulletType1;
	byte leftPad;
	byte backdropType;
	byte e2;
	byte e1;
	boolean active;
	int enemyDamage;
	int playerDamage;

	 // battle command
	private void runCommands() {
		String m2 = "";
		switch (state) {
		// pre-battle
		case 0:
			m2 = (String) commands.elementAt(commandIndex)
					.toString();
			if (m2.endsWith("startBattle")) {
				state = (byte) 1;
			} else {
				int tmp = Integer.parseInt(m2);
				// In state 0 the token's meaning comes only from its position. Tokens 0-10 set up
				// the player side and tokens 11-20 set up the enemy side. The script must keep
				// this exact order.
				switch (commandIndex) {
				// 背景
				case 0:
					initSlots();
					bgImage2 = loadEffectImage("/ef/ef0.png", 0, 8);
					barIconLeft = GameMidlet.loadImage(barIconLeft, "/f0.png");
					barIconRight = GameMidlet.loadImage(barIconRight, "/f1.png");
					backdropType = (byte) tmp;
					battleImage=null;
					battleImage = GameMidlet.loadImage(battleImage, "/ba/"+backdropType+".png");
					break;
				case 1:
					dialogIndex = tmp;
					if (tmp != -1)
						loadOffset(tmp, 0);
					if (tmp != -1 && digitImages2[tmp] == null)
						digitImages2[tmp] = GameMidlet.loadImage(
								digitImages2[tmp], "/ro/" + tmp + ".png");
					break;
				case 2:
					frontTopIndex = tmp;
					if (tmp != -1)
						setTopOffset(tmp, 0);
					if (tmp != -1 && portraitImages[tmp] == null){
						// Part ids 0-23 map to /weapon/w<id>, and ids 24-45 map to /gun/g<id-24>.
						// Other ids are stored in frontTopIndex but load nothing.
						if ((frontTopIndex >= 0) && (frontTopIndex <= 23)) {
							portraitImages[tmp] = GameMidlet.loadImage(portraitImages[tmp],
									"/weapon/w" + tmp + ".png");

						} else {
							if ((frontTopIndex >= 24)
									&& (frontTopIndex <= 45)) {
								portraitImages[tmp] = GameMidlet.loadImage(
										portraitImages[tmp], "/gun/g"
												+ (tmp - 24) + ".png");
							}
						}
						
					}
					break;
				case 3:
					if (tmp == -1)
						cannonSlot0 = -1;
					else
						cannonSlot0 = (tmp - 46);
					if (tmp != -1)
						setSideOffset(tmp, 0);
					if (tmp != -1 && cannonImages[tmp - 46] == null)
						cannonImages[tmp - 46] = GameMidlet.loadImage(
								cannonImages[tmp - 46], "/cannon/c"
										+ (tmp - 46) + ".png");

					break;
				case 4:
					if (tmp == -1) {
						frontBackIndex = -1;
					} else
						frontBackIndex = (tmp - 98);
					if (tmp != -1)
						setBackOffset(tmp, 0);
					if (tmp != -1 && backFrames[tmp - 98] == null)
						backFrames[tmp - 98] = GameMidlet.loadImage(
								backFrames[tmp - 98], "/wing/wg"
										+ (tmp - 98) + ".png");
					break;
				case 5:
					if (tmp == -1)
						armorSlot0 = -1;
					else
						armorSlot0 = (tmp - 66);
					if (tmp != -1)
						setHandOffset(tmp, 0);
					if (tmp != -1
							&& images[tmp - 66] == null)
						images[tmp - 66] = GameMidlet.loadImage(
								images[tmp - 66], "/armor/a"
										+ (tmp - 66) + ".png");
					break;
				case 6:
					parseLocusData("/act/action" + tmp + ".txt", 0);
					break;
				case 7:
					powerLevel0 = (byte) tmp;
					break;
				case 8:
					bulletSlot0 = tmp;
					if (tmp != -1 && bulletImages[tmp]== null) {
						// Bullet ids 6-29 come in groups of four. The first id in each group has
						// its own file, and the next three are variants 1-3 of it. For example, id
						// 9 loads variant 3 of /bullet/6.png.
						if(tmp>=6&&tmp<=29){
							if((tmp-6)%4==0){
								bulletImages[tmp] = GameMidlet
								.loadImage(bulletImages[tmp],
										"/bullet/" + tmp + ".png");
							}else{
								bulletImages[tmp]=GameMidlet.loadImageVariant("/bullet/" + (tmp-(tmp-6)%4) + ".png",(tmp-6)%4);
							}
						}else{
							bulletImages[tmp] = GameMidlet
							.loadImage(bulletImages[tmp],
									"/bullet/" + tmp + ".png");
						}
					}
					break;
				case 9:
					bulletSlot2 = tmp;
					if (tmp != -1 && bulletImages[tmp] == null) {
						// Bullet ids 31-33 are variants 1-3 of /bullet/30.png. Any other id loads
						// its own file.
						switch (tmp) {
						case 31:
							bulletImages[tmp] = GameMidlet.loadImageVariant("/bullet/30.png",1);
							
							break;
						case 32:
							bulletImages[tmp] = GameMidlet.loadImageVariant("/bullet/30.png",2);
							break;
						case 33:
							bulletImages[tmp] = GameMidlet.loadImageVariant("/bullet/30.png",3);
							break;
						default:
							bulletImages[tmp] = GameMidlet
							.loadImage(bulletImages[tmp],
									"/bullet/" + tmp + ".png");
						}
					}
					break;
				case 10:
					parseAttackData("/act/bullet" + tmp + ".txt", 0);
					// This reads the first byte of the data that was just parsed, so
					// parseAttackData must come first.
					bulletType0 = attackData[0];
					break;
				case 11:
					backBodyIndex = tmp;
					if (tmp != -1)
						loadOffset(tmp, 1);
					if (tmp != -1 && digitImages2[tmp] == null)
						digitImages2[tmp] = GameMidlet.loadImage(
								digitImages2[tmp], "/ro/" + tmp + ".png");
					break;
				case 12:
					altRightIconIndex = tmp;
					if (tmp != -1)
						setTopOffset(tmp, 1);
					if (tmp != -1 && portraitImages[tmp] == null){
						if ((altRightIconIndex >= 0) && (altRightIconIndex <= 23)) {
							portraitImages[tmp] = GameMidlet.loadImage(portraitImages[tmp],
									"/weapon/w" + tmp + ".png");

						} else {
							if ((altRightIconIndex >= 24)
									&& (altRightIconIndex <= 45)) {
								portraitImages[tmp] = GameMidlet.loadImage(
										portraitImages[tmp], "/gun/g"
												+ (tmp - 24) + ".png");
							}
						}
						
					}
					break;
				case 13:
					if (tmp == -1)
						altLeftIconIndex = -1;
					else
						altLeftIconIndex = (tmp - 46);
					if (tmp != -1)
						setSideOffset(tmp, 1);
					if (tmp != -1 && cannonImages[tmp - 46] == null)
						cannonImages[tmp - 46] = GameMidlet.loadImage(
								cannonImages[tmp - 46], "/cannon/c"
										+ (tmp - 46) + ".png");
					break;
				case 14:
					if (tmp == -1) {
						backBackIndex = -1;
					} else
						backBackIndex = (tmp - 98);
					if (tmp != -1)
						setBackOffset(tmp, 1);
					if (tmp != -1 && backFrames[tmp - 98] == null)
						backFrames[tmp - 98] = GameMidlet.loadImage(
								backFrames[tmp - 98], "/wing/wg"
										+ (tmp - 98) + ".png");
					break;
				case 15:
					if (tmp == -1)
						armorSlot1 = -1;
					else
						armorSlot1 = (tmp - 66);
					if (tmp != -1)
						setHandOffset(tmp, 1);
					if (tmp != -1
							&& images[tmp - 66] == null)
						images[tmp - 66] = GameMidlet.loadImage(
								images[tmp - 66], "/armor/a"
										+ (tmp - 66) + ".png");
					break;
				case 16:
					parseLocusData("/act/action" + tmp + ".txt", 1);
					break;
				case 17:
					powerLevel1 = (byte) tmp;
					break;
				case 18:
					bulletSlot1 = tmp;
					if (tmp != -1 && bulletImages[tmp]== null) {
						if(tmp>=6&&tmp<=29){
							if((tmp-6)%4==0){
								bulletImages[tmp] = GameMidlet
								.loadImage(bulletImages[tmp],
										"/bullet/" + tmp + ".png");
							}else{
								bulletImages[tmp]=GameMidlet.loadImageVariant("/bullet/" + (tmp-(tmp-6)%4) + ".png",(tmp-6)%4);
							}
						}else{
							bulletImages[tmp] = GameMidlet
							.loadImage(bulletImages[tmp],
									"/bullet/" + tmp + ".png");
						}
					}
					break;
				case 19:
					bulletSlot3 = tmp;
					if (tmp != -1 && bulletImages[tmp] == null) {
						switch (tmp) {
						case 31:
							bulletImages[tmp] = GameMidlet.loadImageVariant("/bullet/30.png",1);
							break;
						case 32:
							bulletImages[tmp] = GameMidlet.loadImageVariant("/bullet/30.png",2);
							break;
						case 33:
							bulletImages[tmp] = GameMidlet.loadImageVariant("/bullet/30.png",3);
							break;
						default:
							bulletImages[tmp] = GameMidlet
							.loadImage(bulletImages[tmp],
									"/bullet/" + tmp + ".png");
						}
					}
					break;
				case 20:
					parseAttackData("/act/bullet" + tmp + ".txt", 1);
					bulletType1 = altAttackData[0];
					break;
				}

			}
			// The index advances even after "startBattle", so state 1 begins at the next token.
			commandIndex++;
			break;

		// loop
		case 1:
			m2 = (String) commands.elementAt(commandIndex)
					.toString();
			if (m2.endsWith("player")) {
				state = 2;
				difficulty = 0;
			} else if (m2.endsWith("enemy")){
				state = 6;
				difficulty = 0;
			}else if (m2.endsWith("end")) {
				state2=0;
				barIconLeft=null;
				barIconRight=null;
				bgImage2=null;
				battleImage=null;
				// Releases every battle image and reloads the map view before returning to the
				// map. The array lengths must be at least 165 and 50. Maps 6-8 share map5.png as
				// variants 0-2.
				for(int i=0;i<165;i++){
					digitImages2[i]=null;
				}
				for(byte i=0;i<50;i++){
					portraitImages[i]=null;
					cannonImages[i]=null;
					backFrames[i]=null;
					images[i]=null;
					bulletImages[i]=null;
				}
				posY=0;

				posX=0;
				switch(mapIndex){
				case 6:
					mapImage = GameMidlet.loadMapVariant("/map5.png", 0);
					
					break;
				case 7:
					mapImage = GameMidlet.loadMapVariant("/map5.png", 1);
					break;
				case 8:
					mapImage = GameMidlet.loadMapVariant("/map5.png", 2);
					break;
				default:
					mapImage = GameMidlet.loadImage(mapImage, "/map"
							+ mapIndex + ".png");
					break;
				}
				
				focusImage = GameMidlet.loadImage(focusImage, "/focus.png");
				appearImage = GameMidlet.loadImage(appearImage, "/appear.png");
					System.gc();
			}
			commandIndex++;
			// A nonzero flags[1] cuts the battle short. State 15 applies all the remaining damage
			// at once.
			if(flags[1]>0){
				state=15;
				resetCells();
			}
			break;

		// player
		case 2:
			scrollHorizontal(0);
			// difficulty is used here as a delay counter. It waits 15 ticks before reading the
			// attack tokens.
			if (difficulty < 15) {
				difficulty = (byte) (difficulty + 1);
				break;
			} else {
				attackType = (byte) Integer
						.parseInt(commands.elementAt(commandIndex)
								.toString());
				commandIndex++;
				damage = Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				lastDamage = damage;
				commandIndex++;
				animStep2 = 0;
				state = 3;
				// Setting 20 marks the first pass through state 3. When the path ends it is reset
				// to 0, and the 15-tick delay runs again before state 4.
				difficulty = 20;
				animStep = -1;
				posY=0;

				posX=0;
				for (byte i = 0; i < 30; i++) {
					colHeights[i] = -1;
				}
			}
			if(flags[1]>0){
				state=15;
				resetCells();
			}
			break;
		case 3:
			scrollHorizontal(0);
			if (difficulty < 15) {
				difficulty = (byte) (difficulty + 1);
				animStep2 = (byte) (animStep2 + 1);
				break;
			} else {
				// ackBuffer holds (dx, dy) pairs, so attackTotal-1 steps read 2*(attackTotal-1)
				// bytes. The path moves only every attackSpeed frames, so attackSpeed must not be
				// zero.
				if (animStep2 < attackTotal - 1) {
					if (animFrame % attackSpeed == 0) {
						if (animStep2 >= attackTime) {
							animStep++;
						}
						posX += ackBuffer[animStep2 * 2];
						posY += ackBuffer[animStep2 * 2 + 1];
						animStep2++;
					}

				} else {
					if (difficulty == 20) {
						difficulty = 0;
					} else {
						posY=0;
						posX=0;
						state = 4;
						difficulty = 0;
						animStep2 = 0;
						animStep = -1;

					}
				}
			}
			if(flags[1]>0){
				state=15;
				resetCells();
			}
			break;
		case 4:
			scrollHorizontal(0);
			if (difficulty < 15) {
				difficulty = (byte) (difficulty + 1);
				break;
			} else {
				// Steps 0-5 are a lead-in. Frames advance only while animStep2 is in
				// 6..5+cellLimitA. For attack type 3, the position is shifted by (+10,+15) on the
				// first frame and undone on the last.
				if (animStep2 < 6 + cellLimitA) {
					if (animFrame % attackSpeed == 0) {
						animStep2 = (byte) (animStep2 + 1);
						if (animStep2 > 5
								&& animStep2 < 6 + cellLimitA) {
							if (animStep == 0 && attackType == 3) {
								posX += 10;
								posY += 15;
							}
							animStep++;
							if (animStep2 == 5 + cellLimitA
									&& attackType == 3) {
								posX -= 10;
								posY -= 15;
							}
						}

					}

					if (effectTimer >= 0 && attackType != 3) {

						// Shakes horizontally by ±3 and then ±2 over about 8 ticks. Each completed
						// shake adds 5 to leftPad.
						if (animFrame % 4 < 2) {
							if (effectTimer < 3) {
								offsetX3 = -3;
							} else {
								offsetX3 = -2;
							}
						} else {
							if (effectTimer < 3) {
								offsetX3 = 3;
							} else {
								offsetX3 = 2;
							}
						}
						if(effectTimer>6){
							effectTimer=-1;
							leftPad+=5;
						}else{
						effectTimer++;
						}
						// The shake is zeroed at step 12 so the sprite settles in place.
						if(animStep2==12)
							offsetX3=0;
					}
				} else {
					if (difficulty == 20) {
						difficulty = 0;
					} else {
						state = 5;

						animStep2 = 0;
					}
				}
			}
			if(flags[1]>0){
				state=15;
				resetCells();
			}
			break;
		case 5:
			scrollHorizontal(0);
			// leftPad is drained 5 per tick, and the HP drain waits until it reaches zero.
			if(leftPad>0)
				leftPad-=5;
			if(leftPad<=0){
				if (animStep2 >= 20) {
					state = 1;

				} else {
					animStep2 = (byte) (animStep2 + 1);
				}
				// HP drops by lastDamage/10 on each of 10 ticks (steps 5-14), so about the full
				// damage is applied. For example, damage 57 removes 5 per tick, 50 in total.
				// Integer division drops the remainder, and HP is clamped at 0.
				if (animStep2 >= 5
						&& animStep2 < 15) {
					enemyCells[e2].hp -= lastDamage / 10;
					if (enemyCells[e2].hp < 0) {
						enemyCells[e2].hp = 0;

					}
				}
				// Recording playerDamage here stops state 15 from applying this attack a second
				// time.
				if (animStep2 == 17) {
					playerDamage = damage;
				}
			}
			break;
			// enemy
		case 6:
			scrollHorizontal(1);
			if (difficulty < 15) {
				difficulty = (byte) (difficulty + 1);
				break;
			} else {

				attackType = (byte) Integer
						.parseInt(commands.elementAt(commandIndex)
								.toString());
				commandIndex++;
				damage = Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				lastDamage = damage;
				commandIndex++;
				animStep2 = 0;
				state = 7;
				difficulty = 20;
				animStep = -1;
				posY=0;
				posX=0;
				for (byte i = 0; i < 30; i++) {
					colHeights[i] = -1;
				}
			}
			if(flags[1]>0){
				state=15;
				resetCells();
			}
			break;

		case 7:
			scrollHorizontal(1);
			if (difficulty < 15) {
				difficulty = (byte) (difficulty + 1);
				animStep2 = (byte) (animStep2 + 1);
				break;
			} else {
				if (animStep2 < altFrameCount - 1) {
					if (animFrame % altFrameDivisor == 0) {
						if (animStep2 >= altHitThreshold) {
							animStep++;
						}
						// Enemy paths are mirrored: dx is subtracted so the movement runs toward
						// the left.
						posX -= altPathDeltas[animStep2 * 2];
						posY += altPathDeltas[animStep2 * 2 + 1];
						animStep2++;
					}

				} else {
					if (difficulty == 20) {
						difficulty = 0;
					} else {
						posY=0;
						posX=0;
						state = 8;
						difficulty = 0;
						animStep2 = 0;
						animStep = -1;
					}
				}
			}
			if(flags[1]>0){
				state=15;
				resetCells();
			}
			break;
		case 8:
			scrollHorizontal(1);
			if (difficulty < 15) {
				difficulty = (byte) (difficulty + 1);
				break;
			} else {
				// The enemy window is one step longer than the player's (7 instead of 6), and its
				// shake phase follows animStep2 instead of animFrame.
				if (animStep2 < 7 + altExtraSteps) {
					if (animFrame % altFrameDivisor == 0) {
						animStep2 = (byte) (animStep2 + 1);
						if (animStep2 > 5
								&& animStep2 < 7 + altExtraSteps) {
							if (animStep == 0 && attackType == 3) {
								posX -= 10;
								posY += 15;
							}
							animStep++;
							if (animStep2 == 6 + altExtraSteps
									&& attackType == 3) {
								posX += 10;
								posY -= 15;
							}
						}

					}
					if (effectTimer >= 0
							&& attackType != 3) {
						if (animStep2 % 2 == 0) {
							if (effectTimer < 3) {
								offsetX3 = -3;
							} else {
								offsetX3 = -2;
							}
						} else {
							if (effectTimer < 3) {
								offsetX3 = 3;
							} else {
								offsetX3 = 2;
							}
						}
						if(effectTimer>6){
							effectTimer=-1;
							leftPad+=5;
						}else{
						effectTimer++;
						}
						if(animStep2==12)
							offsetX3=0;
					}

				} else {
					if (difficulty == 20) {
						difficulty = 0;
					} else {
						state = 9;

						animStep2 = 0;
					}
				}
			}
			if(flags[1]>0){
				state=15;
				resetCells();
			}
			break;
		case 9:
			scrollHorizontal(1);
			// On the enemy side leftPad drains only on even frames, so it takes twice as long.
			if(leftPad>0&&animFrame%2==0)
				leftPad-=5;
			if(leftPad<=0){

			if (animStep2 >= 20) {

				// 下一次循环
				state = 1;

			} else {
				animStep2 = (byte) (animStep2 + 1);
			}

			if (animStep2 >= 5 && animStep2 < 15) {
				playerCells[e1].hp -= lastDamage / 10;
				if (playerCells[e1].hp < 0) {
					playerCells[e1].hp = 0;
				}
			}
			// This is step 16, where the player side uses 17. It still marks the attack as applied
			// for state 15.
			if (animStep2 == 16) {
				enemyDamage = damage;
			}
			}
			break;

		case 10:
			// A cached front body image causes the back body image to be dropped, keeping only one
			// loaded.
			if (dialogIndex != -1) {
				if (digitImages2[dialogIndex] == null)
					digitImages2[dialogIndex] = GameMidlet
							.loadImage(digitImages2[dialogIndex],
									"/ro/" + dialogIndex + ".png");
				else if (backBodyIndex != -1) {
					digitImages2[backBodyIndex] = null;
				}
			}
			if (frontTopIndex != -1
					&& portraitImages[frontTopIndex] == null) {
				if ((frontTopIndex >= 0) && (frontTopIndex <= 23)) {
					portraitImages[frontTopIndex] = GameMidlet.loadImage(
							portraitImages[frontTopIndex], "/weapon/w"
									+ frontTopIndex + ".png");
				} else if ((frontTopIndex >= 24) && (frontTopIndex <= 45)) {
					portraitImages[frontTopIndex] = GameMidlet.loadImage(
							portraitImages[frontTopIndex], "/gun/g"
									+ (frontTopIndex - 24) + ".png");
				}
			}
			// the slot indices already have the item offset removed
			if (cannonSlot0 != -1 && cannonImages[cannonSlot0] == null) {
				cannonImages[cannonSlot0] = GameMidlet.loadImage(
						cannonImages[cannonSlot0], "/cannon/c"
								+ cannonSlot0 + ".png");

			}
			if (frontBackIndex != -1 && backFrames[frontBackIndex] == null) {
				backFrames[frontBackIndex] = GameMidlet.loadImage(
						backFrames[frontBackIndex], "/wing/wg"
								+ frontBackIndex + ".png");
			}
			state = 2;
			break;
		case 11:
			state = 4;
			break;
		case 12:
			state = 6;
			break;
		case 13:
			state = 8;
			break;
		case 15:
			// For each "player"/"enemy" token, the token two places later is its damage. A side
			// still at -1 takes that damage, and any other value becomes 0. Because the loop runs
			// over the whole script, only the final marker of each side decides the total. Each
			// marker needs two tokens after it, and the byte index limits the scan to 127
			// commands.
			for (byte i = 0; i < commands.size(); i++) {
				if (commands.elementAt(i).toString()
						.endsWith("player")) {
					if (playerDamage == -1) {
						playerDamage = Integer.parseInt(commands
								.elementAt(i + 2).toString());
					} else {
						playerDamage = 0;
					}
				} else if (commands.elementAt(i).toString()
						.endsWith("enemy")){
					if (enemyDamage == -1) {
						enemyDamage = Integer.parseInt(commands
								.elementAt(i + 2).toString());
					} else {
						enemyDamage = 0;
					}
				}
			}
			// Subtracts the damage and clamps at 0.
			if (playerCells[e1].hp - enemyDamage < 0) {
				playerCells[e1].hp = 0;
			} else
				playerCells[e1].hp -= enemyDamage;
			if (enemyCells[e2].hp - playerDamage < 0) {
				enemyCells[e2].hp = 0;
			} else
				enemyCells[e2].hp -= playerDamage;
			
			posY=0;
			posX=0;
			bgImage2=null;
			barIconLeft=null;
			barIconRight=null;
			battleImage=null;
			// Performs the same teardown and map reload as the "end" command.
			for(int i=0;i<165;i++){
				digitImages2[i]=null;
			}
			for(byte i=0;i<50;i++){
				portraitImages[i]=null;
				cannonImages[i]=null;
				backFrames[i]=null;
				images[i]=null;

				bulletImages[i]=null;

			}
			
			switch(mapIndex){
			case 6:
				mapImage = GameMidlet.loadMapVariant("/map5.png", 0);
				
				break;
			case 7:
				mapImage = GameMidlet.loadMapVariant("/map5.png", 1);
				break;
			case 8:
				mapImage = GameMidlet.loadMapVariant("/map5.png", 2);
				break;
			default:
				mapImage = GameMidlet.loadImage(mapImage, "/map"
						+ mapIndex + ".png");
				break;
			}
			
			focusImage = GameMidlet.loadImage(focusImage, "/focus.png");
			appearImage = GameMidlet.loadImage(appearImage, "/appear.png");
			state2=0;
			
			System.gc();
			break;
		}
	}
	int lastDamage;

}
