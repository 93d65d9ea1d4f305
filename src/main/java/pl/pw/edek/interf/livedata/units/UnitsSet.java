package pl.pw.edek.interf.livedata.units;

/**
 * Units values are shown in. Values come from the ECU in metric units; UK shows distances and
 * speeds in miles, US also temperatures in degrees Fahrenheit.
 */
public enum UnitsSet {
    EUR(false, false), UK(true, false), US(true, true);

    private static final double KM_PER_MILE = 1.609344;

    private final boolean miles;
    private final boolean fahrenheit;

    UnitsSet(boolean miles, boolean fahrenheit) {
        this.miles = miles;
        this.fahrenheit = fahrenheit;
    }

    /** The constant with exactly this name, or null. */
    public static UnitsSet ofNullable(String name) {
        for (UnitsSet u : values()) {
            if (u.name().equals(name)) return u;
        }
        return null;
    }

    /** The unit a value given in metricUnit is shown in. */
    public String unit(String metricUnit) {
        if (miles && "km".equals(metricUnit)) return "mi";
        if (miles && "km/h".equals(metricUnit)) return "mph";
        if (fahrenheit && "°C".equals(metricUnit)) return "°F";
        return metricUnit;
    }

    /** The value given in metricUnit, in unit(metricUnit). */
    public double convert(String metricUnit, double value) {
        if (miles && ("km".equals(metricUnit) || "km/h".equals(metricUnit))) return value / KM_PER_MILE;
        if (fahrenheit && "°C".equals(metricUnit)) return value * 9 / 5 + 32;
        return value;
    }
}
