/*
 * Checks that FilterConfig gives a GPUImageFilter2D for every type in FilterTools.atom2Types, that
 * NONE gives a filter that is not one, and that getFilterByType maps MAGICBEAUTY2D to
 * MagicBeauty2D. It then fills a filter group with a transform filter and an edge-detection filter
 * and removes by type. Only the matching filter must go, leaving the same transform object as the
 * sole entry.
 */
package com.jason.atom2.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jason.atom2.filter.atom2.FilterConfig;
import com.jason.atom2.filter.atom2.GPUImageTransformFilter;
import com.jason.atom2.utils.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job C12 (filters): every filter position of the panel gets a 2D filter (ImgRender casts it to
 * GPUImageFilter2D for photos), NONE the camera pass; removing a type keeps the transform pass.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterToolsTest {

    @Test
    public void c12_filterPositionGivesA2DFilter() {
        for (FilterType type : FilterTools.atom2Types) {
            GPUImageFilter filter = new FilterConfig(type, null, null, null, null, null).getFilter();
            // The message names the type and the filter it produced, so a failing position can be
            // found from the report.
            assertTrue(type + " gives " + filter, filter instanceof GPUImageFilter2D);
        }
        GPUImageFilter none = new FilterConfig(FilterType.NONE, null, null, null, null, null).getFilter();
        assertFalse(none instanceof GPUImageFilter2D);
        assertTrue(FilterTools.getFilterByType(FilterType.MAGICBEAUTY2D) instanceof MagicBeauty2D);

        GPUImageFilterGroup group = new GPUImageFilterGroup(null);
        GPUImageTransformFilter transform = new GPUImageTransformFilter();
        group.addFilter(transform);
        group.addFilter(FilterTools.getFilterByType(FilterType.EDGEDETECTION));
        // removeFilter takes a FilterType rather than an instance; assertSame below checks that
        // the remaining filter is the original transform object, not a copy.
        group.removeFilter(FilterType.EDGEDETECTION);
        assertEquals(1, group.getFilters().size());
        assertSame(transform, group.getFilters().get(0));
    }
}
