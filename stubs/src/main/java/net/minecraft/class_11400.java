package net.minecraft;

/** Stand-in for Minecraft's fog modifier: one source of fog the fog renderer asks each frame. */
public abstract class class_11400 {
    public abstract boolean method_42593(class_5636 submersionType, class_1297 cameraEntity);

    public abstract void method_42591(class_7285 data, class_4184 camera, class_638 clientWorld, float viewDistance, class_9779 renderTickCounter);

    public boolean method_71655() {
        return false;
    }

    public int method_71654(class_638 world, class_4184 camera, int viewDistance, float skyDarkness) {
        return 0;
    }
}
