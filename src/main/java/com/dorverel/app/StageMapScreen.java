/*
 * Shows a scrollable map of stage nodes read from a binary resource, drawn as labelled rounded
 * boxes joined by lines, with arrows marking directions where nodes lie off view. It also keeps a
 * list of unlocked (stage, level) pairs in a record store. The constructor loads the map for
 * currentStage, writes a default record if the store is empty, and reads the saved pairs back.
 * enter registers with MessageDispatcher and builds the shared arrow sprites, and exit undoes the
 * registration. accept stores key bits for scrollByKeys or switches between map 0 and the current
 * stage's map; draw and scrollByKeys both offset every node and link by scrollX and scrollY.
 */
package com.dorverel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import app.game.GameEngine;
import app.game.Sprite;
import app.game.Sprite2;
import app.game.TextRenderer;

/**
 * 关卡地图界面
 * 功能：显示关卡地图，支持滚动视图，关卡解锁机制
 */
public final class StageMapScreen extends SpriteActor {
    // 静态常量：存储名称
    private static final String STORAGE_NAME = "stageset";
    // 静态标志：是否正在显示地图
    public static boolean playing = false;

    // 关卡标签
    private String[] labels = null;
    // 关卡坐标X
    private short[] nodeX = null;
    // 关卡坐标Y
    private short[] nodeY = null;
    // 关卡宽度
    private short[] nodeW = null;
    // 关卡高度
    private short[] nodeH = null;
    // 关卡ID
    private byte[] stageIds = null;
    // 关卡等级
    private byte[] stageLevels = null;
    // 当前选中的关卡
    public byte selected = 0;
    // 关卡数量
    private byte nodeCount = 0;
    // 连接线数量
    private byte linkCount = 0;
    // 连接线坐标
    private short[][] links = null;
    // 滚动偏移X
    private short scrollX = 0;
    // 滚动偏移Y
    private short scrollY = 0;
    // 当前关卡
    public byte currentStage = 1;
    // 标题文本ID
    private short titleTextId = 0;
    // 提示文本ID
    private short hintTextId = 0;
    // 聚焦关卡索引
    private byte focusIndex = 0;
    // 视图锁定标志
    private boolean viewLocked = false;
    // 已解锁关卡列表
    private byte[] unlockedStages = {1, 1};

    // 静态精灵：箭头
    private static Sprite arrowTop = null;
    /**
     * The arrow sprites and their sheet are static, so the first enter call builds them and later
     * instances reuse them. draw only paints them after enter has set status 16, and by then they
     * exist.
     */
    private static Sprite arrowBottom = null;
    private static Sprite arrowLeft = null;
    private static Sprite arrowRight = null;
    private static Sprite2 arrowSheet = null;

    // 闪烁计数器
    private byte blinkCounter = 0;
    // 提示滚动
    private short hintScroll = 0;

    // 静态标志：按键按下
    public static boolean keyPressed = false;
    // 静态标志：按键状态
    private static int keyState = 0;
    // 静态标志：是否显示世界地图
    private static boolean worldView = false;

