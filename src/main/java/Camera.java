/**
 * Keeps the top-left corner of a 240x320 view in the static fields cameraX and cameraY.
 * centerCamera turns a tile index into pixel coordinates using 24-pixel tiles, subtracts half the
 * view, adds half a tile, and clamps the result to the map. Example: tile 45 on a 20-wide map
 * gives 120,48, so cameraX is 12 and cameraY clamps from -100 to 0.
 */
public class Camera
{
	public short stage;
	public static short cameraX;
	public static short cameraY;
	public static byte scale;
	public static short lastX;
	public static short lastY;
	public byte flag;
	public short position;
	public static int mode;
	
	public Camera()
	{
		cameraX = 0;
		cameraY = 0;
		flag = 1;
		stage = 0;
	}
	
	public void centerCamera(short position)
	{
		this.position = position;
		
		short x = (short)(this.position % GameScreen.mapManager.map.tilesWide * 24);
		short y = (short)(this.position / GameScreen.mapManager.map.tilesWide * 24);

		cameraX = (short)(x - 120 + 12);
		if(cameraX < 0)
		{
			cameraX = 0;
		}
		else if (cameraX + 240 > GameScreen.mapManager.map.width)
		{
			cameraX = (short)(GameScreen.mapManager.map.width - 240);
		}
		
		cameraY = (short)(y - 160 + 12);
		if(cameraY < 0)
		{
			cameraY = 0;
		}
		else if (cameraY + 320 > GameScreen.mapManager.map.height)
		{
			cameraY = (short)(GameScreen.mapManager.map.height - 320);
		}
	}
}
