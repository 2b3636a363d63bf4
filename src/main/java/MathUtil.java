// fixed point maths
public final class MathUtil {

    // the sine of a, a full turn being 65536, scaled to 64
    public static int sin(int a) {
        // The mask folds any angle into one turn. For example, 16384 (a quarter) gives 64 and
        // 49152 gives -64.
        return (int) (Math.sin((a & 0xffff) * Math.PI / 32768) * 64);
    }
}
