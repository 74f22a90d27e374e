/*
 * Stand-in for the terminal's card board on the serial link, which can't be had here. The library
 * writes its request frames to this OutputStream; for each whole frame the board works out the
 * reply from the request and its own state (card in or out, ATR, magstripe open or closed, tamper
 * flags, 4 KiB key memory) and hands the reply bytes into the Const_Uart_Attib, as the serial read
 * thread does. A command it doesn't know gets no reply.
 */
package board;

import com.quck.const_attib.Const_Uart_Attib;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardBoard extends OutputStream {
    static final int KEY_MEMORY_SIZE = 4 * 1024;
    final Const_Uart_Attib uart;
    final ByteArrayOutputStream request = new ByteArrayOutputStream();
    final byte[] keyMemory = new byte[KEY_MEMORY_SIZE];
    final SecureRandom random = new SecureRandom();
    byte[] atr;
    boolean msrOpen;
    int msrCount;
    int tamperFlags;

    public CardBoard(Const_Uart_Attib uart) {
        this.uart = uart;
    }

    public synchronized void insertCard(byte... atr) {
        this.atr = atr;
    }

    public synchronized void removeCard() {
        atr = null;
    }

    /** A swipe is sent as a 0x52 frame under the count of the MSR open request, while it is open. */
    public synchronized void swipe(byte... tracks) {
        if (msrOpen) {
            reply(msrCount, 0x52, tracks);
        }
    }

    public synchronized void setTamperFlags(int flags) {
        tamperFlags = flags;
    }

    @Override
    public synchronized void write(int b) {
        if (request.size() == 0 && (b & 0xff) != 0x68) {
            return;
        }
        request.write(b);
        byte[] frame = request.toByteArray();
        if (frame.length < 8 || frame.length < dataLength(frame) + 10) {
            return;
        }
        request.reset();
        answer(frame[3] & 0xff, frame[7] & 0xff, Arrays.copyOfRange(frame, 8, 8 + dataLength(frame)));
    }

    static int dataLength(byte[] frame) {
        return (frame[4] & 0xff) | (frame[5] & 0xff) << 8;
    }

    void answer(int count, int command, byte[] data) {
        switch (command) {
            case 0x52:
                msrOpen = true;
                msrCount = count;
                reply(count, command, data[0]);
                break;
            case 0x53:
                msrOpen = false;
                reply(count, command, (byte) 0);
                break;
            case 0x54:
                reply(count, command, (byte) (atr != null ? 0x33 : 0));
                break;
            case 0x51:
                reply(count, command, atr == null ? new byte[]{(byte) 0xE1} : concat(new byte[]{2}, atr));
                break;
            case 0x55:
                reply(count, command, apdu(data));
                break;
            case 0x56:
            case 0x57: {
                int addr = (data[0] & 0xff) | (data[1] & 0xff) << 8;
                int len = (data[2] & 0xff) | (command == 0x56 ? (data[3] & 0xff) << 8 : 0);
                if (addr + len > KEY_MEMORY_SIZE) {
                    reply(count, command, new byte[3]);
                } else if (command == 0x56) {
                    reply(count, command, Arrays.copyOfRange(keyMemory, addr, addr + len));
                } else {
                    System.arraycopy(data, 4, keyMemory, addr, len);
                    reply(count, command, (byte) 1);
                }
                break;
            }
            case 0x58:
                reply(count, command, "CardBoard stand-in V1.0".getBytes());
                break;
            case 0x59:
            case 0x60:
                reply(count, command, des3(command == 0x60, data));
                break;
            case 0x5A:
                reply(count, command, (byte) tamperFlags);
                break;
            case 0x5B:
                tamperFlags = 0;
                reply(count, command, (byte) 0);
                break;
            default:
                break;
        }
    }

    /** GET CHALLENGE (INS 84) gives Le random bytes and 90 00; any other instruction 6D 00. */
    byte[] apdu(byte[] apdu) {
        if ((apdu[1] & 0xff) != 0x84) {
            return new byte[]{0x6D, 0x00};
        }
        byte[] challenge = new byte[apdu[4] & 0xff];
        random.nextBytes(challenge);
        return concat(challenge, new byte[]{(byte) 0x90, 0x00});
    }

    /** Data: mode (0 encrypt, 1 decrypt), n, key index, n bytes, then the IV for CBC. */
    byte[] des3(boolean cbc, byte[] data) {
        int n = data[1] & 0xff;
        int keyAddr = (data[2] & 0xff) * 32;
        try {
            Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(keyMemory, keyAddr, 24, "DESede");
            int mode = data[0] == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (cbc) {
                cipher.init(mode, key, new IvParameterSpec(data, 3 + n, 8));
            } else {
                cipher.init(mode, key);
            }
            return cipher.doFinal(data, 3, n);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /** Hands one frame from the board into the link, as the serial read thread would. */
    public void reply(int count, int command, byte... data) {
        byte[] head = {0x68, 0x68, 0x68, (byte) count, (byte) data.length, (byte) (data.length >> 8), 0x68, (byte) command};
        byte[] frame = concat(concat(head, data), new byte[]{(byte) 0xb5, 0x16});
        uart.Put_Rec_Data(frame, frame.length);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
