// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class NonFiscalPrintout {
  int printOutNumber;
  int lineNumber;
  String line1;
  String idTransaction;

  public void setPrintOutNumber(int printOutNumber) {
    this.printOutNumber = printOutNumber;
  }

  public void setLineNumber(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public void setLine1(String line1) {
    this.line1 = line1;
  }

  public void setIdTransaction(String idTransaction) {
    this.idTransaction = idTransaction;
  }
}
