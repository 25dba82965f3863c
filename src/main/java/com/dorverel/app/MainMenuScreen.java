/*
 * Base for the tabbed menu panels. It lays out a fixed 176x204 panel and paints its frame, gold
 * bar, confirm and back buttons and tab title. Static helpers draw cursors, digits and bars from
 * one shared sprite sheet. show() must run first, since it loads the static menuView and
 * spriteSheet that enterTab, draw and the helpers read; back() hides the panel and drops the
 * background image. loadStats and applyUpdate build a preview of the hero's stats with a given
 * item equipped, leaving the values in stats and the direction of each change in statDelta.
 * Subclasses can override accept, which handles nothing here.
 */
package com.dorverel.app;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.game.DataReader;
import app.game.GameEngine;
import app.game.Sprite;
import app.game.Sprite2;
import app.game.TilesetHelper;

public abstract class MainMenuScreen extends SpriteActor
{
	// fields
	// 主图片
	public static Sprite  					menuView = null;
	/**
	 * Static and shared by every menu screen; null until the first show(). Most painting helpers
	 * check it for null, but sendMove, drawNumber, drawSignedNumber and drawScaledIcon do not.
	 */
	public static Sprite2 						spriteSheet = null;		// the main sheet
	public static Sprite  		itemView = null;	// masked item painter

	public int                   width;                     // 主面板的宽度、高度、位置
	public int                   height;
	public int                   left;
	public int                   top;

	/**
	 * Static, so setTabIndex affects every screen; draw shows a title only for values 0..4, the
	 * indexes of PAGENAME.
	 */
	private static int				currentPage;				// 当前所处Tab页	
	public static int                cursorPos = 0;             // 当前选中的条目
	public String                   title = "";                     // the title
	protected boolean               visible;           // reset menu?
	

	private static Image background= null;
    private static String backgroundPath = "/panelBG.png";

	public int                   panelSkin;                    // the header size
	public int                   panelBorder;

	// 所有的框宽度都要统一
	private int					listWidth;
	private int					buttonHeight;
	private int                   rightListX;                     // 右侧列表框的位置
	private int                   rightListY;

	// 每一个列表框都要有左、中和右横排框
	private int 				listLeftID;
	private int 				listMidID;
	private int 				listRightID;

	public boolean                enabled = true;              // 是否显示状态栏

    // 页的图标资源ID
	private int					tabID;

	// 静态标志：是否在显示状态中
	public static boolean showing    = false;
	
	private static int         anmPgCount = 0;	// 动画方格内的指针动画帧号
	private static int         anmCursor1;	// 动画用指针
	private static int         anmCursor2;
	private static int         anmCursor3;
	private static int         anmCursor4;
	private static int			timeCount;
	
	// 页的名称链表
	private static String[] PAGENAME = {"人物", "背包", "技能","队友","任务"};
	
	// properties of the equipment
	private int stat0,  stat1,  stat2,  stat3,  stat4,  stat5,  stat6,  stat7,  stat8,  stat9,  stat10, stat11;
	public int[] stats = null;
	public int[] statDelta   = null; // 变化状态：-1＝减少，0＝无变化，1＝增加
	/**
	 * Set by applyUpdate to the equipment slot of the previewed item; resetStats puts it back to
	 * -1.
	 */
	public int   itemIndex  = -1;   // 物品应该装on_equips下的哪一个行

	/**
	 * 设定标题
	 * @param newTitle 标题
	 */
	public final void setTitle(String newTitle)
	{
		title = newTitle;
	}

