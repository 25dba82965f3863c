/*
 * Builds the level's tile layers from config and keeps a per-tile flag grid used for movement
 * blocking. load reads the layer count, tile size and origin, loads each layer's three data files
 * into Sprite2, converts the last layer's tile ids into flags, releases that layer, then ORs bit 4
 * into tiles covered by actors of type 3 or 4. isBlocked tests a point and four corners of a
 * tile-sized box against a caller-supplied bit mask. mapNames must be set before load, since every
 * loaded layer reads three files named from it.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;
import java.util.Hashtable;

final class TileMap {

    // 地图管理器。
    // 它负责从配置解析地图数据、加载各层瓦片地图资源、以及提供碰撞检测

    // =========================================================
    // 字段
    // =========================================================

    // 瓦片尺寸
    static int tileSize;
    // 碰撞标志数组
    private static byte[][] tiles;
    // 地图层数
    static int rowCount;
    // 地图原点 X
    static int originX;
    // 地图原点 Y
    static int originY;
    // 各层数据文件名后缀
    static String[] mapNames;

    // 将层的瓦片 ID 转换为标志位（1→0, 2→8, 3→2, 255→1, 其他→0）
    private static void resolveTiles(int layerIdx) {
        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[x].length; y++) {
                // Masking with 0xFF reads the tile id as 0 to 255, so 255 is matched rather than
                // -1.
                int tileId = Sprite2.getTile(layerIdx, x, y) & 0xFF;
                int bitMask = 0;
                switch (tileId) {
                    case 1:
                        bitMask = 0;
                        break;
                    case 2:
                        bitMask = 8;
                        break;
                    case 3:
                        bitMask = 2;
                        break;
                    case 255:
                        bitMask = 1; // 标记为碰撞
                        break;
                    default:
                        bitMask = 0;
                        break;
                }
                tiles[x][y] = (byte) bitMask;
            }
        }
    }

    // 标记类型 3 和 4 的场景对象所占区域
    private static void markActors() {
        // Saves nextObj before handling obj, walking the list that starts at
        // StageController.getHead(0) until null.
        GameObject obj = StageController.getHead(0);
        GameObject next = null; // 下一个对象
        while (obj != null) {
            next = obj.nextObj;
            if (obj.type == 3) {
                markArea(obj, 0, 4, false);
            }
            if (obj.type == 4) {
                markArea(obj, 0, 4, false);
            }
            obj = next;
        }
    }

    // 从配置加载地图各层并建立碰撞数组
    public static void load(Hashtable config) {
        // 解析地图信息：层数、瓦片尺寸、原点坐标
        int[] mapInfo = ConfigReader.splitToInts((String) config.get("LC"), 0, ",", 6);
        // In LC, index 0 is the layer count, index 1 the tile size used for both width and height,
        // and indices 4 and 5 the origin.
        tileSize = mapInfo[1];
        rowCount = mapInfo[0];
        originX = mapInfo[4];
        originY = mapInfo[5];
        Sprite2.initMap(originX, originY, tileSize, tileSize);
        // 最后一层用作碰撞层，不加载精灵
        int topLayerIdx = rowCount - 1;
        int groundLayerIdx = rowCount - 2;
        // 遍历每个 layer，从配置解析每层的场景精灵 ID
        for (int i = 0; i < rowCount; i++) {
            String[] layerInfo = ConfigReader.split((String) config.get("LL" + i), 0, ",");
            Sprite row = null;
            if (groundLayerIdx == i) {
                // 跳过倒数第二层
                continue;
            }
            if (topLayerIdx != i) {
                // 解析场景精灵 ID → 加载场景精灵
                    int spriteId = Integer.parseInt(layerInfo[0]);
                    SpriteManager.ensureSprite(spriteId);
                    row = SpriteManager.getSprite(spriteId);
                    CutsceneManager.markActive(spriteId);
            }
            new StringBuffer().append("ll[LL_MAP_NAME]:").append(layerInfo[2]);
            String folderName = layerInfo[2].toString();
            // layerInfo[2] is the folder prefix; the three files are passed to loadLayer in the
            // order mapNames[1], mapNames[0], mapNames[2].
            byte[] mapData = SpriteManager.readFileBytes(folderName + mapNames[2]);
            byte[] terrainData = SpriteManager.readFileBytes(folderName + mapNames[1]);
            byte[] skyData = SpriteManager.readFileBytes(folderName + mapNames[0]);
            Sprite2.loadLayer(i, terrainData, skyData, mapData, row, 0, 16, 0, 0);
        }
        // 以第 0 层的尺寸创建碰撞数组
        int baseLayerIdx = 0;
        int collX = Sprite2.getLayerWidth(baseLayerIdx);
        int collY = Sprite2.getLayerHeight(baseLayerIdx);

        tiles = (byte[][]) null;
        tiles = new byte[collX][collY];
        // 遍历该层所有瓦片，生成碰撞标志位
        resolveTiles(topLayerIdx);
        Sprite2.releaseLayer(topLayerIdx);
        markActors();
    }

    static boolean isBlocked(int x, int y, int mask) {
        // Blocked if the centre tile or any corner of a tileSize box around the point has a mask
        // bit. With tileSize 16 at (33, 40), the left edge is 25 and falls in tile column 1 while
        // the centre is in column 2, so both columns are tested.
        if (!hasFlag(x/tileSize, y/tileSize, mask)) {
            if (!hasFlag((x -tileSize/2)/tileSize, (y + (tileSize/2 - 1))/tileSize, mask)) {
                if (!hasFlag((x+(tileSize/2-1))/tileSize, (y+(tileSize/2-1))/tileSize, mask)) {
                    if (!hasFlag((x-tileSize/2)/tileSize, (y-tileSize/2)/tileSize, mask)) {
                        if (!hasFlag((x+(tileSize/2-1))/tileSize, (y-tileSize/2)/tileSize, mask)) {
                            return false;
                        }
                        return true;
                    }
                    return true;
                }
                return true;
            }
            return true;
        }
        return true;
    }

    private static boolean hasFlag(int tileX, int tileY, int mask) {
        // 越界视为无标志
        if (tiles == null || tileX >= tiles.length || tileX < 0 || tileY >= tiles[tileX].length || tileY < 0) {
            return false;
        }

        if ((tiles[tileX][tileY] & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void markArea(GameObject obj, int tileFlag, int margin, boolean isPlayer) {
        if (obj == null || obj.hitBox == null) {
            return;
        }
        if (tiles == null) {
            return;
        }
        if (obj.hitBox[2] == 0 || obj.hitBox[3] == 0) {
            return; // 面积为零则不标记
        }
        // Positions pass through roundDiv256 before the hit box offset is added. With tileSize 16,
        // hitBox {-8, -16, 16, 16} and a rounded position of (40, 40), tiles x 2..3 and y 1..2 are
        // marked.
        int startTileX = (obj.hitBox[0] + GameCanvas.roundDiv256(obj.posX)) / tileSize;
        int startTileY = (obj.hitBox[1] + GameCanvas.roundDiv256(obj.posY)) / tileSize;
        int endTileX = (obj.hitBox[0] + GameCanvas.roundDiv256(obj.posX) + obj.hitBox[2]) / tileSize;
        int endTileY = (obj.hitBox[1] + GameCanvas.roundDiv256(obj.posY) + obj.hitBox[3]) / tileSize;
        int tilesW = -startTileX + endTileX + 1;
        int tilesH = -startTileY + endTileY + 1;
        if (tilesW <= 0) {
            tilesW = 1;
        }
        if (tilesH <= 0) {
            tilesH = 1;
        }
        for (int x = 0; x < tilesW; x++) {
            for (int y = 0; y < tilesH; y++) {
                if (startTileX + x >= 0 && startTileY + y >= 0 && startTileX + x < tiles.length
                        && startTileY + y < tiles[startTileX + x].length) {
                    // The OR keeps the flags set by resolveTiles and adds bit 4; tiles outside the
                    // grid are skipped.
                    tiles[startTileX + x][startTileY + y] |= 4;
                }
            }
        }

    }
}
