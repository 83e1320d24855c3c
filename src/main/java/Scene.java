/*
 * Acts as a loading screen placed between two screens. A transition call stores the source and
 * target screens, makes this Scene the canvas's current screen and resets the step index.
 * paintScreen then drives stepFrame, which loads one resource per call: first the target's listed
 * image items, then a fixed sequence chosen by the target's kind. stepFrame returns false when
 * nothing remains. finishFrame then attaches the target and makes it current; after a loading pass
 * in fading mode, it also starts music or resets state according to the target's kind.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scene extends BaseScreen
{
	BaseScreen fromState;
	BaseScreen toState;
	int stepCount;
	boolean instant = true;
	boolean fading = false;
	int index;
	int stage;
	
	public Scene()
	{
		kind = 3;
	}
	
	public void attach(GameCanvas canvas)
	{
		Scene.canvas = canvas;
		this.graphics = canvas.graphics;
	}

	
	public boolean startTransition(BaseScreen from, BaseScreen to)
	{
		// Passing true makes paintScreen load one step per frame instead of everything in a single
		// call.
		return startTransitionInstant(from, to, true);
	}

	public boolean startTransitionInstant(BaseScreen from, BaseScreen to, boolean doInstant)
	{
		if(to == null)
		{
			return false;
		}

		fromState = from;
		toState = to;
		instant = doInstant;
		if(fromState != null)
		{
			fromState.onEnter();
		}
		// stepCount is fixed from the target's item list at this point, so items added later are
		// not loaded.
		stepCount = toState.items.size();
		canvas.currentScreen = this;
		index = 0;
		return true;
	}


	public boolean switchTo(BaseScreen from, BaseScreen to, byte startState)
	{
		if(to == null)
		{
			return false;
		}

		fromState = from;
		toState = to;
		// Unlike the other entry point, this one also sets the inherited state and always loads
		// step by step.
		state = startState;
		instant = true;
		if(fromState != null)
		{
			fromState.onEnter();
		}
		stepCount = toState.items.size();
		canvas.currentScreen = this;
		index = 0;
		return true;
	}

	private boolean stepFrame()
	{
		// fading is set after the first step-by-step load finishes and is never cleared, so every
		// later transition of this Scene draws this black loading overlay.
		if(fading)
		{
			graphics.setClip(0, 0, 240, 320);
			
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(uiImages[69], 120, 0+297, Graphics.TOP | Graphics.HCENTER);

			// Draws one to three dots on a nine-frame cycle: frameNumber 0-2 shows one dot, 3-5
			// shows two, 6-8 shows three.
			for(int i=0; i<=(canvas.frameNumber /3)%3; i ++)
			{
				graphics.drawImage(uiImages[27], 142 + 6*i, 306, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if(index < stepCount)
		{
			// Loads one listed image per call, so a target with 6 items needs 6 calls before its
			// kind-specific steps begin.
			canvas.loadImage(((ImageRef)toState.items.elementAt(index)));
			index++;
			return true;
		}
		else
		{
			// For the game screen target, stage advances once per call, and images 17 and 18 are
			// reloaded on every call. Only even stages do work; stage 14 resets stage to 0 and
			// ends loading, so a load starting from 0 takes 14 calls.
			if(toState.kind == 0)
			{
				uiImages[17] = loadImage("/normalUI2/17.png");
				uiImages[18] = loadImage("/normalUI2/18.png");
				
				stage++;
				if (stage == 2)
				{
					startLoading();
				}
				else if (stage == 4)
				{
					// Runs only while cards is null. It calls loadPlayer for indexes 0 to 4 and
					// creates a fresh player Camera.
					if (GameScreen.cards == null)
					{
						for (int i = 0; i < 5; i++)
						{
							canvas.gameMenu.loadPlayer(i);
						}
						GameScreen.player = new Camera();
					}
				}
				else if (stage  == 6)
				{
					if (GameScreen.inventory == null)
					{
						GameScreen.inventory = new Vector();
						canvas.gameMenu.setInitialState();
					}
				}
				else if (stage  == 8)
				{
					// Only a new game or a load starts the block anew; a map change or a battle keeps the script going.
					if (script == null)
					{
						loadEvent(eventIndex);
					}
				}
				else if (stage  == 10)
				{
					// Needs cards to exist from stage 4 or from the save loaded before the switch.
					for (int i=0; i< GameScreen.cards.size(); i++)
					{
						if (spriteCache[((Card)GameScreen.cards.elementAt(i)).rank] == null)
						{
							spriteCache[((Card)GameScreen.cards.elementAt(i)).rank] = loadImage("/head/" + ((Card)GameScreen.cards.elementAt(i)).rank+ ".png");
						}
					}
				}
				else if (stage  == 12)
				{
					if (canvas.gameScreen.digitImages == null)
					{
						canvas.gameScreen.digitImages = new Image[5];
					}
					
					for (int i=0; i< canvas.gameScreen.digitImages.length; i++)
					{
						if (canvas.gameScreen.digitImages[i] == null)
						{
							canvas.gameScreen.digitImages[i] = loadImage("/sign/"+ i+ ".png");
						}
					}
					// Each speaker slot's expressions are one strip of 94x63 frames, expression n at n-1.
					if (canvas.gameScreen.expressionImages == null)
					{
						canvas.gameScreen.expressionImages = new Image[ItemTable.portraitIndex.length][];
					}
					for (int i=0; i< canvas.gameScreen.expressionImages.length; i++)
					{
						if (canvas.gameScreen.expressionImages[i] == null)
						{
							Image strip = loadImage("/face/"+ i+ ".png");
							// The frame count is the strip width divided by 94, so a 282-pixel
							// strip gives 3 frames cut at x 0, 94 and 188.
							canvas.gameScreen.expressionImages[i] = new Image[strip.getWidth() / 94];
							for (int j=0; j< canvas.gameScreen.expressionImages[i].length; j++)
							{
								canvas.gameScreen.expressionImages[i][j] = Image.createImage(strip, j * 94, 0, 94, 63, 0);
							}
						}
					}
				}
				else if (stage  == 14)
				{
					for (int i= 0; i< spriteCache.length; i++)
					{
						// Only slots below 13 are filled here; higher slots are filled only by
						// stage 10's card ranks.
						if (spriteCache[i] == null && i < 13)
						{
							spriteCache[i] = loadImage("/head/"+ i+ ".png");
						}
					}
					stage = 0;
					return false;
				}
				return true;
			}
			else if(toState.kind == 1)
			{
				// The menu target loads the first missing resource in this fixed order, one per
				// call. Once all of them exist, the chain falls through to the final return false.
				if (canvas.gameMenu.background == null)
				{
					canvas.gameMenu.background = loadImage("/startUI/cover.png");
					return true;
				}
				else 
				{
					if (canvas.gameMenu.menuFrame == null)
					{
						canvas.gameMenu.menuFrame = loadImage("/startUI/menuStr.png");
						return true;
					}
					else 
					{
						if (canvas.gameMenu.bannerImage == null)
						{
							canvas.gameMenu.bannerImage = loadImage("/startUI/pressAnyKeyStr.png");
							return true;
						}
						else
						{
							if (canvas.gameMenu.titleImage == null)
							{
								canvas.gameMenu.titleImage = loadImage("/startUI/title.png");
								return true;
							}
							else
							{
								if (canvas.gameMenu.spriteSheet == null)
								{
									canvas.gameMenu.spriteSheet = loadImage("/startUI/fire.png");
									return true;
								}
								else
								{
									if (canvas.gameMenu.arrowImage == null)
									{
										canvas.gameMenu.arrowImage = loadImage("/startUI/lancet.png");
										return true;
									}
									else
									{
										if (ItemTable.equipment == null)
										{
											canvas.loadEquipment();
											return true;
										}
										else 
										{
											if (SpeciesData.entries == null)
											{
												canvas.initGame();
												return true;
											}
											else
											{
												if (uiImages == null)
												{
													loadImages();
													return true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if(toState.kind == 4)
			{
				// The battle target likewise loads one missing image per call. Once all are
				// present, it loads the level from the current map's file and returns false in
				// that same call.
				if (canvas.battleScene.cursorImage == null)
				{
					canvas.battleScene.cursorImage = loadImage("/fightImage/choice.png");
					return true;
				}
				else
				{
					if (canvas.battleScene.moveHighlightImage == null)
					{
						canvas.battleScene.moveHighlightImage = loadImage("/fightImage/moveRang.png");
						return true;
					}
					else
					{
						if (canvas.battleScene.skillImage == null)
						{
							canvas.battleScene.skillImage = loadImage("/fightImage/attackRang.png");
							return true;
						}
						else 
						{
							if (canvas.battleScene.spellImage == null)
							{
								canvas.battleScene.spellImage = loadImage("/fightImage/skillRang.png");
								return true;
							}
							else
							{
								if (canvas.battleScene.spellImageAlt == null)
								{
									canvas.battleScene.spellImageAlt = loadImage("/fightImage/cureRang.png");
									return true;
								}
								else
								{
									if (BattleUnit.hitImage == null)
									{
										BattleUnit.hitImage = loadImage("/attNum.png");
										return true;
									}
									else
									{
										if (BattleUnit.healImage == null)
										{
											BattleUnit.healImage = loadImage("/medicNum.png");
											return true;
										}
										else
										{
											if (BattleUnit.deathImage == null)
											{
												BattleUnit.deathImage = loadImage("/missImg.png");
												return true;
											}
											else
											{
												if (weatherImages == null)
												{
													canvas.battleScene.loadWeather();
													return true;
												}
												else
												{
													if (uiImages[5] == null)
													{
														// Image 5 is loaded without returning, so it costs
														// no extra step.
														uiImages[5] = loadImage("/normalUI2/5.png");
													}
													
													InputStream is  = getClass().getResourceAsStream("/map/" + GameScreen.mapManager.mapId + ".tmx.ff");
													DataInputStream dis = new DataInputStream(is);

													try
													{
														canvas.battleScene.loadLevel(dis);
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}		
													finally
													{
														// The stream is closed even when loadLevel throws.
														try
														{
															dis.close();
														}
														catch (Exception e)
														{
														}
													}

													return false;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	public void paintScreen()
	{
		// When instant is false, all steps run in this one call and fading is left unchanged. When
		// instant is true, each paint runs one step, and fading is set when loading ends.
		if(!instant)
		{

			while(stepFrame())
			{
			}
			finishFrame();
			return;
		}
		if(!stepFrame())
		{
			fading = true;
			finishFrame();
		}
	}

	public void onEnter()
	{	
	}
	
	
	public void onKeyPress(int keyCode)
	{
	}
	
	public void onKeyRelease(int keyCode)
	{
	}
	
	private void finishFrame()
	{
		if(toState != null)
		{
			// Hands the canvas to the target before the kind actions run, so canvas.currentScreen
			// below is the target, not this Scene.
			toState.attach(canvas);
			canvas.currentScreen = toState;
		}
	
		if(fading)
		{
			// Kind 3 is this Scene's own kind; the onEnter called here is this class's method,
			// which does nothing.
			if(canvas.currentScreen.kind == 3)
			{
				onEnter();
			}
			else if(canvas.currentScreen.kind == 4)
			{
				currentBgm = 3;
				// Music restarts only when battle track 3 is not already playing.
				if(currentSound != currentBgm)
				{

					playSound(currentBgm);
				}
			}
			else if(canvas.currentScreen.kind == 0)
			{
				// Setting stage to 1 makes the next game-screen load reach stage 2, and so
				// startLoading, on its first call after the items are loaded.
				stage = 1;
				GameScreen.saveSlot = 0;
			}
			else if(canvas.currentScreen.kind == 1)
			{
				currentBgm = 0;
				if(currentSound != currentBgm)
				{

					playSound(currentBgm);
				}
			}
		}
	}

}
