package com.calnenex.ble.uart;

/**
 * Has no members, so implementing it adds no methods.
 */
interface UartProfile {
}
