// Stand-in for Minecraft 1.20.1's net.minecraft.ChatFormatting (host stand-in: only the constant the mod uses).
package net.minecraft;

public enum ChatFormatting {
    BOLD
}
