/*
 * Application entry point: builds the configuration from /Config.ini, creates the page canvas and
 * its loop thread on the first start, and relays pause and resume to its superclass, which
 * GameCanvas drives through suspendGame and resumeGame around payment and exit pages. State is
 * static so the canvas reaches it through instance and config.
 */
package com.dorverel.app;

import java.io.InputStream;

import javax.microedition.lcdui.Display;

import app.game.GameEngine;

public class JYWrapper extends zGlobal {
	public static JYWrapper instance;
	public static boolean soundOn;
	
	private static int[] keys = new int[21];
	public static ConfigParser config;
	public static int screenWidth;
	public static int screenHeight;
	private static GameCanvas canvas;
	
	private Thread gameThread;
	
	public JYWrapper() {
		instance = this;
		config = new ConfigParser();

		String filename = "/Config.ini";
		InputStream is = GameEngine.getResourceStream(filename);
		
		try {
			String text = ConfigParser.readAll(is);
			int length = text.length();
			int pos = 0;
			int lineStart = 0;
			// split into lines, "\r\n" counts as a single break
			while (pos < length) {
				switch (text.charAt(pos)) {
				case '\n':
				case '\r':
					config.parseLine(text, lineStart, pos);
					pos++;
					if (pos < length && text.charAt(pos) == '\n') {
						pos++;
					}
					lineStart = pos;
					break;
				default:
					pos++;
					break;
				}
			}
			// A last line with no terminator is parsed only with two or more characters:
			// "A=1\r\nB=2" parses 0 to 3, skips the \n, then parses 5 to 8.
			if (lineStart < length - 1) {
				config.parseLine(text, lineStart, length);
			}
			for (int i = 0; i < 21; i++) {
				keys[i] = config.getInt("KEY", "" + i);
			}
			GameEngine.initKeyMaps();
		} catch (Exception e) {
			e.printStackTrace();
			destroyApp(true);
			notifyDestroyed();
		}
	}

	public void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		
		if (GameCanvas.page == null) {
			GameCanvas.page = "BEG";
			canvas.setPage(GameCanvas.page);
		}

		if (gameThread == null) {
			Display.getDisplay(this).setCurrent(canvas);
			gameThread = new Thread(canvas);
			gameThread.start();
		} else if (canvas.paused) {
			try {
				super.startApp();					
			} catch (Exception e) {
			}
		}		
	}

	public void destroyApp(boolean unconditional) {
		try {
			super.destroyApp(unconditional);
		} catch (Exception e) {
		}
	}

	public void pauseApp() {
		if (gameThread != null && canvas.paused) {
			super.pauseApp();
		}
	}
	
	public final void suspendGame() {
		super.pauseApp();
	}
	
	public final void resumeGame() {
		try {
			super.startApp();
		} catch (Exception e) {
		}
	}
}
