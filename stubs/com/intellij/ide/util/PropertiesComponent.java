/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Application-wide string properties (the stand-in keeps them for the life of the process). */
public final class PropertiesComponent {
    private static final PropertiesComponent INSTANCE = new PropertiesComponent();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static PropertiesComponent getInstance() {
        return INSTANCE;
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String v = values.get(name);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int getInt(String name, int defaultValue) {
        try {
            return Integer.parseInt(values.get(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setValue(String name, String value) {
        if (value == null) values.remove(name); else values.put(name, value);
    }

    /** A value equal to its default is removed, so it reads back as the default. */
    public void setValue(String name, int value, int defaultValue) {
        setValue(name, value == defaultValue ? null : String.valueOf(value));
    }

    public void setValue(String name, boolean value) {
        setValue(name, String.valueOf(value));
    }
}
