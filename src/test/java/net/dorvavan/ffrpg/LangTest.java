/*
 * Collects every text key each class definition builds, including a .desc key per skill, and fails
 * listing the keys the English language lacks.
 */
package net.dorvavan.ffrpg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The English lang file answers every key the class definitions build, so the screen and chat show text. */
class LangTest {
    @Test
    void everyClassKeyHasEnglishText() {
        List<String> missing = new ArrayList<>();
        for (RPGClassDefinition def : RPGClasses.all()) {
            List<String> keys = new ArrayList<>(List.of(def.displayKey(), def.shortRoleKey(), def.loreKey(),
                    def.ultimateKey(), def.ultimateDescriptionKey()));
            keys.addAll(def.passiveKeys());
            for (String skill : def.skillKeys()) {
                keys.add(skill);
                keys.add(skill + ".desc");
            }
            for (String key : keys) {
                // A translatable component whose text equals its key found no entry in the loaded
                // language.
                if (Component.m_237115_(key).getString().equals(key)) {
                    missing.add(key);
                }
            }
        }
        assertEquals(List.of(), missing);
        // The class count is fixed at 16, so adding or removing a class must update this line.
        assertEquals(16, RPGClasses.all().size());
    }
}
