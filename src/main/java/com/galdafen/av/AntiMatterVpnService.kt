package com.galdafen.av

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.nio.ByteBuffer

class AntiMatterVpnService : VpnService() {
    private var vpnInterface: ParcelFileDescriptor? = null
    private var thread: Thread? = null

    companion object {
        /**
         * Shared by every instance of the service: startVpn sets it, stopVpn clears it, and the
         * packet loop checks it before each read.
         */
        var isServiceRunning = false
        // We will resolve via an upstream DNS (like Google 8.8.8.8)
        var upstreamDns = InetSocketAddress("8.8.8.8", 53)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The STOP action tears down and returns START_NOT_STICKY, so the system does not restart
        // the service.
        if (intent?.action == "STOP") {
            stopVpn()
            return Service.START_NOT_STICKY
        }
        // Repeated start commands skip this, so a second worker thread is not started while one is
        // running.
        if (!isServiceRunning) {
            startVpn()
        }
        return Service.START_STICKY
    }

    private fun startVpn() {
        isServiceRunning = true
        createNotificationChannel()

        val intent = PendingIntent.getActivity(this, 0,
            Intent(this, WebGuardActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)

        val notification = Notification.Builder(this, "VPN_CHANNEL")
            .setContentTitle("Anti-Matter Web Guard")
            .setContentText("Web Protection Active (DNS Filtering)")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(intent)
            .build()

        // From API 34, the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notification)
        }

        // The loop blocks on reads, so it runs off the main thread. The finally block tears the
        // service down whether establishing fails, the loop ends or an exception escapes.
        thread = Thread {
            try {
                if (establishVpn()) {
                    runVpnLoop()
                }
            } catch (e: Exception) {
                Log.e("VPN", "Error in VPN loop", e)
            } finally {
                stopVpn()
            }
        }
        thread?.start()
    }

    private fun establishVpn(): Boolean {
        return try {
            val builder = Builder()
            builder.addAddress("10.0.0.2", 24)
            builder.addRoute("10.0.0.1", 32) // Only the dummy DNS
            builder.addDnsServer("10.0.0.1")
            builder.setMtu(1500)
            builder.setSession("Anti-Matter Web Guard")
            builder.setConfigureIntent(PendingIntent.getActivity(this, 0,
                Intent(this, WebGuardActivity::class.java), PendingIntent.FLAG_IMMUTABLE))

            // Let apps bypass the VPN
            builder.allowBypass()
            vpnInterface = builder.establish()

            Log.i("AntiMatterVPN", "VPN Established in Switch Mode")
            true
        } catch (e: Exception) {
            Log.e("AntiMatterVPN", "Failed to establish VPN", e)
            false
        }
    }

