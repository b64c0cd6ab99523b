// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource (host stand-in: only the members the mod calls).
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    /** Damage-type paths in each tag the mod checks. */
    private static final Map<TagKey<DamageType>, Set<String>> TAGS = Map.of(
            DamageTypeTags.f_268524_, Set.of("arrow", "trident", "mob_projectile", "fireball", "unattributed_fireball", "wither_skull", "thrown"),
            DamageTypeTags.f_268415_, Set.of("explosion", "player_explosion", "fireworks", "bad_respawn_point"));

    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    /** directEntity is the hitter (e.g. the arrow), causingEntity the one responsible (e.g. its shooter); either may be null. */
    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    /** Message id: the type's path in camelCase ("player_attack" gives "player", "mob_attack" gives "mob"). */
    public String m_19385_() {
        String path = type.m_135782_().m_135815_();
        if (path.equals("player_attack")) return "player";
        if (path.equals("mob_attack")) return "mob";
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : path.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        Set<String> members = TAGS.get(tag);
        return members != null && type.m_135782_().m_135827_().equals("minecraft") && members.contains(type.m_135782_().m_135815_());
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    @Override
    public String toString() {
        return "DamageSource(" + m_19385_() + ")";
    }
}
