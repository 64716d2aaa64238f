/*
 * Tests the Wi-Fi Direct layer through DirectFacade, calling it by reflection from a worker thread
 * while the test pumps the main looper, as the native thread would. ShadowWifiDirectRadio plays
 * nearby peers and collects the local services the facade advertises, so hosting, finding and
 * joining can be checked without a radio. A session travels as a DNS-SD TXT record with lettered
 * keys for id, scene, participant counts, SSID, passphrase and data size, plus numbered keys that
 * carry the application data. session() builds such records for peers, and txtRecord() decodes the
 * one the facade wrote. Each test first clears the layer's mutable statics so nothing leaks from a
 * previous test. The monitor services, the UDP monitoring sender, DirectCrypto and the device info
 * getters are checked as well.
 */
package nn.pia.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.os.Build;
import android.os.Looper;

import com.jaldavan.zara.stubs.ShadowWifiDirectRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class DirectFacadeTest {
    /**
     * ID and SCENE are the session a host advertises and a finder asks for. A peer that advertises
     * another id is not listed.
     */
    private static final long ID = 0x12345678L;
    private static final short SCENE = 7;

    private Application app;
    private WifiManager wifi;
    private DirectFacade facade;

    /** Each test starts as a new process would: the layer's statics begin again. */
    @Before
    public void newProcess() throws Exception {
        // Only static fields that are not final are reset, each to Java's default for its type.
        // Array.newInstance(type, 1) gives a one-element array whose element is that default, such
        // as 0 or false for a primitive, and null for any reference.
        for (Class<?> type : List.of(DirectFacade.class, DirectBroadcastReceiver.class, DirectMonitor.class, DirectMonitoringDataSender.class)) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            }
        }
        // The radio shadow keeps its own static peers and services, so it is reset as well.
        ShadowWifiDirectRadio.reset();
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The statics were cleared above, so the new facade starts with no channel and no earlier
        // results.
        facade = new DirectFacade();
    }

    /** Calls the facade as the native thread does: from another thread while the main looper runs. */
    private Object call(String name, Object... args) throws Exception {
        Method method = null;
        // Picks the declared method by name and parameter count. Overloads with the same count are
        // not told apart, and the last match wins.
        for (Method m : DirectFacade.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                method = m;
            }
        }
        method.setAccessible(true);
        final Method target = method;
        // The call runs on a pool thread, so any work the facade posts to the main thread and
        // waits for can run while this thread idles the main looper.
        CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> {
            try {
                return target.invoke(facade, args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The looper is idled until the call is done and then once more, so callbacks posted at
        // the very end of the call have also run before the result is returned.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A checked exception from the method arrives as an ExecutionException whose cause is the
        // IllegalStateException thrown above.
        return result.get();
    }

    /** Initializes, then Wi-Fi Direct reports itself enabled and this device's address. */
    private void ready() throws Exception {
        // The two broadcasts then tell the registered receiver that Wi-Fi Direct is enabled and
        // give this device's address. The idle afterward lets the receiver handle them before the
        // test goes on.
        assertEquals(0, call("Initialize", app));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceAddress = "02:00:00:00:00:01";
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] applicationData(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i*9 - 100, wrapped to a byte, so negative values appear and a shifted
            // chunk would not match. For example, index 0 is -100 and index 20 is 80.
            data[i] = (byte) (i * 9 - 100);
        }
        return data;
    }

    /** A peer's TXT record as the facade's AddLocalService writes it. */
    private static Map<String, String> session(long id, String ssid, byte[] data, int size) {
        // c and d are the current and maximum participant counts, which come back from
        // GetCurrentParticipantNum as 2 and GetMaxParticipantNum as 4. e is the SSID and f the
        // passphrase that joining uses. g is the declared data size, which may differ from
        // data.length.
        Map<String, String> txt = new HashMap<>(Map.of("a", "" + id, "b", "" + SCENE, "c", "2", "d", "4",
                "e", ssid, "f", "secret12", "g", "" + size));
        // The data is written in chunks of up to 25 bytes, each keyed by the chunk's starting
        // index, with every byte as a signed decimal followed by a comma. Thirty bytes give key 0
        // with 25 values and key 25 with 5.
        for (int i = 0; i < data.length; i += 25) {
            StringBuilder piece = new StringBuilder();
            for (int j = i; j < Math.min(i + 25, data.length); j++) {
                piece.append(data[j]).append(',');
            }
            txt.put("" + i, piece.toString());
        }
        return txt;
    }

    private static void placePeer(String address, Map<String, String> txt) {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = address;
        // Registers the peer with the radio shadow as offering a _pia._tcp service named
        // PiaDirectTest that carries the given TXT record.
        ShadowWifiDirectRadio.placeNearby(peer, "PiaDirectTest", "_pia._tcp", txt);
    }

    @Test
    public void initializeStartsBothServicesAndFinalizeStopsTheMonitor() throws Exception {
        // Initialize registers a DirectBroadcastReceiver and starts DirectMonitor and then
        // DirectMonitoringDataSender. getNextStartedService returns the started services in that
        // order.
        assertEquals(0, call("Initialize", app));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof DirectBroadcastReceiver));
        assertEquals(DirectMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DirectMonitoringDataSender.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Finalize must stop the monitor, and only that stop is checked.
        call("Finalize");
        assertEquals(DirectMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void initializeOnADeviceWithoutWifiDirect() throws Exception {
        // A context whose WIFI_P2P_SERVICE lookup gives null stands for a device without Wi-Fi
        // Direct. Initialize must still return 0, and Finalize must still return without throwing.
        Context noDirect = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_P2P_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        assertEquals(0, call("Initialize", noDirect));
        call("Finalize");
    }

    @Test
    public void hostingAdvertisesTheSessionAndReadsTheGroup() throws Exception {
        assertEquals(0, call("Initialize", app));
        // Before the enable broadcasts, CreateGroup returns 1. After ready() but with Wi-Fi off,
        // it returns 2. Only with both in place does it return 0.
        assertEquals(1, call("CreateGroup"));
        wifi.setWifiEnabled(false);
        ready();
        assertEquals(2, call("CreateGroup"));
        wifi.setWifiEnabled(true);

        assertEquals(0, call("CreateGroup"));
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-zr-host");
        group.setPassphrase("passphrase1");
        // The group is set on the facade's own static channel, read by reflection, because
        // Robolectric's manager shadow answers group requests per channel.
        Field channel = DirectFacade.class.getDeclaredField("s_Channel");
        channel.setAccessible(true);
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE))
                .setGroupInfo((WifiP2pManager.Channel) channel.get(null), group);
        assertTrue((boolean) call("IsExistGroup"));
        assertTrue((boolean) call("IsExistHostGroup"));

        byte[] data = applicationData(30);
        // The arguments are the id, the scene, a maximum of 4 participants, the data and its size
        // of 30, and 6. The advertised record must equal session() except that c, the current
        // count, is 1, e is the group's network name and f is the group's passphrase.
        assertEquals(0, call("AddLocalService", ID, SCENE, (short) 4, data, 30, 6));
        Map<String, String> advertised = txtRecord(ShadowWifiDirectRadio.getLocalServices().get(0));
        Map<String, String> expected = session(ID, "DIRECT-zr-host", data, 30);
        expected.put("c", "1");
        expected.put("f", "passphrase1");
        assertEquals(expected, advertised);
        assertEquals(0, call("RemoveGroup"));
    }

    /** Reads back the TXT record that a DNS-SD service info carries to the radio. */
    private static Map<String, String> txtRecord(WifiP2pServiceInfo info) {
        // The last supplicant query ends with the TXT record in hex after its final space, and
        // each pair of hex digits is one byte.
        List<String> queries = info.getSupplicantQueryList();
        String query = queries.get(queries.size() - 1);
        String hex = query.substring(query.lastIndexOf(' ') + 1);
        byte[] raw = new byte[hex.length() / 2];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Map<String, String> txt = new HashMap<>();
        // The raw record is a run of key=value strings, each preceded by a length byte. The loop
        // steps by that length plus one, and the mask reads lengths from 128 to 255 as positive.
        for (int i = 0; i < raw.length; i += 1 + (raw[i] & 0xff)) {
            String entry = new String(raw, i + 1, raw[i] & 0xff);
            // Splitting at the first = keeps any later = inside the value.
            txt.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
        return txt;
    }

    @Test
    public void findingListsEachMatchingPeerOnce() throws Exception {
        ready();
        byte[] data = applicationData(30);
        // Only the first peer may be listed. The second has another id, and the third has the same
        // id but declares a data size of 385 while carrying 30 bytes.
        placePeer("02:00:00:00:00:02", session(ID, "DIRECT-ab-peer", data, 30));
        placePeer("02:00:00:00:00:03", session(ID + 1, "DIRECT-cd-other", data, 30));
        placePeer("02:00:00:00:00:04", session(ID, "DIRECT-ef-big", data, 385));
        assertEquals(0, call("AddServiceRequest", ID, SCENE));
        assertEquals(0, call("DiscoverServices"));
        // Discovering twice must still list the matching peer only once.
        assertEquals(0, call("DiscoverServices"));

        assertEquals(1, call("GetNetworkDescriptionListSize"));
        // The network description is the peer's address as bytes, zero-padded to 18. The
        // application data buffer may be longer than the data, so only its first 30 bytes are
        // compared.
        assertArrayEquals(Arrays.copyOf("02:00:00:00:00:02".getBytes(), 18), (byte[]) call("GetNetworkDescription", 0));
        assertArrayEquals(data, Arrays.copyOf((byte[]) call("GetApplicationData", 0), 30));
        assertEquals(30, call("GetApplicationDataSize", 0));
        assertEquals((short) 2, call("GetCurrentParticipantNum", 0));
        assertEquals((short) 4, call("GetMaxParticipantNum", 0));
        // An index past the end of the list gives null.
        assertNull(call("GetNetworkDescription", 1));
    }

    @Test
    public void discoveryNeedsAServiceRequest() throws Exception {
        ready();
        // Discovery with no service request fails with ResultDescription_NoServiceRequests.
        // ClearServiceRequests removes the request added before it, so discovery fails the same
        // way again.
        assertEquals(DirectFacade.ResultDescription_NoServiceRequests, call("DiscoverServices"));
        assertEquals(0, call("AddServiceRequest", ID, SCENE));
        assertEquals(0, call("ClearServiceRequests"));
        assertEquals(DirectFacade.ResultDescription_NoServiceRequests, call("DiscoverServices"));
    }

    @Test
    public void joiningRegistersTheFoundPeersNetwork() throws Exception {
        ready();
        placePeer("02:00:00:00:00:02", session(ID, "DIRECT-ab-peer", new byte[0], 0));
        // This second peer matches the session, but its SSID lacks the DIRECT- prefix of the first
        // one. It is listed at index 1, and registering it as an access point is refused.
        placePeer("02:00:00:00:00:05", session(ID, "HomeNetwork", new byte[0], 0));
        call("AddServiceRequest", ID, SCENE);
        call("DiscoverServices");

        // The description bytes at index 0 select the peer. SetConnectSsidAndPassword then takes
        // the SSID and passphrase from that peer's record, and RegisterWifiDirectAP saves a
        // network with both in quotes, as WifiConfiguration expects.
        call("SetConnectDeviceAddress", call("GetNetworkDescription", 0));
        assertTrue((boolean) call("SetConnectSsidAndPassword"));
        assertTrue((boolean) call("RegisterWifiDirectAP"));
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"DIRECT-ab-peer\"", network.SSID);
        assertEquals("\"secret12\"", network.preSharedKey);
        // UnregisterWifiDirectAP removes the saved network again.
        call("UnregisterWifiDirectAP");
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        call("SetConnectDeviceAddress", call("GetNetworkDescription", 1));
        assertTrue((boolean) call("SetConnectSsidAndPassword"));
        assertFalse((boolean) call("RegisterWifiDirectAP"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void monitoringDataReachesUdpOnThisMachine() throws Exception {
        // The sender must deliver to port 34343 on this machine. The 10-second timeout keeps a
        // missing packet from hanging the test.
        try (DatagramSocket server = new DatagramSocket(34343)) {
            server.setSoTimeout(10000);
            Intent start = new Intent(app, DirectMonitoringDataSender.class);
            ServiceController<DirectMonitoringDataSender> sender =
                    Robolectric.buildService(DirectMonitoringDataSender.class, start).create();
            assertEquals(0, call("Initialize", app));
            // Only the later monitoring data is sent. The second call replaces the first before
            // the sender's start command runs.
            call("SetMonitoringData", "dropped".getBytes(), 7, 1400);
            call("SetMonitoringData", "monitor".getBytes(), 7, 1472);
            sender.startCommand(0, 1);

            // The buffer holds 1472 bytes, but only the received length is compared.
            DatagramPacket packet = new DatagramPacket(new byte[1472], 1472);
            server.receive(packet);
            assertEquals("monitor", new String(packet.getData(), 0, packet.getLength()));
        }
    }

    @Test
    public void monitorResetsWifiDirectOnceTheGameIsGone() throws Exception {
        // A saved DIRECT- network with Wi-Fi switched off is the state the monitor is expected to
        // restore.
        WifiConfiguration direct = new WifiConfiguration();
        direct.SSID = "\"DIRECT-ab-peer\"";
        wifi.addNetwork(direct);
        wifi.setWifiEnabled(false);
        ServiceController<DirectMonitor> monitor = Robolectric.buildService(DirectMonitor.class,
                new Intent(app, DirectMonitor.class)).create().startCommand(0, 1);

        // After a second with the process list not yet emptied, the monitor is still running.
        Thread.sleep(1000);
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        // Once the process list is empty, the test waits up to 15 seconds, in 100 ms steps, for
        // the monitor to stop itself. By then the saved network must be gone and Wi-Fi must be on
        // again.
        for (int i = 0; i < 150 && !shadowOf(monitor.get()).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(wifi.isWifiEnabled());

        // Restarted by the system with no intent: the reset must not hold up the main thread.
        wifi.addNetwork(direct);
        // While Wi-Fi cannot be changed the reset cannot finish. Even so, onStartCommand with a
        // null intent, as after a restart by the system, must return START_NOT_STICKY within 5
        // seconds.
        shadowOf(wifi).setWifiModifiable(false);
        DirectMonitor restarted = Robolectric.buildService(DirectMonitor.class).create().get();
        long start = System.currentTimeMillis();
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 2));
        assertTrue(System.currentTimeMillis() - start < 5000);
        shadowOf(wifi).setWifiModifiable(true);
        // Making Wi-Fi modifiable again and reporting it disabled lets the pending reset go on,
        // after which the restarted monitor must stop itself.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        for (int i = 0; i < 150 && !shadowOf(restarted).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void cryptoRoundTripsOnlyWithTheSamePassword() {
        // The password is 16 characters long. Decrypting with a different password gives null
        // rather than wrong text.
        byte[] sealed = DirectCrypto.Encrypt("session-key", "0123456789abcdef");
        assertEquals("session-key", DirectCrypto.Decrypt(sealed, "0123456789abcdef"));
        assertNull(DirectCrypto.Decrypt(sealed, "fedcba9876543210"));
    }

    @Test
    public void deviceInfoGettersAreZeroTerminated() throws Exception {
        // Each getter must return a 256-byte buffer that holds the Build value's bytes followed by
        // a zero byte. The check uses the String's length, so it counts one byte per character.
        Map<String, String> getters = Map.of("GetModel", Build.MODEL, "GetBrand", Build.BRAND,
                "GetFingerPrint", Build.FINGERPRINT, "GetVersionRelease", Build.VERSION.RELEASE);
        for (Map.Entry<String, String> getter : getters.entrySet()) {
            byte[] value = (byte[]) call(getter.getKey());
            assertEquals(256, value.length);
            assertEquals(getter.getValue(), new String(value, 0, getter.getValue().length()));
            assertEquals(0, value[getter.getValue().length()]);
        }
    }
}