    /**
     * 构造函数
     * 初始化关卡地图界面和存储
     */
    public StageMapScreen() {
        this.setStatus(32, true);
        // 创建数据
        byte[] initialData = new byte[]{2};
        super.data = initialData;
        // 加载地图
        this.loadMap(this.currentStage);
        // 保存进度
        this.saveProgress(true);
        // saveProgress(true) above adds a record only when the store is empty. On first run it
        // writes the default {1,1}, which this block then reads straight back.
        try {
            // 打开记录存储
            RecordStore rs;
            // Record 1 holds a count byte followed by that many bytes of flat (stage, level)
            // pairs. It is read only when the store has exactly one record; in every other case
            // the default stays. Any exception prints a stack trace.
            if ((rs = RecordStore.openRecordStore(STORAGE_NAME, true)).getNumRecords() == 1) {
                byte[] record = rs.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                byte length = dataStream.readByte();
                this.unlockedStages = new byte[length];
                for (int index = 0; index < length; index++) {
                    this.unlockedStages[index] = dataStream.readByte();
                }
                byteStream.close();
                dataStream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 进入地图界面
     * 注册消息、设置提示图标、创建箭头精灵
     */
    public final void enter() {
        // Status 16 marks the screen as active. Both draw and exit return early until it is set
        // here.
        this.setStatus(16, true);
        MessageDispatcher.register(this);
        GameContext.getHintIds();
        // The hint icon choice depends on worldView, which is static, so it carries over from the
        // previous visit to this screen.
        if (worldView) {
            GameContext.setHintIconsFlag(8, 2, true);
        } else {
            GameContext.setHintIconsFlag(7, 2, true);
        }
        playing = true;
        keyPressed = true;
        // Clearing keyState means scrollByKeys moves nothing until accept stores a new key,
        // because 0 matches none of its masks.
        keyState = 0;
        hintScroll = 0;
        // Top and bottom arrows share x = width-20 at y 36 and 56, while left and right sit at
        // width-30 and width-10 at y 46. Together they form a cross around (width-20, 46); on a
        // 240-pixel screen that centre is (220, 46).
        if (arrowSheet == null) {
            int topX = GameEngine.getScreenWidth() - 20;
            int bottomX = GameEngine.getScreenWidth() - 20;
            int leftX = GameEngine.getScreenWidth() - 30;
            int rightX = GameEngine.getScreenWidth() - 10;
            arrowSheet = SpriteCache.getSprite(4);
            arrowTop = new Sprite(arrowSheet, topX, 36);
            arrowTop.setAnimation(6);
            arrowTop.setAnimation(0);
            arrowBottom = new Sprite(arrowSheet, bottomX, 56);
            arrowBottom.setAnimation(7);
            arrowBottom.setAnimation(0);
            arrowLeft = new Sprite(arrowSheet, leftX, 46);
            arrowLeft.setAnimation(11);
            arrowLeft.setAnimation(0);
            arrowRight = new Sprite(arrowSheet, rightX, 46);
            arrowRight.setAnimation(10);
            arrowRight.setAnimation(0);
        }
    }

    /**
     * 退出地图界面
     * 注销消息、恢复提示图标
     */
    public final void exit() {
        // Because of this guard, a second exit call finds status 16 already cleared and does
        // nothing, so the dispatcher is unregistered only once.
        if (!(this.hasStatus(16))) {
            return;
        }
        keyPressed = false;
        keyState = 0;
        blinkCounter = 0;
        hintScroll = 0;
        playing = false;
        this.setStatus(16, false);
        MessageDispatcher.unregister(this);
        GameContext.setHintIconsFlag(11, 12, true);
    }

    /**
     * 绘制地图界面
     * 绘制关卡节点、连接线、箭头等
     */
    protected final void draw() {
        // Nothing is drawn unless enter has run and exit has not.
        if (!(this.hasStatus(16))) {
            return;
        }
        GameEngine.setFillColor(-1358954496);
        GameEngine.fillTiled(GameEngine.currentGraphics, 0, 0, GameEngine.getScreenWidth(),
                GameEngine.getScreenHeight());
        if (worldView) {
            GameContext.uiFont.setColorIndex(3);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "游戏世界地图", GameEngine.getScreenWidth() >> 1, 6, 17);
            GameContext.uiFont.setColorIndex(3);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "左软键关闭世界地图", GameEngine.getScreenWidth() >> 1,
                    GameEngine.getScreenHeight() - 2, 33);
        } else {
            GameContext.uiFont.drawString(GameEngine.currentGraphics,
                    TextCache.getText(titleTextId), GameEngine.getScreenWidth() >> 1, 6, 17);
            // The hint string starts at x = width-10-hintScroll and moves 2 pixels left per frame.
            // Once hintScroll exceeds the widest line plus the screen width it restarts at 0. With
            // a 240-pixel screen and a 100-pixel line, it restarts after passing 340.
            GameContext.uiFont.drawString(GameEngine.currentGraphics,
                    TextCache.getText(hintTextId), GameEngine.getScreenWidth() - 10 - hintScroll,
                    GameEngine.getScreenHeight() - TextRenderer.getTotalHeight() - 8, 36);
            if (hintScroll > TextRenderer.getMaxLineWidth() + GameEngine.getScreenWidth()) {
                hintScroll = 0;
            } else {
                hintScroll += 2;
            }
            GameContext.uiFont.setColorIndex(3);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "左软键打开世界地图", GameEngine.getScreenWidth() >> 1,
                    GameEngine.getScreenHeight() - 2, 33);
        }
        GameEngine.setDrawColor(-1);
        // Two rules frame the map area. With text height 16 and screen height 320, they sit at y
        // 28 and 296. The clip then runs from y 31 with height 265, ending at the lower rule, so
        // nodes scrolled past the frame are cut off.
        int topLineY = TextRenderer.getTotalHeight() + 12;
        int bottomLineY = GameEngine.getScreenHeight() - TextRenderer.getTotalHeight() - 8;
        GameEngine.drawLine(0, topLineY, GameEngine.getScreenWidth(), topLineY);
        GameEngine.drawLine(0, bottomLineY, GameEngine.getScreenWidth(), bottomLineY);
        int clipWidth = GameEngine.getScreenWidth();
        int clipTop = TextRenderer.getTotalHeight() + 15;
        GameEngine.setClip(0, clipTop, clipWidth, GameEngine.getScreenHeight() - TextRenderer.getTotalHeight() - 8 - clipTop);
        // Links are drawn before nodes so the boxes paint over line ends. Each link is a pair of
        // points shifted by the current scroll.
        for (int index = 0; index < linkCount; index++) {
            GameEngine.setDrawColor(-1);
            GameEngine.drawLine(links[index][0] + scrollX, links[index][1] + scrollY,
                    links[index][2] + scrollX, links[index][3] + scrollY);
        }
        for (int index = 0; index < nodeCount; index++) {
            // In world view the highlighted node is the one whose stage id equals currentStage.
            // Every other node is coloured by whether its (stage, level) pair is unlocked.
            if (stageIds[index] == currentStage && worldView) {
                this.drawSelected(index, 0, 0);
                continue;
            }
            if (worldView) {
                if (this.isUnlocked(stageIds[index], stageLevels[index])) {
                    GameContext.uiFont.setColorIndex(2);
                } else {
                    GameContext.uiFont.setColorIndex(14);
                }

                GameContext.uiFont.drawString(GameEngine.currentGraphics, labels[index],
                        nodeX[index] + scrollX + 3, nodeY[index] + scrollY + 3, 20);
                GameEngine.setDrawColor(-1);
                GameEngine.currentGraphics.drawRoundRect(nodeX[index] + scrollX, nodeY[index] + scrollY, nodeW[index],
                        nodeH[index], 5, 5);

            } else if ((index == focusIndex) && viewLocked) {
                this.drawSelected(index, 0, 0);
            } else if ((index == selected)
                    && (!viewLocked)) {
                this.drawSelected(index, 0, 0);

            } else {
                // For a special-unlock node, colour index 1 is set only when canLevelUp is false;
                // otherwise this branch sets no colour.
                if (GameContext.isSpecialUnlock(currentStage, index)) {
                    if (!(GameContext.canLevelUp())) {
                        GameContext.uiFont.setColorIndex(1);
                    }

                } else if (this.isUnlocked(stageIds[index], stageLevels[index])) {
                    GameContext.uiFont.setColorIndex(2);

                } else {
                    GameContext.uiFont.setColorIndex(14);
                }

                GameContext.uiFont.drawString(GameEngine.currentGraphics, labels[index],
                        nodeX[index] + scrollX + 3, nodeY[index] + scrollY + 3, 20);
                GameEngine.setDrawColor(-1);
                GameEngine.currentGraphics.drawRoundRect(nodeX[index] + scrollX, nodeY[index] + scrollY, nodeW[index], nodeH[index], 5, 5);
            }
        }
        // The clip is restored to the full screen so that the arrows and any later drawing are not
        // limited to the map frame.
        GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        // 判断是否有关卡超出可视区域，决定显示哪些滚动箭头
        boolean showUp = false;
        boolean showDown = false;
        boolean showLeft = false;
        boolean showRight = false;
        int screenWidth = GameEngine.getScreenWidth();
        // Each node raises at most one flag, because the tests form an else-if chain checked in
        // the order down, up, right, left. A node that is both below and to the right raises only
        // the down arrow. The margins are fixed at 30 pixels above the bottom edge and 50 from the
        // top.
        for (int index = 0; index < nodeCount; index++) {
            if ((nodeY[index] + nodeH[index]) + scrollY > GameEngine.getScreenHeight() - 30) {
                showDown = true;
            } else if ((nodeY[index] + scrollY) < 50) {
                showUp = true;
            } else if ((nodeX[index] + nodeW[index]) + scrollX > screenWidth) {
                showRight = true;
            } else if ((nodeX[index] + scrollX) < 0) {
                showLeft = true;
            }
        }
        // Each arrow is updated only on frames where it is shown, so its animation pauses while
        // hidden.
        if (showUp) {
            arrowTop.update();
            arrowTop.paint();
        }

        if (showDown) {
            arrowBottom.update();
            arrowBottom.paint();
        }

        if (showLeft) {
            arrowLeft.update();
            arrowLeft.paint();
        }

        if (showRight) {
            arrowRight.update();
            arrowRight.paint();
        }

    }

