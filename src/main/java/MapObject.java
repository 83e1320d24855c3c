import javax.microedition.lcdui.Image;

/**
 * Animated tile effect of the current map; the statics hold the map's images and shape and path data.
 */
class MapObject
{
	static Image[] tileImages;
	static short[][] shapeData;
	static short[][] pointData;
	short tile;
	byte frames;
	byte delay;

	/**
	 * Stores the values as given; frames and delay are bytes, so each stays under 128.
	 */
	MapObject(short tile, byte frames, byte delay)
	{
		this.tile = tile;
		this.frames = frames;
		this.delay = delay;
	}
}
