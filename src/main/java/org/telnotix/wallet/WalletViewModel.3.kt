package org.telnotix.wallet

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class WalletViewModel(application: Application) : AndroidViewModel(application) {

    internal val app: Application = application

    internal var requestSentAt: Long? = null
    internal var unopened: Boolean = false

    /** Baixa a versão nova, se houver uma e ainda não estiver baixando. */
    fun downloadUpdate() {
        val available = update.available ?: return
        if (update.downloading) return
        val file = AppUpdates.file(app, available.versionCode)
        // Flags the download before any coroutine starts, so a second tap returns at the check
        // above. It also resets progress to 0 and clears the last error.
        update = update.copy(downloading = true, progress = 0L, error = null)
        // The watcher is launched first so its job can be handed to the download task.
        val watcher = viewModelScope.launch { watchDownloadTask(this@WalletViewModel, file) }
        viewModelScope.launch { downloadUpdateTask(watcher, this@WalletViewModel, available, file) }
    }

    fun dismissWhatsNew() {
        update = update.copy(whatsNew = null)
    }

    /** Estado do explorador. */
    private val explorerState: MutableState<ExplorerState> = mutableStateOf(ExplorerState())
    var explorer: ExplorerState
        get() = explorerState.value
        set(value) { explorerState.value = value }

    /**
     * Roda uma leitura do explorador e aplica o resultado; sem resposta,
     * mostra o motivo.
     */
    private fun <T : Any> explore(
        to: Screen,
        call: () -> String,
        place: (ExplorerState, T) -> ExplorerState,
        parse: (String) -> T,
    ) {
        // Busy and the screen switch happen at once, before the lookup runs, so the page shows
        // loading immediately.
        explorer = explorer.copy(busy = true, note = null)
        screen = to
        viewModelScope.launch {
            // Any exception from the call or the parse becomes null. T is non-null, so null here
            // always means failure.
            val got = try {
                parse(call())
            } catch (_: Throwable) {
                null
            }
            if (got == null) {
                val n = noAnswer("this lookup got no answer")
                explorer = explorer.copy(busy = false, note = n)
            } else explorer = place(explorer, got).copy(busy = false, note = null)
        }
    }

    /** Sem resposta: se está offline explica que espera a rede; se não mostra o motivo. */
    internal fun noAnswer(why: String): String =
        if (offline) "Needs the network. It comes back by itself once online."
        else noAnswerLine(why, Admin.localNetwork(app) != null)

    val beat: BeatPlayer = BeatPlayer()

    private val beatLiveState: MutableState<Boolean> = mutableStateOf(false)
    var beatLive: Boolean
        get() = beatLiveState.value
        set(value) { beatLiveState.value = value }
    private var beatJob: Job? = null
    fun startHeartbeat() {
        // Só um pulso por vez.
        if (beatJob?.isActive == true) return
        beatJob = viewModelScope.launch { heartbeatTask(this@WalletViewModel) }
    }

    /** Abre o explorador da rede. */
    fun openExplorer() {
        screen = Screen.Explorer
        // Sem rede não há o que ler: mostra o aviso em vez de carregar.
        if (!NetworkFollow.internet) {
            explorer = explorer.copy(busy = false,
                note = "Needs the network. It comes back by itself once online.")
            return
        }
        explorer = explorer.copy(busy = true, note = null)
        startHeartbeat()
        viewModelScope.launch { openExplorerTask(this@WalletViewModel) }
    }

    /** Abre um bloco pela altura. */
    fun openBlock(height: Long) {
        // This must run before explore, which changes the screen that this reads.
        noteExplorerBack()
        explore(Screen.ExplorerBlock, { explorerClient.block(height) },
            { s, b -> s.copy(block = b) }, ::parseBlock)
    }

    /** Abre o extrato de um endereço. */
    fun openAddress(address: String) {
        // O próprio endereço abre a conta.
        if (address == this.address) { openMine(); return }
        noteExplorerBack()
        explore(Screen.ExplorerAddress, { explorerClient.address(address) },
            { s, a -> s.copy(address = a) }, ::parseAddr)
    }

    // De onde se veio para checar um endereço: fechar a página volta para lá.
    private val explorerBackState: MutableState<Screen> = mutableStateOf(Screen.Explorer)
    private fun setExplorerBack(s: Screen) { explorerBackState.value = s }
    val explorerBack: Screen get() = explorerBackState.value

    /** Lembra de onde a página foi aberta (casa ou explorador). */
    private fun noteExplorerBack() {
        // Only Home or Explorer is recorded. Moving from one block or address page to another
        // keeps the first origin, so closing returns there.
        if (screen == Screen.Home || screen == Screen.Explorer) setExplorerBack(screen)
    }

    /** Fecha a página do explorador voltando para de onde ela veio. */
    fun closeExplorerPage() {
        // A própria conta fecha para a casa; fora dela, volta de onde veio.
        if (screen == Screen.ExplorerAddress && explorer.address?.mine == true) { open(Screen.Home); return }
        // Going back to the explorer reloads it through openExplorer, with its network check,
        // instead of only switching screens.
        if (explorerBack == Screen.Explorer) openExplorer() else screen = explorerBack
    }

    /** A página aberta faz parte da carteira: veio da casa, ou é a própria conta. */
    val explorerPageInWallet: Boolean
        get() = explorerBack != Screen.Explorer ||
            (screen == Screen.ExplorerAddress && explorer.address?.mine == true)

    /** Abre a própria conta na casa. */
    fun openMine() {
        // Captures the address before navigating, so the task gets the value from the time of the
        // call.
        val addr = address
        open(Screen.Home)
        viewModelScope.launch { openMineTask(this@WalletViewModel, addr) }
    }

    /**
     * Roteia a caixa de busca: decide o que foi digitado e navega sozinho,
     * como um navegador.
     */
    fun search() {
        when (val target = searchTarget(explorer.search)) {
            is SearchTarget.Block -> openBlock(target.height)
            is SearchTarget.Address -> openAddress(target.address)
            // An invalid entry keeps the current screen and only shows the hint.
            SearchTarget.Invalid -> explorer = explorer.copy(
                note = "Type an address (plata1...) or a block number.")
        }
    }

    private val earnState: MutableState<EarnState> = mutableStateOf(EarnState())
    var earn: EarnState
        get() = earnState.value
        set(value) { earnState.value = value }
    private val screenState: MutableState<Screen> = mutableStateOf(Screen.Home)
    var screen: Screen
        get() = screenState.value
        set(value) { screenState.value = value }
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
    private val homeState: MutableState<HomeState> = mutableStateOf(HomeState())
    var home: HomeState
        get() = homeState.value
        set(value) { homeState.value = value }
    /**
     * A plain volatile field rather than Compose state, so a write from one thread is seen by
     * readers on other threads.
     */
    @Volatile private var inFrontState: Boolean = false
    /** A tela está na frente; ao voltar, pede uma atualização logo. */
    var inFront: Boolean
        get() = inFrontState
        set(value) {
            inFrontState = value
            // Only coming to the front asks for a refresh; going to the back does nothing more.
            if (value) refreshSoon()
        }

    /**
     * Conflated: many refreshSoon calls made before the reader takes one collapse into a single
     * pending signal. trySend does not suspend, so the inFront setter can call it.
     */
    internal val soon: Channel<Unit> = Channel(Channel.CONFLATED)
    fun refreshSoon() { soon.trySend(Unit) }

    private val addressState: MutableState<String> = mutableStateOf("")
    var address: String
        get() = addressState.value
        set(value) { addressState.value = value }
    private val sendState: MutableState<SendState> = mutableStateOf(SendState())
    var send: SendState
        get() = sendState.value
        set(value) { sendState.value = value }
    /** Acabou de copiar (dá um feedback de "copiado", depois volta). */
    private val copiedState: MutableState<Boolean> = mutableStateOf(false)
    var copied: Boolean
        get() = copiedState.value
        set(value) { copiedState.value = value }
    private val homeInvitationState: MutableState<InviteFound?> = mutableStateOf(null)
    var homeInvitation: InviteFound?
        get() = homeInvitationState.value
        set(value) { homeInvitationState.value = value }
    /** Estado da tela de convite. */
    private val inviteState: MutableState<InviteScreenState> = mutableStateOf(InviteScreenState())
    var invite: InviteScreenState
        get() = inviteState.value
        set(value) { inviteState.value = value }
    private val wordsWithoutLockState: MutableState<Boolean> = mutableStateOf(false)
    var wordsWithoutLock: Boolean
        get() = wordsWithoutLockState.value
        set(value) { wordsWithoutLockState.value = value }

    /** Este celular não abre o arquivo da carteira: pede as 24 palavras. */
    internal fun unopened(why: String? = null) {
        // The flag stays set, and from then on createWallet sends the user here instead of
        // creating. With why = "x" the note ends in a blank line and then "Reason: x". With null
        // there is no suffix.
        unopened = true
        val add = why?.let { "\n\nReason: $it" }.orEmpty()
        restore = RestoreState(note = "This phone cannot open its wallet file (from another phone, or damaged). Type your 24 words to open it here." + add)
        screen = Screen.Restore
    }

    /** Cria a carteira e entra. */
    fun createWallet() {
        if (unopened) { unopened(); return }
        // Ignores repeat taps while a creation is running. The previous error is cleared when a
        // new one starts.
        if (creating) return
        creating = true; createError = null
        viewModelScope.launch { createWalletTask(this@WalletViewModel) }
    }

    fun faucet() {
        // One faucet request at a time.
        if (home.faucetBusy) return
        home = home.copy(faucetBusy = true, faucetNote = "Asking the test network: a few seconds...")
        viewModelScope.launch { faucetTask(this@WalletViewModel) }
    }
    private val wordsState: MutableState<List<String>> = mutableStateOf(emptyList())
    var words: List<String>
        get() = wordsState.value
        set(value) { wordsState.value = value }

    /** Mostra a frase de backup. */
    fun showBackup() { viewModelScope.launch { showBackupTask(this@WalletViewModel) } }

    /** Fecha a frase e volta pra casa. */
    fun closeBackup() {
        // The phrase is dropped from state when the screen closes.
        words = emptyList()
        screen = Screen.Home
    }

    /** Restaura a carteira pelas palavras digitadas. */
    fun submitRestore() {
        // Works from one snapshot, so the flag and the words come from the same state.
        val t = restore
        if (t.restoring) return
        restore = t.copy(restoring = true, error = null)
        viewModelScope.launch { restoreTask(this@WalletViewModel, t.words) }
    }

    fun openEarn() {
        // Read before the stage below, which counts a pending join task as a sent request.
        earn = earn.copy(joinTask = JoinTasks.read(app.filesDir))
        // Sem força conhecida, mostra a última lida para este endereço.
        if (earn.strength == null) {
            val snap = Earn.lastSeat(app, address)
            if (snap != null) {
                val (strength, at) = snap
                earn = earn.copy(
                    strength = strength, hStrength = StrengthHistory.read(app.filesDir).map { it.second },
                    strengthThinks = strengthRule(), strengthAtMs = at,
                )
            }
        }
        // Etapa ainda desconhecida: parte do que ficou guardado deste endereço.
        if (earn.stage == SeatStage.Unknown) {
            val last = Earn.lastStage(app, address)
            // A missing status, a missing key (default -1) or a negative seat all become null.
            val seat = Earn.nodeStatus(app)?.optLong("seat", -1L)?.takeIf { it >= 0L }
            earn = earn.copy(
                stage = firstStage(last, seat, Earn.wasPartner(app, address),
                    requestSentAt != null || earn.ask.keptAtMs != null || earn.joinTask != null,
                    vouchesNeeded),
                torPercent = Network.torPercent(),
            )
        }
        // The screen opens with the cached values set above. The fresh load follows
        // asynchronously.
        screen = Screen.Earn
        viewModelScope.launch { loadEarnPage(this@WalletViewModel) }
        refreshInvites(force = true)
    }

}
