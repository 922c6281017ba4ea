/*
 * Runs the launch screen. It fetches a remote app config, may offer an update, then probes a list
 * of server base URLs until one yields catalogue data, and finally opens the main screen. Control
 * flows from onCreate to loadAppData, which hands the config to continueLoading. continueLoading
 * tries each URL through trySyncData, which fills the shared DataRepository lists and cache. Any
 * failure goes to handleLoadError, which falls back to the cached catalogue or retries the whole
 * sequence. Branding URLs and the last working server are kept in SharedPreferences for the next
 * launch.
 */
package com.belbenix.p2pamericano.ui.splash

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.belbenix.p2pamericano.data.api.RetrofitClient
import com.belbenix.p2pamericano.data.model.AppConfig
import com.belbenix.p2pamericano.data.repository.DataRepository
import com.belbenix.p2pamericano.databinding.ActivitySplashBinding
import com.belbenix.p2pamericano.ui.main.MainActivity
import com.belbenix.p2pamericano.util.Constants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Branding comes from values saved on an earlier run, so a first launch shows no logo or
        // background until continueLoading saves and reloads them.
        loadAppBranding()
        loadAppData()
    }

    private fun loadAppBranding() {
        val prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)
        // Stored values are resolved through Constants.getFullUrl, and an image is loaded only
        // when the resolved URL is non-empty.
        val logoUrl = Constants.getFullUrl(prefs.getString(Constants.KEY_LOGO, ""))
        val bgUrl = Constants.getFullUrl(prefs.getString(Constants.KEY_WALLPAPER, ""))

        if (!logoUrl.isNullOrEmpty()) {
            Glide.with(this).load(logoUrl).into(binding.ivLogo)
        }
        if (!bgUrl.isNullOrEmpty()) {
            Glide.with(this).load(bgUrl).centerCrop().into(binding.ivSplashBg)
        }
    }

    /**
     * This touches views, so it must run on the main thread, which is why startDownload wraps its
     * calls in withContext(Dispatchers.Main).
     */
    fun updateProgress(progress: Int, status: String) {
        binding.pbLoading.progress = progress
        binding.tvProgressPercent.text = "$progress%"
        binding.tvStatus.text = status
    }

    /**
     * Shows the sizes of the three stream lists currently in DataRepository, whether they came
     * from the network or the cache.
     */
    private fun updateCountsUI() {
        binding.tvCountChannels.text = DataRepository.allLiveStreams.size.toString()
        binding.tvCountMovies.text = DataRepository.allVodStreams.size.toString()
        binding.tvCountSeries.text = DataRepository.allSeriesStreams.size.toString()
    }

    private fun loadAppData() {
        val prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)
        val username = prefs.getString(Constants.KEY_USERNAME, "") ?: ""

        lifecycleScope.launch {
            try {
                // Buscar a configuração do app
                updateProgress(5, "Verificando configurações...")
                
                // Resetar para o DNS padrão e buscar dados dinâmicos
                RetrofitClient.resetToDefault()
                // resetToDefault runs first so the config request goes to the default base URL and
                // not to a server chosen by an earlier probe.
                val configRes = RetrofitClient.instance.getAppConfig()
                
                if (configRes.isSuccessful && configRes.body() != null) {
                    val config = configRes.body()!!
                    // A missing versionCode counts as 0, which never exceeds the built-in version,
                    // so no update is offered. For example, server 3 against current 1 with a
                    // non-blank updateUrl shows the dialog, while server 1 does not.
                    val serverVersion = config.versionCode ?: 0
                    val currentVersion = 1
                    
                    Log.d("UpdateCheck", "Server: $serverVersion, Current: $currentVersion, URL: ${config.updateUrl}")

                    // VERIFICAÇÃO DE ATUALIZAÇÃO
                    if (serverVersion > currentVersion && !config.updateUrl.isNullOrBlank()) {
                        // Choosing later, or a failed download, resumes loading in a new
                        // coroutine. return@launch stops this coroutine so loading does not also
                        // run in parallel.
                        showUpdateDialog(config.updateUrl) {
                            lifecycleScope.launch { continueLoading(config, username) }
                        }
                        return@launch
                    }

                    continueLoading(config, username)
                } else {
                    // An unsuccessful HTTP response or an empty body takes the same path as an
                    // exception.
                    handleLoadError()
                }
            } catch (e: Exception) {
                Log.e("Splash", "Erro ao carregar Config: ${e.message}")
                handleLoadError()
            }
        }
    }

    suspend fun continueLoading(config: AppConfig, username: String) {
        val prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE)
        
        // Salvar branding e senha dinâmica
        prefs.edit().apply {
            putString(Constants.KEY_LOGO, config.logo)
            putString(Constants.KEY_WALLPAPER, config.background)
            if (!config.password.isNullOrEmpty()) {
                putString(Constants.KEY_PASSWORD, config.password)
            }
            apply()
        }
        loadAppBranding()

        val dnsList = config.dns ?: emptyList()
        val currentDns = prefs.getString("server_dns", null)
        // The last working server goes first and is filtered out of the config list so it is not
        // probed twice. For example, saved B with config [A, B, C] gives [B, A, C]. With nothing
        // saved and an empty config list, a single built-in URL is used.
        val finalDnsList = if (!currentDns.isNullOrEmpty()) listOf(currentDns) + dnsList.filter { it != currentDns } else if (dnsList.isEmpty()) listOf("https://server.example/") else dnsList
        
        // Falls back to a fixed default when no password was ever stored.
        val password = prefs.getString(Constants.KEY_PASSWORD, "YOUR_DEFAULT_PASSWORD") ?: "YOUR_DEFAULT_PASSWORD"
        var success = false

        // Loop de tentativa (PROBING)
        for (url in finalDnsList) {
            try {
                updateProgress(20, "Conectando ao servidor...")
                // This changes the base URL of the shared client that trySyncData's calls go
                // through, so it must come before the sync.
                RetrofitClient.updateBaseUrl(url)
                
                if (trySyncData(username, password)) {
                    prefs.edit().putString("server_dns", url).apply()
                    success = true
                    break
                }
            } catch (e: Exception) {
                Log.e("Splash", "Erro na DNS $url: ${e.message}")
            }
        }

        if (success) {
            updateProgress(100, "Pronto!")
            delay(800)
            goToMain()
        } else {
            handleLoadError()
        }
    }

    /**
     * setCancelable(false) forces a choice, so loading resumes only through one of the buttons.
     */
    private fun showUpdateDialog(url: String, onCancel: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("Nova Atualização")
            .setMessage("Uma nova versão do aplicativo está disponível. Deseja atualizar agora?")
            .setPositiveButton("Atualizar") { _, _ -> startDownload(url, onCancel) }
            .setNegativeButton("Depois") { _, _ -> onCancel() }
            .setCancelable(false)
            .show()
    }

    /**
     * Streams the file at url into update.apk in the app's external Downloads folder on the IO
     * dispatcher, then hands it to installApk. Any error shows a toast and calls onFail, which
     * resumes normal loading.
     */
    private fun startDownload(url: String, onFail: () -> Unit) {
        updateProgress(0, "Baixando atualização...")
        binding.pbLoading.isIndeterminate = false
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = okhttp3.OkHttpClient()
                val request = okhttp3.Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful) {
                    val body = response.body
                    // When the length is unknown (zero or negative), no percentage is reported
                    // during the copy.
                    val totalSize = body?.contentLength() ?: 0L
                    val apkFile = java.io.File(getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update.apk")
                    
                    val inputStream = body?.byteStream()
                    val outputStream = java.io.FileOutputStream(apkFile)
                    
                    val buffer = ByteArray(8192)
                    var downloadedSize = 0L
                    var bytesRead: Int
                    
                    // read returns -1 at the end of the stream. A null stream is also mapped to
                    // -1, which ends the loop at once.
                    while (inputStream?.read(buffer).also { bytesRead = it ?: -1 } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        downloadedSize += bytesRead
                        if (totalSize > 0) {
                            // Multiplying before dividing keeps integer precision: 4096 of 8192
                            // bytes gives 4096*100/8192 = 50.
                            val progress = (downloadedSize * 100 / totalSize).toInt()
                            withContext(Dispatchers.Main) { updateProgress(progress, "Baixando: $progress%") }
                        }
                    }
                    
                    outputStream.flush()
                    outputStream.close()
                    inputStream?.close()
                    
                    // Reached only after the file is fully written and closed.
                    withContext(Dispatchers.Main) { installApk(apkFile) }
                } else throw java.io.IOException("HTTP ${response.code}")
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SplashActivity, "Erro ao baixar: ${e.message}", Toast.LENGTH_LONG).show()
                    onFail()
                }
            }
        }
    }

    /**
     * Opens the package installer on the file through a content URI from the FileProvider
     * registered as the package name plus .fileprovider. The read grant lets the installer open
     * that URI.
     */
    fun installApk(file: java.io.File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Fetches categories and then streams, sending each group of three requests in parallel and
     * storing the results in DataRepository. Any exception is logged and yields false, so the
     * caller moves on to the next server.
     */
    private suspend fun trySyncData(username: String, password: String): Boolean {
        try {
            updateProgress(30, "Sincronizando categorias...")

            val liveCatsDeferred = lifecycleScope.async { RetrofitClient.instance.getLiveCategories(username, password) }
            val vodCatsDeferred = lifecycleScope.async { RetrofitClient.instance.getVodCategories(username, password) }
            val seriesCatsDeferred = lifecycleScope.async { RetrofitClient.instance.getSeriesCategories(username, password) }
            
            val liveCatsRes = liveCatsDeferred.await()
            val vodCatsRes = vodCatsDeferred.await()
            val seriesCatsRes = seriesCatsDeferred.await()
            
            // Only the live-categories response decides whether to continue. The other two fall
            // back to empty lists when their body is null.
            if (liveCatsRes.isSuccessful) {
                DataRepository.liveCategories = liveCatsRes.body() ?: emptyList()
                DataRepository.vodCategories = vodCatsRes.body() ?: emptyList()
                DataRepository.seriesCategories = seriesCatsRes.body() ?: emptyList()
                
                updateProgress(60, "Sincronizando conteúdos...")
                
                val liveStreamsDeferred = lifecycleScope.async { RetrofitClient.instance.getLiveStreams(username, password) }
                val vodStreamsDeferred = lifecycleScope.async { RetrofitClient.instance.getVodStreams(username, password) }
                val seriesStreamsDeferred = lifecycleScope.async { RetrofitClient.instance.getSeries(username, password) }
                
                val liveStreamsRes = liveStreamsDeferred.await()
                val vodStreamsRes = vodStreamsDeferred.await()
                val seriesStreamsRes = seriesStreamsDeferred.await()
                
                DataRepository.allLiveStreams = liveStreamsRes.body() ?: emptyList()
                DataRepository.allVodStreams = vodStreamsRes.body() ?: emptyList()
                DataRepository.allSeriesStreams = seriesStreamsRes.body() ?: emptyList()
                
                // Success needs at least one non-empty stream list. All three empty counts as
                // failure, even when categories were loaded.
                if (DataRepository.allLiveStreams.isNotEmpty() || DataRepository.allVodStreams.isNotEmpty() || DataRepository.allSeriesStreams.isNotEmpty()) {
                    updateCountsUI()
                    // Local data is rebuilt and cached before dataLoaded is set, so the flag is
                    // raised only once the lists are in place.
                    DataRepository.rebuildLocalData()
                    DataRepository.saveToCache(this)
                    DataRepository.dataLoaded = true
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e("Splash", "Erro no sync: ${e.message}")
        }
        return false
    }

    /**
     * Called when the config fails and when every server fails. With a usable cache, it continues
     * offline. Otherwise it restarts from loadAppData after three seconds, repeating until one of
     * the two paths succeeds.
     */
    private fun handleLoadError() {
        if (DataRepository.loadFromCache(this)) {
            updateCountsUI()
            updateProgress(100, "Modo Offline")
            lifecycleScope.launch { delay(1500); goToMain() }
        } else {
            updateProgress(0, "Falha na sincronização. Tentando novamente...")
            lifecycleScope.launch { delay(3000); loadAppData() }
        }
    }

    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes the splash screen from the back stack, so Back does not return
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }
}
