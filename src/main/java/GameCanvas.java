/*
 * Drives the game as a full-screen canvas: a thread calls updateFrame roughly every 40 ms, which
 * repaints through currentScreen, while key events are normalised and forwarded to the same
 * screen. The constructor reads two application properties and builds the screens. It also builds
 * a Scene that both loads cached images and starts the transition to the menu. hideNotify sets
 * isHidden and stops sounds; paint then shows a pause message until the select key clears the flag
 * and restarts music. The class also loads the equipment table from a binary resource.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	final boolean isDebug = false ;
	final boolean soundEnabled = true ;
	GameAppBase app;
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	static boolean isDefineEnabled = false;
	/**
	 * Replaced in the constructor from the MIDlet-Version property; stays as this text if that
	 * property is absent.
	 */
	static String versionText = "Ver 1.0";
	public Image frameImage = null;
	public Graphics graphics = null;
	short imageIndex = 0;
	short tickCounter = 0;
	Image[] imageCache;
	public BaseScreen currentScreen = null;
	Thread gameThread = null;
	/**
	 * Together with elapsedSnapshot this carries running time across pauses: stopThread stores the
	 * time run so far, and startThread backdates the snapshot by that amount so timing continues
	 * instead of restarting.
	 */
	private long elapsedBeforePause;
	private long elapsedSnapshot;
	public int frameNumber = 0;
	static int screenWidth;
	static int screenHeight;
	GameScreen gameScreen = null;
	BattleScene battleScene = null;
	GameMenu gameMenu = null;
	Scene imageLoader = null;
	boolean isHidden = false;
	static int sessionCount = 0;
	static int lastEvent = 0;
	private static Random randomSource = new Random();
	
    /**
     * Returns a value in [min, max] inclusive, and max must not be below min. A negative int has
     * its sign bit masked off rather than being negated, then the remainder is shifted by min; for
     * randomRange(90, 110) the width is 21, so r % 21 is 0..20 and the result is 90..110.
     */
    public static int randomRange(int min, int max) {
        int r = randomSource.nextInt();
        if (r < 0) {
        	r = r & 0x7fffffff ;
        }
        return r % (max - min + 1) + min ;
    }
	
	boolean exitRequested = false;

	protected GameCanvas(GameAppBase app) {
		setFullScreenMode(true);
		this.app = app ;
		try {
			// A missing property makes getAppProperty return null, so equals throws and the catch
			// leaves the flag false.
			if (this.app.getAppProperty("DigitalRed-Define-1").equals("1")) {
				isDefineEnabled = true;			
			} ;
		} catch(Exception e) {
			isDefineEnabled = false;			
		} ;
		try {
			String ver = this.app.getAppProperty("MIDlet-Version");
			if (ver != null) {
				// Keeps the first three characters, so a version of 1.2.3 shows as Ver 1.2; a
				// shorter string throws and the catch restores the default.
				versionText = "Ver " + ver.substring(0, 3) ;
			} ;
		} catch(Exception e) {
			versionText = "Ver 1.0" ;
		} ;
		// The logical size is fixed rather than read from the canvas; paint uses the same 240 by
		// 320 constants.
		screenHeight = 320 ;
		screenWidth = 240 ;
		imageCache = new Image[25] ;
		gameScreen = new GameScreen() ;
		gameMenu = new GameMenu() ;
		battleScene = new BattleScene() ;
		imageLoader = new Scene() ;
		imageLoader.attach(this) ;
        gameMenu.loadLogo() ;
        imageLoader.startTransition(null, gameMenu);
	}
	
	/**
	 * Drops every cached image and starts a fresh 25-slot array, so the next loadImage writes slot
	 * 0 again.
	 */
	protected void clearImageCache() {
		for (int cnt = imageCache.length - 1; cnt >= 0; cnt--) {
			if (imageCache[cnt] != null) {
				imageCache[cnt] = null ;
			} ;
		} ;
		imageCache = new Image[25] ;
		imageIndex = 0 ;
		tickCounter = 0 ;
	} ;

	/**
	 * Appends to the next free slot and returns the image just stored; slots are reused only after
	 * clearImageCache, so at most 25 loads fit between clears.
	 */
	protected Image loadImage(ImageRef ref) {
		imageCache[imageIndex] = imageLoader.loadImageAt(ref.name, ref.id) ;
		imageIndex++;
		return imageCache[imageIndex - 1] ;
	} ;
	
	protected void showNotify() {
	    // Music restarts here only when isHidden is false; after hideNotify has set it, keyPressed
	    // resumes music instead.
	    if (!isHidden) {
	    	if (BaseScreen.soundEnabled) {
	    		currentScreen.playSound(BaseScreen.currentBgm) ;
	    	} ;
	    } ;
	} ;
	
	protected void hideNotify() {
	    isHidden = true;
		currentScreen.stopAllSounds() ;
	} ;

	protected void paint(Graphics g) {
		graphics = g ;
		BaseScreen.graphics = g ;
		// While hidden, the screen is blacked out and the first pause line is centred; with a font
		// height of 16 it sits at y = 152.
		if (isHidden) {
			g.setClip(0, 0, 240, 320) ;
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320) ;
			g.setColor(0xffffff);
			g.drawString(ItemTable.pauseLines[0], 120, (320 - ItemTable.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER) ;
		} else {
			currentScreen.paintScreen() ;
		} ;
	}

	public void startThread() {
        elapsedSnapshot = System.currentTimeMillis() - elapsedBeforePause;
        gameThread = new Thread(this);
        gameThread.start();
	}

	public void stopThread() {
		elapsedBeforePause = System.currentTimeMillis() - elapsedSnapshot;
        // Clearing gameThread ends run, whose loop continues only while the running thread is the
        // one stored here.
        gameThread = null;
	}
	
	public void updateFrame() {
		if (currentScreen == null) {
			return ;
		} ;
		repaint() ;
        // serviceRepaints blocks until paint has finished, so the frame is drawn before the exit
        // check stops the loop.
        serviceRepaints() ;
        if (exitRequested) {
        	stopThread() ;
			app.notifyDestroyed() ;
		} ;
		frameNumber++ ;
		if (frameNumber >= Integer.MAX_VALUE) { frameNumber = 0; }
	}

	protected void keyPressed(int keyCode) {
		if (isHidden) {
			// While paused, only a key normalised to -6 resumes play; every other key is ignored.
			if (normalizeKey(keyCode) == -6) {
				if (BaseScreen.soundEnabled) {
					currentScreen.playSound(BaseScreen.currentBgm) ;
				} ;
				isHidden = false ;
			} ;
		} else {
			currentScreen.onKeyPress(normalizeKey(keyCode)) ;
		} ;
	}

	protected void keyRepeated(int keyCode) {
		if (!isHidden) {
			currentScreen.onKeyPress(normalizeKey(keyCode)) ;
		} ;
	}

	protected void keyReleased(final int keyCode) {
		if (!isHidden) {
			currentScreen.onKeyRelease(normalizeKey(keyCode)) ;
		} ;
	}
	
	// maps keypad digits, star and pound onto the device's soft and direction key codes
	private int normalizeKey(int keyCode) {
		// Codes not listed pass through unchanged, so a screen sees one code per action whether
		// the player uses soft and direction keys or the keypad.
		switch (keyCode) {
	        case -7:
	        case Canvas.KEY_POUND:
	        	keyCode = -7 ;
	        	break ;
	        case -6:
	        case -5:
	        case Canvas.KEY_STAR:
	        case Canvas.KEY_NUM5:
	        	keyCode = -6 ;
	            break ;
	        case -4:
	        case Canvas.KEY_NUM6: keyCode = -4 ; break ;
	        case -3:
	        case Canvas.KEY_NUM4: keyCode = -3 ; break ;
	        case -2:
	        case Canvas.KEY_NUM8: keyCode = -2 ; break ;
	        case -1:
	        case Canvas.KEY_NUM2: keyCode = -1 ; break ;
		} ;
		return keyCode ;
	}

	/**
	 * Fixed-step loop: each pass counts one unit of play time, runs a frame, then waits out the
	 * rest of a 40 ms budget, capping the rate at 25 frames a second. A 15 ms frame waits 25 ms;
	 * one of 40 ms or more only yields. An interrupt ends the loop silently.
	 */
	public void run() {
		Thread currentGameThread = Thread.currentThread();
		try {
		    while (currentGameThread == gameThread) {
	    		BaseScreen.playTime++ ;
	    		long base = System.currentTimeMillis() ;
	    		updateFrame() ;
	            long delay = System.currentTimeMillis() - base ;
	            if (delay < 40) {
	            	synchronized(this) {
	            		wait(40 - delay) ;
	            	}
	            } else {
	            	Thread.yield() ;
	            } ;
		    } ;
		} catch (java.lang.InterruptedException ie) { } ;
	}

	public void loadEquipment() {
		// Resets 400 flag slots to unoccupied with offset -1; states keep the zeros of a new
		// array.
		Flags.occupied = new boolean[400] ;
		Flags.offsets = new short[400] ;
		Flags.states = new byte[400] ;
		for (short cnt = 0; cnt < Flags.occupied.length; cnt++) {
			Flags.occupied[cnt] = false ;
			Flags.offsets[cnt] = -1 ;
		} ;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/equipment.bin")) ;
		try {
			// A record count comes first, then one 28-byte record per item (6 bytes and 11 shorts)
			// read in exactly this field order, which must match the file; each item's id is its
			// position.
			short length = dis.readShort() ;
			ItemTable.equipment = new EquipmentItem[length] ;
			for (short cnt = 0; cnt < length; cnt++) {
				ItemTable.equipment[cnt] = new EquipmentItem() ;
				ItemTable.equipment[cnt].id = cnt ;
				ItemTable.equipment[cnt].category = dis.readByte() ;
				ItemTable.equipment[cnt].price = dis.readShort() ;
				ItemTable.equipment[cnt].iconIndex = dis.readByte() ;
				ItemTable.equipment[cnt].attackBonus = dis.readShort() ;
				ItemTable.equipment[cnt].defenseBonus = dis.readShort() ;
				ItemTable.equipment[cnt].element = dis.readByte() ;
				ItemTable.equipment[cnt].magicBonus = dis.readShort() ;
				ItemTable.equipment[cnt].agilityBonus = dis.readShort() ;
				ItemTable.equipment[cnt].hpBonus = dis.readShort() ;
				ItemTable.equipment[cnt].mpBonus = dis.readShort() ;
				ItemTable.equipment[cnt].spBonus = dis.readShort() ;
				ItemTable.equipment[cnt].resistBonus = dis.readShort() ;
				ItemTable.equipment[cnt].skill = dis.readByte() ;
				ItemTable.equipment[cnt].secondSkill = dis.readByte() ;
				ItemTable.equipment[cnt].flags = dis.readByte() ;
				ItemTable.equipment[cnt].hitBonus = dis.readShort() ;
				ItemTable.equipment[cnt].bonusB = dis.readShort() ;
			} ;
			dis.close() ;
		} catch(Exception e) {
			// A read failure prints the trace and leaves the remaining table entries null.
			e.printStackTrace() ;
		} ;
	} ;
	
	/**
	 * Species data is loaded separately from equipment, through SpeciesData.load.
	 */
	public void initGame() {
		new SpeciesData().load() ;
	} ;
}
