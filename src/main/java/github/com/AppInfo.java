/*
 * Holds three 16-byte buffers, for an ADF name, an application label and a preferred name, each
 * paired with its own length byte that the setters update separately from the array.
 */
package github.com;

public class AppInfo {
    private final int MAX_ADFNAME_LEN = 16;
    private final int MAX_APPLABEL_LEN = 16;
    private final int MAX_APPPREFERNAME_LEN = 16;

    private byte byADFNameLen;
    /**
     * Buffers start as 16 zero bytes and lengths as 0 until set; a setter stores the caller's
     * array reference, so a stored array may have any size.
     */
    private byte byADFName[] = new byte[MAX_ADFNAME_LEN];
    private byte byAppLabelLen;
    private byte byAppLabel[] = new byte[MAX_APPLABEL_LEN];
    private byte byAppPreferNameLen;
    private byte byAppPreferName[] = new byte[MAX_APPPREFERNAME_LEN];

    public byte getADFNameLen() {
        return byADFNameLen;
    }

    public void setADFNameLen(byte byADFNameLen) {
        this.byADFNameLen = byADFNameLen;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show in this object.
     */
    public byte[] getADFName() {
        return byADFName;
    }

    public void setADFName(byte[] byADFName) {
        this.byADFName = byADFName;
    }

    public byte getAppLabelLen() {
        return byAppLabelLen;
    }

    public void setAppLabelLen(byte byAppLabelLen) {
        this.byAppLabelLen = byAppLabelLen;
    }

    public byte[] getAppLabel() {
        return byAppLabel;
    }

    public void setAppLabel(byte[] byAppLabel) {
        this.byAppLabel = byAppLabel;
    }

    public byte getAppPreferNameLen() {
        return byAppPreferNameLen;
    }

    public void setAppPreferNameLen(byte byAppPreferNameLen) {
        this.byAppPreferNameLen = byAppPreferNameLen;
    }

    public byte[] getAppPreferName() {
        return byAppPreferName;
    }

    public void setAppPreferName(byte[] byAppPreferName) {
        this.byAppPreferName = byAppPreferName;
    }
}
