// STAND-IN TUN device (VpnService.Builder) under Robolectric: see the class comment below and the README.
package com.torbeno.cloud.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN TUN device for Robolectric, which does not shadow VpnService.Builder.establish() (and
 * whose addAddress/addRoute/addDnsServer call Android-only InetAddress methods).
 * establish() hands out one end of a real UNIX-domain socket pair as the TUN descriptor (the
 * VPN core stand-in reads "packets" from it) and keeps the builder's settings and the other end
 * as a {@link Device} that tests read from {@link #devices()}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final List<Device> DEVICES = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private VpnService.Builder realBuilder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();

    /** One established TUN: the builder's settings and the device's own end of the pair. */
    public static final class Device {
        public final String session;
        public final int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        /** The device's end: what it writes the core reads from the TUN descriptor. */
        public final SocketChannel peer;
        /** The end handed to the app, kept here; its descriptor belongs to whoever detached it. */
        final SocketChannel tunEnd;

        Device(VpnConfig config, ShadowVpnServiceBuilder builder, SocketChannel peer, SocketChannel tunEnd) {
            this.session = config.session;
            this.mtu = config.mtu;
            this.addresses.addAll(builder.addresses);
            this.routes.addAll(builder.routes);
            this.dnsServers.addAll(builder.dnsServers);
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

    /** Accepts an IP literal and prefix as the real builder does; a host name is refused, never looked up. */
    private static void checkNumeric(String address, int prefixLength) {
        InetAddress parsed = null;
        try {
            // Only the form and the prefix range are checked here; the real builder also refuses a
            // loopback address, an any-local address for addAddress and addDnsServer, and for
            // addRoute an address with bits set past the prefix.
            if (address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) parsed = InetAddress.getByName(address);
        } catch (IOException ignored) {
        }
        if (parsed == null) throw new IllegalArgumentException("Bad address");
        if (prefixLength < 0 || prefixLength > (parsed instanceof Inet4Address ? 32 : 128)) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        checkNumeric(address, prefixLength);
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        checkNumeric(address, prefixLength);
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        checkNumeric(address, 0);
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return addDnsServer(address.getHostAddress());
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always hands out a descriptor, whereas the real establish returns null when the app is
        // not prepared or its VPN was revoked.
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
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
        DEVICES.add(new Device(config, this, peer, tunEnd));
        return new TunDescriptor(fd, tunEnd);
    }

    /**
     * The real ParcelFileDescriptor cannot hold or detach a raw descriptor on the JVM: this one
     * does. After detachFd() the descriptor is the caller's to close; close() before that closes it.
     */
    static final class TunDescriptor extends ParcelFileDescriptor {
        private final int fd;
        private final SocketChannel tunEnd;
        private boolean released;

        TunDescriptor(int fd, SocketChannel tunEnd) {
            super((ParcelFileDescriptor) null);
            this.fd = fd;
            this.tunEnd = tunEnd;
        }

        @Override
        public int getFd() {
            // Still returns the number after close, where the real getFd throws
            // IllegalStateException.
            return fd;
        }

        @Override
        public synchronized int detachFd() {
            if (released) throw new IllegalStateException("Already closed");
            released = true;
            return fd;
        }

        @Override
        public synchronized void close() throws IOException {
            if (!released) {
                released = true;
                tunEnd.close();
            }
        }
    }

    /** Forgets the devices; Robolectric runs no resetter for a custom shadow, so tests call it. */
    public static void reset() {
        DEVICES.clear();
    }
}
