package pl.pw.edek.interf.livedata;

public class ImaFormatter {

	private static int CHAR_LEN = 5; // 5-bit char len

	public String format(byte[] data) {
		String out = "";
		int pad = 0;
		int padLen = 0;
		for (int i = 0; i < data.length; i++) {
			// Packs 5-bit characters: byte 0 gives its top 5 bits, and its low 3 bits are carried
			// as pad into the next character; every 5 bits make one character.
			pad = (pad << 8) | (data[i] & 0xff);
			padLen += 8;
			while (padLen >= CHAR_LEN) {
				padLen -= CHAR_LEN;
				out += toImaChar((pad >>> padLen) & 0b11111);
			}
			pad &= (1 << padLen) - 1;
		}
		return out;
	}

	private String toImaChar(int i) {
		// A-I, K-P, R-Z, then 1-8
		int c = 'A';
		if (i <= 8) {
			c = 'A';
		} else if (i <= 14) {
			c = 'B';
		} else if (i <= 23) {
			c = 'C';
		} else { // 24-31
			c = 25;
		}
		return String.valueOf(((char) (c + i)));
	}

	public byte[] parse(String data) {
		return null;
	}

}
