package me.obrizo.dodgysans;

import java.util.Random;

public class Rand {

    private static long seed = System.nanoTime();
    private static Random random = new Random(seed);

    public static Random getRand(){
        return random;
    }

    /**
     * Generates a random number between min and max inclusively
     */
    public static int range(int min, int max){
        return getRand().nextInt((max - min) + 1) + min;
    }
    /**
     * Generates a random number from min (inclusive) up to max (exclusive)
     */
    public static float range(float min, float max){
        return (getRand().nextFloat() * (max-min)) + min;
    }

    /**
     * @return True with a chance of one in x
     */
    public static boolean oneIn(int x){
        return range(1, x) == 1;
    }

    public static long getSeed(){
        return seed;
    }
}
