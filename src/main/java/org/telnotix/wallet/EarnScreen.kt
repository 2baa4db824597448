/*
 * Shows the Earn page of a wallet, built only from the given EarnState and callbacks, and keeps no
 * state of its own beyond a scroll position. EarnScreen chooses one body for the wallet's
 * situation. A found invitation takes over the whole page. Otherwise it shows one of four parts:
 * the seat's switches and tools, a request on its way, a short checking note, or the request form.
 * The founder code section can sit under any of these. Every tap goes back to the caller through
 * the callbacks, so a change appears only after the caller passes a new EarnState.
 */
package org.telnotix.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Earn: asking to become a partner and following the request, then, once seated, the earning
 * switches and the seat tools. An invitation found before asking fills the page with its card.
 */
@Composable
fun EarnScreen(
    s: EarnState,
    qr: ImageBitmap?,
    onJoin: () -> Unit,
    onAlerts: (Boolean) -> Unit,
    onBack: () -> Unit,
    onVouchAnswer: (Boolean) -> Unit,
    ask: AskActions,
    offers: OfferActions,
    pick: PickActions,
    onShareFounderCode: () -> Unit,
    onCopyFounderCode: () -> Unit,
    invites: InviteActions,
    onEarning: (Boolean) -> Unit = {},
    onMobileData: (Boolean) -> Unit = {},
    onConfirmMobileData: (Boolean) -> Unit = {},
    onBattery: (Boolean) -> Unit = {},
    onConfirmBattery: (Boolean) -> Unit = {},
    onMakerDone: () -> Unit = {},
    onOpenMaker: () -> Unit = {},
    onOtherWays: () -> Unit = {},
    onLeave: () -> Unit = {},
    onAskVouch: () -> Unit = {},
    onShowCheckpoint: () -> Unit = {},
    onHideCheckpoint: () -> Unit = {},
    onUseCheckpoint: () -> Unit = {},
    onPasteCheckpoint: () -> Unit = {},
    onMoveHere: () -> Unit = {},
    onMakeFounderCode: () -> Unit = {},
) {
    // Read once per composition and passed down, so every wait and age on the page is measured
    // against the same instant. It is not state, so time-based text refreshes only when the page
    // recomposes for some other reason.
    val now = System.currentTimeMillis()
    val stage = s.stage
    // The seat number comes from either seated stage. Any other stage gives null, and a null seat
    // is what keeps the page out of PartnerPart.
    val seat = when (stage) {
        is SeatStage.Seated -> stage.seat
        is SeatStage.SeatedElsewhere -> stage.seat
        else -> null
    }
    val found = s.invites.found
    Page {
        TopBar("Earn", onBack)
        // The invitation card replaces the whole page only when there is no seat and no join task
        // running. For example, a seated wallet that finds an invitation still sees its partner
        // part.
        if (found != null && seat == null && s.joinTask == null) {
            InviteFoundCard(found, inviteTerms(s.invites.status), s.mbPerHour, invites.join, invites.without)
        } else {
            // Kept in a variable so the LaunchedEffect below can scroll this same state.
            val scroll = rememberScrollState()
            // What the last action said shows at the top, so the page goes back up to it.
            LaunchedEffect(s.message) { if (s.message != null) scroll.animateScrollTo(0) }
            // weight(1f) gives the scrolling column all the height left under the top bar.
            Column(Modifier.weight(1f).verticalScroll(scroll)) {
                s.message?.let { Note(it) }
                when {
                    // The branches are checked in order, so a seat wins over everything else. A
                    // join task or a Waiting stage wins over Unknown: with stage Unknown and a
                    // non-null joinTask, JoiningPart is shown.
                    seat != null -> PartnerPart(
                        s, seat, now, onEarning, onMobileData, onConfirmMobileData, onBattery,
                        onConfirmBattery, onAlerts, onMakerDone, onOpenMaker, onMoveHere, onVouchAnswer, onAskVouch,
                        offers, invites, onShowCheckpoint, onHideCheckpoint, onUseCheckpoint, onPasteCheckpoint, onLeave,
                    )
                    s.joinTask != null || stage is SeatStage.Waiting -> JoiningPart(
                        s, qr, now, onJoin, ask, pick, onOtherWays, onLeave,
                    )
                    // A wallet that was a partner before waits for the ledger to tell its stage.
                    stage == SeatStage.Unknown -> Note("Checking: a few seconds...")
                    else -> AskingPart(s, onJoin, ask, invites)
                }
                // Added under whichever branch was chosen above, seated or not.
                if (s.planReady || s.founderCode != null) {
                    FounderCodePart(s, onMakeFounderCode, onShareFounderCode, onCopyFounderCode)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** Not asked yet: who you are, then the request. The other ways come once the request is made:
 *  a vouch needs a request, and the request made here goes to the founder. */
@Composable
private fun AskingPart(
    s: EarnState,
    onJoin: () -> Unit,
    ask: AskActions,
    invites: InviteActions,
) {
    // The colors come from the design provided higher up the tree.
    val design = LocalDesign.current
    Text("Become a partner", color = design.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text("Your phone earns PLATA on Wi-Fi or mobile data.", color = design.textMuted, fontSize = 15.sp,
        lineHeight = 21.sp)
    Spacer(Modifier.height(16.dp))
    // The explanation follows who() of the current request, so it changes as the fields below are
    // filled in.
    Text(askExplained(s.ask.who()), color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp)
    Spacer(Modifier.height(8.dp))
    AskFields(s.ask, ask)
    Spacer(Modifier.height(12.dp))
    // The same rule join() applies: on the main network the request needs a name and a way to
    // recognize the person.
    BigButton("Send my request", enabled = s.testNetwork || askProblem(s.ask) == null, onClick = onJoin)
    Spacer(Modifier.height(8.dp))
    // Entering an invitation code is offered under the request button as a second way in.
    InviteCodeEntry(s.invites, invites)
}

/** A request on its way: the join road, the ask to the founder, and withdrawing it. */
@Composable
private fun JoiningPart(
    s: EarnState,
    qr: ImageBitmap?,
    now: Long,
    onJoin: () -> Unit,
    ask: AskActions,
    pick: PickActions,
    onOtherWays: () -> Unit,
    onLeave: () -> Unit,
) {
    val design = LocalDesign.current
    // This is null for every stage except Waiting, for example while a join task runs that the
    // ledger has not recorded yet.
    val waiting = s.stage as? SeatStage.Waiting
    // joinRoad turns the task and these chain facts into the title, the line, the steps and the
    // failed flag. recorded is true only in the Waiting stage. vouches defaults to 0 and needed
    // falls back to s.facts.needed. earning counts either serving or any earned units above 0.
    val road = joinRoad(
        s.joinTask,
        JoinChain(
            recorded = waiting != null,
            vouches = waiting?.vouches ?: 0,
            needed = waiting?.needed ?: s.facts.needed,
            earning = s.facts.serving || s.facts.earnedUnits > 0,
            keptBefore = s.ask.keptAtMs,
            testNetwork = s.testNetwork,
        ),
        s.connectPercent,
        now,
    )
    Text(road.title, color = design.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(road.line, color = design.textMuted, fontSize = 15.sp, lineHeight = 21.sp)
    Spacer(Modifier.height(14.dp))
    ProgressSteps(road.steps)
    // A note appears only when inviteWaitLine has something to say for this task and invitation
    // status.
    inviteWaitLine(s.joinTask, s.invites.status, s.invites.answeredAt, now)?.let { Note(it) }
    // Try again sends the request through the same onJoin as the first attempt.
    if (road.failed) {
        Spacer(Modifier.height(12.dp))
        BigButton("Try again", onClick = onJoin)
    }
    // A request with an invitation needs no introduction to the founder.
    if (s.joinTask?.invite == null) {
        Spacer(Modifier.height(16.dp))
        // The request made by "Send my request" counts as kept once the founder's phone kept it.
        AskFounderCard(s.ask.copy(keptAtMs = s.ask.keptAtMs ?: s.joinTask?.keptAt), ask)
        OtherWays(s, qr, pick, onOtherWays)
    }
    Spacer(Modifier.height(16.dp))
    // Withdrawing uses onLeave, the same callback as "Stop being a partner" on the seated page.
    SecondaryButton("Withdraw my request", 52.dp, onLeave)
}

/** Other ways to be vouched for: a partner who offers, or a partner who scans this wallet's code. */
@Composable
private fun OtherWays(s: EarnState, qr: ImageBitmap?, pick: PickActions, onOtherWays: () -> Unit) {
    // The button only calls onOtherWays. Whether the extra cards show is read from s.otherWays, so
    // the caller decides when they open or close.
    TextButton(onClick = onOtherWays, modifier = Modifier.fillMaxWidth()) {
        Text("Other ways to join", color = LocalDesign.current.textMuted, fontSize = 15.sp)
    }
    if (s.otherWays) {
        PickVolunteerCard(s.pick, pick)
        // The scan-to-vouch code is left out while no QR bitmap is available. The volunteer card
        // above still shows.
        if (qr != null) {
            Spacer(Modifier.height(16.dp))
            PlateLabel("A partner scans this to vouch for you")
            Spacer(Modifier.height(8.dp))
            QrImage(qr, "Your wallet's code")
        }
    }
}

/** Seated: what the seat is doing, the switches, and the seat tools. */
@Composable
private fun PartnerPart(
    s: EarnState,
    seat: Long,
    now: Long,
    onEarning: (Boolean) -> Unit,
    onMobileData: (Boolean) -> Unit,
    onConfirmMobileData: (Boolean) -> Unit,
    onBattery: (Boolean) -> Unit,
    onConfirmBattery: (Boolean) -> Unit,
    onAlerts: (Boolean) -> Unit,
    onMakerDone: () -> Unit,
    onOpenMaker: () -> Unit,
    onMoveHere: () -> Unit,
    onVouchAnswer: (Boolean) -> Unit,
    onAskVouch: () -> Unit,
    offers: OfferActions,
    invites: InviteActions,
    onShowCheckpoint: () -> Unit,
    onHideCheckpoint: () -> Unit,
    onUseCheckpoint: () -> Unit,
    onPasteCheckpoint: () -> Unit,
    onLeave: () -> Unit,
) {
    val design = LocalDesign.current
    // The heading shows the seat number taken from either the Seated or the SeatedElsewhere stage.
    Text("Partner $seat", color = design.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(s.line, color = design.textMuted, fontSize = 15.sp)
    // Only a seat running on another phone gets the explanation and the button to move it here.
    if (s.stage is SeatStage.SeatedElsewhere) {
        Spacer(Modifier.height(8.dp))
        Text("This wallet's partner runs on another phone.", color = design.text, fontSize = 15.sp,
            lineHeight = 21.sp)
        Spacer(Modifier.height(10.dp))
        SecondaryButton("Move my seat to this phone", 52.dp, onMoveHere)
    }
    Spacer(Modifier.height(14.dp))
    // earning(s.facts) picks the step list. The partner steps also read the box, while the earn
    // steps read only the facts.
    ProgressSteps(if (earning(s.facts)) partnerSteps(s.box, s.facts) else earnSteps(s.facts))

    Spacer(Modifier.height(18.dp))
    SwitchLine("Earning", s.settings.on, onEarning)
    SwitchLine("Mobile data", s.settings.mobileData, onMobileData)
    // The question appears under the switch while s.confirmMobileData is set. Its yes or Not now
    // answer goes to onConfirmMobileData, not to onMobileData.
    if (s.confirmMobileData) {
        Confirm(mobileDataWarning(s.mbPerHour, s.settings.dataCapMb), "Use mobile data", onConfirmMobileData)
    }
    SwitchLine("On battery", s.settings.battery, onBattery)
    if (s.confirmBattery) Confirm(BATTERY_WARNING, "Earn on battery", onConfirmBattery)
    SwitchLine("Alerts", s.settings.alertsOn, onAlerts)
    // listOfNotNull drops the missing messages, so this shows zero, one or two notes in that
    // order.
    listOfNotNull(s.notificationsMessage, s.backgroundMessage).forEach { Note(it) }
    if (s.makerGuide) {
        Spacer(Modifier.height(12.dp))
        PlateLabel("Keep Plata running on ${s.maker.label}")
        makerSteps(s.maker).forEachIndexed { i, line ->
            Row(Modifier.padding(vertical = 4.dp)) {
                // The index is shown from 1, so the first step reads "1", in a fixed 24 dp column
                // so the lines align.
                Text("${i + 1}", modifier = Modifier.width(24.dp), color = design.accent, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold)
                Text(line, color = design.text, fontSize = 15.sp, lineHeight = 21.sp)
            }
        }
        s.makerMessage?.let { Note(it) }
        Spacer(Modifier.height(8.dp))
        SecondaryButton("Open settings", 48.dp, onOpenMaker)
        Spacer(Modifier.height(8.dp))
        SecondaryButton("Done", 48.dp, onMakerDone)
    }

    // The gift card shows only when giftView returns a view for the guest and the user has not
    // hidden it. Hiding goes through invites.hideGift.
    giftView(s.invites.status?.guest, inviteTerms(s.invites.status))
        ?.takeIf { !s.invites.giftHidden }
        ?.let { Spacer(Modifier.height(16.dp)); GiftCard(it, invites.hideGift) }
    // The strength card is shown only while s.strength is present.
    s.strength?.let { Spacer(Modifier.height(16.dp)); StrengthCard(it, s.strengthRule, now) }

    Spacer(Modifier.height(16.dp))
    // While a vouch is being confirmed, the question replaces the button. With a target, the name
    // is looked up among the offer requests by address, falling back to shortAddress. Without a
    // target, the user is asked to scan. Both questions answer through onVouchAnswer.
    if (s.confirmVouch) {
        val target = s.vouchTarget
        val name = s.offer.requests.firstOrNull { it.address == target }?.name
        if (target != null) Confirm("Vouch for ${name ?: shortAddress(target)}?", "Vouch", onVouchAnswer)
        else Confirm("Scan the code of the person you vouch for.", "Scan", onVouchAnswer)
    } else {
        SecondaryButton("Vouch for someone", 52.dp, onAskVouch)
    }
    Spacer(Modifier.height(16.dp))
    OfferCard(s.offer, offers)
    // The invitations are asked for only while the seat runs on this phone (inviteAskEvery).
    if (s.stage is SeatStage.Seated) {
        Spacer(Modifier.height(16.dp))
        InvitationsCard(inviteCard(s.invites.status, now, s.invites.wait), invites.invite)
        Spacer(Modifier.height(16.dp))
        MyInvitations(inviteRows(s.invites.mine, s.invites.status, now), s.invites, invites)
    }

    Spacer(Modifier.height(16.dp))
    PlateLabel("Checkpoint")
    Spacer(Modifier.height(8.dp))
    // While a checkpoint QR is present, it is shown with Hide. Otherwise only Show is offered.
    // Scan and Paste are offered either way.
    val checkpoint = s.checkpointQr
    if (checkpoint != null) {
        QrImage(checkpoint, "This phone's checkpoint")
        Spacer(Modifier.height(8.dp))
        SecondaryButton("Hide", 48.dp, onHideCheckpoint)
    } else {
        SecondaryButton("Show checkpoint", 48.dp, onShowCheckpoint)
    }
    Spacer(Modifier.height(8.dp))
    SecondaryButton("Scan a checkpoint", 48.dp, onUseCheckpoint)
    Spacer(Modifier.height(8.dp))
    SecondaryButton("Paste a checkpoint", 48.dp, onPasteCheckpoint)

    // The section is skipped when there are no details. Each pair splits the row evenly between
    // label and value.
    if (s.details.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        PlateLabel("Details")
        s.details.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                Text(label, color = design.textMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Text(value, color = design.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    SecondaryButton("Stop being a partner", 52.dp, onLeave)
}

/** The founder's launch code: made once, then shared or copied. */
@Composable
private fun FounderCodePart(
    s: EarnState,
    onMake: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
) {
    val design = LocalDesign.current
    Spacer(Modifier.height(16.dp))
    PlateLabel("Founder code")
    Spacer(Modifier.height(8.dp))
    // With no code yet, only the make button shows, and its label reads "Making..." while s.busy
    // is set.
    val code = s.founderCode
    if (code == null) {
        SecondaryButton(if (s.busy) "Making..." else "Make founder code", 52.dp, onMake)
    } else {
        Text(code, color = design.text, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) { SecondaryButton("Share", 48.dp, onShare) }
            // The label switches to "Copied." while founderCodeCopied is set.
            Box(Modifier.weight(1f)) { SecondaryButton(if (s.founderCodeCopied) "Copied." else "Copy", 48.dp, onCopy) }
        }
    }
}

/**
 * Space above and below keeps notes that follow each other apart.
 */
@Composable
private fun Note(text: String) {
    Spacer(Modifier.height(8.dp))
    Text(text, color = LocalDesign.current.text, fontSize = 14.sp, lineHeight = 20.sp)
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun SwitchLine(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The title takes all spare width, so the switch sits at the right end of the row.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = LocalDesign.current.text, fontSize = 16.sp, modifier = Modifier.weight(1f))
        PlataSwitch(checked, onChange)
    }
}

/** A question under a switch or a button: [yes] answers true, Not now answers false. */
@Composable
private fun Confirm(text: String, yes: String, onAnswer: (Boolean) -> Unit) {
    Text(text, color = LocalDesign.current.text, fontSize = 14.sp, lineHeight = 20.sp)
    Row {
        // The yes button answers true and Not now answers false, through the same callback.
        TextButton({ onAnswer(true) }) { Text(yes) }
        TextButton({ onAnswer(false) }) { Text("Not now") }
    }
}

@Composable
private fun QrImage(qr: ImageBitmap, description: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The code sits on a white plate with 10 dp of padding, centered across the full width.
        Box(Modifier.background(Color.White, qrShape()).padding(10.dp)) {
            Image(bitmap = qr, contentDescription = description, modifier = Modifier.size(180.dp))
        }
    }
}
