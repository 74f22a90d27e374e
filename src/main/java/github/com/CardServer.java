/*
 * Drives a serial card board by building byte frames, writing them to an output stream and polling
 * a shared frame parser for the matching reply. A frame is three 0x68 bytes, a counter at index 3,
 * a little-endian data length at 4 and 5, 0x68, a command byte at 7, the data area and a 0xb5,
 * 0x16 trailer. The synchronized senders stamp the running Frame_Count into index 3, give the
 * parser that count and wait for a reply with the same count and command. Card, stripe, tamper,
 * key and 3DES calls all go through that path, timed by second-of-minute readings.
 */
package github.com;

import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.quck.const_attib.BoardCmd;
import com.quck.const_attib.Const_Uart_Attib;

import java.io.IOException;
import java.io.OutputStream;

import test.com.debug;

public class CardServer {
    /**
     * Loads the native library once when the class loads; on failure only a warning is logged, so
     * the class still loads and the native methods below throw UnsatisfiedLinkError when called.
     */
    static
    {
        try
        {
            Log.i("cardserver","Trying to load quck.so");
            System.loadLibrary("quck-jni");
        }
        catch (UnsatisfiedLinkError ule)
        {
            Log.e("cardserver","WARNING: Could not load quck.so");
        }
    }
    static final String TAG="cardserver";
    Const_Uart_Attib mConst_Uart_Attib;
    OutputStream mOutputStream;
    Time time = new Time();
    int TimeSecond, TimeSecond2;
    /**
     * Running frame counter starting at 16; each counted send writes its low byte into index 3 and
     * then increments it, so after 255 the frame value wraps to 0.
     */
    int Frame_Count = 16;//帧计数
    /**
     * Counter of the frame that opened the magnetic stripe, set by MSR_Open; MSR_CheckIsSwaped
     * matches stripe replies against it.
     */
    int Msr_Count = Frame_Count;//代表磁卡通道
    //超时
    private final int TIME1_OVER_SECOND=5;
    private final int TIME2_OVER_SECOND=2;



    //初始化
    public CardServer(Const_Uart_Attib constUartAttib, OutputStream out_stream) {
        // Both must be given here: every send writes to this stream and every wait reads this
        // parser's buffer.
        this.mOutputStream = out_stream;
        mConst_Uart_Attib = constUartAttib;
    }

    //无初始化动作
    public CardServer() {
    }
    /**
     * Native entry points resolved from the library loaded in the static block.
     */
    public  native String  stringFromJNI();
    public  native int  intFromJNI();
    public  native String  checkoutFromJNI();
    public  native byte EMV_Export_Init( EMVScan emvScan,byte[] data);
    //发送关闭磁条命令
    public String CardControlInit(int[] data, int Len) {
        // Written with no counter stamp and no reply wait, so the frame goes out exactly as held
        // in BoardCmd.
        sendCmdOnly(BoardCmd.CloseMsr);
        String b = "test";
        debug.d(TAG, "CardControlInit = " + b);
        return b;
    }

    public  void CardControltest() {
        // Empties the parser's buffer first so stale bytes cannot be matched as the reply to the
        // test frame.
        mConst_Uart_Attib.Clear_Buffer_Real();
        sendCmdOnly(BoardCmd.CloseMsr);
        int[] testFrame=new int[]    {
                0x68,
                0x68,
                0x68,//0-2包头
                0,      //3协议 计数
                2,      //4协议 长度
                0,      //5
                0x68,   //6
                88,     //7 命令
                4,      //8
                0xFE,   //9
                0x11,   //10
                0x16    //11
        };
        // Leaves 100 ms between the uncounted close command and the counted test frame.
        sleep(100);
        int[] temp = sendCmd_RecDataFild_With_Count(testFrame);
        debug.e("cardState.length:"+temp.length+"  ");
        int Len = temp.length;
        StringBuilder b = new StringBuilder();
        // Each returned value is logged as one character, so the reply is shown as text.
        for (int i = 0; i < Len; i++) {
            b.append(String.format("%c",(char) temp[i]));
        }
        debug.d(TAG,"CardControltest = " + b.toString());

    }
    //切换卡通道
    public boolean CardChaneSwitch(boolean isBigCard) {
        int []temp;
        // Success needs a first reply value of 0x33; a timed-out send returns three zeros and so
        // yields false.
        if (isBigCard == true) {
            temp=  sendCmd_RecDataFild_With_Count(BoardCmd.Switch2BigCard);
        } else {
            temp=  sendCmd_RecDataFild_With_Count(BoardCmd.Switch2LittleCard);
        }
        if(temp.length>0 && temp[0]==0x33)
            return true;
        else
            return false;
    }
    //读取防拆状态
    public int[]          SecureGetStatus() {
        // Uses the sender that also stops polling when the parser reports busy, so a tamper poll
        // can return early with three zeros.
        return	sendCmd_RecDataFild_With_Count_Special(BoardCmd.TampState);
    }

