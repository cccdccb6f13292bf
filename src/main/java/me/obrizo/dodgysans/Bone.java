/*
 * Holds one bone's collision rectangle, its x and y movement amounts, and scored and visible
 * flags.
 */
package me.obrizo.dodgysans;

import android.graphics.Rect;

class Bone {

    boolean scored = false;
    int moveX = 0;
    int moveY = 0;
    public boolean visible = true;

    Rect coll;

    public Bone(Rect r, int m, int my){
        coll = r;
        this.moveX = m;
        this.moveY = my;
    }
}
