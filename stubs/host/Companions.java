// Console host (stand-in for Forge's mod loader, for the companion mods the ffrpg code names): loads stubs/companions.txt and the doomedmatu stand-in.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

/** Registers the companions' plain items and entity types and returns their mod ids. */
final class Companions {
    private Companions() {
    }

    static Set<String> load() {
        Set<String> mods = new LinkedHashSet<>();
        int items = 0;
        int entities = 0;
        try (InputStream in = Companions.class.getResourceAsStream("/companions.txt")) {
            if (in == null) {
                throw new IllegalStateException("companions.txt is not on the classpath");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 2 || f[0].startsWith("#")) {
                    continue;
                }
                // A mod line only adds the id to the loaded set; none of that mod's own code is
                // constructed or run.
                if (f[0].equals("mod")) {
                    mods.add(f[1]);
                    continue;
                }
                ResourceLocation id = new ResourceLocation(f[1]);
                mods.add(id.m_135827_());
                switch (f[0]) {
                    // Each item is a plain Item with default properties, and each entity type a
                    // bare Shot or Creature of fixed size, so a companion's own items and entities
                    // act as blank ones here.
                    case "item" -> ForgeRegistries.ITEMS.hostRegister(id, new Item(new Item.Properties()));
                    case "projectile" -> ForgeRegistries.ENTITY_TYPES.hostRegister(id, new EntityType<>(Shot::new, MobCategory.MISC, MobType.hostDefault, 0.25F, 0.25F));
                    case "mob" -> ForgeRegistries.ENTITY_TYPES.hostRegister(id, new EntityType<>(Creature::new, MobCategory.MONSTER, MobType.hostDefault, 0.6F, 1.95F));
                    default -> throw new IllegalStateException("companions.txt: unknown kind " + f[0]);
                }
                if (f[0].equals("item")) {
                    items++;
                } else {
                    entities++;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read companions.txt", e);
        }
        MinecraftForge.EVENT_BUS.register(GrowthSpurtScheduler.class);
        Host.print("[companions] " + String.join(", ", mods) + ": " + items + " items, " + entities + " entity types");
        return mods;
    }

    /** A companion's plain projectile. */
    static final class Shot extends Projectile {
        Shot(EntityType<? extends Projectile> type, Level level) {
            super(type, level);
        }
    }

    /** A companion's plain living mob. */
    static final class Creature extends Mob {
        Creature(EntityType<? extends Mob> type, Level level) {
            super(type, level);
        }
    }
}
