package org.telnotix.wallet

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

/** Composable lambda that forwards its captured arguments to inviteScreenContent. */
class InviteScreenLambda4(
    private val state: InviteScreenState,
    private val bitmap: ImageBitmap?,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: () -> Unit,
    private val answeredAt: Long?,
    private val flags: Int,
    private val extraFlags: Int,
) : (Composer, Int) -> Unit { override fun invoke(composer: Composer, changed: Int) { inviteScreenContent(state, bitmap, action1, action2, action3, action4, answeredAt, flags, extraFlags, composer, changed); } }
