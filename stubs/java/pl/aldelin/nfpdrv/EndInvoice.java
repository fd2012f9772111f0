// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class EndInvoice {
  int action;
  long total;
  long payment;

  public void setAction(int action) {
    this.action = action;
  }

  public void setTotal(long total) {
    this.total = total;
  }

  public void setPayment(long payment) {
    this.payment = payment;
  }
}
