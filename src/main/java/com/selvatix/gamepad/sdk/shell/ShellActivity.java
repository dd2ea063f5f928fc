package com.selvatix.gamepad.sdk.shell;

import android.app.Activity;
import android.os.Bundle;

import com.selvatix.gamepad.sdk.shell.task.TaskRunner;
import com.selvatix.gamepad.sdk.shell.update.ShellLoader;
import com.selvatix.gamepad.sdk.shell.update.UpdateChecker;

public class ShellActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShellGlobal.mContext = this;
        TaskRunner.getInstance().add(new UpdateChecker());
        TaskRunner.getInstance().add(new ShellLoader());
        TaskRunner.getInstance().runNext();
    }
}
