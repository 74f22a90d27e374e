/*
 * Plain JUnit, without Robolectric, over EMVCodeScan's static byte helpers, its LRC and the values
 * its callbacks return.
 */
package github.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EMVCodeScanTest {
    final EMVCodeScan scan = new EMVCodeScan();

    @Test
    public void byteHelpers() {
        // bytesToInt reads four bytes from the offset, low byte first: 1, 2, 0, 0 give 0x0201, and
        // four 0xFF bytes give -1.
        assertEquals(0x0201, EMVCodeScan.bytesToInt(new byte[]{9, 1, 2, 0, 0}, 1));
        assertEquals(-1, EMVCodeScan.bytesToInt(new byte[]{-1, -1, -1, -1}, 0));
        assertNull(EMVCodeScan.bytesToHexString(null));
        // Null and empty input both give null rather than an empty string.
        assertNull(EMVCodeScan.bytesToHexString(new byte[0]));
        assertEquals("0a00ff", EMVCodeScan.bytesToHexString(new byte[]{0x0a, 0x00, -1}));
        assertEquals(0x07, scan.CalcLRC(new byte[]{0x40, 0x01, 0x02, 0x04}, 3));
    }

    @Test
    public void callbacksAnswerTheirStatusBytes() {
        byte[] pinLen = {0};
        assertEquals(0x02, scan.EMV_CallBack_OnlineProc(new byte[4], new int[1]));
        assertEquals(1, scan.EMV_CallBack_OfflinePIN(new byte[4], 100L));
        assertEquals(1, scan.EMV_CallBack_OnlinePIN(new byte[8], pinLen, 100));
        // The online PIN callback leaves the length byte at 0.
        assertEquals(0, pinLen[0]);
        assertEquals(0, scan.EMV_CallBack_CardHolderConfirmApp(new AppInfo[]{new AppInfo()}, new int[1]));
    }
}
