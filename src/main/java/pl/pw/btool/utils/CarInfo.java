/*
 * A plain mutable holder in which each setter replaces one field, with no checks; fields start as
 * null, and year starts at 0.
 */
package pl.pw.btool.utils;

import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;

/**
 * The chosen car as the problem report and the dashboard show it.
 */
public class CarInfo {
    private CarModel model;
    private CarEngine engine;
    /**
     * Stays 0 until setYear is called, and no range is enforced.
     */
    private int year;
    /**
     * Only a setter exists for this field, so it is written from outside and kept as given.
     */
    private String engineEcu;

    public CarModel getModel() {
        return model;
    }

    public void setModel(CarModel model) {
        this.model = model;
    }

    public CarEngine getEngine() {
        return engine;
    }

    public void setEngine(CarEngine engine) {
        this.engine = engine;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setEngineEcu(String engineEcu) {
        this.engineEcu = engineEcu;
    }
}
