// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class Payment {
  int action;
  long value;
  int paymentMethod;
  String name;

  public void setAction(int action) {
    this.action = action;
  }

  public void setValue(long value) {
    this.value = value;
  }

  public void setPaymentMethod(int paymentMethod) {
    this.paymentMethod = paymentMethod;
  }

  public void setName(String name) {
    this.name = name;
  }
}
