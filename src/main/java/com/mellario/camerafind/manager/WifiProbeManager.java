/*
 * Keeps no state between scans, so every startScan begins from empty lists. sendToSubnet makes the
 * kernel attempt to reach every host of the subnet, the half-second pause lets the neighbour
 * replies arrive, and readArp then copies the resolved entries into the two lists. The listener is
 * called at the end even when sending or reading stops with an I/O error or an interrupt.
 */
package com.mellario.camerafind.manager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Probes the LAN of the Wi-Fi interface on the caller's thread: one small UDP datagram to each
 * other host address of its subnet makes the system resolve their MACs, then the complete ARP
 * entries on that interface are handed on. Without the interface or an IPv4 address nothing is
 * sent and both lists are empty.
 */
public class WifiProbeManager {
    private static final String TAG = "WifiProbeManager";
    private static final String INTERFACE = "wlan0";
    private static final int PORT = 9;

    public interface MacListListener {
        /**
         * Parallel lists: entry i of each is the same device.
         */
        void macList(List<String> macs, List<String> ips);
    }

    public void startScan(MacListListener listener) {
        List<String> macs = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        try {
            if (sendToSubnet()) {
                // Gives the kernel time to send its ARP requests and collect the replies before
                // the table is read; a host that answers later than this is missed.
                Thread.sleep(500);
                // Reached only when a sending pass ran; with no interface or no IPv4 address the
                // lists stay empty.
                readArp(macs, ips);
            }
        } catch (IOException | InterruptedException e) {
            // Any pairs added before the failure are kept and still handed on.
            Log.w(TAG, "probe failed", e);
        }
        listener.macList(macs, ips);
    }

    private boolean sendToSubnet() throws IOException {
        NetworkInterface wifi = NetworkInterface.getByName(INTERFACE);
        if (wifi == null) {
            return false;
        }
        // Only the first IPv4 address is probed, because the loop returns right after it; IPv6
        // addresses are skipped.
        for (InterfaceAddress address : wifi.getInterfaceAddresses()) {
            if (!(address.getAddress() instanceof Inet4Address)) {
                continue;
            }
            // The address bytes are in network order and ByteBuffer reads big-endian by default,
            // so the int's top byte is the address's first byte.
            int own = ByteBuffer.wrap(address.getAddress().getAddress()).getInt();
            // With prefix 24, -1 << 8 gives 0xFFFFFF00: network clears the last byte, and network
            // | ~mask sets it to 255, the broadcast address.
            int mask = -1 << (32 - address.getNetworkPrefixLength());
            int network = own & mask;
            // A single socket serves the whole subnet and is closed after the loop, even when a
            // send throws.
            try (DatagramSocket socket = new DatagramSocket()) {
                // From the first host address to the last, the broadcast address left out.
                for (int host = network + 1; host < (network | ~mask); host++) {
                    // The phone's own address is skipped, which leaves 253 datagrams for a /24.
                    // With prefix 31 or 32 the range is empty and nothing is sent, yet true is
                    // still returned and the table is read.
                    if (host != own) {
                        InetAddress to = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(host).array());
                        // The payload is a single zero byte; the kernel must resolve each target's
                        // MAC before it can transmit, and that is what fills the ARP table.
                        socket.send(new DatagramPacket(new byte[1], 1, to, PORT));
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * /proc/net/arp: IP address, HW type, Flags, HW address, Mask, Device; flag 0x2 marks an
     * entry whose MAC is known.
     */
    private void readArp(List<String> macs, List<String> ips) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // Discards the header row.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                // Splitting on runs of whitespace makes the column padding irrelevant.
                String[] fields = line.trim().split("\\s+");
                // Integer.decode reads the 0x-prefixed hex flags. Rows for other devices and rows
                // not yet resolved are skipped, and each match is added to both lists together,
                // which keeps index i on the same device.
                if (fields.length >= 6 && fields[5].equals(INTERFACE) && (Integer.decode(fields[2]) & 2) != 0) {
                    ips.add(fields[0]);
                    macs.add(fields[3]);
                }
            }
        }
    }
}
