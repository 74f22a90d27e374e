/*
 * Runs CodePreview under Robolectric against a CardBoard wired to one Const_Uart_Attib: requests
 * go out through the OutputStream given to initUart, and the board's replies land in the shared
 * buffer. JUnit builds a new instance per test, so each test starts with an empty buffer and a
 * board with no card, magstripe closed and tamper flags 0. Streams that throw or discard replace
 * the board where a test must prove nothing is sent or that a wait times out.
 */
package com.symefen.scanview.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Build;

import board.CardBoard;

import com.quck.const_attib.BoardCmd;
import com.quck.const_attib.Const_Uart_Attib;

import github.com.ClockAdvance;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The camera preview, the kernel's round trip, and CodePreview's own copy of the card commands. */
@RunWith(RobolectricTestRunner.class)
public class CodePreviewTest {
    static final byte[] ATR = {0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x11};
    final Const_Uart_Attib uart = new Const_Uart_Attib();
    final CardBoard board = new CardBoard(uart);
    final CodePreview preview = newPreview(board);

    CodePreview newPreview(OutputStream link) {
        CodePreview codePreview = new CodePreview(RuntimeEnvironment.getApplication(), null);
        codePreview.initUart(uart, link);
        return codePreview;
    }

    @Test
    public void startScanningShowsTheCameraPreview() {
        // A size set before the camera opens is only stored, then applied by startScanning.
        preview.setPreviewSize(320, 240);
        preview.startScanning();
        assertTrue(shadowOf(preview.mCamera).isPreviewing());
        assertSame(preview.getHolder(), shadowOf(preview.mCamera).getPreviewDisplay());
        assertEquals(320, preview.mCamera.getParameters().getPreviewSize().width);
    }

    @Test
    public void initParaGoesThroughTheKernelToThePreviewSize() {
        preview.startScanning();
        preview.setPreviewSize(320, 240);
        // After 320x240 is set on the open camera, initPara(190, 120) is expected to leave
        // 640x480, a size taken from neither its arguments nor the earlier call.
        assertTrue(preview.initPara(190, 120));
        Camera.Size size = preview.mCamera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        // intToByteArray puts the high byte first, so 0x01020304 gives 1, 2, 3, 4, and addBytes
        // appends the second array.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 9}, preview.addBytes(preview.intToByteArray(0x01020304), new byte[]{9}));
    }

    @Test
    public void controlInitSendsCloseMsr() {
        assertEquals("test", preview.CardControlInit(null, 0));
        // Byte 3 of a frame is the count, and the board answers 0x53 under the count it received,
        // so this finds the reply only if the request carried BoardCmd.CloseMsr's count byte.
        assertTrue(uart.Search_Protocol_Frame(BoardCmd.CloseMsr[3], 0x53) > 0);
    }

    @Test
    public void cardDetectionResetAndApdu() {
        board.reply(16, 0x54); // replies with empty data fields
        board.reply(17, 0x51);
        // With no card the board answers 0x54 with 0 and 0x51 with E1 alone, so the expected false
        // and empty ATR hold whichever reply is read.
        assertFalse(preview.CardChaneSwitch(true));
        assertEquals(0, preview.CardReset().length);
        assertFalse(preview.CardIsInsert());
        assertEquals(0, preview.CardReset().length);
        board.insertCard(ATR);
        assertTrue(preview.CardChaneSwitch(true));
        assertTrue(preview.WaitCardInsert());
        // The board sends 2 before the ATR; CardReset is expected to return the ATR alone, as
        // ints.
        assertArrayEquals(preview.byteArray2intArray(ATR), preview.CardReset());
        int[] challenge = preview.CardApduExchange2(new int[]{0x00, 0x84, 0x00, 0x00, 0x08});
        // Le is 8, so eight random bytes come first and the status word 90 00 sits at 8 and 9.
        assertArrayEquals(new int[]{0x90, 0x00}, Arrays.copyOfRange(challenge, 8, 10));
        assertArrayEquals(new int[]{0x6D, 0x00}, preview.CardApduExchangeSub(new int[]{0x00, 0xB2, 0x01, 0x0C, 0x00}));
        assertEquals(10, preview.send_apdu_and_rec_apdu(preview.Package_Send_Data(new int[]{0x00, 0x84, 0x00, 0x00, 0x08}, 0x55)).length);
    }

