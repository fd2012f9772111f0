// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class DailyReport {
  String day;
  String month;
  String year;

  public void setDay(String day) {
    this.day = day;
  }

  public void setMonth(String month) {
    this.month = month;
  }

  public void setYear(String year) {
    this.year = year;
  }
}
