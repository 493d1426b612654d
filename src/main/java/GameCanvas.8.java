import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the map story, enemy slots, pop-up text and the menu screens; most behaviour
 * hangs off `phase` and the per-map story flags.
 */
public class GameCanvas extends Canvas{
	
	short screenWidth = 128; 

	protected byte mode2 = -1;
	protected byte subState = (byte)0;
	
	Game game2; 

	CollisionGrid menu; //菜单绘制
	byte heroAction = 0;
	byte cursorIndex = 0; //状态、技能、道具、菜单等指针索引  1-4
	byte battleTurn = 0;
	byte detailMode = 0;

	byte enemyCount = 0; //场景生物个数
	/**
	 * Parallel arrays: one index is one scene creature in all of them, and only indexes below
	 * enemyCount are live, so spawning must keep enemyCount under maxItems.
	 */
	short[] enemyX = new short[maxItems]; //敌人像素点X坐标
	short[] enemyY = new short[maxItems]; //敌人像素点Y坐标
	byte[] entityType = new byte[maxItems];//敌人种类
	byte[] enemyState = new byte[maxItems];
	byte[] dir = new byte[maxItems];
	short [] enemyHealth = new short[maxItems]; //生物血量
	byte[] enemyTimer = new byte[maxItems]; //动作计时

	byte guardHp = 80;
	short bigItemValue = 1000;
	short bossHealth = 200;
	byte cellSize = 16;

	byte fadeTimer = 0;
	String message; 
	/**
	 * Story progress per map; updateStory reads flags[2] on map 1, flags[3] on map 3, flags[4] on
	 * map 5, flags[5] on map 6 and flags[23] on map 7, and each value is one step.
	 */
	byte[] flags = new byte[50];
	boolean finished = false;
	boolean hasDrop = false;
	byte gameMode = 0;
	byte subMode = 0;
	Image bufferImage;
	static int cameraY;
	byte phase = 0;
	Dialog dialog;
	byte stepCounter;	//行动步数
	boolean dayMode = false;
	short[] bonusX = new short[2];
	short[] bonusY = new short[2];
	
	public byte[][] tileMap;  // 地图格子数据
	public byte[][] collisionMap;

	byte maxColumns = 3;
	byte[] extraData;
	String[] itemNames;
	byte[] itemIcons;
	Vector effects= new Vector<>();
	boolean bossFight = false;
	
	public short playerX2;
	public short playerY2;
	
	public short health = 100;	//玩家生命
	public short baseAttack = 50;
	
	int score = 0;
	byte defense = 0; //防御值
	byte attack = 0; //攻击值
	byte attackBonus = 10;
	byte level = 1; //玩家等级
	/**
	 * Indexed by level as the next level's target; 12 entries cover levels 0 to 11, so the status
	 * screen only reads it while level is below 12.
	 */
	short[] expTable = { 0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500, 18500, 24000, 32760 }; //经验表
	
	int bossBar = 100;

	public byte actionState = 0;
	public byte facing = 2;
	
	byte level2Unused; 
	
