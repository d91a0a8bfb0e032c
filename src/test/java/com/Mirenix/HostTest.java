package com.Mirenix;

import com.Mirenix.session.Host;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each test runs on a fresh device, with the host of the example session. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Host host;

    @Before
    public void startDevice() throws Exception {
        host = new Host(new PrintStream(OutputStream.nullOutputStream()));
    }

    /** The messages the app logged under the tag. */
    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
