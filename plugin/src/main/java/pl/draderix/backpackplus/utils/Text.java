/*
 * toComponent chooses the parser by whether the text contains any §, and setColour produces
 * exactly such § strings. Its output fed back to toComponent therefore takes the legacy path, and
 * any MiniMessage resolver is then ignored.
 */
package pl.draderix.backpackplus.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

/**
 * Text helpers. Texts are MiniMessage; text that already holds § codes (from setColour) is read as
 * legacy text, since MiniMessage refuses it.
 */
public final class Text {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Writes hex colours as §x followed by six §-prefixed digits, the same form setColour builds
     * from &#rrggbb.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final Pattern HEX_CODE = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern LEGACY_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private Text() {
    }

    public static Component toComponent(String text) {
        return text.indexOf('§') >= 0 ? LEGACY.deserialize(text) : MINI_MESSAGE.deserialize(text);
    }

    public static Component toComponent(String text, TagResolver resolver) {
        return text.indexOf('§') >= 0 ? LEGACY.deserialize(text) : MINI_MESSAGE.deserialize(text, resolver);
    }

    /**
     * MiniMessage tags, "&" codes and "&#rrggbb" colours to a § coloured string.
     */
    public static String setColour(String text) {
        // Text already holding § skips MiniMessage, so any tags in it stay literal; the &# and &
        // passes below still run on it.
        String legacy = text.indexOf('§') >= 0 ? text : LEGACY.serialize(MINI_MESSAGE.deserialize(text));

        Matcher hex = HEX_CODE.matcher(legacy);
        StringBuilder out = new StringBuilder();
        // Example: "&#ff8800" becomes "§x§f§f§8§8§0§0"; quoteReplacement keeps appendReplacement
        // from reading the replacement as group references.
        while (hex.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char c : hex.group(1).toCharArray()) code.append('§').append(c);
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);

        // Single codes come last: "&a" becomes "§a" and "&L" becomes "§L", keeping their case.
        return LEGACY_CODE.matcher(out).replaceAll("§$1");
    }

    public static String toPlain(Component component) {
        // A null component yields an empty string rather than failing.
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    public static void sendPlayerMessage(Player player, String message) {
        player.sendMessage(toComponent(message));
    }
}