	// 布局初始化
	public void enterTab(int truePageID)
	{
		setTabIndex(truePageID);

		// 初始化布局所用变量
		width  = 176;
		height = 204;

		// Centres the panel horizontally and 30 px below the vertical centre: on a 240x320 screen
		// left = (240-176)>>1 = 32 and top = 30 + (116>>1) = 88.
		left = (GameEngine.getScreenWidth()- width) >> 1;
		top = 30 + ((GameEngine.getScreenHeight()- height) >> 1);

		loadIconSet(spriteSheet, 3, 5);

		// 右侧列表框左、中、右图块的宽度
		listLeftID   = spriteSheet.getFrameWidth(15);
		listMidID    = spriteSheet.getFrameWidth(16);
		listRightID  = spriteSheet.getFrameWidth(17);

		// 右侧列表框的尺寸与位置
		listWidth  = width - 92;
		buttonHeight = listMidID;
		rightListX = left + ((width - listWidth) >> 1);
		rightListY = top + height - buttonHeight - 7;

		// Only the width of frame 14 is kept, in tabID.
		setSlots(spriteSheet, 12, 14, 13);
	}
	
	// 设置当前页
	public static void setTabIndex(int pageID)
	{
		currentPage = pageID;
	}

	// 设置选中的条目
	public static void setCursor(int index)
	{
		cursorPos = index;
	}

	/* (non-Javadoc)
	 * @see com.dorverel.app.Widget#onEnter()
	 */
	public void show() 
	{
		super.setMoveFlag(1);
		setStatus(16, true);
		
		// 生成mainPainter
		if (menuView == null)
		{
			// 从SpriteLoader中载入图片
			setPainterImage(SpriteCache.getSprite(4));
			spriteSheet = menuView.getDefinition();
		}		
		// 置静态标志
		showing = true;
		
		//关闭话题人物窗口
		GameContext.effectLayer.back();
		
		GameEngine.setFillColor(0xaf000000);
		try{
			// The background is reloaded on each show because back() drops it; if loading fails
			// the stack trace is printed and draw skips the image.
			background = Image.createImage(backgroundPath);
		}catch(IOException e){
			e.printStackTrace();	
		}
		
	}

	/**
	 * 读取页眉尺寸
	 */
	public final void loadIconSet(Sprite2 sheet,
								 int headLeftID, int headMidID)
	{
		panelSkin  = sheet.getFrameWidth(5);
		panelBorder = sheet.getFrameHeight(3);
	}

	/**
	 * 读取页的图标宽度
	 */
	public final void setSlots(Sprite2 sheet,
								int listLfID, int listMdID, int listRgID)
	{
		sheet.getFrameWidth(12);
		tabID        = sheet.getFrameWidth(14);
		sheet.getFrameWidth(13);
	}

	/* (non-Javadoc)
	 * @see com.dorverel.app.Widget#onExit()
	 */
	public void back()
	{
		// Status bit 16 marks the panel as shown, so a second back() does nothing.
		if (!hasStatus(16)) 
			return;
		
		setStatus(16, false);
		showing = false;
		// 如果未出于移动状态，则置为移动状态
		if (!GameContext.musicPlayer.isPlaying())
			GameContext.setHintIconsFlag(11, 12, true);
		
		// 释放背景图片
		if (background != null)
			background = null;
		

	}

