package me.draderix.api.skull;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import me.draderix.api.cache.ProfileCache;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.utils.Text;

/**
 * Utility for creating player-head {@link ItemStack}s from textures or profiles.
 * <p>
 * <b>API calls made per skull creation:</b>
 * <ul>
 *   <li>Custom texture: 0 - fully local, no network required</li>
 *   <li>Player found online: 0 - uses the live profile directly</li>
 *   <li>Name in cache (seen before, or {@link #preloadProfiles} was called): 0</li>
 *   <li>Name NOT in cache: 2 Mojang API calls (UUID lookup + texture fetch), fired async
 *       and cached afterwards until the cache entry expires.</li>
 * </ul>
 */
public final class SkullAPI {

    /**
     * This is the profile property name holding the base64 skin payload. fromTexture writes it and
     * hasTextures reads it.
     */
    private static final String TEXTURES_KEY = "textures";

    private SkullAPI() {
    }

    /**
     * Creates a player head from a base64-encoded skin texture. Fully local and synchronous - no network calls.
     *
     * @param base64Texture base64 texture value containing the skin URL
     * @return player head {@link ItemStack}
     * @throws NullPointerException if {@code base64Texture} is null
     */
    public static ItemStack fromTexture(String base64Texture) {
        return fromTexture(base64Texture, null);
    }

    /**
     * Creates a player head from a base64-encoded skin texture with a custom display name.
     *
     * @param base64Texture base64 texture value containing the skin URL
     * @param displayName   display name to apply, or {@code null} for default
     * @return player head {@link ItemStack}
     * @throws NullPointerException if {@code base64Texture} is null
     */
    public static ItemStack fromTexture(String base64Texture, String displayName) {
        Objects.requireNonNull(base64Texture, "base64Texture");
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = requireMeta(skull);
        // This is a name-based UUID built from a fixed prefix plus the texture. The same texture
        // always yields the same UUID, and different textures yield different ones.
        UUID uuid = UUID.nameUUIDFromBytes(("BPSkullAPI:" + base64Texture).getBytes(StandardCharsets.UTF_8));
        PlayerProfile profile = Bukkit.createProfile(uuid);
        profile.setProperty(new ProfileProperty(TEXTURES_KEY, base64Texture));
        meta.setPlayerProfile(profile);
        applyName(meta, displayName);
        skull.setItemMeta(meta);
        return skull;
    }

    /**
     * Creates a player head from a player's uploaded skin synchronously
     *
     * @param player the player whose skin to use
     * @return player head {@link ItemStack}
     * @throws NullPointerException if {@code player} is null
     */
    public static ItemStack fromPlayer(Player player) {
        return fromPlayer(player, null);
    }

    /**
     * Creates a player head from a player's uploaded skin with a custom display name.
     *
     * @param player      the player whose skin to use
     * @param displayName display name to apply, or {@code null} to use the player's name
     * @return player head {@link ItemStack}
     * @throws NullPointerException if {@code player} is null
     */
    public static ItemStack fromPlayer(Player player, String displayName) {
        Objects.requireNonNull(player, "player");
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = requireMeta(skull);
        PlayerProfile profile = player.getPlayerProfile();
        meta.setPlayerProfile(profile);
        applyName(meta, displayName != null ? displayName : player.getName());
        // Caching here lets fromNameCached and fromNameAsync hit for this name after the player
        // leaves, until the TTL runs out.
        BackpackPlus.getInstance().getProfileCache().put(player.getName(), profile);
        skull.setItemMeta(meta);
        return skull;
    }

    /**
     * Builds a player head for a player name, fetching the profile asynchronously if needed.
     * <p>
     * Resolution order:
     * <ol>
     *   <li>Player currently online - instant, 0 API calls</li>
     *   <li>Profile in {@link me.draderix.api.cache.ProfileCache} - instant, 0 API calls</li>
     *   <li>Name in Bukkit's offline cache with textures - instant, 0 API calls;
     *       with a known UUID but no textures - 1 Mojang API call</li>
     *   <li>Name completely unknown - 2 Mojang API calls, callback delivered on a later tick,
     *       result cached afterwards</li>
     * </ol>
     * Calling this repeatedly for the same unknown name during the {@code CompletableFuture}
     * window will kick off parallel requests - for GUI building always guard with
     * {@link me.draderix.api.cache.ProfileCache} first or call {@link #preloadProfiles} beforehand.
     *
     * @param name     player name for head texture
     * @param callback receives the built {@link ItemStack}, or {@code null} if the lookup failed
     */
    public static void fromNameAsync(String name, Consumer<ItemStack> callback) {
        fromNameAsync(name, null, callback);
    }

