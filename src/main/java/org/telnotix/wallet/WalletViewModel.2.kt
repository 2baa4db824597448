package org.telnotix.wallet

import android.app.Application
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.telnotix.AppRelease
import org.telnotix.Balance
import org.telnotix.PlataExplorer
import org.telnotix.PlataUpdates
import org.telnotix.PlataWallet
import java.io.File

// Version code of this build.
private const val VERSION_CODE = 156

class WalletViewModel(private val app: Application) : AndroidViewModel(app) {
    private var beatJob: Job? = null
    private var earnEpoch = 0L
    private var inviteAskedAt = 0L
    private var inviteAsking = false
    private var learnedAt = 0L
    private var networkTip = 0L
    private var offlineSyncedAt = 0L
    private var offlineSyncing = false
    private var pending: Pending? = null
    private var receiver: NearbyReceiver? = null
    private var requestSentAt: Long? = null
    private var scanner: NearbyScanner? = null
    private var strengthAt = 0L
    private var testVouchedAt = 0L
    private var unopened = false

    private val genesisFile get() = Network.genesis(app)
    internal val genesisPath get() = genesisFile.path
    private var genesisRead: Triple<String, Long, JSONObject?>? = null
    /**
     * Each access builds a new PlataWallet, with genesisPath and the relays read at that moment.
     */
    private val wallet get() = PlataWallet(File(app.filesDir, "wallet.json").path, genesisPath, Network.relays(app))
    // Parsed genesis, re-read only when the file's path or modification time changes.
    private fun genesis(): JSONObject? {
        val file = genesisFile
        val modified = file.lastModified()
        val cached = genesisRead
        // A failed parse is cached as null too, so a broken or missing genesis file is not read
        // again until its path or modification time changes.
        if (cached != null && cached.first == file.path && cached.second == modified) return cached.third
        val read = try { JSONObject(file.readText()) } catch (e: Exception) { null }
        genesisRead = Triple(file.path, modified, read)
        return read
    }
    /**
     * Falls back to 1000 when the genesis file is unreadable or has no min_fee.
     */
    private val fee: Long get() = genesis()?.optLong("min_fee", 1000) ?: 1000
    /**
     * Falls back to 3 when the genesis file or seat_rules is absent.
     */
    private val vouchesNeeded: Int get() = genesis()?.optJSONObject("seat_rules")?.optInt("vouches_required", 3) ?: 3
    private val explorerClient get() = PlataExplorer(genesisFile.path, Network.relays(app))
    private val updates get() = PlataUpdates(genesisFile.path, Network.relays(app))

    private val adminNetworkFirstState = mutableStateOf(false)
    private val toastState = mutableStateOf<String?>(null)
    private val updateState = mutableStateOf(
        UpdateState(current = WhatsNew.take(app, VERSION_CODE)).let { orHeld ->
            val cached = AppUpdates.ready(app, VERSION_CODE) ?: return@let orHeld
            // A download already on disk from an earlier session is offered at once, before any
            // network check.
            orHeld.copy(readyRelease = cached.first, readyPath = cached.second.path)
        }
    )
    private val explorerState = mutableStateOf(
        ExplorerState(
            devFund = genesis()?.optJSONObject("dev_fund")
                ?.let { dev -> dev.optString("address") to dev.optInt("share_bps") }
                ?.takeIf { it.first.startsWith("plata1") && it.second > 0 },
            launchedAt = genesis()?.optString("genesis_seed")?.let { launchedAt(it) }
        )
    )
    private var nextUpdateCheckAt = 0L
    private val beat = BeatPlayer()
    private val beatsState = mutableStateOf(false)
    private val explorerBackState = mutableStateOf(Screen.Explorer)
    private val earnState = mutableStateOf(
        EarnState(
            fee = fee,
            settings = Earn.settings(app),
            testnet = Network.isTest(),
            ask = shownAsk(AskFile.read(app.filesDir), JoinTasks.read(app.filesDir)),
            invites = InvitesState(found = if (Network.isTest()) null else InviteStore.found(app))
        )
    )
    private var recentAt = 0L
    private val screenState = mutableStateOf(
        if (wallet.exists()) Screen.Home else Screen.Welcome
    )
    private val wordsState = mutableStateOf<List<String>>(emptyList())
    private val restoreState = mutableStateOf(RestoreState())
    private val creatingState = mutableStateOf(false)
    private val createErrorState = mutableStateOf<String?>(null)
    private val homeState = mutableStateOf(HomeState(null, false, testnet = Network.isTest()))
    @Volatile
    private var inFront = true
    private var findTicker: Job? = null
    /**
     * Conflated, so many requests sent before one is handled collapse into a single pending
     * signal.
     */
    private val soon = Channel<Unit>(Channel.CONFLATED)
    private val pushed = MutableStateFlow<Balance?>(null)
    private val addressState = mutableStateOf("")
    private val sendState = mutableStateOf(SendState())
    private var shareShown: AppFile? = null
    private val copiedState = mutableStateOf(false)
    private val homeInvitationState = mutableStateOf<Any?>(null)
    private val inviteState = mutableStateOf(InviteScreenState())

