package vn.talnora.efsdk.lib

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Keeps one JSON-serialized T under valuePrefsKey, plus free string entries, all in the one
 * encrypted file "secret_shared_prefs" that every instance shares.
 */
class CryptoPrefsKit<T>(
    private val context: Context,
    private val valuePrefsKey: String,
    private val gson: Gson = Gson(),
    private val clazz: Class<T>,
) {
    private val masterKeyAlias: String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    private val prefs: SharedPreferences by lazy {

        val fileName = "secret_shared_prefs"
        try {
            EncryptedSharedPreferences.create(
                fileName,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            /*
            * Clear all data in `sharedPrefs` that cannot be decrypted
            * Then create the `EncryptedSharedPreferences` again.
            * */
            val sharedPrefs = context.getSharedPreferences(
                fileName,
                Context.MODE_PRIVATE
            )
            val editor = sharedPrefs.edit()
            editor.clear().apply()

            // If this second create also throws, the exception leaves the lazy initializer
            // uncached, so the next access to prefs tries again.
            EncryptedSharedPreferences.create(
                fileName,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    private var cacheJsonString: String? = null

    fun load(): T? {
        val jsonString = prefs.getString(valuePrefsKey, null)

        val data = try {
            // Gson returns null for a null string, so a missing key gives null rather than an
            // exception.
            gson.fromJson<T>(jsonString, clazz)
        } catch (e: JsonSyntaxException) {
            null
        }

        if (data != null) {
            // The cache is set only by a successful load or a save, and emptied by removing the
            // value key, so saveIfNeeded can skip rewriting identical JSON.
            cacheJsonString = jsonString
            return data
        }

        return null
    }

    /// 保存數據 來加密 key-value 儲存
    fun save(key: String, value: String){
        prefs.edit().putString(key, value).apply()
    }

    fun load(key: String): String{
        // An absent key and a stored empty string both come back as "".
        val value = prefs.getString(key, null)
        return value.orEmpty()
    }

    /// 清除特定鍵的數據
    fun remove(key: String) {
        // Removing the value key empties the cache too, so the next saveIfNeeded writes again.
        if (key == valuePrefsKey) cacheJsonString = null
        prefs.edit()
            .remove(key)
            .apply()
    }

    fun saveIfNeeded(it: T) {
        val jsonString = gson.toJson(it)
        if (jsonString == cacheJsonString) return

        cacheJsonString = jsonString
        prefs.edit().putString(valuePrefsKey, jsonString).apply()
    }
}
