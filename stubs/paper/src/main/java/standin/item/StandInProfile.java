// Stand-in for the Paper server (not the real Paper): a player profile kept in memory; there is no profile service to ask.
package standin.item;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.profile.PlayerTextures;

public final class StandInProfile implements PlayerProfile, ConfigurationSerializable {
    private static final String TEXTURES = "textures";
    private UUID id;
    private String name;
    private Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    /** What Bukkit.createProfile(uuid, name) and a player's getPlayerProfile() give; either may be null. */
    public StandInProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        }
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    /** A live view: adding a property replaces the one of the same name. */
    @Override
    public Set<ProfileProperty> getProperties() {
        return new AbstractSet<>() {
            @Override
            public Iterator<ProfileProperty> iterator() {
                return properties.values().iterator();
            }

            @Override
            public int size() {
                return properties.size();
            }

            @Override
            public boolean add(ProfileProperty property) {
                return !property.equals(properties.put(property.getName(), property));
            }
        };
    }

    @Override
    public boolean isComplete() {
        return id != null && name != null && !name.isBlank();
    }

    @Override
    public boolean complete(boolean textures) {
        // Unlike Paper, which asks the profile service to fill in a missing ID, name or textures,
        // this stub does no lookup. It only reports whether they are already present.
        return isComplete() && (!textures || properties.containsKey(TEXTURES));
    }

    @Override
    public CompletableFuture<org.bukkit.profile.PlayerProfile> update() {
        // Paper looks the profile up from the profile service asynchronously. This stub returns an
        // already completed future holding an unchanged copy of this profile.
        return CompletableFuture.completedFuture(clone());
    }

    @Override
    public PlayerTextures getTextures() {
        return new Textures();
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        getTextures().setSkin(textures == null ? null : textures.getSkin());
    }

    @Override
    public StandInProfile clone() {
        try {
            StandInProfile copy = (StandInProfile) super.clone();
            copy.properties = new LinkedHashMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (id != null) map.put("uniqueId", id.toString());
        if (name != null) map.put("name", name);
        List<Map<String, String>> list = new ArrayList<>();
        for (ProfileProperty p : properties.values()) {
            Map<String, String> property = new LinkedHashMap<>();
            property.put("name", p.getName());
            property.put("value", p.getValue());
            if (p.getSignature() != null) property.put("signature", p.getSignature());
            list.add(property);
        }
        map.put("properties", list);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static StandInProfile deserialize(Map<String, Object> map) {
        Object uuid = map.get("uniqueId");
        StandInProfile profile = new StandInProfile(uuid == null ? null : UUID.fromString((String) uuid), (String) map.get("name"));
        for (Map<String, String> p : (List<Map<String, String>>) map.getOrDefault("properties", List.of())) {
            profile.setProperty(new ProfileProperty(p.get("name"), p.get("value"), p.get("signature")));
        }
        return profile;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInProfile p && serialize().equals(p.serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    /** The skin as the "textures" property: base64 of {"textures":{"SKIN":{"url":...}}}. */
    private final class Textures implements PlayerTextures {
        @Override
        public URL getSkin() {
            ProfileProperty property = properties.get(TEXTURES);
            if (property == null) return null;
            try {
                JsonObject json = JsonParser.parseString(new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8)).getAsJsonObject();
                return URI.create(json.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString()).toURL();
            } catch (RuntimeException | MalformedURLException e) {
                return null;
            }
        }

        @Override
        public void setSkin(URL skinUrl) {
            if (skinUrl == null) {
                properties.remove(TEXTURES);
                return;
            }
            JsonObject skin = new JsonObject();
            skin.addProperty("url", skinUrl.toString());
            JsonObject textures = new JsonObject();
            textures.add("SKIN", skin);
            JsonObject root = new JsonObject();
            root.add("textures", textures);
            setProperty(new ProfileProperty(TEXTURES, Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8))));
        }
    }
}