    @Test
    public void magstripeAndTamper() {
        board.reply(16, 0x52); // an empty reply, then the count passes 255
        assertFalse(preview.MSR_Open());
        for (int i = 0; i < 240; i++) {
            preview.SecureGetStatus();
        }
        // The board answers an open by echoing the request's first data byte; that reply is
        // expected to count as success.
        assertTrue(preview.MSR_Open());
        board.swipe(";622588=2512?".getBytes());
        assertEquals(";622588=2512?", new String(preview.intArray2byteArray(preview.MSR_CheckIsSwaped())));
        assertEquals(";622588=2512?", new String(preview.intArray2byteArray(preview.MSR_Wait_Swape())));
        assertTrue(preview.MSR_Close());
        board.swipe(";1=1?".getBytes());
        assertEquals(0, preview.MSR_CheckIsSwaped().length);
        board.setTamperFlags(0x05);
        assertArrayEquals(new int[]{0x05}, preview.SecureGetStatus());
        assertArrayEquals(new int[]{0x00}, preview.SecureResetStatus());
        assertArrayEquals(new int[]{0x00}, preview.SecureGetStatus());
    }

    @Test
    public void keysAndDes3() {
        int[] key = preview.byteArray2intArray("0123456789abcdefFEDCBA98".getBytes());
        assertTrue(preview.key_download(3, key, key.length));
        assertArrayEquals(key, preview.key_upload(3, null, key.length));
        // key_upload_sub(4, ...) must read back what was stored under 3, so its index runs one
        // above key_upload's.
        assertArrayEquals(key, preview.key_upload_sub(4, null, key.length));
        byte[] plain = "PINBLOCK".getBytes();
        byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] ecb = preview.key_encrypt_des3(3, 1, null, plain);
        byte[] cbc = preview.key_encrypt_des3(3, 0, iv, plain);
        // The second argument 1 gives ECB, which takes no IV; 0 gives CBC with the IV.
        assertEquals(8, ecb.length);
        assertFalse(Arrays.equals(ecb, cbc));
        assertArrayEquals(plain, preview.key_decrypt_des3(3, 1, null, ecb));
        assertArrayEquals(plain, preview.key_decrypt_des3(3, 0, iv, cbc));
    }

    @Test
    public void refusedWithoutSending() {
        CodePreview unsent = newPreview(new OutputStream() {
            @Override
            public void write(int b) {
                throw new AssertionError("sent " + b);
            }
        });
        int[] key = new int[33];
        // Index 0, index 129 and length 33 must each be refused before anything is written, or the
        // stream fails the test.
        assertFalse(unsent.key_download(0, key, 24));
        assertFalse(unsent.key_download(129, key, 24));
        assertFalse(unsent.key_download(1, key, 33));
        // CBC with no IV, or with a 7-byte one, must give an empty array without sending.
        assertEquals(0, unsent.key_encrypt_des3(1, 0, null, new byte[8]).length);
        assertEquals(0, unsent.key_decrypt_des3(1, 0, new byte[7], new byte[8]).length);
    }

    @Test
    public void timeouts() throws Exception {
        CodePreview silent = newPreview(OutputStream.nullOutputStream());
        // Nothing ever replies on a null stream, so SecureResetStatus is expected to time out with
        // three zeros; ClockAdvance moves the frozen clock so that wait can end.
        assertArrayEquals(new int[]{0, 0, 0}, ClockAdvance.run(silent::SecureResetStatus));
        assertFalse(ClockAdvance.run(preview::WaitCardInsert));
        assertTrue(preview.MSR_Open());
        assertEquals(0, ClockAdvance.run(preview::MSR_Wait_Swape).length);
    }

    @Test
    public void serialNumberFramePackingAndConversions() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        // An empty Build.SERIAL gives the fixed fallback string, while a set one is returned
        // unchanged.
        assertEquals("hdx5567891234560", preview.SecureGet_SN());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "PT0042");
        assertEquals("PT0042", preview.SecureGet_SN());
        int[] frame = preview.Package_Send_Data(new int[300], 0x59);
        assertEquals(310, frame.length);
        // 300 is written low byte first, 0x2C then 0x01, and the count byte of a packed frame is
        // 0.
        assertArrayEquals(new int[]{0x68, 0x68, 0x68, 0, 0x2C, 0x01, 0x68, 0x59}, Arrays.copyOf(frame, 8));
        assertArrayEquals(new int[]{0xb5, 0x16}, Arrays.copyOfRange(frame, 308, 310));
        // byteArray2intArray masks to 0..255, and intArray2byteArray keeps the low 8 bits, so
        // 0x1FF becomes -1.
        assertArrayEquals(new int[]{0xFF, 0x80}, preview.byteArray2intArray((byte) -1, (byte) 0x80));
        assertArrayEquals(new byte[]{-1, 0x10}, preview.intArray2byteArray(0x1FF, 0x10));
    }
}