    /**
     * Asynchronously builds a player head for a player name with a custom display name.
     * Network results are delivered on the global scheduler.
     *
     * @param name        player name for the head texture
     * @param displayName display name to apply, or {@code null} to use the player's name
     * @param callback    receives the built {@link ItemStack}, or {@code null} if the lookup failed
     * @throws NullPointerException if {@code name} or {@code callback} is null
     */
    public static void fromNameAsync(String name, String displayName, Consumer<ItemStack> callback) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(callback, "callback");

        BackpackPlus plugin = BackpackPlus.getInstance();
        ProfileCache cache = plugin.getProfileCache();
        // The fallback label is the name exactly as passed, with the caller's casing.
        String label = displayName != null ? displayName : name;

        Player online = Bukkit.getPlayerExact(name);
        // On this path and the two cache paths below, the callback runs synchronously on the
        // calling thread before this method returns. Only the network paths deliver on a later
        // tick.
        if (online != null) {
            callback.accept(fromPlayer(online, label));
            return;
        }

        Optional<PlayerProfile> hit = cache.get(name);
        if (hit.isPresent()) {
            callback.accept(buildFromProfile(hit.get(), label));
            return;
        }

        // This returns null for names the server has not seen and makes no network request.
        OfflinePlayer cachedOp = Bukkit.getOfflinePlayerIfCached(name);
        if (cachedOp != null) {
            PlayerProfile prof = extractProfile(cachedOp);
            if (prof != null) {
                if (hasTextures(prof)) {
                    cache.put(name, prof);
                    callback.accept(buildFromProfile(prof, label));
                    return;
                } else {
                    // With the UUID already known, only the textures are fetched: one call instead
                    // of two.
                    if (cachedOp.getUniqueId() != null) {
                        UUID knownUUID = cachedOp.getUniqueId();
                        plugin.getBackpackLogger().debug("[SkullAPI] UUID cached for '" + name + "' - fetching textures from Mojang (1 API call)");
                        // runAsync uses the common ForkJoinPool, so the blocking complete(true)
                        // never runs on the server thread.
                        CompletableFuture.runAsync(() -> fetchAndDeliver(
                                plugin, cache, Bukkit.createProfile(knownUUID, name), name, label, callback));
                        return;
                    }
                }
            }
        }

