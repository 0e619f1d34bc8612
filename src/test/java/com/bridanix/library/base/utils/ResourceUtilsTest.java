/*
 * Checks ResourceUtils lookups and size conversions on a 360 by 640 dp screen at xhdpi, where one
 * dp is two pixels. At that density 10.3 dp is 20.6 px, which dp2px is expected to cut to 20 and
 * dip2px to round to 21. The screen comes out at 720 by 1280 pixels.
 */
package com.bridanix.library.base.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.bridanix.library.R;
import com.bridanix.library.SdkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResourceUtilsTest extends SdkTest {

    @Test
    public void looksUpResourcesAndConvertsSizes() {
        assertEquals(R.string.app_name, ResourceUtils.getStringId("app_name"));
        assertEquals(0, ResourceUtils.getStringId("no_such_name"));
        assertEquals("Bridanix Library", ResourceUtils.getString(R.string.app_name));
        assertEquals(Color.BLACK, ResourceUtils.getColor(android.R.color.black));
        assertEquals(96f, ResourceUtils.getDimension(android.R.dimen.app_icon_size), 0f);
        assertEquals(96, ResourceUtils.getDimensionPixelSize(android.R.dimen.app_icon_size));
        assertEquals(20, ResourceUtils.dp2px(10.3f));
        assertEquals(21, ResourceUtils.dip2px(10.3f));
        assertEquals(720, ResourceUtils.width());
        assertEquals(1280, ResourceUtils.height());
    }
}
