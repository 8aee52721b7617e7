/*
 * Holds the list it is given, not a copy, so later changes to that list show through getFilters.
 */
package com.dralavia.beautyselfiecamera.effect;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A chain of filters drawn one after another.
 */
public class FilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public FilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    public List<GPUImageFilter> getFilters() {
        return filters;
    }
}
