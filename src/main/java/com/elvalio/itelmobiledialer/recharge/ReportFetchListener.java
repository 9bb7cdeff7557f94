package com.elvalio.itelmobiledialer.recharge;

/**
 * Result of a {@link ReportFetchTask}: 1 the first request failed, 2 the second request failed,
 * 3 the answer could not be read, 4 done (the rows are in the list).
 */
interface ReportFetchListener {
    /**
     * Results 1 to 3 arrive on the fetching thread, and 4 on the screen's handler.
     */
    void onFetchResult(int result);
}
