/*
 * Checks how NetCache maps each ApiType to a base url taken from a cached JSON object, falling
 * back to the local server address.
 */
package com.bridanix.library.base;

import static org.junit.Assert.assertEquals;

import com.bridanix.library.SdkTest;
import com.bridanix.library.base.net.api.ApiType;
import com.bridanix.library.base.net.api.NetCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetCacheTest extends SdkTest {
    private static final String BASE = "http://127.0.0.1:18931";

    @Test
    public void cachedUrlPerApiTypeButNotInit() {
        // As the expected string shows, INIT still gets the base url and ACCCESS_IMAGE shares the
        // "default" entry.
        NetCache.cacheUrl("{\"default\":\"d\",\"action\":\"a\",\"pay\":\"p\",\"upload\":\"u\","
                + "\"plugin\":\"g\",\"app_update\":\"v\"}");
        StringBuilder urls = new StringBuilder();
        for (ApiType type : ApiType.values()) {
            urls.append(type).append('=').append(NetCache.getUrl(type)).append(' ');
        }
        assertEquals("INIT=" + BASE + " DEFAULT=d ACTION=a PAY=p UPLOAD=u ACCCESS_IMAGE=d PLUGIN=g APP_UPDATE=v ",
                urls.toString());
    }

    @Test
    public void noCacheBadJsonOrMissingKeyGiveBaseUrl() {
        // No cache, unparsable JSON, and JSON that lacks the type's key each fall back to BASE.
        assertEquals(BASE, NetCache.getUrl(ApiType.DEFAULT));
        NetCache.cacheUrl("{not json");
        assertEquals(BASE, NetCache.getUrl(ApiType.ACTION));
        NetCache.cacheUrl("{\"upload\":\"u\"}");
        assertEquals(BASE, NetCache.getUrl(ApiType.PAY));
    }
}
