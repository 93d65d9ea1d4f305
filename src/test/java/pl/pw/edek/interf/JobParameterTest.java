/*
 * Builds service-function jobs on ECU instances made without an adapter, then compares the hex of
 * the frames each job would send for the given parameter values. A job with two templates yields
 * two frames.
 */
package pl.pw.edek.interf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.ecu.dde.d7x.D71N47A0;
import pl.pw.edek.ecu.dde.diesel2.D72N47A0;
import pl.pw.edek.ecu.dde.f.d7x.D70BX7A0;
import pl.pw.edek.ecu.dme.msd8x.MSD80;
import pl.pw.edek.interf.ecu.Ecu.JobRequestType;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;

/** Jobs as the ECU classes build them; no command is sent. */
public class JobParameterTest {

    private static String cmds(JobRequest job, double... params) {
        StringBuilder sb = new StringBuilder();
        // Frames keep the order getCommands returns them in, joined by " | ", so the expected
        // strings also fix which template comes first.
        for (byte[] cmd : job.getCommands(params)) sb.append(sb.length() > 0 ? " | " : "").append(HexString.asString(cmd));
        return sb.toString();
    }

    /**
     * In the first case 10 and -5 become 00 0A and FF FB, two bytes each in two's complement. The
     * length byte 87 counts the seven bytes after 12 F1.
     */
    @Test
    public void valuesFillTheTemplatesInTheOrderTheyWereAdded() {
        // one value: the service functions' test
        assertEquals("87 12 F1 2E 01 07 00 0A FF FB",
                cmds(new D71N47A0(null).getServiceFunction(JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET), 10, -5));
        // program template first, then the set template
        assertEquals("86 12 F1 2E 5F C2 04 20 00 | 86 12 F1 2E 5F C2 03 20 00",
                cmds(new D72N47A0(null).getServiceFunction(JobRequestType.SF_EGR_ADAPTATIONS_SET), 1.0));
        // the FPC pump's own template, with its trailing byte
        assertEquals("87 12 F1 2F 60 FF 03 1F 40 1E",
                cmds(new D70BX7A0(null).getServiceFunction(JobRequestType.SF_PRE_SUPPLY_PUMP_FPC_CTRL), 80));
    }

    @Test
    public void choiceParameterSendsTheChosenMask() {
        // If this job were not a ParametrizedJobRequest, the cast would throw before any frame is
        // built.
        ParametrizedJobRequest reset = (ParametrizedJobRequest) new MSD80(null)
                .getServiceFunction(JobRequestType.SF_ENGINE_ADAPT_RESET_1);
        ChoiceValueSpec spec = (ChoiceValueSpec) reset.getRequiredParams().get(0).getSpecification();
        // egr stays -1 when no choice prints as Egr, and the frame then built from -1 fails the
        // comparison.
        int egr = -1;
        for (ChoiceValueSpec.Choice c : spec.getChoices()) {
            if (c.toString().equals("Egr")) egr = c.getVal();
        }
        assertEquals("85 12 F1 31 30 80 00 00", cmds(reset, egr));
    }
}
