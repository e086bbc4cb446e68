/*
 * Empty marker interface that MainActivity implements for MainPresenter's constructor.
 */
package com.brivotia.gyb.ui;

public interface MainView {

}
