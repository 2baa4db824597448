package org.telnotix.wallet

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.telnotix.AppRelease
import org.telnotix.Balance
import org.telnotix.PlataConnectionLog
import org.telnotix.PlataExplorer
import org.telnotix.PlataNode
import org.telnotix.PlataOffline
import org.telnotix.PlataUpdates
import org.telnotix.PlataWallet
import org.telnotix.plainNetworkReason

/** The payment box folds shut after this long. */
const val PAYMENT_BOX_FOLD_MS = 4000L

/** What it says when this phone cannot open the wallet file. */
const val UNOPENED = "This phone cannot open its wallet file (from another phone, or damaged). Type your 24 words to open it here."

// Version code of this build.
private const val VERSION_CODE = 156

class WalletViewModel(internal val app: Application) : AndroidViewModel(app) {
    private data class Pending(
        val text: String,
        val from: Long,
        val delta: Long,
        val at: Long,
    )
    private var beatJob: Job? = null
    var earnEpoch = 0L
        private set
    private var inviteAskedAt = 0L
    internal var inviteAsking = false
    internal var learnedAt = 0L
    internal var networkTip = 0L
    // When the last offline sync was started, and whether one is still running.
    internal var offlineSyncedAt: Long = 0L
    internal var offlineSyncing: Boolean = false
    private var pending: Pending? = null
    internal var receiver: NearbyReceiver? = null
    internal var requestSentAt: Long? = null
    private var scanner: NearbyScanner? = null
    /// 0 makes the next poll ask the node right away.
    private var strengthAt = 0L
    private var testVouchedAt = 0L
    /** True when there is a saved wallet but no opened one. */
    internal var unopened: Boolean = false

    internal val genesisFile get() = Network.genesis(app)
    internal val genesisPath get() = genesisFile.path
    private var genesisRead: Triple<String, Long, JSONObject?>? = null
    /**
     * Each access builds a new PlataWallet, with genesisPath and the relays read at that moment.
     */
    internal val wallet get() = PlataWallet(File(app.filesDir, "wallet.json").path, genesisPath, Network.relays(app))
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
    internal val explorerClient get() = PlataExplorer(genesisFile.path, Network.relays(app))
    internal val updates get() = PlataUpdates(genesisFile.path, Network.relays(app))

    private val adminNetworkFirstState = mutableStateOf(false)
    private val toastState = mutableStateOf<String?>(null)
    private val updateState = mutableStateOf(
        UpdateState(whatsNew = WhatsNew.take(app, VERSION_CODE)).let { initial ->
            val cached = AppUpdates.ready(app, VERSION_CODE) ?: return@let initial
            // A download already on disk from an earlier session is offered at once, before any
            // network check.
            initial.copy(available = cached.first, readyPath = cached.second.path)
        }
    )
    /** The explorer's state. */
    private val explorerState: MutableState<ExplorerState> = mutableStateOf(
        ExplorerState(
            devFund = genesis()?.optJSONObject("dev_fund")
                ?.let { dev -> dev.optString("address") to dev.optInt("share_bps") }
                ?.takeIf { it.first.startsWith("plata1") && it.second > 0 },
            launchedMs = genesis()?.optString("genesis_seed")?.let { launchedAt(it) }
        )
    )
    var explorer: ExplorerState
        get() = explorerState.value
        set(value) { explorerState.value = value }
    internal var nextUpdateCheckAt = 0L
    val beat: BeatPlayer = BeatPlayer()

    private val beatLiveState: MutableState<Boolean> = mutableStateOf(false)
    var beatLive: Boolean
        get() = beatLiveState.value
        set(value) { beatLiveState.value = value }

    // Where an address check was opened from: closing the page goes back there.
    private val explorerBackState: MutableState<Screen> = mutableStateOf(Screen.Explorer)
    private fun setExplorerBack(s: Screen) { explorerBackState.value = s }
    val explorerBack: Screen get() = explorerBackState.value

    /** The open page is part of the wallet: it came from home, or it is the own account. */
    val explorerPageInWallet: Boolean
        get() = explorerBack != Screen.Explorer ||
            (screen == Screen.ExplorerAddress && explorer.address?.mine == true)

    private val earnState: MutableState<EarnState> = mutableStateOf(
        EarnState(
            feeUnits = fee,
            settings = Earn.settings(app),
            testNetwork = Network.isTest,
            ask = shownAsk(AskFile.read(app.filesDir), JoinTasks.read(app.filesDir)),
            invites = InvitesState(found = if (Network.isTest) null else InviteStore.found(app))
        )
    )
    var earn: EarnState
        get() = earnState.value
        set(value) { earnState.value = value }

    // When the recent activity was last read. A refresh within two minutes of
    // it is skipped unless the balance moved.
    private var recentAt = 0L
    private val screenState = mutableStateOf(
        if (wallet.exists()) Screen.Home else Screen.Welcome
    )
    var screen: Screen
        get() = screenState.value
        set(value) { screenState.value = value }
    private val wordsState: MutableState<List<String>> = mutableStateOf(emptyList())
    var words: List<String>
        get() = wordsState.value
        set(value) { wordsState.value = value }
    private val restoreState: MutableState<RestoreState> = mutableStateOf(RestoreState())
    var restore: RestoreState
        get() = restoreState.value
        set(value) { restoreState.value = value }

    private val creatingState: MutableState<Boolean> = mutableStateOf(false)
    var creating: Boolean
        get() = creatingState.value
        set(value) { creatingState.value = value }
    private val createErrorState: MutableState<String?> = mutableStateOf(null)
    var createError: String?
        get() = createErrorState.value
        set(value) { createErrorState.value = value }
    private val homeState = mutableStateOf(HomeState(null, false, testNetwork = Network.isTest))
    var home: HomeState
        get() = homeState.value
        set(value) { homeState.value = value }
    /**
     * A plain volatile field rather than Compose state, so a write from one thread is seen by
     * readers on other threads.
     */
    @Volatile private var inFrontState: Boolean = true
    /** The screen is in front; on coming back, asks for a refresh soon. */
    var inFront: Boolean
        get() = inFrontState
        set(value) {
            inFrontState = value
            // Only coming to the front asks for a refresh; going to the back does nothing more.
            if (value) refreshSoon()
        }
    private var findTicker: Job? = null

    /**
     * Conflated: many refreshSoon calls made before the reader takes one collapse into a single
     * pending signal. trySend does not suspend, so the inFront setter can call it.
     */
    internal val soon: Channel<Unit> = Channel(Channel.CONFLATED)
    fun refreshSoon() { soon.trySend(Unit) }
    internal val pushed = MutableStateFlow<Balance?>(null)

    private val addressState: MutableState<String> = mutableStateOf("")
    var address: String
        get() = addressState.value
        set(value) { addressState.value = value }
    private val sendState: MutableState<SendState> = mutableStateOf(SendState())
    var send: SendState
        get() = sendState.value
        set(value) { sendState.value = value }

    // The file most recently opened for sharing, kept until the sheet closes.
    // Null otherwise.
    private var shareShown: AppFile? = null

    /** Just copied (shows a "copied" feedback, then goes back). */
    private val copiedState: MutableState<Boolean> = mutableStateOf(false)
    var copied: Boolean
        get() = copiedState.value
        set(value) { copiedState.value = value }
    private val homeInvitationState: MutableState<InviteFound?> = mutableStateOf(null)
    var homeInvitation: InviteFound?
        get() = homeInvitationState.value
        set(value) { homeInvitationState.value = value }
    /** The invite screen's state. */
    private val inviteState: MutableState<InviteScreenState> = mutableStateOf(InviteScreenState())
    var invite: InviteScreenState
        get() = inviteState.value
        set(value) { inviteState.value = value }
    private val wordsWithoutLockState: MutableState<Boolean> = mutableStateOf(false)
    var wordsWithoutLock: Boolean
        get() = wordsWithoutLockState.value
        set(value) { wordsWithoutLockState.value = value }

    var adminNetworkFirst: Boolean
        get() = adminNetworkFirstState.value
        set(value) { adminNetworkFirstState.value = value }
    var toast: String?
        get() = toastState.value
        set(value) { toastState.value = value }
    var update: UpdateState
        get() = updateState.value
        set(value) { updateState.value = value }

    // Epoch length in ms: slots per epoch times the minimum slot time plus 1500 ms.
    internal val epochClock = EpochClock(
        (genesis()?.optLong("epoch_slots", 12) ?: 12) * ((genesis()?.optLong("min_slot_ms", 5000) ?: 5000) + 1500)
    )
    /**
     * Null Build fields are passed as empty strings.
     */
    private val maker: Maker = makerOf(Build.MANUFACTURER ?: "", Build.BRAND ?: "")
    // The balance nonce and units at the last read, so a balance change
    // refreshes the recent activity at once instead of waiting on the clock.
    private var recentNonce = -1L
    private var recentUnits = -1L

    // Runs the swap ticks while the swap screen is open.
    private var swapTicker: Job? = null

    // The label last chosen for the shared file; cleared when a new file is
    // opened for sharing.
    var shareChoice: String? = null
        private set

    /** Looks online until a read proves otherwise, or no internet on the whole phone. */
    val offline: Boolean
        get() = (home.tried && !home.online) || !NetworkFollow.internet

    var share: ShareState by mutableStateOf(ShareState())

    var receive: ReceiveState by mutableStateOf(ReceiveState())

    var swap: SwapState by mutableStateOf(SwapState())

    /** A payment request found on the clipboard: address and optional amount. */
    var copiedRequest by mutableStateOf<Pair<String, String?>?>(null)

    internal val offlinePay: PlataOffline
        get() = PlataOffline(File(app.filesDir, "wallet.json").path, genesisFile.path)

    var offlineStatus by mutableStateOf<OfflineStatus?>(null)

    var offlineChosen by mutableStateOf(0L)

    var nearbyPay by mutableStateOf(NearbyPayState())

    internal var nearbyReceive by mutableStateOf(NearbyReceiveState())

    var offlineManage by mutableStateOf(OfflineManageState())

    val payingOffline: Boolean
        get() = home.tried && !home.online || !home.internet

    var nearbyFind by mutableStateOf(NearbyFindState())

    // Whether the first-use offline screen was already seen for this address.
    val offlineFirstSeen: Boolean get() = offlinePrefs().getBoolean("first-$address", false)

    // Path of the wallet file inside the app's files directory.
    internal val walletPath: String get() = File(app.filesDir, "wallet.json").path

