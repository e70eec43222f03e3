package ralrarex.android.anim;

/**
 * Tweening from one value to another over a duration. elapsed is clamped to 0..duration. ease 0
 * is linear; a negative ease starts slow (eases in), a positive one ends slow (eases out); 90
 * and -90 are full quadratic curves, smaller values blend towards linear.
 */
public final class Easing {

    private Easing() {
    }

    public static int interpolate(int from, int to, int duration, int elapsed, int ease) {
        return Math.round(interpolateFloat(from, to, duration, elapsed, ease));
    }

    public static float interpolateFloat(float from, float to, int duration, int elapsed, float ease) {
        float t = duration <= 0 ? 1F : Math.max(0, Math.min(duration, elapsed)) / (float)duration;
        float k = Math.max(-90F, Math.min(90F, ease)) / 90F;
        if (k < 0)
            t = t * (1 + k) - t * t * k;
        else if (k > 0)
            t = t * (1 - k) + (1 - (1 - t) * (1 - t)) * k;
        return from + (to - from) * t;
    }
}
