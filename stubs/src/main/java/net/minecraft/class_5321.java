package net.minecraft;

/** Stand-in for Minecraft's registry key: the id of a world. */
public record class_5321(class_2960 standInId) {
    public class_2960 method_29177() {
        return standInId;
    }
}
