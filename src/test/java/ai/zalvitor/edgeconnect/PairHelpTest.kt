/*
 * Checks PAIR HELP with Bluetooth off. It expects an attempt to enable it, then the phone's own
 * name and address, the bonded devices, the devices found by a scan and numbered pairing steps.
 * PairingDiscoveryReceiver is then driven directly to check that it keeps one entry per address
 * and logs only unbonded finds.
 */
package ai.zalvitor.edgeconnect

import android.bluetooth.BluetoothDevice
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairHelpTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val phone = Phone(a)

    @Test
    fun pairHelpShowsThePhoneThePairedTheFoundAndTheSteps() {
        // The adapter is never switched on here, which is why the log opens with "Bluetooth is
        // OFF".
        listOf("phone Pixel-8 11:22:33:44:55:66", "grant", "bond QCOM-BTD 00:11:22:33:44:55",
            "bond Pixel-Buds AA:BB:CC:DD:EE:01", "tap pair").forEach(phone::run)
        assertFalse(a.pairHelpButton.isEnabled)
        pump(4)
        // QCOM-BTD is found again while already bonded, and it must not appear as a found device.
        listOf("found IS_SW1.1 00:11:22:33:44:77", "found JBL-Flip AA:BB:CC:DD:EE:02",
            "found QCOM-BTD 00:11:22:33:44:55", "scan-done").forEach(phone::run)
        // The wait lasts at most 15 one-second pumps while isPairingMode holds.
        repeat(15) { if (a.isPairingMode) pump(1) }
        val log = logOf(a)
        for (part in listOf("✖ Bluetooth is OFF", "Attempting to enable Bluetooth...", "  ★   Pixel-8", "  MAC: 11:22:33:44:55:66",
                "  ⌚ QCOM-BTD ✓\n     00:11:22:33:44:55\n     Status: Paired but not connected", "  • Pixel-Buds",
                "  ⌚ FOUND: IS_SW1.1\n     00:11:22:33:44:77", "  • Found: JBL-Flip", "  Scan complete", "  4. Find \"Pixel-8\"")) {
            assertTrue(part, log.contains(part))
        }
        assertFalse(log.contains("Found: QCOM-BTD") || log.contains("FOUND: QCOM-BTD"))
        assertEquals("🔗 PAIR HELP", a.pairHelpButton.text.toString())
        assertTrue(a.pairHelpButton.isEnabled)
    }

    @Test
    fun scanReceiverKeepsOneEntryAnAddressAndLogsOnlyTheUnbonded() {
        val found = mutableListOf<BluetoothDevice>()
        val receiver = PairingDiscoveryReceiver(a, found)
        // Each send builds an ACTION_FOUND intent and leaves the device extra out when the device
        // is null.
        val send = { device: BluetoothDevice? ->
            receiver.onReceive(RuntimeEnvironment.getApplication(),
                Intent(BluetoothDevice.ACTION_FOUND).apply { device?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it) } })
        }
        phone.run("bond QCOM-BTD 00:11:22:33:44:55")
        send(phone.device("IS_SW1.1", "00:11:22:33:44:77"))
        // Phone.device returns the same instance for the same address, so this is a true
        // duplicate.
        send(phone.device("IS_SW1.1", "00:11:22:33:44:77"))
        // A broadcast with no device must add no entry.
        send(null)
        // The bonded QCOM-BTD still goes into the list but is not logged as FOUND.
        send(phone.device("QCOM-BTD", "00:11:22:33:44:55"))
        assertEquals(listOf("00:11:22:33:44:77", "00:11:22:33:44:55"), found.map { it.address })
        val log = logOf(a)
        // Counting exact lines proves the duplicate was logged only once.
        assertEquals(1, log.split("\n").count { it == "  ⌚ FOUND: IS_SW1.1" })
        assertFalse(log.contains("FOUND: QCOM-BTD"))
    }
}
