// Stand-in for the Wi-Fi Direct radio (a device is not rebuilt here). Robolectric's
// ShadowWifiP2pManager completes the group calls; this completes the service calls as the radio
// does, each listener on the channel's looper. It keeps the local services advertised, the service
// requests and the DNS-SD response listeners set, and on discoverServices hands those listeners
// the TXT records of the peers that a run placed near by; with no service request it fails.
package com.jaldavan.zara.stubs;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirectRadio extends ShadowWifiP2pManager {
    /** A peer near by and the DNS-SD service it advertises. */
    private static final class Peer {
        final WifiP2pDevice device;
        final String instanceName;
        final String serviceType;
        final Map<String, String> txtRecord;

        Peer(WifiP2pDevice device, String instanceName, String serviceType, Map<String, String> txtRecord) {
            this.device = device;
            this.instanceName = instanceName;
            this.serviceType = serviceType;
            this.txtRecord = txtRecord;
        }
    }

    private static final List<WifiP2pServiceInfo> localServices = new ArrayList<>();
    private static final List<WifiP2pServiceRequest> serviceRequests = new ArrayList<>();
    private static final List<Peer> peers = new ArrayList<>();
    private static Handler handler;
    private static WifiP2pManager.DnsSdServiceResponseListener serviceListener;
    private static WifiP2pManager.DnsSdTxtRecordListener txtListener;

    public static void placeNearby(WifiP2pDevice device, String instanceName, String serviceType, Map<String, String> txtRecord) {
        peers.add(new Peer(device, instanceName, serviceType, txtRecord));
    }

    public static List<WifiP2pServiceInfo> getLocalServices() {
        return localServices;
    }

    /** The radio as it is after a restart: no services, peers or listeners. */
    public static void reset() {
        ShadowWifiP2pManager.reset();
        localServices.clear();
        serviceRequests.clear();
        peers.clear();
        handler = null;
        serviceListener = null;
        txtListener = null;
    }

    @Implementation
    @Override
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        handler = new Handler(looper);
        return super.initialize(context, looper, listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel, WifiP2pManager.DnsSdServiceResponseListener servListener,
                                             WifiP2pManager.DnsSdTxtRecordListener txtRecordListener) {
        // Keeps one pair of DNS-SD listeners shared by every channel, whereas WifiP2pManager
        // stores the listeners on the channel passed in.
        serviceListener = servListener;
        txtListener = txtRecordListener;
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        // Ignores the channel, even a null one, and reports success on every call; WifiP2pManager
        // throws IllegalArgumentException for a null channel or service info, and its framework
        // can answer with onFailure.
        localServices.add(info);
        succeed(listener);
    }

    @Implementation
    protected void removeLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        localServices.remove(info);
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(Channel channel, ActionListener listener) {
        localServices.clear();
        succeed(listener);
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        serviceRequests.add(request);
        succeed(listener);
    }

    @Implementation
    protected void clearServiceRequests(Channel channel, ActionListener listener) {
        serviceRequests.clear();
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverServices(Channel channel, final ActionListener listener) {
        if (serviceRequests.isEmpty()) {
            handler.post(() -> listener.onFailure(WifiP2pManager.NO_SERVICE_REQUESTS));
            return;
        }
        succeed(listener);
        for (final Peer peer : new ArrayList<>(peers)) {
            handler.post(() -> {
                if (serviceListener != null) {
                    serviceListener.onDnsSdServiceAvailable(peer.instanceName, peer.serviceType + ".local.", peer.device);
                }
                if (txtListener != null) {
                    txtListener.onDnsSdTxtRecordAvailable(
                            peer.instanceName + "." + peer.serviceType + ".local.", peer.txtRecord, peer.device);
                }
            });
        }
    }

    @Implementation
    protected void requestPeers(Channel channel, final WifiP2pManager.PeerListListener listener) {
        final ArrayList<WifiP2pDevice> devices = new ArrayList<>();
        // Lists every peer a run placed near by, whether or not a discovery ran; WifiP2pManager
        // answers with the peers its framework has found.
        for (Peer peer : peers) {
            devices.add(peer.device);
        }
        handler.post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(devices)));
    }

    private static void succeed(final ActionListener listener) {
        if (listener != null) {
            handler.post(listener::onSuccess);
        }
    }
}
