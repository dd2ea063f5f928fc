package com.selvatix.gamepad.sdk.shell.update;

import com.common.zip.ZipUtils;
import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.task.TaskRunner;
import com.selvatix.gamepad.sdk.shell.util.DexLauncher;
import com.selvatix.gamepad.sdk.shell.util.FileUtils;
import com.selvatix.gamepad.sdk.shell.util.LogUtils;
import com.selvatix.gamepad.sdk.shell.util.ShellPaths;
import com.selvatix.gamepad.sdk.shell.util.XorCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ShellLoader implements UpdateTask {
    private int version;

    private String resPath;
    private String md5;

    /**
     * Copy all bytes of the given input to the given output.
     *
     * @param in     The resource from which to read.
     * @param out    The resource to write to.
     * @throws IOException If an I/O error occurs.
     */
    private void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int l;

        while (true) {
            l = in.read(buffer);
            if (l == -1) break;
            out.write(buffer, 0, l);
        }
    }

    /**
     * 解压三方库
     */
    private void extractThirdLibs(ZipFile zipFile) {
        if (zipFile == null) {
            return;
        }
        final String THIRDPATH="thridLibFiles/";
        for (Enumeration<? extends ZipEntry> enumeration = zipFile.entries(); enumeration
                .hasMoreElements(); ) {
            ZipEntry entry = enumeration.nextElement();
            String zipEntryName = entry.getName();
            //将三方库解压到dex目录
            if (zipEntryName.contains(THIRDPATH)) {
                //取出文件名
                String fileName = zipEntryName.substring(THIRDPATH.length(), zipEntryName.length());
                InputStream input = null;
                OutputStream output = null;
                try {
                    String dexDir = new File(ShellPaths.getDexDir(ShellGlobal.mContext)).getCanonicalPath();
                    if (!new File(dexDir, fileName).getCanonicalPath().startsWith(dexDir + File.separator)) {
                        throw new IOException("outside the dex directory: " + zipEntryName);
                    }
                    output = FileUtils.openOutputStream(dexDir+"/"+ fileName);
                    input = zipFile.getInputStream(entry);
                    copyStream(input, output);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 将数据包中的classes.dex和三方库解压到指定的目录
     */
    private void extractDex() {
        InputStream in = null;
        OutputStream out = null;
        ZipFile zip = null;
        File file = null;
        try {
            String res = ShellPaths.getPackPath(ShellGlobal.mContext);
            String jarPath= ShellPaths.getDexJarPath(ShellGlobal.mContext);
            zip = new ZipFile(new File(res));

            in = zip.getInputStream(zip.getEntry("classes.dex"));
            out = FileUtils.openOutputStream(jarPath);
            copyStream(in, out);
            out.flush();

            //拷贝三方库文件
            extractThirdLibs(zip);
            //解压classes.jar
            ZipUtils.unzip(new File(jarPath),new File(ShellPaths.getDexDir(ShellGlobal.mContext)));
            //删除之前的jar包
            file=new File(jarPath);
            if(file.exists()){
                file.delete();
            }
            //将解压出来的文件夹重新打包到jar文件
            ZipUtils.zip(new File(ShellPaths.getDexDir(ShellGlobal.mContext)),file);
            //删除解压出来的文件夹
            FileUtils.deleteRecursively(ShellPaths.getDexDir(ShellGlobal.mContext));
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (zip != null) {
                try {
                    zip.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 释放数据包中的资源
     */
    private void unpackResources() {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(resPath);
            out = FileUtils.openOutputStream(ShellPaths.getPackPath(ShellGlobal.mContext));
            XorCodec.decodeStream(in, out);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 复制assets中的数据包到相应的目录，并以assets中的版本号和md5为当前版本
     */
    private void copyAssetData() {
        try {
            version = ShellPaths.readAssetVersion(ShellGlobal.mContext);
            resPath = ShellPaths.getBaseDir() + "/" + version + "/update";
            md5 = ShellPaths.readAssetMd5(ShellGlobal.mContext);

            InputStream inputStream = ShellGlobal.mContext.getAssets().open("kyx_data");
            OutputStream outputStream = FileUtils.openOutputStream(resPath);
            FileUtils.copyStream(inputStream, outputStream);

            //update version and md5
            ShellPaths.writeVersion(version);
            ShellPaths.writeMd5(md5);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void loadDex() {
        LogUtils.info("\u52a0\u8f7ddex");
        String dex = ShellPaths.getDexJarPath(ShellGlobal.mContext);
        String path = ShellPaths.getDexTempDir(ShellGlobal.mContext);
        File tmp = new File(path);
        tmp.mkdirs();
        DexLauncher.loadDex(ShellGlobal.mContext, dex, path, TaskRunner.getInstance().isForced());
    }

    /**
     * 判断是否已经进行解压分离动作
     */
    private boolean isExtracted() {
        String res = ShellPaths.getPackPath(ShellGlobal.mContext);
        String dex = ShellPaths.getDexJarPath(ShellGlobal.mContext);

        File resFile = new File(res);
        File dexFile = new File(dex);

        return resFile.exists() && dexFile.exists();
    }

    public void loadShell() {
        version = ShellPaths.getVersion(ShellGlobal.mContext);
        md5 = ShellPaths.readMd5(ShellGlobal.mContext);
        resPath = ShellPaths.getVersionedDir() + "/update";
        LogUtils.info("version=" + version + ", md5=" + md5 + ", resPath=" + resPath);

        File update = new File(resPath);
        if (!update.exists() || ShellPaths.readAssetVersion(ShellGlobal.mContext) > version) {
            copyAssetData();
        } else if (!ShellPaths.checkMd5(resPath, md5)) {
            copyAssetData();
        }

        if (!isExtracted()) {
            LogUtils.info("\u5206\u89e3resc\u548cdex");
            unpackResources();
            extractDex();
            ShellPaths.writeConfigVersion();
        }

        loadDex();
    }

    @Override
    public void start() {
        LogUtils.info(this.getClass().getSimpleName());
        loadShell();
        TaskRunner.getInstance().runNext();
    }

}
