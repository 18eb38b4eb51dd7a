package net.minecraft;

/**
 * Stand-in for Minecraft's items: the ones the mods name, each called by the material name the
 * recipe screen maps to it.
 */
public final class class_1802 {
    /**
     * Unlike Minecraft's items, none of these is registered or has a namespaced id; each is a
     * plain object known by its name.
     */
    public static final class_1792 field_8861 = new class_1792("wheat");
    public static final class_1792 field_8317 = new class_1792("wheat_seeds");
    public static final class_1792 field_8407 = new class_1792("paper");
    public static final class_1792 field_8276 = new class_1792("string");
    public static final class_1792 field_8602 = new class_1792("short_grass");
    public static final class_1792 field_8831 = new class_1792("dirt");
    public static final class_1792 field_8725 = new class_1792("redstone");
    public static final class_1792 field_8477 = new class_1792("diamond");
    public static final class_1792 field_8745 = new class_1792("leather");
    public static final class_1792 field_8614 = new class_1792("phantom_membrane");
    public static final class_1792 field_8153 = new class_1792("feather");
    public static final class_1792 field_8073 = new class_1792("rabbit_foot");
    public static final class_1792 field_8054 = new class_1792("gunpowder");
    public static final class_1792 field_8070 = new class_1792("ghast_tear");
    public static final class_1792 field_8790 = new class_1792("nether_wart");
    public static final class_1792 field_8434 = new class_1792("prismarine_crystals");
    public static final class_1792 field_27063 = new class_1792("amethyst_shard");
    public static final class_1792 field_8711 = new class_1792("fermented_spider_eye");
    public static final class_1792 field_8601 = new class_1792("glowstone_dust");
    public static final class_1792 field_8324 = new class_1792("bone_meal");
    public static final class_1792 field_8479 = new class_1792("sugar");
    public static final class_1792 field_8183 = new class_1792("blaze_powder");
    public static final class_1792 field_8815 = new class_1792("shulker_shell");
    public static final class_1792 field_8287 = new class_1792("experience_bottle");
    public static final class_1792 field_8466 = new class_1792("ender_chest");
    public static final class_1792 field_8247 = new class_1792("trapped_chest");
    public static final class_1792 field_8106 = new class_1792("chest");
    public static final class_1792 field_43194 = new class_1792("calibrated_sculk_sensor");
    public static final class_1792 field_28101 = new class_1792("sculk_sensor");
    public static final class_1792 field_22021 = new class_1792("netherite_scrap");
    public static final class_1792 field_8695 = new class_1792("gold_ingot");
    /**
     * Iron and lapis are not item ids in Minecraft, whose ingot and lapis items are iron_ingot and
     * lapis_lazuli.
     */
    public static final class_1792 field_8620 = new class_1792("iron");
    public static final class_1792 field_8511 = new class_1792("rotten_flesh");
    public static final class_1792 field_8428 = new class_1792("bowl");
    public static final class_1792 field_17516 = new class_1792("brown_mushroom");
    public static final class_1792 field_17517 = new class_1792("red_mushroom");
    public static final class_1792 field_8759 = new class_1792("lapis");
    public static final class_1792 field_8449 = new class_1792("eye_of_ender");
    public static final class_1792 field_8634 = new class_1792("ender_pearl");

    private class_1802() {
    }
}
