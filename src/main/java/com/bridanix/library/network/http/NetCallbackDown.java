package com.bridanix.library.network.http;

import java.util.ArrayList;

/**
 * Events of a download batch, called on the download thread.
 */
public interface NetCallbackDown {
    /**
     * Called once at the end with the save paths that finished successfully.
     */
    void onComplete(ArrayList<String> result);

    void onOneSuccess(String url, String savePath);

    void onOneFail(String url, String savePath);

    /**
     * maxProgress is the content length, or -1 when the server did not send it.
     */
    void onOneProgress(String url, String savePath, long currentProgress, long maxProgress);
}
