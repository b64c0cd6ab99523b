// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (host stand-in: only the members the mod calls, plus host hooks).
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final int key;
    private final String category;
    private int clicks;
    private boolean down;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    /** Pops one queued press; false once the queue is empty. */
    public boolean m_90859_() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    public boolean m_90857_() {
        return down;
    }

    /** Label of the bound key: the character for printable keys. */
    public Component m_90863_() {
        return Component.m_237113_(key > 32 && key < 127 ? String.valueOf((char) key) : "key " + key);
    }

    /** Queues one press (as a key-down would). */
    public void hostClick() {
        clicks++;
    }

    public void hostSetDown(boolean down) {
        this.down = down;
    }

    public String hostName() {
        return name;
    }

    public String hostCategory() {
        return category;
    }

    /** The mapping created with this name (e.g. "key.ffrpg.open_menu"), or null. */
    public static KeyMapping hostByName(String name) {
        return ALL.get(name);
    }
}