    var adminNetworkFirst: Boolean
        get() = adminNetworkFirstState.value
        set(value) { adminNetworkFirstState.value = value }
    var toast: String?
        get() = toastState.value
        set(value) { toastState.value = value }
    var update: UpdateState
        get() = updateState.value
        set(value) { updateState.value = value }
    init {
        // A failure to start earning must not stop the view model from being built.
        if (Earn.settings(app).on) runCatching { Earn.start(app) }
        JoinService.start(app)
        // These loops run in viewModelScope and end when the view model is cleared. Join readiness
        // is updated every 15 minutes.
        viewModelScope.launch { while (true) { delay(900 * 1000L); setJoinReadiness() } }
        // Runs every 25 seconds.
        viewModelScope.launch { while (true) { delay(25 * 1000L); recent(45, false, null) } }
        viewModelScope.launch(Dispatchers.IO) {
            // Off the main thread: a slow or offline relay must not freeze the UI.
            updates.preflight()
        }
        viewModelScope.launch { while (true) { delay(60 * 1000L); refresh(false) } }
        viewModelScope.launch {
            while (true) {
                // Runs every 6 hours, and only while the app is in front.
                delay(6 * 60 * 60 * 1000L)
                if (inFront) checkForUpdate()
            }
        }
        viewModelScope.launch {
            Earn.settle(app.filesDir, Network.isTest())
        }
    }

    private val wordsWithoutLockState = mutableStateOf(false)
    // Epoch length in ms: slots per epoch times the minimum slot time plus 1500 ms.
    private val epochClock = EpochClock(
        (genesis()?.optLong("epoch_slots", 12) ?: 12) * ((genesis()?.optLong("min_slot_ms", 5000) ?: 5000) + 1500)
    )
    /**
     * Null Build fields are passed as empty strings.
     */
    private val maker: Maker = makerOf(Build.MANUFACTURER ?: "", Build.BRAND ?: "")
    private var recentNonce = -1L
    private var recentUnits = -1L
    private val shareState = mutableStateOf(ShareState())

    private var swapTicker: Job? = null

    private var shareChoice: String? = null
    private val receiveState = mutableStateOf(ReceiveState())
    private val swapState = mutableStateOf(SwapState())
    private val copiedRequestState = mutableStateOf<Any?>(null)
    private val offlineStatusState = mutableStateOf<Any?>(null)
    private val offlineChosenState = mutableStateOf(0L)
    private val nearbyPayState = mutableStateOf(NearbyPayState())
    private val nearbyReceiveState = mutableStateOf(NearbyReceiveState())
    private val offlineManageState = mutableStateOf(OfflineManageState())
    private val nearbyFindState = mutableStateOf(NearbyFindState())

    fun openAdmin(networkFirst: Boolean) {
        adminNetworkFirst = networkFirst
        screen = Screen.Admin
    }

    private suspend fun checkForUpdate() {
        val now = System.currentTimeMillis()
        // Skips the check until the scheduled time and while a download is in progress, so the
        // six-hour loop cannot start a second fetch over an active one.
        if (now < nextUpdateCheckAt || update.downloading) return
        val release: AppRelease? = withContext(Dispatchers.IO) { runCatching { updates.latest() }.getOrNull() }
        // The next check time depends on whether the fetch succeeded. Any exception from latest()
        // becomes null, counts as a failure, and ends the check here.
        nextUpdateCheckAt = AppUpdates.nextCheck(now, release != null)
        if (release == null) return
        if (release.versionCode > VERSION_CODE) {
            // A download already on disk counts only if it is this very release.
            val ready = AppUpdates.ready(app, VERSION_CODE)?.takeIf { it.first.versionCode == release.versionCode }
            update = update.copy(readyRelease = release, readyPath = ready?.second?.path, error = null)
            // Downloads on its own only when no matching file is ready and AppUpdates allows it,
            // either on an unmetered network or through onPhone for this release. Otherwise the
            // user is only shown the release.
            if (ready == null && (AppUpdates.unmetered(app) || AppUpdates.onPhone(app, release))) {
                downloadUpdate()
            }
        }
        // Runs only when the published release has the same version as this build, and never on
        // testnet. A failed self-check gives null, which leaves selfDifferent false.
        if (release.versionCode == VERSION_CODE && !Network.isTest()) {
            val check = withContext(Dispatchers.IO) { runCatching { updates.selfCheck() }.getOrNull() }
            update = update.copy(selfDifferent = check == PlataUpdates.SelfCheck.Different)
        }
    }

}
