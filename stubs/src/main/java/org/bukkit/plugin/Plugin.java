// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

/** An interface because the plug-in implements it through JavaPlugin. */
public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();
}
