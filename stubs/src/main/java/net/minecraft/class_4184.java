package net.minecraft;

/** Stand-in for Minecraft's camera: follows the focused entity's eyes and look. */
public class class_4184 {
    private float field_18718;
    private float field_18717;
    private class_243 pos = class_243.field_1353;

    /** Places the camera for this frame at the entity's eyes, looking where it looks. */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.pos = focusedEntity.method_5836(tickDelta);
        method_19325(focusedEntity.method_36454(), focusedEntity.method_36455());
    }

    protected void method_19325(float yaw, float pitch) {
        this.field_18718 = yaw;
        this.field_18717 = pitch;
    }

    public float standInYaw() {
        return field_18718;
    }

    public float standInPitch() {
        return field_18717;
    }

    public class_243 standInPos() {
        return pos;
    }
}
