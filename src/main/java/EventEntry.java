/**
 * One script event, filled by EventLoader.parseEvents; apply() runs it each frame until finished.
 */
class EventEntry
{
	byte kind;
	boolean chained;
	// Range of player.stage in which the event runs.
	short startId;
	short endId;
	short value;
	short extra;
	byte subType;
	byte direction;
	byte speed;
	short duration;
	byte offsetX;
	byte offsetY;
	short waitTicks;
	short cgIndex;
	short cgSlot;
	short targetId;
	short targetValue;
	short argument;
	byte colorIndex;
	short partA;
	short partB;
	short amount;
	byte flagId;
	short extraArg;
	byte stance;
	boolean finished;

	/**
	 * Kinds 4, 7, 8, 11 and 21 are carried out by GameScreen, so here they only finish. Directions
	 * are 0 up, 1 down, 2 left and 3 right.
	 */
	public void apply()
	{
		if (finished)
		{
			return;
		}
		switch (kind)
		{
		case 0:
		case 10:
		case 16:
		case 20:
			// Dialog kinds finish on the first call once the dialog text is set.
			GameScreen.dialogText = EventLoader.dialogs[argument].labels;
			break;
		case 2:
			// Places map object `value` on tile `extra`, facing subType.
			Flags.occupied[value] = true;
			// Flags arrays are indexed by map object, so value must be a valid object index.
			Flags.offsets[value] = extra;
			Flags.states[value] = subType;
			break;
		case 3:
			// Moves the script on to stage `value`; events outside the new range are skipped.
			GameScreen.player.stage = value;
			break;
		case 5:
			// Scrolls the view `speed` pixels a frame for `duration` frames.
			if (direction == 0)
			{
				Camera.cameraY -= speed;
			}
			else if (direction == 1)
			{
				Camera.cameraY += speed;
			}
			else if (direction == 2)
			{
				Camera.cameraX -= speed;
			}
			else
			{
				Camera.cameraX += speed;
			}
			// The count is decremented before the test: duration 3 scrolls on 3 frames, and 0 or 1
			// scrolls once.
			if (--duration > 0)
			{
				return;
			}
			break;
		case 6:
			// A wait of 5 lasts 5 frames; 0 or 1 ends on the first call.
			if (--waitTicks > 0)
			{
				return;
			}
			break;
		case 12:
			// Puts the player on tile `value`, facing subType.
			GameScreen.player.flag = subType;
			GameScreen.player.centerCamera(value);
			break;
		case 17:
			// Cards partA to partB of /general.bin join the party, in slot order.
			for (int i = partA; i <= partB; i++)
			{
				// The range is inclusive; partA above partB adds no one.
				BaseScreen.canvas.gameMenu.loadPlayer(i);
			}
			break;
		case 18:
			BattleUnit.gold += amount;
			break;
		case 19:
			Flags.occupied[flagId] = true;
			break;
		}
		// Kinds with no case, and every case that breaks, finish after a single call.
		finished = true;
	}
}
