package com.bridanix.library.base.iml;

/**
 * Progress of a download; the download stops as soon as canUse() answers false.
 */
public interface FileDownCallback {
    void downCallback(int downloaded, int total);

    boolean canUse();
}
