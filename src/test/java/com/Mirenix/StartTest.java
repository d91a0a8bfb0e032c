package com.Mirenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends HostTest {
    @Test
    public void mainActivityLoadsThePluginsOfConfigXmlAndOneAnswers() throws Exception {
        host.start(null);

        assertTrue(host.plugin("PriGetConfigPreferencesPlugin") instanceof PriGetConfigPreferencesPlugin);
        String call = host.exec("PriGetConfigPreferencesPlugin", "get", "[\"applicationId\"]");
        assertEquals("{\"applicationId\":\"com.Mirenix\"}", host.result(call).message);
    }
}
