/*
 * Round-trips a GateSnapshot through GateStateStore on the Robolectric application. Nothing is
 * stored at first, a save reads back equal, a second save replaces the first, and clear removes
 * it. A malformed JSON string under the store's preference key loads as null instead of throwing.
 */
package vn.talnora.efsdk.gate

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.utils.gate.GateStateStore
import vn.talnora.efsdk.utils.gate.GateStateStore.GateSnapshot
import vn.talnora.efsdk.utils.gate.GateStateStore.GateStep

@RunWith(RobolectricTestRunner::class)
class GateStateStoreTest : SdkTestSupport() {

    @Test
    fun saveLoadReplaceAndClear() {
        val context = RuntimeEnvironment.getApplication()
        assertNull(GateStateStore.load(context))
        val first = GateSnapshot(GateStep.PROFILE_COMPLETION, "guest01", null, null, false, true)
        GateStateStore.save(context, first)
        assertEquals(first, GateStateStore.load(context))

        val second = GateSnapshot(GateStep.OTP_PENDING, "player01", "0912345678", "2000-03-15", false, false)
        GateStateStore.save(context, second)
        assertEquals(second, GateStateStore.load(context))

        GateStateStore.clear(context)
        assertNull(GateStateStore.load(context))

        // Writes directly into the store's preference file and key to put damaged data where load
        // will read it.
        context.getSharedPreferences("ef_gate_state", Context.MODE_PRIVATE).edit()
            .putString("gate_snapshot", "{not json").apply()
        assertNull(GateStateStore.load(context))
    }
}
