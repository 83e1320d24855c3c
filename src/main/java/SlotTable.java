//地图上所有图像的集合
class SlotTable
{
	//大地图上所有图像的集合
	public static SpriteSheet[] slots = new SpriteSheet[28];
	//当前使用的图像
	public static SpriteSheet current = null;
	//上一次使用的图像
	public static SpriteSheet previous = null;
	//大地图上NPC/场景物体的个数
	public static int count = 0;
}
