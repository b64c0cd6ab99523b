// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobType (host stand-in: only the members the mod calls).
package net.minecraft.world.entity;

public class MobType {
    /** the ordinary creature type */
    public static final MobType hostDefault = new MobType("default");
    /** undead */
    public static final MobType f_21641_ = new MobType("undead");

    private final String name;

    private MobType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
