package com.nornezo.ipc;

// The auth service's answer to a device, order-plan or order-status call.
interface AuthListener {
    void result(int nResult, String message, int place, int nRetry);
}
