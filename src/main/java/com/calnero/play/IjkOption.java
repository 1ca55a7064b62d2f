package com.calnero.play;

/**
 * One IjkMediaPlayer option: category (1 format, 2 codec, 4 player), name and a String or Long
 * value.
 */
public class IjkOption {
    public int category;
    public String name;
    /**
     * Held as Object, so the constructor takes any type without checking it.
     */
    public Object value;

    public IjkOption(int category, String name, Object value) {
        this.category = category;
        this.name = name;
        this.value = value;
    }
}
