// the mount points of a sprite (gun muzzles, exhausts, carried markers): offsets from its position
public final class Mount {

    // three shorts a point: x offset, y offset and the gap to a second point beside it
    public short[] points = new short[0];
    // the owner's transform: bit 2 mirrors the x offsets, bit 1 the y offsets
    public int facing;

    public final int offsetX(int i) {
        int x = value(i, 0);
        // For example, an offset of 5 reads as -5 when bit 2 is set. The gap turns with the x
        // offset.
        return (facing & 2) != 0 ? -x : x;
    }

    public final int offsetY(int i) {
        int y = value(i, 1);
        return (facing & 1) != 0 ? -y : y;
    }

    public final int gap(int i) {
        int gap = value(i, 2);
        return (facing & 2) != 0 ? -gap : gap;
    }

    // a point the sprite does not have is at its position
    private int value(int i, int field) {
        return i * 3 + field < points.length ? points[i * 3 + field] : 0;
    }
}
