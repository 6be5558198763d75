/**
 * Mood effects of the character board: Animator.update names one on each tick once its cooldown
 * has run out, 2 while the character is sad, 5 while it idles and 3 otherwise. This version of the
 * game defines no sound, vibration or picture for any effect id, so there is nothing to start.
 */
public final class Effects {

    public static void trigger(int effectId) {
    }
}
