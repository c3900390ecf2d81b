// Stand-in for the Paper API (not the real Paper): a configuration read and written as YAML with SnakeYAML, comments included.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final DumperOptions dumperOptions = new DumperOptions();
    private final YamlConstructor constructor;
    private final YamlRepresenter representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        // Indent and width are fixed here and comments are always written, whereas Bukkit sets the
        // indent, the width and comment output from options() on each save, with a default width
        // of 80.
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(true);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        constructor = new YamlConstructor(loaderOptions);
        representer = new YamlRepresenter(dumperOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        MappingNode node = toNodeTree(this);
        node.setBlockComments(toCommentLines(options().getHeader()));
        StringWriter writer = new StringWriter();
        if (node.getValue().isEmpty() && options().getHeader().isEmpty()) return "";
        yaml.serialize(node, writer);
        return writer.toString();
    }

    private MappingNode toNodeTree(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection child ? toNodeTree(child) : representer.represent(entry.getValue());
            key.setBlockComments(toCommentLines(section.getComments(entry.getKey())));
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> toCommentLines(List<String> comments) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            lines.add(comment == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, comment.isEmpty() ? comment : " " + comment, CommentType.BLOCK));
        }
        return lines;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try (Reader reader = new StringReader(contents)) {
            node = yaml.compose(reader);
        } catch (YAMLException | IOException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (node != null && !(node instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        map.clear();
        comments.clear();
        // The header is not read back from the file's leading comments here, whereas Bukkit
        // replaces options().getHeader() with them on load.
        if (node != null) fromNodeTree((MappingNode) node, this);
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) throws InvalidConfigurationException {
        try {
            constructor.flatten(input);
            for (NodeTuple tuple : input.getValue()) {
                Node keyNode = tuple.getKeyNode();
                String key = String.valueOf(constructor.construct(keyNode));
                Node value = tuple.getValueNode();
                while (value instanceof AnchorNode anchor) value = anchor.getRealNode();
                if (value instanceof MappingNode mapping && !isSerializedObject(mapping)) {
                    fromNodeTree(mapping, section.createSection(key));
                } else {
                    section.set(key, constructor.construct(value));
                }
                // Only block comments above a key are kept here, whereas Bukkit also keeps the
                // inline comment after a scalar value.
                if (options().parseComments() && keyNode.getBlockComments() != null) {
                    section.setComments(key, fromCommentLines(keyNode.getBlockComments()));
                }
            }
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private static boolean isSerializedObject(MappingNode node) {
        return node.getValue().stream().anyMatch(t -> t.getKeyNode() instanceof ScalarNode key
                && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(key.getValue()));
    }

    private static List<String> fromCommentLines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        for (CommentLine comment : comments) {
            String line = comment.getValue();
            lines.add(comment.getCommentType() == CommentType.BLANK_LINE ? null : line.startsWith(" ") ? line.substring(1) : line);
        }
        return lines;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions();
        return (YamlConfigurationOptions) options;
    }

    /** The file's configuration; empty when the file is missing, logged when it cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** Builds plain values, and objects from maps that name their class under "==". */
    private static final class YamlConstructor extends SafeConstructor {
        YamlConstructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructCustomObject());
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        /** Merges "<<" keys into the mapping. */
        void flatten(MappingNode node) {
            flattenMapping(node);
        }

        private final class ConstructCustomObject extends ConstructYamlMap {
            @Override
            public Object construct(Node node) {
                Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                if (!raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) return raw;
                Map<String, Object> typed = new LinkedHashMap<>();
                raw.forEach((key, value) -> typed.put(key.toString(), value));
                // An IllegalArgumentException from deserializeObject passes through unwrapped
                // here, so it leaves loadFromString as is, whereas Bukkit wraps it in a
                // YAMLException that ends as InvalidConfigurationException.
                return ConfigurationSerialization.deserializeObject(typed);
            }
        }
    }

    /** Writes ConfigurationSerializable objects as maps naming their class under "==". */
    private static final class YamlRepresenter extends Representer {
        YamlRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSerializable.class,
                    data -> representData(ConfigurationSerialization.serializeObject((ConfigurationSerializable) data)));
        }
    }
}
