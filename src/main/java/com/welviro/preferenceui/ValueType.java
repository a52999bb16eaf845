/*
 * Maps each setting type to a numeric code and a URI path word, and back. of picks the type from a
 * value's runtime class, while fromCode and fromPath search the constants. All three fall back to
 * STRING when nothing matches, so an unknown code, path or value class is handled as text.
 */
package com.welviro.preferenceui;

/**
 * The type of a stored setting: its type code in the config store and the first path word of its
 * URI, content://&lt;package&gt;/&lt;path&gt;/preferences/&lt;key&gt;.
 */
public enum ValueType {
    /**
     * The codes are powers of two; fromCode matches them exactly, so a combined code such as 3
     * gives STRING.
     */
    STRING(1, "string"),
    INTEGER(2, "integer"),
    BOOLEAN(4, "boolean"),
    LONG(8, "long");

    private final int code;
    private final String path;

    ValueType(int code, String path) {
        this.code = code;
        this.path = path;
    }

    public int getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }

    /**
     * A null value fails every instanceof test and gives STRING.
     */
    public static ValueType of(Object value) {
        if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Integer) {
            return INTEGER;
        } else if (value instanceof Long) {
            return LONG;
        }
        return STRING;
    }

    public static ValueType fromCode(int code) {
        for (ValueType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return STRING;
    }

    /**
     * equals is case-sensitive, so fromPath("long") gives LONG but fromPath("Long") gives STRING,
     * and a null path also gives STRING.
     */
    public static ValueType fromPath(String path) {
        for (ValueType type : values()) {
            if (type.path.equals(path)) {
                return type;
            }
        }
        return STRING;
    }
}
