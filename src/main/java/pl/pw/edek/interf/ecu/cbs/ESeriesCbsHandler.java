package pl.pw.edek.interf.ecu.cbs;

/** Marks an ECU holding the condition based service data of its series. */
public interface ESeriesCbsHandler {
}
