// Stand-in for the doomedmatu companion mod's net.dorvavan.doomedmatu.client.ClientDoomedData (the client's copy of the Doomed state, read by ffrpg's class screen by reflection).
package net.dorvavan.doomedmatu.client;

public final class ClientDoomedData {
    private static long progressTicks;
    private static boolean corebound;
    private static int transformStage;

    private ClientDoomedData() {
    }

    public static long getProgressTicks() {
        return progressTicks;
    }

    public static boolean isCorebound() {
        return corebound;
    }

    public static int getTransformStage() {
        return transformStage;
    }

    public static void set(long progress, boolean isCorebound, int stage) {
        progressTicks = progress;
        corebound = isCorebound;
        transformStage = stage;
    }
}
