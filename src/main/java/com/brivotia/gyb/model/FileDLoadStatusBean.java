/*
 * Plain mutable bean holding a download's status code and progress value; both start at zero and
 * nothing here limits their range.
 */
package com.brivotia.gyb.model;

/**
 * 文件下载的状态及进度信息
 */

public class FileDLoadStatusBean {
    /**
     * 下载状态
     */
    private int downStatus;
    private int progress;

    public int getDownStatus() {
        return downStatus;
    }

    public void setDownStatus(int downStatus) {
        this.downStatus = downStatus;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }


}
