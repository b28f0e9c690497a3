package com.ebuddy.messenger;

public final class Resources {

    private static final Resources instance = new Resources();

    public static Resources getInstance() {
        return instance;
    }

    public final String getProperty(String key) {
        return AppMIDlet.getInstance().getAppProperty(key);
    }

    /**
     * @param key a property's name between percent signs, as "%TXT_SEND%"
     */
    public final String getText(String key) {
        // Drops the first and last character, so "%TXT_SEND%" looks up "TXT_SEND"; a key shorter
        // than two characters throws.
        return getProperty(key.substring(1, key.length() - 1));
    }
}
