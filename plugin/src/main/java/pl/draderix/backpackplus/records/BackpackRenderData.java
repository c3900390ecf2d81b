package pl.draderix.backpackplus.records;

import pl.draderix.backpackplus.database.BackpackDb;
import pl.draderix.backpackplus.settings.BackpackSettings;

/**
 * Wrapper class containing all necessary data to render a backpack.
 * @param backpack The backpack database object.
 * @param settings The settings for this backpack.
 * @param ownerName The name of the backpack owner.
 * @param lastPlayerName The name of the last player associated with the backpack.
 */
public record BackpackRenderData(
        BackpackDb backpack,
        BackpackSettings settings,
        String ownerName,
        String lastPlayerName
) {}
