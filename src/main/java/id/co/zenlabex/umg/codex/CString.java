/*
 * Holds a plain string that getPlain returns as is, while toString and beanDump both return a
 * fixed mask instead of the text.
 */
package id.co.zenlabex.umg.codex;

public class CString {
    String plain;

    public static CString create(String plain) {
        return new CString(plain);
    }

    public CString(String plain) {
        this.plain = plain;
    }

    public String getPlain() {
        return plain;
    }

    public String beanDump() {
        return "*****";
    }

    public String toString() {
        return "*****";
    }
}
