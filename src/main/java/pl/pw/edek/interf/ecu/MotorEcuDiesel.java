/*
 * Base for diesel engine ECUs: both constructors pass straight to MotorEcu. The two overrides fix
 * the fuel type to Diesel and report a particulate filter.
 */
package pl.pw.edek.interf.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.car.FuelType;

/**
 * A diesel engine ECU; diesels have a particulate filter unless the model says otherwise.
 */
public abstract class MotorEcuDiesel extends MotorEcu {

    protected MotorEcuDiesel(CarAdapter adapter) {
        super(adapter);
    }

    protected MotorEcuDiesel(CarAdapter adapter, ErrorMemoryHandler errorMemoryHandler) {
        super(adapter, errorMemoryHandler);
    }

    @Override
    public FuelType getFuelType() {
        return FuelType.Diesel;
    }

    @Override
    public boolean hasDpf() {
        return true;
    }
}
