/*
 * Drives a serial-attached card and stripe-reader board from a camera preview view, and passes
 * start-up parameters to CardServer along with an EMVCodeScan. Board requests are mostly framed as
 * a header, a payload and a 0xb5 0x16 trailer. The header holds a counter, a length and a command
 * byte. Requests go out on mOutputStream, and replies are found by polling mConst_Uart_Attib for a
 * frame with the same counter and command byte. Frame_Count is shared by every waited send, and
 * initUart must run before any board call.
 */
package com.symefen.scanview.view;

import android.content.Context;
import android.os.Build;
import android.text.format.Time;
import android.util.AttributeSet;

import com.quck.const_attib.BoardCmd;
import com.quck.const_attib.Const_Uart_Attib;

import github.com.CardServer;
import github.com.EMVCodeScan;

import java.io.IOException;
import java.io.OutputStream;

import test.com.debug;

public class CodePreview extends Preview {
    public String TAG = "CodePreview";
    public String TAG2 = "hdxyh";


    /**
     * Receives the packed parameters in initPara; isPrivate also calls into it before each export.
     */
    CardServer mCS = new CardServer();


    public CodePreview(Context c, AttributeSet attributeSet) {
        super(c, attributeSet);
        // Field initializers run before the constructor body, so emvCodeScan, though declared
        // below, is already built here when it is pointed back at this view.
        emvCodeScan.setCodePreview(this);

    }

    EMVCodeScan emvCodeScan = new EMVCodeScan();


    /**
     * Packs both ints big-endian into 8 bytes, first then second, for EMV_Export_Init. This always
     * returns true because isPrivate never returns false.
     */
    public boolean initPara(int paramInt1, int paramInt2) {


        boolean isHas = true;
        byte arg[] = intToByteArray(paramInt1);
        byte arg1[] = intToByteArray(paramInt2);
        // Example: initPara(1, 2) yields 00 00 00 01 00 00 00 02.
        arg = addBytes(arg, arg1);
        debug.d(" quck .initPara();  paramInt1:" + paramInt1 + ";  paramInt2:" + paramInt2);

        if (isPrivate()) {
            mCS.EMV_Export_Init(emvCodeScan, arg);
        } else {
            isHas = false;
        }


        return isHas;

    }

    private boolean isPrivate() {
        // The returned value is not used; the call is made before every export.
        mCS.stringFromJNI();
        return true;
    }

    /**
     * Example: 0x01020304 becomes {1, 2, 3, 4}, and -1 becomes four 0xff bytes.
     */
    public byte[] intToByteArray(int n) {
        byte[] array = new byte[4];
        array[0] = (byte) ((n >> 24) & 0xff);
        array[1] = (byte) ((n >> 16) & 0xff);
        array[2] = (byte) ((n >> 8) & 0xff);
        array[3] = (byte) (n & 0xff);
        return array;
    }

