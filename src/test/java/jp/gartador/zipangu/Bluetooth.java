package jp.gartador.zipangu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import java.nio.ByteBuffer;
import java.util.UUID;
import jp.gartador.zipangu.beacon.service.iBeaconService;
import jp.gartador.zipangu.beacon.service.iBeaconServiceInterface;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the device's Bluetooth adapter, on, with the app's iBeaconService ready to be bound; adverts go to its scan. */
public final class Bluetooth {
  private Bluetooth() {}

  private static BluetoothAdapter adapter() {
    Application app = RuntimeEnvironment.getApplication();
    return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  /** Turns the adapter on and lets a bind (as the app binds) reach a created iBeaconService, whose scan thread starts. */
  public static void on() {
    // The adapter is enabled before the service is created, so the service starts its scan against
    // an adapter that is on.
    shadowOf(adapter()).setEnabled(true);
    Application app = RuntimeEnvironment.getApplication();
    Intent bind = new Intent(iBeaconServiceInterface.class.getName()).setPackage(app.getPackageName());
    // Created here so onCreate runs. The binder that bindService hands back is the one this
    // instance returns from onBind.
    iBeaconService service = Robolectric.buildService(iBeaconService.class, bind).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, iBeaconService.class), service.onBind(bind));
  }

  /** Waits for the service's scan window (2 s of every 7 s) and hands its LeScanCallback an iBeacon advert, as the adapter would. */
  public static void advert(String uuid, int major, int minor) {
    long end = System.currentTimeMillis() + 10000;
    // A LeScanCallback is registered only during the service's scan window. The 10 s limit covers
    // one full 7 s cycle with room to spare.
    while (shadowOf(adapter()).getLeScanCallbacks().isEmpty()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("nothing scans");
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    UUID id = UUID.fromString(uuid);
    // flags AD structure, then Apple's manufacturer data: 4C 00 02 15, UUID, major, minor, tx power -59
    ByteBuffer record = ByteBuffer.allocate(62);
    record.put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
    // The length byte 26 covers 0xFF, 4C 00, 02 15, the 16-byte UUID, major, minor and tx power
    // (1+2+2+16+4+1). The record is 30 bytes, and the other 32 bytes of the 62 stay zero.
    record.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
    // ByteBuffer writes big-endian, as iBeacon expects. The short casts keep only the low 16 bits,
    // so 65536 goes out as 0.
    record.putShort((short) major).putShort((short) minor).put((byte) -59);
    // Only the first registered callback gets the advert.
    BluetoothAdapter.LeScanCallback scan = shadowOf(adapter()).getLeScanCallbacks().iterator().next();
    scan.onLeScan(adapter().getRemoteDevice("00:11:22:33:44:55"), -60, record.array());
  }

  /** LaunchApp's step beacon:UUID,MAJOR,MINOR. */
  static void advert(String step) {
    // Expects exactly UUID,MAJOR,MINOR with no spaces. Fewer than three parts throws.
    String[] p = step.split(",");
    advert(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
  }
}
