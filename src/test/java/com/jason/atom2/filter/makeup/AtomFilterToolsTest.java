/*
 * Checks AtomFilterTools' lookups by index and by type, and FilterAdjuster, by reading private
 * fields of AtomIFImageLookupFilter by reflection. Index 1 gives a filter the adjuster cannot
 * change. Index 2 gives the ziran lookup table at intensity 0.38, which adjust then changes. An
 * index past the end falls back to the last table. Finally, every lookup filter among atom2Types
 * has its table decoded and must be 512 by 512.
 */
package com.jason.atom2.filter.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jason.atom2.R;
import com.jason.atom2.utils.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Job C12 (filters): the filter picker's index selects the lookup table and strength named in
 * AtomFilterTools, the strength bar drives the intensity, and every table ships at 512x512.
 */
@RunWith(RobolectricTestRunner.class)
public class AtomFilterToolsTest {

    private static Object field(Object filter, String name) throws Exception {
        // getDeclaredField finds only fields declared in AtomIFImageLookupFilter itself, not
        // inherited ones; a wrong name throws NoSuchFieldException.
        Field f = AtomIFImageLookupFilter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(filter);
    }

    @Test
    public void c12_filterIndexPicksItsLookupTable() throws Exception {
        assertFalse(new AtomFilterTools.FilterAdjuster(AtomFilterTools.getFilterByIndex(1)).canAdjust());

        AtomGPUImageFilter ziran = AtomFilterTools.getFilterByIndex(2);
        assertTrue(ziran instanceof AtomIFImageLookupFilter);
        assertEquals(R.drawable.ziranfilter, field(ziran, "mLookupResource"));
        assertEquals(0.38f, (float) field(ziran, "mIntensity"), 0f);
        AtomFilterTools.FilterAdjuster adjuster = new AtomFilterTools.FilterAdjuster(ziran);
        assertTrue(adjuster.canAdjust());
        // adjust(75) must give intensity 0.75, that is the bar value divided by 100, within 1e-6.
        adjuster.adjust(75);
        assertEquals(0.75f, (float) field(ziran, "mIntensity"), 1e-6f);

        // past the end the last table is used
        assertEquals(R.drawable.lut111, field(AtomFilterTools.getFilterByIndex(99), "mLookupResource"));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off, the decoder does not rescale the bitmap for screen density, so the
        // decoded size is the size shipped in the resource.
        options.inScaled = false;
        for (FilterType type : AtomFilterTools.atom2Types) {
            AtomGPUImageFilter filter = AtomFilterTools.getFilterByType(type);
            // Filters that are not lookup filters have no table, so they are skipped.
            if (filter instanceof AtomIFImageLookupFilter) {
                Bitmap lut = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                        (int) field(filter, "mLookupResource"), options);
                assertNotNull(type.name(), lut);
                assertEquals(type.name(), 512, lut.getWidth());
                assertEquals(type.name(), 512, lut.getHeight());
            }
        }
    }
}
