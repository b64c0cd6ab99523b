// Stand-in for Forge 1.20.1's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    public ParallelDispatchEvent() {
    }

    /** Runs the work on the calling (main) thread right away: this host dispatches on one thread. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
