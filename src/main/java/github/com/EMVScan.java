/*
 * Callback methods an EMV implementation provides, each taking byte buffers and returning a status
 * byte.
 */
package github.com;

public interface EMVScan {
	
	public byte EMV_get_para(byte[] byRecvBuf);
	public byte EMV_CallBack_OnlineProc(byte[] pRecvData, int[] iPacketLen);
	public byte EMV_CallBack_OfflinePIN(byte[] ICCTransParam, long TransAmt);
	public byte EMV_CallBack_OnlinePIN(byte[] PIN, byte[] PinLen, int TransAmt);
}
