package me.obrizo.dodgysans;

/**
 * A shard of the broken heart: its position and the distance it moves each tick.
 */
class HeartParticle {
    float x, y;
    float xm, ym;

    public HeartParticle(int x, int y, float xm, float ym) {
        this.x = x;
        this.y = y;
        this.xm = xm;
        this.ym = ym;
    }
}
