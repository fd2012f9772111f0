// Stand-in for the Aldelin fiscal printer driver (native, not served here): the printer's status,
// filled by NDRV_READ_DLE2 from the last NDRV_SEND_DLE2 reply.
package pl.aldelin.nfpdrv;

public class DLE2Status {
  int paperOut;
  int endingPaper;
  int transactionMode;
  int lastError;
  int lastPrintoutNr;

  public int getPaperOut() {
    return paperOut;
  }

  public int getEndingPaper() {
    return endingPaper;
  }

  public int getTransactionMode() {
    return transactionMode;
  }

  public int getLastError() {
    return lastError;
  }

  public int getLastPrintoutNr() {
    return lastPrintoutNr;
  }
}
