/*
 * Stores a blaster's target position, angle and size, starts it just off screen on the side of its
 * target, and builds the beam's collision rectangle from the target angle.
 */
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
        // Example: with screenX 1080, a target x of 700 starts at 1180 and a target x of 300
        // starts at -100.
        this.x = toX > screenX / 2? screenX + 100 : -100;
        this.y = toY > screenY / 2? screenY + 100: -100;
        this.dir = 45 + dir;
        this.size = size;

        int beamX = (int)(x - 20 / 2 * size);
        int beamY = (int)y;
        int beamW = (int)(20 * size);
        int beamH = DrawTest.blasterBeamSize;

        // The angle is truncated to an int; only 0, 90, 180, 270 and -90 get their own rectangle,
        // and any other angle uses the 0 case.
        switch ((int)dir){
            default: case 0: coll = new Rect(beamX, beamY, beamX + beamW, beamY + beamH); break;
            case 270: case -90: coll = new Rect(beamX + beamW/2, beamY - beamW/2, beamX + beamW/2 + beamH, beamY - beamW/2 + beamW); break;
            case 180: coll = new Rect(beamX, beamY - beamH, beamX + beamW, beamY); break;
            case 90: coll = new Rect(beamX - beamH, beamY - beamW/2, beamX, beamY - beamW/2 + beamW); break;
        }

    }

}
