// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class Item {
  int numberOfLine;
  String name;
  String qtty;
  String ptu;
  String unit;
  long price;
  long brutto;
  long discount;
  int discountType;

  public void setNumberOfLine(int numberOfLine) {
    this.numberOfLine = numberOfLine;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setQtty(String qtty) {
    this.qtty = qtty;
  }

  public void setPtu(String ptu) {
    this.ptu = ptu;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public void setPrice(long price) {
    this.price = price;
  }

  public void setBrutto(long brutto) {
    this.brutto = brutto;
  }

  public void setDiscount(long discount) {
    this.discount = discount;
  }

  public void setDiscountType(int discountType) {
    this.discountType = discountType;
  }
}
