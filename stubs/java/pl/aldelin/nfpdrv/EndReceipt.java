// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class EndReceipt {
  int action;
  long total;
  long value;
  String cashierName;

  public void setAction(int action) {
    this.action = action;
  }

  public void setTotal(long total) {
    this.total = total;
  }

  public void setValue(long value) {
    this.value = value;
  }

  public void setCashierName(String cashierName) {
    this.cashierName = cashierName;
  }
}
