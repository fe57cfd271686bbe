package net.torverel.posindo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Plugin Bluetooth Classic (SPP) untuk printer thermal.
 *
 * Menyambung ke printer Serial (RFCOMM) dengan UUID Serial Port Profile standar
 * + beberapa jalur cadangan (channel + jalur insecure).
 *
 * Cakupan izin:
 *  - Android 12+ (SDK 31+): BLUETOOTH_CONNECT, BLUETOOTH_SCAN (runtime).
 *  - Android 11 ke bawah:   tidak perlu izin runtime.
 */
@CapacitorPlugin(
	name = "BtSpp",
	permissions = {
		@Permission(strings = { Manifest.permission.BLUETOOTH_CONNECT }, alias = "btconnect"),
		@Permission(strings = { Manifest.permission.BLUETOOTH_SCAN }, alias = "btscan")
	}
)
public class BtSppPlugin extends Plugin {

	// SPP (Serial Port Profile) UUID standar.
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private volatile BluetoothSocket socket;
	private volatile OutputStream output;
	private volatile String connectedAddress;
	// Receiver lintasan discovery aktif (null bila tidak mencari perangkat).
	private BroadcastReceiver discoveryReceiver;

	// Runtime Bluetooth permissions exist only from SDK 31 (Android 12).
	private boolean needsRuntimePerm() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	private boolean hasBtPerm() {
		if (!needsRuntimePerm()) return true; // Android 11 ke bawah: tanpa izin runtime.
		return getPermissionState("btconnect") == PermissionState.GRANTED
			&& getPermissionState("btscan") == PermissionState.GRANTED;
	}

	private BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	@PluginMethod
	public void isAvailable(PluginCall call) {
		JSObject ret = new JSObject();
		ret.put("available", adapter() != null);
		call.resolve(ret);
	}

	@PluginMethod
	public void isEnabled(PluginCall call) {
		BluetoothAdapter a = adapter();
		JSObject ret = new JSObject();
		ret.put("enabled", a != null && a.isEnabled());
		call.resolve(ret);
	}

	/** Minta/cek izin Bluetooth (Android 12+). */
	@PluginMethod
	public void ensurePermission(PluginCall call) {
		if (hasBtPerm()) {
			JSObject ret = new JSObject();
			ret.put("granted", true);
			call.resolve(ret);
			return;
		}
		// A denial still resolves, with granted false. It does not reject.
		requestPermissionForAliases(new String[] { "btconnect", "btscan" }, call, "permCallback");
	}

	@PermissionCallback
	protected void permCallback(PluginCall call) {
		JSObject ret = new JSObject();
		ret.put("granted", hasBtPerm());
		call.resolve(ret);
	}

	/** Kembalikan daftar perangkat yang SUDAH ter-pair di HP ini. */
	@PluginMethod
	public void listPaired(PluginCall call) {
		// Unlike startDiscovery, connect and pair, this method asks for the permission instead of
		// rejecting.
		if (needsRuntimePerm() && !hasBtPerm()) {
			requestPermissionForAliases(new String[] { "btconnect", "btscan" }, call, "listPairedPermCb");
			return;
		}
		doListPaired(call);
	}

	@PermissionCallback
	protected void listPairedPermCb(PluginCall call) {
		if (!hasBtPerm()) {
			call.reject("Izin Bluetooth ditolak.");
			return;
		}
		doListPaired(call);
	}

	private void doListPaired(PluginCall call) {
		BluetoothAdapter a = adapter();
		if (a == null) {
			call.reject("Perangkat ini tidak memiliki Bluetooth.");
			return;
		}
		if (!a.isEnabled()) {
			call.reject("Bluetooth mati. Aktifkan Bluetooth dulu.");
			return;
		}
		JSArray list = new JSArray();
		try {
			Set<BluetoothDevice> paired = a.getBondedDevices();
			if (paired != null) {
				for (BluetoothDevice d : paired) {
					JSObject item = new JSObject();
					item.put("name", d.getName() == null ? "" : d.getName());
					item.put("address", d.getAddress());
					list.put(item);
				}
			}
		} catch (Exception e) {
			call.reject("Gagal membaca perangkat ter-pair: " + e.getMessage());
			return;
		}
		JSObject ret = new JSObject();
		ret.put("devices", list);
		call.resolve(ret);
	}

	// ---------------------------------------------------------------------
	// Pencarian perangkat di sekitar HP. Hasil dikirim lewat event
	// "deviceFound" dan "discoveryFinished".
	// ---------------------------------------------------------------------

