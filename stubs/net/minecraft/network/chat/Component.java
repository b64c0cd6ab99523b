// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (host stand-in: only the members the mod calls).
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("", null, new Object[0]);
    }

    /** Mutable copy (same text, style and siblings). */
    MutableComponent m_6881_();

    /** Plain text: literal text, or the en_us translation (else the key) with its arguments, then the siblings. */
    String getString();
}
