package pl.pw.edek.interf.livedata;

public class ImaFormatter {

	private static int CHAR_LEN = 5; // 5-bit char len

	public String format(byte[] data) {
		String out = "";
		int pad = 0;
		for (int i = 0; i < data.length; i++) {
			// Packs 5-bit characters: byte 0 gives its top 5 bits, and its low 3 bits are carried
			// as pad into the next character.
			int shift = (8 - CHAR_LEN) * (i + 1);
			int d = data[i] & 0xff;
			int val = (pad << (8 - shift)) | (d >>> shift);
			out += toImaChar(val);
			pad = (0b11111111 >>> (8 - shift)) & d;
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