	@PluginMethod
	public void startDiscovery(PluginCall call) {
		if (needsRuntimePerm() && !hasBtPerm()) {
			call.reject("Izin Bluetooth belum diberikan.");
			return;
		}
		BluetoothAdapter a = adapter();
		if (a == null) {
			call.reject("Perangkat ini tidak memiliki Bluetooth.");
			return;
		}
		if (!a.isEnabled()) {
			call.reject("Bluetooth mati. Aktifkan Bluetooth dulu.");
			return;
		}
		// Any previous receiver is removed first, so at most one is registered and events are not
		// delivered twice.
		unregisterDiscoveryReceiver();
		discoveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String act = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(act)) {
					BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (d == null) return;
					JSObject item = new JSObject();
					String nm = null;
					// A failing name lookup leaves the name as an empty string instead of dropping
					// the device.
					try { nm = d.getName(); } catch (Exception ignore) { }
					item.put("name", nm == null ? "" : nm);
					item.put("address", d.getAddress());
					// Sudah ter-pair?
					boolean paired = false;
					try { paired = d.getBondState() == BluetoothDevice.BOND_BONDED; } catch (Exception ignore) { }
					item.put("paired", paired);
					notifyListeners("deviceFound", item);
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(act)) {
					notifyListeners("discoveryFinished", new JSObject());
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before discovery starts, so early ACTION_FOUND broadcasts are
		// not missed.
		ContextCompat.registerReceiver(getContext(), discoveryReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
		try {
			a.cancelDiscovery();
		} catch (Exception ignore) { }
		boolean started = a.startDiscovery();
		if (started) {
			call.resolve();
		} else {
			// If discovery did not start, the receiver is removed so no listener is left behind.
			unregisterDiscoveryReceiver();
			call.reject("Gagal memulai pencarian perangkat.");
		}
	}

	@PluginMethod
	public void stopDiscovery(PluginCall call) {
		try {
			BluetoothAdapter a = adapter();
			if (a != null) a.cancelDiscovery();
		} catch (Exception ignore) { }
		unregisterDiscoveryReceiver();
		call.resolve();
	}

	private void unregisterDiscoveryReceiver() {
		if (discoveryReceiver != null) {
			try { getContext().unregisterReceiver(discoveryReceiver); } catch (Exception ignore) { }
			discoveryReceiver = null;
		}
	}

	/**
	 * Sandingkan (bond) dengan perangkat di alamat tertentu tanpa membuka
	 * Pengaturan Bluetooth. Sistem menampilkan prompt "Sandingkan" yang
	 * dikonfirmasi operator di layar HP.
	 * Menunggu sampai bond state BONDED (resolve) atau gagal/habis waktu (reject).
	 */
	@PluginMethod
	public void pair(PluginCall call) {
		final String address = call.getString("address");
		if (address == null || address.isEmpty()) {
			call.reject("Alamat perangkat kosong.");
			return;
		}
		if (needsRuntimePerm() && !hasBtPerm()) {
			call.reject("Izin Bluetooth belum diberikan.");
			return;
		}
		BluetoothAdapter a = adapter();
		if (a == null || !a.isEnabled()) {
			call.reject("Bluetooth mati atau tak tersedia.");
			return;
		}
		try {
			final BluetoothDevice device = a.getRemoteDevice(address);
			// An already bonded device resolves at once, with no system prompt.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) { // sudah disandingkan.
				JSObject ok = new JSObject();
				ok.put("paired", true);
				call.resolve(ok);
				return;
			}
			try { a.cancelDiscovery(); } catch (Exception ignore) { }
			// createBond returns false when bonding cannot be started at all.
			if (!device.createBond()) {
				call.reject("Tidak bisa memulai penyandingan dengan perangkat ini.");
				return;
			}
			// Tunggu hasil bond state di thread terpisah agar tak blokir main thread.
			new Thread(() -> {
				// Polls the bond state once per second for at most 60 rounds, about 60 s. This
				// thread settles the call exactly once, after pair() has already returned.
				for (int i = 0; i < 60; i++) { // maks ~60 dtk
					try { Thread.sleep(1000); } catch (InterruptedException ignore) { }
					int s;
					// If the bond state cannot be read, the wait stops and the call is rejected.
					try { s = device.getBondState(); } catch (Exception e) { break; }
					if (s == BluetoothDevice.BOND_BONDED) {
						JSObject ok = new JSObject();
						ok.put("paired", true);
						call.resolve(ok);
						return;
					}
					// BOND_NONE in the first three polls (i = 0..2) is ignored because bonding may
					// not have started yet. From i = 3 on it ends the wait with a rejection.
					if (s == BluetoothDevice.BOND_NONE) { // gagal/di-cancel user.
						// Beri sedikit toleransi di detik-detik awal (belum sempat bond).
						if (i > 2) break;
					}
				}
				call.reject("Penyandingan tidak selesai. Setujui permintaan 'Sandingkan' di layar HP.");
			}).start();
		} catch (Exception e) {
			call.reject("Gagal memulai pairing: " + e.getMessage());
		}
	}