	//按地图推进剧情事件
	public void updateStory() {
		// Each call moves a story at most one step; the enemyCount-2 and enemyCount-1 slots are
		// the two creatures spawned when the story began, so they must exist before these branches
		// run.
		if(mapId==1) {
			if(flags[2]==1 ) {
				if(reachedTarget(bonusY[0], bonusX[0])) {
					stepCounter = 0;
					flags[2]++;
				}
			}
			else if(flags[2]==2) {
				enemyState[enemyCount-2] = 4;
				// The timer cycles 1 to 6, so the last creature takes state 2 on the first pass
				// (timer 0) and then whenever the timer is 4.
				if(enemyTimer[enemyCount-2]==0||enemyTimer[enemyCount-2]==4) {
					enemyState[enemyCount-1] = 2;
				}else {
					enemyState[enemyCount-1] = 0;
				}
				enemyTimer[enemyCount-2] += 1;
				if (enemyTimer[enemyCount-2]>6) {
					enemyTimer[enemyCount-2]=1;
				}
				stepCounter++;
				if(stepCounter>10) {
					// Pixel positions become grid cells by dividing by 18; bonusX[0] = 90 gives
					// column 5, and the target is two columns left of it, column 3.
					if(movePlayerTo((byte) (bonusY[0]/18), (byte) (bonusX[0]/18-2),false,false)) {
						flags[2]++;
						actionState = 0;
						enemyState[enemyCount-1] = 0;
						enemyState[enemyCount-2] = 0;
						dir[enemyCount-2] = 3;
					}
				}
			}
			else if(flags[2]==3) {
				flags[2]++;
				dialog.mode = 1;
				dayMode = true;
				phase = (byte)1;
				dialog.show(dialog.mode);
				dialog.show();
			}
			else if(flags[2]==4) {
				enemyState[enemyCount-1] = 1;
				dir[enemyCount-1] = 1;
				
				enemyTimer[enemyCount-1] += 1;
				if (enemyTimer[enemyCount-1]>4) {
					enemyTimer[enemyCount-1]=1;
				}
				// The creature rises 5 pixels per call and is hidden (state 3) once it is more
				// than 20 pixels above the top of the camera.
				enemyY[enemyCount-1] -= 5;
				if(enemyY[enemyCount-1]-cameraY<-20) {
					enemyState[enemyCount-1] = 3;
					flags[2]++;
				}
			}
			else if(flags[2]==5) {
				if(reachedTarget(playerY2, playerX2)) {
					finished = true;
					phase = (byte)0;
				}
			}else if(flags[2]==6) {
				if(reachedTarget(playerY2, playerX2)) {
					phase = (byte)0;
				}
			}else if(flags[2]==90) {
				enemyState[enemyCount-2] = 0;
				actionState = 0;
				dialog.mode = 3;
				dayMode = true;
				phase = 1;
				dialog.show(dialog.mode);
				dialog.show();
				flags[2]++;
				stepCounter = 0;
			}else if(flags[2]==91) { //抖动
				// Alternates state 0 and 3 on each call to make it shake; after 11 calls it stays
				// at 3 and the story moves on.
				stepCounter++;
				if(stepCounter%2==0) {
					enemyState[enemyCount-2] = 0;
				}else {
					enemyState[enemyCount-2] = 3;
				}
				if(stepCounter>10) {
					flags[2]++;
					enemyState[enemyCount-2] = 3;
					phase = 0;
				}
			}
		}else if(mapId==3) {
			if(flags[3] == 1) {
				if(movePlayerTo((byte) (5), (byte) (7),false,true)) {
					flags[3]++;
					actionState = 0;
					facing = 1;
				}
			}else if(flags[3]==2) {
				if(flags[4]>0) {
					dialog.mode = 9;
				}else {
					dialog.mode = 5;
				}
				dayMode = true;
				phase = 1;
				dialog.show(dialog.mode);
				dialog.show();
				flags[3]++;
			}else if(flags[3]==3) {
				phase = 0;
				// Values 91 and 92 have no branch for map 3, so this story stops here.
				if(flags[4]==0) {
					flags[3] = 91;
				}else { 
					flags[3] = 92;
				}
			}
		}else if(mapId==5) {
			System.out.println("hasHappened[4]: "+flags[4]);
			if(flags[4] == 1) {
				dialog.mode = 7;
				dayMode = true;
				phase = 1;
				dialog.show(dialog.mode);
				dialog.show();
				stepCounter = 0;
				flags[4]++;
			}else if(flags[4] == 2) {
				stepCounter++;
				// Waits 7 calls after the first dialog before the second one opens.
				if(stepCounter>6) {
					dialog.mode = 10;
					dayMode = true;
					phase = 1;
					dialog.show(dialog.mode);
					dialog.show();
					flags[4]++;
				}
			}else if(flags[4] == 3) {
				flags[4]++;
				phase = 0;
			}
		}else if(mapId==6) {
			if(flags[5]==1) {
				enemyState[enemyCount-2] = 4;
				if(enemyTimer[enemyCount-2]==0||enemyTimer[enemyCount-2]==4) {
					enemyState[enemyCount-1] = 2;
				}else {
					enemyState[enemyCount-1] = 0;
				}
				enemyTimer[enemyCount-2] += 1;
				if (enemyTimer[enemyCount-2]>6) {
					enemyTimer[enemyCount-2]=1;
				}
				if(movePlayerTo((byte) (bonusY[1]/18+1), (byte) (bonusX[1]/18),false,true)) {
					flags[5]++;
					actionState = 0;
					stepCounter = 0;
				}
			}else if(flags[5]==2) {
				enemyState[enemyCount-2] = 4;
				if(enemyTimer[enemyCount-2]==0||enemyTimer[enemyCount-2]==4) {
					enemyState[enemyCount-1] = 2;
				}else {
					enemyState[enemyCount-1] = 0;
				}
				enemyTimer[enemyCount-2] += 1;
				if (enemyTimer[enemyCount-2]>6) {
					enemyTimer[enemyCount-2]=1;
				}
				stepCounter++;
				if(stepCounter>6) {
					enemyState[enemyCount-2] = 0;
					flags[5]++;
				}
			}
			else if(flags[5]==3) {
				enemyState[enemyCount-1] = 3;
				dialog.mode = 12;
				dayMode = true;
				phase = 1;
				dialog.show(dialog.mode);
				dialog.show();
				flags[5]++;
			}
			else if(flags[5]==4) {
				if(reachedTarget(playerY2, playerX2)) {
					phase = (byte)0;
				}
			}
			else if(flags[5]==90) {
				enemyState[enemyCount-2] = 0;
				actionState = 0;
				dialog.mode = 13;
				dayMode = true;
				phase = 1;
				dialog.show(dialog.mode);
				dialog.show();
				flags[5]++;
				stepCounter = 0;
			}
			else if(flags[5]==91) { //抖动
				stepCounter++;
				if(stepCounter%2==0) {
					enemyState[enemyCount-2] = 0;
				}else {
					enemyState[enemyCount-2] = 3;
				}
				if(stepCounter>10) {
					flags[5]++;
					enemyState[enemyCount-2] = 3;
				}
			}
			else if(flags[5]==92) {
				actionState = 0;
				dialog.mode = 14;
				dayMode = true;
				phase = 1;
				dialog.show(dialog.mode);
				dialog.show();
				flags[5]++;
			}
			else if(flags[5]==93) {
				// Clearing flags[1] lets the collision-1 trigger open its dialog again on return
				// to map 1.
				flags[1] = 0;
				mapId = 1;
				mode2 = 3;
				animFrame = 0;
				subState = (byte)3;
				keyHeld =  false;
				gameMode = 0;
				phase = (byte)0;
			}
		}else if(mapId==7) {
			System.out.println("77");
			if(flags[23] == 1) {
				System.out.println("ssss");
				phase = 0;
				message = "习得万剑决";
				// Stores skill id 3 in the third skill slot; the skill menu reads these ids as
				// 1-based indexes into itemNames and itemIcons.
				extraData[2] = 3; //习得法术
				hasDrop = true;
				// Starts at 1 so updateFade clears hasDrop after 10 calls.
				fadeTimer = 1; //绘制时间
				flags[23]++;
			}else if(flags[23] == 2) {
				phase = 0;
				message = "习得万剑决";
				extraData[2] = 3; //习得法术
				hasDrop = true;
				fadeTimer = 1; //绘制时间
				flags[23]++;
			}
		}
	}
	
	
	byte bonusState = 0; //武器装备
	byte helmetSlot = 0; //头盔装备
	byte armorSlot = 0; //防甲装备
	byte actionType;

