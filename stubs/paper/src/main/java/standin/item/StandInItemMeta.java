// Stand-in for the Paper server (not the real Paper): item meta kept in plain fields; names and lore as MiniMessage text.
package standin.item;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInItemMeta implements ItemMeta {
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /** Display name and lore lines as MiniMessage text, so that equal metas stay equal after serialisation. */
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Boolean glintOverride;
    private Integer maxStackSize;
    private boolean hideTooltip;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInDataContainer container = new StandInDataContainer();

    /** The empty meta that a new item of this material gets; null for air. */
    public static StandInItemMeta forMaterial(Material material) {
        if (material == null || material.isAir()) return null;
        // Only player heads, firework rockets and materials whose names end in BUNDLE get a
        // specific kind of meta here. Paper's item factory also gives its own kinds of meta to
        // many other materials, such as potions, books and banners.
        if (material == Material.PLAYER_HEAD) return new Skull();
        if (material == Material.FIREWORK_ROCKET) return new Firework();
        return material.name().endsWith("BUNDLE") ? new Bundle() : new StandInItemMeta();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName == null ? null : MINI.deserialize(displayName);
    }

    @Override
    public void displayName(Component name) {
        displayName = name == null ? null : MINI.serialize(name);
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName());
    }

    @Override
    public void setDisplayName(String name) {
        displayName(name == null ? null : LEGACY.deserialize(name));
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore.stream().map(MINI::deserialize).toList());
    }

    @Override
    public void lore(List<? extends Component> lines) {
        lore = lines == null ? null : new ArrayList<>(lines.stream().map(MINI::serialize).toList());
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore().stream().map(LEGACY::serialize).toList());
    }

    @Override
    public void setLore(List<String> lines) {
        lore(lines == null ? null : lines.stream().map(LEGACY::deserialize).toList());
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // This stub always stores the level and ignores ignoreLevelRestriction. Paper stores it
        // only when that flag is true or the level lies between the enchantment's start level and
        // its maximum level, and otherwise returns false and leaves the meta unchanged.
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Set.copyOf(flags);
    }

    /** The stand-in keeps no attribute modifiers. */
    @Override
    public boolean hasAttributeModifiers() {
        return false;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) throw new IllegalArgumentException("max_stack_size must be between 1 and 99, was " + max);
        maxStackSize = max;
    }

    @Override
    public void setHideTooltip(boolean hide) {
        hideTooltip = hide;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.container = new StandInDataContainer(container);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The kind of meta, written as "meta-type". */
    protected String metaType() {
        return "UNSPECIFIC";
    }

    /** The fields that are set; an empty meta gives only its "meta-type". */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", metaType());
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (glintOverride != null) map.put("enchantment-glint-override", glintOverride);
        if (maxStackSize != null) map.put("max-stack-size", maxStackSize);
        if (hideTooltip) map.put("hide-tooltip", true);
        if (!enchants.isEmpty()) {
            Map<String, Integer> byKey = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> byKey.put(enchantment.getKey().asString(), level));
            map.put("enchants", byKey);
        }
        if (!flags.isEmpty()) map.put("ItemFlags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        if (!container.isEmpty()) map.put("PublicBukkitValues", container.serialize());
        return map;
    }

    /** Reads what {@link #serialize()} wrote, the meta-type choosing the kind. */
    @SuppressWarnings("unchecked")
    public static StandInItemMeta deserialize(Map<String, Object> map) {
        StandInItemMeta meta = switch ((String) map.get("meta-type")) {
            case "SKULL" -> new Skull();
            case "BUNDLE" -> new Bundle();
            case "FIREWORK" -> new Firework();
            default -> new StandInItemMeta();
        };
        meta.displayName = (String) map.get("display-name");
        meta.lore = map.containsKey("lore") ? new ArrayList<>((List<String>) map.get("lore")) : null;
        meta.customModelData = (Integer) map.get("custom-model-data");
        meta.glintOverride = (Boolean) map.get("enchantment-glint-override");
        meta.maxStackSize = (Integer) map.get("max-stack-size");
        meta.hideTooltip = Boolean.TRUE.equals(map.get("hide-tooltip"));
        ((Map<String, Integer>) map.getOrDefault("enchants", Map.of())).forEach((key, level) -> {
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(key));
            if (enchantment != null) meta.enchants.put(enchantment, level);
        });
        ((List<String>) map.getOrDefault("ItemFlags", List.of())).forEach(flag -> meta.flags.add(ItemFlag.valueOf(flag)));
        meta.container = new StandInDataContainer((Map<String, ?>) map.getOrDefault("PublicBukkitValues", Map.of()));
        meta.read(map);
        return meta;
    }

    /** Reads the fields of a kind of meta. */
    protected void read(Map<String, Object> map) {
    }

    /** Whether no field is set. */
    public boolean isEmpty() {
        return serialize().size() == 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta other && getClass() == other.getClass() && serialize().equals(other.serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return serialize().toString();
    }

    /** A player head's meta with its profile. */
    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private StandInProfile profile;

        @Override
        public void setPlayerProfile(PlayerProfile playerProfile) {
            setOwnerProfile(playerProfile);
        }

        @Override
        public void setOwnerProfile(org.bukkit.profile.PlayerProfile playerProfile) {
            if (playerProfile == null || playerProfile instanceof StandInProfile) {
                profile = playerProfile == null ? null : ((StandInProfile) playerProfile).clone();
            } else {
                profile = new StandInProfile(playerProfile.getUniqueId(), playerProfile.getName());
                profile.setTextures(playerProfile.getTextures());
            }
        }

        @Override
        protected String metaType() {
            return "SKULL";
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            if (profile != null) map.put("skull-owner", profile);
            return map;
        }

        @Override
        protected void read(Map<String, Object> map) {
            profile = (StandInProfile) map.get("skull-owner");
        }

        @Override
        public Skull clone() {
            Skull copy = (Skull) super.clone();
            copy.profile = profile == null ? null : profile.clone();
            return copy;
        }
    }

    /** A bundle's meta with the items in it. */
    public static final class Bundle extends StandInItemMeta implements BundleMeta {
        private List<ItemStack> items = new ArrayList<>();

        @Override
        public boolean hasItems() {
            return !items.isEmpty();
        }

        @Override
        public List<ItemStack> getItems() {
            return new ArrayList<>(items.stream().map(ItemStack::clone).toList());
        }

        @Override
        public void setItems(List<ItemStack> newItems) {
            items = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems.stream().map(ItemStack::clone).toList());
        }

        @Override
        protected String metaType() {
            return "BUNDLE";
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            if (!items.isEmpty()) map.put("items", getItems());
            return map;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void read(Map<String, Object> map) {
            setItems((List<ItemStack>) map.get("items"));
        }

        @Override
        public Bundle clone() {
            Bundle copy = (Bundle) super.clone();
            copy.setItems(items);
            return copy;
        }
    }

    /** A firework rocket's meta with its effects. */
    public static final class Firework extends StandInItemMeta implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();

        @Override
        public void addEffect(FireworkEffect effect) {
            // A null effect is added to the list here, unlike Paper, which rejects it with an
            // IllegalArgumentException.
            effects.add(effect);
        }

        @Override
        public List<FireworkEffect> getEffects() {
            return List.copyOf(effects);
        }

        @Override
        public void removeEffect(int index) {
            effects.remove(index);
        }

        @Override
        protected String metaType() {
            return "FIREWORK";
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            if (!effects.isEmpty()) map.put("firework-effects", new ArrayList<>(effects));
            return map;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void read(Map<String, Object> map) {
            effects = new ArrayList<>((List<FireworkEffect>) map.getOrDefault("firework-effects", List.of()));
        }

        @Override
        public Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }
}
