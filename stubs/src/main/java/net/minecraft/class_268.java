package net.minecraft;

/** Stand-in for Minecraft's scoreboard team. */
public class class_268 {
    private final String name;

    public class_268(String name) {
        this.name = name;
    }

    public String method_1197() {
        return name;
    }
}
