package com.evvania.katalon.machine.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Identifies this machine, e.g. for licences bound to it.
 */
public class MachineUtil {

    private static String machineId;

    /**
     * A stable fingerprint of the machine: a SHA-256 hash of its host name, operating system and the
     * hardware addresses of its network interfaces (sorted, so their order does not matter).
     */
    public static synchronized String getMachineId() {
        if (machineId == null) {
            List<String> parts = new ArrayList<>();
            parts.add(System.getProperty("os.name", ""));
            parts.add(System.getProperty("os.arch", ""));
            parts.add(hostName());
            parts.addAll(hardwareAddresses());
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
                machineId = HexFormat.of().formatHex(digest);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return machineId;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "";
        }
    }

    private static List<String> hardwareAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                if (address != null && address.length > 0 && !networkInterface.isLoopback()
                        && !networkInterface.isVirtual()) {
                    addresses.add(HexFormat.of().formatHex(address));
                }
            }
        } catch (Exception e) {
            // no interfaces readable: the id rests on the other parts
        }
        Collections.sort(addresses);
        return addresses;
    }
}