        plugin.getBackpackLogger().debug("[SkullAPI] No cache entry for '" + name + "' — fetching from Mojang API (2 API calls)");
        // A null UUID makes complete(true) resolve the UUID from the name before fetching
        // textures.
        CompletableFuture.runAsync(() -> fetchAndDeliver(
                plugin, cache, Bukkit.createProfile(null, name), name, label, callback));
    }

    /**
     * Returns a player head synchronously if a cached profile is available,
     * or {@code null} if the name has not been seen yet.
     *
     * @param name player name for the head texture
     * @return player head {@link ItemStack}, or {@code null} if unknown/unavailable
     */
    public static ItemStack fromNameCached(String name) {
        // The display name is the requested name. An uncached or expired name gives null and never
        // triggers a fetch.
        return BackpackPlus.getInstance().getProfileCache()
                .get(name)
                .map(p -> buildFromProfile(p, name))
                .orElse(null);
    }

    /**
     * Fetches profiles for the given names from Mojang asynchronously and caches them.
     * Names already found online, in the {@link me.draderix.api.cache.ProfileCache}
     * or in Bukkit's offline cache with textures are skipped.
     * <p>
     * Useful for loading skins ahead of time so GUIs can build heads without delay.
     *
     * @param names      list of player names to preload; must not be {@code null}
     * @param onComplete called on the next tick after all lookups finish, or {@code null}
     * @throws NullPointerException if {@code names} is null
     */
    public static void preloadProfiles(List<String> names, Runnable onComplete) {
        Objects.requireNonNull(names, "names");
        BackpackPlus plugin = BackpackPlus.getInstance();
        ProfileCache cache = plugin.getProfileCache();

        List<String> toFetch = new ArrayList<>();
        for (String name : names) {
            Player op = Bukkit.getPlayerExact(name);
            if (op != null) {
                // Online players are always re-cached, which also restarts their TTL.
                cache.put(name, op.getPlayerProfile());
                continue;
            }
            if (cache.get(name).isPresent()) continue;
            OfflinePlayer cachedOp = Bukkit.getOfflinePlayerIfCached(name);
            if (cachedOp != null) {
                PlayerProfile p = extractProfile(cachedOp);
                if (p != null && hasTextures(p)) {
                    cache.put(name, p);
                    continue;
                }
            }
            toFetch.add(name);
        }

        if (toFetch.isEmpty()) {
            // onComplete is deferred to the next tick even when nothing is fetched, so callers see
            // the same timing either way.
            if (onComplete != null) plugin.getFoliaLib().getScheduler().runNextTick(t -> onComplete.run());
            return;
        }

        plugin.getBackpackLogger().debug("[SkullAPI] Preloading " + toFetch.size() + " profile(s) from Mojang...");
        // Names are fetched one at a time on a single pool thread, with a 100 ms pause before
        // each. For example, 10 names take at least 1 s plus network time. A failed name is logged
        // and the loop continues. Only an interrupt stops the loop early, and onComplete still
        // runs afterwards.
        CompletableFuture.runAsync(() -> {
            for (String name : toFetch) {
                try {
                    Thread.sleep(100);
                    PlayerProfile profile = Bukkit.createProfile(null, name);
                    if (profile.complete(true)) {
                        cache.put(name, profile);
                        plugin.getBackpackLogger().info("[SkullAPI] Preloaded: " + name);
                    } else {
                        plugin.getBackpackLogger().warning("[SkullAPI] Preload failed for '" + name + "'");
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    plugin.getBackpackLogger().warning("[SkullAPI] Preload error for '" + name + "': " + e.getMessage());
                }
            }
            if (onComplete != null) {
                plugin.getFoliaLib().getScheduler().runNextTick(t -> onComplete.run());
            }
        });
    }

    /**
     * Validates a base64 texture string by decoding and checking for required fields.
     *
     * @param base64 base64 texture to validate
     * @return {@code true} if the texture decodes and contains a SKIN entry
     */
    public static boolean isValidTexture(String base64) {
        if (base64 == null || base64.isBlank()) return false;
        try {
            // Malformed base64 throws IllegalArgumentException, which is caught and reported as
            // false. The check is a plain substring match, not a JSON parse.
            String decoded = new String(Base64.getDecoder().decode(base64));
            return decoded.contains("\"textures\"") && decoded.contains("SKIN");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Extracts the skin URL from a base64 texture payload.
     *
     * @param base64 base64 texture value
     * @return skin URL or {@code null} if absent or unparsable
     */
    public static String getSkinUrl(String base64) {
        if (base64 == null) return null;
        try {
            String decoded = new String(Base64.getDecoder().decode(base64));
            int start = decoded.indexOf("\"url\":\"");
            if (start < 0) return null;
            // 7 is the length of "url":" so start moves to the URL's first character. For example,
            // in {"url":"abc"} the match is at 1, start becomes 8, end is 11, and the result is
            // "abc". A space after the colon is not matched.
            start += 7;
            int end = decoded.indexOf('"', start);
            // An empty URL (end == start) returns null.
            return end > start ? decoded.substring(start, end) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    /**
     * Should run async, only! Calls complete(true) (blocking network call), caches
     * the result, then delivers the item on the next server tick.
     */
    private static void fetchAndDeliver(BackpackPlus plugin, ProfileCache cache,
                                        PlayerProfile profile, String name,
                                        String label, Consumer<ItemStack> callback) {
        try {
            boolean ok = profile.complete(true);
            if (ok) {
                cache.put(name, profile);
                // The item is built and the callback runs on the scheduler's next tick, not on the
                // async thread.
                plugin.getFoliaLib().getScheduler().runNextTick(t -> callback.accept(buildFromProfile(profile, label)));
            } else {
                plugin.getBackpackLogger().warning("[SkullAPI] complete() returned false for '" + name + "'");
                // Failures also deliver null on the next tick, so the network paths always call
                // the callback exactly once.
                plugin.getFoliaLib().getScheduler().runNextTick(t -> callback.accept(null));
            }
        } catch (Exception e) {
            plugin.getBackpackLogger().warning("[SkullAPI] Profile lookup failed for '" + name + "': " + e.getMessage());
            plugin.getFoliaLib().getScheduler().runNextTick(t -> callback.accept(null));
        }
    }

    private static ItemStack buildFromProfile(PlayerProfile profile, String displayName) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = requireMeta(skull);
        meta.setPlayerProfile(profile);
        applyName(meta, displayName);
        skull.setItemMeta(meta);
        return skull;
    }

    private static void applyName(SkullMeta meta, String name) {
        // A null or blank name leaves the item's default name in place.
        if (name == null || name.isBlank()) return;
        meta.displayName(Text.toComponent(name));
    }

    private static PlayerProfile extractProfile(OfflinePlayer op) {
        try {
            Object bp = op.getPlayerProfile();
            // Only the PlayerProfile type used here is accepted. Any other profile type, or an
            // exception, gives null and the caller falls through to a network lookup.
            return bp instanceof PlayerProfile pp ? pp : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean hasTextures(PlayerProfile profile) {
        // A textures property with a null or blank value counts as missing.
        return profile.getProperties().stream()
                .anyMatch(p -> TEXTURES_KEY.equals(p.getName())
                        && p.getValue() != null && !p.getValue().isBlank());
    }

    private static SkullMeta requireMeta(ItemStack stack) {
        SkullMeta meta = (SkullMeta) stack.getItemMeta();
        // PLAYER_HEAD is expected to carry SkullMeta, so a null meta fails loudly rather than
        // producing a head without a profile.
        if (meta == null) throw new IllegalStateException("ItemMeta was null for PLAYER_HEAD");
        return meta;
    }

}
