// Stand-in for the MythicMobs plug-in's API (not the real one): only the calls P_limpeza's MythicMobsHook makes.
package io.lumine.mythic.bukkit;

public class MythicBukkit {
    private static final MythicBukkit INSTANCE = new MythicBukkit();

    private final BukkitAPIHelper apiHelper = new BukkitAPIHelper();

    public static MythicBukkit inst() {
        return INSTANCE;
    }

    public BukkitAPIHelper getAPIHelper() {
        return apiHelper;
    }
}
