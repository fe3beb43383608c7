/*
 * Declares compile-time string and boolean constants shared across the package; the JvmName
 * annotation fixes the Java-visible class name that holds them.
 */
@file:JvmName("NfcPojoKt")

package bt.com.ssp_ble

const val TEST_MODEL = false
const val NFC_DATA = "nfc_data"
const val NFC_ID = "nfc_id"
const val SPP = "[SPP]"
const val BLE = "[BLE]"
const val BLE_MAC_SWITCH = "ble_mac_switch"
const val BLE_NAME_SWITCH = "ble_name_switch"
const val BLE_MAC = "ble_mac"
const val BLE_NAME = "ble_name"
const val SPP_MAC_SWITCH = "spp_mac_switch"
const val SPP_NAME_SWITCH = "spp_name_switch"
const val SPP_MAC = "spp_mac"
const val SPP_NAME = "spp_name"