    init {
        // A failure to start earning must not stop the view model from being built.
        if (Earn.settings(app).on) runCatching { Earn.start(app) }
        JoinService.start(app)
        // These loops run in viewModelScope and end when the view model is cleared. Join readiness
        // is updated every 15 minutes.
        viewModelScope.launch { while (true) { delay(900 * 1000L); setJoinReadiness() } }
        // Runs every 25 seconds.
        viewModelScope.launch { while (true) { delay(25 * 1000L); refreshRecent(null) } }
        viewModelScope.launch(Dispatchers.IO) {
            // Off the main thread: a slow or offline relay must not freeze the UI.
            ExplorerWarmup(this@WalletViewModel)(this)
        }
        viewModelScope.launch { refreshLoop(app) }
        // The watch blocks on the core for up to a minute, so it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) { BalanceWatchLoop(this@WalletViewModel)(this) }
        viewModelScope.launch { PartnerRefreshLoop(this@WalletViewModel)(this) }
        viewModelScope.launch { InvitesRefreshLoop(this@WalletViewModel)(this) }
        viewModelScope.launch { EarnClockLoop(this@WalletViewModel)(this) }
        viewModelScope.launch { while (true) { delay(60 * 1000L); refresh() } }
        viewModelScope.launch {
            while (true) {
                // Runs every 6 hours, and only while the app is in front.
                delay(6 * 60 * 60 * 1000L)
                if (inFront) checkForUpdate()
            }
        }
        viewModelScope.launch {
            Earn.settle(app.filesDir, Network.isTest)
        }
    }

    // Starts the join service again while a request is unfinished; a start refused before is
    // tried again here.
    private fun setJoinReadiness() = JoinService.start(app)

    fun openAdmin(networkFirst: Boolean) {
        adminNetworkFirst = networkFirst
        screen = Screen.Admin
    }

    internal suspend fun checkForUpdate() {
        val now = System.currentTimeMillis()
        // Skips the check until the scheduled time and while a download is in progress, so the
        // six-hour loop cannot start a second fetch over an active one.
        if (now < nextUpdateCheckAt || update.downloading) return
        val release: AppRelease? = withContext(Dispatchers.IO) { runCatching { checkForUpdateRelease() }.getOrNull() }
        // The next check time depends on whether the fetch succeeded. Any exception from checkForUpdateRelease()
        // becomes null, counts as a failure, and ends the check here.
        nextUpdateCheckAt = AppUpdates.nextCheck(now, release != null)
        if (release == null) return
        if (release.versionCode > VERSION_CODE) {
            // A download already on disk counts only if it is this very release.
            val ready = AppUpdates.ready(app, VERSION_CODE)?.takeIf { it.first.versionCode == release.versionCode }
            update = update.copy(available = release, readyPath = ready?.second?.path, message = null)
            AppUpdates.notify(app, release, ready != null)
            // Downloads on its own only when no matching file is ready and AppUpdates allows it,
            // either on an unmetered network or through onPhone for this release. Otherwise the
            // user is only shown the release.
            if (ready == null && (AppUpdates.unmetered(app) || AppUpdates.onPhone(app, release))) {
                downloadUpdate()
            }
        }
        // Runs only when the published release has the same version as this build, and never on
        // testnet. A failed self-check gives null, which leaves notGenuine false.
        if (release.versionCode == VERSION_CODE && !Network.isTest) {
            val check = withContext(Dispatchers.IO) { runCatching { checkForUpdateCheck() }.getOrNull() }
            update = update.copy(notGenuine = check == PlataUpdates.SelfCheck.Different)
        }
    }

    /** Downloads the new version, if there is one and it is not already downloading. */
    fun downloadUpdate() {
        val available = update.available ?: return
        if (update.downloading) return
        val file = AppUpdates.file(app, available.versionCode)
        // Flags the download before any coroutine starts, so a second tap returns at the check
        // above. It also resets progress to 0 and clears the last error.
        update = update.copy(downloading = true, downloadedBytes = 0L, message = null)
        // The watcher is launched first so its job can be handed to the download task.
        val watcher = viewModelScope.launch { downloadUpdateWatcher(file) }
        viewModelScope.launch { downloadUpdate(watcher, available, file) }
    }

    fun dismissWhatsNew() {
        update = update.copy(whatsNew = null)
    }

    /**
     * Runs an explorer read and applies the result; with no answer,
     * shows the reason.
     */
    private fun <T : Any> explore(
        to: Screen,
        call: () -> String?,
        place: (ExplorerState, T) -> ExplorerState,
        parse: (String) -> T,
    ) {
        // Busy and the screen switch happen at once, before the lookup runs, so the page shows
        // loading immediately.
        explorer = explorer.copy(loading = true, error = null)
        screen = to
        viewModelScope.launch {
            // The lookup runs off the main thread; any exception from the call or the parse
            // becomes the no-answer note.
            try {
                exploreUpdate(this@WalletViewModel, { s, v -> place(s, v as T) }, parse, call)
            } catch (_: Throwable) {
                explorer = explorer.copy(loading = false, error = noAnswer("this lookup got no answer"))
            }
        }
    }

    /** No answer: when offline, explains that it waits for the network; otherwise shows the reason. */
    internal fun noAnswer(why: String?): String =
        if (offline) NEEDS_NETWORK
        else noAnswerLine(why, Admin.localNetwork(app) != null)

    fun startHeartbeat() {
        // Only one heartbeat at a time.
        if (beatJob?.isActive == true) return
        beatJob = viewModelScope.launch { heartbeatTask(this@WalletViewModel) }
    }

    /** Opens the network explorer. */
    fun openExplorer() {
        screen = Screen.Explorer
        // Without a network there is nothing to read: shows the notice instead of loading.
        if (!NetworkFollow.internet) {
            explorer = explorer.copy(loading = false,
                error = NEEDS_NETWORK)
            return
        }
        explorer = explorer.copy(loading = true, error = null)
        startHeartbeat()
        viewModelScope.launch { openExplorerTask() }
    }

    /** Opens a block by height. */
    fun openBlock(height: Long) {
        // This must run before explore, which changes the screen that this reads.
        noteExplorerBack()
        explore(Screen.ExplorerBlock, { explorerClient.block(height) },
            { s, b -> s.copy(block = b) }, ::parseBlock)
    }

    /** Opens the statement of an address. */
    fun openAddress(address: String) {
        // The own address opens the account.
        if (address == this.address) { openMine(); return }
        noteExplorerBack()
        explore(Screen.ExplorerAddress, { explorerClient.address(address) },
            { s, a -> s.copy(address = a) }, ::parseAddress)
    }

    /** Remembers where the page was opened from (home or explorer). */
    private fun noteExplorerBack() {
        // Only Home or Explorer is recorded. Moving from one block or address page to another
        // keeps the first origin, so closing returns there.
        if (screen == Screen.Home || screen == Screen.Explorer) setExplorerBack(screen)
    }

    /** Closes the explorer page, going back to where it came from. */
    fun closeExplorerPage() {
        // The own account closes to home; anything else goes back where it came from.
        if (screen == Screen.ExplorerAddress && explorer.address?.mine == true) { open(Screen.Home); return }
        // Going back to the explorer reloads it through openExplorer, with its network check,
        // instead of only switching screens.
        if (explorerBack == Screen.Explorer) openExplorer() else screen = explorerBack
    }

    /** Opens the own account on home. */
    fun openMine() {
        // Captures the address before navigating, so the task gets the value from the time of the
        // call.
        val addr = address
        open(Screen.Home)
        viewModelScope.launch { loadMineData(addr) }
    }

    /**
     * Routes the search box: decides what was typed and navigates on its own,
     * like a browser.
     */
    fun search() {
        when (val target = searchTarget(explorer.search)) {
            is SearchTarget.Block -> openBlock(target.height)
            is SearchTarget.Address -> openAddress(target.address)
            // An invalid entry keeps the current screen and only shows the hint.
            SearchTarget.Invalid -> explorer = explorer.copy(
                error = "Type an address (plata1...) or a block number.")
        }
    }

    /** This phone cannot open the wallet file: asks for the 24 words. */
    internal fun unopened(why: String? = null) {
        // The flag stays set, and from then on createWallet sends the user here instead of
        // creating. With why = "x" the note ends in a blank line and then "Reason: x". With null
        // there is no suffix.
        unopened = true
        val add = why?.let { "\n\nReason: $it" }.orEmpty()
        restore = RestoreState(notice = UNOPENED + add)
        screen = Screen.Restore
    }

    /** Creates the wallet and enters it. */
    fun createWallet() {
        if (unopened) { unopened(); return }
        // Ignores repeat taps while a creation is running. The previous error is cleared when a
        // new one starts.
        if (creating) return
        creating = true; createError = null
        viewModelScope.launch { createWalletTask() }
    }

    fun faucet() {
        // One faucet request at a time.
        if (home.faucetBusy) return
        home = home.copy(faucetBusy = true, faucetMessage = "Asking the test network: a few seconds...")
        viewModelScope.launch { faucetTask(this@WalletViewModel) }
    }

    /** Shows the backup phrase. */
    fun showBackup() { viewModelScope.launch { showBackupTask() } }

    /** Closes the phrase and goes back home. */
    fun closeBackup() {
        // The phrase is dropped from state when the screen closes.
        words = emptyList()
        screen = Screen.Home
    }

    /** Restores the wallet from the typed words. */
    fun submitRestore() {
        // Works from one snapshot, so the flag and the words come from the same state.
        val state = restore
        if (state.restoring) return
        restore = state.copy(restoring = true, error = null)
        viewModelScope.launch { submitRestoreWork(state.words) }
    }

    fun openEarn() {
        // Read before the stage below, which counts a pending join task as a sent request.
        earn = earn.copy(joinTask = JoinTasks.read(app.filesDir))
        // With no known strength, shows the last one read for this address.
        if (earn.strength == null) {
            val snap = Earn.lastSeat(app, address)
            if (snap != null) {
                val (strength, at) = snap
                earn = earn.copy(
                    strength = strength, strengthHistory = StrengthHistory.read(app.filesDir).map { it.second },
                    strengthRule = strengthRule(), networkEarnedUnits = at,
                )
            }
        }
        // Stage still unknown: starts from what was kept for this address.
        if (earn.stage == SeatStage.Unknown) {
            val last = Earn.lastStage(app, address)
            // A missing status, a missing key (default -1) or a negative seat all become null.
            val seat = Earn.nodeStatus(app)?.optLong("seat", -1L)?.takeIf { it >= 0L }
            earn = earn.copy(
                stage = firstStage(last, seat, Earn.wasPartner(app, address),
                    requestSentAt != null || earn.ask.keptAtMs != null || earn.joinTask != null,
                    vouchesNeeded),
                connectPercent = Network.torPercent(),
            )
        }
        // The screen opens with the cached values set above. The fresh load follows
        // asynchronously.
        screen = Screen.Earn
        viewModelScope.launch { loadEarnPage() }
        refreshInvites(force = true)
    }

    /** The stage to show before the ledger answers: the kept one, else what the node and the sent request say. */
    private fun firstStage(last: SeatStage?, seat: Long?, wasPartner: Boolean, sent: Boolean, needed: Int): SeatStage = when {
        last != null && last != SeatStage.Unknown -> last
        seat != null -> SeatStage.Seated(seat)
        sent -> SeatStage.Waiting(0, needed)
        wasPartner -> SeatStage.Unknown
        else -> SeatStage.NotAsked
    }

