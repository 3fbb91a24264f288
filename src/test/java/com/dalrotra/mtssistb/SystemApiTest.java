/*
 * Tests SystemApi.getInitUrl, feeding each call one queued answer from the provider's mock web
 * server and checking the integer result and the shared variables left behind. An approved box
 * whose answer names an app server gives 1. A missing app_server gives 0. success false with no
 * distribution type gives -2. An HTTP error, or an ota_server endpoint with no data_server, gives
 * -1.
 */
package com.dalrotra.mtssistb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SystemApiTest {
    private Host host;
    private SystemApi api;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
        // A QueueDispatcher serves enqueued responses in order, one per request, so the body that
        // init enqueues is what the next getInitUrl request receives.
        host.provider.server.setDispatcher(new QueueDispatcher());
        api = new SystemApi(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    /**
     * Enqueues before calling, since getInitUrl's request takes whatever response is next in the
     * queue.
     */
    private int init(String answer) {
        host.provider.server.enqueue(new MockResponse().setBody(answer));
        return api.getInitUrl();
    }

    @Test
    public void initStoresServersOfAnApprovedBox() {
        String answer = "{\"success\":true,\"distribution_type\":\"DVB-C\",\"customer_guid\":\"g1\","
                + "\"app_server\":\"https://app\",\"api_server\":\"https://api\",\"data_server\":\"https://data\","
                + "\"drm_server\":{\"widevine\":\"https://wv\"},"
                + "\"ota_server\":{\"version\":200,\"endpoint\":\"/fw.zip\",\"filename_md5\":\"abc\",\"file_size\":10}}";
        assertEquals(1, init(answer));
        assertEquals("https://app", api.getSharedVar("appURL"));
        // The widevine URL is stored with a fixed query appended to the drm_server value, not as
        // given.
        assertEquals("https://wv?pX=E5625E", api.getSharedVar("widevineUrl"));
        assertEquals("https://data/fw.zip", api.getSharedVar("otaFileUrl"));
        assertEquals("200", api.getSharedVar("otaFwVersion"));
        assertTrue(api.getSharedVarBoolean("mac_address_approved"));
        assertEquals(1, api.isHybrid());
    }

    @Test
    public void initWithoutDistributionTypeIsNotApproved() {
        // Seeding appURL first shows that a rejected answer clears an earlier value rather than
        // keeping it.
        api.setSharedVar("appURL", "https://old");
        assertEquals(-2, init("{\"success\":false}"));
        assertFalse(api.getSharedVarBoolean("mac_address_approved"));
        assertNull(api.getSharedVar("appURL"));
    }

    @Test
    public void initWithoutAppServerGivesZero() {
        assertEquals(0, init("{\"success\":true,\"distribution_type\":\"OTT\"}"));
        assertEquals(0, api.isHybrid());
    }

    @Test
    public void initErrorsGiveMinusOne() {
        host.provider.server.enqueue(new MockResponse().setResponseCode(403));
        assertEquals(-1, api.getInitUrl());
        // ota_server's endpoint needs data_server
        assertEquals(-1, init("{\"distribution_type\":\"OTT\",\"ota_server\":{\"endpoint\":\"/fw\"}}"));
    }
}
