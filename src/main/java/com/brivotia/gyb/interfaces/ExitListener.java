/*
 * Reports an exit choice: the caller's position and whether exit was confirmed.
 */
package com.brivotia.gyb.interfaces;

/**
 * 退出时选择事件的回调接口，当在主页面中，选择退出的时候需要有回调的接口来实现调用方法
 */

public interface ExitListener {
    public void onExitResult(int position,boolean isExit);
}
