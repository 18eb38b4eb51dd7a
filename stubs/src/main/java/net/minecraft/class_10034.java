package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's living entity render state. */
public class class_10034 extends class_10017 {
    /** Stand-in: the armour pieces worn, head first. */
    public final List<class_1799> standInArmor = new ArrayList<>();
}
