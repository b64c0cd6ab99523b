// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attributes (host stand-in: only the constants the mod uses).
package net.minecraft.world.entity.ai.attributes;

import java.util.List;

/**
 * The real attack damage and movement speed constants pass 2.0 and 0.7 where these pass 1.0 and
 * 0.1.
 */
public class Attributes {
    public static final Attribute f_22276_ = new Attribute("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute f_22278_ = new Attribute("generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute f_22279_ = new Attribute("generic.movement_speed", 0.1, 0.0, 1024.0);
    public static final Attribute f_22281_ = new Attribute("generic.attack_damage", 1.0, 0.0, 2048.0);
    public static final Attribute f_22283_ = new Attribute("generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final Attribute f_22284_ = new Attribute("generic.armor", 0.0, 0.0, 30.0);
    public static final Attribute f_22285_ = new Attribute("generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final Attribute f_22286_ = new Attribute("generic.luck", 0.0, -1024.0, 1024.0);

    /** Host: the attributes every living entity has. */
    public static List<Attribute> hostAll() {
        return List.of(f_22276_, f_22278_, f_22279_, f_22281_, f_22283_, f_22284_, f_22285_, f_22286_);
    }
}
