import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Entity state lives in parallel arrays indexed by slot (enemyX, enemyY, entityType, enemyState,
 * dir, enemyTimer); one index must address the same entity in all of them.
 */
public class GameCanvas extends Canvas {
	// screen dimensions
	short screenWidth = 128;
	short screenHeight = 160;

	// shared helper for region drawing and random numbers
	CollisionGrid menu;

	Vector bullets = new Vector();
	short[] enemyX = new short[maxItems];
	short[] enemyY = new short[maxItems];
	byte[] entityType = new byte[maxItems];
	byte[] enemyState = new byte[maxItems];
	byte[] dir = new byte[maxItems];
	byte[] enemyTimer = new byte[maxItems];
	byte cellSize = 16;
	byte[] flags = new byte[50];
	boolean finished = false;

	byte gameMode = 0;

	String[] lines = new String[70];

	int charCursor = 0;

	Image shadowImage;

	// effect sprites
	Image effectSheet;
	Image effectSheetWide;

	Image[] frameImages2 = new Image[24];

	Image glowImage;

	public byte rows = 12;
	public byte cols = 12;

	/**
	 * Static, so every instance shares one camera; drawSprite subtracts these from world
	 * coordinates.
	 */
	static int cameraX;
	static int cameraY;
	byte phase = 0;
	byte stepCounter;
	boolean dayMode = false;

	byte energy = 0;
	byte[] extraData;
	Vector effects = new Vector();
	public short playerX2;
	public short playerY2;
	short camX;
	short camY;
	public short health = 100;
	public short baseAttack = 50;
	int score = 0;

	byte defense = 0;
	byte attack = 0;
	byte attackBonus = 10;
	byte defenseBonus = 0;
	byte rewardIndex = 0;
	short[] expTable = { 0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500,
			18500, 24000, 32760 };
	/**
	 * attackTable, speedTable and dodgeTable are indexed by level, which must stay within 1..12;
	 * index 0 is never read while level starts at 1.
	 */
	short[] attackTable = { 0, 100, 128, 160, 194, 233, 281, 340, 414, 502,
			592, 694, 815 };
	byte[] speedTable = { 0, 1, 1, 1, 2, 2, 2, 4, 4, 5, 6, 8, 10 };
	byte[] dodgeTable = { 0, 7, 8, 10, 12, 14, 17, 20, 23, 26, 30, 34, 38 };
	short baseHp;
	public byte animFrame2 = 0;
	int bossBar = 100;

	public byte actionState = 0;
	public byte facing = 2;

	byte level = 1;
	byte bonusState = 0;

	byte helmetSlot = 0;
	byte armorSlot = 0;
	byte actionType;
	byte itemCount = 18;

	/**
	 * Sized itemCount + 1 so items use indices 1..itemCount and 0 can mean an empty slot. Field
	 * initializers run in textual order, so itemCount must stay declared above this line or the
	 * array gets length 1.
	 */
	Item[] itemTable = new Item[itemCount + 1];

	byte mapId = 1;
	int dropCounter = 0;

	protected boolean fighting = false;
	protected boolean keyHeld = false;
	protected boolean blockInput = false;
	protected boolean exitRequested = false;

