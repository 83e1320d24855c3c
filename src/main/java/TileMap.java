/*
 * Reads a map file in one pass and spreads its contents over this object and shared statics. load
 * reads tile images, the grid size, tile indexes, animated objects, shape rows and paths in strict
 * file order. It stores the images, objects, shapes and paths in MapObject and BaseScreen statics,
 * and sizes GameScreen.shopCounts. Any read failure is printed, and the stream is closed in
 * finally.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class TileMap
{
	//地图的属性
	public short width;
	public short height;
	public byte tilesWide;
	public byte tilesHigh;
	public byte layerCount;
	public boolean loaded = false;
	public short[] tiles;
	public Flags[] objects;

	
	public TileMap ()
	{
	}
	
	public TileMap(String fileName,short mapId)
	{
		load(fileName,mapId);
	}
	
	public void load(String fileName,short mapId)
	{
		//读取地图的格式
		DataInputStream is = null;
		is = new DataInputStream(getClass().getResourceAsStream(fileName));

		try
		{
			//读取并且解析地图的数据
			//读取要显示的所有地图图片文件名称
			byte imgCount = is.readByte();
			BaseScreen.mapVariant= is.readByte();
			// count-1 image ids follow the variant byte; ids of 90 or more leave their slot null.
			MapObject.tileImages = new Image[imgCount-1];

			for(int i=0; i<imgCount-1; i++)
			{
				byte imageId = is.readByte();
				if(imageId < 90)
				{
					MapObject.tileImages[i] = BaseScreen.loadImage("/mapImg/" + imageId + ".png");
				}
			}
			
			is.readByte();
			//读取该场景要画出多少块tile
			this.tilesWide = is.readByte();
			this.tilesHigh = is.readByte();
			// Pixel size is 24 per tile, so 20 by 15 tiles give 480 by 360 pixels and 300 tile
			// indexes. The indexes are stored so that index % tilesWide is the column.
			this.width = (short)(this.tilesWide * 24);
			this.height = (short)(this.tilesHigh * 24);
			//读取定义该场景地图样式的索引
			this.tiles = new short[this.tilesHigh * this.tilesWide];

			for(int i=0; i<this.tiles.length; i++)
			{
				short tile = is.readShort();
				this.tiles[i] = tile;
			}
			//读取地图切割出来的小块编号
			short scnt = is.readShort();

			// These byte pairs are read only to keep the stream aligned for the sections after
			// them.
			for(int i=0; i<scnt; i++)
			{
				is.readByte();
				is.readByte();
			}
			//读取地图的动画效果模式
			BaseScreen.mapObjects = null;
			// The old objects are released and a collection is requested so their memory can be
			// reclaimed before the new array is allocated.
			System.gc();

			byte objCount = is.readByte();
			BaseScreen.mapObjects = new MapObject[objCount];
			for(int i=0; i<objCount; i++)
			{
				// Each object takes three bytes, with the first widened to a short.
				BaseScreen.mapObjects[i] = new MapObject((short)is.readByte(), is.readByte(), is.readByte());
			}
			//读取地图动画的数目
			byte shapeCount = is.readByte();
			//读取地图动画编号
			MapObject.shapeData = new short[shapeCount][5];

			for(int i=0; i<shapeCount; i++)
			{
				for(int j=0; j<5; j++)
				{
					MapObject.shapeData[i][j] = is.readShort();
				}
			}
			//读取地图路径的数目和顺序
			byte baseCount = is.readByte();
			MapObject.pointData = new short[baseCount][];

			for(int i=0; i<baseCount; i++)
			{
				short ncount = (short)is.readByte();
				// Each path point is three shorts stored flat, so point j occupies entries j*3 to
				// j*3+2.
				MapObject.pointData[i] = new short[ncount*3];

				for(int j=0; j<ncount; j++)
				{
					MapObject.pointData[i][j*3+0] = is.readShort();
					MapObject.pointData[i][j*3+1] = is.readShort();
					MapObject.pointData[i][j*3+2] = is.readShort();
				}
			}
			//读取事件信息？
			this.layerCount = is.readByte();
			// Only the array is created here; its Flags entries stay null. shopCounts gets one
			// entry per layer plus one per animated object.
			this.objects = new Flags[this.layerCount];
			GameScreen.shopCounts = new int[this.layerCount + objCount];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