	//物品记录
	Vector itemList = new Vector<>();
	Item[] itemTable = new Item[itemCount+1];
	byte[] frameSequence;
	
	byte scrollOffset = 0;   //滚动偏移道具记录
	byte selectedItem2 = 0; 	// 当前选中值
	byte actionFlag = 0;

	byte comboCount = 0;
	byte dashCount = 0;

	byte confirmKey = 0;
	byte actionKey = 0;
	byte cancelKey = 0;
	byte digit0Latched = 0;

	byte mapId = 1;			//地图id
	byte animFrame = 0; 	//动画帧

	protected boolean exitRequested = false;
	protected boolean keyHeld = false;

	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	byte fontHeight = (byte) font.getHeight();

	public void checkReset() {
		if (cancelKey == 1) {
			phase = 0;
		}
	}

	public void tick() {
		animFrame++;
		// Animation frame runs 0 to 4 and wraps.
		if(animFrame > 4){ animFrame = 0; }
		if (actionKey == 1 || dashCount == 1) {
			animFrame = 0;
			dialog.close();
		}
		else if(comboCount == 1){
			dialog.advance();
		}
	}

	public void  paintDialog(Graphics g){
		dialog.paint(g);
	}

	public void updateGame() {
		preUpdate();
		if ((actionState == 2||actionState==1||actionState==0) && digit0Latched == 1) {
			phase = 99;
			game2.exit();
		}

	    // Nothing below runs in this mode, not even the finished check.
	    if (mode2 == 1) {
 	        return;
	    }
		
		if(finished) {
			onEnemyDefeated();
		}
		
		// Phase 3 is a scripted scene: input, triggers and movement wait until the story sets
		// phase back.
		if(phase == 3) {
			return;
		}

		// Samples the tile under a point 4 pixels right of the player; playerX2 = 32 reads column
		// 36/18 = 2. On map 3 this only applies from row 5 down.
		if(tileMap[playerY2/18][(playerX2+4)/18]==16 && actionFlag==1 && mapId!=7 ) {
			if(mapId!=3 || playerY2/18>=5) {
				 facing = 1;
				 actionState = 0;
			     phase = 4; heroAction = 1; cursorIndex = 1; battleTurn = 1; detailMode = 1;
			     scrollOffset = 0; selectedItem2 = 0;

			     frameSequence = null;
				 frameSequence = new byte[]{ 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18 };
				return;
			 }
		}
		
		if (actionKey == 1 && facing == 1) {
			// Looks at the tile 8 pixels above the player's y.
			if(tileMap[(playerY2-8)/18][(playerX2+4)/18]==22 ) {
				 dialog.mode = 6 ;
				 phase = 1;
			}else if(tileMap[(playerY2-8)/18][(playerX2+4)/18]==23 ) {
				if(flags[23] == 0) {
					flags[23] = 1; //首次
					dialog.mode = 11 ;
					phase = 1;
					dayMode = true;
					System.out.println("3333");
				}else {
					dialog.mode = 15 ;
				}
				phase = 1;
			}
		}
		
		//剧情事件动作
		if (collisionMap[playerY2/18][playerX2/18] == 1) {
			 if(flags[1] == 0) {
                 flags[1] = (byte) 1;
                 dialog.mode = (byte)0;
                 phase = (byte)1;
			 }
		} else if (collisionMap[(playerY2+12)/18][playerX2/18] == 2) {
			 if(flags[2] == 0) {
				 flags[2] = (byte) 1;
				 // Fills two slots at the bonus points and raises enemyCount by two; updateStory
				 // later addresses them as enemyCount-2 and enemyCount-1.
				 entityType[enemyCount] = 18;
				 enemyX[enemyCount] =  bonusX[0];
				 enemyY[enemyCount] = bonusY[0];
				 dir[enemyCount] = 4;
				 enemyHealth[enemyCount] = bigItemValue;
				 enemyCount++;
				 
				 entityType[enemyCount] = 17;
				 enemyX[enemyCount] =  bonusX[1];
				 enemyY[enemyCount] = bonusY[1];
				 dir[enemyCount] = 3;
				 enemyHealth[enemyCount] = guardHp;
				 enemyCount++;
				 
				 phase = 3;
			 }
		} else if (collisionMap[playerY2/18][playerX2/18] == 3) {
			 if(flags[3] == 0) {
				 flags[3] = 1;
				 phase = 3;
			 }else if(flags[3]==1) {
				 
			 }else if(flags[3]==2) {
				 
			 }
		}else if (collisionMap[(playerY2+12)/18][playerX2/18] == 4) {
			 if(flags[4] == 0) {
				 flags[3] = 0;
				 flags[4]+=1;
				 phase = 3;
			 }
		} else if (collisionMap[(playerY2+12)/18][playerX2/18] == 5 && flags[23] > 0 && flags[5] == 0) {
			 if(flags[5] == 0) {
				 flags[5] = 1;
				 
				 entityType[enemyCount] = 18;
				 enemyX[enemyCount] =  bonusX[0];
				 enemyY[enemyCount] = bonusY[0];
				 dir[enemyCount] = 4;
				 enemyHealth[enemyCount] = bigItemValue;
				 
				 enemyCount++;
				 entityType[enemyCount] = 20;
				 enemyX[enemyCount] =  bonusX[1];
				 enemyY[enemyCount] = bonusY[1];
				 dir[enemyCount] = 3;
				 enemyHealth[enemyCount] = bossHealth;
			}
			enemyCount++;
			finished = true;
			phase = 3;
		}
		
		// The menu key wins over a pending dialog: phase 2 is set and the dialog waits.
		if(confirmKey == 1) {
			 phase = 2; heroAction = 1; cursorIndex = 1; battleTurn = 1; detailMode = 1;
			 return;
		}else if (phase == 1) {
			// While a dialog is open, updateGame2 is skipped.
			hasDrop = false;
			actionState = 0;
			dialog.show(dialog.mode);
			dialog.show();
			return;
		}else if (phase == 3) {
			actionState = 0;
			return ;
		}
	    if (hasDrop) {
	        updateFade();
	    }
	    updateGame2();
	}
	