    suspend fun refreshEarn() {
        // On the test network the offline shortcut is skipped and the ledger is always asked.
        if (!Network.isTest) {
            val net = Network.hasNetwork(app)
            if (!net) {
                // Offline: show only what is kept on the phone.
                val plan = withContext(Dispatchers.IO) { Network.launchPlan(app) }
                val saved = withContext(Dispatchers.IO) { Network.founderCodeFile(app).takeIf { it.exists() }?.readText() }
                earn = earn.copy(
                    planReady = plan != null,
                    founderCode = saved ?: earn.founderCode)
                return
            }
        }
        if (!earn.confirmed) earn = earn.copy(connectPercent = Network.torPercent()) // only before connecting
        refreshPartner()
        val b = withContext(Dispatchers.IO) { readBalance(wallet) }
        // Feed the ledger's epoch to the epoch clock.
        val now = System.currentTimeMillis()
        if (b != null) {
            epochClock.observe(b.epoch, now)
            earnEpoch = b.epoch
        }
        // No vouches can mean two things: the request is still working its way
        // through the partner and the network vouch, or it came back refused.
        // We do not know which, so say "on its way" for three minutes and then
        // fall back to what the ledger shows.
        val sentAt = requestSentAt
        val stage: SeatStage = if (b == null) {
            // With no ledger answer, the last known stage is kept rather than reset.
            earn.stage.takeIf { it != SeatStage.Unknown } ?: SeatStage.Unknown
        } else if (b.seat == null && b.vouches == null && sentAt != null && now - sentAt < 180_000) {
            SeatStage.Waiting(0, vouchesNeeded)
        } else if (b.seat != null && b.seatKey != null &&
            b.seatKey == withContext(Dispatchers.IO) { WalletViewModelRefreshEarnStage(this@WalletViewModel)() }) {
            // The seat on the ledger carries this phone's key.
            SeatStage.Seated(b.seat!!)
        } else if (b.seat != null) {
            SeatStage.SeatedElsewhere(b.seat!!)
        } else if (b.vouches != null) {
            SeatStage.Waiting(b.vouches!!.toInt(), vouchesNeeded)
        } else {
            SeatStage.NotAsked
        }
        // On the test network, vouch for a waiting request at most every 30 seconds.
        if (Network.isTest && stage is SeatStage.Waiting &&
            System.currentTimeMillis() - testVouchedAt > 30_000) {
            testVouchedAt = System.currentTimeMillis()
            // Copies the current address so the IO block vouches for the same address this refresh
            // used.
            val address = address
            withContext(Dispatchers.IO) { Network.foundersVouch(app, address, stage.needed - stage.vouches) }
        }
        if (b != null) {
            // Remember the stage for this address.
            Earn.saveStage(app, address, stage)
            earn = earn.copy(confirmed = true)
        }
        // The request is resolved once the person actually has on-chain standing.
        if (b != null && (b.vouches != null || b.seat != null)) requestSentAt = null
        val vouched = stage is SeatStage.Waiting && stage.vouches > 0
        if (vouched && !earn.ask.vouched)
            earn = earn.copy(ask = earn.ask.copy(vouched = true))

        // If a request was sent but the ledger shows nothing AND we have no queued task,
        // drop the flag — the send was never recorded, tell them honestly.
        val task = withContext(Dispatchers.IO) { WalletViewModelRefreshEarnTask(this@WalletViewModel)() }
        // Only clear requestSentAt when there are definitively no vouches AND no active task.
        if (b != null && sentAt != null && stage == SeatStage.NotAsked && (task == null || !task.active)) {
            requestSentAt = null
            earn = earn.copy(message = "Request not recorded. Tap Send my request again.")
        }
        earn = earn.copy(joinTask = task)
        if (task?.active == true) earn = earn.copy(connectPercent = Network.torPercent())

        // The daemon's status.
        val s = withContext(Dispatchers.IO) { WalletViewModelRefreshEarnStatus(this@WalletViewModel)() }
        // The live fields count only while status.json was written in the last 30 seconds.
        val fresh = s != null && now - File(Earn.seatDir(app), "status.json").lastModified() < 30_000
        val live = if (s != null && fresh) s else null

        val facts = EarnFacts(
            requestSentAtMs = requestSentAt,
            recorded = b != null && (b.vouches != null || b.seat != null),
            vouches = (b?.vouches ?: 0L).toInt(),
            needed = vouchesNeeded,
            seat = b?.seat,
            phoneSeat = s?.takeIf { it.has("seat") && !it.isNull("seat") }?.optLong("seat"),
            connected = (live?.optInt("connected_relays") ?: 0) > 0,
            phoneHeight = s?.optLong("finalised") ?: 0,
            networkHeight = run {
                // Keeps the tip from going backwards: the larger of the ledger height, the last
                // tip and the last shown height. With a tip of 500 and no ledger answer (height
                // 0), it stays 500.
                networkTip = maxOf(Math.max(b?.height ?: 0L, networkTip), earn.facts.networkHeight); networkTip
            },
            serving = live?.optBoolean("serving") == true,
            earnedUnits = s?.optLong("earned") ?: 0,
            testNetwork = Network.isTest,
            nextEpochInMs = epochClock.nextInMs(now),
            nowMs = now,
        )
        // first: Android lets the phone work in the background; second: battery saver is on.
        val bg = backgroundState()
        val tor = withContext(Dispatchers.IO) { WalletViewModelRefreshEarnTor()() }
        // Nothing in this build keeps a start error of the node.
        val startError: String? = null
        val details = earnDetails(EarnDetailFacts(
            version = BuildConfig.VERSION_NAME,
            partner = b?.seat,
            phoneSeat = facts.phoneSeat,
            running = fresh,
            available = live?.optBoolean("available") == true,
            catchingUp = live?.optBoolean("catching_up") == true,
            phoneHeight = facts.phoneHeight,
            networkHeight = facts.networkHeight,
            links = live?.optInt("connected_relays") ?: 0,
            privatePercent = tor?.first,
            privateDetail = tor?.second?.let(::plainNetworkReason),
            offeredFor = live?.optLong("offered_for") ?: 0,
            offerRecorded = live?.optBoolean("offer_recorded") == true,
            serving = facts.serving,
            lastProblem = startError,
            pauses = s?.optInt("pauses") ?: 0,
            longestPauseMs = s?.optLong("longest_pause_ms") ?: 0,
            batterySaver = bg.second,
            backgroundAllowed = bg.first,
        ))
        // Reads the raw status even when it is stale, so old pauses still count.
        val pausedOften = pausedOften(s?.optInt("pauses") ?: 0, s?.optLong("longest_pause_ms") ?: 0)
        // Show the maker guide when it was asked for, when the phone pauses often,
        // or while the maker choice has not been made yet.
        val guide = earn.makerGuide ||
            pausedOften ||
            (maker != Maker.Other && !Earn.makerDone(app))
        earn = earn.copy(facts = facts, details = details,
            backgroundAllowed = bg.first, batterySaver = bg.second,
            notificationsOff = !PartnerNotices.allowed(app),
            makerGuide = guide,
            maker = maker,
            pausedOften = pausedOften)

        // Seated on this phone or elsewhere: refresh the strength as well.
        if (stage is SeatStage.Seated || stage is SeatStage.SeatedElsewhere)
            refreshStrength(now)

        // The stage is set last, after refreshStrength. A missing balance or earned figure keeps
        // the previous value.
        earn = earn.copy(stage = stage,
            balanceUnits = b?.units ?: earn.balanceUnits,
            settings = Earn.settings(app),
            line = Earn.line(app),
            earnedUnits = s?.optLong("earned") ?: earn.earnedUnits,
            mobileMbToday = Earn.mobileBytesToday(app) / 1_000_000,
            mbPerHour = Earn.mbPerHour(app),
            meetingPoint = Earn.meetingPoint(app))
    }

    /// How fast a fresh seat climbs, from the genesis file.
    private fun strengthRule(): StrengthRule {
        val r = genesis()?.optJSONObject("seat_rules")
        val base = StrengthRule()
        // Each field falls back to the StrengthRule() default when the genesis file or seat_rules
        // is missing.
        return StrengthRule(
            r?.optInt("start_weight", base.startWeight) ?: base.startWeight,
            r?.optLong("ramp_epochs", base.rampEpochs) ?: base.rampEpochs,
            10 * 60_000L,
        )
    }

    suspend fun refreshStrength(now: Long) {
        // At most one node query per minute. For example, with strengthAt 100_000 and now 130_000
        // the gap is 30_000, so this returns.
        if (now - strengthAt < 60_000L) return
        // Stamped before the query, so a missing or inactive seat still waits a full minute before
        // the next try.
        strengthAt = now
        val me = address
        // Runs on the IO dispatcher; a null seat leaves earn unchanged.
        val info = withContext(Dispatchers.IO) { fetchSeat(this@WalletViewModel, me) } ?: return
        if (!info.active) return
        refreshOffer(info, earnEpoch)
        val strength = SeatStrength(info.weight, info.ageWeight)
        val history = withContext(Dispatchers.IO) { recordStrengthHistory(this@WalletViewModel, strength, now) }
        earn = earn.copy(
            strength = strength, strengthHistory = history.map { it.second },
            strengthRule = strengthRule(), networkEarnedUnits = info.earnedUnits,
        )
        Earn.saveSeat(app, me, strength, info.earnedUnits)
    }

    fun seatResult(result: PlataWallet.SendResult, ok: String): String =
        when (result) {
            PlataWallet.SendResult.Sent -> ok
            PlataWallet.SendResult.NotEnough -> "Not enough PLATA (fee included)."
            PlataWallet.SendResult.InvalidAddress -> "That code is not valid."
            PlataWallet.SendResult.Offline -> "No connection. Nothing was sent."
        }

    // --- Joining ---

    /// Start the join. The slow work runs in JoinService, which reports
    /// its progress back through the join task.
    fun join() {
        // A join that is already running is not started twice.
        if (earn.joinTask?.active == true) return
        // A problem with the ask blocks joining, except on the test network.
        if (!Network.isTest && askProblem(earn.ask) != null) return
        // Both the ask and the task are written to files before JoinService starts.
        AskFile.write(app.filesDir, earn.ask)
        val task = JoinTask(System.currentTimeMillis())
        JoinTasks.write(app.filesDir, task)
        earn = earn.copy(joinTask = task, connectPercent = Network.torPercent(), otherWays = false, message = null)
        JoinService.start(app)
    }

    /// Show or hide the other ways to join.
    fun toggleOtherWays() {
        earn = earn.copy(otherWays = !earn.otherWays)
    }

    fun makeFounderCode() {
        // busy is set before the launch, so a second tap returns at once.
        if (earn.busy) return
        earn = earn.copy(busy = true, message = null)
        viewModelScope.launch { makeFounderCodeTask() }
    }

    fun founderCodeCopied(copied: Boolean) {
        earn = earn.copy(founderCodeCopied = copied)
    }

    fun showCheckpoint() {
        viewModelScope.launch { showCheckpointTask() }
    }

    fun hideCheckpoint() {
        earn = earn.copy(checkpointQr = null)
    }

    fun useCheckpoint(text: String) {
        val ok = PlataNode.useCheckpoint(Earn.seatDir(app).path, text)
        earn = earn.copy(
            message = if (ok) "Starting point saved." else "That code is not a checkpoint.",
        )
    }

