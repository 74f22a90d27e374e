/*
 * Drives CardServer under Robolectric against the same CardBoard set-up, checking both the
 * requests it sends and how it reads the replies. Beside server sits unsent, which shares the
 * buffer but has a link whose every write fails the test, for calls that must be refused before
 * sending; timeouts swaps in a stream that never answers. A new instance per test gives each test
 * an empty buffer and a fresh board.
 */
package github.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import board.CardBoard;

import com.quck.const_attib.BoardCmd;
import com.quck.const_attib.Const_Uart_Attib;
import com.symefen.scanview.view.CodePreview;

import java.io.OutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CardServerTest {
    static final byte[] ATR = {0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x11};
    static final byte[] KEY = "0123456789abcdefFEDCBA98".getBytes();
    final Const_Uart_Attib uart = new Const_Uart_Attib();
    final CardBoard board = new CardBoard(uart);
    final CardServer server = new CardServer(uart, board);
    /** A link on which any write fails the test. */
    final CardServer unsent = new CardServer(uart, new OutputStream() {
        @Override
        public void write(int b) {
            throw new AssertionError("sent " + b);
        }
    });

    @Test
    public void controlInitSendsCloseMsrWithoutWaiting() {
        assertEquals("test", server.CardControlInit(null, 0));
        // The board answers under the count it receives, so this reply proves the request used
        // BoardCmd.CloseMsr's count byte.
        assertTrue(uart.Search_Protocol_Frame(BoardCmd.CloseMsr[3], 0x53) > 0);
    }

    @Test
    public void controlTestLogsTheBoardReplyAsCharacters() {
        server.CardControltest();
        // The board's 0x58 reply text must appear, byte for byte as characters, after the
        // CardControltest prefix in a log under "cardserver".
        assertTrue(ShadowLog.getLogsForTag("cardserver").stream()
                .anyMatch(log -> log.msg.equals("CardControltest = CardBoard stand-in V1.0")));
    }

    @Test
    public void cardDetectionAndReset() throws Exception {
        board.reply(16, 0x54); // replies with empty data fields
        board.reply(17, 0x51);
        // Both planted frames have empty data fields; the checks before insertCard expect them, or
        // the board's own no-card answers, to read as no card.
        assertFalse(server.CardChaneSwitch(true));
        assertEquals(0, server.CardReset().length);
        assertFalse(server.CardChaneSwitch(true));
        assertFalse(server.CardIsInsert());
        assertEquals(0, server.CardReset().length);
        board.insertCard(ATR);
        assertTrue(server.CardChaneSwitch(true));
        assertTrue(server.WaitCardInsert());
        // The leading 2 the board sends before the ATR must not be part of the result.
        assertArrayEquals(server.byteArray2intArray(ATR), server.CardReset());
    }

    @Test
    public void apduExchanges() {
        board.insertCard(ATR);
        int[] challenge = server.CardApduExchange2(new int[]{0x00, 0x84, 0x00, 0x00, 0x08});
        // Le 8 gives eight random bytes plus 90 00, ten ints in all.
        assertEquals(10, challenge.length);
        assertArrayEquals(new int[]{0x90, 0x00}, new int[]{challenge[8], challenge[9]});
        assertArrayEquals(new int[]{0x6D, 0x00}, server.CardApduExchangeSub(new int[]{0x00, 0xB2, 0x01, 0x0C, 0x00}));
        // Le 4 gives four bytes plus the status word, so a raw exchange of a packed 0x55 frame
        // returns six.
        assertEquals(6, server.send_apdu_and_rec_apdu(server.Package_Send_Data(new int[]{0x00, 0x84, 0x00, 0x00, 0x04}, 0x55)).length);
    }

    @Test
    public void magstripeOpenSwipeAndClose() {
        board.reply(16, 0x52); // an empty reply, then the count passes 255
        assertFalse(server.MSR_Open());
        for (int i = 0; i < 240; i++) {
            server.SecureGetStatus();
        }
        assertTrue(server.MSR_Open());
        // Right after opening, with no swipe yet, the check returns empty.
        assertEquals(0, server.MSR_CheckIsSwaped().length);
        board.swipe(";622588=2512?".getBytes());
        assertEquals(";622588=2512?", new String(server.intArray2byteArray(server.MSR_CheckIsSwaped())));
        assertEquals(";622588=2512?", new String(server.intArray2byteArray(server.MSR_Wait_Swape())));
        assertTrue(server.MSR_Close());
        board.swipe(";1=1?".getBytes());
        assertEquals(0, server.MSR_CheckIsSwaped().length);
    }

    @Test
    public void tamperStatusAndReset() {
        board.setTamperFlags(0x05);
        assertArrayEquals(new int[]{0x05}, server.SecureGetStatus());
        assertArrayEquals(new int[]{0x00}, server.SecureResetStatus());
        assertArrayEquals(new int[]{0x00}, server.SecureGetStatus());
    }

    @Test
    public void keyDownloadAndUpload() {
        int[] key = server.byteArray2intArray(KEY);
        assertTrue(server.key_download(3, key, key.length));
        assertArrayEquals(key, server.key_upload(3, null, key.length));
        // key_upload_sub takes an index one above key_upload's: 4 reads what was stored under 3.
        assertArrayEquals(key, server.key_upload_sub(4, null, key.length));
    }

    @Test
    public void keyDownloadRefusesBadIndexOrLengthWithoutSending() {
        int[] key = new int[33];
        assertFalse(unsent.key_download(0, key, 24));
        assertFalse(unsent.key_download(129, key, 24));
        assertFalse(unsent.key_download(1, key, 33));
    }

    @Test
    public void des3ByTheBoardWithTheStoredKey() throws Exception {
        // Index 2 puts the key at offset 64 of the board's key memory; the results are checked
        // against the JCE using the same 24 bytes as a DESede key.
        server.key_download(2, server.byteArray2intArray(KEY), KEY.length);
        byte[] plain = "PINBLOCK".getBytes();
        byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
        // Mode argument 1 selects ECB with no IV and 0 selects CBC, as the comparisons below show.
        byte[] ecb = server.key_encrypt_des3(2, 1, null, plain);
        byte[] cbc = server.key_encrypt_des3(2, 0, iv, plain);
        assertArrayEquals(des3("DESede/ECB/NoPadding", null, plain), ecb);
        assertArrayEquals(des3("DESede/CBC/NoPadding", iv, plain), cbc);
        assertArrayEquals(plain, server.key_decrypt_des3(2, 1, null, ecb));
        assertArrayEquals(plain, server.key_decrypt_des3(2, 0, iv, cbc));
    }

    /**
     * Encrypts with KEY as a DESede key; NoPadding needs whole 8-byte blocks, and "PINBLOCK" is
     * exactly one.
     */
    static byte[] des3(String transformation, byte[] iv, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec key = new SecretKeySpec(KEY, "DESede");
        if (iv == null) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        }
        return cipher.doFinal(plain);
    }

    @Test
    public void des3CbcWithoutAnEightByteIvIsEmptyWithoutSending() {
        byte[] data = new byte[8];
        // CBC needs an IV of exactly 8 bytes: none, 7 or 9 bytes gives an empty array before any
        // write.
        assertEquals(0, unsent.key_encrypt_des3(1, 0, null, data).length);
        assertEquals(0, unsent.key_encrypt_des3(1, 0, new byte[7], data).length);
        assertEquals(0, unsent.key_decrypt_des3(1, 0, null, data).length);
        assertEquals(0, unsent.key_decrypt_des3(1, 0, new byte[9], data).length);
    }

    @Test
    public void timeouts() throws Exception {
        CardServer silent = new CardServer(uart, OutputStream.nullOutputStream());
        // The null stream never answers, so SecureResetStatus must time out with three zeros;
        // ClockAdvance moves the frozen clock so that wait can end.
        assertArrayEquals(new int[]{0, 0, 0}, ClockAdvance.run(silent::SecureResetStatus));
        // No card is inserted, so the wait is expected to run out and give false.
        assertFalse(ClockAdvance.run(server::WaitCardInsert));
        assertTrue(server.MSR_Open());
        assertEquals(0, ClockAdvance.run(server::MSR_Wait_Swape).length);
    }

    @Test
    public void serialNumberOrFallback() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        // A serial of "unknown" gives the fixed fallback; any other value is returned unchanged.
        assertEquals("hdx5567891234560", server.SecureGet_SN());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "PT0042");
        assertEquals("PT0042", server.SecureGet_SN());
    }

    @Test
    public void framePackingAndConversions() {
        int[] frame = server.Package_Send_Data(new int[300], 0x60);
        assertEquals(310, frame.length);
        // 300 data entries are written as 0x2C, 0x01, low byte first, under count 0, and the frame
        // is 310 long with 0xb5 0x16 last.
        assertArrayEquals(new int[]{0x68, 0x68, 0x68, 0, 0x2C, 0x01, 0x68, 0x60}, Arrays.copyOf(frame, 8));
        assertArrayEquals(new int[]{0xb5, 0x16}, Arrays.copyOfRange(frame, 308, 310));
        assertArrayEquals(new int[]{0xFF, 0x80, 0x7F}, server.byteArray2intArray((byte) -1, (byte) 0x80, (byte) 0x7F));
        assertArrayEquals(new byte[]{-1, 0x10}, server.intArray2byteArray(0x1FF, 0x10));
    }

    @Test
    public void nativeKernelCallsBackEmvGetPara() {
        CodePreview preview = new CodePreview(RuntimeEnvironment.getApplication(), null);
        EMVCodeScan scan = new EMVCodeScan();
        scan.setCodePreview(preview);
        // The eight bytes hold 190 and 120 as little-endian ints; the call is expected to answer
        // 0x21 and to call back through the EMVCodeScan bound to preview, which logs both values.
        assertEquals(0x21, server.EMV_Export_Init(scan, new byte[]{(byte) 190, 0, 0, 0, 120, 0, 0, 0}));
        assertTrue(ShadowLog.getLogsForTag(EMVCodeScan.TAG).stream().anyMatch(log -> log.msg.endsWith("int:190 ,120")));
        server.intFromJNI();
        // intFromJNI only has to run; the two string calls must return non-null.
        assertNotNull(server.stringFromJNI());
        assertNotNull(server.checkoutFromJNI());
    }
}
