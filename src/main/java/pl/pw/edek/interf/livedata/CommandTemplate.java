/*
 * Builds command byte arrays from a hex text pattern in which tokens {A0} to {G3} mark bytes to
 * fill in. The constructor records, for each letter, the byte position of each digit slot and puts
 * 00 there. format then clones the pattern and writes each parameter's bytes into those positions,
 * with slot 0 taking the parameter's last byte. The int overloads and CommandFormatter feed only
 * the first few letters into format(byte[]...).
 */
package pl.pw.edek.interf.livedata;

import java.util.Arrays;

import pl.pw.edek.HexString;
import pl.pw.edek.StringUtils;

public class CommandTemplate {

	/**
	 * Slots 0 to 3 per letter; a token such as {A4} is not recognised.
	 */
	private static final int PARAMS_MAX_LEN = 4;
	private static final byte[] ENPTY_BYTE_ARRAY = new byte[] {};
	private byte[] commandPattern;
	private int[] indexesA, indexesB, indexesC, indexesD, indexesE, indexesF, indexesG;

	public CommandTemplate(String commandOrPattern) {
		if (commandOrPattern.contains("$")) {
			throw new IllegalArgumentException("Unexpected $ token in " + commandOrPattern);
		}
		indexesA = new int[PARAMS_MAX_LEN];
		Arrays.fill(indexesA, -1);
		indexesB = new int[PARAMS_MAX_LEN];
		Arrays.fill(indexesB, -1);
		indexesC = new int[PARAMS_MAX_LEN];
		Arrays.fill(indexesC, -1);
		indexesD = new int[PARAMS_MAX_LEN];
		Arrays.fill(indexesD, -1);
		indexesE = new int[PARAMS_MAX_LEN];
		Arrays.fill(indexesE, -1);
		indexesF = new int[PARAMS_MAX_LEN];
		Arrays.fill(indexesF, -1);
		indexesG = new int[PARAMS_MAX_LEN];
		Arrays.fill(indexesG, -1);
		// parse params
		String[] tokens = commandOrPattern.split("\\s");
		// A placeholder's token index is used as its byte index in commandPattern, so every other
		// token must stand for one byte. A repeated placeholder keeps its last position.
		for (int tokenIdx = 0; tokenIdx < tokens.length; tokenIdx++) {
			for (int paramIdx = 0; paramIdx < PARAMS_MAX_LEN; paramIdx++) {
				if (findIndex(tokens, indexesA, "A", tokenIdx, paramIdx) //
						|| findIndex(tokens, indexesB, "B", tokenIdx, paramIdx) //
						|| findIndex(tokens, indexesC, "C", tokenIdx, paramIdx) //
						|| findIndex(tokens, indexesD, "D", tokenIdx, paramIdx) //
						|| findIndex(tokens, indexesE, "E", tokenIdx, paramIdx) //
						|| findIndex(tokens, indexesF, "F", tokenIdx, paramIdx) //
						|| findIndex(tokens, indexesG, "G", tokenIdx, paramIdx)) {
					// A token matches at most one placeholder, so the scan of slots stops at the
					// first hit.
					break;
				}

			}
		}

		// pattern
		commandPattern = HexString.toBytes(StringUtils.join(Arrays.asList(tokens), " "));
	}

	public byte[] format(int a) {
		// B is passed as empty, so a pattern that uses any {B..} slot throws in setParam.
		return format(new byte[][] { HexString.toByteArray(a), ENPTY_BYTE_ARRAY });
	}

	public byte[] format(int a, int b) {
		return format(new byte[][] { HexString.toByteArray(a), HexString.toByteArray(b) });
	}

	public byte[] format(int a, int b, int c) {
		return format(new byte[][] { HexString.toByteArray(a), HexString.toByteArray(b), HexString.toByteArray(c) });
	}

	public byte[] format(int a, int b, int c, int d) {
		return format(new byte[][] { HexString.toByteArray(a), HexString.toByteArray(b), HexString.toByteArray(c),
				HexString.toByteArray(d) });
	}

	public byte[] format(byte[]... params) {
		byte[] a, b = null, c = null, d = null, e = null, f = null, g = null;
		// Cases fall through, so with 3 params c, b and a are all set; letters not given stay
		// null.
		switch (params.length) {
		case 7:
			g = params[6];
		case 6:
			f = params[5];
		case 5:
			e = params[4];
		case 4:
			d = params[3];
		case 3:
			c = params[2];
		case 2:
			b = params[1];
		case 1:
			a = params[0];
			break;
		default:
			throw new IllegalArgumentException("Wrong params length: " + params.length);
		}
		// The clone keeps the stored pattern's 00 placeholders intact for later calls.
		byte[] cmd = commandPattern.clone();
		setParam(cmd, indexesA, a, "A");
		setParam(cmd, indexesB, b, "B");
		setParam(cmd, indexesC, c, "C");
		setParam(cmd, indexesD, d, "D");
		setParam(cmd, indexesE, e, "E");
		setParam(cmd, indexesF, f, "F");
		setParam(cmd, indexesG, g, "G");
		return cmd;
	}

	private void setParam(byte[] cmd, int[] idx, byte[] param, String name) {
		for (int i = 0; i < idx.length; i++) {
			int cmdIdx = idx[i];
			if (cmdIdx >= 0) { // -1 not initialized
				if (i > param.length - 1) {
					throw new IllegalArgumentException("Parameter {" + name + i + "} not set");
				}
				// Slot i takes the i-th byte from the end: for param {0x12, 0x34}, {A0} gets 0x34
				// and {A1} gets 0x12.
				cmd[cmdIdx] = param[param.length - i - 1];
			}
		}
	}

	private boolean findIndex(String[] tokens, int[] indexes, String name, int tokenIdx, int paramIdx) {
		if (tokens[tokenIdx].equalsIgnoreCase("{" + name + paramIdx + "}")) {
			indexes[paramIdx] = tokenIdx;
			tokens[tokenIdx] = "00";
			return true;
		}
		return false;
	}

	public CommandFormatter formatter() {
		return new CommandFormatter(this);
	}

	public class CommandFormatter {
		private CommandTemplate tmpl;
		byte[] a, b;

		public CommandFormatter(CommandTemplate t) {
			this.tmpl = t;
		}

		public CommandFormatter a(int... params) {
			this.a = HexString.toByteArray(params);
			return this;
		}

		public CommandFormatter b(int... params) {
			this.b = HexString.toByteArray(params);
			return this;
		}

		public byte[] format() {
			// Parameters not set through a or b are passed as null.
			return tmpl.format(a, b);
		}
	}

}
