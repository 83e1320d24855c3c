/**
 * Places an object on the tile grid. setPosition stores the tile, marks the object's slot in the
 * shared static occupied array, and derives pixel coordinates from 24-pixel tiles; release clears
 * that mark. occupied must therefore be allocated and cover slot before either call. setState 2
 * sets flipped and 3 clears it; other states leave it alone.
 */
public class Flags extends Entity
{
	public byte[] buffer;
	public short slot;
	public short position;
	public short pixelX;
	public short pixelY;
	public static boolean[] occupied;
	public static short[] offsets;
	public static byte[] states;
	int[] counts;
	public byte state;
	public boolean active;
	public boolean flipped;
	
	public Flags()
	{
		buffer = new byte[4];
		counts = new int[1];
	}
	
	public void setPosition(short position)
	{
		this.position = position;
		occupied[slot] = true;
		pixelX = (short)(this.position % GameScreen.mapManager.map.tilesWide * 24);
		pixelY = (short)(this.position / GameScreen.mapManager.map.tilesWide * 24);
	}
	
	public void release()
	{
		occupied[slot] = false;
	}
	
	public void activate()
	{
		active = true;
		kind = 1;
	}
	
	public void deactivate()
	{
		active = false;
	}
	
	public void setState(byte state)
	{
		this.state = state;
		if(this.state == 2)
		{
			this.flipped = true;
		}
		else if(this.state == 3)
		{
			this.flipped = false;
		}
	}
}
