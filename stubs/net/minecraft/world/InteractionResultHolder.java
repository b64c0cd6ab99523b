// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionResultHolder (host stand-in: only the members the mod calls).
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;

    public InteractionResultHolder(InteractionResult result) {
        this.result = result;
    }

    /** sidedSuccess: SUCCESS on the client, CONSUME on the server (the host's use verb keeps the held stack as it is). */
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) {
        return new InteractionResultHolder<>(clientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME);
    }

    public InteractionResult hostResult() {
        return result;
    }

}
