// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType (host stand-in: only the members the mod calls).
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> VANILLA = new LinkedHashMap<>();

    /** Creates an entity of a type in a level. */
    @FunctionalInterface
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    // The three living mobs of the mastery trial (support ally, normal/filler mob, elite mob).
    // Their vanilla ids are not known here, so they are registered under their field names. The elite
    // is a big mob: the mod counts a kill as elite from 45 max health up.
    public static final EntityType<Mob> f_20492_ = vanilla("f_20492_", new EntityType<>(Mob::new, MobCategory.MISC, MobType.hostDefault, 1.4F, 2.7F));
    public static final EntityType<Mob> f_20501_ = vanilla("f_20501_", new EntityType<>(Mob::new, MobCategory.MONSTER, MobType.hostDefault, 0.6F, 1.95F));
    public static final EntityType<Mob> f_20518_ = vanilla("f_20518_", new EntityType<>(Mob::new, MobCategory.MONSTER, MobType.hostDefault, 1.95F, 2.2F).hostDefaults(100.0, 0.0));
    /** players (not created through the type) */
    public static final EntityType<Player> hostPlayer = vanilla("player", new EntityType<>(null, MobCategory.MISC, MobType.hostDefault, 0.6F, 1.8F));
    public static final EntityType<Arrow> hostArrow = vanilla("arrow", new EntityType<>(Arrow::new, MobCategory.MISC, MobType.hostDefault, 0.5F, 0.5F));
    public static final EntityType<ItemEntity> hostItem = vanilla("item", new EntityType<>(ItemEntity::new, MobCategory.MISC, MobType.hostDefault, 0.25F, 0.25F));
    // Mobs the spawn verb offers under their plain ids, with their default max health and armour
    // (the mod tells monsters, elites, bosses and the undead apart by category, max health and type).
    static {
        vanilla("zombie", new EntityType<>(Mob::new, MobCategory.MONSTER, MobType.f_21641_, 0.6F, 1.95F).hostDefaults(20.0, 2.0));
        vanilla("skeleton", new EntityType<>(Mob::new, MobCategory.MONSTER, MobType.f_21641_, 0.6F, 1.99F).hostDefaults(20.0, 0.0));
        vanilla("ravager", new EntityType<>(Mob::new, MobCategory.MONSTER, MobType.hostDefault, 1.95F, 2.2F).hostDefaults(100.0, 0.0));
        vanilla("wither", new EntityType<>(Mob::new, MobCategory.MONSTER, MobType.f_21641_, 0.9F, 3.5F).hostDefaults(300.0, 4.0));
        vanilla("pig", new EntityType<>(Mob::new, MobCategory.CREATURE, MobType.hostDefault, 0.9F, 0.9F).hostDefaults(10.0, 0.0));
    }

    private final Factory<T> factory;
    private final MobCategory category;
    private final MobType mobType;
    private final float width;
    private final float height;
    private double maxHealth = 20.0;
    private double armor;

    public EntityType(Factory<T> factory, MobCategory category, MobType mobType, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.mobType = mobType;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityType<T> type) {
        VANILLA.put(id, type);
        return type;
    }

    /** Host: each vanilla type with its plain id, for registration. */
    public static void hostEachVanilla(BiConsumer<String, EntityType<?>> sink) {
        VANILLA.forEach(sink);
    }

    /** Host: the default max health and armour of entities of this type. */
    public EntityType<T> hostDefaults(double maxHealth, double armor) {
        this.maxHealth = maxHealth;
        this.armor = armor;
        return this;
    }

    public double hostMaxHealth() {
        return maxHealth;
    }

    public double hostArmor() {
        return armor;
    }

    /** create: a new entity, not yet added to the level; null when this type cannot be created. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    public MobType hostMobType() {
        return mobType;
    }

    public float hostWidth() {
        return width;
    }

    public float hostHeight() {
        return height;
    }

    @Override
    public String toString() {
        Object key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return key == null ? "entity" : key.toString();
    }
}
