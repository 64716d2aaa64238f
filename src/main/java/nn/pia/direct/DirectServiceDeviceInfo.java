/*
 * Holds one device's beacon details in public fields that callers read and write directly.
 * Initialize allocates an 18-byte address and a 384-byte application buffer and resets the
 * scalars. Finalize drops both arrays. Neither one changes applicationDataSize. toString needs a
 * prior Initialize, because new String on a null array throws.
 */
package nn.pia.direct;

import java.util.Arrays;

public class DirectServiceDeviceInfo {
    public final static int DirectBeaconDataDivision                = 25;
    public final static int DirectBeaconSystemDataSize              = 24;
    public final static int DirectBeaconApplicationDataSizeMax      = 360;
    /**
     * Equals the 24 system bytes plus the 360 application bytes.
     */
    public final static int DirectBeaconDataSizeMax                 = 384;
    public boolean isValid                   = false;
    public byte [] deviceAddress             = null;
    public long    localCommunicationId      = 0;
    public short   sceneId                   = 0;
    public short   currentParticipantNum     = 0;
    public short   maxEntry                  = 0;
    public String  ssid                      = null;
    public String  password                  = null;

    public byte [] applicationData           = null;
    public int     applicationDataSize       = 0;

    public void Initialize () {
        isValid             = false;
        deviceAddress       = new byte[18];
        Arrays.fill(deviceAddress, (byte)0);
        localCommunicationId = 0;
        sceneId             = 0;
        currentParticipantNum = 0;
        maxEntry            = 0;
        ssid                = null;
        password            = null;
        // Sized to the whole beacon maximum of 384, not the 360-byte application part.
        applicationData     = new byte[DirectBeaconDataSizeMax];
            Arrays.fill(applicationData, (byte)0);
    }

    public void Finalize () {
        isValid             = false;
        deviceAddress       = null;
        localCommunicationId = 0;
        sceneId             = 0;
        currentParticipantNum = 0;
        maxEntry            = 0;
        ssid                = null;
        password            = null;
        applicationData     = null;
    }

    /**
     * Decodes the address bytes with the platform charset, so the zero padding appears as NUL
     * characters.
     */
    public String toString()
    {
        return "deviceAddress: " + new String(deviceAddress) +
            "\n localCommunicationId: " + localCommunicationId +
            "\n sceneId: " + sceneId +
            "\n currentParticipantNum: " + currentParticipantNum +
            "\n maxEntry: " +  maxEntry +
            "\n ssid: " + ssid +
            "\n password: " + password +
            "\n applicationDataSize: " + applicationDataSize + 
            "\n applicationData: " + Arrays.toString(applicationData);
    }
}
