/*
 * Loads an animation file and a sprite image, then draws the current frame of the current
 * animation as clipped regions of that image. Point records are source rectangles; part records
 * list placements (point index, x, y, transform) followed by hit rectangles; animation records
 * list part indices per frame plus one transform for the whole animation. When that transform is
 * non-zero, paintSprite mirrors or rotates each placement about offsetX and offsetY and combines
 * transforms through transformTable. setAnimation must come before setFrameIndex, since frame
 * bounds come from the current animation.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	
	// result of combining a part's transform (row) with the animation's transform (column)
	public static int[][] transformTable = {
		{0, 1, 2, 3, 4, 5, 6, 7},
		{1, 0, 3, 2, 5, 4, 7, 6},
		{2, 3, 0, 1, 6, 7, 4, 5},
		{3, 2, 1, 0, 7, 6, 5, 4},
		{4, 6, 5, 7, 0, 2, 1, 3},
		{5, 7, 4, 6, 1, 3, 0, 2},
		{6, 4, 7, 5, 2, 0, 3, 1},
		{7, 5, 6, 4, 3, 1, 2, 0}
	} ;
	public static int[][] rotationTable = {
		{6, 5, 2, 1},
		{7, 4, 3, 0},
		{4, 7, 0, 3},
		{5, 6, 1, 2},
		{1, 2, 5, 6},
		{0, 3, 4, 7},
		{3, 0, 7, 4},
		{2, 1, 6, 5}
	} ;
	/**
	 * Each row is length, frame count, transform, then one part index per frame, or two ints per
	 * frame with extended data.
	 */
	int[][] animations;
	int animationCount;
	/**
	 * Each row is length, placement count, hit count, then four ints per placement followed by
	 * four per hit square.
	 */
	int[][] partData;
    int partCount;
    int[][] pointData;
    int pointCount;
    int currentAnimation;
    int currentFrame;
    Image image;
    int offsetX;
    int offsetY;
    /**
     * Set only when the file and image both load; paintSprite draws nothing otherwise.
     */
    boolean loaded;
    byte formatFlags;
    boolean hasExtendedData;
    
	public SpriteSheet(String aniFile, String spriteFile) {
		InputStream resourceObj = getClass().getResourceAsStream(aniFile);
		try {
			DataInputStream dis = new DataInputStream(resourceObj);
			int signature = dis.readInt();
			// A wrong header throws into the catch below, leaving loaded false.
			if (signature != 0x53505258) {
				throw new Exception("invalid SpriteX format\n");
			} ;
			formatFlags = dis.readByte();
			if ((formatFlags & 1) != 0) {
				hasExtendedData = true;
			} ;
			pointCount = dis.readInt();
			pointData = new int[pointCount][4] ;
			for (int sv = 0; sv < pointCount; sv++) {
				pointData[sv][0] = dis.readInt() ;
				pointData[sv][1] = dis.readInt() ;
				pointData[sv][2] = dis.readInt() ;
				pointData[sv][3] = dis.readInt() ;
			} ;
			partCount = dis.readInt() ;
			partData = new int[partCount][] ;
			for (int sv = 0; sv < partCount; sv++) {
				int partPointCount = dis.readInt() ;
				int hitCount = dis.readInt() ;
				// Two placements and one hit square give (2 + 1) * 4 + 3 = 15 ints.
				int length = (partPointCount + hitCount) * 4 + 3 ;
				partData[sv] = new int[length] ;
				partData[sv][0] = length ;
				partData[sv][1] = partPointCount ;	// PointCount 
				partData[sv][2] = hitCount ;	// HitSquareCount 
				int idx = 3 ;
				for (int block = 0; block < partPointCount; block++) {
					partData[sv][0 + idx] = dis.readInt() ;
					partData[sv][1 + idx] = dis.readInt() ;
					partData[sv][2 + idx] = dis.readInt() ;
					partData[sv][3 + idx] = dis.readInt() ;
					idx += 4 ;
				} ;
				for (int block = 0; block < hitCount; block++) {
					partData[sv][0 + idx] = dis.readInt() ;
					partData[sv][1 + idx] = dis.readInt() ;
					partData[sv][2 + idx] = dis.readInt() ;
					partData[sv][3 + idx] = dis.readInt() ;
					idx += 4 ;
				}
			} ;
			animationCount = dis.readInt() ;
			animations = new int[animationCount][] ;
			if (hasExtendedData) {
				for (int sv = 0; sv < animationCount; sv++) {
					int frameCount = dis.readInt() ;
					// Extended data stores two ints per frame; paintSprite reads only the first of
					// each pair as the part index.
					int length = frameCount * 2 + 3 ;
					animations[sv] = new int[length] ;
					animations[sv][0] = length ;
					animations[sv][1] = frameCount ;	// FrameCount 
					animations[sv][2] = dis.readInt() ;	// TransformType 
					int idx = 3 ;
					for (int block = 0; block < frameCount; block++) {
						animations[sv][idx] = dis.readInt() ;
						animations[sv][idx + 1] = dis.readInt() ;
						idx += 2 ;
					}
				} ;
			} else {
				for (int sv = 0; sv < animationCount; sv++) {
					// Without extended data the first int is the frame count and each frame is one
					// int.
					int length = dis.readInt() ;
					length = length + 3 ;
					animations[sv] = new int[length] ;
					animations[sv][0] = length ;
					animations[sv][1] = length - 3 ;	// FrameCount 
					animations[sv][2] = dis.readInt() ;	// TransformType 
					int idx = 3 ;
					for (int sw = 0; sw < length - 3; sw ++) {
						animations[sv][idx] = dis.readInt() ;
						idx += 1 ;
					}
				} ;
			} ;
			// The image loads after parsing, so an image failure also leaves loaded false.
			setImage(Image.createImage(spriteFile));
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				resourceObj.close();
			} catch (Exception e) {
			} ;
		} ;
	}
	
	public void setImage(Image img) {
		image = img ;
	}
	
	/**
	 * Switching animation restarts at frame 0; an out-of-range index throws.
	 */
	public void setAnimation(int aniIndex) {
		if (aniIndex >= 0 && aniIndex < animationCount) {
			currentAnimation = aniIndex ;
			currentFrame = 0 ;
		} else {
			throw new IndexOutOfBoundsException() ;
		} ;
	}
	
	/**
	 * Neither checks the index nor resets currentFrame, so the caller must keep the frame valid
	 * for the new animation.
	 */
	public void forceAnimation(int aniIndex) {
		currentAnimation = aniIndex ;
	}
	
	public void setFrameIndex(int frIndex) {
		if (frIndex < 0 || frIndex >= getFrameCount()) {
			throw new IndexOutOfBoundsException() ;
		} else {
			currentFrame = frIndex ;
		} ;
	}
	
	/**
	 * Replaces the current animation's transform in place with column 2 of its rotationTable row;
	 * the change persists for every later draw of that animation, and setAnimation does not undo
	 * it.
	 */
	void advanceFrame() {
		int transform = animations[currentAnimation][2] ;
		animations[currentAnimation][2] = rotationTable[transform][2] ;
	}

	public int getFrameCount() {
		return animations[currentAnimation][1] ;
	} ;
	
	public void paintSprite(Graphics g) {
		if (g == null) {
			throw new NullPointerException() ;
		} ;
		if (loaded) {
			int rtn = animations[currentAnimation][2] ;
			// Transform 0 draws each placement exactly as stored.
			if (rtn == 0) {
				int idx = animations[currentAnimation][(hasExtendedData ? currentFrame * 2 : currentFrame) + 3] ;
				int ptc = partData[idx][1] ;
				int loc = 3 ;
				for (int cnt = 0; cnt < ptc; cnt++) {
					int ptr = partData[idx][0 + loc] ;
					int tx = partData[idx][1 + loc] + offsetX ;
					int ty = partData[idx][2 + loc] + offsetY ;
					int trans = partData[idx][3 + loc] ;
					int x = pointData[ptr][0] ;
					int y = pointData[ptr][1] ;
					int w = pointData[ptr][2] ;
					int h = pointData[ptr][3] ;
					drawRegionClipped(g, image, x, y, w, h, trans, tx, ty, 0) ;
					loc += 4 ;
				}
			} else {
				int idx = animations[currentAnimation][(hasExtendedData ? currentFrame * 2 : currentFrame) + 3] ;
				int ptc = partData[idx][1] ;
				int loc = 3 ;
				for (int cnt = 0; cnt < ptc; cnt++) {
					int ptr = partData[idx][0 + loc] ;
					int tx = partData[idx][1 + loc] + offsetX ;
					int ty = partData[idx][2 + loc] + offsetY ;
					int trans = partData[idx][3 + loc] ;
					int x = pointData[ptr][0] ;
					int y = pointData[ptr][1] ;
					int w = pointData[ptr][2] ;
					int h = pointData[ptr][3] ;
					// tx2 and ty2 are the placement's offsets from the anchor, negated. For
					// transform 2 with offsetX 100, a placement at 110 and width 20 gives tx2 =
					// -10 and tx = 100 - 30 = 70, so its right edge lands at 90, mirrored across
					// the anchor.
					int tx2 = offsetX - tx ;
					int ty2 = offsetY - ty ;
					int trNew = transformTable[trans][rtn] ;
					switch (rtn) {
						case 0 : break;
						case 1 : ty = offsetY - (h - ty2) ; break;
						case 2 : tx = offsetX - (w - tx2) ; break;
						case 3 : tx = offsetX - (w - tx2) ; ty = offsetY - (h - ty2) ; break;
						case 4 : tx = offsetX - ty2 ; ty = offsetY - tx2 ; break;
						case 5 : tx = offsetX - (h - ty2) ; ty = offsetY - tx2 ; break;
						case 6 : tx = offsetX - ty2 ; ty = offsetY - (w - tx2) ; break;
						case 7 : tx = offsetX - (h - ty2) ; ty = offsetY - (w - tx2) ; break;
						default : break;
					} ;
					drawRegionClipped(g, image, x, y, w, h, trNew, tx, ty, 0) ;
					loc += 4 ;
				}
			} ;
		} ;
	}

    /**
     * Replaces the clip with the destination rectangle before drawing and leaves it set
     * afterwards.
     */
    public static void drawRegionClipped(Graphics g, Image image, int srcX, int srcY, int w, int h, int trans, int destX, int destY, int anc) {
		g.setClip(destX, destY, w, h) ;
		g.drawRegion(image, srcX, srcY, w, h, trans, destX, destY, anc) ;
    }

}
