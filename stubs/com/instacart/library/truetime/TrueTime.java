// Stand-in for TrueTime (not served): a small SNTP client with the builder calls NtpTimeTask makes.
// The server port comes from system property "truetime.port" (default 123).
package com.instacart.library.truetime;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * Keeps one SNTP offset in the single instance and adds it to System.currentTimeMillis(), unlike
 * the library, which measures against device uptime, so a wall-clock change after initialize()
 * shifts now().
 */
public class TrueTime {
    /**
     * Seconds from the NTP era start (1900-01-01) to the Unix epoch.
     */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private static final TrueTime instance = new TrueTime();

    private String host;
    private boolean logging;
    private int timeoutMs;
    private Long offsetMs;

    /**
     * The one instance; settings and the measured offset are kept across calls.
     */
    public static TrueTime build() {
        return instance;
    }

    /**
     * NTP host name.
     */
    public synchronized TrueTime withNtpHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Logging on or off.
     */
    public synchronized TrueTime withLoggingEnabled(boolean logging) {
        this.logging = logging;
        return this;
    }

    /**
     * Timeout in ms for the answer.
     */
    public synchronized TrueTime withConnectionTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /**
     * Sends one SNTP request and keeps the clock offset it gives.
     */
    public synchronized void initialize() throws IOException {
        int port = Integer.parseInt(System.getProperty("truetime.port", "123"));
        InetAddress address = InetAddress.getByName(host);

        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // leap indicator 0, version 3, mode 3 (client)

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            long t1 = System.currentTimeMillis();
            writeTimestamp(buffer, 40, t1);
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long t4 = System.currentTimeMillis();

            byte[] data = response.getData();
            // Only the length and the server mode are checked; the library also rejects answers by
            // root delay and root dispersion.
            if (response.getLength() < 48 || (data[0] & 0x7) != 4) {
                throw new IOException("Invalid SNTP response from " + host);
            }
            long t2 = readTimestamp(data, 32);
            long t3 = readTimestamp(data, 40);
            offsetMs = ((t2 - t1) + (t3 - t4)) / 2;

            if (logging) {
                Log.d("TrueTime", "SNTP offset from " + host + ": " + offsetMs + " ms");
            }
        }
    }

    /**
     * The current time corrected by the measured offset; throws IllegalStateException before a
     * successful initialize().
     */
    public synchronized Date now() {
        if (offsetMs == null) {
            throw new IllegalStateException("TrueTime was not initialized");
        }
        return new Date(System.currentTimeMillis() + offsetMs);
    }

    /**
     * Writes an NTP timestamp (seconds since 1900 and their fraction); the SNTP responder writes its
     * answers with it too.
     */
    public static void writeTimestamp(byte[] buffer, int offset, long timeMs) {
        long seconds = timeMs / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (timeMs % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xFF);
        }
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