    /**
     * Draws a node in colour index 3 with a blinking border. Callers pass only the index; the
     * position comes from the node arrays plus scroll.
     */
    private void drawSelected(int index, int posX, int posY) {
        GameContext.uiFont.setColorIndex(3);
        GameContext.uiFont.drawString(GameEngine.currentGraphics,
                labels[index], nodeX[index] + scrollX + 3,
                nodeY[index] + scrollY + 3, 20);
        // blinkCounter is shared by all highlighted nodes and advances once per call. At values 0,
        // 1 and 2 the border uses draw colour -1; at 3 and 4 it uses the other colour. After 4 the
        // counter wraps to 0, giving a five-call cycle.
        if (blinkCounter > 2) {
            GameEngine.setDrawColor(10494192);
        } else {
            GameEngine.setDrawColor(-1);
        }
        blinkCounter++;
        if (blinkCounter > 4) {
            blinkCounter = 0;
        }

        GameEngine.currentGraphics.drawRoundRect(nodeX[index] + scrollX,
                nodeY[index] + scrollY, nodeW[index], nodeH[index], 5, 5);
    }

    /**
     * 加载地图
     *
     * @param mapIndex 地图编号
     */
    public final void loadMap(int mapIndex) {
        // The resource name is built from the index, so mapIndex 0 opens "/damap_0.bin" and stage
        // 3 opens "/damap_3.bin".
        DataInputStream stream = new DataInputStream(GameEngine.getResourceStream(
                (new StringBuffer()).append("/damap_").append(mapIndex).append(".bin").toString()));

        // An IOException is swallowed without any reset. Arrays already reallocated from the count
        // may be only partly filled, and fields not yet reached keep their previous map's values.
        try {
            // Layout: a node count byte, then per node a UTF label, x, y, width and height as
            // shorts, then a stage id byte and a level byte.
            nodeCount = stream.readByte();
            labels = new String[nodeCount];
            nodeX = new short[nodeCount];
            nodeY = new short[nodeCount];
            nodeW = new short[nodeCount];
            nodeH = new short[nodeCount];
            stageIds = new byte[nodeCount];
            stageLevels = new byte[nodeCount];
            for (int index = 0; index < nodeCount; index++) {
                labels[index] = stream.readUTF();
                nodeX[index] = stream.readShort();
                nodeY[index] = stream.readShort();
                nodeW[index] = stream.readShort();
                nodeH[index] = stream.readShort();
                stageIds[index] = stream.readByte();
                stageLevels[index] = stream.readByte();
            }
            // Next comes a link count byte followed by four shorts per link: x1, y1, x2, y2 in map
            // coordinates.
            linkCount = stream.readByte();
            links = new short[linkCount][4];
            for (int index = 0; index < linkCount; index++) {
                for (int cellIndex = 0; cellIndex < 4; cellIndex++) {
                    links[index][cellIndex] = stream.readShort();
                }
                if (links[index][0] != links[index][2]) {
                    short startX = links[index][0];
                    short endX = links[index][2];
                    links[index][0] = startX;
                    links[index][2] = endX;
                }
            }
            // The trailer holds the view-lock flag, the focus node index and the title and hint
            // text ids for TextCache.
            viewLocked = stream.readBoolean();
            focusIndex = stream.readByte();
            titleTextId = stream.readShort();
            hintTextId = stream.readShort();
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * 居中视图
     */
    public final void centerView() {
        // In world view the current stage's node is placed with its top-left corner at
        // (width/2-35, height/2-10). This requires currentStage to appear among the loaded
        // stageIds.
        if (worldView) {
            int centerX = (GameEngine.getScreenWidth() >> 1) - 35;
            int centerY = (GameEngine.getScreenHeight() >> 1) - 10;
            byte stage = currentStage;
            int length = stageIds.length;
            // 查找当前关卡在世界地图中的节点
            int found = -1;
            // A linear search is used; if the map lists the stage more than once, the first match
            // wins.
            for (int index = 0; index < length; index++) {
                if (stageIds[index] == stage) {
                    found = index;
                    break;
                }
            }
            // Example: on a 240x320 screen the target is (85, 150), so a node at (300, 400) gives
            // scrollX -215 and scrollY -250.
            int offsetX = centerX - nodeX[found];
            int offsetY = centerY - nodeY[found];
            scrollX = (short) offsetX;
            scrollY = (short) offsetY;
            return;
        }
        // An unlocked view centres the selected node the same way, so selected must be a valid
        // node index for the loaded map.
        if (!viewLocked) {
            int centerX = (GameEngine.getScreenWidth() >> 1) - 35;
            int centerY = (GameEngine.getScreenHeight() >> 1) - 10;
            int offsetX = centerX - nodeX[selected];
            int offsetY = centerY - nodeY[selected];
            scrollX = (short) (offsetX);
            scrollY = (short) (offsetY);
            return;
        }
        // A locked view draws the map at its file coordinates with no offset.
        scrollY = scrollX = (short) 0;
    }

    /**
     * 处理消息
     *
     * @param message 消息
     * @return 始终为 true
     */
    public final boolean accept(MessageDispatcher message) {
        // Only type 2 messages are handled. args[0] selects the action and args[1] carries the key
        // bits.
        int[] args = message.getArgs();

        switch (message.getType()) {
            case 2:
                int keys = args[1];
                // Key bits are acted on only when args[0] is 1. Any other value just clears
                // keyPressed.
                if (args[0] == 1) {
                    // Bit 0x80000 leaves world view for the current stage's map, or closes the
                    // screen when world view is already off.
                    if ((keys & 0x80000) != 0) {
                        if (worldView) {
                            worldView = false;
                            GameContext.setHintIconsFlag(7, 2, true);
                            // worldView is cleared and the map reloaded before centerView runs,
                            // because centerView reads the new node arrays and picks its branch
                            // from worldView.
                            this.loadMap(currentStage);
                            this.centerView();
                        } else {
                            this.exit();
                        }
                        keyPressed = false;
                    } else if ((keys & 0x40000) != 0) {  // 左软键：切换世界地图
                        if (worldView) {
                            GameContext.setHintIconsFlag(7, 2, true);
                            worldView = false;
                            this.loadMap(currentStage);
                            this.centerView();
                        } else {
                            GameContext.setHintIconsFlag(8, 2, true);
                            // Map 0 is loaded and worldView set before centerView, which then
                            // searches map 0 for currentStage.
                            this.loadMap(0);
                            worldView = true;
                            this.centerView();
                        }
                        keyPressed = false;
                    } else {
                        // Any other key is stored whole, so scrollByKeys can test it against its
                        // masks on later calls.
                        keyState = keys;
                        keyPressed = true;
                    }

                } else {
                    keyPressed = false;
                }
                break;

            default:
                break;
        }
        // The result is true for every message type, handled or not.
        return true;
    }

    /**
     * 按键滚动
     */
    public final void scrollByKeys() {
        // Uses the same visibility test as draw's arrows, so scrolling is allowed only toward a
        // side where some node currently lies outside the view.
        boolean belowView = false;
        boolean aboveView = false;
        boolean rightOfView = false;
        boolean leftOfView = false;
        int screenWidth = GameEngine.getScreenWidth();
        for (int index = 0; index < nodeCount; index++) {
            if ((nodeY[index] + nodeH[index]) + scrollY > GameEngine.getScreenHeight() - 30) {
                belowView = true;
            } else if ((nodeY[index] + scrollY) < 50) {
                aboveView = true;
            } else if ((nodeX[index] + nodeW[index]) + scrollX > screenWidth) {
                rightOfView = true;
            } else if ((nodeX[index] + scrollX) < 0) {
                leftOfView = true;
            }
        }
        // Only the first matching mask acts, checked up, down, left, right, and each call moves 8
        // pixels. keyState is read whatever keyPressed holds. Example: a node whose top is at y 40
        // makes aboveView true, so scrollY rises by 8 to put it at 48, then to 56. After that it
        // no longer counts as above and scrolling stops.
        if ((keyState & 0x102) != 0) {   // 上
            if (aboveView) {
                scrollY += 8;
            }
        } else if ((keyState & 0x4004) != 0) {  // 下
            if (belowView) {
                scrollY -= 8;
            }
        } else if ((keyState & 0x408) != 0) {  // 左
            if (leftOfView) {
                scrollX += 8;
            }
        } else if ((keyState & 0x1010) != 0) {  // 右
            if (rightOfView) {
                scrollX -= 8;
            }
        }
    }

    /**
     * 解锁关卡
     *
     * @param stage 关卡编号
     * @param level 关卡等级
     */
    public final void unlockStage(int stage, int level) {
        // Duplicate pairs are ignored, so unlocking twice writes only once. Example: from {1,1},
        // unlockStage(2,3) gives {1,1,2,3} and saves it.
        boolean found = false;
        int length = unlockedStages.length;
        for (int index = 0; index < length; index += 2) {
            if (unlockedStages[index] == stage && unlockedStages[index + 1] == level) {
                found = true;
                break;
            }
        }
        if (!found) {
            // The array grows by two on each new pair, with the old pairs copied in order. Stage
            // and level are cast to byte, so values above 127 wrap negative.
            byte[] expanded = new byte[length + 2];
            for (int index = 0; index < length; index++) {
                expanded[index] = unlockedStages[index];
            }
            expanded[length] = (byte) stage;
            expanded[length + 1] = (byte) level;
            unlockedStages = expanded;
            // The whole list is rewritten to record 1 on each new unlock.
            this.saveProgress(false);
        }
    }

    /**
     * Scans the flat list two entries at a time, so the list is expected to have even length.
     */
    private boolean isUnlocked(int stage, int level) {
        int length = unlockedStages.length;
        boolean found = false;
        for (int index = 0; index < length; index += 2) {
            if (unlockedStages[index] == stage && unlockedStages[index + 1] == level) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * 重置存档
     */
    public final void resetSave() {
        // Restores the list to the single pair {1,1}, overwriting record 1 or adding it if the
        // store is empty.
        try {
            RecordStore store = RecordStore.openRecordStore(STORAGE_NAME, true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            unlockedStages = new byte[2];
            dataStream.writeByte(unlockedStages.length);
            for (int index = 0; index < unlockedStages.length; index++) {
                unlockedStages[index] = 1;
                dataStream.writeByte(unlockedStages[index]);
            }
            byte[] bytes = byteStream.toByteArray();
            if (store.getNumRecords() <= 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            dataStream.close();
            byteStream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存进度
     *
     * @param initialOnly 是否仅在没有存档时写入初始进度
     */
    private void saveProgress(boolean initialOnly) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORAGE_NAME, true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // With initialOnly, an existing record is never touched; a record is added only for an
            // empty store, which is how the constructor seeds it.
            if (initialOnly) {
                if (store.getNumRecords() == 0) {
                    // The count is written as one byte and read back as a signed byte, so the list
                    // round-trips only up to 127 bytes.
                    dataStream.writeByte(unlockedStages.length);
                    for (int index = 0; index < unlockedStages.length; index++) {
                        dataStream.writeByte(unlockedStages[index]);
                    }
                    byte[] bytes = byteStream.toByteArray();
                    store.addRecord(bytes, 0, bytes.length);
                }
            } else {
                dataStream.writeByte(unlockedStages.length);
                for (int index = 0; index < unlockedStages.length; index++) {
                    dataStream.writeByte(unlockedStages[index]);
                }
                byte[] bytes = byteStream.toByteArray();
                if (store.getNumRecords() <= 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            }
            dataStream.close();
            byteStream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
