/*
 * A two-hero selection screen driven by a state number. In state 0, paint() loads resources across
 * frames by reading and then advancing GameMain.stepIndex; step 10 switches the screen to state 1.
 * In state 1 the player cycles between heroes, and each change plays two one-frame states (3, then
 * 4) with shifted panels before returning to 1. Confirming opens popup 99 when the hero has a
 * save, and otherwise opens the detail state 2, where confirming opens popup 59. setState() moves
 * panels and swaps the title bar image for each state, and onExit() releases cached images and
 * unregisters the screen.
 */
package com.dorverel.app;

import engine.Graphics2;
import engine.Image;
import engine.SpriteRenderer;

/**
 * Per-hero data lives in parallel arrays indexed from 0 to heroCount-1, all sized from
 * characterIds during load step 1.
 */
public final class CharacterSelectScreen extends BaseScreen {
    
    
    private HeroActor[] heroes;
    /**
     * Each entry is the hero's stats array: index 16 is passed to setFace, index 19 is the key for
     * SkillData.getRecord, and index 20 is shown as the level.
     */
    private int[][] heroStats;
    private String[] heroNames;
    private String[] heroIntros;
    /**
     * Index into the parallel arrays; key handling wraps it modulo heroCount.
     */
    private int selectedIndex;
    private int heroCount;
    private SpriteRenderer[] heroPanels;
    
    /** 主要人物性能描述 */
    private String skillText;
    /*主要人物性能描述短句分行*/
    private short[] skillLines;
    /** 职业标题 */
    private String descriptionText;
    
    /**
     * Top-left of a 240x320 area centred on the screen; for example, a 320-wide screen gives 40.
     * The value is negative when the screen is smaller than that area.
     */
    private int panelOffsetX;
    private int panelOffsetY;
    
    
    private String occupationLabel = "\\2\u804c\u4e1a\uff1a\\0";
    private String levelLabel = "\\2\u7b49\u7ea7\uff1a\\0";
    private String introLabel = "\\2\u7b80\u4ecb\uff1a\\0";
    /**
     * Created lazily on the first state-1 paint and filled once per hero; resetHeroDetail() nulls
     * an entry to force a rebuild.
     */
    private String[] detailTexts; // 详细信息缓存
    private SpriteRenderer titleBar;
    
    
    private short[][] detailLines; // 详细信息短句分行
    /**
     * One value shared by both heroes, recomputed only when a detail text is built.
     */
    private int detailTextY = 0; // 详细信息起始Y坐标
    
    /** 可选人物编号 */
    private static int[] characterIds = new int[]{1, 2};
    
    public CharacterSelectScreen() {
        super();
        int[] args = {2};
        stateArgs = args;
    }
    
    /**
     * Calls super.setState(0) directly, so this class's panel repositioning is skipped while no
     * panels exist yet.
     */
    public final void onEnter() {
        super.init();
        GameEvent.register(this);
        GameMain.setScreen(-1, -1, true);
        super.setState(0);
    }
    
    public final void onExit() {
        // Returns early while still loading (0) or after an earlier exit (-1, set below), so the
        // release loop runs only once.
        if (state <= 0) {
            return;
        }
        super.onExit();
        super.setState(-1);
        int i;
        // Moves each hero off-screen and releases its panel image; heroes, heroNames and
        // heroIntros are kept for the next visit.
        for (i = 0; i < heroCount; i++) {
            heroes[i].setPosX(-100);
            ImageCache.release(heroPanels[i].getImage());
            heroPanels[i] = null;
        }
        heroPanels = null;
        ImageCache.release(titleBar.getImage());
        titleBar = null;
        skillText = null;
        skillLines = null;
        
        heroStats = null;
        
        detailTexts = null;
        // With flag 16 cleared, paint() returns at once, so nothing is drawn after exit.
        setFlag(16, false);
        GameEvent.unregister(this);
        GameMain.resetScreen();
    }
    
