// Stand-in for Forge 1.20.1's net.minecraftforge.fml.DistExecutor (host stand-in: only the members the mod calls).
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;

public class DistExecutor {
    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        // the integrated host always runs a client, and the server beside it
        if (dist == Dist.CLIENT) {
            toRun.get().run();
        }
    }

}
