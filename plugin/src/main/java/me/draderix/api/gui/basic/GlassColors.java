/*
 * Pairs each of sixteen dye colours with its stained glass block and pane materials, so callers
 * pick a colour by constant and read the matching Material; createBlankStainedGlassPane reads the
 * pane material this way.
 */
package me.draderix.api.gui.basic;

import lombok.Getter;

import org.bukkit.Material;

public enum GlassColors {
    White(Material.WHITE_STAINED_GLASS, Material.WHITE_STAINED_GLASS_PANE),
    Red(Material.RED_STAINED_GLASS, Material.RED_STAINED_GLASS_PANE),
    Orange(Material.ORANGE_STAINED_GLASS, Material.ORANGE_STAINED_GLASS_PANE),
    Pink(Material.PINK_STAINED_GLASS, Material.PINK_STAINED_GLASS_PANE),
    Yellow(Material.YELLOW_STAINED_GLASS, Material.YELLOW_STAINED_GLASS_PANE),
    Lime(Material.LIME_STAINED_GLASS, Material.LIME_STAINED_GLASS_PANE),
    Green(Material.GREEN_STAINED_GLASS, Material.GREEN_STAINED_GLASS_PANE),
    Light_Blue(Material.LIGHT_BLUE_STAINED_GLASS, Material.LIGHT_BLUE_STAINED_GLASS_PANE),
    Cyan(Material.CYAN_STAINED_GLASS, Material.CYAN_STAINED_GLASS_PANE),
    Blue(Material.BLUE_STAINED_GLASS, Material.BLUE_STAINED_GLASS_PANE),
    Magenta(Material.MAGENTA_STAINED_GLASS, Material.MAGENTA_STAINED_GLASS_PANE),
    Purple(Material.PURPLE_STAINED_GLASS, Material.PURPLE_STAINED_GLASS_PANE),
    Brown(Material.BROWN_STAINED_GLASS, Material.BROWN_STAINED_GLASS_PANE),
    Gray(Material.GRAY_STAINED_GLASS, Material.GRAY_STAINED_GLASS_PANE),
    Light_Gray(Material.LIGHT_GRAY_STAINED_GLASS, Material.LIGHT_GRAY_STAINED_GLASS_PANE),
    Black(Material.BLACK_STAINED_GLASS, Material.BLACK_STAINED_GLASS_PANE);
    /**
     * Lombok generates getGlassMaterial() and getGlassPaneMaterial().
     */
    @Getter
    private final Material glassMaterial;
    @Getter
    private final Material glassPaneMaterial;

    /**
     * Both fields are final and set only here, so each constant's block and pane pair is fixed for
     * the life of the enum.
     */
    GlassColors(Material glassMaterial, Material glassPaneMaterial) {
        this.glassMaterial = glassMaterial;
        this.glassPaneMaterial = glassPaneMaterial;
    }
}
