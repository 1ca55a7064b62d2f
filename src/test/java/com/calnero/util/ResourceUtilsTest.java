package com.calnero.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calnero.play.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resources are found by name in the app's package; an unknown name gives 0. Styleable arrays are built by name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {

    @Test
    public void findsResourcesByName() {
        assertEquals(R.layout.jz_layout_std, ResourceUtils.getLayoutId("jz_layout_std"));
        assertEquals(R.id.start, ResourceUtils.getId("start"));
        assertEquals(R.drawable.jz_fullscreen, ResourceUtils.getDrawableId("jz_fullscreen"));
        assertEquals(R.id.loading, ResourceUtils.getRsId("id", "loading"));
        // Unknown names give 0 rather than throwing.
        assertEquals(0, ResourceUtils.getId("no_such_view"));
        assertEquals(0, ResourceUtils.getStringId("no_such_text"));
    }

    /** A library's R.styleable: "box" holds two framework attributes; "boxLarge" begins with its name. */
    public static final class Styleable {
        /**
         * The zeros are never returned; the result holds the framework ids named by the index
         * fields.
         */
        public static final int[] box = {0, 0};
        public static final int box_android_textSize = 0;
        public static final int box_android_textColor = 1;
        /**
         * boxLarge's fields also begin with "box", yet its gravity must stay out of box's array.
         */
        public static final int[] boxLarge = {0};
        public static final int boxLarge_android_gravity = 0;
    }

    @Test
    public void styleableArrayTakesItsOwnFrameworkAttributes() {
        // The order follows the index fields: textSize at 0, textColor at 1.
        assertArrayEquals(new int[]{android.R.attr.textSize, android.R.attr.textColor},
                ResourceUtils.getStyleableIntArray(Styleable.class, "box"));
    }
}
