// Stand-in for the doomedmatu companion mod's net.dorvavan.doomedmatu.capability.DoomedData (the per-player Doomed condition; members ffrpg reaches by reflection, plus the stand-in's own state).
package net.dorvavan.doomedmatu.capability;

public class DoomedData {
    boolean active;
    boolean entered;
    boolean ritualOpen;
    boolean corebound;
    long progressTicks;

    /** The player carries the Doomed condition (the ritual was accepted). */
    public boolean isActive() {
        return active;
    }

    /** The player has been through the ritual's first entry once. */
    public boolean hasEntered() {
        return entered;
    }

    public boolean isCorebound() {
        return corebound;
    }

    public long getProgressTicks() {
        return progressTicks;
    }

    public boolean isRitualOpen() {
        return ritualOpen;
    }

    public void setRitualOpen(boolean open) {
        ritualOpen = open;
    }

    /** Accepting the ritual: the condition starts. */
    public void accept() {
        ritualOpen = false;
        active = true;
        entered = true;
    }

    public void setProgressTicks(long ticks) {
        progressTicks = ticks;
    }

    public void setCorebound(boolean value) {
        corebound = value;
    }

    /** Purges everything; true when there was anything to purge. */
    boolean clear() {
        boolean had = active || entered || corebound || progressTicks > 0;
        active = false;
        entered = false;
        ritualOpen = false;
        corebound = false;
        progressTicks = 0L;
        return had;
    }
}
