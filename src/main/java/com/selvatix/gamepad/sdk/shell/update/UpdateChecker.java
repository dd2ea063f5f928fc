package com.selvatix.gamepad.sdk.shell.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.task.TaskRunner;
import com.selvatix.gamepad.sdk.shell.util.LogUtils;
import com.selvatix.gamepad.sdk.shell.util.ShellPaths;
import com.selvatix.gamepad.sdk.shell.util.StatusStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker implements UpdateTask {
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private ProgressDialog progressDialog;

    private String getMacAddress() {
        try {
            WifiManager wifi = (WifiManager) ShellGlobal.mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String md5(String input, String charset) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes(charset));
            result = toHex(digest.digest());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    public static String signUrl(String url, String body) {
        String sign;

        try {
            URI uri = new URI(url);
            String md5 = md5(uri.getHost() + uri.getPath(), "UTF-8");
            sign = md5(md5 + body, "UTF-8");

            return body + "&key=" + sign;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return body;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            ret.append(HEX_DIGITS[(bytes[i] & 0xF0) >>> 4]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return ret.toString();
    }

    private void updateProgress(final int progress) {
        ShellGlobal.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage("\u6b63\u5728\u66f4\u65b0\uff1a" + progress + "%");
                    progressDialog.setMax(100);
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    private void downloadUpdate(int version, String url, String checkMd5, boolean isForced) {
        StatusStore.saveBoolean(ShellGlobal.mContext, StatusStore.updateStartKey, true);//开始下载
        InputStream is = null;
        FileOutputStream out = null;
        File file = null;
        File tempFile = null;
        boolean nextStarted = false;

        try {
            String path = ShellPaths.getBaseDir() + "/" + version + "/update";
            LogUtils.debug(path);
            file = new File(path);
            if (file.exists()) {
                //版本号文件存在
                LogUtils.info("kyx_update version file exists");
                boolean isMatch = ShellPaths.checkMd5(path, checkMd5);
                LogUtils.info("kyx_update check md5:" + isMatch);
                if (isMatch) {
                    LogUtils.info("kyx_update local have");
                    ShellPaths.writeVersion(version);
                    ShellPaths.writeMd5(checkMd5);
                    TaskRunner.getInstance().runNext();
                    return;
                }
            }

            //不是强制更新就继续执行下一个任务
            //如果是强制更新就走showProgressDialog
            if (!isForced) {
                nextStarted = true;
                TaskRunner.getInstance().runNext();
            } else {
                showProgressDialog();
            }

            LogUtils.info("kyx_update download");
            String tempPath = ShellPaths.getBaseDir() + "/" + version + "/updatetemp";
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            long total = conn.getContentLength();
            tempFile = new File(tempPath);
            File dir = tempFile.getParentFile();

            if (!dir.exists()) {
                dir.mkdirs();
            }
            is = conn.getInputStream();
            out = new FileOutputStream(tempFile);

            byte[] buf = new byte[1024];
            int ch;
            long count = 0;

            while ((ch = is.read(buf)) != -1) {
                out.write(buf, 0, ch);
                count += ch;
                if (!isForced || total <= 0) {
                    continue;
                }
                int progress = (int) ((count / (double) total) * 100);
                updateProgress(progress);
            }

            LogUtils.debug("\u4e0b\u8f7d\u6210\u529f");
            StatusStore.saveBoolean(ShellGlobal.mContext, StatusStore.updateSuccessKey, true);//下载成功

            if (isForced) {
                dismissProgressDialog();
            }
        } catch (Throwable t) {
            if (isForced) {
                dismissProgressDialog();
            }
            // the next task has already started; CheckThread must not start another
            if (nextStarted) {
                t.printStackTrace();
                return;
            }
            throw sneakyThrow(t);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //更新成功，进行缓存文件的重命名，确认更新
        try {
            if (tempFile.exists()) {
                //如果存在，进行重命名
                LogUtils.debug("\u91cd\u547d\u540d\uff0c\u5e76\u4e14\u91cd\u65b0\u5199\u5165\u7248\u672c\u53f7");
                tempFile.renameTo(file);
                ShellPaths.writeVersion(version);
                ShellPaths.writeMd5(checkMd5);
            }
        } catch (Throwable t) {
            if (nextStarted) {
                t.printStackTrace();
                return;
            }
            throw sneakyThrow(t);
        }

        if (isForced) {
            TaskRunner.getInstance().runNext();
        }
    }

    private void showProgressDialog() {
        ShellGlobal.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ShellGlobal.mContext);
                    progressDialog.setMessage("\u6b63\u5728\u66f4\u65b0\uff1a0%");
                    progressDialog.setTitle("\u6b63\u5728\u66f4\u65b0");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    private void dismissProgressDialog() {
        ShellGlobal.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private class CheckThread extends Thread {
        @Override
        public void run() {
            InputStream is = null;
            HttpURLConnection conn = null;

            try {
                int baseVersion = ShellPaths.readAssetVersion(ShellGlobal.mContext);
                LogUtils.info("\u83b7\u53d6asset\u4e2d\u7684\u7248\u672c\u53f7\u4fe1\u606f\uff1a" + baseVersion);
                int currentVersion = ShellPaths.getVersion(ShellGlobal.mContext);
                LogUtils.info("\u83b7\u53d6\u5185\u7f6e\u50a8\u5b58\u5361\u4e2d\u7684\u7248\u672c\u53f7\u4fe1\u606f\uff1a" + currentVersion);
                String mac = getMacAddress();
                String channel = ShellPaths.getChannel(ShellGlobal.mContext);
                String packagename = ShellGlobal.mContext.getPackageName();

                if (mac == null)
                    mac = "";

                if (channel == null)
                    channel = "";

                if (packagename == null)
                    packagename = "";

                StringBuilder postBody = new StringBuilder();
                postBody.append("mac=").append(URLEncoder.encode(mac, "UTF-8")).append("&");
                postBody.append("baseVersion=").append(baseVersion).append("&");
                postBody.append("currentVersion=").append(currentVersion).append("&");
                postBody.append("channel=").append(URLEncoder.encode(channel, "UTF-8")).append("&");
                postBody.append("packagename=").append(URLEncoder.encode(packagename, "UTF-8"));

                String url = "http://api.updates.example/tvapi/checkupdates.php";
                String paramString = signUrl(url, postBody.toString());
                StringBuilder sb = new StringBuilder(url).append("?").append(paramString);
                LogUtils.debug(sb.toString());

                conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                is = conn.getInputStream();

                byte[] buffer = new byte[1024];
                int len;
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                while ((len = is.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                byte[] data = outStream.toByteArray();
                String content = new String(data, "UTF-8");
                LogUtils.info("kyx_update content:" + content);

                JSONArray array = new JSONObject(content).getJSONArray("rows");

                if (array.length() > 0) {
                    JSONObject obj = array.getJSONObject(0);

                    int version = obj.getInt("version");
                    String downloadUrl = obj.getString("url");
                    String md5 = obj.getString("md5");
                    boolean isForced = Boolean.valueOf(obj.getString("force"));

                    TaskRunner.getInstance().setForced(isForced);
                    handleVersion(ShellGlobal.mContext, version, downloadUrl, md5, isForced);

                    return;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            TaskRunner.getInstance().runNext();
        }
    }

    @Override
    public void start() {
        new CheckThread().start();
    }

    public void handleVersion(Context context, int version, String url, String checkMd5, boolean isForced) {
        /*
         * 如果当前最新的版本号比用户版本号大，则更新，
         * url为空时直接执行下一个任务
         */
        if (version > ShellPaths.getVersion(context)) {
            LogUtils.info("kyx_update version low");
            if (!TextUtils.isEmpty(url)) {
                downloadUpdate(version, url, checkMd5, isForced);
            } else {
                TaskRunner.getInstance().runNext();
            }
        } else {
            TaskRunner.getInstance().runNext();
        }
    }

}
