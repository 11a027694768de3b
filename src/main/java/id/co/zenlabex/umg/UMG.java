package id.co.zenlabex.umg;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class UMG {

    /**
     * Nilai dari xpath pada element conf, atau defaultValue bila tidak ada.
     */
    public static String getValue(Element conf, String xpath, String defaultValue) {
        try {
            XPath xp = XPath.newInstance(xpath);
            return xp.selectSingleNode(conf) == null ? defaultValue : xp.valueOf(conf);
        } catch (JDOMException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
