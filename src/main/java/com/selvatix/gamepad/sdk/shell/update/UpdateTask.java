package com.selvatix.gamepad.sdk.shell.update;

public interface UpdateTask {
    void start();
}
