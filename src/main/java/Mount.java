// the mount points of a sprite (gun muzzles, exhausts, carried markers): offsets from its position
public final class Mount {

    public short[] points = new short[0];

    public final int offsetX(int i) {
        return 0;
    }

    public final int offsetY(int i) {
        return 0;
    }

    public final int gap(int i) {
        return 0;
    }
}
