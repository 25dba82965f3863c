/*
 * Shows a job-change screen that offers the jobs whose table row links back to the hero's current
 * class. onEnter gathers the matching rows from CharacterStats.mcDataTable and builds one preview
 * actor and effect sprite per candidate. If there is none, it shows a message and closes. In state
 * 1 the player cycles candidates and confirms through confirmDialog. State 3 fades the screen to
 * white, waits, and then switches to state 2, which shows the success text and the chosen job's
 * animation until a key closes the screen. onPaint, onExit and onEvent share selectedIndex, the
 * per-candidate arrays and flag 0x10, which marks the screen as open.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import engine.Graphics2;
import engine.ImageDrawer;
import engine.ScreenUtil;
import engine.Sprite;

public final class JobChangeScreen extends BaseScreen {
    private Hero hero;
    private int titleWidth;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    
    private String title;
    
    /**
     * Table keys of the candidate jobs. Index i lines up with jobTable[i], actors[i] and
     * sprites[i].
     */
    private short[] jobIds;
    private Actor[] actors;
    private Sprite[] sprites;
    private int selectedJobId;
    private Sprite titleSprite;
    
    /**
     * Candidate shown now; left and right keys wrap it around jobIds.length.
     */
    private int selectedIndex;
    private String[] jobNames;
    /**
     * Per-candidate cache of the description's line breaks at width 170, filled on first display.
     */
    private short[][] wrappedLines;
    private short[][] jobTable;
    
    /**
     * Fade state for state 3: alpha climbs by fadeStep scaled by frame time, then fadeTimer holds
     * the white screen.
     */
    private int fadeTimer;
    private int fadeAlpha;
    private int fadeStep;
    
    /**
     * Top-left of a 240 by 320 area centred on the screen. On 480 by 640 it is 120 by 160.
     */
    private int originX;
    private int originY;
    
    boolean active = false;

    public JobChangeScreen() {
        this.title = "请选择要转的职业";
        // -1 means the title box is not yet measured. drawDialog fills these once, and onEnter
        // does not reset them.
        this.titleWidth = -1;
        this.dialogX = -1;
        this.dialogY = -1;
        this.dialogWidth = -1;
        this.dialogHeight = -1;
        this.originX = (Graphics2.getWidth() - 240) / 2;
        this.originY = (Graphics2.getHeight() - 320) / 2;
        keys = new int[]{0x02};
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        this.hero = GameContext.hero;
		active = true;
        // The flag is set before any drawing, because onPaint and onExit return early without it.
        this.setFlag(0x10, true);
        Message.registerListener(this);
        this.setState(1);
        GameContext.switchMode(1, 2, true);
        JobChangeScreen self = this;
        BaseScreen.panel.reset(0);
        self.initFrames(BaseScreen.iconSheet, 3, 5);
        self.originX = (Graphics2.getWidth() - 240) / 2;
        self.originY = (Graphics2.getHeight() - 320) / 2;
        final CharacterStats stats;
        // totals[20] is compared with column 12 of each job row to find the jobs reachable from
        // the current class.
        final int currentClass = (stats = self.hero.getStats()).totals[20];
        final Hashtable jobData;
        final int size;
        // The arrays are sized for the whole table, but only the first availableCount entries are
        // filled.
        final short[] ids = new short[size = (jobData = CharacterStats.mcDataTable).size()];
        final byte[] tiers = new byte[size];
        final short[][] jobRows = self.jobTable = new short[size][];
        int availableCount = 0;
        final Enumeration enumeration = jobData.keys();
        Integer currentKey;
        while (enumeration.hasMoreElements()) {
            currentKey = (Integer) enumeration.nextElement();
            // The index only advances on a match, so a row that does not match is overwritten by
            // the next one read.
            jobRows[availableCount] = (short[]) jobData.get(currentKey);

            // 判断是否是当前职业
            if ((jobRows[availableCount][12] == currentClass)) {
                ids[availableCount] = (short) currentKey.intValue();
                tiers[availableCount] = (byte) jobRows[availableCount][13];
                
                availableCount++;
            }
        }


        // onExit clears the flag and unregisters the listener before any candidate arrays exist.
        if (availableCount <= 0) {
            GameContext.showMessage("暂时没有新的职业可供转职！");
            this.onExit();
            return;
        }
        
        this.jobIds = new short[availableCount];
        System.arraycopy(ids, 0, this.jobIds, 0, availableCount);
        // The name caches are cleared so drawDialog rebuilds them for this candidate list.
        this.jobNames = null;
        this.wrappedLines = null;
        
        this.actors = new Hero[availableCount];
        this.sprites = new Sprite[availableCount];
        
        final Actor[] actorArray = actors;
        final Sprite[] spriteArray = sprites;
        
        for (int i = 0; i < availableCount; ++i) {
        	
        	byte t = tiers[i];
        	
        	// The last candidate with tier 0 becomes the first selection. With none, selectedIndex
        	// keeps its earlier value.
        	if(t == 0)
        	{
        		self.selectedIndex = i;
        	}
        	
        	actorArray[i] = new Hero();
            
            // Columns 4 and 9 build the preview actor, and columns 21 and 22 give the effect image
            // and action.
            actorArray[i].setView(jobRows[i][4], null, jobRows[i][9]);
        	
        	actorArray[i].screenX = Graphics2.getWidth() >> 1;
            actorArray[i].screenY = self.originY + 150;
            
            spriteArray[i] = Sprite.create();
            
            spriteArray[i].setImage(ImageRes.get(jobRows[i][21]));
            spriteArray[i].setAction(jobRows[i][22], -1);
            spriteArray[i].setPosition(Graphics2.getWidth() >> 1, 150);
        }
        // Column 20 holds the text id that the confirm prompt uses for the job name.
        self.selectedJobId = jobRows[self.selectedIndex][20];
        
        // The title sprite is created on the first entry only and reused afterwards.
        if (self.titleSprite == null) {
            (self.titleSprite = Sprite.create()).setImage(ImageRes.get(22));
        }
    }

    @Override
    public final void setState(final int n) {
        switch (n) {
            case 2: {
                GameContext.switchMode(3, -1, true);
                break;
            }
            case 3:{
            	// Entering state 3 restarts the fade from fully clear, with the per-time step
            	// derived from the scaled 255.
            	fadeAlpha = 0;
				fadeStep = Graphics2.getScaled(255) / 1000;
		        fadeTimer = 0;
		        break;
            }
        }
        super.setState(n);
    }

    @Override
    public final void onExit() {
        // A second call does nothing, so the no-candidate path in onEnter and the key handler can
        // both call onExit.
        if (!this.hasFlag(0x10)) {
            return;
        }
        this.setFlag(0x10, false);
        BaseScreen.inputEnabled = false;
        GameContext.switchMode(11, 12, true);
        Message.unregisterListener(this);
        this.sprites = null;
        this.actors = null;
        this.jobIds = null;
        // The rows are cleared from the end, then the table itself.
        if (this.jobTable != null) {
            for (int i = this.jobTable.length - 1; i >= 0; --i) {
                this.jobTable[i] = null;
            }
            this.jobTable = null;
        }
        active  =false;
    }

    @Override
    public final void onPaint() {
        if (!this.hasFlag(0x10)) {
            return;
        }
        Graphics2.setColor(0);
        Graphics2.fillRect(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
        switch (this.state) {
            case 2: {
                drawDialog();
                JobChangeScreen self = this;
                
                // After the change, only the chosen candidate's actor and effect sprite are
                // animated and drawn.
                self.actors[self.selectedIndex].updateAnim();
                self.actors[self.selectedIndex].render();
                
                self.sprites[self.selectedIndex].update(Graphics2.frameDelta);
                self.sprites[self.selectedIndex].draw();
                break;
            }
            case 1:
            case 3: {
                this.drawDialog();
                JobChangeScreen self = this;
                
                int leftFrame = 2;
                int rightFrame = 3;
                int originX = self.originX + 174;
                final int packed = self.hero.getPacked();
                
                // Packed value 1 draws the two side frames as 1 and 0; any other value uses 2 and
                // 3.
                if (packed == 1) {
                    leftFrame = 1;
                    rightFrame = 0;
                }
                else if (packed == 2) {
                	leftFrame = 2;
                    rightFrame = 3;
                }
                
                // The panel sits over the right frame, or over the left one when the first
                // candidate is selected.
                if (self.selectedIndex == 0) {
                    originX = self.originX + 66;
                }
                
                self.titleSprite.getView().drawAt(leftFrame, self.originX + 66, self.originY + 180, 0);
                self.titleSprite.getView().drawAt(rightFrame, self.originX + 174, self.originY + 180, 0);
                
                BaseScreen.panel.update(Graphics2.frameDelta);
                
                BaseScreen.panel.setPosition(originX, self.originY + 110);
                BaseScreen.panel.draw();
                if (this.state != 3) {
                    break;
                }
                // fade to white, then wait before showing the result
                GameContext.switchMode(-1, -1, false);
                Graphics2.setAlphaColor(self.fadeAlpha << 24 | 0xFFFFFF);
                Graphics2.fillTexture(Graphics2.font, 0, 0, Graphics2.getWidth(), Graphics2.getHeight());
                // Alpha grows each frame by the scaled step times frame time and is capped at 255.
                if (self.fadeAlpha < 255) {
                    self.fadeAlpha += Graphics2.scaleDelta(self.fadeStep * Graphics2.frameDelta);
                    if (self.fadeAlpha > 255) {
                        self.fadeAlpha = 255;
                    }
                }
                if (self.fadeTimer > 0) {
                    self.fadeTimer -= Graphics2.frameDelta;
                    if (self.fadeTimer <= 0) {
                        self.fadeTimer = 0;
                        self.setState(2);
                        return;
                    }
                }
                if (self.fadeTimer == 0 && self.fadeAlpha == 255) {
                    self.fadeTimer = 1500;
                }
                break;
            }
            default:{
            }
        }
    }

    private void drawDialog() {
        // The lower box at originY + 180 is drawn every time; the text inside depends on the
        // state.
        ImageDrawer.drawPanel(this.originX + 35, this.originY + 180, 170, 80, BaseScreen.iconSheet, this.bgFrame, this.bgFrameAlt, 3, 4, 5, 6, 7, 8, 9, 10, 2, 0xAF000000, true);
        
        final JobChangeScreen self = this;
        if (self.state == 1) {
            // The caches are allocated on the first state-1 paint after onEnter sets them to null.
            if (this.jobNames == null) {
                final int length = this.jobIds.length;
                this.jobNames = new String[length];
                this.wrappedLines = new short[length][];
            }
            // Each candidate's name text (column 19) is looked up and wrapped only the first time
            // it is shown.
            if (this.jobNames[this.selectedIndex] == null) {
                this.jobNames[this.selectedIndex] = TextUtil.getText(this.jobTable[this.selectedIndex][19]);
                final short[] wrap;
                this.wrappedLines[this.selectedIndex] = new short[(wrap = GameContext.textRenderer.wrap(this.jobNames[this.selectedIndex], 170)).length];
                System.arraycopy(wrap, 0, this.wrappedLines[this.selectedIndex], 0, wrap.length);
            }
            GameContext.textRenderer.setStyle(0);
            GameContext.textRenderer.setAlign(1);
            GameContext.textRenderer.drawLines(Graphics2.font, this.jobNames[this.selectedIndex], this.wrappedLines[this.selectedIndex], this.originX + 35 + 85, this.originY + 180 + 40, 0, -1, 3);
            GameContext.textRenderer.setAlign(0);
        }
        else if (self.state == 2) {
            GameContext.textRenderer.setStyle(0);
            GameContext.textRenderer.drawText(Graphics2.font, "恭喜,转职成功!", this.originX + 35 + 85, this.originY + 180 + 40, 3);
        }
        if (self.state == 1) {
            if (this.titleWidth == -1) {
            	
                GameContext.textRenderer.setText(this.title);
                this.titleWidth = ScreenUtil.getTextWidth();
                
                final int textHeight = GameContext.textRenderer.getTextHeight();
                
                // The title box is twice the text height tall and wider than the title by the same
                // amount. With height 12 and width 96 it is 120 by 24, centred at originX + 120
                // with its top at originY + 48.
                if (this.dialogHeight == -1) {
                    this.dialogHeight = textHeight << 1;
                }
                
                if (this.dialogWidth == -1) {
                    this.dialogWidth = this.titleWidth + (textHeight << 1);
                }
                
                if (this.dialogX == -1) {
                    this.dialogX = this.originX + 120 - (this.dialogWidth >> 1);
                }
                
                if (this.dialogY == -1) {
                    this.dialogY = this.originY + 60 - textHeight;
                }
                
            }
            
            ImageDrawer.drawPanel(this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight, BaseScreen.iconSheet, this.bgFrame, this.bgFrameAlt, 3, 4, 5, 6, 7, 8, 9, 10, 2, 0xAF000000, true);
            GameContext.textRenderer.setStyle(6);
            GameContext.textRenderer.drawText(Graphics2.font, this.title, this.originX + 120, this.dialogY + (this.dialogHeight >> 1), 3);
            
        }
    }

    @Override
    public final boolean onEvent(final Message message) {
        switch (message.getType()) {
            case 2: {
                final int[] data;
                final int pressed = (data = message.getData())[1];
                // Only messages whose data[0] is 1 are handled; the key mask is in data[1].
                if (data[0] == 1) {
                    final JobChangeScreen self = this;
                    switch (self.state) {
                        case 2:
                            // After a successful change, only this mask closes the screen.
                            if ((pressed & 0x40000) != 0x0) {
                                self.onExit();
                                break;
                            }
                            break;
                        case 1: {
                            if ((pressed & 0x80000) != 0x0) {
                                self.onExit();
                                break;
                            }
                            if ((pressed & 0x408) != 0x0) {
                                // Adding jobIds.length keeps the value non-negative before the
                                // modulo. With 3 candidates, index 0 goes back to 2.
                                self.selectedIndex = (self.selectedIndex + self.jobIds.length - 1) % self.jobIds.length;
                                self.selectedJobId = self.jobTable[self.selectedIndex][20];
                                break;
                            }
                            if ((pressed & 0x1010) != 0x0) {
                                self.selectedIndex = (self.selectedIndex + self.jobIds.length + 1) % self.jobIds.length;
                                self.selectedJobId = self.jobTable[self.selectedIndex][20];
                                break;
                            }
                            // Confirm plays a sound and opens the dialog with the candidate's
                            // table key. This screen does not perform the change itself.
                            if ((pressed & 0x40820) != 0x0) {
                                GameContext.playSound(68, -1);
                                GameContext.confirmDialog.setOptions(0, self.jobIds[self.selectedIndex], 0);
                                GameContext.confirmDialog.show(new StringBuffer().append("转职").append(TextUtil.getText(self.selectedJobId)).append("?").toString());
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
        // Every message is reported as handled.
        return true;
    }
}
