/*
 * Checks that getType maps each content URI published by PhotoCutProvider and PhotoCutProProvider
 * to its fixed type name, and that a path under the authority with no known match is refused with
 * IllegalArgumentException.
 */
package com.fennotia.photocut.content;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoCutProviderTest {

    @Test
    public void typeOfEachUri() {
        // A provider constructed directly, without being attached to a context, is enough for
        // getType.
        PhotoCutProvider provider = new PhotoCutProvider();
        assertEquals("MEDIA_STORE_PHOTOS", provider.getType(PhotoCutProvider.MEDIA_STORE_PHOTOS_URI));
        assertEquals("SELECTED_PHOTOS", provider.getType(PhotoCutProvider.SELECTED_PHOTOS_URI));
        assertEquals("MASKS", provider.getType(PhotoCutProvider.MASKS_URI));
        // The expected name is MASK_CATEGORYS, spelled as getType returns it.
        assertEquals("MASK_CATEGORYS", provider.getType(PhotoCutProvider.MASK_CATEGORIES_URI));
        assertEquals("MASKS_OF_CATEGORY", provider.getType(PhotoCutProvider.MASKS_OF_CATEGORY_URI));
        assertEquals("REBUILD_MASKS", provider.getType(PhotoCutProvider.REBUILD_MASKS_URI));
        // The Pro provider maps its own MASKS_URI to the same type name.
        assertEquals("MASKS", new PhotoCutProProvider().getType(PhotoCutProProvider.MASKS_URI));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriHasNoType() {
        new PhotoCutProvider().getType(Uri.parse("content://" + PhotoCutProvider.AUTHORITY + "/OTHER"));
    }
}
