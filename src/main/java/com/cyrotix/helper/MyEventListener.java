package com.cyrotix.helper;

/**
 * any Class that wants to get notified has to implement this interface
 */
public interface MyEventListener {

    /**
     * gets called after the asynctask is done
     */
    void onEventCompleted();

    /**
     * gets called when the asynctask has failed
     */
    void onEventFailed();

}
