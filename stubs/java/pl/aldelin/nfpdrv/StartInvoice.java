// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class StartInvoice {
  int numberOfLinesReceiverData;
  String nip;
  String paymentMethod;
  String line1;
  String line2;
  String line3;
  String buyerName;
  String paymentDate;

  public void setNumberOfLinesReceiverData(int numberOfLinesReceiverData) {
    this.numberOfLinesReceiverData = numberOfLinesReceiverData;
  }

  public void setNIP(String nip) {
    this.nip = nip;
  }

  public void setPaymentMethod(String paymentMethod) {
    this.paymentMethod = paymentMethod;
  }

  public void setLine1(String line1) {
    this.line1 = line1;
  }

  public void setLine2(String line2) {
    this.line2 = line2;
  }

  public void setLine3(String line3) {
    this.line3 = line3;
  }

  public void setBuyerName(String buyerName) {
    this.buyerName = buyerName;
  }

  public void setPaymentDate(String paymentDate) {
    this.paymentDate = paymentDate;
  }
}
