package com.dalvotec.mabthon;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    // Online means a network interface other than loopback is up.
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e) {
            // No interface could be read, so there is no connection.
        }
        return false;
    }
}
