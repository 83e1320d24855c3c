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
	
	public Scene()
	{
		kind = 3;
	}
	
	public void attach(GameCanvas canvas)
	{
		Scene.canvas = canvas;
		this.graphics = canvas.graphics;
	}

	
	/**
	 * Defaults to instant mode, where one resource is loaded per update.
	 */
	public boolean startTransition(BaseScreen from, BaseScreen to)
	{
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
		// Each item of the target screen's list is one load step.
		stepCount = toState.items.size();
		canvas.currentScreen = this;
		index = 0;
		return true;
	}


	public boolean startTransitionSpeed(BaseScreen from, BaseScreen to, byte speed)
	{
		if(to == null)
		{
			return false;
		}

		fromState = from;
		toState = to;
		transitionSpeed = speed;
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
		if(fading)
		{
			graphics.setClip(0, 0, 240, 320);
			
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			// Loading overlay: a black screen with an indicator that shows one to three dots,
			// changing every three frames.
			graphics.drawImage(images[69], 120, 0+297, Graphics.TOP | Graphics.HCENTER);

			for(int i=0; i<=(canvas.frameNumber /3)%3; i ++)
			{
				graphics.drawImage(images[27], 142 + 6*i, 306, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// Queued images load first; the screen-specific steps only start after the queue is
		// exhausted.
		if(index < stepCount)
		{
			canvas.loadImage(((ImageRef)toState.items.elementAt(index)));
			index++;
			return true;
		}
		else
		{
			if(toState.kind == 0)
			{
				images[17] = loadImage("/normalUI2/17.png");
				images[18] = loadImage("/normalUI2/18.png");
				
				// The stage goes up by one on each call, but only even values do any work, so each
				// step spans two frames. Reaching 14 resets it to 0 and ends the loading.
				stage++;
				if (stage == 2)
				{
					startLoading();
				}
				else if (stage == 4)
				{
					// The starting cards and camera are created only on a new game, when no cards
					// exist yet.
					if (GameScreen.cards == null)
					{
						for (int i = 0; i < 5; i++)
						{
							canvas.worldState.addStartCard(i);
						}
						GameScreen.player = new Camera();
					}
				}
				else if (stage  == 6)
				{
					if (GameScreen.inventory == null)
					{
						GameScreen.inventory = new Vector<>();
						canvas.worldState.initInventory();
					}
				}
				else if (stage  == 8)
				{
					applySave(slot);
				}
				else if (stage  == 10)
				{
					// Needs cards to exist from stage 4 or from the save applied at stage 8.
					for (int i=0; i< GameScreen.cards.size(); i++)
					{
						if (headImages[((Card)GameScreen.cards.elementAt(i)).headId] == null)
						{
							headImages[((Card)GameScreen.cards.elementAt(i)).headId] = loadImage("/head/" + ((Card)GameScreen.cards.elementAt(i)).headId+ ".png");
						}
					}
				}
				else if (stage  == 12)
				{
					if (canvas.gameData.digitImages == null)
					{
						canvas.gameData.digitImages = new Image[5];
					}
					
					for (int i=0; i< canvas.gameData.digitImages.length; i++)
					{
						if (canvas.gameData.digitImages[i] == null)
						{
							canvas.gameData.digitImages[i] = loadImage("/sign/"+ i+ ".png");
						}
					}
				}
				else if (stage  == 14)
				{
					for (int i= 0; i< headImages.length; i++)
					{
						// Only heads 0 to 12 are preloaded here; higher ids load from the card
						// list.
						if (headImages[i] == null && i < 13)
						{
							headImages[i] = loadImage("/head/"+ i+ ".png");
						}
					}
					stage = 0;
					return false;
				}
				return true;
			}
			else if(toState.kind == 1)
			{
				// Each branch loads a single resource and returns true, so the title screen
				// spreads its loading over many frames and ends once images exist.
				if (canvas.worldState.coverImage == null)
				{
					canvas.worldState.coverImage = loadImage("/startUI/cover.png");
					return true;
				}
				else 
				{
					if (canvas.worldState.menuImage == null)
					{
						canvas.worldState.menuImage = loadImage("/startUI/menuStr.png");
						return true;
					}
					else 
					{
						if (canvas.worldState.pressAnyKeyImage == null)
						{
							canvas.worldState.pressAnyKeyImage = loadImage("/startUI/pressAnyKeyStr.png");
							return true;
						}
						else
						{
							if (canvas.worldState.titleImage == null)
							{
								canvas.worldState.titleImage = loadImage("/startUI/title.png");
								return true;
							}
							else
							{
								if (canvas.worldState.fireImage == null)
								{
									canvas.worldState.fireImage = loadImage("/startUI/fire.png");
									return true;
								}
								else
								{
									if (canvas.worldState.lancetImage == null)
									{
										canvas.worldState.lancetImage = loadImage("/startUI/lancet.png");
										return true;
									}
									else
									{
										if (ItemTable.itemList == null)
										{
											canvas.loadEquipment();
											return true;
										}
										else 
										{
											if (SpeciesData.speciesList == null)
											{
												canvas.initGame();
												return true;
											}
											else
											{
												if (images == null)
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
				if (canvas.battleData.cursorImage == null)
				{
					canvas.battleData.cursorImage = loadImage("/fightImage/choice.png");
					return true;
				}
				else
				{
					if (canvas.battleData.moveHighlightImage == null)
					{
						canvas.battleData.moveHighlightImage = loadImage("/fightImage/moveRang.png");
						return true;
					}
					else
					{
						if (canvas.battleData.skillImage == null)
						{
							canvas.battleData.skillImage = loadImage("/fightImage/attackRang.png");
							return true;
						}
						else 
						{
							if (canvas.battleData.spellImage == null)
							{
								canvas.battleData.spellImage = loadImage("/fightImage/skillRang.png");
								return true;
							}
							else
							{
								if (canvas.battleData.spellImageAlt == null)
								{
									canvas.battleData.spellImageAlt = loadImage("/fightImage/cureRang.png");
									return true;
								}
								else
								{
									if (BattleUnit.attNumImage == null)
									{
										BattleUnit.attNumImage = loadImage("/attNum.png");
										return true;
									}
									else
									{
										if (BattleUnit.medicNumImage == null)
										{
											BattleUnit.medicNumImage = loadImage("/medicNum.png");
											return true;
										}
										else
										{
											if (BattleUnit.missImage == null)
											{
												BattleUnit.missImage = loadImage("/missImg.png");
												return true;
											}
											else
											{
												if (weatherImages == null)
												{
													canvas.battleData.loadWeather();
													return true;
												}
												else
												{
													// Last battle step: the level comes from the same
													// map file as mapId, and returning false ends the
													// loading.
													if (images[5] == null)
													{
														images[5] = loadImage("/normalUI2/5.png");
													}
													
													InputStream is  = getClass().getResourceAsStream("/map/" + mapId + ".tmx.ff");
													DataInputStream dis = new DataInputStream(is);

													try
													{
														canvas.battleData.loadLevel(dis);
													}
													catch (Exception e)
													{
														e.printStackTrace();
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
	
	public void update()
	{
		if(!instant)
		{

			// In non-instant mode every step runs within one update, without showing the overlay.
			for(int i=0; i<stepCount; i++)
			{
				stepFrame();
			}
			finishFrame();
			return;
		}
		if(!stepFrame())
		{
			// Once stepFrame reports it is done, the overlay is switched on and the screen switch
			// finishes.
			fading = true;
			finishFrame();
		}
	}

	public void onEnter()
	{	
	}
	
	
	public void onStep(int count)
	{
	}
	
	public void onEvent(int eventType)
	{
	}
	
	private void finishFrame()
	{
		if(toState != null)
		{
			toState.attach(canvas);
			canvas.currentScreen = toState;
		}
	
		if(stateChanged)
		{
			// Branching uses the new current screen's kind; kinds 4 and 1 switch mode only when it
			// differs.
			if(canvas.currentScreen.kind == 3)
			{
				enterTitle();
			}
			else if(canvas.currentScreen.kind == 4)
			{
				nextMode = 3;
				if(currentMode != nextMode)
				{
					currentMode = nextMode;

					setMode(nextMode);
				}
			}
			else if(canvas.currentScreen.kind == 0)
			{
				stage = 1;
				GameScreen.saveSlot = 0;
			}
			else if(canvas.currentScreen.kind == 1)
			{
				nextMode = 0;
				if(currentMode != nextMode)
				{
					currentMode = nextMode;

					setMode(nextMode);
				}
			}
		}
	}

}