    public final void paint() {
        int i, x, y, i2;
        Actor hero;
        HeroActor[] heroes;
        int[][] heroStats;
        String[] heroNames;
        String[] heroIntros;
        short[] metadata;
        
        
        if (!hasFlag(16)) {
            return;
        }
        
        // Clears the whole screen to black each frame before any state draws.
        Graphics2.setColor(0);
        Graphics2.fillRect(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
        /*根据当前状态进行判断并作绘制*/
        switch (state) {
            case 0:/*分步加载*/
                GameMain.prepare(10);
                // Steps handled: 1 allocates arrays, 2/3/4 build hero 0, 5/6/7 build hero 1, 8
                // picks the starting hero, 9 does nothing, and 10 finishes. The index is
                // incremented after the switch on every state-0 frame.
                switch (GameMain.stepIndex) {
                    case 1: /*设置英雄人数的值为大小为2的数组*/
                        heroCount = characterIds.length;
                        // 计算起始坐标以居中显示
                        panelOffsetX = (Graphics2.getWidth() - 240) / 2;
                        // For example, a height of 360 gives (360 - 320) / 2 = 20.
                        panelOffsetY = (Graphics2.getHeight() - 320) / 2;
                        
                        i2 = heroCount;
                        // The null checks reuse arrays kept from an earlier visit, since onExit()
                        // does not clear heroes, heroNames or heroIntros.
                        if (this.heroes == null) {
                            this.heroes = new HeroActor[i2];
                        }
                        
                        if (this.heroStats == null) {
                            this.heroStats = new int[i2][];
                        }
                        
                        if (this.heroNames == null) {
                            this.heroNames = new String[i2];
                        }
                        
                        if (this.heroIntros == null) {
                            this.heroIntros = new String[i2];
                        }
                        
                        if (heroPanels == null) {
                            heroPanels = new SpriteRenderer[i2];
                        }
                        
                        if (titleBar == null) {
                            titleBar = SpriteRenderer.create();
                            titleBar.setText(ImageCache.getImage(20));
                            titleBar.setAnchor(4);
                            // The title bar is placed at the horizontal centre and the bottom edge
                            // of the screen.
                            titleBar.setPosition(Graphics2.getWidth() >> 1, Graphics2.getHeight());
                        }
                        
                        break;
                    
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        i = 0;
                        Image image2 = null;
                        heroes = this.heroes;
                        heroStats = this.heroStats;
                        heroNames = this.heroNames;
                        heroIntros = this.heroIntros;
                        for(i2=0 ; i2<heroCount ; i2++){
                            // Each step handles one hero, using hard-coded indices 0 and 1, so
                            // exactly two heroes are assumed. Step 8 passes through the loop
                            // without matching any branch.
                            if (GameMain.stepIndex == 2 && i2 == 0 || GameMain.stepIndex == 5 && i2 == 1) {
                                if (heroes[i2] == null) {
                                    heroes[i2] = new HeroActor();
                                    heroes[i2].loadView(characterIds[i2], -1);
                                }
                            } else if (GameMain.stepIndex == 3 && i2 == 0 || GameMain.stepIndex == 6 && i2 == 1) {
                                // Stats are re-read in step 4/7 because each step runs in a
                                // separate frame with fresh locals.
                                heroStats[i2] = heroes[i2].getData().getStats();
                                metadata = SkillData.getRecord(heroStats[i2][19]);
                                heroes[i2].setPosX(Graphics2.getWidth() >> 1);
                                heroes[i2].setFace(heroStats[i2][16], -1);
                                if (heroNames[i2] == null) {
                                    heroNames[i2] = TextUtil.getString(metadata[20]);
                                }
                                if (heroIntros[i2] == null) {
                                    heroIntros[i2] = TextUtil.getString(metadata[18]);
                                }
                                if (heroPanels[i2] == null) {
                                    heroPanels[i2] = SpriteRenderer.create();
                                }
                            } else if (GameMain.stepIndex == 4 && i2 == 0 || GameMain.stepIndex == 7 && i2 == 1) {
                                heroStats[i2] = heroes[i2].getData().getStats();
                                metadata = SkillData.getRecord(heroStats[i2][19]);
                                heroPanels[i2].setText(ImageCache.getImage(metadata[10]));
                                heroPanels[i2].setStyle(metadata[11], -1);
                                // Hero 0 sits at offset+80 and hero 1 at offset+160 on the
                                // vertical centre; with an offset of 40 that gives x = 120 and x =
                                // 200.
                                heroPanels[i2].setPosition(this.panelOffsetX + (i2 == 0 ? 80 : 160), Graphics2.getHeight() >> 1);
                            }
                            
                        }
                        
                        if (GameMain.stepIndex == 8) {
                            // Looping downward means the lowest index with a save wins. With no
                            // save, selectedIndex keeps its previous value (0 on first entry).
                            for (i = heroCount - 1; i >= 0; i--) {
                                if (heroes[i].hasSave()) {
                                    selectedIndex = i;
                                }
                            }
                            setSoftKeys(BaseScreen.cursorId, 12, 14, 13);
                        }
                        break;
                    
                    case 10: /*加载完成*/
                        // Uses super.setState, so the panel reset in setState(1) is skipped; steps
                        // 4/7 already placed the panels.
                        super.setState(1);
                        GameMain.setScreen(1, 2, true);
                        break;
                }
             
                GameMain.stepIndex++;
                break;
            case 1: /* 人物选择 */
                drawPanel(false);
                break;
            case 2: /* 人物详情 */
                // The 176-wide box starts 32 px into the 240-wide area, so it is centred (32 + 176
                // + 32 = 240).
                x = this.panelOffsetX + 32;
                y = this.panelOffsetY + 90;
                Graphics2.setColor(0x7F7F7F);
                Graphics2.fillRect(x, y, 176, 180);
                Graphics2.setColor(0xFFFFFF);
                Graphics2.drawRect(x, y, 176, 180);
                x += 5;
                // The skill area runs from just below the vertical centre to 5 px above the box
                // bottom. For example, with height 320 and offset 0: y = 90, skillAreaY = 165 and
                // height = 90 + 180 - 165 - 5 = 100.
                int skillAreaY = (Graphics2.getHeight() >> 1) + 5;
                int skillAreaHeight = y + 180 - skillAreaY - 5;
                Graphics2.setColor(0x2F2F2F);
                Graphics2.fillRect(x, skillAreaY, 166, skillAreaHeight);
                
                /*绘制人物技能说明栏*/
                GameMain.textRenderer.setAlign(0);
                GameMain.textRenderer.setSize(1);
                // The text is re-wrapped every frame, replacing the lines computed in setState(2);
                // x + 83 centres it in the 166-wide area.
                skillLines = GameMain.textRenderer.wrap(skillText, 166);
                GameMain.textRenderer.draw(Graphics2.canvas, skillText, skillLines, x + 83, skillAreaY + (skillAreaHeight >> 1), 0, -1, 3);
                
                /* 绘制标题 */
                Image image3 = ImageCache.getImage(4);
                int infoY = this.panelOffsetY + 60;
                // The title frame is skipped when the cache returns no image, but the description
                // text is still drawn.
                if (image3 != null) {
                    image3.drawFrame(106, Graphics2.getWidth() >> 1, infoY, 0);
                }
                GameMain.textRenderer.drawString(Graphics2.canvas, this.descriptionText, Graphics2.getWidth() >> 1, infoY + 3, 17);
                
                // Frames 0 and 1 are used when hero 0 is selected, 2 and 3 otherwise. In this
                // state they come from image 22, loaded by setState(2).
                i = 2;
                int rightFrame = 3;
                if (this.selectedIndex == 0) {
                    i = 0;
                    rightFrame = 1;
                }
                
                this.titleBar.getImage().drawFrame(i, this.panelOffsetX + 80, Graphics2.getHeight() >> 1, 0);
                this.titleBar.getImage().drawFrame(rightFrame, this.panelOffsetX + 160, Graphics2.getHeight() >> 1, 0);
                // The anchor is copied from the current position every frame, before update() and
                // draw().
                hero = this.heroes[this.selectedIndex];
                hero.setPosY(Graphics2.getHeight() >> 1);
                hero.anchorX = hero.getX();
                hero.anchorY = hero.getY();
                hero.update();
                hero.draw();
                break;
           
            case 3: /* 切换动画第一帧 */
                // States 3 and 4 each draw once with the panels moved by setState(3) and
                // setState(4), then advance, producing a two-frame slide back to state 1.
                drawPanel(true);
                setState(4);
                return;
                
            
            case 4: /* 切换动画第二帧 */
                drawPanel(false);
                setState(1);
                return;
        }
    }
    
    /**
     * 绘制人物面板、遮罩和选中标记
     * @param highlightSelected 为 true 时选中项画在遮罩之下，否则其余项画在遮罩之下
     */
    private void drawPanel(boolean highlightSelected) {
        int i, cursorX;
        Image frameImage;
        
        // Panels are drawn in two layers around a full-screen translucent overlay, so whatever is
        // drawn before the overlay appears dimmed.
        if (highlightSelected) {
            heroPanels[selectedIndex].draw();
        } else {
            for (i = heroCount - 1; i >= 0; i--) {
                if (selectedIndex != i) {
                    heroPanels[i].draw();
                }
            }
        }
        
        Graphics2.setTint(0xAF000000);
        Graphics2.drawRegion(Graphics2.canvas, 0, 0, Graphics2.getWidth(), Graphics2.getHeight());
        
        if (highlightSelected) {
            for (i = heroCount - 1; i >= 0; i--) {
                if (selectedIndex != i) {
                    heroPanels[i].draw();
                }
            }
        } else {
            heroPanels[selectedIndex].draw();
        }
        
        heroPanels[selectedIndex].setRenderAnchor(Graphics2.anchorTop);
        
        frameImage = titleBar.getImage();
        // The top frame is drawn only when its y is not negative, which needs (H - 320) / 2 >=
        // -60. For example, H = 200 draws it at y = 0, while H = 198 gives -61 and skips it.
        if (panelOffsetY + 60 >= 0) {
            frameImage.drawFrame(0, Graphics2.getWidth() >> 1, panelOffsetY + 60, 0);
            
        }
         
        titleBar.setRenderAnchor(Graphics2.anchorTop);
        titleBar.draw();
        
        
        // The marker and detail text appear only in state 1; the slide frames (3 and 4) skip them.
        if (state == 1) {
            i = 1;
            // The marker sits on the side opposite the selected panel: hero 0 uses frame 1 at
            // width-50, hero 1 uses frame 2 at x = 50. The text is drawn 48 px left of that point
            // in a 96 px column.
            cursorX = Graphics2.getWidth() - 50;
            if (selectedIndex == 1) {
                i = 2;
                cursorX = 50;
            }
            

            frameImage.drawFrame(i, cursorX, panelOffsetY + 85, 0); /* 绘制人物标记 */
            
            if (detailTexts == null) {
                detailTexts = new String[heroCount];
                detailLines = new short[heroCount][];
            }
            
            GameMain.textRenderer.setSize(1);
            // The text is built once per hero; the name is re-read from the record for key
            // stats[19], and the level comes from stats[20].
            if (detailTexts[selectedIndex] == null) {
                StringBuffer detailBuffer = new StringBuffer(occupationLabel);
                int[] stats = heroes[selectedIndex].getData().getStats();
                int roleClassId = stats[19];
                int level = stats[20];
                short[] metadata = SkillData.getRecord(roleClassId);
                heroNames[selectedIndex] = TextUtil.getString(metadata[20]);
                detailBuffer.append(heroNames[selectedIndex]);
                detailBuffer.append('\n');
                detailBuffer.append(levelLabel);
                detailBuffer.append(level);
                detailBuffer.append('\n');
                detailBuffer.append(introLabel);
                detailBuffer.append(heroIntros[selectedIndex]);
                detailTexts[selectedIndex] = detailBuffer.toString();
                
                // The wrapped lines are copied into this hero's own array. detailTextY adds half
                // of the first line's height below the marker row.
                short[] lines = GameMain.textRenderer.wrap(detailTexts[selectedIndex], 96);
                int lineCount = lines.length;
                detailLines[selectedIndex] = new short[lineCount];
                System.arraycopy(lines, 0, detailLines[selectedIndex], 0, lineCount);
                detailTextY = (panelOffsetY + 85) + (GameMain.textRenderer.getLineHeight(lines[0]) >> 1);
            }

            // The text is re-wrapped every frame, replacing the copy made above.
            detailLines[selectedIndex] = GameMain.textRenderer.wrap(detailTexts[selectedIndex], 96);
            GameMain.textRenderer.draw(Graphics2.canvas, detailTexts[selectedIndex], detailLines[selectedIndex], cursorX - 48, detailTextY, 0, -1, 6);
        }
        
       
    }
    
    /**
     * 重置英雄详情显示
     */
    public final void resetHeroDetail() {
        // This needs detailTexts to exist, which happens only after the first state-1 paint; the
        // next such paint rebuilds this hero's text.
        detailTexts[selectedIndex] = null;
        HeroActor hero = heroes[selectedIndex];
        hero.loadView(characterIds[selectedIndex], -1);
    }
    
    /**
     * Only type-2 events with args[0] == 1 are acted on, and args[1] is tested as a bit mask. The
     * method returns true for every event.
     */
    public final boolean handleEvent(GameEvent event) {
        int i;
        int[][] heroStats;
        int heroCount;
        int[] args1;
        switch (event.getType()) { 
            
            case 2: /* 只接受按键事件 */
                
                args1 = event.getArgs();
                i = args1[1];
                if (args1[0] != 1) { /* 以用户的输入操作为动作 */
                    break;
                }
                
                HeroActor[] heroes = this.heroes;
                heroStats = this.heroStats;
                heroCount = this.heroCount;
                switch (state) {
                    case 1: /* 人物选择 */
                        if ((i & 0x80000) != 0) { /* 退出并打开界面 97 */
                            onExit();
                            GameEvent.post(GameEvent.create(3, new int[]{97}, null, -1, -1));
                            
                        } else if ((i & 0x408) != 0) { /* 上一个人物 */
                            // Adding heroCount keeps the sum non-negative before the modulo; for
                            // example, (0 + 2 - 1) % 2 = 1.
                            selectedIndex = (selectedIndex + heroCount - 1) % heroCount;
                            setState(3);
                            
                        } else if ((i & 0x1010) != 0) { /* 下一个人物 */
                            selectedIndex = (selectedIndex + heroCount + 1) % heroCount;
                            setState(3);
                            
                        } else if ((i & 0x40820) != 0) { /* 确认选择 */
                            
                            GameMain.selectedHero = heroes[selectedIndex];
                            // The partner is the other of the two heroes.
                            GameMain.partnerHero = heroes[selectedIndex == 0 ? 1 : 0];
                            if (heroes[selectedIndex].hasSave()) { /* 打开存档选择窗口 */
                                GameMain.openPopup(99, -1);
                            } else {/* 打开人物信息界面 */
                                setState(2);
                            }
                            
                        }
                        break;
                    
                    case 2: /* 显示人物具体特征 */
                        if ((i & 0x80000) != 0) { /* 返回人物选择界面 */
                            setState(1);
                            GameMain.goBack();
                            
                        } else if ((i & 0x40820) != 0) { 
                            // When feature 6 is enabled but not yet unlocked, hero 1 cannot be
                            // confirmed; the feature is requested and the screen stays in state 2.
                            if (selectedIndex == 1 && FeatureGate.isEnabled(6) && !GameMain.featureUnlocked) {
                                GameMain.requestFeature(6);
                                break;
                            }
                            GameMain.selectedHero = heroes[selectedIndex];
                            heroes[selectedIndex].setFace(heroStats[selectedIndex][16], -1);
                            GameMain.openPopup(59, -1);
                            
                        }
                        break;
                }
                
            
        }
        return true;
    }
    
    /**
     * The switch compares against the old state, because super.setState stores the new one only at
     * the end.
     */
    public final void setState(int newState) {
        int i;
        short[] metadata;
        switch (newState) {
            case 1:
                /* 把人物移回原来位置 */
				if (state == 2) {
					ImageCache.release(titleBar.getImage());
					titleBar.setText(ImageCache.getImage(20));
					titleBar.setAnchor(4);
					titleBar.setPosition(Graphics2.getWidth() >> 1, Graphics2.getHeight());
					break;
				}
                // Otherwise, such as after slide state 4, the panels return to +80 and +160 and
                // get their record styles back.
                heroPanels[0].setPosition(panelOffsetX + 80, heroPanels[0].getY());
                heroPanels[1].setPosition(panelOffsetX + 160, heroPanels[1].getY());
                for(i = heroCount-1 ; i >= 0 ; i--){
                    metadata = SkillData.getRecord(heroStats[i][19]);
                   
                    heroPanels[i].setStyle(metadata[11], -1);
                }
                break;
               
            
            case/*显示完整游戏人物界面*/ 2:
                // The selection title image is released and replaced by image 22; the skill text
                // and description are read from the selected hero's record.
                ImageCache.release(titleBar.getImage());
                titleBar.clear();
                titleBar.setText(ImageCache.getImage(22));
                metadata = SkillData.getRecord(heroStats[selectedIndex][19]);
                skillText = TextUtil.getString(metadata[19]);
                skillLines = GameMain.textRenderer.wrap(skillText, 166);
                descriptionText = TextUtil.getString(metadata[20]);
                GameMain.textRenderer.setText(descriptionText);
                
                
                break;
            case 3:
                // State 3 pushes the panels outward and state 4 moves them halfway back. With an
                // offset of 40, the x positions go 40/280, then 80/240, then 120/200 in state 1.
                heroPanels[0].setPosition(panelOffsetX, heroPanels[0].getY());
                heroPanels[1].setPosition(panelOffsetX + 240, heroPanels[1].getY());
                break;
            case 4:
                heroPanels[0].setPosition(panelOffsetX + 40, heroPanels[0].getY());
                heroPanels[1].setPosition(panelOffsetX + 200, heroPanels[1].getY());
                break;
        }
        super.setState(newState);
     }
}