    public int[] SecureResetStatus()
    {
        return	sendCmd_RecDataFild_With_Count(BoardCmd.TampReset);
    }
    // 打开磁条通道
    public boolean MSR_Open() {
        // Records the counter this open command will be stamped with before sending, because
        // MSR_CheckIsSwaped later looks for 0x52 frames carrying that same counter.
        Msr_Count = Frame_Count & 0xff;
        int[] temp = sendCmd_RecDataFild_With_Count(BoardCmd.OpenMsrGetAllMsrData);
        // Success means the reply's first value equals byte 8 of the open command, the first value
        // of its data area.
        if(temp.length>0 && temp[0]==BoardCmd.OpenMsrGetAllMsrData[8])
            return true;
        else
            return false;
    }
    // 等待刷卡
    public int[] MSR_Wait_Swape() {
        // Uses the counter of the most recent counted send, so MSR_Open must be the last counted
        // command before this call; waits more than 15 seconds before giving up.
        return MSR_RecCmdData(mConst_Uart_Attib.Current_Open_Count);
    }
    // 判断是否刷卡
    public int[] MSR_CheckIsSwaped() {
        int b[]= new int[0];
        // Single non-blocking check: returns an empty array unless a complete 0x52 frame with the
        // stripe-open counter is already buffered.
        if (mConst_Uart_Attib.Search_Protocol_Frame(Msr_Count, 0x52) > 0) {
            b = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
            if (b.length < 1) {

                debug.d(TAG, "msr proc err ");
            }
        }
        return b;
    }
    // 关闭磁条通道
    public boolean MSR_Close() {
        // The reply is read and dropped; true is returned whatever the board answers.
        sendCmd_RecDataFild_With_Count(BoardCmd.CloseMsr);
        //不检查返回结果
        return true;
    }
    // 等待插卡
    public boolean WaitCardInsert() {
        // Uses the second timer because each CardIsInsert call runs a counted send, which restarts
        // the first timer.
        Time_Check_Start2();
        while (true) {
            if (CardIsInsert() == true) {
                return true;
            }
            // Polls every 5 ms plus the send time, and gives up once more than 10 seconds of the
            // minute-based clock have passed.
            sleep(5);
            if(TimeIsOver2(10) == true){
                debug.e("quck","time is over -wait card");
                return false;
            }
        }
    }
    // 执行复位
    public int[] CardReset() {
        int[] respData = sendCmd_RecDataFild_With_Count(BoardCmd.CardRest);
        //如卡非法复位，会返回1长度的结果一个错误码
        if (respData.length <= 1 || respData[0] != 2) {
            debug.e(TAG,"card reset fail");
            return    new int[0];
        } else {
            int len = respData.length;
            int[]ResetData = new int[len - 1];
            // Drops the leading status value, e.g. a reply {2, 0x3B, 0x60} returns {0x3B, 0x60}.
            System.arraycopy(respData, 1, ResetData, 0, len - 1);
            return ResetData;
        }
    }
    // 发送APDU并接收数据
    public int[] CardApduExchangeSub(int []sendBuffer) {
       int []CardApdu3=new int[]  {
                0x68,
                0x68,
                0x68,//0-2包头
                0,      //3协议 计数
                5,      //4协议 长度
                0,      //5
                0x68,   //6
                0x55,   //7 命令
                0x00,//8
                0x84,//9
                0x00,//10
                0x00,//11
                8,//12
                0xb5,//13
                0x16//14
        };
        // Keeps the template's 8-value header, appends the APDU and adds the two trailer values,
        // so len is the APDU length plus 10; a 5-byte APDU gives 15.
        int len = CardApdu3.length + sendBuffer.length - 5;
        int[]     buffer = new int[len];
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        // Only the low length byte is written here; byte 5 keeps the template's 0.
        buffer[4] = sendBuffer.length & 0xff;
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        buffer[len - 1] = 0x16;
        buffer[len - 2] = 0xb5;

        //APDU SubData
        return sendCmd_RecDataFild_With_Count(buffer);
    }
    // 检测卡通道是否有卡
    public boolean CardIsInsert() {
        // Insertion is detected by switching to the small-card channel; a 0x33 reply counts as a
        // card present.
        if (CardChaneSwitch(false) == true)
        {
            return true;
        }
        return false;

    }
    /*************************
     * 指令区
     * 先组成帧 ，再打包，再发送
     */
int apdu_count=0;
    //发送apdu
    public int[] CardApduExchange2(int[] data2SendApdu)
    {
        // Logs the outgoing APDU and the reply in hex, and pauses 500 ms after each exchange
        // before returning.
        apdu_count++;
        debug.ii(TAG,"send:{"+intArray2StringHex(data2SendApdu)+"}");
        int []rec=	 CardApduExchangeSub(data2SendApdu);
        debug.ee(TAG,"rec:{"+intArray2StringHex(rec)+"}");
        sleep(500);
        return rec;
    }
    //转换为十六进制字符串
    private  StringBuilder intArray2StringHex(int... command)
    {
        // Each value becomes a comma and at least two hex digits, e.g. {0x0a, 0x1f} gives
        // ",0a,1f"; values above 0xff print more digits.
        StringBuilder strHEX = new StringBuilder();
        for (int i = 0; i <command.length; i++) {
            strHEX.append(String.format(",%02x",command[i]));
        }
        return strHEX;
    }
    //通过帧命令下载密钥
    public  boolean key_download(int key_index, int[] pKeyData, int key_len)
    {
        // Keys sit in 32-byte slots; index 0 is refused because addr 0 fails the check, and index
        // 128 gives exactly 4096 and is still allowed.
        int addr = key_index * 32;


        if (addr > (4 * 1024) || key_len > 32 || addr == 0) {
           debug.e("key_download :if(addr>(4*1024)  || (key_len > 24))"+key_len+","+pKeyData.length);
            return false;
        }
        //命令表
        int[]CardApdu3 = new int[]    {
                0x68,
                0x68,
                0x68,//0-2包头
                0,      //3协议 计数
                5,      //4协议 长度
                0,      //5
                0x68,   //6
                0x57,   //7 命令
                0x00,//8
                0x84,//9
                0x00,//10
                0x00,//11
                8,//12
                0xb5,//13
                0x16//14
        };
        //数据区
        int[]sendBuffer = new int[key_len + 4];
        // Data area: address low byte, address high byte, key length, a zero, then the key bytes;
        // e.g. key_index 2 gives addr 64, so the area starts 0x40, 0x00.
        int index = 0;
        sendBuffer[index] = addr & 0xFF;
        index++;
        sendBuffer[index] = (addr >> 8) & 0xFF;
        index++;//2	----一个字节长度
        sendBuffer[index] = key_len & 0xFF;
        index++;
        sendBuffer[index] = 00;
        index++;
        // pKeyData must hold at least key_len values, otherwise arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(pKeyData, 0, sendBuffer, index, key_len);

        //封包
        int len = CardApdu3.length + sendBuffer.length - 5;
        int[]     buffer = new int[len];
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        buffer[4] = sendBuffer.length & 0xff;     //帧包头
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        buffer[len - 1] = 0x16;
        buffer[len - 2] = 0xb5;

        //APDU SubData
        int b[] = sendCmd_RecDataFild_With_Count(buffer);
        //返回3字节且首字节为0表示失败
        if (b.length == 3) {
            if (b[0] == 0) {
                debug.d("  key_download fail:"+ b.length);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
    //上传密钥
    public  int[] key_upload(int key_index, int[] pKeyData2, int key_len)
    {	int[]result;

        // Same 32-byte slot addressing as key_download; out-of-range values are logged and the
        // request is still sent.
        int addr = key_index * 32;


        if (addr > (4 * 1024) || key_len > 32) {
            debug.e("key_download:if(addr>(4*1024)  || (key_len > 24))");
        }

        //命令表
        int[]      CardApdu3 = new int[]    {
                0x68,
                0x68,
                0x68,//0-2包头
                0,      //3协议 计数
                5,      //4协议 长度
                0,      //5
                0x68,   //6
                0x56,   //7 命令
                0x00,//8
                0x84,//9
                0x00,//10
                0x00,//11
                8,//12
                0xb5,//13
                0x16//14
        };
        //数据区
        int []   sendBuffer = new int[key_len + 4];
        // Data area is address low, address high, length low, length high, followed by key_len
        // zero values.
        for (int i = 0; i < sendBuffer.length; i++) {

            sendBuffer[i] = 0x00;
        }
        int index = 0;
        sendBuffer[index] = addr & 0xFF;
        index++;
        sendBuffer[index] = (addr >> 8) & 0xFF;
        index++;//2	----一个字节长度
        sendBuffer[index] = key_len & 0xFF;
        index++;
        sendBuffer[index] = (key_len & 0xFF00) >> 8;

        //封包
        int len = CardApdu3.length + sendBuffer.length - 5;
        int[]      buffer = new int[len];
        // The length is written into the template before its first 8 values are copied, so both
        // length bytes reach the frame.
        CardApdu3[4] = sendBuffer.length & 0xff;     //帧包头
        CardApdu3[5] = (sendBuffer.length & 0xff00) >> 8;     //帧包头
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        buffer[len - 1] = 0x16;
        buffer[len - 2] = 0xb5;

        //APDU SubData
        result = sendCmd_RecDataFild_With_Count(buffer);
        return	result;
    }
    //上传密钥, 地址按24字节计算, 数据区只含地址和长度
    public  int[]  key_upload_sub(int key_index, int[] pKeyData2, int key_len)
    {	int[]result;

        // Uses 24-byte slots, so key_index 3 gives addr 72, sent as 0x48, 0x00.
        int addr = key_index * 24;


        if (addr > (4 * 1024) || key_len > 24) {
            debug.e("key_upload_sub"+"(addr>(4*1024)  || (key_len > 24))"+key_len);
        }

        //命令表
        int []  CardApdu3 = new int[]    {
                0x68,
                0x68,
                0x68,//0-2包头
                0,      //3协议 计数
                5,      //4协议 长度
                0,      //5
                0x68,   //6
                0x56,   //7 命令
                0x00,//8
                0x84,//9
                0x00,//10
                0x00,//11
                8,//12
                0xb5,//13
                0x16//14
        };
        //数据区
        int []  sendBuffer = new int[4];
        // Only the 4-value address and length area is sent, so the frame is 14 values long.
        for (int i = 0; i < sendBuffer.length; i++) {

            sendBuffer[i] = 0x00;
        }
        int index = 0;
        sendBuffer[index] = addr & 0xFF;
        index++;
        sendBuffer[index] = (addr >> 8) & 0xFF;
        index++;//2	----一个字节长度
        sendBuffer[index] = key_len & 0xFF;
        index++;
        sendBuffer[index] = (key_len & 0xFF00) >> 8;

        //封包
        int len = CardApdu3.length + sendBuffer.length - 5;
        int[]      buffer = new int[len];
        CardApdu3[4] = sendBuffer.length & 0xff;     //帧包头
        CardApdu3[5] = (sendBuffer.length & 0xff00) >> 8;     //帧包头
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        buffer[len - 1] = 0x16;
        buffer[len - 2] = 0xb5;

        //APDU SubData
        result = sendCmd_RecDataFild_With_Count(buffer);

        return	result;
    }
    //发送apdu
    public  int[]  send_apdu_and_rec_apdu(int[] send_apdu){
        int[] apduResult;
        // Writes the length into the shared BoardCmd.CardApdu2 template; the frame actually sent
        // is send_apdu itself, which must already be a full frame since its bytes 3 and 7 serve as
        // counter slot and command.
        BoardCmd.CardApdu2[4]=send_apdu.length;
        apduResult=  this.sendCmd_RecDataFild_With_Count(send_apdu);
        // An empty parser result becomes a fresh empty array; otherwise the reply is returned as
        // is.
        if(apduResult.length!=0){
            return apduResult;
        }
        else
            return new int[0];
    }

    /*************************
     * 指令区  指令名称
     * 先组成帧 ，再打包，再发送
     */
    //防拆状态专用, 串口忙时直接返回
    private synchronized int[]          sendCmd_RecDataFild_With_Count_Special(int... command) {
        // Three zeros are returned when no reply arrives.
        int[]b=new int[3];
        Time_Check_Start();
        StringBuilder strHEX = new StringBuilder();
        try {
            // Stamps the frame counter into the caller's array, so BoardCmd templates passed in
            // are changed in place.
            command[3] = Frame_Count & 0xff;
            // The parser is told which counter to expect before any byte leaves.
            mConst_Uart_Attib.Current_Open_Count = Frame_Count & 0xff;
            Frame_Count++;
            for (int i = 0; i <command.length; i++) {
                // OutputStream.write keeps only the low 8 bits of each int.
                mOutputStream.write(command[i]);
                strHEX.append(" " + Integer.toHexString(command[i]));
                //OutputStream 直接写int 就可以 ,它会自动转为(byte)写
            }
            debug.i(TAG,"tamp send = "+ strHEX.toString());
            while (true) {
                //如果返回值大于0 说明找到完整	帧
                if (mConst_Uart_Attib.Search_Protocol_Frame(mConst_Uart_Attib.Current_Open_Count & 0xff, command[7]) > 0)
                {
                    // A match needs both the recorded counter and the command byte at index 7; the
                    // buffer is cleared after the data field is taken.
                    b = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                    debug.i(TAG,"tamp  get frame ");
                    mConst_Uart_Attib.Clear_Buffer();
                    break;
                } else
                {
                    if (TimeIsOver(TIME1_OVER_SECOND)) {
                        break;
                    }
                    // Unlike the general sender, this also stops polling when the parser reports
                    // busy.
                    if(mConst_Uart_Attib.isBusy()){
                        break;
                    }
                    sleep(50);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }
    private synchronized int[]     sendCmd_RecDataFild_With_Count(int... command)
    {
        // Used by most commands: same stamping and matching as the tamper sender, polling every 50
        // ms; TimeIsOver(5) only turns true after more than 5 seconds, and a timeout dumps the
        // parser state.
        int[]b=new int[3];
        Time_Check_Start();
        StringBuilder strHEX = new StringBuilder();
        try {
            command[3] = Frame_Count & 0xff;
            mConst_Uart_Attib.Current_Open_Count = Frame_Count & 0xff;
            Frame_Count++;
            for (int i = 0; i <command.length; i++) {
                mOutputStream.write(command[i]);
                strHEX.append(" " + Integer.toHexString(command[i]));
                //OutputStream 直接写int 就可以 ,它会自动转为(byte)写
            }
            debug.e(TAG,"command send = "+ strHEX.toString());
            while (true) {
                //如果返回值大于0 说明找到完整	帧
                if (mConst_Uart_Attib.Search_Protocol_Frame(mConst_Uart_Attib.Current_Open_Count & 0xff, command[7]) > 0)
                {
                    b = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                    debug.d(TAG,"command  =  get frame "+b.length);
                    mConst_Uart_Attib.Clear_Buffer();
                    break;
                } else
                {
                    if (TimeIsOver(TIME1_OVER_SECOND)) {
                        debug.e(TAG,"798 over time ") ;
                        mConst_Uart_Attib.debug_class();
                        break;
                    }
                    sleep(50);
                }
            }
        } catch (IOException e) {
            // An IOException is printed and the default three zeros are returned.
            e.printStackTrace();
        }
        return b;
    }
    private synchronized int[] MSR_RecCmdData(int mCount) {
        // Waits for a 0x52 frame with the given counter, polling every 31 ms for more than 15
        // seconds before returning an empty array; the parser buffer is not cleared here.
        int[] b = new int[0];
        Time_Check_Start();
        while (true) {
            //如果返回值大于0,说明找到完整帧
            if (mConst_Uart_Attib.Search_Protocol_Frame(mCount, 0x52) > 0) {
                b = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                if (b.length < 1) {
                    debug.d(TAG, "msr proc err ");
                }
                break;
            } else {
                //没有找到帧
                if (TimeIsOver(15)) {
                    debug.e(TAG, "command  = TimeIsOver(30");
                    break;
                }
                sleep(31);
            }
        }
        return b;
    }
    //发送命令
    private int[] sendCmdOnly(int... command) {
        // Neither stamps a counter nor waits for a reply; the returned array is always three
        // zeros.
        int[]b=new int[3];
        try {
            for (int i = 0; i <command.length; i++) {
                mOutputStream.write(command[i]);
                //OutputStream 	直接写 int 就可以 ,它会自动转	为(byte)写
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }
    /*************************
     * 1时间类
     **/
    void Time_Check_Start() {
        // Stores only the second within the minute, so these timers cannot measure 60 seconds or
        // more.
        time.setToNow();
        TimeSecond = time.second;
    }
    boolean TimeIsOver(int second) {
        time.setToNow();
        int t = time.second;
        // Handles the minute rollover: start 58 and now 3 gives 63 - 58 = 5, which is not over a
        // 5-second limit.
        if (t < TimeSecond)
            t += 60;
        if ((t - TimeSecond) > second)
            return true;
        return false;
    }
    void Time_Check_Start2() {
        // Separate start value so a long wait can span inner sends that restart the first timer.
        time.setToNow();
        TimeSecond2 = time.second;
    }
    boolean TimeIsOver2(int second) {
        time.setToNow();
        int t = time.second;
        if (t < TimeSecond2)
            t += 60;
        if ((t - TimeSecond2) > second)
            return true;
        return false;
    }
    /**************
     * 2基本工具
     */
    private void sleep(int ms) {
        // An interrupt is printed and not rethrown, so the caller keeps polling.
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //读取序列号, 无效时返回默认值
    public String    SecureGet_SN() {
        String serial = Build.SERIAL;
        // A blank or "unknown" serial is replaced by a fixed fallback string, so the caller gets a
        // non-empty value.
        if (serial.isEmpty() || serial.equalsIgnoreCase("unknown")) {
            debug.e("tesqt","SecureGet_SN isEmpty()");
            serial = "hdx5567891234560";
        }
        return serial;
    }
    //3DES解密
    public  byte[]  key_decrypt_des3(int key_dex, int mode, byte[] iv, byte[] data_in)
    {	int[]      sendBuffer;
        int[]      temp;
        // Mode 0 selects command 0x60 with an 8-byte IV appended; any other mode uses 0x59 with no
        // IV.
        int CMD=0x59;
        // Data area: direction flag (1 here), data length, key index, data, then IV; e.g. 16 data
        // bytes in mode 0 give 27 values and a 37-value frame.
        int len=data_in.length+3;   //数据区
        if(mode==0)    {
            CMD=0x60;

            if(iv==null){
                return new byte[0];
            }
            if(iv.length!=8){
                return new byte[0];
            }
            len+=iv.length;
            sendBuffer=new int[len];
            sendBuffer[0]= 0x01;//模式解密
            sendBuffer[1]= data_in.length;//把数据长度先写进去
            sendBuffer[2]=key_dex;//密钥索引

            System.arraycopy(byteArray2intArray(data_in),0,sendBuffer,3,data_in.length);
            System.arraycopy(byteArray2intArray(iv),0,sendBuffer,3+data_in.length,iv.length);
            temp=  Package_Send_Data(sendBuffer,CMD);
            temp=  sendCmd_RecDataFild_With_Count(temp);
            // The reply is converted back to bytes; a timeout yields three zero bytes.
            return   intArray2byteArray(temp);
        }
        else {
            sendBuffer=new int[len];
            sendBuffer[0]= 0x01;//模式解密
            sendBuffer[1]= data_in.length;//把数据长度先写进去
            sendBuffer[2]=key_dex;//密钥索引
            System.arraycopy(byteArray2intArray(data_in),0,sendBuffer,3,data_in.length);
            temp=  Package_Send_Data(sendBuffer,CMD);
            temp=  sendCmd_RecDataFild_With_Count(temp);
            return   intArray2byteArray(temp);
        }
    }
    //3DES加密
    public   byte[]   key_encrypt_des3(int key_dex ,int mode,byte[] iv,byte[] data_in)
    {	int temp[];
        int CMD=0x59;
        int []sendBuffer;
        // Same layout and command choice as key_decrypt_des3, with direction flag 0 for
        // encryption.
        int len=data_in.length+3;   //数据区

        if(mode==0)//CBC模式
        {
            CMD=0x60;
            if(iv==null){
                return new byte[0];
            }
            if(iv.length!=8){
                return new byte[0];
            }
            len+=iv.length;
            sendBuffer=new int[len];
            sendBuffer[0]= 0x00;//模式加密
            sendBuffer[1]= data_in.length;//把数据长度先写进去
            sendBuffer[2]=key_dex;//密钥索引
            System.arraycopy(byteArray2intArray(data_in),0,sendBuffer,3,data_in.length);
            System.arraycopy(byteArray2intArray(iv),0,sendBuffer,3+data_in.length,iv.length);
            temp=  Package_Send_Data(sendBuffer,CMD);
            temp=  sendCmd_RecDataFild_With_Count(temp);
            return   intArray2byteArray(temp);
        }
        else {
            sendBuffer=new int[len];
            sendBuffer[0]= 0x00;//模式加密
            sendBuffer[1]= data_in.length;//把数据长度先写进去
            sendBuffer[2]=key_dex;//密钥索引

            System.arraycopy(byteArray2intArray(data_in),0,sendBuffer,3,data_in.length);
            temp=  Package_Send_Data(sendBuffer,CMD);
            temp=  sendCmd_RecDataFild_With_Count(temp);
            return   intArray2byteArray(temp);
        }
    }

    //封包
    public  int[]  Package_Send_Data(int[] sendBuffer, int cmd)
    {
        int[] CardApdu3=new int[]    {
                0x68,
                0x68,
                0x68,//0-2包头
                0,      //3协议 计数
                5,      //4协议 长度
                0,      //5
                0x68,   //6
                0x55,   //7 命令
                0x00,//8
                0x84,//9
                0x00,//10
                0x00,//11
                8,//12
                0xb5,//13
                0x16//14
        };

        // Frame length is the data length plus 10: 8 header values and 2 trailer values.
        int len = CardApdu3.length+ sendBuffer.length - 5;    //数据区
        int[]      buffer = new int[len];
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        // Length is stored little-endian over two bytes, so 300 data values give 0x2c, 0x01.
        buffer[4] =  sendBuffer.length&0xff;     //帧包头
        buffer[4+1] =  ( sendBuffer.length>>8)&0xff;     //帧包头
        // The given command replaces the template's 0x55.
        buffer[7] = cmd&0xff;
        buffer[len - 1] = 0x16;
        buffer[len - 2] = 0xb5;
        return buffer;
    }

    //将byte数组 转换成int数组,java中byte是有符号的，需要转换
    public int[] byteArray2intArray(byte... com)
    {
        // Each byte becomes a value from 0 to 255, e.g. -1 becomes 255.
        int[] res = new int[com.length];
        for (int i = 0; i <com.length; i++) {
           res[i]=Trim(com[i]);
        }
        return res;
    }
    //将int数组 转换成byte数组
    public  byte[] intArray2byteArray(int... com)
    {
        byte[] res = new byte[com.length];
        for(int i=0;i<com.length;i++){
            // Keeps the low 8 bits: 255 becomes -1 and 256 becomes 0.
            res[i]=(byte)(com[i]&0xff);
        }
        return res;
    }
  //将byte值去符号位，以区分开，存进int
    int Trim(byte br)
    {
        int dr;
        if (br < 0)//如果是负数，转换为一个高位不是1的
        {
            // For a negative byte, masking to 7 bits and setting bit 7 equals br & 0xff: -1 gives
            // 0x7f | 0x80 = 255, and -128 gives 128.
            dr = br & 0x7f;
            dr |= 0x80;
        }
        else//如果不是负数，说明当前位是高位不是1的不用转换
        {
            dr = br;
        }
        return dr;
    }
}