	// draws the entity at the given index, picking the frame by type, state and direction
	public void drawSprite(Graphics g, int ix) {
		// Skip entities outside the 128x160 view, allowing 18 px so partly visible sprites still
		// draw.
		if (enemyX[ix] - cameraX < -18
				|| enemyX[ix] - cameraX > 128
				|| enemyY[ix] - cameraY < -18
				|| enemyY[ix] - cameraY > 170) {
			return;
		}

		// Types 17 and 20 take the last branch, 18 and 19/21 the middle ones, and every other type
		// draws nothing.
		if (entityType[ix] != 17 && entityType[ix] != 20) {

			if (entityType[ix] == 18) {
				int i = ix;

				// This type's window is 29 px tall, starting 4 px higher than the others, and its
				// frames are cut by drawRegion instead of a shifted full-sheet drawImage.
				g.setClip(enemyX[i] - 1 - cameraX, enemyY[i] - 11 - cameraY,
						20, 29);
				// The shadow sits 17 px below the sprite's top edge, at y + 10.
				g.drawImage(shadowImage, enemyX[i] - 1 - cameraX, enemyY[i] - 7
						+ 17 - cameraY, 0);
				if (enemyState[i] == 0 || enemyState[i] == 20) {
					// In this sheet dir 1 is row 0 and dir 2 is row 25; the sheets for 17, 19, 20
					// and 21 have those two rows swapped.
					if (dir[i] == 1) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
								enemyY[i] - 7, 20, 25, 0, 0);
					} else if (dir[i] == 2) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
								enemyY[i] - 7, 20, 25, 0, 25);
					} else if (dir[i] == 3) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
								enemyY[i] - 7, 20, 25, 0, 50);
					} else if (dir[i] == 4) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
								enemyY[i] - 7, 20, 25, 0, 75);
					}
				} else if (enemyState[i] == 1 || enemyState[i] == 5) {
					if (dir[i] == 1) {
						// Walk cycle: timer 2 and 4 show the standing column. Otherwise the column
						// is 20 + timer/3*20, so timer 1 gives 20 and timer 3 or 5 gives 40.
						if (enemyTimer[i] == 2 || enemyTimer[i] == 4) {
							menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
									enemyY[i] - 7, 20, 25, 0, 0);
						} else {
							menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
									enemyY[i] - 7, 20, 25, 20 + enemyTimer[i]
											/ 3 * 20, 0);
						}
					} else if (dir[i] == 2) {
						if (enemyTimer[i] == 2 || enemyTimer[i] == 4) {
							menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
									enemyY[i] - 7, 20, 25, 0, 25);
						} else {
							menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
									enemyY[i] - 7, 20, 25, 20 + enemyTimer[i]
											/ 3 * 20, 25);
						}
					} else if (dir[i] == 3) {
						if (enemyTimer[i] == 2 || enemyTimer[i] == 4) {
							menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
									enemyY[i] - 7, 20, 25, 0, 50);
						} else {
							// Dirs 3 and 4 have only two walk columns, 0 and 20, chosen by timer
							// parity.
							menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
									enemyY[i] - 7, 20, 25,
									enemyTimer[i] % 2 * 20, 50);
						}
					} else if (dir[i] == 4) {
						if (enemyTimer[i] == 2 || enemyTimer[i] == 4) {
							menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
									enemyY[i] - 7, 20, 25, 0, 75);
						} else {
							menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
									enemyY[i] - 7, 20, 25,
									enemyTimer[i] % 2 * 20, 75);
						}
					}
				} else if (enemyState[i] == 2) {
					if (dir[i] == 1) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
								enemyY[i] - 7, 20, 25, 60, 0);
					} else if (dir[i] == 2) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
								enemyY[i] - 7, 20, 25, 60, 25);
					} else if (dir[i] == 3) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
								enemyY[i] - 7, 20, 25, 40, 50);
					} else if (dir[i] == 4) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1,
								enemyY[i] - 7, 20, 25, 40, 75);
					}

					// State 2 lasts exactly one drawn frame: drawing it resets the state, so this
					// method changes game state and must be called once per frame per entity.
					enemyState[i] = 0;
				} else if (enemyState[i] == 9) {
					// Shake: 4 - timer%2*8 moves the frame +4 px on even ticks and -4 px on odd
					// ticks.
					if (dir[i] == 1) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1 + 4 - enemyTimer[i]
								% 2 * 8, enemyY[i] - 7, 20, 25, 60, 0);
					} else if (dir[i] == 2) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1 + 4 - enemyTimer[i]
								% 2 * 8, enemyY[i] - 7, 20, 25, 60, 25);
					} else if (dir[i] == 3) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1 + 4 - enemyTimer[i]
								% 2 * 8, enemyY[i] - 7, 20, 25, 40, 50);
					} else if (dir[i] == 4) {
						menu.drawRegion(g, frameImages2[18], enemyX[i] - 1 + 4 - enemyTimer[i]
								% 2 * 8, enemyY[i] - 7, 20, 25, 40, 75);
					}

				} else if (enemyState[i] == 4) {
					if (dir[i] == 1) {
						// Frames here come from separate sheets in three columns chosen by (timer
						// - 1) % 3, so timer 1, 2, 3, 4 give 0, 1, 2, 0. Up-facing frames are 33
						// px tall and start 10 px higher.
						menu.drawRegion(g, effectSheet, enemyX[i] - 1, enemyY[i] - 7
								- 10, 20, 33, (enemyTimer[i] - 1) % 3 * 20, 0);
					} else if (dir[i] == 2) {
						menu.drawRegion(g, effectSheet, enemyX[i] - 1, enemyY[i] - 7,
								20, 33, (enemyTimer[i] - 1) % 3 * 20, 33);
					} else if (dir[i] == 3) {
						// Side frames are 37 px wide; facing dir 3 they extend 20 px to the left
						// of the entity.
						menu.drawRegion(g, effectSheetWide, enemyX[i] - 1 - 20, enemyY[i]
								- 7, 37, 25, (enemyTimer[i] - 1) % 3 * 37, 0);
					} else if (dir[i] == 4) {
						menu.drawRegion(g, effectSheetWide, enemyX[i] - 1, enemyY[i] - 7,
								37, 25, (enemyTimer[i] - 1) % 3 * 37, 25);
					}

				}
			} else {
				if (entityType[ix] != 19 && entityType[ix] != 21) {

					return;
				}

				int i = ix;
				// The clip opens a 20x25 window at the entity, and the whole sheet is drawn
				// shifted left by the column offset and up by the row offset, so only one cell
				// shows.
				g.setClip(enemyX[i] - 1 - cameraX, enemyY[i] - 7 - cameraY, 20,
						25);
				g.drawImage(shadowImage, enemyX[i] - 1 - cameraX, enemyY[i] - 7
						+ 17 - cameraY, 0);
				if (enemyState[i] == 0) {
					if (dir[i] == 1) {
						// In these sheets dir 2 is row 0, dir 1 row 25, dir 3 row 50 and dir 4 row
						// 75.
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- cameraX, enemyY[i] - 7 - 25 - cameraY, 0);
					} else if (dir[i] == 2) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- cameraX, enemyY[i] - 7 - cameraY, 0);
					} else if (dir[i] == 3) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- cameraX, enemyY[i] - 7 - 50 - cameraY, 0);
					} else if (dir[i] == 4) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- cameraX, enemyY[i] - 7 - 75 - cameraY, 0);
					}
				} else if (enemyState[i] == 1 || enemyState[i] == 5) {
					if (dir[i] == 1) {
						if (enemyTimer[i] == 2 || enemyTimer[i] == 4) {
							g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
									- cameraX, enemyY[i] - 7 - 25 - cameraY, 0);
						} else {
							g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
									- 20 - 20 * (enemyTimer[i] / 3) - cameraX,
									enemyY[i] - 7 - 25 - cameraY, 0);
						}
					} else if (dir[i] == 2) {
						if (enemyTimer[i] == 2 || enemyTimer[i] == 4) {
							g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
									- cameraX, enemyY[i] - 7 - cameraY, 0);
						} else {
							g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
									- 20 - 20 * (enemyTimer[i] / 3) - cameraX,
									enemyY[i] - 7 - cameraY, 0);
						}
					} else if (dir[i] == 3) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 20 * (enemyTimer[i] % 2) - cameraX, enemyY[i]
								- 7 - 50 - cameraY, 0);
					} else if (dir[i] == 4) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 20 * (enemyTimer[i] % 2) - cameraX, enemyY[i]
								- 7 - 75 - cameraY, 0);
					}
				} else if (enemyState[i] == 2) {
					if (dir[i] == 1) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 100 - cameraX, enemyY[i] - 7 - 25 - cameraY, 0);
					} else if (dir[i] == 2) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 100 - cameraX, enemyY[i] - 7 - cameraY, 0);
					} else if (dir[i] == 3) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 100 - cameraX, enemyY[i] - 7 - 50 - cameraY, 0);
					} else if (dir[i] == 4) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 100 - cameraX, enemyY[i] - 7 - 75 - cameraY, 0);
					}

					// For types 19 and 21, the one-frame state 2 leads into state 4 instead of 0.
					enemyState[i] = 4;
				} else if (enemyState[i] == 9) {
					// The clip window moves with the shake offset; without it the shaken frame
					// would be cut off on one side.
					g.setClip(enemyX[i] - 1 - cameraX + 4 - enemyTimer[i] % 2 * 8,
							enemyY[i] - 7 - cameraY, 20, 25);
					if (dir[i] == 1) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1 - 100
								- cameraX + 4 - enemyTimer[i] % 2 * 8,
								enemyY[i] - 7 - 25 - cameraY, 0);
					} else if (dir[i] == 2) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1 - 100
								- cameraX + 4 - enemyTimer[i] % 2 * 8, enemyY[i] - 7
								- cameraY, 0);
					} else if (dir[i] == 3) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1 - 100
								- cameraX + 4 - enemyTimer[i] % 2 * 8, enemyY[i] - 7
								- 50 - cameraY, 0);
					} else if (dir[i] == 4) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1 - 100
								- cameraX + 4 - enemyTimer[i] % 2 * 8, enemyY[i] - 7
								- 75 - cameraY, 0);
					}

				} else if (enemyState[i] == 4 || enemyState[i] == 6) {
					// Every sixth tick (timer 0, 6, 12, ...) shows the alternate column, 60 here
					// and 80 for types 17/20; other ticks show 40 here and 60 for 17/20.
					if (enemyTimer[i] % 6 == 0) {
						if (dir[i] == 1) {
							g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
									- 60 - cameraX, enemyY[i] - 7 - 25 - cameraY, 0);
						} else if (dir[i] == 2) {
							g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
									- 60 - cameraX, enemyY[i] - 7 - cameraY, 0);
						} else if (dir[i] == 3) {
							g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
									- 60 - cameraX, enemyY[i] - 7 - 50 - cameraY, 0);
						} else if (dir[i] == 4) {
							g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
									- 60 - cameraX, enemyY[i] - 7 - 75 - cameraY, 0);
						}
					} else if (dir[i] == 1) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 40 - cameraX, enemyY[i] - 7 - 25 - cameraY, 0);
					} else if (dir[i] == 2) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 40 - cameraX, enemyY[i] - 7 - cameraY, 0);
					} else if (dir[i] == 3) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 40 - cameraX, enemyY[i] - 7 - 50 - cameraY, 0);
					} else if (dir[i] == 4) {
						g.drawImage(frameImages2[entityType[i]], enemyX[i] - 1
								- 40 - cameraX, enemyY[i] - 7 - 75 - cameraY, 0);
					}
				}
			}
		} else {
			final int ix2 = ix;

			g.setClip(enemyX[ix2] - 1 - cameraX, enemyY[ix2] - 7 - cameraY, 20,
					25);
			g.drawImage(shadowImage, enemyX[ix2] - 1 - cameraX, enemyY[ix2] - 7
					+ 17 - cameraY, 0);
			// States not listed below leave only the shadow drawn.
			if (enemyState[ix2] == 0) {
				if (dir[ix2] == 1) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- cameraX, enemyY[ix2] - 7 - 25 - cameraY, 0);
				} else if (dir[ix2] == 2) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- cameraX, enemyY[ix2] - 7 - cameraY, 0);
				} else if (dir[ix2] == 3) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- cameraX, enemyY[ix2] - 7 - 50 - cameraY, 0);
				} else if (dir[ix2] == 4) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- cameraX, enemyY[ix2] - 7 - 75 - cameraY, 0);
				}
			} else if (enemyState[ix2] == 1) {
				if (dir[ix2] == 1) {
					if (enemyTimer[ix2] == 2 || enemyTimer[ix2] == 4) {
						g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
								- cameraX, enemyY[ix2] - 7 - 25 - cameraY, 0);
					} else {
						g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
								- 20 - 20 * (enemyTimer[ix2] / 3) - cameraX,
								enemyY[ix2] - 7 - 26 - cameraY, 0);
					}
				} else if (dir[ix2] == 2) {
					if (enemyTimer[ix2] == 2 || enemyTimer[ix2] == 4) {
						g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
								- cameraX, enemyY[ix2] - 7 - cameraY, 0);
					} else {
						g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
								- 20 - 20 * (enemyTimer[ix2] / 3) - cameraX,
								enemyY[ix2] - 7 - cameraY, 0);
					}
				} else if (dir[ix2] == 3) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 20 * (enemyTimer[ix2] % 2) - cameraX, enemyY[ix2]
							- 7 - 51 - cameraY, 0);
				} else if (dir[ix2] == 4) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 20 * (enemyTimer[ix2] % 2) - cameraX, enemyY[ix2]
							- 7 - 75 - cameraY, 0);
				}
			} else if (enemyState[ix2] == 2) {
				if (dir[ix2] == 1) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 140 - cameraX, enemyY[ix2] - 7 - 25 - cameraY, 0);
				} else if (dir[ix2] == 2) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 140 - cameraX, enemyY[ix2] - 7 - cameraY, 0);
				} else if (dir[ix2] == 3) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 140 - cameraX, enemyY[ix2] - 7 - 50 - cameraY, 0);
				} else if (dir[ix2] == 4) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 140 - cameraX, enemyY[ix2] - 7 - 75 - cameraY, 0);
				}

				enemyState[ix2] = 0;
			} else if (enemyState[ix2] == 9) {
				g.setClip(enemyX[ix2] - 1 - cameraX + 4 - enemyTimer[ix2] % 2
						* 8, enemyY[ix2] - 7 - cameraY, 20, 25);
				if (dir[ix2] == 1) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1 - 140
							- cameraX + 4 - enemyTimer[ix2] % 2 * 8, enemyY[ix2] - 7
							- 25 - cameraY, 0);
				} else if (dir[ix2] == 2) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1 - 140
							- cameraX + 4 - enemyTimer[ix2] % 2 * 8, enemyY[ix2] - 7
							- cameraY, 0);
				} else if (dir[ix2] == 3) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1 - 140
							- cameraX + 4 - enemyTimer[ix2] % 2 * 8, enemyY[ix2] - 7
							- 50 - cameraY, 0);
				} else if (dir[ix2] == 4) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1 - 140
							- cameraX + 4 - enemyTimer[ix2] % 2 * 8, enemyY[ix2] - 7
							- 75 - cameraY, 0);
				}

			} else if (enemyState[ix2] == 4) {
				if (enemyTimer[ix2] % 6 == 0) {
					if (dir[ix2] == 1) {
						g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
								- 80 - cameraX, enemyY[ix2] - 7 - 26 - cameraY, 0);
					} else if (dir[ix2] == 2) {
						g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
								- 80 - cameraX, enemyY[ix2] - 7 - cameraY, 0);
					} else if (dir[ix2] == 3) {
						g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
								- 80 - cameraX, enemyY[ix2] - 7 - 50 - cameraY, 0);
					} else if (dir[ix2] == 4) {
						g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
								- 80 - cameraX, enemyY[ix2] - 7 - 75 - cameraY, 0);
					}
				} else if (dir[ix2] == 1) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 60 - cameraX, enemyY[ix2] - 7 - 25 - cameraY, 0);
				} else if (dir[ix2] == 2) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 60 - cameraX, enemyY[ix2] - 7 - cameraY, 0);
				} else if (dir[ix2] == 3) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 60 - cameraX, enemyY[ix2] - 7 - 50 - cameraY, 0);
				} else if (dir[ix2] == 4) {
					g.drawImage(frameImages2[entityType[ix2]], enemyX[ix2] - 1
							- 60 - cameraX, enemyY[ix2] - 7 - 75 - cameraY, 0);
				}
			}
		}
	}

	public void drawOverlay(Graphics g) {
	}

	public void drawFrame(Graphics g) {
		// Sprite drawing leaves a small clip set, so reset it before filling the background.
		clipToScreen(g);

		g.setColor(15525849);
		g.fillRect(0, 0, 128, 160);
		g.setColor(9538681);
		g.fillRect(0, 0, 8, 160);
		g.fillRect(120, 0, 8, 160);
		// randomly placed thin vertical streaks
		for (byte i = 0; i < 10; i++) {
			// Streak positions and lengths are rerolled on every call, so they change each time
			// the frame is drawn.
			g.fillRect(18 + i * (8 + menu.randomInt(3)), menu.randomInt(160), 1, 10 + menu.randomInt(40));
		}
	}

	public void drawMenu(Graphics g, int ay, int sy) {
		String tempStr = menuItems[gameMode];
		if (exitRequested) {
			// With an exit pending in mode 0, show the last menu entry instead.
			if (gameMode == 0) {
				tempStr = menuItems[menuItems.length - 1];
			}
		}
		wrapText(tempStr, 2);
		// Four lines are always drawn at 16 px spacing, from lines[0..3].
		for (int line = 0; line < 4; line++) {
			drawOutlinedText(g, lines[line], ay, sy + line * 16, 11021071,
					16776959);
		}
	}

	public void clipToScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// moves the camera to follow the player and recomputes stats from level and equipment
	public void updateState() {
		// Keep the player 52 px from the left edge while the camera can scroll, and clamp at the
		// map edges with 18 px tiles. For cols = 12 the map is 216 px wide, and the upper bound
		// 216 - 76 = 140 gives camera 140 - 52 = 88, matching the clamp 216 - 128, so there is no
		// jump at the edge.
		if (playerX2 > 52 && playerX2 < cols * 18 - 76) {
			cameraX = (short) (playerX2 - 52);
		} else {
			if (playerX2 <= 52) {
				cameraX = 0;
			} else {
				// The map must be at least one screen wide (cols*18 >= 128), or this clamp goes
				// negative.
				cameraX = (short) (cols * 18 - 128);
			}
		}

		// Same scheme vertically with a 76 px margin. For rows = 12: 216 - 84 = 132, 132 - 76 = 56
		// = 216 - 160.
		if (playerY2 > 76 && playerY2 < rows * 18 - 84) {
			cameraY = playerY2 - 76;
		} else {
			if (playerY2 <= 76) {
				cameraY = 0;
			} else {
				cameraY = rows * 18 - 160;
			}
		}

		// Player position on screen, using the same -1/-7 sprite origin as the entities.
		camX = (short) (playerX2 - cameraX - 1);
		camY = (short) (playerY2 - cameraY - 7);
		// Bonuses are rebuilt from scratch on every call so equipment changes never add up twice.
		// Slot value 0 means nothing equipped; other values index itemTable.
		attackBonus = 0;
		defenseBonus = 0;
		rewardIndex = 0;
		if (bonusState != 0) {
			attackBonus += itemTable[bonusState].bonus;
		}
		if (helmetSlot != 0) {
			defenseBonus += itemTable[helmetSlot].bonus;
		}
		if (armorSlot != 0) {
			defenseBonus += itemTable[armorSlot].bonus;
		}
		// The byte casts wrap if a table value plus bonus exceeds 127. At level 1 with no bonuses,
		// attack is 7, defense is 1 and baseHp is 100.
		attack = (byte) (dodgeTable[level] + attackBonus);
		defense = (byte) (speedTable[level] + defenseBonus);
		// rewardIndex was just zeroed, so baseHp here equals attackTable[level].
		baseHp = (short) (attackTable[level] + rewardIndex);
		// This only ever lowers health, to fit a smaller maximum; it never heals.
		health = (short) Math.min(health, baseHp);
	}

	public void initGameData() {
		System.out.println("initGameData");
		playerX2 = 81;
		playerY2 = 99;
		// Map 7 is kept across a restart; any other map returns to 1.
		if (mapId != 7) {
			mapId = 1;
		}
		if (bullets.size() > 0) {
			bullets.removeAllElements();
		}
		if (effects.size() > 0) {
			effects.removeAllElements();
		}
		finished = false;
		health = 100;
		facing = 2;
		baseAttack = 50;
		animFrame2 = 0;
		actionState = 0;
		score = 0;
		energy = 0;
		phase = 0;
		// Starting equipment, given as item indices into itemTable.
		bonusState = 1;
		helmetSlot = 11;
		armorSlot = 15;
		// extraData must already be allocated with at least 3 entries; it is set to 1, 2, 0.
		for (byte i = 0; i < 2; i++) {
			extraData[i] = (byte) (i + 1);
		}
		extraData[2] = 0;
		actionType = 1;
		blockInput = false;
		level = 1;
		fighting = false;
		dayMode = false;
		stepCounter = 0;
		dropCounter = 0;
		bossBar = 100;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		// Every entry 1..itemCount must already be filled in; index 0 is not touched.
		for (byte i = 1; i <= itemCount; i++) {
			itemTable[i].quantity = 0;
		}
		for (byte i = 7; i <= 10; i++) {
			itemTable[i].quantity = 1;
		}
		// Runs after the quantities are set so the list reflects the starting stock.
		refreshItemList();
	}
}
