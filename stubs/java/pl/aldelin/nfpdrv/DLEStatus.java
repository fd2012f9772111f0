// Stand-in for the Aldelin fiscal printer driver (native, not served here): the printer's flags
// at the last error.
package pl.aldelin.nfpdrv;

public class DLEStatus {
  int isOnline;
  int isPaperOut;
  int isPrinterErr;

  public int getIsOnline() {
    return isOnline;
  }

  public int getIsPaperOut() {
    return isPaperOut;
  }

  public int getIsPrinterErr() {
    return isPrinterErr;
  }
}
