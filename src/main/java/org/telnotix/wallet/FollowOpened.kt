/*
 * Declares a three-value enum whose constants carry no data or behaviour.
 */
package org.telnotix.wallet

enum class FollowOpened { XApp, Other, Nothing }
