// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence (host stand-in: the mod only passes it around; Font makes them).
package net.minecraft.util;

public interface FormattedCharSequence {
}
