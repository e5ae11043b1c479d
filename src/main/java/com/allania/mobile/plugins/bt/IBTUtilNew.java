/*
 * Helper contract for BTPluginNew: connect, send and stop take an address, so one helper can hold
 * several links, and stopAll drops them all.
 */
package com.allania.mobile.plugins.bt;

import java.util.Map;

public interface IBTUtilNew{

    void onInit();

    void initBTService();

    void sendMessage(String message, String address);

    void sendMessageToPlugin(String type, String data, String address);

    void onDestroy();

    void cancelDiscovery();

    void searchBT();

    void stopBT(String address);

    void connectBT(String address);

    void stopAll();

    Map<String, String> getBTs();

    void doDiscovery();

    void receiveMessageFromService(String type, String content, String address);
}