	public void drawLabelBox(Graphics g, byte x, byte y) {
		clipToScreen(g);
		g.setColor(0x00A09478); //背景色
	    g.fillRect(x, y+3, 60, 16);
	}

	public void updateFade() {
		fadeTimer++;
		// Starting from fadeTimer = 1, the tenth call reaches 11 and hides the message.
		if(fadeTimer>10){
			hasDrop = false;
		}
	}

	public void drawMessage(Graphics g) {
		if(message != null) {
			// Centred on the 128-pixel width and placed one line above the bottom of a 160-pixel
			// screen.
			menu.drawLabel(g, message, (screenWidth-font.stringWidth(message))/2, 160-fontHeight-2, 0);
		}
	}

	//----------------绘制函数--------------

	public void paintScreen(Graphics g) {
		hasDrop = false;

		drawBox(g, 3, 2, 36, 78, false); //主体菜单
		g.setColor(0);
		g.drawString("银两", 65, 7,0);
		
		g.setColor(0xD4C8A8);
		drawNumber(g, bossBar, 119, 11);
		
		// Menu entries 1 to 4 are 18 pixels apart; the one matching cursorIndex is drawn yellow.
		if(cursorIndex==1) {
			menu.drawLabel(g, "状态", 7, 6, 0x00F7F404);
		}else {
			menu.drawLabel(g, "状态", 7, 6, 0x00E7E7E7);
		}
		if(cursorIndex==2) {
			menu.drawLabel(g, "技能", 7, 24, 0x00F7F404);
		}else {
			menu.drawLabel(g, "技能", 7, 24, 0x00E7E7E7);
		}
		if(cursorIndex==3) {
			menu.drawLabel(g, "道具", 7, 42, 0x00F7F404);
		}else {
			menu.drawLabel(g, "道具", 7, 42, 0x00E7E7E7);
		}
		if(cursorIndex==4) {
			menu.drawLabel(g, "菜单", 7, 60, 0x00F7F404);
		}else {
			menu.drawLabel(g, "菜单", 7, 60, 0x00E7E7E7);
		}

		if(heroAction == 1){
		}else if(heroAction == 2){
			if(cursorIndex==1) {
				drawBox(g, 0, 0, 127, 159, false);//状态框
				clipToScreen(g);
				g.setColor(0xffffff);
			    if(detailMode == 1) {
			    	if(level<12) {
			    		g.drawString("经验:"+score+"/"+expTable[level], 4, 6, 0);	
			    	}else{
			    		g.drawString("经验:"+score, 4, 6, 0);	
			    	}
			    	g.drawString("生命:   "+health, 4, 6+17, 0);
			    	g.drawString("内力:   "+baseAttack, 4, 6+17+17, 0);
			    	g.drawString("攻击:   "+attack, 4, 6+17+17+17, 0);
			    	g.drawString("防御:   "+defense, 4, 6+17+17+17+17, 0);
			    	g.drawString("武器:", 4, 6+17+17+17+17+17, 0);
			    	if(bonusState!=0) g.drawString(""+Item.names[bonusState], 6+4+44, 6+17+17+17+17+17, 0);
			    	g.drawString("帽子:", 4, 6+17+17+17+17+17+17, 0);
			    	if(helmetSlot!=0) g.drawString(""+Item.names[helmetSlot], 6+4+44, 6+17+17+17+17+17+17, 0);
			    	g.drawString("衣服:", 4, 6+17+17+17+17+17+17+17, 0);
			    	if(armorSlot!=0) g.drawString(""+Item.names[armorSlot], 6+4+44, 6+17+17+17+17+17+17+17, 0);
			    	g.drawString("魔法:", 4, 6+17+17+17+17+17+17+17+17, 0);
			    	// actionType is 1-based here, so it must be at least 1 when the status screen
			    	// opens.
			    	g.drawString(""+itemNames[actionType-1], 6+4+44, 6+17+17+17+17+17+17+17+17, 0);
			    } else if(detailMode == 2) {  
			    }
			}else if(cursorIndex==2) {
				drawBox(g, 42, 20, 71, 74, false);
	            try {
					for(int i=0; i<maxColumns; i++) {
						if(extraData[i]>0) {
				    		// Skill slots with id 0 are empty and skipped; the row at battleTurn-1
				    		// is highlighted, and rows are 17 pixels apart.
				    		if(i==battleTurn-1) {
								menu.drawLabel(g, itemNames[extraData[i]-1], 49, 26+i*17, 0x00F7F404);
					    	}else {
					    		menu.drawLabel(g, itemNames[extraData[i]-1], 49, 26+i*17, 0x00E7E7E7);	
					    	}
							drawItemIcon(g, itemIcons[extraData[i]-1], 103+30+12, 25+i*17+2);
						}
					}
				} catch (Exception e) {
					System.out.println("sssssss");
				}
			}else if(cursorIndex==3) { //道具栏
				drawBox(g, 0, 0, 127, 159, false); //道具选择框
				drawOutlinedText(g, "使用", 2, 160-fontHeight-2, 0, 0x00F7FBD6);
				drawOutlinedText(g, "返回", 128-font.stringWidth("返回")-2, 160-fontHeight-2, 0, 0x00F7FBD6);
				if(!itemList.isEmpty())
					for(int i=0; i<Math.min(itemList.size(), 3); i++) {
						try {
							if(i+1==battleTurn) {
								menu.drawLabel(g, ""+((Item)itemList.elementAt(i+scrollOffset)).name, 4, 30+i*35-13, 0x00F7F404);
							}else {
								menu.drawLabel(g, ""+((Item)itemList.elementAt(i+scrollOffset)).name, 4, 30+i*35-13, 0x00E7E7E7);
							}
							clipToScreen(g);
							g.setColor(0xffffff);
							// Types 7 and 9 restore HP, 8 and 10 MP, 1 to 6 add attack, 11 to 18
							// add defence.
							if(((Item)itemList.elementAt(i+scrollOffset)).type==7 || ((Item)itemList.elementAt(i+scrollOffset)).type==9) {
								g.drawString("HP+"+(((Item)itemList.elementAt(i+scrollOffset)).value), 12, 48+i*35-13, 0);
							}else if(((Item)itemList.elementAt(i+scrollOffset)).type==8 || ((Item)itemList.elementAt(i+scrollOffset)).type==10) {
								g.drawString("MP+"+(((Item)itemList.elementAt(i+scrollOffset)).value), 12, 48+i*35-13, 0);
							}else if((((Item)itemList.elementAt(i+scrollOffset)).type>=1&&((Item)itemList.elementAt(i+scrollOffset)).type<=6)) {
								g.drawString("攻+"+(((Item)itemList.elementAt(i+scrollOffset)).value), 12, 48+i*35-13, 0);
							}else if((((Item)itemList.elementAt(i+scrollOffset)).type>=11&&((Item)itemList.elementAt(i+scrollOffset)).type<=18)) {
								g.drawString("防+"+(((Item)itemList.elementAt(i+scrollOffset)).value), 12, 48+i*35-13, 0);
							}
							g.drawString(""+((Item)itemList.elementAt(i+scrollOffset)).price, 96, 48+i*35-13, 0);
						} catch (Exception e) {
							System.out.println(" "+(i+scrollOffset)+"  "+itemList.size());
						}
					}
				// The selected item is compared with the equipped one in the same slot; an empty
				// slot is 0, so itemTable[0] is the baseline, which is why the table has
				// itemCount+1 entries.
				if(selectedItem2 >= 1 && selectedItem2 <= 6) {                       //1-6武器
					if(itemTable[selectedItem2].value > itemTable[bonusState].value) {
				        g.setColor(0xff);
						// A gain is drawn blue and a loss red, and nothing is drawn when they are
						// equal; value 12 against equipped 8 shows "攻+4".
						g.drawString("攻+"+(itemTable[selectedItem2].value-itemTable[bonusState].value), (screenWidth-font.stringWidth("攻+"+(itemTable[selectedItem2].value-itemTable[bonusState].value)))/2, 160-fontHeight-4, 0);
					}else if(itemTable[selectedItem2].value < itemTable[bonusState].value) {
				        g.setColor(0xFF0000);
						g.drawString("攻-"+(itemTable[bonusState].value-itemTable[selectedItem2].value), (screenWidth-font.stringWidth("攻-"+(itemTable[bonusState].value-itemTable[selectedItem2].value)))/2, 160-fontHeight-4, 0);
					}
				}else if(selectedItem2 >= 11 && selectedItem2 <= 14) {               //头盔
					if(itemTable[selectedItem2].value > itemTable[helmetSlot].value) {
				        g.setColor(0xff);
						g.drawString("防+"+(itemTable[selectedItem2].value-itemTable[helmetSlot].value), (screenWidth-font.stringWidth("防+"+(itemTable[selectedItem2].value-itemTable[helmetSlot].value)))/2, 160-fontHeight-4, 0);
					}
					else if(itemTable[selectedItem2].value < itemTable[helmetSlot].value) {
				        g.setColor(0xFF0000);
						g.drawString("防-"+(itemTable[helmetSlot].value-itemTable[selectedItem2].value), (screenWidth-font.stringWidth("防-"+(itemTable[helmetSlot].value-itemTable[selectedItem2].value)))/2, 160-fontHeight-4, 0);
					}
				}else if(selectedItem2 >= 15 && selectedItem2 <= 18) {               //衣服  7 9类为回春， 8 10类为内力
					if(itemTable[selectedItem2].value > itemTable[armorSlot].value) {
				        g.setColor(0xff);
						g.drawString("防+"+(itemTable[selectedItem2].value-itemTable[armorSlot].value), (screenWidth-font.stringWidth("防+"+(itemTable[selectedItem2].value-itemTable[armorSlot].value)))/2, 160-fontHeight-4, 0);
					}
					else if(itemTable[selectedItem2].value < itemTable[armorSlot].value) {
				        g.setColor(0xFF0000);
						g.drawString("防-"+(itemTable[armorSlot].value-itemTable[selectedItem2].value), (screenWidth-font.stringWidth("防-"+(itemTable[armorSlot].value-itemTable[selectedItem2].value)))/2, 160-fontHeight-4, 0);
					}
				}
				drawHud(g,(short) 3,(short) 5);
			}
		}
	}

}
