/*
 * Holds the server-side bounds for Corebound meltdown debt duration and clamps requested durations
 * into them.
 */
package net.dorvavan.ffrpg.common;

import net.minecraftforge.common.ForgeConfigSpec;

public final class FFRPGServerConfig {
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.IntValue CORE_MELTDOWN_MIN_SECONDS;
    private static final ForgeConfigSpec.IntValue CORE_MELTDOWN_MAX_SECONDS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("corebound");
        CORE_MELTDOWN_MIN_SECONDS = builder
                .comment("Minimum Corebound Meltdown Debt duration in seconds.")
                .defineInRange("meltdownDebtMinSeconds", 60, 10, 600);
        CORE_MELTDOWN_MAX_SECONDS = builder
                .comment("Maximum Corebound Meltdown Debt duration in seconds.")
                .defineInRange("meltdownDebtMaxSeconds", 120, 10, 600);
        builder.pop();

        SPEC = builder.build();
    }

    private FFRPGServerConfig() {
    }

    /**
     * Orders the two bounds before clamping, so a config with min 150 and max 90 still gives the
     * range 90 to 150; a request of 30 then returns 90 and 200 returns 150. The spec already
     * limits both settings to 10 to 600.
     */
    public static int coreMeltdownDebtSeconds(int requestedSeconds) {
        int min = Math.min(CORE_MELTDOWN_MIN_SECONDS.get(), CORE_MELTDOWN_MAX_SECONDS.get());
        int max = Math.max(CORE_MELTDOWN_MIN_SECONDS.get(), CORE_MELTDOWN_MAX_SECONDS.get());
        return Math.max(min, Math.min(max, requestedSeconds));
    }
}
