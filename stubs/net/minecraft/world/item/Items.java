// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (host stand-in: only the constants the mod uses, plus the vanilla registration hook).
package net.minecraft.world.item;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /** air: the "no item" sentinel */
    public static final Item f_41852_ = item();
    public static final Item f_42616_ = item();
    public static final Item f_42451_ = item();
    public static final Item f_42749_ = item();
    public static final Item f_41963_ = item();
    public static final Item f_42000_ = item();
    public static final Item f_42768_ = item();
    public static final Item f_41960_ = item();
    public static final Item f_42406_ = item();
    public static final Item f_42580_ = item();
    public static final Item f_42447_ = item();
    public static final Item f_42416_ = item();
    public static final Item f_42740_ = item();
    public static final Item f_42717_ = item();
    public static final Item f_42129_ = item();
    public static final Item f_42412_ = item();
    public static final Item f_42737_ = item();

    private static boolean registered;

    private static Item item() {
        return new Item(new Item.Properties());
    }

    /**
     * Host: registers the vanilla constants under "minecraft:<id>" in ForgeRegistries ITEMS, MOB_EFFECTS and
     * ENTITY_TYPES. Runs once; later calls do nothing. Items other than air have no known plain id here,
     * so they are registered under their field name ("minecraft:f_42616_").
     */
    public static synchronized void hostRegisterVanilla() {
        if (registered) {
            return;
        }
        registered = true;
        ForgeRegistries.ITEMS.hostRegister(new ResourceLocation("minecraft", "air"), f_41852_);
        // vanilla items the mod names only by id string (Engineer's efficient output list)
        for (String id : new String[] {"stick", "torch", "ladder"}) {
            ForgeRegistries.ITEMS.hostRegister(new ResourceLocation("minecraft", id), item());
        }
        // a sword, for the hold verb (the mod asks held items for the swords tag)
        Item sword = new Item(new Item.Properties().hostDurability(250));
        sword.hostAddTag(net.minecraft.tags.ItemTags.f_271388_);
        ForgeRegistries.ITEMS.hostRegister(new ResourceLocation("minecraft", "iron_sword"), sword);
        for (Field field : Items.class.getDeclaredFields()) {
            if (field.getType() == Item.class && Modifier.isStatic(field.getModifiers()) && !field.getName().equals("f_41852_")) {
                try {
                    ForgeRegistries.ITEMS.hostRegister(new ResourceLocation("minecraft", field.getName()), (Item) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        MobEffects.hostEachVanilla((id, effect) -> ForgeRegistries.MOB_EFFECTS.hostRegister(new ResourceLocation("minecraft", id), effect));
        EntityType.hostEachVanilla((id, type) -> ForgeRegistries.ENTITY_TYPES.hostRegister(new ResourceLocation("minecraft", id), type));
    }
}
