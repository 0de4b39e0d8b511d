/*
 * Runs AntiMatterVpnService on the JVM by shadowing VpnService and its Builder. establish() opens
 * the file in tun as the tunnel device, and the builder records each address, route and DNS server
 * in companion lists that the tests inspect. One test toggles Web Guard through consent, start and
 * stop. The other writes a raw IPv4/UDP DNS query into the tun file and lets the service forward
 * it to a local UDP socket. It then checks the reply appended to the file: addresses and ports
 * swapped, the answer as payload, and valid IP and UDP checksums.
 */
package com.galdafen.av

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

// The tun device: establish() opens a file; protect() has nothing to exempt here
@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket) = true
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * The real builder, returned by each method so that chained calls keep working.
     */
    @RealObject
    private lateinit var builder: VpnService.Builder

    // The real ones parse the address with Android's own InetAddress, which the JVM lacks
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += address }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int) = builder.also { routes += address }

    @Implementation
    protected fun addDnsServer(address: String) = builder.also { dnsServers += address }

    /**
     * Reads and writes share one file offset, so a reply written after the query has been read
     * lands right behind it.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        // Must be set before the service establishes the tunnel.
        lateinit var tun: File
        // Never cleared, so entries pile up across tests; the test reads the last DNS server.
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunVpnService::class, ShadowTunBuilder::class])
class WebGuardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept between calls so that every intent reaches the same service instance, STOP included.
     */
    private var service: ServiceController<AntiMatterVpnService>? = null

    // The system runs the service for each intent the app sends it
    private fun deliver(intent: Intent) {
        // Created once, then given each intent through onStartCommand.
        service = (service ?: Robolectric.buildService(AntiMatterVpnService::class.java).create())
            .withIntent(intent).startCommand(0, 1)
    }

    /**
     * Stops the service after each test so that the next test does not find it running.
     */
    @After
    fun stop() = deliver(Intent(app, AntiMatterVpnService::class.java).setAction("STOP"))

    @Test
    fun toggleAsksConsentThenStartsAndStopsTheVpn() {
        ShadowTunBuilder.tun = File.createTempFile("tun", null)
        // A non-null prepare result means consent is needed, so the activity must ask for it.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val activity = Robolectric.buildActivity(WebGuardActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvVpnStatus)
        assertEquals("Web Guard is OFF", status.text)

        activity.findViewById<TextView>(R.id.btnToggleVpn).performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.CONSENT", consent.intent.action)
        // Answers the consent as if the user had allowed it.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(activity).nextStartedService
        assertEquals(ComponentName(app, AntiMatterVpnService::class.java), start.component)
        assertEquals("Web Guard is ON: DNS filtering active", status.text)

        // The activity only sends the intent; this runs it on the service.
        deliver(start)
        assertTrue(AntiMatterVpnService.isServiceRunning)
        activity.findViewById<TextView>(R.id.btnToggleVpn).performClick()
        assertEquals("STOP", shadowOf(activity).nextStartedService.action)
        assertEquals("Web Guard is OFF", status.text)
    }

    @Test
    fun dnsQueryIsForwardedUpstreamAndTheAnswerWrittenBack() {
        // Port 0 takes any free port; the service is pointed at it instead of a real DNS server.
        val upstream = DatagramSocket(0, InetAddress.getLoopbackAddress())
        AntiMatterVpnService.upstreamDns = InetSocketAddress(InetAddress.getLoopbackAddress(), upstream.localPort)
        val answer = "ANSWER-FROM-UPSTREAM".toByteArray()
        // Answers exactly one query, to the address it came from.
        Thread {
            val query = DatagramPacket(ByteArray(512), 512)
            upstream.receive(query)
            upstream.send(DatagramPacket(answer, answer.size, query.socketAddress))
        }.start()

        val dnsQuery = "QUERY".toByteArray()
        // A 20-byte IPv4 header and an 8-byte UDP header come first: 28 + 5 = 33 bytes.
        val packet = ByteBuffer.allocate(28 + dnsQuery.size)
        // 0x45 is version 4 with a five-word header; 17 in the protocol field marks UDP.
        packet.put(0, 0x45).put(9, 17)
        packet.position(12)
        packet.put(byteArrayOf(10, 0, 0, 2)).put(byteArrayOf(10, 0, 0, 1))
        // UDP header: source port 40000, destination 53, length 8 + 5 = 13, checksum 0.
        packet.putShort(40000.toShort()).putShort(53).putShort((8 + dnsQuery.size).toShort()).putShort(0).put(dnsQuery)
        ShadowTunBuilder.tun = File.createTempFile("tun", null).apply { writeBytes(packet.array()) }

        deliver(Intent(app, AntiMatterVpnService::class.java))
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s for the file to grow past the 33 bytes of the query.
        while (ShadowTunBuilder.tun.length() <= packet.capacity() && System.currentTimeMillis() < end) Thread.sleep(10)
        val reply = ByteBuffer.wrap(ShadowTunBuilder.tun.readBytes().copyOfRange(packet.capacity(), ShadowTunBuilder.tun.length().toInt()))
        upstream.close()

        // The device's queries go to the DNS server set here, routed into the tunnel and not the tunnel's own address
        val dns = ShadowTunBuilder.dnsServers.last()
        assertTrue(dns in ShadowTunBuilder.routes && dns !in ShadowTunBuilder.addresses)

        // Headers plus the 20-byte answer: 48 bytes.
        assertEquals(28 + answer.size, reply.capacity())
        // The reply comes from the query's destination and goes to its source.
        assertEquals(listOf<Byte>(10, 0, 0, 1, 10, 0, 0, 2), (12 until 20).map { reply.get(it) })
        assertEquals(53, reply.getShort(20).toInt())
        // 40000 exceeds a signed short, so the value is masked back to unsigned.
        assertEquals(40000, reply.getShort(22).toInt() and 0xFFFF)
        assertEquals(String(answer), String(reply.array(), 28, answer.size))
        // A valid checksum makes the one's-complement sum come to 0xFFFF
        fun sum(bytes: List<Int>): Int {
            // Adds 16-bit big-endian words; an odd last byte is padded with zero.
            var s = bytes.chunked(2).sumOf { (it[0] shl 8) or it.getOrElse(1) { 0 } }
            // Folds carries back into the low 16 bits until none remain.
            while (s shr 16 != 0) s = (s and 0xFFFF) + (s shr 16)
            return s
        }
        val bytes = reply.array().map { it.toInt() and 0xFF }
        // IPv4 header checksum over the header's 20 bytes.
        assertEquals(0xFFFF, sum(bytes.subList(0, 20)))
        // UDP checksum with the pseudo-header: both addresses, a zero byte, protocol 17 and the
        // UDP length 8 + 20 = 28, followed by the UDP header and data.
        assertEquals(0xFFFF, sum(bytes.subList(12, 20) + listOf(0, 17, 0, 8 + answer.size) + bytes.subList(20, bytes.size)))
    }
}
