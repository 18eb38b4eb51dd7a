package net.minecraft;

/** Stand-in for Minecraft's skin textures: body, cape and elytra textures, model, and whether signed. */
public record class_8685(class_12079.class_10726 standInBody, class_12079.class_10726 comp_1627,
        class_12079.class_10726 comp_1628, class_7920 comp_1629, boolean comp_1630) {
    public static class_8685 method_74884(class_12079.class_10726 body, class_12079.class_10726 cape,
            class_12079.class_10726 elytra, class_7920 model) {
        return new class_8685(body, cape, elytra, model, true);
    }
}
