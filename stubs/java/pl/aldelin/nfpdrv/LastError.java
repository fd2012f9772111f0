// Stand-in for the Aldelin fiscal printer driver (native, not served here): the last error, filled
// by ndrv_get_last_error.
package pl.aldelin.nfpdrv;

public class LastError {
  int errorCodeFromDevice;
  String errorDescriptionDevice = "";
  int errorCodeFromDriver;
  DLEStatus dle;

  public int getErrorCodeFromDevice() {
    return errorCodeFromDevice;
  }

  public String getErrorDescriptionDevice() {
    return errorDescriptionDevice;
  }

  public int getErrorCodeFromDriver() {
    return errorCodeFromDriver;
  }

  /** Null until an error has been seen. */
  public DLEStatus getDle() {
    return dle;
  }
}
