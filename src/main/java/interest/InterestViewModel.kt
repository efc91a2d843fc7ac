package interest

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The user's interests as the app's API lists them. The API's base URL is the setting
 * "interest_api_url" of the app's "settings" preferences.
 */
class InterestViewModel(application: Application) : AndroidViewModel(application) {
    private val baseUrl = application.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(API_URL_SETTING, DEFAULT_API_URL)

    private val interests = MutableLiveData<List<InterestModel>>()
    val interestList: LiveData<List<InterestModel>> = interests

    /**
     * Fetches the list from the API; a failure is logged and leaves the list as it was.
     */
    fun syncInterestApiCall(): Job = viewModelScope.launch {
        try {
            interests.value = withContext(Dispatchers.IO) {
                Gson().fromJson(call("GET", "/interests"), Array<InterestModel>::class.java).toList()
            }
        } catch (e: IOException) {
            Log.e(TAG, "Unable to sync interests", e)
        }
    }

    /**
     * Adds the interest when it is not added, else removes it, through the API; with syncAfter the
     * list is fetched again afterwards.
     */
    fun addOrRemoveInterest(interest: InterestModel, syncAfter: Boolean): Job = viewModelScope.launch {
        try {
            withContext(Dispatchers.IO) { call(if (interest.added) "DELETE" else "PUT", "/interests/${interest.id}") }
            if (syncAfter) syncInterestApiCall().join()
        } catch (e: IOException) {
            Log.e(TAG, "Unable to change interest ${interest.id}", e)
        }
    }

    private fun call(method: String, path: String): String {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (connection.responseCode !in 200..299) throw IOException("$method $path answered HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val SETTINGS = "settings"
        const val API_URL_SETTING = "interest_api_url"
        private const val DEFAULT_API_URL = "http://127.0.0.1:8080"
        private const val TAG = "InterestViewModel"
    }
}
