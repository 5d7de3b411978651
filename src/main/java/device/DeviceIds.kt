/*
 * Holds the device UUID, which is volatile so every thread sees a new id, and makes random UUIDs.
 */
package device

import java.util.UUID

object DeviceIds {
    @Volatile
    var deviceId: UUID? = null

    fun randomUuid(): UUID = UUID.randomUUID()
}
