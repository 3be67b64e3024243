/*
 * Mutable record of tile, layer, part coordinate, tint and offset values plus a sprite image,
 * without behaviour.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import com.engine.SpriteImage;

final class GameData {
	int tileCount;
    SpriteImage image;
    int width;
    int height;
    int layerCount;
    short[] tiles;
    short[][] partIds;
    short[][] partXs;
    short[][] partYs;
    int tintB;
    int offsetY;
    short[] xs;
    short[] ys;
    int tintR;
    int tintG;
}
