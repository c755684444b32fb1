// Stand-in for db4o's FileConfiguration: file settings, accepted and not needed by the JSON file store.
package com.db4o.config;

public class FileConfiguration {
    public void generateUUIDs(ConfigScope scope) {
    }
}
