/*
 * Logs incoming byte buffers from an EMV-style callback interface as hex and passes two
 * little-endian integers taken from the first eight bytes to a CodePreview through
 * CardControltest. setCodePreview must run before EMV_get_para, because EMV_get_para calls through
 * mCodePreview. The other callbacks return fixed status bytes, and static helpers turn bytes into
 * hex strings or integers.
 */
package github.com;

import com.symefen.scanview.view.CodePreview;

import test.com.debug;

public class EMVCodeScan implements EMVScan {
	public static int iIndex = -1;
	public static boolean togo = false;
	public static String TAG = "EMVCallBackImp";
	/**
	 * Set only by setCodePreview; while it is still null, EMV_get_para throws a
	 * NullPointerException.
	 */
	CodePreview mCodePreview;

	public void setCodePreview(CodePreview mCodePreview) {
		this.mCodePreview = mCodePreview;
	}

	/*
	 * char转int
	 */
	int Trim(byte data) {
		// Gives the unsigned value of a negative byte, for example -1 (0xFF): 0x7f | 0x80 = 255.
		if (data < 0) {
			int temp = data & 0x7f;
			temp = temp | 0x80;
			return temp;
		} else
			return data;

	}

	@Override
	public byte EMV_get_para(byte[] byRecvBuf) {
		int intValue1=0;
		int intValue2=0;
		StringBuilder strHEX = new StringBuilder();
		for (int i = 0; i < byRecvBuf.length; i++)
			strHEX.append( " " + Integer.toHexString(Trim(byRecvBuf[i])));
		    // Buffers shorter than eight bytes leave both values at 0.
		    if(byRecvBuf.length>=8){
		     intValue1 = bytesToInt(byRecvBuf, 0);
		     intValue2 = bytesToInt(byRecvBuf, 4);
		    }
		  mCodePreview.CardControltest(intValue1, intValue2);
		  debug.d(TAG,"quck EMV_CallBack_test = " + strHEX.toString()+"   int:"+intValue1+" ,"+intValue2);
		// Callers receive 0x21 whatever the buffer holds.
		return 0x21;
	}
	
	/**
	 * Reads four bytes little-endian starting at offset, so offset+3 must be inside src; bytes 01
	 * 02 00 00 give 0x0201 = 513.
	 */
	public static int bytesToInt(byte[] src, int offset) {  
        int value;      
        value = (((src[offset+0] & 0xFF))   
                | ((src[offset+1] & 0xFF)<<8)   
                | ((src[offset+2] & 0xFF)<<16)   
                | ((src[offset+3] & 0xFF)<<24));  
        return value;  
    }
	
	byte CalcLRC(byte[] pData, int cbByteToCalculate) {
		byte uchLRC = 0;
		for (int i = cbByteToCalculate; i > 0; i--)
			uchLRC ^= pData[i];
		return uchLRC;
	}

	@Override
	public byte EMV_CallBack_OnlineProc(byte[] RecvData, int[] wRecvLen) {
		return 0x02;
	}

	private byte EMV_Export_GetTLV(byte[] tag, byte[] tagBuf, int[] tagLen) {
		return 0x00;
	}

	public String bytesToHexString123(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");  
        if (src == null || src.length <= 0) {  
            return null;  
        }  
        for (int i = 0; i < src.length; i++) {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) {  
                stringBuilder.append(0);  
            }  
            stringBuilder.append(hv);  
        }  
       
        return stringBuilder.toString();  
	}

	
	public byte EMV_CallBack_CardHolderConfirmApp(AppInfo[] AppList, int[] AppIndex) {
		
		return 0;
	}

	@Override
	public byte EMV_CallBack_OfflinePIN(byte[] ICCTransParam, long TransAmt) {
	
	     System.out.print("Android---EMV_CallBack_OfflinePIN\n");
		
		
		return 1;
	}

	@Override
	public byte EMV_CallBack_OnlinePIN(byte[] PIN, byte[] PinLen,
			int TransAmt) {
		
		
		
		 System.out.print("Android---EMV_CallBack_OnlinePIN\n");
			
			int iret = 1;
			
			if (iret != 0)
				{
				return (byte) iret;
				}

			int iPinBufLen = 8;
			PinLen[0] = (byte) iPinBufLen;
			
			
			
			
			return 0x00;
	}
	
	/**
	 * Writes two lowercase hex digits per byte, padding single digits with 0, so {0x0A, 0xFF}
	 * becomes "0aff"; null or empty input returns null.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");  
        if (src == null || src.length <= 0) {  
            return null;  
        }  
        for (int i = 0; i < src.length; i++) {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) {  
                stringBuilder.append(0);  
            }  
            stringBuilder.append(hv);  
        }  
             
        return stringBuilder.toString();  
}
};
