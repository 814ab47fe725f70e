package com.nornezo.ipc;

// The auth service's answer to queryPrice.
interface onQueryPriceListener {
    void onPriceResult(int nResult, String message, String price, int nLimitDay);
}
