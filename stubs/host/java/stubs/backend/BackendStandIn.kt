// Stand-in for the game's backend server (not available here): a small HTTP server on 127.0.0.1
// that keeps users, passwords, tokens, phones, verification codes, receipts and devices in memory,
// checks the requests' HMAC signatures with the same API secret as the SDK, and serves sdk/config
// from a settings file. Used by the tests and the example host; it is not part of the library.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class BackendStandIn(
    private val port: Int = 0,
    private val apiSecret: String,
    private val apiPublic: String,
    configJson: String = BackendStandIn::class.java.getResource("/backend-config.json")!!.readText(),
) {
    /** guestDevice: the device a guest was made on, the only one it logs in from. */
    class User(val id: Int, var username: String, var password: String?, var isPlayNow: Int, val guestDevice: String?) {
        var email: String? = null
        var fullName: String? = null
        var phoneNumber: String? = null
        var dateOfBirth: String? = null
        var phoneVerified = false
        var identityNumber: String? = null
        var smsCode: String? = null
        var smsCodeExpiresAt = 0L
        val smsReference = List(6) { REFERENCE_CHARS[random.nextInt(REFERENCE_CHARS.length)] }.joinToString("")
        val devices = mutableSetOf<String>()
        val createdAt: String = now()
        var updatedAt = createdAt
    }

    data class Receipt(val username: String, val productId: String, val purchaseToken: String, val playerId: String, val serverId: String, val extraParam: String, val playerName: String)

    private class Session(val user: User, var expiresAt: Long, var revoked: Boolean = false)

    private class Reply(val status: Int, val body: Any)

    /** What the user's phone does when it sends the SMS text of sms/content to 8077. */
    inner class SmsGateway {
        /** Answers the one-time code texted back to fromPhone, or null when the text names no account of that phone. */
        fun send(fromPhone: String, text: String): String? = synchronized(this@BackendStandIn) {
            val reference = SMS_SYNTAX.matchEntire(text.trim())?.groupValues?.get(1)?.uppercase() ?: return null
            val user = users.values.firstOrNull { it.smsReference == reference && it.phoneNumber == fromPhone } ?: return null
            val code = "%06d".format(random.nextInt(1_000_000))
            user.smsCode = code
            user.smsCodeExpiresAt = System.currentTimeMillis() + smsCodeTtlMillis
            code
        }
    }

    val smsGateway = SmsGateway()
    var tokenTtlMillis = 3_600_000L
    var smsCodeTtlMillis = 300_000L
    val receipts = mutableListOf<Receipt>()
    /** Mails the server sent: (address, text). */
    val mailOutbox = mutableListOf<Pair<String, String>>()

    private val gson = Gson()
    private val configs = LinkedHashMap<String, JsonObject>()
    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val usedPurchaseTokens = HashSet<String>()
    private var nextUserId = 1
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        // Entries that are not objects (such as the file's "_about" note) are not bundles.
        JsonParser.parseString(configJson).asJsonObject.entrySet().filter { it.value.isJsonObject }
            .forEach { (bundleId, config) -> configs[bundleId] = config.asJsonObject }
    }

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/api/"

    fun start(): BackendStandIn {
        val pool = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/") { exchange -> exchange.use { respond(it, handleSafely(it)) } }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The live config of a bundle: changes to it show in the next sdk/config answer. */
    @Synchronized fun config(bundleId: String): JsonObject? = configs[bundleId]

    @Synchronized fun setConfig(bundleId: String, config: JsonObject) { configs[bundleId] = config }

    @Synchronized fun user(username: String): User? = users[username]

    /** Makes the user's current tokens expired (authenticated paths answer 401) but still refreshable. */
    @Synchronized fun expireTokens(username: String) = sessions.values.filter { it.user.username == username }.forEach { it.expiresAt = 0 }

    /** Makes the user's current tokens unknown to refresh as well. */
    @Synchronized fun revokeTokens(username: String) = sessions.values.filter { it.user.username == username }.forEach { it.revoked = true }

    private fun handleSafely(exchange: HttpExchange): Reply = try {
        synchronized(this) { route(exchange) }
    } catch (e: RuntimeException) {
        // Malformed JSON, a body that is not a JSON object, or a field of the wrong JSON type.
        if (e !is JsonParseException && e !is IllegalStateException && e !is UnsupportedOperationException && e !is NumberFormatException) throw e
        Reply(400, message(400, "Yêu cầu không hợp lệ"))
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val route = "${exchange.requestMethod} ${if (path.startsWith("devices/")) "devices/" else path}"
        when (route) {
            "GET sdk/config" -> return sdkConfig(query(exchange)["bundle_id"])
            "POST register" -> return register(body(exchange))
            "POST login" -> return login(body(exchange))
            "POST refresh" -> return refresh(bearer(exchange))
            "POST forgot-password" -> return forgotPassword(body(exchange))
            "POST iap/verify-receipt" -> return verifyReceipt(body(exchange))
            !in AUTH_ROUTES -> return Reply(404, message(404, "Không tìm thấy"))
        }
        val session = sessions[bearer(exchange)]?.takeIf { !it.revoked && it.expiresAt > System.currentTimeMillis() }
            ?: return Reply(401, message(401, "Phiên đăng nhập đã hết hạn"))
        val user = session.user
        return when (route) {
            "GET user/profile" -> Reply(200, mapOf("code" to 200, "message" to "OK", "data" to profile(user)))
            "POST user/update_profile" -> updateProfile(user, bearer(exchange)!!, session, body(exchange))
            "POST update-password" -> updatePassword(user, body(exchange))
            "GET sms/content" -> smsContent(user)
            "POST users/verify-sms-code" -> verifySmsCode(user, body(exchange))
            "POST user/identity_verification" -> identityVerification(user, body(exchange))
            else -> deleteDevice(user, URLDecoder.decode(path.removePrefix("devices/"), "UTF-8"))
        }
    }

    private fun sdkConfig(bundleId: String?): Reply {
        val config = configs[bundleId] ?: return Reply(404, message(404, "Ứng dụng chưa được đăng ký: $bundleId"))
        return Reply(200, mapOf("code" to 200, "message" to "OK", "data" to config))
    }

    private fun register(body: JsonObject): Reply {
        if (!signed(body)) return badSignature()
        val username = text(body, "username").trim()
        val deviceUid = body.get("device_uid")?.takeUnless { it.isJsonNull }?.asString
        if (int(body, "is_play_now") == 1) {
            if (username.isEmpty()) return fieldErrors("username" to "Tên đăng nhập không được để trống")
            val existing = users[username]
            // Playing now again on the same device finds the guest it made before.
            if (existing != null && (existing.isPlayNow != 1 || existing.guestDevice != deviceUid)) return fieldErrors("username" to "Tên đăng nhập đã tồn tại")
            if (existing == null) createUser(username, null, 1, deviceUid)
            return Reply(200, message(200, "Đăng ký thành công"))
        }
        val password = text(body, "password")
        val email = text(body, "email").trim()
        val errors = mutableListOf<Pair<String, String>>()
        if (username.isEmpty()) errors += "username" to "Tên đăng nhập không được để trống"
        else if (username in users) errors += "username" to "Tên đăng nhập đã tồn tại"
        if (email.isNotEmpty() && users.values.any { it.email == email }) errors += "email" to "Email đã được sử dụng"
        errors += passwordErrors(password, text(body, "password_confirmation"))
        errors += profileErrors(body)
        if (errors.isNotEmpty()) return fieldErrors(*errors.toTypedArray())
        createUser(username, password, 0, null).apply {
            this.email = email.ifEmpty { null }
            fullName = listOf(text(body, "first_name"), text(body, "last_name")).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { null }
            phoneNumber = text(body, "phone_number").ifEmpty { null }
            dateOfBirth = text(body, "date_of_birth").ifEmpty { null }
            deviceUid?.let { devices += it }
        }
        return Reply(200, message(200, "Đăng ký thành công"))
    }

    private fun login(body: JsonObject): Reply {
        if (!signed(body)) return badSignature()
        val username = text(body, "username").trim()
        val deviceUid = body.get("device_uid")?.takeUnless { it.isJsonNull }?.asString
        if (username.isEmpty()) return fieldErrors("username" to "Tên đăng nhập không được để trống")
        val user = if (int(body, "is_play_now") == 1) {
            // A guest logs in by its device alone; an unknown guest name is created for the device.
            val guest = users[username] ?: createUser(username, null, 1, deviceUid)
            if (guest.isPlayNow != 1 || guest.guestDevice != deviceUid) return fieldErrors("username" to "Tài khoản không phải tài khoản chơi ngay của thiết bị này")
            guest
        } else {
            val password = text(body, "password")
            if (password.isEmpty()) return fieldErrors("password" to "Mật khẩu không được để trống")
            val known = users[username] ?: return fieldErrors("username" to "Tài khoản không tồn tại")
            if (known.password == null || known.password != password) return fieldErrors("password" to "Mật khẩu không đúng")
            known
        }
        deviceUid?.let { user.devices += it }
        val token = issueToken(user)
        return Reply(200, mapOf("code" to 200, "message" to "Đăng nhập thành công", "data" to loginData(user, token, tokenTtlMillis, body)))
    }

    private fun refresh(oldToken: String?): Reply {
        val session = sessions[oldToken]?.takeIf { !it.revoked } ?: return Reply(401, message(401, "Phiên đăng nhập không hợp lệ"))
        session.revoked = true
        val token = issueToken(session.user)
        val data = mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to tokenTtlMillis / 1000)
        return Reply(200, mapOf("code" to 200, "message" to "OK", "data" to data))
    }

    private fun forgotPassword(body: JsonObject): Reply {
        val email = text(body, "email").trim()
        if (email.isEmpty()) return fieldErrors("email" to "Email không được để trống")
        val user = users.values.firstOrNull { it.email == email } ?: return fieldErrors("email" to "Email không tồn tại")
        val resetCode = List(16) { REFERENCE_CHARS[random.nextInt(REFERENCE_CHARS.length)] }.joinToString("")
        mailOutbox += email to "Xin chào ${user.username}, mã đặt lại mật khẩu của bạn là $resetCode"
        return Reply(200, message(200, "Hướng dẫn đặt lại mật khẩu đã được gửi tới $email"))
    }

    private fun updateProfile(user: User, token: String, session: Session, body: JsonObject): Reply {
        if (!signed(body)) return badSignature()
        val username = text(body, "username").trim()
        val password = text(body, "password")
        val errors = mutableListOf<Pair<String, String>>()
        val rename = username.isNotEmpty() && username != user.username
        if (rename && user.isPlayNow != 1) errors += "username" to "Không thể đổi tên đăng nhập"
        else if (rename && username in users) errors += "username" to "Tên đăng nhập đã tồn tại"
        if (user.isPlayNow == 1 && username.isNotEmpty()) errors += passwordErrors(password, password)
        errors += profileErrors(body)
        if (errors.isNotEmpty()) return fieldErrors(*errors.toTypedArray())
        if (user.isPlayNow == 1 && username.isNotEmpty()) {
            // A guest that sets a username and password becomes a normal account.
            users.remove(user.username)
            user.username = username
            users[username] = user
            user.password = password
            user.isPlayNow = 0
        }
        body.get("phone_number")?.takeUnless { it.isJsonNull }?.asString?.let { phone ->
            if (phone != user.phoneNumber) {
                user.phoneNumber = phone
                user.phoneVerified = false
                user.smsCode = null
            }
        }
        body.get("date_of_birth")?.takeUnless { it.isJsonNull }?.asString?.let { user.dateOfBirth = it }
        user.updatedAt = now()
        val data = loginData(user, token, session.expiresAt - System.currentTimeMillis(), body)
        return Reply(200, mapOf("code" to 200, "message" to "Cập nhật thành công", "data" to data))
    }

    private fun updatePassword(user: User, body: JsonObject): Reply {
        val email = text(body, "email").trim()
        val errors = mutableListOf<Pair<String, String>>()
        if (email.isEmpty() || email != user.email) errors += "email" to "Email không đúng với tài khoản"
        errors += passwordErrors(text(body, "password"), text(body, "password_confirmation"))
        if (errors.isNotEmpty()) return fieldErrors(*errors.toTypedArray())
        user.password = text(body, "password")
        user.updatedAt = now()
        return Reply(200, message(200, "Đổi mật khẩu thành công"))
    }

    private fun smsContent(user: User): Reply {
        if (user.phoneNumber.isNullOrEmpty()) return fieldErrors("phone_number" to "Tài khoản chưa có số điện thoại")
        return Reply(200, message(200, "EFSDK XN ${user.smsReference}"))
    }

    private fun verifySmsCode(user: User, body: JsonObject): Reply {
        val code = text(body, "code").trim()
        if (code.isEmpty() || code != user.smsCode || user.smsCodeExpiresAt < System.currentTimeMillis()) {
            return Reply(422, message(422, "Mã xác thực không đúng hoặc đã hết hạn"))
        }
        user.smsCode = null
        user.phoneVerified = true
        user.updatedAt = now()
        return Reply(200, message(200, "Xác thực số điện thoại thành công"))
    }

    private fun identityVerification(user: User, body: JsonObject): Reply {
        val identityNumber = text(body, "identity_number").trim()
        val fullName = text(body, "full_name").trim()
        val errors = mutableListOf<Pair<String, String>>()
        if (!identityNumber.matches(Regex("[0-9]{9}|[0-9]{12}"))) errors += "identity_number" to "Số CMND/CCCD phải gồm 9 hoặc 12 chữ số"
        else if (users.values.any { it !== user && it.identityNumber == identityNumber }) errors += "identity_number" to "Số CMND/CCCD đã được sử dụng"
        if (fullName.isEmpty()) errors += "full_name" to "Họ tên không được để trống"
        if (errors.isNotEmpty()) return fieldErrors(*errors.toTypedArray())
        user.identityNumber = identityNumber
        user.fullName = fullName
        user.updatedAt = now()
        return Reply(200, message(200, "Xác thực tài khoản thành công"))
    }

    private fun verifyReceipt(body: JsonObject): Reply {
        // Rejections answer HTTP 200 with the reason in the body's code.
        val time = text(body, "time")
        if (!MessageDigest.isEqual(hmac(time).toByteArray(), text(body, "token").toByteArray())) return Reply(200, message(401, "Chữ ký không hợp lệ"))
        val user = users[text(body, "username")] ?: return Reply(200, message(404, "Tài khoản không tồn tại"))
        val purchase = runCatching { JsonParser.parseString(text(body, "receipt_data")).asJsonObject }.getOrNull()
            ?: return Reply(200, message(400, "Hoá đơn không hợp lệ"))
        val purchaseToken = text(purchase, "purchaseToken").ifEmpty { text(purchase, "orderId") }
        if (purchaseToken.isEmpty()) return Reply(200, message(400, "Hoá đơn không hợp lệ"))
        val productId = text(purchase, "productId")
        if (productId != text(body, "product_identifier")) return Reply(200, message(422, "Sản phẩm không khớp với hoá đơn"))
        if (!usedPurchaseTokens.add(purchaseToken)) return Reply(200, message(409, "Hoá đơn đã được sử dụng"))
        receipts += Receipt(user.username, productId, purchaseToken, text(body, "player_id"), text(body, "server_id"),
            text(body, "extra_param"), text(body, "player_name"))
        return Reply(200, message(200, "Thanh toán thành công"))
    }

    private fun deleteDevice(user: User, uuid: String): Reply {
        if (!user.devices.remove(uuid)) return Reply(404, message(404, "Không tìm thấy thiết bị"))
        return Reply(200, message(200, "Đã xoá thiết bị"))
    }

    private fun createUser(username: String, password: String?, isPlayNow: Int, guestDevice: String?): User =
        User(nextUserId++, username, password, isPlayNow, guestDevice).also { user ->
            users[username] = user
            guestDevice?.let { user.devices += it }
        }

    private fun issueToken(user: User): String {
        val token = List(32) { "%02x".format(random.nextInt(256)) }.joinToString("")
        sessions[token] = Session(user, System.currentTimeMillis() + tokenTtlMillis)
        return token
    }

    private fun loginData(user: User, token: String, ttlMillis: Long, request: JsonObject) = mapOf(
        "token_type" to "Bearer", "expires_in" to (ttlMillis / 1000).coerceAtLeast(0), "access_token" to token,
        "user_id" to user.id, "created_at" to user.createdAt, "updated_at" to user.updatedAt,
        "is_play_now" to user.isPlayNow, "username" to user.username, "phone_verified" to user.phoneVerified,
        "phone_number" to user.phoneNumber, "date_of_birth" to user.dateOfBirth,
        "verification_required" to (user.isPlayNow == 0 && !user.phoneVerified && verificationMode(request) != "off"),
    )

    private fun profile(user: User) = mapOf(
        "username" to user.username, "email" to user.email, "phone_number" to user.phoneNumber,
        "date_of_birth" to user.dateOfBirth, "phone_verified" to user.phoneVerified, "is_play_now" to user.isPlayNow,
    )

    /** The verification mode of the app the request names by adnx_appid; "force" when unknown, as the SDK assumes. */
    private fun verificationMode(request: JsonObject): String {
        val adnxAppId = text(request, "adnx_appid")
        val config = configs.values.firstOrNull { text(it, "adnx_app_id") == adnxAppId }
        return config?.let { text(it, "verification_mode") }?.ifEmpty { null } ?: "force"
    }

    private fun passwordErrors(password: String, confirmation: String): List<Pair<String, String>> = when {
        password.isEmpty() -> listOf("password" to "Mật khẩu không được để trống")
        password.length < 6 -> listOf("password" to "Mật khẩu phải có ít nhất 6 ký tự")
        password != confirmation -> listOf("password_confirmation" to "Mật khẩu nhập lại không khớp")
        else -> emptyList()
    }

    private fun profileErrors(body: JsonObject): List<Pair<String, String>> {
        val errors = mutableListOf<Pair<String, String>>()
        val phone = text(body, "phone_number")
        if (phone.isNotEmpty() && !phone.matches(PHONE)) errors += "phone_number" to "Số điện thoại không hợp lệ"
        val dateOfBirth = text(body, "date_of_birth")
        if (dateOfBirth.isNotEmpty() && runCatching { LocalDate.parse(dateOfBirth) }.isFailure) errors += "date_of_birth" to "Ngày sinh không hợp lệ"
        return errors
    }

    /** The request signature: payload built as the SDK's setToken() builds it, where a JSON null shows as "null". */
    private fun signed(body: JsonObject): Boolean {
        val payload = listOf(raw(body, "adnx_appid"), raw(body, "platform"), text(body, "username"), text(body, "password"),
            raw(body, "device_uid"), raw(body, "time"), apiPublic).joinToString(".")
        return MessageDigest.isEqual(hmac(payload).toByteArray(), text(body, "token").toByteArray())
    }

    private fun hmac(payload: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(apiSecret.toByteArray(), "HmacSHA256"))
        return mac.doFinal(payload.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun badSignature() = Reply(401, message(401, "Chữ ký không hợp lệ"))

    private fun fieldErrors(vararg errors: Pair<String, String>) = Reply(422, mapOf(
        "code" to 422, "message" to errors.first().second,
        "data" to mapOf("errors" to errors.map { (field, message) -> mapOf("field" to field, "message" to message) }),
    ))

    private fun message(code: Int, message: String) = mapOf("code" to code, "message" to message)

    private fun body(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("Bearer")?.trim()?.ifEmpty { null }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun respond(exchange: HttpExchange, reply: Reply) {
        val bytes = gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        private val random = SecureRandom()
        private const val REFERENCE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val SMS_SYNTAX = Regex("EFSDK\\s+XN\\s+([A-Za-z0-9]{6})", RegexOption.IGNORE_CASE)
        private val PHONE = Regex("^(84|0[35789])[0-9]{8}$")
        private val AUTH_ROUTES = setOf("GET user/profile", "POST user/update_profile", "POST update-password", "GET sms/content",
            "POST users/verify-sms-code", "POST user/identity_verification", "DELETE devices/")

        private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

        private fun raw(json: JsonObject, name: String): String = json.get(name)?.takeUnless { it.isJsonNull }?.asString ?: "null"

        private fun text(json: JsonObject, name: String): String = json.get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

        private fun int(json: JsonObject, name: String): Int = json.get(name)?.takeUnless { it.isJsonNull }?.asInt ?: 0

        /** A <string name="..."> setting of an Android values file, e.g. API_SECRET of strings.xml. */
        fun stringSetting(stringsXml: File, name: String): String {
            val strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stringsXml).getElementsByTagName("string")
            return (0 until strings.length).map { strings.item(it) as Element }.first { it.getAttribute("name") == name }.textContent
        }
    }
}

/** Runs the stand-in alone: [port (8765)] [config file] [strings.xml holding API_SECRET and API_PUBLIC]. */
fun main(args: Array<String>) {
    val strings = File(args.getOrNull(2) ?: "src/main/res/values/strings.xml")
    val backend = BackendStandIn(
        port = args.getOrNull(0)?.toInt() ?: 8765,
        apiSecret = BackendStandIn.stringSetting(strings, "API_SECRET"),
        apiPublic = BackendStandIn.stringSetting(strings, "API_PUBLIC"),
        configJson = File(args.getOrNull(1) ?: "stubs/host/resources/backend-config.json").readText(),
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    println("Backend stand-in listening on ${backend.baseUrl}")
    Thread.currentThread().join()
}
