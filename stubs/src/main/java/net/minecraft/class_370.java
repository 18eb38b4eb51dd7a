package net.minecraft;

/** Stand-in for Minecraft's system toast. */
public class class_370 {
    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        manager.standInShow(title, description);
    }

    /** Stand-in for the kinds of system toast. */
    public static final class class_9037 {
        public static final class_9037 field_47588 = new class_9037();
    }
}
