package com.selvatix.gamepad.sdk.shell;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {

    @Test
    public void startRunsTheChainAndLoadsTheAssetsPackWhenNoUpdateServerAnswers() throws Exception {
        ShellLaunch.reset();
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        ShellLaunch.launch();
        assertTrue(ShellLaunch.loaded(1));
    }
}
