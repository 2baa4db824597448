/*
 * Four states a step can take: Done, Now, Later or Failed.
 */
package org.telnotix.wallet

enum class StepState {
    Done,
    Now,
    Later,
    Failed,
}
