/*
 * Pairs this phone with a desktop on the local Wi-Fi, then fetches inventory snapshots and
 * attachments from it and submits photo entries to it over TLS sockets that carry length-prefixed
 * JSON frames. Pairing takes two calls in order: begin opens an unpinned connection, swaps nonces
 * and returns a code for the user to compare, and confirm approves on that still-open socket and
 * persists the returned credentials through save. Every later request goes through socket(), which
 * connects pinned to the stored certificate fingerprint and, after a non-TLS I/O failure,
 * rediscovers the host by multicast and saves its new address. The encrypted record on disk and
 * the in-memory peer field are kept in step by init, save and forget. Each pinned connection is
 * registered in activeTransfer so a watchdog timer or cancelTransfer can close it from another
 * thread.
 */
package com.daltavo.android46

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * root is created if missing. Without appContext there is no Wi-Fi network binding, and socket()
 * rethrows connection failures instead of rediscovering the host.
 */
class WifiCompanion(
    private val root: File,
    private val cipher: QueueCipher,
    private val appContext: Context? = null
) {
    companion object {
        fun privateIP(value: String): Boolean {
            // A non-numeric part makes the whole function return false through the non-local
            // return in the inline map. A part like "-1" parses and is then rejected by the range
            // check.
            val octets = value.split('.').map { it.toIntOrNull() ?: return false }
            if (octets.size != 4 || octets.any { it !in 0..255 }) return false
            return octets[0] == 10 ||
                (octets[0] == 192 && octets[1] == 168) ||
                (octets[0] == 172 && octets[1] in 16..31) ||
                (octets[0] == 169 && octets[1] == 254)
        }

        /**
         * The same constant prefixes the comparison hash, is offered as the TLS application
         * protocol, and must appear as the domain in discovery packets.
         */
        const val DOMAIN = "2a-ledger-companion-v1"
        /**
         * Upper bound in bytes (128 MiB) on any single frame read or sent.
         */
        const val MAX = 128 * 1024 * 1024

        /**
         * Both sides must hash the same fields in the same order to show matching codes. The first
         * 16 characters of the digest text are uppercased and split into four groups of four
         * joined by spaces, giving 19 characters.
         */
        fun compare(fp: String, client: String, server: String, id: String): String {
            val hash = sha256("$DOMAIN|$fp|$client|$server|$id".toByteArray())
                .take(16).uppercase()
            return hash.chunked(4).joinToString(" ")
        }
    }

    private val file = File(root, "wifi-connection.enc")
    /**
     * The socket and the invitation live only between begin and confirm. cancelPairing, forget and
     * a new begin clear them.
     */
    private var pairing: SSLSocket? = null
    private var invitation: JSONObject? = null
    /**
     * Set by connect only for pinned connections, so pairing sockets are never registered here.
     */
    private val activeTransfer = AtomicReference<SSLSocket?>(null)
    val trialAccess = TrialAccess(File(root, "trial-access"), cipher)
    /**
     * Replaced as a whole, never edited in place, so readers on other threads see either the old
     * record or the new one.
     */
    @Volatile private var peer: JSONObject? = null
    @Volatile var lastError = ""; private set
    var revision = ""; private set

    /**
     * Construction fails if root cannot be created or if a stored record is outside 1..16384 bytes
     * or fails to decrypt, parse or validate.
     */
    init {
        require(root.isDirectory || root.mkdirs())
        if (file.exists()) {
            require(file.length() in 1..16_384)
            peer = JSONObject(cipher.open(file.readBytes()).toString(Charsets.UTF_8))
            validatePeer(peer!!)
        }
    }

    /**
     * getAndSet means that when the watchdog and the caller race, only one of them obtains the
     * socket to close.
     */
    fun cancelTransfer() = WifiSocketCloser.close(activeTransfer.getAndSet(null))

    @Suppress("DEPRECATION")
    private fun wifiNetwork(): Network? {
        val context = appContext ?: return null
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.allNetworks.firstOrNull { network ->
            manager.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /**
     * The socket is taken into a local before the fields are cleared, so the state is already
     * reset when close runs.
     */
    fun cancelPairing() {
        val socket = pairing
        pairing = null
        invitation = null
        WifiSocketCloser.close(socket)
    }

    val paired get() = peer != null
    val hostId get() = peer?.getString("hostId").orEmpty()
    fun status() = JSONObject()
        .put("paired", paired)
        .put("name", peer?.optString("name").orEmpty())
        .put("address", peer?.optString("address").orEmpty())
        .put("hostId", hostId)
        .put("error", lastError)

    /**
     * Throws unless the address part before any colon is private, the port is in range,
     * fingerprint and token match their patterns, and hostId and deviceId parse as UUIDs.
     */
    private fun validatePeer(value: JSONObject) {
        require(privateIP(value.getString("address").substringBefore(':')) && value.getInt("port") in 1..65535 &&
            value.getString("fingerprint").matches(Regex("")) &&
            value.getString("token").matches(Regex("")))
        UUID.fromString(value.getString("hostId")); UUID.fromString(value.getString("deviceId"))
    }

    /**
     * Writes to a uniquely named temporary file and fsyncs it. It then checks that the file
     * decrypts back to the same bytes and atomically renames it over the record. Any failure
     * leaves the old file and peer untouched.
     */
    private fun save(value: JSONObject) {
        validatePeer(value)
        val blob = cipher.seal(jsonBytes(value))
        val staged = File(root, ".wifi-${UUID.randomUUID()}")
        try {
            staged.outputStream().use { it.write(blob); it.fd.sync() }
            require(cipher.open(staged.readBytes()).contentEquals(jsonBytes(value)))
            Files.move(staged.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // Memory is updated only after the rename succeeds, so peer never runs ahead of the
            // disk.
            peer = copyJson(value)
        } finally { staged.delete() }
    }

    fun forget() {
        pairing?.close(); pairing = null; invitation = null
        // If deletion fails, require throws before peer is cleared, leaving the device still
        // paired.
        require(!file.exists() || file.delete()); peer = null; lastError = ""
    }

    /**
     * A null pin means pairing mode: any single valid self-signed certificate is accepted.
     * Timeouts are 4 s to connect and 8 s for the handshake. Afterwards reads get 120 s while
     * pairing, leaving time to compare codes, and 8 s for transfers.
     */
    private fun connect(address: String, port: Int, pin: String?): SSLSocket {
        require(privateIP(address) && port in 1..65535) { "Enter the private desktop address shown in Phone / tablet." }
        val trustManager = object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                error("Client certificates are not supported.")
            // Only a single self-signed certificate is accepted; once paired it must match the stored fingerprint.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                require(chain.size == 1) { "Unexpected desktop identity." }
                chain[0].checkValidity()
                // Verifying the certificate with its own public key proves it is self-signed.
                chain[0].verify(chain[0].publicKey)
                if (pin != null) require(sha256(chain[0].encoded) == pin) {
                    "Desktop identity changed. Remove the old connection and pair again on both screens."
                }
            }
        }
        val context = SSLContext.getInstance("")
        context.init(null, arrayOf(trustManager), SecureRandom())
        val socket = context.socketFactory.createSocket() as SSLSocket
        try {
            // The socket is registered before connecting, so a watchdog can abort a connect or
            // handshake that hangs.
            if (pin != null) activeTransfer.set(socket)
            // Binding to Wi-Fi keeps the desktop traffic off mobile data when both networks are
            // up.
            wifiNetwork()?.bindSocket(socket)
            socket.enabledProtocols = arrayOf("")
            socket.sslParameters = socket.sslParameters.apply { applicationProtocols = arrayOf(DOMAIN) }
            socket.soTimeout = 8_000
            socket.connect(InetSocketAddress(address, port), 4_000)
            socket.startHandshake()
            // If the negotiated protocol differs from the expected value, the catch closes the
            // socket.
            require(socket.session.protocol == "")
            socket.soTimeout = if (pin == null) 120_000 else 8_000
            return socket
        } catch (exc: Exception) { socket.close(); throw exc }
    }

    /**
     * A frame is a 4-byte big-endian length followed by that many UTF-8 JSON bytes. The minimum of
     * 2 fits "{}", and a negative length fails the range check. An "error" key from the desktop
     * becomes an IllegalArgumentException carrying its text.
     */
    private fun read(socket: SSLSocket, limit: Int = MAX): JSONObject {
        val input = DataInputStream(socket.getInputStream())
        val length = input.readInt()
        require(length in 2..limit) { "Desktop response exceeds the allowed size." }
        val body = ByteArray(length); input.readFully(body)
        val response = JSONObject(body.toString(Charsets.UTF_8))
        if (response.has("error")) throw IllegalArgumentException(response.optString("error"))
        return response
    }

    private fun send(socket: SSLSocket, value: JSONObject) {
        val body = jsonBytes(value)
        require(body.size in 2..MAX)
        val output = DataOutputStream(socket.getOutputStream())
        output.writeInt(body.size); output.write(body); output.flush()
    }

    fun begin(address: String, name: String): JSONObject {
        pairing?.close(); pairing = null; invitation = null
        require(name.length in 1..80)
        val parts = address.trim().split(':')
        require(parts.size == 2) { "Use the desktop address in the form 192.168.1.10:12345." }
        val port = parts[1].toIntOrNull() ?: error("Invalid desktop port.")
        val socket = connect(parts[0], port, null)
        try {
            // The client nonce is a digest of 32 fresh random bytes and feeds into the comparison
            // code.
            val nonce = sha256(LedgerStore.randomBytes(32))
            send(socket, JSONObject()
                .put("", 1).put("", "pair").put("trialPolicy", 1)
                .put("name", name).put("nonce", nonce))
            // Pairing replies are capped at 8192 bytes, far below MAX.
            val response = read(socket, 8192)
            val certificate = socket.session.peerCertificates[0] as X509Certificate
            // The fingerprint comes from the certificate actually presented in this handshake. It
            // is the value later pinned in connect.
            val fingerprint = sha256(certificate.encoded)
            UUID.fromString(response.getString(""))
            UUID.fromString(response.getString("hostId"))
            require(response.getString("nonce").matches(Regex("")))
            invitation = response
                .put("address", parts[0]).put("port", port).put("fingerprint", fingerprint)
            // On success the socket stays open for confirm. Only failures close it here.
            pairing = socket
            return JSONObject()
                .put("name", response.getString("name"))
                .put("code", compare(fingerprint, nonce, response.getString("nonce"), response.getString("")))
        } catch (exc: Exception) { socket.close(); throw exc }
    }

    /**
     * Works only once per begin: the finally block closes and clears the pairing even when
     * approval fails, so the user must start again.
     */
    fun confirm(): JSONObject {
        val socket = pairing ?: error("Start pairing first.")
        val value = invitation ?: error("Start pairing first.")
        try {
            send(socket, JSONObject().put("", value.getString("")).put("approve", true))
            val response = read(socket, 8192)
            // Rejects a reply for a different desktop than the one the user compared codes with.
            require(response.getString("hostId") == value.getString("hostId"))
            response.optJSONObject("accessPolicy")?.let {
                trialAccess.accept(response.getString("hostId"), it)
            }
            // save validates the record before writing, so malformed credentials are never
            // persisted.
            save(JSONObject()
                .put("hostId", response.getString("hostId"))
                .put("deviceId", response.getString("deviceId"))
                .put("token", response.getString("token"))
                .put("name", value.getString("name")).put("address", value.getString("address"))
                .put("port", value.getInt("port")).put("fingerprint", value.getString("fingerprint")))
            lastError = ""
            return status()
        } finally {
            socket.close(); pairing = null; invitation = null
        }
    }

    /**
     * Only IOExceptions other than SSLException trigger rediscovery. TLS failures, such as an
     * identity mismatch, are rethrown rather than hidden by an address change.
     */
    private fun socket(): Pair<SSLSocket, JSONObject> {
        val value = peer ?: error("Connect to your desktop first.")
        try {
            return connect(value.getString("address"), value.getInt("port"), value.getString("fingerprint")) to value
        } catch (first: IOException) {
            if (first is SSLException || appContext == null) throw first
            // Passing the hostId lets discovery stop as soon as that host answers.
            val match = jsonArray(discover(appContext, value.getString("hostId")))
                .firstOrNull { it.getString("hostId") == value.getString("hostId") }
                ?: throw first
            // Discovered addresses are always built as "ip:port" in discover, so the split yields
            // exactly two parts.
            val parts = match.getString("address").split(':')
            val port = parts[1].toInt()
            // The new address is still pinned to the stored fingerprint, so it must present the
            // same certificate.
            val socket = connect(parts[0], port, value.getString("fingerprint"))
            try {
                val refreshed = copyJson(value).put("address", parts[0]).put("port", port)
                // The new address is saved only after a pinned connection to it succeeds. The
                // socket is closed if saving fails.
                save(refreshed)
                return socket to refreshed
            } catch (exc: Exception) { socket.close(); throw exc }
        }
    }

    /**
     * Returns null when the desktop reports notModified for knownRevision. An empty knownRevision
     * asks for a full inventory. A 45 s watchdog closes the socket, and every failure is rethrown
     * with the waiting message stored in lastError.
     */
    fun snapshot(knownRevision: String = ""): JSONObject? {
        // Timer(true) runs on a daemon thread, so a pending watchdog never keeps the process
        // alive.
        val watchdog = Timer(true).apply {
            schedule(object : TimerTask() { override fun run() { cancelTransfer() } }, 45_000)
        }
        try {
            val (socket, value) = socket()
        return socket.use {
            send(it, JSONObject()
                .put("", 1).put("", "snapshot")
                .put("view", "previews-v1").put("revision", knownRevision)
                .put("token", value.getString("token")))
            val response = read(it)
            require(response.getString("hostId") == value.getString("hostId"))
            // A policy sent with the snapshot is accepted before the expiry check, so the updated
            // terms apply in the same call.
            response.optJSONObject("accessPolicy")?.let {
                trialAccess.accept(value.getString("hostId"), it)
            }
            if (trialAccess.expired(value.getString("hostId"))) {
                throw IllegalStateException("The 15-day trial has ended. Mobile access is locked.")
            }
            // revision is updated even for notModified replies, where no inventory is returned.
            revision = response.getString("revision")
            lastError = ""
            if (response.optBoolean("notModified")) null
            else response.getJSONObject("inventory").also { inventory -> LedgerStore.validate(inventory) }
        }
        } catch (exc: Exception) {
            lastError = "Waiting for your computer. Keep Ledger open and unlocked on the same Wi-Fi. We will try again automatically."
            throw IllegalStateException(lastError, exc)
        } finally { watchdog.cancel(); activeTransfer.set(null) }
    }

    /**
     * Both metadata fields are checked before any network work. The watchdog allows 90 s. There is
     * no catch here, so errors reach the caller unwrapped and lastError is unchanged.
     */
    fun attachment(meta: JSONObject): JSONObject {
        require(meta.getString("").matches(Regex("")))
        require(meta.getString("sha256").matches(Regex("")))
        val watchdog = Timer(true).apply {
            schedule(object : TimerTask() { override fun run() { cancelTransfer() } }, 90_000)
        }
        try {
        val (socket, value) = socket()
        return socket.use {
            val request = JSONObject()
                .put("", 1).put("", "attachment")
                .put("", meta.getString("")).put("token", value.getString("token"))
            send(it, request)
            val response = read(it)
            // The reply must come from the paired host and echo the requested attachment
            // identifier.
            require(response.getString("hostId") == value.getString("hostId") &&
                response.getString("") == meta.getString(""))
            val attachment = response.getJSONObject("attachment")
            // The hash is taken over the data string as received, not over decoded bytes, and must
            // equal the digest recorded in the inventory.
            require(sha256(attachment.getString("data").toByteArray()) == meta.getString("sha256")) {
                "Attachment changed. Refresh the inventory."
            }
            // The attachmentBytes result is not used. The attachment object itself is returned.
            attachment.also { LedgerStore.attachmentBytes(it, meta.getBoolean("document")) }
        }
        } finally { watchdog.cancel(); activeTransfer.set(null) }
    }

    /**
     * Sends only entries that originated on this host and are not yet approved or rejected. Each
     * one gets its own connection and a 60 s watchdog. The first failure aborts the loop, and
     * results gathered so far are discarded. Skipped entries add nothing, so the result can be
     * shorter than the input.
     */
    fun submit(entries: JSONArray): JSONArray {
        val results = JSONArray()
        for (entry in jsonArray(entries)) {
            if (entry.optString("originHost") == hostId &&
                entry.optString("desktopStatus") !in setOf("approved", "rejected")) {
                val watchdog = Timer(true).apply {
                    schedule(object : TimerTask() { override fun run() { cancelTransfer() } }, 60_000)
                }
                try {
                val (socket, value) = socket()
                socket.use {
                    val photo = entry.getJSONObject("photo")
                    val bytes = LedgerStore.attachmentBytes(photo)
                    // The header carries the digest of the photo bytes, so the desktop can check
                    // the payload that follows.
                    val header = JSONObject()
                        .put("", 1).put("", "submit").put("token", value.getString("token"))
                        .put("", entry.getString(""))
                        .put("recordId", entry.getString("recordId"))
                        .put("source", entry.getString("source"))
                        .put("capturedAt", entry.getString("capturedAt"))
                        .put("sha256", sha256(bytes))
                    send(it, header)
                    var response = read(it, 8192)
                    // If the desktop answers ready, the photo object is sent and a second reply is
                    // read. Otherwise the first reply is the final status.
                    if (response.optBoolean("ready")) {
                        send(it, photo)
                        response = read(it, 8192)
                    }
                    // Every reply must echo the entry identifier with one of the three known
                    // statuses before it is recorded.
                    require(response.getString("") == entry.getString("") &&
                        response.getString("status") in setOf("pending", "approved", "rejected"))
                    results.put(response)
                }
                } catch (exc: Exception) {
                    throw IllegalStateException(
                        "Photos are safe on this phone. Waiting for your computer — retrying automatically.",
                        exc
                    )
                } finally { watchdog.cancel(); activeTransfer.set(null) }
            }
        }
        return results
    }

    /**
     * Listens for multicast announcements for up to 4.5 s and keeps one result per hostId, in
     * order of first sighting with the latest data. Packets that are malformed or fail the checks
     * are skipped.
     */
    fun discover(context: Context, targetHost: String? = null): JSONArray {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Android filters Wi-Fi multicast unless a multicast lock is held. Because the lock is not
        // reference-counted, the single release in finally frees it.
        val lock = wifi.createMulticastLock("2ALedgerCompanionDiscovery").apply {
            setReferenceCounted(false); acquire()
        }
        val found = linkedMapOf<String, JSONObject>()
        try {
            MulticastSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(48759))
                wifiNetwork()?.let { network ->
                    network.bindSocket(socket)
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as ConnectivityManager
                    manager.getLinkProperties(network)?.interfaceName?.let {
                        // Pins the multicast interface to the Wi-Fi link, so the join and receives
                        // happen there.
                        socket.networkInterface = NetworkInterface.getByName(it)
                    }
                }
                // The short receive timeout lets the loop recheck the deadline, which can
                // therefore run over by up to 700 ms.
                socket.soTimeout = 700
                socket.joinGroup(InetAddress.getByName(""))
                val deadline = System.currentTimeMillis() + 4_500
                while (System.currentTimeMillis() < deadline) try {
                    // Datagrams longer than 4096 bytes are truncated and then normally fail JSON
                    // parsing, so they are ignored.
                    val buffer = ByteArray(4096)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val value = JSONObject(buffer.decodeToString(0, packet.length))
                    // The announced address must equal the packet's source address, so a host
                    // cannot advertise a different machine.
                    if (value.optString("address") == packet.address.hostAddress &&
                        value.optString("domain") == DOMAIN && privateIP(value.optString("address")) &&
                        value.optInt("port") in 1..65535 && value.optString("name").length in 1..80) {
                        // A hostId that is not a UUID throws IllegalArgumentException, which the
                        // catch below turns into a skipped packet.
                        UUID.fromString(value.getString("hostId"))
                        found[value.getString("hostId")] = JSONObject()
                            .put("name", value.getString("name"))
                            .put("hostId", value.getString("hostId"))
                            .put("address", "${value.getString("address")}:${value.getInt("port")}")
                        if (targetHost == value.getString("hostId")) break
                    }
                } catch (_: SocketTimeoutException) {
                } catch (_: JSONException) {
                } catch (_: IllegalArgumentException) {
                }
            }
        } finally { lock.release() }
        // An empty array means no valid announcement arrived before the deadline.
        return JSONArray(found.values.toList())
    }
}
