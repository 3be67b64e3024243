package com.dalrevan.FairyTaleGEM_Lite;

import com.engine.SpriteImage;

/**
 * A plain holder of fields. No code here sets or checks their values.
 */
final class GameData {
	int frame;
    SpriteImage renderer;
    int width;
    int height;
    int tileCount;
    short[] tiles;
    short[][] layerA;
    short[][] layerB;
    short[][] layerC;
    int offsetX;
    int offsetY;
    short[] xs;
    short[] ys;
    int scrollX;
    int scrollY;
}
