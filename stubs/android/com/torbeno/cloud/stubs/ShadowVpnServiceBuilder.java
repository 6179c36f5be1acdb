package com.torbeno.cloud.stubs;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN TUN device for Robolectric, which does not shadow VpnService.Builder.establish().
 * establish() hands out one end of a real UNIX-domain socket pair as the TUN descriptor (the
 * VPN core stand-in reads "packets" from it) and keeps the builder's settings and the other end
 * as a {@link Device} that tests read from {@link #devices()}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final List<Device> DEVICES = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private VpnService.Builder realBuilder;

    /** One established TUN: the builder's settings and the device's own end of the pair. */
    public static final class Device {
        public final String session;
        public final int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        /** The device's end: what it writes the core reads from the TUN descriptor. */
        public final SocketChannel peer;
        /** The end handed to the app; it belongs to whoever detaches its descriptor. */
        final SocketChannel tunEnd;

        Device(VpnConfig config, List<LinkAddress> addresses, List<RouteInfo> routes,
                SocketChannel peer, SocketChannel tunEnd) {
            this.session = config.session;
            this.mtu = config.mtu;
            for (LinkAddress address : addresses) this.addresses.add(address.toString());
            for (RouteInfo route : routes) this.routes.add(route.getDestination().toString());
            if (config.dnsServers != null) this.dnsServers.addAll(config.dnsServers);
            this.peer = peer;
            this.tunEnd = tunEnd;
        }
    }

    /** The devices established since the last reset, oldest first. */
    public static List<Device> devices() {
        synchronized (DEVICES) {
            return new ArrayList<>(DEVICES);
        }
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        List<LinkAddress> addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        List<RouteInfo> routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        Path directory = Files.createTempDirectory("stub-tun");
        Path path = directory.resolve("tun");
        SocketChannel tunEnd;
        SocketChannel peer;
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            peer = SocketChannel.open(UnixDomainSocketAddress.of(path));
            tunEnd = server.accept();
        } finally {
            Files.deleteIfExists(path);
            Files.deleteIfExists(directory);
        }
        int fd = ReflectionHelpers.callInstanceMethod(tunEnd, "getFDVal");
        DEVICES.add(new Device(config, addresses, routes, peer, tunEnd));
        return ParcelFileDescriptor.adoptFd(fd);
    }

    @Resetter
    public static void reset() {
        DEVICES.clear();
    }
}
