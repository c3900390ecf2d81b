// Stand-in for the Paper API (not the real Paper): options of a configuration kept in a file.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {
    private List<String> header = new ArrayList<>();
    private boolean parseComments = true;

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** The comment lines written at the top of the file. */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions header(String value) {
        this.header = value == null ? new ArrayList<>() : List.of(value.split("\n", -1));
        return this;
    }

    /** Whether comments are read from the file (and so kept when it is saved again). */
    public boolean parseComments() {
        return parseComments;
    }

    public FileConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }
}
