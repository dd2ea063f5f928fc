package com.selvatix.gamepad.sdk.shell;

import com.selvatix.gamepad.sdk.shell.task.TaskRunner;
import com.selvatix.gamepad.sdk.shell.util.FileUtils;
import com.selvatix.gamepad.sdk.shell.util.ShellPaths;

import java.io.File;

import dalvik.system.PathClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs ShellActivity with Robolectric as the Android host (README).
 * Its name doesn't end in Test, so only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLaunch {

    /** ShellActivity with the PathClassLoader an app has on Android; Robolectric's own loader has no dex elements. */
    public static class HostActivity extends ShellActivity {
        private final ClassLoader classLoader = new PathClassLoader("", ShellLaunch.class.getClassLoader());

        @Override
        public ClassLoader getClassLoader() {
            return classLoader;
        }
    }

    /** Clears what an earlier test left under the shell's base dir. */
    public static void reset() {
        ShellGlobal.mContext = RuntimeEnvironment.getApplication();
        FileUtils.deleteRecursively(ShellPaths.getBaseDir());
        TaskRunner.getInstance().setForced(false);
    }

    /** Whether the merged jar of that version exists and was added to the context's class loader. */
    public static boolean loaded(int version) {
        String jar = ShellPaths.getBaseDir() + "/" + version + "/classes.jar";
        return new File(jar).exists() && ShellGlobal.mContext.getClassLoader().toString().contains(jar);
    }

    /** Starts ShellActivity, waits for its task chain and runs what it posted to the main thread. */
    public static void launch() throws InterruptedException {
        Robolectric.buildActivity(HostActivity.class).setup();
        awaitChain();
    }

    /** Waits for the update check's thread, through which the chain goes on, and runs what it posted to the main thread. */
    public static void awaitChain() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$CheckThread")) {
                thread.join();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        launch();
        System.out.println("shell version " + ShellPaths.getVersion(ShellGlobal.mContext)
                + ", class loader " + ShellGlobal.mContext.getClassLoader());
    }
}
