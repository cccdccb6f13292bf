package me.obrizo.dodgysans;

import android.graphics.Rect;

class GasterBlaster {
    public Rect coll;
    public float toX;
    public float toY;
    public float x;
    public float y;
    public float dir;
    public float toDir;
    public float size;

    public int timer = 0;

    public boolean visible = true;

    public GasterBlaster(float x, float y, float dir, float size, int screenX, int screenY, float glSize) {
        toX = x;
        toY = y;
        toDir = dir;
        this.x = toX > screenX / 2? screenX + 100 : -100;
        this.y = toY > screenY / 2? screenY + 100: -100;
        this.dir = 45 + dir;
        this.size = size;

        int wearX = (int)(x - 20 / 2 * size);
        int wearY = (int)y;
        int wearW = (int)(20 * size);
        int wearH = DrawTest.blasterBeamSize;

        switch ((int)dir){
            default: case 0: coll = new Rect(wearX, wearY, wearX + wearW, wearY + wearH); break;
            case 270: case -90: coll = new Rect(wearX + wearW/2, wearY - wearW/2, wearX + wearW/2 + wearH, wearY - wearW/2 + wearW); break;
            case 180: coll = new Rect(wearX, wearY - wearH, wearX + wearW, wearY); break;
            case 90: coll = new Rect(wearX - wearH, wearY - wearW/2, wearX, wearY - wearW/2 + wearW); break;
        }

    }

}
