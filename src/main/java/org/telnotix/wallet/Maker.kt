package org.telnotix.wallet

/** Phone maker, with the label shown to the user. */
enum class Maker(val label: String) {
    Huawei("Huawei"),
    Samsung("Samsung"),
    Xiaomi("Xiaomi"),
    Oppo("Oppo"),
    Vivo("Vivo"),
    /**
     * This label is a phrase used in place of a maker name.
     */
    Other("this phone")
}
