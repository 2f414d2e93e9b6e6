/*
 * Stand-in for a sensor node, which is a device: sends each JSON text given to it as one UDP datagram.
 * Run: java [-Dhost=127.0.0.1] [-Dport=55556] stubs/SensorNode.java '{"id":"a-0","sn":"7","x0":"21.5","x1":"kitchen"}' ...
 * With no texts given, it sends each line typed on standard input. Datagrams leave a tenth of a second apart, as from
 * separate nodes.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SensorNode {
	public static void main(String[] args) throws Exception {
		InetAddress host = InetAddress.getByName(System.getProperty("host", "127.0.0.1"));
		int port = Integer.getInteger("port", 55556);
		try (DatagramSocket socket = new DatagramSocket()) {
			if (args.length > 0)
				for (String text : args)
					send(socket, host, port, text);
			else {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null;)
					if (!line.isEmpty())
						send(socket, host, port, line);
			}
		}
	}

	private static void send(DatagramSocket socket, InetAddress host, int port, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, host, port));
		System.out.println("sent " + text);
		Thread.sleep(100);
	}
}
