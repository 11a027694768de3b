/*
 * Converts a message value between a BigDecimal and the text that the inherited string encoding
 * writes and reads, scaling it by a configured multiplicand. Encoding divides by the multiplicand
 * and formats the result with a DecimalFormat, and decoding multiplies the parsed text back, so
 * with multiplicand 0.01 the value 12.34 travels as "1234".
 */
package id.co.zenlabex.umg.codex;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Map;

import org.jdom.Element;

public class NumericCodex extends StringCodex {
	protected BigDecimal multiplicand;
	protected BigDecimal nullValue;
	DecimalFormat dformat;

	@Override
	public void init(Element conf) {
		super.init(conf);
		dformat = new DecimalFormat(conf.getAttributeValue("decimal-format", "0"));
		String str = conf.getAttributeValue("null-value", "0");
		// An empty null-value attribute leaves nullValue null, so a missing value is encoded as
		// zero with an error logged; the default "0" fills in zero without a log entry.
		nullValue = str.length() > 0 ? new BigDecimal(str) : null;
		multiplicand = new BigDecimal(conf.getAttributeValue("multiplicand", "1"));
	}

	@Override
	public void encode(ByteBuffer buffer, Map message) {
		Object data = message.get(getId());
		BigDecimal bd;
		if (data instanceof BigDecimal)
			bd = (BigDecimal) data;
		else if (data instanceof String)
			bd = new BigDecimal((String) data);
		else if (data == null) {
			if (nullValue != null)
				bd = nullValue;
			else {
				bd = BigDecimal.ZERO;
				log.error("Invalid number '" + id + "' is null");
			}
		} else
			bd = new BigDecimal(data.toString());

		// divide with no MathContext throws ArithmeticException when the quotient has no exact
		// decimal form, such as 1 divided by 3; with the default pattern "0", the formatter then
		// rounds to a whole number.
		bd = bd.divide(multiplicand);
		String str = dformat.format(bd);
		encode(buffer, str);
	}

	@Override
	public boolean decode(Map message, ByteBuffer buffer) {
		String str = decode(buffer);
		if (str != null) {
			// Empty text yields zero without applying the multiplicand, and text that cannot be
			// parsed is only logged and leaves the id unset, yet both cases still report the field
			// as decoded.
			if (str.length() == 0) {
				message.put(getId(), BigDecimal.ZERO);
			} else {
				try {
					BigDecimal bd = new BigDecimal(str);
					bd = bd.multiply(multiplicand);
					message.put(getId(), bd);
				} catch (Exception ex) {
					log.error("Invalid number on '" + id + "' " + ex.getMessage(), ex);
				}
			}
			return true;
		} else
			return false;
	}

}
