package com.selvatix.gamepad.sdk.shell.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.ShellLaunch;
import com.selvatix.gamepad.sdk.shell.util.DexLauncher;
import com.selvatix.gamepad.sdk.shell.util.FileUtils;
import com.selvatix.gamepad.sdk.shell.util.ShellPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import dalvik.system.PathClassLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellLoaderTest {
    private static final String ASSET_MD5 = "e3e3a20ccd1e41547d1cb2569feefaba";

    @Before
    public void setUp() {
        ShellLaunch.reset();
        ShellGlobal.mContext = withLoader(new PathClassLoader("", getClass().getClassLoader()));
    }

    private static Context withLoader(final ClassLoader loader) {
        return new ContextWrapper(ShellGlobal.mContext) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
    }

    private static void writeUpdate(int version, byte[] data) throws Exception {
        File update = new File(ShellPaths.getBaseDir() + "/" + version + "/update");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), data);
    }

    /** Writes data as version 1's update and records that version with the data's md5. */
    private static void recordUpdate(byte[] data) throws Exception {
        writeUpdate(1, data);
        ShellPaths.writeVersion(1);
        ShellPaths.writeMd5(FileUtils.getFileMd5(new File(ShellPaths.getBaseDir() + "/1/update")));
    }

    @Test
    public void freshInstallMergesAndLoadsTheAssetsPack() throws Exception {
        new ShellLoader().start();

        String jar = ShellPaths.getDexJarPath(ShellGlobal.mContext);
        try (ZipFile zip = new ZipFile(jar)) {
            assertNotNull(zip.getEntry("classes.dex"));
            assertNotNull(zip.getEntry("third.txt"));
        }
        assertEquals("1", new String(Files.readAllBytes(Paths.get(ShellPaths.getBaseDir(), "version"))));
        assertEquals(ASSET_MD5, new String(Files.readAllBytes(Paths.get(ShellPaths.getBaseDir(), "md5"))));
        assertTrue(ShellGlobal.mContext.getClassLoader().toString().contains(jar));
    }

    @Test
    public void newerRecordedVersionFailingItsMd5IsReplacedByTheAssetsPack() throws Exception {
        ShellPaths.writeVersion(5);
        ShellPaths.writeMd5(ASSET_MD5);
        writeUpdate(5, "broken".getBytes());

        new ShellLoader().start();

        assertEquals(1, ShellPaths.getVersion(ShellGlobal.mContext));
        assertTrue(ShellLaunch.loaded(1));
    }

    @Test
    public void packWithWrongCheckBytesIsNotTakenAsGood() throws Exception {
        byte[] data = Files.readAllBytes(Paths.get("src/main/assets/kyx_data"));
        data[1024] ^= 1; // the first block's first check byte
        recordUpdate(data);

        assertThrows(RuntimeException.class, () -> new ShellLoader().start());
        assertFalse(new File(ShellPaths.getDexJarPath(ShellGlobal.mContext)).exists());
    }

    /** A zip of name with data and of an empty entry other. */
    private static byte[] zip(String name, byte[] data, String other) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
            out.putNextEntry(new ZipEntry(other));
        }
        return bytes.toByteArray();
    }

    /** data in the pack format: 1024-byte blocks, each followed by its two check bytes (the key is zero). */
    private static byte[] encode(byte[] data) {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        for (int start = 0; start < data.length; start += 1024) {
            int end = Math.min(start + 1024, data.length);
            byte check = 0;
            for (int i = start; i < end; i++) {
                check ^= data[i];
            }
            pack.write(data, start, end - start);
            pack.write(check);
            pack.write(check);
        }
        return pack.toByteArray();
    }

    @Test
    public void entriesNamedOutsideTheDexDirAreNotWritten() throws Exception {
        File outside = new File(ShellPaths.getBaseDir(), "outside");
        byte[][] packs = {
                zip("classes.dex", zip("classes.dex", new byte[0], "a"), "thridLibFiles/../../outside"),
                zip("classes.dex", zip("classes.dex", new byte[0], "../../outside"), "thridLibFiles/a")};
        for (byte[] pack : packs) {
            ShellLaunch.reset();
            recordUpdate(encode(pack));

            assertThrows(RuntimeException.class, () -> new ShellLoader().start());
            assertFalse(outside.exists());
        }
    }

    @Test
    public void forcedPackGoesBeforeTheAppsOwnDexAndAPlainOneAfter() {
        String app = new File("pom.xml").getAbsolutePath();
        String pack = new File("stubs/packs/2").getAbsolutePath();
        String odex = ShellPaths.getDexTempDir(ShellGlobal.mContext);
        for (boolean forced : new boolean[] {true, false}) {
            ClassLoader loader = new PathClassLoader(app, getClass().getClassLoader());
            DexLauncher.loadDex(withLoader(loader), pack, odex, forced);
            assertEquals(forced, loader.toString().indexOf(pack) < loader.toString().indexOf(app));
        }
    }
}
