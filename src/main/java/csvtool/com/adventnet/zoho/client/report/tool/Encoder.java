package csvtool.com.adventnet.zoho.client.report.tool;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the Base64 proxy password kept in the upload configuration file.
 */
public class Encoder {

    /**
     * Throws on a null or malformed value; the caller reports it as a wrong proxy password.
     */
    public static String convertFromBase(String encoded) {
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
