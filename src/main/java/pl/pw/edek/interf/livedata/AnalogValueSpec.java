package pl.pw.edek.interf.livedata;

/**
 * Class represents specification to extract LiveData value
 */
public class AnalogValueSpec extends LiveDataSpecification {
	protected final double multiplier;
	protected final double offset;

	protected LiveDataFormatter formatter;



	/**
	 * Uses DATA_OFFSET_DEFAULT as the position of the value in the response.
	 */
	public static AnalogValueSpec analog(int addr, NumberType rawDataType, double multiplier, double offset) {
		return new AnalogValueSpec(addr, rawDataType, DATA_OFFSET_DEFAULT, multiplier, offset);
	}

	public static AnalogValueSpec analog(int addr, NumberType rawDataType, int dataOffset, double multiplier, double offset) {
		return new AnalogValueSpec(addr, rawDataType, dataOffset, multiplier, offset);
	}

	/**
	 * Constructor
	 * 
	 * @param addr
	 *            Address of command to fetch LiveData
	 * @param rawDataType
	 *            LiveData data type - value is polled from device in that format
	 * @param multiplier
	 *            Multiplier for calculating real value, e.g. temperature from raw
	 *            integer
	 * @param offset
	 *            Offset
	 */
	public AnalogValueSpec(int addr, NumberType rawDataType, double multiplier, double offset) {
		super(addr, rawDataType, DATA_OFFSET_DEFAULT);
		this.multiplier = multiplier;
		this.offset = offset;
		this.formatter = new AnalogDataFormatter();
	}

	/**
	 * 
	 * @param addr
	 *            Address of command to fetch LiveData
	 * @param rawDataType
	 *            LiveData data type - value is polled from device in that format
	 * @param dataOffset
	 *            Offset of data in response messages
	 * @param multiplier
	 *            Multiplier for calculating real value, e.g. temperature from raw
	 *            integer
	 * @param offset
	 *            Offset
	 */
	public AnalogValueSpec(int addr, NumberType rawDataType, int dataOffset, double multiplier, double offset) {
		super(addr, rawDataType, dataOffset);
		this.multiplier = multiplier;
		this.offset = offset;
		this.formatter = new AnalogDataFormatter();
	}

	/**
	 * Constructors without an address use address 0.
	 */
	public AnalogValueSpec(NumberType rawDataType, double multiplier, double offset) {
		this(0, rawDataType, multiplier, offset);
	}

	public AnalogValueSpec(NumberType rawDataType, int dataOffset, double multiplier, double offset) {
		this(0, rawDataType, dataOffset, multiplier, offset);
	}

	public AnalogValueSpec(NumberType rawDataType, int dataOffset, double multiplier, double offset,
			LiveDataFormatter formatter) {
		this(0, rawDataType, dataOffset, multiplier, offset, formatter);
	}

	public AnalogValueSpec(int addr, NumberType rawDataType, int dataOffset, double multiplier, double offset,
			LiveDataFormatter formatter) {
		// Starts from the default AnalogDataFormatter and then replaces it with the given one.
		this(addr, rawDataType, dataOffset, multiplier, offset);
		this.formatter = formatter;
	}

	/**
	 * Parses LiveData value
	 * 
	 * @param rawData
	 *            Response raw bytes
	 * @return Parsed
	 */
	@Override
	public LiveDataValue parse(byte[] rawData, int dataOffset) {
		int rawAsInt = getRawValue(rawData, dataOffset);
		double value = rawAsInt * multiplier + offset;
		// Scales the raw reading linearly, e.g. raw 200 with multiplier 0.5 and offset -40 gives
		// 60.0; the formatter receives both the raw and the scaled value.
		return new LiveDataValue(rawAsInt, value, formatter.format(rawAsInt, value));
	}

	/**
	 * Parses LiveData value
	 * 
	 * @param rawData
	 *            Response raw bytes
	 * @return Parsed
	 */
	@Override
	public LiveDataValue parse(byte[] rawData) {
		return parse(rawData, getDataOffset());
	}

	@Override
	public byte[] format(double realValue) {
		// Inverse of parse: 60.0 with multiplier 0.5 and offset -40 gives (60 + 40) / 0.5 = 200.
		// The cast truncates toward zero, so values that do not land on a raw step round down in
		// magnitude.
		return toRawValue((int) ((realValue - offset) / multiplier));
	}
}
