package enums;

/** Flash modes: off 0, auto 1, always 2, torch 3. */
public final class FlashModes {

    private FlashModes() {
    }

    /** The switch index of a flash mode; -1, which matches no case, for any other value. */
    public static int index(int flashMode) {
        return flashMode >= 0 && flashMode <= 3 ? flashMode : -1;
    }
}
