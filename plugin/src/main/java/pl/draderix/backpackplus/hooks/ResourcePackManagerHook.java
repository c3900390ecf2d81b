package pl.draderix.backpackplus.hooks;

import org.bukkit.Bukkit;

/**
 * Link to the ResourcePackManager plugin. While it is enabled it sends the resource pack, so the
 * bundled pack provider stays off.
 */
public final class ResourcePackManagerHook {

    private ResourcePackManagerHook() {}

    public static boolean checkIfEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("ResourcePackManager");
    }
}