    fun moveHere() {
        if (earn.busy) return
        earn = earn.copy(busy = true, message = "Moving: a few seconds...")
        viewModelScope.launch { moveHereTask() }
    }

    fun setMobileData(on: Boolean) {
        if (on) {
            earn = earn.copy(confirmMobileData = true)
        } else {
            // Turning off saves at once; turning on only asks for confirmation first.
            saveEarn(earn.settings.copy(mobileData = false))
        }
    }

    fun setBattery(on: Boolean) {
        if (on) {
            earn = earn.copy(confirmBattery = true)
        } else {
            saveEarn(earn.settings.copy(battery = false))
        }
    }

    fun confirmBattery(yes: Boolean) {
        // Cleared on either answer, so the question closes on yes or no.
        earn = earn.copy(confirmBattery = false)
        // Saying no stays off. Saying yes means: earn with the screen off.
        if (yes) saveEarn(earn.settings.copy(battery = true))
    }

    fun confirmMobileData(yes: Boolean) {
        // Cleared on either answer, so the question closes on yes or no.
        earn = earn.copy(confirmMobileData = false)
        // Saying no stays off. Saying yes means: earn on any network.
        if (yes) saveEarn(earn.settings.copy(mobileData = true))
    }

    private fun backgroundState(): Pair<Boolean, Boolean> {
        // Without a PowerManager, this counts as allowed with no power saving.
        val power = app.getSystemService(PowerManager::class.java) ?: return true to false
        return power.isIgnoringBatteryOptimizations(app.packageName) to power.isPowerSaveMode
    }

    fun showMakerGuide() {
        earn = earn.copy(makerGuide = true, makerMessage = null)
        openEarn()
    }

    /// The ladder's step, from what opened: a real screen is on their
    /// screen now; no such screen is a false report, said out loud.
    fun makerOpened(opened: String?) {
        // Null means no page opened; "app" means this app's own settings page.
        val next = when (opened) {
            null -> "This phone has no such page. Nothing changed."
            "app" -> "Opened Plata's settings. Look for Battery."
            else -> "Opened ${maker.label}'s settings. Done there? Tap Done."
        }
        earn = earn.copy(makerMessage = next)
    }

    /// The checklist was done by hand: remember it, stop asking.
    fun makerDone() {
        Earn.saveMakerDone(app)
        earn = earn.copy(makerGuide = false, makerMessage = null)
    }

    /// Answered the notification ask (or will not).
    fun notificationsAnswered(asked: Boolean = false) {
        val on = PartnerNotices.allowed(app)
        earn = earn.copy(
            notificationsOff = !on,
            notificationsMessage = when {
                // Without an ask, the earlier message is kept.
                !asked -> earn.notificationsMessage
                on -> "Done: Plata tells you about payouts, pauses and updates."
                else -> "Still off. Turn on notifications for Plata in the settings."
            },
        )
    }

    /// Returned from the settings page: settle from what the system says
    /// now, not from guesswork.
    fun backgroundAnswered() {
        val (on, saver) = backgroundState()
        earn = earn.copy(
            backgroundAllowed = on,
            batterySaver = saver,
            backgroundMessage = when {
                // Order matters: the fully-on case must be tested before the plain on case.
                on && !saver -> "Done: earns with the screen off."
                on -> "Allowed. Battery saving can still pause it."
                else -> "Nothing changed."
            },
        )
    }

    fun saveEarn(s: EarnSettings) {
        // Read before saving, so a switch between on and off can be detected.
        val wasOn = earn.settings.on
        Earn.save(app, s)
        earn = earn.copy(settings = s)
        if (s.on != wasOn) {
            earn = earn.copy(
                line = if (s.on) "Starting..." else "Stopping...",
            )
            Earn.saveLine(app, earn.line)
        }
        // Runs when either the old or new setting is on, so turning off also calls Earn.start;
        // only off to off skips it.
        if (s.on || wasOn) Earn.start(app)
    }

    fun openAsk() {
        // keptAtMs is taken before the ask is reloaded from file, then put back on the reloaded
        // copy.
        val kept = earn.ask.keptAtMs
        earn = earn.copy(
            ask = shownAsk(AskFile.read(app.filesDir), earn.joinTask).copy(
                editing = true, keptAtMs = kept,
            ),
        )
    }

    /** Opens the ask form addressed to the picked volunteer, keeping the stored keep time. */
    fun pickVolunteer(v: Volunteer) {
        // Read before the ask is rebuilt from the file, because the rebuilt ask would otherwise
        // replace the stored keep time.
        val keptAtMs = earn.ask.keptAtMs
        earn = earn.copy(
            ask = shownAsk(AskFile.read(app.filesDir), earn.joinTask).copy(editing = true, target = v, keptAtMs = keptAtMs),
        )
    }

    fun closeAsk() {
        // The typed name, contact and text are kept.
        val ask = earn.ask.copy(editing = false, stage = AskStage.Idle, target = null)
        earn = earn.copy(
            ask = ask,
        )
    }

    fun loadVolunteers() {
        // Only one load runs at a time.
        if (earn.pick.loading) return
        val existing = earn.pick
        // The asked list is reread from the file and any earlier error is cleared before loading.
        earn = earn.copy(pick = existing.copy(loading = true, asked = AskFile.read(app.filesDir).asked, error = null))
        viewModelScope.launch { loadVolunteersTask() }
    }

    /** Reloads the saved offer, its join requests and whether the network already lists this seat. */
    private suspend fun refreshOffer(info: SeatInfo, epoch: Long) {
        val vouchInDays = info.vouchInDays.toInt()
        val seatDir = Earn.seatDir(app)
        val (identity, requests, volunteers) = withContext(Dispatchers.IO) { WalletViewModelRefreshOfferLoad(this@WalletViewModel, seatDir)() }
        val existing = earn.offer
        // Null when no volunteer list could be read.
        val listed = volunteers?.any { it.seat == info.seat && it.nickname == identity.first }
        earn = earn.copy(
            offer = existing.copy(
                daysLeft = vouchInDays,
                on = identity.first.isNotEmpty(),
                // While the form is being edited, the typed values win over the saved ones.
                nickname = if (existing.editing) existing.nickname else identity.first,
                region = if (existing.editing) existing.region else identity.second,
                steps = if (listed == true && existing.steps != null) offerSteps(true) else existing.steps,
                requests = requests,
            ),
        )
    }

    internal fun offerSteps(announced: Boolean): List<ProgressStep> = listOf(
        ProgressStep("Saved on this phone", null, StepState.Done),
        ProgressStep(
            "Announced to the network",
            if (announced) "People waiting now see you." else "Within about 10 minutes, while it earns.",
            if (announced) StepState.Done else StepState.Now,
        ),
    )

    fun toggleOffer(on: Boolean) {
        val existing = earn.offer
        if (on) {
            earn = earn.copy(
                offer = existing.copy(editing = true, steps = null),
            )
        } else {
            viewModelScope.launch { toggleOffer(existing) }
        }
    }

    /** A null field keeps its current value. */
    fun setOffer(nickname: String? = null, region: String? = null) {
        val existing = earn.offer
        earn = earn.copy(
            offer = existing.copy(nickname = nickname ?: existing.nickname, region = region ?: existing.region),
        )
    }

    fun editOffer() {
        earn = earn.copy(offer = earn.offer.copy(editing = true, steps = null))
    }

    fun saveOffer() {
        val existing = earn.offer
        // Nothing is saved while the form reports a problem.
        if (offerProblem(existing) != null) return
        viewModelScope.launch { saveOfferCoroutine(existing) }
    }

    /** Keeps a note typed for a join request, keyed by the request's address. */
    fun requestNote(r: JoinRequest, text: String) {
        // Only one note is kept; typing for another request replaces it.
        earn = earn.copy(
            offer = earn.offer.copy(note = r.address to text),
        )
    }

    /** Ask before dropping a request. */
    fun askDismissRequest(address: String) {
        earn = earn.copy(offer = earn.offer.copy(note = null, confirmDismiss = address))
    }

    fun cancelDismissRequest() {
        earn = earn.copy(offer = earn.offer.copy(confirmDismiss = null))
    }

    fun dismissRequest(address: String) {
        // An address not among the current requests is ignored.
        val request = earn.offer.requests.firstOrNull { it.address == address } ?: return
        viewModelScope.launch { dismissRequest(request, address) }
    }

    fun vouchRequest(r: JoinRequest) {
        earn = earn.copy(
            confirmVouch = true, vouchTarget = r.address, message = null,
        )
    }

    /** A null field keeps its current value. */
    fun setAsk(name: String? = null, contact: String? = null, text: String? = null) {
        val existing = earn.ask
        val edited = existing.copy(
            name = name ?: existing.name,
            contact = contact ?: existing.contact,
            text = text ?: existing.text,
        )
        earn = earn.copy(
            ask = edited,
        )
    }

    /** Saves the ask to disk, then sends it; ignored while a send is running or the form has a problem. */
    fun sendAsk() {
        val ask = earn.ask
        if (ask.stage == AskStage.Sending || askProblem(ask) != null) return
        // Written before the state changes, so the ask stays on disk even if the send fails.
        AskFile.write(app.filesDir, ask)
        // The task gets the snapshot taken before this change, with its old stage and error.
        earn = earn.copy(ask = ask.copy(editing = false, stage = AskStage.Sending, reason = null, stageMs = System.currentTimeMillis()))
        viewModelScope.launch {
            sendAskLaunch(ask)
        }
    }

    fun askVouch() {
        earn = earn.copy(
            confirmVouch = true, message = null,
        )
    }

    fun answerVouch() {
        earn = earn.copy(
            confirmVouch = false,
        )
    }

    fun answerRequestVouch(yes: Boolean) {
        val address = earn.vouchTarget ?: return
        // The target is cleared before the answer is checked, so answering no also drops it.
        earn = earn.copy(
            confirmVouch = false, vouchTarget = null,
        )
        if (!yes) return
        // This returns early if a signing is already busy, but the task on the next line is
        // launched either way.
        vouch(address)
        viewModelScope.launch { answerRequestVouch(address) }
    }

    fun vouch(address: String) {
        // Only one signing runs at a time; a second call while busy does nothing.
        if (earn.busy) return
        earn = earn.copy(
            busy = true, message = "Signing and sending your vouch: a few seconds...",
        )
        viewModelScope.launch {
            vouchTask(address)
        }
    }

    fun leave() {
        if (earn.busy) return
        val pending = earn.joinTask
        // A join request that was never sent is simply dropped locally.
        if (pending != null && earn.stage == SeatStage.NotAsked && pending.joinSentAt == null) {
            JoinTasks.clear(app.filesDir)
            earn = earn.copy(
                joinTask = null, message = "Request cancelled. Nothing was sent.",
            )
            return
        }
        val was = earn.stage
        // Seated elsewhere also counts as seated for the wording of the notice.
        val seated = was is SeatStage.Seated || was is SeatStage.SeatedElsewhere
        val note = if (seated) "Stopping: a few seconds..." else "Withdrawing: a few seconds..."
        earn = earn.copy(busy = true, message = note)
        viewModelScope.launch {
            leave(seated)
        }
    }

