// Stand-in for db4o's ConfigScope: how widely a setting such as UUID generation applies.
package com.db4o.config;

public enum ConfigScope {
    DISABLED, INDIVIDUALLY, GLOBALLY
}
