package net.minecraft;

/** Stand-in for Minecraft's item stack: an item, or empty. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1792) null);

    private final class_1792 item;
    private class_2561 customName;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    /** Stand-in: a stack renamed as a player would in an anvil. */
    public static class_1799 standInNamed(String name) {
        class_1799 stack = new class_1799(new class_1792(name.toLowerCase(java.util.Locale.ROOT).replace(' ', '_')));
        stack.customName = class_2561.method_43470(name);
        return stack;
    }

    public boolean method_7960() {
        return item == null;
    }

    public class_2561 method_7964() {
        if (item == null) return class_2561.method_43470("Air");
        return customName != null ? customName : item.standInName();
    }

    @Override
    public String toString() {
        return method_7964().getString();
    }
}
