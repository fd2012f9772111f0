// Stand-in for the eService ECR library (not served here): the kinds of transaction.
package ecrlib.api.enums;

public enum EcrTransactionType {
  TRANS_SALE,
  TRANS_REFUND,
  TRANS_REVERSAL
}
