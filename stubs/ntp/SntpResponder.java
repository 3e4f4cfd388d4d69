// Stand-in for a public NTP server (not reachable here): answers SNTP requests with this machine's
// clock where the hosts file points ntp0.ntp-servers.net (127.0.0.1 in stubs/hosts), for tests and
// runs of the TrueTime stand-in (system property "truetime.port").
package ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import com.instacart.library.truetime.TrueTime;

/**
 * Answers each request of at least 48 bytes with this machine's own clock and a fixed stratum 1,
 * where a public server reports its real stratum and source; stop() closes the socket, which ends
 * the serving thread.
 */
public class SntpResponder {

    private final int requestedPort;
    private DatagramSocket socket;
    private Thread thread;

    /**
     * port 0 takes any free port; getPort() tells which after start().
     */
    public SntpResponder(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        socket = new DatagramSocket(requestedPort, InetAddress.getByName("ntp0.ntp-servers.net"));
        final DatagramSocket serving = socket;
        thread = new Thread(() -> serve(serving), "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized int getPort() {
        return socket.getLocalPort();
    }

    public synchronized void stop() throws InterruptedException {
        if (socket != null) {
            socket.close();
            thread.join();
            socket = null;
            thread = null;
        }
    }

    private void serve(DatagramSocket serving) {
        byte[] request = new byte[48];
        while (true) {
            DatagramPacket packet = new DatagramPacket(request, request.length);
            try {
                serving.receive(packet);
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                continue;
            }
            long received = System.currentTimeMillis();
            if (packet.getLength() < 48) {
                continue;
            }

            byte[] reply = new byte[48];
            int version = (request[0] >> 3) & 0x7;
            reply[0] = (byte) ((version << 3) | 4); // leap indicator 0, mode 4 (server)
            reply[1] = 1;                            // stratum 1
            reply[2] = request[2];                   // poll
            reply[3] = (byte) -20;                   // precision, about 1 microsecond
            reply[12] = 'L';                         // reference id "LOCL"
            reply[13] = 'O';
            reply[14] = 'C';
            reply[15] = 'L';
            // The reference time is the receive time, not a last clock update.
            TrueTime.writeTimestamp(reply, 16, received);     // reference
            System.arraycopy(request, 40, reply, 24, 8); // originate = the client's transmit
            TrueTime.writeTimestamp(reply, 32, received);     // receive
            TrueTime.writeTimestamp(reply, 40, System.currentTimeMillis()); // transmit
            try {
                serving.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (serving.isClosed()) {
                    return;
                }
            }
        }
    }
}
