package com.Mirenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mirenix.session.Host;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    public static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

    @Test
    public void mainActivityLoadsThePluginsOfConfigXmlAndOneAnswers() throws Exception {
        Host host = new Host(QUIET);
        host.start(null);

        assertTrue(host.plugin("PriGetConfigPreferencesPlugin") instanceof PriGetConfigPreferencesPlugin);
        String call = host.exec("PriGetConfigPreferencesPlugin", "get", "[\"applicationId\"]");
        assertEquals("{\"applicationId\":\"com.Mirenix\"}", host.result(call).message);
    }
}
