/*
 * Describes how a GUI item is drawn: a custom model or material, an optional skull texture, a
 * glass button colour and glow, a display name and tooltip hiding. loadFromConfiguration reads a
 * config section and falls back to defaults for missing or invalid values. For missing skull and
 * hide-tooltip keys it also writes defaults, with comments, into the section and counts each one
 * through configValues.addMissingField. saveDefault writes a record back in the same layout the
 * loader reads.
 */
package pl.draderix.backpackplus.settings;

import java.util.Collections;
import java.util.List;

import me.draderix.api.config.ConfigValues;
import me.draderix.api.gui.basic.GlassColors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

import pl.draderix.backpackplus.BackpackPlus;

public record CustomItemData(
        boolean isCustomModel,
        Material material,
        int customModelId,
        boolean isSkull,
        String skullHash,
        GlassColors glassColor,
        boolean glow,
        String displayName,
        boolean hideTooltip) {

    public static CustomItemData loadFromConfiguration(ConfigurationSection section, ConfigValues configValues) {
        // A null section yields a null record rather than defaults, so callers must handle null.
        if (section == null) return null;

        final BackpackPlus plugin = BackpackPlus.getInstance();

        final ConfigurationSection customModel = section.getConfigurationSection("custom-model");
        // Without custom-model the whole item is dropped, not just the model settings.
        if (customModel == null) {
            plugin.getLogger().warning("Missing section 'custom-model' for Gui." + section.getName() + "!");
            return null;
        }

        boolean isCustomModel = customModel.getBoolean("use", false);
        if (!customModel.isSet("use")) {
            plugin.getBackpackLogger().warning("Missing 'use' field for " + section.getName() + ".custom-model!");
        }

        // MAP is used when the material is missing or unrecognised; matchMaterial ignores case and
        // accepts names such as "minecraft:stone".
        Material material = Material.MAP;
        String materialName = customModel.getString("material");
        if (materialName == null) {
            plugin.getBackpackLogger().warning("Missing 'material' field for " + section.getName() + ".custom-model!");
        } else {
            Material parsed = Material.matchMaterial(materialName);
            if (parsed != null) {
                material = parsed;
            } else {
                plugin.getLogger().warning("Invalid material '" + materialName + "' in Gui." + section.getName());
            }
        }

        // The -1 default marks a missing id, and this check only logs it; nothing is written back.
        int customModelId = customModel.getInt("custom-model-id", -1);
        if (!customModel.isSet("custom-model-id")) {
            plugin.getBackpackLogger().warning("Missing 'custom-model-id' field for " + section.getName() + ".custom-model!");
        }
        // Any id of zero or below turns the custom model off: use true with no id gives -1, so
        // isCustomModel becomes false.
        if (customModelId <= 0) {
            isCustomModel = false;
        }

        // The section is created here, so the getConfigurationSection call below always finds it.
        if (!section.isConfigurationSection("skull")) {
            section.createSection("skull");
            configValues.addMissingField();
        }

        ConfigurationSection skullSection = section.getConfigurationSection("skull");

        // Each default written here and below gets a comment and raises the missing-field count,
        // so the caller can tell the section changed.
        if (!skullSection.isSet("is-skull")) {
            skullSection.set("is-skull", false);
            skullSection.setComments("is-skull", Collections.singletonList("Whether this item should use a custom skull"));
            configValues.addMissingField();
        }

        if (!skullSection.isSet("skull-hash")) {
            skullSection.set("skull-hash", "");
            skullSection.setComments("skull-hash", Collections.singletonList("Base64 skull texture hash"));
            configValues.addMissingField();
        }

        boolean isSkull = skullSection.getBoolean("is-skull", false);
        String skullHash = skullSection.getString("skull-hash", "");

        // The button section is optional and never written back; without it the button is Black
        // with no glow.
        GlassColors glassColor = GlassColors.Black;
        boolean glow = false;

        final ConfigurationSection buttonSection = section.getConfigurationSection("button");
        if (buttonSection != null) {
            String colorName = buttonSection.getString("color");
            if (colorName != null && !colorName.isBlank()) {
                try {
                    // Needs the exact constant name; an unknown colour is logged and Black is
                    // kept.
                    glassColor = GlassColors.valueOf(colorName);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Invalid glass color '" + colorName + "' in Gui." + section.getName());
                }
            }
            glow = buttonSection.getBoolean("glow", false);
        }

        // A single space is the fallback, and it is not written to the config.
        String displayName = section.getString("display-name", " ");

        if (!section.isSet("hide-tooltip")) {
            section.set("hide-tooltip", false);
            section.setComments("hide-tooltip", Collections.singletonList("Whether the tooltip should be hidden"));
            configValues.addMissingField();
        }

        boolean hideTooltip = section.getBoolean("hide-tooltip", false);

        return new CustomItemData(isCustomModel, material, customModelId, isSkull, skullHash, glassColor, glow, displayName, hideTooltip);
    }

    public void saveDefault(ConfigurationSection section) {
        if (section == null) return;

        // createSection puts a new empty section at the path, so existing custom-model and skull
        // content is replaced rather than merged.
        ConfigurationSection customModel = section.createSection("custom-model");
        customModel.set("use", isCustomModel);
        customModel.setComments("use", List.of("Whether it should use a custom item"));
        customModel.set("material", material.name());
        customModel.setComments("material", List.of("Custom Model Material"));
        customModel.set("custom-model-id", customModelId);
        customModel.setComments("custom-model-id", List.of("Custom Model Id"));

        ConfigurationSection skull = section.createSection("skull");
        skull.set("is-skull", isSkull);
        skull.setComments("is-skull", List.of("Whether this item should use a custom skull"));
        skull.set("skull-hash", skullHash);
        skull.setComments("skull-hash", List.of("Base64 skull texture hash"));

        // The button block is written only when a colour is present; glow on its own is never
        // saved.
        if (glassColor != null) {
            ConfigurationSection button = section.createSection("button");
            button.set("color", glassColor.name());
            button.set("glow", glow);
            button.setComments("glow", List.of("Should it glow"));
        }

        section.set("display-name", displayName);

        section.set("hide-tooltip", hideTooltip);
        section.setComments("hide-tooltip", List.of("Whether the tooltip should be hidden"));

    }
}