    /** Remembers the balance a change is expected from and shows the label until it lands. */
    internal fun expect(label: String, amountChange: Long) {
        // With no known balance there is nothing to compare against, so no change is recorded and
        // no label is shown.
        val baseline = home.units ?: return
        // Replaces any earlier expected change.
        pending = Pending(label, baseline, amountChange, System.currentTimeMillis())
        home =
            home.copy(
                pending = label,
            )
        refreshSoon()
    }

    /**
     * Fills the home state from the balance and the rows kept on this device,
     * wherever it has no values yet.
     */
    suspend fun showKept(address: String) {
        val seen = LastSeen.read(app, address)
        val kept = withContext(Dispatchers.IO) { readKeptRows(address) }
        // Fills only fields that are still null, so fresher values are never overwritten.
        // bondUnits comes from the kept record only when units does too, so the two always come
        // from the same record.
        home = home.copy(
            units = home.units ?: seen?.units,
            bondUnits = if (home.units == null && seen != null) seen.bondUnits else home.bondUnits,
            seenAt = home.seenAt ?: seen?.seenAt,
            // Kept rows, newest first.
            recent = home.recent ?: kept?.sortedByDescending { it.atMs }
        )
    }

    /**
     * Reads the balance and updates the home and earn states from it, then the
     * recent rows, the partner state, the offline measures and the connection log.
     */
    suspend fun refresh() {
        // Captured before the read, because the update below sets tried and online and would
        // change offline. backOnline runs only on an offline-to-online change.
        val wasOffline = offline

        val result: Balance? = withContext(Dispatchers.IO) { readBalance(wallet) }

        // Feed the epoch clock with the epoch the balance read returned.
        if (result != null) {
            epochClock.observe(result.epoch, System.currentTimeMillis())
            earnEpoch = result.epoch
        }
        // Clear the pending operation once the balance shows it, or once it has waited too long.
        pending?.let { p ->
            var cleared = false
            if (result != null) {
                // The balance has moved by the pending amount: the operation landed.
                val landed = when {
                    // A negative delta lands when the balance drops at least that far. From 1000
                    // with delta -300, that means 700 or less. A positive delta needs the balance
                    // to rise at least that far.
                    p.delta < 0 -> result.units <= p.from + p.delta
                    else -> result.units >= p.from + p.delta
                }
                if (landed) {
                    pending = null
                    cleared = true
                }
            }
            // Checked even when the read failed, so a pending operation never outlives 90 000 ms
            // since it started, online or not.
            if (!cleared && System.currentTimeMillis() - p.at > 90_000) {
                pending = null
                toast = "Not confirmed after 90 s. It may still go through: check My activity before trying again."
            }
        }
        refreshRecent(result)

        // A seat that is no longer active but was vouched for: forget that this address was a partner.
        val offWatch = home.seat?.let { !it.active && it.vouchedBy.isNotEmpty() } == true
        if (offWatch) Earn.forgetPartner(app, address)
        home = if (result != null) {
            // A result that has a seat still does not save the partner when offWatch forgot it
            // just above.
            if (result.seat != null && !offWatch) Earn.savePartner(app, address)
            val now = System.currentTimeMillis()
            LastSeen.save(
                app, address,
                SeenBalance(result.units, result.bondUnits, result.nonce, now)
            )
            home.copy(
                units = result.units, online = true, bondUnits = result.bondUnits,
                pending = pending?.text,
                partner = (result.seat != null && !offWatch) ||
                    Earn.wasPartner(app, address),
                seenAt = now, tried = true
            )
        } else home.copy(
            online = false,
            pending = pending?.text,
            partner = home.partner || Earn.wasPartner(app, address),
            tried = true
        )
        if (wasOffline && result != null) backOnline()

        earn = earn.copy(offline = offline)

        // Keep the highest chain height seen.
        if (result != null) {
            // Never lowers the tip, so a read with a lower height does not move it back.
            networkTip = maxOf(networkTip, result.height)
        }

        refreshPartner()
        // Offline measures count as measured only when the read succeeded and the phone reports
        // internet.
        val netMeasured = result != null && NetworkFollow.internet
        refreshOffline(netMeasured)
        if (home.connection != null) readConnection()
    }

    /** Reads the partner state and the earning box into the home and earn states. */
    suspend fun refreshPartner() {
        // No address, nothing to read.
        if (address.isEmpty()) return
        val settings = Earn.settings(app)
        // Earning applies to a known partner, a seat, or earning switched on.
        val earning = home.partner || home.seat != null || settings.on
        val files = Admin.seatStatusFiles(app)
        val now = System.currentTimeMillis()
        val read: PartnerBox? = withContext(Dispatchers.IO) {
            partnerBoxOf(files, now)
        }?.let {
            // A partner or a seated address is no longer waiting to join: it waits for its turn.
            if (it == PartnerBox.WaitingToJoin && (home.partner || home.seat != null)) {
                PartnerBox.WaitingForTurn
            } else it
        }
        val autoOn = settings.on && !backgroundState().first
        val today = Earn.line(app)
        val started = Admin.startedAt(app)
        val box = earningBox(earning, false, Admin.earningOn(app),
            startPhase(read, started, now), today,
            Earn.lastStage(app, address) is SeatStage.SeatedElsewhere,
            NetworkFollow.internet)
        val since = withContext(Dispatchers.IO) {
            partnerSinceOf(files, box, now, started)
        }
        home = home.copy(earning = box, earningSince = since,
            backgroundBlocked = autoOn, internet = NetworkFollow.internet, earnLine = today)
        // Earn mirrors the same reads: the two screens must not contradict each other.
        earn = earn.copy(box = box, boxSince = since,
            backgroundBlocked = autoOn, earnLine = today)
    }

    /** In the first minute after a start, a partner not heard from yet is still starting. */
    private fun startPhase(read: PartnerBox?, started: Long?, now: Long): PartnerBox? =
        if (read == PartnerBox.Offline && started != null && now - started < 60_000L) PartnerBox.Starting else read

    /** The Earning box of the home screen; null when this wallet does not earn. */
    private fun earningBox(earning: Boolean, founder: Boolean, on: Boolean, phase: PartnerBox?, line: String,
                           elsewhere: Boolean, internet: Boolean): PartnerBox? = when {
        !earning -> null
        elsewhere -> PartnerBox.Elsewhere
        !on -> PartnerBox.Off
        !internet -> PartnerBox.NoInternet
        line.startsWith("Paused: ") -> PartnerBox.Paused
        else -> phase ?: PartnerBox.Offline
    }

    /**
     * The app came back online. Retry what had fallen behind only when the
     * screen is still there; if it was left behind, leave it behind.
     */
    private fun backOnline() {
        when (screen) {
            Screen.Explorer -> {
                if (explorer.error != null) openExplorer()
            }
            // backOnline is not suspending, so the earn retry runs in its own coroutine.
            Screen.Earn -> viewModelScope.launch { backOnlineEarn() }
            else -> {}
        }
        if (swap.offline) {
            swap = swap.copy(offline = false)
        }
    }

    fun toggleConnection() {
        if (home.connection != null) {
            home = home.copy(connection = null, connectionNote = null)
            return
        }
        // An empty log marks the view as open at once. readConnection relies on this non-null
        // value to know it is still wanted.
        home = home.copy(
            connection = ConnectionLog(emptyList(), null, 0L, null, 0L, 0, 0L, 0L, emptyList()),
            connectionNote = "Reading the log..."
        )
        viewModelScope.launch { readConnection() }
    }

    suspend fun readConnection() {
        val log = withContext(Dispatchers.IO) { PlataConnectionLog.json()?.let(::parseConnectionLog) }
        // The log was closed while it was being read.
        if (home.connection == null) return
        home = if (log != null) home.copy(
            connection = log,
            connectionNote = home.connectionNote?.takeIf { it != "Reading the log..." }
        ) else {
            home.copy(connectionNote = "The log could not be read.")
        }
    }

    /** The connection report as text, with the current earning row. */
    fun connectionText(): String? {
        val log = home.connection ?: return null
        val row = earningRow(home, System.currentTimeMillis())?.first
        return connectionReport(log, BuildConfig.VERSION_NAME, row, home.internet)
    }

    fun connectionCopied(text: String) {
        // The report ends in a newline, which starts no line of its own: "a\nb\n" gives 2.
        val lines = text.trimEnd('\n').lines().size
        home = home.copy(connectionNote = "Copied: $lines lines. Paste it in the chat.")
    }

    // Reads the recent rows, the locks and, when the balance has a seat, the
    // seat for this wallet's address.
    internal suspend fun refreshRecent(balance: Balance?) {
        val now = System.currentTimeMillis()
        val unchanged = balance == null || (balance.nonce == recentNonce && balance.units == recentUnits)
        // The first read always goes through because recent is still null; after that, an
        // unchanged balance within two minutes skips the refresh. A null balance counts as
        // unchanged, so then only the clock decides.
        if (unchanged && now - recentAt < 120_000L && home.recent != null) return
        // The time is stamped before any read, so failing reads still hold off the next try for
        // two minutes.
        recentAt = now
        if (balance != null) {
            recentNonce = balance.nonce
            recentUnits = balance.units
        }
        val owner = address
        if (owner.isEmpty()) return
        val rows = withContext(Dispatchers.IO) { fetchHistoryRows(this@WalletViewModel, owner) }
        if (rows != null) {
            // Newest rows first; a null result keeps the rows already shown.
            home = home.copy(recent = rows.sortedByDescending { it.atMs })
        }
        val locks = withContext(Dispatchers.IO) { fetchLocks(this@WalletViewModel, owner) }
        if (locks != null) {
            home = home.copy(locks = locks)
        }
        // The seat is read only when the balance carries one, and a null balance never reads it.
        if (balance?.seat == null) return
        val seat = withContext(Dispatchers.IO) { fetchSeat(this@WalletViewModel, owner) }
        if (seat != null) {
            home = home.copy(seat = seat)
        }
    }

    suspend fun appToShare(): AppFile? = withContext(Dispatchers.IO) {
        runCatching { appFile() }.getOrNull()
    }

    fun shareOpened(f: AppFile) {
        shareChoice = null
        shareShown = f
        share = ShareState(
            ShareAction.App,
            shareSteps(f.file.name, f.file.length(), f.sha, null, true),
        )
    }

    fun shareChosen(label: String) {
        shareChoice = label
        // The label is kept even with no file shown, but the steps are rebuilt only for a shown
        // file.
        val shown = shareShown ?: return
        share = share.copy(
            steps = shareSteps(shown.file.name, shown.file.length(), shown.sha, label, false),
        )
    }

    fun shareClosed() {
        val shown = shareShown ?: return
        viewModelScope.launch {
            shareClosedAction(shown)
            // The identity check keeps a file opened for sharing after this close from being
            // dropped.
            if (shareShown === shown) shareShown = null
        }
    }

