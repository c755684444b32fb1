// Stand-in for db4o's EmbeddedConfiguration: the settings an embedded container is opened with.
package com.db4o.config;

public class EmbeddedConfiguration {
    private final FileConfiguration file = new FileConfiguration();

    public FileConfiguration file() {
        return file;
    }
}
