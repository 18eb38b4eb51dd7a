package net.minecraft;

/** Stand-in for Minecraft's item: known by its name. */
public class class_1792 {
    private final String name;

    public class_1792(String name) {
        this.name = name;
    }

    /** The name a player reads: "gold_ingot" reads "Gold Ingot". */
    public class_2561 standInName() {
        StringBuilder shown = new StringBuilder();
        for (String word : name.split("_")) {
            if (word.isEmpty()) continue;
            if (!shown.isEmpty()) shown.append(' ');
            shown.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_43470(shown.toString());
    }

    @Override
    public String toString() {
        return name;
    }
}
