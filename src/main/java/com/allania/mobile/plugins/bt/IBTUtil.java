/*
 * Operations BTPlugin calls on its single Bluetooth helper, a BT2Util or BT4Util chosen by LE
 * support: setup, scanning, connecting, sending and stopping.
 */
package com.allania.mobile.plugins.bt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IBTUtil {

    public void onInit();

    public void initBTService(boolean secure);

    public void sendMessage(String message);

    public void onDestroy();

    public void initBroadCast();

    public void initBTPlugin();

    public void cancelDiscovery();

    public void searchBT(boolean isSearch, List<String> excludeList);

    public void stopBT();

    public void connectBT(String address);

    public Map<String, String> getBTs();

    public void doDiscovery();

    public void onResume();

    public void onPause();

    /**
     * Interface fields are implicitly static and final: one address-to-name HashMap shared by
     * every helper and BTPlugin's timer.
     */
    public static Map<String, String> bts = new HashMap<String, String>();


}
