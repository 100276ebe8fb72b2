/*
 * Runs the whole game on one full-screen canvas. A background loop calls repaint every 90 ms, and
 * each paint call handles the latest key, advances the current screen and then draws it.
 * screenState picks the screen (title, intro, menu, loading, battle, game over or pause), and
 * setState resets keys and prepares each screen's timer and images. Starting a level goes through
 * the loading screen: a thread runs run and buildLevel while paint moves the progress bar from the
 * counters that tickLoad raises. A battle ends when either base goes inactive, and saveGame and
 * loadGame carry gold, level, side, losses and unit fields between sessions through record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set from the menu key handling; mainLoop leaves its loop once it turns true and then stores
	 * the sound setting.
	 */
	boolean stopped;
	/**
	 * Key code waiting for the next paint; -111 marks no key, and paint puts -111 back after
	 * handling it.
	 */
	private int pressedKey;
	private int releasedKey;
	/**
	 * Code of the key being held, or 0 when none; keyReleased clears it, which stops the repeat
	 * logic in paint.
	 */
	private int lastKey;
	/**
	 * Frames the held key has counted toward auto-repeat; cleared on release and by resetKeys.
	 */
	private int keyHoldFrames;
	/**
	 * Frame countdown whose meaning depends on the screen: title length, intro logo timing,
	 * loading delay and the game-over input lock. paint lowers it by one each frame while it is
	 * positive.
	 */
	private int timer;

	private static final byte PHASE_TITLE = 1;
	private static final byte PHASE_INTRO = 2;
	private static final byte PHASE_MENU = 3;
	static final byte PHASE_GAME = 8;
	private static final byte PHASE_GAME_OVER = 9;
	private static final byte PHASE_PAUSE = 12;

	/**
	 * Screen to return to from the pause screen or state 10; hideNotify and setState(11) record
	 * it.
	 */
	private int savedState;
	/**
	 * Current screen, one of the PHASE_ constants or the literal states 5, 6, 7, 10 and 11; both
	 * switches in paint dispatch on it.
	 */
	int screenState;
	/**
	 * Outcome of the last battle, true for a win; it picks the result animation and what a key
	 * does on the game-over screen.
	 */
	private boolean won;
	/**
	 * Screen the loading thread builds; run reads it to choose its work.
	 */
	private int pendingState;
	/**
	 * Width in pixels of the yellow part of the loading bar, from 0 to 128.
	 */
	private int loadBarWidth;
	/**
	 * Loading counters: loadGoal counts the tickLoad calls made by the loading thread, loadDone
	 * follows it on the paint side by at most one step per frame, and loadTotal is the expected
	 * number of ticks that scales the bar.
	 */
	private int loadTotal;
	private int loadDone;
	private int loadGoal;
	/**
	 * 0 before loading starts, 1 while tickLoad counts steps, and 2 once the level is built and
	 * paint may count down to the battle.
	 */
	private byte loadPhase;
	/**
	 * Sound setting; at 2, paint closes any music player on each frame, and mainLoop stores the
	 * value in the 'sound' store on exit.
	 */
	private int soundMode;
	private MidiPlayer musicPlayer;
	/**
	 * Faction the player chose, 0 or 1; it picks the HUD images, which sprite ids come first and
	 * is saved with the game.
	 */
	int sideIndex;
	private int opponentSideIndex;
	int playerUnitCount;
	int opponentUnitCount;
	private static final byte MAX_LEVEL = 9;
	/**
	 * Zero-based level index up to MAX_LEVEL; buildLevel picks the map and unit counts from it,
	 * and the loading screen shows level + 1.
	 */
	private int level;
	int losses;
	int rank;
	int[] spriteIds;
	int[][] unitBoxes;
	private Image uiImage;
	private Image logoImage;
	private Image tankImage;
	private Image menuImage;
	/**
	 * Sprites loaded in spriteIds order, so indexes 0 to 3 belong to the player's faction and 4 to
	 * 7 to the opponent's.
	 */
	Sprite[] numberedSprites;
	Sprite tankExplosionSprite;
	Sprite attackSprite;
	Sprite attackIconSprite;
	private Sprite winLoseSprite;
	private Sprite uiSprite;
	Sprite binSprite;
	private IntroAnimation introAnimation;
	MenuScreen menu;
	TileMap tileMap;
	Camera camera;
	private PagedText pagedText;
	Crosshair cursor;
	/**
	 * The two bases; index 0 is the player's whichever faction was chosen, and index 1 the
	 * opponent's.
	 */
	Base[] sides;
	/**
	 * Gold counter in the HUD; updateGoldDisplay fills its digit slots and paintGame draws them.
	 */
	private DigitSprite goldDisplay;

	/**
	 * Set by loadGame so that the next buildLevel restores gold and units from the record stores;
	 * buildLevel clears it at the end.
	 */
	private boolean hasSavedGame;

	/**
	 * Fixes the screen at 240 by 320 and 90 ms per frame, fills the UI strings for the chosen
	 * language and opens on the title screen. Language is set to 2 just before the switch, so the
	 * second set of labels is the one used; a value outside 1 and 2 would leave every label null.
	 */
	GameCanvas(MyMIDlet dlet) {
		setFullScreenMode(true);
		Util.screenWidth = 240;
		Util.screenHeight = 320;
		Util.frameDelay = 90L;
		sideIndex = 0;
		Strings.language = 2;
		Strings.okText = null;
		Strings.backText = null;
		Strings.yesText = null;
		Strings.noText = null;
		Strings.helpText = null;
		Strings.aboutText = null;
		Strings.exitText = null;
		Strings.pageTurnText = null;
		Strings.sideChoiceText = null;
		Strings.menuTitleText = null;
		Strings.produceText = null;
		Strings.deleteText = null;
		Strings.levelClearText = null;
		switch(Strings.language) {
		case 1:
			Strings.okText = "Ok";
			Strings.backText = "Back";
			Strings.yesText = "Yes";
			Strings.noText = "No";
			Strings.helpText = "Help";
			Strings.aboutText = "About";
			Strings.exitText = "Exit";
			Strings.pageTurnText = "";
			Strings.sideChoiceText = "";
			Strings.menuTitleText = "game_menu";
			Strings.produceText = "";
			Strings.deleteText = "delete";
			Strings.levelClearText = "";
			break;
		case 2:
			Strings.okText = "确定";
			Strings.backText = "返回";
			Strings.yesText = "是";
			Strings.noText = "否";
			Strings.helpText = "帮助";
			Strings.aboutText = "关于";
			Strings.exitText = "退出";
			Strings.pageTurnText = "翻页";
			Strings.sideChoiceText = "选择阵营";
			Strings.menuTitleText = "游戏菜单";
			Strings.produceText = "生产";
			Strings.deleteText = "删除";
			Strings.levelClearText = "游戏通关";
			break;
		default:
			break;
		}

		resetKeys();
		soundMode = 2;
		setState(PHASE_TITLE);
	}

	/**
	 * Called once per frame through repaint. It handles one pending key, updates the current
	 * screen, then draws it. The game logic runs inside this method, so the game advances only
	 * when the platform actually paints.
	 */
	public final void paint(Graphics graphics) {
		// soundMode is set to 2 in the constructor and not changed in this class, so this
		// branch closes any player on every frame.
		if(soundMode == 2) {
			stopMusic();
		} else if(screenState == PHASE_GAME) {
			if(musicPlayer == null) {
				musicPlayer = new MidiPlayer();
				musicPlayer.load("sound_game.mid");
				musicPlayer.restart(-1);
			} else if(musicPlayer.getState() == 3) {
				musicPlayer.restart(-1);
			}
		} else if(musicPlayer != null) {
			musicPlayer.stop();
		}
		if(timer > 0) {
			timer--;
		}
		// While held, the '*' and '#' keys re-fire every frame with no delay.
		if(lastKey == KEY_STAR || lastKey == KEY_POUND) {
			pressedKey = lastKey;
		}
		// a held key repeats after a few frames
		if(pressedKey == -111 && lastKey != 0) {
			if(keyHoldFrames > 5) {
				pressedKey = lastKey;
			} else {
				keyHoldFrames++;
			}
		}
		// One key is handled per frame, dispatched by screen. On the title screen a key only
		// zeroes timer, and the update below then moves on to the intro in the same frame.
		if(pressedKey != -111) {
			int keyCode = pressedKey;
			switch(screenState) {
			case PHASE_TITLE:
				timer = 0;
				break;
			case PHASE_MENU:
				// Menu keys depend on menu.state. keyPressed pairs -1 to -4 with KEY_NUM2,
				// KEY_NUM8, KEY_NUM4 and KEY_NUM6 and -5 with KEY_NUM5; -6 and -7 have their own
				// cases.
				switch(keyCode) {
				case -1:
					menu.moveUp();
					break;
				case -2:
					switch(menu.state) {
					case 1:
						// The main list has six items, 0 to 5, and moving down from the last wraps
						// to the first.
						if(menu.selectedItem < 5) {
							menu.selectedItem++;
						} else {
							menu.selectedItem = 0;
						}
						break;
					case 2:
					case 3: {
						PagedText textPanel = menu.textPanel;
						switch(textPanel.mode) {
						case 2: {
							if(textPanel.pageIndex < textPanel.pageCount) {
								textPanel.pageIndex++;
							}
							int length = textPanel.pageLines.length;
							textPanel.pageLines = null;
							textPanel.pageLines = new String[length];
							int pageStartIndex = textPanel.pageIndex - 1;
							for(int i = 0; i < textPanel.pageLines.length; ++i) {
								if(i + pageStartIndex * textPanel.pageLines.length < textPanel.lines.length) {
									textPanel.pageLines[i] = textPanel.lines[i + pageStartIndex * textPanel.pageLines.length];
								} else {
									textPanel.pageLines[i] = "";
								}
							}
							break;
						}
						// Mode 3 turns pages exactly as mode 2 does.
						case 3: {
							if(textPanel.pageIndex < textPanel.pageCount) {
								textPanel.pageIndex++;
							}
							int length = textPanel.pageLines.length;
							textPanel.pageLines = null;
							textPanel.pageLines = new String[length];
							int pageStartIndex = textPanel.pageIndex - 1;
							for(int i = 0; i < textPanel.pageLines.length; ++i) {
								if(i + pageStartIndex * textPanel.pageLines.length < textPanel.lines.length) {
									textPanel.pageLines[i] = textPanel.lines[i + pageStartIndex * textPanel.pageLines.length];
								} else {
									textPanel.pageLines[i] = "";
								}
							}
							break;
						}
						// Mode 24 scrolls by half a font height per key and stops once the offset
						// reaches the y of the last line.
						case 24:
							textPanel.scrollOffset += Util.getFontHeight() >> 1;
							if(textPanel.scrollOffset > textPanel.lineY[textPanel.lines.length - 1]) {
								textPanel.scrollOffset = textPanel.lineY[textPanel.lines.length - 1];
							}
							break;
						default:
							break;
						}
						break;
					}
					case 4:
						// Three options, 0 to 2, wrapping back to 0 after the last.
						if(menu.optionIndex < 2) {
							menu.optionIndex++;
						} else {
							menu.optionIndex = 0;
						}
						break;
					case 8:
						menu.moveUp();
						break;
					default:
						break;
					}
					break;
				case -3:
					switch(menu.state) {
					// On side selection, left picks faction 0 and right picks faction 1.
					case 7:
						menu.game.sideIndex = 0;
						break;
					case 8:
						// In select mode the slot wraps between 0 and maxIndex. Otherwise it walks
						// the player's build queue: left from slot 0 jumps to the last slot and
						// steps back over entries equal to -1, stopping at the last filled slot or
						// at 0.
						if(menu.selectMode) {
							if(menu.slotIndex > 0) {
								menu.slotIndex--;
							} else {
								menu.slotIndex = menu.maxIndex;
							}
						} else if(menu.slotIndex > 0) {
							menu.slotIndex--;
						} else {
							menu.slotIndex = menu.game.sides[0].queue.length - 1;

							do {
								if(menu.game.sides[0].queue[menu.slotIndex] != -1) {
									break;
								}

								menu.slotIndex--;
							} while(menu.slotIndex != 0);
						}
						break;
					default:
						break;
					}
					break;
				case -4:
					switch(menu.state) {
					case 7:
						menu.game.sideIndex = 1;
						break;
					case 8:
						if(menu.selectMode) {
							if(menu.slotIndex < menu.maxIndex) {
								menu.slotIndex++;
							} else {
								menu.slotIndex = 0;
							}
							break;
						}
						// Moving right past the end, or onto an entry of -1, returns to slot 0, so
						// the selection does not rest on a -1 slot other than slot 0.
						if(menu.slotIndex < menu.game.sides[0].queue.length - 1) {
							menu.slotIndex++;
						} else {
							menu.slotIndex = 0;
						}

						if(menu.game.sides[0].queue[menu.slotIndex] == -1) {
							menu.slotIndex = 0;
						}
						break;
					default:
						break;
					}
					break;
				case -5:
					// -5 confirms only in menu states 1, 4, 7 and 8, while -6 confirms in every
					// state.
					switch(menu.state) {
					case 1:
						menu.onSelect();
						break;
					case 4:
						menu.onSelect();
						break;
					case 7:
						menu.onSelect();
						break;
					case 8:
						menu.onSelect();
						break;
					default:
						break;
					}
					break;
				case -6:
					menu.onSelect();
					break;
				case -7:
					// -7 steps back. Text, side and selection screens return to the state they
					// came from, state 5 stops the main loop, state 6 goes to the main list, and
					// states 11 and 12 set the menu state directly without enterState.
					switch(menu.state) {
					case 2:
					case 3:
						menu.enterState(menu.prevState);
						break;
					case 4:
						// Dropping the menu and setting screenState directly returns to the running
						// game without setState, so keys are not reset and nothing reloads.
						menu.game.screenState = PHASE_GAME;
						menu.game.menu = null;
						break;
					case 5:
						menu.game.stopped = true;
						break;
					case 6:
						menu.enterState(1);
						break;
					case 7:
						menu.enterState(menu.prevState);
						break;
					case 8:
						menu.enterState(menu.prevState);
						break;
					case 10:
						menu.enterState(menu.prevState);
						break;
					case 11:
						menu.state = 4;
						break;
					case 12:
						menu.state = 1;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			case PHASE_GAME:
				// In battle only -6 is handled here, and it opens the in-game menu at state 4; the
				// other battle keys act through the cursor flags that keyPressed sets.
				switch(keyCode) {
				case -6:
					cursor.setMode(1);
					menu = null;
					menu = new MenuScreen(this);
					menu.enterState(4);
					setState(PHASE_MENU);
					break;
				default:
					break;
				}
				break;
			case PHASE_GAME_OVER:
				// Game-over input is ignored until timer reaches 0, which is 11 frames after
				// setState. won is true when the player won.
				if(timer == 0) {
					if(won) {
						// After a win the next level loads until MAX_LEVEL. Winning level 9
						// releases the battle and opens the menu at state 9, reusing a menu object
						// if one still exists.
						if(level < MAX_LEVEL) {
							level++;
							prepareLoad(PHASE_GAME);
							break;
						}
						releaseStage(PHASE_GAME);
						if(menu == null) {
							menu = new MenuScreen(this);
							menu.enterState(9);
						}

						setState(PHASE_MENU);
						break;
					}
					// After a loss the battle is released and the main menu opens, with level
					// unchanged.
					releaseStage(PHASE_GAME);
					enterMainMenu();
				}
				break;
			// State 10 waits for -7 and then returns to the recorded screen: to the menu by plain
			// assignment, to a battle through setState so keys are reset.
			case 10:
				switch(keyCode) {
				case -7:
					switch(savedState) {
					case PHASE_MENU:
						screenState = savedState;
						break;
					case PHASE_GAME:
						setState(PHASE_GAME);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			case PHASE_PAUSE:
				switch(keyCode) {
				case -6:
					// Returning by assignment skips setState, so the battle objects stay as they
					// were before the pause and no loading starts.
					screenState = savedState;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			// Marks the key as consumed so it is not handled again next frame unless the repeat
			// logic re-arms it.
			pressedKey = -111;
		}

		// releasedKey is only cleared here; keyReleased already acts on the release.
		if(releasedKey != -111) {
			releasedKey = -111;
		}

		switch(screenState) {
		case PHASE_TITLE:
			// The title lasts 2000 / 90 = 22 frames, set in setState, unless a key zeroes timer
			// sooner.
			if(timer == 0) {
				releaseStage(PHASE_TITLE);
				setState(PHASE_INTRO);
			}
			break;
		case PHASE_INTRO:
			// Screens wider than 128 play the intro animation until it reports finished. Narrower
			// screens show a logo for 4000 / 90 = 44 frames and load a second logo when 22 frames
			// are left.
			if(Util.screenWidth > 128) {
				if(introAnimation.isFinished()) {
					releaseStage(PHASE_INTRO);
					enterMainMenu();
				}
				break;
			}
			if(timer == 0) {
				enterMainMenu();
				break;
			}
			if(timer == 2000L / Util.frameDelay) {
				logoImage = null;
				logoImage = Util.loadImage("logo/logo");
			}
			break;
		case PHASE_MENU:
			switch(menu.state) {
			case 8:
				// blink level fades down to 111 and back up to 255
				if(menu.blinkDown) {
					if(menu.blinkLevel > 111) {
						menu.blinkLevel -= 28;
						if(menu.blinkLevel < 111) {
							menu.blinkLevel = 111;
						}
					} else {
						menu.blinkDown = false;
					}
				} else if(menu.blinkLevel < 255) {
					menu.blinkLevel += 22;
					if(menu.blinkLevel > 255) {
						menu.blinkLevel = 255;
					}
				} else {
					menu.blinkDown = true;
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			// With 18 expected ticks and loadGoal at 9, the width is 128 * 9 / 18 = 64 pixels.
			if(loadDone < loadGoal) {
				loadDone++;
				loadBarWidth = 128 * loadGoal / loadTotal;
			}

			switch(loadPhase) {
			case 2:
				// Once the thread is done (phase 2) and loadDone has caught up, timer counts down
				// here and at the top of paint, so it can fall by two per frame before the battle
				// screen shows.
				if(loadDone == loadGoal) {
					if(timer == 0) {
						switch(pendingState) {
						case PHASE_GAME:
							screenState = PHASE_GAME;
							break;
						default:
							break;
						}
						break;
					}
					timer--;
				}
				break;
			default:
				break;
			}
			break;
		case PHASE_GAME: {
			// uiSprite exists only on screens at least 204 pixels tall, and it animates only while
			// the player's base has pending set.
			if(uiSprite != null && sides[0].pending) {
				uiSprite.update();
			}

			cursor.update();
			sides[0].update();
			sides[1].update();
			// The camera follows the cursor within the map's pixel size, and the tile map then
			// recomputes which rows and columns paintGame draws.
			camera.centerOn(cursor.x, cursor.y, 1, 1, tileMap.pixelWidth, tileMap.pixelHeight);
			tileMap.updateVisible(this);
			boolean ended;
			// If the base at sides[0].opponent goes inactive, the player wins: won becomes
			// true and units get commands 9 and 10. Only one end check fires per frame.
			if(!sides[sides[0].opponent].isActive()) {
				won = true;

				for(int i = 0; i < sides[0].units.length; ++i) {
					sides[0].units[i].setCommand(9);
					sides[0].setState(4);
				}

				for(int i = 0; i < sides[sides[0].opponent].units.length; ++i) {
					sides[sides[0].opponent].units[i].setCommand(10);
				}

				ended = true;
			} else {
				ended = false;
			}

			// Leaving after the win path skips the loss check in the same frame, so a frame in
			// which both bases fall counts as a win.
			if(ended) {
				endBattle();
				break;
			}

			// If the player's own base goes inactive, it is a loss: won becomes false and
			// the commands are mirrored.
			if(!sides[0].isActive()) {
				won = false;

				for(int i = 0; i < sides[0].units.length; ++i) {
					sides[0].units[i].setCommand(10);
				}

				for(int i = 0; i < sides[sides[0].opponent].units.length; ++i) {
					sides[sides[0].opponent].units[i].setCommand(9);
					sides[sides[0].opponent].setState(4);
				}

				ended = true;
			} else {
				ended = false;
			}

			if(ended) {
				endBattle();
			}
			break;
		}
		case PHASE_GAME_OVER:
			// The game-over screen keeps the battlefield moving behind the result sprite but runs
			// no end checks, so a battle cannot end twice.
			cursor.update();
			sides[0].update();
			sides[1].update();
			camera.centerOn(cursor.x, cursor.y, 1, 1, tileMap.pixelWidth, tileMap.pixelHeight);
			tileMap.updateVisible(this);
			winLoseSprite.update();
			break;
		default:
			break;
		}

		graphics.setFont(Util.font);
		switch(screenState) {
		case PHASE_TITLE: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Util.screenWidth, Util.screenHeight);
			// The logo is centred. The menu image is clipped to the band above it, which ends 4
			// pixels above the logo's top edge.
			int ry = Util.screenHeight - logoImage.getHeight() >> 1;
			graphics.drawImage(logoImage, Util.screenWidth - logoImage.getWidth() >> 1, ry, 0);
			graphics.setClip(0, 0, Util.screenWidth, ry - 4);
			graphics.drawImage(menuImage, 0, 0, 0);
			break;
		}
		case PHASE_INTRO:
			if(Util.screenWidth > 128) {
				introAnimation.draw(graphics);
			} else {
				if(timer > 2000L / Util.frameDelay) {
					graphics.setColor(0);
				} else {
					graphics.setColor(16777215);
				}

				graphics.fillRect(0, 0, Util.screenWidth, Util.screenHeight);
				graphics.drawImage(logoImage, Util.screenWidth - logoImage.getWidth() >> 1, Util.screenHeight - logoImage.getHeight() >> 1, 0);
			}
			break;
		case PHASE_MENU:
			menu.paint(graphics);
			break;
		case 5: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			// The bar frame is 130 pixels wide and centred. For 240 by 320 with a 16-pixel font,
			// barX is (240 - 130) / 2 = 55 and barY is (320 - 44) / 3 * 2 = 184, so the bar sits
			// at y 202.
			int barX = Util.screenWidth - 130 >> 1;
			int barY = (Util.screenHeight - (10 + (Util.getFontHeight() << 1) + 2)) / 3 << 1;
			// A red bar 128 pixels wide is drawn first, and the yellow progress part is drawn over
			// it.
			graphics.setColor(16711680);
			graphics.fillRect(barX + 1, barY + Util.getFontHeight() + 2, 128, 8);
			graphics.setColor(16776960);
			graphics.fillRect(barX + 1, barY + Util.getFontHeight() + 2, loadBarWidth, 8);
			graphics.setColor(16755200);
			// The level caption is built from level + 1, so level 0 shows as 1, and it is centred
			// at one third of the screen height.
			graphics.drawString(new StringBuffer("\u7b2c").append(level + 1).append("\u5173").toString(),
					Util.screenWidth - Util.font.stringWidth(new StringBuffer("\u7b2c").append(level + 1).append("\u5173").toString()) >> 1,
					Util.screenHeight / 3, 0);
			break;
		}
		case 6:
		case 7:
			paintPagedText(graphics);
			break;
		case PHASE_GAME:
			paintGame(graphics);
			break;
		case PHASE_GAME_OVER:
			paintGame(graphics);
			graphics.setClip(0, 0, Util.screenWidth, Util.screenHeight);
			winLoseSprite.draw(graphics);
			// The prompt appears only after the 11-frame input lock, as a black copy with a yellow
			// copy one pixel up and to the left over it.
			if(timer == 0) {
				graphics.setColor(0);
				graphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e", Util.screenWidth - Util.font.stringWidth("\u8bf7\u6309\u4efb\u610f\u952e") >> 1, Util.screenHeight - (Util.screenHeight >> 2), 0);
				graphics.setColor(16776960);
				graphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e", (Util.screenWidth - Util.font.stringWidth("\u8bf7\u6309\u4efb\u610f\u952e") >> 1) - 1, Util.screenHeight - (Util.screenHeight >> 2) - 1, 0);
			}
			break;
		case 10:
			break;
		case 11:
			break;
		case PHASE_PAUSE:
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16755200);
			graphics.drawString("\u6e38\u620f\u6682\u505c", Util.screenWidth - Util.font.stringWidth("\u6e38\u620f\u6682\u505c") >> 1, Util.screenHeight >> 1, 0);
			graphics.setColor(16777215);
			Util.drawSoftKeys(graphics, "\u7ee7\u7eed\u6e38\u620f", "", 16777215);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a paged text screen on black with a centred page counter such as 2/5. The first label
	 * passed to drawSoftKeys is filled only when there is more than one page.
	 */
	private void paintPagedText(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		pagedText.drawText(graphics, 16777215);
		graphics.setColor(16777215);
		graphics.drawString(new StringBuffer(String.valueOf(pagedText.pageIndex)).append("/").append(pagedText.pageCount).toString(),
				Util.screenWidth - Util.font.stringWidth(new StringBuffer(String.valueOf(pagedText.pageIndex)).append("/").append(pagedText.pageCount).toString()) >> 1,
				Util.screenHeight - 2 - Util.getFontHeight(), 0);
		if(pagedText.pageCount > 1) {
			Util.drawSoftKeys(graphics, "\u7ffb\u9875", "\u8fd4\u56de", 16777215);
			return;
		}
		Util.drawSoftKeys(graphics, "", "\u8fd4\u56de", 16777215);
	}

	/**
	 * Draws the battlefield in world coordinates shifted by the camera offset, then the HUD in
	 * screen coordinates. The layers go tiles, unit bodies of both sides, unit overlays, the two
	 * bases, unit effects and then the cursor, so each pass covers the earlier ones for both
	 * sides.
	 */
	private void paintGame(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.translate(camera.offsetX, camera.offsetY);

		for(int row = tileMap.startRow; row <= tileMap.endRow; ++row) {
			for(int col = tileMap.startCol; col <= tileMap.endCol; ++col) {
				// Only visible cells with a tile id of 0 or more and redraw set are drawn, each
				// clipped to its 16 by 16 cell. A dirty cell is drawn once from leftImages and its
				// flag cleared; after that it uses rightImages.
				if(tileMap.tileIds[row][col] >= 0 && tileMap.redraw[row][col]) {
					if(tileMap.dirty[row][col]) {
						tileMap.dirty[row][col] = false;
						graphics.setClip(tileMap.columnX[col], tileMap.rowY[row], 16, 16);
						graphics.drawImage(tileMap.leftImages[tileMap.tileIds[row][col]], tileMap.columnX[col], tileMap.rowY[row], 0);
					} else {
						graphics.setClip(tileMap.columnX[col], tileMap.rowY[row], 16, 16);
						graphics.drawImage(tileMap.rightImages[tileMap.tileIds[row][col]], tileMap.columnX[col], tileMap.rowY[row], 0);
					}
				}
			}
		}

		for(int i = 0; i < sides[0].units.length; ++i) {
			sides[0].units[i].draw(graphics);
		}

		for(int i = 0; i < sides[1].units.length; ++i) {
			sides[1].units[i].draw(graphics);
		}

		for(int i = 0; i < sides[0].units.length; ++i) {
			sides[0].units[i].drawOverlay(graphics);
		}

		for(int i = 0; i < sides[1].units.length; ++i) {
			sides[1].units[i].drawOverlay(graphics);
		}

		sides[0].paint(graphics);
		sides[1].paint(graphics);

		for(int i = 0; i < sides[0].units.length; ++i) {
			sides[0].units[i].drawEffects(graphics);
		}

		for(int i = 0; i < sides[1].units.length; ++i) {
			sides[1].units[i].drawEffects(graphics);
		}

		cursor.draw(graphics);
		// The tile loop leaves the clip on the last cell, so the translation is undone and the
		// clip reset before the HUD is drawn.
		graphics.translate(-camera.offsetX, -camera.offsetY);
		graphics.setClip(0, 0, Util.screenWidth, Util.screenHeight);
		// The HUD image sits on the bottom edge; buildLevel takes its height off the view given to
		// TileMap and Camera.
		graphics.drawImage(uiImage, 0, Util.screenHeight - uiImage.getHeight(), 0);
		if(uiSprite != null) {
			uiSprite.draw(graphics);
		}

		DigitSprite digits = goldDisplay;
		// updateGoldDisplay sets digitCount. Each digit is clipped to one glyph of the strip.
		for(int i = 0; i < digits.digitCount; ++i) {
			graphics.setClip(digits.slotPositions[i][0], digits.offsetY, digits.digitWidth, digits.digitHeight);
			graphics.drawImage(digits.digitImages[digits.slotPositions[i][1]], digits.slotPositions[i][0], digits.offsetY, 0);
		}

		// The first build-queue entry, when it is not -1, is shown as one 16-pixel frame of the
		// vertical tank strip. An entry of 3 shifts the image up 3 << 4 = 48 pixels, so the fourth
		// frame falls inside the clip.
		if(sides[0].queue[0] != -1) {
			int offX;
			int offY;
			// Screens taller than 160 use the larger HUD offsets.
			if(Util.screenHeight > 160) {
				offX = uiImage.getWidth() - 53;
				offY = Util.screenHeight - 33;
			} else {
				offX = uiImage.getWidth() - 38;
				offY = Util.screenHeight - 24;
			}

			graphics.setClip(offX, offY, 16, 16);
			graphics.drawImage(tankImage, offX, offY - (sides[0].queue[0] << 4), 0);
		}
	}

	/**
	 * Clears the pending, released and held keys and the repeat count; setState calls it, so a key
	 * pressed on one screen does not carry into the next through setState.
	 */
	private void resetKeys() {
		pressedKey = -111;
		releasedKey = -111;
		lastKey = 0;
		keyHoldFrames = 0;
	}

	/**
	 * Records the key for paint. In battle it also sets the cursor's direction or fire flag and
	 * action code at once, so movement does not wait for the frame. Both the codes -1 to -5 and
	 * the keypad digits 2, 8, 4, 6 and 5 work, and -7 sets action 6 without a held flag.
	 */
	public final void keyPressed(int keyCode) {
		pressedKey = keyCode;
		lastKey = keyCode;
		switch(screenState) {
		case PHASE_MENU:
			return;
		case PHASE_GAME: {
			if(keyCode == -1 || keyCode == KEY_NUM2) {
				cursor.upPressed = 1;
				cursor.action = 1;
			} else if(keyCode == -2 || keyCode == KEY_NUM8) {
				cursor.downPressed = 1;
				cursor.action = 2;
			} else if(keyCode == -3 || keyCode == KEY_NUM4) {
				cursor.leftPressed = 1;
				cursor.action = 3;
			} else if(keyCode == -4 || keyCode == KEY_NUM6) {
				cursor.rightPressed = 1;
				cursor.action = 4;
			} else if(keyCode == -5 || keyCode == KEY_NUM5) {
				cursor.firePressed = 1;
				cursor.action = 5;
			} else if(keyCode == -7) {
				cursor.action = 6;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stops auto-repeat and, in battle, clears the matching cursor flag; releasing -7 resets the
	 * cursor instead.
	 */
	public final void keyReleased(int keyCode) {
		releasedKey = keyCode;
		lastKey = 0;
		keyHoldFrames = 0;
		switch(screenState) {
		case PHASE_MENU:
			return;
		case PHASE_GAME: {
			if(keyCode == -1 || keyCode == KEY_NUM2) {
				cursor.upPressed = 0;
			} else if(keyCode == -2 || keyCode == KEY_NUM8) {
				cursor.downPressed = 0;
			} else if(keyCode == -3 || keyCode == KEY_NUM4) {
				cursor.leftPressed = 0;
			} else if(keyCode == -4 || keyCode == KEY_NUM6) {
				cursor.rightPressed = 0;
			} else if(keyCode == -5 || keyCode == KEY_NUM5) {
				cursor.firePressed = 0;
			} else if(keyCode == -7) {
				cursor.reset();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * In battle, a press inside the camera's view area starts a cursor hold at the touch point
	 * with its frame count zeroed; presses elsewhere are ignored.
	 */
	public final void pointerPressed(int x, int y) {
		switch(screenState) {
		case PHASE_MENU:
			return;
		case PHASE_GAME: {
			if(Util.intersects(0, 0, Camera.screenWidth, Camera.screenHeight, x, y, 1, 1)) {
				cursor.frames = 0;
				cursor.triggered = true;
				cursor.holding = true;
				cursor.offsetX = x;
				cursor.offsetY = y;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Ends the hold and zeroes the cursor's frame count; the release position is not used.
	 */
	public final void pointerReleased(int x, int y) {
		switch(screenState) {
		case PHASE_MENU:
			return;
		case PHASE_GAME: {
			cursor.holding = false;
			cursor.frames = 0;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Main loop: repaints once per Util.frameDelay ms (90) until stopped, sleeping for the
	 * rest of each frame. Each paint call is also the game tick. Once the loop ends, soundMode
	 * is stored under "sound".
	 */
	final void mainLoop() {
		// lastFrame starts at 0, so the first check passes at once. The loop repaints when more
		// than frameDelay ms have passed and otherwise sleeps only the rest of the frame; an
		// interrupted sleep just loops again.
		long lastFrame = 0L;

		while(!stopped) {
			long now = System.currentTimeMillis();
			if(now - Util.frameDelay > lastFrame) {
				lastFrame = now;
				repaint();
				continue;
			}
			try {
				Thread.sleep(Util.frameDelay - (now - lastFrame));
			} catch (InterruptedException e) {
			}
		}

		if(!SaveData.hasRecords("sound")) {
			SaveData.createStore("sound");
		}

		SaveData.saveString("sound", String.valueOf(soundMode));
	}

	/**
	 * Queues a battle build and switches to the loading screen, whose setup in setState starts the
	 * loading thread.
	 */
	private void prepareLoad(int state) {
		pendingState = PHASE_GAME;
		setState(5);
	}

	/**
	 * Starts from the first level with no losses and goes through the loading screen.
	 */
	final void startNewGame() {
		level = 0;
		losses = 0;
		prepareLoad(PHASE_GAME);
	}

	/**
	 * Reuses an existing menu screen, so its state survives a return to the main menu.
	 */
	final void enterMainMenu() {
		resetKeys();
		if(menu == null) {
			menu = new MenuScreen(this);
		}

		menu.enterState(1);
		setState(PHASE_MENU);
	}

	/**
	 * Clears cursor input and keys before the game-over screen, so input held from the battle is
	 * dropped.
	 */
	private void endBattle() {
		cursor.reset();
		resetKeys();
		setState(PHASE_GAME_OVER);
	}

	/**
	 * Closes and forgets the music player; paint makes a new one when music is next needed.
	 */
	private void stopMusic() {
		if(musicPlayer != null) {
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	/**
	 * Body of the loading thread started by setState(5). For a battle it expects 18 ticks and lets
	 * buildLevel count them in phase 1. It then switches to phase 2 and sets timer to 11, which
	 * replaces the random delay setState chose.
	 */
	public final void run() {
		switch(pendingState) {
		case PHASE_MENU:
			releaseStage(PHASE_MENU);
			tickLoad();
			tickLoad();
			tickLoad();
			loadTotal = loadDone;
			loadDone = 0;
			loadPhase = 1;
			tickLoad();
			tickLoad();
			tickLoad();
			screenState = PHASE_MENU;
			return;
		case PHASE_GAME:
			loadTotal = 18;
			loadPhase = 1;
			buildLevel();
			loadPhase = 2;
			timer = 11;
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a battle from scratch on the loading thread. It frees the previous battle, picks the
	 * level's map, loads images and sprites, and creates the tile map, cursor, bases and camera.
	 * Then it seeds unit kinds and gold, restores saved state if loadGame asked for it, and saves.
	 * Its 18 tickLoad calls match the loadTotal set in run, so the bar ends full.
	 */
	private void buildLevel() {
		releaseStage(PHASE_GAME);
		Util.reseed();
		tickLoad();
		int mapIndex = 2;
		// Both sides get more units as the level grows. For example, level 4 gives 12 and 13.
		playerUnitCount = 10 + (level >> 1);
		opponentUnitCount = 9 + level;
		byte[][] tileData = null;
		// Each level has its own grid of tile ids, rows by columns. It grows from 20 by 15 on
		// levels 0 and 1 to 25 by 20 on levels 8 and 9, with even levels using map image 2 and odd
		// ones map image 1. The same grid goes to TileMap and to both bases.
		switch(level) {
		case 0:
			mapIndex = 2;
			tileData = new byte[][]{{32, 32, 32, 32, 32, 1, 1, 47, 1, 10, 2, 2, 11, 1, 1},
					{32, 32, 32, 32, 32, 1, 1, 6, 7, 2, 2, 14, 18, 1, 1},
					{32, 32, 32, 32, 34, 1, 3, 7, 2, 2, 2, 11, 1, 1, 1},
					{32, 32, 32, 32, 34, 1, 10, 2, 2, 2, 14, 18, 1, 1, 1},
					{32, 32, 32, 34, 1, 3, 7, 2, 2, 14, 18, 1, 1, 1, 1},
					{32, 32, 32, 1, 3, 7, 2, 2, 14, 18, 1, 1, 1, 1, 1},
					{32, 32, 34, 1, 10, 2, 2, 14, 18, 1, 1, 1, 1, 1, 1},
					{32, 32, 34, 3, 7, 2, 2, 11, 1, 1, 1, 39, 40, 1, 1},
					{32, 34, 1, 10, 2, 2, 14, 18, 1, 1, 1, 41, 42, 34, 1},
					{32, 1, 3, 7, 2, 2, 11, 1, 1, 1, 1, 1, 1, 1, 1},
					{1, 1, 10, 2, 2, 14, 18, 1, 1, 1, 1, 1, 1, 1, 1},
					{1, 6, 7, 2, 2, 11, 1, 1, 1, 1, 37, 38, 38, 1, 1},
					{1, 10, 2, 2, 14, 18, 1, 1, 1, 1, 1, 1, 1, 1, 1},
					{6, 7, 2, 2, 11, 1, 1, 1, 1, 1, 36, 38, 34, 1, 1},
					{10, 2, 2, 14, 18, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
					{7, 2, 2, 11, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 34},
					{2, 2, 14, 15, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 32},
					{2, 2, 11, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 32},
					{2, 14, 18, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 32, 32},
					{2, 11, 1, 1, 1, 1, 1, 48, 1, 1, 1, 1, 32, 32, 32}};
			break;
		case 1:
			mapIndex = 1;
			tileData = new byte[][]{{49, 1, 1, 31, 34, 34, 28, 1, 1, 1, 1, 1, 1, 34, 34},
					{1, 48, 6, 4, 5, 1, 20, 1, 1, 49, 39, 40, 1, 3, 4},
					{1, 1, 10, 2, 11, 1, 1, 1, 1, 1, 41, 42, 3, 7, 2},
					{31, 31, 31, 2, 11, 1, 49, 37, 38, 32, 1, 3, 7, 2, 2},
					{16, 13, 2, 14, 15, 1, 1, 49, 31, 1, 1, 10, 33, 43, 44},
					{49, 16, 17, 18, 1, 31, 1, 1, 1, 1, 1, 10, 33, 45, 46},
					{1, 1, 1, 1, 37, 38, 1, 25, 26, 27, 1, 10, 2, 2, 31},
					{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 16, 13, 2, 35},
					{34, 31, 31, 32, 1, 1, 1, 1, 31, 1, 1, 49, 16, 17, 17},
					{34, 31, 31, 32, 49, 1, 32, 1, 1, 1, 36, 1, 1, 1, 49},
					{34, 32, 31, 31, 1, 3, 4, 4, 31, 1, 1, 1, 1, 49, 31},
					{1, 1, 3, 4, 4, 7, 2, 2, 8, 9, 1, 1, 1, 1, 36},
					{4, 4, 7, 2, 2, 43, 44, 2, 2, 11, 49, 1, 1, 1, 1},
					{2, 43, 44, 2, 33, 45, 46, 2, 14, 18, 1, 31, 1, 19, 1},
					{2, 45, 46, 2, 35, 2, 14, 17, 18, 1, 31, 31, 1, 1, 1},
					{14, 17, 17, 17, 17, 17, 18, 49, 1, 31, 31, 31, 1, 1, 47},
					{18, 1, 49, 1, 1, 1, 39, 40, 1, 32, 32, 31, 6, 4, 5},
					{1, 1, 1, 1, 1, 1, 41, 42, 1, 1, 1, 1, 10, 2, 8},
					{37, 38, 1, 1, 1, 49, 1, 1, 1, 1, 3, 4, 7, 2, 31},
					{31, 31, 31, 32, 32, 32, 31, 31, 1, 1, 10, 2, 36, 31, 31}};
			break;
		case 2:
			mapIndex = 2;
			tileData = new byte[][]{{31, 31, 31, 14, 17, 18, 1, 39, 40, 39, 40, 32, 1, 1, 1, 47},
					{37, 38, 17, 18, 1, 1, 1, 41, 42, 41, 42, 36, 1, 1, 3, 4},
					{32, 32, 1, 1, 1, 1, 1, 1, 1, 34, 34, 1, 1, 6, 7, 2},
					{1, 1, 1, 1, 1, 25, 27, 1, 1, 1, 3, 4, 4, 7, 2, 2},
					{1, 1, 34, 1, 34, 31, 31, 31, 31, 4, 7, 2, 2, 2, 43, 44},
					{4, 4, 4, 4, 4, 31, 31, 33, 33, 2, 2, 2, 2, 2, 45, 46},
					{2, 2, 2, 2, 2, 2, 2, 2, 2, 14, 17, 31, 33, 31, 31, 31},
					{17, 17, 13, 2, 2, 14, 17, 17, 17, 18, 1, 31, 31, 33, 33, 33},
					{1, 1, 16, 17, 17, 31, 1, 1, 1, 20, 1, 10, 2, 2, 2, 35},
					{39, 40, 1, 1, 36, 31, 1, 1, 21, 22, 23, 16, 13, 2, 2, 2},
					{41, 42, 1, 1, 31, 31, 5, 1, 1, 24, 34, 1, 10, 2, 36, 31},
					{32, 34, 1, 3, 31, 31, 31, 1, 1, 34, 34, 34, 16, 17, 17, 13},
					{34, 34, 1, 10, 2, 31, 11, 1, 1, 1, 1, 1, 1, 1, 1, 16},
					{34, 34, 1, 10, 2, 2, 11, 19, 1, 39, 40, 1, 1, 1, 1, 1},
					{34, 1, 1, 10, 2, 2, 8, 4, 5, 41, 42, 31, 31, 31, 5, 1},
					{1, 1, 1, 31, 31, 2, 2, 2, 11, 1, 37, 38, 31, 31, 11, 31},
					{1, 1, 1, 31, 31, 31, 37, 38, 8, 4, 7, 2, 35, 35, 11, 36},
					{1, 1, 1, 1, 31, 31, 35, 2, 2, 2, 2, 2, 2, 2, 11, 34},
					{48, 1, 1, 1, 31, 16, 17, 17, 17, 17, 17, 13, 2, 2, 8, 4},
					{4, 5, 1, 1, 32, 1, 1, 1, 37, 38, 31, 31, 13, 2, 2, 2},
					{2, 11, 1, 1, 1, 1, 1, 1, 31, 32, 32, 32, 16, 17, 17, 17}};
			break;
		case 3:
			mapIndex = 1;
			tileData = new byte[][]{{35, 35, 31, 35, 2, 37, 38, 35, 11, 47, 1, 1, 32, 31, 31, 32},
					{35, 2, 2, 2, 14, 17, 17, 17, 15, 1, 1, 1, 1, 1, 34, 34},
					{2, 14, 17, 17, 15, 1, 1, 1, 1, 1, 1, 1, 49, 1, 1, 6},
					{17, 15, 1, 1, 1, 1, 49, 31, 31, 31, 31, 1, 1, 6, 4, 7},
					{34, 1, 31, 31, 1, 1, 32, 31, 31, 31, 31, 1, 3, 7, 43, 44},
					{34, 1, 1, 1, 1, 34, 31, 31, 31, 31, 1, 1, 10, 2, 45, 46},
					{32, 34, 49, 1, 39, 40, 1, 1, 1, 1, 1, 49, 10, 2, 2, 35},
					{32, 49, 1, 1, 41, 42, 1, 1, 3, 4, 4, 4, 7, 2, 2, 35},
					{4, 9, 1, 1, 1, 1, 1, 49, 10, 2, 35, 35, 35, 2, 2, 2},
					{2, 8, 9, 1, 1, 1, 1, 1, 10, 2, 2, 35, 2, 2, 2, 2},
					{2, 36, 36, 1, 1, 1, 1, 20, 16, 13, 2, 14, 17, 17, 13, 2},
					{2, 37, 38, 4, 4, 9, 21, 22, 23, 16, 17, 18, 1, 49, 37, 38},
					{2, 2, 2, 2, 2, 11, 1, 24, 1, 1, 1, 1, 1, 1, 16, 17},
					{2, 35, 2, 2, 2, 11, 1, 1, 1, 39, 40, 1, 49, 1, 1, 1},
					{2, 2, 2, 2, 36, 31, 31, 31, 31, 41, 42, 1, 1, 1, 1, 1},
					{43, 44, 2, 2, 2, 2, 35, 31, 31, 31, 31, 1, 39, 40, 49, 28},
					{45, 46, 2, 2, 2, 14, 17, 31, 31, 31, 31, 1, 41, 42, 1, 30},
					{2, 2, 2, 31, 2, 11, 49, 1, 1, 1, 1, 49, 1, 1, 1, 1},
					{2, 2, 2, 2, 2, 11, 1, 1, 1, 1, 1, 1, 1, 6, 4, 9},
					{31, 31, 35, 14, 17, 18, 1, 1, 49, 36, 1, 1, 6, 7, 31, 31},
					{31, 31, 31, 31, 32, 32, 34, 1, 1, 48, 1, 1, 10, 2, 31, 31}};
			break;
		case 4:
			mapIndex = 2;
			tileData = new byte[][]{{31, 32, 1, 1, 1, 1, 1, 1, 1, 1, 1, 34, 34, 32, 32, 31, 31},
					{31, 5, 1, 34, 34, 1, 1, 39, 40, 1, 1, 1, 34, 1, 1, 31, 31},
					{31, 8, 5, 1, 37, 38, 1, 41, 42, 1, 1, 1, 1, 1, 1, 1, 1},
					{31, 2, 11, 1, 1, 31, 1, 31, 1, 1, 1, 1, 1, 1, 34, 47, 1},
					{2, 2, 8, 4, 4, 9, 1, 1, 1, 32, 1, 19, 1, 34, 1, 3, 4},
					{2, 35, 35, 43, 44, 8, 4, 5, 1, 36, 1, 1, 3, 4, 4, 7, 2},
					{2, 2, 2, 45, 46, 2, 31, 8, 4, 4, 4, 37, 38, 2, 2, 35, 33},
					{33, 2, 2, 2, 2, 2, 31, 2, 2, 2, 35, 31, 31, 2, 2, 2, 33},
					{36, 2, 14, 17, 17, 31, 31, 13, 2, 35, 35, 31, 31, 17, 17, 13, 33},
					{2, 14, 15, 1, 1, 31, 31, 16, 17, 17, 17, 31, 31, 1, 1, 16, 17},
					{17, 15, 39, 40, 34, 31, 31, 1, 1, 1, 1, 31, 31, 1, 1, 34, 1},
					{1, 1, 41, 42, 34, 31, 31, 34, 34, 1, 1, 32, 31, 1, 31, 31, 1},
					{34, 1, 1, 3, 4, 5, 1, 1, 34, 1, 1, 1, 1, 1, 36, 32, 1},
					{1, 3, 4, 7, 2, 8, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
					{6, 7, 2, 33, 2, 2, 11, 25, 27, 1, 1, 39, 40, 1, 1, 3, 4},
					{10, 2, 2, 35, 2, 2, 11, 1, 1, 1, 1, 41, 42, 3, 4, 7, 33},
					{16, 17, 13, 2, 2, 14, 18, 1, 1, 34, 31, 31, 31, 7, 2, 35, 2},
					{1, 48, 10, 2, 14, 18, 1, 1, 32, 31, 31, 31, 35, 2, 2, 2, 2},
					{1, 1, 16, 17, 18, 1, 34, 1, 1, 10, 2, 2, 2, 2, 2, 2, 31},
					{34, 1, 1, 1, 1, 1, 1, 34, 1, 10, 2, 2, 2, 2, 2, 31, 31},
					{31, 31, 37, 38, 1, 1, 1, 1, 3, 7, 2, 2, 35, 35, 31, 31, 31},
					{31, 31, 31, 31, 31, 31, 34, 34, 10, 2, 2, 35, 33, 31, 31, 31, 31}};
			break;
		case 5:
			mapIndex = 1;
			tileData = new byte[][]{{2, 2, 2, 35, 35, 2, 2, 2, 35, 35, 14, 17, 18, 49, 1, 31, 31},
					{2, 37, 38, 2, 2, 2, 2, 14, 17, 17, 18, 1, 1, 49, 1, 31, 31},
					{2, 2, 14, 17, 17, 17, 17, 18, 49, 34, 34, 1, 1, 1, 1, 1, 34},
					{2, 37, 38, 1, 1, 31, 31, 31, 31, 31, 31, 1, 1, 3, 4, 5, 34},
					{17, 18, 1, 49, 1, 32, 31, 31, 31, 31, 31, 1, 1, 10, 2, 11, 34},
					{1, 37, 38, 49, 1, 32, 31, 31, 31, 31, 31, 1, 49, 16, 17, 18, 1},
					{1, 1, 1, 1, 49, 32, 31, 31, 31, 31, 31, 1, 1, 1, 1, 47, 1},
					{1, 1, 1, 1, 1, 31, 31, 31, 31, 31, 31, 1, 34, 1, 1, 1, 1},
					{49, 1, 1, 1, 1, 31, 31, 39, 40, 31, 31, 1, 34, 34, 1, 49, 1},
					{1, 34, 34, 1, 1, 31, 31, 41, 42, 31, 32, 1, 34, 34, 1, 1, 49},
					{1, 34, 34, 1, 1, 31, 31, 31, 31, 32, 32, 1, 1, 1, 1, 1, 1},
					{1, 34, 34, 1, 49, 31, 31, 31, 31, 31, 31, 49, 1, 1, 1, 1, 1},
					{1, 1, 1, 1, 49, 31, 31, 39, 40, 31, 31, 1, 1, 1, 1, 3, 4},
					{32, 48, 1, 1, 49, 31, 31, 41, 42, 31, 31, 49, 1, 34, 3, 7, 2},
					{1, 1, 1, 1, 1, 31, 31, 31, 31, 31, 31, 3, 4, 4, 37, 38, 2},
					{1, 1, 1, 1, 1, 31, 31, 31, 31, 31, 31, 7, 2, 2, 2, 2, 2},
					{1, 34, 1, 1, 1, 31, 31, 31, 31, 31, 31, 2, 2, 2, 37, 38, 2},
					{1, 49, 31, 1, 1, 31, 31, 31, 31, 33, 31, 2, 2, 2, 2, 2, 2},
					{1, 1, 49, 1, 1, 31, 31, 31, 33, 33, 33, 2, 2, 2, 37, 38, 2},
					{34, 1, 3, 4, 4, 7, 2, 2, 2, 2, 2, 2, 2, 2, 2, 14, 17},
					{34, 34, 10, 2, 2, 2, 35, 2, 35, 35, 2, 2, 14, 17, 17, 15, 31},
					{32, 36, 7, 2, 2, 2, 35, 2, 2, 2, 14, 17, 15, 49, 1, 32, 32}};
			break;
		case 6:
			mapIndex = 2;
			tileData = new byte[][]{{34, 34, 1, 1, 1, 31, 1, 1, 37, 38, 2, 2, 31, 2, 2, 34, 34, 34},
					{34, 1, 1, 1, 1, 31, 1, 1, 6, 7, 2, 2, 31, 2, 2, 2, 34, 34},
					{1, 1, 31, 1, 1, 31, 1, 1, 10, 2, 2, 2, 31, 2, 2, 2, 2, 34},
					{1, 1, 32, 1, 1, 31, 1, 1, 10, 2, 2, 2, 31, 2, 2, 2, 2, 34},
					{1, 1, 32, 1, 1, 31, 1, 1, 10, 2, 2, 2, 31, 2, 2, 31, 2, 1},
					{1, 1, 31, 1, 1, 31, 1, 1, 10, 2, 2, 2, 31, 2, 2, 31, 2, 1},
					{1, 1, 31, 1, 1, 31, 1, 1, 16, 13, 2, 2, 31, 2, 2, 31, 2, 1},
					{1, 1, 31, 1, 1, 31, 1, 1, 1, 10, 2, 2, 31, 2, 2, 33, 2, 1},
					{47, 1, 31, 1, 1, 31, 1, 1, 1, 10, 2, 2, 31, 2, 2, 33, 2, 1},
					{1, 1, 31, 1, 1, 1, 1, 1, 37, 38, 2, 2, 2, 2, 2, 33, 2, 48},
					{1, 1, 31, 1, 1, 1, 1, 1, 6, 7, 2, 2, 2, 2, 2, 31, 2, 1},
					{1, 1, 32, 36, 1, 1, 1, 1, 37, 38, 2, 2, 2, 2, 2, 31, 2, 1},
					{1, 1, 32, 34, 34, 1, 1, 1, 10, 2, 2, 2, 2, 2, 2, 31, 2, 1},
					{1, 1, 32, 1, 1, 1, 1, 1, 37, 38, 2, 2, 2, 2, 2, 31, 2, 1},
					{1, 1, 31, 1, 1, 31, 1, 1, 10, 2, 2, 2, 31, 2, 2, 31, 2, 1},
					{1, 1, 31, 1, 1, 31, 1, 1, 10, 2, 2, 2, 31, 2, 2, 31, 2, 1},
					{1, 1, 31, 1, 1, 31, 1, 6, 7, 2, 2, 2, 31, 2, 35, 31, 2, 1},
					{1, 1, 31, 1, 1, 31, 1, 10, 2, 2, 2, 2, 31, 2, 35, 31, 2, 1},
					{1, 1, 31, 1, 1, 31, 1, 10, 2, 43, 44, 2, 31, 2, 35, 31, 2, 1},
					{1, 1, 1, 1, 1, 31, 1, 10, 2, 45, 46, 2, 31, 2, 2, 33, 2, 1},
					{34, 1, 1, 1, 1, 31, 1, 12, 13, 2, 2, 2, 31, 2, 2, 33, 2, 1},
					{34, 34, 1, 1, 1, 31, 1, 1, 10, 2, 2, 2, 31, 2, 2, 2, 2, 34},
					{34, 34, 34, 1, 1, 31, 1, 1, 37, 38, 2, 2, 31, 2, 2, 2, 34, 34}};
			break;
		case 7:
			mapIndex = 1;
			tileData = new byte[][]{{2, 2, 2, 2, 2, 2, 37, 38, 31, 35, 2, 2, 2, 33, 31, 31, 43, 44},
					{2, 47, 14, 17, 17, 17, 17, 13, 2, 2, 2, 36, 2, 2, 2, 2, 45, 46},
					{2, 2, 11, 1, 1, 1, 1, 16, 17, 13, 2, 2, 2, 2, 43, 44, 2, 35},
					{2, 14, 18, 1, 1, 1, 1, 1, 49, 16, 17, 13, 2, 2, 45, 46, 2, 2},
					{14, 15, 49, 1, 31, 32, 32, 1, 1, 1, 28, 10, 2, 2, 2, 2, 2, 35},
					{11, 1, 31, 31, 34, 49, 1, 1, 1, 1, 29, 10, 2, 2, 2, 2, 2, 2},
					{11, 36, 31, 31, 1, 1, 1, 1, 1, 1, 30, 16, 17, 13, 35, 35, 2, 2},
					{11, 1, 31, 1, 1, 1, 1, 1, 1, 1, 49, 1, 1, 10, 31, 2, 2, 2},
					{11, 1, 34, 1, 1, 32, 32, 39, 40, 1, 1, 32, 1, 16, 17, 13, 2, 2},
					{11, 1, 1, 1, 1, 39, 40, 41, 42, 1, 31, 31, 49, 3, 4, 7, 2, 35},
					{11, 1, 1, 49, 1, 41, 42, 49, 1, 3, 37, 38, 4, 7, 2, 2, 2, 35},
					{8, 9, 1, 1, 49, 1, 1, 1, 1, 10, 2, 35, 2, 2, 2, 2, 33, 33},
					{35, 11, 1, 1, 1, 1, 1, 1, 49, 10, 2, 35, 35, 2, 2, 2, 35, 33},
					{35, 11, 49, 1, 20, 34, 1, 1, 3, 7, 2, 2, 2, 2, 2, 2, 35, 33},
					{2, 11, 1, 21, 22, 23, 1, 3, 7, 2, 2, 2, 31, 31, 33, 2, 2, 35},
					{2, 8, 5, 1, 24, 34, 1, 10, 2, 2, 35, 31, 36, 36, 2, 2, 2, 35},
					{2, 36, 8, 4, 4, 4, 4, 7, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
					{2, 2, 2, 2, 2, 2, 36, 2, 2, 2, 2, 2, 2, 2, 2, 2, 14, 17},
					{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 14, 17, 17, 18, 32},
					{35, 43, 44, 43, 44, 2, 2, 43, 44, 2, 2, 14, 17, 18, 1, 1, 1, 49},
					{35, 45, 46, 45, 46, 2, 2, 45, 46, 2, 14, 18, 1, 49, 1, 1, 1, 1},
					{35, 35, 35, 35, 35, 2, 2, 2, 2, 2, 11, 1, 1, 1, 1, 1, 48, 49},
					{35, 35, 35, 35, 35, 35, 2, 2, 14, 17, 18, 49, 25, 27, 1, 49, 34, 34}};
			break;
		case 8:
			mapIndex = 2;
			tileData = new byte[][]{{1, 1, 1, 1, 1, 1, 10, 2, 31, 48, 1, 1, 1, 1, 34, 34, 34, 31, 1, 1},
					{1, 1, 32, 1, 34, 1, 10, 2, 31, 1, 1, 1, 1, 1, 1, 1, 3, 31, 4, 4},
					{1, 31, 32, 1, 34, 1, 10, 2, 11, 1, 1, 1, 1, 1, 31, 31, 7, 2, 2, 2},
					{4, 4, 4, 4, 4, 4, 7, 2, 8, 31, 4, 4, 4, 4, 4, 31, 2, 2, 2, 2},
					{43, 44, 2, 2, 2, 2, 2, 2, 31, 31, 31, 2, 2, 2, 2, 31, 2, 14, 17, 17},
					{45, 46, 2, 2, 2, 35, 35, 2, 2, 31, 2, 2, 2, 2, 2, 31, 14, 18, 1, 1},
					{17, 13, 2, 14, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 31, 31, 1, 31, 1},
					{1, 31, 2, 11, 1, 1, 25, 26, 26, 26, 26, 27, 1, 1, 1, 36, 1, 3, 31, 4},
					{1, 36, 31, 31, 1, 1, 1, 1, 1, 1, 3, 4, 5, 34, 1, 1, 1, 10, 31, 2},
					{1, 10, 2, 11, 1, 20, 1, 1, 31, 31, 31, 31, 11, 34, 1, 39, 40, 16, 31, 17},
					{1, 10, 2, 31, 21, 22, 23, 1, 32, 31, 31, 31, 11, 34, 1, 41, 42, 1, 1, 1},
					{34, 16, 17, 18, 1, 24, 1, 1, 1, 32, 10, 2, 11, 34, 1, 1, 1, 19, 1, 1},
					{34, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 2, 11, 1, 34, 1, 1, 1, 1, 1},
					{1, 1, 1, 3, 31, 31, 1, 1, 1, 1, 10, 2, 8, 4, 4, 4, 5, 37, 38, 38},
					{1, 25, 27, 31, 31, 31, 1, 1, 1, 1, 10, 2, 2, 2, 2, 2, 11, 31, 31, 32},
					{1, 1, 1, 10, 2, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 11, 31, 31, 32},
					{4, 4, 4, 7, 2, 36, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 11, 31, 31, 32},
					{2, 2, 2, 2, 2, 11, 1, 1, 1, 1, 12, 17, 17, 17, 17, 17, 18, 1, 31, 32},
					{31, 31, 31, 13, 2, 11, 34, 34, 34, 34, 34, 34, 34, 1, 1, 1, 1, 1, 31, 32},
					{31, 37, 38, 10, 2, 11, 1, 1, 31, 31, 31, 1, 1, 1, 1, 39, 40, 1, 1, 1},
					{31, 31, 1, 10, 2, 11, 1, 1, 32, 32, 32, 1, 1, 1, 1, 41, 42, 1, 28, 1},
					{1, 1, 1, 10, 2, 8, 4, 4, 4, 4, 4, 4, 4, 4, 9, 1, 1, 1, 30, 1},
					{1, 1, 1, 10, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 11, 1, 1, 1, 1, 1},
					{1, 34, 1, 10, 31, 31, 17, 17, 17, 17, 17, 17, 13, 31, 31, 1, 1, 34, 34, 1},
					{34, 34, 34, 10, 31, 31, 1, 1, 1, 47, 1, 1, 10, 31, 31, 1, 34, 34, 34, 1}};
			break;
		case 9:
			mapIndex = 1;
			tileData = new byte[][]{{25, 26, 27, 34, 49, 16, 17, 13, 2, 2, 2, 2, 2, 35, 35, 35, 43, 44, 43, 44},
					{32, 34, 49, 1, 1, 1, 1, 16, 17, 37, 38, 2, 2, 2, 2, 2, 45, 46, 45, 46},
					{32, 1, 1, 1, 1, 1, 1, 1, 49, 10, 2, 2, 2, 2, 2, 2, 2, 2, 35, 35},
					{31, 1, 1, 1, 1, 1, 49, 1, 34, 37, 38, 2, 2, 2, 35, 2, 2, 2, 2, 2},
					{31, 1, 1, 49, 20, 1, 1, 1, 1, 16, 17, 17, 17, 13, 35, 2, 2, 2, 2, 2},
					{31, 49, 1, 21, 22, 23, 1, 1, 49, 31, 31, 1, 49, 16, 17, 17, 13, 35, 31, 31},
					{36, 49, 1, 1, 24, 1, 1, 1, 1, 31, 31, 1, 1, 1, 49, 49, 16, 13, 31, 36},
					{31, 1, 49, 1, 1, 1, 1, 1, 1, 31, 31, 1, 1, 25, 26, 27, 1, 16, 17, 17},
					{31, 1, 1, 1, 1, 1, 1, 49, 1, 31, 31, 1, 1, 1, 1, 1, 3, 4, 5, 49},
					{31, 1, 1, 1, 1, 1, 1, 1, 1, 31, 31, 49, 1, 1, 1, 6, 7, 35, 8, 9},
					{1, 1, 1, 1, 49, 1, 1, 1, 1, 31, 31, 34, 1, 1, 1, 10, 2, 2, 2, 11},
					{1, 1, 1, 1, 1, 1, 1, 1, 28, 31, 31, 28, 1, 1, 1, 10, 2, 2, 2, 11},
					{49, 1, 1, 1, 1, 1, 1, 1, 29, 31, 31, 29, 49, 1, 1, 12, 13, 2, 14, 15},
					{1, 6, 4, 5, 1, 1, 1, 1, 30, 31, 31, 30, 1, 1, 49, 1, 12, 17, 15, 1},
					{6, 7, 2, 8, 9, 1, 31, 31, 31, 31, 31, 31, 31, 1, 1, 1, 1, 34, 1, 31},
					{10, 35, 2, 2, 11, 1, 31, 39, 40, 31, 31, 39, 40, 36, 1, 1, 39, 40, 1, 31},
					{10, 35, 2, 2, 11, 1, 31, 41, 42, 31, 31, 41, 42, 31, 1, 1, 41, 42, 49, 31},
					{16, 13, 2, 14, 15, 1, 31, 31, 31, 39, 40, 31, 31, 31, 1, 1, 1, 1, 1, 31},
					{1, 12, 17, 15, 1, 49, 31, 31, 31, 41, 42, 31, 31, 31, 1, 1, 1, 1, 1, 31},
					{4, 5, 1, 1, 49, 1, 31, 39, 40, 31, 31, 39, 40, 31, 1, 1, 1, 34, 49, 1},
					{2, 8, 4, 4, 9, 1, 31, 41, 42, 31, 31, 41, 42, 31, 1, 1, 34, 34, 34, 49},
					{43, 44, 2, 2, 11, 1, 31, 31, 31, 31, 31, 31, 31, 31, 1, 1, 34, 1, 1, 1},
					{45, 46, 2, 2, 11, 1, 31, 31, 31, 31, 31, 31, 31, 31, 1, 49, 34, 1, 1, 32},
					{2, 2, 2, 2, 11, 1, 31, 31, 31, 31, 31, 31, 31, 31, 1, 1, 1, 1, 36, 32},
					{2, 2, 2, 2, 11, 48, 31, 31, 33, 33, 33, 33, 31, 31, 47, 1, 1, 1, 31, 32}};
			break;
		default:
			break;
		}

		tickLoad();
		releaseStage(PHASE_GAME);
		tickLoad();
		goldDisplay = null;
		Image image = Util.loadImage("image_math");
		int offsetX;
		// The offset centres five glyphs of the strip, taken as ten equal glyphs wide. With a
		// 240-pixel screen and a 100-pixel strip, that is (240 - 50) / 2 = 95, which the clamp
		// below lowers to 93.
		if(Util.screenWidth > 208) {
			offsetX = Util.screenWidth - image.getWidth() / 10 * 5 >> 1;
		} else {
			offsetX = 33;
		}

		if(offsetX > 93) {
			offsetX = 93;
		}

		goldDisplay = new DigitSprite(image, 5, offsetX, Util.screenHeight - 5 - image.getHeight());
		tickLoad();
		winLoseSprite = new Sprite("/win_or_lost.sprite", "/image_win_or_lost.png");
		uiImage = Util.loadImage(new StringBuffer("image_game_ui_").append(sideIndex).toString());
		tankImage = Util.loadImage("image_tank");
		tickLoad();
		binSprite = new Sprite("/spr_bin_bao.sprite", "/image_bin_bao.png");
		binSprite.setAnimation(0);
		tickLoad();
		// The animated HUD part is made only on screens at least 204 pixels tall; elsewhere
		// uiSprite stays null from releaseStage, and paint and paintGame check for that.
		if(Util.screenHeight >= 204) {
			uiSprite = new Sprite("/spr_ui_c.sprite",
					new StringBuffer("/image_game_ui_c_").append(sideIndex).append(".png").toString());
			uiSprite.setAnimation(0);
			uiSprite.setPosition(uiImage.getWidth() - 19, Util.screenHeight - 20);
		}

		tickLoad();
		if(sideIndex == 0) {
			opponentSideIndex = 1;
		} else {
			opponentSideIndex = 0;
		}

		// sprite ids of both sides: the player's side first, then the opponent's
		spriteIds = null;
		spriteIds = new int[0];
		// For example, with sideIndex 1, spriteIds become 4,5,6,7,0,1,2,3. Sprite files are named
		// by these ids.
		for(int pass = 0; pass < 2; ++pass) {
			int sideBuild;
			if(pass == 0) {
				sideBuild = sideIndex;
			} else {
				sideBuild = opponentSideIndex;
			}

			switch(sideBuild) {
			case 0:
				spriteIds = Util.append(spriteIds, 0);
				spriteIds = Util.append(spriteIds, 1);
				spriteIds = Util.append(spriteIds, 2);
				spriteIds = Util.append(spriteIds, 3);
				break;
			case 1:
				spriteIds = Util.append(spriteIds, 4);
				spriteIds = Util.append(spriteIds, 5);
				spriteIds = Util.append(spriteIds, 6);
				spriteIds = Util.append(spriteIds, 7);
				break;
			default:
				break;
			}
		}

		tickLoad();
		numberedSprites = new Sprite[spriteIds.length];

		for(int i = 0; i < numberedSprites.length; ++i) {
			numberedSprites[i] = new Sprite(new StringBuffer("/").append(spriteIds[i]).append(".sprite").toString(),
					new StringBuffer("/").append(spriteIds[i]).append(".png").toString());
		}

		tickLoad();
		tankExplosionSprite = new Sprite("/spr_tank_bao.sprite", "/spr_tank_bao.png");
		tickLoad();
		attackSprite = new Sprite("/spr_attack.sprite", "/spr_attack.png");
		tickLoad();
		attackIconSprite = new Sprite("/spr_attack_i.sprite", "/spr_attack_i.png");
		tickLoad();
		// The map's view is the screen minus the HUD height; a 320-pixel screen with a 60-pixel
		// HUD gives a 240 by 260 view.
		tileMap = new TileMap(this, tileData, Util.loadImage(new StringBuffer("image_map_").append(mapIndex).toString()),
				Util.screenWidth, Util.screenHeight - uiImage.getHeight());
		tickLoad();
		// The cursor starts at the map centre and is moved to the player's base once the camera
		// exists.
		cursor = new Crosshair(this, tileMap.pixelWidth >> 1, tileMap.pixelHeight >> 1);
		tickLoad();
		// One box (x, y, width, height) per unit of both sides. Entries start with -111 as an unset
		// marker.
		unitBoxes = new int[playerUnitCount + opponentUnitCount][4];

		for(int i = 0; i < unitBoxes.length; ++i) {
			unitBoxes[i][0] = -111;
			unitBoxes[i][1] = -111;
			unitBoxes[i][2] = 0;
			unitBoxes[i][3] = 0;
		}

		tickLoad();
		sides = new Base[2];
		// In each Base call the first number matches the faction of that slot and the second is
		// the slot, so sides[0] holds the player even when faction 1 was chosen.
		if(sideIndex == 1) {
			sides[0] = new Base(this, 1, 0, tileData);
			sides[1] = new Base(this, 0, 1, tileData);
		} else {
			sides[0] = new Base(this, 0, 0, tileData);
			sides[1] = new Base(this, 1, 1, tileData);
		}

		sides[0].unlock();
		sides[1].unlock();

		// Each unit gets a random kind from its base's buildTypes, and that kind's cost goes to
		// addGold before setGold below sets the starting gold.
		for(int i = 0; i < sides[0].units.length; ++i) {
			sides[0].units[i].kind = sides[0].buildTypes[Util.randomInt(0, sides[0].buildTypes.length - 1)];
			sides[0].addGold(Unit.getCost(sides[0].units[i].kind));
		}

		for(int i = 0; i < sides[1].units.length; ++i) {
			sides[1].units[i].kind = sides[1].buildTypes[Util.randomInt(0, sides[1].buildTypes.length - 1)];
			sides[1].addGold(Unit.getCost(sides[1].units[i].kind));
		}

		// Starting gold grows with level, and faster for the opponent: level 3 gives the player
		// 25000 and the opponent 40000.
		sides[0].setGold(10000 + level * 5000);
		sides[1].setGold(10000 + level * 10000);

		// The first unit of each base starts in state 2.
		for(int i = 0; i < sides.length; ++i) {
			sides[i].units[0].setState(2);
		}

		camera = new Camera(Util.screenWidth, Util.screenHeight - uiImage.getHeight());
		tickLoad();
		// The cursor is placed on the centre of the player's base, and the camera is centred on it
		// before the first frame.
		cursor.x = sides[0].getPosX() + (sides[0].getWidth() >> 1);
		cursor.y = sides[0].getPosY() + (sides[0].getHeight() >> 1);
		camera.centerOn(cursor.x, cursor.y, 1, 1, tileMap.pixelWidth, tileMap.pixelHeight);
		tickLoad();
		if(hasSavedGame) {
			if(SaveData.hasRecords("save")) {
				SaveData.createStore("save");
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(SaveData.loadBytes("save"));
			DataInputStream dis = new DataInputStream(bais);

			try {
				// Gold is read as one int per side in side order, the order saveGame writes it; a
				// read error is caught and leaves the gold set above.
				for(int i = 0; i < sides.length; ++i) {
					sides[i].setGold(dis.readInt());
				}

				dis.close();
				bais.close();
			} catch(Exception e) {
			}

			// unit data: 'b' starts a side, '|' a field, '_' a unit value
			if(SaveData.hasRecords("jl_date")) {
				// Each side's text has 11 '|' fields in fixed order: kind, direction, state,
				// command, posX, posY, targetX, targetY, targetWidth, targetHeight, hitPoints. Each
				// field holds one '_' value per unit.
				String unitData = SaveData.loadString("jl_date");

				for(int i = 0; i < sides.length; ++i) {
					String sideData = segmentB(unitData, i);
					String kinds = segmentPipe(sideData, 0);
					for(int u = 0; u < sides[i].units.length; ++u) {
						// Each value goes through Integer.parseInt outside any try block, so text
						// that is not a number raises NumberFormatException from buildLevel.
						sides[i].units[u].kind = Integer.parseInt(segmentUnderscore(kinds, u));
					}

					String directions = segmentPipe(sideData, 1);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].direction = Integer.parseInt(segmentUnderscore(directions, u));
					}

					String states = segmentPipe(sideData, 2);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].state = Integer.parseInt(segmentUnderscore(states, u));
					}

					String commands = segmentPipe(sideData, 3);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].command = Integer.parseInt(segmentUnderscore(commands, u));
					}

					String posXs = segmentPipe(sideData, 4);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].posX = Integer.parseInt(segmentUnderscore(posXs, u));
					}

					String posYs = segmentPipe(sideData, 5);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].posY = Integer.parseInt(segmentUnderscore(posYs, u));
					}

					String targetXs = segmentPipe(sideData, 6);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].targetX = Integer.parseInt(segmentUnderscore(targetXs, u));
					}

					String targetYs = segmentPipe(sideData, 7);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].targetY = Integer.parseInt(segmentUnderscore(targetYs, u));
					}

					String targetWidths = segmentPipe(sideData, 8);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].targetWidth = Integer.parseInt(segmentUnderscore(targetWidths, u));
					}

					String targetHeights = segmentPipe(sideData, 9);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].targetHeight = Integer.parseInt(segmentUnderscore(targetHeights, u));
					}

					String hitPoints = segmentPipe(sideData, 10);
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].hitPoints = Integer.parseInt(segmentUnderscore(hitPoints, u));
					}

					// reset runs on each unit only after all eleven fields are set, and then the
					// base's build queue is cleared.
					for(int u = 0; u < sides[i].units.length; ++u) {
						sides[i].units[u].reset();
					}

					sides[i].clearQueue();
				}
			}
		}

		// Every level except level 0 is saved right after it is built, so a later loadGame resumes
		// at this level.
		if(level != 0) {
			saveGame();
		}

		tickLoad();
		// Clearing the flag makes later levels build fresh instead of reading the save again.
		hasSavedGame = false;
	}

	/**
	 * Returns the text between the (index+1)-th 'b' and the next 'b' or the end. For 'b|_1b|_2',
	 * index 1 gives '|_2'. With fewer separators than that, the whole line comes back unchanged.
	 */
	private static String segmentB(String line, int index) {
		char[] chars = line.toCharArray();
		int segIndex = 0;

		for(int i = 0; i < chars.length; ++i) {
			if(chars[i] == 'b') {
				if(segIndex == index) {
					String result = "";
					++i;

					for(int j = i; j < chars.length && chars[j] != 'b'; ++j) {
						result = new StringBuffer(String.valueOf(result)).append(chars[j]).toString();
					}

					return result;
				}

				++segIndex;
			}
		}

		return line;
	}

	/**
	 * Same scheme with '|'. Each side's text starts with '|', so field 0 is the kinds list; for
	 * '|_1_2|_0_3', index 1 gives '_0_3'.
	 */
	private static String segmentPipe(String line, int index) {
		char[] chars = line.toCharArray();
		int segIndex = 0;

		for(int i = 0; i < chars.length; ++i) {
			if(chars[i] == '|') {
				if(index == segIndex) {
					String result = "";
					++i;

					for(int j = i; j < chars.length && chars[j] != '|'; ++j) {
						result = new StringBuffer(String.valueOf(result)).append(chars[j]).toString();
					}

					return result;
				}

				++segIndex;
			}
		}

		return line;
	}

	/**
	 * Same scheme with '_'. Each field starts with '_', so value u is the text after the (u+1)-th
	 * underscore; for '_40_-5', index 1 gives '-5', which parseInt reads as a negative number.
	 */
	private static String segmentUnderscore(String line, int index) {
		char[] chars = line.toCharArray();
		int segIndex = 0;

		for(int i = 0; i < chars.length; ++i) {
			if(chars[i] == '_') {
				if(index == segIndex) {
					String result = "";
					++i;

					for(int j = i; j < chars.length && chars[j] != '_'; ++j) {
						result = new StringBuffer(String.valueOf(result)).append(chars[j]).toString();
					}

					return result;
				}

				++segIndex;
			}
		}

		return line;
	}

	/**
	 * Counts a step only in phase 1, then runs the collector and sleeps 1 ms so the UI thread gets
	 * time to paint the bar; in other phases it does nothing.
	 */
	private void tickLoad() {
		if(loadPhase == 1) {
			loadGoal++;
			System.gc();
			Util.sleep(1L);
		}
	}

	/**
	 * A save exists when the 'jl' store, which saveGame fills with the level, has records.
	 */
	static boolean hasSavedGameData() {
		if(SaveData.hasRecords("jl")) {
			return true;
		}

		return false;
	}

	/**
	 * Writes the gold of both sides to record 1 of "save". It then writes the level, side,
	 * losses and unit text to separate stores, and buildLevel reads them back.
	 */
	public final void saveGame() {
		// The store has to exist first because openRecordStore is called with createIfNecessary
		// false. Both sides' gold is written as consecutive ints, which buildLevel reads back in
		// the same order.
		if(!SaveData.hasRecords("save")) {
			SaveData.createStore("save");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			for(int i = 0; i < sides.length; ++i) {
				dos.writeInt(sides[i].getGold());
			}

			try {
				RecordStore store = RecordStore.openRecordStore("save", false);
				try {
					byte[] bytes = baos.toByteArray();
					// setRecord replaces record 1. If that record does not exist it throws, and
					// the catch below drops the error, so the gold is not written.
					store.setRecord(1, bytes, 0, bytes.length);
				} finally {
					// The finally closes the store even when setRecord fails.
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}

			dos.close();
			baos.close();
		} catch (IOException e) {
		}

		if(!SaveData.hasRecords("jl")) {
			SaveData.createStore("jl");
		}

		SaveData.saveString("jl", String.valueOf(level));
		if(!SaveData.hasRecords("jl_")) {
			SaveData.createStore("jl_");
		}

		SaveData.saveString("jl_", String.valueOf(sideIndex));
		if(!SaveData.hasRecords("dir_man")) {
			SaveData.createStore("dir_man");
		}

		SaveData.saveString("dir_man", String.valueOf(losses));
		// Unit text is built side by side: 'b', then eleven fields each opened by '|', and each
		// value opened by '_'. A side with two units of kinds 3 and 5 starts 'b|_3_5|'. The field
		// order here has to match the read order in buildLevel.
		String unitData = "";

		for(int i = 0; i < sides.length; ++i) {
			String part = new StringBuffer(String.valueOf(unitData)).append("b").toString();
			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].kind).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].direction).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].state).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].command).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].posX).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].posY).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].targetX).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].targetY).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].targetWidth).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].targetHeight).toString();
			}

			part = new StringBuffer(String.valueOf(part)).append("|").toString();

			for(int u = 0; u < sides[i].units.length; ++u) {
				part = new StringBuffer(String.valueOf(part)).append("_").toString();
				part = new StringBuffer(String.valueOf(part)).append(sides[i].units[u].hitPoints).toString();
			}

			unitData = part;
		}

		if(!SaveData.hasRecords("jl_date")) {
			SaveData.createStore("jl_date");
		}

		SaveData.saveString("jl_date", unitData);
	}

	/**
	 * Returns false when there is no save. Otherwise it reads level, side and losses, falling back
	 * to 0 for all three if any value fails to parse. It then sets hasSavedGame so buildLevel
	 * restores gold and units, drops the menu and starts loading the battle.
	 */
	final boolean loadGame() {
		if(!SaveData.hasRecords("jl")) {
			return false;
		}

		hasSavedGame = true;

		try {
			level = Integer.parseInt(SaveData.loadString("jl"));
			sideIndex = Integer.parseInt(SaveData.loadString("jl_"));
			losses = Integer.parseInt(SaveData.loadString("dir_man"));
		} catch (Exception e) {
			level = 0;
			sideIndex = 0;
			losses = 0;
		}

		menu = null;
		releaseStage(PHASE_MENU);
		prepareLoad(PHASE_GAME);
		return true;
	}

	/**
	 * Called when the canvas is hidden. It records the current state for the pause key to restore
	 * and switches to the pause screen; hidden again while paused, it keeps the state it recorded.
	 */
	protected final void hideNotify() {
		resetKeys();
		if(screenState != PHASE_PAUSE) {
			savedState = screenState;
		}
		setState(PHASE_PAUSE);
		if(screenState == 11) {
			return;
		}
		stopMusic();
	}

	/**
	 * Drops the references a screen holds so that their images and objects can be collected, then
	 * runs System.gc. Releasing PHASE_GAME also stops music and clears every battle object, so the
	 * battle screens can only be painted again after buildLevel has remade them.
	 */
	final void releaseStage(int stage) {
		switch(stage) {
		case PHASE_TITLE:
			logoImage = null;
			menuImage = null;
			break;
		case PHASE_INTRO:
			introAnimation = null;
			logoImage = null;
			break;
		case PHASE_MENU:
			menu = null;
			break;
		case 6:
			pagedText = null;
			break;
		case 7:
			pagedText = null;
			break;
		case PHASE_GAME:
			stopMusic();
			binSprite = null;
			spriteIds = null;
			unitBoxes = null;
			uiImage = null;
			tankImage = null;
			numberedSprites = null;
			tankExplosionSprite = null;
			attackSprite = null;
			attackIconSprite = null;
			winLoseSprite = null;
			uiSprite = null;
			tileMap = null;
			camera = null;
			pagedText = null;
			cursor = null;
			sides = null;
			goldDisplay = null;
			break;
		default:
			break;
		}

		System.gc();
	}

	/**
	 * Shows the player's gold clamped to 0..maxValue, one digit per slot. For example, 25000 gives
	 * digitCount 5 and digits 2,5,0,0,0, and 0 still shows one digit.
	 */
	final void updateGoldDisplay() {
		DigitSprite digits = goldDisplay;
		int value = sides[0].getGold();
		if(value < 0) {
			value = 0;
		} else if(value > digits.maxValue) {
			value = digits.maxValue;
		}

		// The digits are counted by repeated division by 10, then filled from the last slot back,
		// so slot 0 holds the most significant digit.
		int rest = value;
		digits.digitCount = 0;
		for(; rest != 0; rest /= 10) {
			digits.digitCount++;
		}

		if(value == 0) {
			digits.digitCount = 1;
		}

		for(int i = digits.digitCount - 1; i >= 0; --i) {
			digits.slotPositions[i][1] = value % 10;
			value /= 10;
		}
	}

	/**
	 * Every change made through here resets keys. Each screen's setup runs before screenState
	 * changes, so state 11 can record the screen being left. The title gets 22 frames and the
	 * narrow intro 44, while loading draws a delay from randomInt(5, 55) that run later replaces
	 * with 11.
	 */
	private void setState(int state) {
		resetKeys();
		switch(state) {
		case PHASE_TITLE:
			timer = 2000 / (int)Util.frameDelay;
			logoImage = Util.loadImage("logo/logo2");
			menuImage = Util.loadImage("image_menu");
			break;
		case PHASE_INTRO:
			if(Util.screenWidth > 128) {
				introAnimation = new IntroAnimation(Util.screenWidth, Util.screenHeight);
				break;
			}
			timer = (int)(4000L / Util.frameDelay);
			logoImage = Util.loadImage("logo/ani0");
			break;
		case 5:
			loadDone = 0;
			loadGoal = 0;
			loadPhase = 0;
			loadBarWidth = 0;
			timer = Util.randomInt(5, 55);
			// A new thread runs this canvas's run method, so the level is built off the UI thread
			// while paint shows progress.
			new Thread(this).start();
			break;
		case PHASE_GAME_OVER:
			// Animation 0 of the result sprite shows a win and animation 1 a loss; either is
			// centred on screen.
			if(won) {
				winLoseSprite.setAnimation(0);
			} else {
				winLoseSprite.setAnimation(1);
			}

			winLoseSprite.setPosition(Util.screenWidth >> 1, Util.screenHeight >> 1);
			// 11 frames at 90 ms, about one second, pass before a key is accepted.
			timer = 11;
			break;
		case 11:
			savedState = screenState;
			break;
		default:
			break;
		}

		screenState = state;
	}
}