	/**
	 * 在GameCanvas上绘制移动角色界面
	 */
	public void draw()
	{
        // 绘制背景
		GameEngine.fillTiled(GameEngine.currentGraphics, 0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
		if (background != null)
			GameEngine.currentGraphics.drawImage(background, GameEngine.getScreenWidth()>>1, 0, 17);
		// 绘制面板
		TilesetHelper.drawFrame(left, top + 22, width, height-22, spriteSheet, panelSkin, panelBorder, 3, 4, 5, 6, 7, 8, 9, 10, 2, 0xffffffff, true);

		// 绘制状态栏
		if (enabled)
		{
			// 绘制进度条
			TilesetHelper.drawEdges(rightListX, rightListY,
						 listWidth, spriteSheet,
						 15, 16, 17,
						 listLeftID, listMidID, listRightID);

			// 绘制当前金钱
			int currentGold = GameContext.hero.getGold();
			GameContext.uiFont.setColorIndex(6);
			
			GameContext.uiFont.drawString(GameEngine.currentGraphics, currentGold+"",
							  left + width - 28-10-10, rightListY + 1, 24);
		}

		String manageItem = "确认";
		String returnItem = "返回";
		GameContext.uiFont.setColorIndex(0);
		GameEngine.setDrawColor(0);
		// Two 28x16 boxes, 8 px in from each side and 23 px above the panel bottom, are filled
		// black and outlined before their labels are drawn 1 px inside them.
		GameEngine.fillScreenRect(left + 8, top + height-16-7, 28, 16);
		GameEngine.fillScreenRect(left + width - 28-8, top + height-16-7, 28, 16);
		GameEngine.setDrawColor(0x00DEDFCF);
		GameEngine.drawRect(left + 8, top + height-16-7, 28, 16);
		GameEngine.drawRect(left + width - 28-8, top + height-16-7, 28, 16);
		GameContext.uiFont.drawString(GameEngine.currentGraphics, "\\7"+manageItem+"\\0", left + 8+1, top + height-16-7+1, 20);
		GameContext.uiFont.drawString(GameEngine.currentGraphics, "\\7"+returnItem+"\\0", left + width - 28-8+1, top + height-16-7+1, 20);

		// 绘制标题
		boolean showTitle;
		// Only pages 0..4 show a title, which keeps PAGENAME[currentPage] within its five entries.
		switch (currentPage)
		{
		case 0:	showTitle = true; break;
		case 1:	showTitle = true; break;
		case 2:	showTitle = true; break;
		case 3:	showTitle = true; break;
		case 4:	showTitle = true; break;
		default: showTitle = false; break;
		}
		if (showTitle)
		{
			if (spriteSheet != null)
				spriteSheet.paintFrameAt(131, left + (width >> 1), top + 4+6, 0);
			GameContext.uiFont.drawString(GameEngine.currentGraphics, "\\7"+PAGENAME[currentPage]+"\\0", left + (width>>1), top-2+6, 17);
		}
	}



//////////////////////////////////////////////////////////////////////////////////////
//
// Use to draw normal painting
//
//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 光标
	 * @param x 位置
	 * @param y 位置
	 */
	public static void sendTap(int x, int y)
	{
		if (spriteSheet != null)
			spriteSheet.paintFrameAt(0, x, y, 0);
	}
	
	/**
	 * 指针
	 * @param x 位置
	 * @param y 位置
	 */
	public static void sendHold(int x, int y)
	{
		if (spriteSheet != null)
		{
			int anmID = 133;
			// anmPgCount gives frame 133 while it is 0..3 and 134 from 4 on. Once it passes 6 it
			// is reset and then incremented, so after the first pass it runs 1..7: three calls of
			// 133 and four of 134 per cycle.
			if (anmPgCount > 3) anmID = 134;
			if (anmPgCount > 6) anmPgCount = 0;
			spriteSheet.paintFrameAt(anmID, x, y, 0);
			anmPgCount++;
		}
	}	

	/**
	 * 背景
	 * @param x 位置
	 * @param y 位置
	 */
	public static void sendRelease(int x, int y)
	{
		if (spriteSheet != null)
			spriteSheet.paintFrameAt(11, x, y, 0);
	}

	/**
	 * 选择框
	 * @param id 选择状态
	 * @param x 位置
	 * @param y 位置
	 */
	public static void animate(int id, int x, int y)
	{
		// Each id 0..3 draws its own two-frame animation (6, 7, 11 or 10) with its own counter;
		// the frame is read before the counter moves, so a change shows on the next call. Any
		// other id draws animation 0, frame 0.
		int handID  = 0;
		int frameID = 0;
		switch (id)
		{
		case 0:
			handID = 6;
			frameID = anmCursor1;
			// timeCount is shared by all ids and rises once per call, so a counter only steps on
			// calls where that shared count is a multiple of 3; the modulo keeps it at 0 or 1.
			if (timeCount % 3 == 0)
			{
				anmCursor1++;
			}			
			anmCursor1 %= 2;
			break;
		case 1:
			handID = 7;
			frameID = anmCursor2;
			if (timeCount % 3 == 0)
			{
				anmCursor2++;
			}						
			anmCursor2 %= 2;
			break;
		case 2:
			handID = 11;
			frameID = anmCursor3;
			if (timeCount % 3 == 0)
			{
				anmCursor3++;
			}									
			anmCursor3 %= 2;
			break;
		case 3:
			handID = 10;
			frameID = anmCursor4;
			if (timeCount % 3 == 0)
			{
				anmCursor4++;
			}									
			anmCursor4 %= 2;
			break;

		}
		if (spriteSheet != null)
			spriteSheet.paintFrame(handID, frameID, x, y, 0);
		timeCount++;	// resolve the rate
	}

	/**
	 * 装备箭头
	 * @param x 位置
	 * @param y 位置
	 */
	public static void sendSelect(int x, int y)
	{
		if (spriteSheet != null)
			spriteSheet.paintFrameAt(119, x, y, 0);
	}

	/**
	 * 显示道具
	 * @param itemID 道具ID
	 * @param x 位置
	 * @param y 位置
	 */
	public static void loadItem(int itemID, int x, int y)
	{
		try
		{
			// Index 1 of the attributes is the sprite sheet id and index 2 the animation. One
			// static itemView is reused for every item and released after each paint. Any
			// exception is caught here, so a bad itemID does not propagate.
			int[] itemData = ItemSprite.getAttributes(itemID);
			int spriteID = itemData[1];
			int animID = itemData[2];
			Sprite2 sheet = SpriteCache.getSprite(spriteID);
			if (itemView == null)
			{
				itemView = Sprite.create();
			}
			if (itemView != null)
			{
				itemView.setDefinition(sheet);
				itemView.setPosition(x, y);
				itemView.setAnimation(animID);
				itemView.paint();

				// 释放资源
				itemView.release();
			}
		}
		catch (Exception e)
		{
			String itemInfo = "配置错误，itemID = " + itemID;
		}
	}
	
	/**
	 * 效果
	 * @param x 位置
	 * @param y 位置
	 */
	public static void sendSoftKey(int x, int y)
	{
		if (spriteSheet != null)
			spriteSheet.paintFrameAt(109, x, y, 0);
	}

	public final void setPainterImage(Sprite2 sheet)
	{
		// A null sheet leaves menuView as it was.
		if (sheet == null) return;
		if (menuView == null)
		{
			menuView = Sprite.create();
		}
		menuView.setDefinition(sheet);
	}
	
	/**
	 * 处理事件
	 * @param event the event
	 * @return true if handled
	 */
	public boolean accept(MessageDispatcher event)
	{
		return false;
	}

//////////////////////////////////////////////////////////////////////////////////
//
// Draw the proceed bar
//
//////////////////////////////////////////////////////////////////////////////////

	/**
	 * pStartX
	 * pStartY
	 * pShowHeight - 3 像素窗口显示高度<br>
	 * pFrom - 作为分子<br>
	 * pTo - 作为分母<br>
     */
	public static void drawProgressBar(int pStartX, int pStartY,
		int pShowWidth,
		int pShowHeight, int pFrom, int pMinCur, int pTo)
	{
	    // 绘制进度条
		if (pTo > pMinCur)
		{
			// 绘制方块
			GameEngine.setDrawColor(0xffffff);
			GameEngine.drawRect(pStartX, pStartY, 3, pShowHeight);

			// The marker travels pShowHeight - 3 pixels over pTo - 1 steps, so pTo must be at
			// least 2; the remainder adds one pixel each to the first extraHeight steps. E.g.
			// height 23 and pTo 7 give travel 20, perHeight 3 and extraHeight 2; pFrom 1 lands at
			// y+4, pFrom 5 at y + 3*3 + 2*4 = y+17, and pFrom 6 at y+20.
			int perHeight = (pShowHeight - 3) / (pTo-1);
			int extraHeight = (pShowHeight - 3) % (pTo - 1);
			int realY = 0;
			if (pFrom <= extraHeight)
				realY = pStartY + pFrom * (perHeight+1);
			else
				realY = pStartY + ((pFrom - extraHeight) * perHeight + extraHeight * (perHeight+1));

			// pFrom equal to pTo is pinned to the bottom of the track.
			if (pFrom == pTo)
				realY = pStartY + pShowHeight - 3;
			GameEngine.setDrawColor(0xff0000);
			GameEngine.fillScreenRect(pStartX + 1, realY + 1, 2, 2);
		}
	}

	/**
	 * frame(边角)
	 * @param x 位置
	 * @param y 位置
	 */
	public static void sendMove(int x, int y)
	{
		// Requires show() to have loaded spriteSheet.
		spriteSheet.drawModule(GameEngine.currentGraphics, 92, x, y, 0);
	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 绘制数字，返回显示总宽度
	 * @param x
	 * @param y
	 * @param val
	 * @param normalOrLittle 字体类别(0-5)
	 * @param stype 0:从左向右绘制;其他:从右向左绘制
	 * @return 绘制的数字总宽度
	 */
	public static int drawNumber(int x, int y, int val, int normalOrLittle, int stype)
	{
		String content = String.valueOf(val);
		int len   = content.length();
		int width = 0;
		// 符号ID
		int idBase = 0;
		// Styles 0..5 choose the module id of digit 0; any other value leaves idBase at 0.
		switch (normalOrLittle)
		{
		case 0: idBase = 20; break;
		case 1: idBase = 31; break;
		case 2: idBase = 42; break;
		case 3: idBase = 53; break;
		case 4: idBase = 64; break;
		case 5: idBase = 74; break;
		}
		if (len == 0) return 0;

		// 根据所用标志顺着或逆向绘制
		if (stype == 0)
			for (int i = 0; i < len; i++)
			{
				// Each character maps to module idBase + digit, and every digit is followed by a 1
				// px gap.
				int numID = idBase + content.charAt(i) - '0';
				spriteSheet.drawModule(GameEngine.currentGraphics, numID, x + width, y, 0);
				width += spriteSheet.getFrameWidth(numID) + 1; // 1px interval for number
			}
		else
			for (int i = len - 1; i >= 0; i--)
			{
				int numID = idBase + content.charAt(i) - '0';
				width -= spriteSheet.getFrameWidth(numID) + 1; // 1px interval for number
				spriteSheet.drawModule(GameEngine.currentGraphics, numID, x + width, y, 0);
			}

		return width;
	}

	/**
	 * 绘制带有分隔符的数字，分隔符占4个像素
	 * @param x 位置
	 * @param y 位置
	 * @param demoninator 分母
	 * @param molecule 分子
	 * @param normalOrLittle 类别
	 * @param dmStype 未使用
	 */
	public static void drawSignedNumber(int x, int y,
										   int demoninator, int molecule,
										   int normalOrLittle,
										   int dmStype)
	{
		// 先绘制分子
		int width = drawNumber(x, y, molecule, normalOrLittle, 1);
		// 绘制分隔符
		spriteSheet.drawModule(GameEngine.currentGraphics, 52, x + width - 2 - 2, y, 0);
		width -= 2 + 2;
		// 绘制分母
		drawNumber(x + width, y, demoninator, normalOrLittle, 1);
	}

	/**
	 * 绘制进度条，用图标的显示宽度显示状态比例
	 * @param x 位置
	 * @param y 位置
	 * @param molecule 分子，此方法用以设置进度条背景显示尺寸
	 * @param demoninator 分母，此方法用以设置进度条能走到的最大尺寸
	 * @param pHandleID 前景
	 */
	public static void drawScaledIcon(int x, int y, int molecule, int demoninator, int pHandleID)
	{
		int handleWidth  = spriteSheet.getFrameWidth(pHandleID);
		int handleHeight = spriteSheet.getFrameHeight(pHandleID);
		// The fill is handleWidth * molecule / demoninator pixels wide. A non-positive demoninator
		// is replaced by molecule, giving a full bar. If both then are equal and non-positive they
		// become 1, so the division never divides by zero. E.g. width 40, molecule 30 and
		// demoninator 120 give 10 px.
		if (demoninator <= 0)
		{
			demoninator = molecule;
		}
		if (molecule == demoninator && molecule <= 0)
		{
			molecule = demoninator = 1;
		}
		int to = handleWidth * molecule / demoninator;
		// 先绘制背景框，没有黑边
		spriteSheet.drawModule(GameEngine.currentGraphics, 99, x, y, 0);
		// 设置裁剪区，绘制前景
		GameEngine.setClip(x, y, to, handleHeight);
		spriteSheet.drawModule(GameEngine.currentGraphics, pHandleID, x, y, 0);
		// 重新设置裁剪区
		GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
	}

	/**
	 * 读取角色的属性值
	 */
	public final void loadStats()
	{	
		// Slot 9 of stats takes total index 12 rather than 9; applyUpdate remaps item bonuses the
		// same way, so the arrays line up.
		int[] attrValue = GameContext.hero.getStats().getTotalStats();
		stat0 = attrValue[0];
		stat1 = attrValue[1];
		stat2 = attrValue[2];
		stat3 = attrValue[3];
		stat4 = attrValue[4];
		stat5 = attrValue[5];
		stat6 = attrValue[6];
		stat7 = attrValue[7];
		stat8 = attrValue[8];
		stat9 = attrValue[12];
		stat10 = attrValue[10];
		stat11 = attrValue[11];

		// 生成数组
		stats = new int[] {stat0,  stat1,  stat2,  stat3,  stat4,  stat5,  stat6,  stat7,  stat8,  stat9,  stat10, stat11};
		// statDelta restarts at all zeros, meaning no change.
		statDelta   = new int[stats.length];
	}

	/**
	 * 设置属性数据，包括变动的数值
	 */
	public final void applyUpdate(DataReader itemRow)
	{
		// Column 1 of itemRow is the item id and column 0 its bonus string. An id of 0 or less
		// resets to the plain totals, and items whose category is not 0 return with stats
		// untouched.
		int newItemID = itemRow.getInt(1);
		if (newItemID <= 0)
		{
			resetStats();
			return;
		}
		int category = ItemSprite.getCategory(newItemID);
		if (category != 0)
		{
			return;
		}	
		
		// 装备属性
		int itemstat0,itemstat1,itemstat2,itemstat3,itemstat4,itemstat5,itemstat6,itemstat7,
		    itemstat8,itemstat9,itemstat10,itemstat11;
		// applyBonusString fills these 24-entry arrays, and entries are then picked with the same
		// index remap as loadStats.
		int[] itemvalue = new int[24];
		//装备栏中的装备
		int[] itemvaluebf = new int[24];
		
		PlayerStats rawTable  = GameContext.hero.getStats();
		String itemParam = itemRow.getString(0);
		if (itemParam != null && itemParam.length() > 0)
			rawTable.applyBonusString(itemvalue, itemParam, null);
		
		itemstat0 = itemvalue[0];  itemstat1 = itemvalue[1];  itemstat2 = itemvalue[2];
		itemstat3 = itemvalue[3];  itemstat4 = itemvalue[4];  itemstat5 = itemvalue[5];
		itemstat6 = itemvalue[6];  itemstat7 = itemvalue[7];  itemstat8 = itemvalue[8];
		itemstat9 = itemvalue[12];  itemstat10 = itemvalue[10];  itemstat11 = itemvalue[11];
		int[] itemstats = new int[]    {itemstat0, itemstat1, itemstat2, itemstat3, 
								   itemstat4, itemstat5, itemstat6, itemstat7,
								   itemstat8, itemstat9, itemstat10, itemstat11};

		// This reads the same column as newItemID, so the slot looked up is the previewed item's.
		// A negative equippedIds entry means the slot is empty and its bonuses stay zero.
		int oldItemID = itemRow.getInt(1);
		itemIndex = ItemSprite.getSlotType(oldItemID);
		int equipID = rawTable.equippedIds[itemIndex];
		if (equipID >= 0)
		{
			DataReader itemRecord = ItemStorage.getBagSlot(0, equipID);
			String equipParam = itemRecord.getString(0);
			if (equipParam != null && equipParam.length() > 0)
				rawTable.applyBonusString(itemvaluebf, equipParam, null);
		}		
		
		itemstat0 = itemvaluebf[0];  itemstat1 = itemvaluebf[1];  itemstat2 = itemvaluebf[2];
		itemstat3 = itemvaluebf[3];  itemstat4 = itemvaluebf[4];  itemstat5 = itemvaluebf[5];
		itemstat6 = itemvaluebf[6];  itemstat7 = itemvaluebf[7];  itemstat8 = itemvaluebf[8];
		itemstat9 = itemvaluebf[12];  itemstat10 = itemvaluebf[10];  itemstat11 = itemvaluebf[11];
		int[] statsbf = new int[]  {itemstat0, itemstat1, itemstat2, itemstat3, 
				                   itemstat4, itemstat5, itemstat6, itemstat7,
				                   itemstat8, itemstat9, itemstat10, itemstat11};

		// 装备前与装备后属性的差值变化

		// 生成数组
		stats = new int[] {stat0,  stat1,  stat2,  stat3,  stat4,  stat5,  stat6,  stat7,  stat8,  stat9,  stat10, stat11};
		if (statDelta == null)
		{
			statDelta   = new int[stats.length];
		}

		// 1. 基本属性
		int[] chgVal = new int[stats.length];
		// Base stats 0..3 become current minus the equipped item's bonus plus the new item's: 10
		// with +1 equipped and +3 new gives 12.
		for(int i=3;i>=0;i--)
		{
			chgVal[i] = itemstats[i] - statsbf[i]+stats[i];
		}
		// 2. 附加属性
		chgVal[4] = chgVal[0]*5 - stats[0]*5+stats[4] + itemstats[4]-statsbf[4];
		chgVal[5] = chgVal[1]/2 - stats[1]/2+stats[5] + itemstats[5]-statsbf[5];
		chgVal[6] = chgVal[1]/3 - stats[1]/3+stats[6] + itemstats[6]-statsbf[6];
		chgVal[7] = (chgVal[3]<<1)/3 - (stats[3]<<1)/3+stats[7] + itemstats[7]-statsbf[7];
		chgVal[8] = chgVal[3]/2 - stats[3]/2+stats[8] + itemstats[8]-statsbf[8];
		// Indexes 10 and 11 also add the hero level times 7 and times 3.
		chgVal[10] = chgVal[2]*30 - stats[2]*30+GameContext.hero.getLevel()*7 + stats[10] + itemstats[10]-statsbf[10];
		chgVal[11] = chgVal[2]*20 - stats[2]*20+GameContext.hero.getLevel()*3 + stats[11] + itemstats[11]-statsbf[11];
		chgVal[9] = chgVal[3]/7 - stats[3]/7 + stats[9] + itemstats[9]-statsbf[9];

		// 重新设置角色新的属性
		for(int i = stats.length - 1; i >= 0; --i)
		{
			// stats[i] ends equal to chgVal[i], and the sign of the difference sets statDelta to
			// 1, -1 or 0.
			int vc = chgVal[i] - stats[i];
			stats[i] += vc;
			if (vc > 0)
				statDelta[i] = 1;
			else if (vc < 0)
				statDelta[i] = -1;
			else
				statDelta[i] = 0;
		}
	}

	/**
     * 重置内部的属性值
     */
    public final void resetStats() {
		// 重新读取属性值
		loadStats();
		// -1 means no slot is being previewed.
		itemIndex  = -1;
    }

}
