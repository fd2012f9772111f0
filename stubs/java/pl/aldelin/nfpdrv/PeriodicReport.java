// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class PeriodicReport {
  String beginYear;
  String beginMonth;
  String beginDay;
  String endYear;
  String endMonth;
  String endDay;
  int type;

  public void setBeginYear(String beginYear) {
    this.beginYear = beginYear;
  }

  public void setBeginMonth(String beginMonth) {
    this.beginMonth = beginMonth;
  }

  public void setBeginDay(String beginDay) {
    this.beginDay = beginDay;
  }

  public void setEndYear(String endYear) {
    this.endYear = endYear;
  }

  public void setEndMonth(String endMonth) {
    this.endMonth = endMonth;
  }

  public void setEndDay(String endDay) {
    this.endDay = endDay;
  }

  public void setType(int type) {
    this.type = type;
  }
}
