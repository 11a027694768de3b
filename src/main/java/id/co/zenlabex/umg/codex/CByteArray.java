/*
 * Wraps a byte array whose toString prints a fixed masked placeholder, while getValue hands back
 * the stored reference.
 */
package id.co.zenlabex.umg.codex;

public class CByteArray {
    protected byte[] value;

    public CByteArray(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    public String toString() {
        return "[BYTE-ARRAY][******************************]";
    }
}
