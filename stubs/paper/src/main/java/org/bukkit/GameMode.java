// Stand-in for the Paper API (not the real Paper): a player's game mode.
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