    fun showShareSteps(action: ShareAction, steps: List<ProgressStep>, offerCopy: Boolean = false) {
        share = ShareState(action, steps, offerCopy)
    }

    fun open(s: Screen) {
        // Each opened screen starts with copied cleared, and Send starts from the current balance
        // and address.
        copied = false
        if (s == Screen.Send) {
            send = SendState(units = home.units, from = address)
        }
        if (s == Screen.Receive) {
            receive = ReceiveState()
        }
        screen = s
    }

    // Open the swap screen, load the addresses once, and keep one ticker
    // running while the screen is shown.
    fun openSwap() {
        copied = false
        screen = Screen.Swap
        // A failed load leaves the address empty, so the next open tries again.
        if (swap.usdcAddress.isEmpty()) {
            viewModelScope.launch { loadSwapAddress() }
        }
        val ticker = swapTicker
        // Only one ticker runs. One that ended after the screen changed is replaced.
        if (ticker != null && ticker.isActive) return
        swapTicker = viewModelScope.launch {
            // The screen is checked once a second, so one more tick can run after leaving.
            while (isActive && screen == Screen.Swap) {
                swapTick()
                delay(1_000)
            }
        }
    }

    // One read of the swap state: marks the screen offline when nothing came
    // back, otherwise applies the new state, finishes a top-up that arrived and
    // keeps the background work going while a swap or kept offer is open.
    internal suspend fun swapTick() {
        val (tick, problem) = withContext(Dispatchers.IO) { swapTickWork() }
        if (tick == null) {
            swap = swap.copy(offline = offline)
            // The error shows only when there is nothing else to show and the phone is not
            // offline.
            if (swap.offers.isEmpty() && swap.swaps.isEmpty() && !offline) {
                swap = swap.copy(error = problem ?: "the network did not answer yet")
            }
            return
        }
        val parsed = runCatching { parseSwapTick(tick, swap) }
        // A tick that fails to parse keeps the previous state, though the screen is still marked
        // online.
        swap = parsed.getOrDefault(swap).copy(offline = false)
        val from = swap.topUpFrom
        val units = swap.usdcUnits
        // The top-up counts as arrived only once the USDC held grows past the start. For example,
        // from 5_000_000 to 7_000_000 units, the steps show 2_000_000. Clearing topUpFrom finishes
        // it once.
        if (from != null && units != null && units > from) {
            swap = swap.copy(
                topUpFrom = null,
                topUpSteps = topUpSteps(units - from, swap.test),
            )
        }
        // Any swap not in a final stage keeps the work going, and the return avoids a second call
        // for kept offers.
        if (swap.swaps.any { it.stage !in setOf("Done", "TakenBack", "Cancelled") }) {
            Swaps.keepGoing(app)
            return
        }
        if (swap.myOffers.any { it.keep }) {
            Swaps.keepGoing(app)
        }
    }

    // Remember the USDC held when a top-up starts, so a later tick can tell
    // when it has arrived.
    fun topUpStarted() {
        swap = swap.copy(
            topUpWaiting = true,
            topUpFrom = swap.usdcUnits ?: 0L,
            topUpSteps = topUpSteps(null, swap.test),
        )
    }

    fun usdcSendOpen() {
        if (swap.sendBusy) return
        swap = swap.copy(sendOpen = !swap.sendOpen, sendSteps = emptyList())
    }

    fun usdcSendTo(text: String) {
        // Any edit clears the last send result.
        swap = swap.copy(sendTo = text.trim(), sendSteps = emptyList())
    }

    fun usdcSendAmount(text: String) {
        swap = swap.copy(sendAmount = text, sendSteps = emptyList())
    }

    fun usdcSendAll() {
        val sendable = swap.sendableUnits ?: return
        swap = swap.copy(sendAmount = formatUsdcExact(sendable), sendSteps = emptyList())
    }

    // Check the address and the amount on the phone, then sign and send the
    // USDC on Arc.
    fun usdcSend() {
        if (swap.sendBusy) return
        val to = swap.sendTo.trim()
        val amount = parseUsdc(swap.sendAmount)
        val refuse = arcAddressProblem(to) ?: when {
            to.isEmpty() -> "Type or paste an Arc address."
            amount == null -> "Type an amount."
            else -> null
        }
        // An amount above what can be sent after fees is refused before
        // anything is signed.
        val over = amount != null && swap.sendableUnits?.let { amount > it } == true
        // Repeating the null check lets amount be used as non-null below.
        if (refuse != null || amount == null) {
            swap = swap.copy(
                sendSteps = listOf(
                    ProgressStep(
                        "Not sent",
                        "${refuse ?: "Type an amount."} Nothing was sent.",
                        StepState.Failed,
                    )
                )
            )
            return
        }
        if (over) {
            // over is true only when sendableUnits is non-null.
            val spendable = swap.sendableUnits!!
            swap = swap.copy(
                sendSteps = listOf(
                    ProgressStep(
                        "Not sent",
                        "You can send ${formatUsdc(spendable)} USDC after fees. Nothing was sent.",
                        StepState.Failed,
                    )
                )
            )
            return
        }
        val started = System.currentTimeMillis()
        val firstStep = ProgressStep(
            "Checked",
            "${formatUsdcExact(amount)} USDC to ${shortArc(to)}",
            StepState.Done,
            "0 s",
        )
        // sendBusy is set before the send starts, which blocks a second send and the open toggle
        // until it ends.
        swap = swap.copy(
            sendBusy = true,
            sendSteps = listOf(
                firstStep,
                ProgressStep("Signed on this phone, sending on Arc", "About 5 seconds.", StepState.Now),
            ),
        )
        viewModelScope.launch { usdcSend(started, firstStep, to, amount) }
    }

    fun swapTab(t: SwapTab) {
        // Takers and the book cursor belong to the old tab, so they are dropped.
        swap = swap.copy(tab = t, takers = emptyList(), bookCursor = null)
    }

    /** Posts an offer from the typed amount and price. */
    fun postOffer() {
        // Only one swap action runs at a time.
        if (swap.busy) return
        val total = parsePhone(swap.amount)
        val price = parsePrice(swap.price)
        if (total == null || price == null) {
            swap = swap.copy(
                error = "Type an amount and a price. Nothing was posted."
            )
            return
        }
        val usdc = usdcFor(total, price)
        // 1,000,000 units is the 1 USDC the message names. The total counts, not the price.
        if (usdc < USDC_UNITS) {
            swap = swap.copy(
                error = "Too small: at least 1 USDC in all. Nothing was posted."
            )
            return
        }
        val selling = swap.tab == SwapTab.Sell

        // Before signing: if the balance is short, say so and post nothing.
        val haveP = home.units
        // Only a known balance is checked. With a null balance the offer is posted without this
        // check.
        if (selling && haveP != null && total > haveP) {
            swap = swap.copy(
                error = "Not enough PLATA: you have ${formatPhoneExact(haveP)}. Nothing was posted."
            )
            return
        }
        val haveU = swap.usdcUnits
        if (!selling && haveU != null && usdc > haveU) {
            swap = swap.copy(
                error = "Not enough USDC: you have ${formatUsdc(haveU)}. Nothing was posted."
            )
            return
        }

        // Minimum: the PLATA worth one USDC at this price, rounded up, never above the whole offer.
        val minPlata = minOf(total, (BigDecimal(USDC_UNITS) * BigDecimal(USDC_UNITS))
            .divide(BigDecimal(price), 0, RoundingMode.UP).toLong())

        // The start time goes into the running body along with the chosen amounts.
        val stamp = System.currentTimeMillis()
        swap = swap.copy(busy = true, steps = listOf(
            ProgressStep("Checked", null, StepState.Done, "0 s"),
            ProgressStep("Signed and sent to the partners", "A few seconds.", StepState.Now)
        ), error = null)
        viewModelScope.launch {
            postOfferBody(stamp, selling, total, usdc, minPlata)
        }
    }

    /** Posts the offer for 30 minutes, kept open when the switch says so, and shows how it went. */
    private suspend fun postOfferBody(stamp: Long, selling: Boolean, total: Long, usdc: Long, minPlata: Long) {
        val keep = swap.keepOpen
        val (posted, why) = withContext(Dispatchers.IO) {
            val id = runCatching { Swaps.client(app).post(selling, total, usdc, minPlata, 30, keep) }.getOrNull()
            id to (if (id == null) lastNetworkErrorOrNull() else null)
        }
        val took = elapsed(System.currentTimeMillis() - stamp)
        swap = swap.copy(busy = false, steps = listOf(
            ProgressStep("Checked", null, StepState.Done, "0 s"),
            if (posted != null) ProgressStep("Signed and sent to the partners", "It shows under Your offers.", StepState.Done, took)
            else ProgressStep("Not posted", "${why ?: "No partner answered."} Nothing was posted.", StepState.Failed, took),
        ))
        if (posted != null) Swaps.keepGoing(app)
        swapTick()
    }

    /** Withdraws one of your offers. */
    fun withdrawOffer(o: SwapOffer) {
        if (swap.busy) return
        val stamp = System.currentTimeMillis()
        swap = swap.copy(busy = true, steps = listOf(
            ProgressStep("Cancelling your offer", "A few seconds.", StepState.Now)
        ), error = null)
        viewModelScope.launch {
            withdrawOffer(stamp, o)
        }
    }

    /** Takes an offer, in full or in part. */
    fun takeOffer(o: SwapOffer) {
        if (swap.busy) return
        // A typed amount outside the offer's minimum and total is ignored: the whole offer is taken then.
        val typed = parsePhone(swap.amount)
        val plata =
            if (typed != null && typed <= o.plataUnits && o.minPlataUnits <= typed) typed
            else o.plataUnits
        // Rounded down in the offer's ratio: with 1,000,000 USDC units for 3 PLATA units, taking 1
        // gives 333,333.
        val usdc = takeOfferUsdcOf(o, plata)
        // Before sending: if the balance of the side you put up is short, say so and send nothing.
        val putSelf = if (o.sells) usdc else plata
        val haveSelf = if (o.sells) swap.usdcUnits else home.units
        // A null balance means it is unknown. The check is skipped then, and the offer is still
        // taken.
        if (haveSelf != null && putSelf > haveSelf) {
            swap = swap.copy(
                error = if (o.sells)
                    "Not enough USDC: you have ${formatUsdc(haveSelf)}. Nothing was sent."
                else "Not enough PLATA: you have ${formatPhoneExact(haveSelf)}. Nothing was sent."
            )
            return
        }
        val stamp = System.currentTimeMillis()
        swap = swap.copy(busy = true, steps = listOf(
            ProgressStep("Checked", null, StepState.Done, "0 s"),
            ProgressStep("Asking the other side", "A few seconds.", StepState.Now)
        ), error = null)
        viewModelScope.launch {
            takeOfferWork(stamp, o, plata)
        }
    }

    /** The USDC for a part of an offer, in the offer's own ratio, rounded down. */
    private fun takeOfferUsdcOf(o: SwapOffer, plata: Long): Long =
        (BigDecimal(o.usdcUnits) * BigDecimal(plata))
            .divide(BigDecimal(o.plataUnits), 0, RoundingMode.DOWN).toLong()

