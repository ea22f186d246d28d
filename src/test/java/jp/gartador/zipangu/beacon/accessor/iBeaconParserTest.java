package jp.gartador.zipangu.beacon.accessor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.gartador.zipangu.AppTestRunner;
import jp.gartador.zipangu.beacon.data.iBeaconData;

/** iBeaconParser on raw BLE scan records, as iBeaconService hands them over. */
@RunWith(AppTestRunner.class)
public class iBeaconParserTest {

    /** A 62-byte scan record: flags AD, then one manufacturer AD with the given payload, then zero padding. */
    private static byte[] record(int... manufacturer) {
        byte[] b = new byte[62];
        // The flags AD is length 2, type 0x01, value 0x06; the next length counts the 0xFF type
        // byte too, so a 25-byte payload gives 26.
        int[] head = {0x02, 0x01, 0x06, manufacturer.length + 1, 0xFF};
        for (int i = 0; i < head.length; i++) b[i] = (byte) head[i];
        for (int i = 0; i < manufacturer.length; i++) b[head.length + i] = (byte) manufacturer[i];
        return b;
    }

    @Test
    public void readsUuidMajorMinorAndMeasuredPower() {
        // The payload is company 0x4C 0x00, type 0x02, length 0x15 (21), a 16-byte UUID, major
        // 0x0001 (1), minor 0x0102 (258) and power 0xC5, which read as a signed byte is -59.
        iBeaconData d = new iBeaconParser().Parse(record(0x4C, 0x00, 0x02, 0x15,
                0xE2, 0xC5, 0x6D, 0xB5, 0xDF, 0xFB, 0x48, 0xD2, 0xB0, 0x60, 0xD0, 0xF5, 0xA7, 0x10, 0x96, 0xE0,
                0x00, 0x01, 0x01, 0x02, 0xC5));
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", d.getUuid());
        assertEquals("1", d.getMajor());
        assertEquals("258", d.getMinor());
        assertEquals(-59, d.getRssi());
    }

    @Test
    public void otherAdvertGivesEmptyData() {
        // Apple manufacturer data of another type (0x10), same length as an iBeacon payload.
        int[] other = new int[25];
        // Type 0x10 in place of 0x02 must make the parser return empty fields and a power of 0.
        other[0] = 0x4C; other[2] = 0x10; other[3] = 0x05;
        iBeaconData d = new iBeaconParser().Parse(record(other));
        assertEquals("", d.getUuid());
        assertEquals("", d.getMajor());
        assertEquals("", d.getMinor());
        assertEquals(0, d.getRssi());
    }
}