    @Throws(SocketException::class)
    private fun runVpnLoop() {
        val inputStream = FileInputStream(vpnInterface?.fileDescriptor)
        val outputStream = FileOutputStream(vpnInterface?.fileDescriptor)
        // Each read returns one packet, and this buffer is much larger than the 1500-byte MTU.
        val packet = ByteBuffer.allocate(32767)
        val dnsSocket = DatagramSocket()
        protect(dnsSocket) // Exempt our own DNS traffic from the VPN
        // A missing reply makes receive throw after the timeout. That exception is caught below
        // and the packet is dropped, so the loop goes on.
        dnsSocket.soTimeout = 2000 // 2 seconds

        while (isServiceRunning && vpnInterface != null) {
            try {
                val length = inputStream.read(packet.array())
                if (length > 0) {
                    packet.limit(length)
                    packet.position(0)
                    
                    // The high nibble of the first byte is the IP version. For example, 0x45 gives
                    // 4.
                    val version = packet.get(0).toInt() shr 4
                    if (version == 4) {
                        // The low nibble is the header length in 32-bit words. For example, 0x45
                        // gives 5 * 4 = 20 bytes.
                        val ihl = (packet.get(0).toInt() and 0xF) * 4
                        val protocol = packet.get(9).toInt()
                        
                        if (protocol == 17) { // UDP
                            // The 8-byte UDP header follows the IP header. For example, a 60-byte
                            // packet with ihl 20 leaves 60 - 28 = 32 payload bytes. The
                            // destination port is not checked, so every UDP payload is forwarded
                            // as a query.
                            val payloadStart = ihl + 8
                            val payloadLength = length - payloadStart
                            
                            if (payloadLength > 0) {
                                // Extract the DNS query
                                val queryData = ByteArray(payloadLength)
                                System.arraycopy(packet.array(), payloadStart, queryData, 0, payloadLength)
                                
                                // Forward to upstream DNS
                                val sendPacket = DatagramPacket(queryData, queryData.size, upstreamDns)
                                dnsSocket.send(sendPacket)
                                
                                // Read the upstream DNS response
                                val responseBuffer = ByteArray(4096)
                                val receivePacket = DatagramPacket(responseBuffer, responseBuffer.size)
                                // This blocks for up to the 2-second timeout. A reply longer than
                                // 4096 bytes is truncated to the buffer.
                                dnsSocket.receive(receivePacket)
                                
                                // Construct the IP/UDP response packet back to the device
                                val dnsResponse = receivePacket.data
                                val dnsResponseLength = receivePacket.length
                                
                                val ipResponsePacket = constructIpUdpResponse(packet, ihl, dnsResponse, dnsResponseLength)
                                outputStream.write(ipResponsePacket)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // e.g., socket timeout or parsing error, skip packet
            }
        }
        dnsSocket.close()
    }

    private fun constructIpUdpResponse(originalPacket: ByteBuffer, ihl: Int, dnsResponse: ByteArray, dnsLen: Int): ByteArray {
        val ipLen = 20
        val udpLen = 8
        val totalLen = ipLen + udpLen + dnsLen
        
        val response = ByteBuffer.allocate(totalLen)
        
        // IP Header
        response.put(0, (0x45).toByte()) // Version 4, IHL 5 (20 bytes)
        response.put(1, 0.toByte()) // TOS
        // ByteBuffer writes big-endian by default, which matches network byte order.
        response.putShort(2, totalLen.toShort()) // Total Length
        response.putShort(4, 0.toShort()) // ID
        response.putShort(6, 0.toShort()) // Fragment Offset
        response.put(8, 64.toByte()) // TTL
        response.put(9, 17.toByte()) // Protocol UDP
        response.putShort(10, 0.toShort()) // Checksum (will calculate later)
        
        // Swap IP addresses
        val originalSrc = ByteArray(4)
        // These relative reads move originalPacket's position. The port reads below use absolute
        // indexes, so they are unaffected.
        originalPacket.position(12)
        originalPacket.get(originalSrc)
        val originalDst = ByteArray(4)
        originalPacket.get(originalDst)
        
        response.position(12)
        response.put(originalDst)
        response.put(originalSrc)
        
        // Swap Ports
        val originalSrcPort = originalPacket.getShort(ihl)
        val originalDstPort = originalPacket.getShort(ihl + 2)
        
        // This moves to offset 20, where the UDP header starts. The relative puts that follow fill
        // ports, length, checksum and payload in order.
        response.position(ipLen)
        response.putShort(originalDstPort)
        response.putShort(originalSrcPort)
        
        // UDP Header
        response.putShort((udpLen + dnsLen).toShort()) // UDP Length
        response.putShort(0.toShort()) // UDP Checksum (optional for IPv4, can set 0)
        
        // DNS Payload
        response.put(dnsResponse, 0, dnsLen)
        
        // Calculate UDP Checksum
        val udpChecksum = calculateUdpChecksum(response, originalDst, originalSrc, udpLen + dnsLen)
        // Offset 26 = 20 + 6 is the UDP checksum field. It held zero while the sum was computed,
        // as the checksum requires.
        response.putShort(26, udpChecksum.toShort())
        
        // Calculate IP Checksum
        response.putShort(10, 0.toShort()) // Reset before calculation
        // The IP checksum covers only the 20 header bytes, not the payload.
        val ipChecksum = calculateChecksum(response, ipLen)
        response.putShort(10, ipChecksum.toShort())
        
        return response.array()
    }

    /**
     * Takes a one's-complement sum over the pseudo-header (source, destination, protocol 17, UDP
     * length) plus the UDP header and payload from offset 20. The caller passes the reply's
     * addresses, so srcIp is the original destination.
     */
    private fun calculateUdpChecksum(buffer: ByteBuffer, srcIp: ByteArray, dstIp: ByteArray, udpLen: Int): Int {
        var sum = 0
        // Pseudo-header
        for (i in 0 until 4 step 2) sum += ((srcIp[i].toInt() and 0xFF) shl 8) or (srcIp[i+1].toInt() and 0xFF)
        for (i in 0 until 4 step 2) sum += ((dstIp[i].toInt() and 0xFF) shl 8) or (dstIp[i+1].toInt() and 0xFF)
        sum += 17 // UDP Protocol
        sum += udpLen
        
        // UDP Header & Data
        val start = 20
        val end = 20 + udpLen
        for (i in start until end step 2) {
            var word = (buffer.get(i).toInt() and 0xFF) shl 8
            // With an odd length, the last byte is paired with a zero low byte.
            if (i + 1 < end) {
                word = word or (buffer.get(i+1).toInt() and 0xFF)
            }
            sum += word
        }
        
        // Folds carries back into 16 bits. For example, 0x12345 becomes 0x2345 + 0x1 = 0x2346.
        while (sum shr 16 > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        return (sum.inv() and 0xFFFF)
    }

    private fun calculateChecksum(buffer: ByteBuffer, length: Int): Int {
        var sum = 0
        for (i in 0 until length step 2) {
            var word = (buffer.get(i).toInt() and 0xFF) shl 8
            if (i + 1 < length) {
                word = word or (buffer.get(i+1).toInt() and 0xFF)
            }
            sum += word
            // Folds the carry after each addition, so the running sum never grows past 17 bits.
            if (sum and 0xFFFF0000.toInt() != 0) {
                sum = (sum and 0xFFFF) + 1
            }
        }
        return (sum.inv() and 0xFFFF)
    }

    /**
     * This can run twice, from the worker's finally and from onDestroy. The safe call skips a
     * second close, and clearing the flag stops the loop.
     */
    private fun stopVpn() {
        isServiceRunning = false
        try {
            vpnInterface?.close()
            vpnInterface = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // true also removes the notification.
        stopForeground(true)
        stopSelf()
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // The same channel ID is used on every start, so repeated creation does not add new
        // channels.
        val channel = NotificationChannel("VPN_CHANNEL", "Web Protection", NotificationManager.IMPORTANCE_LOW)
        manager.createNotificationChannel(channel)
    }

    /**
     * Destruction by the system goes through the same teardown as the STOP action.
     */
    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }
}