    /** Cancels a swap row; one cancellation at a time. */
    fun cancelSwap(row: SwapRow) {
        // This checks cancelling, not busy, so a cancellation can start while a post, take or
        // withdraw is running.
        if (swap.cancelling != null) return
        swap = swap.copy(
            cancelling = row.id,
            cancelNote = row.id to "Cancelling: waiting for the current step, a few seconds."
        )
        viewModelScope.launch {
            cancelSwapBody(row)
        }
    }

    /** Keeps a copied payment request, unless it asks to pay this wallet itself. */
    fun clipboardText(text: String) {
        val request = findPaymentRequest(text) ?: return
        // Requests to this wallet's own address, or to an invalid address, are ignored.
        if (request.first != address && PlataWallet.isAddress(request.first)) {
            copiedRequest = request
        }
    }

    fun payCopiedRequest() {
        val (to, amount) = copiedRequest ?: return
        // Cleared first, so the same request is not offered again.
        copiedRequest = null
        copied = false
        send = SendState(to, amount ?: "", home.units, from = address)
        // On these screens the request waits in Send until the screen is left.
        if (screen in listOf(Screen.FirstBackup, Screen.Backup, Screen.Restore, Screen.Welcome)) {
            toast = "Payment request kept: it opens in Send after this screen."
            return
        }
        // Without an opened wallet the screen stays as it is. The request still waits in send.
        if (wallet.exists() && !unopened) {
            screen = Screen.Send
        }
    }

    fun openPaymentRequest(text: String) {
        // Nearby codes are handled before the sending check, so they start even while a payment is
        // being sent.
        if (isNearbyCode(text)) {
            startNearbyPay(text)
            return
        }
        if (send.sending) return
        // Invitations are handled only outside the test network. Elsewhere the text is read as an
        // ordinary request.
        if (!Network.isTest && looksLikeInvitation(text)) {
            viewModelScope.launch {
                runOpenPaymentRequest(text)
            }
            return
        }
        openRequestInSend(text)
    }

    internal fun openRequestInSend(text: String) {
        if (send.sending) return
        val (to, amount) = parsePaymentRequest(text)
        copied = false
        send = SendState(to, amount ?: "", home.units, from = address)
        if (screen in listOf(Screen.FirstBackup, Screen.Backup, Screen.Restore, Screen.Welcome)) {
            return
        }
        if (wallet.exists() && !unopened) {
            screen = Screen.Send
        }
    }

    fun setSendAddress(text: String) {
        if (isNearbyCode(text)) {
            send = send.copy(address = "", error = null)
            startNearbyPay(text)
            return
        }
        val (to, amount) = parsePaymentRequest(text)
        // Pasted text without an amount leaves the typed amount as it was.
        send = send.copy(address = to.trim(), amount = amount ?: send.amount, error = null)
    }

    /** Sends the typed payment, or the already approved amount and address. */
    fun submit(locked: Boolean = false, approved: Pair<Long, String>? = null) {
        if (send.sending) return
        val w = wallet
        // An approved pair wins over the typed fields. An amount that doesn't parse returns
        // without any message.
        val units = approved?.first ?: (parsePhone(send.amount) ?: return)
        val to = approved?.second ?: send.address.trim()
        val have = home.units
        // The fee of 1000 units is paid on top of the amount.
        if (have != null && units + PAYMENT_FEE_UNITS > have) {
            send = send.copy(
                error = "Not enough PLATA: you have ${formatPhoneExact(have)}, fee " +
                    "${formatPhoneExact(PAYMENT_FEE_UNITS)}. Nothing was sent."
            )
            return
        }
        val stamp = System.currentTimeMillis()
        val progress = PaymentProgress(
            units, to, PayStage.Sending, locked,
            startMs = stamp,
            stageMs = stamp,
            reached = mapOf(PayStage.Sending to stamp)
        )
        // The form is emptied before sending starts, keeping only the balance and sender address.
        send = SendState(units = home.units, sending = true, from = address)
        showPayment(progress)
        screen = Screen.Home
        viewModelScope.launch {
            submitPayment(this@WalletViewModel, stamp, units, w, to)
        }
    }

    private fun showPayment(p: PaymentProgress) {
        home = home.copy(payment = p)
    }

    /** Changes the shown payment, but only while it is still the one started at [tap]. */
    internal fun updatePayment(tap: Long, change: (PaymentProgress) -> PaymentProgress) {
        val payment = home.payment ?: return
        // A newer payment has replaced the one started at tap, so late updates from the older run
        // are dropped.
        if (payment.startMs == tap) {
            home = home.copy(payment = change(payment))
        }
    }

    fun closePayment() {
        home = home.copy(payment = null)
    }

    /** Reopens Send with the failed payment's address and amount. */
    fun retryPayment() {
        val payment = home.payment ?: return
        home = home.copy(payment = null)
        send = SendState(
            payment.to,
            formatPhoneExact(payment.units).replace(",", ""),
            home.units,
            from = address
        )
        screen = Screen.Send
    }

    private fun offlinePrefs(): SharedPreferences =
        app.getSharedPreferences("offline-pay", Context.MODE_PRIVATE)

    // Reloads the offline status off the main thread and starts a sync when work is pending or stale.
    internal suspend fun refreshOffline(online: Boolean) {
        val status = withContext(Dispatchers.IO) {
            // A failed or unparsable status read leaves the current state untouched.
            runCatching { parseOfflineStatus(offlinePay.status()) }.getOrNull()
        } ?: return
        offlineStatus = status
        showOffline()
        val now = System.currentTimeMillis()
        // Sync is needed when work is pending, the reserve record is over an hour old by network
        // time (60 * 60_000 = 3,600,000 ms), or the last lag check is over six hours old.
        val trouble =
            status.wanted > 0 || status.stopWanted ||
                status.undelivered > 0 || status.stopped ||
                (status.hasReserve && status.networkNow(now) - status.recordMs > 60 * 60_000L) ||
                now - status.lagAtMs > 6 * 60 * 60_000L
        // Pending work retries every 15 s; otherwise a sync starts at most every 10 minutes.
        val interval = if (status.wanted > 0 || status.stopWanted || status.undelivered > 0) 15_000L else 10 * 60_000L
        if (online && trouble && !offlineSyncing && now - offlineSyncedAt > interval) syncOffline()
    }

    // The home screen's Offline card, straight from the reserve's meters.
    internal fun showOffline() {
        val status = offlineStatus ?: return
        home = home.copy(
            offlineCard = offlineCard(status, online = !payingOffline, freeUnits = home.units ?: 0, nowMs = System.currentTimeMillis()),
            offlineDelta = status.incoming - status.outgoing,
        )
    }

    // Starts one background sync of the offline reserve.
    internal fun syncOffline() {
        // Both fields are set before the launch, so a refreshOffline call that lands meanwhile
        // sees a sync in progress and does not start another.
        offlineSyncing = true
        offlineSyncedAt = System.currentTimeMillis()
        viewModelScope.launch { syncOfflineWork(this) }
    }

    /// Remembers the chosen amount for the offline reserve.
    fun chooseOffline(units: Long) {
        offlineChosen = units
        offlineManage = offlineManage.copy(chosen = units)
    }

    /// Sets the given amount aside for offline payments in the background.
    fun setAsideOffline(units: Long) {
        viewModelScope.launch { setAsideOfflineAction(units) }
    }

    fun openOfflineManage() {
        offlineManage = OfflineManageState(chosen = offlineChosen)
        screen = Screen.OfflineManage
    }

    /// The first press asks for confirmation; the second stops offline payments.
    fun stopOffline() {
        if (!offlineManage.confirmStop) {
            offlineManage = offlineManage.copy(confirmStop = true)
            return
        }
        viewModelScope.launch { stopOfflineRun(this@WalletViewModel) }
    }

    fun offlineFirstDone() {
        offlinePrefs().edit().putBoolean("first-$address", true).apply()
    }

    // ======================= Nearby payments =========================================
    //
    // Paying a phone nearby over Bluetooth.

    /// Reads a nearby-pay QR code and opens the pay sheet.
    fun startNearbyPay(qr: String) {
        val trimmed = qr.trim()
        val prefix = trimmed.removePrefix("plata-nearby:")
        // The code must be "plata-nearby:" followed by exactly 64 hex characters, in either case.
        val bytesOk = trimmed.startsWith("plata-nearby:") && prefix.length == 64 && prefix.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        if (!bytesOk) {
            toast = "Not a code for paying nearby. Nothing changed."
            return
        }
        // Only the scan stops here; the screen is switched to the pay sheet below.
        closeNearbyFind(back = false)
        // Uses the cached status, or loads it once and caches it. If loading fails, the reserve
        // counts as empty.
        val reserve =
            offlineStatus ?: runCatching { parseOfflineStatus(offlinePay.status()) }.getOrNull()
                ?.also { offlineStatus = it }
        nearbyPay = NearbyPayState(
            qr = qr.trim(),
            code = nearbyCode(prefix),
            left = reserve?.left ?: 0,
            notReady = nearbyNotReady(reserve, System.currentTimeMillis()),
        )
        screen = Screen.NearbyPay
    }

    /// Starts scanning for nearby phones.
    fun openNearbyFind() {
        // Stops any earlier scan and ticker so only one scanner runs at a time.
        closeNearbyFind(back = false)
        val now = System.currentTimeMillis()
        val reserve = offlineStatus ?: runCatching { parseOfflineStatus(offlinePay.status()) }.getOrNull()
            ?.also { offlineStatus = it }
        nearbyFind = NearbyFindState(startMs = now, nowMs = now, notReady = nearbyNotReady(reserve, now))
        screen = Screen.NearbyFind
        val scanner = NearbyScanner(app)
        val running = scanner.start { prefix, seenAt ->
            viewModelScope.launch { markNearbySeen(prefix, seenAt) }
        }
        // If the scan fails to start, no scanner is kept and no ticker is launched.
        if (!running) {
            nearbyFind = nearbyFind.copy(
                error = "Bluetooth could not start here. Turn it on, then open this again.",
            )
            return
        }
        this.scanner = scanner
        findTicker = viewModelScope.launch { pollNearbyFind() }
    }

    /// Stops the scan; with back, also clears the list and returns home.
    fun closeNearbyFind(back: Boolean = true) {
        scanner?.stop()
        scanner = null
        findTicker?.cancel()
        findTicker = null
        if (back) {
            nearbyFind = NearbyFindState()
            screen = Screen.Home
        }
    }

    /// Picking a phone the list marks as gone does nothing.
    fun pickNearby(p: NearbyPhone) {
        // A phone counts as gone against nearbyFind.nowMs, the last tick's time.
        if (nearbyRows(nearbyFind.phones, nearbyFind.nowMs).any { (found, gone) -> found.prefix == p.prefix && gone }) return
        closeNearbyFind(back = false)
        val reserve = offlineStatus ?: runCatching { parseOfflineStatus(offlinePay.status()) }.getOrNull()
            ?.also { offlineStatus = it }
        nearbyPay = NearbyPayState(
            code = p.code,
            prefix = p.prefix,
            amount = p.askedUnits?.let { formatPhoneExact(it).replace(",", "") }.orEmpty(),
            asked = p.askedUnits,
            left = reserve?.left ?: 0,
            notReady = nearbyNotReady(reserve, System.currentTimeMillis()),
        )
        screen = Screen.NearbyPay
    }

