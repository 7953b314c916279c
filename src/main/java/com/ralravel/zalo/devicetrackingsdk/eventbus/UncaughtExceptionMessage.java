package com.ralravel.zalo.devicetrackingsdk.eventbus;

public class UncaughtExceptionMessage {
    public final Throwable exception;

    public UncaughtExceptionMessage(Throwable exception) {
        this.exception = exception;
    }
}
