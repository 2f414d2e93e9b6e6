package thesis.project.checkcontext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/* this broadcast receiver is used to monitor the WiFi state and meanwhile
 * to start a ReceiveTask that is responsible for listening to the UDP
 * messages coming to the phone */

public class NetworkEventsReceiver extends BroadcastReceiver {
	/**
	 * Static, so the most recently constructed receiver decides which activity gets messages, and
	 * the task is shared by all instances.
	 */
	private static Environment environment; // Environment object
	private static AsyncTask<Void, String, Void> task = null; // UDP listener task

	public NetworkEventsReceiver(Environment env) {
		environment = env;
	}

	public void cancelTask(boolean interrupting) {
		if (task != null) {
			task.cancel(interrupting);
			// Cleared so that the next connection starts a new task.
			task = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Listening starts only when connected with WiFi on and a non-empty SSID. It stops
			// only on a disconnect with WiFi off, or when the WiFi state reports disabled.
			if (info.getState().equals(NetworkInfo.State.CONNECTED)
					&& wifi.isWifiEnabled()) {
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				String SSID = wifiInfo.getSSID();
				if (SSID != null && SSID.length() > 0) {
					environment.setConnectionInfo(true, SSID);
					// Only one listener runs, so two sockets never compete for the same port.
					if (task == null) {
						task = new ReceiveTask();
						task.execute();
					}
				}
			} else if (info.getState().equals(NetworkInfo.State.DISCONNECTED)
					&& !wifi.isWifiEnabled()) {
				environment.setConnectionInfo(false, null);
				cancelTask(true);
			}
		} else if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			environment.setConnectionInfo(false, null);
			cancelTask(true);
		}
	}

	class ReceiveTask extends AsyncTask<Void, String, Void> {
		private final int PORT = 55556;
		/**
		 * Longer datagrams are truncated to this many bytes.
		 */
		private final int PAYLOAD_MAXSIZE = 2048;
		/**
		 * The timeout makes receive throw at least every 10 s, so the loop sees isCancelled even
		 * when no data arrives.
		 */
		private final int TIMEOUT = 10000; // 10 sec to read new data
		private final byte[] BUFFER = new byte[PAYLOAD_MAXSIZE];
		private DatagramSocket socket; // UDP socket

		@Override
		protected Void doInBackground(Void... arg0) {
			while (!isCancelled()) {
				try {
					// The socket is bound once and kept over the rounds, so no datagram arrives
					// while the port is unbound; it is closed when the task ends.
					if (socket == null) {
						socket = new DatagramSocket(PORT);
						socket.setReuseAddress(true);
						socket.setSoTimeout(TIMEOUT);
					}
					DatagramPacket incomingBroadcast = new DatagramPacket(BUFFER,
							PAYLOAD_MAXSIZE);
					// socket.receive blocks the thread, let AsyncTask handle the
					// inner thread and do not waste CPU power
					socket.receive(incomingBroadcast);
					if (incomingBroadcast.getLength() > 0)
						publishProgress(new String(BUFFER, 0, incomingBroadcast.getLength()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (socket != null)
				// close the socket once the task is cancelled
				socket.close();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... payload) {
			// Runs on the UI thread, so DATA and the adapter are only touched from that thread.
			environment.processMsg(payload[0]);
		}
	}
}
