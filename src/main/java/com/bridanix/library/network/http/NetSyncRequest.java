package com.bridanix.library.network.http;

import java.util.ArrayList;

/**
 * Result of a blocking request.
 */
public class NetSyncRequest {
    /**
     * The raw body, null on an I/O error.
     */
    public String data;
    /**
     * True for an HTTP 2xx answer; for a download, true when every url was saved.
     */
    public boolean isSuccess;
    /**
     * The save paths of a download that finished successfully.
     */
    public ArrayList<String> successPath = new ArrayList<>();
}
