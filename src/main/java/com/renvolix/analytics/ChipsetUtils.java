/*
 * Reports the device's system-on-chip model name. It prefers the Build field added in API 31, and
 * otherwise runs getprop for one chip-name property and then for a second one if the first gives
 * nothing.
 */
package com.renvolix.analytics;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/*
    Simple Java utils to fetch chipset name
 */
public class ChipsetUtils
{
    private static String command = "getprop";

    public static String GetChipsetName() throws Exception
    {
        String result = null;

        // Below API 31, result stays null and the getprop path is taken.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            result = Build.SOC_MODEL;
        }

        if(result != null)
        {
            return result;
        }

        result = ReadSysProperty("ro.hardware.chipname");

        // The second property is tried only when the first gives an empty first line of output.
        if(result.isEmpty())
        {
            result = ReadSysProperty("ro.chipname");
        }

        return result;
    }

    private static String ReadSysProperty(String propName) throws Exception
    {
        Process p = null;
        BufferedReader in = null;

        try
        {
            // Error output is merged into standard output, so the single line read may be an error
            // message instead of a property value.
            p = new ProcessBuilder().command(command, propName).redirectErrorStream(true).start();
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = in.readLine();
            // A process with no output yields an empty string, never null, which the isEmpty check
            // in GetChipsetName relies on.
            if(line == null)
            {
                line = "";
            }

            return line;
        }
        finally
        {
            if(in != null)
            {
                in.close();
            }

            if(p != null)
            {
                p.destroy();
            }
        }
    }
}
