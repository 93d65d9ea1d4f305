/*
 * Bundles a data parameter, its live-data specification and three double bounds. All are fixed at
 * construction and read through getters. Nothing here converts or checks a value.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataSpecification;

/**
 * A value the user gives to a job, with its allowed range and default; the spec turns it into the
 * bytes sent.
 */
public class JobParameter {

    private final EcuDataParameter type;
    private final LiveDataSpecification specification;
    private final double minValue;
    private final double maxValue;
    private final double defValue;

    /**
     * Stores all values unchecked, so keeping minValue ≤ defValue ≤ maxValue is up to the caller.
     * For example, 0, 100 and 50 put the default in the middle of the range.
     */
    public JobParameter(EcuDataParameter type, LiveDataSpecification specification, double minValue, double maxValue,
            double defValue) {
        this.type = type;
        this.specification = specification;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defValue = defValue;
    }

    public EcuDataParameter getType() {
        return type;
    }

    public LiveDataSpecification getSpecification() {
        return specification;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getDefValue() {
        return defValue;
    }
}
