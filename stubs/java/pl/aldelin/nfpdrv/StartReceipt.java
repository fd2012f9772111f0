// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class StartReceipt {
  int numberOfLines;
  String id;
  int symbolPL;

  public void setNumberOfLines(int numberOfLines) {
    this.numberOfLines = numberOfLines;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setSymbolPL(int symbolPL) {
    this.symbolPL = symbolPL;
  }
}
