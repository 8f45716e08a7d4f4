package cn.dradaria.componentsdk.pay;

/**
 * Mutable holder through which a request returns its response bytes.
 */
public class ByteDataHolder {
    private byte[] data;

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
