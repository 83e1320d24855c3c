/*
 * Loads one map's event script and dialog text from bundled binary resources, then steps through
 * the script. The constructor resets the shared static state and runs loadEvents, parseEvents,
 * loadDialog and parseDialog in that order. That order matters because each parse reads the byte
 * array its load just filled and then drops it. Parsed events go into the static events array and
 * dialog into dialogs. advanceEvents then walks the events group by group against the player's
 * stage, tracking its place with eventIndex and eventStep.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

class EventLoader
{
	//事件数据
	public static byte[] eventData = null;
	//对话数据
	public static byte[] dialogData = null;
	//事件列表
	public static EventEntry[] events = null; 
	static TextTable[] dialogs;
	//事件加载的标志
	public static short eventIndex;
	/**
	 * eventIndex points at the first event of the current group. eventStep is the 1-based
	 * position, within that group, of the event being applied, so the event that runs is
	 * events[eventIndex + eventStep - 1].
	 */
	public static byte eventStep;
	public static boolean eventPending;
	public static boolean eventsDone;
    
	public EventLoader(int mapId)
	{
		eventData = null;
		dialogData = null;
		events = null; 
		dialogs = null;
		eventIndex = 0;
		eventStep = 1;
		eventPending = false;
		eventsDone = false;
		
		//加载数据
		loadEvents(mapId);
		parseEvents();
		
		loadDialog(mapId);
		parseDialog();
	}
	
	public void loadEvents(int mapId)
	{
		//加载事件文件动画，脚本
		DataInputStream is = null;
		//加载文件数据
		is = new DataInputStream(getClass().getResourceAsStream("/event.bin"));
	    int offset = 0;
		int size = 0;

		try
		{
			//根据地图的编号，读取该场景使用的图像，脚本编号
			short total = is.readShort();
			
			// Index entry m holds the record number where map m ends, so map m spans entries m-1
			// to m, and map 0 starts at record 0.
			if(mapId > 0)
			{
				is.skipBytes((mapId-1)*2);
				offset = is.readShort();
				size = is.readShort();
			}
			else
			{
				offset = 0;
				size = is.readShort();
			}
			// Skips the rest of the index, which has one short per map, so the stream reaches the
			// start of the record area.
			is.skipBytes((total - mapId - 1) * 2);
			// Each record is 12 bytes and each map block starts with a one-byte count, so map
			// mapId's block begins offset*12 + mapId bytes in. Example: for map 2 with index
			// entries 5 and 9 at positions 1 and 2, 62 bytes are skipped and (9-5)*12+1 = 49 bytes
			// are read.
			is.skipBytes(offset*12+mapId);
			size = (size-offset)*12+1;
			//读取该场景的事件数据
			eventData = new byte[size];
			is.readFully(eventData, 0, eventData.length);
			is.close();
		}
		catch (Exception e)
		{

		}
		is = null;
	}
	
	public void parseEvents()
	{
		//解析出所有脚本事件?
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(eventData));
		Camera.mode = GameScreen.player.position;
		try
		{
			//定义事件的数目
			events = new EventEntry[is.readByte()];
			//事件动画和脚本的编号
			for(int i=0; i<events.length; i++)
			{
				// Each record holds a kind, a chained flag, startId, endId and three shorts whose
				// meaning depends on the kind. Shorts that a kind does not use are still read, so
				// the next record starts on its 12-byte boundary.
				events[i] = new EventEntry();
				//获取事件的类型
				events[i].kind = is.readByte();
				//获取是否上一个事件带来的影响
				events[i].chained = is.readBoolean();
				//获取该事件发生所在
				events[i].startId = is.readShort();
				events[i].endId = is.readShort();
				//根据事件的类型，分别获取相应的数据
				switch(events[i].kind)
				{
				case 2: 
					
					events[i].value = is.readShort();
					events[i].extra = is.readShort();
					events[i].subType = (byte)is.readShort();
			
					// Source subType 0 becomes 2 and 1 becomes 3; other values are kept.
					if (events[i].subType == 0)
					{
						events[i].subType = 2;
					}
					else if (events[i].subType == 1)
					{
						events[i].subType = 3;
					}
					break;
				case 3: 
					
					events[i].value = is.readShort();is.readShort();is.readShort();
					break;
				case 5: 
					
					events[i].direction = (byte)is.readShort();
					// Remaps the direction: 1 becomes 3, 2 becomes 1, 3 becomes 2. Other values,
					// such as 0, stay as read.
					if (events[i].direction == 1)
					{
						events[i].direction = 3;
					}
					else if (events[i].direction == 2)
					{
						events[i].direction = 1;
					}
					else if (events[i].direction == 3)
					{
						events[i].direction = 2;
					}
					events[i].speed = (byte)is.readShort();
					events[i].duration = is.readShort();
					break;
				case 4: 

					events[i].offsetX = (byte)is.readShort();
					events[i].offsetY = (byte)is.readShort();is.readShort();
					break;
				case 6: 

					events[i].waitTicks = is.readShort();is.readShort();is.readShort();
					break;
				case 7: 
					
					events[i].cgIndex = is.readShort();
					events[i].cgSlot = is.readShort();
					is.readShort();
					//建立dialogCg
					if (GameScreen.bgImages == null)
					{
						GameScreen.bgImages = new Image[9];
					}
					// Loads the dialog background at parse time into slot cgIndex of the 9-slot
					// array created above, so cgIndex must stay within 0 to 8.
					GameScreen.bgImages[events[i].cgIndex] = BaseScreen.loadImage("/dialogCgImg/" + events[i].cgIndex+".png");
					break;
				case 8: 
				
					events[i].targetId = is.readShort();
					events[i].subType = (byte)is.readShort();
					// Same remap as the kind 5 direction: 1 to 3, 2 to 1, 3 to 2.
					if (events[i].subType == 1)
					{
						events[i].subType = 3;
					}
					else if (events[i].subType == 2)
					{
						events[i].subType = 1;
					}
					else if (events[i].subType == 3)
					{
						events[i].subType = 2;
					}
					events[i].targetValue = is.readShort();
					break;
				case 10: 
					
					events[i].argument = is.readShort();
					is.readShort();is.readShort();
					break;
				case 11: 
					
					is.readShort();is.readShort();is.readShort();
					break;
				case 12: 
					
					events[i].subType = (byte)is.readShort();
					
					if (events[i].subType == 1)
					{
						events[i].subType = 3;
					}
					else if (events[i].subType == 2)
					{
						events[i].subType = 1;
					}
					else if (events[i].subType == 3)
					{
						events[i].subType = 2;
					}
					
					byte colorIndex = (byte)is.readShort();
					events[i].value = is.readShort();
					events[i].colorIndex = colorIndex;
					break;
				case 0:
					
					events[i].argument = is.readShort();
					is.readShort();is.readShort();
					break;
				case 16:
					
					events[i].argument = is.readShort();
					is.readShort();is.readShort();
					break;
				case 17: 
					
					events[i].partA = is.readShort();
					events[i].partB = is.readShort();
					is.readShort();
					break;
				case 18: 
					
					events[i].amount = is.readShort();
					is.readShort();is.readShort();
					break;
				case 19: 

					events[i].flagId = (byte)is.readShort();
					is.readShort();is.readShort();
					break;
				case 20: 
			
					events[i].argument = is.readShort();
					events[i].extraArg = is.readShort();
					is.readShort();
					break;
				case 21:
					
					events[i].stance = (byte)is.readShort();
					is.readShort();is.readShort();
					break;
				}
			}	
			is.close();
		}
		catch (Exception e)
		{
		}
		is = null;
		// The raw bytes are released once parsed, so loadEvents must run again before another
		// parseEvents.
		eventData = null;
		
	}
	
	public void loadDialog(int mapId)
	{
		DataInputStream is = null;
		
		// Maps below 62 read dialog.bin, maps 62 to 171 read dialog2.bin, and 172 and above read
		// dialog3.bin. All three are indexed by the map id itself and read with the same layout.
		if (mapId < 62)
		{
			is = new DataInputStream(getClass().getResourceAsStream("/dialog.bin"));
		}
		else if(mapId < 172)
		{
			is = new DataInputStream(getClass().getResourceAsStream("/dialog2.bin"));
		}
		else
		{
			is = new DataInputStream(getClass().getResourceAsStream("/dialog3.bin"));
		}
	    int indexLength = 0;
	    int offset = 0;
		int size = 0;

		try
		{
			indexLength = is.readShort();

			// Index entries are 4-byte ints marking where each map's block ends, so map m's block
			// runs from entry m-1 to entry m, and map 0's block starts at 0.
			if(mapId> 0)
			{
				is.skipBytes((mapId-1) * 4);
				offset = is.readInt();
				size = is.readInt() - offset;
			}
			else
			{
				offset = 0;
				size = is.readInt();
			}
			
			dialogData = new byte[size];
			// indexLength is used here as a byte length of the index, not as an entry count.
			is.skipBytes(indexLength - (mapId + 1) * 4);
			// After the skip above, the stream sits at the end of the index, so offset is counted
			// from the start of the dialog blocks.
			is.skipBytes(offset);
			is.readFully(dialogData, 0, size);
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		is = null;
		
	}
	
	public void parseDialog()
	{
		//解析出所有对话
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(dialogData));
		try
		{
			// Layout is a count byte, then for each table a kind byte and a group count, then for
			// each group a sentence count followed by that many modified-UTF-8 strings. This gives
			// labels[group][sentence].
			dialogs = new TextTable[is.readByte()];
			for(int i=0; i<dialogs.length; i++)
			{
				dialogs[i] = new TextTable(this);
				//获取者的类型
				dialogs[i].kind = is.readByte();
				byte groupCount = is.readByte();
				dialogs[i].labels = new String[groupCount][];

				for(int n=0; n<groupCount; n++)
				{
					byte sentenceCount = is.readByte();
					dialogs[i].labels[n] = new String[sentenceCount];

					for(int j=0; j<sentenceCount; j++)
					{
						dialogs[i].labels[n][j] = is.readUTF();

					}
				}
			}
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		is = null;
		dialogData = null;
	}

	public void advanceEvents()
	{
		// events stays null when parsing failed before the array was created.
		if(events == null)
		{
			return;
		}
		
		while(true)
		{

			// Walks events whose id range contains the stage; events outside the range are
			// skipped permanently. Only a group's first event is checked, so a stage set by one of
			// its members (kind 3) does not skip the rest of the group.
			if(EventLoader.eventIndex >= EventLoader.events.length)
			{
				// Reaching the end here does not set eventsDone; only the skip branch below does.
				break;
			}
			else if(EventLoader.eventStep == 1 && (GameScreen.player.stage < EventLoader.events[EventLoader.eventIndex].startId || GameScreen.player.stage > EventLoader.events[EventLoader.eventIndex].endId))
			{
				EventLoader.eventIndex++;

				if(EventLoader.eventIndex == EventLoader.events.length)
				{
					EventLoader.eventsDone = true;
					break;
				}
			}
			else
			{
				// Applies the current group member. When the next event exists and is chained,
				// eventStep grows and the loop applies that event in the same call, so a whole
				// chain runs at once. Example: with index 4, step 1, events[5] chained and
				// events[6] not, events 4 and 5 run and the loop stops with step 2.
				EventLoader.events[EventLoader.eventIndex + EventLoader.eventStep-1].apply();

				if(EventLoader.eventIndex + EventLoader.eventStep == EventLoader.events.length || EventLoader.events[EventLoader.eventIndex + EventLoader.eventStep].chained == false)
				{
					break;
				}
				else
				{
					EventLoader.eventStep++;
					EventLoader.eventPending = true;
				}
			}
		}	
	}
}
