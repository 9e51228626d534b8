/*
 * Checks under Robolectric that the Glide singleton built for the test application decodes images
 * as ARGB_8888. The decode format has no public getter here, so it is read through reflection with
 * access checks turned off.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton on first use from the application context, so this is the
        // call that applies any module configuration.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's own default is PREFER_RGB_565; only the registered module changes it.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Without this, invoke on a non-public method throws IllegalAccessException instead of
        // returning the format.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
