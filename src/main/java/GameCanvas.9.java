import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

	protected byte mode2 = -1;
	protected byte subState = 0;

	Game game2;
	CollisionGrid menu;

	byte heroAction = 0;                     // 菜单层级：1=主菜单, 2=子菜单, 3=设置项
	byte cursorIndex = 0;                    // 主菜单选中项(1..4)
	byte battleTurn = 0;                     // 子菜单选中行
	byte detailMode = 0;

	byte enemyCount = 0;

	/**
	 * Enemy arrays are parallel and indexed 0..enemyCount-1, so enemyCount must not exceed
	 * maxItems.
	 */
	short[] enemyX = new short[maxItems];
	short[] enemyY = new short[maxItems];
	byte[] enemyState = new byte[maxItems];
	byte[] dir = new byte[maxItems];
	short[] enemyHealth = new short[maxItems];
	byte cellSize = 16;

	byte fadeTimer = 0;
	String message;
	byte[] flags = new byte[50];
	boolean hasDrop = false;
	byte gameMode = 0;

	Image shadowImage;
	Image[] frameImages2 = new Image[24];
	Image imgSprite47;
	Image imgWDaoguang;
	Image effectImage;
	Image glowImage;

	static int cameraX;
	static int cameraY;

	byte phase = 0;
	DialogBox dialog;
	boolean dayMode = false;
	byte maxColumns = 3;
	byte[] extraData;
	byte[] itemIcons;
	Vector effects = new Vector();
	boolean hitLanded = false;
	boolean bossFight = false;
	byte aimDirection;

	short playerX;
	short playerY;
	public short playerX2;
	public short playerY2;

	short camX;
	short camY;

	public short health = 100;
	public short baseAttack = 50;
	byte attack = 0;
	byte attackBonus = 10;

	/**
	 * The last entry, 32760, stays under the short maximum of 32767.
	 */
	short[] expTable = {0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500, 18500, 24000, 32760};
	/**
	 * Indexed by level 0..12; each entry caps baseAttack and sets its regeneration step.
	 */
	short[] defenseTable = {0, 50, 62, 80, 98, 121, 145, 174, 205, 235, 268, 305, 350};

	short baseHp;

	public byte animFrame2 = 0;
	public byte actionState = 0;
	public byte facing = 2;                  // 角色面朝方向：1=上 2=下 3=左 4=右

	byte level = 1;
	byte bonusState = 0;
	byte helmetSlot = 0;
	byte armorSlot = 0;
	byte actionType;

	Vector itemList = new Vector();
	/**
	 * Indexed directly by item id; entry 0 stands for an empty equipment slot.
	 */
	Item[] itemTable = new Item[itemCount + 1];
	byte scrollOffset = 0;                   // 窗口第1个条目在 itemList 中的索引
	byte selectedItem2;

	byte downHeld = 0;
	byte attackFlag = 0;
	byte actionFlag = 0;
	byte keyDown = 0;
	byte okHeld = 0;
	byte comboCount = 0;
	byte dashCount = 0;
	byte downPressed = 0;
	byte climbState = 0;
	byte confirmKey = 0;
	byte actionKey = 0;
	byte cancelKey = 0;
	byte ammo = 0;
	int dropCounter = 0;
	byte animFrame = 0;
	protected boolean exitRequested = false;

	public void updateMenu() {
		if (cancelKey == 1) {
			phase = 0;
		}

		if (downPressed == 1) {}

		if (heroAction == 1) {
			if (comboCount == 1) {
				cursorIndex--;
				if (cursorIndex < 1) {
					cursorIndex = 4;
				}
			} else if (dashCount == 1) {
				cursorIndex++;
				if (cursorIndex > 4) {
					cursorIndex = 1;
				}
			} else if (actionKey == 1 || confirmKey == 1) {
				if (cursorIndex == 4) {
					mode2 = 3; animFrame = 0; subState = 3; exitRequested = true; gameMode = 3; phase = 0;
				} else {
					// Entering a submenu always starts at row 1 with the list scrolled to the top.
					selectedItem2 = 0; detailMode = 1; battleTurn = 1; scrollOffset = 0; heroAction = 2;
				}
			}
		} else if (heroAction == 2) {
			if (cursorIndex != 1) {
				if (cursorIndex == 2) {
					if (comboCount == 1) {
						battleTurn--;
						if (battleTurn < 1) {
							battleTurn = 1;
						}
					} else if (dashCount == 1) {
						battleTurn++;
						if (battleTurn > maxColumns) {
							battleTurn = 1;
						} else if (extraData[battleTurn - 1] == 0) {
							battleTurn = 1;
						}
					} else if (confirmKey == 1 || actionKey == 1) {
						actionType = extraData[battleTurn - 1];
						phase = 0;
					}
				} else if (cursorIndex == 3) {
					if (comboCount == 1) {
						if (battleTurn == 1 && scrollOffset > 0) {
							scrollOffset--;
						} else {
							battleTurn--;
						}
						if (battleTurn < 1) {
							battleTurn = 1;
						}
					} else if (dashCount == 1) {
						// An empty list returns before selection and confirm run. Up on an empty
						// list falls through and leaves selectedItem2 at 0.
						if (itemList.size() == 0) {
							return;
						}
						// The window shows 3 rows starting at scrollOffset. For example, with 5
						// items, offset 2 and row 3, index 4 is selected. Down at row 3 scrolls
						// while items remain below; otherwise the row moves and is clamped to the
						// visible row count.
						if (battleTurn == 3 && (scrollOffset + 3) < itemList.size()) {
							scrollOffset++;
						} else {
							battleTurn++;
						}
						if (battleTurn > Math.min(itemList.size(), 3)) {
							battleTurn = (byte) Math.min(itemList.size(), 3);
						}
					}

					if (battleTurn + scrollOffset <= itemList.size()) {
						selectedItem2 = ((Item) itemList.elementAt(battleTurn + scrollOffset - 1)).itemId;
					} else {
						selectedItem2 = 0;
					}

					// 使用/装备选中物品
					if (confirmKey == 1) {
						// Equip swap: the item already in the slot goes back to stock before the
						// new one is taken. With nothing equipped the slot is 0, so itemTable[0]
						// takes that increment.
						if (selectedItem2 >= 1 && selectedItem2 <= 6) {
							itemTable[bonusState].count++;
							bonusState = selectedItem2;
							itemTable[selectedItem2].count--;
							refreshItemList();
						} else if (selectedItem2 == 7 || selectedItem2 == 9) {
							health = (short) (health + Item.effectValue[selectedItem2]);
							health = (short) (Math.min(health, baseHp));
							itemTable[selectedItem2].count--;
							refreshItemList();
						} else if (selectedItem2 == 8 || selectedItem2 == 10) {
							baseAttack = (short) (baseAttack + Item.effectValue[selectedItem2]);
							// Ids 8 and 10 raise baseAttack to the same cap that regeneration
							// uses.
							baseAttack = (short) (Math.min(baseAttack, defenseTable[level]));
							itemTable[selectedItem2].count--;
							refreshItemList();
						} else if (selectedItem2 >= 11 && selectedItem2 <= 14) {
							itemTable[helmetSlot].count++;
							helmetSlot = selectedItem2;
							itemTable[selectedItem2].count--;
							refreshItemList();
						} else if (selectedItem2 >= 15 && selectedItem2 <= 18) {
							itemTable[armorSlot].count++;
							armorSlot = selectedItem2;
							itemTable[selectedItem2].count--;
							refreshItemList();
						}
					}

					// refreshItemList may drop an item whose count reached 0. These three steps
					// pull the window and row back so battleTurn + scrollOffset stays within the
					// list.
					if (battleTurn + scrollOffset > itemList.size() && scrollOffset > 0) {
						scrollOffset--;
					}

					if (itemList.size() < (3 + scrollOffset) && scrollOffset > 0) {
						scrollOffset--;
					}

					if (battleTurn > itemList.size() && battleTurn > 1) {
						battleTurn--;
					}
				}
			}
		} else if (heroAction == 3) {
			// Rows 1 and 2 both cycle detailMode through 1..3. Row 3 adjusts the tick value
			// instead.
			if (battleTurn != 1 && battleTurn != 2) {
				if (battleTurn == 3) {
					if (comboCount == 1) {
						decrementTick();
					} else if (dashCount == 1) {
						incrementTick();
					}
				}
			} else if (comboCount == 1) {
				detailMode--;
				if (detailMode < 1) {
					detailMode = 3;
				}
			} else if (dashCount == 1) {
				detailMode++;
				if (detailMode > 3) {
					detailMode = 1;
				}
			}
		}
	}

	public void checkHitboxes() {
		for (byte i = 0; i < enemyCount; i++) {
			// A hit sets state 2, which is skipped here, so one swing damages an enemy at most
			// once.
			if (enemyState[i] == 3 || enemyState[i] == 2 || enemyState[i] == 9) {
				continue;
			}
			// Frame 0 of a swing never hits. updateGame2 calls this before advancing animFrame2,
			// so only frames 1 to 3 can land.
			if (animFrame2 < 1) {
				continue;
			}

			// 只检查横纵距离都不超过54的敌人
			if (Math.abs(playerX2 - enemyX[i]) > 54) {
				continue;
			}
			if (Math.abs(playerY2 - enemyY[i]) > 54) {
				continue;
			}

			// The player box is shifted 5 px toward an up or left swing, or widened to 23 px for a
			// right swing. It is tested against a narrower enemy box: 10x18 inset 4 for vertical
			// swings, 18x6 lowered 6 for horizontal ones.
			if (facing == 1) {
				if (enemyY[i] < playerY2 && menu.overlaps(playerX2, playerY2 - 5, 18, 18, enemyX[i] + 4, enemyY[i], 10, 18)) {
					// The compound subtraction narrows back to short with no lower bound, so
					// health can go below zero.
					enemyState[i] = 2; enemyHealth[i] -= attack;
				}
			} else if (facing == 2) {
				if (enemyY[i] > playerY2 && menu.overlaps(playerX2, playerY2, 18, 18, enemyX[i] + 4, enemyY[i], 10, 18)) {
					enemyState[i] = 2; enemyHealth[i] -= attack;
				}
			} else if (facing == 3) {
				if (enemyX[i] < playerX2 && menu.overlaps(playerX2 - 5, playerY2, 18, 18, enemyX[i], enemyY[i] + 6, 18, 6)) {
					enemyState[i] = 2; enemyHealth[i] -= attack;
				}
			} else if (facing == 4) {
				if (enemyX[i] > playerX2 && menu.overlaps(playerX2, playerY2, 23, 18, enemyX[i], enemyY[i] + 6, 18, 6)) {
					enemyState[i] = 2; enemyHealth[i] -= attack;
				}
			}
		}
	}

	public void updateGame2() {
		if (health <= 0) {
			// While animFrame2 is at most 1, the game over is reported. On later ticks, health is
			// held at 0, flags[2] is incremented and dialog type 16 opens.
			if (animFrame2 <= 1) {
				phase = 99;
				game2.onGameOver();
				animFrame2++;
			} else {
				health = 0;
				flags[2]++;
				dialog.dialogType = 16;
				dayMode = true;
				phase = 1;
				dialog.open(dialog.dialogType);
				dialog.show();
			}
		}

		// Regeneration runs whenever dropCounter is a multiple of 60, including 0. The division
		// binds before the addition, so each step is defenseTable[level] / 25 rounded down: level
		// 1 gives 50 * 1000 / 25000 = 2 and level 12 gives 350 * 1000 / 25000 = 14. The result
		// never exceeds defenseTable[level].
		if (dropCounter % 60 == 0) {
			if ((baseAttack + defenseTable[level] * 1000 / 25000) <= defenseTable[level]) {
				baseAttack = (short) (baseAttack + defenseTable[level] * 1000 / 25000);
			} else {
				baseAttack = defenseTable[level];
			}
		}

		// Running actions (2, 3 and 8) take precedence over all input. States 0 and 1 fall through
		// to the input chain, checked in this order: left, right, up, down, skill, attack. Only
		// one branch runs per tick.
		if (actionState != 0 && actionState != 1) {
			if (actionState == 2) {
				checkHitboxes();
				animFrame2++;
				// A swing covers frames 0 to 3. If okHeld is set at frame 4, another swing chains
				// from frame 0.
				if (animFrame2 == 4) {
					if (okHeld == 1) {
						animFrame2 = 0;
					} else {
						actionState = 0;
					}
				}
			} else if (actionState == 3) {
				animFrame2++;
				// State 3 lasts a single tick.
				if (animFrame2 == 1) {
					actionState = 0;
				}
			} else if (actionState == 8) {
				animFrame2++;
				if (actionType == 1) {
					// On frame 4, skill 1 places playerX and playerY next to the hero by facing
					// and sets hitLanded. The skill ends after frame 6.
					if (animFrame2 == 4) {
						hitLanded = true;
						if (facing == 1) {
							playerX = (short) (playerX2 + 3); playerY = (short) (playerY2 - 4);
						} else if (facing == 2) {
							playerX = (short) (playerX2 + 3); playerY = (short) (playerY2 + 4);
						} else if (facing == 3) {
							playerX = (short) (playerX2 + 5); playerY = playerY2;
						} else if (facing == 4) {
							playerX = (short) (playerX2 - 7); playerY = playerY2;
						}
					} else if (animFrame2 > 6) {
						actionState = 0;
						return;
					}
				} else if (actionType == 2) {
					// 按等级回复生命
					if (animFrame2 > 10) {
						if (level >= 1 && level <= 2) {
							health = (short) (health + 40);
						} else if (level >= 3 && level <= 6) {
							health = (short) (health + 60);
						} else if (level >= 7 && level <= 10) {
							health = (short) (health + 120);
						} else if (level >= 11 && level <= 12) {
							health = (short) (health + 200);
						}
						health = (short) (Math.min(health, baseHp));
						actionState = 0;
						return;
					}
				} else if (actionType == 3) {
					if (animFrame2 == 3) {
						// On frame 3, skill 3 replaces every effect with three projectiles toward
						// the facing. The middle projectile sits ahead of the outer two.
						effects.removeAllElements();
						bossFight = true;
						if (facing == 1) {
							effects.addElement(new Projectile(playerX2 - 10 + 8 - 4, playerY2 + 10 - 1, (byte) 1, true));
							effects.addElement(new Projectile(playerX2 - 10 + 17 - 4, playerY2 + 10 - 3, (byte) 1, true));
							effects.addElement(new Projectile(playerX2 - 10 + 26 - 4, playerY2 + 10 - 1, (byte) 1, true));
						} else if (facing == 2) {
							effects.addElement(new Projectile(playerX2 - 10 + 8 - 4, playerY2 + 1, (byte) 2, true));
							effects.addElement(new Projectile(playerX2 - 10 + 17 - 4, playerY2 + 7, (byte) 2, true));
							effects.addElement(new Projectile(playerX2 - 10 + 26 - 4, playerY2 + 1, (byte) 2, true));
						} else if (facing == 3) {
							effects.addElement(new Projectile(playerX2 + 4 + 3, playerY2 - 14 + 8, (byte) 3, true));
							effects.addElement(new Projectile(playerX2 + 4, playerY2 - 14 + 15, (byte) 3, true));
							effects.addElement(new Projectile(playerX2 + 4 + 3, playerY2 - 14 + 22, (byte) 3, true));
						} else if (facing == 4) {
							effects.addElement(new Projectile(playerX2 - 4 + 2, playerY2 - 14 + 8, (byte) 4, true));
							effects.addElement(new Projectile(playerX2 - 4 + 4, playerY2 - 14 + 15, (byte) 4, true));
							effects.addElement(new Projectile(playerX2 - 4 + 2, playerY2 - 14 + 22, (byte) 4, true));
						}
					}
					if (animFrame2 > 10) {
						actionState = 0;
					}
				}
			}
		} else if (downPressed == 1 || downHeld == 1) {
			actionState = 1;
			if (animFrame2 + 1 > 4) { animFrame2 = 1; } else { animFrame2++; }
			// When moveHero returns true, only the facing changes. Otherwise a hero not yet facing
			// this way turns in place and returns, and the 4-pixel step starts on the next tick.
			// The other three directions follow the same pattern.
			if (moveHero((byte) 4, (byte) 4)) {
				facing = 3;
			} else {
				if (facing != 3) { facing = 3; return; }
				playerX2 = (short) (playerX2 - 4);
			}
		} else if (climbState == 1 || attackFlag == 1) {
			actionState = 1;
			if (animFrame2 + 1 > 4) { animFrame2 = 1; } else { animFrame2++; }
			if (moveHero((byte) 4, (byte) 4)) {
				facing = 4;
			} else {
				if (facing != 4) { facing = 4; return; }
				playerX2 = (short) (playerX2 + 4);
			}
		} else if (comboCount == 1 || actionFlag == 1) {
			actionState = 1;
			if (animFrame2 + 1 > 4) { animFrame2 = 1; } else { animFrame2++; }
			if (moveHero((byte) 4, (byte) 4)) {
				facing = 1;
			} else {
				if (facing != 1) { facing = 1; return; }
				playerY2 = (short) (playerY2 - 4);
			}
		} else if (dashCount == 1 || keyDown == 1) {
			actionState = 1;
			if (animFrame2 + 1 > 4) { animFrame2 = 1; } else { animFrame2++; }
			if (moveHero((byte) 4, (byte) 4)) {
				facing = 2;
			} else {
				if (facing != 2) { facing = 2; return; }
				playerY2 = (short) (playerY2 + 4);
			}
		} else if (ammo == 1) {
			// 释放技能：消耗内力
			if (!hitLanded && !bossFight) {
				if ((baseAttack - itemIcons[actionType - 1]) >= 0) {
					baseAttack = (short) (baseAttack - itemIcons[actionType - 1]);
					actionState = 8;
					aimDirection = facing;
					animFrame2 = 1;
				} else {
					message = "内力不足";
					hasDrop = true;
					fadeTimer = 1;
				}
			}
		} else if (actionKey == 1 && phase != 1 && actionState != 2) {
			actionState = 2;
			animFrame2 = 0;
		} else if (actionState != 3 && actionState != 2) {
			animFrame2 = 0;
			actionState = 0;
		}
	}

	public void drawPlayer(Graphics show) {
		if (health <= 0) {
			show.setClip(camX, camY, 20, 25);
			if (facing == 1) {
				show.drawImage(imgSprite47, camX - 160, camY - 25, 0);
			} else if (facing == 2) {
				show.drawImage(imgSprite47, camX - 160, camY, 0);
			} else if (facing == 3) {
				show.drawImage(imgSprite47, camX - 160, camY - 50, 0);
			} else if (facing == 4) {
				show.drawImage(imgSprite47, camX - 160, camY - 75, 0);
			}
			show.setClip(0, 0, 100, 100);
			show.setColor(0xff0000);
			show.drawString("xx " + animFrame2, 20, 40, 0);
			return;
		}

		if (phase == 3) {
			// The cast through byte keeps only the low 8 bits, so a screen offset outside
			// -128..127 wraps, for example 130 becomes -126. Outside phase 3, camX and camY keep
			// their last values.
			camX = (short) ((byte) (playerX2 - cameraX - 1));
			camY = (short) ((byte) (playerY2 - cameraY - 7));
		}

		// imgSprite47 rows by facing: down at 0, up at -25, left at -50, right at -75. The 20x25
		// clip selects one cell. Column offset 160 is the pose for state 3 and for death.
		show.setClip(camX, camY, 20, 25);
		show.drawImage(shadowImage, camX + 1, camY + 17, 0);

		if (actionState == 0) {
			if (facing == 1) {
				show.drawImage(imgSprite47, camX, camY - 25, 0);
			} else if (facing == 2) {
				show.drawImage(imgSprite47, camX, camY, 0);
			} else if (facing == 3) {
				show.drawImage(imgSprite47, camX, camY - 50, 0);
			} else if (facing == 4) {
				show.drawImage(imgSprite47, camX, camY - 75, 0);
			}
		} else if (actionState == 1) {
			// Walk frames 1 and 3 use columns 1 and 2 through camX - 20 - 20 * (frame / 3), where
			// 1/3 = 0 and 3/3 = 1. Frames 2 and 4 reuse the standing column.
			if (facing == 1) {
				if (animFrame2 != 2 && animFrame2 != 4) {
					show.drawImage(imgSprite47, camX - 20 - 20 * (animFrame2 / 3), camY - 25, 0);
				} else {
					show.drawImage(imgSprite47, camX, camY - 25, 0);
				}
			} else if (facing == 2) {
				if (animFrame2 != 2 && animFrame2 != 4) {
					show.drawImage(imgSprite47, camX - 20 - 20 * (animFrame2 / 3), camY, 0);
				} else {
					show.drawImage(imgSprite47, camX, camY, 0);
				}
			} else if (facing == 3) {
				if (animFrame2 != 2 && animFrame2 != 4) {
					show.drawImage(imgSprite47, camX - 20 - 20 * (animFrame2 / 3), camY - 50, 0);
				} else {
					show.drawImage(imgSprite47, camX, camY - 50, 0);
				}
			} else if (facing == 4) {
				if (animFrame2 != 2 && animFrame2 != 4) {
					show.drawImage(imgSprite47, camX - 20 - 20 * (animFrame2 / 3), camY - 75, 0);
				} else {
					show.drawImage(imgSprite47, camX, camY - 75, 0);
				}
			}
		} else if (actionState == 2) {
			// Facing up, the slash is drawn before the body so it sits behind it. Other facings
			// draw the slash after the body. drawFrame receives world coordinates (playerX2,
			// playerY2), not camX/camY.
			if (facing == 1) {
				if (animFrame2 == 0) {
					show.setClip(camX, camY, 20, 25);
					show.drawImage(imgSprite47, camX - 60, camY - 25, 0);
				} else if (animFrame2 == 1) {
					menu.drawFrame(show, effectImage, playerX2, playerY2 - 10, 20, 36, 60, 0);
					show.setClip(camX, camY, 20, 25);
					show.drawImage(imgSprite47, camX - 60, camY - 25, 0);
				} else if (animFrame2 == 2) {
					menu.drawFrame(show, effectImage, playerX2, playerY2 - 10, 20, 36, 80, 0);
					show.setClip(camX, camY, 20, 25);
					show.drawImage(imgSprite47, camX - 60 - 20, camY - 25, 0);
				} else if (animFrame2 == 3) {
					menu.drawFrame(show, effectImage, playerX2, playerY2 - 10, 20, 36, 100, 0);
					show.setClip(camX, camY, 20, 25);
					show.drawImage(imgSprite47, camX - 60 - 40, camY - 25, 0);
				}
			} else if (facing == 2) {
				if (animFrame2 == 0) {
					show.drawImage(imgSprite47, camX - 60, camY, 0);
				} else if (animFrame2 == 1) {
					show.drawImage(imgSprite47, camX - 60, camY, 0);
					menu.drawFrame(show, effectImage, playerX2, playerY2 - 7, 20, 36, 0, 0);
				} else if (animFrame2 == 2) {
					show.drawImage(imgSprite47, camX - 80, camY, 0);
					menu.drawFrame(show, effectImage, playerX2, playerY2 - 7, 20, 36, 20, 0);
				} else if (animFrame2 == 3) {
					show.drawImage(imgSprite47, camX - 100, camY, 0);
					menu.drawFrame(show, effectImage, playerX2, playerY2 - 7, 20, 36, 40, 0);
				}
			} else if (facing == 3) {
				if (animFrame2 == 0) {
					show.drawImage(imgSprite47, camX - 60, camY - 50, 0);
				} else if (animFrame2 == 1) {
					show.drawImage(imgSprite47, camX - 60, camY - 50, 0);
					menu.drawFrame(show, imgWDaoguang, playerX2 - 8, playerY2 - 7, 27, 27, 0, 0);
				} else if (animFrame2 == 2) {
					show.drawImage(imgSprite47, camX - 60 - 20, camY - 50, 0);
					menu.drawFrame(show, imgWDaoguang, playerX2 - 8, playerY2 - 7, 20, 27, 33, 0);
				} else if (animFrame2 == 3) {
					show.drawImage(imgSprite47, camX - 60 - 40, camY - 50, 0);
					menu.drawFrame(show, imgWDaoguang, playerX2 - 4, playerY2 - 7, 20, 27, 64, 0);
				}
			} else if (facing == 4) {
				if (animFrame2 == 0) {
					show.drawImage(imgSprite47, camX - 60, camY - 75, 0);
				} else if (animFrame2 == 1) {
					show.drawImage(imgSprite47, camX - 60, camY - 75, 0);
					menu.drawFrame(show, imgWDaoguang, playerX2 + 6 + 4, playerY2 - 7, 20, 27, 0, 31);
				} else if (animFrame2 == 2) {
					show.drawImage(imgSprite47, camX - 60 - 20, camY - 75, 0);
					menu.drawFrame(show, imgWDaoguang, playerX2 + 4 + 4, playerY2 - 7, 20, 27, 32, 31);
				} else if (animFrame2 == 3) {
					show.drawImage(imgSprite47, camX - 60 - 40, camY - 75, 0);
					menu.drawFrame(show, imgWDaoguang, playerX2 + 7 + 4, playerY2 - 7, 20, 27, 66, 31);
				}
			}
		} else if (actionState == 3) {
			show.setClip(camX, camY, 20, 25);
			if (facing == 1) {
				show.drawImage(imgSprite47, camX - 160, camY - 25, 0);
			} else if (facing == 2) {
				show.drawImage(imgSprite47, camX - 160, camY, 0);
			} else if (facing == 3) {
				show.drawImage(imgSprite47, camX - 160, camY - 50, 0);
			} else if (facing == 4) {
				show.drawImage(imgSprite47, camX - 160, camY - 75, 0);
			}
		} else if (actionState == 8) {
			if (actionType == 2) {
				// The skill 2 glow alternates between two 20 px columns on each frame.
				menu.drawFrame(show, glowImage, playerX2 - 1, playerY2 - 7 + 2, 20, 23, animFrame2 % 2 * 20, 0);
			} else if (facing == 1) {
				if (animFrame2 == 1) {
					show.setClip(camX, camY - 8, 20, 30);
					show.drawImage(effectImage, camX - 60, camY - 8, 0);
				} else if (animFrame2 == 2) {
					show.setClip(camX + 3, camY - 8, 20, 30);
					show.drawImage(effectImage, camX + 3 - 60 - 20, camY - 8, 0);
				} else if (animFrame2 == 3) {
					show.setClip(camX - 2, camY - 8, 20, 30);
					show.drawImage(effectImage, camX - 2 - 60 - 40, camY - 8, 0);
				} else {
					show.drawImage(imgSprite47, camX - 60, camY - 25, 0);
				}
				// The effect clip starts at camY - 8 and is taller, so the body cell clip is
				// restored before the body is drawn on frames 1 to 3.
				if (animFrame2 <= 3) {
					show.setClip(camX, camY, 20, 25);
					show.drawImage(imgSprite47, camX - 60 - (animFrame2 - 1) * 20, camY - 25, 0);
				}
			} else if (facing == 2) {
				if (animFrame2 == 1) {
					show.drawImage(imgSprite47, camX - 60, camY, 0);
					show.setClip(camX, camY - 4, 20, 30);
					show.drawImage(effectImage, camX, camY - 4, 0);
				} else if (animFrame2 == 2) {
					show.drawImage(imgSprite47, camX - 80, camY, 0);
					show.setClip(camX + 3, camY - 4, 20, 30);
					show.drawImage(effectImage, camX + 3 - 20, camY - 4, 0);
				} else if (animFrame2 == 3) {
					show.drawImage(imgSprite47, camX - 80, camY, 0);
					show.setClip(camX - 2, camY - 4, 20, 30);
					show.drawImage(effectImage, camX - 2 - 40, camY - 4, 0);
				} else {
					show.drawImage(imgSprite47, camX, camY, 0);
				}
			} else if (facing == 3) {
				if (animFrame2 <= 3) {
					show.drawImage(imgSprite47, camX - 40 - (animFrame2 - 1) * 20, camY - 50, 0);
				} else {
					show.drawImage(imgSprite47, camX, camY - 50, 0);
				}
				if (animFrame2 == 1) {
					show.setClip(camX - 4, camY, 10, 28);
					show.drawImage(imgWDaoguang, camX - 4, camY, 0);
				} else if (animFrame2 == 2) {
					show.setClip(camX - 4, camY, 22, 28);
					show.drawImage(imgWDaoguang, camX - 4 - 10, camY, 0);
				} else if (animFrame2 == 3) {
					show.setClip(camX - 4, camY, 13, 28);
					show.drawImage(imgWDaoguang, camX - 4 - 32, camY, 0);
				}
			} else if (facing == 4) {
				if (animFrame2 <= 3) {
					show.drawImage(imgSprite47, camX - 40 - (animFrame2 - 1) * 20, camY - 75, 0);
				} else {
					show.drawImage(imgSprite47, camX, camY - 75, 0);
				}
				if (animFrame2 == 1) {
					show.setClip(camX + 14, camY, 10, 28);
					show.drawImage(imgWDaoguang, camX + 14, camY - 28, 0);
				} else if (animFrame2 == 2) {
					show.setClip(camX + 14, camY, 22, 28);
					show.drawImage(imgWDaoguang, camX + 14 - 10, camY - 28, 0);
				} else if (animFrame2 == 3) {
					show.setClip(camX + 14, camY, 13, 28);
					show.drawImage(imgWDaoguang, camX + 14 - 32, camY - 28, 0);
				}
			}
		}
	}
}
