/*
 * Serves as the MIDlet entry point: the constructor loads a fixed list of classes by name and
 * stores itself in a static field, startApp builds the core object p once and calls j on it, then
 * calls ag on every start, pauseApp forwards to af, and destroyApp sets a.c.ep to -1 when the core
 * exists.
 */
package com.dorverel.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JMIDlet extends MIDlet{

	
	/**      应用程序核心类   */
	public static p game;
	public static JMIDlet instance;
	
	/**
	 * 构造器,预先加载各个类
	 */
	public JMIDlet(){
		// All lookups share one try, so the first class that fails to load skips every later one
		// in the list.
		try{
			Class.forName("a.c");
			Class.forName("a.a");
			Class.forName("com.dorverel.app.ad");
			Class.forName("com.dorverel.app.r");
			Class.forName("com.dorverel.app.t");
			Class.forName("com.dorverel.app.u");
			
			Class.forName("com.dorverel.app.e");
			Class.forName("com.dorverel.app.g");
			Class.forName("com.dorverel.app.h");
			Class.forName("com.dorverel.app.i");
			Class.forName("com.dorverel.app.k");
			Class.forName("com.dorverel.app.l");
			Class.forName("com.dorverel.app.m");
			Class.forName("com.dorverel.app.j");
			Class.forName("com.dorverel.app.f");
			Class.forName("com.dorverel.app.n");
			Class.forName("com.dorverel.app.q");
			Class.forName("com.dorverel.app.aa");
			Class.forName("com.dorverel.app.ac");
		}catch( Exception e ){
			e.printStackTrace();
		}
		
		// This runs even when a lookup failed, because the exception is caught above.
		instance = this;
	}
	
	/**
	 * 首次执行时创建程序核心类
	*/
	public void startApp(){
		
		// game is static, so later calls to startApp reuse the same core object and skip j.
		if( game == null ){
			game = new p(this,Display.getDisplay( this ));
			//游戏初始化方法
			game.j();
		}
		game.ag();
		
	}

	/**
	 *调用之前必须创建游戏核心类 
	 * 游戏暂停时调用
	 */
	public void pauseApp(){
		game.af();
	}
	
	public void destroyApp( boolean b ){
		// The flag is left unchanged if startApp never created the core object.
		if( game != null)
			a.c.ep = ( byte )-1;
	}
	

}
