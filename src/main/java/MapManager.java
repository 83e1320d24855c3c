/**
 * Holds the map id, the TileMap and 180 tile flags. loadMap always stores the id but builds a map
 * only when none exists, and centers the player on tile 93 if its position is 0.
 */
public class MapManager
{
	//load map id
	public short mapId;
	//地图
	public TileMap map;
	//地图所有的标志存在这里
	public short[] tileFlags;
	private final GameScreen game;
	
	public MapManager(GameScreen game)
	{
		this.game = game;
		map = null;
		tileFlags = new short[180];
		
	}
	
	public void loadMap(short mapId)
	{
		this.mapId = mapId;
		
		//开始加载地图
		if(map == null)
		{
			map = new TileMap("/map/" + mapId + ".tmx.ff",this.mapId);
			
			if (GameScreen.player.position == 0)
			{
				GameScreen.player.centerCamera((short)93);
			}
		}
	}
	
	
}
