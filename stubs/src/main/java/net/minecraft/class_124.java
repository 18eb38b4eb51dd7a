package net.minecraft;

/** Stand-in for Minecraft's text formatting codes used by the mods; a colour code knows its RGB. */
public enum class_124 {
    field_1054(0xFFFF55),
    field_1060(0x55FF55),
    field_1061(0xFF5555),
    field_1067(null),
    field_1068(0xFFFFFF),
    field_1075(0x55FFFF),
    field_1077(0x00AA00),
    field_1080(0xAAAAAA);

    private final Integer color;

    class_124(Integer color) {
        this.color = color;
    }

    /** Stand-in: the RGB of a colour code, null for a format code such as bold. */
    public Integer standInColor() {
        return color;
    }
}
