// Stand-in for the TUN device that Robolectric lacks (its VpnService.Builder.establish answers null): establish
// answers a FIFO opened read-write; `device` is its path, where the apps' packets are written.
package com.sydenia

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
  @Implementation
  protected fun establish(): ParcelFileDescriptor {
    val fifo = File.createTempFile("tun", null).apply { delete() }
    ProcessBuilder("mkfifo", fifo.path).start().waitFor()
    device = fifo
    return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
  }

  companion object {
    @Volatile var device: File? = null
  }
}
