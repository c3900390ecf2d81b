/*
 * Holds a sound with volume and pitch to play to one player. The single-argument constructor
 * defaults to volume 1.0 and pitch 0.0, and playSound does nothing while the sound is null, which
 * the setter allows.
 */
package me.draderix.api.gui.button;

import lombok.Setter;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ButtonSound {

    @Setter private Sound sound;
    @Setter private float volume;
    @Setter private float pitch;

    /**
     * The defaults are assigned first and then replaced by the arguments.
     */
    public ButtonSound(@NotNull Sound sound, float volume, float pitch) {
        this.volume = 1.0f;
        this.pitch = 0.0f;
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    public ButtonSound(@NotNull Sound sound) {
        this.volume = 1.0f;
        this.pitch = 0.0f;
        this.sound = sound;
    }

    public void playSound(Player player) {
        if (this.sound == null) return;
        player.playSound(player, this.sound, this.volume, this.pitch);
    }

    public Sound getSound() {
        return sound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
