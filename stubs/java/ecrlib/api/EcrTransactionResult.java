// Stand-in for the eService ECR library (not served here): the outcome of one transaction.
package ecrlib.api;

import ecrlib.api.enums.EcrCardSource;
import ecrlib.api.enums.EcrTransactionType;
import java.util.List;

public class EcrTransactionResult {
  final EcrTransactionType type;
  long amount;
  boolean accepted;
  String receiptNo = "";
  String authCode = "";
  String cardSet = "";
  EcrCardSource cardSource;
  String pan;
  String aid;
  String blikCode = "";
  EcrTransactionType originalType;
  List<String> printout;

  EcrTransactionResult(EcrTransactionType type) {
    this.type = type;
  }

  public boolean isAccepted() {
    return accepted;
  }

  /** Six digits; empty when not accepted. */
  public String getReceiptNo() {
    return receiptNo;
  }

  public String getAuthCode() {
    return authCode;
  }

  public String getCardSet() {
    return cardSet;
  }

  /** Null when no card was read. */
  public EcrCardSource getCardSource() {
    return cardSource;
  }

  public String getBlikCode() {
    return blikCode;
  }

  /** The voided transaction's type in a reversal, else null. */
  public EcrTransactionType getOriginalType() {
    return originalType;
  }

  public List<String> getPrintout() {
    return printout;
  }
}
