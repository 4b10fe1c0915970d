/*
 * Draws timed black overlays on the 132 by 176 screen: an iris closing or opening around a point,
 * a band growing down, a band sliding away, or a black screen with centered text. start arms one
 * effect and raises the owner's messagePending and buttonHeld. Each frame, update advances the
 * effect and render draws it, and render lowers both counters once frameCounter passes the mode's
 * delay.
 */
package engine;

import javax.microedition.lcdui.Graphics;

public class ScreenTransition {
	private int frameCounter;
	private int centerX;
	private int centerY;
	private int radius;
	public GameEngine owner;
	public boolean active;
	/**
	 * Frames per mode, indexed by the STATE_ constants 0 to 4.
	 */
	private int[] delays;
	public int savedSound = -1;
	public int savedLoopCount = -1;
	private int mode;
	public static final int STATE_SLIDE_OUT = 3;
	public static final int STATE_CLOSE_VERT = 2;
	public static final int STATE_NONE = -1;
	public static final int STATE_OPEN_IRIS = 1;
	public static final int STATE_CLOSE_IRIS = 0;
	public static final int STATE_SCENE_TEXT = 4;

	public ScreenTransition(GameEngine pGameEngine){
		delays = new int[] {
		            10, 10, 8, 8, 30
		        };
		this.owner=pGameEngine;
	    this.frameCounter=0;
	    this.mode = STATE_NONE;
	}
	public void render(Graphics g) {
	     
		if (!active)
			return;
	 	g.setColor(0);
	 	switch(mode){
     	case STATE_CLOSE_IRIS:
	     	case STATE_OPEN_IRIS:
		        // Four rectangles blacken everything outside the square of half-side radius around
		        // (centerX, centerY).
		        g.fillRect(0, 0, centerX - radius, 176);
		            g.fillRect(centerX + radius, 0, 132 - centerX - radius, 176);
		            g.fillRect(centerX - radius, 0, radius * 2, centerY - radius);
	     	g.fillRect(centerX - radius, centerY + radius, radius * 2, 176 - centerY - radius);
	     	break;
	     case STATE_CLOSE_VERT:
		        case STATE_SLIDE_OUT:
	     	// Here centerX and centerY hold the top and bottom rows of the black band.
	     	g.fillRect(0, centerX, 132, centerY - centerX);
	        	      break;	
	     	case STATE_SCENE_TEXT:
	     		g.fillRect(0, 0, 132, 176);
	     		g.setColor(0xffffff);
	     		String text = "一夜过去...";
		             g.drawString(text, (132 - ResourceUtil.textWidth(text)) / 2, 98, 0);
	    	break;
	     	default:
	     		break;
	 	}
		 // After k updates frameCounter is k, so a delay of 10 ends after 11: the closing iris
		 // shrinks to 176 - 11*16 = 0 and the opening one reaches 176.
		 if(mode != STATE_NONE && frameCounter > delays[mode])
	         {
	             owner.messagePending--;
	             owner.buttonHeld--;
	             active = false;
	        	}
		}
	public void start(int mode, int startX, int startY) {
		// A start while active is ignored, so the counters rise once per effect.
		if (active)
			return;
		active = true;
		owner.messagePending++;
		owner.buttonHeld++;
		frameCounter = 0;
		this.mode = mode;
		switch (mode) {
		case STATE_CLOSE_IRIS:
			centerX = startX;
			centerY = startY;
			radius = 176;
			break;
		case STATE_OPEN_IRIS:
			centerX = startX;
			centerY = startY;
			radius = 0;
			break;
		case STATE_CLOSE_VERT:
			centerX = 0;
			centerY = 0;
			break;
		case STATE_SLIDE_OUT:
			centerX = 0;
			centerY = 176;
			break;
		// The pending base-screen target is saved, then replayed by update after 30 frames; with
		// none pending, -1 is replayed.
		case STATE_SCENE_TEXT:
			savedSound = savedLoopCount = -1;
			if (owner.host.baseScreen.isPlaying()) {
				savedSound = owner.host.baseScreen.lastSound;
				savedLoopCount = owner.host.baseScreen.lastLoopCount;
	       	}
			owner.host.baseScreen.playSound(2, 1);
			break;
		}
	}
	public void update() {
	if (!active)
		return;
	switch (mode) {
	case STATE_CLOSE_IRIS:
	radius -= 16;
	break;
	case STATE_OPEN_IRIS:
	radius += 16;
	break;
	case STATE_CLOSE_VERT:
	centerY += 24;
	break;
	case STATE_SLIDE_OUT:
	centerX += 24;
	break;
	}
	// The saved sound plays on the update that moves frameCounter past the delay, just before
	// render ends the effect.
	if ((mode != STATE_NONE) && (frameCounter++ == delays[mode])) {
		if (mode == STATE_SCENE_TEXT)
			owner.host.baseScreen.playSound(savedSound,savedLoopCount);
		}
	}

}