    // Why the typed amount cannot be paid, or null when it can.
    fun nearbyAmountProblem(): String? {
        // A resend is never blocked by this check.
        if (nearbyPay.resendId != null) return null
        val units = parsePhone(nearbyPay.amount) ?: return "Type an amount first."
        return if (units > nearbyPay.left) cannotPayText("not_enough", nearbyPay.left) else null
    }

    // Sends the nearby payment in the background.
    fun payNearby() {
        // An amount that does not parse is sent as 0.
        val units = parsePhone(nearbyPay.amount) ?: 0L
        val state = nearbyPay
        // A second press while a send is running does nothing.
        if (state.busy) return
        val identifier = state.resendId
        val startedAt = System.currentTimeMillis()
        val phase = arrayOf<String?>("Connecting")
        // phase is a one-slot array so this closure and payNearbyRun share one mutable label. The
        // elapsed time shows one decimal, for example 1234 ms gives "1.2 s".
        fun steps(current: StepState, offer: StepState, confirm: StepState, received: StepState, extra: String? = null) =
            nearbyPaySteps(state.code, current, offer, confirm, received, "%.1f s".format((System.currentTimeMillis() - startedAt) / 1000.0), phase[0], identifier != null, extra)
        nearbyPay = state.copy(
            busy = true,
            error = null,
            steps = steps(StepState.Now, StepState.Later, StepState.Later, StepState.Later),
        )
        // Paying from a QR code takes the prefix from the code; paying a picked phone uses the
        // prefix it advertised.
        val prefix = hexBytes(if (state.qr.isNotEmpty()) state.qr.removePrefix("plata-nearby:") else state.prefix)
        viewModelScope.launch {
            runNearbyPay(identifier, prefix, units, phase, state, startedAt)
        }
    }

    fun closeNearbyPay() {
        nearbyPay = NearbyPayState()
        screen = Screen.Home
    }

    // ======================= Nearby receiving ========================================
    //
    // Getting paid by a nearby phone.

    // Typing a new amount clears the previous error.
    fun receiveAmount(text: String) {
        nearbyReceive = nearbyReceive.copy(amount = text, error = null)
    }

    // Opens the receive screen without starting to receive yet.
    fun openReceiveNearby() {
        closeReceiveNearby(back = false)
        screen = Screen.NearbyReceive
    }

    // Checks the typed amount, then starts waiting for a payer.
    fun showReceiveCode() {
        val typed = nearbyReceive.amount.trim()
        val amount = if (typed.isEmpty()) null else parsePhone(typed)
        // An empty amount means no amount is asked. Zero, negative or unreadable amounts are
        // refused.
        if (typed.isNotEmpty() && (amount == null || amount <= 0)) {
            nearbyReceive = nearbyReceive.copy(error = amountProblem(typed) ?: "Type an amount, or leave it empty.")
            return
        }
        // Only one receiver runs, so any earlier one is stopped first.
        receiver?.stop()
        receiver = null
        nearbyReceive = nearbyReceive.copy(started = true, asked = amount, error = null)
        viewModelScope.launch {
            showReceiveCode(
                this@WalletViewModel,
                asked = amount,
                waiting = { detail ->
                    listOf(
                        ProgressStep("Waiting for the payer", detail, StepState.Now),
                        ProgressStep("Payment checked", null, StepState.Later),
                        ProgressStep("Received", null, StepState.Later),
                    )
                },
            )
        }
    }

    fun closeReceiveNearby(back: Boolean = true) {
        receiver?.stop()
        receiver = null
        nearbyReceive = NearbyReceiveState()
        if (back) {
            screen = Screen.Home
        }
    }

    // Both lookups run on the IO dispatcher.
    internal suspend fun inviteIn(text: String): InviteFound? =
        withContext(Dispatchers.IO) { findInvite(text) }

    internal suspend fun ownCodes(rootFilter: Long? = null): List<MyCode> =
        withContext(Dispatchers.IO) { ownCodesLookup(rootFilter) }

    // Returns why the invitation can't be used by this wallet, or null when it can.
    internal suspend fun inviteNotForMe(found: InviteFound): String? {
        if (home.partner || Earn.wasPartner(app, address) ||
            earn.stage is SeatStage.Seated || earn.stage is SeatStage.SeatedElsewhere
        ) {
            return "You are a partner already. An invitation is for someone new."
        }
        if (earn.stage is SeatStage.Waiting) {
            return "Your request to join is on its way already."
        }
        // The disk read runs off the main thread. The in-memory checks above come first, so it is
        // skipped when they already refuse.
        val joining = withContext(Dispatchers.IO) { JoinTasks.read(app.filesDir) }
        if (joining != null) {
            return "Your request to join is on its way already."
        }
        if (ownCodes().any { it.code == found.code }) {
            return "This is your own invitation. Send it to someone."
        }
        return null
    }

    fun clipboardInvitation(text: String) {
        // Clipboard invitations are ignored on the test network.
        if (Network.isTest) return
        viewModelScope.launch { clipboardInvitationTask(text) }
    }

    internal suspend fun invitationOpened(found: InviteFound) {
        val refused = inviteNotForMe(found)
        if (refused != null) { toast = refused; return }
        holdInvitation(found)
        // Invitation screen appears once the user is in the wallet. Nowhere
        // else (backup, restore or the new-wallet screen own the page then).
        if (screen in listOf(
                Screen.FirstBackup, Screen.Backup, Screen.Restore, Screen.Welcome,
            )) {
            toast = "Invitation kept: it shows after this screen."
            return
        }
        // Without a wallet, or while unopened is set, the invitation stays held and is shown
        // later.
        if (wallet.exists() && !unopened) openEarn()
    }

    fun seeInvitation() {
        openEarn()
    }

    internal fun holdInvitation(found: InviteFound) {
        InviteStore.saveFound(app, found)
        earn = earn.copy(invites = earn.invites.copy(
            found = found, typing = false, typed = "", typedProblem = null,
        ))
        homeInvitation = found
    }

    fun forgetInvitation() {
        InviteStore.saveFound(app, null)
        homeInvitation = null
        earn = earn.copy(invites = earn.invites.copy(found = null))
    }

    fun openInviteCode() {
        earn = earn.copy(invites = earn.invites.copy(typing = true))
    }

    fun setInviteCode(text: String) {
        // The old result is cleared so it is not shown against the new text.
        earn = earn.copy(invites = earn.invites.copy(typed = text, typedProblem = null))
        viewModelScope.launch { setInviteCodeAction(text) }
    }

    fun joinInvited() {
        val found = earn.invites.found ?: return
        // A second tap while the join runs must not write another task.
        if (earn.joinTask?.active == true) return
        // The invitation already carries the person's name and note: the joining
        // asks with them without making the person type anything again.
        AskFile.write(app.filesDir, AskState(
            name = found.name, contact = "",
            text = found.note,
        ))
        val task = JoinTask(System.currentTimeMillis(), invite = found.code)
        // Once this task is on disk, inviteNotForMe refuses further invitations, so the held one
        // is dropped right after.
        JoinTasks.write(app.filesDir, task)
        InviteStore.saveFound(app, null)
        homeInvitation = null
        earn = earn.copy(
            connectPercent = Network.torPercent(),
            joinTask = task, joinFailed = false, joinDone = null, ask = AskState(),
            invites = earn.invites.copy(found = null),
        )
        // The service starts last, after the task and state it works from are in place.
        JoinService.start(app)
    }

    internal fun refreshInvites(force: Boolean = false) {
        if (Network.isTest || address.isEmpty()) return
        // A null period means nothing should be asked in the current stage.
        val period = inviteAskEvery(
            earn.stage, earn.joinTask, earn.invites.status, screen == Screen.Invite,
        ) ?: return
        val now = System.currentTimeMillis()
        // Overlapping asks are always refused, even when forced; force only skips the waiting
        // period. The clock starts when an ask begins, so a 60000 ms period asked at t=0 allows
        // the next ask from t=60000.
        if (inviteAsking || (!force && now - inviteAskedAt < period)) return
        inviteAsking = true
        inviteAskedAt = now
        // Address and seat are taken now so the task works with the values of this ask even if
        // they change meanwhile.
        val me = address
        val seat = (earn.stage as? SeatStage.Seated)?.seat
        viewModelScope.launch { WalletViewModelRefreshInvites(this@WalletViewModel, seat, me, now)() }
    }

    fun inviteSomeone() {
        val tap = System.currentTimeMillis()
        invite = InviteScreenState(tapAt = tap)
        screen = Screen.Invite
        val seat = (earn.stage as? SeatStage.Seated)?.seat
        viewModelScope.launch { inviteSomeone(seat, tap) }
    }

    fun openInvitation(code: MyCode) {
        // Whether the host lists this invitation in a state other than open.
        val resigned = earn.invites.status?.host?.list.orEmpty().any {
            // Any state other than "open", including an unknown one, counts as resigned.
            it.mark == code.mark && it.state != "open"
        }
        invite = InviteScreenState(
            code = code,
            register = if (code.registered) RegisterStage.Done else RegisterStage.NotConfirmed,
            used = resigned,
        )
        screen = Screen.Invite
    }

    fun registerInvitation() {
        val code = invite.code ?: return
        // A second register while one runs is ignored.
        if (invite.register == RegisterStage.Running) return
        val since = System.currentTimeMillis()
        invite = invite.copy(
            register = RegisterStage.Running, registerSince = since,
            registerMs = null,
        )
        viewModelScope.launch { registerInvitationCoroutine(code, since) }
    }

    fun inviteShared(opened: Boolean = true) {
        invite = invite.copy(
            sendNote = if (opened) "Sharing opened."
                     else "No app to send it with. Copy the code instead.",
        )
    }

    fun inviteCopied() { invite = invite.copy(copyNote = "Copied.") }

    fun closeInvite() {
        screen = Screen.Earn
        refreshInvites(force = true)
    }

    fun askCancelInvitation(code: MyCode) {
        earn = earn.copy(invites = earn.invites.copy(confirmCancel = code.code))
    }

    fun keepInvitation() {
        earn = earn.copy(invites = earn.invites.copy(confirmCancel = null))
    }

    fun cancelInvitation(code: MyCode) {
        // Only one taking back at a time.
        if (earn.invites.cancelling != null) return
        earn = earn.copy(invites = earn.invites.copy(
            confirmCancel = null,
            cancelling = code.code,
            rowNote = code.mark to "Taking it back. Up to two minutes.",
        ))
        viewModelScope.launch { cancelInvitationTask(code) }
    }

    fun hideGift() {
        InviteStore.hideGift(app)
        earn = earn.copy(invites = earn.invites.copy(giftHidden = true))
    }
}
