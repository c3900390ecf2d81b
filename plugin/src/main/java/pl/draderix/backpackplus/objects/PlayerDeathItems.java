/*
 * Pairs a player's UUID with a list of items and converts the items to and from a JSON array of
 * Base64 strings. getContent produces that JSON, and fromContent parses it back into a new
 * instance. Entries that cannot be decoded are left out.
 */
package pl.draderix.backpackplus.objects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import me.draderix.api.ItemUtil;

import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackPlus;

/**
 * Lombok generates a constructor that takes both fields in declaration order and rejects null for
 * either one.
 */
@RequiredArgsConstructor
public class PlayerDeathItems {

    private final @NonNull UUID playerUniqueId;
    private final @NonNull List<ItemStack> items;

    /**
     * Returns a JSON string containing the items as Base64 strings.
     *
     * @return A JSON string containing the items or null if there are none.
     */
    public String getContent() {
        // An empty list gives null rather than "[]". fromContent also returns null for null or
        // empty input, so an object with no items is not rebuilt.
        if (items.isEmpty()) return null;

        Gson gson = new Gson();
        return gson.toJson(items.stream().map(ItemUtil::itemToBase64).collect(Collectors.toList()));
    }

    public static PlayerDeathItems fromContent(UUID playerUniqueId, String json) {
        if (json == null || json.isEmpty()) return null;

        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>() {}.getType();
        List<String> serializedStrings = gson.fromJson(json, listType);

        List<ItemStack> items = new ArrayList<>();
        for (String serialized : serializedStrings) {
            try {
                ItemStack itemStack = ItemUtil.itemFromBase64(serialized);
                // Entries that decode to null, or that throw IOException, are dropped, so the
                // result can hold fewer items than the JSON array. Only the IOException case is
                // logged, together with the raw string.
                if (itemStack != null) {
                    items.add(itemStack);
                }
            } catch (IOException e) {
                BackpackPlus.getInstance().getLogger().warning("Error deserializing item: " + serialized);
            }
        }

        return new PlayerDeathItems(playerUniqueId, items);
    }

    public @NonNull UUID getPlayerUniqueId() {
        return playerUniqueId;
    }

    public @NonNull List<ItemStack> getItems() {
        return items;
    }
}
