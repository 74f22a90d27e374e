/*
 * Plays one session from start to finish: CardServer and CodePreview are both bound to the same
 * Const_Uart_Attib and CardBoard, so the card inserted through the board serves both, and removing
 * it at the end shows in the preview. Results are printed, and ShadowLog.stream sends
 * Robolectric's log output to standard out as well, so the library's own log lines appear among
 * them.
 */
package com.symefen.scanview.view;

import android.hardware.Camera;

import board.CardBoard;

import com.quck.const_attib.Const_Uart_Attib;

import github.com.CardServer;
import github.com.EMVCodeScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: CardServer and CodePreview on one serial link to the card board stand-in.
 * Run it with: mvn -B -ntp test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Const_Uart_Attib uart = new Const_Uart_Attib();
        CardBoard board = new CardBoard(uart);
        CardServer server = new CardServer(uart, board);
        CodePreview preview = new CodePreview(RuntimeEnvironment.getApplication(), null);
        preview.initUart(uart, board);

        // Logs the board's version text under the server's log tag.
        server.CardControltest();
        board.insertCard(new byte[]{0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x11, 0x01, 0x01, 0x03});
        System.out.println("CardIsInsert: " + server.CardIsInsert());
        System.out.println("CardReset ATR: " + hex(server, server.CardReset()));
        // The printed reply is eight random bytes followed by 9000, so it differs on each run.
        System.out.println("GET CHALLENGE: " + hex(server, server.CardApduExchange2(new int[]{0x00, 0x84, 0x00, 0x00, 0x08})));

        System.out.println("MSR_Open: " + server.MSR_Open());
        board.swipe(";6225880012345678=2512101?".getBytes());
        // The swipe is only sent because the magstripe was opened above; the track bytes are
        // printed as text.
        System.out.println("MSR_Wait_Swape: " + new String(server.intArray2byteArray(server.MSR_Wait_Swape())));
        System.out.println("MSR_Close: " + server.MSR_Close());

        int[] key = server.byteArray2intArray("0123456789abcdefFEDCBA98".getBytes());
        System.out.println("key_download: " + server.key_download(1, key, key.length));
        byte[] iv = new byte[8];
        // Mode 0 is CBC, so an 8-byte IV must be passed; "PINBLOCK" fills exactly one block.
        byte[] cipher = server.key_encrypt_des3(1, 0, iv, "PINBLOCK".getBytes());
        System.out.println("key_encrypt_des3: " + EMVCodeScan.bytesToHexString(cipher));
        System.out.println("key_decrypt_des3: " + new String(server.key_decrypt_des3(1, 0, iv, cipher)));

        board.setTamperFlags(0x04);
        System.out.println("SecureGetStatus: " + hex(server, server.SecureGetStatus()));
        // Left-to-right evaluation of the concatenation runs the reset before the second status
        // read.
        System.out.println("SecureResetStatus: " + hex(server, server.SecureResetStatus())
                + ", then SecureGetStatus: " + hex(server, server.SecureGetStatus()));
        System.out.println("SecureGet_SN: " + server.SecureGet_SN());
        System.out.println("stringFromJNI: " + server.stringFromJNI());

        System.out.println("initPara: " + preview.initPara(320, 240));
        preview.startScanning();
        Camera.Size size = preview.mCamera.getParameters().getPreviewSize();
        System.out.println("preview size: " + size.width + "x" + size.height);
        board.removeCard();
        // removeCard clears the board's ATR, so the board now answers the preview as it does with
        // no card.
        System.out.println("CodePreview CardIsInsert after removal: " + preview.CardIsInsert());
    }

    static String hex(CardServer server, int[] data) {
        // bytesToHexString returns null for no bytes, so a reply that converts to no bytes prints
        // as "null".
        return EMVCodeScan.bytesToHexString(server.intArray2byteArray(data));
    }
}
