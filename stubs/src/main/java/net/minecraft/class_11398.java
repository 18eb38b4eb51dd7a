package net.minecraft;

/**
 * Stand-in for Minecraft's atmospheric fog modifier: the last the fog renderer asks, it applies
 * whenever the camera is in open air and leaves the fog data as it is.
 */
public class class_11398 extends class_11400 {
    @Override
    public boolean method_42593(class_5636 submersionType, class_1297 cameraEntity) {
        return submersionType == class_5636.NONE;
    }

    @Override
    public void method_42591(class_7285 data, class_4184 camera, class_638 clientWorld, float viewDistance, class_9779 renderTickCounter) {
    }
}
