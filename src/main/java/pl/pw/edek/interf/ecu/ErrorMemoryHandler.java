/*
 * Serves as the base for per-protocol fault-memory handlers. Subclasses supply the read and clear
 * command bytes, format raw fault codes as text, and carry out the actual read and clear over a
 * CarAdapter. The base class looks up a fault code's description in a CSV file on the classpath,
 * trying a file for the configured language first and a file without a language suffix second. It
 * also checks an address string against a fixed whitelist.
 */
package pl.pw.edek.interf.ecu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.resources.ResourceBundles;

public abstract class ErrorMemoryHandler {

  /**
   * Splits only on commas that are followed by an even number of double quotes, so quoted commas
   * stay inside their column: ABC,"a, b" splits into ABC and "a, b".
   */
  private final String CSV_SEP_REGEXP = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

  /**
   * Filled with the ECU description and a language suffix: "KOMBI" with language "en" gives
   * fault-codes/KOMBI_en.csv, and the fallback gives fault-codes/KOMBI.csv.
   */
  private static String RESOURCE_PATH_PATERN = "fault-codes/%s%s.csv";

  /**
   * Both messages are read from the common bundle once, when the handler instance is created.
   */
  private String NO_FAULT_DESCRIPTION_MSG = ResourceBundles.COMMON.getString("no.fault.description");

  private String UNKNOWN_FAULT_CODE_MSG = ResourceBundles.COMMON.getString("unknown.fault.code");

  /**
   * The flag is true only when a CSV line matched the code. It is false when no file exists, when
   * no line matches, and when reading fails.
   */
  public static class FaultCodeDescription {
    private String description;

    private boolean codeDescriptionAvailable;

    public FaultCodeDescription(String description, boolean codeDescriptionAvailable) {
      this.description = description;
      this.codeDescriptionAvailable = codeDescriptionAvailable;
    }

    public String getDescription() {
      return description;
    }

    public boolean isCodeDescriptionAvailable() {
      return codeDescriptionAvailable;
    }

  }

  private static List<String> WHITELIST = Arrays.asList("D90D37");

  /**
   * Unless a subclass overrides it, this always fails with an IOException subtype, matching
   * isFunctionalJobSupported returning false.
   */
  public JobResult clearErrorMemoryFunctional(CarAdapter carAdapter, byte testerAddress) throws IOException {
    throw new UnsupportedEncodingException();
  }

  public boolean isFunctionalJobSupported() {
    return false;
  }

  /**
   * @return this ECU's EM reading command
   */
  protected abstract byte[] readEmCmd();

  protected abstract byte[] clearEmCmd();

  protected abstract String formatFaultCode(byte[] code);

  /**
   * Returns on the first matching line. A missing file gives the no-description message, while no
   * match or any exception gives the unknown-code message.
   */
  protected FaultCodeDescription getFaultCodeDescription(String ecuDescription, String fullFaultCodeWithStatus) throws IOException {
    String lang = "_" + EdekConfig.getInstance().getLocale().getLanguage().toLowerCase();
    String[] resourcesNames = {
        String.format(RESOURCE_PATH_PATERN, ecuDescription, lang),
        String.format(RESOURCE_PATH_PATERN, ecuDescription, "")
    };
    InputStream in = null;
    // The localized name is tried first and the first resource found wins.
    for (String resourceName : resourcesNames) {
      System.out.println("Reading fault codes file: " + resourceName);
      in = getClass().getClassLoader().getResourceAsStream(resourceName);
      if (in != null) {
        break;
      }
    }
    if (in == null) {
      return new FaultCodeDescription(NO_FAULT_DESCRIPTION_MSG, false);
    }
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(in));
      String line = null;
      while ( (line = reader.readLine()) != null) {
        String[] columns = line.split(CSV_SEP_REGEXP);
        // Uses contains rather than equals, so a code that is part of a longer code in an earlier
        // line matches that line. A line without a comma has no second column, which throws here
        // and ends in the catch below.
        if (columns[0].contains(fullFaultCodeWithStatus)) {
          String description = extractFaultDescription(fullFaultCodeWithStatus, columns[1]);
          return new FaultCodeDescription(description, true);
        }
      }
      // didn't find
      reader.close();
      return new FaultCodeDescription(UNKNOWN_FAULT_CODE_MSG, false);
    } catch (Exception e) {
      e.printStackTrace();
      return new FaultCodeDescription(UNKNOWN_FAULT_CODE_MSG, false);
    } finally {
      // Closes the reader even when a match returns early or an exception is caught.
      if (reader != null) reader.close();
    }
  }

  /**
   * If the CSV contains column description as "101C00 - Trip instance invalid" or simply "Trip instance invalid"
   * this method will strip the code from the description.
   */
  private String extractFaultDescription(String fullCode, String columnDesc) {
    // Returns null for a null or empty column. For "101C00 Trip instance invalid" with code
    // 101C00, the leading code is removed and the trim leaves "Trip instance invalid".
    if (columnDesc != null && !columnDesc.isEmpty()) {
      String desc = columnDesc.trim();
      // A leading quote removes both the first and the last character, and the next line then
      // drops one more trailing quote if one is still there.
      if (desc.startsWith("\"")) desc = desc.substring(1, desc.length() - 1);
      if (desc.endsWith("\"")) desc = desc.substring(0, desc.length() - 1);

      if (desc.startsWith(fullCode)) {
        desc = desc.substring(desc.indexOf(fullCode) + fullCode.length());
      }
      return desc.trim();
    }
    return null;
  }

  /**
   * Delegates to formatFaultCode so that subclasses can change the hex form separately.
   */
  protected String formatFaultHexCode(byte[] faultCodeBytes) {
    return formatFaultCode(faultCodeBytes);
  }

  public abstract FaultMemory readErrorMemory(CarAdapter carAdapter, byte emiter, byte myAddress, byte ediabasAddress, String ecuShortName/*e.g. KOMBI*/) throws IOException;
  public abstract JobResult clearErrorMemory(CarAdapter carAdapter, byte emiter, byte myAddress, byte ediabasAddress) throws IOException;

  /**
   * Needs an exact string match against the single listed entry.
   */
  protected boolean isOnWhitelist(String ecuAddressStr) {
    return WHITELIST.contains(ecuAddressStr);
  }
}
