package net.minecraft;

/** Stand-in for one entry of Minecraft's server list: name, address and icon. */
public class class_642 {
    public String field_3752;
    public String standInAddress;
    private byte[] favicon;

    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.standInAddress = address;
    }

    public byte[] method_49306() {
        return favicon;
    }

    public void method_49305(byte[] favicon) {
        this.favicon = favicon;
    }

    /** Stand-in for the kind of server entry. */
    public enum class_8678 {
        /** Added to the list by the player. */
        field_45611
    }
}
