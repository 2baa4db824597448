/*
 * Nineteen screen values; declaration order fixes each ordinal and the order of values().
 */
package org.telnotix.wallet

enum class Screen {
    Welcome,
    Backup,
    FirstBackup,
    Restore,
    Home,
    Send,
    Receive,
    Earn,
    Explorer,
    ExplorerBlock,
    ExplorerAddress,
    Admin,
    Swap,
    NearbyPay,
    NearbyReceive,
    OfflineManage,
    OfflineFirst,
    NearbyFind,
    Invite,
}
