/*
 * Three registration outcomes: still running, done, or not confirmed.
 */
package org.telnotix.wallet

enum class RegisterStage {
    Running,

    Done,

    NotConfirmed,
}