	/** Sambung ke printer berdasarkan alamat MAC, beberapa lintasan cadangan. */
	@PluginMethod
	public void connect(PluginCall call) {
		final String address = call.getString("address");
		if (address == null || address.isEmpty()) {
			call.reject("Alamat printer kosong.");
			return;
		}
		if (needsRuntimePerm() && !hasBtPerm()) {
			call.reject("Izin Bluetooth belum diberikan.");
			return;
		}
		final BluetoothAdapter a = adapter();
		if (a == null) {
			call.reject("Perangkat ini tidak memiliki Bluetooth.");
			return;
		}
		if (!a.isEnabled()) {
			call.reject("Bluetooth mati. Aktifkan Bluetooth dulu.");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Bersihkan sambungan lama dulu.
				closeSocketQuietly();

				// Hentikan discovery yang mungkin sedang berjalan.
				try { a.cancelDiscovery(); } catch (Exception ignore) { }

				BluetoothDevice device;
				try {
					device = a.getRemoteDevice(address);
				} catch (Exception e) {
					call.reject("Alamat printer tidak valid.");
					return;
				}

				// Segarkan cache SDP perangkat (best effort).
				try {
					device.fetchUuidsWithSdp();
					Thread.sleep(600);
				} catch (Exception ignore) { }

				// Urutan percobaan: SPP UUID (insecure+secure), lalu channel RFCOMM
				// 1..3 (insecure+secure). Diulang 2x dengan jeda.
				final String[] methods = new String[] {
					"insecure-uuid", "secure-uuid",
					"insecure-ch1", "secure-ch1",
					"insecure-ch2", "secure-ch2",
					"insecure-ch3", "secure-ch3"
				};
				BluetoothSocket sock = null;
				String connectedMethod = null;
				String lastError = null;

				// Up to 2 rounds of 8 methods, so at most 16 connect attempts. The loops stop at
				// the first socket that connects. There is a 1.2 s pause before the second round.
				for (int round = 0; round < 2 && sock == null; round++) {
					if (round > 0) {
						try { Thread.sleep(1200); } catch (InterruptedException ignore) { }
					}
					for (String m : methods) {
						// Discovery is cancelled before every attempt because a running scan slows
						// RFCOMM connects.
						try { a.cancelDiscovery(); } catch (Exception ignore) { }
						BluetoothSocket s = null;
						try {
							s = openSocket(device, m);
							// openSocket returns null only for an unknown method name. That case
							// is skipped without touching lastError.
							if (s == null) continue;
							s.connect();
							sock = s;
							connectedMethod = m;
							break;
						} catch (Exception e) {
							// Only the latest failure is kept, prefixed with its method name, and
							// it is shown in the rejection text.
							lastError = m + ": " + e.getMessage();
							// The failed socket is closed before the next attempt, followed by a
							// 250 ms pause.
							try { if (s != null) s.close(); } catch (Exception ignore) { }
							try { Thread.sleep(250); } catch (InterruptedException ignore) { }
						}
					}
				}

				if (sock == null) {
					call.reject("Tidak bisa menyambung ke printer. Pastikan printer MENYALA, dekat, dan tidak sedang terhubung ke HP/aplikasi lain. ["
						+ lastError + "]");
					return;
				}

				// The fields are assigned only after connect() succeeded, under the plugin's lock,
				// and a socket that another connect call set meanwhile is closed first. If the write
				// stream cannot be opened, the connected socket is closed and the fields are cleared
				// again.
				try {
					synchronized (BtSppPlugin.this) {
						closeSocketQuietly();
						socket = sock;
						output = socket.getOutputStream();
						connectedAddress = address;
					}
					JSObject ret = new JSObject();
					ret.put("method", connectedMethod);
					call.resolve(ret);
				} catch (Exception e) {
					closeSocketQuietly();
					call.reject("Printer tersambung tapi gagal membuka jalur tulis: " + e.getMessage());
				}
			}
		}).start();
	}

	/** Buka socket sesuai nama metode percobaan. */
	private BluetoothSocket openSocket(BluetoothDevice d, String method) throws Exception {
		switch (method) {
			case "secure-uuid":
				return d.createRfcommSocketToServiceRecord(SPP_UUID);
			case "insecure-uuid":
				return d.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			case "secure-ch1":  return rfcommByChannel(d, "createRfcommSocket", 1);
			case "secure-ch2":  return rfcommByChannel(d, "createRfcommSocket", 2);
			case "secure-ch3":  return rfcommByChannel(d, "createRfcommSocket", 3);
			case "insecure-ch1": return rfcommByChannel(d, "createInsecureRfcommSocket", 1);
			case "insecure-ch2": return rfcommByChannel(d, "createInsecureRfcommSocket", 2);
			case "insecure-ch3": return rfcommByChannel(d, "createInsecureRfcommSocket", 3);
			default: return null;
		}
	}

	/** Socket RFCOMM pada channel langsung via reflection (createRfcommSocket(int)). */
	private BluetoothSocket rfcommByChannel(BluetoothDevice d, String methodName, int channel) throws Exception {
		// getMethod finds only public methods taking an int. If the method is missing it throws,
		// and connect() counts that as a failed attempt.
		Method m = d.getClass().getMethod(methodName, int.class);
		return (BluetoothSocket) m.invoke(d, channel);
	}

	/** Kirim data mentah ke printer (dikirim dalam blok kecil dengan jeda). */
	@PluginMethod
	public void write(PluginCall call) {
		final String b64 = call.getString("data");
		if (b64 == null) {
			call.reject("Data kosong.");
			return;
		}
		// Snapshots of the fields, so the writer thread keeps using the stream checked here even
		// if the fields are reset later.
		final OutputStream os = output;
		final BluetoothSocket s = socket;
		if (os == null || s == null || !s.isConnected()) {
			call.reject("Printer tidak terhubung.");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure, including invalid Base64, closes the connection and rejects.
					// Empty data resolves without writing anything.
					byte[] data = Base64.decode(b64, Base64.DEFAULT);
					// Data goes out in 512-byte blocks, each flushed. For example, 1300 bytes are
					// sent as 512, 512 and 276.
					// One write at a time holds the stream, so the blocks of two print jobs do not
					// interleave.
					int chunk = 512; // ukuran blok per tulis
					synchronized (os) {
						for (int off = 0; off < data.length; off += chunk) {
							int len = Math.min(chunk, data.length - off);
							os.write(data, off, len);
							os.flush();
							// The 20 ms pause applies only when the whole payload is larger than one
							// block. A payload of 512 bytes or less is written without delay.
							if (data.length > chunk) {
								try { Thread.sleep(20); } catch (InterruptedException ignore) { }
							}
						}
					}
					call.resolve();
				} catch (Exception e) {
					closeSocketQuietly();
					call.reject("Gagal mencetak: " + e.getMessage());
				}
			}
		}).start();
	}

	/** Cek apakah masih terhubung ke printer. */
	@PluginMethod
	public void isConnected(PluginCall call) {
		JSObject ret = new JSObject();
		BluetoothSocket s = socket;
		boolean c = s != null && s.isConnected();
		ret.put("connected", c);
		// The address is reported only while the socket is connected, otherwise null.
		ret.put("address", c ? connectedAddress : null);
		call.resolve(ret);
	}

	@PluginMethod
	public void disconnect(PluginCall call) {
		closeSocketQuietly();
		call.resolve();
	}

	/** Buka halaman setelan aplikasi. */
	@PluginMethod
	public void openSettings(PluginCall call) {
		try {
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
			call.resolve();
		} catch (Exception e) {
			call.reject("Tak bisa membuka setelan: " + e.getMessage());
		}
	}

	@Override
	protected void handleOnDestroy() {
		unregisterDiscoveryReceiver();
		closeSocketQuietly();
		super.handleOnDestroy();
	}

	// Safe to call repeatedly. The stream is closed before the socket, and the fields are cleared
	// even if closing throws.
	private synchronized void closeSocketQuietly() {
		try { if (output != null) output.close(); } catch (Exception ignore) { }
		try { if (socket != null) socket.close(); } catch (Exception ignore) { }
		output = null;
		socket = null;
		connectedAddress = null;
	}
}