    /**
     * Returns a new array holding data1 then data2; neither input array is changed.
     */
    public byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }


    /**
     * {@inheritDoc}.
     */
    @Override
    public void startScanning() {
        super.startScanning();
        debug.d(" quck .startScanning();");
    }


    /**
     * mConst_Uart_Attib and mOutputStream must be handed in through initUart before any command is
     * sent, since every send and search uses them.
     */
    Const_Uart_Attib mConst_Uart_Attib;
    /**
     * Both timers read only this object's seconds-of-minute field after each setToNow.
     */
    Time time = new Time();
    int TimeSecond;
    int TimeSecond2;
    /**
     * Next frame counter; only its low 8 bits go into frames, so after 255 the wire value is 0
     * while the int keeps growing.
     */
    int Frame_Count = 16;
    /**
     * The counter MSR_CheckIsSwaped matches against; MSR_Open sets it to the counter of the open
     * request.
     */
    int Msr_Count = Frame_Count;


    OutputStream mOutputStream;

    /*
     * 功能： 设置串口接收缓冲区和输出流, 与CardServer的构造相同
     */
    public void initUart(Const_Uart_Attib constUartAttib, OutputStream out_stream) {
        this.mOutputStream = out_stream;
        mConst_Uart_Attib = constUartAttib;
    }

    /**
     * Time-out in seconds for waited sends; MSR_RecCmdData waits three times this.
     */
    private final int TIME1_OVER_SECOND = 5;//软件定时5s

    private final int TIME2_OVER_SECOND = 2;

    public String CardControlInit(int[] data, int Len) {
        // Written with no counter stamp and no wait, so index 3 carries whatever value MSR_Close's
        // waited send last wrote into the shared CloseMsr array.
        sendCmdOnly(BoardCmd.CloseMsr);

        // The returned string is fixed, and neither argument is read.
        String result = "test";

        debug.d(TAG, "CardControlInit = " + result);
        return result;

    }

    public void CardControltest(int width, int height) {

        if (width == 190) {
            super.setPreviewSize(width, height);
        }
        // Whatever width is passed, this last call sets 640x480, so a 190 width is applied and
        // then replaced.
        super.setPreviewSize(640, 480);

    }


    /* 查询当前卡操作方式 */
    public boolean CardChaneSwitch(boolean isBigCard) {

        int[]
                byResponses =
                (isBigCard) ?
                        sendCmd_RecDataFild_With_Count(BoardCmd.Switch2BigCard) :
                        sendCmd_RecDataFild_With_Count(BoardCmd.Switch2LittleCard);

        // An empty reply counts as mode 0. A time-out returns three zeros, so both give false.
        int cardmode = (byResponses.length > 0) ? byResponses[0] : 0;

        return 0x33 == cardmode;
    }

    /*  安全接口 查询安全状态    */
    public int[] SecureGetStatus() {

        // Uses the variant that also gives up as soon as the receive buffer reports busy.
        return sendCmd_RecDataFild_With_Count_Special(BoardCmd.TampState);
    }

    /**
     * 功能：安全状态复位
     */
    public int[] SecureResetStatus() {

        return sendCmd_RecDataFild_With_Count(BoardCmd.TampReset);

    }

    /*
     * 功能： 刷卡器设备初始化
     */
    public boolean MSR_Open() {

        // Read before the send, which stamps Frame_Count & 0xFF and then increments it. Example:
        // Frame_Count 16 gives Msr_Count 16, the frame carries 16, and Frame_Count becomes 17.
        Msr_Count = Frame_Count & 0xFF;
        int[]
                respData =
                sendCmd_RecDataFild_With_Count(BoardCmd.OpenMsrGetAllMsrData);
        // Success needs the first data value to equal index 8 of the command array, the first
        // payload slot after the 8-value header. A time-out's three zeros fail unless that slot is
        // 0.
        if (respData.length < 1 || respData[0] != BoardCmd.OpenMsrGetAllMsrData[8]) {
            return false;
        } else {
            return true;
        }
    }

    public int[] MSR_Wait_Swape() {
        // Current_Open_Count holds the counter of the last waited send. So this must follow
        // MSR_Open with no other waited send between them to listen for that request's data.
        return MSR_RecCmdData(mConst_Uart_Attib.Current_Open_Count);

    }

    /**
     * 功能：散件 检测刷卡器
     */
    public int[] MSR_CheckIsSwaped() {
        int[] ReceiveData = new int[]{};

        // A single check with no waiting; 82 is the command byte matched, the same value
        // MSR_RecCmdData uses.
        if (mConst_Uart_Attib.Search_Protocol_Frame(Msr_Count, 82) > 0) {

            ReceiveData = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();

            // A matched frame with no data is only logged. The empty array is still returned, as
            // it is when nothing matched.
            if (ReceiveData.length < 1) {
                debug.d(TAG, "msr proc err ");
            }
        }

        return ReceiveData;
    }

    /**
     * 功能：散件 关闭刷卡器
     */
    public boolean MSR_Close() {
        // The reply is ignored, so this returns true even after a time-out.
        sendCmd_RecDataFild_With_Count(BoardCmd.CloseMsr);


        return true;
    }

    public boolean WaitCardInsert() {
        // Uses the second timer because every waited send inside CardIsInsert restarts the first
        // one, which would otherwise reset this 10-second limit.
        Time_Check_Start2();

        while (true) {

            if (CardIsInsert()) {
                return true;                        // found card
            }

            // When the board is silent, each loop also spends over 5 s inside CardIsInsert's
            // waited send, so the total wait can well exceed 10 s.
            sleep(5);

            if (TimeIsOver2(10)) {
                debug.e("quck", "time is over -wait card");
                return false;
            }

        }

    }


    /*
     * 功能： 与面板通信,发送且等待回应  收款帧最长5秒,串口忙时立即返回
     */
    private synchronized int[] sendCmd_RecDataFild_With_Count_Special(int... command) {


        // Returned as three zeros when no frame arrives, the port is busy, or writing fails.
        int[] result = new int[3];
        Time_Check_Start();

        StringBuilder strHEX = new StringBuilder();
        try {
            // Overwrites index 3 of the caller's array in place, so shared BoardCmd arrays keep
            // the last counter sent.
            command[3] = Frame_Count & 0xFF;
            // Mirrors the counter for the reply search below and for MSR_Wait_Swape, which listens
            // on it later.
            mConst_Uart_Attib.Current_Open_Count = Frame_Count & 0xFF;
            Frame_Count = Frame_Count + 1;

            for (int i = 0; i < command.length; i++) {
                mOutputStream.write(command[i]);
                strHEX.append(" " + Integer.toHexString(command[i]));
            }
            debug.i(TAG, "tamp send = " + strHEX.toString());


            while (true) {
                // 从板子返回数据
                if (mConst_Uart_Attib.Search_Protocol_Frame(mConst_Uart_Attib.Current_Open_Count & 0xFF, command[7]) > 0) {
                    result = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                    debug.i(TAG, "tamp  get frame ");
                    // Clearing after a hit drops any remaining received bytes before the next
                    // request.
                    mConst_Uart_Attib.Clear_Buffer();
                    break;
                } else {
                    // Unlike the plain variant, a busy receive buffer ends the wait at once with
                    // the default result.
                    if (TimeIsOver(TIME1_OVER_SECOND) || mConst_Uart_Attib.isBusy()) //判断是否超过5秒或串口忙
                    {
                        break;
                    }
                    sleep(50);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }

    /*
     * 功能： 与面板通信,发送且等待回应  收款帧最长5秒
     */
    private synchronized int[] sendCmd_RecDataFild_With_Count(int... command) {


        // Three zeros is the time-out result; key_download treats exactly that shape, with a
        // leading 0, as failure.
        int[] result = new int[3];
        Time_Check_Start();

        StringBuilder strHEX = new StringBuilder();
        try {
            // Same counter stamping as the special variant: Frame_Count 16 puts 0x10 in command[3]
            // and leaves Frame_Count at 17.
            command[3] = Frame_Count & 0xFF;
            mConst_Uart_Attib.Current_Open_Count = Frame_Count & 0xFF;
            Frame_Count = Frame_Count + 1;

            for (int i = 0; i < command.length; i++) {
                mOutputStream.write(command[i]);
                strHEX.append(" " + Integer.toHexString(command[i]));
            }
            debug.e(TAG, "command send = " + strHEX.toString());


            while (true) {
                // 从板子返回数据
                if (mConst_Uart_Attib.Search_Protocol_Frame(mConst_Uart_Attib.Current_Open_Count & 0xFF, command[7]) > 0) {
                    result = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                    debug.d(TAG, "command  =  get frame " + result.length);
                    mConst_Uart_Attib.Clear_Buffer();
                    break;
                } else {
                    // True only after more than 5 elapsed seconds; the buffer state is then logged
                    // and the three zeros are returned.
                    if (TimeIsOver(TIME1_OVER_SECOND)) //判断是否超过5秒
                    {
                        debug.e(TAG, "798 over time ");
                        mConst_Uart_Attib.debug_class();
                        break;
                    } else {
                        sleep(50);
                        continue;
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }


    /*
     * 功能： 与面板通信,等待回应  -->不发送命令,仅监听 收款帧最长(15秒)
     */
    private synchronized int[] MSR_RecCmdData(int SwapCount) {
        // Starts empty rather than as three zeros, so a time-out here gives length 0.
        int[] result = new int[]{};
        Time_Check_Start();

        while (true) {
            // Nothing is sent; SwapCount must match a counter already used by an earlier request.
            if (mConst_Uart_Attib.Search_Protocol_Frame(SwapCount, 82) > 0) {
                result = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                if (result.length < 1) {
                    debug.d(TAG, "msr proc err ");

                }

                break;
            } else {
                // The limit is 3 * 5 = 15 seconds, polled every 31 ms.
                if (TimeIsOver(3 * TIME1_OVER_SECOND)) //判断是否超过15秒
                {
                    debug.e(TAG, "command  = TimeIsOver(30");
                    break;
                }
                sleep(31);
            }
        }
        return result;

    }

    /*
     * 功能： 与面板通信,只发送 不等待回应
     */
    private int[] sendCmdOnly(int... command) {
        // The three zeros never reflect a reply; this path gives callers no board answer.
        int[] result = new int[3];
        try {
            for (int i = 0; i < command.length; i++) {
                // OutputStream.write(int) sends only the low 8 bits of each value.
                mOutputStream.write(command[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * 功能： 记录计时起点(秒)
     */
    void Time_Check_Start() {
        time.setToNow();
        // Only the seconds-of-minute (0 to 59) is kept as the start mark.
        TimeSecond = time.second;
    }

    /**
     * 判断自计时起点起是否已超过指定秒数
     */
    boolean TimeIsOver(int max_val) {
        boolean value = false;
        time.setToNow();
        int tmp = time.second;
        // Handles a minute boundary: start 55 and now 3 becomes 63, so 8 seconds have elapsed.
        // Spans of a minute or more cannot be told apart, since only seconds are compared.
        if (tmp < TimeSecond) {
            tmp = tmp + 60;
        }

        // Strictly greater: with max_val 5, a difference of 5 is not over, but 6 is.
        if (tmp - TimeSecond > max_val) {
            value = true;
        }
        return value;
    }

    /**
     * 记录第二个计时起点(秒)
     */
    void Time_Check_Start2() {
        time.setToNow();
        TimeSecond2 = time.second;
    }

    /**
     * 判断自第二个计时起点起是否已超过指定秒数
     */
    boolean TimeIsOver2(int max_val) {
        boolean value = false;
        time.setToNow();
        int tmp = time.second;
        // Same minute wrap as TimeIsOver, but measured against the separate TimeSecond2 mark.
        if (tmp < TimeSecond2) {
            tmp = tmp + 60;
        }

        if (tmp - TimeSecond2 > max_val) {
            value = true;
        }
        return value;
    }

    private void sleep(int val) {
        try {
            // An interrupt is caught and printed, so the caller keeps going; the thread's
            // interrupt status is cleared by the thrown exception.
            Thread.sleep(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取SN值
     */
    public String SecureGet_SN() {
        String serial = Build.SERIAL;

        // An empty value or "unknown" in any letter case switches to a fixed fallback string.
        if (serial.isEmpty() || serial.equalsIgnoreCase("unknown")) {
            debug.e("tesqt", "SecureGet_SN isEmpty()");
            serial = "hdx5567891234560";
        }
        return serial;

    }

    /*
     *  解密
     */
    public byte[] key_decrypt_des3(int key_dex, int mode, byte[] iv, byte[] data_in) {
        int data_buff[];

        // Mode 0 uses command 0x60 and needs an 8-byte IV; any other mode uses 0x59 and sends no
        // IV.
        int uartcmd = 0x59;
        int len = 3 + data_in.length;

        if (0 == mode) {
            uartcmd = 0x60;
            if (iv == null) {
                return new byte[]{};
            }
            // Any IV length other than 8 returns an empty array before anything is sent.
            if (0 != iv.length && (8 == iv.length)) {
                len += iv.length;
            } else {
                return new byte[]{};
            }
        }
        data_buff = new int[len];
        // Payload order is direction flag (1 here), data length, key index, data, then the IV in
        // mode 0. Example: 16 data bytes in mode 0 give 27 values, or 37 once framed.
        data_buff[0] = 1;
        // Only the low 8 bits of this length reach the wire.
        data_buff[1] = data_in.length;
        data_buff[2] = key_dex;
        System.arraycopy(byteArray2intArray(data_in), 0, data_buff, 3, data_in.length);

        if (0 == mode) {
            System.arraycopy(byteArray2intArray(iv), 0, data_buff, 3 + data_in.length, iv.length);
        }

        data_buff = Package_Send_Data(data_buff, uartcmd);
        // On time-out this gives three zeros, which come back as three zero bytes rather than an
        // empty array.
        data_buff = sendCmd_RecDataFild_With_Count(data_buff);
        return intArray2byteArray(data_buff);
    }

    /*
     *  加密
     */
    public byte[] key_encrypt_des3(int key_dex, int mode, byte[] iv, byte[] data_in) {
        int data_buff[];

        int uartcmd = 0x59;
        int len = 3 + data_in.length;

        if (0 == mode) {
            uartcmd = 0x60;
            if (iv == null) {
                return new byte[]{};
            }
            if (0 != iv.length && (8 == iv.length)) {
                len += iv.length;
            } else {
                return new byte[]{};
            }
        }
        data_buff = new int[len];
        // 0 marks encryption; otherwise the layout matches key_decrypt_des3.
        data_buff[0] = 0;
        data_buff[1] = data_in.length;
        data_buff[2] = key_dex;
        System.arraycopy(byteArray2intArray(data_in), 0, data_buff, 3, data_in.length);

        if (0 == mode) {
            System.arraycopy(byteArray2intArray(iv), 0, data_buff, 3 + data_in.length, iv.length);
        }

        data_buff = Package_Send_Data(data_buff, uartcmd);
        data_buff = sendCmd_RecDataFild_With_Count(data_buff);
        return intArray2byteArray(data_buff);
    }

    /*
     *  按帧格式封装数据: 帧头8字节 + 数据 + 0xb5 0x16
     */
    public int[] Package_Send_Data(int[] data_in, int instruction) {

        // Indices 8 to 12 of this template are never copied. Only the 8-value header and the 0xb5
        // 0x16 trailer reach the frame.
        int buff[] = new int[]{0x68, 0x68, 0x68, 0x00,
                0x05, 0x00, 0x68, 0x55, 0x00,
                0x84, 0x00, 0x00, 0x08,
                0xb5, 0x16};

        // Frame length is payload plus 10: 8 header values and 2 trailer values. Example: 27
        // payload values give 37.
        int len = data_in.length + buff.length - 5;
        int frame[] = new int[len];
        System.arraycopy(buff, 0, frame, 0, 8);
        System.arraycopy(data_in, 0, frame, 8, data_in.length);

        // Payload length is split over indices 4 and 5 using Const_Uart_Attib's mask and shift.
        // Index 3 stays 0 until a waited send stamps the counter.
        frame[4] = (data_in.length & Const_Uart_Attib.BIT_MASK);
        frame[4 + 1] = data_in.length >> Const_Uart_Attib.BIT_BYTE & Const_Uart_Attib.BIT_MASK;
        // Index 7 is the command byte the reply search matches on.
        frame[7] = (instruction & Const_Uart_Attib.BIT_MASK);

        frame[len - 1] = 0x16;
        frame[len - 2] = 0xb5;

        return frame;
    }

    public int[] byteArray2intArray(byte... buf) {

        int int_data[] = new int[buf.length];

        for (int i = 0; i < buf.length; i++) {
            // Trim maps a signed byte into 0..255: -1 becomes 255, and 0x7f stays 127.
            int_data[i] = Trim(buf[i]);
        }
        return int_data;
    }


    public byte[] intArray2byteArray(int... buf) {

        byte byte_data[] = new byte[buf.length];

        for (int i = 0; i < buf.length; i++) {
            // Keeps the low 8 bits, so 0x1ff becomes (byte) 0xff.
            byte_data[i] = (byte) (buf[i] & 0xff);
        }
        return byte_data;
    }

    int Trim(byte b) {
        int dest;
        // For negative b, (b & 0x7f) | 0x80 equals b & 0xff: -128 gives 0x80, and -2 gives 0xfe.
        if (b < 0) {
            dest = b & 0x7f;
            dest = dest | 0x80;
        } else {
            dest = b;
        }
        return dest;
    }


    /**
     * Counts CardApduExchange2 calls; it is only ever incremented.
     */
    int apdu_count = 0;


    public int[] CardApduExchange2(int[] buf) {
        apdu_count++;

        debug.ii(TAG, "send:{" + intArray2StringHex(buf) + "}");


        int[] rec_data = CardApduExchangeSub(buf);


        debug.ee(TAG, "rec:{" + intArray2StringHex(rec_data) + "}");

        // Every exchange pauses 500 ms before returning, even after a time-out.
        sleep(500);

        return rec_data;
    }

    private StringBuilder intArray2StringHex(int... command) {
        StringBuilder strHEX = new StringBuilder();
        for (int i = 0; i < command.length; i++) {
            // Each value gets a leading comma: {0x00, 0xa4} prints as ",00,a4".
            strHEX.append(String.format(",%02x", command[i]));
        }
        return strHEX;
    }

    /**
     * 向指定的地址写入密钥数据
     *
     * @param key_index 1~128
     * @param pKeyData
     * @param key_len
     * @return
     */
    public boolean key_download(int key_index, int pKeyData[], int key_len) {
        // Slots are 32 bytes apart: index 1 is address 32, and index 128 is 4096. Index 0 and
        // indices above 128 are rejected before sending, as is a key_len above 32.
        int addr = key_index * 32;


        //- 參數檢查
        if (((key_len > 32)) || (addr == 0) || (addr > (4 * 1024))) {

            debug.e("key_download :if(addr>(4*1024)  || (key_len > 24))" + key_len + "," + pKeyData.length);
            return false;
        }

        // Command byte 0x57 at index 7 is what the reply search matches.
        int buff[] = new int[]{0x68, 0x68, 0x68, 0x00,
                0x05, 0x00, 0x68, 0x57, 0x00,
                0x84, 0x00, 0x00, 0x08,
                0xb5, 0x16};

        // Payload is address low byte, address high byte, key length, a zero, then key_len values
        // from pKeyData. pKeyData must hold that many values, or arraycopy throws.
        int data_buff[] = new int[4 + key_len];

        data_buff[0] = addr & 0xff;
        data_buff[1] = (addr >> 8) & 0xff;
        data_buff[2] = (key_len & 0xff);
        data_buff[3] = 0;

        System.arraycopy(pKeyData, 0, data_buff, 4, key_len);

        int len = data_buff.length + buff.length - 5;
        int frame[] = new int[len];
        System.arraycopy(buff, 0, frame, 0, 8);
        // Only the low length byte is set, and index 5 stays 0 from the template. This suffices
        // because the payload is at most 36 values.
        frame[4] = (data_buff.length & 0xff);

        System.arraycopy(data_buff, 0, frame, 8, data_buff.length);
        frame[len - 1] = 0x16;
        frame[len - 2] = 0xb5;


        //-- 發送命令
        int[] byResponses = sendCmd_RecDataFild_With_Count(frame);

        // Three values with a leading 0 is also what a time-out returns, so no reply counts as
        // failure; any other reply counts as success.
        if (byResponses.length == 3 && byResponses[0] == 0) {
            debug.d("  key_download fail:" + byResponses.length);
            return false;
        }
        return true;
    }


    public int[] key_upload(int key_index, int pKeyData2[], int key_len) {
        int addr = key_index * 32;

        // Range problems are only logged; the request is still sent.
        if ((addr > (4 * 1024)) || (key_len > 32)) {
            debug.e("key_download:if(addr>(4*1024)  || (key_len > 24))");
        }

        int buff[] = new int[]{0x68, 0x68, 0x68, 0x00,
                0x05, 0x00, 0x68, 0x56, 0x00,
                0x84, 0x00, 0x00, 0x08,
                0xb5, 0x16};
        // The key_len slots after the 4-value header go out as zeros; pKeyData2 is not read.
        int data_buff[] = new int[4 + key_len];

        for (int i = 0; i < data_buff.length; i++) {

            data_buff[i] = 0;
        }


        data_buff[0] = addr & 0xff;
        data_buff[1] = (addr >> 8) & 0xff;
        data_buff[2] = (key_len & 0xff);
        // key_len goes little-endian into indices 2 and 3: 300 gives 0x2c then 0x01.
        data_buff[3] = (key_len & 0xff00) >> 8;

        int len = data_buff.length + buff.length - 5;
        int frame[] = new int[len];
        // Set on the local template before the header copy, so both length bytes reach the frame.
        buff[4] = (data_buff.length & 0xff);
        buff[4 + 1] = (data_buff.length & 0xff00) >> 8;


        System.arraycopy(buff, 0, frame, 0, 8);
        System.arraycopy(data_buff, 0, frame, 8, data_buff.length);
        frame[len - 1] = 0x16;
        frame[len - 2] = 0xb5;


        //-- 發送命令
        return sendCmd_RecDataFild_With_Count(frame);
    }


    public int[] key_upload_sub(int key_index, int pKeyData2[], int key_len) {
        // Slots here are 24 bytes apart: index 2 gives address 48.
        int addr = key_index * 24;

        if ((addr > (4 * 1024)) || (key_len > 24)) {
            debug.e("key_upload_sub (addr>(4*1024)  || (key_len > 24))" + key_len);
        }

        int buff[] = new int[]{0x68, 0x68, 0x68, 0x00,
                0x05, 0x00, 0x68, 0x56, 0x00,
                0x84, 0x00, 0x00, 0x08,
                0xb5, 0x16};

        // Only the 4-value header is sent, so this frame is always 14 values long.
        int data_buff[] = new int[4];
        for (int i = 0; i < data_buff.length; i++) {
            data_buff[i] = 0;
        }
        data_buff[0] = addr & 0xff;
        data_buff[1] = (addr >> 8) & 0xff;
        data_buff[2] = (key_len & 0xff);
        data_buff[3] = (key_len & 0xff00) >> 8;

        int len = data_buff.length + buff.length - 5;
        int frame[] = new int[len];
        buff[4] = (data_buff.length & 0xff);
        buff[4 + 1] = (data_buff.length & 0xff00) >> 8;

        System.arraycopy(buff, 0, frame, 0, 8);
        System.arraycopy(data_buff, 0, frame, 8, data_buff.length);

        frame[len - 1] = 0x16;
        frame[len - 2] = 0xb5;


        //-- 發送命令
        return sendCmd_RecDataFild_With_Count(frame);
    }

    public int[] send_apdu_and_rec_apdu(int[] send_apdu) {
        // Writes the length into the shared BoardCmd.CardApdu2 array; send_apdu is sent as given,
        // with index 3 overwritten by the counter.
        BoardCmd.CardApdu2[4] = send_apdu.length;
        int[] result = sendCmd_RecDataFild_With_Count(send_apdu);
        return (result.length != 0) ? result : new int[0];
    }

    //卡上电复位
    public int[] CardReset() {
        int[] respData = sendCmd_RecDataFild_With_Count(BoardCmd.CardRest);

        // Accepted only with more than one value and 2 first; the values after that marker are
        // returned. Example: {2, 0x3b, 0x60} returns {0x3b, 0x60}, while a time-out's three zeros
        // fail.
        if (respData.length > 1 && respData[0] == 2) {
            int ResetData[] = new int[respData.length - 1];
            System.arraycopy(respData, 1, ResetData, 0, respData.length - 1);
            return ResetData;
        } else {
            debug.e(TAG, "card reset fail");
            return new int[0];
        }
    }

    //apdu模板
    public int[] CardApduExchangeSub(int[] sendBuffer) {
        // Same header and trailer as Package_Send_Data with command 0x55, but only the low length
        // byte is set, so index 5 stays 0.
        int[] CardApdu3 = {0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x55, 0x00, 0x84, 0x00, 0x00, 0x08, 0xb5, 0x16};

        int len = sendBuffer.length + CardApdu3.length - 5;
        int CardApdu[] = new int[len];
        System.arraycopy(CardApdu3, 0, CardApdu, 0, 8);
        CardApdu[4] = (sendBuffer.length & 0xff);
        System.arraycopy(sendBuffer, 0, CardApdu, 8, sendBuffer.length);
        CardApdu[len - 1] = 0x16;
        CardApdu[len - 2] = 0xb5;
        return sendCmd_RecDataFild_With_Count(CardApdu);
    }

    /**
     * 返回插卡了  true  闪卡了 false
     *
     * @return
     */
    public boolean CardIsInsert() {

        // Insertion is judged by the little-card switch reply being 0x33. Each check therefore
        // sends a command and can wait out the 5 s time-out.
        return CardChaneSwitch(false);

    }

}
