/*
 * Overrides sendReceive so each request frame is turned into hex, recorded in sent, and answered
 * from script. The frames are the ones the ECU classes build for the chosen protocol type.
 */
package pl.pw.edek.interf.ecu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.ObdKDCanAdapter;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ObdDCanProtocol;
import pl.pw.edek.adapter.protocol.ProtocolType;

/**
 * Test adapter: answers each request frame with the reply frame (checksum stripped) or the
 * exception scripted for it; an unscripted request gets no response.
 */
class ScriptedAdapter extends ObdKDCanAdapter {
    final Map<String, Object> script = new HashMap<>();
    final List<String> sent = new ArrayList<>();

    ScriptedAdapter(ProtocolType type) {
        super(null, null, new ObdDCanProtocol(type, ObdDCanProtocol.PORT_CONFIG), new AdapterProperties.Builder().build());
    }

    ScriptedAdapter on(String request, Object reply) {
        // A later on() for the same request replaces the earlier reply, so each request has one
        // answer for the whole test.
        script.put(request, reply);
        return this;
    }

    @Override
    public byte[] sendReceive(byte[] request, int expectedLength) throws EcuException {
        String req = HexString.asString(request);
        // Recorded before the lookup, so unscripted requests also show up in sent.
        sent.add(req);
        Object reply = script.get(req);
        if (reply instanceof EcuException) {
            throw (EcuException) reply;
        }
        if (reply == null) {
            throw new EcuNoResponseException("No response to " + req);
        }
        // expectedLength is not used; the reply is handed back whatever its length.
        return HexString.toBytes((String) reply);
    }
}
