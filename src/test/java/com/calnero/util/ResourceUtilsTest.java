package com.calnero.util;

import static org.junit.Assert.assertEquals;

import com.calnero.play.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resources are found by name in the app's package; an unknown name gives 0. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {

    @Test
    public void findsResourcesByName() {
        assertEquals(R.layout.jz_layout_std, ResourceUtils.getLayoutId("jz_layout_std"));
        assertEquals(R.id.start, ResourceUtils.getId("start"));
        assertEquals(R.drawable.jz_fullscreen, ResourceUtils.getDrawableId("jz_fullscreen"));
        assertEquals(R.id.loading, ResourceUtils.getRsId("id", "loading"));
        assertEquals(0, ResourceUtils.getId("no_such_view"));
        assertEquals(0, ResourceUtils.getStringId("no_such_text"));
    }
}
