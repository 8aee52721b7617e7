package com.dralavia.beautyselfiecamera.filter.model;

/**
 * A filter the user can pick: its type, which is also its place in the list, and its name.
 */
public class FilterItem {
    private final int type;
    private final String name;

    public FilterItem(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterItem && ((FilterItem) o).type == type;
    }

    @Override
    public int hashCode() {
        return type;
    }
}
